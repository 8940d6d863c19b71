/*
 * Maps a printer model name to an integer code: UNKNOWN gives 1, MB200i 2, PW208NX 3 and CT4LX 4.
 * Matching is exact and case-sensitive. Null throws NullPointerException and any other name throws
 * IllegalArgumentException.
 */
package app.captureid.mask.meadow;

public abstract class ModelCodes {

    public static int parseModel(String printer_model) {
        if (printer_model == null) {
            throw new NullPointerException("Name is null");
        }
        if (printer_model.equals("UNKNOWN")) {
            return 1;
        }
        if (printer_model.equals("MB200i")) {
            return 2;
        }
        if (printer_model.equals("PW208NX")) {
            return 3;
        }
        if (printer_model.equals("CT4LX")) {
            return 4;
        }
        throw new IllegalArgumentException("No enum constant app.captureid.cidprinterlibrary.printers.sato.SATOPrinter.SATOPrinterModel." + printer_model);
    }

}
