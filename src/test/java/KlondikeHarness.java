import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the Klondike MIDlet once per test JVM in MicroEmulator without a window, and drives its
 * canvas the way the phone does: key presses and soft key commands, one a frame.
 */
public abstract class KlondikeHarness {
    /**
     * Static, because the MIDlet runs once for the whole test JVM and every test class shares it.
     */
    static Klondike midlet;

    static KlondikeCanvas canvas;

    @BeforeClass
    public static void startMidlet() {
        // Later test classes reuse the running MIDlet and start wherever the last test left it. So
        // every test has to end on the title screen.
        if (canvas != null) {
            return;
        }
        // The casts to Klondike only work if the MIDlet's classes come from the same loader as the
        // tests' classes.
        Headless.main(new String[] { "--appclassloader", "system", "Klondike" });
        // Both must hold: the MIDlet can be current while klondikeCanvas is still null.
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof Klondike
                && ((Klondike) MIDletBridge.getCurrentMIDlet()).klondikeCanvas != null);
        midlet = (Klondike) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.klondikeCanvas;
        // Screen 3 is the title.
        await(() -> screen() == 3);
        frames(1); // the loop runs: the title menu is set up
    }

    static void await(BooleanSupplier condition) {
        // Polls every 5 ms and fails the test after ten seconds. The condition is read from the
        // test thread, not the game's.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the game loop has run the given number of frames. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // frameCounter is a short and can wrap, so any change, not a rise, marks a frame. A
            // count of 0 returns at once.
            short start = get("frameCounter");
            await(() -> (Short) get("frameCounter") != start);
        }
    }

    /** Presses a key and waits until the game has handled it. */
    static void press(int keyCode) {
        frames(1);
        canvas.keyPressed(keyCode);
        // Three frames are taken to be enough for the loop to read the key and act on it.
        frames(3);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static void rightSoftKey() {
        frames(1);
        await(() -> canvas.rightCommand != null); // some soft keys are set when the screen is painted
        canvas.commandAction(canvas.rightCommand, canvas);
        frames(3);
    }

    static void leftSoftKey() {
        frames(1);
        await(() -> canvas.leftCommand != null); // some soft keys are set when the screen is painted
        canvas.commandAction(canvas.leftCommand, canvas);
        frames(3);
    }

    /** Paints the canvas off screen on the display's event thread, in turn with its own paints. */
    static int[] paint() {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        CountDownLatch painted = new CountDownLatch(1);
        // callSerially runs this paint on the event thread, so it never overlaps a paint of the
        // canvas's own.
        Display.getDisplay(midlet).callSerially(() -> {
            canvas.paint(image.getGraphics());
            painted.countDown();
        });
        await(() -> painted.getCount() == 0);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        // Pixels come back as ARGB ints, row by row.
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(String name) {
        try {
            return (T) field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The value must box the field's exact type: a byte field needs (byte) 1, not 1.
     */
    static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            // Only fields declared in KlondikeCanvas itself are found, not inherited ones.
            Field field = KlondikeCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static int screen() {
        return get("screen");
    }

    static int subState() {
        // subState is a byte field.
        return (Byte) get("subState");
    }

    static String text(int index) {
        return ((String[]) get("texts"))[index];
    }

    /** Starts a game from the title menu: Draw 1 (row 0) or Draw 3 (row 1). */
    static void newGame(int row) {
        // Row 0 presses 8 no times at all.
        press(Canvas.KEY_NUM8, row);
        press(Canvas.KEY_NUM5);
        await(() -> screen() == 5);
    }

    /** Goes from a game back to the title through the pause menu's Title row. */
    static void toTitle() {
        leftSoftKey();
        // Title is row 3 of the pause menu.
        press(Canvas.KEY_NUM8, 3);
        press(Canvas.KEY_NUM5);
        await(() -> screen() == 3);
    }

    /** Lays out one column from row 1 down; the rest of the column is emptied. */
    static void column(int index, Card... cards) {
        // Row 0 is never touched. column(i) with no cards empties the column.
        Card[] column = ((Card[][]) get("tableau"))[index];
        for (int row = 1; row < column.length; row++) {
            column[row] = row <= cards.length ? cards[row - 1] : null;
        }
    }

    static void clearTable() {
        for (int i = 0; i < 7; i++) {
            column(i);
        }
    }

    /** A card turned face up. */
    static Card up(int suit, int rank) {
        // These are the deck's own Card objects, so tests can compare them with assertSame. up and
        // down change that shared card.
        Card card = card(suit, rank);
        card.faceUp = true;
        return card;
    }

    static Card down(int suit, int rank) {
        Card card = card(suit, rank);
        card.faceUp = false;
        return card;
    }

    /** The card of the given suit (Card.SPADE ...) and rank (1 ace ... 13 king) in the deck. */
    static Card card(int suit, int rank) {
        for (Card card : (Card[]) get("deck")) {
            if (card.suit == suit && card.rank == rank) {
                return card;
            }
        }
        throw new AssertionError("no card " + suit + "/" + rank);
    }
}
