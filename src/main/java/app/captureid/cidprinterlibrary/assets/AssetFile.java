/*
 * Base for printable assets built either from a named file in an Android Context's assets or from
 * a Bitmap already in memory; subclasses load and convert the data, while this class holds the
 * shared context, bitmap and filename.
 */
package app.captureid.cidprinterlibrary.assets;

import android.content.Context;
import android.graphics.Bitmap;

abstract public class AssetFile {
    protected Context _context;
    protected Bitmap _bitmap;

    public String filename;

    public AssetFile(Context context, String filename)
    {
        super();
        _context = context;
        this.filename = filename;
    }
    /**
     * Leaves filename null, so the filename helpers need the context constructor.
     */
    public AssetFile(Bitmap bitmap)
    {
        super();

        _bitmap = bitmap;
    }

    public abstract byte[] readFile(int orientation);
    public abstract void prepareFile();


    public String getFilename()
    {
        return filename;
    }
    public String getFilenameNoExtension()
    {
        // Only a dot after the first character counts, and the cut is at the last dot:
        // "logo.v2.png" gives "logo.v2", while ".png" comes back whole.
        if(filename.indexOf(".") > 0)
        {
            return filename.substring(0, filename.lastIndexOf('.'));
        }
        return filename;
    }

    abstract public int getFileLength();
}
