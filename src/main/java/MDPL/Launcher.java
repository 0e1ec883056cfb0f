package MDPL;

import SellaNia.cMIDlet;

/**
 * Entry of the pool game, created by the launcher MIDlet. It holds the MIDlet, the one canvas and
 * the display flags the canvas reads: hidden while the canvas is off screen, resumed from
 * showNotify until the next frame.
 */
public final class Launcher {
    static cMIDlet instance;
    static GameCanvas2 canvas = null;
    static boolean hidden = true;
    static boolean resumed;

    public Launcher(cMIDlet midlet) {
        instance = midlet;
    }

    // The canvas makes itself current and starts its own thread; later calls only show it again.
    public final void show() {
        if (canvas == null) {
            canvas = new GameCanvas2();
        }
        canvas.activate();
    }

    public final void pause() {
        canvas.hideNotify();
    }

    public final void destroy(boolean state) {
        exit(state);
    }

    /**
     * Clearing instance ends the canvas's run loop; the MIDlet then goes back to the launcher.
     */
    static final void exit(boolean state) {
        cMIDlet midlet = instance;
        instance = null;
        canvas = null;
        midlet.returnToLauncher(state);
    }
}
