/*
 * Draws through the stock to check when a draw asks to give up and how each answer to that
 * question is handled. It also checks that cards taken from the waste are left out of later
 * passes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

public class StockTest extends KlondikeHarness {
    @Test
    public void afterThreePassesDrawAsksToGiveUp() {
        newGame(1);
        int draws = 0;
        while (subState() == 0) {
            rightSoftKey();
            draws++;
        }
        // Draw 3 over 24 cards: nine presses a pass, the last showing the empty waste.
        assertEquals(9 + 9 + 8 + 1, draws);
        // subState 3 is the give-up question, and the stock shows its first face again.
        assertEquals(3, subState());
        assertEquals(0, (int) get("stockFaceIndex"));
        // the menu cursor (image 86) stands just left of Yes
        int[] pixels = paint();
        int cursorX = -1;
        // The scan runs row by row from the top left and keeps the x of the first pixel in the
        // cursor's colour, ignoring alpha.
        for (int i = 0; i < pixels.length && cursorX < 0; i++) {
            if ((pixels[i] & 0xffffff) == 0xffff50) {
                cursorX = i % canvas.getWidth();
            }
        }
        // Yes is drawn centred, so its left edge is half of the width the text leaves free.
        int yesX = (canvas.getWidth() - ((Font) get("font")).stringWidth(text(24))) / 2;
        assertTrue(cursorX + " " + yesX, cursorX < yesX && yesX - cursorX <= 15);

        press(Canvas.KEY_NUM5); // No is preselected
        assertEquals(0, subState());
        assertTrue((Boolean) get("inPlay"));

        // A draw after refusing asks again at once.
        rightSoftKey();
        assertEquals(3, subState());
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5); // Yes
        assertEquals(7, subState());
        assertEquals(false, get("wonGame"));
        press(Canvas.KEY_NUM5); // ends the game-over animation
        rightSoftKey(); // OK
        assertEquals(3, screen());
        assertEquals(0, subState());
    }

    @Test
    public void cardsTakenFromTheWasteLeaveTheCycle() {
        newGame(0);
        set("stockPile", new Card[] { up(Card.SPADE, 1), up(Card.DIAMOND, 5), up(Card.CLUB, 9) });
        set("stockCount", 3);
        rightSoftKey();
        assertEquals(0, (int) get("wasteSelected"));
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM0); // the ace goes home
        assertEquals(1, ((int[]) get("foundationCounts"))[Card.SPADE]);
        assertEquals(2, (int) get("stockCount"));
        assertEquals(-1, (int) get("wasteSelected"));

        press(Canvas.KEY_NUM4);
        int[] shown = new int[4];
        for (int i = 0; i < shown.length; i++) {
            rightSoftKey();
            shown[i] = get("wasteSelected");
        }
        // The taken ace's slot is skipped: the pass shows the other two cards at indices 1 and 2,
        // then the empty waste, then index 1 again.
        assertEquals("[1, 2, -1, 1]", java.util.Arrays.toString(shown));
        assertEquals(1, (int) get("stockFaceIndex"));

        set("stockPile", new Card[] { up(Card.HEART, 1) });
        set("stockCount", 1);
        set("wasteSelected", -1);
        rightSoftKey();
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM0);
        assertEquals(0, (int) get("stockCount"));
        press(Canvas.KEY_NUM4);
        rightSoftKey(); // an empty stock asks at once
        assertEquals(3, subState());
        // 5 answers No and returns to play before the test leaves for the title.
        press(Canvas.KEY_NUM5);
        toTitle();
    }
}
