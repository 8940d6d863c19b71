/*
 * Plain data record: the constructor creates every final part, so anchor, beacon,
 * mediaInformation, battery and journey are never null, while the name, address and number fields
 * start as null or 0 until set.
 */
package app.captureid.mask.isle;

/**
 * Printer information; Printer.updatePrinterInformation() builds a fresh instance on every query.
 */
public final class PrinterInformation {
    public String wlanAddress;
    public String modelName;
    public int dotsPerMillimeter;
    public int printheadDots;
    public int dpi;
    public final Firmware anchor;
    public final Firmware beacon;
    public final MediaInformation mediaInformation;
    public final Battery battery;
    /**
     * Fixed at three slots, each null until written.
     */
    public final String[] journey;

    public PrinterInformation() {
        this.journey = new String[3];
        this.anchor = new Firmware();
        this.beacon = new Firmware();
        this.mediaInformation = new MediaInformation();
        this.battery = new Battery();
    }
}
