package app.captureid.cidprinterlibrary.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import app.captureid.cidprinterlibrary.CIDPrinter;
import app.captureid.cidprinterlibrary.connectors.RemoteDevice;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryListener;
import app.captureid.cidprinterlibrary.printers.PrinterInformation;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInPrinter;

/**
 * The short example: what a host app does with the library, on the stand-in Bluetooth stack with
 * one SATO PW208NX printer. Run it with "mvn test -Dtest=PrintExample"; it prints what comes back
 * and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    static final String PRINTER = "00:80:92:12:34:56";

    /**
     * Set only by the listener on a successful CONNECT; volatile so the waiting loop sees a write
     * made on another thread.
     */
    volatile boolean connected = false;

    final PrinterLibraryListener listener = new PrinterLibraryListener() {
        @Override
        public void requestForStartIntent(Intent intent, int requestCode) {
            System.out.println("library asks the host to start " + intent.getAction() + " (" + requestCode + ")");
        }

        @Override
        public void onPrinterLibraryEvent(PrinterLibraryEvent event) {
            System.out.println("event " + event.getAction() + " " + event.getEventType() + ": " + event.toJSONObject());
            if (event.getAction() == PrinterLibraryEvent.LibraryActionType.CONNECT
                    && event.getEventType() == PrinterLibraryEvent.EventType.SUCCESS)
                connected = true;
        }
    };

    @Test
    public void run() throws Exception {
        // the stand-in stack: the adapter is on and one printer is paired
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        StandInPrinter.add("SATO PW208NX_1A", PRINTER);
        // The bonded set holds the adapter's device for PRINTER, so the adapter reports this
        // printer as paired.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(PRINTER)));

        // the host app
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Permissions are granted before the shared library is created.
        shadowOf(activity.getApplication()).grantPermissions(CIDPrinter.getRequiredPermissions());
        CIDPrinter library = CIDPrinter.getSharedLibrary(activity);
        library.addListener(listener);

        System.out.println("initialize: " + library.initialize().toJSONObject());
        System.out.println("activateLicense: " + library.activateLicense("ACTIVATION-CODE", "AGENT").toJSONObject());
        // a refused licence clears the listeners
        library.addListener(listener);

        library.enableBluetoothPrinting(true);
        for (RemoteDevice device : library.getPairedDevices())
            System.out.println("paired: " + device.toJSONObject());

        // connectToPreferredPrinter(mac, ...) is behind the licence; this is the call it makes next
        library.bluetoothConnector.connect(PRINTER);
        // idle() runs the tasks queued on the main looper, which lets connect events reach the
        // listener. The loop stops on success or after 20000 ms, and the steps below run in either
        // case.
        long end = System.currentTimeMillis() + 20000;
        while (!connected && System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle();

        library.print("label.lbl");
        library.getStatus();
        PrinterInformation information = library.getPrinterInformation();
        System.out.println("printer: model " + information.modelName + ", firmware " + information.mainFirmware.version
                + ", " + information.dpi + " dpi, " + information.dotsPerMillimeter + " dots/mm, battery "
                + information.battery.remaining + "%");
        library.disconnectPrinter();
        // Unregisters the library's Bluetooth receiver once the example is done.
        library.bluetoothReceiver.unregister();
    }
}
