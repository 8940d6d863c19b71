/*
 * Connects an Android activity to a Bluetooth printer and reports each step as a
 * PrinterLibraryEvent through notifyListener. Enabling or disabling the adapter, discovering
 * devices and opening a connection go through the same shared adapter. A connect call cleans up
 * leftovers from the previous attempt. It then starts a daemon timeout timer, registers
 * uuidReceiver on its own handler thread and asks the device for its service UUIDs. The connecting
 * flag, the timer, the receiver flag and connectThread are shared with disconnect(), which clears
 * them in the same order so a new connect can start.
 */
package app.captureid.mask.delta;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import app.captureid.cidprinterlibrary.activities.BluetoothDiscoverActivity;
import app.captureid.cidprinterlibrary.activities.IntentDataHolder;
import app.captureid.cidprinterlibrary.connectors.RemoteDevice;
import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.EventType;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.LibraryActionType;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryListener;
import app.captureid.cidprinterlibrary.notifications.PrinterResult;
import app.captureid.cidprinterlibrary.utils.PrinterUtils.PrinterStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bluetooth connector built on the PrinterLibraryBase class. It allows at most one connect attempt at a
 * time, guarded by connecting, and reports outcomes as PrinterLibraryEvents through notifyListener(...).
 */
public final class BluetoothConnector extends app.captureid.mask.comet.PrinterLibraryBase {

    public static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * Permission set for older platform levels; unlike REQUIRED_PERMISSIONS it lacks the three
     * runtime Bluetooth permissions (connect, scan, advertise).
     */
    public static final ArrayList<String> REQUIRED_PERMISSIONS_LEGACY =
            new ArrayList<>(Arrays.asList(
                    "android.permission.BLUETOOTH",
                    "android.permission.BLUETOOTH_ADMIN",
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.READ_CONTACTS",
                    "android.permission.READ_CALL_LOG"));

    public static final ArrayList<String> REQUIRED_PERMISSIONS =
            new ArrayList<>(Arrays.asList(
                    "android.permission.BLUETOOTH",
                    "android.permission.BLUETOOTH_ADMIN",
                    "android.permission.BLUETOOTH_CONNECT",
                    "android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_ADVERTISE",
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.READ_CONTACTS",
                    "android.permission.READ_CALL_LOG"));

    public static BluetoothConnector instance = null;

    public final BluetoothAdapter adapter;

    public ConnectThread connectThread;

    /**
     * Always true, so every connecting notification carries a null connected device.
     */
    public final boolean clearConnected = true;

    /**
     * Picks the path in startDiscovery: true launches BluetoothDiscoverActivity, false runs
     * discovery here with discoveryReceiver.
     */
    public boolean showDiscoverUi = false;

    /**
     * Reset to false right before each fetchUuidsWithSdp call in connect(BluetoothDevice).
     */
    public boolean uuidsFetched = false;

    public final HashMap cache = new HashMap<>();

    /**
     * Monitor that setBluetoothEnabled waits on after asking the user to enable Bluetooth; the
     * wait ends only when lock is notified.
     */
    public final Object lock = new Object();

    /**
     * Event that setBluetoothEnabled(true) returns, so after a wait it holds whatever event was
     * stored while the caller was blocked.
     */
    public PrinterLibraryEvent lastEvent = null;

    /**
     * Delay in milliseconds before timeoutTask fires; read each time connect schedules a new
     * timer.
     */
    public int connectTimeoutMs = 30_000;

    /**
     * Tracks only uuidReceiver, so unregisterUuidReceiver can be called repeatedly and outside a
     * connect.
     */
    public boolean receiverRegistered = false;

    /**
     * True from a successful compareAndSet in connect(BluetoothDevice) until disconnect() or the
     * connect error path resets it; while true, further connect calls are turned away.
     */
    public final AtomicBoolean connecting = new AtomicBoolean(false);

    public Timer timeoutTimer;

    public ConnectTimeoutTask timeoutTask;

    public final UuidReceiver uuidReceiver = new UuidReceiver(this);

    public final DiscoveryReceiver discoveryReceiver = new DiscoveryReceiver(this);

    public BluetoothConnector(Activity context) {
        super(context);

        // Null on devices without Bluetooth; the constructor still finishes, but the listener gets
        // a FAILED event.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            notifyListener(new PrinterLibraryEvent(BluetoothConnector.this, EventType.FAILED,
                    LibraryActionType.BLUETOOTH_DISABLE, "Bluetooth not supported"));
            Log.d("BluetoothConnector", "Bluetooth not supported");
        }
    }

    /**
     * Cancels the task and then the timer, with purge dropping cancelled tasks from the queue.
     * Both fields are set to null, so calling this twice or before any connect does nothing.
     */
    public final void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }

    /**
     * The flag is cleared in finally even when unregisterReceiver throws because the receiver was
     * already gone, so the state cannot stay stuck at registered.
     */
    public final void unregisterUuidReceiver() {
        if (!receiverRegistered) {
            return;
        }
        try {
            activity.unregisterReceiver(uuidReceiver);
        } catch (IllegalArgumentException e) {
            // receiver wurde bereits nicht mehr registriert
        } finally {
            receiverRegistered = false;
        }
    }

    /**
     * Any exception from cancel is only logged, and connectThread is always set to null, so a
     * failing socket close never blocks a new connect.
     */
    public final void releaseConnectThread() {
        if (connectThread == null) {
            return;
        }

        try {
            connectThread.cancel();
        } catch (Exception e) {
            Log.d("BluetoothConnector", "safeDisconnectConnectThread: " + e.getMessage());
        } finally {
            connectThread = null;
        }
    }

    /**
     * With active=true and Bluetooth off, requests it, blocks the caller on lock until notified
     * and returns lastEvent; with Bluetooth on, returns SUCCESS at once. With false, it disables
     * the adapter and returns a SUCCESS event at once.
     */
    public final PrinterLibraryEvent setBluetoothEnabled(boolean active) {
        // Without an adapter nothing is notified and the caller gets null instead of an event.
        if (adapter == null) {
            return null;
        }

        if (active) {
            if (!adapter.isEnabled()) {
                if (activity != null) {
                    // The enable dialog is started through the listener with request code 9201;
                    // the outcome comes back to the listener, not to this method.
                    listener.requestForStartIntent(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 9201);

                    // Only a request that was made waits, until its result notifies lock.
                    synchronized (lock) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Log.e("BluetoothConnector", "bluetooth lock interrupted");
                        }
                    }
                }
            } else {
                BluetoothResult br = new BluetoothResult(adapter.getAddress(), adapter.getName());
                br.setBondedDevices(getBondedRemoteDevices());
                lastEvent = new PrinterLibraryEvent(BluetoothConnector.this, EventType.SUCCESS,
                        LibraryActionType.BLUETOOTH_ENABLE, "bluetooth already enabled", br);
                notifyListener(lastEvent);
            }
            // If Bluetooth was off but activity is null, no request is made, there is no wait, and
            // the current lastEvent is returned unchanged.
            return lastEvent;
        }

        // Disabling returns SUCCESS with the bonded list even when the adapter was already off.
        if (adapter.isEnabled()) {
            adapter.disable();
        }

        BluetoothResult result = new BluetoothResult(adapter.getAddress(), adapter.getName());
        result.setBondedDevices(getBondedRemoteDevices());

        PrinterLibraryEvent event = new PrinterLibraryEvent(BluetoothConnector.this,
                EventType.SUCCESS, LibraryActionType.BLUETOOTH_DISABLE, result);
        notifyListener(event);
        return event;
    }

    public final void startDiscovery(int timeout) {
        if (showDiscoverUi) {
            Intent dIntent = new Intent(activity, BluetoothDiscoverActivity.class);
            // Adapter, listener and timeout are handed to the discover activity through the shared
            // IntentDataHolder as weak references, not as intent extras.
            IntentDataHolder.getSharedObject().put("Adapter",
                    new WeakReference<BluetoothAdapter>(adapter));
            IntentDataHolder.getSharedObject().put("Listener",
                    new WeakReference<PrinterLibraryListener>(listener));
            IntentDataHolder.getSharedObject().put("Timeout",
                    new WeakReference<Integer>(timeout));
            activity.startActivity(dIntent);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED
                        && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE)
                        == PackageManager.PERMISSION_GRANTED
                        && activity.checkSelfPermission(Manifest.permission.BLUETOOTH)
                        == PackageManager.PERMISSION_GRANTED
                        && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN)
                        == PackageManager.PERMISSION_GRANTED
                        && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                        == PackageManager.PERMISSION_GRANTED) {
                    BluetoothManager bm = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                } else {
                    // If any of the seven permissions is missing, only fine location and scan are
                    // requested, and discovery setup below still goes ahead in the same call.
                    activity.requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN},
                            9201);
                }
            }

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            boolean doStart = false;
            // On the main thread the receiver is registered at once and doStart lets the block
            // below start discovery. On any other thread, registration and startDiscovery are
            // posted to the main looper 200 ms later and doStart stays false, so discovery starts
            // only once.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (Build.VERSION.SDK_INT >= 33) {
                    activity.registerReceiver(discoveryReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    activity.registerReceiver(discoveryReceiver, filter);
                }
                doStart = true;
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (Build.VERSION.SDK_INT >= 33) {
                        activity.registerReceiver(discoveryReceiver, filter, Context.RECEIVER_EXPORTED);
                    } else {
                        activity.registerReceiver(discoveryReceiver, filter);
                    }
                    adapter.startDiscovery();
                    Log.d("BluetoothConnector", "Discovery started: " + adapter.isDiscovering());
                }, 200);
            }

            // Off the main thread this is logged before the delayed registration has run.
            Log.d("BluetoothConnector", "Receiver registered");

            if (adapter != null) {
                // The cancel timer is posted only if discovery is not already running. For timeout
                // 12000, CancelDiscoveryTask runs 12 s later on the main looper.
                if (!adapter.isDiscovering()) {
                    if (adapter.isDiscovering()) {
                        adapter.cancelDiscovery();
                    }
                    // timeout is in ms. CancelDiscoveryTask runs on the main looper after it; 0 or less posts
                    // nothing.
                    if (timeout > 0) {
                        new Handler(Looper.getMainLooper()).postDelayed(
                                new CancelDiscoveryTask(this), timeout);
                    }
                    if (doStart) {
                        adapter.startDiscovery();
                    }
                    Log.d("BluetoothConnector", "Discovery started: " + adapter.isDiscovering());
                }
            }
        }
    }

    public final void connect(RemoteDevice device) {
        // Rejects a null device or an empty address before the adapter is queried.
        if (device == null || device.getAddress().equals("")) {
            notifyListener(new PrinterLibraryEvent(BluetoothConnector.this,
                    EventType.FAILED, LibraryActionType.CONNECT, "invalid device specified"));
            return;
        }

        BluetoothDevice bd = adapter.getRemoteDevice(device.getAddress());
        if (bd != null) {
            connect(bd);
        } else {
            // The failure event still names the requested device, so the listener can tell which
            // connect failed.
            BluetoothResult br = new BluetoothResult(adapter.getAddress(), adapter.getName());
            br.setConnectedDevice(new RemoteDevice(device.getName(), device.getAddress()));
            notifyListener(new PrinterLibraryEvent(BluetoothConnector.this,
                    EventType.FAILED, LibraryActionType.CONNECT, "bluetooth device not found", br));
        }
    }

    public final void connect(final BluetoothDevice device) {
        if (device == null) {
            notifyListener(new PrinterLibraryEvent(BluetoothConnector.this,
                    EventType.FAILED, LibraryActionType.CONNECT, "invalid bluetooth device"));
            return;
        }

        // Atomic test-and-set: if two threads call at the same time, only one gets past this line.
        // The other receives a NOTIFY event instead of a FAILED one and changes no state.
        if (!connecting.compareAndSet(false, true)) {
            Log.d("BluetoothConnector", "connect ignored: another connect attempt is already running");
            notifyListener(new PrinterLibraryEvent(BluetoothConnector.this,
                    EventType.NOTIFY, LibraryActionType.CONNECT, "connect already in progress"));
            return;
        }

        // Clears the timer, receiver and socket of any earlier attempt before new ones are made,
        // so each of these fields belongs to a single attempt.
        cancelTimeout();
        unregisterUuidReceiver();
        releaseConnectThread();

        // Daemon timer, so it does not keep the process alive. ConnectTimeoutTask fires after connectTimeoutMs.
        timeoutTimer = new Timer(true);
        timeoutTask = new ConnectTimeoutTask(this);
        timeoutTimer.schedule(timeoutTask, connectTimeoutMs);

        try {
            Log.d("BluetoothConnector", "send connecting message");
            BluetoothResult br = new BluetoothResult(adapter.getAddress(), adapter.getName());
            br.setBondedDevices(getBondedRemoteDevices());
            br.setBluetoothDevice(device);

            if (clearConnected) {
                br.setConnectedDevice(null);
            }
            // A connecting device is reported only if it has a name; otherwise the listener gets
            // the NOTIFY event without one.
            if (device.getName() != null) {
                br.setConnectingDevice(new RemoteBluetoothDevice(device.getName(),
                        device.getAddress(), device.getBluetoothClass(), device.getType()));
            }

            notifyListener(new PrinterLibraryEvent(BluetoothConnector.this,
                    EventType.NOTIFY, LibraryActionType.CONNECT, br));

            Log.d("BluetoothConnector", "register broadcastreceiver");
            // A new handler thread runs uuidReceiver callbacks, so ACTION_UUID handling stays off
            // the main thread.
            HandlerThread ht = new HandlerThread("cidscanbroadcastrecv");
            ht.start();
            Looper bl = ht.getLooper();
            Handler bh = new Handler(bl);

            if (Build.VERSION.SDK_INT >= 33) {
                activity.registerReceiver(uuidReceiver, new IntentFilter(BluetoothDevice.ACTION_UUID),
                        null, bh, Context.RECEIVER_EXPORTED);
            } else {
                activity.registerReceiver(uuidReceiver, new IntentFilter(BluetoothDevice.ACTION_UUID),
                        null, bh);
            }
            // Set only after registration succeeded; if registerReceiver throws, the catch block
            // finds the flag false and skips unregistering.
            receiverRegistered = true;

            uuidsFetched = false;
            // Starts an asynchronous UUID query; its ACTION_UUID broadcast reaches uuidReceiver on
            // the handler thread above.
            device.fetchUuidsWithSdp();
        } catch (Exception e) {
            Log.d("BluetoothConnector", "fetchUuids error: " + e.getMessage());

            // Rolls back every step of the failed attempt, including the running timer, so the
            // next connect is not refused. No FAILED event is sent from here.
            connecting.set(false);
            cancelTimeout();
            unregisterUuidReceiver();
            releaseConnectThread();
        }
    }

    public final void disconnect() {
        // Clearing the flag first lets a new connect start even if cancelling the socket below
        // fails.
        connecting.set(false);
        cancelTimeout();
        unregisterUuidReceiver();

        boolean isDisconnected = false;
        if (connectThread != null) {
            // isDisconnected stays false when there was no connect thread and is used only in the
            // log line. The SUCCESS event is sent either way.
            isDisconnected = connectThread.cancel();
            connectThread = null;
        }

        BluetoothResult br = new BluetoothResult(adapter.getAddress(), adapter.getName());
        PrinterLibraryEvent srcEvent = new PrinterLibraryEvent(BluetoothConnector.this,
                EventType.SUCCESS, LibraryActionType.DISCONNECT, "printer disconnected", br);
        notifyListener(srcEvent);
        Log.d("BluetoothConnector", "disconnect completed, resources released: " + isDisconnected);
    }

    public final PrinterLibraryEvent getConnectionState() {
        PrinterStatus state = PrinterStatus.NO_CONNECTION;
        // CONNECTED only when a thread exists and its socket is present and reports isConnected.
        // Any other case, including a connect still in progress, gives NO_CONNECTION.
        if (connectThread != null && connectThread.socket != null && connectThread.socket.isConnected()) {
            state = PrinterStatus.CONNECTED;
        }

        Log.d("BluetoothConnector", "getLatestCennectState returns " + state.name());

        PrinterResult result = new PrinterResult(state);
        PrinterLibraryEvent event = new PrinterLibraryEvent(this,
                EventType.NOTIFY, LibraryActionType.STATUS, result);
        return event;
    }

    @Override
    public final void finalize() throws Throwable {
        // Runs disconnect when the object is finalized, which also sends a DISCONNECT event to the
        // listener.
        disconnect();
        super.finalize();
    }

    /**
     * Copies each bonded device into a RemoteDevice holding only name and address; if none are
     * bonded, the list is empty.
     */
    public final ArrayList getBondedRemoteDevices() {
        Set pairedDevices = adapter.getBondedDevices();
        ArrayList list = new ArrayList();
        if (pairedDevices.size() > 0) {
            for (Object o : pairedDevices) {
                BluetoothDevice device = (BluetoothDevice) o;
                list.add(new RemoteDevice(device.getName(), device.getAddress()));
            }
        }
        return list;
    }
}
