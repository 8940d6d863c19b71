package app.captureid.cidprinterlibrary.encoders;

/**
 * Format error; a shared instance without stack trace is returned
 * unless stack traces are enabled.
 */
public final class FormatException extends ReaderException {

    public static final FormatException cachedInstance = new FormatException();

    static {
        // The shared instance carries NO_TRACE, so throwing it captures no stack.
        cachedInstance.setStackTrace(NO_TRACE);
    }

    public FormatException() {}

    public FormatException(Throwable cause) {
        super(cause);
    }

    public static FormatException getFormatInstance() {
        // With isStackTrace set, each call returns a new instance with its own trace.
        return isStackTrace ? new FormatException() : cachedInstance;
    }

    public static FormatException getFormatInstance(Throwable cause) {
        // The cause is kept only when isStackTrace is set, because the shared instance holds no
        // cause.
        return isStackTrace ? new FormatException(cause) : cachedInstance;
    }

}
