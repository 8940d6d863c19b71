/*
 * Converts an exact, case-sensitive model name to a code: UNKNOWN 1, PC23D 2, PF4i 3, PM43C 4. Any
 * other name throws IllegalArgumentException, and null throws NullPointerException.
 */
package app.captureid.mask.kepler;

public abstract class ModelCodes {

	public static int parseModel(String name) {
		if (name != null) {
			if(name.equals("UNKNOWN")){
				return 1;
			}else if(name.equals("PC23D")){
				return 2;
			}else if(name.equals("PF4i")){
				return 3;
			}else if(name.equals("PM43C")){
				return 4;
			}
			throw new IllegalArgumentException("No enum constant app.captureid.cidprinterlibrary.printers.honeywell.HoneywellPrinter.HoneywellPrinterModel.".concat(name));
		} else {
			throw new NullPointerException("Name is null");
		}
	}

}
