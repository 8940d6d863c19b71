/*
 * Talks to a Bixolon label printer through a Bluetooth interface registered for a given socket.
 * Each exchange writes a request on the data thread and reads the answer from the receive thread
 * with a timeout. updatePrinterInformation fills a fresh PrinterInformation from a series of
 * capability requests, and getStatus maps a two-byte reply to a PrinterStatus. setupMediaSize
 * reports label sizes in dots to listeners. sharedInstance keeps one static instance and sets
 * model from the reported model name, and many overrides here have empty bodies or return null.
 */
package app.captureid.cidprinterlibrary.printers.bixolon;

import android.bluetooth.BluetoothSocket;
import android.util.Log;
import android.util.Size;

import app.captureid.cidprinterlibrary.connectors.bluetooth.DataThread;
import app.captureid.cidprinterlibrary.notifications.ConfigurationResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterResult;
import app.captureid.cidprinterlibrary.printers.Printer;
import app.captureid.cidprinterlibrary.printers.PrinterInformation;
import app.captureid.cidprinterlibrary.printers.interfaces.BluetoothInterface;
import app.captureid.cidprinterlibrary.printers.interfaces.Interface;
import app.captureid.cidprinterlibrary.utils.PrinterUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BixolonPrinter extends Printer {

    private static final String TAG = "BixolonPrinter";

    public static BixolonPrinter instance;

    /**
     * Set by sharedInstance from the printer's reported model name.
     */
    public BixolonPrinterModel model = BixolonPrinterModel.UNKNOWN;

    /**
     * Registers a BluetoothInterface for the socket in _interfaces under BLUETOOTH when that key
     * is absent.
     */
    public BixolonPrinter(BluetoothSocket Socket){
        if (_interfaces.containsKey(Interface.InterfaceType.BLUETOOTH)){
            Log.d(TAG, "bluetooth interface already initialized");
            _interfaces.remove(Interface.InterfaceType.BLUETOOTH);
        } else {
            _interfaces.put(Interface.InterfaceType.BLUETOOTH, new BluetoothInterface(Socket));
        }
    }

    /**
     * Later calls ignore the socket but still run updatePrinterInformation, so every call costs a
     * full round of requests to the printer.
     */
    public static BixolonPrinter sharedInstance(BluetoothSocket socket) {
        if (instance == null)
            instance = new BixolonPrinter(socket);
        else
            Log.d(TAG, "sharedInstance: printer already exists");
        // Every call queries the printer again and maps its model name to the enum, for example
        // "XM7-20" to XM7_20. A missing name or one with no matching constant gives UNKNOWN.
        try {
            instance.model = BixolonPrinterModel.valueOf(instance.updatePrinterInformation().getModelName().replace('-', '_'));
        } catch (IllegalArgumentException | NullPointerException e) {
            instance.model = BixolonPrinterModel.UNKNOWN;
        }
        return instance;
    }

    @Override
    public void closeSharedInstance() {
        // Only clears the static field; nothing is sent to the printer here.
        instance = null;
    }

    @Override
    public void parseLine(String line){
        String[] data = line.split(":");
        try {
            if (data.length > 1) {
                data[0].toUpperCase();
                String mediainch = data[1];
            }
        } catch (IndexOutOfBoundsException error) {
            Log.d(TAG, "parseLine: " + error.getMessage());
        }
    }

    /**
     * Removes every 0x02 character, splits on commas and takes field 0 as Length and field 1 as
     * Entry, so "12,ABC" gives 12 and "ABC". A non-numeric first field is logged and leaves the
     * defaults 0 and "". Only NumberFormatException is caught, so a line with no comma throws to
     * the caller.
     */
    public InfoBlock parseFirstInfoLine(String line) {
        InfoBlock block = new InfoBlock();
        try {
            String[] newLine = line.replace(new String(new byte[] { 0x02 }),"").split(",");
            block.Length = Integer.parseInt(newLine[0]);
            block.Entry = newLine[1];
        } catch (NumberFormatException error) {
            Log.e(TAG, "parsePrinterInformation: " + error.getMessage());
        }
        return block;
    }

    /**
     * Returns the text between the first and second colon, so "MODEL:XM7-20" gives "XM7-20". A
     * line without a colon throws ArrayIndexOutOfBoundsException.
     */
    public String findModelName(String line) {
        String[] newLine = line.split(":");
        return newLine[1];
    }

    public PrinterInformation detectOldModels() {
        BT().getDataThread();
        BT().getDataThread().interrupt();
        BT().getReceiveThread().interrupt();
        return null;
    }

    @Override
    public PrinterInformation updatePrinterInformation() {
        Log.d(TAG, "updatePrinterInformation");
        // A new object replaces the old one on each call, so any value whose request fails or gets
        // no reply stays unset in it.
        _information = new PrinterInformation();
        BT().getDataThread();
        // Sends the requests in enum order and reads one reply per request with a timeout argument
        // of 800. A null reply skips that request without an event.
        for (SLCS.CapabilityRequest type : SLCS.CapabilityRequest.values()) {
            try {
                BT().getDataThread().sendData(type.getValue());
                DataThread.ResponsePacket packet = BT().getReceiveThread().receiveData(800);
                if (packet != null) {
                    switch (type) {
                        case MODELNAME:
                            // Each reply is decoded as a String and only the text before the first
                            // CRLF is kept. For the temperature requests that text must be a plain
                            // integer, or NumberFormatException is thrown.
                            _information.setModelName(new String(packet.getData()).split("\r\n")[0]);
                            break;
                        case FIRMWARE:
                            _information.getFirmware().setVersion(new String(packet.getData()).split("\r\n")[0]);
                            break;
                        case TPH_TEMPERATURE:
                            _information.setHeadTemperature(Integer.parseInt(new String(packet.getData()).split("\r\n")[0]));
                            break;
                        case MOTOR_TEMPERATURE:
                            _information.setMotorTemperature(Integer.parseInt(new String(packet.getData()).split("\r\n")[0]));
                            break;
                        case BOARD_TEMPERATURE:
                            _information.setBoardTemperature(Integer.parseInt(new String(packet.getData()).split("\r\n")[0]));
                            break;
                        case BATTERY:
                            parseBatteryState(new String(packet.getData()).split("\r\n")[0], _information.getBattery());
                            break;
                    }
                }
            } catch (IOException error) {
                // A failure on one request is reported with code 904 and the loop moves on, so one
                // bad reply does not stop the remaining requests.
                Log.d(TAG, "error receiving data from printer type: " + error.getMessage());
                notifyListeners(new PrinterLibraryEvent(
                        this,
                        PrinterLibraryEvent.EventType.FAILED,
                        error.getMessage(),
                        904
                ));
            } catch (NumberFormatException error) {
                Log.d(TAG, "error parsing data from printer type: " + error.getMessage());
                notifyListeners(new PrinterLibraryEvent(
                        this,
                        PrinterLibraryEvent.EventType.FAILED,
                        error.getMessage(),
                        904
                ));
            }
        }
        // The threads are interrupted once, after all the requests.
        BT().getDataThread().interrupt();
        BT().getReceiveThread().interrupt();
        return _information;
    }

    public static void parseBatteryState(String raw, PrinterInformation.Battery battery){
        try{
            // Decimals are tried before integers, so "7.4V 85%" yields "7.4" and then "85", and
            // remaining becomes 85. If the second number is a decimal, parseInt throws; with fewer
            // than two numbers, group() throws IllegalStateException. Both are caught and logged,
            // and battery is left unchanged.
            Pattern pattern = Pattern.compile("(\\d+\\.\\d+)|(\\d+)");
            Matcher match = pattern.matcher(raw);
            // the second number in the response is the remaining battery level
            match.find();
            match.find();
            battery.setRemaining(Integer.parseInt(match.group()));

        } catch (Exception e) {
            Log.d(TAG, "parseBatteryState: " + e.getMessage());
        }
    }

    @Override
    public void setPrinterName(String Printer_Name) {
    }

    public BixolonPrinterModel getModel() {
        return model;
    }

    @Override
    public void getMediaInformation(PrinterInformation information) {
    }

    @Override
    public void testPrint() {
        PrinterResult result = new PrinterResult(PrinterUtils.PrinterStatus.STATUS_UNKNOWN);
        try {
            Log.d(TAG, "testprint");
            // Sends a fixed label program in one write and reads no reply. Failures are only
            // logged, so listeners get no event.
            BT().getDataThread().sendData(("SS3\r\nSD20\r\nSW800\r\nSOT\r\nT26,20,0,1,1,0,0,N,N, 'Font - 6 pt'\r\nP1\r\n").getBytes());

        } catch (Exception error) {
            Log.d(TAG, "testprint error: " + error.getMessage());
        }
    }

    @Override
    public PrinterUtils.PrinterStatus getStatus() {
        PrinterResult result = new PrinterResult(PrinterUtils.PrinterStatus.STATUS_UNKNOWN);
        try {
            Log.d(TAG, "getPrinterStatus");
            // Sends a fixed status request and expects exactly two bytes back, with a timeout
            // argument of 500. A missing or differently sized reply yields ERROR after a
            // NO_RESPONSE event.
            BT().getDataThread().sendData(new byte[]{0x5e, 0x63, 0x70, 0x0d, 0x0a});
            DataThread.ResponsePacket response = BT().getReceiveThread().receiveData(500);
            DataThread.ResponsePacket packetResponse = response;
            Log.d(TAG, "getPrinterStatusResponse");
            if (null == packetResponse || packetResponse.getLength() != 2) {
                notifyListeners(new PrinterLibraryEvent(
                        this,
                        PrinterLibraryEvent.EventType.FAILED,
                        PrinterLibraryEvent.LibraryActionType.PRINT,
                        "failed to receive data from printer",
                        new PrinterResult(PrinterUtils.PrinterStatus.NO_RESPONSE)
                ));
                return interruptThread(PrinterUtils.PrinterStatus.ERROR);
            }

            Log.d(TAG, "printer returns status: " +response.getData()[0] + " " + response.getData()[1]);
            // The second byte is tested only when the first is zero, and each test needs an exact
            // value. So a reply with several bits set, such as 0x00 0x60, falls through to the
            // unknown-status branch.
            if (packetResponse.getData()[0] == 0x00 && packetResponse.getData()[1] == 0x00) {
                return interruptThread(PrinterUtils.PrinterStatus.OK);
            } else if (packetResponse.getData()[0] == 0x00 && (packetResponse.getData()[1] & 0xFF) == 0x80) {
                return interruptThread(PrinterUtils.PrinterStatus.OK_STILL_PRINTING);
            } else if (packetResponse.getData()[0] == 0x00 && packetResponse.getData()[1] == 0x40) {
                return interruptThread(PrinterUtils.PrinterStatus.OK_STILL_PRINTING);
            } else if (packetResponse.getData()[0] == 0x00 && packetResponse.getData()[1] == 0x20) {
                return interruptThread(PrinterUtils.PrinterStatus.OK_WAITING_TO_DISPENSE);
            } else if ((packetResponse.getData()[0] & 0xFF) == 0x80) {
                return interruptThread(PrinterUtils.PrinterStatus.PAPER_OUT);
            } else if (packetResponse.getData()[0] == 0x40) {
                return interruptThread(PrinterUtils.PrinterStatus.COVER_OPEN);
            } else if (packetResponse.getData()[0] == 0x10) {
                return interruptThread(PrinterUtils.PrinterStatus.OVERHEATING);
            } else if (packetResponse.getData()[0] == 0x08) {
                return interruptThread(PrinterUtils.PrinterStatus.LABEL_NOT_DETECTED);
            }
        } catch (IOException error) {
            Log.d(TAG, "error receiving status from printer: " + error.getMessage());
            notifyListeners(new PrinterLibraryEvent(
                    this,
                    PrinterLibraryEvent.EventType.FAILED,
                    PrinterLibraryEvent.LibraryActionType.PRINT,
                    error.getMessage(),
                    result
            ));
            return interruptThread(PrinterUtils.PrinterStatus.ERROR);
        }
        // Reached for any byte pair that no branch above matches.
        notifyListeners(new PrinterLibraryEvent(
                this,
                PrinterLibraryEvent.EventType.FAILED,
                PrinterLibraryEvent.LibraryActionType.PRINT,
                "unknown status received from printer",
                result
        ));
        return interruptThread(PrinterUtils.PrinterStatus.ERROR);
    }

    @Override
    public byte[] ConvertLabelData(byte[] data, int datalen) {
        return new byte[0];
    }

    @Override
    public void uploadFontFile(String fileLocation, byte[] data, int datalen) {

    }

    @Override
    public void uploadConfigFile(String fileLocation, byte[] data, int datalen) {

    }

    @Override
    public FontList getLoadedFontList() {
        return null
                ;
    }

    @Override
    public void setupPrinter() {

    }

    @Override
    public void setupMediaSize(int width, int height) {
        // Information is fetched first so that the settings below land on an existing object.
        if (_information == null) {
            getPrinterInformation();
        }
        int dpi = 203; // 203 dots per inch
        // Width and height are scaled by INCH_VALUE and 203 dots per inch, then rounded up to
        // whole dots.
        int structureLength = (int) Math.ceil(PrinterUtils.INCH_VALUE * width * dpi);
        int labelLength = (int) Math.ceil(PrinterUtils.INCH_VALUE * height * dpi);

        _information.setDPI(dpi);
        // 8 is 203 dpi in whole dots per millimetre (203 / 25.4 is about 7.99).
        _information.setDotsPerMillimeter(8);

        // The computed sizes are only reported to listeners in a CONFIGURE event; nothing is sent
        // to the printer.
        ConfigurationResult conf = new ConfigurationResult(_information, structureLength, labelLength);
        notifyListeners(new PrinterLibraryEvent(
                this,
                PrinterLibraryEvent.EventType.SUCCESS,
                PrinterLibraryEvent.LibraryActionType.CONFIGURE,
                conf
        ));
    }

    @Override
    public Size getMediaSize() {
        return null;
    }

    @Override
    public void enableClipping(boolean enabled) {

    }

    @Override
    public void enableCalibration(boolean enabled) {

    }

    @Override
    public void setLTSSensitivity(int sensitivity) {

    }

    @Override
    public void sendFormFeed() {

    }

    @Override
    public void print(byte[] data, int Quantity) {

    }

    @Override
    public void print(byte[] data, PrinterUtils.PrinterStatus status) {

    }

    /**
     * Holds one parsed info line, and its defaults remain when parsing fails. As a non-static
     * inner class it can only be created through a BixolonPrinter.
     */
    public class InfoBlock {
        public int Length = 0;
        public String Entry = "";
    }

    /**
     * A constant name must equal the reported model name with '-' replaced by '_', because
     * sharedInstance looks it up with valueOf.
     */
    public enum BixolonPrinterModel {
        UNKNOWN(0),
        XM7_20(1),
        ;

        public final int value;

        BixolonPrinterModel(int value) {
            this.value = value;
        }
    }
}
