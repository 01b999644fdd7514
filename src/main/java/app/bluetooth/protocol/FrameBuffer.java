/*
 * Base filter whose subclass consume() decides, byte by byte, whether to hold bytes as a pending
 * frame in input, start a new frame, or write straight through to a growing output buffer. Each
 * helper first flushes pending bytes so order is kept, and process() hands back everything
 * collected.
 */
package app.bluetooth.protocol;

import app.bluetooth.channel.Channel;

abstract class FrameBuffer implements Channel.Filter {
    private byte[] buffer;
    private int bufferLength;
    byte[] input;

    int position;

    int count;

    FrameBuffer(int frameSize) {
        this.position = 0;
        this.count = 0;
        this.buffer = new byte[4096];
        this.bufferLength = 0;
        this.input = new byte[frameSize];
    }

    abstract void consume(byte[] input);

    private void flushToBuffer() {
        int pos = 0;
        // The +1 leaves room for the byte writeByte appends next; e.g. capacity 4096, 4090 used
        // and 8 pending gives 4099, so the buffer doubles to 8192.
        if (this.bufferLength + this.position + 1 > this.buffer.length) {
            this.buffer = this.grow(this.buffer, this.bufferLength);
        }

        pos = this.position;
        if (pos > 0) {
            System.arraycopy(this.input, 0, this.buffer, this.bufferLength, pos);
            this.bufferLength += this.position;
        }
    }

    private byte[] grow(byte[] buffer, int length) {
        byte[] buf2 = new byte[buffer.length * 2];
        System.arraycopy(buffer, 0, buf2, 0, length);

        return buf2;
    }

    void writeByte(byte b) {
        this.flushToBuffer();
        this.position = 0;
        byte[] buffer = this.buffer;
        int l = this.bufferLength;
        this.bufferLength = l + 1;
        buffer[l] = b;
        this.count = 0;
    }

    @Override
    public byte[] process(byte[] data) {
        this.consume(data);

        int l = this.bufferLength;
        if (l > 0) {
            byte[] result = new byte[l];
            System.arraycopy(this.buffer, 0, result, 0, l);
            this.bufferLength = 0;
            return result;
        }
        return null;
    }

    /**
     * No bounds check: callers must keep position below the frameSize given to the constructor.
     */
    void pushByte(byte b) {
        this.count += 1;
        byte[] input = this.input;
        int position = this.position;
        this.position = position + 1;
        input[position] = b;
    }

    void startFrame(byte b, int len) {
        this.flushToBuffer();
        this.position = 1;
        this.input[0] = b;
        this.count = len;
    }

    void reset() {
        this.flushToBuffer();
        this.position = 0;
        this.count = 0;
    }
}
