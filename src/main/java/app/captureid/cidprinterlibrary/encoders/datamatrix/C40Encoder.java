package app.captureid.cidprinterlibrary.encoders.datamatrix;

/**
 * C40 encoding
 */
public class C40Encoder implements EncodingStrategy {

    public static void writeTriplet(EncoderContext context, StringBuilder buffer) {
        char c0 = buffer.charAt(0);
        char c1 = buffer.charAt(1);
        char c2 = buffer.charAt(2);
        int v = (1600 * c0) + (40 * c1) + c2 + 1;
        char cw1 = (char) (v / 256);
        char cw2 = (char) (v % 256);
        context.codewords.append(new String(new char[] { cw1, cw2 }));
        buffer.delete(0, 3);
    }

    public int encodingMode() {
        return 1;
    }

    @Override
    public void encode(EncoderContext context) {
        StringBuilder buffer = new StringBuilder();
        while (context.hasMoreCharacters()) {
            char c = context.message.charAt(context.position);
            context.position++;

            int lastCharSize = encodeChar(c, buffer);

            int unwritten = (buffer.length() / 3) * 2;

            int curCodewordCount = context.codewords.length() + unwritten;
            context.updateSymbolInfo(curCodewordCount);
            int available = context.symbolInfo.getDataCapacity() - curCodewordCount;

            if (!context.hasMoreCharacters()) {
                //Avoid having a single C40 value in the last triplet
                StringBuilder removed = new StringBuilder();
                if ((buffer.length() % 3) == 2) {
                    if (available != 2) {
                        int length = buffer.length();
                        buffer.delete(length - lastCharSize, length);
                        context.position--;
                        lastCharSize = encodeChar(context.message.charAt(context.position), removed);
                        context.symbolInfo = null; //Force recalculation of symbol info
                    }
                }
                while ((buffer.length() % 3) == 1 && (lastCharSize > 3 || available != 1)) {
                    int length = buffer.length();
                    buffer.delete(length - lastCharSize, length);
                    context.position--;
                    lastCharSize = encodeChar(context.message.charAt(context.position), removed);
                    context.symbolInfo = null; //Force recalculation of symbol info
                }
                break;
            }

            int count = buffer.length();
            if ((count % 3) == 0) {
                int newMode = HighLevelEncoder.lookAheadTest(context.message, context.position, encodingMode());
                if (newMode != encodingMode()) {
                    // Return to ASCII encodation, which will actually handle latch to new mode
                    context.newEncoding = 0;
                    break;
                }
            }
        }
        handleEOD(context, buffer);
    }

    public void handleEOD(EncoderContext context, StringBuilder buffer) {
        int unwritten = (buffer.length() / 3) * 2;
        int rest = buffer.length() % 3;

        int curCodewordCount = context.codewords.length() + unwritten;
        context.updateSymbolInfo(curCodewordCount);
        int available = context.symbolInfo.getDataCapacity() - curCodewordCount;

        if (rest == 2) {
            buffer.append('\u0000'); //Shift 1 set
            while (buffer.length() >= 3) {
                writeTriplet(context, buffer);
            }
            if (context.hasMoreCharacters()) {
                context.codewords.append('\u00fe'); // unlatch
            }
            // else no unlatch
        } else if ((available == 1 && rest == 1)) {
            while (buffer.length() >= 3) {
                writeTriplet(context, buffer);
            }
            if (context.hasMoreCharacters()) {
                context.codewords.append('\u00fe'); // unlatch
            }
            // else no unlatch
            context.position--;
        } else if (rest == 0) {
            while (buffer.length() >= 3) {
                writeTriplet(context, buffer);
            }
            if (available > 0 || context.hasMoreCharacters()) {
                context.codewords.append('\u00fe'); // unlatch
            }
        } else {
            throw new IllegalStateException("Unexpected case. Please report!");
        }
        context.newEncoding = 0;
    }

    public int encodeChar(char c, StringBuilder sb) {
        if (c == ' ') {
            // SPACE = 3
            sb.append('\u0003');
            return 1;
        }
        if (c >= '0' && c <= '9') {
            // 0~9 = 4~13
            sb.append((char) (c - 44));
            return 1;
        }
        if (c >= 'A' && c <= 'Z') {
            // A~Z = 14~39
            sb.append((char) (c - 51));
            return 1;
        }
        if (c < ' ') {
            // c < SPACE: shift value 0, then the character itself
            sb.append('\u0000');
            sb.append(c);
            return 2;
        }
        if (c <= '/') {
            // shift value 1, from ! to /
            sb.append('\u0001');
            sb.append((char) (c - 33));
            return 2;
        }
        if (c <= '@') {
            // shift value 1, from : to @
            sb.append('\u0001');
            sb.append((char) (c - 43));
            return 2;
        }
        if (c <= '_') {
            // shift value 1, from [ to _
            sb.append('\u0001');
            sb.append((char) (c - 69));
            return 2;
        }
        if (c <= '\u007f') {
            // shift value 2, from ` to DEL
            sb.append('\u0002');
            sb.append((char) (c - 96));
            return 2;
        }
        // Upper shift, then the character minus 128
        sb.append("\u0001\u001e");
        int len = 2;
        len += encodeChar((char) (c - 128), sb);
        return len;
    }
}
