/*
 * A MB200i-specific SATO mobile printer. It converts label bytes with the CPL2SBPL converter and
 * sends a fixed form-feed command over the Bluetooth connection's writer thread, then reads the
 * reply on the reader thread. Closing only clears the static instance fields.
 */
package app.captureid.mask.meadow;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.captureid.cidprinterlibrary.converters.CPL2SBPL;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;

import java.io.IOException;

public final class MB200iPrinter extends SATOMobilePrinter {

	public static MB200iPrinter instance;

	public MB200iPrinter(BluetoothSocket s) {
		super(s);
	}

	@Override public byte[] ConvertLabelData(byte[] d) {
		CPL2SBPL imageConverter = new CPL2SBPL();
		// The whole array is converted, so d must not be null because d.length is read before the
		// converter runs.
		return imageConverter.Convert(d, d.length, 1, 1);
	}

	@Override public void close() {
		// Only the static references are cleared here; nothing in this method closes the socket or
		// stops the connection threads.
		MB200iPrinter.instance = null;
		SATOPrinter.instance = null;
	}

	@Override public void sendFormFeed() {
		byte[] to_send = new byte[]{2,0x1b,0x41,0x20,0x1b,0x5a,3};
		try {
			Log.d("MB200iPrinter", "send Formfeed");
			bluetoothInterface().writer.write(to_send);
			// The reply is read and then discarded. An IOException from the write or the read
			// takes the same catch path.
			bluetoothInterface().reader.readResponse(200);
		} catch (IOException e) {
			Log.d("MB200iPrinter", "error sendFormFeed: " + e.getMessage());
			notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, e.getMessage(), 904));
		}
		// Runs whether or not the send failed, so both connections threads are always interrupted
		// afterwards. A failed send is also reported as FAILED with code 904.
		bluetoothInterface().writer.interrupt();
		bluetoothInterface().reader.interrupt();
	}
}
