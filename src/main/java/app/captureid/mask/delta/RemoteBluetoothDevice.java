/*
 * Describes a remote Bluetooth printer found by the library. It wraps the platform device and
 * socket, records the Bluetooth class and type, and guesses a printer vendor from the device name.
 * Both constructors end in detectVendor, so vendor is already set when an object is returned.
 * toJSONObject then adds class, type, model and vendor to the fields the base class writes.
 */
package app.captureid.mask.delta;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.captureid.cidprinterlibrary.connectors.RemoteDevice;
import app.captureid.cidprinterlibrary.utils.PrinterUtils.PrinterVendor;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteBluetoothDevice extends RemoteDevice {

    public final BluetoothClass deviceClass;
    public PrinterVendor vendor;
    public int model;

    public BluetoothDevice device = null;
    public BluetoothSocket socket = null;

    /**
     * Reads name, address, class and type from the device before storing it, so a null device
     * throws here. Vendor detection has therefore run before device and socket are set.
     */
    public RemoteBluetoothDevice(BluetoothDevice device, BluetoothSocket socket) {
        this(device.getName(), device.getAddress(), device.getBluetoothClass(), device.getType());

        this.device = device;
        this.socket = socket;
    }

    /**
     * Vendor starts as UNKNOWN and model as 0. detectVendor runs last, after super has stored
     * name.
     */
    public RemoteBluetoothDevice(String name, String address, BluetoothClass deviceClass, int type) {
        super(name, address);
        this.vendor = PrinterVendor.UNKNOWN;
        this.model = 0;
        this.deviceClass = deviceClass;
        this._type = type;

        this.detectVendor();
    }

    @Override
    public final JSONObject toJSONObject() throws JSONException {
        // The class is written only when it is present. A NullPointerException raised while adding
        // the rest is logged, and the object is returned with whatever was put before it.
        JSONObject device = super.toJSONObject();

        try {
            if (deviceClass != null) {
                device.put("bluetoothclass", deviceClass.getDeviceClass());
            }
            device.put("type", _type);
            device.put("model", model);
            device.put("vendor", vendor);
        } catch (NullPointerException e) {
            Log.d("RemoteBluetoothDevice", "toJSONObject: " + e.getMessage());
        }
        return device;
    }


    /**
     * Patterns are tried in order, and the first match wins. A null name makes each matcher
     * throw, which is swallowed, so vendor keeps its value. Example: "ZEBRAQL420" fails the first
     * pattern, which needs a "-", and matches the second.
     */
    public final void detectVendor() {

        try {
            // Example: "AB12-CD_EF" matches: two word characters and digits, a dash, then two word
            // groups joined by an underscore.
            if (Pattern.compile("^(\\w{2}\\d+)-(\\w+)_(\\w+)$").matcher(this._name).matches()) {
                this.vendor = PrinterVendor.BIXOLON;
                return;
            }
        } catch (NullPointerException ignored) {
        }

        try {
            if (Pattern.compile("^(ZEBRA)(\\w{2})(\\d+)$").matcher(this._name).matches()) {
                this.vendor = PrinterVendor.ZEBRA;
                return;
            }
        } catch (NullPointerException ignored) {
        }

        try {
            if (Pattern.compile("^(SATO) (\\w+)_([a-fA-F0-9]+)$").matcher(this._name).matches()) {
                this.vendor = PrinterVendor.SATO;
                return;
            }
        } catch (NullPointerException ignored) {
        }

        try {
            // This is the last pattern, so no return is needed; a name matching none leaves vendor
            // unchanged.
            if (Pattern.compile("^(PC23\\w?)-([a-fA-F0-9]+)$").matcher(this._name).matches()) {
                this.vendor = PrinterVendor.HONEYWELL;
            }
        } catch (NullPointerException ignored) {
        }
    }

}
