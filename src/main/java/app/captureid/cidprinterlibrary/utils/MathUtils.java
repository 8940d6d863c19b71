package app.captureid.cidprinterlibrary.utils;

/**
 * Holds unit conversion constants; INCH is millimetres per inch.
 */
public class MathUtils {

    // Inches to millimeter value
    public static final float INCH = 25.4F;

}
