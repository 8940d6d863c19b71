package app.captureid.mask.onyx;

/**
 * Declaration order sets ordinal() and values() order, so add new kinds at the end.
 */
public enum Aster {


    CONFIG_FILE,
    FONT_FILE;


    Aster() {
    }

}
