/*
 * Holds the settings and the listener that a printer connection uses. Disconnect-on-pause and
 * auto-reconnect start on; should-reconnect starts off, has only a getter here and can change only
 * through its protected field. Events reach the application through notifyListener, which logs
 * each one and forwards it to a single library listener.
 */
package app.captureid.cidprinterlibrary.connectors;

import android.app.Activity;
import android.util.Log;

import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryListener;

import java.util.ArrayList;

public class Connector {
    protected boolean                   _disconnectonpause;
    protected boolean                   _autoreconnect;
    protected Activity _activity;
    protected PrinterLibraryListener    _librarylistener;
    protected boolean                   _shouldreconnect;

    protected static ArrayList<String> _permissions = new ArrayList<String>();

    public static
    String[] getRequiredPermissions() {
        // The shared static list is emptied before it is copied, so the array returned here always
        // has length zero.
        _permissions.clear();
        String[] array = new String[_permissions.size()];
        return _permissions.toArray(array);
    }

    public
    Connector(Activity activity) {
        _disconnectonpause = true;
        _autoreconnect = true;
        _shouldreconnect = false;
        _activity = activity;
    }

    public void
    setAutoReconnect(boolean bvalue) {
        _autoreconnect = bvalue;
    }

    public void
    setDisconnectOnPause(boolean bvalue) {
        _disconnectonpause = bvalue;
    }

    public boolean
    getAutoReconnect() {
        return _autoreconnect;
    }

    public boolean
    getDisconnectOnPause() {
        return _disconnectonpause;
    }

    public boolean
    getShouldReconnect() {
        return _shouldreconnect;
    }

    public void setLibraryListener(PrinterLibraryListener printerlibrarylistener) {
        _librarylistener  = printerlibrarylistener;
    }

    public void notifyListener(PrinterLibraryEvent event) {
        // With no listener set, the event is dropped without being serialized or logged.
        if (_librarylistener != null)
        {
            Log.d("Connector","notifyListener with event: " + event.toJSONArray().toString());
            _librarylistener.onPrinterLibraryEvent(event);
        }
    }

}
