/*
 * Turns Bluetooth adapter state changes into library notifications. Each ACTION_STATE_CHANGED
 * event with a recognised state is rewrapped as a NOTIFY PrinterLibraryEvent and handed to the
 * printer's dispatchEvent; every other action is ignored.
 */
package app.captureid.cidprinterlibrary;

import app.captureid.cidprinterlibrary.notifications.BluetoothEvent;
import app.captureid.cidprinterlibrary.notifications.BluetoothListener;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;

public final class BluetoothStateListener implements BluetoothListener {
    public final CIDPrinter printer;
    public BluetoothStateListener(CIDPrinter printer) {
        this.printer = printer;
    }
    @Override
    public final void onBluetoothEvent(BluetoothEvent bluetoothEvent) {
        if (bluetoothEvent.getBluetoothAction() == BluetoothEvent.Action.ACTION_STATE_CHANGED) {
            // State value 10 produces BLUETOOTH_TURNED_OFF and 12 produces BLUETOOTH_TURNED_ON,
            // and any other state value on this action dispatches nothing. The new event's source
            // is this listener, not the incoming Bluetooth event.
            if (bluetoothEvent.getBluetoothState() == 10) {
                printer.dispatchEvent(
                        new PrinterLibraryEvent(
                                this,
                                PrinterLibraryEvent.EventType.NOTIFY,
                                PrinterLibraryEvent.LibraryActionType.BLUETOOTH_TURNED_OFF,
                                "Bluetooth Adapter turned off"
                        )
                );
            } else if(bluetoothEvent.getBluetoothState() == 12) {
                printer.dispatchEvent(
                        new PrinterLibraryEvent(
                                this,
                                PrinterLibraryEvent.EventType.NOTIFY,
                                PrinterLibraryEvent.LibraryActionType.BLUETOOTH_TURNED_ON,
                                "Bluetooth Adapter turned on"
                        )
                );
            }
        }
    }
}
