/*
 * Builds and parses framed commands for one channel. Each frame is 0xFE, a payload length byte, a
 * sequence byte, a zero byte, the channel, the command code, the payload and a two-byte CRC, so it
 * is payload + 8 bytes long. newWriter returns a PacketWriter that fills the payload, and
 * finishWith or finishOnChannel then stamps the header and CRC. feed reassembles incoming bytes
 * across calls and dispatches complete frames to the Listener, decoding commands through the
 * subclass's handleCommand.
 */
package app.protocol;

import android.util.Log;

import app.io.HexUtils;

abstract class CommandFactory {

    interface Listener {
        void onPayload(byte cmdId, Object payload);
        void onCommand(byte id, Object payload);
    }

    /**
     * Receive buffer; the largest frame is 255 + 8 = 263 bytes, so 264 always fits it.
     */
    private final byte[] buffer = new byte[264];

    private final HexUtils.ByteReader parser = new HexUtils.ByteReader();
    private final byte channel;
    /**
     * Bytes of the current incoming frame collected so far; 0 means waiting for a 0xFE start byte.
     */
    private int position;
    /**
     * Outgoing frame counter; as a byte it wraps from 127 to -128, cycling through 256 values.
     */
    private byte sequence;

    CommandFactory(int chan) {
        position = 0;
        sequence = 0;
        channel = (byte) chan;
    }

    /**
     * Returns a fixed 17-byte frame whose length byte 9 matches 9 + 8 = 17; unlike buildPacket
     * output, its last two bytes are constants, not a computed CRC.
     */
    static byte[] initSequence() {
        byte[] command = new byte[17];
        command[0] = (byte)0xFE;
        command[1] = 9;
        command[2] = 0x10;
        command[3] = (byte)0xFF;
        command[4] = (byte)0xBE;
        command[5] = 0x00;
        command[10] = 6;
        command[11] = 8;
        command[14] = 3;
        command[15] = (byte)0xFF;
        command[16] = (byte)0x94;
        return command;
    }

    private boolean checkCrc() {
        int computed = Crc16.compute(buffer, 0, position - 2) & 0xFFFF;
        int crc = HexUtils.ByteCodec.readShort(buffer, position - 2) & 0xFFFF;
        return computed == crc;
    }

    /**
     * Skips four payload bytes and reads the next as unsigned; a value of 22 gives (22 - 12) * 6 /
     * 5 = 12. Returns a new Sample.
     */
    private Sample parsePayload(HexUtils.ByteReader src) {
       Sample result = new Sample();
       src.skip(4);

       int packets = (src.readUnsignedByte() - 12) * 6 / 5;

       return result;
    }

    /**
     * Writes the header into the first six bytes and the CRC of header plus payload into the last
     * two, low byte first. The array must hold payload + 8 bytes; for example, payload 4 puts the
     * CRC at indices 10 and 11.
     */
    private void buildPacket(byte channel, byte[] buffer, byte code, int payload) {
        buffer[0] = (byte)0xFE;
        buffer[1] = (byte)payload;
        buffer[2] = sequence ++;    // idx / seqN
        buffer[3] = 0;
        buffer[4] = channel;
        buffer[5] = code;

        int total = payload + 8;
        int crc = Crc16.compute(buffer, 0, total - 2);
        buffer[total - 2] = (byte)(crc & 0xFF);
        buffer[total - 1] = (byte)(crc >> 8 & 0xFF);
    }

    protected PacketWriter newWriter(int commandPayload) {
        // Header, payload & CRC
        byte[] buffer = new byte[commandPayload + 8];
        return new PacketWriter(buffer, 6, commandPayload);
    }


    /**
     * Bytes before a 0xFE start byte are dropped. A partial frame stays in the field buffer until
     * later calls complete it. A frame with a bad CRC is logged and discarded, and position
     * returns to 0 after every complete frame.
     */
    public void feed(byte[] buffer, Listener callback) {
        for (byte b : buffer) {
            if (position == 0) {
                if (b == (byte)0xFE)
                    this.buffer[position ++] = b;
            } else {
                if (position < 6)
                    this.buffer[position ++] = b;
                else {
                    this.buffer[position ++] = b;
                    // Frame complete: 6 header bytes, payload and 2 CRC bytes
                    if (position == 8 + (0x00FF & this.buffer[1])) {
                        // Frames with command 0x6D skip the CRC check
                        if (this.buffer[5] != (byte) 0x6D &&
                                !checkCrc())
                            Log.v("VKProtocol", "crc error " + position + HexUtils.toSpacedHex(this.buffer, 0, position));
                        else {
                            Log.v("VKProtocol", "VKCmd(" + (0xFF & (int)this.buffer[5]) + ") " + position);
                            Log.v("VKProtocol", "VKCmd: " + HexUtils.toSpacedHex(this.buffer, 0, position));
                            parser.reset(this.buffer, 6, 0xFF & (int)this.buffer[1]);
                            if (this.buffer[5] == (byte) 0x6D)
                                callback.onPayload(this.buffer[5], parsePayload(parser));
                            else {
                                // The channel byte is passed unsigned, so 0xFF arrives as 255; a
                                // null result sends nothing on.
                                Object result = handleCommand(parser, 0xFF & (int)this.buffer[4], this.buffer[5]);
                                if (result != null)
                                    callback.onCommand(this.buffer[5], result);
                            }
                        }
                        position = 0;
                    }
                }
            }
        }
    }

    abstract Object handleCommand(HexUtils.ByteReader src, int channel, byte command);

    /**
     * Fills the payload region of a frame. A write that would pass the limit copies nothing.
     * Multi-byte writes then jump index to the limit, so every later write is dropped too, while
     * writeByte drops only its one byte.
     */
    public class PacketWriter {
        private final byte[] buffer;
        private final int limit;

        private int index;

        public PacketWriter(byte[] target, int start, int length) {
            buffer = target;
            index = start;
            limit = start + length;
        }

        public void writeByte(byte src) {
            if (index < limit)
                buffer[index ++] = src;
        }

        public void writeBytes(byte[] src) {
            writeRange(src, 0, src.length);
        }

        public void writeRange(byte[] src, int start, int length) {
            if (index + length <= limit) {
                System.arraycopy(src, start, buffer, index, length);
                index += length;
            } else
                index = limit;
        }

        public void writeFloat(float src) {
            if (index + 4 <= limit) {
                HexUtils.ByteCodec.writeFloat(buffer, index, src);
                index += 4;
            } else
                index = limit;
        }

        public void writeInt(int src) {
            if (index + 4 <= limit) {
                HexUtils.ByteCodec.writeInt(buffer, index, src);
                index += 4;
            } else
                index = limit;
        }

        public void writeShort(short src) {
            if (index + 2 <= limit) {
                HexUtils.ByteCodec.writeShort(buffer, index, src);
                index += 2;
            } else
                index = limit;
        }

        /**
         * Writes a field of exactly reserved bytes. The string's default-charset bytes are
         * truncated to fit, and a shorter string leaves the remaining bytes untouched.
         */
        public void writeString(String src, int reserved) {
            if (index + reserved <= limit) {
                byte[] bytes = src.getBytes();
                int copy = Math.min(bytes.length, reserved);
                System.arraycopy(bytes, 0, buffer, index, copy);
                index += reserved;
            } else
                index = limit;
        }

        /**
         * Payload length is limit - 6, the full reserved size, however much was written; the
         * header and CRC go into the same returned array.
         */
        public byte[] finishWith(byte command) {
            buildPacket(CommandFactory.this.channel, buffer, command, limit - 6);
            return buffer;
        }

        public byte[] finishOnChannel(byte channel, byte command) {
            // The caller's channel goes into the channel slot in place of this factory's own.
            buildPacket(channel, buffer, command, limit - 6);
            return buffer;
        }
    }
}
