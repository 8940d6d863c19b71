/*
 * Collects Bluetooth adapter and device details for a library result and turns them into JSON. The
 * adapter address and name are fixed at construction. Every other field is optional and is filled
 * through a setter before serialization. toJSONObject writes the two adapter fields and then adds
 * only the device fields that are non-null. Single RemoteDevice entries and the raw device lists
 * all delegate to RemoteDevice.toJSONObject, and the platform BluetoothDevice gets a small
 * hand-built object.
 */
package app.captureid.cidprinterlibrary.notifications;

import android.bluetooth.BluetoothDevice;

import app.captureid.cidprinterlibrary.connectors.RemoteDevice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothResult extends ResultClass {
    /**
     * Final, so the adapter identity cannot change after construction. It is written as
     * "adapteraddress" and "adaptername".
     */
    public final String adapterAddress;
    public final String adapterName;
    public BluetoothResult(String address, String name)
    {
        adapterAddress = address;
        adapterName = name;
    }

    /**
     * Raw list: toJSONObject casts it to Iterable<RemoteDevice>, so every element must be a
     * RemoteDevice or serialization throws ClassCastException. It is emitted under the key
     * "paireddevices".
     */
    public ArrayList bondedDevices;
    public void setBondedDevices(ArrayList<RemoteDevice> list) {
        bondedDevices = list;
    }

    public RemoteDevice connectingDevice;
    public void setConnectingDevice(RemoteDevice device) { connectingDevice = device; }

    public RemoteDevice connectedDevice;
    public void setConnectedDevice(RemoteDevice device) {
        connectedDevice = device;
    }

    public RemoteDevice disconnectedDevice;
    public void setDisconnectedDevice(RemoteDevice device) {
        disconnectedDevice = device;
    }

    public RemoteDevice discoveredDevice;
    public void setDiscoveredDevice(RemoteDevice device) {
        discoveredDevice = device;
    }
    public RemoteDevice getDiscoveredDevice() {
        return discoveredDevice;
    }

    /**
     * Same rule as bondedDevices: it must hold only RemoteDevice elements, and it is emitted as
     * "discovereddevices" only when non-null.
     */
    public ArrayList discoveredDevices;
    public void setDiscoveredDevices(ArrayList<RemoteDevice> list) {
        discoveredDevices = list;
    }

    /**
     * Starts as an empty list, so getConnectedDevices returns non-null unless a caller passes null
     * to the setter.
     */
    public ArrayList<RemoteDevice> connectedDevices = new ArrayList<>();
    public void setConnectedDevices(ArrayList<RemoteDevice> list) {
        connectedDevices = list;
    }

    public ArrayList<RemoteDevice> getConnectedDevices() {
        return connectedDevices;
    }

    public RemoteDevice getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * Platform device object. It is serialized by reading its address, name, type and device class
     * directly instead of going through RemoteDevice.
     */
    public BluetoothDevice bluetoothDevice;
    public void setBluetoothDevice(BluetoothDevice device) { bluetoothDevice = device; }
    public BluetoothDevice getBluetoothDevice() { return bluetoothDevice; }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Each optional key appears only when its field is non-null, so consumers must test for
        // the key rather than expect an empty value.
        JSONObject obj = new JSONObject();
        obj.put("adapteraddress", adapterAddress);
        obj.put("adaptername", adapterName);
        if (bondedDevices != null) {
            JSONArray jarray = new JSONArray();
            for (RemoteDevice device : (Iterable<RemoteDevice>) bondedDevices) {
                jarray.put(device.toJSONObject());
            }
            obj.put("paireddevices", jarray);
        }
        if (connectedDevice != null)
        {
            obj.put("connecteddevice", connectedDevice.toJSONObject());
        }
        if (connectingDevice != null)
        {
            obj.put("connectingdevice", connectingDevice.toJSONObject());
        }
        if (disconnectedDevice != null)
        {
            obj.put("disconnecteddevice", disconnectedDevice.toJSONObject());
        }
        if (discoveredDevice != null)
        {
            obj.put("discovereddevice", discoveredDevice.toJSONObject());
        }
        if (discoveredDevices != null) {
            JSONArray jarray = new JSONArray();
            for (RemoteDevice device : (Iterable<RemoteDevice>) discoveredDevices) {
                jarray.put(device.toJSONObject());
            }
            obj.put("discovereddevices", jarray);
        }
        if (bluetoothDevice != null)
        {
            JSONObject o = new JSONObject();
            o.put("address",bluetoothDevice.getAddress());
            o.put("name",bluetoothDevice.getName());
            o.put("type",bluetoothDevice.getType());
            // Reads the class through getBluetoothClass(), so the device must report a Bluetooth
            // class when this runs.
            o.put("bluetoothclass",bluetoothDevice.getBluetoothClass().getDeviceClass());
            obj.put("bluetoothdevice",o);
        }
        return obj;
    }
}
