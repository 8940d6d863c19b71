/*
 * Runnable that sends the stored label file's data to the printer's WLAN address through
 * debugWrite. The address is read from the printer information at run time, not at construction.
 */
package printing.debug;

import app.captureid.cidprinterlibrary.labels.AssetLabelFile;
import app.captureid.cidprinterlibrary.labels.LabelFile;
import app.captureid.cidprinterlibrary.printers.honeywell.PC23DPrinter;

public final class DebugWriteTask implements Runnable {
    public final PC23DPrinter printer;

    public final LabelFile labelFile;

    public DebugWriteTask(PC23DPrinter printer, AssetLabelFile labelFile) {
        this.printer = printer;
        this.labelFile = labelFile;
    }

    @Override
    public void run() {
        printer.debugWrite(printer.getPrinterInformation().getWLANAddress(), labelFile.getData());
    }
}
