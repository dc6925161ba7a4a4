/*
 * Runs one enemy sprite's per-frame behaviour as a state machine keyed on its state, reading and
 * steering the shared player, projectile, tile map and HUD through Game. updateBehavior first
 * refreshes shared flags (attack range, powerup, the HUD busy marker, ammo). On level type 1 it
 * runs a reduced state set and returns; otherwise it handles wall turning and linked-sprite damage
 * before the main state switch. Static fields such as rival, busy, muted, paused and hitTimer have
 * one copy for every Sprite, so the order in which sprites are updated decides their values. After
 * the switch, a death drops an effect and returns; otherwise touch and carry handling, attack(),
 * the 0x10 mode flag, focus-timer decay and rival selection run in that order.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Each instance is one sprite, but its many static fields are a single copy shared by every sprite
 * and by Game, so a write made during one sprite's update is seen by the next sprite updated.
 */
public final class Sprite implements Actor {
    /**
     * Horizontal position with 8 fractional bits; the mount code writes it as posX << 8, so posX
     * 40 gives 10240, and rewrites it whenever it moves posX directly.
     */
    public int fixedX;
    /**
     * Vertical counterpart of fixedX, written as posY << 8 when the player is pinned onto this
     * sprite.
     */
    private int fixedY;
    /**
     * Bit flags: 0x80 is set when a dead state reaches its last frame. At the end of updates that
     * get past the death and carry checks, 0x10 is cleared in mode 0 and set otherwise. State 38
     * tests 0x10 before linking a partner.
     */
    public int flags;
    /**
     * Read only after the state switch, where a value of 8 clears carried.
     */
    private int prevAction = -1;
    /**
     * Behaviour state that updateBehavior switches on; here it changes only through setState, and
     * it starts at -1.
     */
    public int state = -1;

    /** Bounding box {x1, y1, x2, y2}. */
    public int[] bounds;

    /** Hit box {x1, y1, x2, y2}. */
    public int[] hitBox;
    /**
     * Object this sprite holds; cleared in the dead and falling states and at the end of state 8.
     */
    public Sprite carried;
    /**
     * Sprite pushed along in state 32; looked up from linkIndex when null, and in state 38 only if
     * flag 0x10 is set.
     */
    public Sprite partner;
    /**
     * Horizontal speed, zeroed at the top of every update and then set by the current state; the
     * magnitudes used are 341, 512, 682 and 1365, and 1365 is four times 341.
     */
    public int speedX;
    /**
     * Vertical speed; state 29 sets 3413 with accel 1024, and landing zeroes both.
     */
    public int velY;
    private int accel;
    public int posX;
    public int posY;
    public int angle;
    public int attackDelay2 = 10;
    /**
     * In the walking states a left face gives a negative speedX, while states 1, 7, 26, 30 and 35
     * use the opposite sign.
     */
    public boolean facingLeft;
    /**
     * A linked sprite of kind 22 is removed while this sprite is in state 0, and a rival of kind 9
     * can be replaced during rival selection.
     */
    public int kind2;
    /**
     * Masked with Game.progressMask on death; a sprite with attackCooldown 5 drops its effect only
     * when the masked value is 0, and copies baseFlag onto that effect.
     */
    private int baseFlag = 0;
    /**
     * Set to 0 by the patrol states, 1 by hurt and by contact while patrolling, 2 by the dead and
     * dying paths; mode 2 skips the powerup and ammo checks.
     */
    public int mode;
    /**
     * Recomputed by chooseAttack() every frame outside level type 1; 5 enables the hard-mode
     * attack pick, 6 enables the mount and missile arming, and 0 suppresses event 32.
     */
    private int attackType;
    /**
     * Reduced by Actor.damageTable[Game.difficulty] on link or projectile hits, and held at 60 in
     * states 17 and 28.
     */
    public int health;
    /**
     * Latched true by state 3 or by wall turning, which enables the patrol-range checks in states
     * 2, 3, 102 and 111.
     */
    private boolean grounded = false;
    /**
     * Countdown with several uses: the 20-frame pause at a patrol limit and waits of 25, 15, 10
     * and 3 frames. States 38, 95, 103 and 110 test timer-- < 0, which compares the old value, so
     * a timer of 0 fires on the second frame.
     */
    public int timer;
    /**
     * Read as the left patrol limit, in tiles measured from category.
     */
    private int blinkTicks;
    /**
     * Read as the right patrol limit, in tiles measured from category.
     */
    public int counter;
    /**
     * Centre x in pixels for the patrol limits. Effects spawned on death get -1, and a negative
     * value on the rival allows state 94.
     */
    public int category;
    /**
     * Selects follow-up states: 4 leads to 103 or 104 and turns projectile hits into deflections,
     * negative values lead to 94, and other values lead to 26 or 87. On death, 1, 3 and 5 choose
     * the dropped effect.
     */
    private int attackCooldown;
    /**
     * Must be 0 for the player to be mounted into state 27.
     */
    private int bounceCount;

    /** Index of the linked sprite, -1 for none. */
    private int linkIndex;
    private int fieldRef;
    public static Sprite leader;
    /**
     * Read right after each spawnEffect call to set category -1 and, for cooldown 5, baseFlag.
     */
    public static Sprite spawned;
    /**
     * One opponent shared by all sprites. It drives the busy HUD flag and is chosen at the end of
     * an update when on screen; it is cleared by death, by falling and when the player is more
     * than a row above.
     */
    public static Sprite rival;
    /**
     * Set while held in state 92; it blocks setting busy and sends states 93 and 100 back to 92.
     */
    private static boolean paused = false;
    /**
     * Decremented, never below 0, on each frame a projectile overlaps a sprite that is not in
     * state 71 or mode 2 and whose cooldown is not 4, with a HUD refresh.
     */
    public static int ammo2 = 30;
    private int difficulty;
    public int kills;
    /**
     * Gates the grab interactions in the patrol states and in states 71 and 101.
     */
    public static boolean active;
    /**
     * Adds Game.frameTime only while this sprite faces a player in state 36, 37 or 38 within 100
     * px; past 4000 it resets and sends the sprite to state 6. One copy serves all sprites.
     */
    private static long hitTimer = 0L;
    /**
     * Indexed by sprite kind: the animation the constructor loads for that kind; -1 gives none. The
     * table has 36 entries, so a kind of 36 or more goes out of range.
     */
    public static final int[] kindAnim = {
            0, 0, 2, 3, 4, 2, 5, 6, 7, 8,
            9, 11, 12, 13, 14, -1, 17, 18, -1, 20,
            28, 22, -1, -1, 22, 26, 0, -1, -1, -1,
            -1, -1, 28, -1, -1, -1
    };
    public static Graphics canvas;
    /**
     * Raised when the player faces this sprite within 45 px on the same row outside mode 2;
     * cleared on death and when the sprite is out of that band.
     */
    private static boolean hasPowerup = false;
    /**
     * HUD busy marker; Game.refreshHud() is called only when the value flips.
     */
    public static boolean busy = false;
    public static boolean inPause = false;
    /**
     * When true, projectile deflection in states 87 to 110 is skipped; state 71 and death clear
     * it.
     */
    public static boolean disabled = false;
    public static int clipAmmo = 6;
    /**
     * Frames spent in state 101; past 20 the sprite moves to state 17 and this resets.
     */
    private static int attackTimer2 = 0;
    /**
     * Checked in state 27, where it sends the sprite to state 6 and is reset.
     */
    private static boolean flagB = false;
    public static Sprite cachedPlayer;
    public static boolean pointerHeld;
    /**
     * Absolute horizontal distance to the player, refreshed at the start of each update; other
     * sprites read it through rival.
     */
    private int distanceToHero = 0;
    /**
     * Set to baseFlag & Game.progressMask on death.
     */
    private int lifeTimer;
    /**
     * Written by every updating sprite from its own difficulty: 105 for difficulty 2 or 3,
     * otherwise 45. State 26 holds the sprite near this distance.
     */
    private static int attackRange;
    /**
     * Contact latch shared by all sprites: set when a level-type-1 sprite hurts the player, so one
     * touch sends one event. Cleared once they separate or at the end of state 8.
     */
    private static boolean muted;
    /**
     * Arms one missile: set in state 26 with attackType 6 and in states 95, 103 and 110, spent
     * when states 87, 94 or 104 fire.
     */
    private static boolean flagM;
    /**
     * When true, states 4, 7, 25 and 26 leave speedX at 0 instead of moving.
     */
    private boolean flagN = false;
    /**
     * When true, touching the player no longer puts a patrolling sprite into mode 1.
     */
    private boolean activated = false;
    public static final int[] clipRects;
    public static final int[] ammoCounts;

    /**
     * Order matters: shared flags are refreshed first, level type 1 returns early with its own
     * states, and wall turning and link damage can change state before the switch reads it. States
     * that return skip every later step, including the death block, touch and carry, attack and
     * rival selection.
     */
    private void updateBehavior() {
        // difficulty >> 1 is 1 for difficulty 2 and 3, which get the longer 105 px range; 0 and 1
        // give 45.
        if (difficulty >> 1 == 1) {
            attackRange = 105;
        } else {
            attackRange = 45;
        }
        speedX = 0;
        boolean dead = false;
        boolean attackFlag = true;
        boolean carryFlag = false;
        boolean touchFlag = false;
        // Computed first so that the powerup test here, and other sprites reading
        // rival.distanceToHero, see this frame's value.
        distanceToHero = Math.abs(posX - Game.player.posX);
        // Math.abs(dy) / 15 == 0 means a vertical gap under 15 px: 14 / 15 is 0, but 15 / 15 is 1.
        if (Game.player.isFacing(this) && distanceToHero <= 45
                && Math.abs(posY - Game.player.posY) / 15 == 0 && mode != 2) {
            hasPowerup = true;
        } else if ((distanceToHero < 45 || mode == 2)
                && (Math.abs(posY - Game.player.posY) / 15 == 0 || mode == 2)) {
            if (mode == 2) {
                if (rival == null) {
                    hasPowerup = false;
                }
            }
        } else {
            hasPowerup = false;
        }
        // Sets the shared busy flag from the rival. The two tests below set it, the clearBusy
        // tests clear it, and one case leaves it unchanged; refreshHud runs only on a change.
        busyUpdate: {
            if (rival != null
                    && Math.abs(rival.posY - Game.player.posY) / 15 == 0
                    && rival.state != 71
                    && rival.state != 101
                    && !paused && Game.player.state != 82 && attackCooldown >= 0) {
                if (!busy) {
                    busy = true;
                    Game.refreshHud();
                }
                break busyUpdate;
            }
            // Second set case: the rival is 4 or 5 tiles away (60 to 89 px) on another row, and
            // this sprite's cooldown is negative.
            if (rival != null
                    && rival.distanceToHero / 15 > 3
                    && rival.distanceToHero / 15 < 6
                    && Math.abs(rival.posY - Game.player.posY) / 15 != 0
                    && rival.state != 71
                    && rival.state != 101
                    && !paused && attackCooldown < 0) {
                if (!busy) {
                    busy = true;
                    Game.refreshHud();
                }
                break busyUpdate;
            }
            // Any of the first three matches jumps straight to the clear. Otherwise a live rival,
            // with this sprite not paused and not in state 71 or 101, leaves busy untouched, and
            // anything else also clears it.
            clearBusy: {
                if (rival != null && rival.distanceToHero <= 75 && rival.attackCooldown >= 0) {
                    break clearBusy;
                }
                if (rival != null && Math.abs(posY - Game.player.posY) >= 30 && rival.attackCooldown >= 0) {
                    break clearBusy;
                }
                if (rival != null
                        && (rival.distanceToHero / 15 <= 3 || rival.distanceToHero / 15 >= 6)
                        && rival.attackCooldown < 0) {
                    break clearBusy;
                }
                if (!paused && state != 71 && state != 101 && rival != null) {
                    break busyUpdate;
                }
            }
            if (busy) {
                busy = false;
                Game.refreshHud();
            }
        }
        // Facing away from the player enables both the touch and carry checks after the switch.
        if (!isFacing(Game.player)) {
            touchFlag = true;
            carryFlag = true;
        }
        if (Game.projectile != null) {
            carryFlag = true;
        }
        // Ammo drains on every overlapping frame, not once per projectile.
        if (Game.projectile != null
                && intersects(Game.projectile.hitBox, bounds)
                && state != 71
                && attackCooldown != 4
                && mode != 2) {
            if (ammo2 > 0) {
                ammo2--;
                Game.refreshHud();
            }
        }
        // Level type 1 runs only this reduced set and returns before chooseAttack, link handling
        // and the death block.
        if (Game.levelType == 1) {
            switch (state) {
                case 0:
                case 1:
                    if (carried != null) {
                        carried = null;
                    }
                    speedX = 0;
                    velY = 0;
                    mode = 2;
                    if (isLastFrame()) {
                        flags |= 0x80;
                    }
                    break;
                // Has no break, so it falls into the state 2 and 3 checks in the same frame, even
                // after switching to state 2 on its last frame.
                case 14:
                case 15:
                    // A player in state 152 whose hit box overlaps kills this sprite; plain body
                    // contact hurts the player once per touch through the shared muted latch.
                    if (Game.player.state == 152 && intersects(Game.player.hitBox, bounds)) {
                        mode = 2;
                        health = 0;
                        setState(24);
                        Game.playSound(14);
                    } else if (intersects(Game.player.bounds, bounds) && !muted) {
                        Game.player.handleEvent(4, 0, 0, this);
                        Game.playSound(18);
                        muted = true;
                    } else if (!intersects(Game.player.bounds, bounds)) {
                        muted = false;
                    }
                    if (isLastFrame()) {
                        setState(2);
                    }
                case 2:
                case 3:
                    if (Game.player.state == 152 && intersects(bounds, Game.player.bounds)) {
                        if (intersects(bounds, Game.player.hitBox)) {
                            mode = 2;
                            health = 0;
                            setState(24);
                            Game.playSound(14);
                            return;
                        }
                    } else if (isFacing(Game.player) && distanceToHero <= 90
                            || intersects(bounds, Game.player.bounds)) {
                        setState(15);
                        return;
                    }
                    break;
                case 24:
                    if (isLastFrame()) {
                        dropLink();
                        if (Game.tileAt(posX / 15, posY / 15) == 19) {
                            setState(1);
                            return;
                        }
                        setState(0);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Chosen afresh every frame, so an attackType set inside the switch lasts only until the
        // next update.
        attackType = chooseAttack();
        // Runs only when the sprite's tile and the one below are under 12 and neither is 7, and
        // the tile below is not 2.
        if (Game.tileAt(posX / 15, posY / 15) < 12
                && Game.tileAt(posX / 15, posY / 15 + 1) < 12
                && Game.tileAt(posX / 15, posY / 15) != 7
                && Game.tileAt(posX / 15, posY / 15 + 1) != 7
                && Game.tileAt(posX / 15, posY / 15 + 1) != 2) {
            // A tile of 12 or more at the left edge forces a left face; otherwise one at the right
            // edge forces a right face.
            if (Game.tileAt(bounds[0] / 15, posY / 15) >= 12) {
                facingLeft = true;
            } else if (Game.tileAt(bounds[2] / 15, posY / 15) >= 12) {
                facingLeft = false;
            }
            // && binds tighter than ||, so state != 0 guards only the left-facing test. A non-zero
            // tile just past the facing edge, 8 px below posY, puts the sprite back into walking
            // state 3.
            if (state != 0 && facingLeft && Game.tileAt(bounds[0] / 15 - 1, (posY + 8) / 15) != 0
                    || !facingLeft && Game.tileAt(bounds[2] / 15 + 1, (posY + 8) / 15) != 0) {
                setState(3);
                grounded = true;
                speedX = facingLeft ? -341 : 341;
            }
        }
        // The linked sprite is fetched by index on each use rather than stored.
        if (linkIndex != -1 && Game.spriteByIndex(linkIndex) != null
                && Game.spriteByIndex(linkIndex).kind2 == 22
                && state == 0) {
            Game.removeSprite(Game.spriteByIndex(linkIndex));
        } else if (linkIndex != -1 && Game.spriteByIndex(linkIndex) != null
                && Game.spriteByIndex(linkIndex).state == 121) {
            // Pushes this sprite out of the link. Example: with link posX 100 and width 30, a
            // left-facing sprite at 110 moves to 130, and a right-facing one at 90 moves to 85.
            int width = Game.spriteByIndex(linkIndex).bounds[2] - Game.spriteByIndex(linkIndex).bounds[0];
            if (intersects(bounds, Game.spriteByIndex(linkIndex).bounds)) {
                if (facingLeft && posX > Game.spriteByIndex(linkIndex).posX
                        && posX <= Game.spriteByIndex(linkIndex).posX + width) {
                    posX = Game.spriteByIndex(linkIndex).posX + width;
                }
                if (!facingLeft && posX < Game.spriteByIndex(linkIndex).posX
                        && posX >= Game.spriteByIndex(linkIndex).posX - width / 2) {
                    posX = Game.spriteByIndex(linkIndex).posX - width / 2;
                }
            }
            // Damage is applied on every frame of overlap with the link's hit box or the
            // projectile, and is skipped only in state 0.
            if ((intersects(bounds, Game.spriteByIndex(linkIndex).hitBox)
                    || Game.projectile != null && intersects(bounds, Game.projectile.hitBox))
                    && state != 0) {
                health -= Actor.damageTable[Game.difficulty];
                if (health <= 0) {
                    Game.playSound(14);
                    setState(0);
                    if (Game.player.mode <= 1) {
                        Game.focusTimer = 0;
                    }
                } else {
                    setState(8);
                }
            }
        }
        // Cases that return skip all post-switch work; cases that break go on to the death, touch,
        // carry, attack and rival steps.
        switch (state) {
            // Dead states: stop, release the carried object, enter mode 2, and set flag 0x80 on
            // the last frame.
            case 0:
            case 66:
            case 96:
                if (carried != null) {
                    carried = null;
                }
                speedX = 0;
                velY = 0;
                mode = 2;
                if (isLastFrame()) {
                    flags |= 0x80;
                }
                return;
            // In mode 0, a player to the right makes facingLeft true and speedX +1365, so the
            // sprite moves toward the player's side; both states get the same speed and then go to
            // state 29.
            case 1:
            case 30:
                if (mode == 0) {
                    facingLeft = Game.player.posX - posX > 0;
                }
                if (state == 30) {
                    speedX = facingLeft ? 1365 : -1365;
                } else {
                    speedX = facingLeft ? 1365 : -1365;
                }
                if (isLastFrame()) {
                    setState(29);
                }
                return;
            // Patrol states; state 3 reapplies the walking speed and resets timer to 20 on every
            // frame it lasts.
            case 2:
            case 3:
            case 102:
            case 111:
                mode = 0;
                if (state == 3) {
                    grounded = true;
                    speedX = facingLeft ? -341 : 341;
                    timer = 20;
                }
                if (grounded) {
                    int leftRange = blinkTicks;
                    int rightRange = counter;
                    // A solid tile up to three rows above the column ahead blocks the way
                    int aheadX = posX / 15 + (facingLeft ? -1 : 1);
                    boolean wallAhead = false;
                    for (int row = 1; row <= 3; row++) {
                        if (Game.tileAt(aheadX, posY / 15 - row) >= 12) {
                            wallAhead = true;
                            break;
                        }
                    }
                    // Turns at a wall, when isBlockedAhead() is false, or past the tile limits
                    // around category. Example: category 300 with leftRange 4 turns at posX 224,
                    // since (224 - 300) / 15 = -5 < -4, but not at 235, where integer division
                    // gives -4. The sprite waits in state 2 while timer counts down, then reverses
                    // in state 3.
                    if (wallAhead || !isBlockedAhead()
                            || (posX - category) / 15 < -leftRange && facingLeft
                            || (posX - category) / 15 > rightRange && !facingLeft) {
                        setState(2);
                        if (timer > 0) {
                            timer--;
                        } else {
                            timer = 20;
                            setState(3);
                            facingLeft = !facingLeft;
                        }
                    }
                }
                touchFlag = true;
                // Attack type 6 lets a player in state 17, 19, 28 or 31 mount when the player's
                // bottom is above this sprite's vertical midpoint; + binds before >>, so
                // (bounds[1] + bounds[3]) >> 1 is that midpoint.
                if (attackType == 6
                        && (Game.player.state == 19 || Game.player.state == 17
                        || Game.player.state == 31 || Game.player.state == 28)
                        && Game.player.bounds[3] < bounds[1] + bounds[3] >> 1) {
                    if (bounceCount == 0) {
                        Game.player.setState(81);
                        attackTimer2 = 0;
                        velY = 0;
                        speedX = 0;
                        Game.player.posY = bounds[1];
                        // Centres the player on the top edge and copies the pixel position into
                        // the 8-bit fixed-point fields.
                        Game.player.posX = bounds[0] + bounds[2] >> 1;
                        Game.player.fixedY = Game.player.posY << 8;
                        Game.player.fixedX = Game.player.posX << 8;
                        setState(27);
                    }
                    attackFlag = false;
                }
                if (state == 27
                        || !activated && checkCollisionWith(Game.player)
                        || Game.ally != null && checkCollisionWith(Game.ally)) {
                    mode = 1;
                }
                // The time sum is the last operand, so hitTimer only accumulates on frames where
                // all the other conditions hold.
                if ((Game.player.state == 38 || Game.player.state == 36 || Game.player.state == 37)
                        && isFacing(Game.player) && Math.abs(posX - Game.player.posX) < 100
                        && (hitTimer += Game.frameTime) > 4000L) {
                    hitTimer = 0L;
                    setState(6);
                }
                // Behind the player on the same row with the same facing: within 53 px while
                // active, spawnAt(17, ...) is called 30 px above the player's top edge; otherwise
                // the link is dropped.
                if (!isFacing(Game.player)
                        && Math.abs(posY - Game.player.posY) < 15
                        && Game.player.facingLeft == facingLeft && state != 71
                        && health > 0) {
                    if (active) {
                        if (Math.abs(posX - Game.player.posX) >= 53) {
                            dropLink();
                        } else {
                            spawnAt(17, Game.player.posX, Game.player.bounds[1] - 30);
                            if (state == 6) {
                                dropLink();
                            }
                        }
                    } else {
                        dropLink();
                    }
                } else {
                    dropLink();
                }
                // Hard difficulty with attack type 5 first waits out timer. It then picks 94 when
                // a rival with negative category is more than two tiles from the player, 104 for
                // cooldown 4, and 87 otherwise.
                if (attackType == 5 && difficulty >> 1 == 1) {
                    if (timer > 0) {
                        timer--;
                        break;
                    }
                    if (rival != null && category < 0
                            && Math.abs(rival.posX / 15 - Game.player.posX / 15) > 2) {
                        setState(94);
                        break;
                    }
                    if (attackCooldown == 4) {
                        setState(104);
                        break;
                    }
                    setState(87);
                }
                break;
            // Running: a gap two tiles ahead ends the run back in patrol, touching the player
            // picks 87, 104 or jump(), and otherwise chase() steers.
            case 4:
            case 25:
                {
                    updateRunning(true);
                    carryFlag = true;
                    touchFlag = false;
                    if (!flagN) {
                        if (state == 4) {
                            speedX = facingLeft ? -1365 : 1365;
                        } else {
                            speedX = facingLeft ? -341 : 341;
                        }
                    }
                    int tileX = posX / 15;
                    int tileY = posY / 15;
                    int x2;
                    // x2 is assigned inside the condition and reused for the tile one row lower;
                    // both reading 0 count as the gap.
                    if (Game.tileAt(x2 = facingLeft ? tileX - 2 : tileX + 2, tileY) == 0
                            && Game.tileAt(x2, tileY + 1) == 0) {
                        speedX = 0;
                        attackType = 0;
                        Game.focusTimer = 0;
                        mode = 0;
                        setState(2);
                        break;
                    }
                    if (intersects(Game.player.bounds, bounds)) {
                        timer = 3;
                        if (difficulty >> 1 == 1 && attackCooldown != 4) {
                            setState(87);
                            break;
                        }
                        if (attackCooldown == 4) {
                            setState(104);
                            break;
                        }
                        jump();
                        break;
                    }
                    chase();
                    break;
                }
            // A player carrying something that is not in state 108 drops it first.
            case 6:
                if (Game.player.carried != null && Game.player.carried.state != 108) {
                    Game.player.dropLink();
                }
                // Stays in state 6 and claims rival when neither edge column at posY holds a tile
                // of 12 or more, or when the player is less than 15 px below (any height above
                // also passes); otherwise it returns to patrol.
                if (Game.tileAt(bounds[0] / 15, posY / 15) < 12 && Game.tileAt(bounds[2] / 15, posY / 15) < 12
                        || Game.player.posY - posY < 15) {
                    rival = this;
                    carryFlag = true;
                    if (isLastFrame()) {
                        if (attackCooldown < 0) {
                            setState(94);
                        }
                        timer = 0;
                        chase();
                    }
                    break;
                }
                setState(2);
                break;
            // Moves opposite to its facing while both edge columns are under 12 in the two rows
            // above the bottom edge, then goes to state 95 on the last frame.
            case 7:
                if (Game.tileAt(bounds[0] / 15, bounds[3] / 15 - 1) < 12
                        && Game.tileAt(bounds[2] / 15, bounds[3] / 15 - 1) < 12
                        && Game.tileAt(bounds[0] / 15, bounds[3] / 15 - 2) < 12
                        && Game.tileAt(bounds[2] / 15, bounds[3] / 15 - 2) < 12
                        && !flagN) {
                    speedX = facingLeft ? 1365 : -1365;
                } else {
                    speedX = 0;
                }
                if (isLastFrame()) {
                    setState(95);
                }
                break;
            // Hurt: on the last frame the cooldown picks 26, 103 or 2, and the shared muted latch
            // is reset.
            case 8:
                mode = 1;
                if (Game.tileAt(bounds[0] / 15, bounds[3] / 15 - 1) < 12
                        && Game.tileAt(bounds[2] / 15, bounds[3] / 15 - 1) < 12) {
                    if (!muted) {
                        timer++;
                        speedX = 0;
                    } else {
                        speedX = 0;
                    }
                }
                if (isLastFrame()) {
                    carried = null;
                    if (attackCooldown >= 0 && attackCooldown != 4) {
                        setState(26);
                    } else if (attackCooldown == 4) {
                        setState(103);
                    } else {
                        setState(2);
                    }
                    muted = false;
                }
                break;
            // Wind-up states stand still and hand over to state 7 with timer 20.
            case 9:
            case 12:
            case 15:
                attackFlag = true;
                carryFlag = true;
                touchFlag = false;
                speedX = 0;
                if (isLastFrame()) {
                    setState(7);
                    timer = 20;
                }
                break;
            case 17:
            case 28:
                health = 60;
                pushPlayerAside(false);
                if (isLastFrame()) {
                    dropLink();
                    setState(6);
                }
                return;
            case 18:
                carryFlag = false;
                if (isLastFrame()) {
                    jump();
                }
                break;
            // Dying: before the last frame the method returns, so the death block runs only on the
            // frame the animation ends.
            case 22:
            case 23:
            case 24:
                touchFlag = true;
                if (isLastFrame()) {
                    dropLink();
                    dead = true;
                    if (state == 23) {
                        setState(96);
                        break;
                    }
                    if (Game.tileAt(posX / 15, posY / 15) == 19) {
                        setState(1);
                        break;
                    }
                    setState(0);
                    break;
                }
                return;
            // Holds distance near attackRange. With the player on the left and within range,
            // facingLeft becomes true and speedX +341, moving away; beyond range the facing flips
            // and the sprite walks back toward the player.
            case 26:
                updateRunning(true);
                dropLink();
                if (Game.tileAt(bounds[0] / 15, bounds[3] / 15 - 1) < 12
                        && Game.tileAt(bounds[2] / 15, bounds[3] / 15 - 1) < 12
                        && Game.tileAt(bounds[0] / 15, bounds[3] / 15 - 2) < 12
                        && Game.tileAt(bounds[2] / 15, bounds[3] / 15 - 2) < 12) {
                    if (distanceToHero < attackRange) {
                        facingLeft = Game.player.posX < posX;
                    } else {
                        facingLeft = Game.player.posX > posX;
                    }
                }
                if (!flagN) {
                    speedX = facingLeft ? 341 : -341;
                }
                carryFlag = true;
                touchFlag = false;
                if (attackType == 6) {
                    flagM = true;
                }
                chase();
                break;
            // The player is riding: each frame the sprite turns against the player's facing, sets
            // focusTimer to 60 and pins the player to its top centre.
            case 27:
                if (flagB) {
                    setState(6);
                    touchFlag = false;
                    flagB = false;
                    break;
                }
                if (facingLeft == Game.player.facingLeft) {
                    facingLeft = !facingLeft;
                }
                touchFlag = true;
                Game.focusTimer = 60;
                Game.player.velY = 0;
                Game.player.speedX = 0;
                Game.player.posY = bounds[1];
                Game.player.posX = bounds[0] + bounds[2] >> 1;
                Game.player.fixedY = Game.player.posY << 8;
                Game.player.fixedX = Game.player.posX << 8;
                break;
            // Falling: speed and gravity are reapplied each frame. A tile of 18 or more at or
            // under posY lands it one pixel below a tile boundary, e.g. posY 47 with only the tile
            // below qualifying becomes 62, then 4 * 15 + 1 = 61.
            case 29:
                carried = null;
                speedX = 0;
                accel = 1024;
                velY = 3413;
                rival = null;
                if (Game.player.mode <= 1) {
                    Game.focusTimer = 0;
                }
                if (Game.tileAt(posX / 15, posY / 15) >= 18
                        || Game.tileAt(posX / 15, posY / 15 + 1) >= 18) {
                    if (Game.tileAt(posX / 15, posY / 15) < 18
                            && Game.tileAt(posX / 15, posY / 15 + 1) >= 18) {
                        posY += 15;
                    }
                    posY = posY / 15 * 15 + 1;
                    accel = 0;
                    velY = 0;
                    speedX = 0;
                    setState(0);
                    timer = 10;
                }
                if (isBlockedAhead() || Game.tileAt(posX / 15, posY / 15) == 2) {
                    velY = 0;
                    accel = 0;
                    setState(0);
                    timer = 10;
                }
                return;
            // Pushes the partner at the same speed; when the partner loses support it gets velY
            // 2560 and is unlinked, and this sprite turns back into patrol.
            case 32:
                if (partner == null && linkIndex != -1) {
                    partner = Game.spriteByIndex(linkIndex);
                }
                partner.speedX = speedX = facingLeft ? -682 : 682;
                if (!partner.isSupported()) {
                    partner.velY = 2560;
                    setPartner(null);
                    facingLeft = !facingLeft;
                    setState(3);
                }
                break;
            // State 35 sets a speed and falls into 65; both go to state 66 on their last frame.
            case 35:
                speedX = facingLeft ? 1365 : -1365;
            case 65:
                if (isLastFrame()) {
                    Game.focusTimer = 0;
                    setState(66);
                }
                return;
            // Sets posY 8 px below the top edge's tile row, moves while the tile at posX is 5, and
            // switches to attack state 39 within 53 px of the player.
            case 37:
                posY = bounds[1] / 15 * 15 + 8;
                if (Game.tileAt(posX / 15, posY / 15) == 5) {
                    speedX = facingLeft ? -512 : 512;
                } else {
                    setState(38);
                }
                if (Math.abs(posX - Game.player.posX) < 53) {
                    setState(39);
                }
                return;
            // timer-- < 0 compares the old value, so a timer of 0 takes two frames before state
            // 39.
            case 38:
                pushPlayerAside(false);
                if (partner == null && linkIndex != -1 && (flags & 0x10) != 0) {
                    setPartner(Game.spriteByIndex(linkIndex));
                }
                snapToGrid();
                if (!tryGrab() && !hitByPlayer()) {
                    if (timer-- < 0 && canAttackPlayer()) {
                        setState(39);
                    }
                }
                return;
            // Event 4 is sent to the player on every frame the hit box overlaps the player, not
            // once per attack.
            case 39:
                pushPlayerAside(false);
                snapToGrid();
                if (!tryGrab() && !hitByPlayer()) {
                    if (isLastFrame()) {
                        timer = 15;
                        setState(38);
                    }
                    if (intersects(hitBox, Game.player.bounds)) {
                        Game.player.handleEvent(4, 0, 0, this);
                    }
                }
                return;
            // On the last frame, no health left sends the sprite into the fall and unlinks the
            // partner; otherwise it returns to state 38.
            case 40:
                snapToGrid();
                if (isLastFrame()) {
                    if (health <= 0) {
                        setState(29);
                        setPartner(null);
                        return;
                    }
                    setState(38);
                }
                return;
            case 41:
                if (isLastFrame()) {
                    setState(29);
                }
                return;
            // Faces the player, and within 46 px sideways and 15 px vertically with active set
            // calls spawnAt(17, ...). A press of key mask 65568 sends the player event 6 with code
            // 148 at 13 px on the player's side and moves this sprite to state 92. An overlapping
            // projectile is removed.
            case 71:
                {
                    disabled = false;
                    dropLink();
                    if (!isFacing(Game.player)) {
                        facingLeft = !facingLeft;
                    }
                    int dx = Game.player.posX - posX;
                    if (Math.abs(Game.player.posX - posX) <= 46) {
                        if (active && Math.abs(Game.player.posY - posY) <= 15) {
                            if (Game.player.carried != null && !isFacing(Game.player)) {
                                Game.player.dropLink();
                            }
                            spawnAt(17, Game.player.posX, Game.player.bounds[1] - 30);
                            if (Game.keyPressed(65568)) {
                                dropLink();
                                Game.playSound(14);
                                Game.player.handleEvent(6, 148, dx < 0 ? posX - 13 : posX + 13, this);
                                Game.player.dropLink();
                                setState(92);
                                Game.player.facingLeft = posX < Game.player.posX;
                            }
                        }
                    }
                    if (Game.projectile != null && intersects(Game.projectile.bounds, bounds)) {
                        Game.removeSprite(Game.projectile);
                        Game.projectile = null;
                    }
                    break;
                }
            // Attack states: an armed flagM fires one missile once checkCollision() holds. The
            // last frame picks 26, 110 on hard, 103 or 2, and sets timer 25; with cooldown 4 a
            // projectile is also deflected unless disabled.
            case 87:
            case 94:
            case 104:
                carryFlag = true;
                touchFlag = true;
                if (flagM && checkCollision()) {
                    spawnMissile();
                    flagM = false;
                    Game.playSound(21);
                }
                if (isLastFrame()) {
                    if (attackCooldown >= 0 && attackCooldown != 4) {
                        setState(26);
                    } else if (difficulty >> 1 == 1 && attackCooldown != 4) {
                        setState(110);
                    } else if (attackCooldown == 4) {
                        setState(103);
                    } else {
                        setState(2);
                    }
                    timer = 25;
                }
                if (Game.projectile != null && intersects(bounds, Game.projectile.hitBox) && attackCooldown == 4) {
                    if (!disabled) {
                        Game.playSound(20);
                        Game.removeSprite(Game.projectile);
                        Game.projectile = null;
                    }
                }
                break;
            // Held: sets paused and is placed 20 px in front of and 20 px above the player. When
            // the tile beside an edge is 20 and the key mask checked for that side is down or
            // pressed, the player's speed is zeroed.
            case 92:
                paused = true;
                carryFlag = false;
                touchFlag = false;
                if (!isFacing(Game.player)) {
                    facingLeft = !facingLeft;
                }
                if (!Game.player.facingLeft) {
                    posX = Game.player.posX + 20;
                } else {
                    posX = Game.player.posX - 20;
                }
                posY = Game.player.posY - 20;
                if (Game.tileAt(bounds[0] / 15 - 1, posY / 15) == 20 && (Game.keyDown(4112) || Game.keyPressed(4112))
                        || Game.tileAt(bounds[2] / 15 + 1, posY / 15) == 20 && (Game.keyDown(8256) || Game.keyPressed(8256))) {
                    Game.player.speedX = 0;
                }
                if (isLastFrame()) {
                    setState(92);
                }
                break;
            // On the last frame, unless paused, both states end dead; state 100 first faces left
            // and switches to 93 but still goes on to mode 2 and dead.
            case 93:
            case 100:
                carryFlag = false;
                touchFlag = false;
                if (isLastFrame()) {
                    if (paused) {
                        setState(92);
                        break;
                    }
                    if (state == 100) {
                        facingLeft = true;
                        setState(93);
                    }
                    mode = 2;
                    dead = true;
                    rival = null;
                }
                break;
            // State 103 clears Game.projectileHit on its last frame, then shares the 95/110 wait.
            case 103:
                if (isLastFrame()) {
                    Game.projectileHit = false;
                }
            case 95:
            case 110:
                touchFlag = true;
                carryFlag = true;
                flagM = true;
                // After the wait, easy difficulties (difficulty >> 1 == 0) only chase; harder ones
                // pick 87, 104 or 94, or stay in the state when none match.
                if (timer-- < 0) {
                    if (difficulty >> 1 == 0) {
                        chase();
                        break;
                    }
                    if (attackCooldown >= 0 && attackCooldown != 4) {
                        setState(87);
                    } else if (attackCooldown == 4 && attackType != 0) {
                        setState(104);
                    } else if (attackCooldown < 0
                            && Math.abs(posX / 15 - Game.player.posX / 15) > 2) {
                        setState(94);
                    }
                }
                if (Game.projectile != null && intersects(bounds, Game.projectile.hitBox) && attackCooldown == 4) {
                    if (!disabled) {
                        Game.playSound(20);
                        Game.removeSprite(Game.projectile);
                        Game.projectileHit = true;
                        Game.projectile = null;
                    }
                }
                break;
            // attackTimer2 is static, so sprites in state 101 at the same time advance it
            // together.
            case 101:
                attackTimer2++;
                dropLink();
                if (attackTimer2 > 20) {
                    setState(17);
                    Game.player.dropLink();
                    attackTimer2 = 0;
                    break;
                }
                if (Math.abs(Game.player.posX - posX) <= 46) {
                    if (active && Math.abs(Game.player.posY - posY) <= 15) {
                        if (Game.player.carried != null && !isFacing(Game.player)) {
                            Game.player.dropLink();
                        }
                        spawnAt(17, Game.player.posX, Game.player.bounds[1] - 30);
                        // The press kills this sprite: health 0, player event 6 with code 82, and
                        // state 24 plays the death.
                        if (Game.keyPressed(65568)) {
                            health = 0;
                            dropLink();
                            Game.playSound(22);
                            Game.player.facingLeft = posX < Game.player.posX;
                            Game.player.handleEvent(6, 82, posX, this);
                            Game.player.dropLink();
                            setState(24);
                            attackTimer2 = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }
        if (prevAction == 8) {
            carried = null;
        }
        // hasTargetOnLine() or a tile 2 under the sprite kills it once; the state 22 and dead
        // checks stop it from repeating.
        if ((hasTargetOnLine() || Game.tileAt(posX / 15, posY / 15 + 1) == 2) && state != 22 && !dead) {
            health = 0;
            dead = true;
            setState(22);
        }
        // Death block: clears busy, drops an effect chosen by attackCooldown (1, 3, or 5 when
        // lifeTimer is 0), releases rival and disabled, then returns before attack and rival
        // selection.
        if (dead) {
            if (busy) {
                busy = false;
                Game.refreshHud();
            }
            lifeTimer = baseFlag & Game.progressMask;
            hasPowerup = false;
            if (attackCooldown == 1) {
                spawnEffect(3, 3, 10, 100);
                spawned.category = -1;
            } else if (attackCooldown == 3) {
                spawnEffect(3, 3, 12, 100);
                spawned.category = -1;
            } else if (attackCooldown == 5 && lifeTimer == 0) {
                spawnEffect(3, 3, 41, 100);
                spawned.category = -1;
                spawned.baseFlag = baseFlag;
            }
            rival = null;
            disabled = false;
            if (Game.player.mode <= 1) {
                Game.focusTimer = 0;
            }
            return;
        }
        // Short-circuit: handleCarry() is tried only when the touch check is off or fails; either
        // success sets the player's health to 3 and ends the update.
        if (touchFlag && handleSpecialTouch() || carryFlag && handleCarry()) {
            Game.player.health = 3;
            return;
        }
        if (attackFlag) {
            attack();
        }
        // Event 32 goes to a player in a mode above 2 when canAttackPlayer() holds, or to a player
        // in mode 0 or 1 who faces this sprite while attackType is non-zero.
        if (mode == 0) {
            flags &= ~0x10;
            if (Game.player.mode > 2 && canAttackPlayer()) {
                Game.player.handleEvent(32, 0, 0, this);
            }
        } else {
            flags |= 0x10;
            if (Game.player.mode <= 1 && Game.player.isFacing(this) && attackType != 0) {
                Game.player.handleEvent(32, 0, 0, this);
            }
        }
        pushPlayerAside(false);
        // While blocked by the player, focusTimer decays toward 1: 60 becomes 3, then 2, then 1,
        // and stays there.
        if (blockedBy(Game.player) && Game.player.mode <= 1) {
            if (Game.focusTimer > 3) {
                Game.focusTimer = 3;
            } else if (Game.focusTimer > 1) {
                Game.focusTimer--;
            }
        }
        // An on-screen sprite becomes rival unless another rival exists and this sprite's cooldown
        // is negative; on screen means a 15 px side margin, with the bottom allowed 5 px past the
        // viewport. Off screen it never takes the role.
        if (rival == null && mode != 2 || rival != null && rival.kind2 == 9) {
            if (bounds[0] - 15 - Game.viewport[0] >= 0 && Game.viewport[2] - (bounds[2] + 15) >= 0
                    && bounds[1] - Game.viewport[1] >= 0 && Game.viewport[3] - (bounds[3] - 5) >= 0) {
                if (rival != null && rival != this && attackCooldown < 0) {
                    return;
                }
                rival = this;
            } else {
                if (rival != null) {
                    return;
                }
                rival = null;
            }
        }
        // Drops the role when the player's tile row plus one is above this sprite's row: a player
        // at posY 30 (row 2) and a sprite at posY 60 (row 4) give 3 < 4, which clears it.
        if (rival == this && Game.player.posY / 15 + 1 < posY / 15) {
            rival = null;
            Game.focusTimer = 0;
        }
    }
}
