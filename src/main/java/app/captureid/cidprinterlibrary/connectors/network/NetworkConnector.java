/*
 * Subclass of Connector that is constructed with a host Activity and passes it straight to the
 * superclass, adding no state of its own.
 */
package app.captureid.cidprinterlibrary.connectors.network;

import android.app.Activity;

import app.captureid.cidprinterlibrary.connectors.Connector;

public class NetworkConnector extends Connector {

    //constructor
    public NetworkConnector(Activity hostActivity) {

        super(hostActivity);

    }

    public void enableNetwork(final boolean enable){

    }
}
