import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The running game, one MIDlet start in headless MicroEmulator walked in order: start to the main
 * menu, a menu entry and back, a new game, walking by key and by the swipe pad, pause, the host's
 * pause and resume, exit. Input goes in through the emulator's display like the device's keys and
 * touch screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameRunTest {

    static final int UP = -1, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Loader of the game classes inside the emulator (not this test's loader). */
    static ClassLoader gameLoader;

    @BeforeClass
    public static void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320",
                "--propertiesjad", "GloftDIH5.jad", "GloftDIH5"});
        long end = System.currentTimeMillis() + 10000;
        for (; MIDletBridge.getCurrentMIDlet() == null; Thread.sleep(50))
            if (System.currentTimeMillis() > end)
                fail("the MIDlet did not start");
        gameLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    @Test
    public void a_startReachesMainMenu() throws Exception {
        awaitPhase(5, 60000);
        key(FIRE);
        awaitPhase(6, 5000);
    }

    @Test
    public void b_tapOnMenuEntryPicksItAndBackReturns() throws Exception {
        tap(160, 151); // Options row
        awaitPhase(10, 5000);
        key(RIGHT_SOFT);
        awaitPhase(6, 5000);
    }

    @Test
    public void c_startReachesGameScreenWithPlayer() throws Exception {
        tap(160, 107); // Start row
        toPlay();
        assertNotNull("player", get("Sprite2.player"));
    }

    @Test
    public void d_heldKeyMovesPlayerToWallAndCameraFollows() throws Exception {
        assertEquals("camera before the player passes the middle", 0, get("Sprite2.cameraX"));
        int y = (Integer) get("Sprite2.player.y");
        int x = hold(RIGHT, "Sprite2.player.x", 200);
        assertEquals("player y while walking right", y, get("Sprite2.player.y"));
        assertEquals("camera keeps the player in the middle", x - 160, get("Sprite2.cameraX"));
        y = hold(UP, "Sprite2.player.y", 0);
        assertEquals("player stopped by the top wall", 26, y);
        assertEquals("player x while walking up", x, get("Sprite2.player.x"));
    }

    @Test
    public void da_swipePadWalksAgainAfterTheFingerCrossesItsCentre() throws Exception {
        short[] pad = ((short[][][]) get("GameManager.mapLayers"))[30][0]; // its centre
        int x = pad[2], y = pad[3];
        display().pointerPressed(240 - y, x);
        Thread.sleep(150);
        int start = (Integer) get("Sprite2.player.x");
        display().pointerDragged(240 - y, x - 40);
        awaitBelow("Sprite2.player.x", start);
        display().pointerDragged(240 - y, x); // the dead zone
        Thread.sleep(300);
        int stop = (Integer) get("Sprite2.player.x");
        Thread.sleep(300);
        assertEquals("player stands while the finger is on the centre", stop, get("Sprite2.player.x"));
        display().pointerDragged(240 - y, x - 40);
        awaitBelow("Sprite2.player.x", stop);
        display().pointerReleased(240 - y, x - 40);
        Thread.sleep(300);
    }

    @Test
    public void e_pauseOpensMenuAndBackResumes() throws Exception {
        key(LEFT_SOFT);
        awaitPhase(13, 5000);
        key(RIGHT_SOFT);
        awaitPhase(18, 5000);
    }

    @Test
    public void f_hostPauseIdlesLoopAndResumeGoesOn() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals("paused", Boolean.TRUE, get("GameManager.inPaint"));
        int frames = (Integer) get("GameManager.frameCount");
        Thread.sleep(300);
        assertEquals("no frame while paused", frames, get("GameManager.frameCount"));
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals("resumed", Boolean.FALSE, get("GameManager.inPaint"));
        awaitPhase(18, 1000);
    }

    @Test
    public void g_exitEndsLoopAndMidlet() throws Exception {
        assertNotNull("the loop drops frameData when it ends", get("GameManager.frameData"));
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertEquals(-1, get("GameManager.clipCount"));
        long end = System.currentTimeMillis() + 5000;
        for (; get("GameManager.frameData") != null; Thread.sleep(50))
            if (System.currentTimeMillis() > end)
                fail("the loop did not end");
    }

    /**
     * Holds key until field passes limit or stands still, releases it, checks the player then
     * stays where it is and returns the field's final value.
     */
    static int hold(int key, String field, int limit) throws Exception {
        int start = (Integer) get(field), v = start, still = 0;
        int dir = limit > start ? 1 : -1;
        display().keyPressed(key);
        for (long end = System.currentTimeMillis() + 15000; (v - limit) * dir < 0 && still < 2
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(250);
            int last = v;
            v = (Integer) get(field);
            still = v == last && v != start ? still + 1 : 0;
        }
        display().keyReleased(key);
        Thread.sleep(300);
        v = (Integer) get(field);
        assertTrue(field + " moved with key " + key + ": " + start + " -> " + v, v != start);
        Thread.sleep(300);
        assertEquals(field + " after the key was released", v, get(field));
        return v;
    }

    /** Waits up to three seconds for the field to fall below value. */
    static void awaitBelow(String field, int value) throws Exception {
        for (long end = System.currentTimeMillis() + 3000; (Integer) get(field) >= value; Thread.sleep(50))
            if (System.currentTimeMillis() > end)
                fail(field + " stays at " + get(field) + ", not below " + value);
    }

    /** From the loading screen through the stage intro, which waits for fire, to the game screen. */
    static void toPlay() throws Exception {
        awaitPhase(4, 5000);
        long end = System.currentTimeMillis() + 30000;
        while (phase() != 18 && System.currentTimeMillis() < end)
            key(FIRE);
        awaitPhase(18, 1000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Press and release: the game latches presses per frame. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(150);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    /** A touch at logical (x, y): the canvas is the 320x240 screen turned a quarter. */
    static void tap(int x, int y) throws Exception {
        display().pointerPressed(240 - y, x);
        Thread.sleep(150);
        display().pointerReleased(240 - y, x);
        Thread.sleep(150);
    }

    /** A finger pressed at logical (x0, y0), dragged in six steps to (x1, y1) and lifted there. */
    static void swipe(int x0, int y0, int x1, int y1) throws Exception {
        display().pointerPressed(240 - y0, x0);
        Thread.sleep(100);
        for (int i = 1; i <= 6; i++) {
            display().pointerDragged(240 - (y0 + (y1 - y0) * i / 6), x0 + (x1 - x0) * i / 6);
            Thread.sleep(60);
        }
        Thread.sleep(200);
        display().pointerReleased(240 - y1, x1);
        Thread.sleep(150);
    }

    static int phase() throws Exception {
        return (Integer) get("GameManager.phase");
    }

    static void awaitPhase(int want, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        for (; phase() != want; Thread.sleep(50))
            if (System.currentTimeMillis() > end)
                fail("state " + want + " not reached in " + ms + " ms; state " + phase()
                        + ", clipCount " + get("GameManager.clipCount"));
        // the state's first event runs in the frame that enters it: wait for that frame's end
        int frame = (Integer) get("GameManager.frameCount");
        for (end += 2000; frame == (Integer) get("GameManager.frameCount") && System.currentTimeMillis() < end; )
            Thread.sleep(20);
    }

    /** A static field of a game class, or a field path from one: "Sprite2.player.x". */
    static Object get(String path) throws Exception {
        String[] p = path.split("\\.");
        Class<?> c = Class.forName(p[0], true, gameLoader);
        Object o = null;
        for (int i = 1; i < p.length; i++) {
            Field f = (o == null ? c : o.getClass()).getDeclaredField(p[i]);
            f.setAccessible(true);
            o = f.get(o);
        }
        return o;
    }
}
