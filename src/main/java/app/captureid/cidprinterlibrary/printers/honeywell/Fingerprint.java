/*
 * Holds the capability query strings that HoneywellPrinter.queryCapabilities sends and then strips
 * from replies, plus a status enum whose constants all carry an empty value.
 */
package app.captureid.cidprinterlibrary.printers.honeywell;

public class Fingerprint {
    public enum CapabilityRequest {
        HEAD_DENSITY("? SYSVAR(21)\n"),
        HEAD_DOTS("? SYSVAR(22)\n"),
        PAPER_TYPE("? SYSVAR(20)\n"),
        PAPER_LOW_SENSOR("? SYSVAR(46)\n");

        public final String value;

        CapabilityRequest(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
    public enum StatusRequest {
        STATUS_OK,
        STATUS_COVER_OPEN,
        STATUS_LABEL_NOT_REMOVED,
        STATUS_OUT_OF_PAPER;

        public final String value;

        /**
         * No constant passes any text, so getValue returns an empty string for every status.
         */
        StatusRequest() {
            value = "";
        }

        public String getValue() {
            return value;
        }
    }
}
