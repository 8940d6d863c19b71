package app.captureid.mask.delta;

import android.util.Log;

import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;

import java.util.TimerTask;

/**
 * Fails a pending connect when ConnectTask has not reported in time.
 */
public final class ConnectTimeoutTask extends TimerTask {

	public final Fable fable;

	public ConnectTimeoutTask(Fable fable) {
		this.fable = fable;
	}

	@Override
	public final void run() {
		// If route is already false, ConnectTask has reported or the attempt ended, so this does
		// nothing.
		if (!fable.route.compareAndSet(true, false)) {
			return;
		}

		Log.d("Fable", "connect attempt timed out");

		Glint connector = fable.index;
		if (connector != null) {
			// A close failure is only logged, so the FAILED event is still sent.
			try {
				connector.anchor();
			} catch (Exception exception) {
				Log.d("Fable", "timeout disconnect: " + exception.getMessage());
			}
			if (fable.index == connector) {
				fable.index = null;
			}
		}

		BluetoothResult bluetoothResult = new BluetoothResult(fable.guard.getAddress(), fable.guard.getName());
		bluetoothResult.setConnectedDevice(null);
		fable.notifyListener(new PrinterLibraryEvent(fable, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONNECT, "connection timeout", bluetoothResult));
		fable.director();
	}

}
