package app.captureid.mask.echo;

import android.app.Activity;

import app.captureid.mask.comet.Cinder;

/**
 * Adds nothing to comet.Cinder; it only passes the activity on.
 */
public final class Aster extends Cinder {

    public Aster(Activity activity) {
        super(activity);
    }

}
