/*
 * SATO printer model that passes its Bluetooth socket to SATOPrinter and adds nothing else.
 */
package app.captureid.cidprinterlibrary.printers.sato;

import android.bluetooth.BluetoothSocket;

public class SATONXPrinter extends SATOPrinter {



    public SATONXPrinter(BluetoothSocket socket){
        super(socket);

    }
}
