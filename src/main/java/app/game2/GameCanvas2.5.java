/*
 * Runs one part of the game canvas: a round state machine, on-demand creation and placement of
 * interface sprites chosen by numeric id, and saving and loading of three save slots and a
 * five-row score table as byte records. transition is called with a state id, a phase and a ready
 * flag, and records the current state in stateStack[frameCounter]. To switch states it runs the
 * old state's phase 2, stores the new id, then runs the new state's phase 0. Almost all data is
 * static and shared: statTable and entryText per slot, numberTable and stringTable for scores, and
 * levelData rows of 14 ints picked by layerRefs[bankIndex]. Slot n is stored as record 1+n and
 * scores as record 4.
 */
package app.game2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas2
  extends Canvas
  implements Runnable, PlayerListener
{
  public static int publicState;
  private static byte[] resourceBytes;
  private static int listenerState = 0;
  private static int copyOffset = 0;
  private static DataInputStream resourceStream = null;
  private static int closeState = 0;
  private static int imageIndex = 0;
  private Player[] players = new Player[14];
  private VolumeControl[] volumeControls = new VolumeControl[14];
  private byte soundMode;
  private boolean soundPaused = false;
  private int soundIndex;
  public static byte[] sharedBytes;
  private static Image[] images = {null, null};
  private static byte textMode;
  private static byte errorCode;
  private static byte fillMode;
  private static byte rectMode;
  private static int tickCounter = 0;
  private static int gcCounter = 0;
  private static int propertyIndex = -1;
  static int previousKeyState;
  static int keyState;
  static int clipHeight;
  static int clipWidth;
  static int[] displayValues = new int[16];
  static Body stateBody = null;
  static int searchIndex;
  static int insertIndex;
  static int[] paramBuffer = null;
  static int[] flags = new int[8];
  static int currentValue;
  static int fontValue;
  static int roundPhase;
  static int stopHits;
  static int subIndex;
  static int[] levelData;
  /**
   * Five [start, end] index pairs. Row 0's end sets where itemX starts each round; rows 1 to 4 are
   * zeroed when state 1 is entered, and row 1 is filled by state 3.
   */
  static int[][] slotRanges = new int[5][2];
  static boolean primaryEnabled;
  static boolean secondaryEnabled;
  static Body cursorNode;
  static int yieldValue;
  static int bestSleep;
  static int bestSlot;
  static int itemX;
  static int activeState;
  static int[] valueTable = new int[24];
  static int actionCount;
  static int eventCode;
  static byte gameMode;
  static boolean forceUpdate;
  static int levelCount;
  static int eventCounter = 0;
  /**
   * Holds the current state id for each frameCounter value. -1 is the id used to leave the
   * machine, and it falls to the default case of transition.
   */
  int[] stateStack = new int[8];
  int frameCounter;
  static byte menuMode;
  static boolean active;
  static boolean boardShown;
  static byte cursorIndex;
  static int scrollY;
  static boolean completed;
  static int savedMode;
  static int leftMargin = 40;
  static int menuShift = -68;
  static byte[] packedData;
  static int bonusEnabled;
  static int mode;
  static int currentEntry2;
  static String[] stringTable;
  static int[][] numberTable;
  static byte defaultKey;
  static boolean bonusFlag;
  static int lastSpeed;
  static int[] startPoint = newVector(0, 0);
  static Body markerBody;
  static Body camera;
  Sprite titleImage;
  static Sprite cursorItem;
  static Sprite helpButton;
  static Sprite[] actionButtons;
  static Sprite[] navButtons;
  static Sprite[] buttonSlots = new Sprite[9];
  static Sprite clearButton;
  static Sprite undoButton;
  static Sprite[] labelSprites;
  static Sprite exitButton;
  static Sprite boardSprite;
  static Sprite headerButton;
  static Sprite cursorButton;
  static Sprite boardButton;
  static Sprite stateIcon;
  static int bonusValue;
  static int bankIndex;
  static boolean inPlay;
  static boolean canMove;
  static boolean gameOver;
  static boolean aborted;
  static int baseBonus;
  static int[][] padding = new int[2][4];
  static int[][] rankTable;
  static int[] layerRefs = new int[2];
  static Body dialogNode;
  static Sprite scoreBar;
  static Sprite infoBox;
  static Sprite layoutBar;
  /**
   * Evaluated once at class initialisation, while bankIndex still has its default 0, so it starts
   * as 60 and does not follow later changes to bankIndex.
   */
  static int boardOffset = 60 - bankIndex * 60;
  static Sprite[] iconButtons = new Sprite[6];
  static Sprite okButton;
  static Sprite cancelButton;
  static int[] clipValues = new int[32];
  /**
   * Three slots of seven ints. Field 0 is a status compared with 0, 3 and 4. Field 1 goes to
   * applySlotLevel and field 2 is the mode. Field 3 starts at 150 and collects bonuses, field 4
   * halved gives a rankTable row, field 5 resets to 3, and field 6 is a bitmask of ranks already
   * given a bonus.
   */
  static int[][] statTable = new int[3][7];
  /**
   * Each element must hold a StringBuffer before any slot method runs, because clearEntryText,
   * loadSlot and saveSlot use the buffers directly.
   */
  static StringBuffer[][] entryText = new StringBuffer[3][1];
  static boolean abortFrame;
  boolean pendingFlag;

  // State machine: phase 0 enters a state, phase 1 updates it, phase 2 leaves it.
  private final void transition(int state, int phase, boolean ready)
  {
    // Each case acts only in phase 1 (update, mostly only when ready is true) and phase 0 (entry).
    // Phase 2 and any other state id, -1 included, do nothing here.
    switch (state) {
    case 0: 
      if (phase == 1) {
        if (ready) {
          if (canMove && inPlay) {
            // The old state's phase 2 runs before stateStack is overwritten, so that state's exit
            // work sees its own id. The state becomes 1 only when canMove and inPlay are both
            // true, and -1 otherwise.
            transition(this.stateStack[this.frameCounter], 2, false);
            this.stateStack[this.frameCounter] = 1;
            transition(1, 0, false);
            return;
          }
          transition(this.stateStack[this.frameCounter], 2, false);
          this.stateStack[this.frameCounter] = -1;
          transition(-1, 0, false);
          return;
        }
        return;
      }
      if (phase == 0) {
        if (!canMove) {
          // When movement is not allowed, lastSpeed is chosen at random between the row's fields 3
          // and 4, each first turned into hundredths by *100>>14. For example, 8192 and 16384 give
          // 50 and 100. If randomInt(50) returned 20, lastSpeed = 16384*70/100 = 11468.
          setVector(startPoint, 0, 16384);
          lastSpeed = 16384 * 
            (randomInt((levelData[layerRefs[bankIndex] * 14 + 4] * 100 >> 14) - (levelData[layerRefs[bankIndex] * 14 + 3] * 100 >> 14)) + (levelData[layerRefs[bankIndex] * 14 + 3] * 100 >> 14)) / 100;
        } else if (!inPlay) {
          // Before play starts, mode 1 puts the camera at a jittered position; other modes take it
          // from fields 9 and 10 of the level row.
          if (mode == 1) {
            int[] point = newVector(0, 0);
            jitterPosition(point);
            camera.setPosition(point[0], point[1]);
            point = null;
          } else {
            camera.x = levelData[layerRefs[bankIndex] * 14 + 9];
            camera.y = levelData[layerRefs[bankIndex] * 14 + 10];
          }
          // The start point is the vector from the camera to the fixed point (950272, -917504),
          // and the speed comes from field 1 of the level row.
          int[] point = newVector(950272 - camera.x, -917504 - camera.y);
          setVector(startPoint, point[0], point[1]);
          lastSpeed = fixedScale(levelData[layerRefs[bankIndex] * 14 + 1]);
          point = null;
        } else if (inPlay && bonusFlag && mode == 1 && completed) {
          int[] point = newVector(0, 0);
          jitterPosition(point);
          camera.setPosition(point[0], point[1]);
          point = null;
        }
        // This tail runs on every entry to state 0 whatever branch was taken, so gameMode,
        // forceUpdate, levelCount and aborted always start fresh.
        refreshScene();
        gameMode = 0;
        forceUpdate = false;
        levelCount = 0;
        aborted = false;
        return;
      }
      return;
    case 1: 
      if (phase == 1) {
        enterSubState(2);
        // A board opened on the previous update is closed first, so it stays open for at most one
        // update.
        if (active) {
          active = false;
          boardSprite.locked = false;
          boardShown = false;
        }
        if (ready) {
          // keyState & ~previousKeyState keeps only the bits pressed this frame. For example,
          // previous 0b0100 and now 0b0110 give 0b0010, which then must match clipValues[1].
          // pendingFlag opens the board the same way and is cleared when used.
          if ((keyState & ~previousKeyState & clipValues[1]) != 0 || pendingFlag) {
            pendingFlag = false;
            active = true;
            boardSprite.locked = true;
            boardSprite.removeFromLayer();
            boardShown = true;
            queueEvent(26);
            return;
          }
          // In a bonus round outside mode 1, stopHits reaching 2 (not 9) or any other limit ends
          // the attempt. It goes to state 5 only when levelCount is not 0 and either is -1 or
          // bestSleep reached 8192. Otherwise stepAttempt runs and levelCount counts up unless it
          // is -1.
          if (mode != 1 && bonusFlag) {
            if (stopHits >= 2 || bestSleep >= 8192 || itemX >= 60 || actionCount >= 8) {
              if ((levelCount == -1 || bestSleep >= 8192) && levelCount != 0) {
                abortFrame = false;
                // The move to state 5 here stores the id without running state 1's phase 2, which
                // does nothing in the switch anyway.
                this.stateStack[this.frameCounter] = 5;
                transition(5, 0, false);
                return;
              }
              stepAttempt();
              if (levelCount != -1) {
                levelCount++;
                updateStep(1, false);
              }
            }
          } else if (stopHits >= 9 || bestSleep >= 8192 || itemX >= 60 || actionCount >= 8) {
            abortFrame = false;
            this.stateStack[this.frameCounter] = 5;
            transition(5, 0, false);
            return;
          }
        }
        return;
      }
      if (phase == 0) {
        abortFrame = true;
        roundPhase = 0;
        // gameMode decides which sides come from level row fields 12 and 13. Mode 1 always enables
        // the secondary side, mode 2 the primary side, and any other mode reads both from the row.
        if (gameMode == 1) {
          primaryEnabled = levelData[layerRefs[bankIndex] * 14 + 12] != 0;
          secondaryEnabled = true;
        } else if (gameMode == 2) {
          primaryEnabled = true;
          secondaryEnabled = levelData[layerRefs[bankIndex] * 14 + 13] != 0;
        } else {
          primaryEnabled = levelData[layerRefs[bankIndex] * 14 + 12] != 0;
          secondaryEnabled = levelData[layerRefs[bankIndex] * 14 + 13] != 0;
        }
        actionCount = 0;
        // New items are numbered from one past the end of range 0. activeState and yieldValue
        // start from the same index.
        itemX = slotRanges[0][1] + 1;
        activeState = itemX;
        stopHits = 0;
        subIndex = 0;
        bestSlot = -1;
        bestSleep = 0;
        for (int range = 1; range < 5; range++) {
          slotRanges[range][0] = 0;
          slotRanges[range][1] = 0;
        }
        // The body list is rebuilt before cursorNode takes its head, so the walk in later states
        // starts from current bodies.
        Body.rebuildList();
        cursorNode = Body.head;
        yieldValue = itemX;
        return;
      }
      return;
    case 3: 
      if (phase == 1) {
        updateStep(1, false);
        if (ready) {
          this.stateStack[this.frameCounter] = 5;
          transition(5, 0, false);
          return;
        }
        return;
      }
      if (phase == 0) {
        roundPhase = 1;
        actionCount = 0;
        // Range 1 opens at the first free item index. Each body simulated below may move itemX
        // past it.
        itemX = slotRanges[0][1] + 1;
        slotRanges[1][0] = itemX;
        Body.rebuildList();
        cursorNode = Body.head;
        if (bonusFlag) {
          camera.x = 950272;
          camera.y = -2408448;
        }
        // For each active body whose type bit is set in word 0 of this bank's flags, a target is
        // built. The body-to-camera difference is normalised, scaled by -106496 so it points back
        // toward the camera, and added to the body's position. That target is then passed to
        // simulateBody.
        while (cursorNode != null) {
          if (!cursorNode.inactive) {
            int type = cursorNode.type;
            // flags keeps four words per bank. For example, bankIndex 1 and type 3 test flags[4] &
            // 8.
            if ((flags[(bankIndex << 2) + 0] & 1 << type) != 0) {
              int[] offset = newVector(cursorNode.x - camera.x, cursorNode.y - camera.y);
              normalizeVector(offset);
              scaleVector(offset, -106496);
              offset[0] = cursorNode.x + offset[0];
              offset[1] = cursorNode.y + offset[1];
              int[] params = { 16384, 0, 3276, 16384 };
              activeState = simulateBody(cursorNode, offset, null, params, null);
            }
          }
          cursorNode = cursorNode.nextBody;
        }
        // If itemX never moved, range 1 is reset to [0, 0]. Otherwise it closes at the last used
        // index: itemX going from 5 to 8 gives [5, 7].
        if (slotRanges[1][0] == itemX) {
          slotRanges[1][0] = 0;
          slotRanges[1][1] = 0;
        } else {
          slotRanges[1][1] = itemX - 1;
        }
        bestSleep = 0;
        return;
      }
      return;
    case 5: 
      if (phase == 1) {
        // A negative bestSlot means no slot was chosen this round. The branches below test that
        // case first.
        eventCode = bestSlot;
        if (ready) {
          // With no slot while still in the first round phase and gameMode below 3, gameMode moves
          // on and state 1 is entered again. In mode 2 defaultKey is applied first, and
          // forceUpdate is set unless that key is 9.
          if (eventCode < 0 && gameMode < 3 && roundPhase == 1) {
            if (mode == 2) {
              selectOption(defaultKey);
              forceUpdate = defaultKey != 9;
            }
            gameMode++;
            transition(this.stateStack[this.frameCounter], 2, false);
            this.stateStack[this.frameCounter] = 1;
            transition(1, 0, false);
            return;
          }
          // With no slot in a later phase, the first time through a mode 1 bonus play the camera
          // is jittered, completed is set and state 1 restarts. Because completed is now set, the
          // next miss goes on to state 3.
          if (eventCode < 0 && roundPhase != 1) {
            if (mode == 1 && !completed && inPlay && bonusFlag && mode == 1) {
              completed = true;
              int[] point = newVector(0, 0);
              jitterPosition(point);
              camera.setPosition(point[0], point[1]);
              point = null;
              refreshScene();
              transition(this.stateStack[this.frameCounter], 2, false);
              this.stateStack[this.frameCounter] = 1;
              transition(1, 0, false);
              return;
            }
            forceUpdate = false;
            this.stateStack[this.frameCounter] = 3;
            transition(3, 0, false);
            return;
          }
          // A miss after gameOver marks the round aborted and leaves to -1. Any chosen slot goes
          // to state 6.
          if (gameOver && eventCode < 0) {
            aborted = true;
            transition(this.stateStack[this.frameCounter], 2, false);
            this.stateStack[this.frameCounter] = -1;
            transition(-1, 0, false);
            return;
          }
          this.stateStack[this.frameCounter] = 6;
          transition(6, 0, false);
          return;
        }
        return;
      }
      return;
    case 6: 
      if (phase == 1) {
        if (ready) {
          transition(this.stateStack[this.frameCounter], 2, false);
          this.stateStack[this.frameCounter] = -1;
          transition(-1, 0, false);
          return;
        }
        return;
      }
      if (phase == 0) {
        // With no slot, the start point aims at the first active body whose type bit matches word
        // 1 of the bank's flags in mode 2, or word 0 otherwise. The break leaves cursorNode on
        // that body, and speed is fixed at 12288.
        if (eventCode < 0) {
          cursorNode = Body.head;
          while (cursorNode != null) {
            if (!cursorNode.inactive) {
              int type = cursorNode.type;
              if (mode == 2 ? (flags[(bankIndex << 2) + 1] & 1 << type) != 0
                  : (flags[(bankIndex << 2) + 0] & 1 << type) != 0) {
                int[] offset = newVector(cursorNode.x - camera.x, cursorNode.y - camera.y);
                setVector(startPoint, offset[0], offset[1]);
                break;
              }
            }
            cursorNode = cursorNode.nextBody;
          }
          lastSpeed = 12288;
          return;
        }
        beginShot(eventCode);
        return;
      }
      return;
    default: 
      return;
    }
  }

  /**
   * Creates or refreshes the sprite, overlay or screen for one id. Most ids reuse an existing
   * object and only reset its state. Ids 16, 27, 61, 77 and 83 always make new objects, and
   * unknown ids do nothing.
   */
  private final void initSprite(int spriteId)
  {
    // Passed to every Sprite built from a size record in packedData.
    int defaultLink = -1;
    int defaultFlags = 0;
    switch (spriteId) {
    case 16: 
      headerButton = new Sprite();
      headerButton.kind = 16;
      headerButton.layer = 1;
      headerButton.locked = true;
      break;
    case 17: 
      this.titleImage = new Sprite(158, 114);
      this.titleImage.setPosition(88, 42);
      break;
    case 24: 
      if (markerBody == null) {
        markerBody = new Body(512, new Sprite());
      }
      markerBody.type = 24;
      markerBody.sprite.setState(24, 0, 0, -99, 0, 0, 3, 1, false);
      break;
    case 27: 
      actionButtons = new Sprite[2];
      for (int button = 0; button < 2; button++) {
        actionButtons[button] = new Sprite();
        actionButtons[button].setState(27, 0, 0, 0, 0, 0, 1, 1, false);
      }
      break;
    case 35: 
      resetOverlay();
      configureOverlay(-1, 3, 12, 11);
      break;
    case 41: 
      if (cursorButton == null) {
        cursorButton = new Sprite();
      }
      cursorButton.setState(41, 0, 0, -99, -99, -99, 5, 2, true);
      break;
    case 43: 
      if (scoreBar == null) {
        scoreBar = new Sprite();
      }
      scoreBar.setState(43, 6, 74, 0, -99, -99, -99, 2, true);
      break;
    case 46: 
    case 47: 
    case 48: 
    case 49: 
    case 50: 
    case 51: 
    case 52: 
    case 53: 
    case 54: 
      // Ids 46 to 54 map to buttonSlots 0 to 8, filling all nine entries.
      initButtonSlot(spriteId - 46);
      break;
    case 55: 
      if (infoBox == null) {
        infoBox = new Sprite();
      }
      infoBox.looping = false;
      infoBox.setState(55, 10, 110, 0, -99, -99, 0, 2, false);
      break;
    case 58: 
      {
        // packedData holds nine bytes per id: width int at +0, height int at +4 and a style byte
        // at +8. So 522 is 9*58, and the same rule gives 531, 567, 576 and 594 below.
        int offset = 522;
        int height = readInt32(packedData, offset + 4);
        int width = readInt32(packedData, offset + 0);
        byte style = packedData[offset + 8];
        if (stateIcon == null) {
          stateIcon = new Sprite(width, height, defaultLink, defaultFlags, false, style);
        }
        stateIcon.setAnim(0);
        stateIcon.layer = 2;
        stateIcon.order = 2;
        if (boardButton == null) {
          boardButton = new Sprite(width, height, defaultLink, defaultFlags, false, style);
        }
        boardButton.setAnim(1);
        boardButton.layer = 2;
        boardButton.order = 2;
        break;
      }
    case 59: 
      {
        int offset = 531;
        int height = readInt32(packedData, offset + 4);
        int width = readInt32(packedData, offset + 0);
        byte style = packedData[offset + 8];
        if (cursorItem == null) {
          cursorItem = new Sprite(width, height, defaultLink, defaultFlags, false, style);
        }
        // The current locked value is passed back in, so resetting the state keeps the lock as it
        // was.
        cursorItem.setState(59, 81, 51, 0, -99, -99, -99, 2, cursorItem.locked);
        break;
      }
    case 60: 
      if (layoutBar == null) {
        layoutBar = new Sprite();
      }
      layoutBar.setState(60, 0, 0, 0, 0, 0, 4, 2, true);
      break;
    case 61: 
      navButtons = new Sprite[2];
      for (int button = 0; button < 2; button++) {
        navButtons[button] = new Sprite();
        navButtons[button].setState(61, 0, 0, 0, -99, -99, 1, 1, true);
      }
      // With boardOffset at 60, the buttons sit at x 6 and x 217, on row 186.
      navButtons[0].setPosition(boardOffset - 60 + 6, 186);
      navButtons[1].setPosition(boardOffset + 157, 186);
      break;
    case 63: 
      {
        int offset = 567;
        int height = readInt32(packedData, offset + 4);
        int width = readInt32(packedData, offset + 0);
        byte style = packedData[offset + 8];
        if (okButton == null) {
          okButton = new Sprite(width, height, defaultLink, defaultFlags, false, style);
        }
        okButton.frame = 0;
        okButton.setAnim(0);
        okButton.setPosition(73, 135);
        okButton.layer = 2;
        okButton.looping = false;
        break;
      }
    case 64: 
      {
        int offset = 576;
        int height = readInt32(packedData, offset + 4);
        int width = readInt32(packedData, offset + 0);
        byte style = packedData[offset + 8];
        if (cancelButton == null) {
          cancelButton = new Sprite(width, height, defaultLink, defaultFlags, false, style);
        }
        cancelButton.frame = 0;
        cancelButton.setAnim(0);
        cancelButton.setPosition(88, 85);
        cancelButton.layer = 2;
        cancelButton.looping = false;
        break;
      }
    case 66: 
      {
        int offset = 594;
        int height = readInt32(packedData, offset + 4);
        int width = readInt32(packedData, offset + 0);
        byte style = packedData[offset + 8];
        if (dialogNode == null) {
          dialogNode = new Body(512, new Sprite(width, height, defaultLink, defaultFlags, false, style));
        }
        dialogNode.type = 66;
        dialogNode.sprite.layer = 1;
        dialogNode.sprite.kind = 66;
        dialogNode.sprite.setPosition(58, 147);
        break;
      }
    case 67: 
    case 68: 
    case 69: 
    case 70: 
    case 71: 
    case 72: 
      {
        int offset = 9 * spriteId;
        int height = readInt32(packedData, offset + 4);
        int width = readInt32(packedData, offset + 0);
        byte style = packedData[offset + 8];
        // Ids 67 to 72 become indices 0 to 5, matching the six entries of iconButtons.
        int icon = spriteId - 67;
        if (iconButtons[icon] == null) {
          iconButtons[icon] = new Sprite(width, height, defaultLink, defaultFlags, false, style);
        }
        iconButtons[icon].setState(spriteId, 88, 110, 0, 0, -99, -99, 2, false);
        break;
      }
    case 73: 
      if (clearButton == null) {
        clearButton = new Sprite(139, 103);
      }
      clearButton.setPosition(88, 140);
      clearButton.layer = 1;
      clearButton.looping = false;
      break;
    case 76: 
      if (undoButton == null) {
        undoButton = new Sprite(145, 122);
      }
      undoButton.setPosition(88, 110);
      undoButton.layer = 1;
      undoButton.looping = false;
      break;
    case 77: 
      boardSprite = new Sprite();
      boardSprite.kind = 77;
      boardSprite.layer = 1;
      boardSprite.order = 2;
      boardSprite.locked = false;
      break;
    case 83: 
      helpButton = new Sprite();
      helpButton.setState(83, 0, 0, -99, -99, -99, 0, 0, false);
      helpButton.setLooping(true);
      break;
    case 85: 
      resetMenuState();
      rebuildMenu();
      break;
    case 86: 
      {
        // Resource 16 is marked and loaded before buildScreen and unmarked after it;
        // loadPending(-1) follows each change so it takes effect.
        markUsed(16);
        loadPending(-1);
        buildScreen();
        markUnused(16);
        loadPending(-1);
        break;
      }
    case 87: 
      prepareGame();
      break;
    case 88: 
      getSplashGraphics();
      break;
    case 91: 
      if (exitButton == null) {
        exitButton = new Sprite(147, 120);
      }
      exitButton.setPosition(88, 110);
      exitButton.layer = 1;
      exitButton.looping = false;
      break;
    default: 
      break;
    }
  }
  
  /**
   * Reads the size record at 9*(46+slot) and creates the slot sprite only once. Every slot then
   * gets the same state id 46, so slots differ only in size and style.
   */
  private static final void initButtonSlot(int slot)
  {
    int defaultLink = -1;
    int defaultFlags = 0;
    int offset = 9 * (46 + slot);
    int height = readInt32(packedData, offset + 4);
    int width = readInt32(packedData, offset + 0);
    byte style = packedData[offset + 8];
    if (buttonSlots[slot] == null) {
      buttonSlots[slot] = new Sprite(width, height, defaultLink, defaultFlags, false, style);
    }
    buttonSlots[slot].setState(46, 0, 0, -99, -99, -99, 1, 1, true);
  }
  
  private final void drawFrame(Graphics graphics)
  {
    // Both tiles draw inside one 24 by 24 clip at (leftMargin, 98). The second tile is placed at
    // menuShift-24, so only the part of it that falls in that clip shows.
    int left = leftMargin;
    int top = 98;
    int width = 24;
    int height = 24;
    graphics.setClip(left, top, width, height);
    Sprite.drawTile(graphics, 3, left, top, width);
    Sprite.drawTile(graphics, 0, menuShift - 24, top, width);
  }

  // Writes the value as four little-endian bytes.
  private static void writeInt32LE(ByteArrayOutputStream stream, int value)
  {
    // For example, 0x12345678 is written as 78 56 34 12, and -1 as four FF bytes.
    stream.write(value & 0xFF);
    stream.write(value >> 8 & 0xFF);
    stream.write(value >> 16 & 0xFF);
    stream.write(value >> 24 & 0xFF);
  }
  
  /**
   * Writes seven ints (28 bytes) and then, for each text entry, a length byte followed by one byte
   * per char, as record 1+slot. loadSlot reads the same layout back.
   */
  private void saveSlot(int slot)
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    for (int field = 0; field < 7; field++) {
      writeInt32LE(stream, statTable[slot][field]);
    }
    for (int entry = 0; entry < 1; entry++) {
      // The length is cast to byte, so text must stay at or below 127 chars. A longer one gives a
      // negative length and the char array cannot be made.
      byte length = (byte)entryText[slot][entry].length();
      char[] chars = new char[length];
      entryText[slot][entry].getChars(0, length, chars, 0);
      stream.write(length);
      for (int i = 0; i < length; i++) {
        // write(int) keeps only the low 8 bits, so chars above 255 are not kept whole.
        stream.write(chars[i]);
      }
      chars = null;
    }
    byte[] bytes = stream.toByteArray();
    saveRecord(1 + slot, bytes, bytes.length);
  }
  
  private static final void clearEntryText(int slot, int entry)
  {
    entryText[slot][entry].delete(0, entryText[slot][entry].length());
  }
  
  private static final boolean isEmptySlot(int slot)
  {
    return statTable[slot][0] == 0;
  }
  
  private static final boolean isTextSlot(int slot)
  {
    return statTable[slot][0] == 3;
  }
  
  private static final boolean isErrorSlot(int slot)
  {
    return statTable[slot][0] == 4;
  }
  
  /**
   * Returns false and leaves the slot untouched when record 1+slot is absent. Otherwise it fills
   * the slot from the saveSlot layout.
   */
  private final boolean loadSlot(int slot)
  {
    if (!hasRecord(1 + slot)) {
      return false;
    }
    byte[] bytes = loadRecord(1 + slot);
    int offset = 0;
    for (int field = 0; field < 7; field++) {
      // Rebuilds each int from its little-endian bytes. For example, 96 00 00 00 gives 150.
      statTable[slot][field] = (bytes[offset] & 0xFF) + ((bytes[offset + 1] & 0xFF) << 8) + ((bytes[offset + 2] & 0xFF) << 16) + ((bytes[offset + 3] & 0xFF) << 24);
      offset += 4;
    }
    for (int entry = 0; entry < 1; entry++) {
      byte length = bytes[offset++];
      clearEntryText(slot, entry);
      for (int i = 0; i < length; i++) {
        entryText[slot][entry].append((char)bytes[offset++]);
      }
    }
    return true;
  }
  
  private static final void selectSlot(int slot)
  {
    // currentEntry2 is set first because bonusForRank and the label line below read it.
    // labelSprites[bankIndex] must already exist.
    currentEntry2 = slot;
    applySlotLevel(statTable[slot][1]);
    mode = statTable[slot][2];
    savedMode = statTable[slot][2];
    setItemLabel(labelSprites[bankIndex], entryText[currentEntry2][0].toString());
  }
  
  /**
   * Clears status, progress and text but leaves fields 1 and 2, the level and mode, as they were.
   */
  private final void resetSlot(int slot)
  {
    statTable[slot][0] = 0;
    statTable[slot][3] = 150;
    statTable[slot][4] = 0;
    statTable[slot][5] = 3;
    statTable[slot][6] = 0;
    for (int entry = 0; entry < 1; entry++) {
      clearEntryText(slot, entry);
    }
  }
  
  private static final void applyBonus(int slot, int kind)
  {
    switch (kind) {
    case 1: 
      {
        // The rank row is field 4 halved: 5 gives row 2. Kind 1 adds baseBonus, column 2 of that
        // row and the four padding[1] values.
        int rank = statTable[slot][4] >> 1;
        statTable[slot][3] += baseBonus;
        statTable[slot][3] += rankTable[rank][2];
        for (int i = 0; i < 4; i++) {
          statTable[slot][3] += padding[1][i];
        }
        break;
      }
    case 4: 
      if (bonusEnabled == 1) {
        // The amount comes from bonusForRank, which uses currentEntry2's rank, while the bit is
        // set from this slot's rank. Both agree when slot is the current entry.
        int rank = statTable[slot][4] >> 1;
        statTable[slot][3] += bonusForRank(bonusValue);
        statTable[slot][6] |= 1 << rank;
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Gives the whole column 3 rankTable value for level 2, half for level 1 and a fifth otherwise,
   * with integer division. A value of 100 gives 100, 50 or 20.
   */
  private static final int bonusForRank(int level)
  {
    int rank = statTable[currentEntry2][4] >> 1;
    int bonus = rankTable[rank][3];
    if (level == 2) {
      return bonus;
    }
    if (level == 1) {
      return bonus / 2;
    }
    return bonus / 5;
  }
  
  /**
   * Each row is written as fields 1 and 2 as little-endian ints, then field 0 as one byte, then a
   * name length byte and the name bytes from getBytes in the platform default encoding. The whole
   * table goes to record 4.
   */
  private void saveScores()
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    for (int row = 0; row < 5; row++) {
      writeInt32LE(stream, numberTable[row][1]);
      writeInt32LE(stream, numberTable[row][2]);
      stream.write(numberTable[row][0]);
      byte[] nameBytes = stringTable[row].getBytes();
      stream.write((byte)nameBytes.length);
      for (int i = 0; i < nameBytes.length; i++) {
        stream.write(nameBytes[i]);
      }
    }
    byte[] bytes = stream.toByteArray();
    saveRecord(4, bytes, bytes.length);
  }
  
  private void loadNames()
  {
    // Loads only once: after numberTable exists, later calls return at once, even if record 4
    // changes.
    if (numberTable != null) {
      return;
    }
    stringTable = new String[5];
    numberTable = new int[5][3];
    if (!hasRecord(4)) {
      loadDefaultScores();
      return;
    }
    int offset = 0;
    byte[] bytes = loadRecord(4);
    for (int row = 0; row < 5; row++) {
      numberTable[row][1] = (bytes[offset] & 0xFF) + ((bytes[offset + 1] & 0xFF) << 8) + ((bytes[offset + 2] & 0xFF) << 16) + ((bytes[offset + 3] & 0xFF) << 24);
      offset += 4;
      numberTable[row][2] = (bytes[offset] & 0xFF) + ((bytes[offset + 1] & 0xFF) << 8) + ((bytes[offset + 2] & 0xFF) << 16) + ((bytes[offset + 3] & 0xFF) << 24);
      offset += 4;
      numberTable[row][0] = bytes[offset++];
      byte length = bytes[offset++];
      stringTable[row] = "";
      for (int i = 0; i < length; i++) {
        // Each byte is appended as a char, so the name is rebuilt one byte per character.
        stringTable[row] = new StringBuffer().append(stringTable[row]).append((char)bytes[offset++]).
          toString();
      }
    }
  }

  /**
   * Reads 10 bytes per row from resource 30: a name id int, field 1 as an int, then fields 0 and 2
   * as single bytes. This differs from the record 4 layout. stringTable and numberTable must
   * already be allocated, as loadNames does.
   */
  private final void loadDefaultScores()
  {
    markUsed(30);
    loadPending(-1);
    byte[] data = loadBytes(30);
    int offset = 0;
    for (int row = 0; row < 5; row++) {
      int nameId = readInt32(data, offset);
      offset += 4;
      stringTable[row] = nameForId(nameId);
      numberTable[row][1] = readInt32(data, offset);
      offset += 4;
      numberTable[row][0] = data[offset++];
      numberTable[row][2] = data[offset++];
    }
  }
}
