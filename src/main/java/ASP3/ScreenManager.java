package ASP3;

import SellaNia.cMIDlet;

import javax.microedition.lcdui.Display;

public final class ScreenManager {

	public ScreenManager(cMIDlet midlet_) {
		midlet = midlet_;
	}

	static cMIDlet midlet;
	static GameScreen canvas = null;
	static Display display = null;

	public final void show() {
		if (display == null)
			display = Display.getDisplay(midlet);

		// The canvas and its thread are created once a race; later calls (startApp after a pause)
		// just show it again.
		if (canvas == null) {
			canvas = new GameScreen();
			display.setCurrent(canvas);
			new Thread(canvas).start();
		} else
			display.setCurrent(canvas);

	}

	public final void pause() {
		GameScreen.paused = true;
		GameScreen.pauseRequested = true;
	}

	public static final void setPaused(boolean state) {

		if (canvas != null) {
			// Stops the game screen before the midlet returns to the launcher, so the next show()
			// starts a new one.
			GameScreen.stop();
			canvas = null;
		}

		midlet.returnToLauncher(state);
	}
}
