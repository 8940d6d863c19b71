/*
 * Builds a fixed grid of boxes as printer command text for the DOT_MATRIX style, and returns null
 * for any other style.
 */
package app.captureid.mask.grove;

public final class ReferenceLabel {
    public final ReferenceLabelType style;

    public ReferenceLabel(ReferenceLabelType style) {
        this.style = style;
    }

    public final byte[] toBytes() {
        if (this.style != ReferenceLabelType.DOT_MATRIX) {
            return null;
        }

        String ezpl = "! 0 100 201 1\n";
        ezpl += "P 203\n";
        ezpl += "M 48 26\n";

        // Rows 10 to 200 and columns 20 to 390 give 20 × 38 = 760 boxes. The 12 at columns 100,
        // 200 and 300 and rows 50 to 200 are 4 by 4 and shifted one dot up and left.
        for (int heightIndex = 10; heightIndex < 210; heightIndex += 10) {
            for (int widthIndex = 20; widthIndex < 400; widthIndex += 10) {
                // a larger box every 100 dots across and every 50 dots down
                if (widthIndex % 100 == 0 && heightIndex % 50 == 0) {
                    ezpl += "DRAW_BOX " + (widthIndex - 1) + " " + (heightIndex - 1) + " 4 4 1\n";
                } else {
                    ezpl += "DRAW_BOX " + widthIndex + " " + heightIndex + " 2 2 1\n";
                }
            }
        }

        ezpl += "END\n";
        return ezpl.getBytes();
    }
}
