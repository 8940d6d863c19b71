package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for the phone's Bluetooth stack on the adapter side: discovery sends
 * ACTION_DISCOVERY_STARTED and one ACTION_FOUND for each registered StandInPrinter in range, and
 * cancelling a running discovery sends ACTION_DISCOVERY_FINISHED.
 */
@Implements(BluetoothAdapter.class)
public class ShadowPrinterAdapter extends ShadowBluetoothAdapter {

    @RealObject
    BluetoothAdapter realAdapter;

    @Implementation
    @Override
    protected boolean startDiscovery() {
        super.startDiscovery();
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (StandInPrinter printer : StandInPrinter.all()) {
            if (printer.outOfRange)
                continue;
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
            found.putExtra(BluetoothDevice.EXTRA_DEVICE, realAdapter.getRemoteDevice(printer.address));
            found.putExtra(BluetoothDevice.EXTRA_NAME, printer.name);
            found.putExtra(BluetoothDevice.EXTRA_CLASS, printer.bluetoothClass);
            send(found);
        }
        // Discovery here never ends by itself and always reports success, unlike Android, where
        // discovery stops on its own with ACTION_DISCOVERY_FINISHED and startDiscovery returns
        // false while Bluetooth is off.
        return true;
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        boolean discovering = isDiscovering();
        super.cancelDiscovery();
        if (discovering)
            send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return true;
    }

    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
