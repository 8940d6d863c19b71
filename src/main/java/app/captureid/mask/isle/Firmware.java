package app.captureid.mask.isle;

/**
 * Holds no state; each PrinterInformation keeps two instances.
 */
public final class Firmware {
}
