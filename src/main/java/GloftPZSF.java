/*
 * MIDlet entry point: the first startApp builds one shared GameCanvas and starts it, and the pause
 * and destroy callbacks are passed on to that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftPZSF extends MIDlet {
    static GloftPZSF instance;
    static GameCanvas game = null;

    public GloftPZSF() {
        instance = this;
    }

    @Override
    public void startApp() {
        // startApp runs again on resume after a pause, so this check keeps the existing canvas
        // instead of restarting the game.
        if (game == null) {
            game = new GameCanvas(this, Display.getDisplay(this));
            game.startGame();
        }
    }

    @Override
    public void pauseApp() {
        game.pauseGame();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        game.requestExit();
    }
}
