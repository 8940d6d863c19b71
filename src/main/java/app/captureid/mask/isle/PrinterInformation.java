package app.captureid.mask.isle;

/**
 * Printer information; Printer.director() builds a fresh instance on every query.
 */
public final class PrinterInformation {
    public String index;
    public String engine;
    public int guard;
    public int handler;
    public int forge;
    public final Firmware anchor;
    public final Firmware beacon;
    public final MediaInformation cipher;
    public final Battery director;
    public final String[] journey;

    public PrinterInformation() {
        // Three string slots, all null until assigned.
        this.journey = new String[3];
        this.anchor = new Firmware();
        this.beacon = new Firmware();
        this.cipher = new MediaInformation();
        this.director = new Battery();
    }
}
