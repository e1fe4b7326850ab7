import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftPZSF extends MIDlet {
    static GloftPZSF instance;
    static c game = null;

    public GloftPZSF() {
        instance = this;
    }

    @Override
    public void startApp() {
        // startApp runs again on every resume, so the game is created only on the first call.
        if (game == null) {
            game = new c(this, Display.getDisplay(this));
            game.e();
        }
    }

    @Override
    public void pauseApp() {
        game.a();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        game.f();
    }
}
