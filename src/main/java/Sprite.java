import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet and bitmap font. A sheet holds palettes, modules (rectangles of colour indices,
 * index 0 transparent), frames (modules placed around an origin, plus collision boxes) and
 * animations (frames with durations and offsets). Everything is drawn in logical coordinates
 * (320x240) through GameManager.drawRgbPixels, which turns it onto the screen or draws it into the
 * software target.
 *
 * Data, little-endian: u8 version; u8 P palettes, u16 C colours, P x C x u32 ARGB; u16 M modules,
 * M x (u16 w, u16 h, w*h x u8 index); u16 F frames, F x (u8 n, n x (u16 module, s16 dx, s16 dy,
 * u8 flags), u8 k, k x (s16 x, s16 y, u16 w, u16 h)); u16 A animations, A x (u8 n, n x (u16 frame,
 * u8 ticks, s16 dx, s16 dy, u8 flags)).
 *
 * Flags are transforms: 1 mirrors left-right, 2 top-bottom, 4 turns a quarter clockwise after the
 * mirrors. A module keeps its top-left corner where it is placed; frames and animation frames turn
 * about their origin.
 */
final class Sprite {

    /** Length of the mirrored axis of the quarter turn: the logical height. */
    static int screenHeight = 240;

    /** ARGB software target; while it is set, GameManager draws and clips into it. */
    static int[] targetBuffer;
    static int targetWidth;
    static int targetHeight;
    static int targetStride;

    /** Software clip in screen coordinates, written by GameManager.setClipRect. */
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;

    /** Results of measure: the widest line and the height of all lines. */
    static int lastWidth;
    static int lastHeight;

    /** Line count of the last wrapText. */
    static int lineCount;

    /** Pool group of the game stages; all pools form one group. */
    static int gamePool;

    /** Pixels between two lines of text. */
    private static final int LINE_GAP = 2;

    /** Margin added to a text block. */
    private static final int PADDING = 4;

    // Field sizes of a frame part, a collision box and an animation entry: 1 = u8, 2 = 16 bits.
    private static final int[] PART = {2, 2, 2, 1};
    private static final int[] RECT = {2, 2, 2, 2};
    private static final int[] ENTRY = {2, 1, 2, 2, 1};

    private static int[] pixelBuffer;
    private static int[] spareBuffer;

    // Pool slots: prepared module images, their keys (palette << 16 | module + 1, 0 = free) and the
    // next entry to replace.
    private static int[][][] poolImages;
    private static int[][] poolKeys;
    private static int[] poolNext;

    private static int pos;
    private static final int[] box = new int[4];
    private static final int[] rect = new int[4];
    private static final int[] area = new int[4];

    /** Number of palettes. */
    int frameTotal;

    private int palette;
    private int[][] colours;
    private int[][][] prepared;
    private boolean cached;
    private int poolSlot = -1;

    // Module pixels stay in the loaded data, at pixelOffset.
    private byte[] data;
    private int[] pixelOffset;
    private short[] moduleW;
    private short[] moduleH;
    // Per frame: module, dx, dy, flags of each part; x, y, w, h of each collision box.
    private short[][] frames;
    private short[][] boxes;
    // Per animation: frame, ticks, dx, dy, flags of each entry.
    private short[][] anims;

    /** Glyph module of each char code, -1 for none. */
    private short[] charMap;
    private int spacing = 1;
    private int lineHeight;

    /** Reads a sheet from data at offset; null data gives an empty sheet. */
    void load(byte[] d, int offset) {
        if (d == null)
            d = new byte[10];
        data = d;
        // The version byte is skipped.
        pos = offset + 1;
        frameTotal = u8(d);
        int n = u16(d);
        colours = new int[frameTotal][];
        for (int i = 0; i < frameTotal; i++)
            colours[i] = readColours(d, n);
        prepared = new int[frameTotal][][];
        n = u16(d);
        moduleW = new short[n];
        moduleH = new short[n];
        pixelOffset = new int[n];
        for (int i = 0; i < n; i++) {
            moduleW[i] = (short) u16(d);
            moduleH[i] = (short) u16(d);
            pixelOffset[i] = pos;
            pos += moduleW[i] * moduleH[i];
        }
        n = u16(d);
        frames = new short[n][];
        boxes = new short[n][];
        for (int i = 0; i < n; i++) {
            frames[i] = read(d, u8(d), PART);
            boxes[i] = read(d, u8(d), RECT);
        }
        n = u16(d);
        anims = new short[n][];
        for (int i = 0; i < n; i++)
            anims[i] = read(d, u8(d), ENTRY);
    }

    /**
     * Frees the prepared images and the pool slot. The data stays: an animation that still holds
     * the sheet after the loader dropped it (the story's cursorSprite) draws from that data.
     */
    void release() {
        if (poolSlot >= 0)
            freePoolEntry(poolSlot);
        poolSlot = -1;
        prepared = new int[frameTotal][][];
    }

    /** The raw data is always kept, so palettes can be prepared and replaced later. */
    void setRetainData(boolean retain) {
    }

    /** Prepares the images of every module in palette pal; the other arguments select nothing. */
    void buildFrame(int pal, int a, int b, int srcPal) {
        if (pal < frameTotal) {
            int[][] images = new int[moduleW.length][];
            for (int m = 0; m < images.length; m++)
                images[m] = decode(m, pal, null);
            prepared[pal] = images;
        }
    }

    /** A cached sheet prepares a palette the first time it draws in it. */
    void setCached(boolean c) {
        cached = c;
    }

    boolean isFrameLoaded(int pal) {
        return pal < frameTotal && prepared[pal] != null;
    }

    void releaseFrame(int pal, int which) {
        prepared[pal] = null;
    }

    void remapFrame(int pal, int offset) {
    }

    void restoreFrame(int pal) {
    }

    /** Draws from pool slot instead of prepared palettes: the slot keeps its last images. */
    void setPoolSlot(int slot) {
        poolSlot = slot;
    }

    static void reserve(int total) {
        poolImages = new int[total][][];
        poolKeys = new int[total][];
        poolNext = new int[total];
    }

    static void allocatePool(int slot, int size) {
        poolImages[slot] = new int[size][];
        poolKeys[slot] = new int[size];
        poolNext[slot] = 0;
    }

    static void selectPool(int group) {
    }

    static void freePoolEntry(int slot) {
        if (poolKeys[slot] != null)
            allocatePool(slot, poolKeys[slot].length);
    }

    /** -1 and palettes the sheet does not have select palette 0. */
    void setPalette(int pal) {
        palette = pal < 0 || pal >= frameTotal ? 0 : pal;
    }

    int getPalette() {
        return palette;
    }

    /** Replaces palette pal with raw, C x u32 ARGB; null is ignored. */
    void setPaletteData(int pal, byte[] raw) {
        if (raw == null)
            return;
        pos = 0;
        colours[pal] = readColours(raw, raw.length >> 2);
        if (prepared[pal] != null)
            buildFrame(pal, 0, 0, -1);
        if (poolSlot >= 0)
            freePoolEntry(poolSlot);
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags, int a, int b) {
        drawParts(g, frame, x, y, flags, null, 0, 0);
    }

    /** Draws entry aframe of animation anim (wrapped): its frame, offset and turned by its flags. */
    void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int a, int b) {
        short[] e = anims[anim];
        int i = aframe % (e.length / 5) * 5;
        box[0] = box[2] = e[i + 2];
        box[1] = box[3] = e[i + 3];
        turnBox(flags, box);
        drawParts(g, e[i], x + box[0], y + box[1], combine(flags, e[i + 4]), null, 0, 0);
    }

    void drawModule(Graphics g, int module, int x, int y, int flags, int a, int b) {
        GameManager.drawRgbPixels(g, image(module), 0, moduleW[module], x, y, moduleW[module], moduleH[module], true, false, flags, -1, true);
    }

    /**
     * The frame as an image in the current palette, scaled by GameManager's scale percentages while
     * its flag 13 is set.
     */
    Image renderFrameImage(int frame, int a, int b) {
        int[] r = new int[4];
        frameBox(frame, r);
        int w = r[2] - r[0];
        int h = r[3] - r[1];
        int[] rgb = new int[w * h];
        drawParts(null, frame, -r[0], -r[1], 0, rgb, w, h);
        int sx = 100;
        int sy = 100;
        if (GameManager.isFlagSet(13)) {
            sx = GameManager.getScaleX();
            sy = GameManager.getScaleY();
        }
        int nw = Math.max(1, w * sx / 100);
        int nh = Math.max(1, h * sy / 100);
        int[] out = new int[nw * nh];
        if (w * h > 0)
            for (int j = 0; j < nh; j++)
                for (int i = 0; i < nw; i++)
                    out[j * nw + i] = rgb[j * h / nh * w + i * w / nw];
        return Image.createRGBImage(out, nw, nh, true);
    }

    int getFrameCount(int anim) {
        return anims[anim].length / 5;
    }

    /** Frame shown by entry aframe of animation anim, wrapped past the end. */
    int getAnimationFrame(int anim, int aframe) {
        return anims[anim][aframe % getFrameCount(anim) * 5];
    }

    /** Duration in ticks of entry aframe of animation anim, wrapped past the end. */
    int getFrameDuration(int anim, int aframe) {
        return anims[anim][aframe % getFrameCount(anim) * 5 + 1];
    }

    int getFrameWidth(int frame) {
        frameBox(frame, rect);
        return rect[2] - rect[0];
    }

    int getFrameHeight(int frame) {
        frameBox(frame, rect);
        return rect[3] - rect[1];
    }

    /** out = corners x0, y0, x1, y1 of the frame drawn at (x, y) with flags. */
    void getFrameBounds(int[] out, int frame, int x, int y, int flags, boolean unused) {
        frameBox(frame, out);
        turnBox(flags, out);
        out[0] += x;
        out[1] += y;
        out[2] += x;
        out[3] += y;
    }

    int getCollisionCount(int frame) {
        return boxes[frame].length >> 2;
    }

    /** out = x, y, w, h of collision box index, relative to the frame origin. */
    void getCollisionRect(int frame, int index, int[] out, int flags) {
        short[] c = boxes[frame];
        index <<= 2;
        out[0] = c[index];
        out[1] = c[index + 1];
        out[2] = out[0] + c[index + 2];
        out[3] = out[1] + c[index + 3];
        turnBox(flags, out);
        out[2] -= out[0];
        out[3] -= out[1];
    }

    int getFrameModule(int frame, int part) {
        return frames[frame][part << 2];
    }

    int getModuleWidth(int module) {
        return moduleW[module];
    }

    /** The line height is that of the tallest glyph. */
    void setCharMap(short[] map) {
        charMap = map;
        lineHeight = 0;
        for (int c = 0; c < map.length; c++)
            if (map[c] >= 0 && moduleH[map[c]] > lineHeight)
                lineHeight = moduleH[map[c]];
    }

    void setSpacing(int s) {
        spacing = s;
    }

    int getSpacing() {
        return spacing;
    }

    /** Every style draws like style 0: the sheets hold one look per palette. */
    void setStyle(int style) {
    }

    /**
     * Breaks text into lines no wider than width, at spaces where possible and always at '\n'.
     * Result: line count, then end (exclusive), start and pixel width of each line.
     */
    short[] wrapText(String text, int width, boolean flag) {
        short[] lines = layout(text, width);
        lineCount = lines[0];
        return lines;
    }

    /** The text with '\n' where wrapText breaks it. */
    String fitText(String text, int width) {
        if (text == null)
            text = "";
        short[] lines = layout(text, width);
        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < lines[0]; k++) {
            if (k > 0)
                sb.append('\n');
            sb.append(text.substring(lines[2 + 3 * k], lines[1 + 3 * k]));
        }
        return sb.toString();
    }

    /** Sets lastWidth and lastHeight for the lines, or for text broken only at '\n'. */
    void measure(String text, short[] lines) {
        if (lines == null)
            lines = layout(text, -1);
        lastWidth = 0;
        for (int k = 0; k < lines[0]; k++)
            lastWidth = Math.max(lastWidth, lines[3 + 3 * k]);
        lastHeight = getLinesHeight(lines[0]);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawTextLines(g, s, layout(s, -1), x, y, 0, -1, anchor, -1);
    }

    void drawNumber(Graphics g, int value, int radix, int minDigits, int x, int y, int anchor, boolean flag) {
        String s = Integer.toString(value, radix);
        while (s.length() < minDigits)
            s = "0" + s;
        drawString(g, s, x, y, anchor);
    }

    /**
     * Draws lines of a wrapText layout from firstLine, at most maxLines (-1 = all), the block placed
     * by the anchor bits at (x, y) and each line aligned on its own. charLimit (-1 = all) counts the
     * characters shown from the end of the line before firstLine.
     */
    void drawTextLines(Graphics g, String s, short[] lines, int x, int y, int firstLine, int maxLines, int anchor, int charLimit) {
        int n = lines[0] - firstLine;
        if (maxLines >= 0 && maxLines < n)
            n = maxLines;
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= getLinesHeight(n);
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= getLinesHeight(n) >> 1;
        int limit = charLimit < 0 ? Integer.MAX_VALUE : (firstLine > 0 ? lines[3 * firstLine - 2] : 0) + charLimit;
        for (int k = firstLine; k < firstLine + n; k++, y += lineHeight + LINE_GAP) {
            int w = lines[3 + 3 * k];
            int cx = x - ((anchor & Graphics.RIGHT) != 0 ? w : (anchor & Graphics.HCENTER) != 0 ? w >> 1 : 0);
            for (int i = lines[2 + 3 * k], end = Math.min(lines[1 + 3 * k], limit); i < end; i++) {
                char c = s.charAt(i);
                if (c < charMap.length && charMap[c] >= 0)
                    drawModule(g, charMap[c], cx, y, 0, 0, 0);
                cx += charWidth(c);
            }
        }
    }

    /** No text state outlives a draw. */
    void finishText() {
    }

    void resetText() {
    }

    int getLineHeight() {
        return lineHeight;
    }

    int getLineGap() {
        return LINE_GAP;
    }

    int getPadding() {
        return PADDING;
    }

    int getLinesHeight(int lines) {
        return lines > 0 ? lines * (lineHeight + LINE_GAP) - LINE_GAP : 0;
    }

    static void drawLine(int[] buf, int w, int h, int stride, int x0, int y0, int x1, int y1, int argb) {
        clipArea(w, h);
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            if (x0 >= area[0] && y0 >= area[1] && x0 < area[2] && y0 < area[3])
                buf[y0 * stride + x0] = argb;
            if (x0 == x1 && y0 == y1)
                return;
            int e2 = err << 1;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    static void fillRect(int[] buf, int w, int h, int stride, int x, int y, int rw, int rh, int argb) {
        clipArea(w, h);
        int x0 = Math.max(x, area[0]);
        int x1 = Math.min(x + rw, area[2]);
        for (int r = Math.max(y, area[1]), r1 = Math.min(y + rh, area[3]); r < r1; r++)
            for (int c = x0; c < x1; c++)
                buf[r * stride + c] = argb;
    }

    /** Outline covering rw + 1 by rh + 1 pixels, like Graphics.drawRect. */
    static void drawRect(int[] buf, int w, int h, int stride, int x, int y, int rw, int rh, int argb) {
        fillRect(buf, w, h, stride, x, y, rw + 1, 1, argb);
        fillRect(buf, w, h, stride, x, y + rh, rw + 1, 1, argb);
        fillRect(buf, w, h, stride, x, y + 1, 1, rh - 1, argb);
        fillRect(buf, w, h, stride, x + rw, y + 1, 1, rh - 1, argb);
    }

    /** Blits rw x rh source pixels turned by transform; blend 0 copies, 1 and 2 blend by alpha. */
    static void drawRgb(int[] buf, int w, int h, int stride, int x, int y, int[] rgb, int rw, int rh, int blend, int transform, int mask) {
        clipArea(w, h);
        blit(buf, stride, x, y, area[0], area[1], area[2], area[3], rgb, rw, rh, blend, transform);
    }

    /** The shared scratch buffer, 4096 pixels. */
    static int[] getPixelBuffer(int[] hint) {
        if (pixelBuffer == null)
            pixelBuffer = new int[4096];
        return pixelBuffer;
    }

    /** A second scratch buffer, other than notThis, of at least w * h and 4096 pixels. */
    static int[] allocBuffer(int[] notThis, int w, int h) {
        int n = Math.max(w * h, 4096);
        if (spareBuffer == null || spareBuffer == notThis || spareBuffer.length < n)
            spareBuffer = new int[n];
        return spareBuffer;
    }

    /** src turned by transform into dst or a new array; w x h is the size of the result. */
    static int[] transformPixels(int[] src, int w, int h, int transform, int[] dst) {
        if (dst == null)
            dst = new int[w * h];
        boolean turn = (transform & 4) != 0;
        blit(dst, w, 0, 0, 0, 0, w, h, src, turn ? h : w, turn ? w : h, 0, transform);
        return dst;
    }

    // Draws the parts of frame f, turned by t about the origin (x, y), to g or into dst (dw x dh).
    private void drawParts(Graphics g, int f, int x, int y, int t, int[] dst, int dw, int dh) {
        short[] p = frames[f];
        for (int i = 0; i < p.length; i += 4) {
            int m = p[i];
            int pt = combine(t, p[i + 3]);
            partBox(p, i);
            turnBox(t, box);
            if (dst == null)
                GameManager.drawRgbPixels(g, image(m), 0, moduleW[m], x + box[0], y + box[1], moduleW[m], moduleH[m], true, false, pt, -1, true);
            else
                blit(dst, dw, x + box[0], y + box[1], 0, 0, dw, dh, image(m), moduleW[m], moduleH[m], 1, pt);
        }
    }

    // Box of part i of frame parts p: the module, turned by the part's flags, at (dx, dy).
    private void partBox(short[] p, int i) {
        boolean turn = (p[i + 3] & 4) != 0;
        box[0] = p[i + 1];
        box[1] = p[i + 2];
        box[2] = box[0] + (turn ? moduleH[p[i]] : moduleW[p[i]]);
        box[3] = box[1] + (turn ? moduleW[p[i]] : moduleH[p[i]]);
    }

    // Corners of all parts of frame f around its origin; 0 for a frame without parts.
    private void frameBox(int f, int[] r) {
        short[] p = frames[f];
        r[0] = r[1] = p.length == 0 ? 0 : Integer.MAX_VALUE;
        r[2] = r[3] = p.length == 0 ? 0 : Integer.MIN_VALUE;
        for (int i = 0; i < p.length; i += 4) {
            partBox(p, i);
            r[0] = Math.min(r[0], box[0]);
            r[1] = Math.min(r[1], box[1]);
            r[2] = Math.max(r[2], box[2]);
            r[3] = Math.max(r[3], box[3]);
        }
    }

    // Module m in the current palette: prepared, from the pool slot, or decoded into scratch.
    private int[] image(int m) {
        int p = palette;
        if (prepared[p] != null)
            return prepared[p][m];
        if (poolSlot >= 0) {
            int key = p << 16 | m + 1;
            int[] keys = poolKeys[poolSlot];
            int i = 0;
            while (i < keys.length && keys[i] != key)
                i++;
            if (i == keys.length) {
                i = poolNext[poolSlot];
                poolNext[poolSlot] = (i + 1) % keys.length;
                keys[i] = key;
                poolImages[poolSlot][i] = decode(m, p, null);
            }
            return poolImages[poolSlot][i];
        }
        if (cached) {
            buildFrame(p, 0, 0, -1);
            return prepared[p][m];
        }
        return decode(m, p, allocBuffer(null, moduleW[m], moduleH[m]));
    }

    // Module m in palette p as ARGB, into dst or a new array.
    private int[] decode(int m, int p, int[] dst) {
        int n = moduleW[m] * moduleH[m];
        int o = pixelOffset[m];
        int[] c = colours[p];
        if (dst == null)
            dst = new int[n];
        for (int i = 0; i < n; i++) {
            int k = data[o + i] & 0xFF;
            dst[i] = k == 0 ? 0 : c[k];
        }
        return dst;
    }

    // Advance of char c; chars without a glyph advance half a line height.
    private int charWidth(char c) {
        int m = c < charMap.length ? charMap[c] : -1;
        return m < 0 ? lineHeight >> 1 : moduleW[m] + spacing;
    }

    // Line layout of wrapText; width -1 breaks only at '\n'. At least one line, also for null.
    private short[] layout(String s, int width) {
        if (s == null)
            s = "";
        int len = s.length();
        short[] out = new short[4 + 3 * len];
        int n = 0;
        int start = 0;
        int w = 0;
        int brk = -1;
        int brkW = 0;
        for (int i = 0; i <= len; i++) {
            char c = i < len ? s.charAt(i) : '\n';
            int cw = c == '\n' ? 0 : charWidth(c);
            if (c == '\n' || width >= 0 && w + cw > width && i > start && (c == ' ' || brk <= start)) {
                // Breaks here: at '\n', at an overflowing space, or inside a word with no space
                // before it. The '\n' and the space are dropped.
                n = addLine(out, n, start, i, w);
                start = c == '\n' || c == ' ' ? i + 1 : i;
                w = 0;
                brk = -1;
                if (start > i)
                    continue;
            } else if (width >= 0 && w + cw > width && i > start) {
                // Breaks at the last space and carries the word begun after it.
                n = addLine(out, n, start, brk, brkW);
                start = brk + 1;
                w -= brkW + charWidth(' ');
                brk = -1;
            }
            if (c == ' ') {
                brk = i;
                brkW = w;
            }
            w += cw;
        }
        short[] lines = new short[1 + 3 * n];
        System.arraycopy(out, 1, lines, 1, 3 * n);
        lines[0] = (short) n;
        return lines;
    }

    private static int addLine(short[] out, int n, int start, int end, int w) {
        out[1 + 3 * n] = (short) end;
        out[2 + 3 * n] = (short) start;
        out[3 + 3 * n] = (short) w;
        return n + 1;
    }

    // The transform doing b, then a.
    private static int combine(int a, int b) {
        if ((b & 4) == 0)
            return a & 4 | (a ^ b) & 3;
        // Through the turn, a left-right mirror becomes a top-bottom one and back; two turns make
        // both mirrors.
        int m = ((a & 1) << 1 | (a & 2) >> 1) ^ b & 3;
        return (a & 4) != 0 ? m ^ 3 : m | 4;
    }

    // Turns the box x0, y0, x1, y1 in b about the origin by t; an empty box turns as a point.
    private static void turnBox(int t, int[] b) {
        int v;
        if ((t & 1) != 0) {
            v = b[0];
            b[0] = -b[2];
            b[2] = -v;
        }
        if ((t & 2) != 0) {
            v = b[1];
            b[1] = -b[3];
            b[3] = -v;
        }
        if ((t & 4) != 0) {
            v = b[0];
            b[0] = -b[3];
            b[3] = b[2];
            b[2] = -b[1];
            b[1] = v;
        }
    }

    // Clip of a w x h target: the software clip inside the target, as x0, y0, x1, y1 in area.
    private static void clipArea(int w, int h) {
        area[0] = Math.max(clipX, 0);
        area[1] = Math.max(clipY, 0);
        area[2] = Math.min(clipX + clipWidth, w);
        area[3] = Math.min(clipY + clipHeight, h);
    }

    // Copies rw x rh source pixels, turned by t, with their top-left at (x, y) into dst, inside
    // [cx0, cx1) x [cy0, cy1). A turned block is rh wide and rw tall; pixel (u, v) of the mirrored
    // source lands at column rh - 1 - v, row u of it.
    private static void blit(int[] dst, int stride, int x, int y, int cx0, int cy0, int cx1, int cy1, int[] src, int rw, int rh, int blend, int t) {
        boolean turn = (t & 4) != 0;
        int x1 = Math.min(x + (turn ? rh : rw), cx1);
        int y1 = Math.min(y + (turn ? rw : rh), cy1);
        for (int r = Math.max(y, cy0); r < y1; r++) {
            for (int c = Math.max(x, cx0); c < x1; c++) {
                int u = c - x;
                int v = r - y;
                if (turn) {
                    int s = u;
                    u = v;
                    v = rh - 1 - s;
                }
                if ((t & 1) != 0)
                    u = rw - 1 - u;
                if ((t & 2) != 0)
                    v = rh - 1 - v;
                int p = src[v * rw + u];
                int a = p >>> 24;
                int k = r * stride + c;
                if (blend == 0 || a == 255) {
                    dst[k] = p;
                } else if (a != 0) {
                    int q = dst[k];
                    int na = 255 - a;
                    dst[k] = 0xFF000000 | ((p & 0xFF00FF) * a + (q & 0xFF00FF) * na >>> 8 & 0xFF00FF)
                            | ((p & 0xFF00) * a + (q & 0xFF00) * na >>> 8 & 0xFF00);
                }
            }
        }
    }

    private static int u8(byte[] d) {
        return d[pos++] & 0xFF;
    }

    private static int u16(byte[] d) {
        return u8(d) | u8(d) << 8;
    }

    private static int[] readColours(byte[] d, int count) {
        int[] c = new int[count];
        for (int i = 0; i < count; i++)
            c[i] = u16(d) | u16(d) << 16;
        return c;
    }

    // count records of the given field sizes; 16-bit fields come back signed.
    private static short[] read(byte[] d, int count, int[] sizes) {
        short[] r = new short[count * sizes.length];
        for (int i = 0; i < r.length; i++)
            r[i] = (short) (sizes[i % sizes.length] == 1 ? u8(d) : u16(d));
        return r;
    }
}
