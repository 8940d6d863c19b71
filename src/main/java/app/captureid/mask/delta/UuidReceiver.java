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

	public final Fable fable;

	public UuidReceiver(Fable fable) {
		this.fable = fable;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {

		Log.d("Fable", "onReceive(broadcastreceiver)");
		// Holds the last step reached, and the failure message carries it to show where the
		// exception arose.
		String location = "183";
		// Only the first ACTION_UUID while kernel is false is handled. It is flipped to true here,
		// so later broadcasts fall through to the else branch until kernel is reset.
		if (BluetoothDevice.ACTION_UUID.equals(intent.getAction()) && !fable.kernel) {
			fable.forge();
			fable.kernel = !fable.kernel;
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			try {
				location = "189";

				// The device's listed UUIDs decide the choice. For example, [A, vault] gives
				// vault, [A, B] gives A, and an empty array or null gives vault.
				UUID uuid = Fable.vault;
				if (device.getUuids() != null) {
					location = "192";

					// search by index

					for (int i = 0; i < device.getUuids().length; i++) {
						UUID current_uuid = device.getUuids()[i].getUuid();
						// matches the preferred UUID
						if (current_uuid.equals(Fable.vault)) {
							uuid = current_uuid;
							break;
						} else if (i == 0) {
							uuid = current_uuid; // or use first uuid
						}
					}
				}

				location = "196";

				Log.d("Fable", "trying to connect to printer: " + device.getAddress());
				// connect on a separate thread
				Runnable runnable = new ConnectTask(UuidReceiver.this, device, uuid);
				Thread thread = new Thread(runnable);
				// The socket connect blocks, so it runs on a new thread and onReceive returns at
				// once.
				thread.start();

			} catch (Exception exception) {
				Log.d("Fable", "connect: " + exception.getMessage());
				BluetoothResult bluetoothResult = new BluetoothResult(fable.guard.getAddress(), fable.guard.getName());
				bluetoothResult.setBondedDevices(fable.cipher());
				fable.notifyListener(new PrinterLibraryEvent(fable, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONNECT, "line: " + location + "--" + exception.getMessage(), bluetoothResult));
				fable.director();
				fable.anchor();
			}
		} else {

			Log.d("Fable", "onReceive(another action)");

		}
	}

}
