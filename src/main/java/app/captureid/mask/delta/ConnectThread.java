/*
 * Opens an RFCOMM socket to one device and UUID in a way that another thread can cancel.
 * connectSocket builds a secure or insecure socket and publishes it in the volatile socket field
 * before the blocking connect, so cancel() can close it and abort the wait. The volatile cancelled
 * flag is checked before the socket is created, after it is created and after connect returns. A
 * cancelled attempt never reports success, and its socket is closed.
 */
package app.captureid.mask.delta;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public final class ConnectThread extends Thread {

    public static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    public volatile BluetoothSocket socket;

    public final BluetoothDevice device;

    public final UUID uuid;

    public volatile boolean cancelled = false;

    public ConnectThread(BluetoothDevice device, UUID validUUId) {
        Log.d("ConnectThread", "starting connection thread");

        this.device = device;
        this.uuid = validUUId;
    }

    /**
     * Swaps the field to null before closing, so the connect path and this method do not both
     * treat the socket as theirs. Returns true when there was nothing to close or the close
     * worked, and false only if close throws.
     */
    public final boolean cancel() {
        cancelled = true;
        BluetoothSocket localSocket = socket;
        socket = null;

        if (localSocket == null) {
            return true;
        }

        try {
            localSocket.close();
            Log.d("ConnectThread", "socket closed / connect cancelled");
            return true;
        } catch (IOException e) {
            Log.d("ConnectThread", "socket close failed: " + e);
            return false;
        }
    }

    /**
     * Returns true only when connect finished and no cancel arrived in the meantime. Every false
     * path closes the socket it made.
     */
    public final boolean connectSocket(UUID uuid, boolean secure) {
        BluetoothSocket localSocket = null;
        try {
            if (cancelled) {
                return false;
            }

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Any discovery still running is cancelled before the RFCOMM connect.
            if (adapter != null && adapter.isDiscovering()) {
                Log.d("ConnectThread", "cancelDiscovery before RFCOMM connect");
                adapter.cancelDiscovery();
            }

            // Create a new socket and assign it to this instance variable
            localSocket = secure
                    ? device.createRfcommSocketToServiceRecord(uuid)
                    : device.createInsecureRfcommSocketToServiceRecord(uuid);
            socket = localSocket;

            if (cancelled) {
                if (localSocket != null) {
                    try {
                        localSocket.close();
                    } catch (IOException e) {
                        Log.d("ConnectThread", "failed to close socket: " + e);
                    }
                }
                // The field is cleared only if it still holds this attempt's socket, since
                // cancel() may already have set it to null.
                if (socket == localSocket) {
                    socket = null;
                }
                return false;
            }

            Log.d("ConnectThread", "connecting using " + (secure ? "secure" : "insecure")
                    + " RFCOMM, uuid=" + uuid);
            localSocket.connect();

            // A connect that succeeded after cancel() ran is torn down here, so a late socket is
            // never left open.
            if (cancelled) {
                Log.d("ConnectThread", "socket connected after cancellation; closing it");
                try {
                    localSocket.close();
                } catch (IOException e) {
                    Log.d("ConnectThread", "failed to close socket: " + e);
                }
                if (socket == localSocket) {
                    socket = null;
                }
                return false;
            }

            Log.d("ConnectThread", "socket connected using "
                    + (secure ? "secure" : "insecure") + " RFCOMM and uuid " + uuid);
            return true;
        } catch (IOException e) {
            Log.d("ConnectThread", "connect attempt failed ("
                    + (secure ? "secure" : "insecure") + ", uuid=" + uuid + "): " + e);
            if (localSocket != null) {
                try {
                    localSocket.close();
                } catch (IOException closeException) {
                    Log.d("ConnectThread", "failed to close socket: " + closeException);
                }
            }
            if (socket == localSocket) {
                socket = null;
            }
            return false;
        }
    }

}
