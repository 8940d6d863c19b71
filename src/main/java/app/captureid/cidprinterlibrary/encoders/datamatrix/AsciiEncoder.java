/*
 * Encodes one step of the message in ASCII mode. Each call to encode does one of three things:
 * packs two digits into one codeword, writes a latch to a mode picked by the look-ahead, or writes
 * a single character. It then advances the shared context position by 2, 0 or 1.
 */
package app.captureid.cidprinterlibrary.encoders.datamatrix;

/**
 * ASCII encodation.
 */
public final class AsciiEncoder implements EncodingStrategy {

    @Override
    public final void encode(EncoderContext context) {
        // Digit pairing comes first, so a run of two or more digits always takes this path and
        // never latches.
        int n = HighLevelEncoder.determineConsecutiveDigitCount(context.message, context.position);
        if (n >= 2) {
            char c1 = context.message.charAt(context.position);
            char c2 = context.message.charAt(context.position + 1);
            if (!HighLevelEncoder.isDigit(c1) || !HighLevelEncoder.isDigit(c2)) {
                throw new IllegalArgumentException("not digits: " + c1 + c2);
            }
            // For example, '4' and '7' give 47, which is written as 177; any pair lands in
            // 130..229.
            char c = (char) ((c1 - '0') * 10 + (c2 - '0'));
            context.codewords.append((char) (c + 130));
            context.position += 2;
        } else {
            char c = context.message.charAt(context.position);
            int newMode = HighLevelEncoder.lookAheadTest(context.message, context.position, 0);
            // A latch only appends the switch codeword and sets newEncoding. The position stays
            // where it is, so the same character is encoded again by the new mode.
            if (newMode != 0) {
                switch(newMode) {
                case 5: // Base 256
                    context.codewords.append('\u00e7');
                    context.newEncoding = 5;
                    break;
                case 1: // C40
                    context.codewords.append('\u00e6');
                    context.newEncoding = 1;
                    break;
                case 3: // X12
                    context.codewords.append('\u00ee');
                    context.newEncoding = 3;
                    break;
                case 2: // Text
                    context.codewords.append('\u00ef');
                    context.newEncoding = 2;
                    break;
                case 4: // EDIFACT
                    context.codewords.append('\u00f0');
                    context.newEncoding = 4;
                    break;
                default:
                    throw new IllegalStateException("Illegal mode: " + newMode);
                }
            } else if (HighLevelEncoder.isExtendedASCII(c)) {
                // Upper shift
                context.codewords.append('\u00eb');
                // Characters above 127 follow the upper shift, reduced by 128 and then written
                // plus one; for example, 233 becomes 105 and is written as 106.
                c -= 128;
                context.codewords.append((char) (c + 1));
                context.position++;
            } else {
                // A plain character is written as its value plus one; for example, 'A' (65) is
                // written as 66.
                context.codewords.append((char) (c + 1));
                context.position++;
            }
        }
    }

}
