package app.captureid.mask.lagoon;

/**
 * close() must release every connection a subclass holds open.
 */
public abstract class Interface {
    // closes all ongoing connections to the Printer
    public abstract void close();
}
