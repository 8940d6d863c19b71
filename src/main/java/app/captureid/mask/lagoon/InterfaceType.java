/*
 * Names the kinds of connection a printer interface can use.
 */
package app.captureid.mask.lagoon;

public enum InterfaceType {
    BLUETOOTH,
    WIFI,
    LAN,
    SERIAL,
    PARALLEL;

    InterfaceType() {
    }
}
