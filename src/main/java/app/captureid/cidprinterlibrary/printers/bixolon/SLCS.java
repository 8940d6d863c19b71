package app.captureid.cidprinterlibrary.printers.bixolon;

public class SLCS {
    /**
     * Each value is a query line for the printer, in the form of the status query "^cp" that
     * getStatus sends, ending in CR LF. updatePrinterInformation sends them in declaration order
     * and reads the first reply line of each.
     */
    public enum CapabilityRequest {
        MODELNAME("^PI0\r\n"),
        FIRMWARE("^PI1\r\n"),
        TPH_TEMPERATURE("^PI2\r\n"),
        MOTOR_TEMPERATURE("^PI3\r\n"),
        BOARD_TEMPERATURE("^PI4\r\n"),
        BATTERY("^PI5\r\n");

        public final String value;

        CapabilityRequest(String value) {
            this.value = value;
        }

        public byte[] getValue() {
            return value.getBytes();
        }
    }
}
