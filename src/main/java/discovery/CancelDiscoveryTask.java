/*
 * Runnable that, when run, stops any Bluetooth discovery in progress on the adapter held by the
 * given discovery activity.
 */
package discovery;

import app.captureid.cidprinterlibrary.activities.BluetoothDiscoverActivity;

public final class CancelDiscoveryTask implements Runnable {
    public final BluetoothDiscoverActivity activity;
    public CancelDiscoveryTask(BluetoothDiscoverActivity activity) { this.activity = activity; }
    @Override
    public final void run() {
        activity.mBluetoothAdapter.cancelDiscovery();
    }
}
