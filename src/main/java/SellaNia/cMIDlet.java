/*
 * Hosts a launcher canvas, GameCanvas2, plus five sub-game objects held in separate fields. The
 * lifecycle callbacks pass work to the first non-null game field they check, each callback in its
 * own order, and fall back to the canvas when none is set. Each showX method tears down the canvas
 * through releaseScreen, then creates and shows one game. returnToLauncher clears all game fields
 * and builds a new canvas, passing along the index of the game that was running. The static
 * instance field lets other classes reach the MIDlet.
 */
package SellaNia;

import ASP3.ScreenManager;
import BBD.MainMenu;
import BRBO.BrainMidlet;
import MDPL.Launcher;
import MMN.SoundPlayer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    public final int screenIdOne = 1;
    public final int screenIdTwo = 2;
    public final int screenIdThree = 3;
    public final int screenIdFour = 4;
    public int score;
    public int level;
    public int lives;
    public int speed;
    public int ticks;
    /**
     * Assigned in the constructor, so other classes such as PlatformRequestThread can reach the
     * MIDlet without holding a reference.
     */
    public static cMIDlet instance;
    public GameCanvas2 gameCanvas;
    public static boolean soundOn;
    public static Player player = null;
    private Image splashImage = null;
    private Graphics splashGraphics = null;
    public ScreenManager asp3Game = null;
    public MainMenu bbdGame = null;
    public BrainMidlet brboGame = null;
    public Launcher mdplGame = null;
    public SoundPlayer mmnGame = null;
    /**
     * Set to true when returnToLauncher runs; nothing in this class sets it back to false.
     */
    public static boolean destroying = false;

    public cMIDlet() {
        instance = this;
        try {
            // If the 176x220 off-screen image cannot be created, both splash fields stay null and
            // the getters below return null.
            splashImage = Image.createImage(176, 220);
            splashGraphics = splashImage.getGraphics();
        } catch (Exception e) {
        }
        gameCanvas = new GameCanvas2(this);
    }

    /**
     * Checks games in the order asp3, bbd, brbo, mmn, mdpl; with none active it refreshes the
     * launcher canvas instead.
     */
    public final void startApp() {
        if (asp3Game != null) {
            asp3Game.show();
        } else if (bbdGame != null) {
            bbdGame.show();
        } else if (brboGame != null) {
            brboGame.show();
        } else if (mmnGame != null) {
            mmnGame.show();
        } else if (mdplGame != null) {
            mdplGame.show();
        } else {
            gameCanvas.refresh();
        }
    }

    /**
     * Checks games in a different order from startApp, and hides mmn instead of pausing it;
     * exceptions are swallowed so this call never throws.
     */
    public final void pauseApp() {
        try {
            if (brboGame != null) {
                brboGame.pause();
            } else if (bbdGame != null) {
                bbdGame.pause();
            } else if (asp3Game != null) {
                asp3Game.pause();
            } else if (mmnGame != null) {
                mmnGame.hide();
            } else if (mdplGame != null) {
                mdplGame.pause();
            } else {
                gameCanvas.markDisplayLost();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Forwards the unconditional flag to the active game; with no game set, it shuts down the
     * MIDlet through exitApp.
     */
    public final void destroyApp(boolean unconditional) {
        try {
            if (brboGame != null) {
                brboGame.destroy(unconditional);
            } else if (bbdGame != null) {
                bbdGame.destroy(unconditional);
            } else if (mmnGame != null) {
                mmnGame.setActive(unconditional);
            } else if (asp3Game != null) {
                asp3Game.setPaused(unconditional);
            } else if (mdplGame != null) {
                mdplGame.destroy(unconditional);
            } else {
                exitApp();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * gameCanvas must be non-null here, because every line below dereferences it. References are
     * dropped in two passes, with a gc call and a sleep after each. The canvas object itself stays
     * referenced until releaseScreen clears it.
     */
    private final void releaseResources() {
        splashImage = null;
        splashGraphics = null;
        gameCanvas.overlayImage = null;
        gameCanvas.font = null;
        gameCanvas.menuImage = null;
        gameCanvas.canvas = null;
        gameCanvas.backBuffer = null;
        System.gc();
        try {
            Thread.yield();
            Thread.sleep(10L);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        gameCanvas.instance = null;
        gameCanvas.random = null;
        gameCanvas.titleSprite = null;
        gameCanvas.loadingSprite = null;
        gameCanvas.menuSprite = null;
        gameCanvas.iconSprite = null;
        gameCanvas.modeSprite = null;
        gameCanvas.leftArrow = null;
        gameCanvas.rightArrow = null;
        gameCanvas.soundStreams = null;
        gameCanvas.fxCache = null;
        gameCanvas.midlet = null;
        gameCanvas.releaseActiveResources();
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Each showX method calls this before creating its game, so the canvas stops and gameCanvas is
     * null while a game runs.
     */
    private final void releaseScreen() {
        releaseResources();
        if (gameCanvas != null) {
            gameCanvas.requestExit();
            gameCanvas = null;
        }
        System.gc();
    }

    public final void showAsp3() {
        releaseScreen();
        asp3Game = new ScreenManager(this);
        asp3Game.show();
    }

    public final void showBbd() {
        releaseScreen();
        bbdGame = new MainMenu(this);
        bbdGame.show();
    }

    public final void showBrbo() {
        releaseScreen();
        brboGame = new BrainMidlet(this);
        brboGame.show();
    }

    public final void showMmn() {
        releaseScreen();
        mmnGame = new SoundPlayer(this);
        mmnGame.show();
    }

    public final void showMdpl() {
        releaseScreen();
        mdplGame = new Launcher(this);
        mdplGame.show();
    }

    /**
     * The flag is not read. The fields are checked in the order bbd, asp3, brbo, mdpl, mmn, which
     * matches the indexes 0 to 4.
     */
    public final void returnToLauncher(boolean flag) {
        destroying = true;
        // Remember which screen was running so the menu can select it again.
        int selectedScreen = -1;
        // For example, returning from brbo gives selectedScreen 2; with no game active it stays -1
        // and wasPaused is left unchanged.
        if (bbdGame != null) {
            selectedScreen = 0;
            GameCanvas2.wasPaused = true;
        } else if (asp3Game != null) {
            selectedScreen = 1;
            GameCanvas2.wasPaused = true;
        } else if (brboGame != null) {
            selectedScreen = 2;
            GameCanvas2.wasPaused = true;
        } else if (mdplGame != null) {
            selectedScreen = 3;
            GameCanvas2.wasPaused = true;
        } else if (mmnGame != null) {
            selectedScreen = 4;
            GameCanvas2.wasPaused = true;
        }
        asp3Game = null;
        bbdGame = null;
        brboGame = null;
        mmnGame = null;
        mdplGame = null;
        System.gc();
        try {
            System.gc();
            Thread.sleep(100L);
            // Recreates the splash image only when it was dropped by releaseResources; a failure
            // is swallowed and leaves it null.
            if (splashImage == null) {
                splashImage = Image.createImage(176, 220);
                splashGraphics = splashImage.getGraphics();
            }
        } catch (Exception exception) {
        }
        if (1 == 0) {
            this.notifyDestroyed();
        } else {
            gameCanvas = new GameCanvas2(this);
            // state and menuPage are set before refresh, so the new canvas already uses them on
            // its first update.
            gameCanvas.state = 3;
            gameCanvas.menuPage = selectedScreen;
            gameCanvas.refresh();
        }
    }

    /**
     * Releases the canvas and then tells the platform the MIDlet has finished; destroyApp calls
     * this when no game is active.
     */
    final void exitApp() {
        releaseScreen();
        this.notifyDestroyed();
    }

    /**
     * Returns null if the splash image could not be created.
     */
    public final Graphics getSplashGraphics() {
        return splashGraphics;
    }

    public final Image getSplashImage() {
        return splashImage;
    }
}
