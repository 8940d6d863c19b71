/*
 * Loads the native cpl2dp library at class initialization, then both native methods convert a
 * source byte array into a returned byte array.
 */
package app.captureid.cidprinterlibrary.converters;

public class CPL2DP
{
    static
    {
        System.loadLibrary("cpl2dp");
    }

    public native byte[] Convert(byte[] srcData, int printerType, int resolution, int width);
    public native byte[] ConvertEx(byte[] srcData, int printerType, int resolution);
}
