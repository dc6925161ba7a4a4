/**
 * Draws the level behind the story and game screens and holds the story's level values: the
 * value table read from /4, the current level's flags and the story's turn count.
 */
final class Engine {

    /**
     * 0 to 255 per entry, filled by the caller from entry 1 of /4.
     */
    static int[] valueTable;
    /**
     * The level being played; flags of exactly 65536 mark a level whose story is skipped, set by
     * GameManager.startScript while a stage's last script runs.
     */
    static Engine current = new Engine();
    static int turnCount;
    int flags;

    /**
     * Moves the tile layer to the camera, so the next drawLevel shows the part the camera sees.
     */
    static void beginFrame() {
        Sprite3.setOffset(0, Sprite2.cameraX, Sprite2.cameraY);
    }

    static void drawLevel(int layer) {
        Sprite3.drawBackdrop(GameManager.graphics, layer, 0, 0);
    }

    /**
     * A filled triangle with its base from (x1, y) to (x2, y) and its tip at (x3, y3).
     */
    static void fillTriangle(int x1, int x2, int y, int x3, int y3) {
        GameManager.fillTriangle(GameManager.graphics, x1, y, x2, y, x3, y3, true);
    }
}
