package app.captureid.mask.delta;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;

import java.util.UUID;

/**
 * Runs on its own thread started by UuidReceiver. It opens a socket and reports the result only if
 * it wins the connecting flag against the timeout.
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

		ConnectThread connectThread = new ConnectThread(device, uuid);
		// Stored before connecting, so the timeout task can reach this connect thread and close it
		// while connectSocket is still blocking.
		receiver.connector.connectThread = connectThread;
		Log.d("ConnectThread", "--> socket connect");
		// Cleared here and then read between attempts, so a cancel stops the remaining attempts.
		connectThread.cancelled = false;
		UUID targetUuid = connectThread.uuid;
		if (targetUuid == null) {
			targetUuid = ConnectThread.SPP_UUID;
		}

		// insecure, then secure, then both again with the fallback UUID; stop when cancelled
		boolean socketOpened;
		attempt:
		{
			if (connectThread.connectSocket(targetUuid, false)) {
				Log.d("ConnectThread", "<-- socket connect");
				socketOpened = true;
			} else if (connectThread.cancelled) {
				Log.d("ConnectThread", "<-- socket connect cancelled after insecure attempt");
				socketOpened = false;
			} else if (connectThread.connectSocket(targetUuid, true)) {
				Log.d("ConnectThread", "<-- socket connect");
				socketOpened = true;
			} else if (connectThread.cancelled) {
				Log.d("ConnectThread", "<-- socket connect cancelled after secure attempt");
				socketOpened = false;
			} else {
				UUID sppUuid = ConnectThread.SPP_UUID;
				// The fallback is skipped when the target already is ConnectThread.SPP_UUID, because both
				// attempts with it have just failed.
				if (!sppUuid.equals(targetUuid)) {
					if (connectThread.connectSocket(sppUuid, false)) {
						Log.d("ConnectThread", "<-- socket connect");
						socketOpened = true;
						break attempt;
					}
					if (connectThread.cancelled) {
						Log.d("ConnectThread", "<-- socket connect cancelled during SPP fallback");
						socketOpened = false;
						break attempt;
					}
					if (connectThread.connectSocket(sppUuid, true)) {
						Log.d("ConnectThread", "<-- socket connect");
						socketOpened = true;
						break attempt;
					}
				}
				// Reached when every attempt failed or the fallback was skipped. The socket still
				// counts only if the attempt was not cancelled and the socket is connected.
				Log.d("ConnectThread", "<-- socket connect");
				BluetoothSocket openSocket = connectThread.socket;
				socketOpened = !connectThread.cancelled && openSocket != null && openSocket.isConnected();
			}
		}
		BluetoothSocket socket = connectThread.socket;
		// Checked again after the block, so a socket that dropped after opening counts as a
		// failure.
		boolean connected = socketOpened && socket != null && socket.isConnected();

		// connecting stays true while an attempt is pending. Whichever of this task and
		// ConnectTimeoutTask flips it first reports the outcome. The loser closes its own
		// connect thread and clears connectThread only if it still points at it, which leaves a newer
		// attempt's connect thread alone.
		if (!receiver.connector.connecting.compareAndSet(true, false)) {
			Log.d("BluetoothConnector", "connect result ignored because attempt was already cancelled/timed out");
			connectThread.cancel();
			if (receiver.connector.connectThread == connectThread) {
				receiver.connector.connectThread = null;
			}
			return;
		}

		// Called once per attempt by whichever task wins, before any outcome event.
		receiver.connector.cancelTimeout();
		if (connected) {
			receiver.connector.notifyListener(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "socket connected", null));
			BluetoothResult bluetoothResult = new BluetoothResult(receiver.connector.adapter.getAddress(), receiver.connector.adapter.getName());
			receiver.connector.notifyListener(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "get address and get name success", null));
			bluetoothResult.setBondedDevices(receiver.connector.getBondedRemoteDevices());
			receiver.connector.notifyListener(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "get pairedprinters success", null));
			bluetoothResult.setBluetoothDevice(device);
			bluetoothResult.setConnectedDevice(new RemoteBluetoothDevice(device, socket));
			// Set before the SUCCESS event, so a listener reacting to it reads connected as true.
			receiver.connector.connected = true;
			receiver.connector.notifyListener(new PrinterLibraryEvent(receiver.connector, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.CONNECT, bluetoothResult));
			String s = device.getAddress();
			receiver.connector.notifyListener(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "get address success", null));
			Log.d("BluetoothConnector", "printer successful connected");
		} else {
			Log.d("BluetoothConnector", "printer connection failed");
			receiver.connector.notifyListener(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "socket not connected", null));
			BluetoothResult bluetoothResult = new BluetoothResult(receiver.connector.adapter.getAddress(), receiver.connector.adapter.getName());
			receiver.connector.notifyListener(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "get address and get name success", null));
			bluetoothResult.setBondedDevices(receiver.connector.getBondedRemoteDevices());
			receiver.connector.notifyListener(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "get pairedprinters success", null));
			bluetoothResult.setConnectedDevice(null);
			receiver.connector.connected = false;
			// The connect thread is closed before FAILED is sent, so listeners never see a half-open
			// socket.
			connectThread.cancel();
			if (receiver.connector.connectThread == connectThread) {
				receiver.connector.connectThread = null;
			}
			receiver.connector.notifyListener(new PrinterLibraryEvent(receiver.connector, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONNECT, "Bluetooth connect failed", bluetoothResult));
		}
	}

}
