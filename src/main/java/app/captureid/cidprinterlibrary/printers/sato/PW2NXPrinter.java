/*
 * Shared single-object mobile SATO model, built once by sharedInstance and returned until
 * closeSharedInstance resets the field before the superclass cleanup. Its label conversion passes
 * 2 and 1 to CPL2SBPL.
 */
package app.captureid.cidprinterlibrary.printers.sato;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.captureid.cidprinterlibrary.converters.CPL2SBPL;

public class PW2NXPrinter extends SATOMobilePrinter {


    public static PW2NXPrinter instance = null;

    public PW2NXPrinter(BluetoothSocket socket){
        super(socket);
    }

    public static PW2NXPrinter sharedInstance(BluetoothSocket socket){
        if (instance==null){
            instance = new PW2NXPrinter(socket);
        } else {
            Log.d("PW2NXPrinter", "sharedInstance: printer already exists");
        }
        return instance;
    }

    @Override
    public void closeSharedInstance(){
        instance = null;
        super.closeSharedInstance();
    }

    @Override
    public byte[] ConvertLabelData(byte[] data, int datalen){
        CPL2SBPL converter = new CPL2SBPL();
        // datalen is ignored in favour of data.length.
        return converter.Convert(data,data.length ,2,1);
    }

}
