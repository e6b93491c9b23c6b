/*
 * Runs OptionsStore, MessageStore and RecentNumbers on MicroEmulator's in-memory record stores,
 * which are replaced before each test. Most tests write through one object, then check what a
 * fresh object or a static load reads back from the same stores. Together they pin both the
 * defaults and what survives a reload.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The record store rules that start, settings, history and recent numbers rest on.
 */
public class StoresTest
{
    @Before
    public void emptyStores()
    {
        // A fresh empty manager for each test keeps stores written by one test from reaching the
        // next.
        new Common(null).setRecordStoreManager(new MemoryRecordStoreManager());
    }

    @Test
    public void optionsStartWithDefaultsAndReadFlags()
    {
        OptionsStore options = new OptionsStore();
        assertEquals("+3", options.getValue(OptionsStore.countryKey));
        assertEquals("sms777", options.getValue(OptionsStore.defMethodKey));
        assertTrue(options.getFlag(OptionsStore.menuStartKey));
        assertFalse(options.getFlag(OptionsStore.symbolCounterKey));
        // A missing key reads as true, any number but 1 as false.
        assertTrue(options.getFlag("Missing"));
        options.setValue("Other", "2");
        assertFalse(options.getFlag("Other"));
        // getValue gives the empty string, not null, for a key that getFlag reads as true.
        assertEquals("", options.getValue("Missing"));
    }

    @Test
    public void optionsAndMethodsHoldAfterSave()
    {
        OptionsStore options = new OptionsStore();
        options.setValue(OptionsStore.unIdKey, "demo");
        options.setFlag(OptionsStore.translitKey, false);
        options.addMethod("9", "nine", "160", "70");
        options.addMethod("10", "ten", "120", "60");
        // save writes the settings and both methods for the new OptionsStore below to read.
        options.save();

        // As text "10" sorts before "9", so ten is the first name.
        OptionsStore loaded = new OptionsStore();
        assertEquals("demo", loaded.getValue(OptionsStore.unIdKey));
        assertFalse(loaded.getFlag(OptionsStore.translitKey));
        // Methods come back sorted by their ID as text.
        assertEquals("ten", loaded.getMethodNames().elementAt(0));
        // The fourth addMethod argument comes back under the key sCyr.
        assertEquals("70", loaded.findMethod("nine").getStringOrEmpty("sCyr"));
        // The default method name is only a setting: no method by that name was added, so
        // findMethod gives null.
        assertEquals(null, loaded.findMethod("sms777"));
    }

    @Test
    public void defaultMethodIsKeptOrSetToTheFirst()
    {
        OptionsStore options = new OptionsStore();
        options.addMethod("0", "fast", "160", "70");
        options.addMethod("1", "sms777", "160", "70");
        // A method named as the default exists, so the setting is kept.
        options.ensureDefaultMethod();
        assertEquals("sms777", options.getValue(OptionsStore.defMethodKey));
        options.clearMethods();
        options.addMethod("0", "fast", "160", "70");
        // With sms777 gone, the default falls to the first method, fast.
        options.ensureDefaultMethod();
        assertEquals("fast", options.getValue(OptionsStore.defMethodKey));
    }

    @Test
    public void historyEntriesAreReadDeletedAndRebuilt()
    {
        MessageStore store = new MessageStore("History");
        // Entries are keyed by position from 1 in the order they were added, and readMessage reads
        // the message text on its own.
        store.addEntry("first", "+1", "Ann", 1);
        store.addEntry("second", "+2", "", 0);
        store.addEntry("third", "+3", "Bob", 1);
        Hashtable entries = store.loadEntries();
        assertEquals(3, entries.size());
        // An entry added with an empty name reports its number as its name.
        assertEquals("+2", ((HistoryEntry) entries.get(new Integer(2))).getName());
        assertEquals("second", store.readMessage(2));

        // Deleting leaves a gap at 2 until rebuildStores renumbers the entries from 1.
        store.deleteEntry(2);
        assertFalse(store.loadEntries().containsKey(new Integer(2)));
        store.rebuildStores();
        entries = store.loadEntries();
        assertEquals(2, entries.size());
        // The order after the rebuild is not fixed here; each header must still pair with its own
        // message.
        for (int i = 1; i <= 2; i++)
        {
            String name = ((HistoryEntry) entries.get(new Integer(i))).getName();
            assertEquals(name.equals("Ann") ? "first" : "third", store.readMessage(i));
        }

        store.resetStores();
        assertEquals(0, store.loadEntries().size());
    }

    @Test
    public void rebuildKeepsHeadersAndMessagesPairedWhenAMessageIsMissing() throws Exception
    {
        MessageStore store = new MessageStore("History");
        store.addEntry("first", "+1", "Ann", 1);
        store.addEntry("second", "+2", "Bob", 1);
        store.addEntry("third", "+3", "Cy", 1);
        store.deleteEntry(1);
        // As a save whose message failed leaves it: header 2 has no message.
        RecordStore.openRecordStore("History", false).deleteRecord(2);

        // With entry 1 deleted and Bob's message gone, Bob becomes 1 with an empty message rather
        // than taking Cy's.
        store.rebuildStores();
        Hashtable entries = store.loadEntries();
        assertEquals("Bob", ((HistoryEntry) entries.get(new Integer(1))).getName());
        assertEquals("", store.readMessage(1));
        assertEquals("Cy", ((HistoryEntry) entries.get(new Integer(2))).getName());
        assertEquals("third", store.readMessage(2));
    }

    @Test
    public void lastMessageIsKeptUnlessEmpty()
    {
        // With nothing saved, the last message reads as one space.
        assertEquals(" ", MessageStore.loadLastMessage());
        MessageStore.saveLastMessage("Привіт");
        MessageStore.saveLastMessage("");
        assertEquals("Привіт", MessageStore.loadLastMessage());
    }

    @Test
    public void recentNumbersAreUniqueNewestFirstAndKept()
    {
        OptionsStore options = new OptionsStore();
        RecentNumbers recent = new RecentNumbers(null, options);
        assertTrue(recent.addNumber("Ann", "+1"));
        assertTrue(recent.addNumber("", "+2"));
        // A listed number is refused under a new name and keeps Ann, as the reload below shows.
        assertFalse(recent.addNumber("Other", "+1"));
        assertEquals("+2", recent.getNumbers().elementAt(0));

        // Removal is by index, so this drops +2, the newest.
        recent.removeNumber(0);
        recent.saveNumbers();
        RecentNumbers loaded = new RecentNumbers(null, options);
        assertEquals(1, loaded.getNumbers().size());
        assertEquals("Ann", loaded.getNames().elementAt(0));

        // Saved positions are numbers: position 10 stays after position 2.
        for (int i = 0; i < 11; i++)
        {
            // No saveNumbers follows, so the reload matching shows that addNumber writes the store
            // itself; the eleven adds bring positions into two digits.
            recent.addNumber("", "+" + (10 + i));
        }
        assertEquals(recent.getNumbers(), new RecentNumbers(null, options).getNumbers());
    }
}
