/*
 * Runs the per-frame behaviour of game actors: overlap tests against Game.player, tile sampling on
 * a 15-pixel grid, state-keyed trigger switches that change Game's globals, and firing shots and
 * missiles. bounds and hitBox are pixel rectangles [left, top, right, bottom], and the tile
 * methods call getBounds first so those arrays are current. Projectiles come from spawnEffect,
 * which leaves its new instance in the static spawned; callers store that in Game.shot or
 * Game.missile. Each of those slots holds one projectile at a time. Static fields such as
 * clipAmmo, weaponType, commandMask and levelTimer are shared by every Sprite, so one instance's
 * call changes what the others see.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite implements Actor {
   public int id;
   private int variant;
   public int flags;
   /**
    * Starts at -1, before any setState call; the switch methods choose their behaviour by this
    * value.
    */
   public int state = -1;
   public int frame;

   /**
    * Pixel rectangle [left, top, right, bottom]; the tile methods divide these by 15 to get tile
    * columns and rows.
    */
   public int[] bounds;
   /**
    * Same layout as bounds; other sprites test it for attack overlap.
    */
   public int[] hitBox;
   private int[] animFrames;
   public Animation anim;
   public Sprite carried;
   public Sprite partner;

   public int speedX;
   public int velY;
   public int posX;
   public int posY;
   public int angle;
   public boolean facingLeft;
   public int kind2;
   
   private int idleTimer;
   public int timer2;
   
   public int mode;
   private int attackType;
   public int health;

   
   public int timer;

   private int animIndex;

   public int category;
   
   private int attackCooldown;
   private int linkIndex;

   private int fieldRef;

   /**
    * Read straight after each spawnEffect call, so it is only meaningful until the next spawn.
    */
   public static Sprite spawned = null;             // Instance created from spawnEffect().

   public static Sprite rival = null;
   public static int ammo2 = 30;
   public int kills;
   public static boolean active;
   
   public static final int [] kindAnim = {0, 0, 2, 3, 4, 2, 5, 6, 7, 8, 9, 11, 12, 13, 14, -1, 17, 18, -1, 20, 28, 22, -1, -1,
            22, 26, 0, -1, -1, -1, -1, -1, 28, -1, -1, -1};

   public static Graphics graphics;
   public static boolean debugDraw = false;
   public static boolean frozen = false;
   public static boolean hidden = false;
   public static int shotRange = 40;
   public static int shotSpeed = 6;
   public static int shotCount;
   public static byte weaponType = 1;
   /**
    * Starts at 6 and is shared by all sprites; spawnShot counts it down and may refill it.
    */
   public static int clipAmmo = 6;
   public static int[] bankValues = {6, 15, 3, 1};
   public static byte modeMask = 1;
   public static Sprite current;
   
   private int distanceToHero = 0;
   
   private boolean activated = false;

   /**
    * Set by requestCommand to the latest command and by tryCommand on each call; tryCommand(0)
    * resets it to 0.
    */
   public static int[] frameTable;
   public static int pauseLevel;
   public static int commandCount;
   /**
    * Bits only accumulate here: requestCommand ORs new commands in and nothing in this class
    * clears them.
    */
   public static int commandMask;
   /**
    * requestPause sets bit 0 and leaves the other bits alone.
    */
   public static int exitCount;
   
   /**
    * Scans Game.actors up to actorCount and returns true at the first kind-4 actor in state 47
    * whose hitBox overlaps this sprite's bounds; null slots, null hit boxes or null own bounds are
    * skipped, giving false.
    */
   private boolean hasTargetOnLine() {
      for(int i = 0; i < Game.actorCount; i++){
         if(Game.actors[i] != null && Game.actors[i].kind2 == 4 && Game.actors[i].state == 47
            && Game.actors[i].hitBox != null  && bounds != null ){
            if(intersects(bounds, Game.actors[i].hitBox))
            return true;
         }
      }
      return false;
   }
   
   // Follows a partner of kind 17, otherwise aligns the sprite vertically to its tile row.
   private void snapToGrid(){
      if(partner != null && (partner.kind2 == 17) ) {
         posX = partner.posX;
         posY = partner.posY;
         return;
      }
      // Integer division floors to the tile row; for example bounds[1] = 47 gives 47/15 = 3, so
      // posY = 3*15 + 8 = 53.
      posY = (bounds[1]/15) * 15 + 8;
   }

   /**
    * On overlap with the player's hitBox, sets the player's timer to 2, takes 250 health (which
    * may go below zero), plays sound 13 unless muted, and enters state 40.
    */
   private boolean hitByPlayer () {
      if(intersects(Game.player.hitBox, bounds)){
         Game.player.setTimer(2);
         health -= 250;
         if(Sprite.muted == false){Game.playSound(13);}
         setState(40);
         return true;
      }
      return false;
   }
   
   /**
    * Acts only while the player's partner is in states 20 to 25; with no partner every test fails
    * and the result is false.
    */
   private boolean tryGrab(){
      if(Game.player.partner != null  && (Game.player.partner.state >= 26 ||
         Game.player.partner.state < 20)) return false;
      // A bounce needs overlap, a partner moving toward this sprite or standing still (speedX
      // times the x gap is not positive), and canAttackPlayer.
      if( Game.player.partner != null && Game.player.partner.state != 25 &&
         intersects(Game.player.partner.bounds,bounds) && Game.player.partner.speedX * (Game.player.partner.posX - posX) <= 0 && canAttackPlayer()){
         // Adds a quarter of the speed before reversing it; for example -800 becomes -800 + (-200)
         // = -1000, then 1000.
         Game.player.partner.speedX +=
         Game.player.partner.speedX >> 2;
         
         Game.player.partner.speedX = -Game.player.partner.speedX;
         
         setState(39);
         Game.player.partner.setState(Game.player.partner.state + 1);
      }
      // Hit-box contact outranks the bounce: the partner goes to state 26, this sprite to 29, and
      // true is returned.
      if( Game.player.partner != null && intersects(Game.player.partner.hitBox,bounds)){
         Game.player.partner.setState(26);
         setState(29);
         return true;
      }
      return false;
   }

   /**
    * Spawns only when nothing is carried yet, and relies on spawnCarried leaving carried non-null
    * before its position is set.
    */
   public final void spawnAt (int state, int x, int y) {
      if (carried == null) {
         spawnCarried(state);
         carried.posX = x;
         carried.posY = y;
         carried.facingLeft = false;
      }
   }


   // Devuelve verdadero/true/1 si hay una casilla abierta bajo el camino entre el sprite y el actor.
   // Returns true/1 if a tile under the path between the sprite and the actor is open.
   private boolean blockedBy(Sprite actor) {
      // Tile distance, positive when the actor lies to the left; division truncates, so posX 100
      // against actor 40 gives 60/15 = 4.
      int actorOffset = (posX - actor.posX) / 15;
      if (! checkCollision()) {
         return false;
      }
      // An actor in the same or the next tile never counts, so the scan covers only the tiles
      // strictly between them.
      if (Math.abs(actorOffset) <= 1) {
         return false;
      }
      if (actorOffset > 0) {
         // With an offset of 4 this checks the actor's tile +1, +2 and +3 on the row just below
         // its bottom edge; codes below 12 other than 7 count as open.
         for (int i = 1; i < actorOffset; i += 1) {
            if ((Game.getTile(actor.posX / 15 + i, (actor.bounds[3] + 1) / 15) < 12
               && Game.getTile(actor.posX / 15 + i, (actor.bounds[3] + 1) / 15) != 7)) {
               return true;
            }
         }
      } else {
         for (int i = 1; i < Math.abs(actorOffset); i += 1) {
            if ((Game.getTile(actor.posX / 15 - i, (actor.bounds[3] + 1) / 15) < 12
                && Game.getTile(actor.posX / 15 - i, (actor.bounds[3] + 1) / 15) != 7)) {
               return true;
            }
         }
      }
      return false;
   }


   // Devuelve verdadero/true/1 si el actor se apoya sobre un bloque.
   // Returns true/1 if the sprite is supported by a block.
   private boolean isSupported() {
      // Refreshes bounds so the corner samples below use the current position.
      getBounds();
      int left = Game.getTile(bounds[0] / 15, (bounds[3] + 1) / 15);
      int right = Game.getTile(bounds[2] / 15, (bounds[3] + 1) / 15);
      // Codes of 12 and up are solid; one solid tile under either bottom corner is enough for
      // support.
      if (left < 12 && right < 12) {
         return false;
      }
      return true;
   }

   /**
    * Cycles a launcher: 126 waits until the player touches it, 125 plays until its last frame and
    * then throws the player, and 127 returns to 126 once its own animation ends.
    */
   private void updateBlockState() {
      if (anim != null) {
         // Resets the animation to its first frame on every call, so animFrames must be set
         // whenever anim is.
         anim.setFrame(animFrames[0]);
      }
      switch (state) {
         case 125: {
            if (intersects(Game.player.bounds, hitBox)) {
               Game.player.spawnChild(24, 128, 0, this);
            }
            if (isLastFrame()) {
               setState(127);
               flags &= ~0x40;
               Game.player.setState(17);
               if (facingLeft) {
                  Game.player.facingLeft = true;
               } else {
                  Game.player.facingLeft = false;
               }
               // The player copies this sprite's facing and gets speedX 2048 in that direction and
               // velY -2730.
               Game.player.speedX = (Game.player.facingLeft) ? -2048 : 2048;
               Game.player.velY = -2730;
               return;
            }
            break;
         }
         case 126: {
            if (intersects(Game.player.bounds, hitBox)) {
               if (facingLeft) {
                  Game.player.facingLeft = true;
               } else {
                  Game.player.facingLeft = false;
               }
               Game.player.spawnChild(24, 128, 0, this);
               setState(125);
               return;
            }
            break;
         }
         case 127: {
            if (isLastFrame()) {
               setState(126);
            }
            break;
         }
         default:
            break;
      }
   }


   private boolean isPlayerApproaching() {
      if (intersects(Game.player.hitBox, bounds)) {
         // True only when the player faces toward this sprite: facing left while to its right, or
         // right while to its left; equal posX gives false.
         if ((Game.player.facingLeft && Game.player.posX > posX) || (! Game.player.facingLeft && Game.player.posX < posX)) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }


   // Keeps the player on a sloped surface while crossing it.
   private static void slideOnRamp(int[] hitBox, boolean isRising, Sprite actor) {
      boolean overlap = intersects(Game.player.bounds, hitBox);
      // The ramp never takes hold of a player in state 35.
      if (Game.player.state == 35) {
         overlap = false;
      }
      int y = hitBox[1];
      int alteredY = Game.cameraY;
      int alteredX;
      if (isRising) {
         alteredX = Game.cameraX;
      } else {
         alteredX = Game.cameraX;
      }
      int n = -1;
      if (overlap && actor != null) {
         // n stays -1 unless the player's posX lies inside the ramp's horizontal span, and then no
         // snap happens.
         if (Game.player.posX >= hitBox[0] && Game.player.posX <= hitBox[2]) {
            n = Game.player.posX - Game.cameraX; 
         }
         // Ecuación reducida de la recta de transición.
         // Reduced equation of the ramp path.
         int m = (hitBox[3] - hitBox[1] << 8) / (hitBox[2] - hitBox[0]); // Pendiente << 8 bits.
          // Slope << to get 8 bits.
         int lineY = 0;
         // Rising ramps measure from the left edge and falling ones from the right; with m = 128
         // and 20 px in, (128*20) >> 8 = 10, so lineY = top + 10.
         if (isRising) {
            lineY = ((m * (Game.player.posX - hitBox[0])) >> 8) + y;
         } else {
            lineY = ((m * (hitBox[2] - Game.player.posX)) >> 8) + y;
         }
         if (n != -1) {
            // Snaps only when the player's top edge is within 15 px above to 24 px below the line;
            // posY then ends 20 px above lineY and velY = m*682 >> 8, for example 341 when m is
            // 128.
            if (Game.player.bounds[1] >= lineY - 15 && Game.player.bounds[1] <= lineY + 24) {
               lineY += 5;
               Game.player.posY = lineY - 25;
               Game.player.velY = (m * 682) >> 8;
               if (isRising) {
                  Game.player.facingLeft = false;
                  Game.player.speedX = 2048;
               } else {
                  Game.player.facingLeft = true;
                  Game.player.speedX = -2048;
               }
               if (Game.player.state == 35) {
                  Game.player.posY += 30;
               }
            }
         }
         alteredY = Game.cameraY;
      } else {
         alteredY = Game.cameraY;
      }
   }


   /**
    * Per-state trigger effects, most of them fired by overlap with the player's bounds and many
    * ending with the trigger removing itself.
    */
   private void runActions () {
      
      switch (state) {

         // While the player overlaps, shows the message chosen by level + 1 and category with
         // messageTimer -1; once the player leaves, the message clears whenever the timer is zero
         // or below.
         case 4: {
            if (intersects(bounds, Game.player.bounds)) {
               Game.message = Game.getMessage(1 + Game.level, category);
               Game.messageTimer = -1;
               return;
            }
            if (Game.messageTimer <= 0) {
               Game.message = null;
               return;
            }
            break;
         }

         case 20: {
            if (intersects(Game.player.bounds, bounds)) {
               // A category-9 pickup on level 0 stays in place while the player is in mode 2;
               // otherwise it is recorded and removed.
               boolean mustPreservePower = Game.level == 0 && category == 9 && Game.player.mode == 2;
               if (! mustPreservePower) {
                  if (Game.recordProgress(0, 1 + Game.level, category, -1)) {
                     Game.setGameState(21);
                  }
                  Game.removeActor(this);
                  return;
               }
            }
            break;
         }
         case 21: {
            if (intersects(Game.player.bounds, bounds)) {
               // Like case 20 but records progress type 2 with fieldRef and moves the respawn
               // point to linkIndex.
               if (Game.recordProgress(2, 1 + Game.level, category, fieldRef)) {
                  Game.setGameState(21);
               }
               Game.respawnPoint = linkIndex;
               Game.removeActor(this);
               return;
            }
            break;
         }
         case 23: {
            // Marks every overlapping kind-9 actor as activated and never removes itself.
            for (int i = 0; i < Game.actorCount; i++) {
               if (Game.actors[i].kind2 == 9 && intersects(Game.actors[i].bounds, bounds)) {
                  Game.actors[i].activated = true;
               }
            }
            return;
         }
         case 25: {
            if (intersects(Game.player.bounds, bounds)) {
               Sprite s;
               // Removes the linked kind-22 actor unless its category is 1; categories 10 to 13
               // stand for the left, right, top and bottom edges, and an edge equal to the
               // matching Game bound resets that bound to 0.
               if (linkIndex != -1 && (s = Game.findActor(linkIndex)) != null && s.kind2 == 22 && s.category != 1) {
                        if (s.category == 10 && s.bounds[0] == Game.boundLeft) {
                          Game.boundLeft = 0;
                        }
                        if (s.category == 11 && s.bounds[2] == Game.boundRight) {
                          Game.boundRight = 0;
                        }
                        if (s.category == 12 && s.bounds[1] == Game.boundTop) {
                          Game.boundTop = 0;
                        }
                        if (s.category == 13 && s.bounds[3] == Game.boundBottom) {
                          Game.boundBottom = 0;
                        }
                        if (Game.lock != null) { Game.lock = null; }
                        Game.removeActor(s);
               }
               Game.removeActor(this);
               return;
            }
            break;
         }

         case 27: {
            return;
         }
         case 31: {
            Sprite dest = Game.findActor(linkIndex);
            // Starts the countdown once the linked kind-9 actor reaches mode 2; idleTimer 45 sets
            // timeLeft and timeLimit to 45000, and levelTimer -1 marks that no display is showing
            // yet.
            if (dest.mode == 2 && dest.kind2 == 9) {
               Game.timerRunning = true;
               levelTimer = -1;
               Game.timeLeft = idleTimer * 1000;
               Game.timeLimit = idleTimer * 1000;
               Game.removeActor(this);
               return;
            }
            break;
         }
         case 32: {
            // Fires on its first call, with no overlap test, then removes itself.
            Game.findActor(linkIndex).setState(1);
            Game.removeActor(this);
            return;
         }
         case 33: {
            if (Game.timerRunning && intersects(bounds, Game.player.bounds)) {
               // Only the first such trigger after case 31 spawns the display (state 101 +
               // idleTimer) at camera +146, +30; every one of them sets levelTimer, which
               // updateVisibility uses to pick among states 101 to 104.
               if (levelTimer < 0) {
                  posX = Game.cameraX + 176 - 30;
                  posY = Game.cameraY + 30;
                  spawnEffect(12, 12, 101 + idleTimer, 200);
               }
               levelTimer = idleTimer;
               Game.removeActor(this);
               return;
            }
            break;
         }
         case 34: {
            if (intersects(bounds, Game.player.bounds)) {
               Game.timerRunning = false;
               Game.timeLeft = -1L;
               Game.removeActor(this);
               return;
            }
            break;
         }
         
         case 35: {
            // Fires only while the player is falling onto it (velY > 0), and the trigger stays in
            // the list.
            if (intersects(bounds, Game.player.bounds) && Game.player.velY > 0) {
               Game.setGameState(12);
               return;
            }
            break;
         }

         case 36:{
            
            flags |= 0x10;
            
            Sprite sweeper = Game.findActor(linkIndex);
            // Fires once the linked actor has no health and, if it is kind 9, is also in state 0
            // or 24.
            if(sweeper.health <= 0 &&
               (sweeper.kind2 == 9 && ((sweeper.state == 0) || (sweeper.state == 24)) ||
               (sweeper.kind2 != 9))
            ){
               // A positive idleTimer names the next level to load; zero or below ends in game
               // state 15.
               if(idleTimer > 0){
                  if(sweeper.health <= 0 && (sweeper.kind2 == 9 || sweeper.state == 24)){
                     sweeper.setState(0);
                  }
                  Game.setNextLevel(Game.levelIndex(idleTimer));
                  Game.restartLevel();
               }
               else{
                  Game.setGameState(15);
               }
               Game.removeActor(this);
               return;
            }
            break;
         }
      
         case 37:{
            // Acts as a wall while the rectangles overlap vertically, pushing the player out only
            // on the side they face into; with bounds[0] = 100 and a 20-px-wide player, posX
            // becomes 90.
            if(bounds[1] < Game.player.bounds[3] && bounds[3] > Game.player.bounds[1]) {
               if(Game.player.bounds[2] > bounds[0] && Game.player.bounds[2] < bounds[2] && !Game.player.facingLeft){
                  Game.player.posX = bounds[0] - (Game.player.bounds[2] - Game.player.bounds[0])/2;
               }
               if(Game.player.bounds[0] > bounds[0] && Game.player.bounds[0] < bounds[2] && Game.player.facingLeft ){
                  Game.player.posX = bounds[2] + (Game.player.bounds[2] - Game.player.bounds[0])/2;
               }
            }
            
            break;
         }
         default:
            break;
      }
   }

   /**
    * Acts only while Game flag 131072 is set, and never in state 71.
    */
   private void updateVisibility () {
      if (state == 71) {
         return;
      }
      if (Game.hasFlag(131072)) {
         if (this == Game.cutsceneActor && state >= 39 && state <= 68) {
            posX = Game.cameraX + 88;
            posY = Game.cameraY + 104 - 50;
            // The cutscene actor is released only when a state with (state - 39) % 3 != 0
            // finishes, for example 40 or 41 but not 39 or 42.
            if (isLastFrame() && (state - 39) % 3 != 0) {
               Game.cutsceneActor = null;
            }
            return;
         }
         if (state == 32) {
            // Moves no lower than animIndex below the camera top, and is removed at its last frame
            // once it rests there.
            if (posY >= Game.cameraY + animIndex) {
               posY = Game.cameraY + animIndex;
               if (isLastFrame()) {
                  Game.removeActor(this);
               }
            }
            return;
         }
         if (state >= 101 && state <= 104) {
            if (isLastFrame()) {
               // Loops on the state chosen by levelTimer while staying pinned to the same screen
               // spot case 33 used.
               setState(101 + levelTimer);
            }
            posX = Game.cameraX + 176 - 30;
            posY = Game.cameraY + 30;
            return;
         }
         if (bounds == null) {
            return;
         }
         // Overlap marks the sprite with category 1 (states 6 and 7 only in player mode 2); a
         // marked sprite is removed as soon as the player stops overlapping.
         if (intersects(Game.player.bounds, bounds)) {
            if(state == 6 || state == 7 ){
               if(Game.player.mode == 2){category = 1;}
            }
            else category = 1;
         }
         if (category == 1 && ! intersects(Game.player.bounds, bounds)) {
            Game.removeActor(this);
         }
      }
   }


   /**
    * Writes tiles over the given rectangle inset by 8 px; left 30 and right 74 give columns 38/15
    * = 2 through 66/15 = 4.
    */
   private void markTiles (int [] bounds) {
      int left = (bounds[0] + 8) / 15;
      int right = (bounds[2] - 8) / 15;
      int top = (bounds[1] + 8) / 15;
      int bottom = (bounds[3] - 8) / 15;
      for ( ; left <= right; left += 1) {
         for (int j = top; j <= bottom; j += 1) {
            // Kind 3 in state 28 writes tile 2; every other case writes tile 20.
            if (kind2 == 3 && state == 28) {
               Game.setTile(left, j, 2);
            } else {
               Game.setTile(left, j, 20);
            }
         }
      }
   }

   static public void requestCommand(int command){
      Sprite.commandMask |= command; 
      Sprite.pauseLevel = command;
   }

   /**
    * A nonzero command is refused until requestCommand has set its bit; any other accepted command
    * returns true after recording it in pauseLevel.
    */
   private boolean tryCommand (int command) {
      if (command != 0 && (commandMask & command) == 0) {
         return false;
      }
      Sprite.pauseLevel = command;
      if (command == 1 || command == 8) {
         // Command 8 always goes through, command 1 only while commandCount is positive; frame
         // becomes (90 - 30 + 10) / 20 = 3.
         if (commandCount > 0 || command == 8) {
            Game.useCommand();
            fallLimit = 90;
            frame = (fallLimit - 30 + 10) / 20;
            getBounds();
            return true;
         } else {
            // A refused command 1 resets pauseLevel to 0 through the command-0 path and returns
            // false.
            tryCommand(0);
            return false;
         }
      }
      return true;
   }

   public static void requestPause(){
      Sprite.exitCount |= 1;
   }

   /**
    * muted gates the sound in hitByPlayer; flagW or flagX set blocks spawnShot, and flagX is set
    * when the clip empties without key 0 held.
    */
   private static boolean muted;
   private static boolean flagW=false;
   private static boolean flagX=false;

   private void spawnShot(){
      
      // Only one shot exists at a time; spawnShot returns at once while Game.shot is occupied.
      if(Game.shot != null || flagW || flagX) return;
      
      if(Sprite.weaponType == 4){
         spawnEffect(49,0,156,Game.player.timer2+1);
      }
      else{
         spawnEffect(49,0,136,Game.player.timer2+1);
      }
      Game.shot = Sprite.spawned;
      
      // Aiming needs a rival whose attackCooldown is negative; otherwise the shot flies level at
      // speed 7680.
      if(Sprite.rival != null && Sprite.rival.attackCooldown < 0){
         // distanceToHero is divided into 15-pixel tiles; the aimed shot needs a tile gap of 4 or
         // 5 with the rival facing against the player on another tile row. On the same row the
         // shot goes straight.
         int distanceX= Sprite.rival.distanceToHero/15;
         int distanceY = Math.abs(Sprite.rival.posY/15 - Game.player.posY/15);
         if(distanceX > 3 && distanceX < 6 && distanceY != 0 && Sprite.rival.facingLeft != Game.player.facingLeft){
            spawned.setState(153);
            if(Sprite.weaponType==4){
               spawned.setState(157);
            }
            // Speeds follow the tile ratio; distanceX 4 and distanceY 2 give speedX 4*3840/2 =
            // 7680 and velY -(2*3840)/4 = -1920.
            Game.shot.speedX = distanceX*3840/distanceY;
            Game.shot.velY = -(distanceY*3840)/distanceX;
            
            if(Game.player.facingLeft) Game.shot.speedX = -Game.shot.speedX;
         }
         else{
            spawned.setState(136);
            if(Sprite.weaponType==4){
               spawned.setState(156);
            }
            Game.shot.speedX = 7680;
            Game.shot.velY = 0;
   
            if(Game.player.facingLeft) Game.shot.speedX = -Game.shot.speedX;
         }
      }
      else{
         Game.shot.speedX = 7680;
         Game.shot.velY = 0;
   
         if(Game.player.facingLeft) Game.shot.speedX = -Game.shot.speedX;
      }

      // A weapon-4 shot stays still, placed 22 px ahead of this sprite on the side it faces.
      if(Sprite.weaponType==4){
         Game.shot.speedX=0;
         Game.shot.velY=0;
      }

      if(Sprite.weaponType==4){
         if(facingLeft == false)  
            Game.shot.posX = posX + 22;
         else Game.shot.posX = posX - 22;
      }

      // Launch height is 27 px above posY, or 17 px in player states 65 and 168.
      if((Game.player.state != 65) && (Game.player.state != 168)){
      
         Game.shot.posY = posY - 27;
      }
      else{
         Game.shot.posY = posY - 17;
      }
      if(Game.player.state==79){
         // Integer division truncates toward zero, so a speed of 7680 becomes 2560.
         Game.shot.speedX = Game.shot.speedX/3;
         Game.shot.velY = Game.shot.velY/3;
      }
      
      // spawned and Game.shot are the same instance here, so the aimed states lift the shot a
      // further 6 or 33 px.
      if(spawned.state==153){
         Game.shot.posY -= 6;
      }
      if(spawned.state==157) Game.shot.posY -= 33;

      // clipAmmo is static and counts down one round per call that gets this far, across all
      // sprites.
      clipAmmo -= 1;
      
      // Without key 0 held, an empty clip sets flagX, which blocks later shots, and consumeBudget
      // runs.
      if(!Game.isKeyDown(0)){
         if(clipAmmo <= 0){
            flagX=true;
            consumeBudget();
            return;
         }
         return;
      }
      else{
         // Holding the key with weapon type 1 refills the clip to 6 instead of spending the
         // budget, so that weapon keeps firing.
         if(clipAmmo <= 0 && Sprite.weaponType != 1){
            consumeBudget();
            flagX=false;
            return;
         }
         else if(clipAmmo <= 0){clipAmmo = 6;}
         return;
      }

   }

   public static int levelTimer;

   private static int fallLimit = 90;
   
   /**
    * Only one missile exists at a time; when a rival exists it aims by tile distance between this
    * sprite and the player, and speedX follows this sprite's facing.
    */
   private void spawnMissile(){

      if(Game.missile != null) return;
      
      spawnEffect(51,0,136,Game.player.timer2+1);
      Game.missile = spawned;
      
      if(Sprite.rival != null){
      
         int distanceX = Math.abs(posX/15 - Game.player.posX/15);
      
         int distanceY = Math.abs(posY/15 - Game.player.posY/15);
      
         // Same column gives an even diagonal of 3840 on both axes; same row gives level flight at
         // 7680.
         if(distanceX == 0){
            Game.missile.speedX = 3840;
            Game.missile.velY = 3840;
   
            if(facingLeft) Game.missile.speedX = -Game.missile.speedX;
         }
         else if(distanceY == 0){
            Game.missile.speedX = 7680;
            Game.missile.velY = 0;
   
            if(facingLeft) Game.missile.speedX = -Game.missile.speedX;
         }
         else{
            if (distanceX != 0 && distanceY != 0){
               spawned.setState(154);
               // distanceX 3 and distanceY 2 give speedX 5760 and, within 6 tiles, velY
               // 2*3840*4/(3*5) = 2048; beyond 6 tiles velY uses the factor 3/2 instead.
               Game.missile.speedX = distanceX*3840/distanceY;
               if(distanceX <= 6){
                  Game.missile.velY = ((distanceY*3840)*4/(distanceX*5));
               }
               else{
                  Game.missile.velY = ((distanceY*3840)*3/(distanceX*2));
               }
               
               if(facingLeft) Game.missile.speedX = -Game.missile.speedX;
            }
         }
      }
      else{
         Game.missile.speedX = 7680;
         Game.missile.velY = 0;
      
         // Without a rival the sign comes from the missile's own facing, not this sprite's.
         if(Game.missile.facingLeft) Game.missile.speedX = -Game.missile.speedX;
      }
      Game.missile.posY = posY - 28;
   
      if(spawned.state==154) Game.missile.posY += 25;
      
      // Kind 21 always launches from 34 px above posY, replacing the state-154 adjustment just
      // made.
      if(kind2 == 21) Game.missile.posY = posY - 28 - 6;
      
   }

   /**
    * Empties the slot so that the next spawnMissile call can fire again.
    */
   private static void clearMissile(){
      Game.missile=null;
   }
    
}
