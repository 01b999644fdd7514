package com.ixdenix.api.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the USB serial driver library's driver: one device, one port.
 */
public class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device) {
        this.device = device;
        this.ports = Collections.singletonList(new UsbSerialPort());
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
