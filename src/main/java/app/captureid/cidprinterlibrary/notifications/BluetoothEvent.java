/*
 * Holds one Bluetooth notification: an Action naming what changed and an integer state. The
 * constructor fills both through the public setters, and neither value is checked. The fields are
 * also public, so callers may read them directly instead of through the getters.
 */
package app.captureid.cidprinterlibrary.notifications;

public class BluetoothEvent {
    /**
     * Kinds of bluetooth events.
    */
    public enum Action {
        /**
         * Bluetooth state has changed.
         */
        ACTION_STATE_CHANGED,
        /**
         * Bluetooth connection has changed.
         */
        Action_CONNECTION_STATE_CHANGED
    }


    /**
     * Raw integer passed in by the sender; nothing here limits its range.
     */
    public int bluetoothState;
    public BluetoothEvent(Action action, int state)
    {
        setBluetoothState(state);
        setBluetoothAction(action);
    }

    public Action bluetoothAction;
    public Action getBluetoothAction() {
        return bluetoothAction;
    }
    public void setBluetoothAction(Action value) {
        bluetoothAction = value;
    }

    public int getBluetoothState() {
        return bluetoothState;
    }

    public void setBluetoothState(int value) {
        bluetoothState = value;
    }

}
