/*
 * Shows the entries of a MessageStore as an implicit list and turns its commands into store calls.
 * refresh rebuilds the items from loadEntries and fills recordIds in the same order, so each list
 * position maps to a record ID; it has to run before delete or select, which read recordIds.
 * Delete, delete-all and optimize each change the store and then call refresh. Select reads the
 * message text and the cached entry for that ID and hands them to the application. Back restores
 * the screen given at construction.
 */
package unnamed;

import com.lorvanex.StealthMSlite;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * List screen showing the message history.
 */
public final class HistoryList extends List implements CommandListener
{
    /** Reference to the main application */
    private StealthMSlite app;
    private MessageStore store;

    private Command backCommand;
    private Command deleteCommand;
    private Command deleteAllCommand;
    private Command optimizeCommand;

    // Record IDs of the list items, in display order.
    private Vector recordIds;

    private Displayable previousScreen;

    public HistoryList(StealthMSlite app, MessageStore store, String title, Displayable previousScreen)
    {
        super(title, List.IMPLICIT);
        this.app = app;
        this.previousScreen = previousScreen;
        setCommandListener(this);

        this.store = store;

        backCommand = new Command("Назад", Command.BACK, 1);
        addCommand(backCommand);

        deleteCommand = new Command("Стерти", Command.SCREEN, 1);
        addCommand(deleteCommand);

        deleteAllCommand = new Command("Стерти все", Command.SCREEN, 2);
        addCommand(deleteAllCommand);

        optimizeCommand = new Command("Оптимізувати", Command.SCREEN, 3);
        addCommand(optimizeCommand);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c == backCommand)
        {
            app.getDisplay().setCurrent(previousScreen);
        }
        if (c == deleteCommand)
        {
            int selectedIndex = getSelectedIndex();
            if (selectedIndex < 0)
            {
                return;
            }
            // Maps the selected list position to its record ID, which can differ from the position
            // once records have been deleted.
            Integer index = (Integer) recordIds.elementAt(selectedIndex);
            store.deleteEntry(index.intValue());
            refresh();
        }
        if (c == deleteAllCommand)
        {
            store.resetStores();
            refresh();
        }
        if (c == optimizeCommand)
        {
            store.rebuildStores();
            // Optimizing renumbers the record IDs, so the list must be rebuilt before recordIds is
            // used again.
            refresh();
        }
        if (c == SELECT_COMMAND)
        {
            int selectedIndex = getSelectedIndex();
            if (selectedIndex < 0)
            {
                return;
            }
            Integer index = (Integer) recordIds.elementAt(selectedIndex);
            String text = store.readMessage(index);
            // Reads from the table cached by the last refresh, keyed by the same Integer ID that
            // readMessage was given.
            HistoryEntry he = (HistoryEntry) historyEntries.get(index);
            app.displayHistoryView(he.getTitle(), text);
        }
    }

    private Hashtable historyEntries;

    public final void refresh()
    {
        // Clear items
        while (this.size() > 0)
        {
            this.delete(0);
        }

        recordIds = new Vector();
        // Load entries
        historyEntries = store.loadEntries();

        // Hashtable keys come in no defined order, so items are not sorted by ID; recordIds notes
        // each item's ID as it is appended, keeping positions and IDs aligned.
        Enumeration e = historyEntries.keys();
        while (e.hasMoreElements())
        {
            Integer index = (Integer) e.nextElement();
            HistoryEntry he = (HistoryEntry) historyEntries.get(index);
            String name = he.getName();
            String date = he.getDate();

            append(name + " " + date, null);
            recordIds.addElement(index);
        }
    }
}
