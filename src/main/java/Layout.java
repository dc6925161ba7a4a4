/**
 * Shared constants for screen geometry and game tables. The screen size is copied from Screen,
 * whose fields are not final, so every derived value is fixed when Layout is first initialized and
 * later writes to Screen do not change it. The tables hold three shade and tint levels, eight x/y
 * direction pairs, five per-level speeds, buffer sizes and bonus points, and four item sizes,
 * flags and prices. Tables computes two values during that initialization and relies on
 * halfScreenWidth and screenWidth being assigned first. At a width of 320, halfWidthMargin is 160
 * − 20 = 140, and spriteOffsets adds 320 − 240 = 80 to each base, giving 380, 220, 180, 250, 380.
 */
public interface Layout {

    static final int screenWidth = Screen.screenWidth;
    static final int screenHeight = Screen.screenHeight;
    static final int halfScreenWidth = screenWidth >> 1;
    static final int halfScreenHeight = screenHeight >> 1;
    static final int gameWidth = screenWidth;
    static final int gameHeight = screenHeight;
    static final int panelWidth = gameWidth;
    static final int panelHeight = gameHeight;
    static final int halfPanelWidth = panelWidth >> 1;
    static final int halfPanelHeight = panelHeight >> 1;
    static final int halfWidthMargin = Tables.computeHalfWidthMargin();

    static final int[] shadeLevels = {100, 168, 234};
    static final int[] shadeLevelsAlt = {98, 166, 232};
    static final int[] tintRed = {90, 86, 90};
    static final int[] tintGreen = {246, 228, 234};

    static final int bottomRowY = screenHeight - 26;
    /**
     * Wrap width of the intro's speech bubbles, and the full length of the loading bar, which
     * starts 10 pixels in with its runner 30 pixels past its end.
     */
    static final int BUBBLE_WIDTH = halfScreenWidth - 10;
    static final int BAR_WIDTH = screenWidth - 80;

    static final int[] directionOffsets = {1, 0, 1, -1, 0, -1, -1, -1, -1, 0, -1, 1, 0, 1, 1, 1};
    static final int[] spriteOffsets = Tables.computeSpriteOffsets();

    static final int[] levelSpeeds = {120, 110, 95, 80, 80};
    static final int[] bufferSizes = {4608, 2048, 2048, 2048, 3072};
    static final int[] bonusPoints = {0, 500, 500, 200, 0};

    static final int[] itemWidths = {120, 100, 140, 120};
    static final int[] itemHeights = {100, 120, 120, 100};
    static final int[] itemFlags = {0x0F00, 0x0F00, 0x0F00, 0x0F00};
    static final int[] itemPrices = {100, 800, 500, 500};

    /**
     * Builds the computed tables; an interface holds no methods of its own on the device.
     */
    final class Tables {

        static int computeHalfWidthMargin() {
            int[] colors = {0xFF000000, 0xFFFF0000, 0xFFFFFFFF};
            return halfScreenWidth - 20;
        }

        static int[] computeSpriteOffsets() {
            int[] data = {2, 30, 128, 0, 30, 128, 0, 50, 128, 1, 70, 55, 3, 0, 0};
            return new int[]{300 + (screenWidth - 240), 140 + (screenWidth - 240), 100 + (screenWidth - 240), 170 + (screenWidth - 240), 300 + (screenWidth - 240)};
        }
    }
}
