/*
 * Abstract base for printer connections: each subclass must supply disconnect, and InterfaceType
 * numbers the transport kinds from 1 to 5.
 */
package app.captureid.cidprinterlibrary.printers.interfaces;

import java.io.IOException;

public abstract class Interface {

    public abstract void disconnect() throws IOException;

    public enum InterfaceType {
        BLUETOOTH(1),
        WIFI(2),
        LAN(3),
        SERIAL(4),
        PARALLEL(5);

        public final int value;
        InterfaceType(int val)
        {
            value = val;
        }


    }

}
