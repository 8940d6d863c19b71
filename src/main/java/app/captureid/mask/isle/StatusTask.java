/*
 * Background task that asks a printer for its status, then notifies that printer's lock so one
 * thread waiting in lock.wait() can go on. The status becomes the task's result.
 */
package app.captureid.mask.isle;

import android.os.AsyncTask;

import app.captureid.cidprinterlibrary.CIDPrinter;
import app.captureid.cidprinterlibrary.utils.PrinterUtils.PrinterStatus;

public final class StatusTask extends AsyncTask {
    public final Printer printer;

    public StatusTask(Printer printer) {
        this.printer = printer;
    }

    @Override
    public final void onPostExecute(Object result) {
        super.onPostExecute(result);
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        // The printer queried comes from execute's first argument, while the lock notified belongs
        // to the constructor's printer.
        Printer target = (Printer) objects[0];

        CIDPrinter.LOG("request status from printer");

        PrinterStatus status = target.queryStatus();

        CIDPrinter.LOG("status from printer = " + status);

        synchronized(this.printer.lock) {
            this.printer.lock.notify();
        }

        return status;
    }
}
