/*
 * Wraps a call to cancelDiscovery on the activity's _adapter in a Runnable, so that stopping the
 * scan can be scheduled rather than run inline.
 */
package app.captureid.mask.bravo;

import app.captureid.cidprinterlibrary.activities.BluetoothDiscoverActivity;

public final class CancelDiscoveryTask implements Runnable {

    public final BluetoothDiscoverActivity activity;

    public CancelDiscoveryTask(BluetoothDiscoverActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity._adapter.cancelDiscovery();
    }
}
