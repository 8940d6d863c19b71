/*
 * Broadcast receiver that waits for a device's UUID broadcast and starts the connection attempt
 * for it. The first ACTION_UUID seen while the connector's fetchingUuids flag is false unregisters
 * the receiver, sets that flag, picks a UUID and launches a BluetoothConnectTask on a new thread.
 * Any exception in that step is reported as CONNECT FAILED, and the connector is disconnected.
 */
package app.captureid.cidprinterlibrary.connectors.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;

import java.util.ArrayList;
import java.util.UUID;

public final class UuidReceiver extends BroadcastReceiver {

    public final BluetoothConnector connector;

    public UuidReceiver(BluetoothConnector connector) {
        this.connector = connector;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("BluetoothConnector", "onReceive(broadcastreceiver)");
        String currentLine = "183";

        // The flag check lets only one UUID broadcast through; later ones fall into the else
        // branch until fetchingUuids is reset.
        if (BluetoothDevice.ACTION_UUID.equals(intent.getAction())
                && !connector.fetchingUuids) {

            BluetoothConnector.getActivity(connector).unregisterReceiver(connector.uuidReceiver);
            // Toggling always yields true here, because this branch is only entered while the flag
            // is false.
            connector.fetchingUuids = !connector.fetchingUuids;
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            currentLine = "189";

            try {
                //select uuid to match connector on
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

                if (device.getUuids() != null) {
                    currentLine = "192";
                    // The device's first advertised UUID replaces the fixed fallback; an empty
                    // array throws ArrayIndexOutOfBoundsException and ends in the catch block's
                    // failure report.
                    uuid = device.getUuids()[0].getUuid();
                }

                //run the connect task
                currentLine = "196";
                Log.d("BluetoothConnector", "trying to connect to printer: "+ device.getAddress());
                // The connect attempt runs on its own thread, so onReceive returns without waiting
                // for the socket connection.
                new Thread(new BluetoothConnectTask(this, device, uuid)).start();

            } catch (Exception e) {

                Log.d("BluetoothConnector", "connect: " + e.getMessage());

                // The failure result lists the paired printers, and the message carries the
                // currentLine marker reached before the exception.
                BluetoothResult result = new BluetoothResult(connector.adapter.getAddress(), connector.adapter.getName());
                result.setBondedDevices((ArrayList) connector.getPairedPrinters());
                connector.notifyListener(
                        new PrinterLibraryEvent(connector, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONNECT,
                                "line: " + currentLine + "--" + e.getMessage(), result)
                );
                connector.disconnect();

            }

        } else {
            // uuid already handled or another action
            Log.d("BluetoothConnector", "onReceive(another action)");
        }
    }
}
