/*
 * Exercises MatchView rendering through TestGame.frame, which runs camera updates and then draws
 * one 240x320 frame whose pixels are masked to 0xRRGGBB. The match is loaded once for the class,
 * and the tests share static game state, so each test sets the fields it needs and puts back the
 * ones that would disturb later tests. The checks read pixel colours at projected screen points,
 * count pixels of a colour inside rectangles, and compare MenuScreen's screen id, params and text
 * arguments after panels, replays and dialogs are triggered.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MatchViewTest
{
    @BeforeClass
    public static void load()
    {
        TestGame.loadMatch();
    }

    /**
     * Before each test: open play with the ball at the centre spot, then 40 camera updates so the
     * camera has moved onto the ball before any frame is checked.
     */
    @Before
    public void openPlay()
    {
        PlayerState.phase = 2;
        PlayerState.subPhase = 0;
        PlayerState.matchMode = 0;
        SquadData.ball[0] = 8471;
        SquadData.ball[1] = 16007;
        TestGame.frame(40);
    }

    /** Colour of the middle pixel of a sheet's frame in its own palette. */
    private static int colour(String sheet, int frame)
    {
        // Takes the image of the sheet's first set and samples its centre pixel; the alpha byte is
        // masked off so the value can be compared with frame() output.
        javax.microedition.lcdui.Image image = Sprite.load(sheet).images[0][frame];
        int rgb[] = new int[1];
        image.getRGB(rgb, 0, 1, image.getWidth() >> 1, image.getHeight() >> 1, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Bounds are half-open, so (0, 0, 240, 32) covers the top 32 rows, 7680 pixels, of a 240-wide
     * frame.
     */
    private static int count(int rgb[], int colour, int x0, int y0, int x1, int y1)
    {
        int n = 0;
        for(int y = y0; y < y1; y++)
            for(int x = x0; x < x1; x++)
                if(rgb[y * 240 + x] == colour)
                    n++;
        return n;
    }

    @Test
    public void thePitchBufferRedrawsWhatACameraMoveUncovers()
    {
        // frame(0) draws with no camera update, so the hand-set camera stays put. A small move of
        // 40 by 24 px redraws only the uncovered strips; the whole-buffer redraw at the same
        // position must give identical pixels.
        int x = MatchView.cameraX;
        int y = MatchView.cameraY;
        MatchView.cameraX = x + 40;
        MatchView.cameraY = y + 24;
        int moved[] = TestGame.frame(0);
        // A jump of more than 8 tiles redraws the whole buffer.
        MatchView.cameraX = x + 600;
        TestGame.frame(0);
        MatchView.cameraX = x + 40;
        int redrawn[] = TestGame.frame(0);
        assertArrayEquals(redrawn, moved);
    }

    @Test
    public void theCrowdBandAboveTheMapTakesTheKitColours()
    {
        // A camera y of -256 shows the band above the map, so the top 32 rows hold more than 100
        // pixels of each kit colour.
        MatchView.cameraY = -256;
        int rgb[] = TestGame.frame(0);
        assertTrue(count(rgb, 0xd02020, 0, 0, 240, 32) > 100);
        assertTrue(count(rgb, 0x2040d0, 0, 0, 240, 32) > 100);
    }

    @Test
    public void playersAreDrawnBackToFrontInTheirKitsAndAnimate()
    {
        // Player 6 of each team is placed 150 world units apart on the same y; the first assertion
        // requires b to land lower on screen, but by less than 12 px.
        int a[] = SquadData.players[0][6];
        int b[] = SquadData.players[1][6];
        a[0] = 8000;
        a[1] = 16800;
        b[0] = 8150;
        b[1] = 16800;
        int rgb[] = TestGame.frame(1);
        int pa[] = TestGame.screen(a[0], a[1], 0);
        int pb[] = TestGame.screen(b[0], b[1], 0);
        assertTrue(pb[1] > pa[1] && pb[1] - pa[1] < 12);
        // b is lower on screen, so in front: its shirt covers a's shorts and legs.
        assertEquals(0x2040d0, rgb[(pb[1] - 20) * 240 + pb[0]]);
        // At x 8300 the two figures no longer overlap, so 20 px above a's feet its own shirt
        // colour shows.
        a[0] = 8300;
        rgb = TestGame.frame(1);
        pa = TestGame.screen(a[0], a[1], 0);
        assertEquals(0xd02020, rgb[(pa[1] - 20) * 240 + pa[0]]);
        // The ball with its shadow at the centre spot.
        int ball[] = TestGame.screen(8471, 16007, 0);
        // Checks white ball pixels in a 9 by 9 box around the ball's projection, and pixels of the
        // colour sampled from frame 64 of the shadows sheet just around it.
        assertTrue(count(rgb, 0xffffff, ball[0] - 4, ball[1] - 6, ball[0] + 5, ball[1] + 3) > 10);
        assertTrue(count(rgb, colour("/shadows.spr", 64), ball[0] - 6, ball[1] - 4, ball[0] + 4, ball[1] + 2) > 3);

        // Animation 2 loops (2 frames of 2 ticks); animation 16 holds its last tick.
        a[51] = 2;
        // a[50] is the tick and a[51] the animation, as these assertions read them: 4 advances of
        // the 2-frame, 2-tick loop are one full cycle, so the tick is back at 0.
        a[50] = 0;
        for(int i = 0; i < 4; i++)
            MatchView.advanceAnimation(a);
        assertEquals(0, a[50]);
        a[51] = 16;
        for(int i = 0; i < 9; i++)
            MatchView.advanceAnimation(a);
        assertEquals(5, a[50]);
        // Puts the animation back to 0 so later frames draw player 6 as before.
        a[51] = 0;

        // The linesman set up at kick-off is drawn as an outfield figure in the human team's kit.
        SquadData.ball[0] = 16000;
        // The 80 updates move the camera towards x 16000, so the point (16942, 16007) is in view.
        rgb = TestGame.frame(80);
        int l[] = TestGame.screen(16942, 16007, 0);
        assertEquals(0xd02020, rgb[(l[1] - 20) * 240 + l[0]]);
    }

    @Test
    public void hudShowsScoreClockCardsEventsAndTheGoalBanner()
    {
        // Team 0's field 6, the clock at 12:34 and controlled[43] are changed between two frames;
        // more than 20 pixels in x 40 to 130, y 5 to 25 must differ, and card frame 1 must show
        // near the bottom.
        int before[] = TestGame.frame(1);
        SquadData.teams[0][6] = 3;
        PlayerState.minutes = 12;
        PlayerState.seconds = 34;
        SquadData.controlled[43] = 1;
        int after[] = TestGame.frame(1);
        int changed = 0;
        for(int x = 40; x < 130; x++)
            for(int y = 5; y < 25; y++)
                if(before[y * 240 + x] != after[y * 240 + x])
                    changed++;
        assertTrue(changed > 20);
        assertTrue(count(after, colour("/mcards.spr", 1), 80, 280, 125, 310) > 10);
        SquadData.controlled[43] = 0;
        SquadData.teams[0][6] = 0;

        // Phase 4 with event 64 must draw more than 20 pixels of 0xffe040; phase 1 with subPhase
        // 512 then draws the goal banner.
        PlayerState.phase = 4;
        PlayerState.event = 64;
        assertTrue(TestGame.count(TestGame.frame(1), 0xffe040) > 20);
        PlayerState.phase = 1;
        PlayerState.subPhase = 512;
        // ball[14] holds a player index shifted left by one with the team in the low bit, as its
        // use further on shows: 10 << 1 is player 10 of team 0.
        SquadData.ball[14] = 10 << 1;
        int banner[] = TestGame.frame(1);
        assertTrue(TestGame.count(banner, colour("/goal.spr", 0)) > 200);
        // Particles fly off the banner, fading from white by 0x110022 every 4 ticks.
        int next[] = TestGame.frame(1);
        // For k 1 to 4 the colours are 0xeeffdd, 0xddffbb, 0xccff99 and 0xbbff77.
        int fading = 0;
        for(int k = 1; k < 5; k++)
            fading += TestGame.count(next, 0xffffff - 0x110022 * k);
        assertTrue(fading > 0);
    }

    @Test
    public void replayPlaysTheRecordedFramesBackWithItsControls()
    {
        // Enough frames to fill the ring, each with its own camera position.
        int cams[] = new int[120];
        // Each frame moves the ball 125 units down and takes one update, so cams[i] is the camera
        // x of the i-th recorded frame; indexOf then maps a replayed camera x back to its
        // recording index.
        for(int i = 0; i < cams.length; i++)
        {
            SquadData.ball[1] = 16007 + i * 125;
            TestGame.frame(1);
            cams[i] = MatchView.cameraX;
        }
        java.util.List<Integer> order = new java.util.ArrayList<Integer>();
        for(int c : cams)
            order.add(c);
        // In replay the first frame shows a recorded camera x and the next frame keeps it, so the
        // replay is paused on that frame.
        PlayerState.phase = 131072;
        MatchView.setReplayMode(true);
        int rgb[] = TestGame.frame(1);
        int first = order.indexOf(MatchView.cameraX);
        assertTrue(first >= 0);
        TestGame.frame(1);
        assertEquals(first, order.indexOf(MatchView.cameraX));
        // 5 toggles play: frames then follow one another.
        SoundPlayer.keys = 0x10;
        // After two frames the index has moved on by one, and each further frame moves it by one
        // more.
        TestGame.frame(1);
        TestGame.frame(1);
        assertEquals(first + 1, order.indexOf(MatchView.cameraX));
        TestGame.frame(1);
        assertEquals(first + 2, order.indexOf(MatchView.cameraX));
        // Forward and rewind step whole frames.
        MatchView.forwardRequest = true;
        TestGame.frame(1);
        int stepped = order.indexOf(MatchView.cameraX);
        TestGame.frame(1);
        assertTrue(order.indexOf(MatchView.cameraX) > stepped);
        MatchView.rewindRequest = true;
        TestGame.frame(1);
        int back = order.indexOf(MatchView.cameraX);
        TestGame.frame(1);
        assertTrue(order.indexOf(MatchView.cameraX) < back);
        // Restart goes back to the oldest frame.
        SoundPlayer.keys = 0x40;
        TestGame.frame(1);
        TestGame.frame(1);
        assertEquals(first, order.indexOf(MatchView.cameraX));
        // The replay HUD: white title, clock and progress bar in the panel at the bottom.
        assertTrue(count(rgb, 0xffffff, 6, 260, 234, 303) > 50);
        // Leaves replay and returns to open play; replayActive must then read false.
        MatchView.setReplayMode(false);
        PlayerState.phase = 2;
        assertFalse(MatchView.replayActive);
    }

    @Test
    public void commentaryPanelsAndTheManager()
    {
        // In match mode 2 the commentary call opens no panel with message 403; in mode 0 with team
        // 0's field 6 at 2 it opens screen 7 with 403 and "2" as the third text argument.
        PlayerState.matchMode = 2;
        MatchView.showCommentary(true, 1);
        TestGame.frame(1);
        assertNotEquals(403, MenuScreen.params[0]);
        PlayerState.matchMode = 0;
        SquadData.teams[0][6] = 2;
        MatchView.showCommentary(true, 1);
        TestGame.frame(1);
        assertEquals(7, MenuScreen.screenId);
        assertEquals(403, MenuScreen.params[0]);
        assertEquals("2", MenuScreen.textArgs[0][2].toString());
        SquadData.teams[0][6] = 0;
        // Waits up to 300 frames for panel phase 5 so the panel has closed before the next one
        // opens.
        for(int i = 0; i < 300 && MatchView.panelPhase != 5; i++)
            TestGame.frame(1);

        // The ball owner is named from his own team's names by his name index.
        SquadData.ball[14] = 3 << 1 | 1;
        // Owner is player 3 of team 1; his name index, field 13, set to 5 must give "Adeyemi", and
        // is set back to 3 afterwards.
        SquadData.players[1][3][13] = 5;
        MatchView.showManagerReaction(2);
        assertEquals("Adeyemi", MenuScreen.textArgs[0][1].toString());
        SquadData.players[1][3][13] = 3;
        SquadData.ball[14] = 10 << 1;
        assertEquals(8, MenuScreen.screenId);
        // The manager reaction opens screen 8 with a message id from 499 to 502.
        assertTrue(MenuScreen.params[0] >= 499 && MenuScreen.params[0] < 503);
        int rgb[] = null;
        // Up to 14 frames for the panel to reach phase 2; the frame after it must show more than
        // 100 pixels of manager frames 8 and 9 in the strip x 30 to 90.
        for(int i = 0; i < 14 && MatchView.panelPhase != 2; i++)
            rgb = TestGame.frame(1);
        rgb = TestGame.frame(1);
        int manager = 0;
        for(int f = 8; f < 10; f++)
            manager += count(rgb, colour("/manager.spr", f), 30, 0, 90, 320);
        assertTrue(manager > 100);
        for(int i = 0; i < 300 && MatchView.panelPhase != 5; i++)
            TestGame.frame(1);

        // A formation line lists its players; line 3 lists line 4 too.
        MatchView.showFormationLine(0, 3);
        assertEquals(388, MenuScreen.params[0]);
        assertTrue(MenuScreen.textArgs[0][1].toString().indexOf("Castell") >= 0);
    }

    @Test
    public void modeFiveDialogs()
    {
        // Match mode 5 shows a dialog chosen by ModeState.state: state 1 with value 77 gives
        // dialog argument 578, state 4 gives 508, and state 6 switches to screen 14.
        PlayerState.matchMode = 5;
        ModeState.state = 1;
        ModeState.value = 77;
        TestGame.frame(1);
        assertEquals(5, MenuScreen.screenId);
        assertEquals(578, MenuScreen.dialogArgs[2]);
        ModeState.state = 4;
        TestGame.frame(1);
        assertEquals(508, MenuScreen.dialogArgs[2]);
        ModeState.state = 6;
        TestGame.frame(1);
        assertEquals(14, MenuScreen.screenId);
        // Resets the mode and state so other tests run in normal play.
        PlayerState.matchMode = 0;
        ModeState.state = 0;
    }
}
