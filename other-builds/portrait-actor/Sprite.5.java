/*
 * Actor state machine for the player and the other sprites. `state` selects the
 * current behaviour; the surrounding tile codes and the input decide the next one.
 */
public final class Sprite implements Actor {
   /**
    * Horizontal sub-position; states 85 to 93 subtract it from the target's predicted subX and
    * divide by 8 to aim a lunge.
    */
   public int subX;
   private int subY;
   public int flags;
   /**
    * Starts at -1. Short actions (65, 135, 150, 159, 160 to 162, 168) return to it when their
    * animation ends, and slide and fall states read it to choose an idle variant.
    */
   private int previousState = -1;
   /**
    * -1 means nothing is queued; states 51 to 53 switch to it when their animation ends and reset
    * it to -1, otherwise they snap to the ground.
    */
   private int queuedState = -1;
   /**
    * -1 until the first setState; update() dispatches on this value.
    */
   public int state = -1;
   /**
    * The test frame == 1 && frameTick == 0 picks out the first tick of frame 1, so launches, lunge
    * aiming and the health reset in state 35 happen there and not on every frame.
    */
   public int frame;
   private int frameTick;
   /**
    * Read as left, top, right, bottom: bounds[0] + bounds[2] >> 1 gives the centre x, bounds[3] is
    * used as the foot y, and bounds[3] - bounds[1] is the height.
    */
   public int[] bounds;
   /**
    * Read on Game.projectile, where overlap with the player's bounds counts as a hit.
    */
   public int[] activeBounds;
   public int[] bodyBounds;
   private boolean locked;
   public Animation animation;
   /**
    * A carried sprite; while it is in state 108 it copies this sprite's posX each frame, and in
    * states 6, 7, 64, 147 and 149 it also copies posY and facing.
    */
   public Sprite attached;
   public Sprite target;
   /**
    * State 27 pulls posY back by velocityY >> 8, so velocities are held at 256 times position
    * units; the fall clamp of 3413, for example, is 13 units per frame after the shift.
    */
   public int velocityX;
   public int velocityY;
   /**
    * Set per state to 0, 341, 512 or 1024; states that hold the sprite still zero it together with
    * both velocities.
    */
   private int gravity;
   public int posX;
   public int posY;
   private int step = 1;
   /**
    * Gives the sign of most horizontal velocities set below, e.g. facingLeft ? -2048 : 2048.
    */
   public boolean facingLeft;
   public int subtype;
   public int type;
   private int counter;
   public int depth;
   /**
    * Compared with the values 1 and 2, and also tested as a bit mask with 4, 8, 0x10 and 0x80.
    */
   public int status;
   public int alert;
   public int countdown;
   /**
    * Bit 0 of a target's value sets this sprite's facing when state 3 snaps onto that target.
    */
   private int orientation;
   /**
    * A target with role 1 lets state 3 finish only once Game.liftProgress equals
    * Game.liftRequired.
    */
   public int role;
   /**
    * Set to 1 when double-jump input arrives while canDoubleJump is set.
    */
   public int pendingAction;
   /**
    * On the opponent, a negative value together with a distance of 4 or 5 tiles selects the
    * alternate firing states.
    */
   private int heading;
   public static int[] stats;
   /**
    * Shared by all sprites; several checks use `!armed && anchor == null` to decide to fall, and
    * state 102 places the sprite beside the anchor's bounds.
    */
   public static Sprite anchor;
   /**
    * Shared by all sprites; used for projectile contact, firing distance, the melee checks and the
    * special move.
    */
   public static Sprite opponent;
   /**
    * While set, jumping and the special move are blocked, and state 27 lands in 147 instead of 0.
    */
   private static boolean sneaking = false;
   /**
    * Counts down from 30: once per hit and every second tick while Game.isActive(1) and the
    * special is unused. The special needs it at 0 or below and sets it back to 30.
    */
   public static int cooldown = 30;
   private static boolean altAttack = false;
   private static boolean heavyAttack = false;
   // Tile codes sampled around the sprite.
   private static int tileBody;
   private static int tileHead;
   private static int tileFootBack;
   private static int tileFoot;
   private static int tileFootFront;
   private static int tileLeft;
   private static int tileRight;
   private static int tileLowLeft;
   private static int tileLowRight;
   private static int stepLeft;
   private static int stepRight;
   /**
    * Decides between states 16 and 17 when jumping, lets health 0 go through state 35, and gates
    * every firing branch; status bits 0x10 and 0x80 clear it.
    */
   public static boolean armed;
   public static final int[] kindAnim = {0, 0, 2, 3, 4, 2, 5, 6, 7, 8, 9, 11, 12, 13, 14, -1, 17, 18, -1, 20, 28, 22, -1, -1,
         22, 26, 0, -1, -1, -1, -1, -1, 28, -1, -1, -1};
   /**
    * While set, states 135 and 141 keep their own handling, and the reload choice uses states 155,
    * 178 or 179.
    */
   private boolean mounted = false;
   private static int hurtTimer;
   /**
    * Chooses between the special-style attackMode 0 branch, which needs it set, and the ranged
    * attackMode 1 branches, which need it clear.
    */
   private static boolean charged = false;
   /**
    * Counts consecutive frames in which velocityY had to be clamped, and resets to 0 on the first
    * frame without a clamp.
    */
   private static int fallFrames;
   /**
    * Incremented on every frame spent in a walking state; the ledge climb in those states needs
    * more than 2.
    */
   private static int walkFrames;
   /**
    * While set, horizontal velocity is forced to 0 on the ground, jumping is blocked and slides
    * stop at once.
    */
   private static boolean frozen = false;
   // Per-frame permissions, cleared at the start of every update.
   private static boolean airborne;
   private static boolean canJump;
   private static boolean vaultLeft;
   private static boolean vaultRight;
   private static boolean canAct;
   private static boolean canGrab;
   private static boolean canDrop;
   private static boolean canDoubleJump;
   /**
    * Must be true for the special move to start; setting specialUsed stops the cooldown drain.
    */
   public static boolean specialEnabled = false;
   public static boolean specialUsed = false;
   /**
    * Tested only for weapon 2 when deciding whether a reload may start.
    */
   public static int reserveAmmoB = 40;
   /**
    * Tested only for weapon 4 when deciding whether a reload may start.
    */
   public static int reserveAmmoC = 6;
   /**
    * Only the values 1, 2 and 4 are compared. Idle, reload and firing states come in one variant
    * per weapon, e.g. 61, 172 and 165 for weapons 1, 2 and 4.
    */
   public static byte weapon = 1;
   /**
    * A reload is offered while it is below 6, 15 or 3 for weapons 1, 2 and 4; ranged attacks need
    * it above 0.
    */
   public static int clipAmmo = 6;
   public static int[] bankValues = {6, 15, 3, 1};
   /**
    * Set by key 1024 on the ground. The next ground frame turns it into a reload state, and the
    * reload states clear both pending flags when their animation ends.
    */
   private static boolean reloadPending = false;
   private static boolean reloadAltPending = false;
   /**
    * Frames left before health may regenerate. 0 enables regeneration, a positive value counts
    * down, and -1 leaves it idle until something sets it to 60 again.
    */
   private static int regenDelay = 0;
   /**
    * When state 82 ends, a set flag sends the sprite into state 18 instead of falling, and the
    * flag is cleared.
    */
   private static boolean resumeAttack = false;
   /**
    * Persists across frames and is only reset after passing 50; drives the timed release in the
    * wait code after the switch.
    */
   private static int waitFrames = 0;
   private static boolean waitExpired = false;
   public static int bonus;
   public static Sprite current;
   /**
    * Read on the opponent as distance / 15; only 4 and 5 select the alternate firing states, since
    * integer division maps 60 to 89 onto 4 and 5.
    */
   private int distance = 0;
   private static boolean specialActive;
   /**
    * Read on the opponent; while it is set, state 141 refuses the forward dismount into state 102.
    */
   private boolean blocking = false;
   public static int[] frameTable;
   /**
    * 0 selects a melee state and 1 a ranged shot. It is static and is not reset in this method, so
    * a frame in which no branch assigns it reuses the last value.
    */
   public static int attackMode;
   public static int attackCounter;
   /**
    * -1 means none. State 83 passes it to Game.addItem once its animation ends, opens screen 21 if
    * that call returns true, and resets it to -1.
    */
   private static int pendingItem;

   /**
    * Per-frame update. It handles projectile contact, cooldown, health regeneration and death,
    * clamps falls, and runs the state switch inside nested labelled blocks that share the ground,
    * jump and fall code. It then checks the hazard tiles and, on a normal tile, reads attack,
    * reload, special, jump, grab, drop and vault input.
    */
   private void update() {
      // A projectile hits if it overlaps the player. Without overlap, it still hits when an
      // opponent both overlaps the player and faces them; any other case leaves the block
      // untouched.
      projectileHit: {
         if (Game.projectile != null) {
            if (!intersects(Game.player.bounds, Game.projectile.activeBounds)) {
               if (opponent == null) {
                  break projectileHit;
               }
               if (!intersects(Game.player.bounds, opponent.bounds)) {
                  break projectileHit;
               }
               if (!opponent.isFacing(Game.player)) {
                  break projectileHit;
               }
            }
            // Damage is fixed at 4; each hit also shortens the cooldown by one and removes the
            // projectile, so one projectile counts only once.
            Game.player.takeHit(4, 0, 0, Game.projectile);
            if (cooldown > 0) {
               cooldown--;
            }
            Game.removeSprite(Game.projectile);
            onHit();
         }
      }
      // Drains the cooldown on even ticks only, so from 30 it reaches 0 after 60 ticks, unless
      // hits shorten it first.
      if (Game.isActive(1) && cooldown > 0 && !specialUsed && Game.tick % 2 == 0) {
         cooldown--;
         Game.hudDirty = true;
      }
      // Regenerates only when the delay has run out, health is below maximum and status is exactly
      // 2, then only on ticks divisible by 100. Example: maxHealth 100, health 95 and a rate of 10
      // gives 105, which is clamped to 100 and sets the delay to -1.
      if (regenDelay == 0 && stats[1] < Game.maxHealth && status == 2) {
         if (Game.tick % 100 == 0) {
            stats[1] += Actor.regenRates[1];
            Game.hudDirty = true;
            // A step that reaches or overshoots maxHealth is cut back to it and sets the idle marker.
            if (stats[1] >= Game.maxHealth) {
               stats[1] = Game.maxHealth;
               regenDelay = -1;
            }
         }
      } else if (regenDelay >= 0) {
         regenDelay--;
      }
      if (attached != null && attached.state == 108) {
         attached.posX = posX;
      }
      Game.playerHit = false;
      if (hurtTimer > 0) {
         hurtTimer--;
      }
      // At health 0 or below an armed sprite plays state 35, which sets screen 12 once its
      // animation ends; an unarmed one switches to screen 12 at once.
      if (stats[1] <= 0) {
         if (armed) {
            setState(35);
         } else {
            Game.setScreen(12);
            Game.screenTimer = 0;
         }
      }
      // Status bit 0x10 (unless already in state 35) or bit 0x80 disarms the sprite and skips the
      // rest of the update after refreshing bounds.
      if ((status & 0x10) != 0 && this.state != 35 || (status & 0x80) != 0) {
         armed = false;
         updateBounds();
         return;
      }
      // Clamps downward speed at 3413 and counts the frames the clamp holds, for longer falls.
      if (velocityY > 3413) {
         velocityY = 3413;
         fallFrames++;
      } else {
         fallFrames = 0;
      }
      // Any alert level above 0 lowers status to 1. When the alert is over, status goes back to 2
      // and regeneration waits 60 frames.
      if (Game.alertLevel > 0) {
         if (status > 1) {
            status = 1;
         }
      } else if (status <= 1) {
         status = 2;
         regenDelay = 60;
      }
      // Collision mode is on for states up to 31 and for the walking states 146, 164 and 171, and
      // off for all others.
      setCollisionMode(this.state <= 31 || this.state == 146 || this.state == 164 || this.state == 171);
      airborne = false;
      canJump = false;
      vaultLeft = false;
      vaultRight = false;
      canAct = false;
      canGrab = false;
      canDrop = false;
      canDoubleJump = false;
      // Exit from the switch runs these blocks: `break falling` runs the fall code, `break
      // leaping` grants a double jump and then runs the jump code, `break jumping` runs the jump
      // code only, `break standing` runs the wall-top test and then the ground code, and `break
      // onGround` runs only the ground code. `break handled` skips to the hazard and input checks.
      // A plain `break` runs the timed wait code.
      handled: {
         onGround: {
            standing: {
               jumping: {
                  leaping: {
                     falling: {
                        switch (this.state) {
                           case 0:
                           case 1:
                           case 144:
                           case 163:
                           case 170:
                           case 180:
                           case 181:
                              break standing;
                           case 2:
                           case 8:
                           case 21:
                           case 61:
                           case 145:
                           case 165:
                           case 172:
                              break onGround;
                           case 3:
                           case 4:
                              Game.playClip(Game.liftClip);
                              // Once the animation ends, state 3 tries to snap onto its target and
                              // state 4 returns to the idle state of the current weapon.
                              if (animationDone()) {
                                 flags |= 0x40;
                                 if (this.state == 3) {
                                    if (target != null) {
                                       // A role-1 target blocks completion until Game.liftProgress
                                       // equals Game.liftRequired; until then the sprite stays in
                                       // state 3 and retries every frame.
                                       if (target.role != 1 || Game.liftProgress == Game.liftRequired) {
                                          facingLeft = (target.orientation & 1) != 0;
                                          // Centres the sprite on the target's bounds and puts its
                                          // feet on the target's bottom edge, then refreshes its
                                          // own bounds.
                                          posX = target.bounds[0] + target.bounds[2] >> 1;
                                          posY = target.bounds[3];
                                          updateBounds();
                                          if (target.role == 1) {
                                             Game.playClip(Game.throwClip);
                                             Game.liftProgress = 0;
                                          }
                                          setState(4);
                                          setTarget((Sprite) null);
                                       }
                                    } else {
                                       setState(101);
                                    }
                                 } else if (weapon == 4) {
                                    setState(163);
                                 } else if (weapon == 2) {
                                    setState(170);
                                 } else {
                                    setState(0);
                                 }
                                 velocityX = 0;
                              }
                              break handled;
                           case 5:
                              velocityX = 0;
                              velocityY = 0;
                              gravity = 0;
                              if ((canJump || canDoubleJump || vaultRight || vaultLeft) && (Game.isKeyPressed(16388)
                                    || facingLeft && Game.isKeyPressed(2) || !facingLeft && Game.isKeyPressed(8))) {
                                 setState(17);
                                 attached = null;
                              }
                              // Key 94324 held cancels the hold at once: the attachment is dropped
                              // and the sprite snaps to the ground.
                              if (Game.isKeyHeld(94324)) {
                                 attached = null;
                                 snapToGround();
                                 break handled;
                              }
                              if (animationDone()) {
                                 attached = null;
                                 // When the hold ends, a body tile above 12 picks state 61;
                                 // otherwise weapon 2 picks 170, weapon 4 picks 163 and any other
                                 // weapon picks 0.
                                 setState(tileBody > 12 ? 61 : weapon == 2 ? 170 : weapon == 4 ? 163 : 0);
                              }
                              break handled;
                           case 6:
                           case 7:
                           case 64:
                           case 147:
                           case 149:
                              mounted = false;
                              anchor = null;
                              // State 149 moves the sprite at ±853 while key 4112 or 8256 is
                              // pressed or held. Letting go of both, or a moveInput of 0, stops it
                              // in state 147.
                              if (this.state == 149) {
                                 if (!Game.isKeyPressed(4112) && !Game.isKeyHeld(4112)) {
                                    if (!Game.isKeyPressed(8256) && !Game.isKeyHeld(8256)) {
                                       if (Game.isKeyReleased(4112) || Game.isKeyReleased(8256)) {
                                          velocityX = 0;
                                          setState(147);
                                       }
                                    } else {
                                       velocityX = 853;
                                    }
                                 } else {
                                    velocityX = -853;
                                 }
                                 if (Game.moveInput == 0) {
                                    velocityX = 0;
                                    setState(147);
                                 }
                              } else {
                                 // The other states in this group halve velocityX every frame,
                                 // e.g. 2048, 1024, 512, so the sprite slides to a stop.
                                 velocityX /= 2;
                              }
                              velocityY = 0;
                              gravity = 0;
                              // A type-12 attachment is released here; any other attachment,
                              // unless it is in state 108, is moved onto this sprite's position
                              // and facing.
                              if (attached != null && attached.type == 12 && attached.state != 108) {
                                 release();
                              } else if (attached != null && attached.state != 108) {
                                 attached.facingLeft = facingLeft;
                                 attached.posX = posX;
                                 attached.posY = posY;
                              }
                              // With anchor cleared a few lines above, this falls whenever the
                              // sprite is unarmed.
                              if (!armed && anchor == null) {
                                 startFall(0);
                              }
                              // A facing-side tile of 19 or more blocks horizontal movement for
                              // this frame.
                              if ((facingLeft ? tileLeft : tileRight) >= 19) {
                                 velocityX = 0;
                              }
                              if (animationDone() && this.state != 149) {
                                 if (attached != null && attached.state != 108) {
                                    release();
                                 }
                                 // If the player is not in state 64 the sprite snaps to the
                                 // ground; otherwise it moves to the weapon's idle state: 165 for
                                 // weapon 4, 172 for weapon 2 and 61 for the others.
                                 if (Game.player.state != 64) {
                                    snapToGround();
                                 } else if (weapon == 4) {
                                    setState(165);
                                 } else if (weapon == 2) {
                                    setState(172);
                                 } else {
                                    setState(61);
                                 }
                              }
                              // Keeps pushing the regeneration delay back to 60 while in these
                              // states with status 2, so health does not regenerate here.
                              if (status == 2) {
                                 regenDelay = 60;
                              }
                              if (this.state != 149 && this.state != 147) {
                                 break handled;
                              }
                              // Only states 147 and 149 get here. Within 15 units of
                              // Game.rightLimit or Game.leftLimit movement toward that edge is
                              // stopped, and a limit of 0 turns its test off.
                              if (facingLeft && (Game.isKeyPressed(8256) || Game.isKeyHeld(8256))) {
                                 if (posX > Game.rightLimit - 15 && Game.rightLimit != 0) {
                                    velocityX = 0;
                                 }
                                 break handled;
                              }
                              if ((!facingLeft && Game.isKeyPressed(4112) || Game.isKeyHeld(4112)) && posX < Game.leftLimit + 15
                                    && Game.leftLimit != 0) {
                                 velocityX = 0;
                              }
                              break handled;
                           case 9:
                           case 146:
                           case 164:
                           case 171:
                              mounted = false;
                              walkFrames++;
                              // Walking into a facing-side tile of 19 or more ends the walk: a
                              // step code of 1 climbs through state 108 and a code of 2 through
                              // state 109. With no step code, after more than 2 walking frames and
                              // at a ledge, the sprite grabs the ledge or jumps up in state 175.
                              if (velocityX != 0) {
                                 int stepTile = facingLeft ? stepLeft : stepRight;
                                 if ((facingLeft ? tileLeft : tileRight) >= 19) {
                                    if (stepTile == 1 && anchor == null) {
                                       velocityX = 0;
                                       velocityY = 0;
                                       if (Game.variant == 1) {
                                          setState(108);
                                       }
                                       break handled;
                                    }
                                    if (stepTile == 2 && anchor == null) {
                                       velocityX = 0;
                                       velocityY = 0;
                                       if (Game.variant == 1) {
                                          setState(109);
                                       }
                                       break handled;
                                    }
                                    if (walkFrames > 2 && atLedge() && Game.variant == 1) {
                                       if (grabLedge()) {
                                          gravity = 0;
                                          velocityY = 0;
                                          velocityX = 0;
                                          break handled;
                                       }
                                       setState(175);
                                       velocityX = 0;
                                       velocityY = -2048;
                                       break handled;
                                    }
                                 }
                              }
                              break standing;
                           case 11:
                           case 18:
                           case 29:
                              // Without key 1024 pressed, input is reset here; these states then
                              // get a double jump and run the shared jump code.
                              if (!Game.isKeyPressed(1024)) {
                                 Game.resetInput();
                              }
                              break leaping;
                           case 12:
                           case 28:
                              break falling;
                           case 13:
                              velocityY = 0;
                              velocityX = 0;
                              // After the windup animation, state 14 launches at ±2048
                              // horizontally and -2730 vertically.
                              if (animationDone()) {
                                 setState(14);
                                 velocityX = facingLeft ? -2048 : 2048;
                                 velocityY = -2730;
                              }
                              break handled;
                           case 14:
                           case 17:
                              break leaping;
                           case 16:
                              velocityY = 0;
                              velocityX = 0;
                              // When the windup ends, state 17 starts. With Game.variant 1 the
                              // launch is a higher ±2048, -3072. Otherwise a jump lock or frozen
                              // flag removes the horizontal part, and the vertical speed is -2730.
                              if (animationDone()) {
                                 setState(17);
                                 if (Game.variant == 1) {
                                    velocityX = facingLeft ? -2048 : 2048;
                                    velocityY = -3072;
                                 } else {
                                    if (Game.jumpLocked) {
                                       velocityX = 0;
                                    } else {
                                       velocityX = frozen ? 0 : facingLeft ? -2048 : 2048;
                                    }
                                    velocityY = -2730;
                                 }
                              }
                              break handled;
                           case 19:
                           case 20:
                           case 94:
                              break jumping;
                           case 22:
                              if (target == null) {
                                 startFall(0);
                              }
                              break handled;
                           case 23:
                           case 25:
                           case 112:
                           case 166:
                           case 173:
                              // Unarmed and without an anchor, the sprite falls at once and gets
                              // no jump.
                              if (!armed && anchor == null) {
                                 canJump = false;
                                 startFall(0);
                                 break handled;
                              }
                              // Facing left, tile 20 one column left of the bounds and one row
                              // above the feet stops horizontal movement.
                              if (facingLeft && Game.tileAt(this.bounds[0] / 15 - 1, posY / 15 - 1) == 20) {
                                 velocityX = 0;
                              }
                              // A low tile in the range 14 to 17 on the facing side cuts this
                              // state short to state 0.
                              if (!facingLeft) {
                                 if (tileLowRight >= 14 && tileLowRight <= 17) {
                                    setState(0);
                                 }
                              } else if (tileLowLeft >= 14 && tileLowLeft <= 17) {
                                 setState(0);
                              }
                              // State 23 runs at ±3072 while the foot tile is outside 14 to 17. A
                              // wall or frozen flag stops it through changeState(this.state, 4),
                              // the animation's end picks the next state, and open ground ahead
                              // starts a fall.
                              if (this.state == 23) {
                                 if (tileFoot != 14 && tileFoot != 15 && tileFoot != 17 && tileFoot != 16) {
                                    velocityX = facingLeft ? -3072 : 3072;
                                    if (tileFoot != 14 && tileFoot != 15) {
                                       if (tileFoot == 17 || tileFoot == 16) {
                                          velocityY = -velocityX >> 1;
                                          gravity = 0;
                                       }
                                    } else {
                                       velocityY = velocityX >> 1;
                                       gravity = 0;
                                    }
                                    if ((hitWall() || frozen) && velocityX != 0) {
                                       velocityX = 0;
                                       changeState(this.state, 4);
                                    }
                                    // When the run ends, Game.variant 1 goes to walking state 9
                                    // and other variants to the weapon's idle state; weapon 1
                                    // facing left uses changeState(61, 4097) instead of
                                    // setState(61).
                                    if (animationDone()) {
                                       velocityX = 0;
                                       if (Game.variant == 1) {
                                          setState(9);
                                       } else if (weapon == 4) {
                                          setState(165);
                                       } else if (weapon == 2) {
                                          setState(172);
                                       } else if (facingLeft) {
                                          changeState(61, 4097);
                                       } else {
                                          setState(61);
                                       }
                                    }
                                    if (tileFootFront == 0 && (!facingLeft && tileLowRight == 0 || facingLeft && tileLowLeft == 0)) {
                                       canJump = false;
                                       startFall(0);
                                    }
                                    break handled;
                                 }
                                 // State 23 with a foot tile from 14 to 17 stops and falls instead
                                 // of running.
                                 velocityX = 0;
                                 startFall(0);
                                 break handled;
                              }
                              if (hitWall() && velocityX != 0) {
                                 velocityX = 0;
                                 changeState(this.state, 4);
                              }
                              // When the animation ends, the other slide states go back to the
                              // idle variant they came from (172, 165 or 61) or else to state 0.
                              if (animationDone()) {
                                 velocityX = 0;
                                 setState(previousState == 172 ? 172 : previousState == 165 ? 165 : previousState == 61 ? 61 : 0);
                                 // After a switch to state 0 the tiles are scanned again before
                                 // tileBody is read. A body tile above 12 then moves the sprite to
                                 // the weapon's idle variant of state 61.
                                 if (this.state == 0) {
                                    scanTiles();
                                    if (tileBody > 12) {
                                       if (weapon == 4) {
                                          setState(165);
                                       } else if (weapon == 2) {
                                          setState(172);
                                       } else {
                                          setState(61);
                                       }
                                    }
                                 }
                              }
                              break handled;
                           case 24:
                           case 56:
                           case 58:
                              // These states keep the sprite in place through a target; without
                              // one it snaps to the ground. Jumping stays allowed.
                              if (target == null) {
                                 snapToGround();
                              }
                              canJump = true;
                              break handled;
                           case 26:
                           case 175:
                              airborne = true;
                              // State 175 holds still until its animation ends and then becomes
                              // 26.
                              if (this.state == 175) {
                                 velocityX = 0;
                                 if (animationDone()) {
                                    setState(26);
                                    break handled;
                                 }
                              }
                              // Rising in state 26 uses gravity 341 when Game.variant is not 1,
                              // far lighter than the 1024 of a normal jump.
                              if (Game.variant != 1) {
                                 gravity = 341;
                              }
                              // The climb stops and drops into state 27 at 1024 when vertical
                              // speed turns non-negative, or when the key for the facing side is
                              // released. For facing right, the key test applies only when
                              // Game.variant is not 1.
                              if ((facingLeft ? !Game.isKeyHeld(4112) : !Game.isKeyHeld(8256) && Game.variant != 1) || velocityY >= 0) {
                                 canGrab = false;
                                 velocityX = 0;
                                 velocityY = 1024;
                                 changeState(27, 36);
                                 break handled;
                              }
                              canGrab = true;
                              if (animationDone()) {
                                 if (Game.variant == 1) {
                                    if (tileRight == 0) {
                                       canGrab = false;
                                       velocityX = 0;
                                       gravity = 0;
                                       velocityY = 0;
                                       setState(46);
                                    }
                                 } else {
                                    // Looks for a ledge just past the facing edge: col is 3 units
                                    // beyond it and nextCol the column next to it toward the
                                    // sprite. Example: bounds[1] = 100 and facing right with
                                    // bounds[2] = 52 gives row 6, col 3 and nextCol 2, and rows 6
                                    // and then 5 are checked.
                                    boolean found = false;
                                    int row = (this.bounds[1] + 8) / 15;
                                    int col;
                                    int nextCol;
                                    if (facingLeft) {
                                       nextCol = (col = (this.bounds[0] - 3) / 15) + 1;
                                    } else {
                                       nextCol = (col = (this.bounds[2] + 3) / 15) - 1;
                                    }
                                    for (int n = 0; n < 2; n++) {
                                       row -= n;
                                       // A ledge needs a tile of 19 or more at (col, row) with
                                       // empty tiles (0 or less) above it and at both rows of
                                       // nextCol.
                                       if (Game.tileAt(col, row) >= 19 && Game.tileAt(col, row - 1) <= 0 && Game.tileAt(nextCol, row) <= 0
                                             && Game.tileAt(nextCol, row - 1) <= 0) {
                                          found = true;
                                          break;
                                       }
                                    }
                                    if (found && grabLedge()) {
                                       gravity = 0;
                                       velocityY = 0;
                                       velocityX = 0;
                                    }
                                 }
                              }
                              break handled;
                           case 27:
                              // Key 16388, or the key pair that matches the facing side, moves the
                              // sprite into state 84 from this hold.
                              if (Game.isKeyHeld(16388) || facingLeft && Game.isKeyHeld(8264) || !facingLeft && Game.isKeyHeld(4114)) {
                                 setState(84);
                              }
                              // Losing tile 20 on the facing side, or finding tile 20 low on that
                              // side, ends the hold with a fall.
                              if ((facingLeft ? tileLeft : tileRight) != 20) {
                                 startFall(0);
                              }
                              // Foot tile 7 undoes this frame's vertical move (velocityY >> 8) and
                              // stands the sprite up: in state 147 when sneaking, otherwise in
                              // state 0.
                              if (tileFoot == 7) {
                                 posY -= velocityY >> 8;
                                 velocityY = 0;
                                 setState(sneaking ? 147 : 0);
                              }
                              if (tileFoot >= 19) {
                                 snapToGround();
                              }
                              if ((facingLeft ? tileLowLeft : tileLowRight) == 20) {
                                 startFall(0);
                              }
                              break handled;
                           case 31:
                              // For Game.variant 1, falls that did not start in state 17 lose half
                              // their horizontal speed each frame.
                              if (previousState != 17 && Game.variant == 1) {
                                 velocityX /= 2;
                              }
                              break falling;
                           case 32:
                           case 33:
                              // When the animation ends, state 32 turns the sprite around and
                              // resets input. Both states then go on to the timed wait code; until
                              // then they do nothing more.
                              if (animationDone()) {
                                 if (this.state == 32) {
                                    facingLeft = !facingLeft;
                                    Game.resetInput();
                                 }
                                 break;
                              }
                              break handled;
                           case 35:
                              // Health is set to 0 on the first tick of frame 1; screen 12 follows
                              // when the animation ends. Returning here skips the hazard and input
                              // checks while dying.
                              if (frame == 1 && frameTick == 0) {
                                 stats[1] = 0;
                                 attached = null;
                                 Game.hudDirty = true;
                              }
                              // Horizontal speed is divided by 4 each frame, so the sprite slides
                              // briefly and stops.
                              velocityX >>= 2;
                              velocityY = 0;
                              gravity = 0;
                              if (animationDone()) {
                                 Game.setScreen(12);
                                 Game.screenTimer = 0;
                              }
                              return;
                           case 36:
                           case 37:
                           case 38:
                              velocityX = 0;
                              velocityY = 0;
                              // A horizontal key counts toward a vault only when the tile on that
                              // side is below 12. Keys 2 and 8 also turn the sprite, and vaultLeft
                              // or vaultRight is set after at least 3 hold frames.
                              if (Game.isKeyHeld(4112) && tileLeft < 12) {
                                 if (Game.keyHoldFrames >= 3) {
                                    vaultLeft = true;
                                 }
                                 break handled;
                              }
                              if (Game.isKeyHeld(2) && tileLeft < 12) {
                                 facingLeft = true;
                                 if (Game.keyHoldFrames >= 3) {
                                    vaultLeft = true;
                                 }
                                 break handled;
                              }
                              if (Game.isKeyHeld(8) && tileRight < 12) {
                                 facingLeft = false;
                                 if (Game.keyHoldFrames >= 3) {
                                    vaultRight = true;
                                 }
                                 break handled;
                              }
                              if (Game.isKeyHeld(8256) && tileRight < 12) {
                                 if (Game.keyHoldFrames >= 3) {
                                    vaultRight = true;
                                 }
                                 break handled;
                              }
                              // Key 16388 leaves through changeState(39, 513) unless the body tile
                              // is 9. On tile 9, 4 or more hold frames move up at -1023 and fewer
                              // move up at -682, also turning the sprite.
                              if (Game.isKeyHeld(16388)) {
                                 if (tileBody != 9) {
                                    changeState(39, 513);
                                    break handled;
                                 }
                                 if (Game.keyHoldFrames >= 4) {
                                    changeState(36, 8);
                                    velocityY = -1023;
                                    break handled;
                                 }
                                 facingLeft = !facingLeft;
                                 setState(36);
                                 velocityY = -682;
                                 break handled;
                              }
                              // Key 33024 held: an armed sprite returns to state 0. Off foot tile
                              // 9 the sprite drops at 1706, 8 units higher. On tile 9 it moves
                              // down at 1023 after 4 hold frames and at 682 before.
                              if (Game.isKeyHeld(33024)) {
                                 if (armed) {
                                    changeState(0, 8201);
                                    Game.resetInput();
                                    break handled;
                                 }
                                 if (tileFoot != 9) {
                                    startFall(1706);
                                    posY -= 8;
                                    break handled;
                                 }
                                 if (Game.keyHoldFrames >= 4) {
                                    changeState(37, 8);
                                    velocityY = 1023;
                                    break handled;
                                 }
                                 setState(37);
                                 velocityY = 682;
                                 break handled;
                              }
                              // With no key held, the sprite stays put through changeState(38, 8).
                              changeState(38, 8);
                              break handled;
                           case 45:
                              if (Game.variant == 1) {
                                 setState(47);
                                 break handled;
                              }
                              // Goes to state 47 unless it came from 48 with none of the listed
                              // keys held. Setting canDrop lets key 33024 drop the sprite later in
                              // the frame.
                              if (previousState != 48 || Game.isKeyHeld(16388) || facingLeft && Game.isKeyHeld(4114)
                                    || !facingLeft && Game.isKeyHeld(8264)) {
                                 setState(47);
                              }
                              canDrop = true;
                              break handled;
                           case 46:
                              if (Game.variant == 1) {
                                 release();
                                 setState(47);
                                 break handled;
                              }
                              // countdown is decremented before the test, so the hold lasts until
                              // it reaches 0 or the tile 8 units ahead at foot level drops below
                              // 12. Key 16388 climbs out early through state 47.
                              if (--countdown != 0 && Game.tileAt((posX + (facingLeft ? -8 : 8)) / 15, (posY + 8) / 15) >= 12) {
                                 if (Game.isKeyHeld(16388)) {
                                    if (facingLeft) {
                                       posY -= 7;
                                    }
                                    release();
                                    setState(47);
                                 }
                                 break handled;
                              }
                              // When the hold ends, the player is moved 15 units toward the side
                              // it faces away from, then falls, and the attachment is released.
                              if (!Game.player.facingLeft) {
                                 Game.player.posX -= 15;
                              } else {
                                 Game.player.posX += 15;
                              }
                              Game.player.startFall(0);
                              release();
                              break handled;
                           case 47:
                              // When the climb animation ends, the sprite moves 8 units toward its
                              // facing side and goes to state 61 or 0 with flag 9.
                              if (animationDone()) {
                                 release();
                                 posX += facingLeft ? -8 : 8;
                                 changeState(tileBody > 12 ? 61 : 0, 9);
                              }
                              break handled;
                           case 48:
                              if (animationDone()) {
                                 setState(45);
                              }
                              break handled;
                           case 49:
                              // Aims the camera 52 units above the player and 52 units (facing
                              // left) or 104 units (facing right) to its left, and keeps cameraX
                              // from going negative.
                              Game.cameraTargetY = Game.player.posY - 52;
                              Game.cameraTargetX = Game.player.posX + (facingLeft ? -52 : -104);
                              if (Game.cameraX < 0) {
                                 Game.cameraX = 0;
                              }
                              break handled;
                           case 50:
                              if (animationDone()) {
                                 changeState(31, 32);
                              }
                              break handled;
                           case 51:
                           case 52:
                           case 53:
                              canAct = false;
                              // Horizontal movement stops while the player's facing-side tile is
                              // non-zero.
                              updateGrab();
                              if ((Game.player.facingLeft ? tileLeft : tileRight) != 0) {
                                 velocityX = 0;
                              }
                              if (animationDone()) {
                                 if (queuedState != -1) {
                                    setState(queuedState);
                                    queuedState = -1;
                                 } else {
                                    snapToGround();
                                 }
                              }
                              break handled;
                           case 55:
                           case 72:
                           case 73:
                           case 74:
                           case 104:
                           case 105:
                              // These states do no work in the switch and go straight to the
                              // hazard and input checks.
                              break handled;
                           case 59:
                              canJump = true;
                              break handled;
                           case 60:
                           case 62:
                              if (animationDone()) {
                                 // When the animation ends, state 60 goes to the weapon's 61-group
                                 // idle state (165, 172 or 61) and state 62 to its 0-group state
                                 // (163, 170 or 1).
                                 if (this.state == 60) {
                                    if (weapon == 4) {
                                       setState(165);
                                    } else if (weapon == 2) {
                                       setState(172);
                                    } else {
                                       setState(61);
                                    }
                                 } else if (weapon == 4) {
                                    setState(163);
                                 } else if (weapon == 2) {
                                    setState(170);
                                 } else {
                                    setState(1);
                                 }
                              }
                              break handled;
                           case 65:
                           case 150:
                           case 159:
                              if (animationDone()) {
                                 setState(previousState);
                              }
                              break handled;
                           case 78:
                              gravity = 0;
                              velocityY = 0;
                              velocityX = 0;
                              if (animationDone()) {
                                 setState(79);
                              }
                              break handled;
                           case 79:
                              gravity = 0;
                              velocityY = 0;
                              velocityX = 0;
                              // The special move first calls cycleWeapon until weapon 1 is
                              // selected. The shot is fired while the animation is on frame 4, and
                              // the sprite returns to state 0 when it ends.
                              while (weapon != 1) {
                                 cycleWeapon();
                              }
                              if (frame == 4) {
                                 specialActive = false;
                                 fire();
                              }
                              if (animationDone()) {
                                 setState(0);
                              }
                              break handled;
                           case 81:
                              break;
                           case 82:
                              velocityY = 0;
                              if (animationDone()) {
                                 Game.resetInput();
                                 if (resumeAttack) {
                                    setState(18);
                                    resumeAttack = false;
                                 } else {
                                    startFall(0);
                                 }
                              }
                              break handled;
                           case 83:
                              if (animationDone()) {
                                 // An item waiting in pendingItem is added when the animation
                                 // ends; screen 21 opens only if Game.addItem returns true.
                                 if (pendingItem != -1) {
                                    if (Game.addItem(0, 0, pendingItem, -1)) {
                                       Game.setScreen(21);
                                    }
                                    pendingItem = -1;
                                 }
                                 setState(0);
                              }
                              break handled;
                           case 84:
                           case 100:
                              // Keeps the camera 52 units above the player while it holds still.
                              // When the animation ends, the sprite turns and leaps away at ±2218
                              // with -2901 into state 29, unless the body tile is 20, which gives
                              // a plain fall.
                              Game.cameraY = Game.player.posY - 52;
                              gravity = 0;
                              velocityY = 0;
                              velocityX = 0;
                              if (animationDone()) {
                                 facingLeft = !facingLeft;
                                 velocityX = facingLeft ? -2218 : 2218;
                                 velocityY = tileBody == 20 ? 0 : -2901;
                                 if (velocityY == 0) {
                                    startFall(0);
                                 } else {
                                    changeState(29, 36);
                                 }
                              }
                              break handled;
                           case 87:
                              // State 87 adds gravity 1024 and then runs the same code as the
                              // states below.
                              gravity = 1024;
                           case 85:
                           case 86:
                           case 88:
                           case 93:
                              // On the first tick of frame 1 the velocity is set to close one
                              // eighth of the gap to where the target will be in 9 frames.
                              // Example: target subX 5000, target velocityX 100 and own subX 3000
                              // give (5000 + 900 - 3000) / 8 = 362.
                              if (frame == 1 && frameTick == 0) {
                                 if (target.attached != null) {
                                    target.release();
                                 }
                                 velocityX = (target.subX + target.velocityX * 9 - subX) / 8;
                                 velocityY = (target.subY + target.velocityY * 9 - subY) / 8;
                              }
                              // When the animation ends, the opponent and target are dropped and
                              // the sprite bounces off in state 94 at ±4096, -2730.
                              if (animationDone()) {
                                 opponent = null;
                                 setTarget((Sprite) null);
                                 setState(94);
                                 velocityX = facingLeft ? -4096 : 4096;
                                 velocityY = -2730;
                              }
                              break handled;
                           case 95:
                              // Moves at ±2730 until it hits a wall or the animation ends, then
                              // stops and either dies at health 0 or below, or recovers in state 1
                              // with status 1.
                              velocityX = facingLeft ? -2730 : 2730;
                              if (!hitWall() && !animationDone()) {
                                 break handled;
                              }
                              velocityX = 0;
                              velocityY = 0;
                              if (stats[1] <= 0) {
                                 setState(35);
                                 break handled;
                              }
                              setState(1);
                              status = 1;
                              break handled;
                           case 101:
                              // Key 33024 held moves the sprite from here into state 102.
                              this.depth = 99;
                              if (Game.isKeyHeld(33024)) {
                                 setState(102);
                              }
                              break handled;
                           case 102:
                              if (animationDone()) {
                                 // Needs anchor to be non-null. The sprite is placed 3 units
                                 // beyond the anchor's edge on its facing side, plus half its own
                                 // width. Example: anchor right edge 300 and width 20 give posX
                                 // 313.
                                 if (!facingLeft) {
                                    posX = anchor.bounds[2] + (Game.player.bounds[2] - Game.player.bounds[0] >> 1) + 3;
                                 } else {
                                    posX = anchor.bounds[0] - (Game.player.bounds[2] - Game.player.bounds[0] >> 1) - 3;
                                 }
                                 setState(0);
                                 anchor = null;
                                 mounted = false;
                              }
                              break handled;
                           case 108:
                           case 109:
                           case 110:
                              if (animationDone()) {
                                 if (anchor == null) {
                                    // Without an anchor, states 108, 109 and 110 raise posY by 15,
                                    // 30 and 45. With an anchor, the feet go 1 unit below the
                                    // anchor's top.
                                    posY -= (this.state - 108 + 1) * 15;
                                 } else {
                                    posY = anchor.bounds[1] + 1;
                                 }
                                 posX = this.bounds[0];
                                 setState(0);
                              }
                              break handled;
                           case 113:
                              release();
                              if (animationDone()) {
                                 velocityX = 0;
                                 velocityY = 0;
                                 setState(117);
                              }
                              break handled;
                           case 117:
                              if (animationDone()) {
                                 flags |= 0x40;
                                 if (Game.isKeyPressed(16388)) {
                                    setState(39);
                                 } else if (Game.isKeyHeld(33024)) {
                                    if (tileFoot == 9) {
                                       // Key 33024 held: on foot tile 9 the sprite moves down its
                                       // own height plus 15 and continues at 682 in state 37;
                                       // elsewhere it moves down its own height and falls.
                                       posY += this.bounds[3] - this.bounds[1] + 15;
                                       setState(37);
                                       velocityY = 682;
                                    } else {
                                       posY += this.bounds[3] - this.bounds[1];
                                       startFall(0);
                                    }
                                 }
                                 // A horizontal key with a facing-side tile other than 7 or 9
                                 // stops the sprite and restarts state 117.
                                 if ((Game.isKeyHeld(4112) || Game.isKeyHeld(8256))
                                       && (facingLeft && tileLeft != 7 && tileLeft != 9 || !facingLeft && tileRight != 7 && tileRight != 9)) {
                                    velocityX = 0;
                                    setState(117);
                                 }
                              }
                              break handled;
                           case 121:
                           case 155:
                           case 174:
                           case 177:
                           case 178:
                           case 179:
                              gravity = 0;
                              velocityY = 0;
                              velocityX = 0;
                              if (animationDone()) {
                                 finishReload();
                                 if (this.state == 121) {
                                    setState(0);
                                 } else if (this.state == 177) {
                                    setState(163);
                                 } else if (this.state == 174) {
                                    setState(170);
                                 } else if (weapon == 1) {
                                    setState(61);
                                 } else if (weapon == 4) {
                                    setState(165);
                                 } else if (weapon == 2) {
                                    setState(172);
                                 }
                                 Game.hudDirty = true;
                                 reloadPending = false;
                                 reloadAltPending = false;
                              }
                              break handled;
                           case 129:
                           case 152:
                              // Moves at ±2048 into walking state 9. In state 152 it falls once
                              // the foot tile is 0. Tile 20 on the facing side ends it with a
                              // ledge grab (state 45) or, if the grab fails, a jump up in state
                              // 175.
                              velocityX = facingLeft ? -2048 : 2048;
                              if (animationDone()) {
                                 velocityX = 0;
                                 setState(9);
                              }
                              if (this.state == 152 && tileFoot == 0) {
                                 startFall(0);
                              }
                              if ((facingLeft ? tileLeft : tileRight) == 20) {
                                 velocityX = 0;
                                 if (grabLedge()) {
                                    gravity = 0;
                                    velocityY = 0;
                                    velocityX = 0;
                                    setState(45);
                                 } else {
                                    setState(175);
                                    velocityY = -2048;
                                    velocityX = 0;
                                 }
                              }
                              break handled;
                           case 135:
                              if (animationDone()) {
                                 // When the shot ends, an unmounted sprite returns to its previous
                                 // state. A mounted one goes to 61, or to reload state 155 if a
                                 // reload is pending.
                                 if (!mounted) {
                                    setState(previousState);
                                 } else if (!reloadPending && !reloadAltPending) {
                                    setState(61);
                                 } else {
                                    setState(155);
                                 }
                              }
                              break handled;
                           case 137:
                              // Moves down at 1706 until the animation ends, then falls.
                              velocityY = 1706;
                              if (animationDone()) {
                                 velocityY = 0;
                                 startFall(0);
                              }
                              break handled;
                           case 140:
                              gravity = 512;
                              // Gravity 512 slows the rise, and the state ends in a fall once
                              // velocityY becomes positive.
                              if (velocityY > 0) {
                                 velocityY = 0;
                                 velocityX = 0;
                                 gravity = 0;
                                 startFall(0);
                                 break handled;
                              }
                              setState(140);
                              break handled;
                           case 141:
                              // Weapons 1 and 4 fire once per press of key 65568, and only while
                              // Game.activeShot is null. Weapon 2 plays its sound and enters state
                              // 167 on every frame the key is held, and fires only when no shot is
                              // active.
                              if (weapon != 2) {
                                 if (Game.isKeyPressed(65568) && Game.activeShot == null) {
                                    if (weapon == 1) {
                                       Game.playSound(19);
                                       setState(135);
                                       fire();
                                       Game.flash();
                                    } else if (weapon == 4) {
                                       Game.playSound(19);
                                       setState(160);
                                       fire();
                                       Game.flash();
                                    }
                                 }
                              } else if (Game.isKeyHeld(65568)) {
                                 Game.playSound(21);
                                 setState(167);
                                 if (Game.activeShot == null) {
                                    fire();
                                    Game.flash();
                                 }
                              }
                              // The dismounts work only with no reload pending. The forward key
                              // leaves through state 102 unless the opponent is blocking, the back
                              // key turns and stands in state 0, and keys 512 and 128 turn into
                              // state 23.
                              if (!reloadPending && !reloadAltPending && (opponent != null && !opponent.blocking || opponent == null)
                                    && (!facingLeft && Game.isKeyPressed(8) || facingLeft && Game.isKeyPressed(2))) {
                                 setState(102);
                                 mounted = false;
                                 break handled;
                              }
                              if (!reloadPending && !reloadAltPending && (facingLeft && Game.isKeyPressed(8256) || !facingLeft && Game.isKeyPressed(4112))) {
                                 mounted = false;
                                 facingLeft = !facingLeft;
                                 setState(0);
                                 anchor = null;
                                 break handled;
                              }
                              if (!reloadPending && !reloadAltPending && (facingLeft && Game.isKeyPressed(512) || !facingLeft && Game.isKeyPressed(128))) {
                                 mounted = false;
                                 facingLeft = !facingLeft;
                                 setState(23);
                                 anchor = null;
                                 break handled;
                              }
                              if (Game.isKeyPressed(2048)) {
                                 cycleWeapon();
                                 Game.hudDirty = true;
                              }
                              break handled;
                           case 160:
                           case 161:
                           case 162:
                           case 168:
                              // Holding key 65568 in state 168 plays the sound and re-enters the
                              // state every frame; all four states return to the previous state
                              // when their animation ends.
                              if (this.state == 168 && Game.isKeyHeld(65568)) {
                                 Game.playSound(21);
                                 setState(168);
                              }
                              if (animationDone()) {
                                 setState(previousState);
                              }
                              break handled;
                           default:
                              // State 96 moves 13 units toward its facing side when its animation
                              // ends. Every other unlisted state also falls when the ground snap
                              // fails at the end of its animation.
                              if (this.state == 96 && animationDone()) {
                                 posX += facingLeft ? -13 : 13;
                              }
                              if (animationDone() && !snapToGround()) {
                                 startFall(0);
                              }
                              break handled;
                        }
                        // States 32, 33 and 81: wait, then free the sprite if it stays stuck.
                        if (++waitFrames > 50) {
                           release();
                           waitExpired = true;
                           waitFrames = 0;
                           startFall(0);
                           if (Game.tileAt(posX / 15 - 2, posY / 15 - 1) != 20 && Game.tileAt(posX / 15 - 3, posY / 15 - 1) != 20) {
                              posX -= 15;
                              facingLeft = false;
                           } else if (Game.tileAt(posX / 15 + 2, posY / 15 - 1) != 20 && Game.tileAt(posX / 15 + 3, posY / 15 - 1) != 20) {
                              posX += 15;
                              facingLeft = true;
                           }
                        } else if (waitFrames == 37) {
                           release();
                        } else if (waitFrames <= 37 && animationDone()) {
                           if (attached != null && attached.state != 8) {
                              release();
                           }
                           spawnEffect(8, posX, this.bounds[1] - 20);
                        }
                        velocityY = 0;
                        velocityX = 0;
                        if (animationDone()) {
                           flags |= 0x40;
                        }
                        break handled;
                     }
                     // A fall that follows state 84 keeps the camera 52 units above the player.
                     if (previousState == 84) {
                        Game.cameraY = Game.player.posY - 52;
                     }
                     canDoubleJump = true;
                     airborne = true;
                     // A fall that leaves state 46 cannot grab again this frame; all other falls
                     // may grab and double jump.
                     if (previousState == 46) {
                        canGrab = false;
                     } else {
                        canGrab = true;
                     }
                     // Foot tiles of 12 or more, 7 or 3, or a front tile of 12 or more or 3, end
                     // the fall; tile 3 under either foot point makes land() take true.
                     if (tileFoot >= 12 && tileFootBack >= 12 && tileFootBack != 23 || tileFoot >= 12 || tileFootFront >= 12 || tileFoot == 7 || tileFoot == 3
                           || tileFootFront == 3) {
                        land(tileFoot == 3 || tileFootFront == 3);
                        break handled;
                     }
                     gravity = 1024;
                     // While still falling, the sprite switches to state 28 once the current fall
                     // animation ends.
                     if (this.state != 28 && animationDone()) {
                        setState(28);
                     }
                     break handled;
                  }
                  canDoubleJump = true;
               }
               airborne = true;
               canGrab = true;
               gravity = 1024;
               // Launch values are set once, on the first tick of frame 1. State 20 moves away
               // from its facing side at 1024. State 11 uses ±3242 and -5120, state 29 uses ±2218
               // and -2901, and state 19 goes straight up. A held jump lock outside Game.variant 1
               // is consumed and also gives 0; all other jumps use ±2048 and -2730.
               if (frame == 1 && frameTick == 0) {
                  if (this.state == 20) {
                     velocityX = facingLeft ? 1024 : -1024;
                  } else if (this.state == 11) {
                     velocityX = facingLeft ? -3242 : 3242;
                  } else if (this.state == 29) {
                     velocityX = facingLeft ? -2218 : 2218;
                  } else if (this.state == 19) {
                     velocityX = 0;
                  } else if (Game.jumpLocked && Game.variant != 1) {
                     Game.jumpLocked = false;
                     velocityX = 0;
                  } else {
                     velocityX = facingLeft ? -2048 : 2048;
                  }
                  if (this.state == 29) {
                     velocityY = -2901;
                  } else if (this.state == 11) {
                     velocityY = -5120;
                  } else {
                     velocityY = -2730;
                  }
                  // Jumping off a type-4 target in state 114 gives the higher -3072 launch and
                  // drops the target.
                  if (target != null && this.state == 17 && target.type == 4 && target.state == 114) {
                     velocityX = facingLeft ? -2048 : 2048;
                     velocityY = -3072;
                     target = null;
                  }
               }
               if (hitWall()) {
                  Game.tileAt(facingLeft ? this.bounds[0] / 15 - 1 : this.bounds[2] / 15 + 1, (this.bounds[3] + this.bounds[1] + 15) / 2 / 15);
                  // A wall hit in states 11, 17 or 20 cuts horizontal speed to 341 and keeps its
                  // sign; a speed of 0 gives -341.
                  if (this.state == 17 || this.state == 20 || this.state == 11) {
                     velocityX = velocityX > 0 ? 341 : -341;
                  }
               }
               // A body tile of 20 or more while still rising ends the jump with a fall.
               if (tileBody >= 20 && velocityY < 0) {
                  startFall(0);
               }
               if (this.state == 94) {
                  Game.resetInput();
               }
               if (this.state == 94) {
                  canGrab = false;
               }
               // Only a descending sprite lands here, with the same ground tests as the fall code
               // but without tiles 3 and 7.
               if (velocityY > 0 && (tileFoot >= 12 && tileFootBack >= 12 && tileFootBack != 23 || tileFoot >= 12 || tileFootFront >= 12)) {
                  land(false);
               }
               // When the jump animation ends, state 11 goes on to 12 and all others to falling
               // state 31, with collision mode switched on.
               if (animationDone()) {
                  if (this.state == 11) {
                     changeState(12, 36);
                  } else {
                     setState(31);
                  }
                  setCollisionMode(true);
               }
               break handled;
            }
            // Head-height tile 20 or 18 one column right, with an empty tile below it, sends the
            // sprite into state 60. The right-hand test does not depend on facing; the left-hand
            // test needs facingLeft.
            if ((Game.tileAt(posX / 15 + 1, (posY - (this.bounds[3] - this.bounds[1])) / 15) == 20
                  || Game.tileAt(posX / 15 + 1, (posY - (this.bounds[3] - this.bounds[1])) / 15) == 18) && Game.tileAt(posX / 15 + 1, posY / 15) == 0) {
               setState(60);
               break handled;
            }
            if ((facingLeft && Game.tileAt(posX / 15 - 1, (posY - (this.bounds[3] - this.bounds[1])) / 15) == 20
                  || facingLeft && Game.tileAt(posX / 15 - 1, (posY - (this.bounds[3] - this.bounds[1])) / 15) == 18)
                  && Game.tileAt(posX / 15 - 1, posY / 15) == 0) {
               setState(60);
               break handled;
            }
         }
         // The idle states of the three weapons hold still.
         if (this.state == 61 || this.state == 165 || this.state == 172) {
            velocityX = 0;
            velocityY = 0;
         }
         // When the ground snap fails, the attachment is dropped and jumping is blocked. The
         // sprite falls unless a foot or front tile is in the range 14 to 17, or the front tile is
         // 20.
         if (!snapToGround()) {
            attached = null;
            canJump = false;
            if (tileFoot != 14 && tileFoot != 15 && tileFoot != 16 && tileFoot != 17 && tileFootFront != 20 && tileFootFront != 14 && tileFootFront != 15
                  && tileFootFront != 16 && tileFootFront != 17) {
               startFall(0);
            }
         }
         // A pending reload chooses its state by context: outside the idle states and unmounted it
         // uses 121, 174 or 177; otherwise it uses 155, 178 or 179, for weapons 1, 2 and others.
         // The reload sound plays on each such frame.
         if (reloadPending || reloadAltPending) {
            if (this.state != 61 && this.state != 165 && this.state != 172 && !mounted) {
               setState(weapon == 1 ? 121 : weapon == 2 ? 174 : 177);
            } else {
               setState(weapon == 1 ? 155 : weapon == 2 ? 178 : 179);
            }
            Game.playSound(9);
         }
         if (frozen) {
            velocityX = 0;
         }
         // Leaving state 8 ends in state 0 once the current animation is done.
         if (previousState == 8 && animationDone()) {
            setState(0);
         }
      }
      // Foot or body tile 2, or isHazard(), kills through state 35, and tile 1 ends on screen 12.
      // Input is read only when neither applies.
      if (tileFoot != 2 && tileBody != 2 && !isHazard()) {
         if (tileFoot != 1 && tileBody != 1 && !isHazard()) {
            // Status bit 8 blocks actions for this frame and is cleared. Bit 4 skips the whole
            // action block once and is then cleared.
            if ((status & 8) != 0) {
               canAct = false;
               status &= ~8;
            }
            if ((status & 4) != 0) {
               status &= ~4;
            } else if (canAct) {
               // Without attack input, or with a type-8 target, key 2048 only cycles the weapon
               // and moves an idle sprite into the new weapon's idle state. For weapon 2, a held
               // key counts as attack input only when uncharged and outside Game.variant 1.
               if (!Game.isKeyPressed(65568) && (!Game.isKeyHeld(65568) || weapon != 2 || charged || Game.variant == 1) || target != null && target.type == 8) {
                  if (Game.isKeyPressed(2048)) {
                     cycleWeapon();
                     Game.hudDirty = true;
                     if (this.state == 61 || this.state == 165 || this.state == 172) {
                        setState(weapon == 2 ? 172 : weapon == 4 ? 165 : 61);
                     }
                  }
               } else {
                  // The charged special press, or the alt or heavy flags outside Game.variant 1,
                  // select melee mode 0. The uncharged press for weapons 1 and 4, or the held key
                  // for weapon 2, stop the player and select ranged mode 1. Facing an opponent in
                  // state 92, those two branches call beginAttack(2) instead.
                  if (armed && Game.isKeyPressed(65568) && charged && !specialUsed || altAttack || heavyAttack && Game.variant != 1) {
                     attackMode = 0;
                     if (this.state != 61 && this.state != 165 && this.state != 172) {
                        velocityX = 0;
                        if (opponent != null && intersects(this.bounds, opponent.bounds)) {
                           velocityX = 0;
                        }
                     }
                  } else if (armed && Game.isKeyPressed(65568) && !charged && weapon != 2 && Game.variant != 1 && Game.player.state != 96) {
                     Game.player.velocityX = 0;
                     if (opponent != null && opponent.state == 92) {
                        Game.player.beginAttack(2);
                     } else {
                        Game.hudDirty = true;
                        attackMode = 1;
                     }
                  } else if (armed && Game.isKeyHeld(65568) && !charged && weapon == 2 && Game.variant != 1) {
                     Game.player.velocityX = 0;
                     if (opponent != null && opponent.state == 92) {
                        Game.player.beginAttack(2);
                     } else {
                        Game.hudDirty = true;
                        attackMode = 1;
                     }
                  }
                  // Mode 0 freezes the sprite in the air and picks state 151 when altAttack is
                  // set, 114 when heavyAttack is set, and 51 otherwise.
                  if (attackMode == 0 && Game.variant != 1) {
                     velocityY = 0;
                     gravity = 0;
                     setState(altAttack ? 151 : heavyAttack ? 114 : 51);
                  } else if (attackMode == 1 && !reloadAltPending && clipAmmo > 0 && this.state != 142 && this.state != 147) {
                     if (attached != null && attached.state == 108) {
                        release();
                     }
                     if (Game.activeShot == null) {
                        // Outside the idle states, an opponent at distance / 15 of 4 or 5 with
                        // negative heading selects the alternate shot: 150, 162 or 169 instead of
                        // 135, 160 or 167 for weapons 1, 4 and 2. Example: distance 75 gives 5, so
                        // it qualifies, while 90 gives 6 and does not.
                        if (this.state != 61 && this.state != 165 && this.state != 172) {
                           if (armed && weapon == 1) {
                              Game.playSound(19);
                              if (opponent != null && opponent.distance / 15 > 3 && opponent.distance / 15 < 6 && opponent.heading < 0) {
                                 setState(150);
                              } else {
                                 setState(135);
                              }
                           } else if (armed && weapon == 4) {
                              Game.playSound(19);
                              if (opponent != null && opponent.distance / 15 > 3 && opponent.distance / 15 < 6 && opponent.heading < 0) {
                                 setState(162);
                              } else {
                                 setState(160);
                              }
                           } else if (armed && weapon == 2) {
                              Game.playSound(21);
                              if (opponent != null && opponent.distance / 15 > 3 && opponent.distance / 15 < 6 && opponent.heading < 0) {
                                 setState(169);
                              } else {
                                 setState(167);
                              }
                           }
                        } else if (opponent != null && opponent.distance / 15 > 3 && opponent.distance / 15 < 6 && opponent.heading < 0) {
                           if (weapon == 4) {
                              Game.playSound(19);
                              setState(161);
                           } else if (weapon == 2) {
                              Game.playSound(21);
                              setState(168);
                           } else {
                              Game.playSound(19);
                              setState(159);
                           }
                        } else if (weapon == 4) {
                           Game.playSound(19);
                           setState(161);
                        } else if (weapon == 2) {
                           Game.playSound(21);
                           setState(168);
                        } else {
                           Game.playSound(19);
                           setState(65);
                        }
                        // An opponent within 53 units horizontally and less than 45 units above
                        // the feet gets shot only while it faces this sprite; any other opponent,
                        // or none, is shot straight away.
                        if (opponent != null) {
                           if (Math.abs(opponent.posX - Game.player.posX) < 53 && posY - opponent.posY < 45) {
                              if (opponent.isFacing(this)) {
                                 fire();
                              }
                           } else {
                              fire();
                           }
                        } else {
                           fire();
                        }
                     }
                  }
               }
               if (Game.isKeyPressed(1024)) {
                  // Weapon 1 can reload whenever its clip is below 6. Weapons 2 and 4 also need
                  // reserve ammo, below 15 and 3 respectively.
                  if (armed && (weapon == 1 && clipAmmo != 6 || weapon == 2 && clipAmmo != 15 && reserveAmmoB != 0 || weapon == 4 && clipAmmo != 3 && reserveAmmoC != 0)) {
                     reloadPending = true;
                     Game.hudDirty = true;
                  }
               } else if (Game.isKeyPressed(1) && opponent != null && cooldown <= 0 && armed && !sneaking && opponent.state != 71 && opponent.state != 101
                     && opponent.type != 21 && specialEnabled) {
                  cooldown = 30;
                  Game.flash();
                  specialUsed = true;
                  opponent.alert = 1;
                  if (!isFacing(opponent)) {
                     facingLeft = !facingLeft;
                  }
                  setState(79);
               }
            }
            // Body tiles 7 and 9, the frozen flag and sneaking all cancel any jump permission
            // granted earlier this frame.
            if (tileBody == 7 || tileBody == 9 || frozen || sneaking) {
               canJump = false;
            }
            if (canJump) {
               if (Game.isKeyPressed(16398) && !mounted && Game.variant != 1
                     || Game.variant == 1 && (Game.isKeyHeld(8) || Game.isKeyHeld(16388) || Game.isKeyPressed(16396))) {
                  // The jump needs a tile of 12 or less above the centre of the head. With the
                  // alert up and an opponent within 15 vertically and 45 horizontally, it becomes
                  // state 145 below 50 health, else state 2.
                  if (Game.tileAt((this.bounds[0] + this.bounds[2]) / 2 / 15, this.bounds[1] / 15 - 1) <= 12 && (Game.isKeyPressed(16388)
                        || facingLeft && Game.isKeyPressed(2) || !facingLeft && Game.isKeyPressed(8) && Game.variant != 1
                        || Game.variant == 1 && (Game.isKeyHeld(8) || Game.isKeyHeld(16388) || Game.isKeyPressed(16396)))) {
                     velocityY = 0;
                     if (Game.alertLevel > 0 && opponent != null && Math.abs(posY - opponent.posY) < 15 && Math.abs(posX - opponent.posX) <= 45) {
                        if (stats[1] < 50) {
                           setState(145);
                        } else {
                           setState(2);
                        }
                     } else if (this.state != 61 && this.state != 165 && this.state != 172 && this.state != 25 && this.state != 23
                           && this.state != 166 && this.state != 173) {
                        if (!armed && anchor == null) {
                           setState(17);
                        } else {
                           setState(16);
                        }
                     } else if (Game.tileAt((this.bounds[0] + this.bounds[2]) / 2 / 15, this.bounds[1] / 15 - 1) <= 12) {
                        setState(16);
                     }
                  } else if (this.state == 144 || this.state == 163 || this.state == 170 || this.state == 181 || this.state == 180) {
                     if (!facingLeft && Game.isKeyPressed(2)) {
                        facingLeft = true;
                     } else if (facingLeft && Game.isKeyPressed(8)) {
                        facingLeft = false;
                     }
                     setState(16);
                  }
                  Game.resetInput();
               } else if ((facingLeft && Game.isKeyDoubleTapped(8256) || !facingLeft && Game.isKeyDoubleTapped(4112)) && Game.alertLevel > 0) {
                  setState(20);
                  velocityX = 0;
                  velocityY = 0;
               }
            }
            // Foot tile 7 in an idle or state-60 pose with status 1 or 2 and key 33024 starts
            // descent state 113, which leads on to 117.
            if (tileFoot == 7 && (this.state == 61 || this.state == 60 || this.state == 165 || this.state == 172) && (status == 2 || status == 1)
                  && Game.isKeyPressed(33024)) {
               changeState(113, 8);
            }
            if (airborne) {
               // An airborne sprite hangs at foot tile 10 through changeState(38, 137). With head
               // tile 9 it hangs through changeState(38, 40), either when the jump key is held
               // outside state 62 or when it is in falling state 28 or 31. Otherwise it tries to
               // grab a ledge or wall.
               if (tileFoot == 10) {
                  changeState(38, 137);
                  velocityX = 0;
                  velocityY = 0;
                  gravity = 0;
               } else if (Game.jumpHeld && tileHead == 9 && this.state != 62 || (this.state == 31 || this.state == 28) && tileHead == 9) {
                  Game.jumpLocked = false;
                  changeState(38, 40);
                  velocityX = 0;
                  velocityY = 0;
                  gravity = 0;
               } else if (canGrab && (grabLedge() || grabWall())) {
                  velocityX = 0;
                  velocityY = 0;
                  gravity = 0;
               }
            }
            // Key 33024 in a state that allowed dropping starts a fall with an initial speed of
            // 1706, and releases a type-12 attachment.
            if (canDrop && Game.isKeyPressed(33024)) {
               startFall(1706);
               if (attached != null && attached.type == 12) {
                  release();
               }
            }
            // A vault granted in states 36 to 38 only happens while key 2 or 8 is still held and
            // the tile on that side is not 9. It steps one 15-unit column over and makes a small
            // hop.
            if (vaultLeft && Game.isKeyHeld(2) && tileLeft != 9 || vaultRight && Game.isKeyHeld(8) && tileRight != 9) {
               changeState(17, 32);
               posX += facingLeft ? -15 : 15;
               velocityX = facingLeft ? -1024 : 1024;
               velocityY = -341;
            }
            // Double-jump input is stored in pendingAction and input is reset, so one press is not
            // read twice.
            if (canDoubleJump && (Game.isKeyHeld(16388) || Game.isKeyPressed(16388) || facingLeft && (Game.isKeyHeld(8264) || Game.isKeyPressed(8264))
                  || !facingLeft && (Game.isKeyHeld(4114) || Game.isKeyPressed(4114)))) {
               pendingAction = 1;
               Game.resetInput();
            }
            return;
         }
         // Foot or body tile 1 stops vertical movement, plays sound 18 and switches to screen 12
         // at once, with no state change.
         velocityY = 0;
         gravity = 0;
         Game.playSound(18);
         Game.setScreen(12);
         Game.screenTimer = 0;
         return;
      }
      // Foot or body tile 2, or isHazard(), stops vertical movement and starts death state 35.
      velocityY = 0;
      gravity = 0;
      setState(35);
   }
}
