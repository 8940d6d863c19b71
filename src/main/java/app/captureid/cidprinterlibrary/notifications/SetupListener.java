package app.captureid.cidprinterlibrary.notifications;

/**
 * The callback carries no data; it only signals that a setup event happened.
 */
public interface SetupListener {
    /**
     * Called when a new setup event has occurred.
     */
    void onSetupEventOccurred();
}
