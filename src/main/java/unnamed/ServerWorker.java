/*
 * Runs one server request on a background thread, chosen by the public action field before
 * start(): 0 rebuilds the method list through SmsClient.updateMethods, 1 fetches the limits text,
 * 2 fetches the account balance with the stored id and password. Replies for actions 1 and 2, and
 * every caught failure, are written to the shared static StealthMSlite.workerResult. Afterwards
 * app.AfterMethodsUpdate always gets display and action back.
 */
package unnamed;

import com.lorvanex.StealthMSlite;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;

/**
 * Background worker for server operations (method updates, limit and balance checks).
 */
public final class ServerWorker extends Thread {

    /**
     * Not read here; passed back unchanged to AfterMethodsUpdate.
     */
    public Displayable display;
    /**
     * Any value other than 0, 1 or 2 makes no request, but the callback still runs.
     */
    public int action;

    private OptionsStore settings;
    private StealthMSlite app;

    public ServerWorker(OptionsStore settings, StealthMSlite app) {
        this.settings = settings;
        this.app = app;
    }

    public final void run() {
        try {
            SmsClient client = new SmsClient(settings, app);
            String lu = settings.getValue(OptionsStore.lastUpdateKey);
            // A blank stored timestamp becomes seven zeros, so the server always receives some lu
            // value.
            if (lu.trim().equals("")) lu = "0000000";

            if (action == 0) {
                client.updateMethods(lu);
            }
            else if (action == 1) {
                String s = client.fetchText(StealthMSlite.URLPrefix + "?action=getlimits", lu);
                s = SmsClient.decodeUtf8(s);
                // A valid reply starts with "?" and a newline; anything else is shown raw after a
                // fixed prefix.
                if (!s.startsWith("?\n")) {
                    StealthMSlite.workerResult = "\u041d\u0435\u0432\u0456\u0440\u043d\u0438\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0432\u0456\u0434\u043f\u043e\u0432\u0456\u0434\u0456\n" + s;
                }
                else {
                    s = s.substring(2);
                    StealthMSlite.workerResult = s;
                }
            }
            else if (action == 2) {
                String id = settings.getValue(OptionsStore.unIdKey);
                String pass = settings.getValue(OptionsStore.unPassKey);
                String s = client.fetchText(StealthMSlite.URLPrefix + "?action=getmoney&id=" + id + "&log=" + pass, lu);
                s = SmsClient.decodeUtf8(s);
                if (!s.startsWith("?\n")) {
                    StealthMSlite.workerResult = "\u041d\u0435\u0432\u0456\u0440\u043d\u0438\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0432\u0456\u0434\u043f\u043e\u0432\u0456\u0434\u0456\n" + s;
                }
                else {
                    s = s.substring(2);
                    // A reply without a money key yields an empty string here.
                    String money = SmsClient.getParam(s, "money");
                    StealthMSlite.workerResult = "\u0417\u0430\u043b\u0438\u0448\u043e\u043a \u043d\u0430 \u0440\u0430\u0445\u0443\u043d\u043a\u0443: " + money;
                }
            }
        }
        catch (IOException e) {
            StealthMSlite.workerResult = "\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0456\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443";
            e.printStackTrace();
        }
        catch (SecurityException e) {
            StealthMSlite.workerResult = "\u041d\u0435\u043c\u0430\u0454 \u0434\u043e\u0441\u0442\u0443\u043f\u0443 \u0434\u043e \u0456\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443";
            e.printStackTrace();
        }
        catch (Exception e) {
            StealthMSlite.workerResult = "\u041d\u0435\u0432\u0456\u0434\u043e\u043c\u0430 \u043f\u043e\u043c\u0438\u043b\u043a\u0430";
            e.printStackTrace();
        }
        // Runs after success and after every caught exception; action 0 leaves workerResult
        // unchanged on success.
        app.AfterMethodsUpdate(display, action);
    }
}
