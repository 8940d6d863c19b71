/*
 * Describes a remote device by name and converted address and serializes both to JSON; type 0 and
 * a null network socket are what this class reports.
 */
package app.captureid.cidprinterlibrary.connectors;

import android.util.Log;

import app.captureid.cidprinterlibrary.utils.PrinterUtils;

import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDevice {
    protected String _address;
    protected String _name;

    protected int _type = 0;

    public RemoteDevice(String name, String address)
    {
        _name       = name;
        // The address is stored only after PrinterUtils.toMacAddress has converted it, so
        // getAddress returns the converted form.
        _address    = PrinterUtils.toMacAddress(address);
    }

    public String getAddress()
    {
        return _address;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public int getDeviceType() {
        return _type;
    }

    public Socket getNetworkSocket() {
        return null;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsondevice = new JSONObject();
        // A NullPointerException while filling the object is logged and the object is still
        // returned, possibly without both keys.
        try {
            jsondevice.put("address",_address);
            jsondevice.put("name",_name);
        }
        catch (NullPointerException ex){
            Log.d("RemoteDevice","toJSONObject: " + ex.getMessage());
        }

        return jsondevice;
    }
}
