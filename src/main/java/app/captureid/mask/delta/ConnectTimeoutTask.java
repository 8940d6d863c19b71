/*
 * Ends a connect attempt that ran too long. It races ConnectTask on the connector's connecting
 * flag, and only when it wins does it close the pending connect thread and send a FAILED CONNECT
 * event with the message connection timeout.
 */
package app.captureid.mask.delta;

import android.util.Log;

import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;

import java.util.TimerTask;

public final class ConnectTimeoutTask extends TimerTask {

	public final BluetoothConnector connector;

	public ConnectTimeoutTask(BluetoothConnector connector) {
		this.connector = connector;
	}

	@Override
	public final void run() {
		// If connecting is already false, ConnectTask has reported or the attempt ended, so this does
		// nothing.
		if (!connector.connecting.compareAndSet(true, false)) {
			return;
		}

		Log.d("BluetoothConnector", "connect attempt timed out");

		ConnectThread connectThread = connector.connectThread;
		if (connectThread != null) {
			// A failure while closing is logged and swallowed, so the FAILED event below is still
			// sent.
			try {
				connectThread.cancel();
			} catch (Exception exception) {
				Log.d("BluetoothConnector", "timeout disconnect: " + exception.getMessage());
			}
			// Cleared only if still unchanged, which leaves in place a connect thread stored by a
			// newer attempt.
			if (connector.connectThread == connectThread) {
				connector.connectThread = null;
			}
		}

		BluetoothResult bluetoothResult = new BluetoothResult(connector.adapter.getAddress(), connector.adapter.getName());
		bluetoothResult.setConnectedDevice(null);
		connector.notifyListener(new PrinterLibraryEvent(connector, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONNECT, "connection timeout", bluetoothResult));
		connector.cancelTimeout();
	}

}
