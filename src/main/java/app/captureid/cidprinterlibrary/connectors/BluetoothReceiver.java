/*
 * Owns the Android side of Bluetooth monitoring for one activity. It looks up the default adapter,
 * registers a BluetoothEventReceiver for ACL, bond and adapter-state broadcasts, and holds the
 * listeners that receiver notifies. A shared instance is created lazily and registers itself in
 * its constructor, so broadcasts start arriving as soon as it exists. register and unregister pair
 * up around a dedicated HandlerThread, and the event receiver reads this object's public adapter
 * and listener fields directly.
 */
package app.captureid.cidprinterlibrary.connectors;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import app.captureid.cidprinterlibrary.notifications.BluetoothEvent;
import app.captureid.cidprinterlibrary.notifications.BluetoothListener;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothReceiver {

    public final BluetoothAdapter  _adapter;
    public final Activity          _activity;
    public final BluetoothEventReceiver _receiver;

    /**
     * A copy-on-write list lets notifyListeners iterate while other threads add or remove
     * listeners without a ConcurrentModificationException.
     */
    public final List<BluetoothListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Single listener for ACL connect and disconnect events, read by BluetoothEventReceiver on
     * each broadcast; while it is null those events are dropped.
     */
    public PrinterLibraryListener  _librarylistener = null;
    public HandlerThread           _receiverthread = null;
    public static BluetoothReceiver _bluetoothreceiver;

    /**
     * The first call fixes the activity; later calls return the same instance and ignore their
     * argument.
     */
    public static BluetoothReceiver sharedInstance(Activity activity)
    {
        if (_bluetoothreceiver == null)
        {
            _bluetoothreceiver = new BluetoothReceiver(activity);
        }
        return _bluetoothreceiver;
    }

    public boolean _registered = false;

    public void register()
    {
        // The flag and the thread check both block a second registration; unregister resets both,
        // so register can run again and start a new thread.
        if (_registered)
            return;

        if (_receiverthread == null) {
            Log.d("BluetoothReceiver", "register bluetoothreceiver");
            final IntentFilter flags = new IntentFilter();
            flags.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            flags.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            flags.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            flags.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            flags.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            flags.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            flags.addAction(BluetoothAdapter.EXTRA_CONNECTION_STATE);
            flags.addAction(BluetoothAdapter.EXTRA_STATE);

            // events are delivered on a dedicated background thread
            _receiverthread = new HandlerThread("cidrecv");
            _receiverthread.start();
            // getLooper waits until the started thread has prepared its looper, so the Handler is
            // bound to that thread and onReceive runs there instead of on the main thread.
            Looper _looper = _receiverthread.getLooper();
            Handler _handler = new Handler(_looper);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) { //Api level 33
                _activity.registerReceiver(_receiver, flags, null, _handler, Context.RECEIVER_NOT_EXPORTED);
            } else {
                _activity.registerReceiver(_receiver, flags, null, _handler, Context.RECEIVER_NOT_EXPORTED);
            }
            _registered = true;
        }
    }

    public void unregister()
    {
        if (_receiverthread != null) {
            Log.d("BluetoothReceiver","unregisterBluetoothReceiver");
            // The receiver is unregistered before the thread quits, so no further broadcasts are
            // posted to a looper that is shutting down.
            _activity.unregisterReceiver(_receiver);
            _receiverthread.quit();
            _receiverthread = null;
        }
        _registered = false;
    }

    public void setLibraryListener(PrinterLibraryListener printerlibrarylistener)
    {
        _librarylistener  = printerlibrarylistener;
    }

    public BluetoothReceiver(Activity activity) {
        // The event receiver and activity are set before register() runs, because register passes
        // both to registerReceiver.
        _receiver = new BluetoothEventReceiver(this);
        _activity = activity;

        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        _adapter = manager.getAdapter();
        register();
    }

    public void addListener(BluetoothListener l) {
        // The contains check keeps a listener from being added twice, so it is called once per
        // event.
        if(listeners != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(BluetoothListener l) {
        if(listeners != null && listeners.contains(l)) {
            listeners.remove(l);
        }
    }

    public void removeAllListeners() {
        if(listeners != null) {
            listeners.clear();
        }
    }

    /**
     * Runs on the "cidrecv" thread and calls listeners in the order they were added. A listener
     * added or removed meanwhile, from any thread, takes effect from the next event.
     */
    public static void notifyListeners(BluetoothReceiver receiver, BluetoothEvent event) {
        if(receiver.listeners != null) {
            Log.d("BluetoothReceiver","notifyListeners with event: "+ event.getBluetoothAction());
            for(BluetoothListener bl : receiver.listeners) {
                bl.onBluetoothEvent(event);
            }
        }
    }
}
