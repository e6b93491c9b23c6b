package com.lorvanex;

import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the MIDlet from its built JAD in MicroEmulator with no display, and works its screens as a
 * user does: commands go through the emulator's display, as its keys send them.
 */
final class Phone
{
    static final String MENU = "StealthMSlite";

    private static boolean started;

    /** Starts the MIDlet with empty record stores: the first time from the JAD, then again from the launcher. */
    static void start() throws Exception
    {
        if (!started)
        {
            started = true;
            Headless.main(new String[] { "--quiet", "--rms", "memory", "target/StealthMSlite.jad" });
        }
        else
        {
            MIDletBridge.getMicroEmulator().notifyDestroyed(MIDletBridge.getMIDletContext());
            ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
            launch();
        }
        waitFor(List.class, MENU);
    }

    /** Starts the MIDlet again from the launcher, as a user does after Exit. */
    static void launch() throws Exception
    {
        waitFor(List.class, "Launcher");
        choose(MENU);
    }

    static DisplayAccess access()
    {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static Displayable current()
    {
        return access().getCurrent();
    }

    /** Waits until the current screen is of this type and has this title. */
    static <T extends Displayable> T waitFor(Class<T> type, String title) throws InterruptedException
    {
        Displayable d = null;
        for (int i = 0; i < 200; i++)
        {
            d = MIDletBridge.getCurrentMIDlet() == null ? null : current();
            if (type.isInstance(d) && (title == null || title.equals(d.getTitle())))
            {
                return type.cast(d);
            }
            Thread.sleep(50);
        }
        fail("no " + type.getSimpleName() + " " + title + " on screen; shown: " + (d == null ? null : d.getTitle()));
        return null;
    }

    private static Command command(Displayable d, String label) throws Exception
    {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(d))
        {
            if (((Command) c).getLabel().equals(label))
            {
                return (Command) c;
            }
        }
        return null;
    }

    /** Gives the current screen's command with this label, as a key press does. */
    static void press(String label) throws Exception
    {
        Displayable d = current();
        Command c = command(d, label);
        if (c == null)
        {
            fail("no command " + label + " on " + d.getTitle());
        }
        access().commandAction(c, d);
    }

    /** Selects the item with this text in the current list. */
    static void choose(String item) throws Exception
    {
        List list = waitFor(List.class, null);
        for (int i = 0; i < list.size(); i++)
        {
            if (list.getString(i).equals(item))
            {
                list.setSelectedIndex(i, true);
                access().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no item " + item + " in " + list.getTitle());
    }

    /** The item of the current form with this label. */
    static Item item(String label)
    {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++)
        {
            if (label.equals(form.get(i).getLabel()))
            {
                return form.get(i);
            }
        }
        fail("no item " + label + " on " + form.getTitle());
        return null;
    }

    /** Fills in the current form: a String goes into the text field with that label, a Boolean ticks that option. */
    static void fill(Object... labelsAndValues)
    {
        for (int i = 0; i < labelsAndValues.length; i += 2)
        {
            String label = (String) labelsAndValues[i];
            if (labelsAndValues[i + 1] instanceof String)
            {
                ((TextField) item(label)).setString((String) labelsAndValues[i + 1]);
                continue;
            }
            ChoiceGroup options = (ChoiceGroup) item("Опції");
            for (int j = 0; j < options.size(); j++)
            {
                if (options.getString(j).equals(label))
                {
                    options.setSelectedIndex(j, (Boolean) labelsAndValues[i + 1]);
                }
            }
        }
    }

    /** Sets options from the menu and saves them. */
    static void settings(Object... labelsAndValues) throws Exception
    {
        choose("Налаштування");
        waitFor(Form.class, "Налаштування");
        fill(labelsAndValues);
        press("Зберегти");
        waitFor(List.class, MENU);
    }

    /** Runs a menu item that asks the gateway and gives the text of the alert it ends with. */
    static String ask(String item) throws Exception
    {
        choose(item);
        String text = waitFor(Alert.class, item).getString();
        press("OK");
        waitFor(List.class, MENU);
        return text;
    }

    /** Opens the recipient form for this text, from the menu. */
    static void write(String text) throws Exception
    {
        choose("Написати");
        waitFor(TextBox.class, null).setString(text);
        press("Надіслати");
        waitFor(Form.class, "Кому");
    }

    /** Sends the editor's text from the recipient form and gives the sending screen's lines once it ends. */
    static String send(String number, String name) throws Exception
    {
        fill("Номер", number, "Ім'я", name);
        press("Надіслати");
        return finish();
    }

    /** Waits for the send to end, gives the sending screen's lines and goes back to the menu. */
    static String finish() throws Exception
    {
        for (int i = 0; i < 200 && !("Відправка".equals(current().getTitle()) && command(current(), "Назад") != null); i++)
        {
            Thread.sleep(50);
        }
        Form form = waitFor(Form.class, "Відправка");
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < form.size(); i++)
        {
            if (form.get(i) instanceof StringItem)
            {
                lines.append(((StringItem) form.get(i)).getText());
            }
        }
        press("Назад");
        waitFor(TextBox.class, null);
        press("Меню");
        waitFor(List.class, MENU);
        return lines.toString();
    }
}
