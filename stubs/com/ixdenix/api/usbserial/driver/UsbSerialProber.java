package com.ixdenix.api.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the USB serial driver library's prober: every device the UsbManager lists counts
 * as a serial adapter with one port, wired to the drone stand-in (app.protocol.DroneStandIn).
 */
public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        // Every listed device counts; the library keeps only devices its probe table matches.
        for (UsbDevice device : manager.getDeviceList().values()) {
            drivers.add(new UsbSerialDriver(manager, device));
        }
        return drivers;
    }
}
