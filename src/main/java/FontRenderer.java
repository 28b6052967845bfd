import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws TextBuffers in the system font: white with a dark outline, so that text reads on any
 * background. Also serves the game's texts, read from /texts.txt: one "id TAB text" per line, where
 * lines with the same id form a list.
 */
public final class FontRenderer
{
    /** Characters of font codes 128-159; codes 160-255 are Latin-1. */
    private static final String EXTRA_CHARS = "\u20ac\u0081\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\u008d\u017d\u008f\u0090\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\u009d\u017e\u0178";
    private static Graphics graphics;
    private static Font font = Font.getDefaultFont();
    static String texts[][];

    public static void setGraphics(Graphics g)
    {
        graphics = g;
    }

    /**
     * null selects the default font.
     */
    public static void setFont(Font f)
    {
        font = f != null ? f : Font.getDefaultFont();
    }

    /**
     * A line's pitch: the font height and, as the gap to the next line, the font's descent.
     */
    public static int getLineHeight()
    {
        return font.getHeight() + getBaselineOffset();
    }

    /**
     * The font's descent below its baseline; getLineHeight() less it is one line of text.
     */
    public static int getBaselineOffset()
    {
        return font.getHeight() - font.getBaselinePosition();
    }

    public static int getTextWidth(TextBuffer text)
    {
        return font.stringWidth(text.toString());
    }

    public static int mapChar(int code)
    {
        code &= 0xffff;
        return code >= 128 && code < 160 ? EXTRA_CHARS.charAt(code - 128) : code;
    }

    public static void drawText(TextBuffer text, int x, int y, int anchor)
    {
        drawString(graphics, font, text.toString(), x, y, anchor, 0xffffff);
    }

    /**
     * Draws count lines made by wrapText, starting with line first (1 is the first line). The
     * vertical anchor places the whole block, the horizontal one each line.
     */
    public static void drawLines(TextBuffer text, short lines[], int first, int count, int x, int y, int anchor)
    {
        String s = text.toString();
        int start = 0;
        for(int i = 1; i < first; i++)
            start += lines[i];
        y = Sprite.top(y, count * getLineHeight() - getBaselineOffset(), anchor);
        for(int i = first; i < first + count; i++)
        {
            drawString(graphics, font, s.substring(start, start + lines[i]).trim(), x, y, anchor & (Graphics.HCENTER | Graphics.RIGHT), 0xffffff);
            start += lines[i];
            y += getLineHeight();
        }
    }

    /**
     * Breaks the text into lines no wider than width, at spaces where it can. Returns the line
     * count in [0] and each line's length in characters from [1].
     */
    public static short[] wrapText(TextBuffer text, int width)
    {
        String s = text.toString();
        short lines[] = new short[s.length() + 2];
        int count = 0;
        int start = 0;
        while(start < s.length())
        {
            int end = start + 1;
            int lastSpace = -1;
            while(end < s.length() && font.stringWidth(s.substring(start, end + 1).trim()) <= width)
            {
                if(s.charAt(end) == ' ')
                    lastSpace = end;
                end++;
            }
            if(end < s.length() && lastSpace > start)
                end = lastSpace + 1;
            lines[++count] = (short)(end - start);
            start = end;
        }
        lines[0] = (short)count;
        short result[] = new short[count + 1];
        System.arraycopy(lines, 0, result, 0, count + 1);
        return result;
    }

    /**
     * Returns item 0 of text id, in out or, when out is null, in a new TextBuffer.
     */
    public static TextBuffer loadText(int id, TextBuffer out)
    {
        if(out == null)
            out = new TextBuffer();
        out.setLength(0);
        return out.append(text(id, 0));
    }

    static String text(int id, int index)
    {
        if(texts == null)
        {
            texts = new String[1000][];
            try
            {
                String all = new String(ResourceStore.readFile("/texts.txt"), "UTF-8");
                for(int pos = 0; pos < all.length();)
                {
                    int end = all.indexOf('\n', pos);
                    if(end < 0)
                        end = all.length();
                    int tab = all.indexOf('\t', pos);
                    if(tab > pos && tab < end)
                    {
                        int textId = Integer.parseInt(all.substring(pos, tab));
                        String list[] = texts[textId];
                        String grown[] = new String[list == null ? 1 : list.length + 1];
                        if(list != null)
                            System.arraycopy(list, 0, grown, 0, list.length);
                        grown[grown.length - 1] = all.substring(tab + 1, end);
                        texts[textId] = grown;
                    }
                    pos = end + 1;
                }
            }
            catch(Exception e)
            {
                texts = null;
                return "";
            }
        }
        return texts[id] != null && index < texts[id].length ? texts[id][index] : "";
    }

    /**
     * Draws s in colour with a black outline; anchor as Graphics.drawString's, VCENTER included and
     * BASELINE not.
     */
    static void drawString(Graphics g, Font f, String s, int x, int y, int anchor, int colour)
    {
        x = Sprite.left(x, f.stringWidth(s), anchor);
        y = Sprite.top(y, f.getHeight(), anchor);
        g.setFont(f);
        g.setColor(0);
        g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(colour);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
