/*
 * Tests the library's standalone rules without connecting to a printer. It covers filling
 * placeholders in label text from JSON or numbered values, building reference label data,
 * normalising MAC address text, detecting the vendor from a Bluetooth device name, and searching
 * bytes with wildcards. The label helper feeds inline text to the same preparation code that label
 * files use.
 */
package app.captureid.cidprinterlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.captureid.cidprinterlibrary.connectors.bluetooth.RemoteBluetoothDevice;
import app.captureid.cidprinterlibrary.labels.LabelFile;
import app.captureid.cidprinterlibrary.labels.ReferenceLabel;
import app.captureid.cidprinterlibrary.utils.ArrayUtils;
import app.captureid.cidprinterlibrary.utils.PrinterUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds an in-memory LabelFile whose raw content is the given text, set in an instance
     * initializer so it is in place before any preparation call; readLabelFile hands those same
     * bytes back, and validateLabel returns false for every input.
     */
    static LabelFile label(String content) {
        return new LabelFile("inline") {
            {
                _rawfilecontent = content.getBytes();
            }

            @Override
            public byte[] readLabelFile() { return _rawfilecontent; }

            @Override
            public boolean validateLabel(byte[] data) { return false; }
        };
    }

    @Test
    public void jsonFieldsFillPlaceholdersAndDropUnfilledOnesAndPathlessGraphics() throws Exception {
        LabelFile file = label("! 0 200 400 1\nG 20 100 0 0 1 %logo%\nA 1 1 \"%article%\"\nA 2 2 \"%price%\"\nEND\n");
        // The JSON has only "article", so %price% becomes an empty string, the G line whose %logo%
        // stays unfilled is dropped, and every line ending comes out as \r\n.
        String prepared = new String(file.prepareLabelFileEx(new JSONObject().put("article", "Widget")));
        assertEquals("! 0 200 400 1\r\nA 1 1 \"Widget\"\r\nA 2 2 \"\"\r\nEND\r\n", prepared);

        file = label("X\nG 20 100 0 0 1 %logo%\nEND\n");
        // Once "logo" is supplied, the G line is kept with the path filled in.
        assertEquals("X\r\nG 20 100 0 0 1 logo.pcx\r\nEND\r\n", new String(file.prepareLabelFileEx(new JSONObject().put("logo", "logo.pcx"))));
        // a graphic dropped between text lines takes the stale text lines before it along
        file = label("!\nX\nA 1\nA 2\nG 1 2 3 4 5\nA 3\nEND\n");
        assertEquals("!\r\nX\r\nA 3\r\nEND\r\n", new String(file.prepareLabelFileEx(new JSONObject())));
        // With a null JSON object the text comes back exactly as given.
        assertEquals("raw", new String(label("raw").prepareLabelFileEx((JSONObject) null)));
        // a %% pair is kept whole, a lone % stays, and a placeholder may end the text
        file = label("A \"50%% off %x%\" 5%\nA %article%");
        // %x% has no value, so it is emptied; "%%" and the lone trailing "5%" pass through, and
        // the last line gains \r\n even though it had no newline.
        assertEquals("A \"50%% off \" 5%\r\nA W\r\n", new String(file.prepareLabelFileEx(new JSONObject().put("article", "W"))));
    }

    @Test
    public void numberedFieldsFillPlaceholdersInBothForms() {
        LabelFile file = label("A \"%1%\" \"%2%\" \"%1%\" %12%\n");
        // Numbered values replace each occurrence of %1% and %2%; %12% has no twelfth value and
        // stays, and this form keeps \n rather than writing \r\n.
        assertEquals("A \"one\" \"two\" \"one\" %12%\n", new String(file.prepareLabelFileEx(new String[]{"one", "two"})));
        assertEquals("A one", new String(label("A %1%").prepareLabelFileEx(new String[]{"one"})));
        // the in-place form overwrites the placeholder bytes and keeps the length
        file = label("A %1% B %2%X");
        // "ab1" is exactly three bytes, so it fills "%1%" in place, and the empty value leaves %2%
        // untouched.
        assertEquals("A ab1 B %2%X", new String(file.prepareLabelFile(new String[]{"ab1", ""})));
        // "xy" covers only the first two bytes of "%1%", so the third byte "%" remains; with no
        // second value, %2% is left as it is.
        assertEquals("A xy% B %2%X", new String(label("A %1% B %2%X").prepareLabelFile(new String[]{"xy"})));
    }

    @Test
    public void onlyTheDotMatrixReferenceLabelHasData() {
        String data = new String(new ReferenceLabel(ReferenceLabel.ReferenceLabelType.DOT_MATRIX).getLabelData());
        assertTrue(data.startsWith("! 0 100 201 1\nP 203\nM 48 26\nDRAW_BOX 20 10 2 2 1\n"));
        assertTrue(data.contains("DRAW_BOX 99 49 4 4 1\n"));
        assertTrue(data.endsWith("DRAW_BOX 390 200 2 2 1\nEND\n"));
        // Splitting on DRAW_BOX gives one more piece than there are boxes, so the data must hold
        // 20 * 38 = 760 box commands.
        assertEquals(20 * 38, data.split("DRAW_BOX").length - 1);
        // Only DOT_MATRIX yields data; another type, or asking a DOT_MATRIX label for a different
        // type, gives null.
        assertNull(new ReferenceLabel(ReferenceLabel.ReferenceLabelType.VERTICAL_LINES).getLabelData());
        assertNull(new ReferenceLabel(ReferenceLabel.ReferenceLabelType.DOT_MATRIX).getLabelData(ReferenceLabel.ReferenceLabelType.HORIZONTAL_LINES));
    }

    @Test
    public void addressHelpersNormaliseAndRebuildMacAddresses() {
        // Dashes and colons are stripped and the hex is upper-cased before colons are placed every
        // two characters.
        assertEquals("00:1A:2B:3C:4D:5E", PrinterUtils.toMacAddress("001a2b3c4d5e"));
        assertEquals("00:1A:2B:3C:4D:5E", PrinterUtils.toMacAddress("00-1a-2b-3c-4d-5e"));
        assertEquals("00:1A:2B:3C:4D:5E", PrinterUtils.toMacAddress("00:1a:2b:3c:4d:5e"));
        // Three characters give "ABC" with no colons inserted.
        assertEquals("ABC", PrinterUtils.toMacAddress("a-b-c"));
        // Parts from index 1 onward, after "WLAN", are joined back into a colon-separated address.
        assertEquals("00:11:22:33:44:55", PrinterUtils.combineMacAddress("WLAN:00:11:22:33:44:55".split(":"), 1));
    }

    @Test
    public void vendorIsDetectedFromTheDeviceName() {
        assertEquals(PrinterUtils.PrinterVendor.SATO, new RemoteBluetoothDevice("SATO PW208NX_1A", "00:11:22:33:44:55", null, 1).getVendor());
        assertEquals(PrinterUtils.PrinterVendor.HONEYWELL, new RemoteBluetoothDevice("PC23D-30007008", "00:11:22:33:44:55", null, 1).getVendor());
        assertEquals(PrinterUtils.PrinterVendor.BIXOLON, new RemoteBluetoothDevice("XM7-20_A", "00:11:22:33:44:55", null, 1).getVendor());
        assertEquals(PrinterUtils.PrinterVendor.ZEBRA, new RemoteBluetoothDevice("ZEBRAZQ620", "00:11:22:33:44:55", null, 1).getVendor());
        // The double space after SATO is enough to make the name unknown, and a null name also
        // gives UNKNOWN.
        assertEquals(PrinterUtils.PrinterVendor.UNKNOWN, new RemoteBluetoothDevice("SATO  PW208NX", "00:11:22:33:44:55", null, 1).getVendor());
        assertEquals(PrinterUtils.PrinterVendor.UNKNOWN, new RemoteBluetoothDevice(null, "00:11:22:33:44:55", null, 1).getVendor());
    }

    @Test
    public void byteSearchHonoursWildcardsAndTheRange() {
        byte[] data = "xxAB1DyyAB2D".getBytes();
        // '*' in the pattern matches any one byte, so "AB1D" is found at 2; starting at 3 skips it
        // and finds "AB2D" at 8.
        assertEquals(2, ArrayUtils.indexOf(data, 0, data.length, "AB*D".getBytes()));
        assertEquals(8, ArrayUtils.indexOf(data, 3, data.length, "AB*D".getBytes()));
        // The match must end within the range: an end of 5 cuts "AB1D" short, so -1 is returned,
        // as it is for null data.
        assertEquals(-1, ArrayUtils.indexOf(data, 0, 5, "AB*D".getBytes()));
        assertEquals(-1, ArrayUtils.indexOf(null, 0, 0, "A".getBytes()));
        // The partial match "AA" at 0 is abandoned and the search finds "AB" at 2.
        assertEquals(2, ArrayUtils.indexOf("AAAB".getBytes(), 0, 4, "AB".getBytes()));
    }
}
