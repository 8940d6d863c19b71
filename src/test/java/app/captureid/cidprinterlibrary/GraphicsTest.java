/*
 * Loads small PNG assets into a GraphicAssetFile and checks each encoding it derives from the
 * pixels, then builds a 48 by 48 GS1 DataMatrix and checks its modules and row bytes against the
 * encoder's own matrix.
 */
package app.captureid.cidprinterlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import app.captureid.cidprinterlibrary.assets.GraphicAssetFile;
import app.captureid.cidprinterlibrary.encoders.DataMatrixEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraphicsTest {

    // logo.png is 16x2: row 0 is 8 black then 8 white pixels, row 1 is 4 white, 4 black, 8 white
    @Test
    public void readsAnImageAssetIntoPrinterEncodings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GraphicAssetFile file = new GraphicAssetFile(activity, "logo.png");

        byte[] raw = file.readFile(0);

        assertEquals(file.getFileLength(), raw.length);
        // 4 bytes in all, 2 per row: row 0 is FF 00 (8 black, 8 white) and row 1 is 0F 00 (4
        // white, 4 black, 8 white).
        assertEquals("~DGlogo.GRF,4,2,FF000F00", file.grfData);
        // The last five values, 8,8 and then 4,4,8, are the run lengths of the two rows.
        assertArrayEquals(new byte[]{'@', 2, 0, 16, 0, 2, 0, 8, 8, 4, 4, 8}, file.getRLLData());
        assertArrayEquals(new byte[]{(byte) 0xFF, 0, 0x0F, 0}, file.packedBits.array());
        assertEquals(2, file.getHorizontalBlocks());
        assertEquals(1, file.getVerticalBlocks());
        byte[] blocks = file.getOneByteData();
        assertEquals(16, blocks.length);
        assertArrayEquals(new byte[]{(byte) 0xFF, 0, 0x0F, 0}, java.util.Arrays.copyOf(blocks, 4));

        file.readFile(2);
        // With 2, the rows come out in reverse order and each is mirrored, the image turned half
        // round: row 1 mirrored is 00F0 and row 0 is 00FF. 4 gives the same bytes.
        assertEquals("~DGlogo.GRF,4,2,00F000FF", file.grfData);
        file.readFile(4);
        assertEquals("~DGlogo.GRF,4,2,00F000FF", file.grfData);

        // wide.png is one white row of 300 pixels: 38 bytes a row, a run longer than one byte holds
        file = new GraphicAssetFile(activity, "wide.png");
        file.readFile(0);
        assertEquals("~DGwide.GRF,38,38,", file.grfData.substring(0, 18));
        // 1,44 holds 300 as 256 + 44, and the single run of 300 goes out as 255, 0, 45.
        assertArrayEquals(new byte[]{'@', 2, 1, 44, 0, 1, (byte) 255, 0, 45}, file.getRLLData());
    }

    @Test
    public void encodesAGs1DataMatrixAsTheSameModules() {
        DataMatrixEncoder encoder = new DataMatrixEncoder("0104012345678901", 48, 48);

        int width = encoder.matrix.getWidth();
        int height = encoder.matrix.getHeight();
        assertEquals(48, width);
        assertEquals(48, height);
        assertEquals(width, encoder.getImageWidth());
        assertEquals(height, encoder.getImageHeight());
        // (48 + 7) / 8 = 6 blocks of eight pixels per row.
        assertEquals((width + 7) / 8, encoder.getHorizontalBlocks());
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                assertEquals(encoder.matrix.get(x, y) ? 1 : 0, encoder.graphicFile.pixelFlags.get(y * width + x));
        // each matrix row goes out as its two 32-bit words, lowest bits first
        byte[] rows = encoder.getOneByteData();
        assertEquals(48 * 8, rows.length);
        int[] words = encoder.matrix.getRow(1, null).getBitArray();
        assertEquals(2, words.length);
        for (int i = 0; i < 8; i++)
            assertEquals((byte) (words[i / 4] >> (8 * (i % 4))), rows[8 + i]);
    }
}
