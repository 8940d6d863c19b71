/*
 * Abstract intermediate printer type below ZEBRAPrinter that declares no members itself.
 */
package app.captureid.cidprinterlibrary.printers.zebra;

public abstract class ZEBRAMobilePrinter extends ZEBRAPrinter {

}
