/**
 * Key bits that the replay controls read: 1 rewind, 2 forward, 0x10 pause, 0x40 restart.
 */
public final class SoundPlayer
{
    public static int keys;
    public static int keysHeld;
}
