/**
 * The skill bar: shown in mode 1, with zoneCount zones as start, end pairs (0-100) and a cursor.
 */
public final class Handler
{
    public static int mode;
    public static int zones[] = new int[8];
    public static int zoneCount;
    public static int cursor;
}
