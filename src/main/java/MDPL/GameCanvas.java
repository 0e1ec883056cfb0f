/*
 * Implements the shared state and helper routines of a pool game canvas, almost all of it in
 * static fields. Physics contacts reach onCollision, which records each hitter/target pair in a
 * bounded list and updates per-shot bit masks of touched, contacted and potted balls;
 * nextCollision later walks that list in order. The start routines reset these statics before
 * play, and releaseGame stops sprites and sounds and releases images afterwards. Replays work in
 * three steps: beginReplay saves the starting positions of all 16 balls, recordReplay appends one
 * frame of byte deltas, and playReplay adds those deltas back in the same layout. drawPatternLine
 * draws multi-coloured dashed lines with an 8.8 fixed-point stepper.
 */
package MDPL;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int screenState;
    private static int[] workBuffer;
    /**
     * Room for 14 volume controls.
     */
    private VolumeControl[] volumeControls = new VolumeControl[14];
    private static Sprite cursorSprite;
    private static Image[] cachedImages = {null, null};
    private static byte loadStep = 0;
    static int menuIndex;
    static int viewHeight;
    static int viewWidth;
    static int[] palette;
    static Body objectList = null;
    static Sprite pointerSprite;
    static Body cueBody;
    static Body spareBody = null;
    static int inputKey;
    static int[] keyBuffer = null;
    static int frameCount;
    static int timer;
    static int randomSeed;
    static int loadProgress;
    static int messageCount;
    static boolean ballsAssigned;
    /**
     * Bit masks of ball numbers, four slots per player at index (player << 2) + slot; onCollision
     * tests slot 0 of the current player when a ball is potted.
     */
    static int[] playerMasks = new int[8];
    static int[] roundScores = new int[2];
    static Body[] currentCollision;
    static int targetKind;
    static int hitterKind;
    static int hitterNumber;
    static int targetNumber;
    int[] keyStates = new int[8];
    int sleepTime;
    static int stopCounter;
    static int[] scoreTable;
    static int[][] highScores = new int[5][2];
    static boolean paused;
    static Body cueBall;
    static int frameDelay;
    static int gameMode;
    static int cursor;
    /**
     * Sixty entries of five objects each, counted by eventCount.
     */
    static Object[][] eventQueue = new Object[60][5];
    static int eventCount;
    static int flags;
    static boolean[] playerReady = new boolean[2];
    static int breakCount;
    static byte phase;
    static int subState;
    static int matchType;
    static int gameState;
    static int levelIndex;
    static boolean shotActive;
    static byte shotPhase;
    static boolean initialized;
    static boolean showAimLine;
    static boolean showGhostBall;
    static boolean showPath;
    static int dragX;
    static int dragY;
    static boolean soundEnabled;
    /**
     * Direction in 14-bit fixed point; startFrame sets it to (0, 16384), one unit along y.
     */
    static int[] aimDirection = vector(0, 0);
    /**
     * 131072 is 8 << 14; startFrame and releaseGame both restore this value.
     */
    static int shotPower = 131072;
    static Body cueObject;
    static Body table;
    static String[] texts = new String[40];
    static Sprite cueSprite;
    static Sprite[] nameSprites;
    static Sprite[] scoreSprites;
    static Sprite[] portraits = new Sprite[9];
    static Sprite[] markerSprites;
    static Sprite[] messageLines = new Sprite[12];
    static int messageLineCount;
    /**
     * Up to 75 hitter/target pairs for the current shot: addCollision fills from collisionCount
     * and nextCollision reads from collisionIndex.
     */
    static Body[][] collisions = new Body[75][2];
    static int collisionCount;
    static int collisionIndex;
    static int difficulty;
    static int playerScore;
    static int opponentScore;
    static int hintCount;
    static boolean hintUsed;
    static boolean playerFinished;
    static boolean opponentFinished;
    static int opponentPool = 7;
    static int speechId;
    static boolean cueMoving;
    static int[] selection = new int[2];
    static int currentPlayer;
    static int otherPlayer;
    static boolean tutorial;
    static boolean quickMatch;
    static boolean keepTable;
    static boolean cueInHand;
    static boolean foulCalled;
    static boolean breakShot;
    static boolean showIntro;
    static int[][] playerStats = new int[2][4];
    static int shotScore;
    static boolean touchedPotted;
    static boolean contactPotted;
    static int contactMask;
    static int touchedMask;
    static int hintTimer;
    static int pottedCount;
    static int[] characters = new int[2];
    /**
     * Two shorts per ball for 16 balls: x at even indices and y at odd ones, with y negated from
     * physics space. replayStart keeps the starting snapshot and replayPositions is the running
     * position.
     */
    static short[] replayStart = new short[32];
    static short[] replayPositions = new short[32];
    /**
     * Each frame takes 32 bytes, so 160 bytes hold five frames of deltas.
     */
    static byte[] replayDeltas = new byte[160];
    static int predictSteps;
    static int recordFrame;
    static int playFrame;
    static int predictBudget;
    static Body[] balls = new Body[16];
    static Sprite overlaySprite;
    static boolean overlayShown;
    static int round;
    /**
     * currentPlayer is still 0 when this runs, so the initial value is 60; startFrame and
     * startLevel set it to 0 unless the table is kept.
     */
    static int tableX = 60 - currentPlayer * 60;
    static int tableY = 8;
    static int hudMode;
    static boolean shotTaken;
    static boolean[] playerFouls = new boolean[2];
    /**
     * Column 4 of each level row packs an intro flag in bit 0 and the opponent index in the higher
     * bits; column 2 gives the gameState used when there is no intro.
     */
    static int[][] levels = new int[3][7];
    static Random random;

    // Scrolls the message lines up by one and puts the given text in the first line.
    private static final void pushMessage(int textId) {
        // Works from the bottom line upward so each line reads its predecessor before that
        // predecessor is overwritten; the text index comes from the predecessor sprite's state,
        // and the old bottom line is lost.
        for (int line = messageLineCount - 1; line > 0; line--) {
            setText(messageLines[line], texts[messageLines[line - 1].state]);
        }
        // Runs even when messageLineCount is 0 or 1, so the first line always gets the new text.
        setText(messageLines[0], getText(textId));
    }

    /**
     * Returns -1 when the negative key is down, otherwise 1 when the positive key is down,
     * otherwise 0; if both keys are held, the negative key wins.
     */
    private final int axis(int negativeKey, int positiveKey) {
        if (isKeyDown(negativeKey)) {
            return -1;
        }
        if (isKeyDown(positiveKey)) {
            return 1;
        }
        return 0;
    }

    // Draws a line pixel by pixel; the pattern holds pairs of (segment length, color).
    public static final void drawPatternLine(Graphics graphics, int x1, int y1, int x2, int y2, int[] pattern, boolean scaled) {
        // Unit direction of the whole line in 14-bit fixed point. In scaled mode it is rescaled to
        // each segment's length to find where that segment ends.
        int[] direction = copyVector(vector(x2 - x1 << 14, y2 - y1 << 14));
        normalize(direction);
        // Swaps the deltas so major is always the longer axis; steep marks lines that step along
        // y.
        int steep = 0;
        int minor = y2 - y1;
        int major = x2 - x1;
        if (Math.abs(minor) > Math.abs(major)) {
            int swap = minor;
            minor = major;
            major = swap;
            steep = 1;
        }
        int extra = 0;
        int slope;
        if (major == 0) {
            slope = 0;
        } else {
            // Minor-axis change per major step in 8.8 fixed point, always within -256..256. For
            // example, (0,0) to (10,3) gives major 10, minor 3 and slope 768/10 = 76, about 0.3
            // pixel per step.
            slope = (minor << 8) / major;
        }
        // slope >> 8 is 0 only for slopes 0..255, and negative slopes shift to -1. So abs(slope >>
        // 8) + extra is 1 for every possible slope, and run counts pixels along the major axis.
        if (slope >> 8 == 0) {
            extra = 1;
        }
        int run = 0;
        int segment = 0;
        int drawn = 0;
        // The pattern is a flat list of (length, colour) pairs, and drawing starts with the colour
        // of the first pair.
        graphics.setColor(pattern[segment + 1]);
        int[] step = copyVector(direction);
        if (steep != 0) {
            if (major > 0) {
                int end = major + y1;
                int segmentLength;
                // A length of 0 in the pattern means Math.abs(end), the absolute end coordinate,
                // is used as the run length; the same rule is applied at every segment change.
                if (pattern[segment] == 0) {
                    segmentLength = Math.abs(end);
                } else {
                    segmentLength = pattern[segment];
                }
                // In scaled mode the segment limit is the major component of this scaled step,
                // shifted down by 14. If it is zero or points backward, it is forced to one pixel
                // forward (16384 = 1 << 14) so a segment can never be empty.
                scaleVector(step, segmentLength << 14);
                if (step[1] >> 14 <= 0) {
                    step[0] = 0;
                    step[1] = 16384;
                }
                // Minor-axis position in 8.8 fixed point; the extra 128 is half a pixel, so >> 8
                // rounds to the nearest pixel.
                int pos = 128 + (x1 << 8);
                // The loop is inclusive, so a line covers major + 1 pixels.
                for (; y1 <= end; y1++) {
                    if (scaled) {
                        if (run >= step[1] >> 14) {
                            run = 0;
                            segment += 2;
                            step[0] = direction[0];
                            step[1] = direction[1];
                            // In scaled mode the line ends once the pattern runs out of pairs.
                            if (segment + 2 > pattern.length) {
                                return;
                            }
                            if (pattern[segment] == 0) {
                                segmentLength = Math.abs(end);
                            } else {
                                segmentLength = pattern[segment];
                            }
                            scaleVector(step, segmentLength << 14);
                            if (step[1] >> 14 <= 0) {
                                step[0] = 0;
                                step[1] = 16384;
                            }
                            graphics.setColor(pattern[segment + 1]);
                        }
                    } else if (run >= segmentLength) {
                        run = 0;
                        segment += 2;
                        // In unscaled mode the pattern wraps back to the first pair and repeats.
                        if (segment + 2 > pattern.length) {
                            segment = 0;
                        }
                        if (pattern[segment] == 0) {
                            segmentLength = Math.abs(end);
                        } else {
                            segmentLength = pattern[segment];
                        }
                        graphics.setColor(pattern[segment + 1]);
                    }
                    // A zero-length drawLine plots a single pixel.
                    graphics.drawLine(pos >> 8, y1, pos >> 8, y1);
                    pos += slope;
                    run += Math.abs(slope >> 8) + extra;
                }
                return;
            }
            // This branch handles steep lines that go upward: y decreases, so the loop counts down
            // and the minor position moves by -slope.
            int end = major + y1;
            int segmentLength;
            if (pattern[segment] == 0) {
                segmentLength = Math.abs(end);
            } else {
                segmentLength = pattern[segment];
            }
            scaleVector(step, segmentLength << 14);
            // Mirror of the downward case: a non-negative limit is forced to one pixel in the
            // negative direction.
            if (step[1] >> 14 >= 0) {
                step[0] = 0;
                step[1] = -16384;
            }
            int pos = 128 + (x1 << 8);
            for (; y1 >= end; y1--) {
                if (scaled) {
                    if (run >= Math.abs(step[1] >> 14)) {
                        run = 0;
                        segment += 2;
                        step[0] = direction[0];
                        step[1] = direction[1];
                        if (segment + 2 > pattern.length) {
                            return;
                        }
                        if (pattern[segment] == 0) {
                            segmentLength = Math.abs(end);
                        } else {
                            segmentLength = pattern[segment];
                        }
                        scaleVector(step, segmentLength << 14);
                        if (step[1] >> 14 >= 0) {
                            step[0] = 0;
                            step[1] = -16384;
                        }
                        graphics.setColor(pattern[segment + 1]);
                    }
                } else if (run >= segmentLength) {
                    run = 0;
                    segment += 2;
                    if (segment + 2 > pattern.length) {
                        segment = 0;
                    }
                    if (pattern[segment] == 0) {
                        segmentLength = Math.abs(end);
                    } else {
                        segmentLength = pattern[segment];
                    }
                    graphics.setColor(pattern[segment + 1]);
                }
                graphics.drawLine(pos >> 8, y1, pos >> 8, y1);
                pos -= slope;
                run += Math.abs(slope >> 8) + extra;
            }
            return;
        }
        // These branches handle shallow lines; they step along x and compare against the x
        // component of the scaled step.
        if (major > 0) {
            int end = major + x1;
            int segmentLength;
            if (pattern[segment] == 0) {
                segmentLength = Math.abs(end);
            } else {
                segmentLength = pattern[segment];
            }
            scaleVector(step, segmentLength << 14);
            if (step[0] >> 14 <= 0) {
                step[0] = 16384;
                step[1] = 0;
            }
            int pos = 128 + (y1 << 8);
            for (; x1 <= end; x1++) {
                if (scaled) {
                    if (run >= step[0] >> 14) {
                        run = 0;
                        segment += 2;
                        step[0] = direction[0];
                        step[1] = direction[1];
                        if (segment + 2 > pattern.length) {
                            return;
                        }
                        if (pattern[segment] == 0) {
                            segmentLength = Math.abs(end);
                        } else {
                            segmentLength = pattern[segment];
                        }
                        scaleVector(step, segmentLength << 14);
                        if (step[0] >> 14 <= 0) {
                            step[0] = 16384;
                            step[1] = 0;
                        }
                        graphics.setColor(pattern[segment + 1]);
                    }
                } else if (run >= segmentLength) {
                    run = 0;
                    segment += 2;
                    if (segment + 2 > pattern.length) {
                        segment = 0;
                    }
                    if (pattern[segment] == 0) {
                        segmentLength = Math.abs(end);
                    } else {
                        segmentLength = pattern[segment];
                    }
                    graphics.setColor(pattern[segment + 1]);
                }
                graphics.drawLine(x1, pos >> 8, x1, pos >> 8);
                pos += slope;
                run += Math.abs(slope >> 8) + extra;
            }
            return;
        }
        // This branch handles shallow lines drawn right to left, and also a zero-length line,
        // which plots one pixel at x1.
        int end = major + x1;
        int segmentLength;
        if (pattern[segment] == 0) {
            segmentLength = Math.abs(end);
        } else {
            segmentLength = pattern[segment];
        }
        scaleVector(step, segmentLength << 14);
        if (step[0] >> 14 >= 0) {
            step[0] = -16384;
            step[1] = 0;
        }
        int pos = 128 + (y1 << 8);
        for (; x1 >= end; x1--) {
            if (scaled) {
                if (run >= Math.abs(step[0] >> 14)) {
                    run = 0;
                    segment += 2;
                    step[0] = direction[0];
                    step[1] = direction[1];
                    if (segment + 2 > pattern.length) {
                        return;
                    }
                    if (pattern[segment] == 0) {
                        segmentLength = Math.abs(end);
                    } else {
                        segmentLength = pattern[segment];
                    }
                    scaleVector(step, segmentLength << 14);
                    if (step[0] >> 14 >= 0) {
                        step[0] = -16384;
                        step[1] = 0;
                    }
                    graphics.setColor(pattern[segment + 1]);
                }
            } else if (run >= segmentLength) {
                run = 0;
                segment += 2;
                if (segment + 2 > pattern.length) {
                    segment = 0;
                }
                if (pattern[segment] == 0) {
                    segmentLength = Math.abs(end);
                } else {
                    segmentLength = pattern[segment];
                }
                graphics.setColor(pattern[segment + 1]);
            }
            graphics.drawLine(x1, pos >> 8, x1, pos >> 8);
            pos -= slope;
            run += Math.abs(slope >> 8) + extra;
        }
    }

    /**
     * Loads the next recorded pair into the hitter/target kind and number fields and advances the
     * read index. Once the list is used up, it sets numbers to -1, kinds to 0 and currentCollision
     * to null, so a caller can loop until currentCollision is null.
     */
    private static final void nextCollision() {
        if (collisionIndex >= collisionCount) {
            hitterNumber = -1;
            targetNumber = -1;
            targetKind = 0;
            hitterKind = 0;
            currentCollision = null;
            return;
        }
        targetKind = collisions[collisionIndex][1].kind;
        hitterKind = collisions[collisionIndex][0].kind;
        hitterNumber = collisions[collisionIndex][0].number;
        targetNumber = collisions[collisionIndex][1].number;
        currentCollision = collisions[collisionIndex++];
    }

    /**
     * Moves to the other of the two players and stores the one just left in otherPlayer. For
     * players 0 and 1 this gives the same result as previousPlayer: 0 becomes 1 and 1 becomes 0.
     */
    private static final void nextPlayer() {
        otherPlayer = currentPlayer;
        if (++currentPlayer > 1) {
            currentPlayer = 0;
        }
    }

    private static final void previousPlayer() {
        otherPlayer = currentPlayer;
        if (--currentPlayer < 0) {
            currentPlayer = 1;
        }
    }

    /**
     * Every contact is recorded before any other check, so bodies without physics still show up in
     * the collision list; only bodies with physics update the shot masks.
     */
    static final void onCollision(Body hitter, Body target) {
        addCollision(hitter, target);
        if (hitter.physics == null) {
            return;
        }
        switch (target.kind) {
            case 1:
                {
                    int first = hitter.number;
                    int second = target.number;
                    // Spreads the touched mark along a chain of contacts. If ball 3 is marked and
                    // hits ball 5, bit 5 is set; if ball 3 is unmarked but ball 5 is marked, bit 3
                    // is set instead.
                    int bit = touchedMask >> first & 1;
                    if (bit != 0) {
                        touchedMask |= bit << second;
                    } else {
                        int otherBit = touchedMask >> second & 1;
                        if (otherBit != 0) {
                            touchedMask |= otherBit << first;
                        }
                    }
                    // Ball number 0 is never put in contactMask; contactMask collects only
                    // contacts between two nonzero numbers.
                    if (first != 0 && second != 0) {
                        contactMask |= 1 << second;
                        contactMask |= 1 << first;
                    }
                    break;
                }
            case 2:
                {
                    int number = hitter.number;
                    // Outside gameState 2, only balls whose bit is in slot 0 of the current
                    // player's mask count as potted.
                    if (gameState != 2 && (playerMasks[(currentPlayer << 2) + 0] & 1 << number) == 0) {
                        break;
                    }
                    pottedCount++;
                    // touchedPotted and contactPotted record whether a potted nonzero ball had
                    // been touched, or had taken part in a contact, during this shot.
                    if (number != 0 && (touchedMask & 1 << number) != 0) {
                        touchedPotted = true;
                    }
                    if (number != 0 && (contactMask & 1 << number) != 0) {
                        contactPotted = true;
                    }
                    break;
                }
            case 8:
            case 16:
            case 32:
            case 64:
                {
                    int number = hitter.number;
                    // Contact with any of these four kinds marks the hitter as touched;
                    // onCollision's kind-1 case later passes that mark on to the balls it meets.
                    touchedMask |= 1 << number;
                    break;
                }
            default:
                break;
        }
        // Sounds are chosen in a separate switch so the mask updates above always run, whether
        // sound is on or off.
        if (!soundEnabled) {
            return;
        }
        switch (target.kind) {
            case 1:
                Main.canvas.playSound(9, false, 1);
                break;
            case 2:
                Main.canvas.playSound(6, true, 1);
                break;
            case 128:
                Main.canvas.playSound(8, true, 1);
                break;
            case 256:
                Main.canvas.playSound(8, true, 1);
                break;
            default:
                break;
        }
    }

    private static final void addCollision(Body hitter, Body target) {
        // Once 75 pairs are stored, later contacts in the shot are dropped with only a warning.
        if (collisionCount >= 75) {
            System.err.println("WARNING: Cannot add to collision list: full.");
            return;
        }
        // skip a pair that repeats the last one
        if (collisionCount > 0 && hitter == collisions[collisionCount - 1][0] && target == collisions[collisionCount - 1][1]) {
            return;
        }
        collisions[collisionCount][0] = hitter;
        collisions[collisionCount][1] = target;
        collisionCount++;
    }

    /**
     * The masks are only ever ORed into, so this must run before each shot or marks carry over
     * from the previous one.
     */
    private static final void resetShotStats() {
        shotScore = 0;
        touchedPotted = false;
        contactPotted = false;
        contactMask = 0;
        touchedMask = 0;
        pottedCount = 0;
    }

    /**
     * Prepares the table for a new frame.
     */
    private static final void startFrame() {
        // keepTable is used once: when set, the bodies, round, player and table offset are kept,
        // and the flag is cleared so the next call resets them.
        if (!keepTable) {
            round = 1;
            currentPlayer = 0;
            tableX = 0;
            for (Body body = objectList; body != null; body = body.next) {
                body.reset();
            }
        } else {
            keepTable = false;
        }
        clearFrame();
        playerFouls[0] = false;
        playerFouls[1] = false;
        shotTaken = false;
        roundScores[0] = 0;
        roundScores[1] = 0;
        breakShot = false;
        cueInHand = false;
        foulCalled = false;
        // Phase 56 is set by startTraining; in that phase the aids and hint counters it chose
        // survive into the frame.
        if (phase != 56) {
            showAimLine = false;
            showPath = false;
            showGhostBall = false;
            hintUsed = false;
            hintCount = 0;
            hintTimer = 0;
        }
        for (int i = 0; i < 4; i++) {
            playerStats[0][i] = 0;
            playerStats[1][i] = 0;
        }
        rackBalls();
        portraits[characters[0]].setState(0);
        portraits[characters[1]].setState(0);
        shotPower = 131072;
        setVector(aimDirection, 0, 16384);
        resetCue(0);
        resetAim();
        shotPhase = 0;
        resetShotStats();
        // The score sprites are placed from tableX; with tableX 0 they land at x -54 and 157.
        scoreSprites[0].setPosition(tableX - 60 + 6, 186);
        scoreSprites[1].setPosition(tableX + 157, 186);
        nameSprites[0].setPosition(50, 40);
        nameSprites[1].setPosition(120, 40);
        scoreSprites[0].frame = 0;
        scoreSprites[1].frame = 0;
        portraits[characters[0]].visible = true;
        portraits[characters[1]].visible = true;
        shotActive = false;
        cueMoving = false;
        dragX = 0;
        dragY = 0;
        updateHud(true, true, true, false);
    }

    /**
     * Sets up a training session whose aids depend on difficulty.
     */
    private static final void startTraining() {
        clearFrame();
        // Difficulty 0 shows both the aim line and the ghost ball, difficulty 1 shows only the
        // ghost ball, and 2 or higher shows neither.
        showAimLine = difficulty < 1;
        showGhostBall = difficulty < 2;
        // Difficulties 0–1 give 3 hints, 2–3 give 9 and 4 gives 2; any other value leaves
        // hintCount as it was.
        switch (difficulty) {
            case 0:
            case 1:
                hintCount = 3;
                break;
            case 2:
            case 3:
                hintCount = 9;
                break;
            case 4:
                hintCount = 2;
                break;
            default:
                break;
        }
        playerScore = 0;
        opponentScore = 0;
        tutorial = true;
        gameState = 21;
        subState = 5;
        // Phase 56 tells a later startFrame to keep these aid and hint settings.
        phase = 56;
        selection[0] = -1;
        selection[1] = 0;
        currentPlayer = 0;
        otherPlayer = 1;
        playerFinished = false;
        opponentFinished = false;
        shotActive = false;
        dragX = 0;
        dragY = 0;
    }

    /**
     * Sets up a quick match and loads characters.
     */
    private static final void startMatch(boolean randomOpponent) {
        clearFrame();
        subState = 0;
        gameState = 0;
        if (matchType != 2) {
            breakCount = 0;
        }
        quickMatch = true;
        // currentPlayer is 1 while the first character is loaded and 0 for the random one;
        // afterwards both paths end with player 0 to move and player 1 as the other.
        currentPlayer = 1;
        int character = countOf(opponentPool) - 1;
        selection[1] = 0;
        loadCharacter(character);
        int count = countOf(opponentPool);
        if (randomOpponent) {
            currentPlayer = 0;
            // any character other than the one just loaded
            int opponent = (character + randomInt(count - 1) + 1) % count;
            selection[0] = -1;
            loadCharacter(opponent);
        } else {
            int opponent = characters[0];
        }
        currentPlayer = 0;
        otherPlayer = 1;
        hudMode = 4;
        shotActive = false;
        dragX = 0;
        dragY = 0;
    }

    /**
     * Sets up the next level and its opponent.
     */
    private static final void startLevel() {
        if (!keepTable) {
            round = 1;
            currentPlayer = 0;
            tableX = 0;
            for (Body body = objectList; body != null; body = body.next) {
                body.reset();
            }
        } else {
            keepTable = false;
        }
        clearFrame();
        // Unpacks the level's packed value. For example, 5 means an intro (bit 0 set) and opponent
        // index 2.
        int withIntro = (levels[levelIndex][4] & 1) != 0 ? 1 : 0;
        int opponent = levels[levelIndex][4] >> 1;
        // The previous opponent's portrait is stopped before characters[1] is replaced.
        if (portraits[characters[1]] != null) {
            portraits[characters[1]].stop();
        }
        characters[1] = opponent;
        // The opponent index skips the player's own character. With characters[0] = 2, an index of
        // 2 becomes 3, while an index of 1 stays 1.
        if (opponent >= characters[0]) {
            characters[1]++;
        }
        currentPlayer = 1;
        otherPlayer = 0;
        loadCharacter(characters[1]);
        // With an intro, play enters gameState 3 with a speech chosen by character. Without one,
        // it goes straight to the level's own gameState and clears the round scores.
        if (withIntro != 0) {
            currentPlayer = 0;
            otherPlayer = 1;
            speechId = 6 + characters[1];
            gameState = 3;
            showIntro = true;
            hudMode = 63;
        } else {
            subState = 1;
            gameState = levels[levelIndex][2];
            roundScores[0] = 0;
            roundScores[1] = 0;
            hudMode = 60;
        }
        shotActive = false;
        dragX = 0;
        dragY = 0;
    }

    /**
     * Every sprite group is null-checked, so this can run even when only part of the assets were
     * created.
     */
    private static final void releaseGame() {
        Main.canvas.stopSounds();
        if (scoreSprites != null) {
            if (scoreSprites[0] != null) {
                scoreSprites[0].stop();
            }
            if (scoreSprites[1] != null) {
                scoreSprites[1].stop();
            }
        }
        if (cueObject != null && cueObject.sprite != null) {
            cueObject.sprite.stop();
            // Cue sprites are hidden only while the overlay is shown; otherwise they are only
            // stopped.
            if (overlayShown) {
                cueObject.sprite.visible = false;
            }
        }
        if (cueSprite != null) {
            cueSprite.stop();
            if (overlayShown) {
                cueSprite.visible = false;
            }
        }
        releaseTexts();
        if (markerSprites != null) {
            if (markerSprites[0] != null) {
                markerSprites[0].stop();
            }
            if (markerSprites[1] != null) {
                markerSprites[1].stop();
            }
        }
        if (portraits != null) {
            for (int i = 0; i < portraits.length; i++) {
                if (portraits[i] != null) {
                    portraits[i].stop();
                }
            }
        }
        if (overlayShown) {
            if (overlaySprite != null) {
                overlaySprite.stop();
            }
            overlayShown = false;
        }
        // Images are released only after every sprite has been stopped.
        releaseImages();
        shotPower = 131072;
        initialized = false;
        dragX = 0;
        dragY = 0;
    }

    // Runs the simulation ahead; predictSteps becomes -1 unless the first contact is of kind 1.
    private static final void predictShot() {
        predictSteps = 0;
        predictBudget = 50;
        int found = 0;
        do {
            predictBudget = Body.simulate(Body.world, predictBudget, false);
            if (predictBudget >= 0) {
                if (Body.lastHit != null && Body.lastHit.kind == 1) {
                    found = 1;
                    break;
                }
            } else {
                predictBudget = 50;
                predictSteps++;
            }
        } while (table.physics.isMoving());
        // The result is the number of full batches before the first kind-1 contact, or -1 if the
        // table stopped without one.
        if (Body.lastHit != null && Body.lastHit.kind != 1 || found == 0) {
            predictSteps = -1;
        }
    }

    private static final void drawBallNumbers(Graphics graphics) {
        // Bodies after the table are walked until the first one numbered above 15; removed balls
        // are skipped.
        for (Body ball = table.next; ball != null && ball.number <= 15; ball = ball.next) {
            if (!ball.removed) {
                GameCanvas canvas = Main.canvas;
                // Each number is drawn 3 pixels above the ball sprite's position.
                drawSmallText(graphics, Integer.toString(ball.number), ball.sprite.x, ball.sprite.y - 3, 0);
            }
        }
    }

    private static final void drawSwatch(Graphics graphics, int x, int y, int color) {
        // The clip is one pixel wider and taller than the fill because drawRect's outline reaches
        // x + 14 and y + 10. The clip stays set after the call.
        graphics.setClip(x, y, 15, 11);
        graphics.setColor(color);
        graphics.fillRect(x, y, 14, 10);
        graphics.setColor(3355545);
        graphics.drawRect(x, y, 14, 10);
    }

    // Stores the per-frame position change of every ball as byte deltas.
    private static final void recordReplay() {
        // Frame n starts at byte n * 32; each ball writes an x delta and then a y delta, in ball
        // index order.
        int offset = recordFrame++ << 5;
        int index = 0;
        for (int ballIndex = 0; ballIndex < 16; ballIndex++) {
            Body ball = balls[ballIndex];
            short x = (short) (ball.physics.x >> 14);
            // Physics y is negated so stored y grows downward, the same direction as screen y.
            short y = (short) -(ball.physics.y >> 14);
            // Each delta is relative to the position stored for the previous frame, so beginReplay
            // must seed replayPositions first. A change outside -128..127 does not fit the byte
            // cast.
            replayDeltas[offset++] = (byte) (x - replayPositions[index]);
            replayDeltas[offset++] = (byte) (y - replayPositions[index + 1]);
            replayPositions[index++] = x;
            replayPositions[index++] = y;
        }
    }

    private static final void playReplay() {
        // Reads frames in the same 32-byte layout recordReplay writes, rebuilding each position by
        // adding the delta to the running value.
        int offset = playFrame++ << 5;
        int index = 0;
        for (int ballIndex = 0; ballIndex < 16; ballIndex++) {
            Body ball = balls[ballIndex];
            byte dx = replayDeltas[offset++];
            byte dy = replayDeltas[offset++];
            short x = replayPositions[index++] += dx;
            short y = replayPositions[index++] += dy;
            // Replay coordinates are table-relative; the table offset turns them into screen
            // positions.
            ball.sprite.setPosition(x + tableX, y + tableY);
            // A ball is checked when it did not move this frame or its sprite is in state 0.
            // Moving balls are switched to state 0.
            if (dx == 0 && dy == 0 || ball.sprite.state == 0) {
                // Once the replayed position matches the final physics position, a settled ball
                // that is still in play is synced once and settled. A ball that is not settled or
                // has been removed, with its sprite in state 0, gets state 2, or a random state
                // 2–5 if its number is above 8.
                if (x == ball.physics.x >> 14 && y == -(ball.physics.y >> 14)) {
                    if (ball.physics.settled && !ball.physics.removed) {
                        if (!ball.settled) {
                            ball.syncWith(ball.physics);
                        }
                        ball.settle();
                    } else if (ball.sprite.state == 0) {
                        ball.sprite.setState(ball.number > 8 ? (random.nextInt() & 3) + 2 : 2);
                    }
                }
            } else {
                ball.sprite.setState(0);
            }
        }
    }

    /**
     * replayPositions is the running position that recordReplay updates, while replayStart keeps
     * an untouched copy of the starting snapshot.
     */
    private static final void beginReplay() {
        int index = 0;
        for (int ballIndex = 0; ballIndex < 16; ballIndex++) {
            Body body = balls[ballIndex].physics;
            short x = (short) (body.x >> 14);
            short y = (short) -(body.y >> 14);
            replayStart[index] = x;
            replayPositions[index++] = x;
            replayStart[index] = y;
            replayPositions[index++] = y;
        }
    }

    /**
     * Stops the sprites of live balls from the given body onward, ending at the first body
     * numbered above 15; resumeBalls restarts them with the same walk.
     */
    private static final void pauseBalls(Body first) {
        for (Body ball = first; ball != null && ball.number <= 15; ball = ball.next) {
            if (!ball.removed) {
                ball.sprite.stop();
            }
        }
    }

    private static final void resumeBalls(Body first) {
        for (Body ball = first; ball != null && ball.number <= 15; ball = ball.next) {
            if (!ball.removed) {
                ball.sprite.start();
            }
        }
    }

    /**
     * Balls 1–7 get image 69, ball 8 keeps its image, and every other number walked, 0 and 9–15
     * included, gets image 68.
     */
    private static final void assignBallImages() {
        for (Body ball = table.next; ball != null && ball.number <= 15; ball = ball.next) {
            if (ball.number != 8) {
                if (ball.number >= 1 && ball.number < 8) {
                    ball.sprite.image = loadImage(69);
                } else {
                    ball.sprite.image = loadImage(68);
                }
            }
        }
        // The same mask goes into slots 0 and 1 of both players, at indices 0, 1, 4 and 5;
        // ballsAssigned records that this has been done.
        playerMasks[1] = 65278;
        playerMasks[5] = 65278;
        playerMasks[0] = 65278;
        playerMasks[4] = 65278;
        ballsAssigned = true;
    }
}
