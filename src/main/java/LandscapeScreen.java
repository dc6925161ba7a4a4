/**
 * Holds 400 by 240 landscape screen dimensions as mutable static fields.
 */
final class LandscapeScreen {

    public static int width = 400;
    public static int height = 240;
}
