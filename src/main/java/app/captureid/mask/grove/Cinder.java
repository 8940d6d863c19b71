package app.captureid.mask.grove;

/**
 * Styles for Drift; only DOT_MATRIX produces bytes there.
 */
public enum Cinder {
    DOT_MATRIX,
    VERTICAL_LINES,
    HORIZONTAL_LINES;

    private Cinder() {
    }
}
