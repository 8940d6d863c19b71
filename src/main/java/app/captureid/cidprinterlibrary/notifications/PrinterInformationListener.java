/*
 * Callback that receives a PrinterInformation object through onReceive.
 */
package app.captureid.cidprinterlibrary.notifications;

import app.captureid.cidprinterlibrary.printers.PrinterInformation;

public interface PrinterInformationListener {
    public void onReceive(PrinterInformation printerInformation);
}
