/*
 * Holds a printer and reads a font file from a path into a byte array. The array is sized from the
 * file length. upload has an empty body, and uploadTTF does nothing when the printer is null. Open
 * and read failures are only logged.
 */
package app.captureid.cidprinterlibrary.setup;

import android.util.Log;

import app.captureid.cidprinterlibrary.printers.Printer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Fonts {

    public final Printer printer;

    public Fonts(Printer printer) {
        this.printer = printer;
    }

    public void upload() {

    }

    public void uploadTTF(String filePath) {
        if (printer != null) {
            // File.length() gives 0 for a missing file, and the long is cast to int to size the
            // buffer.
            byte[] bytes = new byte[(int) new File(filePath).length()];
            // the font file is read as plain bytes, and closed on every path
            try (InputStream input =
                        new BufferedInputStream(
                                new FileInputStream(new File(filePath)))) {
                input.read(bytes);
            } catch (FileNotFoundException e) {
                // Failures are logged at debug level and swallowed, so the caller gets no signal.
                Log.d("Fonts", "uploadTTF: " + e.getMessage());
            } catch (IOException e) {
                Log.d("Fonts", "uploadTTF: " + e.getMessage());
            }
        }
    }
}
