/*
 * A full-screen 176x220 MIDP canvas that runs the game loop. The constructor starts a thread whose
 * run loop keeps calling repaint and serviceRepaints. Each paint composes a frame in an offscreen
 * image through render, which paces frames, ticks, runs the top screen's state handler and layers
 * overlays around the back buffer. Screens sit on a stack of ids, and runState is called with
 * phase 0 when a screen is entered, 1 on every frame and 2 when it is left. hideNotify and
 * showNotify stop or restart sound and clear key state.
 */
package app.game2;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas2 extends Canvas implements Runnable, PlayerListener {
   private static int startupStep = 0;

   // Audio
   private Player[] players = new Player[14];
   private VolumeControl[] volumeControls = new VolumeControl[14];
   private byte soundMode;
   private int currentTrack;

   // Etat des touches
   private static int inputLock = -1;
   static int keyHeld;
   static int keyCount;
   static int keyState;
   static int keyDefault;
   static int keyRepeat;
   static int keyTimer;
   static int[] keyQueue = new int[16];

   static int[] lookupTable;
   static int[] workTable;
   static Layer currentLayer = null;
   static int sceneValue;
   static int queueIndex;
   static int screenMode;

   // Pile des surcouches
   int[] overlayStack = new int[8];
   int overlayTop;
   static int startTick;
   static int levelIndex;
   static int levelCount;
   static int levelOffset = 0;
   int[] menuStack = new int[8];
   int menuTop;
   boolean pauseOnHide = false;
   static boolean soundFlag = false;
   static int cursorX;
   static int cursorY;

   public static long playTimeMs = 0L;
   public static long frameTimeMs = 0L;
   static long lastKeyTime;
   static boolean overlayRequested;
   static boolean redrawAll;

   // Layout plateau
   static int boardOffset = 60 - bankIndex * 60;
   static int clipOffsetY = 8;
   static boolean clipEnabled;
   static long pauseElapsed;

   // Pile des ecrans
   int[] screenStack = new int[8];
   /**
    * Index of the top screen; screenStack[0] is the base screen, and emptied slots are set to -1.
    */
   int stackTop;
   static int drawX;
   static int drawY;
   static boolean abortFrame;
   boolean running = true;
   boolean shown;
   boolean pendingFlag;
   static Image backBuffer;
   static Graphics backGraphics;
   /**
    * Volatile because it is shared between the loop thread and paint; while it is set, run spins
    * and a nested paint does nothing.
    */
   volatile boolean painting;

   // Cadence des images
   static long frameTime;
   long lastFrameTime;
   static int frameDelta;
   static int frameCount;
   static Random random;
   /**
    * Every frame is composed here, and paint copies it to the display only when the canvas is
    * visible and not resuming.
    */
   Image screenImage = Image.createImage(176, 220);
   public static int resumeTrack;
   public static boolean resumeFlag;

   /**
    * The screen below is not re-entered with phase 0; it simply becomes the top, and the next
    * render runs its phase 1.
    */
   private void popScreen() {
      runState(screenStack[stackTop], 2, false);
      screenStack[stackTop--] = -1;
   }

   /**
    * Example: a stack of [0,5,7] with stackTop 2 leaves 7, then 5, then 0, and ends as [screen]
    * with stackTop 0.
    */
   private void resetScreens(int screen) {
      while (stackTop > 0) {
         runState(screenStack[stackTop], 2, false);
         screenStack[stackTop--] = -1;
      }
      runState(screenStack[0], 2, false);
      screenStack[0] = screen;
      runState(screen, 0, false);
   }

   /**
    * The previous top is not left with phase 2, so it stays on the stack for popScreen.
    */
   private void pushScreen(int screen) {
      stackTop++;
      screenStack[stackTop] = screen;
      runState(screen, 0, false);
   }

   private void replaceScreen(int screen) {
      runState(screenStack[stackTop], 2, false);
      screenStack[stackTop] = screen;
      runState(screen, 0, false);
   }

   /**
    * overlayTop is not moved; the overlay replaces the current slot.
    */
   private void setOverlay(int overlay) {
      overlayStack[overlayTop] = overlay;
      runOverlayState(overlay, 0, false);
   }

   public GameCanvas2() {
      random = new Random();
      setFullScreenMode(true);
      Display.getDisplay(GameMidlet.instance).setCurrent(this);
      new Thread(this).start();
   }

   /**
    * Only the first call, while backBuffer is still null, creates the buffer, loads resources and
    * enters screen 0. Later calls only show the canvas again and repaint.
    */
   public final void activate() {
      if (GameMidlet.hidden) {
         Display.getDisplay(GameMidlet.instance).setCurrent(this);
      }
      if (backBuffer == null) {
         backBuffer = Image.createImage(176, 220);
         backGraphics = backBuffer.getGraphics();
         loadResources();
         stackTop = 0;
         screenStack[0] = 0;
         runState(0, 0, false);
      }
      GameMidlet.hidden = false;
      shown = true;
      repaint();
   }

   /**
    * The measured time covers repaint, serviceRepaints and the yield, so it includes the pacing in
    * waitForFrame.
    */
   public final void run() {
      while (running && GameMidlet.instance != null) {
         if (painting) {
            continue;
         }
         long start = 0L;
         if (!GameMidlet.hidden) {
            if (screenStack[stackTop] == 18 || screenStack[stackTop] == 19 || screenStack[stackTop] == 21
                  || screenStack[stackTop] == 9 || screenStack[stackTop] == 8 || screenStack[stackTop] == 17) {
               start = System.currentTimeMillis();
            }
            repaint();
            serviceRepaints();
         }
         Thread.yield();
         // frameTimeMs stays 0 while the canvas is hidden or the top screen is not one of the
         // timed ones, so only those screens add to playTimeMs.
         if (start != 0L) {
            frameTimeMs = System.currentTimeMillis() - start;
         } else {
            frameTimeMs = 0L;
         }
         if (screenStack[stackTop] == 18 || screenStack[stackTop] == 19 || screenStack[stackTop] == 21
               || screenStack[stackTop] == 9 || screenStack[stackTop] == 8 || screenStack[stackTop] == 17) {
            playTimeMs += frameTimeMs;
         }
         // Arret apres 60 s passees sur ces ecrans
         if (playTimeMs > 60000L) {
            running = false;
         }
      }
      // This is reached once running is false, either from the 60 s limit or from another writer
      // of running.
      if (GameMidlet.instance != null) {
         shutdown();
         GameMidlet.exit(true);
      }
   }

   public final void paint(Graphics graphics) {
      if (!painting && !GameMidlet.hidden) {
         painting = true;
         render(screenImage.getGraphics());
         if (!GameMidlet.resumed && !GameMidlet.hidden && graphics != null) {
            graphics.drawImage(screenImage, 0, 0, 0);
         }
         painting = false;
         return;
      }
   }

   /**
    * While a resume is pending, the frame is skipped. The flag is consumed, and onResume runs only
    * when the top screen is 26.
    */
   public final void render(Graphics graphics) {
      if (GameMidlet.resumed) {
         if (screenStack[stackTop] == 26) {
            onResume();
         }
         GameMidlet.resumed = false;
         Thread.yield();
         return;
      }
      waitForFrame();
      tick(true);
      runState(screenStack[stackTop], 1, true);
      // Overlay.paint is called with a null Graphics and then with a real one, using true before
      // the back buffer is drawn and false after it.
      Overlay.paint(null, true);
      Overlay.paint(backGraphics, true);
      if (clipEnabled) {
         // With clipOffsetY 8, the clip starts at y 16 and x 10+boardOffset, with a size of
         // 96x212. It stays in force for the later drawing unless screen 2 resets it.
         graphics.setClip(10 + boardOffset, 8 + clipOffsetY, 96, 212);
      }
      graphics.drawImage(backBuffer, drawX, drawY, 20);
      Overlay.paint(null, false);
      Overlay.paint(graphics, false);
      redrawAll = false;
      if (screenStack[stackTop] == 2) {
         graphics.setClip(0, 0, 176, 220);
         graphics.setColor(16777215);
         graphics.setFont(Font.getFont(0, 0, 8));
         graphics.drawString("Chargement", 88, 176, 17);
      }
      // The requested overlay is drawn last, on top of everything, then cleared, so one request
      // draws it for one frame.
      if (overlayRequested) {
         paintOverlay(graphics);
         overlayRequested = false;
      }
   }

   // Attend au moins 62 ms entre deux images
   private final void waitForFrame() {
      // Example: if the last frame was at 1000 ms and it is now 1030 ms, frameDelta is 30, so the
      // loop yields until 1062 ms. Setting abortFrame ends the wait early.
      frameCount++;
      lastFrameTime = frameTime;
      frameTime = System.currentTimeMillis();
      frameDelta = (int) (frameTime - lastFrameTime);
      while (frameDelta < 62 && !abortFrame) {
         Thread.yield();
         frameTime = System.currentTimeMillis();
         frameDelta = (int) (frameTime - lastFrameTime);
      }
   }

   public final void hideNotify() {
      GameMidlet.resumed = false;
      GameMidlet.hidden = true;
      resumeTrack = -1;
      // Retient la piste en cours de lecture pour la relancer au retour
      if (players != null && currentTrack >= 0 && currentTrack < players.length
            && players[currentTrack].getState() == 400) {
         resumeTrack = currentTrack;
      }
      stopAllSounds();
      // pendingFlag is raised only when pauseOnHide is set.
      if (pauseOnHide) {
         pendingFlag = true;
      }
      keyState = keyDefault;
      keyCount = 0;
      keyHeld = 0;
      keyRepeat = 0;
      keyTimer = 0;
      keyCount ^= keyCount;
   }

   public final void showNotify() {
      if (shown) {
         GameMidlet.resumed = true;
         GameMidlet.hidden = false;
         keyState = keyDefault;
         keyCount = 0;
         keyHeld = 0;
         keyRepeat = 0;
         keyTimer = 0;
         keyCount ^= keyCount;
         // The pause timestamp is moved forward by the time since the last frame, so hidden time
         // is not counted. Example: 5000 - 10000 + 13000 = 8000.
         if (pauseElapsed != 0L) {
            pauseElapsed = pauseElapsed - frameTime + System.currentTimeMillis();
         }
      }
      // This restarts the track that hideNotify found playing.
      if (resumeTrack != -1) {
         playSound(resumeTrack);
      }
      if (screenStack[stackTop] == 28) {
         resumeFlag = true;
      }
   }

   protected final void keyPressed(int keyCode) {
      setKeyState(mapKey(keyCode), 1);
      // frameTime is the time of the last frame, not the current clock, so the stamp is at most
      // one frame old.
      lastKeyTime = frameTime;
   }

   protected final void keyReleased(int keyCode) {
      setKeyState(mapKey(keyCode), 0);
   }
}
