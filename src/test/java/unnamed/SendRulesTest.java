/*
 * Pins the exact output of AppState's splitter and encoder and of SmsSplitter.convert.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules a send rests on: splitting, URL encoding and transliteration.
 */
public class SendRulesTest
{
    @Test
    public void splitKeepsOrderAndRoomForTheSignature()
    {
        // Six less two leaves four letters per part: abcd, efgh and ij, stored from parts[1].
        assertEquals(3, AppState.splitMessage("abcdefghij", 2, 6));
        assertEquals("abcd", AppState.parts[1]);
        assertEquals("ij", AppState.parts[3]);
        assertEquals(1, AppState.splitMessage("abcd", 2, 6));
        assertEquals(1, AppState.splitMessage("", 2, 6));
        assertEquals("", AppState.parts[1]);
    }

    @Test
    public void urlEncodeEscapesUtf8Bytes()
    {
        // A space becomes %20, not +, and ї becomes its two UTF-8 bytes.
        assertEquals("a-Z_9.~%20%26%3D%0A%D1%97", AppState.urlEncode("a-Z_9.~ &=\nї"));
    }

    @Test
    public void translitTurnsUkrainianAndRussianLettersLatin()
    {
        SmsSplitter splitter = new SmsSplitter();
        // The third argument turns transliteration on; false leaves the text as it is.
        assertEquals("Shchuka izhak, Ezh! Ge", splitter.convert("Щука їжак, Ёж! Ґе", false, true));
        assertEquals("Щука", splitter.convert("Щука", false, false));
    }
}
