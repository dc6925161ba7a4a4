/*
 * Runs one frame of behaviour for a game actor and sorts its types of flags for tiles. update3
 * first moves the sprite in 8.8 fixed point, then switches on kind2 to run that kind's rules
 * against Game.player, the rival and the level. The kinds cover checkpoint saving, blocking
 * obstacles, pickups, doors, event triggers, swinging, hazards and the player's shot and bomb.
 * Many static fields (blocked, hasPowerup, grabber, rival, the ammo banks) are shared by every
 * Sprite, so one sprite's update can change what another sees later in the same frame. After the
 * switch, every path refreshes stale bounds, copies facingLeft into bit 0 of flags and may release
 * the scroll limits.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite implements Actor {

    /**
     * Horizontal position in 8.8 fixed point, where 256 units are one pixel; posX holds its
     * integer part after each update.
     */
    public int fixedX;
    /**
     * Vertical position in 8.8 fixed point; posY is fixedY >> 8 after each update.
     */
    private int fixedY;
    /**
     * Bit 0 is rewritten every update to match facingLeft; bit 0x40 is set on the player by doors,
     * and the value 128 makes a pickup ignore the player.
     */
    public int flags;
    private int prevAction = -1;
    private int linkedTarget = -1;
    /**
     * Current animation or behaviour state; its meaning depends on kind2, and it starts at -1
     * until setState is called.
     */
    public int state = -1;
    public int frame;
    private int timer;
    /**
     * Collision rectangle used for body overlap tests; bounds[2] - bounds[0] is used as its width
     * and bounds[1] as the top edge for spawning markers above it.
     */
    public int[] bounds;
    /**
     * Second rectangle used for attack or reach tests, separate from bounds; several cases spawn a
     * marker 30 pixels above hitBox[1].
     */
    public int[] hitBox;
    public int[] boundsExtra;

    /**
     * Only animFrames[1] is read here: when a swing releases a player of subType 4, a non-zero
     * value makes the player face left.
     */
    private int[] animFrames;

    /**
     * When set, update3 calls getBounds after the kind2 switch so bounds and hitBox match the new
     * position.
     */
    private boolean boundsStale;

    public Animation anim;

    /**
     * Sprite linked to this one; when it is non-null, several states call dropLink to detach it
     * before doing anything else.
     */
    public Sprite carried;
    /**
     * In door states, a door whose attackCooldown is not -1 switches to state 18 when this partner
     * is a kind2 4 sprite in state 39.
     */
    public Sprite partner;
    /**
     * Horizontal velocity in 8.8 units per frame, added to fixedX each update; 2048 is 8 pixels
     * per frame.
     */
    public int speedX;
    /**
     * Vertical velocity in 8.8 units per frame; negative values move up, so -2560 is a jump of 10
     * pixels per frame.
     */
    public int velY;
    /**
     * One-frame addition to velY; update3 applies it once and then resets it to zero.
     */
    private int accel;

    /**
     * Pixel x position; code may write it directly and the next update3 folds that change back
     * into fixedX.
     */
    public int posX;

    public int posY;

    public int angle;

    /**
     * Facing direction; update3 copies it into bit 0 of flags at the end of every call.
     */
    public boolean facingLeft;
    /**
     * Written to the save data as a short when a checkpoint is touched.
     */
    public int kind;
    /**
     * Selects the behaviour branch in update3; kinds not listed there, including 1, only move and
     * refresh flags.
     */
    public int kind2;
    /**
     * Bits ORed into Game.collectedFlags when a state 41 pickup is collected.
     */
    private int baseFlag = 0;
    /**
     * For the player, mode 2 is required to use doors and the marker in pickup state 7; a swing
     * release sets it back to 0.
     */
    public int mode;

    /**
     * Holds the sign of swingAngle, 1 or -1, so a swing can spot when it passes the centre.
     */
    private int attackType;

    /**
     * Hit points for breakable obstacles; each hit takes 30, and it is clamped at 0 when it runs
     * out.
     */
    public int health;

    /**
     * General counter: milliseconds in timed traps, frames for shots in states 156 and 157.
     */
    public int timer2;

    private int blinkTicks;

    public int counter;

    /**
     * Index passed to Game.getSprite for a linked sprite; -1 means there is no link, and doors
     * with no link and attackCooldown -1 do nothing.
     */
    public int linkIndex;

    /**
     * In door states, -1 is a marker value checked together with linkIndex and partner, not a
     * countdown.
     */
    private int attackCooldown;

    /**
     * Variant selector: item kind for state 14 obstacles, event id for triggers, and release style
     * for swings.
     */
    private int subType;

    /**
     * Index of a flag sprite, passed to Game.getSprite, that is switched to states 20 and 23 when
     * this obstacle opens or breaks.
     */
    private int flagIndex;

    /**
     * Read only for ammo[1], which must be above zero before a subType -1 trigger changes the game
     * state.
     */
    public static int[] ammo;

    /**
     * Set to the climbable sprite the player last grabbed; a non-null value lets doors and facing
     * triggers work when active is false.
     */
    public static Sprite grabber;

    public static Sprite heldSprite;

    /**
     * The rival actor, if one is present; obstacle cases set or clear its flagN and check its
     * bounds.
     */
    public static Sprite rival;

    /**
     * Gates the keyed attack on state 35 obstacles; it is cleared when one breaks.
     */
    private static boolean paused = false;

    /**
     * True while the player's bounds overlap a state 0 obstacle's hitBox and the player faces it.
     */
    private static boolean rivalNear = false;

    /**
     * True while a state 27 obstacle shows its marker to the player.
     */
    private static boolean guardHeld = false;

    public int kills;

    public static boolean active;

    public static Graphics g;

    /**
     * Shared flag for whether the player is near an interactive obstacle; pickups, breakables and
     * the rival's distance all write it.
     */
    private static boolean hasPowerup = false;

    /**
     * Shared blocking flag; Game.player.blocked names this same static field through an instance,
     * so every write reaches every sprite.
     */
    private static boolean blocked = false;

    /**
     * Written together with blocked by state 0 obstacles: true when the player is not stopped by
     * the obstacle.
     */
    private static boolean airborne2;

    public static boolean busy = false;

    /**
     * Cleared when a shot hits a wall; while it is set, shots do not register hits on the rival.
     */
    public static boolean disabled = false;

    /**
     * Ammo limit for weapon 2: picking up weapon 2 the first time sets it to 40, each later pickup
     * adds 30 up to 60, for example 40 to 60 rather than 70.
     */
    public static int maxAmmo = 40;

    /**
     * Counterpart of maxAmmo for weapon 4: first pickup sets 6, each later one adds 3 up to 12, so
     * 6, 9, 12, 12.
     */
    public static int bankB = 6;

    public static int coins;

    /**
     * Current weapon; weaponType / 2 indexes bankValues, so weapon 1 uses slot 0, weapon 2 slot 1
     * and weapon 4 slot 2.
     */
    public static byte weaponType = 1;

    /**
     * Ammo of the current weapon; before switching weapons or saving, it is stored into
     * bankValues[weaponType / 2].
     */
    public static int clipAmmo = 6;

    /**
     * Per-weapon ammo kept while a weapon is not selected, indexed by weaponType / 2; slots 0 to 2
     * are saved at checkpoints.
     */
    public static int[] bankValues = {6, 15, 3, 1};

    /**
     * Bit set of weapons owned: bit 2 for weapon 2, bit 4 for weapon 4.
     */
    public static byte modeMask = 1;

    public static int score;

    public static Sprite cachedPlayer;

    /**
     * Limits the difficulty 1 hazard to one hit per contact: set on the hit, cleared once the
     * player leaves the hitBox.
     */
    private static boolean muted;

    /**
     * Set on the rival while it is pressed against an obstacle; obstacles clear it when the rival
     * moves away or the obstacle opens or breaks.
     */
    private boolean flagN = false;

    /**
     * Angular speed of a swinging sprite, added twice per frame to swingAngle.
     */
    private int swingSpeed = 0;

    /**
     * Swing angle; its value >> 8 is passed to Game.sin, and 0 together with a zero swingSpeed
     * means at rest.
     */
    private int swingAngle = 0;

    /**
     * Set when a checkpoint saves progress into Game.saveData.
     */
    public static boolean dirty;

    public static final int[] clipRects;

    public static final int[] ammoCounts;

    /**
     * Saved at checkpoints; obstacles of states 0 and 27 reset it to 0 while the player touches
     * them.
     */
    public static int pauseLevel;

    public static int commandCount;

    public static int comboCount;

    /**
     * Saved as a short at offset 29 of the save data.
     */
    public static int commandMask;

    /**
     * Integrates motion, then runs the kind2 behaviour; every kind shares the movement before the
     * switch and the flag and limit work after it.
     */
    public final void update3()
    {
        // break label0 leaves only the switch, so the bounds refresh, flag copy and scroll limit
        // checks after the block still run.
        label0:
        {
            // Positions are kept in 8.8 fixed point; pick up any direct change of posX/posY first
            fixedX += posX - (fixedX >> 8) << 8;
            fixedY += posY - (fixedY >> 8) << 8;
            // Velocity is added before acceleration is applied, so a change in accel first moves
            // the sprite on the next frame.
            fixedX += speedX;
            fixedY += velY;
            velY += accel;
            // accel is a one-shot push: clearing it here means code must set it again every frame
            // for a lasting force.
            accel = 0;
            posX = fixedX >> 8;
            posY = fixedY >> 8;
            // Each case below runs only the rules for this kind; kinds without a case just move
            // and fall through to the shared tail.
            switch (kind2)
            {
                // Plain actors delegate all state logic to updateState.
                case 0: // '\0'
                    updateState();
                    break;

                // Kind 1 and unknown kinds have no extra behaviour.
                case 1: // '\001'
                default:
                    break;

                // Checkpoint: touching it writes progress into Game.saveData, removes this sprite
                // and respawns the level's sprites.
                case 2: // '\002'
                {
                    Sprite _player = this;
                    // Nothing is saved until the player's bounds overlap this checkpoint's bounds.
                    if (Sprite.intersects(bounds, Game.player.bounds))
                    {
                        dirty = true;
                        // The slot at levelIndex + 19 keeps the highest difficulty reached; a
                        // lower current difficulty leaves it as it is.
                        if (Game.readShort(Game.saveData, Game.levelIndex + 19) < Game.difficulty)
                            Game.writeShort(Game.saveData, Game.levelIndex + 19, Game.difficulty);
                        // The current clip is stored into its bank first, so the bank values
                        // written below include ammo used since the last switch.
                        Game.player.bankValues[Game.player.weaponType / 2] = Game.player.clipAmmo;
                        // The (short) casts keep only the low 16 bits, so each value must lie in
                        // -32768..32767 to read back unchanged.
                        Game.writeShort(Game.saveData, 22, (short) _player.kind);
                        Game.writeShort(Game.saveData, 23, (short) Game.player.posX);
                        Game.writeShort(Game.saveData, 25, (short) Game.player.posY);
                        Game.writeShort(Game.saveData, 27, (short) (Game.player.facingLeft ? 1 : 0));
                        Game.writeShort(Game.saveData, 29, (short) commandMask);
                        Game.writeShort(Game.saveData, 31, (short) pauseLevel);
                        Game.writeShort(Game.saveData, 39, (short) Game.stats[0]);
                        Game.writeShort(Game.saveData, 41, (short) Game.stats[3]);
                        // The stat is stored in thousands, for example 65432 is saved as 65.
                        Game.writeShort(Game.saveData, 43, (short) (Game.stats[2] / 1000));
                        Game.writeShort(Game.saveData, 45, (short) Game.stats[4]);
                        Game.writeShort(Game.saveData, 33, (short) Game.totalScore);
                        Game.writeShort(Game.saveData, 35, (short) Game.lives);
                        Game.writeShort(Game.saveData, 37, (short) Game.continues);
                        Game.writeShort(Game.saveData, 53, (short) Game.stats[5]);
                        Game.writeShort(Game.saveData, 56, (short) Game.player.modeMask);
                        Game.writeShort(Game.saveData, 57, (short) Game.player.weaponType);
                        Game.writeShort(Game.saveData, 58, (short) Game.player.bankValues[0]);
                        Game.writeShort(Game.saveData, 59, (short) Game.player.bankValues[1]);
                        Game.writeShort(Game.saveData, 60, (short) Game.player.bankValues[2]);
                        Game.writeShort(Game.saveData, 61, (short) maxAmmo);
                        Game.writeShort(Game.saveData, 62, (short) bankB);
                        // The collected flag bits are the only value written as an int.
                        Game.writeInt(Game.saveData, 63, Game.collectedFlags);
                        // The checkpoint removes itself, so it saves only once.
                        Game.removeSprite(_player);
                        Game.spawnCounter = 0;
                        // Every live sprite is put back at its angle value; sprites whose angle is
                        // -98 are skipped.
                        for (int k = 0; k < Game.spriteCount; k++)
                        {
                            if (Game.sprites[k] == null || Game.sprites[k].angle == -98)
                                continue;
                            Sprite s = Game.sprites[k];
                            Game.respawn(s, s.angle);
                        }

                        // Each object takes 14 entries in objectData; objects whose state is -99
                        // get -99 in the first entry of their record.
                        for (int l = 0; l < Game.objectCount; l++)
                            if (Game.objectStates[l] == -99)
                                Game.objectData[l * 14] = -99;

                    }
                    break;
                }

                // Obstacles and pickups: these run only when checkCollisionWide returns true and
                // then act on the state.
                case 3: // '\003'
                {
                    if (checkCollisionWide())
                    {
                        Sprite _player2 = this;
                        switch (state)
                        {
                            // Ledge state: it ignores a player in state 100 or 140 and is the only
                            // state here that can snap the player to this sprite.
                            case 1: // '\001'
                                if (Sprite.intersects(Game.player.bounds, bounds) && Game.player.state != 100 && Game.player.state != 140)
                                {
                                    Game.player.dropLink();
                                    // A player facing the other way is only turned around; the
                                    // player is snapped only when already facing the same way as
                                    // the sprite.
                                    if (Game.player.facingLeft == !facingLeft)
                                    {
                                        Game.player.facingLeft = facingLeft;
                                    }
                                    else
                                    {
                                        // The player is held in place at the sprite's position
                                        // with no velocity and state 49 until a key below lets go.
                                        Game.player.posX = posX;
                                        Game.player.posY = posY;
                                        Game.player.velY = 0;
                                        Game.player.speedX = 0;
                                        Game.player.setState(49);
                                        // Key mask 16388 throws the player up at 10 pixels per
                                        // frame and 10 pixels back from the facing side; mask
                                        // 33024 instead moves 15 pixels back and starts a fall.
                                        if (Game.isKeyPressed(16388))
                                        {
                                            Game.player.velY = -2560;
                                            if (!Game.player.facingLeft)
                                                Game.player.posX -= 10;
                                            else
                                                Game.player.posX += 10;
                                            Game.player.setState(140);
                                        } else if (Game.isKeyPressed(33024))
                                        {
                                            if (!Game.player.facingLeft)
                                                Game.player.posX -= 15;
                                            else
                                                Game.player.posX += 15;
                                            Game.player.startFall(0);
                                        }
                                    }
                                }
                                break;

                            // State 8 is the opened form: it only detaches its marker. State 7
                            // waits for the player.
                            case 7: // '\007'
                            case 8: // '\b'
                                if (_player2.state == 8)
                                {
                                    if (_player2.carried != null)
                                        _player2.dropLink();
                                    break;
                                }
                                // While touching, the player counts as near; the marker appears 30
                                // pixels above the player's top only when active and the player is
                                // in mode 2.
                                if (Sprite.intersects(Game.player.bounds, bounds))
                                {
                                    hasPowerup = true;
                                    if (_player2.carried != null)
                                        _player2.dropLink();
                                    if (Sprite.active && Game.player.mode == 2)
                                        _player2.spawnAt(17, Game.player.posX, Game.player.bounds[1] - 30);
                                    // Holding key mask 65568 under the same conditions opens it:
                                    // the player moves to this x, the flag sprite plays state 20,
                                    // and the linked sprite is removed.
                                    if (Game.isKeyDown(65568) && Sprite.active && Game.player.mode == 2)
                                    {
                                        Game.player.posX = _player2.posX;
                                        Game.player.setState(143);
                                        Sprite _flag2 = Game.getSprite(flagIndex);
                                        Sprite _linked = Game.getSprite(linkIndex);
                                        Game.playSound(11);
                                        if (_flag2 != null)
                                        {
                                            _flag2.setState(20);
                                            // On the last frame the second setState replaces 20
                                            // with 23 for the flag sprite.
                                            if (_player2.isLastFrame())
                                                _flag2.setState(23);
                                        }
                                        if (_linked != null)
                                            Game.removeSprite(_linked);
                                        _player2.setState(8);
                                        blocked = false;
                                    }
                                    // Any player shot is dropped while the player touches this
                                    // sprite.
                                    if (Game.activeShot != null)
                                        Game.activeShot = null;
                                    break;
                                }
                                // When not touching, the near flag follows the rival instead: it
                                // is set while the rival is less than 45 pixels away horizontally.
                                if (rival != null && Math.abs(rival.posX - Game.player.posX) < 45)
                                    hasPowerup = true;
                                else
                                    hasPowerup = false;
                                _player2.dropLink();
                                break;

                            // Contact hazard: a touch hurts the player only on ticks that are
                            // multiples of 7, so tick 14 hits and ticks 15 to 20 do not.
                            case 9: // '\t'
                                if (Sprite.intersects(Game.player.bounds, hitBox))
                                    if (Game.tick % 7 == 0)
                                    {
                                        Game.playSound(18);
                                        Game.player.handleEvent(4, 0, 0, _player2);
                                    }
                                break;

                            // Weapon 2 pickup; a sprite whose flags equal 128 ignores the player,
                            // and a linked sprite's flags are cleared on pickup.
                            case 10: // '\n'
                                if (Sprite.intersects(Game.player.bounds, getBounds()) && _player2.flags != 128)
                                {
                                    Game.playSound(9);
                                    if (_player2.linkIndex >= 0)
                                        Game.getSprite(_player2.linkIndex).flags = 0;
                                    // First pickup: owning bit 2 is set and the new clip starts at
                                    // 15. Later pickups reload the banked clip if another weapon
                                    // is held and raise maxAmmo.
                                    if ((Game.player.modeMask & 2) != 2)
                                    {
                                        Game.player.modeMask |= 2;
                                        Game.player.bankValues[Game.player.weaponType / 2] = Game.player.clipAmmo;
                                        Game.player.clipAmmo = 15;
                                        maxAmmo = 40;
                                    } else
                                    {
                                        if (Game.player.weaponType != 2)
                                        {
                                            Game.player.bankValues[Game.player.weaponType / 2] = Game.player.clipAmmo;
                                            Game.player.clipAmmo = Game.player.bankValues[1];
                                        }
                                        maxAmmo += 30;
                                        if (maxAmmo > 60)
                                            maxAmmo = 60;
                                    }
                                    // Weapon 2 is selected in both branches, and state 11 plays
                                    // out before the pickup removes itself.
                                    Game.player.weaponType = 2;
                                    Game.updateWeaponHud();
                                    _player2.setState(11);
                                }
                                break;

                            // Weapon 4 pickup, same pattern as weapon 2 but with bit 4, a first
                            // clip of 3, bank slot 2 and the bankB limit.
                            case 12: // '\f'
                                if (Sprite.intersects(Game.player.bounds, getBounds()) && _player2.flags != 128)
                                {
                                    Game.playSound(9);
                                    if (_player2.linkIndex >= 0)
                                        Game.getSprite(_player2.linkIndex).flags = 0;
                                    if ((Game.player.modeMask & 4) == 0)
                                    {
                                        Game.player.modeMask |= 4;
                                        Game.player.bankValues[Game.player.weaponType / 2] = Game.player.clipAmmo;
                                        Game.player.clipAmmo = 3;
                                        bankB = 6;
                                    } else
                                    {
                                        if (Game.player.weaponType != 4)
                                        {
                                            Game.player.bankValues[Game.player.weaponType / 2] = Game.player.clipAmmo;
                                            Game.player.clipAmmo = Game.player.bankValues[2];
                                        }
                                        bankB += 3;
                                        if (bankB > 12)
                                            bankB = 12;
                                    }
                                    Game.player.weaponType = 4;
                                    Game.updateWeaponHud();
                                    _player2.setState(13);
                                }
                                break;

                            // Opening animation: at its end it settles in state 23 and releases
                            // the blocking flags.
                            case 20: // '\024'
                                if (_player2.isLastFrame())
                                {
                                    _player2.setState(23);
                                    // This writes the shared static blocked, the same field as
                                    // plain blocked.
                                    Game.player.blocked = false;
                                    if (Sprite.rival != null)
                                        Sprite.rival.flagN = false;
                                }
                                break;

                            // Pickups that have been taken remove themselves once their animation
                            // ends.
                            case 42: // '*'
                            case 11: // '\013'
                            case 13: // '\r'
                                if (_player2.isLastFrame())
                                    Game.removeSprite(_player2);
                                break;

                            // Breaking animation: at its end, subTypes 13, 11 and 12 turn into a
                            // flag pickup, a weapon 2 pickup or a weapon 4 pickup 20 pixels lower;
                            // other subTypes are removed.
                            case 14: // '\016'
                                if (_player2.isLastFrame())
                                {
                                    if (_player2.subType == 13)
                                    {
                                        _player2.setState(41);
                                        _player2.posY += 20;
                                        break;
                                    }
                                    if (_player2.subType == 11)
                                    {
                                        _player2.setState(10);
                                        _player2.posY += 20;
                                        break;
                                    }
                                    if (_player2.subType == 12)
                                    {
                                        _player2.setState(12);
                                        _player2.posY += 20;
                                        break;
                                    }
                                    // Before removal the rival is freed from this obstacle unless
                                    // it still overlaps the bounds.
                                    if (Sprite.rival != null && !Sprite.intersects(Sprite.rival.bounds, _player2.bounds))
                                        Sprite.rival.flagN = false;
                                    Game.removeSprite(_player2);
                                }
                                break;

                            // Destruction: the sound is started on every frame of this state, and
                            // at the end the obstacle is removed and its near and rival flags are
                            // cleared.
                            case 21: // '\025'
                                Game.playSound(16);
                                if (_player2.isLastFrame())
                                {
                                    if (Sprite.rival != null)
                                        Sprite.rival.flagN = false;
                                    hasPowerup = false;
                                    Game.removeSprite(_player2);
                                }
                                break;

                            // Hit reaction: plays its sound each frame, then returns to state 27
                            // so it can take another hit.
                            case 22: // '\026'
                                Game.playSound(15);
                                if (_player2.isLastFrame())
                                    _player2.setState(27);
                                break;

                            // Open state: it no longer blocks the player or the rival.
                            case 23: // '\027'
                                if (Sprite.rival != null)
                                    Sprite.rival.flagN = false;
                                Game.player.blocked = false;
                                break;

                            // Breakable barrier: it handles the near flag, a marker, blocking,
                            // damage from the player's attack, the rival's blocking and cancelling
                            // shots.
                            case 27: // '\033'
                                // The near flag is set when facing and touching, and cleared only
                                // when not touching and no rival exists; touching without facing
                                // leaves it as it was.
                                if (Sprite.intersects(Game.player.bounds, _player2.bounds) && Game.player.isFacing(_player2))
                                    hasPowerup = true;
                                else
                                if (!Sprite.intersects(Game.player.bounds, _player2.bounds) && Sprite.rival == null)
                                    hasPowerup = false;
                                // The marker shows only while no rival exists, the player is
                                // active, faces the barrier, is not in state 135 and touches its
                                // hitBox.
                                if (Sprite.intersects(Game.player.bounds, _player2.hitBox) && Game.player.isFacing(_player2) && Game.player.state != 135 && Sprite.rival == null && Sprite.active)
                                {
                                    if (_player2.carried != null)
                                        _player2.dropLink();
                                    _player2.spawnAt(17, Game.player.posX, _player2.hitBox[1] - 30);
                                    guardHeld = true;
                                } else
                                {
                                    guardHeld = false;
                                    _player2.dropLink();
                                }
                                // Facing players, or players in state 6, lose horizontal speed;
                                // otherwise the shared blocked flag is cleared.
                                if (Sprite.intersects(Game.player.bounds, _player2.bounds))
                                {
                                    Sprite.pauseLevel = 0;
                                    if (Game.player.isFacing(_player2))
                                    {
                                        Game.player.speedX = 0;
                                    } else
                                    if (!Game.player.isFacing(_player2) && Game.player.state == 6)
                                    {
                                        Game.player.speedX = 0;
                                    } else
                                    {
                                        Game.player.blocked = false;
                                    }
                                } else
                                {
                                    Game.player.blocked = false;
                                }
                                // The player's hitBox on the body does 30 damage while no rival
                                // exists; a health of 70 goes 40, 10 and then 0 with state 21.
                                if (Sprite.intersects(Game.player.hitBox, _player2.bounds) && Sprite.rival == null)
                                {
                                    // Damage is checked only in state 27 and state 22 returns to
                                    // 27 when its animation ends, so at most one hit lands per hit
                                    // animation.
                                    _player2.health -= 30;
                                    _player2.setState(22);
                                    if (_player2.health <= 0)
                                    {
                                        _player2.health = 0;
                                        guardHeld = false;
                                        Game.player.blocked = false;
                                        _player2.setState(21);
                                    }
                                }
                                // The rival is held when it overlaps and faces the barrier, or
                                // overlaps while in state 7 or 26 (then its speed is also zeroed);
                                // in any other case its flagN is cleared.
                                if (Sprite.rival != null && Sprite.intersects(Sprite.rival.bounds, _player2.bounds) && Sprite.rival.isFacing(_player2))
                                    Sprite.rival.flagN = true;
                                else
                                if (Sprite.rival != null && Sprite.intersects(Sprite.rival.bounds, _player2.bounds) && (Sprite.rival.state == 7 || Sprite.rival.state == 26) && !Sprite.rival.isFacing(_player2))
                                    { Sprite.rival.flagN = true; if (Sprite.rival.state == 7 || Sprite.rival.state == 26) Sprite.rival.speedX = 0; }
                                else
                                if (Sprite.rival != null)
                                    Sprite.rival.flagN = false;
                                // Shots and bombs touching the barrier only lose their Game
                                // reference here; their sprites clear themselves on their own next
                                // update.
                                if (Game.activeShot != null && Sprite.intersects(Game.activeShot.hitBox, _player2.bounds))
                                    Game.activeShot = null;
                                if (Game.activeBomb != null && Sprite.intersects(Game.activeBomb.hitBox, _player2.bounds))
                                {
                                    Game.activeBomb = null;
                                }
                                break;

                            // Wall that can be pushed from state 149: it blocks a player facing
                            // it, and a state 149 player moving the other way has their speed
                            // reversed.
                            case 38: // '&'
                                if (Sprite.intersects(Game.player.bounds, _player2.bounds))
                                {
                                    if (Game.player.isFacing(_player2))
                                    {
                                        Game.player.blocked = true;
                                        // In state 149 a player facing the wall is stopped only
                                        // while holding toward it without mask 65568, and the
                                        // shared blocked flag is cleared.
                                        if (Game.player.state == 149)
                                        {
                                            if (Game.player.facingLeft && (Game.isKeyDown(4112) || Game.isKeyPressed(4112)) && !Game.isKeyPressed(65568))
                                                Game.player.speedX = 0;
                                            else
                                            if (!Game.player.facingLeft && (Game.isKeyDown(8256) || Game.isKeyPressed(8256)) && !Game.isKeyPressed(65568))
                                                Game.player.speedX = 0;
                                            Game.player.blocked = false;
                                        } else
                                        {
                                            Game.player.speedX = 0;
                                        }
                                    } else
                                    if (Game.player.state == 149)
                                    {
                                        // A state 149 player facing away and holding the opposite
                                        // direction has speedX negated, and blocked is cleared.
                                        if (Game.player.facingLeft && Game.isKeyDown(8256))
                                            Game.player.speedX = -Game.player.speedX;
                                        else
                                        if (!Game.player.facingLeft && Game.isKeyDown(4112))
                                            Game.player.speedX = -Game.player.speedX;
                                        Game.player.blocked = false;
                                    } else
                                    {
                                        Game.player.blocked = false;
                                    }
                                } else
                                {
                                    Game.player.blocked = false;
                                }
                                // Rival handling matches the barrier's, except the rival's speed
                                // is not zeroed here.
                                if (Sprite.rival != null && Sprite.intersects(Sprite.rival.bounds, _player2.bounds) && Sprite.rival.isFacing(_player2))
                                    Sprite.rival.flagN = true;
                                else
                                if (Sprite.rival != null && Sprite.intersects(Sprite.rival.bounds, _player2.bounds) && (Sprite.rival.state == 7 || Sprite.rival.state == 26) && !Sprite.rival.isFacing(_player2))
                                    Sprite.rival.flagN = true;
                                else
                                if (Sprite.rival != null)
                                    Sprite.rival.flagN = false;
                                if (Game.activeShot != null && Sprite.intersects(Game.activeShot.hitBox, _player2.bounds))
                                    Game.activeShot = null;
                                if (Game.activeBomb != null && Sprite.intersects(Game.activeBomb.hitBox, _player2.bounds))
                                {
                                    Game.activeBomb = null;
                                }
                                break;

                            // Breakable obstacle: it tracks whether the player faces its hitBox,
                            // blocks a facing player, and breaks when the player's hitBox hits it
                            // in state 151.
                            case 0: // '\0'
                                if (Sprite.intersects(Game.player.bounds, hitBox) && Game.player.isFacing(_player2))
                                    rivalNear = true;
                                else
                                    rivalNear = false;
                                // blocked and airborne2 always take opposite values: blocked only
                                // while the player touches and faces the obstacle.
                                if (Sprite.intersects(Game.player.bounds, bounds))
                                {
                                    Sprite.pauseLevel = 0;
                                    if (Game.player.isFacing(_player2))
                                    {
                                        blocked = true;
                                        airborne2 = false;
                                        Game.player.speedX = 0;
                                    } else
                                    {
                                        blocked = false;
                                        airborne2 = true;
                                    }
                                } else
                                {
                                    airborne2 = true;
                                    blocked = false;
                                }
                                // Breaking moves to state 14, whose end state picks an item by
                                // subType, and clears the near and blocked flags.
                                if (Sprite.intersects(Game.player.hitBox, bounds) && Game.player.state == 151)
                                {
                                    Game.playSound(13);
                                    rivalNear = false;
                                    blocked = false;
                                    airborne2 = true;
                                    _player2.setState(14);
                                }
                                // Unlike the barrier, the rival's flag is cleared only once the
                                // rival no longer overlaps, not when it overlaps without facing.
                                if (Sprite.rival != null && Sprite.intersects(Sprite.rival.bounds, bounds) && Sprite.rival.isFacing(_player2))
                                    Sprite.rival.flagN = true;
                                else
                                if (Sprite.rival != null && Sprite.intersects(Sprite.rival.bounds, bounds) && (Sprite.rival.state == 7 || Sprite.rival.state == 26) && !Sprite.rival.isFacing(_player2))
                                    Sprite.rival.flagN = true;
                                else
                                if (Sprite.rival != null && !Sprite.intersects(Sprite.rival.bounds, bounds))
                                    Sprite.rival.flagN = false;
                                break;

                            // On difficulty 1 these hurt once per contact, guarded by muted; on
                            // other difficulties they only set the shared blocked flag for a
                            // facing player.
                            case 30: // '\036'
                            case 31: // '\037'
                                if (Game.difficulty == 1)
                                {
                                    // The hit lands on the first frame of contact; muted stays set
                                    // until the player leaves the hitBox.
                                    if (Sprite.intersects(Game.player.bounds, hitBox))
                                        if (!Sprite.muted)
                                        {
                                            Game.player.handleEvent(4, 0, 0, _player2);
                                            Game.playSound(18);
                                            Sprite.muted = true;
                                        }
                                    if (!Sprite.intersects(Game.player.bounds, hitBox))
                                        Sprite.muted = false;
                                } else
                                if (Sprite.intersects(Game.player.bounds, bounds) && Game.player.isFacing(_player2))
                                    Game.player.blocked = true;
                                else
                                    Game.player.blocked = false;
                                break;

                            // Same 7-tick contact damage as state 9.
                            case 34: // '"'
                                if (Sprite.intersects(Game.player.bounds, hitBox))
                                    if (Game.tick % 7 == 0)
                                    {
                                        Game.playSound(18);
                                        Game.player.handleEvent(4, 0, 0, _player2);
                                    }
                                break;

                            // Obstacle attacked from state 149 or 147: the marker is placed at
                            // hitBox[1] - 30 - -10, which is 20 pixels above the hitBox top, so a
                            // top of 100 gives 80.
                            case 35: // '#'
                                if (Sprite.intersects(Game.player.hitBox, hitBox) && (Game.player.state == 149 || Game.player.state == 147))
                                {
                                    if (_player2.carried != null)
                                        _player2.dropLink();
                                    _player2.spawnAt(17, Game.player.posX, _player2.hitBox[1] - 30 - -10);
                                    // The attack needs key mask 65568 and paused; each hit sets
                                    // the rival to state 100 and takes 30 health.
                                    if (Game.isKeyPressed(65568))
                                    {
                                        Game.player.speedX = 0;
                                        if (Sprite.paused)
                                        {
                                            Game.player.setState(142);
                                            Sprite.rival.setState(100);
                                            // Health left above 0 plays state 36, which returns to
                                            // 35; otherwise paused is cleared and state 37 opens
                                            // the flag.
                                            _player2.health -= 30;
                                            if (_player2.health > 0)
                                            {
                                                Game.playSound(17);
                                                _player2.setState(36);
                                            } else
                                            {
                                                Game.playSound(17);
                                                Sprite.paused = false;
                                                _player2.setState(37);
                                            }
                                        }
                                    }
                                } else
                                {
                                    if (_player2.carried != null)
                                        _player2.dropLink();
                                }
                                break;

                            // Hit reaction: the marker is detached and state 35 returns when the
                            // animation ends.
                            case 36: // '$'
                                if (_player2.carried != null)
                                    _player2.dropLink();
                                if (_player2.isLastFrame())
                                    _player2.setState(35);
                                break;

                            // Broken: while flagIndex is set, the flag sprite is driven to state
                            // 20 on each frame and to 23 on this sprite's last frame.
                            case 37: // '%'
                                if (_player2.carried != null)
                                    _player2.dropLink();
                                if (_player2.flagIndex >= 0)
                                {
                                    Sprite flag32 = Game.getSprite(_player2.flagIndex);
                                    flag32.setState(20);
                                    if (_player2.isLastFrame())
                                        flag32.setState(23);
                                }
                                break;

                            // Climbable object: it stops a facing player, attaches a player who
                            // reaches it without jump keys, and lets a player in state 141 clear a
                            // bomb.
                            case 39: // '\''
                                if (Sprite.intersects(Game.player.bounds, _player2.bounds) && Game.player.isFacing(_player2))
                                    Game.player.speedX = 0;
                                // Attaching needs the player active, facing the hitBox, and
                                // neither key mask 65568 nor 16388 pressed.
                                if (Sprite.intersects(Game.player.bounds, _player2.hitBox) && Game.player.isFacing(_player2) && !Game.isKeyPressed(65568) && !Game.isKeyPressed(16388) && Sprite.active)
                                {
                                    // Unflipped: the player is placed 39 pixels past posX when
                                    // facing left or 10 pixels before it when facing right, and
                                    // event 42 records this sprite in grabber.
                                    if (!_player2.isFlipped())
                                    {
                                        if (Game.player.facingLeft)
                                            Game.player.posX = _player2.posX + 39;
                                        else
                                            Game.player.posX = _player2.posX - 10;
                                        if (Game.player.state != 35)
                                        {
                                            Game.player.handleEvent(42, 0, 0, _player2);
                                            Sprite.grabber = _player2;
                                        }
                                    } else
                                    if (_player2.isFlipped() && !Game.isKeyPressed(4112) && !Game.isKeyPressed(8256))
                                        Game.player.speedX = 0;
                                    // A player in state 141 removes the bomb sprite when it
                                    // touches this object's bounds.
                                    if (Game.player.state == 141 && Game.activeBomb != null && Sprite.intersects(_player2.bounds, Game.activeBomb.hitBox))
                                        { Game.removeSprite(Game.activeBomb); Game.activeBomb = null; }
                                }
                                if (Sprite.rival != null && Sprite.intersects(Sprite.rival.bounds, _player2.bounds) && Sprite.rival.isFacing(_player2))
                                    Sprite.rival.flagN = true;
                                else
                                if (Sprite.rival != null && Sprite.intersects(Sprite.rival.bounds, _player2.bounds) && (Sprite.rival.state == 7 || Sprite.rival.state == 26) && !Sprite.rival.isFacing(_player2))
                                    Sprite.rival.flagN = true;
                                else
                                if (Sprite.rival != null && !Sprite.intersects(Sprite.rival.bounds, _player2.bounds))
                                    Sprite.rival.flagN = false;
                                break;

                            // Flag pickup: the player touching it adds baseFlag to
                            // Game.collectedFlags, and state 42 removes it once its animation
                            // ends.
                            case 41: // ')'
                                if (Sprite.intersects(Game.player.bounds, _player2.getBounds()) && _player2.flags != 128)
                                {
                                    if (_player2.linkIndex >= 0)
                                        Game.getSprite(_player2.linkIndex).flags = 0;
                                    Game.collectedFlags |= _player2.baseFlag;
                                    _player2.setState(42);
                                }
                                break;
                        }
                    }
                    break;
                }

                // Doors and gates: these run only when checkCollision returns true, and they use
                // the linked sprite, counter and partner.
                case 4: // '\004'
                {
                    if (checkCollision())
                    {
                        Sprite _player3 = this;
                        switch (_player3.state)
                        {
                            // Doors with neither a link nor an attackCooldown marker skip the
                            // last-frame check below as well.
                            case 0: // '\0'
                            case 4: // '\004'
                                if (_player3.linkIndex == -1 && _player3.attackCooldown == -1)
                                    break label0;
                                // Entry needs a mode 2 player touching the door and either active,
                                // a grabber, or difficulty 1.
                                if ((Sprite.active || Sprite.grabber != null || Game.difficulty == 1) && Sprite.intersects(Game.player.bounds, _player3.bounds) && Game.player.mode == 2)
                                {
                                    // With a link, counter 0 sets the linked sprite as the
                                    // player's partner, while other counters post pendingCommand
                                    // 104 instead.
                                    if (_player3.linkIndex != -1)
                                    {
                                        if (_player3.counter == 0)
                                        {
                                            Sprite _f = Game.getSprite(_player3.linkIndex);
                                            if (_f != null)
                                                Game.player.setPartner(_f);
                                        } else
                                        {
                                            Game.pendingCommand = 104;
                                        }
                                        // The player is frozen and input cleared only on the frame
                                        // it enters state 3, so the door animation isn't restarted
                                        // every frame.
                                        if (Game.player.state != 3)
                                        {
                                            Game.player.accel = 0;
                                            Game.player.velY = 0;
                                            Game.player.speedX = 0;
                                            // On difficulty 1 with active false, the player is
                                            // snapped to the door's y.
                                            if (Game.difficulty == 1 && !Sprite.active)
                                                Game.player.posY = _player3.posY;
                                            Game.clearInput();
                                            Game.player.setState(3);
                                        }
                                    }
                                    // handleDoor runs every frame the entry conditions hold, even
                                    // on doors without a link.
                                    Game.handleDoor();
                                    // For counter 1 the partner is set again each frame in state
                                    // 3, and bit 0x40 is set on the player's last frame.
                                    if (_player3.linkIndex != -1 && _player3.counter == 1 && Game.player.state == 3)
                                    {
                                        if (Game.player.isLastFrame())
                                            Game.player.flags |= 0x40;
                                        Sprite _flag20 = Game.getSprite(_player3.linkIndex);
                                        if (_flag20 != null)
                                            Game.player.setPartner(_flag20);
                                    }
                                }
                                if (_player3.attackCooldown != -1 && _player3.partner != null && _player3.partner.kind2 == 4 && _player3.partner.state == 39)
                                    _player3.setState(18);
                                // These states leave the switch here, so they never reach the move
                                // to state 122 below.
                                break label0;

                            // Solid gate: it pushes the player to whichever edge it is entering
                            // from, using the door's width.
                            case 121:
                            {
                                int cell = _player3.bounds[2] - _player3.bounds[0];
                                // With posX 100 and width 30, a left-facing player at 101 to 130
                                // goes to 130 and a right-facing one at 85 to 99 goes to 85.
                                if (Game.player.facingLeft && Game.player.posX > _player3.posX && Game.player.posX <= _player3.posX + cell)
                                    Game.player.posX = _player3.posX + cell;
                                if (!Game.player.facingLeft && Game.player.posX < _player3.posX && Game.player.posX >= _player3.posX - cell / 2)
                                    Game.player.posX = _player3.posX - cell / 2;
                                break;
                            }

                            // States 121 and 123 fall to the check below and switch to 122 when
                            // their animation ends.
                            case 123:
                                break;

                            default:
                                break label0;
                        }
                        if (_player3.isLastFrame())
                            _player3.setState(122);
                    }
                    break;
                }

                // Trigger areas that run scripted events or change the game state.
                case 5: // '\005'
                {
                    Sprite _player4 = this;
                    switch (_player4.state)
                    {
                        // One-shot event: touching it runs event subType, clears pendingCommand
                        // and removes the trigger.
                        case 1: // '\001'
                            if (Sprite.intersects(Game.player.bounds, _player4.bounds))
                            {
                                Game.runEvent(Game.findEvent(_player4.subType));
                                Game.pendingCommand = 0;
                                Game.removeSprite(_player4);
                            }
                            break;

                        // Switches the game state to 12 on every frame this trigger exists, with
                        // no contact needed.
                        case 10: // '\n'
                            Game.setGameState(12);
                            break;

                        case 11: // '\013'
                            if (Sprite.intersects(Game.player.bounds, _player4.bounds))
                                Game.removeSprite(_player4);
                            break;

                        // Touching it with active, a grabber, or player state 41 copies this
                        // trigger's facing into the player's facingLeft and bit 0 of flags, then
                        // runs its event.
                        case 8: // '\b'
                            if (Sprite.intersects(Game.player.bounds, _player4.bounds) && (Sprite.active || Sprite.grabber != null || Game.player.state == 41))
                            {
                                Game.player.facingLeft = _player4.facingLeft;
                                if (_player4.facingLeft)
                                    Game.player.flags |= 1;
                                else
                                    Game.player.flags &= -2;
                                Game.runEvent(Game.findEvent(_player4.subType));
                                Game.removeSprite(_player4);
                            }
                            break;

                        // Contact trigger; subType -1 is a special case that stays in the level.
                        case 4: // '\004'
                            if (Sprite.intersects(Game.player.bounds, _player4.bounds))
                            {
                                // With subType -1 the game state changes to 15 only when the
                                // player is not in state 35 and ammo[1] is above 0; the trigger is
                                // kept either way.
                                if (_player4.subType == -1)
                                {
                                    if (Game.player.state != 35 && ammo[1] > 0)
                                        Game.setGameState(15);
                                    break;
                                }
                                // When skipEvent is set, the next touched trigger is used up
                                // without running, and skipEvent is reset.
                                if (!Game.skipEvent)
                                {
                                    // Events 384 and 493 run without clearing input, so held keys
                                    // carry into them.
                                    if (_player4.subType != 384 && _player4.subType != 493)
                                        Game.clearInput();
                                    Game.runEvent(Game.findEvent(_player4.subType));
                                } else
                                {
                                    // On difficulty 0 with keepLeftLimit, a skipped trigger saves
                                    // the current leftLimit.
                                    if (Game.difficulty == 0 && Game.keepLeftLimit)
                                        Game.savedLeftLimit = Game.leftLimit;
                                    Game.clearInput();
                                    Game.skipEvent = false;
                                }
                                Game.removeSprite(_player4);
                            }
                            break;
                    }
                    break;
                }

                // Kinds 6 and 10 only move.
                case 6: // '\006'
                case 10: // '\n'
                    break;

                // Uses checkCollisionWide like kind 3; when it fails, the sprite is stopped
                // instead of updated.
                case 9: // '\t'
                    if (checkCollisionWide())
                    {
                        Sprite _player5 = this;
                        getBounds();
                        // The outer case already fixed kind2 at 9, so updateBehavior always runs
                        // here.
                        switch (_player5.kind2)
                        {
                            case 9: // '\t'
                                _player5.updateBehavior();
                                break;
                        }
                        break;
                    }
                    // The stop applies to the next frame, since position was already moved at the
                    // top of update3.
                    velY = 0;
                    speedX = 0;
                    break;

                // One-shot effect removed when its animation ends.
                case 7: // '\007'
                {
                    Sprite _player6 = this;
                    if (isLastFrame())
                    {
                        Game.removeSprite(_player6);
                        break;
                    }
                    break;
                }

                case 8: // '\b'
                    runActions();
                    break;

                // Once at rest, with speed and angle both 0, the sprite does nothing further.
                case 11: // '\013'
                {
                    // Swinging: swingSpeed is the angular speed of swingAngle
                    Sprite _player7 = this;
                    if (swingSpeed != 0 || _player7.swingAngle != 0)
                    {
                        int oldSpeed = _player7.swingSpeed;
                        // The angle moves twice the speed, and Game.sin of the angle's high byte
                        // pulls speed back toward the centre each frame.
                        _player7.swingAngle += _player7.swingSpeed << 1;
                        _player7.swingSpeed -= Game.sin(_player7.swingAngle >> 8) << 1;
                        // The speed changing sign marks the end of a swing; only a mode 1, subType
                        // 1 sprite releases the player there.
                        if (_player7.mode == 1 && Game.player != null && _player7.subType == 1 && oldSpeed * _player7.swingSpeed < 0)
                        {
                            // The sprite faces left when the swing ends on the negative side.
                            _player7.facingLeft = _player7.swingAngle < 0;
                            Sprite _player8 = Game.player;
                            // Player subTypes 1 and 4 leave in state 18 at 8 pixels per frame
                            // sideways and 1706/256, about 6.7 pixels per frame, upward.
                            if (_player8.subType == 1 || _player8.subType == 4)
                            {
                                _player8.setState(18);
                                if (_player8.subType == 4)
                                    _player8.facingLeft = _player8.animFrames[1] != 0;
                                _player8.speedX = _player8.facingLeft ? -2048 : 2048;
                                _player8.velY = -1706;
                            } else
                            {
                                // Other players leave in state 31 with a 10 pixel per frame jump,
                                // and lose horizontal speed if shouldTurnAround says so.
                                _player8.setState(31);
                                _player8.speedX = _player8.facingLeft ? -2048 : 2048;
                                _player8.velY = -2560;
                                if (_player8.shouldTurnAround())
                                    _player8.speedX = 0;
                            }
                            if (_player8.subType == 2)
                                Game.player.dropLink();
                            // The player's mode returns to 0, so the next mode 2 check fails until
                            // something sets it again.
                            _player8.mode = 0;
                            _player8.mode &= -65;
                        }
                        // Crossing the centre flips the sign of swingAngle; each crossing then
                        // takes an eighth off the speed, so 800 becomes 700 and -800 becomes -700.
                        int oldType = _player7.attackType;
                        _player7.attackType = _player7.swingAngle > 0 ? 1 : -1;
                        if (oldType != _player7.attackType)
                            _player7.swingSpeed -= _player7.swingSpeed >> 3;
                        break;
                    }
                    break;
                }

                // Hazards that fall or burst and hurt the player by touch.
                case 13: // '\r'
                {
                    Sprite _player9 = this;
                    switch (_player9.state)
                    {
                        case 21: // '\025'
                        case 22: // '\026'
                            // A falling hazard whose bounds are null is removed at once.
                            if (_player9.bounds == null)
                            {
                                Game.removeSprite(_player9);
                                break;
                            }
                            // A touch hurts and removes it. Otherwise a state 21 hazard whose
                            // bottom-right corner lies in tile 20 below the player's top bursts
                            // into state 24; a state 22 one is removed when checkCollision fails.
                            if (Sprite.intersects(Game.player.bounds, _player9.bounds))
                            {
                                Game.player.handleEvent(4, 0, 0, _player9);
                                Game.removeSprite(_player9);
                            } else
                            if (_player9.state == 21 && Game.tileAt(_player9.bounds[2] / 15, _player9.bounds[3] / 15) == 20 && _player9.bounds[3] > Game.player.bounds[1])
                            {
                                _player9.setState(24);
                                _player9.accel = 0;
                                _player9.velY = 0;
                                _player9.speedX = 0;
                            } else
                            if (_player9.state == 22 && !_player9.checkCollision())
                                Game.removeSprite(_player9);
                            break;

                        // Burst animation; the sprite is removed at its end.
                        case 24: // '\030'
                            if (_player9.isLastFrame())
                                Game.removeSprite(_player9);
                            break;

                        // Stays after hurting the player, so it can hit again each frame; it is
                        // removed on tile 20 below the player's top.
                        case 23: // '\027'
                            if (Sprite.intersects(Game.player.bounds, _player9.bounds))
                                Game.player.handleEvent(4, 0, 0, _player9);
                            // Tiles are 15 pixels, so a corner at 47, 91 is tile 3, 6.
                            if (Game.tileAt(_player9.bounds[2] / 15, _player9.bounds[3] / 15) == 20 && _player9.bounds[3] > Game.player.bounds[1])
                                Game.removeSprite(_player9);
                            break;

                        // Bounds are refreshed first so the hitBox matches this frame, and every
                        // overlapping frame hurts the player with no tick limit.
                        case 14: // '\016'
                            _player9.getBounds();
                            if (Sprite.intersects(_player9.hitBox, Game.player.bounds))
                                Game.player.handleEvent(4, 0, 0, _player9);
                            if (_player9.isLastFrame())
                                Game.removeSprite(_player9);
                            break;

                        // Wind-up: at its end, bounds are refreshed and the hazard moves to the
                        // damaging state 14.
                        case 13: // '\r'
                            if (_player9.isLastFrame())
                            {
                                _player9.getBounds();
                                _player9.setState(14);
                            }
                            break;
                    }
                    break;
                }

                // Only updates visibility while checkCollision returns true.
                case 12: // '\f'
                    if (checkCollision())
                        updateVisibility();
                    break;

                // Timed trap: idle in state 29, then fires in state 30.
                case 17: // '\021'
                    if (checkCollision())
                    {
                        Sprite _player10 = this;
                        switch (_player10.state)
                        {
                            case 29: // '\035'
                                // The idle time counts in milliseconds, and it fires only when at
                                // least 3000 have passed and the idle animation is at its last
                                // frame.
                                _player10.timer2 += Game.frameTime;
                                if (_player10.isLastFrame() && _player10.timer2 >= 3000)
                                {
                                    _player10.timer2 = 0;
                                    _player10.setState(30);
                                    Game.playSound(12);
                                }
                                break;

                            // While firing, it hurts the player on every frame their bounds touch
                            // its hitBox, then returns to idle with the timer reset.
                            case 30: // '\036'
                                if (Sprite.intersects(Game.player.bounds, _player10.hitBox) && _player10.checkCollision())
                                {
                                    Game.playSound(18);
                                    Game.player.handleEvent(4, 0, 0, _player10);
                                }
                                if (_player10.isLastFrame())
                                {
                                    _player10.setState(29);
                                    _player10.timer2 = 0;
                                }
                                break;
                        }
                    }
                    break;

                // Kinds 21, 22 and 26 delegate all their work to their own methods.
                case 21: // '\025'
                    update();
                    break;

                case 22: // '\026'
                    interact();
                    break;

                case 26: // '\032'
                    updateBlockState();
                    break;

                // Player shot: it stops on walls and when projectiles are blocked, lives 5 frames
                // in states 156 and 157, and can hit the rival.
                case 49: // '1'
                {
                    Sprite _player11 = this;
                    // In states 156 and 157 the shot counts frames; the removal below comes on the
                    // 6th, when timer2 passes 5.
                    if (_player11.state == 156 || _player11.state == 157)
                        _player11.timer2++;
                    int tile;
                    // A tile other than 0 or 9 removes the shot. projectilesBlocked only clears
                    // activeShot, and the check below then removes a shot in any other state.
                    if ((tile = Game.tileAt(_player11.posX / 15, _player11.posY / 15)) != 0 && tile != 9
                            || Game.projectilesBlocked())
                    {
                        if (tile != 0)
                            Game.removeSprite(_player11);
                        Game.activeShot = null;
                        if (disabled)
                            disabled = false;
                    }
                    // The shot also goes when checkCollision fails or it is no longer Game's
                    // active shot, so clearing activeShot elsewhere ends it on its next update.
                    if (!_player11.checkCollision() || (Game.activeShot == null && _player11.state != 156 && _player11.state != 157) || (_player11.timer2 > 5 && (_player11.state == 156 || _player11.state == 157)))
                    {
                        Game.removeSprite(_player11);
                        Game.activeShot = null;
                    }
                    // A shot not in state 156 hits only a rival in state 103 while disabled is
                    // false, and sets Game.rivalHit.
                    if (Sprite.rival != null && _player11.state != 156 && Sprite.rival.state == 103 && Sprite.intersects(_player11.hitBox, Sprite.rival.bounds) && !disabled)
                    {
                        Game.playSound(20);
                        Game.removeSprite(_player11);
                        Game.rivalHit = true;
                        Game.activeShot = null;
                    }
                    break;
                }

                // Player bomb: tiles 0 and 18 let it pass; other tiles, blocked projectiles or
                // game state 21 end it.
                case 51: // '3'
                {
                    Sprite _player12 = this;
                    int tile;
                    if ((tile = Game.tileAt(posX / 15, _player12.posY / 15)) != 0 && tile != 18
                            || Game.projectilesBlocked() || Game.gameState == 21)
                    {
                        // Tile 9 skips this removal but clears activeBomb, so the check below
                        // still removes it in the same frame.
                        if (tile != 0 && tile != 18 && tile != 9)
                            Game.removeSprite(_player12);
                        Game.activeBomb = null;
                    }
                    // Also removed when checkCollision fails or the bomb is no longer Game's
                    // active bomb.
                    if (!_player12.checkCollision() || Game.activeBomb == null)
                    {
                        Game.removeSprite(_player12);
                        Game.activeBomb = null;
                    }
                    break;
                }
            }
        }
        // Runs for every kind after the switch, so stale bounds are rebuilt from the moved
        // position before other sprites test them.
        if (boundsStale)
            getBounds();
        // Bit 0 of flags is kept equal to facingLeft; -2 clears only that bit.
        if (facingLeft)
            flags |= 1;
        else
            flags &= -2;
        // Every sprite except kind 22 can release the scroll limits, so this runs many times per
        // frame.
        if (kind2 != 22)
        {
            // A limit clears once the player is limitMargin inside it: with leftLimit 200 and
            // margin 16, a left edge at 216 or more clears it; with rightLimit 800, a right edge
            // at 784 or less clears rightLimit.
            if (Game.leftLimit != 0 && Game.leftLimit + Game.limitMargin <= Game.player.bounds[0])
                Game.leftLimit = 0;
            if (Game.rightLimit != 0 && Game.rightLimit - Game.limitMargin >= Game.player.bounds[2])
                Game.rightLimit = 0;
        }
        return;
    }

    /**
     * Returns true for exactly eleven values: 11, 12, 14, 17, 18, 19, 20, 28, 29, 31 and 94.
     */
    private static boolean isPassableType(int type)
    {
        switch (type)
        {
            case 31: // '\037'
            case 20: // '\024'
            case 14: // '\016'
            case 18: // '\022'
            case 11: // '\013'
            case 12: // '\f'
            case 29: // '\035'
            case 28: // '\034'
            case 19: // '\023'
            case 17: // '\021'
            case 94: // '^'
                return true;

            // Every other value returns false, whether it is listed here or falls to default.
            case 21: // '\025'
            case 22: // '\026'
            case 23: // '\027'
            case 24: // '\030'
            case 25: // '\031'
            case 26: // '\032'
            case 27: // '\033'
            case 30: // '\036'
            case 32: // ' '
            case 33: // '!'
            case 34: // '"'
            case 35: // '#'
            case 36: // '$'
            case 37: // '%'
            case 38: // '&'
            case 39: // '\''
            case 40: // '('
            case 41: // ')'
            case 42: // '*'
            case 43: // '+'
            case 44: // ','
            case 45: // '-'
            case 46: // '.'
            case 47: // '/'
            case 48: // '0'
            case 49: // '1'
            case 50: // '2'
            case 51: // '3'
            case 52: // '4'
            case 53: // '5'
            case 54: // '6'
            case 55: // '7'
            case 56: // '8'
            case 57: // '9'
            case 58: // ':'
            case 59: // ';'
            case 60: // '<'
            case 61: // '='
            case 62: // '>'
            case 63: // '?'
            case 64: // '@'
            case 65: // 'A'
            case 66: // 'B'
            case 67: // 'C'
            case 68: // 'D'
            case 69: // 'E'
            case 70: // 'F'
            case 71: // 'G'
            case 72: // 'H'
            case 73: // 'I'
            case 74: // 'J'
            case 75: // 'K'
            case 76: // 'L'
            case 77: // 'M'
            case 78: // 'N'
            case 79: // 'O'
            case 80: // 'P'
            case 81: // 'Q'
            case 82: // 'R'
            case 83: // 'S'
            case 84: // 'T'
            case 85: // 'U'
            case 86: // 'V'
            case 87: // 'W'
            case 88: // 'X'
            case 89: // 'Y'
            case 90: // 'Z'
            case 91: // '['
            case 92: // '\\'
            case 93: // ']'
            default:
                return false;
        }
    }
}
