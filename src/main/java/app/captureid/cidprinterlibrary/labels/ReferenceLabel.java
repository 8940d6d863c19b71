/*
 * Builds printer text for a reference label, but only for DOT_MATRIX: a fixed header, a grid of
 * boxes, then END; every other type yields null. The type comes from the constructor, setType or
 * the one-argument getLabelData, and the grid size is fixed whatever the height and width setters
 * receive.
 */
package app.captureid.cidprinterlibrary.labels;

/***
 * Reference Label
 */
public class ReferenceLabel {

    public enum ReferenceLabelType {
        /**
         * Dot Matrix Reference Label
         */
        DOT_MATRIX,
        /**
         * alignment vertical lines
         */
        VERTICAL_LINES,
        /**
         * alignment horizontal lines
         */
        HORIZONTAL_LINES
    }

    public ReferenceLabelType labelType;

    /***
     * Create instance of label
     */
    public ReferenceLabel(ReferenceLabelType type) {
        this.labelType = type;
    }


    public void setType(ReferenceLabelType type){
        this.labelType = type;
    }

    public void setHeight(int height){
        return;
    }

    public void setWidth(int width){
        return;
    }

    /***
     * @return retrieve label data
     */
    public byte[] getLabelData() {


        switch (labelType) {
            case DOT_MATRIX:
                break;
            default:
                return null;
        }

        int labelH = 100;
        int labelW = 200;

        String labelBody = "! 0 100 201 1\n"
                + "P 203\n"
                + "M 48 26\n";

        // Rows run 10 to 200 and columns 20 to 390, both in steps of 10. Where the column is a
        // multiple of 100 and the row a multiple of 50, as at 100,50, a 4x4 box is drawn at 99,49,
        // one dot up and left. Every other point gets a 2x2 box.
        for (int i=10; i<labelH*2+10;i+=10) {
            for (int j=20;j<labelW*2;j+=10) {
                if (j%100 ==0 && i%50 == 0)
                    labelBody += "DRAW_BOX " + (j - 1) + " " + (i - 1) + " 4 4 1\n";

                else
                    labelBody += "DRAW_BOX " + j + " " + i + " 2 2 1\n";

            }
        }
        labelBody += "END\n";

        return labelBody.getBytes();
    }

    /***
     * @param type reference label type
     * @return retrieve label data
     */
    public byte[] getLabelData(ReferenceLabelType type) {
        // The stored type is replaced, so later no-argument calls use this type too.
        labelType = type;
        return getLabelData();
    }

}
