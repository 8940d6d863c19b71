package app.captureid.mask.nova;

import app.captureid.mask.isle.Printer;

/**
 * Abstract, so only subclasses are created; it adds a static handler field to Printer.
 */
public abstract class Aster extends Printer {

    public static int handler;


    public Aster() {
    }

}
