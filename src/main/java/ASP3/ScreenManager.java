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

		// The canvas and its thread are created only once; later calls just show it again.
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
			GameScreen canvas_ = canvas;
			// Stops the game screen before the midlet returns to the launcher.
			GameScreen.stop();
		}

		midlet.returnToLauncher(state);
	}
}
