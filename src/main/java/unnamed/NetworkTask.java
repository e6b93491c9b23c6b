package unnamed;

import com.lorvanex.StealthMSlite;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;

/**
 * This class runs the network requests of the application, which
 * cannot run in the same thread as the GUI.
 */
public final class NetworkTask extends Thread
{
    /**
     * Selects the operation: 0 connects, 1 gets the limits,
     * 2 gets the account balance.
     */
    public int mode;

    /**
     * Pointer to the screen that should be returned to after successful operation, or after
     * an error happens
     */
    public Displayable returnScreen;

    /** Reference to the Settings module */
    private Settings settings;

    /** Reference to the main application */
    private StealthMSlite app;

    /**
     * Constructor.
     * @param settings Reference to the Settings module.
     * @param app Reference to the main application.
     */
    public NetworkTask(Settings settings, StealthMSlite app)
    {
        this.settings = settings;
        this.app = app;
    }

    /**
     * Starts the task.
     */
    public final void run()
    {
        boolean hasErrors = false;

        try
        {
            ServerConnection connection = new ServerConnection(settings, app);
            String password = settings.getString(Settings.PASSWORD);

            if (password.trim().equals(""))
            {
                password = "0000000";
            }

            if (mode == 0)
            {
                // Calls the connection method
                connection.connect(password);
            }
            else if (mode == 1)
            {
                // Gets the limits from the remote server
                String toDisplay;
                String reply = ServerConnection.responseToString(
                        connection.request(StealthMSlite.URLPrefix + "?action=getlimits", password));

                if (!reply.startsWith("?\n"))
                {
                    toDisplay = "Невірний формат відповіді\n" + reply;
                }
                else
                {
                    reply = reply.substring(2);
                    toDisplay = reply;
                }
                StealthMSlite.workerResult = toDisplay;
            }
            else if (mode == 2)
            {
                // Gets account balance
                String id = settings.getString(Settings.ID);
                String log = settings.getString(Settings.LOGIN);

                String reply = ServerConnection.responseToString(
                        connection.request(StealthMSlite.URLPrefix + "?action=getmoney&id=" + id + "&log=" + log, password));

                if (!reply.startsWith("?\n"))
                {
                    StealthMSlite.workerResult = "Невірний формат відповіді\n" + reply;
                }
                else
                {
                    reply = reply.substring(2);
                    String money = ServerConnection.getField(reply, "money");
                    StealthMSlite.workerResult = ("Залишок на рахунку: " + money);
                }
            }
        }
        catch (IOException e)
        {
            hasErrors = true;
            app.getDisplay().setCurrent(returnScreen);
            app.ShowError(e, "Помилка інтернету\n" + e.getMessage());
            e.printStackTrace();
        }
        catch (SecurityException e)
        {
            hasErrors = true;
            app.getDisplay().setCurrent(returnScreen);
            app.ShowError(e, "Немає доступу\n" + e.getMessage());
            e.printStackTrace();
        }
        catch (Exception e)
        {
            hasErrors = true;
            app.getDisplay().setCurrent(returnScreen);
            app.ShowError(e, "Невідома помилка\n" + e.getMessage());
            e.printStackTrace();
        }

        // Shows the result of the operation if there was no error.
        if (!hasErrors)
        {
            app.AfterMethodsUpdate(returnScreen, mode);
        }

    }
}
