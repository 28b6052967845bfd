import javax.microedition.midlet.MIDlet;

/**
 * Application properties as declared in the JAD or the jar manifest.
 */
public final class AppConfig {
    private final MIDlet midlet;

    public AppConfig(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Returns the application property of the given name, or null if it is not declared.
     */
    public String getValue(String key) {
        return midlet.getAppProperty(key);
    }
}
