/*
 * Runs a Bluetooth device scan as a screen of its own. onCreate takes the listener, the adapter
 * and the scan timeout from the process-wide IntentDataHolder under the keys "Listener", "Adapter"
 * and "Timeout", so a caller has to put them there before starting the activity. Each onResume
 * checks runtime permissions, registers discoveryReceiver for found, started, finished and
 * state-change broadcasts, restarts discovery and, for a positive timeout, schedules a
 * CancelDiscoveryTask. Each onPause drops the pending task, cancels discovery and unregisters the
 * receiver. The receiver and the cancel task are both given this activity, through which they
 * reach its public fields.
 */
package app.captureid.cidprinterlibrary.activities;

import discovery.CancelDiscoveryTask;
import discovery.DiscoveryReceiver;

import android.Manifest.permission;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.captureid.cidprinterlibrary.CIDPrinter;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryListener;

import java.util.HashMap;

public class BluetoothDiscoverActivity extends Activity {

    public static int sessionId = 0;
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * One instance for the activity's whole life, so the object unregistered in onPause is the
     * same one registered in onResume.
     */
    public final DiscoveryReceiver discoveryReceiver = new DiscoveryReceiver(this);
    public PrinterLibraryListener listener = null;
    /**
     * Delay in milliseconds before the posted cancel task runs; 0 or less means no task is posted.
     */
    public int timeout = 0;
    public final HashMap<String, Object> extras = new HashMap<String, Object>();
    // runs the cancel task; onPause removes a pending one and onResume posts it again
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @RequiresApi(api = Build.VERSION_CODES.ECLAIR)
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A key that was never put reads as null; a null timeout throws NullPointerException when
        // unboxed, so the timeout keeps its default 0.
        try{
            // A missing listener or adapter just reads as null without throwing; with a null
            // adapter, onResume registers the receiver but returns before any discovery.
            this.listener = (PrinterLibraryListener) IntentDataHolder.getSharedObject().get("Listener");
            this.mBluetoothAdapter = (BluetoothAdapter) IntentDataHolder.getSharedObject().get( "Adapter" );
            this.timeout = (int)IntentDataHolder.getSharedObject().get( "Timeout" );
        }
        catch(NullPointerException conversionError){
            Log.e( "BluetoothDiscoverActivity", "error loading intent data.");
        }
    }

    @Override
    public void onPause() {
        mainHandler.removeCallbacksAndMessages(null);
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.cancelDiscovery();
        // unregisterReceiver throws for a receiver that isn't registered, so this relies on
        // onResume registering on every path.
        unregisterReceiver(discoveryReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        boolean granted = true;
        // Runtime permission checks exist only from API 23; older versions skip straight to
        // registration. The BLUETOOTH_CONNECT, _ADVERTISE and _SCAN permissions exist from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // && binds tighter than ||, so the bracketed group passes below API 31 or when all
            // three newer permissions are granted, while the four older ones must be granted in
            // every case.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || checkSelfPermission( permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
                    && checkSelfPermission(permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            } else {
                // The permissions checked above are requested; 1299 is the request code returned in
                // the permission result. Discovery waits for the resume that follows the answer.
                granted = false;
                requestPermissions(Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        ? new String[]{permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION}
                        : new String[]{permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION,
                                permission.BLUETOOTH_SCAN, permission.BLUETOOTH_CONNECT, permission.BLUETOOTH_ADVERTISE}, CIDPrinter.REQUEST_PERMISSION);
            }
        }

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // Registered before the early return so that onPause, which always unregisters, has a
        // matching registration even when permission was refused or the adapter is missing.
        registerReceiver(discoveryReceiver, filter);
        if(mBluetoothAdapter == null || !granted)return;

        // A scan still running is cancelled first so that startDiscovery begins a new one.
        if(mBluetoothAdapter.isDiscovering())
            mBluetoothAdapter.cancelDiscovery();
        if(timeout > 0) {
            // Posted just before the start, so the delay counts from discovery's start: a timeout
            // of 10000 runs the task about ten seconds later on the main thread, unless onPause
            // removes it first.
            mainHandler.postDelayed(new CancelDiscoveryTask(this), timeout);
        }

        mBluetoothAdapter.startDiscovery();
    }
}
