package app.captureid.cidprinterlibrary.notifications;

/**
 * Implemented by code that wants BluetoothEvent notifications.
 */
public interface BluetoothListener {
    /**
     * Fired when a bluetooth event occurs.
     */
    void onBluetoothEvent(BluetoothEvent event);
}
