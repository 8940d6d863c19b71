package app.captureid.cidprinterlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import app.captureid.cidprinterlibrary.activities.IntentDataHolder;
import app.captureid.cidprinterlibrary.connectors.BluetoothReceiver;
import app.captureid.cidprinterlibrary.connectors.bluetooth.BluetoothConnector;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.EventType;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.LibraryActionType;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryListener;
import app.captureid.cidprinterlibrary.printers.bixolon.BixolonMobilePrinter;
import app.captureid.cidprinterlibrary.printers.bixolon.BixolonPrinter;
import app.captureid.cidprinterlibrary.printers.honeywell.HoneywellPrinter;
import app.captureid.cidprinterlibrary.printers.honeywell.PC23DPrinter;
import app.captureid.cidprinterlibrary.printers.sato.MB200iPrinter;
import app.captureid.cidprinterlibrary.printers.sato.PW2NXPrinter;
import app.captureid.cidprinterlibrary.printers.sato.SATOPrinter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import standin.StandInPrinter;

/**
 * A host activity with the library started as a host app starts it, and a listener that keeps
 * every event. The library's singletons outlive a test, so each test starts them afresh.
 */
public abstract class HostFixture {

    static final String PW208NX = "00:80:92:00:00:01";
    static final String PC23D = "00:17:E9:00:00:02";

    Activity activity;
    CIDPrinter library;
    /**
     * Copy-on-write lists let await and of iterate while events may still be added, without a
     * ConcurrentModificationException.
     */
    final List<PrinterLibraryEvent> events = new CopyOnWriteArrayList<>();
    final List<Intent> startIntents = new CopyOnWriteArrayList<>();
    final PrinterLibraryListener listener = new PrinterLibraryListener() {
        @Override
        public void requestForStartIntent(Intent intent, int requestCode) {
            // requestCode is stored as an extra so a test can check it from the intent alone.
            startIntents.add(intent.putExtra("requestCode", requestCode));
        }

        @Override
        public void onPrinterLibraryEvent(PrinterLibraryEvent event) {
            events.add(event);
        }
    };

    @Before
    public void startHost() {
        // Each static instance is nulled so the next lookup builds a new object instead of handing
        // back one left by an earlier test.
        CIDPrinter.sharedLibrary = null;
        BluetoothConnector.sharedConnector = null;
        BluetoothReceiver._bluetoothreceiver = null;
        IntentDataHolder.sharedInstance = null;
        SATOPrinter.instance = null;
        PW2NXPrinter.instance = null;
        MB200iPrinter.instance = null;
        HoneywellPrinter.instance = null;
        PC23DPrinter.instance2 = null;
        BixolonPrinter.instance = null;
        BixolonMobilePrinter.mobileInstance = null;
        StandInPrinter.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Permissions and the enabled adapter are set before getSharedLibrary, so the library is
        // created with them already in place.
        shadowOf(activity.getApplication()).grantPermissions(CIDPrinter.getRequiredPermissions());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        library = CIDPrinter.getSharedLibrary(activity);
        library.addListener(listener);
    }

    @After
    public void stopHost() {
        // The receiver may be null, in which case there is nothing to unregister.
        if (library.bluetoothReceiver != null)
            library.bluetoothReceiver.unregister();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the first event of this action and type, running the main looper meanwhile.
     */
    PrinterLibraryEvent await(LibraryActionType action, EventType type) {
        // Gives up after 20 seconds. Each pass idles the looper and then scans all recorded events
        // from the start, so an event that arrived before the call also matches, and the earliest
        // match is returned.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            for (PrinterLibraryEvent event : events)
                if (event.getAction() == action && event.getEventType() == type)
                    return event;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to the failure.
                break;
            }
        }
        fail("no " + type + " " + action + " event");
        // Never reached, since fail throws.
        return null;
    }

    /**
     * Waits until the stand-in printer has received this many label jobs.
     */
    void awaitLabels(StandInPrinter printer, int count) {
        // Idles the looper without sleeping for up to 10 seconds. If the deadline passes first,
        // the assertEquals afterwards reports the count actually reached.
        long end = System.currentTimeMillis() + 10000;
        while (printer.labels.size() < count && System.currentTimeMillis() < end)
            idle();
        assertEquals(count, printer.labels.size());
    }

    List<PrinterLibraryEvent> of(LibraryActionType action, EventType type) {
        // A fresh list, so callers may keep it while more events arrive.
        List<PrinterLibraryEvent> found = new CopyOnWriteArrayList<>();
        for (PrinterLibraryEvent event : events)
            if (event.getAction() == action && event.getEventType() == type)
                found.add(event);
        return found;
    }

    /**
     * Connects the stand-in printer through the connector, the call connectToPreferredPrinter
     * makes behind its licence gate, and waits for the connect to end.
     */
    StandInPrinter connect(String name, String address) {
        StandInPrinter printer = StandInPrinter.add(name, address);
        library.enableBluetoothPrinting(true);
        library.bluetoothConnector.connect(address);
        await(LibraryActionType.CONNECT, EventType.SUCCESS);
        // Clearing drops the connect's own events, so the test counts only what follows.
        events.clear();
        return printer;
    }
}
