package discovery;

/** Stand-in for a cast device found on the network (devices are not rebuilt here). */
public class CastDevice {
    private final String friendlyName;
    private final String type;

    public CastDevice(String friendlyName, String type) {
        this.friendlyName = friendlyName;
        this.type = type;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /** "Chromecast", "Roku" or another type. */
    public String getType() {
        return type;
    }
}
