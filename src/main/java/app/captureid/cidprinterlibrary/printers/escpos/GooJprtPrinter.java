package app.captureid.cidprinterlibrary.printers.escpos;

/**
 * Provides a Goo Jprt printer connection.
 */
public abstract class GooJprtPrinter extends ESCPOSPrinter {
}
