/*
 * Reassembles binary GPS packets from bytes fed in any chunking, keeping its state across calls.
 * feed() waits for sync bytes 181 then 98, collects a four-byte header ending in the payload
 * length, then payload and two checksum bytes. Valid packets are dispatched by class and id, and
 * position packets update the public fields.
 */
package app.bluetooth.protocol;

import app.io.HexUtils;

public class GpsDecoder {

    private byte[] buffer = new byte[4096];
    private int length = 0;
    private int state = 0;
    private int expectedLength = 0;
    public double latitude;
    public double longitude;
    public double altitude;
    public float speed;

    // 8-bit Fletcher checksum over everything but the two trailing checksum bytes
    private boolean isChecksumValid() {
        byte s1 = 0;
        byte s2 = 0;

        int i;
        // Sums wrap in a byte, matching the single checksum bytes they are compared with.
        for(i = 0; i < this.length - 2; ++i) {
            s1 += this.buffer[i];
            s2 += s1;
        }

        return this.buffer[i] == s1 && this.buffer[i + 1] == s2;
    }

    private void parseStatus() {
        HexUtils.ByteReader reader = new HexUtils.ByteReader(this.buffer, 4, this.length - 2);
        reader.skip(12);
        reader.readUnsignedShort();
    }

    private void parsePosition() {
        // The reader covers the payload only: offset 4 skips the header and the end stops before
        // the checksum.
        HexUtils.ByteReader r = new HexUtils.ByteReader(this.buffer, 4, this.length - 2);

        r.skip(4);
        // Scaled integers: a raw 123456789 becomes 12.3456789, while altitude and speed are
        // divided by 1000.
        this.latitude = (double)r.readInt() / 1.0E7;
        this.longitude = (double)r.readInt() / 1.0E7;
        this.altitude = (float)r.readInt() / 1000.0F;
        r.skip(4);
        this.speed = (float)r.readUnsignedInt() / 1000.0F;
    }

    private void dispatchPacket() {
        if (this.buffer[0] == 1) {
            if (this.buffer[1] == 2) {
                this.parsePosition();
            } else if (this.buffer[1] == 4) {
                this.parseStatus();
            }
        }
    }

    public void feed(byte[] data, int offset, int length) {
        for(int i = 0; i < length; ++i) {
            int cval = data[offset] & 255;
            switch (this.state) {
                case 0:
                    this.state = 0;
                    if (cval == 181) {
                        this.state = 1;
                    }
                    break;
                case 1:
                    this.state = 0;
                    if (cval != 181) {
                        if (cval == 98) {
                            this.state = 2;
                        }
                    } else {
                        this.state = 1;
                    }
                    break;
                case 2:
                    this.buffer[this.length++] = (byte)cval;
                    // Sync bytes are not stored, so offsets 0 to 3 are the header and the length
                    // sits at offset 2.
                    if (this.length == 4) {
                        this.expectedLength = HexUtils.ByteCodec.readShort(this.buffer, 2);
                        this.expectedLength &= 0xFFFF;
                        this.state = 3;
                    }
                    break;
                case 3:
                    this.buffer[this.length++] = (byte)cval;
                    // Header 4 plus checksum 2: a payload length of 28 ends the packet at 34
                    // bytes, with the checksum spanning the first 32.
                    if (this.length == this.expectedLength + 6) {
                        if (this.isChecksumValid()) {
                            this.dispatchPacket();
                        }

                        this.state = 0;
                        this.length = 0;
                    } else if (this.length >= 4096) {
                        this.state = 0;
                        this.length = 0;
                    }
            }

            ++offset;
        }

    }
}
