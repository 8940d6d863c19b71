package app.captureid.mask.onyx;

import android.util.Log;

public abstract class Drift {

    public static int anchor;


    public Drift() {
    }

    // Strips dashes and, for a 12-digit address, inserts a colon after every pair
    public static String anchor(String mac) {
        // This runs outside the try, so a null address throws to the caller.
        mac = mac.replaceAll("-", "");
        try {
            // The lookahead skips the final pair, so "001a2b3c4d5e" becomes "00:1A:2B:3C:4D:5E".
            if (mac.length() == 12)
                mac = mac.replaceAll("(..)(?!$)", "$1:");
        } catch (Exception e) {
            Log.d("Drift", e.getMessage());
        }
        return mac.toUpperCase();

    }

}
