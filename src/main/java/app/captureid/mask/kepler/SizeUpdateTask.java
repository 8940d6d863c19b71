package app.captureid.mask.kepler;

import app.captureid.mask.grove.AssetLabelFile;
import app.captureid.mask.grove.LabelFile;

public final class SizeUpdateTask implements Runnable {
    public final PC23DPrinter printer;
    public final LabelFile sizeSource;

    /**
     * The assignment to a grove.LabelFile field compiles only if grove.AssetLabelFile is a grove.LabelFile.
     */
    public SizeUpdateTask(PC23DPrinter printer, AssetLabelFile sizeSource) {
        this.printer = printer;
        this.sizeSource = sizeSource;
    }

    @Override
    public final void run() {
        // The source is read when the task runs, not when it is built, so each run uses the
        // current value.
        printer.anchor(printer.beacon().index, sizeSource.anchor());
    }
}
