/*
 * Turns Bluetooth adapter state changes into printer-library notifications. An
 * ACTION_STATE_CHANGED event whose state is STATE_OFF or STATE_ON is re-sent through the held
 * CIDPrinter as a NOTIFY event of BLUETOOTH_TURNED_OFF or BLUETOOTH_TURNED_ON, with this listener
 * as source. Every other action and state is ignored.
 */
package app.captureid.mask.aurora;

import android.bluetooth.BluetoothAdapter;

import app.captureid.cidprinterlibrary.CIDPrinter;
import app.captureid.cidprinterlibrary.notifications.BluetoothEvent;
import app.captureid.cidprinterlibrary.notifications.BluetoothListener;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;

public final class BluetoothStateListener implements BluetoothListener {

    public final CIDPrinter printer;

    public BluetoothStateListener(CIDPrinter printer) {
        this.printer = printer;
    }

    @Override
    public final void onBluetoothEvent(BluetoothEvent action) {
        //only interested in STATE_CHANGE
        if (action.getBluetoothAction() == BluetoothEvent.Action.ACTION_STATE_CHANGED) {
            // STATE_TURNING_ON and STATE_TURNING_OFF match neither branch, so only settled adapter
            // states produce an event.
            if (action.getBluetoothState() == BluetoothAdapter.STATE_OFF) {
                printer.dispatchEvent(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.BLUETOOTH_TURNED_OFF, "Bluetooth Adapter turned off"));
            } else if (action.getBluetoothState() == BluetoothAdapter.STATE_ON) {
                printer.dispatchEvent(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.BLUETOOTH_TURNED_ON, "Bluetooth Adapter turned on"));
            }
        }

    }


}
