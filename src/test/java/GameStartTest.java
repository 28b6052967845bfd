/*
 * Runs the whole game under a headless emulator: it waits for GameCanvas.gameState 1 with no error
 * and for the camera to settle. It then stops the canvas, paints one frame itself and checks the
 * halfway line, both shirt colours and the score bar's first pixel. Last, the star key must start
 * a replay (phase 131072) and key -7 end it (phase 2).
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameStartTest
{
    @Test
    public void midletLoadsTheMatchDrawsItAndRunsAReplayFromTheKeys() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        // The system class loader makes the MIDlet share this test's classes, so their static
        // fields such as GameCanvas.gameState can be read here; the device gives a 240x320 screen.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--device", "phone240x320/device.xml", "--propertiesjad", "matchgame.jad", "GameMidlet" });
        // Polls every 100 ms for at most 100 tries, about 10 seconds.
        for(int i = 0; i < 100 && GameCanvas.gameState != 1; i++)
            Thread.sleep(100);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(0, GameCanvas.errorCode);
        GameCanvas canvas = (GameCanvas)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        // The camera closes on the ball a part of the gap each frame; wait until it has settled.
        for(int i = 0, last = -1; i < 100 && MatchView.cameraX != last; i++)
        {
            // The loop ends once cameraX is unchanged across a 200 ms wait, or after 100 waits.
            last = MatchView.cameraX;
            Thread.sleep(200);
        }
        canvas.stop();
        Thread.sleep(300);

        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        int rgb[] = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        // The halfway line (every point with y 16007 lands on map x 1114) in the line colour.
        int lineX = 1114 - MatchView.cameraX;
        int line = 0;
        // More than 100 of the 240 rows from 60 to 299 must hold the line colour.
        for(int y = 60; y < 300; y++)
            if((rgb[y * 240 + lineX] & 0xffffff) == 12249238)
                line++;
        assertTrue("halfway line pixels " + line, line > 100);
        // Each team's shirt colour, on the shirt of a player on screen.
        int shirts[] = { 0xd02020, 0x2040d0 };
        for(int team = 0; team < 2; team++)
        {
            boolean seen = false;
            for(int p = 1; p < 11; p++)
            {
                // Players 1 to 10 are tried; the pixel one left of and 17 above each projected
                // foot point is checked, and one match per team is enough.
                int pos[] = TestGame.screen(SquadData.players[team][p][0], SquadData.players[team][p][1], 0);
                int x = pos[0] - 1;
                int y = pos[1] - 17;
                if(x >= 0 && x < 240 && y >= 0 && y < 320 && (rgb[y * 240 + x] & 0xffffff) == shirts[team])
                    seen = true;
            }
            assertTrue("team " + team + " shirt", seen);
        }
        // The score bar's placeholder colour at its left end.
        Image bar = ResourceStore.loadImage("/score.png");
        int barRgb[] = new int[1];
        bar.getRGB(barRgb, 0, 1, 0, 0, 1, 1);
        // Screen pixel (13, 12) must equal score.png's top-left pixel.
        assertEquals(barRgb[0] & 0xffffff, rgb[12 * 240 + 13] & 0xffffff);

        // The star key starts a replay and sets phase 131072; key code -7 ends it and restores
        // phase 2.
        canvas.keyPressed(Canvas.KEY_STAR);
        assertTrue(MatchView.replayActive);
        assertEquals(131072, PlayerState.phase);
        canvas.keyPressed(-7);
        assertFalse(MatchView.replayActive);
        assertEquals(2, PlayerState.phase);
    }
}
