package app.captureid.mask.isle;

/**
 * Indexes 0 to 7 of VALUES hold the values 1 to 8.
 */
public abstract class EnumUnboxingUtility {
    public static final int[] VALUES = {
            1, 2, 3, 4, 5, 6, 7, 8
    };

    // First "length" values of the table above
    public static int[] values(int length){
        // Throws if length is negative or greater than 8.
        int[] array = new int[length];
        System.arraycopy(VALUES, 0, array, 0, length);
        return array;
    }

    // Zero-based index of a value; zero throws a NullPointerException
    public static int ordinal(int value) {
        if ( value != 0 ) {
            // Maps 1..8 to 0..7, so 3 gives 2.
            return value - 1;
        }
        throw null;
    }
}
