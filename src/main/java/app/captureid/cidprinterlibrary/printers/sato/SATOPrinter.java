/*
 * Drives a SATO label printer over a Bluetooth socket. It sends short byte commands through the
 * data thread of the Bluetooth interface, waits a fixed time on the receive thread for one
 * response packet, and turns that packet into printer information, a status value or listener
 * events. A single shared instance is kept in a static field: sharedInstance creates it on first
 * use and then refreshes the model through updatePrinterInformation. That method first probes for
 * the older fixed-format reply and otherwise sends the info query, whose text is split into lines
 * and fed to parseFirstInfoLine, findModelName and parseLine. The query methods interrupt both
 * threads once their exchange is over, on success or failure, and report I/O errors to listeners
 * instead of throwing them.
 */
package app.captureid.cidprinterlibrary.printers.sato;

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
import app.captureid.cidprinterlibrary.utils.ArrayUtils;
import app.captureid.cidprinterlibrary.utils.PrinterUtils;

import java.io.IOException;

public class SATOPrinter extends Printer {

    /**
     * Static holder for the shared printer, set by sharedInstance and cleared by
     * closeSharedInstance.
     */
    public static SATOPrinter instance;
    /**
     * Starts as UNKNOWN and is overwritten by sharedInstance after every info query; it is public,
     * so callers can read it directly as well as through getModel.
     */
    public SATOPrinterModel model;

    public SATOPrinter(BluetoothSocket btSocket) {
        model = SATOPrinterModel.UNKNOWN;
        // The Bluetooth interface is only added when the inherited interface map has no BLUETOOTH
        // entry yet, so a socket passed when an entry already exists is not used.
        if (!_interfaces.containsKey(Interface.InterfaceType.BLUETOOTH))
            _interfaces.put(Interface.InterfaceType.BLUETOOTH, new BluetoothInterface(btSocket));
    }

    public static SATOPrinter sharedInstance(BluetoothSocket btSocket) {
        // The socket argument only matters when the instance is first built; later calls keep the
        // interface created then and ignore the socket they are given.
        if (instance == null)
            instance = new SATOPrinter(btSocket);
        // valueOf needs the reported model name to match a constant name exactly, case included;
        // any other name, or no answer, gives UNKNOWN. The printer information is queried again
        // on every call, not only when the instance is first created.
        try {
            instance.model = SATOPrinterModel.valueOf(instance.updatePrinterInformation().getModelName());
        } catch (IllegalArgumentException | NullPointerException e) {
            instance.model = SATOPrinterModel.UNKNOWN;
        }
        return instance;
    }

    public SATOPrinterModel getModel() {
        return model;
    }

    @Override
    public void closeSharedInstance() {
        // Only the static reference is dropped; the next sharedInstance call constructs a new
        // printer around the socket it receives.
        if (instance != null)
            instance = null;
    }

    @Override
    public void setPrinterName(String name) {

    }

    @Override
    public void getMediaInformation(PrinterInformation information) {

    }

    @Override
    public byte[] ConvertLabelData(byte[] buf, int count) {
        return new byte[0];
    }

    @Override
    public void uploadFontFile(String fontName,byte[] fontData,int fontLength) { }

    @Override
    public void uploadConfigFile(String configName,byte[] configData,int configLength) { }

    @Override
    public void setupPrinter() {

    }

    @Override
    public void enableClipping(boolean enable) {

    }

    @Override
    public void sendFormFeed() {
        // Waits 200 ms for the printer's reply; the returned packet is never inspected, and only
        // an IOException changes the outcome.
        int timeOut = 200;
        byte[] cmd = new byte[8];
        cmd[0] = 0x1B;
        cmd[1] = 0x41;
        cmd[2] = 0x1B;
        cmd[3] = 0x49;
        cmd[4] = 0x4B;
        cmd[5] = 0x30;
        cmd[6] = 0x1B;
        cmd[7] = 0x5A;

        try {
            Log.d("SATOPrinter", "send Formfeed");
            BT().getDataThread().sendData(cmd);
            BT().getReceiveThread().receiveData(timeOut);
        } catch (IOException ex) {
            Log.d("SATOPrinter", "error receiving printer type: " + ex.getMessage());
            // Failures are reported as a FAILED event with code 904, the same code the info
            // queries use.
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, ex.getMessage(), 904));
        }

        // Both threads are interrupted after the exchange whether it succeeded or failed, as in
        // the other query methods.
        BT().getDataThread().interrupt();
        BT().getReceiveThread().interrupt();
    }

    @Override
    public void enableCalibration(boolean enable) {

    }

    @Override
    public FontList getLoadedFontList() {
        return null;
    }

    @Override
    public void testPrint() {

    }

    @Override
    public void setLTSSensitivity(int sensitivity) {

    }

    @Override
    public Size getMediaSize() {
        return null;
    }

    @Override
    public void setupMediaSize(int width, int length) {
        if (_information == null)
            getPrinterInformation();
        // Converts the requested size to dots by multiplying by PrinterUtils.INCH_VALUE and the
        // DPI and rounding up, so a product of 406.2 becomes 407 and the dot count is never below
        // the exact product.
        int printWidth = (int) Math.ceil(width * PrinterUtils.INCH_VALUE * _information.getDPI());
        int printHeight = (int) Math.ceil(length * PrinterUtils.INCH_VALUE * _information.getDPI());
        // The computed sizes are not sent to the printer here; they only reach listeners in a
        // CONFIGURE success event together with the current printer information.
        ConfigurationResult result = new ConfigurationResult(_information, printWidth, printHeight);
        notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.CONFIGURE, result));
    }

    @Override
    public void print(byte[] data, int quantity) {
    }

    @Override
    public void print(byte[] data, PrinterUtils.PrinterStatus type) {

    }

    @Override
    public void parseLine(String data) {
        // Each line is expected as key:value, and lines without a colon are ignored. Keys are
        // matched by substring on the upper-cased key, so the order of the checks decides which
        // branch wins: the version and date checks run before the plain KERNEL check, and WLAN is
        // tested before LAN because every WLAN key also contains LAN.
        String[] split = data.split(":");
        try {
            if (split.length > 1) {
                final String re1 = split[0].toUpperCase();
                String re2 = split[1];
                // For example, "Kernel Ver:1.02" gives the key "KERNEL VER" and sets the firmware
                // version to "1.02". Only the second piece is used, so text after a further colon
                // is lost, and the value is not trimmed.
                if (re1.contains("KERNEL") && re1.contains("VER")) {
                    _information.getFirmware().setVersion(re2);
                } else if (re1.contains("KERNEL") && re1.contains("DATE")) {
                    _information.getFirmware().setDate(re2);
                } else if (re1.contains("KERNEL")) {
                    _information.setKernelVersion(split[1]);
                } else if (re1.contains("MAIN") && re1.contains("VER")) {
                    _information.getMainFirmware().setVersion(re2);
                } else if (re1.contains("MAIN") && re1.contains("DATE")) {
                    _information.getMainFirmware().setDate(re2);
                } else if (re1.contains("WLAN")) {
                    // MAC addresses contain colons themselves, so the whole split array is passed
                    // on from index 1 instead of just the second piece.
                    _information.setWLANAddress(PrinterUtils.combineMacAddress(split, 1));
                } else if (re1.contains("LAN")) {
                    _information.setLANAddress(PrinterUtils.combineMacAddress(split, 1));
                } else if (re1.contains("BD")) {
                    _information.setBluetoothAddress(PrinterUtils.combineMacAddress(split, 1));
                } else if (re1.contains("BATT_CYCLE_CNT")) {
                    // Battery values must parse as whole integers; a non-numeric value throws
                    // NumberFormatException, which is logged below and leaves that field
                    // unchanged.
                    _information.getBattery().setCycleCount(Integer.parseInt(re2));
                } else if (re1.contains("BATT_HEALTH")) {
                    _information.getBattery().setHealth(Integer.parseInt(re2));
                } else if (re1.contains("BATT_CHARGE_STAT")) {
                    _information.getBattery().setChargeStat(Integer.parseInt(re2));
                } else if (re1.contains("BATT_REMAIN")) {
                    _information.getBattery().setRemaining(Integer.parseInt(re2));
                } else if (re1.contains("HEAD COUNT1")) {
                    // Head counters are stored as raw strings at indexes 0, 1 and 2 for the keys
                    // HEAD COUNT1 to HEAD COUNT3.
                    _information.setHeadCount(0, re2);
                } else if (re1.contains("HEAD COUNT2")) {
                    _information.setHeadCount(1, re2);
                } else if (re1.contains("HEAD COUNT3")) {
                    _information.setHeadCount(2, re2);
                } else if (re1.contains("LIFE COUNT")) {
                    // Counts may arrive with a fraction and are rounded to the nearest int, so
                    // "12.6" gives 13.
                    _information.setLifeCount(Math.round(Float.parseFloat(re2)));
                } else if (re1.contains("DISP COUNT")) {
                    _information.setDispenseCount(Math.round(Float.parseFloat(re2)));
                }
            }
        } catch (IndexOutOfBoundsException | NumberFormatException ex) {
            Log.d("SATOPrinter", "parseLine: " + ex.getMessage());
        }
    }

    public final void parseInfoResponse(DataThread.ResponsePacket packet) {

        // The packet bytes are decoded with the platform default charset and split on CRLF; the
        // first line carries the model, and every other line goes through parseLine.
        String data = new String(packet.getData());
        String[] lines = data.split("\r\n");

        // Created on demand so that parseLine can write into it; fields set by an earlier query
        // are kept unless a line overwrites them.
        if (_information == null)
            _information = new PrinterInformation();

        if (lines.length > 0) {
            // If the first line cannot be parsed, the model name is left as it was, but the line
            // is still removed before the remaining lines are parsed.
            InfoBlock block = parseFirstInfoLine(lines[0]);
            if (block != null)
                _information.setModelName(findModelName(block.Entry));
            lines = ArrayUtils.removeFromArray(lines, 0);
        }

        for (String line : lines)
            parseLine(line);

        // When no line supplied a resolution, 203 DPI and 8 dots per millimetre are assumed, and
        // setupMediaSize then uses that DPI for its dot sizes.
        if (_information.getDPI() == 0)
            _information.setDPI(203);

        if (_information.getDotsPerMillimeter() == 0)
            _information.setDotsPerMillimeter(8);

    }

    public InfoBlock parseFirstInfoLine(String line) {
        InfoBlock b = new InfoBlock();
        try {
            // Every 0x02 byte is removed before the line is split on commas. For example,
            // "12,MODEL:CT4LX" gives Length 12 and Entry "MODEL:CT4LX", from which findModelName
            // returns "CT4LX", a name that sharedInstance maps to SATOPrinterModel.CT4LX.
            String cleaned = line.replace(new String(new byte[]{0x02}), "");
            String[] split = cleaned.split(",");
            b.Length = Integer.parseInt(split[0]);
            b.Entry = split[1];
        } catch (NumberFormatException | IndexOutOfBoundsException ex) {
            Log.e("SATOPrinter", "parsePrinterInformation: " + ex.getMessage());
            // A non-numeric first field or a line without a comma yields null, which
            // parseInfoResponse treats as no model name.
            return null;
        }
        return b;
    }

    /**
     * Returns the text between the first and second colons, or null if the line has no colon.
     */
    public String findModelName(String line) {
        String[] split = line.split(":");
        // A trailing empty value also gives null, because String.split drops trailing empty
        // strings: "MODEL:" splits into a single element.
        return split.length > 1 ? split[1] : null;
    }

    @Override
    public PrinterInformation updatePrinterInformation() {
        // The older-model probe runs first; when it recognises the reply, its freshly built
        // information is returned and the newer query below is never sent.
        PrinterInformation info = detectOldModels();
        if (info != null)
            return info;
        // Waits up to 800 ms for the info reply. With no packet the information stays as it was,
        // so the returned value is null if nothing has been parsed before.
        int timeOut = 800;
        byte[] cmd = new byte[3];
        cmd[0] = 0x12;
        cmd[1] = 0x50;
        cmd[2] = 0x43;
        DataThread.ResponsePacket packet;
        try {
            Log.d("SATOPrinter", "getPrinterType");
            BT().getDataThread().sendData(cmd);
            packet = BT().getReceiveThread().receiveData(timeOut);
            if (packet != null)
                parseInfoResponse(packet);

        } catch (IOException ex) {
            Log.d("SATOPrinter", "error receiving printer type: " + ex.getMessage());
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, ex.getMessage(), 904));
        }

        BT().getDataThread().interrupt();
        BT().getReceiveThread().interrupt();

        return _information;
    }

    public PrinterInformation detectOldModels() {
        int timeOut = 800;
        byte[] cmd = new byte[3];
        cmd[0] = 0x01;
        cmd[1] = 0x53;
        cmd[2] = 0x42;
        DataThread.ResponsePacket packet;
        PrinterInformation information = null;
        try {
            Log.d("SATOPrinter", "detectOldModels");
            BT().getDataThread().sendData(cmd);
            packet = BT().getReceiveThread().receiveData(timeOut);
            if (packet != null) {
                // Only a reply of exactly 52 bytes that starts with 0x02 and ends with 0x03 counts
                // as an older model; anything else leaves information null, so
                // updatePrinterInformation falls back to the newer query.
                if (packet.getLength() == 52) {
                    if (packet.getData()[0] == 0x02) {
                        if (packet.getData()[packet.getLength() - 1] == 0x03) {
                            information = new PrinterInformation();
                            // The first and last bytes are cut off, leaving 50 characters, and the
                            // first 16 of them, trimmed, become the main firmware version.
                            String datString = new String(packet.getData()).substring(1, packet.getLength() - 1);
                            // The model name is fixed to MB200i to match the enum constant, and
                            // the resolution is fixed at 203 DPI and 8 dots per millimetre because
                            // the reply carries neither.
                            information.setModelName("MB200i");
                            String fw_version = datString.substring(0, 16).trim();
                            information.getMainFirmware().setVersion(fw_version);
                            information.setDPI(203);
                            information.setDotsPerMillimeter(8);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            Log.d("SATOPrinter", "error receiving printer type: " + ex.getMessage());
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, ex.getMessage(), 904));
        }

        BT().getDataThread().interrupt();
        BT().getReceiveThread().interrupt();

        return information;
    }

    @Override
    public PrinterUtils.PrinterStatus getStatus() {
        // This STATUS_UNKNOWN result is only attached to the failure events for an I/O error or an
        // unrecognised status code.
        PrinterResult result = new PrinterResult(PrinterUtils.PrinterStatus.STATUS_UNKNOWN);
        int timeOut = 500;
        try {
            Log.d("SATOPrinter", "getPrinterStatus");
            // The query is a single byte with a 500 ms wait; the status code is the byte at index
            // 3 of the reply, so a reply of 3 bytes or fewer is treated as no response.
            BT().getDataThread().sendData(0x05);
            DataThread.ResponsePacket response = BT().getReceiveThread().receiveData(timeOut);
            Log.d("SATOPrinter", "getPrinterStatusResponse");
            if (response == null || response.getLength() <= 3) {
                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "failed to receive data from printer", new PrinterResult(PrinterUtils.PrinterStatus.NO_RESPONSE)));
                // Every exit hands its chosen status to interruptThread and returns what that call
                // gives back.
                return interruptThread(PrinterUtils.PrinterStatus.ERROR);
            }
            // Codes are compared branch by branch, and a code that matches none of them falls out
            // of the chain to the unknown-status event below.
            Log.d("SATOPrinter", "printer returns status: " + response.getData()[3]);
            // Offline
            if (response.getData()[3] == 0x30)
                return interruptThread(PrinterUtils.PrinterStatus.OFFLINE);
            // Lid Open
            else if (response.getData()[3] == 0x68 || response.getData()[3] == 0x62)
                return interruptThread(PrinterUtils.PrinterStatus.COVER_OPEN);
            // Ready
            else if (response.getData()[3] == 0x41)
                return interruptThread(PrinterUtils.PrinterStatus.OK);
            // Battery problem
            else if (response.getData()[3] == 0x35 ||
                    response.getData()[3] == 0x21 ||
                    response.getData()[3] == 0x23 ||
                    response.getData()[3] == 0x25 ||
                    response.getData()[3] == 0x42)
                return interruptThread(PrinterUtils.PrinterStatus.BATTERY_NOT_OK);
            // Waiting On Next
            else if (response.getData()[3] == 0x4D)
                return interruptThread(PrinterUtils.PrinterStatus.OK_WAITING_TO_DISPENSE);
            // Halt Received
            else if (response.getData()[3] == 0x4B)
                return interruptThread(PrinterUtils.PrinterStatus.PRINT_HALT);
            // Media error
            else if (response.getData()[3] == 0x65)
                return interruptThread(PrinterUtils.PrinterStatus.MEDIA_ERROR);
            //Paper Out
            else if (response.getData()[3] == 0x63)
                return interruptThread(PrinterUtils.PrinterStatus.PAPER_OUT);
            // Printing
            else if (response.getData()[3] == 0x53 || response.getData()[3] == 0x47)
                return interruptThread(PrinterUtils.PrinterStatus.OK_STILL_PRINTING);
        } catch (IOException ex) {
            Log.d("SATOPrinter", "error receiving status from printer: " + ex.getMessage());
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, ex.getMessage(), result));
        }
        // Reached for unrecognised codes and also after an IOException, so an I/O failure produces
        // two FAILED events before ERROR is returned.
        notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "unknown status received from printer", result));
        return interruptThread(PrinterUtils.PrinterStatus.ERROR);
    }

    public enum SATOPrinterModel {
        /**
         * Each constant carries a numeric value, but the model lookup in sharedInstance goes by
         * constant name through valueOf and never uses these numbers.
         */
        UNKNOWN(0x0000),
        MB200i(0x0001),
        PW208NX(0x0002),
        CT4LX(0x0003);

        public final int value;

        SATOPrinterModel(int value) {
            this.value = value;
        }
    }

    /**
     * Holds the two leading comma fields of the first info line: Length from the numeric first
     * field and Entry from the second. As a non-static inner class, each instance belongs to a
     * SATOPrinter.
     */
    public class InfoBlock {

        public int Length;
        public String Entry;

        public InfoBlock() {
            Length = 0;
            Entry = "";
        }
    }
}
