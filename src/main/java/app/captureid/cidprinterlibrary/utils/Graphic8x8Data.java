/*
 * Packs one-value-per-pixel image data into a byte array with one bit per pixel. It also records
 * the image size in 8-pixel cells. The constructor calls initialize, which sets rows, cols and
 * data.
 */
package app.captureid.cidprinterlibrary.utils;

import java.nio.ByteBuffer;

public class Graphic8x8Data {
    // Packed pixel data, one bit per pixel, each image row padded to whole bytes
    public ByteBuffer data;
    public int rows;
    public int cols;

    public Graphic8x8Data(int image_width, int image_height, ByteBuffer borderData) {
        initialize(image_width, image_height, borderData);

    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public ByteBuffer getData() {
        return data;
    }

    public final void initialize(int width, int height, ByteBuffer buffer) {
        int bit_pos = 7;
        int byte_pos = 0;
        int w = 0;
        // Cell counts round up; for example, a 20x10 image gives 3 cols and 2 rows, so data gets
        // 3*2*8 = 48 bytes.
        cols = width / 8;
        rows = height / 8;
        if (width % 8 != 0) {
            cols += 1;
        }
        if (height % 8 != 0) {
            rows += 1;
        }
        data = ByteBuffer.allocate(cols * rows * 8);
        // Rewinding makes packing start at the first pixel, whatever the caller's buffer position.
        buffer.rewind();
        while (buffer.hasRemaining()) {
            byte s = buffer.get();
            // Bit 7 holds the leftmost pixel. Values are added rather than OR-ed, so inputs other
            // than 0 or 1 spill into neighbouring bits.
            data.array()[byte_pos] += s << bit_pos;

            // Each row starts a fresh byte; for example, width 10 uses two bytes per row, the
            // second holding two bits.
            if (w == width - 1) {
                bit_pos = 7;
                byte_pos += 1;
                w = 0;
            } else {
                bit_pos = bit_pos == 0 ? 7 : bit_pos - 1;
                if (bit_pos == 7) {
                    byte_pos += 1;
                }
                w += 1;
            }
        }
    }
}
