/*
 * Drives a Honeywell printer over a Bluetooth interface with text commands and keeps what it
 * learns in the inherited _information object. Most command methods follow one pattern: write a
 * command string through the data thread, wait a bounded time for the reply on the receive thread,
 * judge it with Success, report to listeners through notifyListeners, then interrupt the threads.
 * sharedInstance builds one static instance and fills _information through
 * updatePrinterInformation, queryCapabilities and the VERSION$ queries. setupMediaSize scales
 * sizes by the DPI that queryCapabilities stores, so that discovery comes first. Printing and file
 * upload methods have empty bodies.
 */
package app.captureid.cidprinterlibrary.printers.honeywell;

import android.bluetooth.BluetoothSocket;
import android.util.Log;
import android.util.Size;

import app.captureid.cidprinterlibrary.CIDPrinter;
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
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provides a Honeywell thermal printers family connection.
 */
public class HoneywellPrinter extends Printer {
    /**
     * The one shared printer, created lazily by sharedInstance and cleared by closeSharedInstance.
     */
    public static HoneywellPrinter instance;
    /**
     * Set by sharedInstance from the model name that updatePrinterInformation stores; it stays
     * UNKNOWN until then.
     */
    public HoneywellPrinterModel model = HoneywellPrinterModel.UNKNOWN;
    /**
     * Honeywell Desktop Printer models
     */
    public enum HoneywellPrinterModel {
        /**
         * Each constant carries an int code. sharedInstance looks constants up by name with
         * valueOf, so a stored model name must match a constant exactly, such as "PC23D".
         */
        UNKNOWN(0x00), PC23D(0x01), PF4i(0x02), PM43C(0x03);
        public final int value;
        HoneywellPrinterModel(int value) {
            this.value = value;
        }
    }
    public HoneywellPrinterModel getModel() {
        return model;
    }
    @Override
    public void closeSharedInstance(){
        instance = null;
    }

    /**
     * Print a test page
     */
    @Override
    public void testPrint() {

    }

    /**
     * Print data to printer
     * @param data The byte array to be printed
     * @param status The printer status
     */
    @Override
    public void print(byte[] data, PrinterUtils.PrinterStatus status) {

    }
    @Override
    public void print(byte[] data, int quantity) {

    }
    /**
     * Configure a printer
     */
    @Override
    public void setupPrinter() {
    }
    /**
     * Replaces the _information reference with the given object rather than copying its fields.
     * sharedInstance passes the printer's own object, which leaves it unchanged.
     */
    public void setPrinterCapabilities(PrinterInformation value) {
        this._information = value;
    }
    /**
     * Fallback values for queryCapabilities when the printer reports a zero head value. 203 dpi
     * matches 8 dots per millimetre (8 × 25.4 = 203.2, truncated), and 432 dots at 8 dots/mm span
     * a 54 mm head. The model name is cleared, which is why updatePrinterInformation sets it
     * afterwards.
     */
    public void setDefaultPrinterCapabilities() {
        this._information.setDPI(203);
        this._information.setModelName("");
        this._information.setModelType(0);
        this._information.setDotsPerMillimeter(8);
        this._information.setDots(432);
    }
    /**
     * Queries the printer capabilities and returns the updated printer information.
     */
    @Override
    public PrinterInformation updatePrinterInformation() {
        // A fresh object discards values from any earlier query before queryCapabilities fills it.
        this._information = new PrinterInformation();
        queryCapabilities();
        // The name is set after queryCapabilities because the fallback there blanks it.
        // sharedInstance passes this name to HoneywellPrinterModel.valueOf, which throws on an
        // empty name.
        this._information.setModelName("PC23D");
        return this._information;
    }
    /**
     * Get media information.
     */
    @Override
    public void getMediaInformation(PrinterInformation information) {
    }

    /**
     * Reads the label length and width from the printer into the stored media information and
     * returns them as a Size of width by height.
     */
    @Override
    public Size getMediaSize() {
        int i = -1;
        BT().getDataThread();
        // Length comes first. The loop stores the length's answer as height and the width's as
        // width.
        String[] commands = new String[]{"SETUP GET \"prt\", \"MEDIA,MEDIA SIZE,LENGTH\", A$ \nPRINT A$\n",
                "SETUP GET \"prt\", \"MEDIA,MEDIA SIZE,WIDTH\", B$ \nPRINT B$\n"};

        // Each query stores the value in a variable and PRINTs it, so the reply carries the echoed
        // command lines, the number and an Ok.
        for (String cmd: commands) {
            try {
                BT().getDataThread().sendData(cmd.getBytes());
                DataThread.ResponsePacket responsePacket = BT().getReceiveThread().receiveData(500);
                if (responsePacket != null) {
                    // strip the echoed command lines from the response
                    String text =  new String(responsePacket.getData());
                    for (String part : cmd.split("\n")) {
                        text = text.replace(part, "");
                    }
                    // Success is judged on the raw reply with only newlines removed, while the
                    // number is read from the stripped text. A reply made of the echoed lines, 406
                    // and Ok parses to 406. Only IOException is caught, so a non-numeric answer
                    // makes parseInt throw NumberFormatException out of the method.
                    if (Success(new String(responsePacket.getData()).replace("\n", "").trim())) {
                        // the first answer is the length, the second one the width
                        if (cmd.equals(commands[0])) {
                            i = Integer.parseInt(text.replace("\n", "").replace("Ok", "").trim());
                            _information.getMediaInformation().setLabelHeight(i);
                        } else {
                            int j = Integer.parseInt(text.replace("\n", "").replace("Ok", "").trim());
                            _information.getMediaInformation().setLabelWidth(j);
                        }
                    }
                } else {
                    // A missing reply only notifies listeners and keeps the value stored earlier.
                    notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new PrinterResult(PrinterUtils.PrinterStatus.NO_RESPONSE)));
                }
            } catch (IOException e) {
                Log.d("HoneywellPrinter", e.getMessage());
                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, e.getMessage(), 904));
            }
        }

        BT().getDataThread().interrupt();
        BT().getReceiveThread().interrupt();
        // The result is built from the stored media information, so a query that failed or got no
        // reply returns whatever value was there before.
        return new Size(_information.getMediaInformation().getLabelWidth(),_information.getMediaInformation().getLabelHeight());
    }

    /**
     * Polls the printer status byte and maps it to a PrinterStatus, repeating the exchange
     * whenever it throws.
     */
    @Override
    public PrinterUtils.PrinterStatus getStatus() {
        BT().getDataThread();
        BT().getReceiveThread();
        // Stays STATUS_UNKNOWN if no reply arrives or every attempt fails.
        PrinterUtils.PrinterStatus status = PrinterUtils.PrinterStatus.STATUS_UNKNOWN;
        String cmd = "?(PRSTAT AND 255)\n";

        int i = 0;
        // The loop only repeats after an exception. A parsed reply or a missing reply leaves
        // through break.
        while (true) {
            try {
                BT().getDataThread().sendData(cmd.getBytes());
                // A reply that is missing or empty after 100 ms gets one more 200 ms wait.
                DataThread.ResponsePacket responsePacket = BT().getReceiveThread().receiveData(100);
                if ((responsePacket == null || responsePacket.getData().length < 1)) {
                    CIDPrinter.LOG("receive new attempt");
                    responsePacket = BT().getReceiveThread().receiveData(200);
                    CIDPrinter.LOG("received");
                }
                // Still no reply: leave with STATUS_UNKNOWN and interrupt the threads below.
                if (responsePacket == null) {
                    break;
                }
                // The echoed queries and OK are cut from the upper-cased reply, and the rest must
                // be a bare integer. Anything else, including an empty reply, throws
                // NumberFormatException, and the catch below sends the query again.
                Integer result = Integer.valueOf(new String(responsePacket.getData()).toUpperCase()
                        .replace("\n", "")
                        .replace("?(PRSTAT AND 63)", "")
                        .replace("?(PRSTAT AND 255)", "")
                        .replace("OK", "").trim());
                // Bits are tested in the order 0, 1, 2, 5, 7 and the first set bit decides. So
                // 0x81 gives COVER_OPEN, not PAPER_OUT, and a value with only bits 3, 4 or 6 set,
                // such as 0x08, gives STATUS_UNKNOWN.
                if ((result == 0)){
                    status = PrinterUtils.PrinterStatus.OK;
                } else if ((result & 0x01) == 0x01) {
                    status = PrinterUtils.PrinterStatus.COVER_OPEN; // - COVER OPEN, Bit 0
                } else if ((result & 0x02) == 0x02) {
                    status = PrinterUtils.PrinterStatus.OK_WAITING_TO_DISPENSE; // Bit 1
                } else if ((result & 0x04) == 0x04) {
                    status = PrinterUtils.PrinterStatus.LABEL_NOT_DETECTED; // Bit 2
                } else if ((result & 0x20) == 0x20) {
                    status = PrinterUtils.PrinterStatus.OK_STILL_PRINTING; // Bit 5
                } else if ((result & 0x80) == 0x80) {
                    status = PrinterUtils.PrinterStatus.PAPER_OUT; // - OUT OF PAPER, Bit 7
                } else {
                    status = PrinterUtils.PrinterStatus.STATUS_UNKNOWN;
                }
                break;
            } catch (Exception e) {
                // i counts failures. The first eleven lead to another attempt, and the twelfth
                // returns status, still STATUS_UNKNOWN, without reaching the thread interrupts
                // below.
                if (i > 10) {
                    return status;
                }
                i++;
                Log.d("HoneywellPrinter", "error getting status: " + e.getMessage());
            }
        }

        BT().getDataThread().interrupt();
        BT().getReceiveThread().interrupt();

        return status;
    }

    /**
     * Converts label data for printing; not supported by this printer.
     * @param data The label data
     * @param datalen Length of the label data
     */
    @Override
    public byte[] ConvertLabelData(byte[] data, int datalen){
        // Returns an empty array whatever the input, so callers get no bytes to send.
        return new byte[0];
    }

    /**
     * Enables or disables the dispenser mode by setting the LTS sensitivity level.
     * @param enable enables this option.
     */
    @Override
    public void setDispenserMode(boolean enable) {
        // Uses level 9 when enabling and 0 when disabling. setLTSSensitivity writes the same
        // setting with any level.
        String cmd = "SETUP \"Printing,Media,LTS Sensitivity Level,"+(enable ? "9" : "0")+"\"\n";
        try {
            BT().getDataThread().sendData(cmd.getBytes());
            DataThread.ResponsePacket responsePacket = BT().getReceiveThread().receiveData(200);
            // Without a reply no event is sent, and the local dispenser mode keeps its previous
            // value.
            if (responsePacket != null){
                if (Success(new String(responsePacket.getData()).replace("\n", "").trim())) {
                    // the local mode follows the printer only once it has accepted the command
                    super.setDispenserMode(enable);
                    notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new PrinterResult(PrinterUtils.PrinterStatus.OK)));
                } else {
                    notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new PrinterResult(PrinterUtils.PrinterStatus.COMMAND_FAILED)));
                }
            }
        } catch (IOException e) {
            Log.d("HoneywellPrinter", e.getMessage());
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, e.getMessage(), 904));
        }
        BT().getDataThread().interrupt();
        BT().getReceiveThread().interrupt();
    }
    /**
     * Set printer LTS sensitivity.
     * @param sensitivity the sensitivity level.
     */
    @Override
    public void setLTSSensitivity(int sensitivity){
        // The level goes into the command as given, with no range check here. A missing reply
        // sends no event.
        String cmd = "SETUP \"Printing,Media,LTS Sensitivity Level,"+sensitivity+"\"\n";
        try {
            BT().getDataThread().sendData(cmd.getBytes());
            DataThread.ResponsePacket responsePacket = BT().getReceiveThread().receiveData(200);
            if (responsePacket != null){
                if (Success(new String(responsePacket.getData()).replace("\n", "").trim())) {
                    notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new PrinterResult(PrinterUtils.PrinterStatus.OK)));
                } else {
                    notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new PrinterResult(PrinterUtils.PrinterStatus.COMMAND_FAILED)));
                }
            }

        } catch (IOException e) {
            Log.d("HoneywellPrinter", e.getMessage());
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, e.getMessage(), 904));
        }
        BT().getDataThread().interrupt();
        BT().getReceiveThread().interrupt();
    }

    /**
     * Upload a font to the printer.
     */
    @Override
    public void uploadFontFile(String filename, byte[] data, int datalen) {

    }

    /**
     * Uploads a configuration file to the printer.
     */
    @Override
    public void uploadConfigFile(String filename, byte[] data, int datalen) {

    }

    /**
     * @return the loaded font list; not supported, always null.
     */
    @Override
    public FontList getLoadedFontList() {
        return null;
    }

    /**
     * Enables or disables clipping feature.
     * @param enable .
     */
    @Override
    public void enableClipping(boolean enable) {
        // Both lines, one for general clipping and one for barcodes, go out in one write and one
        // reply is read for them.
        String cmd = enable ? "CLIP ON\nCLIP BARCODE ON\n" : "CLIP OFF\nCLIP BARCODE OFF\n";

        try {
            BT().getDataThread().sendData(cmd.getBytes());
            DataThread.ResponsePacket responsePacket = BT().getReceiveThread().receiveData(200);
            if (responsePacket != null){
                String res = new String(responsePacket.getData()).replace(cmd, "");
                // Success is judged on the whole reply with newlines removed, so it passes when
                // the reply ends with OK or 0 in any letter case.
                res = new String(responsePacket.getData()).replace("\n", "").trim();
                boolean ok = Success(res);
                notifyListeners(new PrinterLibraryEvent(this, ok ? PrinterLibraryEvent.EventType.SUCCESS : PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new PrinterResult(ok ? PrinterUtils.PrinterStatus.OK : PrinterUtils.PrinterStatus.COMMAND_FAILED)));
            }

        } catch (IOException e) {
            Log.d("HoneywellPrinter", e.getMessage());
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, e.getMessage(), 904));
        }
    }

    /**
     * Executes a calibration step on printer.
     */
    @Override
    public void enableCalibration(boolean enable) {
        BT().getDataThread();
        // TESTFEED is sent whatever enable is. The result is only logged, and listeners hear only
        // of an IOException.
        String cmd = "TESTFEED\n";

        try {
            BT().getDataThread().sendData(cmd.getBytes());
            DataThread.ResponsePacket responsePacket = BT().getReceiveThread().receiveData(500);
            if (responsePacket != null && Success(new String(responsePacket.getData()).replace("\n", "").trim())) {
                Log.d("HoneywellPrinter", "Calibration command sent");
            } else {
                Log.d("HoneywellPrinter", "Calibration command failed");
            }
        } catch (IOException e) {
            e.printStackTrace();
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, e.getMessage(), 904));
        }
        BT().getDataThread().interrupt();
    }

    /**
     * Executes a forward Form Feed on printer.
     */
    @Override
    public void sendFormFeed() {
        BT().getDataThread();
        // The outcome is only logged. Listeners are notified only when sending throws IOException.
        String cmd = "FORMFEED\n";

        try {
            BT().getDataThread().sendData(cmd.getBytes());
            DataThread.ResponsePacket responsePacket = BT().getReceiveThread().receiveData(500);
            if (responsePacket != null && Success(new String(responsePacket.getData()).replace("\n", "").trim())) {
                Log.d("HoneywellPrinter", "FormFeed command sent");
            } else {
                Log.d("HoneywellPrinter", "FormFeed command failed");
            }
        } catch (IOException e) {
            e.printStackTrace();
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, e.getMessage(), 904));
        }
        BT().getDataThread().interrupt();
    }
    /**
     * Writes the label length and width in dots to the printer and reports one CONFIGURE event for
     * the pair.
     */
    @Override
    public void setupMediaSize(int width, int height) {
        // k is the width and g the height, each scaled by PrinterUtils.INCH_VALUE and the stored
        // DPI, then rounded up. A product of 383.2 becomes 384, and a DPI of 0 makes both values
        // 0.
        int k = (int) Math.ceil(PrinterUtils.INCH_VALUE * width * this._information.getDPI());
        int g = (int) Math.ceil(PrinterUtils.INCH_VALUE * height * this._information.getDPI());

        BT().getDataThread();

        String length = "SETUP \"MEDIA,MEDIA SIZE,LENGTH," + g + "\"\n";
        String widthCmd = "SETUP \"MEDIA,MEDIA SIZE,WIDTH," + k + "\"\n";

        // Length is sent before width, and each command gets its own reply wait.
        String[] commands = {length, widthCmd};

        boolean success = true;
        for (String cmd : commands) {
            try {
                BT().getDataThread().sendData(cmd.getBytes()); //  Sends SETUP command
                DataThread.ResponsePacket responsePacket = BT().getReceiveThread().receiveData(500);

                if (responsePacket != null) {
                    ConfigurationResult cr = new ConfigurationResult(_information, k, g);
                    Log.d("HoneywellPrinter", new String(responsePacket.getData()));
                    boolean b = Success(new String(responsePacket.getData()).replace("\n", "").trim());
                    // A reply that fails Success, a missing reply or an IOException clears the flag.
                    success = success && b;
                } else {
                    success = false;
                    notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new PrinterResult(PrinterUtils.PrinterStatus.NO_RESPONSE)));
                }
            } catch (IOException e) {
                success = false;
                Log.d("HoneywellPrinter", e.getMessage());
                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, e.getMessage(), 904));
            }
        }

        // One final event carries the computed k and g whether or not the printer accepted them.
        // Listeners tell the cases apart by the SUCCESS or FAILED event type.
        ConfigurationResult cresult = new ConfigurationResult(this._information, k, g);

        if (success) {
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.CONFIGURE, cresult));
        } else {
            notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONFIGURE, cresult));
        }

        BT().getDataThread().interrupt();
        BT().getReceiveThread().interrupt();
    }

    @Override
    public void parseLine(String line) {
    }

    /**
     * A case-insensitive test on the end of the reply. "Ok" and "203 ok" pass, and so does any
     * reply ending in the digit 0, such as "120". Callers remove newlines and trim first so that a
     * trailing line break does not hide the ending.
     */
    public boolean Success(String response){
        return (response.toUpperCase().endsWith("OK") || response.toUpperCase().endsWith("0"));
    }
    /**
     * Renames the printer's Bluetooth device by writing the name into the quoted SETUP setting as
     * given.
     */
    @Override
    public void setPrinterName(String name) {
        String cmd = "SETUP \"Communications,Bluetooth,Device Name,"+name+"\"\n";

        // A run command is sent before the rename, and its reply is judged the same way. Each of
        // the two commands therefore produces its own SUCCESS, FAILED or NO_RESPONSE event.
        String[] commands = {"run \"su -p pass itadmin\"\n", cmd};
        for (String cmd2 : commands) {
            try {
                BT().getDataThread().sendData(cmd2.getBytes());
                DataThread.ResponsePacket responsePacket = BT().getReceiveThread().receiveData(500);
                if (responsePacket != null){
                    if (Success(new String(responsePacket.getData()).replace("\n", "").trim())) {
                        notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new PrinterResult(PrinterUtils.PrinterStatus.OK)));
                    } else {
                        notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new PrinterResult(PrinterUtils.PrinterStatus.COMMAND_FAILED)));
                    }
                } else {
                    notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new PrinterResult(PrinterUtils.PrinterStatus.NO_RESPONSE)));
                }
            } catch (IOException e) {
                Log.d("HoneywellPrinter", e.getMessage());
                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, e.getMessage(), 904));
            }
        }

        BT().getDataThread().interrupt();
        BT().getReceiveThread().interrupt();
    }
    /**
     * Returns a new modifiable list of six colon-separated address prefixes on each call, so a
     * caller's changes do not affect later calls.
     */
    public static ArrayList<String> VendorMACAddresses() {
        String[] str = { "00:17:E9", "00:18:2f", "B0:B4:48", "F0:A3:B2", "64:E0:03", "84:25:3F" };
        return new ArrayList<>(Arrays.asList(str));
    }
    /**
     * Creates a printer using the given Bluetooth socket.
     */
    public HoneywellPrinter(BluetoothSocket socket) {
        // _interfaces is inherited and may already hold a Bluetooth entry. In that case the given
        // socket is not used and the existing interface stays.
        if (!_interfaces.containsKey(Interface.InterfaceType.BLUETOOTH)) {
            _interfaces.put(Interface.InterfaceType.BLUETOOTH, new BluetoothInterface(socket));
        }
        else
            Log.d("HoneywellPrinter", "interface already exists");
    }
    /**
     * Returns the shared printer instance and reads its firmware and kernel versions.
     */
    public static HoneywellPrinter sharedInstance(BluetoothSocket socket) {
        // The socket is used only on the first call. Later calls reuse the existing printer and
        // ignore it, yet still rerun the whole discovery below.
        if (instance == null) {
            instance = new HoneywellPrinter(socket);
        } else {
            Log.d("HoneywellPrinter", "printer already initialized");
        }
        HoneywellPrinter printer = instance;
        // updatePrinterInformation names the model "PC23D", so this lookup yields PC23D.
        printer.model = HoneywellPrinterModel.valueOf(printer.updatePrinterInformation().getModelName());
        printer.BT().getDataThread();
        int i = 0;
        do {
            try {
                // The reply to VERSION$(0) is stored as the firmware version and the reply to
                // VERSION$(2) as the kernel version. VERSION$(1) triggers another capability
                // query, and its own reply is not stored.
                String cmd = "? VERSION$("+i+")\n";
                printer.BT().getDataThread().sendData(cmd.getBytes());
                DataThread.ResponsePacket responsePacket = printer.BT().getReceiveThread().receiveData(500);
                if (responsePacket != null) {
                    if (i == 0) {
                        String firmware = new String(responsePacket.getData());
                        printer._information.getFirmware().setVersion(firmware.replace("\n", "").trim());
                    } else if (i == 1) {
                        String model = new String(responsePacket.getData());
                        printer.queryCapabilities();
                        printer.setPrinterCapabilities(printer._information);
                    } else {
                        printer._information.setKernelVersion(new String(responsePacket.getData()).replace("\n", "").trim());
                    }
                }
                // A missing reply still moves on to the next index. Only an IOException ends the
                // loop early.
                i++;
            } catch (IOException e) {
                Log.d("HoneywellPrinter", "error getPrinterType: " + e.getMessage());
                printer.notifyListeners(new PrinterLibraryEvent(printer, PrinterLibraryEvent.EventType.FAILED, e.getMessage(), 904));
                break;
            }
        } while (i < 3);

        printer.BT().getDataThread().interrupt();
        printer.BT().getReceiveThread().interrupt();
        // Returns the static field, which is the same object as printer.
        return HoneywellPrinter.instance;
    }

    /**
     * Queries the print head and media capabilities from the printer.
     */

    public final void queryCapabilities() {
        BT().getDataThread();
        // Each of the four requests is sent in turn. PAPER_LOW_SENSOR has no case below, so its
        // reply is read and dropped.
        for (Fingerprint.CapabilityRequest request: Fingerprint.CapabilityRequest.values()) {
            try {
                BT().getDataThread().sendData(request.getValue().getBytes());
                DataThread.ResponsePacket responsePacket = BT().getReceiveThread().receiveData();
                if (responsePacket != null) {
                    switch (request) {
                        case HEAD_DENSITY:
                            int result = Integer.valueOf(new String(responsePacket.getData())
                                    .replace("\n", "")
                                    .replace("? SYSVAR(21)", "")
                                    .replace("Ok", "").trim());
                            // The SYSVAR(21) answer is stored as dots per millimetre, and DPI is
                            // that value times 25.4, truncated. So 8 gives 203 and 12 gives 304.
                            this._information.setDPI((int)(result * 25.4f));
                            this._information.setDotsPerMillimeter(result);
                            break;
                        case HEAD_DOTS:
                            this._information.setDots(Integer.valueOf(new String(responsePacket.getData())
                                    .replace("\n", "")
                                    .replace("? SYSVAR(22)", "")
                                    .replace("Ok", "").trim()));
                            break;
                        case PAPER_TYPE:
                            // Boolean.parseBoolean is true only for the text "true" in any letter
                            // case, so a numeric answer stores false.
                            this._information.setThermoTransfer(Boolean.parseBoolean(new String(responsePacket.getData())
                                    .replace("\n", "")
                                    .replace("? SYSVAR(20)", "")
                                    .replace("Ok", "").trim()));
                            break;
                    }
                }
            } catch (Exception e) {
                // Any exception, including a parse failure, is only logged, and the loop moves on
                // to the next request.
                Log.d("HoneywellPrinter", "error getPrinterDetails: " + e.getMessage());
            }
        }
        // Listeners get this NOTIFY before the fallback below, so they can see zero head values
        // that are then replaced.
        notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.CONFIGURE, new ConfigurationResult(this._information, 0, 0)));
        // If any one of the three head values is zero, setDefaultPrinterCapabilities resets all of
        // them, not only the missing one.
        if (this._information.getDPI() == 0 || this._information.getDotsPerMillimeter() == 0 || this._information.getPrintheadDots() == 0) {
            setDefaultPrinterCapabilities();
        }

        BT().getDataThread().interrupt();
        BT().getReceiveThread().interrupt();
    }

}
