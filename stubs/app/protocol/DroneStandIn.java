package app.protocol;

import app.io.HexUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Stand-in for the drone (and, on Bluetooth, its base station) at the far end of the link. It
 * reads the app's 0xFE frames with the project's codec (CommandFactory) and its 0x55 0x66 frames,
 * and answers from the state below, building every frame with PacketWriter and Crc16. Each link
 * that opens gets one IMU frame first, as the drone's telemetry would arrive.
 * Reached through the USB serial stand-in (com.ixdenix.api.usbserial.driver) and, under
 * Robolectric, through the Bluetooth socket glue in the tests.
 */
public final class DroneStandIn {
    private static final DroneStandIn DRONE = new DroneStandIn();

    public static DroneStandIn get() {
        return DRONE;
    }

    // Version message (35); id goes out as the build number and the id command (35) changes it.
    public volatile String name;
    public volatile int id;
    public volatile int major;
    public volatile int minor;
    public volatile String model;
    public volatile String serial;
    // Parameters: aptype (30) and pid (31) entries numbered from 1, position (33).
    public volatile int[] aptype;
    public volatile int[] pid;
    public volatile float positionX;
    public volatile float positionY;
    public volatile float voltage;
    // Base station: stick mode "jp" or "us".
    public volatile String type;
    public volatile byte pdtMode;
    // What the app sent: sortie count (-1 until one came), name of the id command (null until
    // one came), the last complete firmware file and the module port it was sent to.
    public volatile int sortie;
    public volatile String idName;
    public volatile byte[] firmware;
    public volatile int firmwarePort;
    // Leaves the firmware length (-56) unanswered, so no block is ever asked for.
    public volatile boolean refuse;
    // How many links the app has opened to it.
    public volatile int links;

    private ByteArrayOutputStream blocks;
    private int firmwareLength;

    private DroneStandIn() {
        reset();
    }

    public synchronized void reset() {
        name = "AGRI-V7-01";
        id = 1001;
        major = 3;
        minor = 27;
        model = "FR-112";
        serial = "BR-108";
        aptype = new int[]{1, 6, 0, 2, 253, 0, 150, 0, 80};
        pid = new int[]{100, 20, 5, 100, 20, 5, 300, 40};
        positionX = 1.5f;
        positionY = -0.5f;
        voltage = 48.6f;
        type = "jp";
        pdtMode = 2;
        sortie = -1;
        idName = null;
        firmware = null;
        firmwarePort = -1;
        refuse = false;
        links = 0;
        blocks = null;
    }

    /**
     * Opens a link whose frames for the app go to toApp; the IMU frame goes out at once.
     */
    public Link connect(Consumer<byte[]> toApp) {
        links++;
        Link link = new Link(toApp);
        link.sendImu();
        return link;
    }

    private static int[] put(int[] entries, int number, int value) {
        if (number < 1) {
            return entries;
        }
        int[] result = Arrays.copyOf(entries, Math.max(entries.length, number));
        result[number - 1] = value;
        return result;
    }

    public final class Link extends CommandFactory {
        private final Consumer<byte[]> toApp;
        private byte[] rx = new byte[1024];
        private int rxLength;
        private short baseSequence;

        private Link(Consumer<byte[]> toApp) {
            super(1);
            this.toApp = toApp;
        }

        /**
         * Bytes from the app, in any cut: whole 0xFE frames go to the codec, whole 0x55 0x66
         * frames to the base station, bytes outside a frame are dropped.
         */
        public synchronized void receive(byte[] data, int length) {
            if (rxLength + length > rx.length) {
                rx = Arrays.copyOf(rx, rxLength + length);
            }
            System.arraycopy(data, 0, rx, rxLength, length);
            rxLength += length;
            int start = 0;
            while (rxLength - start >= 5) {
                int size;
                if (rx[start] == (byte) 0xFE) {
                    size = 8 + (rx[start + 1] & 0xFF);
                } else if (rx[start] == 0x55 && rx[start + 1] == 0x66) {
                    size = 10 + (HexUtils.ByteCodec.readShort(rx, start + 3) & 0xFFFF);
                } else {
                    start++;
                    continue;
                }
                if (rxLength - start < size) {
                    break;
                }
                byte[] frame = Arrays.copyOfRange(rx, start, start + size);
                start += size;
                if (frame[0] == (byte) 0xFE) {
                    feed(frame, null);
                } else {
                    onBaseFrame(frame);
                }
            }
            System.arraycopy(rx, start, rx, 0, rxLength - start);
            rxLength -= start;
        }

        @Override
        Object handleCommand(HexUtils.ByteReader r, int channel, byte command) {
            synchronized (DroneStandIn.this) {
                switch (command) {
                    case 20:
                        onRequest(r.readByte());
                        break;
                    case 30: {
                        short number = r.readShort();
                        aptype = put(aptype, number, r.readInt());
                        ack(0x1E, number);
                        break;
                    }
                    case 31: {
                        short number = r.readShort();
                        pid = put(pid, number, r.readInt());
                        ack(0x1F, number);
                        break;
                    }
                    case 33:
                        positionX = r.readFloat();
                        positionY = r.readFloat();
                        ack(0x21, 0);
                        break;
                    case 35:
                        idName = r.readCString(10);
                        id = r.readInt();
                        break;
                    case 36:
                        sortie = r.readShort();
                        break;
                    case -56:
                        if (!refuse) {
                            firmwarePort = channel;
                            firmwareLength = r.readInt();
                            blocks = new ByteArrayOutputStream();
                            ack(-56, 0);
                        }
                        break;
                    case -55:
                        if (blocks != null) {
                            // Block n comes at position n + 1; the ack names the next block wanted.
                            short position = r.readShort();
                            byte[] block = r.readBytes(128);
                            if (block != null && position == blocks.size() / 128 + 1) {
                                blocks.write(block, 0, 128);
                            }
                            ack(-55, blocks.size() / 128);
                        }
                        break;
                    case -54:
                        if (blocks != null) {
                            firmware = Arrays.copyOf(blocks.toByteArray(), firmwareLength);
                            blocks = null;
                            ack(-54, 0);
                        }
                        break;
                }
            }
            return null;
        }

        // Command 20 with these keys asks for a reply.
        private void onRequest(byte key) {
            switch (key) {
                case 35:
                    PacketWriter w = newWriter(121);
                    w.writeString(name, 10);
                    w.writeInt(id);
                    w.writeInt(major);
                    w.writeInt(minor);
                    w.writeBytes(new byte[15]);
                    w.writeString(model, 10);
                    w.writeString(serial, 10);
                    w.writeBytes(new byte[4 + 40 + 20]);
                    toApp.accept(w.finishWith((byte) 35));
                    break;
                case 30:
                    sendEntries((byte) 30, aptype);
                    break;
                case 31:
                    sendEntries((byte) 31, pid);
                    break;
                case 33:
                    PacketWriter p = newWriter(8);
                    p.writeFloat(positionX);
                    p.writeFloat(positionY);
                    toApp.accept(p.finishWith((byte) 33));
                    break;
            }
        }

        private void sendEntries(byte command, int[] entries) {
            PacketWriter w = newWriter(4 * entries.length);
            for (int entry : entries) {
                w.writeInt(entry);
            }
            toApp.accept(w.finishWith(command));
        }

        private void ack(int code, int value) {
            PacketWriter w = newWriter(3);
            w.writeByte((byte) code);
            w.writeShort((short) value);
            toApp.accept(w.finishWith((byte) 21));
        }

        // IMU layout as FrameCodec reads it: 61 bytes, the battery voltage in tenths at 49.
        private void sendImu() {
            PacketWriter w = newWriter(61);
            w.writeBytes(new byte[49]);
            w.writeInt(Math.round(voltage * 10));
            w.writeBytes(new byte[8]);
            toApp.accept(w.finishWith((byte) 3));
        }

        // 0x55 0x66 frames: 22 asks for the stick mode, 23 sets it [0, pdtMode, 0 jp / 1 us, 0].
        private void onBaseFrame(byte[] f) {
            int n = f.length;
            if (Crc16.compute(f, 0, n - 2) != (HexUtils.ByteCodec.readShort(f, n - 2) & 0xFFFF)) {
                return;
            }
            synchronized (DroneStandIn.this) {
                if (f[7] == 23 && n >= 14) {
                    pdtMode = f[9];
                    type = f[10] == 1 ? "us" : "jp";
                    sendBase(23, new byte[]{1});
                }
                if (f[7] == 22 || f[7] == 23) {
                    sendBase(22, new byte[]{0, pdtMode, (byte) (type.equals("us") ? 1 : 0), 0});
                }
            }
        }

        private void sendBase(int frameType, byte[] payload) {
            int length = payload.length;
            byte[] f = new byte[length + 10];
            f[0] = 0x55;
            f[1] = 0x66;
            f[2] = 1;
            HexUtils.ByteCodec.writeShort(f, 3, (short) length);
            HexUtils.ByteCodec.writeShort(f, 5, baseSequence++);
            f[7] = (byte) frameType;
            System.arraycopy(payload, 0, f, 8, length);
            HexUtils.ByteCodec.writeShort(f, length + 8, (short) Crc16.compute(f, 0, length + 8));
            toApp.accept(f);
        }
    }
}
