/*
 * Public version fields; toString formats name, build, major and minor as
 * "VER:name,build,major,minor" under the US locale, leaving out model and serial.
 */
package app.protocol;

import java.util.Locale;

public class VersionInfo {
    public String name;
    public String build;
    public int major;
    public int minor;

    public String model;
    public String serial;

    @Override
    public String toString() {
        return String.format(Locale.US, "VER:%s,%s,%d,%d",
                name, build, major, minor);
    }
}
