/*
 * Reports a license check outcome as JSON containing only the status's numeric code.
 */
package app.captureid.cidprinterlibrary.notifications;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseResult extends ResultClass {

    public enum LicenseStatus
    {
        /**
         * Codes are explicit, 1 to 5, so reordering the constants does not change the serialized
         * numbers.
         */
        LICENSE_INVALID(1),
        LICENSE_VALID(2),
        LICENSE_EVAL_INVALID(3),
        LICENSE_EVAL_VALID(4),
        LICENSE_EXPIRED(5);
        public final int value;

        LicenseStatus(int val)
        {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }
    public LicenseResult(LicenseStatus status)
    {
        this.status = status;
    }
    public final LicenseStatus status;

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // The status must be non-null here, or getValue() throws NullPointerException.
        obj.put("status", status.getValue());
        return obj;
    }
}
