/*
 * Runs bit by bit with no lookup table; the result is always within 0 to 0xFFFF, and offset plus
 * length must lie inside buffer.
 */
package app.protocol;

/**
 * CRC-16/MCRF4XX (the MAVLink v1 checksum): polynomial 0x1021 reflected, initial 0xFFFF, no final xor.
 */
public final class Crc16 {

    public static int compute(byte[] buffer, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            // The mask keeps a negative byte from sign-extending into the upper bits.
            crc ^= buffer[i] & 0xFF;
            for (int k = 0; k < 8; k++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return crc;
    }
}
