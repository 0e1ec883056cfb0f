/*
 * Menu, dialog, loading and round-setup logic for a MIDP Canvas, kept mostly in static fields
 * shared by every routine. Menu routines place Sprite buttons (choiceButtons, labelButtons,
 * buttonSlots, pageMenus) and add them to a layer. Navigation reads newly pressed keys as
 * pressedKeys & ~releasedKeys, masked by entries of clipValues, and moves selectedChoice, marking
 * the affected sprites dirty so they are redrawn. Round routines reset bodies, prefetch slots,
 * refresh layers and queue cues in a fixed order. initTileTable must run before any key test,
 * because every key mask comes from clipValues.
 */
package app.game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameCanvas2 extends Canvas implements Runnable, PlayerListener {
    public static int frameIndex;
    private static Object[] pool;
    private static int lastSound = 0, imageStep = 0;
    private byte tickPhase;
    private boolean closing = false;
    private int drawCount;
    public static byte[] iconBytes;
    private static byte textMode, errorCode, fillCode;
    /**
     * Used by drawMainMenu as the vertical gap between the two right-aligned labels 4 and 5.
     */
    private static byte rectCode;
    private static int frameCount = 0;
    private static int appIndex = -1;
    static int releasedKeys;
    static int pressedKeys;
    static int clipHeight;
    static int clipWidth;
    static boolean waitDone;
    static int[] fontIds;
    static int[] graphicsIds;
    static Body heldBody = null;
    static int lengthA;
    static int minValue;
    static int nextValue;
    static int prefetchFlags;
    static int printCount;
    static int readIndex;
    static int[] readBuffer = new int[8];
    static int[] realizeBuf = new int[2];
    static int regionIndex;
    static int fontSetting;
    static int[][] toStringTable = new int[5][2];
    static int yieldCount;
    static int bestSlot;
    static byte gameMode;
    static boolean forceUpdate;
    int[] mTable = new int[8];
    byte phase;
    static int[] slotTable = null;
    /**
     * A positive value shakes the board, zero snaps it back to rest on the next update, and a
     * negative value leaves it idle.
     */
    static byte shakeTicks;
    static boolean[] fireHeld = new boolean[2];
    static boolean inputLocked;
    static int xOffset;
    static int yIndex = -1;
    static int iCounter;
    static boolean zFlag;
    static boolean cFlag, bFlag, dFlag, fFlag, isPaused2, isFinished, aFlag, eFlag, active, hFlag, kFlag;
    static boolean lFlag, mFlag;
    static boolean nFlag = true;
    static boolean paused = false;
    static boolean endingFlag;
    static int[][][] levelData2;
    static boolean[] availability;
    static int entryIndex;
    static int heightCost;
    static int keyCost;
    static int levelCount2;
    static int phaseCounter;
    static int remainingSteps;
    static int stateIndex;
    static byte[] bufferData;
    static byte difficulty;
    static int gameLevel;
    static int bonusEnabled;
    static int mode;
    static int menuId;
    static int lastState;
    static boolean focusFlag;
    static int currentEntry2;
    /**
     * Indexed by a layerRefs value from 0 to 8; restartMatch adds the entry to a base cue id, so
     * every value is a negative multiple of 65536.
     */
    static int[] offsetTable = {0, -327680, -262144, -196608, -393216, -524288, -65536, -458752, -131072};
    static boolean gameOver3, finishedFlag, bonusFlag, continueFlag;
    static int[] cameraPos = newVector(0, 0);
    static int lastSpeed, subTickCounter;
    static Body kNode, camera;
    static Body bulletBody;
    static Sprite helpButton;
    static Sprite[] actionButtons;
    static Sprite[] navButtons;
    static Sprite[] buttonSlots = new Sprite[9];
    static Sprite[] choiceButtons = new Sprite[3];
    static Sprite exitButton, headerButton;
    static boolean startFlag;
    static boolean pauseFlag;
    static Sprite[] labelButtons = new Sprite[12];
    static int choiceCount;
    static int selectedChoice;
    static Sprite cursorButton;
    static Sprite titleSprite;
    static int colorA, colorB;
    static int timerA;
    static int layoutType;
    static boolean tutorialFlag;
    static boolean pendingSound;
    static int[][] levelTable;
    static int colorMask = 1;
    static int levelIndex, countdown;
    static boolean pendingRepaint;
    static int[] wavesTable;
    static int bonusValue;
    static int[] lastFrameDir = new int[2];
    static int bankIndex, activePlayer;
    static boolean inPlay, canMove, loadedFlag, introFlag;
    static int[] layerRefs = new int[2];
    static int resetTimer;
    static Body dialogNode;
    /**
     * Sixteen bodies. resetButtons and setButtonsEnabled dereference every entry, so all of them
     * must be filled before either runs.
     */
    static Body[] pageMenus = new Body[16];
    static int spawnOffset;
    static Sprite scoreBar, layoutBar;
    static boolean readyFlag, runningFlag;
    static boolean repaintNeeded;
    static int[] bdValues = new int[2];
    static int baseColor;
    /**
     * Static initialisers run in text order and bankIndex, declared above, is still 0 here, so
     * boardOffset starts at 60, the rest position for bank 0.
     */
    static int boardOffset = 60 - bankIndex * 60;
    static Sprite[] iconButtons = new Sprite[6];
    static Sprite selectedIcon;
    /**
     * comboTier indexes iconButtons (six entries), and -1 means no icon; comboTimer becomes the
     * icon's animation.
     */
    static int comboTier, comboTimer, dialogTimer;
    static boolean comboCompleted;
    static String[] comboTexts = new String[5];
    static int messageDelay;
    static String errorText2;
    static boolean[] pressedFlags = new boolean[2];
    /**
     * Filled by initTileTable. handleNavigation and moveSelection test entries 2 to 5 as key bit
     * masks.
     */
    static int[] clipValues = new int[32];
    static int[][] statTable = new int[3][7];
    static int drawX;
    static Graphics backGraphics;
    public static boolean finished;

    /**
     * Creates a new title sprite on every call, replacing any earlier one, and sets its fixed
     * layout values; it is not added to a layer here.
     */
    private static final void initTitleSprite() {
        titleSprite = new Sprite();
        titleSprite.configure(24, 40, 159, -99, -99, 0, 0, 2, false);
    }

    /**
     * Shows two or three choices stacked upward from the bottom of layoutBar and places the cursor
     * on the default choice, which is 1 unless the menu and game settings below pick 0.
     */
    private final void layoutMenuButtons() {
        choiceCount = 2;
        selectedChoice = 1;
        // For menus 24 and 28 the default drops to choice 0 under any of the listed bonus, level
        // or difficulty values; menu 22 always starts on 0.
        if (menuId == 24 || menuId == 28) {
            if (bonusEnabled == 0 || bonusEnabled == 9 || bonusEnabled == 3 || bonusEnabled == 1 || gameLevel == 4
                    || gameLevel == 5 || difficulty == 3)
                selectedChoice = 0;
        } else if (menuId == 22)
            selectedChoice = 0;
        int idA, idB;
        if (menuId == 41) {
            idA = 131099;
            idB = 131100;
        } else if (menuId == 43) {
            // Menu 43 locks the buttons of both banks' selected slots before it shows its own
            // label pair.
            if (buttonSlots[layerRefs[1]] != null)
                buttonSlots[layerRefs[1]].locked = true;
            if (buttonSlots[layerRefs[0]] != null)
                buttonSlots[layerRefs[0]].locked = true;
            idA = 131101;
            idB = 131102;
        } else {
            idA = 131092;
            idB = 131091;
        }
        int lift = 0;
        // A third choice sits at the bottom, and lift moves the other two up by one row of 11
        // pixels to make room for it.
        if (menuId == 30 || menuId == 31 || menuId == 41 || menuId == 42) {
            choiceCount = 3;
            setItemLabel(choiceButtons[2], getText(44));
            choiceButtons[2].configure(39, 86, layoutBar.y + layoutBar.height - 11 - 3 + 0, -99, -99, 1, 8, 2, true);
            choiceButtons[2].addToLayer();
            lift = 11;
        }
        setItemLabel(choiceButtons[1], getText(idA));
        choiceButtons[1].configure(39, 86, layoutBar.y + layoutBar.height - 11 - 3 - lift + 0, -99, -99, 1, 8, 2, true);
        choiceButtons[1].addToLayer();
        setItemLabel(choiceButtons[0], getText(idB));
        // With bar bottom 160, three choices give y 146 for [2], 135 for [1] and 124 for [0]; two
        // choices give 146 for [1] and 135 for [0].
        choiceButtons[0].configure(39, 86, layoutBar.y + layoutBar.height - 11 * 2 - 3 - lift + 0 + 0, -99, -99, 1, 8,
                2, true);
        choiceButtons[0].addToLayer();
        // The cursor sits one pixel below the chosen button, and handleNavigation keeps that same
        // offset.
        cursorButton.y = choiceButtons[selectedChoice].y + 1;
        cursorButton.locked = true;
        cursorButton.addToLayer();
    }

    private final void handleNavigation() {
        int idA, idB;
        if (menuId == 41) {
            idA = 131099;
            idB = 131100;
        } else if (menuId == 43) {
            idA = 131101;
            idB = 131102;
        } else {
            idA = 131092;
            idB = 131091;
        }
        int move = 0;
        // The keys count only on the call where they are pressed and not released, so holding a
        // key moves the cursor once; masks 5 and 3 move down and masks 4 and 2 move up.
        if ((pressedKeys & ~releasedKeys & (clipValues[5] | clipValues[3])) != 0) {
            move = 1;
        } else if ((pressedKeys & ~releasedKeys & (clipValues[4] | clipValues[2])) != 0) {
            move = -1;
        }
        // A set finished flag forces one step forward unless choice 1 is already selected, and the
        // flag is cleared on every call whether it was used or not.
        if (finished && selectedChoice != 1) {
            move = 1;
        }
        finished = false;
        if (move != 0) {
            // The old cursor area is redrawn from backGraphics, and both the old and the new
            // button are marked dirty so neither keeps stale highlight pixels.
            cursorButton.setImage(backGraphics, 0, 0);
            choiceButtons[selectedChoice].dirty = true;
            // Adding choiceCount keeps the sum non-negative before the modulo, so with 3 choices
            // moving up from 0 gives (0 - 1 + 3) % 3 = 2.
            selectedChoice = (selectedChoice + move + choiceCount) % choiceCount;
            cursorButton.y = choiceButtons[selectedChoice].y + 1;
            cursorButton.dirty = true;
            choiceButtons[selectedChoice].dirty = true;
        }
    }

    /**
     * Returns all 16 page bodies to state 0 with zero offsets, move count and tile position.
     */
    private static final void resetButtons() {
        if (pageMenus != null) {
            for (int idx = 0; idx < 16; idx++) {
                pageMenus[idx].state = 0;
                setVector(pageMenus[idx].offsetA, 0, 0);
                setVector(pageMenus[idx].offsetB, 0, 0);
                pageMenus[idx].moveCount = 0;
                pageMenus[idx].tileX = 0;
                pageMenus[idx].tileY = 0;
            }
        }
    }

    /**
     * Builds the nine-slot menu: every slot gets the same position, but only the selected one is
     * added to the layer, along with six text labels.
     */
    private static final void drawMainMenu() {
        choiceCount = 9;
        selectedChoice = 0;
        // The selection starts on the first slot that isOpen reports as open.
        while (!isOpen(selectedChoice) && selectedChoice < 9)
            selectedChoice++;
        headerButton.setPosition(12, 64);
        headerButton.addToLayer();
        for (int idx = 8; idx >= 0; idx--) {
            buttonSlots[idx].setPosition(108, 118);
            buttonSlots[idx].setAnim(isOpen(idx) ? 0 : 0);
            // Flag 32 is set on closed slots and cleared on open ones, and flag 1 is always
            // cleared.
            buttonSlots[idx].setFlag(!isOpen(idx), (byte) 32);
            buttonSlots[idx].setFlag(false, (byte) 1);
        }
        buttonSlots[selectedChoice].addToLayer();
        // Label 1 changes text depending on whether this bank's lastFrameDir is -1. In level 2 it
        // joins two texts with "|" and sits 10 pixels higher to fit the second line.
        if (lastFrameDir[bankIndex] == -1) {
            if (gameLevel == 2) {
                labelButtons[1] = allocItem(
                        new StringBuffer().append(getText(bankIndex == 0 ? 131117 : 131118)).append("|")
                                .append(getText(50)).toString());
                labelButtons[1].setPosition(88, 5);
            } else {
                labelButtons[1] = allocItem(getText(50));
                labelButtons[1].setPosition(88, 15);
            }
        } else {
            labelButtons[1] = allocItem(getText(51));
            labelButtons[1].setPosition(88, 15);
        }
        labelButtons[1].nextAnim = 1;
        // Labels 0 and 5 take text ids offset by selectedChoice, so they describe the slot first
        // shown.
        labelButtons[0] = allocItem(getText(262144 + selectedChoice));
        labelButtons[0].setPosition(23, 110);
        labelButtons[2] = allocItem(getText(52));
        labelButtons[2].setPosition(15, 50);
        labelButtons[3] = allocItem(getText(53));
        labelButtons[3].setPosition(15, 158);
        String firstText = getText(262154);
        String secondText = getText(262155 + selectedChoice);
        labelButtons[4] = allocItem(firstText);
        // Labels 4 and 5 end at x 152, measured with textHeight; label 4 has a further 5-pixel
        // margin, and label 5 sits rectCode pixels below it.
        labelButtons[4].setPosition(152 - textHeight(firstText) - 5, 120);
        labelButtons[5] = allocItem(secondText);
        labelButtons[5].setPosition(152 - textHeight(secondText), 120 + rectCode);
        for (int idx = 0; idx < 6; idx++) {
            labelButtons[idx].kind = 39;
            labelButtons[idx].locked = true;
            labelButtons[idx].addToLayer();
        }
    }

    /**
     * Puts the camera back to its idle look (animation and variant 2, direction 3, no target,
     * stopped) and restores the dialog sprite and colours.
     */
    private final void resetGameState() {
        isFinished = false;
        dialogNode.spriteInfo.addToLayer();
        dialogNode.spriteInfo.locked = false;
        queueSound(-1, 131094);
        kNode.spriteInfo.height = 0;
        camera.active = false;
        camera.target = null;
        camera.moving = false;
        camera.tileX = 0;
        camera.tileY = 0;
        camera.spriteInfo.setAnim(2);
        camera.spriteInfo.setVariant(2);
        camera.spriteInfo.addToLayer();
        camera.direction = 3;
        // A finished run outside play goes to the game-over state; otherwise the camera goes back
        // to its fixed start unless eFlag keeps its current position.
        if (finishedFlag && !inPlay) {
            kNode.spriteInfo.removeFromLayer();
            gameOver3 = true;
            refreshLayers(true);
        } else if (!eFlag) {
            camera.x = 950272;
            camera.y = -2408448;
        }
        colorA = baseColor;
        colorB = 16777215;
    }

    /**
     * Each non-null combo text becomes a locked label, with rows 20 pixels apart from y 137, so
     * entry 2 lands at y 177. Null entries leave gaps and do not touch their labelButtons slot.
     */
    private final void drawMenuItems() {
        for (int idx = 0; idx < comboTexts.length; idx++) {
            if (comboTexts[idx] != null) {
                labelButtons[idx] = allocItem(comboTexts[idx]);
                labelButtons[idx].kind = 39;
                labelButtons[idx].setPosition(88, 137 + idx * 20);
                labelButtons[idx].nextAnim = 1;
                labelButtons[idx].locked = true;
                labelButtons[idx].addToLayer();
            }
        }
    }

    /**
     * Shows the combo result: the tier icon (if any), the combo labels and a 1500 dialog timer,
     * then hides and unlocks the slot sprites involved and queues a create.
     */
    private final void showDialog() {
        refreshLayers(true);
        if (comboTier != -1) {
            selectedIcon = iconButtons[comboTier];
            selectedIcon.setAnim(comboTimer);
            selectedIcon.setLooping(comboCompleted);
            selectedIcon.addToLayer();
        }
        dialogTimer = 1500;
        drawMenuItems();
        // Tiers 0 to 4 all act on the active bank's slot with create id 11; tier 5 acts on the
        // other bank's slot with id 13. A tier of -1 matches no case, so only the final unlock
        // runs.
        switch (comboTier) {
            case 0:
            case 1:
                buttonSlots[layerRefs[bankIndex]].height = 0;
                queueCreate(11, true, 1);
                break;
            case 2:
            case 3:
            case 4:
                buttonSlots[layerRefs[bankIndex]].height = 0;
                queueCreate(11, true, 1);
                break;
            case 5:
                buttonSlots[layerRefs[1 - bankIndex]].height = 0;
                buttonSlots[layerRefs[1 - bankIndex]].locked = false;
                queueCreate(13, true, 1);
                break;
        }
        // Runs after the switch, so the active bank's slot ends unlocked for every tier.
        buttonSlots[layerRefs[bankIndex]].locked = false;
    }

    private static final void startGame() {
        setLength(0, 0);
        scoreBar.addToLayer();
        kNode.spriteInfo.locked = true;
        readyFlag = true;
        runningFlag = true;
        // The outer if governs the whole layoutType chain, so a cue plays only at difficulty 56
        // when not continuing. Its second argument is 2 if scoreBar is already linked, else 1.
        if (difficulty == 56 && !continueFlag)
            if (layoutType == 1) {
                playCue(65547, scoreBar.isLinked() ? 2 : 1);
            } else if (layoutType == 2) {
                playCue(65552, scoreBar.isLinked() ? 2 : 1);
            }
    }

    private final void startLevel() {
        queueSound(-1, 131094);
        dFlag = false;
        repaintNeeded = true;
        kNode.spriteInfo.height = 9;
        // The spawn offset grows by 138 per unit of lastSpeed from 49152, so lastSpeed 2 gives
        // 49428.
        spawnOffset = lastSpeed * 138 + 49152;
        // Bodies are cleared before the impulse is applied to the camera velocity; font and reset
        // timer are reset only outside play.
        Body.clearAll();
        timerA = 0;
        applyImpulse(camera.velocity, false);
        if (!inPlay) {
            resetFont();
            resetTimer = 0;
        }
    }

    private final void showLoadingScreen() {
        prepareLevel(currentEntry2, gameLevel);
        clearDisplay();
        releaseResources();
        kNode.spriteInfo.removeFromLayer();
        startFlag = false;
        // Runs after the display is cleared and resources are released, and before the exit button
        // is shown with height 2.
        waitFor(3000L);
        exitButton.addToLayer();
        exitButton.height = 2;
    }

    private final void showPauseScreen() {
        clearDisplay();
        releaseResources();
        kNode.spriteInfo.removeFromLayer();
        pauseFlag = false;
        waitFor(3000L);
        // The pause screen shows the exit button with height 0, and not at all in level 4.
        if (gameLevel != 4) {
            exitButton.addToLayer();
            exitButton.height = 0;
        }
    }

    /**
     * Resets a match for replay: sets difficulty 3, prefetches slot 59, zeroes the camera position
     * and speed counters, and puts the kNode sprite back at height 1.
     */
    private final void restartMatch() {
        loadedFlag = true;
        helpButton.removeFromLayer();
        actionButtons[activePlayer].removeFromLayer();
        difficulty = 3;
        prefetchSlot(59);
        updateTimers();
        clearDisplay();
        setVector(cameraPos, 0, 0);
        continueFlag = false;
        canMove = false;
        inPlay = true;
        bulletBody.moveTo(0, 0);
        refreshLayers(true);
        kNode.spriteInfo.addToLayer();
        kNode.spriteInfo.height = 1;
        kNode.reset();
        timerA = 0;
        queueSound(-1, 131094);
        lastSpeed = 0;
        subTickCounter = 0;
        buttonSlots[layerRefs[bankIndex]].setAnim(0);
        // Bank 1's cue plays only when its lastFrameDir is not -1. The id is 917504 plus the
        // offsetTable entry, so layerRefs[1] = 2 gives 655360.
        if (lastFrameDir[1] != -1)
            playCue(917504 + offsetTable[layerRefs[1]], 1);
    }

    private final void beginRound() {
        bankIndex = 0;
        // bankIndex is set before each selectSlot call. Bank 0 gets slot 0 in bonus mode 9 or when
        // its ref is 4, otherwise its own ref; bank 1 always gets slot 4, and bankIndex is still 1
        // when this returns.
        if (bonusEnabled == 9 || layerRefs[0] == 4)
            selectSlot(0);
        else
            selectSlot(layerRefs[0]);
        bankIndex = 1;
        selectSlot(4);
        rebuildLayers();
        // Row layoutType of levelTable gives the slot to prefetch in column 0 and the final cue in
        // column 1.
        prefetchSlot(levelTable[layoutType][0]);
        advanceCounter();
        updateTimers();
        clearDisplay();
        refreshLayers(true);
        playCue(64 + layoutType, 0);
        if (bonusEnabled == 9) {
            queueSound(131089, 131094);
        } else {
            queueSound(-1, 131094);
            if (layoutType == 0)
                playCue(65539, 1);
        }
        playCue(levelTable[layoutType][1], 1);
    }

    /**
     * Starts a wave round with fixed mode 3, level 4 and difficulty 5, spends one bonusValue, and
     * picks its flags and cues from levelIndex and the new bonusValue.
     */
    private final void advanceRound() {
        mode = 3;
        gameLevel = 4;
        difficulty = 5;
        bankIndex = 0;
        activePlayer = 1;
        rebuildLayers();
        prefetchSlot(wavesTable[levelIndex]);
        updateTimers();
        bonusValue--;
        // The decremented value is saved to column 5 of the current entry's stats only when
        // bonusEnabled is 1.
        if (bonusEnabled == 1)
            statTable[currentEntry2][5] = bonusValue;
        runTasks();
        clearDisplay();
        inPlay = true;
        // Level index 9 is the only one that sets bonusFlag; every other index sets endingFlag
        // instead.
        if (levelIndex == 9) {
            bonusFlag = true;
            endingFlag = false;
        } else {
            endingFlag = true;
            bonusFlag = false;
        }
        Sprite.loadPalette(bdValues[0]);
        refreshLayers(true);
        // pendingRepaint lasts for one call: when it is false, realizing finishes and
        // prefetchFlags is replaced by exactly 0x2000; it is cleared either way.
        if (!pendingRepaint) {
            finishRealize();
            prefetchFlags = 0;
            prefetchFlags |= 0x2000;
        }
        pendingRepaint = false;
        // The first nav button is shown looping at frame countdown only if a sound is pending and
        // it is not already linked.
        if (hasPendingSound() && !navButtons[0].isLinked()) {
            navButtons[0].looping = true;
            navButtons[0].frame = (short) countdown;
            navButtons[0].addToLayer();
        }
        if (pendingSound && lastState != 3) {
            pendingSound = false;
            playCue(116, 0);
        }
        // At bonusValue 2 a cue plays only for levelIndex up to 14, plus an extra one in bonus
        // mode 3. Otherwise multiples of 3, including 0, play 101 + levelIndex, so bonusValue 6 at
        // level 3 plays cue 104.
        if (bonusValue == 2) {
            if (levelIndex <= 14) {
                if (bonusEnabled == 3)
                    playCue(70 + levelIndex, 0);
                playCue(86 + levelIndex, 1);
            }
        } else if (bonusValue % 3 == 0)
            playCue(101 + levelIndex, 1);
    }

    /**
     * Runs one loading step per call, chosen by stateIndex, and keyCost counts progress for the
     * bar drawn below.
     */
    private final void updateProgressBar() {
        switch (stateIndex) {
            case 0:
                keyCost += loadStep(500);
                if (keyCost == -1)
                    stateIndex++;
                break;
            case 1:
                initEntries();
                stateIndex++;
                break;
            case 2:
                beginEntry(entryIndex);
                stateIndex++;
                break;
            case 3:
                // loadStep returning -1 ends this stage: pending count is added to keyCost and
                // entry processing starts at level 3, step 0.
                int step = loadStep(500);
                if (step == -1) {
                    keyCost += loadPendingCount();
                    levelCount2 = 3;
                    remainingSteps = 0;
                    stateIndex++;
                } else {
                    keyCost += step;
                }
                break;
            case 4:
                // Each call handles one step of the entry: level 3 steps the entry, level 4
                // creates its object only if the step exists, and other levels use stepOther.
                if (!isEntryDone(entryIndex)) {
                    switch (levelCount2) {
                        case 3:
                            stepEntry(levelCount2, entryIndex, remainingSteps);
                            break;
                        case 4:
                            if (hasEntry(levelCount2, entryIndex, remainingSteps))
                                startCreate(levelData2[levelCount2][entryIndex][remainingSteps]);
                            break;
                        default:
                            stepOther(levelCount2, entryIndex, remainingSteps);
                            break;
                    }
                    remainingSteps++;
                    keyCost++;
                    // When no step exists at the new index, processing moves to the next level,
                    // and phaseCounter gains the number of steps done minus one.
                    if (!hasEntry(levelCount2, entryIndex, remainingSteps)) {
                        levelCount2++;
                        phaseCounter += remainingSteps - 1;
                        remainingSteps = 0;
                    }
                    if (!isEntryDone(entryIndex)) {
                        // Reaching level 5 marks the entry available and leaves this state; an
                        // entry reported done also leaves it.
                        if (levelCount2 == 5) {
                            stateIndex++;
                            availability[entryIndex] = true;
                        }
                        break;
                    }
                    stateIndex++;
                }
                break;
        }
        // progress bar, drawn once loading has started
        if (stateIndex >= 3) {
            // Width grows linearly with progress and is capped at 69 so it stays inside the
            // 70-wide frame; keyCost 46 and heightCost 100 give 68 * 50 / 100 = 34. heightCost
            // must not be zero.
            int width = 68 * (keyCost + 4) / heightCost;
            if (width >= 70)
                width = 69;
            // setColor takes 0xRRGGBB, so the frame and the bar use two fixed colours, drawn with
            // the clip reset to the full 176x220 area.
            backGraphics.setClip(0, 0, 176, 220);
            backGraphics.setColor(16724787);
            backGraphics.drawRect(53, 156, 70, 10);
            backGraphics.setColor(16777215);
            backGraphics.fillRect(54, 157, width, 9);
        }
    }

    /**
     * Cycles among three choices with wrap-around and keeps focusFlag, then redraws the current
     * choice; the earlier one is cleared only if the selection or focus changed.
     */
    private final void moveSelection() {
        int previous = selectedChoice;
        boolean lastHeld = focusFlag;
        // Masks 2 and 3 move up and down through 0 to 2 and drop focus; a new press of mask 4
        // drops focus, and a new press of mask 5 gains it on a non-selectable choice.
        if (isKeyHeld(clipValues[2])) {
            if (--selectedChoice < 0)
                selectedChoice = 2;
            focusFlag = false;
        } else if (isKeyHeld(clipValues[3])) {
            if (++selectedChoice > 2)
                selectedChoice = 0;
            focusFlag = false;
        } else if ((pressedKeys & ~releasedKeys & clipValues[4]) != 0 && focusFlag) {
            focusFlag = false;
        } else if ((pressedKeys & ~releasedKeys & clipValues[5]) != 0 && !isSelectable(selectedChoice) && !focusFlag) {
            focusFlag = true;
        }
        // These checks run after key handling and override it: a valid or active choice forces
        // focus on, and a selectable choice forces it off, with the last check winning.
        if ((isChoiceValid(selectedChoice) || isChoiceActive(selectedChoice)) && !focusFlag) {
            focusFlag = true;
        }
        if (focusFlag && isSelectable(selectedChoice))
            focusFlag = false;
        if (selectedChoice != previous || focusFlag != lastHeld)
            clearChoice(backGraphics, previous);
        drawChoices(backGraphics, selectedChoice, focusFlag, true);
    }

    private final void updateLabels() {
        int offset = iCounter * 24;
        // bufferData holds 24-byte records, so iCounter 2 reads the int at byte 48.
        int value = readInt32(bufferData, offset);
        labelButtons[5].frame = 0;
        labelButtons[3].looping = false;
        labelButtons[4].looping = false;
        // Choice 0 loops label 3, choice 1 loops label 4, and choice 2 shows frame 1 of label 5.
        if (selectedChoice == 0) {
            labelButtons[3].looping = true;
        } else if (selectedChoice == 1) {
            labelButtons[4].looping = true;
        } else if (selectedChoice == 2) {
            labelButtons[5].frame = 1;
        }
        labelButtons[5].dirty = true;
        labelButtons[4].dirty = true;
        labelButtons[3].dirty = true;
        labelButtons[5].nextAnim = value;
        // Label 5 loops when bit iCounter of colorMask is clear; with the initial mask of 1, only
        // entry 0 stays still.
        labelButtons[5].looping = (1 << iCounter & colorMask) == 0;
    }

    private final void playTurnSound() {
        // && binds tighter than ||, so the sound plays when level 2 has this bank's flag set, or
        // when bank 0's flag is set. The flag is used up before the cue is chosen from the nav
        // button frame.
        if (gameLevel == 2 && pressedFlags[bankIndex] || bankIndex == 0 && pressedFlags[0]) {
            pressedFlags[bankIndex] = false;
            switch (navButtons[bankIndex].frame) {
                case 1:
                    playCue(65603, 0);
                    break;
                case 3:
                    // Frame 3 picks one of two cues depending on whether mode is 1.
                    playCue(mode == 1 ? 65602 : 65605, 0);
                    break;
                case 11:
                    playCue(65604, 0);
                    break;
            }
        }
    }

    /**
     * Fills all 32 masks. Entries 2 to 5 are the direction masks read by navigation; the same four
     * values repeat at 8 to 11 and 19 to 22, and 24 to 27 repeat at 28 to 31.
     */
    private final void initTileTable() {
        clipValues[0] = 2097184;
        clipValues[1] = 32768;
        clipValues[2] = 131076;
        clipValues[3] = 1048832;
        clipValues[4] = 262160;
        clipValues[5] = 524352;
        clipValues[6] = 2129952;
        clipValues[7] = 16384;
        clipValues[8] = 131076;
        clipValues[9] = 1048832;
        clipValues[10] = 262160;
        clipValues[11] = 524352;
        clipValues[12] = 1310992;
        clipValues[13] = 655428;
        clipValues[14] = 1024;
        clipValues[15] = 2;
        clipValues[16] = 8;
        clipValues[17] = 1;
        clipValues[18] = 512;
        clipValues[19] = 131076;
        clipValues[20] = 1048832;
        clipValues[21] = 262160;
        clipValues[22] = 524352;
        clipValues[23] = 2048;
        clipValues[24] = 2;
        clipValues[25] = 512;
        clipValues[26] = 128;
        clipValues[27] = 8;
        clipValues[28] = 2;
        clipValues[29] = 512;
        clipValues[30] = 128;
        clipValues[31] = 8;
    }

    private void updateLoadState() {
        // Phase 0 sets up the intro and opens menu 2. A tutorial forces layoutType 0 and uses
        // message delay 56 instead of 60. Phase 1 picks menu 68 with a cue or menu 52, and any
        // later phase finishes loading.
        switch (phase) {
            case 0:
                pendingSound = true;
                introFlag = true;
                selectSlot(layerRefs[0]);
                flushLog();
                if (tutorialFlag) {
                    layoutType = 0;
                    messageDelay = 56;
                } else {
                    messageDelay = 60;
                }
                entryIndex = 1;
                setMenu(2);
                break;
            case 1:
                if (canAdvance()) {
                    playCue(65609, 0);
                    setMenu(68);
                } else
                    setMenu(52);
                break;
            default:
                finishLoad();
        }
    }

    private void loadMessage() {
        String appVersion;
        // Each phase sets errorText2 from a fetched text with argument 5000. Phase 1 also ticks a
        // sound and queues a removal.
        switch (phase) {
            case 0:
                errorText2 = fetchText(getText(65536), 5000);
                break;
            case 1:
                errorText2 = fetchText(getText(65537), 5000);
                tickSound();
                queueRemove(1, true, 1);
                break;
            case 2:
                markUsed(5);
                loadStep(-1);
                // MIDlet-Version is a standard attribute of the application descriptor, and its
                // value replaces "%s" in the message.
                appVersion = ((MIDlet) GameMIDlet2.instance).getAppProperty("MIDlet-Version");
                errorText2 = formatMessage(getText(327680), "%s", appVersion);
                break;
        }
    }

    /**
     * Returns only the "%t" tokens found after the last "|", one per occurrence; all other text is
     * dropped and null gives "".
     */
    private static final String stripTimeTokens(String text) {
        if (text == null)
            return "";
        String token = new StringBuffer().append('%').append('t').toString();
        String result = "";
        int length1 = text.length();
        // Without a "|", lastIndexOf gives -1 and indexOf treats a negative start as 0, so the
        // whole string is searched. "a%t|b%t%t" finds tokens at 5 and 7 and returns "%t%t".
        for (int found = text.indexOf(token, text.lastIndexOf('|', length1)); found != -1
                && found <= length1; found = text.indexOf(token, found + 1)) {
            result = new StringBuffer().append(result).append(token).toString();
        }

        return result;

    }

    private static final void setButtonsEnabled(boolean enabled, boolean includeFirst, boolean flag, boolean apply) {
        // Starting at 1 when includeFirst is false skips the first page body. For each body,
        // locked is set from enabled, dirty from flag, and apply also removes its sprite from the
        // layer.
        for (int idx = includeFirst ? 0 : 1; idx < 16; idx++) {
            pageMenus[idx].spriteInfo.locked = enabled;
            pageMenus[idx].spriteInfo.dirty = flag;
            if (apply)
                pageMenus[idx].spriteInfo.removeFromLayer();
        }
    }

    private final void queueCreateImage(int index) {
        // Queues the create only while pendingCount is non-zero, and queueDelete below does the
        // same for removals.
        if (pendingCount() != 0)
            queueCreate(index, true, 1);
    }

    private final void queueDelete(int index) {
        if (pendingCount() != 0)
            queueRemove(index, true, 1);
    }

    // shakes the board offsets while shakeTicks runs down, then snaps them back
    private final void updateScrollOffset() {
        int offsetX = boardOffset;
        int offsetY = drawX;
        int limit = 60;
        int zero = 0;
        // Bank 0 rests at (60, 0) and bank 1 at (0, 0). Each tick moves a coordinate 3 pixels off
        // its rest value or back, so bank 0's x alternates 60, 57, 60.
        if (shakeTicks > 0) {
            if (bankIndex == 0) {
                offsetX += offsetX >= limit ? -3 : 3;
                offsetY += offsetY >= 0 ? -3 : 3;
            } else {
                offsetX += offsetX <= zero ? 3 : -3;
                offsetY += offsetY <= 0 ? 3 : -3;
            }
            shakeTicks = (byte) (shakeTicks - 1);
        } else if (shakeTicks == 0) {
            shakeTicks = (byte) (shakeTicks - 1);
            offsetY = 0;
            offsetX = (bankIndex == 0) ? limit : zero;
        }
        boardOffset = offsetX;
        drawX = offsetY;

    }
}
