package standin;

import android.bluetooth.BluetoothClass;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a label printer at the far end of a Bluetooth socket (a device, not rebuilt). Its
 * name chooses the command language it answers, as the library's drivers speak them:
 * "SATO ..." SBPL (PW208NX, CT4LX, and MB200i, which also answers the old-model probe),
 * "PC23..." or "INTERMEC..." Honeywell Fingerprint, "XM7..." Bixolon SLCS. A label job (a
 * "!" header line up to an "END" line, or ESC A up to ESC Z) is answered once it has all arrived.
 * Its state and battery can be set, and it keeps the labels and commands it received.
 */
public class StandInPrinter {

    public enum State { READY, COVER_OPEN, PAPER_OUT, BATTERY_LOW }

    // imaging printer: major class 0x0600 (1536), device class 0x0680 (1664)
    public static final int IMAGING_PRINTER = 0x0680;

    static final Map<String, StandInPrinter> printers = new LinkedHashMap<>();

    public final String name;
    public final String address;
    public final BluetoothClass bluetoothClass;
    public volatile State state = State.READY;
    public volatile int battery = 80;
    public volatile boolean refusesConnection = false;
    public volatile boolean outOfRange = false;
    public final List<String> labels = new CopyOnWriteArrayList<>();
    public final List<String> commands = new CopyOnWriteArrayList<>();
    final Map<String, String> settings = new HashMap<>();
    final Map<String, String> variables = new HashMap<>();

    StandInPrinter(String name, String address, int deviceClass) {
        this.name = name;
        this.address = address;
        this.bluetoothClass = ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, deviceClass));
        settings.put("MEDIA,MEDIA SIZE,LENGTH", "240");
        settings.put("MEDIA,MEDIA SIZE,WIDTH", "432");
    }

    public static StandInPrinter add(String name, String address) {
        return add(name, address, IMAGING_PRINTER);
    }

    public static StandInPrinter add(String name, String address, int deviceClass) {
        StandInPrinter printer = new StandInPrinter(name, address, deviceClass);
        synchronized (printers) {
            printers.put(address, printer);
        }
        return printer;
    }

    static StandInPrinter find(String address) {
        synchronized (printers) {
            return printers.get(address);
        }
    }

    static List<StandInPrinter> all() {
        synchronized (printers) {
            return new ArrayList<>(printers.values());
        }
    }

    public static void clear() {
        synchronized (printers) {
            printers.clear();
        }
    }

    String language() {
        String upper = name.toUpperCase();
        if (upper.contains("SATO"))
            return "SBPL";
        if (upper.contains("PC23") || upper.contains("INTERMEC"))
            return "FINGERPRINT";
        if (upper.contains("XM7"))
            return "SLCS";
        return "";
    }

    /**
     * The library's end of the printer's replies. Unlike a pipe, any thread may read it, and a
     * reading thread that has ended does not stop the printer from sending.
     */
    static final class Replies extends InputStream {
        final ArrayDeque<Byte> bytes = new ArrayDeque<>();

        synchronized void send(byte[] data) {
            for (byte b : data)
                bytes.add(b);
            notifyAll();
        }

        @Override
        public synchronized int available() {
            return bytes.size();
        }

        @Override
        public synchronized int read() throws IOException {
            while (bytes.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            return bytes.poll() & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0)
                return 0;
            b[off] = (byte) read();
            int n = 1;
            while (n < len && !bytes.isEmpty())
                b[off + n++] = bytes.poll();
            return n;
        }
    }

    /**
     * Answers what the library writes to the socket until the library closes its end.
     */
    void serve(InputStream fromLibrary, Replies toLibrary) {
        Thread thread = new Thread(() -> {
            StringBuilder pending = new StringBuilder();
            StringBuilder label = null;
            byte[] buffer = new byte[1024];
            while (true) {
                int read;
                try {
                    read = fromLibrary.read(buffer);
                } catch (IOException e) {
                    // the library's writing thread has ended; a later one may write again
                    if (e.getMessage() != null && e.getMessage().contains("closed"))
                        return;
                    sleep();
                    continue;
                }
                if (read < 0)
                    return;
                pending.append(new String(buffer, 0, read, StandardCharsets.ISO_8859_1));
                String reply;
                while ((reply = answer(pending)) != null) {
                    if (!reply.isEmpty())
                        toLibrary.send(reply.getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        }, "stand-in printer " + name);
        thread.setDaemon(true);
        thread.start();
    }

    static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Takes one complete request off the front of pending and returns the reply ("" for none), or
     * null while the request is incomplete.
     */
    String answer(StringBuilder pending) {
        if (pending.length() == 0)
            return null;
        char first = pending.charAt(0);
        if (first == '!')
            return job(pending, Pattern.compile("(?m)^END\\r?\\n"));
        if (language().equals("SBPL"))
            return answerSbpl(pending, first);
        int end = pending.indexOf("\n");
        if (end < 0)
            return null;
        String line = pending.substring(0, end).replace("\r", "").trim();
        pending.delete(0, end + 1);
        if (line.isEmpty())
            return "";
        commands.add(line);
        return language().equals("FINGERPRINT") ? answerFingerprint(line) : answerSlcs(line);
    }

    /**
     * A label job ends where the pattern matches; SBPL printers acknowledge it, Fingerprint says
     * Ok, SLCS printers answer nothing.
     */
    String job(StringBuilder pending, Pattern end) {
        Matcher matcher = end.matcher(pending);
        if (!matcher.find())
            return null;
        labels.add(pending.substring(0, matcher.end()));
        pending.delete(0, matcher.end());
        switch (language()) {
            case "SBPL":
                return "\u0006";
            case "FINGERPRINT":
                return "Ok\n";
            default:
                return "";
        }
    }

    String answerSbpl(StringBuilder pending, char first) {
        if (first == 0x1B || first == 0x02)
            return job(pending, Pattern.compile("\u001BZ\u0003?"));
        if (first != 0x05 && first != 0x01 && first != 0x12) {
            pending.delete(0, 1);
            return "";
        }
        if (first != 0x05 && pending.length() < 3)
            return null;
        String request = pending.substring(0, first == 0x05 ? 1 : 3);
        pending.delete(0, request.length());
        commands.add(request);
        if (request.equals("\u0005"))
            return "\u000200" + sbplStatus() + "000000\u0003";
        if (request.equals("\u0001SB"))
            return model().equals("MB200i") ? String.format("\u0002%-16s%-34s\u0003", "V02.01", "MB200i") : "\u0015";
        if (request.equals("\u0012PC")) {
            String body = "KERNEL VER:1.20\r\nKERNEL DATE:2022-05-10\r\nMAIN VER:2.30\r\nMAIN DATE:2023-01-15\r\n"
                    + "WLAN:00:80:92:0A:0B:0C\r\nBD:" + address.replace(":", "") + "\r\n"
                    + "BATT_REMAIN:" + battery + "\r\nBATT_HEALTH:90\r\nBATT_CYCLE_CNT:12\r\nBATT_CHARGE_STAT:1\r\n"
                    + "HEAD COUNT1:1250\r\nLIFE COUNT:5321.6\r\nDISP COUNT:42\r\n\u0003";
            String firstLine = ",MODEL:" + model() + "\r\n";
            return "\u0002" + (firstLine.length() + body.length()) + firstLine + body;
        }
        return "\u0015";
    }

    String model() {
        for (String model : new String[]{"PW208NX", "MB200i", "CT4LX"})
            if (name.contains(model))
                return model;
        return "";
    }

    char sbplStatus() {
        switch (state) {
            case COVER_OPEN:
                return 'h';
            case PAPER_OUT:
                return 'c';
            case BATTERY_LOW:
                return '5';
            default:
                return 'A';
        }
    }

    int prstat() {
        switch (state) {
            case COVER_OPEN:
                return 0x01;
            case PAPER_OUT:
                return 0x80;
            default:
                return 0;
        }
    }

    static final Pattern SETUP_GET = Pattern.compile("SETUP GET \"prt\", \"([^\"]+)\", (\\w+\\$)");
    static final Pattern SETUP = Pattern.compile("SETUP \"(.+),([^,]*)\"");
    static final Pattern PRSTAT_AND = Pattern.compile("\\?\\s*\\(PRSTAT AND (\\d+)\\)");

    String answerFingerprint(String line) {
        Matcher matcher;
        if ((matcher = SETUP_GET.matcher(line)).matches()) {
            variables.put(matcher.group(2), settings.getOrDefault(matcher.group(1), ""));
            return "";
        }
        if ((matcher = SETUP.matcher(line)).matches()) {
            if (matcher.group(1).equals("Printing,Media,LTS Sensitivity Level")
                    && !matcher.group(2).matches("[0-9]"))
                return "Error 1019: Invalid parameter\n";
            settings.put(matcher.group(1), matcher.group(2));
            return "Ok\n";
        }
        if ((matcher = PRSTAT_AND.matcher(line)).matches())
            return (prstat() & Integer.parseInt(matcher.group(1))) + "\nOk\n";
        if (line.startsWith("PRINT ") && variables.containsKey(line.substring(6).trim()))
            return variables.get(line.substring(6).trim()) + "\nOk\n";
        switch (line) {
            case "? SYSVAR(21)":
                return "8\nOk\n";
            case "? SYSVAR(22)":
                return "432\nOk\n";
            case "? SYSVAR(20)":
            case "? SYSVAR(46)":
                return "0\nOk\n";
            case "? VERSION$(0)":
                return "10.1.2\n";
            case "? VERSION$(1)":
                return "PC23d\n";
            case "? VERSION$(2)":
                return "3.10.65\n";
            case "? PRSTAT(8)":
                return "4\nOk\n";
            case "CLIP ON":
            case "CLIP OFF":
            case "CLIP BARCODE ON":
            case "CLIP BARCODE OFF":
            case "TESTFEED":
            case "FORMFEED":
            case "run \"su -p pass itadmin\"":
                return "Ok\n";
            default:
                return "Error 1: Syntax error\n";
        }
    }

    String answerSlcs(String line) {
        switch (line) {
            case "^PI0":
                return "XM7-20\r\n";
            case "^PI1":
                return "V1.07\r\n";
            case "^PI2":
                return "35\r\n";
            case "^PI3":
                return "31\r\n";
            case "^PI4":
                return "29\r\n";
            case "^PI5":
                return "7.4," + battery + "\r\n";
            case "^cp":
                return state == State.COVER_OPEN ? "\u0040\u0000" : state == State.PAPER_OUT ? "\u0080\u0000" : "\u0000\u0000";
            default:
                return "";
        }
    }
}
