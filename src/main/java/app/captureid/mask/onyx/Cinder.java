package app.captureid.mask.onyx;

public enum Cinder {

    /**
     * UNKNOWN has ordinal zero; reordering these constants changes every ordinal() value.
     */
    UNKNOWN,
    ZEBRA,
    SATO,
    HONEYWELL,
    GOOJPRT,
    ESCPOS,
    BIXOLON;

    Cinder() {
    }

}
