package app.captureid.mask.delta;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;

import java.util.UUID;

/**
 * Runs on its own thread started by UuidReceiver. It opens a socket and reports the result only if
 * it wins the route flag against the timeout.
 */
public final class ConnectTask implements Runnable {

	public final BluetoothDevice device;
	public final UUID uuid;
	public final UuidReceiver receiver;

	public ConnectTask(UuidReceiver receiver, BluetoothDevice device, UUID uuid) {
		this.receiver = receiver;
		this.device = device;
		this.uuid = uuid;
	}

	@Override
	public final void run() {
		// try to connect

		Glint connector = new Glint(device, uuid);
		// Stored before connecting, so the timeout task can reach this connector and close it
		// while anchor is still blocking.
		receiver.fable.index = connector;
		Log.d("Glint", "--> socket connect");
		// Cleared here and then read between attempts, so a cancel stops the remaining attempts.
		connector.director = false;
		UUID targetUuid = connector.cipher;
		if (targetUuid == null) {
			targetUuid = Glint.engine;
		}

		// insecure, then secure, then both again with the fallback UUID; stop when cancelled
		boolean socketOpened;
		attempt:
		{
			if (connector.anchor(targetUuid, false)) {
				Log.d("Glint", "<-- socket connect");
				socketOpened = true;
			} else if (connector.director) {
				Log.d("Glint", "<-- socket connect cancelled after insecure attempt");
				socketOpened = false;
			} else if (connector.anchor(targetUuid, true)) {
				Log.d("Glint", "<-- socket connect");
				socketOpened = true;
			} else if (connector.director) {
				Log.d("Glint", "<-- socket connect cancelled after secure attempt");
				socketOpened = false;
			} else {
				UUID sppUuid = Glint.engine;
				// The fallback is skipped when the target already is Glint.engine, because both
				// attempts with it have just failed.
				if (!sppUuid.equals(targetUuid)) {
					if (connector.anchor(sppUuid, false)) {
						Log.d("Glint", "<-- socket connect");
						socketOpened = true;
						break attempt;
					}
					if (connector.director) {
						Log.d("Glint", "<-- socket connect cancelled during SPP fallback");
						socketOpened = false;
						break attempt;
					}
					if (connector.anchor(sppUuid, true)) {
						Log.d("Glint", "<-- socket connect");
						socketOpened = true;
						break attempt;
					}
				}
				// Reached when every attempt failed or the fallback was skipped. The socket still
				// counts only if the attempt was not cancelled and the socket is connected.
				Log.d("Glint", "<-- socket connect");
				BluetoothSocket openSocket = connector.anchor;
				socketOpened = !connector.director && openSocket != null && openSocket.isConnected();
			}
		}
		BluetoothSocket socket = connector.anchor;
		// Checked again after the block, so a socket that dropped after opening counts as a
		// failure.
		boolean connected = socketOpened && socket != null && socket.isConnected();

		// route stays true while an attempt is pending. Whichever of this task and
		// ConnectTimeoutTask flips it first reports the outcome. The loser closes its own
		// connector and clears index only if index still points at it, which leaves a newer
		// attempt's connector alone.
		if (!receiver.fable.route.compareAndSet(true, false)) {
			Log.d("Fable", "connect result ignored because attempt was already cancelled/timed out");
			connector.anchor();
			if (receiver.fable.index == connector) {
				receiver.fable.index = null;
			}
			return;
		}

		// Called once per attempt by whichever task wins, before any outcome event.
		receiver.fable.director();
		if (connected) {
			receiver.fable.notifyListener(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "socket connected", null));
			BluetoothResult bluetoothResult = new BluetoothResult(receiver.fable.guard.getAddress(), receiver.fable.guard.getName());
			receiver.fable.notifyListener(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "get address and get name success", null));
			bluetoothResult.setBondedDevices(receiver.fable.cipher());
			receiver.fable.notifyListener(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "get pairedprinters success", null));
			bluetoothResult.setBluetoothDevice(device);
			bluetoothResult.setConnectedDevice(new Jade(device, socket));
			// Set before the SUCCESS event, so a listener reacting to it reads connected as true.
			receiver.fable.connected = true;
			receiver.fable.notifyListener(new PrinterLibraryEvent(receiver.fable, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.CONNECT, bluetoothResult));
			String s = device.getAddress();
			receiver.fable.notifyListener(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "get address success", null));
			Log.d("Fable", "printer successful connected");
		} else {
			Log.d("Fable", "printer connection failed");
			receiver.fable.notifyListener(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "socket not connected", null));
			BluetoothResult bluetoothResult = new BluetoothResult(receiver.fable.guard.getAddress(), receiver.fable.guard.getName());
			receiver.fable.notifyListener(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "get address and get name success", null));
			bluetoothResult.setBondedDevices(receiver.fable.cipher());
			receiver.fable.notifyListener(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "get pairedprinters success", null));
			bluetoothResult.setConnectedDevice(null);
			receiver.fable.connected = false;
			// The connector is closed before FAILED is sent, so listeners never see a half-open
			// socket.
			connector.anchor();
			if (receiver.fable.index == connector) {
				receiver.fable.index = null;
			}
			receiver.fable.notifyListener(new PrinterLibraryEvent(receiver.fable, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONNECT, "Bluetooth connect failed", bluetoothResult));
		}
	}

}
