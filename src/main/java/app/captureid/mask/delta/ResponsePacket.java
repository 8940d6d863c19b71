package app.captureid.mask.delta;

/**
 * Response bytes; DataThread.readResponse builds it with length equal to data.length.
 */
public final class ResponsePacket {
    public final int length;
    public final byte[] data;

    public ResponsePacket(byte[] data, int length) {
        this.length = length;
        this.data = data;
    }
}
