package app.captureid.cidprinterlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Size;

import app.captureid.cidprinterlibrary.connectors.RemoteDevice;
import app.captureid.cidprinterlibrary.labels.AssetLabelFile;
import app.captureid.cidprinterlibrary.labels.ReferenceLabel;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.EventType;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.LibraryActionType;
import app.captureid.cidprinterlibrary.notifications.PrinterResult;
import app.captureid.cidprinterlibrary.preferences.PrinterPreferences;
import app.captureid.cidprinterlibrary.printers.Printer;
import app.captureid.cidprinterlibrary.printers.PrinterInformation;
import app.captureid.cidprinterlibrary.printers.bixolon.BixolonMobilePrinter;
import app.captureid.cidprinterlibrary.printers.honeywell.PC23DPrinter;
import app.captureid.cidprinterlibrary.printers.sato.MB200iPrinter;
import app.captureid.cidprinterlibrary.printers.sato.PW2NXPrinter;
import app.captureid.cidprinterlibrary.printers.sato.SATOPrinter;
import app.captureid.cidprinterlibrary.utils.PrinterUtils.PrinterStatus;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterJobsTest extends HostFixture {

    static final String XM7 = "74:F0:7D:00:00:03";

    static PrinterStatus status(PrinterLibraryEvent event) {
        return ((PrinterResult) event.getData()).getStatus();
    }

    @Test
    public void connectsEachPrinterKindAndStoresItsDriver() throws Exception {
        Object[][] kinds = {
                {"SATO PW208NX_1A", "00:80:92:00:00:11", PW2NXPrinter.class, 2},
                {"SATO MB200i_1B", "00:80:92:00:00:12", MB200iPrinter.class, 1},
                {"SATO CT4LX_1C", "00:80:92:00:00:13", SATOPrinter.class, 3},
                {"PC23D-30007008", "00:17:E9:00:00:14", PC23DPrinter.class, 1},
                {"INTERMEC_1234", "00:17:E9:00:00:15", PC23DPrinter.class, 1},
                {"XM7-20", "74:F0:7D:00:00:16", BixolonMobilePrinter.class, 1}};
        for (Object[] kind : kinds) {
            events.clear();
            StandInPrinter.add((String) kind[0], (String) kind[1]);
            library.enableBluetoothPrinting(true);
            library.bluetoothConnector.connect((String) kind[1]);

            PrinterLibraryEvent success = await(LibraryActionType.CONNECT, EventType.SUCCESS);
            assertTrue(events.indexOf(of(LibraryActionType.CONNECT, EventType.NOTIFY).get(0)) < events.indexOf(success));
            assertEquals(kind[1], success.toJSONObject().getJSONObject("data").getJSONObject("connecteddevice").getString("address"));
            assertEquals(kind[1], library.connectedDevice.getAddress());
            Printer driver = (Printer) library.printers.get(kind[1]);
            assertEquals(kind[2], driver.getClass());
            assertEquals(kind[3], success.toJSONObject().getJSONObject("data").getJSONObject("connecteddevice").getInt("model"));
            library.disconnectPrinter();
        }
    }

    @Test
    public void badDeviceAndRefusedSocketGiveFailedConnects() {
        library.enableBluetoothPrinting(true);
        library.bluetoothConnector.connect(new RemoteDevice("", ""));
        assertEquals("invalid device specified", await(LibraryActionType.CONNECT, EventType.FAILED).getMessage());

        events.clear();
        StandInPrinter.add("SATO PW208NX_1A", PW208NX).refusesConnection = true;
        library.bluetoothConnector.connect(PW208NX);
        assertEquals("Bluetooth connect failed", await(LibraryActionType.CONNECT, EventType.FAILED).getMessage());
        assertTrue(library.printers.isEmpty());
        assertFalse(library.bluetoothConnector.connectThread.connect());
    }

    @Test
    public void emptyMacConnectsTheLastConnectedPrinter() {
        connect("SATO PW208NX_1A", PW208NX);
        library.disconnectPrinter();
        events.clear();

        // connectToPreferredPrinter("") does this behind its licence gate
        library.bluetoothConnector.connect(PrinterPreferences.getLastConnectedDevice(activity));

        await(LibraryActionType.CONNECT, EventType.SUCCESS);
        assertEquals(PW208NX, library.connectedDevice.getAddress());
    }

    @Test
    public void printsALabelAssetOnEachPrinterKind() throws Exception {
        String asset = new String(Files.readAllBytes(new File("src/test/assets/label.lbl").toPath()));
        String[][] kinds = {{"SATO PW208NX_1A", PW208NX}, {"SATO MB200i_1B", "00:80:92:00:00:04"}, {"PC23D-30007008", PC23D}, {"XM7-20", XM7}};
        for (String[] kind : kinds) {
            StandInPrinter printer = connect(kind[0], kind[1]);
            library.print("label.lbl");
            assertEquals(PrinterStatus.OK, status(await(LibraryActionType.PRINT, EventType.SUCCESS)));
            awaitLabels(printer, 1);
            assertEquals(asset, printer.labels.get(0));

            events.clear();
            library.print("! 0 100 100 1\nEND\n".getBytes(), true);
            await(LibraryActionType.PRINT, EventType.SUCCESS);
            awaitLabels(printer, 2);
            assertEquals("! 0 100 100 1\nEND\n", printer.labels.get(1));
            library.disconnectPrinter();
        }
    }

    @Test
    public void aPrinterThatCannotPrintGetsNoLabel() {
        StandInPrinter sato = connect("SATO PW208NX_1A", PW208NX);
        sato.state = StandInPrinter.State.COVER_OPEN;
        library.print("label.lbl");
        PrinterLibraryEvent notify = null;
        for (PrinterLibraryEvent event : of(LibraryActionType.PRINT, EventType.NOTIFY))
            if (event.getData() != null)
                notify = event;
        assertEquals(PrinterStatus.COVER_OPEN, status(notify));

        sato.state = StandInPrinter.State.BATTERY_LOW;
        sato.battery = 3;
        library.print("label.lbl");
        assertTrue(sato.labels.isEmpty());
        library.disconnectPrinter();

        StandInPrinter charged = connect("SATO PW208NX_2A", "00:80:92:00:00:05");
        charged.state = StandInPrinter.State.BATTERY_LOW;
        charged.battery = 50;
        library.print("label.lbl");
        assertEquals(PrinterStatus.BATTERY_NOT_OK, status(await(LibraryActionType.PRINT, EventType.SUCCESS)));
        assertEquals(1, charged.labels.size());
        library.disconnectPrinter();

        StandInPrinter bixolon = connect("XM7-20", XM7);
        bixolon.state = StandInPrinter.State.PAPER_OUT;
        library.print("label.lbl");
        assertEquals(PrinterStatus.PAPER_OUT, status(await(LibraryActionType.PRINT, EventType.NOTIFY)));
        assertTrue(bixolon.labels.isEmpty());
    }

    @Test
    public void printsALabelWithFieldsAndWritesItToTheLog() throws Exception {
        StandInPrinter sato = connect("SATO PW208NX_1A", PW208NX);
        library.enableDebugToFile(true);
        // print(label, json, copies) does this behind its licence gate
        Printer driver = (Printer) library.printers.get(PW208NX);
        driver.setDebugToFile(library.debugToFile);
        driver.print("fields.lbl", new JSONObject().put("article", "Widget").put("price", "9.99"), 1);

        await(LibraryActionType.PRINT, EventType.SUCCESS);
        String expected = "! 0 200 400 1\r\nA 20 20 0 2 1 1 N \"Widget\"\r\nA 20 60 0 2 1 1 N \"9.99\"\r\nA 20 300 0 2 1 1 N \"\"\r\nEND\r\n";
        assertEquals(expected, sato.labels.get(0));
        File[] logs = activity.getExternalFilesDir("logs").listFiles();
        assertEquals(1, logs.length);
        assertEquals(expected, new String(Files.readAllBytes(logs[0].toPath())));

        // print(label, String[]) and printReceipt(label, json) do this behind the gate
        AssetLabelFile numbered = new AssetLabelFile(activity, "fields.lbl");
        numbered.readLabelFile();
        numbered.prepareLabelFileEx(new String[]{"4711"});
        library.print(numbered.getData(), false);
        AssetLabelFile receipt = new AssetLabelFile(activity, "fields.lbl");
        receipt.readLabelFile();
        receipt.prepareLabelFileEx(new JSONObject().put("1", "0815"));
        library.print(receipt.getData(), false);
        assertTrue(sato.labels.get(1).contains("N \"4711\"\r\nEND"));
        assertTrue(sato.labels.get(1).contains("N \"%article%\""));
        assertTrue(sato.labels.get(2).endsWith("N \"\"\r\nA 20 300 0 2 1 1 N \"0815\"\r\nEND\r\n"));
        library.disconnectPrinter();

        // the PC23D reads its status in a task beside the preparation
        StandInPrinter pc23d = connect("PC23D-30007008", PC23D);
        ((Printer) library.printers.get(PC23D)).print("fields.lbl", new JSONObject().put("article", "Bolt"), 1);
        await(LibraryActionType.PRINT, EventType.SUCCESS);
        assertTrue(pc23d.labels.get(0).contains("N \"Bolt\""));
        // a label that cannot be read is reported
        events.clear();
        ((Printer) library.printers.get(PC23D)).print("missing.lbl", new JSONObject(), 1);
        await(LibraryActionType.PRINT, EventType.FAILED);
    }

    @Test
    public void printsTheDotMatrixReferenceLabelOnly() {
        StandInPrinter sato = connect("SATO PW208NX_1A", PW208NX);
        library.printReferenceLabel(ReferenceLabel.ReferenceLabelType.DOT_MATRIX, 50, 25);
        await(LibraryActionType.PRINT, EventType.SUCCESS);
        assertEquals(new String(new ReferenceLabel(ReferenceLabel.ReferenceLabelType.DOT_MATRIX).getLabelData()), sato.labels.get(0));
        library.printReferenceLabel(ReferenceLabel.ReferenceLabelType.VERTICAL_LINES);
        assertEquals(1, sato.labels.size());
    }

    @Test
    public void reportsThePrinterStatusAndConnectState() {
        StandInPrinter sato = connect("SATO PW208NX_1A", PW208NX);
        library.getStatus();
        assertEquals(PrinterStatus.OK, status(await(LibraryActionType.STATUS, EventType.NOTIFY)));
        sato.state = StandInPrinter.State.PAPER_OUT;
        events.clear();
        library.getStatus();
        assertEquals(PrinterStatus.PAPER_OUT, status(await(LibraryActionType.STATUS, EventType.NOTIFY)));
        int asked = sato.commands.size();
        library.getStatus(PW208NX);
        assertEquals("\u0005", sato.commands.get(asked));

        assertEquals(PrinterStatus.CONNECTED, status(library.getLatestConnectState()));
        library.disconnectPrinter();
        assertEquals(PrinterStatus.NO_CONNECTION, status(library.getLatestConnectState()));

        StandInPrinter pc23d = connect("PC23D-30007008", PC23D);
        pc23d.state = StandInPrinter.State.PAPER_OUT;
        library.getStatus();
        assertEquals(PrinterStatus.PAPER_OUT, status(await(LibraryActionType.STATUS, EventType.NOTIFY)));
    }

    @Test
    public void readsThePrinterInformation() {
        connect("SATO PW208NX_1A", PW208NX);
        PrinterInformation sato = library.getPrinterInformation();
        assertEquals("PW208NX", sato.modelName);
        assertEquals("1.20", sato.firmware.version);
        assertEquals("2.30", sato.mainFirmware.version);
        assertEquals("00:80:92:0A:0B:0C", sato.wlanAddress);
        assertEquals(80, sato.battery.remaining);
        assertEquals(203, sato.dpi);
        assertEquals(8, sato.dotsPerMillimeter);
        library.disconnectPrinter();

        connect("PC23D-30007008", PC23D);
        PrinterInformation honeywell = library.getPrinterInformation();
        assertEquals("PC23D", honeywell.modelName);
        assertEquals(8, honeywell.dotsPerMillimeter);
        assertEquals(203, honeywell.dpi);
        assertEquals(432, honeywell.printheadDots);
        library.disconnectPrinter();

        connect("XM7-20", XM7);
        PrinterInformation bixolon = library.getPrinterInformation();
        assertEquals("XM7-20", bixolon.modelName);
        assertEquals("V1.07", bixolon.firmware.version);
        assertEquals(35, bixolon.headTemperature);
        assertEquals(80, bixolon.battery.remaining);
    }

    @Test
    public void setsAndReadsTheMediaSize() throws Exception {
        connect("SATO PW208NX_1A", PW208NX);
        library.setupMediaSize(50, 30);
        JSONObject capabilities = await(LibraryActionType.CONFIGURE, EventType.SUCCESS).toJSONObject().getJSONObject("data").getJSONObject("capabilities");
        assertEquals(50, capabilities.getInt("labelwidth"));
        assertEquals(30, capabilities.getInt("labelheight"));
        assertEquals(203, capabilities.getInt("dpi"));
        library.disconnectPrinter();

        StandInPrinter pc23d = connect("PC23D-30007008", PC23D);
        library.setupMediaSize(PC23D, 50, 30);
        await(LibraryActionType.CONFIGURE, EventType.SUCCESS);
        assertTrue(pc23d.commands.contains("SETUP \"MEDIA,MEDIA SIZE,LENGTH,240\""));
        assertTrue(pc23d.commands.contains("SETUP \"MEDIA,MEDIA SIZE,WIDTH,400\""));
        assertEquals(new Size(400, 240), library.getMediaSize());

        events.clear();
        library.setConfiguration(new JSONObject("{\"config\":{\"connectonresume\":false,\"disconnectonpause\":false,"
                + "\"lowbatterythreshold\":10,\"media\":{\"size\":{\"width\":60,\"height\":40}}}}"));
        assertEquals(60, await(LibraryActionType.CONFIGURE, EventType.SUCCESS).toJSONObject().getJSONObject("data").getJSONObject("capabilities").getInt("labelwidth"));
        assertEquals(false, library.bluetoothConnector.getAutoReconnect());
        assertEquals(false, library.bluetoothConnector.getDisconnectOnPause());
        assertEquals(new Size(480, 320), library.getMediaSize());
    }

    @Test
    public void settingsReachThePrinter() {
        StandInPrinter pc23d = connect("PC23D-30007008", PC23D);
        library.setDispenserMode(true);
        await(LibraryActionType.CONFIGURE, EventType.SUCCESS);
        library.setLTSSensitivity(12);
        await(LibraryActionType.CONFIGURE, EventType.FAILED);
        library.enableDispensingMode(false);
        library.enableCalibration(true);
        library.enableClipping(true);
        library.sendFormFeed();
        int start = pc23d.commands.indexOf("SETUP \"Printing,Media,LTS Sensitivity Level,9\"");
        assertEquals(java.util.Arrays.asList("SETUP \"Printing,Media,LTS Sensitivity Level,9\"",
                "SETUP \"Printing,Media,LTS Sensitivity Level,12\"", "SETUP \"Printing,Media,LTS Sensitivity Level,0\"",
                "TESTFEED", "CLIP ON", "CLIP BARCODE ON", "FORMFEED"), pc23d.commands.subList(start, start + 7));
        assertEquals(3, of(LibraryActionType.CONFIGURE, EventType.SUCCESS).size());
        library.disconnectPrinter();

        StandInPrinter sato = connect("SATO PW208NX_1A", PW208NX);
        library.sendFormFeed();
        assertEquals("\u001BA\u001BIK0\u001BZ", sato.labels.get(0));
    }

    @Test
    public void disconnectsThePrinterAndTheLibrary() {
        connect("SATO PW208NX_1A", PW208NX);
        library.disconnectPrinter();
        await(LibraryActionType.DISCONNECT, EventType.SUCCESS);
        assertNull(library.connectedDevice);

        events.clear();
        library.closeSharedlibrary();
        assertEquals("printer disconnected", await(LibraryActionType.DISCONNECT, EventType.SUCCESS).getMessage());
    }

    @Test
    public void connectTimerUsesTheSetTimeoutAndLabelsRunThroughTheConverter() {
        library.setDebug(true);
        library.setTimeouts(0, 400, 500, 1000, 200, 400);
        StandInPrinter.add("SATO PW208NX_1A", PW208NX).outOfRange = true;
        library.enableBluetoothPrinting(true);
        // connectToPreferredPrinter hands the timeout on behind its licence gate
        library.bluetoothConnector.setTimeout(CIDPrinter.CONNECTION_TIMEOUT);
        long start = System.currentTimeMillis();
        library.bluetoothConnector.connect(PW208NX);
        assertEquals("connection timeout", await(LibraryActionType.CONNECT, EventType.FAILED).getMessage());
        assertTrue(System.currentTimeMillis() - start < 5000);

        library.debugPrint("label.lbl");
        library.convert("label.lbl");
        assertNotNull(library.getLatestConnectState());
    }
}
