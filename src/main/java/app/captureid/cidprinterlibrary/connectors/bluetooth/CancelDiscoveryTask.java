/*
 * Runnable wrapper that, when run, asks the connector's shared adapter to cancel any ongoing
 * device discovery.
 */
package app.captureid.cidprinterlibrary.connectors.bluetooth;

public final class CancelDiscoveryTask implements Runnable {

    public final BluetoothConnector connector;

    //constructor
    public CancelDiscoveryTask(BluetoothConnector connector) {
        this.connector = connector;
    }

    @Override
    public void run() {
        connector.adapter.cancelDiscovery();
    }

}
