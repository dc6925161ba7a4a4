/*
 * Runs the game's loading and setup work as a sequence of numbered commands, and draws frames 10
 * and 11 of sprite fonts[74] depending on phase and busy2. advanceStep is called once per tick. It
 * passes activeScores[phase2] to runCommand, then decides from showProgress, menuCursor and
 * animFrame whether phase2 moves on; when phase2 reaches sequenceLength it sets showCredits, which
 * isDone reports. The commands share static state: most open an archive with openResource, read
 * entries or objects from it, then call releaseResources. A command that reads must therefore come
 * after the one that opens the archive. setKeyState stores the values that handleInput later
 * tests.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Almost all state is static, so every command and the drawing code work on a single shared set of
 * fields no matter which instance runs.
 */
public final class GameManager extends Canvas implements Layout, ScreenLayout, BarLayout, Runnable, Tickable {
    private static Player musicPlayer;

    private static ByteArrayInputStream[] soundStreams;

    private static byte[] soundData;

    private static Player[] players;

    private static boolean soundEnabled;

    public static byte difficulty;

    public static byte colorIndex;

    public static int enemyCount;

    public static int bulletCount;

    public static int level;

    public static int selectedIndex;

    public static byte cursorStep;

    public static int phase;

    private static boolean inGame;

    public static int cursorCol;

    public static int cursorRow;

    /**
     * Set only by setKeyState; the values -1 and -2 make handleInput skip its first group of
     * drawing.
     */
    private static int bossHealth;

    /**
     * Set only by setKeyState; the values -1 and -2 make handleInput skip its second group of
     * drawing.
     */
    private static int bossPhase;

    private static boolean cursorVisible;

    /**
     * Holds ids that are pending.
     */
    private static int[] pendingIds;

    private static int[] queuedIds;

    private static String[] labels;

    private static int[] allIds;

    private static byte[] animFrames2;

    private static byte[] animDelays;

    private static int[][] layouts;

    private static int[][] layoutExtras;

    private static int[] animFrames;

    /**
     * The command sequence that is running now; advanceStep compares it with allIds by identity,
     * not by content, to pick the paced rules for steps 15 and later.
     */
    private static int[] activeScores;

    /**
     * Command 36 sets this to 5.
     */
    private static int cameraTarget;

    /**
     * Index into activeScores of the command that runs next; it only grows, and reaching
     * sequenceLength ends the sequence.
     */
    public static int phase2;

    private static int sequenceLength;

    private static boolean inStage;

    /**
     * Set once phase2 reaches sequenceLength; after that advanceStep runs the last command again
     * but never changes the counters.
     */
    private static boolean showCredits;

    /**
     * True while a multi-tick command (140 or 141) still has work queued; while it is set,
     * advanceStep repeats the same step instead of moving phase2.
     */
    private static boolean showProgress;

    /**
     * Counts the ticks spent on the current step; it is reset to 0 each time phase2 moves on.
     */
    private static int fadeLevel;

    /**
     * Total entry count captured when command 140 or 141 starts.
     */
    private static int fadeSpeed;

    private static int animFrame;

    /**
     * Gate counter from 0 to 3 used in the allIds sequence from step 15 on; the command at that
     * step runs only when it equals 3.
     */
    private static int menuCursor;

    /**
     * Cache key of the layer sprite loaded by command 53, built as currentLayer + (shift << 8); -1
     * means nothing is cached, so the next command 53 reloads.
     */
    private static int flashTime;

    /**
     * Index into fonts of the layer sprite taken from animDelays[bonus * 5]; -1 means the current
     * bonus has no layer.
     */
    static int currentLayer;

    /**
     * One byte per sound slot; command 39 writes 1 for each slot whose entry is not enabled.
     */
    private static byte[] listFlags;

    private static int[] reservedIds;

    public static int[] levelScores;

    public static int loadCounter;

    public static boolean busy2;

    private static String messageText;

    public static int[] highScores;

    private static int savedLevel;

    private static int lastTab;

    public static boolean bonusUnlocked;

    /**
     * Eight bytes from the common save record; command 42 indexes it by bonus to set defaultFlags,
     * so bonus must stay between 0 and 7.
     */
    private static byte[] flagBits;

    public static byte defaultFlags;

    static Sprite[] sprites;

    static short[][] shortTables;

    private static Sprite3[] animObjects;

    private static boolean commonLoaded;

    private static boolean isVisible;

    /**
     * Read as triples; the first value of each triple is a sound slot index that command 39
     * checks.
     */
    private static int[] keyDurations;

    private int[] extraValues;

    /**
     * Built big-endian from bytes 15 to 18 of the common save record.
     */
    private static int checksum;

    private static int[][] levelSlots;

    private static byte animationPhase;

    private static byte bonusIndex;

    /**
     * Sixteen ints, 8 rows of 2, read from the common save record.
     */
    private static int[] aiWeights;

    static Sprite3 cursor2;

    public static boolean isBossLevel;

    private static int[] dialogIndexes;

    private static int[][] actorTable;

    private static int[][] actorStates;

    private static int[][] actorPositions;

    private static int[][] actorTargets;

    private static int[][] actorSpeeds;

    private static Sprite3[] enemies;

    private static int[] actorFlags;

    public static int stageDepth;

    private static byte[] collisionMap;

    private static byte[] colorBytes;

    private static byte[][][] chunkData;

    private static short[] chunkIndex;

    private static short[] chunkOffset;

    private static int[][] sampleData;

    private static int frameDelay;

    private static Image[] images;

    public static Sprite[] fonts;

    public static boolean hasBlood;

    public static boolean copCensor;

    private static String currentPath;

    public static int bonus;

    public static int selectedSlot;

    public static boolean exitRequested2;

    public static int animTick;

    public static Sprite3 leftMenu;

    private static Sprite3 lastTarget;

    public static Graphics graphics = null;

    static int screenWidth2 = 320;

    static int screenHeight2 = 240;

    static MIDlet midlet;

    static GameManager instance;

    private static int[] ranks;

    private static boolean inited;

    static int flags;

    /**
     * Table of 18 rows, of which only row 13 is allocated (with 5 ints) by command 52; command 58
     * rewrites element 1 of that row.
     */
    static int[][] textColors;

    private static int iconY;

    private static int iconX;

    private static int iconHeight;

    /**
     * Stores the two values and the visibility flag that handleInput reads on its next call;
     * passing -1 or -2 for a value suppresses the matching drawing group.
     */
    private static void setKeyState(int phaseValue, int healthValue, boolean visible) {
        bossHealth = healthValue;
        bossPhase = phaseValue;
        cursorVisible = visible;
    }

    /**
     * Draws nothing unless fonts[74] exists, which command 31 guarantees. The sprite's palette is
     * switched to 2 for the calls below and then restored, so other users of the sprite keep their
     * palette.
     */
    private static void handleInput() {
        if (fonts != null && fonts[74] != null) {
            int savedFlag = fonts[74].getPalette();
            fonts[74].setPalette(2);
            // First group: phase 6 draws frame 10 at 1 when busy2 is false; every other case draws
            // frame 11 at 2.
            if (bossHealth != -1 && bossHealth != -2)
                switch (phase) {
                    case 6:
                        if (!busy2) {
                            renderFrame(10, 1);
                            break;
                        }
                        renderFrame(11, 2);
                        break;
                    default:
                        renderFrame(11, 2);
                        break;
                }

            // Second group. For example, phase 7 with busy2 false draws nothing, phase 7 with
            // busy2 true draws frame 11 at 1, and phase 18 never draws.
            if (bossPhase != -1 && bossPhase != -2)
                switch (phase) {
                    case 18:
                        break;

                    case 31:
                        renderFrame(11, 0);
                        break;

                    case 7:
                        if (busy2)
                            renderFrame(11, 1);
                        break;

                    case 10:
                        if (busy2)
                            renderFrame(11, 1);
                        break;

                    case 13:
                        if (busy2)
                            renderFrame(11, 1);
                        break;

                    case 16:
                        if (busy2)
                            renderFrame(11, 1);
                        break;

                    // Phase 6 is the only case here that draws in both states: frame 11 at 1 while
                    // busy2 is true, otherwise frame 10 at 0.
                    case 6:
                        if (busy2) {
                            renderFrame(11, 1);
                            break;
                        }
                        renderFrame(10, 0);
                        break;

                    case 3:
                        if (busy2)
                            renderFrame(11, 1);
                        break;

                    default:
                        renderFrame(11, 0);
                        break;
                }


            // Restores the palette saved above.
            fonts[74].setPalette(savedFlag);
        }
    }

    /**
     * True only when the stage flag is set and the command sequence has reached its end.
     */
    private static boolean isDone() {
        if (inStage && showCredits)
            return true;
        return false;
    }

    /**
     * Runs one setup command chosen by id; ids that match no case do nothing. Commands that read
     * entries assume an archive was opened by an earlier command in the same sequence, and many of
     * them release it again before returning.
     */
    private static void runCommand(int command) {
        switch (command) {
            // Reads entries 1 and 0 from the archive that is already open, takes defaultFlags from
            // flagBits[bonus], then loads the "/EN" section numbered bonus + 2; for example, bonus
            // 3 loads section 5.
            case 42: {
                int bonusLocal = bonus;
                byte[] colors = readEntryBytes(1);
                byte[] scripts = readEntryBytes(0);
                colorBytes = colors;
                defaultFlags = flagBits[bonusLocal];
                buildNeededFlags();
                loadScripts(scripts);
                String name = "/EN";
                loadSection("/EN", bonusLocal + 2);
                randomizeDifficulty();
                return;
            }
            case 30: {
                String name = "/EN";
                loadSection("/EN", 1);
                loadSection(name, 0);
                return;
            }
            // Gives fonts 73, 74 and 75 the same character map, so command 31 must have created
            // them first.
            case 32: {
                short[] shorts = (short[]) readObject(3);
                fonts[73].setCharMap(shorts);
                fonts[74].setCharMap(shorts);
                fonts[75].setCharMap(shorts);
                return;
            }
            // Creates two menu sprites from fonts[61] with animations 13 and 26; selectedSlot
            // starts at 40 on a world stage, otherwise at -58.
            case 51: {
                if (isWorldStage()) {
                    selectedSlot = 40;
                } else {
                    selectedSlot = -58;
                }
                exitRequested2 = false;
                (leftMenu = new Sprite3(fonts[61], 0, 0)).setAnimation(13, -1);
                (lastTarget = new Sprite3(fonts[61], 0, 0)).setAnimation(26, -1);
                animTick = -1;
                return;
            }
            case 45: {
                applyNeededFlags();
                return;
            }
            case 48: {
                return;
            }
            case 56: {
                return;
            }
            case 46: {
                resetMenu();
                return;
            }
            // Reads the application properties. hasBlood is true only for the exact value "1", and
            // copCensor only for the exact value "0"; a missing property gives false.
            case 35: {
                String hasBloodValue;
                if ((hasBloodValue = midlet.getAppProperty("HAS-BLOOD")) != null) {
                    hasBlood = hasBloodValue.equals("1");
                } else {
                    hasBlood = false;
                }
                String copCensorValue;
                if ((copCensorValue = midlet.getAppProperty("COP-CENSOR")) != null) {
                    copCensor = copCensorValue.equals("0");
                    return;
                }
                copCensor = false;
                return;
            }
            case 0: {
                releaseResources();
                return;
            }
            // Opens "/19" and reads object 0 into levelSlots and object 9 into animFrames.
            case 57: {
                String name = "/19";
                openResource("/19");
                levelSlots = new int[8][6];
                levelSlots = (int[][]) readObject(0);
                animFrames = (int[]) readObject(9);
                releaseResources();
                return;
            }
            case 33: {
                releaseResources();
                return;
            }
            case 59: {
                Sprite2.cachedImages = null;
                return;
            }
            // Reads the actor layout for the current bonus (object 1 + bonus of "/19"). Each row
            // holds the fonts index at [0], a palette variant or -1 at [1], the animation at [3],
            // the x position at [4] and the flags at [6].
            case 60: {
                String name = "/19";
                openResource("/19");
                layouts = (int[][]) readObject(1 + bonus);
                releaseResources();
                if (layouts.length > 0) {
                    // Queues the sprite of every layout row so that the "/17" pass below loads
                    // them all.
                    for (int i = 0; i < layouts.length; i++) {
                        int actor;
                        setEntry(actor = layouts[i][0], 1, 0, 128);
                    }
                    currentPath = "/17";
                    String name2 = "/17";
                    // Busy-waits until every queued entry in "/17" has been processed.
                    openResource("/17");
                    while (hasPendingEntries());
                    releaseResources();
                    int soundIndex = -1;
                    String name3 = "/6";
                    openResource("/6");
                    enemies = new Sprite3[layouts.length];
                    for (int i = 0; i < enemies.length; i++) {
                        // Every actor starts at y = 165 with x taken from its layout row.
                        enemies[i] = new Sprite3(fonts[layouts[i][0]], layouts[i][4], 165);
                        enemies[i].setFlags(layouts[i][6]);
                        enemies[i].setAnimation(layouts[i][3], -1);
                        // Only fonts 0, 13 and 11 get replacement palette data, at base entries 0,
                        // 3 and 4 plus the variant. For example, a row with [0] = 13 and [1] = 1
                        // reads entry 4 of "/6" into palette 1.
                        switch (layouts[i][0]) {
                            case 0:
                                if (layouts[i][1] != -1)
                                    soundIndex = 0 + layouts[i][1];
                                break;

                            case 13:
                                if (layouts[i][1] != -1)
                                    soundIndex = 3 + layouts[i][1];
                                break;

                            case 11:
                                if (layouts[i][1] != -1)
                                    soundIndex = 4 + layouts[i][1];
                                break;

                            default:
                                break;
                        }
                        if (soundIndex != -1) {
                            byte[] sound = readEntryBytes(soundIndex);
                            fonts[layouts[i][0]].setPaletteData(layouts[i][1], sound);
                        }
                        // Reset for each row so that a row with no variant does not reuse the
                        // previous row's entry.
                        soundIndex = -1;
                    }
                    releaseResources();
                    actorFlags = new int[layouts.length];
                    // Every actor starts with flags value 7.
                    for (int i = 0; i < actorFlags.length; i++)
                        actorFlags[i] = 7;
                }
                return;
            }
            // Loads the layer sprite given by the first of the 5 per-bonus table slots. It reuses
            // the cached one when flashTime matches; for example, layer 40 with shift 2 gives key
            // 552 and palette mask 1 << 2 = 4.
            case 53: {
                int unit = 1;
                byte shift = animFrames2[bonus * 5];
                if ((currentLayer = animDelays[bonus * 5]) != -1) {
                    int loaded;
                    if ((loaded = flashTime != -1 && fonts[currentLayer] != null && flashTime == currentLayer + (shift << 8) ? 1 : 0) == 0) {
                        fonts[currentLayer] = createSprite(currentLayer, 1 << shift, true, true);
                        fonts[currentLayer].setPalette(shift);
                        flashTime = currentLayer + (shift << 8);
                    }
                    int[] bounds = new int[4];
                    // stageDepth is element 2 of the rectangle of frame 0 of the layer sprite.
                    fonts[currentLayer].getFrameRect(bounds, 0, 0, 0, 0, 0);
                    stageDepth = bounds[2];
                }
                return;
            }
            case 36: {
                cameraTarget = 5;
                return;
            }
            // Runs its body once per program run. It sets row 13 of textColors to -1, 100, -1,
            // 100, 100 and selects the game sprite pool; because the switch value is the constant
            // 13, only that branch runs.
            case 52: {
                if (!inited) {
                    flags = 0;
                    iconX = screenWidth2;
                    iconHeight = screenHeight2;
                    (textColors = new int[18][])[13] = new int[5];
                    int row = 13;
                    switch (13) {
                        case 13:
                            textColors[13][1] = 100;
                            textColors[13][2] = -1;
                            textColors[13][0] = -1;
                            textColors[13][3] = 100;
                            textColors[13][4] = 100;
                            break;

                        case 16:
                            textColors[16][0] = 0;
                            break;

                        default:
                            break;
                    }
                    iconY = 0;
                    inited = true;
                    Sprite.selectPool(Sprite.gamePool);
                    return;
                }
                return;
            }
            // Loads fonts[76] from the second per-bonus table slot, where animFrames2 supplies the
            // palette argument; -1 leaves the slot unchanged.
            case 50: {
                if (animDelays[bonus * 5 + 1] != -1)
                    fonts[76] = createSprite(animDelays[bonus * 5 + 1], animFrames2[bonus * 5 + 1], true, true);
                return;
            }
            // Clears layers 0 and 2 and unloads fonts 76 to 80, setting them to null so that a
            // later command 50 recreates fonts[76].
            case 21: {
                Sprite3.clearLayer(0);
                Sprite3.clearLayer(2);
                if (fonts[76] != null)
                    fonts[76].unload();
                if (fonts[77] != null)
                    fonts[77].unload();
                if (fonts[78] != null)
                    fonts[78].unload();
                if (fonts[79] != null)
                    fonts[79].unload();
                if (fonts[80] != null)
                    fonts[80].unload();
                fonts[76] = null;
                fonts[77] = null;
                fonts[78] = null;
                fonts[79] = null;
                fonts[80] = null;
                System.gc();
                collisionMap = null;
                return;
            }
            // Dropping the layer sprite also resets flashTime, so the next command 53 always
            // reloads it.
            case 23: {
                leftMenu = null;
                lastTarget = null;
                if (currentLayer != -1) {
                    fonts[currentLayer] = null;
                    flashTime = -1;
                    System.gc();
                }
                return;
            }
            // Builds Sprite2.cachedImages only once while it is null, with one image per expanded
            // id and colour value. For each image, row 13 of the colour table gets that colour
            // between enableShade and disableShade. Command 59 clears the cache so that this runs
            // again.
            case 58: {
                if (isWorldStage()) {
                    Sprite sprite = fonts[20];
                    int[] ids = expandIds(dialogIndexes, sprite);
                    if (Sprite2.cachedImages == null) {
                        Sprite2.cachedImages = new Image[ids.length][Sprite2.colorValues.length];
                        for (int row = 0; row < Sprite2.colorValues.length; row++) {
                            for (int col = 0; col < ids.length; col++) {
                                enableShade(13, false);
                                int value = Sprite2.colorValues[row];
                                textColors[13][1] = value;
                                Sprite2.cachedImages[col][row] = sprite.renderFrameImage(ids[col], 0, 0);
                                disableShade(13, false);
                            }
                        }
                    }
                }
                return;
            }
            // Frees cached pool entries. Pool ids are offsets into the actor tables laid end to
            // end, so an index found in actorPositions is shifted by the lengths of actorTable and
            // actorStates. For example, lengths 10 and 2 with a found index 3 free entry 15.
            case 20: {
                String name = "--------------------------------------------------- reset all cache pool";
                for (int index = 0; index < 2; index++) {
                    int poolId;
                    if ((poolId = findIndex(actorStates, index)) != -1) {
                        new StringBuffer().append("++++ free game _poolID :").append(poolId + actorTable.length).toString();
                        Sprite.freePoolEntry(poolId + actorTable.length);
                    }
                }
                for (int index = 0; index < 71; index++) {
                    int poolId;
                    if ((poolId = findIndex(actorPositions, index)) != -1) {
                        new StringBuffer().append("++++ free game _poolID :").append(poolId + actorTable.length + actorStates.length).toString();
                        Sprite.freePoolEntry(poolId + actorTable.length + actorStates.length);
                    }
                }
                for (int index = 0; index < 5; index++) {
                    int poolId;
                    if ((poolId = findIndex(actorSpeeds, index)) != -1) {
                        new StringBuffer().append("++++ free game _poolID :").append(poolId + actorTable.length + actorStates.length + actorPositions.length + actorTargets.length).toString();
                        Sprite.freePoolEntry(poolId + actorTable.length + actorStates.length + actorPositions.length + actorTargets.length);
                    }
                }
                // Clears the counters and flushes the entries only after the pool entries are
                // freed.
                resetCounters();
                flushEntries();
                System.gc();
                return;
            }
            // Drops all stage effects and stage data, including the colour bytes and chunk tables
            // that commands 42 and 47 rely on.
            case 22: {
                Sprite2.resetEffects();
                Sprite2.clearEffects();
                clearStageData();
                colorBytes = null;
                chunkData = null;
                chunkIndex = null;
                chunkOffset = null;
                sampleData = null;
                System.gc();
                return;
            }
            // Opens the archive named by labels[bonus]; currentPath is not updated here.
            case 2: {
                String label;
                openResource(label = labels[bonus]);
                return;
            }
            case 6: {
                currentPath = "/17";
                String name = "/17";
                openResource("/17");
                return;
            }
            case 7: {
                currentPath = "/2";
                String name = "/2";
                openResource("/2");
                return;
            }
            case 1: {
                currentPath = "/1";
                String name = "/1";
                openResource("/1");
                return;
            }
            case 49: {
                currentPath = "/18";
                String name = "/18";
                openResource("/18");
                return;
            }
            // Creates fonts 75, 73 and 74, the sprites that handleInput and command 32 use;
            // fonts[75] gets one extra unit of spacing.
            case 31: {
                fonts[75] = createSprite(2, 63, false, false);
                fonts[73] = createSprite(1, 7, false, false);
                fonts[74] = createSprite(0, 63, false, false);
                fonts[75].setSpacing(fonts[75].getSpacing() + 1);
                new StringBuffer().append("FONTS   =========================     ").append(frameDelay);
                return;
            }
            // Builds images[0] from entry 0 of "/3" before the device is set up with the screen
            // size.
            case 34: {
                String name = "/3";
                openResource("/3");
                byte[] data = readEntryBytes(0);
                images[0] = Image.createImage(data, 0, data.length);
                releaseResources();
                Device.init(GloftDIH5.instance, instance, screenWidth2, screenHeight2);
                return;
            }
            // Uses the common save record only when it has at least 93 bytes and its first byte is
            // 1; anything else resets the save data to defaults.
            case 38: {
                byte[] header;
                if ((header = loadRecord("DH5_COMMON")) != null && header.length >= 93 && header[0] == 1) {
                    frameDelay = header[1];
                    commonLoaded = true;
                    isVisible = true;
                    bonusUnlocked = header[12] > 0;
                    frameDelay = 0;
                    savedLevel = header[8];
                    highScores[0] = header[7];
                    highScores[1] = header[8];
                    highScores[2] = header[9];
                    lastTab = header[11];
                    checksum = (header[15] & 0xFF) << 24 | (header[16] & 0xFF) << 16 | (header[17] & 0xFF) << 8 | header[18] & 0xFF;
                    animationPhase = header[19];
                    bonusIndex = header[20];
                    byte[] headerCopy = header;
                    // Each of the 16 weights takes 4 big-endian bytes starting at 21 + index * 4;
                    // for example, row 2, column 1 is index 5 and reads bytes 41 to 44. Byte 85 +
                    // row fills flagBits.
                    for (int row = 0; row < 8; row++) {
                        for (int col = 0; col < 2; col++)
                            aiWeights[(row << 1) + col] = (headerCopy[21 + ((row << 1) + col << 2)] & 0xFF) << 24 | (headerCopy[21 + ((row << 1) + col << 2) + 1] & 0xFF) << 16 | (headerCopy[21 + ((row << 1) + col << 2) + 2] & 0xFF) << 8 | headerCopy[21 + ((row << 1) + col << 2) + 3] & 0xFF;
                        flagBits[row] = headerCopy[row + 85];
                    }
                    // If applying the stored option fails, the data already loaded is kept and the
                    // command ends without an error.
                    try {
                        Sprite3.applyOption(header[3]);
                    } catch (Exception ignored) {
                        return;
                    }
                } else {
                    resetSaveData();
                }
                return;
            }
            // Reads the ranks table from "/4", then sets up and loads the effects.
            case 37: {
                int i = -1;
                int z = 0;
                String name = "/4";
                String name2 = "/4";
                openResource("/4");
                ranks = (int[]) readObject(0);
                releaseResources();
                Sprite2.initEffects();
                Sprite2.loadEffects();
                return;
            }
            // All effects share one parameter array. Effects 506, 501 and 502 are added only
            // outside a world stage, and 504 only when the fourth per-bonus slot is not -1.
            case 47: {
                int[] values = {-10, 0, 0, -1, 768, 0};
                if (!isWorldStage()) {
                    Sprite2.mainEffect = Sprite2.addEffect(506, values);
                    Sprite2.addEffect(501, values);
                    Sprite2.addEffect(502, values);
                }
                if (animDelays[bonus * 5 + 3] != -1)
                    Sprite2.addEffect(504, values);
                Sprite2.addEffect(500, values);
                loadSprites(colorBytes);
                return;
            }
            // Loads frame sets 0 to 33, loading set 6 before set 5.
            case 40: {
                loadFrames(0, true);
                loadFrames(1, true);
                loadFrames(2, true);
                loadFrames(3, true);
                loadFrames(4, true);
                loadFrames(6, true);
                loadFrames(5, true);
                loadFrames(7, true);
                loadFrames(8, true);
                loadFrames(9, true);
                loadFrames(10, true);
                loadFrames(11, true);
                loadFrames(12, true);
                loadFrames(13, true);
                loadFrames(14, true);
                loadFrames(15, true);
                loadFrames(16, true);
                loadFrames(17, true);
                loadFrames(18, true);
                loadFrames(19, true);
                loadFrames(20, true);
                loadFrames(21, true);
                loadFrames(22, true);
                loadFrames(23, true);
                loadFrames(24, true);
                loadFrames(25, true);
                loadFrames(26, true);
                loadFrames(27, true);
                loadFrames(28, true);
                loadFrames(29, true);
                loadFrames(30, true);
                loadFrames(31, true);
                loadFrames(32, true);
                loadFrames(33, true);
                return;
            }
            // Creates each sprite only if its slot is empty, so repeating the command is cheap.
            // Slots 0 to 2 are created before "/17" is opened and the rest after it.
            case 41: {
                if (sprites[0] == null)
                    sprites[0] = createSprite(0, 1, true, true);
                if (sprites[1] == null)
                    sprites[1] = createSprite(1, 15, false, false);
                if (sprites[2] == null)
                    sprites[2] = createSprite(2, 15, false, false);
                String name = "/17";
                openResource("/17");
                if (sprites[3] == null)
                    sprites[3] = createSprite(61, 3, true, true);
                if (sprites[4] == null)
                    sprites[4] = createSprite(46, 15, false, false);
                if (sprites[7] == null)
                    sprites[7] = createSprite(66, 15, false, false);
                if (sprites[6] == null)
                    sprites[6] = createSprite(65, 15, false, false);
                if (sprites[5] == null)
                    sprites[5] = createSprite(1, 1, false, false);
                if (sprites[9] == null)
                    sprites[9] = createSprite(62, 15, false, false);
                if (sprites[10] == null)
                    sprites[10] = createSprite(37, 1, true, true);
                return;
            }
            // Allocates 40 sound slots and marks in listFlags every slot listed in keyDurations
            // whose entry is not enabled.
            case 39: {
                openSoundArchive("/0");
                int i = 40;
                soundStreams = new ByteArrayInputStream[40];
                soundData = new byte[40];
                players = new Player[40];
                for (int j = 0; j < keyDurations.length / 3; j++) {
                    int keyValue = keyDurations[j * 3];
                    int copyValue = keyValue;
                    int zero = 0;
                    int slot = keyValue;
                    if (!isEntryEnabled(keyValue))
                        listFlags[slot] = 1;
                }
                return;
            }
            // Multi-tick command: the first call records the total entry count; every call then
            // leaves showProgress true while entries remain, so advanceStep repeats this step
            // until the loading is done.
            case 140: {
                if (!showProgress) {
                    showProgress = true;
                    fadeSpeed = countLoadedEntries();
                    new StringBuffer().append("[0/").append(fadeSpeed).append("] - EXECUTE SPRITE REQUESTS");
                }
                showProgress = hasPendingEntries();
                return;
            }
            // Works like command 140 but for the queued list items, with the total taken from the
            // selected item count.
            case 141: {
                if (!showProgress) {
                    showProgress = true;
                    fadeSpeed = countSelectedItems();
                    new StringBuffer().append("[0/").append(fadeSpeed).append("] - EXECUTE SOUND REQUESTS");
                }
                showProgress = hasPendingListItems();
                return;
            }
            // Outside a world stage, reads entries 0 to 2 into palettes 0 to 2 of fonts[0], and
            // entries 5, 3 and 4 into fonts 34, 13 and 11 when those exist.
            case 54: {
                if (!isWorldStage()) {
                    byte[] part1 = readEntryBytes(0);
                    fonts[0].setPaletteData(0, part1);
                    byte[] part2 = readEntryBytes(1);
                    fonts[0].setPaletteData(1, part2);
                    byte[] part3 = readEntryBytes(2);
                    fonts[0].setPaletteData(2, part3);
                    byte[] part4 = readEntryBytes(5);
                    if (fonts[34] != null)
                        fonts[34].setPaletteData(0, part4);
                    byte[] part5 = readEntryBytes(3);
                    if (fonts[13] != null)
                        fonts[13].setPaletteData(0, part5);
                    byte[] part6 = readEntryBytes(4);
                    if (fonts[11] != null)
                        fonts[11].setPaletteData(0, part6);
                }
                return;
            }
            case 55: {
                if (isWorldStage())
                    return;
                return;
            }
            case 90: {
                releaseSprites();
                return;
            }
            case 91: {
                releaseBuffers();
                return;
            }
            case 8: {
                String name = "/6";
                openResource("/6");
                return;
            }
            // Creates sprites[8] only when the slot is empty; command 93 clears it together with
            // cursor2.
            case 92: {
                if (sprites[8] == null)
                    sprites[8] = createSprite(3, 1, true, false);
                return;
            }
            case 93: {
                cursor2 = null;
                sprites[8] = null;
                return;
            }
        }
    }

    /**
     * Runs the command at the current step, then moves the counters. Any exception from the
     * command is swallowed, so a failing step still counts as done.
     */
    private static void advanceStep() {
        try {
            // In the allIds sequence, steps before 15 always run and reset menuCursor. From step
            // 15 on, a command runs only on the tick where menuCursor is 3.
            if (activeScores == allIds) {
                if (phase2 < 15) {
                    runCommand(activeScores[phase2]);
                    menuCursor = 0;
                } else if (menuCursor == 3) {
                    runCommand(activeScores[phase2]);
                }
            } else {
                runCommand(activeScores[phase2]);
            }
        } catch (Exception ignored) {}
        if (!showCredits) {
            if (showProgress) {
                if (activeScores == allIds) {
                    if (phase2 < 15) {
                        fadeLevel++;
                    } else if (menuCursor < 3) {
                        menuCursor++;
                    } else {
                        // The pacing threshold is 200 when bonus is 7 and 120 otherwise. Once
                        // animFrame reaches it, menuCursor stays at 3 and later steps run on every
                        // tick; below it, menuCursor returns to 0 and the next step waits three
                        // ticks.
                        if (animFrame >= (bonus == 7 ? 200 : 120)) {
                            menuCursor = 3;
                        } else {
                            menuCursor = 0;
                        }
                        fadeLevel++;
                    }
                } else {
                    fadeLevel++;
                }
            } else {
                // For example, at step 15 with menuCursor 0 and nothing pending, three ticks raise
                // menuCursor to 3. The fourth tick runs the command and advances phase2 to 16.
                if (activeScores == allIds && phase2 >= 15) {
                    if (menuCursor < 3) {
                        menuCursor++;
                    } else {
                        if (animFrame >= (bonus == 7 ? 200 : 120)) {
                            menuCursor = 3;
                        } else {
                            menuCursor = 0;
                        }
                        phase2++;
                        fadeLevel = 0;
                    }
                } else {
                    phase2++;
                    fadeLevel = 0;
                }
                // Reaching sequenceLength ends the sequence; with showCredits set, later calls
                // only run the last command again.
                if (phase2 >= sequenceLength)
                    showCredits = true;
            }
        }
    }

    /**
     * Shorthand for createSpriteEx with both middle arguments 0 and the last flag false.
     */
    private static Sprite createSprite(int id, int palettes, boolean preload, boolean useCache) {
        return createSpriteEx(id, palettes, 0, 0, preload, useCache, false);
    }

}
