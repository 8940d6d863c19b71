/*
 * Runnable that, when run, tells the connector's Bluetooth adapter to cancel any discovery in
 * progress.
 */
package app.captureid.mask.delta;

public final class CancelDiscoveryTask implements Runnable {

	public final BluetoothConnector connector;

	public CancelDiscoveryTask(BluetoothConnector connector) {
		this.connector = connector;
	}

	@Override
	public final void run() {
		connector.adapter.cancelDiscovery();
	}

}
