/*
 * Adapts a Bluetooth stream connection to the Channel contract. open() builds a serial-profile
 * stream to the stored address and registers this object as its listener. The stream then reports
 * connect, close and data callbacks, which become listener state changes and input to the filter
 * chain. close() stops and forgets the stream.
 */
package app.bluetooth.channel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.bluetooth.BluetoothScanner;
import app.bluetooth.StreamChannel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.UUID;

public final class BluetoothChannel extends Channel implements StreamChannel.StreamListener {

    /**
     * Null until open() creates a stream, and again after close(); write() silently drops data
     * while it is null.
     */
    private app.bluetooth.BluetoothChannel socket;

    private final String address;

    public BluetoothChannel(String btaddr, StateListener l) {
        super(l);
        Intrinsics.checkNotNullParameter(btaddr, "btaddr");
        Intrinsics.checkNotNullParameter(l, "l");

        this.address = btaddr;
    }

    /**
     * Does nothing when Bluetooth is off or the address is blank, so open() can fail without any
     * callback.
     */
    private void connectSocket() {
        if (BluetoothScanner.isBluetoothEnabled()) {
            String addr = address;
            if (!StringsKt.isBlank(addr)) {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
                // Serial Port Profile UUID
                app.bluetooth.BluetoothChannel c = new app.bluetooth.BluetoothChannel(device, UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                this.socket = c;
                c.start(this, false);
            }
        }
    }

    @Override
    public void onClosed() {
        StateListener l = getListener();
        if (l != null) {
            l.onConnectionChanged(false);
        }
    }

    @Override
    public void onData(byte[] buffer, int length) {
        // Copies so the filters receive an array of exactly length bytes rather than the whole
        // receive buffer.
        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);

        this.applyFilters(data);
    }

    @Override
    public void onConnected() {
        StateListener listener = this.getListener();
        if (listener != null) {
            listener.onConnectionChanged(true);
        }
    }


    @Override
    public void close() {
        StreamChannel s = this.socket;
        if (s != null) {
            s.stop();
        }
        this.socket = null;
    }

    @Override
    public void open() {
        this.connectSocket();
    }

    @Override
    public void write(byte[] data) {
        Intrinsics.checkNotNullParameter(data, "data");
        StreamChannel s = this.socket;
        if (s != null) {
            s.write(data);
        }
    }
}
