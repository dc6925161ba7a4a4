/**
 * Runs the per-frame behaviour of one game actor against the shared `Game.player`. `update()`
 * drives an enemy through numbered states: it approaches, attacks, backs off after repeated
 * exchanges, gets hit and dies. `interact()` treats the actor by `category` as a selectable point,
 * an entry point or a camera limit. `chase()` and `attack()` hold a second set of pursuit and
 * strike rules that also end in `setState`. Many counters are static (`poolSize`, `poolUsed`,
 * `idleTime`, `lastFallX`, `rival`, `attackRange`), so every instance reads and advances the same
 * values. The player's fields are written directly (`speedX`, `posX`), and the engine's limits and
 * alert timer are set the same way.
 */
public final class Sprite implements Actor {
    public int fixedX;
    public int flags;

    /**
     * Read in states 3 and 14 to pick the follow-up state; it starts at -1, which matches neither
     * 5 nor 2.
     */
    private int prevAction = -1;
    public int state = -1;

    public int bounds[];
    public int hitBox[];
    public Sprite carried;
    public Sprite partner;
    public int speedX;
    public int velY;
    public int posX;
    public int posY;
    public int angle;
    public int attackDelay2 = 10;
    public boolean facingLeft;
    public int kind2;
    private int idleTimer;
    public int timer2;
    public int mode;
    private int attackType;
    public int health;
    private boolean grounded = false;
    public int timer;
    private int attackTimer;
    public int counter;
    public int category;
    private int attackCooldown;
    private int fieldRef;
    public static int ammo[];
    public static Sprite leader;
    public static Sprite spawned;
    public static Sprite rival;
    public static int ammo2 = 30;
    private int difficulty;
    public static boolean active;
    private int frameCounter = 0;
    private static boolean hasPowerup = false;
    private static boolean blocked = false;
    public static boolean busy = false;
    public static int clipAmmo = 6;
    public static Sprite cachedPlayer;
    /**
     * Counts finished state 4/11 cycles made near the player; the sum is shared by all instances,
     * and at 3 the current actor retreats into state 2.
     */
    private static int poolSize = 0;
    /**
     * X position recorded when the retreat (state 2) starts; state 2 ends once the actor is more
     * than one 15-pixel tile away from it.
     */
    private static int lastFallX = 0;
    /**
     * Milliseconds summed from `Game.frameTime` in states 3 and 5, and shared across instances; it
     * is reset to 0 on reaching 1500.
     */
    private static int poolUsed = 0;
    private static int idleTime = 0;
    private int distanceToHero = 0;
    /**
     * Set by `chase()` to 105 or 45 before it is compared with `distanceToHero`.
     */
    private static int attackRange;
    private static boolean muted;
    public static int[] valueTable;

    private void update() {
        // Bit 16 is the same bit that `chase()` sets on pursuit and clears when it gives up.
        if (checkCollision()) {
            flags |= 16;
        }
        // Flags whether body contact with the player is processed after the switch; states 3, 7
        // and 14 clear it.
        int contactActive = 1;
        getBounds();
        if (Math.abs(posY - Game.player.posY) < 15) {
            rival = this;
        }
        if (rival == this) {
            busy = false;
        }
        // Horizontal distance in whole 15-pixel tiles, so 0 means closer than 15 pixels. For
        // example, dx=29 gives 1 and dx=14 gives 0.
        attackType = Math.abs(Game.player.posX - posX) / 15;
        distanceToHero = Math.abs(posX - Game.player.posX);
        // Vertical distance in whole tiles must also be 0, so the player must be within 14 pixels
        // vertically. State 2 (retreat) never raises the flag.
        if (Game.player.isFacing(this) && distanceToHero <= 60 && Math.abs(posY - Game.player.posY) / 15 == 0 && mode != 2) {
            hasPowerup = true;
        } else if (distanceToHero > 60 || !Game.player.isFacing(this)) {
            hasPowerup = false;
        }
        if (Game.player.isFacing(this) && intersects(Game.player.bounds, bounds)) {
            blocked = true;
            Game.player.speedX = 0;
        } else {
            blocked = false;
        }
        // A projectile that hits is consumed at once, so it damages only this actor. The damage
        // comes from `Actor.damageTable`, indexed by the current `Game.damageLevel`.
        if (Game.projectile != null && intersects(bounds, Game.projectile.hitBox)) {
            Game.projectile = null;
            health = health - Actor.damageTable[Game.damageLevel];
            if (health <= 0) {
                setState(7);
            }
        }
        switch (state) {
            case 0:
                if (Math.abs(Game.player.posY - posY) <= 15) {
                    setState(1);
                }
                break;
            case 1: {
                contactActive = 1;
                if (!isFacing(Game.player)) {
                    facingLeft = !facingLeft;
                }
                // Within 14 pixels the actor stops and picks state 4 or 11 at random, using an
                // even or odd roll from `Game.random(10)`.
                if (attackType <= 0) {
                    speedX = 0;
                    if (Game.random(10) % 2 == 0) {
                        setState(4);
                    } else {
                        setState(11);
                    }
                } else {
                    speedX = facingLeft ? -1024 : 1024;
                }
                // Tile coordinates use 15-pixel cells and look one row above the feet. For
                // example, posX=47 and posY=60 give tile (3, 3).
                int tileX = posX / 15;
                int tileY = (posY / 15) - 1;
                // stop walking at the tile in front
                if (Game.tileAt(facingLeft ? tileX - 1 : tileX + 1, tileY) == 20) {
                    speedX = 0;
                    setState(4);
                }
                break;
            }
            case 2: {
                // Moves opposite to the facing direction, so the actor backs away at the same
                // speed it walks with.
                speedX = facingLeft ? 1024 : -1024;
                int tileX = posX / 15;
                int tileY = (posY / 15) - 1;
                // Any non-zero tile behind the actor ends the retreat; this is a stricter test
                // than state 1, which stops only on tile 20.
                if (Game.tileAt(facingLeft ? tileX + 1 : tileX - 1, tileY) != 0) {
                    Game.playSound(21);
                    speedX = 0;
                    setState(12);
                }
                // The retreat also ends on an animation end once it has covered more than one
                // tile. For example, lastFallX=100 and posX=131 give 31/15=2.
                if (isLastFrame() && Math.abs(lastFallX - posX) / 15 > 1) {
                    Game.playSound(21);
                    speedX = 0;
                    lastFallX = 0;
                    setState(12);
                }
                break;
            }
            case 3:
                contactActive = 0;
                if (isLastFrame()) {
                    // After a stagger, a previous state of 5 resumes that state until the shared
                    // `poolUsed` total reaches 1500 ms, then falls back to state 4; any other
                    // previous state goes to state 11.
                    if (prevAction == 5) {
                        poolUsed = (int) (poolUsed + Game.frameTime);
                        if (poolUsed >= 1500) {
                            poolUsed = 0;
                            setState(4);
                            break;
                        }
                        setState(prevAction);
                        break;
                    }
                    setState(11);
                }
                break;
            case 4:
            case 11:
                contactActive = 1;
                speedX = 0;
                if (isLastFrame()) {
                    // Each completed attack animation counts toward the three-cycle retreat test
                    // after the switch. A cycle ends early by walking (state 1) if the player is
                    // more than one tile away.
                    poolSize++;
                    if (Math.abs(Game.player.posX - posX) / 15 > 1) {
                        setState(1);
                        break;
                    }
                    speedX = 0;
                    if (!isFacing(Game.player)) {
                        facingLeft = !facingLeft;
                    }
                    if (Game.random(10) % 2 == 0) {
                        setState(4);
                        break;
                    }
                    setState(11);
                }
                break;
            case 5:
                speedX = 0;
                poolUsed = (int) (poolUsed + Game.frameTime);
                // The timer keeps accumulating on every frame, but the state changes only when an
                // animation end coincides with 1500 ms or more.
                if (isLastFrame() && poolUsed >= 1500) {
                    poolUsed = 0;
                    setState(1);
                }
                break;
            case 7:
                contactActive = 0;
                if (isLastFrame()) {
                    // Bit 64 is set only when the death animation finishes. The score is added on
                    // that same frame, and the `rival` slot is released.
                    flags |= 64;
                    Game.addScore(15);
                    rival = null;
                }
                break;
            case 8:
                // Fires through `spawnMissile()` on each frame of this state. After at least 2500
                // ms, the next animation end moves to state 10, then 5.
                idleTime = (int) (idleTime + Game.frameTime);
                spawnMissile();
                if (isLastFrame() && idleTime > 2500) {
                    idleTime = 0;
                    setState(10);
                }
                break;
            case 10:
                speedX = 0;
                if (isLastFrame()) {
                    setState(5);
                }
                break;
            case 12:
                if (isLastFrame()) {
                    Game.playSound(21);
                    setState(8);
                }
                break;
            case 14:
                contactActive = 0;
                if (isLastFrame()) {
                    speedX = 0;
                    // Recovers into the retreat-end state 12 if it was knocked down while
                    // retreating; otherwise it goes back to attacking with state 4.
                    if (prevAction == 2) {
                        Game.playSound(21);
                        setState(12);
                        break;
                    }
                    setState(4);
                }
                break;
            default:
                break;
        }

        // This runs after the switch, so the third cycle is overridden by the retreat on the same
        // frame. The actor turns to face the player first, because state 2 moves away from where
        // it faces.
        if (poolSize >= 3) {
            poolSize = 0;
            lastFallX = posX;
            if (!isFacing(Game.player)) {
                facingLeft = !facingLeft;
            }
            setState(2);
        }

        if (contactActive != 0) {
            // The actor's strike box touching the player takes priority over the player's strike
            // box touching the actor; only one of the two is handled per frame.
            if (intersects(hitBox, Game.player.bounds)) {
                Game.player.handleEvent(4, 0, 0, this);
                if (!muted) {
                    Game.playSound(13);
                }
            } else if (intersects(Game.player.hitBox, bounds)) {
                // Player hits deal damage only while the actor is in state 5. In most other states
                // the actor just switches to attacking (state 4); states 4, 11, 12, 8 and 10
                // ignore the hit.
                if (state == 5) {
                    health = health - Actor.damageTable[Game.damageLevel];
                    if (health <= 0) {
                        setState(7);
                        if (!muted) {
                            Game.playSound(13);
                        }
                    } else {
                        speedX = 0;
                        setState(3);
                        if (!muted) {
                            Game.playSound(13);
                        }
                    }
                } else if (state != 4 && state != 11 && state != 12 && state != 8 && state != 10) {
                    if (!muted) {
                        Game.playSound(13);
                    }
                    setState(4);
                }
            }
        }
        pushPlayerAside(true);
    }

    private void interact() {
        // A limit this actor set earlier is cleared at the start of every call and set again below
        // only while the actor stays in view and touches the player. For example, leftLimit 300
        // from bounds[0]=300 drops to 0 and then returns to 300.
        if (category == 10 && bounds[0] == Game.leftLimit) {
            Game.leftLimit = 0;
        }
        if (category == 11 && bounds[2] == Game.rightLimit) {
            Game.rightLimit = 0;
        }
        if (category == 12 && bounds[1] == Game.topLimit) {
            Game.topLimit = 0;
        }
        if (category == 13 && bounds[3] == Game.bottomLimit) {
            Game.bottomLimit = 0;
        }
        // Actors outside the view rectangle do nothing further, although they still clear their
        // limits above.
        if (!intersects(bounds, Game.viewBounds)) {
            return;
        }
        Sprite player = Game.player;
        // Category 1 reacts only to its `hitBox`, not its `bounds`, so nothing happens until the
        // player enters that box.
        if (category == 1 && !intersects(player.bounds, hitBox)) {
            return;
        }
        switch (category) {
            case 0:
            case 2:
                if (intersects(player.bounds, bounds) && player.state != 55) {
                    Game.select(this);
                } else if (Game.selected != null && !intersects(player.bounds, Game.selected.bounds)) {
                    Game.deselect();
                }
                // Entry happens when the player overlaps the actor and `isFinished` accepts the
                // actor that the selected actor's `attackCooldown` refers to (found through
                // `Game.findActor`).
                if (intersects(player.bounds, bounds) && Game.selected != null
                        && isFinished(Game.findActor(Game.selected.attackCooldown))) {
                    Game.deselect();
                    Game.enter(this);
                    return;
                }
                break;
            case 1:
                if (Game.selected == null && intersects(player.bounds, hitBox)) {
                    Game.select(this);
                }
                if (Game.selected != null && isFinished(Game.findActor(Game.selected.attackCooldown))) {
                    Game.deselect();
                    Game.enter(this);
                    return;
                }
                break;
            case 3:
                if (intersects(player.bounds, bounds)) {
                    // Offsets the spawn position by how far the hit box's right and bottom edges
                    // sit from the actor. For example, hitBox[2]=130, posX=100 and
                    // spawnPoint.posX=400 give spawnX 370; a zero offset leaves the coordinate
                    // unchanged.
                    if (hitBox[2] - posX != 0) {
                        Game.spawnX = Game.spawnPoint.posX - (hitBox[2] - posX);
                    }
                    if (hitBox[3] - posY != 0) {
                        Game.spawnY = Game.spawnPoint.posY - (hitBox[3] - posY);
                    }
                    Game.enter(this);
                    return;
                }
                break;
            case 10:
                if (intersects(bounds, Game.viewBounds) && intersects(hitBox, player.bounds)) {
                    Game.leftLimit = bounds[0];
                    // Holds the player 15 pixels inside the left limit while they press toward it.
                    // That means facing left outside state 7, or facing right in state 7;
                    // `idleTimer` must equal 1.
                    if (idleTimer == 1 && Game.player.posX <= Game.leftLimit + 15
                            && (Game.player.facingLeft && Game.player.state != 7 || !Game.player.facingLeft && Game.player.state == 7)) {
                        Game.player.speedX = 0;
                        Game.player.posX = Game.leftLimit + 15;
                        return;
                    }
                }
                break;
            case 11:
                if (intersects(bounds, Game.viewBounds) && intersects(hitBox, player.bounds)) {
                    Game.rightLimit = bounds[2];
                    if (idleTimer == 1 && Game.player.posX >= Game.rightLimit - 15 && !Game.player.facingLeft) {
                        Game.player.speedX = 0;
                        Game.player.posX = Game.rightLimit - 15;
                        return;
                    }
                }
                break;
            case 12:
                if (intersects(bounds, Game.viewBounds) && intersects(hitBox, player.bounds)) {
                    Game.topLimit = bounds[1];
                    return;
                }
                break;
            case 13:
                if (intersects(bounds, Game.viewBounds) && intersects(hitBox, player.bounds)) {
                    Game.bottomLimit = bounds[3];
                }
                break;
            default:
                break;
        }
    }

    /**
     * A missing actor counts as finished, so a selection that points at no actor passes at once;
     * otherwise kind2 must be 9 and the state 0.
     */
    private static boolean isFinished(Sprite sprite) {
        if (sprite == null) {
            return true;
        }
        if (sprite.kind2 == 9 && sprite.state == 0) {
            return true;
        }
        return false;
    }

    private boolean isOnSpecialTile() {
        // Checks the tile that contains the actor's own position, with no row offset, unlike the
        // movement checks.
        if (Game.tileAt(posX / 15, posY / 15) == 2) {
            return true;
        }
        return false;
    }

    private boolean isBlockedAhead() {
        // Tile values of 12 and above in the neighbouring cell on the facing side count as
        // blocking.
        if (Game.tileAt(posX / 15 + (facingLeft ? -1 : 1), posY / 15) >= 12) {
            return true;
        }
        return false;
    }

    private boolean isFacing(Sprite sprite) {
        // True when the target is on the side the actor faces. For example, target x=100, self
        // x=200 and facingLeft=true compare true==true. At equal x the left-of test is false, so
        // it is true only when facing right.
        if (sprite.posX < posX == facingLeft) {
            return true;
        }
        return false;
    }

    private void attack() {
        // A strike lands only on frame 0 of states 12 or 15, with a hit box of non-zero width that
        // overlaps the player.
        if ((state == 12 || state == 15) && frameCounter == 0 && hitBox[0] != hitBox[2] && intersects(Game.player.bounds, hitBox)) {
            if (state == 9 && frameCounter == 0) {
                setTimer(3);
            }
            // Player states 31 and 17 receive event 20, and state 81 routes to `applyDamage`;
            // every other state takes event 4 and draws one from `ammo2`, which stops at 0.
            if (Game.player.state == 31 || Game.player.state == 17) {
                Game.player.handleEvent(20, attackTimer, 0, this);
                return;
            }
            if (Game.player.state == 81) {
                applyDamage(this);
                return;
            }
            Game.playSound(18);
            Game.player.handleEvent(4, attackTimer, 0, this);
            if (ammo2 > 0) {
                ammo2--;
            }
        }
    }

    private void chase() {
        // `difficulty >> 1 == 1` holds for difficulty 2 or 3; those levels use the longer range
        // and different states throughout this method.
        if (difficulty >> 1 == 1) {
            attackRange = 105;
        } else {
            attackRange = 45;
        }
        flags |= 16;
        Game.alertTimer = 60;
        facingLeft = Game.player.posX < posX;
        int deltaX = Math.abs(Game.player.posX - posX);
        int deltaY = Math.abs(Game.player.posY - posY);
        // In the closest distance band, the player counts as out of reach when more than 266
        // pixels away horizontally or 15 or more pixels away vertically.
        if (attackType == 0 && (deltaX > 266 || deltaY > 34 || Math.abs(Game.player.posY - posY) >= 15)) {
            // player out of reach: give up the chase
            if (Math.abs(Game.player.posY - posY) >= 15 && difficulty >> 1 != 1) {
                flags &= ~16;
                Game.alertTimer = 0;
                mode = 0;
                if (grounded) {
                    setState(3);
                } else {
                    setState(2);
                }
                grounded = false;
                return;
            }
            // `timer` counts calls: at 0 it reloads to 60 and may start state 26; otherwise it
            // counts down and drops the pursuit if `checkCollision()` fails.
            if (timer == 0) {
                timer = 60;
                if (attackCooldown >= 0) {
                    setState(26);
                    return;
                }
            } else {
                timer--;
                if (!checkCollision()) {
                    flags &= ~16;
                    Game.alertTimer = 0;
                    mode = 0;
                    if (grounded) {
                        setState(3);
                    } else {
                        setState(111);
                    }
                    grounded = false;
                    return;
                }
            }
        } else if (attackType == 6) {
            // The shift binds tighter than the comparison, so this compares the vertical gap with
            // half the actor's width. For example, a width of 30 needs a gap over 15.
            if (distanceToHero >= attackRange && (active || Game.player.posY - posY > bounds[2] - bounds[0] >> 1)) {
                if (Game.player.posY - posY <= bounds[2] - bounds[0] >> 1 || difficulty >> 1 != 1) {
                    if (difficulty >> 1 == 1) {
                        setState(87);
                        return;
                    }
                    jump();
                    return;
                }
                if (timer-- <= 0) {
                    setState(94);
                    return;
                }
                if (attackCooldown >= 0 && attackCooldown != 4) {
                    setState(26);
                    return;
                }
            } else {
                if (timer-- <= 0) {
                    if (difficulty >> 1 == 1 && attackCooldown != 4) {
                        setState(87);
                        return;
                    }
                    if (attackCooldown == 4) {
                        setState(104);
                        return;
                    }
                    jump();
                    return;
                }
                if (attackCooldown >= 0 && attackCooldown != 4) {
                    setState(26);
                    return;
                }
            }
        } else if (attackType == 5) {
            // Forces `attackTimer` to at least 1 after each call. For example, -3 becomes 1 while
            // 2 becomes 3; `attack()` later passes it to the player's event.
            if (attackTimer++ <= 0) {
                attackTimer = 1;
            }
            // This band uses a strict `< 0`, so it runs one more call before acting than the `<=
            // 0` tests in the other bands.
            if (timer-- < 0) {
                if (difficulty >> 1 == 1) {
                    if (attackCooldown != 4) {
                        setState(87);
                        return;
                    }
                    setState(104);
                    return;
                }
                jump();
                return;
            }
            if (attackCooldown >= 0 && difficulty >> 1 != 1 && attackCooldown != 4) {
                setState(26);
                return;
            }
            if (difficulty >> 1 == 1 && attackCooldown == 4) {
                setState(103);
                return;
            }
            if (difficulty >> 1 == 1 && attackCooldown >= 0) {
                setState(110);
                return;
            }
        } else if (attackType == 2) {
            // With the countdown spent, a non-negative category returns the actor to attacking
            // state 4.
            if (timer-- <= 0 && category >= 0) {
                setState(4);
                return;
            }
        } else if (attackType == 1) {
            setState(4);
        }
    }

    private void jump() {
        // Leaps toward the facing side faster than the 1024 used for walking, and enters state 15,
        // one of the two states in which `attack()` can strike.
        speedX = facingLeft ? -1365 : 1365;
        setState(15);
    }
}
