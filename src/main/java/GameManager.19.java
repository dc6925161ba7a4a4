/*
 * Static drawing and input helpers for a Canvas-based game screen. selectCache fills a 256-entry
 * block with a key value, and drawTiledRect stamps that block over a clipped rectangle.
 * renderSprite scales, mirrors or rotates a pixel array using the percentages and level in
 * textColors[13], then draws it clipped, in strips of rows that fit a shared buffer. Two gradient
 * routines draw either with lines or with a filled pixel buffer. A small set of state codes and
 * the pointer position drive hitTest. textColors must be filled before any scale getter runs, and
 * selectCache must run before drawTiledRect.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameManager extends Canvas implements Layout, ScreenLayout, BarLayout, Runnable, Tickable {
    /**
     * Default for screenHeight2, which swapPointer uses to mirror the old x coordinate.
     */
    private static final int HEIGHT = 240;
    /**
     * Block edge for drawTiledRect; 16 * 16 matches the 256 ints in each cacheData entry.
     */
    private static final int BASE_BLOCK = 16;

    /**
     * Gradient directions for fillGradient only; drawGradientRect compares its mode against the
     * same numbers but gives them its own meanings.
     */
    private static final int MODE_FLIP_Y = 4;
    private static final int MODE_UPSIDE_DOWN = 8;
    private static final int MODE_ROTATE_LEFT = 16;
    private static final int MODE_ROTATE_RIGHT = 32;

    private static Player musicPlayer;
    private static byte[] musicData;
    private static boolean musicLoaded;
    private static boolean musicPlaying;
    private static boolean musicLooping;
    private static short[] chunkIndex;
    private static int[] enemyX;
    public static boolean fastMode;
    private static GameState gameState;
    public static boolean hardMode;
    private static int[][] colTable;
    public static boolean extraMode;
    private static int[][] fontTable1;
    private static int[][] fadeTable;
    private static int[][] fontTable2;
    private static short[] chunkData;

    public static Graphics graphics = null;
    static int screenHeight2 = HEIGHT;

    /**
     * Index into cacheKeys/cacheData of the block that drawTiledRect draws; selectCache sets it.
     */
    private static int cacheIndex;
    private static int[] cacheKeys;
    private static int[][] cacheData;
    private static boolean offscreenReady;
    static int flags;
    static int[][] textColors;
    static boolean isSlotValid;
    /**
     * slotA and slotB hold the source width and height of the last renderSprite call, swapped when
     * a transform has bit 4; slotC and slotD hold its unclipped position.
     */
    static int slotA;
    static int slotB;
    static int slotC;
    static int slotD;
    /**
     * Scaled size from the last renderSprite call, measured before clipping trims it.
     */
    static int dstWidth;
    static int dstHeight;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    /**
     * State code read by the isState* tests and hitTest; setStateCode writes it from
     * updatePending.
     */
    private static int iconAlpha;
    static int pointerX;
    static int pointerY;
    private static int lastPointerX;
    private static int lastPointerY;
    private static boolean isMenuOpen;
    private static boolean isMenuLocked;
    private static boolean isMenuVisible;

    /**
     * A hit only moves cacheIndex. A miss always reuses slot 0, because the key array has one
     * entry: it stores the key there and fills all 256 ints with the key value. For example, after
     * selectCache(5) followed by selectCache(9), slot 0 holds nine-filled data and cacheIndex is
     * 0.
     */
    static void selectCache(int key) {
        if (GameManager.cacheKeys == null) {
            GameManager.cacheKeys = new int[1];
            GameManager.cacheData = new int[1][];
        }
        // Starting at length marks the search as a miss unless the loop finds the key.
        int i = GameManager.cacheKeys.length;
        for (int j = 0; j < GameManager.cacheKeys.length; j++) {
            if (GameManager.cacheKeys[j] == key) {
                i = j;
                break;
            }
        }
        if (i == GameManager.cacheKeys.length || GameManager.cacheData == null) {
            GameManager.cacheIndex++;
            i = 0;
            GameManager.cacheKeys[i] = key;
            if (GameManager.cacheData[i] == null) {
                GameManager.cacheData[i] = new int[256];
            }

            int index = 256;
            while (--index >= 0) {
                GameManager.cacheData[i][index] = key;
            }
        }
        GameManager.cacheIndex = i;
    }

    /**
     * Draws only the part of the rectangle inside the current clip, with the clip narrowed to that
     * part for the duration. For example, a rect at x 10 with width 100 and a clip from 0 to 50
     * gives i 10 and k 40. The cached block is the pixel source, so selectCache must have run
     * first.
     */
    static void drawTiledRect(Graphics graphics, int x, int y, int width, int height) {
        int clipX = GameManager.getClipOffset(graphics, true);
        int clipY = GameManager.getClipEnd(graphics, true);
        int clipW = GameManager.getClipSizeA(graphics, true);
        int clipH = GameManager.getClipSizeB(graphics, true);
        int i = x > clipX ? x : clipX;
        int j = y > clipY ? y : clipY;
        int k = (x + width < clipX + clipW ? x + width : clipX + clipW) - i;
        int l = (y + height < clipY + clipH ? y + height : clipY + clipH) - j;
        // The rect does not touch the clip, so nothing is drawn and the clip is left unchanged.
        if (k <= 0 || l <= 0) {
            return;
        }
        GameManager.setClipRect(graphics, i, j, k, l, true);
        x = i;
        // The y value is flipped against Sprite.canvasHeight before it is passed to
        // drawMappedPixels.
        y = Sprite.canvasHeight - j - l;
        width = k;
        height = l;
        // Areas under 256 pixels, for example 10 by 20 = 200, go out in one call. Larger areas are
        // covered by 16x16 stamps, and the narrowed clip trims the last row and column.
        if (height * width < 256) {
            GameManager.drawMappedPixels(graphics, GameManager.cacheData[GameManager.cacheIndex], 0, height, y, x, height, width, true, true, 0, -1, false);
        } else {
            int width2 = width + x;
            int height2 = height + y;
            for (int j2 = y; j2 < height2; j2 += GameManager.BASE_BLOCK) {
                for (int i3 = x; i3 < width2; i3 += GameManager.BASE_BLOCK) {
                    GameManager.drawMappedPixels(graphics, GameManager.cacheData[GameManager.cacheIndex], 0, GameManager.BASE_BLOCK, j2, i3, GameManager.BASE_BLOCK, GameManager.BASE_BLOCK, true, true, 0, -1, false);
                }
            }
        }
        // Puts back the clip saved on entry, so callers see no change.
        GameManager.setClipRect(graphics, clipX, clipY, clipW, clipH, true);
    }

    /**
     * The offset argument is ignored; drawing always starts at index 0 of pixels.
     */
    private static final void drawPattern(Graphics graphics, int[] pixels, int offset, int scanlength, int x, int y, int w, int h, boolean blend) {
        GameManager.drawMappedPixels(graphics, pixels, 0, scanlength, x, y, w, h, blend, true, 0, -1, false);
    }

    /**
     * Drops the offscreen image and the first 18 rows of textColors, then textColors itself. After
     * this, the scale getters and renderSprite's settings reads would throw until textColors is
     * set again.
     */
    private static void releaseOffscreen() {
        GameManager.offscreenImage = null;
        GameManager.offscreenGraphics = null;
        for (int i = 0; i < 18; i++) {
            GameManager.textColors[i] = null;
        }
        GameManager.textColors = null;
        GameManager.offscreenReady = false;
    }

    /**
     * Both parameters are ignored. Setting bit 13 is what lets renderSprite go past its early
     * return.
     */
    static final void enableScaling(int unused, boolean flag) {
        GameManager.flags |= 0x2000;
    }

    static final void disableScaling(int unused, boolean flag) {
        GameManager.flags &= ~0x2000;
    }

    /**
     * Tests a bit by its index, so isFlagSet(13) reports the 0x2000 bit that enableScaling sets.
     */
    static final boolean isFlagSet(int bit) {
        return (GameManager.flags & 1 << bit) != 0;
    }

    // Horizontal scale in percent; 100 selects the separately stored value
    static final int getScaleX() {
        // setScale keeps all three entries equal, so the per-axis values in [3] and [4] only
        // differ when something else writes them while [1] is 100.
        int scale;
        if ((scale = GameManager.textColors[13][1]) != 100) {
            return scale;
        }
        return GameManager.textColors[13][3];
    }

    // Vertical scale in percent; 100 selects the separately stored value
    static final int getScaleY() {
        int scale;
        if ((scale = GameManager.textColors[13][1]) != 100) {
            return scale;
        }
        return GameManager.textColors[13][4];
    }

    /**
     * After this call both getters return scale. When scale is 100 they fall through to [3] and
     * [4], which also hold 100.
     */
    static final void setScale(int scale) {
        GameManager.textColors[13][1] = scale;
        GameManager.textColors[13][3] = scale;
        GameManager.textColors[13][4] = scale;
    }

    // 1 forces false, 2 forces true, anything else keeps the given value
    private static final boolean resolveFlag(boolean flag, int mode) {
        if (mode == 1) {
            return false;
        }
        if (mode == 2) {
            return true;
        }
        return flag;
    }

    /**
     * Reads width*height pixels from the image's top-left corner into the shared buffer, with a
     * scanline of width, then draws them at x,y. renderSprite is called with draw true, so this
     * always returns null.
     */
    static final int[] buildSprite(Graphics graphics, Image image, int x, int y, int width, int height, int transform, boolean transparent, boolean alphaFlag) {
        int[] ai = Sprite.obtainBuffer((int[]) null);
        GameManager.readPixels(image, ai, 0, width, 0, 0, width, height);
        return GameManager.renderSprite(graphics, ai, x, y, width, height, transform, transparent, alphaFlag, true);
    }

    // Scales the pixels by the current scale percentages and draws them clipped, in strips of rows
    static final int[] renderSprite(Graphics graphics, int[] ai, int x, int y, int width, int height, int transform, boolean transparent, boolean alphaFlag, boolean draw) {
        // Records the call's geometry in the static slots before any transform or scaling changes
        // the local width and height.
        GameManager.isSlotValid = transparent;
        GameManager.slotA = width;
        GameManager.slotB = height;
        GameManager.dstWidth = width;
        GameManager.dstHeight = height;
        GameManager.slotC = x;
        GameManager.slotD = y;
        if ((GameManager.flags & 0x5600) != 0) {
            if ((transform & 4) != 0) {
                GameManager.slotA = height;
                GameManager.slotB = width;
                width = GameManager.slotA;
                height = GameManager.slotB;
            }
            ai = Sprite.transformPixels(ai, width, height, transform, null);
        }
        int[] ai1 = Sprite.allocBuffer(ai, width, height);
        // Without the 0x2000 flag the method stops here, after any first transform, and draws
        // nothing.
        if ((GameManager.flags & 0x2000) == 0) {
            return null;
        }
        // textColors[13][0] can force the alpha path on (2) or off (1). [2] is the level used as
        // alpha or as an alpha multiplier, and a negative level selects the bottom-up copy.
        boolean useAlpha = GameManager.resolveFlag(alphaFlag, GameManager.textColors[13][0]);
        int scaleX = GameManager.getScaleX();
        int scaleY = GameManager.getScaleY();
        int level = GameManager.textColors[13][2];
        int pos = 0;
        // When bit 4 is set, the whole transform is applied here as a rotation and cleared, so the
        // mirror test on bit 1 below sees 0.
        int rotation = transform & ~1;
        if ((transform & 4) != 0) {
            rotation = transform;
            transform = 0;
        }
        if (rotation != 0) {
            if ((rotation & 4) != 0) {
                GameManager.slotA = height;
                GameManager.slotB = width;
                width = GameManager.slotA;
                height = GameManager.slotB;
            }
            ai = Sprite.transformPixels(ai, width, height, rotation, null);
            ai1 = Sprite.allocBuffer(ai, width, height);
        }
        // Ceiling of size * percent / 100. Width 7 at 150% gives 1050 / 100 = 10 with remainder
        // 50, so scaledW is 11.
        int scaledW = width * scaleX / 100 + (width * scaleX % 100 != 0 ? 1 : 0);
        int scaledH = height * scaleY / 100 + (height * scaleY % 100 != 0 ? 1 : 0);
        GameManager.dstWidth = scaledW;
        GameManager.dstHeight = scaledH;
        if (scaledW <= 0 || scaledH <= 0) {
            return null;
        }
        // 8.8 fixed-point source steps per destination pixel
        int stepX = (width << 8) / scaledW;
        // Continuing the example, stepX = 1792 / 11 = 162, about 0.63 source pixels per output
        // pixel.
        int stepY = (height << 8) / scaledH;
        int clipX = GameManager.getClipOffset(graphics, false);
        int clipY = GameManager.getClipEnd(graphics, false);
        int clipW = GameManager.getClipSizeA(graphics, false);
        int clipH = GameManager.getClipSizeB(graphics, false);
        int fullW = scaledW;
        int startCol = 0;
        int endCol = scaledW;
        int startRow = 0;
        // The left and top clips drop leading columns and rows and remember how many in startCol
        // and startRow. The right and bottom clips only shorten the count. Any axis that shrinks
        // to zero or below returns null.
        if (x < clipX) {
            if ((scaledW -= clipX - x) <= 0) {
                return null;
            }
            startCol = clipX - x;
            x = clipX;
        }
        if (y < clipY) {
            if ((scaledH -= clipY - y) <= 0) {
                return null;
            }
            startRow = clipY - y;
            y = clipY;
        }
        if (x + scaledW > clipX + clipW) {
            if ((scaledW = clipX + clipW - x) <= 0) {
                return null;
            }
            endCol = startCol + scaledW;
        }
        if (y + scaledH > clipY + clipH && (scaledH = clipY + clipH - y) <= 0) {
            return null;
        }
        int rowsPerChunk;
        // Strip height is however many full scaled rows fit in the buffer. For example, a 1000-int
        // buffer with scaledW 11 gives 90 rows per strip. A row wider than the buffer returns
        // null.
        if ((rowsPerChunk = ai1.length / scaledW) <= 0) {
            return null;
        }
        int rowsLeft = rowsPerChunk;
        int chunkY = y;
        // Rows are produced from the bottom up and written backwards into the buffer, and each
        // strip is drawn as soon as it is complete. The remainder strip comes first: scaledH 25
        // with 10 rows per strip draws 5 rows at y+20, then 10 at y+10, then 10 at y.
        if (level < 0) {
            // Filled bottom-up: the first strip drawn holds the leftover rows
            int chunkSize = rowsPerChunk * scaledW;
            int srcStart;
            int srcStep;
            // Columns are written right to left, so the unmirrored source starts at endCol-1 and
            // steps back, while the mirrored source starts at the left and steps forward.
            if ((transform & 1) != 0) {
                srcStart = (fullW - endCol) * stepX;
                srcStep = stepX;
            } else {
                srcStart = (endCol - 1) * stepX;
                srcStep = -stepX;
            }
            int remaining;
            if ((remaining = scaledH - scaledH / rowsPerChunk * rowsPerChunk) == 0) {
                remaining = rowsPerChunk;
            }
            int chunkRows = remaining;
            int out = remaining * scaledW;
            int chunkTop = y + scaledH - remaining;
            int row = scaledH;
            int srcY = (scaledH + startRow) * stepY;
            while (--row >= 0) {
                // srcPos is an 8.8 index into ai: the row base is shifted up by 8 so the column
                // step can be added in fixed point.
                int srcPos = (((srcY -= stepY) >> 8) * width << 8) + srcStart;
                int col = endCol;
                while (--col >= startCol) {
                    out--;
                    ai1[out] = ai[srcPos >> 8];
                    srcPos += srcStep;
                }
                if (--remaining == 0) {
                    if (draw) {
                        GameManager.drawPattern(graphics, ai1, 0, scaledW, x, chunkTop, scaledW, chunkRows, transparent);
                    }
                    chunkRows = rowsPerChunk;
                    chunkTop -= rowsPerChunk;
                    remaining = rowsPerChunk;
                    out = chunkSize;
                }
            }
        } else {
            int srcStart;
            int srcStep;
            // When mirrored, the source is read from the right edge leftward, starting at the
            // column that matches startCol.
            if ((transform & 1) != 0) {
                srcStart = (fullW - startCol - 1) * stepX;
                srcStep = -stepX;
            } else {
                srcStart = startCol * stepX;
                srcStep = stepX;
            }
            if (!useAlpha && !transparent) {
                // The level's low byte replaces every source alpha, so level 128 gives 0x80000000
                // on each pixel.
                int alphaBits = (level & 0xff) << 24;
                int row = 0;
                int srcY = startRow * stepY;
                while (row < scaledH) {
                    int lineStart = (srcY >> 8) * width;
                    int col = 0;
                    int srcX = srcStart;
                    while (col < scaledW) {
                        ai1[pos++] = alphaBits | ai[lineStart + (srcX >> 8)] & 0xffffff;
                        col++;
                        srcX += srcStep;
                    }
                    // A full strip is drawn and pos rewinds, so the buffer is reused for the next
                    // rows.
                    if (--rowsLeft == 0) {
                        if (draw) {
                            GameManager.drawPattern(graphics, ai1, 0, scaledW, x, chunkY, scaledW, rowsPerChunk, true);
                        }
                        chunkY += rowsPerChunk;
                        rowsLeft = rowsPerChunk;
                        pos = 0;
                    }
                    row++;
                    srcY += stepY;
                }
            } else if (!useAlpha && transparent) {
                // Magenta and black pixels become fully transparent
                int alphaBits = (level & 0xff) << 24;
                int row = 0;
                int srcY = startRow * stepY;
                while (row < scaledH) {
                    int lineStart = (srcY >> 8) * width;
                    int col = 0;
                    int srcX = srcStart;
                    while (col < scaledW) {
                        int rgb;
                        if ((rgb = ai[lineStart + (srcX >> 8)] & 0xffffff) != 16711935 && rgb != 0) {
                            ai1[pos++] = alphaBits | rgb;
                        } else {
                            ai1[pos++] = 0;
                        }
                        col++;
                        srcX += srcStep;
                    }
                    if (--rowsLeft == 0) {
                        if (draw) {
                            GameManager.drawPattern(graphics, ai1, 0, scaledW, x, chunkY, scaledW, rowsPerChunk, true);
                        }
                        chunkY += rowsPerChunk;
                        rowsLeft = rowsPerChunk;
                        pos = 0;
                    }
                    row++;
                    srcY += stepY;
                }
            } else {
                // Source alpha scaled by the level
                int row = 0;
                int srcY = startRow * stepY;
                while (row < scaledH) {
                    int lineStart = (srcY >> 8) * width;
                    int col = 0;
                    int srcX = srcStart;
                    while (col < scaledW) {
                        int index = lineStart + (srcX >> 8);
                        // Alpha becomes source alpha times level / 256. For example, 255 * 128 >>
                        // 8 = 127.
                        int alphaBits = ((ai[index] >>> 24) * level >> 8 & 0xff) << 24;
                        ai1[pos++] = alphaBits | ai[index] & 0xffffff;
                        col++;
                        srcX += srcStep;
                    }
                    if (--rowsLeft == 0) {
                        if (draw) {
                            GameManager.drawPattern(graphics, ai1, 0, scaledW, x, chunkY, scaledW, rowsPerChunk, true);
                        }
                        chunkY += rowsPerChunk;
                        rowsLeft = rowsPerChunk;
                        pos = 0;
                    }
                    row++;
                    srcY += stepY;
                }
            }
            // Draws the rows left over after the last full strip. For example, 25 rows in strips
            // of 10 leave 5 rows at chunkY.
            if (draw && rowsLeft != rowsPerChunk) {
                GameManager.drawPattern(graphics, ai1, 0, scaledW, x, chunkY, scaledW, rowsPerChunk - rowsLeft, true);
            }
        }
        // With draw false, the caller gets the buffer holding the rows written since the last
        // strip boundary.
        if (draw) {
            return null;
        }
        return ai1;
    }

    static void drawRectToScreen(int x, int y, int w, int h, int color1, int color2, int mode) {
        // Draws on the static graphics field, which must be set beforehand.
        GameManager.drawGradientRect(GameManager.graphics, x, y, w, h, color1, color2, mode);
    }

    /**
     * Channels are stepped in 16.16 fixed point, one line per pixel. Mode 4 draws columns right to
     * left, 8 columns left to right, 16 rows bottom up and 32 rows top down; any other mode draws
     * nothing. Red going from 0 to 255 with w 11 gives 10 steps of 25.5, so the final column lands
     * on 255.
     */
    static void drawGradientRect(Graphics graphics, int x, int y, int w, int h, int color1, int color2, int mode) {
        int r1 = color1 >> 16 & 0xff;
        int g1 = color1 >> 8 & 0xff;
        int b1 = color1 & 0xff;
        int r2 = color2 >> 16 & 0xff;
        int g2 = color2 >> 8 & 0xff;
        int b2 = color2 & 0xff;
        int diffR = r2 - r1;
        int diffG = g2 - g1;
        int diffB = b2 - b1;
        int endX = x + w - 1;
        int endY = y + h - 1;
        int curR = r1 << 16;
        int curG = g1 << 16;
        int curB = b1 << 16;
        if (mode == 4) {
            int steps = endX - x;
            int stepR = (diffR << 16) / steps;
            int stepG = (diffG << 16) / steps;
            int stepB = (diffB << 16) / steps;
            for (int px = endX; px >= x; px--) {
                GameManager.setColorRgb(graphics, curR >> 16, curG >> 16, curB >> 16);
                GameManager.drawLine(graphics, px, y, px, endY, true);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        } else if (mode == 8) {
            int steps = endX - x;
            int stepR = (diffR << 16) / steps;
            int stepG = (diffG << 16) / steps;
            int stepB = (diffB << 16) / steps;
            for (int px = x; px <= endX; px++) {
                GameManager.setColorRgb(graphics, curR >> 16, curG >> 16, curB >> 16);
                GameManager.drawLine(graphics, px, y, px, endY, true);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        } else if (mode == 16) {
            int steps = endY - y;
            int stepR = (diffR << 16) / steps;
            int stepG = (diffG << 16) / steps;
            int stepB = (diffB << 16) / steps;
            for (int py = endY; py >= y; py--) {
                GameManager.setColorRgb(graphics, curR >> 16, curG >> 16, curB >> 16);
                GameManager.drawLine(graphics, x, py, endX, py, true);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        } else if (mode == 32) {
            int steps = endY - y;
            int stepR = (diffR << 16) / steps;
            int stepG = (diffG << 16) / steps;
            int stepB = (diffB << 16) / steps;
            for (int py = y; py <= endY; py++) {
                GameManager.setColorRgb(graphics, curR >> 16, curG >> 16, curB >> 16);
                GameManager.drawLine(graphics, x, py, endX, py, true);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        }
    }

    static void fillGradient(int x, int y, int w, int h, int color1, int color2, int mode) {
        // The gradient runs along gw and repeats across gh. Rotate modes swap them, so the
        // gradient runs down h.
        int gw = w;
        int gh = h;
        if (mode == MODE_ROTATE_LEFT || mode == MODE_ROTATE_RIGHT) {
            gw = h;
            gh = w;
        }

        // FLIP_Y and ROTATE_LEFT swap the end colours, reversing the gradient's direction.
        if (mode == MODE_FLIP_Y || mode == MODE_ROTATE_LEFT) {
            int tmp = color1;
            color1 = color2;
            color2 = tmp;
        }
        int[] pixels = Sprite.obtainBuffer((int[]) null);
        // The buffer holds at most its length / gw copies of the gradient, and that count is the
        // strip size drawn below.
        int rows = gh < pixels.length / gw ? gh : pixels.length / gw;
        int a1 = color1 >>> 24;
        int r1 = color1 >> 16 & 0xff;
        int g1 = color1 >> 8 & 0xff;
        int b1 = color1 & 0xff;
        int a2 = color2 >>> 24;
        int r2 = color2 >> 16 & 0xff;
        int g2 = color2 >> 8 & 0xff;
        int b2 = color2 & 0xff;

        // Dividing by gw-1 lets the last entry reach color2 exactly. For example, w 5 and alpha 0
        // to 255 give steps of 63.75, producing alphas 0, 63, 127, 191, 255.
        gw--;
        int stepA = ((a2 - a1) << 16) / gw;
        int stepR = ((r2 - r1) << 16) / gw;
        int stepG = ((g2 - g1) << 16) / gw;
        int stepB = ((b2 - b1) << 16) / gw;
        gw++;
        int pos = 0;
        int accA = a1 << 16;
        int accR = r1 << 16;
        int accG = g1 << 16;
        int accB = b1 << 16;
        int outA = color1;
        int incI;
        int incY;
        // Rotate and other modes write each gradient colour as a run of rows pixels, one buffer
        // row per colour. FLIP_Y and UPSIDE_DOWN write each colour down one column of a w-wide
        // buffer, then jump back to the next column's top.
        if (mode != MODE_FLIP_Y && mode != MODE_UPSIDE_DOWN) {
            incI = 1;
            incY = 0;
        } else {
            incI = w;
            incY = -(w * rows) + 1;
        }

        for (int i = 0; i < gw; i++) {
            int j = rows;
            while (--j >= 0) {
                pixels[pos] = color1;
                pos += incI;
            }

            accA += stepA;
            accR += stepR;
            accG += stepG;
            accB += stepB;
            // Moves the integer part of each 16.16 accumulator into its byte of the ARGB pixel.
            outA = accA << 8 & 0xff000000;
            int outR = accR & 0xff0000;
            int outG = accG >> 8 & 0xff00;
            int outB = accB >> 16 & 0xff;
            outA = outA | outR | outG | outB;
            color1 = outA;
            pos += incY;
        }

        // Horizontal gradients are stamped downward in strips of rows rows, and vertical ones
        // rightward in strips of rows columns. Any other mode value fills the buffer but draws
        // nothing.
        if (mode == MODE_FLIP_Y || mode == MODE_UPSIDE_DOWN) {
            for (; gh > 0; gh -= rows) {
                GameManager.drawMappedPixels(GameManager.graphics, pixels, 0, w, x, y, w, rows < gh ? rows : gh, true, true, 0, -1, true);
                y += rows;
            }
        } else if (mode == MODE_ROTATE_LEFT || mode == MODE_ROTATE_RIGHT) {
            for (; gh > 0; gh -= rows) {
                GameManager.drawMappedPixels(GameManager.graphics, pixels, 0, rows, x, y, rows < gh ? rows : gh, h, true, true, 0, -1, true);
                x += rows;
            }
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    /**
     * Turns at most one pending flag into a state code per call, checking open, then locked, then
     * visible. A locked menu also clears the visible flag. The pointer position is then saved as
     * the last one.
     */
    private static void updatePending() {
        if (GameManager.isMenuOpen) {
            GameManager.setStateCode(1);
            GameManager.isMenuOpen = false;
        } else if (GameManager.isMenuLocked) {
            GameManager.setStateCode(2);
            GameManager.isMenuLocked = false;
            GameManager.isMenuVisible = false;
        } else if (GameManager.isMenuVisible) {
            GameManager.setStateCode(3);
            GameManager.isMenuVisible = false;
        }

        GameManager.lastPointerX = GameManager.pointerX;
        GameManager.lastPointerY = GameManager.pointerY;
    }

    private static final void setStateCode(int i) {
        GameManager.iconAlpha = i;
    }

    // Swap pointer coordinates to map to game space
    private static final void swapPointer() {
        // For example, with screenHeight2 240, the pointer (10, 50) becomes (50, 230).
        int i = GameManager.pointerY;
        GameManager.pointerY = GameManager.screenHeight2 - GameManager.pointerX;
        GameManager.pointerX = i;
    }

    /**
     * The argument is ignored by this and the other isState tests.
     */
    static final boolean isStateTwo(int i) {
        return GameManager.iconAlpha == 2;
    }

    static final boolean isStateOne(int i) {
        return GameManager.iconAlpha == 1;
    }

    static final boolean isStateThree(int i) {
        return GameManager.iconAlpha == 3;
    }

    /**
     * Code 2 is not active, and code 0 is neither active nor one of the others.
     */
    static final boolean isActiveState(int i) {
        return GameManager.iconAlpha == 4 || GameManager.iconAlpha == 1 || GameManager.iconAlpha == 3;
    }

    // Rect is {x, y, width, height}; the pointer must lie strictly inside it
    static final boolean hitTest(int[] ai) {
        int i = ai[0];
        int j = ai[1];
        int k = ai[2];
        int l = ai[3];

        // For example, the rect {10, 20, 30, 40} accepts x from 11 to 39 and y from 21 to 59.
        if (GameManager.pointerX > i
                && GameManager.pointerX < i + k
                && GameManager.pointerY > j
                && GameManager.pointerY < j + l) {
            // Every case from 0 to 4 returns true, so a hit depends only on the code being in that
            // range.
            switch (GameManager.iconAlpha) {
                case 0:
                    return GameManager.iconAlpha == 0;

                case 1:
                    return GameManager.isStateOne(0);

                case 2:
                    return GameManager.isStateTwo(0);

                case 3:
                    return GameManager.isStateThree(0);

                case 4:
                    return GameManager.iconAlpha == 4;
            }
        }
        return false;
    }
}
