package app.captureid.cidprinterlibrary.encoders.datamatrix;

/**
 * Base 256 encodation.
 */
public final class Base256Encoder implements EncodingStrategy {

    @Override
    public final void encode(EncoderContext context) {
        StringBuilder buffer = new StringBuilder();
        buffer.append('\u0000'); //Initialize length field

        while (context.hasMoreCharacters()) {
            char c = context.message.charAt(context.position);
            buffer.append(c);

            context.position++;

            int newMode = HighLevelEncoder.lookAheadTest(context.message, context.position, 5);
            if (newMode != 5) {
                // Return to ASCII encodation
                context.newEncoding = 0;
                break;
            }
        }

        int dataCount = buffer.length() - 1;
        int lengthFieldSize = 1;
        int currentSize = context.codewords.length() + dataCount + lengthFieldSize;
        context.updateSymbolInfo(currentSize);
        boolean mustPad = (context.symbolInfo.getDataCapacity() - currentSize) > 0;
        if (context.hasMoreCharacters() || mustPad) {
            if (dataCount <= 249) {
                buffer.setCharAt(0, (char) dataCount);
            } else if (dataCount <= 1555) {
                buffer.setCharAt(0, (char) ((dataCount / 250) + 249));
                buffer.insert(1, (char) (dataCount % 250));
            } else {
                throw new IllegalStateException("Message length not in valid ranges: " + dataCount);
            }
        }

        for (int i = 0, c = buffer.length(); i < c; i++) {
            // Randomize each codeword by its position within the data stream
            int pseudoRandom = ((149 * (context.codewords.length() + 1)) % 255) + 1;
            int tempVariable = buffer.charAt(i) + pseudoRandom;
            context.codewords.append(tempVariable <= 255 ? (char) tempVariable : (char) (tempVariable - 256));
        }
    }

}
