package unnamed;

import com.lorvanex.StealthMSlite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/**
 * Stores the recently used numbers and their names in a Record Store.
 */
public final class RecentNumbers
{
    /** Record Store where data will be saved to */
    private RecordStore recordStore;

    /** Stores the names associated with the numbers */
    private Vector names = new Vector();

    /** Stores the most recent numbers used by the client */
    private Vector numbers = new Vector();

    /** Reference to the Settings Class */
    private OptionsStore settings;

    /** Reference to the main application, whose display shows the errors */
    private StealthMSlite app;

    /**
     * Constructor (loads numbers from Record Store
     * if there's any)
     * @param app Reference to the main application.
     * @param settings Reference to the Settings module.
     */
    public RecentNumbers(StealthMSlite app, OptionsStore settings)
    {
        Vector sortIndices = new Vector();
        this.settings = settings;
        this.app = app;

        try
        {
            recordStore = RecordStore.openRecordStore("LastNumbers", true);
        }
        catch (Exception e)
        {
        }

        try
        {
            if (recordStore.getNextRecordID() <= 1)
            {
                recordStore.closeRecordStore();
                saveNumbers();
                recordStore = RecordStore.openRecordStore("LastNumbers", true);
            }
        }
        catch (Exception e1)
        {
        }

        try
        {
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            int count = Integer.parseInt(is.readUTF());
            for (int i = 0; i < count; i++)
            {
                sortIndices.addElement(is.readUTF());
                names.addElement(is.readUTF());
                numbers.addElement(is.readUTF());
            }
        }
        catch (Exception e)
        {
            if (settings.getFlag(OptionsStore.allErrorsKey))
            {
                showError("Читання останніх номерів", Display.getDisplay(app), e);
            }
        }

        try
        {
            for (int i = 0; i < this.numbers.size(); i++)
            {
                for (int j = i; j < this.numbers.size(); j++)
                {
                    if (Integer.parseInt((String) sortIndices.elementAt(i)) > Integer.parseInt((String) sortIndices.elementAt(j)))
                    {
                        Object temp = this.numbers.elementAt(i);
                        this.numbers.setElementAt(this.numbers.elementAt(j), i);
                        this.numbers.setElementAt(temp, j);

                        temp = names.elementAt(i);
                        names.setElementAt(names.elementAt(j), i);
                        names.setElementAt(temp, j);

                        temp = sortIndices.elementAt(i);
                        sortIndices.setElementAt(sortIndices.elementAt(j), i);
                        sortIndices.setElementAt(temp, j);
                    }
                }
            }
        }
        catch (Exception e)
        {
            if (settings.getFlag(OptionsStore.allErrorsKey))
            {
                showError("Сортування останніх номерів", Display.getDisplay(app), e);
            }
        }

        // Tries to close the record store.
        try
        {
            recordStore.closeRecordStore();
        }
        catch (Exception ee)
        {
        }

        System.gc();
    }

    /**
     * Save numbers to the Record Store
     */
    public final void saveNumbers()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("LastNumbers", true);
            int sz = numbers.size();
            String name = null;
            String number = null;

            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bais);
            os.writeUTF(Integer.toString(sz));

            for (int i = 0; i < sz; i++)
            {
                try
                {
                    try
                    {
                        name = (String) names.elementAt(i);
                    }
                    catch (Exception e)
                    {
                        name = " ";
                    }

                    try
                    {
                        number = (String) numbers.elementAt(i);
                    }
                    catch (Exception e)
                    {
                        number = " ";
                    }

                    os.writeUTF(Integer.toString(i));
                    os.writeUTF(name);
                    os.writeUTF(number);
                }
                catch (Exception ee)
                {

                }
            }

            byte[] temparray = bais.toByteArray();
            while (recordStore.getNextRecordID() <= 1)
            {
                recordStore.addRecord(temparray, 0, temparray.length);
            }
            recordStore.setRecord(1, temparray, 0, temparray.length);
        }
        catch (Exception e)
        {
            if (settings.getFlag(OptionsStore.allErrorsKey))
            {
                showError("Збереження останніх номерів", Display.getDisplay(app), e);
            }
        }

        try
        {
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Add a number to the two vectors.
     * @param name The Name.
     * @param num The Number.
     * @return true if the number was added, false if it was already in the list.
     */
    public final boolean addNumber(String name, String num)
    {
        boolean listed = false;

        // If there's already an item in the list with the same
        // number, ignores it.
        for (int i = 0; i < numbers.size(); i++)
        {
            if (((String) numbers.elementAt(i)).compareTo(num) == 0)
            {
                listed = true;
                break;
            }
        }

        if (!listed)
        {
            names.insertElementAt(name, 0);
            numbers.insertElementAt(num, 0);
            saveNumbers();
        }

        return !listed;
    }

    /**
     * Deletes a number from the two vectors.
     * @param idx The Index of the Number.
     */
    public final void removeNumber(int idx)
    {
        try
        {
            if (idx < names.size())
            {
                names.removeElementAt(idx);
                numbers.removeElementAt(idx);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Getters
     * @return Vector
     */
    public final Vector getNumbers()
    {
        if (numbers == null)
        {
            numbers = new Vector();
        }
        return numbers;
    }

    /**
     * Getters
     * @return Vector
     */
    public final Vector getNames()
    {
        if (names == null)
        {
            names = new Vector();
        }
        return names;
    }

    private static void showError(String methodName, Display display, Exception ee)
    {

        String exceptionMessageText = "Помилка при: " + methodName;
        try
        {
            exceptionMessageText += "\n" + ee.toString();
        }
        catch (Exception eee)
        {
        }
        try
        {
            exceptionMessageText += "\n" + "Повідомлення: " + ee.getMessage();
        }
        catch (Exception eee)
        {
        }

        Alert alert = new Alert("Помилка!", exceptionMessageText, null, AlertType.ERROR);
        display.setCurrent(alert, display.getCurrent());
    }

}
