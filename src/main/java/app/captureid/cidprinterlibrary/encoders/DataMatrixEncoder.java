/*
 * Builds a forced-square, compact, GS1-mode Data Matrix with ZXing, draws it pixel by pixel into
 * an RGB_565 bitmap, round-trips that bitmap through PNG bytes and wraps the decoded result in a
 * GraphicAssetFile on which prepareFile is called. The block and image-size getters read from that
 * asset, while getOneByteData reads the raw BitMatrix instead. Both fields are final and set only
 * in the constructor, so after construction the methods can be called in any order.
 */
package app.captureid.cidprinterlibrary.encoders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import app.captureid.cidprinterlibrary.assets.GraphicAssetFile;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class DataMatrixEncoder {

    public final BitMatrix matrix;
    public final GraphicAssetFile graphicFile;

    public DataMatrixEncoder(String contents, int reqWidth, int reqHeight) {
        DataMatrixWriter writer = new DataMatrixWriter();
        Map<EncodeHintType, Object> hint = new HashMap<>();
        hint.put(EncodeHintType.GS1_FORMAT, true);
        hint.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
        hint.put(EncodeHintType.DATA_MATRIX_COMPACT, true);
        // The returned matrix's size is decided by the writer, so the loops below use getWidth and
        // getHeight rather than reqWidth and reqHeight.
        matrix = writer.encode(contents, BarcodeFormat.DATA_MATRIX, reqWidth, reqHeight, hint);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Set modules become black pixels and unset modules white, one pixel per matrix
                // cell.
                int pixel = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                bmp.setPixel(x, y, pixel);
            }
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 0, stream);
        byte[] byteArray = stream.toByteArray();

        Bitmap compressedBitmap = BitmapFactory.decodeByteArray(byteArray, 0, stream.size());
        graphicFile = new GraphicAssetFile(compressedBitmap);
        graphicFile.prepareFile();
    }

    public int getHorizontalBlocks() {
        return graphicFile != null ? graphicFile.getHorizontalBlocks() : 0;
    }

    public int getVerticalBlocks() {
        return graphicFile != null ? graphicFile.getVerticalBlocks() : 0;
    }

    public int getImageWidth() {
        return graphicFile.getImageWidth();
    }

    public int getImageHeight() {
        return graphicFile.getImageHeight();
    }

    public byte[] getOneByteData() {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Each row writes getRowSize() ints of four little-endian bytes.
        ByteBuffer bBuffer = ByteBuffer.allocate(matrix.getRowSize() * 4 * height);

        // A row's bits are stored in 32-bit words; with little-endian order, column x lands in
        // byte x/8 at bit x%8. For example, a width of 20 gives getRowSize() of 1 word per row, so
        // a height of 20 yields 80 bytes.
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int i = 0; i < matrix.getRowSize(); i++) {
                ByteBuffer intBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                // getRow allocates a larger BitArray when the empty one passed in is too small, so
                // its return value is what gets read.
                bBuffer.put(intBuffer.putInt(matrix.getRow(y, new BitArray()).getBitArray()[i]).array());
            }
        }
        return bBuffer.array();
    }
}
