/**
 * Pitch markings in map pixels, projected from world units (x 0-16942 across, y 0-32015 along,
 * 280 units a metre across). Polylines are x, y pairs; arcs are centres, sizes (width, height) and
 * angles (start, sweep).
 */
public final class PitchData
{
    /** The touchlines, goal lines and halfway line, one pixel lower: the lines' shadow. */
    public static int outline[] = new int[14];
    /** The touchlines and goal lines, then the halfway line. */
    public static int lineA[] = new int[14];
    /** Three sides of each box: penalty areas at y 0 and 32015, then the goal areas. */
    public static int lineB[] = new int[8];
    public static int lineC[] = new int[8];
    public static int lineD[] = new int[8];
    public static int lineE[] = new int[8];
    /** Corner arcs at x 0, centre circle, penalty arcs, corner arcs at x 16942; centre and penalty spots (filled). */
    public static int arcCentres[] = new int[20];
    public static int arcSizes[] = new int[20];
    public static int arcAngles[] = {
        270, 90, 180, 90, 0, 360, 307, 106, 127, 106,
        0, 90, 90, 90, 0, 360, 0, 360, 0, 360
    };
    /** Top-left of each goal post's net frame (16x24, post at its bottom centre), in netPoints order. */
    public static int netPositions[] = new int[8];

    static
    {
        int path[] = {
            0, 0, 0, 32015, 16942, 32015, 16942, 0, 0, 0, 0, 16007, 16942, 16007
        };
        for(int i = 0; i < 14; i += 2)
        {
            put(lineA, i, path[i], path[i + 1]);
            put(outline, i, path[i], path[i + 1]);
            outline[i + 1]++;
        }
        box(lineB, 2826, 14116, 0, 4620);
        box(lineC, 2826, 14116, 32015, 27395);
        box(lineD, 5906, 11036, 0, 1540);
        box(lineE, 5906, 11036, 32015, 30475);
        int arcs[] = {
            0, 0, 280, 0, 32015, 280, 8471, 16007, 2562, 8471, 3080, 2562, 8471, 28935, 2562,
            16942, 0, 280, 16942, 32015, 280, 8471, 16007, 40, 8471, 3080, 40, 8471, 28935, 40
        };
        for(int a = 0; a < 10; a++)
        {
            int x = arcs[a * 3];
            int y = arcs[a * 3 + 1];
            int r = arcs[a * 3 + 2];
            put(arcCentres, a << 1, x, y);
            MatchView.projectWorld(x, y + r, 0);
            int right = MatchView.projected[0];
            MatchView.projectWorld(x, y - r, 0);
            arcSizes[a << 1] = Math.max(2, right - MatchView.projected[0]);
            MatchView.projectWorld(x + r, y, 0);
            int bottom = MatchView.projected[1];
            MatchView.projectWorld(x - r, y, 0);
            arcSizes[(a << 1) + 1] = Math.max(2, bottom - MatchView.projected[1]);
        }
        int posts[] = {
            7447, 0, 9495, 0, 7447, 32015, 9495, 32015
        };
        for(int i = 0; i < 8; i += 2)
        {
            put(netPositions, i, posts[i], posts[i + 1]);
            netPositions[i] -= 8;
            netPositions[i + 1] -= 24;
        }
    }

    private static void put(int points[], int i, int x, int y)
    {
        MatchView.projectWorld(x, y, 0);
        points[i] = MatchView.projected[0];
        points[i + 1] = MatchView.projected[1];
    }

    /**
     * The three sides of a box from the goal line at y0 out to y1, between x0 and x1.
     */
    private static void box(int points[], int x0, int x1, int y0, int y1)
    {
        put(points, 0, x0, y0);
        put(points, 2, x0, y1);
        put(points, 4, x1, y1);
        put(points, 6, x1, y0);
    }
}
