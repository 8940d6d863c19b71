/*
 * Holds a Bluetooth device's name, address, optional class and type, normalising the address on
 * construction and serialising the fields to a JSONObject.
 */
package app.captureid.cidprinterlibrary;

import android.bluetooth.BluetoothClass;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TmpDevice {
    public String name;
    public final String address;
    public BluetoothClass bluetoothClass = null;
    public int deviceType = 0;

    public TmpDevice(String deviceName, String mac) {
        name = deviceName;
        address = formatAddress(mac);
    }
    public TmpDevice(String deviceName, String mac, BluetoothClass bluetoothClass, int deviceType) {
        this.name = deviceName;
        this.address = formatAddress(mac);
        this.bluetoothClass = bluetoothClass;
        this.deviceType = deviceType;
    }
    /**
     * Upper-casing happens only on read; the stored field and the JSON output keep the case the
     * caller supplied.
     */
    public String getAddress() { return this.address.toUpperCase(); }
    public String getName() { return this.name; }
    public void setName(String name) { this.name = name; }
    public BluetoothClass getBluetoothClass() { return this.bluetoothClass; }
    public int getDeviceType() {return this.deviceType; }
    /**
     * Hyphens are removed and a 12-character result gets a colon after every pair except the last,
     * so 00-11-22-33-44-55 becomes 00:11:22:33:44:55. Any other length comes back with no colons
     * added, and a null input throws before the try block.
     */
    public static String formatAddress(String addr) {
        String address = addr.replaceAll("-", "");
        try {
            if (address.length() == 12) {
                address = address.replaceAll("(..)(?!$)", "$1:");
            }
        } catch (Exception e) {
            Log.d("TmpDevice", "error: " + e.getMessage());
        }
        return address;
    }
    public JSONObject getJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("address", address);
            jsonObject.put("name", name);
            // bluetoothclass is written only when a class is set; type is always written, 0 by
            // default.
            if (bluetoothClass != null)
                jsonObject.put("bluetoothclass", bluetoothClass.getDeviceClass());
            jsonObject.put("type", deviceType);
        } catch (NullPointerException e) {
            Log.d("TmpDevice", "getJSONObject: " + e.getMessage());
        }
        return  jsonObject;
    }
}
