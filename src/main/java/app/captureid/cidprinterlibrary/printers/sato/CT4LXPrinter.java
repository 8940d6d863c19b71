/*
 * SATO printer model that only passes its Bluetooth socket to SATOPrinter.
 */
package app.captureid.cidprinterlibrary.printers.sato;

import android.bluetooth.BluetoothSocket;

public class CT4LXPrinter extends SATOPrinter {


    public CT4LXPrinter(BluetoothSocket socket){
        super(socket);
    }
}
