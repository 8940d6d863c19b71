package app.captureid.cidprinterlibrary.utils;

import java.util.ArrayList;
import java.util.Arrays;

public class StringUtils {

    public static class FileInformation {
        public final String filename;

        public FileInformation(final String path) {
            ArrayList<String> splitPath = splitFilename(path);
            final int pathSize = splitPath.size();
            filename = splitPath.get(pathSize - 1);
        }

        public String getFilename() {
            return filename;
        }

    }

    public static ArrayList<String> splitFilename(String filename) {
        // Matches everything up to the last slash, which leaves an empty first element; a path
        // without a slash comes back whole as one element.
        String regex = ".+?/(?=[^/]+$)";
        String[] array = filename.split(regex);
        return new ArrayList<>(Arrays.asList(array));
    }

}
