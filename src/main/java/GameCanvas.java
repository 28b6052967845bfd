/*
 * Runs the match on its own thread: run loads the match, then every 60 ms either feeds the
 * more-games carousel or updates the MatchView camera, and repaints. Loading first fills teams,
 * kits and kick-off positions from /teams.txt, then has MatchView build pitch lines and run its
 * load stages, with errorCode stopping the chain. Key events only set flags that the loop or other
 * classes read later: carousel.keys, SoundPlayer.keys and keysHeld, and MatchView's replay
 * requests. Pause and resume share gameState with the loop, parking the earlier state in
 * savedState while the state is 7.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Sets up the match at kick-off from /teams.txt, loads MatchView and runs its frame loop; opens the
 * more-games carousel on '#'. There is no match engine: nothing here moves players or the ball.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /** 0 loading, 1 playing, 7 paused (MatchView stops recording and hides the HUD). */
    public static int gameState;
    /** Set to 1 by MatchView when a load fails. */
    public static int errorCode;
    /** Updates since the last replay, so that a replay only starts over recorded frames. */
    private static int recordedFrames;
    private final MIDlet midlet;
    private Thread thread;
    private boolean running;
    private int savedState = 1;
    private CardScreen carousel;

    public GameCanvas(MIDlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public void start()
    {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop()
    {
        running = false;
    }

    public void pause()
    {
        // Without this guard a second pause would store 7 in savedState, and resume would then
        // leave the game paused.
        if(gameState != 7)
        {
            savedState = gameState;
            gameState = 7;
        }
    }

    public void resume()
    {
        if(gameState == 7)
            gameState = savedState;
    }

    protected void showNotify()
    {
        resume();
    }

    protected void hideNotify()
    {
        pause();
    }

    public void run()
    {
        loadMatch();
        // A pause during loading saved state 0, so the state to return to is rewritten to playing
        // instead.
        if(gameState != 7)
            gameState = 1;
        else
            savedState = 1;
        while(running)
        {
            // After a failed load nothing updates, but repainting goes on so paint keeps showing
            // the failure message.
            if(errorCode == 0)
                if(carousel != null && carousel.active)
                {
                    carousel.handleKeys();
                } else
                {
                    MatchView.updateCamera();
                    // Counts updates so that '*' can tell whether any frames exist to replay.
                    recordedFrames++;
                }
            repaint();
            // Waits for the pending paint to finish, so each update and its drawing alternate
            // before the sleep.
            serviceRepaints();
            try
            {
                Thread.sleep(60);
            }
            catch(InterruptedException e) { }
        }
    }

    protected void paint(Graphics g)
    {
        if(errorCode != 0 || gameState == 0)
        {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            g.drawString(errorCode != 0 ? "Loading failed" : "Loading...", getWidth() >> 1, getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
        } else
        if(carousel != null && carousel.active)
        {
            carousel.paint(g);
        } else
        {
            MatchView.renderFrame(g);
        }
    }

    protected void keyPressed(int key)
    {
        int action = getGameAction(key);
        if(carousel != null && carousel.active)
        {
            // Maps keys to carousel bits: fire 1, key code -7 2, key code -6 4, up 8, down 16,
            // left 32, right 64; any other key adds nothing.
            int bit = 0;
            if(action == LEFT)
                bit = 32;
            else
            if(action == RIGHT)
                bit = 64;
            else
            if(action == UP)
                bit = 8;
            else
            if(action == DOWN)
                bit = 16;
            else
            if(action == FIRE)
                bit = 1;
            else
            if(key == -6)
                bit = 4;
            else
            if(key == -7)
                bit = 2;
            // Bits accumulate here until carousel.handleKeys reads them on the loop thread.
            carousel.keys |= bit;
        } else
        if(!MatchView.replayActive)
        {
            // A replay starts only while playing, with no load error and at least one update since
            // the last replay ended.
            if(key == KEY_STAR && recordedFrames > 0 && errorCode == 0 && gameState == 1)
            {
                PlayerState.phase = 131072;
                MatchView.setReplayMode(true);
            } else
            if(key == KEY_POUND && errorCode == 0)
            {
                // The carousel is built on the first '#' press and kept; later presses reset its
                // state and re-lay out its selected item.
                if(carousel == null)
                    carousel = new MoreGamesScreen(midlet);
                carousel.state = 0;
                carousel.layoutItem(carousel.selectedIndex);
                carousel.active = true;
            }
        } else
        if(key == -7)
        {
            // Leaving the replay zeroes recordedFrames, so another replay needs fresh updates
            // first.
            MatchView.setReplayMode(false);
            PlayerState.phase = 2;
            recordedFrames = 0;
        } else
        if(key == -6)
        {
            SoundPlayer.keys |= 0x40;
        } else
        if(key == KEY_NUM5)
        {
            SoundPlayer.keys |= 0x10;
        } else
        {
            // Keys not handled above may be the rewind or forward key of the current screen mode.
            replayKey(key, true);
        }
    }

    protected void keyReleased(int key)
    {
        if(MatchView.replayActive)
            replayKey(key, false);
    }

    /**
     * Rewind and forward, labelled 4 and 6 upright, 2 and 8 in screen mode 1, 8 and 2 in mode 2,
     * act while held.
     */
    private static void replayKey(int key, boolean down)
    {
        int rewindKey = MatchView.screenMode == 1 ? KEY_NUM2 : MatchView.screenMode == 2 ? KEY_NUM8 : KEY_NUM4;
        int forwardKey = MatchView.screenMode == 1 ? KEY_NUM8 : MatchView.screenMode == 2 ? KEY_NUM2 : KEY_NUM6;
        // For example, in screen mode 1 KEY_NUM2 gives bit 1 (rewind) and KEY_NUM8 bit 2
        // (forward); in mode 0 it is KEY_NUM4 and KEY_NUM6.
        int bit = key == rewindKey ? 1 : key == forwardKey ? 2 : 0;
        if(bit == 0)
            return;
        if(down)
        {
            SoundPlayer.keys |= bit;
            SoundPlayer.keysHeld |= bit;
        } else
        {
            SoundPlayer.keys &= ~bit;
            SoundPlayer.keysHeld &= ~bit;
        }
        // Both MatchView flags follow the held state, so rewinding or forwarding lasts exactly
        // from press to release.
        if(bit == 1)
            MatchView.rewindRequest = MatchView.rewindPending = down;
        else
            MatchView.forwardRequest = MatchView.forwardPending = down;
    }

    /**
     * Sets up the match, then initPitchLines and loadStage 0 to 6, stopping where errorCode is set.
     */
    static void loadMatch()
    {
        errorCode = 0;
        try
        {
            setUpMatch();
        }
        catch(RuntimeException e)
        {
            // Parse errors and bad line numbers from setUpMatch end here; the stage loop then runs
            // no stage, though initPitchLines still does.
            errorCode = 1;
        }
        MatchView.initPitchLines();
        for(int stage = 0; stage <= 6 && errorCode == 0; stage++)
            MatchView.loadStage(stage);
    }

    /**
     * Two teams from /teams.txt: a line "name TAB short name TAB shirt colour TAB second colour",
     * then eleven "line TAB shirt TAB name" lines, lines in order from the keeper (line 0).
     */
    private static void setUpMatch()
    {
        // Read in the platform's default encoding, unlike texts.txt, which is decoded as UTF-8.
        String data = new String(ResourceStore.readFile("/teams.txt"));
        int pos = 0;
        for(int team = 0; team < 2; team++)
        {
            String fields[] = new String[4];
            pos = readLine(data, pos, fields);
            MenuScreen.teamNames[team] = new TextBuffer(fields[0]);
            MenuScreen.teamShortNames[team] = new TextBuffer(fields[1]);
            // Colours are hexadecimal, so "ff0000" parses to 0xff0000.
            int shirt = Integer.parseInt(fields[2], 16);
            int second = Integer.parseInt(fields[3], 16);
            MenuScreen.kitColours[team << 1] = shirt;
            MenuScreen.kitColours[(team << 1) + 1] = second;
            // Three slots take the shirt colour and two take the second colour.
            MatchView.kitSlots[team] = new int[] { shirt, shirt, shirt, second, second };
            SquadData.teams[team][0] = (short)(team == 0 ? 2 : 1);
            int lineCounts[] = new int[5];
            int lines[] = new int[11];
            for(int p = 0; p < 11; p++)
            {
                pos = readLine(data, pos, fields);
                lines[p] = Integer.parseInt(fields[0]);
                // The line must be 0 to 4; any other value throws when indexing lineCounts and
                // counts as a failed load.
                lineCounts[lines[p]]++;
                // Each player has three entries: name, shirt label and an empty one-character
                // flags array.
                MenuScreen.playerNames[team][p * 3] = fields[2].toCharArray();
                MenuScreen.playerNames[team][p * 3 + 1] = fields[1].toCharArray();
                MenuScreen.playerNames[team][p * 3 + 2] = new char[1];
            }
            // Kick-off places: each line across the pitch at its depth in the team's own half.
            int depths[] = { 600, 5000, 10000, 14000, 15400 };
            int placed[] = new int[5];
            for(int p = 0; p < 11; p++)
            {
                int player[] = SquadData.players[team][p];
                int line = lines[p];
                // A line's players share the width evenly; with four players in a line, x is 3388,
                // 6776, 10165 and 13553.
                player[0] = 16942 * ++placed[line] / (lineCounts[line] + 1);
                // Team 1 is mirrored along the pitch, so depth 600 becomes 31415.
                player[1] = team == 0 ? depths[line] : 32015 - depths[line];
                player[40] = line;
                player[54] = p;
                player[13] = p;
                player[51] = p == 0 ? 1 : 0;
                player[17] = team == 0 ? 0 : 128;
                player[44] = (p % 4) << 3 | (p % 3) << 1;
                player[45] = 0;
                player[22] = 1;
            }
        }
        // The ball starts at the centre spot, half of 16942 and of 32015 rounded down.
        SquadData.ball[0] = 8471;
        SquadData.ball[1] = 16007;
        SquadData.ball[14] = 10 << 1;
        SquadData.officials[SquadData.refereeIndex][0] = 10000;
        SquadData.officials[SquadData.refereeIndex][1] = 14500;
        int linesman[] = SquadData.officials[SquadData.linesmanIndex];
        linesman[0] = 16942;
        linesman[1] = 16007;
        linesman[13] = 1;
        linesman[17] = 192;
        linesman[22] = 1;
        SquadData.controlled = SquadData.players[0][10];
        PlayerState.phase = 2;
        PlayerState.activeTeam = 0;
    }

    private static int readLine(String data, int pos, String fields[])
    {
        int end = data.indexOf('\n', pos);
        if(end < 0)
            end = data.length();
        for(int i = 0; i < fields.length; i++)
        {
            int tab = data.indexOf('\t', pos);
            // The last field runs to the end of the line and keeps any tabs inside it.
            int stop = i == fields.length - 1 || tab < 0 || tab > end ? end : tab;
            fields[i] = data.substring(pos, stop).trim();
            // Clamping pos to end leaves fields beyond a short line empty instead of reading into
            // the next line.
            pos = Math.min(stop + 1, end);
        }
        return end + 1;
    }
}
