/*
 * Wraps a connected Bluetooth socket and records the remote device's class and address. It builds
 * two DataThread objects on that socket, one for sending and one for receiving, which callers
 * reach through the getters. disconnect interrupts both threads and then closes the streams and
 * the socket. reconnect calls disconnect first and then replaces the socket and both threads.
 */
package app.captureid.cidprinterlibrary.printers.interfaces;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.captureid.cidprinterlibrary.connectors.bluetooth.DataThread;

import java.io.IOException;
import java.util.UUID;

public class BluetoothInterface extends Interface{

    protected String _btmacaddress = "";
    protected BluetoothClass _class = null;
    protected int _type = 0;
    protected BluetoothSocket _socket;
    protected DataThread _sendthread =null;
    protected DataThread _rcvthread =null;

    public BluetoothInterface(BluetoothSocket socket)
    {
        super();
        _socket = socket;
        // The socket must not be null here, because the device class and address are read from its
        // remote device once, at construction.
        _class = _socket.getRemoteDevice().getBluetoothClass();
        _btmacaddress = _socket.getRemoteDevice().getAddress();

        _sendthread = new DataThread(_socket);
        _rcvthread = new DataThread(_socket);
    }

    public DataThread getDataThread(){
        return  _sendthread;
    }

    public DataThread getReceiveThread(){
        return  _rcvthread;
    }

    /**
     * Returns true only when connect succeeds. A closed socket cannot connect again, so a new one is
     * made to the same device. New DataThread objects replace the old ones, so callers must fetch
     * them again instead of keeping earlier references.
     */
    public boolean reconnect(){
        boolean retval = false;
        try {
            disconnect();
            BluetoothDevice device = _socket.getRemoteDevice();
            // This fixed UUID is used only when the device reports no service UUIDs. Otherwise the
            // first reported UUID is used.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            if (device.getUuids() != null)
                uuid = device.getUuids()[0].getUuid();
            // The new socket goes to the same remote device, so the stored address and class stay
            // valid.
            _socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
            _socket.connect();
            // The threads are rebuilt only after connect succeeds. If connect throws, the fields
            // keep the threads that disconnect interrupted.
            _sendthread = new DataThread(_socket);
            _rcvthread = new DataThread(_socket);
            retval = true;
        } catch (IOException e) {
            Log.d("BluetoothInterface", "error reconnecting: " + e.toString());
        }
        return  retval;
    }

    @Override
    public void disconnect() throws IOException {
        _sendthread.interrupt();
        _rcvthread.interrupt();
        // Both streams are closed before the socket. The socket itself is closed only if it still
        // reports being connected.
        _socket.getOutputStream().close();
        _socket.getInputStream().close();
        if (_socket.isConnected()) {
            _socket.close();
            Log.d("BluetoothInterface", "bluetooth interface closed");
        }
    }
}
