/*
 * Builds a static table from PrinterStatus ordinal to case numbers 1 through 9, filled once when
 * the class initializes. Code looks up printerStatusMap[status.ordinal()] and switches on that
 * number.
 */
package printing.status;

import app.captureid.cidprinterlibrary.utils.PrinterUtils;

public abstract class PrinterStatusMap {
    public static final int[] printerStatusMap;

    // Maps PrinterStatus ordinals to switch case indices.
    static {
        // Length equals the number of enum constants, so any ordinal indexes safely. Statuses not
        // assigned below map to 0.
        printerStatusMap = new int[PrinterUtils.PrinterStatus.values().length];
        // Each entry sits in its own try, so a constant missing at run time only leaves that slot
        // 0 and class loading still succeeds.
        try {
            printerStatusMap[PrinterUtils.PrinterStatus.OK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            printerStatusMap[PrinterUtils.PrinterStatus.BATTERY_NOT_OK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            printerStatusMap[PrinterUtils.PrinterStatus.COVER_OPEN.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            printerStatusMap[PrinterUtils.PrinterStatus.OK_STILL_PRINTING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            printerStatusMap[PrinterUtils.PrinterStatus.OK_WAITING_TO_DISPENSE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            printerStatusMap[PrinterUtils.PrinterStatus.PAPER_OUT_BEFORE_PRINT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            printerStatusMap[PrinterUtils.PrinterStatus.PAPER_OUT.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            // OFFLINE and MEDIA_ERROR take 8 and 9. DispenseStatusMap has no entries for them, so
            // in that table they read 0.
            printerStatusMap[PrinterUtils.PrinterStatus.OFFLINE.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            printerStatusMap[PrinterUtils.PrinterStatus.MEDIA_ERROR.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
    }
}
