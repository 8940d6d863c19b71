/*
 * Thread that, when run, builds a FAILED event with the EXCEPTION action type from the caught
 * exception's message and passes it to a listener. The listener is supplied through
 * setLibraryListener before the thread starts.
 */
package app.captureid.cidprinterlibrary.connectors.network;

import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryListener;

public class NetConnectThread extends Thread implements Runnable{

    public PrinterLibraryListener listener;

    @Override
    public void run(){
        try{

            // no connection is made here; always ends in the failure report below
            throw null;

        } catch (Exception e) {

            PrinterLibraryEvent event = new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.EXCEPTION, e.getMessage());
            // With no listener set, the event is built but silently dropped.
            if(listener != null){

                listener.onPrinterLibraryEvent(event);
            }
        }
    }

    public void setLibraryListener(PrinterLibraryListener listener) {
        this.listener = listener;
    }
}
