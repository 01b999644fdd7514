package app.link;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import app.drone.DroneManager;
import app.protocol.DroneStandIn;
import app.protocol.VersionInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DroneManager manager = DroneManager.instance;
    private DroneStandIn drone;

    @Before
    public void setUp() {
        drone = StandIn.fresh();
        drone.id = 4711;
    }

    private void awaitConnectedWithVersion() {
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
        manager.sendCommand(context, "bt", "00:11:22:33:44:55");
        awaitConnectedWithVersion();
    }

    @Test
    public void usbLinkOpensWhenTheAdapterIsPluggedInAndCarriesTheVersion() {
        manager.sendCommand(context, "usb", "");
        StandIn.await(() -> Integer.valueOf(1).equals(manager.getConnectionState().getValue()));

        StandIn.attachUsb(context);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        awaitConnectedWithVersion();
    }

    @Test
    public void stickModeGoesToTheBaseStationAndComesBack() {
        StandIn.enableBluetooth();
        manager.sendCommand(context, "bt", "00:11:22:33:44:55");
        // On connecting, the link asks for the mode and reports what the base station holds.
        StandIn.await(() -> "jp".equals(manager.getTypeState().getValue()));

        manager.sendParam("type", "us");
        StandIn.await(() -> "us".equals(drone.type) && "us".equals(manager.getTypeState().getValue()));
    }
}
