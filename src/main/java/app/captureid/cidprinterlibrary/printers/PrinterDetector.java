/*
 * Guesses the vendor of a Bluetooth printer from the socket's remote device, first by name and
 * then by device class and address prefix. Name matches are case-insensitive and are tried in a
 * fixed order. When nothing matches, the device is treated as ESC/POS.
 */
package app.captureid.cidprinterlibrary.printers;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothSocket;

import app.captureid.cidprinterlibrary.CIDPrinter;
import app.captureid.cidprinterlibrary.printers.honeywell.HoneywellPrinter;
import app.captureid.cidprinterlibrary.printers.zebra.ZEBRAPrinter;

public class PrinterDetector {
    public BluetoothSocket socket;
    /**
     * Stores nothing, so socket stays null and getVendor works only on instances built from a
     * socket.
     */
    public PrinterDetector(String mac) {

    }
    public PrinterDetector(BluetoothSocket socket ) {
        this.socket =socket;
    }
    /**
     * Each constant carries a display string; only ESCPOS differs from its constant name.
     */
    public enum Vendor {
        UNKNOWN("UNKNOWN"),
        SATO("SATO"),
        ZEBRA("ZEBRA"),
        HONEYWELL("HONEYWELL"),
        INTERMEC("INTERMEC"),
        GOOJPRT("GOOJPRT"),
        ESCPOS("ESC/POS"),
        BIXOLON("BIXOLON");
        public final String _value;
        Vendor(String value) {_value = value;}
    }

    /**
     * The first name check that matches wins, e.g. a device named "sato pc23" becomes SATO, not
     * HONEYWELL.
     */
    public Vendor getVendor() {
        String name = socket.getRemoteDevice().getName().toUpperCase();
        if (name.contains("SATO"))
            return Vendor.SATO;
        else if (name.contains("PC23"))
            return Vendor.HONEYWELL;
        else if (name.contains("INTERMEC"))
            return Vendor.INTERMEC;
        else if (name.contains("MTP-2"))
            return Vendor.GOOJPRT;
        else if (name.contains("XM7"))
            return Vendor.BIXOLON;
        else {
            Vendor vendor = Vendor.UNKNOWN;
            // The address prefix is checked only for IMAGING or UNCATEGORIZED major classes; both
            // branches below run the same lookup.
            if (socket.getRemoteDevice().getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING ||
                    socket.getRemoteDevice().getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED) {
                if (socket.getRemoteDevice().getBluetoothClass().getDeviceClass() == CIDPrinter.BLUETOOTH_PRINTER) { // imaging printer
                    String mac = socket.getRemoteDevice().getAddress();
                    // The first 8 characters of the address, upper-cased, are matched against each
                    // vendor's prefix list, Honeywell's list before Zebra's. A Honeywell match
                    // maps to INTERMEC.
                    if (HoneywellPrinter.VendorMACAddresses().contains(mac.substring(0, 8).toUpperCase())) {
                        vendor = Vendor.INTERMEC;
                    } else if (ZEBRAPrinter.VendorMACAddresses().contains(mac.substring(0, 8).toUpperCase())) {
                        vendor = Vendor.ZEBRA;
                    }
                } else {
                    String mac = socket.getRemoteDevice().getAddress();
                    if (HoneywellPrinter.VendorMACAddresses().contains(mac.substring(0, 8).toUpperCase())) {
                        vendor = Vendor.INTERMEC;
                    } else if (ZEBRAPrinter.VendorMACAddresses().contains(mac.substring(0, 8).toUpperCase())) {
                        vendor = Vendor.ZEBRA;
                    }
                }
            }
            // Any device not matched above, including other device classes, falls back to ESCPOS,
            // so this method never returns UNKNOWN.
            if (vendor == Vendor.UNKNOWN) {
                vendor = Vendor.ESCPOS;
            }
            return vendor;
        }
    }
}
