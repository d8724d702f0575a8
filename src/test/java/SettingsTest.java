/*
 * Changes sound and card back in the title's settings screen and leaves it with OK. It then calls
 * the canvas's private persistData by reflection to load the record store over altered fields,
 * which shows what the OK save wrote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest extends KlondikeHarness {
    /** The canvas's own load (0), as it runs at start, or save (1). */
    private static void persistData(int mode) throws Exception {
        Method method = KlondikeCanvas.class.getDeclaredMethod("persistData", int.class);
        method.setAccessible(true);
        method.invoke(canvas, mode);
    }

    private static void openSettings() {
        // Settings is row 2 of the title menu, which opens with the cursor on row 0.
        press(Canvas.KEY_NUM8, 2);
        press(Canvas.KEY_NUM5);
        assertEquals(4, subState());
    }

    @Test
    public void soundAndCardBackAreSavedAndLoadedAtStart() throws Exception {
        openSettings();
        assertEquals("OK", canvas.rightCommand.getLabel());
        assertNull(canvas.leftCommand);
        assertEquals(1, (byte) get("sound"));
        press(Canvas.KEY_NUM6); // Sound: Off
        assertEquals(0, (byte) get("sound"));
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM4); // Card back: Random wraps to back 8
        assertEquals(8, (int) get("cardBack"));
        rightSoftKey();
        assertEquals(3, screen());

        RecordStore store = RecordStore.openRecordStore("klondike", false);
        // Record 5 holds the sound flag as a raw byte, and record 7 holds the card back as decimal
        // text.
        assertEquals(0, store.getRecord(5)[0]);
        assertEquals("8", new String(store.getRecord(7)));

        set("sound", (byte) 1);
        set("cardBack", 0);
        persistData(0);
        assertEquals(0, (byte) get("sound"));
        assertEquals(8, (int) get("cardBack"));

        newGame(0);
        // A chosen back n shows image n - 1, so back 8 uses images[7].
        assertSame(((Image[]) get("images"))[7], get("cardBackImage"));
        toTitle();
    }

    @Test
    public void cardBackWrapsToRandomAndScoresSurviveTheRoundTrip() throws Exception {
        openSettings();
        press(Canvas.KEY_NUM2); // the cursor wraps from Sound to Card back
        set("cardBack", 8);
        // 6 past the last back, 8, wraps to 0, Random.
        press(Canvas.KEY_NUM6);
        assertEquals(0, (int) get("cardBack"));
        set("scores", new int[] { 1234, 567 });
        set("bestTimes", new int[] { 88, 99 });
        // OK saves the scores and best times along with the settings.
        rightSoftKey();

        set("scores", new int[] { 0, 0 });
        set("bestTimes", new int[] { 999, 999 });
        set("cardBack", 3);
        // Loading overwrites the zeroed scores, the reset times and back 3 with what was saved.
        persistData(0);
        assertArrayEquals(new int[] { 1234, 567 }, (int[]) get("scores"));
        assertArrayEquals(new int[] { 88, 99 }, (int[]) get("bestTimes"));
        assertEquals(0, (int) get("cardBack"));
    }
}
