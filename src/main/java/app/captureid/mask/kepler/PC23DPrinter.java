/*
 * Prints a filled-in label on a Bluetooth printer and reports the outcome to listeners as
 * PrinterLibraryEvents. anchor loads the label file for a printer MAC, fills it from JSON, and
 * converts it with CPL2DP for the printhead width. It then waits on the shared lock and passes the
 * bytes and the StatusTask result to sendData. sendData writes the bytes and polls readStatus
 * until the printer reports ready, still printing or a failure. readStatus sends a PRSTAT query
 * through the writer thread, parses the number in the reply and retries with short sleeps; all I/O
 * runs through bluetoothInterface()'s writer and reader threads.
 */
package app.captureid.mask.kepler;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.captureid.cidprinterlibrary.CIDPrinter;
import app.captureid.cidprinterlibrary.converters.CPL2DP;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterResult;
import app.captureid.cidprinterlibrary.utils.PrinterUtils.PrinterStatus;
import app.captureid.mask.delta.ResponsePacket;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public final class PC23DPrinter extends BluetoothHoneywellPrinter {
    /**
     * Cleared together with Drift.index by close().
     */
    public static PC23DPrinter instance;

    public PC23DPrinter(BluetoothSocket socket) {
        super(socket);
    }

    @Override
    public final void anchor(String printerMac, JSONObject labelData, int copies) {
        // The status task starts before the lock is taken, so it runs while the label is prepared;
        // merge.get() later blocks until it has finished.
        app.captureid.mask.isle.StatusTask merge;
        (merge = new app.captureid.mask.isle.StatusTask(this)).execute(this);
        // Holding the monitor is required for lock.wait(), which releases it so another thread can
        // take the same lock and notify.
        synchronized (lock) {
            try {
                app.captureid.mask.grove.AssetLabelFile dispatcher = new app.captureid.mask.grove.AssetLabelFile(CIDPrinter.getActivity(), printerMac);
                dispatcher.loadFile();
                dispatcher.prepareLabelFile(labelData);
                new Handler(Looper.getMainLooper()).post(new DebugWriteTask(this, dispatcher));
                Log.d("PC23DPrinter", dispatcher.getPreparedBytes().length + " bytes to prepare");
                Log.d("PC23DPrinter", new String(dispatcher.getPreparedBytes()));

                // Convert to data to printable type
                CPL2DP converter = new CPL2DP();
                // The bytes are converted here once, and the PrinterStatus overload of sendData
                // writes them unchanged.
                byte[] data = converter.Convert(dispatcher.getPreparedBytes(), dispatcher.getPreparedBytes().length, 1, getPrinterInformation().printheadDots);
                CIDPrinter.LOG("labelfile prepared for printing");

                // wait until notified on the guard before sending
                lock.wait();
                // The task's result becomes the status argument that chooses the branch in
                // sendData; if no thread notifies the lock, this line is never reached.
                sendData(data, merge.get());

            } catch (InterruptedException | IOException | ExecutionException e) {
                e.printStackTrace();
                // Any of the three failures yields one FAILED event carrying STATUS_UNKNOWN and
                // the exception message, and no data is sent.
                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "print error: " + e.getMessage(), new PrinterResult(PrinterStatus.STATUS_UNKNOWN)));
            }
        }
    }

    @Override
    public final void close() {
        // Only the two static references are cleared; nothing in this method touches the Bluetooth
        // connection.
        instance = null;
        Drift.index = null;
    }

    @Override
    public final void sendData(byte[] data, int count) {
        try {
            CIDPrinter.LOG("get printer status");
            PrinterStatus result = queryStatus();
            CIDPrinter.LOG("printer status received");
            PrinterResult pr = new PrinterResult(result);

            // Cases follow the declaration order of PrinterStatus, so reordering that enum changes
            // which branch runs.
            switch (result.ordinal()) {
                case 0: {
                    // Print the label
                    CPL2DP converter = new CPL2DP();
                    byte[] printData = converter.Convert(data, data.length, 1, getPrinterInformation().printheadDots);
                    CIDPrinter.LOG("send data to printer");
                    bluetoothInterface().writer.write(printData);

                    // wait for the response of the printer; its content is not evaluated
                    ResponsePacket response = bluetoothInterface().reader.readResponse(0);
                    String responseString = new String(response.data);
                    responseString.toUpperCase().contains("OK");

                    // readStatus only yields STATUS_UNKNOWN, OK_STILL_PRINTING or OK, so the
                    // ordinals of those three constants decide between SUCCESS and FAILED here.
                    PrinterStatus bp = readStatus();
                    CIDPrinter.LOG("get response from printer");
                    switch (bp.ordinal()) {
                        case 0:
                        case 1:
                            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.PRINT, "", new PrinterResult(PrinterStatus.OK)));
                            break;
                        default:
                            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "", new PrinterResult(bp)));
                    }
                    break;
                }

                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 10:
                    notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "", pr));
                    break;
                // Statuses with ordinals not listed above end the call without any event being
                // sent.
                default:
                    break;
            }
        } catch (IOException e) {
            Log.d("PC23DPrinter", "print error: " + e.getMessage());
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "", new PrinterResult(PrinterStatus.STATUS_UNKNOWN)));
        } catch (Exception e) {
            Log.d("PC23DPrinter", "print error: " + e.getMessage());
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "", new PrinterResult(PrinterStatus.STATUS_UNKNOWN)));
        }

        // Both threads are interrupted on every path, including after a caught exception.
        bluetoothInterface().writer.interrupt();
        bluetoothInterface().reader.interrupt();
    }

    /**
     * Unlike the int overload, this one trusts the status passed in instead of querying it, writes
     * the already converted bytes, and keeps polling while the printer reports still printing.
     */
    public final void sendData(byte[] data, PrinterStatus result) {
        try {

            PrinterResult pr = new PrinterResult(result);
            switch (result.ordinal()) {
                case 0:
                    boolean repeat = true;
                    CIDPrinter.LOG("send data to printer - datalength: " + data.length);

                    Log.d("PC23DPrinter", data.length + " bytes sent to printer");
                    Log.d("PC23DPrinter", new String(data));
                    bluetoothInterface().writer.write(data);
                    // The loop ends when readStatus gives ordinal 0 or 1, or raises FAILED for any
                    // status but ordinal 2, which raises NOTIFY and polls again.
                    do {
                        Log.d("PC23DPrinter", "retrieving status from printer");

                        // Each call can take up to about 21 polls of 50 ms. A printer that keeps
                        // answering 2 therefore returns OK_STILL_PRINTING after roughly one
                        // second, and this loop then sends NOTIFY and calls again.
                        PrinterStatus bp = readStatus();
                        Log.d("PC23DPrinter", "response from printer: " + bp.name());

                        CIDPrinter.LOG("get response from printer " + bp.name());

                        switch (bp.ordinal()) {
                            case 0:
                            case 1:
                                repeat = false;
                                pr = new PrinterResult(PrinterStatus.OK);
                                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.PRINT, "", pr));
                                break;
                            case 2:
                                pr = new PrinterResult(PrinterStatus.OK_STILL_PRINTING);
                                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "", pr));
                                break;
                            default:
                                PrinterResult npr = new PrinterResult(bp);
                                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "", npr));
                                repeat = false;
                        }
                    } while (repeat);
                    break;

                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 10:
                    notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "", pr));
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            Log.d("PC23DPrinter", "print error: " + e.getMessage());
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "", new PrinterResult(PrinterStatus.STATUS_UNKNOWN)));
        } catch (Exception e) {
            Log.d("PC23DPrinter", "print error: " + e.getMessage());
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "", new PrinterResult(PrinterStatus.STATUS_UNKNOWN)));
        }

        // cleanup
        bluetoothInterface().writer.interrupt();
        bluetoothInterface().reader.interrupt();
    }

    /**
     * Polls the printer until it reports a ready code or the retry budget runs out. It returns the
     * last recognised status, or STATUS_UNKNOWN if no reply was ever recognised.
     */
    public final PrinterStatus readStatus() {
        int tries = 0;
        PrinterStatus bp = PrinterStatus.STATUS_UNKNOWN;
        String CMD_GET_STATUS = "? PRSTAT(8)\r\n"; // PRSTAT=STATUS

        while (true) {
            // Now, wait for the bluetooth response
            try {
                // The query is resent on every pass, including after a null reply or an exception.
                bluetoothInterface().writer.write(CMD_GET_STATUS.getBytes());

                ResponsePacket response = bluetoothInterface().reader.readResponse(0);
                if (response == null) {
                    // if we dont get anything from the printer,
                    // we try to read the printer status a limited number of times
                    if (tries > 20) return bp;
                    tries++;
                    Thread.sleep(50);
                    continue;
                }

                // Only the reply's tail is parsed: a 20-byte reply gives l = 6, while 14 bytes or
                // fewer give l = 0 and keep the whole string. l is taken from the original length,
                // but the substring applies after "(8)" is removed, so three fewer characters
                // remain.
                int l = response.data.length > 14 ? (response.data.length - 14) : 0;
                // The character class also removes commas; the echoed "(8)" is removed whole, so a
                // reported 18 stays 18. An empty result or an inner '\r' throws
                // NumberFormatException, which is handled by the error path.
                int sp = Integer.valueOf(new String(response.data).toUpperCase().replace("(8)", "").substring(l)
                        .replaceAll("[a-z,A-Z,\n,?, ,(,)]", "") // remove letters and remaining command characters
                        .replace("\n", "") // remove linebreak
                        .replace("? PRSTAT(8)", "")
                        .replace("PRINT PRSTAT(8)", "")
                        .replace("OK", "")
                        .replace("?", "")
                        .trim());

                // A number outside 2, 4, 6 and 22 keeps the previous bp, so after a later unknown
                // code the status from an earlier pass is still returned.
                bp = switch (sp) {
                    case 2 -> PrinterStatus.OK_STILL_PRINTING;
                    case 4, 6, 22 -> PrinterStatus.OK;
                    default -> bp;
                };

                // the printer went into ready mode
                if (bp == PrinterStatus.OK) {
                    // On a ready status only the writer thread is interrupted before returning.
                    bluetoothInterface().writer.interrupt();
                    return bp;
                }

                if (tries > 20) return bp;
                tries++;

                // wait a little bit and try it again...
                Thread.sleep(50);
            } catch (Exception e) {
                // Something went wrong with the serial connection.
                if (tries > 10) return bp;
                tries++;
                Log.d("PC23DPrinter", "error getting status: " + e.getMessage());
                continue;
            }

            // cleanup
            bluetoothInterface().writer.interrupt();
            bluetoothInterface().reader.interrupt();
        }
    }
}
