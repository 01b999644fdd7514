/*
 * Runs two kinds of Bluetooth search and reports them to listeners: a BLE scan, where each device
 * expires unless it is seen again, and classic discovery, where results are deduplicated by
 * address and name. The BLE callback and the broadcast receiver only post messages to one Handler,
 * so the result maps and listener calls are handled on that handler's thread. A request made while
 * Bluetooth is off is remembered as pending and started from the state-change broadcast once the
 * adapter turns on. The constructor registers the receiver and stop unregisters it.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BluetoothScanner {
    private BluetoothAdapter adapter;
    private Context context;
    private HashMap<String, BluetoothDevice> foundDevices =
            new HashMap<String, BluetoothDevice>();
    private LeCallback leCallback;
    private HashMap<String, DeviceEntry> scanResults =
            new HashMap<String, DeviceEntry>();
    private ScanListener leScanListener;
    private boolean leScanPending = false;
    private DiscoveryListener discoveryListener;
    private boolean discoveryPending = false;

    /**
     * A Handler built with no Looper binds to the constructing thread's Looper, so the scanner
     * must be created on a thread that has one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long now;
            String address;
            DeviceEntry deviceEntry;
            DeviceEntry sighting;
            String name;
            String entryName;
            now = System.currentTimeMillis();

            switch (msg.what) {
                // A sighting replaces the stored entry and is reported as changed only when it
                // brings a non-empty name that differs from the stored one, or a different RSSI.
                // Otherwise only the expiry moves forward. For example, stored rssi -60 and a
                // sighting at -60 with a null name only update expiresAt.
                case ChangedLeDevice: {
                    sighting = (DeviceEntry) msg.obj;
                    address = sighting.device.getAddress();

                    // Check if this is a known device
                    deviceEntry = scanResults.get(address);
                    if (deviceEntry != null) {
                        // Device is already in the list
                        if (deviceEntry.device.getAddress().equals(address)) {
                            // Check if important information has changed
                            name = deviceEntry.device.getName();
                            entryName = sighting.device.getName();
                            if ((entryName == null || entryName.equals("") || entryName.equals(name))
                                    && deviceEntry.rssi == sighting.rssi) {
                                // Only timer update
                                deviceEntry.expiresAt = sighting.expiresAt;
                            } else { // Real change
                                scanResults.put(address, sighting);
                                leScanListener.onDeviceChanged(sighting.device, sighting.rssi);
                            }
                        }
                    } else {
                        // Add it to the mapping
                        scanResults.put(address, sighting);
                        if (leScanListener != null) {
                            leScanListener.onDeviceAdded(sighting.device, sighting.rssi);
                        }
                    }
                }
                break;

                // Each sighting sets expiresAt to now+5000, and this check runs every 5000 ms. A
                // device last seen at t is therefore dropped at the first check after t+5000,
                // which is 5 to 10 s after its last sighting.
                case LeScanExpiresCheck: {
                    Iterator<Map.Entry<String, DeviceEntry>> iterator = scanResults.entrySet().iterator();
                    while (iterator.hasNext()) {
                        deviceEntry = iterator.next().getValue();
                        if (deviceEntry.expiresAt < now) {
                            leScanListener.onDeviceLost(deviceEntry.device);
                            // Removing through the iterator keeps the entrySet iteration valid. A
                            // direct scanResults.remove here would throw
                            // ConcurrentModificationException.
                            iterator.remove();
                        }
                    }
                    // The check reposts itself, so it repeats until stopLeScan removes the queued
                    // message.
                    sendEmptyMessageDelayed(LeScanExpiresCheck, LeScanExpiresPeriod);
                }
                break;

                case DeviceFound: {
                    onDeviceFound((BluetoothDevice) msg.obj);
                }
                break;

                case DiscoveryFinished: {
                    if (discoveryListener != null) {
                        discoveryListener.onDiscoveryFinished();
                    }
                }
            }
        }
    };

    /**
     * Translates adapter broadcasts into work: found devices and the end of discovery are passed
     * to the handler, and pending requests are started when the adapter reports STATE_ON.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            BluetoothDevice device;

            action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED: {
                    // Clearing the dedup map at each discovery start lets a new run report every
                    // device again.
                    foundDevices.clear();
                }
                break;

                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    // The -1 default means a broadcast missing this extra never matches STATE_ON.
                    int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // Scans or discovery requested while Bluetooth was off start here once it
                    // turns on, once.
                    if (btState == BluetoothAdapter.STATE_ON) {
                        if (leScanPending) {
                            leScanPending = false;
                            startLeScan(leScanListener);
                            handler.sendEmptyMessageDelayed(LeScanExpiresCheck, LeScanExpiresPeriod);
                        }
                        if (discoveryPending) {
                            discoveryPending = false;
                            startDiscovery(discoveryListener);
                        }
                    }
                }
                break;

                case BluetoothDevice.ACTION_FOUND: {
                    // The device travels as the message object, and deduplication happens later in
                    // onDeviceFound on the handler's thread.
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    handler.obtainMessage(DeviceFound, device).sendToTarget();
                }
                break;

                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {
                    handler.sendEmptyMessage(DiscoveryFinished);
                }
                break;
            }
        }
    };

    /**
     * Message codes for the handler. LE scan codes are in the 100s and discovery codes in the
     * 200s.
     */
    private static final int ChangedLeDevice = 100;
    private static final int LeScanExpiresCheck = 101;

    private static final int DeviceFound = 202;
    private static final int DiscoveryFinished = 203;

    /**
     * Used both as the lifetime of a sighting and as the interval between expiry checks, in
     * milliseconds.
     */
    private static final long LeScanExpiresPeriod = 5000;

    /**
     * Called on the handler's thread. rssi is the value from the latest sighting that changed the
     * entry.
     */
    public interface ScanListener {
        public void onDeviceAdded(BluetoothDevice device, int rssi);
        public void onDeviceChanged(BluetoothDevice device, int rssi);
        public void onDeviceLost(BluetoothDevice device);
    }

    /**
     * Called on the handler's thread, once per new or renamed device and once per finished
     * discovery run.
     */
    public interface DiscoveryListener {
        public void onDiscoveredDevice(BluetoothDevice device);
        public void onDiscoveryFinished();
    }

    /**
     * Without an adapter the constructor returns early and leaves adapter null. Every instance
     * method then returns without acting, and the receiver is never registered.
     */
    public BluetoothScanner(Context context) {
        this.context = context;

        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        leCallback = new LeCallback();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.context.registerReceiver(receiver, filter);
    }

    /**
     * Shows the system enable prompt only when an adapter exists and is off. The user's answer
     * comes back to the activity's onActivityResult with requestCode.
     */
    public static void requestEnable(Activity activity, int requestCode) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }

        if (!adapter.isEnabled()) {
            activity.startActivityForResult(
                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    requestCode);
        }
    }

    /**
     * Reports a device when its address is new, or when the stored entry for that address has a
     * null name or a different name. For example, a first broadcast with a null name followed by
     * one carrying the name is reported twice, and a third identical one is not reported.
     */
    private void onDeviceFound(BluetoothDevice device) {
        String address = device.getAddress();

        BluetoothDevice existingDevice = foundDevices.get(address);
        boolean isDifferent = true;
        if (existingDevice != null) {
            String knownName = existingDevice.getName();
            if (knownName != null && knownName.equals(device.getName())) {
                isDifferent = false;
            }
        }

        if (isDifferent) {
            foundDevices.put(address, device);
            if (discoveryListener != null) {
                discoveryListener.onDiscoveredDevice(device);
            }
        }
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }

        return adapter.isEnabled();
    }

    /**
     * Unregisters the receiver and ends both searches. Android throws IllegalArgumentException
     * when a receiver is unregistered twice, so this is called once per scanner.
     */
    public void stop() {
        if (adapter != null) {
            context.unregisterReceiver(receiver);
            cancelDiscovery();
            stopLeScan();
        }
    }

    /**
     * Replaces the listener and clears earlier results. With Bluetooth off, it only sets
     * leScanPending, and the receiver starts the scan on STATE_ON. A null listener is ignored.
     */
    public void startLeScan(ScanListener listener) {
        if (adapter == null) return;
        if (listener == null) return;

        leScanListener = listener;
        scanResults.clear();
        if (adapter.isEnabled()) {
            adapter.startLeScan(leCallback);
            handler.sendEmptyMessageDelayed(LeScanExpiresCheck, LeScanExpiresPeriod);
        } else {
            // Scan will start when bluetooth is enabled
            leScanPending = true;
        }
    }

    /**
     * Replaces the listener and clears the dedup map. With Bluetooth off, it only sets
     * discoveryPending, and the receiver starts discovery on STATE_ON.
     */
    public void startDiscovery(DiscoveryListener listener) {
        if (adapter == null) return;
        if (listener == null) return;

        discoveryListener = listener;
        foundDevices.clear();
        if (adapter.isEnabled()) {
            adapter.startDiscovery();
        } else {
            // Discovery will start when bluetooth is enabled
            discoveryPending = true;
        }
    }

    /**
     * Removing queued expiry checks ends their self-reposting loop. Clearing the listener and the
     * pending flag keeps a later STATE_ON from restarting the scan.
     */
    public void stopLeScan() {
        if (adapter == null) return;

        adapter.stopLeScan(leCallback);
        handler.removeMessages(LeScanExpiresCheck);
        scanResults.clear();
        leScanListener = null;
        leScanPending = false;
    }

    /**
     * Clearing discoveryPending keeps a later STATE_ON from starting a discovery that was
     * cancelled while Bluetooth was off.
     */
    public void cancelDiscovery() {
        if (adapter == null) return;

        adapter.cancelDiscovery();
        foundDevices.clear();
        discoveryListener = null;
        discoveryPending = false;
    }

    /**
     * May run off the handler's thread, so it only stamps the sighting with its expiry time and
     * posts it. scanResults is touched only on the handler's thread.
     */
    @SuppressWarnings("deprecation")
    private class LeCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            long now = System.currentTimeMillis();
            handler.obtainMessage(ChangedLeDevice,
                    new DeviceEntry(device, now + LeScanExpiresPeriod, rssi)).
                    sendToTarget();
        }
    }

    /**
     * One BLE sighting: the device, the wall-clock time after which it counts as lost, and its
     * signal strength.
     */
    private class DeviceEntry {
        BluetoothDevice device;
        long expiresAt;
        int rssi;

        DeviceEntry(BluetoothDevice device, long expiresAt, int rssi) {
            this.device = device;
            this.expiresAt = expiresAt;
            this.rssi = rssi;
        }
    }
}
