package app.captureid.cidprinterlibrary.encoders.datamatrix;

/**
 * Enumeration for DataMatrix symbol shape requirements.
 */
public enum SymbolShapeHint
{
    /** No Preference*/
    FORCE_NONE,
    /** Desired Square*/
    FORCE_SQUARE,
    /** Desired Rectangle*/
    FORCE_RECTANGLE;
}
