package app.captureid.cidprinterlibrary.utils;

import android.util.Log;

public abstract class PrinterUtils {

    // Inches per millimetre, the inverse of MathUtils.INCH
    public static final float INCH_VALUE = 0.0393701F;

    public enum PrinterVendor {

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

        PrinterVendor() {
        }

    }

    /**
     * Declaration order sets ordinal() and values() order, so add new kinds at the end.
     */
    public enum PrinterFileType {


        CONFIG_FILE,
        FONT_FILE;


        PrinterFileType() {
        }

    }

    /**
     * Printer states reported by the drivers; value is the number written to JSON.
     */
    public enum PrinterStatus {
        OK(0),
        BATTERY_NOT_OK(1),
        COVER_OPEN(2),
        OK_STILL_PRINTING(3),
        OK_WAITING_TO_DISPENSE(4),
        PAPER_OUT_BEFORE_PRINT(5),
        PAPER_OUT(6),
        OFFLINE(7),
        MEDIA_ERROR(8),
        STATUS_UNKNOWN(9),
        NO_RESPONSE(10),
        ERROR(11),
        PRINT_HALT(12),
        LABEL_NOT_DETECTED(13),
        COMMAND_FAILED(14),
        CONNECTED(15),
        NO_CONNECTION(16),
        DOWNLOAD_FAILED(17),
        PRINT_FAILED(18),
        TOP_OF_FORM_TIMEOUT(19),
        RIBBON_ERROR(20),
        OVERHEATING(21);

        public final int value;

        PrinterStatus(int value) {
            this.value = value;
        }

        public int getvalue() {
            return value;
        }
    }

    // Strips dashes and, for a 12-digit address, inserts a colon after every pair
    public static String toMacAddress(String mac) {
        // This runs outside the try, so a null address throws to the caller.
        mac = mac.replaceAll("-", "");
        try {
            // The lookahead skips the final pair, so "001a2b3c4d5e" becomes "00:1A:2B:3C:4D:5E".
            if (mac.length() == 12)
                mac = mac.replaceAll("(..)(?!$)", "$1:");
        } catch (Exception e) {
            Log.d("PrinterUtils", "error: " + e.getMessage());
        }
        return mac.toUpperCase();

    }

    // Joins the parts from index "from" on with colons, undoing a split on ':'
    public static String combineMacAddress(String[] parts, int from) {
        StringBuilder mac = new StringBuilder();
        for (int i = from; i < parts.length; i++) {
            if (i > from)
                mac.append(':');
            mac.append(parts[i]);
        }
        return mac.toString();
    }

}
