/*
 * Builds two static lookup tables when the class loads. One maps a shape hint's ordinal, the other
 * an encodation mode number, to a small case index; any entry not set stays 0.
 */
package app.captureid.cidprinterlibrary.encoders.datamatrix;

public abstract class SymbolShapeSwitchMap {
    public static final int[] modeSwitchMap;
    public static final int[] symbolShapeHintMap;

    static {
        symbolShapeHintMap = new int[SymbolShapeHint.values().length];
        try {
            // Only FORCE_SQUARE and FORCE_RECTANGLE get indexes, so every other hint maps to 0.
            symbolShapeHintMap[SymbolShapeHint.FORCE_SQUARE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            symbolShapeHintMap[SymbolShapeHint.FORCE_RECTANGLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // The indexes are the mode numbers the encoders use: 0 ASCII, 1 C40, 2 Text, 3 X12, 4
        // EDIFACT, 5 Base 256.
        modeSwitchMap = new int[EncodationModes.values(6).length];
        try {
            modeSwitchMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            modeSwitchMap[5] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            modeSwitchMap[1] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            modeSwitchMap[2] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            modeSwitchMap[3] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            modeSwitchMap[4] = 6;
        } catch (NoSuchFieldError e) {}
    }
}
