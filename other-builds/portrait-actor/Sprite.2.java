/**
 * Sprite gives each actor terrain probing and combat decisions on a tile map whose cells are 15
 * pixels wide. computeFootOffset samples tiles in the sprite's column and stores them in static
 * fields, along with the flags active, onPlatform and needsTurn. checkWallCollision builds on it:
 * it may snap posY and posX, scans the side columns for tiles coded 18 or higher, and sets
 * hitLeftWall, hitRightWall, centerX and centerY. shouldTurnAround reads those flags, so it only
 * reflects the latest probe. The remaining methods compare the sprite with Game.player, then apply
 * damage or takedowns through setState. All probe and timer statics are shared by every instance
 * and are overwritten by whichever sprite ran last.
 */
public final class Sprite implements Actor {
   public int fixedX;// X << 8
   private int fixedY;// Y << 8
   public int flags;
   public int state = -1;
   /**
    * Filled by getBounds(); the code reads index 0 as left, 1 as top, 2 as right and 3 as bottom,
    * in pixels.
    */
   public int[] bounds;
   /**
    * A hitBox whose index 0 equals index 2 is treated as empty in handleCarry.
    */
   public int[] hitBox;
   public Sprite carried;
   public int speedX;
   public int velY;
   public int posX;
   public int posY;
   public int angle;
   public int attackDelay2 = 10;
   public boolean facingLeft;
   public int kind2;// Sprite kind
   public int mode;
   private int attackType;
   public int health;
   public int timer;
   private int attackCooldown;
   private int variant;
   private static int[] scratchBox = new int[4]; // 检查敌人是否进入攻击范围的临时矩形（攻击范围检测）
   /**
    * Set to the sprite most recently struck by Game.projectile in handleCarry.
    */
   public static Sprite rival;
   public static int ammo2 = 30;
   private int difficulty;
   private static int centerX;
   private static int centerY;
   private static int tileHead;
   private static int tileBelowHead;
   private static int tileAboveFoot;
   private static int tileFoot;
   private static int tileBelowFoot;
   private static int ladderSpawnLeft;
   private static int ladderSpawnRight;
   private static int tileLeftOfFoot;
   private static int tileRightOfFoot;
   private static int leftTimer;
   private static int rightSlope;
   public static boolean active;
   private static boolean hitLeftWall;
   private static boolean hitRightWall;
   private static boolean needsTurn;
   private static boolean onPlatform;
   /**
    * Accumulates Game.frameDelta while the player stays in close range; checkCollisionWith fires
    * once it passes 4000 and then resets it. Being static, it is shared by all sprites.
    */
   private static long hitTimer = 0L;
   /**
    * Counts player hitbox hits; at 2 on a difficulty-1 sprite, handleCarry sends that sprite to
    * state 18 and resets the count.
    */
   private static byte hitCount = 0;
   private int frameCounter = 0;
   public static boolean disabled = false;
   public static byte weaponType = 1;
   public static int clipAmmo = 6;
   private static boolean flagZ = false;
   public static Sprite cachedPlayer;
   private static boolean muted;
   public static final int[] ammoCounts;
   /**
    * Any nonzero value makes handleCarry ignore projectile and player-attack sources in its first
    * check.
    */
   public static int pauseLevel;

   // Samples the tiles around the feet and returns how far the feet reach into the ground tile.
   private int computeFootOffset() {
      // Bounds are refreshed first, so the samples below use the current posX and posY.
      getBounds();
      int offset = 0;
      int footY = this.bounds[1];
      // One past the bottom edge, so the row just under the feet is the one sampled.
      int footEndY = this.bounds[3] + 1;
      active = false;
      // Starts true whenever there is vertical velocity; the ground cases below may override it.
      onPlatform = this.velY != 0;
      int tileX;
      // Every sample comes from the single column under posX, e.g. posX 40 gives column 2.
      tileHead = Game.tileAt(tileX = this.posX / 15, footY / 15);
      tileBelowHead = Game.tileAt(tileX, footY / 15 + 1);
      tileFoot = Game.tileAt(tileX, footEndY / 15);
      tileAboveFoot = Game.tileAt(tileX, footEndY / 15 - 1);
      tileBelowFoot = Game.tileAt(tileX, footEndY / 15 + 1);
      tileLeftOfFoot = Game.tileAt(tileX - 1, footEndY / 15);
      tileRightOfFoot = Game.tileAt(tileX + 1, footEndY / 15);
      // Codes 7 and 10 or above count as ground. The offset is the depth into that cell, e.g.
      // footEndY 47 gives 47 % 15 = 2.
      if (tileFoot >= 10 || 7 == tileFoot) {
         offset = footEndY % 15;
         if (tileHead >= 12 && tileBelowHead >= 12) {
            onPlatform = false;
         } else if (tileAboveFoot >= 10) {
            offset += 15;
            tileBelowFoot = tileFoot;
            tileFoot = tileAboveFoot;
            needsTurn = false;
         }

         // Foot tile 18 is ground but leaves active false.
         if (tileFoot != 18) {
            active = true;
         }

         // tiles 14..17 are slopes, 12 and 13 are steep ramps
         if (tileFoot >= 14 && tileFoot <= 17) {
            // Position inside the cell, halved to 0..7. For example, posX 40 gives 10 >> 1 = 5, so
            // tile 14 subtracts 5, 15 subtracts 13, 16 subtracts 11 and 17 subtracts 3.
            int halfX = this.posX % 15 >> 1;
            if (tileFoot == 14) {
               offset -= halfX;
            } else if (tileFoot == 15) {
               offset -= halfX + 8;
               if (this.kind2 == 9) {
                  --offset;
               }
            } else if (tileFoot == 16) {
               offset -= 8 - halfX + 8;
            } else if (tileFoot == 17) {
               offset -= 8 - halfX;
            }

            needsTurn = false;
            onPlatform = true;
         } else if (tileFoot == 12) {
            // Ramp 12 subtracts the full in-cell x (0..14), and ramp 13 subtracts its mirror, 15
            // minus that x.
            offset -= this.posX % 15;
            needsTurn = false;
         } else if (tileFoot == 13) {
            offset -= 15 - this.posX % 15;
            needsTurn = false;
         }
      }

      // Stays 0 when the foot tile is not ground.
      return offset;
   }

   private void checkWallCollision(boolean adjust) {
      // Preset true. computeFootOffset clears it on slopes, ramps or buried feet, which suppresses
      // the sideways push below.
      needsTurn = true;
      int footOffset = this.computeFootOffset();
      // Side probes sit one pixel outside the bounds. The bottom is raised 8 pixels so the floor
      // row under the feet is not scanned as wall.
      int left = this.bounds[0] - 1;
      int right = this.bounds[2] + 1;
      int top = this.bounds[1];
      int bottom = this.bounds[3] - 8;
      // These four states raise the scanned bottom by a further 8 pixels.
      if (this.state == 9 || this.state == 146 || this.state == 23 || this.state == 25) {
         bottom -= 8;
      }

      hitLeftWall = false;
      hitRightWall = false;
      // These hold the highest tile code seen on each side during the scan.
      ladderSpawnLeft = 0;
      ladderSpawnRight = 0;
      int collideCode;
      if (adjust) {
         // On ground the sprite is lifted by the foot offset. Otherwise, a head inside a tile of
         // 12 or higher (except 23) is pushed down below it, e.g. top 32 gives 15 - 2 + 1 = 14.
         if (onPlatform) {
            if (tileFoot >= 10) {
               this.posY -= footOffset;
            } else if (tileHead >= 12 && tileHead != 23) {
               this.posY += 15 - top % 15 + 1;
            }
         }

         // Moving posY changes the bounds, so the probe edges are recomputed.
         this.getBounds();
         left = this.bounds[0] - 1;
         right = this.bounds[2] + 1;
         top = this.bounds[1];
         bottom = this.bounds[3] - 8;
      }

      int row = top / 15;

      // Rows are scanned from top to bottom, stopping at the first row with a wall on either side.
      // leftTimer and rightSlope keep the row count from that row down to the bottom row, e.g.
      // rows 2..4 with a wall at row 3 gives 2.
      while(row <= bottom / 15) {
         collideCode = Game.tileAt(left / 15, row);
         if (collideCode > ladderSpawnLeft) {
            ladderSpawnLeft = collideCode;
            if (collideCode >= 18) {
               leftTimer = bottom / 15 - row + 1;
               hitLeftWall = true;
            }
         }

         collideCode = Game.tileAt(right / 15, row);
         if (collideCode > ladderSpawnRight) {
            ladderSpawnRight = collideCode;
            if (collideCode >= 18) {
               rightSlope = bottom / 15 - row + 1;
               hitRightWall = true;
            }
         }

         if (!hitLeftWall && !hitRightWall) {
            ++row;
            continue;
         }
         break;
      }

      if (adjust && needsTurn) {
         // Walls on both sides cancel out, and no push happens. Otherwise the sprite moves away
         // from the hit side, and the foot samples are refreshed for the new x.
         if (hitLeftWall == hitRightWall) {
            hitRightWall = false;
            hitLeftWall = false;
         } else if (this.speedX <= 0) {
            if (hitLeftWall) {
               // For example, left 31 gives 15 - (46 % 15) - 1 = 13 pixels to the right.
               this.posX += 15 - (left + 15) % 15 - 1;
               this.computeFootOffset();
            } else {
               // For example, right 47 moves the sprite 47 % 15 = 2 pixels to the left.
               this.posX -= right % 15;
               this.computeFootOffset();
            }
         } else if (hitRightWall) {
            this.posX -= right % 15;
            this.computeFootOffset();
         } else {
            this.posX += 15 - (left + 15) % 15 - 1;
            this.computeFootOffset();
         }
      }

      // The centre comes from the bounds after any push.
      this.getBounds();
      centerX = this.bounds[0] + this.bounds[2] >> 1;
      centerY = this.bounds[1] + this.bounds[3] >> 1;
   }

   private boolean shouldTurnAround() {
      // Never turns within the first two cells of the map.
      if (this.posX < 30) {
         return false;
      } else if (this.speedX < 0) {
         return hitLeftWall;
      } else if (this.speedX > 0) {
         return hitRightWall;
      } else if (this.facingLeft) {
         return hitLeftWall;
      } else {
         return hitRightWall;
      }
   }

   private boolean hasGroundAhead() {
      // Checks the column just beyond the leading edge. It gives true only if every row spanned by
      // the bounds holds a code of 19 or more inside the map.
      int aheadX = this.speedX < 0 ? this.bounds[0] / 15 - 1 : this.bounds[2] / 15 + 1;
      int y = this.bounds[1] / 15;
      int yEnd = this.bounds[3] / 15;

      while (y <= yEnd) {
         if (aheadX < 0 || aheadX >= Game.mapColumns || Game.tileAt(aheadX, y) < 19) {
            return false;
         }
         ++y;
      }

      return true;
   }

   private int chooseAttack() {
      int dx = Game.player.posX - this.posX;
      int dy = Game.player.posY - this.posY;
      Math.abs(this.posY - Game.player.posY);
      int height = this.bounds[3] - this.bounds[1];
      // Returns 0 when the player is more than one body height above or at least 15 pixels below,
      // unless difficulty >> 1 is 1 (difficulty 2 or 3).
      if ((this.posY - Game.player.posY > height || Game.player.posY - this.posY >= 15) && this.difficulty >> 1 != 1) {
         return 0;
      } else if (intersects(Game.player.bounds, this.bounds) && this.mode != 2) {
         if ((Game.player.state == 146 || Game.player.state == 171 || Game.player.state == 164) && Game.player.isFacing(this)) {
            Game.player.speedX = 0;
         }

         return 6;
      } else {
         // A player 20 to 40 pixels above and within 13 pixels on the facing side gives 7.
         if (dy <= -20 && dy >= -40) {
            int minX = this.facingLeft ? -13 : 0;
            int maxX = this.facingLeft ? 0 : 13;
            if (dx >= minX && dx <= maxX) {
               return 7;
            }
         }

         if (Game.player.state == 101 || Game.player.state == 3) {
            return 0;
         }

         // A nonzero attackType needs a clear line to the player.
         if (this.attackType != 0 && this.lineBlocked(Game.player)) {
            return 0;
         }

         if (dy >= -34 && dy <= 96 || this.difficulty >> 1 == 1 && this.attackCooldown < 0) {
            // True when the sprite faces the player: facing left with dx <= 0, or facing right
            // with dx > 0.
            boolean facingSameDir = this.facingLeft == dx <= 0;
            if (facingSameDir) {
               if (dx < 0) {
                  dx = -dx;
               }

               if (dy < 0) {
                  dy = -dy;
               }

               // For example, at difficulty 0 with dx 70 and dy 5 the check fails (70 > 53), mode
               // is not 3, and dx <= 80 returns 2.
               if (dy <= 10 || this.difficulty >> 1 == 1 && this.attackCooldown < 0) {
                  if (this.difficulty >> 1 == 1) {
                     if (dx <= 105) {
                        return 5;
                     }

                     if (this.mode == 3) {
                        return 4;
                     }
                  }

                  if (this.difficulty >> 1 == 0) {
                     if (dx <= 53) {
                        return 5;
                     }

                     if (this.mode == 3) {
                        return 4;
                     }
                  }
               }

               if (this.difficulty >> 1 == 1) {
                  if (dx <= 90) {
                     return 2;
                  }
               } else if (this.difficulty >> 1 == 0 && dx <= 80) {
                  return 2;
               }

               if (dx <= 133) {
                  return 1;
               }

               // Kind 21 gets a far-range 1, out to 532 pixels.
               if (this.kind2 == 21 && dx <= 532) {
                  return 1;
               }
            }
         }

         return 0;
      }
   }

   private boolean checkCollisionWith(Sprite other) {
      // Nothing happens without a clear line, or while the player is in state 101 or 3.
      if (!this.lineBlocked(other) && Game.player.state != 101 && Game.player.state != 3) {
         if (!this.checkCollision()) {
            return false;
         } else if (this.blockedBy(other)) {
            return false;
         } else {
            int abs = Math.abs(this.posX - other.posX);
            int absY = Math.abs(this.posY - other.posY);
            int height = this.bounds[3] - this.bounds[1];
            // The timer only builds while the target stays within 100 pixels horizontally and
            // within the sprite's height vertically, so it needs sustained proximity.
            if (abs < 100 && absY < height) {
               if (hitTimer > 4000L && !disabled) {
                  hitTimer = 0L;
                  if (this.kind2 == 9) {
                     // On kind 9, a foot-row edge in a tile of 12 or higher together with a player
                     // more than half the sprite's width below switches it to state 2 and mode 0
                     // instead of attacking.
                     boolean pL = Game.tileAt(this.bounds[0] / 15, this.posY / 15) >= 12 || Game.tileAt(this.bounds[2] / 15, this.posY / 15) >= 12;
                     int verBorder = this.bounds[2] - this.bounds[0] >> 1;
                     boolean playerDown = Game.player.posY - this.posY > verBorder;
                     if (pL && playerDown) {
                        this.mode = 0;
                        this.setState(2);
                        return false;
                     }

                     this.setState(6);
                  }

                  return true;
               }

               hitTimer += Game.frameDelta;
            } else {
               // Leaving that range resets the timer.
               hitTimer = 0L;
            }

            // Otherwise, a sprite in mode 0 engages when the target is in its zone within 133
            // pixels, or overlapping. It turns to face the player and enters mode 1.
            if ((this.isInAttackZone(other) && abs < 133 || intersects(other.bounds, this.bounds)) && this.mode == 0) {
               if (!this.isFacing(Game.player)) {
                  this.facingLeft = !this.facingLeft;
               }

               this.mode = 1;
               if (this.kind2 == 9) {
                  boolean foot = Game.tileAt(this.bounds[0] / 15, this.posY / 15) >= 12 || Game.tileAt(this.bounds[2] / 15, this.posY / 15) >= 12;
                  int widthBorder = this.bounds[2] - this.bounds[0] >> 1;
                  boolean playerDown = Game.player.posY - this.posY > widthBorder;
                  if (foot && playerDown) {
                     this.mode = 0;
                     this.setState(2);
                     return false;
                  }

                  this.setState(6);
               }

               return true;
            } else {
               return false;
            }
         }
      } else {
         return false;
      }
   }

   private boolean handleCarry() {
      boolean touchingBow;
      // The early exit below is passed if a projectile exists, if game mode 1 has the player in
      // state 129, or if the player is in states 51 to 53.
      if (pauseLevel == 0) {
         if (Game.projectile != null) {
            touchingBow = true;
         } else if (Game.gameMode == 1 && Game.player.state == 129) {
            touchingBow = true;
         } else {
            switch(Game.player.state) {
            case 51:
            case 52:
            case 53:
               // Ammo drops only when the player's hitBox overlaps the current rival.
               if (ammo2 > 0 && rival != null && intersects(Game.player.hitBox, rival.bounds)) {
                  --ammo2;
               }

               Game.updateHud();
               touchingBow = true;
               break;
            default:
               touchingBow = false;
               break;
            }
         }
      } else {
         touchingBow = false;
      }

      if (!touchingBow && Game.projectile == null) {
         return false;
      }

      // States 71 and 93 are excluded from projectile hits. The projectile is cleared unless its
      // state is 156.
      if (Game.projectile != null && intersects(this.bounds, Game.projectile.hitBox) && this.state != 71 && this.state != 93) {
         rival = this;
         this.mode = 1;
         Game.effectTimer = 60;
         if (Game.projectile.state != 156 && Game.projectile.state != 156) {
            Game.projectile = null;
         }

         // Damage is skipped when attackCooldown is 4, unless disabled is set. Weapon 1 deals full
         // heavyDamage for the level, and weapon 2 deals half.
         if (this.attackCooldown != 4 || disabled) {
            if (weaponType == 1) {
               rival.health -= Actor.heavyDamage[Game.level];
               if (rival.health > 0) {
                  muted = true;
                  this.setState(8);
                  if (!muted) {
                     Game.playSound(13);
                     Game.playSound(13);
                  }
               } else {
                  this.health = 0;
                  if (this.attackCooldown == 2) {
                     this.setState(71);
                  } else {
                     Game.playSound(14);
                     this.setState(24);
                  }
               }
            } else if (Game.projectile != null && weaponType == 4 && (Game.projectile.state == 156 || Game.projectile.state == 156)) {
               this.health = 0;
               if (this.attackCooldown == 2) {
                  this.setState(71);
               } else {
                  this.setState(23);
               }
            } else if (weaponType == 2) {
               muted = true;
               rival.health -= Actor.heavyDamage[Game.level] >> 1;
               if (rival.health > 0) {
                  this.setState(8);
               } else {
                  rival.health = 0;
                  if (this.attackCooldown == 2) {
                     this.setState(71);
                  } else {
                     this.setState(24);
                     Game.playSound(14);
                  }
               }
            }
         }
      }

      if (Game.player.carried != null && Game.player.carried.state == 108) {
         Game.player.dropLink();
      }

      // Player melee counts only when the hitBox is non-empty and overlaps.
      if (Game.player.hitBox[0] != Game.player.hitBox[2] && intersects(this.bounds, Game.player.hitBox)) {
         if (this.difficulty == 1 && hitCount >= 2) {
            if (this.state != 18) {
               this.setState(18);
            }

            if (!muted) {
               Game.playSound(13);
            }

            hitCount = 0;
            return false;
         } else {
            // Player state 53 deals heavy damage and other states deal light damage; each hit
            // raises the shared hitCount.
            if (Game.player.state == 53) {
               this.health -= Actor.heavyDamage[Game.level];
               ++hitCount;
            } else {
               this.health -= Actor.lightDamage[Game.level];
               ++hitCount;
            }

            if (this.health > 0) {
               this.carried = null;
               if (this.kind2 == 9) {
                  if (this.health <= Actor.damageLimit[Game.level] >> 1) {
                     this.setState(8);
                     if (!muted) {
                        Game.playSound(13);
                     }
                  } else {
                     this.setState(8);
                     if (!muted) {
                        Game.playSound(13);
                     }
                  }
               } else if (this.kind2 == 18) {
                  if (Game.player.state == 53) {
                     // During state 53, the player is placed 30 pixels to the side this sprite
                     // faces.
                     Game.player.posX = this.posX + (this.facingLeft ? -30 : 30);
                     Game.player.posY = this.posY;
                  }

                  if (!muted) {
                     Game.playSound(13);
                  }
               }
            } else if (this.kind2 == 9) {
               this.carried = null;
               if (this.attackCooldown == 2) {
                  this.setState(71);
                  Game.playSound(14);
               } else {
                  this.setState(101);
                  Game.playSound(13);
               }

               // A kind-9 death in state 101, facing right beside tile 20 on the left, shifts the
               // sprite one cell right.
               if (!this.facingLeft && Game.tileAt(this.bounds[0] / 15 - 1, this.posY / 15) == 20 && this.state == 101) {
                  this.posX += 15;
               }
            }

            // Every registered hit resets the player's frame counter and sets its timer to 3 for
            // states 52 and 53, and to 2 otherwise.
            Game.player.frameCounter = 0;
            if (Game.player.state == 53) {
               Game.player.setTimer(3);
            } else if (Game.player.state == 52) {
               Game.player.setTimer(3);
            } else {
               Game.player.setTimer(2);
            }

            return true;
         }
      } else {
         return false;
      }
   }

   private boolean handleSpecialTouch() {
      int dx = Game.player.posX - this.posX;
      int dy = Game.player.posY - this.posY;
      int absDx = dx < 0 ? -dx : dx;
      int absDy = dy < 0 ? -dy : dy;
      int nextState = -1;
      if (Game.player.state == 101 || Game.player.state == 3) {
         return false;
      } else {
         // Takedown from behind, within 53 by 15 pixels, while carrying and with a rival present.
         // It sets state 24 directly and leaves nextState at -1, so the method still returns
         // false.
         if (this.carried != null && rival != null && Game.isKeyPressed(65568) && !this.isFacing(Game.player) && Math.abs(this.posX - Game.player.posX) < 53 && absDy < 15 && rival.attackCooldown != 3 && Game.player.state != 46) {
            Game.player.dropLink();
            this.health = 0;
            this.setState(24);
            Game.playSound(14);
            Game.player.spawnEffect(6, 34, dx < 0 ? this.posX - 13 : this.posX + 13, this);
            if (ammo2 > 0) {
               --ammo2;
               Game.updateHud();
            }
         } else if (Game.isKeyPressed(65568) && absDx < 33 && absDy < 13) {
            Game.player.dropLink();
            // The close takedown works only from behind and only if the last foot probe set
            // active. The player always turns toward the sprite.
            if (!this.isFacing(Game.player) && active) {
               this.carried = null;
               this.health = 0;
               nextState = 24;
               Game.playSound(14);
               Game.player.spawnEffect(6, 34, dx < 0 ? this.posX - 13 : this.posX + 13, this);
            }

            Game.player.facingLeft = this.posX < Game.player.posX;
         } else if (this.attackType == 6 && Game.player.state == 137) {
            this.mode = 2;
            this.health = 0;
            nextState = 22;
            // The player moves to the top centre of the bounds, and the fixed coordinates are
            // resynced by shifting left 8.
            Game.player.posY = this.bounds[1];
            Game.player.posX = this.bounds[0] + this.bounds[2] >> 1;
            Game.player.fixedY = Game.player.posY << 8;
            Game.player.fixedX = Game.player.posX << 8;
         } else if (this.attackType == 6 && Game.player.state == 81 && Game.isKeyPressed(65568)) {
            // With attackCooldown 2 the sprite enters state 71 and nextState stays -1.
            if (this.attackCooldown == 2) {
               this.setState(71);
               Game.player.dropLink();
            } else {
               this.mode = 2;
               this.health = 0;
               Game.player.dropLink();
               nextState = 22;
            }

            Game.player.spawnEffect(6, 82, this.posX, this);
            if (ammo2 > 0) {
               --ammo2;
               Game.updateHud();
            }

            if (this.variant == 3) {
               flagZ = true;
            }
         }

         // Only a chosen nextState returns true and zeroes speedX, but only kind 9 has that state
         // applied here.
         if (nextState == -1) {
            return false;
         } else {
            this.speedX = 0;
            if (this.kind2 == 9) {
               this.setState(nextState);
               Game.playSound(14);
            }

            return true;
         }
      }
   }

   private boolean canAttackPlayer() {
      return this.isInAttackZone(Game.player) && !this.lineBlocked(Game.player);
   }

   private boolean isInAttackZone(Sprite target) {
      int halfX = 0;
      int rightAdjust = 0;
      int bottomAdjust = 0;
      // Only kind 9 gets a real zone. For other kinds every offset is 0, so the box is the
      // sprite's centre point.
      switch(this.kind2) {
      case 9:
         // Kind 9 rejects targets whose posY differs by 30 pixels or more.
         if (Math.abs(this.posY - target.posY) / 15 > 1) {
            return false;
         }

         halfX = -34;
         rightAdjust = 133;
         bottomAdjust = 96;
         break;
      default:
         break;
      }

      int targetX = target.bounds[0] + target.bounds[2] >> 1;
      int targetY = target.bounds[1] + target.bounds[3] >> 1;

      int left;
      int right;
      if (!this.facingLeft) { // 使用 bounds[] 而不是 posX/posY（无固定点）
         left = 0;
         right = rightAdjust;
      } else {
         left = -rightAdjust;
         right = 0;
      }

      // The box spans the centre plus 0..133 pixels forward and -34..+96 pixels vertically. For
      // example, centre (100,50) facing right gives x 100..233 and y 16..146. scratchBox is
      // shared, so each call overwrites it.
      scratchBox[0] = (this.bounds[0] + this.bounds[2] >> 1) + left;
      scratchBox[1] = (this.bounds[1] + this.bounds[3] >> 1) + halfX;
      scratchBox[2] = (this.bounds[0] + this.bounds[2] >> 1) + right;
      scratchBox[3] = (this.bounds[1] + this.bounds[3] >> 1) + bottomAdjust;
      int[] box = scratchBox;
      if (targetX < box[0]) {
         return false;
      } else if (targetX > box[2]) {
         return false;
      } else if (targetY < box[1]) {
         return false;
      } else {
         return targetY <= box[3];
      }
   }
}
