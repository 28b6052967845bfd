/*
 * Checks PlatformCheck.isS60 against the sw_platform application property, read through a stub
 * MicroEmulator, for S60 in either case, another platform, an absent property and null settings.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class PlatformCheckTest {
    private final Hashtable<String, String> props = new Hashtable<String, String>();

    /**
     * MIDlet.getAppProperty is final and asks MIDletBridge's emulator, so a stub emulator answers
     * from props. The MIDlet constructor needs no emulator.
     */
    @Before
    public void installEmulator() {
        // The proxy answers getAppProperty from props and returns null for every other call.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MicroEmulator.class },
                (proxy, m, args) -> "getAppProperty".equals(m.getName()) ? props.get(args[0]) : null));
    }

    @After
    public void removeEmulator() {
        MIDletBridge.setMicroEmulator(null);
    }

    /**
     * With null nothing is put, so the property is absent; JUnit gives each test a new instance,
     * so props starts empty.
     */
    private boolean isS60(String platform) {
        if (platform != null) {
            props.put("sw_platform", platform);
        }
        MIDlet midlet = new MIDlet() {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean unconditional) {}
        };
        return PlatformCheck.isS60(new AppSettings(midlet));
    }

    @Test
    public void s60InAnyCase() {
        assertTrue(isS60("S60"));
        assertTrue(isS60("s60"));
    }

    @Test
    public void otherPlatform() {
        assertFalse(isS60("WM"));
    }

    @Test
    public void absentProperty() {
        assertFalse(isS60(null));
    }

    @Test
    public void nullSettings() {
        assertFalse(PlatformCheck.isS60(null));
    }
}
