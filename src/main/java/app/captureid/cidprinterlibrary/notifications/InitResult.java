/*
 * Result listing permission names. The default is an empty array, so the JSON always carries a
 * "permissions" array.
 */
package app.captureid.cidprinterlibrary.notifications;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitResult extends ResultClass {
    public InitResult() {}

    public String[] permissions = {};
    public InitResult(String[] strings) {
        permissions = strings;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("permissions", new JSONArray(permissions));
        return obj;
    }
}
