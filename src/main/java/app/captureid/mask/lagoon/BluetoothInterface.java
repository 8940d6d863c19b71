/*
 * Wraps a Bluetooth RFCOMM socket with a writer and a reader DataThread that share one lock
 * object. reconnect closes everything and opens a fresh insecure socket to the same remote device
 * using the SPP UUID, then rebuilds both threads. close interrupts and drops the threads, flushes
 * and closes the streams, and closes the socket.
 */
package app.captureid.mask.lagoon;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.captureid.mask.delta.DataThread;

import java.io.IOException;
import java.util.UUID;

public final class BluetoothInterface extends Interface {
    // standard UUID for SPP (Serial Port Profile) (00001101-0000-1000-8000-00805F9B34FB)
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * The same object is handed to every DataThread, including those built on reconnect, so old
     * and new threads coordinate on one monitor.
     */
    public final Object lock = new Object();
    public BluetoothSocket socket;
    public DataThread writer = null, reader = null;

    public BluetoothInterface(BluetoothSocket socket) {
        this.socket = socket;

        socket.getRemoteDevice().getBluetoothClass();
        socket.getRemoteDevice().getAddress();

        // create the bluetooth interface
        writer = new DataThread(this.socket, lock);
        reader = new DataThread(this.socket, lock);
    }

    // reconnect to a given bluetooth device address
    public final void reconnect() {
        // The device is taken before close(), because close() sets socket to null.
        BluetoothDevice device = socket != null ? socket.getRemoteDevice() : null;
        if (device == null) return;
        try {
            close();
            // If creating or connecting the socket throws, the error is only logged. writer and
            // reader stay null because close() cleared them.
            socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
            socket.connect();

            // create reader and writer
            writer = new DataThread(socket, lock);
            reader = new DataThread(socket, lock);
        } catch (IOException e) {
            Log.d("BluetoothInterface", "error reconnecting: " + e.toString());
        }
    }

    // close the connection to the bluetooth device
    @Override
    public final void close() {
        // The threads are stopped before the streams under them are closed.
        if (writer != null) {
            writer.interrupt();
            writer = null;
        }

        if (reader != null) {
            reader.interrupt();
            reader = null;
        }

        if (socket != null) {
            try {
                socket.getOutputStream().flush();
            } catch (Exception e) {
            }

            try {
                socket.getOutputStream().close();
            } catch (Exception e) {
            }
            try {
                socket.getInputStream().close();
            } catch (Exception e) {
            }
            try {
                if (socket.isConnected()) socket.close();
            } catch (IOException e) {
                // passed on to the caller without being declared
                BluetoothInterface.<RuntimeException>sneakyThrow(e);
            } finally {
                // The field is cleared even when closing throws, so a second close() skips the
                // socket block.
                socket = null;
                Log.d("BluetoothInterface", "bluetooth interface closed");
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
