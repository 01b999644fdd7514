/*
 * Helpers shared by the link tests. fresh runs first in each test: it swaps in a new LinkService,
 * clears the drone map and the LiveData values, and resets DroneStandIn. enableBluetooth and
 * attachUsb prepare the shadow hardware, and await pumps the main looper while the link's own
 * threads deliver data.
 */
package app.link;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import app.bluetooth.channel.Channel;
import app.drone.DroneManager;
import app.protocol.DroneStandIn;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test glue around the drone stand-in: a fresh drone, Bluetooth on or a USB adapter plugged in,
 * and waiting for what the link threads deliver.
 */
public final class StandIn {
    private StandIn() {
    }

    /**
     * Resets the stand-in's state and gives DroneManager, whose state is static and outlives a
     * test, a new link and no drones, as a fresh start of the app would. The link of an earlier
     * test is closed without reporting (its channel may hold that test's Application).
     */
    public static DroneStandIn fresh() {
        // The old service is read before the static field is replaced, so its channel can still be
        // closed.
        LinkService old = DroneManager.getService(DroneManager.instance);
        ReflectionHelpers.setStaticField(DroneManager.class, "service",
                LinkServiceFactory.Companion.create(DroneManager.instance));
        Channel channel = ReflectionHelpers.getField(old, "channel");
        // Cleared before close, so the old StateReporter finds its channel no longer current and
        // reports nothing.
        ReflectionHelpers.setField(old, "channel", null);
        if (channel != null) {
            try {
                channel.close();
            } catch (IllegalArgumentException e) {
                // USB: its receiver was registered with an earlier Application
            }
        }
        ((Map<?, ?>) ReflectionHelpers.getStaticField(DroneManager.class, "drones")).clear();
        // A value the link posted as the last test ended never reached the looper, and LiveData
        // drops every later post while one is pending: clear that, as a new start would.
        Object notSet = ReflectionHelpers.getStaticField(LiveData.class, "NOT_SET");
        for (Field field : DroneManager.class.getDeclaredFields()) {
            if (LiveData.class.isAssignableFrom(field.getType())) {
                // DroneManager's LiveData fields are static, so each is read with getStaticField.
                ReflectionHelpers.setField(ReflectionHelpers.getStaticField(field), "mPendingData", notSet);
            }
        }
        // Run on the test thread, which Robolectric treats as the main thread; null means no state
        // yet.
        DroneManager.instance.getConnectionState().setValue(null);
        DroneManager.instance.getVerData().setValue(null);
        DroneManager.instance.getTypeState().setValue(null);
        // Clears a drop left on by an earlier test, so new sockets are served again.
        ShadowStandInDevice.dropLinks = false;
        DroneStandIn drone = DroneStandIn.get();
        drone.reset();
        return drone;
    }

    public static void enableBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Plugs in a USB serial adapter (with permission); the USB stand-in serves any device. */
    public static UsbDevice attachUsb(Context context) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        // Set directly, as the instance is built without running a constructor.
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        // true gives the app permission for the device.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Runs the main looper until done holds; fails after 10 s. */
    public static void await(BooleanSupplier done) {
        // Wall time rather than the looper clock, as the link threads run in real time.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling first lets posted LiveData values land before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The 10 ms pause gives the link threads time to move between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
