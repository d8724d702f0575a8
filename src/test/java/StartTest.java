/*
 * Checks the state the shared MIDlet reaches after start-up: the title screen with its menu, texts
 * loaded by index, 35 images, a 52-card deck, OK and Exit soft keys, and default scores, times and
 * sound.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends KlondikeHarness {
    @Test
    public void loadingEndsOnTheTitleMenuWithTextsAndImages() {
        assertEquals(3, screen());
        assertEquals(0, subState());
        // Texts are indexed by number: 1 is the first title row and 40 the new-best message.
        assertEquals("Draw 1", text(1));
        assertEquals("New record!", text(40));
        assertEquals(35, ((Image[]) get("images")).length);
        for (Image image : (Image[]) get("images")) {
            assertNotNull(image);
        }
        assertEquals(52, ((Card[]) get("deck")).length);
        assertEquals("OK", canvas.rightCommand.getLabel());
        assertEquals("Exit", canvas.leftCommand.getLabel());
        // a fresh record store holds nothing to load, so the defaults stay
        assertArrayEquals(new int[] { 0, 0 }, (int[]) get("scores"));
        assertArrayEquals(new int[] { 999, 999 }, (int[]) get("bestTimes"));
        assertEquals(1, (byte) get("sound"));
    }
}
