/*
 * Runs an SMS MIDlet with a text editor, a recipient form, a sending screen, a settings form and a
 * menu that also starts ServerWorker jobs and opens the history. startApp builds the stores and
 * screens once. commandAction then routes each command by its identity and, for the send and back
 * commands shared between screens, by the screen they came from. A send runs SmsClient on its own
 * thread, which records the outcome in the history and recent numbers and then shows the sending
 * form again. The sending form and its progress item are static, so AddDetails and
 * setProgressNumber can reach them without the instance.
 */
package com.lorvanex;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AppState;
import unnamed.HistoryList;
import unnamed.MessageForm;
import unnamed.MessageStore;
import unnamed.OptionsStore;
import unnamed.RecentNumbers;
import unnamed.ServerWorker;
import unnamed.SmsClient;

/**
 * The main MIDlet: loads the stores, shows the menu or the message editor and joins the screens.
 */
public final class StealthMSlite extends MIDlet implements CommandListener
{
    /** Address of the SMS gateway, from the JAD attribute URLPrefix */
    public static String URLPrefix;

    /** Result text that ServerWorker leaves for AfterMethodsUpdate */
    public static String workerResult;

    /**
     * SonyEricsson is the only platform told apart: startApp sets platform from the
     * microedition.platform property, and startSend then never shows BlankCanvas on those phones.
     */
    public static final int PLATFORM_OTHER = 0;
    public static final int PLATFORM_SONYERICSSON = 1;

    /** The phone the MIDlet runs on */
    public static int platform = PLATFORM_OTHER;

    /** Capacity of the message editor */
    private static final int MAX_CHARS = 1000;

    /**
     * startCounter puts this title back each time it stops or restarts the counter, so the editor
     * never keeps a stale count after the flag is turned off.
     */
    private static final String EDITOR_TITLE = "Повідомлення";

    /**
     * Order matters: selectMenuItem switches on the row index, rows 2 to 4 become ServerWorker
     * actions 0 to 2, and rows 1, 5 and action + 2 double as screen and alert titles.
     */
    private static final String[] MENU_ITEMS = { "Написати", "Історія", "Оновити методи", "Ліміти", "Баланс",
            "Налаштування", "Вихід" };

    /**
     * Row i of the options choice group is loaded from and saved to FLAG_KEYS[i], so this array
     * and FLAG_KEYS must keep the same length and order.
     */
    private static final String[] FLAG_LABELS = { "Транслітерація", "Лічильник символів", "Меню при старті",
            "Показувати всі помилки", "Згортати при відправці", "\"Назад\" на формі відправки" };

    private static final String[] FLAG_KEYS = { OptionsStore.translitKey, OptionsStore.symbolCounterKey,
            OptionsStore.menuStartKey, OptionsStore.allErrorsKey, OptionsStore.minimizeOnSendKey,
            OptionsStore.showBackOnSendFormKey };

    // The sending screen, which the static methods that SmsClient calls fill in.
    private static Form sendForm;
    /**
     * startSend creates a new item for each send, so it is null until the first send and
     * setProgressNumber must not run before then.
     */
    private static StringItem progressItem;
    /**
     * Starts as the empty string, so getProgressNumber never returns null, even before any send.
     */
    private static String progressNumber = "";

    private Display display;
    private OptionsStore options;
    private RecentNumbers recentNumbers;
    private MessageStore history;
    /**
     * Non-null only while the symbol counter flag is on; startCounter and destroyApp cancel it so
     * that no timer thread outlives its use.
     */
    private Timer counterTimer;

    private TextBox tbMessage;
    private List menu;
    private HistoryList historyList;

    /**
     * showRecipientForm replaces these three fields on each visit, and startSend and the remove
     * command read whichever set was built last.
     */
    private TextField numberField;
    private TextField nameField;
    /**
     * Row 0 is the new-number entry, so row i above 0 stands for entry i - 1 of recentNumbers.
     */
    private ChoiceGroup recentChoice;

    /**
     * showSettings rebuilds the form and its fields on each visit so that they show the stored
     * values, and saveSettings reads them back.
     */
    private Form settingsForm;
    private TextField countryField;
    private TextField idField;
    private TextField passField;
    private ChoiceGroup methodChoice;
    private TextField fromField;
    private TextField myPhoneField;
    private ChoiceGroup flagsChoice;

    /**
     * The send and back commands sit on several screens, so commandAction compares the source
     * screen as well to tell their uses apart.
     */
    private final Command sendCommand = new Command("Надіслати", Command.OK, 1);
    private final Command menuCommand = new Command("Меню", Command.SCREEN, 2);
    private final Command backCommand = new Command("Назад", Command.BACK, 1);
    private final Command removeNumberCommand = new Command("Видалити номер", Command.SCREEN, 2);
    private final Command saveCommand = new Command("Зберегти", Command.OK, 1);

    protected void startApp()
    {
        // startApp is called again on resume after a pause; a non-null display means setup already
        // ran, so the stores and screens are kept and so is the current screen.
        if (display != null)
        {
            return;
        }
        display = Display.getDisplay(this);
        URLPrefix = getAppProperty("URLPrefix");
        String p = System.getProperty("microedition.platform");
        if (p != null && p.startsWith("SonyEricsson"))
        {
            platform = PLATFORM_SONYERICSSON;
        }

        options = new OptionsStore();
        recentNumbers = new RecentNumbers(this, options);
        history = new MessageStore("History");

        // The editor opens with the text that destroyApp or the last send saved.
        tbMessage = new TextBox(EDITOR_TITLE, MessageStore.loadLastMessage(), MAX_CHARS, TextField.ANY);
        tbMessage.addCommand(sendCommand);
        tbMessage.addCommand(menuCommand);
        tbMessage.setCommandListener(this);

        menu = new List("StealthMSlite", List.IMPLICIT, MENU_ITEMS, null);
        menu.setCommandListener(this);
        historyList = new HistoryList(this, history, MENU_ITEMS[1], menu);

        // One sending form serves every send; startSend clears it with deleteAll before filling it
        // again.
        sendForm = new Form("Відправка");
        sendForm.setCommandListener(this);

        startCounter();
        // With the menu-at-start flag off, the MIDlet opens straight in the editor.
        display.setCurrent(options.getFlag(OptionsStore.menuStartKey) ? menu : tbMessage);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        // Cancelling stops the counter's timer thread, and saving the editor text lets the next
        // startApp reload it; the exit row calls this directly, because notifyDestroyed does not
        // call destroyApp.
        if (counterTimer != null)
        {
            counterTimer.cancel();
        }
        MessageStore.saveLastMessage(tbMessage.getString());
    }

    public Display getDisplay()
    {
        return display;
    }

    public TextBox get_tbMessage()
    {
        return tbMessage;
    }

    /**
     * Gives the capacity the TextBox actually granted, which MIDP allows to be smaller than the
     * MAX_CHARS requested.
     */
    public static int getMaxChars(StealthMSlite app)
    {
        return app.get_tbMessage().getMaxSize();
    }

    public void commandAction(Command c, Displayable d)
    {
        // The index is always read from the menu, so a select from any other list that reports to
        // this listener is treated as a menu choice.
        if (c == List.SELECT_COMMAND)
        {
            selectMenuItem(menu.getSelectedIndex());
        }
        else if (c == menuCommand)
        {
            display.setCurrent(menu);
        }
        else if (c == sendCommand && d == tbMessage)
        {
            showRecipientForm();
        }
        else if (c == sendCommand)
        {
            startSend();
        }
        else if (c == removeNumberCommand)
        {
            // Row 0 cannot be removed. For a higher row, the stored entry is removed and saved
            // first, and then the row is deleted, so rows and store stay aligned. Example: row 2
            // removes stored entry 1.
            int i = recentChoice.getSelectedIndex();
            if (i > 0)
            {
                recentNumbers.removeNumber(i - 1);
                recentNumbers.saveNumbers();
                recentChoice.delete(i);
            }
        }
        else if (c == saveCommand)
        {
            saveSettings();
        }
        else if (c == backCommand)
        {
            // Back leads from the settings form to the menu, and from the recipient and sending
            // forms to the editor.
            display.setCurrent(d == settingsForm ? menu : tbMessage);
        }
    }

    private void selectMenuItem(int index)
    {
        switch (index)
        {
            case 0:
                display.setCurrent(tbMessage);
                break;
            case 1:
                historyList.refresh();
                display.setCurrent(historyList);
                break;
            case 2:
            case 3:
            case 4:
                // Rows 2, 3 and 4 become actions 0, 1 and 2. workerResult is cleared first, so a
                // stale text from an earlier run cannot be shown by AfterMethodsUpdate.
                ServerWorker worker = new ServerWorker(options, this);
                worker.action = index - 2;
                worker.display = menu;
                workerResult = null;
                worker.start();
                break;
            case 5:
                showSettings();
                break;
            default:
                destroyApp(true);
                notifyDestroyed();
        }
    }

    /**
     * Shows the outcome of a ServerWorker over the screen it returns to.
     * @param d The screen to return to.
     * @param action 0 updates the methods, 1 gets the limits, 2 the balance.
     */
    public void AfterMethodsUpdate(Displayable d, int action)
    {
        // A null result is taken as a method update that left no text, and the loaded method names
        // are listed instead, each ending with a newline.
        String text = workerResult;
        if (text == null)
        {
            // A method update that succeeds leaves no text: show the methods it loaded.
            StringBuffer sb = new StringBuffer();
            Vector names = options.getMethodNames();
            for (int i = 0; i < names.size(); i++)
            {
                sb.append(names.elementAt(i)).append('\n');
            }
            text = sb.toString();
        }
        // action + 2 maps back to the menu row for the title; for example action 2 uses the
        // balance label. FOREVER keeps the alert until it is dismissed, and then d is shown.
        Alert alert = new Alert(MENU_ITEMS[action + 2], text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, d);
    }

    public void displayHistoryView(String title, String text)
    {
        display.setCurrent(new MessageForm(this, title, text, historyList));
    }

    /**
     * Schedules the title counter when SymbolCounter is on, else stops it.
     */
    private void startCounter()
    {
        // Any running timer is cancelled first, so calling this after each save never leaves two
        // timers writing the title.
        if (counterTimer != null)
        {
            counterTimer.cancel();
            counterTimer = null;
        }
        tbMessage.setTitle(EDITOR_TITLE);
        if (options.getFlag(OptionsStore.symbolCounterKey))
        {
            counterTimer = new Timer();
            // The first run is immediate and later runs come every 500 ms.
            counterTimer.schedule(new TitleCounterTask(this), 0, 500);
        }
    }

    private void showSettings()
    {
        settingsForm = new Form(MENU_ITEMS[5]);
        countryField = new TextField("Код країни", options.getValue(OptionsStore.countryKey), 8, TextField.PHONENUMBER);
        idField = new TextField("Логін", options.getValue(OptionsStore.unIdKey), 64, TextField.ANY);
        passField = new TextField("Пароль", options.getValue(OptionsStore.unPassKey), 64, TextField.PASSWORD);
        methodChoice = new ChoiceGroup("Метод", Choice.POPUP);
        Vector names = options.getMethodNames();
        for (int i = 0; i < names.size(); i++)
        {
            methodChoice.append((String) names.elementAt(i), null);
            // Selects the entry equal to the stored default method; if none matches, the popup
            // keeps MIDP's default selection of its first entry.
            if (names.elementAt(i).equals(options.getValue(OptionsStore.defMethodKey)))
            {
                methodChoice.setSelectedIndex(i, true);
            }
        }
        fromField = new TextField("Підпис", options.getValue(OptionsStore.unFromKey), 64, TextField.ANY);
        myPhoneField = new TextField("Мій номер", options.getValue(OptionsStore.myPhoneKey), 20, TextField.PHONENUMBER);
        flagsChoice = new ChoiceGroup("Опції", Choice.MULTIPLE, FLAG_LABELS, null);
        // Each option box starts ticked or not from its stored flag, in FLAG_KEYS order.
        for (int i = 0; i < FLAG_KEYS.length; i++)
        {
            flagsChoice.setSelectedIndex(i, options.getFlag(FLAG_KEYS[i]));
        }

        settingsForm.append(countryField);
        settingsForm.append(idField);
        settingsForm.append(passField);
        settingsForm.append(methodChoice);
        settingsForm.append(fromField);
        settingsForm.append(myPhoneField);
        settingsForm.append(flagsChoice);
        settingsForm.addCommand(saveCommand);
        settingsForm.addCommand(backCommand);
        settingsForm.setCommandListener(this);
        display.setCurrent(settingsForm);
    }

    private void saveSettings()
    {
        options.setValue(OptionsStore.countryKey, countryField.getString());
        options.setValue(OptionsStore.unIdKey, idField.getString());
        options.setValue(OptionsStore.unPassKey, passField.getString());
        // With no method names loaded, the popup has no selection, so the stored default is left
        // unchanged.
        if (methodChoice.size() > 0)
        {
            options.setValue(OptionsStore.defMethodKey, methodChoice.getString(methodChoice.getSelectedIndex()));
        }
        options.setValue(OptionsStore.unFromKey, fromField.getString());
        options.setValue(OptionsStore.myPhoneKey, myPhoneField.getString());
        for (int i = 0; i < FLAG_KEYS.length; i++)
        {
            options.setFlag(FLAG_KEYS[i], flagsChoice.isSelected(i));
        }
        // Saving comes before startCounter, which reads the symbol counter flag and must see the
        // new value.
        options.save();
        startCounter();
        display.setCurrent(menu);
    }

    /**
     * Asks for the recipient: a number, an optional name, or one of the recent numbers.
     */
    private void showRecipientForm()
    {
        Form recipientForm = new Form("Кому");
        // The number field is prefilled with the stored country code, so only the rest of the
        // number needs typing.
        numberField = new TextField("Номер", options.getValue(OptionsStore.countryKey), 20, TextField.PHONENUMBER);
        nameField = new TextField("Ім'я", "", 64, TextField.ANY);
        recentChoice = new ChoiceGroup("Останні номери", Choice.POPUP);
        recentChoice.append("Новий номер", null);
        Vector names = recentNumbers.getNames();
        Vector numbers = recentNumbers.getNumbers();
        for (int i = 0; i < numbers.size(); i++)
        {
            // With an empty name the row would begin with a space; trim leaves just the number.
            recentChoice.append((names.elementAt(i) + " " + numbers.elementAt(i)).trim(), null);
        }

        recipientForm.append(numberField);
        recipientForm.append(nameField);
        recipientForm.append(recentChoice);
        recipientForm.addCommand(sendCommand);
        recipientForm.addCommand(removeNumberCommand);
        recipientForm.addCommand(backCommand);
        recipientForm.setCommandListener(this);
        display.setCurrent(recipientForm);
    }

    /**
     * Shows the sending screen and sends the editor's text in a thread of its own.
     */
    private void startSend()
    {
        // A recent row above 0 supplies both number and name from the store; row 0 takes the typed
        // fields.
        final String text = tbMessage.getString();
        int recent = recentChoice.getSelectedIndex();
        final String number = recent > 0 ? (String) recentNumbers.getNumbers().elementAt(recent - 1)
                : numberField.getString();
        final String name = recent > 0 ? (String) recentNumbers.getNames().elementAt(recent - 1)
                : nameField.getString();
        // The line passed to sendSms is the name, or the number when no name was given.
        final String prefix = name.length() > 0 ? name : number;

        sendForm.deleteAll();
        // Back is only on the form during the send when the show-back flag is on; the send thread
        // adds it once it ends.
        sendForm.removeCommand(backCommand);
        // A non-interactive gauge from 0 to 100, starting at 0, shared through AppState so the
        // send can move it.
        AppState.gauge = new Gauge(null, false, 100, 0);
        sendForm.append(AppState.gauge);
        progressNumber = (name + " " + number).trim();
        progressItem = new StringItem(null, progressNumber);
        sendForm.append(progressItem);
        if (options.getFlag(OptionsStore.showBackOnSendFormKey))
        {
            sendForm.addCommand(backCommand);
        }

        // Minimising shows a BlankCanvas in place of the form, except on SonyEricsson phones.
        boolean blank = options.getFlag(OptionsStore.minimizeOnSendKey) && platform != PLATFORM_SONYERICSSON;
        display.setCurrent(blank ? new BlankCanvas(this) : sendForm);

        new Thread()
        {
            public void run()
            {
                // The network send runs off the UI thread, and its result sets the history status
                // to 1 or 0 and decides whether the number is remembered.
                boolean sent = new SmsClient(options, StealthMSlite.this).sendSms(text, number, prefix);
                history.addEntry(text, number, name, sent ? 1 : 0);
                if (sent)
                {
                    recentNumbers.addNumber(name, number);
                }
                // The text is kept whether or not the send succeeded.
                MessageStore.saveLastMessage(text);
                // Adding a command already on the form has no effect, so the back command appears
                // once even when the flag put it there before.
                sendForm.addCommand(backCommand);
                // This replaces the BlankCanvas, if shown, with the finished sending form.
                display.setCurrent(sendForm);
            }
        }.start();
    }

    /**
     * Adds a line to the details of the sending screen.
     * @param s The line.
     */
    public static void AddDetails(String s)
    {
        // Each line gets a trailing newline so that the details stack one per line.
        sendForm.append(new StringItem(null, s + "\n"));
    }

    /**
     * @return The recipient line of the sending screen.
     */
    public static String getProgressNumber()
    {
        return progressNumber;
    }

    /**
     * Shows the recipient and the state of the send.
     * @param number The recipient line.
     * @param state The part being sent and its method.
     */
    public static void setProgressNumber(String number, String state)
    {
        // Only valid after startSend, which creates progressItem; the item shows the number with
        // the state on a second line.
        progressNumber = number;
        progressItem.setText(number + "\n" + state);
    }
}
