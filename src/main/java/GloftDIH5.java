/*
 * MIDlet entry point that builds a single GameManager with this MIDlet's Display on the first
 * startApp, starts its thread, and asks it to draw a frame on every start or resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftDIH5 extends MIDlet {

    public static GloftDIH5 instance;
    private static GameManager gameCore;

    public GloftDIH5() {
        instance = this;
    }

    public final void startApp() {
        // Because gameCore is static and checked for null, resuming after pauseApp reuses the
        // existing manager instead of starting a second thread.
        if (gameCore == null) {
            gameCore = new GameManager(this, Display.getDisplay(this));
            gameCore.startThread();
        }
        gameCore.drawFrame();
    }

    public final void pauseApp() {
        GameManager.initSound();
    }

    public final void destroyApp(boolean unconditional) {
        GameManager.stopAll();
        if (gameCore != null) GameManager.clipCount = -1;
    }
}
