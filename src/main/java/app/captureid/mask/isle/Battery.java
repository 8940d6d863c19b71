package app.captureid.mask.isle;

public final class Battery {
    /**
     * Battery level written by Printer's battery parser; it stays 0 until parsed.
     */
    public int remaining = 0;
}
