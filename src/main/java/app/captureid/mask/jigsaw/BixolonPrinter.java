/*
 * Bluetooth printer driver that talks to the device through the interface kept in the inherited
 * connections map. queryStatus writes a status command and maps the two-byte reply to a
 * PrinterStatus. updatePrinterInformation sends each Drift query in turn and fills a fresh
 * PrinterInformation. setupMediaSize converts millimetres to dots and reports them in a
 * ConfigurationResult. Outcomes reach callers mostly as listener events, and sendData has an empty
 * body here so that BixolonMobilePrinter can supply printing.
 */
package app.captureid.mask.jigsaw;

import android.bluetooth.BluetoothSocket;
import android.util.Log;
import android.util.Size;

import app.captureid.cidprinterlibrary.notifications.ConfigurationResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterResult;
import app.captureid.mask.delta.ResponsePacket;
import app.captureid.mask.isle.Battery;
import app.captureid.mask.isle.PrinterInformation;
import app.captureid.cidprinterlibrary.utils.PrinterUtils.PrinterStatus;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BixolonPrinter extends app.captureid.mask.isle.Printer {
    public static BixolonPrinter instance;
    public int handler = 1;

    public BixolonPrinter(BluetoothSocket socket) {
        app.captureid.mask.lagoon.InterfaceType bluetooth = app.captureid.mask.lagoon.InterfaceType.BLUETOOTH;
        // A BluetoothInterface wrapping the socket is stored under the BLUETOOTH key only when no
        // entry exists for that key. An existing entry is removed instead.
        if (connections.containsKey(bluetooth)) {
            Log.d("BixolonPrinter", "bluetooth interface already initialized");
            connections.remove(bluetooth);
        } else {
            connections.put(bluetooth, new app.captureid.mask.lagoon.BluetoothInterface(socket));
        }
    }

    @Override
    public final void sendFormFeed() {}

    @Override
    public final void guard() {

    }

    @Override
    public void close() {
        instance = null;
    }

    @Override
    public void sendData(byte[] bytes, int model) {
    }

    @Override
    public final void setupMediaSize(int widthMm, int heightMm) {
        if (printerInformation == null) {
            getPrinterInformation();
        }
        // Worked example: 50 mm gives ceil(50 × 0.0393701 × 203) = ceil(399.61) = 400 dots, and 30
        // mm gives ceil(239.76) = 240. Rounding up means a fractional dot is never dropped.
        int dpi = 203;
        double inchesPerMm = 0.0393701;
        int widthDots = (int) Math.ceil(widthMm * inchesPerMm * dpi);
        int heightDots = (int) Math.ceil(heightMm * inchesPerMm * dpi);
        // Stored on printerInformation so that the ConfigurationResult carries them.
        printerInformation.dpi = dpi;
        // 8 dots per millimetre is 203 dpi divided by 25.4 mm per inch, rounded.
        printerInformation.dotsPerMillimeter = 8;
        ConfigurationResult result = new ConfigurationResult(printerInformation, widthDots, heightDots);
        notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.CONFIGURE, result));
    }

    @Override
    public final void enableClipping(boolean enable) {
    }

    @Override
    public final void setLTSSensitivity(int size) {
    }

    @Override
    public final Size getPageSize() {
        return null;
    }

    @Override
    public final PrinterInformation updatePrinterInformation() {
        Log.d("BixolonPrinter", "updatePrinterInformation");
        // A new PrinterInformation replaces the previous one, so values read by an earlier call
        // are not kept.
        printerInformation = new PrinterInformation();
        byte[] data;
        // Drift constants are sent in declaration order, and the switch below relies on their
        // ordinals. Reordering Drift therefore changes which reply fills which field.
        for (Drift drift : Drift.values()) {
            try {
                bluetoothInterface().writer.write(drift.anchor);
                ResponsePacket response = bluetoothInterface().reader.readResponse(800);
                if (response != null) {
                    data = response.data;
                    // cases are ordinals of the query sent
                    switch (drift.ordinal()){
                        case 0: {
                            // Only the first line of a reply, up to the first CRLF, is used.
                            printerInformation.modelName = new String(data).split("\r\n")[0];
                            break;
                        }
                        case 1: {
                            String value = new String(data).split("\r\n")[0];
                            break;
                        }
                        case 2: {
                            Integer.parseInt(new String(data).split("\r\n")[0]);
                            break;
                        }
                        case 3: {
                            Integer.parseInt(new String(data).split("\r\n")[0]);
                            break;
                        }
                        case 4: {
                            Integer.parseInt(new String(data).split("\r\n")[0]);
                            break;
                        }
                        case 5: {
                            // The battery reply is parsed into printerInformation.battery, whose
                            // remaining value sendData later compares with 6.
                            parseBatteryState(new String(data).split("\r\n")[0], printerInformation.battery);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            catch (IOException e) {
                // A failure ends only the current query. The loop goes on to the next Drift
                // constant after a FAILED event with code 904.
                Log.d("BixolonPrinter", "error receiving data from printer type: " + e.getMessage());
                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, (e.getMessage()), 904));
            }
            catch (NumberFormatException e) {
                Log.d("BixolonPrinter", "error parsing data from printer type: " + e.getMessage());
                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, (e.getMessage()), 904));
            }
        }
        // Reached after every query, failed ones included, so the interface threads are
        // interrupted before the information is returned.
        bluetoothInterface().writer.interrupt();
        bluetoothInterface().reader.interrupt();
        return printerInformation;
    }

    @Override
    public final PrinterStatus queryStatus() {
        PrinterResult result = new PrinterResult(PrinterStatus.STATUS_UNKNOWN);
        try {
            Log.d("BixolonPrinter", "getPrinterStatus");
            // A fixed status command is written and a reply is awaited with readResponse(500).
            // Anything other than exactly two bytes counts as no response.
            bluetoothInterface().writer.write(new byte[] {0x5E, 0x63, 0x70, 0x0D, 0x0A});
            ResponsePacket response = bluetoothInterface().reader.readResponse(500);
            Log.d("BixolonPrinter", "getPrinterStatusResponse");
            if (response != null && response.length == 2) {
                Log.d("BixolonPrinter", "printer returns status: " + response.data[0] + " " + response.data[1]);
                byte[] data = response.data;
                byte b = data[0];
                // Comparisons are exact. {0x00, 0x40} gives OK_STILL_PRINTING and {0x40, 0x00}
                // gives COVER_OPEN, but {0xC0, 0x00} matches no branch and falls through to the
                // unknown-status event and ERROR. The (byte) casts are needed because Java bytes
                // are signed: without them a byte would be compared with the int 128, which can
                // never match.
                if(b == 0 && data[1] == 0)
                    return stopThreads(PrinterStatus.OK);
                else if (b == 0 && data[1] == (byte) 0x80)
                    return stopThreads(PrinterStatus.OK_STILL_PRINTING);
                else if (b == 0 && data[1] == (byte) 0x40)
                    return stopThreads(PrinterStatus.OK_STILL_PRINTING);
                else if (b == 0 && data[1] == (byte) 0x20)
                    return stopThreads(PrinterStatus.OK_WAITING_TO_DISPENSE);
                else if (b == (byte) 0x80)
                    return stopThreads(PrinterStatus.PAPER_OUT);
                else if (b == (byte) 0x40)
                    return stopThreads(PrinterStatus.COVER_OPEN);
                else if (b == (byte) 0x10)
                    return stopThreads(PrinterStatus.OVERHEATING);
                else if (b == (byte) 0x08)
                    return stopThreads(PrinterStatus.LABEL_NOT_DETECTED);
            }
            else {
                // A missing or wrong-length reply sends a FAILED event carrying NO_RESPONSE, but
                // the method returns ERROR.
                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "failed to receive data from printer", new PrinterResult(PrinterStatus.NO_RESPONSE)));
                return stopThreads(PrinterStatus.ERROR);
            }
        }
        catch (IOException e) {
            // After an IOException, execution continues below. Listeners therefore get two FAILED
            // events: this one with the exception message, then the unknown-status one.
            Log.d("BixolonPrinter", "error receiving status from printer: " + e.getMessage());
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, (e.getMessage()), result));
        }
        notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "unknown status received from printer", result));
        return stopThreads(PrinterStatus.ERROR);
    }

    // Takes the second number in the response as the battery level
    public static void parseBatteryState(String battery, Battery batteryLevel){
        try {
            // The pattern matches either a decimal such as 12.5 or a plain integer, trying the
            // decimal form first.
            Pattern pattern = Pattern.compile("(\\d+\\.\\d+)|(\\d+)");
            Matcher matcher = pattern.matcher(battery);
            // Two finds skip the first number and land on the second, so "BAT 1 85" stores 85.
            matcher.find();
            matcher.find();
            // If the second number is a decimal, parseInt throws. With fewer than two numbers,
            // group() throws IllegalStateException. Both are caught and logged, and remaining is
            // left unchanged.
            batteryLevel.remaining = (Integer.parseInt(matcher.group()));
        }catch (Exception e){
            Log.d("BixolonPrinter", "parseBatteryState: " + e.getMessage());
        }
    }

}
