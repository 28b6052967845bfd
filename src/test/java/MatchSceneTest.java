import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ambience (rain, mud, skid marks, confetti), landscape modes, free and reload, and the lineup
 * panel, on frames of the match at kick-off.
 */
public class MatchSceneTest
{
    static final int RAIN[] = { 0x666666, 0x888888, 0xaaaaaa, 0xcccccc, 0x589018, 0x78a048, 0x98b078, 0xb8c0a8,
        0x78c028, 0x98d058, 0xb8e088, 0xd8f0b8 };
    /** mudleftpal.bin entries 1; skidmarkspal.bin palettes 0 (marks below map row 96) and 1, for weather 1. */
    static final int MUD_WET = 0x644628, MUD_DRY = 0x50371e, SKID_LOW = 0x5a3c1e, SKID_HIGH = 0x3c2814;

    @BeforeClass
    public static void load()
    {
        TestGame.loadMatch();
    }

    /** Upright, dry, phase 2, ball on the centre spot, freshly loaded, camera settled. */
    @Before
    public void reset()
    {
        PlayerState.phase = 2;
        PlayerState.subPhase = 0;
        SquadData.ball[0] = 8471;
        SquadData.ball[1] = 16007;
        reload(0, 0);
        TestGame.frame(40);
    }

    static void reload(int weather, int screenMode)
    {
        MatchView.weather = weather;
        MatchView.screenMode = screenMode;
        MatchView.releaseSprites();
        for(int stage = 0; stage <= 6; stage++)
            MatchView.loadStage(stage);
        assertEquals(0, GameCanvas.errorCode);
    }

    static int count(int rgb[], int colours[])
    {
        int n = 0;
        for(int c : colours)
            n += TestGame.count(rgb, c);
        return n;
    }

    /** Pixels of a colour in the rectangle x0..x1, y0..y1 (inclusive, clipped to the frame). */
    static int count(int rgb[], int colour, int x0, int y0, int x1, int y1)
    {
        int n = 0;
        for(int y = Math.max(0, y0); y <= Math.min(319, y1); y++)
            for(int x = Math.max(0, x0); x <= Math.min(239, x1); x++)
                if(rgb[y * 240 + x] == colour)
                    n++;
        return n;
    }

    @Test
    public void rainAndMudFollowTeamSide()
    {
        int dry[] = TestGame.frame(1);
        assertEquals(0, count(dry, RAIN));
        assertTrue(TestGame.count(dry, MUD_DRY) > 0);
        assertEquals(0, TestGame.count(dry, MUD_WET));
        reload(1, 0);
        TestGame.frame(1);
        int wet[] = TestGame.frame(3);
        assertTrue("rain pixels " + count(wet, RAIN), count(wet, RAIN) > 50);
        assertTrue(TestGame.count(wet, MUD_WET) > 0);
        assertEquals(0, TestGame.count(wet, MUD_DRY));
    }

    /** World x on the halfway line (y 16007) whose projected map row first reaches row. */
    static int xAtRow(int row)
    {
        int x = 0;
        for(MatchView.projectWorld(x, 16007, 0); MatchView.projected[1] < row; MatchView.projectWorld(x, 16007, 0))
            x += 10;
        return x;
    }

    static int skidAt(int rgb[], int x)
    {
        int p[] = TestGame.screen(x, 16007, 0);
        return count(rgb, SKID_LOW, p[0] - 7, p[1] - 7, p[0] + 7, p[1] + 7);
    }

    @Test
    public void skidMarksAreRefusedNearRow96AndWrapAfter16()
    {
        reload(1, 0);
        SquadData.ball[0] = 0;
        int rgb[] = TestGame.frame(40);
        assertEquals(0, TestGame.count(rgb, SKID_LOW) + TestGame.count(rgb, SKID_HIGH));
        int player[] = new int[55];
        player[1] = 16007;
        // Refused within 16 px of map row 96 (rows 80 to 112): these rows are on screen.
        player[0] = xAtRow(82);
        MatchView.addSkidmark(player);
        player[0] = xAtRow(110);
        MatchView.addSkidmark(player);
        int p[] = TestGame.screen(xAtRow(82), 16007, 0);
        assertTrue("row 82 at screen y " + p[1], p[1] > 20 && p[1] < 240);
        rgb = TestGame.frame(0);
        assertEquals(0, TestGame.count(rgb, SKID_LOW) + TestGame.count(rgb, SKID_HIGH));
        int first = player[0] = xAtRow(200);
        MatchView.addSkidmark(player);
        rgb = TestGame.frame(0);
        assertTrue("mark pixels " + skidAt(rgb, first), skidAt(rgb, first) > 150);
        int other = player[0] = xAtRow(140);
        // The ring holds 16 marks: the 16th mark after the first overwrites it.
        for(int i = 0; i < 15; i++)
            MatchView.addSkidmark(player);
        assertTrue(skidAt(TestGame.frame(0), first) > 150);
        MatchView.addSkidmark(player);
        rgb = TestGame.frame(0);
        assertEquals(0, skidAt(rgb, first));
        assertTrue(skidAt(rgb, other) > 150);
    }

    static boolean confettiColour(int c)
    {
        for(int r = 64; r <= 256; r += 64)
            for(int g = 64; g <= 256; g += 64)
                for(int b = 64; b <= 256; b += 64)
                {
                    int base = r << 16 | g << 8 | b;
                    if((base & 0xffffff) == c || (base + 0x333333 & 0xffffff) == c)
                        return true;
                }
        return false;
    }

    static int confetti(int rgb[])
    {
        int n = 0;
        for(int c : rgb)
            if(confettiColour(c))
                n++;
        return n;
    }

    @Test
    public void confettiOnlyInPhase1SubPhases4096And1()
    {
        PlayerState.subPhase = 4096;
        assertEquals(0, confetti(TestGame.frame(0)));
        PlayerState.phase = 1;
        assertTrue(confetti(TestGame.frame(0)) > 0);
        PlayerState.subPhase = 1;
        assertTrue(confetti(TestGame.frame(0)) > 0);
        PlayerState.subPhase = 4;
        assertEquals(0, confetti(TestGame.frame(0)));
    }

    @Test
    public void landscapeModesDrawTheFrameTurned()
    {
        // The ball and camera off the halfway line, so that the two modes place it apart.
        SquadData.ball[1] = 17000;
        int a[] = SquadData.players[0][6];
        a[0] = 8300;
        a[1] = 17000;
        for(int mode = 1; mode <= 2; mode++)
        {
            reload(0, mode);
            assertEquals(320, MatchView.screenW);
            assertEquals(240, MatchView.screenH);
            int rgb[] = TestGame.frame(40);
            // The halfway line, at logical x 1114 - cameraX, becomes a row.
            int lx = 1114 - MatchView.cameraX;
            int row = mode == 1 ? lx : 320 - lx;
            assertTrue("mode " + mode + " line at row " + row, row > 20 && row < 300 && Math.abs(row - 160) > 30);
            int line = count(rgb, 12249238, 0, row, 239, row);
            assertTrue("mode " + mode + " halfway line pixels " + line, line > 150);
            // The ball image (drawImageRegion), 7x7 at logical (x - 3, y - 5).
            int p[] = TestGame.screen(SquadData.ball[0], SquadData.ball[1], SquadData.ball[2]);
            int x = p[0] - 3, y = p[1] - 5;
            int bx = mode == 1 ? 240 - y - 7 : y, by = mode == 1 ? x : 320 - x - 7;
            int white = count(rgb, 0xffffff, bx, by, bx + 6, by + 6);
            assertTrue("mode " + mode + " ball pixels " + white, white >= 40);
            // A player's shirt, 20 px above its feet, turns with the frame.
            p = TestGame.screen(a[0], a[1], 0);
            int shirt = mode == 1 ? (p[0] * 240 + 239 - (p[1] - 20)) : ((319 - p[0]) * 240 + p[1] - 20);
            assertEquals("mode " + mode + " shirt", 0xd02020, rgb[shirt]);
        }
    }

    @Test
    public void releaseAndReloadDrawsTheSameFrame()
    {
        int before[] = TestGame.frame(1);
        reload(0, 0);
        int after[] = TestGame.frame(1);
        assertArrayEquals(before, after);
        // and the pitch buffer was redrawn: mostly dry-pitch grass (grasspal.bin palette 2).
        byte pal[] = ResourceStore.readFile("/grasspal.bin");
        int at = 8 + 2 * (pal[4] & 0xff | (pal[5] & 0xff) << 8), grass = 0;
        for(int k = 0; k < 4; k++, at += 3)
            grass += TestGame.count(after, (pal[at] & 0xff) << 16 | (pal[at + 1] & 0xff) << 8 | pal[at + 2] & 0xff);
        assertTrue("grass pixels " + grass, grass > 240 * 320 / 2);
    }

    @Test
    public void lineupPanelShowsTitleBarAndFormation()
    {
        PlayerState.phase = 1;
        PlayerState.subPhase = 2;
        PlayerState.period = 0;
        PlayerState.selectedTeam = 0;
        PlayerState.selectedLine = 1;
        int rgb[] = TestGame.frame(1);
        int bar = count(rgb, 16128, 22, 29, 216, 52);
        assertTrue("title bar pixels " + bar, bar > 195 * 24 / 2);
        int kit1 = count(rgb, MenuScreen.kitColours[0], 22, 53, 217, 53 + 163);
        int kit2 = count(rgb, MenuScreen.kitColours[1], 22, 53, 217, 53 + 163);
        assertTrue("kit colour 1 pixels " + kit1, kit1 > 5 * 300);
        assertTrue("kit colour 2 pixels " + kit2, kit2 > 3 * 300);
    }
}
