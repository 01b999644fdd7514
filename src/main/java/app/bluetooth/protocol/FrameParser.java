/*
 * Splits an incoming byte stream into device frames and plain data. parseFrame() runs a four-state
 * machine: bytes outside a frame, and frames too long or failing the CRC, pile up in txBuffer,
 * while valid frames go to handleFrame(), which raises listener events and feeds GPS bytes to a
 * GpsDecoder. process() then hands the plain bytes on as packet type 0, and buildFrame() builds
 * outgoing commands with a shared sequence counter.
 */
package app.bluetooth.protocol;

import app.bluetooth.channel.Channel;
import app.io.HexUtils;
import app.protocol.Crc16;
import app.update.model.Layout;
import app.update.model.Placement;

import java.util.Arrays;

public class FrameParser implements Protocol, DataProcessor.Listener {

    private byte[] rxBuffer = new byte[512];
    private int rxLength = 0;
    private byte[] txBuffer = new byte[4096];
    private int txLength = 0;
    /**
     * 0 outside a frame, 1 after the first header byte, 2 reading the five header bytes, 3 reading
     * the rest.
     */
    private int state = 0;

    private DataProcessor processor = null;
    private int frameLength = 0;
    private GpsDecoder decoder = new GpsDecoder();
    /**
     * Mode byte from the last type-22 frame, echoed back by sendType().
     */
    private byte pdtMode = 0;
    private short sequence = 0;

    private Channel.DataSink channel;
    private Protocol.Listener listener;

    private static final Layout EMPTY_LOCATION = new Layout(0, null, null, null);

    public FrameParser(Channel.DataSink channel, Protocol.Listener l) {
        this.channel = channel;
        this.listener = l;
    }

    private void setState(byte b, int state) {
        this.rxBuffer[this.rxLength++] = b;
        this.state = state;
    }

    private void ensureTxCapacity(int extra) {
        int needed = this.txLength + extra;
        if (needed > this.txBuffer.length) {
            int size = this.txBuffer.length;
            while (size < needed) {
                size *= 2;
            }
            this.txBuffer = Arrays.copyOf(this.txBuffer, size);
        }
    }

    private boolean isChecksumValid() {
        // The CRC covers every byte but the last two, which hold the expected value.
        return Crc16.compute(this.rxBuffer, 0, this.frameLength - 2) == (HexUtils.ByteCodec.readShort(this.rxBuffer, this.frameLength - 2) & 0xFFFF);
    }

    // Frames start with 0x55 0x66; everything outside a frame is passed through as raw data
    private void parseFrame(byte[] input) {
        for (byte value: input) {

            switch (this.state) {
                case 0:
                    if (value != 85) {
                        this.ensureTxCapacity(1);
                        this.txBuffer[this.txLength++] = value;
                    } else {
                        this.setState(value, 1);
                    }
                    break;

                case 1:
                    if (value == 85) {
                        // A repeated first header byte: the earlier one goes out as plain data and
                        // the new one starts the frame.
                        this.flush();
                        this.setState(value, 1);
                    } else if (value == 102) {
                        this.setState(value, 2);
                        this.frameLength = 5;
                    } else {
                        // Not a header after all, so the held first byte and this one both go out
                        // as plain data.
                        this.emitRaw(value);
                        this.state = 0;
                    }
                    break;

                case 2:
                    this.rxBuffer[this.rxLength++] = value;
                    if (this.rxLength >= this.frameLength) {

                        this.state = 3;
                        // Payload length sits at offset 3; adding 10 for header, type and CRC
                        // gives the full size, e.g. payload 4 gives a 14-byte frame.
                        this.frameLength = HexUtils.ByteCodec.readShort(this.rxBuffer, 3);
                        this.frameLength &= 0xFFFF;
                        this.frameLength += 10;

                        if (this.frameLength <= 512) {
                            continue;
                        }
                        // Too large for rxBuffer, so the bytes read so far go out as plain data
                        // and scanning restarts.
                        this.flush();
                    }
                    break;
                case 3:
                    this.rxBuffer[this.rxLength++] = value;
                    if (this.rxLength < this.frameLength) {
                        break;
                    }
                    if (this.isChecksumValid()) {
                        this.handleFrame();
                        this.state = 0;
                        this.rxLength = 0;
                    } else {
                        // A frame with a bad CRC is passed on as plain data rather than dropped.
                        this.flush();
                    }
            }
        }
    }

    private void handleFrame() {
        // Offset 7 holds the frame type; the payload starts at offset 8.
        switch (this.rxBuffer[7]) {
            case 23:
                this.listener.onEvent("state", this.rxBuffer[8] == 1 ? "ok" : "error");
                break;
            case 22:
                this.pdtMode = this.rxBuffer[9];
                this.listener.onEvent("type", this.rxBuffer[10] == 0 ? "jp" : this.rxBuffer[10] == 1 ? "us" : "unknown");
                break;
            case 31:
                // rxLength minus 10 keeps only the payload. The decoder keeps state across calls,
                // so a GPS packet may span frames and its fields keep their last values.
                this.decoder.feed(this.rxBuffer, 8, this.rxLength - 10);
                Placement p;
                // Speed picks the accuracy: 5.0 falls in the 1.5 to 8 band and gives 2; above 50
                // an all-zero placement is reported instead.
                if (this.decoder.speed <= 50.0F) {
                    int accuracy = this.decoder.speed <= 1.5 ? 3 : (this.decoder.speed <= 8.0F) ? 2 : 1;

                    p = new Placement(
                            this.decoder.longitude,
                            this.decoder.latitude,
                            this.decoder.altitude,
                            accuracy,
                            new Layout(null, null, this.decoder.speed, null)
                    );
                } else {
                    p = new Placement(0.0, 0.0, 0.0, 0, EMPTY_LOCATION);
                }
                this.listener.onEvent("location", p);
        }
    }

    private void sendType(String region) {
        int value = region.equals("us") ? 1 : 0;
        // Frame type 23 carrying the stored mode and 1 for "us", 0 for any other region.
        byte[] frame = this.buildFrame(23, new byte[]{0, this.pdtMode, (byte)value, 0});
        this.channel.send(frame);
    }

    private void flush() {
        if (this.rxLength > 0) {
            this.ensureTxCapacity(this.rxLength);
            System.arraycopy(this.rxBuffer, 0, this.txBuffer, this.txLength, this.rxLength);
            this.txLength += this.rxLength;
        }
        this.rxLength = 0;
        this.state = 0;
    }

    private void emitRaw(byte value) {
        this.flush();
        this.ensureTxCapacity(1);
        this.txBuffer[this.txLength++] = value;
    }

    // Layout: header (2), version, payload length, sequence, type, payload, checksum
    private byte[] buildFrame(int type, byte[] payload) {
        int length = payload != null ? payload.length : 0;
        byte[] frameBuffer = new byte[length + 10];
        frameBuffer[0] = 85;
        frameBuffer[1] = 102;
        frameBuffer[2] = 1;
        HexUtils.ByteCodec.writeShort(frameBuffer, 3, (short)length);
        HexUtils.ByteCodec.writeShort(frameBuffer, 5, this.sequence++);
        frameBuffer[7] = (byte)type;
        if (length > 0) {
            System.arraycopy(payload, 0, frameBuffer, 8, length);
        }
        // CRC over bytes 0 to length+7, stored right after the payload; e.g. payload 4 gives a CRC
        // over 12 bytes at offsets 12 and 13.
        HexUtils.ByteCodec.writeShort(frameBuffer, length + 8, (short)Crc16.compute(frameBuffer, 0, length + 8));
        return frameBuffer;
    }

    @Override
    public void onLocation(Placement p) {
        this.listener.onEvent("location", p);
    }

    @Override
    public void onPdt(String pdt) {
        this.listener.onEvent("pdt", pdt);
    }

    @Override
    public byte[] process(byte[] data) {
        this.parseFrame(data);

        if (this.txLength > 0) {
            byte[] txData = new byte[this.txLength];
            System.arraycopy(this.txBuffer, 0, txData, 0, this.txLength);
            this.txLength = 0;
            DataProcessor p = this.processor;
            if (p != null) {
                p.process(txData);
            } else {
                this.listener.onPacket(0, txData);
            }
        }
        return null;
    }

    @Override
    public void onProperty(String key, String value) {
        switch (key) {
            case "type":
                sendType(value);
            default:
        }
    }

    @Override
    public void onFrame(int type, byte[] data) {
        // Outgoing data is sent unchanged, without framing.
        this.channel.send(data);
    }

    public void requestInfo() {
        byte[] frame = this.buildFrame(22, null);
        this.channel.send(frame);
    }
}
