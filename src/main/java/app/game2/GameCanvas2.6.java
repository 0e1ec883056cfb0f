/*
 * Keeps the game's shared state in static fields and provides the pieces that use it: inserting a
 * result into a five-row ranking, saving a settings record, aiming and launching bodies in 14-bit
 * fixed point, stepping a cursor through nearby bodies by angle, and drawing the three save slots,
 * the scrolling ranking list and a colour-pulsing board frame. Aiming code shares startPoint (the
 * aim vector), cameraPos (an offset capped at 147456) and the pageMenus bodies. Drawing code reads
 * statTable per slot and numberTable/stringTable per ranking row. buildPlayerOrder must run before
 * cycleCursor, because it fills orderedPlayers and playerOrder, and it resets curTurnPlayer so the
 * cursor search starts again.
 */
package app.game2;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas2 extends Canvas implements Runnable, PlayerListener {

    public static int appState;
    private static int stepCounter = 0;
    private byte stateByte;
    private static Image[] cachedImages = {null, null};
    private static byte regionIndex = 0;
    private static byte subState;
    static int keysPrev;
    static int keysDown;
    static int dialogCode;
    static int clipWidth;
    static int clipWidthExtra;
    static boolean clipDirty;
    static int[] scoreDeltas;
    static int[] paletteIndices;
    static Body focusBody = null;
    static int selectedCount;
    static int insertPos;
    static int[] sortedIndices = null;
    static int layoutMode;
    static int trackLength;
    static int auxCount;
    static int maxValue;
    static int nextIndex;
    static boolean readFlag;
    // Two groups of four body bit masks, selected by _mbMode
    static int[] bodyMasks = new int[8];
    static int[] marks = new int[2];
    static int readValue;
    static int printCount;
    static boolean isOnline;
    static boolean hide;
    static Body[] spareBodies;
    static int colorValue;
    static int currentValue;
    static int fontIndex;
    static int layoutOption;
    int[] mTable = new int[8];
    int sleepTicks;
    static int[][] rankPairs = new int[5][2];
    static boolean done;
    static int levelCount;
    static int gamesLeft;
    static int numOfPlayer;
    static int winScore;
    static int lastDir = 0;
    int[] mTableSnapshot = new int[8];
    int noSkipSec;
    static boolean soundOn;
    static int xOffset;
    static int yIndex = -1;
    static int mode;
    static int currentEntry2;
    static String[] stringTable;
    static int[][] numberTable;
    static boolean resumeFlag;
    static boolean liftApplied;
    static byte defaultKey;
    static boolean finishedFlag;
    /**
     * Offset added by addCameraOffset; its length is capped at 147456 (9.0), so applyImpulse can
     * turn each part into a fraction of that cap.
     */
    static int[] cameraPos = newVector(0, 0);
    static int lastSpeed;
    static int subTickCounter;
    static boolean fadingIn = true;
    /**
     * Aim direction vector, 14 fraction bits; resetRound sets it to (0, 16384), one unit along y,
     * when not inPlay.
     */
    static int[] startPoint = newVector(0, 0);
    /**
     * 8.0 in 14-bit fixed point; resetRound sets this value again at the start of each round.
     */
    static int stageLimit = 131072;
    static Body camera;
    static Sprite[] buttonSlots = new Sprite[9];
    static Sprite[] buttons = new Sprite[2];
    static int selectedChoice;
    static boolean drawingActive;
    static boolean clipEnabled2;
    static int[] clipRect = new int[4];
    static int colorCur;
    static int colorNow;
    static int colorA;
    static int colorB;
    static int timerA;
    static int targetMode;
    static int targetIndex;
    static boolean isNearest;
    static boolean tutorialFlag;
    static int colorMask = 1;
    static int fMask = 7;
    static int jMask = 63;
    static int _mbMode;
    static boolean inPlay;
    static boolean canMove;
    static int mbValue;
    static int thresholdScore;
    static int[][] rbTable;
    static int[] layerRefs = new int[2];
    static Body[] pageMenus = new Body[16];
    /**
     * Each row is {angle from the camera, index into pageMenus}; buildPlayerOrder sorts the rows
     * by angle.
     */
    static int[][] orderedPlayers = new int[15][2];
    static int playerOrder;
    static int curTurnPlayer;
    static boolean canPlay = true;
    static Sprite scoreBar;
    static long lastKeyTime;
    static int[] bdValues = new int[2];
    /**
     * Evaluated once at class load, while _mbMode still holds its default 0, so this starts as 60.
     */
    static int boardOffset = 60 - GameCanvas2._mbMode * 60;
    static int clipOffsetY = 8;
    /**
     * True while the matching entry of buttons is on its layer, so clearButton removes it only
     * once.
     */
    static boolean[] isPending = new boolean[2];
    /**
     * One row per save slot: [0] slot state, [1] sprite index, [2] string offset, [3] score, [4]
     * bit 0 flag plus game number in the higher bits, [6] value passed to getRegionFactor.
     */
    static int[][] statTable = new int[3][7];
    static StringBuffer[][] entryText = new StringBuffer[3][1];
    static Graphics backGraphics;
    static long lastFrameTime;
    static int frameCounter2;
    static Random random;
    private final static byte RECORD_SETTINGS = (byte) 6;

    private final boolean insertScoreEntry() {
        int i, j;

        // The ranking is sorted by descending score. The scan stops at the first row whose score
        // is not greater than the new one, so a tied score goes above the older entry.
        beginScoreUpdate();
        for (i = 0; i < 5 && statTable[currentEntry2][3] < numberTable[i][1]; i++) {
        }
        if (i >= 5) {
            yIndex = -1;
            return false;
        }
        // Shifts rows i..3 down one place, which drops row 4. Names are moved as references, while
        // the numbers are copied element by element so no two rows share an array.
        for (j = 4; j > i; j--) {
            stringTable[j] = stringTable[j - 1];
            numberTable[j][1] = numberTable[j - 1][1];
            numberTable[j][0] = numberTable[j - 1][0];
            numberTable[j][2] = numberTable[j - 1][2];
        }
        // Game number plus region factor, in sixteenths, as a percentage: with [4] = 6 the game is
        // 3, and with a factor of 1 this gives 4*100/16 = 25.
        int percent = ((statTable[currentEntry2][4] >> 1) + getRegionFactor(statTable[currentEntry2][6])) * 100 / 16;
        stringTable[i] = entryText[currentEntry2][0].toString();
        numberTable[i][1] = statTable[currentEntry2][3];
        numberTable[i][0] = layerRefs[0];
        numberTable[i][2] = percent;
        endScoreUpdate();
        // renderCarousel reads yIndex to highlight the new row; -1 means no highlight.
        yIndex = i;
        return true;
    }

    private final void saveState() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Bit 0 holds canPlay and bit 1 holds tutorialFlag. The bytes that follow must be read
        // back in the same order from record 6.
        int val = 0;
        if (canPlay) {
            val |= 1;
        }
        if (tutorialFlag) {
            val |= 2;
        }
        os.write((byte) val);
        writeValue(os, colorMask);
        writeValue(os, 0);
        writeValue(os, fMask);
        writeValue(os, jMask);
        writeValue(os, bdValues[0]);
        writeValue(os, 0);
        byte[] buf = os.toByteArray();
        writeRecord(RECORD_SETTINGS, buf, buf.length);
    }

    private static final void scatterLayers() {
        Body b;

        // Walks the body list from camera until it reaches index 15. Each body gets a separate y
        // push and then an x push.
        for (b = camera; b != null && b.index <= 15; b = b.nextBody) {
            // nextInt() & 0x28 gives 0, 8, 32 or 40. Moved up 14 bits, multiplied by 163 and
            // shifted back, these become 0, 1304, 5216 or 6520, so pushes never go negative.
            b.applyVelocity(0, (int) (163L * ((random.nextInt() & 0x28) << 14) >> 14));
            b.applyVelocity((int) (163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
        }
    }

    private static final void reassignPalettes() {
        Body b;

        for (b = camera; b != null && b.index <= 15; b = b.nextBody) {
            // Bodies up to index 8 always get animation 2; the rest get a random one from 2 to 5.
            b.sprite.setAnim(b.index <= 8 ? 2 : (random.nextInt() & 3) + 2);
        }
    }

    // Launches the body along the aim direction; values use 14 fraction bits
    static final void applyImpulse(Body body, boolean full) {
        // 16384 is 1.0, full power.
        int power = full ? 16384 : lastSpeed;
        int[] offset = cameraPos;
        normalizeVector(startPoint);
        copyVector(body.direction, startPoint);
        // 4505600 is 275 << 14, so speed is power * 275: 4505600 at full power.
        body.speed = (int) (power * 4505600L >> 14);
        // A lift shot needs finishedFlag, an offset no longer than 262144 (16.0) and at least 0.75
        // power.
        if (finishedFlag && vectorNorm(offset) <= 262144 && power >= 12288) {
            // At full power: 1500 * (16384 - 12288) >> 14 = 375, with a liftStep of 125.
            int lift = 1500 * ((power - 12288) * 1) >> 14;
            body.lift = lift;
            body.liftStep = lift / 3;
            liftApplied = true;
        } else {
            // Dividing by 147456 (9 << 14) turns each offset part into a fraction of the cap:
            // offset[1] = -147456 gives forward = 16384. Because addCameraOffset caps the length,
            // both results stay within ±16384.
            int forward = (int) (((long) -offset[1] << 28) / 147456L >> 14);
            int side = (int) (((long) offset[0] << 28) / 147456L >> 14);
            copyVector(body.velocity, startPoint);
            // 3407872 is 208 << 14.
            scaleVector(body.velocity, (int) (forward * 3407872L >> 14));
            if (finishedFlag) {
                int[] sideVector = new int[2];
                copyVector(sideVector, startPoint);
                // After finishing, the sideways part becomes a velocity component at right angles
                // to the aim. Otherwise the sideways part becomes spin.
                perpendicular(sideVector);
                scaleVector(sideVector, (int) (side * 3407872L >> 14));
                addVector(body.velocity, sideVector);
            } else {
                scaleVector(body.velocity, power);
                body.spin = (int) ((long) power * side >> 14);
            }
        }
    }

    private static final void getPropellerFrameBasePos(int sign) {
        // Setting curTurnPlayer to -1 makes the next cycleCursor call find its place by angle
        // instead of stepping from the old choice.
        rotateVector(startPoint, sign);
        curTurnPlayer = -1;
        updateCameraTarget();
    }

    private static final void updateCameraTarget() {
        int dmin;
        Body b;

        // Does nothing unless a target body is set. camera.target is launched at full power before
        // pathLength is measured.
        if (targetIndex > 0) {
            b = pageMenus[targetIndex];
            applyImpulse(camera.target, true);
            dmin = Integer.MAX_VALUE;
            dmin = Body.pathLength(dmin, pageMenus[0].target, b);
            // pathLength gives back something below Integer.MAX_VALUE only when it found a path,
            // and only then is the aim changed.
            isNearest = (dmin < Integer.MAX_VALUE);
            if (isNearest) {
                // Target mode 2 aims at body 3 instead of the target itself.
                b = (targetMode == 2) ? pageMenus[3] : b;
                setVector(startPoint, b.x - camera.x, b.y - camera.y);
            }
        }
    }

    private static final void cycleCursor(int dir) {
        Body b;
        int len;

        // Needs buildPlayerOrder to have found at least one body; with none, the aim stays
        // unchanged.
        if (playerOrder <= 0) {
            return;
        }
        if (curTurnPlayer < 0) {
            // With no current choice, finds the first sorted entry whose angle is not below the
            // aim's angle. With angles {10, 50, 90} and aim 60 this stops at 2. Then dir = +1
            // gives 2 (angle 90) and dir = -1 gives 1 (angle 50).
            len = angleOf(startPoint[1], startPoint[0]);
            curTurnPlayer = -1;
            while (len > orderedPlayers[++curTurnPlayer][0] && curTurnPlayer < playerOrder);
            curTurnPlayer += dir;
            if (dir > 0) {
                curTurnPlayer--;
            }
        } else {
            curTurnPlayer += dir;
        }
        // Wraps around both ways: -1 becomes the last entry and playerOrder becomes 0.
        curTurnPlayer = (curTurnPlayer + playerOrder) % playerOrder;

        b = pageMenus[orderedPlayers[curTurnPlayer][1]];
        setVector(startPoint, b.x - camera.x, b.y - camera.y);
        if (targetIndex > 0) {
            // Shows whether the newly chosen body is the current target (body 3 in target mode 2).
            isNearest = pageMenus[(targetMode == 2) ? 3 : targetIndex].index == orderedPlayers[curTurnPlayer][1];
        }
    }

    // Collects the selectable bodies and sorts them by angle from the camera
    private static final void buildPlayerOrder() {
        Body b;
        int len;

        playerOrder = 0;
        curTurnPlayer = -1;
        for (int i = 0; i < 16; i++) {
            b = pageMenus[i];
            // Leaves out inactive bodies, the camera and bodies whose bit is clear in the second
            // mask of the group chosen by _mbMode.
            if (b.inactive || b == camera || (bodyMasks[(_mbMode << 2) + 1] & (1 << b.index)) == 0) {
                continue;
            }
            len = angleOf(b.y - camera.y, b.x - camera.x);
            orderedPlayers[playerOrder][1] = i;
            orderedPlayers[playerOrder][0] = len;
            playerOrder++;
        }
        int min;
        int[] tmp;
        // Selection sort by ascending angle. It swaps whole row references, so each angle stays
        // paired with its body index.
        for (int i = 0; i < playerOrder; i++) {
            min = i;
            for (int j = i + 1; j < playerOrder; j++) {
                if (orderedPlayers[j][0] < orderedPlayers[min][0]) {
                    min = j;
                }
            }
            tmp = orderedPlayers[i];
            orderedPlayers[i] = orderedPlayers[min];
            orderedPlayers[min] = tmp;
        }

    }

    private static final void addCameraOffset(int x, int y) {
        int h;

        cameraPos[0] += x;
        cameraPos[1] += y;
        h = vectorLength(cameraPos);
        // Scales a vector that is too long back onto the 147456 circle: a length of 294912 is
        // halved.
        if (h > 147456) {
            scaleVector(cameraPos, 147456);
            scaleVector2(cameraPos, h);
        }
        // Marks scoreBar so it is drawn again with the new offset.
        scoreBar.dirty = true;
    }

    private static final void resetRound() {
        byte id;

        timerA = 0;
        stageLimit = 131072;
        if (!inPlay) {
            setVector(startPoint, 0, 16384);
        }
        // Rotating by 0 keeps the aim but resets the cursor and aims again at any target.
        getPropellerFrameBasePos(0);
        setVector(cameraPos, 0, 0);
        finishedFlag = false;
        lastSpeed = 0;
        subTickCounter = 0;
        fadingIn = true;
        id = 0;
        byte id2 = 0;
        // In modes 0 and 1, counts active bodies 1..15 in the first mask group and stops once it
        // finds two. defaultKey gets that body's slot only when exactly one was found, and 0
        // otherwise.
        if (canMove && (mode == 0 || mode == 1)) {
            for (int i = 1; i < 16; i++) {
                if (id > 1) {
                    break;
                }
                if (pageMenus[i].inactive) {
                } else if ((bodyMasks[(_mbMode << 2) + 0] & (1 << pageMenus[i].index)) == 0) {
                } else {
                    id++;
                    id2 = (byte) i;
                }
            }
            if (id == 1) {
                defaultKey = id2;
            } else {
                defaultKey = 0;
            }
        }
    }

    // Pressed this frame, or held long enough to repeat
    private static final boolean hasKeyEvent(int keyCode) {
        // A key counts if it went down this frame, or if it is still held more than 300 ms after
        // lastKeyTime.
        return (keysDown & ~keysPrev & keyCode) != 0 || ((keysDown & keyCode) != 0 && (lastKeyTime + 300L) < lastFrameTime);
    }

    private static final boolean isSlotPending(int index) {
        return GameCanvas2.isPending[index];
    }

    private final void setButtonLabels(int left, int right) {
        // A label of -1 removes the button. buttons[0] is right-aligned to end 4 px before the
        // 176-px edge; buttons[1] sits at x = 2. Both are placed at y = 210.
        if (left != -1) {
            isPending[0] = true;
            setItemLabel(buttons[0], getString(left));
            buttons[0].x = 174 - textWidth(getString(left)) - 2;
            buttons[0].y = 210;
            buttons[0].nextAnim = 0;
            buttons[0].addToLayer();
        } else {
            clearButton(0);
        }

        if (right != -1) {
            isPending[1] = true;
            setItemLabel(buttons[1], getString(right));
            buttons[1].x = 2;
            buttons[1].y = 210;
            buttons[1].nextAnim = 0;
            buttons[1].addToLayer();
        } else {
            clearButton(1);
        }
    }

    private final void clearButton(int index) {
        if (isSlotPending(index)) {
            buttons[index].removeFromLayer();
            GameCanvas2.isPending[index] = false;
        }
    }

    private static final void drawEntryList(Graphics g) {

        int active = 0;
        for (int i = 0; i < 3; i++) {
            if (statTable[i][0] == 0 || statTable[i][0] == 1) {
                active++;
            }
        }
        // soundOn is true only when all three slots are in state 0 or 1, and it shifts every slot
        // 6 px to the right.
        soundOn = active == 3;
        for (int i = 0; i < 3; i++) {
            drawEntry(g, i);
        }
    }

    private static final void drawPlayerFrame(Graphics g, int slot, boolean ai, boolean current) {
        g.setColor(0);
        if (current) {
            // The red pulse fades from 255 down to 15 in steps of 16, over a 16-frame cycle.
            g.setColor(dimColor(0 | (255 << 16), 255 - ((frameCounter2 & 15) << 4)));
        }
        int dx = 3 + ((soundOn) ? 6 : 0);
        g.setClip(0, 0, 176, 220);
        if (!ai) {
            // Slots are 59 px apart starting at y = 15, so slot 2 starts at 133. The ai flag
            // outlines only the 13-px side column at dx + 156.
            g.drawRoundRect(dx, (15 + slot * 59), 154, 57, 10, 10);
            g.drawRoundRect(dx + 1, (15 + slot * 59) + 1, 152, 55, 7, 7);
        } else {
            g.drawRoundRect(dx + 156, (15 + slot * 59), 13, 57, 10, 10);
            g.drawRoundRect(dx + 156 + 1, (15 + slot * 59) + 1, 11, 55, 7, 7);
        }
    }

    private static final void drawEntry(Graphics g, int slot) {
        int sy = 15 + slot * 59;
        int sx = 3 + ((soundOn) ? 6 : 0);
        // Bit 0 of [4] chooses the challenge wording; the higher bits hold the game number.
        int suit = (statTable[slot][4] & 1) != 0 ? 1 : 0;
        int game = statTable[slot][4] >> 1;
        int foe = (game + getRegionFactor(statTable[slot][6])) * 100 / 16;
        int rival = game;
        // Skips the slot's own sprite index: game 2 with [1] = 1 gives rival 3.
        if (game >= statTable[slot][1]) {
            rival++;
        }

        // Slot title
        switch (statTable[slot][0]) {
            // States 0 and 1 draw only their panel and return. States 2 to 4, and unknown states,
            // go on to draw the details below.
            case 0:
                fillRoundedPanel(g, sx, sy, 156, 59, 0, 0xFFFFFF);
                drawCentered(g, formatValue(getString(58), slot + 1), sx + 78, sy + 24, 0);
                return;
            case 1:
                fillRoundedPanel(g, sx, sy, 156, 59, 0, 0xFFFFFF);
                g.setColor(0x333399);
                g.setClip(sx + 3, sy + 3, 44, 52);
                g.drawRect(sx + 3, sy + 3, 43, 51);
                return;
            case 2:
                fillRoundedPanel(g, sx, sy, 156, 59, 0, 0xFFFFFF);
                if (suit != 0) {
                    drawRichText(g, new StringBuffer().append(getString(131126 + rival)).append("'s challenge").toString(), sx + 49, sy + 31, 0);
                } else {
                    drawRichText(g, new StringBuffer().append("Game #").append(game + 1).append(": ").append(getString(131126 + rival)).toString(), sx + 49, sy + 31, 0);
                }
                break;
            case 3:
                fillRoundedPanel(g, sx, sy, 156, 59, 0, 0x7F7F7F);
                drawRichText(g, getString(59), sx + 49, sy + 31, 0);
                break;
            case 4:
                fillRoundedPanel(g, sx, sy, 156, 59, 0, 0x7F7F7F);
                drawRichText(g, getString(60), sx + 49, sy + 31, 0);
                break;
            default:
                break;
        }

        // Slot detail
        buttonSlots[statTable[slot][1]].setFlag(false, (byte) 1);
        // drawingActive is true only while the slot's sprite draws into the 44x52 portrait box.
        drawingActive = true;
        g.setClip(sx + 3, sy + 3, 44, 52);
        buttonSlots[statTable[slot][1]].drawParts(0, sx + 3, sy + 3 + 52, g);
        drawingActive = false;
        g.setColor(0x333399);
        g.setClip(sx + 3, sy + 3, 44, 52);
        g.drawRect(sx + 3, sy + 3, 43, 51);

        drawRichText(g, entryText[slot][0].toString(), sx + 49, sy + 5, 0);
        drawRichText(g, getString(15 + statTable[slot][2]), sx + 49, sy + 18, 0);
        drawRichText(g, formatValue(getString(131136), statTable[slot][3]), sx + 49, sy + 44, 0);
        drawRichText(g, foe + "%", sx + 123, sy + 44, 0);

        // Side column holding vertical text.
        fillRoundedPanel(g, sx + 156, sy + 0, 15, 59, 0, 0xFFFFFF);
        drawColumnText(g, getString(57), sx + 156 + 3, sy + 5, 0);
    }

    private static final void drawEntryText(Graphics g, int slot) {
        int sy = 15 + slot * 59;
        int sx = 3 + ((soundOn) ? 6 : 0);
        g.setColor(0x333399);
        sx += 49;
        // Five cells, each 9 px wide, placed 10 px apart from sx + 49. Cells past the name's
        // length show only their underline.
        for (int i = 0; i < 5; ++i, sx += 10) {
            g.setClip(sx, sy + 15, 9, 1);
            g.drawLine(sx, sy + 15, sx + 9 - 1, sy + 15);
            // The selected character is hidden on one frame in eight, so it blinks.
            if (i >= entryText[slot][0].length() || (i == selectedChoice && (frameCounter2 & 7) == 0)) {
                continue;
            }
            drawCentered(g, "" + entryText[slot][0].charAt(i), sx + 4, sy + 5, 0);
        }

    }

    private static final void drawCursorMarks(Graphics g, int slot, int pos) {
        // 56 = 3 + 49 + 4, the centre of cell 0 in drawEntryText.
        int sx = 56 + 10 * pos;
        int sy = (15 + slot * 59) + 15;
        sy += 2;
        sx += ((soundOn) ? 6 : 0);
        g.setClip(0, 0, 176, 220);
        // The arrows switch colour every frame, between blue and red.
        g.setColor(((frameCounter2 & 1) != 0) ? 0x333399 : (255 << 16));
        g.drawLine(sx - 1, sy, sx + 1, sy); //down
        g.drawLine(sx, sy, sx, sy + 1);
        g.drawLine(sx - 1, sy - 14, sx + 1, sy - 14); //up
        g.drawLine(sx, sy - 14, sx, sy - 15);
    }

    private final void renderCarousel(boolean scroll) {
        boolean first = false;
        int h, y;

        // Rows are 98 px apart and 88 px high, with row 0 the highest. Scrolling stops once row
        // 0's top reaches y = 0, which is when xOffset reaches 477.
        if (-85 + xOffset - 392 <= 0) {
            if (scroll) {
                ++xOffset;
            }
            backGraphics.setClip(0, 0, 176, 203);
            drawBackground(true);
            for (int i = 4; i >= 0; --i) {
                y = -85 + xOffset - (4 - i) * 98;
                // Draws a row only if part of it falls inside the 203-px list area.
                if ((y > 0 || y + 88 > 0) && (y < 203 || y + 88 < 203)) {
                    drawCarouselItem(backGraphics, 0, y, 176, 88, i);
                }
            }
            first = true;
        }
        if (yIndex != -1) {
            // Outlines the row that insertScoreEntry filled, using the same red pulse as
            // drawPlayerFrame.
            y = -85 + xOffset - (4 - yIndex) * 98;
            if ((y > 0 || y + 88 > 0) && (y < 203 || y + 88 < 203)) {
                h = dimColor(0 | (255 << 16), 255 - ((frameCounter2 & 15) << 4));
                backGraphics.setColor(h);
                backGraphics.setClip(1, y, 176, 89);
                backGraphics.drawRect(1, y, 173, 88);
                first = true;
            }
        }
        // When anything was drawn, paints the background again over the 17-px strip from y = 203
        // to y = 220, through clipRect, while clipEnabled2 is set.
        if (first) {
            clipEnabled2 = true;
            clipRect[0] = 0;
            clipRect[1] = 203;
            clipRect[2] = 176;
            clipRect[3] = 17;
            drawBackground(true);
            clipEnabled2 = false;
        }
    }

    private final void drawCarouselItem(Graphics g, int x, int y, int w, int h, int slot) {
        // Text lines are (h - 4) / 4 apart, which is 21 px for an 88-px row.
        int ln = (h - 4) / 4;
        Sprite blk;
        String s;

        // Only the low 16 bits of column 0 choose the sprite.
        buttonSlots[numberTable[slot][0] & 0xFFFF].setFlag(false, (byte) 1);
        blk = buttonSlots[numberTable[slot][0] & 0xFFFF];
        x += 10;
        y += h - 4;
        blk.drawParts(0, x, y, g);
        s = formatValue(new StringBuffer().append(getString(121).trim()).append(" ").toString(), numberTable[slot][2]);
        x += 50;
        // Text starts above the sprite's base line, raised by a byte read from asset entry 35, and
        // each later line is drawn ln pixels higher.
        y -= Assets.entries[35].data[2] & 0xFF;
        Launcher.canvas.drawRichText(g, s, x, y, 0);

        Launcher.canvas.drawRichText(g, new StringBuffer().append(getString(119).trim()).append(" ").append(formatValue(getString(131136), numberTable[slot][1])).toString(), x, y -= ln, 0);
        Launcher.canvas.drawRichText(g, new StringBuffer().append(getString(55).trim()).append(" ").append(stringTable[slot]).toString(), x, y -= ln, 0);
        Launcher.canvas.drawRichText(g, new StringBuffer().append(getString(120).trim()).append(" ").append(getString(122 + slot)).toString(), x, y -= ln, 0);
    }

    private static final void drawFrameBorder(Graphics gg, int x, int y, int w, int h) {
        gg.setColor(0x7893F3);
        gg.drawRect(x + 1, y + 1, w - 2, h - 2);
        gg.setColor(0xFFF9FF);
        gg.drawRect(x, y, w, h);
    }

    /**
     * DRAW FUNC
     */
    static final void fillPanel(Graphics g, int x, int y, int w, int h, int c) {
        // The clip cuts the outline's right column. The fill starts one row down and covers h - 2
        // rows, so the top and bottom edges stay white.
        g.setClip(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w, h - 1);
        g.setColor(c);
        g.fillRect(x, y + 1, w, h - 2);
    }

    static final void fillRoundedPanel(Graphics g, int x, int y, int w, int h, int color1, int color2) {
        g.setClip(x, y, w, h);
        g.setColor(color1);
        // Using w - 1 and h - 1 keeps the rounded outline inside the clip.
        g.fillRoundRect(x, y, w - 1, h - 1, 10, 10);
        g.setColor(color2);
        g.drawRoundRect(x, y, w - 1, h - 1, 10, 10);
    }

    private static final void drawSelectedInfo(Graphics g) {
        int sx = 65, sy = 90;

        // sx becomes fillPanel's top y and sy its height. A score below thresholdScore gives a
        // shorter panel that starts lower: y 77, height 70.
        if (statTable[currentEntry2][3] < thresholdScore) {
            sy -= 20;
            sx += 12;
        }
        fillPanel(g, 0, sx, 176, sy, 0);
        drawAllSegments(g, getString(131080), 88, sx + 5, 0);
        int id = statTable[currentEntry2][4] >> 1;
        // The lines below are drawn only when the score reaches the first value in rbTable for
        // this game.
        if (statTable[currentEntry2][3] < rbTable[id][0]) {
            return;
        }
        drawAllSegments(g, new StringBuffer().append(getString(131081)).append(formatValue(getString(131136), rbTable[id][0])).toString(), 88, sx + 38, 0);
        drawAllSegments(g, new StringBuffer().append(getString(131082)).append(formatValue(getString(131136), rbTable[id][1])).toString(), 88, sx + 50, 0);
        drawAllSegments(g, new StringBuffer().append(getString(131083)).append(formatValue(getString(131136), statTable[currentEntry2][3])).toString(), 88, sx + 74, 0);
    }

    private static final void shootSingleBullet(int count) {
        // The step size depends on mbValue before adding: 450 plus a count of 2 adds 50, giving
        // 500.
        if (mbValue < 100) {
            mbValue += count * 10;
        } else if (mbValue < 500) {
            mbValue += count * 25;
        } else if (mbValue < 1000) {
            mbValue += count * 50;
        } else {
            mbValue += count * 100;
        }
    }

    private final void drawBoardFrame() {
        int top;

        if (mode == 1) {
            if (resumeFlag) {
                top = 147 + clipOffsetY;
                backGraphics.setClip(15 + boardOffset, top, 86, 191 - top + 1);
                backGraphics.drawLine(43 + boardOffset, top, 73 + boardOffset, top);
                backGraphics.drawArc(43 + boardOffset, top - 13, 30, 30, 180, 360);
            } else {
                top = 212992 >> (14 + clipOffsetY);
                backGraphics.setClip(15 + boardOffset, top, 86, ((3129344 + clipOffsetY) >> 14) - top + 1);
                backGraphics.drawRect(15 + boardOffset, top, 85, ((3129344 + clipOffsetY) >> 14) - top);
            }
        } else {
            // Outside mode 1, the rectangle's bottom stays at 191 and its top is 147 or 13, moved
            // down by clipOffsetY.
            top = (resumeFlag) ? 147 : 13;
            backGraphics.setClip(15 + boardOffset, top + clipOffsetY, 86, 191 - top + 1);
            backGraphics.drawRect(15 + boardOffset, top + clipOffsetY, 85, 191 - top);
        }
    }

    private final void stepColor() {
        int[] oldRGB = new int[3], newRGB = new int[3];
        // Once colorNow has reached colorCur, the target switches between colorA and colorB.
        if (colorCur == colorNow) {
            colorCur = (colorCur == colorA) ? colorB : colorA;
        } else {
            oldRGB[0] = (colorCur & 0xFF0000) >> 16;
            oldRGB[1] = (colorCur & 0x00FF00) >> 8;
            oldRGB[2] = colorCur & 0x0000FF;
            newRGB[0] = (colorNow & 0xFF0000) >> 16;
            newRGB[1] = (colorNow & 0x00FF00) >> 8;
            newRGB[2] = colorNow & 0x0000FF;
            // Each channel moves half the gap plus 1 toward the target, which never overshoots:
            // 200 toward 100 goes 149, 124, 111, 105, 102, 100.
            for (int i = 0; i < 3; i++) {
                if (newRGB[i] < oldRGB[i]) {
                    newRGB[i] += ((oldRGB[i] - newRGB[i]) >> 1) + 1;
                } else if (newRGB[i] > oldRGB[i]) {
                    newRGB[i] -= ((newRGB[i] - oldRGB[i]) >> 1) + 1;
                }
            }
            colorNow = newRGB[0] << 16 | newRGB[1] << 8 | newRGB[2];
        }
        backGraphics.setColor(colorNow);
        drawBoardFrame();
    }

    private static final void drawMarker(Graphics g, int sx, int sy) {
        // Draws a small vertical spindle: a 9-px centre line, 5-px lines on each side, and single
        // pixels at the middle row.
        g.drawLine(sx, sy, sx, sy + 8);
        g.drawLine(sx - 1, sy + 2, sx - 1, sy + 6);
        g.drawLine(sx - 2, sy + 4, sx - 2, sy + 4);
        g.drawLine(sx + 1, sy + 2, sx + 1, sy + 6);
        g.drawLine(sx + 2, sy + 4, sx + 2, sy + 4);
    }

}
