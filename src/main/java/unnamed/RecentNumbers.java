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
     * @param se Reference to the Settings module.
     */
    public RecentNumbers(StealthMSlite app, OptionsStore se)
    {
        Vector sortIndices = new Vector();
        this.settings = se;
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
            int rcc = recordStore.getNextRecordID();
            if (rcc <= 1)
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
            byte[] bs = recordStore.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(bs);
            DataInputStream is = new DataInputStream(bais);
            String stm = is.readUTF();
            int ints = Integer.parseInt(stm);
            for (int i = 0; i < ints; i++)
            {
                String pos = is.readUTF();
                sortIndices.addElement(pos);

                String value1 = is.readUTF();
                names.addElement(value1);

                String value2 = is.readUTF();
                numbers.addElement(value2);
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
            String value2 = null;
            String value3 = null;

            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bais);
            os.writeUTF(Integer.toString(sz));

            for (int i = 0; i < sz; i++)
            {
                try
                {
                    try
                    {
                        value2 = (String) names.elementAt(i);
                    }
                    catch (Exception e)
                    {
                        value2 = " ";
                    }

                    try
                    {
                        value3 = (String) numbers.elementAt(i);
                    }
                    catch (Exception e)
                    {
                        value3 = " ";
                    }

                    os.writeUTF(Integer.toString(i));
                    os.writeUTF(value2);
                    os.writeUTF(value3);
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
        boolean processed = false;

        // If there's already an item in the list with the same
        // number, ignores it.
        for (int i = 0; i < numbers.size(); i++)
        {
            if (((String) numbers.elementAt(i)).compareTo(num) == 0)
            {
                processed = true;
                break;
            }
        }

        if (!processed)
        {
            names.insertElementAt(name, 0);
            numbers.insertElementAt(num, 0);
            saveNumbers();
        }

        if (!processed)
        {
            return true;
        }
        else
        {
            return false;
        }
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
