import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the extras portal's own screen (see Extras), which takes over state 25 with its
 * message, keys and touches. It shows the message it is given on a plain background; confirm (25)
 * or back (26) closes it.
 */
final class MessageScreen {

    private static String message;
    private static boolean visible;

    static void show(String text, int mode) {
        message = text;
        visible = true;
    }

    static boolean handleKey(int code) {
        return code == 25 || code == 26;
    }

    static void paint(Graphics g) {
        if (!visible) {
            return;
        }
        // The game draws its 320x240 screen a quarter turn onto the canvas; a plain fill and one
        // line of text need no turn.
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth() + g.getClipX(), g.getClipHeight() + g.getClipY());
        g.setColor(0xFFFFFF);
        g.drawString(message, 4, 4, Graphics.TOP | Graphics.LEFT);
    }

    static void setVisible(boolean show) {
        visible = show;
    }

    static void pointerPressed(int x, int y) {}

    static void pointerReleased(int x, int y) {}

    static void pointerDragged(int x, int y) {}
}
