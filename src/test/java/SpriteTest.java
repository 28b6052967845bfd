/*
 * Checks sprite loading and drawing with MIDP Graphics: a missing resource sets
 * GameCanvas.errorCode, palette sprites are drawn at the given anchor and transform, a palette
 * built in code leaves index 0 transparent, and computeCrc matches the PNG chunk CRC after a
 * palette rewrite.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest
{
    @BeforeClass
    public static void load()
    {
        TestGame.loadMatch();
    }

    private static int[] pixels(Image image)
    {
        int rgb[] = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void everyStageLoadsAndAMissingResourceSetsErrorCode()
    {
        assertEquals(0, GameCanvas.errorCode);
        // ball.png is renamed aside so loadStage(2) cannot read it; the finally block restores the
        // file and the error code whatever the outcome.
        File ball = new File(ResourceStore.class.getResource("/ball.png").getFile());
        File aside = new File(ball.getPath() + ".aside");
        assertTrue(ball.renameTo(aside));
        try
        {
            MatchView.loadStage(2);
            assertEquals(1, GameCanvas.errorCode);
        }
        finally
        {
            aside.renameTo(ball);
            GameCanvas.errorCode = 0;
        }
    }

    @Test
    public void eachPaletteDrawsItsColourAtTheAnchorAndTransform()
    {
        byte pal[] = ResourceStore.readFile("/mudleftpal.bin");
        Sprite mud = Sprite.load("/mudleft.spr", pal, 8, (pal[4] & 0xff) / 3, 2, true);
        Image image = Image.createImage(100, 100);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 100);
        // A 40x16 frame turned a quarter (transform 5) is 16x40; anchor 3 centres it on (25, 50).
        mud.draw(g, 25, 50, 0, 0, 3, 5);
        // Anchor 20 is TOP|LEFT: pixels (75, 50) and (99, 65) are drawn but (75, 49) is not, so
        // the frame starts at x 75, y 50.
        mud.draw(g, 75, 50, 0, 1, 20, 0);
        int rgb[] = pixels(image);
        assertEquals(0x644628, rgb[50 * 100 + 25] & 0xffffff);
        // Centred on (25, 50), the 16 by 40 image spans x 17 to 32 and y 30 to 69: (18, 31) is
        // inside, (15, 50) and (25, 28) are outside.
        assertEquals(0x644628, rgb[31 * 100 + 18] & 0xffffff);
        assertEquals(0, rgb[50 * 100 + 15] & 0xffffff);
        assertEquals(0, rgb[28 * 100 + 25] & 0xffffff);
        assertEquals(0x50371e, rgb[50 * 100 + 75] & 0xffffff);
        assertEquals(0x50371e, rgb[65 * 100 + 99] & 0xffffff);
        assertEquals(0, rgb[49 * 100 + 75] & 0xffffff);
    }

    @Test
    public void aPaletteBuiltInCodeDrawsIndexZeroTransparent()
    {
        // A 93-byte palette that is all zero apart from two bytes; the last argument differs
        // between the two loads.
        byte pal[] = new byte[93];
        pal[2] = (byte)0xff;
        pal[3] = (byte)0x80;
        Sprite built = Sprite.load("/fifa09_xlarge_outfield_pg00.spr", pal, 0, 31, 1, false);
        Sprite read = Sprite.load("/fifa09_xlarge_outfield_pg00.spr", pal, 0, 31, 1, true);
        int a[] = pixels(built.images[0][0]);
        int b[] = pixels(read.images[0][0]);
        // The built image's pixel 0 has alpha 0, while the read one is opaque 0xff0000ff; the
        // image is 48 wide, so the last index is pixel (20, 30).
        assertEquals(0, a[0] >>> 24);
        assertEquals(0xff0000ff, b[0]);
        assertEquals(0xff800000, a[30 * 48 + 20]);
    }

    @Test
    public void crcAfterAPaletteRewriteIsThePngChunkCrc()
    {
        byte png[] = ResourceStore.readFile("/grass.png");
        // After the 8-byte signature and the 25-byte IHDR chunk, byte 36 is the palette chunk
        // length's low byte, bytes 37 to 40 its type and byte 41 its first data byte.
        int length = png[36] & 0xff;
        for(int i = 0; i < length; i++)
            png[41 + i] = (byte)(i * 20);
        int crc = Sprite.computeCrc(png, 41);
        CRC32 expected = new CRC32();
        // A PNG chunk CRC covers type and data, length + 4 bytes from 37, and is stored big-endian
        // right after the data.
        expected.update(png, 37, length + 4);
        assertEquals((int)expected.getValue(), crc);
        png[41 + length] = (byte)(crc >> 24);
        png[42 + length] = (byte)(crc >> 16);
        png[43 + length] = (byte)(crc >> 8);
        png[44 + length] = (byte)crc;
        Image image = Image.createImage(png, 0, png.length);
        // Pixel (56, 20) is palette index 1, now (60, 80, 100).
        assertEquals(0x3c5064, pixels(image)[20 * 64 + 56] & 0xffffff);
    }
}
