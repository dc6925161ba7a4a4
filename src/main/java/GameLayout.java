/**
 * Holds screen-size layout constants for implementing classes. Interface fields are implicitly
 * static and final, and they initialize in textual order, so each derived value reads fields
 * already set above it. xOffset and IS_LANDSCAPE_LAYOUT are filled by calling the static helpers
 * during that initialization.
 */
public interface GameLayout {
    int width = ScreenSize.width;
    int height = ScreenSize.height;
    /**
     * Shifting right by one halves the width, rounding down, so a width of 241 gives 120.
     */
    int halfWidth = width >> 1;
    int halfHeight = height >> 1;
    int screenWidth = width;
    int screenHeight = height;
    int halfScreenWidth = screenWidth >> 1;
    int halfScreenHeight = screenHeight >> 1;
    /**
     * This works only because halfWidth is declared earlier; a width of 240 gives 100.
     */
    int xOffset = computeXOffset();
    int[] itemX = {154, 218, 284};
    int[] itemY = {165, 215, 280};
    int[] itemWidth = {90, 90 - 4, 90};
    int[] itemHeight = {276 - 30, 262 - 34, 240 - 6};
    int yOffset = height - 26;
    int[] dirX = {1, 0, 1, -1, 0, -1, -1, -1, -1, 0, -1, 1, 0, 1, 1, 1};
    boolean IS_LANDSCAPE_LAYOUT = initialize();

    static int computeXOffset() {
        int[] LINE_COLORS = {-16777216, -65536, -1};
        return halfWidth - 20;
    }

    // The local tables below are built but never read; the method always reports true.
    static boolean initialize() {
        int[] data = {2, 30, 128, 0, 30, 128, 0, 50, 128, 1, 70, 55, 3, 0, 0};
        // Each entry adds how far the width exceeds 240, so a width of 320 makes the first entry
        // 380.
        int[] stripOffsets = {300 + (width - 240), 140 + (width - 240), 100 + (width - 240), 170 + (width - 240), 10 * 30 + (width - 240)};
        int[] stripRows = {120, 110, 95, 80, 80};
        int[] stripModes = {(9 << 9), (4 << 9), (4 << 9), (4 << 9), (6 << 9)};
        int[] stripStartDelay = {0, 200 + 300, 200 + 300, 200, 0};
        int[] pelletX = {120, 100, 140, 120};
        int[] pelletY = {100, 120, 120, 100};
        int[] pelletSea = {3840, 3840, 3840, 3840};
        int[] pelletStartDelay = {100, 400 * 2, 500, 500};
        return true;
    }
}
