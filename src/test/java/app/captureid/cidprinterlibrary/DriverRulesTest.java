package app.captureid.cidprinterlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.captureid.cidprinterlibrary.connectors.bluetooth.DataThread;
import app.captureid.cidprinterlibrary.connectors.bluetooth.RemoteBluetoothDevice;
import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.EventType;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.LibraryActionType;
import app.captureid.cidprinterlibrary.printers.Printer;
import app.captureid.cidprinterlibrary.printers.PrinterDetector;
import app.captureid.cidprinterlibrary.printers.PrinterInformation;
import app.captureid.cidprinterlibrary.printers.bixolon.BixolonMobilePrinter;
import app.captureid.cidprinterlibrary.printers.bixolon.BixolonPrinter;
import app.captureid.cidprinterlibrary.printers.interfaces.BluetoothInterface;
import app.captureid.cidprinterlibrary.printers.honeywell.HoneywellPrinter;
import app.captureid.cidprinterlibrary.printers.sato.SATOPrinter;
import app.captureid.cidprinterlibrary.utils.PrinterUtils.PrinterStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInPrinter;

/**
 * The drivers' parsing of printer replies, fed straight into a socket.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverRulesTest extends HostFixture {

    BluetoothSocket socket(String name, String address, int deviceClass) {
        StandInPrinter.add(name, address, deviceClass);
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        return socket;
    }

    static void reply(BluetoothSocket socket, String text) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    // Each row is a reply, written into the format, and the status the driver must read from it
    static void assertStatuses(Printer printer, String format, Object[][] replies) throws IOException {
        for (Object[] reply : replies) {
            reply(printer.BT().getDataThread().socket, String.format(format, reply[0]));
            assertEquals(reply[1], printer.getStatus());
        }
    }

    @Test
    public void aReconnectedLinkReachesThePrinter() throws Exception {
        StandInPrinter.add("PC23D-30007008", PC23D);
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PC23D).createInsecureRfcommSocketToServiceRecord(UUID.randomUUID());
        socket.connect();
        BluetoothInterface bt = new BluetoothInterface(socket);
        assertTrue(bt.reconnect());
        bt.getDataThread().sendData("? SYSVAR(21)\n".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("8\nOk\n", new String(bt.getReceiveThread().receiveData(200).getData(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void satoStatusByteMapsToAPrinterStatus() throws Exception {
        SATOPrinter printer = new SATOPrinter(socket("SATO PW208NX_1A", "00:80:92:00:00:21", 0x0680));
        Object[][] codes = {{'0', PrinterStatus.OFFLINE}, {'b', PrinterStatus.COVER_OPEN}, {'A', PrinterStatus.OK},
                {'#', PrinterStatus.BATTERY_NOT_OK}, {'M', PrinterStatus.OK_WAITING_TO_DISPENSE}, {'K', PrinterStatus.PRINT_HALT},
                {'e', PrinterStatus.MEDIA_ERROR}, {'c', PrinterStatus.PAPER_OUT}, {'G', PrinterStatus.OK_STILL_PRINTING},
                {'Z', PrinterStatus.ERROR}};
        assertStatuses(printer, "\u000200%s000000\u0003", codes);
        printer.addListener(listener);
        reply(printer.BT().getDataThread().socket, "\u000200");
        assertEquals(PrinterStatus.ERROR, printer.getStatus());
        assertEquals("failed to receive data from printer", await(LibraryActionType.PRINT, EventType.FAILED).getMessage());
    }

    @Test
    public void satoInformationAndOldModelRepliesAreParsed() throws Exception {
        BluetoothSocket socket = socket("SATO MB200i_1B", "00:80:92:00:00:22", 0x0680);
        SATOPrinter printer = new SATOPrinter(socket);
        String info = "\u0002120,MODEL:CT4LX\r\nKERNEL VER:1.1\r\nMAIN DATE:2024-02-02\r\nWLAN:00:11:22:33:44:55\r\n"
                + "LAN:66:77:88:99:AA:BB\r\nBATT_REMAIN:42\r\nHEAD COUNT2:77\r\nLIFE COUNT:10.6\r\nNOISE\r\n";
        printer.parseInfoResponse(printer.BT().getDataThread().new ResponsePacket(info.getBytes(), info.length()));
        PrinterInformation parsed = printer.getPrinterInformation();
        assertEquals("CT4LX", parsed.modelName);
        assertEquals("1.1", parsed.firmware.version);
        assertEquals("2024-02-02", parsed.mainFirmware.date);
        assertEquals("00:11:22:33:44:55", parsed.wlanAddress);
        assertEquals("66:77:88:99:AA:BB", parsed.lanAddress);
        assertEquals(42, parsed.battery.remaining);
        assertEquals("77", parsed.headCount[1]);
        assertEquals(11, parsed.lifeCount);
        assertEquals(203, parsed.dpi);

        reply(socket, String.format("\u0002%-16s%-34s\u0003", " V02.01", "MB200i"));
        PrinterInformation old = printer.detectOldModels();
        assertEquals("MB200i", old.modelName);
        assertEquals("V02.01", old.mainFirmware.version);
        reply(socket, String.format("\u0002%-16s%-33s\u0003", "V02.01", "MB200i"));
        assertNull(printer.detectOldModels());

        // a first line without a comma, or an entry without a colon, names no model
        for (String first : new String[]{"\u0002MODEL:CT4LX", "\u0002120,CT4LX"}) {
            SATOPrinter unnamed = new SATOPrinter(socket);
            String reply = first + "\r\nBATT_REMAIN:42\r\n";
            unnamed.parseInfoResponse(unnamed.BT().getDataThread().new ResponsePacket(reply.getBytes(), reply.length()));
            assertEquals(42, unnamed.getPrinterInformation().battery.remaining);
        }
        // a printer that does not answer is of no known model
        assertEquals(SATOPrinter.SATOPrinterModel.UNKNOWN, SATOPrinter.sharedInstance(socket).getModel());
    }

    @Test
    public void honeywellStatusBitsMapInOrder() throws Exception {
        HoneywellPrinter printer = new HoneywellPrinter(socket("PC23D-30007008", "00:17:E9:00:00:23", 0x0680));
        Object[][] replies = {{"0\nOk\n", PrinterStatus.OK}, {"?(PRSTAT AND 255)\n3\nOk\n", PrinterStatus.COVER_OPEN},
                {"2\nOk\n", PrinterStatus.OK_WAITING_TO_DISPENSE}, {"4\nOk\n", PrinterStatus.LABEL_NOT_DETECTED},
                {"32\nOk\n", PrinterStatus.OK_STILL_PRINTING}, {"128\nOk\n", PrinterStatus.PAPER_OUT},
                {"8\nOk\n", PrinterStatus.STATUS_UNKNOWN}};
        assertStatuses(printer, "%s", replies);
        // the length answer may carry carriage returns
        ReflectionHelpers.setField(printer, "_information", new PrinterInformation());
        reply(printer.BT().getDataThread().socket, "240\r\nOk\r\n");
        assertEquals(240, printer.getMediaSize().getHeight());
        assertEquals(true, printer.Success("120"));
        assertEquals(false, printer.Success("Error 1: Syntax error"));
    }

    @Test
    public void bixolonStatusBytesAndBatteryAreParsed() throws Exception {
        BixolonPrinter printer = new BixolonPrinter(socket("XM7-20", "74:F0:7D:00:00:24", 0x0680));
        Object[][] replies = {{"\u0000\u0000", PrinterStatus.OK}, {"\u0000\u0080", PrinterStatus.OK_STILL_PRINTING},
                {"\u0000\u0020", PrinterStatus.OK_WAITING_TO_DISPENSE}, {"\u0080\u0000", PrinterStatus.PAPER_OUT},
                {"\u0040\u0000", PrinterStatus.COVER_OPEN}, {"\u0010\u0000", PrinterStatus.OVERHEATING},
                {"\u0008\u0000", PrinterStatus.LABEL_NOT_DETECTED}, {"\u00C0\u0000", PrinterStatus.ERROR},
                {"\u0000", PrinterStatus.ERROR}};
        assertStatuses(printer, "%s", replies);

        PrinterInformation.Battery battery = new PrinterInformation.Battery();
        BixolonPrinter.parseBatteryState("7.4,85", battery);
        assertEquals(85, battery.remaining);
        BixolonPrinter.parseBatteryState("7.4", battery);
        assertEquals(85, battery.remaining);

        // a status that stops printing is reported
        BixolonMobilePrinter mobile = new BixolonMobilePrinter(socket("XM7-20", "74:F0:7D:00:00:25", 0x0680));
        mobile.addListener(listener);
        reply(mobile.BT().getDataThread().socket, "\u0010\u0000");
        mobile.print("label".getBytes(), 1);
        assertEquals("printer responded with code OVERHEATING", await(LibraryActionType.PRINT, EventType.NOTIFY).getMessage());
    }

    @Test
    public void detectorKnowsVendorsByNameThenByAddress() {
        Object[][] devices = {{"SATO CT4LX", "00:00:00:00:00:31", 0x0680, PrinterDetector.Vendor.SATO},
                {"PC23d-1", "00:00:00:00:00:32", 0x0680, PrinterDetector.Vendor.HONEYWELL},
                {"Intermec PR2", "00:00:00:00:00:33", 0x0680, PrinterDetector.Vendor.INTERMEC},
                {"MTP-2", "00:00:00:00:00:34", 0x0680, PrinterDetector.Vendor.GOOJPRT},
                {"XM7-20", "00:00:00:00:00:35", 0x0680, PrinterDetector.Vendor.BIXOLON},
                {"label", "00:17:E9:00:00:36", 0x0680, PrinterDetector.Vendor.INTERMEC},
                {"label", "F8:8A:5E:00:00:37", 0x1F00, PrinterDetector.Vendor.ZEBRA},
                {"label", "F8:8A:5E:00:00:38", 0x020C, PrinterDetector.Vendor.ESCPOS},
                {"label", "00:00:00:00:00:39", 0x0680, PrinterDetector.Vendor.ESCPOS}};
        for (Object[] device : devices)
            assertEquals(device[0].toString(), device[3],
                    new PrinterDetector(socket((String) device[0], (String) device[1], (Integer) device[2])).getVendor());
    }

    @Test
    public void detectEventsPassOncePerAddressAndOnlyForPrintersAmongImagingDevices() throws Exception {
        PrinterEventListener router = library.connectorListener;
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:80:92:00:00:41");
        BluetoothDevice camera = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:80:92:00:00:42");
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:80:92:00:00:43");
        StandInPrinter.add("SATO PW208NX_1A", printer.getAddress());
        StandInPrinter.add("camera", camera.getAddress(), 0x0620);
        StandInPrinter.add("phone", phone.getAddress(), 0x020C);

        for (BluetoothDevice device : new BluetoothDevice[]{printer, camera, phone, printer, phone})
            router.onPrinterLibraryEvent(detect(device));

        assertEquals(2, events.size());
        assertEquals(printer.getAddress(), events.get(0).toJSONObject().getJSONObject("data").getJSONArray("discovereddevices").getJSONObject(0).getString("address"));
        assertEquals(0, events.get(1).toJSONObject().getJSONObject("data").getJSONArray("discovereddevices").length());

        router.onPrinterLibraryEvent(new PrinterLibraryEvent(this, EventType.NOTIFY, LibraryActionType.DISCOVER_START, "started"));
        router.onPrinterLibraryEvent(detect(printer));
        assertEquals(4, events.size());
    }

    static PrinterLibraryEvent detect(BluetoothDevice device) {
        BluetoothResult result = new BluetoothResult("AA:BB:CC:DD:EE:FF", "host");
        result.setBluetoothDevice(device);
        result.setDiscoveredDevice(new RemoteBluetoothDevice(device.getName(), device.getAddress(), device.getBluetoothClass(), 1));
        return new PrinterLibraryEvent(device, EventType.NOTIFY, LibraryActionType.DISCOVER_DETECT, "device discovered", result);
    }
}
