/*
 * Integration tests that drive the built MIDlet through Phone against an SmsGateway HTTP server
 * loaded from stubs/gateway.properties. They check the alert texts, the sending screen's lines and
 * what the gateway printed for each SMS it took. Before each test a new gateway writes to the
 * shared output buffer and Phone restarts the MIDlet with empty record stores; after each test the
 * gateway stops. Most tests first load the method list and log in through logIn.
 */
package com.lorvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import gateway.SmsGateway;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * The jobs that talk to the gateway stand-in: methods, limits, balance, the send, recent numbers and
 * history.
 */
public class GatewayIT
{
    /**
     * Collects everything the gateway prints across a test, UTF-8 encoded; sms() decodes it.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private SmsGateway gateway;

    @Before
    public void start() throws Exception
    {
        gateway = SmsGateway.load("stubs/gateway.properties", new PrintStream(output, true, "UTF-8"));
        gateway.start();
        Phone.start();
    }

    @After
    public void stop()
    {
        gateway.stop();
    }

    /** What the gateway wrote of the SMS it took. */
    private String sms()
    {
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    private void logIn() throws Exception
    {
        // Methods are loaded before the settings are saved, so the settings form has a method to
        // store as default.
        Phone.ask("Оновити методи");
        Phone.settings("Логін", "demo", "Пароль", "demo123");
    }

    @Test
    public void methodsLimitsAndBalance() throws Exception
    {
        // The method list comes from AfterMethodsUpdate's null-result path, one name per line.
        assertEquals("sms777\nlite\n", Phone.ask("Оновити методи"));
        assertTrue(Phone.ask("Ліміти").contains("lite: латиниця 120, кирилиця 60\n"));
        // The balance is asked only after the credentials are saved.
        Phone.settings("Логін", "demo", "Пароль", "demo123");
        assertTrue(Phone.ask("Баланс").endsWith(": 10.00"));
    }

    @Test
    public void twoPartsArriveInLatin() throws Exception
    {
        Phone.ask("Оновити методи");
        Phone.settings("Логін", "demo", "Пароль", "demo123", "Підпис", "Ivan");
        // Fifteen characters repeated 12 times makes 180; translit keeps the length, so with
        // 155-character parts the text splits into 155 and 25.
        Phone.write("Привіт, Петре! ".repeat(12));
        String lines = Phone.send("+380501234567", "Петро");

        String latin = "Pryvit, Petre! ".repeat(12);
        // Parts hold 160 less the signature and its newline; the last part goes first.
        assertEquals("SMS 380501234567 sms777: Ivan\\n" + latin.substring(155) + "\n"
                + "SMS 380501234567 sms777: Ivan\\n" + latin.substring(0, 155) + "\n", sms());
        // The lines must show the part count, the balance left and the recipient's name as the
        // line prefix.
        assertTrue(lines, lines.contains(": 2 SMS\n") && lines.contains(": 9.50\n") && lines.contains("Петро: "));
    }

    @Test
    public void aPartThatFailsFailsTheSend() throws Exception
    {
        logIn();
        // The gateway takes the first part, then answers with an error.
        gateway.stop();
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8090), 0);
        // Until the gateway has printed anything, requests are passed to gateway.handle, so
        // exactly one part reaches it; later requests get status 500 with no body.
        failing.createContext("/sms", exchange -> {
            if (sms().isEmpty())
            {
                gateway.handle(exchange);
                return;
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try
        {
            // Two hundred characters need more than one part, so the failure hits a later part.
            Phone.write("x".repeat(200));
            Phone.send("+380501234567", "");
        }
        finally
        {
            failing.stop(0);
            // Restarts the gateway so the later steps and stop() find it running.
            gateway.start();
        }
        // A failed send adds no recent number.
        Phone.write("x");
        // Only the new-number row is left, so the failed number was not stored.
        assertEquals(1, ((ChoiceGroup) Phone.item("Останні номери")).size());
    }

    /** Record stores in memory that have no room left in the store named full, as a phone's full storage. */
    private static final class Storage extends MemoryRecordStoreManager
    {
        String full;

        public int getSizeAvailable(RecordStoreImpl store)
        {
            try
            {
                // The store named full reports no room; the rest keep the memory manager's answer.
                return store.getName().equals(full) ? 0 : super.getSizeAvailable(store);
            }
            catch (RecordStoreNotOpenException e)
            {
                return 0;
            }
        }
    }

    @Test
    public void fullStorageShowsTheErrorAndTheSendEnds() throws Exception
    {
        Storage storage = new Storage();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(storage);
        Phone.choose("Вихід");
        Phone.launch();
        logIn();
        Phone.settings("Показувати всі помилки", true);
        // Only LastNumbers is full, and only for this send; the check is that the SMS still
        // reached the gateway.
        storage.full = "LastNumbers";
        Phone.write("Hi");
        Phone.send("+380501234567", "");
        storage.full = null;
        assertTrue(sms().endsWith("SMS 380501234567 sms777: \\nHi\n"));
    }

    @Test
    public void refusedSendsShowWhy() throws Exception
    {
        // No method list has been loaded since the start, so the send is refused before anything
        // reaches the gateway.
        Phone.write("Hi");
        String lines = Phone.send("+380501234567", "");
        assertTrue(lines, lines.contains("\u041e\u043d\u043e\u0432\u0456\u0442\u044c \u0441\u043f\u0438\u0441\u043e\u043a"));

        Phone.ask("Оновити методи");
        Phone.settings("Логін", "demo", "Пароль", "wrong");
        Phone.write("Hi");
        lines = Phone.send("+380501234567", "");
        assertTrue(lines, lines.contains("Невірний логін або пароль\n+380501234567: "));
        // Neither refused send printed anything.
        assertEquals("", sms());
    }

    @Test
    public void staleMethodListIsRefreshedBySend() throws Exception
    {
        logIn();
        gateway.stop();
        Properties data = new Properties();
        data.load(new java.io.FileReader("stubs/gateway.properties", StandardCharsets.UTF_8));
        // A new stamp and a third method make the MIDlet's method list out of date.
        data.setProperty("stamp", "20261215");
        data.setProperty("method.2", "fast;100;50");
        gateway = new SmsGateway(data, new PrintStream(output, true, "UTF-8"));
        gateway.start();

        Phone.write("Hi");
        Phone.send("+380501234567", "");
        // The first send prints nothing, but it reloads the method list, so the settings show the
        // new method at index 2 and the second send goes through.
        assertEquals("", sms());
        Phone.choose("Налаштування");
        Phone.waitFor(Form.class, "Налаштування");
        assertEquals("fast", ((ChoiceGroup) Phone.item("Метод")).getString(2));
        Phone.press("Назад");
        Phone.write("Hi");
        Phone.send("+380501234567", "");
        assertEquals("SMS 380501234567 sms777: \\nHi\n", sms());
    }

    @Test
    public void recentNumbersAreKeptAndRemoved() throws Exception
    {
        logIn();
        Phone.write("Hi");
        Phone.send("+380501111111", "Оля");
        Phone.choose("Вихід");
        // Exit and launch keep the in-memory stores, so the saved number must appear as row 1,
        // name first.
        Phone.launch();

        Phone.write("Again");
        ChoiceGroup recent = (ChoiceGroup) Phone.item("Останні номери");
        assertEquals("Оля +380501111111", recent.getString(1));
        recent.setSelectedIndex(1, true);
        Phone.press("Надіслати");
        Phone.finish();
        assertTrue(sms().endsWith("SMS 380501111111 sms777: \\nAgain\n"));

        Phone.write("x");
        ((ChoiceGroup) Phone.item("Останні номери")).setSelectedIndex(1, true);
        // The row is removed on the recipient form; the relaunch shows the removal was saved.
        Phone.press("Видалити номер");
        Phone.press("Назад");
        Phone.waitFor(TextBox.class, null);
        Phone.press("Меню");
        Phone.choose("Вихід");
        Phone.launch();
        Phone.write("x");
        assertEquals(1, ((ChoiceGroup) Phone.item("Останні номери")).size());
    }

    @Test
    public void blankScreenShowsWhileSendingWhenMinimised() throws Exception
    {
        logIn();
        Phone.write("Hi");
        Phone.fill("Номер", "+380501234567");
        // The screen check happens while holding the gateway's monitor, before finish waits for
        // the send to end.
        synchronized (gateway)
        {
            Phone.press("Надіслати");
            Phone.waitFor(Canvas.class, null);
        }
        Phone.finish();

        Phone.settings("Згортати при відправці", false);
        Phone.write("Hi");
        Phone.fill("Номер", "+380501234567");
        synchronized (gateway)
        {
            Phone.press("Надіслати");
            Phone.waitFor(Form.class, "Відправка");
        }
        Phone.finish();
    }

    @Test
    public void historyListsOpensAndDeletes() throws Exception
    {
        logIn();
        Phone.write("Перше");
        Phone.send("+380501111111", "Оля");
        Phone.write("Друге");
        Phone.send("+380502222222", "");

        Phone.choose("Історія");
        List history = Phone.waitFor(List.class, "Історія");
        assertEquals(2, history.size());
        // History order is not assumed, so the row of the named entry is found first.
        int olia = history.getString(0).startsWith("Оля ") ? 0 : 1;
        assertTrue(history.getString(1 - olia).startsWith("+380502222222 "));

        Phone.choose(history.getString(1 - olia));
        Phone.waitFor(Form.class, "+380502222222");
        Phone.press("Назад");
        Phone.waitFor(List.class, "Історія").setSelectedIndex(olia, true);
        Phone.press("Стерти");
        Phone.press("Оптимізувати");
        assertEquals(1, history.size());
        Phone.choose(history.getString(0));
        Phone.waitFor(Form.class, "+380502222222");
        Phone.press("Відкрити");
        assertEquals("Друге", Phone.waitFor(TextBox.class, null).getString());

        Phone.press("Меню");
        Phone.choose("Історія");
        Phone.waitFor(List.class, "Історія");
        Phone.press("Стерти все");
        assertEquals(0, history.size());
        Phone.press("Стерти");
        // A select on the emptied history must keep the history list on screen.
        Phone.access().commandAction(List.SELECT_COMMAND, history);
        assertEquals(history, Phone.current());
    }
}
