package com.ixdenix.api.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the USB serial driver library's driver: one device, one port.
 */
public class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbManager manager, UsbDevice device) {
        this.device = device;
        // Always one port, unlike the library's drivers for multi-port chips.
        this.ports = Collections.singletonList(new UsbSerialPort(manager, device));
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
