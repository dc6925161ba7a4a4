import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Play, one MIDlet start in headless MicroEmulator walked in order with GameRunTest's and
 * MenuRunTest's helpers: a stage's story runs to its end and the next stage follows, progress
 * kept across a restart; the code puzzle of stage 6; a life lost and continued from the
 * checkpoint. The stages hold, around the player's start at (60, 100), one to talk to at
 * (110, 100), on stages 6 to 8 the lock at (170, 100), the checkpoint at (60, 150) and a hostile
 * at (60, 220).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRunTest {

    static final int UP = GameRunTest.UP, DOWN = -2, LEFT = -3, RIGHT = GameRunTest.RIGHT;
    static final int FIRE = GameRunTest.FIRE, YES = GameRunTest.LEFT_SOFT, BACK = GameRunTest.RIGHT_SOFT;

    @BeforeClass
    public static void startMidlet() throws Exception {
        GameRunTest.startMidlet();
        MenuRunTest.toMainMenu();
    }

    @AfterClass
    public static void stopMidlet() throws Exception {
        MenuRunTest.stop();
    }

    @Test
    public void a_storyOfUsedObjectEndsStageAndNextStagesFollow() throws Exception {
        GameRunTest.tap(160, 107); // Start
        GameRunTest.toPlay();
        storyToResults();
        assertTrue("time kept for the records", ((int[]) GameRunTest.get("GameManager.stageBestValues"))[0] > 0);
        assertEquals("stage 2 may be picked", 1, ((int[]) GameRunTest.get("GameManager.highScores"))[0]);
        GameRunTest.key(YES);
        GameRunTest.toPlay();
        assertEquals("stage 2", 1, GameRunTest.get("GameManager.bonus"));
        MenuRunTest.toPauseMenu();
        GameRunTest.key(BACK);
        GameRunTest.awaitPhase(18, 5000);
        // a world stage draws no tiles: its backdrop covers the pause menu's rows of entries
        MenuRunTest.await("play without the pause menu", () -> MenuRunTest.lit(30, 70) == 0);
        storyToResults(); // the second story of the run
        assertEquals("stage 3 may be picked", 2, ((int[]) GameRunTest.get("GameManager.highScores"))[0]);
        GameRunTest.key(YES);
        GameRunTest.toPlay();
        assertEquals("stage 3", 2, GameRunTest.get("GameManager.bonus"));
    }

    @Test
    public void b_restartContinuesStageThreeAndKeepsStageOnesRecord() throws Exception {
        MenuRunTest.stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        GameRunTest.gameLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        MenuRunTest.toMainMenu();
        assertEquals("stage 3 may be picked", 2, ((int[]) GameRunTest.get("GameManager.highScores"))[0]);
        GameRunTest.tap(160, 129); // Play
        GameRunTest.awaitPhase(7, 5000);
        GameRunTest.tap(160, 160); // Records: stage 1's row
        GameRunTest.awaitPhase(31, 5000);
        MenuRunTest.awaitRow(75);
        assertTrue("stage 1's time", ((int[]) GameRunTest.get("GameManager.stageBestValues"))[0] > 0);
        GameRunTest.swipe(100, 120, 160, 120); // a swipe right steps back, from stage 3 to stage 2
        MenuRunTest.until("GameManager.bonus", 1);
        GameRunTest.swipe(160, 120, 100, 120); // a swipe left steps on
        MenuRunTest.until("GameManager.bonus", 2);
        GameRunTest.key(BACK);
        GameRunTest.awaitPhase(7, 5000);
        GameRunTest.key(BACK);
        GameRunTest.awaitPhase(6, 5000);
        assertEquals("first entry Continue", 47, MenuRunTest.menuItem(0));
        GameRunTest.tap(160, 107); // Continue
        GameRunTest.toPlay();
        assertEquals("stage 3", 2, GameRunTest.get("GameManager.bonus"));
    }

    @Test
    public void c_codePuzzleAtLockChargesTimeAndAttemptsAndSolvedMovesLock() throws Exception {
        toMainMenuFromPlay();
        ((int[]) GameRunTest.get("GameManager.highScores"))[0] = 7; // as after stage 7
        playStage(6);
        GameRunTest.hold(RIGHT, "Sprite2.player.x", 140);
        GameRunTest.key(FIRE);
        GameRunTest.awaitPhase(14, 3000);
        GameRunTest.key(BACK); // leaves it unsolved
        GameRunTest.awaitPhase(18, 3000);
        assertEquals("lock still shut", 0, lock("state"));
        // the time running out ends the round; the time spent on its last page is taken too, so
        // the next round starts overdrawn and ends at once
        Field timeLeft = Class.forName("GameManager", true, GameRunTest.gameLoader).getDeclaredField("puzzleTimeLeft");
        timeLeft.setInt(null, 1); // as after three minutes at the puzzle
        GameRunTest.key(FIRE);
        GameRunTest.awaitPhase(14, 3000);
        MenuRunTest.until("GameManager.cursorRow", 3);
        MenuRunTest.await("three seconds on the page", () -> (Integer) GameRunTest.get("GameManager.framesInPhase") >= 45);
        GameRunTest.key(FIRE);
        GameRunTest.awaitPhase(18, 3000);
        assertTrue("time overdrawn", timeLeft.getInt(null) < 0);
        GameRunTest.key(FIRE);
        GameRunTest.awaitPhase(14, 3000);
        MenuRunTest.until("GameManager.cursorRow", 3);
        MenuRunTest.await("the page's wait", () -> (Integer) GameRunTest.get("GameManager.framesInPhase") > 25);
        GameRunTest.key(FIRE);
        GameRunTest.awaitPhase(18, 3000);
        timeLeft.setInt(null, 180); // three minutes again
        GameRunTest.key(FIRE);
        GameRunTest.awaitPhase(14, 3000);
        int time = (Integer) GameRunTest.get("GameManager.puzzleTimeLeft");
        Thread.sleep(1500);
        GameRunTest.key(FIRE); // 1, 1, 1, 1: a digit twice costs the time passed
        MenuRunTest.until("GameManager.cursorRow", 2);
        assertTrue("time taken", (Integer) GameRunTest.get("GameManager.puzzleTimeLeft") < time);
        assertEquals("no attempt taken", 5, GameRunTest.get("GameManager.attemptsLeft"));
        GameRunTest.key(FIRE);
        MenuRunTest.until("GameManager.cursorRow", 1);
        int[] code = (int[]) GameRunTest.get("GameManager.instance.answers");
        int[] wrong = {code[1], code[0], code[2], code[3]};
        enter(wrong);
        MenuRunTest.until("GameManager.attemptsLeft", 4);
        assertArrayEquals("the guess shown for its marks", wrong, (int[]) GameRunTest.get("GameManager.instance.cellsX"));
        enter(code);
        MenuRunTest.until("GameManager.cursorRow", 4);
        Thread.sleep(2000);
        GameRunTest.key(FIRE);
        GameRunTest.awaitPhase(18, 3000);
        MenuRunTest.await("the lock moved up", () -> lock("y") == 40);
        assertEquals("lock open", 1, lock("state"));
    }

    @Test
    public void d_lifeLostContinuesFromCheckpointAndBackGoesToMainMenu() throws Exception {
        GameRunTest.hold(LEFT, "Sprite2.player.x", 60);
        GameRunTest.hold(DOWN, "Sprite2.player.y", 180); // past the checkpoint
        int y = checkpointY();
        MenuRunTest.toPauseMenu();
        GameRunTest.tap(160, 154); // Restart
        GameRunTest.awaitPhase(16, 5000);
        GameRunTest.tap(160, 112); // Retry
        MenuRunTest.until("GameManager.messageBoxOpen", true);
        GameRunTest.key(YES);
        GameRunTest.awaitPhase(18, 5000);
        MenuRunTest.until("Sprite2.player.y", y);
        loseLife();
        GameRunTest.key(YES); // continue
        GameRunTest.awaitPhase(18, 5000);
        assertEquals("at the checkpoint", y, GameRunTest.get("Sprite2.player.y"));
        assertEquals("full energy", 511, GameRunTest.get("Sprite2.player.energy"));
        loseLife();
        GameRunTest.key(BACK);
        GameRunTest.awaitPhase(6, 10000);
    }

    @Test
    public void e_lastStageLeadsToUnlockPagesThenCreditsAndExtras() throws Exception {
        ((int[]) GameRunTest.get("GameManager.highScores"))[0] = 7; // as after stage 7
        Field won = Class.forName("GameManager", true, GameRunTest.gameLoader).getDeclaredField("checksum");
        won.setAccessible(true);
        won.setInt(null, won.getInt(null) | 0x7F); // stages 1 to 7 won
        playStage(8);
        storyToResults();
        GameRunTest.key(YES);
        GameRunTest.awaitPhase(32, 5000); // all eight stages won: the unlock pages
        for (int i = 0; i < 10 && GameRunTest.phase() == 32; i++)
            GameRunTest.key(FIRE);
        GameRunTest.awaitPhase(20, 10000);
        GameRunTest.key(YES);
        GameRunTest.awaitPhase(26, 5000);
        GameRunTest.key(YES);
        GameRunTest.awaitPhase(25, 5000);
    }

    /**
     * From the main menu, with the stage open: Play, Select stage, the list scrolled until stage n
     * is the third of its three rows, then that stage's play.
     */
    static void playStage(int n) throws Exception {
        GameRunTest.tap(160, 129); // Play
        GameRunTest.awaitPhase(7, 5000);
        GameRunTest.tap(160, 120); // Select stage
        GameRunTest.awaitPhase(8, 5000);
        for (int i = 0; i < 10 && (Integer) GameRunTest.get("GameManager.firstVisible") != n - 3; i++)
            GameRunTest.tap(160, 220); // scroll down
        GameRunTest.tap(160, 156); // the third row
        GameRunTest.toPlay();
        assertEquals("stage " + n, n - 1, GameRunTest.get("GameManager.bonus"));
    }

    /**
     * From the start of play: uses the one to talk to, turns its story's pages to the closing
     * animation, back to play, where the stage's last script opens the results.
     */
    static void storyToResults() throws Exception {
        GameRunTest.hold(RIGHT, "Sprite2.player.x", 80);
        GameRunTest.key(FIRE); // uses the one to talk to: its script shows dialogue 1
        GameRunTest.awaitPhase(19, 3000);
        for (int i = 0; i < 10 && (Integer) GameRunTest.get("GameManager.menuMode") != 1; i++)
            GameRunTest.key(FIRE);
        assertEquals("closing animation after the last page", 1, GameRunTest.get("GameManager.menuMode"));
        GameRunTest.awaitPhase(18, 3000);
        // 3 s later the script queues the stage's last one, whose dialogue opens the results
        GameRunTest.awaitPhase(21, 8000);
    }

    /** Walks down to the hostile and stays: eight hits end the life. */
    static void loseLife() throws Exception {
        GameRunTest.hold(DOWN, "Sprite2.player.y", 210);
        MenuRunTest.await("energy taken", () -> (Integer) GameRunTest.get("Sprite2.player.energy") < 511);
        MenuRunTest.await("the HUD in", () -> (Integer) GameRunTest.get("GameManager.selectedSlot") >= 0);
        GameRunTest.awaitPhase(30, 15000);
        Thread.sleep(1500); // the bars close before keys count
    }

    /** The player's y kept by the checkpoint. */
    static int checkpointY() throws Exception {
        byte[] header = (byte[]) GameRunTest.get("Sprite2.saveHeader");
        assertEquals("a checkpoint", 1, header[0]);
        return (short) (header[4] & 0xff | header[5] << 8);
    }

    /** Sets the edited digits to code at the cursor, moving right as the puzzle lets it, then OK. */
    static void enter(int[] code) throws Exception {
        for (int n = 0; n < 8 && !java.util.Arrays.equals(code, (int[]) GameRunTest.get("GameManager.instance.keyPressCounts")); n++) {
            int cursor = (Integer) GameRunTest.get("GameManager.digitCursor");
            int[] edited = (int[]) GameRunTest.get("GameManager.instance.keyPressCounts");
            for (int digit = edited[cursor]; digit != code[cursor]; digit = digit % 9 + 1)
                GameRunTest.key(UP);
            GameRunTest.key(RIGHT);
        }
        GameRunTest.key(FIRE);
    }

    /** A field of the lock, the last of the stage's objects. */
    static int lock(String field) throws Exception {
        Object[] items = (Object[]) GameRunTest.get("Sprite2.items");
        Field f = items[items.length - 1].getClass().getDeclaredField(field);
        return (Integer) f.get(items[items.length - 1]);
    }

    static void toMainMenuFromPlay() throws Exception {
        MenuRunTest.toPauseMenu();
        GameRunTest.tap(160, 178); // Main menu
        MenuRunTest.until("GameManager.messageBoxOpen", true);
        GameRunTest.key(YES);
        GameRunTest.awaitPhase(6, 10000);
    }
}
