/**
 * Screen size in pixels, 320×240 unless changed; Layout copies it at initialization.
 */
final class Screen {
    public static int screenWidth = 0x140;
    public static int screenHeight = 0xF0;
}
