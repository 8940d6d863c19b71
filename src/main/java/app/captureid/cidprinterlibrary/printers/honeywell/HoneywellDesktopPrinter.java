package app.captureid.cidprinterlibrary.printers.honeywell;

import android.bluetooth.BluetoothSocket;

/**
 * Provides a Honeywell desktop thermal printer family connection.
 */
public class HoneywellDesktopPrinter extends HoneywellPrinter {
    /**
     * Creates a new printer object.
     */
    public HoneywellDesktopPrinter(BluetoothSocket socket) {
        // Registers the Bluetooth interface only if none is present yet.
        super(socket);
    }
}
