package app.captureid.cidprinterlibrary.encoders.datamatrix;

/**
 * Symbol info with ten interleaved blocks: the first nine hold 156 data codewords,
 * the last one 155.
 */
public final class LargeSquareSymbolInfo extends SymbolInfo {

    public LargeSquareSymbolInfo() {
        super(false, 1558, 620, 22, 22, 36, -1, 62);
    }

    @Override
    public final int getInterleavedBlockCount() {
        return 10;
    }

    @Override
    public final int getDataLengthForInterleavedBlock(int index) {
        // Blocks 0 to 8 hold 156 data codewords, any higher index 155.
        return (index <= 8) ? 156 : 155;
    }
}
