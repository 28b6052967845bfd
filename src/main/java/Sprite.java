import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames, built once per palette. Sheets are .spr files (little-endian): u16 frame
 * count, u16 entry count n, n RGB entries of the sheet's own palette, u8 transparent index (255:
 * none), then per frame u16 width, u16 height and width * height palette indices. A PNG is a sheet
 * too: when its width is a whole multiple (2 or more) of its height it is a strip of square frames,
 * otherwise one frame; loaded with palettes, its palette chunk (the chunk after IHDR) is rewritten.
 */
public final class Sprite
{
    /** Images by [palette][frame]. */
    public Image images[][];
    private static int crcTable[];

    public static Sprite load(String name)
    {
        return load(name, null, 0, 0, 1, true);
    }

    /**
     * Builds paletteCount sets of frames, palette p taken from entries RGB entries at offset + p *
     * entries * 3 of palettes. fromFile is true for a palette read from a file, which colours
     * every index and keeps the sheet's own transparent index; a palette built in code (false)
     * leaves entry 0 blank, and index 0 is drawn transparent.
     */
    public static Sprite load(String name, byte palettes[], int offset, int entries, int paletteCount, boolean fromFile)
    {
        byte data[] = ResourceStore.readFile(name);
        Sprite sprite = new Sprite();
        sprite.images = new Image[paletteCount][];
        for(int p = 0; p < paletteCount; p++)
            if(name.endsWith(".png"))
            {
                if(palettes != null)
                {
                    int chunk = (data[33] & 0xff) << 24 | (data[34] & 0xff) << 16 | (data[35] & 0xff) << 8 | data[36] & 0xff;
                    System.arraycopy(palettes, offset + p * entries * 3, data, 41, Math.min(entries * 3, chunk));
                    int crc = computeCrc(data, 41);
                    int crcPos = 41 + chunk;
                    data[crcPos] = (byte)(crc >> 24);
                    data[crcPos + 1] = (byte)(crc >> 16);
                    data[crcPos + 2] = (byte)(crc >> 8);
                    data[crcPos + 3] = (byte)crc;
                }
                sprite.images[p] = cutFrames(Image.createImage(data, 0, data.length));
            } else
            {
                sprite.images[p] = decode(data, palettes, offset + p * entries * 3, entries, fromFile);
            }
        return sprite;
    }

    private static Image[] cutFrames(Image image)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        if(w < h << 1 || w % h != 0)
            return new Image[] { image };
        Image frames[] = new Image[w / h];
        int rgb[] = new int[h * h];
        for(int f = 0; f < frames.length; f++)
        {
            image.getRGB(rgb, 0, h, f * h, 0, h, h);
            frames[f] = Image.createRGBImage(rgb, h, h, true);
        }
        return frames;
    }

    private static Image[] decode(byte data[], byte palettes[], int offset, int entries, boolean fromFile)
    {
        int frameCount = data[0] & 0xff | (data[1] & 0xff) << 8;
        int own = data[2] & 0xff | (data[3] & 0xff) << 8;
        int colours[] = new int[256];
        for(int i = 0; i < 256; i++)
        {
            byte src[] = data;
            int pos = 4 + i * 3;
            if(palettes != null && i < entries)
            {
                src = palettes;
                pos = offset + i * 3;
            } else
            if(i >= own)
            {
                continue;
            }
            colours[i] = 0xff000000 | (src[pos] & 0xff) << 16 | (src[pos + 1] & 0xff) << 8 | src[pos + 2] & 0xff;
        }
        int pos = 4 + own * 3;
        int transparent = data[pos++] & 0xff;
        if(!fromFile)
            transparent = 0;
        if(transparent != 255)
            colours[transparent] = 0;
        Image frames[] = new Image[frameCount];
        for(int f = 0; f < frameCount; f++)
        {
            int w = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8;
            int h = data[pos + 2] & 0xff | (data[pos + 3] & 0xff) << 8;
            pos += 4;
            int rgb[] = new int[w * h];
            for(int i = 0; i < rgb.length; i++)
                rgb[i] = colours[data[pos++] & 0xff];
            frames[f] = Image.createRGBImage(rgb, w, h, true);
        }
        return frames;
    }

    public int frameCount()
    {
        return images[0].length;
    }

    public int width(int frame)
    {
        return images[0][frame].getWidth();
    }

    public int height(int frame)
    {
        return images[0][frame].getHeight();
    }

    /**
     * Draws a frame in a palette; anchor and transform as Graphics.drawRegion's.
     */
    public void draw(Graphics g, int x, int y, int frame, int palette, int anchor, int transform)
    {
        Image image = images[palette][frame];
        int w = image.getWidth();
        int h = image.getHeight();
        // Transforms 4 to 7 turn the frame a quarter, so width and height swap.
        if(transform >= 4)
        {
            w = h;
            h = image.getWidth();
        }
        drawAt(g, image, left(x, w, anchor), top(y, h, anchor), transform);
    }

    /**
     * Draws image with its top-left at (left, top) of MatchView's logical screen. In the landscape
     * modes an upright image (transform 0) is turned onto the 240x320 surface as the rest of the
     * frame is: mode 1 at (240 - top - h, left), mode 2 at (top, 320 - left - w).
     */
    static void drawAt(Graphics g, Image image, int left, int top, int transform)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        if(transform == 0 && (MatchView.screenMode == 1 || MatchView.screenMode == 2))
        {
            transform = MatchView.screenMode == 1 ? 5 : 6;
            int t = left;
            left = MatchView.screenMode == 1 ? 240 - top - h : top;
            top = MatchView.screenMode == 1 ? t : 320 - t - w;
        }
        g.drawRegion(image, 0, 0, w, h, transform, left, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The left edge of a box w wide whose anchor point (MIDP anchor bits) is at x.
     */
    static int left(int x, int w, int anchor)
    {
        return (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    /**
     * The top edge of a box h high whose anchor point (MIDP anchor bits, VCENTER included) is at y.
     */
    static int top(int y, int h, int anchor)
    {
        return (anchor & Graphics.VCENTER) != 0 ? y - (h >> 1) : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    }

    /**
     * CRC-32 of the PNG chunk whose data starts at dataStart: its type and data, as the chunk's
     * length (at dataStart - 8) gives them.
     */
    public static int computeCrc(byte data[], int dataStart)
    {
        if(crcTable == null)
        {
            crcTable = new int[256];
            for(int n = 0; n < 256; n++)
            {
                int c = n;
                for(int k = 0; k < 8; k++)
                    c = (c & 1) != 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
                crcTable[n] = c;
            }
        }
        int length = (data[dataStart - 8] & 0xff) << 24 | (data[dataStart - 7] & 0xff) << 16 | (data[dataStart - 6] & 0xff) << 8 | data[dataStart - 5] & 0xff;
        int crc = 0xffffffff;
        for(int i = dataStart - 4; i < dataStart + length; i++)
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
        return ~crc;
    }
}
