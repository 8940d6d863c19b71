package app.captureid.mask.meadow;

import android.bluetooth.BluetoothSocket;

import app.captureid.cidprinterlibrary.converters.CPL2SBPL;

public final class Borealis extends Cinder {

	public static Borealis matrix;

	public Borealis(BluetoothSocket s) {
		super(s);
	}

	@Override public byte[] anchor(byte[] d) {
		CPL2SBPL imageConverter = new CPL2SBPL();
		// Same conversion as Aster except the third argument is 2 instead of 1.
		return imageConverter.Convert(d, d.length, 2, 1);
	}

	@Override public void anchor() {
		Borealis.matrix = null;
		Ember.ledger = null;
	}
}
