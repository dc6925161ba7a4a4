/*
 * Saves and loads game options, progress and scores as fixed-layout byte records, and writes
 * per-object state into shared byte buffers. saveCommon packs settings, progress, total score and
 * per-stage records into a 93-byte common record. loadCommon accepts that record only if its
 * length and leading version byte are right; otherwise it writes defaults through
 * createDefaultRecords. Object state goes into stateBuffer after a 47-byte prefix, and removed
 * objects go into removedBuffer as 6-byte entries, so each buffer must be cleared before a new
 * pass. Queued commands, messages and sprite release also work through the shared static fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Central game canvas. Among other things it keeps options, progress and
 * scores in the {@code "DH5_COMMON"}, {@code "DH5_SCORE"} and
 * {@code "DH5_RECORD"} record stores.
 */
public final class GameManager extends Canvas
        implements Layout, ScreenLayout, BarLayout, Runnable, Tickable {
    private static Player musicPlayer;
    private static byte[] soundData;
    private static Player[] players;
    public static int volume;
    public static byte gameState;
    public static byte subState;
    public static int enterTick;
    public static int key;
    public static int keyMod;
    public static boolean redrawNeeded;
    public static int menuIndex;
    public static int menuSize;
    public static int repeatKeyCode;
    public static int repeatCount;
    private static int[] xBuf;
    private static int[] yBuf;
    private static int[] zBuf;
    private static int[] altBuf;
    private static byte[] animDelays;
    private static int[][] collisionGrid;
    private static int[] animFrames;
    private static int[] pendingParams;
    private static int pendingArg;
    public static int cameraX;
    private static short[] entryMasks;
    public static int[] entryIds;
    public static int entryCount;
    private static int pendingCommand;
    public static boolean commandToggle;
    private static int messageState;
    public static int messageId;
    private static String messageText;
    public static int messageParam;
    private static boolean messageActive;
    private static int messageLineCount;
    public static byte[] stateBuffer;
    private static int stateOffset;
    private static byte[] removedBuffer;
    private static int removedCount;
    public static int[] progress;
    private static int savedSlot;
    private static int levelNumber;
    public static boolean hasProgress;
    private static byte[] scoreData;
    private static byte[] stageMarks;
    private static short[][][] altSpriteTable;
    static Sprite[] sprites;
    private static Sprite3[] actorDefs;
    private static int[] keptSprites;
    private static Sprite3 focusObject;
    private static boolean optionEnabled;
    private static boolean extraOptionEnabled;
    private static int totalScore;
    private static byte savedStage;
    private static byte savedSection;
    public static int[] stageStats;
    private static int[] stageRecords;
    private static byte collectedMask;
    private static int savedOption;
    public static Sprite[] fonts;
    private static String pendingMessage;
    private static int optionChanged;
    private static short[] messageLines;
    public static boolean messageVisible;
    public static int maxStage;
    public static Graphics graphics = null;
    private static Display display;

    /**
     * Runs a queued command. Command 4 changes to the state given by
     * {@code arg}, 1 changes to state 4, 2 and 3 switch the toggle on or off.
     * Returns whether the state was changed.
     */
    private static boolean handleCommand(int command, int arg, int[] params) {
        boolean changed = false;
        pendingParams = params;
        pendingArg = arg;
        pendingCommand = command;
        // Commands 2 and 3 always run, even with a negative arg. Other nonzero commands need a
        // non-negative arg, so command 4 with arg -1 does nothing and returns false.
        if (command != 0 && pendingArg >= 0 || pendingCommand == 2 || pendingCommand == 3) {
            if (command == 4) {
                changeState(pendingArg);
                // The consumed target state is reset to -1 so it is not applied a second time.
                pendingArg = -1;
                changed = true;
            } else if (command == 1) {
                changeState(4);
                changed = true;
            } else if (pendingCommand == 2) {
                commandToggle = true;
                optionChanged = 1;
            } else if (pendingCommand == 3) {
                commandToggle = false;
                optionChanged = 1;
            }
        }
        // The pending command is always cleared, whether or not it ran.
        pendingCommand = 0;
        return changed;
    }

    /** Flags every entry with the given id. */
    private static void markEntry(int entryId, int unused) {
        for (int i = 0; i < entryCount; i++) {
            if (entryIds[i] == entryId) {
                // Sets bit 28 and keeps the low bits. A marked entry no longer equals entryId, so
                // calling again with the same id changes nothing, while duplicate entries are all
                // marked in one pass.
                entryIds[i] |= 0x10000000;
            }
        }
    }

    private static void showMessage(int textId, int param, boolean flag) {
        messageState = 1;
        messageActive = true;
        messageId = textId;
        messageText = getText(textId);
        messageParam = param;
        pendingMessage = messageText;
        Sprite font = fonts[74];
        // The text is wrapped with font 74 to the screen width minus 20 pixels, and the line count
        // is read from the static Sprite.lineCount straight after wrapping.
        messageLines = font.wrapText(pendingMessage, BarLayout.SCREEN_WIDTH - 20, false);
        messageLineCount = Sprite.lineCount;
        messageVisible = true;
    }

    /** Writes fresh common settings and an empty score table. */
    private static void createDefaultRecords() {
        saveCommon();
        scoreData = null;
        // 48 bytes hold 24 short slots, each set to -1 (0xFFFF) before the table is written.
        scoreData = new byte[48];
        for (int i = 0; i < scoreData.length; i += 2) {
            writeShort(scoreData, i, (short) -1);
        }
        saveScores();
    }

    /** Packs options and progress into the 93-byte common record and stores it. */
    private static void saveCommon() {
        byte[] data;
        (data = new byte[93])[0] = 1;
        data[1] = (byte) savedOption;
        data[13] = (byte) (extraOptionEnabled ? 1 : 0);
        data[2] = (byte) (optionEnabled ? 1 : 0);
        data[3] = (byte) Sprite3.mode;
        data[8] = (byte) savedSlot;
        data[7] = (byte) progress[0];
        data[8] = (byte) progress[1];
        data[9] = (byte) progress[2];
        // Byte 7 is 0 when there is no progress, otherwise progress[0], then capped at 7:
        // progress[0] = 9 is stored as 7.
        if (!hasProgress) {
            data[7] = 0;
        } else {
            data[7] = (byte) progress[0];
        }
        if (data[7] > 7) {
            data[7] = 7;
        }
        // The highest stage is capped at 7 the same way, and loadCommon returns this byte.
        data[6] = (byte) maxStage;
        if (data[6] > 7) {
            data[6] = 7;
        }
        data[11] = (byte) levelNumber;
        data[12] = hasProgress ? (byte) 1 : (byte) 0;
        // The total score is stored big-endian in bytes 15 to 18, so 0x01020304 becomes 1, 2, 3,
        // 4.
        data[15] = (byte) (totalScore >> 24);
        data[16] = (byte) (totalScore >> 16);
        data[17] = (byte) (totalScore >> 8);
        data[18] = (byte) totalScore;
        data[19] = savedStage;
        data[20] = savedSection;
        // Fills bytes 21 to 92, which is why the record is exactly 93 bytes.
        packStageRecords(data);
        writeRecord("DH5_COMMON", data);
    }

    /**
     * Reads the common record and returns its stored stage; writes default
     * records and returns 0 when the record is missing or invalid.
     */
    private static int loadCommon() {
        byte[] data;
        // The record must exist, be at least 93 bytes long and start with version 1. Byte 6 is a
        // signed byte, so the stage is returned as 0 to 7.
        if ((data = readRecord("DH5_COMMON")) != null && data.length >= 93 && data[0] == 1) {
            return data[6];
        }
        // Defaults are written at once, so the next load finds a valid record.
        createDefaultRecords();
        return 0;
    }

    private static void resetProgress() {
        hasProgress = false;
        progress[0] = 0;
        progress[1] = 0;
        progress[2] = 0;
        // The level counter restarts at 1, not 0.
        levelNumber = 1;
        for (int i = 0; i < scoreData.length; i += 2) {
            writeShort(scoreData, i, (short) -1);
        }
        maxStage = 0;
        fill(stageStats, 0);
        fill(stageRecords, 0);
        totalScore = 0;
        savedStage = 0;
        savedSection = 0;
        for (int i = 0; i < 8; i++) {
            stageMarks[i] = 0;
        }
        // The score record is written before the common record, and both hold the cleared values.
        saveScores();
        saveCommon();
    }

    public static void saveLevelRecord() {
        writeRecord("DH5_RECORD", Actor.recordData);
    }

    private static void saveScores() {
        writeRecord("DH5_SCORE", scoreData);
    }

    /** Stores two big-endian ints per stage from offset 21 and the stage marks from offset 85. */
    private static void packStageRecords(byte[] data) {
        for (int stage = 0; stage < 8; stage++) {
            for (int k = 0; k < 2; k++) {
                // Each int's offset is 21 + (stage*2 + k)*4. For example stage 3, k = 1 gives 21 +
                // 28 = 49, so bytes 49 to 52. The last int (stage 7, k = 1) ends at byte 84.
                data[21 + ((stage << 1) + k << 2)] = (byte) (stageRecords[(stage << 1) + k] >> 24);
                data[21 + ((stage << 1) + k << 2) + 1] = (byte) (stageRecords[(stage << 1) + k] >> 16);
                data[21 + ((stage << 1) + k << 2) + 2] = (byte) (stageRecords[(stage << 1) + k] >> 8);
                data[21 + ((stage << 1) + k << 2) + 3] = (byte) stageRecords[(stage << 1) + k];
            }
            // The eight stage marks fill bytes 85 to 92.
            data[stage + 85] = stageMarks[stage];
        }
    }

    static void clearStateBuffer() {
        for (int i = 0; i < stateBuffer.length; i++) {
            stateBuffer[i] = 0;
        }
        // Writing restarts at offset 47, so writeObjectState never touches the first 47 bytes.
        stateOffset = 47;
    }

    /** Appends the parts of the object's state selected by its type's mask to the state buffer. */
    public static void writeObjectState(Actor actor) {
        // Actors with flag 8192 or 2097152, the player and actors with a negative type are
        // skipped. The others are written in a fixed field order chosen by their type's mask, and
        // reading must follow the same order.
        if (!actor.hasFlag(8192) && !actor.hasFlag(2097152) && actor != Actor.player && actor.type >= 0) {
            short mask;
            // Bit 2 writes x, y and z as shorts (6 bytes). When useHighPrecision is true, z loses
            // its low 8 bits.
            if (((mask = Tickable.STATE_MASKS[actor.type]) & 2) != 0) {
                writeShort(stateBuffer, stateOffset, (short) actor.x);
                stateOffset += 2;
                writeShort(stateBuffer, stateOffset, (short) actor.y);
                stateOffset += 2;
                if (useHighPrecision()) {
                    writeShort(stateBuffer, stateOffset, (short) (actor.z >> 8));
                } else {
                    writeShort(stateBuffer, stateOffset, (short) actor.z);
                }
                stateOffset += 2;
            }
            // Bit 0x10 writes state and stateTimer as full ints (8 bytes).
            if ((mask & 0x10) != 0) {
                writeInt(stateBuffer, stateOffset, actor.state);
                stateOffset += 4;
                writeInt(stateBuffer, stateOffset, actor.stateTimer);
                stateOffset += 4;
            }
            // Bit 4 writes velocity and acceleration with their low 8 bits dropped, as four shorts
            // (8 bytes).
            if ((mask & 4) != 0) {
                writeShort(stateBuffer, stateOffset, (short) (actor.velocityX >> 8));
                stateOffset += 2;
                writeShort(stateBuffer, stateOffset, (short) (actor.velocityY >> 8));
                stateOffset += 2;
                writeShort(stateBuffer, stateOffset, (short) (actor.accelX >> 8));
                stateOffset += 2;
                writeShort(stateBuffer, stateOffset, (short) (actor.accelY >> 8));
                stateOffset += 2;
            }
            // Bit 8 writes every param as an int. No count is stored, so the number of ints
            // depends on the params array length at write time.
            if ((mask & 8) != 0 && actor.params != null) {
                for (int i = 0; i < actor.params.length; i++) {
                    writeInt(stateBuffer, stateOffset, actor.params[i]);
                    stateOffset += 4;
                }
            }
            // Bit 0x40 writes animation id and frame as shorts and animation time as an int (8
            // bytes).
            if ((mask & 0x40) != 0) {
                writeShort(stateBuffer, stateOffset, (short) actor.getAnimationId());
                stateOffset += 2;
                Sprite3 animation;
                writeShort(stateBuffer, stateOffset, (short) (animation = actor.animation).frame);
                stateOffset += 2;
                writeInt(stateBuffer, stateOffset, actor.animationTime);
                stateOffset += 4;
            }
            if ((mask & 0x20) != 0) {
                // Bit 0x20 shifts moveX right by 16 but stores moveY unshifted. Speeds are cut to
                // 16 bits and then sign-extended to 4 bytes, so 70000 is stored as 4464.
                writeShort(stateBuffer, stateOffset, (short) (actor.moveX >> 16));
                stateOffset += 2;
                writeShort(stateBuffer, stateOffset, (short) actor.moveY);
                stateOffset += 2;
                writeInt(stateBuffer, stateOffset, (int) (short) actor.moveSpeedX);
                stateOffset += 4;
                writeInt(stateBuffer, stateOffset, (int) (short) actor.moveSpeedY);
                stateOffset += 4;
            }
            if ((mask & 0x80) != 0) {
                // Bit 0x80 adds a single byte, 1 if active and 0 otherwise. With every bit set
                // except 8, an actor takes 43 bytes.
                stateBuffer[stateOffset++] = actor.isActive() ? (byte) 1 : (byte) 0;
            }
        }
    }

    static void clearRemovedBuffer() {
        for (int i = 0; i < removedBuffer.length; i++) {
            removedBuffer[i] = 0;
        }
        // The next recordObject writes at offset 0 again.
        removedCount = 0;
    }

    /** Appends a 6-byte entry (id and state) to the removed-object buffer. */
    public static void recordObject(Actor actor) {
        byte[] entry;
        writeShort(entry = new byte[6], 0, (short) actor.id);
        // The state is cut to a short and then written as a sign-extended 4-byte int, so -2
        // becomes FF FF FF FE.
        writeInt(entry, 2, (int) (short) actor.state);
        // Entries are packed back to back at removedCount*6, so the third call fills bytes 12 to
        // 17.
        System.arraycopy(entry, 0, removedBuffer, removedCount++ * 6, 6);
    }

    /** Drops sprite sets 0, 4 and 6 unless they are listed as kept. */
    private static void releaseResources() {
        actorDefs = null;
        // Indices 0 to 10 are checked, but only 0, 4 and 6 can be released, because i <= 0 only
        // matches 0. Any index in keptSprites is left loaded.
        for (int i = 0; i < 11; i++) {
            int release = 1;
            for (int k = 0; k < keptSprites.length; k++) {
                if (i == keptSprites[k]) {
                    release = 0;
                }
            }
            if (release != 0 && (i <= 0 || i == 4 || i == 6)) {
                sprites[i] = null;
            }
        }
        // actorDefs and focusObject are always cleared, whatever keptSprites holds.
        focusObject = null;
    }
}
