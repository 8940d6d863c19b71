/*
 * Turns an image into monochrome forms that printer commands can carry. Both entry points fill
 * pixelFlags with one byte per pixel, 1 for black, from the bitmap's 4-byte pixels: readFile
 * decodes a named asset first, while prepareFile uses the bitmap given to the constructor. From
 * pixelFlags, buildRllData makes run-length rows and packBits makes a packed bit stream and the
 * 8x8 block data. readFile also builds the ~DG GRF command from the bitmap, honouring the stored
 * orientation. pixelFlags must be filled before these builders run, and each of them rewinds it
 * before reading.
 */
package app.captureid.cidprinterlibrary.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import app.captureid.cidprinterlibrary.utils.Graphic8x8Data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class GraphicAssetFile extends AssetFile {

    /**
     * Raw asset bytes, set only by readFile; they stay null on the Bitmap path.
     */
    public byte[] fileData;

    // Uncompressed data: one element for each pixel
    public ByteBuffer pixelBuffer;
    //Pixel Flags: 1=black, 0=white for each pixel
    public ByteBuffer pixelFlags;
    //Compressed data: eight pixels are packed to a byte
    public ByteBuffer packedBits;
    //Image as GRF download command
    public String grfData;
    //Run-length encoded rows with a size header
    public ByteBuffer rllData;
    //Pixel flags grouped in 8x8 blocks
    public Graphic8x8Data blockData;

    public int orientation = 0;

    public GraphicAssetFile(Context context, String filename) {
        super(context, filename);
    }

    public GraphicAssetFile(Bitmap bmp) {
        super(bmp);
    }

    /**
     * Thresholds each pixel's weighted luminance at 128, ignoring alpha: pure red gives 76 and
     * turns black, while pure green gives 150 and turns white. The result is a new ARGB_8888
     * bitmap holding only 0xFF000000 and 0xFFFFFFFF.
     */
    public static Bitmap binarize(Bitmap bmp) {

        int red, green, blue, pix, luminance;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Bitmap bmpUpdated = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                pix = bmp.getPixel(x, y);
                blue = (pix >> 0) & 0xFF;
                green = (pix >> 8) & 0xFF;
                red = (pix >> 16) & 0xFF;
                luminance = (int) (red * 0.3 + green * 0.59 + blue * 0.11);
                if (luminance < 128) {
                    pix = 0xFF000000;
                } else {
                    pix = 0xFFFFFFFF;
                }
                bmpUpdated.setPixel(x, y, pix);
            }
        }
        return bmpUpdated;
    }

    @Override
    public void prepareFile() {

        if(this._bitmap == null)return;
        pixelBuffer = ByteBuffer.allocate(this._bitmap.getByteCount());

        _bitmap.copyPixelsToBuffer(pixelBuffer);

        // Use monochrome 1 byte per pixel
        pixelFlags = ByteBuffer.allocate(pixelBuffer.capacity() / 4);

        // copyPixelsToBuffer leaves the position at the end; without the rewind, hasRemaining is
        // false at once and no flags are written.
        pixelBuffer.rewind();
        byte data;
        while (pixelBuffer.hasRemaining()) {
            // A big-endian getInt reads one 4-byte pixel and equals 255 only for the bytes
            // 0,0,0,255, which is opaque pure black in ARGB_8888's RGBA memory order, so grey or
            // transparent pixels become 0; the divide by 4 above assumes four bytes per pixel.
            data = (byte)((pixelBuffer.getInt() == 255 ? 1 : 0));
            pixelFlags.put(data);
        }

        // Both builders rewind pixelFlags themselves, so their order doesn't matter; no GRF string
        // is built on this path.
        buildRllData();
        packBits();
    }
    @Override
    public byte[] readFile(int orientation){

        try {
            Log.d("GraphicAssetFile", "open file: '" + this.getFilename() + "' with length: " + this.getFilename().length());
            // Stored before buildGrfString reads it: 2 and 4 turn the image upside down, and other
            // values leave it as it is.
            this.orientation = orientation;
            // Read the entire asset into a local byte buffer.
            InputStream asset = _context.getAssets().open(getFilename());
            // available() is taken as the whole asset length, and a single read fills the array.
            fileData = new byte[asset.available()];
            asset.read(fileData);
            asset.close();


            if(this.fileData != null) {
                _bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
                pixelBuffer = ByteBuffer.allocate(_bitmap.getByteCount());
                _bitmap.copyPixelsToBuffer(pixelBuffer);
            }


            // Use monochrome 1 byte per pixel
            pixelFlags = ByteBuffer.allocate(pixelBuffer.capacity()/4);


            pixelBuffer.rewind();

            byte data;
            while (pixelBuffer.hasRemaining()) {
                data = (byte)(pixelBuffer.getInt() == 255 ? 1 : 0);
                pixelFlags.put(data);
            }

            buildRllData();
            buildGrfString();
            packBits();

        } catch (IOException e) {
            Log.e("GraphicAssetFile", "open " + this.getFilename() + " error: " + e.getMessage());
            // On an I/O failure an empty array is returned, and the derived buffers keep whatever
            // they held before.
            return new byte[0];
        }

        return fileData;
    }

    @Override
    public int getFileLength() {
        return fileData.length;
    }

    public int getImageHeight() {
        return _bitmap != null ? _bitmap.getHeight() : 0;
    }

    public int getImageWidth() {
        return _bitmap != null ? _bitmap.getWidth() : 0;
    }

    public byte[] getPixelData() {
        return pixelBuffer.array();
    }
    public byte[] getOneByteData() {
        return blockData.getData().array();
    }
    public byte[] getRLLData() {
        return rllData.array();
    }
    public byte[] getGRFData() {
        return grfData.getBytes();
    }

    //Returns horizontal blocks based on block size of 8x8 pixels
    public int getHorizontalBlocks(){
        return  blockData.getCols();
    }
    //Returns vertical blocks based on block size of 8x8 pixels
    public int getVerticalBlocks(){
        return  blockData.getRows();
    }

    public final void packBits() {

        // Flags are packed without row padding, with the first pixel in the top bit: 20 flags give
        // two full bytes plus a third holding the last four flags in its high nibble.
        int bytesCount = pixelFlags.capacity() / 8;
        Integer bitCount = 0;
        int bitPacked = 0;

        int bit = pixelFlags.capacity() % 8 == 0 ? 0 : 1;

        int width = getImageWidth();
        int height = getImageHeight();

        blockData = new Graphic8x8Data(width, height, this.pixelFlags);

        this.packedBits = ByteBuffer.allocate(bytesCount + bit);

        pixelFlags.rewind();

        while( pixelFlags.hasRemaining())
        {
            // Flags are 0 or 1, so adding at bit 7 - bitCount sets the matching bit: flags
            // 1,0,1,0,0,0,0,0 pack to 0xA0.
            bitPacked += pixelFlags.get() << (7 - bitCount);

            if(bitCount == 7){
                bitCount = 0;
                this.packedBits.put((byte)bitPacked);
                bitPacked=0;
            }else{
                bitCount++;
            }
        }

        // The partial last byte is flushed only when the count isn't a multiple of eight;
        // otherwise the loop has already written every byte.
        if(pixelFlags.capacity() % 8 != 0)this.packedBits.put((byte)bitPacked);

        byte[] data = this.packedBits.array();
    }

    public final void buildGrfString()
    {
        Bitmap.Config bmpConfig = _bitmap.getConfig(); // графическая конфигурация Bitmap
        // по умолчанию ARGB_8888 - 4 байта на пиксель
        // можно ARGB_4444, RGB_565, ARGB_8888

        int bitmapDensity;
        if (bmpConfig.ordinal() > 1) {
            bitmapDensity = _bitmap.getDensity();
        } else {
            bitmapDensity = 0;
        }
        Bitmap srBitmap = _bitmap;
        String grfData2 = "";
        grfData = "";

        if(this.orientation == 2){
            Matrix matrix = new Matrix();
            matrix.postRotate(180);
            srBitmap = Bitmap.createBitmap(_bitmap, 0, 0, _bitmap.getWidth(),
                    _bitmap.getHeight(), matrix, true);
        }

        int pixel;
        Integer bitCount = 0;
        int bitPacked = 0;
        // Thresholding first means every pixel compares against exactly 0xFF000000, which is the
        // -16777216 tested below.
        Bitmap bitmap = binarize(srBitmap);
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        ByteArrayOutputStream bitMapBAOS = new ByteArrayOutputStream();

        if(this.orientation != 4){
            for (int i = 0; i < bitmapHeight; i++) {
                bitPacked = 0;
                bitCount = 0;
                for (int j = 0; j < bitmapWidth; j++) {
                    pixel = bitmap.getPixel(j, i);
                    if (pixel == -16777216)
                        bitPacked += 1 << (7 - bitCount);
                    if ((++bitCount) == 8) {
                        bitMapBAOS.write(bitPacked);
                        bitPacked = 0;
                        bitCount = 0;
                    }
                }   // байт не добит?
                // Each row ends on a byte boundary: a 10-pixel row writes one full byte and a
                // second byte whose top two bits hold pixels 9 and 10.
                if (bitCount != 0)
                    bitMapBAOS.write(bitPacked);
            }
        }else {
            // Orientation 4: rows and columns are read in reverse order
            for (int i = bitmapHeight; i > 0; --i) {
                bitPacked = 0;
                bitCount = 0;
                for (int j = bitmapWidth; j > 0; --j) {
                    pixel = bitmap.getPixel(j - 1, i - 1);
                    if (pixel == -16777216)
                        bitPacked += 1 << (7 - bitCount);
                    if ((++bitCount) == 8) {
                        bitMapBAOS.write(bitPacked);
                        bitPacked = 0;
                        bitCount = 0;
                    }
                }
                // байт не добит?
                if (bitCount != 0)
                    bitMapBAOS.write(bitPacked);
            }
        }
        byte[] baData = bitMapBAOS.toByteArray();
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : baData) {
            // %02X on a boxed byte prints its unsigned value, so -1 becomes FF and each byte gives
            // exactly two hex digits.
            stringBuilder.append(String.format("%02X", b));
        }

        byte aBaData[] = baData;
        int bytes = aBaData.length;
        // each row is padded to whole bytes
        int bytesPerRow = (bitmapWidth + 7) / 8;

        grfData2 = "";

        StringBuilder grfImageString = new StringBuilder();
        String filenameNoExtension = getFilenameNoExtension();

        // The header names the image by its filename without extension, then gives total bytes and
        // bytes per row: a 10x2 image named logo.png gives "~DGlogo.GRF,4,2," followed by 8 hex
        // digits.
        grfData2 = grfImageString.append(String.format("~DG%s.GRF,%d,%d,",filenameNoExtension, bytes, bytesPerRow)).toString();
        grfData = grfData2 + stringBuilder;
    }

    /**
     * Each run is stored in one byte; a longer run goes out as 255, an empty run of the other
     * colour, and the rest.
     */
    static void addRun(ArrayList<Byte> list, int count) {
        // A run of 600 is written as 255, 0, 255, 0, 90; the zero runs keep the colours
        // alternating.
        while (count > 255) {
            list.add((byte)255);
            list.add((byte)0);
            count -= 255;
        }
        list.add((byte)count);
    }

    public final void buildRllData() {

        int height = getImageHeight();
        int width = getImageWidth();
        int bytesPerPixel = this._bitmap.getByteCount() * width / ( height * width);

        byte[] row = new byte[width];
        this.pixelFlags.rewind();

        ArrayList<Byte> list = new ArrayList<>();

        char ctrl = 64;  // @ character
        byte endline = 0;  // Last run in row

        // Six-byte header: '@', 0x02, then width and height as two big-endian bytes each, so a
        // 300x100 image gives 40 02 01 2C 00 64.
        list.add((byte) ctrl);
        list.add((byte) 0x02);
        list.add((byte) (width >> 8 & 0xFF));
        list.add((byte) (width & 0xFF));
        list.add((byte) (height >> 8 & 0xff));
        list.add((byte) (height & 0xFF));

        try {
            for(int i=0; i < height; i++) {

                // pixelFlags must hold width*height flags; a shorter buffer throws
                // BufferUnderflowException here, which the catch logs, leaving rllData as it was.
                this.pixelFlags.get(row, 0, width);
                endline = 0;

                // Runs in each row start with white, so a row that starts black gets a zero-length
                // white run first.
                if(row[0]==1)list.add((byte)0);

                int count = 1;

                for(int index=0;index<width-1;index++)
                {
                    if(row[index] == row[index+1])
                    {
                        count++;
                    }
                    else
                    {
                        addRun(list, count);
                        count = 1;
                    }

                    // At the last comparison the final pixel's colour is noted, and a row ending
                    // black gets a zero run after its last run: rows 0,0,1,1,1 and 1,1,0 encode as
                    // 2,3,0 and 0,2,1.
                    if(index==width-2)
                    {
                        if(row[index+1]==1)
                            endline=1;
                    }
                }

                // Always a run at the end of each row.
                addRun(list, count);

                if (endline == 1) {

                    list.add((byte)0);
                    endline = 0;
                }
            }

            // Copied into an exactly sized buffer; getRLLData returns its backing array.
            rllData = ByteBuffer.allocate(list.size());

            for(int i=0; i < list.size(); i++)
            {
                rllData.put(list.get(i));
            }

        } catch (Exception e) {
            Log.d("GraphicAssetFile", "createRLLData error: " + e.getMessage());
        }
    }

}
