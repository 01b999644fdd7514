/*
 * Public coordinate and id fields; toString prints "AB:id,lat,lon" with seven decimals under the
 * US locale.
 */
package app.protocol;

import java.util.Locale;

public class Beacon {
    public double lat;
    public double lon;
    public short id;

    @Override
    public String toString() {
        return String.format(Locale.US, "AB:%d,%.7f,%.7f", id, lat, lon);
    }
}
