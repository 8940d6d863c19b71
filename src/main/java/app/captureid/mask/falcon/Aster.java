/*
 * Exception that carries an arbitrary value, always with the message "detectOldModels".
 */
package app.captureid.mask.falcon;

public final class Aster extends Exception {
    public final Object value;

    public Aster(Object object) {
        super("detectOldModels");
        this.value = object;
    }
}
