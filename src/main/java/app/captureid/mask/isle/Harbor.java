package app.captureid.mask.isle;

public final class Harbor {
    public int anchor;
    public int beacon;

    /**
     * Both fields start at zero; each Iris keeps one instance.
     */
    public Harbor() {
        this.anchor = 0;
        this.beacon = 0;
    }
}
