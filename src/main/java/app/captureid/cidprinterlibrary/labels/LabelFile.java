package app.captureid.cidprinterlibrary.labels;

import app.captureid.cidprinterlibrary.CIDPrinter;
import app.captureid.cidprinterlibrary.utils.ArrayUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Represents label file used for printing
 */
public abstract class LabelFile {

    /**
     * file name
     */
    protected String _filename;

    protected byte[] _rawfilecontent = null;
    protected byte[] _preparedfilecontent = null;

    public LabelFile(String filename){
        _filename = filename;
    }

    /**
     * try loading content of label to memory
     * @return loaded content of label
     */
    public abstract byte[] readLabelFile() throws IOException;


    /**
     * try to validate label content (has placeholders for data to print)
     * @return true if validation succeeds
     */
    public abstract boolean validateLabel(byte[] data);

    /**
     * Blanks the lines one and two before currentIndex when they start with A (or R) and one of
     * the next two lines starts with the same letter. It returns early within three lines of the
     * start or two of the end, so every index used stays in bounds.
     */
    public static void clearStaleLines(String[] lines, int currentIndex){

        if(currentIndex <= 2 || currentIndex >= lines.length-2)
            return;

        if (lines[currentIndex - 2].startsWith("A") && (lines[currentIndex + 1].startsWith("A") || lines[currentIndex + 2].startsWith("A"))) {
            lines[currentIndex - 2] = "";
        }

        if (lines[currentIndex - 2].startsWith("R") && (lines[currentIndex + 1].startsWith("R") || lines[currentIndex + 2].startsWith("R"))) {
            lines[currentIndex - 2] = "";
        }

        if (lines[currentIndex - 1].startsWith("A") && (lines[currentIndex + 1].startsWith("A") || lines[currentIndex + 2].startsWith("A"))) {
            lines[currentIndex - 1] = "";
        }

        if (lines[currentIndex - 1].startsWith("R") && (lines[currentIndex + 1].startsWith("R") || lines[currentIndex + 2].startsWith("R"))) {
            lines[currentIndex - 1] = "";
        }
    }


    /**
     * Returns the prepared content once a prepare method has stored it, otherwise the raw content.
     */
    public byte[] getData(){

        if(_preparedfilecontent != null)
            return _preparedfilecontent;

        else
            return _rawfilecontent;
    }


    /***
     * Replace all % placeholder with data sent as parameters
     * @param dataLines lines to print
     * @return label content with placeholders replaced
     */
    public byte[] prepareLabelFileEx(JSONObject dataLines) {


        CIDPrinter.LOG("entering prepareLabelFileEx");

        // With no raw content or no data, the raw content comes back unchanged and
        // _preparedfilecontent is not touched.
        if (_rawfilecontent == null || dataLines == null) {
            CIDPrinter.LOG("exiting prepareLabelFileEx");
            return _rawfilecontent;
        }

        CIDPrinter.LOG("start preparing label file");
        String content = new String(_rawfilecontent);

        Iterator keys = dataLines.keys();
        while (keys.hasNext()) {

            // loop to get the dynamic key
            String key = (String) keys.next();


            // Moves text up to each %key% into result. The cut at index + 2 + key.length() ends
            // at the closing %: for "x%ab%Y", index 1 gives end 5, so Y stays.
            // A run of %% that follows loses one %.
            int index = 0;
            String result = "";
            while (index >= 0) {
                index = content.indexOf("%" + key + "%");
                if (index >= 0) {
                    result = result + content.substring(0, index + 2 + key.length());
                    content = content.substring(index + 2 + key.length(), content.length());

                    while (content.length() > 1 && content.charAt(0) == '%' && content.charAt(1) == '%')
                        content = content.replaceFirst("%", "");

                }
            }
            content = result + content;

            try {
                // If getString throws, the %key% placeholders stay and are removed by the loop
                // below.
                content = content.replace("%" + key + "%", dataLines.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Removes every %...% span left whose two % are not adjacent, so unfilled placeholders
        // vanish while %% stays. The search starts at index + 1, so a % at position 0 is never
        // matched. A % with no partner after it is kept.
        int index = 0;
        while((index = content.indexOf("%", index+1)) > 0){
            int i2 = content.indexOf("%", index+1);
            if (i2 < 0)
                break;
            if (i2 - index != 1) {
                content = content.replace(content.substring(index, i2 + 1), "");
                // the text after the span now starts at index, and is searched again
                index--;
            } else
                index = i2;
        }

        CIDPrinter.LOG("content prepared, looking for unused graphics");
        String[] lines = content.split("\\r?\\n");
        CIDPrinter.LOG("lines count: "+lines.length);
        String preparedContent = "";

        for (int i = 0; i < lines.length; i++) {

            // A graphic line with six or fewer space-separated fields is dropped, together with
            // stale A/R lines before it.
            if(lines[i].startsWith("G")){

                String[] graphicParts = lines[i].split(" ");
                if (graphicParts.length > 6) {
                    CIDPrinter.LOG("Graphic : "+lines[i]);
                    String path = graphicParts[graphicParts.length - 1];
                    if (path.isEmpty()) {
                        lines[i] = "";
                        clearStaleLines(lines, i);
                    }
                }
                else{
                    lines[i] = "";
                    clearStaleLines(lines, i);
                }
            }
        }

        // Empty lines, including those cleared above, are left out, and every kept line ends with
        // CRLF whatever the input used.
        for(int i = 0; i < lines.length; i++)
        {
            if(lines[i].isEmpty())
                continue;
            preparedContent += lines[i] + "\r\n";
        }

        _preparedfilecontent = preparedContent.getBytes();
        return _preparedfilecontent;

    }


    /***
     * Replace all % placeholder with data sent as parameters
     * @param dataLines lines to print
     * @return label content with placeholders replaced
     */
    public byte[] prepareLabelFileEx(String[] dataLines) {


        if (_rawfilecontent == null || dataLines == null)
            return _rawfilecontent;

        String content = new String(_rawfilecontent);

        for (int i = 0; i < dataLines.length; i++) {

            // Placeholders are 1-based: dataLines[0] fills %1%.
            int place = i + 1;

            int index = 0;
            String result = "";
            while (index >= 0) {
                index = content.indexOf("%" + place + "%");
                if (index >= 0) {
                    // 3 + place / 10 is the exact length of %place% for places 1 to 99, e.g. %12%
                    // gives 3 + 1 = 4.
                    result = result + content.substring(0, index + 3 + place / 10);
                    content = content.substring(index + 3 + place / 10, content.length());

                    while (content.length() > 1 && content.charAt(0) == '%' && content.charAt(1) == '%')
                        content = content.replaceFirst("%", "");

                }
            }
            content = result + content;

            String toReplace = "%" + place + "%";
            content = content.replace(toReplace, dataLines[i]);
        }

        _preparedfilecontent = content.getBytes();

        return _preparedfilecontent;
    }



    /**
     * Analysing content of
     * a label file and replaces
     * every placeholder %1%, %2%, ...
     * with the matching entry of dataLines
     *
     * @param dataLines array of data for placeholders
     * @return prepared label content
     */
    public byte[] prepareLabelFile(String[] dataLines) {
        if (_rawfilecontent == null || dataLines == null)
            return _rawfilecontent;

        // Works on a copy, so the length never changes. Each value overwrites bytes from the
        // placeholder start. A value that runs past the end makes ByteBuffer.put throw
        // BufferOverflowException.
        _preparedfilecontent = new byte[_rawfilecontent.length];
        _preparedfilecontent = _rawfilecontent.clone();

        for (int q = 0; q < dataLines.length; ++q) {

            byte[] data_to_put = dataLines[q].getBytes();

            int startIdx = 0;
            ByteBuffer buf = ByteBuffer.wrap(_preparedfilecontent);
            while (true){
                // Searches the raw bytes, so earlier writes cannot hide a placeholder. The next
                // search starts after the written value, and at least one byte on, so an empty
                // value does not find the same placeholder again.
                int pos = ArrayUtils.indexOf(
                        _rawfilecontent,
                        startIdx,
                        _preparedfilecontent.length-1,
                        ("%"+(q+1)+"%").getBytes());
                if(pos == -1)
                    break;

                startIdx = pos + Math.max(data_to_put.length, 1);
                buf.position(pos);
                buf.put(data_to_put);
            }
        }

        validateLabel(_preparedfilecontent);
        return _preparedfilecontent;
    }



}
