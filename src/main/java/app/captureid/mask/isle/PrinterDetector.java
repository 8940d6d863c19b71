/*
 * Turns a connected Bluetooth device into a numeric printer model code. getVendor tests the remote
 * device name for known substrings. When none match, it lets vendorForAddress match the address
 * prefix, but only for devices of the imaging or uncategorized major class.
 */
package app.captureid.mask.isle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.ArrayList;
import java.util.Arrays;

public final class PrinterDetector {

    public final BluetoothSocket socket;

    /**
     * Keeps the socket whose remote device getVendor() inspects.
     */
    public PrinterDetector(BluetoothSocket socket) {
        this.socket = socket;
    }

    // Model code from the first three bytes of the Bluetooth address
    public static int vendorForAddress(String address){
        ArrayList<String> zebraMac = new ArrayList<>(Arrays.asList(new String[]{
                "00:17:E9",
                "00:18:2F",
                "B0:B4:48",
                "F0:A3:B2",
                "64:E0:03",
                "84:25:3F"
        }));
        ArrayList<String> sewooMac = new ArrayList<>(Arrays.asList(new String[]{
                "F8:8A:5E", "48:A4:93"
        }));
        // Upper-casing lets "00:17:e9:12:34:56" match "00:17:E9". An address shorter than eight
        // characters throws StringIndexOutOfBoundsException. The six-prefix list gives 5, the
        // two-prefix list gives 3, and anything else gives 1.
        String subAddress = address.substring(0,8).toUpperCase();
        if(zebraMac.contains(subAddress)) {
            return 5;
        }
        if(sewooMac.contains(subAddress))
            return 3;
        return 1;
    }

    public final int getVendor(){
       int printerModel = 1;
        // The name tests run in this order and the first match wins, so a name holding two of the
        // substrings gets the earlier code.
        if(socket.getRemoteDevice().getName().toUpperCase().contains("SATO")){
            printerModel = 2;
        }else if(socket.getRemoteDevice().getName().toUpperCase().contains("PC23")){
            printerModel = 4;
        }else if(socket.getRemoteDevice().getName().toUpperCase().contains("INTERMEC")){
            printerModel = 5;
        }else if (socket.getRemoteDevice().getName().toUpperCase().contains("MTP-2")){
            printerModel = 6;
        }else if (socket.getRemoteDevice().getName().toUpperCase().contains("XM7")){
            printerModel = 8;
        }else{
            BluetoothDevice printer = socket.getRemoteDevice();
            // 1536 and 7936 are Android's imaging and uncategorized major device classes; a device
            // of any other class keeps code 1.
            if(printer.getBluetoothClass().getMajorDeviceClass() == 1536 || printer.getBluetoothClass().getMajorDeviceClass() == 7936){
                if(printer.getBluetoothClass().getDeviceClass() != 1664)
                    printerModel = vendorForAddress(printer.getAddress());
                else
                    printerModel = vendorForAddress(printer.getAddress());
            }
        }
        // A code of 1 means nothing matched, and turning it into 7 keeps the result within 2 to 8.
        if(printerModel == 1)
            printerModel = 7;
        return printerModel;
    }
}
