/*
 * Tracks one discovery run for the connector. The start broadcast empties connector.cache, each
 * found imaging device is added and reported, and the finish broadcast reports a copy of the cache
 * and then unregisters this receiver from the activity. Any other action is ignored.
 * DISCOVER_START and DISCOVER_DETECT go out as NOTIFY events and DISCOVER_FINISH as SUCCESS, all
 * through connector.notifyListener.
 */
package app.captureid.mask.delta;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;

import java.util.ArrayList;

/**
 * Collects imaging-class devices found during discovery into cache, and reports the start, each
 * detection and the finish.
 */
public final class DiscoveryReceiver extends BroadcastReceiver {

	public final BluetoothConnector connector;

	public DiscoveryReceiver(BluetoothConnector connector) {
		this.connector = connector;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if (BluetoothDevice.ACTION_FOUND.equals(action)) {

			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Created for every found device, though only imaging-class devices are reported
			// below.
			BluetoothResult bluetoothResult = new BluetoothResult(connector.adapter.getAddress(), connector.adapter.getName());
			String name = device.getName();

			Log.d("BluetoothConnector", "device detected event: " + name);

			// Devices of any other major class are logged above and then skipped without an event.
			int majorDeviceClass = device.getBluetoothClass().getMajorDeviceClass();

			// major class imaging
			if (majorDeviceClass == 1536) {

				Log.d("BluetoothConnector", "printer detected event: " + name);

				RemoteBluetoothDevice remoteDevice = new RemoteBluetoothDevice(device.getName(), device.getAddress(), device.getBluetoothClass(), device.getType());

				// The result carries the newly built RemoteBluetoothDevice, even when the cache
				// keeps an older one for the same address.
				bluetoothResult.setDiscoveredDevice(remoteDevice);

				// Keeps the first RemoteBluetoothDevice for each address. A device found again still notifies the
				// listener, but its cache entry is not replaced.
				if (!connector.cache.containsKey(device.getAddress())) {
					connector.cache.put(device.getAddress(), remoteDevice);
				}

				bluetoothResult.setBluetoothDevice(device);

				connector.notifyListener(new PrinterLibraryEvent(DiscoveryReceiver.this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.DISCOVER_DETECT, "device discovered", bluetoothResult));

			}

		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

			Log.d("BluetoothConnector", "discover started event");

			// Clear old data

			connector.cache.clear();

			connector.notifyListener(new PrinterLibraryEvent(DiscoveryReceiver.this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.DISCOVER_START, "device discovery started"));

		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

			Log.d("BluetoothConnector", "discover finished event");

			BluetoothResult bluetoothResult = new BluetoothResult(connector.adapter.getAddress(), connector.adapter.getName());
			// Copied into a new list, so later cache changes do not alter the reported devices.
			bluetoothResult.setDiscoveredDevices(new ArrayList<>(connector.cache.values()));

			try {
				// The receiver removes itself once discovery ends. The IllegalArgumentException
				// thrown when it is not registered is ignored, so the finish event still goes out.
				connector.activity.unregisterReceiver(connector.discoveryReceiver);
			} catch (IllegalArgumentException ignored) {
			}

			connector.notifyListener(new PrinterLibraryEvent(DiscoveryReceiver.this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.DISCOVER_FINISH, "device discovery finished", bluetoothResult));

		}
	}

}
