package discovery;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for finding cast devices on the network, a device host that is not rebuilt here. It
 * finds none by itself; a test's own call adds one.
 */
public final class DeviceDiscovery {
    private static final List<CastDevice> devices = new ArrayList<>();

    public static List<CastDevice> getDevices() {
        return devices;
    }
}
