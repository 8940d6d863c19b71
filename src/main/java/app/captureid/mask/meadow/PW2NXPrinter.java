/*
 * Adds a SATO mobile printer over a Bluetooth socket whose label bytes pass through CPL2SBPL
 * before sending, and whose close() clears both its own and SATOPrinter's static instance
 * reference.
 */
package app.captureid.mask.meadow;

import android.bluetooth.BluetoothSocket;

import app.captureid.cidprinterlibrary.converters.CPL2SBPL;

public final class PW2NXPrinter extends SATOMobilePrinter {

	public static PW2NXPrinter instance;

	public PW2NXPrinter(BluetoothSocket s) {
		super(s);
	}

	@Override public byte[] ConvertLabelData(byte[] d) {
		CPL2SBPL imageConverter = new CPL2SBPL();
		// Same conversion as MB200iPrinter except the third argument is 2 instead of 1.
		return imageConverter.Convert(d, d.length, 2, 1);
	}

	@Override public void close() {
		PW2NXPrinter.instance = null;
		SATOPrinter.instance = null;
	}
}
