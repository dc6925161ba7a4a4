/**
 * Holds 176 by 220 portrait screen dimensions, which ScreenLayout copies as its screen size.
 */
final class PortraitScreen {

    public static int width = 176;
    public static int height = 220;
}
