package app.captureid.cidprinterlibrary.labels;

import android.content.Context;

import app.captureid.cidprinterlibrary.utils.ArrayUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * represents label file loaded as asset
 */
public class AssetLabelFile extends LabelFile {

    public final Context context;

    /**
     * The context supplies the asset manager that readLabelFile opens the file from.
     */
    public AssetLabelFile(Context context, String filename){
        super(filename);
        this.context = context;
    }

    @Override
    public byte[] readLabelFile() throws IOException {
        // The buffer is sized from available() on the opened asset stream and filled by a single
        // read on it. The bytes are also kept in _rawfilecontent.
        InputStream asset = context.getAssets().open(_filename);
        _rawfilecontent = new byte[asset.available()];
        asset.read(_rawfilecontent);
        asset.close();
        return _rawfilecontent;
    }

    @Override
    public boolean validateLabel(byte[] data) {

        int data_length = _preparedfilecontent.length - 1;
        ArrayUtils.indexOf(
                _preparedfilecontent,
                0,
                data_length,
                ("%%").getBytes());

        return false;
    }


}
