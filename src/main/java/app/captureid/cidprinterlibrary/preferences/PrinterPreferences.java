/*
 * Saves and restores the last connected printer's name and address in the calling Activity's
 * private preferences, under the keys devicename and deviceaddress. Each call to getPreferences
 * reads the same per-Activity store, so a device saved from one Activity is read back only through
 * that same Activity.
 */
package app.captureid.cidprinterlibrary.preferences;

import android.app.Activity;
import android.content.SharedPreferences;

import app.captureid.cidprinterlibrary.connectors.RemoteDevice;

public class PrinterPreferences {
    public static RemoteDevice getLastConnectedDevice(Activity activity) {
        // A device is rebuilt only when both keys hold non-empty strings, so a missing or blank
        // name or address yields null.
        if (!activity.getPreferences(Activity.MODE_PRIVATE).getString("devicename", "").equals("") && !activity.getPreferences(Activity.MODE_PRIVATE).getString("deviceaddress", "").equals("") )
            return new RemoteDevice(activity.getPreferences(Activity.MODE_PRIVATE).getString("devicename", ""), activity.getPreferences(Activity.MODE_PRIVATE).getString("deviceaddress", ""));
        else
            return null;
    }

    public static void setLastConnectedDevice(Activity activity, RemoteDevice device) {
        // The device must not be null; its name and address are written together in one edit.
        SharedPreferences.Editor prefs = activity.getPreferences(Activity.MODE_PRIVATE).edit();
        prefs.putString("devicename", device.getName());
        prefs.putString("deviceaddress", device.getAddress());
        // apply commits in the background, so a read straight after still sees the new values
        // through the same preferences object.
        prefs.apply();
    }
}
