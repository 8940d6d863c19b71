/*
 * Base for every result payload. Subclasses supply toJSONObject, and toJSONArray wraps that object
 * in a one-element array. On JSONException it logs the error and returns the array empty.
 */
package app.captureid.cidprinterlibrary.notifications;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResultClass {
    public abstract JSONObject toJSONObject() throws JSONException;
    public JSONArray toJSONArray()
    {
        JSONArray jarray = new JSONArray();
        try
        {
            jarray.put(toJSONObject());
        } catch (JSONException ex)
        {
            Log.d("ResultClass","toJSONArray: " + ex.getMessage());
        }
        return jarray;
    }
}
