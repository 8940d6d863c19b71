/*
 * Abstract subtype that hands its Bluetooth socket straight to the HoneywellPrinter constructor.
 */
package app.captureid.mask.kepler;

import android.bluetooth.BluetoothSocket;

public abstract class BluetoothHoneywellPrinter extends HoneywellPrinter {

    public BluetoothHoneywellPrinter(BluetoothSocket socket) {
        super(socket);
    }
}
