/*
 * Holds the state of a Bluetooth device scan for the UI. startScan creates the scanner once, asks
 * for Bluetooth to be enabled, starts discovery with this object as listener and empties the
 * device list. Each discovered device is added once per address and the list is republished
 * through devicesData. The scanning flag turns true on startScan and false when discovery finishes
 * or stopScan runs. The scanner is stopped when the view model is cleared.
 */
package app.bluetooth2;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.bluetooth.BluetoothScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class BluetoothViewModel extends ViewModel implements BluetoothScanner.DiscoveryListener
{
	// interface BluetoothScanner.DiscoveryListener

	@Override
	public void onDiscoveredDevice (final BluetoothDevice device)
	{
		if (null == device)
			return;

		BluetoothDevice exists = null;
		// Linear search by address, so a device reported again is ignored; Objects.equals also
		// treats two null addresses as the same device.
		for (BluetoothDevice it : devices)
		{
			if (Objects.equals (it.getAddress (), device.getAddress ()))
			{
				exists = it;
				break;
			}
		}
		if (null == exists)
		{
			devices.add (device);
			// The same list instance is set again, so observers get the updated contents through
			// the one list object.
			devicesData.setValue (devices);
		}
	}

	@Override
	public void onDiscoveryFinished ()
	{
		scanning.setValue (Boolean.FALSE);
	}

	// release the scanner
	@Override
	protected void onCleared ()
	{
		super.onCleared ();
		if (null != manager)
		{
			manager.stop ();
		}
	}

	// public

	public final String getConnectingAddress ()
	{
		return connectingAddress;
	}

	public final MutableLiveData<List<BluetoothDevice>> getDevices ()
	{
		return devicesData;
	}

	public final MutableLiveData<Boolean> getScanning ()
	{
		return scanning;
	}

	public final void setConnectingAddress (String value)
	{
		connectingAddress = value;
	}

	public final void startScan (Activity act)
	{
		if (null == manager)
			manager = new BluetoothScanner (act.getApplicationContext ());
		BluetoothScanner.requestEnable (act, 100);
		if (null != manager)
			manager.startDiscovery (this);

		devices.clear ();
		devicesData.setValue (devices);
		scanning.setValue (Boolean.TRUE);
	}

	public final void stopScan ()
	{
		if (null != manager)
		{
			manager.cancelDiscovery ();
		}
		scanning.setValue (Boolean.FALSE);
	}

	// internal

	private List<BluetoothDevice> devices = new ArrayList<> ();
	private final MutableLiveData<List<BluetoothDevice>> devicesData = new MutableLiveData<> ();
	private BluetoothScanner manager;
	private final MutableLiveData<Boolean> scanning = new MutableLiveData<> ();
	// Starts empty and is only stored here; callers set and read it to track which device is being
	// connected.
	private String connectingAddress = "";
}
