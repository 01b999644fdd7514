/*
 * Robolectric tests of BluetoothScanner driven by adapter broadcasts and LE scan callbacks from
 * the shadow adapter. Classic discovery must report each address once per discovery run, start a
 * new run on DISCOVERY_STARTED, and pass on the finished event. LE scanning must report a device
 * once as added, again only when its RSSI changes, and as lost once no sighting arrives within the
 * expiry window. Each test records callbacks as strings in events and compares the whole list.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// Instrumented so that the scanner's System.currentTimeMillis follows the looper's clock.
@Config(instrumentedPackages = "app.bluetooth")
@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so events and the scanner start empty each time.
     */
    private final List<String> events = new ArrayList<>();
    private BluetoothScanner scanner;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        scanner = new BluetoothScanner(context);
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // Running the main looper delivers the broadcast to the scanner's receivers before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void found(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void discoveryReportsEachAddressOncePerRun() {
        scanner.startDiscovery(new BluetoothScanner.DiscoveryListener() {
            public void onDiscoveredDevice(BluetoothDevice device) {
                events.add(device.getAddress());
            }

            public void onDiscoveryFinished() {
                events.add("finished");
            }
        });
        found(device("00:11:22:33:44:55", "drone"));
        // The same address again within one run adds nothing to events.
        found(device("00:11:22:33:44:55", "drone"));
        found(device("66:77:88:99:AA:BB", "base"));
        // A new discovery run starts, so the first address may be reported again.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        found(device("00:11:22:33:44:55", "drone"));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // Two addresses from the first run, the first address again from the second run, then the
        // finish.
        assertEquals(List.of("00:11:22:33:44:55", "66:77:88:99:AA:BB", "00:11:22:33:44:55", "finished"), events);
    }

    @Test
    public void leSightingIsAddedChangedAndLostAfterExpiry() {
        scanner.startLeScan(new BluetoothScanner.ScanListener() {
            public void onDeviceAdded(BluetoothDevice device, int rssi) {
                events.add("added " + rssi);
            }

            public void onDeviceChanged(BluetoothDevice device, int rssi) {
                events.add("changed " + rssi);
            }

            public void onDeviceLost(BluetoothDevice device) {
                events.add("lost " + device.getAddress());
            }
        });
        BluetoothAdapter.LeScanCallback callback =
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        BluetoothDevice device = device("00:11:22:33:44:55", "drone");
        callback.onLeScan(device, -60, new byte[0]);
        // Same RSSI as before, so no event.
        callback.onLeScan(device, -60, new byte[0]);
        // A new RSSI gives a changed event.
        callback.onLeScan(device, -72, new byte[0]);
        // Runs anything the scanner posted to the main looper before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("added -60", "changed -72"), events);

        // Expiry is 5 s after the last sighting, checked every 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // At the first check, 5 s on, the device is still held; only the check at 10 s reports it
        // lost.
        assertEquals(2, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("added -60", "changed -72", "lost 00:11:22:33:44:55"), events);
    }
}
