/*
 * Result type whose constructor accepts a printer status but keeps nothing from it.
 */
package app.captureid.cidprinterlibrary.notifications;

import app.captureid.cidprinterlibrary.utils.PrinterUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusResult extends ResultClass {
    public StatusResult(PrinterUtils.PrinterStatus status){

    }
    @Override
    public JSONObject toJSONObject() throws JSONException {
        return null;
    }
}
