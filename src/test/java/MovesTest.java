/*
 * Lays out columns by reflection and drives moves with the keypad: 4 and 6 move between columns, 5
 * takes a run or drops it, and the right soft key reaches the stock and draws. Checks the tableau
 * rules and the points, and that refused drops return the cards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MovesTest extends KlondikeHarness {
    @Test
    public void runAndWasteCardGoOntoColumnsAndTheUncoveredCardTurns() {
        newGame(0);
        clearTable();
        column(0, down(Card.SPADE, 2), up(Card.HEART, 9), up(Card.CLUB, 8));
        column(1, up(Card.SPADE, 10));
        column(2, up(Card.CLUB, 6));
        column(3, up(Card.DIAMOND, 9));
        set("stockPile", new Card[] { up(Card.DIAMOND, 5) });
        set("stockCount", 1);
        set("points", 0);

        press(Canvas.KEY_NUM8); // onto the first face-up card of column 0
        assertEquals(2, (int) get("selectedRow"));
        press(Canvas.KEY_NUM5);
        // Taking the nine also lifts the eight of clubs below it, a run of 2.
        assertEquals(2, (int) get("heldCount"));
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM5);
        Card[][] tableau = get("tableau");
        assertSame(card(Card.HEART, 9), tableau[1][2]);
        assertSame(card(Card.CLUB, 8), tableau[1][3]);
        assertNull(tableau[0][2]);
        assertTrue(tableau[0][1].faceUp);
        // each key costs one point, the uncovered card earns 20
        assertEquals(-4 + 20, (int) get("points"));

        rightSoftKey(); // back to the stock
        rightSoftKey(); // draw the five of diamonds
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM6); // to column 2
        press(Canvas.KEY_NUM5);
        // The red five goes on the black six, and taking it from the waste empties the one-card
        // stock.
        assertSame(card(Card.DIAMOND, 5), tableau[2][2]);
        assertEquals(0, (int) get("stockCount"));
        assertEquals(0, (int) get("heldCount"));

        set("selectedColumn", 1); // the eight alone onto the nine of diamonds
        set("selectedRow", 3);
        set("points", 0);
        // Taking from row 3 lifts only the eight and leaves the nine of hearts on the ten.
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM6, 2);
        press(Canvas.KEY_NUM5);
        assertSame(card(Card.CLUB, 8), tableau[3][2]);
        // the nine of hearts left behind was face up already: only the four keys count
        assertEquals(-4, (int) get("points"));
        toTitle();
    }

    @Test
    public void wrongDropsPutTheCardsBackAndOnlyAKingTakesAnEmptyColumn() {
        newGame(0);
        clearTable();
        column(0, up(Card.HEART, 9));
        column(1, up(Card.DIAMOND, 10));
        column(2, up(Card.SPADE, 11));
        column(4, up(Card.CLUB, 13));
        Card[][] tableau = get("tableau");
        set("selectedColumn", 0);
        set("selectedRow", 1);
        press(Canvas.KEY_NUM5);
        // The ten is red like the nine, the jack is two ranks above it, and column 3 is empty
        // while the held card is no king. Each drop is therefore refused, the nine returns to
        // column 0, and the target's next row stays empty.
        for (int target = 1; target <= 3; target++) {
            press(Canvas.KEY_NUM6);
            press(Canvas.KEY_NUM5);
            assertSame("drop on column " + target, card(Card.HEART, 9), tableau[0][1]);
            assertNull(tableau[target][target == 3 ? 1 : 2]);
            set("selectedColumn", 0);
            set("selectedRow", 1);
            // After each refused drop the nine is taken again and the cursor is put back on the
            // target, so the next 6 reaches the next column.
            press(Canvas.KEY_NUM5);
            set("selectedColumn", target);
        }
        // The cursor is on column 3 holding the nine, so three presses of 4 bring it to column 0.
        press(Canvas.KEY_NUM4); // put the nine back
        press(Canvas.KEY_NUM4);
        press(Canvas.KEY_NUM4);
        press(Canvas.KEY_NUM5);
        assertSame(card(Card.HEART, 9), tableau[0][1]);

        set("selectedColumn", 4);
        set("selectedRow", 1);
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM4);
        press(Canvas.KEY_NUM5);
        // The king of clubs fills the empty column 3 and leaves column 4 empty.
        assertSame(card(Card.CLUB, 13), tableau[3][1]);
        assertNull(tableau[4][1]);
        toTitle();
    }

    @Test
    public void onlyAFaceUpRunThatDescendsAndAlternatesCanBeTaken() {
        newGame(0);
        // In column 0 the seven and six are both red, in column 1 the five is two ranks below the
        // seven, and the top card of column 2 is face down, so nothing can be taken.
        column(0, up(Card.DIAMOND, 7), up(Card.HEART, 6));
        column(1, up(Card.SPADE, 7), up(Card.HEART, 5));
        column(2, down(Card.CLUB, 4), up(Card.CLUB, 3));
        for (int target = 0; target < 3; target++) {
            set("selectedColumn", target);
            set("selectedRow", 1);
            press(Canvas.KEY_NUM5);
            assertEquals("column " + target, 0, (int) get("heldCount"));
        }
        assertFalse(((Card[][]) get("tableau"))[2][1].faceUp);
        toTitle();
    }
}
