/*
 * Drives a connection-oriented byte stream on a background thread. Subclasses supply connect, the
 * streams and close. The reader loop connects, reads into a 1024-byte buffer and passes each chunk
 * to a listener. The listener hears onConnected once the connection is up, and onClosed when the
 * loop ends through end of stream or an I/O error. Writes go straight to the subclass's output
 * stream on the caller's thread.
 */
package app.bluetooth;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamChannel {
    public interface StreamListener {
        public void onConnected();

        public void onClosed();

        public void onData(byte[] buff, int count);
    }

    protected abstract void closeStream()
            throws IOException;

    protected abstract void connect()
            throws IOException;

    protected abstract InputStream getInputStream()
            throws IOException;

    protected abstract OutputStream getOutputStream()
            throws IOException;

    protected StreamListener listener;

    private class ReaderLoop implements Runnable {
        @Override
        public void run() {
            byte buff[] = new byte[1024];

            try {
                connect();
                InputStream in = getInputStream();
                listener.onConnected();
                for (; ; ) {
                    int n = in.read(buff);
                    if (n < 0) {
                        closeStream();
                        break;
                    } else if (n > 0) {
                        // The same buffer is reused for every read, so a listener that keeps data
                        // must copy the first count bytes before returning.
                        listener.onData(buff, n);
                    }
                }
            } catch (IOException e) {
                Log.e("StreamChannel", "Connection Lost");
                e.printStackTrace();
                stop();
            }

            // Reached on both exits, so onClosed fires even when connect fails and onConnected
            // never fired.
            listener.onClosed();
        }
    }

    /**
     * Each call replaces the listener and starts a new reader thread.
     */
    public void start(StreamListener listener, boolean wait) {
        this.listener = listener;
        ReaderLoop readerLoop = new ReaderLoop();
        new Thread(readerLoop).start();
    }

    public void stop() {
        try {
            closeStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean write(byte[] buff) {
        return writeRange(buff, buff.length);
    }

    /**
     * Writes the first len bytes of buff and returns false instead of throwing when the stream
     * fails.
     */
    public boolean writeRange(byte[] buff, int len) {
        try {
            OutputStream outputStream = getOutputStream();
            outputStream.write(buff, 0, len);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
