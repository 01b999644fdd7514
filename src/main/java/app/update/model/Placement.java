/*
 * Final class whose constructor takes a position, width and Layout, throwing if the Layout is
 * null.
 */
package app.update.model;

import kotlin.jvm.internal.Intrinsics;

public final class Placement {
    public Placement(double latitude, double longitude, double altitude, int width, Layout info) {
        Intrinsics.checkNotNullParameter(info, "info");
    }
}
