package app.captureid.mask.kepler;

import app.captureid.mask.grove.Aster;
import app.captureid.mask.grove.Borealis;

public final class SizeUpdateTask implements Runnable {
    public final Fable printer;
    public final Borealis sizeSource;

    /**
     * The assignment to a grove.Borealis field compiles only if grove.Aster is a grove.Borealis.
     */
    public SizeUpdateTask(Fable printer, Aster sizeSource) {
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
