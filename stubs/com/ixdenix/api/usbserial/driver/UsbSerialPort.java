package com.ixdenix.api.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import app.protocol.DroneStandIn;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the USB serial driver library's port: opening it plugs the drone stand-in
 * (app.protocol.DroneStandIn) in at the far end. Bytes written go to the drone, and the drone's
 * frames wait in a queue for read. The drone's UART runs at 115200 8N1; with other line settings
 * no byte gets across. Once its device is unplugged, read fails.
 */
public class UsbSerialPort {
    private static final byte[] WAKE = new byte[0];

    private final LinkedBlockingDeque<byte[]> fromDrone = new LinkedBlockingDeque<>();
    private final UsbManager manager;
    private final UsbDevice device;
    private volatile DroneStandIn.Link link;
    private volatile boolean lineMatches;

    UsbSerialPort(UsbManager manager, UsbDevice device) {
        this.manager = manager;
        this.device = device;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        // The connection is ignored here; the library opens the device through it.
        link = DroneStandIn.get().connect(fromDrone::add);
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        // Other settings make this port silently drop all bytes both ways; the library only
        // configures the line.
        lineMatches = baudRate == 115200 && dataBits == 8 && stopBits == 1 && parity == 0;
    }

    /**
     * Waits up to timeout ms for bytes from the drone; 0 when none came or the port was closed.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        if (!manager.getDeviceList().containsKey(device.getDeviceName())) {
            throw new IOException("device detached");
        }
        byte[] data;
        try {
            data = fromDrone.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // After close this returns 0; the library's port throws once closed.
        if (data == null || data == WAKE || !lineMatches) {
            return 0;
        }
        int n = Math.min(data.length, dest.length);
        System.arraycopy(data, 0, dest, 0, n);
        if (n < data.length) {
            byte[] rest = new byte[data.length - n];
            System.arraycopy(data, n, rest, 0, rest.length);
            fromDrone.offerFirst(rest);
        }
        return n;
    }

    public void write(byte[] src, int timeout) throws IOException {
        DroneStandIn.Link l = link;
        if (l == null) {
            throw new IOException("port closed");
        }
        if (lineMatches) {
            l.receive(src, src.length);
        }
    }

    public void close() throws IOException {
        link = null;
        fromDrone.add(WAKE);
    }
}
