/*
 * Result carrying an uploaded file name, serialized as {"filename": ...}.
 */
package app.captureid.cidprinterlibrary.notifications;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadResult extends ResultClass {
    public final String filename;

    public FileUploadResult(String filename) {
        this.filename = filename;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("filename", filename);
        return obj;
    }
}
