/*
 * Runs a Klondike solitaire game on a Java ME canvas: startGame launches a thread whose gameLoop
 * loads texts, saved settings and images, then each frame polls keys, passes them to handleInput
 * and repaints before sleeping 30 ms. screen selects the loading screen, the title menu or the
 * card table, and a nonzero subState lays a dialog or panel over it that takes the keys first.
 * Input and paint code share the game state in fields: the tableau columns, the stockPile with
 * used flags and the wasteSelected pointer, the suit foundations with their counts, and heldCards
 * for a picked-up run. A second thread counts elapsedSeconds while inPlay is set, and persistData
 * keeps settings and records in a record store through RecordStoreAccess.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class KlondikeCanvas
extends CommandCanvas
implements Runnable
{
    /**
     * Persisted counter kept in record 1; persistData reads and writes it, and mode 99 sets it to
     * 0.
     */
    private int gamesPlayed;

    /**
     * Set by startGame before the thread starts; gameLoop calls its quit after the loop ends, and
     * changeScreen(99) hands it to ConfigLoader when reading the text file.
     */
    private Klondike midlet;
    private Font font;
    private Thread thread;
    /**
     * Advanced once per game-loop frame and on every second image while loading; paint code
     * derives blinking colours and wave phases from it, and changeScreen and checkWin reset it to
     * 0 when an animation starts.
     */
    private short frameCounter;
    /**
     * Raw key bits from the previous frame; pollKeys compares each new reading against it to split
     * keys into newly pressed, still held and just released.
     */
    private int lastKeys;
    private int pressedKeys;
    private int repeatKeys;
    private int justReleased;
    private int level = 1;
    /**
     * Starts at -99 so paintScreen draws nothing until changeScreen(99) has created the font and
     * texts. 2 is the loading screen, 3 the title menu and 5 the card table; setting it to 99 ends
     * gameLoop.
     */
    private int screen = -99;
    /**
     * 0 means no overlay. Any other value selects a dialog or panel, and both handleInput and
     * paintScreen test it before the screen-specific code, so while it is nonzero the table
     * ignores its keys.
     */
    private byte subState;
    /**
     * Counts loading steps for the progress bar, which draws at most 45 pixels of it; reused on
     * the losing end panel as a wave amplitude that counts down to 0.
     */
    private int loadProgress;
    /**
     * Together with originY, the top-left corner of a 128 by 128 area centred on the canvas;
     * dialogs and text are placed relative to it.
     */
    private int originX;
    private int originY;
    private boolean needsRedraw;
    /**
     * Ten flags. Index 0 asks for the menu or overlay to be redrawn; indices 3 to 9 stand for
     * tableau columns 0 to 6, so column c uses dirtyFlags[3 + c]. A full redraw sets all ten.
     */
    private boolean[] dirtyFlags;
    private int menuRow;
    private int menuSelection;
    private boolean settingsFlag;
    private short resumeIndex;
    private short resumeCount;
    /**
     * 0 mutes every call to playSound; the options dialog toggles it between 0 and 1, it is stored
     * as record 5, and it also selects the label texts[8 + sound].
     */
    private byte sound = 1;
    private boolean sfxOn = true;
    private boolean musicOn = true;
    private int delayTimer;
    /**
     * First tableau row that drawTable and layoutColumns walk; a deal sets it to 1 because row 0
     * of each column stays empty.
     */
    private int tableauStart;
    /**
     * Cursor column. On the top line (selectedRow 0) column 0 is the stock and column 1 the waste;
     * in rows 1 and up it is tableau column 0 to 6.
     */
    private int selectedColumn;
    /**
     * Cursor row: 0 for the stock and waste line, otherwise a tableau row of selectedColumn, which
     * may be the empty slot just below the column's last card.
     */
    private int selectedRow;
    private int highlightY;
    /**
     * Seven columns of 21 slots. Cards fill from row 1 with no gaps and a null after the last
     * card; many loops read the slot after a card, so that null end marker must remain. A deal
     * leaves at most 6 face-down cards, and 6 plus a 13-card run still fits in rows 1 to 19.
     */
    private Card[][] tableau;
    /**
     * Cards picked up from a column or the waste, top card first; heldCount says how many are
     * valid, and 13 slots hold a full king-to-ace run.
     */
    private Card[] heldCards;
    /**
     * Cards left after the deal, 24 of them. Entries are not removed: playing one sets its used
     * flag, and the waste is whichever entry wasteSelected points at.
     */
    private Card[] stockPile;
    /**
     * Number of stockPile entries whose used flag is false; selectWasteCard sizes its index array
     * from it, so every change to a used flag must change this count too.
     */
    private int stockCount;
    /**
     * Added to 14 to pick the image drawn on the stock slot when no stock card is face down. A
     * deal sets it to 3; restarting the stock lowers it by one and emptying the waste behind a
     * taken card raises it by one.
     */
    private int stockFaceIndex;
    /**
     * One pile per suit, indexed by Card.suit and filled from slot 0 with the ace;
     * foundationCounts gives the next free slot, so the top card sits at count minus 1.
     */
    private Card[][] foundations;
    private int[] foundationCounts;
    private int heldCount;
    /**
     * Together with heldStartRow, records where the held cards came from so placeHeldCards can put
     * them back after a refused drop. A start row of 0 means the card came from the waste, and
     * heldSourceIndex then gives its stockPile index.
     */
    private int heldColumn;
    private int heldStartRow;
    /**
     * 0 lets each deal pick a random back among images 0 to 7; 1 to 8 select images[cardBack - 1].
     * Stored as record 7.
     */
    private int cardBack;
    private Image cardBackImage;
    private Image[] images;
    private Image titleImage = null;
    private Image backgroundImage = null;
    /**
     * Best final score for each draw mode, indexed by drawSize; checkWin raises it and
     * updateRankIndices turns it into rankIndices.
     */
    private int[] scores;
    private int finalScore;
    /**
     * Running score of the current deal. Most cursor moves and presses cost 1, a card to a
     * foundation earns 50, a flipped card 20, a waste card played 10, and an undone draw costs 80.
     * It can go negative and is clamped when the deal is won.
     */
    private int points;
    /**
     * Fifteen labels chosen through rankIndices, which updateRankIndices keeps within 0 to 14.
     */
    private String[] rankLabels = {
        "Z", "I", "H", "G", "F", "E", "D", "C", "B", "A", "AA", "AAA", "S", "SS", "SSS"
    };
    private byte[] rankIndices;
    /**
     * Fastest winning time in seconds for each draw mode; 999 means no win yet and is displayed as
     * 0.
     */
    private int[] bestTimes;
    /**
     * All 52 cards, built once in suit order from the first 52 images and shuffled in place for
     * every deal; the win screen draws each one at its own x and y.
     */
    private Card[] deck;
    /**
     * stockPile index of the face-up waste card, or -1 when the waste is empty and the stock shows
     * instead.
     */
    private int wasteSelected;
    private int heldSourceIndex;
    /**
     * Waste index saved before each forward draw so that a following undo can restore it.
     */
    private int previousWaste;
    /**
     * True right after a draw from the stock. It enables the undo entry of the pause menu, drawn
     * bright only then, and any other move clears it, so only the latest draw can be undone.
     */
    private boolean drawPending;
    private boolean wonGame;
    private GradientBox[] sprites;
    private boolean inPlay;
    private int elapsedSeconds;
    /**
     * Vertical step in pixels between stacked face-down cards, and on the next field between
     * face-up cards; layoutColumns resets them to 6 and 12 and then shrinks them to fit.
     */
    private byte faceDownSpacing;
    private byte faceUpSpacing;
    /**
     * 0 draws one card per stock press and 1 draws three; it is also the index into scores and
     * bestTimes.
     */
    private byte drawSize;
    /**
     * Set to 99 once the end panel is ready; a confirm press then returns to the title, while an
     * earlier press only jumps to that state.
     */
    private byte endPhase;
    private boolean newBest;
    private boolean autoFlip = true;
    private boolean reserved = false;
    private boolean useImages = true;
    /**
     * Left edge of each tableau column, with index 7 holding the right edge; the initial values
     * lay seven columns across 128 pixels. changeScreen(99) widens this static array in place for
     * wider canvases.
     */
    private static final int[] columnX = {
        0, 19, 37, 55, 73, 91, 109, 128
    };
    private String[] texts = null;
    /**
     * Help text split to fit 140 pixels with a heading at index 0; the help viewer shows
     * visibleRows entries starting at scrollOffset.
     */
    private String[] wrappedLines = null;
    private int scrollOffset = 0;
    private String locale = null;
    /**
     * True while the help viewer was opened from the title menu, so confirm goes back to the title
     * instead of to the pause menu.
     */
    private boolean confirmPending = false;
    private int visibleRows = 8;
    /**
     * When true, the next checkWin counts every foundation as complete and ends the deal as won;
     * checkWin clears it on every call.
     */
    public boolean forceFinish = false;
    /**
     * Before a new tune starts, playSound stops all three players; menuPlayer and gamePlayer are
     * created there on first use.
     */
    public Player idlePlayer = null;
    public Player menuPlayer = null;
    public Player gamePlayer = null;

    /**
     * Every paint, including the one gameLoop requests each frame through repaint, sets
     * needsRedraw, so paintScreen starts by redrawing the background and marking every region
     * dirty. Exceptions from drawing are dropped here.
     */
    public void paint(Graphics graphics)
    {
    needsRedraw = true;
    try{
    paintScreen(graphics);
    } catch (Exception e) { }
    }

    /**
     * Called when the canvas stops being shown. Key state is cleared so a key held at that moment
     * is not counted later, and during a deal the pause menu opens with the clock stopped because
     * inPlay is cleared.
     */
    public void hideNotify()
    {
        clearKeyState();
        if (screen != 5)
        {
            return;
        }
        inPlay = false;
        dirtyFlags[0] = true;
        // Same pause-menu set-up as the table's pause key in handleInput, with row 0, the undo
        // entry, selected.
        subState = 5;
        menuRow = 0;
        sprites[7].show(originX, originY + 10, 128, 110);
        setSoftKey(rightSlot, texts[5]);
        setSoftKey(leftSlot, texts[28]);
        repaint();
    }

    /**
     * Each call starts another thread that runs gameLoop through run.
     */
    public void startGame(Klondike klondike)
    {
        midlet = klondike;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Catches Error as well as Exception so that a failure escaping gameLoop is printed.
     */
    public void run()
    {
        try
        {
            gameLoop();
        } catch (Exception ee)
        {
            System.out.println("Exception at run()");
            ee.printStackTrace();
        } catch (Error ee)
        {
            System.out.println("Error at run()");
            ee.printStackTrace();
        }
    }

    public void gameLoop()
    {
        long time = 0L;
        try
        {
            // changeScreen(99) must come first: it creates the font, texts, dirtyFlags, scores,
            // bestTimes and sprites that loading, persistence and painting all use.
            changeScreen(99);
            beginLoading();
            // Loading and then saving at once leaves records 1 to 13 in the store, because the
            // save first pads it with ensureSlot(15). On a first run the load stops at the first
            // missing record and the defaults set by changeScreen(99) are saved.
            persistData(0);
            persistData(1);
            onPause();
            // Needs screen 2, set by beginLoading; on success it leaves screen at 3 with the deck
            // and table arrays created.
            loadImages();
            // changeScreen(2) shows the title menu, which is screen 3; the next call starts the
            // menu tune.
            changeScreen(2);
            playSound(2, 0);
            // Ends when something sets screen to 99, such as the quit dialog or a message panel.
            while (screen != 99)
            {
                pollKeys();
                frameCounter++;
                // Keeps the counter non-negative after a short overflow, so frameCounter % n and
                // the colours and sine angles derived from it stay non-negative.
                frameCounter = (short) (frameCounter & 0x7fff);
                try
                {
                    handleInput();
                } catch (Exception e)
                {
                }
                // Edge bits are cleared after handling, so a press acts in one frame only, even
                // when handleInput throws.
                justReleased = 0;
                repeatKeys = 0;
                pressedKeys = 0;
                try
                {
                    repaint();
                    serviceRepaints();
                } catch (Exception e)
                {
                }
                try
                {
                    // About 30 ms per frame on top of the time spent handling keys and drawing.
                    Thread.sleep(30L);
                } catch (Exception e)
                {
                }
            }
        } catch (Exception ee)
        {
            System.out.println("Exception at main()");
            ee.printStackTrace();
        }
        // Reached when screen becomes 99 or when set-up throws.
        midlet.quit();
    }

    /**
     * Reads the key bits gathered since the last frame and then clears them, so each key event is
     * counted once; a failed read counts as no keys.
     */
    private void pollKeys()
    {
        int keys;
        try
        {
            keys = takeKeyState();
        } catch (Exception e)
        {
            keys = 0;
        }
        clearKeyState();

        // edge detection against the previous frame's key state
        // Only keys that are down now but were up last frame count as pressed, so a held key fires
        // once.
        pressedKeys = keys & ~lastKeys;
        // Example: lastKeys 0x4 and keys 0x6 give pressedKeys 0x2, repeatKeys 0x4 and justReleased
        // 0; a following frame with keys 0 gives justReleased 0x6.
        repeatKeys = keys & lastKeys;
        justReleased = ~keys & lastKeys;
        lastKeys = keys;
        // repeatKeys is cleared after being computed, so the auto-repeat checks on it elsewhere
        // never fire.
        repeatKeys = 0;
    }

    /**
     * Routes one frame of input: a nonzero subState is handled as a dialog first; otherwise screen
     * 3 runs the title menu and screen 5 the card table. Most tests use masks that combine two key
     * bits, so either of two keys triggers the same action.
     */
    private void handleInput()
    {
        if (subState != 0)
        {
            switch (subState)
            {
                case 1:
                case 2:
                case 3:
                    // Two-choice dialogs: both direction masks toggle menuRow between 0 and 1, so
                    // only the choice can change before a confirm press.
                    if ((pressedKeys & 0x20004) != 0)
                    {
                        menuRow = (menuRow + 1) % 2;
                        break;
                    }
                    if ((pressedKeys & 0x80100) != 0)
                    {
                        menuRow = (menuRow + 1) % 2;
                        break;
                    }
                    if ((pressedKeys & 0x100020) == 0)
                    {
                        break;
                    }
                    // menuRow 0 accepts: subState 1 ends the loop, 2 returns to the title and 3
                    // opens the end panel through changeScreen(7).
                    if (menuRow == 0)
                    {
                        if (subState == 1)
                        {
                            screen = 99;
                            break;
                        }
                        if (subState == 2)
                        {
                            changeScreen(2);
                            break;
                        }
                        if (subState != 3)
                        {
                            break;
                        }
                        changeScreen(7);
                        break;
                    }
                    // menuRow 1 declines: subState 1 goes to the title, 2 reopens the pause menu
                    // on its second row and 3 resumes play on the table.
                    needsRedraw = true;
                    if (subState == 1)
                    {
                        changeScreen(2);
                        break;
                    }
                    if (subState == 2)
                    {
                        menuRow = 1;
                        subState = 5;
                        sprites[8].hide();
                        setSoftKey(leftSlot, texts[28]);
                        break;
                    }
                    if (subState != 3)
                    {
                        break;
                    }
                    inPlay = true;
                    menuRow = 1;
                    subState = 0;
                    sprites[7].hide();
                    setSoftKey(rightSlot, texts[12]);
                    setSoftKey(leftSlot, texts[26]);
                    break;
                // Options dialog with two rows. Row 0 toggles sound; row 1 steps cardBack through
                // 0 to 8 with wrap-around, 0x10010 down and 0x40040 up, so going down from 0 gives
                // 8.
                case 4:
                    if ((pressedKeys & 0x20004) != 0)
                    {
                        dirtyFlags[0] = true;
                        playSound(3, 1);
                        if (--menuRow < 0)
                        {
                            menuRow = 1;
                        }
                        break;
                    }
                    if ((pressedKeys & 0x80100) != 0)
                    {
                        dirtyFlags[0] = true;
                        playSound(3, 1);
                        if (1 < ++menuRow)
                        {
                            menuRow = 0;
                        }
                        break;
                    }
                    if ((pressedKeys & 0x10010) != 0)
                    {
                        dirtyFlags[0] = true;
                        playSound(1, 1);
                        if (menuRow == 0)
                        {
                            if (sound == 0)
                            {
                                sound = 1;
                                break;
                            }
                            sound = 0;
                            break;
                        }
                        if (menuRow != 1)
                        {
                            break;
                        }
                        if (--cardBack < 0)
                        {
                            cardBack = 8;
                        }
                        break;
                    }
                    if ((pressedKeys & 0x40040) != 0)
                    {
                        dirtyFlags[0] = true;
                        playSound(1, 1);
                        if (menuRow == 0)
                        {
                            if (sound == 0)
                            {
                                sound = 1;
                                break;
                            }
                            sound = 0;
                            break;
                        }
                        if (menuRow != 1)
                        {
                            break;
                        }
                        if (8 < ++cardBack)
                        {
                            cardBack = 0;
                        }
                        break;
                    }
                    if ((pressedKeys & 0x200000) == 0)
                    {
                        break;
                    }
                    // Settings are saved before leaving, since changeScreen(2) does not store
                    // them.
                    persistData(1);
                    changeScreen(2);
                    sprites[7].hide();
                    break;
                // Pause menu with five rows, 0 to 4, wrapping at both ends.
                case 5:
                    if ((pressedKeys & 0x20004) != 0)
                    {

                        dirtyFlags[0] = true;
                        playSound(3, 1);
                        if (--menuRow < 0)
                        {
                            menuRow = 4;
                        }
                        break;
                    }
                    if ((pressedKeys & 0x80100) != 0)
                    {
                        dirtyFlags[0] = true;
                        playSound(3, 1);
                        if (4 < ++menuRow)
                        {
                            menuRow = 0;
                        }
                        break;
                    }
                    if ((pressedKeys & 0x100020) != 0
                            || (pressedKeys & 0x200000) != 0)
                    {

                        // Row 0 undoes the last stock draw and resumes play; with no draw pending
                        // the press is ignored. selectWasteCard steps back and takes 80 points.
                        if (menuRow == 0)
                        {
                            if (!drawPending)
                            {
                                return;
                            }
                            drawPending = false;
                            needsRedraw = true;
                            subState = 0;
                            sprites[7].hide();
                            if (selectedRow == 0 && selectedColumn == 0)
                            {
                                setSoftKey(rightSlot, texts[12]);
                            } else
                            {
                                setSoftKey(rightSlot, texts[29]);
                            }
                            setSoftKey(leftSlot, texts[26]);
                            if (drawSize == 0)
                            {
                                selectWasteCard(-1);
                            } else
                            {
                                selectWasteCard(-3);
                            }
                            inPlay = true;
                            break;
                        }
                        // Row 1 deals a new game with the same drawSize, row 2 opens help, row 3
                        // goes to the title and the last row opens the panel of subState 8.
                        if (menuRow == 1)
                        {
                            changeScreen(5);
                            break;
                        }
                        if (menuRow == 2)
                        {
                            // Help opened from here leaves confirmPending false, so closing it
                            // returns to this menu with row 2 selected.
                            dirtyFlags[0] = true;
                            menuRow = 0;
                            subState = 6;
                            scrollOffset = 0;
                            sprites[8].show(10, 10, 150, 160);
                            setSoftKey(rightSlot, null);
                            setSoftKey(leftSlot, texts[30]);
                            break;
                        }
                        if (menuRow == 3)
                        {
                            changeScreen(2);
                            break;
                        }
                        dirtyFlags[0] = true;
                        menuRow = 0;
                        subState = 8;
                        sprites[8].show(originX - 15, originY, 158, 120);
                        setSoftKey(rightSlot, null);
                        setSoftKey(leftSlot, texts[30]);
                        break;
                    } else
                    {
                        // 0x400000 closes the pause menu and resumes play; the right soft key
                        // depends on whether cards are held and whether the cursor is on the
                        // stock.
                        if ((pressedKeys & 0x400000) == 0)
                        {
                            break;
                        }
                        subState = 0;
                        sprites[7].hide();
                        if (heldCount == 0)
                        {
                            if (selectedRow == 0 && selectedColumn == 0)
                            {
                                setSoftKey(rightSlot, texts[12]);
                            } else
                            {
                                setSoftKey(rightSlot, texts[29]);
                            }
                        } else
                        {
                            setSoftKey(rightSlot, null);
                        }
                        setSoftKey(leftSlot, texts[26]);
                        needsRedraw = true;
                        inPlay = true;
                        break;
                    }

                case 6:
                    // Opened from the pause menu, confirm or 0x400000 closes help; opened from the
                    // title, confirm or 0x200000 returns there. The other masks scroll one line,
                    // keeping scrollOffset between 0 and wrappedLines.length - visibleRows.
                    if (!confirmPending && ((pressedKeys & 0x100020) != 0 || (pressedKeys & 0x400000) != 0))
                    {
                        dirtyFlags[0] = true;
                        menuRow = 2;
                        subState = 5;
                        sprites[8].hide();
                        needsRedraw = true;
                        setSoftKey(rightSlot, texts[5]);
                        setSoftKey(leftSlot, texts[28]);
                    }
                    else if (confirmPending && ((pressedKeys & 0x100020) != 0 || (pressedKeys & 0x200000) != 0))
                    {
                        confirmPending = false;
                        changeScreen(2);
                    }
                    else if ((pressedKeys & 0x80000) != 0 || (pressedKeys & 0x100) != 0 || (repeatKeys & 0x80100) != 0)
                    {
                        // Example: with 12 wrapped lines and 8 visible rows, scrolling down stops
                        // at offset 4.
                        if (scrollOffset < wrappedLines.length - visibleRows)
                        {
                            scrollOffset++;
                        }
                    }
                    else if ((pressedKeys & 0x20000) != 0 || (pressedKeys & 4) != 0
                                    || (repeatKeys & 0x20004) != 0)
                    {
                        if (0 < scrollOffset)
                        {
                            scrollOffset--;
                        }
                    }
                    break;
                case 7:
                    if ((pressedKeys & 0x100020) != 0 || (pressedKeys & 0x200000) != 0)
                    {
                        // The first confirm before the end panel is ready zeroes loadProgress and
                        // sets endPhase to 99, cutting the animation short; the next confirm
                        // returns to the title.
                        if (endPhase == 99)
                        {
                            changeScreen(2);
                            break;
                        }
                        loadProgress = 0;
                        endPhase = 99;
                    }
                    break;
                case 8:
                    if ((pressedKeys & 0x100020) != 0 || (pressedKeys & 0x400000) != 0)
                    {
                        // Closing this panel reopens the pause menu with its last row selected.
                        dirtyFlags[0] = true;
                        menuRow = 4;
                        subState = 5;
                        sprites[8].hide();
                        needsRedraw = true;
                        setSoftKey(rightSlot, texts[5]);
                        setSoftKey(leftSlot, texts[28]);
                    }
                    break;
                case 10:
                    if ((pressedKeys & 0x200000) != 0)
                    {
                        changeScreen(2);
                        sprites[7].hide();
                        dirtyFlags[0] = true;
                        // changeScreen resets menuRow, so it is set to 3 afterwards.
                        menuRow = 3;
                    }
                    break;
                case 19:
                case 20:
                case 21:
                case 12:
                    // Message panels: a confirm press returns to the title when shown over it and
                    // otherwise ends the game loop.
                    if ((pressedKeys & 0x100000) == 0 && (pressedKeys & 0x200000) == 0)
                    {
                        break;
                    }
                    if (screen == 3)
                    {
                        changeScreen(2);
                        break;
                    }
                    screen = 99;
                    break;
                default:
                    break;
            }
        } else if (screen == 3)
        {
            // Title menu with five entries, wrapping at both ends.
            if ((pressedKeys & 0x20004) != 0)
            {
                playSound(3, 1);
                if (--menuSelection < 0)
                {
                    menuSelection = 4;
                }
                dirtyFlags[0] = true;
            } else if ((pressedKeys & 0x80100) != 0)
            {
                playSound(3, 1);
                if (++menuSelection > 4)
                {
                    menuSelection = 0;
                }
                dirtyFlags[0] = true;
            } else if ((pressedKeys & 0x400000) != 0)
            {
                // Opens the quit dialog; paintScreen turns subState 1 into screen 99 on the next
                // paint, which ends gameLoop.
                setSoftKey(rightSlot, null);
                setSoftKey(leftSlot, null);
                dirtyFlags[0] = true;
                menuRow = 1;
                subState = 1;
                sprites[7].show(originX + 8, originY + 30, 112, 70);
            } else if ((pressedKeys & 0x100020) != 0 || (pressedKeys & 0x200000) != 0)
            {

                // Entries 0 and 1 deal a game, the index becoming drawSize; 2 opens options, 3
                // help with confirmPending set, and 4 the records panel.
                if (menuSelection < 2)
                {
                    drawSize = (byte) menuSelection;
                    changeScreen(5);
                } else if (menuSelection == 2)
                {
                    menuRow = 0;
                    needsRedraw = true;
                    sprites[8].show(originX + 0, originY + 2, 128, 122);
                    subState = 4;
                    setSoftKey(rightSlot, texts[5]);
                    setSoftKey(leftSlot, null);
                } else if (menuSelection == 3)
                {
                    confirmPending = true;
                    dirtyFlags[0] = true;
                    menuRow = 0;
                    subState = 6;
                    scrollOffset = 0;
                    sprites[8].show(10, 10, 150, 160);
                    setSoftKey(rightSlot, texts[27]);
                    setSoftKey(leftSlot, null);
                } else if (menuSelection == 4)
                {
                    needsRedraw = true;
                    sprites[7].show(originX, originY, 128, 150);
                    subState = 10;
                    setSoftKey(rightSlot, texts[5]);
                    setSoftKey(leftSlot, null);
                }
            }
        } else if (screen == 5)
        {
            // Table input. Each cursor move costs a point and marks both the old and the new
            // column dirty, which is why dirtyFlags[3 + selectedColumn] is set before and after
            // the change.
            if ((pressedKeys & 0x10010) != 0 || (repeatKeys & 0x10010) != 0)
            {
                // The right soft key shows texts[12] when the move lands on the stock, texts[29]
                // elsewhere, and nothing while cards are held.
                if (heldCount == 0)
                {
                    if (selectedRow == 0 && selectedColumn == 1)
                    {
                        setSoftKey(rightSlot, texts[12]);
                    } else
                    {
                        setSoftKey(rightSlot, texts[29]);
                    }
                } else
                {
                    setSoftKey(rightSlot, null);
                }
                playSound(3, 1);
                dirtyFlags[0] = true;
                dirtyFlags[3 + selectedColumn] = true;
                points -= 1;
                // On the top line, the waste leads to the stock, or to tableau column 0 while
                // cards are held, and the stock wraps to tableau column 6. In the tableau, column
                // 0 wraps to 6. nextColumnIndex then picks a usable row in the new column.
                if (selectedRow == 0)
                {
                    if (selectedColumn == 1)
                    {
                        selectedColumn = 0;
                        if (heldCount != 0)
                        {
                            selectedRow = nextColumnIndex(selectedRow + 1);
                        }
                    } else
                    {
                        selectedColumn = 6;
                        selectedRow = nextColumnIndex(selectedRow + 1);
                    }
                } else
                {
                    if (selectedColumn == 0)
                    {
                        selectedColumn = 6;
                    } else
                    {
                        selectedColumn--;
                    }
                    selectedRow = nextColumnIndex(selectedRow);
                    // Without held cards the cursor stays on a card: the empty slot below a column
                    // is traded for the card above it, unless that slot is row 1 of an empty
                    // column.
                    if (heldCount == 0 && tableau[selectedColumn][selectedRow] == null && 1 < selectedRow)
                    {
                        selectedRow--;
                    }
                }
                dirtyFlags[3 + selectedColumn] = true;
            } else if ((pressedKeys & 0x40040) != 0 || (repeatKeys & 0x40040) != 0)
            {

                if (heldCount == 0)
                {
                    setSoftKey(rightSlot, texts[29]);
                } else
                {
                    setSoftKey(rightSlot, null);
                }
                playSound(3, 1);
                dirtyFlags[0] = true;
                dirtyFlags[3 + selectedColumn] = true;
                points -= 1;
                // Mirror of the left move: the stock leads to the waste, the waste to tableau
                // column 2, and column 6 wraps to 0.
                if (selectedRow == 0)
                {
                    if (selectedColumn == 0)
                    {
                        selectedColumn = 1;
                    } else
                    {
                        selectedColumn = 2;
                        selectedRow = nextColumnIndex(selectedRow + 1);
                    }
                } else
                {
                    if (selectedColumn == 6)
                    {
                        selectedColumn = 0;
                    } else
                    {
                        selectedColumn++;
                    }
                    selectedRow = nextColumnIndex(selectedRow);
                    if (heldCount == 0 && tableau[selectedColumn][selectedRow] == null && 1 < selectedRow)
                    {
                        selectedRow--;
                    }
                }
                dirtyFlags[3 + selectedColumn] = true;
            } else if (0 < selectedRow && ((pressedKeys & 0x20004) != 0 || (repeatKeys & 0x20004) != 0))
            {
                // Upward moves, taken only below the top line; while cards are held the cursor
                // stays where it is.
                playSound(3, 1);
                dirtyFlags[0] = true;
                dirtyFlags[3 + selectedColumn] = true;
                points -= 1;
                if (heldCount == 0)
                {
                    // Steps up while the card above is face up, or from the empty slot below a
                    // face-down card. Otherwise the cursor leaves for the top line: column 0 to
                    // the stock, any other column to the waste. Row 1 never steps up, so row - 1
                    // stays at least 1.
                    if (selectedRow != 1 && (tableau[selectedColumn][selectedRow - 1].faceUp || tableau[selectedColumn][selectedRow] == null && !tableau[selectedColumn][selectedRow - 1].faceUp))
                    {
                        selectedRow--;
                    } else if (selectedColumn == 0)
                    {
                        setSoftKey(rightSlot, texts[12]);
                        selectedRow = 0;
                    } else
                    {
                        selectedColumn = 1;
                        selectedRow = 0;
                    }
                }
                dirtyFlags[3 + selectedColumn] = true;
            } else if ((pressedKeys & 0x80100) != 0 || (repeatKeys & 0x80100) != 0)
            {
                playSound(3, 1);
                dirtyFlags[0] = true;
                dirtyFlags[3 + selectedColumn] = true;
                points -= 1;
                // While holding cards, down lands on the slot after the column's last card.
                // Otherwise it goes from the top line to the column's first face-up card, and in
                // the tableau one row lower, stepping back when that slot is empty.
                if (heldCount != 0)
                {
                    selectedRow = nextColumnIndex(selectedRow + 1);
                } else
                {
                    setSoftKey(rightSlot, texts[29]);
                    if (selectedRow == 0)
                    {
                        selectedRow = nextColumnIndex(1);
                    } else
                    {
                        if (tableau[selectedColumn][selectedRow] != null)
                        {
                            selectedRow = nextColumnIndex(selectedRow + 1);
                        }
                        if (tableau[selectedColumn][selectedRow] == null && 1 < selectedRow)
                        {
                            selectedRow--;
                        }
                    }
                }
            } else if ((pressedKeys & 0x200000) != 0 || (pressedKeys & 0x400) != 0 || (pressedKeys & 2) != 0)
            {

                // Jumps to the stock. On the stock it draws through pickUpOrDrop; elsewhere the
                // cursor moves to the stock, and any held cards are dropped there, which returns
                // them to where they were taken from.
                if (heldCount == 0)
                {
                    dirtyFlags[0] = true;
                } else
                {
                    needsRedraw = true;
                }
                dirtyFlags[3 + selectedColumn] = true;
                if (selectedColumn == 0 && selectedRow == 0)
                {
                    playSound(1, 1);
                    points -= 1;
                    try
                    {
                        pickUpOrDrop();
                    } catch (Exception e)
                    {
                    }
                } else
                {
                    setSoftKey(rightSlot, texts[12]);
                    selectedColumn = 0;
                    selectedRow = 0;
                    if (heldCount != 0)
                    {
                        selectedColumn = 0;
                        try
                        {
                            pickUpOrDrop();
                        } catch (Exception e)
                        {
                        }
                    }
                }
                dirtyFlags[3 + selectedColumn] = true;
            } else if ((pressedKeys & 0x100020) != 0)
            {
                playSound(1, 1);
                needsRedraw = true;
                points -= 1;
                if (selectedRow == 0)
                {
                    if (selectedColumn == 1)
                    {
                        // With an empty waste and nothing held, pickUpOrDrop runs as if the stock
                        // were selected, so confirm on the waste draws; column 1 is restored
                        // afterwards.
                        if (wasteSelected == -1 && heldCount == 0)
                        {
                            selectedColumn = 0;
                        }
                        try
                        {
                            pickUpOrDrop();
                        } catch (Exception e)
                        {
                        }
                        selectedColumn = 1;
                    } else
                    {
                        try
                        {
                            pickUpOrDrop();
                        } catch (Exception e)
                        {
                        }
                    }
                } else
                {
                    try
                    {
                        pickUpOrDrop();
                    } catch (Exception e)
                    {
                    }
                }
                // The soft key label is refreshed after the action because the hand may have
                // changed.
                if (heldCount == 0)
                {
                    if (selectedRow == 0 && selectedColumn == 0)
                    {
                        setSoftKey(rightSlot, texts[12]);
                    } else
                    {
                        setSoftKey(rightSlot, texts[29]);
                    }
                } else
                {
                    setSoftKey(rightSlot, null);
                }
            } else if ((pressedKeys & 0x400000) != 0)
            {
                // Opens the pause menu and stops the clock.
                inPlay = false;
                dirtyFlags[0] = true;
                subState = 5;
                menuRow = 0;
                sprites[7].show(originX, originY + 10, 128, 110);
                setSoftKey(rightSlot, texts[5]);
                setSoftKey(leftSlot, texts[28]);
            } else if ((pressedKeys & 1) != 0)
            {
                // Key bit 1 sends cards from the cursor to the foundations.
                needsRedraw = true;
                try
                {
                    tryAutoFoundation();
                } catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Returns a usable cursor row in selectedColumn for the wanted row. Row 0 stays 0. With cards
     * held it returns the slot after the last card, 1 for an empty column, searching up from row
     * 20. Otherwise a face-up card, or the empty slot just below the last card, is kept as asked.
     */
    private int nextColumnIndex(int row)
    {
        if (row == 0)
        {
            return 0;
        }
        if (heldCount != 0)
        {
            int i = 20;
            while (0 <= i)
            {
                if (tableau[selectedColumn][i] != null)
                {
                    return i + 1;
                }
                i--;
            }
            return 1;
        }
        if (tableau[selectedColumn][row] == null)
        {
            if (row > 1 && tableau[selectedColumn][row - 1] != null)
            {
                return row;
            }
        } else if (tableau[selectedColumn][row].faceUp)
        {
            return row;
        }
        // An empty column offers row 1.
        if (tableau[selectedColumn][1] == null)
        {
            return 1;
        }
        // Example: cards in rows 1 to 3 with row 3 face up, cursor in the tableau, row 5 wanted.
        // Row 5 and row 4 are both empty, so the walk down from 20 stops at 4, the slot after the
        // last card; callers without held cards then move up to row 3.
        int i;
        // The walk stops at the first card that has another card below it but is not face up.
        if (selectedRow == 0 || tableau[selectedColumn][row] != null)
        {
            i = 1;
            while (tableau[selectedColumn][i + 1] != null
                    && !tableau[selectedColumn][i].faceUp)
            {
                i++;
            }
        } else
        {
            // Row 1 holds a card here, checked above, so this walk stops by row 2 at the latest
            // and i - 1 stays valid.
            i = 20;
            while (tableau[selectedColumn][i] == null
                    && tableau[selectedColumn][i - 1] == null)
            {
                i--;
            }
        }
        return i;
    }

    /**
     * Moves cards from the cursor to the foundations. In the tableau it takes cards from the
     * bottom of the column up toward the cursor while each is accepted; on the top line it tries
     * the waste card. Nothing happens while cards are held, and checkWin runs at the end.
     */
    private void tryAutoFoundation()
    throws Exception,
    Error
    {
        if (heldCount != 0)
        {
            return;
        }
        if (selectedRow != 0)
        {
            // An empty slot below the last card is treated as that card.
            if (tableau[selectedColumn][selectedRow] == null && tableau[selectedColumn][selectedRow - 1] != null)
            {
                selectedRow--;
            }
            // The cards from the cursor down must form a descending run of alternating colours;
            // otherwise nothing moves.
            if (tableau[selectedColumn][selectedRow] != null && canMoveSequence())
            {
                int topRow = selectedRow;
                while (tableau[selectedColumn][topRow + 1] != null)
                {
                    topRow++;
                }
                int row = topRow;
                // Each accepted card earns 50 in moveToFoundation less 2 here. Example: a run of
                // black 5 of spades over red 4 of hearts, with hearts up to 3 and spades up to 4,
                // moves the 4 and then the 5 for 96 points.
                while (selectedRow <= row && moveToFoundation(tableau[selectedColumn][row]))
                {
                    points -= 2;
                    tableau[selectedColumn][row] = null;
                    row--;
                }
                // When every card from the cursor down has left, the cursor moves up one row to
                // stay on the column.
                if (row < selectedRow && 1 < selectedRow)
                {
                    selectedRow--;
                }
                // After the removal, the exposed card at row is turned face up when autoFlip is
                // on and it is face down. Turning it earns 20 points.
                if (autoFlip && tableau[selectedColumn][row] != null && !tableau[selectedColumn][row].faceUp)
                {
                    tableau[selectedColumn][row].faceUp = true;
                    points += 20;
                }
            }
        } else if (selectedRow == 0 && selectedColumn == 1 && wasteSelected != -1 && moveToFoundation(stockPile[wasteSelected]))
        {
            // A foundation move ends the chance to undo the last draw.
            drawPending = false;
            setSoftKey(rightSlot, null);
            // The played waste card is marked used and the waste pointer falls back to the
            // previous unused entry; when there is none, stockFaceIndex rises, and an emptied
            // stock resets both.
            stockPile[wasteSelected].used = true;
            stockCount--;
            if (stockCount != 0)
            {
                wasteSelected--;
                while (wasteSelected >= 0
                        && stockPile[wasteSelected].used)
                {
                    wasteSelected--;
                }
                if (wasteSelected == -1)
                {
                    stockFaceIndex++;
                }
            } else
            {
                stockFaceIndex = 0;
                wasteSelected = -1;
            }
        }
        checkWin();
    }

    /**
     * Accepts the card only when it is face up and is either an ace on an empty foundation or one
     * rank above the current top of its suit. On success it places the card and adds 50 points.
     */
    private boolean moveToFoundation(Card card)
    {
        int suit = card.suit;
        int rank = card.rank;
        if (!card.faceUp)
        {
            return false;
        }
        if (foundationCounts[suit] == 0 && rank == 1)
        {
            foundations[suit][0] = card;
            foundationCounts[suit]++;
            points += 50;
            return true;
        }
        // Example: with three hearts placed, count 3 and top rank 3, a 4 of hearts goes into slot
        // 3 and the count becomes 4.
        if (foundationCounts[suit] != 0 && foundations[suit][foundationCounts[suit] - 1].rank == rank - 1)
        {
            foundations[suit][foundationCounts[suit]] = card;
            foundationCounts[suit]++;
            points += 50;
            return true;
        }
        return false;
    }

    /**
     * Handles confirm on the table in three cases: nothing held (draw, take the waste card, pick
     * up a run or flip a card), a single held card confirmed on its own spot (try a foundation),
     * or held cards confirmed elsewhere (drop them or send them back).
     */
    private void pickUpOrDrop()
    throws Exception,
    Error
    {
        if (heldCount == 0)
        {
            if (selectedRow == 0)
            {
                // Highest stockPile index still unused, or -1 when all are used.
                int lastStock = stockPile.length - 1;
                while ((lastStock >= 0) && (stockPile[lastStock].used)) {
                  lastStock--;
                }
                if (selectedColumn == 0) {
                  // When the stock is empty, or the waste shows the last unused card with
                  // stockFaceIndex at 0, there is nothing left to draw and the end-of-stock
                  // dialog, subState 3, opens instead.
                  if ((stockCount == 0) || ((wasteSelected == lastStock) && (stockFaceIndex == 0)))
                  {
                    setSoftKey(rightSlot, null);
                    setSoftKey(leftSlot, null);
                    inPlay = false;
                    needsRedraw = true;
                    subState = 3;
                    menuRow = 1;
                    sprites[7].show(originX + 8, originY + 30, 112, 80);
                    return;
                  }

                  drawPending = true;

                  // drawSize 0 steps one card forward, 1 steps three.
                  if (drawSize == 0) {
                    selectWasteCard(1);
                  }
                  else {
                    selectWasteCard(3);
                  }

                }
                else if ((selectedColumn == 1) && (wasteSelected != -1)) {
                  // Taking the waste card marks it used and lowers stockCount at once;
                  // placeHeldCards reverses both if the card is returned. The waste pointer then
                  // falls back to the previous unused entry.
                  drawPending = false;
                  heldStartRow = 0;
                  heldColumn = 1;
                  heldCards[0] = stockPile[wasteSelected];
                  stockPile[wasteSelected].used = true;
                  heldSourceIndex = wasteSelected;
                  heldCount = 1;
                  stockCount -= 1;

                  if (stockCount != 0) {
                    for (wasteSelected -= 1; 
                      (wasteSelected >= 0) && (stockPile[wasteSelected].used); wasteSelected -= 1) {
                    }if (wasteSelected == -1) {
                      stockFaceIndex += 1;
                    }
                  }
                  else {
                    stockFaceIndex = 0;
                    wasteSelected = -1;

                  }

                }


            }
            else
            {
                // Starting on the empty slot below the last card selects that card instead.
                if (tableau[selectedColumn][selectedRow] == null && tableau[selectedColumn][selectedRow - 1] != null)
                {
                    selectedRow--;
                }
            if (tableau[selectedColumn][selectedRow] != null)
                {
                if (tableau[selectedColumn][selectedRow].faceUp)
                {
                    // Only a face-up card that starts a valid run is picked up: it and every card
                    // below it move into heldCards and their slots are nulled, so rows 4 to 6 give
                    // heldCount 3 with heldStartRow 4.
                    if (canMoveSequence())
                    {

                drawPending = false;
                int row = (heldStartRow = selectedRow);


                while (tableau[selectedColumn][row] != null)
                {
                  heldCards[heldCount++] = tableau[selectedColumn][row];
                  tableau[selectedColumn][row] = null;




                  row++;
                }

                heldColumn = selectedColumn;

            }

        }
        else if (!autoFlip)
        {

                    // With autoFlip off, confirming on a face-down card turns it over by hand for
                    // 20 points; with autoFlip on the press does nothing here.
                    tableau[selectedColumn][selectedRow].faceUp = true;
                    points += 20;
        }
        }

            }

        }
        else if ((heldColumn == selectedColumn) && (heldStartRow == selectedRow) && (heldCount == 1))
        {


      // Confirming again without moving the cursor tries the foundation; a refused card goes back
      // where it was.
      if (moveToFoundation(heldCards[0])) {
        heldCount = 0;
        if (selectedRow == 0) {
          // A waste card sent straight to a foundation earns 10 more, 60 in total.
          points += 10;
          drawPending = false;
          setSoftKey(rightSlot, null);
        }
        // heldStartRow above 1 means a card remains above the moved one; it is turned over when
        // autoFlip is on.
        if ((autoFlip) && (1 < heldStartRow) && (!tableau[heldColumn][(heldStartRow - 1)].faceUp)) {
          tableau[heldColumn][(heldStartRow - 1)].faceUp = true;
          points += 20;
        }
        if (1 < selectedRow) {
          selectedRow -= 1;
        }
      }
      else {
        placeHeldCards(heldColumn, heldStartRow);
      }

      checkWin();

        }
        else
        {
            if (selectedRow != 0)
            {
                // Finds the first empty slot of the target column, where the held run would go.
                int row = selectedRow;
                while (tableau[selectedColumn][row] != null)
                {
                    row++;
                }
                if (tableau[selectedColumn][row] == null)
                {
                    if (row == 1)
                    {
                        // An empty column accepts only a king, rank 13, at the head of the run.
                        if (heldCards[0].rank == 13)
                        {
                            placeHeldCards(selectedColumn, row);
                            if (autoFlip && 1 < heldStartRow && !tableau[heldColumn][heldStartRow - 1].faceUp)
                            {
                                tableau[heldColumn][heldStartRow - 1].faceUp = true;
                                points += 20;
                            }
                        } else
                        {
                            placeHeldCards(heldColumn, heldStartRow);
                            playEffect(300);
                            if (1 < selectedRow)
                            {
                                selectedRow--;
                            }
                        }
                    } else
                    {
                        // Otherwise the column's last card must be face up, one rank above the
                        // held top card and of the other colour: a red 8 accepts a black 7 but not
                        // a red 7 or a black 6.
                        Card target = tableau[selectedColumn][row - 1];
                        Card moving = heldCards[0];
                        if (target.faceUp && target.rank == moving.rank + 1
                                && (target.isRed() && moving.isBlack() || target.isBlack() && moving.isRed()))
                        {
                            placeHeldCards(selectedColumn, row);
                            if (autoFlip && 1 < heldStartRow && !tableau[heldColumn][heldStartRow - 1].faceUp)
                            {
                                tableau[heldColumn][heldStartRow - 1].faceUp = true;
                                points += 20;
                            }
                        } else
                        {
                            // A refused drop returns the cards, plays an effect and moves the
                            // cursor up from the empty slot.
                            placeHeldCards(heldColumn, heldStartRow);
                            playEffect(300);
                            if (1 < selectedRow)
                            {
                                selectedRow--;
                            }
                        }

                    }
                    checkWin();
                } else
                {
                    placeHeldCards(heldColumn, heldStartRow);
                    playEffect(300);
                    if (1 < selectedRow)
                    {
                        selectedRow--;
                    }
                }

                // After the drop the cursor moves down past face-down cards to the first face-up
                // card or the end of the column.
                while (tableau[selectedColumn][selectedRow] != null
                        && !tableau[selectedColumn][selectedRow].faceUp)
                {
                    selectedRow++;
                }
            } else
            {
                // Confirming on the top line while holding cards away from their own spot returns
                // them.
                placeHeldCards(heldColumn, heldStartRow);
                playEffect(300);
            }
        }
    }

    // shrinks card spacing until the tallest column fits on screen
    private void layoutColumns()
    {
        // Starts from 6 and 12 pixels, measures the tallest column in pixels, then takes up to ten
        // shrink steps alternating between face-up and face-down spacing, each only while that
        // column is taller than the canvas height minus 50. Example with 158 pixels available and
        // 6 down plus 13 up: 192, then 179, 173, 160 and 154, which fits with spacings 4 and 10.
        faceDownSpacing = 6;
        faceUpSpacing = 12;
        byte maxUp = 0;
        int maxHeight = 0;
        byte maxDown = 0;
        for (int i = 0; i < 7; i++)
        {
            byte up = 0;
            byte down = 0;
            for (int j = tableauStart; j < 21 && tableau[i][j] != null; j++)
            {
                if (tableau[i][j].faceUp)
                {
                    up++;
                } else
                {
                    down++;
                }
            }
            int height = up * faceUpSpacing + down * faceDownSpacing;
            if (maxHeight < height)
            {
                maxHeight = height;
                maxUp = up;
                maxDown = down;
            }
        }
        int available = getHeight() - 50;
        // When the tallest column has no cards of the kind a step targets, that step shrinks the
        // other spacing instead.
        if (available < faceUpSpacing * maxUp + faceDownSpacing * maxDown)
        {
            if (0 < maxUp)
            {
                faceUpSpacing--;
            } else
            {
                faceDownSpacing--;
            }
        }
        if (available < faceUpSpacing * maxUp + faceDownSpacing * maxDown)
        {
            if (0 < maxDown)
            {
                faceDownSpacing--;
            } else
            {
                faceUpSpacing--;
            }
        }
        if (available < faceUpSpacing * maxUp + faceDownSpacing * maxDown)
        {
            if (0 < maxUp)
            {
                faceUpSpacing--;
            } else
            {
                faceDownSpacing--;
            }
        }
        if (available < faceUpSpacing * maxUp + faceDownSpacing * maxDown)
        {
            if (0 < maxDown)
            {
                faceDownSpacing--;
            } else
            {
                faceUpSpacing--;
            }
        }
        if (available < faceUpSpacing * maxUp + faceDownSpacing * maxDown)
        {
            if (0 < maxUp)
            {
                faceUpSpacing--;
            } else
            {
                faceDownSpacing--;
            }
        }
        if (available < faceUpSpacing * maxUp + faceDownSpacing * maxDown)
        {
            if (0 < maxDown)
            {
                faceDownSpacing--;
            } else
            {
                faceUpSpacing--;
            }
        }
        if (available < faceUpSpacing * maxUp + faceDownSpacing * maxDown)
        {
            if (0 < maxUp)
            {
                faceUpSpacing--;
            } else
            {
                faceDownSpacing--;
            }
        }
        if (available < faceUpSpacing * maxUp + faceDownSpacing * maxDown)
        {
            if (0 < maxDown)
            {
                faceDownSpacing--;
            } else
            {
                faceUpSpacing--;
            }
        }
        if (available < faceUpSpacing * maxUp + faceDownSpacing * maxDown)
        {
            if (0 < maxUp)
            {
                faceUpSpacing--;
            } else
            {
                faceDownSpacing--;
            }
        }
        if (available < faceUpSpacing * maxUp + faceDownSpacing * maxDown)
        {
            if (0 < maxDown)
            {
                faceDownSpacing--;
            } else
            {
                faceUpSpacing--;
            }
        }
    }

    /**
     * Puts held cards into a column starting at row, or for row 0 back on the waste, then empties
     * the hand.
     */
    private void placeHeldCards(int column, int row)
    {
        if (row != 0)
        {
            for (int i = 0; i < heldCount; i++)
            {
                tableau[column][row + i] = heldCards[i];
            }
            // A waste card played to the tableau earns 10 points and ends undo of the draw.
            if (heldStartRow == 0)
            {
                points += 10;
                drawPending = false;
                setSoftKey(rightSlot, null);
            }
        } else
        {
            // Row 0 means a returned waste card: it becomes unused again and the waste points back
            // to it. If taking it had emptied the waste with stock left, the raise of
            // stockFaceIndex made then is reversed.
            if (stockCount != 0 && wasteSelected == -1)
            {
                stockFaceIndex--;
            }
            stockPile[heldSourceIndex].used = false;

            wasteSelected = heldSourceIndex;
            stockCount++;
        }
        heldCount = 0;
    }

    /**
     * Ends the deal as won when all four foundations hold a king, scoring it and opening the end
     * panel.
     */
    private void checkWin()
    throws Exception,
    Error
    {
        int suit;
        // Counts suits from 0 whose king slot, index 12, is filled; forceFinish lets every suit
        // pass. Reaching 4 means a win.
        for (suit = 0; suit < 4 && (foundations[suit][12] != null ||  forceFinish); suit++)
        {
        }
        forceFinish = false;
        if (suit == 4)
        {

            playSound(2, 1);
            inPlay = false;
            wonGame = true;
            subState = 7;
            if (points < -9999)
            {
                points = -9999;
            }
            // Example: 120 seconds gives (999 - 120) * 10 = 8790. A negative running score counts
            // as 0, so the final score is at least the time bonus.
            int timeBonus = (999 - elapsedSeconds) * 10;
            if (points < 0)
            {
                points = 0;
            }
            finalScore = points + timeBonus;
            // A better score or a faster time for this draw mode sets newBest, and the records are
            // saved at once.
            if (finalScore > scores[drawSize])
            {
                newBest = true;
                scores[drawSize] = finalScore;
            }
            if (elapsedSeconds < bestTimes[drawSize])
            {
                newBest = true;
                bestTimes[drawSize] = elapsedSeconds;
            }


                persistData(1);

            setSoftKey(rightSlot, null);
            setSoftKey(leftSlot, null);
            // Opens the end panel, subState 7 with wonGame set, whose animation restarts from
            // frameCounter 0.
            sprites[7].show(originX, originY - 5, 128, 142);
            frameCounter = 0;
        }
    }

    /**
     * True when the cards from selectedRow to the end of the column form a run where each card is
     * one rank below the card above and of the other colour; false for an empty slot, and a single
     * card counts as a run. Black 9, red 8, black 7 passes; black 9 then black 8 fails.
     */
    private boolean canMoveSequence()
    {
        if (tableau[selectedColumn][selectedRow] == null)
        {
            return false;
        }
        boolean valid = true;
        int i = selectedRow;
        Card card = tableau[selectedColumn][i];
        i++;
        // The assignment in the condition keeps the last comparison, so the loop ends with valid
        // false at the first broken pair or true at the null end marker.
        while (tableau[selectedColumn][i] != null && (valid = canStackOnColumn(i, card)))
        {
            card = tableau[selectedColumn][i];
            i++;
        }
        return valid;
    }

    /**
     * Checks that card, the one above, is one rank higher than the card at row of selectedColumn
     * and that exactly one of the two is red.
     */
    private boolean canStackOnColumn(int row, Card card)
    {
        if (card.rank != tableau[selectedColumn][row].rank + 1)
        {
            return false;
        }
        if (card.isRed())
        {
            if (tableau[selectedColumn][row].isRed())
            {
                return false;
            }
            return true;
        }
        if (tableau[selectedColumn][row].isRed())
        {
            return true;
        }
        return false;
    }

    /**
     * Moves the waste pointer through the unused stock entries. A negative step undoes the last
     * draw for 80 points; a positive step draws forward when a waste card shows, or restarts from
     * the first unused entry when the waste is empty.
     */
    private void selectWasteCard(int step)
    {
        int count=0;
        int current = 0;

        // Builds indices, the unused stockPile positions in order, and current, the position of
        // the shown waste card in that list, found by matching rank and suit.
        if ((step <= 0) || (wasteSelected != -1)) {
          // indices has stockCount slots, which relies on stockCount matching the number of
          // unused entries.
          int[] indices = new int[stockCount];
          for (int i = 0; i < stockPile.length; i++)
            if (!stockPile[i].used) {
              indices[count] = i;
              if ((wasteSelected != -1) && (stockPile[wasteSelected].rank == stockPile[i].rank) && (stockPile[wasteSelected].suit == stockPile[i].suit))
              {
                current = count;
              }
              count++;
            }
          // Undo restores the index saved by the last forward draw; with an empty waste it shows
          // the last unused entry.
          if (step < 0) {
            points -= 80;
            if (wasteSelected == -1)
              wasteSelected = indices[(stockCount - 1)];
            else
              wasteSelected = previousWaste;
          }
          else {
            previousWaste = wasteSelected;
            // Example: unused indices 0, 2, 5, 7, 9 with the waste on 5 (position 2) and step 3:
            // position 5 is past the end and 2 is not the last, so the waste moves to 9. From 9
            // the next draw finds the last position and empties the waste, showing the stock
            // again.
            if (current + step < stockCount)
              wasteSelected = indices[(current + step)];
            else if (stockCount - 1 == current)
              wasteSelected = -1;
            else
              wasteSelected = indices[(stockCount - 1)];
          }
        }
        else {
          // Restart: the waste begins at the first unused entry, and in three-card mode advances
          // to the third unused entry, or the last one found if fewer remain; stockFaceIndex drops
          // by one for each restart.
          drawPending = false;
          wasteSelected = 0;
          stockFaceIndex -= 1;

          while ((wasteSelected < stockPile.length) && (stockPile[wasteSelected].used))
          {
            wasteSelected += 1;
          }if (drawSize == 1) {
            int firstFound = wasteSelected;
            wasteSelected += 1;
            while ((wasteSelected < stockPile.length) && (stockPile[wasteSelected].used))
            {
              wasteSelected += 1;
            }if (stockPile.length <= wasteSelected) {
              wasteSelected = firstFound;
            }
            else {
              int secondFound = wasteSelected;
              wasteSelected += 1;
              while ((wasteSelected < stockPile.length) && (stockPile[wasteSelected].used))
              {
                wasteSelected += 1;
              }if (stockPile.length <= wasteSelected)
                wasteSelected = secondFound;
            }
          }
        }
    }

    /**
     * Refreshes rankIndices from scores for both draw modes; changeScreen(2) calls it on each
     * return to the title.
     */
    private void updateRankIndices()
    {
        for (int i = 0; i < 2; i++)
        {
            // Each 543 points raise the rank index by one, up to 14, which is the last of the 15
            // rank labels. For example, a score of 3000 gives index 5.
            rankIndices[i] = (byte) (scores[i] / 543);
            if (14 < rankIndices[i])
            {
                rankIndices[i] = 14;
            }
        }

    }

    /**
     * Adds one to elapsedSeconds each second of play, up to 999.
     * The thread never ends.
     */
    public void startTimer()
    {
        new Thread()
        {

            public void run()
            {
                while (true)
                {
                    try
                    {
                        Thread.sleep(1000L);
                    } catch (Exception e)
                    {
                    }
                    // A deal sets elapsedSeconds to -1, so the first tick shows 0; the pause menu
                    // and end panel stop the count by clearing inPlay.
                    if (inPlay && elapsedSeconds < 999)
                    {
                        elapsedSeconds++;
                    }
                }

            }


        }
        .start();
    }

    /**
     * Draws one frame: the background when a full redraw is due, then the current screen, then the
     * overlay of subState on top.
     */
    private void paintScreen(Graphics g)
    {
        // Nothing is drawn until changeScreen(99) has replaced -99, because the font and texts do
        // not exist before.
        if (screen == -99)
        {
            return;
        }
        g.setFont(font);
        if (needsRedraw)
        {

            drawImageAt(g, backgroundImage, 0, 0);
            needsRedraw = false;
            // Every dirty flag is set after a full background redraw.
            for (int i = 0; i < 10; i++)
            {
                dirtyFlags[i] = true;
            }

        }
        if (screen == 3)
        {
            if (dirtyFlags[0])
            {

                // On the title the menu text is redrawn once per full redraw; with a dialog open
                // the flag stays set for the dialog's own drawing.
                if (subState == 0)
                {
                    dirtyFlags[0] = false;
                }
                drawImageAt(g, backgroundImage, 0, 0);
                drawImageAt(g, images[31], (getWidth() - images[31].getWidth()) / 2, originY - 18);
                int white = packRgb(255, 255, 255);
                drawCenteredText(g, texts[1], originY + 60, white);
                drawCenteredText(g, texts[2], originY + 60 + 18, white);
                drawCenteredText(g, texts[3], originY + 60 + 36, white);
                drawCenteredText(g, texts[19], originY + 60 + 54, white);
                drawCenteredText(g, texts[4], originY + 60 + 72, white);
            }
            // The cursor sits 15 pixels left of the widest entry and moves 18 pixels per row,
            // matching the text rows above.
            if (subState == 0)
            {
                int maxWidth = 0;
                for (int i = 1; i <= 4; i++)
                {
                    if (maxWidth < font.stringWidth(texts[i]))
                    {
                        maxWidth = font.stringWidth(texts[i]);
                    }
                }
                if (maxWidth < font.stringWidth(texts[19]))
                {
                    maxWidth = font.stringWidth(texts[19]);
                }

                drawCursorAt(g, (getWidth() - maxWidth) / 2 - 15, originY + 60 + menuSelection * 18, 2);
            }
        } else if (screen == 5)
        {
            drawTable(g);

        } else if (screen == 1)
        {
            needsRedraw = true;
            drawShadowedText(g, "Network access", centeredX("Connecting network.."), originY + 58, packRgb(255, 255, 255));
        } else if (screen == 2)
        {
            if (titleImage != null)
            {
                drawImageAt(g, titleImage, (getWidth() - titleImage.getWidth()) / 2, originY - 18);
            }
            needsRedraw = true;

            // Progress is capped at 45 pixels; loadImages advances it 44 times for its 87 images.
            if (loadProgress > 45)
            {
                loadProgress = 45;
            }
            drawProgressBar(g, (getWidth() - 48) / 2 - 2, originY + 100, 48, 10, loadProgress);
            // frameCounter % 9 gives 0 to 8, so red and green pulse between 250 and 90 and blue
            // between 250 and 218.
            int shade = frameCounter % 9;
            drawShadowedText(g, texts[0], centeredX(texts[0]), originY + 75, packRgb(250 - shade * 20, 250 - shade * 20, 250 - shade * 4));
        }
        int red = 79;
        int green = 146;
        int blue = 230;
        switch (subState)
        {
            case 3:
            case 2:
            case 1:

                // Reaching paint with subState 1 sets screen to 99, and gameLoop ends after the
                // current frame.
                if (subState == 1)
                {
                    screen = 99;
                    return;
                }
                if (subState == 2)
                {
                    if (dirtyFlags[0])
                    {
                        dirtyFlags[0] = false;
                        sprites[7].draw(g);
                    }
                    sprites[8].draw(g);
                    drawShadowedText(g, "Back to title?", centeredX("Back to title?"), originY + 40, packRgb(255, 255, 255));
                } else if (subState == 3)
                {
                    setSoftKey(rightSlot, null);
                    setSoftKey(leftSlot, null);
                    sprites[7].draw(g);
                    drawShadowedText(g, texts[23], centeredX(texts[23]), originY + 40, packRgb(255, 255, 255));
                }
                // The cursor is placed by the wider of the two answers, one row per 20 pixels.
                int cursorWidth = 0;
                drawCenteredText(g, texts[24], originY + 60, packRgb(255, 255, 255));
                drawCenteredText(g, texts[25], originY + 80, packRgb(255, 255, 255));
                if (cursorWidth < font.stringWidth(texts[24]))
                {
                    cursorWidth = font.stringWidth(texts[24]);
                }
                if (cursorWidth < font.stringWidth(texts[25]))
                {

                    cursorWidth = font.stringWidth(texts[25]);
                }
                drawCursorAtLeft(g, (getWidth() - cursorWidth) / 2, originY + 60 + menuRow * 20);
                break;
            // Records panel: best score and best time for each draw mode, with a time of 999 shown
            // as 0.
            case 10:
                if (dirtyFlags[0])
                {
                    dirtyFlags[0] = false;
                    sprites[7].draw(g);
                    drawCenteredText(g, texts[4], originY + 5, packRgb(255, 255, 255));
                    drawShadowedText(g, texts[1], originX + 15, originY + 30, packRgb(255, 255, 50));
                    drawShadowedText(g, texts[31], originX + 25, originY + 45 + 2, packRgb(255, 255, 255));
                    drawRightAlignedText(g, "" + scores[0], originX + 120 - 20 + 5, originY + 45 + 2, packRgb(255, 255, 255));
                    drawShadowedText(g, texts[32], originX + 25, originY + 60 + 4, packRgb(255, 255, 255));
                    drawRightAlignedText(g, "" + (bestTimes[0] == 999 ? 0 : bestTimes[0]), originX + 120 - 20 + 5, originY + 60 + 4, packRgb(255, 255, 255));
                    drawShadowedText(g, texts[2], originX + 15, originY + 90, packRgb(255, 255, 50));
                    drawShadowedText(g, texts[31], originX + 25, originY + 105 + 2, packRgb(255, 255, 255));
                    drawRightAlignedText(g, "" + scores[1], originX + 120 - 20 + 5, originY + 105 + 2, packRgb(255, 255, 255));
                    drawShadowedText(g, texts[32], originX + 25, originY + 120 + 4, packRgb(255, 255, 255));
                    drawRightAlignedText(g, "" + (bestTimes[1] == 999 ? 0 : bestTimes[1]), originX + 120 - 20 + 5, originY + 120 + 4, packRgb(255, 255, 255));
                }
                break;

            case 4:
                if (dirtyFlags[0])
                {
                    dirtyFlags[0] = false;
                    sprites[7].draw(g);
                    sprites[8].draw(g);

                    drawCursorAtLeft(g, originX + 20, originY + 35 + menuRow * 20);
                    int yellow = packRgb(255, 255, 50);
                    drawCenteredText(g, texts[3], originY + 10, yellow);
                    int white = packRgb(255, 255, 255);
                    drawShadowedText(g, texts[7], originX + 20, originY + 35, white);

                    // Values are right-aligned at originX + 110, and the selected row gets arrows
                    // on both sides of its value.
                    drawRightAlignedText(g, texts[8 + sound], originX + 125 - 15, originY + 35, white);
                    if (menuRow == 0)
                    {
                        drawMarkerForString(g, texts[8 + sound], originX + 125 - 15, originY + 35);
                    }
                    drawShadowedText(g, texts[15], originX + 20, originY + 55, white);


                      // cardBack 0 shows a text label, other values the chosen back image.
                      if (cardBack == 0) {
                        drawRightAlignedText(g, texts[16], originX + 125 - 15, originY + 55, white);
                        if (menuRow == 1) {
                          drawMarkerForString(g, texts[16], originX + 125 - 15, originY + 55);
                        }
                      }
                      else {
                        drawImageAt(g, images[(cardBack - 1)], originX + 125 - 15 - images[(cardBack - 1)].getWidth(), originY + 55);
                        if (menuRow == 1) {
                          drawMarkerForImage(g, images[(cardBack - 1)], originX + 125 - 15, originY + 55);
                        }
                      }

                }
                else {
                 // Outside a full redraw only the two cursors are drawn, 16 pixels per row, with
                 // row 4 placed at 78.
                 int offsetY = menuRow * 16;
                if (4 == menuRow) {
                  offsetY = 78;
                }

                drawCursorAt(g, originX + 16, originY + 10 + offsetY, 3);
                drawCursorAt(g, originX + 98, originY + 10 + offsetY, 2);
                }

                break;
            case 5:
                if (dirtyFlags[0])
                {
                    dirtyFlags[0] = false;
                    sprites[7].draw(g);
                    // The undo entry is bright only while drawPending makes it usable.
                    if (drawPending)
                    {
                        drawCenteredText(g, texts[17], originY + 20, packRgb(255, 255, 255));
                    } else
                    {
                        drawCenteredText(g, texts[17], originY + 20, packRgb(155, 155, 155));
                    }
                    drawCenteredText(g, texts[18], originY + 35 + 3, packRgb(255, 255, 255));
                    drawCenteredText(g, texts[19], originY + 50 + 6, packRgb(255, 255, 255));
                    drawCenteredText(g, texts[20], originY + 65 + 9, packRgb(255, 255, 255));
                    drawCenteredText(g, texts[21], originY + 80 + 12, packRgb(255, 255, 255));
                }
                red -= 6;
                green -= 6;
                blue -= 6;
                for (int i = 0; i < 10; i++)
                {
                    g.setColor(packRgb(red, green, blue));
                    red -= 6;
                    green -= 6;
                    blue -= 6;
                }

                int maxWidth = 0;
                for (int i = 0; i < 5; i++)
                {
                    if (maxWidth < font.stringWidth(texts[17 + i]))
                    {
                        maxWidth = font.stringWidth(texts[17 + i]);
                    }

                }
                // Cursor rows match the text rows at 20, 38, 56, 74 and 92 below originY, 18
                // apart.
                drawCursorAtLeft(g, (getWidth() - maxWidth) / 2 - 5, originY + 20 + menuRow * 18);

                break;
            case 6:
                if (dirtyFlags[0])
                {
                    dirtyFlags[0] = false;
                    sprites[7].draw(g);
                    sprites[8].draw(g);
                    // Draws up to visibleRows lines from scrollOffset with the heading line in
                    // yellow; small arrows at the top and bottom mark hidden lines above or below.
                    for (int i = 0; i < visibleRows; i++)
                    {
                        if (scrollOffset + i < wrappedLines.length)
                        {
                            int color = packRgb(255, 255, 255);
                            if (scrollOffset + i == 0)
                            {
                                color = packRgb(255, 255, 50);
                            }
                            drawShadowedText(g, wrappedLines[scrollOffset + i], 15, 10 + 8 + i * 18, color);
                        }
                    }

                    g.setColor(255, 255, 255);
                    int width = getWidth();
                    if (scrollOffset != 0 && wrappedLines.length > visibleRows)
                    {
                        g.drawLine(width / 2 - 2, 17, width / 2 + 3, 17);
                        g.drawLine(width / 2 - 1, 16, width / 2 + 2, 16);
                        g.drawLine(width / 2, 15, width / 2 + 1, 15);
                    }
                    if (scrollOffset < wrappedLines.length - visibleRows)
                    {
                        g.drawLine(width / 2 - 2, 164, width / 2 + 3, 164);
                        g.drawLine(width / 2 - 1, 165, width / 2 + 2, 165);
                        g.drawLine(width / 2, 166, width / 2 + 1, 166);
                    }
                }
                break;

            case 7:
                if (dirtyFlags[0])
                {
                    sprites[7].draw(g);
                }
                if (wonGame)
                {
                    for (int i = 0; i < 28; i++)
                    {
                        // sine returns -256 to 256, so shifting by 8 gives a ripple of one pixel;
                        // each of the 28 one-pixel strips of the image gets its own phase.
                        int wave = sine(frameCounter % 360 * 30 + 20 * i) >> 8;

                        drawClippedImage(g, images[32],
                                originX + 24,
                                originY + 14 + wave + i - 10,
                                0, i, 80, 1);
                    }

                    if (dirtyFlags[0])
                    {
                        dirtyFlags[0] = false;
                        drawImageAt(g, images[32], originX + 24, originY + 14 - 10);
                        drawShadowedText(g, texts[31], originX + 20, originY + 46 + 3 - 10, packRgb(255, 255, 255));
                        drawRightAlignedText(g, "" + points, originX + 120 - 20 + 5, originY + 46 + 3 - 10, packRgb(255, 255, 255));

                        drawShadowedText(g, texts[32], originX + 20, originY + 60 + 6 - 10, packRgb(255, 255, 255));
                        drawRightAlignedText(g, "" + elapsedSeconds, originX + 120 - 20 + 5, originY + 60 + 6 - 10, packRgb(255, 255, 255));

                            final int timeBonus = (999 - elapsedSeconds) * 10;

                        drawShadowedText(g, texts[33], originX + 20, originY + 74 + 9 - 10, packRgb(255, 255, 255));
                        drawRightAlignedText(g, "" + timeBonus, originX + 120 - 20 + 5, originY + 74 + 9 - 10, packRgb(255, 255, 255));
                        // The first complete draw sets endPhase, so the next confirm press returns
                        // to the title.
                        if (endPhase != 99)
                        {
                            endPhase = 99;
                            setSoftKey(rightSlot, texts[27]);
                        }


                        drawShadowedText(g, texts[34], originX + 20, originY + 90 + 12 - 10, packRgb(255, 255, 255));
                        drawRightAlignedText(g, "" + finalScore, originX + 120 - 20 + 5, originY + 90 + 12 - 10, packRgb(255, 255, 255));
                    }
                    // The new-record line alternates between yellow and white on each frame.
                    if (newBest)
                    {
                        int color;
                        if (frameCounter % 2 == 0)
                        {
                            color = packRgb(255, 255, 50);
                        } else
                        {
                            color = packRgb(255, 255, 255);
                        }
                        drawShadowedText(g, texts[40], centeredX(texts[40]), originY + 103 + 20 - 10, color);
                    }
                    break;
                }

                for (int i = 0; i < 28; i++)
                {
                    // Losing panel: the strips sway by up to loadProgress pixels, e.g. 25 times a
                    // sine of 128 shifted by 8 gives 12. Every second frame the amplitude drops by
                    // one, and at 0 the panel can be dismissed.
                    int wave = sine(frameCounter % 360 * 14 + i * 25) * loadProgress >> 8;

                    drawClippedImage(g, images[33],
                            originX + 36 + wave,originY + 40 + i,
                            0, i, 56, 1);
                }
                if (frameCounter % 2 == 0)
                {
                    if (0 < loadProgress)
                    {
                        loadProgress--;
                        break;
                    }
                    setSoftKey(rightSlot, texts[27]);
                    endPhase = 99;
                }
                break;

            case 8:

                if (dirtyFlags[0])
                {
                    dirtyFlags[0] = false;
                    sprites[7].draw(g);
                    sprites[8].draw(g);
                    drawCenteredText(g, texts[35], originY + 24 + 8 - 10, packRgb(255, 255, 50));
                    drawCenteredText(g, texts[36], originY + 41 + 8 + 2 - 10, packRgb(255, 255, 255));
                    drawCenteredText(g, texts[38], originY + 58 + 8 + 4 - 10, packRgb(255, 255, 255));
                    drawCenteredText(g, texts[39], originY + 75 + 8 + 6 - 10, packRgb(255, 255, 255));
                }
                break;
            // Fixed message panels drawn over the current screen.
            case 11:
                sprites[7].draw(g);
                drawShadowedText(g, "Registering...", centeredX("Registering..."), originY + 60, packRgb(255, 255, 255));
                break;
            case 12:
                sprites[7].draw(g);
                drawShadowedText(g, "Registration completed", centeredX("Registration completed"), originY + 60, packRgb(255, 255, 255));
                break;
            case 19:
                sprites[7].draw(g);
                drawShadowedText(g, "Enable network", originX + 13, originY + 60, packRgb(255, 255, 255));
                drawShadowedText(g, "access", originX + 13, originY + 72, packRgb(255, 255, 255));
                break;
            case 20:
                sprites[7].draw(g);
                drawShadowedText(g, "Connection failed", centeredX("Connection failed"), originY + 60, packRgb(255, 255, 255));
                break;
            case 21:
                sprites[7].draw(g);
                drawShadowedText(g, "Register to ", originX + 13, originY + 60, packRgb(255, 255, 255));
                drawShadowedText(g, "my menu", originX + 13, originY + 72, packRgb(255, 255, 255));
                break;
            default:
        }

    }

    /**
     * Draws the table in layers: the tableau columns flagged dirty, the stock, waste and
     * foundations, then the clock and cursor. With an overlay open it redraws only while both
     * dirtyFlags[0] and the first column's flag are set, as after a full redraw.
     */
    private void drawTable(Graphics graphics)
    {
        int highlight = 0;
        if (dirtyFlags[0])
        {

            if (subState == 0)
            {
                dirtyFlags[0] = false;
            } else if (!dirtyFlags[3])
            {
                return;
            }

            // Won deal: black background, the fixed slot images and every card at its own x and y.
            if (subState == 7 && wonGame) {
                graphics.setColor(packRgb(0, 0, 0));
                graphics.fillRect(0, 0, getWidth(), getHeight());
                drawImageAt(graphics, images[14], columnX[0], 1);
                drawImageAt(graphics, images[18], columnX[1], 1);
                drawImageAt(graphics, images[20], columnX[2] - 2, 1);
                for (int i = 0; i < 4; i++)
                    drawImageAt(graphics, images[(10 + i)], columnX[(3 + i)], 1);
                for (int i = 0; i < 52; i++)
                    drawImageAt(graphics, deck[i].image, deck[i].x, deck[i].y);
                return;
            }

            graphics.setColor(packRgb(17, 116, 152));

            // Clears each dirty column strip by copying the same strip of images[19], or by
            // filling flat colour when useImages is false.
            for (int i = 3; i < 10; i++) {
                if (dirtyFlags[i])
                {
                    if (useImages) {
                         drawClippedImage(graphics, images[19],
                            columnX[(i-3)],0,
                            columnX[(i-3)],0,
                            columnX[(i-3+1)]-columnX[(i-3)],getHeight());
                    }
                    else {
                         graphics.fillRect(columnX[(i-3)],0,columnX[(i-3+1)]-columnX[(i-3)],getHeight());
                    }
                }
            }
            graphics.setColor(packRgb(125, 80, 0));

            graphics.drawLine(0, 19, getWidth(), 19);

            // Spacing is recomputed before the columns are drawn so all of them use the same
            // steps.
            layoutColumns();
            for (int i = 0; i < 7; i++) {
                if (dirtyFlags[i + 3]) {
                  dirtyFlags[(i + 3)] = false;
                  int y = 30;
                  for (int j = tableauStart; j < 21; j++) {
                    // The cursor's y is recorded before the null check, so the empty slot just
                    // below the last card also gets a position.
                    if ((selectedColumn == i) && (selectedRow == j)) {
                      highlight = y;
                    }
                    if (tableau[i][j] == null)
                      break;
                    if (tableau[i][j].faceUp) {
                      drawImageAt(graphics, tableau[i][j].image, columnX[i], y);
                      y += faceUpSpacing;
                    }
                    else {
                      drawImageAt(graphics, cardBackImage, columnX[i], y);
                      y += faceDownSpacing;
                    }

                  }

                  // Held cards are drawn in the cursor column below its last card, shifted 3
                  // pixels right and faceUpSpacing apart.
                  if ((selectedRow != 0) && (heldCount != 0) && (i == selectedColumn)) {
                    int downCount = 0;
                    int upCount = 0;
                    for (int row = tableauStart; (row < 21) && (tableau[selectedColumn][row] != null); row++) {
                      if (tableau[selectedColumn][row].faceUp)
                        upCount++;
                      else {
                        downCount++;
                      }

                    }

                    y = 30 + upCount * faceUpSpacing + downCount * faceDownSpacing;

                    for (int j = selectedRow; j < 21; j++) {
                      if (heldCount > j - selectedRow) {
                        drawImageAt(graphics, heldCards[(j - selectedRow)].image, columnX[i] + 3, y);
                      }
                      y += faceUpSpacing;
                    } } }
            }
            int lastStock;

            for (lastStock =  stockPile.length - 1; (lastStock >= 0) && (stockPile[lastStock].used); lastStock--) {
            }
            // The stock slot shows images[14 + stockFaceIndex] when the waste shows the last
            // unused card or is empty with stockFaceIndex 0; otherwise it shows the chosen card
            // back.
            if ((wasteSelected == lastStock) || ((wasteSelected == -1) && (stockFaceIndex == 0))) {
              drawImageAt(graphics, images[(14 + stockFaceIndex)], columnX[0], 1);
            }
            else
              drawImageAt(graphics, cardBackImage, columnX[0], 1);
            if (wasteSelected == -1) {
              drawImageAt(graphics, images[18], columnX[1], 1);
            }
            else {
              drawImageAt(graphics, stockPile[wasteSelected].image, columnX[1], 1);
            }

            // An empty foundation shows a placeholder image for its suit, others their top card.
            for (int i = 0; i < 4; i++) {
              if (foundationCounts[i] == 0) {
                drawImageAt(graphics, images[(10 + i)], columnX[(3 + i)], 1);
              }
              else {
                drawImageAt(graphics, foundations[i][(foundationCounts[i] - 1)].image, columnX[(3 + i)], 1);
              }
            }
            highlightY = highlight;
        }




        // Runs on every frame during play, or when an overlay asks for a redraw.
        if ((subState == 0) || ((subState != 0) && (dirtyFlags[0]))) {
          drawImageAt(graphics, images[20], columnX[2] - 2, 1);

          int time = elapsedSeconds;
          if (time < 0) time = 0;

          // Digit images start at index 21. elapsedSeconds is at most 999, so each digit is 0 to 9.
          int hundreds = time / 100;
          int rest = time - hundreds * 100;
          final int tens = rest / 10;
          final int ones = rest - tens * 10;

          // Example: 407 seconds gives hundreds 4, rest 7, tens 0 and ones 7, drawn 5 pixels
          // apart.
          drawImageAt(graphics, images[(21 + hundreds)], columnX[2] + 5, 1 + 14);
          drawImageAt(graphics, images[(21 + tens)], columnX[2] + 5 + 5,1 + 14);
          drawImageAt(graphics, images[(21 + ones)], columnX[2] + 5 + 5 + 5,1 + 14);

          // The cursor image is images[9] with an empty hand and images[8] while holding; on the
          // top line the held card is drawn on the selected slot.
          if (selectedRow == 0) {
            if (heldCount != 0)
              drawImageAt(graphics, heldCards[0].image, columnX[selectedColumn] + 2, 1);
            if (heldCount == 0)
              drawImageAt(graphics, images[9], columnX[selectedColumn] + 20, 1);
            else
              drawImageAt(graphics, images[8], columnX[selectedColumn] + 20, 1);
          }
          else if (heldCount == 0)
            drawImageAt(graphics, images[9], columnX[selectedColumn] + 20, highlightY);
          else {
            drawImageAt(graphics, images[8], columnX[selectedColumn] + 20, highlightY);
          }

          // Garbage collection is requested on each frame while the clock stands on a multiple of
          // 50.
          if (elapsedSeconds % 50 == 0)
              System.gc();

        }

     }

    private void drawCursorAt(Graphics graphics, int x, int y, int style)
    {
        drawImageAt(graphics, images[34], x, y + 5);
    }

    private void drawCursorAtLeft(Graphics graphics, int x, int y)
    {
        drawImageAt(graphics, images[34], x - 12, y + 5);
    }

    /**
     * Draws two small triangles pointing outward around a right-aligned value that ends at x and
     * is width pixels wide: one 4 to 6 pixels left of its start, one 3 to 5 pixels right of x.
     */
    private void drawScrollMarker(Graphics graphics, int width, int x, int y)
    {
        graphics.setColor(255, 255, 255);
        graphics.drawLine(x - width - 6, y + 5 + 5, x - width - 6, y + 6 + 5);
        graphics.drawLine(x - width - 5, y + 4 + 5, x - width - 5, y + 7 + 5);
        graphics.drawLine(x - width - 4, y + 3 + 5, x - width - 4, y + 8 + 5);
        graphics.drawLine(x + 5, y + 5 + 5, x + 5, y + 6 + 5);
        graphics.drawLine(x + 4, y + 4 + 5, x + 4, y + 7 + 5);
        graphics.drawLine(x + 3, y + 3 + 5, x + 3, y + 8 + 5);
    }

    private void drawMarkerForString(Graphics graphics, String s, int x, int y)
    {
        drawScrollMarker(graphics, font.stringWidth(s), x, y);
    }

    /**
     * One extra pixel of width leaves a gap between the left arrow and the image.
     */
    private void drawMarkerForImage(Graphics graphics, Image image, int x, int y)
    {
        drawScrollMarker(graphics, image.getWidth() + 1, x, y);
    }

    /**
     * Greedy word wrap: words separated by single spaces join the current line while
     * font.stringWidth stays within maxWidth. The result holds texts[19] plus a colon at index 0
     * and the wrapped lines from index 1.
     */
    public String[] wrapText(String s, int maxWidth)
    {
        int start = 0;
        String line = "";
        String word = "";
        int length = s.length();
        Vector vector = new Vector();
        int space;
        while ((space = s.indexOf(" ", start)) != -1)
        {
            word = s.substring(start, space);
            // The width test includes the joining space even for the first word of a line.
            if (font.stringWidth(line + " " + word) > maxWidth)
            {

                vector.addElement(line);
                line = word;
            } else
            {
                // The first word of the text is added without a leading space.
                line = line + (start == 0 ? "" : " ") + word;
            }
            start = space + 1;
        }
        // The text after the last space is handled separately, joined to the current line with a
        // space or put on its own line when it is not blank.
        word = s.substring(start, length);
        if (font.stringWidth(line + " " + word) > maxWidth)
        {
            vector.addElement(line);
            if ((word != null) && (word.trim().length() != 0))
            {
                vector.addElement(word);
            }
        } else
        {
            vector.addElement(line + " " + word);
        }
        // One extra slot at the front holds the heading.
        final String[] lines = new String[vector.size() + 1];
        for (int i = 0; i < vector.size(); i++)
        {
            lines[i + 1] = (String) vector.elementAt(i);
        }
        lines[0] = texts[19] + ":";
        return lines;
    }

    /**
     * Switches screens: resets menu positions, subState and both soft keys, runs the set-up for
     * the target, then forces a full redraw.
     */
    private void changeScreen(int newScreen) {
        menuSelection = 0;
        menuRow = 0;
        subState = 0;
        setSoftKey(rightSlot, null);
        setSoftKey(leftSlot, null);
        switch (newScreen)
        {
            // New deal with the current drawSize.
            case 5:
                playSound(4, 1);
                screen = 5;
                Random random = new Random();
                tableauStart = 1;
                selectedColumn = 0;
                selectedRow = 0;
                drawPending = false;
                wonGame = false;
                heldCount = 0;
                // stockFaceIndex starts at 3; wasteSelected is borrowed below as a running index
                // into the shuffled deck.
                stockFaceIndex = 3;
                points = 0;
                finalScore = 0;
                endPhase = 0;
                newBest = false;

                for (int i = 0; i < 7; i++) {
                  for (int j = 0; j < 21; j++) {
                      tableau[i][j]=null;
                  }
                }
                for (int i = 0; i < 4; i++) {
                  foundationCounts[i] = 0;
                }
                // random.nextInt() & 0x7 gives 0 to 7, the same images that cardBack values 1 to 8
                // select.
                if (cardBack == 0) {
                  cardBackImage = images[(random.nextInt() & 0x7)];
                }
                else
                {
                  cardBackImage = images[(cardBack - 1)];
                }

                for (int j = 0; j < 52; j++) {
                  deck[j].used = false;
                }
                // 52 passes, each swapping every position with a random one.
                for (int j = 0; j < 52; j++) {
                  for (int i = 0; i < 52; i++) {
                      // (nextInt & 0x7F) is 0 to 127, and times 52 divided by 128 gives 0 to 51;
                      // e.g. 127 gives 6604 / 128 = 51.
                      int swap = (random.nextInt() & 0x7F) * 52 / 128;
                      Card tempCard = deck[i];
                      deck[i] = deck[swap];
                      deck[swap] = tempCard;
                  }
                }
                // Column k receives k + 1 cards in rows 1 to k + 1 with only the last one face up,
                // 28 cards in all.
                wasteSelected = 0;
                for (int k = 0; k < 7; k++) {
                  for (int j = 1; j <= k + 1; j++) {
                    tableau[k][j]=deck[wasteSelected];

                    wasteSelected++;
                    if (j == k + 1)
                      tableau[k][j].faceUp = true;
                    else
                      tableau[k][j].faceUp = false;
                  }
                }
                // The other 24 cards form the stock in deck order, all face up, and the waste
                // starts empty.
                stockCount = 52 - wasteSelected;
                stockPile = new Card[stockCount];
                for (int j = 0; j < stockCount; j++) {
                  stockPile[j]=deck[wasteSelected];
                  wasteSelected += 1;
                  stockPile[j].faceUp = true;
                }
                wasteSelected = -1;

                for (int k = 0; k < 4; k++) {
                  foundationCounts[k] = 0;
                  for (int j = 0; j < 13; j++)
                    foundations[k][j] = null;
                }
                needsRedraw = true;

                for (int i = 0; i < 10; i++)
                {
                    dirtyFlags[i] = true;
                }

                // -1 so that the timer's first tick shows 0.
                elapsedSeconds = -1;
                this.repaint();
                this.serviceRepaints();
                setSoftKey(rightSlot, texts[12]);
                setSoftKey(leftSlot, texts[26]);
                inPlay = true;
                playSound(0, 30000);
                break;

            // Losing end panel: no win flag, and loadProgress 25 becomes the wave amplitude that
            // counts down.
            case 7:
                inPlay = false;
                wonGame = false;
                endPhase = 0;
                subState = 7;
                if (points < -9999)
                {
                    points = -9999;
                }

                sprites[7].show(originX + 8, originY + 30, 112, 50);
                setSoftKey(rightSlot, texts[27]);
                setSoftKey(leftSlot, null);
                frameCounter = 0;
                loadProgress = 25;
                break;
            // Title: the deal is dropped, every sprite hidden and the rank indices refreshed from
            // scores.
            case 2:
                screen = 3;
                playSound(-1, 1);
                setSoftKey(rightSlot, texts[5]);
                setSoftKey(leftSlot, texts[6]);
                stockPile = null;
                for (int i = 0; i < 10; i++)
                {
                    sprites[i].hide();
                }
                updateRankIndices();
                break;

            // One-time set-up run by gameLoop before anything else.
            case 99:
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                // Centres a 128 by 128 area; on a 176 by 208 canvas, originX is 24 and originY is
                // 40.
                originX = (getWidth() - 128) / 2;
                originY = (getHeight() - 128) / 2;
                ConfigLoader configLoader = null;
                try
                {
                    // The first two letters of the platform locale, lowercased, pick
                    // /data/text__xx.txt; a missing or short locale uses en, and a failed load
                    // falls back to /data/text.txt.
                    locale = System.getProperty("microedition.locale");
                    if (locale == null || locale.length() < 2)
                    {
                        locale = "en";
                    } else
                    {
                        locale = locale.substring(0, 2);
                        locale = locale.toLowerCase();
                    }

                    configLoader = new ConfigLoader(midlet, "/data/text__" + locale + ".txt");
                } catch (Exception e2)
                {
                    try
                    {
                        locale = "text";
                        configLoader = new ConfigLoader(midlet, "/data/" + locale + ".txt");
                    } catch (Exception e)
                    {
                        System.out.println("resources not found.");
                        midlet.quit();
                    }
                }
                texts = configLoader.getSection("game");

                // Wrapped once here, since the font and texts stay fixed from now on.
                wrappedLines = wrapText(texts[22], 140);
                screen = 1;
                resumeIndex = 0;
                resumeCount = 0;
                frameCounter = 0;
                // These arrays are created only here, so every other screen change and the
                // persistence code depend on this case having run first.
                this.dirtyFlags = new boolean[10];
                scores = new int[2];
                bestTimes = new int[2];
                // 999 marks that no best time exists yet.
                bestTimes[1] = (bestTimes[0] = 999);
                rankIndices = new byte[2];
                sprites = new GradientBox[10];
                for (int i = 0; i < 10; i++)
                {
                    sprites[i] = new GradientBox();
                }
                drawSize = 0;
                rankIndices[0] = 0;
                rankIndices[1] = 0;
                autoFlip = true;
                useImages = true;

                // spread the columns over the extra screen width beyond 128 pixels
                int extra = getWidth() - 128;
                // Spreads the extra width over the columns. Example: a 176-pixel canvas gives
                // extra 48, moving column 1 from 19 to 25 and column 6 from 109 to 150, with the
                // right edge at 176.
                for (int i = 0; i < 7; i++) {
                  if (i != 0)
                      columnX[i] += extra * i / 7;
                }
                columnX[7] = getWidth();
                delayTimer = 20;
                // Starts the clock thread; it counts only while inPlay is set.
                startTimer();
                break;

        }
        needsRedraw = true;
        for (int i = 0; i < 10; i++)
        {
            dirtyFlags[i] = true;
        }
        System.gc();
    }

    private int centeredX(String text) {
        return (getWidth() - font.stringWidth(text)) / 2;
    }

    /**
     * Draws the text in dark grey one pixel right and down, then in the given colour at the
     * position.
     */
    private void drawShadowedText(Graphics graphics, final String text, int x, int y, final int color) {
      graphics.setColor(packRgb(64, 64, 64));
      drawTextAt(graphics, text, x + 1, y + 1);
      graphics.setColor(color);
      drawTextAt(graphics, text, x, y);
    }

    private void drawCenteredText(Graphics graphics, final String text, final int y, final int color) {
    drawShadowedText(graphics, text, (getWidth() - font.stringWidth(text)) / 2, y, color);
    }

    private void drawRightAlignedText(Graphics graphics, final String text, final int x, final int y, final int color) {
    drawShadowedText(graphics, text, x - font.stringWidth(text), y, color);
    }

    /**
     * Draws a grey frame with cut corners and a dark inner track, then fills progress pixels from
     * the left in three light blue bands, brighter toward the centre.
     */
    private void drawProgressBar(Graphics graphics, int x, final int y, final int width, final int height, final int progress) {
    final int band = (height - 2) / 2;
    final int core = band / 3;
    graphics.setColor(packRgb(200, 200, 200));
    graphics.fillRect(x + 1, y, width - 2, height);
    graphics.fillRect(x, y + 1, width, height - 2);
    graphics.setColor(packRgb(255, 255, 255));
    graphics.fillRect(x, y + (height - band) / 2 + 1, width - 2, band - 2);
    graphics.setColor(packRgb(60, 60, 60));
    graphics.fillRect(x + 2, y + 1, width - 4, height - 2);
    graphics.setColor(packRgb(128, 128, 255));
    graphics.fillRect(x + 2, y + 1, progress, height - 2);
    graphics.setColor(packRgb(152, 152, 255));
    graphics.fillRect(x + 2, y + (height - band) / 2 + 1, progress, band);
    graphics.setColor(packRgb(182, 182, 255));
    graphics.fillRect(x + 2, y + (height - core) / 2 + 1, progress, core);
    }

    /**
     * Mode 99 resets settings and records to defaults, mode 0 loads them and mode 1 saves them;
     * any other mode does nothing. Integers are stored as decimal text, booleans and bytes as one
     * byte.
     */
    private void persistData(final int mode) {
        try {
            if (mode == 99) {
                gamesPlayed = 0;
                settingsFlag = true;
                autoFlip = true;
                useImages = true;
                sound = 1;
                level = 1;
                cardBack = 0;
                scores[0] = (scores[1] = 0);
                bestTimes[0] = (bestTimes[1] = 999);
            } else if (mode == 0) {
                // Each read opens and closes the store; the first failing read throws and leaves
                // the later fields as they were.
                final RecordStoreAccess recordStoreAccess = new RecordStoreAccess();
                gamesPlayed = recordStoreAccess.readInt(1);
                settingsFlag = recordStoreAccess.readBoolean(2);
                autoFlip = recordStoreAccess.readBoolean(3);
                // useImages and level are not read back; they are set to fixed values, while
                // records 4 and 6 are still written on save.
                useImages = true;
                sound = recordStoreAccess.readByte(5);
                level = 1;
                cardBack = recordStoreAccess.readInt(7);
                scores[0] = recordStoreAccess.readInt(8);
                scores[1] = recordStoreAccess.readInt(9);
                bestTimes[0] = recordStoreAccess.readInt(10);
                bestTimes[1] = recordStoreAccess.readInt(11);
                sfxOn = recordStoreAccess.readBoolean(12);
                musicOn = recordStoreAccess.readBoolean(13);
            } else if (mode == 1) {
                final RecordStoreAccess recordStoreAccess = new RecordStoreAccess();
                // Pads the store with placeholder records so that the ids written below exist
                // before setRecord replaces them.
                recordStoreAccess.ensureSlot(15);
                recordStoreAccess.writeInt(1, gamesPlayed);
                recordStoreAccess.writeBoolean(2, settingsFlag);
                recordStoreAccess.writeBoolean(3, autoFlip);
                recordStoreAccess.writeBoolean(4, useImages);
                recordStoreAccess.writeByte(5, sound);
                recordStoreAccess.writeInt(6, level);
                recordStoreAccess.writeInt(7, cardBack);
                recordStoreAccess.writeInt(8, scores[0]);
                recordStoreAccess.writeInt(9, scores[1]);
                recordStoreAccess.writeInt(10, bestTimes[0]);
                recordStoreAccess.writeInt(11, bestTimes[1]);
                recordStoreAccess.writeBoolean(12, sfxOn);
                recordStoreAccess.writeBoolean(13, musicOn);
            }
        } catch (Exception ex) {
            System.out.println("error at MainDataAccess()");
            ex.printStackTrace();
        }
        System.gc();
    }

    /**
     * Sets screen 2, the state loadImages checks before loading.
     */
    private void beginLoading() {
        screen = 2;
        System.gc();
    }

    /**
     * Loads the title and background images and images 0 to 86 from /images, then builds deck,
     * images and the table arrays; the full array is also returned.
     */
    private Image[] loadImages() {
        Image[] loadedImages = new Image[87];
        if (screen == 2) {
            try {
                titleImage = Image.createImage("/images/83.png");
                backgroundImage = Image.createImage("/images/71.png");

                loadProgress = 0;
                for (int i = 0; i < 87; i++) {
                    loadedImages[i] = Image.createImage("/images/" + i + ".png");
                    // Every second image advances progress and repaints, 44 steps in all.
                    if (i % 2 == 0) {
                        frameCounter++;
                        loadProgress++;
                        repaint();
                        serviceRepaints();
                    }
                }

                // the first 52 images are the card faces, in suit order
                deck = new Card[52];
                int index = 0;
                // Files 0 to 51 become the deck: spades, hearts, clubs, diamonds, each from ace
                // (rank 1) to king (13).
                for (int i = 1; i <= 13; i++) {
                    deck[index] = new Card(Card.SPADE, i, loadedImages[index]);
                    index++;
                }
                for (int i = 1; i <= 13; i++) {
                    deck[index] = new Card(Card.HEART, i, loadedImages[index]);
                    index++;
                }
                for (int i = 1; i <= 13; i++) {
                    deck[index] = new Card(Card.CLUB, i, loadedImages[index]);
                    index++;
                }
                for (int i = 1; i <= 13; i++) {
                    deck[index] = new Card(Card.DIAMOND, i, loadedImages[index]);
                    index++;
                }
                // The remaining 35 images are shifted down, so images[k] is file 52 + k.
                images = new Image[loadedImages.length - 52];
                int length = images.length;
                for (int i = 0; i < length; i++) {
                    images[i] = loadedImages[52 + i];
                }

                // Table arrays sized for seven 21-slot columns, a 13-card hand and four 13-card
                // foundations.
                tableau = new Card[7][21];
                heldCards = new Card[13];
                foundations = new Card[4][13];
                foundationCounts = new int[4];
                frameCounter = 0;
                // Screen 3 is set only after everything has loaded; on an exception the screen
                // stays at 2.
                screen = 3;
            } catch (Exception ex) {
                System.out.println("error in LoadResource()");
                ex.printStackTrace();
            }
        }
        System.gc();
        return loadedImages;
    }

    /**
     * Plays a tune by id when sound is on. Ids that reach the players first stop all three, so at
     * most one tune plays at a time.
     */
    private void playSound(final int id, final int count) {
        try {
            if (sound == 0) {
                return;
            }
            // Only ids 1, 2 and 4 reach the players. Every other call is silent, and sound 0
            // mutes everything.
            if (id != 1 && id != 2 && id != 4) {
                return;
            }
            try {
                idlePlayer.stop();
            } catch (Exception ex2) {
            }
            try {
                menuPlayer.stop();
            } catch (Exception ex3) {
            }
            try {
                gamePlayer.stop();
            } catch (Exception ex4) {
            }
            // id 1 only stops the players; 2 plays the menu tune and 4 the game tune, each
            // created, realized and prefetched on first use from /sound/<id>.mid and reused
            // afterwards.
            if (id != 1) {
                if (id == 2) {
                    if (menuPlayer == null) {
                        menuPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/" + id + ".mid"), "audio/midi");
                        menuPlayer.realize();
                        menuPlayer.prefetch();
                    }
                    menuPlayer.start();
                } else if (id == 4) {
                    if (gamePlayer == null) {
                        gamePlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/" + id + ".mid"), "audio/midi");
                        gamePlayer.realize();
                        gamePlayer.prefetch();
                    }
                    gamePlayer.start();
                }
            }
        } catch (Exception ex) {
        }
    }

    public void onPause()
    {
    }

    public void playEffect(int duration)
    {
        playSound(5, 0);
    }

    // sine of 0..90 degrees scaled by 256
    private static int[] sineTable = {
        0, 4, 8, 13, 17, 22, 26, 31, 35, 40,
        44, 48, 53, 57, 61, 66, 70, 74,
        79, 83, 87, 91, 95, 100, 104, 108,
        112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174,
        177, 181, 184, 187, 190, 193, 196,
        198, 201, 204, 207, 209, 212, 214, 217,
        219, 221, 223, 226, 228, 230, 232, 233, 235, 237, 238, 240, 242, 243, 244,
        246, 247, 248, 249, 250, 251,
        252, 252, 253, 254, 254, 255, 255, 255, 255, 255, 256
    };

    /**
     * Integer sine scaled by 256 for any whole-degree angle.
     */
    private final int sine(int angle)
    {
        if (angle >= 360)
        {
            angle %= 360;
        }
        // Negative angles map into 0 to 359; e.g. -30 gives 330 and -400 gives 360 + 360 - 400 =
        // 320.
        if (angle < 0)
        {
            angle = 360 + 360 * (angle / -360) + angle;
        }
        // 0 to 180 reads the table directly, folding 91 to 180 back onto 89 to 0.
        if (angle <= 180)
        {
            if (angle > 90)
            {
                angle = 180 - angle;
            }
            return sineTable[angle];
        }
        // 181 to 359 uses the mirrored angle with a minus sign; e.g. 200 gives 160, folded to 20,
        // so the result is -87.
        int mirrored = 360 - angle;
        if (mirrored > 90)
        {
            mirrored = 180 - mirrored;
        }
        return -sineTable[mirrored];
    }

    /**
     * Skips a null image, so a missing image draws nothing.
     */
    public void drawImageAt(Graphics graphics, Image image, int x, int y)
    {
        if (image != null)
        {
            graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the width by height region at srcX, srcY of image so that it appears at x, y, by
     * clipping to the target and shifting the image; the clip is reset to the whole canvas
     * afterwards.
     */
    public void drawClippedImage(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height)
    {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public void drawTextAt(Graphics graphics, String text, int x, int y)
    {
        if (text != null)
        {
            graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
       }
    }


    /**
     * Key-value access to the record store named klondike, one value per record id. Every call
     * opens the store, creating it if absent, and closes it again, so nothing stays open between
     * calls.
     */
    private class RecordStoreAccess
    {

        public final String storeName;

        /**
         * Replaces the record with the given id, first padding the store when the id lies beyond
         * the next record id; failures are printed and the store closed.
         */
        public void writeRecord(int id, byte[] data)
        {
            RecordStore recordStore = null;
            try
            {
                recordStore = RecordStore.openRecordStore(storeName, true);
                if (id > recordStore.getNextRecordID())
                {
                    ensureRecords(recordStore, id);
                }
                recordStore.setRecord(id, data, 0, data.length);
                recordStore.closeRecordStore();
            } catch (Exception ex)
            {
                ex.printStackTrace();
                try
                {
                    recordStore.closeRecordStore();
                } catch (Exception ex2)
                {
                }
            }
        }

        public void writeByte(int id, byte b)
        {
            byte[] data = new byte[1];
            data[0] = b;
            writeRecord(id, data);
        }

        public void writeInt(int id, int value)
        {
            writeString(id, Integer.toString(value));
        }

        public void writeString(int id, String s)
        {
            writeRecord(id, s.getBytes());
        }

        public void writeBoolean(int id, boolean b)
        {
            writeByte(id, b ? (byte) 1 : (byte) 0);
        }

        public byte[] readRecord(int id)
        {
            RecordStore recordStore = null;
            try
            {
                recordStore = RecordStore.openRecordStore(storeName, true);
                byte[] data = recordStore.getRecord(id);
                recordStore.closeRecordStore();
                return data;
            } catch (Exception ex)
            {
                ex.printStackTrace();
                try
                {
                    recordStore.closeRecordStore();
                } catch (Exception ex2)
                {
                }
                // Returns null on any failure; the typed readers then throw, which persistData
                // catches.
                return null;
            }
        }

        public String readString(int id)
        {
            return new String(readRecord(id));
        }

        public byte readByte(int id)
        {
            return readRecord(id)[0];
        }

        /**
         * Parses the decimal text that writeInt stores.
         */
        public int readInt(int id)
        {
            return Integer.parseInt(readString(id));
        }

        /**
         * True only for a stored byte of 1, matching writeBoolean.
         */
        public boolean readBoolean(int id)
        {
            return readRecord(id)[0] == 1;
        }

        /**
         * Pads the store up to id without writing any value; failures are ignored.
         */
        public void ensureSlot(int id)
        {
            RecordStore recordStore = null;
            try
            {
                recordStore = RecordStore.openRecordStore(storeName, true);
                if (id > recordStore.getNextRecordID())
                {
                    ensureRecords(recordStore, id);
                }
                recordStore.closeRecordStore();
            } catch (Exception ex)
            {
                try
                {
                    recordStore.closeRecordStore();
                } catch (Exception ex2)
                {
                }
            }
        }

        // pads the store with one-byte records up to the given id
        public void ensureRecords(RecordStore rs, int nextId)
        {
            try
            {
                byte[] zero = new byte[1];
                // Example: with next id 1 and nextId 15, the loop adds 15 one-byte records, ids 1
                // to 15.
                int id = rs.getNextRecordID();
                while (nextId >= id++)
                {
                    rs.addRecord(zero, 0, zero.length);
                }
                return;
            } catch (Exception ex)
            {
            }
        }

        private RecordStoreAccess()
        {
            storeName = "klondike";
        }
    }
}
