import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MatchStateTest
{
    @BeforeClass
    public static void load()
    {
        TestGame.loadMatch();
    }

    /** The camera closes a part of the gap each frame, so it settles within 5 px of its target. */
    private static void assertNear(int expected, int actual)
    {
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= 5);
    }

    private static void settle()
    {
        for(int i = 0; i < 60; i++)
            MatchView.updateCamera();
    }

    @Test
    public void cameraFollowsTheBallWithACapAndClampsAtTheMapEdges()
    {
        PlayerState.phase = 2;
        SquadData.ball[0] = 8471;
        SquadData.ball[1] = 16007;
        settle();
        MatchView.projectWorld(8471, 16007, 0);
        assertNear(MatchView.projected[0] - 120, MatchView.cameraX);
        int before = MatchView.cameraX;
        SquadData.ball[1] = 31000;
        MatchView.updateCamera();
        // One frame closes a sixth of the gap, at most 7 * 16 px.
        assertEquals(112, MatchView.cameraX - before);
        settle();
        MatchView.projectWorld(8471, 31000, 0);
        assertNear(MatchView.projected[0] - 120, MatchView.cameraX);

        // Past the touchline the target stops at x 15662, and the view at the map's bottom edge.
        SquadData.ball[0] = 22000;
        SquadData.ball[1] = 0;
        settle();
        MatchView.projectWorld(15662, 0, 0);
        assertNear(MatchView.projected[0] - 120, MatchView.cameraX);
        assertNear(Math.min(MatchView.projected[1] - 160, 44 * 16 - 320), MatchView.cameraY);
    }

    @Test
    public void cameraFollowsTheKickerWhenTheHumanTeamTakesAFreeKick()
    {
        PlayerState.phase = 16;
        PlayerState.activeTeam = 0;
        int kicker[] = SquadData.players[0][3];
        PlayerState.kicker = kicker;
        SquadData.ball[0] = 8471;
        SquadData.ball[1] = 16007;
        settle();
        MatchView.projectWorld(kicker[0], kicker[1], 0);
        assertNear(Math.max(0, MatchView.projected[0] - 120), MatchView.cameraX);
        assertNear(MatchView.projected[1] - 160, MatchView.cameraY);
        PlayerState.phase = 2;
        PlayerState.kicker = null;
    }
}
