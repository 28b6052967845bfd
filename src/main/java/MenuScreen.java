import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The text and panel layer of the match: texts by id with their arguments, HUD text, the message
 * panels that MatchView opens, and the soft keys. It draws in MatchView's logical screen and turns
 * it with MatchView.screenMode like the rest of the frame.
 */
public final class MenuScreen
{
    /** [0][0..5] fill the placeholders %0..%5 of texts. */
    public static TextBuffer textArgs[][] = new TextBuffer[1][6];
    public static TextBuffer messageText = new TextBuffer();
    public static TextBuffer scratchText = new TextBuffer();
    public static TextBuffer teamNames[] = new TextBuffer[2];
    public static TextBuffer teamShortNames[] = new TextBuffer[2];
    /** [name set][player * 3 + k]: k 0 the name, 1 the shirt label, 2 flags (bit 3 injured). */
    public static char playerNames[][][] = new char[2][33][];
    public static int awayNameOffset = 1;
    /** Shirt and second colour of team 0, then of team 1. */
    public static int kitColours[] = new int[4];
    /** [formation][position]: text id of the position's name, less 40. */
    public static int positionTextIds[][] = {
        { 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3 }
    };
    /** Stamina used, 0-5000, by a player's stamina index. */
    public static int staminaScale[] = { 0, 500, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000 };
    public static int controlMode;
    public static int summaryType;
    public static int homeShots;
    public static int awayShots;
    public static int homePossession;
    public static int awayPossession;
    public static int screenId;
    public static int params[] = new int[3];
    public static int dialogArgs[] = new int[4];
    /** Set to 1 to have the next draw lay out and show the open screen. */
    public static int dirty;
    /** x, y, width and height of the panel last drawn, in the logical screen. */
    public static int panelRect[] = new int[4];
    public static int scrollPos;
    public static int scrollStep;
    public static int scrollMax;
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;
    private static int frameColour = 0xffffff;
    private static int frameWidth = 1;
    private static int panelShiftX;
    private static int panelShiftY;
    private static int shownText = -1;
    private static TextBuffer panelText = new TextBuffer();
    private static short panelLines[];
    /** Text colours by style. */
    private static final int STYLE_COLOURS[] = { 0xffe040, 0xff4040, 0x40ff40, 0x4080ff, 0xc0c0c0, 0xffffff };

    /**
     * Puts item index of text id, its placeholders filled from textArgs, into out; returns its
     * length.
     */
    public static int getText(TextBuffer out, int id, int index)
    {
        String s = FontRenderer.text(id, index);
        out.setLength(0);
        out.flags = 0;
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if(c == '%' && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '5')
            {
                TextBuffer arg = textArgs[0][s.charAt(++i) - '0'];
                if(arg != null)
                    out.append(arg);
            } else
            {
                out.append(String.valueOf(c));
            }
        }
        return out.length;
    }

    /**
     * len -1 takes the characters up to the first '\0' or the end.
     */
    public static TextBuffer toText(char text[], int off, int len)
    {
        if(len < 0)
            for(len = 0; off + len < text.length && text[off + len] != '\0'; len++) { }
        return new TextBuffer(new String(text, off, len));
    }

    public static void setNumberArg(int i, int n)
    {
        textArgs[0][i] = new TextBuffer(String.valueOf(n));
    }

    public static String shirtLabel(int nameIndex, boolean humanTeam)
    {
        return toText(playerNames[humanTeam ? 0 : awayNameOffset][nameIndex * 3 + 1], 0, -1).toString();
    }

    public static void openScreen(int id)
    {
        screenId = id;
        dirty = 1;
    }

    /**
     * Soft key labels by text id; -1 shows none.
     */
    public static void setSoftKeys(int left, int right)
    {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Sets the panel frame: shifted by (dx, dy), in colour (0xRRGGBB), width pixels wide. The
     * camera wipe resets it to a plain blue 2-px frame.
     */
    public static void drawOverlay(int dx, int dy, int colour, int width)
    {
        panelShiftX = dx;
        panelShiftY = dy;
        frameColour = colour;
        frameWidth = width;
    }

    /**
     * Draws the first length characters of text in font 1 (small) or 2 (large) and a style's
     * colour, at a point of the logical screen; anchor as Graphics.drawString's, VCENTER included.
     */
    public static void drawText(Graphics g, int x, int y, int font, TextBuffer text, int length, int style, int anchor)
    {
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, font == 2 ? Font.SIZE_LARGE : Font.SIZE_SMALL);
        String s = text.toString().substring(0, Math.min(length, text.length));
        int colour = STYLE_COLOURS[style % STYLE_COLOURS.length];
        if(MatchView.screenMode != 1 && MatchView.screenMode != 2)
        {
            FontRenderer.drawString(g, f, s, x, y, anchor, colour);
            return;
        }
        // Turned screens: the text is drawn upright into an image, which is then drawn turned.
        int w = f.stringWidth(s) + 2;
        int h = f.getHeight() + 2;
        Image image = Image.createImage(w, h);
        Graphics ig = image.getGraphics();
        ig.setColor(0xff00ff);
        ig.fillRect(0, 0, w, h);
        FontRenderer.drawString(ig, f, s, 1, 1, 0, colour);
        int rgb[] = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for(int i = 0; i < rgb.length; i++)
            if((rgb[i] & 0xffffff) == 0xff00ff)
                rgb[i] = 0;
        Sprite.drawAt(g, Image.createRGBImage(rgb, w, h, true), Sprite.left(x, w, anchor), Sprite.top(y, h, anchor), 0);
    }

    /**
     * Draws the open screen when dirty is set (within the band MatchView.wipeTop, wipeHeight that the
     * camera wipe uncovers, when it gives one), then the soft keys.
     */
    public static void draw(Graphics g)
    {
        int screenW = MatchView.screenW;
        int screenH = MatchView.screenH;
        if(screenId != 0 && dirty != 0)
        {
            int textId;
            switch(screenId)
            {
            case 5:
                textId = dialogArgs[2];
                setNumberArg(0, dialogArgs[3]);
                break;

            case 14:
                textId = 508;
                break;

            default:
                textId = params[0];
                break;
            }
            // Screens with the manager leave room for him on the left.
            boolean manager = screenId == 5 || screenId == 8 || screenId == 14;
            int textX = (manager ? 80 : 16) + panelShiftX;
            int textW = screenW - 10 - textX - 6;
            getText(panelText, textId, 0);
            panelLines = FontRenderer.wrapText(panelText, textW);
            if(textId != shownText)
                scrollPos = 0;
            shownText = textId;
            scrollMax = panelLines[0];
            scrollStep = Math.min(scrollMax, 4);
            int h = manager ? 110 : scrollStep * FontRenderer.getLineHeight() + 12;
            panelRect[0] = 10 + panelShiftX;
            panelRect[1] = (screenH - h >> 1) + panelShiftY;
            panelRect[2] = screenW - 20;
            panelRect[3] = h;
            if(MatchView.wipeHeight > 0)
            {
                if(MatchView.screenMode == 1)
                    g.clipRect(240 - MatchView.wipeTop - MatchView.wipeHeight, 0, MatchView.wipeHeight, 320);
                else
                if(MatchView.screenMode == 2)
                    g.clipRect(MatchView.wipeTop, 0, MatchView.wipeHeight, 320);
                else
                    g.clipRect(0, MatchView.wipeTop, 240, MatchView.wipeHeight);
            }
            g.setColor(frameColour);
            fillRect(g, panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
            g.setColor(0x102040);
            fillRect(g, panelRect[0] + frameWidth, panelRect[1] + frameWidth, panelRect[2] - (frameWidth << 1), h - (frameWidth << 1));
            int y = panelRect[1] + 6;
            if(manager)
                y = panelRect[1] + (h - scrollStep * FontRenderer.getLineHeight() >> 1);
            int start = 0;
            for(int i = 1; i <= scrollPos; i++)
                start += panelLines[i];
            for(int i = scrollPos + 1; i <= scrollPos + scrollStep && i <= scrollMax; i++)
            {
                TextBuffer line = new TextBuffer(panelText.toString().substring(start, start + panelLines[i]).trim());
                drawText(g, textX, y, 1, line, line.length, 5, 20);
                start += panelLines[i];
                y += FontRenderer.getLineHeight();
            }
        }
        dirty = 0;
        g.setClip(0, 0, 240, 320);
        if(leftSoftKey >= 0)
        {
            getText(scratchText, leftSoftKey, 0);
            drawText(g, 2, screenH - 2, 1, scratchText, scratchText.length, 5, 36);
        }
        if(rightSoftKey >= 0)
        {
            getText(scratchText, rightSoftKey, 0);
            drawText(g, screenW - 2, screenH - 2, 1, scratchText, scratchText.length, 5, 40);
        }
    }

    /**
     * fillRect in the logical screen, turned with MatchView.screenMode.
     */
    private static void fillRect(Graphics g, int x, int y, int w, int h)
    {
        if(MatchView.screenMode == 1)
            g.fillRect(240 - y - h, x, h, w);
        else
        if(MatchView.screenMode == 2)
            g.fillRect(y, 320 - x - w, h, w);
        else
            g.fillRect(x, y, w, h);
    }
}
