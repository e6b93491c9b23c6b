package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Gauge;

/**
 * State and helpers shared by the send: presets, the split parts and the progress gauge.
 */
public final class AppState
{
    /** When set, "1" or "0" overrides the Translit setting */
    public static String presetTranslit;

    /** When set, overrides the default method */
    public static String presetMethod;

    /** When set, overrides the length of a part */
    public static String presetCharset;

    /** The parts of the last split message, in parts[1..n] */
    public static String[] parts;

    /** The gauge of the sending screen, set by the MIDlet */
    public static Gauge gauge;

    /**
     * Splits a message into parts, in the text's order.
     * @param text The message.
     * @param reserved Characters of each part that are taken by the signature.
     * @param perPart Length of a part.
     * @return The number of parts, left in parts[1..n].
     */
    public static int splitMessage(String text, int reserved, int perPart)
    {
        int size = perPart - reserved;
        if (size < 1)
        {
            size = 1;
        }
        int count = (text.length() + size - 1) / size;
        if (count < 1)
        {
            count = 1;
        }

        parts = new String[count + 1];
        for (int i = 1; i <= count; i++)
        {
            int start = (i - 1) * size;
            parts[i] = text.substring(start, Math.min(start + size, text.length()));
        }
        return count;
    }

    /**
     * Moves the progress gauge on.
     * @param step How much to add, of 100.
     */
    public static void addProgress(int step)
    {
        gauge.setValue(gauge.getValue() + step);
    }

    /**
     * Percent-encodes the UTF-8 bytes of a text for a URL query.
     * @param s The text.
     * @return The encoded text.
     */
    public static String urlEncode(String s)
    {
        byte[] bytes;
        try
        {
            bytes = s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            bytes = s.getBytes();
        }

        final String hex = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.~".indexOf(b) >= 0)
            {
                sb.append((char) b);
            }
            else
            {
                sb.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 0x0f));
            }
        }
        return sb.toString();
    }
}
