/*
 * Builds on BasePrinter with behaviour shared by concrete printer models: typed access to the LAN,
 * Bluetooth and Wifi interfaces, teardown of every interface, debug dumps of label data to log
 * files, and label printing from an asset template. A label job reads the template, fills it from
 * a JSON object, optionally writes the result to a log file named after the printer's WLAN
 * address, then hands the bytes to the subclass's print(byte[], int). StatusTask reads a printer's
 * status off the main thread and wakes one thread waiting on the shared _waiter monitor. FontList
 * and Font are plain holders returned by getLoadedFontList.
 */
package app.captureid.cidprinterlibrary.printers;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Size;

import app.captureid.cidprinterlibrary.CIDPrinter;
import app.captureid.cidprinterlibrary.connectors.RemoteDevice;
import app.captureid.cidprinterlibrary.labels.AssetLabelFile;
import app.captureid.cidprinterlibrary.labels.LabelFile;
import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.printers.interfaces.BluetoothInterface;
import app.captureid.cidprinterlibrary.printers.interfaces.Interface;
import app.captureid.cidprinterlibrary.printers.interfaces.LANInterface;
import app.captureid.cidprinterlibrary.printers.interfaces.WifiInterface;
import app.captureid.cidprinterlibrary.utils.FileUtils;
import app.captureid.cidprinterlibrary.utils.PrinterUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public abstract class Printer extends BasePrinter {
    /**
     * Monitor shared with StatusTask, which calls notify on it after reading a status.
     */
    protected Object _waiter = new Object();

    protected RemoteDevice _device = null;
    public RemoteDevice getRemoteDevice() {
        return _device;
    }
    public void setRemoteDevice(RemoteDevice device) {
        _device = device;
    }

    public abstract void uploadFontFile(String type, byte[] filedata, int fonttype);
    public abstract void uploadConfigFile(String filename, byte[] filedata, int filetype);
    public abstract FontList getLoadedFontList();

    /**
     * Each accessor casts the map entry for its type; with no interface of that type registered
     * the result is null.
     */
    public LANInterface Lan() {
        return (LANInterface) getInterfaces().get(Interface.InterfaceType.LAN);
    }

    public BluetoothInterface BT() {
        return (BluetoothInterface) getInterfaces().get(Interface.InterfaceType.BLUETOOTH);
    }

    public WifiInterface Wifi() {
        return (WifiInterface) getInterfaces().get(Interface.InterfaceType.WIFI);
    }

    /**
     * Interrupts the Bluetooth data and receive threads, then returns the given status unchanged,
     * so a caller can stop the threads and return a status in one statement. It needs a Bluetooth
     * interface with both threads set.
     */
    public PrinterUtils.PrinterStatus interruptThread(PrinterUtils.PrinterStatus status) {
        BT().getDataThread().interrupt();
        BT().getReceiveThread().interrupt();
        return status;
    }

    @Override
    public void disconnect() {
        // An IOException from one interface, or a missing adapter or Bluetooth permission, is
        // reported as an EXCEPTION event and the loop moves on to the next. The success event carries the local adapter's address and name, not the
        // printer's.
        for (Map.Entry<Interface.InterfaceType, Interface> entry : _interfaces.entrySet()) {
            try {
                Log.d("Printer", "printer: " + getName() + " - disconnecting " + entry.getKey().name() + " interface");
                // Each interface is disconnected separately, so one failure does not stop the rest
                // from being closed.
                entry.getValue().disconnect();
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothResult result = new BluetoothResult(adapter.getAddress(), adapter.getName());
                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.DISCONNECT, "printer disconnected", result));
            } catch (IOException | RuntimeException e) {
                Log.e("Printer", "error disconnecting: " + e.getMessage());
                notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.EXCEPTION, e.getMessage()));
            }
        }
        // Runs once after all interfaces have been tried, whether or not any of them failed.
        closeSharedInstance();
    }

    /**
     * Does nothing unless debug output is enabled; otherwise it logs the buffer as text and saves
     * it under the app's external logs directory.
     */
    public void debugWrite(String suffix, byte[] buffer) {
        if (!isDebugToFileEnabled()) return;
        Log.i("Printer", new String(buffer));
        File dir = CIDPrinter.getActivity().getExternalFilesDir("logs");

        if (dir == null) {
            Log.e("Printer", "debugWrite error: external files directory is not available");
            return;
        }

        String filename = dir.getAbsolutePath();
        // If the directory cannot be created, the dump is skipped without an event.
        if (!FileUtils.createDirectory(filename)) {
            return;
        }

        // Keep only the 19 latest log files, so there are 20 once the new one is written
        File[] files = dir.listFiles((directory, filename1) -> filename1.endsWith(".log"));
        if (files != null && files.length >= 20) {
            // Sorted by last-modified time, oldest first, so the loop below removes the oldest
            // files.
            Arrays.sort(files, (file1, file2) -> Long.compare(file1.lastModified(), file2.lastModified()));
            // Deletes files.length - 19 files, e.g. with 25 logs present the 6 oldest go and 19
            // remain. A file that cannot be deleted is only warned about and stays.
            for (int i = 0; i < files.length - 19; i++) {
                if (!files[i].delete()) {
                    Log.w("Printer", "debugWrite warning: could not delete old log file " + files[i].getName());
                }
            }
        }

        // The timestamp has one-second resolution, so two dumps with the same suffix in the same
        // second use one file name, and the later write replaces the earlier one.
        String timestamp = new SimpleDateFormat("dd_MM_yyyy-HH_mm_ss").format(new Date());
        filename = filename + "/" + suffix + "-" + timestamp + ".log";

        File file = new File(filename);
        FileOutputStream output = null;
        try {
            // The result is ignored; FileOutputStream creates the file or truncates an existing
            // one.
            file.createNewFile();
            output = new FileOutputStream(file);
            output.write(buffer);
        } catch (IOException e) {
            Log.e("Printer", "debugWrite error: " + e.getMessage());
        } finally {
            try {
                if (output != null)
                    output.close();
            } catch (IOException e) {
                Log.e("Printer","debugWrite close error: " + e.getMessage());
            }
        }
    }

    /**
     * Inner class, so it uses the enclosing printer's _waiter even when it is run for another
     * printer passed as printers[0].
     */
    public class StatusTask extends AsyncTask<Printer, String, PrinterUtils.PrinterStatus> {
        @Override
        public PrinterUtils.PrinterStatus doInBackground(Printer... printers) {
            CIDPrinter.LOG("request status from printer");
            // Only the first printer passed is queried.
            PrinterUtils.PrinterStatus ret = printers[0].getStatus();
            CIDPrinter.LOG("status from printer = " + ret);

            synchronized (_waiter) {
                // Wakes a single thread waiting on _waiter; if no thread is waiting yet, the
                // wake-up is lost.
                _waiter.notify();
            }

            return ret;
        }

        @Override
        public void onPostExecute(PrinterUtils.PrinterStatus status) {
            super.onPostExecute(status);
        }
    }

    public abstract void getMediaInformation(PrinterInformation info);
    public abstract void sendFormFeed();

    public abstract void enableCalibration(boolean value);

    public abstract byte[] ConvertLabelData(byte[] labeldata, int quality);
    public abstract void print(byte[] data, int numcopies);
    public abstract void print(byte[] data, PrinterUtils.PrinterStatus status);

    /**
     * Sends one copy through print(data, 1). A NullPointerException from that path is logged and
     * not rethrown.
     */
    public void print(byte[] labeldata, boolean isNative) {
        try {
            print(labeldata, 1);
        } catch (NullPointerException ex) {
            Log.e("Printer", "print: " + ex.getMessage());
        }
    }

    /**
     * On an IOException from loading or preparing the template, the error is logged and nothing is
     * printed.
     */
    public void print(String labelfilename, JSONObject fields, int quantity) {
        try {
            AssetLabelFile lblfile = new AssetLabelFile(CIDPrinter.getActivity(), labelfilename);
            LabelFile labelfile = lblfile;
            lblfile.readLabelFile();
            // Fills the template's fields from the JSON object before the data is read out for
            // printing.
            lblfile.prepareLabelFileEx(fields);
            CIDPrinter.LOG("labelfile prepared for printing");
            CIDPrinter.LOG(new String(labelfile.getData()));
            // The printer's WLAN address becomes the log file name prefix. Calling
            // getPrinterInformation here may trigger the first information query.
            debugWrite(getPrinterInformation().getWLANAddress(), lblfile.getData());
            print(labelfile.getData(), quantity);
        } catch (IOException ex) {
            Log.e("Printer", ex.getMessage());
        }
    }

    public abstract Size getMediaSize();
    public  abstract void parseLine(String line);
    public abstract void testPrint();

    public abstract void enableClipping(boolean value);

    /**
     * Non-static inner class, so a FontList can only be created through a Printer instance; the
     * no-argument form starts with an empty list.
     */
    public class FontList {
        public ArrayList fonts;

        public FontList(ArrayList<Font> fonts) {
            this.fonts = fonts;
        }

        public FontList() {
            fonts = new ArrayList();
        }

        public ArrayList<Font> getFonts() {
            return fonts;
        }

        public void setFonts(ArrayList<Font> value) {
            fonts = value;
        }
    }

    /**
     * Also an inner class; the no-argument form gives an empty name and alias and size 0.
     */
    public class Font {
        public String name;
        public int size;
        public String alias;

        public Font(String name, int size, String alias) {
            this.name = name;
            this.size = size;
            this.alias = alias;
        }

        public Font() {
            name = "";
            size = 0;
            alias = "";
        }

        public String getName() {return name;}

        public int getSize() {return size;}

        public String getAlias() {return alias;}

        public void setName(String name) { this.name = name;}

        public void setSize(int size) { this.size = size;}

        public void setAlias(String alias) { this.alias = alias;}
    }
}
