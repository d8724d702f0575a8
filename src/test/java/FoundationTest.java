/*
 * Builds table positions by reflection and checks that key 0, or taking a card and pressing 5
 * again, sends cards to the foundations. It also checks that placing the last king wins, and how
 * the final score and best time are computed and saved in the klondike record store. Each test
 * starts on the title and goes back to it, so the shared MIDlet is where the next test expects it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class FoundationTest extends KlondikeHarness {
    /** Every card but the king of clubs is on the foundations; the king lies on column 0. */
    private static void oneKingToGo() {
        clearTable();
        Card[][] foundations = get("foundations");
        int[] counts = get("foundationCounts");
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= 13; rank++) {
                foundations[suit][rank - 1] = suit == Card.CLUB && rank == 13 ? null : up(suit, rank);
            }
            counts[suit] = suit == Card.CLUB ? 12 : 13;
        }
        column(0, up(Card.CLUB, 13));
        set("selectedColumn", 0);
        set("selectedRow", 1);
    }

    private static int savedInt(int recordId) throws Exception {
        RecordStore store = RecordStore.openRecordStore("klondike", false);
        // Records hold numbers as decimal text, so the bytes are turned into a String and parsed.
        return Integer.parseInt(new String(store.getRecord(recordId)));
    }

    /**
     * 5 leaves the result screen once its first paint has shown it. That paint also sets the OK
     * soft key, but it can run while checkWin is still saving, and checkWin then clears the key.
     */
    private static void toTitleFromResult() {
        await(() -> (Byte) get("endPhase") == 99);
        press(Canvas.KEY_NUM5);
        assertEquals(3, screen());
    }

    @Test
    public void zeroAndDoubleTakeSendCardsToTheFoundations() {
        newGame(0);
        clearTable();
        column(0, down(Card.HEART, 13), up(Card.SPADE, 2), up(Card.HEART, 1));
        column(1, up(Card.CLUB, 1));
        ((Card[][]) get("foundations"))[Card.SPADE][0] = up(Card.SPADE, 1);
        ((int[]) get("foundationCounts"))[Card.SPADE] = 1;
        set("stockPile", new Card[] { up(Card.DIAMOND, 1) });
        set("stockCount", 1);
        set("selectedColumn", 0);
        set("selectedRow", 2);
        set("points", 0);

        // One press sends both the two of spades, onto the spade ace, and the ace of hearts, which
        // uncovers the king. Each card earns 50 - 2 = 48 and turning the king earns 20, 116 in
        // all.
        press(Canvas.KEY_NUM0);
        int[] counts = get("foundationCounts");
        assertEquals(2, counts[Card.SPADE]);
        assertEquals(1, counts[Card.HEART]);
        Card[][] tableau = get("tableau");
        assertNull(tableau[0][2]);
        assertTrue(tableau[0][1].faceUp);
        assertEquals(2 * (50 - 2) + 20, (int) get("points"));
        press(Canvas.KEY_NUM0); // the king, face up now, fits no foundation: nothing is turned
        assertSame(card(Card.HEART, 13), tableau[0][1]);
        assertEquals(2 * (50 - 2) + 20, (int) get("points"));

        set("selectedColumn", 1);
        set("selectedRow", 1);
        // Taking the ace of clubs with 5 and pressing 5 again sends it to its foundation.
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM5);
        assertEquals(1, counts[Card.CLUB]);
        assertNull(tableau[1][1]);

        rightSoftKey(); // to the stock
        rightSoftKey(); // draw the ace of diamonds
        // 6 moves the cursor from the stock onto the drawn card, so that 0 acts on the waste.
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM0);
        assertEquals(1, counts[Card.DIAMOND]);
        assertEquals(0, (int) get("stockCount"));
        toTitle();
    }

    @Test
    public void theLastKingWinsAndTheBestScoreAndTimeAreSaved() throws Exception {
        newGame(0);
        oneKingToGo();
        set("points", 100);
        set("elapsedSeconds", 300);
        // Sending the king fills the last foundation and opens the result screen, subState 7.
        press(Canvas.KEY_NUM0);
        assertEquals(7, subState());
        assertTrue((Boolean) get("wonGame"));
        int points = get("points");
        int seconds = get("elapsedSeconds");
        assertEquals(100 + 50 - 2, points);
        int finalScore = get("finalScore");
        // The time bonus is (999 - seconds) * 10. With the 300 seconds set and 148 points, that is
        // 148 + 699 * 10 = 7138.
        assertEquals(points + (999 - seconds) * 10, finalScore);
        assertEquals(finalScore, ((int[]) get("scores"))[0]);
        assertEquals(seconds, ((int[]) get("bestTimes"))[0]);
        assertTrue((Boolean) get("newBest"));
        // Record 8 holds the Draw 1 best score and record 10 its best time.
        assertEquals(finalScore, savedInt(8));
        assertEquals(seconds, savedInt(10));

        toTitleFromResult();
    }

    @Test
    public void negativePointsCountAsZeroAndAWorseGameKeepsTheBest() throws Exception {
        newGame(1);
        ((int[]) get("scores"))[1] = 99999;
        ((int[]) get("bestTimes"))[1] = 5;
        oneKingToGo();
        set("points", -20000);
        set("elapsedSeconds", 400);
        press(Canvas.KEY_NUM0);
        assertEquals(7, subState());
        // Points below zero count as zero, so with 400 seconds the final score is only the time
        // bonus, 599 * 10 = 5990.
        assertEquals(0, (int) get("points"));
        assertEquals((999 - (int) get("elapsedSeconds")) * 10, (int) get("finalScore"));
        assertEquals(99999, ((int[]) get("scores"))[1]);
        assertEquals(5, ((int[]) get("bestTimes"))[1]);
        assertFalse((Boolean) get("newBest"));
        // Record 9, the Draw 3 score, still holds the kept best rather than this game's score.
        assertEquals(99999, savedInt(9));
        toTitleFromResult();
    }
}
