/*
 * Encodes message characters for a Data Matrix X12 run. encodeChar turns each character into one
 * value from 0 to 39, and encode collects those values and passes every third one to the inherited
 * writeTriplet. After each triplet, the look-ahead test decides whether to stay in mode 3. If it
 * does not, newEncoding is set to 0 and the loop stops. flushBuffer then closes the run, and both
 * methods move the shared position and codewords of the EncoderContext.
 */
package app.captureid.cidprinterlibrary.encoders.datamatrix;

public final class X12Encoder extends C40Encoder {
    @Override
    public final int lookAheadLength() {
        return 3;
    }

    @Override
    public final void encode(EncoderContext context) {
        StringBuilder buffer = new StringBuilder();
        while (context.hasMoreCharacters()) {
            char c = context.message.charAt(context.position);
            context.position++;
            encodeChar(c, buffer);
            // Each character adds exactly one value, so this holds after every third character.
            if (buffer.length() % 3 == 0) {
                writeTriplet(context, buffer);
                // Mode 3 is passed as the current mode. Any other answer ends the run and keeps
                // the triplet already written.
                int newMode = HighLevelEncoder.lookAheadTest(context.message, context.position, 3);
                if (newMode != 3) {
                    context.newEncoding = 0;
                    break;
                }
            }
        }
        flushBuffer(context, buffer);
    }

    @Override
    public final int encodeChar(char character, StringBuilder buffer) {
        switch(character) {
            case ' ':
                buffer.append((char) 3);
                return 1;
            case '>':
                buffer.append((char) 2);
                return 1;
            case '*':
                buffer.append((char) 1);
                return 1;
            case '\r':
                buffer.append((char) 0);
                return 1;
        }
        // Digits map to 4..13 and capitals to 14..39. For example, '5' (53) gives 53-48+4 = 9 and
        // 'C' (67) gives 67-65+14 = 16.
        if (character >= '0' && character <= '9') {
            buffer.append((char) (character - 48 + 4));
        } else if (character >= 'A' && character <= 'Z') {
            buffer.append((char) (character - 65 + 14));
        } else {
            // Every other character, lower case included, is rejected. The hex code is left-padded
            // to four digits, so 'a' is reported as 0x0061.
            String hex = Integer.toHexString(character);
            hex = "0000".substring(0, 4 - hex.length()) + hex;
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("Illegal character: ");
            errorMessage.append(character);
            errorMessage.append(" (0x");
            errorMessage.append(hex);
            errorMessage.append(')');
            throw new IllegalArgumentException(errorMessage.toString());
        }
        return 1;
    }

    @Override
    public final void flushBuffer(EncoderContext context, StringBuilder buffer) {
        // Symbol info is refreshed for the current codeword count first, so available is the data
        // capacity still free in that symbol.
        context.updateSymbolInfo(context.codewords.length());
        int available = context.symbolInfo.getDataCapacity() - context.codewords.length();
        int count = buffer.length();
        // Buffered values never made a full triplet, so position steps back by their count and
        // those characters are read again.
        context.position -= count;
        // 254 is appended unless at most one character remains, at most one codeword is free and
        // both counts are equal.
        if (context.message.length() - context.skipAtEnd - context.position > 1 || available > 1
                || context.message.length() - context.skipAtEnd - context.position != available) {
            context.codewords.append((char) 254);
        }
        // A negative newEncoding is replaced by 0, so the caller always gets a mode back.
        if (context.newEncoding < 0) {
            context.newEncoding = 0;
        }
    }
}
