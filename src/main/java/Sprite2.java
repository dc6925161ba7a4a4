import javax.microedition.lcdui.Image;

/**
 * An actor of a level, and through its statics the world that owns them all: the actors made
 * from the level's object list, the player, the camera and the per-tick and per-frame steps.
 * Positions are pixels with an 8.8 remainder; z is the height above the floor (8.8 on world
 * stages, pixels elsewhere). Characters are object type 0; the first one is the player.
 */
public class Sprite2 {

    /** Value of linkedAnim when no linked animation is kept. */
    private static final int NO_LINK = -86065491;
    /** Walking speed of the player, 8.8 pixels per tick. */
    private static final int WALK_SPEED = 2 << 8;
    /** Half width and height of the foot box that collides with the map. */
    private static final int FOOT_W = 6;
    private static final int FOOT_H = 6;
    /** Reach of the player for selecting an object in front of it, pixels. */
    private static final int REACH = 24;
    /**
     * Object types with a rule of the world: the player reaching a checkpoint saves the level, a
     * hostile within reach takes an eighth of its energy, a lock opens the code puzzle when used.
     */
    private static final int CHECKPOINT = 9;
    private static final int HOSTILE = 10;
    private static final int LOCK = 13;
    /** Ticks the player is safe after a hit. */
    private static final int HURT_TICKS = 15;

    /** The controlled character; also the inventory owner shown on the level-end page. */
    public static Sprite2 player;
    /** Second character, shown instead of the player when stats[14] is 1. */
    public static Sprite2 playerTwo;
    public static Sprite2 companion;
    /** Actor the camera follows and the save walk leaves out (attachment slot 0). */
    public static Sprite2 anchor;
    /** Object last used by the player. */
    public static Sprite2 selected;
    /** Object within the player's reach this tick, or null. */
    public static Sprite2 selection;
    public static Sprite2 target;
    /** Actor 506 of the fixed spawns. */
    public static Sprite2 marker;
    /** lists[0]: live actors in creation order, linked by next; lists[1]: removed ones. */
    public static Sprite2[] lists = new Sprite2[2];
    /** The actors made from the level's object list, in list order. */
    public static Sprite2[] items = new Sprite2[0];
    /** World object that takes signals from the screens. */
    public static Sprite2 instance = new Sprite2(0, -1, 0, 0);

    public static int groupData;
    public static int groupSize;
    /** Where script opcode 110 places its new actor. */
    public static int spawnX;
    public static int spawnY;

    /** Logic ticks since start; scripts time their slots with it. */
    public static int tick;
    public static int frameCount;
    public static int tickCounter;
    /** Bits signalled to the world: 2048, 4096, 32768 drive GameManager's selectors. */
    public static int stateFlags;
    public static int shadeTicks;
    public static boolean shadeActive;
    public static boolean targetVisible;
    public static boolean layoutDirty;

    /** While set, the action button is hidden. */
    public static boolean busy;
    public static boolean locked;
    public static boolean isActive;
    public static boolean isFinal;
    /** Set by scripts; either one stops the player's keys until the script ends. */
    public static boolean controlLocked;
    public static boolean movementLocked;

    public static boolean mapMode;
    public static boolean targetTapped;
    public static int questType;
    public static int questStep;

    /** View origin in pixels. */
    public static int cameraX;
    public static int cameraY;
    /** View origin y in 8.8, used on world stages. */
    public static int cameraYFixed;
    /** This tick's camera step (written by the script player). */
    public static int cameraDx;
    public static int cameraDy;
    /** Scroller position of world stages, 8.8; advances by scrollSpeed each tick. */
    public static int scrollX;
    public static int scrollSpeed;
    public static int scrollState;
    /** Vertical reference of the scroller rows. */
    public static int baseY;

    public static int[] itemCounts = new int[16];

    /**
     * Checkpoint header: short 0 = 1 when a checkpoint exists; 2, 4, 6 player x, y, z; 10 facing
     * (1 = left); 27 the track to resume; on world stages 29 base height, 31 height offset, 33..41 the five
     * world counters.
     */
    public static byte[] saveHeader = new byte[43];
    /** Floor height of world stages, 8.8. */
    public static int baseHeight;
    /** Height of the player above baseHeight on world stages; one value for the world. */
    public static int heightOffset;

    /** World-stage images, one per frame id and scale (command 58). */
    public static Image[][] cachedImages;
    /** Scales (percent, into textColors[13][1]) of the cached images. */
    public static int[] cachedImageScales = {100};

    /** World mode: 1 = the camera follows the anchor, 0 = scripts hold the camera. */
    private static int mode = 1;
    /** Event bits raised by actors (1 << kind when an effect of that kind ends). */
    private static int events;
    /** Ticks left before the player can be hit again. */
    private static int hurtTimer;

    // identity and links
    public int id;
    /** Object type (index of Tickable.saveMasks); negative = never saved. */
    public int typeIndex;
    /** The spawn values: id, x, y, animation, state, extState, then the type's parameters. */
    public int[] spawnData;
    /** The type's parameters (spawn values from index 6 on). */
    public int[] params;
    public Sprite2 next;
    /** Actor this one is carried by (script op 99), or null. */
    public Sprite2 parent;
    public Sprite2[] targets;
    public int scriptKey;

    // position and motion
    public int x;
    public int y;
    public int z;
    /** y in 8.8. */
    public int yFixed;
    /** Position of scroller actors, in scrollX units. */
    public int worldX;
    /** Velocity and acceleration, 8.8 per tick. */
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;

    // state, action, task
    public int state;
    public int extState;
    public int action;
    /** Packed task (id << 16), its target and its two timing words. */
    public int task;
    public int taskTarget;
    public int taskStart;
    public int taskEnd;
    public int taskTimer;
    public int taskStep;

    // animation
    /** Animation player over the actor's sheet, or null for actors without a sheet. */
    public Sprite3 animator;
    /** Packed linked animation (high and low halves), or NO_LINK. */
    public int linkedAnim = NO_LINK;

    /** Counters of a character, read by the HUD (see GameManager.drawStatusBar). */
    public int[] stats = new int[74];
    /** Equipped item per slot, -1 = none. */
    public int[] equipment = {-1, -1, -1, -1, -1, -1, -1};

    private int flags;
    private int anim = -1;
    private boolean facingLeft;
    /** Fraction of x in 1/256 pixel. */
    private int subX;
    private Sprite2 effect;
    private int[] carried = new int[8];
    private int carriedCount;
    private int energy = 511;
    private int linkDx;
    private int linkDy;
    private int controlMode;
    /** Passes of an effect's animation: 1, or -1 for an endless effect. */
    private int passes;

    private Sprite2(int id, int type, int x, int y) {
        this.id = id;
        typeIndex = type;
        this.x = x;
        this.y = y;
        yFixed = y << 8;
        stats[72] = 200;
        stats[73] = 255;
    }

    // ---------------------------------------------------------------- creation and lookup

    /**
     * Creates an actor of object type `type` from spawn values {id, x, y, animation, state,
     * extState, parameters...} (a level object record, or the fixed spawns 500..506) and appends it
     * to the live list.
     */
    public static Sprite2 spawn(int type, int[] values) {
        Sprite2 e = new Sprite2(values[0], type, values[1], values[2]);
        e.spawnData = values;
        e.params = new int[values.length - 6];
        System.arraycopy(values, 6, e.params, 0, e.params.length);
        e.state = values[4];
        e.extState = values[5];
        int entry = sheetEntry(type, values);
        if (entry >= 0 && GameManager.fonts[entry] != null) {
            e.animator = new Sprite3(GameManager.fonts[entry], e.x, e.y);
            e.playAnimation(values[3]);
        }
        add(e);
        return e;
    }

    /**
     * Sheet entry of an object, chosen the way GameManager.buildNeededFlags chose what to load:
     * by one parameter for most types; -1 when the type has no sheet.
     */
    private static int sheetEntry(int type, int[] v) {
        switch (type) {
            case 0: return param(v, 7) == 0 ? 0 : 13;
            case 18: return param(v, 7) == 0 ? 7 : 47;
            case 44: return 36;
            case 6: return Tickable.cmd6Entries[param(v, 6)];
            case 9: return Tickable.cmd9Entries[param(v, 6)];
            case 10: return Tickable.cmd10Entries[param(v, 6)];
            case 13: return Tickable.cmd13Entries[param(v, 7)];
            case 15: return Tickable.cmd15Entries[param(v, 8)];
            case 16: return Tickable.cmd16Entries[param(v, 8)];
            case 17: return Tickable.cmd17Entries[param(v, 11)];
            case 19: return Tickable.cmd19Entries[param(v, 6)];
            case 22: return Tickable.cmd22Entries[param(v, 9)];
            case 25: return param(v, 15) == 0 ? -1 : Tickable.cmd25Entries[param(v, 15)];
            case 26: return Tickable.cmd26Entries[param(v, 7)];
            case 28: return Tickable.cmd28Entries[param(v, 9)];
            case 30: return Tickable.cmd30Entries[param(v, 9)];
            case 32: return Tickable.cmd32Entries[param(v, 9)];
            case 35: return Tickable.cmd35Entries[param(v, 8)];
            case 38: return Tickable.cmd38Entries[param(v, 7)];
            case 46: return Tickable.cmd46Entries[param(v, 7)];
            case 50: return Tickable.cmd50Entries[param(v, 12)];
            case 51: return Tickable.cmd51Entries[param(v, 6)];
        }
        if (type >= 0 && type < Tickable.entryByCommand.length) {
            return Tickable.entryByCommand[type];
        }
        return -1;
    }

    /** Spawn value k, or -1 when the record is shorter (as buildNeededFlags leaves it). */
    private static int param(int[] v, int k) {
        return k < v.length ? v[k] : -1;
    }

    /** Attribute 17 = the number of parameters of the type's objects; others are 0. */
    public static int getAttribute(int type, int attr) {
        if (attr == 17) {
            for (Sprite2 e = lists[0]; e != null; e = e.next) {
                if (e.typeIndex == type) {
                    return e.params.length;
                }
            }
        }
        return 0;
    }

    /** An actor without sheet or type (script helpers). */
    public static Sprite2 create(int id, int x, int y) {
        Sprite2 e = new Sprite2(id, -1, x, y);
        e.spawnData = new int[] {id, x, y, -1, 0, 0};
        e.params = new int[0];
        add(e);
        return e;
    }

    /**
     * A scroller actor showing sheet frame `frame` of `sheet`; with flag 256 (which the caller
     * sets) its x comes from worldX.
     */
    public static Sprite2 create(int id, int y, int z, int frame, int flags, Sprite sheet) {
        Sprite2 e = new Sprite2(id, -1, 0, y);
        e.spawnData = new int[] {id, 0, y, -1, 0, 0};
        e.params = new int[0];
        e.z = z;
        e.flags = flags;
        e.animator = new Sprite3(sheet, 0, y);
        e.animator.frame = frame;
        add(e);
        return e;
    }

    private static void add(Sprite2 e) {
        e.next = null;
        if (lists[0] == null) {
            lists[0] = e;
            return;
        }
        Sprite2 last = lists[0];
        while (last.next != null) {
            last = last.next;
        }
        last.next = e;
    }

    public static Sprite2 findById(int id) {
        for (Sprite2 e = lists[0]; e != null; e = e.next) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    /** Slot 0 is the anchor: the actor the camera follows. */
    public static void attach(Sprite2 e, int slot) {
        if (slot == 0) {
            anchor = e;
        }
    }

    /** Script op 99: `e` is carried by actor `parentId` at offset (dx, dy). */
    public static void link(Sprite2 e, int parentId, int dx, int dy) {
        e.parent = findById(parentId);
        e.linkDx = dx;
        e.linkDy = dy;
        e.refresh();
    }

    /** Puts every carried actor back at its carrier after a restore. */
    public static void rebuildGroups(int data, int size) {
        for (Sprite2 e = lists[0]; e != null; e = e.next) {
            if (e.parent != null) {
                e.refresh();
            }
        }
    }

    /** Drops every actor, role and the checkpoint: the level's actors are made again. */
    public static void clearSpawns() {
        saveHeader = new byte[43];
        lists[0] = null;
        lists[1] = null;
        items = new Sprite2[0];
        player = playerTwo = companion = anchor = null;
        selected = selection = target = marker = null;
    }

    public static void clearSelected() {
        selected = null;
    }

    // ---------------------------------------------------------------- world steps

    /** First call of each logic tick. */
    public static void reset() {
        tick++;
        selection = null;
    }

    /**
     * Called (with 0) once the level's objects are defined: the first character becomes the
     * player and the anchor, the second one playerTwo, and the view goes to the player.
     */
    public static void reset(int which) {
        playerTwo = null;
        int n = 0;
        for (Sprite2 e = lists[0]; e != null; e = e.next) {
            if (e.id > 0) {
                n++;
            }
        }
        items = new Sprite2[n];
        n = 0;
        for (Sprite2 e = lists[0]; e != null; e = e.next) {
            if (e.id <= 0) {
                continue;
            }
            items[n++] = e;
            if (e.typeIndex == 0) {
                if (player == null) {
                    player = e;
                } else if (playerTwo == null) {
                    playerTwo = e;
                }
            }
        }
        anchor = player;
        setCameraMode(1);
        if (anchor != null) {
            focusOn(anchor.x, anchor.y, 20, 3);
        }
    }

    /** World state back to the start of a level pass; the actors stay. */
    public static void resetAll() {
        selection = null;
        selected = null;
        target = null;
        targetVisible = false;
        stateFlags = 0;
        shadeActive = false;
        controlLocked = false;
        movementLocked = false;
        mode = 1;
    }

    public static void clearEvents() {
        events = 0;
    }

    /**
     * Per-tick step: the player takes the held keys, every live actor moves, the camera follows
     * the anchor and the player's reach is searched for an object to use.
     */
    public static void update() {
        if (GameManager.isWorldStage()) {
            scrollX += scrollSpeed;
        }
        if (player != null) {
            steerPlayer();
        }
        for (Sprite2 e = lists[0]; e != null; e = e.next) {
            e.onTick();
        }
        if (mode == 1 && anchor != null && !GameManager.isWorldStage()) {
            focusOn(anchor.x, anchor.y, 20, 3);
        }
        cameraYFixed = cameraY << 8;
        if (player != null) {
            selection = findInReach();
            if (selection != null && (GameManager.isKeyPressed(5) || GameManager.isKeyPressed(11)
                    || GameManager.isKeyPressed(6)) && !GameManager.hasActiveScripts()) {
                selected = selection;
                use(selected);
            }
            meet();
        }
    }

    /**
     * The player uses `e`: a lock opens the code puzzle until it is solved (state 1); any other
     * object runs its script, the one whose id is the object's, once.
     */
    private static void use(Sprite2 e) {
        if (e.typeIndex != LOCK) {
            GameManager.startScript(GameManager.findScriptIndex(e.id), false, false, true);
        } else if (e.state == 0) {
            GameManager.setPauseDelay(14);
        }
    }

    /**
     * The rules of reach: a checkpoint reached takes state 1 and saves the level; a hostile within
     * reach takes 64 of the player's energy, once in HURT_TICKS, and shows the HUD. When the
     * energy is gone the life ends: the energy is full again for the next one and the continue
     * page opens.
     */
    private static void meet() {
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        for (Sprite2 e = lists[0]; e != null; e = e.next) {
            int dx = e.x - player.x;
            int dy = e.y - player.y;
            if (dx * dx + dy * dy >= REACH * REACH) {
                continue;
            }
            if (e.typeIndex == CHECKPOINT && e.state == 0) {
                e.state = 1;
                saveState();
                GameManager.saveLevelRecord();
            } else if (e.typeIndex == HOSTILE && hurtTimer == 0) {
                player.energy -= 64;
                hurtTimer = HURT_TICKS;
                GameManager.bannerVisible = true;
            }
        }
        if (player.energy <= 0 && !GameManager.gameOver) {
            GameManager.gameOver = true;
            player.energy = 511;
            GameManager.setPauseDelay(30);
        }
    }

    /** Held directions (actions 1/8 up, 2/14 down, 3/10 left, 4/12 right) set the velocity. */
    private static void steerPlayer() {
        if (controlLocked || movementLocked || GameManager.inputLocked) {
            player.velX = 0;
            player.velY = 0;
            return;
        }
        int dx = 0;
        int dy = 0;
        if (GameManager.isKeyHeld(3) || GameManager.isKeyHeld(10)) {
            dx = -1;
        } else if (GameManager.isKeyHeld(4) || GameManager.isKeyHeld(12)) {
            dx = 1;
        }
        if (GameManager.isKeyHeld(1) || GameManager.isKeyHeld(8)) {
            dy = -1;
        } else if (GameManager.isKeyHeld(2) || GameManager.isKeyHeld(14)) {
            dy = 1;
        }
        player.velX = dx * WALK_SPEED;
        player.velY = dy * WALK_SPEED;
        if (dx != 0) {
            player.setFacing(dx < 0);
        }
    }

    /** The nearest saved object (not the player) within REACH of the point the player faces. */
    private static Sprite2 findInReach() {
        int px = player.x + (player.facingLeft ? -REACH / 2 : REACH / 2);
        Sprite2 best = null;
        int bestD = REACH * REACH;
        for (Sprite2 e = lists[0]; e != null; e = e.next) {
            if (e == player || e.id <= 0 || e.typeIndex < 0) {
                continue;
            }
            int d = (e.x - px) * (e.x - px) + (e.y - player.y) * (e.y - player.y);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * Per-frame step: animations advance and every live actor is drawn, over the tile layer that
     * the screen drew first (Engine.drawLevel).
     */
    public static void updateAll() {
        for (Sprite2 e = lists[0]; e != null; e = e.next) {
            if (e.animator != null) {
                e.animator.update(GameManager.frameDeltaMs);
            }
            e.render(0, -1, -1);
        }
    }

    /**
     * Called with 0 after menu and transition steps and in a result page's paint; the callers
     * ask nothing of the world there, so it does nothing.
     */
    public static void render(int layer) {
    }

    /** Re-derives the actors of the lists in `mask` (bit 0 live, bit 1 removed). */
    public static void updateLists(int mask) {
        for (int i = 0; i < 2; i++) {
            if ((mask & 1 << i) != 0) {
                for (Sprite2 e = lists[i]; e != null; e = e.next) {
                    e.refresh();
                }
            }
        }
    }

    public static boolean checkMode(int m) {
        return mode == m;
    }

    /** True when every bit of `mask` was raised; `consume` clears them. */
    public static boolean hasEvents(int mask, boolean consume) {
        boolean all = (events & mask) == mask;
        if (consume) {
            events &= ~mask;
        }
        return all;
    }

    /** Script opcode 104: sets (or, when `set` is false, adds to) the player's counter `index`. */
    public static void setProperty(int index, int value, boolean set) {
        if (set) {
            player.stats[index] = value;
        } else {
            player.stats[index] += value;
        }
    }

    /** True while an object is within the player's reach. */
    public static boolean canInteract() {
        return selection != null;
    }

    public static boolean isLocked() {
        return locked;
    }

    /** Stops the actors of list `list` (used while the world is not stepped). */
    public static void clearLayer(int list) {
        for (Sprite2 e = lists[list]; e != null; e = e.next) {
            e.velX = 0;
            e.velY = 0;
        }
    }

    // ---------------------------------------------------------------- camera

    /**
     * Sets the view origin on the axes of `axes` (1 = x, 2 = y) to (x, y - lift), kept inside
     * the map.
     */
    public static void moveCamera(int x, int y, int lift, int axes) {
        y -= lift;
        if (x > GameManager.mapWidth - Layout.panelWidth) {
            x = GameManager.mapWidth - Layout.panelWidth;
        }
        if (x < 0) {
            x = 0;
        }
        if (y > GameManager.mapHeight - Layout.panelHeight) {
            y = GameManager.mapHeight - Layout.panelHeight;
        }
        if (y < 0) {
            y = 0;
        }
        if ((axes & 1) != 0) {
            cameraX = x;
        }
        if ((axes & 2) != 0) {
            cameraY = y;
            cameraYFixed = y << 8;
        }
    }

    /** Centres the view on (x, y - lift). */
    public static void focusOn(int x, int y, int lift, int axes) {
        moveCamera(x - Layout.halfPanelWidth, y - Layout.halfPanelHeight, lift, axes);
    }

    /** A script takes the camera where it is. */
    public static void snapCamera() {
        mode = 0;
    }

    public static void setCameraMode(int m) {
        mode = m;
    }

    // ---------------------------------------------------------------- effects, icons, save

    /** Level command 37: the world starts empty. */
    public static void initEffects() {
        clearSpawns();
        events = 0;
    }

    /** Detaches every effect and forgets raised events. */
    public static void resetEffects() {
        for (Sprite2 e = lists[0]; e != null; e = e.next) {
            e.effect = null;
        }
        events = 0;
    }

    /**
     * Draws animation `anim` of `sheet` at (x, y): frame `frame`, or with -1 the frame the world
     * clock reaches.
     */
    public static void drawIcon(Sprite sheet, int anim, int x, int y, int flags, int frame) {
        int count = sheet.getFrameCount(anim);
        if (count <= 0) {
            return;
        }
        if (frame < 0) {
            frame = frameCount % count;
        }
        sheet.drawAnimFrame(GameManager.graphics, anim, frame, x, y, flags, 0, 0);
    }

    /**
     * Draws animation `anim` of the owner's sheet and over it each carried item (item ids are
     * animations of the same sheet).
     */
    public static void showItems(Sprite2 owner, int anim, int x, int y, int flags, int frame) {
        if (owner.animator == null) {
            return;
        }
        Sprite s = owner.animator.sprite;
        drawIcon(s, anim, x, y, flags, frame);
        for (int i = 0; i < owner.carriedCount; i++) {
            if (owner.carried[i] >= 0) {
                drawIcon(s, owner.carried[i], x, y, flags, frame);
            }
        }
    }

    /**
     * Checkpoint: writes saveHeader, the player and companion ids and one block set per saved
     * actor of lists[0] (in list order, skipping what the reader in GameManager.gameLoop skips),
     * and the (id, state) of every removed actor.
     */
    public static void saveState() {
        GameManager.writeShort(saveHeader, 0, (short) 1);
        GameManager.writeShort(saveHeader, 2, (short) player.x);
        GameManager.writeShort(saveHeader, 4, (short) player.y);
        GameManager.writeShort(saveHeader, 6, (short) player.z);
        GameManager.writeShort(saveHeader, 10, (short) (player.facingLeft ? 1 : 0));
        GameManager.writeShort(saveHeader, 27, (short) GameManager.resumeTrackId);
        if (GameManager.isWorldStage()) {
            GameManager.writeShort(saveHeader, 29, (short) (baseHeight >> 8));
            GameManager.writeShort(saveHeader, 31, (short) heightOffset);
            GameManager.writeShort(saveHeader, 33, (short) GameManager.lootCount);
            GameManager.writeShort(saveHeader, 35, (short) GameManager.gemCount);
            GameManager.writeShort(saveHeader, 37, (short) GameManager.coinValue);
            GameManager.writeShort(saveHeader, 39, (short) GameManager.healValue);
            GameManager.writeShort(saveHeader, 41, (short) GameManager.bonusScore);
        }
        GameManager.clearStateBuffer();
        GameManager.writeShort(GameManager.saveData, 0, (short) player.id);
        GameManager.writeShort(GameManager.saveData, 2, (short) (companion != null ? companion.id : 0));
        for (Sprite2 e = lists[0]; e != null; e = e.next) {
            if (e.id > 0 && !e.hasFlag(262144)) {
                GameManager.writeObjectState(e);
            }
        }
        GameManager.clearRemovedBuffer();
        for (Sprite2 e = lists[1]; e != null; e = e.next) {
            if (e.id > 0) {
                GameManager.recordObject(e);
            }
        }
    }

    // ---------------------------------------------------------------- position and motion

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** Height above the floor in pixels. */
    public int getOffsetY() {
        return GameManager.isWorldStage() ? z >> 8 : z;
    }

    public void setX(int v) {
        x = v;
        subX = 0;
    }

    public void setY(int v) {
        y = v;
        yFixed = v << 8;
    }

    public void setZ(int v) {
        z = v;
    }

    public void setZFixed(int v) {
        z = v;
    }

    public void setYFixed(int v) {
        yFixed = v;
        y = v >> 8;
    }

    public void setPosition(int px, int py) {
        setX(px);
        setY(py);
    }

    public void resetX(int v) {
        setX(v);
    }

    public void resetY(int v) {
        setY(v);
    }

    public void resetMotion() {
        velX = velY = accelX = accelY = 0;
    }

    /** Stands still on the floor. */
    public void settle() {
        resetMotion();
        z = 0;
    }

    /** Facing left draws the sheet mirrored. */
    public void setFacing(boolean left) {
        facingLeft = left;
        if (animator != null) {
            animator.setDirection(left ? 1 : 0);
        }
    }

    public boolean facingLeft() {
        return facingLeft;
    }

    /** Moves by (dx, dy) in 8.8, each axis stopped by a wall of the collision map. */
    private void move(int dx, int dy) {
        int fx = (x << 8) + subX + dx;
        if ((fx >> 8) != x && blocked(fx >> 8, y)) {
            velX = 0;
        } else {
            x = fx >> 8;
            subX = fx & 255;
        }
        int fy = yFixed + dy;
        if ((fy >> 8) != y && blocked(x, fy >> 8)) {
            velY = 0;
        } else {
            yFixed = fy;
            y = fy >> 8;
        }
    }

    /**
     * True when the foot box at (px, py) overlaps a wall: a non-zero cell of the 20-pixel
     * collision map, or outside it. World stages have no map and no walls.
     */
    private static boolean blocked(int px, int py) {
        if (GameManager.isWorldStage()) {
            return false;
        }
        return wall(px - FOOT_W, py - FOOT_H) || wall(px + FOOT_W, py - FOOT_H)
                || wall(px - FOOT_W, py - 1) || wall(px + FOOT_W, py - 1);
    }

    private static boolean wall(int px, int py) {
        if (px < 0 || py < 0) {
            return true;
        }
        return GameManager.tileAt(px / 20, py / 20) != 0;
    }

    // ---------------------------------------------------------------- state, action, task

    /**
     * State `s` with extState `ext`, then re-derived. The callers (after a restore) pass -2 to
     * resume the restored state and -3 for a script-held actor: both keep it. The third argument
     * selects nothing.
     */
    public void changeState(int s, int ext, int c) {
        if (s >= 0) {
            state = s;
            extState = ext;
        }
        refresh();
    }

    /** Action 0: standing. */
    public int defaultAction() {
        return 0;
    }

    public void startAction(int a) {
        action = a;
        taskTimer = 0;
        taskStep = 0;
    }

    /** Action `a` with step `step`. */
    public void setAction(int a, int step) {
        action = a;
        taskStep = step;
    }

    /** Task `t` (id << 16) toward `target`; its timer restarts. */
    public void setTask(int t, int target) {
        task = t;
        taskTarget = target;
        taskTimer = 0;
        taskStep = 0;
    }

    public void setMode(int m) {
        controlMode = m;
    }

    /** Back to the spawn state. */
    public void resetState() {
        state = spawnData[4];
        extState = spawnData[5];
    }

    /**
     * Script opcode 106 on `self`: action `newAction` with step `newStep`; the other two go to
     * taskStart and taskEnd.
     */
    public void runAction(int newAction, int newStep, int newTaskStart, int newTaskEnd, Sprite2 self) {
        self.setAction(newAction, newStep);
        self.taskStart = newTaskStart;
        self.taskEnd = newTaskEnd;
    }

    // ---------------------------------------------------------------- flags

    public boolean hasFlag(int bit) {
        return (flags & bit) != 0;
    }

    public void setFlag(int bits) {
        flags |= bits;
    }

    public void clearFlag(int bits) {
        flags &= ~bits;
    }

    public boolean hasState(int bits) {
        return (state & bits) != 0;
    }

    /** Held by a script (flag 4096); saved as the 0x80 byte. */
    public boolean isActive() {
        return hasFlag(4096);
    }

    public void setActive(boolean active) {
        if (active) {
            setFlag(4096);
        } else {
            clearFlag(4096);
        }
    }

    /** True when no task runs. */
    public boolean isReady() {
        return task == 0;
    }

    // ---------------------------------------------------------------- animation

    public void playAnimation(int a) {
        anim = a;
        if (animator != null && a >= 0) {
            animator.setAnimation(a, -1);
        }
    }

    /** Plays `a` and keeps the linked pair (hi | lo). */
    public void playLinkedAnimation(int a, int hi, int lo) {
        linkedAnim = hi | lo;
        playAnimation(a);
    }

    public int getAnimationId() {
        return anim;
    }

    /** Sheet frame shown by a scroller actor. */
    public void setFrame(int f) {
        animator.frame = f;
    }

    /**
     * Draws the actor (and its effect) where the camera shows it; scroller actors at worldX. The
     * arguments ((14, -1, -1) at the one call) select nothing.
     */
    public void render(int flags, int palette, int frame) {
        if (animator != null) {
            if (hasFlag(256)) {
                animator.x = worldX - scrollX >> 8;
                animator.y = y - z;
            } else {
                animator.x = x - cameraX;
                animator.y = y - getOffsetY() - cameraY;
            }
            animator.draw();
        }
        if (effect != null) {
            effect.render(flags, palette, frame);
        }
    }

    // ---------------------------------------------------------------- stats and inventory

    /** The actor carries its own items. */
    public Sprite2 getInventory() {
        return this;
    }

    /** Drops the carried items from index `from` on. */
    public void clearItems(int from) {
        if (from < carriedCount) {
            carriedCount = from;
        }
    }

    public void addItem(int itemId) {
        if (carriedCount == carried.length) {
            int[] more = new int[carried.length * 2];
            System.arraycopy(carried, 0, more, 0, carriedCount);
            carried = more;
        }
        carried[carriedCount++] = itemId;
    }

    public int countItems(int itemId) {
        int n = 0;
        for (int i = 0; i < carriedCount; i++) {
            if (carried[i] == itemId) {
                n++;
            }
        }
        return n;
    }

    public int countItems() {
        return carriedCount;
    }

    /** Energy, 0..511. */
    public int getEnergy() {
        return energy;
    }

    // ---------------------------------------------------------------- attached effect

    /**
     * An effect: animation `kind` of this actor's sheet at its position, once for a duration,
     * looping for -1. When it ends, event bit 1 << kind is raised.
     */
    public Sprite2 createEffect(int kind, int duration) {
        Sprite2 e = new Sprite2(-1, -1, x, y);
        if (animator != null) {
            e.animator = new Sprite3(animator.sprite, x, y);
            e.anim = kind;
            e.passes = duration == -1 ? -1 : 1;
            e.animator.setAnimation(kind, e.passes);
        }
        return e;
    }

    public void setEffect(Sprite2 e) {
        effect = e;
    }

    public Sprite2 getEffect() {
        return effect;
    }

    /** Steps the effect by one tick; raises its event when its animation is done. */
    public void updateEffect() {
        if (effect == null || effect.animator == null) {
            return;
        }
        effect.animator.update();
        if (effect.animator.isAnimationDone()) {
            events |= 1 << effect.anim;
        }
    }

    public void finishEffect() {
        effect = null;
    }

    public void cancelEffect() {
        effect = null;
    }

    /** Plays the effect from its first frame again. */
    public void restart() {
        if (animator != null) {
            Sprite3 a = new Sprite3(animator.sprite, animator.x, animator.y);
            a.setAnimation(anim, passes);
            animator = a;
        }
    }

    // ---------------------------------------------------------------- lifecycle

    /** Re-derives the fixed-point y and the carried position after direct changes. */
    public void refresh() {
        if (yFixed >> 8 != y) {
            yFixed = y << 8;
        }
        if (parent != null) {
            setPosition(parent.x + linkDx, parent.y + linkDy);
        }
    }

    /** One logic tick: acceleration, motion against the map, task timer, carrier. */
    public void onTick() {
        velX += accelX;
        velY += accelY;
        if (velX != 0 || velY != 0) {
            move(velX, velY);
        }
        if (task != 0) {
            taskTimer++;
        }
        if (parent != null) {
            refresh();
        }
    }

    /** Moves the actor from the live list to the removed list. */
    public void remove() {
        Sprite2 prev = null;
        for (Sprite2 e = lists[0]; e != null; prev = e, e = e.next) {
            if (e == this) {
                if (prev == null) {
                    lists[0] = next;
                } else {
                    prev.next = next;
                }
                next = lists[1];
                lists[1] = this;
                break;
            }
        }
        if (selection == this) {
            selection = null;
        }
    }

    /** Lets go of the sheet, animation and effect. */
    public void release() {
        animator = null;
        effect = null;
        parent = null;
        targets = null;
    }

    /**
     * World signal: the bits are kept in stateFlags. 32768 closes the code puzzle; solved (codePuzzleSolved),
     * the lock the player used takes state 1 and its script runs.
     */
    public void signal(int bits) {
        stateFlags |= bits;
        if ((bits & 32768) != 0 && GameManager.codePuzzleSolved && selected != null) {
            selected.state = 1;
            GameManager.startScript(GameManager.findScriptIndex(selected.id), false, false, true);
        }
    }
}
