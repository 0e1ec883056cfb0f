/*
 * Drives a MIDP game through static state shared with LevelActions, ScreenActions and Sprite. A
 * 32-slot circular queue of state numbers chooses, via dispatchScreen, the handler that
 * updateFrame calls with phase 0 on entry, phases 1 and 2 every frame and phase 3 on exit, while
 * run paces frames at about 80 ms and feeds frameDelta to the round timers. loadNextResource
 * brings in one packed resource per call through loadResource and the id tables, then builds the
 * sound players. Round code moves a fill level by answer speed and streaks, puzzle helpers share
 * scratch fields and vars, and saveData persists through loadSave.
 */
package BRBO;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class BrainCanvas extends GameCanvas
  implements Runnable
{
  public static long frameDelayOffset = -29000L;
  public static int actionFlag;

  public static LevelActions levelActions;
  public static ScreenActions screenActions;

  public static int loadIndex;
  public static int loadCount;

  public static int spriteCount;
  /**
   * Like imageData and overlayData, keeps two ints per slot: the resource id at slot * 2, where a
   * negative id leaves the slot null, and the setCaching argument at slot * 2 + 1.
   */
  public static int[] spriteData;
  public static Sprite[] sprites;
  public static int imageCount;
  public static int[] imageData;
  public static Sprite[] images;
  public static int overlayCount;
  public static int[] overlayData;
  public static Sprite[] overlays;

  public static int byteCount;
  /**
   * Like objectData and soundIds, keeps one resource id per slot, read by loadNextResource as
   * ids[slot].
   */
  public static int[] byteData;
  public static Object[] byteBlocks;
  public static int objectCount;
  public static int[] objectData;
  public static Object[] objects;
  public static String[] strings;

  /**
   * Filled from object slot 1 with two bytes per value, high byte first. Entries 3 to 10 hold
   * percentages read by registerAnswer, and round rows of levelData[2] values start at 3 +
   * levelData[1], one per state number from 14 up.
   */
  public static int[] levelData;
  public static byte[] rawBytes;
  public static int[] rawInts;
  public static int[] vars;
  public static long[] timestamps;
  public static String[] menuText;
  public static boolean preloadAll;

  public static int soundCount;
  public static int[] soundIds;
  public static Object[] audioBlocks;
  /**
   * Indexed by sound id; playSound refuses a sound whose entry is lower than that of the sound
   * still playing.
   */
  public static int[] soundPriorities;
  public static int highlightColor;
  public static int frameColor;
  public static int graphRight;
  public static int graphBottom;
  /**
   * Set by startPhase; updatePhase advances only kind 1, while drawTimeLeft shows kinds 1 to 3.
   */
  public static int phaseKind;
  public static int phaseLength;
  public static int phaseElapsed;
  public static boolean timerFrozen;
  /**
   * Drives the sliding message panel: 0 none, 1 panel rising as slideY halves, 2 picture sliding
   * in as slideX halves, 3 text shown. tickScreen advances it and hideMessage returns it to 0.
   */
  public static int screenState = 0;
  public static int pendingScreen = 0;
  /**
   * Start values of the two slides; tickScreen halves each down to 1, so slideY takes five ticks
   * (45, 22, 11, 5, 2, 1) and slideX six.
   */
  public static int slideX = 81;
  public static int slideY = 45;
  public static String statusText;
  public static int statusKind;
  public static int tapCount;
  public static int moveMode;
  public static int cursorLimit;
  public static int cursor;
  public static int prevCursor;
  public static int cursorMask;
  static boolean cheatsEnabled = false;

  /**
   * Sum of answer deltas in tenths of a fill level; registerAnswer sets fillLevel to fillBase +
   * progressAcc / 10.
   */
  public static int progressAcc;
  public static byte fillBase;
  public static byte fillMin;
  public static byte fillMax;
  /**
   * Current fill level, kept by setFillLevel between fillMin and fillMax inside 0 to 99.
   */
  public static byte fillLevel;
  public static int rangeMinA;
  public static int rangeMaxA;
  public static int rangeMinB;
  public static int rangeMaxB;
  public static int thresholdLow;
  public static int thresholdHigh;
  /**
   * Milliseconds spent on the current answer, or -1 while not timing.
   */
  public static int answerTime;
  public static int streak;
  public static int trend;
  public static int pendingMode;
  public static int zeroMark;
  public static int lowRate;
  public static int highRate;
  /**
   * Per-third fill deltas copied from the round row by startRound; outside gameMode 0
   * registerAnswer picks entry fillLevel / 34.
   */
  public static int[] bandValues = new int[3];

  public static int dayOfMonth;
  public static int year;
  public static int month;
  public static int hour12;
  public static int amPm;
  public static int typedNumber;

  public static int loopIdx = 0;
  public static int rowIdx = 0;
  public static int tmpVal = 0;
  public static int swapSlot = 0;
  public static int puzzleIndex = 0;

  /**
   * Scratch permutation or presence table over the five tile colours; buildPuzzle, makeVariant and
   * swapColors each overwrite it.
   */
  public static int[] colorPerm = { 0, 1, 2, 3, 4 };

  /**
   * Each row holds the first level it covers (counted from 1), a puzzle group, a base chance and a
   * per-level drop. For level 20 the search stops at row {11, 1, 42, 3} because the next row
   * starts at 26 > 21, giving group 1 and chance 42 - (20 - 11) * 3 = 15.
   */
  public static int[][] levelTable = {
	{ 1, 0, 50, 3 }, { 11, 1, 42, 3 }, { 26, 2, 36, 2 }, { 41, 3, 30, 2 },
	{ 56, 4, 24, 2 }, { 71, 5, 18, 2 }, { 86, 6, 10, 1 }, { 101, 6, 0, 0 } };

  public static int loopA = 0;
  public static int pickedValue = 0;
  public static int scanIdx = 0;
  public static int collision = 0;
  public static int swapTmp = 0;
  public static int posA = 0;
  public static int posB = 0;

  /**
   * Indexed by vars[10] - 3; buildSequence draws each of its vars[10] distinct values from 0 up to
   * this count minus one, so 3 items choose among 4 values.
   */
  public static int[] tileCounts = { 4, 6, 8, 10, 10, 12 };

  public static int[][] levelBands = {
	{ 1, 3, 1, 0 }, { 15, 3, 1, 1 }, { 22, 4, 1, 0 }, { 29, 4, 1, 1 },
	{ 34, 4, 1, 3 }, { 38, 5, 2, 1 }, { 46, 5, 2, 3 }, { 47, 5, 1, 2 },
	{ 54, 6, 2, 1 }, { 61, 6, 2, 3 }, { 62, 6, 1, 3 }, { 70, 7, 3, 1 },
	{ 74, 7, 3, 3 }, { 75, 7, 2, 3 }, { 80, 7, 1, 3 }, { 85, 8, 3, 3 },
	{ 91, 8, 2, 3 }, { 96, 8, 1, 3 }, { 101, 8, 1, 3 } };

  public static int rightSoftKey;

  public static int leftSoftKey;

  public static int pressedSoftKey;

  /**
   * Layout used in this class: name at 7 to 12, a byte at 13, a short at 14, day at 16 and month
   * at 17, fill history from 391, a history index at 436, award bits at 441, tip skip flag at 443,
   * play counts at 444 to 447 and the save time at 448.
   */
  public static byte[] saveData = new byte[488];

  public static int countdown;

  public static int idleTime;

  public static boolean paused;

  public static int countdownStage;

  public static int cursorPos;

  public static int readPos = 0;

  public static byte[] tableA;

  public static byte[] tableB;

  public static byte[] tableC;

  public static short[] shortsA;

  public static short[] shortsB;

  public static byte[] bytesA;

  public static byte[] groupStarts;

  public static byte[][] rowBytes;

  public static short[] shortsC;

  public static int tipIndex;

  public static int tipPage;

  public static int[] shuffleBuf;

  public static int[][] shapeTable = { { 3, 4, 5 }, { 7, 4, 1 },
	{ 7, 4, 1, 3 }, { 0, 4, 7, 5 }, { 0, 1, 2, 4 },
	{ 0, 1, 2, 4, 7 }, { 7, 4, 1, 3, 5 }, { 6, 4, 2, 1, 0 },
	{ 0, 4, 7, 5, 2 } };

  public static int[] fillOrder = { 0, 1, 2, 5, 9 };

  public static int[] paletteColors = { 173, 170, 156, 155, 167, 157,
	169, 171 };

  // sine of 0..90 degrees in 5 degree steps, scaled by 1024
  public static int[] sinTable = { 0, 89, 178, 265, 350, 433, 512,
	587, 658, 724, 784, 839, 887, 928, 962, 989, 1008, 1020, 1024 };

  public static int[] packedColors = { 18293, 6858447, 10303048, 16619433,
	10653704, 13221218, 1079149, 6145210 };
  public static int mode = -1;
  static String dateText;

  public static Graphics graphics;
  public static int flags;
  public static long lastTime;
  public static long nowTime;
  public static long frameDelta;
  public static int frameCount;

  /**
   * queueHead is the slot of the running state and queueTail the first free slot; both wrap at 32
   * through & 0x1F or % 32, and queueSize counts the entries.
   */
  public static int queueHead;

  public static int queueTail;

  public static int queueSize;

  /**
   * Set by closeState or hasPending; updateFrame then runs phase 3 and moves on to the next slot.
   */
  public static boolean stateEnding;

  /**
   * When set, updateFrame runs phase 0 of the current state before phases 1 and 2.
   */
  public static boolean stateStarting;

  public static int[] queue;

  /**
   * Set by queueFront so updateFrame steps queueHead back onto the slot written before the head.
   */
  public static boolean frontQueued;

  /**
   * Set by closeState so the ended slot is overwritten with -1 and the next state gets no phase 0.
   */
  public static boolean blankSlot;

  public static int lastAction;

  /**
   * Bits from keyMask gathered by keyPressed since the last frame; setKeyState copies them to
   * keyPressedFlags and updateFrame clears them.
   */
  public static int keyDownMask;

  public static int keyUpMask;

  /**
   * Mask of the most recent key press, or -1 after a release, which stops repeating.
   */
  public static int heldKeyMask;

  public static int keyHoldFrames;

  /**
   * keyPressedFlags holds this frame's new presses; keyRepeatFlags holds the held key's mask once
   * it has been held past four frames, else 0.
   */
  public static int keyPressedFlags;

  public static int keyRepeatFlags;

  public static int timerTicks;

  /**
   * Above 0 lets soft key 2 pause a round in updateRound; above 1 also pauses rounds when the
   * canvas is hidden.
   */
  public static int pauseMode;

  public static int pendingView;

  public static int gameMode;

  public static int worldIndex;

  public static int lastMode;

  public static int levelIndex;

  public static int scoreTotal;

  public static int[] savedScores = new int[4];

  public static int correctCount;

  public static int wrongCount;

  public static int score;

  public static int grade;

  public static boolean musicEnabled = true;

  public static int awardIndex;

  public static int awardedBits;

  /**
   * One player per sound id, built by loadPlayers; an entry stays null when creating it failed.
   */
  private static Player[] players;

  /**
   * Index of the last started player, -1 when none; stopSound and pauseMusic act on it.
   */
  private static int currentSound = -1;

  /**
   * Set when pauseMusic stopped a running player, so resumeMusic restarts it.
   */
  private static boolean resumeNeeded = false;


  public static Random random = new Random();


  public static InputStream resourceStream;


  public static int currentResource;


  public static int streamOffset;


  public static boolean soundOn = true;


  public static boolean vibrateOn = false;


  /**
   * Summed from frameDelta by updatePhase while a kind 1 phase is unfrozen; run ends its loop once
   * it exceeds 60000.
   */
  public static int elapsedMs = 0;


  /**
   * On exit run passes each group from releaseIndex up to releaseCount - 1 to releaseCaches;
   * groups 6 to 9 only yield.
   */
  public static int releaseIndex = 0;


  public static int releaseCount = 10;

  // which packed file a resource id lives in
  public static final int resourceBank(int id) {
    // Ids that share a bank share a file name in recordName, and loadResource reopens the file
    // when a request falls in a different bank; unknown ids give -1.
    switch (id) {
        default:
            return -1;
        case 0:
            return 0;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            return 1;
        case 13:
        case 14:
        case 15:
            return 2;
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
            return 3;
        case 23:
            return 4;
        case 24:
            return 5;
        case 25:
        case 26:
            return 6;
        case 27:
        case 28:
            return 7;
        case 29:
            return 8;
        case 30:
            return 9;
        case 31:
            return 10;
        case 32:
            return 11;
        case 33:
            return 12;
        case 34:
            return 13;
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
            return 14;
        case 41:
            return 15;
        case 42:
        case 43:
            return 16;
        case 44:
            return 17;
        case 45:
            return 18;
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 68:
        case 69:
        case 70:
        case 71:
        case 72:
        case 73:
            return 19;
    }
}

  /**
   * Gives the file under /BRBO/ that loadResource opens for an id, one name per bank; unknown ids
   * give an empty name.
   */
  public static final String recordName(int id) {
    switch (id) {
        default:
            return "";
        case 0:
            return "SPRITES_GAMELOFT";
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            return "SPRITES_COMMON";
        case 13:
        case 14:
        case 15:
            return "SPRITES_BG";
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
            return "SPRITES_MENU";
        case 23:
            return "SPRITES_CLOCK";
        case 24:
            return "SPRITES_TILES";
        case 25:
        case 26:
            return "SPRITES_LEASTGREATEST";
        case 27:
        case 28:
            return "SPRITES_HOCUSPOCUS";
        case 29:
            return "SPRITES_BALANCE";
        case 30:
            return "SPRITES_TRAVELLING";
        case 31:
            return "SPRITES_MYSTERY";
        case 32:
            return "SPRITES_SHAPE_REFLECTION";
        case 33:
            return "SPRITES_ORDER";
        case 34:
            return "SPRITES_PRINT_PRESS";
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
            return "STRINGS";
        case 41:
            return "SPRITES_INTRO";
        case 42:
        case 43:
            return "SPRITES_GRADE";
        case 44:
            return "BALANCEDB";
        case 45:
            return "COMMON_DATA";
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 68:
        case 69:
        case 70:
        case 71:
        case 72:
        case 73:
            return "COMMON_GAMESOUNDS";
    }
}

  /**
   * Byte length of each record, read together with recordOffset; unknown ids give -1.
   */
  public static final int recordSize(int id) {
    switch (id) {
        default:
            return -1;
        case 0:
            return 12018;
        case 1:
            return 8964;
        case 2:
            return 5303;
        case 3:
            return 6294;
        case 4:
            return 6269;
        case 5:
            return 2365;
        case 6:
            return 212;
        case 7:
            return 3276;
        case 8:
            return 1772;
        case 9:
            return 14916;
        case 10:
            return 331;
        case 11:
            return 310;
        case 12:
            return 746;
        case 13:
            return 40698;
        case 14:
            return 1950;
        case 15:
            return 509;
        case 16:
            return 12299;
        case 17:
            return 910;
        case 18:
            return 410;
        case 19:
            return 9134;
        case 20:
            return 1196;
        case 21:
            return 1916;
        case 22:
            return 276;
        case 23:
            return 3681;
        case 24:
            return 19813;
        case 25:
            return 306;
        case 26:
            return 5308;
        case 27:
            return 723;
        case 28:
            return 5324;
        case 29:
            return 11763;
        case 30:
            return 5378;
        case 31:
            return 6076;
        case 32:
            return 1067;
        case 33:
            return 12901;
        case 34:
            return 11925;
        case 35:
            return 847;
        case 36:
            return 12791;
        case 37:
            return 847;
        case 38:
            return 847;
        case 39:
            return 847;
        case 40:
            return 847;
        case 41:
            return 40882;
        case 42:
            return 2926;
        case 43:
            return 3482;
        case 44:
            return 778;
        case 45:
            return 1710;
        case 46:
            return 849;
        case 47:
            return 605;
        case 48:
            return 336;
        case 49:
            return 141;
        case 50:
            return 242;
        case 51:
            return 177;
        case 52:
            return 184;
        case 53:
            return 205;
        case 54:
            return 1245;
        case 55:
            return 179;
        case 56:
            return 2532;
        case 57:
            return 292;
        case 58:
            return 339;
        case 59:
            return 397;
        case 60:
            return 219;
        case 61:
            return 219;
        case 62:
            return 243;
        case 63:
            return 1196;
        case 64:
            return 1916;
        case 65:
            return 280;
        case 66:
            return 396;
        case 67:
            return 600;
        case 68:
            return 266;
        case 69:
            return 260;
        case 70:
            return 240;
        case 71:
            return 297;
        case 72:
            return 697;
        case 73:
            return 276;
    }
}

  /**
   * Start of each record within its file. Records of one file lie back to back: id 2 starts at
   * 8964, the size of id 1 at offset 0, and id 3 at 8964 + 5303 = 14267.
   */
  public static final int recordOffset(int id) {
    switch (id) {
        default:
            return -1;
        case 0:
            return 0;
        case 1:
            return 0;
        case 2:
            return 8964;
        case 3:
            return 14267;
        case 4:
            return 20561;
        case 5:
            return 26830;
        case 6:
            return 29195;
        case 7:
            return 29407;
        case 8:
            return 32683;
        case 9:
            return 34455;
        case 10:
            return 49371;
        case 11:
            return 49702;
        case 12:
            return 50012;
        case 13:
            return 0;
        case 14:
            return 40698;
        case 15:
            return 42648;
        case 16:
            return 0;
        case 17:
            return 12299;
        case 18:
            return 13209;
        case 19:
            return 13619;
        case 20:
            return 22753;
        case 21:
            return 23949;
        case 22:
            return 25865;
        case 23:
            return 0;
        case 24:
            return 0;
        case 25:
            return 0;
        case 26:
            return 306;
        case 27:
            return 0;
        case 28:
            return 723;
        case 29:
            return 0;
        case 30:
            return 0;
        case 31:
            return 0;
        case 32:
            return 0;
        case 33:
            return 0;
        case 34:
            return 0;
        case 35:
            return 0;
        case 36:
            return 847;
        case 37:
            return 13638;
        case 38:
            return 14485;
        case 39:
            return 15332;
        case 40:
            return 16179;
        case 41:
            return 0;
        case 42:
            return 0;
        case 43:
            return 2926;
        case 44:
            return 0;
        case 45:
            return 0;
        case 46:
            return 0;
        case 47:
            return 849;
        case 48:
            return 1454;
        case 49:
            return 1790;
        case 50:
            return 1931;
        case 51:
            return 2173;
        case 52:
            return 2350;
        case 53:
            return 2534;
        case 54:
            return 2739;
        case 55:
            return 3984;
        case 56:
            return 4163;
        case 57:
            return 6695;
        case 58:
            return 6987;
        case 59:
            return 7326;
        case 60:
            return 7723;
        case 61:
            return 7942;
        case 62:
            return 8161;
        case 63:
            return 8404;
        case 64:
            return 9600;
        case 65:
            return 11516;
        case 66:
            return 11796;
        case 67:
            return 12192;
        case 68:
            return 12792;
        case 69:
            return 13058;
        case 70:
            return 13318;
        case 71:
            return 13558;
        case 72:
            return 13855;
        case 73:
            return 14552;
    }
}

  /**
   * Images and overlays stay loaded. Counts go to 0 and preloadAll to true, so the caller must set new
   * counts and data arrays before loadNextResource.
   */
  public static final void resetAll() {
    // Each sprite's module images are cut off before the sprite array itself is dropped.
    for (int i = 0; (sprites != null) && (i < sprites.length); i++) {
      if (sprites[i] != null) {
        sprites[i].moduleImages = null;
      }
    }
    sprites = null;
    spriteData = null;

    byteBlocks = null;
    byteData = null;
    clearRaw();
    // stopSound needs currentSound, which releasePlayers sets to -1, so it has to run first.
    stopSound();
    releasePlayers();
    soundCount = 0;
    audioBlocks = null;
    soundPriorities = null;
    Sprite.collectGarbage();
    loadIndex = 0;
    imageCount = 0;
    overlayCount = 0;
    spriteCount = 0;
    objectCount = 0;
    byteCount = 0;
    soundCount = 0;
    preloadAll = true;
  }

  public static final void clearRaw() {
    rawBytes = null;
    rawInts = null;
    vars = null;
    timestamps = null;
    menuText = null;
  }

  // loads one resource per call; returns true once everything is loaded
  public static final boolean loadNextResource() {
    if (loadIndex >= 0) {
      // The first call totals loadCount from the six counts and allocates one array per non-zero
      // count; a count of 0 keeps whatever array was there before.
      if (loadIndex == 0) {
        loadCount = imageCount + overlayCount + spriteCount + objectCount +
          byteCount + soundCount;
        if (imageCount > 0) {
          images = new Sprite[imageCount];
        }
        if (overlayCount > 0) {
          overlays = new Sprite[overlayCount];
        }
        if (spriteCount > 0) {
          sprites = new Sprite[spriteCount];
        }
        if (objectCount > 0) {
          objects = new Object[objectCount];
        }
        if (byteCount > 0) {
          byteBlocks = new Object[byteCount];
        }
        if (soundCount > 0) {
          audioBlocks = new Object[soundCount];
        }
      }

      // Passed as closeAfter, so the stream is closed after the last entry is read.
      boolean lastEntry = loadIndex == loadCount - 1;
      // Entries run in the order images, overlays, sprites, objects, byte blocks, sounds. With 2
      // images, 1 overlay and 3 sprites, loadIndex 0 and 1 are images, 2 is the overlay and 3 to 5
      // are sprite slots 0 to 2.
      if (loadIndex < imageCount + overlayCount + spriteCount) {
        int slot;
        int[] ids;
        Sprite[] targets;

        if (loadIndex < imageCount) {
          slot = loadIndex;
          ids = imageData;
          targets = images;
        } else if (loadIndex < imageCount + overlayCount) {
          slot = loadIndex - imageCount;
          ids = overlayData;
          targets = overlays;
        } else {
          slot = loadIndex - imageCount - overlayCount;
          ids = spriteData;
          targets = sprites;
        }

        int resourceId = ids[slot << 1];
        if (resourceId >= 0) {
          targets[slot] = new Sprite(loadResource(resourceId, lastEntry), 0);

          // Resource ids 2, 3 and 4 build their frames with the flag true, all others with false.
          if ((resourceId != 3) && (resourceId != 4) && (resourceId != 2)) {
            targets[slot].setCaching(ids[(slot << 1) + 1], false);
          } else {
            targets[slot].setCaching(ids[(slot << 1) + 1], true);
          }
        }

        // After the last image, overlay or sprite entry the shared sprite cache is flushed once.
        if (loadIndex == imageCount + overlayCount + spriteCount - 1) {
          Sprite.flushCache();
        }
      } else if (loadIndex < loadCount) {
        int offset = loadIndex - imageCount - overlayCount - spriteCount;
        int slot;
        int[] ids;
        Object[] targets;

        if (offset < objectCount) {
          slot = offset;
          ids = objectData;
          targets = objects;
        } else if (offset < objectCount + byteCount) {
          slot = offset - objectCount;
          ids = byteData;
          targets = byteBlocks;
        } else {
          slot = offset - objectCount - byteCount;
          ids = soundIds;
          targets = audioBlocks;
        }

        int resourceId = ids[slot];
        // Object slot 0 is a packed string table, unpacked into strings instead of being kept as
        // bytes.
        if ((offset < objectCount) && (slot == 0)) {
          byte[] packed = loadResource(resourceId, lastEntry);
          int entryCount = readCount(packed);
          strings = new String[entryCount];
          for (int k = 0; k < entryCount; k++) {
            strings[k] = readPackedString(packed, k);
          }
        } else if ((offset < objectCount) && (slot == 1)) {
          // Object slot 1 becomes levelData, two bytes per value with the high byte first: bytes
          // 0x01 and 0x2C give 300.
          byte[] packed = loadResource(resourceId, lastEntry);
          int len = packed.length;
          levelData = new int[len >> 1];
          for (int pos = 0; pos < len; pos += 2) {
            levelData[(pos >> 1)] = ((packed[pos] & 0xFF) << 8) + (packed[(pos + 1)] & 0xFF);
          }
        } else if ((offset < objectCount) && (slot == 2)) {
          // Object slot 2 is split into the puzzle tables by parseTables, always closing the
          // stream after the read.
          parseTables(loadResource(resourceId, true));
        } else {
          // Remaining object slots and all byte and sound entries are stored as raw byte arrays in
          // their target array.
          targets[slot] = loadResource(resourceId, lastEntry);
        }
      }
    }
    // loadIndex advances even when nothing was loaded, so with all counts 0 the first call already
    // returns true. Once loadIndex reaches loadCount the audio blocks become players; a further
    // call would run loadPlayers again.
    loadIndex += 1;
    if (loadIndex >= loadCount) {
      loadPlayers();
      return true;
    }
    return false;
  }

  public static final void drawLoadBar(Graphics g, int progress) {
    // Clears the whole 176 by 220 screen, then draws a band 64 pixels high from y 92 with dark
    // lines near its top and bottom edges.
    g.setClip(0, 0, 176, 220);
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);

    int bar = 64;

    g.setColor(16750848);
    g.fillRect(0, 92, 176, bar);

    g.setColor(0);
    g.drawLine(0, 93, 176, 93);
    g.drawLine(0, 92 + bar - 2, 176, 92 + bar - 2);

    if (images != null) {
      if (images[0] != null) {
        images[0].drawFrame(g, 0, 88, 110, 0, 0, 0);
        // Frame 3 + progress / 10 shows the bar fill, so 47 percent draws frame 7 and 100 percent
        // frame 13.
        images[0].drawFrame(g, 3 + progress / 10, 88, 110, 0, 0, 0);
      }

      if (images[1] != null) {
        images[1].setPalette(1);
        images[1].drawString(g, "" + progress + "%", 88, 110, 17);
      }

      // strings[152] appears below the bar only once the string table has been loaded.
      if ((images[1] != null) && (strings != null) && (strings[152] != null)) {
        images[1].setPalette(1);
        images[1].drawString(g, strings[152], 88, 146 + (bar - 54) / 2, 3);
      }
    }
  }


  public static final void drawLoading(Graphics g) {
    if (preloadAll) {
      // Before loadCount is set the divisor is loadIndex + 4, which keeps the value under 100.
      // With loadIndex 6 of 24 the bar shows 25.
      int k = loadCount;
      if (k <= 0) {
        k = loadIndex + 4;
      }
      int j = loadIndex * 100 / k;
      drawLoadBar(g, j > 100 ? 100 : j);
    } else if ((nextQueued() == 28) && (previousState() == 11)) {
      drawLoadBar(g, loadIndex);
    }
  }

  public static final void drawHeader(Graphics g, String msg) {
    int width = 0;

    images[3].setPalette(0);
    images[1].setPalette(0);
    overlays[0].drawFrame(g, 0, 88, 110, 0, 0, 0);

    // For current state numbers 14 and above, or when the slot after the head holds 26, a 34 pixel
    // block with strings[71] is drawn at the left and the message starts left aligned at x 42;
    // otherwise it is centred at 88.
    if ((queue[queueHead] >= 14) || (queue[(queueHead + 1) % 32] == 26)) {
      width = 34;
      overlays[2].drawCachedModule(g, 2, width, 0, 0);
    }

    g.setColor(highlightColor);
    // The header band is 22 pixels high under the left block and 13 pixels high elsewhere.
    g.fillRect(0, 0, width, 22);
    g.fillRect(width, 0, 176 - width, 13);

    if ((queue[queueHead] >= 14) || (queue[(queueHead + 1) % 32] == 26)) {
      images[1].drawString(g, strings[71], width >> 1, -1, 17);
    }

    int anchor = 0;
    int msgX = width + 8;
    if ((queue[queueHead] < 14) && (queue[(queueHead + 1) % 32] != 26)) {
      anchor = 1;
      msgX = 88;
    }

    images[3].drawString(g, msg, msgX, 2, anchor);
  }


  // draws a frame shifted by (xShake, yShake) on frames where frameCount & mask is set
  public static final void drawArrow(Sprite sprite, int frame, int x,
    int y, int xShake, int yShake, int mask) {
    if ((frameCount & mask) != 0 && !paused) {
      sprite.drawFrame(graphics, frame, x + xShake, y + yShake, 0, 0, 0);
    } else {
      sprite.drawFrame(graphics, frame, x, y, 0, 0, 0);
    }
  }

  public static final void drawFeedback(boolean paintFinger) {
    graphics.setClip(0, 0, 176, 220);
    int x = 88;
    int y = 110;
    // The finger position depends on the current state: 14, 15 and 25 move it down to y 167, 21 up
    // to y 54, and 17 falls through to 21 so it sits at x 134, y 54.
    switch (queue[queueHead]) {
      case 14:
      case 15:
      case 25:
        y = 167;
        break;
      case 17:
        x = 134;
      case 21:
        y = 54;
        break;
      default:
        break;
    }

    if (paintFinger) {
      images[4].drawFrame(graphics, 1, x, y - 15, 0, 0, 0);

      int type = trend;
      int count = streak;
      // A streak line shows on every fifth right answer in a row. With streak 10 and trend 0 the
      // box has one line, 7 * 1 + 1 = 8 pixels high, reading "10 " followed by strings[126].
      int streakLine = (count > 0) && (count % 5 == 0) ? 1 : 0;
      int lines = 0;
      if (type != 0) {
        lines++;
      }
      if (streakLine != 0) {
        lines++;
      }
      if (lines > 0) {
        graphics.setColor(16777215);
        y++;
        graphics.fillRect(x - 32 - 8 - 2, y, 84, lines * 7 + 1);
        graphics.setColor(0);
        graphics.drawRect(x - 32 - 8 - 2, y, 83, lines * 7 + 1);

        images[1].setPalette(1);
        y++;
        // trend -1, set for an answer slower than thresholdHigh, uses strings[125], and trend 1,
        // set for one faster than thresholdLow, uses strings[124].
        if (type == -1) {
          images[1].drawString(graphics, strings[125], x, y, 17);
          y += 7;
        } else if (type == 1) {
          images[1].drawString(graphics, strings[124], x, y, 17);
          y += 7;
        }
        if (streakLine != 0) {
          String s = "" + count;
          s = s + " ";
          s = s + strings[126];
          images[1].drawString(graphics, s, x, y, 17);
        }
      }
    } else {
      images[4].drawFrame(graphics, 0, x, y - 15, 0, 0, 0);
    }
  }

  public static final void drawCenteredMessage() {
    graphics.setClip(0, 0, 176, 220);

    images[2].setPalette(2);
    images[2].measureString(strings[72]);
    graphics.setColor(0xFFFFFF);
    // The box is sized from Sprite.textWidth and textHeight, read after measuring the same
    // text.
    graphics.fillRect(88 - Sprite.textWidth, 110 - Sprite.textHeight,
      Sprite.textWidth << 1, Sprite.textHeight << 1);
    graphics.setColor(0);
    graphics.drawRect(88 - Sprite.textWidth, 110 - Sprite.textHeight,
      (Sprite.textWidth << 1) - 1, (Sprite.textHeight << 1) - 1);

    images[2].drawString(graphics, strings[72], 88, 110, 3);
    // Soft key value -5 is outside the -1 to -4 range that drawCornerArrows draws, so no corner
    // arrows show.
    setSoftKeys(-5, -5);
  }

  // mixes two colours with a weight that pulses over time
  public static final int blendColor(int a, int b) {
    // s counts 8 ms steps modulo 128 and is folded back above 64, so the weight rises from 0 to 64
    // and falls again over 1024 ms.
    int s = (int) ((System.currentTimeMillis() >> 3) % 128L);

    if (s > 64) {
      s = 128 - s;
    }
    // The weights add to 128, the shift's divisor, so the mix runs from a alone at s = 0 to an
    // even mix of a and b at s = 64.
    int r = (((a & 0xff0000) >> 16) * (128 - s) + ((
            (b & 0xff0000) >> 16) * s) >> 7) << 16;
    r |= (((a & 0xff00) >> 8) * (128 - s) + ((
            (b & 0xff00) >> 8) * s) >> 7) << 8;
    r |= (((a & 0xff) >> 0) * (128 - s) + ((
            (b & 0xff) >> 0) * s) >> 7);

    return r;
  }


  public static final void drawGraph(int x, int y, int w, int h, boolean showXAxis, boolean showYAxis, int xSteps, int ySteps, int xEnd, int yEnd, boolean stamp, int xUnit, int yUnit, String xLabel, String yLabel)
  {
    // graphRight and graphBottom are the axis ends, w + xEnd right of x and h + yEnd above y; they
    // stay set after the call for other drawing.
    graphRight = (x + w + xEnd);
    graphBottom = (y - h - yEnd);
    if (stamp)
    {
      graphics.setColor(-1);
      graphics.fillRect(x, y - h - 2, w + 3, h + 2);

      graphics.setColor(11331071);
      for (int i = 0; i <= xSteps; i++)
        graphics.drawLine(x + 1 + w / xSteps * i, y - 1, x + 1 + w / xSteps * i, y - h - 1);
      for (int i = 0; i <= ySteps; i++)
      {
        graphics.setColor(11331071);
        graphics.drawLine(x + 1, y - 1 - h / ySteps * i, x + w, y - 1 - h / ySteps * i);

        graphics.setColor(0);

        // A zero-length line draws one black pixel at each grid crossing.
        for (int j = 0; j <= xSteps; j++)
          graphics.drawLine(x + 1 + w / xSteps * j, y - 1 - h / ySteps * i, x + 1 + w / xSteps * j, y - 1 - h / ySteps * i);
      }
    }
    graphics.setColor(0);
    graphics.drawLine(x - 1, y + 1, x - 1, graphBottom);
    graphics.drawLine(x - 1, y + 1, graphRight, y + 1);

    // Two short strokes make an arrowhead at the right end of the x axis, and the two after them
    // one at the top of the y axis.
    graphics.drawLine(graphRight - 1, y, graphRight - 1, y + 2);
    graphics.drawLine(graphRight - 2, y - 1, graphRight - 2, y + 3);

    graphics.drawLine(x - 2, graphBottom + 1, x, graphBottom + 1);
    graphics.drawLine(x - 3, graphBottom + 2, x + 1, graphBottom + 2);

    graphics.setColor(9348032);
    if (showXAxis)
    {
      images[1].setPalette(1);
      for (int i = 0; i <= xSteps; i++)
      {
        graphics.fillRect(x + 1 + i * (w / xSteps), y + 3, 1, 2);

        // A negative xUnit leaves the ticks unlabelled; otherwise tick i is labelled xUnit + i.
        if (xUnit >= 0) {
          images[1].drawNumber(graphics, xUnit + i, x + 1 + i * (w / xSteps), y + 6, 17);
        }
      }
      images[3].setPalette(1);
      images[3].drawString(graphics, xLabel, graphRight + 1, y + 1, 6);
    }

    if (showYAxis)
    {
      images[1].setPalette(1);
      for (int i = 0; i <= ySteps; i++)
      {
        graphics.fillRect(x - 4, y - 1 - i * (h / ySteps), 2, 1);
        if (i > 0)
        {
          // Tick labels skip the origin. yUnit 1 uses sprite frames 10 - i, yUnit 2 draws 20, 40,
          // 60 and so on, and other values draw no labels.
          if (yUnit == 1) {
            sprites[0].drawFrame(graphics, 10 - i, x - 4 - 1 - 6, y - 1 - i * (h / ySteps), 0, 0, 0);
          }
          else if (yUnit == 2)
            images[1].drawNumber(graphics, 20 + (i - 1) * 20, x - 4 - 1, y - i * (h / ySteps), 10);
        }
      }
      images[3].drawString(graphics, yLabel, x - 1, graphBottom - 1, 33);
    }
  }

  public static final boolean drawMenuScreen(int scroll)
  {
    graphics.setClip(0, 0, 176, 220);

    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 220);

    int y = 19;

    graphics.setColor(16750848);
    graphics.fillRect(0, y, 176, 181);

    graphics.setColor(0);
    graphics.drawLine(0, y + 1, 176, y + 1);
    graphics.drawLine(0, y + 181 - 2, 176, y + 181 - 2);

    // The blinking prompt sits just below the band, at y 19 + 181 + 1.
    images[1].setPalette(0);
    drawPrompt(images[1], 88, y + 181 + 1, 17);
    images[1].setPalette(1);

    y += 7;

    // strings[151] followed by the world name from strings[46 + worldIndex] forms the top line.
    images[1].drawString(graphics, strings[151] + strings[46 + worldIndex], 88, y, 17);
    y += 14;

    // Title and text are chosen by worldIndex * 3 + lastMode. The method returns true while
    // the text has more pages.
    images[3].drawString(graphics, strings[(worldIndex * 3 + lastMode + 0)], 88, y, 17);
    y += 16;

    if (images[1].drawTextBox(graphics, strings[(127 + worldIndex * 3 + lastMode)], 88, y + 65, 176, 130, scroll, true) > 0) {
      return true;
    }
    return false;
  }

  public static final void startPhase(int kind, int length)
  {
    phaseKind = kind;
    phaseLength = length;
    phaseElapsed = 0;
  }

  public static final boolean updatePhase()
  {
    // n is the whole seconds still left, since phaseElapsed counts milliseconds.
    int n = phaseLength - phaseElapsed / 1000;

    switch (phaseKind)
    {
    case 1:
      // Kind 1 asks for warning sound 0 in the last 5 seconds and sound 1 up to 15 seconds left on
      // every frame; playSound ignores the request while that player is already started.
      if (n <= 5)
        playSound(0);
      else if (n <= 15)
        playSound(1);

      // A frozen timer, as during the start countdown, stops both phaseElapsed and elapsedMs.
      if (!timerFrozen)
      {
        phaseElapsed = (int)(phaseElapsed + frameDelta);
        elapsedMs = (int)(elapsedMs + frameDelta);
      }
      // With phaseLength 60 the phase ends on the first frame where more than 60000 ms have
      // passed. Only kind 1 advances, so other kinds never end here.
      if (phaseElapsed > phaseLength * 1000)
      {
        playSound(2);
        return true;
      }
      break;
    default:
      break;
    }

    return false;
  }

  public static final void drawTimeLeft() {
    switch (phaseKind) {
      case 1:
      case 2:
      case 3:
        {
          // Kinds 1 to 3 show the remaining seconds, clamped at 0, as two digit frames; 47 seconds
          // draws frames 20 and 23.
          int n = phaseLength - phaseElapsed / 1000;
          if (n < 0) {
            n = 0;
          }
          boolean hidden = false;
          // From 15 seconds down the digits use palette 2 and hide whenever bit 0x200 of
          // phaseElapsed is clear, switching every 512 ms.
          if (n <= 15) {
            images[2].setPalette(2);
            // blink the last seconds
            if ((phaseElapsed & 0x200) == 0) {
              hidden = true;
            }
          } else {
            images[2].setPalette(3);
          }
          if (!hidden) {
            images[2].drawFrame(graphics, 16 + n / 10, 2, 5, 0, 0, 0);
            images[2].drawFrame(graphics, 16 + n % 10, 17, 5, 0, 0, 0);
          }
          break;
        }
      default:
        break;
    }
  }

  public static final boolean isIdle() {
    return screenState == 0;
  }

  public static final void showMessage(int kind, String s) {
    pendingScreen = kind;
    tapCount = 0;
    Sprite.linesCached = false;

    // Kind 1 shows a remark for the current grade, one of three consecutive strings from 106 + 3 *
    // grade; grade 4 picks from strings 118 to 120.
    if (pendingScreen == 1) {
      statusText = strings[(106 + 3 * grade + (random.nextInt() & 0xFF) % 3)];

      // statusKind picks the picture in drawOverlayTransition: grade 0 gives 1, grades 1 and 2
      // give 2, and higher grades give the grade itself, as 3 + grade - 3 equals grade.
      if (grade == 0) {
        statusKind = 1;
      } else if ((grade != 1) && (grade != 2)) {
        statusKind = (3 + grade - 3);
      } else {
        statusKind = 2;
      }
    } else {
      statusText = s;
      statusKind = 0;
    }

    // Only an idle panel starts sliding; a panel already on screen keeps its state and just takes
    // the new text.
    switch (screenState) {
      case 0:
        screenState = 1;
        break;
      default:
        break;
    }
  }

  public static final void hideMessage() {
    slideX = 81;
    slideY = 45;
    screenState = 0;
  }

  public static final void tickScreen() {
    if (screenState != 0) {
      switch (screenState) {
        case 1:
          // Each stage ends when its slide value reaches 1; nothing changes in state 3, so the
          // panel stays until hideMessage.
          if (slideY == 1) {
            screenState = 2;
            break;
          }
          slideY >>= 1;
          break;
        case 2:
          if (slideX == 1) {
            screenState = 3;
            break;
          }
          slideX >>= 1;
          break;
        default:
          break;
      }
    }
  }

  public static final void drawOverlayTransition() {
    if (screenState != 0) {
      graphics.setColor(0);

      if (screenState >= 1) {
        // The panel top is 220 - (45 - slideY): off screen at 45 and at y 176 once slideY is 1.
        overlays[1].drawFrame(graphics, 1, 88, 220 - (45 - slideY), 0, 0, 0);
        graphics.drawLine(0, 220 - (45 - slideY), 176, 220 - (45 - slideY));
      }

      if (screenState >= 2) {
        // The picture moves from x -80 toward 0 as slideX shrinks from 81 to 1.
        images[6].drawFrame(graphics, statusKind, -80 + (81 - slideX), 176, 0, 0, 0);
        graphics.drawLine(0, 219, 176, 219);
      }

      graphics.drawLine(0, 220 - (45 - slideY), 176, 220 - (45 - slideY));

      if (screenState == 3)
      {
        Sprite.linesCached = false;

        images[1].setPalette(1);
        // tapCount is the page passed to drawTextBox: it advances while more pages remain and
        // returns to 0 after the last one.
        if (images[1].drawTextBox(graphics, statusText, 133, 198, 85, 43, tapCount, true) > 0)
          tapCount += 1;
        else
          tapCount = 0;
      }
    }
  }

  /**
   * moveMode bit 0x1 wraps the cursor at the ends, bit 0x2 treats items as pairs, and mode 0 moves
   * only onto indices whose bit is set in mask. cursorLimit is the number of items.
   */
  public static final void setMoveState(int mode, int limit, int startIndex, int mask) {
    moveMode = mode;
    cursorLimit = limit;
    cursor = startIndex;
    cursorMask = mask;
  }

  /**
   * Moves cursor for a key pressed this frame, plays a move or refusal sound, and returns true
   * only for the select key (codes 5 and 20 or digit 5). Each mask pairs a device code with a
   * digit key: 0x4004 is code 1 or digit 2, 0x20100 code 2 or digit 8, 0x8010 code 3 or digit 4,
   * and 0x10040 code 4 or digit 6.
   */
  public static final boolean handleMoveInput() {
    if ((keyPressedFlags | keyRepeatFlags) != 0) {
      int from = cursor;
      int handled = 0;

      // Either of the first two key pairs clears LevelActions.selectedItem before moving.
      if (((keyPressedFlags & 0x4004) != 0) || ((keyPressedFlags & 0x20100) != 0)) {
        LevelActions.selectedItem = -1;
      }

      if ((keyPressedFlags & 0x4004) != 0) {
        handled = 1;
        // In mode 0 the loop steps past masked-out indices; if none is found before the end, the
        // cursor goes back to from and the move counts as refused.
        if (moveMode == 0) {
          do {
            if (--cursor < 0) {
              cursor = from;
              handled = 0;
              break;
            }
          }
          while ((1 << cursor & cursorMask) == 0);
        } else {
          cursor -= 1;
        }
        // In pair mode this key steps by two, except when moving back from the last index onto the
        // one it was just left from. With cursorLimit 5, from 4 and prevCursor 3 the cursor lands
        // on 3, not 2.
        if (((moveMode & 0x2) != 0) && ((from != cursorLimit - 1) || (prevCursor != cursor))) {
          cursor -= 1;
        }
      } else if ((keyPressedFlags & 0x20100) != 0) {
        handled = 1;
        if (moveMode == 0) {
          do {
            if (++cursor >= cursorLimit) {
              cursor = from;
              handled = 0;
              break;
            }
          }
          while ((1 << cursor & cursorMask) == 0);
        } else {
          cursor += 1;
        }
        if ((moveMode & 0x2) != 0) {
          cursor += 1;
        }
      } else if ((keyPressedFlags & 0x8010) != 0) {
        handled = 1;
        // In pair mode an even cursor moves to its odd partner only when wrapping is on, and the
        // key is refused otherwise; an odd cursor steps down by one.
        if (((moveMode & 0x2) != 0) && ((cursor & 0x1) == 0)) {
          if ((moveMode & 0x1) != 0) {
            cursor += 1;
          } else {
            handled = 0;
          }
        }
        else if (moveMode == 0) {
          do {
            if (--cursor < 0) {
              cursor = from;
              handled = 0;
              break;
            }
          }
          while ((1 << cursor & cursorMask) == 0);
        } else {
          cursor -= 1;
        }
      } else if ((keyPressedFlags & 0x10040) != 0) {
        handled = 1;
        // This key mirrors that: an odd cursor returns to its even partner only with wrapping,
        // index 4 has no partner, and other even indices step up by one.
        if ((moveMode & 0x2) != 0) {
          if ((cursor & 0x1) != 0) {
            if ((moveMode & 0x1) != 0)
              cursor -= 1;
            else
              handled = 0;
          }
          else if (cursor == 4) {
            handled = 0;
          } else {
            cursor += 1;
          }
        }
        else if (moveMode == 0) {
          do {
            if (++cursor >= cursorLimit) {
              cursor = from;
              handled = 0;
              break;
            }
          }
          while ((1 << cursor & cursorMask) == 0);
        } else {
          cursor += 1;
        }
      } else if ((keyPressedFlags & 0x40020) != 0) {
        return true;
      }

      // Wrapping mode jumps to the other end. Otherwise the cursor is clamped, and an overshoot to
      // 6 or -2 counts as refused for the sound.
      if (cursor >= cursorLimit) {
        if ((moveMode & 0x1) != 0) {
          cursor = 0;
          handled = 1;
        } else {
          if (cursor == 6) {
            handled = 0;
          }
          cursor = (cursorLimit - 1);
        }
      } else if (cursor < 0) {
        if ((moveMode & 0x1) != 0) {
          cursor = (cursorLimit - 1);
          handled = 1;
        } else {
          if (cursor == -2) {
            handled = 0;
          }
          cursor = 0;
        }
      }

      // Clearing menuActive just for this call lets navigation sounds 11 and 12 play while other
      // sounds stay blocked.
      if (LevelActions.menuActive)
      {
        LevelActions.menuActive = false;
        if (handled != 0)
          playSound(11);
        else if ((pressedSoftKey == 0) && (keyRepeatFlags == 0)) {
          playSound(12);
        }
        LevelActions.menuActive = true;
      }
      else if (handled != 0) {
        // Outside menus a move plays sound 1 and a refused key sound 2, unless a soft key was
        // pressed or the key is repeating.
        playSound(1);
      } else if ((pressedSoftKey == 0) && (keyRepeatFlags == 0)) {
        playSound(2);
      }

      // prevCursor keeps the last index the cursor left, which the pair-mode rule above reads.
      if (from != cursor) {
        prevCursor = from;
      }
    }

    return false;
  }

  public static final String pickGreeting() {
    // randomRange(0, 5) picks one of six greeting kinds; 0, 1 and 2 use a random line from strings
    // 215 to 218.
    switch (randomRange(0, 5)) {
      case 0:
      case 1:
        break;
      case 4:
        // Kind 4 reports the whole hours since the time stored at 448 when more than one has
        // passed, so 7300 seconds gives 2; otherwise it falls through to kind 2.
        if (getInt(448) != 0) {
          int hours = ((int) (System.currentTimeMillis() / 1000L) - getInt(448)) / 3600;
          if (hours > 1) {
            return strings[224] + hours + strings[225] + strings[227];
          }
        }
      case 2:
        return strings[randomRange(215, 218)];
      case 3:
        // Calendar months start at 0, while the stored month at 17 starts at 1.
        if ((byte) dayOfMonth == readByte(16) && (byte) month + 1 == readByte(17)) {
          return strings[220] + readName(7) + strings[222];
        }
        // If the stored day is at least two days later in the stored month, the number of days
        // left is added; other dates fall back to the random line.
        if ((byte) dayOfMonth + 1 < readByte(16) && (byte) month + 1 == readByte(17)) {
          return strings[220] + readName(7) + strings[221] + (readByte(16) - dayOfMonth) + strings[223];
        }
        break;
      case 5:
        {
          String s;
          // Kind 5 works from the 12-hour clock: AM before 6 gives strings[230], later AM
          // strings[228] plus the name, PM up to 10 strings[229] plus the name, and PM 11
          // strings[230].
          if (amPm == 0) {
            s = strings[hour12 < 6 ? 230 : 228];
            if (hour12 >= 6) {
              s = s + readName(7);
            }
          } else {
            s = strings[hour12 > 10 ? 230 : 229];
            if (hour12 <= 10) {
              s = s + readName(7);
            }
          }
          return s;
        }
      default:
        return "";
    }
    return strings[randomRange(215, 218)];
  }

  public static final void startRound() {
    phaseElapsed = 0;
    timerFrozen = true;
    // The round row starts at 3 + levelData[1] + levelData[2] * (state - 14). With levelData[1]
    // 10, levelData[2] 12 and state 16 it starts at 37, so rangeMinA is levelData[45].
    rangeMinA = levelData[3 + levelData[1] + levelData[2] * (queue[queueHead] - 14) + 8];
    rangeMaxA = levelData[3 + levelData[1] + levelData[2] * (queue[queueHead] - 14) + 9];
    rangeMinB = levelData[3 + levelData[1] + levelData[2] * (queue[queueHead] - 14) + 10];
    rangeMaxB = levelData[3 + levelData[1] + levelData[2] * (queue[queueHead] - 14) + 11];
    lowRate = levelData[3 + levelData[1] + levelData[2] * (queue[queueHead] - 14) + 6];
    highRate = levelData[3 + levelData[1] + levelData[2] * (queue[queueHead] - 14) + 7];
    bandValues[0] = levelData[3 + levelData[1] + levelData[2] * (queue[queueHead] - 14) + 3];
    bandValues[1] = levelData[3 + levelData[1] + levelData[2] * (queue[queueHead] - 14) + 4];
    bandValues[2] = levelData[3 + levelData[1] + levelData[2] * (queue[queueHead] - 14) + 5];
    pendingMode = 0;
    zeroMark = 0;
    // Answer-time thresholds are linear in fillLevel: rangeMinA 2000 and rangeMaxA 1000 give 1500
    // at fill 50.
    thresholdLow = rangeMinA + fillLevel * (rangeMaxA - rangeMinA) / 100;
    thresholdHigh = rangeMinB + fillLevel * (rangeMaxB - rangeMinB) / 100;
    progressAcc = 0;
    answerTime = -1;
    streak = 0;
    correctCount = 0;
    wrongCount = 0;
    score = 0;
    // In gameMode 0 the base is the stored fill at 391 + saveData[436] * 5 + worldIndex minus 5,
    // or -5 with no history, and the window runs from 5 below to 20 above it; a stored 40 gives
    // base 35 and window 30 to 55.
    if (gameMode == 0) {
      fillBase = -5;
      if (saveData[436] > 0) {
        fillBase = (byte) (saveData[391 + saveData[436] * 5 + worldIndex] - 5);
      }
      fillMin = (byte) (fillBase - 5);
      fillMax = (byte) (fillBase + 20);
    } else {
      // Other modes split 0..99 into thirds: levelIndex 0 gives 0..32, 1 gives 33..65 and 2 gives
      // 66..99.
      fillBase = (byte) (levelIndex * 100 / 3);
      fillMin = fillBase;
      fillMax = (byte) ((levelIndex + 1) * 100 / 3 - 1);
    }
    // Clamping keeps base and window within 0 to 99, so a base of -5 becomes 0 with window 0 to
    // 15.
    if (fillBase < 0) {
      fillBase = 0;
    }
    if (fillMin < 0) {
      fillMin = 0;
    }
    if (fillMax >= 100) {
      fillMax = 99;
    }
    fillLevel = fillBase;
    grade = 5;
    // countdown starts just under 4000 ms so updateCountdown plays its first beep on the next
    // call.
    countdown = 3999;
    idleTime = 0;
    countdownStage = 0;
  }

  public static final void setFillLevel(int value) {
    // Values are first clamped to what a byte holds, then to the window set by startRound.
    if (value > 100) {
      value = 100;
    }
    if (value < -127) {
      value = -127;
    }
    fillLevel = (byte) value;
    if (fillLevel < fillMin) {
      fillLevel = fillMin;
    } else if (fillLevel > fillMax) {
      fillLevel = fillMax;
    }
  }

  public static final void registerAnswer(boolean correct) {
    int base = 0;
    int delta;
    // A right answer adds the round row's delta for the current fill third (columns 0, 1 and 2 for
    // fill up to 33, up to 66 and above) in gameMode 0, or bandValues[fillLevel / 34] otherwise.
    if (correct) {
      if (gameMode == 0) {
        if (fillLevel <= 33) {
          delta = base + levelData[3 + levelData[1] + levelData[2] * (queue[queueHead] - 14) + 0];
        } else if (fillLevel <= 66) {
          delta = base + levelData[3 + levelData[1] + levelData[2] * (queue[queueHead] - 14) + 1];
        } else {
          delta = base + levelData[3 + levelData[1] + levelData[2] * (queue[queueHead] - 14) + 2];
        }
      } else {
        delta = base + bandValues[fillLevel / 34];
      }
      int sound = -1;
      int rate;
      // A fast answer, under thresholdLow, scales the delta by levelData[3] percent and the points
      // by levelData[9]; a slow one, over thresholdHigh, uses levelData[4] and levelData[10];
      // others keep 100 percent. Sounds are requested only while more than 15 seconds remain,
      // where updatePhase's warnings start.
      if (answerTime < thresholdLow) {
        trend = 1;
        delta = levelData[3] * delta / 100;
        rate = levelData[9];
        if (phaseLength - phaseElapsed / 1000 > 15) {
          stopSound();
          sound = 7;
        }
      } else if (answerTime > thresholdHigh) {
        trend = -1;
        delta = levelData[4] * delta / 100;
        rate = levelData[10];
      } else {
        trend = 0;
        rate = 100;
        if (phaseLength - phaseElapsed / 1000 > 15) {
          sound = 6;
        }
      }
      // Streaks of 5 to 9, 10 to 14 and 15 or more scale the delta by levelData[5], [6] and [7]
      // percent, and every fifth answer in a streak picks sound 8 at 5, 9 at 10 and 10 from 15 on.
      streak++;
      if (streak >= 5) {
        if (streak < 10) {
          delta = levelData[5] * delta / 100;
        } else if (streak < 15) {
          delta = levelData[6] * delta / 100;
        } else {
          delta = levelData[7] * delta / 100;
        }
      }
      if (phaseLength - phaseElapsed / 1000 > 15 && streak % 5 == 0 && phaseLength - phaseElapsed / 1000 > 15) {
        sound = 8 + (streak > 15 ? 2 : streak / 5 - 1);
      }
      if (sound >= 0) {
        playSound(sound);
      }
      correctCount++;
      // Points interpolate between lowRate and highRate by fill, then apply the rate: lowRate 10,
      // highRate 50, fill 50 and rate 100 add 30.
      score += (lowRate + (highRate - lowRate) * fillLevel / 100) * rate / 100;
    } else {
      // A wrong answer subtracts the same band delta and the unscaled points, floors the score at
      // 0, resets the streak and vibrates when vibrateOn is set.
      if (gameMode == 0) {
        if (fillLevel <= 33) {
          delta = base - levelData[3 + levelData[1] + levelData[2] * (queue[queueHead] - 14) + 0];
        } else if (fillLevel <= 66) {
          delta = base - levelData[3 + levelData[1] + levelData[2] * (queue[queueHead] - 14) + 1];
        } else {
          delta = base - levelData[3 + levelData[1] + levelData[2] * (queue[queueHead] - 14) + 2];
        }
      } else {
        delta = base - bandValues[fillLevel / 34];
      }
      wrongCount++;
      streak = 0;
      score -= lowRate + (highRate - lowRate) * fillLevel / 100;
      if (score < 0) {
        score = 0;
      }
      if (phaseLength - phaseElapsed / 1000 > 15) {
        playSound(5);
      }
      vibrateDevice();
    }
    // Two right answers with delta 25 each give progressAcc 50, raising the fill by 5 above
    // fillBase before the window clamp.
    progressAcc += delta;
    setFillLevel(fillBase + progressAcc / 10);
    thresholdLow = rangeMinA + fillLevel * (rangeMaxA - rangeMinA) / 100;
    thresholdHigh = rangeMinB + fillLevel * (rangeMaxB - rangeMinB) / 100;
    // -1 stops updateRound from timing until answerTime is set to 0 or more again.
    answerTime = -1;
    grade = gradeFor(score);
  }

  /**
   * Grades fall in 200-point bands, from 0 for 1000 or more down to 5 below 200; 650 gives 2.
   */
  public static final int gradeFor(int points) {
    if (points >= 1000) {
      return 0;
    }
    if (points >= 800) {
      return 1;
    }
    if (points >= 600) {
      return 2;
    }
    if (points >= 400) {
      return 3;
    }
    if (points >= 200) {
      return 4;
    }
    return 5;
  }

  public static final void updateRound() {
    // answerTime counts milliseconds only once it has started, and a negative value means stopped.
    if (answerTime >= 0) {
      answerTime = (int) (answerTime + frameDelta);
    }
    // With cheatsEnabled, holding digit 0 (bit 1) past the repeat delay sets phaseElapsed to
    // 90000, ending any kind 1 phase shorter than 90 seconds.
    if (cheatsEnabled && (keyRepeatFlags & 1) != 0) {
      phaseElapsed = 90000;
    }
    // When pausing is allowed, soft key 2 pushes state 26 in front of the current state.
    if (pauseMode > 0 && pollSoftKeys() && pressedSoftKey == 2) {
      queueFront(26);
    }
  }

  public static final void drawHud() {
    images[3].setPalette(0);
    // Fill is shown counted from 1, so level 0 reads 1.
    images[3].drawNumber(graphics, fillLevel + 1, 174, 2, 8);
    images[3].drawString(graphics, strings[176], 158, 2, 8);
    if (!LevelActions.menuActive) {
      drawCornerArrows();
    }
  }

  public static final void saveRoundResult() {
    if (gameMode == 0) {
      // Stored at 391 + world (row 0), which statsScreen copies into the newest history record.
      saveData[391 + worldIndex] = fillLevel;
      savedScores[worldIndex] = score;
    }
  }

  public static final void handleCheatKeys(int state) {
    if (cheatsEnabled) {
      // With cheatsEnabled, the # key records a wrong answer and sets pendingView to state + 1,
      // and the * key records a right one with pendingView state.
      if ((keyPressedFlags & 0x400) != 0) {
        registerAnswer(false);
        pendingView = state + 1;
      }
      if ((keyPressedFlags & 0x800) != 0) {
        registerAnswer(true);
        pendingView = state;
      }
    }
  }

  public static final void refreshDate() {
    Calendar instance = Calendar.getInstance();
    // Calendar.HOUR gives 0 to 11 and MONTH counts from 0, which matches strings[74 + month] in
    // formatDate.
    dayOfMonth = instance.get(Calendar.DAY_OF_MONTH);
    year = instance.get(Calendar.YEAR);
    month = instance.get(Calendar.MONTH);
    hour12 = instance.get(Calendar.HOUR);
    dateText = formatDate();
    amPm = instance.get(Calendar.AM_PM);
  }

  public static final void stampSaveTime() {
    setInt(448, (int) (System.currentTimeMillis() / 1000L));
  }

  public static final String formatDate() {
    String s = strings[74 + month];
    s = s + " ";
    s = s + dayOfMonth;
    s = s + ", ";
    return s + year;
  }

  public static final void rememberDigit(int value) {
    typedNumber = value;
  }

  // appends the pressed digit key; restarts from the digit once limit is reached
  public static final int readKeyDigit(int limit) {
    int bit = 1;
    for (int digit = 0; digit < 10; digit++) {
      if ((keyPressedFlags & bit) != 0) {
        // Digit bits 0 to 9 come from keyMask for keys 0 to 9, so bit order is digit order. With
        // limit 32, typing 3 then 5 gives 35, which restarts as 5; with no digit key the result is
        // -1.
        typedNumber = typedNumber * 10 + digit;
        if (typedNumber >= limit) {
          typedNumber = digit;
        }
        return typedNumber;
      }
      bit <<= 1;
    }
    return -1;
  }

  public static final void clampDate(int field) {
    // vars[3] and [4] hold the month digits, [5] and [6] the day digits, and [7] to [10] the four
    // year digits.
    int yearValue = vars[7] * 1000 + vars[8] * 100 + vars[9] * 10 + vars[10];
    int monthValue = vars[3] * 10 + vars[4];
    int dayValue = vars[5] * 10 + vars[6];
    // A field below 2 is a month digit, below 4 a day digit, higher a year digit; month and year
    // edits re-run the day check as clampDate(2).
    if (field < 2) {
      if (monthValue > 12) {
        vars[3] = 1;
        vars[4] = 2;
      } else if (monthValue <= 0) {
        vars[3] = 0;
        vars[4] = 1;
      }
      clampDate(2);
    } else if (field < 4) {
      if (monthValue == 2) {
        // February uses the Gregorian leap rule, so 1900 has 28 days and 2000 has 29; day 30 in
        // February 2019 becomes 28, stored as digits 2 and 8.
        int maxDay = yearValue % 4 == 0 && yearValue % 100 != 0 || yearValue % 400 == 0 ? 29 : 28;
        if (dayValue > maxDay) {
          dayValue = maxDay;
        } else if (dayValue <= 0) {
          dayValue = 1;
        }
      } else if (dayValue > LevelActions.monthDays[monthValue - 1]) {
        dayValue = LevelActions.monthDays[monthValue - 1];
      } else if (dayValue <= 0) {
        dayValue = 1;
      }
      vars[5] = dayValue / 10;
      vars[6] = dayValue % 10;
    } else {
      // Years outside 1901 to 2020 snap to the nearer end before the day is checked again.
      if (yearValue > 2020) {
        vars[7] = 2;
        vars[8] = 0;
        vars[9] = 2;
        vars[10] = 0;
      } else if (yearValue < 1901) {
        vars[7] = 1;
        vars[8] = 9;
        vars[9] = 0;
        vars[10] = 1;
      }
      clampDate(2);
    }
  }

  public static final void drawPercentBar(int x, int y, int percent) {
    images[0].drawFrame(graphics, 0, x, y, 0, 0, 0);
    images[0].drawFrame(graphics, 3 + percent / 10, x, y, 0, 0, 0);
    images[3].setPalette(1);
    // The label reads percent + 1 except at 0, matching the count from 1 in drawHud.
    images[3].drawString(graphics, "" + (percent > 0 ? percent + 1 : 0) + "%", x, y, 17);
  }

  public static final void buildPuzzle(int[] grid, int base, int level) {
    loopA = 0;
    // Finds the levelTable row for level + 1 and replaces level with that row's group in column 1.
    // The puzzle is then drawn from rowBytes[groupStarts[group]] through
    // rowBytes[groupStarts[group + 1] - 1].
    while (loopA < levelTable.length - 1) {
      if (levelTable[loopA + 1][0] > level + 1) {
        level = levelTable[loopA][1];
        break;
      }
      loopA++;
    }
    // puzzleIndex is a random row from this group's start to one before the next group's start;
    // vars[121] keeps it because swapColors reuses puzzleIndex.
    puzzleIndex = randomRange(groupStarts[level], groupStarts[level + 1] - 1);
    vars[121] = puzzleIndex;
    // Row length gives the grid side in vars[102]: 4, 9 or 16 tiles make 2, 3 or 4. Other lengths
    // leave vars[102] as it was.
    switch (rowBytes[puzzleIndex].length) {
      case 4:
        vars[102] = 2;
        break;
      case 9:
        vars[102] = 3;
        break;
      case 16:
        vars[102] = 4;
        break;
      default:
        break;
    }
    loopIdx = 0;
    while (loopIdx < 5) {
      colorPerm[loopIdx] = loopIdx;
      loopIdx++;
    }
    // Each of the five colour slots swaps with a random slot, shuffling which colour each puzzle
    // colour becomes.
    loopIdx = 0;
    while (loopIdx < 5) {
      tmpVal = (random.nextInt() & 0xffff) % 5;
      swapSlot = colorPerm[loopIdx];
      colorPerm[loopIdx] = colorPerm[tmpVal];
      colorPerm[tmpVal] = swapSlot;
      loopIdx++;
    }
    loopIdx = 0;
    // Tiles are packed with shuffled colours and their own shapes.
    while (loopIdx < vars[102] * vars[102]) {
      grid[base + loopIdx] = packTile(colorPerm[colorOf(rowBytes[vars[121]][loopIdx])], shapeOf(rowBytes[vars[121]][loopIdx]));
      loopIdx++;
    }
    // The grid is transformed into grid[52] onward and copied back, so entries from 52 up to 52 +
    // side * side - 1 serve as scratch.
    transformGrid(grid, base, 52, vars[102], (random.nextInt() & 0xffff) % 4);
    loopIdx = 0;
    while (loopIdx < vars[102] * vars[102]) {
      grid[base + loopIdx] = grid[52 + loopIdx];
      loopIdx++;
    }
  }

  public static final void transformGrid(int[] grid, int from, int to, int size, int kind) {
    loopIdx = 0;
    while (loopIdx < size * size) {
      grid[to + loopIdx] = grid[from + loopIdx];
      loopIdx++;
    }
    // kind 0 flips rows, 1 mirrors columns, 2 rotates a quarter turn then mirrors, 3 rotates then
    // flips; any other kind leaves the plain copy. Rotation reads from and writes to separately,
    // so the two regions must not overlap.
    switch (kind) {
      case 0:
        mirrorVertical(grid, to, size);
        break;
      case 1:
        mirrorHorizontal(grid, to, size);
        break;
      case 2:
        rotateGrid(grid, from, to, size);
        mirrorHorizontal(grid, to, size);
        break;
      case 3:
        rotateGrid(grid, from, to, size);
        mirrorVertical(grid, to, size);
        break;
      default:
        break;
    }
  }

  public static final void makeVariant(int[] grid, int from, int to, int other, int size, int level) {
    int chance = 0;
    loopA = 0;
    while (loopA < levelTable.length - 1) {
      if (levelTable[loopA + 1][0] > level + 1) {
        // chance falls with level inside each levelTable row; level 20 gives 15.
        chance = levelTable[loopA][2] - (level - levelTable[loopA][0]) * levelTable[loopA][3];
        break;
      }
      loopA++;
    }
    loopIdx = 0;
    while (loopIdx < 5) {
      colorPerm[loopIdx] = -1;
      loopIdx++;
    }
    loopIdx = 0;
    // colorPerm marks which colours appear in the target grid, and tmpVal then counts them.
    while (loopIdx < size * size) {
      colorPerm[colorOf(grid[to + loopIdx])] = colorOf(grid[to + loopIdx]);
      loopIdx++;
    }
    tmpVal = 0;
    loopIdx = 0;
    while (loopIdx < 5) {
      if (colorPerm[loopIdx] != -1) {
        tmpVal++;
      }
      loopIdx++;
    }
    int colorsUsed = tmpVal;
    int tries = 0;
    do {
      loopIdx = 0;
      while (loopIdx < size * size) {
        grid[to + loopIdx] = grid[from + loopIdx];
        loopIdx++;
      }
      // Up to three tries copy the source and either swap two colours or transform it; the swap is
      // taken when more than one colour is used and a 0 to 99 roll reaches (100 - chance) / 2,
      // which is 42 for chance 15.
      if (colorsUsed != 1 && (random.nextInt() & 0xffff) % 100 >= (100 - chance) / 2) {
        swapColors(grid, to, size);
      } else {
        randomTransform(grid, from, to, size);
      }
    } while (++tries < 3 && !isDistinct(grid, from, to, other, size));
    // A distinct result is kept unless a second roll falls below chance; otherwise tiles are
    // mutated until the copy differs from the source and, unless other is -1, from other.
    if (isDistinct(grid, from, to, other, size) && (random.nextInt() & 0xffff) % 100 >= chance) {
      return;
    }
    do {
      loopIdx = 0;
      while (loopIdx < size * size) {
        grid[to + loopIdx] = grid[from + loopIdx];
        loopIdx++;
      }
      // Below level 10 two tiles change per attempt.
      mutateTile(grid, to, size);
      if (level < 10) {
        mutateTile(grid, to, size);
      }
    } while (!isDistinct(grid, from, to, other, size));
  }

  public static final void mirrorHorizontal(int[] grid, int base, int size) {
    rowIdx = 0;
    while (rowIdx < size) {
      loopIdx = 0;
      // Each row is reversed, then shape codes are remapped 1 to 2, 2 to 1, 3 to 4 and 4 to 3,
      // leaving 0 and 5; & 0xf0 keeps the colour nibble.
      while (loopIdx < size / 2) {
        tmpVal = grid[base + rowIdx * size + loopIdx];
        grid[base + rowIdx * size + loopIdx] = grid[base + rowIdx * size + size - loopIdx - 1];
        grid[base + rowIdx * size + size - loopIdx - 1] = tmpVal;
        loopIdx++;
      }
      rowIdx++;
    }
    loopIdx = 0;
    while (loopIdx < size * size) {
      switch (shapeOf(grid[base + loopIdx])) {
        case 0:
          grid[base + loopIdx] = 0 | grid[base + loopIdx] & 0xf0;
          break;
        case 1:
          grid[base + loopIdx] = 2 | grid[base + loopIdx] & 0xf0;
          break;
        case 2:
          grid[base + loopIdx] = 1 | grid[base + loopIdx] & 0xf0;
          break;
        case 3:
          grid[base + loopIdx] = 4 | grid[base + loopIdx] & 0xf0;
          break;
        case 4:
          grid[base + loopIdx] = 3 | grid[base + loopIdx] & 0xf0;
          break;
        default:
          break;
      }
      loopIdx++;
    }
  }

  public static final void mirrorVertical(int[] grid, int base, int size) {
    loopIdx = 0;
    while (loopIdx < size) {
      rowIdx = 0;
      // Each column is reversed top to bottom, then shape codes 1 and 3 and codes 2 and 4 are
      // exchanged.
      while (rowIdx < size / 2) {
        tmpVal = grid[base + rowIdx * size + loopIdx];
        grid[base + rowIdx * size + loopIdx] = grid[base + (size - 1 - rowIdx) * size + loopIdx];
        grid[base + (size - 1 - rowIdx) * size + loopIdx] = tmpVal;
        rowIdx++;
      }
      loopIdx++;
    }
    loopIdx = 0;
    while (loopIdx < size * size) {
      switch (shapeOf(grid[base + loopIdx])) {
        case 0:
          grid[base + loopIdx] = 0 | grid[base + loopIdx] & 0xf0;
          break;
        case 1:
          grid[base + loopIdx] = 3 | grid[base + loopIdx] & 0xf0;
          break;
        case 2:
          grid[base + loopIdx] = 4 | grid[base + loopIdx] & 0xf0;
          break;
        case 3:
          grid[base + loopIdx] = 1 | grid[base + loopIdx] & 0xf0;
          break;
        case 4:
          grid[base + loopIdx] = 2 | grid[base + loopIdx] & 0xf0;
          break;
        default:
          break;
      }
      loopIdx++;
    }
  }

  public static final void rotateGrid(int[] grid, int from, int to, int size) {
    rowIdx = 0;
    while (rowIdx < size) {
      loopIdx = 0;
      while (loopIdx < size) {
        // The tile at row r, column c of from goes to row c, column size - 1 - r of to, a
        // clockwise quarter turn: on a 3 by 3 grid the top-left tile lands top-right. Shape codes
        // then cycle 1 to 3, 3 to 4, 4 to 2 and 2 to 1.
        grid[to + loopIdx * size + size - 1 - rowIdx] = grid[from + rowIdx * size + loopIdx];
        loopIdx++;
      }
      rowIdx++;
    }
    loopIdx = 0;
    while (loopIdx < size * size) {
      switch (shapeOf(grid[to + loopIdx])) {
        case 0:
          grid[to + loopIdx] = 0 | grid[to + loopIdx] & 0xf0;
          break;
        case 1:
          grid[to + loopIdx] = 3 | grid[to + loopIdx] & 0xf0;
          break;
        case 2:
          grid[to + loopIdx] = 1 | grid[to + loopIdx] & 0xf0;
          break;
        case 3:
          grid[to + loopIdx] = 4 | grid[to + loopIdx] & 0xf0;
          break;
        case 4:
          grid[to + loopIdx] = 2 | grid[to + loopIdx] & 0xf0;
          break;
        default:
          break;
      }
      loopIdx++;
    }
  }

  // shape 5 counts as a wildcard
  public static final boolean gridsMatch(int[] grid, int first, int second, int size) {
    loopIdx = 0;
    while (loopIdx < size * size) {
      // Only the first grid's shape 5 is a wildcard; a 5 in the second grid has to match exactly.
      if ((shapeOf(grid[first + loopIdx]) != shapeOf(grid[second + loopIdx]) || colorOf(grid[first + loopIdx]) != colorOf(grid[second + loopIdx])) && shapeOf(grid[first + loopIdx]) != 5) {
        return false;
      }
      loopIdx++;
    }
    return true;
  }

  // a tile keeps its colour in the high nibble and its shape in the low nibble
  public static final int colorOf(int tile) {
    return (tile & 0xf0) >> 4;
  }

  public static final int shapeOf(int tile) {
    return tile & 0xf;
  }

  public static final int packTile(int color, int shape) {
    return color << 4 | shape;
  }

  public static final void mutateTile(int[] grid, int base, int size) {
    // Starts at a random tile and walks forward, wrapping, to the first tile whose shape is not 5,
    // so the grid needs at least one such tile.
    vars[113] = (random.nextInt() & 0xffff) % (size * size);
    while (shapeOf(grid[base + vars[113]]) == 5) {
      vars[113]++;
      if (vars[113] >= size * size) {
        vars[113] = 0;
      }
    }
    vars[114] = shapeOf(grid[base + vars[113]]);
    // The shape then advances by one and wraps from 5 to 0, so shape 4 becomes the wildcard 5.
    if (++vars[114] >= 6) {
      vars[114] = 0;
    }
    grid[base + vars[113]] = grid[base + vars[113]] & 0xf0 | vars[114];
  }

  public static final void swapColors(int[] grid, int base, int size) {
    loopIdx = 0;
    while (loopIdx < 5) {
      colorPerm[loopIdx] = -1;
      loopIdx++;
    }
    loopIdx = 0;
    while (loopIdx < size * size) {
      colorPerm[colorOf(grid[base + loopIdx])] = colorOf(grid[base + loopIdx]);
      loopIdx++;
    }
    tmpVal = 0;
    loopIdx = 0;
    while (loopIdx < 5) {
      if (colorPerm[loopIdx] != -1) {
        tmpVal++;
      }
      loopIdx++;
    }
    // With two or more colours present, two different present colours are drawn and swapped
    // everywhere in the grid.
    if (tmpVal > 1) {
      swapSlot = (random.nextInt() & 0xffff) % 5;
      while (colorPerm[swapSlot] == -1) {
        swapSlot = (random.nextInt() & 0xffff) % 5;
      }
      // puzzleIndex is reused here as the second colour slot.
      puzzleIndex = (random.nextInt() & 0xffff) % 5;
      while (colorPerm[puzzleIndex] == -1 || puzzleIndex == swapSlot) {
        puzzleIndex = (random.nextInt() & 0xffff) % 5;
      }
      tmpVal = colorPerm[swapSlot];
      colorPerm[swapSlot] = colorPerm[puzzleIndex];
      colorPerm[puzzleIndex] = tmpVal;
      loopIdx = 0;
      while (loopIdx < vars[102] * vars[102]) {
        grid[base + loopIdx] = packTile(colorPerm[colorOf(grid[base + loopIdx])], shapeOf(grid[base + loopIdx]));
        loopIdx++;
      }
    }
  }

  public static final void randomTransform(int[] grid, int from, int to, int size) {
    transformGrid(grid, from, to, size, (random.nextInt() & 0xffff) % 4);
  }

  /**
   * True when to differs from from and, unless other is -1, also from other.
   */
  public static final boolean isDistinct(int[] grid, int from, int to, int other, int size) {
    boolean distinct = !gridsMatch(grid, from, to, size);
    if (distinct && other != -1) {
      distinct = !gridsMatch(grid, other, to, size);
    }
    return distinct;
  }

  public static final void drawGrid(int[] grid, int base, int x, int y) {
    loopIdx = 0;
    while (loopIdx < vars[102] * vars[102]) {
      sprites[0].setPalette(colorOf(grid[base + loopIdx]));
      // Tiles sit on an 11 pixel pitch from (x, y), using the colour as palette and the shape as
      // frame; vars[105] and [106] hold the position.
      vars[105] = loopIdx % vars[102] * 11 + x;
      vars[106] = loopIdx / vars[102] * 11 + y;
      sprites[0].drawFrame(graphics, shapeOf(grid[base + loopIdx]), vars[105], vars[106], 0, 0, 0);
      loopIdx++;
    }
  }

  // 12 marks an empty slot in an 8 slot sequence
  public static final void buildSequence(int[] buf, int base) {
    loopA = 0;
    while (loopA < 8) {
      buf[base + loopA] = 12;
      loopA++;
    }
    loopA = 0;
    // vars[10] distinct values are drawn into the first slots, retrying any value already among
    // slots 0 to vars[10] - 1.
    while (loopA < vars[10]) {
      do {
        collision = 0;
        pickedValue = (random.nextInt() & 0xffff) % tileCounts[vars[10] - 3];
        scanIdx = 0;
        while (scanIdx < vars[10]) {
          if (buf[base + scanIdx] == pickedValue) {
            collision = 1;
          }
          scanIdx++;
        }
      } while (collision == 1);
      buf[base + loopA] = pickedValue;
      loopA++;
    }
    // For 3 items with vars[1] below 10 the values end up, chosen at random, in slots 0, 2 and 4,
    // or 2, 4 and 6, or 0, 4 and 6, with empty slots between.
    if (vars[10] == 3 && vars[1] < 10) {
      buf[base + 4] = buf[base + 1];
      buf[base + 1] = 12;
      pickedValue = (random.nextInt() & 0xffff) % 3;
      if (pickedValue == 1) {
        loopA = 2;
        while (loopA >= 0) {
          buf[base + loopA * 2 + pickedValue * 2] = buf[base + loopA * 2];
          buf[base + loopA * 2] = 12;
          loopA--;
        }
      } else if (pickedValue == 2) {
        buf[base + 6] = buf[base + 2];
        buf[base + 2] = 12;
      }
    } else if (vars[10] == 4 && vars[1] < 31) {
      buf[base + 4] = buf[base + 1];
      buf[base + 1] = 12;
      buf[base + 6] = buf[base + 3];
      buf[base + 3] = 12;
      pickedValue = (random.nextInt() & 0xffff) % 2;
      if (pickedValue != 0) {
        loopA = 3;
        while (loopA >= 0) {
          buf[base + loopA * 2 + pickedValue] = buf[base + loopA * 2];
          buf[base + loopA * 2] = 12;
          loopA--;
        }
      }
    } else {
      // Larger sets or higher levels shuffle all eight slots, empty ones included.
      loopA = 0;
      while (loopA < 8) {
        pickedValue = (random.nextInt() & 0xffff) % 8;
        scanIdx = buf[base + pickedValue];
        buf[base + pickedValue] = buf[base + loopA];
        buf[base + loopA] = scanIdx;
        loopA++;
      }
    }
  }

  public static final void scrambleSequence(int[] buf, int source, int first, int second) {
    swapPairs(buf, source, first);
    swapPairs(buf, source, second);
    // When both scrambles came out equal, the second is reset to the source and one random slot is
    // raised by 1, with values above 12 wrapping to 0.
    if (sequencesEqual(buf, first, second)) {
      loopA = 0;
      while (loopA < 8) {
        buf[second + loopA] = buf[source + loopA];
        loopA++;
      }
      pickedValue = (random.nextInt() & 0xffff) % 8;
      buf[second + pickedValue]++;
      if (buf[second + pickedValue] > 12) {
        buf[second + pickedValue] = 0;
      }
    }
  }

  public static final boolean sequencesEqual(int[] buf, int first, int second) {
    loopA = 0;
    while (loopA < 8) {
      if (buf[first + loopA] != buf[second + loopA]) {
        return false;
      }
      loopA++;
    }
    return true;
  }

  public static final void swapPairs(int[] buf, int from, int to) {
    loopA = 0;
    while (loopA < 8) {
      buf[to + loopA] = buf[from + loopA];
      loopA++;
    }
    int swaps = 0;
    int[] used = new int[6];
    // vars[32] is the number of swaps. Each swap keeps its pair at used[2 * swap], so it must be at
    // most 3 for the six entries, and vars[10] must be at least 2 or the inner loop never ends.
    while (swaps < vars[32]) {
      // Picks two different ranks among the vars[10] items, retrying while this pair, in either
      // order, was already used by an earlier swap.
      int unique = 0;
      while (unique == 0) {
        unique = 1;
        collision = -1;
        pickedValue = (random.nextInt() & 0xffff) % vars[10];
        do {
          scanIdx = (random.nextInt() & 0xffff) % vars[10];
        } while (scanIdx == pickedValue);
        if (swaps == 0) {
          continue;
        }
        for (int k = 0; k < swaps; k++) {
          if ((used[(k << 1) + 0] == pickedValue || used[(k << 1) + 0] == scanIdx) && (used[(k << 1) + 1] == pickedValue || used[(k << 1) + 1] == scanIdx)) {
            unique = 0;
          }
        }
      }
      used[(swaps << 1) + 0] = pickedValue;
      used[(swaps << 1) + 1] = scanIdx;
      swaps++;
      // collision counts filled slots from -1, so rank 0 is the first filled slot. With slots [12,
      // x, 12, y, z, ...], ranks 0 and 2 swap the values in slots 1 and 4.
      loopA = 0;
      while (loopA < 8) {
        if (buf[to + loopA] != 12) {
          collision++;
          if (pickedValue == collision) {
            posA = loopA;
          }
          if (scanIdx == collision) {
            posB = loopA;
          }
        }
        loopA++;
      }
      swapTmp = buf[to + posA];
      buf[to + posA] = buf[to + posB];
      buf[to + posB] = swapTmp;
    }
  }

  public static final void drawSequenceRow(int x, int y, int[] buf, int base, int shift) {
    // The row whose y equals vars[30] is highlighted with another line colour and palette 1.
    if (y == vars[30]) {
      graphics.setColor(14840383);
      sprites[0].setPalette(1);
    } else {
      graphics.setColor(3688257);
      sprites[0].setPalette(0);
    }
    graphics.drawLine(x - 17, y, x, y);
    loopA = 7;
    while (loopA >= 0) {
      // shift rotates the display: slot loopA appears at column 7 - (loopA - shift) mod 8, so with
      // shift 2 slot 0 shows in column 1.
      if (loopA >= shift) {
        scanIdx = loopA - shift;
      } else {
        scanIdx = loopA + (8 - shift);
      }
      // Item values draw as sprite frame value + 98 and empty slots as a 17 pixel line.
      if (buf[base + loopA] != 12) {
        sprites[0].drawFrame(graphics, buf[base + loopA] + 98, x + (7 - scanIdx) * 17, y, 0, 0, 0);
      } else {
        graphics.drawLine(x + (7 - scanIdx) * 17, y, x + (8 - scanIdx) * 17 - 1, y);
      }
      loopA--;
    }
  }

  /**
   * Values -1 to -4 pick corner arrow frames 0 to 3 in drawCornerArrows and other values show
   * none; any earlier soft key press is forgotten.
   */
  public static final void setSoftKeys(int right, int left) {
    rightSoftKey = right;
    leftSoftKey = left;
    pressedSoftKey = 0;
  }

  public static final int getSoftKeyPressed() {
    return pressedSoftKey;
  }

  /**
   * Soft key 1 is the key mapped to 0x1000 and soft key 2 the one mapped to 0x2000. pressedSoftKey
   * is cleared on every frame without either.
   */
  public static final boolean pollSoftKeys() {
    if ((keyPressedFlags | keyRepeatFlags) != 0) {
      if ((keyPressedFlags & 0x1000) != 0) {
        pressedSoftKey = 1;
        return true;
      }
      if ((keyPressedFlags & 0x2000) != 0) {
        pressedSoftKey = 2;
        return true;
      }
    }
    pressedSoftKey = 0;
    return false;
  }

  public static final void drawCornerArrows() {
    images[1].setPalette(3);
    int offset = 0;
    // The right arrow draws at x 167 and the left at x 0, 8 pixels above the bottom row.
    if (rightSoftKey < 0 && rightSoftKey > -5) {
      images[7].drawFrame(graphics, -rightSoftKey - 1, 167, 219 - offset - 8, 0, 0, 0);
    }
    if (leftSoftKey < 0 && leftSoftKey > -5) {
      images[7].drawFrame(graphics, -leftSoftKey - 1, 0, 219 - offset - 8, 0, 0, 0);
    }
  }

  public static final void drawClock(int x, int y, int hour, int minute, int fill) {
    int low = 33;
    int high = 66;
    int face;
    // The face has three frames, for fill below 33, below 66 and from 66 up.
    if (fill < low) {
      face = 0;
    } else if (fill < high) {
      face = 1;
    } else {
      face = 2;
    }
    switch (face) {
      case 0:
        sprites[0].drawFrame(graphics, 0, x, y, 0, 0, 0);
        break;
      case 2:
        sprites[0].drawFrame(graphics, 2, x, y, 0, 0, 0);
        break;
      default:
        sprites[0].drawFrame(graphics, 1, x, y, 0, 0, 0);
        break;
    }
    // minute is in 30 degree steps and 0 points straight up, because -90 degrees gives a cosine of
    // 0 and a sine of -1024. From minute 4 on, the centre shifts right one pixel for both hands.
    int longAngle = minute * 30 - 90;
    if (longAngle > 6) {
      x++;
    }
    // Each hand is two triangles sharing a base: the long hand's tip is 33 pixels out with base
    // corners 11 pixels out at 15 degrees either side, and the short hand uses 25, 8 and 30
    // degrees. Shifting right by 10 undoes the 1024 scale of sinCos.
    int longTipX = (33 * sinCos(1, longAngle) >> 10) + x;
    int longTipY = (33 * sinCos(0, longAngle) >> 10) + y;
    int longLeftX = (11 * sinCos(1, longAngle - 15) >> 10) + x;
    int longLeftY = (11 * sinCos(0, longAngle - 15) >> 10) + y;
    int longRightX = (11 * sinCos(1, longAngle + 15) >> 10) + x;
    int longRightY = (11 * sinCos(0, longAngle + 15) >> 10) + y;
    graphics.setColor(9637917);
    graphics.fillTriangle(x, y, longLeftX, longLeftY, longRightX, longRightY);
    graphics.fillTriangle(longTipX, longTipY, longLeftX, longLeftY, longRightX, longRightY);
    int shortAngle = hour * 30 - 90;
    int shortTipX = (25 * sinCos(1, shortAngle) >> 10) + x;
    int shortTipY = (25 * sinCos(0, shortAngle) >> 10) + y;
    int shortLeftX = (8 * sinCos(1, shortAngle - 30) >> 10) + x;
    int shortLeftY = (8 * sinCos(0, shortAngle - 30) >> 10) + y;
    int shortRightX = (8 * sinCos(1, shortAngle + 30) >> 10) + x;
    int shortRightY = (8 * sinCos(0, shortAngle + 30) >> 10) + y;
    graphics.setColor(0);
    graphics.fillTriangle(x, y, shortLeftX, shortLeftY, shortRightX, shortRightY);
    graphics.fillTriangle(shortTipX, shortTipY, shortLeftX, shortLeftY, shortRightX, shortRightY);
  }

  public static final void drawScoreBar(int unused, int y, int left, int right, boolean withBackground) {
    // x positions are fixed and the first argument is not read. With background, the side arrows
    // shake by 2 pixels on frames where frameCount & 8 is non-zero.
    if (withBackground) {
      graphics.setColor(frameColor);
      graphics.fillRect(17, y, 140, 20);
      drawArrow(images[5], 2, 4, y + 10, -2, 0, 8);
      drawArrow(images[5], 3, 172, y + 10, 2, 0, 8);
    }
    images[3].setPalette(1);
    images[3].drawString(graphics, strings[231], 60, y + 5, 20);
    images[3].drawString(graphics, strings[232], 136, y + 5, 24);
    images[2].setPalette(3);
    images[2].drawNumber(graphics, left, 57, y + 1 + 0, 24);
    images[2].drawNumber(graphics, right, 114, y + 1 + 0, 24);
  }

  public static final boolean handleMenuInput(int orientation, int count) {
    // cursorPos -1 means no choice yet and starts at the middle, (count - 1) / 2: 2 for 5 items, 1
    // for 4.
    if (cursorPos == -1) {
      cursorPos = (count - 1) / 2;
    }
    if ((keyPressedFlags | keyRepeatFlags) != 0) {
      // Orientation 0 moves with the key pairs 0x8010 and 0x10040, orientation 1 with 0x4004 and
      // 0x20100, the same pairs as in handleMoveInput.
      if (orientation == 0 && (keyPressedFlags & 0x8010) != 0 || orientation == 1 && (keyPressedFlags & 0x4004) != 0) {
        cursorPos--;
      } else if (orientation == 0 && (keyPressedFlags & 0x10040) != 0 || orientation == 1 && (keyPressedFlags & 0x20100) != 0) {
        cursorPos++;
      }
      // Adding count before the modulo wraps -1 to count - 1.
      cursorPos = (cursorPos + count) % count;
      // Sound 12 plays only for a key that neither moves, selects, works a soft key nor is a cheat
      // key, and only with more than 15 seconds left.
      if (phaseLength - phaseElapsed / 1000 > 15 && (keyPressedFlags & 0x40020) == 0 && getSoftKeyPressed() == 0
          && (orientation == 0 && (keyPressedFlags & 0x8010) == 0 && (keyPressedFlags & 0x10040) == 0
              || orientation == 1 && (keyPressedFlags & 0x4004) == 0 && (keyPressedFlags & 0x20100) == 0)
          && (!cheatsEnabled || cheatsEnabled && (keyPressedFlags & 0x400) == 0 && (keyPressedFlags & 0x800) == 0)) {
        playSound(12);
      }
    }
    return false;
  }

  public static final boolean isSelected(int index) {
    boolean selected = cursorPos == index;
    // Checking the choice also scores it through registerAnswer.
    registerAnswer(selected);
    return selected;
  }

  public static final void noOperation() {
  }

  // covers the play area under the header, so a panel over a paused round hides the board
  public static final void drawBoard() {
    graphics.setClip(0, 0, 176, 220);
    graphics.setColor(frameColor);
    graphics.fillRect(0, 22, 176, 198);
  }

  public static final void drawPanel(int x, int y, int w, int h) {
    graphics.setColor(15663103);
    graphics.fillRect(x, y, w, h);
    graphics.setColor(3394764);
    graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
  }

  public static final boolean updateCountdown() {
    countdown = (int) (countdown - frameDelta);
    // startRound sets 3999, so the first call passes 4000 and plays sound 3; later calls play it
    // again at 3000 and 2000, play sound 4 at 1000, and at 0 unfreeze the round timer and return
    // true. The else-if chain handles one stage per frame.
    if (countdown <= 4000 && countdownStage == 0) {
      stopSound();
      playSound(3);
      countdownStage = 1;
    } else if (countdown <= 3000 && countdownStage == 1) {
      stopSound();
      playSound(3);
      countdownStage = 2;
    } else if (countdown <= 2000 && countdownStage == 2) {
      stopSound();
      playSound(3);
      countdownStage = 3;
    } else if (countdown <= 1000 && countdownStage == 3) {
      playSound(4);
      countdownStage = 4;
    } else if (countdown <= 0) {
      countdown = 0;
      countdownStage = 0;
      timerFrozen = false;
      return true;
    }
    return false;
  }

  /**
   * Returns true on a key or after 1000 ms. While waiting, paused also stops drawArrow.
   */
  public static final boolean waitForKey() {
    paused = true;
    idleTime = (int) (idleTime + frameDelta);
    if (idleTime < 1000 && (keyPressedFlags | keyRepeatFlags) == 0) {
      return false;
    }
    idleTime = 0;
    paused = false;
    return true;
  }

  public static final boolean updateAwards() {
    boolean awarded = false;
    int first;
    int last;
    if (gameMode == 0) {
      first = 0;
      last = 3;
    } else {
      first = last = worldIndex;
    }
    // awardedBits keeps the bits from before this call, which drawAwards compares against to list
    // only new awards.
    awardedBits = readShortLE(441);
    for (int p = first; p < last + 1; p++) {
      int slot = 444 + p;
      int plays = readByte(slot);
      // Play counts per world stop at 15. Reaching 5 or 10 sets bit p * 3 + plays / 5, so world 2
      // on its tenth play sets bit 8.
      if (plays < 15) {
        plays++;
      }
      setByte(slot, plays);
      if (plays == 5 || plays == 10) {
        awardIndex = 0 + p * 3 + plays / 5;
        setShort(441, readShortLE(441) | 1 << awardIndex);
        showMessage(0, strings[199]);
        awarded = true;
      }
    }
    // The updated counts and bits are written to the record store straight away.
    loadSave(true);
    return awarded;
  }

  public static final void drawCountdown(int ms) {
    int cx = 88;
    int cy = 110;
    graphics.setClip(0, 0, 176, 220);
    graphics.setColor(16777215);
    graphics.fillRect(cx - 32, cy - 32, 64, 64);
    graphics.setColor(0);
    graphics.drawRect(cx - 32, cy - 32, 63, 63);
    // The number counts seconds down from ms: 3999 shows 3, 1999 shows 1, and at 1000 or less
    // strings[70] replaces it.
    if (ms <= 1000) {
      images[2].setPalette(2);
      images[2].drawString(graphics, strings[70], cx, cy, 3);
      images[2].setPalette(1);
    } else {
      images[2].setPalette(1);
      images[2].drawNumber(graphics, ms / 1000, cx, cy, 3);
    }
  }

  public static final boolean updateOverlay() {
    tickScreen();
    // Any key closes the panel and sets the soft keys to no right arrow and left arrow frame 0.
    if ((keyPressedFlags | keyRepeatFlags) != 0) {
      hideMessage();
      setSoftKeys(-5, -1);
      return true;
    }
    return false;
  }

  public static final void drawTips(boolean skipPrompt) {
    // gameMode 0 shows the menu text screen; other modes draw tip strings[tipIndex] in a panel.
    // Either way tipPage moves to the next page and restarts at 0 after the last.
    if (gameMode == 0) {
      if (drawMenuScreen(tipPage)) {
        tipPage++;
      } else {
        tipPage = 0;
      }
    } else {
      drawPanel(15, 30, 146, 128);
      images[1].setPalette(1);
      Sprite.linesCached = false;
      if (images[1].drawTextBox(graphics, strings[tipIndex], 88, 94, 139, 121, tipPage, true) > 0) {
        tipPage++;
      } else {
        tipPage = 0;
      }
      if (!skipPrompt) {
        drawOverlayTransition();
        images[1].setPalette(1);
        images[1].drawString(graphics, strings[150], 88, 175, 33);
      }
    }
  }

  public static final void drawAwards() {
    images[3].setPalette(3);
    images[3].drawString(graphics, strings[197], 88, 40, 17);
    images[1].setPalette(1);
    images[1].drawString(graphics, strings[198], 88, 80, 17);
    images[3].setPalette(1);
    int y = 110;
    // Lists strings[awardIndex] for each world whose count stands at 5 or 10 and whose bit was not
    // set before updateAwards ran.
    for (int p = 0; p < 4; p++) {
      byte plays = readByte(444 + p);
      if (plays == 5 || plays == 10) {
        awardIndex = 0 + p * 3 + plays / 5;
        if ((awardedBits & 1 << awardIndex) == 0) {
          images[3].drawString(graphics, strings[0 + awardIndex], 88, y, 17);
          y += 13;
        }
      }
    }
  }

  /**
   * Reads fixed-size sections one after another from readPos and leaves readPos past the end. The
   * 124 rows each start with their own length byte, and groupStarts marks where each group's rows
   * begin for buildPuzzle.
   */
  public static final void parseTables(byte[] data) {
    tableA = readBytes(data, 9);
    tableB = readBytes(data, 30);
    tableC = readBytes(data, 21);
    shortsA = readShorts(data, 47);
    shortsB = readShorts(data, 7);
    bytesA = readBytes(data, 20);
    rowBytes = new byte[124][];
    for (int i = 0; i < 124; i++) {
      byte len = data[readPos++];
      rowBytes[i] = readBytes(data, len);
    }
    groupStarts = readBytes(data, 8);
    shortsC = readShorts(data, 20);
  }

  /**
   * Copies count bytes from readPos and advances readPos by count.
   */
  public static final byte[] readBytes(byte[] data, int count) {
    byte[] out = new byte[count];
    System.arraycopy(data, readPos, out, 0, count);
    readPos += count;
    return out;
  }

  public static final short[] readShorts(byte[] data, int count) {
    short[] out = new short[count];
    for (int i = 0; i < count; i++) {
      out[i] = readShort(data, i * 2 + readPos);
    }
    // readPos advances by two bytes per value read.
    readPos += count * 2;
    return out;
  }

  /**
   * Big-endian, unlike the little-endian save helpers: bytes 0x01 and 0x02 give 258.
   */
  public static final short readShort(byte[] data, int pos) {
    return (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
  }

  public static final void showTipOrSkip(int skipState, int tipState) {
    // With save byte 443 at 1 the tip is skipped. Otherwise tipIndex is 235 + 2 * r for r from 0
    // to 22, an odd index from 235 to 279.
    if (saveData[443] == 1) {
      pendingView = skipState;
      setSoftKeys(-5, -1);
    } else {
      pendingView = tipState;
      tipIndex = 235 + (randomRange(0, 22) << 1);
      tipPage = 0;
      if (gameMode != 0) {
        showMessage(0, strings[219]);
      }
      setSoftKeys(-5, -5);
    }
  }

  public static final void swapEntries(int[] arr, int first, int second) {
    int tmp = arr[first];
    arr[first] = arr[second];
    arr[second] = tmp;
  }

  public static final void shuffleIndices(int count) {
    // Fills shuffleBuf with 0 to count - 1 and swaps each slot with a random one; shuffleBuf has
    // 20 entries, so count has to stay at 20 or below.
    for (int i = 0; i < count; i++) {
      shuffleBuf[i] = i;
    }
    for (int i = 0; i < count; i++) {
      swapEntries(shuffleBuf, i, randomRange(0, count - 1));
    }
  }

  public static final void drawStack(int shift) {
    for (int i = 0; i < vars[53]; i++) {
      // vars[53] items are stacked around (vars[54], vars[55]); with two or more items the last
      // sits at vars[54], and with 3 items the first is raised 36 pixels instead of 18.
      if (i == 0 && vars[53] != 2) {
        vars[51] = vars[54] - 10;
      } else if (vars[53] - i == 1) {
        vars[51] = vars[54];
      } else {
        vars[51] = vars[54] - 20;
      }
      if (i == 0 && vars[53] == 3) {
        vars[52] = vars[55] - 36;
      } else {
        vars[52] = vars[55] - 18;
      }
      // Each item reads a 3-bit field of vars[46] at bit shift - 3 * i, so with shift 6 item 1
      // uses bits 3 to 5. The field picks frame vars[12 + field - 1], plus 4 * vars[1].
      sprites[0].drawFrame(graphics, vars[12 + (vars[46] >> shift - 3 * i & 7) - 1] + vars[1] * 4, vars[51], vars[52], 0, 0, 0);
    }
  }

  public static final int commentIndex(int first, int second) {
    // first above second gives 96 or 97 when within 5, otherwise 98 or 99; equal values give 94 or
    // 95.
    if (first > second) {
      return (first - second <= 5 ? 96 : 98) + ((random.nextInt() & 0x7fffffff) % 2 + 0);
    }
    if (first == second) {
      return 94 + ((random.nextInt() & 0x7fffffff) % 2 + 0);
    }
    // Otherwise, one time in three the index depends on second alone: 100 + second / 20 below 99,
    // else 105. Else it grows with the gap: first 40 and second 52 give 88 + 11 / 5 * 2 = 92, or
    // 93.
    if ((random.nextInt() & 0x7fffffff) % 3 + 0 == 0) {
      return second < 99 ? 100 + second / 20 : 105;
    }
    return 88 + (second - first - 1) / 5 * 2 + ((random.nextInt() & 0x7fffffff) % 2 + 0);
  }

  public static final int randomRange(int min, int max) {
    // Inclusive at both ends; the mask keeps the value non-negative before the modulo.
    return (random.nextInt() & 0x7fffffff) % (max - min + 1) + min;
  }

  // axis 0 gives the sine, axis 1 the cosine of an angle in degrees, scaled by 1024
  public static final int sinCos(int axis, int angle) {
    int sign = 1;
    // Angles are folded to 0..90: one add or subtract of 360, then the upper half flips the sign,
    // and angles past 90 mirror to 180 - angle, flipping the cosine's sign. sinCos(0, 200) gives
    // -sinTable[4] = -350. Angles round down to 5-degree steps.
    if (angle < 0) {
      angle += 360;
    }
    if (angle > 360) {
      angle -= 360;
    }
    if (angle >= 180) {
      angle -= 180;
      sign = -1;
    }
    if (angle > 90) {
      angle = 180 - angle;
      if (axis == 1) {
        sign *= -1;
      }
    }
    // The cosine reads the table at 90 - angle.
    if (axis == 1) {
      angle = 90 - angle;
    }
    return sign * sinTable[angle / 5];
  }

  public static final void resetSave(boolean full) {
    // A full reset clears the name, sets byte 13 to 2, the short at 14 to 1900 and day and month
    // to 1.
    if (full) {
      writeName(7, "");
      setByte(13, 2);
      setShort(14, 1900);
      setByte(16, 1);
      setByte(17, 1);
    }
    // Bytes 21 to 487 are zeroed; bytes 0 to 20 keep their values.
    for (int i = 21; i < 488; i++) {
      saveData[i] = 0;
    }
    // 585 sets bits 0, 3, 6 and 9, the p * 3 bit of each world, which updateAwards itself never
    // sets.
    setShort(441, 585);
  }

  public static final void setByte(int pos, int value) {
    saveData[pos] = (byte) value;
  }

  public static final byte readByte(int pos) {
    return saveData[pos];
  }

  /**
   * Shorts and ints are stored little-endian. readShortLE sign-extends, so stored values above 32767
   * read back negative.
   */
  public static final void setShort(int pos, int value) {
    saveData[pos] = (byte) (value & 0xff);
    saveData[pos + 1] = (byte) (value >> 8 & 0xff);
  }

  public static final short readShortLE(int pos) {
    return (short) ((saveData[pos] & 0xff) + ((saveData[pos + 1] & 0xff) << 8));
  }

  public static final void setInt(int pos, int value) {
    saveData[pos] = (byte) (value & 0xff);
    saveData[pos + 1] = (byte) (value >> 8 & 0xff);
    saveData[pos + 2] = (byte) (value >> 16 & 0xff);
    saveData[pos + 3] = (byte) (value >> 24 & 0xff);
  }

  /**
   * Reads the four bytes little-endian, as setInt writes them.
   */
  public static final int getInt(int pos) {
    return (saveData[pos] & 0xff) + ((saveData[pos + 1] & 0xff) << 8) + ((saveData[pos + 2] & 0xff) << 16) + ((saveData[pos + 3] & 0xff) << 24);
  }

  // names are stored as up to six characters offset by 32
  public static final void writeName(int pos, String name) {
    int i = 0;
    // Always writes six bytes: "AB" becomes 33, 34 and four zeros. A space maps to 0 and so ends
    // the name when it is read back.
    while (i < 6) {
      if (i >= name.length()) {
        setByte(pos, 0);
      } else {
        setByte(pos, name.charAt(i) - 32);
      }
      i++;
      pos++;
    }
  }

  public static final String readName(int pos) {
    String s = "";
    // Stops after the sixth character or at the first 0 byte.
    for (int i = 0; i < 6 && readByte(pos) != 0; i++, pos++) {
      s = s + (char) (readByte(pos) + 32);
    }
    return s;
  }

  public static final boolean loadSave(boolean save) {
    try {
      // An empty store makes a load return false, which initGame answers with resetSave, while a
      // save adds the first record. Otherwise record 1 is overwritten, after stamping the time, or
      // read into saveData.
      RecordStore store = RecordStore.openRecordStore("/brain.sav", true);
      if (store.getNumRecords() <= 0) {
        if (!save) {
          store.closeRecordStore();
          return false;
        }
        store.addRecord(saveData, 0, 488);
      } else if (save) {
        stampSaveTime();
        store.setRecord(1, saveData, 0, 488);
      } else {
        store.getRecord(1, saveData, 0);
      }
      store.closeRecordStore();
    } catch (Exception e) {
    }
    // Errors inside the store calls are ignored, and the result is still true.
    return true;
  }

  private static final void loadPlayers()
  {
    // Player i plays sound id i. The content type comes from the header check below and realize is
    // called at once; an exception stops the loop and leaves later entries null.
    releasePlayers();
    String ext;
    players = new Player[soundCount];
    try {
      for (int i = 0; i < soundCount; i++) {
        byte[] audio = (byte[]) audioBlocks[i];

        // a "RIFF" header marks a wave file, anything else is treated as MIDI
        if ((audio[0] == 82) && (audio[1] == 73) && (audio[2] == 70) && (audio[3] == 70)) {
          ext = "audio/x-wav";
        }
        else {
          ext = "audio/midi";
        }
        players[i] = Manager.createPlayer(new ByteArrayInputStream(audio), ext);
        players[i].realize();
      }
    } catch (Exception exception) {
    }
    // The byte blocks are dropped once players have been built from them.
    audioBlocks = null;
    Sprite.collectGarbage();
  }

  private static final void pauseMusic() {
    // Only a started player (state 400, Player.STARTED) is stopped, and resumeNeeded lets
    // resumeMusic restart that same player.
    if ((soundOn) && (currentSound >= 0) && (players[currentSound] != null) && (players[currentSound].getState() == 400)) {
      try
      {
        players[currentSound].stop();
        resumeNeeded = true;
      }
      catch (Exception e)
      {
      }
    }
  }

  private static final void resumeMusic() {
    if ((resumeNeeded) && (soundOn) && (currentSound >= 0) && (players[currentSound] != null))
      try {
        players[currentSound].start();
        resumeNeeded = false;
      } catch (Exception exception) {
      }
  }

  static final void playSound(int soundId) {
    // Nothing plays while soundOn is false or LevelActions.menuActive is set.
    if ((soundId < 0) || (!soundOn) || (LevelActions.menuActive)) {
      return;
    }

    // While a sound plays, a new sound of lower priority is refused.
    if ((currentSound >= 0) && (players[currentSound].getState() == 400) &&
      (soundPriorities[soundId] < soundPriorities[currentSound])) {
      return;
    }

    // A sound whose player is missing or already started is not restarted, so per-frame requests
    // such as the warnings in updatePhase do not replay it.
    if ((players[soundId] == null) || (players[soundId].getState() == 400)) {
      return;
    }
    if (currentSound >= 0) {
      stopSound();
    }

    currentSound = soundId;
    try {
      players[currentSound].start();
    } catch (Exception exception) {
    }
  }

  static final void stopSound()
  {
    try
    {
      if ((currentSound < 0) || (players[currentSound] == null)) {
        return;
      }

      // Stopping a started player leaves it prefetched (state 300), so the second check then
      // deallocates it as well.
      if (players[currentSound].getState() == 400) {
        players[currentSound].stop();
      }

      if (players[currentSound].getState() == 300) {
        players[currentSound].deallocate();
      }
    }
    catch (Exception e)
    {
    }
  }

  private static final void releasePlayers() {
    // currentSound is cleared even when there are no players. Each step below has its own try, so
    // a failure in stop or deallocate still lets close run.
    currentSound = -1;

    if (players == null) {
      return;
    }

    for (int i = 0; i < players.length; i++)
    {
      try {
        players[i].stop();
        players[i].deallocate();
      } catch (Exception exception) {
      }
      try {
        players[i].deallocate();
      } catch (Exception exception1) {
      }
      try {
        players[i].close();
      } catch (Exception exception2) {
      }
      players[i] = null;
    }

    players = null;
    Sprite.collectGarbage();
  }

  private static final void clearPlayers() {
    // Drops the array without closing the players; run calls it after stopSound.
    players = null;
  }

  public static final void vibrateDevice() {
    if (vibrateOn) {
      try {
        // Vibrates for 300 ms through the midlet's Display when vibrateOn is set; failures are
        // ignored.
        Display.getDisplay(BrainMidlet.instance).vibrate(300);
      }
      catch (Exception e)
      {
      }
    }
  }

  public static final void initGame()
  {
    gameMode = -1;
    lastMode = -1;
    levelIndex = -1;
    worldIndex = 5;
    LevelActions.overlayWorld = 5;
    queueHead = 0;
    queueTail = 0;
    queueSize = 0;
    stateEnding = false;
    stateStarting = true;
    queue = new int[32];
    shuffleBuf = new int[20];
    // Empty queue slots hold -1, which dispatchScreen ignores.
    for (int i = 0; i < 32; i++) {
      queue[i] = -1;
    }
    nowTime = System.currentTimeMillis();
    frameCount = 0;
    timerTicks = 0;

    // A missing save gets a full reset of saveData in memory.
    if (!loadSave(false)) {
      resetSave(true);
    }
    // Chaining queues 1, then 0, then 3, so the first frames run state 1, then 0, then 3.
    queueAction(3, true);
  }

  public static final void idleUpdate() {
  }

  public static final void idlePaint() {
  }

  public static final void idleInput() {
  }

  // a key held for more than four frames starts repeating
  public static final void setKeyState(int mask) {
    keyPressedFlags = mask;
    if (heldKeyMask != -1) {
      keyHoldFrames++;
      if (keyHoldFrames > 4) {
        keyRepeatFlags = heldKeyMask;
      } else {
        keyRepeatFlags = 0;
      }
    } else {
      keyHoldFrames = 0;
      keyRepeatFlags = 0;
    }
  }

  // states 0 and 1 are queued in front of any other state when chain is set
  public static final boolean queueAction(int action, boolean chain)
  {
    actionFlag = 0;
    LevelActions.selectionChanged = true;
    if ((action != 0) && (action != 1) && (chain)) {
      if (!queueAction(1, true)) {
        return false;
      }
      if (!queueAction(0, true)) {
        return false;
      }
    }
    // One slot always stays unused to tell a full queue from an empty one, so it holds at most 31
    // entries.
    if ((queueTail + 1 & 0x1F) == queueHead) {
      return false;
    }
    queue[queueTail] = action;
    queueTail = (++queueTail & 0x1F);
    queueSize += 1;
    return true;
  }

  public static final boolean queueFront(int action) {
    actionFlag = 0;
    LevelActions.selectionChanged = true;
    if ((queueTail + 1 & 0x1F) == queueHead) {
      return false;
    }
    frontQueued = true;
    // The state goes into the slot before the head; updateFrame then steps queueHead back to it,
    // so it runs next and the interrupted state starts again with phase 0 after it ends.
    queue[((queueHead + 32 - 1) % 32)] = action;
    queueSize += 1;
    return true;
  }

  /**
   * Ends the current state at the end of this frame and blanks its slot, so the next state runs
   * without phase 0.
   */
  public static final void closeState() {
    stateEnding = true;
    blankSlot = true;
  }

  public static final void resetQueue() {
    // Drops everything queued after the current state.
    queueTail = ((queueHead + 1) % 32);
    queueSize = 1;
  }

  public static final int previousState() {
    // Walks back from the slot before the head over at most 32 slots, skipping states 0 and 1; a
    // blanked or unused slot yields -1, since -1 is neither.
    int i = queueHead + 32 - 1 & 0x1F;
    int w = 32;

    while (true) {
      int remaining = w;
      w--;
      if (remaining <= 0) {
        return -1;
      }
      if ((queue[i] != 0) && (queue[i] != 1))
        return queue[i];
      i = i + 32 - 1 & 0x1F;
    }
  }

  public static final int nextQueued() {
    if (queueHead != queueTail) {
      // Looks from the slot after the head up to the tail, skipping states 0 and 1, and gives -1
      // when none remains.
      for (int i = queueHead + 1 & 0x1F; i != queueTail; i = i + 1 & 0x1F) {
        if ((queue[i] != 0) && (queue[i] != 1)) {
          return queue[i];
        }
      }
    }
    return -1;
  }

  public static final boolean hasPending() {
    if (queueHead != queueTail) {
      // Anything still queued makes the current state end this frame.
      stateEnding = true;
      return true;
    }
    return false;
  }

  public static final void dispatchScreen(int phase) {
  // Runs the handler for the current state with the given phase; a number with no handler, such as
  // -1 in a blanked slot, does nothing.
  if (queue[queueHead] == 0)
  LevelActions.loadingScreen(phase);
  else if (queue[queueHead] == 1)
  LevelActions.resetScreen(phase);
  else if (queue[queueHead] == 2)
  LevelActions.initTitle(phase);
  else if (queue[queueHead] == 3)
  LevelActions.splashScreen(phase);
  else if (queue[queueHead] == 4)
  LevelActions.titleScreen(phase);
  else if (queue[queueHead] == 5)
  LevelActions.mainScreen(phase);
  else if (queue[queueHead] == 26)
  LevelActions.optionsScreen(phase);
  else if (queue[queueHead] == 6)
  LevelActions.randomizeSelection(phase);
  else if (queue[queueHead] == 7)
  LevelActions.gameScreen(phase);
  else if (queue[queueHead] == 10)
  LevelActions.versionScreen(phase);
  else if (queue[queueHead] == 11)
  LevelActions.settingsScreen(phase);
  else if (queue[queueHead] == 12)
  LevelActions.progressScreen(phase);
  else if (queue[queueHead] == 13)
  LevelActions.statsScreen(phase);
  else if (queue[queueHead] == 19)
  ScreenActions.handleState19(phase);
  else if (queue[queueHead] == 16)
  ScreenActions.handleState16(phase);
  else if (queue[queueHead] == 24)
  ScreenActions.handleState24(phase);
  else if (queue[queueHead] == 22)
  ScreenActions.handleState22(phase);
  else if (queue[queueHead] == 18)
  ScreenActions.handleState18(phase);
  else if (queue[queueHead] == 14)
  ScreenActions.handleState14(phase);
  else if (queue[queueHead] == 23)
  ScreenActions.handleState23(phase);
  else if (queue[queueHead] == 25)
  ScreenActions.handleState25(phase);
  else if (queue[queueHead] == 15)
  ScreenActions.handleState15(phase);
  else if (queue[queueHead] == 20)
  ScreenActions.handleState20(phase);
  else if (queue[queueHead] == 17)
  ScreenActions.handleState17(phase);
  else if (queue[queueHead] == 21)
  ScreenActions.handleState21(phase);
  else if (queue[queueHead] == 9)
  LevelActions.selectionScreen(phase);
  else if (queue[queueHead] == 8)
  LevelActions.codeEntryScreen(phase);
  else if (queue[queueHead] == 27)
  LevelActions.helpScreen(phase);
  else if (queue[queueHead] == 30)
  LevelActions.dateEntryScreen(phase);
  else if (queue[queueHead] == 28)
  LevelActions.languageScreen(phase);
  else if (queue[queueHead] == 50)
  LevelActions.soundPromptScreen(phase);
  }

  public static final void updateFrame(Graphics g) {
    // The handler objects are created on the first frame.
    if (levelActions == null) {
      levelActions = new LevelActions();
    }
    if (screenActions == null) {
      screenActions = new ScreenActions();
    }
    // Bit 0x2 of flags is set while the canvas is hidden, and no frame runs then.
    if ((flags & 0x2) != 0) {
      return;
    }
    graphics = g;
    // Keys gathered since the last frame become this frame's pressed flags and are then cleared,
    // so each press is seen on one frame.
    setKeyState(keyDownMask);
    keyUpMask = 0;
    keyDownMask = 0;
    if (stateStarting) {
      dispatchScreen(0);

      Sprite.linesCached = false;
      stateStarting = false;
    }
    // Every frame the current state gets phase 1 and then phase 2. Phase 0 runs only while
    // stateStarting is set, and phase 3 only when stateEnding ends the state.
    dispatchScreen(1);
    dispatchScreen(2);
    // A state pushed by queueFront takes over before any ending is processed.
    if (frontQueued) {
      frontQueued = false;
      queueHead = ((queueHead + 32 - 1) % 32);
      stateStarting = true;
    }
    if (stateEnding) {
      dispatchScreen(3);
      stateEnding = false;
      // A state ended through closeState has its slot blanked to -1 and does not set
      // stateStarting. Any other ending makes the next state start with phase 0.
      if (!blankSlot) {
        stateStarting = true;
      } else {
        queue[queueHead] = -1;
      }
      blankSlot = false;
      if (queueHead != queueTail) {
        queueHead = ((queueHead + 1) % 32);
        queueSize -= 1;
      }
    }
    frameCount += 1;
  }

  public static final void drawPrompt(Sprite sprite, int x, int y, int a) {
    // The prompt shows during the second half of each 800 ms period, so it blinks.
    if (System.currentTimeMillis() % 800L > 400L)
      sprite.drawString(graphics, strings[150], x, y, a);
  }

  public BrainCanvas()
  {
    // Passing false keeps key events coming to keyPressed and keyReleased.
    super(false);
    setFullScreenMode(true);

    // initGame loads the save and queues the first states before the random seed is set.
    initGame();
    random.setSeed(System.currentTimeMillis());
    Sprite.collectGarbage();
  }

  public final void run()
  {
    // A second run call while the loop runs (bit 0x1 set) loads resources in that thread until
    // loadIndex reaches loadCount, yielding between entries, and then returns.
    if ((flags & 0x1) != 0)
    {
      while (loadCount >= 0 && loadIndex < loadCount) {
        loadNextResource();
        Thread.yield();
      }
      return;
    }
    flags |= 1;
    while ((flags & 1) != 0) {
      // The loop stops once elapsedMs, summed by updatePhase, exceeds 60000.
      if (elapsedMs > 60000) {
        flags = 0;
        break;
      }
      lastTime = nowTime;
      nowTime = System.currentTimeMillis();
      frameDelta = (nowTime - lastTime);
      // frameDelta is the time between frame starts; a gap over 300 ms or a clock going backwards
      // counts as 100 ms, which limits how far timers jump in one frame.
      if ((frameDelta > 300L) || (frameDelta < 0L)) {
        frameDelta = 100L;
      }
      if ((flags & 0x2) == 0) {
        updateFrame(getGraphics());
        flushGraphics();
      }
      try
      {
        // Sleeping 80 - frameDelta aims at one frame per 80 ms: a 30 ms gap sleeps 50 ms.
        if ((frameDelta < 80L) && (frameDelta >= 0L)) {
          Thread.sleep(80L - frameDelta);
        }
      }
      catch (Exception e)
      {
        System.out.println("cGame: run: Thread Sleep Exception");
      }
    }
    // On exit the sound is stopped, the cache groups are released one by one, and the midlet is
    // asked to quit.
    stopSound();
    clearPlayers();
    while (releaseIndex < releaseCount) {
      releaseCaches(releaseIndex);
      releaseIndex += 1;
    }
    BrainMidlet.quit(true);
  }

  public final void releaseCaches(int group)
  {
    int sleepMs = 100;
    int yields = 5;
    try
    {
      // Groups 0 to 2 free images, overlays and sprites with their module images, and 3 to 5 free
      // objects, audio and byte blocks. Each ends with a collection, five yields and a 100 ms
      // sleep; other groups only yield.
      switch (group) {
      case 0:
        if (images != null)
        {
          for (int slot = 0; slot < images.length; slot++)
          {
            if (images[slot] == null) {
              continue;
            }
            images[slot].clearPixelData();
            Sprite.flushCache();

            if (images[slot].moduleImages != null) {
              for (int image = 0; image < images[slot].moduleImages.length; image++)
              {
                images[slot].moduleImages[image] = null;
              }
            }

            images[slot].moduleImages = null;

            images[slot] = null;
          }
        }

        images = null;

        System.gc();

        for (int n = 0; n < yields; n++)
          Thread.yield();
        Thread.sleep(sleepMs);
        break;
      case 1:
        if (overlays != null)
        {
          for (int slot = 0; slot < overlays.length; slot++)
          {
            if (overlays[slot] == null) {
              continue;
            }
            overlays[slot].clearPixelData();
            Sprite.flushCache();

            if (overlays[slot].moduleImages != null) {
              for (int image = 0; image < overlays[slot].moduleImages.length; image++)
              {
                overlays[slot].moduleImages[image] = null;
              }
            }

            overlays[slot].moduleImages = null;

            overlays[slot] = null;
          }
        }

        overlays = null;

        System.gc();
        for (int n = 0; n < yields; n++)
          Thread.yield();
        Thread.sleep(sleepMs);
        break;
      case 2:
        if (sprites != null)
        {
          for (int slot = 0; slot < sprites.length; slot++) {
            if (sprites[slot] == null) {
              continue;
            }
            sprites[slot].clearPixelData();
            Sprite.flushCache();
            if (sprites[slot].moduleImages != null) {
              for (int image = 0; image < sprites[slot].moduleImages.length; image++)
              {
                sprites[slot].moduleImages[image] = null;
              }
            }
            sprites[slot].moduleImages = null;
            sprites[slot] = null;
          }
        }

        sprites = null;

        System.gc();
        for (int n = 0; n < yields; n++)
          Thread.yield();
        Thread.sleep(sleepMs);
        break;
      case 3:
        if (objects != null)
        {
          for (int slot = 0; slot < objects.length; slot++)
          {
            if (objects[slot] != null) {
              objects[slot] = null;
            }
          }
        }

        objects = null;

        System.gc();
        for (int n = 0; n < yields; n++)
          Thread.yield();
        Thread.sleep(sleepMs);
        break;
      case 4:
        if (audioBlocks != null)
        {
          for (int slot = 0; slot < audioBlocks.length; slot++)
          {
            if (audioBlocks[slot] != null) {
              audioBlocks[slot] = null;
            }
          }
        }

        audioBlocks = null;

        System.gc();
        for (int n = 0; n < yields; n++)
          Thread.yield();
        Thread.sleep(sleepMs);
        break;
      case 5:
        if (byteBlocks != null)
        {
          for (int slot = 0; slot < byteBlocks.length; slot++)
          {
            if (byteBlocks[slot] != null) {
              byteBlocks[slot] = null;
            }
          }
        }

        byteBlocks = null;

        System.gc();
        for (int n = 0; n < yields; n++) {
          Thread.yield();
        }

        Thread.sleep(sleepMs);
        break;
      default:
        Thread.yield();
        break;
      }
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  public final void showNotify()
  {
    // Clearing bit 0x2 lets frames run again, and key state is zeroed so a key held while hidden
    // is not read as pressed.
    flags &= ~2;
    if ((keyDownMask | keyUpMask | heldKeyMask | keyHoldFrames | keyPressedFlags | keyRepeatFlags) != 0) {
      keyRepeatFlags = 0;
      keyPressedFlags = 0;
      keyHoldFrames = 0;
      heldKeyMask = 0;
      keyUpMask = 0;
      keyDownMask = 0;
    }

    // Music resumes in states 4 to 11 and 30, and in state 27 when the slot after it holds 4 to
    // 11; phase 6 then lets the current state react to being shown.
    if ((((queue[queueHead] >= 4) && (queue[queueHead] <= 11)) || ((queue[queueHead] == 27)
      && (queue[((queueHead + 1) % 32)] >= 4) && (queue[((queueHead + 1) % 32)] <= 11))) ||
      (queue[queueHead] == 30))
      resumeMusic();
    dispatchScreen(6);
  }

  public final void hideNotify()
  {
    // In states 14 to 25 with pauseMode above 1, hiding queues state 26 in front.
    if ((queue[queueHead] >= 14) && (queue[queueHead] <= 25) && (pauseMode > 1))
      queueFront(26);

    // The same states as in showNotify pause their music so it can resume; all others stop the
    // sound.
    if ((((queue[queueHead] >= 4) && (queue[queueHead] <= 11)) || ((queue[queueHead] == 27)
      && (queue[((queueHead + 1) % 32)] >= 4) && (queue[((queueHead + 1) % 32)] <= 11))) ||
      (queue[queueHead] == 30))
      pauseMusic();
    else {
      stopSound();
    }
    flags |= 0x2;
    // When state 26 is current and the slot before it is not 27, cursor goes back to 0.
    if ((queue[queueHead] == 26) && (queue[((queueHead + 32 - 1) % 32)] != 27)) {
      cursor = 0;
    }
    // State 50 has vars[0] cleared.
    if ((queue[queueHead] == 50) && (vars != null)) {
      vars[0] = 0;
    }
  }

  protected final void keyPressed(int keyCode) {
    int mask = keyMask(keyCode);
    // Presses build up until the next frame reads them. heldKeyMask keeps only the latest mask for
    // repeating.
    keyDownMask |= mask;
    heldKeyMask = mask;
  }

  protected final void keyReleased(int keyCode) {
    int mask = keyMask(keyCode);
    // The released bits go to keyUpMask, and -1 stops key repeat.
    keyUpMask |= mask;
    heldKeyMask = -1;
  }

  protected final int keyMask(int keyCode) {
    // Negative and positive codes map alike.
    if (keyCode < 0) {
      keyCode = -keyCode;
    }
    // Codes 48 to 57, the digit keys 0 to 9, give bits 0 to 9 in order, 35 (#) gives 0x400 and 42
    // (*) gives 0x800; unknown codes give 0.
    switch (keyCode) {
      case 1:
        return 16384;
      case 2:
        return 131072;
      case 3:
        return 32768;
      case 4:
        return 65536;
      case 5:
      case 20:
        return 262144;
      case 6:
        return 8192;
      case 7:
        return 4096;
      case 23:
        return 524288;
      case 24:
        return 1048576;
      case 35:
        return 0x400;
      case 42:
        return 0x800;
      case 48:
        return 0x1;
      case 49:
        return 0x2;
      case 50:
        return 0x4;
      case 51:
        return 0x8;
      case 52:
        return 0x10;
      case 53:
        return 0x20;
      case 54:
        return 0x40;
      case 55:
        return 0x80;
      case 56:
        return 0x100;
      case 57:
        return 0x200;
      default:
        return 0;
    }
  }

  public static final void closeStream()
  {
    try
    {
      // Close errors are ignored; the stream and offset are reset anyway.
      resourceStream.close();
    } catch (Exception e) {
    }
    resourceStream = null;

    streamOffset = 0;
  }

  // packed string table: width byte, entry count, offset table, then zero terminated strings
  public static final String readPackedString(byte[] data, int idx)
  {
    // With no data the already loaded string table answers.
    if (data == null) {
      return strings[idx];
    }

    // width is the byte size of each number. The count comes from bytes 1 onward and the offset of
    // entry idx from 3 + idx * width.
    byte width = data[0];

    int count = 0;
    for (int i = 0; i < width; i++) {
      count = (count << 8) + (data[(i + 1)] & 0xFF);
    }
    int start = 0;
    for (int j = 0; j < width; j++) {
      start = (start << 8) + (data[(j + 3 + idx * width)] & 0xFF);
    }
    // Offsets count from the end of the offset table: width 2 and 300 entries put the text area at
    // 3 + 600 = 603.
    start += count * width + 3;
    int end = start;
    // The entry runs to its zero byte, and each byte becomes one char.
    while (data[end] != 0)
      end++;
    String str = null;
    try
    {
      char[] arr = new char[end - start];
      for (int i = 0; i < end - start; i++)
        arr[i] = (char) data[(start + i)];
      str = new String(arr);
    } catch (Exception e) {
    }
    return str;
  }

  public static final int readCount(byte[] data) {
    byte width = data[0];
    int count = 0;
    for (int i = 0; i < width; i++) {
      count = (count << 8) + (data[(i + 1)] & 0xFF);
    }
    return count;
  }

  public static final byte[] loadResource(int index, boolean closeAfter)
  {
    int bank = resourceBank(index);
    int offset = recordOffset(index);
    int size = recordSize(index);

    // A request for another bank closes the open stream first.
    if (currentResource != bank) {
      if (resourceStream != null) {
        closeStream();
      }
      currentResource = bank;
    }

    if (resourceStream == null) {
      try
      {
        // The whole file is read into memory and wrapped in a ByteArrayInputStream, so skip and
        // read work on the in-memory copy.
        resourceStream = BrainMidlet.instance.getClass().getResourceAsStream("/BRBO/" + recordName(index));
        byte[] file = new byte[resourceStream.available()];
        resourceStream.read(file);
        resourceStream.close();
        System.gc();
        resourceStream = new ByteArrayInputStream(file);
        System.gc();
      } catch (Exception e) {
      }
      resourceStream.mark(0);
      streamOffset = 0;
    }

    // diff is the distance from the current stream position to the record's start.
    int diff = offset - streamOffset;

    if (diff >= 0)
    {
      try
      {
        resourceStream.skip(diff);

        byte[] buf = new byte[size];
        resourceStream.read(buf, 0, size);

        // With closeAfter set the stream is closed after the read. Otherwise streamOffset records
        // where the next record would start.
        if (closeAfter)
          closeStream();
        else {
          streamOffset += diff + size;
        }
        resourceStream = null;
        return buf;
      }
      catch (Exception e)
      {
      }
    }
    // A record before the stream position cannot be reached by skip, so a message is printed and
    // null returned; read errors end here too.
    System.out.println("OFFSET IS NEGATIVE!!!!!!!!!!!!");
    return null;
  }

}
