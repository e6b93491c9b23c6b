/*
 * Keeps message history in two parallel record stores, one holding full message texts and one,
 * named with a "_Headers" suffix, holding a short header per message under the same record ID.
 * addEntry writes a header and a message, loadEntries reads every readable header into a table
 * keyed by ID, readMessage fetches one text, and deleteEntry removes an ID from both stores.
 * resetStores empties both stores and rebuildStores compacts them, renumbering IDs from 1, so
 * anyone holding IDs must reload afterwards. Separately, the static methods keep the last typed
 * message as record 1 of a "LastMessage" store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class MessageStore
{
    /**
     * Shared by both static methods, each of which opens it, uses it and closes it within one
     * call.
     */
    private static RecordStore lastMessageStore;

    /**
     * Saves the text of the last entered message to a Record Store.
     * 
     * @param lm
     *        The last message entered.
     */
    public static void saveLastMessage(String lm)
    {
        try
        {
            // An empty message is not saved, so the previously stored message stays in place.
            if (lm.length() > 0)
            {
                // Record #1 of the record store "LastMessage" holds the last message
                final String tmpRecordStoreName = "LastMessage";
                lastMessageStore = RecordStore.openRecordStore(tmpRecordStoreName, true);

                ByteArrayOutputStream bais = new ByteArrayOutputStream();
                DataOutputStream os = new DataOutputStream(bais);
                os.writeUTF(lm);
                os.close();
                byte[] temparray = bais.toByteArray();
                // A store whose next ID is 1 has no records yet; adding one makes record 1 exist
                // so setRecord below can overwrite it. Once record 1 exists the loop does not run.
                while (lastMessageStore.getNextRecordID() < 2)
                {
                    lastMessageStore.addRecord(temparray, 0, temparray.length);
                }

                lastMessageStore.setRecord(1, temparray, 0, temparray.length);
                lastMessageStore.closeRecordStore();
            }
        }
        catch (Throwable t)
        {
            // rethrow always throws, so this throw is never reached; it only tells the compiler
            // that the method ends here.
            throw MessageStore.<RuntimeException> rethrow(t);
        }
    }

    public static String loadLastMessage()
    {
        try
        {
            String lm;

            byte[] data = null;

            // Seeds record 1 with a single space when the store is new, so a first call returns "
            // " instead of failing on a missing record.
            String defaultMessage = " ";
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bais);
            os.writeUTF(defaultMessage);
            os.close();
            data = bais.toByteArray();

            final String tmpRecordStoreName = "LastMessage";
            lastMessageStore = RecordStore.openRecordStore(tmpRecordStoreName, true);

            while (lastMessageStore.getNextRecordID() < 2)
            {
                lastMessageStore.addRecord(data, 0, data.length);
            }

            byte[] record = lastMessageStore.getRecord(1);
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(record));
            // Reads the string back in the same writeUTF format that saveLastMessage writes.
            lm = is.readUTF();

            lastMessageStore.closeRecordStore();

            return lm;
        }
        catch (Throwable t)
        {
            throw MessageStore.<RuntimeException> rethrow(t);
        }
    }

    /**
     * Rethrows any exception, checked or not, without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is erased at run time, so any Throwable, checked or not, is thrown
        // unchanged.
        throw (T) thrown;
    }

    /**
     * Full message texts, one record per history entry.
     */
    private RecordStore recordStore;
    /**
     * Header records for the same IDs: phone number, date, first 20 characters of the trimmed
     * message and contact name, each written with writeUTF.
     */
    private RecordStore headerStore;

    /**
     * Base name for both stores; reset and rebuild delete and recreate the stores under this name.
     */
    private String storeName;

    // Constructors -------------------------------------

    public MessageStore(String aRecordStoreName)
    {
        storeName = aRecordStoreName;
        try
        {
            // On a RecordStoreException the error is dropped, leaving the field that failed to
            // open, and any after it, null.
            recordStore = RecordStore.openRecordStore(storeName, true);
            headerStore = RecordStore.openRecordStore(storeName + "_Headers", true);
        }
        catch (RecordStoreException e)
        {
        }
    }

    // Computing -------------------------------------

    public final void addEntry(String message, String phoneNumber, String contactName, int status)
    {
        // ID of the next record
        int theIndex = 0;
        try
        {
            // The entry's ID is taken from the message store, and the header is written to match
            // it.
            theIndex = recordStore.getNextRecordID();
        }
        catch (RecordStoreNotOpenException e)
        {
        }
        catch (RecordStoreException e)
        {
        }
        // An empty contact name falls back to the phone number, so the header's name field still
        // has text to show.
        if (contactName.compareTo("") == 0)
        {
            contactName = phoneNumber;
        }

        // ---------------------------------------
        // --- write header data into RMS store --
        {
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bais);
            try
            {
                os.writeUTF(phoneNumber);

                String dateStr = new TimestampFormatter().formatNow();
                os.writeUTF(dateStr);

                String t = message.trim();

                int len = t.length();
                // Keeps at most 20 characters of the trimmed text; for example, a 35-character
                // message stores characters 0 to 19.
                if (len > 20)
                {
                    len = 20;
                }
                String txt = t.substring(0, len);
                os.writeUTF(txt);
                os.writeUTF(contactName);

                byte[] temparray = bais.toByteArray();
                // Appends when the header store has not reached theIndex yet, otherwise overwrites
                // the header at theIndex. With both stores in step the next ID equals theIndex, so
                // the header is added under that same ID.
                if (headerStore.getNextRecordID() <= theIndex)
                {
                    headerStore.addRecord(temparray, 0, temparray.length);
                }
                else
                {
                    headerStore.setRecord(theIndex, temparray, 0, temparray.length);
                }

                os.close();

            }
            catch (Exception ex)
            {
            }
        }

        // ---------------------------------------
        // --- write message data into RMS store --
        {
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bais);
            try
            {
                os.writeUTF(message);
                byte[] temparray = bais.toByteArray();
                // theIndex was read from this store's next ID, so for a new entry the comparison
                // holds and the message is appended.
                if (recordStore.getNextRecordID() <= theIndex)
                {
                    recordStore.addRecord(temparray, 0, temparray.length);
                }
                else
                {
                    recordStore.setRecord(theIndex + 1, temparray, 0, temparray.length);
                }
                os.close();
            }
            catch (Exception ex)
            {

            }
        }
    }

    public final void deleteEntry(int recordNumber)
    {
        // -1 is treated as no record and ignored.
        if (recordNumber == -1)
        {
            return;
        }
        try
        {
            // The same ID is removed from both stores so header and message stay paired; if the
            // first delete throws, the second is skipped and the error only goes to the console.
            recordStore.deleteRecord(recordNumber);
            headerStore.deleteRecord(recordNumber);
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
            System.out.println(e.getMessage());
        }
    }

    // --------------------------------------------------------
    // ---------- Recovery Methods ---------------

    public final void resetStores()
    {

        try
        {
            // deleteRecordStore refuses an open store, so both are closed first; any failure skips
            // the remaining steps of this block, but the reopen below still runs.
            recordStore.closeRecordStore();
            headerStore.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
            RecordStore.deleteRecordStore(storeName + "_Headers");
        }
        catch (RecordStoreException e)
        {
        }

        try
        {
            // Recreated stores are empty, so their record IDs start again at 1.
            recordStore = RecordStore.openRecordStore(storeName, true);
            headerStore = RecordStore.openRecordStore(storeName + "_Headers", true);
        }
        catch (RecordStoreException e)
        {
        }

    }

    public final String readMessage(int rsIndex)
    {
        try
        {
            byte[] data = recordStore.getRecord(rsIndex);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream is = new DataInputStream(bais);
            return is.readUTF();
        }
        catch (Exception e)
        {
        }
        // Any failure, such as a deleted or missing ID, yields an empty string.
        return "";
    }

    public final void rebuildStores()
    {
        int i;
        Vector headers = new Vector();
        Vector records = new Vector();

        // First, put all the entries from both record stores in two vectors, each record at the
        // index of its ID less one, so that a header and its message share an index
        try
        {
            // A null filter and comparator enumerate every record in no set order, hence placement
            // by ID rather than by arrival.
            RecordEnumeration re = headerStore.enumerateRecords(null, null, false);

            while (re.hasNextElement())
            {
                try
                {
                    int id = re.nextRecordId();
                    byte[] tempr = headerStore.getRecord(id);

                    // Grows the vector so index id - 1 exists; for example, IDs 1 and 3 give size
                    // 3 with a null gap at index 1.
                    headers.setSize(Math.max(headers.size(), id));
                    headers.setElementAt(tempr, id - 1);
                }
                catch (InvalidRecordIDException e)
                {
                }
                catch (RecordStoreException e)
                {
                }
            }
        }
        catch (RecordStoreNotOpenException e1)
        {
        }

        try
        {
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);

            while (re.hasNextElement())
            {
                try
                {
                    int id = re.nextRecordId();
                    byte[] tempr = recordStore.getRecord(id);

                    records.setSize(Math.max(records.size(), id));
                    records.setElementAt(tempr, id - 1);
                }
                catch (InvalidRecordIDException e)
                {
                }
                catch (RecordStoreException e)
                {
                }
            }
        }
        catch (RecordStoreNotOpenException e1)
        {
        }

        // Then delete both RMS stores

        try
        {
            // The old data now sits in the vectors, so the stores can be dropped and recreated.
            recordStore.closeRecordStore();
            headerStore.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
            RecordStore.deleteRecordStore(storeName + "_Headers");
        }
        catch (Exception e)
        {
        }

        // Then re-open them
        try
        {
            recordStore = RecordStore.openRecordStore(storeName, true);
            headerStore = RecordStore.openRecordStore(storeName + "_Headers", true);
        }
        catch (RecordStoreException e)
        {
        }

        // Push all the data back into the stores. An index that neither store holds was deleted; where
        // only one holds it, the other gets an empty record, so the pairs keep their IDs in step.
        int size = Math.max(headers.size(), records.size());
        // Makes both vectors the same length so elementAt below stays in range for each index.
        headers.setSize(size);
        records.setSize(size);
        for (i = 0; i < size; i++)
        {
            byte[] curr;

            // Skipping empty slots is what compacts the stores: with old IDs 1 and 3, index 1 is
            // skipped and old entry 3 is re-added as ID 2.
            if (headers.elementAt(i) == null && records.elementAt(i) == null)
            {
                continue;
            }
            // A missing header becomes an empty record; loadEntries later fails to read it and
            // leaves that ID out of its table.
            curr = headers.elementAt(i) == null ? new byte[0] : (byte[]) headers.elementAt(i);
            try
            {
                // Adding in index order into freshly created stores yields IDs 1, 2, 3 and so on,
                // keeping each header and its message under the same new ID.
                headerStore.addRecord(curr, 0, curr.length);
            }
            catch (Exception ex)
            {
            }

            curr = records.elementAt(i) == null ? new byte[0] : (byte[]) records.elementAt(i);
            try
            {
                recordStore.addRecord(curr, 0, curr.length);
            }
            catch (Exception ex)
            {
            }
        }

    }

    // ---------- Information Generation ---------------

    public final Hashtable loadEntries()
    {
        Hashtable recordEntries = new Hashtable();
        int headerStorelen = 0;
        try
        {
            // The next record ID bounds the scan, so IDs 1 to next - 1 are tried in turn.
            headerStorelen = headerStore.getNextRecordID();
        }
        catch (Exception e)
        {
        }

        for (int i = 1; i < headerStorelen; i++)
        {
            try
            {
                // Deleted IDs throw here and unreadable records throw on readUTF; either way the
                // catch leaves that ID out.
                byte[] data = headerStore.getRecord(i);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream is = new DataInputStream(bais);
                String phoneNumber = null;
                String dateStr = null;
                String text = null;
                String contactName = null;
                phoneNumber = is.readUTF();
                dateStr = is.readUTF();
                text = is.readUTF();
                contactName = is.readUTF();

                // Fields are read in the order addEntry wrote them; the key is the record ID that
                // readMessage and deleteEntry take.
                recordEntries.put(new Integer(i), new HistoryEntry(phoneNumber, dateStr, text, contactName));

            }
            catch (Exception e1)
            {
            }

        }

        return recordEntries;
    }

}
