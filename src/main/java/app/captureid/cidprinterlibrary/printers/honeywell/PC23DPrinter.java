/*
 * Drives a Bluetooth desktop label printer by sending print data over the inherited data thread
 * and polling its state with a "? PRSTAT(8)" query. A single shared instance is kept in a static
 * field. The label-file print prepares a label and converts it with CPL2DP. It waits on _waiter
 * while a StatusTask fetches the printer status, then passes the data and status to the
 * byte-and-status print. The byte-and-quantity print reads the status itself and converts its data
 * before sending. Each print reports SUCCESS, FAILED or NOTIFY events to listeners and interrupts
 * both Bluetooth threads at the end.
 */
package app.captureid.cidprinterlibrary.printers.honeywell;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.captureid.cidprinterlibrary.CIDPrinter;
import app.captureid.cidprinterlibrary.connectors.bluetooth.DataThread;
import app.captureid.cidprinterlibrary.converters.CPL2DP;
import app.captureid.cidprinterlibrary.labels.AssetLabelFile;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterResult;
import app.captureid.cidprinterlibrary.utils.PrinterUtils;

import printing.debug.DebugWriteTask;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class PC23DPrinter extends HoneywellDesktopPrinter {
    /**
     * Set by sharedInstance and cleared by closeSharedInstance.
     */
    public static PC23DPrinter instance2;

    /**
     * The instance is created on the first call only. Later calls ignore btSocket and reuse the
     * existing printer with the socket it was built on. Printer information is refreshed on every
     * call, whether the instance is new or reused.
     */
    public static PC23DPrinter sharedInstance(BluetoothSocket btSocket) {
        if (instance2 == null) {
            instance2 = new PC23DPrinter(btSocket);
        } else {
            Log.d("PC23DPrinter", "sharedInstance: printer already exists");
        }
        instance2.updatePrinterInformation();
        return instance2;
    }

    public PC23DPrinter(BluetoothSocket btSocket) {
        super(btSocket);
    }

    @Override
    public void closeSharedInstance() {
        // Cleared before the superclass close, so the next sharedInstance call builds a new
        // printer on whatever socket it is given.
        instance2 = null;
        super.closeSharedInstance();
    }

    /**
     * Data is expected to be in printer format already and is sent unchanged, but only when status
     * is OK. Each listed non-OK status is passed to listeners as a NOTIFY event and nothing is
     * sent. A null status makes the switch throw, and the generic catch reports that as FAILED
     * with STATUS_UNKNOWN.
     */
    @Override
    //sends the resulting data packet to the printer.
    public void print(byte[] data, PrinterUtils.PrinterStatus status) {
        this.BT().getDataThread();
        this.BT().getReceiveThread();

        PrinterUtils.PrinterStatus fingerprintStatus = status;

        try {
            PrinterResult res = new PrinterResult(status);

            switch (fingerprintStatus) {
                case OK:

                    CIDPrinter.LOG("send data to printer - datalength: " + data.length);
                    Log.d("PC23DPrinter", data.length + " bytes sent to printer");
                    Log.d("PC23DPrinter", new String(data));
                    this.BT().getDataThread().sendData(data);

                    boolean retry = true;
                    // OK_STILL_PRINTING reports progress and polls again. OK, or any other status
                    // reported as a failure, sets retry to false and ends the loop.
                    while (retry) {
                        Log.d("PC23DPrinter", "retrieving status from printer");
                        // queryStatus returns only OK, OK_STILL_PRINTING or STATUS_UNKNOWN. It can
                        // give up while the printer still reports 2, and this loop then polls
                        // again, so the loop runs until the printer leaves that state.
                        PrinterUtils.PrinterStatus dataPacket = queryStatus();
                        Log.d("PC23DPrinter", "response from printer: " + dataPacket.name());

                        CIDPrinter.LOG("get response from printer " + dataPacket.name());

                        switch (dataPacket) {
                            // Reached with STATUS_UNKNOWN when queryStatus ran out of tries
                            // without recording any status.
                            default:
                                PrinterResult result = new PrinterResult(dataPacket);
                                PrinterLibraryEvent event = new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "", result);
                                notifyListeners(event);
                                retry = false;
                                break;

                            case OK_STILL_PRINTING:
                                PrinterResult result2 = new PrinterResult(PrinterUtils.PrinterStatus.OK_STILL_PRINTING);
                                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "", result2));
                                continue;

                            case OK:
                                PrinterResult response = new PrinterResult(PrinterUtils.PrinterStatus.OK);
                                PrinterLibraryEvent event2 = new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.PRINT, "", response);
                                notifyListeners(event2);
                                retry = false;
                                break;
                        }
                    }
                    break;

                case OK_STILL_PRINTING:
                case STATUS_UNKNOWN:
                case DOWNLOAD_FAILED:
                case PRINT_FAILED:
                case TOP_OF_FORM_TIMEOUT:
                case RIBBON_ERROR:
                    PrinterLibraryEvent event = new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "", res);
                    notifyListeners(event);
                    break;
            }
        } catch (IOException e) {
            Log.d("PC23DPrinter", "print error: " + e.getMessage());
            PrinterLibraryEvent event = new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "", new PrinterResult(PrinterUtils.PrinterStatus.STATUS_UNKNOWN));
            notifyListeners(event);
        } catch (Exception e) {
            Log.d("PC23DPrinter", "print error: " + e.getMessage());
            PrinterLibraryEvent event = new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "", new PrinterResult(PrinterUtils.PrinterStatus.STATUS_UNKNOWN));
            notifyListeners(event);
        }

        // Runs on every path, failures included, so both Bluetooth threads are interrupted once
        // the print attempt ends.
        this.BT().getDataThread().interrupt();
        this.BT().getReceiveThread().interrupt();
    }

    @Override
    public void print(String labelFile, JSONObject overlays, int printQuantity) {
        _status = PrinterUtils.PrinterStatus.STATUS_UNKNOWN;

        // The status request runs on the StatusTask while this thread prepares and converts the
        // label. Its result is read only after the wait on _waiter ends.
        StatusTask statusTask = new StatusTask();
        statusTask.execute(this);

        synchronized (_waiter) {
            try {
                CPL2DP converter = new CPL2DP();
                AssetLabelFile labelfileobj = new AssetLabelFile(CIDPrinter.getActivity(), labelFile);
                labelfileobj.readLabelFile();
                labelfileobj.prepareLabelFileEx(overlays);
                // The debug writer is posted to the main looper and runs there later, not on this
                // thread.
                new Handler(Looper.getMainLooper()).post(new DebugWriteTask(this, labelfileobj));
                Log.d("PC23DPrinter", labelfileobj.getData().length + " bytes to prepare");
                Log.d("PC23DPrinter", new String(labelfileobj.getData()));
                // Converts the whole label buffer with a count of 1, using the printhead dot count
                // from the printer information. The byte-and-status print then sends the result as
                // is.
                byte[] data = converter.Convert(labelfileobj.getData(), labelfileobj.getData().length, 1, this.getPrinterInformation().getPrintheadDots());
                CIDPrinter.LOG("labelfile prepared for printing");
                // Blocks while holding _waiter until another thread notifies it. If the wait is
                // interrupted, or the file or task fails, listeners get a FAILED print event.
                _waiter.wait();
                // get() blocks until the StatusTask finishes. A failure inside the task surfaces
                // here as ExecutionException and is reported below as FAILED.
                PrinterUtils.PrinterStatus fingerprintStatus = statusTask.get();
                print(data, fingerprintStatus);
            } catch (InterruptedException | IOException | ExecutionException e) {
                e.printStackTrace();
                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "print error: " + e.getMessage(), new PrinterResult(PrinterUtils.PrinterStatus.STATUS_UNKNOWN)));
            }
        }
    }

    /**
     * Unlike the byte-and-status print, this one checks the printer itself with getStatus and
     * converts the raw data with CPL2DP before sending. Only OK leads to a send. Each listed other
     * status becomes a NOTIFY event that carries that status.
     */
    @Override
    public void print(byte[] data, int printQuantity) {
        this.BT().getDataThread();
        this.BT().getReceiveThread();

        try {
            CIDPrinter.LOG("get printer status");
            PrinterUtils.PrinterStatus printerStatus = getStatus();
            CIDPrinter.LOG("printer status received");
            PrinterResult res = new PrinterResult(printerStatus);

            //check status from the printer
            switch (printerStatus) {
                case OK:

                    //create converter object and convert to DP data
                    CPL2DP converter = new CPL2DP();
                    data = converter.Convert(data, data.length, 1, this.getPrinterInformation().getPrintheadDots());

                    CIDPrinter.LOG("send data to printer");
                    this.BT().getDataThread().sendData(data);

                    // receiveData is called once here. A null packet makes getData throw, and the
                    // generic catch reports that as FAILED with STATUS_UNKNOWN.
                    DataThread.ResponsePacket dataPacket = this.BT().getReceiveThread().receiveData();

                    // the response to the print command is read but not evaluated
                    String printResponse = new String(dataPacket.getData());
                    printResponse = printResponse.toUpperCase();
                    printResponse.contains("OK");

                    //Get the printer status post printing
                    PrinterUtils.PrinterStatus postPrinterStatus = queryStatus();

                    CIDPrinter.LOG("get response from printer");

                    switch (postPrinterStatus) {
                        case OK:
                            PrinterResult result = new PrinterResult(PrinterUtils.PrinterStatus.OK);
                            PrinterLibraryEvent event = new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.PRINT, "", result);
                            notifyListeners(event);

                            break;

                        default:
                            PrinterResult response = new PrinterResult(postPrinterStatus);
                            PrinterLibraryEvent printerEvent = new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "", response);
                            notifyListeners(printerEvent);

                            break;
                    }

                    break;

                case OK_STILL_PRINTING:
                case STATUS_UNKNOWN:
                case DOWNLOAD_FAILED:
                case PRINT_FAILED:
                case TOP_OF_FORM_TIMEOUT:
                case RIBBON_ERROR:

                    PrinterLibraryEvent event = new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "", res);
                    notifyListeners(event);

                    break;
            }

        } catch (IOException e) {
            Log.d("PC23DPrinter", "print error: " + e.getMessage());
            PrinterLibraryEvent event = new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "", new PrinterResult(PrinterUtils.PrinterStatus.STATUS_UNKNOWN));
            notifyListeners(event);

        } catch (Exception e) {
            Log.d("PC23DPrinter", "print error: " + e.getMessage());
            PrinterLibraryEvent event = new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "", new PrinterResult(PrinterUtils.PrinterStatus.STATUS_UNKNOWN));
            notifyListeners(event);
        }

        //shutdown data/receiver threads used
        this.BT().getDataThread().interrupt();
        this.BT().getReceiveThread().interrupt();
    }

    /**
     * Sends the status query and reads replies until a known status arrives or the retries run
     * out. A reply parsed as 4, 6 or 22 returns OK at once. A reply of 2 records OK_STILL_PRINTING
     * but polling goes on, and other numbers leave the status unchanged. On giving up it returns
     * the last recorded status, which starts as STATUS_UNKNOWN.
     */
    public final PrinterUtils.PrinterStatus queryStatus() {
        // One counter serves the reply, null and error paths. Polling stops once it passes 20 on a
        // reply or null packet, but an exception ends it once it passes 10.
        int tries = 0;
        this.BT().getDataThread();
        this.BT().getReceiveThread();

        PrinterUtils.PrinterStatus printerStatus = PrinterUtils.PrinterStatus.STATUS_UNKNOWN;
        String statusQueryCommand = "? PRSTAT(8)\r\n";

        while (true) {
            try {
                this.BT().getDataThread().sendData(statusQueryCommand.getBytes());
                DataThread.ResponsePacket dataPacket = this.BT().getReceiveThread().receiveData();

                if (dataPacket != null) {
                    // Only the tail of a reply longer than 14 bytes is kept: a 20-byte reply gives
                    // position 6, and the text before that index is dropped.
                    int substringPosition = 0;

                    if (dataPacket.getData().length > 14) {
                        substringPosition = dataPacket.getData().length - 14;
                    }

                    String data = new String(dataPacket.getData());
                    data = data.toUpperCase();
                    data = data.replace("(8)", "");
                    data = data.substring(substringPosition);
                    // Removes letters, commas, newlines, "?", spaces and brackets. The echoed "(8)"
                    // was removed whole above, so status digits 8 stay.
                    data = data.replaceAll("[a-z,A-Z,\n,?, ,(,)]", "");
                    data = data.replace("\n", "");
                    data = data.replace("? PRSTAT(8)", "");
                    data = data.replace("PRINT PRSTAT(8)", "");
                    data = data.replace("OK", "");
                    data = data.replace("?", "");
                    data = data.trim();

                    // Anything that is not a plain decimal number, including an empty string,
                    // throws NumberFormatException and goes to the error path below.
                    Integer printerStatusResponse = Integer.valueOf(data);

                    switch (printerStatusResponse) {
                        case 2:
                            printerStatus = PrinterUtils.PrinterStatus.OK_STILL_PRINTING;
                            break;
                        case 4:
                        case 6:
                        case 22:
                            printerStatus = PrinterUtils.PrinterStatus.OK;
                            // On this early return only the data thread is interrupted, and the
                            // receive thread is left running.
                            this.BT().getDataThread().interrupt();
                            return printerStatus;
                        default:
                            break;
                    }

                    // With tries starting at 0, a run of replies without 4, 6 or 22 returns on the
                    // 22nd reply, after 21 sleeps of 50 ms, which is about 1.05 s of waiting.
                    if (tries > 20) {
                        return printerStatus;
                    }
                    tries++;
                    Thread.sleep(50);

                    //shutdown data/receiver threads used
                    this.BT().getDataThread().interrupt();
                    this.BT().getReceiveThread().interrupt();
                } else if (tries > 20) {
                    return printerStatus;

                } else {
                    tries++;
                    Thread.sleep(50);
                }

            } catch (Exception e) {
                if (tries > 10) {
                    return printerStatus;
                }
                tries++;

                Log.d("PC23DPrinter", "error getting status: " + e.getMessage());
            }
        }
    }
}
