package app.captureid.mask.echo;

import android.app.Activity;

import app.captureid.mask.comet.PrinterLibraryBase;

/**
 * Adds nothing to comet.PrinterLibraryBase; it only passes the activity on.
 */
public final class Aster extends PrinterLibraryBase {

    public Aster(Activity activity) {
        super(activity);
    }

}
