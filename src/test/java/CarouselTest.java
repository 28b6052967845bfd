/*
 * Each test builds a MoreGamesScreen from MoreGames-* properties and drives it through press,
 * which sets key bits and runs handleKeys. It then checks selectedIndex, state, private CardScreen
 * fields read by reflection, the URLs recorded by the stub and painted pixels. As the tests use
 * them, 1 is fire, 2 back, 4 the left soft key, 8 a focus move, and 32 and 64 browse backwards and
 * forwards with wrap-around. installEmulator runs before each test and restoreEmulator after it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The more-games carousel (CardScreen through MoreGamesScreen): a stub emulator answers
 * getAppProperty from props and records the URLs passed to platformRequest.
 */
public class CarouselTest
{
    /**
     * JUnit makes a new instance for each test, so props and requests start empty every time.
     */
    private final Hashtable<String, String> props = new Hashtable<String, String>();
    private final Vector<String> requests = new Vector<String>();
    private MicroEmulator realEmulator;

    @Before
    public void installEmulator()
    {
        // Font and Image need the device, so the real emulator starts first.
        TestGame.startEmulator();
        // Keeping the real emulator lets restoreEmulator put it back, so later tests do not run
        // against this stub.
        realEmulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MicroEmulator.class }, (proxy, m, args) -> {
                    // Hashtable.get answers null for a property that was never put, so an absent
                    // key reads as unset.
                    if("getAppProperty".equals(m.getName()))
                        return props.get(args[0]);
                    if("platformRequest".equals(m.getName()))
                    {
                        requests.addElement((String)args[0]);
                        return Boolean.FALSE;
                    }
                    return null;
                }));
    }

    @After
    public void restoreEmulator()
    {
        MIDletBridge.setMicroEmulator(realEmulator);
    }

    private MoreGamesScreen screen(String mode, String items, String... leftRight)
    {
        props.put("MoreGames-Mode", mode);
        props.put("MoreGames-Items", items);
        for(int i = 0; i < leftRight.length; i += 2)
        {
            if(leftRight[i] != null)
                props.put("MoreGames-Left-" + (i >> 1), leftRight[i]);
            if(leftRight[i + 1] != null)
                props.put("MoreGames-Right-" + (i >> 1), leftRight[i + 1]);
        }
        // The MIDlet does nothing and only serves as the constructor argument.
        MIDlet midlet = new MIDlet() {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean unconditional) {}
        };
        return new MoreGamesScreen(midlet);
    }

    private static void press(CardScreen s, int bits)
    {
        s.keys = (byte)bits;
        s.handleKeys();
        // handleKeys must consume the bits, so a second press starts from zero.
        assertEquals("keys are cleared", 0, s.keys);
    }

    /** Paints the screen into a 240x320 image and returns its pixels (0xRRGGBB). */
    private static int[] paint(CardScreen s)
    {
        Image image = Image.createImage(240, 320);
        s.paint(image.getGraphics());
        int rgb[] = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for(int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xffffff;
        return rgb;
    }

    private static Object field(CardScreen s, String name) throws Exception
    {
        // getDeclaredField searches only CardScreen itself, so these fields must be declared there
        // and not in MoreGamesScreen.
        Field f = CardScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(s);
    }

    @Test
    public void browsingWrapsBothWays()
    {
        MoreGamesScreen s = screen("2", "0,1,2", "http://l0", "http://r0", "http://l1", "http://r1", "http://l2", "http://r2");
        assertEquals(0, s.selectedIndex);
        paint(s);
        // Going back from item 0 wraps to item 2, and the next forward press wraps from 2 to 0;
        // the final two presses go 1, 2, 0.
        press(s, 32);
        assertEquals(2, s.selectedIndex);
        paint(s);
        press(s, 64);
        assertEquals(0, s.selectedIndex);
        press(s, 64);
        assertEquals(1, s.selectedIndex);
        press(s, 64);
        press(s, 64);
        assertEquals(0, s.selectedIndex);
        assertEquals(0, s.state);
    }

    @Test
    public void mode2ShowsOnlyTheButtonsWithUrls() throws Exception
    {
        // Item 0 has only a right URL, item 1 none.
        MoreGamesScreen s = screen("2", "0,1", "", "http://r0", null, null);
        // Item 0's left URL is empty, so its button is hidden and focus starts on the right
        // button, index 1.
        assertEquals(Boolean.FALSE, field(s, "showLeftButton"));
        assertEquals(1, field(s, "focusIndex"));
        press(s, 8);
        assertEquals("focus cannot move to a hidden button", 1, field(s, "focusIndex"));
        // Fire on the focused right button moves to state 1; fire again requests that button's
        // URL.
        press(s, 1);
        assertEquals(1, s.state);
        paint(s);
        press(s, 1);
        assertEquals(1, requests.size());
        assertEquals("http://r0", requests.elementAt(0));

        press(s, 2);
        assertEquals(0, s.state);
        press(s, 64);
        assertEquals(1, s.selectedIndex);
        // Item 1 has no URLs, so focus goes to index 2, beyond both buttons, and neither fire nor
        // the left soft key leaves the list.
        assertEquals(2, field(s, "focusIndex"));
        assertNull("no select soft key", field(s, "leftSoftKey"));
        int rgb[] = paint(s);
        assertEquals("no button is drawn", 0, buttonPixels(s, rgb));
        press(s, 1);
        press(s, 4);
        assertEquals(0, s.state);
        assertEquals(1, requests.size());
    }

    /**
     * Pixels in the button colour below the item text, where only the buttons are drawn (the hint
     * bar and the arrows share the colour but lie above).
     */
    private static int buttonPixels(CardScreen s, int rgb[]) throws Exception
    {
        int n = 0;
        // Scanning starts at row textY, so only pixels from the item text downwards are counted.
        for(int i = (Integer)field(s, "textY") * 240; i < rgb.length; i++)
            if(rgb[i] == 0x004D8F)
                n++;
        return n;
    }

    @Test
    public void leftButtonConfirmsItsUrlAndBackReturnsToTheList() throws Exception
    {
        MoreGamesScreen s = screen("2", "0,1,2", "http://l0", "http://r0", "http://l1", "http://r1", "http://l2", "http://r2");
        press(s, 64);
        // Item 1 has a left URL, so focus lands on the left button, index 0.
        assertEquals(0, field(s, "focusIndex"));
        press(s, 4);
        assertEquals(1, s.state);
        paint(s);
        press(s, 2);
        assertEquals(0, s.state);
        assertTrue(requests.isEmpty());
        assertTrue("the buttons are drawn", buttonPixels(s, paint(s)) > 0);

        press(s, 1);
        assertEquals(1, s.state);
        // The left soft key, labelled Yes, opens the link as fire does.
        press(s, 4);
        assertEquals(1, requests.size());
        assertEquals("http://l1", requests.elementAt(0));
    }

    @Test
    public void mode1RightButtonOpensTheTextPage() throws Exception
    {
        MoreGamesScreen s = screen("1", "0,1", "http://l0", "http://r0", "http://l1", "http://r1");
        // In mode 1 the left button stays hidden even though item 0 has a left URL. Fire on the
        // right button opens state 2, which has no select soft key and ignores fire; only back
        // returns to the list.
        assertEquals(Boolean.FALSE, field(s, "showLeftButton"));
        assertEquals(1, field(s, "focusIndex"));
        press(s, 1);
        assertEquals(2, s.state);
        assertNull(field(s, "leftSoftKey"));
        paint(s);
        press(s, 1);
        assertEquals(2, s.state);
        press(s, 2);
        assertEquals(0, s.state);
        paint(s);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void backInTheListClearsActive()
    {
        MoreGamesScreen s = screen("2", "0,1,2", "http://l0", "http://r0", "http://l1", "http://r1", "http://l2", "http://r2");
        // Back in state 0 is the only input, so it alone clears active.
        s.active = true;
        press(s, 2);
        assertFalse(s.active);
        assertEquals(0, s.state);
    }
}
