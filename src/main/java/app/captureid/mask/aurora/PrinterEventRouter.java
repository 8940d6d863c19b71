/*
 * Filters printer-library events and forwards them through the CIDPrinter's dispatchEvent,
 * deduplicating discovery and registering connected printers. DISCOVER_START empties printerCache.
 * After that, a DISCOVER_DETECT is forwarded only for an address not yet in the cache, and
 * imaging-class devices must also report device class value 1664. A successful CONNECT is resolved
 * with CIDPrinter.anchor and stored in printers by address, or it is replaced by a FAILED CONNECT
 * event. Other events pass through unchanged. Start-intent requests are relayed to each listener
 * in printer.listeners.
 */
package app.captureid.mask.aurora;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import app.captureid.cidprinterlibrary.CIDPrinter;
import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryListener;
import app.captureid.cidprinterlibrary.notifications.PrinterResult;

import java.util.ArrayList;

public final class PrinterEventRouter implements PrinterLibraryListener {

    public final CIDPrinter printer;

    public PrinterEventRouter(CIDPrinter printer) {
        this.printer = printer;
    }

    @Override
    public final void onPrinterLibraryEvent(PrinterLibraryEvent event) {
        if (event.getAction() == PrinterLibraryEvent.LibraryActionType.DISCOVER_DETECT) {
            // Detection events without a BluetoothResult are swallowed, because the return below
            // skips the final dispatch.
            if (event.getData() != null && event.getData() instanceof BluetoothResult) {
                BluetoothResult result = (BluetoothResult) event.getData();
                BluetoothDevice device = result.getBluetoothDevice();

                // Imaging devices are forwarded only when their full device class equals 1664.
                // Other imaging devices are dropped and never cached, so each of their sightings
                // is checked again.
                if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                    if (device.getBluetoothClass().getDeviceClass() == 1664) {
                        // Only the first sighting of an address is passed on. printerCache is cleared on
                        // DISCOVER_START, so each new scan reports every device again.
                        if (!printer.printerCache.containsKey(device.getAddress())) {
                            // Caching before dispatching keeps later sightings of the same address
                            // in this scan from being forwarded.
                            printer.printerCache.put(device.getAddress(), device);
                            ArrayList discovered = new ArrayList<>();
                            discovered.add(result.getDiscoveredDevice());
                            // The result's discovered list is replaced by a one-element list
                            // holding only this sighting's RemoteBluetoothDevice.
                            result.setDiscoveredDevices(discovered);

                            printer.dispatchEvent(event);
                        }
                    }
                } else if (!printer.printerCache.containsKey(device.getAddress())) {

                    // Non-imaging devices skip the class check and are forwarded on first
                    // sighting, but with an empty discovered list.
                    printer.printerCache.put(device.getAddress(), device);

                    ArrayList discovered = new ArrayList<>();
                    result.setDiscoveredDevices(discovered);
                    printer.dispatchEvent(event);
                }
            }
            // detection events are forwarded above only for newly seen devices
            return;
        } else if (event.getAction() == PrinterLibraryEvent.LibraryActionType.DISCOVER_FINISH) {
            //do nothing, let it pass through
        } else if (event.getAction() == PrinterLibraryEvent.LibraryActionType.DISCOVER_START) {
            //clear printer detected
            printer.printerCache.clear();
        } else if (event.getAction() == PrinterLibraryEvent.LibraryActionType.CONNECT
                && event.getEventType() == PrinterLibraryEvent.EventType.SUCCESS) {
            //get the printer info
            if (CIDPrinter.anchor(printer, ((BluetoothResult) event.getData()).getConnectedDevice()) == null) {
                // When anchor returns null, the success event is replaced by a FAILED CONNECT from
                // this router and dispatched, and nothing is stored. Otherwise anchor is called
                // again, and that value is stored in printers keyed by the BluetoothDevice's
                // address.
                event = new PrinterLibraryEvent(PrinterEventRouter.this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.CONNECT, "error detecting printer type");
                printer.dispatchEvent(event);
                return;
            } else
                printer.printers.put(((BluetoothResult) event.getData()).getBluetoothDevice().getAddress(), CIDPrinter.anchor(printer, ((BluetoothResult) event.getData()).getConnectedDevice()));

        } else if (event.getAction() == PrinterLibraryEvent.LibraryActionType.PRINT) {
            // PRINT events must carry a PrinterResult or null; any other data type makes this cast
            // throw ClassCastException.
            PrinterResult result = (PrinterResult) event.getData();

            if (result != null) {
                result.getStatus();
            }
        } else if (event.getAction() == PrinterLibraryEvent.LibraryActionType.DISCONNECT) {
            event.getEventType();
        }

        // Every action except DISCOVER_DETECT and a failed lookup ends here, including
        // DISCOVER_START after printerCache is cleared.
        printer.dispatchEvent(event);
    }

    /**
     * Each intent and request code pair is passed to every registered listener in list order.
     */
    @Override
    public final void requestForStartIntent(Intent intent, int requestCode) {
        // If listeners is null, the intent request is dropped without error.
        ArrayList<PrinterLibraryListener> list = printer.listeners;
        if (list != null)
            for (PrinterLibraryListener listener : list) {
                listener.requestForStartIntent(intent, requestCode);
            }
    }
}
