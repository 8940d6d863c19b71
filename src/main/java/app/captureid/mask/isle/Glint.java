package app.captureid.mask.isle;

/**
 * Holds no state; each Iris keeps two instances.
 */
public final class Glint {
}
