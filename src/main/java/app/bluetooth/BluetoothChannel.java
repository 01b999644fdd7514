/*
 * Opens an RFCOMM connection to one Bluetooth device and service UUID, and supplies the socket and
 * its streams to StreamChannel's reader loop. connect must run before getInputStream or
 * getOutputStream, because socket stays null until then.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothChannel extends StreamChannel {
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private UUID uuid;

    public BluetoothChannel(BluetoothDevice device, UUID uuid) {
        this.device = device;
        this.uuid = uuid;
    }

    @Override
    protected void closeStream() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    protected void connect() throws IOException {
        try {
            // The insecure RFCOMM socket is tried first. If creating it throws, the secure variant
            // is created instead, and connect then runs on whichever socket was made.
            socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            e.printStackTrace();
            socket = device.createRfcommSocketToServiceRecord(uuid);
        }
        socket.connect();
    }

    @Override
    protected InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    protected OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }
}
