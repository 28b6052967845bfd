import javax.microedition.lcdui.Image;

/**
 * Test helper: MicroEmulator headless with the project's 240x320 device and JAD properties, the
 * match set up and loaded as GameCanvas does it, and frames rendered into a 240x320 Image.
 */
final class TestGame
{
    private static boolean started;

    static void startEmulator()
    {
        if(!started)
        {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] { "--device", "phone240x320/device.xml", "--propertiesjad", "matchgame.jad" });
            started = true;
        }
    }

    static void loadMatch()
    {
        startEmulator();
        GameCanvas.loadMatch();
        GameCanvas.gameState = 1;
    }

    /** Runs n updates, then renders a frame and returns its pixels (0xRRGGBB) by [y * 240 + x]. */
    static int[] frame(int updates)
    {
        for(int i = 0; i < updates; i++)
            MatchView.updateCamera();
        Image image = Image.createImage(240, 320);
        MatchView.renderFrame(image.getGraphics());
        int rgb[] = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for(int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xffffff;
        return rgb;
    }

    static int count(int rgb[], int colour)
    {
        int n = 0;
        for(int i = 0; i < rgb.length; i++)
            if(rgb[i] == colour)
                n++;
        return n;
    }

    /** Screen position of a world point in the last frame: projectWorld less the camera. */
    static int[] screen(int x, int y, int z)
    {
        MatchView.projectWorld(x, y, z);
        return new int[] { MatchView.projected[0] - MatchView.cameraX, MatchView.projected[1] - MatchView.cameraY };
    }
}
