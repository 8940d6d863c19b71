/*
 * Maps type codes 1 to 4 to newline-terminated SYSVAR query lines; any other code reaches throw
 * null, which raises a NullPointerException.
 */
package app.captureid.mask.kepler;

/*
 * Printer system variable queries, selected by detail type.
 */

public abstract class SysvarCommands {
    public static String sysvarQuery(int type){
        switch (type){
            case 1: return "? SYSVAR(21)\n";
            case 2: return "? SYSVAR(22)\n";
            case 3: return  "? SYSVAR(20)\n";
            case 4: return  "? SYSVAR(46)\n";
            default: throw null;
        }
    }
}
