/*
 * Drives a Bixolon mobile printer over a Bluetooth socket and adds a working print path to the
 * BixolonPrinter base. print first asks the printer for its status and uses it to decide whether
 * to send anything. When it does send, it converts the label bytes with CPL2ZPL, writes them on
 * the Bluetooth data thread and reports the outcome to listeners as a PrinterLibraryEvent. A
 * static singleton, kept apart from the base class's own, is created by the first sharedInstance
 * call and dropped by closeSharedInstance.
 */
package app.captureid.cidprinterlibrary.printers.bixolon;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.captureid.cidprinterlibrary.CIDPrinter;
import app.captureid.cidprinterlibrary.converters.CPL2ZPL;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterResult;
import app.captureid.cidprinterlibrary.utils.PrinterUtils;

import java.io.IOException;

public class BixolonMobilePrinter extends BixolonPrinter {

    private static final String TAG = "BixolonMobilePrinter";

    /**
     * Held apart from BixolonPrinter.instance, since each class's sharedInstance fills only its
     * own field.
     */
    public static BixolonMobilePrinter mobileInstance;

    public BixolonMobilePrinter(BluetoothSocket socket) {
        super(socket);
    }

    /**
     * Later calls return the existing printer and ignore the new socket. Unlike
     * BixolonPrinter.sharedInstance, this method does not query the printer, so it leaves model at
     * its UNKNOWN default.
     */
    public static BixolonMobilePrinter sharedInstance(BluetoothSocket socket) {
        if (mobileInstance == null)
            mobileInstance = new BixolonMobilePrinter(socket);
        else
            Log.d(TAG, "sharedInstance: printer already exists");
        return mobileInstance;
    }

    @Override
    public void closeSharedInstance() {
        // Clears this class's singleton and, through the base method, BixolonPrinter.instance as
        // well.
        mobileInstance = null;
        super.closeSharedInstance();
    }

    @Override
    public byte[] ConvertLabelData(byte[] data, int datalen) {
        CPL2ZPL converter;
        converter = new CPL2ZPL();
        // The converter is given data.length, so the datalen argument has no effect.
        return converter.Convert(data, data.length, 2, 1);
    }

    @Override
    public void print(byte[] data, int Quantity) {
        try {
            CIDPrinter.LOG("get printer status");
            PrinterUtils.PrinterStatus status = getStatus();
            PrinterResult result = new PrinterResult(status);
            // A status with no case here, such as ERROR from getStatus, sends no event from this
            // method, because getStatus has already notified listeners on every path that returns
            // ERROR.
            switch (status) {
                case OK:
                case BATTERY_NOT_OK:
                    // The battery level is needed for the threshold check below, so
                    // getPrinterInformation is called once if no information exists yet.
                    if (_information == null) {
                        getPrinterInformation();
                    }
                    // refuse to print when the battery is reported low and below the threshold
                    if (status != PrinterUtils.PrinterStatus.BATTERY_NOT_OK || _information.getBattery().getRemaining() >= _low_battery_threshold){
                        CIDPrinter.LOG("process print data");
                        data = ConvertLabelData(data, data.length);

                        CIDPrinter.LOG("send data to printer");
                        BT().getDataThread().sendData(data);

                        notifyListeners(new PrinterLibraryEvent(
                                this,
                                PrinterLibraryEvent.EventType.SUCCESS,
                                PrinterLibraryEvent.LibraryActionType.PRINT,
                                "print success",
                                result
                        ));
                        // getPrinterInformation is called again after a low-battery print.
                        if (status == PrinterUtils.PrinterStatus.BATTERY_NOT_OK)
                            getPrinterInformation();
                    } else {
                        // When the battery is below the threshold, listeners get a NOTIFY event
                        // with an empty message and the BATTERY_NOT_OK result, and nothing is
                        // sent.
                        notifyListeners(new PrinterLibraryEvent(
                                this,
                                PrinterLibraryEvent.EventType.NOTIFY,
                                PrinterLibraryEvent.LibraryActionType.PRINT,
                                "",
                                result
                        ));
                    }
                    break;
                case COVER_OPEN:
                case OK_STILL_PRINTING:
                case OK_WAITING_TO_DISPENSE:
                case PAPER_OUT_BEFORE_PRINT:
                case PAPER_OUT:
                case OFFLINE:
                case MEDIA_ERROR:
                case OVERHEATING:
                case LABEL_NOT_DETECTED:
                    notifyListeners(new PrinterLibraryEvent(
                            this,
                            PrinterLibraryEvent.EventType.NOTIFY,
                            PrinterLibraryEvent.LibraryActionType.PRINT,
                            "printer responded with code " + status,
                            result
                    ));
                    break;
            }
        } catch (IOException e) {
            notifyListeners(new PrinterLibraryEvent(
                    this,
                    PrinterLibraryEvent.EventType.FAILED,
                    PrinterLibraryEvent.LibraryActionType.PRINT,
                    e.getMessage(),
                    new PrinterResult(PrinterUtils.PrinterStatus.STATUS_UNKNOWN)
            ));
        }
        // Both Bluetooth threads are interrupted after every outcome, including an IOException.
        BT().getDataThread().interrupt();
        BT().getReceiveThread().interrupt();
    }
}
