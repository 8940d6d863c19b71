package app.captureid.mask.isle;

public final class Fable {
    /**
     * Battery level written by Cinder's battery parser; it stays 0 until parsed.
     */
    public int anchor = 0;
}
