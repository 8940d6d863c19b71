package app.captureid.mask.grove;

/**
 * Styles for ReferenceLabel; only DOT_MATRIX produces bytes there.
 */
public enum ReferenceLabelType {
    DOT_MATRIX,
    VERTICAL_LINES,
    HORIZONTAL_LINES;

    private ReferenceLabelType() {
    }
}
