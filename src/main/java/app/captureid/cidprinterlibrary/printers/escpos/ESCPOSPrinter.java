/*
 * Abstract base for ESC/POS printers that adds no behavior to Printer, only five public
 * single-byte request codes that subclasses and callers can share.
 */
package app.captureid.cidprinterlibrary.printers.escpos;

import app.captureid.cidprinterlibrary.printers.Printer;

public abstract class ESCPOSPrinter extends Printer {
    public static final byte REQ_STATUS = 0x68;
    public static final byte REQ_EXT_STATUS = 0x69;
    public static final byte REQ_STATUS_RESET = 0x4E;
    public static final byte REQ_INFORMATION = 0x76;
    public static final byte REQ_POWER_OFF = 0x70;
}
