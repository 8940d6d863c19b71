/*
 * Shared base holding an activity, status flags and one optional listener. notifyListener logs
 * each event as JSON and then forwards it to that listener.
 */
package app.captureid.mask.comet;

import android.app.Activity;
import android.util.Log;

import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryListener;

import java.util.ArrayList;

public abstract class PrinterLibraryBase {

	public static final ArrayList<PrinterLibraryBase> instances = new ArrayList<>();
	public final Activity activity;
	public boolean ready = true;
	public boolean secure = true;
	public boolean connected = false;
	public PrinterLibraryListener listener;

	public PrinterLibraryBase(Activity activity) {
		this.activity = activity;
	}

	public final void notifyListener(PrinterLibraryEvent event) {
		// With no listener set, the event is dropped before any logging or JSON conversion.
		if (listener == null) {
			return;
		}
		Log.d("PrinterLibraryBase", "notifyListener with event: " + event.toJSONArray().toString());
		listener.onPrinterLibraryEvent(event);
	}

}
