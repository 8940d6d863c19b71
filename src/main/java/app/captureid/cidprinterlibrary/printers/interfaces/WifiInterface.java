/*
 * Wi-Fi connection whose disconnect does nothing and throws nothing.
 */
package app.captureid.cidprinterlibrary.printers.interfaces;

import java.io.IOException;

public class WifiInterface extends Interface{
    @Override
    public void disconnect() throws IOException {

    }
}
