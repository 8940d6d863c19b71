/*
 * Mobile SATO printer model kept as a single shared object. sharedInstance creates it on the first
 * call and returns that same object afterwards, ignoring any new socket, until closeSharedInstance
 * clears the field and then runs the superclass cleanup. Label data is converted by CPL2SBPL with
 * arguments 1 and 1. sendFormFeed writes a fixed command and waits for a reply on the receive
 * thread. An IOException is reported to listeners as a FAILED event with code 904.
 */
package app.captureid.cidprinterlibrary.printers.sato;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.captureid.cidprinterlibrary.converters.CPL2SBPL;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;

import java.io.IOException;

public class MB200iPrinter extends SATOMobilePrinter {

    public static  MB200iPrinter instance = null;

    public MB200iPrinter(BluetoothSocket socket){
        super(socket);
    }

    public static MB200iPrinter sharedInstance(BluetoothSocket socket){
        if (instance==null){
            instance = new MB200iPrinter(socket);
        } else {
            Log.d("MB200iPrinter", "sharedInstance: printer already exists");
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
        // The datalen argument is not used; the full array length is passed instead.
        return converter.Convert(data,data.length ,1,1);
    }

    @Override
    public void sendFormFeed(){
        byte[] data = new byte[] {0x02,0x1b,0x41,0x20,0x1b,0x5a,0x03};

        try {
            Log.d("MB200iPrinter", "send Formfeed");
            BT().getDataThread().sendData(data);
            // The reply is read from the receive thread with argument 200, and its result is
            // discarded.
            BT().getReceiveThread().receiveData(200);
        } catch (IOException e) {
            Log.d("MB200iPrinter", "error sendFormFeed: " + e.getMessage());
            PrinterLibraryEvent event = new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED,e.getMessage(), 904);
            notifyListeners(event);
        }
        // Both threads are interrupted whether the send succeeded or failed.
        BT().getDataThread().interrupt();
        BT().getReceiveThread().interrupt();

    }

}
