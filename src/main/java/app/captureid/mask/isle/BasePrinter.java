/*
 * Abstract printer base holding logging settings, registered listeners, open connections and
 * cached printer information. Subclasses supply closing, status, mode, value and information
 * queries. Events reach listeners through notifyListeners, which calls each one on the caller's
 * thread in registration order.
 */
package app.captureid.mask.isle;

import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryListener;
import app.captureid.cidprinterlibrary.utils.PrinterUtils.PrinterStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class BasePrinter {

    public boolean logEnabled;
    public String logDirectory;
    /**
     * Raw list: every element must be a PrinterLibraryListener, or notifyListeners fails with
     * ClassCastException when it reaches it.
     */
    public final ArrayList listeners;
    public PrinterInformation printerInformation;
    /**
     * Raw map; Printer keys it by lagoon.InterfaceType and stores lagoon.Interface values.
     */
    public final HashMap connections;

    public BasePrinter() {
        this.logEnabled = false;
        this.logDirectory = "";
        this.listeners = new ArrayList();
        this.printerInformation = null;
        this.connections = new HashMap();
    }

    public final void notifyListeners(PrinterLibraryEvent printerEvent) {
        if (this.listeners != null) {
            Iterator listenersIterator = this.listeners.iterator();

            // A listener that adds or removes listeners during this loop makes the iterator throw
            // ConcurrentModificationException.
            while(listenersIterator.hasNext()) {
                ((PrinterLibraryListener)listenersIterator.next()).onPrinterLibraryEvent(printerEvent);
            }
        }

    }

    public abstract void close();

    public abstract PrinterStatus queryStatus();

    public abstract void setMode(int mode);

    public abstract void setValue(int index, int value);

    public void onLoggingChanged(boolean IsLogOInFile) {
    }

    /**
     * Created by updatePrinterInformation on the first call and reused after. A null result is retried on the
     * next call.
     */
    public final PrinterInformation getPrinterInformation() {
        if (this.printerInformation == null) {
            this.printerInformation = this.updatePrinterInformation();
        }

        return this.printerInformation;
    }

    public abstract PrinterInformation updatePrinterInformation();



}
