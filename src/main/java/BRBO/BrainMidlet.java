package BRBO;

import SellaNia.cMIDlet;

import javax.microedition.lcdui.Display;

/**
 * The game's entry, created by the launcher. The canvas runs until the 60 s of timed play are used
 * or the exit is confirmed, then quit hands back to the launcher.
 */
public final class BrainMidlet {
  // the launcher's MIDlet, which gives the game its display, resources and properties
  public static cMIDlet instance;
  public static cMIDlet midlet;
  static BrainCanvas canvas = null;
  static Display display = null;

  public BrainMidlet(cMIDlet midlet_) {
    instance = midlet_;
    midlet = midlet_;
  }

  public final void show() {
    if (display == null) {
      display = Display.getDisplay(midlet);
    }

    if (canvas == null) {
      // A launch after an earlier game starts again from the first values of the statics that
      // the game itself does not reset.
      BrainCanvas.flags = 0;
      BrainCanvas.elapsedMs = 0;
      BrainCanvas.releaseIndex = 0;
      BrainCanvas.readPos = 0;
      BrainCanvas.cheatsEnabled = false;
      LevelActions.language = 1;
      LevelActions.statusPending = true;
      LevelActions.selectedItem = -1;
      canvas = new BrainCanvas();
      display.setCurrent(canvas);
      new Thread(canvas).start();
    } else {
      display.setCurrent(canvas);
      canvas.showNotify();
    }
  }

  public final void pause() {
    if (canvas != null) {
      canvas.hideNotify();
    }
  }

  public final void destroy(boolean unconditional) {
    if (canvas != null) {
      // Ends the run loop, which frees the caches and then calls quit.
      BrainCanvas.flags &= ~1;
    } else {
      quit(unconditional);
    }
  }

  public static final void quit(boolean flag) {
    canvas = null;
    midlet.returnToLauncher(flag);
  }
}
