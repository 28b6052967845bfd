/**
 * A growable text of 16-bit character codes. When flags & 0x7f is non-zero, codes above 127 are
 * font codes that FontRenderer.mapChar turns into characters.
 */
public final class TextBuffer
{
    short chars[];
    public int length;
    public int flags;

    public TextBuffer()
    {
        this(16, 0);
    }

    /**
     * capacity is the initial room in characters; flags marks the encoding of codes above 127.
     */
    public TextBuffer(int capacity, int flags)
    {
        chars = new short[capacity];
        this.flags = flags;
    }

    public TextBuffer(String s)
    {
        this(s.length(), 0);
        append(s);
    }

    private void ensure(int size)
    {
        if(size > chars.length)
        {
            short grown[] = new short[Math.max(size, chars.length << 1)];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }

    public TextBuffer append(String s)
    {
        ensure(length + s.length());
        for(int i = 0; i < s.length(); i++)
            chars[length++] = (short)s.charAt(i);
        return this;
    }

    public TextBuffer append(TextBuffer t)
    {
        ensure(length + t.length);
        System.arraycopy(t.chars, 0, chars, length, t.length);
        length += t.length;
        return this;
    }

    public TextBuffer append(int n)
    {
        return append(String.valueOf(n));
    }

    public short charAt(int i)
    {
        return chars[i];
    }

    /**
     * Sets character i, lengthening the text to i + 1 characters when it is shorter.
     */
    public void setChar(int i, char c)
    {
        if(i >= length)
            setLength(i + 1);
        chars[i] = (short)c;
    }

    /**
     * Cuts the text to n characters, or pads it with spaces up to n.
     */
    public void setLength(int n)
    {
        ensure(n);
        for(int i = length; i < n; i++)
            chars[i] = ' ';
        length = n;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer(length);
        for(int i = 0; i < length; i++)
            sb.append((char)(chars[i] > 127 && (flags & 0x7f) != 0 ? FontRenderer.mapChar(chars[i]) : chars[i] & 0xffff));
        return sb.toString();
    }
}
