package app.captureid.mask.delta;

/**
 * Response bytes; Iris.readResponse builds it with length equal to data.length.
 */
public final class Harbor {
    public final int length;
    public final byte[] data;

    public Harbor(byte[] data, int length) {
        this.length = length;
        this.data = data;
    }
}
