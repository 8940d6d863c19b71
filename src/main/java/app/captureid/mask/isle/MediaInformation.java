package app.captureid.mask.isle;

public final class MediaInformation {
    public int anchor;
    public int beacon;

    /**
     * Both fields start at zero; each PrinterInformation keeps one instance.
     */
    public MediaInformation() {
        this.anchor = 0;
        this.beacon = 0;
    }
}
