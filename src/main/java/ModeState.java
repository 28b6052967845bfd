/**
 * State of the mode-5 challenge that MatchView's dialogs show.
 */
public final class ModeState
{
    public static int state;
    public static int managerMood;
    public static int value;
}
