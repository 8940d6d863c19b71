package app.captureid.cidprinterlibrary.printers.zebra;

import app.captureid.cidprinterlibrary.printers.Printer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class ZEBRAPrinter
 * Includes MAC address vendor of known mobile printers along with constants.
 */
public abstract class ZEBRAPrinter extends Printer {

    // Byte when communicating with Zebra printer to know the status of the printer
    public static final byte REQ_STATUS = 0x68;
    // Byte when communicating with Zebra printer to know extended status of the printer
    public static final byte REQ_EXT_STATUS = 0x69;
    // Byte when communicating with Zebra printer to reset the status
    public static final byte REQ_STATUS_RESET = 0x4E;
    // Byte when communicating with Zebra printer to get information of the printer
    public static final byte REQ_INFORMATION = 0x76;
    // Byte when communicating with Zebra printer to power off the printer
    public static final byte REQ_POWER_OFF = 0x70;

    /**
     * Gets the vendor MAC addresses of the known Zebra mobile printers.
     * @return an single-dimension array list in a string format of the MAC address vendor.
     */
    public static ArrayList<String> VendorMACAddresses() {
        // Each entry is a three-octet vendor prefix in upper-case, colon-separated form.
        String[] vendorMACs = new String[] {"F8:8A:5E",
                "48:A4:93"};

        // Copied into a new ArrayList so callers can add or remove entries; the list from
        // Arrays.asList alone is fixed-size.
        return new ArrayList<>(Arrays.asList(vendorMACs));
    }


    /**
     * This object holds the ZEBRA Mobile Printer Type selection values.
     */
    public enum ZEBRAPrinterType {
        /**
         * value is the numeric selection code for each model, starting at 1.
         */
        ZQ600(0x01),
        ZQ200(0x02);

        public final int value;

        ZEBRAPrinterType(int value) {
            this.value = value;
        }
    }

    /**
     * This object holds the ZEBRA Mobile Printer Status Return Byte Values.
     */
    public enum ZebraPrinterStatusByte {
        RESET(0x16),
        /**
         * BATTERY through BUSY are single-bit masks, so several can be tested in one status byte.
         */
        BATTERY(0x08),
        PAPER(0x04),
        COVER(0x02),
        BUSY(0x01);

        public final int value;

        ZebraPrinterStatusByte(int value) {
            this.value = value;
        }

        public int getvalue() {
            return value;
        }
    }
}
