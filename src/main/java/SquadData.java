/**
 * The players, ball and officials of the match, as the game's callers set them.
 */
public final class SquadData
{
    /** [0..2] position, [3] height flag, [10] flags, [13] spin frame, [14] owner: team | player << 1. */
    public static int ball[] = new int[15];
    /**
     * [team][player][field]: [0..2] position, [10] flags, [13] position index, [17] facing 0-255,
     * [22] state, [40] line, [43] card state, [44] look bits, [45] stamina index, [50] anim tick,
     * [51] anim index, [54] name index.
     */
    public static int players[][][] = new int[2][11][55];
    /** [team][field]: [0] flags (bit 1 human-controlled, bit 0 direction), [4] formation, [6] goals, [15] penalty score. */
    public static short teams[][] = new short[2][16];
    public static int officials[][] = new int[3][55];
    public static int refereeIndex;
    public static int linesmanIndex = 1;
    public static int controlled[];
    public static int ballReceiver[];
    public static int shooter[];
}
