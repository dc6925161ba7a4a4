import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * The menus of the running game, one MIDlet start in headless MicroEmulator walked in order with
 * GameRunTest's helpers: the extras portal.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRunTest {

    static final int FIRE = GameRunTest.FIRE, BACK = GameRunTest.RIGHT_SOFT;

    @BeforeClass
    public static void startMidlet() throws Exception {
        GameRunTest.startMidlet();
        toMainMenu();
    }

    @AfterClass
    public static void stopMidlet() throws Exception {
        stop();
    }

    @Test
    public void a_extrasEntryOpensPortalScreenAndBackReturns() throws Exception {
        assertEquals("last main menu entry", 35, menuItem(4));
        GameRunTest.tap(160, 195); // Extras row
        GameRunTest.awaitPhase(25, 5000);
        assertEquals("the stand-in shows string 9", "#9", GameRunTest.get("MessageScreen.message"));
        GameRunTest.key(BACK);
        GameRunTest.awaitPhase(6, 5000);
    }

    static void toMainMenu() throws Exception {
        GameRunTest.awaitPhase(5, 60000);
        GameRunTest.key(FIRE);
        GameRunTest.awaitPhase(6, 5000);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits up to five seconds for check to hold. */
    static void await(String what, Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !check.holds(); Thread.sleep(50))
            if (System.currentTimeMillis() > end)
                fail(what + " not seen in 5000 ms");
    }

    static int menuItem(int i) throws Exception {
        return ((int[]) GameRunTest.get("GameManager.itemCodes"))[i];
    }

    /**
     * Ends the MIDlet and waits for the host to take it down: when the game's loop ends it calls
     * notifyDestroyed, and the host then shows its launcher.
     */
    static void stop() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        await("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
