/*
 * Checks TextBuffer editing, FontRenderer wrapping and centred drawing, and RandomUtil.angle. The
 * wrapped line table holds the line count at index 0 and each line's length in characters after
 * it, so the lines rejoin to the whole text. angle uses a 256-step circle, with 0 along +y and 64
 * along +x.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest
{
    @BeforeClass
    public static void emulator()
    {
        TestGame.startEmulator();
    }

    @Test
    public void textBufferAppendSetCharAndSetLength()
    {
        TextBuffer t = new TextBuffer(2, 1);
        t.setChar(1, '7');
        t.setChar(0, '1');
        // Appending a number writes its digits, so 42 adds "42".
        t.append(" : ").append(new TextBuffer("ab")).append(42);
        assertEquals("17 : ab42", t.toString());
        assertEquals('a', t.charAt(5));
        t.setLength(3);
        assertEquals("17 ", t.toString());
        // Growing the length pads with spaces, as charAt(4) shows.
        t.setLength(5);
        assertEquals(5, t.length);
        assertEquals(' ', t.charAt(4));
    }

    @Test
    public void wrappedLinesFitTheWidthKeepEveryCharacterAndAreDrawnInsideIt()
    {
        TextBuffer text = FontRenderer.loadText(600, null);
        short lines[] = FontRenderer.wrapText(text, 100);
        assertTrue(lines[0] > 2);
        int total = 0;
        StringBuffer joined = new StringBuffer();
        for(int i = 1; i <= lines[0]; i++)
        {
            String line = text.toString().substring(total, total + lines[i]);
            // Each line is measured without its surrounding spaces and must be at most 100 px
            // wide.
            assertTrue(line, FontRenderer.getTextWidth(new TextBuffer(line.trim())) <= 100);
            joined.append(line);
            total += lines[i];
        }
        assertEquals(text.toString(), joined.toString());

        Image image = Image.createImage(240, 320);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(0x0000ff);
        g.fillRect(0, 0, 240, 320);
        FontRenderer.setGraphics(g);
        FontRenderer.drawLines(text, lines, 1, lines[0], 120, 160, 3);
        int rgb[] = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int top = 320, bottom = 0;
        for(int y = 0; y < 320; y++)
            for(int x = 0; x < 240; x++)
                if((rgb[y * 240 + x] & 0xffffff) != 0x0000ff)
                {
                    // Anchor 3 centres the lines on x 120, so inked pixels must fall within half
                    // the 100 px width plus 2 on each side.
                    assertTrue("x " + x, x >= 120 - 52 && x <= 120 + 52);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
        // Expected ink height: line count times line height, less the baseline offset, allowing 4
        // px less or 2 px more.
        int height = lines[0] * FontRenderer.getLineHeight() - FontRenderer.getBaselineOffset();
        assertTrue(bottom - top + 1 >= height - 4 && bottom - top + 1 <= height + 2);
    }

    @Test
    public void angleOfAxisVectors()
    {
        assertEquals(0, RandomUtil.angle(0, 100));
        assertEquals(64, RandomUtil.angle(100, 0));
        assertEquals(128, RandomUtil.angle(0, -100));
        assertEquals(192, RandomUtil.angle(-100, 0));
        // Opposite vectors lie half a circle apart.
        assertEquals(128, RandomUtil.angle(-30, -70) - RandomUtil.angle(30, 70) & 0xff);
    }
}
