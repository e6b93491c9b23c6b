package unnamed;

/**
 * One header of the message history: who the message went to and when.
 */
public final class HistoryEntry
{
    private final String phoneNumber;
    private final String date;
    private final String name;

    /**
     * Constructor.
     * @param phoneNumber The number the message was sent to.
     * @param date The date of the send.
     * @param text The start of the message (the list does not show it).
     * @param name The contact name, or the number where there was none.
     */
    public HistoryEntry(String phoneNumber, String date, String text, String name)
    {
        this.phoneNumber = phoneNumber;
        this.date = date;
        this.name = name;
    }

    public final String getName()
    {
        return name;
    }

    public final String getDate()
    {
        return date;
    }

    /**
     * @return The title of the message view: the name, with the number where they differ.
     */
    public final String getTitle()
    {
        if (name.equals(phoneNumber))
        {
            return name;
        }
        return name + " " + phoneNumber;
    }
}
