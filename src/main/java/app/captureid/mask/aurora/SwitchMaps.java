package app.captureid.mask.aurora;

import app.captureid.mask.isle.Drift;

import org.captureid.support_v1.KeySupport$LICENSE_RESULT;

/**
 * Lookup tables mapping enum ordinals to switch case indices.
 */
public abstract class SwitchMaps {
    public static final int[] licenseResultMap;
    public static final int[] driftFourMap;
    public static final int[] driftEightMap;
    public static final int[] onyxAsterMap;

    static {
        // Each map is sized to its enum's constant count. Entries not set below stay 0, which no
        // case index uses.
        onyxAsterMap = new int[app.captureid.mask.onyx.Aster.values().length];
        // NoSuchFieldError is caught so that a constant missing at run time leaves its entry at 0.
        // Class initialisation still completes.
        try {
            onyxAsterMap[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            onyxAsterMap[0] = 2;
        } catch (NoSuchFieldError e) {}
        driftEightMap = new int[Drift.beacon(8).length];
        try {
            driftEightMap[7] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            driftEightMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            driftEightMap[3] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            driftEightMap[4] = 4;
        } catch (NoSuchFieldError e) {}
        int[] unusedFour = new int[Drift.beacon(4).length];
        try {
            unusedFour[1] = 1;
        } catch (NoSuchFieldError e) {}
        driftFourMap = new int[Drift.beacon(4).length];
        try {
            driftFourMap[2] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            driftFourMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            driftFourMap[3] = 3;
        } catch (NoSuchFieldError e) {}
        int[] unusedTwo = new int[Drift.beacon(2).length];
        try {
            unusedTwo[1] = 1;
        } catch (NoSuchFieldError e) {}
        // Indexed by ordinal: LICENSE_EVAL_VALID maps to 1 through LICENSE_EXPIRED to 5. Any other
        // result stays 0.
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
