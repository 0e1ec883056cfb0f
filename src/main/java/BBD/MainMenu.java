/*
 * Stand-in for the BBD game, of which no code is in this tree: it shows nothing and hands
 * straight back to the launcher, which then shows its after-game screen for page 0.
 */
package BBD;

import SellaNia.cMIDlet;

public class MainMenu {
    private final cMIDlet midlet;

    public MainMenu(cMIDlet midlet) {
        this.midlet = midlet;
    }

    public final void show() {
        midlet.returnToLauncher(false);
    }

    public final void pause() {
    }

    public final void destroy(boolean unconditional) {
        midlet.returnToLauncher(unconditional);
    }
}
