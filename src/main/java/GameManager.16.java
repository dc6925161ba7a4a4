/*
 * Runs the game's frame loop on its own thread, pacing repaints, and interprets script opcodes
 * that play sound, set properties, spawn or remove sprites and queue timed commands into the
 * 20-row battleGrid table. Each queued row carries an owner id. runSlots advances that owner's
 * rows every tick, and when one completes it points demoTimer at the script index of the row's
 * target and frees the owner's rows through releaseSlot. A row with duration -1 sets blockingSlot,
 * and while that is positive releaseSlot does nothing. Active objects are kept in a compacted
 * array, an off-screen image can be created, targeted and drawn, and show/hide notifications pause
 * and resume sound and the loop.
 */
import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// The game's main canvas: runs the frame loop, executes script opcodes and manages
// timed script slots, active objects and an off-screen buffer.
public final class GameManager extends Canvas implements Layout, ScreenLayout, BarLayout, Runnable, Tickable {
    private static Player musicPlayer;
    private static ByteArrayInputStream[] soundStreams;
    private static byte[] soundData;
    private static Player[] players;
    public static int screenState;
    public static int elapsedTicks;
    public static int[] layerOrder;
    public static int bonusTimer;
    public static int levelIndex;
    public static int[] bestScores;
    private static short colorDefault;
    private static short colorMatch;
    public static int cameraX2;
    public static int phase;
    private static int pauseDelay;
    private static boolean paused2;
    private static boolean inGame;
    public static int difficulty3;
    private static int cursorIndex;
    public static int difficulty4;
    public static int level;
    private static int[] cellBuffer;
    private static int[] bonusTable;
    private static int[] armorIds;
    public static final int[] costTable;
    private static byte[] imageData;
    private static byte[] flagBits;
    private static int focusSlot;
    private int[] pressTimers;
    private int[] keyPressCounts;
    private int[] cellsX;
    private int[] cellsY;
    private boolean leftHeld;
    private boolean checking;
    private boolean isReady;
    private boolean blink;
    private int cursorRow;
    private int cursorCol;
    private static byte animationPhase;
    private static int[] aiWeights;
    private boolean choiceLocked;
    private static SoftKeyController controller;
    public static boolean fastMode;
    private static int[][] armorStats;
    private static int[][] dialogLines2;
    private static int[] dialogIndexes;
    private static int[][] actorTable;
    private static int[][] actorStates;
    private static int[][] actorPositions;
    private static int[][] actorTargets;
    private static int[][] actorSpeeds;
    private static int[] actorFlags;
    private static boolean dirty;
    public static boolean isDemo;
    private static int demoTimer;
    private static int activeScript;
    private static boolean isDemoOver;
    private static int cursorPos;
    private static int flashBlackTicks;
    /**
     * Twenty rows of nine ints as written by opcode 107: [0] target script id (-1 marks a free
     * row), [1] command kind, [2] type, [3] duration in ticks (-1 = no time limit), [4] mode, [5]
     * and [6] offsets or a sprite id, [7] the Sprite2.tick when queued, [8] owner id.
     */
    private static int[][] battleGrid;
    /**
     * Owner id of a row queued with duration -1; while positive, releaseSlot returns at once.
     * runSlots sets it to -1 after a row completes.
     */
    private static int blockingSlot;
    private static int lifeCount;
    /**
     * Parallel to activeObjectIds; only the first activeObjectCount entries are in use, and
     * removeObject keeps them contiguous.
     */
    private static Sprite2[] activeObjects;
    private static int[] activeObjectIds;
    private static int activeObjectCount;
    /**
     * Indexed by opcode - 100, so opcode 100 reads entry 0; executeOpcode returns this value
     * whether or not it runs the opcode.
     */
    private static int[] opcodeOffsets;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    public static int bonus;
    private static boolean inputEnabled;
    private static boolean inputWasEnabled;
    private static boolean inputPending;
    /**
     * Set by initSound while hidden; the run loop only polls while it is true, and drawFrame
     * clears it.
     */
    static boolean inPaint;
    /**
     * Loop state: -1 means no loop thread, startThread sets 0 and starts one, and the loop ends as
     * soon as it goes negative again.
     */
    static int clipCount;
    private static long frameStartMs;
    private static boolean forceRedraw;
    static int screenWidth2 = 320;
    static int screenHeight2 = 240;
    private static Display display;
    private static boolean firstFrame;
    static MIDlet midlet;
    /**
     * Target frame period in ms for run's pacing; 66 ms gives roughly 15 frames per second.
     */
    private static int baseY = 66;
    private long lastFrameTime;
    /**
     * When 0 or more it overrides the pacing in run: 0 yields, a positive value sleeps that many
     * ms.
     */
    private static int lastKey = -1;
    private static long prevFrameMs;
    static GameManager instance;
    private static Hashtable imageCache;
    private static Hashtable keyMapActions;
    private static Random random;
    private static byte[][] frameData;
    private static int iconAlpha;

    /**
     * Frees every row owned by id, clearing fastMode for each. Only when keepCount is true and the
     * row's kind is 2 is demoTimer set to the script index of the row's target, and to -1 when
     * that index is not positive; the && order means the lookup is skipped otherwise.
     */
    private static void releaseSlot(int id, boolean keepCount) {
        if (blockingSlot > 0) {
            return;
        }
        // An owner may hold several rows, so all 20 are checked instead of stopping at the first
        // match.
        for (int index = 0; index < 20; index++) {
            if (battleGrid[index][8] == id) {
                if (battleGrid[index][1] == 2 && keepCount && (demoTimer = findScriptIndex(battleGrid[index][0])) <= 0) {
                    demoTimer = -1;
                }
                fastMode = false;
                battleGrid[index][0] = -1;
                battleGrid[index][8] = -1;
            }
        }
    }

    /**
     * Advances the rows owned by id for the current tick and handles at most one completion per
     * call. Kind 0 drives the player's effect and completes when Sprite2.hasFlags reports the bit
     * numbered by its type. Kind 2 is a plain timer that completes once its duration has passed.
     * On completion the script jumps to the row's target and the owner's rows are released.
     */
    private static void runSlots(int id) {
        int found = 0;
        int index;
        for (index = 0; index < 20; index++) {
            if (battleGrid[index][8] == id && battleGrid[index][0] != -1) {
                int late;
                // The value is 1 while the row is still inside its duration, and always 1 for
                // duration -1. Example: queued at tick 100 with duration 5, tick 104 gives 4 < 5,
                // so 1; at tick 105 it becomes 0.
                int done = (late = Sprite2.tick - battleGrid[index][7] < battleGrid[index][3] ? 1 : 0) | (battleGrid[index][3] == -1 ? 1 : 0);
                int mode = battleGrid[index][4];
                switch (battleGrid[index][1]) {
                    case 0:
                        {
                            Sprite2 sprite = Sprite2.player;
                            if (done != 0) {
                                // On the tick the row was queued the effect is created with the
                                // duration as its argument. Mode 3 places it at the player's
                                // position plus offsets [5],[6], and mode 4 places it at the
                                // sprite found by id [5], raised by [6]. Any other nonzero mode
                                // clears the effect instead.
                                if (battleGrid[index][7] == Sprite2.tick) {
                                    int slotArg;
                                    if ((slotArg = battleGrid[index][3]) == -1) {
                                        slotArg = -1;
                                    }
                                    if (mode != 0 && 3 != mode && 4 != mode) {
                                        sprite.setEffect(null);
                                    } else {
                                        sprite.setEffect(sprite.createEffect(battleGrid[index][2], slotArg));
                                        if (3 == mode) {
                                            sprite.getEffect().setPosition(sprite.x + battleGrid[index][5], sprite.y + battleGrid[index][6]);
                                        } else if (4 == mode) {
                                            Sprite2 target = Sprite2.findById(battleGrid[index][5]);
                                            sprite.getEffect().setPosition(target.x, target.y + battleGrid[index][6]);
                                        }
                                    }
                                } else {
                                    // On later ticks the effect is restarted when isDemoOver is
                                    // set, repositioned by the same mode rules and stepped once.
                                    if (isDemoOver && sprite.getEffect() != null) {
                                        sprite.getEffect().restart();
                                    }
                                    if (3 == mode) {
                                        sprite.getEffect().setPosition(sprite.x + battleGrid[index][5], sprite.y + battleGrid[index][6]);
                                    } else if (4 == mode) {
                                        Sprite2 target = Sprite2.findById(battleGrid[index][5]);
                                        sprite.getEffect().setPosition(target.x, target.y + battleGrid[index][6]);
                                    }
                                    sprite.updateEffect();
                                }
                                if (Sprite2.hasFlags(1 << battleGrid[index][2], false)) {
                                    found = 1;
                                    if (sprite.getEffect() != null) {
                                        sprite.finishEffect();
                                    }
                                }
                                break;
                            }
                            // Once the duration has run out without the flag, the effect is
                            // cancelled and the row stays queued.
                            if (sprite.getEffect() != null) {
                                sprite.cancelEffect();
                            }
                            break;
                        }
                    case 2:
                        if (done == 0) {
                            found = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Stops the scan at the first completed row, so index still names that row below.
            if (found != 0) {
                break;
            }
        }
        if (found != 0) {
            // A non-positive script index becomes -1 in demoTimer.
            if ((demoTimer = findScriptIndex(battleGrid[index][0])) <= 0) {
                demoTimer = -1;
            }
            releaseSlot(battleGrid[index][8], false);
            // Cleared after the release so that later releaseSlot calls are no longer blocked.
            if (blockingSlot > 0) {
                blockingSlot = -1;
            }
            // In this mode the owner's script keeps running within the same tick until it stops
            // being the active script or no scripts remain.
            if (Sprite2.checkMode(1)) {
                while (hasActiveScripts() && activeScript == id) {
                    updateScripts();
                }
            }
        }
    }

    private static int getOpcodeOffset(int opcode) {
        return opcodeOffsets[opcode - 100];
    }

    // Operands are read little-endian from the script bytes.
    private static int executeOpcode(int opcode, byte[] code, int pos, int start, int end, Sprite2 sprite, int owner) {
        int offset = getOpcodeOffset(opcode);
        if (start != end) {
            return offset;
        }
        switch (opcode) {
            case 101:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    // A demoTimer of -2 turns the jump into -1 instead of a lookup.
                    if (demoTimer != -2) {
                        demoTimer = findScriptIndex(v1);
                        break;
                    }
                    demoTimer = -1;
                    break;
                }
            case 102:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v2 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    // Negative track ids stop sound, and only -1 and -2 do so; any other negative
                    // id does nothing. In demo mode no stop or play happens on this path.
                    if (v1 < 0 && !isDemo) {
                        if (v1 == -1) {
                            try {
                                stopSound();
                                break;
                            } catch (Exception ex) {
                                break;
                            }
                        }
                        if (v1 == -2) {
                            try {
                                stopSound();
                            } catch (Exception ex) {}
                        }
                        break;
                    }
                    // Ids above 10 are handed to playTrack; smaller ids stop the current sound and
                    // call setTrack, passing whether the second operand is zero.
                    if (v1 > 10 && (v1 != 52 || v1 != 53 || v1 != 54)) {
                        if (!isDemo) {
                            playTrack(v1);
                        }
                        break;
                    }
                    if (!isDemo) {
                        try {
                            stopSound();
                        } catch (Exception ex) {}
                        setTrack(v1, v2 == 0);
                        break;
                    }
                    // In demo mode track 3 is left running rather than restarted.
                    if (v1 != 3) {
                        try {
                            stopSound();
                        } catch (Exception ex) {}
                        setTrack(v1, v2 == 0);
                    }
                    break;
                }
            case 103:
                if (!isDemo) {
                    try {
                        stopSound();
                    } catch (Exception ex) {}
                }
                break;
            case 104:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v2 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    if (!isDemo) {
                        // The third operand is a single byte, and zero is passed as true.
                        Sprite2.setProperty(v1, v2, (code[pos] & 0xff) == 0);
                    }
                    break;
                }
            case 105:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v2 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v3 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    // Loads text with 2 + bonus as its second argument and switches to screen 19
                    // only if the load succeeds, marking the display dirty.
                    if (!isDemo && loadTextScript(v1, 2 + bonus, v2, v3)) {
                        showScreen(19);
                        dirty = true;
                    }
                    break;
                }
            case 106:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v2 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v3 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    sprite.runAction(v1, v2, v3, (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8)), sprite);
                    break;
                }
            case 107:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v2 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    // Operand layout is 2+2+4+2+4+4+4 = 22 bytes: three shorts interleaved with
                    // four 32-bit ints, all little-endian.
                    int typeArg = (code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8) + ((code[pos + 2] & 0xff) << 16)
                            + ((code[pos + 3] & 0xff) << 24);
                    pos += 4;
                    short v3 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    int param2 = (code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8) + ((code[pos + 2] & 0xff) << 16)
                            + ((code[pos + 3] & 0xff) << 24);
                    pos += 4;
                    int param3 = (code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8) + ((code[pos + 2] & 0xff) << 16)
                            + ((code[pos + 3] & 0xff) << 24);
                    pos += 4;
                    int param4 = (code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8) + ((code[pos + 2] & 0xff) << 16)
                            + ((code[pos + 3] & 0xff) << 24);
                    int ownerCopy = owner;
                    int param4Copy = param4;
                    int param3Copy = param3;
                    int param2Copy = param2;
                    short v3Copy = v3;
                    int typeCopy = typeArg;
                    short v2Copy = v2;
                    short v1Copy = v1;
                    // Store the command in the first free slot; a duration of -1 blocks until it completes.
                    int slot = 0;
                    // When all 20 rows are occupied, the loop ends without writing anything, so
                    // the command is not queued.
                    while (true) {
                        if (slot >= 20) {
                            break;
                        }
                        if (battleGrid[slot][0] == -1) {
                            battleGrid[slot][0] = v1Copy;
                            battleGrid[slot][1] = v2Copy;
                            battleGrid[slot][2] = typeCopy;
                            battleGrid[slot][3] = v3Copy;
                            battleGrid[slot][4] = param2Copy;
                            battleGrid[slot][5] = param3Copy;
                            battleGrid[slot][6] = param4Copy;
                            battleGrid[slot][7] = Sprite2.tick;
                            battleGrid[slot][8] = ownerCopy;
                            if (v3Copy == -1) {
                                blockingSlot = ownerCopy;
                            }
                            break;
                        }
                        slot++;
                    }
                    break;
                }
            case 110:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v2 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v3 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v4 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    int mode = code[pos] & 0xff;
                    // The spawned sprite's params are copied into a 10-entry array, which requires
                    // params.length to be at most 10. Operands 2–4 and the mode byte go into
                    // entries 6–9, and its single target is the sprite whose id is the first
                    // operand.
                    Sprite2 sprite1 = Sprite2.create(-8, Sprite2.spawnX, Sprite2.spawnY);
                    int[] stats = new int[10];
                    System.arraycopy(sprite1.params, 0, stats, 0, sprite1.params.length);
                    stats[6] = v2;
                    stats[7] = v3;
                    stats[8] = v4;
                    stats[9] = mode;
                    sprite1.params = stats;
                    sprite1.targets = new Sprite2[1];
                    sprite1.targets[0] = Sprite2.findById(v1);
                    break;
                }
            case 111:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    Sprite2 sprite1 = null;
                    // Ids of 0 or below never look anything up, so nothing is removed.
                    if (v1 > 0) {
                        sprite1 = Sprite2.findById(v1);
                    }
                    if (sprite1 != null) {
                        sprite1.remove();
                    }
                    break;
                }
            case 113:
                // Sound failures are swallowed, so a missing or broken player cannot stop the
                // script.
                try {
                    if (isPlaying() && !isDemo) {
                        SoundSystem.play(0, 200);
                    }
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 114:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v2 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    difficulty4 = v1;
                    level = v2;
                    break;
                }
            case 115:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    // In demo mode the operand is read but cursorPos is left unchanged.
                    if (!isDemo) {
                        short v2 = v1;
                        cursorPos = v1;
                    }
                    break;
                }
            case 116:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    short v2 = v1;
                    short v3 = v1;
                    flashBlackTicks = v1;
                    break;
                }
            default:
                break;
        }
        return offset;
    }

    /**
     * Removes the first active object whose id matches and does nothing if none does. Before
     * compaction it flags the object, drops the selection if it pointed there and restores its
     * saved animation. That last step is skipped when savedAnimation holds the sentinel compared
     * here.
     */
    private static void removeObject(int id) {
        for (int index = 0; index < activeObjectCount; index++) {
            if (activeObjectIds[index] == id) {
                activeObjects[index].setFlag(65536);
                if (activeObjects[index] == Sprite2.selected) {
                    Sprite2.clearSelected();
                }
                if (activeObjects[index].savedAnimation != -86065491) {
                    boolean wasSet = activeObjects[index].hasFlag(4194304);
                    // savedAnimation packs two values: 0x00030005 restores with 0x00030000 from
                    // the high half and 5 from the low half.
                    activeObjects[index].setAnimation(activeObjects[index].getAnimation(), activeObjects[index].savedAnimation & ~0xffff, activeObjects[index].savedAnimation & 0xffff);
                    if (activeObjects[index] == Sprite2.player) {
                        // For the player, whether flag 4194304 was set is read before the restore.
                        // If it was, the player's y is moved back by its offset, its state is
                        // reset unless state 1 holds, and the animator is stepped back one frame.
                        if (wasSet) {
                            activeObjects[index].setMode(-1);
                            int fromIdx = activeObjects[index].getOffsetY();
                            activeObjects[index].setY(activeObjects[index].y - fromIdx);
                            if (!activeObjects[index].hasState(1)) {
                                activeObjects[index].resetState();
                            }
                            activeObjects[index].animator.setFrame(activeObjects[index].animator.getFrame() - 1);
                        }
                        activeObjects[index].refresh();
                        // A player left in action 131072 or 196608 is put back into 131072 unless
                        // Sprite2 reports a lock.
                        if ((Sprite2.player.action == 131072 || Sprite2.player.action == 196608) && !Sprite2.isLocked()) {
                            activeObjects[index].setAction(131072, 0);
                        }
                    }
                }
                // Shifts later entries down one place to close the gap; the loop stops early when
                // it reaches lifeCount - 1 and clears that entry instead.
                for (int shift = index; shift < activeObjectCount; shift++) {
                    if (shift == lifeCount - 1) {
                        activeObjects[shift] = null;
                        activeObjectIds[shift] = 0;
                        break;
                    }
                    activeObjects[shift] = activeObjects[shift + 1];
                    activeObjectIds[shift] = activeObjectIds[shift + 1];
                }
                activeObjectCount--;
                activeObjects[activeObjectCount] = null;
                return;
            }
        }
    }

    /**
     * Removes entries from the tail one id at a time, so each object runs removeObject's restore
     * logic; every call lowers activeObjectCount, which ends the loop.
     */
    public static void removeAllObjects() {
        while (activeObjectCount > 0) {
            removeObject(activeObjectIds[activeObjectCount - 1]);
        }
        activeObjectCount = 0;
    }

    /**
     * Must run before clearBuffer or paintBuffer, both of which use bufferGraphics.
     */
    private static void createBuffer(int width, int height) {
        bufferGraphics = (bufferImage = Image.createImage(width, height)).getGraphics();
    }

    private static void clearBuffer(int color) {
        // Always fills the whole buffer with black (0).
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
    }

    private static void drawBuffer(Graphics graphics) {
        if (bufferImage != null) {
            // An anchor of 0 is treated by MIDP as TOP|LEFT, so the buffer covers the canvas from
            // its corner; after releaseBuffer nothing is drawn.
            graphics.drawImage(bufferImage, 0, 0, 0);
        }
    }

    private static void releaseBuffer() {
        bufferImage = null;
        bufferGraphics = null;
    }

    private static void paintBuffer() {
        // Redirects drawing to the off-screen buffer; paintToScreen passes null instead of the
        // buffer.
        setTargetGraphics(bufferGraphics);
    }

    private static void paintToScreen() {
        setTargetGraphics((Graphics) null);
    }

    /**
     * Sets instance first, and sets clipCount to -1 so that startThread will launch the loop.
     * firstFrame stays true so that drawFrame will not repaint before run starts. The static actor
     * tables must already be non-null, because their combined length sizes Sprite.reserve. The
     * SoftKeyController is obtained last, after the key tables are built.
     */
    GameManager(Object midletRef, Object displayRef) {
        super();
        Object displayObj = displayRef;
        Object midletObj = midletRef;
        instance = this;
        clipCount = -1;
        firstFrame = true;
        midlet = (MIDlet) midletObj;
        display = (Display) displayObj;
        setFullScreen();
        keyMapActions = new Hashtable<>();
        (imageCache = new Hashtable<>()).put(new Integer(48), new Integer(6));
        imageCache.put(new Integer(49), new Integer(7));
        imageCache.put(new Integer(50), new Integer(1));
        imageCache.put(new Integer(51), new Integer(9));
        imageCache.put(new Integer(52), new Integer(3));
        imageCache.put(new Integer(53), new Integer(5));
        imageCache.put(new Integer(54), new Integer(4));
        imageCache.put(new Integer(55), new Integer(13));
        imageCache.put(new Integer(56), new Integer(2));
        imageCache.put(new Integer(57), new Integer(15));
        imageCache.put(new Integer(35), new Integer(17));
        imageCache.put(new Integer(42), new Integer(16));
        imageCache.put(new Integer(-7), new Integer(19));
        imageCache.put(new Integer(-6), new Integer(18));
        imageCache.put(new Integer(-8), new Integer(24));
        keyMapActions.put(new Integer(-5), new Integer(5));
        keyMapActions.put(new Integer(-1), new Integer(1));
        keyMapActions.put(new Integer(-2), new Integer(2));
        keyMapActions.put(new Integer(-3), new Integer(3));
        keyMapActions.put(new Integer(-4), new Integer(4));
        prevFrameMs = System.currentTimeMillis();
        lastFrameTime = prevFrameMs;
        pressTimers = new int[4];
        keyPressCounts = new int[4];
        cellsX = new int[4];
        cellsY = new int[9];
        leftHeld = false;
        checking = false;
        isReady = false;
        blink = true;
        ((Displayable) this).getWidth();
        ((Displayable) this).getHeight();
        cursorRow = 0;
        cursorCol = 0;
        choiceLocked = false;
        // Keys 50, 52, 54, 56 and 53 are KEY_NUM2, 4, 6, 8 and 5.
        setKeyMapping(false, 50, 8);
        setKeyMapping(false, 52, 10);
        setKeyMapping(false, 54, 12);
        setKeyMapping(false, 56, 14);
        setKeyMapping(false, 53, 11);
        Sprite.reserve(actorTable.length + actorStates.length + actorPositions.length + actorTargets.length + actorSpeeds.length);
        phase = 1;
        cameraX2 = -1;
        pauseDelay = -1;
        paused2 = false;
        inGame = true;
        difficulty3 = 0;
        cursorIndex = 0;
        controller = SoftKeyController.getInstance(this);
    }

    public final void hideNotify() {
        // Exceptions from pausing or the 500 ms wait are ignored, so stopping sound and music
        // still happens.
        try {
            pauseSound();
            Thread.sleep(500L);
        } catch (Exception ex) {}
        stopSound();
        stopMusic();
        // With focusSlot at -1, showNotify will not restart track 0 unless something sets it back
        // to 0.
        focusSlot = -1;
        // Sets inPaint, so the run loop idles until drawFrame clears it.
        initSound();
        handleEvent(5);
    }

    public final void showNotify() {
        if (focusSlot == 0) {
            setTrack(0, false);
        }
        GameManager game = this;
        // Resumes the loop and resets frame timing before the event is handled.
        drawFrame();
        handleEvent(4);
    }

    public static void enableInput() {
        inputEnabled = true;
        inputWasEnabled = false;
    }

    public static void disableInput() {
        // Pending input is cleared only when input was enabled; a second call does nothing.
        if (inputEnabled) {
            inputEnabled = false;
            inputWasEnabled = false;
            inputPending = false;
        }
    }

    /**
     * Counts 1 for the base plus one for each bit 2, 4, 8, 0x10, 0x20 of b_4[2] whose paired
     * values are positive. Example: b_4[2] = 6, b_4[5] = 1 and b_4[7] = 2 give 3.
     */
    private static int countEquippedParts() {
        int count = 1;
        if ((Sprite2.player.b_4[2] & 2) != 0 && (Sprite2.player.b_4[6] > 0 || Sprite2.player.b_4[5] > 0)) {
            count++;
        }
        if ((Sprite2.player.b_4[2] & 4) != 0 && (Sprite2.player.b_4[8] > 0 || Sprite2.player.b_4[7] > 0)) {
            count++;
        }
        if ((Sprite2.player.b_4[2] & 8) != 0 && (Sprite2.player.b_4[10] > 0 || Sprite2.player.b_4[9] > 0)) {
            count++;
        }
        if ((Sprite2.player.b_4[2] & 0x10) != 0 && Sprite2.player.b_4[11] > 0) {
            count++;
        }
        if ((Sprite2.player.b_4[2] & 0x20) != 0 && Sprite2.player.b_4[12] > 0) {
            count++;
        }
        return count;
    }

    protected final void startThread() {
        // Does nothing while a loop already exists, so one thread at most is started.
        if (clipCount >= 0) {
            return;
        }
        screenWidth2 = 320;
        screenHeight2 = 240;
        iconAlpha = 0;
        long currentTimeMillis = System.currentTimeMillis();
        // The generator is created once and reseeded from the clock on each start.
        if (random == null) {
            random = new Random(currentTimeMillis);
        } else {
            random.setSeed(currentTimeMillis);
        }
        clipCount = 0;
        new Thread(this).start();
    }

    protected static void initSound() {
        // Only the first call pauses SoundSystem; repeated calls while hidden have no effect.
        if (!inPaint) {
            inPaint = true;
            SoundSystem.pause();
        }
    }

    protected final void drawFrame() {
        if (inPaint) {
            long currentTimeMillis;
            // All timing baselines move to now, so run does not treat the time spent hidden as one
            // long frame.
            frameStartMs = currentTimeMillis = System.currentTimeMillis();
            prevFrameMs = currentTimeMillis;
            lastFrameTime = currentTimeMillis;
            inPaint = false;
            setFullScreen();
            forceRedraw = true;
            // Before run has started, the repaint is left to the loop.
            if (!firstFrame) {
                ((Canvas) this).repaint();
            }
            // Clears key state so keys held across the pause do not fire.
            resetKeyState();
        }
    }

    /**
     * Size changes are ignored; the logical size stays at the 320×240 set in startThread.
     */
    public final void sizeChanged(int width, int height) {}

    private void setFullScreen() {
        ((Canvas) this).setFullScreenMode(true);
        // Calls setCurrent only when this canvas is not already shown.
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    public final void run() {
        try {
            setFullScreen();
            firstFrame = false;
            while (clipCount >= 0) {
                if (!inPaint) {
                    ((Canvas) this).repaint();
                    ((Canvas) this).serviceRepaints();
                    long currentTimeMillis = System.currentTimeMillis();
                    // Clamping keeps currentTimeMillis - lastFrameTime from going negative if the
                    // clock moves backward.
                    lastFrameTime = Math.min(lastFrameTime, currentTimeMillis);
                    if (lastKey >= 0) {
                        if (lastKey == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(lastKey);
                        }
                    } else {
                        // Sleeps for whatever remains of the frame period, at least 1 ms. A 20 ms
                        // frame sleeps 46 ms, and an 80 ms frame sleeps 1 ms.
                        Thread.sleep(Math.max(1L, baseY - (currentTimeMillis - lastFrameTime)));
                    }
                    lastFrameTime = System.currentTimeMillis();
                    continue;
                }
                // While inPaint is set the loop only polls every millisecond and does not repaint.
                lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                Thread.sleep(1L);
            }
        } catch (Exception ex) {
            // Any exception, including an interrupted sleep, ends the loop.
            clipCount = -1;
        }
        // When the loop ends, frame data is dropped and the MIDlet is destroyed, so setting
        // clipCount negative elsewhere shuts down the application.
        frameData = null;
        System.gc();
        midlet.notifyDestroyed();
    }
}
