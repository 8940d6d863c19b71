/*
 * Builds a table, indexed by Fingerprint.CapabilityRequest ordinal, that maps HEAD_DENSITY,
 * HEAD_DOTS, PAPER_TYPE and PAPER_LOW_SENSOR to case numbers 1 to 4, with every other constant
 * left at 0. Each entry sits in its own try, so a NoSuchFieldError for one constant leaves only
 * that slot at 0.
 */
package app.captureid.cidprinterlibrary.printers.honeywell;

public abstract class CapabilityRequestSwitchMap {
    public static final int[] capabilityRequestMap;

    static {
        capabilityRequestMap = new int[Fingerprint.CapabilityRequest.values().length];
        try {
            capabilityRequestMap[Fingerprint.CapabilityRequest.HEAD_DENSITY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            capabilityRequestMap[Fingerprint.CapabilityRequest.HEAD_DOTS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            capabilityRequestMap[Fingerprint.CapabilityRequest.PAPER_TYPE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            capabilityRequestMap[Fingerprint.CapabilityRequest.PAPER_LOW_SENSOR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
