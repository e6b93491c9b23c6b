package unnamed;

import java.util.Hashtable;

/**
 * Class that extends the Hashtable class providing null-safe get() method.
 */
public final class StringMap extends Hashtable
{
    /**
     * Constructor
     */
    public StringMap()
    {
    }

    /**
     * Constructor
     * @param capacity Initial capacity
     */
    public StringMap(int capacity)
    {
        super(capacity);
    }

    /**
     * Get a string value from the map, except if the value
     * is null or something goes wrong, in which case an empty
     * string is returned instead.
     *
     * @param key The key
     * @return The string associated with this key, or an
     * empty string if the key has no associated string.
     */
    public final String getStringOrEmpty(Object key)
    {
        String val = "";
        try
        {
            val = (String) this.get(key);
        }
        catch (Exception e)
        {
        }
        if (val == null)
        {
            val = "";
        }

        return val;
    }
}
