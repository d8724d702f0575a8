/*
 * Walks the pause menu of a Draw 1 game, where the right soft key selects a row: Undo, New game,
 * Help, Title and Controls are rows 0 to 4. The menu opens on row 0, while Back from Help or
 * Controls returns to the row that was left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseMenuTest extends KlondikeHarness {
    @Test
    public void menuUndoNewGameHelpControlsAndTitle() {
        newGame(0);
        leftSoftKey(); // Menu
        assertEquals(5, subState());
        assertFalse((Boolean) get("inPlay"));
        leftSoftKey(); // Back
        assertEquals(0, subState());
        assertTrue((Boolean) get("inPlay"));

        // Showing another screen, as an incoming call does, hides the canvas, and the game opens
        // the pause menu by itself.
        Display.getDisplay(midlet).setCurrent(new Form("Incoming call"));
        await(() -> subState() == 5);
        Display.getDisplay(midlet).setCurrent(canvas);
        leftSoftKey();

        rightSoftKey(); // the first draw of a pass cannot be undone
        rightSoftKey();
        assertEquals(1, (int) get("wasteSelected"));
        int points = get("points");
        leftSoftKey();
        rightSoftKey(); // Undo draw
        assertEquals(0, subState());
        assertEquals(0, (int) get("wasteSelected"));
        // Undoing the draw takes the waste back one card and leaves the points 80 lower.
        assertEquals(points - 80, (int) get("points"));
        leftSoftKey();
        rightSoftKey(); // only right after a draw
        assertEquals(5, subState());
        assertEquals(0, (int) get("wasteSelected"));
        assertEquals(points - 80, (int) get("points"));

        press(Canvas.KEY_NUM8);
        rightSoftKey(); // New game
        assertEquals(0, subState());
        assertEquals(-1, (int) get("wasteSelected"));
        assertEquals(0, (int) get("points"));

        leftSoftKey();
        press(Canvas.KEY_NUM8, 2);
        rightSoftKey(); // Help
        assertEquals(6, subState());
        leftSoftKey(); // Back
        assertEquals(5, subState());
        press(Canvas.KEY_NUM8, 2);
        rightSoftKey(); // Controls
        assertEquals(8, subState());
        leftSoftKey();
        assertEquals(5, subState());
        // Back from Controls keeps the cursor on row 4, so 2 moves it up to Title.
        assertEquals(4, (int) get("menuRow"));
        press(Canvas.KEY_NUM2);
        rightSoftKey(); // Title
        assertEquals(3, screen());
    }
}
