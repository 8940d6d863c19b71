/*
 * Maps a model name to a numeric code by exact, case-sensitive comparison against two accepted
 * names.
 */
package app.captureid.mask.jigsaw;

public abstract class ModelCodes {
    // Model code for a model name
    public static int parseModel(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (name.equals("UNKNOWN")) {
            return 1;
        }
        if (name.equals("XM7_20")) {
            return 2;
        }
        // Any other non-null name throws IllegalArgumentException, while null throws
        // NullPointerException before any comparison.
        throw new IllegalArgumentException("No enum constant app.captureid.cidprinterlibrary.printers.bixolon.BixolonPrinter.BixolonPrinterModel."
                .concat(name));
    }
}
