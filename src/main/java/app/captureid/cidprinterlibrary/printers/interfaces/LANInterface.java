/*
 * Abstract LAN variant that adds nothing, so a concrete subclass must still implement disconnect.
 */
package app.captureid.cidprinterlibrary.printers.interfaces;

public abstract class LANInterface extends Interface {

}
