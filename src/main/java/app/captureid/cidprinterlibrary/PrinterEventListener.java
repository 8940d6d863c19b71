/*
 * Sits between the library's connectors and the CIDPrinter, filtering and enriching
 * PrinterLibraryEvents before passing them on through printer.dispatchEvent. Discovery hits are
 * deduplicated by device address in printer.printerCache, which is emptied when a discovery
 * starts, so each address is reported once per discovery run. On a successful connect it records
 * the connected device on the printer and in preferences, probes the Bluetooth socket for vendor
 * and model, and stores the matching vendor printer in printer.printers under the device address.
 * Start-intent requests go to the printer's listeners directly instead of being dispatched as
 * events.
 */
package app.captureid.cidprinterlibrary;

import static app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.EventType.SUCCESS;
import static app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.LibraryActionType.CONNECT;
import static app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.LibraryActionType.DISCONNECT;
import static app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.LibraryActionType.DISCOVER_DETECT;
import static app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.LibraryActionType.DISCOVER_FINISH;
import static app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.LibraryActionType.DISCOVER_START;
import static app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.LibraryActionType.PRINT;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import app.captureid.cidprinterlibrary.connectors.RemoteDevice;
import app.captureid.cidprinterlibrary.connectors.bluetooth.RemoteBluetoothDevice;
import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryListener;
import app.captureid.cidprinterlibrary.notifications.PrinterResult;
import app.captureid.cidprinterlibrary.preferences.PrinterPreferences;
import app.captureid.cidprinterlibrary.printers.Printer;
import app.captureid.cidprinterlibrary.printers.PrinterDetector;
import app.captureid.cidprinterlibrary.printers.bixolon.BixolonMobilePrinter;
import app.captureid.cidprinterlibrary.printers.bixolon.BixolonPrinter;
import app.captureid.cidprinterlibrary.printers.honeywell.HoneywellPrinter;
import app.captureid.cidprinterlibrary.printers.honeywell.PC23DPrinter;
import app.captureid.cidprinterlibrary.printers.sato.MB200iPrinter;
import app.captureid.cidprinterlibrary.printers.sato.PW2NXPrinter;
import app.captureid.cidprinterlibrary.printers.sato.SATOPrinter;
import app.captureid.cidprinterlibrary.utils.PrinterUtils;

import java.util.ArrayList;

public final class PrinterEventListener implements PrinterLibraryListener {
    public final CIDPrinter printer;
    public PrinterEventListener(CIDPrinter printer) {
        this.printer = printer;
    }
    /**
     * Hands the intent and request code unchanged to each registered listener in list order; when
     * printer.listeners is null the request is dropped. The list is cast to ArrayList of
     * PrinterLibraryListener.
     */
    @Override
    public final void requestForStartIntent(Intent intent, int requestCode) {
        if (printer.listeners != null)
            for (PrinterLibraryListener listener : (ArrayList<PrinterLibraryListener>) printer.listeners) {
                listener.requestForStartIntent(intent, requestCode);
            }
    }

    /**
     * Every action except DISCOVER_DETECT ends in dispatching the same event object at the bottom;
     * DISCOVER_DETECT returns early and is dispatched only from inside its branch, after its data
     * was changed, and detect events whose data is not a BluetoothResult are swallowed.
     */
    @Override
    public final void onPrinterLibraryEvent(PrinterLibraryEvent event) {
        if (event.getAction() == DISCOVER_DETECT) {
            if (event.getData() != null && event.getData() instanceof BluetoothResult) {
                BluetoothResult data = ((BluetoothResult) event.getData());
                BluetoothDevice device = data.getBluetoothDevice();
                int major = device.getBluetoothClass().getMajorDeviceClass();
                // 1536 imaging major device class id
                if (major == BluetoothClass.Device.Major.IMAGING) {
                    // An imaging device is passed on only when its full class equals
                    // CIDPrinter.BLUETOOTH_PRINTER; imaging devices of any other class are dropped
                    // without dispatch.
                    int deviceClass = device.getBluetoothClass().getDeviceClass();
                    // 1664 imaging printer device class id
                    if (deviceClass == CIDPrinter.BLUETOOTH_PRINTER) {
                        // The first detection of an address caches the BluetoothDevice and
                        // dispatches; repeats within the same run are dropped. The result's device
                        // list is replaced by a one-element list holding just this discovered
                        // device.
                        if (!printer.printerCache.containsKey(device.getAddress())) {
                            printer.printerCache.put(device.getAddress(), device);
                            ArrayList devices = new ArrayList<>();
                            devices.add(data.getDiscoveredDevice());
                            data.setDiscoveredDevices(devices);
                            printer.dispatchEvent(event);
                        }
                    }
                } else if (!printer.printerCache.containsKey(device.getAddress())) {
                    // Non-imaging devices are also reported once per address, but their
                    // discovered-devices list is set empty instead of holding the device.
                    printer.printerCache.put(device.getAddress(), device);
                    data.setDiscoveredDevices(new ArrayList<>());
                    printer.dispatchEvent(event);
                }
            }
            return;
        } else if (event.getAction() == DISCOVER_FINISH) {
            // forwarded unchanged
        } else if (event.getAction() == DISCOVER_START) {
            // Clearing at each discovery start makes every address reportable again; without it a
            // device seen in an earlier run would never be reported again.
            printer.printerCache.clear();
        } else if (event.getAction() == CONNECT && event.getEventType() == SUCCESS) {
            // Only successful connects are processed here; a failed CONNECT goes straight to the
            // final dispatch. The data must be a BluetoothResult carrying both the
            // BluetoothDevice, whose address keys printer.printers, and the connected
            // RemoteDevice.
            String address = ((BluetoothResult) event.getData()).getBluetoothDevice().getAddress();
            RemoteDevice connectedDevice = ((BluetoothResult) event.getData()).getConnectedDevice();
            printer.connectedDevice = connectedDevice;
            PrinterPreferences.setLastConnectedDevice(printer.activity, connectedDevice);
            PrinterDetector detector = null;
            // Vendor detection runs only over a Bluetooth socket; for any other RemoteDevice type
            // the detector stays null and null is stored for this address.
            if (connectedDevice instanceof RemoteBluetoothDevice) {
                detector = new PrinterDetector(((RemoteBluetoothDevice) connectedDevice).getBluetoothSocket());
            }
            Printer vendorPrinter = null;
            if (detector != null) {
                switch (detector.getVendor()) {
                    case BIXOLON: {
                        RemoteBluetoothDevice device = (RemoteBluetoothDevice) connectedDevice;
                        // The generic Bixolon shared instance is used only to read the model and
                        // is closed afterwards. Only XM7_20 yields a vendor printer, which gets
                        // the remote device and the connectorListener, with the model recorded on
                        // the device; other models leave vendorPrinter null.
                        BixolonPrinter bixolonPrinter = BixolonPrinter.sharedInstance(device.getBluetoothSocket());
                        switch (bixolonPrinter.getModel()) {
                            case XM7_20:
                                vendorPrinter = BixolonMobilePrinter.sharedInstance(device.getBluetoothSocket());
                                BixolonMobilePrinter mobilePrinter = (BixolonMobilePrinter) vendorPrinter;
                                vendorPrinter.setRemoteDevice(connectedDevice);
                                mobilePrinter.addListener(printer.connectorListener);
                                device.setModel(BixolonPrinter.BixolonPrinterModel.XM7_20.value);
                                break;
                        }
                        bixolonPrinter.closeSharedInstance();
                        break;
                    }
                    case SATO: {
                        RemoteBluetoothDevice device = (RemoteBluetoothDevice) connectedDevice;
                        // As with Bixolon, a SATO shared instance reads the model and is then
                        // closed. PW208NX, MB200i and CT4LX each get a printer with the
                        // connectorListener and have model and vendor SATO set on the device; the
                        // remote device is attached after the switch.
                        SATOPrinter satoPrinter = SATOPrinter.sharedInstance(device.getBluetoothSocket());
                        switch (satoPrinter.getModel()) {
                            case PW208NX:
                                vendorPrinter = PW2NXPrinter.sharedInstance(device.getBluetoothSocket());
                                vendorPrinter.addListener(printer.connectorListener);
                                device.setModel(SATOPrinter.SATOPrinterModel.PW208NX.value);
                                device.setVendor(PrinterUtils.PrinterVendor.SATO);
                                break;
                            case MB200i:
                                vendorPrinter = MB200iPrinter.sharedInstance(device.getBluetoothSocket());
                                vendorPrinter.addListener(printer.connectorListener);
                                device.setModel(SATOPrinter.SATOPrinterModel.MB200i.value);
                                device.setVendor(PrinterUtils.PrinterVendor.SATO);
                                break;
                            case CT4LX:
                                vendorPrinter = SATOPrinter.sharedInstance(device.getBluetoothSocket());
                                vendorPrinter.addListener(printer.connectorListener);
                                device.setModel(SATOPrinter.SATOPrinterModel.CT4LX.value);
                                device.setVendor(PrinterUtils.PrinterVendor.SATO);
                                break;
                        }
                        vendorPrinter.setRemoteDevice(connectedDevice);
                        satoPrinter.closeSharedInstance();
                        break;
                    }
                    case HONEYWELL:
                    case INTERMEC: {
                        RemoteBluetoothDevice device = (RemoteBluetoothDevice) connectedDevice;
                        HoneywellPrinter honeywellPrinter = HoneywellPrinter.sharedInstance(device.getBluetoothSocket());
                        // For INTERMEC the printer name is set before the model is read, built
                        // from the address without colons minus its first two characters:
                        // 00:11:22:33:44:55 becomes PC23d-1122334455.
                        if (detector.getVendor() == PrinterDetector.Vendor.INTERMEC) {
                            honeywellPrinter.setPrinterName("PC23d-" + connectedDevice.getAddress().replace(":", "").substring(2));
                        }
                        switch (honeywellPrinter.getModel()) {
                            // Only PC23D is mapped, and the device is tagged HONEYWELL even when
                            // detection reported INTERMEC; other models leave vendorPrinter null.
                            case PC23D:
                                vendorPrinter = PC23DPrinter.sharedInstance(device.getBluetoothSocket());
                                PC23DPrinter pc23dPrinter = (PC23DPrinter) vendorPrinter;
                                vendorPrinter.addListener(printer.connectorListener);
                                pc23dPrinter.setRemoteDevice(connectedDevice);
                                device.setModel(HoneywellPrinter.HoneywellPrinterModel.PC23D.value);
                                device.setVendor(PrinterUtils.PrinterVendor.HONEYWELL);
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Stored under the address even when null, i.e. when no vendor or model matched.
            printer.printers.put(address, vendorPrinter);
        } else if (event.getAction() == PRINT) {
            PrinterResult printResult = (PrinterResult) event.getData();
            if (printResult != null) {
                printResult.getStatus();
            }
        } else if (event.getAction() == DISCONNECT) {
            event.getEventType();
        }
        printer.dispatchEvent(event);
    }
}
