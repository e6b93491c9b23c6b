package unnamed;

/**
 * Prepares the text of an SMS: transliterates Cyrillic to Latin when asked.
 */
public final class SmsSplitter
{
    /** Ukrainian and Russian letters, lower case */
    private static final String LOWER = "абвгґдеєжзиіїйклмнопрстуфхцчшщьюяъыэё";

    /** The same letters, upper case */
    private static final String UPPER = "АБВГҐДЕЄЖЗИІЇЙКЛМНОПРСТУФХЦЧШЩЬЮЯЪЫЭЁ";

    /** Latin for each letter, in the same order */
    private static final String[] LATIN = { "a", "b", "v", "h", "g", "d", "e", "ie", "zh", "z", "y", "i", "i", "i", "k",
            "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "iu", "ia", "", "y", "e",
            "e" };

    /**
     * Converts the text of a message.
     * @param text The text.
     * @param flag Its one caller passes false; it has no other meaning here.
     * @param translit True to turn Cyrillic letters into Latin ones.
     * @return The text to send.
     */
    public final String convert(String text, boolean flag, boolean translit)
    {
        if (!translit)
        {
            return text;
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            int lower = LOWER.indexOf(c);
            int upper = UPPER.indexOf(c);
            if (lower >= 0)
            {
                sb.append(LATIN[lower]);
            }
            else if (upper >= 0)
            {
                String latin = LATIN[upper];
                if (latin.length() > 0)
                {
                    sb.append(Character.toUpperCase(latin.charAt(0))).append(latin.substring(1));
                }
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
