/*
 * TimerTask that, when it fires, reports a CONNECT FAILED event with a connection-timeout message
 * to the connector's listener and then cancels itself, so it is not run again.
 */
package app.captureid.cidprinterlibrary.connectors.bluetooth;

import android.util.Log;

import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;

import java.util.TimerTask;

public final class ConnectTimeoutTask extends TimerTask {

    public final BluetoothConnector connector;

    //constructor
    public ConnectTimeoutTask(BluetoothConnector connector) {

        this.connector = connector;

    }

    @Override
    public void run() {

        Log.d("BluetoothConnector", "connect attempt timed out");

        // The result holds only the adapter's own address and name with a null connected device;
        // unlike the connect task's failure path, it carries no paired-printer list.
        BluetoothResult result = new BluetoothResult(connector.adapter.getAddress(),
                connector.adapter.getName());
        result.setConnectedDevice(null);

        connector.notifyListener(
                new PrinterLibraryEvent(connector, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONNECT,
                        "connection timeout", result)
        );

        //dismiss the timertask
        cancel();

    }
}
