/*
 * Holds the state and event plumbing shared by every printer model, while each vendor subclass
 * supplies the device operations. Callers set plain properties such as name, vendor, status,
 * dispenser mode and battery threshold, then read printer information, which is fetched once from
 * the subclass and cached. Connection interfaces are kept in a map with one entry per interface
 * type. Listeners registered here receive each PrinterLibraryEvent passed to notifyListeners, in
 * the order they were added.
 */
package app.captureid.cidprinterlibrary.printers;

import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryListener;
import app.captureid.cidprinterlibrary.printers.interfaces.Interface;
import app.captureid.cidprinterlibrary.utils.PrinterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BasePrinter {
    public abstract void setupMediaSize(int width, int height);

    public abstract void setupPrinter();

    public abstract void disconnect();

    public abstract void closeSharedInstance();

    /**
     * Default threshold of 6; subclasses read this protected field directly.
     */
    protected int _low_battery_threshold = 6;
    public void setLowBatteryThreshold(int value) {
        _low_battery_threshold = value;
    }

    public int getLowBatteryThreshold() {
        return _low_battery_threshold;
    }

    /* properties */
    public boolean dispenserMode = false;
    public void setDispenserMode(boolean enable) { dispenserMode = enable; }
    public boolean getDispenserMode() { return dispenserMode; }

    public boolean debugToFile = false;
    public void setDebugToFile(boolean enable) {
        debugToFile = enable;
    }
    public boolean isDebugToFileEnabled() { return  debugToFile;}
    public String name = "";
    public void setName(String value) { name = value; }
    public String getName() { return name; }
    protected PrinterUtils.PrinterVendor _vendor = PrinterUtils.PrinterVendor.UNKNOWN;
    protected PrinterInformation _information = null;
    protected PrinterUtils.PrinterStatus _status = PrinterUtils.PrinterStatus.STATUS_UNKNOWN;

    public PrinterUtils.PrinterVendor getVendor() { return _vendor; }
    public void setVendor(PrinterUtils.PrinterVendor value) { _vendor = value; }

    public PrinterUtils.PrinterStatus getStatus() {
        return _status;
    }
    public void setStatus(PrinterUtils.PrinterStatus value) { _status = value; }

    /**
     * Lazily fills the cache on first use; later calls return the cached object without asking the
     * printer again. If updatePrinterInformation returns null, the next call tries again.
     */
    public PrinterInformation getPrinterInformation() {
        if (_information == null) {
            _information = updatePrinterInformation();
        }
        return _information;
    }
    public abstract void setLTSSensitivity(int value);
    public abstract void setPrinterName(String name);

    /**
     * Keyed by interface type, so putting a second interface of the same type replaces the first.
     */
    protected Map<Interface.InterfaceType, Interface> _interfaces = new HashMap<>();

    public Map<Interface.InterfaceType, Interface> getInterfaces() {return _interfaces;}

    public abstract PrinterInformation updatePrinterInformation();

    /* events */
    public final ArrayList listeners = new ArrayList();
    /**
     * A listener already in the list (by equals) is not added again, so it is notified once per
     * event.
     */
    public void addListener(PrinterLibraryListener listener) {
        if (listeners!=null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(PrinterLibraryListener listener) {
        if (listeners!=null && listeners.contains(listener))
            listeners.remove(listener);
    }

    public void removeAllListeners() {
        if (listeners!=null)
            listeners.clear();
    }

    /**
     * Calls each listener in insertion order on the caller's thread.
     */
    public void notifyListeners(PrinterLibraryEvent event) {
        if (listeners!=null) {
            PrinterLibraryListener listener;
            // The loop body only fetches the next listener, and the update clause then delivers
            // the event to it. For two listeners the order is: fetch A, notify A, fetch B, notify
            // B.
            for (Iterator iterator = listeners.iterator(); iterator.hasNext(); listener.onPrinterLibraryEvent(event))
                listener = (PrinterLibraryListener) iterator.next();
        }
    }
}
