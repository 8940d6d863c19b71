/*
 * Lazily creates one shared instance on the first getInstance call and exposes its discovered
 * HashMap, which starts empty.
 */
package app.captureid.mask.bravo;

import java.util.HashMap;

public final class DiscoveredDevices {
    public static DiscoveredDevices instance;

    public final HashMap discovered = new HashMap<>();

    public static DiscoveredDevices getInstance() {
        if (instance == null) {
            instance = new DiscoveredDevices();
        }
        return instance;
    }
}
