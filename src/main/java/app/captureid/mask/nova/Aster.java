package app.captureid.mask.nova;

import app.captureid.mask.isle.Cinder;

/**
 * Abstract, so only subclasses are created; it adds a static handler field to Cinder.
 */
public abstract class Aster extends Cinder {

    public static int handler;


    public Aster() {
    }

}
