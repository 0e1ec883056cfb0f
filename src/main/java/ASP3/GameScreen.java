package ASP3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends Canvas implements Runnable {
    // lifecycle
    static boolean running;
    static boolean paused;
    static boolean pauseRequested;
    static int introTimer;
    static int gameMode;
    // set once the race is over
    static boolean ready;
    static boolean dotFlag;
    static boolean bossActive;
    static long flagBits;
    static int blinkCounter;
    static int lockTimer;
    static int fadeTimer;
    // input: 1 in the press frame, positive while held, negative in the release frame
    static byte[] keyState = new byte[6];
    // units
    static Car player = new Car(0);
    static Car bossAlarm = new Car(1);
    static Car auxPlayer = new Car(2);
    static Car lowHealthAlarm = new Car(3);
    static Car ballSprite = new Car(6);
    static Car fourthPanel = new Car(7);
    static Car[] bankMaps = { new Car(4), new Car(4) };
    // track
    static int laneCount;
    static byte laneCount2;
    static int layerWidth;
    static int layerOffset;
    static int layerMask;
    static int forwardLaneCount;
    static int paletteCount2;
    static int spriteCount;
    static int levelThreshold;
    static short[] flagTable;
    static byte[] segmentTypes;
    static byte[] objectFlags;
    static byte[] objectX;
    static byte[] objectY;
    static short[][] pathSegments;
    static short[] itemValues;
    static byte[] itemTypes;
    static int[] triggerRepeats;
    static int[][] triggerTargets;
    static int[][] triggerPoints;
    static int[] heightTable;
    static int chaserFuelFactor;
    static int[] difficultyLevels;
    static int cellCount;
    // race and traffic
    static boolean autoFire;
    static boolean mapFlag;
    static int scrollX;
    static int spawnTimer;
    static int raceClock;
    static int carHeadingBase;
    static int carPosBase;
    // rendering
    static Graphics graphics;
    static int cameraDistance;
    static int horizonY;
    static int[] boardOffsets;
    static int[] boardFlags;
    static int[] boardAnchors;
    static int[] boardCounts;
    static int[] boardLevels;
    static int[] boardKinds;
    static SpriteSheet[] sprites;
    static int lightB;
    static int lightD;
    static int colorPanelEdge;
    static int[] pathSteps;
    static int[] pathLengths;
    static int roadWidthOffset;
    // HUD and events
    static int dirtyFlags;
    static int energy2;
    static int coins;
    static int[] scoreBuckets;
    static int progress;
    static int barLimit;

    GameScreen() {
    }

    public final void run() {
        running = true;
        while (running) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        graphics = g;
    }

    static final void stop() {
        running = false;
    }

    static final void initLevel() {
    }

    static final void setStateWithDelay(int state, int delay) {
    }

    static final void drawScaled(int sprite, int scale, int x, int y, int mirror) {
    }

    // Fills a triangle in the current colour.
    static final void fillTriangle2(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final void shiftImagePixels(Image image, int[] rgb, int offset, int scan, int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scan, x, y, width, height);
    }

    static final void startTimedMove(int duration, int dx, int dy, int strength) {
    }

    static final void startFade(int fade) {
    }

    static final void drawEffects(int x, int y) {
    }

    static final void queueEffect(int id, boolean flag) {
    }

    static final void triggerEvent(int event) {
    }

    static final void onUnitHit(Car unit, int action) {
    }

    static final void activateShield() {
    }
}
