package app.captureid.mask.kepler;

import app.captureid.mask.grove.AssetLabelFile;
import app.captureid.mask.grove.LabelFile;

public final class DebugWriteTask implements Runnable {
    public final PC23DPrinter printer;
    public final LabelFile labelFile;

    /**
     * The assignment to a grove.LabelFile field compiles only if grove.AssetLabelFile is a grove.LabelFile.
     */
    public DebugWriteTask(PC23DPrinter printer, AssetLabelFile labelFile) {
        this.printer = printer;
        this.labelFile = labelFile;
    }

    @Override
    public final void run() {
        // The source is read when the task runs, not when it is built, so each run uses the
        // current value.
        printer.writeDebugFile(printer.getPrinterInformation().wlanAddress, labelFile.getPreparedBytes());
    }
}
