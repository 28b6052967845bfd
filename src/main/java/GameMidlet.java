import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet of the suite: shows the match canvas and hands pausing and resuming to it.
 */
public final class GameMidlet extends MIDlet
{
    private GameCanvas canvas;

    protected void startApp()
    {
        if(canvas == null)
        {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else
        {
            canvas.resume();
        }
    }

    protected void pauseApp()
    {
        canvas.pause();
    }

    protected void destroyApp(boolean unconditional)
    {
        canvas.stop();
    }
}
