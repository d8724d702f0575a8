/*
 * Opens Help and High scores from the title menu. Checks how the help text is wrapped and
 * scrolled, and that the scores screen paints the scores of both draw modes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

public class TitleScreensTest extends KlondikeHarness {
    @Test
    public void helpWrapsAndScrollsTheTextAndOkReturns() {
        press(Canvas.KEY_NUM8, 3);
        press(Canvas.KEY_NUM5);
        assertEquals(6, subState());
        assertEquals("OK", canvas.rightCommand.getLabel());

        String[] lines = get("wrappedLines");
        assertEquals("Help:", lines[0]);
        Font font = get("font");
        StringBuilder joined = new StringBuilder();
        for (int i = 1; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 140);
            joined.append(' ').append(lines[i]);
        }
        // Joining the lines and collapsing spaces gives back text 22, so wrapping breaks only at
        // spaces and loses no word.
        assertEquals(text(22), joined.toString().trim().replaceAll(" +", " "));

        // The largest scroll offset is the line count minus the rows that fit on screen.
        int last = lines.length - (Integer) get("visibleRows");
        assertTrue(last > 0);
        // One press more than needed shows that the offset stops at its maximum.
        press(Canvas.KEY_NUM8, last + 1);
        assertEquals(last, (int) get("scrollOffset"));
        press(Canvas.KEY_NUM2);
        assertEquals(last - 1, (int) get("scrollOffset"));
        rightSoftKey();
        assertEquals(3, screen());
        assertEquals(0, subState());
    }

    private static int[] paintScores(int drawOne, int drawThree) {
        set("scores", new int[] { drawOne, drawThree });
        return paint();
    }

    @Test
    public void highScoresShowTheBestOfEachDrawMode() {
        // 2 from row 0 wraps to the last title row, High scores.
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        assertEquals(10, subState());
        assertEquals("OK", canvas.rightCommand.getLabel());
        assertNull(canvas.leftCommand);

        int[] shown = paintScores(100, 200);
        // Equal scores paint equal pixels, so a changed picture after changing either score means
        // that score is drawn.
        assertTrue(Arrays.equals(shown, paintScores(100, 200)));
        assertFalse(Arrays.equals(shown, paintScores(900, 200)));
        assertFalse(Arrays.equals(shown, paintScores(100, 900)));
        rightSoftKey();
        assertEquals(3, screen());
    }
}
