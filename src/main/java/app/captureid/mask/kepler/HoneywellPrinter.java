/*
 * Drives a label printer over a Bluetooth link by writing text commands and parsing the text
 * replies. Each operation writes a command through the writer of bluetoothInterface() and reads
 * one ResponsePacket from its reader with a timeout. It then checks or parses the reply and
 * usually interrupts the writer and reader. Results reach callers through notifyListeners events
 * or return values. printerInformation holds the state shared between calls: loadPrinterDetails
 * fills dpi and printhead size, and setupMediaSize relies on dpi to convert sizes to dots, so
 * updatePrinterInformation needs to run before setupMediaSize.
 */
package app.captureid.mask.kepler;

import android.bluetooth.BluetoothSocket;
import android.util.Log;
import android.util.Size;

import app.captureid.cidprinterlibrary.CIDPrinter;
import app.captureid.cidprinterlibrary.notifications.ConfigurationResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.EventType;
import app.captureid.cidprinterlibrary.notifications.PrinterResult;
import app.captureid.mask.delta.ResponsePacket;
import app.captureid.mask.isle.Printer;
import app.captureid.mask.isle.EnumUnboxingUtility;
import app.captureid.mask.isle.PrinterInformation;
import app.captureid.mask.lagoon.BluetoothInterface;
import app.captureid.cidprinterlibrary.utils.PrinterUtils.PrinterStatus;

import java.io.IOException;

public class HoneywellPrinter extends Printer {
    private static final String TAG = "HoneywellPrinter";
    /**
     * Static, so it is shared by every printer object; close sets it back to null.
     */
    public static HoneywellPrinter instance;
    public int connectionHandle = 1;

    public HoneywellPrinter(BluetoothSocket socket) {
        super();
        // Only the first Bluetooth interface is stored in the inherited connections map; if one is
        // already present, this socket is not wrapped and the existing interface stays in use.
        if (!connections.containsKey(app.captureid.mask.lagoon.InterfaceType.BLUETOOTH)) {
            connections.put(app.captureid.mask.lagoon.InterfaceType.BLUETOOTH, new BluetoothInterface( socket));
        } else {
            Log.d(TAG, "interface already exists");
        }
    }

    @Override
    public final PrinterInformation updatePrinterInformation() {
        // A new object on each call, so values from an earlier call are not carried over.
        printerInformation = new PrinterInformation();
        // This must run before the connections assignment below: its fallback sets connections to "", which
        // the next line then overwrites.
        loadPrinterDetails();
        printerInformation.modelName = "PC23D";
        return printerInformation;
    }

    @Override
    public final PrinterStatus queryStatus() {
        // Stays STATUS_UNKNOWN when no reply arrives twice, or when the code sets none of the
        // checked bits, for example 8 or 0x40.
        PrinterStatus returnStatus = PrinterStatus.STATUS_UNKNOWN;
        int errorCode;
        String command = "?(PRSTAT AND 255)\n";
        int count = 0;
        // Any exception is caught below and the whole write and read is repeated, including a
        // NumberFormatException from an unparsable reply; after the twelfth failure count is 11,
        // and the method returns at once without reaching the interrupt calls at the end.
        while (true) {
            try {
                bluetoothInterface().writer.write(command.getBytes());
                ResponsePacket inputBufferOutput = bluetoothInterface().reader.readResponse(100);
                // retry once with a longer timeout
                if (inputBufferOutput == null || inputBufferOutput.data.length < 1) {
                    CIDPrinter.LOG("receive new attempt");
                    inputBufferOutput = bluetoothInterface().reader.readResponse(200);
                    CIDPrinter.LOG("received");
                }
                // An empty but non-null packet goes on to parsing, where the empty string makes
                // Integer.valueOf throw and so triggers a retry.
                if (inputBufferOutput == null) {
                    break;
                }
                // Upper-casing first lets the OK replace also remove an Ok reply, so ?(PRSTAT AND
                // 255), newline, 1, newline, Ok becomes ?(PRSTAT AND 255)1OK and then just 1.
                String output = new String(inputBufferOutput.data).toUpperCase().replace("\n", "").replace("?(PRSTAT AND 63)", "").replace("?(PRSTAT AND 255)", "").replace("OK", "").trim();
                // Anything left besides the number makes this throw and sends control to the catch
                // block. The bit tests below run in order and stop at the first match, so 0x81
                // gives COVER_OPEN rather than PAPER_OUT, and 0x22 gives OK_WAITING_TO_DISPENSE.
                errorCode = Integer.valueOf(output);
                // status bits reported by the printer
                if (errorCode == 0) {
                    returnStatus = PrinterStatus.OK;
                } else if ((errorCode & 1) == 1) {
                    returnStatus = PrinterStatus.COVER_OPEN;
                } else if ((errorCode & 2) == 2) {
                    returnStatus = PrinterStatus.OK_WAITING_TO_DISPENSE;
                } else
                if ((errorCode & 4) == 4) {
                    returnStatus = PrinterStatus.LABEL_NOT_DETECTED;
                } else if ((errorCode & 0x20) == 0x20) {
                    returnStatus = PrinterStatus.OK_STILL_PRINTING;
                } else if ((errorCode & 0x80) == 0x80) {
                    returnStatus = PrinterStatus.PAPER_OUT;
                }
                break;
            } catch (Exception e) {
                if (count > 10) {
                    return returnStatus;
                }
                count++;
                Log.d(TAG, "error getting status: " + e.getMessage());
            }
        }
        // Reached only through break, after a reply was parsed or after both reads returned
        // nothing.
        bluetoothInterface().writer.interrupt();
        bluetoothInterface().reader.interrupt();
        return returnStatus;
    }

    @Override
    public final void sendFormFeed() {
        String command = "FORMFEED\n";
        // The outcome is only logged and no listener event is sent; an IOException is printed, and
        // control then falls through to the writer interrupt.
        try {
            bluetoothInterface().writer.write(command.getBytes());
            ResponsePacket inputBufferOutput = bluetoothInterface().reader.readResponse(500);
            if (inputBufferOutput != null && HoneywellPrinter.isOk(new String(inputBufferOutput.data).replace("\n", "").trim())) {
                Log.d(TAG, "FormFeed command sent");
            } else {
                Log.d(TAG, "FormFeed command failed");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        bluetoothInterface().writer.interrupt();
    }

    @Override
    public final void guard() {
        String command = "TESTFEED\n";
        // Same exchange as sendFormFeed but with TESTFEED; success or failure is only logged.
        try {
            bluetoothInterface().writer.write(command.getBytes());
            ResponsePacket inputBufferOutput = bluetoothInterface().reader.readResponse(500);
            if (inputBufferOutput != null && HoneywellPrinter.isOk(new String(inputBufferOutput.data).replace("\n", "").trim())) {
                Log.d(TAG, "Calibration command sent");
            } else {
                Log.d(TAG, "Calibration command failed");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        bluetoothInterface().writer.interrupt();
    }

    @Override
    public final void setDispenserMode(final boolean on) {
        // on selects LTS sensitivity level 9 and off selects 0, so this sends the same command as
        // setLTSSensitivity(9) or setLTSSensitivity(0).
        String command = "SETUP \"Printing,Media,LTS Sensitivity Level," + (on ? "9" : "0") + "\"\n";
        try {
            bluetoothInterface().writer.write(command.getBytes());
            ResponsePacket inputBufferOutput = bluetoothInterface().reader.readResponse(200);
            // A missing reply sends no event at all; only an answered command produces SUCCESS or
            // FAILED.
            if (inputBufferOutput != null) {
                String output = new String(inputBufferOutput.data).replace("\n", "").trim();
                if (isOk(output)) {
                    notifyListeners(new PrinterLibraryEvent(this, EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new PrinterResult(PrinterStatus.OK)));
                } else {
                    notifyListeners(new PrinterLibraryEvent(this, EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new PrinterResult(PrinterStatus.COMMAND_FAILED)));
                }
            }
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            // The failure event carries the exception message and code 904, the code each
            // notifying IOException handler in this class uses.
            notifyListeners(new PrinterLibraryEvent(this, EventType.FAILED, e.getMessage(), 904));
        }
        bluetoothInterface().writer.interrupt();
        bluetoothInterface().reader.interrupt();
    }

    @Override
    public final void setLTSSensitivity(final int level) {
        // level is inserted as given with no range check here; whether it is accepted shows only
        // in the printer's reply.
        String command = "SETUP \"Printing,Media,LTS Sensitivity Level," + level + "\"\n";
        try {
            bluetoothInterface().writer.write(command.getBytes());
            ResponsePacket inputBufferOutput = bluetoothInterface().reader.readResponse(200);
            if (inputBufferOutput != null) {
                String output = new String(inputBufferOutput.data).replace("\n", "").trim();
                if (isOk(output)) {
                    notifyListeners(new PrinterLibraryEvent(this, EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new PrinterResult(PrinterStatus.OK)));
                } else {
                    notifyListeners(new PrinterLibraryEvent(this, EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new PrinterResult(PrinterStatus.COMMAND_FAILED)));
                }
            }
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            notifyListeners(new PrinterLibraryEvent(this, EventType.FAILED, e.getMessage(), 904));
        }
        bluetoothInterface().writer.interrupt();
        bluetoothInterface().reader.interrupt();
    }

    @Override
    public final void setupMediaSize(int width, int height) {
        // Millimetres times 0.0393701 gives inches; inches times printerInformation.dpi gives dots,
        // rounded up. For example, 50 mm at 203 gives 1.9685 times 203, about 399.6, so 400.
        int widthDots = (int) Math.ceil(0.0393701 * width * printerInformation.dpi);
        int heightDots = (int) Math.ceil(0.0393701 * height * printerInformation.dpi);
        // Length is sent before width, and each command gets its own write and reply.
        String getHeightCommand = "SETUP \"MEDIA,MEDIA SIZE,LENGTH," + heightDots + "\"\n";
        String getWidthCommand = "SETUP \"MEDIA,MEDIA SIZE,WIDTH," + widthDots + "\"\n";
        // Only a reply that fails isOk turns this false; a missing reply or an IOException sends
        // its own event but leaves result true, so the final event can still be SUCCESS.
        boolean result = true;
        for (String command : new String[]{
                getHeightCommand,
                getWidthCommand
        }) {
            try {
                bluetoothInterface().writer.write(command.getBytes());
                ResponsePacket inputBufferOutput = bluetoothInterface().reader.readResponse(500);
                if (inputBufferOutput != null) {
                    ConfigurationResult configurationResult = new ConfigurationResult(printerInformation, widthDots, heightDots);
                    String parsedMessage = new String(inputBufferOutput.data);
                    Log.d(TAG, parsedMessage);
                    String output = new String(inputBufferOutput.data).replace("\n", "").trim();
                    result &= isOk(output);
                } else {
                    notifyListeners(new PrinterLibraryEvent(this, EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new PrinterResult(PrinterStatus.NO_RESPONSE)));
                }
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
                notifyListeners(new PrinterLibraryEvent(this, EventType.FAILED, e.getMessage(), 904));
            }
        }
        // The final event carries the computed dot counts, not values read back from the printer.
        ConfigurationResult configurationResult = new ConfigurationResult(printerInformation, widthDots, heightDots);
        if (result) {
            notifyListeners(new PrinterLibraryEvent(this, EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.CONFIGURE, configurationResult));
        } else {
            notifyListeners(new PrinterLibraryEvent(this, EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONFIGURE, configurationResult));
        }
        bluetoothInterface().writer.interrupt();
        bluetoothInterface().reader.interrupt();
    }

    @Override
    public void sendData(final byte[] data, int description) {
    }

    @Override
    public final Size getPageSize() {
        // -1 marks that no reply has been accepted yet, which decides whether the next accepted
        // reply is treated as the first.
        int width = -1;
        int height = -1;
        String[] commands = new String[]{
                "SETUP GET \"prt\", \"MEDIA,MEDIA SIZE,LENGTH\", A$ \nPRINT A$\n", "SETUP GET \"prt\", \"MEDIA,MEDIA SIZE,WIDTH\", B$ \nPRINT B$\n"};
        for (String command : commands) {
            try {
                bluetoothInterface().writer.write(command.getBytes());
                ResponsePacket inputBufferOutput = bluetoothInterface().reader.readResponse(500);
                if (inputBufferOutput != null) {
                    String output = new String(inputBufferOutput.data);
                    // strip the echoed command lines from the response
                    for (String item : command.split("\n")) {
                        output = output.replace(item, "");
                    }
                    if (isOk(new String(inputBufferOutput.data).replace("\n", "").trim())) {
                        // The first accepted reply fills mediaInformation.beacon and the second fills
                        // mediaInformation.anchor. If the length reply fails isOk, the width reply lands in
                        // mediaInformation.beacon.
                        if (width == -1) {
                            // Only the exact text Ok is removed here, and parseInt does not trim,
                            // so stray spaces around the number throw NumberFormatException, which
                            // the IOException handler does not catch and which therefore reaches
                            // the caller.
                            width = Integer.parseInt(output.replace("\n", "").replace("Ok", ""));
                            printerInformation.mediaInformation.beacon = width;
                        } else {
                            height = Integer.parseInt(output.replace("\n", "").replace("Ok", ""));
                            printerInformation.mediaInformation.anchor = height;
                        }
                    }
                } else {
                    notifyListeners(new PrinterLibraryEvent(this, EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new PrinterResult(PrinterStatus.NO_RESPONSE)));
                }
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
                notifyListeners(new PrinterLibraryEvent(this, EventType.FAILED, e.getMessage(), 904));
            }
        }
        // If neither reply is accepted, the returned Size comes from whatever mediaInformation
        // already held.
        bluetoothInterface().writer.interrupt();
        bluetoothInterface().reader.interrupt();
        // This is Size(width reply, length reply), taken from mediaInformation.anchor and mediaInformation.beacon.
        return new Size(printerInformation.mediaInformation.anchor, printerInformation.mediaInformation.beacon);
    }

    /**
     * Queries each printer detail in turn, with one write and one reply per key, and stores the
     * parsed values in printerInformation; a failure on one key is logged and the loop moves on to
     * the next.
     */
    public final void loadPrinterDetails() {
        for (int key : EnumUnboxingUtility.values(4)) {
            try {
                // If sysvarQuery throws for a key outside 1 to 4, the catch below handles it like
                // any other failure.
                String command = SysvarCommands.sysvarQuery(key);
                bluetoothInterface().writer.write(command.getBytes());
                ResponsePacket inputBufferOutput = bluetoothInterface().reader.readResponse(0);
                if (inputBufferOutput != null) {
                    // The switch uses the key's ordinal, and each case strips the echo of one
                    // query: case 0 the SYSVAR(21) echo, case 1 SYSVAR(22), case 2 SYSVAR(20); any
                    // other ordinal reads the reply and ignores it.
                    switch (EnumUnboxingUtility.ordinal(key)) {
                        case 0: {
                            int heightInches = Integer.valueOf(new String(inputBufferOutput.data).replace("\n", "")
                                    .replace("? SYSVAR(21)", "").replace("Ok", "").trim());
                            // The parsed value is taken as dots per millimetre and multiplied by
                            // 25.4 for dots per inch, then truncated: 8 gives 203.2, stored as
                            // 203, which matches the fallback pair below.
                            printerInformation.dpi = (int) (heightInches * 25.4f);
                            printerInformation.dotsPerMillimeter = heightInches;
                            break;
                        }
                        case 1: {
                            int heightInches = Integer.valueOf(new String(inputBufferOutput.data).replace("\n", "")
                                    .replace("? SYSVAR(22)", "").replace("Ok", "").trim());
                            printerInformation.printheadDots = heightInches;
                            break;
                        }
                        case 2: {
                            boolean tearOff = Boolean.parseBoolean(new String(inputBufferOutput.data).replace("\n", "")
                                    .replace("? SYSVAR(20)", "").replace("Ok", "").trim());
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "error getPrinterDetails: " + e.getMessage());
            }
        }
        // Listeners are notified before the fallback below, so they see the values as read, with
        // zero dot sizes in the ConfigurationResult.
        notifyListeners(new PrinterLibraryEvent(this, EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new ConfigurationResult(printerInformation, 0, 0)));
        // If any of the three values is still zero, all of them are replaced together with 203
        // dpi, 8 dots per millimetre and 432 printhead dots, and modelName is cleared.
        if (printerInformation.dpi == 0 || printerInformation.dotsPerMillimeter == 0 || printerInformation.printheadDots == 0) {
            printerInformation.dpi = 203;
            printerInformation.modelName = "";
            printerInformation.dotsPerMillimeter = 8;
            printerInformation.printheadDots = 432;
        }
        bluetoothInterface().writer.interrupt();
        bluetoothInterface().reader.interrupt();
    }

    @Override
    public void close() {
        // Clears only the static instance; the stored Bluetooth interface is not touched here.
        instance = null;
    }

    @Override
    public final void enableClipping(boolean on) {
        // Text clipping and barcode clipping are switched together in one write.
        String command = "CLIP OFF\nCLIP BARCODE OFF\n";
        if (on) {
            command = "CLIP ON\nCLIP BARCODE ON\n";
        }
        try {
            bluetoothInterface().writer.write(command.getBytes());
            ResponsePacket inputBufferOutput = bluetoothInterface().reader.readResponse(200);
            if (inputBufferOutput != null) {
                new String(inputBufferOutput.data).replace(command, "");
                isOk(new String(inputBufferOutput.data).replace("\n", "").trim());
            }
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            notifyListeners(new PrinterLibraryEvent(this, EventType.FAILED, e.getMessage(), 904));
        }
    }

    /**
     * OK is matched in any case, and any reply ending in the digit 0 also passes, so 0 and 10 both
     * count as success; a null output throws NullPointerException.
     */
    public static boolean isOk(String output) {
        return output.toUpperCase().endsWith("OK") || output.toUpperCase().endsWith("0");
    }

}
