package app.captureid.cidprinterlibrary.printers.honeywell;

import android.bluetooth.BluetoothSocket;

/**
 * Provides a Honeywell PC23DCPL printer connection.
 */
public class PC23DCPLPrinter extends HoneywellDesktopPrinter {
    /**
     * Creates a new printer object.
     */
    public PC23DCPLPrinter(BluetoothSocket socket) {
        // Registers the Bluetooth interface through HoneywellPrinter unless one exists.
        super(socket);
    }
}
