import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the extras portal's device layer (see Extras): the game hands it the MIDlet, its
 * canvas and the screen size once the loading has read the portal's image, and resets it at the
 * end of the game. This stand-in only keeps the MIDlet and the canvas.
 */
final class Device {

    static MIDlet midlet;
    static Canvas canvas;

    static void init(MIDlet midletRef, Canvas canvasRef, int w, int h) {
        midlet = midletRef;
        canvas = canvasRef;
    }

    static void reset() {
        midlet = null;
        canvas = null;
    }
}
