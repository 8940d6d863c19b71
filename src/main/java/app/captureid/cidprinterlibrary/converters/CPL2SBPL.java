/*
 * Loads native cpl2sbpl at class initialization; Convert's byte conversion runs in native code.
 */
package app.captureid.cidprinterlibrary.converters;

public class CPL2SBPL
{
    static
    {
        System.loadLibrary("cpl2sbpl");
    }

    public native byte[] Convert(byte[] srcData, int printerType, int resolution, int width);
}
