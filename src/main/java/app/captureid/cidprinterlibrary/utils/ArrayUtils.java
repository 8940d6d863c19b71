package app.captureid.cidprinterlibrary.utils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ArrayUtils {

    /**
     * Get the index of a byte array from another byte array (array, array, begin, end)
     * @param data the byte array to search
     * @param start start
     * @param stop end
     * @param pattern pattern to search
     * @return index where the pattern starts
     */
    public static int indexOf(byte[] data, int start, int stop, byte[] pattern) {
        // Null data or pattern returns -1 instead of throwing.
        if (data != null && pattern != null) {
            // failure[i] is the length of the longest proper prefix of pattern that is also a
            // suffix of pattern[0..i].
            int[] failure = new int[pattern.length];
            int j = 0;
            //create KMP failure table
            for (int i = 1; i < pattern.length; i++) {
                while (j > 0 && pattern[j] != pattern[i]) {
                    j = failure[j - 1];
                }
                if (pattern[j] == pattern[i]) {
                    j++;
                }
                failure[i] = j;
            }
            //find pattern match
            j = 0;
            // Only data[start, stop) is searched; stop must not exceed data.length.
            for (int i = start; i < stop; i++) {
                while (j > 0 && pattern[j] != 42 && pattern[j] != data[i]) { //0x2A = 42 = wildcard
                    j = failure[j - 1];
                }
                if (pattern[j] == 42 || pattern[j] == data[i]) {
                    j++;
                }
                if (j == pattern.length) {
                    // Start of the match, e.g. a 3-byte pattern completed at i = 7 starts at 5.
                    return i - pattern.length + 1;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Removes the element at the given zero-based index.
     *
     * @param arrayToChange the source array
     * @param index zero-based index of the element to remove
     * @return a new array without the removed element
     */
    public static String[] removeFromArray(String[] arrayToChange, int index) {
        // Copied into a LinkedList because the Arrays.asList view is fixed-size and rejects
        // remove.
        List<String> slist = new LinkedList<String>(Arrays.asList(arrayToChange));
        // An index outside the array throws IndexOutOfBoundsException; the input array is not
        // modified.
        slist.remove(index);
        return slist.toArray(new String[0]);
    }

}
