package app.captureid.mask.isle;

/**
 * Printer information; Cinder.director() builds a fresh instance on every query.
 */
public final class Iris {
    public String index;
    public String engine;
    public int guard;
    public int handler;
    public int forge;
    public final Glint anchor;
    public final Glint beacon;
    public final Harbor cipher;
    public final Fable director;
    public final String[] journey;

    public Iris() {
        // Three string slots, all null until assigned.
        this.journey = new String[3];
        this.anchor = new Glint();
        this.beacon = new Glint();
        this.cipher = new Harbor();
        this.director = new Fable();
    }
}
