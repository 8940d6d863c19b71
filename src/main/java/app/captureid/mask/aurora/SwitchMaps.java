/*
 * Builds, once at class load, arrays that turn enum ordinals into case numbers starting at 1, for
 * use by switch statements. Each array is sized to its enum's value count, so an ordinal with no
 * entry reads 0 and matches no numbered case. Every assignment has its own catch of
 * NoSuchFieldError. For the licenseResultMap entries, this means a constant missing at run time
 * leaves only its slot at 0 and does not stop class initialization.
 */
package app.captureid.mask.aurora;

import app.captureid.mask.isle.EnumUnboxingUtility;

import org.captureid.support_v1.KeySupport$LICENSE_RESULT;

/**
 * Lookup tables mapping enum ordinals to switch case indices.
 */
public abstract class SwitchMaps {
    public static final int[] licenseResultMap;
    public static final int[] unboxedFourMap;
    public static final int[] unboxedEightMap;
    public static final int[] onyxAsterMap;

    static {
        // Aster ordinal 1 maps to case 1 and ordinal 0 to case 2; other ordinals, if any, stay 0.
        onyxAsterMap = new int[app.captureid.mask.onyx.Aster.values().length];
        try {
            onyxAsterMap[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            onyxAsterMap[0] = 2;
        } catch (NoSuchFieldError e) {}
        // Ordinals 7, 1, 3 and 4 map to cases 1 to 4. The length from values(8) must exceed 7, or
        // static initialization fails with ArrayIndexOutOfBoundsException.
        unboxedEightMap = new int[EnumUnboxingUtility.values(8).length];
        try {
            unboxedEightMap[7] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            unboxedEightMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            unboxedEightMap[3] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            unboxedEightMap[4] = 4;
        } catch (NoSuchFieldError e) {}
        int[] unusedFour = new int[EnumUnboxingUtility.values(4).length];
        try {
            unusedFour[1] = 1;
        } catch (NoSuchFieldError e) {}
        // Ordinals 2, 1 and 3 map to cases 1, 2 and 3, while ordinal 0 stays 0.
        unboxedFourMap = new int[EnumUnboxingUtility.values(4).length];
        try {
            unboxedFourMap[2] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            unboxedFourMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            unboxedFourMap[3] = 3;
        } catch (NoSuchFieldError e) {}
        int[] unusedTwo = new int[EnumUnboxingUtility.values(2).length];
        try {
            unusedTwo[1] = 1;
        } catch (NoSuchFieldError e) {}
        // For example, LICENSE_VALID's slot holds 2, so a switch on
        // licenseResultMap[result.ordinal()] takes its second case for a valid license.
        licenseResultMap = new int[KeySupport$LICENSE_RESULT.values().length];
        try {
            licenseResultMap[KeySupport$LICENSE_RESULT.LICENSE_EVAL_VALID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            licenseResultMap[KeySupport$LICENSE_RESULT.LICENSE_VALID.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            licenseResultMap[KeySupport$LICENSE_RESULT.LICENSE_EVAL_INVALID.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            licenseResultMap[KeySupport$LICENSE_RESULT.LICENSE_INVALID.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            licenseResultMap[KeySupport$LICENSE_RESULT.LICENSE_EXPIRED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
