package MMN;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas: runs the frame loop, renders each frame
 * and tracks the state of the keys.
 */
public final class GameCanvas2 extends Canvas implements Runnable {

    static byte[] sequence;


    static int[] menuLayout = new int[]{0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};


    static int screenId = 0;


    static int lastAlertIndex;


    static int lastPrevIndex;


    static int tickCount = 0;


    static boolean needsRedraw;


    static boolean resumed;


    static SpriteNode[] sprites;


    static Villager[] cells;

    static SpriteNode[] animations;


    static byte stage;


    static byte nextScreen;


    static byte pendingState = -1;


    static int queuedIndex = -1;


    static int selectedItem = -1;


    static int keyIndex = -1;


    static boolean keysChanged = false;


    static int[] itemIds = new int[16];


    static int[] keyTimers = new int[16];


    static boolean timeoutFired;


    static byte seqPos = 0;


    static Graphics screenGraphics = null;


    private long frameStart;


    static byte[] prevKeys;


    /**
     * One byte per key slot: 0 idle, positive = frames held (capped at 126), negative = just
     * released (the held count negated).
     */
    static byte[] keyStates;


    static int lastKeyCode = -9999;


    static boolean paused = false;

    static long now;


    private boolean running = false;


    static long frameNumber = 0L;

    static long frameDelta = 0L;


    private static long lastFrameTime = 0L;


    public static boolean needsResume = false;


    public static long deadline = 0L;


    public static long elapsedMillis = 0L;


    static int lastPressedKey;


    static boolean autoAdvance = false;


    static boolean hasItem = false;


    private static final void checkSequence(int i) {
        if(seqPos == 1) {
            ;
        }
    }


    GameCanvas2() {

        this.prevKeys = new byte[15];
        this.keyStates = new byte[15];
        setScreen(0);
        lastAlertIndex = -1;
        lastPrevIndex = -1;
    }


    public final void hideNotify() {


        this.paused = true;


        this.clearKeys();


        // State 400 is Player.STARTED: only music that was playing is stopped here and resumed in
        // showNotify.
        if(SoundPlayer.players != null && SoundPlayer.players[0] != null && SoundPlayer.players[0].getState() == 400) {
            this.needsResume = true;
            SoundPlayer.queueStop(0);
            SoundPlayer.processQueue();
        }
    }


    public final void showNotify() {


        needsRedraw = true;
        this.paused = false;
        resumed = true;
        // The first frameDelta after showing again excludes the time spent hidden.
        this.lastFrameTime = System.currentTimeMillis();

        if(this.needsResume) {
            SoundPlayer.queueResume(0);
            SoundPlayer.processQueue();
            this.needsResume = false;
        }
    }


    final void stop() {
        screenId = -1;
    }


    public final void run() {
        this.setCommandListener(null);
        this.setFullScreenMode(true);

        running = true;
        while(screenId >= 0) {
            long time = System.currentTimeMillis();
            frameStart = System.currentTimeMillis();

            if(!this.paused) {
                this.repaint();
                this.serviceRepaints();

                // Restart the timer when it is unset or over 2 s stale, so time spent paused or
                // hidden never adds to elapsedMillis.
                if(deadline == 0L || System.currentTimeMillis() - deadline >= 2000L) {
                    deadline = System.currentTimeMillis();
                }

                if(screenId == 8 && stage >= 0 && stage <= 17) {
                    elapsedMillis += System.currentTimeMillis() - deadline;
                    // After 90 s (90000 ms) counted on screen 8 with stage 0..17, switch to screen
                    // 82.
                    if(elapsedMillis >= 90000L) {
                        timeoutFired = false;
                        nextScreen = 82;
                    }

                    deadline = System.currentTimeMillis();
                }
            }

            // hold each frame for at least 66 ms
            long frameTime;
            // Skip the wait if the clock jumped backwards or the frame already ran a second or
            // more.
            if((frameTime = System.currentTimeMillis() - frameStart) < 1000L && frameTime >= 0L) {
                while(System.currentTimeMillis() - frameStart < 66L) {
                    Thread.yield();
                }
            }

            // A frame slower than 500 ms on these screens re-runs showNotify, so the stall is not
            // fed into the next frameDelta.
            if(System.currentTimeMillis() - time >
                    500L && (screenId == 8 || screenId == 6 || screenId == 5 || Villager.dialogText != null || screenId == 17) &&
                    stage != 20) {
                this.showNotify();
            }
        }

        SoundPlayer.stopAll();
        SoundPlayer.setActive(true);
    }

    public final void paint(Graphics graphics) {
        renderFrame(graphics);
    }


    private final void renderFrame(Graphics g) {
        Graphics g2 = g;

        g2.setColor(0);
        g2.fillRect(0, 0, 176, 8);
        // The 176x220 screen keeps an 8-pixel black strip on top; drawing coordinates start below
        // it.
        g2.translate(0, 8);

        if(this.running && !this.paused) {
            now = System.currentTimeMillis();
            frameDelta = now - lastFrameTime;
            lastFrameTime = now;
            ++frameNumber;

            try {
                screenGraphics = g;
                drawCurrentScreen();
            } catch(Exception e) {

                e.printStackTrace();
                // turn any drawing error into a crash
                int fail = 1 / 0;
            }

            this.advanceKeys();
            SoundPlayer.processQueue();

            needsRedraw = false;
            resumed = false;


            // Undo the offset, then repaint both black strips (rows 0..7 and 211..219) over
            // anything drawn there.
            g2.translate(0, -8);
            g2.setClip(0, 0, 176, 220);
            g2.setColor(0);
            g2.fillRect(0, 0, 176, 8);

            g.setColor(0);
            g.fillRect(0, 211, 176, 9);

        }
    }


    protected final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        byte slot = this.keyToSlot(keyCode);

        // A press counts only from idle or released; key repeat events on a held key are ignored.
        if(this.keyStates[slot] <= 0) {

            if(this.keyStates[slot] < 0) {
                this.keyStates[slot] = 0;
            }

            if(this.keyStates[slot] < 126) {
                ++this.keyStates[slot];
                return;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        byte slot = this.keyToSlot(keyCode);

        if(this.keyStates[slot] > 0) {

            // A count of 1 means the key went down and up within one frame; it is still recorded
            // as pressed.
            if(this.keyStates[slot] == 1) {
                this.lastPressedKey = slot;
            }

            this.keyStates[slot] *= -1;
        }
    }

    /**
     * Returns a slot in 0..14; unmapped codes share slot 0. Codes 1..5 are matched by absolute
     * value and also set hasItem.
     */
    private final byte keyToSlot(int keyCode) {
        hasItem = false;

        if(keyCode == -7) {
            return 13;
        } else if(keyCode == -6) {
            return 14;
        } else if(keyCode == 53) {
            return 5;
        } else {
            switch(Math.abs(keyCode)) {
                case 1:
                    hasItem = true;
                    return 1;
                case 2:
                    hasItem = true;
                    return 2;
                case 3:
                    hasItem = true;
                    return 3;
                case 4:
                    hasItem = true;
                    return 4;
                case 5:
                    hasItem = true;
                    return 5;
                case 35:
                    return 12;
                case 42:
                    return 11;
                case 48:
                    return 6;
                case 49:
                    return 7;
                case 50:
                    return 1;
                case 51:
                    return 8;
                case 52:
                    return 3;
                case 54:
                    return 4;
                case 55:
                    return 9;
                case 56:
                    return 2;
                case 57:
                    return 10;
                default:
                    return 0;
            }
        }
    }


    private final void advanceKeys() {

        // Runs once per frame after the screen has drawn, so screen code sees this frame's values
        // in keyStates and last frame's in prevKeys.
        for(int i = 0; i < 15; ++i) {
            this.prevKeys[i] = this.keyStates[i];
            // Slot 5 raises autoAdvance on the first frame of a press (1) or on a release after
            // one frame (-1).
            if(i == 5) {
                autoAdvance = false;
                if(this.keyStates[i] == 1 || this.keyStates[i] == -1) {
                    autoAdvance = true;
                }
            }

            if(this.keyStates[i] != 0) {
                if(this.keyStates[i] < 0) {
                    this.keyStates[i] = 0;
                } else if(this.keyStates[i] < 126) {
                    ++this.keyStates[i];
                    // Soft-key slots 13 and 14 are negated right after counting, so they read as
                    // released one frame after the press, e.g. 1, then -2, then 0.
                    if(i >= 13) {
                        this.keyStates[i] *= -1;
                    }
                }
            }
        }

    }

    private final void clearKeys() {
        for(int i = 0; i < 15; ++i) {
            this.prevKeys[i] = 0;
            this.keyStates[i] = 0;
        }
    }


    private static final void drawCursor(Graphics g, int x, int y) {
        animations[17].sheet.drawFrameAt(g, 86, 0, x, y, 0, 0, 0);
        SpriteNode node;
        (node = sprites[0]).x = x << 8;
        node.y = y << 8;
        node.sheet.setPalette(cells[0].flags[15]);
        node.paint(g);
        node.advance();
        if(node.isFinished()) {
            // sequence[0] is the cursor; sequence ids start at sequence[1]. With a length of 4,
            // the cursor cycles 0,1,2 and picks ids from entries 1,2,3.
            sequence[0] = (byte)(sequence[0] + 1);
            sequence[0] = (byte)(sequence[0] % (sequence.length - 1));
            node.setSequence(sequence[sequence[0] + 1]);
        }

    }
}
