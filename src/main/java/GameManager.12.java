/*
 * Runs a set of full-screen menu and results pages on a Canvas, each driven by one method that
 * takes a stage number: 0 prepares the page, 1 reads keys and advances the transition, 2 paints,
 * and the intro page also takes 3. The pages share static state: bonus indexes the current entry
 * (0 to 7) in levelSlots, flagBits and aiWeights, and highScores[0] caps how far it may move. A
 * page asks to leave by setting pendingAction2 to 4 and cameraTarget to the destination, which
 * code outside these methods consumes. redrawNeeded and forceRedraw gate how much stage 2
 * repaints, and pointerReleased records touch coordinates and forwards them to the soft-key
 * controller.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Almost all state is static, so every page method reads and writes the same values; only the four
 * choice-page fields are per instance.
 */
public final class GameManager extends Canvas implements Layout, GameConstants, MenuConstants, Runnable, Tickable {
    private static Player player;
    private static byte[] soundData;
    private static Player[] players;
    private static boolean soundEnabled;
    public static int screenState;
    public static byte difficulty;
    public static int bulletCount;
    public static int currentLayer;
    public static boolean paused;
    public static int[] bestScores;
    public static int lastPhase;
    public static int phase;
    private static boolean paused2;
    public static int tickCount;
    public static int menuRow;
    public static int menuColumn;
    private static int[] slotValues;
    private static int[] enemyX;
    static final int[] colorTable;
    private static byte[] limitTable;
    private static int[][] itemColors;
    private static int[][] layouts;
    private static int[] activeScores;
    /**
     * Destination read together with pendingAction2; each page sets both at once so the change
     * happens as one request.
     */
    private static int cameraTarget;
    public static int timer;
    private static boolean touchActive;
    static int uiMode;
    private static int[] enemyY;
    private static int[] levelOrder;
    public static int[] itemCodes;
    public static int selectedIndex;
    public static int fallbackIndex;
    /**
     * Set to 4 alongside cameraTarget whenever a page wants to move to another page.
     */
    private static int pendingAction2;
    private static String messageText;
    public static byte[] saveData;
    /**
     * Element 0 is the highest entry index the slot page lets bonus reach, and is saved to record
     * byte 7 capped at 7.
     */
    public static int[] highScores;
    private static int particleCount;
    private static int lastTab;
    public static boolean dimmed;
    public static int clockLock;
    public static boolean inputBlocked;
    /**
     * One byte per entry, indexed by bonus; its low three bits choose which of the three marker
     * icons draws in state 0.
     */
    private static byte[] flagBits;
    public static byte defaultFlags;
    private static short[][][] altSpriteTable;
    static Sprite[] sprites;
    /**
     * Saved big-endian into record bytes 15 to 18, for example 0x01020304 gives 1, 2, 3, 4.
     */
    private static int checksum;
    /**
     * Each row is read only at even positions, index << 1, so a row of length 2n yields n slot
     * ids.
     */
    private static int[][] levelSlots;
    private static byte animationPhase;
    /**
     * Bits 0 to 3 mark which of the four settings entries are switched on; confirming an entry
     * whose mask bit is set flips its bit.
     */
    private static byte bonusIndex;
    /**
     * Two values per entry, at (bonus << 1) + 0 and + 1.
     */
    private static int[] aiWeights;
    /**
     * Low four bits list pending choices; the choice page clears them one by one and zeroes the
     * whole mask when done.
     */
    private static byte collectedMask;
    /**
     * Confirm presses counted on the choice page against choicesNeeded.
     */
    private int choicesMade;
    private int choicesNeeded;
    /**
     * True while a two-press choice is on its second page (layer 21).
     */
    private boolean choiceLocked;
    /**
     * Bit index 0 to 3 of collectedMask that the choice page is showing.
     */
    private int activeChoice;
    /**
     * Remembers the settings cursor when leaving for page 29 so stage 0 can restore it; cleared to
     * 0 on back.
     */
    private static int focusedSlot;
    private static SoftKeyController controller;
    private static long lastPointerTime;
    /**
     * Coordinates taken after swapPointer has run, not the raw event values.
     */
    private static int releaseX;
    private static int releaseY;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static boolean musicOn;
    public static Sprite[] iconSprites;
    private static int animDirection;
    private static int animPhase;
    /**
     * Stage 2 of most pages paints its body only when this or forceRedraw is true; several pages
     * set it back to true after painting, so they repaint every frame.
     */
    public static boolean redrawNeeded;
    /**
     * Used as the current entry index, 0 to 7, into levelSlots, flagBits and related tables.
     */
    public static int bonus;
    public static Graphics graphics = null;
    private static boolean forceRedraw;
    static int screenWidth2 = 320;
    static int screenHeight2 = 240;
    private static Display display;
    static int pointerX;
    static int pointerY;
    private static boolean isMenuLocked;

    /**
     * Entry-browser page: stage 0 loads counters and the stored mode into bonus, stage 1 steps
     * bonus left or right with wrap and a cap of highScores[0], and stage 2 draws each slot row of
     * the chosen entry.
     */
    private void updateSlotScreen(int stage) {
        if (stage == 0) {
            setKeyState(-1, -1, false);
            resetTransition();
            animDirection = 1;
            animPhase = 0;
            redrawNeeded = true;
            loadLevelCounters();
            bonus = readMode();
            // Both arrow cells are enabled only when highScores[0] is nonzero; at zero the key
            // handling below always leaves bonus at 0.
            setCellFlag(17, 2, highScores[0] != 0);
            setCellFlag(17, 3, highScores[0] != 0);
        }
        if (stage == 1) {
            setKeyState(-1, -1, false);
            // Back key: asks to go to page 7 and clears held keys so the press is not seen again
            // on the next page.
            if (isKeyHeld(19)) {
                playTrack(12);
                pendingAction2 = 4;
                cameraTarget = 7;
                resetKeyState();
            }
            int key = getPressedKey();
            if (key == 3 || key == 10) {
                if (highScores[0] > 0) {
                    playTrack(13);
                }
                // Wraps below 0 to 7, then walks down to the cap; with highScores[0] = 3 and bonus
                // 0 this gives 7, then 3, so stepping left from the first entry lands on the last
                // unlocked one.
                if (--bonus < 0) {
                    bonus = 7;
                }
                while (bonus > highScores[0]) {
                    bonus--;
                }
                // bonus only reaches -1 here when highScores[0] is negative, because the loop
                // above walks down to it.
                if (bonus != -1) {
                    loadLevelCounters();
                    // Refreshes the label cells 5 to 7 from every even entry of the new row.
                    for (int index = 0; index < levelSlots[bonus].length / 2; index++) {
                        int slot = levelSlots[bonus][index << 1];
                        storeLabel(getString2(index + 1080), getCellLink(17, 5));
                        storeLabel(getString2(1051 + (slot << 1)), getCellLink(17, 6));
                        storeLabel("" + (formatLimit(slot)), getCellLink(17, 7));
                    }
                }
            }
            if (key == 4 || key == 12) {
                if (highScores[0] > 0) {
                    playTrack(13);
                }
                // Stepping right past the cap returns to 0 rather than stopping; with
                // highScores[0] = 3, bonus 3 becomes 4 and then 0.
                if (++bonus > 7) {
                    bonus = 0;
                }
                if (bonus > highScores[0]) {
                    bonus = 0;
                }
                if (bonus != -1) {
                    loadLevelCounters();
                    for (int index = 0; index < levelSlots[bonus].length / 2; index++) {
                        int slot = levelSlots[bonus][index << 1];
                        storeLabel(getString2(index + 1080), getCellLink(17, 5));
                        storeLabel(getString2(1051 + (slot << 1)), getCellLink(17, 6));
                        storeLabel("" + (formatLimit(slot)), getCellLink(17, 7));
                    }
                }
            }
            animateTransition(true);
        }
        /**
         * Paint the screen with the data
         */
        if (stage == 2) {
            Graphics target = graphics;
            setClipRect(target, 0, 0, screenWidth2, screenHeight2, true);
            if (redrawNeeded || forceRedraw) {
                for (int index = 0; index < levelSlots[bonus].length / 2; index++) {
                    int slot = levelSlots[bonus][index << 1];
                    boolean limitMet = isLimitMet(bonus, slot);
                    boolean filled = isSlotFilled(bonus, slot);
                    // Each row uses six cells starting at 4: index 0 covers 4 to 9, index 1 covers
                    // 10 to 15, with the value text in the last.
                    int cell = 4 + index * 6;
                    // Marker sprite state follows whether this slot has met its limit; rows past
                    // the second overwrite it per bit below.
                    sprites[5].setState(limitMet ? 0 : 1);
                    // Only the first two rows show a name, limit and value; later rows show a
                    // label and three flag icons.
                    if (index < 2) {
                        layoutCell(17, cell++, 0, 0);
                        // Colour 0 for filled slots and 5 for empty ones, applied to every label
                        // in the row.
                        drawTextAligned(getString2(index + 1080), 17, cell++, 0, 0, filled ? 0 : 5);
                        drawTextAligned(getString2(1051 + (slot << 1)), 17, cell++, 0, 0, filled ? 0 : 5);
                        drawTextAligned(new StringBuffer().append("").append(formatLimit(slot)).toString(), 17, cell++, 0, 0, filled ? 0 : 5);
                        drawTextAligned(getString2(1052 + (slot << 1)), 17, cell++, 0, 0, 0);
                        int limit = getLimit(bonus, slot);
                        String limitText;
                        if (slot == 0) {
                            // Slot 0 holds a time in seconds, shown as mm:ss
                            int minutes = limit / 60;
                            // For example limit 125 gives minutes 2 and seconds 5, printed as
                            // 02:05 with both parts zero-padded.
                            int seconds = limit % 60;
                            limitText = new StringBuffer().append("").append(minutes < 10 ? "0" : "").append(minutes)
                                    .append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
                        } else {
                            limitText = new StringBuffer().append(limit).append("").toString();
                        }
                        // Colour 3 when the limit is met, otherwise 4.
                        drawTextAligned(new StringBuffer().append("").append(limitText).toString(), 17, cell, 0, 0, limitMet ? 3 : 4);
                    } else {
                        // Entries 1 and 3 have no icon rows, so their extra rows are skipped
                        // entirely.
                        if (bonus == 1 || bonus == 3) {
                            continue;
                        }
                        layoutCell(17, cell++, 0, 0);
                        drawTextAligned(getString2(index + 1080), 17, cell, 0, 0, filled ? 0 : 5);
                        for (int bit = 0; bit < 3; bit++) {
                            if ((flagBits[bonus] & 1 << bit) != 0) {
                                sprites[5].setState(0);
                            } else {
                                sprites[5].setState(1);
                            }
                            // Icons sit at x = 160, 210 and 260 on y = 200, one per low bit of
                            // flagBits[bonus].
                            sprites[5].drawAnimFrame(graphics, 14, 0, 160 + bit * 50, 200, 0, 0, 0);
                        }
                    }
                }
                // Left true so the page repaints on every frame instead of only once.
                redrawNeeded = true;
                drawText(getString2(1083), 17, 0, 0, 0);
                drawText(getString2(26 + bonus), 17, 1, 0, 0);
                layoutCell(17, 2, 0, 0);
                layoutCell(17, 3, 0, 0);
                renderFrame(11, 0);
            }
        }
    }

    /**
     * Results page shown after an entry ends: stage 0 stops audio, loads the backdrop, records
     * this entry's values and writes progress to the DH5_COMMON record; stage 1 takes continue or
     * back; stage 2 paints the slot rows over a dimmed backdrop.
     */
    private void updateIntroScreen(int stage) {
        byte[] record;
        if (stage == 0) {
            // Dropping icon 20 also drops the shared message text so neither is kept into this
            // page.
            if (iconSprites[20] != null) {
                iconSprites[20] = null;
                if (Sprite2.messageText != null) {
                    Sprite2.messageText = null;
                }
            }
            try {
                // Any failure while stopping audio is ignored so the page still opens.
                stopAudio();
            } catch (Exception e) {
            }
            setTrack(1, false);
            // Sprite 0 must be created between openResource and releaseResources, since it is read
            // from that resource.
            openResource("/2");
            sprites[0] = createSprite(0, 1, true, true);
            releaseResources();
            setKeyState(-1, -1, false);
            resetTransition();
            animDirection = 1;
            animPhase = 0;
            redrawNeeded = true;
            // Resets this entry's three flag bits to defaultFlags before the rows are drawn.
            flagBits[bonus] = defaultFlags;
            for (int index = 0; index < levelSlots[bonus].length / 2; index++) {
                int slot = levelSlots[bonus][index << 1];
                storeLabel(getString2(index + 1080), getCellLink(16, 2));
                storeLabel(getString2(1051 + (slot << 1)), getCellLink(16, 3));
                storeLabel(new StringBuffer().append("").append(formatLimit(slot)).toString(), getCellLink(16, 4));
            }
            checkLevelDone();
            for (int index = 0; index <= 1; index++) {
                // A value is stored when it is below the limit or when the limit is 0, for both
                // slot 0 and slot 1 of this entry.
                if (getValue(index) < getLimit(bonus, index) || getLimit(bonus, index) == 0) {
                    aiWeights[(bonus << 1) + index] = getValue(index);
                }
            }
            // Next entry index to unlock, capped at 7; after entry 2 this is 3.
            int unlocked = bonus < 7 ? bonus + 1 : 7;
            record = loadRecord("DH5_COMMON");
            // A missing, short (under 93 bytes) or wrongly marked record is rebuilt by
            // resetSaveData and read again before any byte is written.
            if (record == null || record.length < 93 || record[0] != 1) {
                resetSaveData();
                record = loadRecord("DH5_COMMON");
            }
            record[6] = (byte) unlocked;
            // Because unlocked is already at most 7 this cap never changes the value; record[7]
            // below is capped the same way.
            if (record[6] > 7) {
                record[6] = 7;
            }
            record[8] = (byte) particleCount;
            record[7] = (byte) highScores[0];
            if (record[7] > 7) {
                record[7] = 7;
            }
            record[14] = 0;
            record[11] = (byte) lastTab;
            record[15] = (byte) (checksum >> 24);
            record[16] = (byte) (checksum >> 16);
            record[17] = (byte) (checksum >> 8);
            record[18] = (byte) checksum;
            record[19] = animationPhase;
            record[20] = bonusIndex;
            // Scores are packed into the same array after the header bytes, so the whole buffer is
            // saved in one call.
            packHighScores(record);
            saveRecord("DH5_COMMON", record);
            resetKeyState();
            // The continue cell is disabled only on the last entry, 7; stage 3 turns it back on.
            if (bonus == 7) {
                setCellFlag(11, 0, false);
            } else {
                setCellFlag(11, 0, true);
            }
        }
        if (stage == 3) {
            setCellFlag(11, 0, true);
        }
        if (stage == 1) {
            setKeyState(-1, -1, false);
            int key = getPressedKey();
            // Key 18 moves on to the next entry and clears keys so the press does not carry over.
            if (key == 18) {
                playTrack(11);
                enterNextLevel();
                resetKeyState();
            } else if (key == 19 && bonus != 7) {
                playTrack(12);
                activeScores = enemyX;
                cameraTarget = 6;
                levelSlotsAction(4);
            }
            animateTransition(true);
            Sprite2.refresh(0);
        }
        if (stage == 2) {
            Graphics target = graphics;
            setClipRect(target, 0, 0, screenWidth2, screenHeight2, true);
            sprites[0].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
            selectCache(-2013265920);
            // Overlay tiled across the full screen above the backdrop so the text rows stand out.
            drawTiledRect(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
            if (redrawNeeded || forceRedraw) {
                // While paused2 is set, only the backdrop and overlay are drawn.
                if (!paused2) {
                    for (int index = 0; index < levelSlots[bonus].length / 2; index++) {
                        int slot = levelSlots[bonus][index << 1];
                        // Six cells per row from cell 1, so row 0 uses 1 to 6 and row 1 uses 7 to
                        // 12.
                        int cell = 1 + index * 6;
                        boolean stepDone = isStepDone(slot);
                        boolean filled = isSlotFilled(bonus, slot);
                        sprites[5].setState(stepDone ? 0 : 1);
                        // On world stages and entry 3, rows past the second skip their first two
                        // cells unlabelled so the cell counter still lines up.
                        if (isWorldStage() || bonus == 3) {
                            if (index < 2) {
                                layoutCell(16, cell++, 0, 0);
                                drawTextAligned(getString2(index + 1080), 16, cell++, 0, 0, filled ? 0 : 5);
                            } else {
                                cell++;
                                cell++;
                            }
                        } else {
                            layoutCell(16, cell++, 0, 0);
                            drawTextAligned(getString2(index + 1080), 16, cell++, 0, 0, filled ? 0 : 5);
                        }
                        if (index < 2) {
                            drawTextAligned(getString2(1051 + (slot << 1)), 16, cell++, 0, 0, filled ? 0 : 5);
                            drawTextAligned(formatLimit(slot), 16, cell++, 0, 0, filled ? 0 : 5);
                            drawTextAligned(getString2(1052 + (slot << 1)), 16, cell++, 0, 0, 0);
                            // While clockLock is positive, slot 1 shows fixed text 1096 in colour
                            // 4 instead of its value.
                            if (clockLock <= 0 || slot != 1) {
                                drawTextAligned(formatValue(slot), 16, cell, 0, 0, stepDone ? 3 : 4);
                            } else {
                                drawTextAligned(getString2(1096), 16, cell, 0, 0, 4);
                            }
                        } else {
                            if (bonus == 1 || bonus == 3) {
                                continue;
                            }
                            for (int bit = 0; bit < 3; bit++) {
                                if ((flagBits[bonus] & 1 << bit) != 0) {
                                    sprites[5].setState(0);
                                } else {
                                    sprites[5].setState(1);
                                }
                                sprites[5].drawAnimFrame(graphics, 14, 0, 160 + bit * 50, 200, 0, 0, 0);
                            }
                        }
                    }
                    redrawNeeded = true;
                    // Subtraction binds before the shift, so the title is centred at (screenWidth
                    // - frame width) / 2; with 240 and 100 that is x = 70.
                    sprites[1].drawFrame(graphics, 68, Layout.screenWidth - sprites[1].getFrameWidth(68) >> 1, 15, 0, 0, 0);
                    renderFrame(11, 2);
                    renderFrame(11, 0);
                }
            }
        }
    }

    /**
     * Record page for the current entry: stage 0 loads counters and labels, stage 1 only handles
     * back to page 13, stage 2 draws each slot row with a blinking prompt.
     */
    private void updateHistoryScreen(int stage) {
        if (stage == 0) {
            setKeyState(-1, -1, false);
            resetTransition();
            animDirection = 1;
            animPhase = 0;
            redrawNeeded = true;
            checkLevelDone();
            loadLevelCounters();
            for (int index = 0; index < levelSlots[bonus].length / 2; index++) {
                int slot = levelSlots[bonus][index << 1];
                storeLabel(getString2(index + 1080), getCellLink(8, 4));
                storeLabel(getString2(1051 + (slot << 1)), getCellLink(8, 5));
                storeLabel(new StringBuffer().append("").append(formatLimit(slot)).toString(), getCellLink(8, 6));
            }
        }
        if (stage == 1) {
            setKeyState(-1, -1, false);
            if (isKeyHeld(19)) {
                playTrack(12);
                pendingAction2 = 4;
                cameraTarget = 13;
                resetKeyState();
            }
            animateTransition(true);
            Sprite2.refresh(0);
        }
        if (stage == 2) {
            /**
             * Paint the screen with the data
             */
            Graphics target = graphics;
            setClipRect(target, 0, 0, screenWidth2, screenHeight2, true);
            // Nothing is drawn until saveData exists, and the body is painted on every call
            // without a redrawNeeded check.
            if (saveData != null) {
                // Title 1083 is used in phase 33, text 73 otherwise.
                drawText(getString2(phase == 33 ? 1083 : 73), 8, 1, 0, 0);
                for (int index = 0; index < levelSlots[bonus].length / 2; index++) {
                    // Rows here step by seven cells starting at 3, so row 1 begins at cell 10.
                    int cell = 3 + index * 7;
                    int slot = levelSlots[bonus][index << 1];
                    boolean stepDone = isStepDone(slot);
                    boolean filled = isSlotFilled(bonus, slot);
                    sprites[5].setState(stepDone ? 0 : 1);
                    if (index < 2) {
                        layoutCell(8, cell++, 0, 0);
                        drawTextAligned(getString2(index + 1080), 8, cell++, 0, 0, filled ? 0 : 5);
                        drawTextAligned(getString2(1051 + (slot << 1)), 8, cell++, 0, 0, filled ? 0 : 5);
                        drawTextAligned(formatLimit(slot), 8, cell++, 0, 0, filled ? 0 : 5);
                        drawTextAligned(getString2(1052 + (slot << 1)), 8, cell++, 0, 0, 0);
                        if (clockLock <= 0 || slot != 1) {
                            drawTextAligned(formatValue(slot), 8, cell, 0, 0, stepDone ? 3 : 4);
                        } else {
                            drawTextAligned(getString2(1096), 8, cell, 0, 0, 4);
                        }
                    } else {
                        if (bonus == 1 || bonus == 3) {
                            continue;
                        }
                        layoutCell(8, cell++, 0, 0);
                        drawTextAligned(getString2(index + 1080), 8, cell, 0, 0, filled ? 0 : 5);
                        for (int bit = 0; bit < 3; bit++) {
                            // Icons here follow defaultFlags rather than the entry's own flagBits
                            // byte.
                            if ((defaultFlags & 1 << bit) != 0) {
                                sprites[5].setState(0);
                            } else {
                                sprites[5].setState(1);
                            }
                            sprites[5].drawAnimFrame(graphics, 14, 0, 160 + bit * 50, 200, 0, 0, 0);
                        }
                    }
                }
                renderFrame(11, 0);
                // Prompt shows on 8 of every 10 ticks, giving a blink, and is never shown in phase
                // 33.
                if (tickCount % 10 < 8 && phase != 33) {
                    drawText(getString2(58), 8, 23, 0, 0);
                }
            }
        }
    }

    /**
     * Walks the player through each set bit of collectedMask: stage 0 counts the confirm presses
     * needed and picks the lowest set bit, stage 1 steps through them on confirm, and stage 2
     * draws the page for the current bit.
     */
    private void updateChoiceScreen(int stage) {
        int bit;
        if (stage == 0) {
            setKeyState(-1, -1, false);
            resetTransition();
            animDirection = 1;
            animPhase = 0;
            redrawNeeded = true;
            choicesMade = 0;
            // A set bit costs one press when it is bit 3 or the next mask bit is set, otherwise
            // two; collectedMask 0b0101 with mask bit 1 clear and bit 3 set needs 2 + 1 = 3. The
            // count adds onto choicesNeeded, which stage 1 zeroes on completion.
            for (bit = 0; bit < 4; bit++) {
                if ((collectedMask & (1 << bit)) != 0) {
                    if (bit == 3 || (bit < 3 && isMaskBitSet(bit + 1))) {
                        choicesNeeded++;
                    } else if (bit < 3 && !isMaskBitSet(bit + 1)) {
                        choicesNeeded += 2;
                    }
                }
            }
            for (bit = 0; bit < 4; bit++) {
                if ((collectedMask & (1 << bit)) != 0) {
                    activeChoice = bit;
                    break;
                }
            }
            choiceLocked = false;
        }
        if (stage == 1) {
            if (isKeyReleased(11) || isKeyReleased(5)) {
                playTrack(11);
                choicesMade++;
                // Since activeChoice is below 3 here, this reduces to: the next mask bit is clear
                // and no lock is held, so the first press locks and shows the extra page, and the
                // second press unlocks.
                if (activeChoice != 3 && (activeChoice >= 3 || !isMaskBitSet(activeChoice + 1)) && !choiceLocked) {
                    if (activeChoice < 3 && !isMaskBitSet(activeChoice + 1)) {
                        choiceLocked = true;
                    }
                } else {
                    choiceLocked = false;
                }
                // Only an unlocked press clears the bit and moves to the lowest other set bit.
                if (!choiceLocked) {
                    collectedMask &= ~(1 << activeChoice);
                    for (bit = 0; bit < 4; bit++) {
                        if ((collectedMask & (1 << bit)) != 0 && activeChoice != bit) {
                            activeChoice = bit;
                            break;
                        }
                    }
                }
                // Once enough presses are counted the mask and count are cleared and the next
                // entry starts; returning skips the transition step for this frame.
                if (choicesMade >= choicesNeeded) {
                    collectedMask = 0;
                    choicesNeeded = 0;
                    enterNextLevel();
                    redrawNeeded = true;
                    resetKeyState();
                    return;
                }
            }
            animateTransition(true);
            Sprite2.refresh(0);
        }
        if (stage == 2) {
            // Nothing is painted once every bit has been handled.
            if (collectedMask == 0) {
                return;
            }
            sprites[0].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
            if (choiceLocked) {
                renderLayer(21);
                drawTextAnchored(getString2(1091 + activeChoice), 21, 1, 0, 0, true);
                if (activeChoice < 3) {
                    // Highlights entry activeChoice + 2, the one after the current choice.
                    setCellSelection(21, 2, 1 + (activeChoice + 1));
                }
                // Returning early on ticks 8 and 9 of each ten hides the prompt, making it blink.
                if (tickCount % 10 >= 8) {
                    return;
                }
                drawText(getString2(58), 21, 3, 0, 0);
                return;
            }
            renderLayer(20);
            // Extra heading 1063 appears only for the first choice.
            if (activeChoice == 0) {
                drawText(getString2(1063), 20, 1, 0, 0);
            }
            drawTextAnchored(getString2(1086), 20, 2, 0, 0, true);
            drawTextAnchored(getString2(1087 + activeChoice), 20, 3, 0, 0, true);
            drawTextAnchored(getString2(1073 + (activeChoice << 1)), 20, 4, 0, 0, true);
            setCellSelection(20, 5, 1 + activeChoice);
            if (tickCount % 10 >= 8) {
                return;
            }
            drawText(getString2(58), 20, 6, 0, 0);
        }
    }

    /**
     * Toggle page for four entries: stage 0 builds the item list and restores the cursor, stage 1
     * flips an entry's bit in bonusIndex or opens page 29 for one whose mask bit is clear, and
     * stage 2 draws each entry's icon.
     */
    private void updateSettingsScreen(int stage) {
        int index;
        if (stage == 0) {
            setItemList(14, enemyY, 10);
            setKeyState(-1, -1, false);
            loadLayer(14, 14, 3, 28, 0, 3);
            resetTransition();
            selectedIndex = focusedSlot;
            for (index = 0; index < 4; index++) {
                if (!isMaskBitSet(index)) {
                    // Entries whose mask bit is clear are marked with style 5.
                    markEntry(enemyY[index], 5);
                }
            }
            for (index = 0; index < 4; index++) {
                // Cells 4 to 7 show entries 1 to 4.
                setCellSelection(14, index + 4, index + 1);
            }
            animDirection = 1;
            animPhase = 0;
            redrawNeeded = true;
        }
        if (stage == 1) {
            moveCursor2();
            switch (getPressedKey()) {
                case 5:
                case 11:
                case 18:
                    playTrack(11);
                    for (int code = 1068; code <= 1071; code++) {
                        // A cursor of -1 falls back to fallbackIndex before itemCodes is read.
                        if (selectedIndex == -1) {
                            selectedIndex = fallbackIndex;
                        }
                        // The mask keeps the low 28 bits of the item code, so only codes 1068 to
                        // 1071 match, and code - 1068 gives bits 0 to 3.
                        if ((itemCodes[selectedIndex] & 268435455) == code) {
                            if (isMaskBitSet(code + 0 - 1068)) {
                                if (isLockBitSet(code + 0 - 1068)) {
                                    // Flips the entry's bit: code 1070 with bonusIndex 0b0100
                                    // clears bit 2 to 0, and with 0 sets it to 0b0100.
                                    bonusIndex = (byte) (bonusIndex & (~(1 << code + 0 - 1068)));
                                } else {
                                    bonusIndex = (byte) (bonusIndex | (1 << code + 0 - 1068));
                                }
                            } else {
                                // An entry whose mask bit is clear opens page 29 and remembers the
                                // cursor for the return.
                                pendingAction2 = 4;
                                cameraTarget = 29;
                                focusedSlot = selectedIndex;
                            }
                        }
                    }
                    redrawNeeded = true;
                    break;
                case 19:
                    playTrack(12);
                    pendingAction2 = 4;
                    cameraTarget = 13;
                    focusedSlot = 0;
                    break;
            }
            animateTransition(true);
            Sprite2.refresh(0);
        }
        if (stage == 2) {
            redrawNeeded = true;
            // The condition is always true, so the page is painted on every call.
            if (true != false || forceRedraw) {
                drawRectToScreen(0, 0, Layout.screenWidth, Layout.screenHeight, 15920306, 13329432, 32);
                for (int layer = 0; layer <= 7; layer++) {
                    renderFrame(14, layer);
                }
                renderFrame(11, 0);
                for (int slot = 0; slot < 4; slot++) {
                    // Entries that are off use state 1, plus frame 5 over them when their mask bit
                    // is also clear; entries that are on use state 0 with frame 10 animated by
                    // tickCount % 10.
                    if (!isLockBitSet(slot)) {
                        iconSprites[1].setState(1);
                        drawCellAt(1, slot + 1, 0, 14, slot + 4, 0, 0);
                        if (!isMaskBitSet(slot)) {
                            drawCellAt(1, 5, 0, 14, slot + 4, 0, 0);
                        }
                    } else {
                        iconSprites[1].setState(0);
                        drawCellAt(1, slot + 1, 0, 14, slot + 4, 0, 0);
                        drawCellAt(1, 10, tickCount % 10, 14, slot + 4, 0, 0);
                    }
                }
                drawText(getString2(1067), 14, 2, 0, 0);
                redrawNeeded = false;
            }
        }
    }

    /**
     * Detail page for the entry at selectedIndex: stage 1 handles back to page 28, and stage 2
     * draws its text and icon once until redrawNeeded is set again.
     */
    private void updateInfoScreen(int stage) {
        if (stage == 0) {
            setKeyState(-1, -1, false);
            resetTransition();
            animDirection = 1;
            animPhase = 0;
            redrawNeeded = true;
        }
        if (stage == 1) {
            switch (getPressedKey()) {
                case 19:
                    playTrack(12);
                    pendingAction2 = 4;
                    cameraTarget = 28;
                    break;
            }
            animateTransition(true);
            Sprite2.refresh(0);
        }
        if (stage == 2) {
            if (redrawNeeded || forceRedraw) {
                drawRectToScreen(0, 0, Layout.screenWidth, Layout.screenHeight, 15920306, 13329432, 32);
                for (int layer = 0; layer <= 4; layer++) {
                    // Layer 3 is left out of the body.
                    if (layer != 3) {
                        renderFrame(15, layer);
                    }
                }
                // Uses the same text family as the choice page, 1073 plus twice the index.
                drawTextAnchored(getString2(1073 + (selectedIndex << 1)), 15, 2, 0, 0, true);
                setCellSelection(15, 4, 1 + selectedIndex);
                layoutCell(15, 4, 0, 0);
                // Clearing the flag means the body is drawn once, while the frame below still
                // repaints on every call.
                redrawNeeded = false;
            }
            renderFrame(11, 0);
        }
    }

    /**
     * Handle state on pointer release
     *
     * @param x X coordinate of the release
     * @param y Y coordinate of the release
     */
    protected final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        // Runs before the copies below, so releaseX, releaseY and the non-25 path all see pointerX
        // and pointerY as they are after this call.
        swapPointer();
        // Every release sets this flag and records the release time in milliseconds.
        isMenuLocked = true;
        lastPointerTime = System.currentTimeMillis();
        releaseX = pointerX;
        releaseY = pointerY;
        // In phase 25 the raw event coordinates are forwarded; in other phases the stored ones
        // are.
        if (phase == 25) {
            controller.handleDrag(x, y);
        } else {
            controller.handleDrag(pointerX, pointerY);
        }
    }
}
