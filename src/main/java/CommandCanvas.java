/*
 * A canvas base class that turns key presses and soft key commands into one bitmask, keyState, and
 * reports each change to the onKeyAction hook that subclasses override. Subclasses draw into the
 * static buffer image, which paint copies to the screen. setSoftKey puts labelled Commands on the
 * two soft keys. commandAction marks a soft key as pressed, and the next takeKeyState call clears
 * that bit and reports it as released. Direction, fire and number bits set by keyPressed stay set
 * until clearKeyState is called.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class CommandCanvas extends Canvas implements CommandListener {
    // Soft key slot identifiers accepted by setSoftKey.
    public final int rightSlot = 0;

    public final int leftSlot = 1;

    // Shared off-screen image that paint() draws.
    public static Image buffer = null;

    // key pressed states
    private int keyState;

    // whether the listener has been set yet or not
    private boolean listenerSet;

    // the commands that are on the left/right soft keys
    public Command leftCommand, rightCommand;

    public CommandCanvas() {
        // The buffer is static, so only the first canvas creates it, sized to that canvas. Every
        // later instance draws into the same image.
        if (buffer == null) {
            buffer = Image.createImage(getWidth(), getHeight());
        }
    }

    // Sets the label of a soft key command. The slot is one of rightSlot or
    // leftSlot; a null or empty label removes the command.
    public final void setSoftKey(int which, String label) {
        // Registering this canvas as its own listener routes soft key presses to commandAction.
        if (!listenerSet) {
            setCommandListener(this);
        }

        // leftSlot drives leftCommand as a BACK command, and rightSlot drives rightCommand as an
        // OK command with higher priority.
        if (which == leftSlot) {
            if (label != null && !label.equals("")) {
                // A Command's label can't be changed. A new label therefore removes the old
                // command and adds a new one, while the same label keeps the existing command.
                if (leftCommand == null) {
                    leftCommand = new Command(label, Command.BACK, 2);
                    this.addCommand(leftCommand);
                } else if (!leftCommand.getLabel().equals(label)) {
                    removeCommand(leftCommand);
                    leftCommand = new Command(label, Command.BACK, 2);
                    addCommand(leftCommand);
                }
            } else {
                // A null or empty label clears the slot, so a later non-empty label builds a fresh
                // command.
                if (leftCommand != null)
                    removeCommand(leftCommand);
                leftCommand = null;
            }
        }

        if (which == rightSlot) {
            if (label != null && !label.equals("")) {
                if (rightCommand == null) {
                    rightCommand = new Command(label, Command.OK, 1);
                    addCommand(rightCommand);
                } else if (!rightCommand.getLabel().equals(label)) {
                    removeCommand(rightCommand);
                    rightCommand = new Command(label, Command.OK, 1);
                    addCommand(rightCommand);
                }
            } else {
                if (rightCommand != null)
                    removeCommand(rightCommand);
                rightCommand = null;
            }
        }
    }

    // Returns the key state. Soft key presses are cleared once read and
    // reported as released.
    public final int takeKeyState() {
        // The snapshot is taken before the soft key bits are cleared, so the caller sees a soft
        // key press exactly once. For example, 0x200020 is returned and 0x20 is left behind.
        int ks = keyState;
        if ((keyState & 0x200000) != 0) {
            keyState &= ~0x200000;
            // Command presses have no release event, so the release of the right soft key (code
            // 21) is reported here. The left soft key is released as code 22 below.
            onKeyAction(1, 21);
        }
        if ((keyState & 0x400000) != 0) {
            keyState &= ~0x400000;
            onKeyAction(1, 22);
        }
        return ks;
    }

    public final void clearKeyState() {
        // This is the only place that clears the direction, fire and number bits, because
        // keyReleased does nothing.
        keyState = 0;
    }

    public void paint(Graphics g) {
        // Draws whatever subclasses last rendered into the shared buffer, anchored at the top-left
        // corner.
        g.drawImage(buffer, 0, 0, Graphics.TOP + Graphics.LEFT);
    }

    public final void keyPressed(int keyCode) {
        // Only presses reach updateKey, so onKeyAction is called here with type 0.
        updateKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
    }

    private void updateKey(int keyCode, boolean state) {
        // Game actions are checked first, so a key mapped to a direction wins over its number. On
        // a device where 2 maps to UP, pressing 2 sets 0x20000 and reports code 17, not 0x4.
        switch (getGameAction(keyCode)) {
        // Each code passed to onKeyAction is the index of the bit it sets. Fire is 0x100000
        // (1<<20, code 20), left is 0x10000 (code 16), a digit n is 1<<n, star is 0x400 (code 10)
        // and pound is 0x800 (code 11).
        case FIRE:
            if (state) {
                keyState |= 0x100000;
                onKeyAction(0, 20);
            } else {
                keyState &= ~0x100000;
                onKeyAction(1, 20);
            }
            return;
        case UP:
            if (state) {
                keyState |= 0x20000;
                onKeyAction(0, 17);
            } else {
                keyState &= ~0x20000;
                onKeyAction(1, 17);
            }
            return;
        case DOWN:
            if (state) {
                keyState |= 0x80000;
                onKeyAction(0, 19);
            } else {
                keyState &= ~0x80000;
                onKeyAction(1, 19);
            }
            return;
        case LEFT:
            if (state) {
                keyState |= 0x10000;
                onKeyAction(0, 16);
            } else {
                keyState &= ~0x10000;
                onKeyAction(1, 16);
            }
            return;
        case RIGHT:
            if (state) {
                keyState |= 0x40000;
                onKeyAction(0, 18);
            } else {
                keyState &= ~0x40000;
                onKeyAction(1, 18);
            }
            return;
        }

        // Not mapped to a direction or fire. So check for 0-9, etc
        switch (keyCode) {
        // A key with neither a game action nor one of these codes falls through both switches and
        // changes nothing.
        case KEY_NUM0:
            if (state) {
                keyState |= 0x1;
                onKeyAction(0, 0);
            } else {
                keyState &= ~0x1;
                onKeyAction(1, 0);
            }
            return;
        case KEY_NUM1:
            if (state) {
                keyState |= 0x2;
                onKeyAction(0, 1);
            } else {
                keyState &= ~0x2;
                onKeyAction(1, 1);
            }
            return;
        case KEY_NUM2:
            if (state) {
                keyState |= 0x4;
                onKeyAction(0, 2);
            } else {
                keyState &= ~0x4;
                onKeyAction(1, 2);
            }
            return;
        case KEY_NUM3:
            if (state) {
                keyState |= 0x8;
                onKeyAction(0, 3);
            } else {
                keyState &= ~0x8;
                onKeyAction(1, 3);
            }
            return;
        case KEY_NUM4:
            if (state) {
                keyState |= 0x10;
                onKeyAction(0, 4);
            } else {
                keyState &= ~0x10;
                onKeyAction(1, 4);
            }
            return;
        case KEY_NUM5:
            if (state) {
                keyState |= 0x20;
                onKeyAction(0, 5);
            } else {
                keyState &= ~0x20;
                onKeyAction(1, 5);
            }
            return;
        case KEY_NUM6:
            if (state) {
                keyState |= 0x40;
                onKeyAction(0, 6);
            } else {
                keyState &= ~0x40;
                onKeyAction(1, 6);
            }
            return;
        case KEY_NUM7:
            if (state) {
                keyState |= 0x80;
                onKeyAction(0, 7);
            } else {
                keyState &= ~0x80;
                onKeyAction(1, 7);
            }
            return;
        case KEY_NUM8:
            if (state) {
                keyState |= 0x100;
                onKeyAction(0, 8);
            } else {
                keyState &= ~0x100;
                onKeyAction(1, 8);
            }
            return;
        case KEY_NUM9:
            if (state) {
                keyState |= 0x200;
                onKeyAction(0, 9);
            } else {
                keyState &= ~0x200;
                onKeyAction(1, 9);
            }
            return;
        case KEY_STAR:
            if (state) {
                keyState |= 0x400;
                onKeyAction(0, 10);
            } else {
                keyState &= ~0x400;
                onKeyAction(1, 10);
            }
            return;
        case KEY_POUND:
            if (state) {
                keyState |= 0x800;
                onKeyAction(0, 11);
            } else {
                keyState &= ~0x800;
                onKeyAction(1, 11);
            }
            return;
        }
    }

    // base function for all kinds of key presses
    // type is: pressed (0) or released (1)
    // this event is never called with repeated
    public void onKeyAction(int type, int keyCode) {
    }

    public final void commandAction(Command cmd, Displayable screen) {
        // Only commands shown on this canvas count. The left soft key sets 0x400000 (code 22) and
        // the right sets 0x200000 (code 21), matching the bits that takeKeyState clears.
        if (screen == this) {
            if (cmd == leftCommand) {
                keyState |= 0x400000;
                onKeyAction(0, 22);
            } else if (cmd == rightCommand) {
                keyState |= 0x200000;
                onKeyAction(0, 21);
            }
        }
    }

    // packs a RGB triple into a 24bit RGB value
    public int packRgb(int r, int g, int b) {
        // Each channel is masked to 8 bits before shifting. For example, (255, 128, 0) gives
        // 0xFF8000, and a channel of 256 becomes 0.
        return ((r & 0xff) << 16) + ((g & 0xff) << 8) + ((b & 0xff));
    }
}
