/*
 * A game canvas that keeps nearly all of its state in static fields and drives input, HUD drawing,
 * a menu state machine and the reset and restore of the game world. Pointer events are stored in
 * pointerX/pointerY and passed to the SoftKeyController. The draw helpers take that controller's
 * button state and paint sprite frames from sprites[8] onto the shared graphics, at cells of
 * layout 30. onStateChange runs the menu through states 0 to 3 and commits a choice through
 * applyCommand once a transition ends. gameLoop clears the world and then either rebuilds entities
 * from the byte records in saveData, imageData and Sprite2.saveHeader, or spawns a fresh set, and
 * in both cases ends on screen 18.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Runs as the display canvas and also as a Runnable and a Tickable, so the static state below is
 * shared by the paint, input and loop paths.
 */
public final class GameManager extends Canvas implements Layout, ScreenLayout, BarLayout, Runnable, Tickable {
    private static Player musicPlayer;
    private static ByteArrayInputStream[] soundStreams;
    private static byte[] soundData;
    private static Player[] players;
    public static int cameraX;
    public static int screenState;
    public static int[] layerOrder;
    public static byte direction;
    public static byte difficulty;
    public static byte colorIndex;
    public static byte difficulty2;
    public static int lastEvent;
    public static int enemyCount;
    public static int bulletCount;
    public static int currentLayer;
    public static int bonusTimer;
    public static int actionCode;
    public static int levelIndex;
    public static int cellCount;
    public static boolean paused;
    private static short colorDefault;
    private static short colorPartial;
    private static short colorMatch;
    public static int cameraX2;
    public static int phase;
    public static int difficulty3;
    public static int difficulty4;
    public static int level;
    private static int[] pendingIds;
    private static String[] labels;
    private static int[] allIds;
    static final int[] colorTable;
    private static byte[] animFrames2;
    private static byte[] animDelays;
    private static int[][] layouts;
    /**
     * The draw helpers in this class never touch this field; they get positions from getCellValue
     * and getCellWidth.
     */
    private static int[][] collisionGrid;
    private static int[] activeScores;
    private static int cameraTarget;
    public static int phase2;
    private static boolean inStage;
    private static int passCode;
    private static int[] cellBuffer;
    public static final int[] palette;
    public static final int[] cosTable;
    private static int[] hudCoords;
    public static final int[] costTable;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyState;
    public static int[] itemCodes;
    public static int selectedIndex;
    public static int fallbackIndex;
    public static int visibleCount;
    private static int pendingAction2;
    public static boolean busy2;
    private static boolean menuPending;
    public static int actionId;
    public static int actionFlag;
    /**
     * Byte buffer of saved progress, read with readShort and readInt: offset 0 holds the player
     * id, 2 the companion id, 18 the low byte of clockLock, and entity records begin at 47.
     */
    public static byte[] saveData;
    /**
     * Doubles as the read cursor into saveData during a restore: each readShort moves it by 2,
     * each readInt by 4 and the hidden flag by 1.
     */
    private static int menuHeight;
    /**
     * Holds 6-byte records; the first byte of each is matched against an entity id and the int at
     * offset 2 of the record becomes that entity's state.
     */
    private static byte[] imageData;
    public static int[] highScores;
    public static int comboCount;
    public static int clockLock;
    private static byte[] flagBits;
    public static byte defaultFlags;
    static short[][][] mapLayers;
    static Sprite[] sprites;
    /**
     * 2 means a menu transition is running with transitionTimer counting from 500; 3 means the
     * pending command is ready for applyCommand.
     */
    private static int transitionState;
    private static int transitionTimer;
    private static int[] durationTable;
    private static int[] colOffsets;
    private static int[] colOffsets2;
    private int[] keyPressCounts;
    private static int[][] fadeTable;
    private static byte bonusIndex;
    private static byte collectedMask;
    private static SoftKeyController controller;
    private static int debugTimer;
    private static boolean introShown;
    public static boolean isPaused;
    public static boolean dirty3;
    public static boolean helpShown;
    public static boolean inBattle;
    public static boolean inDialog;
    public static boolean backFlag;
    public static boolean debugView;
    public static boolean showVictory;
    public static boolean flagW;
    public static boolean flagX;
    public static boolean exitRequested;
    public static boolean doorOpen;
    public static boolean creditsShown;
    public static boolean achievementShown;
    public static boolean gateOpen;
    public static boolean bossAlive;
    public static int scoreMultiplier;
    public static int livesLeft;
    /**
     * Cursor sprite that drawSelector moves onto each selector cell, with the state picked from
     * the button direction and the pressed or idle look.
     */
    static Sprite3 cursor2;
    private static int[][] armorStats;
    private static int[][] actorStates;
    private static Sprite3[] enemies;
    public static int difficultyLevel;
    public static boolean gameOver;
    public static int bonusScore;
    public static Sprite2[] sprites2;
    public static int lootCount;
    public static int gemCount;
    public static int coinValue;
    public static int healValue;
    private static byte[] colorBytes;
    private static byte[][][] chunkData;
    private static int animDirection;
    private static int animPhase;
    public static boolean redrawNeeded;
    public static int bonus;
    private static int hudAlpha;
    /**
     * Target for every draw helper here, so it must be set before any of them runs.
     */
    public static Graphics graphics = null;
    static int clipCount;
    private static boolean forceRedraw;
    static int animTick2;
    static int pointerX;
    static int pointerY;
    private static boolean isMenuOpen;
    private static boolean isMenuVisible;

    /**
     * Saves the press position, runs swapPointer and marks the menu as open. In phase 25 the
     * controller gets the raw event coordinates; in any other phase it gets the stored fields as
     * they stand after swapPointer.
     */
    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        swapPointer();
        isMenuOpen = true;
        if (phase == 25) {
            controller.handlePress(x, y);
            return;
        }
        controller.handlePress(pointerX, pointerY);
    }

    /**
     * Follows the same path as pointerPressed but forwards drags to handleRelease and sets
     * isMenuVisible in place of isMenuOpen.
     */
    protected final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        swapPointer();
        isMenuVisible = true;
        if (phase == 25) {
            controller.handleRelease(x, y);
            return;
        }
        controller.handleRelease(pointerX, pointerY);
    }

    /**
     * Draws the status icon at cell 0 of layout 30. It shows the controller's current digit only
     * while region 10000 is active and the swipe result is not -9999, and frame 0 in every other
     * case.
     */
    private static void drawStatusIcon() {
        // The hidden HUD still shows this icon when bonus is 3.
        if (Sprite2.hudHidden && bonus != 3) {
            return;
        }
        if (controller.isRegionActive(10000)) {
            if (controller.computeSwipeDirection() == -9999) {
                sprites[8].drawFrame(graphics, 0, getCellValue(30, 0), getCellWidth(30, 0), 0, 0, 0);
                return;
            }
            sprites[8].drawFrame(graphics, SoftKeyController.currentDigit(), getCellValue(30, 0), getCellWidth(30, 0), 0, 0, 0);
            return;
        }
        sprites[8].drawFrame(graphics, 0, getCellValue(30, 0), getCellWidth(30, 0), 0, 0, 0);
    }

    /**
     * Paints two selector buttons and then the one-shot door and credits flashes. The slot 5
     * button (sprite 14, controller column 0, direction 1) appears only while Sprite2 allows
     * interaction and no lock, back or victory state is set. The slot 1 button takes sprite 11, 12
     * or 13 (column 5, direction 0), and the player's kind, task target and Sprite2.stateFlags
     * bits decide which one.
     */
    private static void drawOverlays() {
        if (Sprite2.canInteract() && !Sprite2.busy && !Sprite2.locked && !backFlag && !showVictory) {
            if (flagW) {
                drawSelector(14, 5, 0, 1, true);
            } else if (hasActiveEntity() && Sprite2.selection != null) {
                drawSelectorIdle(14, 5, 0, 1);
            }
        }
        if (!flagW && !doorOpen && !isWorldStage()) {
            if ((Sprite2.stateFlags & 2048) == 0 && !backFlag) {
                if (debugView) {
                    drawSelectorIdle(13, 1, 5, 0);
                } else if (direction == 1 && difficulty2 == 1) {
                    drawSelectorIdle(12, 1, 5, 0);
                } else if (difficulty == 1) {
                    if (colorIndex == 1) {
                        drawSelector(11, 1, 5, 0, true);
                    } else if (hasActiveEntity() && Sprite2.selection != null) {
                        drawSelectorIdle(13, 1, 5, 0);
                    }
                } else if (bonus != 0 && difficulty == 1 && direction != 1) {
                    drawSelectorIdle(13, 1, 5, 0);
                } else if ((Sprite2.stateFlags & 32768) != 0) {
                    drawSelector(13, 1, 5, 0, true);
                } else if ((Sprite2.stateFlags & 4096) != 0) {
                    // Sets doorOpen, so the door flash further down this same call draws at once.
                    gateOpen = true;
                    doorOpen = true;
                } else if (Sprite2.player.getKind() != 69 && Sprite2.player.getKind() != 66 && Sprite2.player.taskTarget != 10000 && Sprite2.player.getKind() != 394 && Sprite2.player.getKind() != 306 && Sprite2.player.getKind() != 393) {
                    drawSelectorIdle(13, 1, 5, 0);
                }
            } else if (exitRequested) {
                drawSelector(11, 1, 5, 0, true);
            } else if (Sprite2.player.taskTarget != 10000 && Sprite2.player.getKind() != 394 && Sprite2.player.getKind() != 306 && Sprite2.player.getKind() != 393) {
                drawSelectorIdle(11, 1, 5, 0);
            }
        } else if (isWorldStage() && !hasActiveScripts() && Sprite2.player.hasTrait(1073741824)) {
            drawSelectorIdle(13, 1, 5, 0);
        }
        // Alternates frame 10 and frame 9 by the parity of difficulty3, overlays frame 15 at
        // (scoreMultiplier, livesLeft) and then clears the flag, so each request draws for one
        // frame only.
        if (doorOpen) {
            cursor2.setState(2, -1);
            if (difficulty3 % 2 == 0) {
                sprites[8].drawFrame(graphics, 10, scoreMultiplier, livesLeft, 0, 0, 0);
            } else {
                sprites[8].drawFrame(graphics, 9, scoreMultiplier, livesLeft, 0, 0, 0);
            }
            sprites[8].drawFrame(graphics, 15, scoreMultiplier, livesLeft, 0, 0, 0);
            doorOpen = false;
        }
        // Credits flash shares the door flash frames but needs the player to hold at least one
        // item and sets the cursor with direction 1 instead of -1.
        if (creditsShown && Sprite2.player.countItems() > 0) {
            cursor2.setState(2, 1);
            if (difficulty3 % 2 == 0) {
                sprites[8].drawFrame(graphics, 10, scoreMultiplier, livesLeft, 0, 0, 0);
            } else {
                sprites[8].drawFrame(graphics, 9, scoreMultiplier, livesLeft, 0, 0, 0);
            }
            sprites[8].drawFrame(graphics, 15, scoreMultiplier, livesLeft, 0, 0, 0);
            creditsShown = false;
        }
    }

    /**
     * Draws a selector that does not blink while its button is up.
     */
    private static void drawSelectorIdle(int spriteId, int state, int col, int dir) {
        GameManager.drawSelector(spriteId, state, col, dir, false);
    }

    /**
     * Places the cursor on cell `state` of layout 30, taking x from getCellValue and y from
     * getCellWidth, and then draws frame spriteId of sprites[8] at the same point. A held button
     * `col` shows the pressed cursor state 1, 4 or 7 for direction 0, 1 or 2. A button that is up
     * shows the idle state 0, 3 or 6. A dir above 2 leaves the cursor state as it was.
     */
    private static void drawSelector(int spriteId, int state, int col, int dir, boolean animate) {
        int x = getCellValue(30, state);
        int y = getCellWidth(30, state);
        if (controller.isButtonActive(col)) {
            if (dir == 0) {
                cursor2.setState(1, 1);
            } else if (dir == 1) {
                cursor2.setState(4, 1);
            } else if (dir == 2) {
                cursor2.setState(7, 1);
            }
        } else if (animate) {
            // blink between the pressed and released look
            if ((System.currentTimeMillis() & 64L) != 0L) {
                if (dir == 0) {
                    cursor2.setState(1, 1);
                } else if (dir == 1) {
                    cursor2.setState(4, 1);
                } else if (dir == 2) {
                    cursor2.setState(7, 1);
                }
            } else if (dir == 0) {
                cursor2.setState(0, -1);
            } else if (dir == 1) {
                cursor2.setState(3, -1);
            } else if (dir == 2) {
                cursor2.setState(6, -1);
            }
        } else if (dir == 0) {
            cursor2.setState(0, 1);
        } else if (dir == 1) {
            cursor2.setState(3, 1);
        } else if (dir == 2) {
            cursor2.setState(6, 1);
        }
        // The position and update come after the state choice so the cursor draws with this
        // frame's look, and the icon frame is drawn on top of it.
        cursor2.x = x;
        cursor2.y = y;
        cursor2.update();
        sprites[8].drawFrame(graphics, spriteId, x, y, 0, 0, 0);
    }

    /**
     * Draws the slot 11 button, using frame 22 while controller button 12 is held and frame 21
     * otherwise.
     */
    private static void drawItemIcon11() {
        if (controller.isButtonActive(12)) {
            sprites[8].drawFrame(graphics, 22, getCellValue(30, 11), getCellWidth(30, 11), 0, 0, 0);
            return;
        }
        sprites[8].drawFrame(graphics, 21, getCellValue(30, 11), getCellWidth(30, 11), 0, 0, 0);
    }

    /**
     * Draws the slot 13 button, using frame 24 while controller button 13 is held and frame 23
     * otherwise.
     */
    private static void drawItemIcon13() {
        if (controller.isButtonActive(13)) {
            sprites[8].drawFrame(graphics, 24, getCellValue(30, 13), getCellWidth(30, 13), 0, 0, 0);
            return;
        }
        sprites[8].drawFrame(graphics, 23, getCellValue(30, 13), getCellWidth(30, 13), 0, 0, 0);
    }

    /**
     * True when any of achievementShown, gateOpen or bossAlive is set, or when direction and
     * difficulty2 are both 1.
     */
    public static boolean hasPendingAction() {
        if (!achievementShown && !gateOpen && (direction != 1 || difficulty2 != 1) && !bossAlive) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first row whose column 0 equals value and whose column 2 is either -1, which
     * matches any bonus, or the current bonus, and returns -1 when no row matches. For example,
     * with rows {7,_,-1} and {7,_,2} and value 7, the result is always 0, because the wildcard row
     * comes first.
     */
    private static int findIndex(int[][] table, int value) {
        int i = 0;
        while (i < table.length) {
            if (table[i][2] == -1 && table[i][0] == value) {
                return i;
            }
            if (table[i][2] == bonus && table[i][0] == value) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Menu state machine. State 0 builds the menu, 1 handles input and the transition, 2 redraws,
     * and 3 records the selection. Each state is tested on its own, so one call runs only the
     * branch for the value it gets.
     */
    private static void onStateChange(int state) {
        if (state == 0) {
            setItemList(2, palette, 4);
            setKeyState(-1, -1, false);
            animDirection = 1;
            animPhase = 0;
            redrawNeeded = true;
            // Reads the mode into bonus and drops both save buffers, so no restore data from an
            // earlier session is left.
            bonus = readMode();
            imageData = null;
            saveData = null;
            loadLayer(2, 19, 0, 5, 0, 3);
            resetTransition();
            int i = 0;
            // Removes every palette entry whose index is above highScores[0]. For example, a value
            // of 2 keeps indices 0 to 2 and removes index 3 onward.
            while (i < palette.length) {
                if (i > highScores[0]) {
                    removeListItem(palette[i], false);
                }
                ++i;
            }
        }
        if (state == 3) {
            enemyY[2] = selectedIndex;
        }
        if (state == 1) {
            // A pending menu request is consumed here in place of reading keys. When actionId is
            // 12 and actionFlag is 1, the method returns before the transition advances and sets
            // clipCount to -1.
            if (menuPending) {
                menuPending = false;
                animPhase = 0;
                animDirection = 1;
                if (actionId == 12 && actionFlag == 1) {
                    clipCount = -1;
                    return;
                }
            } else {
                updateSelection();
                int pressed = getPressedKey();
                // A positive passCode acts as a confirm press and selects passCode - 1, capped at
                // 9. For example, passCode 12 gives 11, which becomes 9.
                if (passCode > 0) {
                    pressed = 18;
                    if ((GameManager.selectedIndex = passCode - 1) >= 9) {
                        GameManager.selectedIndex = 9;
                    }
                }
                // Keys 18, 5 and 11 confirm while no transition is running, and a debugTimer above
                // -1 confirms whatever the key state.
                if (transitionState != 2 && (pressed == 18 || pressed == 5 || pressed == 11) || debugTimer > -1) {
                    playTrack(11);
                    pendingAction2 = 1;
                    activeScores = allIds;
                    // The chosen index becomes bonus, and a positive hudAlpha replaces it after
                    // the level counters are loaded.
                    bonus = selectedIndex;
                    cameraTarget = 18;
                    loadLevelCounters();
                    comboCount = 0;
                    clockLock = 0;
                    if (hudAlpha > 0) {
                        bonus = hudAlpha;
                    }
                    if (pendingAction2 == 2) {
                        transitionState = 3;
                    } else {
                        // Moves the cursor and starts a 500-unit transition; applyCommand waits
                        // until the transition reaches state 3.
                        moveCursor();
                        transitionState = 2;
                        transitionTimer = 500;
                    }
                } else if (pressed == 19) {
                    playTrack(12);
                    GameManager.switchScreen(7);
                }
            }
            // The transition advances on every state 1 call, including calls that consumed a
            // pending request, and a positive passCode skips straight to the commit.
            boolean advanced = advanceTransition(animTick2);
            if (passCode > 0) {
                transitionState = 3;
                advanced = true;
            }
            if (advanced) {
                redrawNeeded = true;
                if (transitionState == 3) {
                    applyCommand(pendingAction2, cameraTarget, activeScores);
                }
            }
            redrawNeeded = true;
        }
        if (state == 2) {
            // forceRedraw allows a repaint even when nothing marked the frame dirty. Frame 11 is
            // left out while busy2 is set, and layer 19 is always drawn last.
            if (redrawNeeded || forceRedraw) {
                GameManager.renderFrame(3, 0);
                if (!busy2) {
                    GameManager.renderFrame(11, 0);
                }
                GameManager.renderLayer(19);
                redrawNeeded = false;
            }
        }
    }

    /**
     * Clears the world and then restores or rebuilds it, always ending on screen 18 unless
     * something throws. With loop false the first pass breaks to the fresh spawn path. With loop
     * true it either restores from the save buffers and returns, or, when the save header reads 0,
     * sets loop false, so the sleep and reset run a second time before the fresh spawn.
     */
    private static void gameLoop(boolean loop) {
        try {
            while (true) {
                // Each pass pauses 300 ms and then resets sprites, scripts, events and input
                // before any restore or spawn happens.
                Thread.sleep(300L);
                Sprite2.resetAll();
                resetScripts();
                Sprite2.clearEvents();
                disableInput();
                gameOver = false;
                dirty3 = false;
                exitRequested = false;
                if (!loop) break;
                // Dialog mode is switched on for every bonus whose colorTable entry is not 3.
                if (colorTable[bonus] != 3) {
                    inDialog = true;
                }
                helpShown = false;
                introShown = false;
                flagX = false;
                isPaused = false;
                flagW = false;
                Sprite2.busy = false;
                inBattle = false;
                ++clockLock;
                // Only the low byte of the incremented clockLock is stored, at offset 18 of
                // saveData.
                writeInt(saveData, 18, (int)((byte)clockLock));
                short headerVal;
                if ((headerVal = GameManager.readShort(Sprite2.saveHeader, 0)) != 0) {
                    short playerId;
                    // When the saved player id differs from the live player, the live one is given
                    // task 458752 with target 10000 and attached as companion, and then the saved
                    // id becomes the attached player.
                    if ((playerId = GameManager.readShort(saveData, 0)) != Sprite2.player.id) {
                        Sprite2.companion = Sprite2.player;
                        Sprite2.player.setTask(458752, 10000);
                        Sprite2.attach(Sprite2.companion, 0);
                        Sprite2.companion = null;
                        Sprite2.attach(Sprite2.player = Sprite2.findById(playerId), 0);
                    }
                    Sprite2 entity = Sprite2.lists[0];
                    // saved entity records start after the fixed header
                    menuHeight = 47;
                    // Walks list 0 and reads one record per qualifying entity. Because the records
                    // carry no ids, the walk order and the qualifying tests must match the order
                    // the data was written in, or every later field is read at the wrong offset.
                    while (entity != null) {
                        // An entity with flag 2097152 is not read. The walk moves to the next
                        // entity, refreshes that entity's parent and starts the loop again with
                        // it.
                        if (entity.hasFlag(2097152)) {
                            Sprite2 parent;
                            (parent = (entity = entity.next).parent).refresh();
                            continue;
                        }
                        if (entity.id > 0) {
                            Sprite2 current = entity;
                            // Skips the anchor, entities with a negative typeIndex, and entities
                            // carrying flag 8192, 2097152 or 262144.
                            if (!entity.hasFlag(8192) && !current.hasFlag(2097152) && current != Sprite2.anchor && current.typeIndex >= 0 && !current.hasFlag(262144)) {
                                int mask;
                                // The mask for the entity's type says which blocks are present.
                                // For example, mask 18 (bits 2 and 16) reads 6 bytes of position
                                // and 8 bytes of state, so a record at 47 ends at 61.
                                if (((mask = Tickable.saveMasks[current.typeIndex]) & 2) != 0) {
                                    current.setX(GameManager.readShort(saveData, GameManager.menuHeight));
                                    GameManager.menuHeight += 2;
                                    current.setY(GameManager.readShort(saveData, GameManager.menuHeight));
                                    GameManager.menuHeight += 2;
                                    // In the world stage z is stored unscaled and shifted left 8
                                    // bits into fixed point; otherwise it is set as read.
                                    if (GameManager.isWorldStage()) {
                                        current.setZFixed(GameManager.readShort(saveData, GameManager.menuHeight) << 8);
                                    } else {
                                        current.setZ(GameManager.readShort(saveData, GameManager.menuHeight));
                                    }
                                    GameManager.menuHeight += 2;
                                } else {
                                    // With no saved position, the entity returns to its spawn
                                    // coordinates from spawnData[1] and spawnData[2].
                                    current.resetX(current.spawnData[1]);
                                    current.resetY(current.spawnData[2]);
                                }
                                if ((mask & 16) != 0) {
                                    current.state = GameManager.readInt(saveData, GameManager.menuHeight);
                                    GameManager.menuHeight += 4;
                                    current.extState = GameManager.readInt(saveData, GameManager.menuHeight);
                                    GameManager.menuHeight += 4;
                                } else {
                                    // Unsaved state falls back to spawnData[4] but keeps the
                                    // current bits in mask 33536.
                                    int masked = current.state & 33536;
                                    current.state = current.spawnData[4];
                                    current.state |= masked;
                                    current.extState = current.spawnData[5];
                                }
                                if ((mask & 4) != 0) {
                                    // Velocity and acceleration are saved as four shorts and each
                                    // is shifted left 8 bits when read back.
                                    current.velX = GameManager.readShort(saveData, GameManager.menuHeight) << 8;
                                    GameManager.menuHeight += 2;
                                    current.velY = GameManager.readShort(saveData, GameManager.menuHeight) << 8;
                                    GameManager.menuHeight += 2;
                                    current.accelX = GameManager.readShort(saveData, GameManager.menuHeight) << 8;
                                    GameManager.menuHeight += 2;
                                    current.accelY = GameManager.readShort(saveData, GameManager.menuHeight) << 8;
                                    GameManager.menuHeight += 2;
                                } else {
                                    current.resetMotion();
                                }
                                // One int is read per element of vars, so the saved count must
                                // equal the length of vars. An entity with null vars reads nothing
                                // even when bit 8 is set.
                                if ((mask & 8) != 0 && current.vars != null) {
                                    int i = 0;
                                    while (i < current.vars.length) {
                                        current.vars[i] = GameManager.readInt(saveData, GameManager.menuHeight);
                                        GameManager.menuHeight += 4;
                                        ++i;
                                    }
                                }
                                if ((mask & 64) != 0) {
                                    // The animation block takes 8 bytes: the animation and frame
                                    // shorts, then a packed int split into its high and low 16
                                    // bits.
                                    short animation = GameManager.readShort(saveData, GameManager.menuHeight);
                                    GameManager.menuHeight += 2;
                                    short frame = GameManager.readShort(saveData, GameManager.menuHeight);
                                    GameManager.menuHeight += 2;
                                    int packed = GameManager.readInt(saveData, GameManager.menuHeight);
                                    GameManager.menuHeight += 4;
                                    int hi = packed & -65536;
                                    int lo = packed & 65535;
                                    // Any packed value other than the fixed sentinel restores a
                                    // linked animation and clears flag 4194304. The sentinel plays
                                    // the animation directly and sets that flag.
                                    if (packed != -86065491) {
                                        current.linkedAnim = packed;
                                        current.clearFlag(4194304);
                                        current.playLinkedAnimation(animation, hi, lo);
                                        current.animator.setFrame(frame);
                                    } else {
                                        current.linkedAnim = packed;
                                        current.setFlag(4194304);
                                        current.playAnimation(animation);
                                        current.animator.setFrame(frame);
                                    }
                                } else {
                                    // With no saved animation, the spawn animation from
                                    // spawnData[3] replays and the linked value is reset to the
                                    // sentinel.
                                    if (current.animator != null) {
                                        current.playAnimation(current.spawnData[3]);
                                    }
                                    current.linkedAnim = -86065491;
                                }
                                // Task fields are cleared first, so entities with no saved task
                                // start idle.
                                current.taskTimer = 0;
                                current.taskTarget = 0;
                                current.taskStep = 0;
                                current.taskStart = 0;
                                current.taskEnd = 0;
                                // The 12 task bytes are always read to keep the cursor aligned,
                                // but they are applied only when the entity is not hidden by flag
                                // 4096 and has an animator.
                                if ((mask & 32) != 0) {
                                    int task = GameManager.readShort(saveData, GameManager.menuHeight) << 16;
                                    GameManager.menuHeight += 2;
                                    short taskParam = GameManager.readShort(saveData, GameManager.menuHeight);
                                    GameManager.menuHeight += 2;
                                    int start = GameManager.readInt(saveData, GameManager.menuHeight);
                                    GameManager.menuHeight += 4;
                                    int end = GameManager.readInt(saveData, GameManager.menuHeight);
                                    GameManager.menuHeight += 4;
                                    if (!current.hasFlag(4096) && current.animator != null) {
                                        current.setTask(task, taskParam);
                                        current.taskStart = start;
                                        current.taskEnd = end;
                                    }
                                }
                                byte hidden;
                                // The hidden byte exists only with bit 128; a nonzero value sets
                                // flag 4096.
                                if ((mask & 128) != 0 && (hidden = saveData[GameManager.menuHeight++]) != 0) {
                                    current.setFlag(4096);
                                }
                                // A visible entity of type 0 starts its default action and becomes
                                // the companion when it has trait 2. Other visible types get
                                // changeState(-2, 0, 0) and hidden ones get changeState(-3, 0, 0).
                                if (!current.hasFlag(4096)) {
                                    if (current.typeIndex != 0) {
                                        current.changeState(-2, 0, 0);
                                    } else {
                                        current.startAction(current.defaultAction());
                                        if (current.hasTrait(2)) {
                                            Sprite2.companion = current;
                                        }
                                    }
                                } else {
                                    current.changeState(-3, 0, 0);
                                }
                            }
                        }
                        entity = entity.next;
                    }
                    Sprite2 other;
                    // For list 1, every entity with a positive id other than the player, plus the
                    // anchor, takes its state from the first 6-byte imageData record whose first
                    // byte equals its id.
                    if ((other = Sprite2.lists[1]) != null) {
                        while (other != null) {
                            if (other.id > 0 && other != Sprite2.player || other == Sprite2.anchor) {
                                Sprite2 target = other;
                                // The record is new for each entity, so a missing match never
                                // carries over a state from the entity before it.
                                byte[] record = new byte[6];
                                int i = 0;
                                while (i < GameManager.imageData.length) {
                                    if (GameManager.imageData[i] == target.id) {
                                        System.arraycopy(GameManager.imageData, i, record, 0, 6);
                                        break;
                                    }
                                    i += 6;
                                }
                                target.state = GameManager.readInt(record, 2);
                            }
                            other = other.next;
                        }
                    }
                    // Lists are updated and the view is centred on the anchor before the player
                    // fields below are restored.
                    Sprite2.updateLists(3);
                    Sprite2.focusOn(Sprite2.anchor.posX, Sprite2.anchor.posY, 20, 3);
                    if (headerVal != 0) {
                        short savedPlayerId;
                        // Player and companion are looked up again from saveData offsets 0 and 2.
                        // Their position comes from saveHeader offsets 2, 4 and 6, and difficulty4
                        // from offset 27.
                        Sprite2.player = Sprite2.findById(savedPlayerId = GameManager.readShort(saveData, 0));
                        short savedCompanionId;
                        Sprite2.companion = Sprite2.findById(savedCompanionId = GameManager.readShort(saveData, 2));
                        Sprite2.player.posX = GameManager.readShort(Sprite2.saveHeader, 2);
                        Sprite2.player.posY = GameManager.readShort(Sprite2.saveHeader, 4);
                        Sprite2.player.posZ = GameManager.readShort(Sprite2.saveHeader, 6);
                        GameManager.difficulty4 = GameManager.readShort(Sprite2.saveHeader, 27);
                        // In the world stage the header also gives base height, height offset and
                        // the five counters at offsets 29 to 41, and the player's z is replaced by
                        // baseHeight plus heightOffset.
                        if (GameManager.isWorldStage()) {
                            Sprite2.baseHeight = GameManager.readShort(Sprite2.saveHeader, 29) << 8;
                            Sprite2.heightOffset = GameManager.readShort(Sprite2.saveHeader, 31);
                            GameManager.lootCount = GameManager.readShort(Sprite2.saveHeader, 33);
                            GameManager.gemCount = GameManager.readShort(Sprite2.saveHeader, 35);
                            GameManager.coinValue = GameManager.readShort(Sprite2.saveHeader, 37);
                            GameManager.healValue = GameManager.readShort(Sprite2.saveHeader, 39);
                            GameManager.bonusScore = GameManager.readShort(Sprite2.saveHeader, 41);
                            Sprite2.player.posZ = Sprite2.baseHeight + Sprite2.heightOffset;
                        }
                        // A value of 1 at header offset 10 sets the facing flag; any other value
                        // clears it.
                        Sprite2.player.setFacing(GameManager.readShort(Sprite2.saveHeader, 10) == 1);
                        Sprite2.updateLists(3);
                        // Once the lists are rebuilt, the anchor settles, the groups are rebuilt,
                        // and the player and companion are moved to state -2 so they start from
                        // the restored data.
                        Sprite2.anchor.settle();
                        Sprite2.rebuildGroups(Sprite2.groupData, Sprite2.groupSize);
                        Sprite2.player.changeState(-2, -1, -1);
                        if (Sprite2.companion != null) {
                            Sprite2.companion.changeState(-2, -1, -1);
                        }
                    }
                    GameManager.switchScreen(18);
                    return;
                }
                loop = false;
            }
            // Fresh start path: difficulty4 is set to -1, the counters reset and the old spawns
            // are cleared before new entities are created.
            GameManager.difficulty4 = -1;
            GameManager.resetCounters();
            Sprite2.clearSpawns();
            // Every spawn below shares this argument array.
            int[] spawnArgs = new int[]{-10, 0, 0, -1, 768, 0};
            // Outside the world stage the marker (506) and entities 501 and 502 are spawned, and
            // 500 is always spawned last.
            if (!GameManager.isWorldStage()) {
                Sprite2.marker = Sprite2.spawn(506, spawnArgs);
                Sprite2.spawn(501, spawnArgs);
                Sprite2.spawn(502, spawnArgs);
            }
            // Entity 504 is spawned only when the animDelays entry at bonus * 5 + 3 is not -1. For
            // example, bonus 2 reads index 13.
            if (animDelays[bonus * 5 + 3] != -1) {
                Sprite2.spawn(504, spawnArgs);
            }
            Sprite2.spawn(500, spawnArgs);
            GameManager.loadSprites(colorBytes);
            // Difficulty is randomized and the track is set only for a nonzero bonus.
            if (bonus != 0) {
                GameManager.randomizeDifficulty();
                GameManager.setTrack(difficultyLevel, true);
            }
            GameManager.switchScreen(18);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
}
