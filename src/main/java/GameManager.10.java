/*
 * Draws one frame of the game view onto the shared static Graphics. In alternate mode it first
 * draws a centred animation, then keeps two rows of paired scenery sprites and two bands of item
 * sprites wrapping around the horizontal scroll position. It then updates all Sprite2 objects,
 * paints any pending full-screen white or black flash, and draws the HUD: gauge frames, a
 * clip-revealed bar, counters for the selected stat, equipment markers, a warning label, a red
 * border and a countdown. All state is static: sprite arrays are built lazily on the first
 * alternate-mode frame and reused, and several counters are consumed one step per call, so
 * renderFrame must be called exactly once per frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameManager extends Canvas implements Layout, ScreenLayout, BarLayout, Runnable, Tickable {
    private static Player musicPlayer;
    private static byte[] byteData;
    public static byte difficulty;
    private static short storedShort;
    public static int phase;
    public static int difficulty3;
    private static int[][] valueTable;
    private static int[] valueList;
    public static final int[] anotherCostTable;
    private static short[][][] shortTables;
    public static boolean dirty2;
    private static byte phaseAnimSpeed;
    private static SoftKeyController controller;
    /**
     * Built from fonts[19] on the first alternate-mode frame with animation bonusScore. Later
     * frames only move it and draw it.
     */
    static Sprite3 centerAnim;
    public static int bonusScore;
    /**
     * Sixteen sprites in eight pairs. The even index is the upper row at baseY-33 and the odd
     * index is the lower row at baseY+33. Both members of a pair always share one worldX.
     */
    public static Sprite2[] sprites2;
    /**
     * Holds lootCount sprites placed above baseY. Together with itemsC, these are recycled ahead
     * of the scroll position rather than reallocated.
     */
    public static Sprite2[] itemsB;
    public static Sprite2[] itemsC;
    public static int lootCount;
    public static int gemCount;
    /**
     * World distance between consecutive itemsB entries. It is fixed when the array is built and
     * reused whenever an item is recycled behind its predecessor.
     */
    private static int itemsBSpacing;
    private static int itemsCSpacing;
    public static int coinValue;
    public static int healValue;
    /**
     * While positive, items with a lower index that lie behind item frontIndex get flag 1024. The
     * value drops by one per alternate-mode frame and must stay below both lootCount and gemCount.
     */
    public static int frontIndex;
    /**
     * The row picked by coinValue or healValue lists the frames an item may show. Each item takes
     * a random entry from its row when built or recycled.
     */
    private static int[][] groupOffsets;
    /**
     * Number of frames still to be covered by a full-screen white fill. One frame is used per
     * call.
     */
    private static int cursorPos;
    /**
     * Number of frames still to be covered by a full-screen black fill. It is painted after the
     * white fill, so black shows when both are pending.
     */
    private static int flashBlackTicks;
    public static Sprite[] fonts;
    public static int bonus;
    private static boolean inputEnabled;
    private static boolean inputWasEnabled;
    /**
     * A one-shot sprite drawn after Sprite2.updateAll and then cleared, so it appears only on
     * frames where something sets it.
     */
    private static Sprite2 currentSprite;
    public static int selectedSlot;
    public static boolean exitRequested2;
    public static boolean hasKey;
    public static boolean hasMap;
    /**
     * Grows by 10 each frame until it reaches 300 (alternate mode) or 600, at which point hasMap
     * latches. Until then it drives the shrinking width of the left bar.
     */
    public static int mapX;
    public static int animTick;
    public static int badgeTimer;
    public static boolean blinkOn;
    public static Sprite3 leftMenu;
    /**
     * Repositioned every HUD frame according to the selected stat. It is lifted 4 pixels while
     * controller key 10 is pressed and drawn last.
     */
    private static Sprite3 lastTarget;
    public static boolean gameOver2;
    /**
     * Must be assigned before renderFrame runs, because every drawing and clipping call here uses
     * it.
     */
    public static Graphics graphics = null;
    static int canvasWidth = 320;
    static int canvasHeight = 240;
    private long lastFrameTime;
    static int animTick2;
    /**
     * Row 13 is edited only between disableShade(13) and enableShade(13), so each change takes
     * effect when shading is re-enabled.
     */
    static int[][] textColors;

    /**
     * Order matters: scenery positions are settled before Sprite2.updateAll, and flashes and the
     * HUD are drawn afterwards so they sit on top. The first clip spans canvasWidth by
     * canvasHeight, and later sections narrow or reset it for their own regions.
     */
    private void renderFrame() {
        setClip(graphics, 0, 0, canvasWidth, canvasHeight);
        // Latches to true the first frame input is enabled. Nothing here ever clears it.
        if (inputEnabled && !inputWasEnabled) {
            inputWasEnabled = true;
        }
        if (isAlternateMode()) {
            // The first frame places the animation at the exact screen centre. Later frames also
            // raise it by the player's heightOffset.
            if (centerAnim == null) {
                centerAnim = new Sprite3(fonts[19], Layout.halfScreenWidth, Layout.halfScreenHeight);
                centerAnim.setAnimation(bonusScore, -1);
            } else {
                centerAnim.x = Layout.halfScreenWidth;
                centerAnim.y = Layout.halfScreenHeight - Sprite2.player.heightOffset;
            }
            centerAnim.draw();
            // In phases 13, 15, 16, 28 and 29 the animation is drawn but not advanced, so it holds
            // its current frame.
            if (phase != 13 && phase != 15 && phase != 28 && phase != 16 && phase != 29) {
                centerAnim.update(animTick2);
            }
            // Pair k is placed at scrollX + k*3657, so the eighth pair starts at scrollX+25599.
            // Upper sprites take frames from randomRange(2,4) and lower ones from
            // randomRange(0,2).
            if (sprites2 == null) {
                sprites2 = new Sprite2[16];
                for (int i = 0; i < sprites2.length; i += 2) {
                    sprites2[i] = Sprite2.create(-16, Sprite2.baseY - 33, 0, randomRange(2, 4),
                        0, fonts[21]);
                    sprites2[i].setFlag(256);
                    sprites2[i + 1] = Sprite2.create(-16, Sprite2.baseY + 33, 0,
                        randomRange(0, 2), 0, fonts[21]);
                    sprites2[i + 1].setFlag(256);
                    sprites2[i].worldX = sprites2[i + 1].worldX = Sprite2.scrollX + i / 2 * 3657;
                }
            }
            setClip(graphics, 0, 150, Layout.screenWidth, Layout.screenHeight - 150);
            // Finds the span of the whole set so it can be moved as a block if the scroll position
            // jumped.
            int minPos = sprites2[0].worldX;
            int maxPos = sprites2[0].worldX;
            for (int i = 0; i < sprites2.length; i++) {
                if (sprites2[i].worldX < minPos) {
                    minPos = sprites2[i].worldX;
                }
                if (sprites2[i].worldX > maxPos) {
                    maxPos = sprites2[i].worldX;
                }
            }
            // If every sprite is more than 30720 ahead, the set is shifted so its leftmost member
            // lands on scrollX. If every sprite is behind, it is shifted so its rightmost member
            // lands on scrollX. Relative spacing is kept in both cases; for example, minPos =
            // scrollX+40000 moves everything back by 40000.
            if (minPos > Sprite2.scrollX + 30720) {
                for (int i = 0; i < sprites2.length; i++) {
                    sprites2[i].worldX -= minPos - Sprite2.scrollX;
                }
            } else if (maxPos < Sprite2.scrollX) {
                for (int i = 0; i < sprites2.length; i++) {
                    sprites2[i].worldX += Sprite2.scrollX - maxPos;
                }
            }
            // Sprites that scrolled past the view are moved behind the last pair
            for (int i = 0; i < sprites2.length; i++) {
                if (sprites2[i].worldX < Sprite2.scrollX) {
                    // (i/2+7)%8<<1 is the even index of the previous pair, wrapping so pair 0
                    // follows pair 7 (i=0 gives 14, i=5 gives 2). Odd members read the even
                    // neighbour, so both halves of a pair land at the same worldX.
                    sprites2[i].worldX = sprites2[(i / 2 + 8 - 1) % 8 << 1].worldX + 3657;
                    sprites2[i].setFrame(i % 2 == 0 ? randomRange(2, 4) : randomRange(0, 2));
                }
            }
            boolean bigGroup = coinValue >= 2;
            if (itemsB == null) {
                itemsB = new Sprite2[lootCount];
                // A big group spreads items over 25600/(lootCount+1); otherwise over
                // 38400/(lootCount-1). With lootCount 4 that is 5120 or 12800. When coinValue is
                // below 2, lootCount must not be 1, or the division is by zero.
                itemsBSpacing = (bigGroup ? 640 * 4 * 10 : 640 * 4 * 16 - 640 * 4) / (lootCount + (bigGroup ? 1 : -1));
                for (int i = 0; i < itemsB.length; i++) {
                    // Big groups sit 130 above baseY and others 180 above. The frame comes from
                    // the groupOffsets row for coinValue.
                    itemsB[i] = Sprite2.create(-17,
                        Sprite2.baseY - (bigGroup ? 130 : 180), -40,
                        groupOffsets[coinValue][randomRange(0,
                            groupOffsets[coinValue].length)], 0, fonts[22]);
                    itemsB[i].setFlag(256);
                    // The first item starts 2560 past scrollX, the same margin the recycling test
                    // uses.
                    itemsB[i].worldX = Sprite2.scrollX + i * itemsBSpacing + 640 * 4;
                }
            }
            if (itemsC == null) {
                itemsC = new Sprite2[gemCount];
                // Mirrors itemsB: spacing is chosen by healValue instead of coinValue, and items
                // are placed below baseY.
                itemsCSpacing = (healValue >= 2 ? 640 * 4 * 10 : 640 * 4 * 16 - 640
                    * 4) / (gemCount + ((healValue >= 2) ? 1 : -1));
                for (int i = 0; i < itemsC.length; i++) {
                    itemsC[i] = Sprite2.create(-17,
                        Sprite2.baseY
                            + ((healValue >= 2) ? 130 : 180),
                        -40, groupOffsets[healValue][randomRange(0,
                            groupOffsets[healValue].length)],
                        0, fonts[22]);
                    itemsC[i].setFlag(256);
                    itemsC[i].worldX = Sprite2.scrollX + i * itemsCSpacing + 640 * 4;
                }
            }
            setClip(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
            // Both bands are shifted by the extent of itemsB, so they move together. The loop runs
            // over itemsB.length, so itemsC must be at least as long.
            if (itemsB.length > 0) {
                int minB = itemsB[0].worldX;
                int maxB = itemsB[0].worldX;
                for (int i = 0; i < itemsB.length; i++) {
                    if (itemsB[i].worldX < minB) {
                        minB = itemsB[i].worldX;
                    }
                    if (itemsB[i].worldX > maxB) {
                        maxB = itemsB[i].worldX;
                    }
                }
                if (minB > Sprite2.scrollX + 30720) {
                    for (int i = 0; i < itemsB.length; i++) {
                        itemsB[i].worldX -= minB - Sprite2.scrollX;
                        itemsC[i].worldX -= minB - Sprite2.scrollX;
                    }
                } else if (maxB < Sprite2.scrollX) {
                    for (int i = 0; i < itemsB.length; i++) {
                        itemsB[i].worldX += Sprite2.scrollX - maxB;
                        itemsC[i].worldX += Sprite2.scrollX - maxB;
                    }
                }
            }
            for (int i = 0; i < itemsB.length; i++) {
                // An item closer than 2560 to scrollX is moved one spacing past its predecessor,
                // (i+lootCount-1)%lootCount; with lootCount 4, item 0 follows item 3. Its frame is
                // then re-rolled.
                if (itemsB[i].worldX < Sprite2.scrollX + 640 * 4) {
                    itemsB[i].worldX = itemsB[(i + lootCount - 1)
                        % lootCount].worldX + itemsBSpacing;
                    itemsB[i].setFrame(groupOffsets[coinValue][randomRange(0,
                        groupOffsets[coinValue].length)]);
                }
                // Only items with a lower index that also lie behind the front item are flagged.
                // The flag is set here and never cleared in this method.
                if (frontIndex > 0 && itemsB[i].worldX < itemsB[frontIndex].worldX
                    && i < frontIndex) {
                    itemsB[i].setFlag(1024);
                }
            }
            for (int i = 0; i < itemsC.length; i++) {
                if (itemsC[i].worldX < Sprite2.scrollX + 640 * 4) {
                    itemsC[i].worldX = itemsC[(i + gemCount - 1)
                        % gemCount].worldX + itemsCSpacing;
                    itemsC[i].setFrame(groupOffsets[healValue][randomRange(0,
                        groupOffsets[healValue].length)]);
                }
                if (frontIndex > 0 && itemsC[i].worldX < itemsC[frontIndex].worldX
                    && i < frontIndex) {
                    itemsC[i].setFlag(1024);
                }
            }
            // Counting down once per frame limits the flagging pass to frontIndex frames.
            if (frontIndex > 0) {
                frontIndex--;
            }
        }
        Sprite2.updateAll();
        // After drawing, currentSprite is reset to null, so it is drawn only on frames where
        // something has set it again.
        if ((currentSprite) != null) {
            Sprite2 sprite2 = currentSprite;
            if (sprite2.hasState(32) || sprite2.hasState(4096)) {
                currentSprite = null;
            }
            currentSprite.render(14, -1, -1);

            currentSprite = null;
        }

        // Each pending white frame fills the whole screen and uses one count.
        if (cursorPos > 0) {
            setClip(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
            graphics.setColor(16777215);
            fillRect(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight, true);
            cursorPos--;
        }
        if (flashBlackTicks > 0) {
            setClip(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
            graphics.setColor(0);
            fillRect(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight, true);
            flashBlackTicks--;
        }
        // The labelled block lets the alternate-mode case with no matching stat leave early, which
        // skips the markers, warning, border and countdown.
        hud: {
            // When hasKey is true, the whole HUD is skipped for this frame.
            if (!hasKey) {
                // While shading is active, row 13 entries 1 and 2 follow player stats 72 (minus
                // 50) and 73. Otherwise those stats are reset to 200 and 255 for the next time
                // shading starts.
                if (Sprite2.shadeActive && Sprite2.shadeTicks > 0) {
                    disableShade(13, false);
                    textColors[13][1] = Sprite2.player.stats[72] - 50;
                    textColors[13][2] = Sprite2.player.stats[73];
                } else {
                    Sprite2.player.stats[72] = 200;
                    Sprite2.player.stats[73] = 255;
                }
                // In non-release builds a pending gameOver2 raises exitRequested2 every frame.
                if (!getRelease() && gameOver2) {
                    exitRequested2 = true;
                }
                int y2;
                setClip(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                // The HUD moves up by a negative selectedSlot but never down. For example,
                // selectedSlot -20 draws it 20 pixels higher, and any positive value leaves it at
                // 0.
                if (selectedSlot <= 0) {
                    y2 = selectedSlot;
                } else {
                    y2 = 0;
                }
                if (!isAlternateMode() && bonus != 3) {
                    leftMenu.x = 73;
                    leftMenu.y = y2 + 22;
                }
                fonts[74].setPalette(0);
                // There are three base frame variants: alternate mode, slot 6 empty with stat 14
                // not 1, and everything else. The same test picks the gauge and blink frames
                // below. The term 5*240/240 evaluates to 5.
                if (isAlternateMode()) {
                    fonts[61].drawFrame(graphics, 62, 0, 48, y2
                        + 5 * 240 / 240, 0, 0, 0);
                    fonts[74].drawString(graphics, getString2(1098), 110, y2 + 2, 20);
                } else if (Sprite2.player.equipment[6] == -1
                    && Sprite2.player.stats[14] != 1) {
                    fonts[61].drawFrame(graphics, 0, 0, 48, y2 + 5, 0, 0, 0);
                    fonts[74].drawString(graphics, getString2(1098), 72, y2 + 2, 20);
                } else {
                    fonts[61].drawFrame(graphics, 74, 0, 48, y2 + 5 * 240
                        / 240, 0, 0, 0);
                    fonts[74].drawString(graphics, getString2(1097), 72, y2 + 2, 20);
                }
                if (!isAlternateMode() && !Sprite2.hudHidden
                    && bonus != 3) {
                    fonts[61].drawFrame(graphics, 2, 0, 73, y2 + 22, 0, 0, 0);
                }
                int gaugeLevel;
                // The gauge is shown in steps of 64 and only for values 0 to 511. Each level
                // counts down from the variant's base frame; for example, gauge 200 gives level 3
                // and frame 67 in alternate mode.
                if ((gaugeLevel = Sprite2.player.getGaugeValue() / 64) >= 0 && gaugeLevel < 8) {
                    if (isAlternateMode()) {
                        fonts[61].drawFrame(graphics, 70 - gaugeLevel, 0, 48, y2 + 5
                            * 240 / 240, 0, 0, 0);
                    } else if (Sprite2.player.equipment[6] == -1
                        && Sprite2.player.stats[14] != 1) {
                        fonts[61].drawFrame(graphics, 22 - gaugeLevel, 0, 48, y2 + 5 * 240
                            / 240, 0, 0, 0);
                    } else {
                        fonts[61].drawFrame(graphics, 82 - gaugeLevel, 0, 48, y2 + 5
                            * 240 / 240, 0, 0, 0);
                    }
                }
                // Visible when animTick%5 is 3 or 4, which is two ticks out of every five.
                if (animTick % 5 > 2) {
                    if (isAlternateMode()) {
                        fonts[61].drawFrame(graphics, 72, 0, 48, y2 + 5 * 240
                            / 240, 0, 0, 0);
                    } else if (Sprite2.player.equipment[6] == -1
                        && Sprite2.player.stats[14] != 1) {
                        fonts[61].drawFrame(graphics, 57, 0, 48, y2 + 5 * 240
                            / 240, 0, 0, 0);
                    } else {
                        fonts[61].drawFrame(graphics, 84, 1, 48, y2 + 5 * 240
                            / 240, 0, 0, 0);
                    }
                }
                // Once mapX hits its limit, hasMap latches true and mapX returns to 0, so this
                // ramp runs only once.
                if (!hasMap) {
                    if (mapX < (isAlternateMode() ? 300 : 600)) {
                        mapX += 10;
                    } else {
                        hasMap = true;
                        mapX = 0;
                    }
                }
                if (!isAlternateMode() && !Sprite2.hudHidden
                    && bonus != 3
                    ) {
                    // The clip width is the bar module width times a 0–600 fraction in 8.8 fixed
                    // point. Before hasMap the fraction is 600-mapX, so the bar drains over 60
                    // frames; for example, width 100 at mapX 300 gives 50. After that it follows
                    // stats[61], reaching full width at 600.
                    setClip(graphics, 73, 0,
                        ((leftMenu.sprite.getModuleWidth(leftMenu.sprite.getFrameModule(leftMenu.frame,
                            0))) * (hasMap ? Sprite2.player.stats[61] << 8
                            : (600 - mapX) << 8) / 600) >> 8,
                        Layout.screenHeight, true);
                    leftMenu.draw();
                    // Restores the full-screen clip so later HUD parts are not cut to the bar
                    // width.
                    setClip(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight, true);
                }
                Sprite2.player.render(14, -1, -1);
                // Shading is turned back on with entry 2 at 255 once the player has been drawn.
                if (Sprite2.shadeActive && Sprite2.shadeTicks > 0) {
                    textColors[13][2] = 255;
                    enableShade(13, false);
                }
                fonts[74].setPalette(2);
                // The byte cast evaluates to 1 exactly when hudHidden is false.
                if (((byte) (!Sprite2.hudHidden ? 1 : 0)) == 1) {
                    if (Sprite2.player.stats[2] != 0
                        && !getRelease()) {
                        fonts[61].drawModule(graphics, 83, 280, y2 + 18, 0, 0, 0);
                    }
                    if (!Sprite2.player.hasFlag(4096)) {
                        // Stat 3 chooses what is shown. Value 2 shows stats 5/6, 8 shows 9/10, 4
                        // shows 7/8, 16 shows 11 alone and 32 shows 12 alone. Any other value
                        // shows six pips, or ends the HUD early in alternate mode.
                        if (Sprite2.player.stats[3] == 2) {
                            fonts[74].drawNumber(graphics, Sprite2.player.stats[5], 10, 0, 265,
                                y2 + 31, 0, true);
                            fonts[74].drawString(graphics, "/", 280, y2 + 31, 20);
                            // With lock bit 3 set, module 62 replaces the second number.
                            if (isLockBitSet(3)) {
                                fonts[74].drawModule(graphics, 62, 287, y2 + 32, 5, 0, 0);
                            } else {
                                fonts[74].drawNumber(graphics, Sprite2.player.stats[6], 10, 0, 287,
                                    y2 + 31, 0, true);
                            }
                            if (controller.isPressed(10)) {
                                lastTarget.x = 280;
                                lastTarget.y = y2 + 20 - 4;
                            } else {
                                lastTarget.x = 280;
                                lastTarget.y = y2 + 20;
                            }
                        } else if (Sprite2.player.stats[3] == 8) {
                            // Single-digit values start at 265 and wider ones at 260, so the
                            // number stays close to the slash at 280.
                            fonts[74].drawNumber(
                                graphics,
                                Sprite2.player.stats[9],
                                10,
                                0,
                                Sprite2.player.stats[9] < 10 ? 265
                                    : 260,
                                y2 + 31, 0, true);
                            fonts[74].drawString(graphics, "/", 280, y2 + 31, 20);
                            fonts[74].drawNumber(graphics, Sprite2.player.stats[10], 10, 0, 287,
                                y2 + 31, 0, true);
                            if (controller.isPressed(10)) {
                                lastTarget.x = 280;
                                lastTarget.y = y2 + 18 - 4;
                            } else {
                                lastTarget.x = 280;
                                lastTarget.y = y2 + 18;
                            }
                        } else if (Sprite2.player.stats[3] == 4) {
                            fonts[74].drawNumber(
                                graphics,
                                Sprite2.player.stats[7],
                                10,
                                0,
                                Sprite2.player.stats[7] < 10 ? 265
                                    : 260,
                                y2 + 31, 0, true);
                            fonts[74].drawString(graphics, "/", 280, y2 + 31, 20);
                            fonts[74].drawNumber(graphics, Sprite2.player.stats[8], 10, 0, 287,
                                y2 + 31, 0, true);
                            if (controller.isPressed(10)) {
                                lastTarget.x = 280;
                                lastTarget.y = y2 + 15 - 4;
                            } else {
                                lastTarget.x = 280;
                                lastTarget.y = y2 + 15;
                            }
                        } else if (Sprite2.player.stats[3] == 16) {
                            fonts[74].drawNumber(graphics, Sprite2.player.stats[11], 10, 0, 277, y2
                                + 31, 0, true);
                            lastTarget.x = 280;
                            lastTarget.y = y2 + 18;
                        } else if (Sprite2.player.stats[3] == 32) {
                            fonts[74].drawNumber(graphics, Sprite2.player.stats[12], 10, 0, 277, y2
                                + 31, 0, true);
                            lastTarget.x = 280;
                            lastTarget.y = y2 + 18;
                        } else if (isAlternateMode()) {
                            break hud;
                        } else {
                            // Pips sit at x = 256+6i, from 262 to 292. Pips up to stats[13] are
                            // filled, using module 54 or 55 by the same equipment test as the base
                            // frame; the rest use empty module 53. The *240/240 factors leave the
                            // values unchanged.
                            for (int i = 1; i <= 6; i++) {
                                if (i <= Sprite2.player.stats[13]) {
                                    if (Sprite2.player.equipment[6] == -1
                                            && Sprite2.player.stats[14] != 1) {
                                        fonts[61].drawModule(graphics,
                                            54,
                                            (256 + i * 6) * 240
                                                / 240,
                                            (y2 + 32) * 240 / 240,
                                            0, 0, 0);
                                    } else {
                                        fonts[61].drawModule(graphics,
                                            55,
                                            (256 + i * 6) * 240
                                                / 240,
                                            (y2 + 32) * 240 / 240,
                                            0, 0, 0);
                                    }
                                } else {
                                    fonts[61].drawModule(graphics, 53,
                                        (256 + i * 6) * 240 / 240,
                                        (y2 + 32) * 240 / 240, 0, 0, 0);
                                }
                            }
                            if (controller.isPressed(10)) {
                                lastTarget.x = 280;
                                lastTarget.y = y2 + 18 - 4;
                            } else {
                                lastTarget.x = 280;
                                lastTarget.y = y2 + 18;
                            }
                        }
                        // When two or more parts are equipped, one 8-pixel marker is drawn per
                        // part, right-aligned. Marker i sits at screenWidth-(count-i+1)*8; with a
                        // count of 3, marker 1 is at width-24 and marker 3 at width-8.
                        if (countEquippedParts() >= 2) {
                            disableShade(13, false);
                            textColors[13][1] = 50;
                            enableShade(13, false);
                            // The active position counts parts in the order 2, 4, 8, 16, 32,
                            // including only those whose bit is set in stats[2] and whose paired
                            // counts are not both zero. The count stops at the part matching
                            // stats[3]. The result does not depend on i, so every iteration
                            // computes the same value.
                            int activeSecondary = 1;
                            for (int i = 1; i <= countEquippedParts(); i++) {
                                int equipIdx = 1;
                                if ((Sprite2.player.stats[2] & 2) != 0
                                    && (Sprite2.player.stats[6] > 0 || Sprite2.player.stats[5] > 0)) {
                                    equipIdx++;
                                }
                                if (Sprite2.player.stats[3] == 2) {
                                    activeSecondary = equipIdx;
                                } else {
                                    if ((Sprite2.player.stats[2] & 4) != 0
                                        && (Sprite2.player.stats[8] > 0 || Sprite2.player.stats[7] > 0)) {
                                        equipIdx++;
                                    }
                                    if (Sprite2.player.stats[3] == 4) {
                                        activeSecondary = equipIdx;
                                    } else {
                                        if ((Sprite2.player.stats[2] & 8) != 0
                                            && (Sprite2.player.stats[10] > 0 || Sprite2.player.stats[9] > 0)) {
                                            equipIdx++;
                                        }
                                        if (Sprite2.player.stats[3] == 8) {
                                            activeSecondary = equipIdx;
                                        } else {
                                            if ((Sprite2.player.stats[2] & 16) != 0
                                                && Sprite2.player.stats[11] > 0) {
                                                equipIdx++;
                                            }
                                            if (Sprite2.player.stats[3] == 16) {
                                                activeSecondary = equipIdx;
                                            } else {
                                                if ((Sprite2.player.stats[2] & 32) != 0
                                                    && Sprite2.player.stats[12] > 0) {
                                                    equipIdx++;
                                                }
                                                if (Sprite2.player.stats[3] == 32) {
                                                    activeSecondary = equipIdx;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (i == activeSecondary) {
                                    fonts[61].drawFrame(
                                        graphics,
                                        105,
                                        0,
                                        Layout.screenWidth - (countEquippedParts() - i + 1 << 3),
                                        y2 + 3, 0, 0, 0);
                                } else {
                                    fonts[61].drawFrame(
                                        graphics,
                                        104,
                                        0,
                                        Layout.screenWidth - (countEquippedParts() - i + 1 << 3),
                                        y2 + 3, 0, 0, 0);
                                }
                            }
                        }
                        // The label is placed 45 pixels above the player in screen space, found by
                        // subtracting the camera offset. It appears only while hostile, with a
                        // visible target and a non-negative badgeTimer.
                        if (getHostile() && Sprite2.target != null
                            && Sprite2.targetVisible && badgeTimer >= 0) {
                            fonts[74].drawString(
                                graphics,
                                "Bad !",
                                Sprite2.player.getX() - Sprite2.cameraX,
                                Sprite2.player.getY() - Sprite2.cameraY - 45,
                                18);
                        }
                        // Row 13 entry 1 is set to 122 before lastTarget is drawn, replacing the
                        // 50 used for the markers.
                        disableShade(13, false);
                        textColors[13][1] = 122;
                        enableShade(13, false);
                        if (((byte) (!Sprite2.hudHidden ? 1 : 0)) == 1) {
                            lastTarget.draw();
                        }
                    }
                }
                // A 3-pixel red frame around the edges uses Screen dimensions rather than Layout
                // ones.
                graphics.setColor(16711680);
                if (blinkOn) {
                    fillRect(graphics, 0, 0, 3, Screen.screenHeight, true);
                    fillRect(graphics, Screen.screenWidth - 3, 0, 3,
                        Screen.screenHeight, true);
                    fillRect(graphics, 0, 0, Screen.screenWidth, 3, true);
                    fillRect(graphics, 0, Screen.screenHeight - 3,
                        Screen.screenWidth, 3, true);
                }
                graphics.setColor(0);
                fonts[74].setPalette(2);
                // Remaining seconds equal stats[47] minus (difficulty3-stats[46])/15, and the
                // timer shows only while this is non-negative. For example, stats[46]=1000,
                // difficulty3=4000 and stats[47]=3725 leave 3525, which is drawn as 00:58:45.
                if (Sprite2.player.stats[46] != 0
                    && Sprite2.player.stats[47] >= (difficulty3 - Sprite2.player.stats[46])
                    / 15) {
                    final int mainQuestTime = Sprite2.player.stats[46];
                    final int mainQuestTimeLeft = Sprite2.player.stats[47];
                    // Remaining time as hh:mm:ss
                    StringBuffer stringBuffer = new StringBuffer("Time: ");
                    if ((mainQuestTimeLeft - (difficulty3 - mainQuestTime) / 15) / 3600 < 10) {
                        stringBuffer.append("0");
                    }
                    stringBuffer.append((mainQuestTimeLeft - (difficulty3 - mainQuestTime) / 15) / 3600).append(":");
                    if ((mainQuestTimeLeft - (difficulty3 - mainQuestTime) / 15) / 60 % 60 < 10) {
                        stringBuffer.append("0");
                    }
                    stringBuffer.append((mainQuestTimeLeft - (difficulty3 - mainQuestTime) / 15) / 60 % 60).append(":");
                    if ((mainQuestTimeLeft - (difficulty3 - mainQuestTime) / 15) % 60 < 10) {
                        stringBuffer.append("0");
                    }
                    stringBuffer.append((mainQuestTimeLeft - (difficulty3 - mainQuestTime) / 15) % 60);

                    fonts[74].drawString(graphics,
                        stringBuffer.toString(), 145, y2 + 30, 20);
                }
            }
        }
        // Outside release builds, Sprite2.tickCounter is reset every frame.
        if (!getRelease()) {
            Sprite2.tickCounter = 0;
        }
    }
}
