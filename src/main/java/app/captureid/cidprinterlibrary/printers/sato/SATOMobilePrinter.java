/*
 * Runs one Bluetooth print job for SATO mobile printers and reports each stage to listeners as
 * PrinterLibraryEvent notifications. print reads the printer status and stops with a notification
 * on error statuses. For OK, or for a weak battery still above the threshold, it converts the
 * label through the subclass's ConvertLabelData and sends it on the send DataThread. It then polls
 * that same thread for a reply and maps the first reply byte to a success or failure event. Both
 * DataThreads are interrupted after a processed job, and isPrinting is cleared at the end of the
 * method.
 */
package app.captureid.cidprinterlibrary.printers.sato;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.captureid.cidprinterlibrary.CIDPrinter;
import app.captureid.cidprinterlibrary.connectors.bluetooth.DataThread;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterResult;
import app.captureid.cidprinterlibrary.utils.PrinterUtils;

import java.io.IOException;

public class SATOMobilePrinter extends SATOPrinter {

    /**
     * Set while print processes a job and cleared when print returns. It is public, so code
     * outside this class can read or change it.
     */
    public  boolean isPrinting = false;
    public SATOMobilePrinter(BluetoothSocket socket) {
        super(socket);

    }




    @Override
    public synchronized void print(byte[] data, int quantity)  {
        Log.d("SATOMobilePrinter", "print data");

        notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY,PrinterLibraryEvent.LibraryActionType.PRINT,"starting print job with quantity of " +quantity, null));
        PrinterResult result = null;
        // printing in progress, wait for printing to finish
        if (isPrinting){
            Log.d("SATOMobilePrinter", "printing still in progress - waiting for threads to finish");
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY,PrinterLibraryEvent.LibraryActionType.PRINT,"printing still in progress", null));
            try {
                BT().getDataThread().join();  // lets wait for what is printing to finish
                BT().getReceiveThread().join();
            } catch (InterruptedException e) {
                Log.d("SATOMobilePrinter", "printing has finished");
            }

        }

        // If the flag is still set after the join, the job is skipped entirely and only the flag
        // is cleared below.
        if (!isPrinting) {
            Log.d("SATOMobilePrinter", "isprinting set to true");
            isPrinting = true;
            try
            {
                PrinterUtils.PrinterStatus status;
                CIDPrinter.LOG("get printer status");
                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "get printer status", null));
                // result wraps this status and is attached to the status, success and failure
                // events that follow.
                status = getStatus();
                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "printer status = " + status.name(), null));

                result =  new PrinterResult(status);
                // Each status in this first group only produces a notification, and no label data
                // is sent.
                switch (status) {
                    case COVER_OPEN:
                    case OK_STILL_PRINTING:
                    case OK_WAITING_TO_DISPENSE:
                    case PAPER_OUT_BEFORE_PRINT:
                    case PAPER_OUT:
                    case OFFLINE:
                    case MEDIA_ERROR:
                        notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "printer responded with code " + status, result));
                        break;
                    case BATTERY_NOT_OK: //do a special battery not ok check
                    case OK:
                        // Printer information is fetched only when none is cached yet, because the
                        // battery check below reads _information.
                        if (_information == null) {
                            getPrinterInformation();
                        }
                        // check battery level and tell calling program

                        if ((status == PrinterUtils.PrinterStatus.BATTERY_NOT_OK) && (_information.getBattery().getRemaining() < _low_battery_threshold)) {
                            // battery is not okay and remaining is below threshold, notify printjob and dont print
                            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "", result));
                        } else {
                            //printer Ready

                            //***********************************************
                            //***************PROCESS DATA********************
                            //***********************************************
                            CIDPrinter.LOG("process print data");
                            //convert cpl to sbpl
                            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "convert label and send to printer", null));
                            // Model subclasses override ConvertLabelData to turn the input into
                            // the printer's command bytes before sending.
                            data = ConvertLabelData(data, data.length);

                            CIDPrinter.LOG("send data to printer");
                            BT().getDataThread().sendData(data);

                            // The reply is read from the send thread. The loop ends when a packet
                            // arrives, after 10 polls without one (about 25 s), or when the
                            // thread is interrupted; the last two report an invalid response.
                            DataThread.ResponsePacket rp = null;
                            // polls is tested before it is incremented, and only when receiveData
                            // returns null. If every receive is null, the test passes for polls 0
                            // through 9, so there are 10 sleeps. The 11th null receive ends the
                            // loop. A packet ends the loop at once without touching polls.
                            int polls = 0;
                            //receive response from printer
                            while ( (rp = BT().getDataThread().receiveData(100)) == null && polls++ < 10 )
                            {
                                try
                                {
                                    notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "response is null try again in 200ms", null));
                                    // 200 ms pause between receive attempts.
                                    Thread.sleep(200);
                                }
                                catch ( InterruptedException e )
                                {
                                    Log.e("SATOMobilePrinter", "get printer response thread interrupted");
                                    // The interrupt flag is set again so the caller can still see
                                    // it. Breaking here leaves rp null, which the check below
                                    // reports as an invalid response.
                                    Thread.currentThread().interrupt();
                                    break;
                                }

                            }
                            CIDPrinter.LOG("get response from printer");




                            // Only the first byte decides. 0x06 reports success and 21 reports
                            // failure. Any other byte is logged as hex with no success or failure
                            // event. An empty or missing reply reports failure.
                            if (rp != null && rp.getLength() > 0) {
                                //process return value
                                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "response from printer with length of " + rp.getLength(), null));

                                if (rp.getData()[0] == 0x06) {
                                    notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.PRINT, "print success", result));
                                } else if (rp.getData()[0] == 21) {
                                    // The failing byte is shown in decimal in the message.
                                    notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "printer response = " + rp.getData()[0], result));
                                }
                                else
                                {
                                    // format the response bytes as space separated hex values
                                    byte[] responseData = rp.getData();
                                    int responseLength = rp.getLength();
                                    String hexString;
                                    if (responseData != null && responseLength > 0) {
                                        // count is limited by both the reported length and the
                                        // array size, so a length larger than the array cannot
                                        // read past its end.
                                        int count = Math.min(responseLength, responseData.length);
                                        // Each byte takes at most 5 characters: 4 for "0xNN" and 1
                                        // for the separator.
                                        StringBuilder hexBuilder = new StringBuilder(count * 5);
                                        for (int i = 0; i < count; i++) {
                                            if (i > 0) {
                                                hexBuilder.append(' ');
                                            }
                                            // Masking with 0xff turns the signed byte into 0 to
                                            // 255, so byte -1 prints as 0xFF.
                                            hexBuilder.append(String.format("0x%02X", responseData[i] & 0xff));
                                        }
                                        hexString = hexBuilder.toString();
                                    } else {
                                        hexString = "";
                                    }
                                    notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "printer response = " + hexString, null));
                                }


                            } else {
                                // The reported size is 0 when no packet arrived at all.
                                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "invalid response from printer - size=" + (rp == null ? 0 : rp.getLength()), result));
                            }

                            // After a job sent with a weak battery, printer information is
                            // requested again through getPrinterInformation.
                            if (status == PrinterUtils.PrinterStatus.BATTERY_NOT_OK) {
                                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "battery not ok", null));
                                getPrinterInformation();
                            }

                        }
                        break;
                    // For STATUS_UNKNOWN and any unlisted status, nothing is sent and only the
                    // earlier status notification is given.
                    case STATUS_UNKNOWN:
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
                // An IOException from the status check, the send or the receive becomes a FAILED
                // event with an unknown-status result, instead of escaping the method.
                notifyListeners(new PrinterLibraryEvent(this,PrinterLibraryEvent.EventType.FAILED,PrinterLibraryEvent.LibraryActionType.PRINT,e.getMessage(),new PrinterResult(PrinterUtils.PrinterStatus.STATUS_UNKNOWN)));
            }

            // Both threads are interrupted after every processed job, whether it printed, failed
            // or threw. A later print that finds isPrinting set joins these same thread objects.
            BT().getDataThread().interrupt();
            BT().getReceiveThread().interrupt();


        }
        // The flag is cleared even when the job was skipped.
        isPrinting = false;
        notifyListeners(new PrinterLibraryEvent(this,PrinterLibraryEvent.EventType.NOTIFY,PrinterLibraryEvent.LibraryActionType.PRINT, "leave printing", null));

        Log.d("SATOMobilePrinter", "isprinting set to false");
    }
}
