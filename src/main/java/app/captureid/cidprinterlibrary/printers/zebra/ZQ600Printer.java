/*
 * Abstract model-specific printer type under the mobile base, with no members.
 */
package app.captureid.cidprinterlibrary.printers.zebra;

public abstract class ZQ600Printer extends ZEBRAMobilePrinter {

}
