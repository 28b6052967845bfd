import javax.microedition.midlet.MIDlet;

/**
 * Settings of the running MIDlet.
 */
public final class AppSettings {
    public AppConfig config;

    public AppSettings(MIDlet midlet) {
        config = new AppConfig(midlet);
    }
}
