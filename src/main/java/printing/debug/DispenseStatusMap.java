/*
 * Builds a static table from PrinterStatus ordinal to case numbers 1 through 7, filled once at
 * class initialization. Callers read printerStatusMap[status.ordinal()] and switch on the result,
 * with OK_WAITING_TO_DISPENSE numbered 2 and OK_STILL_PRINTING 3.
 */
package printing.debug;

import app.captureid.cidprinterlibrary.utils.PrinterUtils;

public abstract class DispenseStatusMap {
    public static final int[] printerStatusMap;

    // Maps PrinterStatus ordinals to switch case indices.
    static {
        // The array is sized from values(), so every ordinal is a valid index. Any status not
        // assigned below reads 0.
        printerStatusMap = new int[PrinterUtils.PrinterStatus.values().length];
        // Each assignment has its own try, so a missing constant skips only its slot instead of
        // failing class initialization.
        try {
            printerStatusMap[PrinterUtils.PrinterStatus.OK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            printerStatusMap[PrinterUtils.PrinterStatus.OK_WAITING_TO_DISPENSE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            printerStatusMap[PrinterUtils.PrinterStatus.OK_STILL_PRINTING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            printerStatusMap[PrinterUtils.PrinterStatus.BATTERY_NOT_OK.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            printerStatusMap[PrinterUtils.PrinterStatus.COVER_OPEN.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            printerStatusMap[PrinterUtils.PrinterStatus.PAPER_OUT_BEFORE_PRINT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            printerStatusMap[PrinterUtils.PrinterStatus.PAPER_OUT.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
    }
}
