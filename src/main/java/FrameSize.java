/**
 * Holds a shared width and height, initially 432 by 240, as reassignable static fields.
 */
final class FrameSize {
    public static int width = 432;
    public static int height = 240;
}
