/*
 * Holds a label file's raw bytes and a prepared copy that is sent in their place once built.
 * prepareLabelFile fills %key% placeholders from a JSON object and erases placeholders left
 * without a value. It then drops short lines starting with "G", together with nearby "A" or "R"
 * lines that clearGraphicReferences finds. fillPlaceholders instead fills numbered %1%, %2%
 * placeholders from an array. Both need content to be loaded first, by a subclass, and leave
 * prepared untouched when content or their input is null.
 */
package app.captureid.mask.grove;

import app.captureid.cidprinterlibrary.CIDPrinter;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LabelFile {

    public final String fileName;
    public byte[] content = null;
    public byte[] prepared = null;

    public LabelFile(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Blanks line i-2 or i-1 when it starts with "A" (or "R") and line i+1 or i+2 starts with the
     * same letter. It acts only for 3 <= i <= length-3, so every index it reads exists, and a
     * blanked line is skipped when the lines are rejoined.
     */
    public static void clearGraphicReferences(String[] string, int i) {
        if (i > 2 && i < string.length - 2) {
            if (string[i - 2].startsWith("A") &&
                (string[i + 1].startsWith("A") || string[i + 2].startsWith("A"))) {
              string[i - 2] = "";
            }
            if (string[i - 2].startsWith("R") &&
                (string[i + 1].startsWith("R") || string[i + 2].startsWith("R"))) {
              string[i - 2] = "";
            }
            if (string[i - 1].startsWith("A") &&
                (string[i + 1].startsWith("A") || string[i + 2].startsWith("A"))) {
              string[i - 1] = "";
            }
            if (string[i - 1].startsWith("R") &&
                (string[i + 1].startsWith("R") || string[i + 2].startsWith("R"))) {
              string[i - 1] = "";
            }
          }
    }

    public final byte[] getPreparedBytes() {
        return this.prepared != null ? this.prepared : this.content;
    }

    public final void prepareLabelFile(JSONObject jsonObject) {
        CIDPrinter.LOG("entering prepareLabelFileEx");
        if (this.content != null && jsonObject != null) {
            CIDPrinter.LOG("start preparing label file");
            // Bytes are decoded here, and encoded again at the end, with the platform default
            // charset.
            String string = new String(this.content);
            for (Iterator<String> keysIterator = jsonObject.keys(); keysIterator.hasNext(); ) {
                String key = keysIterator.next();
                int placeholderIndex = 0;
                String string2 = "";

                while(placeholderIndex >= 0) {
                    // Example with key "a": "%a%%%b" cuts "%a%" and leaves "%%b", which is
                    // stripped to "%b". No more placeholders are found, and the replace below
                    // yields the value followed by "%b".
                    placeholderIndex = string.indexOf("%" + key + "%");
                    if (placeholderIndex >= 0) {
                        // The cut ends at the closing '%'. The loop below then strips '%' until at
                        // most one leads the rest.
                        string2 = string2 + string.substring(0, placeholderIndex + 2 + key.length());

                        for (string = string.substring(placeholderIndex + 2 + key.length(), string.length()); string.length() > 1 && string.charAt(0) == '%' && string.charAt(1) == '%'; string = string.replaceFirst("%", "")) {
                        }
                    }
                }

                string = string2 + string;
                try {
                    string = string.replace("%" + key + "%", jsonObject.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Remove placeholders that had no value; adjacent "%%" pairs are kept
            int start = 0;
            int end;
            // The search starts at index 1, so a '%' at position 0 never opens a placeholder. Each
            // removal drops every copy of that '%...%' text. A '%' with no partner after it stays.
            while ((start = string.indexOf("%", start + 1)) > 0) {
                if ((end = string.indexOf("%", start + 1)) - start == 1) {
                    start = end;
                    continue;
                }
                if (end < 0) {
                    break;
                }
                // Example: "A%x%B" gives start 1 and end 3, and becomes "AB". start is stepped
                // back so the next search from start+1 rechecks the character that moved into the
                // gap.
                string = string.replace(string.substring(start, end + 1), "");
                start--;
            }

            CIDPrinter.LOG("content prepared, looking for unused graphics");

            // Lines are split on LF or CRLF and rejoined with CRLF below. Empty lines are dropped,
            // including blank lines already in the file.
            String[] lines = string.split("\\r?\\n");
            CIDPrinter.LOG("lines count: " + lines.length);
            string = "";

            for(int i = 0; i < lines.length; ++i) {
                if (lines[i].startsWith("G")) {
                    String[] strings = lines[i].split(" ");

                    // A graphic line with at most six space-separated fields is erased together
                    // with its "A"/"R" neighbours.
                    if (strings.length > 6) {
                        CIDPrinter.LOG("Graphic : " + lines[i]);

                        if (strings[strings.length - 1].isEmpty()) {
                            lines[i] = "";
                            clearGraphicReferences(lines, i);
                        }
                    } else {
                        lines[i] = "";
                        clearGraphicReferences(lines, i);
                    }
                }
            }

            for(int i = 0; i < lines.length; ++i) {
                if (!lines[i].isEmpty()) {
                    string = string + lines[i] + "\r\n";
                }
            }

            this.prepared = string.getBytes();
        } else {
            CIDPrinter.LOG("exiting prepareLabelFileEx");
        }
    }

    /**
     * Unlike prepareLabelFile, this removes no unused placeholders or graphic lines. The same "%%"
     * stripping follows each placeholder found.
     */
    public final void fillPlaceholders(String[] values) {
        if (this.content != null && values != null) {
            String string = new String(this.content);
            for (int index = 0; index < values.length; index++) {
                // placeholders are numbered from 1: %1%, %2%, ...
                int number = index + 1;
                int placeholderIndex = 0;
                String preview = "";

                while(placeholderIndex >= 0) {
                    placeholderIndex = string.indexOf("%" + number + "%");
                    if (placeholderIndex >= 0) {
                        // The cut length 3 + number/10 is the length of the placeholder: 3 for
                        // "%5%", 4 for "%12%".
                        preview = preview + string.substring(0, placeholderIndex + 3 + number / 10);
                        for (string = string.substring(placeholderIndex + 3 + number / 10, string.length());
                                string.length() > 1 && string.charAt(0) == '%' && string.charAt(1) == '%';
                                string = string.replaceFirst("%", "")) {
                        }
                    }
                }

                string = (preview + string).replace("%" + number + "%", values[index]);
            }

            this.prepared = string.getBytes();
        }
    }

}
