/*
 * Rebuilds the last saved printer as a RemoteDevice from two string entries in the calling
 * activity's own preferences, so it finds only what was stored through that same activity.
 */
package app.captureid.mask.harbor;

import android.app.Activity;
import android.content.Context;

import app.captureid.cidprinterlibrary.connectors.RemoteDevice;

public abstract class PrinterPreferences {

    /**
     * Returns null unless both devicename and deviceaddress are stored non-empty in the activity's
     * private preferences.
     */
    public static RemoteDevice savedDevice(Activity activity) {

        // A missing key reads as the empty string, so an absent entry and a blank one both lead to
        // null.
        if (activity.getPreferences(Context.MODE_PRIVATE).getString("devicename", "").equals("") ||
                activity.getPreferences(Context.MODE_PRIVATE).getString("deviceaddress", "").equals(""))
            return null;

        // Both values are read again here; each was non-empty at the check above.
        return new RemoteDevice(
                (activity).getPreferences(Context.MODE_PRIVATE).getString("devicename", ""),
                (activity).getPreferences(Context.MODE_PRIVATE).getString("deviceaddress", ""));
    }

}
