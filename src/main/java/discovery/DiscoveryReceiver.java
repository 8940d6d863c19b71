/*
 * Translates Bluetooth discovery broadcasts for a BluetoothDiscoverActivity into
 * PrinterLibraryEvents passed to the activity's listener. A discovery start empties
 * activity.extras; each found device of the imaging major class is recorded there by address and
 * reported as a NOTIFY DISCOVER_DETECT event; the finish reports everything collected as a SUCCESS
 * DISCOVER_FINISH event and then closes the activity. Each result is stamped with the local
 * adapter's address and name from the activity's mBluetoothAdapter. When the activity has no
 * listener, events are built but dropped.
 */
package discovery;

import static app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.EventType.NOTIFY;
import static app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.EventType.SUCCESS;
import static app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.LibraryActionType.DISCOVER_DETECT;
import static app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.LibraryActionType.DISCOVER_FINISH;
import static app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.LibraryActionType.DISCOVER_START;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.captureid.cidprinterlibrary.activities.BluetoothDiscoverActivity;
import app.captureid.cidprinterlibrary.connectors.bluetooth.RemoteBluetoothDevice;
import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;

import java.util.ArrayList;

public final class DiscoveryReceiver extends BroadcastReceiver {
    public final BluetoothDiscoverActivity activity;
    public DiscoveryReceiver(BluetoothDiscoverActivity activity) {
        super();
        this.activity = activity;
    }
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // These strings are the values of BluetoothDevice.ACTION_FOUND,
        // BluetoothAdapter.ACTION_DISCOVERY_STARTED and
        // BluetoothAdapter.ACTION_DISCOVERY_FINISHED; any other action is ignored.
        if ("android.bluetooth.device.action.FOUND".equals(action)) {
            final BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            // The result describes the local adapter; the found device and its
            // RemoteBluetoothDevice copy are attached below only for imaging devices.
            BluetoothResult result = new BluetoothResult(activity.mBluetoothAdapter.getAddress(), activity.mBluetoothAdapter.getName());
            int sessionId = BluetoothDiscoverActivity.sessionId;
            Log.d("BluetoothDiscoverActivity", "device detected event: " + bluetoothDevice.getName());
            // Devices outside the imaging major class produce no event and are not collected.
            int major = bluetoothDevice.getBluetoothClass().getMajorDeviceClass();
            // 1536 imaging major device class id
            if (major == BluetoothClass.Device.Major.IMAGING) {
                Log.d("BluetoothDiscoverActivity", "printer detected event: " + bluetoothDevice.getName());
                RemoteBluetoothDevice remoteBluetoothDevice = new RemoteBluetoothDevice(
                    bluetoothDevice.getName(),
                    bluetoothDevice.getAddress(),
                    bluetoothDevice.getBluetoothClass(),
                    bluetoothDevice.getType()
                );
                result.setDiscoveredDevice(remoteBluetoothDevice);
                // extras keeps the first entry per address, yet a detect event is still sent each
                // time the device is found again; PrinterEventListener drops those repeats through
                // its printerCache.
                if (!activity.extras.containsKey(bluetoothDevice.getAddress())) {
                    activity.extras.put(bluetoothDevice.getAddress(), remoteBluetoothDevice);
                }
                result.setBluetoothDevice(bluetoothDevice);
                PrinterLibraryEvent event = new PrinterLibraryEvent(
                    this,
                    NOTIFY,
                    DISCOVER_DETECT,
                    "device discovered",
                    result
                );
                if (activity.listener != null) { activity.listener.onPrinterLibraryEvent(event);
                }
            }
        } else if ("android.bluetooth.adapter.action.DISCOVERY_STARTED".equals(action)) {
            // Clearing here limits the finish list to devices found in this run.
            activity.extras.clear();
            PrinterLibraryEvent event = new PrinterLibraryEvent(
                    this,
                    NOTIFY,
                    DISCOVER_START,
                    "device discovery started");
            if (activity.listener != null) { activity.listener.onPrinterLibraryEvent(event);
            }
        } else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
            int sessionId = BluetoothDiscoverActivity.sessionId;
            Log.d("BluetoothDiscoverActivity", "discover finished event");
            BluetoothResult result = new BluetoothResult(activity.mBluetoothAdapter.getAddress(), activity.mBluetoothAdapter.getName());
            // The list is a copy of the values at this moment, so a later clear of extras does not
            // empty it. The activity's onPause unregisters this receiver once the activity closes.
            result.setDiscoveredDevices((ArrayList) new ArrayList<>(activity.extras.values()));
            PrinterLibraryEvent event = new PrinterLibraryEvent(
                this,
                SUCCESS,
                DISCOVER_FINISH,
                "device discovery finished",
                result);
            if (activity.listener != null) activity.listener.onPrinterLibraryEvent(event);
            // Runs after the listener has handled the finish event, and also when there is no
            // listener, so every finished discovery closes the activity.
            activity.onBackPressed();
        }
    }
}
