/*
 * Turns Bluetooth discovery broadcasts into printer-library events for a
 * BluetoothDiscoverActivity. A discovery start clears the activity's _discovered map and sends
 * DISCOVER_START. Each found device of the imaging major class is recorded by address and reported
 * as DISCOVER_DETECT, carrying both its BluetoothDevice and a RemoteBluetoothDevice built from it.
 * Discovery finished packs the map's values into a DISCOVER_FINISH success, unregisters the
 * activity's _receiver and closes the activity. Other broadcast actions, and found devices of
 * other classes, produce no event.
 */
package app.captureid.mask.bravo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.captureid.cidprinterlibrary.activities.BluetoothDiscoverActivity;
import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.mask.delta.RemoteBluetoothDevice;

import java.util.ArrayList;

public final class DiscoveryReceiver extends BroadcastReceiver {
    /**
     * The activity supplies the adapter, the _discovered map, the receiver handle and the
     * notifyListener channel used below.
     */
    public final BluetoothDiscoverActivity activity;

    public DiscoveryReceiver(BluetoothDiscoverActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        BluetoothResult result;

        String action = intent.getAction();

        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Each result is labelled with the local adapter's address and name; the remote device
            // is attached separately through setDiscoveredDevice and setBluetoothDevice.
            result = new BluetoothResult(activity._adapter.getAddress(), activity._adapter.getName());

            Log.d(BluetoothDiscoverActivity.TAG, "device detected event: " + device.getName());
            // Non-imaging devices are only logged: they are neither stored nor reported.
            if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                Log.d(BluetoothDiscoverActivity.TAG, "printer detected event: " + device.getName());
                // A new RemoteBluetoothDevice is built on every sighting from the device's name,
                // address, class and type.
                RemoteBluetoothDevice discoveredDevice = new RemoteBluetoothDevice(device.getName(), device.getAddress(), device.getBluetoothClass(), device.getType());

                result.setDiscoveredDevice(discoveredDevice);

                // The first RemoteBluetoothDevice seen for an address is kept. A repeat sighting still sends a
                // DISCOVER_DETECT event with the new RemoteBluetoothDevice.
                if (!activity._discovered.containsKey(device.getAddress())) {
                    activity._discovered.put(device.getAddress(), discoveredDevice);
                }

                // The live BluetoothDevice is attached too; PrinterEventRouter reads its address
                // and class to filter repeats.
                result.setBluetoothDevice(device);

                activity
                        .notifyListener(
                                new PrinterLibraryEvent(
                                        DiscoveryReceiver.this,
                                        PrinterLibraryEvent.EventType.NOTIFY,
                                        PrinterLibraryEvent.LibraryActionType.DISCOVER_DETECT,
                                        "device discovered",
                                        result
                                )
                        );
            }


        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            // Clearing before notifying makes the DISCOVER_FINISH list reflect only devices found
            // in this scan.
            activity._discovered.clear();
            activity
                    .notifyListener(
                            new PrinterLibraryEvent(
                                    DiscoveryReceiver.this,
                                    PrinterLibraryEvent.EventType.NOTIFY,
                                    PrinterLibraryEvent.LibraryActionType.DISCOVER_START,
                                    "device discovery started"
                            )
                    );

            // When discovery is finished, report the discovered devices and close the activity
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            Log.d(BluetoothDiscoverActivity.TAG, "discover finished event");
            result = new BluetoothResult(activity._adapter.getAddress(), activity._adapter.getName());

            // For example, three sightings across two printer addresses yield two entries here,
            // each the first RemoteBluetoothDevice seen for its address.
            result.setDiscoveredDevices(new ArrayList<>(activity._discovered.values()));
            // After this, no further broadcasts reach the receiver, including a later discovery
            // start, until _receiver is registered again. The receiver must still be registered
            // here, or Android throws IllegalArgumentException.
            activity.unregisterReceiver(activity._receiver);

            activity
                    .notifyListener(
                            new PrinterLibraryEvent(
                                    DiscoveryReceiver.this,
                                    PrinterLibraryEvent.EventType.SUCCESS,
                                    PrinterLibraryEvent.LibraryActionType.DISCOVER_FINISH,
                                    "device discovery finished",
                                    result
                            )
                    );

            // Closing comes after the finish event is sent, so listeners get the results before
            // the activity goes away.
            activity.onBackPressed();
        }
    }
}
