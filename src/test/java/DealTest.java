/*
 * Starts a Draw 1 game and then a Draw 3 game from the title, checks each deal, and checks that
 * two draws select the waste index that the mode implies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DealTest extends KlondikeHarness {
    private static void assertDealt() {
        Card[][] tableau = get("tableau");
        for (int column = 0; column < 7; column++) {
            for (int row = 1; row <= column + 1; row++) {
                assertNotNull(tableau[column][row]);
                assertEquals(row == column + 1, tableau[column][row].faceUp);
            }
            assertNull(tableau[column][column + 2]);
        }
        // Seven columns hold 1 + 2 + ... + 7 = 28 cards, so 52 - 28 = 24 stay in the stock.
        assertEquals(24, ((Card[]) get("stockPile")).length);
        assertEquals(24, (int) get("stockCount"));
        assertEquals(-1, (int) get("wasteSelected"));
        assertEquals("Draw", canvas.rightCommand.getLabel());
        assertEquals("Menu", canvas.leftCommand.getLabel());
    }

    @Test
    public void drawOneAndDrawThreeDealSevenColumnsAndTurnOneOrThreeCards() {
        // Draw 1 turns one card a press, giving waste index 0 and then 1. Draw 3 turns three and
        // selects the last of them, index 2 and then 5.
        int[][] wasteAfterTwoDraws = { { 0, 1 }, { 2, 5 } };
        for (int mode = 0; mode < 2; mode++) {
            newGame(mode);
            assertDealt();
            rightSoftKey();
            assertEquals(wasteAfterTwoDraws[mode][0], (int) get("wasteSelected"));
            rightSoftKey();
            assertEquals(wasteAfterTwoDraws[mode][1], (int) get("wasteSelected"));
            toTitle();
        }
    }
}
