/*
 * Robolectric tests drive the library's Bluetooth side the way a host app would and check the
 * events it reports. They cover turning the adapter on and off, including the enable request the
 * host must answer, adapter-state and link broadcasts, the paired-device list, discovery both with
 * and without the library's own screen, and pause, resume and destroy. Printers are registered
 * with StandInPrinter.add under a name and address before the library sees them. The library, the
 * event list and the await, of, idle and connect helpers all come from HostFixture.
 */
package app.captureid.cidprinterlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import app.captureid.cidprinterlibrary.activities.BluetoothDiscoverActivity;
import app.captureid.cidprinterlibrary.activities.IntentDataHolder;
import app.captureid.cidprinterlibrary.connectors.RemoteDevice;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.EventType;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.LibraryActionType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class AdapterJobsTest extends HostFixture {

    /**
     * A third address, registered in the discovery test with an extra argument the printers don't
     * get; it still appears in the finish list there, so that value does not keep a device out of
     * discovery.
     */
    static final String CAMERA = "00:80:92:00:00:03";

    /**
     * Broadcasts go through the application context, and each caller follows with idle() or
     * await() before checking events.
     */
    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /**
     * The host answers the library's request to enable the adapter from its own thread, as
     * onActivityResult arrives while the library waits.
     */
    void answerEnableRequest(int resultCode) {
        // Polls every 50 ms until the library has started its enable request, then waits one more
        // pause before answering, so the result never arrives before the request exists.
        new Thread(() -> {
            while (startIntents.isEmpty())
                pause();
            pause();
            library.handleOnActivityResult(CIDPrinter.REQUEST_ENABLE_BT, resultCode, null);
        }).start();
    }

    /**
     * A 50 ms sleep that re-flags an interrupt instead of throwing it, so the polling loop above
     * keeps going.
     */
    static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Covers three paths: enabling an already-enabled adapter, enabling through the host's request
     * answered OK, and the same request cancelled, which comes back as a NOTIFY event instead of a
     * failure.
     */
    @Test
    public void enablesAndDisablesBluetooth() throws Exception {
        library.enableBluetoothPrinting(true);
        PrinterLibraryEvent on = await(LibraryActionType.BLUETOOTH_ENABLE, EventType.SUCCESS);
        assertEquals(BluetoothAdapter.getDefaultAdapter().getName(), on.toJSONObject().getJSONObject("data").getString("adaptername"));
        assertEquals("bluetooth already enabled", library.enableBluetoothAdapter(true).getMessage());

        // Disabling returns its event directly, and that event still carries the paired-device
        // array.
        PrinterLibraryEvent off = library.enableBluetoothAdapter(false);
        assertEquals(LibraryActionType.BLUETOOTH_DISABLE, off.getAction());
        assertNotNull(off.toJSONObject().getJSONObject("data").getJSONArray("paireddevices"));
        assertFalse(library.isBluetoothAdapterEnabled());

        events.clear();
        // The answering thread must start before the call below, because that call waits for the
        // activity result.
        answerEnableRequest(Activity.RESULT_OK);
        library.enableBluetoothPrinting(true);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, startIntents.get(0).getAction());
        assertEquals(CIDPrinter.REQUEST_ENABLE_BT, startIntents.get(0).getIntExtra("requestCode", 0));
        assertEquals("enable bluetooth successful", await(LibraryActionType.BLUETOOTH_ENABLE, EventType.SUCCESS).getMessage());

        // Cleared so the new answering thread waits for a fresh enable request instead of
        // answering at once from the old intent.
        startIntents.clear();
        answerEnableRequest(Activity.RESULT_CANCELED);
        PrinterLibraryEvent cancelled = library.enableBluetoothAdapter(true);
        assertEquals(EventType.NOTIFY, cancelled.getEventType());
        assertEquals("enable bluetooth cancelled by user", cancelled.getMessage());

        // Turning printing off must unregister the receiver and drop all of its listeners.
        library.enableBluetoothPrinting(false);
        assertFalse(library.bluetoothReceiver._registered);
        assertTrue(library.bluetoothReceiver.listeners.isEmpty());
    }

    @Test
    public void adapterAndLinkBroadcastsReachTheHost() throws Exception {
        library.enableBluetoothPrinting(true);
        events.clear();
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        await(LibraryActionType.BLUETOOTH_TURNED_OFF, EventType.NOTIFY);
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        await(LibraryActionType.BLUETOOTH_TURNED_ON, EventType.NOTIFY);
        // the transitional states give no event
        assertEquals(2, events.size());

        // An ACL connect for a registered printer yields a CONNECT notice whose message and
        // data.connecteddevice both hold the address; the disconnect notice carries it under
        // data.disconnecteddevice.
        StandInPrinter.add("SATO PW208NX_1A", PW208NX);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PW208NX);
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        PrinterLibraryEvent connected = await(LibraryActionType.CONNECT, EventType.NOTIFY);
        assertEquals(PW208NX, connected.getMessage());
        assertEquals(PW208NX, connected.toJSONObject().getJSONObject("data").getJSONObject("connecteddevice").getString("address"));
        send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        PrinterLibraryEvent disconnected = await(LibraryActionType.DISCONNECT, EventType.NOTIFY);
        assertEquals(PW208NX, disconnected.toJSONObject().getJSONObject("data").getJSONObject("disconnecteddevice").getString("address"));
    }

    @Test
    public void listsThePairedPrinters() {
        StandInPrinter.add("SATO PW208NX_1A", PW208NX);
        StandInPrinter.add("PC23D-30007008", PC23D);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The paired list comes from the shadow adapter's bonded set, while the names come from
        // the StandInPrinter registrations.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice(PW208NX), adapter.getRemoteDevice(PC23D))));
        library.enableBluetoothPrinting(true);

        List<String> paired = new ArrayList<>();
        for (RemoteDevice device : library.getPairedDevices())
            paired.add(device.getName() + " " + device.getAddress());
        // Sorted because the bonded devices come from a HashSet, whose order is not fixed.
        paired.sort(null);
        assertEquals(Arrays.asList("PC23D-30007008 " + PC23D, "SATO PW208NX_1A " + PW208NX), paired);
    }

    /**
     * Reads the addresses out of a DISCOVER_FINISH event and sorts them, so the expected lists
     * below are given in sorted address order.
     */
    static List<String> addresses(PrinterLibraryEvent finish) throws Exception {
        List<String> addresses = new ArrayList<>();
        JSONArray devices = finish.toJSONObject().getJSONObject("data").getJSONArray("discovereddevices");
        for (int i = 0; i < devices.length(); i++)
            addresses.add(devices.getJSONObject(i).getString("address"));
        addresses.sort(null);
        return addresses;
    }

    @Test
    public void discoversPrintersOncePerAddressAndCancelsAfterTheTimeout() throws Exception {
        StandInPrinter.add("SATO PW208NX_1A", PW208NX);
        StandInPrinter pc23d = StandInPrinter.add("PC23D-30007008", PC23D);
        StandInPrinter.add("camera", CAMERA, 0x0620);
        library.enableBluetoothPrinting(true);
        library.showUI(false);

        library.bluetoothConnector.startDiscoverDevices(3000);
        idle();
        // Repeats a find for an address discovery has already reported; the DETECT count is still
        // 2 afterwards, and the finish list holds that address only once.
        send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PW208NX)));
        idle();
        assertEquals(1, of(LibraryActionType.DISCOVER_START, EventType.NOTIFY).size());
        assertEquals(2, of(LibraryActionType.DISCOVER_DETECT, EventType.NOTIFY).size());
        assertTrue(of(LibraryActionType.DISCOVER_FINISH, EventType.SUCCESS).isEmpty());

        // Advancing the main looper by the full timeout is what ends discovery; it yields the
        // FINISH event and stops the adapter's discovery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(Arrays.asList(PC23D, PW208NX, CAMERA), addresses(await(LibraryActionType.DISCOVER_FINISH, EventType.SUCCESS)));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // a new discovery starts its list afresh
        events.clear();
        // With PC23D flagged out of range, the second run's finish list no longer contains it, so
        // entries from the first run are not carried over.
        pc23d.outOfRange = true;
        library.bluetoothConnector.startDiscoverDevices(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList(PW208NX, CAMERA), addresses(await(LibraryActionType.DISCOVER_FINISH, EventType.SUCCESS)));

        // a missing permission of this API level is asked for and nothing is discovered
        events.clear();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        library.bluetoothConnector.startDiscoverDevices(1000);
        idle();
        // The permission request goes through the host activity, since no library screen is shown
        // here.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
        assertTrue(of(LibraryActionType.DISCOVER_START, EventType.NOTIFY).isEmpty());
        // the host pausing with no discovery registered
        library.bluetoothConnector.onPause();
    }

    @Test
    public void discoversWithTheLibrarysScreen() throws Exception {
        StandInPrinter.add("SATO PW208NX_1A", PW208NX);
        library.enableBluetoothPrinting(true);
        library.showUI(true);

        library.bluetoothConnector.startDiscoverDevices(2000);
        // only the holder keeps the boxed timeout until the screen reads it
        System.gc();

        // With showUI(true) the library starts its discovery screen from the host activity, and
        // the test builds that screen from the same intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothDiscoverActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<BluetoothDiscoverActivity> screen = Robolectric.buildActivity(BluetoothDiscoverActivity.class, started).setup();
        idle();
        assertEquals(1, of(LibraryActionType.DISCOVER_START, EventType.NOTIFY).size());
        assertEquals(1, of(LibraryActionType.DISCOVER_DETECT, EventType.NOTIFY).size());
        assertFalse(screen.get().isFinishing());

        // The timeout finishes the screen as well as reporting the single discovered printer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(Arrays.asList(PW208NX), addresses(await(LibraryActionType.DISCOVER_FINISH, EventType.SUCCESS)));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        // a missing scan permission is asked for, and discovery waits for the resume after it
        events.clear();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        screen = Robolectric.buildActivity(BluetoothDiscoverActivity.class, started).setup();
        idle();
        assertTrue(Arrays.asList(shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
        assertTrue(of(LibraryActionType.DISCOVER_START, EventType.NOTIFY).isEmpty());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Only a pause followed by a resume, after the grant, starts the discovery that the denied
        // permission held back.
        screen.pause().resume();
        idle();
        assertEquals(1, of(LibraryActionType.DISCOVER_START, EventType.NOTIFY).size());
        screen.pause().stop().destroy();

        // a screen started without the library's data pauses too
        IntentDataHolder.sharedInstance = null;
        // No assertion follows; the check is only that creating and pausing the screen without
        // shared data does not throw.
        Robolectric.buildActivity(BluetoothDiscoverActivity.class).setup().pause();
    }

    @Test
    public void pauseDisconnectsAndResumeReconnects() {
        connect("SATO PW208NX_1A", PW208NX);

        // Pausing unregisters the receiver and reports a disconnect, yet connectedDevice keeps its
        // address so that a later resume can reconnect to it.
        library.onPause();
        assertFalse(library.bluetoothReceiver._registered);
        await(LibraryActionType.DISCONNECT, EventType.SUCCESS);
        assertEquals(PW208NX, library.connectedDevice.getAddress());

        events.clear();
        // A resume with false re-registers the receiver but reconnects nothing and reports no
        // event.
        library.onResume(false);
        assertTrue(library.bluetoothReceiver._registered);
        assertTrue(events.isEmpty());

        library.onResume(true);
        await(LibraryActionType.BLUETOOTH_TURNED_ON, EventType.NOTIFY);
        await(LibraryActionType.CONNECT, EventType.SUCCESS);
        assertEquals(PW208NX, library.connectedDevice.getAddress());

        library.onDestroy();
        assertTrue(library.bluetoothReceiver.listeners.isEmpty());
        events.clear();
        // After onDestroy an event pushed through the connector reaches no listener, so the event
        // list stays empty.
        library.bluetoothConnector.notifyListener(new PrinterLibraryEvent(this, EventType.NOTIFY, LibraryActionType.STATUS, "after destroy"));
        assertTrue(events.isEmpty());
    }
}
