/*
 * Checks the library's entry points without a printer. initialize reports its permissions in a
 * fixed order, and requestPermission asks Android only for ones not yet granted. A refused licence
 * activation drops the listeners and leaves the gated connect call without effect. Events and
 * result objects serialise to JSON with the keys and numeric codes a host reads. Unlike
 * HostFixture, setUp resets only the shared library and grants nothing, so each test starts with a
 * new library and no permissions.
 */
package app.captureid.cidprinterlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import app.captureid.cidprinterlibrary.connectors.RemoteDevice;
import app.captureid.cidprinterlibrary.connectors.bluetooth.RemoteBluetoothDevice;
import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.ConfigurationResult;
import app.captureid.cidprinterlibrary.notifications.FileUploadResult;
import app.captureid.cidprinterlibrary.notifications.InitResult;
import app.captureid.cidprinterlibrary.notifications.LicenseResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.EventType;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.LibraryActionType;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryListener;
import app.captureid.cidprinterlibrary.notifications.PrinterResult;
import app.captureid.cidprinterlibrary.notifications.RemainigLabelUpdateResult;
import app.captureid.cidprinterlibrary.printers.PrinterInformation;
import app.captureid.cidprinterlibrary.utils.PrinterUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    Activity activity;
    final List<PrinterLibraryEvent> events = new ArrayList<>();
    final PrinterLibraryListener listener = new PrinterLibraryListener() {
        @Override
        public void requestForStartIntent(Intent intent, int requestCode) { }

        @Override
        public void onPrinterLibraryEvent(PrinterLibraryEvent event) { events.add(event); }
    };

    @Before
    public void setUp() {
        CIDPrinter.sharedLibrary = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void startsTheLibraryAndRequestsAMissingPermission() throws Exception {
        CIDPrinter library = CIDPrinter.getSharedLibrary(activity);
        library.addListener(listener);

        // initialize returns its event directly, so its JSON is read without going through the
        // listener.
        JSONObject init = library.initialize().toJSONObject();
        assertEquals(LibraryActionType.INITIALIZE.getValue(), init.getInt("action"));
        assertEquals(EventType.SUCCESS.getValue(), init.getInt("type"));
        JSONArray permissions = init.getJSONObject("data").getJSONArray("permissions");
        String[] bluetooth = app.captureid.cidprinterlibrary.connectors.bluetooth.BluetoothConnector.getRequiredPermissions();
        // The Bluetooth connector's permissions come first and the two storage permissions follow.
        // With n Bluetooth entries, the storage ones sit at n and n + 1.
        assertEquals(bluetooth.length + 2, permissions.length());
        assertEquals(Manifest.permission.BLUETOOTH, permissions.getString(0));
        // BLUETOOTH_CONNECT is expected third, at index 2, within the connector's part of the
        // list.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, permissions.getString(2));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, permissions.getString(bluetooth.length));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions.getString(bluetooth.length + 1));
        assertEquals("1.0.8", CIDPrinter.getVersion());

        ShadowActivity shadow = shadowOf(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        // A permission already granted makes requestPermission return without asking, so no
        // request is recorded.
        library.requestPermission(Manifest.permission.BLUETOOTH);
        assertNull(shadow.getLastRequestedPermission());
        // BLUETOOTH_SCAN was not granted, so a request goes out with REQUEST_PERMISSION as its
        // code.
        library.requestPermission(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadow.getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(CIDPrinter.REQUEST_PERMISSION, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void refusedLicenceClearsListenersAndKeepsGatedCallsIdle() throws Exception {
        CIDPrinter library = CIDPrinter.getSharedLibrary(activity);
        library.addListener(listener);

        // This key is expected to be refused. The call must raise exactly one FAILED
        // LICENSE_ACTIVATION event and return an event whose data status is LICENSE_INVALID.
        PrinterLibraryEvent event = library.activateLicense("ACTIVATION", "AGENT");

        assertEquals(1, events.size());
        assertEquals(EventType.FAILED, events.get(0).getEventType());
        assertEquals(LibraryActionType.LICENSE_ACTIVATION, events.get(0).getAction());
        assertEquals(LicenseResult.LicenseStatus.LICENSE_INVALID.getValue(), event.toJSONObject().getJSONObject("data").getInt("status"));
        // Listeners are cleared after the failure is delivered, so the listener saw that event but
        // will see no more.
        assertTrue(library.listeners.isEmpty());

        int timeout = CIDPrinter.CONNECTION_TIMEOUT;
        // With the licence refused, this call must leave the timeout unchanged, so timeout + 1 is
        // not stored, and it must connect nothing.
        library.connectToPreferredPrinter("00:11:22:33:44:55", true, timeout + 1);
        assertEquals(timeout, CIDPrinter.CONNECTION_TIMEOUT);
        assertNull(library.connectedDevice);
    }

    @Test
    public void eventsSerialiseWithTheirPayload() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothResult bluetooth = new BluetoothResult("AA:BB:CC:DD:EE:FF", "host");
        ArrayList<RemoteDevice> paired = new ArrayList<>();
        // The address is given with dashes, and the paired-device check below expects it back with
        // colons.
        paired.add(new RemoteDevice("SATO PW208NX_1A", "00-11-22-33-44-55"));
        bluetooth.setBondedDevices(paired);
        bluetooth.setConnectedDevice(new RemoteBluetoothDevice(device, null));
        // Passing the test itself as sender makes the sender field its simple class name.
        JSONObject json = new PrinterLibraryEvent(this, EventType.SUCCESS, LibraryActionType.CONNECT, "connected", bluetooth).toJSONObject();
        assertEquals("LibraryTest", json.getString("sender"));
        assertEquals("connected", json.getString("message"));
        assertEquals(0, json.getInt("error"));
        // CONNECT serialises as action 8 and SUCCESS as type 0; error is 0 when no error code is
        // given.
        assertEquals(8, json.getInt("action"));
        assertEquals(0, json.getInt("type"));
        JSONObject data = json.getJSONObject("data");
        assertEquals("host", data.getString("adaptername"));
        assertEquals("00:11:22:33:44:55", data.getJSONArray("paireddevices").getJSONObject(0).getString("address"));
        assertEquals("00:11:22:33:44:55", data.getJSONObject("connecteddevice").getString("address"));

        // toJSONArray wraps the event in a one-element array whose data is itself an array; STATUS
        // serialises as 11.
        JSONArray status = new PrinterLibraryEvent(this, EventType.NOTIFY, LibraryActionType.STATUS, new PrinterResult(PrinterUtils.PrinterStatus.COVER_OPEN)).toJSONArray();
        assertEquals(1, status.length());
        assertEquals(11, status.getJSONObject(0).getInt("action"));
        JSONObject statusData = status.getJSONObject(0).getJSONArray("data").getJSONObject(0);
        assertEquals(PrinterUtils.PrinterStatus.COVER_OPEN.getvalue(), statusData.getInt("status"));
        // statusmsg is the enum constant's name.
        assertEquals("COVER_OPEN", statusData.getString("statusmsg"));

        PrinterInformation information = new PrinterInformation();
        information.setDPI(203);
        information.setDotsPerMillimeter(8);
        information.setDots(432);
        // Label size in millimetres is dots divided by dots per millimetre: 400 / 8 = 50 wide and
        // 240 / 8 = 30 high.
        JSONObject capabilities = new ConfigurationResult(information, 400, 240).toJSONObject().getJSONObject("capabilities");
        assertEquals(432, capabilities.getInt("dots"));
        assertEquals(203, capabilities.getInt("dpi"));
        assertEquals(8, capabilities.getInt("dpm"));
        assertEquals(50, capabilities.getInt("labelwidth"));
        assertEquals(30, capabilities.getInt("labelheight"));
        // Without printer information, the result serialises to an empty object.
        assertEquals(0, new ConfigurationResult(null, 400, 240).toJSONObject().length());

        assertEquals(0, new InitResult().toJSONObject().getJSONArray("permissions").length());
        assertEquals("font.ttf", new FileUploadResult("font.ttf").toJSONObject().getString("filename"));
        assertEquals(7, new PrinterLibraryEvent(this, EventType.NOTIFY, LibraryActionType.PRINT, new RemainigLabelUpdateResult(7))
                .toJSONObject().getJSONObject("data").getInt("remaining"));
        // This constructor takes a message and an error code but no action, so action comes out as
        // 0.
        JSONObject error = new PrinterLibraryEvent(this, EventType.FAILED, "broken", 904).toJSONObject();
        assertEquals(904, error.getInt("error"));
        assertEquals(0, error.getInt("action"));
    }
}
