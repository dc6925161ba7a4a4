/**
 * Represents one game object built from a short-array record whose first field picks a kind, which
 * in turn selects its animation through kindAnim and its own setup branch in the constructor.
 * Position is kept in pixels (x, y) and in 8-bit fixed point (fixedX, fixedY), and the bounds,
 * hitBox and boundsExtra arrays hold collision rectangles. Static fields such as ammo, the weapon
 * banks and the spawned slot are shared by all instances, and resetAll clears them along with
 * several Game references. handleEvent reacts to numbered events from another sprite and then
 * refreshes the rectangles when boundsStale is set.
 */
public final class Sprite implements Actor {

	/**
	 * Holds x * 256, set in the constructor; for example x = 30 gives 7680.
	 */
	public int fixedX;
	private int fixedY;
	public int flags;
	/**
	 * Stays -1 until setState runs, and the constructor skips setState for kinds 22 and 23.
	 */
	public int state = -1;
	/**
	 * Stored as left, top, right, bottom; lineBlocked takes the midpoint of [0],[2] and of [1],[3]
	 * as the centre.
	 */
	public int[] bounds;
	public int[] hitBox;
	public int[] boundsExtra;
	private int[] animFrames;
	private boolean boundsStale;
	public Animation anim;
	public Sprite carried;
	public int velX;
	public int velY;
	private int gravity;
	public int x;
	public int y;
	/**
	 * Sprites built by spawn get 0 instead of this default.
	 */
	public int depth = 10;
	private int activeRange = 1;
	public boolean facingLeft;
	public int type;
	public int type2;
	private int idleTimer;
	public int explodeTimer;
	private int baseFlag = 0;
	public int abilities;
	public int health;
	private boolean grounded = false;
	public int counter;
	private int rangeMin;
	public int rangeMax;
	private int rangeEnd;
	public int waitCount;
	private int behavior;
	private int bounceCount;
	private int variant;
	private int toggleTimer;
	private int phase;
	/**
	 * Two entries, created only by the kind 0 constructor; index 1 starts at Game.startAmmo, rises
	 * on hits from kind 21 and falls with fall damage.
	 */
	public static int[] ammo;
	public static Sprite selected;
	/**
	 * Written by spawn; spawnChild moves it into carried and clears it, so the slot only briefly
	 * holds a sprite.
	 */
	public static Sprite spawned;
	public static Sprite secondary;
	private static boolean scriptRunning = false;
	public static int ammo2 = 30;
	private static boolean messageShown = false;
	private static boolean levelDone = false;
	private int difficulty;
	public int kills;
	public static boolean active;
	private static long lastHitTime = 0L;
	/**
	 * Indexed by type2, so kinds run 0 to 35; -1 means the kind gets no animation.
	 */
	public static final int[] kindAnim = {
		0, 0, 2, 3, 4, 2, 5, 6, 7, 8,
		9, 11, 12, 13, 14, -1, 17, 18, -1, 20,
		28, 22, -1, -1, 22, 26, 0, -1, -1, -1,
		-1, -1, 28, -1, -1, -1
	};
	private int frameCounter = 0;
	private boolean pending = false;
	private static int spawnCount;
	private static boolean spawndel = false;
	/**
	 * Read by fall damage in handleEvent as the height where a fall began.
	 */
	private static int fallStartY;
	private static boolean hasPowerup = false;
	public static boolean attacking = false;
	public static boolean invincible = false;
	public static int attackSpeed = 6;
	public static byte weaponType = 1;
	public static int clipAmmo = 6;
	public static int[] bankValues = {6, 15, 3, 1};
	/**
	 * Indexed by weaponType >> 1, so weapon 1 uses 6 and weapons 2 and 3 use 15.
	 */
	private static int[] bankLimits = {6, 15, 3, 1};
	public static byte modeMask = 1;
	private static boolean blocked = false;
	private static boolean blocked2 = false;
	public static int score;
	public static Sprite activeSprite;
	/**
	 * Thirty-two slots, all set to null by resetAll.
	 */
	private static Sprite[] pool = new Sprite[32];
	public static boolean paused;
	private int radius = 10;
	public static int frameTick;
	public static boolean redraw;
	public static int[] levelTable;
	public static int stage;

	// Walks the tile grid (15 px tiles) between both centres; true when a solid tile (>= 12) lies in between
	private boolean lineBlocked(Sprite target) {
		// Halving the sum of opposite edges gives each rectangle's centre in pixels.
		int x0 = (bounds[0] + bounds[2]) >> 1;
		int y0 = (bounds[1] + bounds[3]) >> 1;
		int x1 = (target.bounds[0] + target.bounds[2]) >> 1;
		int y1 = (target.bounds[1] + target.bounds[3]) >> 1;
		int tx0 = x0 / 15;
		int ty0 = y0 / 15;
		int tx1 = x1 / 15;
		int ty1 = y1 / 15;
		int dx = tx1 - tx0; int dy = ty1 - ty0;
		int sx = 1; if (dx < 0) { dx = -dx; sx = -1; }
		int sy = 1; if (dy < 0) { dy = -dy; sy = -1; }
		// Steps one tile at a time along the longer axis, Bresenham style, testing each tile
		// before leaving it; from tile (0,0) to (4,2) err starts at 2 and tiles (0,0), (1,0),
		// (2,1), (3,1) are tested, and the target's own tile is not.
		if (dx > dy) {
			int err = dx >> 1;
			while (tx0 != tx1) {
				if (Game.tileAt(tx0, ty0) >= 12) return true;
				tx0 += sx;
				err += dy;
				if (err > dx) { ty0 += sy; err -= dx; }
			}
		} else {
			int err = dy >> 1;
			while (ty0 != ty1) {
				if (Game.tileAt(tx0, ty0) >= 12) return true;
				ty0 += sy;
				err += dx;
				if (err > dy) { tx0 += sx; err -= dy; }
			}
		}
		// Also reached when both centres share a tile, since neither loop runs.
		return false;
	}

	// Clears the shared static state
	public static void resetAll() {
		scriptRunning = false;
		messageShown = false;
		hasPowerup = false;
		levelDone = false;
		invincible = false;
		attacking = false;
		// Game mode 1 starts ammo2 at 0; every other mode starts it at 30.
		if (!Game.isMode(1)) {
			ammo2 = 30;
		} else {
			ammo2 = 0;
		}
		Game.cursor = -1;
		spawndel = false;
		weaponType = 1;
		clipAmmo = 6;
		selected = null;
		spawned = null;
		ammo = null;
		secondary = null;
		spawnCount = 0;
		lastHitTime = 0L;
		Game.player = null;
		Game.targetSprite = null;
		Game.pointerSprite = null;
		Game.doorSprite = null;
		Game.bossSprite = null;
		Game.exitSprite = null;
		for (int i = 0; i < 32; i++) {
			pool[i] = null;
		}
	}

	/**
	 * Arg0[0] is the kind, [1] the type, [2] and [3] the position, and [5] is passed to setState;
	 * [6] holds flags whose low bit sets facing left, and the other fields mean different things
	 * for each kind.
	 */
	public Sprite(short[] Arg0) {
		x = Arg0[2];
		y = Arg0[3];

		fixedX = x << 8;
		fixedY = y << 8;
		type2 = Arg0[0];
		type = Arg0[1];
		facingLeft = (Arg0[6] & 1) != 0;

		flags = Arg0[6];
		// type2 indexes kindAnim, so it must be below 36; -1 entries get no animation and leave
		// anim null.
		if (kindAnim[type2] != -1) anim = Game.loadAnim(kindAnim[type2]);

		switch (type2) {
			// Kind 0 resets the mode, weapon and banks and makes a new shared ammo array,
			// replacing the one any earlier sprite created.
			case 0:
				Sprite.modeMask = 1;
				Sprite.weaponType = 1;
				Sprite.bankValues[0] = 6;
				Sprite.bankValues[1] = 15;
				Sprite.bankValues[2] = 3;
				Sprite.bankValues[3] = 1;
				explodeTimer = 101;
				Sprite.ammo = new int[2];
				Sprite.ammo[1] = Game.startAmmo;
				abilities = 2;
				health = 3;
				break;
			case 2:
				explodeTimer = 300;
				flags |= 0x80;
				break;
			case 3:
				// Start state 24, 10, 12, 25 or 41 gives 102, 30 gives 202 and others give 1;
				// states 0 and 5 are then forced to 2 below.
				if (Arg0[5] == 24) {
					explodeTimer = 102;
				} else if (Arg0[5] == 10 || Arg0[5] == 12 || Arg0[5] == 25 || Arg0[5] == 41) {
					explodeTimer = 102;
				} else if (Arg0[5] == 30) {
					explodeTimer = 202;
				} else {
					explodeTimer = 1;
				}
				// State 26 stores a range around the spawn x, e.g. x = 100 with 20 and 40 gives 80
				// to 140; other states keep the raw values in rangeMin and rangeEnd.
				if (Arg0[5] == 26) {
					rangeMin = x - Arg0[7];
					rangeMax = x + Arg0[8];
				} else {
					rangeMin = Arg0[7];
					rangeEnd = Arg0[8];
				}
				if (Arg0[5] == 0 || Arg0[5] == 5) {
					explodeTimer = 2;
				}
				if (Arg0[5] == 0) { bounceCount = Arg0[11]; }
				if (Arg0[5] == 27) { health = 90; }
				if (Arg0[5] == 35) { health = 90; }

				activeRange = 2;
				waitCount = Arg0[9];
				toggleTimer = Arg0[10];
				break;
			case 4:
				explodeTimer = 0;
				if (Arg0[5] == 10 || Arg0[5] == 19) {
					explodeTimer = 20;
				}
				rangeMin = Arg0[4];
				rangeEnd = Arg0[5];
				waitCount = Arg0[7];
				behavior = Arg0[8];
				rangeMax = Arg0[9];
				phase = Arg0[10];
				activeRange = 2;
				break;
			case 5:
				explodeTimer = 300;
				rangeEnd = Arg0[4];
				waitCount = Arg0[7];
				behavior = Arg0[8];
				bounceCount = Arg0[9];
				rangeMin = Arg0[10];
				rangeMax = Arg0[11];
				flags |= 0x80;
				break;
			case 6:
				Game.pointerSprite = this;
				rangeMin = Arg0[7];
				rangeMax = Arg0[8];
				waitCount = Arg0[9];
				explodeTimer = 100;
				break;

			case 8:
				explodeTimer = 0;
				waitCount = Arg0[11];
				toggleTimer = Arg0[12];
				phase = Arg0[13];
				bounceCount = Arg0[14];
				idleTimer = Arg0[15];
				break;
			case 9:
				explodeTimer = 100;
				// Takes Arg0[2], the same field that gave x.
				waitCount = Arg0[2];
				bounceCount = 1;
				variant = Arg0[4];
				if (variant == 1 || variant == 3) {
					bounceCount = 0;
				}
				rangeMin = Arg0[7];
				rangeMax = Arg0[8];
				toggleTimer = Arg0[9];
				phase = 0;
				behavior = Arg0[11];
				if (behavior == 5) baseFlag = Arg0[10];
				difficulty = Arg0[12];
				// speedTable index 2 when Arg0[13] is above 2, otherwise index 1.
				health = Actor.speedTable[Arg0[13] > 2 ? 2 : 1];
				kills = Arg0[13];
				break;
			case 11:
				explodeTimer = 99;

				bounceCount = 0;

				animFrames = new int[2];
				// Values 1, 2 and 3 map to 1, 2 and 4; any other value keeps 0.
				if (Arg0[4] == 1) {
					bounceCount = 1;
				} else if (Arg0[4] == 2) {
					bounceCount = 2;
				} else if (Arg0[4] == 3) {
					bounceCount = 4;
				}
				animFrames[0] = Arg0[7];
				animFrames[1] = Arg0[10];

				// Uses the same field as animFrames[0].
				radius = Arg0[7];
				break;
			case 12:
				explodeTimer = 302;
				rangeMin = Arg0[7];
				rangeEnd = Arg0[8];
				break;
			case 13:
				explodeTimer = 200;
				break;
			case 14:
				explodeTimer = -1;
				break;
			case 17:
				rangeMin = Arg0[7];
				rangeMax = Arg0[8];
				waitCount = Arg0[9];
				explodeTimer = 1;
				// Only 28 changes the timer to 2; 4 and 18 keep 1.
				if (Arg0[5] == 28 || Arg0[5] == 4 || Arg0[5] == 18) {
					if (Arg0[5] == 28) {
						explodeTimer = 2;
					}
				}
				break;
			case 18:
				explodeTimer = 100;

				health = Actor.levelSpeeds[Game.levelIndex];
				break;
			case 20:
				explodeTimer = 301;
				break;
			case 21:
				explodeTimer = 100;
				health = 1500;
				// Starts equal to health, 1500.
				waitCount = health;
				behavior = 0;
				break;
			case 22:
				idleTimer = Arg0[4];
				waitCount = Arg0[13];
				behavior = Arg0[14];
				break;
			case 26:
				explodeTimer = 100;
				animFrames = new int[2];
				animFrames[0] = Arg0[7];
				animFrames[1] = Arg0[6];
				if (animFrames[1] == 1) {
					facingLeft = true;
				} else {
					facingLeft = false;
				}
				if (anim != null) {
					anim.setFrame(animFrames[0]);
				}
				break;
		}

		// Kinds 22 and 23 keep state -1.
		if (type2 != 22 && type2 != 23) {
			setState(Arg0[5]);
		}

		if (type2 == 0 || type2 == 1) {
			// Player-like types settle onto the ground at once; dropToGround also fills bounds
			// through the collision check.
			dropToGround();
		} else if (type2 == 12 || type2 == 22 || type2 == 8) {
			bounds = new int[4];
			hitBox = new int[4];
			boundsExtra = new int[4];

			// Offset from the position by Arg0[7], Arg0[8] and sized by Arg0[9], Arg0[10]; x = 60,
			// offset 5, width 30 gives left 65 and right 95.
			bounds[0] = Arg0[7] + x;
			bounds[1] = Arg0[8] + y;
			bounds[2] = bounds[0] + Arg0[9];
			bounds[3] = bounds[1] + Arg0[10];
			// Only kind 22 fills hitBox, at the position with size Arg0[11] by Arg0[12]; kinds 8
			// and 12 keep zeros.
			if (type2 == 22) {
				hitBox[0] = x;
				hitBox[1] = y;
				hitBox[2] = hitBox[0] + Arg0[11];
				hitBox[3] = hitBox[1] + Arg0[12];
			}
		} else if (type2 == 23) {
			bounds = new int[4];
			hitBox = new int[4];
			boundsExtra = new int[4];
			bounds[0] = Arg0[7] + x;
			bounds[1] = Arg0[8] + y;
			bounds[2] = bounds[0] + Arg0[9];
			bounds[3] = bounds[1] + Arg0[10];
			// Kind 23 also copies its rectangle into Game.ch2 at slot Game.ch and advances
			// Game.ch, so that table needs a free slot; the fifth entry stays 0.
			Game.ch2[Game.ch] = new int[5];
			(Game.ch2[Game.ch])[0] = bounds[0];
			(Game.ch2[Game.ch])[1] = bounds[1];
			(Game.ch2[Game.ch])[2] = bounds[2];
			(Game.ch2[Game.ch])[3] = bounds[3];
			Game.ch++;
		} else if (type2 == 5) {
			bounds = new int[4];
			hitBox = new int[4];
			boundsExtra = new int[4];
			// Kind 5 places its rectangle at the position, sized Arg0[12] by Arg0[13].
			bounds[0] = x;
			bounds[1] = y;
			bounds[2] = bounds[0] + Arg0[12];
			bounds[3] = bounds[1] + Arg0[13];
		} else {
			// Every other kind derives its rectangles through getBounds.
			getBounds();
		}
	}

	// Moves down one tile at a time until the collision check reports a landing
	private void dropToGround() {
		while (true) {
			// velY is 1 only for the check so it tests downward, then restored; the loop relies on
			// the check setting the shared active flag, moving 15 px per pass until then.
			velY = 1;
			checkWallCollision(true);
			velY = 0;
			if (active) break;
			y += 15;
		}
	}

	/**
	 * Kind 4 in states 32 to 34 applies hitBox and kind 3 in state 28 applies bounds; any other
	 * kind or state changes nothing.
	 */
	public final void refreshBounds() {
		if (type2 == 4 && (state == 32 || state == 33 || state == 34)) {
			applyBounds(hitBox);
			return;
		}
		if (type2 == 3 && state == 28) {
			applyBounds(bounds);
		}
	}

	/**
	 * args picks the command and args2 is its operand; command 1 with 1 clears bit 0x20, with 0
	 * sets it, and with 2 sets 0x10 without touching 0x20.
	 */
	final void applyCommand(int args, int args2) {
		switch (args) {
			case 0:
				if (args2 != 0) explodeTimer += args2;
				break;
			case 1:
				if (args2 == 1) {
					flags &= ~0x20;
				} else if (args2 == 0) {
					flags |= 0x20;
				} else if (args2 == 2) {
					flags |= 0x10;
				}
				break;
			case 2:
				Game.onSpriteTouched(this);
				break;
			case 3:
				if (args2 == 0) {
					// Places the new sprite 46 px above this one's top edge; carried is read right
					// after and takes this sprite's left facing.
					spawnAt(110, x, bounds[1] - 46);
					if (facingLeft) {
						carried.facingLeft = facingLeft;
					}
				}
				if (args2 == 1) {
					dropLink();
				}
				break;
			case 4:
				dropLink();
				break;
		}
	}

	private void setTimer(int frames) {
		// A negative counter means the countdown has ended, and then new values are ignored.
		if (frameCounter >= 0) {
			frameCounter = frames;
		}
	}

	public final boolean update2() {
		// Kind 8 only slides while in state 27, passing false when idleTimer is 1, and never draws
		// or animates here.
		if (type2 == 8) {
			switch (this.state) {
				case 27:
					this.flags |= 0x10;
					if (idleTimer == 1) {
						slideOnRamp(this.bounds, false, this);
					}
					else{
						slideOnRamp(this.bounds, true, this);
					}
					break;
			}
			return true;
		}

		if (checkCollision()) {
			// Draws 34 px higher, then restores the shared Game.drawY; flag 0x80, set for kinds 2
			// and 5, skips drawing.
			Game.drawY -= 34;
			if ((flags & 0x80) == 0) {
				draw(Game.cameraPos, Game.drawY);
			}
			Game.drawY += 34;
		}

		if (!Game.inMenu || anim == Game.menuAnims[16]) {
			// setTimer(2) gives 2 to 1, then 1 to 0 which becomes -1, after which each tick calls
			// advanceFrame and setTimer is ignored.
			if (frameCounter > 0) {
				frameCounter--;
				if (frameCounter == 0) frameCounter--;
			} else {
				advanceFrame();
			}
		}
		return true;
	}

	private void handleEvent(int event, int arg1, int arg2, Sprite other) {
		// An event 4 while the player is hurt becomes event 18 with motion stopped.
		if (event == 4 && isHurtState(Game.player.state)) {
			event = 18;
			velX = 0;
		}
		switch (event) {
			case 4:
				// Player states 3, 4, 35 and 79, or invincibility, return at once and skip the
				// bounds refresh below.
				if (Game.player.state != 3 && Game.player.state != 4 && Game.player.state != 35 && Game.player.state != 79) {
					if (!invincible) {
						// takeHit is only called when the state is neither 6 nor 64.
						boolean hit = state != 6 && state != 64 && takeHit(other);
						if (hit) {
							Game.player.health = 3;
							if (Game.mode == 1) {
								Game.player.setState(95);
							} else if (Game.player.state != 61 && Game.player.state != 25) {
								setState(6);
							} else {
								setState(64);
							}
							if (Game.player.state == 25 && other.type2 == 10) {
								setState(6);
							}
							if (Game.player.state != 61 && Game.player.state != 25 && Game.mode != 1
									&& (other.type2 == 9 || other.type2 == 6 || other.type2 == 21)) {
								facingLeft = other.x < x;
							}
							if (onGround()) {
								velX = 0;
							}
						}
						if (hit && other.type2 == 21) {
							ammo[1]++;
						}
						break;
					}
				}
				return;
			case 6:
				setState(arg1);
				x = arg2;
				// State 148 keeps the current y; state 82 sits 10 px above the other sprite.
				if (arg1 != 148) {
					if (arg1 != 82) {
						y = other.y;
					} else {
						y = other.y - 10;
					}
				}
				gravity = 0;
				velY = 0;
				velX = 0;
				break;
			case 11:
				if (arg1 != 0) {
					facingLeft = arg1 < 0;
				}
				if (arg1 == 0) {
					setState(19);
				} else {
					setState(17);
				}
				y = other.bounds[1];
				// Shifting by 8 turns pixel speeds into fixed point, e.g. arg1 = 3 gives 768.
				velY = arg2 << 8;
				velX = arg1 << 8;
				break;
			case 18:
				takeHit(other);
				setState(31);
				break;
			case 20:
			case 28:
				setState(31);
				if (takeHit(other) && other.type2 == 21) {
					ammo[1]++;
				}
				Game.player.health = 3;
				break;
			case 21:
			case 24:
				// Fall damage in tiles beyond 8, e.g. a 150 px fall is 10 tiles and costs 2; falls
				// of 8 tiles or fewer cost nothing. The value is clamped to 0 below.
				if ((y - fallStartY) / 15 > 8) {
					ammo[1] -= (y - fallStartY) / 15 - 8;
				}
				if (ammo[1] < 0) {
					ammo[1] = 0;
				}
				Game.statusChanged = true;
				break;
			case 26:
				facingLeft = other.facingLeft;
				// Facing left gives a positive velX here; the launch is about 10.7 px per tick in
				// both axes.
				velX = facingLeft ? 2730 : -2730;
				velY = -2730;
				gravity = 1024;
				setStateChain(31, 32);
				break;
			case 29:
				facingLeft = !other.facingLeft;
				setState(7);
				velX = facingLeft ? 2048 : -2048;
				break;
			case 30:
				setState(arg1);
				// Keeps the sign of velX; zero becomes -1194.
				velX = velX > 0 ? 1194 : -1194;
				break;
			case 31:
				// Only values above 1 gain bit 8 here and bit 4 in the next case.
				if (abilities > 1) {
					abilities |= 8;
				}
				break;
			case 32:
				if (abilities > 1) {
					abilities |= 4;
				}
				break;
			case 35:
				Game.showMessage(Game.getText(0, 16), "");
				break;
			case 37:
				x = arg1;
				y = arg2;
				setState(104);
				break;
			case 42:
				attacking = false;
				pending = true;
				// With none of the listed keys held, no blocking flag and no reload state, the
				// sprite stops and enters state 141.
				if (!Game.keyHeld(65568) && !Game.keyHeld(2) && !Game.keyHeld(8) && !blocked && !blocked2
						&& !Game.keyHeld(8256) && !Game.keyHeld(4112) && !Game.keyPressed(65568)
						&& !Game.keyHeld(1024) && state != 155 && Game.player.state != 178 && Game.player.state != 179) {
					velY = 0;
					velX = 0;
					setState(141);
					break;
				}
				if (Game.keyPressed(65568) && weaponType != 2 && !blocked && !blocked2 && Game.player.state != 155
						&& Game.player.state != 178 && Game.player.state != 179) {
					velY = 0;
					velX = 0;
					setState(141);
					break;
				}
				// Weapon 2 only stops on a press and does not change state.
				if (Game.keyPressed(65568) && weaponType == 2 && !blocked && !blocked2 && Game.player.state != 155
						&& Game.player.state != 178 && Game.player.state != 179) {
					velY = 0;
					velX = 0;
					break;
				}
				// Key 1024 starts reloading while the clip is below its bank limit: state 155 for
				// weapon 1, 178 for 2, 179 otherwise.
				if (Game.keyHeld(1024) && clipAmmo < bankLimits[weaponType >> 1]) {
					setState(weaponType == 1 ? 155 : weaponType == 2 ? 178 : 179);
				}
				break;
			default:
				break;
		}
		// Runs after every event that does not return early.
		if (boundsStale) {
			getBounds();
		}
	}

	private void spawnChild(int stateId) {
		// The previous child is dropped without being destroyed.
		if (carried != null) {
			carried = null;
		}
		// Builds a kind 12 sprite in state stateId with timer 302 and keeps it as carried.
		spawn(12, 12, stateId, 302);
		carried = spawned;
		spawned = null;
	}

	private void spawnAndAdd(int kind, int animId, int stateId, int ai) {
		spawn(kind, animId, stateId, ai);
		// Same as spawn, then hands the new sprite to Game.addSprite.
		Game.addSprite(spawned);
	}

	public final void spawn(int kind, int animId, int stateId, int ai) {
		(spawned = new Sprite()).type = -1;
		spawned.depth = 0;
		spawned.type2 = kind;
		spawned.anim = Game.loadAnim(animId);
		spawned.setState(stateId);
		spawned.explodeTimer = ai;
		spawned.x = x;
		spawned.y = y;
		spawned.facingLeft = facingLeft;
		spawned.getBounds();
	}

	public final void dropLink() {
		// Does nothing when no child is carried; otherwise destroys it and clears the link.
		if (carried != null) {
			carried.destroy();
			carried = null;
		}
	}
}
