/*
 * Tests that need no gateway: the start screens, the title counter, and settings and editor text
 * kept across exit and launch.
 */
package com.lorvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The jobs that need no gateway: start, the editor's counter, settings, the kept text, exit.
 */
public class MidletIT
{
    @Test
    public void startShowsTheMenuThenTheEditor() throws Exception
    {
        // Phone.start empties the record stores, so each test begins from default settings.
        Phone.start();
        Phone.choose("Написати");
        assertEquals("Повідомлення", Phone.waitFor(TextBox.class, null).getTitle());
    }

    @Test
    public void counterShowsTheLengthInTheTitle() throws Exception
    {
        Phone.start();
        Phone.settings("Лічильник символів", true);
        Phone.choose("Написати");
        Phone.waitFor(TextBox.class, null).setString("Привіт");
        // "Привіт" has 6 characters and the editor's capacity is 1000, so that title is awaited.
        Phone.waitFor(TextBox.class, "Вже 6 з 1000 симв.");
    }

    @Test
    public void settingsAndTextHoldAfterExitAndStart() throws Exception
    {
        Phone.start();
        // Turning the menu-at-start flag off makes the relaunch open the editor.
        Phone.settings("Логін", "demo", "Підпис", "Ivan", "Меню при старті", false);
        Phone.choose("Написати");
        Phone.waitFor(TextBox.class, null).setString("Привіт");
        Phone.press("Меню");
        Phone.waitFor(List.class, Phone.MENU);
        Phone.choose("Вихід");

        Phone.launch();
        assertEquals("Привіт", Phone.waitFor(TextBox.class, null).getString());
        Phone.press("Меню");
        Phone.waitFor(List.class, Phone.MENU);
        Phone.choose("Налаштування");
        Phone.waitFor(Form.class, "Налаштування");
        assertEquals("demo", ((TextField) Phone.item("Логін")).getString());
        assertEquals("Ivan", ((TextField) Phone.item("Підпис")).getString());
        // Index 2 is the menu-at-start box, by FLAG_LABELS order.
        assertFalse(((ChoiceGroup) Phone.item("Опції")).isSelected(2));
    }
}
