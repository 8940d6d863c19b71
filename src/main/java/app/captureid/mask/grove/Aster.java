package app.captureid.mask.grove;

import android.app.Activity;
import android.content.Context;

public final class Aster extends Borealis {

    public final Context context;

    public Aster(Activity activity, String filename) {
        super(filename);
        this.context = activity;
    }

    /**
     * The asset is opened twice: once to size content from available(), and once to read into it.
     */
    public final byte[] loadFile() {

        try {
            this.content = new byte[context.getAssets().open(this.fileName).available()];
            context.getAssets().open(this.fileName).read(content);

            return this.content;

        } catch (Throwable e) {
            // Rethrows the original throwable unwrapped, so a checked IOException reaches callers
            // as itself.
            throw sneakyThrow(e);
        }
    }

    // Passes checked exceptions (such as IOException) on without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
