package app.captureid.cidprinterlibrary.encoders.datamatrix;

import app.captureid.cidprinterlibrary.encoders.Dimension;

import java.nio.charset.StandardCharsets;

/**
 * Encoder Context: the message, the codewords produced so far and the current encoding state.
 */
public final class EncoderContext {

    public final String message;

    public int skipAtEnd;

    public final StringBuilder codewords;

    /**
     * -1 means no mode change is requested; encoders set 0 to return to ASCII.
     */
    public int newEncoding = -1;

    public SymbolInfo symbolInfo;

    /**
     * Constructor
     *
     * @param msg the message
     */
    public EncoderContext(String msg) {
        //Message is converted from the non-escaped source so that
        //only characters that can be encoded can be added.
        byte[] bytes = msg.getBytes(StandardCharsets.ISO_8859_1);
        StringBuilder sb = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            // Masking with 0xff keeps bytes 0x80 to 0xFF as chars 128 to 255 instead of negative
            // values.
            char ch = (char) (b & 0xff);
            //Only ISO-8859-1 characters allowed to be encoded
            if (ch == '?' && msg.charAt(sb.length()) != '?') {
                throw new IllegalArgumentException(
                        "Message contains characters outside ISO-8859-1 encoding.");
            }
            sb.append(ch);
        }
        this.message = sb.toString();
        // No shape constraint is passed to the symbol lookup by default.
        this.shapeHint = SymbolShapeHint.FORCE_NONE;
        this.codewords = new StringBuilder(msg.length());
        this.newEncoding = -1;
    }

    /**
     * Returns true if there are remaining characters to encode.
     *
     * @return true if there are remaining characters to encode.
     */
    public boolean hasMoreCharacters() {
        // The last skipAtEnd characters are never consumed by the encoders.
        return position < message.length() - skipAtEnd;
    }


    public int position;

    public void updateSymbolInfo(int len) {
        // A new symbol is looked up only when none is set or len exceeds its capacity; setting
        // symbolInfo to null forces a new lookup.
        if (symbolInfo == null || len > symbolInfo.getDataCapacity()) {
            this.symbolInfo = SymbolInfo.lookup(len,
                    shapeHint,
                    minDimension,
                    maxDimension,
                    true);
        }
    }

    public SymbolShapeHint shapeHint;

    public Dimension minDimension;

    public Dimension maxDimension;

}
