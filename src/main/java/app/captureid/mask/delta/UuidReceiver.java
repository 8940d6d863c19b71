package app.captureid.mask.delta;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;

import java.util.UUID;

/**
 * Starts the connection once ACTION_UUID reports the device's service UUIDs.
 */
public final class UuidReceiver extends BroadcastReceiver {

	public final BluetoothConnector connector;

	public UuidReceiver(BluetoothConnector connector) {
		this.connector = connector;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {

		Log.d("BluetoothConnector", "onReceive(broadcastreceiver)");
		// Holds the last step reached, and the failure message carries it to show where the
		// exception arose.
		String location = "183";
		// Only the first ACTION_UUID while uuidsFetched is false is handled. It is flipped to true here,
		// so later broadcasts fall through to the else branch until uuidsFetched is reset.
		if (BluetoothDevice.ACTION_UUID.equals(intent.getAction()) && !connector.uuidsFetched) {
			connector.unregisterUuidReceiver();
			connector.uuidsFetched = !connector.uuidsFetched;
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			try {
				location = "189";

				// The device's listed UUIDs decide the choice. For example, [A, SPP_UUID] gives
				// SPP_UUID, [A, B] gives A, and an empty array or null gives SPP_UUID.
				UUID uuid = BluetoothConnector.SPP_UUID;
				if (device.getUuids() != null) {
					location = "192";

					// search by index

					for (int i = 0; i < device.getUuids().length; i++) {
						UUID current_uuid = device.getUuids()[i].getUuid();
						// matches the preferred UUID
						if (current_uuid.equals(BluetoothConnector.SPP_UUID)) {
							uuid = current_uuid;
							break;
						} else if (i == 0) {
							uuid = current_uuid; // or use first uuid
						}
					}
				}

				location = "196";

				Log.d("BluetoothConnector", "trying to connect to printer: " + device.getAddress());
				// connect on a separate thread
				Runnable runnable = new ConnectTask(UuidReceiver.this, device, uuid);
				Thread thread = new Thread(runnable);
				// The socket connect blocks, so it runs on a new thread and onReceive returns at
				// once.
				thread.start();

			} catch (Exception exception) {
				Log.d("BluetoothConnector", "connect: " + exception.getMessage());
				BluetoothResult bluetoothResult = new BluetoothResult(connector.adapter.getAddress(), connector.adapter.getName());
				bluetoothResult.setBondedDevices(connector.getBondedRemoteDevices());
				connector.notifyListener(new PrinterLibraryEvent(connector, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONNECT, "line: " + location + "--" + exception.getMessage(), bluetoothResult));
				connector.cancelTimeout();
				connector.releaseConnectThread();
			}
		} else {

			Log.d("BluetoothConnector", "onReceive(another action)");

		}
	}

}
