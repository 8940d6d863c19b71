/*
 * Wraps one printer status and serializes it twice: as the status object itself under "statusmsg"
 * and as its numeric getvalue() under "status".
 */
package app.captureid.cidprinterlibrary.notifications;

import app.captureid.cidprinterlibrary.utils.PrinterUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PrinterResult extends ResultClass {
    public final PrinterUtils.PrinterStatus status;

    public PrinterResult(PrinterUtils.PrinterStatus s) {
        status = s;
    }

    public PrinterUtils.PrinterStatus getStatus(){
        return status;
    }
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // The object is stored as given, so its string form is what appears when the JSON is
        // written. The status must be non-null.
        obj.put("statusmsg", status);
        obj.put("status", status.getvalue());
        return obj;
    }
}
