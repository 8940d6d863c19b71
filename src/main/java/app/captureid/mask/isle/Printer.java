/*
 * Adds the print path and housekeeping to BasePrinter. printLabel loads a label from the app's
 * assets, fills it from JSON through grove.LabelFile, writes it to a log file and passes it to the
 * subclass's sendData. disconnectAll closes every connection and reports each result to listeners
 * before calling close, and stopThreads interrupts the Bluetooth reader and writer. Logs go to
 * shared Documents storage through MediaStore, or, for debug output, to app-specific storage. Both
 * happen only while logEnabled is set.
 */
package app.captureid.mask.isle;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import app.captureid.cidprinterlibrary.CIDPrinter;
import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.utils.PrinterUtils.PrinterStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class Printer extends BasePrinter {
    public final int timeoutMillis;
    /**
     * Monitor that isle.StatusTask notifies once a status query returns.
     */
    public final Object lock;

    public abstract void reset();

    public abstract void release();

    public abstract void sendData(byte[] data, int copies);

    public Printer() {
        this.timeoutMillis = 500;
        this.lock = new Object();
    }

    /**
     * Returns null when no BLUETOOTH connection is registered; a value of another type under that
     * key makes the cast throw.
     */
    public final app.captureid.mask.lagoon.BluetoothInterface bluetoothInterface() {
        return (app.captureid.mask.lagoon.BluetoothInterface) connections.get(app.captureid.mask.lagoon.InterfaceType.BLUETOOTH);
    }

    public abstract Size getPageSize();

    public abstract void setActive(boolean active);

    /**
     * A failing close is reported as a FAILED event and the loop goes on with the next connection.
     * close() runs after all of them.
     */
    public final void disconnectAll() {
        Iterator iterator = this.connections.entrySet().iterator();

        while(iterator.hasNext()) {
            // The loop walks a live view of the map, so a listener that changes connections during
            // it makes the iterator throw ConcurrentModificationException.
            Map.Entry entry = (Map.Entry)iterator.next();

            try {
                Log.d("Printer", "printer: " + "" + " - disconnecting " + ((app.captureid.mask.lagoon.InterfaceType)entry.getKey()).name() + " interface");

                app.captureid.mask.lagoon.Interface connection = (app.captureid.mask.lagoon.Interface) entry.getValue();
                connection.close();

                // The success event carries the local adapter's address and name, not the
                // printer's.
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                app.captureid.cidprinterlibrary.notifications.BluetoothResult result = new BluetoothResult(btAdapter.getAddress(), btAdapter.getName());
                this.notifyListeners(new app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.DISCONNECT, "printer disconnected", result));

            } catch (IOException e) {
                Log.e("Printer", "error disconnecting: " + e.getMessage());
                this.notifyListeners(new app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.EXCEPTION, e.getMessage()));
            }
        }

        this.close();
    }


    /**
     * Does nothing unless logEnabled is set. It uses the MediaStore RELATIVE_PATH and IS_PENDING
     * columns, which exist from API 29.
     */
    public final void writeLogFile(String directory, byte[] data) {
        if (this.logEnabled) {
            ContentResolver cr = CIDPrinter.getActivity().getContentResolver();
            Uri collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

            // Example: directory "labels" gives "Documents/labels/logs/"; a null or empty
            // directory gives "Documents/logs/".
            String relpath = directory == null || directory.isEmpty() ? "logs" : directory + File.separator + "logs";
            relpath = Environment.DIRECTORY_DOCUMENTS + "/" + relpath + "/";

            List<Uri> logFiles = new ArrayList <>();
            // Lists this folder's .log entries, oldest first by modification time. A null cursor
            // leaves the list empty, so no cleanup happens.
            try (Cursor cursor = cr.query(collection, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_MODIFIED}, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?", new String[]{relpath, "%.log"}, MediaStore.MediaColumns.DATE_MODIFIED + " ASC");) {
                if (cursor != null) {
                    int idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(idCol);
                        Uri uri = Uri.withAppendedPath(collection, String.valueOf(id));
                        logFiles.add(uri);
                    }
                }
            }
            // Keeps at most 40 files after the insert below. With 40 present, 40 - 40 + 1 = 1
            // oldest file is deleted; with 45 present, six are.
            if (logFiles.size() >= 40) {
                int toDelete = logFiles.size() - 40 + 1;
                for (int i = 0; i < toDelete; i++) {
                    int deleted = cr.delete(logFiles.get(i),null,null);
                    if (deleted == 0)
                        Log.w("Printer", "debugWriteEx warning: could not delete old log file " + logFiles.get(i));
                }
            }
            ContentValues values = new ContentValues();

            // Names have one-second resolution, in the form day_month_year-hour_minute_second.
            String timestamp = new SimpleDateFormat("dd_MM_yyyy-HH_mm_ss").format(new Date());
            String filename = "log-" + timestamp + ".log";

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relpath);
            // Keep the entry hidden from other apps until the data has been written
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            // insert returns null on failure, which leaves nothing to clean up.
            Uri uri = cr.insert(collection, values);

            if (uri != null) {
                try {
                    OutputStream os = cr.openOutputStream(uri, "w");
                    // When no stream opens, the entry is still published below, empty.
                    if (os != null) {
                        os.write(data);
                        os.flush();
                        os.close();
                    }
                    else
                        Log.d("Printer", "failed to open output stream: " + filename);

                    // Mark file as not pending to effectively publish it
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    int updated = cr.update(uri, values, null, null);

                    // An entry that cannot be published is deleted rather than left pending.
                    if (updated == 0) {
                        Log.d("Printer", "failed to publish log file: " + filename);
                        try {
                            cr.delete(uri,null,null);
                        } catch (Exception ignored) {}
                    }
                } catch (FileNotFoundException e) {
                    Log.e("Printer", "FileNotFoundException: " + e.getMessage());
                    try {
                        cr.delete(uri,null,null);
                    } catch (Exception ignored) {}
                } catch (IOException e) {
                    Log.e("Printer", "IOException: " + e.getMessage());
                    try {
                        cr.delete(uri,null,null);
                    } catch (Exception ignored) {}
                } catch (Throwable e) {
                    // Any other failure also removes the pending entry and then propagates to the
                    // caller.
                    try {
                        cr.delete(uri,null,null);
                    } catch (Exception ignored) {}
                    throw e;
                }
            }
            else
                Log.d("Printer", filename + " - log file creation failed ");
        }
    }


    /**
     * Does nothing unless logEnabled is set. It echoes the whole buffer to logcat, then writes it
     * with plain file I/O to the app-specific "logs" directory as prefix-timestamp.log, keeping at
     * most 20 .log files.
     */
    public final void writeDebugFile(String prefix, byte[] debugdata) {
        if (this.logEnabled) {
            Log.i("Printer", new String(debugdata));

            File dir = CIDPrinter.getActivity().getExternalFilesDir("logs");
            // getExternalFilesDir returns null when shared storage is unavailable, and nothing is
            // written then.
            if (dir == null) {
                Log.e("Printer", "debugWrite error: external files directory is not available");
                return;
            }

            // Định nghĩa đường dẫn của thư mục
            String dirPath = dir.getAbsolutePath();

            // Tạo thư mục nếu nó chưa tồn tại
            File directory = new File(dirPath);
            if (directory.exists() || directory.mkdirs()) {
                // listFiles returns null on an I/O error, which skips the cleanup.
                File[] logfiles = dir.listFiles((d, name) -> name.endsWith(".log"));
                if (logfiles != null) {
                    if (logfiles.length >= 20) {
                        Arrays.sort(logfiles, (a, b) -> Long.compare(a.lastModified(), b.lastModified())); // oldest first
                        // Example: with 20 files present, 20 - 20 + 1 = 1 is deleted before the
                        // new file is written, so 20 remain.
                        int deleteCount = logfiles.length - 20 + 1;
                        for (int i = 0; i < deleteCount; i++) {
                            boolean deleted = logfiles[i].delete();
                            if (!deleted)
                                Log.w("Printer", "debugWrite warning: could not delete old log file " + logfiles[i].getName());
                        }
                    }
                }
                String timestamp = new SimpleDateFormat("dd_MM_yyyy-HH_mm_ss").format(new Date());
                String filename = dirPath + "/" + prefix + "-" + timestamp + ".log";
                File file = new File(filename);
                FileOutputStream outputStream = null;

                try {
                    // createNewFile just returns false if the name exists, and the stream then
                    // truncates the file. Two calls with the same prefix in the same second
                    // therefore keep only the last data.
                    file.createNewFile();
                    outputStream = new FileOutputStream(file);
                    outputStream.write(debugdata);
                } catch (IOException e) {
                    Log.e("Printer", "debugWrite error: " + e.getMessage());
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException ioException) {
                            Log.e("Printer", "debugWrite close error: " + ioException.getMessage());
                        }
                    }

                }
            }

        }
    }

    /**
     * The steps run in order: load, prepare, log, send. With a null jsonObject nothing is
     * prepared, and getPreparedBytes falls back to the file's raw bytes.
     */
    public void printLabel(String labelFile, JSONObject jsonObject, int numCopies) {
        try {
            app.captureid.mask.grove.AssetLabelFile inputfile = new app.captureid.mask.grove.AssetLabelFile(CIDPrinter.getActivity(), labelFile);
            inputfile.loadFile();
            inputfile.prepareLabelFile(jsonObject);

            CIDPrinter.LOG("labelfile prepared for printing");
            CIDPrinter.LOG(new String(inputfile.getPreparedBytes()));

            // The log is written before sending, so it holds the bytes even when sendData throws.
            this.writeLogFile(this.logDirectory, inputfile.getPreparedBytes());
            this.sendData(inputfile.getPreparedBytes(), numCopies);

        }
        catch (Exception err) {
            // loadFile() passes an IOException on undeclared; anything else goes to the caller
            if (!(err instanceof IOException)) {
                throw err;
            }
            // An IOException is only logged, so printLabel returns normally and nothing is sent.
            Log.e("Printer", err.getMessage());
        }
    }

    /**
     * Needs a BLUETOOTH connection. It interrupts that connection's writer and then its reader,
     * and hands res back unchanged so a caller can return the result in one statement.
     */
    public final PrinterStatus stopThreads(PrinterStatus res) {
        this.bluetoothInterface().writer.interrupt();
        this.bluetoothInterface().reader.interrupt();
        return res;
    }

}
