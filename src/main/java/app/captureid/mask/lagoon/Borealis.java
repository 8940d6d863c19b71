package app.captureid.mask.lagoon;

/**
 * Declaration order fixes ordinal(), so keep it if ordinals are stored or compared.
 */
public enum Borealis {
    BLUETOOTH,
    WIFI,
    LAN,
    SERIAL,
    PARALLEL;

    Borealis() {
    }
}
