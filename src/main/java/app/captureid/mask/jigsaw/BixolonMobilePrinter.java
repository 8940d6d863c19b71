/*
 * Adds printing to BixolonPrinter. sendData asks the printer for its status first. Only for two
 * status ordinals does it convert the job with CPL2ZPL and write it over the Bluetooth interface.
 * The other listed statuses are only reported to listeners, and any remaining status is ignored.
 */
package app.captureid.mask.jigsaw;

import android.bluetooth.BluetoothSocket;

import app.captureid.cidprinterlibrary.CIDPrinter;
import app.captureid.cidprinterlibrary.converters.CPL2ZPL;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterResult;
import app.captureid.cidprinterlibrary.utils.PrinterUtils.PrinterStatus;

import java.io.IOException;

public final class BixolonMobilePrinter extends BixolonPrinter {

    public static BixolonMobilePrinter instance;

    public BixolonMobilePrinter(BluetoothSocket socket) {
        super(socket);
    }

    @Override
    public final void close() {
        // Clears this class's static instance as well as the one declared in BixolonPrinter.
        BixolonPrinter.instance = null;
        instance = null;
    }

    @Override
    public final void sendData(byte[] bytes, int model) {
        PrinterStatus status;
        try {
            CIDPrinter.LOG("get printer status");
            status = queryStatus();
            PrinterResult result = new PrinterResult(status);
            // cases are ordinals of the printer status
            switch (status.ordinal()){
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 18: {
                    // These statuses end the call without printing, and listeners get a NOTIFY
                    // event whose message includes the status text.
                    notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "printer responded with code " + status, result));
                    break;
                }
                case 0:
                case 10: {
                    // printerInformation is read just below, so it is set first when missing.
                    if (printerInformation == null) {
                        getPrinterInformation();
                    }
                    // Printing is skipped only when the status is BATTERY_NOT_OK and the stored
                    // level is below 6. For example, remaining 5 gives a NOTIFY event with an
                    // empty message, while 6 or more still prints.
                    if (status == PrinterStatus.BATTERY_NOT_OK && printerInformation.battery.remaining < 6) {
                        notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "", result));
                    } else {
                        CIDPrinter.LOG("process print data");
                        int size = bytes.length;
                        CPL2ZPL cpl2ZPL = new CPL2ZPL();
                        // The whole input is converted with the fixed arguments 2 and 1. The
                        // converted buffer, not the original bytes, is what gets written.
                        byte[] buffer = cpl2ZPL.Convert(bytes, bytes.length, 2, 1);
                        CIDPrinter.LOG("send data to printer");
                        bluetoothInterface().writer.write(buffer);
                        notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.PRINT, "print success", result));
                        // After a job printed on low battery, getPrinterInformation() runs again.
                        if (status == PrinterStatus.BATTERY_NOT_OK){
                            getPrinterInformation();
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
        catch (IOException e) {
            // An IOException anywhere in the try block ends up here as a FAILED event carrying
            // STATUS_UNKNOWN.
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, e.getMessage(), new PrinterResult(PrinterStatus.STATUS_UNKNOWN)));
        }
        // bluetoothInterface().anchor and bluetoothInterface().beacon are interrupted both after success and after an
        // IOException.
        bluetoothInterface().writer.interrupt();
        bluetoothInterface().reader.interrupt();
    }
}
