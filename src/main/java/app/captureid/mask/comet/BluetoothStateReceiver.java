/*
 * Turns Bluetooth broadcasts into events for its BluetoothMonitor. Adapter state values are
 * wrapped in BluetoothEvent objects and given to the monitor's listeners list. ACL connects and
 * disconnects become NOTIFY PrinterLibraryEvents for the monitor's single listener, each carrying
 * a BluetoothResult built from the local adapter's address and name. Bond changes are only logged,
 * and pairing and disconnect-request broadcasts send no event.
 */
package app.captureid.mask.comet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.captureid.cidprinterlibrary.notifications.BluetoothEvent;
import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryListener;
import app.captureid.mask.delta.RemoteBluetoothDevice;

public final class BluetoothStateReceiver extends BroadcastReceiver {

	public final BluetoothMonitor monitor;

	public BluetoothStateReceiver(BluetoothMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Built for every broadcast, but only the ACL connect and disconnect branches send it on.
		BluetoothResult bluetoothResult = new BluetoothResult(monitor.bluetoothAdapter.getAddress(), monitor.bluetoothAdapter.getName());
		Log.d("BluetoothStateReceiver", "bluetoothreceiver catched event: " + action);
		switch (action) {
			case BluetoothDevice.ACTION_PAIRING_REQUEST:
				BluetoothDevice device_pairing_request = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				break;
			case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
				BluetoothDevice device_acl_disconnect_requested = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				break;
			case BluetoothAdapter.ACTION_STATE_CHANGED:
			case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
				// Both actions read EXTRA_STATE. When it is missing, the default ERROR matches
				// none of the cases below, so nothing is sent.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				// Each of the four known adapter states is passed on unchanged as
				// ACTION_STATE_CHANGED with that same state value. Any other value is dropped
				// silently.
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						BluetoothMonitor.notifyListeners(monitor, new BluetoothEvent(BluetoothEvent.Action.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_OFF));
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						BluetoothMonitor.notifyListeners(monitor, new BluetoothEvent(BluetoothEvent.Action.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_TURNING_ON));
						break;
					case BluetoothAdapter.STATE_ON:
						BluetoothMonitor.notifyListeners(monitor, new BluetoothEvent(BluetoothEvent.Action.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_ON));
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						BluetoothMonitor.notifyListeners(monitor, new BluetoothEvent(BluetoothEvent.Action.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_TURNING_OFF));
						break;
				}
				break;
			case BluetoothDevice.ACTION_ACL_CONNECTED:
				BluetoothDevice device_acl_connected = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The device is copied into a RemoteBluetoothDevice from its name, address, class
				// and type. The disconnected slot is cleared, so the result names only this
				// device.
				bluetoothResult.setConnectedDevice(new RemoteBluetoothDevice(device_acl_connected.getName(), device_acl_connected.getAddress(), device_acl_connected.getBluetoothClass(), device_acl_connected.getType()));
				bluetoothResult.setDisconnectedDevice(null);
				// The monitor is the event source, and the remote address goes in the text slot
				// that other events use for a message.
				PrinterLibraryEvent connectEvent = new PrinterLibraryEvent(monitor, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.CONNECT, device_acl_connected.getAddress(), bluetoothResult);
				// The field is read once into a local, so the null check and the call see the same
				// listener.
				PrinterLibraryListener connectListener = monitor.listener;
				if (connectListener != null) {
					connectListener.onPrinterLibraryEvent(connectEvent);
				}
				break;
			case BluetoothDevice.ACTION_ACL_DISCONNECTED:
				BluetoothDevice device_acl_disconnect = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only the disconnected slot is filled here. The connected slot keeps whatever
				// BluetoothResult starts with.
				bluetoothResult.setDisconnectedDevice(new RemoteBluetoothDevice(device_acl_disconnect.getName(), device_acl_disconnect.getAddress(), device_acl_disconnect.getBluetoothClass(), device_acl_disconnect.getType()));
				PrinterLibraryEvent disconnectEvent = new PrinterLibraryEvent(monitor, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.DISCONNECT, device_acl_disconnect.getAddress(), bluetoothResult);
				PrinterLibraryListener disconnectListener = monitor.listener;
				if (disconnectListener != null) {
					disconnectListener.onPrinterLibraryEvent(disconnectEvent);
				}
				break;
			case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The bond state is read from the device itself rather than from an intent extra,
				// and each known value is only logged.
				int extra = device.getBondState();
				switch (extra) {
					case BluetoothDevice.BOND_BONDED:
						Log.i("BluetoothStateReceiver", "device " + device.getAddress() + " bondstate = bonded");
						break;
					case BluetoothDevice.BOND_BONDING:
						Log.i("BluetoothStateReceiver", "device " + device.getAddress() + " bondstate = bonding");
						break;
					case BluetoothDevice.BOND_NONE:
						Log.i("BluetoothStateReceiver", "device " + device.getAddress() + " bondstate = none");
						break;
				}
				break;
		}
	}

}
