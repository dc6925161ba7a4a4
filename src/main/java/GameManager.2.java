/*
 * Runs a menu-and-story game on a MIDP Canvas as a state machine. The static field phase selects
 * the current state, and handleEvent receives a numbered event for it: 0 sets the state up, 1
 * advances it one tick and reads keys, 2 paints it into the shared graphics, and 3 tears it down.
 * States change directly through setState, or through a timed transition that ends in changeState
 * with pendingAction2, cameraTarget and activeScores. Nearly all data is static, so menus, the
 * loading sequence, story pages and credits share counters, fonts and flags, and several fields
 * mean different things in different states. Any exception inside a state handler is caught and
 * that event is dropped.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state lives in static fields, so a value set in one state handler stays visible to
 * every other state and helper until something overwrites it.
 */
public final class GameManager extends Canvas
        implements Layout, ScreenLayout, BarLayout, Runnable, Tickable {
    private static Player musicPlayer;
    private static ByteArrayInputStream[] soundStreams;
    private static byte[] soundData;
    private static Player[] players;
    private static boolean soundEnabled;
    public static int cameraX;
    public static int screenState;
    public static byte direction;
    public static int enemyCount;
    public static int bulletCount;
    public static int actionCode;
    public static int cameraX2;
    /**
     * Number of the active state. handleEvent switches on it, and a number with no case is only
     * logged.
     */
    public static int phase;
    private static int pauseDelay;
    /**
     * Read but never written here: the logo state shows its first image below 60, its second below
     * 120 and leaves above 120, and the loading bar is held at 5 while this is below 2.
     */
    public static int progress;
    private static int cursorIndex;
    public static int difficulty4;
    public static int level;
    private static int[] slotValues;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] cellFlags;
    private static String[] labels;
    private static int[] allIds;
    /**
     * One script per actor in the story sequence, read in steps of five ints; index 1 of each
     * script also serves as that actor's palette.
     */
    private static int[][] layouts;
    /**
     * Speech bubble scripts, one row per bonus value and six ints per bubble.
     */
    private static int[][] collisionGrid;
    /**
     * Backdrop offsets stored in pairs: x at bonus*2 and y at bonus*2+1.
     */
    private static int[] animFrames;
    /**
     * Sequence handed to the loading state. Which array it refers to (cellX, cellY, allIds or
     * cellFlags) is tested by reference, not by contents, to decide whether the story plays and
     * whether a key is awaited.
     */
    private static int[] activeScores;
    /**
     * State entered when the loading sequence finishes or a menu transition completes. It is reset
     * to -1 when the loading state exits.
     */
    private static int cameraTarget;
    /**
     * Step index of the loading sequence in state 4, and the vertical text position of the credits
     * in state 20.
     */
    public static int phase2;
    /**
     * Copied from activeScores.length on entering state 4 and used as the divisor for the loading
     * bar, so that array must not be empty.
     */
    private static int sequenceLength;
    private static boolean inStage;
    private static boolean showCredits;
    private static boolean showProgress;
    private static int fadeLevel;
    private static int fadeSpeed;
    /**
     * Ticks since the loading state was entered. Actor keyframe times and bubble times are
     * compared against it.
     */
    private static int animFrame;
    private static int menuCursor;
    /**
     * Parsed from the QPL application property. While it is non-negative the title, main menu and
     * loading states go on without waiting for a confirm key.
     */
    private static int passCode;
    static int cursor3;
    private static byte[] entryFlags;
    private static short[] entryMasks;
    private static int[] cellBuffer;
    private static byte[] listFlags;
    private static int[] bonusTable;
    private static int[] armorIds;
    public static final int[] palette;
    public static final int[] cosTable;
    private static int[] hudCoords;
    public static final int[] costTable;
    private static int[] enemyX;
    private static int[] enemyY;
    public static int[] itemCodes;
    public static int selectedIndex;
    private static int pendingAction2;
    public static boolean busy2;
    private static boolean menuPending;
    private static int gameMode;
    public static int actionId;
    private static String messageText;
    public static int actionFlag;
    private static int textWidth;
    public static byte[] saveData;
    private static byte[] imageData;
    public static int[] highScores;
    public static boolean bonusUnlocked;
    public static boolean hardMode;
    public static int comboCount;
    public static int clockLock;
    public static boolean fireHeld;
    static short[][][] mapLayers;
    private static short[][][] altSpriteTable;
    static Sprite[] sprites;
    static short[][] tileMap;
    private static short[][] activeCells;
    private static Sprite3[] actorDefs;
    private static int transitionState;
    private static int transitionTimer;
    private static int focusIndex;
    private static boolean dynamicMenu;
    private static int[] colOffsets;
    private static int[] colOffsets2;
    private static int[] labelSlots;
    private static boolean soundEnabled2;
    private static boolean isVisible;
    private static int[] hitCounts;
    private static int[] keyDurations;
    private int[] cellsY;
    private static boolean isCheatEnabled;
    private static int[] aiWeights;
    /**
     * Any value above -1 makes the main menu and game menu act on the current selection every
     * tick, whatever key was read.
     */
    private static int debugTimer;
    private static boolean introShown;
    public static boolean dirty3;
    public static boolean dialogOpen;
    public static boolean inBattle;
    public static boolean inDialog;
    public static boolean controlsEnabled;
    public static boolean backFlag;
    public static boolean inputLocked;
    public static boolean hasBonus;
    private static int[][] armorStats;
    private static int[] dialogIndexes;
    private static int[][] actorPositions;
    private static Sprite3 playerSprite;
    private static Sprite3[] enemies;
    /**
     * Per-actor index of the next keyframe in its script, or -1 once the script has run out.
     */
    private static int[] actorFlags;
    /**
     * Index of the current bubble within collisionGrid[bonus]; it only grows, six at a time.
     */
    private static int hitTimer;
    /**
     * Vertical position of the scrolling story text in state 4.
     */
    private static int deathTimer;
    private static int hoverIndex;
    /**
     * Set when the story state 19 is left for the pause menu, so the pause menu's back key and its
     * item 48 return to 19 rather than 18.
     */
    private static boolean dirty;
    private static int menuTop;
    private static int menuWidth;
    /**
     * Story state mode: 0 plays the opening cursor animation, 2 shows text pages, 1 plays the
     * closing animation and then leaves.
     */
    private static int menuMode;
    private static String[] names;
    /**
     * Kind of each story entry, indexed like names by menuCursor2. It picks the wrap width and
     * lines per page, and where the cursor sprite sits.
     */
    private static int[] itemCosts;
    /**
     * Only element 0 is used: the index of the first line of the page being shown.
     */
    private static int[] sourceIds;
    /**
     * Only element 0 is used: how much of the current page is revealed, compared against the page
     * length computed on each key press.
     */
    private static int[] stageTotals;
    private static int menuTimer;
    private static int menuCursor2;
    private static int menuPage;
    public static Sprite3 cursorSprite;
    private static boolean isDrawing;
    public static boolean isDemo;
    /**
     * Set on entering the pause menu so that the first paint renders the gradient into the
     * off-screen buffer once.
     */
    private static boolean isRendering;
    private static int frameDelay;
    private static Image[] images;
    /**
     * Holds 81 slots, of which 71 and 72 hold the logo images only during the logo state and 74 is
     * the font for all text drawn here.
     */
    public static Sprite[] fonts;
    private static String currentText;
    private static int animDirection;
    private static int animPhase;
    /**
     * Result of the last wrapText call for currentText. Element 0 holds the line count, which the
     * scroll limits multiply by line height.
     */
    private static short[] fontMetrics;
    /**
     * Update branches set this to ask for a repaint. Most paint branches draw only when it or
     * forceRedraw is set, then clear it.
     */
    public static boolean redrawNeeded;
    public static boolean hasBlood;
    private static String currentPath;
    public static int bonus;
    private static int hudAlpha;
    /**
     * Shared drawing surface for every paint branch; it must be assigned before any event 2
     * arrives.
     */
    public static Graphics graphics = null;
    static int clipCount;
    private static boolean forceRedraw;
    /**
     * Logical screen size of 320 by 240 used for clipping, fills and centring.
     */
    static int screenWidth2 = 320;
    static int screenHeight2 = 240;
    static MIDlet midlet;
    private static int lastKey = -1;
    static int animTick2;
    private static String charsetName;

    /**
     * Dispatches one event to the handler for the current phase. Several states are handled inline
     * and the rest are forwarded to handleStateN methods. A break inside the switch reaches the
     * same final return as a return would.
     */
    private void handleEvent(int event) {
        // The try covers the whole dispatch, so an InterruptedException from Thread.sleep, a bad
        // parse or an index error simply ends this event; the state stays as it was.
        try {
            switch (phase) {
                case 1:
                    if (event == 0) {
                        // Set on the very first event, before any text pack is loaded in state 2.
                        charsetName = "UTF-8";
                        images = new Image[1];
                        fonts = new Sprite[81];
                        entryFlags = new byte[81];
                        entryMasks = new short[81];
                        listFlags = new byte[40];
                        soundEnabled2 = true;
                        isVisible = true;
                        frameDelay = 0;
                        // Forty map and sprite table slots and eleven sprite slots start empty;
                        // only slots 3 and 10 are filled here.
                        mapLayers = new short[40][][];
                        altSpriteTable = new short[40][][];
                        for (int i = 0; i < 40; i++) {
                            mapLayers[i] = null;
                            altSpriteTable[i] = null;
                        }
                        sprites = new Sprite[11];
                        for (int i = 0; i < 11; i++) {
                            sprites[i] = null;
                        }
                        tileMap = null;
                        activeCells = null;
                        actorDefs = null;
                        dynamicMenu = false;
                        // Loads must happen between openPack and closePack on the same pack, so
                        // each group of loads here is bracketed by the pair.
                        openPack("/17");
                        sprites[3] = loadSprite(61, 15, false, false);
                        // Slot 10 is later used to draw the loading bar frame and the runner that
                        // moves along it.
                        sprites[10] = loadSprite(37, 1, true, true);
                        closePack();
                        // A value that is not a number makes parseInt throw, and the outer catch
                        // then drops the rest of this event.
                        String qpl = midlet.getAppProperty("QPL");
                        if (qpl != null) {
                            passCode = Integer.parseInt(qpl);
                        }
                    }
                    // The first update tick moves straight on to the logo state.
                    if (event == 1) {
                        setState(2);
                    }
                    return;

                case 2:
                    if (event == 0) {
                        currentPath = "/16";
                        openPack("/16");
                        fonts[71] = loadSprite(0, 1, true, true);
                        fonts[72] = loadSprite(1, 1, true, true);
                        closePack();
                        openPack("/1");
                        fonts[74] = loadSprite(0, 63, false, false);
                        // The width table must be read before closePack, but it is only applied to
                        // the font after the pack is closed.
                        short[] widths = (short[]) readObject(3);
                        closePack();
                        fonts[74].setCharWidths(widths);
                        // Texts must be loaded before getText is called below for the logo
                        // caption.
                        loadTexts("/EN", 1);
                        openPack("/4");
                        byte[] table = readBytes(1);
                        // Each byte is masked with 0xff so the table holds 0 to 255; a stored byte
                        // of -1 becomes 255.
                        Engine.valueTable = new int[table.length];
                        for (int i = 0; i < table.length; i++) {
                            Engine.valueTable[i] = table[i] & 0xff;
                        }
                        closePack();
                        currentText = getText(109);
                        // Wrapped once on entry to a width of 220 pixels; the paint branch reuses
                        // the result on every frame.
                        fontMetrics = fonts[74].wrapText(currentText, 220, false);
                        redrawNeeded = true;
                    }
                    if (event == 1) {
                        // After more than 120 counts both logos have been shown, and the game
                        // moves to the loading state.
                        if (progress > 120) {
                            // cellX is neither cellY nor allIds, so in state 4 this sequence shows
                            // no story and finishes as soon as loading is complete.
                            activeScores = cellX;
                            setState(4);
                        }
                        redrawNeeded = true;
                    }
                    // Drawn only when something asked for it; the update branch sets redrawNeeded
                    // on every tick.
                    if (event == 2 && (redrawNeeded || forceRedraw)) {
                        graphics.setColor(-16777216);
                        fillRect(graphics, 0, 0, screenWidth2, screenHeight2, true);
                        // first logo on black, then second logo with its caption on white
                        if (progress < 60) {
                            fonts[71].drawFrame(graphics, 0, screenWidth2 >> 1, screenHeight2 >> 1, 0, 0, 0);
                        } else if (progress < 120) {
                            graphics.setColor(16777215);
                            fillRect(graphics, 0, 0, screenWidth2, screenHeight2, true);
                            fonts[72].drawFrame(graphics, 0, screenWidth2 >> 1, (screenHeight2 >> 1) - 30, 0, 0, 0);
                            // The font is shared, so its style is switched back to 0 straight
                            // after the styled caption to keep other text unaffected.
                            fonts[74].setStyle(2);
                            fonts[74].drawTextBlock(graphics, currentText, fontMetrics, Layout.CENTER_X, 180, 0, 999,
                                    17, -1, false);
                            fonts[74].setStyle(0);
                        }
                        redrawNeeded = false;
                    }
                    // Dropping the logo slots on exit lets their images be freed, since no later
                    // state draws them.
                    if (event == 3) {
                        fonts[71] = null;
                        fonts[72] = null;
                    }
                    return;

                case 3:
                    if (event == 0) {
                        setSoftKeys(-1, -1, false);
                        // Opens dialog 4, whose answer comes back later through menuPending and
                        // actionFlag.
                        showDialog(4, 1, true);
                        busy2 = true;
                        animDirection = 1;
                        animPhase = 0;
                    }
                    if (event == 1) {
                        if (menuPending) {
                            menuPending = false;
                            // Answer 1 turns both sound effects and music on, answer 2 turns both
                            // off; any other answer leaves them unchanged.
                            if (actionFlag == 1) {
                                soundEnabled2 = true;
                                isVisible = true;
                            } else if (actionFlag == 2) {
                                soundEnabled2 = false;
                                isVisible = false;
                            }
                        }
                        // setState(5) runs on every update tick, whether the dialog has been
                        // answered or not.
                        setState(5);
                    }
                    if (event == 2) {
                        drawBackground(0, 0, 0, 0);
                        drawSoftKey(11, 2);
                        drawSoftKey(11, 1);
                    }
                    return;

                case 4:
                    if (event == 0) {
                        introShown = false;
                        setSoftKeys(-1, -1, false);
                        showCredits = false;
                        inStage = true;
                        phase2 = 0;
                        // The loading bar divides by this length, so the sequence assigned to
                        // activeScores must be non-empty.
                        sequenceLength = activeScores.length;
                        showProgress = false;
                        // Blocks the calling thread for half a second before stopping music.
                        Thread.sleep(500L);
                        stopMusic();
                        lastKey = 1;
                        // Only the story sequences (cellY or allIds) unlock the bonus, saving it
                        // once, and set up the scrolling text.
                        if (activeScores == cellY || activeScores == allIds) {
                            if (!bonusUnlocked) {
                                bonusUnlocked = true;
                                saveSettings();
                            }
                            // Starts the story text one line below the top of its clip area at y
                            // 40, so the first line scrolls in from there.
                            deathTimer = 40 + fonts[74].getLineHeight();
                        }
                        // The runner sprite starts 30 pixels above the bottom; its x is moved
                        // along the bar on every paint.
                        playerSprite = new Sprite3(sprites[10], 40, Layout.HEIGHT - 30);
                        playerSprite.setAnimation(2, -1);
                        animFrame = 0;
                        hitTimer = 0;
                        menuCursor = 0;
                    }
                    // Exit clears the sequence, actors and target, so the next entry into state 4
                    // needs activeScores and cameraTarget set again first.
                    if (event == 3) {
                        lastKey = -1;
                        activeScores = null;
                        playerSprite = null;
                        enemies = null;
                        actorFlags = null;
                        inStage = false;
                        cameraTarget = -1;
                    }
                    if (event == 1) {
                        animFrame++;
                        // While loading is not finished, each update tick performs one loadNext
                        // step; the checks below only run once everything is loaded.
                        if (isLoaded()) {
                            boolean done = false;
                            // Sequences other than the story ones finish as soon as loading is
                            // complete.
                            if (activeScores != cellY && activeScores != allIds) {
                                done = true;
                            } else {
                                int key = readKey();
                                if (key == 5 || key == 11 || passCode >= 0) {
                                    playSound(11);
                                    try {
                                        // Waits one second after the confirm sound before leaving
                                        // the state.
                                        Thread.sleep(1000L);
                                    } catch (Exception e) {}
                                    done = true;
                                }
                            }
                            if (done) {
                                setState(cameraTarget);
                                // Clearing keys stops the confirm press from being read again by
                                // the next state.
                                clearKeys();
                            }
                        } else {
                            loadNext();
                        }
                    }
                    if (event == 2) {
                        setClip(graphics, 0, 0, screenWidth2, screenHeight2, true);
                        graphics.setColor(0);
                        // The fill uses WIDTH and HEIGHT while the clip above uses screenWidth2
                        // and screenHeight2.
                        fillRect(graphics, 0, 0, Layout.WIDTH, Layout.HEIGHT, true);
                        if (activeScores == cellY || activeScores == allIds) {
                            fonts[74].setStyle(2);
                            // Two captions chosen by bonus sit in the top corners, at 15 pixels
                            // from the left and 15 from the right edge.
                            fonts[74].drawString(graphics, getText(26 + bonus), 15, 20, 6);
                            fonts[74].drawString(graphics, getText(112 + bonus), Layout.WIDTH - 15, 20, 10);
                            fonts[74].setStyle(0);
                            // Bit 9 of the millisecond clock flips every 512 ms, so the prompt
                            // icon blinks once loading is done.
                            if (isLoaded() && (System.currentTimeMillis() & 0x200L) != 0L) {
                                drawIcon(58, 0, 1, 0, 0);
                            }
                            // Only bonus values 0 to 7 have scrolling story text, taken from texts
                            // 74 onwards.
                            if (bonus <= 7) {
                                // scrolling story text
                                currentText = getText(74 + bonus);
                                fontMetrics = fonts[74].wrapText(currentText, 280, false);
                                // Clips the text to a band 160 pixels high starting at y 40, so
                                // lines outside the band are hidden while they scroll.
                                setClip(graphics, 20, 40, screenWidth2 - 40, 160, true);
                                // Reads as cursorIndex <= 3000 ? 0 : (odd progress ? 1 : 0): the
                                // text moves up one pixel on every other count, and only once
                                // cursorIndex exceeds 3000.
                                deathTimer -= cursorIndex <= 3000 ? 0 : progress % 2 == 0 ? 0 : 1;
                                fonts[74].drawTextLines(graphics, currentText, fontMetrics, 20, deathTimer, 0, 999, 20,
                                        -1);
                                // When the text has scrolled past its full height it restarts at y
                                // 200. Example: 10 lines with line height 15 and gap 3 make 180
                                // pixels, so the reset happens once deathTimer drops below -140.
                                if (40 - deathTimer > fontMetrics[0]
                                        * (fonts[74].getLineHeight() + fonts[74].getLineGap())) {
                                    deathTimer = 200;
                                }
                                setClip(graphics, 0, 0, screenWidth2, screenHeight2, true);
                            }
                            if (enemies != null) {
                                // The backdrop appears only in the allIds sequence, after its step
                                // index passes 11, and never for bonus 1.
                                if (activeScores == allIds && phase2 > 11 && bonus != 1) {
                                    setClip(graphics, 0, 75, screenWidth2, 120, true);
                                    // Offsets come in pairs from animFrames; bonus 3 reads
                                    // elements 6 and 7.
                                    Sprite3.setOffset(0, animFrames[bonus << 1], animFrames[(bonus << 1) + 1]);
                                    Sprite3.drawBackdrop(graphics, 0, 0, 0);
                                }
                                // each actor script holds keyframes of five values:
                                // time, animation, start x, end x, direction
                                for (int i = 0; i < enemies.length; i++) {
                                    if (bonus == 1) {
                                        // For bonus 1 every actor is placed at y 300, which is
                                        // below the 240-pixel screen.
                                        enemies[i].y = 300;
                                    }
                                    // An index past the end snaps the actor to the last keyframe:
                                    // with index k+5 past a keyframe at k, the animation comes
                                    // from k+1, the end x from k+3 and the direction from k+4,
                                    // after which the script is marked done.
                                    if (actorFlags[i] >= layouts[i].length) {
                                        enemies[i].setAnimation(layouts[i][actorFlags[i] - 5 + 1], -1);
                                        enemies[i].setDirection(layouts[i][actorFlags[i] - 1]);
                                        enemies[i].x = layouts[i][actorFlags[i] - 2];
                                        actorFlags[i] = -1;
                                    } else if (actorFlags[i] >= 0) {
                                        // Before a keyframe's time the actor moves toward the end
                                        // x of the previous keyframe by the remaining gap divided
                                        // by the ticks left. Example: x 40, target 100, keyframe
                                        // time 10 and animFrame 4 give 40 + 60/6 = 50.
                                        if (animFrame != layouts[i][actorFlags[i]]) {
                                            enemies[i].x += (layouts[i][actorFlags[i] - 2] - enemies[i].x)
                                                    / (layouts[i][actorFlags[i]] - animFrame);
                                        } else {
                                            // When the keyframe's time is reached the actor takes
                                            // its animation, direction and start x, and the index
                                            // moves to the next keyframe.
                                            enemies[i].setAnimation(layouts[i][actorFlags[i] + 1], -1);
                                            enemies[i].setDirection(layouts[i][actorFlags[i] + 4]);
                                            enemies[i].x = layouts[i][actorFlags[i] + 2];
                                            actorFlags[i] += 5;
                                            if (actorFlags[i] >= layouts[i].length) {
                                                actorFlags[i] = -1;
                                            }
                                        }
                                    }
                                    // The actor's palette is applied only for its own draw and
                                    // then reset to -1, so the sprite is not left tinted for later
                                    // draws.
                                    enemies[i].sprite.setPalette(layouts[i][1]);
                                    enemies[i].update();
                                    enemies[i].draw(animTick2);
                                    enemies[i].sprite.setPalette(-1);
                                }
                                // speech bubbles: six values each, the fifth tells where the pointer goes
                                if (hitTimer < collisionGrid[bonus].length
                                        && animFrame >= collisionGrid[bonus][hitTimer]) {
                                    // Rounds hitTimer down to a multiple of six; since hitTimer
                                    // only moves in steps of six from 0, base equals hitTimer.
                                    int base = 6 * (hitTimer / 6);
                                    fonts[74].setStyle(8);
                                    String line = getDialogLine(2 + bonus, collisionGrid[bonus][base + 1])
                                            .toUpperCase();
                                    short[] lines = fonts[74].wrapText(line, Layout.BUBBLE_WIDTH, false);
                                    // At most six lines are counted for the box height, and the
                                    // draw calls below also stop after six lines.
                                    short lineCount = lines[0] > 6 ? (short) 6 : lines[0];
                                    int textHeight = fonts[74].getLinesHeight(lineCount);
                                    graphics.setColor(-1);
                                    // measure stores the text width in Sprite.lastWidth; a line
                                    // narrower than BUBBLE_WIDTH gets a box 8 pixels wider than
                                    // the text, otherwise the box is BUBBLE_WIDTH plus 8.
                                    fonts[74].measure(line, null);
                                    int boxX = collisionGrid[bonus][base + 2];
                                    int boxY = collisionGrid[bonus][base + 3];
                                    if (Sprite.lastWidth < Layout.BUBBLE_WIDTH) {
                                        drawRoundBox(graphics, boxX, boxY, Sprite.lastWidth + 8, textHeight + 8, 8, 8,
                                                true);
                                        fonts[74].drawTextLines(graphics, line, lines, boxX + 4, boxY + 4, 0, 6, 20,
                                                -1);
                                    } else {
                                        drawRoundBox(graphics, boxX, boxY, Layout.BUBBLE_WIDTH + 8, textHeight + 8, 8,
                                                8, true);
                                        fonts[74].drawTextLines(graphics, line, lines, boxX + 4, boxY + 4, 0, 6, 20,
                                                -1);
                                    }
                                    fonts[74].setStyle(0);
                                    // Measuring again after the style is switched back to 0
                                    // replaces Sprite.lastWidth, and that value decides the
                                    // right-hand pointer position below.
                                    fonts[74].measure(line, null);
                                    // The pointer triangle hangs 10 pixels below the bottom edge
                                    // of the box.
                                    int pointerY = boxY + textHeight + 8;
                                    // Pointer side 0 puts the tip at the box's left edge, 1
                                    // centres it on BUBBLE_WIDTH, and any other value puts it near
                                    // the right edge of the text or of the full bubble width.
                                    if (collisionGrid[bonus][hitTimer + 4] == 0) {
                                        Engine.fillTriangle(boxX + 5, boxX + 15, pointerY, boxX, pointerY + 10);
                                    } else if (collisionGrid[bonus][hitTimer + 4] == 1) {
                                        int middle = boxX + ((Layout.BUBBLE_WIDTH >> 1) + 4);
                                        Engine.fillTriangle(middle - 5, middle + 5, pointerY, middle, pointerY + 10);
                                    } else if (Sprite.lastWidth < Layout.BUBBLE_WIDTH) {
                                        int right = boxX + Sprite.lastWidth + 4;
                                        Engine.fillTriangle(right - 15, right - 5, pointerY, right, pointerY + 10);
                                    } else {
                                        int right = boxX + Layout.BUBBLE_WIDTH + 4;
                                        Engine.fillTriangle(right - 15, right - 5, pointerY, right, pointerY + 10);
                                    }
                                    // The bubble is replaced by the next row only on the exact
                                    // tick that matches its end time.
                                    if (animFrame == collisionGrid[bonus][hitTimer + 5]) {
                                        hitTimer += 6;
                                    }
                                }
                            }
                        }
                        // loading bar length, eased towards the next step while a step is in progress
                        int barLength;
                        // While a step is in progress the bar eases from step phase2+1 toward
                        // phase2+2. Example: bar width 200, length 4, phase2 1, fadeLevel 2 and
                        // fadeSpeed 6 give start 100, end 150 and a length of 100 + 50*3/6 = 125.
                        if (showProgress && fadeSpeed > 0) {
                            int next = phase2 + 2 < sequenceLength ? phase2 + 2 : sequenceLength;
                            int start = ScreenLayout.BAR_WIDTH * (phase2 + 1) / sequenceLength;
                            int end = ScreenLayout.BAR_WIDTH * next / sequenceLength;
                            barLength = start + (end - start) * (fadeLevel + 1) / fadeSpeed;
                            if (barLength > end) {
                                barLength = end;
                            }
                        } else {
                            // With no step in progress the bar shows completed steps only; for
                            // example, with length 4 and phase2 1, it shows half of the bar width.
                            barLength = ScreenLayout.BAR_WIDTH * (phase2 + 1) / sequenceLength;
                        }
                        // The next step index can reach the sequence length, so the bar is capped
                        // at its full width.
                        if (barLength > ScreenLayout.BAR_WIDTH) {
                            barLength = ScreenLayout.BAR_WIDTH;
                        }
                        // At the very start a 5-pixel stub is shown instead of a computed length.
                        if (progress < 2) {
                            barLength = 5;
                        }
                        // The bar and runner are drawn only while loading continues; once it is
                        // loaded, the prompt icon drawn above takes their place.
                        if (!isLoaded()) {
                            // Clipping to the bar length plus 42 pixels reveals only the filled
                            // part of the bar frame drawn from slot 10.
                            setClip(graphics, 0, playerSprite.y, barLength + 40 + 2, screenHeight2 - playerSprite.y,
                                    true);
                            sprites[10].drawAnimFrame(graphics, 1, 0, 10, playerSprite.y, 0, 0, 0);
                            setClip(graphics, 0, 0, screenWidth2, screenHeight2, true);
                            playerSprite.x = barLength + 40;
                            // The runner's animation advances only when hasBlood is set; otherwise
                            // it is drawn on a still frame.
                            if (hasBlood) {
                                playerSprite.update();
                            }
                            playerSprite.draw(animTick2);
                            // The percentage is the bar length relative to the full bar width,
                            // drawn in the bottom-right corner.
                            fonts[74].drawString(graphics, barLength * 100 / ScreenLayout.BAR_WIDTH + "%",
                                    Layout.WIDTH - 5, Layout.HEIGHT - 5, 40);
                            return;
                        }
                    }
                    return;

                case 5:
                    if (event == 0) {
                        setSoftKeys(-1, -1, false);
                        animDirection = 1;
                        animPhase = 0;
                        playMusic(0, false);
                    }
                    if (event == 1) {
                        int key = readKey();
                        // Either confirm key, or a non-negative passCode, leaves the title screen
                        // for the main menu.
                        if (key == 5 || key == 11 || passCode >= 0) {
                            playSound(11);
                            setState(6);
                        }
                        redrawNeeded = true;
                    }
                    if (event == 2) {
                        drawPanel(0);
                        drawTitle(getText(121), 0, 4, 0, 0);
                        // The prompt icon blinks on the 512 ms bit of the clock, as in the loading
                        // state.
                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                            drawIcon(58, 0, 1, 0, 0);
                            return;
                        }
                    }
                    return;

                case 6:
                    if (event == 0) {
                        if (cameraX2 == 4) {
                            playMusic(0, false);
                        }
                        // Builds the main menu from bonusTable; the layout and panels chosen below
                        // depend on whether the bonus is unlocked.
                        buildMenu(0, bonusTable, 10);
                        setSoftKeys(40, -1, false);
                        animDirection = 1;
                        animPhase = 0;
                        redrawNeeded = true;
                        bonus = loadLevel();
                        imageData = null;
                        saveData = null;
                        if (bonusUnlocked) {
                            // Once the bonus is unlocked, item 59 in the menu is replaced by item
                            // 47.
                            replaceMenuItem(59, 47);
                        }
                        if (Extras.isAvailable()) {
                            replaceMenuItem(35, 35);
                        } else {
                            removeMenuItem(35, true);
                        }
                        clearKeys();
                        // Layout 12 goes with panel 12 and layout 2 with panel 2 in the paint
                        // branch, so both choices follow bonusUnlocked.
                        if (bonusUnlocked) {
                            layoutMenu(0, 12, 0, 5, 0, 3);
                        } else {
                            layoutMenu(0, 2, 0, 5, 0, 3);
                        }
                        resetMenu();
                    }
                    if (event == 3) {
                        // On exit the main menu's selection is kept in enemyY[0]; the other menus
                        // use enemyY slots 1 and 4 the same way.
                        enemyY[0] = selectedIndex;
                    }
                    if (event == 1) {
                        redrawNeeded = true;
                        if (menuPending) {
                            menuPending = false;
                            animPhase = 0;
                            animDirection = 1;
                            // Answer 1 to dialog 12 resets sounds and sets clipCount to -1 after a
                            // one-second pause; the break skips the transition check for this
                            // tick.
                            if (actionId == 12 && actionFlag == 1) {
                                try {
                                    Thread.sleep(1000L);
                                } catch (Exception e) {}
                                resetSounds();
                                clipCount = -1;
                                break;
                            }
                        } else {
                            updateMenu();
                            int key = readKey();
                            // A non-negative passCode queues a transition to state 8 on every
                            // tick, and the block further down forces it to complete.
                            if (passCode >= 0) {
                                pendingAction2 = 4;
                                cameraTarget = 8;
                            }
                            // Reads as (no transition running and key 5 or 11) or debugTimer above
                            // -1, so debugTimer acts even while a transition runs.
                            if (transitionState != 2 && (key == 5 || key == 11) || debugTimer > -1) {
                                playSound(11);
                                // Only the low 28 bits of a menu code identify the item; the top
                                // four bits are masked off before comparing.
                                int item = itemCodes[selectedIndex] & 0xfffffff;
                                // Item 59 starts the allIds story from bonus 0 in demo mode and
                                // then plays state 18; a positive hudAlpha overrides the bonus
                                // chosen.
                                if (item == 59) {
                                    pendingAction2 = 1;
                                    activeScores = allIds;
                                    bonusUnlocked = true;
                                    hardMode = false;
                                    clockLock = 0;
                                    bonus = 0;
                                    isDemo = true;
                                    cameraTarget = 18;
                                    prepareGame();
                                    if (hudAlpha > 0) {
                                        bonus = hudAlpha;
                                    }
                                } else if (item == 47) {
                                    pendingAction2 = 1;
                                    activeScores = allIds;
                                    hardMode = false;
                                    clockLock = 0;
                                    bonus = loadLevel();
                                    fireHeld = true;
                                    cameraTarget = 18;
                                    prepareGame();
                                    comboCount = 0;
                                    clockLock = 0;
                                    if (hudAlpha > 0) {
                                        bonus = hudAlpha;
                                    }
                                } else if (item == 84) {
                                    pendingAction2 = 4;
                                    cameraTarget = 7;
                                    enemyY[4] = 0;
                                    hardMode = false;
                                } else if (item == 35) {
                                    isDrawing = false;
                                    pendingAction2 = 4;
                                    cameraTarget = 25;
                                } else if (item == 36) {
                                    pendingAction2 = 4;
                                    cameraTarget = 10;
                                    enemyY[4] = 0;
                                } else if (item == 37) {
                                    pendingAction2 = 4;
                                    cameraTarget = 35;
                                } else if (item == 38) {
                                    pendingAction2 = 4;
                                    cameraTarget = 27;
                                } else {
                                    // Item 39 returns at once, skipping both the transition start
                                    // and the transition update for this tick.
                                    if (item == 39) {
                                        return;
                                    }
                                    if (item == 40) {
                                        pendingAction2 = 2;
                                        showDialog(12, 0, true);
                                    }
                                }
                                // Choices that open a dialog (pendingAction2 2) go straight to
                                // transitionState 3; all others start a 500 ms transition, during
                                // which keys are ignored.
                                if (pendingAction2 == 2) {
                                    transitionState = 3;
                                } else {
                                    startTransition();
                                    transitionState = 2;
                                    transitionTimer = 500;
                                }
                            } else if (transitionState != 2 && key == 19) {
                                playSound(11);
                                pendingAction2 = 2;
                                showDialog(12, 0, true);
                                transitionState = 3;
                            }
                        }
                        // changeState runs only after updateTransition reports the end and
                        // transitionState is 3; passCode forces both, completing the queued move
                        // immediately.
                        boolean finished = updateTransition(animTick2);
                        if (passCode >= 0) {
                            finished = true;
                            transitionState = 3;
                        }
                        if (finished) {
                            redrawNeeded = true;
                            if (transitionState == 3) {
                                changeState(pendingAction2, cameraTarget, activeScores);
                            }
                        }
                    }
                    // The paint branch draws the backdrop panel, the menu panel that matches the
                    // layout chosen on entry, and the title text 121.
                    if (event == 2 && (redrawNeeded || forceRedraw)) {
                        drawPanel(1);
                        if (bonusUnlocked) {
                            drawPanel(12);
                        } else {
                            drawPanel(2);
                        }
                        drawTitle(getText(121), 0, 4, 0, 0);
                        redrawNeeded = false;
                    }
                    return;

                case 7:
                    if (event == 0) {
                        // Builds the game menu from armorIds with layout 13 and resets its
                        // selection.
                        buildMenu(1, armorIds, 10);
                        setSoftKeys(-1, -1, false);
                        animDirection = 1;
                        animPhase = 0;
                        redrawNeeded = true;
                        bonus = loadLevel();
                        imageData = null;
                        saveData = null;
                        layoutMenu(1, 13, 0, 5, 0, 3);
                        resetMenu();
                    }
                    if (event == 3) {
                        enemyY[1] = selectedIndex;
                    }
                    if (event == 1) {
                        if (menuPending) {
                            menuPending = false;
                            animPhase = 0;
                            animDirection = 1;
                            // Answer 1 to dialog 15 starts a new game and clears enemyY[2].
                            if (actionId == 15 && actionFlag == 1) {
                                startNewGame();
                                enemyY[2] = 0;
                                break;
                            }
                        } else {
                            updateMenu();
                            int key = readKey();
                            // This menu also accepts key 18 as confirm, unlike the main menu.
                            if (transitionState != 2 && (key == 18 || key == 5 || key == 11) || debugTimer > -1) {
                                playSound(11);
                                int item = itemCodes[selectedIndex] & 0xfffffff;
                                // Item 34 asks for confirmation through dialog 15 only when the
                                // bonus is unlocked; otherwise a new game starts at once.
                                if (item == 34) {
                                    if (bonusUnlocked) {
                                        pendingAction2 = 2;
                                        showDialog(15, 0, true);
                                    } else {
                                        startNewGame();
                                    }
                                } else if (item == 25) {
                                    pendingAction2 = 4;
                                    cameraTarget = 8;
                                    enemyY[4] = 0;
                                } else if (item == 54) {
                                    pendingAction2 = 4;
                                    cameraTarget = 31;
                                    enemyY[4] = 0;
                                }
                                if (pendingAction2 == 2) {
                                    transitionState = 3;
                                } else {
                                    startTransition();
                                    transitionState = 2;
                                    transitionTimer = 500;
                                }
                            } else if (transitionState != 2 && key == 19) {
                                playSound(12);
                                setState(6);
                            }
                        }
                        if (updateTransition(animTick2)) {
                            redrawNeeded = true;
                            if (transitionState == 3) {
                                changeState(pendingAction2, cameraTarget, activeScores);
                            }
                        }
                        // Set unconditionally, so the menu repaints on every frame.
                        redrawNeeded = true;
                    }
                    if (event == 2 && (redrawNeeded || forceRedraw)) {
                        drawPanel(3);
                        drawPanel(13);
                        if (!busy2) {
                            drawSoftKey(11, 0);
                        }
                        redrawNeeded = false;
                    }
                    return;

                case 8:
                    handleState8(event);
                    return;

                case 10:
                    if (event == 0) {
                        // Builds the options menu from costTable; item 41 is removed unless the
                        // bonus is unlocked.
                        buildMenu(4, costTable, 10);
                        if (!bonusUnlocked) {
                            removeMenuItem(41, true);
                        }
                        setSoftKeys(-1, -1, false);
                        layoutMenu(4, 4, 0, 5, 0, 3);
                        resetMenu();
                        animDirection = 1;
                        animPhase = 0;
                        redrawNeeded = true;
                    }
                    if (event == 3) {
                        enemyY[4] = selectedIndex;
                    }
                    if (event == 1) {
                        if (menuPending) {
                            menuPending = false;
                            animPhase = 0;
                            animDirection = 1;
                            // Answer 1 to dialog 42 clears saved progress and shows message 43,
                            // fitted to 20 pixels less than TEXT_WIDTH, with its measured height
                            // stored in textWidth; item 41 is removed because there is nothing
                            // left to clear.
                            if (actionId == 42 && actionFlag == 1) {
                                clearProgress();
                                saveSettings();
                                gameMode = 0;
                                actionId = 43;
                                messageText = getText(43);
                                currentText = fonts[74].fitText(messageText, BarLayout.TEXT_WIDTH - 20);
                                fonts[74].measure(currentText, null);
                                textWidth = Sprite.lastHeight;
                                redrawNeeded = true;
                                busy2 = true;
                                enemyY[2] = 0;
                                removeMenuItem(41, true);
                            }
                        } else {
                            updateMenu();
                            int key = readKey();
                            redrawNeeded = true;
                            // Confirm is key 18, key 5, or key 11 when something is selected; only
                            // key 11 checks selectedIndex.
                            if (key != 18 && key != 5 && (key != 11 || selectedIndex == -1)) {
                                if (key == 19) {
                                    playSound(12);
                                    pendingAction2 = 4;
                                    cameraTarget = 6;
                                }
                            } else {
                                int item = itemCodes[selectedIndex] & 0xfffffff;
                                // Item 82 toggles sound effects and plays a sample when they come
                                // back on; item 6 toggles music and starts or stops it. Both save
                                // settings at once.
                                if (item == 82) {
                                    soundEnabled2 = !soundEnabled2;
                                    if (soundEnabled2) {
                                        resetSounds();
                                        playSound(11);
                                    }
                                    saveSettings();
                                } else if (item == 6) {
                                    isVisible = !isVisible;
                                    if (!isVisible) {
                                        stopMusic();
                                    } else {
                                        playMusic(0, false);
                                    }
                                    saveSettings();
                                } else if (item == 39) {
                                    playSound(11);
                                    pendingAction2 = 4;
                                    cameraTarget = 20;
                                } else if (item == 41) {
                                    playSound(11);
                                    pendingAction2 = 2;
                                    showDialog(42, 0, true);
                                }
                            }
                        }
                        // Runs on every update tick, after any toggle above.
                        refreshMenu(true);
                    }
                    if (event == 2 && (redrawNeeded || forceRedraw)) {
                        drawSoftKey(3, 0);
                        drawPanel(4);
                        if (!busy2) {
                            drawSoftKey(11, 0);
                        }
                        // Both extra soft keys are drawn only when the bonus is unlocked and no
                        // dialog is open.
                        if (bonusUnlocked && !busy2) {
                            drawSoftKey(19, 1);
                            drawSoftKey(19, 2);
                        }
                        redrawNeeded = false;
                    }
                    return;

                case 12:
                    if (event == 0) {
                        buildMenu(-1, hudCoords, 10);
                        // The selection starts on 0 when sound effects are on and on 1 when they
                        // are off.
                        selectedIndex = soundEnabled2 ? 0 : 1;
                        setSoftKeys(-1, -1, false);
                        animDirection = 1;
                        animPhase = 0;
                        redrawNeeded = true;
                        layoutMenu(-1, 6, 0, 5, 0, 3);
                        resetMenu();
                    }
                    if (event == 1) {
                        updateMenu();
                        int key = readKey();
                        // Any confirm key starts a transition back to the options state; key 19
                        // queues the same target without calling startTransition.
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                transitionState = 2;
                                transitionTimer = 500;
                                pendingAction2 = 4;
                                cameraTarget = 10;
                            }
                        } else {
                            pendingAction2 = 4;
                            cameraTarget = 10;
                            startTransition();
                            transitionState = 2;
                            transitionTimer = 500;
                        }
                        if (updateTransition(animTick2)) {
                            redrawNeeded = true;
                            if (transitionState == 3) {
                                changeState(pendingAction2, cameraTarget, activeScores);
                            }
                        }
                        redrawNeeded = true;
                    }
                    if (event == 2 && (redrawNeeded || forceRedraw)) {
                        drawPanel(3);
                        if (!busy2) {
                            drawPanel(11);
                        }
                        drawPanel(6);
                        setClip(graphics, 0, 0, screenWidth2, screenHeight2, true);
                        redrawNeeded = false;
                    }
                    return;

                case 13:
                    if (event == 0) {
                        introShown = true;
                        // Builds the pause menu from cosTable; item 88 is removed unless the
                        // URL-SUPPORT property is present and not "0".
                        buildMenu(5, cosTable, 10);
                        boolean urlSupported = true;
                        String urlSupport = midlet.getAppProperty("URL-SUPPORT");
                        if (urlSupport == null || urlSupport.equals("0")) {
                            urlSupported = false;
                        }
                        if (!urlSupported) {
                            removeMenuItem(88, true);
                        }
                        setSoftKeys(-1, -1, false);
                        layoutMenu(5, 25, 0, 26, 0, 3);
                        resetMenu();
                        // The off-screen buffer is screen-sized, created on entry and released on
                        // exit, with height given before width.
                        createBuffer(screenHeight2, screenWidth2);
                        selectBuffer(0);
                        isRendering = true;
                        animDirection = 1;
                        animPhase = 0;
                        redrawNeeded = true;
                        actionFlag = 0;
                        Thread.sleep(500L);
                        stopMusic();
                        // From bonus 8 onwards, items 1067, 1083 and 49 are removed; below that,
                        // item 1067 is given menu state 2.
                        if (bonus >= 8) {
                            removeMenuItem(1067, true);
                            removeMenuItem(1083, true);
                            removeMenuItem(49, true);
                        } else {
                            setMenuItemState(1067, 2);
                        }
                    }
                    if (event == 3) {
                        releaseBuffer();
                    }
                    if (event == 1) {
                        if (menuPending) {
                            menuPending = false;
                            animPhase = 0;
                            animDirection = 1;
                            // Answer 1 to dialog 50 runs the cellFlags sequence in the loading
                            // state, with the main menu as the target afterwards.
                            if (actionId == 50 && actionFlag == 1) {
                                isCheatEnabled = false;
                                activeScores = cellFlags;
                                cameraTarget = 6;
                                setState(4);
                                break;
                            }
                            // Answer 1 to dialog 51 quits the game.
                            if (actionId == 51 && actionFlag == 1) {
                                quitGame(false);
                                break;
                            }
                            if (actionId == 12 && actionFlag == 1) {
                                try {
                                    Thread.sleep(1000L);
                                } catch (Exception e) {}
                                clipCount = -1;
                                break;
                            }
                        } else {
                            updateMenu();
                            int key = readKey();
                            if (transitionState != 2 && (key == 5 || key == 11)) {
                                playSound(11);
                                int item = itemCodes[selectedIndex] & 0xfffffff;
                                // Item 88 opens the link on its own thread, then this thread
                                // sleeps for a second.
                                if (item == 88) {
                                    new Thread(new LinkOpener(this)).start();
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException e) {}
                                } else if (item == 48) {
                                    // Item 48 resumes play: back to the story state 19 if it was
                                    // left from there, otherwise to state 18.
                                    pendingAction2 = 4;
                                    if (dirty) {
                                        cameraTarget = 19;
                                    } else {
                                        cameraTarget = 18;
                                    }
                                } else if (item == 36) {
                                    pendingAction2 = 4;
                                    cameraTarget = 15;
                                } else if (item == 1067) {
                                    pendingAction2 = 4;
                                    cameraTarget = 28;
                                } else if (item == 38) {
                                    pendingAction2 = 4;
                                    cameraTarget = 27;
                                } else if (item == 24) {
                                    pendingAction2 = 2;
                                    showDialog(50, 0, true);
                                    resetGame();
                                } else if (item == 49) {
                                    pendingAction2 = 4;
                                    cameraTarget = 16;
                                } else if (item == 40) {
                                    pendingAction2 = 2;
                                    showDialog(12, 0, true);
                                } else if (item == 1083) {
                                    pendingAction2 = 4;
                                    cameraTarget = 33;
                                }
                                // Unlike the other menus, every confirmed item here starts the 500
                                // ms transition, including those that open a dialog.
                                startTransition();
                                transitionState = 2;
                                transitionTimer = 500;
                            } else if (transitionState != 2 && key == 19) {
                                playSound(12);
                                // Back returns to the story state when it was interrupted;
                                // otherwise it goes to 18, unless cameraX2 is 14 or isCheatEnabled
                                // is set, in which case it goes to 14.
                                if (dirty) {
                                    setState(19);
                                } else if (cameraX2 != 14 && !isCheatEnabled) {
                                    setState(18);
                                } else {
                                    setState(14);
                                }
                                clearKeys();
                            }
                        }
                        if (updateTransition(animTick2)) {
                            redrawNeeded = true;
                            if (transitionState == 3) {
                                // focusIndex is cleared before every state change made from the
                                // pause menu.
                                focusIndex = -1;
                                changeState(pendingAction2, cameraTarget, activeScores);
                            }
                        }
                        redrawNeeded = true;
                    }
                    if (event == 2 && (redrawNeeded || forceRedraw)) {
                        // A forced redraw clears the menu selection.
                        if (forceRedraw) {
                            selectedIndex = -1;
                        }
                        // the background gradient is drawn once into the off-screen buffer
                        if (isRendering) {
                            beginBuffer();
                            drawGradient(0, 0, Layout.WIDTH, Layout.HEIGHT, 15448926, 14113306, 32);
                            endBuffer();
                            isRendering = false;
                        }
                        drawBuffer(graphics);
                        // The menu panel and soft key are hidden while a dialog is busy or
                        // actionFlag is 1.
                        if (!busy2 && actionFlag != 1) {
                            drawPanel(23);
                            drawSoftKey(11, 0);
                        }
                        redrawNeeded = false;
                    }
                    return;

                case 14:
                    handleState14(event);
                    return;
                case 15:
                    handleState15(event);
                    return;
                case 16:
                    handleState16(event);
                    return;
                case 17:
                    handleState17(event);
                    return;
                case 18:
                    handleState18(event);
                    return;

                case 19:
                    if (event == 0) {
                        // The cursor sprite is created once, from slot 1, at menuTop, and is
                        // reused on later visits.
                        if (cursorSprite == null) {
                            cursorSprite = new Sprite3(fonts[1], 0, menuTop);
                        }
                        // Entering from any state other than 13 picks the opening animation when
                        // menuTimer is 1 and the text pages otherwise; from 13 the saved menu is
                        // restored.
                        if (cameraX2 != 13) {
                            if (menuTimer == 1) {
                                menuMode = 0;
                            } else {
                                menuMode = 2;
                            }
                        }
                        if (cameraX2 == 13) {
                            restoreMenu();
                        }
                        // When the current level's flags are exactly 65536 the story is skipped:
                        // all entries count as shown and the game moves to state 21.
                        if (Engine.current.flags == 65536) {
                            menuCursor2 = menuPage;
                            setState(21);
                            break;
                        }
                        setSoftKeys(1, -2, false);
                        redrawNeeded = true;
                        Engine.turnCount = 0;
                        dirty = false;
                    }
                    if (event == 3) {
                        difficulty4 = computeRank();
                        hoverIndex = 0;
                        redrawNeeded = false;
                        clearKeys();
                        // dirty survives the exit only when pauseDelay is 13.
                        if (pauseDelay != 13) {
                            dirty = false;
                        }
                    }
                    // Event 4 leaves for the pause menu and sets dirty, so that menu will return
                    // here.
                    if (event == 4) {
                        hoverIndex = 10;
                        dirty = true;
                        setState(13);
                    }
                    if (event == 5) {
                        hoverIndex = 10;
                        difficulty4 = computeRank();
                    }
                    if (event == 1) {
                        // Key 18 pauses, using the same path as event 4.
                        if (isKeyDown(18)) {
                            dirty = true;
                            playSound(11);
                            setState(13);
                        } else if (wasKeyPressed(11) || wasKeyPressed(5)) {
                            playSound(13);
                            // A confirm press first reveals the rest of the current page; a second
                            // press turns the page, or moves to the next entry after its last
                            // page.
                            if (menuMode == 2) {
                                // advance the story text by one page, or to the next entry when it is done
                                String text = names[menuCursor2];
                                int kind = itemCosts[menuCursor2];
                                int width = menuWidth;
                                int linesPerPage = 3;
                                // Kind 6 wraps at 220 pixels with eight lines per page, other
                                // kinds from 4 wrap at 220 with three lines, and lower kinds wrap
                                // at menuWidth with three.
                                if (kind == 6) {
                                    width = 220;
                                    linesPerPage = 8;
                                } else if (kind >= 4) {
                                    width = 220;
                                }
                                short[] lines = fonts[74].wrapText(text, width, false);
                                short lineCount = lines[0];
                                int pageEnd;
                                if (lineCount > sourceIds[0] + linesPerPage) {
                                    pageEnd = lines[(sourceIds[0] + linesPerPage - 1) * 3 + 1]
                                            - (sourceIds[0] < linesPerPage ? (short) 0
                                                    : lines[(sourceIds[0] - 1) * 3 + 1]);
                                } else if (lineCount <= linesPerPage) {
                                    pageEnd = lines[(lineCount - 1) * 3 + 1];
                                } else {
                                    pageEnd = lines[(lineCount - 1) * 3 + 1]
                                            - (lineCount % linesPerPage == 0
                                                    ? lines[(lineCount - linesPerPage - 1) * 3 + 1]
                                                    : lines[(lineCount / linesPerPage * linesPerPage - 1) * 3 + 1]);
                                }
                                // Pages advance while more than one page of lines remains after
                                // the current start; with 7 lines and 3 per page, starts 0 and 3
                                // advance, and start 6 moves to the next entry.
                                if (sourceIds[0] < lineCount - linesPerPage) {
                                    if (stageTotals[0] >= pageEnd) {
                                        sourceIds[0] = sourceIds[0] + linesPerPage;
                                        stageTotals[0] = 0;
                                    } else {
                                        stageTotals[0] = pageEnd;
                                    }
                                } else if (stageTotals[0] >= pageEnd) {
                                    menuCursor2++;
                                    sourceIds[0] = 0;
                                    stageTotals[0] = 0;
                                } else {
                                    stageTotals[0] = pageEnd;
                                }
                            }
                        }
                        // Key 19 skips the rest of the story and goes to state 18 in demo mode.
                        if (wasKeyPressed(19)) {
                            menuCursor2 = menuPage;
                            setState(18);
                            isDemo = true;
                            clearKeys();
                            playSound(11);
                            break;
                        }
                        // Once menuCursor2 reaches menuPage every entry has been shown, and the
                        // story ends.
                        if (menuCursor2 == menuPage) {
                            setState(18);
                        }
                    }
                    if (event == 2) {
                        // The flag is forced on, so the scene is repainted on every frame.
                        redrawNeeded = true;
                        if (redrawNeeded || forceRedraw) {
                            Engine.beginFrame();
                            Engine.drawLevel(0);
                            drawScene();
                            if (menuMode == 2) {
                                // Kinds 1 and 5 place the cursor at y 45 and skip the filled box;
                                // every other kind gets a 260 by 70 box at (40, 10).
                                if (itemCosts[menuCursor2] != 1 && itemCosts[menuCursor2] != 5) {
                                    fillRect(graphics, 40, 10, 260, 70, true);
                                } else {
                                    cursorSprite.y = 45;
                                }
                                graphics.setColor(16777215);
                                // Two outlines, one pixel apart, give a two-pixel frame.
                                graphics.drawRoundRect(Layout.HEIGHT - 10 - 70, 40, 70, 260, 10, 10);
                                graphics.drawRoundRect(Layout.HEIGHT - 10 - 70 - 1, 39, 72, 262, 10, 10);
                                // Text is drawn only while an entry remains.
                                if (menuCursor2 != menuPage) {
                                    drawStory();
                                }
                            } else if (menuMode == 0) {
                                if (itemCosts[menuCursor2] != 1 && itemCosts[menuCursor2] != 5) {
                                    cursorSprite.y = menuTop;
                                } else {
                                    cursorSprite.y = 45;
                                }
                                // Animation 0 plays once, and when it finishes the mode switches
                                // to text pages.
                                cursorSprite.setAnimation(0, 1);
                                cursorSprite.update();
                                // The tick is shifted left by four, so the cursor is drawn with
                                // sixteen times the tick value.
                                cursorSprite.draw(animTick2 << 4);
                                if (cursorSprite.isAnimationDone()) {
                                    menuMode = 2;
                                }
                            } else if (menuMode == 1) {
                                if (itemCosts[menuCursor2] != 1 && itemCosts[menuCursor2] != 5) {
                                    cursorSprite.y = menuTop;
                                } else {
                                    cursorSprite.y = 45;
                                }
                                // Animation 15 plays once, and when it finishes the story state
                                // hands over to state 18.
                                cursorSprite.setAnimation(15, 1);
                                cursorSprite.update();
                                cursorSprite.draw(animTick2 << 4);
                                if (cursorSprite.isAnimationDone()) {
                                    setState(18);
                                }
                            }
                        }
                        drawHud();
                        drawCursor();
                    }
                    return;

                case 20:
                    if (event == 0) {
                        Thread.sleep(500L);
                        setSoftKeys(-1, -1, false);
                        currentText = getText(52);
                        // The credits text has the MIDlet-Version property inserted, and it is
                        // wrapped 70 pixels narrower than the screen.
                        currentText = formatText(currentText, midlet.getAppProperty("MIDlet-Version"));
                        fontMetrics = fonts[74].wrapText(currentText, screenWidth2 - 70, false);
                        // The credits start 32 pixels above the bottom edge, at y 208 for a
                        // 240-pixel screen.
                        phase2 = screenHeight2 - 32;
                    }
                    if (event == 1) {
                        // A forced redraw sends a pointer release at -1000, -1000, well off the
                        // screen.
                        if (forceRedraw) {
                            pointerReleased(-1000, -1000);
                        }
                        playMusic(0, true);
                        int key = readKey();
                        int speed = 2;
                        // Key 18 leaves unless cameraX2 is 10: to state 26 when the extras are
                        // available and cameraX2 is 4, otherwise to the main menu. When cameraX2
                        // is 10, key 19 returns to the options state instead.
                        if (cameraX2 != 10 && key == 18) {
                            playSound(11);
                            if (Extras.isAvailable() && cameraX2 == 4) {
                                setState(26);
                            } else {
                                setState(6);
                            }
                            clearKeys();
                        } else if (cameraX2 == 10 && key == 19) {
                            playSound(12);
                            setState(10);
                            clearKeys();
                        } else if (isKeyHeld(5) || isKeyHeld(11)) {
                            speed = 4;
                        }
                        // scroll the credits upwards and wrap around once they have left the screen
                        int textHeight = fontMetrics[0] * (fonts[74].getFontHeight() + fonts[74].getLineGap());
                        // Once the whole text has scrolled above the top it restarts at the
                        // bottom. Example: 20 lines of height 12 with gap 2 make 280 pixels, so
                        // the reset happens once the position passes -280.
                        if (phase2 > -textHeight) {
                            phase2 -= speed;
                        } else {
                            phase2 = screenHeight2 - 32;
                        }
                        if (phase2 > screenHeight2) {
                            phase2 = screenHeight2;
                        }
                    }
                    if (event == 2) {
                        graphics.setColor(0);
                        fillRect(graphics, 0, 0, screenWidth2, screenHeight2, true);
                        fonts[74].setStyle(1);
                        fonts[74].drawTextBlock(graphics, currentText, fontMetrics, screenWidth2 >> 1, phase2, 0, 999,
                                17, -1, false);
                        // Two gradient bands, over the lower half and the top quarter, soften the
                        // text near those edges before the heading is drawn on top.
                        drawFade(0, screenHeight2 >> 1, screenWidth2, screenHeight2 >> 1, -16777216, 0, 16);
                        drawFade(0, 0, screenWidth2, screenHeight2 >> 2, -16777216, 1711276032, 32);
                        fonts[74].drawString(graphics, getText(39), Layout.CENTER_X, 10, 17);
                        // When cameraX2 is 4 only soft key variant 2 is drawn; the break skips the
                        // default soft key.
                        if (cameraX2 == 4) {
                            drawSoftKey(11, 2);
                            break;
                        }
                        drawSoftKey(11, 0);
                    }
                    return;

                case 21:
                    handleState21(event);
                    return;
                case 25:
                    handleState25(event);
                    return;
                case 26:
                    handleState26(event);
                    return;
                case 27:
                    handleState27(event);
                    return;
                case 28:
                    handleState28(event);
                    return;
                case 29:
                    handleState29(event);
                    return;
                case 30:
                    handleState30(event);
                    return;
                case 31:
                    handleState31(event);
                    return;
                case 32:
                    handleState32(event);
                    return;
                case 33:
                    handleState33(event);
                    return;
                default:
                    // An unregistered state only logs the state number and event; nothing else
                    // happens.
                    log("State [" + phase + "] is undefined. Message sent was: " + event);
                    log("Please make sure to register any state");
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
