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
    public static cMIDlet instance;
    public GameCanvas2 gameCanvas;
    public static boolean restarting;
    public static Player player = null;
    private Image splashImage = null;
    private Graphics splashGraphics = null;
    public ScreenManager optionsScreen = null;
    public MainMenu mainMenuScreen = null;
    public BrainMidlet gameScreen = null;
    public Launcher helpScreen = null;
    public SoundPlayer scoreScreen = null;
    public static boolean destroying = false;

    public cMIDlet() {
        instance = this;
        // The 176x220 offscreen splash buffer. If creation fails, both splash fields stay null.
        try {
            splashImage = Image.createImage(176, 220);
            splashGraphics = splashImage.getGraphics();
        } catch (Exception e) {
        }
        gameCanvas = new GameCanvas2(this);
    }

    public final void startApp() {
        // The first non-null screen in this order is shown. With no screen set, the canvas
        // repaints instead.
        if (optionsScreen != null) {
            optionsScreen.show();
        } else if (mainMenuScreen != null) {
            mainMenuScreen.show();
        } else if (gameScreen != null) {
            gameScreen.show();
        } else if (scoreScreen != null) {
            scoreScreen.show();
        } else if (helpScreen != null) {
            helpScreen.show();
        } else {
            gameCanvas.refresh();
        }
    }

    public final void pauseApp() {
        // Exceptions are swallowed so the lifecycle call always returns.
        try {
            if (gameScreen != null) {
                gameScreen.pause();
            } else if (mainMenuScreen != null) {
                mainMenuScreen.pause();
            } else if (optionsScreen != null) {
                optionsScreen.pause();
            } else if (scoreScreen != null) {
                scoreScreen.hide();
            } else if (helpScreen != null) {
                helpScreen.pause();
            } else {
                gameCanvas.markDisplayLost();
            }
        } catch (Exception exception) {
        }
    }

    public final void destroyApp(boolean bool) {
        try {
            if (gameScreen != null) {
                gameScreen.destroy(bool);
            } else if (mainMenuScreen != null) {
                mainMenuScreen.destroy(bool);
            } else if (scoreScreen != null) {
                scoreScreen.setActive(bool);
            } else if (optionsScreen != null) {
                optionsScreen.setPaused(bool);
            } else if (helpScreen != null) {
                helpScreen.destroy(bool);
            } else {
                // With no screen active, destruction releases the canvas and then calls
                // notifyDestroyed.
                exitApp();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * gameCanvas must be non-null here. References are dropped in two passes, with a gc and a
     * short sleep after each pass.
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
        gameCanvas.textStreams = null;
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
     * Leaves gameCanvas null. Because releaseResources dereferences it, this runs once per canvas,
     * before the next screen is built.
     */
    private final void releaseScreen() {
        releaseResources();
        if (gameCanvas != null) {
            gameCanvas.requestExit();
            gameCanvas = null;
        }
        System.gc();
    }

    public final void showOptions() {
        releaseScreen();
        optionsScreen = new ScreenManager(this);
        optionsScreen.show();
    }

    public final void showMainMenu() {
        releaseScreen();
        mainMenuScreen = new MainMenu(this);
        mainMenuScreen.show();
    }

    public final void showGame() {
        releaseScreen();
        gameScreen = new BrainMidlet(this);
        gameScreen.show();
    }

    public final void showScores() {
        releaseScreen();
        scoreScreen = new SoundPlayer(this);
        scoreScreen.show();
    }

    public final void showHelp() {
        releaseScreen();
        helpScreen = new Launcher(this);
        helpScreen.show();
    }

    public final void returnToLauncher(boolean flag) {
        destroying = true;
        // Remember which screen was running so the menu can select it again.
        int selectedScreen = -1;
        // Every branch that finds a running screen also sets wasPaused.
        if (mainMenuScreen != null) {
            selectedScreen = 0;
            GameCanvas2.wasPaused = true;
        } else if (optionsScreen != null) {
            selectedScreen = 1;
            GameCanvas2.wasPaused = true;
        } else if (gameScreen != null) {
            selectedScreen = 2;
            GameCanvas2.wasPaused = true;
        } else if (helpScreen != null) {
            selectedScreen = 3;
            GameCanvas2.wasPaused = true;
        } else if (scoreScreen != null) {
            selectedScreen = 4;
            GameCanvas2.wasPaused = true;
        }
        // All screens are dropped, so the new canvas below is the only thing driving the display.
        optionsScreen = null;
        mainMenuScreen = null;
        gameScreen = null;
        scoreScreen = null;
        helpScreen = null;
        System.gc();
        try {
            System.gc();
            Thread.sleep(100L);
            // Recreates the splash buffer, which releaseResources cleared.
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
            // The new canvas starts in state 3, with menuPage at the previous screen, or -1 if
            // none was active.
            gameCanvas.state = 3;
            gameCanvas.menuPage = selectedScreen;
            gameCanvas.refresh();
        }
    }

    final void exitApp() {
        // Everything is released before notifyDestroyed.
        releaseScreen();
        this.notifyDestroyed();
    }

    public final Graphics getSplashGraphics() {
        return splashGraphics;
    }

    public final Image getSplashImage() {
        return splashImage;
    }
}
