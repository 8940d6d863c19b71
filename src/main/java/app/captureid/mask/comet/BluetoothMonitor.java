/*
 * Watches Bluetooth broadcasts for the activity's adapter through a BluetoothStateReceiver, which
 * the constructor registers right away. Adapter power-state changes go out through notifyListeners
 * to every BluetoothListener in listeners. ACL connects and disconnects go to the single
 * PrinterLibraryListener in listener. Broadcasts are delivered on a private handler thread, so
 * listeners are called off the main thread, and register and unregister start and end that thread.
 */
package app.captureid.mask.comet;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import app.captureid.cidprinterlibrary.notifications.BluetoothEvent;
import app.captureid.cidprinterlibrary.notifications.BluetoothListener;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryListener;

import java.util.ArrayList;

public final class BluetoothMonitor {

	public static BluetoothMonitor instance;
	public final Activity activity;
	public final BluetoothAdapter bluetoothAdapter;
	public final ArrayList<BluetoothListener> listeners = new ArrayList<>();
	public HandlerThread handlerThread = null;
	public PrinterLibraryListener listener = null;
	public final BluetoothStateReceiver receiver;
	public boolean registered = false;

	public BluetoothMonitor(Activity activity) {
		// The receiver keeps this monitor and reads bluetoothAdapter, listeners and listener from
		// it each time a broadcast arrives.
		receiver = new BluetoothStateReceiver(this);
		this.activity = activity;
		BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		register();
	}

	/**
	 * Static helper used by the receiver: runs each listener in list order on the calling thread,
	 * which is the handler thread when it is called from onReceive.
	 */
	public static void notifyListeners(BluetoothMonitor monitor, BluetoothEvent event) {
		if (monitor.listeners != null) {
			Log.d("BluetoothMonitor", "notifyListeners with event: " + event.getBluetoothAction());
			for (BluetoothListener l : monitor.listeners) {
				l.onBluetoothEvent(event);
			}
		}
	}

	public final void register() {
		int flags = Context.RECEIVER_NOT_EXPORTED;
		// Either guard turns a repeated call into a no-op, so the receiver is never registered
		// twice.
		if (registered)
			return;
		if (handlerThread != null)
			return;
		Log.d("BluetoothMonitor", "register bluetoothreceiver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.EXTRA_CONNECTION_STATE);
		intentFilter.addAction(BluetoothAdapter.EXTRA_STATE);
		// Because the receiver is registered with a Handler on this thread's looper, onReceive
		// runs on this thread and not on the activity's main thread.
		handlerThread = new HandlerThread("cidrecv");
		handlerThread.start();
		Looper looper = handlerThread.getLooper();
		Handler handler = new Handler(looper);
		activity.registerReceiver(receiver, intentFilter, null, handler, flags);
		registered = true;
	}

	public final void unregister() {
		if (handlerThread != null) {
			Log.d("BluetoothMonitor", "unregisterBluetoothReceiver");
			// Skipped when no handler thread exists, so a second unregister does not call
			// unregisterReceiver again, though registered is still cleared.
			activity.unregisterReceiver(receiver);
			handlerThread.quit();
			handlerThread = null;
		}
		registered = false;
	}

}
