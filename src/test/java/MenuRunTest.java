import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntPredicate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;

/**
 * The menus of the running game, one MIDlet start in headless MicroEmulator walked in order with
 * GameRunTest's helpers: the extras portal, help, options and credits, the play menu, the pause
 * menu's entries, then a restart of the MIDlet (its record stores stay in the host's memory) for
 * the kept settings and progress, and the reset of progress.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRunTest {

    static final int LEFT = -3, RIGHT = GameRunTest.RIGHT, FIRE = GameRunTest.FIRE;
    static final int YES = GameRunTest.LEFT_SOFT, BACK = GameRunTest.RIGHT_SOFT;

    /** What the host was asked to show: its platformRequest reports the URL as a message. */
    static final List<String> hostMessages = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startMidlet() throws Exception {
        Message.addListener((level, title, text, thrown) -> hostMessages.add(text));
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
        // the entries are drawn on the rows of their touch buttons, the first from 98 to 116
        await("the first entry on its row", () -> lit(98, 116) > 0);
        assertEquals("light pixels above the first row", 0, lit(70, 97));
        GameRunTest.tap(160, 195); // Extras row
        GameRunTest.awaitPhase(25, 5000);
        assertEquals("the stand-in shows string 9", "Extras", GameRunTest.get("MessageScreen.message"));
        GameRunTest.key(BACK);
        GameRunTest.awaitPhase(6, 5000);
    }

    @Test
    public void b_helpPagesTurnBothWaysAndBackReturns() throws Exception {
        GameRunTest.tap(160, 173); // Help row
        GameRunTest.awaitPhase(27, 5000);
        GameRunTest.swipe(100, 120, 160, 120); // a swipe right turns back, from the first page to the last
        until("GameManager.currentText", "Have fun.");
        GameRunTest.swipe(200, 120, 140, 120); // a swipe left turns on
        until("GameManager.currentText", "Walk with the arrow keys.");
        GameRunTest.key(RIGHT);
        until("GameManager.currentText", "OK uses what is in reach.");
        GameRunTest.key(LEFT);
        GameRunTest.key(LEFT); // from the first page to the last
        until("GameManager.currentText", "Have fun.");
        GameRunTest.key(BACK);
        GameRunTest.awaitPhase(6, 5000);
    }

    @Test
    public void c_optionsToggleSoundAndMusicAndCreditsBackReturnsToOptions() throws Exception {
        GameRunTest.tap(160, 151); // Options row
        GameRunTest.awaitPhase(10, 5000);
        GameRunTest.tap(160, 92); // Sound
        until("GameManager.soundEffectsEnabled", false);
        GameRunTest.tap(160, 124); // Music
        until("GameManager.isVisible", false);
        GameRunTest.tap(160, 156); // Credits
        GameRunTest.awaitPhase(20, 5000);
        GameRunTest.key(BACK);
        GameRunTest.awaitPhase(10, 5000);
        GameRunTest.key(BACK);
        GameRunTest.awaitPhase(6, 5000);
    }

    @Test
    public void d_playMenuRecordsShowStageRowAndOnlyUnlockedStageIsPicked() throws Exception {
        GameRunTest.tap(160, 129); // Play row
        GameRunTest.awaitPhase(7, 5000);
        GameRunTest.tap(160, 160); // Records
        GameRunTest.awaitPhase(31, 5000);
        awaitRow(75);
        GameRunTest.key(BACK);
        GameRunTest.awaitPhase(7, 5000);
        GameRunTest.tap(160, 120); // Select stage
        GameRunTest.awaitPhase(8, 5000);
        GameRunTest.swipe(250, 100, 250, 160); // a swipe down beside the rows scrolls them
        until("GameManager.firstVisible", 1);
        GameRunTest.swipe(250, 160, 250, 100);
        until("GameManager.firstVisible", 0);
        GameRunTest.tap(160, 124); // stage 2, locked
        Thread.sleep(1000);
        assertEquals("a locked stage is not picked", 8, GameRunTest.phase());
        GameRunTest.tap(160, 92); // stage 1
        GameRunTest.toPlay();
    }

    @Test
    public void e_pauseRestartStagePutsPlayerBackAtStart() throws Exception {
        Object x = GameRunTest.get("Sprite2.player.x"), y = GameRunTest.get("Sprite2.player.y");
        GameRunTest.hold(RIGHT, "Sprite2.player.x", 100);
        toPauseMenu();
        GameRunTest.tap(160, 154); // Restart
        GameRunTest.awaitPhase(16, 5000);
        GameRunTest.tap(160, 144); // Restart stage
        until("GameManager.messageBoxOpen", true);
        GameRunTest.key(YES);
        GameRunTest.awaitPhase(18, 5000);
        assertEquals("x", x, GameRunTest.get("Sprite2.player.x"));
        assertEquals("y", y, GameRunTest.get("Sprite2.player.y"));
    }

    @Test
    public void f_pauseRecordsShowStageRow() throws Exception {
        toPauseMenu();
        GameRunTest.tap(160, 106); // Records
        GameRunTest.awaitPhase(33, 5000);
        awaitRow(60);
        GameRunTest.key(BACK);
        GameRunTest.awaitPhase(13, 5000);
    }

    @Test
    public void g_pauseUnlocksEntryOpensItsPageAndBackReturns() throws Exception {
        // the page's shade made clear (colour 0): the run's first cached block, key 0
        short[] shade = ((short[][][]) GameRunTest.get("GameManager.mapLayers"))[14][0];
        Arrays.fill(shade, 7, 11, (short) 0);
        GameRunTest.tap(160, 82); // Unlocks
        GameRunTest.awaitPhase(28, 5000);
        await("the entries drawn over the clear shade", () -> white(60, 200) > 0);
        GameRunTest.tap(80, 70); // first entry
        GameRunTest.awaitPhase(29, 5000);
        GameRunTest.key(BACK);
        GameRunTest.awaitPhase(28, 5000);
        GameRunTest.key(BACK);
        GameRunTest.awaitPhase(13, 5000);
    }

    @Test
    public void h_pauseWebLinkAsksHostForUrlSupport() throws Exception {
        GameRunTest.tap(160, 34); // Web link
        await("a request to the host", () -> !hostMessages.isEmpty());
        String url = MIDletBridge.getAppProperty("URL-SUPPORT");
        assertTrue(hostMessages + " ends with " + url, hostMessages.get(0).endsWith(" " + url));
    }

    @Test
    public void i_restartKeepsSoundMusicAndProgress() throws Exception {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        GameRunTest.gameLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        toMainMenu();
        assertEquals("first entry Continue", 47, menuItem(0));
        assertEquals("sound", false, GameRunTest.get("GameManager.soundEffectsEnabled"));
        assertEquals("music", false, GameRunTest.get("GameManager.isVisible"));
    }

    @Test
    public void j_resetProgressBringsStartBack() throws Exception {
        GameRunTest.tap(160, 151); // Options row
        GameRunTest.awaitPhase(10, 5000);
        GameRunTest.tap(160, 156); // Reset progress
        until("GameManager.messageBoxOpen", true);
        awaitBoxFrame();
        GameRunTest.key(YES);
        until("GameManager.actionId", 43); // "Progress reset."
        awaitBoxFrame();
        GameRunTest.key(FIRE);
        until("GameManager.messageBoxOpen", false);
        GameRunTest.key(BACK);
        GameRunTest.awaitPhase(6, 5000);
        assertEquals("first entry Start", 59, menuItem(0));
    }

    static void toMainMenu() throws Exception {
        GameRunTest.awaitPhase(5, 60000);
        GameRunTest.key(FIRE);
        GameRunTest.awaitPhase(6, 5000);
    }

    static void toPauseMenu() throws Exception {
        GameRunTest.key(YES);
        GameRunTest.awaitPhase(13, 5000);
        Thread.sleep(600); // the menu's entry waits half a second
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

    static void until(String path, Object want) throws Exception {
        await(path + " " + want, () -> want.equals(GameRunTest.get(path)));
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

    /**
     * Waits for text in the band of 30 logical rows from y (canvas columns 240 - y - 30 to 240 - y)
     * while rows 150 to 175 stay blank: the page is drawn, not a leftover screen.
     */
    static void awaitRow(int y) throws Exception {
        await("text in rows " + y + " to " + (y + 30), () -> lit(y, y + 30) > 0);
        assertEquals("light pixels in the blank rows", 0, lit(150, 175));
    }

    /**
     * The message box's frame, two light rows along its top edge around its black inside; the box
     * is 32 pixels (106 for a question) higher than its text, centred on row 120.
     */
    static void awaitBoxFrame() throws Exception {
        int boxHeight = (Integer) GameRunTest.get("GameManager.textWidth") + 32
                + ((Integer) GameRunTest.get("GameManager.gameMode") == 1 ? 74 : 0);
        int top = 120 - (boxHeight >> 1);
        await("the box's light frame", () -> lit(top, top + 2) > 0);
    }

    /** White pixels (text) on the screen between logical rows y0 and y1. */
    static int white(int y0, int y1) {
        return count(y0, y1, p -> (p & 0xe0e0e0) == 0xe0e0e0);
    }

    /** Light pixels on the screen between logical rows y0 and y1. */
    static int lit(int y0, int y1) {
        return count(y0, y1, p -> (p & 0xff00) > 0x8000);
    }

    /** Pixels on the screen between logical rows y0 and y1 that pass the test. */
    static int count(int y0, int y1, IntPredicate test) {
        int[] px = new int[(y1 - y0) * 320];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()
                .getRGB(px, 0, y1 - y0, 240 - y1, 0, y1 - y0, 320);
        int n = 0;
        for (int p : px)
            if (test.test(p))
                n++;
        return n;
    }
}
