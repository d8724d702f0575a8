/*
 * The game's MIDlet creates the canvas on the first startApp, shows it and starts the game. The
 * static flag stops a resume after pause from rebuilding the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point for the game.
 */
public class Klondike extends MIDlet {

    public KlondikeCanvas klondikeCanvas = null;

    public static boolean midletStarted = false;

    public void startApp() {
        if (!midletStarted) {
            midletStarted = true;
            klondikeCanvas = new KlondikeCanvas();
            Display.getDisplay(this).setCurrent(klondikeCanvas);
            klondikeCanvas.startGame(this);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        quit();
    }

    public void quit() {
        // Tells the platform the MIDlet is done; destroyApp also routes through here.
        notifyDestroyed();
    }
}
