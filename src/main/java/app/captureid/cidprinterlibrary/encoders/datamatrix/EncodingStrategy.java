package app.captureid.cidprinterlibrary.encoders.datamatrix;

/**
 * Encoder interface for a single encodation mode.
 */
public interface EncodingStrategy {
    /**
     * Implementations consume from context.position, append to context.codewords and set
     * newEncoding to switch mode.
     */
    void encode(EncoderContext context);
}
