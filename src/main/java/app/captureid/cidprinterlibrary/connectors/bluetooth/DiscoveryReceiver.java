/*
 * Broadcast receiver that follows one Bluetooth discovery run and turns its broadcasts into
 * listener events. A started broadcast empties the connector's pendingParams map. Each found
 * device of the imaging major class is recorded there by address and reported as DISCOVER_DETECT.
 * The finished broadcast reports the collected devices as DISCOVER_FINISH and unregisters the
 * connector's discoveryReceiver from the host activity.
 */
package app.captureid.cidprinterlibrary.connectors.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;

import java.util.ArrayList;

//for device discovery
public final class DiscoveryReceiver extends BroadcastReceiver {

    public final BluetoothConnector connector;

    public DiscoveryReceiver(BluetoothConnector connector) {
        this.connector = connector;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {

            //when discovery finds a device
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothResult result = new BluetoothResult(connector.adapter.getAddress(), connector.adapter.getName());

            Log.d("BluetoothConnector", "device detected event: " + device.getName());

            // Only devices whose major class is IMAGING are kept; every other found device is
            // logged and dropped without an event.
            if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                //device found is a printer
                Log.d("BluetoothConnector", "printer detected event: " + device.getName());

                RemoteBluetoothDevice discoveredDevice = new RemoteBluetoothDevice(device.getName(), device.getAddress(),
                        device.getBluetoothClass(), device.getType());
                result.setDiscoveredDevice(discoveredDevice);
                // The first sighting of an address wins: a repeated broadcast for the same device
                // leaves the stored entry as it is, yet still sends another DISCOVER_DETECT event
                // with a fresh wrapper.
                if (!connector.pendingParams.containsKey(device.getAddress())) {
                    connector.pendingParams.put(device.getAddress(), discoveredDevice);
                }
                result.setBluetoothDevice(device);

                connector.notifyListener(
                        new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.DISCOVER_DETECT,
                                "device discovered", result)
                );

            }

        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

            Log.d("BluetoothConnector", "discover started event");
            // Clearing here makes pendingParams hold only devices found during the current run.
            connector.pendingParams.clear();
            connector.notifyListener(
                    new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.DISCOVER_START, "device discovery started")
            );

        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

            Log.d("BluetoothConnector", "discover finished event");
            BluetoothResult result = new BluetoothResult(connector.adapter.getAddress(), connector.adapter.getName());
            // The map values are copied into a new list, so the result does not change if
            // pendingParams is cleared later.
            result.setDiscoveredDevices(new ArrayList<>(connector.pendingParams.values()));
            // The receiver is unregistered before the finish event is sent, so no further
            // discovery broadcast reaches it while the listener handles the result.
            BluetoothConnector.getHostActivity(connector).unregisterReceiver(connector.discoveryReceiver);

            connector.notifyListener(
                    new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.DISCOVER_FINISH,
                            "device discovery finished", result)
            );

        }
    }
}
