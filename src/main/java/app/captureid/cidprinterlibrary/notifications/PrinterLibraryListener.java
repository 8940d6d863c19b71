package app.captureid.cidprinterlibrary.notifications;

import android.content.Intent;

/**
 * Host-side callbacks: starting intents the library asks for and receiving its events.
 */
public interface PrinterLibraryListener {

    /**
     * Asks the host to start the given intent with the given request code.
     */
    void requestForStartIntent(Intent intent, int requestCode);

    /**
     * Fired when the printer library reports an event.
     */
    void onPrinterLibraryEvent(PrinterLibraryEvent event);
}
