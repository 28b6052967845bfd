/*
 * Every public method here starts from readFile, which copies the whole named resource into a byte
 * array. The others reshape those bytes: a copy cut or zero-padded to a fixed size, the length
 * alone, big-endian 16-bit values, or a decoded MIDP Image. Read failures are rethrown as
 * RuntimeException with the name attached.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Reads resources from the jar. A missing or unreadable resource throws a RuntimeException, which
 * MatchView.loadStage turns into GameCanvas.errorCode 1.
 */
public final class ResourceStore
{
    public static byte[] readFile(String name)
    {
        InputStream in = ResourceStore.class.getResourceAsStream(name);
        if(in == null)
            throw new RuntimeException("missing resource " + name);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buf[] = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop, and only the n bytes
            // it filled are copied out.
            for(int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch(IOException e)
        {
            throw new RuntimeException(name + ": " + e);
        }
    }

    /**
     * Reads the first size bytes of a resource.
     */
    public static byte[] readFile(String name, int size)
    {
        byte data[] = readFile(name);
        if(data.length == size)
            return data;
        // A shorter resource leaves the tail zero: size 10 over 6 bytes keeps bytes 0 to 5 and
        // pads 6 to 9 with zeros; a longer one is cut at size.
        byte part[] = new byte[size];
        System.arraycopy(data, 0, part, 0, Math.min(size, data.length));
        return part;
    }

    public static int fileSize(String name)
    {
        // There is no size lookup, so the whole resource is read just to take its length.
        return readFile(name).length;
    }

    /**
     * Reads a resource of big-endian 16-bit values.
     */
    public static short[] readShorts(String name)
    {
        byte data[] = readFile(name);
        // An odd trailing byte is dropped: 5 bytes give 2 values.
        short values[] = new short[data.length >> 1];
        for(int i = 0; i < values.length; i++)
            values[i] = (short)(data[i << 1] << 8 | data[(i << 1) + 1] & 0xff);
        return values;
    }

    public static Image loadImage(String name)
    {
        byte data[] = readFile(name);
        // Image.createImage decodes an encoded image such as a PNG from the whole array.
        return Image.createImage(data, 0, data.length);
    }
}
