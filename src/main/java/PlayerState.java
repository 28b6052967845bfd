/**
 * The phase of the match and the players it singles out, as the game's callers set them.
 */
public final class PlayerState
{
    public static int phase;
    public static int subPhase;
    public static int matchMode;
    public static int period;
    /** Minute at which each period starts. */
    public static int periodStart[] = { 0, 45, 90, 105, 120 };
    public static int minutes;
    public static int seconds;
    public static int activeTeam;
    public static int selectedTeam;
    public static int selectedLine;
    public static int kicker[];
    public static int passTarget[];
    public static int passTargetAlt[];
    public static int runTarget[];
    public static int runTargetAlt[];
    public static int runTargetThird[];
    public static int aimTarget[];
    public static int penaltyTaker[];
    public static int penaltyRound;
    public static int penaltyTeam;
    public static boolean penaltyResults[][] = new boolean[2][5];
    public static int offsideLines[] = new int[2];
    public static int event;
    public static int eventType;
    public static int phaseTicks;
    public static int scoringTeam;
    public static int scorer[];
    public static int bookedPlayer[];
    public static int highlighted[];
    public static boolean highlightPass;
    public static int setPieceTeam;
    public static int setPiecePlayer;

    /**
     * The team whose flags have bit 1 set.
     */
    public static int humanTeam()
    {
        return (SquadData.teams[1][0] & 2) == 2 ? 1 : 0;
    }

    /**
     * True while the kicker is in the shot-aiming state (22 = 12) rather than passing.
     */
    public static boolean isAiming()
    {
        return kicker != null && kicker[22] == 12;
    }
}
