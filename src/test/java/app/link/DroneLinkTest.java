/*
 * End-to-end Robolectric tests of DroneManager's link. A command opens Bluetooth or USB serial,
 * DroneStandIn answers through the shadowed socket or USB device, and the tests poll
 * DroneManager's LiveData for connection state, version and stick mode. The Bluetooth test also
 * drops the link, the USB test walks through permission, reattach and unplug, and the last test
 * sends a stick mode and waits for it to come back.
 */
package app.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.drone.DroneManager;
import app.protocol.DroneStandIn;
import app.protocol.VersionInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The manager is one shared instance, so setUp resets it through StandIn.fresh before every
     * test.
     */
    private final DroneManager manager = DroneManager.instance;
    private DroneStandIn drone;

    @Before
    public void setUp() {
        drone = StandIn.fresh();
        // DroneStandIn reports this id, which awaitConnectedWithVersion expects back as the
        // version's build text.
        drone.id = 4711;
    }

    private void awaitConnectedWithVersion() {
        // Both must hold: state 2 and a version value.
        StandIn.await(() -> Integer.valueOf(2).equals(manager.getConnectionState().getValue())
                && manager.getVerData().getValue() != null);
        VersionInfo version = manager.getVerData().getValue();
        assertEquals("AGRI-V7-01", version.name);
        assertEquals("4711", version.build);
        assertEquals(27, version.minor);
    }

    @Test
    public void bluetoothLinkConnectsAndCarriesTheVersion() {
        StandIn.enableBluetooth();
        // "bt" opens a Bluetooth channel to the address, and ShadowStandInDevice serves the socket
        // it creates.
        manager.sendCommand(context, "bt", "00:11:22:33:44:55");
        awaitConnectedWithVersion();

        // the link drops: the app reports it closed and lets its socket go
        ShadowStandInDevice.dropLinks = true;
        StandIn.await(() -> Integer.valueOf(0).equals(manager.getConnectionState().getValue()));
        // Besides reporting state 0, the app must have closed the socket.
        assertFalse(ShadowStandInDevice.lastSocket.isConnected());
    }

    /** Counts the app's USB permission requests; the answer is the test's to send. */
    @Implements(UsbManager.class)
    public static class ShadowAskedUsbManager extends ShadowUsbManager {
        /**
         * Static, so the test reads the count kept by the shadow instance; the test zeroes it
         * before the part it measures.
         */
        static int requests;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            requests++;
        }
    }

    @Test
    @Config(shadows = ShadowAskedUsbManager.class)
    public void usbLinkOpensWhenTheAdapterIsPluggedInAndCarriesTheVersion() {
        manager.sendCommand(context, "usb", "");
        // With no adapter plugged in, the link stays at 1, opening.
        StandIn.await(() -> Integer.valueOf(1).equals(manager.getConnectionState().getValue()));

        // plugged in without the permission: asked for once; a denial does not ask again, a grant opens
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice adapter = StandIn.attachUsb(context);
        // Without permission, the attach below has to ask for it.
        shadowOf(usb).revokePermission(adapter, context.getPackageName());
        // Zeroed here so only requests caused by the attach below are counted.
        ShadowAskedUsbManager.requests = 0;
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // The permission answer is sent by hand, as the shadow's requestPermission only counts.
        Intent answer = new Intent("app.usbserial.USB_PERMISSION");
        context.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // A condition that is already true runs the main looper once, delivering the broadcasts
        // sent so far.
        StandIn.await(() -> true);
        assertEquals(1, ShadowAskedUsbManager.requests);
        // The shadow grants permission before the granted answer is sent, so opening the port can
        // succeed.
        shadowOf(usb).addOrUpdateUsbDevice(adapter, true);
        context.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        awaitConnectedWithVersion();
        // attached again while open: the open port stays the only link
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        StandIn.await(() -> true);
        // drone.links counts links DroneStandIn served; still 1 means the second attach opened
        // nothing new.
        assertEquals(1, drone.links);

        // unplugged, the link reports it closed; plugged in again, it reopens
        shadowOf(usb).removeUsbDevice(adapter);
        StandIn.await(() -> Integer.valueOf(0).equals(manager.getConnectionState().getValue()));
        StandIn.attachUsb(context);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        StandIn.await(() -> Integer.valueOf(2).equals(manager.getConnectionState().getValue()));
        // The replug opened a second link.
        assertEquals(2, drone.links);
    }

    @Test
    public void stickModeGoesToTheBaseStationAndComesBack() {
        StandIn.enableBluetooth();
        manager.sendCommand(context, "bt", "00:11:22:33:44:55");
        // On connecting, the link asks for the mode and reports what the base station holds.
        StandIn.await(() -> "jp".equals(manager.getTypeState().getValue()));

        // The wait needs both the drone's stored type and the app's reported type to become "us".
        manager.sendParam("type", "us");
        StandIn.await(() -> "us".equals(drone.type) && "us".equals(manager.getTypeState().getValue()));
    }
}
