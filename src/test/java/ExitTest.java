/*
 * Presses the title's left soft key, Exit, and waits until the emulator no longer runs a Klondike
 * MIDlet and the canvas's thread has stopped.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends KlondikeHarness {
    @Test
    public void exitOnTheTitleEndsTheMidlet() {
        canvas.commandAction(canvas.leftCommand, canvas);
        await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Klondike));
        await(() -> !((Thread) get("thread")).isAlive());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Klondike);
    }
}
