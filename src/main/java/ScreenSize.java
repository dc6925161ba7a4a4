/**
 * Holds a shared width and height, starting at FrameSize's values, as reassignable static fields.
 */
final class ScreenSize {
    public static int width = 432;
    public static int height = 240;
}
