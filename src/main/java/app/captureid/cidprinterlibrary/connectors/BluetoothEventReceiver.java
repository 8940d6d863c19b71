/*
 * Turns Android Bluetooth broadcasts into library notifications for the BluetoothReceiver it is
 * built with. Adapter on and off transitions go to that receiver's BluetoothListener list through
 * BluetoothReceiver.notifyListeners. ACL connects and disconnects become PrinterLibraryEvent
 * NOTIFY events, handed straight to the receiver's single library listener. Bond-state changes are
 * only logged, and disconnect or pairing requests read the device and do nothing more. It reads
 * the owner's public adapter and listener fields directly, so it works on the owner's current
 * state rather than on a copy.
 */
package app.captureid.cidprinterlibrary.connectors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.captureid.cidprinterlibrary.connectors.bluetooth.RemoteBluetoothDevice;
import app.captureid.cidprinterlibrary.notifications.BluetoothEvent;
import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;

public final class BluetoothEventReceiver extends BroadcastReceiver {
    /**
     * Owner whose adapter, listener list and library listener every broadcast is routed to; it is
     * set once at construction.
     */
    public final BluetoothReceiver bluetoothReceiver;

    public BluetoothEventReceiver(BluetoothReceiver bluetoothReceiver) {
        this.bluetoothReceiver = bluetoothReceiver;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        BluetoothAdapter adapter = bluetoothReceiver._adapter;
        // A fresh result carrying the local adapter's address and name is built for every
        // broadcast, though only the ACL connect and disconnect cases attach it to an event.
        BluetoothResult result = new BluetoothResult(adapter.getAddress(), adapter.getName());

        Log.d("BluetoothReceiver","bluetoothreceiver catched event: "+action);
        assert action != null;
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
            case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: {
                // Both actions read EXTRA_STATE with ERROR as the fallback; any value other than
                // the four listed states, the fallback included, matches no inner case and no
                // listener is called.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_ON:
                        // Each branch sends the same ACTION_STATE_CHANGED action with the matching
                        // adapter constant, so listeners tell, for example, STATE_ON from
                        // STATE_TURNING_ON only by that second argument.
                        BluetoothReceiver.notifyListeners(bluetoothReceiver, new BluetoothEvent(BluetoothEvent.Action.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_ON));
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        BluetoothReceiver.notifyListeners(bluetoothReceiver, new BluetoothEvent(BluetoothEvent.Action.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_TURNING_ON));
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        BluetoothReceiver.notifyListeners(bluetoothReceiver, new BluetoothEvent(BluetoothEvent.Action.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_OFF));
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        BluetoothReceiver.notifyListeners(bluetoothReceiver, new BluetoothEvent(BluetoothEvent.Action.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_TURNING_OFF));
                        break;
                }
                }
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED: {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // The remote device is copied into a RemoteBluetoothDevice with its name, address,
                // class and type, and the disconnected slot is cleared so the result names only
                // the newly connected device.
                result.setConnectedDevice(new RemoteBluetoothDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress(), bluetoothDevice.getBluetoothClass(), bluetoothDevice.getType()));
                result.setDisconnectedDevice(null);
                // The event carries the owning BluetoothReceiver as its source, CONNECT as its
                // action and the remote device's address.
                PrinterLibraryEvent event = new PrinterLibraryEvent(this.bluetoothReceiver, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.CONNECT, bluetoothDevice.getAddress(), result);
                // Only the single library listener hears about connections; the BluetoothListener
                // list never sees them, and nothing is sent when no library listener is set.
                if(this.bluetoothReceiver._librarylistener != null) {
                    this.bluetoothReceiver._librarylistener.onPrinterLibraryEvent(event);
                }
            }
            break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Unlike the connect case, only the disconnected slot is filled here and the
                // connected slot is left as the new result holds it.
                result.setDisconnectedDevice(new RemoteBluetoothDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress(), bluetoothDevice.getBluetoothClass(), bluetoothDevice.getType()));
                PrinterLibraryEvent event = new PrinterLibraryEvent(this.bluetoothReceiver, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.DISCONNECT, bluetoothDevice.getAddress(), result);
                if(this.bluetoothReceiver._librarylistener != null) {
                    this.bluetoothReceiver._librarylistener.onPrinterLibraryEvent(event);
                }
            }
            break;
            case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
            {
                // device is read but no notification is sent
                final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            }
            break;
            case BluetoothDevice.ACTION_PAIRING_REQUEST:
            {
                final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            }
            break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The bond state is read from the device object rather than from the intent's
                // extras, and each outcome is only logged under the device address.
                switch (bluetoothDevice.getBondState())
                {
                    case BluetoothDevice.BOND_BONDED:
                    {
                        Log.i("BluetoothReceiver","device "+ bluetoothDevice.getAddress()+" bondstate = bonded");
                    }
                    break;
                    case  BluetoothDevice.BOND_BONDING:
                    {
                        Log.i("BluetoothReceiver","device "+ bluetoothDevice.getAddress()+" bondstate = bonding");
                    }
                    break;
                    case BluetoothDevice.BOND_NONE:
                    {
                        Log.i("BluetoothReceiver","device "+ bluetoothDevice.getAddress()+" bondstate = none");
                    }
                    break;
                }
            }
            break;
        }
    }
}
