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
 * Collects imaging-class devices found during discovery into ledger, and reports the start, each
 * detection and the finish.
 */
public final class DiscoveryReceiver extends BroadcastReceiver {

	public final Fable fable;

	public DiscoveryReceiver(Fable fable) {
		this.fable = fable;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if (BluetoothDevice.ACTION_FOUND.equals(action)) {

			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			BluetoothResult bluetoothResult = new BluetoothResult(fable.guard.getAddress(), fable.guard.getName());
			String name = device.getName();

			Log.d("Fable", "device detected event: " + name);

			int majorDeviceClass = device.getBluetoothClass().getMajorDeviceClass();

			// major class imaging
			if (majorDeviceClass == 1536) {

				Log.d("Fable", "printer detected event: " + name);

				Jade jade = new Jade(device.getName(), device.getAddress(), device.getBluetoothClass(), device.getType());

				bluetoothResult.setDiscoveredDevice(jade);

				// Keeps the first Jade for each address. A device found again still notifies the
				// listener, but its ledger entry is not replaced.
				if (!fable.ledger.containsKey(device.getAddress())) {
					fable.ledger.put(device.getAddress(), jade);
				}

				bluetoothResult.setBluetoothDevice(device);

				fable.notifyListener(new PrinterLibraryEvent(DiscoveryReceiver.this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.DISCOVER_DETECT, "device discovered", bluetoothResult));

			}

		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

			Log.d("Fable", "discover started event");

			// Clear old data

			fable.ledger.clear();

			fable.notifyListener(new PrinterLibraryEvent(DiscoveryReceiver.this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.DISCOVER_START, "device discovery started"));

		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

			Log.d("Fable", "discover finished event");

			BluetoothResult bluetoothResult = new BluetoothResult(fable.guard.getAddress(), fable.guard.getName());
			// Copied into a new list, so later ledger changes do not alter the reported devices.
			bluetoothResult.setDiscoveredDevices(new ArrayList<>(fable.ledger.values()));

			// Unregistering throws IllegalArgumentException when the receiver is not registered.
			// Ignoring it lets a second finish still report.
			try {
				fable.activity.unregisterReceiver(fable.unit);
			} catch (IllegalArgumentException ignored) {
			}

			fable.notifyListener(new PrinterLibraryEvent(DiscoveryReceiver.this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.DISCOVER_FINISH, "device discovery finished", bluetoothResult));

		}
	}

}
