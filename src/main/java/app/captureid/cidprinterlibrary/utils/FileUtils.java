package app.captureid.cidprinterlibrary.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {
    /**
     * Check if external storage is available for read/write.
     *
     * @return boolean value
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only media returns false here.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Check if external storage is available for read only.
     *
     * @return boolean value
     */
    public static boolean isExternalStoreageReadOnly() {
        String state = Environment.getExternalStorageState();
        // Same string value as Environment.MEDIA_MOUNTED_READ_ONLY.
        String MEDIA_MOUNTED_READ_ONLY = "mounted_ro";
        return MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Create directory specified by path.
     *
     * @param path directory
     * @return boolean
     */
    public static boolean createDirectory(String path) {
        boolean result = false;
        File dir = new File(path);
        // An existing path returns true; mkdirs also creates any missing parent directories.
        if (!dir.exists()) {
            result = dir.mkdirs();
        } else {
            // The directory already exists
            result = true;
        }
        return result;
    }

}
