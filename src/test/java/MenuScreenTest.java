/*
 * Checks MenuScreen text lookup and message panels. getText fills a TextBuffer and returns its
 * length, 5 for "GOAL!", and placeholders are filled from textArgs and from numbers set with
 * setNumberArg. A message box opens screen 7 and a wipe that opens and then closes over the panel
 * rectangle.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuScreenTest
{
    @BeforeClass
    public static void load()
    {
        TestGame.loadMatch();
    }

    @Test
    public void listItemsAndPlaceholders()
    {
        TextBuffer out = new TextBuffer();
        assertEquals(5, MenuScreen.getText(out, 344, 16));
        assertEquals("GOAL!", out.toString());
        MenuScreen.textArgs[0][0] = new TextBuffer("Reds");
        MenuScreen.textArgs[0][1] = new TextBuffer("Blues");
        MenuScreen.setNumberArg(2, 3);
        MenuScreen.setNumberArg(3, 1);
        MenuScreen.getText(out, 403, 0);
        assertEquals("Reds 3 - 1 Blues", out.toString());
    }

    @Test
    public void aMessageBoxOpensAPanelThatTheWipeUncovers()
    {
        MenuScreen.textArgs[0][0] = new TextBuffer("Reds");
        MatchView.showMessageBox(500, 9);
        assertEquals(7, MenuScreen.screenId);
        // Message 500 with 9 is stored as 509.
        assertEquals(509, MenuScreen.params[0]);
        int rgb[] = null;
        // Up to 14 frames for the wipe to reach phase 2; when it is open it must match the panel's
        // top and height exactly.
        for(int i = 0; i < 14 && MatchView.panelPhase != 2; i++)
            rgb = TestGame.frame(1);
        assertEquals(2, MatchView.panelPhase);
        rgb = TestGame.frame(0);
        assertEquals(MenuScreen.panelRect[1], MatchView.wipeTop);
        assertEquals(MenuScreen.panelRect[3], MatchView.wipeHeight);
        int inside = 0;
        int text = 0;
        // Counts panel background and white text pixels within the panel rows, between x 10 and
        // 230.
        for(int y = MenuScreen.panelRect[1]; y < MenuScreen.panelRect[1] + MenuScreen.panelRect[3]; y++)
            for(int x = 10; x < 230; x++)
            {
                if(rgb[y * 240 + x] == 0x102040)
                    inside++;
                if(rgb[y * 240 + x] == 0xffffff)
                    text++;
            }
        assertTrue(inside > 1000);
        assertTrue(text > 20);
        // Closing: the panel is gone once the wipe is back in phase 5.
        for(int i = 0; i < 200 && MatchView.panelPhase != 5; i++)
            rgb = TestGame.frame(1);
        rgb = TestGame.frame(1);
        assertEquals(0, TestGame.count(rgb, 0x102040));
    }
}
