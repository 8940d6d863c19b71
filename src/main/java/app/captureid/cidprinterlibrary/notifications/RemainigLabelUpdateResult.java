/*
 * Carries an integer count named remaining and renders it through the ResultClass toJSONObject
 * contract as a one-key JSON object, for example {"remaining": 12} when built with 12.
 */
package app.captureid.cidprinterlibrary.notifications;

import org.json.JSONException;
import org.json.JSONObject;

public class RemainigLabelUpdateResult extends ResultClass {

    public final int remaining;

    public RemainigLabelUpdateResult(int remaining) {
        this.remaining = remaining;
    }

    public int getRemaining() {
        return remaining;
    }

    @Override
    public final JSONObject toJSONObject() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("remaining", remaining);
        return data;
    }
}
