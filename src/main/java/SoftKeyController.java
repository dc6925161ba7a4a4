/**
 * Translates pointer events into keyPressed and keyReleased calls on a GameManager, using
 * per-phase layouts of on-screen buttons, list slots, swipes and a swipe pad. handlePress,
 * handleRelease and handleDrag record only the latest point and an event kind (2 press, 1 release,
 * 0 drag) in curX, curY and curRegion, except in phase 25, where they pass the touch to
 * MessageScreen; tick then uses that event. Each tick first finishes a delayed press or releases
 * the previous tick's taps. It then rebuilds the fifteen-entry button table when the layout key
 * changes and runs the code for the current phase, which places buttons, hit-tests list slots
 * (hitTest) and fixed buttons (dispatchTouches) and turns swipes into key taps. A tap flagged by
 * markButtonActive is released on the following tick. In phase 18 a square swipe pad from
 * buildRegionList is tracked by updateTouchRegions, and flushKey holds down the key that
 * computeSwipeDirection picks from the finger's angle around the pad centre.
 */
public final class SoftKeyController implements BarLayout {
    // 15 buttons: {x, y, w, h, keyCode, state (0 hidden, 1 shown, 2 pressed), touchMode, holdDelay}
    private int[][] buttonTable = new int[][]{
        {-1, -1, -1, -1, 48, 0, 0, 0}, {-1, -1, -1, -1, 49, 0, 0, 0}, {-1, -1, -1, -1, 50, 0, 0, 0},
        {-1, -1, -1, -1, 51, 0, 0, 0}, {-1, -1, -1, -1, 52, 0, 0, 0}, {-1, -1, -1, -1, 53, 0, 0, 0},
        {-1, -1, -1, -1, 54, 0, 0, 0}, {-1, -1, -1, -1, 55, 0, 0, 0}, {-1, -1, -1, -1, 56, 0, 0, 0},
        {-1, -1, -1, -1, 57, 0, 0, 0}, {-1, -1, -1, -1, 35, 0, 0, 0}, {-1, -1, -1, -1, 42, 0, 0, 0},
        {-1, -1, -1, -1, -6, 0, 0, 0}, {-1, -1, -1, -1, -7, 0, 0, 0}, {-1, -1, -1, -1, -9998, 0, 0, 0}
    };

    // 15 entries: {frame, x, y, 0} of the sprite drawn for each button
    private int[][] buttonState = new int[][]{
        {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0},
        {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0},
        {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}
    };

    /**
     * Set by markButtonActive for a button whose key was just pressed as a tap; the next tick
     * without a hold in progress releases that button's key and clears the flag, so a tap lasts
     * one tick.
     */
    private boolean[] buttonHeld = new boolean[15];
    /**
     * Sprite each button was last placed over by the four-argument setSlotRect, paired with the
     * frame and position kept in buttonState; every layout rebuild sets all entries back to null.
     */
    private Sprite[] buttonImages = new Sprite[]{null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    /**
     * Point of the last recorded pointer event; -9999 on both axes, set by the constructor and
     * clearCurrentRegion, means no point.
     */
    private int curX;
    private int curY;
    /**
     * Number of list slots in queue; enqueueButton stops adding at 20 and resetQueue sets it back
     * to 0.
     */
    private int queueCount;
    /**
     * Slot i starts at queue[i * 5]; the slot number i is what hitTest returns and turns into a
     * list entry through firstVisible.
     */
    private int[] queue = new int[100];  // up to 20 entries x 5 ints: {x, y, w, h, keyCode}
    /**
     * Slot pressed or dragged onto last, or -1; a release only sends the slot's key when it lands
     * on this same slot.
     */
    private int activeSlot;
    private int pendingCount = 0;
    /**
     * Event kind last handled by updateTouchRegions; when it is already -1, a tick with no event
     * skips clearing the touched bits again.
     */
    private int lastScroll = -9999;
    /**
     * Kind of the recorded event: 2 press, 1 release, 0 drag, -1 none. hitTest and dispatchTouches
     * do nothing at -1, and clearCurrentRegion sets it there once an event has been used.
     */
    private int curRegion = -1;
    /**
     * Copy of the point that computeSwipeDirection measures from; updateTouchRegions refreshes it
     * only while at least one region exists, so it may hold an older point.
     */
    private int touchX = -9999;
    private int touchY = -9999;
    /**
     * Point where the finger first entered the swipe pad; taken again whenever deltaX or deltaY is
     * -9999.
     */
    private int anchorX = -9999;
    private int anchorY = -9999;
    /**
     * Offset of the finger from anchorX, anchorY while on the pad; -9999 marks it unset, as after
     * a release or on entering phase 18.
     */
    private int deltaX = -9999;
    private int deltaY = -9999;
    /**
     * Tells the next tick to release every button flagged in buttonHeld.
     */
    private boolean releasePending = false;
    /**
     * Records are kept sorted by key so isRegionActive can search them by halving; in the flags,
     * bits 1 and 2 must both be set for the region to take touches, and bit 4 marks it as touched
     * now.
     */
    private int[] touchRegions = new int[120];  // up to 20 entries x 6 ints: {key, x, y, w, h, flags}
    /**
     * Number of records in use in touchRegions, at most 20; a layout rebuild sets it to 0.
     */
    private int regionCount = 0;
    /**
     * Index, not key, of the region under a press or drag this tick, or -1.
     */
    private int touchedRegion = -1;
    /**
     * Value of touchedRegion when tick last compared it; a difference makes tick call
     * releaseActiveKey before taking the new value.
     */
    private int prevRegion = -1;
    /**
     * While set, tick only counts holdFrames down and does no other work until the delayed press
     * fires.
     */
    private boolean holdActive = false;
    /**
     * Kind 1 fires the key of button holdIndex and applies holdFlags; kind 2 fires holdKey and
     * queues its release.
     */
    private int holdKind = 0;
    /**
     * Ticks left before the delayed press; it fires on the tick that takes the count below zero.
     */
    private int holdFrames = -1;
    /**
     * Button whose key a kind 1 hold sends.
     */
    private int holdIndex = -1;
    /**
     * State value written to the held button when bit 2 of holdFlags is set.
     */
    private int holdValue = -1;
    // bit 1: clear the touch, bit 2: store holdValue as state, bit 4: queue release
    private int holdFlags = 0;
    /**
     * Key sent by a kind 2 hold.
     */
    private int holdKey = 0;
    /**
     * While this is 0 or more, every phase in tick stops before reading input; each tick without a
     * rebuild lowers it by one, and clearCurrentRegion sets it to -1 at once.
     */
    private int cooldown = 0;
    private boolean wasActive = false;
    /**
     * Key of the region a release landed on, set by updateTouchRegions; tick then calls
     * releaseActiveKey and sets it back to -1.
     */
    private int pendingRegion = -1;
    /**
     * Y of the press that started a phase 20 scroll, or -1 when no scroll is running.
     */
    private int pressStartY = -1;
    /**
     * Distance from pressStartY at the last drag, added to GameManager.sequenceStep on each drag
     * tick.
     */
    private int dragY = 0;
    /**
     * Button that selectButton last marked; with heldFrames it lets isButtonActive report a button
     * for one more dispatch after its state fell back to 1.
     */
    private int heldIndex = -1;
    /**
     * Set to 1 by selectButton and lowered by dispatchTouches; heldIndex is cleared when it
     * reaches 0.
     */
    private int heldFrames = 0;
    private int itemLeft = -9999;
    private int itemTop = -9999;
    private int selectedItem = -1;
    private int fingerX = -9999;
    private int fingerY = -9999;
    private boolean menuActive = false;
    private int[] bounds = new int[]{0, 0, 0, 0};
    private int[] savedBounds = new int[]{0, 0, 0, 0};

    /**
     * Runs the phase 10 input on each tick: updateDpad re-places buttons 2 and 8 and reads
     * vertical swipes, then, during message box action 43, button 5 is widened to the full screen.
     * setButtonBounds only moves a button, so this relies on the phase 10 rebuild having shown
     * button 5 at zero size.
     */
    private void updateHudSlot() {
        updateDpad();
        if (GameManager.messageBoxOpen && GameManager.actionId == 43) {
            // Both flags false make updateSoftKeys hide buttons 12 and 13 while this message box
            // is up.
            setFlags(false, false);
            setButtonBounds(5, 0, 0, Layout.screenWidth, Layout.screenHeight);
            updateSoftKeys();
        }
        // Fixed buttons go first: a release they claim clears the event, so hitTestCurrent then
        // sees no event and the same release does not also trigger a list slot.
        dispatchTouches();
        hitTestCurrent();
    }

    /**
     * Builds the phase 8 list: one 126-wide slot per visible row at layout element
     * mapLayers[19][0], whose column 9 gives the slot height and column 10 the gap, so rows step
     * by their sum. The x is the element's x plus half its width less 63, centring the slot; for x
     * 20 and width 200 that gives 57, so the slot spans 57 to 183 around 120.
     */
    private void layoutInventory() {
        setFlags(false, true);
        updateSoftKeys();
        GameManager.selectedIndex = -1;
        int btnX = GameManager.mapLayers[19][0][9];
        int btnY = GameManager.mapLayers[19][0][10];
        int btnW = GameManager.mapLayers[19][0][6];
        int btnH = GameManager.mapLayers[19][0][7];
        int cx = GameManager.mapLayers[19][0][2] + (btnW >> 1) - 63;
        int cy = GameManager.mapLayers[19][0][3];
        int offsetY = 0;
        // With fewer entries than visible rows the block is centred vertically: for a height of
        // 200, 2 entries and a step of 50, the offset is (200 - 100) / 2 = 50.
        if (GameManager.entryCount2 < GameManager.visibleCount) {
            offsetY = (btnH - GameManager.entryCount2 * (btnX + btnY)) / 2;
        }
        cy += offsetY;
        // The slot count is the smaller of enemyState.length and visibleCount.
        int count = GameManager.enemyState.length < GameManager.visibleCount ? GameManager.enemyState.length : GameManager.visibleCount;
        // enqueueButton appends, so the queue is emptied first; otherwise the old slots would stay
        // in front of the new ones.
        resetQueue();
        int x = cx;
        int y = cy;
        int i = 0;
        while (i < count) {
            // Every slot sends key 53; which row was chosen reaches the game through
            // GameManager.selectedIndex, which hitTest sets on press.
            enqueueButton(x, y, 126, btnX, 53);
            y += btnX + btnY;
            i++;
        }
    }

    /**
     * Sub-mode, used while phase is 18. It is 3 for plain play, and 5, 8 or 9 for the target,
     * map and drag variants. It is 2 when input is locked in one of those variants, or when a
     * popup, pending dialog or hint is up. Outside state 18 it is 99 during a dialog and 0
     * otherwise. The value is part of the layout key in tick, so a change of sub-mode rebuilds the
     * buttons.
     */
    private int classifyState() {
        int result = 0;
        if (GameManager.phase == 18) {
            result = 3;
            // When inputLocked and isTargetLocked are both true the variant checks are skipped and
            // the result is 2 directly.
            if (!GameManager.inputLocked || !GameManager.isTargetLocked()) {
                if (GameManager.isTargetMode()) {
                    result = 5;
                    // Each variant value is kept only while input is unlocked; with input locked
                    // it falls through to 2.
                    if (!GameManager.inputLocked) {
                        return result;
                    }
                } else if (Sprite2.mapMode) {
                    result = 8;
                    if (!GameManager.inputLocked) {
                        return result;
                    }
                } else if (GameManager.isDragMode()) {
                    result = 9;
                    if (!GameManager.inputLocked) {
                        // In drag mode, a cutscene or conversation lowers the sub-mode to 3 unless
                        // gameMode is 5.
                        if (!Sprite2.busy && !Sprite2.locked || GameManager.gameMode == 5) {
                            return result;
                        }
                        return 3;
                    }
                } else {
                    // verticalSwipe gives 9 in plain play whether or not input is locked.
                    if (GameManager.verticalSwipe) {
                        return 9;
                    }
                    // Any of the three alert flags lowers plain play to 2; without them, plain
                    // play with input locked still gives 3.
                    if (!GameManager.alertRequested && !GameManager.alertVisible && !GameManager.alertQueued) {
                        return result;
                    }
                }
            }
            result = 2;
        } else if (GameManager.messageBoxOpen) {
            result = 99;
        }
        return result;
    }

    /**
     * Does one tick of input work in a fixed order: a pending delayed press, then release of the
     * previous tick's taps, then the layout check and rebuild, then the code for the current
     * phase, and last flushKey for the swipe pad. Each step relies on the state the step before
     * leaves behind; for example, the rebuild zeroes the buttons before the phase code places
     * them.
     */
    public final void tick() {
        int mode;
        int phase;
        int keep;
        // For a hold delay of 3, holdFrames goes to 2, 1 and 0 on the next three ticks and to -1
        // on the fourth, which fires the press; until then every call returns here.
        if (this.holdActive) {
            this.holdFrames = this.holdFrames - 1;
            if (this.holdFrames < 0) {
                this.holdActive = false;
                // dispatchTouches starts a kind 1 hold with flags 7, so the press is followed by
                // clearing the touch, setting the button's state to holdValue 1 and queuing its
                // release for the next tick.
                if (this.holdKind == 1) {
                    int idx = this.holdIndex;
                    pressKey(buttonTable[idx][4]);
                    if ((this.holdFlags & 1) != 0) {
                        this.clearCurrentRegion();
                    }
                    if ((this.holdFlags & 2) != 0) {
                        buttonTable[idx][5] = this.holdValue;
                    }
                    if ((this.holdFlags & 4) != 0) {
                        markButtonActive(buttonTable[idx][4]);
                    }
                    // The firing tick returns as well, so no layout or input work runs on it.
                    return;
                }
                if (this.holdKind == 2) {
                    pressKey(this.holdKey);
                    markButtonActive(this.holdKey);
                }
            }
            return;
        }
        // Keys pressed as taps on the previous tick are released here, giving each tap one tick of
        // key down. When a button is released, curRegion is also set to -1, which drops any event
        // recorded since, so this tick does not read it.
        if (releasePending) {
            releasePending = false;
            int i = 0;
            while (i < 15) {
                if (this.buttonHeld[i]) {
                    releaseKey(buttonTable[i][4]);
                    this.curRegion = -1;
                    this.buttonHeld[i] = false;
                }
                i++;
            }
        }
        // mode, phase and keep together form the layout key; here the local phase holds
        // classifyState's sub-mode and mode holds GameManager.phase.
        mode = currentPhase();
        phase = classifyState();
        // The layout is keyed by three values: phase, the sub-mode from classifyState and
        // GameManager.layoutVersion. A change in any of them rebuilds every button below.
        keep = GameManager.layoutVersion;
        // The first call always rebuilds, because the three stored values start at -1 and
        // stateChanged starts true.
        if (mode == this.lastLayoutPhase && keep == this.lastLayoutVersion && phase == this.lastLayoutSubMode) {
            this.stateChanged = false;
        } else {
            this.lastLayoutPhase = mode;
            this.lastLayoutSubMode = phase;
            this.lastLayoutVersion = keep;
            this.stateChanged = true;
        }
        // A rebuild forgets the current event and the slot list and zeroes every button column
        // except the key code, so positions, states, touch modes and hold delays all start from 0.
        // It also drops the swipe-pad regions and resets the swipe fields in GameManager.
        if (this.stateChanged) {
            // clearCurrentRegion also sets cooldown to -1, so the phase code below runs its input
            // step on this same tick, though the event has just been dropped.
            this.clearCurrentRegion();
            this.resetQueue();
            for (int i = 0; i < this.buttonTable.length; i++) {
                this.buttonImages[i] = null;
                for (int j = 0; j < this.buttonTable[i].length; j++) {
                    // Column 4 is kept because the key code is fixed per index and pressKey,
                    // markButtonActive and the swipe code read it.
                    if (j == 4) continue;
                    this.buttonTable[i][j] = 0;
                }
            }
            this.regionCount = 0;
            resetTouchState();
            // Both soft-key flags start false; each phase sets the ones it wants before calling
            // updateSoftKeys.
            this.setFlags(false, false);
            for (int i = 0; i < this.buttonTable.length; i++) {
                this.resetButton(i);
            }
            this.menuActive = false;
            this.itemLeft = -1;
            this.itemTop = -1;
            this.selectedItem = -1;
            this.fingerX = -1;
            this.fingerY = -1;
            // Turns the swipe pad off; in the code here only sub-mode 3 of phase 18 turns it back
            // on.
            setDirtyFlag(false);
        } else if (this.cooldown >= 0) {
            // Without a rebuild, cooldown falls by one per tick until it reaches -1.
            this.cooldown = this.cooldown - 1;
        }
        // Each case first places its buttons when stateChanged is set, then stops while cooldown
        // is 0 or more, and otherwise reads input and runs the shared swipe-pad tail. A phase
        // without a case places no buttons and reads no input.
        switch (this.lastLayoutPhase) {
            default: {
                break;
            }
            // Phase 19: a full-screen tap button 5 under the two soft keys. updateSoftKeys leaves
            // 12 and 13 untouched in this phase, so they are placed here from rows 12 and 14; as
            // higher indices they claim a touch before button 5 does.
            case 19: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.setFlags(true, true);
                    this.updateSoftKeys();
                    this.setButtonRegion(5, 0, 0, Layout.screenWidth, Layout.screenHeight, 1);
                    this.setButtonRegion(12, GameManager.getRowFlag(12), GameManager.getRowWidth(12), GameManager.getRowHeight(12), GameManager.getRowOffset(12), 1);
                    this.setButtonRegion(13, GameManager.getRowFlag(14), GameManager.getRowWidth(14), GameManager.getRowHeight(14), GameManager.getRowOffset(14), 1);
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.dispatchTouches();
                this.updateTouchRegions();
                // Shared tail: when the touched region differs from the last one seen and a region
                // was touched before, releaseActiveKey runs for the finger leaving it, and then
                // the new value is kept. -1 counts as a value, so lifting the finger off a region
                // also triggers it.
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                // A release over a region leaves that region's key in pendingRegion;
                // releaseActiveKey runs once for it and the marker is cleared.
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 20: button 5 covers the screen in touch mode 0, which dispatchTouches treats
            // as a scroll area in this phase. The left soft key shows only when the previous phase
            // was 4, and the right one otherwise.
            case 20: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.setButtonRegion(5, 0, 0, Layout.screenWidth, Layout.screenHeight, 0);
                    if (GameManager.previousPhase == 4) {
                        this.setFlags(true, false);
                    } else {
                        this.setFlags(false, true);
                    }
                    this.updateSoftKeys();
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                // Here slots are hit-tested before fixed buttons, so a release reaches hitTest
                // before a button claim can clear it.
                this.hitTestCurrent();
                this.dispatchTouches();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 11 places no buttons: the rebuild cleared both soft-key flags, so
            // updateSoftKeys hides 12 and 13, and no dispatch or hit test runs afterwards.
            case 11: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 13: during a message box both soft keys and no list; otherwise a list of
            // 140-wide slots at mapLayers[25][0] with only the right soft key.
            case 13: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    if (GameManager.messageBoxOpen) {
                        this.setFlags(true, true);
                        this.updateSoftKeys();
                    } else {
                        GameManager.selectedIndex = -1;
                        this.setFlags(false, true);
                        this.updateSoftKeys();
                        int btnX = GameManager.mapLayers[25][0][9];
                        int btnY = GameManager.mapLayers[25][0][10];
                        int btnW = GameManager.mapLayers[25][0][6];
                        int btnH = GameManager.mapLayers[25][0][7];
                        // Half the element width less 70 centres the 140-wide slots, as 63 does
                        // for the 126-wide lists.
                        int cx = GameManager.mapLayers[25][0][2] + (btnW >> 1) - 70;
                        int cy = GameManager.mapLayers[25][0][3];
                        // When the list is full, the slots start at menuEntryRecords[0][3] less one row
                        // step. A shorter list is centred instead.
                        int offsetY = GameManager.menuEntryRecords[0][3] - (btnX + btnY);
                        if (GameManager.entryCount2 < GameManager.visibleCount) {
                            offsetY = (btnH - GameManager.entryCount2 * (btnX + btnY)) / 2;
                        }
                        // The slot count is the smaller of enemyState.length and visibleCount;
                        // setSlotRect stacks the slots from the computed top, one row step apart.
                        this.setSlotRect(GameManager.enemyState.length < GameManager.visibleCount ? GameManager.enemyState.length : GameManager.visibleCount, cx, cy + offsetY, 140, btnX, 0, btnX + btnY, 53);
                    }
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.dispatchTouches();
                this.hitTestCurrent();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 26: both soft keys and nothing else, with only fixed buttons dispatched.
            case 26: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.setFlags(true, true);
                    this.updateSoftKeys();
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.dispatchTouches();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 33 shows only the right soft key and dispatches fixed buttons, with no list.
            case 33: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.showPanel();
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.refreshPanel();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 30 shows both soft keys, which updateSoftKeys places from layout group 10, and
            // dispatches fixed buttons only.
            case 30: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.showSecondaryPanel();
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.refreshSecondaryPanel();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 15: the right soft key plus a centred list at mapLayers[27][0]. The slot count
            // here is entryCount2 itself, limited only by the queue's 20 slots.
            case 15: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.setFlags(false, true);
                    this.updateSoftKeys();
                    GameManager.selectedIndex = -1;
                    int btnX = GameManager.mapLayers[27][0][9];
                    int btnY = GameManager.mapLayers[27][0][10];
                    int btnW = GameManager.mapLayers[27][0][6];
                    int btnH = GameManager.mapLayers[27][0][7];
                    int cx = GameManager.mapLayers[27][0][2] + (btnW >> 1) - 63;
                    int cy = GameManager.mapLayers[27][0][3];
                    int offsetY = 0;
                    if (GameManager.entryCount2 < GameManager.visibleCount) {
                        offsetY = (btnH - GameManager.entryCount2 * (btnX + btnY)) / 2;
                    }
                    this.setSlotRect(GameManager.entryCount2, cx, cy + offsetY, 126, btnX, 0, btnX + btnY, 53);
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.dispatchTouches();
                this.hitTestCurrent();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 10: with a message box, button 5 is shown at zero size in touch mode 0 so
            // updateHudSlot can widen it later, and the soft keys appear only for actionId 42.
            // Without a message box the phase gets a list at mapLayers[4][0] plus the right soft
            // key.
            case 10: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    GameManager.selectedIndex = -1;
                    if (GameManager.messageBoxOpen) {
                        this.setButtonRegion(5, 0, 0, 0, 0, 0);
                        if (GameManager.actionId == 42) {
                            this.setFlags(true, true);
                            this.updateSoftKeys();
                        }
                    } else {
                        int btnX = GameManager.mapLayers[4][0][9];
                        int btnY = GameManager.mapLayers[4][0][10];
                        int btnW = GameManager.mapLayers[4][0][6];
                        int btnH = GameManager.mapLayers[4][0][7];
                        int cx = GameManager.mapLayers[4][0][2] + (btnW >> 1) - 63;
                        int cy = GameManager.mapLayers[4][0][3];
                        int offsetY = 0;
                        if (GameManager.entryCount2 < GameManager.visibleCount) {
                            offsetY = (btnH - GameManager.entryCount2 * (btnX + btnY)) / 2;
                        }
                        this.setSlotRect(GameManager.enemyState.length < GameManager.visibleCount ? GameManager.enemyState.length : GameManager.visibleCount, cx, cy + offsetY, 126, btnX, 0, btnX + btnY, 53);
                        this.setFlags(false, true);
                        this.updateSoftKeys();
                    }
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                // updateHudSlot reads swipes, the full-screen message button and the list on each
                // tick.
                this.updateHudSlot();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 29 shows the right soft key; each tick dispatches fixed buttons and then
            // hit-tests the slot list.
            case 29: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.showInventoryPanel();
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.refreshInventoryPanel();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 28: updateSkillBar builds the list or, with a message box, sets only the left
            // soft-key flag.
            case 28: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.updateSkillBar();
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.refreshSkillBar();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 27: the right soft key plus horizontal swipes turned into taps. isStateOne(0)
            // records the start point, isStateTwo(0) or isStateThree(0) the end point;
            // isStateThree(0) tests the swipe, and isStateTwo(0) lets the next one fire.
            case 27: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.setFlags(false, true);
                    this.updateSoftKeys();
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                if (GameManager.isStateOne(0)) {
                    GameManager.touchStartX = GameManager.pointerX;
                    GameManager.touchStartY = GameManager.pointerY;
                }
                if (GameManager.isStateTwo(0) || GameManager.isStateThree(0)) {
                    GameManager.touchEndX = GameManager.pointerX;
                    GameManager.touchEndY = GameManager.pointerY;
                }
                if (GameManager.isStateThree(0) && GameManager.swipeConsumed == 0) {
                    // The horizontal distance counts only when vertical drift stays under
                    // swipeThreshold; otherwise deltaX stays 0 and no key fires. With a threshold
                    // of 30, moving 40 right and 10 down taps button 4's key, while 40 right and
                    // 35 down does nothing.
                    int deltaX = 0;
                    int deltaY = GameManager.touchEndY - GameManager.touchStartY;
                    if (Math.abs(deltaY) < GameManager.swipeThreshold) {
                        deltaX = GameManager.touchEndX - GameManager.touchStartX;
                    }
                    // Multiplying by 240 and dividing by 240 gives swipeThreshold back unchanged
                    // in integer arithmetic, barring overflow, so the test is deltaX >=
                    // swipeThreshold.
                    if (deltaX >= GameManager.swipeThreshold * 240 / 240) {
                        pressKey(this.buttonTable[4][4]);
                        this.clearCurrentRegion();
                        markButtonActive(this.buttonTable[4][4]);
                        // swipeConsumed keeps the same swipe from firing again on later ticks
                        // until isStateTwo(0) sets it back to 0.
                        GameManager.swipeConsumed = 1;
                    } else if (deltaX <= -GameManager.swipeThreshold * 240 / 240) {
                        // A leftward swipe of the same size taps button 6's key instead.
                        pressKey(this.buttonTable[6][4]);
                        this.clearCurrentRegion();
                        markButtonActive(this.buttonTable[6][4]);
                        GameManager.swipeConsumed = 1;
                    }
                }
                if (GameManager.isStateTwo(0)) {
                    GameManager.swipeConsumed = 0;
                }
                this.hitTestCurrent();
                this.dispatchTouches();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 8: the right soft key and the layoutInventory list. Each tick, updateDpad
            // re-places buttons 2 and 8 and turns vertical swipes into their keys before the list
            // and the buttons are tested.
            case 8: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.layoutInventory();
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.updateDpad();
                this.hitTestCurrent();
                this.dispatchTouches();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 7: updateAttackMode builds the list; it shows both soft keys during a message
            // box and otherwise only the right one.
            case 7: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.updateAttackMode();
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.hitTestCurrent();
                this.dispatchTouches();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 6: during a message box both soft keys; otherwise one slot for each visible
            // entry whose kind has a case below, plus the right soft key.
            case 6: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    if (GameManager.messageBoxOpen) {
                        this.setFlags(true, true);
                    } else {
                        GameManager.selectedIndex = -1;
                        // The walk covers the smaller of entryCount2 and visibleCount entries,
                        // starting at firstVisible and wrapping; with firstVisible 3 and 4 entries
                        // it visits 3, 0, 1 and 2.
                        for (int i = 0; i < (GameManager.entryCount2 < GameManager.visibleCount ? GameManager.entryCount2 : GameManager.visibleCount); i++) {
                            int j = (GameManager.firstVisible + i) % GameManager.entryCount2;
                            // Each recognised entry kind gets a slot sized to its icon frame at
                            // its own layout element. bonusUnlocked swaps frame 2 for frame 15 in the
                            // first pair of kinds.
                            switch (GameManager.itemCodes[j]) {
                                case 47:
                                case 59: {
                                    // getCellValue and getCellWidth of the element give the slot's
                                    // x and y, and the icon frame gives its width and height.
                                    this.enqueueButton(GameManager.getCellValue(2, 0), GameManager.getCellWidth(2, 0), GameManager.sprites[1].getFrameWidth(GameManager.bonusUnlocked ? 15 : 2), GameManager.sprites[1].getFrameHeight(GameManager.bonusUnlocked ? 15 : 2), 53);
                                    break;
                                }
                                case 141: {
                                    this.enqueueButton(GameManager.getCellValue(12, 6), GameManager.getCellWidth(12, 6), GameManager.sprites[1].getFrameWidth(6), GameManager.sprites[1].getFrameHeight(6), 53);
                                    break;
                                }
                                case 36: {
                                    this.enqueueButton(GameManager.getCellValue(2, 2), GameManager.getCellWidth(2, 2), GameManager.sprites[1].getFrameWidth(4), GameManager.sprites[1].getFrameHeight(4), 53);
                                    break;
                                }
                                case 38: {
                                    this.enqueueButton(GameManager.getCellValue(2, 3), GameManager.getCellWidth(2, 3), GameManager.sprites[1].getFrameWidth(17), GameManager.sprites[1].getFrameHeight(17), 53);
                                    break;
                                }
                                case 84: {
                                    this.enqueueButton(GameManager.getCellValue(2, 1), GameManager.getCellWidth(2, 1), GameManager.sprites[1].getFrameWidth(0), GameManager.sprites[1].getFrameHeight(0), 53);
                                    break;
                                }
                                case 35: {
                                    this.enqueueButton(GameManager.getCellValue(12, 4), GameManager.getCellWidth(12, 4), GameManager.sprites[1].getFrameWidth(6), GameManager.sprites[1].getFrameHeight(6), 53);
                                    break;
                                }
                            }
                        }
                        this.setFlags(false, true);
                    }
                    this.updateSoftKeys();
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.dispatchTouches();
                this.hitTestCurrent();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 4: button 5 covers the screen in touch mode 0, so a press sends its key down
            // and the release sends it up.
            case 4: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.setButtonRegion(5, 0, 0, Layout.screenWidth, Layout.screenHeight, 0);
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.dispatchTouches();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 18, play. On a rebuild the swipe-pad offset is unset, so the first touch on
            // the pad takes a new anchor, and buttons are placed by sub-mode. After that, each
            // tick moves buttons to match the game state, reads swipes and marker taps, and
            // dispatches.
            case 18: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.deltaX = -9999;
                    this.deltaY = -9999;
                    // classifyState here gives the sub-mode that is part of the layout key.
                    switch (this.classifyState()) {
                        case 2: {
                            // Sub-mode 2 in target mode moves the marker to a random point from
                            // randomRange and shows button 5 at row 2 next to target button 0.
                            if (GameManager.isTargetMode()) {
                                GameManager.markerX = GameManager.randomRange(50, Layout.screenWidth - 100);
                                GameManager.markerY = GameManager.randomRange(50, Layout.screenHeight - 150);
                                this.setButtonRegion(5, GameManager.getRowFlag(2), GameManager.getRowWidth(2), GameManager.getRowHeight(2), GameManager.getRowOffset(2), 0);
                                // The target button is 62 x 62, centred on markerX, markerY with
                                // 31 on each side.
                                this.setButtonRegion(0, GameManager.markerX - 31, GameManager.markerY - 31, 62, 62, 0);
                                break;
                            }
                            if (GameManager.isDragMode()) {
                                // In drag mode the marker moves only when randomizeTarget is set,
                                // and the target goes on button targetButton instead of button 0.
                                if (GameManager.randomizeTarget) {
                                    GameManager.markerX = GameManager.randomRange(50, Layout.screenWidth - 100);
                                    GameManager.markerY = GameManager.randomRange(50, Layout.screenHeight - 150);
                                }
                                this.setButtonRegion(GameManager.targetButton, GameManager.markerX - 31, GameManager.markerY - 31, 62, 62, 0);
                                // In map mode button 10 is also shown over zoneRect as a tap
                                // button.
                                if (Sprite2.mapMode) {
                                    this.setButtonRegion(10, GameManager.zoneRect[0], GameManager.zoneRect[1], GameManager.zoneRect[0] + GameManager.zoneRect[2], GameManager.zoneRect[1] + GameManager.zoneRect[3], 1);
                                }
                                break;
                            }
                            // Quest type 1 and an active alert only move the marker; no button is
                            // placed, because taps on the marker are tested by position on each
                            // tick further down.
                            if (Sprite2.questType == 1) {
                                GameManager.markerX = GameManager.randomRange(50, Layout.screenWidth - 100);
                                GameManager.markerY = GameManager.randomRange(50, Layout.screenHeight - 150);
                                break;
                            }
                            if (GameManager.alertActive) {
                                GameManager.markerX = GameManager.randomRange(50, Layout.screenWidth - 100);
                                GameManager.markerY = GameManager.randomRange(50, Layout.screenHeight - 150);
                                break;
                            }
                            // Otherwise targetButton is put on the marker where it already is.
                            this.setButtonRegion(GameManager.targetButton, GameManager.markerX - 31, GameManager.markerY - 31, 62, 62, 0);
                            break;
                        }
                        case 5: {
                            // Sub-mode 5: the swipe pad is off. Buttons 4 and 6 from cells 2 and 3
                            // of group 32 are hold keys in mode 0, while 0 and 13 are shown at
                            // zero size so the per-tick code can size them.
                            setDirtyFlag(false);
                            this.setButtonRegion(5, GameManager.getRowFlag(2), GameManager.getRowWidth(2), GameManager.getRowHeight(2), GameManager.getRowOffset(2), 0);
                            this.setButtonRegion(4, GameManager.getCellValue(32, 2), GameManager.getCellWidth(32, 2), GameManager.getCellHeight(32, 2), GameManager.getCellOffset(32, 2), 0);
                            this.setButtonRegion(6, GameManager.getCellValue(32, 3), GameManager.getCellWidth(32, 3), GameManager.getCellHeight(32, 3), GameManager.getCellOffset(32, 3), 0);
                            this.setButtonRegion(0, 0, 0, 0, 0, 1);
                            this.setButtonRegion(13, 0, 0, 0, 0, 1);
                            break;
                        }
                        case 9: {
                            // Sub-mode 9: the pad region is built but left off by
                            // setDirtyFlag(false), so flushKey does not use it; button 13 goes to
                            // row 14 only in drag mode.
                            if (GameManager.isDragMode()) {
                                this.setButtonRegion(13, GameManager.getRowFlag(14), GameManager.getRowWidth(14), GameManager.getRowHeight(14), GameManager.getRowOffset(14), 1);
                            }
                            this.buildRegionList();
                            setDirtyFlag(false);
                            break;
                        }
                        case 3: {
                            // Sub-mode 3, plain play, is the only sub-mode that turns the swipe
                            // pad on. Buttons 2, 7, 9 and 13 start shown at zero size and are
                            // moved onto the selection, the facing side or row 14 by the per-tick
                            // code.
                            this.buildRegionList();
                            setDirtyFlag(true);
                            this.setButtonRegion(5, GameManager.getRowFlag(2), GameManager.getRowWidth(2), GameManager.getRowHeight(2), GameManager.getRowOffset(2), 0);
                            this.setButtonRegion(2, 0, 0, 0, 0, 0);
                            this.setButtonRegion(11, GameManager.getRowFlag(4), GameManager.getRowWidth(4), GameManager.getRowHeight(4), GameManager.getRowOffset(4), 1);
                            this.setButtonRegion(10, GameManager.getRowFlag(8), GameManager.getRowWidth(8), GameManager.getRowHeight(8), GameManager.getRowOffset(8), 1);
                            this.setButtonRegion(0, GameManager.getRowFlag(6), GameManager.getRowWidth(6), GameManager.getRowHeight(6), GameManager.getRowOffset(6), 1);
                            this.setButtonRegion(13, 0, 0, 0, 0, 1);
                            this.setButtonRegion(9, 0, 0, 0, 0, 0);
                            this.setButtonRegion(7, 0, 0, 0, 0, 0);
                            break;
                        }
                        case 8: {
                            // Sub-mode 8, map: the pad is off, with button 5 at row 2 and tap
                            // buttons 10 and 0 at rows 8 and 6.
                            this.buildRegionList();
                            setDirtyFlag(false);
                            this.setButtonRegion(5, GameManager.getRowFlag(2), GameManager.getRowWidth(2), GameManager.getRowHeight(2), GameManager.getRowOffset(2), 0);
                            this.setButtonRegion(10, GameManager.getRowFlag(8), GameManager.getRowWidth(8), GameManager.getRowHeight(8), GameManager.getRowOffset(8), 1);
                            this.setButtonRegion(0, GameManager.getRowFlag(6), GameManager.getRowWidth(6), GameManager.getRowHeight(6), GameManager.getRowOffset(6), 1);
                            this.setButtonRegion(13, 0, 0, 0, 0, 1);
                            break;
                        }
                    }
                    // In phase 18 updateSoftKeys places the left key at row 12 and leaves button
                    // 13 to the per-tick code.
                    this.setFlags(true, true);
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                // Slider: while isStateThree(0) holds and no swipe is armed, a press inside the
                // slider's x span, followed by the pointer staying in that span and moving at
                // least sliderThreshold sideways, taps button 11's key. touchDeltaY holds that
                // horizontal distance; for a slider at x 10 with width 100 and a threshold of 20,
                // press x 30 and pointer x 55 give 25, which fires.
                if (GameManager.isStateThree(0) && !GameManager.swipeArmed) {
                    if (GameManager.pressX >= GameManager.sliderRect[0] && GameManager.pressX <= GameManager.sliderRect[0] + GameManager.sliderRect[2]) {
                        int touchDeltaY = Math.abs(GameManager.pointerX - GameManager.pressX);
                        if (GameManager.pointerX >= GameManager.sliderRect[0] && GameManager.pointerX <= GameManager.sliderRect[0] + GameManager.sliderRect[2] && touchDeltaY >= GameManager.sliderThreshold * 240 / 240) {
                            pressKey(this.buttonTable[11][4]);
                            this.clearCurrentRegion();
                            markButtonActive(this.buttonTable[11][4]);
                        }
                    }
                }
                // Button 11 follows row 4 outside map mode; in map mode it is set to zero size,
                // shown and in tap mode, on each tick.
                if (!Sprite2.mapMode) {
                    this.setButtonBounds(11, GameManager.getRowFlag(4), GameManager.getRowWidth(4), GameManager.getRowHeight(4), GameManager.getRowOffset(4));
                } else {
                    this.setButtonRegion(11, 0, 0, 0, 0, 1);
                }
                if (GameManager.isDragMode()) {
                    // Drag in map mode: button 5 becomes a 70 x 70 square centred on the pointer,
                    // and button 10 sits at x 0 with its top getRowHeight(2) above the screen
                    // bottom.
                    if (Sprite2.mapMode) {
                        this.setButtonBounds(5, GameManager.pointerX - 35, GameManager.pointerY - 35, 70, 70);
                        this.setButtonBounds(10, 0, Layout.screenHeight - GameManager.getRowHeight(2), GameManager.getRowHeight(2), GameManager.getRowOffset(2));
                    } else if (GameManager.overlayState == 0) {
                        this.setButtonBounds(10, GameManager.getRowFlag(8), GameManager.getRowWidth(8), GameManager.getRowHeight(8), GameManager.getRowOffset(8));
                    }
                    // Directional swipe set up by the game: swipeDirection says which way to move,
                    // and the key fires once the pointer has moved that way from the start point
                    // or stayed level with it. After a re-arm, the first isStateThree(0) tick
                    // takes the start point there because swipeRestart is set.
                    if (GameManager.swipeArmed && !GameManager.inputLocked) {
                        if (GameManager.isStateOne(0)) {
                            GameManager.touchStartY = GameManager.pointerY;
                            GameManager.touchStartX = GameManager.pointerX;
                        }
                        if (GameManager.isStateThree(0)) {
                            if (GameManager.swipeRestart) {
                                GameManager.touchStartY = GameManager.pointerY;
                                GameManager.touchStartX = GameManager.pointerX;
                                GameManager.swipeRestart = false;
                            }
                            // swipeDistance is start minus pointer, so it is positive when the
                            // pointer is above the start: start y 200 and pointer y 230 give -30,
                            // which meets the swipeDown test and taps button 8's key.
                            GameManager.swipeDistance = GameManager.touchStartY - GameManager.pointerY;
                            if (GameManager.swipeDirection == GameManager.swipeDown) {
                                if (GameManager.swipeDistance <= 0) {
                                    pressKey(this.buttonTable[8][4]);
                                    this.clearCurrentRegion();
                                    markButtonActive(this.buttonTable[8][4]);
                                }
                            } else if (GameManager.swipeDirection == GameManager.swipeUp) {
                                if (GameManager.swipeDistance >= 0) {
                                    pressKey(this.buttonTable[2][4]);
                                    this.clearCurrentRegion();
                                    markButtonActive(this.buttonTable[2][4]);
                                }
                            } else if (GameManager.swipeDirection == GameManager.swipeFire) {
                                // For swipeFire and swipeRight the distance is horizontal, start x
                                // minus pointer x, and both fire when the pointer is at or to the
                                // right of the start, tapping button 5's or button 6's key.
                                GameManager.swipeDistance = GameManager.touchStartX - GameManager.pointerX;
                                if (GameManager.swipeDistance <= 0) {
                                    pressKey(this.buttonTable[5][4]);
                                    this.clearCurrentRegion();
                                    markButtonActive(this.buttonTable[5][4]);
                                }
                            } else if (GameManager.swipeDirection == GameManager.swipeRight) {
                                GameManager.swipeDistance = GameManager.touchStartX - GameManager.pointerX;
                                if (GameManager.swipeDistance <= 0) {
                                    pressKey(this.buttonTable[6][4]);
                                    this.clearCurrentRegion();
                                    markButtonActive(this.buttonTable[6][4]);
                                }
                            }
                        }
                        // isStateTwo(0) ends the swipe: the start is re-armed, direction, pointer
                        // and distance are zeroed and swipeArmed is cleared, so no more keys fire
                        // until the game arms a new swipe.
                        if (GameManager.isStateTwo(0)) {
                            GameManager.swipeRestart = true;
                            GameManager.swipeDirection = 0;
                            GameManager.pointerY = 0;
                            GameManager.pointerX = 0;
                            GameManager.swipeDistance = 0;
                            GameManager.swipeArmed = false;
                        }
                    }
                } else if (GameManager.verticalSwipe && !GameManager.inputLocked) {
                    // The vertical-only variant outside drag mode follows the same steps with only
                    // the up and down directions.
                    if (GameManager.isStateOne(0)) {
                        GameManager.touchStartY = GameManager.pointerY;
                        GameManager.touchStartX = GameManager.pointerX;
                    }
                    if (GameManager.isStateThree(0)) {
                        if (GameManager.swipeRestart) {
                            GameManager.touchStartY = GameManager.pointerY;
                            GameManager.touchStartX = GameManager.pointerX;
                            GameManager.swipeRestart = false;
                        }
                        GameManager.swipeDistance = GameManager.touchStartY - GameManager.pointerY;
                        if (GameManager.swipeDirection == GameManager.swipeDown) {
                            if (GameManager.swipeDistance <= 0) {
                                pressKey(this.buttonTable[8][4]);
                                this.clearCurrentRegion();
                                markButtonActive(this.buttonTable[8][4]);
                            }
                        } else if (GameManager.swipeDirection == GameManager.swipeUp && GameManager.swipeDistance >= 0) {
                            pressKey(this.buttonTable[2][4]);
                            this.clearCurrentRegion();
                            markButtonActive(this.buttonTable[2][4]);
                        }
                    }
                    if (GameManager.isStateTwo(0)) {
                        GameManager.swipeRestart = true;
                        GameManager.swipeDirection = 0;
                        GameManager.pointerY = 0;
                        GameManager.pointerX = 0;
                        GameManager.swipeDistance = 0;
                        GameManager.swipeArmed = false;
                    }
                } else {
                    // Action button 2 becomes a 50 x 50 square centred on selectionX, selectionY
                    // while an action may be shown; hideAction shrinks it to zero size but leaves
                    // it shown.
                    if (GameManager.showAction && GameManager.actionMode != 1 && !GameManager.inputLocked && !GameManager.aimMode && !GameManager.lockMode && GameManager.hasActiveEntity()) {
                        this.setButtonBounds(2, GameManager.selectionX - 25, GameManager.selectionY - 25, 50, 50);
                    } else if (GameManager.hideAction) {
                        this.setButtonBounds(2, 0, 0, 0, 0);
                    }
                    // With a selection, aiming puts button 10 on it, while lock mode or targetKind
                    // 1 puts button 5 there. With input unlocked, outside map mode and no active
                    // entity, button 5 returns to row 2, and button 10 goes to row 8 when
                    // interaction is allowed or to zero size otherwise.
                    if (Sprite2.selection != null && GameManager.actionMode != 1 && !GameManager.inputLocked && GameManager.aimMode && !GameManager.lockMode && GameManager.hasActiveEntity()) {
                        this.setButtonBounds(10, GameManager.selectionX - 25, GameManager.selectionY - 25, 50, 50);
                    } else if (Sprite2.selection != null && GameManager.actionMode != 1 && !GameManager.inputLocked && !GameManager.aimMode && (GameManager.lockMode || GameManager.targetKind == 1) && GameManager.hasActiveEntity()) {
                        this.setButtonBounds(5, GameManager.selectionX - 25, GameManager.selectionY - 25, 50, 50);
                    } else if (!GameManager.inputLocked && !Sprite2.mapMode && !GameManager.hasActiveEntity()) {
                        this.setButtonBounds(5, GameManager.getRowFlag(2), GameManager.getRowWidth(2), GameManager.getRowHeight(2), GameManager.getRowOffset(2));
                        if (GameManager.canInteract && !GameManager.interactBlocked) {
                            this.setButtonBounds(10, GameManager.getRowFlag(8), GameManager.getRowWidth(8), GameManager.getRowHeight(8), GameManager.getRowOffset(8));
                        } else {
                            this.setButtonBounds(10, 0, 0, 0, 0);
                        }
                    }
                    // In map mode a release whose press lay inside zoneRect taps button 10's key;
                    // a press outside it makes button 5 follow the pointer as a 70 x 70 square.
                    if (Sprite2.mapMode) {
                        this.setButtonBounds(10, 0, Layout.screenHeight - GameManager.getRowHeight(2), GameManager.getRowHeight(2), GameManager.getRowOffset(2));
                        if (GameManager.pressX >= GameManager.zoneRect[0] && GameManager.pressX <= GameManager.zoneRect[0] + GameManager.zoneRect[2] && GameManager.pressY >= GameManager.zoneRect[1] && GameManager.pressY <= GameManager.zoneRect[1] + GameManager.zoneRect[3]) {
                            if (GameManager.isStateTwo(0)) {
                                pressKey(this.buttonTable[10][4]);
                                this.clearCurrentRegion();
                                markButtonActive(this.buttonTable[10][4]);
                            }
                        } else {
                            this.setButtonBounds(5, GameManager.pointerX - 35, GameManager.pointerY - 35, 70, 70);
                        }
                    } else if (GameManager.overlayState == 0 && !GameManager.aimMode) {
                        // Outside map mode this runs after the selection code, so with
                        // overlayState 0 and no aiming it puts button 10 back at row 8, whatever
                        // that code did.
                        this.setButtonBounds(10, GameManager.getRowFlag(8), GameManager.getRowWidth(8), GameManager.getRowHeight(8), GameManager.getRowOffset(8));
                    }
                }
                // Button 13 shows at row 14 only while showRightKey is set.
                if (GameManager.showRightKey) {
                    this.setButtonBounds(13, GameManager.getRowFlag(14), GameManager.getRowWidth(14), GameManager.getRowHeight(14), GameManager.getRowOffset(14));
                } else {
                    this.setButtonBounds(13, 0, 0, 0, 0);
                }
                if (GameManager.gameMode != 1 && !GameManager.inputLocked) {
                    // setButtonRegion also sets the state to 1 on each tick; dispatchTouches,
                    // which runs later in the tick, sets it back to 2 while the finger stays on
                    // the button.
                    if (Sprite2.canInteract() && !Sprite2.busy && !Sprite2.locked && !GameManager.backFlag && !GameManager.showVictory) {
                        this.setButtonRegion(0, GameManager.getRowFlag(6), GameManager.getRowWidth(6), GameManager.getRowHeight(6), GameManager.getRowOffset(6), 1);
                    } else {
                        this.setButtonBounds(0, 0, 0, 0, 0);
                    }
                }
                if (!GameManager.inputLocked && !GameManager.lockMode) {
                    // Only one of buttons 7 and 9 occupies row 10, chosen by facing, and the other
                    // is shrunk to zero size; lock mode shrinks both.
                    if (Sprite2.player.facingLeft()) {
                        this.setButtonBounds(7, GameManager.getRowFlag(10), GameManager.getRowWidth(10), GameManager.getRowHeight(10), GameManager.getRowOffset(10));
                        this.setButtonBounds(9, 0, 0, 0, 0);
                    } else {
                        this.setButtonBounds(9, GameManager.getRowFlag(10), GameManager.getRowWidth(10), GameManager.getRowHeight(10), GameManager.getRowOffset(10));
                        this.setButtonBounds(7, 0, 0, 0, 0);
                    }
                } else if (GameManager.lockMode) {
                    this.setButtonBounds(7, 0, 0, 0, 0);
                    this.setButtonBounds(9, 0, 0, 0, 0);
                }
                // Quest taps set Sprite2.targetTapped when a release's press point lies in the 62
                // x 62 square around the marker.
                if (Sprite2.questType == 1 && GameManager.inputLocked) {
                    if (Sprite2.questStep == 4) {
                        // A tap counts when the pointer is released this tick and the press point
                        // lies between markerX - 31 and markerX + 31, with the same limits on y.
                        if (GameManager.isStateTwo(0) && GameManager.pressX >= GameManager.markerX - 31 && GameManager.pressY >= GameManager.markerY - 31 && GameManager.pressX <= GameManager.markerX + 31 && GameManager.pressY <= GameManager.markerY + 31) {
                            Sprite2.targetTapped = true;
                        }
                    } else if (GameManager.isStateTwo(0) && GameManager.pressX >= GameManager.markerX - 31 && GameManager.pressY >= GameManager.markerY - 31 && GameManager.pressX <= GameManager.markerX + 31 && GameManager.pressY <= GameManager.markerY + 31) {
                        Sprite2.targetTapped = true;
                    }
                } else if (Sprite2.questType == 2 && GameManager.inputLocked) {
                    if (Sprite2.questStep == 4) {
                        if (GameManager.isStateTwo(0) && GameManager.pressX >= GameManager.markerX - 31 && GameManager.pressY >= GameManager.markerY - 31 && GameManager.pressX <= GameManager.markerX + 31 && GameManager.pressY <= GameManager.markerY + 31) {
                            Sprite2.targetTapped = true;
                        }
                    } else if (GameManager.isStateTwo(0) && GameManager.pressX >= GameManager.markerX - 31 && GameManager.pressY >= GameManager.markerY - 31 && GameManager.pressX <= GameManager.markerX + 31 && GameManager.pressY <= GameManager.markerY + 31) {
                        Sprite2.targetTapped = true;
                    }
                }
                // A hit on the alert marker uses the same square test and sets markerHit.
                if (GameManager.isStateTwo(0) && GameManager.alertActive && GameManager.pressX >= GameManager.markerX - 31 && GameManager.pressY >= GameManager.markerY - 31 && GameManager.pressX <= GameManager.markerX + 31 && GameManager.pressY <= GameManager.markerY + 31) {
                    GameManager.markerHit = true;
                }
                this.dispatchTouches();
                // The swipe-pad hover is not updated while input is locked, so the pad keeps its
                // last touched state.
                if (!GameManager.inputLocked) {
                    this.updateTouchRegions();
                }
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 3: soft keys only during a message box; each tick dispatches fixed buttons,
            // then hit-tests the list.
            case 3: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.updateDirectionalPad();
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.refreshDirectionalPad();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 5: a full-screen button 5 in touch mode 0, as in phase 4.
            case 5: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.setButtonRegion(5, 0, 0, Layout.screenWidth, Layout.screenHeight, 0);
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.dispatchTouches();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 14: four rows of up and down arrows from group 33. Buttons 2 and 8 start on
            // the first pair, and button 5 and left soft key 12 are tap buttons.
            case 14: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.setButtonRegion(12, GameManager.getRowFlag(12), GameManager.getRowWidth(12), GameManager.getRowHeight(12), GameManager.getRowOffset(12), 1);
                    this.setButtonRegion(5, GameManager.getCellValue(33, 9), GameManager.getCellWidth(33, 9), GameManager.getCellHeight(33, 9), GameManager.getCellOffset(33, 9), 1);
                    this.setButtonRegion(2, GameManager.getCellValue(33, 1), GameManager.getCellWidth(33, 1), GameManager.getCellHeight(33, 1), GameManager.getCellOffset(33, 1), 1);
                    this.setButtonRegion(8, GameManager.getCellValue(33, 2), GameManager.getCellWidth(33, 2), GameManager.getCellHeight(33, 2), GameManager.getCellOffset(33, 2), 1);
                    this.setFlags(true, false);
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                // four rows, each with an up arrow and a down arrow
                int[] up0 = {GameManager.getCellValue(33, 1), GameManager.getCellWidth(33, 1), GameManager.getCellHeight(33, 1), GameManager.getCellOffset(33, 1)};
                int[] down0 = {GameManager.getCellValue(33, 2), GameManager.getCellWidth(33, 2), GameManager.getCellHeight(33, 2), GameManager.getCellOffset(33, 2)};
                int[] up1 = {GameManager.getCellValue(33, 3), GameManager.getCellWidth(33, 3), GameManager.getCellHeight(33, 3), GameManager.getCellOffset(33, 3)};
                int[] down1 = {GameManager.getCellValue(33, 4), GameManager.getCellWidth(33, 4), GameManager.getCellHeight(33, 4), GameManager.getCellOffset(33, 4)};
                int[] up2 = {GameManager.getCellValue(33, 5), GameManager.getCellWidth(33, 5), GameManager.getCellHeight(33, 5), GameManager.getCellOffset(33, 5)};
                int[] down2 = {GameManager.getCellValue(33, 6), GameManager.getCellWidth(33, 6), GameManager.getCellHeight(33, 6), GameManager.getCellOffset(33, 6)};
                int[] up3 = {GameManager.getCellValue(33, 7), GameManager.getCellWidth(33, 7), GameManager.getCellHeight(33, 7), GameManager.getCellOffset(33, 7)};
                int[] down3 = {GameManager.getCellValue(33, 8), GameManager.getCellWidth(33, 8), GameManager.getCellHeight(33, 8), GameManager.getCellOffset(33, 8)};
                // One pair of buttons serves all four rows: the arrow under the pointer sets
                // digitCursor to its row, and button 2 or 8 is moved onto it so the later dispatch
                // presses the matching button. The first match wins.
                if (GameManager.hitTest(up0) && (GameManager.isStateOne(0) || GameManager.isActiveState(0))) {
                    GameManager.digitCursor = 0;
                    this.setButtonBounds(2, GameManager.getCellValue(33, 1), GameManager.getCellWidth(33, 1), GameManager.getCellHeight(33, 1), GameManager.getCellOffset(33, 1));
                } else if (GameManager.hitTest(down0) && (GameManager.isStateOne(0) || GameManager.isActiveState(0))) {
                    GameManager.digitCursor = 0;
                    this.setButtonBounds(8, GameManager.getCellValue(33, 2), GameManager.getCellWidth(33, 2), GameManager.getCellHeight(33, 2), GameManager.getCellOffset(33, 2));
                } else if (GameManager.hitTest(up1) && (GameManager.isStateOne(0) || GameManager.isActiveState(0))) {
                    GameManager.digitCursor = 1;
                    this.setButtonBounds(2, GameManager.getCellValue(33, 3), GameManager.getCellWidth(33, 3), GameManager.getCellHeight(33, 3), GameManager.getCellOffset(33, 3));
                } else if (GameManager.hitTest(down1) && (GameManager.isStateOne(0) || GameManager.isActiveState(0))) {
                    GameManager.digitCursor = 1;
                    this.setButtonBounds(8, GameManager.getCellValue(33, 4), GameManager.getCellWidth(33, 4), GameManager.getCellHeight(33, 4), GameManager.getCellOffset(33, 4));
                } else if (GameManager.hitTest(up2) && (GameManager.isStateOne(0) || GameManager.isActiveState(0))) {
                    GameManager.digitCursor = 2;
                    this.setButtonBounds(2, GameManager.getCellValue(33, 5), GameManager.getCellWidth(33, 5), GameManager.getCellHeight(33, 5), GameManager.getCellOffset(33, 5));
                } else if (GameManager.hitTest(down2) && (GameManager.isStateOne(0) || GameManager.isActiveState(0))) {
                    GameManager.digitCursor = 2;
                    this.setButtonBounds(8, GameManager.getCellValue(33, 6), GameManager.getCellWidth(33, 6), GameManager.getCellHeight(33, 6), GameManager.getCellOffset(33, 6));
                } else if (GameManager.hitTest(up3) && (GameManager.isStateOne(0) || GameManager.isActiveState(0))) {
                    GameManager.digitCursor = 3;
                    this.setButtonBounds(2, GameManager.getCellValue(33, 7), GameManager.getCellWidth(33, 7), GameManager.getCellHeight(33, 7), GameManager.getCellOffset(33, 7));
                } else if (GameManager.hitTest(down3) && (GameManager.isStateOne(0) || GameManager.isActiveState(0))) {
                    GameManager.digitCursor = 3;
                    this.setButtonBounds(8, GameManager.getCellValue(33, 8), GameManager.getCellWidth(33, 8), GameManager.getCellHeight(33, 8), GameManager.getCellOffset(33, 8));
                }
                // pointerOnUpArrow and pointerOnDownArrow report which kind of arrow is under the
                // pointer. For the first three arrows of each kind the hit alone counts; for up3
                // and down3, isStateOne(0) or isActiveState(0) is also needed.
                if (!GameManager.hitTest(up0) && !GameManager.hitTest(up1) && !GameManager.hitTest(up2) && (!GameManager.hitTest(up3) || !GameManager.isStateOne(0) && !GameManager.isActiveState(0))) {
                    if (!GameManager.hitTest(down0) && !GameManager.hitTest(down1) && !GameManager.hitTest(down2) && (!GameManager.hitTest(down3) || !GameManager.isStateOne(0) && !GameManager.isActiveState(0))) {
                        GameManager.pointerOnUpArrow = false;
                        GameManager.pointerOnDownArrow = false;
                    } else {
                        GameManager.pointerOnUpArrow = false;
                        GameManager.pointerOnDownArrow = true;
                    }
                } else {
                    GameManager.pointerOnUpArrow = true;
                    GameManager.pointerOnDownArrow = false;
                }
                // Button 5 spans the whole screen only in state 14 with helpOn set.
                if (GameManager.phase == 14 && GameManager.helpOn) {
                    this.setButtonBounds(5, 0, 0, Layout.screenWidth, Layout.screenHeight);
                } else {
                    this.setButtonBounds(5, GameManager.getCellValue(33, 9), GameManager.getCellWidth(33, 9), GameManager.getCellHeight(33, 9), GameManager.getCellOffset(33, 9));
                }
                this.dispatchTouches();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 16: as phase 15, except that a message box shows both soft keys and no list.
            case 16: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    if (GameManager.messageBoxOpen) {
                        this.setFlags(true, true);
                    } else {
                        this.setFlags(false, true);
                        this.updateSoftKeys();
                        GameManager.selectedIndex = -1;
                        int btnX = GameManager.mapLayers[27][0][9];
                        int btnY = GameManager.mapLayers[27][0][10];
                        int btnW = GameManager.mapLayers[27][0][6];
                        int btnH = GameManager.mapLayers[27][0][7];
                        int cx = GameManager.mapLayers[27][0][2] + (btnW >> 1) - 63;
                        int cy = GameManager.mapLayers[27][0][3];
                        int offsetY = 0;
                        if (GameManager.entryCount2 < GameManager.visibleCount) {
                            offsetY = (btnH - GameManager.entryCount2 * (btnX + btnY)) / 2;
                        }
                        this.setSlotRect(GameManager.entryCount2, cx, cy + offsetY, 126, btnX, 0, btnX + btnY, 53);
                    }
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.dispatchTouches();
                this.hitTestCurrent();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 21: both soft keys, with fixed buttons only.
            case 21: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.setFlags(true, true);
                    this.updateSoftKeys();
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.dispatchTouches();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 22: a full-screen button 5 in touch mode 0.
            case 22: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.setButtonRegion(5, 0, 0, Layout.screenWidth, Layout.screenHeight, 0);
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.dispatchTouches();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 31: the right soft key; updateSwipeMenu turns horizontal swipes into taps of
            // buttons 4 and 6.
            case 31: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.showMenuPanel();
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.updateSwipeMenu();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
            // Phase 32: button 5 covers the screen as a tap button that fires on release.
            case 32: {
                if (this.stateChanged) {
                    this.wasActive = false;
                    this.setButtonRegion(5, 0, 0, Layout.screenWidth, Layout.screenHeight, 1);
                    this.updateSoftKeys();
                }
                if (this.cooldown >= 0) break;
                this.dispatchTouches();
                if (this.prevRegion != this.touchedRegion) {
                    if (this.prevRegion >= 0) {
                        this.releaseActiveKey();
                    }
                    this.prevRegion = this.touchedRegion;
                }
                if (this.pendingRegion < 0) break;
                this.releaseActiveKey();
                this.pendingRegion = -1;
                break;
            }
        }
        // The swipe pad is handled after the phase code, so flushKey sees this tick's touch point
        // and hover bit; it does nothing on a tick where dispatchTouches let a fixed button claim
        // the touch.
        if (stateDirty) {
            this.flushKey();
        }
        // keyConsumed is cleared for the next tick; phases that skip dispatchTouches leave it
        // false.
        keyConsumed = false;
    }

    /**
     * Phase 3 rebuild: both soft-key flags are set only during a message box; with the flags left
     * false, updateSoftKeys hides 12 and 13.
     */
    private void updateDirectionalPad() {
        if (GameManager.messageBoxOpen) {
            this.setFlags(true, true);
        }
        this.updateSoftKeys();
    }

    private void refreshDirectionalPad() {
        this.dispatchTouches();
        this.hitTestCurrent();
    }

    /**
     * Phase 28 rebuild: a list of entryCount2 126-wide slots at mapLayers[14][3], placed at the
     * element's x and y without centring. During a message box only the left soft-key flag is set,
     * and tick's next updateSoftKeys applies it.
     */
    private void updateSkillBar() {
        if (GameManager.messageBoxOpen) {
            this.setFlags(true, false);
        } else {
            GameManager.selectedIndex = -1;
            int btnX = GameManager.mapLayers[14][3][9];
            int btnY = GameManager.mapLayers[14][3][10];
            int cx = GameManager.mapLayers[14][3][2];
            int cy = GameManager.mapLayers[14][3][3];
            this.setSlotRect(GameManager.entryCount2, cx, cy, 126, btnX, 0, btnX + btnY, 53);
            this.setFlags(false, true);
            this.updateSoftKeys();
        }
    }

    private void refreshSkillBar() {
        this.dispatchTouches();
        this.hitTestCurrent();
    }

    private void showInventoryPanel() {
        this.setFlags(false, true);
        this.updateSoftKeys();
    }

    private void refreshInventoryPanel() {
        this.dispatchTouches();
        this.hitTestCurrent();
    }

    private void showMenuPanel() {
        this.setFlags(false, true);
        this.updateSoftKeys();
    }

    /**
     * Phase 31 swipes work as in phase 27 but without the vertical-drift check, so any horizontal
     * distance of swipeThreshold or more fires, however far the finger also moved up or down.
     */
    private void updateSwipeMenu() {
        if (GameManager.isStateOne(0)) {
            GameManager.touchStartX = GameManager.pointerX;
        }
        if (GameManager.isStateTwo(0) || GameManager.isStateThree(0)) {
            GameManager.touchEndX = GameManager.pointerX;
        }
        if (GameManager.isStateThree(0) && GameManager.swipeConsumed == 0) {
            int touchDeltaX = GameManager.touchEndX - GameManager.touchStartX;
            if (touchDeltaX >= GameManager.swipeThreshold * 240 / 240) {
                pressKey(this.buttonTable[4][4]);
                this.clearCurrentRegion();
                markButtonActive(this.buttonTable[4][4]);
                GameManager.swipeConsumed = 1;
            } else if (touchDeltaX <= -GameManager.swipeThreshold * 240 / 240) {
                pressKey(this.buttonTable[6][4]);
                this.clearCurrentRegion();
                markButtonActive(this.buttonTable[6][4]);
                GameManager.swipeConsumed = 1;
            }
        }
        if (GameManager.isStateTwo(0)) {
            GameManager.swipeConsumed = 0;
        }
        // List first, then buttons, as in phase 27.
        this.hitTestCurrent();
        this.dispatchTouches();
    }

    private void showPanel() {
        this.setFlags(false, true);
        this.updateSoftKeys();
    }

    private void refreshPanel() {
        this.dispatchTouches();
    }

    private void showSecondaryPanel() {
        this.setFlags(true, true);
        this.updateSoftKeys();
    }

    private void refreshSecondaryPanel() {
        this.dispatchTouches();
    }

    /**
     * Marks the recorded event as used: later steps in this tick and later ticks see no touch
     * until a handler records a new one. Setting cooldown to -1 keeps the phases from skipping
     * input.
     */
    private void clearCurrentRegion() {
        this.curX = -9999;
        this.curY = -9999;
        this.curRegion = -1;
        this.cooldown = -1;
    }

    /**
     * Clears the gesture bookkeeping that the swipe code keeps in GameManager. The fields the game
     * sets (swipeArmed, swipeDirection) are left alone.
     */
    private static void resetTouchState() {
        GameManager.touchStartX = 0;
        GameManager.touchStartY = 0;
        GameManager.touchEndX = 0;
        GameManager.touchEndY = 0;
        GameManager.swipeDistance = 0;
        GameManager.swipeConsumed = 0;
        // swipeRestart makes the first isStateThree(0) tick of the next armed swipe take its start
        // point.
        GameManager.swipeRestart = true;
    }

    // Queues the button with this key code for release on the next tick.
    private void markButtonActive(int keyCode) {
        int i = 0;
        while (i < 15) {
            // Only the first button with the key code is flagged; a code not in the table flags
            // nothing, so its press gets no automatic release. List slots send 53, which is button
            // 5's code, so their taps are released through button 5's flag.
            if (buttonTable[i][4] == keyCode) {
                this.releasePending = true;
                this.buttonHeld[i] = true;
                return;
            }
            i++;
        }
    }

    /**
     * State 0 hides the button: dispatchTouches skips it and isButtonActive reports false.
     */
    private void resetButton(int i) {
        buttonTable[i][5] = 0;
    }

    /**
     * Places and shows a button (state 1) with the given touch mode; the key code and hold delay
     * stay. Calling it on a pressed button drops its state from 2 to 1.
     */
    private void setButtonRegion(int i, int x, int y, int w, int h, int state) {
        buttonTable[i][0] = x;
        buttonTable[i][1] = y;
        buttonTable[i][2] = w;
        buttonTable[i][3] = h;
        buttonTable[i][5] = 1;
        buttonTable[i][6] = state;
    }

    /**
     * Hit-tests the recorded event against the fixed buttons from index 14 down to 0, so where
     * buttons overlap the higher index claims the touch; in phase 19 a tap on soft key 13 is taken
     * before the full-screen button 5. Touch mode 0 holds the key while the finger is on the
     * button, mode 1 taps on release and highlights while pressed, and mode 2 taps on press. Edges
     * count as inside, from x to x + w.
     */
    private void dispatchTouches() {
        boolean claimed;
        int px = this.curX;
        int py = this.curY;
        int action = this.curRegion;
        // The one-tick highlight from selectButton ends here, even when there is no event.
        if (this.heldFrames > 0) {
            this.heldFrames = this.heldFrames - 1;
            if (this.heldFrames == 0) {
                this.heldIndex = -1;
            }
        }
        // With no event nothing else changes, so a mode 0 button in state 2 keeps its key down
        // until a release or a drag away from it.
        if (action == -1) {
            return;
        }
        claimed = false;
        int i = this.buttonTable.length - 1;
        while (i >= 0) {
            int touchMode = this.buttonTable[i][6];
            boolean visible = this.buttonTable[i][5] > 0;
            if (visible) {
                switch (touchMode) {
                    case 0: {
                        // In phase 20 a mode 0 button acts as a scroll area rather than a key.
                        // A press records pressStartY, and on each tick with a drag event the
                        // total distance from that point, not the change since the last tick, is
                        // added to GameManager.sequenceStep, the y of the credits text. A release ends
                        // the scroll.
                        if (GameManager.phase == 20) {
                            // In phase 20 a button not under the point, or under a point already
                            // claimed, is left as it is; the break skips the state reset below.
                            if (claimed || px < this.buttonTable[i][0] || px > this.buttonTable[i][0] + this.buttonTable[i][2] || py < this.buttonTable[i][1] || py > this.buttonTable[i][1] + this.buttonTable[i][3]) break;
                            claimed = true;
                            if (action == 1) {
                                action = -1;
                                this.dragY = 0;
                                this.pressStartY = -1;
                                this.clearCurrentRegion();
                                break;
                            }
                            if (action == 2) {
                                this.pressStartY = this.curY;
                                break;
                            }
                            if (action != 0) break;
                            if (this.pressStartY != -1) {
                                // For a press at y 100 and drags to 130 and then 140, dragY is 30
                                // and then 40, so sequenceStep grows by 70 over the two ticks.
                                this.dragY = this.curY - this.pressStartY;
                            }
                            GameManager.sequenceStep += this.dragY;
                            break;
                        }
                        // Outside phase 20 a mode 0 button is a hold key: down while the finger is
                        // on it, up on release or when the finger leaves.
                        if (!claimed && px >= this.buttonTable[i][0] && px <= this.buttonTable[i][0] + this.buttonTable[i][2] && py >= this.buttonTable[i][1] && py <= this.buttonTable[i][1] + this.buttonTable[i][3]) {
                            claimed = true;
                            if (action == 1) {
                                // A release over a held button sends the key up, puts the state
                                // back to 1 and clears the event, so lower buttons and hitTest see
                                // nothing.
                                releaseKey(this.buttonTable[i][4]);
                                action = -1;
                                this.buttonTable[i][5] = 1;
                                this.clearCurrentRegion();
                            } else {
                                if (action != 2 && action != 0) break;
                                // The key goes down only on the change to state 2, so later drag
                                // ticks on the same button send no repeat press; dragging onto a
                                // button from elsewhere also presses it.
                                if (this.buttonTable[i][5] != 2) {
                                    pressKey(this.buttonTable[i][4]);
                                }
                                this.selectButton(i);
                                this.buttonTable[i][5] = 2;
                            }
                            break;
                        }
                        // Buttons not under the point, including those under a point a higher
                        // button already claimed, lose their press, so sliding off a mode 0 button
                        // releases its key.
                        if (this.buttonTable[i][5] == 2) {
                            releaseKey(this.buttonTable[i][4]);
                        }
                        this.buttonTable[i][5] = 1;
                        break;
                    }
                    case 1: {
                        if (!claimed && px >= this.buttonTable[i][0] && px <= this.buttonTable[i][0] + this.buttonTable[i][2] && py >= this.buttonTable[i][1] && py <= this.buttonTable[i][1] + this.buttonTable[i][3]) {
                            claimed = true;
                            if (action == 1) {
                                // A hold delay in column 7 turns the release into a delayed press
                                // that tick fires with flags 7; the rebuild zeroes this column.
                                if (this.buttonTable[i][7] > 0) {
                                    this.holdActive = true;
                                    this.holdKind = 1;
                                    this.holdFrames = this.buttonTable[i][7];
                                    this.holdIndex = i;
                                    this.holdValue = 1;
                                    this.holdFlags = 7;
                                    break;
                                }
                                // Immediate tap: press now, release queued for the next tick,
                                // event cleared, and a one-tick highlight.
                                pressKey(this.buttonTable[i][4]);
                                this.clearCurrentRegion();
                                this.buttonTable[i][5] = 1;
                                markButtonActive(this.buttonTable[i][4]);
                                this.selectButton(i);
                                break;
                            }
                            // A press or drag only highlights a tap button; nothing is sent until
                            // the release.
                            if (action != 2 && action != 0) break;
                            this.selectButton(i);
                            this.buttonTable[i][5] = 2;
                            break;
                        }
                        this.buttonTable[i][5] = 1;
                        break;
                    }
                    case 2: {
                        if (!claimed && px >= this.buttonTable[i][0] && px <= this.buttonTable[i][0] + this.buttonTable[i][2] && py >= this.buttonTable[i][1] && py <= this.buttonTable[i][1] + this.buttonTable[i][3]) {
                            claimed = true;
                            // Mode 2 acts on the press itself, either as a tap or as a delayed
                            // press.
                            if (action == 2) {
                                if (this.buttonTable[i][7] > 0) {
                                    this.holdActive = true;
                                    this.holdKind = 1;
                                    this.holdFrames = this.buttonTable[i][7];
                                    this.holdIndex = i;
                                    this.holdValue = 1;
                                    this.holdFlags = 7;
                                } else {
                                    pressKey(this.buttonTable[i][4]);
                                    this.clearCurrentRegion();
                                    markButtonActive(this.buttonTable[i][4]);
                                    this.buttonTable[i][5] = 1;
                                }
                            }
                            // The local action is still 2 after the tap cleared the event, so the
                            // button then goes to state 2 and stays highlighted until a later
                            // event falls outside it.
                            if (action != 2 && action != 0) break;
                            this.selectButton(i);
                            this.buttonTable[i][5] = 2;
                            break;
                        }
                        this.buttonTable[i][5] = 1;
                        break;
                    }
                }
            }
            --i;
        }
        // Tells flushKey whether a fixed button took the touch this tick.
        keyConsumed = claimed;
    }

    /**
     * True while the button is pressed (state 2), or while it is shown and marked by selectButton
     * for one more dispatch; a mode 1 tap on release is therefore still reported on the tick it
     * fired.
     */
    public final boolean isButtonActive(int i) {
        if (this.buttonTable[i][5] == 2) {
            return true;
        }
        if (i == this.heldIndex && this.buttonTable[i][5] == 1 && this.heldFrames > 0) {
            return true;
        }
        return false;
    }

    /**
     * Moves a button without changing its state or touch mode; a hidden button stays hidden, and a
     * shown one moved to zero size stays shown.
     */
    private void setButtonBounds(int i, int x, int y, int w, int h) {
        buttonTable[i][0] = x;
        buttonTable[i][1] = y;
        buttonTable[i][2] = w;
        buttonTable[i][3] = h;
    }

    /**
     * Marks the button for one dispatch of isButtonActive after its state returns to 1.
     */
    private void selectButton(int index) {
        this.heldIndex = index;
        this.heldFrames = 1;
    }

    /**
     * Empties the slot list and forgets the pressed slot.
     */
    private void resetQueue() {
        this.queueCount = 0;
        this.activeSlot = -1;
        this.pendingCount = 0;
    }

    /**
     * Stacks count slots from startY, one step apart, each w by h with key 53; for startY 40 and a
     * step of 50, three slots start at 40, 90 and 140. Slots past the 20th are dropped by
     * enqueueButton.
     */
    private void setSlotRect(int count, int x, int startY, int w, int h, int columnOffset, int step, int keyCode) {
        this.resetQueue();
        int currentY = startY;
        for (int i = 0; i < count; ++i) {
            int bit = GameManager.itemCodes[i] & 0x80000000;
            this.enqueueButton(x, currentY, w, h, 53);
            currentY += step;
        }
        this.activeSlot = -1;
    }

    /**
     * Appends one slot as five ints; once 20 are queued, further calls are ignored.
     */
    private void enqueueButton(int x, int y, int w, int h, int key) {
        if (this.queueCount < 20) {
            int base = this.queueCount * 5;
            this.queue[base] = x;
            this.queue[base + 1] = y;
            this.queue[base + 2] = w;
            this.queue[base + 3] = h;
            this.queue[base + 4] = key;
            ++this.queueCount;
        }
    }

    private int hitTestCurrent() {
        return this.hitTest(this.curX, this.curY, this.curRegion);
    }

    /**
     * Finds the first slot containing the point, with left and top edges inside and right and
     * bottom edges outside, and acts by event kind: a press or drag selects the slot, and a
     * release on the same slot sends its key. The first slot containing the point decides; if its
     * entry is disabled the result is -1. Returns the slot or -1.
     */
    private int hitTest(int tx, int ty, int action) {
        if (action == -1) {
            return -1;
        }
        int hit = -1;
        int base = 0;
        for (int i = 0; i < this.queueCount; ++i) {
            int x = this.queue[base];
            int y = this.queue[base + 1];
            int w = this.queue[base + 2];
            int h = this.queue[base + 3];
            base += 5;
            if (tx < x || ty < y || tx >= x + w || ty >= y + h) continue;
            // entries with the top bit set are disabled
            int bit = GameManager.itemCodes[(i + GameManager.firstVisible) % GameManager.entryCount2];
            if ((bit & 0x80000000) != 0x80000000) {
                hit = i;
            }
            break;
        }
        if (hit >= 0) {
            switch (action) {
                default: {
                    break;
                }
                case 1: {
                    // A release sends the key only when it lands strictly inside the slot pressed
                    // last: for a slot at x 57 with width 126, curX must be 58 to 182.
                    if (this.activeSlot == hit) {
                        int x = this.queue[hit * 5];
                        int y = this.queue[hit * 5 + 1];
                        int w = this.queue[hit * 5 + 2];
                        int h = this.queue[hit * 5 + 3];
                        if (this.curX > x && this.curY > y && this.curX < x + w && this.curY < y + h) {
                            if (GameManager.messageBoxOpen) {
                                // In a message box, slot 0 sets confirmChoice to 1 and any other
                                // slot sets it to 0.
                                GameManager.confirmChoice = hit == 0 ? 1 : 0;
                            }
                            pressKey(this.queue[hit * 5 + 4]);
                            markButtonActive(this.queue[hit * 5 + 4]);
                        }
                    } else {
                        // A release on another slot only discards the event.
                        this.clearCurrentRegion();
                    }
                    GameManager.redrawNeeded = true;
                    break;
                }
                case 0:
                case 2: {
                    // A press or drag records the slot, so a later release on it fires.
                    this.activeSlot = hit;
                    // A message box only moves the choice; the list selection is left alone.
                    if (GameManager.messageBoxOpen) {
                        GameManager.confirmChoice = hit == 0 ? 1 : 0;
                        GameManager.redrawNeeded = true;
                        break;
                    }
                    switch (GameManager.phase) {
                        case 8: {
                            // In state 8 the list wraps, so slot hit maps to entry (firstVisible +
                            // hit) mod entryCount2. For example, offset 4, slot 2 and 5 items give
                            // entry 1. An entry with the top bit set clears the selection instead.
                            int global = (GameManager.firstVisible + hit) % GameManager.entryCount2;
                            boolean filled = (GameManager.itemCodes[global] & 0x80000000) != 0x80000000;
                            if (!filled) {
                                GameManager.selectedIndex = -1;
                                this.activeSlot = -1;
                                break;
                            }
                            GameManager.selectedIndex = global;
                            break;
                        }
                        default: {
                            // fallbackIndex keeps the former selection. State 8 does not update
                            // it.
                            GameManager.fallbackIndex = GameManager.selectedIndex;
                            // No wrap here: firstVisible 2 and slot 1 select entry 3.
                            GameManager.selectedIndex = hit + GameManager.firstVisible;
                        }
                    }
                    GameManager.redrawNeeded = true;
                }
            }
        } else if (this.activeSlot >= 0) {
            // The point left every enabled slot while one was active, so the slot is dropped; only
            // the phases listed below also clear the selection, and in others it stays.
            this.activeSlot = hit;
            if (!GameManager.messageBoxOpen) {
                boolean shouldClear = GameManager.phase == 6 || GameManager.phase == 10 || GameManager.phase == 13 || GameManager.phase == 15 || GameManager.phase == 16 || GameManager.phase == 28 || GameManager.phase == 17 || GameManager.phase == 7 || GameManager.phase == 8;
                if (shouldClear) {
                    GameManager.selectedIndex = -1;
                }
            }
        }
        return hit;
    }

    // Always looks up the swipe pad region (key 10000); the argument is not used.
    public final boolean isRegionActive(int key) {
        int target = 10000;
        int hit;
        int lo = 0;
        int hi = this.regionCount;
        while (true) {
            if (hi <= lo) {
                hit = -1;
                break;
            }
            // Keys are sorted by buildRegionList, which the halving search depends on.
            int mid = lo + (hi - lo >> 1);
            int midKey = this.touchRegions[mid * 6];
            if (target > midKey) {
                lo = mid;
                continue;
            }
            if (target >= midKey) {
                hit = mid;
                break;
            }
            hi = mid;
        }
        // Found and touched: updateTouchRegions sets bit 4 of the flags while a press or drag is
        // on the region.
        if (hit >= 0 && (this.touchRegions[hit * 6 + 5] & 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Places 110 x 40 up and down buttons centred horizontally at half the screen width minus 55;
     * a width of 240 gives x = 65. The up button sits just above the panel top from
     * mapLayers[4][0], and the down button along the bottom edge. Vertical swipes are then turned
     * into taps of those buttons' keys.
     */
    private void updateDpad() {
        short[] panel = GameManager.mapLayers[4][0];
        int btnX = (Layout.screenWidth >> 1) - 55;
        int upY = panel[3] - 40;
        int downY = Layout.screenHeight - 40;
        this.setButtonRegion(2, btnX, upY, 110, 40, 1);
        this.setButtonRegion(8, btnX, downY, 110, 40, 1);
        if (GameManager.isStateOne(0)) {
            GameManager.touchStartX = GameManager.pointerX;
            GameManager.touchStartY = GameManager.pointerY;
        }
        if (GameManager.isStateTwo(0) || GameManager.isStateThree(0)) {
            GameManager.touchEndX = GameManager.pointerX;
        }
        if (GameManager.isStateThree(0)) {
            int deltaY = 0;
            // The vertical distance counts only when horizontal drift is under swipeTolerance; it
            // is start minus pointer, so upward is positive. With start y 300, pointer y 250, a
            // drift of 5, a tolerance of 20 and a scrollThreshold of 40, deltaY is 50 and button
            // 2's key is tapped.
            int deltaX = GameManager.touchEndX - GameManager.touchStartX;
            if (Math.abs(deltaX) < GameManager.swipeTolerance) {
                deltaY = GameManager.touchStartY - GameManager.pointerY;
            }
            if (deltaY >= GameManager.scrollThreshold && GameManager.swipeConsumed == 0) {
                pressKey(this.buttonTable[2][4]);
                this.clearCurrentRegion();
                markButtonActive(this.buttonTable[2][4]);
                GameManager.swipeConsumed = 1;
            } else if (deltaY <= -GameManager.scrollThreshold && GameManager.swipeConsumed == 0) {
                pressKey(this.buttonTable[8][4]);
                this.clearCurrentRegion();
                markButtonActive(this.buttonTable[8][4]);
                GameManager.swipeConsumed = 1;
            }
        }
        // isStateTwo(0) re-arms the swipe and zeroes the start y and pointerY; the start x is
        // kept.
        if (GameManager.isStateTwo(0)) {
            GameManager.swipeConsumed = 0;
            GameManager.touchStartY = 0;
            GameManager.pointerY = 0;
        }
    }

    /**
     * Applies the two flags from setFlags: showLeftSoftKey places button 12 and showRightSoftKey
     * places button 13, each according to phase. A false flag hides the button. In states 18 and
     * 19 button 13 is left to the mode code in tick.
     */
    private void updateSoftKeys() {
        if (this.showLeftSoftKey) {
            switch (GameManager.phase) {
                default: {
                    // Default placement: the left key over element [9][1] and the right over
                    // [9][2], each a tap button matching its sprite frame.
                    this.setSlotRect(12, 9, 1, 1);
                    break;
                }
                case 4: {
                    // Phase 4 makes the left key a full-screen tap button.
                    this.setButtonRegion(12, 0, 0, Layout.screenWidth, Layout.screenHeight, 1);
                    break;
                }
                case 6: {
                    // In phase 6 the left key uses element [11][2] during a message box and
                    // [10][1] otherwise.
                    if (GameManager.messageBoxOpen) {
                        this.setSlotRect(12, 11, 2, 1);
                        break;
                    }
                    this.setSlotRect(12, 10, 1, 1);
                    break;
                }
                case 30: {
                    this.setSlotRect(12, 10, 1, 1);
                    break;
                }
                case 13: {
                    // Phase 13 places the left key only during a message box, and otherwise leaves
                    // it as it was rather than hiding it.
                    if (!GameManager.messageBoxOpen) break;
                    this.setSlotRect(12, 11, 2, 1);
                    break;
                }
                case 14: {
                    this.setButtonRegion(12, GameManager.getRowFlag(12), GameManager.getRowWidth(12), GameManager.getRowHeight(12), GameManager.getRowOffset(12), 1);
                    break;
                }
                case 18: {
                    this.setButtonRegion(12, GameManager.getRowFlag(12), GameManager.getRowWidth(12), GameManager.getRowHeight(12), GameManager.getRowOffset(12), 1);
                    break;
                }
                case 19: {
                    // Phase 19 places its soft keys in tick, so nothing happens here.
                    break;
                }
            }
        } else {
            // A false flag hides the key but keeps its position.
            this.resetButton(12);
        }
        if (this.showRightSoftKey) {
            switch (GameManager.phase) {
                case 6: {
                    if (GameManager.messageBoxOpen) {
                        this.setSlotRect(13, 11, 0, 1);
                        break;
                    } else {
                        this.setSlotRect(13, 10, 0, 1);
                        break;
                    }
                }
                case 30: {
                    this.setSlotRect(13, 10, 0, 1);
                    break;
                }
                case 13: {
                    if (GameManager.messageBoxOpen) {
                        this.setSlotRect(13, 11, 0, 1);
                        break;
                    }
                    this.setSlotRect(13, 11, 0, 1);
                    break;
                }
                case 18: {
                    break;
                }
                case 19: {
                    break;
                }
                default: {
                    this.setSlotRect(13, 9, 2, 1);
                }
            }
        } else {
            this.resetButton(13);
        }
    }

    /**
     * Only stores the flags; nothing moves until updateSoftKeys runs, which is why callers pair
     * the two.
     */
    private void setFlags(boolean showLeftSoftKey, boolean showRightSoftKey) {
        this.showLeftSoftKey = showLeftSoftKey;
        this.showRightSoftKey = showRightSoftKey;
    }

    /**
     * Queues one 150 x 40 slot for each visible entry of kinds 34, 54 and 25, each at its own
     * layout element. Entries of other kinds add no slot, so slot numbers count only the matching
     * entries. The walk wraps from firstVisible modulo entryCount2.
     */
    private void updateAttackMode() {
        if (GameManager.messageBoxOpen) {
            this.setFlags(true, true);
        } else {
            int i;
            this.updateSoftKeys();
            GameManager.selectedIndex = -1;
            GameManager.selectedIndex = -1;
            for (i = 0; i < (GameManager.entryCount2 < GameManager.visibleCount ? GameManager.entryCount2 : GameManager.visibleCount); ++i) {
                int j = (GameManager.firstVisible + i) % GameManager.entryCount2;
                switch (GameManager.itemCodes[j]) {
                    case 34: {
                        this.enqueueButton(GameManager.getCellValue(13, 0), GameManager.getCellWidth(13, 0), 150, 40, 53);
                        break;
                    }
                    case 54: {
                        this.enqueueButton(GameManager.getCellValue(13, 2), GameManager.getCellWidth(13, 2), 150, 40, 53);
                        break;
                    }
                    case 25: {
                        this.enqueueButton(GameManager.getCellValue(13, 1), GameManager.getCellWidth(13, 1), 150, 40, 53);
                        break;
                    }
                }
            }
            // The right-key flag is set after updateSoftKeys has already run with both flags
            // false; tick's following call places the key.
            this.setFlags(false, true);
        }
    }

    /**
     * Edges are outside: for a rect at 10, 10 of size 20, x 10 and x 30 miss while x 11 and x 29
     * hit.
     */
    private static boolean pointInRect(int x, int y, int rx, int ry, int rw, int rh) {
        return x > rx && y > ry && x < rx + rw && y < ry + rh;
    }

    /**
     * Tracks the swipe pad and any other regions for the recorded event. A press or drag marks the
     * first touchable region under the point as touched and unmarks the rest; a release records
     * the key of the region it lands on and unmarks all; a tick with no event unmarks all once.
     */
    private void updateTouchRegions() {
        int touchX = this.curX;
        int touchY = this.curY;
        int touchPhase = this.curRegion;
        // With no regions nothing is updated, not even touchX and touchY.
        if (this.regionCount == 0) {
            return;
        }
        this.touchX = touchX;
        this.touchY = touchY;
        this.touchedRegion = -1;
        this.pendingRegion = -1;
        boolean insideAny = false;
        switch (touchPhase) {
            case 0:
            case 2: {
                this.lastScroll = touchPhase;
                int offset = 0;
                for (int i = 0; i < this.regionCount; ++i) {
                    // Bits 1 and 2 must both be set; buildRegionList gives its region the value 3,
                    // which has both.
                    if ((this.touchRegions[offset + 5] & 1) >= 1 && (this.touchRegions[offset + 5] & 2) >= 2) {
                        int rx = this.touchRegions[offset + 1];
                        int ry = this.touchRegions[offset + 2];
                        int rw = this.touchRegions[offset + 3];
                        int rh = this.touchRegions[offset + 4];
                        if (!insideAny && SoftKeyController.pointInRect(touchX, touchY, rx, ry, rw, rh)) {
                            // The anchor is taken on the first contact after the offset was unset;
                            // for an anchor at 100, 100 and a point at 120, 90 the offset is 20,
                            // -10.
                            if (this.deltaX == -9999 || this.deltaY == -9999) {
                                this.anchorX = this.touchX;
                                this.anchorY = this.touchY;
                            }
                            this.deltaX = this.touchX - this.anchorX;
                            this.deltaY = this.touchY - this.anchorY;
                            this.touchRegions[offset + 5] = this.touchRegions[offset + 5] | 4;
                            insideAny = true;
                            this.touchedRegion = i;
                        } else {
                            // ANDing with -5 clears only the bit of value 4.
                            this.touchRegions[offset + 5] = this.touchRegions[offset + 5] & -5;
                        }
                    }
                    offset += 6;
                }
                break;
            }
            case 1: {
                int offset;
                this.lastScroll = touchPhase;
                this.deltaX = -9999;
                this.deltaY = -9999;
                offset = 0;
                for (int i = 0; i < this.regionCount; ++i) {
                    if (this.pendingRegion < 0 && (this.touchRegions[offset + 5] & 1) >= 1 && (this.touchRegions[offset + 5] & 2) >= 2 && SoftKeyController.pointInRect(touchX, touchY, this.touchRegions[offset + 1], this.touchRegions[offset + 2], this.touchRegions[offset + 3], this.touchRegions[offset + 4])) {
                        // pendingRegion gets the region's key from column 0, not its index; the
                        // pad's key is 10000.
                        this.pendingRegion = this.touchRegions[offset];
                    }
                    this.touchRegions[offset + 5] = this.touchRegions[offset + 5] & -5;
                    offset += 6;
                }
                if (this.pendingRegion < 0) break;
                // A release on a region clears the event so later ticks do not read it again.
                this.clearCurrentRegion();
                break;
            }
            case -1: {
                int offset;
                // Runs once after a sequence of events ends; further idle ticks skip the loop.
                if (this.lastScroll == -1) break;
                this.lastScroll = -1;
                offset = 0;
                for (int i = 0; i < this.regionCount; ++i) {
                    this.touchRegions[offset + 5] = this.touchRegions[offset + 5] & -5;
                    offset += 6;
                }
                break;
            }
        }
    }

    // Adds (or reuses) the swipe pad region around HUD element 0 and keeps the list sorted by key.
    private void buildRegionList() {
        // Resets the pad's key state: no key held, no last direction, and regionMode 0, the mode
        // flushKey handles. The pad stays off until the caller's setDirtyFlag.
        stateDirty = false;
        lastKey = -1;
        pressedKey = -1;
        regionMode = 0;
        padLatched = false;
        // The 210 x 210 square is centred on getRowFlag(0), getRowWidth(0), the same point
        // computeSwipeDirection measures from: for a centre at 120, 300 it spans 15 to 225 across
        // and 195 to 405 down.
        int cx = GameManager.getRowFlag(0) - 90 - 15;
        int cy = GameManager.getRowWidth(0) - 90 - 15;
        int w = 210;
        int h = 210;
        int s1y = cy;
        int s1x = cx;
        int key = 10000;
        int freeSlot = -1;
        int offset = 0;
        // Slot choice: the record already keyed 10000, else the first record without bit 1, else a
        // new record while fewer than 20 exist; with 20 records and no match, nothing is written.
        for (int i = 0; i < this.regionCount; ++i) {
            if (this.touchRegions[offset] == 10000) {
                freeSlot = i;
                break;
            }
            offset += 6;
        }
        if (freeSlot == -1) {
            offset = 0;
            for (int i = 0; i < this.regionCount; ++i) {
                if ((this.touchRegions[offset + 5] & 1) == 0) {
                    freeSlot = i;
                    break;
                }
                offset += 6;
            }
        }
        if (freeSlot == -1 && this.regionCount < 20) {
            freeSlot = this.regionCount;
            ++this.regionCount;
        }
        if (freeSlot >= 0) {
            offset = freeSlot * 6;
            this.touchRegions[offset] = key;
            this.touchRegions[offset + 1] = s1x;
            this.touchRegions[offset + 2] = s1y;
            this.touchRegions[offset + 3] = w;
            this.touchRegions[offset + 4] = h;
            // Flags 3: touchable, not yet touched.
            this.touchRegions[offset + 5] = 3;
        }
        // Exchange sort on the keys, swapping whole six-int records so isRegionActive can search
        // them; a single record stays where it is.
        int iStart = 0;
        int[] temp = new int[6];
        for (int i = 0; i < this.regionCount - 1; ++i) {
            int jStart = iStart + 6;
            for (int j = i + 1; j < this.regionCount; ++j) {
                int keyI = this.touchRegions[iStart];
                int keyJ = this.touchRegions[jStart];
                if (keyI > keyJ) {
                    System.arraycopy(this.touchRegions, iStart, temp, 0, 6);
                    System.arraycopy(this.touchRegions, jStart, this.touchRegions, iStart, 6);
                    System.arraycopy(temp, 0, this.touchRegions, jStart, 6);
                }
                jStart += 6;
            }
            iStart += 6;
        }
    }

    /**
     * Runs when the finger leaves or is released over a region. It acts only with the pad on and
     * regionMode not 0, and then taps the direction key; with the pad on, lastKey ends at -1
     * whether or not a key fired, so currentDigit then gives 0.
     */
    private void releaseActiveKey() {
        if (!stateDirty) {
            return;
        }
        if (regionMode != 0 && (lastKey = this.computeSwipeDirection()) >= 0) {
            pressKey(lastKey);
            markButtonActive(lastKey);
        }
        lastKey = -1;
    }

    /**
     * Turns the swipe pad on or off for flushKey and releaseActiveKey.
     */
    private static void setDirtyFlag(boolean flag) {
        stateDirty = flag;
    }

    /**
     * Keeps the direction key held while the pad is touched. When the direction changes, the old
     * key is released before the new one is pressed, so at most one direction key is down, and
     * leaving the pad releases it.
     */
    private void flushKey() {
        if (keyConsumed) {
            return;
        }
        if (!stateDirty) {
            return;
        }
        if (regionMode == 0) {
            boolean active = this.isRegionActive(10000);
            if (active) {
                lastKey = this.computeSwipeDirection();
                // Same direction as the key already down: nothing to do this tick.
                if (pressedKey == lastKey) {
                    return;
                }
                if (pressedKey >= 0) {
                    SoftKeyController.releaseKey(pressedKey);
                }
                // The dead zone (-1) holds no key, so the same direction presses again after it.
                pressedKey = lastKey;
                if (lastKey >= 0) {
                    SoftKeyController.pressKey(lastKey);
                }
            } else {
                if (lastKey >= 0) {
                    SoftKeyController.releaseKey(lastKey);
                }
                if (pressedKey >= 0) {
                    SoftKeyController.releaseKey(pressedKey);
                }
                lastKey = -1;
                pressedKey = -1;
            }
        }
    }

    /**
     * Maps the touch point's offset from getRowFlag(0), getRowWidth(0) to a key from keyCodeMap.
     * The offset is turned into the quadrant where x and y are both 0 or more, keeping a base
     * index of 0, 3, 6 or 9 for the original quadrant, and then its angle picks one of three keys;
     * -1 means the point is in the dead zone.
     */
    public final int computeSwipeDirection() {
        int quadrant;
        int swap;
        int y = this.touchY - GameManager.getRowWidth(0);
        int x = this.touchX - GameManager.getRowFlag(0);
        quadrant = 0;
        // Both negative: mirror through the centre, base 6. Only x negative: a quarter turn, base
        // 3. Only y negative: the opposite quarter turn, base 9.
        if (x < 0 && y < 0) {
            quadrant = 6;
            x = -x;
            y = -y;
        } else if (x < 0) {
            quadrant = 3;
            swap = -x;
            x = y;
            y = swap;
        } else if (y < 0) {
            quadrant = 9;
            swap = -y;
            y = x;
            x = swap;
        }
        // Dead zone: both turned components under 5, that is within 4 units of the centre on each
        // axis; an offset of 3, -4 returns -1.
        if (x < 5 && y < 5) {
            return -1;
        }
        // An x of 0 here means y is at least 5, straight along the second axis; it takes the third
        // key and avoids dividing by zero.
        if (x == 0) {
            return keyCodeMap[quadrant + 2];
        }
        // squared slope in 8.8 fixed point picks one of three keys per quadrant
        int slope = (y << 8) / x;
        // ratio is (y/x) squared times 256. The first key needs a ratio of 54 or less, the second
        // up to 1200, else the third: for x 30, y 10 the slope is 85 and the ratio 28, first key;
        // for x 20, y 10 the slope is 128 and the ratio 64, second key; for x 10, y 30 the slope
        // is 768 and the ratio 2304, third key.
        int ratio = slope * slope >> 8;
        if (ratio <= 54) {
            return keyCodeMap[quadrant];
        }
        if (ratio <= 1200) {
            return keyCodeMap[quadrant + 1];
        }
        return keyCodeMap[quadrant + 2];
    }

    /**
     * Converts lastKey to a number: 49 to 52 give 1 to 4 and 54 to 57 give 5 to 8; any other
     * value, including 53 and -1, gives 0.
     */
    public static int currentDigit() {
        switch (lastKey) {
            case 49: {
                return 1;
            }
            case 50: {
                return 2;
            }
            case 51: {
                return 3;
            }
            case 52: {
                return 4;
            }
            case 54: {
                return 5;
            }
            case 55: {
                return 6;
            }
            case 56: {
                return 7;
            }
            case 57: {
                return 8;
            }
        }
        return 0;
    }

    /**
     * Button 14's code -9998 is resolved by facing at the time of the call: 49 when facing left,
     * 51 otherwise. Press and release each look at facing, so they send the same code only if
     * facing did not change in between.
     */
    private static void releaseKey(int keyCode) {
        if (keyCode == -9998) {
            if (Sprite2.player.facingLeft()) {
                keySink.keyReleased(49);
            } else {
                keySink.keyReleased(51);
            }
        } else {
            keySink.keyReleased(keyCode);
        }
    }

    /**
     * Sends a key down to keySink, with the same facing rule for -9998 as releaseKey.
     */
    private static void pressKey(int keyCode) {
        if (keyCode == -9998) {
            if (Sprite2.player.facingLeft()) {
                keySink.keyPressed(49);
            } else {
                keySink.keyPressed(51);
            }
        } else {
            keySink.keyPressed(keyCode);
        }
    }

    // Places a button over the sprite frame described by layout element [group][element].
    private void setSlotRect(int button, int group, int element, int mode) {
        // Layout element columns used: 2 and 3 for position, 5 for the sprite index, 6 for the
        // frame and 7 for the animation.
        short spriteIndex = GameManager.mapLayers[group][element][5];
        int frame = GameManager.mapLayers[group][element][6];
        short animation = GameManager.mapLayers[group][element][7];
        // A frame of 255 means the frame is taken from frame 0 of the element's animation.
        if (frame == 255) {
            frame = GameManager.sprites[spriteIndex].getAnimationFrame(animation, 0);
        }
        short x = GameManager.mapLayers[group][element][2];
        short y = GameManager.mapLayers[group][element][3];
        Sprite sprite = GameManager.sprites[spriteIndex];
        int[] rect = new int[4];
        sprite.getFrameBounds(rect, frame, x, y, 0, false);
        // A sprite frame with a collision box uses the box from getCollisionRect, offset by the
        // element position; otherwise the frame bounds are used, with their edge coordinates
        // turned into width and height.
        if (sprite.getCollisionCount(frame) > 0) {
            int[] box = new int[4];
            sprite.getCollisionRect(frame, 0, box, 0);
            rect[0] = x + box[0];
            rect[1] = y + box[1];
            rect[2] = box[2];
            rect[3] = box[3];
        } else {
            int[] box = new int[4];
            sprite.getFrameBounds(box, frame, x, y, 0, false);
            rect[0] = box[0];
            rect[1] = box[1];
            rect[2] = box[2] - box[0];
            rect[3] = box[3] - box[1];
        }
        // The button becomes a tap button (mode 1) over that box.
        this.setButtonRegion(button, rect[0], rect[1], rect[2], rect[3], 1);
        // The sprite, frame and position are kept with the button in buttonImages and buttonState.
        this.buttonImages[button] = sprite;
        this.buttonState[button][0] = frame;
        this.buttonState[button][1] = x;
        this.buttonState[button][2] = y;
        this.buttonState[button][3] = 0;
    }

    /**
     * Private: the single instance comes from getInstance. keySink is static, so the GameManager
     * given here is the one pressKey and releaseKey use.
     */
    private SoftKeyController(GameManager owner) {
        keySink = owner;
        // No point recorded yet.
        this.curX = -9999;
        this.curY = -9999;
    }

    /**
     * Packs the coordinates into a new two-int array; the handlers unpack it unchanged.
     */
    private static int[] pair(int x, int y) {
        int[] p = new int[2];
        p[0] = x;
        p[1] = y;
        return p;
    }

    private static int currentPhase() {
        return GameManager.phase;
    }

    /**
     * In phase 25 touches go straight to MessageScreen and the soft keys never see them. A
     * press is hit-tested against the list at once, so the slot is selected before the next tick;
     * release and drag only record the event for tick.
     */
    final void handlePress(int x, int y) {
        if (GameManager.phase == 25) {
            MessageScreen.pointerPressed(x, y);
            return;
        }
        int[] p = SoftKeyController.pair(x, y);
        int sx = p[0];
        int sy = p[1];
        curX = sx;
        curY = sy;
        curRegion = 2;
        // The press is applied to the list at once, setting activeSlot and the selection; tick's
        // hitTestCurrent later sees the same event again unless it was cleared.
        hitTest(curX, curY, curRegion);
    }

    /**
     * Only records the release. Each handler overwrites the last event, so a press and its release
     * that both arrive between two ticks leave only the release for tick.
     */
    final void handleRelease(int x, int y) {
        if (GameManager.phase == 25) {
            MessageScreen.pointerReleased(x, y);
            return;
        }
        int[] p = SoftKeyController.pair(x, y);
        int sx = p[0];
        int sy = p[1];
        curX = sx;
        curY = sy;
        curRegion = 1;
    }

    /**
     * Records a drag point for tick; only the latest drag between two ticks is seen.
     */
    final void handleDrag(int x, int y) {
        if (GameManager.phase == 25) {
            MessageScreen.pointerDragged(x, y);
            return;
        }
        int[] p = SoftKeyController.pair(x, y);
        int sx = p[0];
        int sy = p[1];
        curX = sx;
        curY = sy;
        curRegion = 0;
    }

    /**
     * Creates the controller on the first call; later calls return it and ignore their argument.
     */
    public static SoftKeyController getInstance(GameManager gm) {
        if (instance == null) {
            instance = new SoftKeyController(gm);
        }
        return instance;
    }

    /**
     * Layout key stored by tick; these -1 starting values, with stateChanged true, make the first
     * tick rebuild.
     */
    private int lastLayoutPhase = -1;
    private int lastLayoutSubMode = -1;
    private int lastLayoutVersion = -1;
    private boolean stateChanged = true;
    /**
     * Soft-key flags set by setFlags and applied by updateSoftKeys.
     */
    private boolean showLeftSoftKey = false;
    private boolean showRightSoftKey = false;
    // key codes for the swipe directions, three per quadrant
    private static int[] keyCodeMap = new int[]{54, 54, 56, 56, 52, 52, 52, 49, 50, 50, 51, 54};
    /**
     * Set by dispatchTouches when a fixed button claims the touch; flushKey then leaves the pad
     * alone, and tick clears the flag at its end.
     */
    private static boolean keyConsumed = false;
    /**
     * Swipe pad on or off; flushKey and releaseActiveKey return at once while it is false.
     */
    private static boolean stateDirty = false;
    /**
     * Direction key last computed by flushKey or releaseActiveKey, or -1 for none; read by
     * currentDigit.
     */
    public static int lastKey = -1;
    /**
     * Direction key that flushKey currently holds down, or -1.
     */
    private static int pressedKey = -1;
    /**
     * -1 until buildRegionList sets 0; flushKey acts only in mode 0 and releaseActiveKey only
     * outside it.
     */
    private static int regionMode = -1;
    private static boolean padLatched = false;
    /**
     * Receiver of every keyPressed and keyReleased call.
     */
    private static GameManager keySink;
    private static SoftKeyController instance;
}
