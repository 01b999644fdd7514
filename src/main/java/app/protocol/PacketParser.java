/*
 * Extracts fixed-size frames from a byte stream that may arrive in arbitrary chunks. feed copies
 * input into a 256-byte buffer as space allows, and parseFrames scans it for two 0x5A sync bytes
 * followed by a 26-byte body, adding a Packet for each body found. Incomplete frames wait in the
 * buffer for the next feed call.
 */
package app.protocol;

import app.io.HexUtils;

import java.util.ArrayList;
import java.util.List;

public class PacketParser {
    private final byte[] buffer;
    private final int frameLength;

    private int bufferLength;

    public PacketParser(int capacity) {
        buffer = new byte[256];
        bufferLength = 0;
        // Minimum buffered bytes before a frame is parsed
        frameLength = 26;
    }

        // Parse & skip ZZ sequence in buffer and return valid packets
    List<Packet> feed(byte[] buf, int offset, int length) {
        ArrayList<Packet> frames = new ArrayList<>();
        while (length > 0) {
            // Copies only as much as fits; parseFrames then frees space so the loop can copy the
            // rest.
            int chunk = Math.min(length, buffer.length - bufferLength);
            System.arraycopy(buf, offset, buffer, bufferLength, chunk);
            bufferLength += chunk;
            offset += chunk;
            length -= chunk;
            parseFrames(frames);
        }
        return frames;
    }

    private void parseFrames(List<Packet> frames) {
        int consumed = 0;
        while (consumed + frameLength <= bufferLength) {
            // Short-circuit: a non-0x5A byte advances one position, while 0x5A followed by any
            // other byte advances two.
            if ((buffer[consumed++] == (byte)0x5A) && (buffer[consumed++] == (byte)0x5A)) {
                // Sync found but body incomplete: rewind over the sync bytes so the next call
                // rescans them.
                if (consumed + frameLength > bufferLength) {
                    consumed -= 2;
                    break;
                }
                Packet info = new Packet();
                // Body layout is one type byte, two ints, seven shorts, a status byte and a final
                // short: 1 + 8 + 14 + 1 + 2 = 26 bytes.
                byte rtcType = buffer[consumed++];
                int rtcData1 = HexUtils.ByteCodec.readInt(buffer, consumed);
                consumed += 4;
                int rtcData2 = HexUtils.ByteCodec.readInt(buffer, consumed);
                consumed += 4;

                short latitude = HexUtils.ByteCodec.readShort(buffer, consumed);
                consumed += 2;
                short longitude = HexUtils.ByteCodec.readShort(buffer, consumed);
                consumed += 2;
                short altitude = HexUtils.ByteCodec.readShort(buffer, consumed);
                consumed += 2;

                short shortSpeed = HexUtils.ByteCodec.readShort(buffer, consumed);
                consumed += 2;
                short shortHeading = HexUtils.ByteCodec.readShort(buffer, consumed);
                consumed += 2;
                short shortPitch = HexUtils.ByteCodec.readShort(buffer, consumed);
                consumed += 2;
                short shortCount = HexUtils.ByteCodec.readShort(buffer, consumed);
                consumed += 2;
                byte byteBatteryStatus = buffer[consumed++];
                short uint16SystemMode = HexUtils.ByteCodec.readShort(buffer, consumed);
                consumed += 2;
                frames.add(info);
            }
        }
        // Shifts leftover bytes to the front; for example, 30 buffered with 28 consumed leaves 2
        // at index 0.
        System.arraycopy(buffer, consumed, buffer, 0, bufferLength - consumed);
        bufferLength -= consumed;
    }
}
