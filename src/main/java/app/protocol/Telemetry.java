/*
 * Mutable record of position, altitude, speed, heading, status, mode and flag values, with no
 * behavior.
 */
package app.protocol;

public class Telemetry {
    public double latitude;
    public double longitude;

    public float altitude;
    public float speed;

    public byte status;
    public short count;
    public byte mode;
    public short flags;

    public float heading;
}
