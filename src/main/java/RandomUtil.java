import java.util.Random;

/**
 * Random numbers and the 256-step circle used for facings: 0 points along +y, 64 along +x, 128
 * along -y and 192 along -x.
 */
public final class RandomUtil
{
    private static final Random random = new Random();
    /** sine[i] = sin(i * 2 pi / 256) in 16.16 fixed point. */
    public static final int sine[] = new int[256];

    static
    {
        for(int i = 0; i < 256; i++)
            sine[i] = (int)(Math.sin(i * Math.PI / 128) * 65536);
    }

    public static int next()
    {
        return random.nextInt();
    }

    public static int abs(int n)
    {
        return n < 0 ? -n : n;
    }

    /**
     * Direction 0-255 of the vector (dx, dy).
     */
    public static int angle(int dx, int dy)
    {
        return (int)Math.round(Math.atan2(dx, dy) * 128 / Math.PI) & 0xff;
    }
}
