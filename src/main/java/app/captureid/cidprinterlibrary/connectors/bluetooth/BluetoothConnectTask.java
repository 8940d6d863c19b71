/*
 * Runs one Bluetooth socket connection attempt to a chosen device and reports the outcome to the
 * connector's listener. It stores a new ConnectThread on the shared connector, tries to connect,
 * then reads the socket state. On success it sends progress NOTIFY events, then a CONNECT SUCCESS
 * event carrying the adapter identity, the paired printers and a RemoteBluetoothDevice wrapping
 * the socket. On failure it sends a CONNECT FAILED event with no connected device. Both paths end
 * by cancelling the connector's connect timer task once an outcome is known.
 */
package app.captureid.cidprinterlibrary.connectors.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;

import java.util.ArrayList;
import java.util.UUID;

public final class BluetoothConnectTask implements Runnable {

    public final BluetoothDevice device;
    public final UUID uuid;
    public final UuidReceiver receiver;

    //constructor
    public BluetoothConnectTask(UuidReceiver receiver, BluetoothDevice device, UUID uuid) {
        this.receiver = receiver;
        this.device = device;
        this.uuid = uuid;
    }

   @Override
    public void run() {

        // Stored on the shared connector, replacing any earlier ConnectThread; the success branch
        // reads its socket back from this field.
        receiver.connector.connectThread = new ConnectThread(device, uuid);
        receiver.connector.connectThread.connect();

        boolean connected = false;
        // A null socket from getSocket makes isConnected throw NullPointerException. It is caught
        // and logged, so connected stays false and the failure branch runs instead of the task
        // ending with the exception.
        try{
            connected = receiver.connector.connectThread.getSocket().isConnected();
        }
        catch(NullPointerException ex){
            Log.d("BluetoothConnector", "connect thread "+ ex.getMessage());
        }

        if(connected) {

            receiver.connector.notifyListener(
                    new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT,
                            "socket connected", null)
            );

            BluetoothResult result = new BluetoothResult(receiver.connector.adapter.getAddress(), receiver.connector.adapter.getName());
            receiver.connector.notifyListener(
                    new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT,
                            "get address and get name success", null)
            );
            // Raw ArrayList cast: getPairedPrinters must return an ArrayList at runtime, or this
            // line throws ClassCastException.
            result.setBondedDevices((ArrayList) receiver.connector.getPairedPrinters());
            receiver.connector.notifyListener(
                    new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT,
                            "get pairedprinters success", null)
            );
            result.setBluetoothDevice(device);
            // The same socket checked above is wrapped here, so the listener receives the live
            // connection inside the CONNECT SUCCESS event.
            result.setConnectedDevice(new RemoteBluetoothDevice(device, receiver.connector.connectThread.getSocket()));
            receiver.connector.notifyListener(
                    new PrinterLibraryEvent(receiver.connector, PrinterLibraryEvent.EventType.SUCCESS,
                            PrinterLibraryEvent.LibraryActionType.CONNECT, result)
            );

            device.getAddress();
            receiver.connector.notifyListener(
                    new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT,
                            "get address success", null)
            );

            Log.d("BluetoothConnector", "printer successful connected");

            // Marking the connector for reconnection and cancelling the timer both happen only
            // after the SUCCESS event has been delivered; the return keeps the failure reporting
            // below from running.
            BluetoothConnector.setShouldReconnect(receiver.connector);
            receiver.connector.connectTimerTask.cancel();
            return;

        }

        Log.d("BluetoothConnector", "printer connection failed");

        receiver.connector.notifyListener(
                new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT,
                        "socket not connected", null)
        );

        BluetoothResult result = new BluetoothResult(receiver.connector.adapter.getAddress(), receiver.connector.adapter.getName());
        receiver.connector.notifyListener(
                new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT,
                        "get address and get name success", null)
        );
        result.setBondedDevices((ArrayList) receiver.connector.getPairedPrinters());
        receiver.connector.notifyListener(
                new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT,
                        "get pairedprinters success", null)
        );
        // The failure result carries the bonded list but an explicit null connected device and no
        // BluetoothDevice.
        result.setConnectedDevice(null);

        // The reconnect state is cleared before the FAILED event goes out.
        BluetoothConnector.clearShouldReconnect(receiver.connector);

        receiver.connector.notifyListener(
                new PrinterLibraryEvent(receiver.connector, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONNECT,
                        "Bluetooth connect failed", result)
        );

        receiver.connector.connectTimerTask.cancel();

    }

}
