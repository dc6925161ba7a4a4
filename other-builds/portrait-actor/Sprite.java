/*
 * Per-actor sprite state for a platform game: animation counters, world position, three collision
 * boxes, and a large set of static game-wide values shared by all sprites. setState switches the
 * animation state and zeroes the frame counters, and advanceFrame then steps them against
 * anim.frameDuration. getBounds rebuilds bounds, hitBox and boundsExtra from the sheet in local
 * coordinates and then shifts them by posX/posY. checkCollision first culls by updateDistance and
 * then tests those boxes against Game.viewRect or the player. alignPosition, pushPlayerAside,
 * grabLedge and grabWall read bounds, so those must come from a recent getBounds call.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite implements Actor {


    public int fixedX;
    private int fixedY;
    /**
     * State held before the last change; 28 is never stored here, and grabLedge refuses to grab
     * while this is 46.
     */
    private int prevAction = -1;
    private int linkedTarget = -1; // level-linked exit id, -1 while unresolved
    /**
     * Stays -1 until the first setState; it indexes the animation states of anim.
     */
    public int state = -1;
    /**
     * Bit 0x100 marks a sprite that is some other sprite's partner, and bit 0x40 freezes
     * advanceFrame until the next state change; the whole value also goes to the sheet's draw
     * calls.
     */
    public int flags;
    public int frame;
    /**
     * Ticks spent in the current frame; a negative value makes draw and getBounds use the whole
     * state, or the image numbered by frame, instead of an animation frame.
     */
    private int frameTimer;
    private int frameAge;
    /**
     * bounds, hitBox and boundsExtra are allocated together on the first recomputing getBounds and
     * dropped by reset.
     */
    public int[] bounds;
    public int[] hitBox;
    public int[] boundsExtra;
    private int[] animFrames;
    private boolean boundsStale;
    public SpriteSheetBase anim;
    public Sprite carried;
    public Sprite partner;
    public int speedX;
    public int velY;
    private int accel;
    public int posX;
    public int posY;
    public int angle;
    /**
     * Screen steps from the camera centre, set by updateDistance; the default of 10 keeps a new
     * sprite outside activeRange until its first update.
     */
    public int viewDistance = 10;
    private int activeRange = 1;
    public boolean facingLeft;
    public int kind;
    public int kind2;
    private int idleTimer;
    public int timer2;
    private int stepTimer = 0;
    public int mode;
    private int attackType;
    public int health;
    private boolean grounded = false;
    public int timer;
    private int attackTimer;
    private int blinkTicks;
    public int counter;
    private int animIndex;
    public int category;
    private int attackCooldown;
    private int bounceCount;
    private int variant;
    private int linkIndex;
    private int fieldRef;
    private static int[] scratchBox = new int[4];
    public static int[] ammo;
    public static Sprite leader;
    public static Sprite spawned;
    public static Sprite rival;
    private static boolean paused = false;
    public static int ammo2 = 30;
    private static boolean rivalNear = false;
    private static boolean guardHeld = false;
    private int difficulty;
    public int kills;
    /**
     * Read by resolveExit: with length 5 the first entries are states, each next entry is the
     * target, and entries from index 3 are the unlock ids.
     */
    private static int[] linkTable = {51, 52, 53, 65568, 65568};
    private static int centerX;
    private static int centerY;
    private static int bonusLevel;
    private static int coinCount;
    private static int levelWidth;
    private static int levelHeight;
    private static int prevCodeAlt;
    private static int ladderSpawnLeft;
    private static int ladderSpawnRight;
    private static int leftTimer;
    private static int lastKey;
    private static int keyHold;
    private static int rightSlope;
    public static boolean stopped;
    private static boolean hitLeftWall;
    private static boolean hitRightWall;
    private static boolean needsTurn;
    private static boolean onPlatform;
    private static long hitTimer = 0L;
    private static byte hitCount = 0;

    public static final int[] kindAnim = {
            0, 0, 2, 3, 4, 2, 5, 6, 7, 8, 9, 11, 12, 13, 14,
            -1, 17, 18, -1, 20, 28, 22, -1, -1, 22, 26,
            0, -1, -1, -1, -1, -1, 28, -1, -1, -1
    };
    public static Graphics canvas;
    private int frameCounter = 0;

    private boolean pending = false;
    private static int delay;
    private static boolean hasPowerup = false;
    private static int fallStartY;
    private static int savedY;
    private static int idleCount;
    private static boolean blocked = false;
    private static boolean airborne;
    private static boolean airborne2;
    private static boolean leftPressed;
    private static boolean lookRight;
    private static boolean busy2;
    private static boolean keysReleased;
    private static boolean pauseAllowed;
    private static boolean debugDraw;
    public static boolean busy = false;
    public static boolean inPause = false;
    public static boolean disabled = false;

    public static int maxEnergy = 40;
    public static int maxLives = 6;
    public static int coins;
    public static byte weaponType = 1;
    public static int clipAmmo = 6;
    public static int[] bankValues = {6, 15, 3, 1};
    private static int[] bankLimits = {6, 15, 3, 1};
    public static byte modeMask = 1;
    private static boolean introShown = false;
    private static boolean hintShown = false;
    private static int hintStep = 0;
    private static boolean exitShown = false;
    private static int attackTimer2 = 0;
    private static boolean exitReached = false;
    public static int stageCount;
    public static int score;
    public static Sprite cachedPlayer;
    private static Sprite[] spritePool = new Sprite[32];
    private static int fallLimit = 90;
    private static int poolSize = 0;
    private static int lastFallX = 0;
    private static int poolUsed = 0;
    private static int idleTime = 0;
    public static boolean pointerHeld;

    private int tickCount = 0;
    private int lifeTimer;
    private static int attackRange = 45;
    private static boolean muted;
    private static boolean mutePending = false;
    private boolean hidden = false;
    private boolean activated = false;
    private int radius = 10;
    private int swingSpeed = 0;
    private int swingAngle = 0;
    public static int levelTimer;
    public static boolean dirty = false;
    public static final int[] clipRects = {15, 10, 5};
    public static final int[] ammoCounts = {15, 10, 5};
    public static int pauseLevel;
    public static int commandCount;
    public static int comboCount;
    public static int commandMask;
    private static int lastInput;
    public static int exitCount;

    /**
     * Dropping the boxes makes the next recomputing getBounds allocate fresh arrays.
     */
    final void reset() {
        bounds = null;
        hitBox = null;
        boundsExtra = null;
        carried = null;
    }

    /**
     * Keeps flag 0x100 on the current partner only: the old partner loses the bit first, and null
     * just detaches.
     */
    private void setPartner(Sprite partner) {
        if (this.partner != null) {
            this.partner.flags &= ~0x100;
            this.partner = null;
        }
        if (partner != null) {
            this.partner = partner;
            partner.flags |= 0x100;
        }
    }

    /**
     * Switches to a new state and restarts its animation when the state changes.
     * Records the previous state unless the current one is 28.
     */
    final void setState(int newState) {
        // Rules for kind2 0 only.
        if (kind2 == 0) {
            if (newState == 31) {
                fallStartY = posY;
            }
            // Leaving 46 for 31 lowers the sprite by the height of its current bounds, so bounds
            // must already be filled.
            if (newState == 31 && this.state == 46) {
                posY += bounds[3] - bounds[1];
            }
            // State 3 can only be left for 4 or 101; any other request returns before the sound
            // check and the state change.
            if ((this.state == 3) && (newState != 4) && (newState != 101)) {
                return;
            }
        }
        // Checked before the same-state test, so the sound plays on every request for state 0,
        // even when the sprite is already in it.
        if (Game.gameMode == 8) {
            if (kind2 == 9) {
                if (newState == 0) {
                    Game.playSound(0);
                }
            }
        }
        // Asking again for the current state keeps the frame counters, so calling this every tick
        // does not restart the animation.
        if (newState != this.state) {
            if (this.state != 28) {
                prevAction = this.state;
            }
            this.state = newState;
            frame = 0;
            frameTimer = 0;
            frameAge = 0;
            // Clearing 0x40 lets advanceFrame run again in the new state.
            flags &= ~0x40;
            boundsStale = true;
        }
    }

    /**
     * True on the last tick of the final frame; a final frame of zero duration counts as last at
     * any tick. Example: 3 frames of 4 ticks gives true at frame 2, frameTimer 3.
     */
    private boolean isLastFrame() {
        if (frame != anim.frameCount(state) - 1) {
            return false;
        }
        int frameLen;
        if ((frameLen = anim.frameDuration(state, frame)) != 0) {
            if (frameTimer != frameLen - 1) {
                return false;
            }
        }
        return true;
    }

    final void draw(int anchor, int extra) {
        if (anim == null) {
            return;
        }
        if (kind2 == 26) {
            if (Game.paletteIndex == 0) {
                this.anim.setPalette(-1);
            } else {
                this.anim.setPalette(0);
            }
        } else if (kind2 == 0) {
            int currentLevel = Game.level;
            this.anim.setVariant(0);
            if (Game.sheets[0] == this.anim) {
                this.anim.setPalette(Game.paletteIndex);
            }
        } else if (kind2 == 9) {
            // For kind2 9, kills is overwritten and then used as the palette: difficulty 2..5
            // forces 1 unless it is 4, any other difficulty forces -1 unless it is 3.
            if ((difficulty >> 1 == 1) || (difficulty >> 1 == 2)) {
                if (kills != 4) {
                    kills = 1;
                }
            } else if (kills != 3) {
                kills = -1;
            }
            this.anim.setPalette(kills);
        }
        // Same three-way choice as getBounds: an animation frame, the whole state, or a single
        // image.
        if (frameTimer >= 0) {
            this.anim.drawFrame(canvas, state, frame, posX, posY, flags, anchor, extra);
        } else if (state >= 0) {
            this.anim.drawState(canvas, state, posX, posY, flags);
        } else if (frame >= 0) {
            this.anim.drawImage(canvas, frame, posX, posY, flags);
        }
    }

    /**
     * frameAge counts every tick since setState and is never wrapped; frameTimer restarts for each
     * frame.
     */
    final void advanceFrame() {
        if ((flags & 0x40) != 0) {
            return;
        }
        if (anim == null) {
            return;
        }
        if (frameTimer >= 0) {
            int frameLen;
            // A frame of zero duration holds forever.
            if ((frameLen = anim.frameDuration(state, frame)) == 0) {
                return;
            }
            frameTimer++;
            frameAge++;
            // With frameLen 3, the frame advances on the third call: frameTimer goes 1, 2, 3, and
            // 3 is no longer below 3.
            if (frameLen > frameTimer) {
                return;
            }
            frameTimer = 0;
            frame++;
            // Past the last frame the animation loops back to frame 0.
            if (frame >= anim.frameCount(state)) {
                frame = 0;
                this.frameCounter = 0;
            }
        }
    }

    /**
     * Kinds 22, 5 and 23, kind 8 outside type-3 levels unless in state 21, and kind 12 outside
     * type-3 levels return bounds unchanged, which is still null if never computed.
     */
    public final int[] getBounds() {
        if (kind2 == 22) {
            return this.bounds;
        } else if ((kind2 == 8) && ((Game.levelTypes[Game.level] != 3) || (this.state == 21))) {
            return this.bounds;
        } else if (kind2 == 5) {
            return this.bounds;
        } else if ((kind2 == 12) && (Game.levelTypes[Game.level] != 3)) {
            return this.bounds;
        } else if (kind2 == 23) {
            return this.bounds;
        }
        boundsStale = false;
        if (this.bounds == null) {
            this.bounds = new int[4];
            this.hitBox = new int[4];
            this.boundsExtra = new int[4];
        }
        if (this.anim != null) {
            if (frameTimer >= 0) {
                // Layer 0 fills bounds and layer 1 fills hitBox; facingLeft selects the mirrored
                // box.
                this.anim.getFrameBox(this.bounds, this.state, frame, 0, this.facingLeft ? 1 : 0);
            } else if (state >= 0) {
                this.anim.getStateBox(this.bounds, state);
            } else if (frame >= 0) {
                this.anim.getBox(this.bounds, frame, 0, this.facingLeft ? 1 : 0);
            }
            if (frameTimer >= 0) {
                this.anim.getFrameBox(this.hitBox, state, frame, 1, this.facingLeft ? 1 : 0);
            } else {
                this.anim.getBox(this.hitBox, state, 1, this.facingLeft ? 1 : 0);
            }
            // Kind 11 uses a box made from radius scaled by 8: radius 10 gives x -80..80 and y
            // 0..80 around the origin.
            if (kind2 == 11) {
                this.boundsExtra[0] = (-this.radius) << 3;
                this.boundsExtra[1] = 0;
                this.boundsExtra[2] = this.radius << 3;
                this.boundsExtra[3] = this.radius << 3;
            } else if (kind2 == 26) {
                this.anim.getRangeBox(this.boundsExtra, state, frame, this.facingLeft ? 1 : 0);
            } else if (frameTimer >= 0) {
                for (int idx = 0; idx < 4; idx++) {
                    this.boundsExtra[idx] = this.bounds[idx];
                }
            } else {
                for (int idx = 0; idx < 4; idx++) {
                    this.boundsExtra[idx] = this.bounds[idx];
                }
            }
        }
        // All three boxes are now moved from sprite-local to world coordinates.
        this.bounds[0] += this.posX;
        this.bounds[1] += this.posY;
        this.bounds[2] += this.posX;
        this.bounds[3] += this.posY;
        this.hitBox[0] += this.posX;
        this.hitBox[1] += this.posY;
        this.hitBox[2] += this.posX;
        this.hitBox[3] += this.posY;
        this.boundsExtra[0] += this.posX;
        this.boundsExtra[1] += this.posY;
        this.boundsExtra[2] += this.posX;
        this.boundsExtra[3] += this.posY;
        return this.bounds;
    }

    /**
     * Edges are inclusive, so boxes that only touch intersect: [0,0,10,10] and [10,5,20,15] give
     * true. A box that is a single point never hits anything, and a null or short array returns
     * false through the catch.
     */
    static boolean intersects(int[] r1, int[] r2) {
        try {
            if (r1[0] > r2[2]) {
                return false;
            }
            if (r1[2] < r2[0]) {
                return false;
            }
            if (r1[1] > r2[3]) {
                return false;
            }
            if (r1[3] < r2[1]) {
                return false;
            }
            if ((r1[0] == r1[2]) && (r1[1] == r1[3])) {
                return false;
            }
            if ((r2[0] == r2[2]) && (r2[1] == r2[3])) {
                return false;
            }
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    public final void updateDistance() {
        // Measures from the camera centre at (88, 87); horizontal steps are 176 wide and vertical
        // ones 87 tall. Example: dx 200, dy 100 gives 1 + 1 = 2.
        int dx = this.posX - (Game.cameraX + 88);
        int dy = this.posY - (Game.cameraY + 87);
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        this.viewDistance = (dx / 176) + (dy / 87);
    }

    public final boolean checkCollision() {
        // Kind 8 in state 27 is tested with its existing bounds, without culling or refresh.
        if ((kind2 == 8) && (this.state == 27)) {
            return Sprite.intersects(Game.viewRect, this.bounds);
        }
        updateDistance();
        // Sprites more than activeRange screen-steps away skip the bounds refresh and report no
        // collision.
        if (this.viewDistance <= this.activeRange) {
            getBounds();
            if (kind2 == 12) {
                // Kind 12 can keep null bounds (see getBounds), and that case counts as a hit.
                if (bounds == null) {
                    return true;
                }
                // In these states kind 12 only hits while the player's mode is 2.
                if ((state == 6) || (state == 7) || (state == 33) || (state == 27) || (state == 28)) {
                    if ((intersects(Game.player.bounds, this.bounds)) && (Game.player.mode == 2)) {
                        return true;
                    }
                    return false;
                }
                return intersects(Game.player.bounds, this.bounds);
            }
            // Other kinds count as colliding when their boundsExtra is visible.
            return Sprite.intersects(Game.viewRect, this.boundsExtra);
        }
        return false;
    }

    private boolean checkCollisionWide() {
        // Uses viewDistance from the last updateDistance; out of range, the old boundsExtra is
        // tested.
        if (this.viewDistance <= this.activeRange) {
            getBounds();
        }
        // The view is widened by 44 pixels on each side, with no vertical change.
        Game.wideRect[0] = Game.viewRect[0] - 44;
        Game.wideRect[1] = Game.viewRect[1];
        Game.wideRect[2] = Game.viewRect[2] + 44;
        Game.wideRect[3] = Game.viewRect[3];
        return Sprite.intersects(Game.wideRect, this.boundsExtra);
    }

    public Sprite() {}

    // Bit 1 sets the state after aligning instead of before; the other bits
    // choose which bound edge or tile line the position snaps to.
    private void alignPosition(int newState, int align) {
        if ((align & 1) == 0) {
            setState(newState);
            getBounds();
        }
        // Horizontal snap: to a bound edge, to centre the box on centerX, or to the middle of a
        // 15-pixel column.
        if ((align & 0x800) != 0) {
            posX = bounds[0];
        } else if ((align & 0x1000) != 0) {
            posX = bounds[2];
        } else if ((align & 4) != 0) {
            int center = (bounds[0] + bounds[2]) >> 1;
            posX += centerX - center;
        } else if ((align & 8) != 0) {
            // posX 40 gives 40 - (10 - 7) = 37, which is column 2 plus 7.
            posX -= posX % 15 - 7;
        }
        if ((align & 0x40) != 0) {
            posY = bounds[1];
        } else if ((align & 0x80) != 0) {
            posY = bounds[3];
        } else if ((align & 0x2000) != 0) {
            // 0x2000 floors the box bottom to a tile row: bottom 47 gives 44. 0x4000 rounds
            // instead: 47 gives 44, while 53 gives 59.
            posY = bounds[3] / 15 * 15 - 1;
        } else if ((align & 0x4000) != 0) {
            posY = (bounds[3] + 8) / 15 * 15 - 1;
        } else if ((align & 0x100) != 0) {
            posY = bounds[1] / 15 * 15 - 1;
        } else if ((align & 0x200) != 0) {
            posY = bounds[1] - 15 - 1;
        } else if ((align & 0x20) != 0) {
            int center = (bounds[1] + bounds[3]) >> 1;
            posY += centerY - center;
        } else if ((align & 0x400) != 0) {
            // 0x400 moves down by the current gap between posY and the box top.
            posY += posY - bounds[1];
        }
        // Applied after the vertical choice above, so it can combine with any of them.
        if ((align & 0x10) != 0) {
            posY -= posY % 15 - 7;
        }
        if ((align & 1) != 0) {
            setState(newState);
        }
    }

    /**
     * align 32 (0x20) sets state 31 first, which stores fallStartY before posY moves, then centres
     * vertically on centerY.
     */
    private void startFall(int speed) {
        alignPosition(31, 32);
        posY += 8;
        this.velY = speed;
        accel = 1024;
    }

    private static boolean applyDamage(Sprite target) {
        // Damage only lands while delay is 0, and it then sets delay to 3; nothing in this code
        // counts it back down.
        if (delay == 0) {
            delay = 3;
            if (ammo[1] > 0) {
                int idx = 1;
                // idx picks entry 0 of Actor.damageTable when feature 2 is enabled, otherwise
                // entry 1.
                if (Game.isEnabled(2)) {
                    idx = 0;
                }
                switch (target.kind2) {
                    case 51:
                        ammo[1] -= Actor.damageTable[idx] + 1;
                        break;
                    case 21:
                        if (target.state == 4) {
                            ammo[1] -= Actor.damageTable[idx] + 2;
                        } else if (target.state == 11) {
                            ammo[1] -= Actor.damageTable[idx] + 1;
                        } else {
                            ammo[1] -= Actor.damageTable[idx];
                        }
                        break;
                    case 9:
                        // For kind 9, difficulty 0..1 costs the base amount (a fixed 6 on level
                        // 1), 2..3 costs base + 1, and higher values cost nothing.
                        if (target.difficulty >> 1 == 0) {
                            if (Game.level != 1) {
                                ammo[1] -= Actor.damageTable[idx];
                            } else {
                                ammo[1] -= 6;
                            }
                        } else if (target.difficulty >> 1 == 1) {
                            ammo[1] -= Actor.damageTable[idx] + 1;
                        }
                        break;
                    default:
                        if (Game.level != 1) {
                            // The default case indexes by Game.difficulty instead of idx; level 1
                            // always costs 6.
                            ammo[1] -= Actor.damageTable[Game.difficulty];
                        } else {
                            ammo[1] -= 6;
                        }
                        break;
                }
                Game.playSound(3);
            }
            // playerHit is set even when ammo[1] is already 0 and nothing is subtracted.
            Game.playerHit = true;
            return true;
        }
        return false;
    }

    private void resolveExit() {
        // Once resolved, the target is never recomputed.
        if (this.linkedTarget != -1) {
            return;
        }
        int[] table = linkTable;
        Sprite self = this;
        int idx2 = (table.length + 1) / 2;
        boolean found = false;
        // With the five-entry table, idx2 is 3: state 51 links to 52 and state 52 links to 53,
        // each only if Game.isUnlocked accepts table[3] or table[4].
        for (int i = 0; i < idx2 - 1; i++) {
            if (self.state == table[i]) {
                if (Game.isUnlocked(table[i + idx2])) {
                    self.linkedTarget = table[i + 1];
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            return;
        }
    }

    private void pushPlayerAside(boolean z) {
        int[] box;
        // Kind 17 in state 20 blocks with its hitBox; every other case uses bounds, which
        // getBounds must have refreshed.
        if ((kind2 == 17) && (state == 20)) {
            box = this.hitBox;
        } else {
            box = bounds;
        }
        if ((intersects(Game.player.bounds, box)) && (Game.player.state <= 31)) {
            // When either ladder spawn value is 20, a player in state 31 is not pushed.
            if ((ladderSpawnLeft == 20) || (ladderSpawnRight == 20)) {
                if (Game.player.state >= 31) {
                    return;
                }
            }
            if (Game.player.posX <= posX) {
                if ((Game.player.speedX > 0) || ((Game.player.state == 6) && (Game.player.state == 64) && (Game.player.speedX <= 0) && (ladderSpawnLeft == 20) && (ladderSpawnRight == 20))) {
                    // With z set, a player in a passable state walks through instead of being
                    // pushed.
                    if (z) {
                        if (isPassableType(Game.player.state)) {
                            return;
                        }
                    }
                    // Puts the player beside the box, half of each width from posX: posX 100,
                    // player width 20, box width 30 gives 75.
                    Game.player.posX = posX - ((Game.player.bounds[2] - Game.player.bounds[0]) / 2) - ((box[2] - box[0]) / 2);
                    Game.player.speedX = (Game.player.speedX = 0);
                }
            } else if (Game.player.posX > posX) {
                if ((Game.player.speedX < 0) || ((Game.player.state == 6) && (Game.player.state == 64) && (Game.player.speedX >= 0) && (ladderSpawnLeft == 20) && (ladderSpawnRight == 20))) {
                    if (!z || !isPassableType(Game.player.state)) {
                        Game.player.posX = posX + ((Game.player.bounds[2] - Game.player.bounds[0]) / 2) + ((box[2] - box[0]) / 2);
                        Game.player.speedX = (Game.player.speedX = 0);
                    }
                }
            }
        }
    }

    private boolean grabLedge() {
        // The row is taken 8 pixels below the box top; col is the tile 3 pixels past the leading
        // edge, and col2 is its neighbour back toward the sprite.
        int row = (bounds[1] + 8) / 15;
        int col;
        int col2;
        if (facingLeft) {
            col2 = (col = (bounds[0] - 3) / 15) + 1;
        } else {
            col2 = (col = (bounds[2] + 3) / 15) - 1;
        }
        int tileType;
        // The grab needs a tile of 19 or more at col, with empty tiles (0 or less) above it and in
        // col2 from one row above down to two rows below.
        if ((tileType = Game.tileAt(col, row)) >= 19) {
            if (prevAction != 46) {
                if ((Game.tileAt(col, row - 1) <= 0) && (Game.tileAt(col2, row) <= 0) && (Game.tileAt(col2, row - 1) <= 0) && (Game.tileAt(col2, row + 1) <= 0) && (Game.tileAt(col2, row + 2) <= 0)) {
                    // Snaps to the near face of the tile and one pixel above its row: facing right
                    // with bounds[2] 57 gives col 4 and posX 60. Tile 21 selects state 75, any
                    // other tile 45.
                    posX = facingLeft ? (col * 15) + 15 : col * 15;
                    posY = (row * 15) - 1;
                    setState(tileType == 21 ? 75 : 45);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean grabWall() {
        int row = (bounds[1] + 8) / 15;
        int col;
        int col2;
        if (facingLeft) {
            col2 = (col = (bounds[0] - 18) / 15) + 1;
        } else {
            // Facing right reaches one column farther than facing left: bounds[2] 57 gives col
            // 75/15 + 1 = 6 and posX 90.
            col2 = (col = (bounds[2] + 18) / 15 + 1) - 1;
        }
        if (Game.tileAt(col, row) >= 19) {
            if ((Game.tileAt(col, row - 1) <= 0) && (Game.tileAt(col2, row) <= 0) && (Game.tileAt(col2, row - 1) <= 0) && (Game.tileAt(col2, row + 1) <= 0) && (Game.tileAt(col2, row + 2) <= 0)) {
                posX = facingLeft ? (col * 15) + 15 : col * 15;
                posY = (row * 15) - 1;
                Game.clearInput();
                if (!facingLeft) {
                    setState(46);
                } else {
                    // Facing left the sprite sits 7 pixels lower; either way the state is 46.
                    posY += 7;
                    setState(46);
                }
                timer = 40;
                // Level 1 grabs without the carried sprite; on other levels the lines after
                // dropTo(7) write into carried, so it must be set by then.
                if (Game.level == 1) {
                    return true;
                }
                dropTo(7);
                carried.posY = bounds[1] - 22;
                carried.posX = posX;
                carried.facingLeft = false;
                return true;
            }
        }
        return false;
    }

}
