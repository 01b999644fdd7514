/*
 * A RegionHolder whose constructor stores the given list in the inherited regions field.
 */
package app.protocol;

import java.util.List;

public class TrackPayload extends RegionHolder {
    public TrackPayload(List<Region> data) {
        regions = data;
    }
}
