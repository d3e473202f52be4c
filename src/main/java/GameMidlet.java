/*
 * Ties the MIDlet lifecycle to one GameCanvas. The first startApp builds the canvas, makes it
 * current and runs it on a new thread. Later starts, pauses and destruction are passed on to the
 * canvas's show, hide and stop hooks.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameCanvas game;
    public static GameMidlet instance;
    public static Thread gameThread;

    public GameMidlet() {
        instance = this;
    }

    public final void startApp() {
        // game is never cleared here, so every start after the first, such as a resume after
        // pauseApp, takes the else branch and starts no second thread.
        if (game == null) {
            game = new GameCanvas(Display.getDisplay(instance));
            Display.getDisplay(instance).setCurrent(game);
            gameThread = new Thread(game);
            gameThread.start();
        } else {
            // Setting the canvas that is already current would hide it again after this show.
            if (Display.getDisplay(instance).getCurrent() != game) Display.getDisplay(instance).setCurrent(game);
            game.showNotify();
            GameCanvas.touchTimer();
        }
    }

    public final void pauseApp() {
        if (game != null) {
            game.hideNotify();
        }
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            GameCanvas.stopLoop();
        }
    }

    public static final void exitApp() {
        try {
            instance.destroyApp(true);
            instance.notifyDestroyed();
        } catch (Exception ex) {
        }
    }
}
