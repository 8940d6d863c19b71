/*
 * Wraps a list of discovered Printer objects. The no-argument constructor starts with an empty
 * ArrayList, while the other constructor and setDeviceList store whatever list is given, including
 * null.
 */
package app.captureid.cidprinterlibrary.notifications;

import app.captureid.cidprinterlibrary.printers.Printer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverResult extends ResultClass {

    public DiscoverResult(List<Printer> list)
    {
        if (list != null) {
            list.size();
        }
        deviceList = list;
    }
    public DiscoverResult() {
        deviceList = new ArrayList<Printer>();
    }

    public List deviceList;
    /**
     * The stored list must be an ArrayList (or null), otherwise this cast throws
     * ClassCastException.
     */
    public ArrayList<Printer> getDeviceList() {
        return (ArrayList)deviceList;
    }
    public void setDeviceList(List<Printer> list) {
        if (list != null) {
            list.size();
        }
        deviceList = list;
    }


    @Override
    public JSONObject toJSONObject() throws JSONException {
        return null;
    }
}
