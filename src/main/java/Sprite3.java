/*
 * Animation player and tile layers. An instance plays the animations of one sheet at a position:
 * each animation frame stays for the number of ticks the sheet gives it, and the animation loops
 * forever or stops on its last frame after the given number of passes.
 * The statics keep the tile layers of a level (a map of 20-pixel tiles drawn from a tileset sheet,
 * see loadLayer) and one option of the common record.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite3 {

    /** Milliseconds of one tick: one frame of GameManager's 66 ms loop. */
    static final int TICK_MS = 66;

    /** Draw position. */
    public int x;
    public int y;
    /** The sheet whose animations are played. */
    public Sprite sprite;
    /** Sheet frame shown now. */
    public int frame;
    /** Position of that frame in the animation. */
    public int frameIndex;
    /** Animation played, -1 before the first setAnimation. */
    private int anim = -1;
    /** Passes still to play, -1 = forever. */
    private int loops;
    /** Milliseconds spent on the current frame. */
    private int time;
    private boolean done;
    /** Transform bits handed to the sheet: 1 = mirror left-right, 2 = mirror top-bottom. */
    private int flags;

    public Sprite3(Sprite sheet, int x, int y) {
        sprite = sheet;
        this.x = x;
        this.y = y;
    }

    /**
     * Plays animation anim from its first frame, loops times (-1 = forever). Callers repeat the
     * call every frame, so asking for the animation already playing changes nothing.
     */
    public void setAnimation(int anim, int loops) {
        if (anim == this.anim) {
            return;
        }
        this.anim = anim;
        this.loops = loops;
        frameIndex = 0;
        time = 0;
        done = false;
        frame = sprite.getAnimationFrame(anim, 0);
    }

    /** Advances by one tick. */
    public void update() {
        update(TICK_MS);
    }

    /** Advances by dt milliseconds. */
    public void update(int dt) {
        if (anim < 0 || done) {
            return;
        }
        time += dt;
        int length;
        // A frame of 0 ticks holds the animation on it.
        while ((length = sprite.getFrameDuration(anim, frameIndex) * TICK_MS) > 0 && time >= length) {
            time -= length;
            if (++frameIndex >= sprite.getFrameCount(anim)) {
                if (loops < 0 || --loops > 0) {
                    frameIndex = 0;
                } else {
                    // the last pass ends on its last frame
                    frameIndex--;
                    done = true;
                    break;
                }
            }
        }
        frame = sprite.getAnimationFrame(anim, frameIndex);
    }

    /** Draws the current frame at (x, y); without an animation, the sheet frame in frame. */
    public void draw() {
        if (anim < 0) {
            sprite.drawFrame(GameManager.graphics, frame, x, y, flags, 0, 0);
        } else {
            sprite.drawAnimFrame(GameManager.graphics, anim, frameIndex, x, y, flags, 0, 0);
        }
    }

    public int getFrame() {
        return frame;
    }

    /**
     * Shows sheet frame f: without an animation directly, otherwise by moving to the first
     * position of the animation that shows it.
     */
    public void setFrame(int f) {
        if (anim < 0) {
            frame = f;
            return;
        }
        int n = getFrameCount();
        for (int i = 0; i < n; i++) {
            if (sprite.getAnimationFrame(anim, i) == f) {
                frameIndex = i;
                time = 0;
                frame = f;
                return;
            }
        }
    }

    /** Frames in the current animation, 0 without one. */
    public int getFrameCount() {
        return anim < 0 ? 0 : sprite.getFrameCount(anim);
    }

    /** True once an animation with a pass count has played them all. */
    public boolean isAnimationDone() {
        return done;
    }

    /** 0 draws the sheet as it is, any other value mirrored left-right. */
    public void setDirection(int dir) {
        flags = dir != 0 ? flags | 1 : flags & ~1;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /** Takes frame again from the animation position. */
    public void refresh() {
        if (anim >= 0) {
            frame = sprite.getAnimationFrame(anim, frameIndex);
        }
    }

    // ---------------------------------------------------------------- tile layers

    /** The option stored in byte 3 of the common record. */
    public static int mode;

    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;

    /** Per layer (0 to 2): tileset, size in tiles, tile bytes, view origin. */
    private static Sprite[] tilesets = new Sprite[3];
    private static int[] columns = new int[3];
    private static int[] rows = new int[3];
    private static byte[][] tiles = new byte[3][];
    private static int[] offsetX = new int[3];
    private static int[] offsetY = new int[3];

    public static void applyOption(int value) {
        mode = value;
    }

    /** Size of the area drawBackdrop fills and of one tile, in pixels. */
    public static void setViewport(int width, int height, int tileW, int tileH) {
        viewWidth = width;
        viewHeight = height;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    /**
     * Takes a layer from a level archive's entries: map = one byte per cell, row by row, the
     * tileset frame drawn there (255 = no tile); size = s16 columns, s16 rows. Tiles are drawn
     * with their frame origin at the cell's top-left. The view starts at (x, y). The caller's
     * third entry, false and 16 are not used.
     */
    public static void loadLayer(int layer, byte[] map, byte[] size, byte[] unused, Sprite tileset,
            boolean b, int n, int x, int y) {
        tilesets[layer] = tileset;
        columns[layer] = GameManager.readShort(size, 0);
        rows[layer] = GameManager.readShort(size, 2);
        tiles[layer] = map;
        offsetX[layer] = x;
        offsetY[layer] = y;
    }

    public static void clearLayer(int layer) {
        tilesets[layer] = null;
        tiles[layer] = null;
        columns[layer] = 0;
        rows[layer] = 0;
    }

    /** Sets the map point that drawBackdrop shows at the viewport's top-left. */
    public static void setOffset(int layer, int x, int y) {
        offsetX[layer] = x;
        offsetY[layer] = y;
    }

    /**
     * Draws the tiles of a layer that fall in the viewport, the viewport's top-left at screen
     * (x, y). A layer not loaded draws nothing.
     */
    public static void drawBackdrop(Graphics g, int layer, int x, int y) {
        byte[] map = tiles[layer];
        if (map == null) {
            return;
        }
        int cols = columns[layer];
        int left = offsetX[layer];
        int top = offsetY[layer];
        // columns and rows the viewport touches, within the map
        int c0 = Math.max(0, left / tileWidth);
        int c1 = Math.min(cols - 1, (left + viewWidth - 1) / tileWidth);
        int r0 = Math.max(0, top / tileHeight);
        int r1 = Math.min(rows[layer] - 1, (top + viewHeight - 1) / tileHeight);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int tile = map[r * cols + c] & 0xFF;
                if (tile != 255) {
                    tilesets[layer].drawFrame(g, tile, x + c * tileWidth - left, y + r * tileHeight - top, 0, 0, 0);
                }
            }
        }
    }
}
