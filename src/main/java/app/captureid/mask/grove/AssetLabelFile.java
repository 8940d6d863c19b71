package app.captureid.mask.grove;

import android.app.Activity;
import android.content.Context;

public final class AssetLabelFile extends LabelFile {

    public final Context context;

    public AssetLabelFile(Activity activity, String filename) {
        super(filename);
        this.context = activity;
    }

    /**
     * The asset is opened once, sized from available(), read into content and closed.
     */
    public final byte[] loadFile() {

        try {
            java.io.InputStream asset = context.getAssets().open(this.fileName);
            this.content = new byte[asset.available()];
            asset.read(content);
            asset.close();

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
