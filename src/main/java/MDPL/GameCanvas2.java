/*
 * Keeps a lazily loaded pool of packed resource entries (string tables, images and raw byte
 * blocks) read from numbered resource files, and plays MIDI tracks stored in that pool, plus a few
 * byte, colour and random helpers. Callers mark entries with requestResource or releaseResource,
 * which only update per-entry flags and per-file counters; updateResources then frees released
 * entries and reads requested ones, either all at once or in time-limited slices that resume where
 * the last call stopped. The sound methods load the track entries on demand, keep one Player per
 * track and give up players once playback stops. All loader state is static and shared by every
 * instance.
 */
package MDPL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas2 extends Canvas implements Runnable, PlayerListener {
	/**
	 * Loader state: 1 means nothing pending, 2 means requests or releases are waiting, 3 while
	 * freeing, 4 while loading; request and release move it from 1 to 2 only.
	 */
	public static int frameIndex;
	/**
	 * One slot per entry across all 15 files, 168 in total; holds a String[], Image or byte[] once
	 * loaded, and null otherwise.
	 */
	private static Object[] pool;
	/**
	 * Per-entry flag bits: 1 means requested, 2 means present in pool; loading sets both 2 and 4.
	 */
	private static byte[] fileData;
	/**
	 * Three runs of 15 counters: slots 0–14 hold each file's entry count (summing to 168, the pool
	 * size), 15–29 its pending loads and 30–44 its pending frees.
	 */
	private static int[] sizes;
	/**
	 * Resume point for time-limited loading: the file being read, the global index of its next
	 * entry, and how many entries of that file remain.
	 */
	private static int fileIndex = 0;
	private static int entryCursor = 0;
	private static int entryRemaining = 0;
	/**
	 * Left open between calls when a time budget runs out, so the next call continues in the same
	 * file instead of reopening it.
	 */
	private static DataInputStream fileStream = null;
	/**
	 * Raised once per request and lowered once per entry read; zero when a budget stop lands on a
	 * file's last entry means nothing else is waiting.
	 */
	private static int loadedCount = 0;
	/**
	 * Raised once per release; only a nonzero value starts the free pass in updateResources.
	 */
	private static int unusedCount = 0;
	/**
	 * One player per track number 0–13, created on first play.
	 */
	private Player[] players = new Player[14];
	/**
	 * Room for 14 volume controls.
	 */
	private VolumeControl[] volumes = new VolumeControl[14];
	/**
	 * Number of open players, kept at zero or above by stopPlayers.
	 */
	private byte activeCount;
	private boolean playing = false;
	/**
	 * Track number of the player last started, or -1 when none.
	 */
	private int currentPlayer;
	/**
	 * Maps every byte value 0..255 to a glyph id; a negative id has no glyph and advances by
	 * spaceWidth instead.
	 */
	public static byte[] glyphMap;
	/**
	 * Sprite that draws every glyph; setCurrentImage swaps the image it draws from.
	 */
	private static Sprite glyphSprite;
	/**
	 * Slot 0 holds the loaded font image and slot 1 the recoloured copy built by selectVariant.
	 */
	private static Image[] images = { null, null };
	private static byte regionFlag = 0;
	/**
	 * Starts at -1 so the first setCurrentImage call always hands an image to the glyphSprite.
	 */
	// Etat des touches
	private static int currentImage = -1;
	/**
	 * Text metrics are kept as bytes; resetMetrics gives the defaults and setMetrics truncates
	 * whatever it is given.
	 */
	private static byte charSpacing;
	private static byte spaceWidth;
	/**
	 * Used by drawMainMenu as the vertical gap between the two right-aligned labels 4 and 5.
	 */
	private static byte tabWidth;
	private static byte lineHeight;
	/**
	 * Cursor for nextSegment: a value of 0 tells nextSegment to restart at the beginning of the
	 * text.
	 */
	private static int segmentPos = 0;
	/**
	 * Start index of the next segment for nextSegment, or -1 once the last segment has been
	 * returned.
	 */
	private static int segmentStart = 0;
	/**
	 * Variant last applied by selectVariant; -1 makes the first call always recolour.
	 */
	private static int colorVariant = -1;
	/** Key mask from the previous update. */
	static int prevKeys;
	/** Bitmask of currently held keys. */
	static int heldKeys;
	/** Read and write positions of the key event ring. */
	static int ringRead;
	static int ringWrite;
	/**
	 * Set by keyToFlag to the key code minus 48, so '0'..'9' give 0..9; a release in pushEntry
	 * sets it to -1.
	 */
	static int digitKey;
	/**
	 * Grows by frameDelta, capped at 127 per update, while any key is held; reaching 400 fires a
	 * repeat in updateRing.
	 */
	static int repeatTimer;
	static boolean repeatEnabled;
	/**
	 * Sixteen slots indexed with & 0xf; each entry packs the press flag in bit 31 and the key mask
	 * in the lower bits.
	 */
	static int[] keyRing = new int[16];
	/**
	 * Quarter-wave sine table read by fixedCos and fixedSin; index 64 is read, so it needs at least
	 * 65 entries. With it fixedCos gives the sine of fixedAtan2's angle and fixedSin its cosine,
	 * which is how drawOrbit puts the cue stick behind the cue ball.
	 */
	static int[] sineTable;
	/**
	 * The shifts in fixedSqrt treat entry n as sixteen times the square root of n.
	 */
	static int[] sqrtTable;
	static Body headerBody = null;
	static Sprite rgbSprite;
	static Body resourceBody;
	static Body stateBody = null;
	static int widthValue = 0;
	static int indexCount;
	static int insertCount;
	static int[] lastIndexBuf = null;
	static int lengthValue;
	static int maxValue;
	static int minValue;
	static int nextIndex;
	/**
	 * Cases mostly add bits with OR. A few resets assign the whole value, and the masks -129,
	 * -2049, -3, -1025 and -17921 clear specific bits.
	 */
	static int ruleFlags;
	static int printCount;
	static int readCount;
	static boolean openTable;
	/**
	 * Eight ints, indexed as bankIndex * 4 + n, so bankIndex 0 and 1 each get slots 0 to 3.
	 */
	// Two groups of four body bit masks, selected by bankIndex
	/**
	 * Holds four ints per player, indexed (player << 2) + slot, so eight entries cover two
	 * players.
	 */
	/**
	 * Bit masks of ball numbers, four slots per player at index (player << 2) + slot; onCollision
	 * tests slot 0 of the current player when a ball is potted.
	 */
	static int[] playerMasks = new int[8];
	static int[] realizeBuf = new int[2];
	/**
	 * Either a bit per hitterNumber or, for player 1 in states 1 to 3, a run of low ones counting
	 * events.
	 */
	static int matchCount;
	static int repaintCount;
	static boolean rightPocketPotted;
	static boolean wrongPocketPotted;
	/**
	 * Null or non-null is the test every mode-1 branch uses to choose between wrapping up and
	 * handling the current event; case 18 also reads the owner of element 0.
	 */
	static Body[] currentCollision;
	static int targetKind;
	static int hitterKind;
	/**
	 * hitterNumber is used as a shift amount; 1 << hitterNumber stays meaningful only for keys 0 to 31.
	 */
	static int hitterNumber;
	static int targetNumber;
	// Pile des surcouches
	int[] ruleStack = new int[8];
	int ruleTop;
	static int startValue;
	static int searchPhase;
	static int rangeOffset;
	/**
	 * Filled by loadTuning; the row is picked by characters[bankIndex]. Column 6 is the minimum
	 * gain, columns 2 and 5 feed jitterSpeed, and column 11 is the aim jitter range.
	 */
	static int[] tuningTable;
	/**
	 * First and last node index of each search range. For ranges 1 to 4, a first index of 0 marks
	 * the range empty, since index 0 is where the seeding methods put their first root.
	 */
	/**
	 * Five [start, end] index pairs. Row 0's end sets where nodeCount starts each round; rows 1 to 4 are
	 * zeroed when state 1 is entered, and row 1 is filled by state 3.
	 */
	static int[][] nodeRanges = new int[5][2];
	static boolean bankShots;
	static boolean comboShots;
	static Body writeBody;
	static int yieldCount;
	static int bestScore;
	static int bestSlot;
	/**
	 * Node pool in which each entry holds body, position, velocity, predecessor entry and gain
	 * info. nodeCount is the next free entry, and entries are reused without clearing, so only indices
	 * below nodeCount are live.
	 */
	/**
	 * Sixty entries of five objects each, counted by nodeCount.
	 */
	static Object[][] levelData = new Object[60][5];
	static int nodeCount;
	static int activeState;
	/**
	 * Up to 8 actions, each stored as a triple of node index, gain and multiplier; actionCount
	 * counts the triples in use.
	 */
	static int[] actions = new int[24];
	static int actionCount;
	static int eventCode;
	static byte gameMode;
	static boolean forceUpdate;
	static int levelCount;
	/**
	 * Bit mask of bodies that dispatchQueue has ruled out for the rest of the current sweep, one
	 * bit per body in Body.head order.
	 */
	static int excludedBodies = 0;
	/**
	 * Holds the current state id for each aiTop value. -1 is the id used to leave the
	 * machine, and it falls to the default case of transition.
	 */
	int[] aiStates = new int[8];
	int aiTop;
	boolean isPaused = false;
	static boolean soundOn;
	boolean wasPressed;
	byte phaseFlag;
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
	static boolean cFlag;
	static boolean bFlag;
	static boolean dFlag;
	static boolean fFlag;
	static boolean isPaused2;
	static boolean isFinished;
	static boolean aFlag;
	static boolean eFlag;
	static boolean active;
	static boolean hFlag;
	static boolean kFlag;
	static boolean lFlag;
	static boolean mFlag;
	static boolean nFlag = true;
	static boolean paused = false;
	static int sceneX;
	static int sceneY;
	static int rMode;
	static int tValue;
	static int uValue;
	static int vValue;
	static Body wBody;
	static byte speedLevel;
	static int elapsed;
	static int[] initialPoint = newVector(0, 0);
	static boolean endingFlag;
	static boolean completed;
	static int chosenMode;
	static int diValue;
	static int fiValue;
	static int jiValue;
	/**
	 * Indexed as [kind][row][entry]; initSegments fills five kinds, and a row with no values stays
	 * null, which hasSegmentEntry guards against.
	 */
	static int[][][] segmentTables;
	/**
	 * One flag per row, sized to the longest segment table so any row of any kind has a slot.
	 */
	static boolean[] availability;
	static int entryIndex;
	/**
	 * Largest row count seen across all segment kinds; only ever raised.
	 */
	static int groupCount;
	static int loadTotal;
	static int loadDone;
	static int loadKind;
	static int phaseCounter;
	static int loadEntry;
	static int currentEntry;
	static int positionInEntry;
	static int entryLength;
	static int loadStep;
	static boolean tiFlag;
	static int uiValue;
	static int leftMargin = 40;
	static int menuShift = -68;
	/**
	 * errorIndex, errorText and errorShown describe a label that is showing an error.
	 * advanceChoice puts errorText back on that label and resets these fields on the next
	 * movement.
	 */
	public static int errorIndex = -1;
	public static long playTimeMs = 0L;
	public static long frameTimeMs = 0L;
	public static boolean errorShown = false;
	public static String errorText = null;
	static boolean carouselCleared;
	static boolean levelDone;
	static byte[] packedData;
	static byte[] bufferData;
	static byte difficulty;
	static int gameLevel;
	static int bonusEnabled;
	static int playMode;
	static int menuId;
	static int lastState;
	static boolean eraseSelected;
	static int currentSlot;
	static String[] rankingNames;
	static int[][] rankingScores;
	/**
	 * Added to a base message id in initGameMode, chosen by characters[1]; every entry is
	 * a multiple of 65536.
	 */
	/**
	 * Indexed by a character from 0 to 8; restartMatch adds the entry to a base cue id, so
	 * every value is a negative multiple of 65536.
	 */
	static int[] offsetTable = { 0, -327680, -262144, -196608, -393216, -524288, -65536, -458752, -131072 };
	/**
	 * Read only as the values 1 and 2 here; decremented only from 2.
	 */
	static byte delayTimer;
	static boolean behindHeadString;
	static boolean levelComplete;
	static boolean toggleFlag;
	static byte targetBall;
	static byte turnSpeed;
	static boolean bonusFlag;
	static boolean needsFlush;
	static boolean cleanupFlag;
	static boolean cueRaised;
	/**
	 * Offset added by addSpin; its length is capped at 147456 (9.0), so applyImpulse can
	 * turn each part into a fraction of that cap.
	 */
	/**
	 * spinOffset is in fixed point with 14 fraction bits; see drawInfoPanel.
	 */
	static int[] spinOffset = newVector(0, 0);
	static boolean hasLeft;
	static boolean hasRight;
	static boolean hasUp;
	static int lastSpeed;
	static int subTickCounter;
	static boolean fadingIn = true;
	static boolean debugOverlay;
	/**
	 * Aim direction vector, 14 fraction bits; resetRound sets it to (0, 16384), one unit along y,
	 * when not inPlay.
	 */
	/**
	 * Direction in 14-bit fixed point; startFrame sets it to (0, 16384), one unit along y.
	 */
	static int[] startPoint = newVector(0, 0);
	/**
	 * 8.0 in 14-bit fixed point; resetRound sets this value again at the start of each round.
	 */
	/**
	 * 131072 is 8 << 14; startFrame and releaseGame both restore this value.
	 */
	static int stageLimit = 131072;
	static Body cueStick;
	static Body cueBall;
	static Body lagBall;
	static Body nzBody;
	/**
	 * labels and items form the 40-slot label pool. labels[i] is the text of items[i], and a free
	 * sprite has kind -1.
	 */
	static String[] labels = new String[40];
	static Sprite[] items = new Sprite[40];
	Sprite titleImage;
	static Sprite rzSprite;
	static Sprite tzSprite;
	static Sprite uzSprite;
	static Sprite cursorItem;
	static Sprite aimOverlay;
	static Sprite[] actionButtons;
	static Sprite[] navButtons;
	static Sprite[] portraitSprites = new Sprite[9];
	static Sprite clearButton;
	static Sprite undoButton;
	static Sprite[] nameLabels;
	static Sprite[] buttons = new Sprite[2];
	static Sprite[] choiceButtons = new Sprite[3];
	static Sprite exitButton;
	static Sprite scoreBar;
	static Sprite boardSprite;
	static Sprite headerButton;
	static Sprite gzSprite;
	static boolean startFlag;
	static boolean continueFlag;
	static Sprite[] labelButtons = new Sprite[12];
	static int menuState;
	static int visibleCount;
	static int choiceCount;
	static boolean scrollable;
	static int selectedChoice;
	static Sprite cursorButton;
	static Sprite carouselHighlight;
	static Sprite footerSprite;
	static boolean listDirty;
	static boolean drawingActive;
	static boolean useClipRect;
	static int[] clipRect = new int[4];
	static int[] boundsRect = new int[4];
	static int scrollState;
	static int scrollOffset;
	static int listTop;
	static int scrollDelta;
	static int scrollBase;
	static Sprite messageLabel;
	static int slotCount;
	static int refereeText;
	static int followUpText;
	static Sprite scrollDownArrow;
	static Sprite scrollUpArrow;
	/**
	 * These are the placeholders that addLabel fills from playerNames and slotNames.
	 */
	static String[] placeholders = { "%a", "%p" };
	static int colorTarget;
	static int colorNow;
	static int colorA;
	static int colorB;
	/**
	 * Up to 75 hitter/target pairs for the current shot: addCollision fills from collisionCount
	 * and nextCollision reads from collisionIndex.
	 */
	static Body[][] collisionPairList = new Body[75][2];
	static int collisionCount;
	static int collisionIndex;
	static int layoutType;
	static int frameSlot;
	static int cameraX;
	static int activeIndex;
	static boolean isNearest;
	static boolean tutorialFlag;
	static boolean soundOn2;
	static boolean pendingSound;
	static boolean gameOver4;
	static int[][] levelTable;
	/**
	 * Bitmask of sets; bit 0 starts set, and unlock sets bit index + 1.
	 */
	static int dcValue = 1;
	/**
	 * Bitmask of items; 7 means items 0, 1 and 2 start unlocked.
	 */
	static int fMask = 7;
	/**
	 * Bitmask of modes; 63 sets bits 0 to 5, and unlock adds bit 6 + index.
	 */
	static int jMask = 63;
	/**
	 * Flags from the last unlock call: 1 for a new set, 4 for a new item, 8 for a new mode.
	 */
	static int changeFlags;
	static int activeMask;
	static int excludeMask;
	static int levelIndex;
	static int countdown;
	static boolean pendingRepaint;
	static int openTrickCount;
	static int levelCursor;
	static int lastCursor;
	static int[] trickShots;
	static byte[] openTricks;
	static int triesLeft;
	/**
	 * An entry of -1 means a player plays that side, any other the AI; for -1 selectIcon reuses side
	 * 0's set and showAll locks the cursor and menu.
	 */
	static int[] controllers = new int[2];
	static String[] playerNames = new String[2];
	static int bankIndex;
	static int wcValue;
	static int activePlayer;
	static int selectIndex;
	static boolean inPlay;
	static boolean isFocused;
	static boolean hasSelection;
	static boolean canMove;
	static boolean loadedFlag;
	static boolean isDualMode;
	static boolean pendingFlag1;
	static boolean gameOver;
	static boolean isLocked;
	static boolean aborted;
	static boolean pendingFlag4;
	static boolean gbFlag;
	static boolean wallFlag;
	static int kbValue = 4096;
	/**
	 * Cue ball move per key press: 16384 is one whole unit in the 14-bit fixed point used for cue ball
	 * coordinates.
	 */
	static int cueBallStep = 16384;
	static int potBonus;
	static int nbValue;
	static int thresholdScore;
	static boolean introFlag;
	static int[][] tallies = new int[2][4];
	static int[][] rankTable;
	static int targetKey;
	static boolean bankPotted;
	static boolean comboPotted;
	static int contactMask;
	static int cushionMask;
	static int dropStreak;
	static int pottedCount;
	static int[] characters = new int[2];
	/**
	 * Two shorts per ball for 16 balls: x at even indices and y at odd ones, with y negated from
	 * physics space. recordPositions is the running position of the recording and playPositions that of
	 * the playback.
	 */
	static short[] playPositions = new short[32];
	static short[] recordPositions = new short[32];
	/**
	 * Each frame takes 32 bytes, so 160 bytes hold five frames of deltas, used in turn.
	 */
	static byte[] deltaBytes = new byte[160];
	static int predictBatches;
	static int recordedFrames;
	static int playedFrames;
	static int predictBudget;
	static int ebValue;
	static Body dialogNode;
	static Body[] pockets = new Body[6];
	/**
	 * Sixteen entries, indexed by bit positions of activeMask and by fixed indices in state 20.
	 */
	/**
	 * Sixteen bodies. resetButtons and setButtonsEnabled dereference every entry, so all of them
	 * must be filled before either runs.
	 */
	static Body[] balls = new Body[16];
	/**
	 * Each row is {angle from the cue ball, index into balls}; buildPlayerOrder sorts the rows
	 * by angle.
	 */
	static int[][] orderedPlayers = new int[15][2];
	static int playerCount;
	static int cursor;
	static int spawnOffset;
	static boolean canPlay = true;
	static int qbValue;
	static boolean rbFlag;
	static Sprite spinPanel;
	static Sprite infoBox;
	static Sprite layoutBar;
	static boolean spinPanelOpen;
	static boolean runningFlag;
	static long lastKeyTime;
	static boolean repaintNeeded;
	static boolean hasBackground;
	static boolean redrawFlag;
	static int[] bankPalettes = new int[2];
	static int baseColor;
	static int fdValue;
	static int[] jdValues;
	static int[] spriteIndices;
	static boolean cursorMoved;
	static int edValue = 750;
	static boolean gdFlag;
	static boolean hdFlag;
	static boolean clipDirty;
	static boolean ldFlag;
	static boolean mdFlag;
	static int ndIndex;
	/**
	 * Evaluated once at class initialisation, while bankIndex still has its default 0, so it starts
	 * as 60 and does not follow later changes to bankIndex.
	 */
	/**
	 * bankIndex is still 0 when this runs, so the initial value is 60; startFrame and
	 * startChallenge set it to 0 unless the table is kept.
	 */
	static int tableX = (60 - bankIndex * 60);
	static int tableY = 8;
	static Sprite[] iconButtons = new Sprite[6];
	static Sprite selectedIcon;
	/**
	 * comboTier indexes iconButtons (six entries), and -1 means no icon; comboTimer becomes the
	 * icon's animation.
	 */
	static int comboTier;
	static int comboTimer;
	static int dialogTimer;
	static boolean comboCompleted;
	static boolean showCombo;
	static String[] entryText = new String[5];
	static boolean idFlag = true;
	static int zdValue;
	static Sprite okButton;
	static boolean autoPlay = true;
	static Sprite cancelButton;
	static int fdCount;
	static int jdCount;
	static boolean sdFlag;
	static int messageDelay;
	static Image background;
	static String[] menuLabels;
	static String messageText;
	static String kdText;
	static int menuLabelCount;
	static int menuLabelIndex;
	static int visibleMenuItems;
	static boolean showArrows;
	static boolean pFlag;
	static boolean[] pressedFlags = new boolean[2];
	static boolean resetFlag;
	/**
	 * advanceChoice reads indices 2 to 5 as two pairs for axis.
	 */
	/**
	 * Filled by initTileTable. handleNavigation and moveSelection test entries 2 to 5 as key bit
	 * masks.
	 */
	static int[] clipValues = new int[32];
	/**
	 * True while the matching entry of buttons is on its layer, so clearButton removes it only
	 * once.
	 */
	static boolean[] buttonShown = new boolean[2];
	/**
	 * Three slots of seven ints. Field 0 is a status compared with 0, 3 and 4. Field 1 goes to
	 * selectIcon and field 2 is the mode. Field 3 starts at 150 and collects bonuses, field 4
	 * halved gives a rankTable row, field 5 resets to 3, and field 6 is a bitmask of ranks already
	 * given a bonus.
	 */
	/**
	 * One row per save slot: [0] slot state, [1] sprite index, [2] string offset, [3] score, [4]
	 * bit 0 flag plus game number in the higher bits, [6] value passed to bitCount.
	 */
	/**
	 * Only columns 3 and 4 are read here: column 3 is the final value drawn by drawResults and
	 * column 4 picks the score row or triggers the bonus note at 15.
	 */
	/**
	 * Column 4 of each level row packs an intro flag in bit 0 and the opponent index in the higher
	 * bits; column 2 gives the playMode used when there is no intro.
	 */
	static int[][] careerSlots = new int[3][7];
	static int playSeconds;
	/**
	 * Each element must hold a StringBuffer before any slot method runs, because clearEntryText,
	 * loadSlot and saveSlot use the buffers directly.
	 */
	static StringBuffer[][] slotNames = new StringBuffer[3][1];
	/**
	 * commandHead is the next slot to write and commandTail the next to read in the four-slot text
	 * ring. Equal values mean the ring is empty.
	 */
	static int commandHead;
	static int commandTail;
	static int commandIndex;
	static String[] commands;
	static int[] commandTypes;
	static FontTable[] dfSheets;
	static long pauseElapsed;
	static int finished;
	int panelState;
	Sprite[] panelButtons = new Sprite[2];
	/**
	 * These hold the stack of screen ids, with stackTop indexing the current one. refreshState and
	 * drawBackground decide what to draw from the top entry.
	 */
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
	boolean pauseRequested;
	static boolean muted;
	static boolean introToggle;
	static boolean rfFlag;
	static Image backBuffer;
	/**
	 * This is the back buffer that drawBoard, refreshState and the menu layouts draw into.
	 */
	static Graphics backGraphics;
	/**
	 * Volatile because it is shared between the loop thread and paint; while it is set, run spins
	 * and a nested paint does nothing.
	 */
	volatile boolean painting;
	// Cadence des images
	static long lastFrameTime;
	long prevFrameTime;
	/**
	 * Elapsed-time value that updateRing adds to repeatTimer.
	 */
	static int frameDelta;
	static int frameCounter;
	static boolean zfFlag;
	static boolean cfFlag;
	static Random random;
	/**
	 * Every frame is composed here, and paint copies it to the display only when the canvas is
	 * visible and not resuming.
	 */
	Image offscreen = Image.createImage(176, 220);
	public static int resumeTrack;
	public static boolean reshown;
	/**
	 * Read by Sprite's aim overlay: the body the trajectory preview hits and the points where the
	 * preview and the aim line end, in screen pixels; orbSize is the diameter of the ghost ball.
	 */
	static PhysicsBody aimBody;
	static int aimX;
	static int aimY;
	static int lookX;
	static int lookY;
	static int orbSize;
	/**
	 * Ball colours indexed by ball number, read by Sprite.drawOrb and the aim overlay.
	 */
	static int[] colorTable;
	/**
	 * Set when a shown popup hides the aim overlay; trajectoryDirty asks Sprite to recompute the
	 * preview on its next draw.
	 */
	static boolean popupBlocksAim;
	static boolean trajectoryDirty;
	static {
		// Gives each of the three slot names room for five characters.
		for (int slot = 0; slot < 3; slot++) {
			for (int i = 0; i < 1; i++) {
				slotNames[slot][i] = new StringBuffer(5);
			}
		}
		commands = new String[4];
		commandTypes = new int[4];
		dfSheets = new FontTable[16];
		finished = 0;
		muted = true;
		introToggle = true;
		rfFlag = true;
		lastFrameTime = System.currentTimeMillis();
		zfFlag = true;
		cfFlag = true;
		resumeTrack = -1;
		reshown = false;
	}

	public static final byte[] loadBytes(int entry) {
		// Yields null until the entry is loaded; the entry must be a raw data block, not a string
		// table or image.
		return (byte[]) pool[entry];
	}

	public static final Image getImage(int entry) {
		// Yields null until the entry is loaded; only type-4 entries hold an Image.
		return (Image) pool[entry];
	}

	// the high 16 bits select the string table, the low 16 bits the entry
	public static final String stringAt(int id) {
		// For example 0x00050002 reads string 2 of the table held in pool entry 5.
		return ((String[]) pool[id >>> 16])[id & 0xffff];
	}

	private static int getLoadedCount() {
		return loadedCount;
	}

	// finds the resource file that holds the given entry
	private static int groupOf(int id) {
		// Subtracts file sizes until the id goes negative: id 40 gives 40-36=4, then 4-24=-20, so
		// file 1; id 36 gives 0, then -24, also file 1, because file 0 holds ids 0–35.
		int group = -1;
		do {
			group++;
			id -= sizes[group];
		} while (id >= 0);
		return group;
	}

	// reads a variable-length number, 7 bits per byte, high bit set on all but the last byte
	private static int readVarInt(DataInputStream stream) {
		// Bytes 0x81 0x05 give (1<<7)|5 = 133; if reading fails, the bits gathered so far are
		// returned.
		int value = 0;
		try {
			byte next;
			do {
				next = stream.readByte();
				value = value << 7 | next & 0x7f;
			} while (next < 0);
		} catch (Exception e) {
		}
		return value;
	}

	public static final void initResources() {
		// Must run before any other loader call, since it creates the flag and counter arrays;
		// only the 15 entry counts are filled, so the pending counters start at zero.
		frameIndex = 1;
		pool = new Object[168];
		fileData = new byte[168];
		sizes = new int[45];
		sizes[0] = 36;
		sizes[1] = 24;
		sizes[2] = 16;
		sizes[3] = 14;
		sizes[4] = 3;
		sizes[5] = 3;
		sizes[6] = 3;
		sizes[7] = 15;
		sizes[8] = 6;
		sizes[9] = 10;
		sizes[10] = 29;
		sizes[11] = 2;
		sizes[12] = 1;
		sizes[13] = 1;
		sizes[14] = 5;
	}

	public static final void requestResource(int id) {
		// Does nothing for an entry that is already requested, so repeated requests are not
		// counted twice.
		if ((fileData[id] & 1) == 0) {
			fileData[id] |= 1;
			loadedCount++;
			int group = groupOf(id);
			// An entry that is requested again while still loaded only cancels its pending free;
			// otherwise its file gains a pending load.
			if ((fileData[id] & 2) == 0) {
				sizes[group + 15]++;
			} else {
				sizes[group + 30]--;
			}
			if (frameIndex == 1) {
				frameIndex = 2;
			}
		}
	}

	public static final void releaseResource(int id) {
		// Releasing an unrequested entry is ignored.
		if ((fileData[id] & 1) != 0) {
			fileData[id] &= ~1;
			unusedCount++;
			int group = groupOf(id);
			// A loaded entry is queued for freeing; one that was never loaded only cancels its
			// pending load.
			if ((fileData[id] & 2) != 0) {
				sizes[group + 30]++;
			} else {
				sizes[group + 15]--;
			}
			if (frameIndex == 1) {
				frameIndex = 2;
			}
		}
	}

	// frees released entries, then loads requested ones; a budget other than -1
	// stops loading after that many milliseconds so the next call can resume
	public static final int updateResources(int budget) {
		// Counts entries read in this call; set to -1 when there was nothing to do.
		int loaded = 0;
		done: {
			if (frameIndex == 1) {
				loaded = -1;
			} else {
				frameIndex = 3;
				int index = 0;
				// Free pass: within each file, scans entries from its start only while that file
				// still has pending frees, dropping entries that are loaded but no longer
				// requested (flags & 3 == 2).
				if (unusedCount > 0) {
					for (int group = 0; group < 15; group++) {
						int left = sizes[group];
						while (sizes[group + 30] > 0) {
							if ((fileData[index] & 3) == 2) {
								unusedCount--;
								pool[index] = null;
								fileData[index] &= ~2;
								sizes[group + 30]--;
							}
							index++;
							left--;
						}
						// Skips the unscanned tail of the file so index points at the next file's
						// first entry.
						index += left;
					}
					// Runs the collector once the references are dropped, before any new entry is
					// read.
					System.gc();
				}
				frameIndex = 4;
				// Picks up at the saved entry index and file, so a time-limited call continues
				// after the last entry it read.
				int entry = entryCursor;
				boolean resumed = entry != 0;
				long startTime = System.currentTimeMillis();
				for (int file = fileIndex; file < 15; file++) {
					int remaining;
					// Uses the saved remaining count only when resuming in the file whose stream
					// is still open; otherwise starts with the file's full entry count.
					if (fileIndex == file && fileStream != null) {
						remaining = entryRemaining;
					} else {
						remaining = sizes[file];
						entryRemaining = remaining;
					}
					if (sizes[file + 15] > 0) {
						try {
							// Opens file n as the absolute resource "/MDPL/n" on the class path;
							// reading any failure ends this file's pass silently.
							if (fileIndex != file || fileStream == null) {
								fileStream = new DataInputStream(new Object().getClass()
										.getResourceAsStream(new StringBuffer().append("/MDPL/")
												.append(String.valueOf(file)).toString()));
								fileIndex = file;
							}
							while (sizes[file + 15] > 0) {
								// The length counts the type byte plus the payload, so size is
								// reduced by one after the type is read.
								int entryLength = readVarInt(fileStream);
								// Only entries requested but not yet loaded are decoded; all
								// others are skipped by their length.
								if ((fileData[entry] & 3) == 1) {
									loaded++;
									loadedCount--;
									int size = entryLength;
									int type = fileStream.readUnsignedByte();
									size--;
									switch (type) {
									// A string table: a count, then for each string a length and
									// that many bytes, decoded with the platform charset.
									case 3: {
										String[] strings = new String[readVarInt(fileStream)];
										for (int s = 0; s < strings.length; s++) {
											byte[] bs = new byte[readVarInt(fileStream)];
											fileStream.readFully(bs);
											strings[s] = new String(bs);
										}
										pool[entry] = strings;
										break;
									}
									// The payload is image file bytes passed to Image.createImage.
									case 4: {
										byte[] bs = new byte[size];
										fileStream.readFully(bs);
										pool[entry] = Image.createImage(bs, 0, size);
										break;
									}
									default: {
										byte[] bs = new byte[size];
										fileStream.readFully(bs);
										pool[entry] = bs;
										break;
									}
									}
									// Marks the entry as loaded so it is not read again and can
									// later be freed.
									fileData[entry] |= 6;
									sizes[file + 15]--;
									// Collects and yields after every entry so long loads leave
									// the rest of the game running.
									System.gc();
									Thread.yield();
									long now = System.currentTimeMillis();
									// With a budget other than -1, stops after the first entry
									// that pushes elapsed time to the budget, saving the position
									// of the next entry.
									if (budget != -1 && now - startTime >= budget) {
										entry++;
										entryCursor = entry;
										remaining--;
										entryRemaining = remaining;
										// If that entry was the file's last, the next call starts
										// on the next file; when no requests remain, the loader
										// goes idle instead.
										if (entryRemaining == 0) {
											if (loadedCount == 0) {
												frameIndex = 1;
												break done;
											}
											fileIndex++;
											entryCursor++;
											entryRemaining = 0;
											try {
												if (fileStream != null) {
													fileStream.close();
													fileStream = null;
													System.gc();
												}
											} catch (Exception e) {
											}
											frameIndex = 2;
											break done;
										}
										// The stream stays open and the cursors are kept, so the
										// next call resumes mid-file.
										frameIndex = 2;
										return loaded;
									}
								} else {
									fileStream.skipBytes(entryLength);
								}
								entry++;
								remaining--;
								entryRemaining = remaining;
							}
							fileStream.close();
							fileStream = null;
							System.gc();
						} catch (Exception e) {
						}
					}
					// Steps past entries of this file that were not visited, which is the whole
					// file when it had no pending loads.
					entry += remaining;
					entryCursor = entry;
					entryRemaining = remaining;
				}
				// Reached only when every file has been passed, so the loader is idle again; after a
				// pass resumed mid-file it stays busy, so the next call's pass from the first file
				// loads what was requested behind the point it resumed from.
				frameIndex = resumed ? 2 : 1;
			}
		}
		// Every path except a mid-file budget stop clears the resume point and closes any open
		// stream.
		fileIndex = 0;
		entryCursor = 0;
		entryRemaining = 0;
		try {
			if (fileStream != null) {
				fileStream.close();
				fileStream = null;
				System.gc();
			}
		} catch (Exception e) {
		}
		return loaded;
	}

	public final void playerUpdate(Player player, String event, Object data) {
		// Events are compared by reference with the PlayerListener constants; a stop or end of
		// media of the current track clears it and closes players through stopPlayers.
		int track = currentPlayer;
		if (event != PlayerListener.STOPPED && event != PlayerListener.END_OF_MEDIA) {
			if (event == PlayerListener.STARTED) {
				currentPlayer = currentPlayer;
			}
		} else if (track != -1 && player == players[track]) {
			currentPlayer = -1;
			stopPlayers();
		}
	}

	private void resetState() {
		playing = false;
		activeCount = 0;
		currentPlayer = -1;
	}

	private Player createPlayerFor(int entry, String type) {
		Player player = null;
		// Returns null when creation fails; the caller then hits an exception that its own catch
		// absorbs.
		ByteArrayInputStream stream = new ByteArrayInputStream(loadBytes(entry));
		try {
			if (stream != null) {
				player = Manager.createPlayer(stream, type);
				stream.close();
				stream = null;
			}
		} catch (Exception exception) {
		}
		return player;
	}

	private void prepareTrack(int track) {
		// Tracks without an entry just stop all playback.
		int entry = trackResource(track);
		if (entry != -1) {
			// Loads every track entry at once if this one has not been read.
			if (pool[entry] == null) {
				registerTracks();
			}
			if (players[track] == null) {
				try {
					// Creating a new player first stops every player and closes most of them, so
					// only a few stay open at once.
					stopPlayers();
					if (players[track] == null) {
						// Realizing and prefetching now lets the following start begin without
						// extra delay.
						players[track] = createPlayerFor(entry, "audio/midi");
						players[track].realize();
						players[track].prefetch();
						activeCount++;
						players[track].addPlayerListener(this);
					}
				} catch (Exception e) {
				}
			} else {
				try {
					// An existing player is stopped before play starts it again.
					players[track].stop();
				} catch (Exception exception) {
				}
			}
		} else {
			stopPlayers();
		}
	}

	public final void play(int track, boolean force, int loop) {
		// Plays only while muted is true and a real track is given; the loop argument is not read
		// here.
		if (muted && track != -1) {
			// A track that is already playing is left as it is.
			if (players[track] != null && players[track].getState() == Player.STARTED) {
				return;
			}
			try {
				// Without force, a different track that is still playing keeps playing and the
				// request is dropped.
				if (!force && this.currentPlayer != -1 && players[this.currentPlayer].getState() == Player.STARTED)
					return;
				if (this.currentPlayer != -1) {
					playing = false;
					this.currentPlayer = -1;
				}
				prepareTrack(track);
				if (players[track] != null) {
					playing = true;
					players[track].start();
					this.currentPlayer = track;
				}
			} catch (Exception ex) {
			}
			return;
		}
	}

	private void stopAll() {
		try {
			// Stops every player but keeps them open, unlike stopPlayers.
			for (int track = 0; track < 14; track++)
				if (players[track] != null)
					players[track].stop();
			playing = false;
			currentPlayer = -1;
		} catch (Exception e) {
		}
	}

	private void startSound(int track) {
		try {
			// Plays only while muted is true, always forcing the track over any other.
			if (!muted)
				return;
			play(track, true, 0);
		} catch (Exception exception) {
		}
	}

	private void stopPlayers() {
		try {
			for (int track = 0; track < 14; track++) {
				if (players[track] != null) {
					players[track].stop();
					// Track 13 stays open unless six or more players are open; every other player
					// is closed and dropped.
					if (activeCount >= 6 || track <= 12) {
						players[track].close();
						players[track] = null;
						activeCount--;
						activeCount = activeCount < 0 ? (byte) 0 : activeCount;
					}
				}
			}
			playing = false;
			currentPlayer = -1;
		} catch (Exception exception) {
		}
	}

	public final void queuePlay(int track, boolean force, int loop) {
		// A second gate on introToggle; the play itself still checks muted.
		if (introToggle && track != -1)
			play(track, force, loop);
	}

	public final int activeTrack() {
		// Reports only tracks 0–10, and only while their player is in the STARTED state; tracks
		// 11–13 and stopped players give -1.
		if (currentPlayer <= 10) {
			if (currentPlayer == -1 || players[currentPlayer] == null
					|| players[currentPlayer].getState() != Player.STARTED)
				return -1;
			return currentPlayer;
		}
		return -1;
	}

	private void registerTracks() {
		// Files 0–2 hold 76 entries and file 3 holds 14, so these ids are exactly file 3 and the
		// single unbudgeted update below reads only that file.
		requestResource(76);
		requestResource(81);
		requestResource(79);
		requestResource(80);
		requestResource(78);
		requestResource(87);
		requestResource(89);
		requestResource(85);
		requestResource(83);
		requestResource(88);
		requestResource(77);
		requestResource(84);
		requestResource(82);
		requestResource(86);
		updateResources(-1);
	}

	// maps a track number to its resource entry
	private int trackResource(int track) {
		// Each track 0–13 maps to a distinct entry in 76–89.
		switch (track) {
		case 0:
			return 76;
		case 1:
			return 78;
		case 2:
			return 79;
		case 3:
			return 80;
		case 4:
			return 81;
		case 5:
			return 83;
		case 6:
			return 85;
		case 7:
			return 86;
		case 8:
			return 87;
		case 9:
			return 89;
		case 10:
			return 88;
		case 11:
			return 84;
		case 12:
			return 77;
		case 13:
			return 82;
		default:
			return -1;
		}
	}

	static final int readShortLE(byte[] bs, int offset) {
		// Little-endian: bytes 0x34 0x12 give 0x1234.
		return ((bs[offset] & 0xff) << 0) + ((bs[offset + 1] & 0xff) << 8);
	}

	static final int readIntBE(byte[] bs, int offset) {
		// Big-endian: bytes 0, 0, 1, 2 give 258.
		return ((bs[offset] & 0xff) << 24) + ((bs[offset + 1] & 0xff) << 16) + ((bs[offset + 2] & 0xff) << 8)
				+ ((bs[offset + 3] & 0xff) << 0);
	}

	private static final int randomBelow(int limit) {
		// For a positive limit the result lies in 0..limit-1: raw -17 with limit 5 gives -17 % 5 =
		// -2, returned as 2; a limit of zero or less returns the raw value made non-negative.
		int value = new Random().nextInt();
		if (limit > 0) {
			value %= limit;
		}
		return value < 0 ? -value : value;
	}

	// rescales an RGB colour so that its brightest channel becomes the given level
	static final int scaleColor(int color, int level) {
		// Scales each channel by level over the largest channel: 0x804020 at level 255 gives
		// 128→255, 64→127 and 32→63, so 0xFF7F3F; at least one channel must be nonzero, since it
		// is the divisor.
		int red = (color & 0xff0000) >> 16;
		int green = (color & 0xff00) >> 8;
		int blue = (color & 0xff) >> 0;
		int redGreenMax = red > green ? red : green;
		int maxChannel = redGreenMax > blue ? redGreenMax : blue;
		return red * level / maxChannel << 16 | green * level / maxChannel << 8 | blue * level / maxChannel << 0;
	}

	private static final int bitCount(int value) {
		// Shifts right one bit at a time and counts ones: 0b1011 gives 3. The shift brings in
		// zeros, so a negative value (all 32 bits used, as mode 1's break count can) ends too.
		int count = 0;
		for (; value != 0; value >>>= 1) {
			if ((value & 1) != 0) {
				count++;
			}
		}
		return count;
	}


/*
 * Lays out and draws text with a bitmap font, turns key events into a held-key bitmask, and
 * supplies fixed-point trigonometry, square roots and 2D vector maths, all through static state.
 * Text strings carry inline codes: '|' and 0x7f break lines, '_' plus a character selects a font
 * image, "%t" adds a tab and '^' plus u, l, d or r picks a fixed glyph. Glyph advance widths come
 * from FontTable.cache[35].cellSizes at index id*3+1, so that sheet and glyphMap must be loaded
 * before any text is measured or drawn. The segment walkers share the segmentPos and segmentStart
 * cursor, so each walk starts by setting segmentPos to 0. Key events go into a 16-slot ring
 * through pushEntry and are folded into heldKeys and prevKeys by updateRing.
 */
    /**
     * Shifts the value left until its top bit is set, counting down from 31; 0x10 gives 4, any
     * negative value gives 31 and 0 gives -1.
     */
    private static final int highestBitIndex(int value) {
        int bit = 31;
        for (; value != 0; value <<= 1) {
            if ((value & 0x80000000) != 0) {
                return bit;
            }
            bit--;
        }
        return -1;
    }

    private static final String replaceTokens(String text, String[] tokens,
                                              String[] replacements) {
        // scan the input text for any of the given substrings,
        // substituting them with the corresponding substitution
        int copyFrom = 0;
        int textLength = text.length();
        int[] tokenLengths = new int[tokens.length];
        StringBuffer result = new StringBuffer(textLength);

        // store the length of each substring for quick access
        for ( int t = 0 ; t < tokens.length ; t++ )
            tokenLengths[ t ] = tokens[ t ].length();

        // At each position the tokens are tried in array order and the first match wins, so
        // earlier tokens take priority over later ones that share a prefix.
        for ( int pos = 0 ; pos < textLength ; pos++ )
            for ( int t = 0 ; t < tokens.length ; t++ )
                if (  ( pos + tokenLengths[ t ] <= textLength )
                        && text.regionMatches(
                        false, pos, tokens[ t ], 0, tokenLengths[ t ] ) )
                {
                    // Unmatched text since the previous match is copied first, keeping the output
                    // in input order.
                    if ( copyFrom < pos )
                        result.append( text.substring( copyFrom, pos ) );

                    result.append( replacements[ t ] );
                    // copyFrom moves past the matched token so its text is never copied through;
                    // pos stops on its last character, so the loop's step lands just after it.
                    pos = ( copyFrom = pos + tokenLengths[ t ] ) - 1;
                    break;
                }

        // Copies the tail after the last match; with no match at all the whole text is copied.
        if ( copyFrom < textLength )
            result.append( text.substring( copyFrom, textLength ) );

        return result.toString();
    }

    private static final String replaceAll(String text, String target,
                                           String replacement) {
        // replaces all occurrences of the target substring in the text.
        int found = text.indexOf(target);

        // Each hit rebuilds the string, then searches on from just past the inserted text;
        // replacing "!" with " !" at index f resumes at f - 1 + 2 + 1 = f + 2, so the "!" just
        // inserted is not matched again.
        while (found >= 0) {
            StringBuffer buffer = new StringBuffer(text);
            buffer.delete(found, found + target.length());
            buffer.insert(found, replacement);
            text = buffer.toString();
            found = text.indexOf(target,
                    found - target.length() + replacement.length() + 1);
        }
        return text;
    }

    private static final String replaceIntToken(String text, int value) {
        // replace %i with int value
        return replaceAll(text, "%i", Integer.toString(value));
    }

    static final void drawSegments(Graphics g, String text, int x, int y,
                                   int imageIndex, int skip, int count) {
        // Restarts the segment cursor so skipping always counts from the first segment.
        segmentPos = 0;

        int s;
        // If the text has fewer than skip segments nothing is drawn.
        for ( s = 0 ; s < skip ; s++ )
            if ( nextSegment( text ) == null )
                return;

        for ( int n = 0 ; n < count ; n++ )
        {
            String segment = nextSegment(text);
            if ( segment == null )
                return;

            drawCentered( g, segment, x, y, imageIndex );
            // Carries a colour chosen by a '_' code on one line into the next line.
            imageIndex=currentImage;
            // Lines are spaced 1.25 line heights apart; with the default lineHeight of 11 that is
            // 55 >> 2 = 13 pixels.
            y += 5 * lineHeight >> 2;
        }
    }

    private static final String wrapText(String text, int maxWidth) {
        // marks wrap points with 0x7f line breaks so the text fits the given width
        byte[] bytes = text.getBytes();
        int id;

        int wordWidth = 0;
        // Starts one space negative so the first word on a line is not charged for a leading
        // space.
        int lineWidth = -spaceWidth;
        int tabAdd = 0;

        int lastSpace = -1;

        if ( text.length() == 0 )
            return text;

        for (int idx = 0; idx < bytes.length; idx++) {
            // Space, '|', 0x7f and '-' end a word; when the word just ended would overflow, the
            // previous break byte is turned into 0x7f.
            if (bytes[idx] == ' ' || bytes[idx] == '|'
                    || bytes[idx] == '\u007f' || bytes[idx] == '-') {
                // With maxWidth 40 and spaceWidth 3, a first 20-pixel word gives 0 + -3 + 20 + 3 =
                // 20, which fits, so lineWidth becomes 20.
                if (tabAdd + lineWidth + wordWidth + spaceWidth > maxWidth && lastSpace >= 0) {
                    bytes[lastSpace] = '\u007f';
                    // The overflowing word starts the new line, so the line width restarts at its
                    // own width.
                    lineWidth = wordWidth;
                } else
                    lineWidth += wordWidth + spaceWidth;

                // A hard break '|' also drops the tab indent, while an existing 0x7f break keeps
                // it.
                if (bytes[idx] == '|') {
                    lineWidth = -spaceWidth;
                    tabAdd = 0;
                } else if (bytes[idx] == '\u007f')
                    lineWidth = -spaceWidth;

                wordWidth = 0;
                // Remembers where this word ended, which is where a later overflow will break the
                // line.
                lastSpace = idx;
            } else if (bytes[idx] == '%' && idx + 1 < bytes.length
                    && bytes[idx + 1] == 't') {
                tabAdd += tabWidth;
            } else if (bytes[idx] == '_') {
                // color marker takes no width
            } else {
                // Widths match measureWidth and drawRichText: the glyph's cellSizes width byte plus
                // charSpacing.
                id = glyphMap[bytes[idx] & 0xFF];
                if (id >= 0) {
                    wordWidth += (FontTable.cache[35].cellSizes[id * 3 + 1] & 0xFF)
                            + charSpacing;
                } else { // space
                    wordWidth += spaceWidth;
                }
            }
        }

        // The last word has no break byte after it, so it is checked here; continuing the example,
        // a second 20-pixel word gives 20 + 20 + 3 = 43 > 40 and the space between them becomes
        // 0x7f.
        if (tabAdd + lineWidth + wordWidth + spaceWidth > maxWidth && lastSpace >= 0) {
            bytes[lastSpace] = '\u007f';
        }

        // put a space before each !, ? and : character
        return replaceAll(
                replaceAll(replaceAll(new String(bytes), "!", " !"), "?",
                        " ?"), ":", " :");
    }


    private Image recolorImage(int colorA, int colorB) {
        // Works on a full ARGB copy of images[0], so the source image is left unchanged.
        int[] pixels = new int[ images[ 0 ].getWidth() * images[ 0 ].getHeight() ];
        Image image = null;
        images[ 0 ].getRGB(
                pixels, 0, images[ 0 ].getWidth(),
                0, 0, images[ 0 ].getWidth(), images[ 0 ].getHeight() );

        // some raw RGB tweaking. hard coded for the current images
        for ( int p = pixels.length - 1 ; p >= 0 ; p-- )
            if ( pixels[ p ] == 0xFFF8F8E8 )
                pixels[ p ] = colorA;
            else if ( pixels[ p ] == 0xFF401098 )
                pixels [ p ] = colorB;

        // The final true keeps the alpha channel of each pixel in the new image.
        image = Image.createRGBImage(
                pixels, images[ 0 ].getWidth(),
                images[ 0 ].getHeight(), true );

        pixels = null;
        System.gc();

        return image;
    }

    private static int countSegments(String text)
    {
        // Counts one more segment than there are '|' and 0x7f breaks, so "a|b" gives 2; empty text
        // gives 0.
        int count = 1;
        byte[] bytes = text.getBytes();

        for (int idx = 0; idx < bytes.length; idx++) {
            if ( bytes[ idx ] == '|' || bytes[ idx ] == '\u007f' )
                count++;
        }

        if ( bytes.length == 0 )
            return 0;

        return count;
    }

    private static String nextSegment( String text )
    {
        String segment;
        boolean delim = false;
        // Characters, not encoded bytes: the cursors index the String that substring cuts.
        char[] bytes = text.toCharArray();

        // A zero cursor marks a new walk, so the next segment start is reset to the beginning.
        if ( segmentPos == 0 )
            segmentStart = 0;

        // Once the last segment has been returned, every call gives null until a caller sets
        // segmentPos back to 0.
        if ( segmentStart == -1 )
            return null;

        // Scans from the current segment start to the next '|' or 0x7f; for "ab|c" the first call
        // stops at index 2 and returns "ab", the next returns "c", the third null.
        for ( segmentPos = segmentStart;
              segmentPos < bytes.length;
              segmentPos++ )
        {
            if ( bytes[ segmentPos ] == '|' || bytes[ segmentPos ] == '\u007f' )
            {
                delim = true;
                break;
            }
        }

        if ( delim )
        {
            // Two adjacent breaks, or a break at the very start, give an empty segment.
            if ( segmentPos - segmentStart == 0 )
            {
                segment = "";
                segmentStart = segmentPos + 1;
                // Without this step a break at index 0 would leave segmentPos at 0, and the next
                // call would restart the walk instead of moving on.
                segmentPos++;
            }
            else
            {
                segment = text.substring( segmentStart, segmentPos );
                segmentStart = segmentPos + 1;
            }
        }
        else
        {
            // No break remains, so the rest of the text is the last segment; empty text yields a
            // single empty segment.
            segment = text.substring( segmentStart, bytes.length );
            segmentStart = -1;
        }

        return segment;
    }


    private static int maxSegmentWidth( String text )
    {
        String segment;
        int width;
        int maxWidth = 0;

        if ( text.length() == 0 )
            return 0;

        // Resets the shared cursor, so this must not run in the middle of another walk over
        // segments.
        segmentPos = 0;
        while ( ( segment = nextSegment( text ) ) != null )
            if ( ( width = measureWidth( segment ) ) > maxWidth )
                maxWidth = width;

        return maxWidth;
    }


    /**
     * Draws each segment as its own centred line, one lineHeight apart, and returns how many lines
     * were drawn.
     */
    public static final int drawAllSegments(
            Graphics g, String text, int x, int y, int imageIndex ) // x is the centre of each line
    {
        String segment;
        int count = 0;
        segmentPos = 0;
        while ( ( segment = nextSegment( text ) ) != null )
        {
            drawCentered( g, segment, x, y, imageIndex );
            imageIndex=currentImage;
            y += lineHeight;
            count++;
        }
        return count;
    }

    public static final int drawCentered(
            Graphics g, String text, int x, int y, int imageIndex )
    {
        // The left edge is half the measured width left of x; a width of 41 puts it at x - 20.
        int width = measureWidth( text );
        drawRichText( g, text, x - ( width >> 1 ), y, imageIndex );


        return width;
    }

    private static void setCurrentImage( int index ) {
        // Skips the image swap when the requested image is already current.
        if ( currentImage == index ) return;

        currentImage = index;
        glyphSprite.setImage( images[ currentImage ] );
    }

    public static final void drawRichText(
            Graphics g, String str, int x, int y, int imageIndex )
    {
        int idx = 0;
        byte id;

        int tabs = 0;
        int mapLen = 0;

        setCurrentImage( imageIndex );
        byte[] bytes = str.getBytes();

        // The clip read on entry is restored before every character, so each glyph is drawn
        // against the caller's clip rather than one left by an earlier draw.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        idx = 0;
        while ( idx < bytes.length )
        {
            g.setClip( clipX, clipY, clipWidth, clipHeight );

            if ( bytes[ idx ] == '_' ) // color code ahead
            {

                // The code character is consumed with the '_'; '1' and '2' pick the recoloured
                // image, the only slot beside the plain font's, and any other character picks
                // slot 0, while a trailing '_' ends the text.
                if ( ++idx >= bytes.length ) break;
                switch ( bytes[ idx ] )
                {
                    case '1':
                        setCurrentImage( 1 );
                        break;

                    case '2':
                        setCurrentImage( 1 );
                        break;

                    default:
                        setCurrentImage( 0 );
                        break;
                }
            }
            else if ( bytes[ idx ] == '%' && idx + 1 < bytes.length
                    && bytes[ idx + 1 ] == 't')
            {
                // Skips the 't' so it is not drawn; the tab offset stays in effect until a '|'
                // break.
                idx++;
                tabs += tabWidth;
            }
            else if ( bytes[ idx ] == '|' )
            {
                mapLen = 0;
                // A '|' break returns to the left edge and clears the tab offset.
                y += lineHeight;
                tabs = 0;
            }
            else if ( bytes[ idx ] == '\u007f' )
            {
                // A 0x7f break returns to the left edge but keeps the tab offset, so lines wrapped
                // by wrapText stay indented.
                mapLen = 0;
                y += lineHeight;
            }
            else
            {
                id = glyphMap[ bytes[ idx ] & 0xFF ];

                if ( bytes[ idx ] == '^' )
                {
                    // The letter after '^' is consumed and swapped for a fixed glyph id ('I', 'K',
                    // 'J' or 'L' as byte values); any other letter keeps the glyph mapped for '^'.
                    if ( ++idx >= bytes.length ) break;
                    switch ( bytes[ idx ] )
                    {
                        case 'u':   // up
                            id = 'I';
                            break;

                        case 'l':   // left
                            id = 'K';
                            break;

                        case 'd':   // down
                            id = 'J';
                            break;

                        case 'r':   // right
                            id = 'L';
                            break;
                    }
                }

                if ( id >= 0 ) {
                    int yDelta = ( id >= 56 && id != 0x40 && id != 0x48 ) ? -3 : 0;
                    // glyphs from 56 on, except 64 and 72, sit 3 pixels higher
                    glyphSprite.spriteInfo.draw( glyphSprite, id, x + mapLen + tabs, y + yDelta, 0, g );
                    // Advance is the width byte plus charSpacing; a 5-pixel glyph with the default
                    // spacing of -1 moves on 4 pixels.
                    mapLen += ( FontTable.cache[35].cellSizes[ id * 3 + 1 ] & 0xFF )
                            + charSpacing;
                }
                else
                {
                    mapLen += spaceWidth;
                }
            }

            idx++;
        }
    }

    public static final void drawPlainText(
            Graphics g, String str, int x, int y, int imageIndex )
    {
        int idx = 0;
        byte id;

        // mapLen never changes here, so every glyph is drawn at x.
        int mapLen = 0;
        int lines = 0;

        setCurrentImage( imageIndex );

        byte[] bytes = str.getBytes();
        idx = 0;
        while ( idx < bytes.length )
        {
            if ( bytes[ idx ] == '_' ) // color code ahead
            {

                if ( ++idx >= bytes.length ) break;
                switch ( bytes[ idx ] )
                {
                    case '1':
                        setCurrentImage( 1 );
                        break;

                    case '2':
                        setCurrentImage( 1 );
                        break;

                    default:
                        setCurrentImage( 0 );
                        break;
                }
            }
            else
            {
                // Unlike drawRichText, '|', 0x7f and "%t" get no special handling and are looked
                // up in glyphMap like other bytes.
                id = glyphMap[ bytes[ idx ] & 0xFF ];

                if ( bytes[ idx ] == '^' )
                {
                    if ( ++idx >= bytes.length ) break;
                    switch ( bytes[ idx ] )
                    {
                        case 'u':   // up
                            id = 'I';
                            break;

                        case 'l':   // left
                            id = 'K';
                            break;

                        case 'd':   // down
                            id = 'J';
                            break;

                        case 'r':   // right
                            id = 'L';
                            break;
                    }
                }

                // Glyphs advance downward: y grows by spaceWidth for an unmapped byte, or by the
                // cellSizes byte at id*3+2 plus charSpacing.
                if ( id < 0 )
                    lines += spaceWidth;
                else
                {
                    glyphSprite.spriteInfo.draw( glyphSprite, id, x + mapLen, y + lines, 0, g );
                    lines += ( FontTable.cache[35].cellSizes[ id * 3 + 2 ] & 0xFF )
                            + charSpacing;
                }
            }

            idx++;
        }
    }

    public static final int measureWidth(String str) {
        // measures the pixel width of the given string if it were rendered
        // by drawRichText()
        int mapLen = 0;
        int id;

        byte[] bytes = str.getBytes();
        // Only '_' codes are skipped, two bytes at a time; every other byte, including '|', '%'
        // and the letter after '^', is measured by its own glyphMap entry.
        for (int idx = 0; idx < bytes.length; idx++) {
            if (bytes[idx] == '_') // skip color code
                idx++;
            else {
                id = glyphMap[bytes[idx] & 0xFF];
                if (id >= 0) {
                    mapLen += (FontTable.cache[35].cellSizes[id * 3 + 1] & 0xFF)
                            + charSpacing;
                } else { // space, tab
                    mapLen += spaceWidth;
                }
            }
        }


        return mapLen;
    }

    private static void setMetrics(
            int spacing, int spaceWidth, int tabWidth, int lineHeight )
    {
        // Values are cast to byte, so anything outside -128..127 wraps.
        charSpacing = (byte) spacing;
        GameCanvas2.spaceWidth = (byte) spaceWidth;
        GameCanvas2.tabWidth = (byte) tabWidth;
        GameCanvas2.lineHeight = (byte) lineHeight;
    }

    private static void resetMetrics()
    {
        // Defaults: glyphs one pixel tighter than their width byte, 3-pixel spaces, 12-pixel tabs
        // and 11-pixel lines.
        charSpacing = -1;
        spaceWidth = 3;
        tabWidth = 12;
        lineHeight = 11;
    }

    private void selectVariant(int index) {
        // Skips the recolour, and the new image it allocates, when the variant is already in
        // place.
        if ( colorVariant == index ) return;
        colorVariant = index;
        // An index other than 0, 1 or 2 leaves both colours 0, so the two swapped pixel colours
        // become fully transparent.
        int color1 = 0, color2 = 0;
        // hard coded for the current images
        switch ( colorVariant )
        {
            case 0: color1 = 0xFF3F00CB; color2 = 0xFFFFFFFF; break;
            case 1: color1 = 0xFFFFFFFF; color2 = 0xFF800505; break;
            case 2: color1 = 0xFF0000FF; color2 = 0xFFFFFFFF; break;
        }
        images[ 1 ] = recolorImage( color1, color2 );
        System.gc();
    }

    private void loadResources() {
        // The loader's tables must exist before the first request, and no track is playing yet.
        initResources();
        resetState();
        requestResource(15);
        updateResources(-1);
        // The glyph map is reloaded on every call; the image, renderer, variant and metrics are
        // set up only while images[0] is still null.
        glyphMap = loadBytes(15);

        if (images[0] == null) {
            requestResource(128 + 3);
            requestResource(110 + 6);
            updateResources(-1);
            images[0] = getImage(110 + 6);

            glyphSprite = new Sprite(128 + 3, -1);
            glyphSprite.sheetImage = images[0];
            releaseResource(110 + 6);
            releaseResource(128 + 3);
            updateResources(-1);
            // Must follow the loading of images[0], since the recoloured slot 1 is built from it.
            selectVariant(0);
            resetMetrics();
        }
        loadTables();
    }


    // queues a key event in the ring; flag is 1 for a press, 0 for a release
    private static final void pushEntry(int value, int flag) {
        // Any key event restarts the repeat countdown.
        repeatTimer = 0;
        if (flag == 0) {
            digitKey = -1;
        }
        // When the ring is full the whole queue is dropped and all key state is cleared rather
        // than overwriting the oldest entry.
        if (((ringWrite + 1) & 0xf) == ringRead) {
            ringRead = ringWrite;
            prevKeys = 0;
            heldKeys = 0;
            digitKey = 0;

            repeatTimer = 0;
            return;
        }
        // Masks outside 1..8388607 are not queued, which drops the 0 that keyToFlag returns for
        // unmapped keys.
        if (value <= 0 || value >= 8388608) {
            return;
        }
        // The press flag goes into bit 31, which updateRing reads back with >>> 31.
        keyRing[ringWrite] = flag << 31 | value;
        ringWrite = (ringWrite + 1) & 0xf;
    }

    private static final void updateRing(boolean applyAll) {
        int changed = 0;
        int blocked = 0;
        int repeatFired = 0;
        int mask;
        if (GameCanvas2.heldKeys != 0) {
            // With a frameDelta of 100 the timer reaches 400 after four updates while keys stay
            // held.
            GameCanvas2.repeatTimer += Math.min(GameCanvas2.frameDelta, 127);
            if (GameCanvas2.repeatTimer >= 400) {
                if (GameCanvas2.repeatEnabled) {
                    GameCanvas2.repeatTimer = 0;
                    repeatFired = 1;
                }
            }
        }
        // changed collects the bits toggled in this update; heldKeys is only updated after the queue
        // has been drained.
        while (GameCanvas2.ringRead != GameCanvas2.ringWrite && blocked == 0) {
            final int pressed = GameCanvas2.keyRing[GameCanvas2.ringRead] >>> 31;
            mask = (GameCanvas2.keyRing[GameCanvas2.ringRead] & 0x7fffffff);
            // Unless applyAll is set, a second event for a key already toggled in this update
            // takes this branch, so a key pressed and released between two updates still shows as
            // pressed in this one.
            if ((changed & mask) != 0 && !applyAll) {
                if (pressed == 1) {
                    if (((GameCanvas2.heldKeys ^ changed) & mask) == 0x0) {
                        changed ^= mask;
                    }
                    GameCanvas2.ringRead = (GameCanvas2.ringRead + 1 & 0xF);
                } else {
                    int scan;
                    for (scan = GameCanvas2.ringRead; scan != GameCanvas2.ringWrite;
                         scan = (scan + 1 & 0xF)) {
                        if (GameCanvas2.keyRing[scan]
                                == GameCanvas2.keyRing[GameCanvas2.ringRead]) {
                            break;
                        }
                    }
                    if (scan != GameCanvas2.ringWrite) {
                        GameCanvas2.ringRead = (GameCanvas2.ringRead + 1 & 0xF);
                    } else {
                        blocked = 1;
                    }
                }
            } else {
                // Toggles the bit only when its pending state differs from the state the event
                // asks for, so a repeated press or release changes nothing.
                if (((GameCanvas2.heldKeys ^ changed) & mask)
                        != ((pressed == 1) ? mask : 0x0)) {
                    changed ^= mask;
                }
                GameCanvas2.ringRead = (GameCanvas2.ringRead + 1 & 0xF);
            }
        }
        GameCanvas2.prevKeys = GameCanvas2.heldKeys;
        // A bit set in heldKeys and clear in prevKeys marks a key that went down in this update.
        GameCanvas2.heldKeys ^= changed;
        if (repeatFired != 0) {
            // After a repeat every held key looks newly pressed for this one update.
            GameCanvas2.prevKeys = ~GameCanvas2.heldKeys;
        }
    }

    // maps a key code to its bit in the key mask and keeps the code relative to '0'
    private static final int keyToFlag(int keyCode) {
        // Digits give 0..9 here; any other code gives a value outside that range.
        GameCanvas2.digitKey = keyCode - 48;
        switch (keyCode) {
            // '0' through '9' map to bits 0 through 9, that is 1 through 512.
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            // '#' and '*'
            case 35: {
                return 1024;
            }
            case 42: {
                return 2048;
            }
            // Some codes share a bit: -8 and -7 both give 16384, and -5 and 8 both give 2097152.
            case -8: {
                return 16384;
            }
            case -7: {
                return 16384;
            }
            case -5: {
                return 2097152;
            }
            case 8: {
                return 2097152;
            }
            case -1: {
                return 131072;
            }
            case -4: {
                return 524288;
            }
            case -3: {
                return 262144;
            }
            case -6: {
                return 32768;
            }
            case -2: {
                return 1048576;
            }
            // Unmapped keys give 0, which pushEntry refuses to queue.
            default: {
                return 0;
            }
        }
    }


    /**
     * Input and result are 14-bit fixed point, where 16384 is 1.0, so the integer square root is
     * shifted left by 7; a negative input gives the negated root.
     */
    static final int fixedSqrt( int x )
    {
        // gives the square root of the number given using fixed point maths
        int absValue = Math.abs( x );
        if ( absValue == 0 )
            return 0;

        // The range tests pick a table index from the top bits of the input and a shift that
        // undoes the scaling.
        if ( absValue >= ( 1 << 16 ) )
        {
            int root;

            if ( absValue >= ( 1 << 24 ) )
            {
                if ( absValue >= ( 1 << 28 ) )
                {
                    if ( absValue >= ( 1 << 30 ) )
                        if ( absValue >= 0x7FFFFFFF )
                            return 1023;
                        else
                            root = sqrtTable[ absValue >> 24 ] << 8;
                    else
                        root = sqrtTable[ absValue >> 22 ] << 7;
                }
                else
                {
                    if ( absValue >= ( 1 << 26 ) )
                        root = sqrtTable[ absValue >> 20 ] << 6;
                    else
                        root = sqrtTable[ absValue >> 18 ] << 5;
                }
            }
            else
            {
                if ( absValue >= ( 1 << 20 ) )
                {
                    if ( absValue >= ( 1 << 22 ) )
                        root = sqrtTable[ absValue >> 16 ] << 4;
                    else
                        root = sqrtTable[ absValue >> 14 ] << 3;
                }
                else
                {
                    if ( absValue >= ( 1 << 18 ) )
                        root = sqrtTable[ absValue >> 12 ] << 2;
                    else
                        root = sqrtTable[ absValue >> 10 ] << 1;
                }
            }

            // One Newton step refines the estimate, then a single decrement keeps the root from
            // exceeding the true value; 65536 (4.0) starts at 256, stays 256 and returns 256 << 7
            // = 32768 (2.0).
            root = ( root + 1 + absValue / root ) / 2;

            if ( root * root > absValue )
                root--;

            root <<= 7;
            return x > 0 ? root : -root;
        }
        else
        {
            int root;

            if ( absValue >= ( 1 << 8 ) )
            {
                if ( absValue >= ( 1 << 12 ) )
                {
                    if ( absValue >= ( 1 << 14 ) )
                        root = ( sqrtTable[ absValue >> 8 ] >> 0 ) + 1;
                    else
                        root = ( sqrtTable[ absValue >> 6 ] >> 1 ) + 1;
                }
                else
                {
                    if ( absValue >= ( 1 << 10 ) )
                        root = ( sqrtTable[ absValue >> 4 ] >> 2 ) + 1;
                    else
                        root = ( sqrtTable[ absValue >> 2 ] >> 3 ) + 1;
                }
            }
            else
            {
                // Below 256 the table is read directly, with no refinement.
                root = sqrtTable[ absValue ] >> 4 << 7;
                return x > 0 ? root : -root;
            }

            if ( root * root > absValue )
                root--;

            root <<= 7;
            return x > 0 ? root : -root;
        }
    }

    static final int fixedCos(int angle) {
        // quarter-wave table lookup, 256 steps per turn
        int index = angle & 0xFF;
        if (index < 64)
            return sineTable[index];
        if (index < 128)
            return sineTable[128 - index];
        if (index < 192)
            return -sineTable[index - 128];
        return -sineTable[256 - index];
    }

    static final int fixedSin(int angle) {
        // quarter-wave table lookup, a quarter turn apart from fixedCos()
        int index = angle & 0xFF;
        if (index < 64)
            return sineTable[64 - index];
        if (index < 128)
            return -sineTable[index - 64];
        if (index < 192)
            return -sineTable[192 - index];
        return sineTable[index - 192];
    }

    private static final int interpolatedCos(int i) {
        // 1048576 is 64 << 14, a quarter turn in this finer angle unit.
        return interpolatedSin(1048576 - i);
    }

    private static final int interpolatedSin(int i) {
        // The angle carries 14 fraction bits below the 256-step index; i = 3 << 14 | 8192 lies
        // halfway between fixedSin(3) and fixedSin(4).
        int fraction = i & 0x3fff;
        // Step 255 reads fixedSin(256), which wraps to step 0 through the mask in fixedSin.
        int step = i >> 14 & 0xff;
        int base = fixedSin(step);
        return (base + (int) ((long) fraction * (long) (fixedSin(step + 1) - base)
                >> 14));
    }

    private static final void loadTables() {
        byte[] data = null;
        int i = 0;
        // Each table is read only while it is still null, so repeated calls reuse the loaded
        // tables.
        if (sineTable == null) {
            requestResource(24);
            requestResource(19);
            updateResources(-1);

            data = loadBytes(24);
            // Each table entry takes four bytes, so length / 4 entries are read and any trailing
            // bytes are ignored.
            i = data.length >> 2;
            sineTable = new int[i];
            int pos = 0;
            for (int idx = 0; idx < i; idx++) {
                sineTable[idx] = readIntBE(data, pos);
                pos += 4;
            }
        }

        if (sqrtTable == null) {
            data = loadBytes(19);
            i = data.length >> 2;
            sqrtTable = new int[i];
            int pos = 0;
            for (int idx = 0; idx < i; idx++) {
                sqrtTable[idx] = readIntBE(data, pos);
                pos += 4;
            }
            releaseResource(19);
            releaseResource(24);
        }
    }

    /**
     * Takes a tangent in 14-bit fixed point and returns a 256-step angle.
     */
    private static final int angleOctant(int i) {
        // Beyond 1.0 the reciprocal is used: 2^42 / i >> 14 is 1/t in the same format, and the
        // angle is taken from the quarter-turn complement.
        if (i > 16384) {
            return 64 - angleOctant((int) (4398046511104L / (long) i
                    >> 14));
        }
        if (i < -16384) {
            return 192 - angleOctant((int) (4398046511104L / (long) i
                    >> 14));
        }
        // For |t| <= 1 a polynomial in t squared gives the angle, which the final step masks to
        // 0..255.
        i <<= 2;
        long l = (long) i * (long) i >> 16;
        long poly = (((((1365L * l >> 16) - 5579L) * l >> 16)
                + 11805L) * l >> 16);
        poly = ((poly - 21646L) * l >> 16) + 65527L;
        return (int) ((poly * (long) i >> 16 << 8) / 411775L & 0xffL);
    }

    /**
     * Gives the 256-step angle of the vector (x, y); x = 0 gives a quarter turn (64), or three
     * quarters (192) when y is negative, and (0, 0) gives 64.
     */
    static final int fixedAtan2(int y, int x) {
        if (x == 0) {
            if (y < 0) {
                return 192;
            }
            return 64;
        }
        if (x < 0) {
            // For negative x the angle is mirrored about the half turn, so it falls between 64 and
            // 192.
            return (128
                    - angleOctant((int) (((long) y << 28) / -x >> 14))) & 0xff;
        }
        // (y << 28) / x >> 14 is y / x in 14-bit fixed point, so y = x passes 16384, that is 1.0.
        return angleOctant((int) (((long) y << 28) / x >> 14)) & 0xff;
    }

    // a record that holds data; records made by openStore are empty until saved
    private boolean hasRecord( int id )
    {
        byte[] data = loadRecord( id );
        return data != null && data.length > 0;
    }

    /**
     * The game's record store. Records 1 to 6 (save slots 1 to 3, ranking 4, settings 6) are
     * added empty when it is first made, so each one is then set in place.
     */
    private static RecordStore openStore() throws Exception {
        RecordStore store = RecordStore.openRecordStore( "MDPL", true );
        while ( store.getNextRecordID() <= 6 )
            store.addRecord( null, 0, 0 );
        return store;
    }

    private static boolean saveRecord(int id, byte[] data, int size) {
        try {
            RecordStore store = openStore();
            store.setRecord(id, data, 0, size);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // null when the record is empty or cannot be read
    private static byte[] loadRecord( int id )
    {
        try {
            RecordStore store = openStore();
            byte[] data = store.getRecord( id );
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Vectors are two-element int arrays, x then y, normally in 14-bit fixed point.
     */
    static final int[] newVector(int x, int y) {
        return new int[]{x, y};
    }

    static final int[] cloneVector(int[] vec) {
        return new int[]{vec[0], vec[1]};
    }

    private static final void copyVector(int[] a, int[] b) {
        a[0] = b[0];
        a[1] = b[1];
    }

    static final void setVector(int[] vec, int x, int y) {
        vec[0] = x;
        vec[1] = y;
    }

    static final int vectorLength(int[] x) {
        // An axis-aligned vector returns its component's magnitude exactly, avoiding the rounding
        // in fixedSqrt.
        if (x[0] == 0)
            return Math.abs(x[1]);
        if (x[1] == 0)
            return Math.abs(x[0]);
        // Squares are formed in 64 bits and shifted by 14 to stay in fixed point; (3.0, 4.0) =
        // (49152, 65536) gives 409600, the form of 25.0, whose root is 81920, that is 5.0.
        return fixedSqrt((int) ((long) x[0] * (long) x[0] >> 14)
                + (int) ((long) x[1] * (long) x[1] >> 14));
    }

    /**
     * Same sum as vectorLength without the root, so it is cheaper when only comparing lengths.
     */
    static final int vectorLengthSquared(int[] x) {
        return (int) ((long) x[0] * (long) x[0] >> 14)
                + (int) ((long) x[1] * (long) x[1] >> 14);
    }

    static final void normalizeVector(int[] x) {
        int length = vectorLength(x);
        if (length != 0) {
            // Each component is divided by the length in fixed point; (49152, 65536) with length
            // 81920 becomes (9830, 13107), about (0.6, 0.8).
            x[0] = (int) (((long) x[0] << 28) / (long) length >> 14);
            x[1] = (int) (((long) x[1] << 28) / (long) length >> 14);
        } else {
            // A zero-length vector stays zero rather than being divided by zero.
            x[0] = 0;
            x[1] = 0;
        }
    }

    static final void addVector(int[] a, int[] b) {
        a[0] += b[0];
        a[1] += b[1];
    }

    static final void subtractVector(int[] a, int[] b) {
        a[0] -= b[0];
        a[1] -= b[1];
    }

    static final void scaleVector(int[] x, int y) {
        // The factor is 14-bit fixed point, so 16384 leaves the vector unchanged and 8192 halves
        // it.
        x[0] = (int) ((long) x[0] * (long) y >> 14);
        x[1] = (int) ((long) x[1] * (long) y >> 14);
    }

/*
 * Runs a state machine for input-driven steps, all through handleEvent, which takes a state number
 * and a mode and reads and writes the static fields declared below it. In mode 1 most states first
 * call nextCollision(). If currentCollision is null, the state wraps up: it ORs bits into ruleFlags, may set
 * refereeText and followUpText, and usually passes -1 to setRuleState. Otherwise it inspects targetKind,
 * hitterNumber and targetNumber, records keys as bits in matchCount, readCount or repaintCount, and may
 * pass another case number of the same switch to setRuleState. Mode 0 resets the fields a state relies
 * on.
 */
	// mode 1 handles the current event for the given state, mode 0 resets that state
	private final void handleEvent(int event, int mode, boolean call) {
		// Numbers without a case label, such as 5, 10 and 16, fall to default and do nothing in
		// either mode.
		switch (event) {
		case 0:
			if (mode == 1) {
				// Difficulty 3 goes to 22 and 56 goes to 21. Difficulty 5, and difficulty 4 with a
				// playMode outside 0 to 2, reach the levelIndex test below. Any other difficulty
				// returns without calling setRuleState.
				switch (difficulty) {
				case 3:
					setRuleState(22);
					return;

				case 4:
					// Players 0 and 1 take the same route: 1 when not running, 6 when ready,
					// otherwise 11.
					switch (playMode) {
					case 0:
						if (!inPlay) {
							setRuleState(1);
							return;
						}

						if (openTable) {
							setRuleState(6);
							return;
						}

						setRuleState(11);
						return;

					case 1:
						if (!inPlay) {
							setRuleState(1);
							return;
						}

						if (openTable) {
							setRuleState(6);
							return;
						}

						setRuleState(11);
						return;

					case 2:
						setRuleState(23);
						return;

					default:
						break;
					}

					break;

				case 5:
					break;

				case 56:
					setRuleState(21);
					return;

				default:
					return;
				}

				// Only levelIndex 12 leads to 19; every other level goes to 18.
				if (levelIndex == 12) {
					setRuleState(19);
				} else {
					setRuleState(18);
				}
			} else if (mode == 0) {
				// Unlike most states, this reset assigns ruleFlags outright, dropping every bit
				// set earlier.
				collisionIndex = 0;
				ruleFlags = 0;
			}

			return;

		case 1:
			if (mode == 1) {
				nextCollision();
				if (playMode == 1 && levelComplete) {
					// delayTimer is decremented only when it is exactly 2, so these paths can
					// lower it to 1 at most once. Later checks for delayTimer == 1 depend on that.
					if (delayTimer == 2) {
						--delayTimer;
					}

					ruleFlags |= 329218;
					refereeText = 65584;
					followUpText = 65588;
				}

				if (currentCollision == null) {
					// Player 1 needs at least 2 counted bits and other players need at least 4;
					// below that threshold, extra flags and both icon values are set. Bit 2 is
					// added in every case.
					int count = countBits();
					if (playMode == 1) {
						if (count < 2) {
							if (hasSelection) {
								ruleFlags |= 1;
							} else {
								ruleFlags |= 32768;
							}

							ruleFlags |= 263680;
							refereeText = 65582;
							followUpText = 65588;
							if (delayTimer == 2) {
								--delayTimer;
							}
						}
					} else if (count < 4) {
						if (hasSelection) {
							ruleFlags |= 1;
						} else {
							ruleFlags |= 32768;
						}

						ruleFlags |= 1536;
						refereeText = 65582;
						followUpText = 65588;
					}

					ruleFlags |= 2;
					setRuleState(-1);
					return;
				}

				// The mask 120 covers bits 8, 16, 32 and 64. Player 1 shifts in a 1 at bit 0, so
				// three such events leave 0b111 = 7. Other players set bit hitterNumber instead, so
				// key 5 sets 32.
				if ((targetKind & 120) != 0) {
					if (playMode == 1) {
						matchCount <<= 1;
						matchCount |= 1;
					} else {
						matchCount |= 1 << hitterNumber;
					}
				}

				if (targetKind == 2) {
					if (hitterNumber == 0) {
						if (delayTimer == 2) {
							--delayTimer;
						}

						setRuleState(3);
						return;
					}

					if (playMode != 2 && hitterNumber == 8) {
						applyPending();
						return;
					}

					// 1048575 sets bits 0 to 19 at once, so any key other than 0 and 8 fills the
					// mask in one step.
					matchCount |= 1048575;
					setRuleState(2);
					return;
				}

				if (targetKind == 128) {
					if (delayTimer == 2) {
						--delayTimer;
					}

					setRuleState(4);
					return;
				}

				if (targetKind == 1) {
					// For player 2 only the first type-1 event is kept. targetKey falls back to
					// targetNumber when hitterNumber is 0, and isFocused records whether that key
					// equals targetBall.
					if (playMode == 2) {
						if (!hasSelection) {
							hasSelection = true;
							targetKey = hitterNumber;
							if (targetKey == 0) {
								targetKey = targetNumber;
							}

							isFocused = targetKey == targetBall;
						}
					} else {
						hasSelection = true;
					}
				}
			} else if (mode == 0) {
				// Resets the selection and the key mask so the next pass through state 1 starts
				// empty.
				ruleFlags |= 8192;
				hasSelection = false;
				matchCount = 0;
			}

			return;

		case 2:
			if (mode == 1) {
				nextCollision();
				if (currentCollision == null) {
					// Player 1 skips the count test entirely; player 2 with enough bits gets
					// 131072 instead.
					if (countBits() < 4 && playMode != 1) {
						ruleFlags |= 1539;
						refereeText = 65582;
						followUpText = 65588;
					} else if (playMode == 2) {
						ruleFlags |= 131072;
					}

					setRuleState(-1);
					return;
				}

				if ((targetKind & 120) != 0) {
					if (playMode == 1) {
						matchCount <<= 1;
						matchCount |= 1;
					} else {
						matchCount |= 1 << hitterNumber;
					}
				}

				if (targetKind == 2) {
					if (hitterNumber == 0) {
						if (delayTimer == 2) {
							--delayTimer;
						}

						setRuleState(3);
						return;
					}

					if (playMode != 2 && hitterNumber == 8) {
						// Key 8 sets bit 512 and refereeText 65583 before applyPending. Player 1 gets
						// no bit 1024 and leaves followUpText unchanged.
						ruleFlags |= 512;
						refereeText = 65583;
						if (playMode != 1) {
							ruleFlags |= 1024;
							followUpText = 65590;
						}

						applyPending();
						return;
					}

					matchCount |= 1048575;
				}
			}

			return;

		case 3:
			if (mode == 1) {
				nextCollision();
				if (currentCollision == null) {
					if (playMode == 1) {
						if (countBits() < 2) {
							ruleFlags |= 263747;
							refereeText = 65582;
							followUpText = 65588;
						} else {
							ruleFlags |= 66;
						}
					} else if (countBits() < 4) {
						refereeText = 65582;
						followUpText = 65588;
						ruleFlags |= 1603;
					} else {
						ruleFlags |= 66;
					}

					setRuleState(-1);
					return;
				} else {
					if ((targetKind & 120) != 0) {
						if (playMode == 1) {
							matchCount <<= 1;
							matchCount |= 1;
						} else {
							matchCount |= 1 << hitterNumber;
						}
					}

					if (targetKind == 2) {
						// Key 0 is ignored here, while every other key except 8 fills matchCount as
						// in state 1.
						if (hitterNumber == 8) {
							ruleFlags |= 1536;
							refereeText = 65583;
							followUpText = 65590;
							applyPending();
							return;
						}

						if (hitterNumber != 0) {
							matchCount |= 1048575;
						}
					}
				}
			}

			return;

		case 4:
			if (mode == 1) {
				nextCollision();
				if (currentCollision == null) {
					ruleFlags |= 5699;
					refereeText = 65581;
					followUpText = 65587;
					setRuleState(-1);
					return;
				}

				if (targetKind == 2 && hitterNumber == 8) {
					ruleFlags |= 1536;
					refereeText = 65583;
					followUpText = 65590;
					applyPending();
				}
			}

			return;

		case 6:
			if (mode == 1) {
				nextCollision();
				updateClip();
				if (currentCollision == null) {
					// 278528 is 262144 + 16384, so bit 16384 is added only when bit 262144 is
					// already set for player 1.
					if (playMode == 1 && (ruleFlags & 262144) != 0) {
						ruleFlags |= 278528;
					}

					// No recorded key, together with a timer already lowered to 1, selects the
					// 279040 flags and refereeText 65584.
					if (matchCount == 0 && delayTimer == 1) {
						ruleFlags |= 279040;
						refereeText = 65584;
					}

					ruleFlags |= 2;
					setRuleState(-1);
					return;
				}

				if ((targetKind & 120) != 0) {
					matchCount |= 1 << hitterNumber;
				}

				if (targetKind == 2) {
					if (hitterNumber == 0) {
						if (delayTimer == 2) {
							--delayTimer;
						}

						setRuleState(8);
						return;
					}

					if (hitterNumber == 8) {
						ruleFlags |= 16;
						setRuleState(-1);
						return;
					}

					if (playMode == 0) {
						if ((1 << hitterNumber & '\ufe00') != 0) {
							ruleFlags |= 256;
						}
					} else if ((1 << hitterNumber & '\ufe00') != 0) {
						ruleFlags |= 256;
					}

					ruleFlags |= 128;
					setRuleState(7);
					return;
				}

				if (targetKind == 128 && hitterNumber == 0) {
					if (delayTimer == 2) {
						--delayTimer;
					}

					setRuleState(9);
					return;
				}

				if (targetKind == 1) {
					// Keys 0 and 8 in either order form a pair that, for players 0 and 1, focuses
					// at once and moves to 7.
					if (hitterNumber == 0 && targetNumber == 8 || hitterNumber == 8 && targetNumber == 0) {
						if (!hasSelection) {
							hasSelection = true;
							if (playMode == 0 || playMode == 1) {
								isFocused = true;
								ruleFlags |= 16384;
								setRuleState(7);
								return;
							}
						}
					} else if (!hasSelection) {
						matchCount = 0;
						hasSelection = true;
						targetKey = hitterNumber;
						if (targetKey == 0) {
							targetKey = targetNumber;
						}
					}
				}
			} else if (mode == 0) {
				matchCount = 0;
				ruleFlags |= 8192;
				hasSelection = false;
				// playerMasks holds four ints per bank, so bank 1 writes index 4. 65278 is 65535 -
				// 257, so every bit from 0 to 15 is set except 0 and 8.
				playerMasks[(bankIndex << 2) + 0] = 65278;
			}

			return;

		case 7:
			if (mode == 1) {
				nextCollision();
				updateClip();
				if (currentCollision == null) {
					if (isFocused && delayTimer == 1) {
						// -129 clears bit 128, which state 6 set before moving here.
						ruleFlags &= -129;
						ruleFlags |= 279042;
						refereeText = 65584;
					}

					setRuleState(-1);
					return;
				}

				if (targetKind == 2) {
					if (hitterNumber == 0) {
						ruleFlags &= -129;
						ruleFlags |= 2;
						if (delayTimer == 2) {
							--delayTimer;
						}

						setRuleState(8);
						return;
					}

					if (hitterNumber == 8) {
						ruleFlags |= 16;
						setRuleState(-1);
						return;
					}
				}
			}

			return;

		case 8:
			if (mode == 1) {
				nextCollision();
				if (currentCollision == null) {
					ruleFlags |= 262210;
					setRuleState(-1);
					return;
				}

				if (targetKind == 2 && hitterNumber == 8) {
					ruleFlags |= 16;
					setRuleState(-1);
				}
			}

			return;

		case 9:
			if (mode == 1) {
				nextCollision();
				if (currentCollision == null) {
					ruleFlags |= 267842;
					refereeText = 65581;
					followUpText = 65587;
					setRuleState(-1);
					return;
				}

				if (targetKind == 2 && hitterNumber == 8) {
					ruleFlags |= 16;
					setRuleState(-1);
				}
			}

			return;

		case 11:
			if (mode == 1) {
				nextCollision();
				updateClip();
				if (currentCollision == null) {
					if (playMode == 1 && (ruleFlags & 262144) != 0) {
						ruleFlags |= 278528;
					}

					// The parentheses mean the flags apply when the timer is 1 and either nothing
					// was selected or both key masks are still empty.
					if (delayTimer == 1 && (!hasSelection || matchCount == 0 && repaintCount == 0)) {
						ruleFlags |= 279040;
						refereeText = 65584;
					}

					ruleFlags |= 2;
					setRuleState(-1);
					return;
				}

				if ((targetKind & 120) != 0) {
					matchCount |= 1 << hitterNumber;
				}

				if (targetKind == 2) {
					// repaintCount records only type-2 keys, while matchCount records keys from the
					// 120 group.
					repaintCount |= 1 << hitterNumber;
					if (hitterNumber == 0) {
						if (delayTimer == 2) {
							--delayTimer;
						}

						setRuleState(14);
						return;
					}

					if (hitterNumber == 8) {
						setRuleState(13);
						return;
					}

					// Bit hitterNumber in slot 0 of the current bank decides between 12 and 17. After
					// the state-6 reset, any key from 1 to 7 or 9 to 15 is set there.
					if ((playerMasks[(bankIndex << 2) + 0] & 1 << hitterNumber) != 0) {
						ruleFlags |= 8192;
						setRuleState(12);
						return;
					}

					setRuleState(17);
					return;
				}

				if (targetKind == 128 && hitterNumber == 0) {
					if (delayTimer == 2) {
						--delayTimer;
					}

					setRuleState(15);
					return;
				}

				if (targetKind == 1 && !hasSelection) {
					matchCount = 0;
					hasSelection = true;
					targetKey = hitterNumber;
					if (targetKey == 0) {
						targetKey = targetNumber;
					}

					// Slot 1 of the bank is checked instead of slot 0. A clear bit for targetKey
					// focuses the state, and for player 0, or when the timer is 1, the wrap-up
					// flags are set at once.
					isFocused = (playerMasks[(bankIndex << 2) + 1] & 1 << targetKey) == 0;
					if (isFocused) {
						if (delayTimer == 1 || playMode == 0) {
							ruleFlags |= 279040;
							refereeText = 65584;
							ruleFlags |= 2;
						}
					}
				}
			} else if (mode == 0) {
				matchCount = 0;
				repaintCount = 0;
				hasSelection = false;
			}

			return;

		case 12:
			if (mode == 1) {
				nextCollision();
				updateClip();
				if (currentCollision == null) {
					if (isFocused) {
						if (delayTimer == 1) {
							ruleFlags |= 279040;
							refereeText = 65584;
						}

						ruleFlags |= 2;
					}

					setRuleState(-1);
					return;
				}

				if ((targetKind & 120) != 0) {
					matchCount |= 1 << hitterNumber;
				}

				if (targetKind == 2) {
					repaintCount |= 1 << hitterNumber;
					if (hitterNumber == 0) {
						if (delayTimer == 2) {
							--delayTimer;
						}

						setRuleState(14);
						return;
					}

					if (hitterNumber == 8) {
						ruleFlags |= 16;
						setRuleState(-1);
						return;
					}
				}
			}

			return;

		case 13:
			if (mode == 1) {
				nextCollision();
				if (currentCollision == null) {
					Body body = headerBody;

					// Walks the chain from headerBody through next. The first active body other than
					// lagBall whose slot bit is set in slot 0 (or any active one while
					// focused) sets bit 16. Reaching the end of the chain sets bit 8.
					do {
						if (body == null) {
							ruleFlags |= 8;
							setRuleState(-1);
							return;
						}

						if (isActive(body) && body != lagBall && ((playerMasks[(bankIndex << 2) + 0] & 1 << body.number) != 0 || isFocused)) {
							ruleFlags |= 16;
							setRuleState(-1);
							return;
						}

						body = body.next;
					} while (true);
				}

				if (targetKind == 2 && hitterNumber == 0) {
					ruleFlags |= 16;
					setRuleState(-1);
				}
			} else if (mode == 0) {
				// Assigning 8192 replaces every earlier flag rather than adding to them.
				ruleFlags = 8192;
			}

			return;

		case 14:
			if (mode == 1) {
				nextCollision();
				if (currentCollision == null) {
					ruleFlags |= 262210;
					setRuleState(-1);
					return;
				}

				if (targetKind == 2) {
					if (hitterNumber == 8) {
						ruleFlags |= 16;
						setRuleState(-1);
						return;
					}

					if ((playerMasks[(bankIndex << 2) + 0] & 1 << hitterNumber) != 0) {
						ruleFlags |= 8192;
					}
				}
			}

			return;

		case 15:
			if (mode == 1) {
				nextCollision();
				if (currentCollision == null) {
					ruleFlags |= 267842;
					refereeText = 65581;
					followUpText = 65587;
					setRuleState(-1);
					return;
				}

				// A key set in slot 0 only marks 8192 and stays in this state; key 8 ends the
				// state only when its own bit is clear there.
				if (targetKind == 2 && (playerMasks[(bankIndex << 2) + 0] & 1 << hitterNumber) != 0) {
					ruleFlags |= 8192;
				} else if (targetKind == 2 && hitterNumber == 8) {
					ruleFlags |= 16;
					setRuleState(-1);
				}
			}

			return;

		case 17:
			if (mode == 1) {
				nextCollision();
				if (currentCollision == null) {
					ruleFlags |= 2;
					setRuleState(-1);
					return;
				}

				if ((targetKind & 120) != 0) {
					matchCount |= 1 << hitterNumber;
				}

				if (targetKind == 2) {
					if (hitterNumber == 0) {
						if (delayTimer == 2) {
							--delayTimer;
						}

						setRuleState(14);
						return;
					}

					if (hitterNumber != 8) {
						ruleFlags |= 8192;
						// Only player 1 returns to 12 for a key set in slot 0; other keys stay
						// here after marking 8192.
						if ((playerMasks[(bankIndex << 2) + 0] & 1 << hitterNumber) != 0 && playMode == 1) {
							setRuleState(12);
							return;
						}

						return;
					}

					if ((playerMasks[(bankIndex << 2) + 0] & 1 << hitterNumber) != 0) {
						ruleFlags |= 8;
					} else {
						ruleFlags |= 16;
					}

					setRuleState(-1);
				}
			}

			return;

		case 18:
			if (mode == 1) {
				nextCollision();
				if (currentCollision == null) {
					// countdown drops on every wrap-up pass of state 18. When it reaches 0 with
					// entries still pending, a refereeText chosen by levelIndex is used.
					--countdown;
					int index;
					// Scans indices 1 to 15 for the first bit set in activeMask whose balls
					// entry is not done; index 0 is never examined. Ending at 16 means none is
					// pending.
					for (index = 1; index < 16 && (((activeMask & 1 << index) == 0) || balls[index].removed); ++index) {
					}

					if (index == 16) {
						// Precedence reads as (levelIndex is neither 14 nor 2) or (rightPocketPotted and
						// not wrongPocketPotted), and either way bit 8 is set.
						if (levelIndex != 14 && levelIndex != 2 || rightPocketPotted && !wrongPocketPotted) {
							ruleFlags |= 8;
						} else {
							ruleFlags |= 512;
							refereeText = 65577;
							ruleFlags |= 16;
						}
					} else if (countdown == 0) {
						ruleFlags |= 512;
						switch (levelIndex) {
						case 0:
							refereeText = 65572;
							break;

						case 10:
							refereeText = 65573;
							break;

						case 11:
							refereeText = 65574;
							break;

						case 13:
							refereeText = 65575;
							break;

						case 14:
							refereeText = 65576;
							break;

						default:
							refereeText = 65569;
							break;
						}

						ruleFlags |= 16;
					} else {
						if (levelIndex == 2) {
							if (!rightPocketPotted || wrongPocketPotted) {
								ruleFlags |= 512;
								if (wrongPocketPotted) {
									refereeText = 65577;
								} else {
									refereeText = 65571;
								}

								ruleFlags |= 16;
							}
						}

						pendingRepaint = true;
					}

					setRuleState(-1);
					return;
				} else {
					if (targetKind == 2 && (activeMask & 1 << hitterNumber) != 0) {
						// Only a key whose bit is in activeMask counts. The owner of the first
						// clip body then picks which of the two flags is raised; they are read
						// when the state wraps up.
						if (levelIndex == 14 && currentCollision[0].owner == pockets[2] || levelIndex == 2 && currentCollision[0].owner != pockets[0] && currentCollision[0].owner != pockets[1]) {

							rightPocketPotted = true;
						} else {
							wrongPocketPotted = true;
						}
					}

					if (targetKind == 2 && hitterNumber == 0) {
						ruleFlags |= 512;
						refereeText = 65580;
						ruleFlags |= 16;
						setRuleState(-1);
						return;
					}

					if (targetKind == 128 && hitterNumber == 0) {
						ruleFlags |= 512;
						refereeText = 65568;
						ruleFlags |= 16;
						setRuleState(-1);
						return;
					}

					// An excludeMask of 15 disables this check. Otherwise a type-1 event whose
					// keys are not both in the mask ends the state with refereeText 65579.
					if (targetKind == 1 && excludeMask != 15 && ((excludeMask & 1 << hitterNumber) == 0 || (excludeMask & 1 << targetNumber) == 0)) {
						ruleFlags |= 512;
						refereeText = 65579;
						ruleFlags |= 16;
						setRuleState(-1);
						return;
					}
				}
			} else if (mode == 0) {
				rightPocketPotted = false;
				wrongPocketPotted = false;
			}

			return;

		case 19:
			if (mode == 1) {
				nextCollision();
				if (currentCollision == null) {
					ruleFlags |= 528;
					refereeText = 65571;
					setRuleState(-1);
					return;
				}

				if ((targetKind & 120) != 0) {
					ruleFlags |= 512;
					refereeText = 65578;
					ruleFlags |= 16;
					setRuleState(-1);
					return;
				}

				if (targetKind == 2) {
					if (hitterNumber == 0) {
						ruleFlags |= 16;
						setRuleState(-1);
						return;
					}

					setRuleState(20);
					return;
				}

				if (targetKind == 128 && hitterNumber == 0) {
					ruleFlags |= 528;
					refereeText = 65568;
					setRuleState(-1);
				}
			} else if (mode == 0) {
				ruleFlags = 0;
				ruleFlags |= 8192;
			}

			return;

		case 20:
			if (mode == 1) {
				nextCollision();
				if (currentCollision == null) {
					// Only the balls entries at 2, 3, 4, 6, 9, 10 and 11 are required; any
					// other index may still be pending.
					if (balls[2].removed && balls[3].removed && balls[4].removed && balls[6].removed && balls[9].removed && balls[10].removed && balls[11].removed) {
						ruleFlags |= 8;
					}

					setRuleState(-1);
					return;
				}

				if ((targetKind & 120) != 0) {
					ruleFlags |= 528;
					refereeText = 65578;
					setRuleState(-1);
				} else if (targetKind == 2 && hitterNumber == 0) {
					ruleFlags |= 16;
					setRuleState(-1);
					return;
				}
			}

			return;

		case 21:
			if (mode == 1) {
				nextCollision();
				if (currentCollision == null) {
					if (balls[3].removed && (layoutType != 1 || balls[1].removed)) {
						ruleFlags |= 8;
					} else {
						ruleFlags |= 16;
					}

					setRuleState(-1);
					return;
				}

				if (layoutType != 2 && targetKind == 256) {
					ruleFlags |= 16;
					setRuleState(-1);
					return;
				}

				// The grouping means a type-1 event whose key is not 3 and arrives with nothing
				// selected ends the state. That holds for level type 1 only when the key is not 1,
				// and for any level type other than 1 or 2.
				if ((layoutType == 1 && hitterNumber != 1 || layoutType != 2 && layoutType != 1) && (targetKind == 1 && hitterNumber != 3 && !hasSelection)) {
					ruleFlags |= 16;
					setRuleState(-1);
					return;
				}

				if (layoutType == 2 && !levelComplete) {
					levelComplete = false;
					ruleFlags |= 16;
					setRuleState(-1);
					return;
				}

				if (targetKind == 2 && hitterNumber == 0) {
					ruleFlags |= 16;
					setRuleState(-1);
					return;
				}

				if (targetKind == 128 && hitterNumber == 0) {
					ruleFlags |= 16;
					setRuleState(-1);
					return;
				}

				if (targetKind == 1) {
					hasSelection = true;
				}
			} else if (mode == 0) {
				isFocused = false;
				hasSelection = false;
				ruleFlags = 0;
				ruleFlags |= 8192;
			}

			return;

		case 22:
			if (mode == 1) {
				nextCollision();
				if (currentCollision == null) {
					// printCount counts type-120 events with key 0 (see below). Values 1 to 3 with dual
					// mode compare the y positions of lagBall and cueBall to choose the flags.
					if (printCount >= 1 && printCount < 4) {
						if (isDualMode) {
							// -2049 clears bit 2048.
							ruleFlags &= -2049;
							if (lagBall.sprite.y > cueBall.sprite.y) {
								ruleFlags |= 1546;
								refereeText = 65593;
								followUpText = 65598;
							} else if (lagBall.sprite.y < cueBall.sprite.y) {
								ruleFlags |= 1544;
								refereeText = 65593;
								followUpText = 65598;
							} else {
								ruleFlags |= 3618;
								refereeText = 65595;
								followUpText = 65600;
							}
						} else {
							ruleFlags |= 2050;
						}
					} else {
						ruleFlags |= 1546;
						refereeText = 65596;
						followUpText = 65601;
						ruleFlags &= -2049;
					}

					setRuleState(-1);
					return;
				}

				if ((targetKind & 120) != 0 && hitterNumber == 0) {
					++printCount;
				}
			} else if (mode == 0) {
				printCount = 0;
				ruleFlags |= 8192;
			}

			return;

		case 23:
			if (mode == 1) {
				nextCollision();
				if (inPlay) {
					if (currentCollision == null) {
						if (!isLocked) {
							ruleFlags |= 16896;
							refereeText = 65584;
						}

						ruleFlags |= 2;
						setRuleState(-1);
						return;
					}

					if (targetKind == 2 && hitterNumber == 0) {
						ruleFlags |= 64;
						setRuleState(25);
						return;
					}

					if (targetKind == 128 && hitterNumber == 0) {
						refereeText = 65581;
						ruleFlags |= 512;
						setRuleState(25);
						return;
					}
				} else {
					if (currentCollision == null) {
						ruleFlags |= 49666;
						refereeText = 65584;
						setRuleState(-1);
						return;
					}

					if (hitterNumber == 0) {
						if (targetKind == 2 || targetKind == 128) {
							refereeText = 65582;
							ruleFlags |= 1090;
							setRuleState(-1);
							return;
						}
					}
				}

				if (targetKind == 1) {
					// A zero hitterNumber falls back to targetNumber, as in the other states.
					targetKey = hitterNumber == 0 ? targetNumber : hitterNumber;
					if (isLocked || targetKey == targetBall) {
						setRuleState(24);
						return;
					}

					setRuleState(25);
					return;
				}

				// Only key 9 in the locked state records anything; it sets readCount bit 512, which
				// state 24 tests.
				if (targetKind != 2 || hitterNumber != 9 || !isLocked) {
					return;
				}

				readCount |= 1 << hitterNumber;
				needsFlush = true;
			} else if (mode == 0) {
				readCount = 0;
			}

			return;

		case 24:
			if (mode == 1) {
				nextCollision();
				if (currentCollision == null) {
					if (readCount == 0) {
						if (!inPlay) {
							int count = 0;

							// Counts the set bits among positions 0 to 16 of matchCount; 0b1011
							// counts 3, which is below 4 and keeps the warning flags.
							for (int index = 0; index <= 16; ++index) {
								count += matchCount >> index & 1;
							}

							if (count < 4) {
								ruleFlags |= 16898;
								refereeText = 65584;
								setRuleState(-1);
								return;
							}

							// -17921 clears bits 16384, 1024 and 512, because 17920 is 16384 +
							// 1024 + 512.
							ruleFlags &= -17921;
							ruleFlags |= 2;
							setRuleState(-1);
							return;
						}

						if (matchCount != 0 || isLocked) {
							ruleFlags &= -17921;
						} else {
							ruleFlags |= 16896;
							refereeText = 65584;
						}

						ruleFlags |= 2;
						setRuleState(-1);
						return;
					}

					// Bit 9 stands for key 9; when unlocked it sets 8 and clears bit 2.
					if (((readCount >> 9) & 1) != 0) {
						if (isLocked) {
							needsFlush = true;
						} else {
							ruleFlags |= 8;
							ruleFlags &= -3;
						}
					} else {
						// Any read key other than 9 is checked only against targetBall, and then
						// readCount is emptied.
						if (((readCount >> targetBall) & 1) != 0) {
							ruleFlags |= 131072;
						}

						readCount = 0;
						if (!isLocked) {
							ruleFlags &= -3;
						}
					}

					ruleFlags &= -17921;
					setRuleState(-1);
					return;
				}

				if (targetKind == 2 && hitterNumber == 0) {
					ruleFlags |= 64;
					setRuleState(25);
					return;
				}

				if (targetKind == 2 && hitterNumber != 0) {
					readCount |= 1 << hitterNumber;
				} else if ((targetKind & 120) != 0) {
					matchCount |= 1 << hitterNumber;
					ruleFlags &= -17921;
				}
			} else if (mode == 0) {
				matchCount = 0;
				refereeText = 65584;
				ruleFlags |= 16898;
			}

			return;

		case 25:
			if (mode == 1) {
				nextCollision();
				if (currentCollision == null) {
					if (readCount == 0) {
						if (!inPlay) {
							int count = 0;

							for (int index = 0; index <= 16; ++index) {
								count += matchCount >> index & 1;
							}
						}

						ruleFlags |= 2;
					} else if (((readCount >> 9) & 1) != 0) {
						needsFlush = true;
						ruleFlags |= 2;
						// -1025 clears bit 1024 after key 9 was read.
						ruleFlags &= -1025;
					} else {
						if (((readCount >> targetBall) & 1) != 0 || !inPlay) {
							ruleFlags |= 131072;
						}

						readCount = 0;
						ruleFlags |= 2;
					}

					setRuleState(-1);
					return;
				}

				if (targetKind == 2 && hitterNumber != 0) {
					readCount |= 1 << hitterNumber;
				}
			} else if (mode == 0) {
				// Sets bit 16384 on entry; state 24 clears it through the -17921 mask.
				ruleFlags |= 16384;
			}

			return;

		default:
			return;
		}
	}

/*
 * Searches for an aim route for the cue ball body across a pool of path nodes and scores the routes
 * it finds. rebuildNodes or selectTarget puts root nodes into range 0 of levelData. runPhases then
 * steps a phase machine that alternates two steps: dispatchQueue extends every node of one range
 * from each eligible body into a new range, and processRange extends a range's nodes from the
 * cue ball. Extensions are either straight lines (advanceSimple) or single bounces (expandRoute).
 * Every chain that ends at the cue ball becomes an action scored by computeGain and scoreAction; the
 * best is kept in bestScore and bestSlot for prepareTarget. Values use 14 fractional bits, so
 * 16384 stands for 1.0.
 */
	// 9 rows of 14 tuning values; most are fixed point with 14 fractional bits
	private static final void loadTuning() {
		// Columns 0 to 6 and 11 are 4-byte percentages converted to fixed point, so 50 becomes (50
		// << 14) / 100 = 8192. Columns 7 to 10 are 4-byte whole numbers shifted up, and columns 12
		// and 13 are single unsigned bytes, so each row uses 50 bytes.
		int idx = 0;
		byte[] raw = loadBytes(16);
		tuningTable = new int[126];
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 14; j++) {
				if (j <= 6 || j == 11) {
					tuningTable[i * 14 + j] = (readIntBE(raw, idx) << 14) / 100;
					idx += 4;
				} else if (j <= 10) {
					tuningTable[i * 14 + j] = readIntBE(raw, idx) << 14;
					idx += 4;
				} else {
					tuningTable[i * 14 + j] = raw[idx++] & 0xFF;
				}
			}
		}
		raw = null;
		// Rebuilding after the load also resets nodeCount to 0 and range 0.
		rebuildNodes();
	}

	/**
	 * Writes entry nodeCount and returns its index. Position and velocity are copied into the entry's
	 * own arrays, so callers may reuse a scratch array; null means zero. Nothing is bounds checked
	 * here, so callers test nodeCount against 58 or 60 first.
	 */
	private static final int addNode(final Body body, final int[] pos, final int[] vel, final int[] personality, final Object[] cameFrom) {
		final Object[] entry = levelData[nodeCount];
		entry[0] = body;
		if (entry[1] == null) {entry[1] = new int[2];}
		if (pos != null) {copyVector((int[]) entry[1], pos);} else {setVector((int[]) entry[1], 0, 0);}
		if (entry[2] == null) {entry[2] = new int[2];}
		if (vel != null) {copyVector((int[]) entry[2], vel);} else {setVector((int[]) entry[2], 0, 0);}
		entry[4] = personality;
		entry[3] = cameFrom;
		return nodeCount++;
	}

	/**
	 * Only the node index is recorded here; scoreAction fills the gain and multiplier slots.
	 */
	private static final int addAction(final int nodeRef) {
		actions[actionCount * 3 + 0] = nodeRef;
		return actionCount++;
	}

	/**
	 * Returns a node's gain and caches [gain, accumulated length, third value] in node[4]. It
	 * recurses along the predecessor chain until it reaches a root, whose node[4] is already the
	 * personality array, which ends the recursion.
	 */
	private static final int computeGain(final Object[] node) {
		if (node[4] != null) {return ((int[]) node[4])[0];}

		final int[] result = new int[4];
		// The result is stored before recursing, so the entry keeps gain info even when an early
		// return leaves the gain at zero.
		node[4] = result;

		final Object[] prev = (Object[]) node[3];
		result[0] = computeGain(prev);

		if (result[0] == 0) {
			result[0] = 0;
			return 0;
		}

		final int[] prevInfo = (int[]) prev[4];
		// Defaults to 1.0, so a predecessor with zero velocity, such as a root, adds no turn cost.
		int dotMul = 16384;
		int[] bounceCtx = null;
		int[] prevVel = null;

		final Body currentBody = (Body) node[0];
		final int[] currentVel = cloneVector((int[]) node[2]);
		final Body prevBody = (Body) prev[0];
		prevVel = cloneVector((int[]) prev[2]);

		result[1] = vectorLength(currentVel);
		result[2] = prevInfo[2];

		normalizeVector(currentVel);
		normalizeVector(prevVel);

		if (prevBody.kind == 8) {
			// After a type-8 body, the third value is divided by 0.5, which doubles it (1638
			// becomes 3276), and the gain is kept.
			result[2] = (int) (((long) prevInfo[2] << 28) / 8192L >> 14);
		} else if (prevBody.kind == 1) {

			if (prevVel[0] != 0 || prevVel[1] != 0) {
				// Both directions are normalized, so this is the cosine of the turn angle.
				dotMul = dotProduct(currentVel, prevVel);
			}

			// A turn of 90 degrees or more ends the route. Otherwise the third value is divided by
			// the cosine and the gain is multiplied by it, so a cosine of 8192 (60 degrees)
			// doubles the third value and halves the gain.
			if (dotMul <= 0) {
				result[0] = 0;
				return 0;
			} else {
				result[2] = (int) (((long) result[2] << 28) / dotMul >> 14);
				result[0] = (int) ((long) prevInfo[0] * dotMul >> 14);
			}
		}

		result[2] = Body.limit(result[2], result[1]);
		result[1] += prevInfo[1];

		// Once the third value passes 2.0, the node stays in the pool but scores zero.
		if (result[2] > 32768) {
			result[0] = 0;
		}

		node[4] = result;
		return result[0];
	}

	/**
	 * Takes the cached gain and rejects it below column 6. It then links consecutive bodies along
	 * the chain and applies penalties for a type-8 body, for total speed and for chain length.
	 * Finally it multiplies in a factor driven by ruleFlags.
	 */
	private final int scoreAction(final int slotIndex) {
		int node = slotIndex * 3;
		final Object[] slot = levelData[actions[node + 0]];
		// Starting from the predecessor's body makes the first link pair the action's node with
		// the node before it.
		Body lastBody = (Body) ((Object[]) slot[3])[0];
		Body currentBody = (Body) slot[0];

		actions[node + 1] = computeGain(slot);
		if (actions[node + 1] == 0) {
			actions[node + 2] = 0;
			return 0;
		} else if (actions[node + 1] < tuningTable[characters[bankIndex] * 14 + 6]) {
			actions[node + 2] = 0;
			return 0;
		}

		Object[] link = null;
		int bonus = 0;
		int steps = -1;
		int speedSum = 0;

		link = levelData[actions[node + 0]];
		collisionCount = 0;
		// Walks from the action node back to the root. At the end, steps is the number of links
		// (nodes minus one), and speedSum totals the velocity lengths.
		while (link != null) {
			speedSum += vectorLength((int[]) link[2]);
			steps++;
			currentBody = (Body) link[0];
			if (currentBody.kind == 8) {bonus = 1;}
			if (lastBody != null && currentBody != null) {
				// A body that is not type 1 is linked to the current anchor, and the anchor
				// carries over to the next node; a type-1 body becomes the new anchor.
				if (currentBody.kind != 1) {
					linkBodies(lastBody, currentBody);
					currentBody = lastBody;
				} else {
					linkBodies(currentBody, lastBody);
				}
			}
			lastBody = currentBody;
			link = (Object[]) link[3];
		}

		refreshFlags();

		actions[node + 2] = 16384;

		// Flag 8 gives ×4 and skips every other rule. Otherwise each set condition halves or
		// quarters 1.0: for example, ruleFlags 0x2042 give 4096, and 0x10 without 0x20 rejects the
		// action.
		if ((ruleFlags & 8) != 0) {
			actions[node + 2] <<= 2;
		} else {
			if ((ruleFlags & 0x40) != 0) {
				actions[node + 2] >>= 1;
			}

            // The multiplier halves when bit 0x2000 is clear, except in mode 2, where bit 0x20000
            // also prevents the halving.
            if ((ruleFlags & 0x2000) == 0 && playMode != 2) {
				actions[node + 2] >>= 1;
			} else if ((ruleFlags & 0x2000) == 0 && (ruleFlags & 0x20000) == 0 && playMode == 2) {
				actions[node + 2] >>= 1;

			}

			if ((ruleFlags & 0x40000) != 0 || (ruleFlags & 0x4000) != 0) {
				actions[node + 2] >>= 1;
			}
			if ((ruleFlags & 2) != 0) {
				actions[node + 2] >>= 1;
			}
			if ((ruleFlags & 0x20) != 0) {
				actions[node + 2] >>= 2;
			} else if ((ruleFlags & 0x10) != 0) {
				actions[node + 2] = 0;
				return 0;
			}
		}

		if (bonus != 0) {
			actions[node + 1] = (int) (actions[node + 1] * 8192L >> 14);
		}

		if (speedSum > 0) {
			// Scales the gain by 1 - speedSum / 28835840, so a speedSum of 14417920 gives the
			// factor 8192 and halves the gain.
			actions[node + 1] = (int) ((long) actions[node + 1] * (16384 - (int) (((long) speedSum << 28) / 28835840L >> 14)) >> 14);
		}

		if (steps > 1) {
			// 4398046511104 is 2 to the 42, so the factor is 16384 / (steps - 1). Three links
			// halve the gain, and two links leave it unchanged.
			actions[node + 1] = (int) ((long) actions[node + 1] * (int) (4398046511104L / (steps - 1 << 14) >> 14) >> 14);
		}

		int result = actions[node + 1];
		// Applies the multiplier slot; the result is zero whenever either the gain or the
		// multiplier is zero.
		for (int i = 2; i < 3; i++) {
			result = (int) (((long) result * actions[node + i]) >> 14);
		}
		return result;
	}

	/**
	 * Turns action slotIndex into the aim: startPoint gets a direction, lastSpeed gets a speed,
	 * and spinOffset and cueRaised are reset.
	 */
	private static final void prepareTarget(final int slotIndex) {
		final Object[] slot = levelData[actions[slotIndex * 3 + 0]];
		int[] pathData = (int[]) slot[4];

		// With bonusFlag set, the aim goes from the cue ball to the predecessor's body; a node
		// without a predecessor falls back to its own velocity.
		if (bonusFlag) {
			final Object[] prev = (Object[]) slot[3];
			if (prev != null) {
				Body prevBody = (Body) prev[0];
				setVector(startPoint, prevBody.x - cueBall.x, prevBody.y - cueBall.y);
			} else {
				copyVector(startPoint, (int[]) slot[2]);
			}
		} else {
			copyVector(startPoint, (int[]) slot[2]);
		}
		int range = tuningTable[characters[bankIndex] * 14 + 11];
		if (range != 0) {
			// The offset lies between 2 - range and range: for range 3, the modulus 5 yields 0 to
			// 4, giving offsets from -1 to 3.
			int removeCount = (random.nextInt() & 0xFFFFFF) % ((range << 1) - 1);
			removeCount = range - removeCount;
			rotateVector(startPoint, removeCount);
		}

		// pathData is the node's cached gain info, so its third value drives the speed.
		lastSpeed = jitterSpeed(pathData[2]);

		setVector(spinOffset, 0, 0);
		cueRaised = false;
	}

	/**
	 * Rolls Body.randomRoll for the sprite at its position and velocity, and counts 1016 or more
	 * out of 1024 as a pass. probing is set only while rolling.
	 */
	private static final boolean rollHit(final Body body) {
		body.physics.probing = 1;
		int roll;
		// A vertical speed above 27 << 16 is checked as two half steps. The second half is rolled
		// from the midpoint only if the first passes, and doubling the velocity back loses its
		// lowest bit.
		if (Math.abs(body.physics.velocity[1]) > 27 << 16) {
			setVector(body.physics.velocity, body.physics.velocity[0] >> 1, body.physics.velocity[1] >> 1);
			roll = Body.randomRoll(Body.rollSeed, 1024, false, true, false);
			if (roll >= 1016) {
				body.physics.setPosition(body.physics.x + body.physics.velocity[0], body.physics.y + body.physics.velocity[1]);
				roll = Body.randomRoll(Body.rollSeed, 1024, false, true, false);
				body.physics.setPosition(body.x, body.y);
			}
			setVector(body.physics.velocity, body.physics.velocity[0] << 1, body.physics.velocity[1] << 1);
		} else {
			roll = Body.randomRoll(Body.rollSeed, 1024, false, true, false);
		}
		body.physics.probing = 0;
		if (roll >= 1016) {return true;}
		return false;
	}

	// tries a route that bounces off each of the four field borders
	private final void expandRoute(final Body body, final Object[] startNode) {
		body.physics.x = body.x;
		body.physics.y = body.y;
		body.physics.velocity[0] = 0;
		body.physics.velocity[1] = 0;

		final int[] startPos = (int[]) startNode[1];
		// The field spans x from 299008 to 1601536 and y from -3076096 to -266240; a target
		// outside it gets no bounce routes.
		if (startPos[0] < 299008 || startPos[0] > 1601536 || startPos[1] < -3076096 || startPos[1] > -266240) {return;}

		int slotA;
		final int[] hit = new int[2];
		for (int side = 0; side < 4; side++) {
			// Each bounce adds two nodes, so the loop stops two entries short of the 60-entry
			// pool.
			if (nodeCount >= 58) {
				body.physics.velocity[0] = 0;
				body.physics.velocity[1] = 0;
				return;
			} else {
				body.physics.setPosition(body.x, body.y);
			}

			// Finds the bounce point by the mirror rule, splitting offA in the ratio of the body's
			// distance to the wall and the total distance. For example, a body 100000 from the
			// left wall and a target 300000 from it put the hit a quarter of the way along offA.
			switch (side) {
				case 0:
					int offA = startPos[1] - body.physics.y;
					int offB = 299008 - body.physics.x;
					int span = offB + 299008 - startPos[0];
					hit[0] = 299008;
					hit[1] = body.physics.y + (int) (((long) offA * (int) (((long) offB << 28) / span >> 14)) >> 14);
					break;
				case 1:
					offA = startPos[0] - body.physics.x;
					offB = -266240 - body.physics.y;
					span = offB - 266240 - startPos[1];
					hit[0] = body.physics.x + (int) (((long) offA * (int) (((long) offB << 28) / span >> 14)) >> 14);
					hit[1] = -266240;
					break;
				case 2:
					offA = startPos[1] - body.physics.y;
					offB = 1601536 - body.physics.x;
					span = offB + 1601536 - startPos[0];
					hit[0] = 1601536;
					hit[1] = body.physics.y + (int) (((long) offA * (int) (((long) offB << 28) / span >> 14)) >> 14);
					break;
				case 3:
					offA = startPos[0] - body.physics.x;
					offB = -3076096 - body.physics.y;
					span = offB + (-3076096 - startPos[1]);
					hit[0] = body.physics.x + (int) (((long) offA * (int) (((long) offB << 28) / span >> 14)) >> 14);
					hit[1] = -3076096;
					break;
			}

			// Hits in these bands of the side walls, and outside x 393216 to 1523712 on the top
			// and bottom walls, are not used.
			if ((side == 0 || side == 2) && (hit[1] > -393216 || hit[1] < -1556480 && hit[1] > -1835008 || hit[1] < -2998272)) {
				setVector(body.physics.velocity, 0, 0);
				continue;
			}
			if ((side == 1 || side == 3) && (hit[0] < 393216 || hit[0] > 1523712)) {
				setVector(body.physics.velocity, 0, 0);
				continue;
			}
			if (hit[0] < 299008 || hit[0] > 1601536 || hit[1] < -3076096 || hit[1] > -266240) {
				setVector(body.physics.velocity, 0, 0);
				continue;
			}

			// Both legs, body to wall and wall to target, must pass rollHit before any node is
			// added.
			setVector(body.physics.velocity, hit[0] - body.physics.x, hit[1] - body.physics.y);
			if (hit[0] <= 245760 || hit[0] >= 1654784 || hit[1] <= -3129344 || hit[1] >= -212992 || !rollHit(body)) {continue;}
			body.physics.setPosition(hit[0], hit[1]);
			setVector(body.physics.velocity, startPos[0] - hit[0], startPos[1] - hit[1]);
			if (!rollHit(body)) {continue;}
			body.physics.setPosition(hit[0], hit[1]);
			setVector(body.physics.velocity, startPos[0] - hit[0], startPos[1] - hit[1]);
			// The bounce node uses Body.bounceCushion, which processRange skips, so bounce nodes are
			// never extended.
			slotA = addNode(Body.bounceCushion, hit, body.physics.velocity, null, startNode);
			body.physics.setPosition(body.x, body.y);
			setVector(body.physics.velocity, hit[0] - body.physics.x, hit[1] - body.physics.y);

			final int slotB = addNode(body, null, body.physics.velocity, null, levelData[slotA]);
			// For the cue ball, the chain becomes an action; a zero score removes the action and
			// both nodes again.
			if (body == cueBall && actionCount < 8) {
				int adr = addAction(slotB);
				int actionScore = scoreAction(adr);
				if (actionScore == 0) {
					actionCount--;
					nodeCount -= 2;
				} else if (bestScore < actionScore) {
					bestScore = actionScore;
					bestSlot = adr;
				}
				continue;
			}

			// For any other body, the node's position becomes the body's position plus its
			// normalized direction scaled by -106496, and both nodes are dropped if that point is
			// outside the field.
			final int[] adr = (int[]) levelData[slotB][1];
			setVector(body.physics.velocity, hit[0] - body.physics.x, hit[1] - body.physics.y);
			body.physics.x = body.x;
			body.physics.y = body.y;
			copyVector(adr, body.physics.velocity);
			normalizeVector(adr);
			scaleVector(adr, -106496);
			setVector(adr, body.physics.x + adr[0], body.physics.y + adr[1]);

			if (adr[0] < 299008 || adr[0] > 1601536 || adr[1] < -3076096 || adr[1] > -266240) {
				nodeCount -= 2;
			}
		}

		body.physics.x = body.x;
		body.physics.y = body.y;
		setVector(body.physics.velocity, 0, 0);
	}

	/**
	 * Works like expandRoute, but for the direct line from the body to the node's position, and
	 * adds one node.
	 */
	private final void advanceSimple(final Body body, final Object[] startNode) {
		body.physics.x = body.x;
		body.physics.y = body.y;
		body.physics.velocity[0] = 0;
		body.physics.velocity[1] = 0;

		int slotA;
		final int[] startPos = (int[]) startNode[1];
		setVector(body.physics.velocity, startPos[0] - body.physics.x, startPos[1] - body.physics.y);
		if (rollHit(body)) {
			slotA = addNode(body, null, body.physics.velocity, null, startNode);

			if (body == cueBall) {
				final int adr = addAction(slotA);
				int actionScore = scoreAction(adr);
				if (actionScore == 0) {
					actionCount--;
					nodeCount--;
				} else if (bestScore < actionScore) {
					bestScore = actionScore;
					bestSlot = adr;
				}
			} else {
				final int[] adr = (int[]) levelData[slotA][1];
				adr[0] = body.physics.velocity[0];
				adr[1] = body.physics.velocity[1];
				normalizeVector(adr);
				scaleVector(adr, -106496);
				adr[0] = body.physics.x + adr[0];
				adr[1] = body.physics.y + adr[1];

				if (adr[0] < 299008 || adr[0] > 1601536 || adr[1] < -3076096 || adr[1] > -266240) {
					nodeCount--;
				}
			}
		}

		body.physics.velocity[0] = 0;
		body.physics.velocity[1] = 0;
	}

	/**
	 * Returns factor × column 2 plus column 5 × a random fraction in steps of 1/1024, capped at
	 * 1.0, with a negative sum becoming 819. With factor 1638, column 2 at 16384 and column 5 at
	 * 1638, the result lies between 1638 and 3274.
	 */
	private static final int jitterSpeed(final int factor) {
		int p = (int) (((long) factor * tuningTable[characters[bankIndex] * 14 + 2]) >> 14);
		int q = (int) (((long) tuningTable[characters[bankIndex] * 14 + 5]) * (((random.nextInt() & 1023) << 14) >> 10) >> 14);
		p += q;
		if (p < 0) {
			p = 819;
		} else if (p > 16384) {
			p = 16384;
		}
		return p;
	}

	/**
	 * Adds one root per body, all sharing one personality array. computeGain only reads that
	 * array, because roots return their cached gain of 16384 at once.
	 */
	private static final void rebuildNodes() {
		final int[] personality = new int[]{16384, 0, 1638, 16384};
		int lastEntity = 0;

		nodeCount = 0;

		Body body = Body.world;
		while (body != null) {
			lastEntity = addNode(body, body.position, null, personality, null);
			body = body.next;
		}
		nodeRanges[0][0] = 0;
		nodeRanges[0][1] = lastEntity;
	}

	/**
	 * Adds five roots for the body with index targetId: its position and points 52 * 1024 away on
	 * each side. Reusing pos works because addNode copies it. If no body matches, range 0 is [0,
	 * 0] and nodeCount stays 0.
	 */
	private static final void selectTarget(final int targetId) {
		final int[] personality = new int[]{16384, 0, 1638, 16384};
		int lastEntity = 0;

		nodeCount = 0;

		writeBody = Body.head;
		while (writeBody != null) {
			if (writeBody.number == targetId) {
				final int[] pos = newVector(writeBody.x, writeBody.y);

				lastEntity = addNode(writeBody, pos, null, personality, null);

				pos[0] = writeBody.x + 52 * 1024;
				pos[1] = writeBody.y;
				lastEntity = addNode(writeBody, pos, null, personality, null);

				pos[0] = writeBody.x - 52 * 1024;
				pos[1] = writeBody.y;
				lastEntity = addNode(writeBody, pos, null, personality, null);

				pos[0] = writeBody.x;
				pos[1] = writeBody.y + 52 * 1024;
				lastEntity = addNode(writeBody, pos, null, personality, null);

				pos[0] = writeBody.x;
				pos[1] = writeBody.y - 52 * 1024;
				lastEntity = addNode(writeBody, pos, null, personality, null);

				break;
			}
			writeBody = writeBody.next;
		}
		nodeRanges[0][0] = 0;
		nodeRanges[0][1] = lastEntity;
	}


	/**
	 * Extends each node of the range from the cue ball, skipping bounce nodes and type-1 bodies
	 * whose bit is clear in the bank's second mask word. It stops once the pool or the action list
	 * is full, and an empty range only advances the phase.
	 */
	private final void processRange(final int rangeIdx, final boolean expanded) {
		if (nodeRanges[rangeIdx][0] != 0) {
			for (int i = nodeRanges[rangeIdx][0]; i <= nodeRanges[rangeIdx][1]; i++) {
				if (nodeCount >= 60 || actionCount >= 8) {break;}
				final Object[] slot = levelData[i];
				final Body body = (Body) slot[0];

				if (body.kind == 1) {
					if ((playerMasks[(bankIndex << 2) + 1] & 1 << body.number) == 0) {continue;}
				}

				if (slot[0] == Body.bounceCushion) {continue;}
				if (expanded) {
					expandRoute(cueBall, slot);
				} else {
					advanceSimple(cueBall, slot);
				}
			}
		}
		searchPhase++;
		rangeOffset = 0;
	}

	/**
	 * Handles one node of range newRangeIdx per call, with rangeOffset as the offset. Each eligible
	 * body is extended toward that node, and the new nodes fill range oldRangeIdx, whose start is
	 * recorded on the first call.
	 */
	private final void dispatchQueue(final int oldRangeIdx, final int newRangeIdx, final boolean expanded) {
		if (rangeOffset == 0) {
			nodeRanges[oldRangeIdx][0] = nodeCount;
		}

		final int item = rangeOffset + nodeRanges[newRangeIdx][0];
		// Range 0 is exempt from the empty test because its first node sits at index 0.
		if (nodeRanges[newRangeIdx][0] != 0 || newRangeIdx == 0) {
			int propagated = 1;
			final Object[] slot = levelData[item];
			writeBody = Body.head;

			while (writeBody != null) {
				// Body k in the list gets bit k, starting at bit 1.
				propagated <<= 1;
				int currentIndex = writeBody.number;
				// Skips frozen bodies, bodies already marked in excludedBodies, the node's own body and,
				// when seeding from roots, body index 0, unless forceUpdate is set.
				if ((writeBody.removed
						|| (propagated & excludedBodies) != 0
				|| (writeBody == slot[0])
				|| (newRangeIdx == 0 && currentIndex == 0))
				&& !forceUpdate) {
					writeBody = writeBody.next;
					continue;
				}

				switch (playMode) {
					case 0:
					case 1:
						Body body = (Body) slot[0];
						if (body.kind == 1) {
							int ballNumber = body.number;
							// Setting the bit in excludedBodies rules the body out for every remaining node
							// of this sweep, not only this one.
							if (currentIndex == 0 && (playerMasks[(bankIndex << 2) + 1] & 1 << ballNumber) != 0) {
								excludedBodies |= propagated;
								writeBody = writeBody.next;
								continue;
							}
						}
						if (newRangeIdx == 0 && (playerMasks[(bankIndex << 2) + 0] & 1 << (currentIndex)) == 0) {
							excludedBodies |= propagated;
							writeBody = writeBody.next;
							continue;
						}
						break;
					case 2:
						body = (Body) slot[0];
						if (body.kind == 1) {
							int ballNumber = body.number;
							// In mode 2, body index 0 only extends type-1 nodes whose index equals
							// targetBall.
							if (currentIndex == 0 && ballNumber != targetBall) {
								writeBody = writeBody.next;
								continue;
							}
						}
						break;
				}

				if (nodeCount >= 60 || actionCount >= 8) {
					break;
				}

				if (expanded) {
					expandRoute(writeBody, slot);
				} else {
					advanceSimple(writeBody, slot);
				}
				writeBody = writeBody.next;
			}
		}

		// After the last node, the new range is closed: it becomes [0, 0] if no node was added and
		// otherwise ends at nodeCount - 1. excludedBodies is cleared for the next sweep.
		if (item >= nodeRanges[newRangeIdx][1]) {
			if (nodeRanges[oldRangeIdx][0] == nodeCount) {
				nodeRanges[oldRangeIdx][0] = 0;
				nodeRanges[oldRangeIdx][1] = 0;
			} else {
				nodeRanges[oldRangeIdx][1] = nodeCount - 1;
			}
			searchPhase++;
			rangeOffset = 0;
			excludedBodies = 0;
		} else {
			rangeOffset++;
		}
	}

	// runs up to budget steps of the route search, advancing through its phases
	private final void runPhases(int budget) {
		// The phases run roots to range 1 (straight, then bounced), roots to range 2, range 1 to
		// range 3, and range 1 to range 4; phases that need bankShots or comboShots are skipped when
		// those are false.
		int steps = 0;
		while (steps < budget) {
			int stepped = 0;
			switch (searchPhase) {
				case 0:
					dispatchQueue(1, 0, false);
					stepped++;
					break;
				case 1:
					processRange(1, false);
					stepped++;
					break;
				case 2:
					if (bankShots) {
						processRange(1, true);
						stepped++;
					}
					break;
				case 3:
					if (bankShots) {
						dispatchQueue(2, 0, true);
						stepped++;
					}
					break;
				case 4:
					if (bankShots) {
						processRange(2, false);
						stepped++;
					}
					break;
				case 5:
					if (comboShots) {
						dispatchQueue(3, 1, false);
						stepped++;
					}
					break;
				case 6:
					if (comboShots) {
						processRange(3, false);
						stepped++;
					}
					break;
				case 7:
					if (comboShots && bankShots) {
						processRange(3, true);
						stepped++;
					}
					break;
				case 8:
					if (comboShots && bankShots) {
						dispatchQueue(4, 1, true);
						stepped++;
					}
					break;
				case 9:
					if (comboShots && bankShots) {
						processRange(4, false);
						stepped++;
					}
					break;
			}
			steps += stepped;
			// Passing phase 9 ends the call and moves phase on once more, after which each call
			// only increments phase and returns.
			if (searchPhase > 9) {
				steps = budget;
				searchPhase++;
			}
			// A skipped phase uses none of the budget, so the loop moves straight on.
			if (stepped == 0) {
				searchPhase++;
			}
		}
	}

	/**
	 * Places the cue ball at the body of entry levelCount in range 1 and steps it along the entry's
	 * reversed direction, 212992 per step, until Body.stepBody returns false. levelCount becomes
	 * -1 when range 1 is empty or used up.
	 */
	private static final void walkPath() {
		Object[] slot;
		Body body;
		int[] path = null;

		int idx = nodeRanges[1][0];
		if (idx == 0) {levelCount = -1;return;}

		// In mode 2, only entries whose body index equals targetBall are replayed.
		if (playMode == 2) {
			if ((idx + levelCount) > nodeRanges[1][1]) {
				levelCount = -1;
			}
			slot = levelData[idx + levelCount];
			body = (Body) slot[0];
			if (body == null || body.number != targetBall || levelCount == -1) {return;}
		} else {
			if ((idx + levelCount) > nodeRanges[1][1]) {
				levelCount = -1;
				return;
			}
			slot = levelData[idx + levelCount];
			body = (Body) slot[0];
		}

		path = cloneVector((int[]) slot[2]);
		normalizeVector(path);
		scaleVector(path, -212992);

		cueBall.setPosition(body.x, body.y);
		while (path != null) {
			if (levelCount == -1) {break;}

			cueBall.x += path[0];
			cueBall.y += path[1];

			// leaving the field moves on to the next entry
			if (-cueBall.y <= 266240 || -cueBall.y >= 3076096 || cueBall.x <= 299008 || cueBall.x >= 1601536) {
				levelCount++;
				path = null;
				walkPath();
			}

			if (!Body.stepBody(cueBall)) {break;}
		}
		path = null;
		return;
	}

/*
 * Runs one part of the game canvas: a round state machine, on-demand creation and placement of
 * interface sprites chosen by numeric id, and saving and loading of three save slots and a
 * five-row score table as byte records. transition is called with a state id, a phase and a ready
 * flag, and records the current state in aiStates[aiTop]. To switch states it runs the
 * old state's phase 2, stores the new id, then runs the new state's phase 0. Almost all data is
 * static and shared: careerSlots and slotNames per slot, rankingScores and rankingNames for scores, and
 * tuningTable rows of 14 ints picked by characters[bankIndex]. Slot n is stored as record 1+n and
 * scores as record 4.
 */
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
            // The old state's phase 2 runs before aiStates is overwritten, so that state's exit
            // work sees its own id. The state becomes 1 only when canMove and inPlay are both
            // true, and -1 otherwise.
            transition(this.aiStates[this.aiTop], 2, false);
            this.aiStates[this.aiTop] = 1;
            transition(1, 0, false);
            return;
          }
          transition(this.aiStates[this.aiTop], 2, false);
          this.aiStates[this.aiTop] = -1;
          transition(-1, 0, false);
          return;
        }
        return;
      }
      if (phase == 0) {
        if (!canMove) {
          // When movement is not allowed, lastSpeed is chosen at random between the row's fields 3
          // and 4, each first turned into hundredths by *100>>14. For example, 8192 and 16384 give
          // 50 and 100. If randomBelow(50) returned 20, lastSpeed = 16384*70/100 = 11468.
          setVector(startPoint, 0, 16384);
          lastSpeed = 16384 * 
            (randomBelow((tuningTable[characters[bankIndex] * 14 + 4] * 100 >> 14) - (tuningTable[characters[bankIndex] * 14 + 3] * 100 >> 14)) + (tuningTable[characters[bankIndex] * 14 + 3] * 100 >> 14)) / 100;
        } else if (!inPlay) {
          // Before play starts, mode 1 puts the cue ball at a jittered position; other modes take it
          // from fields 9 and 10 of the level row.
          if (playMode == 1) {
            int[] point = newVector(0, 0);
            randomStartPosition(point);
            cueBall.setPosition(point[0], point[1]);
            point = null;
          } else {
            cueBall.x = tuningTable[characters[bankIndex] * 14 + 9];
            cueBall.y = tuningTable[characters[bankIndex] * 14 + 10];
          }
          // The start point is the vector from the cue ball to the fixed point (950272, -917504),
          // and the speed comes from field 1 of the level row.
          int[] point = newVector(950272 - cueBall.x, -917504 - cueBall.y);
          setVector(startPoint, point[0], point[1]);
          lastSpeed = jitterSpeed(tuningTable[characters[bankIndex] * 14 + 1]);
          point = null;
        } else if (inPlay && bonusFlag && playMode == 1 && completed) {
          int[] point = newVector(0, 0);
          randomStartPosition(point);
          cueBall.setPosition(point[0], point[1]);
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
        runPhases(2);
        // A board opened on the previous update is closed first, so it stays open for at most one
        // update.
        if (active) {
          active = false;
          boardSprite.locked = false;
          hFlag = false;
        }
        if (ready) {
          // heldKeys & ~prevKeys keeps only the bits pressed this frame. For example,
          // previous 0b0100 and now 0b0110 give 0b0010, which then must match clipValues[1].
          // pauseRequested opens the board the same way and is cleared when used.
          if ((heldKeys & ~prevKeys & clipValues[1]) != 0 || pauseRequested) {
            pauseRequested = false;
            active = true;
            boardSprite.locked = true;
            boardSprite.removeFromLayer();
            hFlag = true;
            pushScreen(26);
            return;
          }
          // In a bonus round outside mode 1, searchPhase reaching 2 (not 10) or any other limit ends
          // the attempt. It goes to state 5 only when levelCount is not 0 and either is -1 or
          // bestScore reached 8192. Otherwise walkPath runs and levelCount counts up unless it
          // is -1.
          if (playMode != 1 && bonusFlag) {
            if (searchPhase >= 2 || bestScore >= 8192 || nodeCount >= 60 || actionCount >= 8) {
              if ((levelCount == -1 || bestScore >= 8192) && levelCount != 0) {
                abortFrame = false;
                // The move to state 5 here stores the id without running state 1's phase 2, which
                // does nothing in the switch anyway.
                this.aiStates[this.aiTop] = 5;
                transition(5, 0, false);
                return;
              }
              walkPath();
              if (levelCount != -1) {
                levelCount++;
                processRange(1, false);
              }
            }
          } else if (searchPhase > 9 || bestScore >= 8192 || nodeCount >= 60 || actionCount >= 8) {
            abortFrame = false;
            this.aiStates[this.aiTop] = 5;
            transition(5, 0, false);
            return;
          }
        }
        return;
      }
      if (phase == 0) {
        abortFrame = true;
        startValue = 0;
        // gameMode decides which sides come from level row fields 12 and 13. Mode 1 always enables
        // the secondary side, mode 2 the primary side, and any other mode reads both from the row.
        if (gameMode == 1) {
          bankShots = tuningTable[characters[bankIndex] * 14 + 12] != 0;
          comboShots = true;
        } else if (gameMode == 2) {
          bankShots = true;
          comboShots = tuningTable[characters[bankIndex] * 14 + 13] != 0;
        } else {
          bankShots = tuningTable[characters[bankIndex] * 14 + 12] != 0;
          comboShots = tuningTable[characters[bankIndex] * 14 + 13] != 0;
        }
        actionCount = 0;
        // New items are numbered from one past the end of range 0. activeState and yieldCount
        // start from the same index.
        nodeCount = nodeRanges[0][1] + 1;
        activeState = nodeCount;
        searchPhase = 0;
        rangeOffset = 0;
        bestSlot = -1;
        bestScore = 0;
        for (int range = 1; range < 5; range++) {
          nodeRanges[range][0] = 0;
          nodeRanges[range][1] = 0;
        }
        // The body list is rebuilt before writeBody takes its head, so the walk in later states
        // starts from current bodies.
        Body.rebuildList();
        writeBody = Body.head;
        yieldCount = nodeCount;
        return;
      }
      return;
    case 3: 
      if (phase == 1) {
        processRange(1, false);
        if (ready) {
          this.aiStates[this.aiTop] = 5;
          transition(5, 0, false);
          return;
        }
        return;
      }
      if (phase == 0) {
        startValue = 1;
        actionCount = 0;
        // Range 1 opens at the first free item index. Each body simulated below may move nodeCount
        // past it.
        nodeCount = nodeRanges[0][1] + 1;
        nodeRanges[1][0] = nodeCount;
        Body.rebuildList();
        writeBody = Body.head;
        if (bonusFlag) {
          cueBall.x = 950272;
          cueBall.y = -2408448;
        }
        // For each active body whose type bit is set in word 0 of this bank's playerMasks, a target is
        // built. The body-to-cue-ball difference is normalised, scaled by -106496 so it points back
        // toward the cue ball, and added to the body's position. That target is then passed to
        // addNode.
        while (writeBody != null) {
          if (!writeBody.removed) {
            int type = writeBody.number;
            // playerMasks keeps four words per bank. For example, bankIndex 1 and type 3 test playerMasks[4] &
            // 8.
            if ((playerMasks[(bankIndex << 2) + 0] & 1 << type) != 0) {
              int[] offset = newVector(writeBody.x - cueBall.x, writeBody.y - cueBall.y);
              normalizeVector(offset);
              scaleVector(offset, -106496);
              offset[0] = writeBody.x + offset[0];
              offset[1] = writeBody.y + offset[1];
              int[] params = { 16384, 0, 3276, 16384 };
              activeState = addNode(writeBody, offset, null, params, null);
            }
          }
          writeBody = writeBody.next;
        }
        // If nodeCount never moved, range 1 is reset to [0, 0]. Otherwise it closes at the last used
        // index: nodeCount going from 5 to 8 gives [5, 7].
        if (nodeRanges[1][0] == nodeCount) {
          nodeRanges[1][0] = 0;
          nodeRanges[1][1] = 0;
        } else {
          nodeRanges[1][1] = nodeCount - 1;
        }
        bestScore = 0;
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
          // on and state 1 is entered again. In mode 2 targetBall is applied first, and
          // forceUpdate is set unless that key is 9.
          if (eventCode < 0 && gameMode < 3 && startValue == 1) {
            if (playMode == 2) {
              selectTarget(targetBall);
              forceUpdate = targetBall != 9;
            }
            gameMode++;
            transition(this.aiStates[this.aiTop], 2, false);
            this.aiStates[this.aiTop] = 1;
            transition(1, 0, false);
            return;
          }
          // With no slot in a later phase, the first time through a mode 1 bonus play the cue ball
          // is jittered, completed is set and state 1 restarts. Because completed is now set, the
          // next miss goes on to state 3.
          if (eventCode < 0 && startValue != 1) {
            if (playMode == 1 && !completed && inPlay && bonusFlag && playMode == 1) {
              completed = true;
              int[] point = newVector(0, 0);
              randomStartPosition(point);
              cueBall.setPosition(point[0], point[1]);
              point = null;
              refreshScene();
              transition(this.aiStates[this.aiTop], 2, false);
              this.aiStates[this.aiTop] = 1;
              transition(1, 0, false);
              return;
            }
            forceUpdate = false;
            this.aiStates[this.aiTop] = 3;
            transition(3, 0, false);
            return;
          }
          // A miss after gameOver marks the round aborted and leaves to -1. Any chosen slot goes
          // to state 6.
          if (gameOver && eventCode < 0) {
            aborted = true;
            transition(this.aiStates[this.aiTop], 2, false);
            this.aiStates[this.aiTop] = -1;
            transition(-1, 0, false);
            return;
          }
          this.aiStates[this.aiTop] = 6;
          transition(6, 0, false);
          return;
        }
        return;
      }
      return;
    case 6: 
      if (phase == 1) {
        if (ready) {
          transition(this.aiStates[this.aiTop], 2, false);
          this.aiStates[this.aiTop] = -1;
          transition(-1, 0, false);
          return;
        }
        return;
      }
      if (phase == 0) {
        // With no slot, the start point aims at the first active body whose type bit matches word
        // 1 of the bank's playerMasks in mode 2, or word 0 otherwise. The break leaves writeBody on
        // that body, and speed is fixed at 12288.
        if (eventCode < 0) {
          writeBody = Body.head;
          while (writeBody != null) {
            if (!writeBody.removed) {
              int type = writeBody.number;
              if (playMode == 2 ? (playerMasks[(bankIndex << 2) + 1] & 1 << type) != 0
                  : (playerMasks[(bankIndex << 2) + 0] & 1 << type) != 0) {
                int[] offset = newVector(writeBody.x - cueBall.x, writeBody.y - cueBall.y);
                setVector(startPoint, offset[0], offset[1]);
                break;
              }
            }
            writeBody = writeBody.next;
          }
          lastSpeed = 12288;
          return;
        }
        prepareTarget(eventCode);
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
      if (cueStick == null) {
        cueStick = new Body(512, new Sprite());
      }
      cueStick.number = 24;
      cueStick.sprite.setState(24, 0, 0, -99, 0, 0, 3, 1, false);
      break;
    case 27: 
      actionButtons = new Sprite[2];
      for (int button = 0; button < 2; button++) {
        actionButtons[button] = new Sprite();
        actionButtons[button].setState(27, 0, 0, 0, 0, 0, 1, 1, false);
      }
      break;
    case 35: 
      resetMetrics();
      setMetrics(-1, 3, 12, 11);
      break;
    case 41: 
      if (cursorButton == null) {
        cursorButton = new Sprite();
      }
      cursorButton.setState(41, 0, 0, -99, -99, -99, 5, 2, true);
      break;
    case 43: 
      if (spinPanel == null) {
        spinPanel = new Sprite();
      }
      spinPanel.setState(43, 6, 74, 0, -99, -99, -99, 2, true);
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
      // Ids 46 to 54 map to portraitSprites 0 to 8, filling all nine entries.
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
        int height = readIntBE(packedData, offset + 4);
        int width = readIntBE(packedData, offset + 0);
        byte style = packedData[offset + 8];
        if (scrollUpArrow == null) {
          scrollUpArrow = new Sprite(width, height, defaultLink, defaultFlags, false, style);
        }
        scrollUpArrow.setAnim(0);
        scrollUpArrow.layer = 2;
        scrollUpArrow.order = 2;
        if (scrollDownArrow == null) {
          scrollDownArrow = new Sprite(width, height, defaultLink, defaultFlags, false, style);
        }
        scrollDownArrow.setAnim(1);
        scrollDownArrow.layer = 2;
        scrollDownArrow.order = 2;
        break;
      }
    case 59: 
      {
        int offset = 531;
        int height = readIntBE(packedData, offset + 4);
        int width = readIntBE(packedData, offset + 0);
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
      // With tableX at 60, the buttons sit at x 6 and x 217, on row 186.
      navButtons[0].setPosition(tableX - 60 + 6, 186);
      navButtons[1].setPosition(tableX + 157, 186);
      break;
    case 63: 
      {
        int offset = 567;
        int height = readIntBE(packedData, offset + 4);
        int width = readIntBE(packedData, offset + 0);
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
        int height = readIntBE(packedData, offset + 4);
        int width = readIntBE(packedData, offset + 0);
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
        int height = readIntBE(packedData, offset + 4);
        int width = readIntBE(packedData, offset + 0);
        byte style = packedData[offset + 8];
        if (dialogNode == null) {
          dialogNode = new Body(512, new Sprite(width, height, defaultLink, defaultFlags, false, style));
        }
        dialogNode.number = 66;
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
        int height = readIntBE(packedData, offset + 4);
        int width = readIntBE(packedData, offset + 0);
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
      aimOverlay = new Sprite();
      aimOverlay.setState(83, 0, 0, -99, -99, -99, 0, 0, false);
      aimOverlay.setLooping(true);
      break;
    case 85: 
      resetMenuState();
      rebuildMenu();
      break;
    case 86: 
      {
        // Resource 16 is marked and loaded before loadTuning and unmarked after it;
        // updateResources(-1) follows each change so it takes effect.
        requestResource(16);
        updateResources(-1);
        loadTuning();
        releaseResource(16);
        updateResources(-1);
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
    int height = readIntBE(packedData, offset + 4);
    int width = readIntBE(packedData, offset + 0);
    byte style = packedData[offset + 8];
    if (portraitSprites[slot] == null) {
      portraitSprites[slot] = new Sprite(width, height, defaultLink, defaultFlags, false, style);
    }
    portraitSprites[slot].setState(46, 0, 0, -99, -99, -99, 1, 1, true);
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
    Sprite.drawOrb(graphics, 3, left, top, width);
    Sprite.drawOrb(graphics, 0, menuShift - 24, top, width);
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

  // Reads the four little-endian bytes writeInt32LE wrote at offset.
  private static int readInt32LE(byte[] bytes, int offset)
  {
    return (bytes[offset] & 0xFF) + ((bytes[offset + 1] & 0xFF) << 8) + ((bytes[offset + 2] & 0xFF) << 16) + ((bytes[offset + 3] & 0xFF) << 24);
  }
  
  /**
   * Writes seven ints (28 bytes) and then, for each text entry, a length byte followed by one byte
   * per char, as record 1+slot. loadSlot reads the same layout back.
   */
  private void saveSlot(int slot)
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    for (int field = 0; field < 7; field++) {
      writeInt32LE(stream, careerSlots[slot][field]);
    }
    for (int entry = 0; entry < 1; entry++) {
      // The length is cast to byte, so text must stay at or below 127 chars. A longer one gives a
      // negative length and the char array cannot be made.
      byte length = (byte)slotNames[slot][entry].length();
      char[] chars = new char[length];
      slotNames[slot][entry].getChars(0, length, chars, 0);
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
    slotNames[slot][entry].delete(0, slotNames[slot][entry].length());
  }
  
  private static final boolean isEmptySlot(int slot)
  {
    return careerSlots[slot][0] == 0;
  }
  
  private static final boolean isTextSlot(int slot)
  {
    return careerSlots[slot][0] == 3;
  }
  
  private static final boolean isErrorSlot(int slot)
  {
    return careerSlots[slot][0] == 4;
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
      careerSlots[slot][field] = (bytes[offset] & 0xFF) + ((bytes[offset + 1] & 0xFF) << 8) + ((bytes[offset + 2] & 0xFF) << 16) + ((bytes[offset + 3] & 0xFF) << 24);
      offset += 4;
    }
    for (int entry = 0; entry < 1; entry++) {
      byte length = bytes[offset++];
      clearEntryText(slot, entry);
      for (int i = 0; i < length; i++) {
        slotNames[slot][entry].append((char)bytes[offset++]);
      }
    }
    return true;
  }
  
  private static final void selectSlot(int slot)
  {
    // currentSlot is set first because bonusForRank and the label line below read it.
    // nameLabels[bankIndex] must already exist.
    currentSlot = slot;
    selectIcon(careerSlots[slot][1]);
    playMode = careerSlots[slot][2];
    chosenMode = careerSlots[slot][2];
    setItemLabel(nameLabels[bankIndex], slotNames[currentSlot][0].toString());
  }
  
  /**
   * Clears status, progress and text but leaves fields 1 and 2, the level and mode, as they were.
   */
  private final void resetSlot(int slot)
  {
    careerSlots[slot][0] = 0;
    careerSlots[slot][3] = 150;
    careerSlots[slot][4] = 0;
    careerSlots[slot][5] = 3;
    careerSlots[slot][6] = 0;
    for (int entry = 0; entry < 1; entry++) {
      clearEntryText(slot, entry);
    }
  }
  
  private static final void applyBonus(int slot, int kind)
  {
    switch (kind) {
    case 1: 
      {
        // The rank row is field 4 halved: 5 gives row 2. Kind 1 adds nbValue, column 2 of that
        // row and the four tallies[1] values.
        int rank = careerSlots[slot][4] >> 1;
        careerSlots[slot][3] += nbValue;
        careerSlots[slot][3] += rankTable[rank][2];
        for (int i = 0; i < 4; i++) {
          careerSlots[slot][3] += tallies[1][i];
        }
        break;
      }
    case 4: 
      if (bonusEnabled == 1) {
        // The amount comes from bonusForRank, which uses currentSlot's rank, while the bit is
        // set from this slot's rank. Both agree when slot is the current entry.
        int rank = careerSlots[slot][4] >> 1;
        careerSlots[slot][3] += bonusForRank(triesLeft);
        careerSlots[slot][6] |= 1 << rank;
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
    int rank = careerSlots[currentSlot][4] >> 1;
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
      writeInt32LE(stream, rankingScores[row][1]);
      writeInt32LE(stream, rankingScores[row][2]);
      stream.write(rankingScores[row][0]);
      byte[] nameBytes = rankingNames[row].getBytes();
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
    // Loads only once: after rankingScores exists, later calls return at once, even if record 4
    // changes.
    if (rankingScores != null) {
      return;
    }
    rankingNames = new String[5];
    rankingScores = new int[5][3];
    if (!hasRecord(4)) {
      loadDefaultScores();
      return;
    }
    int offset = 0;
    byte[] bytes = loadRecord(4);
    for (int row = 0; row < 5; row++) {
      rankingScores[row][1] = (bytes[offset] & 0xFF) + ((bytes[offset + 1] & 0xFF) << 8) + ((bytes[offset + 2] & 0xFF) << 16) + ((bytes[offset + 3] & 0xFF) << 24);
      offset += 4;
      rankingScores[row][2] = (bytes[offset] & 0xFF) + ((bytes[offset + 1] & 0xFF) << 8) + ((bytes[offset + 2] & 0xFF) << 16) + ((bytes[offset + 3] & 0xFF) << 24);
      offset += 4;
      rankingScores[row][0] = bytes[offset++];
      byte length = bytes[offset++];
      rankingNames[row] = "";
      for (int i = 0; i < length; i++) {
        // Each byte is appended as a char, so the name is rebuilt one byte per character.
        rankingNames[row] = new StringBuffer().append(rankingNames[row]).append((char)bytes[offset++]).
          toString();
      }
    }
  }

  /**
   * Reads 10 bytes per row from resource 30: a name id int, field 1 as an int, then fields 0 and 2
   * as single bytes. This differs from the record 4 layout. rankingNames and rankingScores must
   * already be allocated, as loadNames does.
   */
  private final void loadDefaultScores()
  {
    requestResource(30);
    updateResources(-1);
    byte[] data = loadBytes(30);
    int offset = 0;
    for (int row = 0; row < 5; row++) {
      int nameId = readIntBE(data, offset);
      offset += 4;
      rankingNames[row] = stringAt(nameId);
      rankingScores[row][1] = readIntBE(data, offset);
      offset += 4;
      rankingScores[row][0] = data[offset++];
      rankingScores[row][2] = data[offset++];
    }
    releaseResource(30);
  }

/*
 * Keeps the game's shared state in static fields and provides the pieces that use it: inserting a
 * result into a five-row ranking, saving a settings record, aiming and launching bodies in 14-bit
 * fixed point, stepping a cursor through nearby bodies by angle, and drawing the three save slots,
 * the scrolling ranking list and a colour-pulsing board frame. Aiming code shares startPoint (the
 * aim vector), spinOffset (an offset capped at 147456) and the balls bodies. Drawing code reads
 * careerSlots per slot and rankingScores/rankingNames per ranking row. buildPlayerOrder must run before
 * cycleCursor, because it fills orderedPlayers and playerCount, and it resets cursor so the
 * cursor search starts again.
 */
    private final static byte RECORD_SETTINGS = (byte) 6;

    private final boolean insertScoreEntry() {
        int i, j;

        // The ranking is sorted by descending score. The scan stops at the first row whose score
        // is not greater than the new one, so a tied score goes above the older entry.
        loadNames();
        for (i = 0; i < 5 && careerSlots[currentSlot][3] < rankingScores[i][1]; i++) {
        }
        if (i >= 5) {
            yIndex = -1;
            return false;
        }
        // Shifts rows i..3 down one place, which drops row 4. Names are moved as references, while
        // the numbers are copied element by element so no two rows share an array.
        for (j = 4; j > i; j--) {
            rankingNames[j] = rankingNames[j - 1];
            rankingScores[j][1] = rankingScores[j - 1][1];
            rankingScores[j][0] = rankingScores[j - 1][0];
            rankingScores[j][2] = rankingScores[j - 1][2];
        }
        // Game number plus region factor, in sixteenths, as a percentage: with [4] = 6 the game is
        // 3, and with a factor of 1 this gives 4*100/16 = 25.
        int percent = ((careerSlots[currentSlot][4] >> 1) + bitCount(careerSlots[currentSlot][6])) * 100 / 16;
        rankingNames[i] = slotNames[currentSlot][0].toString();
        rankingScores[i][1] = careerSlots[currentSlot][3];
        rankingScores[i][0] = characters[0];
        rankingScores[i][2] = percent;
        saveScores();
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
        writeInt32LE(os, dcValue);
        writeInt32LE(os, 0);
        writeInt32LE(os, fMask);
        writeInt32LE(os, jMask);
        writeInt32LE(os, bankPalettes[0]);
        writeInt32LE(os, 0);
        byte[] buf = os.toByteArray();
        saveRecord(RECORD_SETTINGS, buf, buf.length);
    }

    // Reads back what saveState wrote; without a settings record the defaults stay.
    private final void loadState() {
        if (!hasRecord(RECORD_SETTINGS)) {
            return;
        }
        byte[] buf = loadRecord(RECORD_SETTINGS);
        canPlay = (buf[0] & 1) != 0;
        tutorialFlag = (buf[0] & 2) != 0;
        dcValue = readInt32LE(buf, 1);
        fMask = readInt32LE(buf, 9);
        jMask = readInt32LE(buf, 13);
        bankPalettes[0] = readInt32LE(buf, 17);
    }

    private static final void scatterLayers() {
        Body b;

        // Walks the body list from cueBall until it reaches index 15. Each body gets a separate y
        // push and then an x push.
        for (b = cueBall; b != null && b.number <= 15; b = b.next) {
            // nextInt() & 0x28 gives 0, 8, 32 or 40. Moved up 14 bits, multiplied by 163 and
            // shifted back, these become 0, 1304, 5216 or 6520, so pushes never go negative.
            b.applyVelocity(0, (int) (163L * ((random.nextInt() & 0x28) << 14) >> 14));
            b.applyVelocity((int) (163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
        }
    }

    private static final void reassignPalettes() {
        Body b;

        for (b = cueBall; b != null && b.number <= 15; b = b.next) {
            // Bodies up to index 8 always get animation 2; the rest get a random one from 2 to 5.
            b.sprite.setAnim(b.number <= 8 ? 2 : (random.nextInt() & 3) + 2);
        }
    }

    // Launches the body along the aim direction; values use 14 fraction bits
    static final void applyImpulse(PhysicsBody body, boolean full) {
        // 16384 is 1.0, full power.
        int power = full ? 16384 : lastSpeed;
        int[] offset = spinOffset;
        normalizeVector(startPoint);
        copyVector(body.direction, startPoint);
        // 4505600 is 275 << 14, so speed is power * 275: 4505600 at full power.
        body.speed = (int) (power * 4505600L >> 14);
        // A lift shot needs cueRaised, an offset no longer than 262144 (16.0) and at least 0.75
        // power.
        if (cueRaised && vectorLength(offset) <= 262144 && power >= 12288) {
            // At full power: 1500 * (16384 - 12288) >> 14 = 375, with a liftStep of 125.
            int lift = 1500 * ((power - 12288) * 1) >> 14;
            body.lift = lift;
            body.liftStep = lift / 3;
            levelComplete = true;
        } else {
            // Dividing by 147456 (9 << 14) turns each offset part into a fraction of the cap:
            // offset[1] = -147456 gives forward = 16384. Because addSpin caps the length,
            // both results stay within ±16384.
            int forward = (int) (((long) -offset[1] << 28) / 147456L >> 14);
            int side = (int) (((long) offset[0] << 28) / 147456L >> 14);
            copyVector(body.velocity, startPoint);
            // 3407872 is 208 << 14.
            scaleVector(body.velocity, (int) (forward * 3407872L >> 14));
            if (cueRaised) {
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

    private static final void rotateAim(int angle) {
        // Setting cursor to -1 makes the next cycleCursor call find its place by angle
        // instead of stepping from the old choice.
        rotateVector(startPoint, angle);
        cursor = -1;
        updateAimTarget();
    }

    private static final void updateAimTarget() {
        int dmin;
        Body b;

        // Does nothing unless a target body is set. cueBall.target is launched at full power before
        // pathLength is measured.
        if (activeIndex > 0) {
            b = balls[activeIndex];
            applyImpulse(cueBall.physics, true);
            dmin = Integer.MAX_VALUE;
            dmin = Body.pathLength(dmin, balls[0].physics, b);
            // pathLength gives back something below Integer.MAX_VALUE only when it found a path,
            // and only then is the aim changed.
            isNearest = (dmin < Integer.MAX_VALUE);
            if (isNearest) {
                // Target mode 2 aims at body 3 instead of the target itself.
                b = (layoutType == 2) ? balls[3] : b;
                setVector(startPoint, b.x - cueBall.x, b.y - cueBall.y);
            }
        }
    }

    private static final void cycleCursor(int dir) {
        Body b;
        int len;

        // Needs buildPlayerOrder to have found at least one body; with none, the aim stays
        // unchanged.
        if (playerCount <= 0) {
            return;
        }
        if (cursor < 0) {
            // With no current choice, finds the first sorted entry whose angle is not below the
            // aim's angle. With angles {10, 50, 90} and aim 60 this stops at 2. Then dir = +1
            // gives 2 (angle 90) and dir = -1 gives 1 (angle 50).
            len = fixedAtan2(startPoint[1], startPoint[0]);
            cursor = -1;
            while (++cursor < playerCount && len > orderedPlayers[cursor][0]);
            cursor += dir;
            if (dir > 0) {
                cursor--;
            }
        } else {
            cursor += dir;
        }
        // Wraps around both ways: -1 becomes the last entry and playerCount becomes 0.
        cursor = (cursor + playerCount) % playerCount;

        b = balls[orderedPlayers[cursor][1]];
        setVector(startPoint, b.x - cueBall.x, b.y - cueBall.y);
        if (activeIndex > 0) {
            // Shows whether the newly chosen body is the current target (body 3 in target mode 2).
            isNearest = balls[(layoutType == 2) ? 3 : activeIndex].number == orderedPlayers[cursor][1];
        }
    }

    // Collects the selectable bodies and sorts them by angle from the cue ball
    private static final void buildPlayerOrder() {
        Body b;
        int len;

        playerCount = 0;
        cursor = -1;
        for (int i = 0; i < 16; i++) {
            b = balls[i];
            // Leaves out inactive bodies, the cue ball and bodies whose bit is clear in the second
            // mask of the group chosen by bankIndex.
            if (b.removed || b == cueBall || (playerMasks[(bankIndex << 2) + 1] & (1 << b.number)) == 0) {
                continue;
            }
            len = fixedAtan2(b.y - cueBall.y, b.x - cueBall.x);
            orderedPlayers[playerCount][1] = i;
            orderedPlayers[playerCount][0] = len;
            playerCount++;
        }
        int min;
        int[] tmp;
        // Selection sort by ascending angle. It swaps whole row references, so each angle stays
        // paired with its body index.
        for (int i = 0; i < playerCount; i++) {
            min = i;
            for (int j = i + 1; j < playerCount; j++) {
                if (orderedPlayers[j][0] < orderedPlayers[min][0]) {
                    min = j;
                }
            }
            tmp = orderedPlayers[i];
            orderedPlayers[i] = orderedPlayers[min];
            orderedPlayers[min] = tmp;
        }

    }

    private static final void addSpin(int x, int y) {
        int h;

        spinOffset[0] += x;
        spinOffset[1] += y;
        h = vectorLength(spinOffset);
        // Scales a vector that is too long back onto the 147456 circle: a length of 294912 is
        // halved.
        if (h > 147456) {
            scaleVector(spinOffset, 147456);
            divideVector(spinOffset, h);
        }
        // Marks spinPanel so it is drawn again with the new offset.
        spinPanel.dirty = true;
    }

    private static final void resetRound() {
        byte count;

        collisionCount = 0;
        stageLimit = 131072;
        if (!inPlay) {
            setVector(startPoint, 0, 16384);
        }
        // Rotating by 0 keeps the aim but resets the cursor and aims again at any target.
        rotateAim(0);
        setVector(spinOffset, 0, 0);
        cueRaised = false;
        lastSpeed = 0;
        subTickCounter = 0;
        fadingIn = true;
        count = 0;
        byte ball = 0;
        // In modes 0 and 1, counts active bodies 1..15 in the first mask group and stops once it
        // finds two. targetBall gets that body's slot only when exactly one was found, and 0
        // otherwise.
        if (canMove && (playMode == 0 || playMode == 1)) {
            for (int i = 1; i < 16; i++) {
                if (count > 1) {
                    break;
                }
                if (balls[i].removed) {
                } else if ((playerMasks[(bankIndex << 2) + 0] & (1 << balls[i].number)) == 0) {
                } else {
                    count++;
                    ball = (byte) i;
                }
            }
            if (count == 1) {
                targetBall = ball;
            } else {
                targetBall = 0;
            }
        }
    }

    // Pressed this frame, or held long enough to repeat
    private static final boolean hasKeyEvent(int keyCode) {
        // A key counts if it went down this frame, or if it is still held more than 300 ms after
        // lastKeyTime.
        return (heldKeys & ~prevKeys & keyCode) != 0 || ((heldKeys & keyCode) != 0 && (lastKeyTime + 300L) < lastFrameTime);
    }

    private static final boolean isButtonShown(int index) {
        return GameCanvas2.buttonShown[index];
    }

    private final void setButtonLabels(int left, int right) {
        // A label of -1 removes the button. buttons[0] is right-aligned to end 4 px before the
        // 176-px edge; buttons[1] sits at x = 2. Both are placed at y = 210.
        if (left != -1) {
            buttonShown[0] = true;
            setItemLabel(buttons[0], stringAt(left));
            buttons[0].x = 174 - measureWidth(stringAt(left)) - 2;
            buttons[0].y = 210;
            buttons[0].nextAnim = 0;
            buttons[0].addToLayer();
        } else {
            clearButton(0);
        }

        if (right != -1) {
            buttonShown[1] = true;
            setItemLabel(buttons[1], stringAt(right));
            buttons[1].x = 2;
            buttons[1].y = 210;
            buttons[1].nextAnim = 0;
            buttons[1].addToLayer();
        } else {
            clearButton(1);
        }
    }

    private final void clearButton(int index) {
        if (isButtonShown(index)) {
            buttons[index].removeFromLayer();
            GameCanvas2.buttonShown[index] = false;
        }
    }

    private static final void drawEntryList(Graphics g) {

        int active = 0;
        for (int i = 0; i < 3; i++) {
            if (careerSlots[i][0] == 0 || careerSlots[i][0] == 1) {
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

    private static final void drawPlayerFrame(Graphics g, int slot, boolean erase, boolean current) {
        g.setColor(0);
        if (current) {
            // The red pulse fades from 255 down to 15 in steps of 16, over a 16-frame cycle.
            g.setColor(scaleColor(0 | (255 << 16), 255 - ((frameCounter & 15) << 4)));
        }
        int dx = 3 + ((soundOn) ? 6 : 0);
        g.setClip(0, 0, 176, 220);
        if (!erase) {
            // Slots are 59 px apart starting at y = 15, so slot 2 starts at 133. The erase flag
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
        int suit = (careerSlots[slot][4] & 1) != 0 ? 1 : 0;
        int game = careerSlots[slot][4] >> 1;
        int foe = (game + bitCount(careerSlots[slot][6])) * 100 / 16;
        int rival = game;
        // Skips the slot's own sprite index: game 2 with [1] = 1 gives rival 3.
        if (game >= careerSlots[slot][1]) {
            rival++;
        }

        // Slot title
        switch (careerSlots[slot][0]) {
            // States 0 and 1 draw only their panel and return. States 2 to 4, and unknown states,
            // go on to draw the details below.
            case 0:
                fillRoundedPanel(g, sx, sy, 156, 59, 0, 0xFFFFFF);
                drawCentered(g, replaceIntToken(stringAt(58), slot + 1), sx + 78, sy + 24, 0);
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
                    drawRichText(g, new StringBuffer().append(stringAt(131126 + rival)).append("'s challenge").toString(), sx + 49, sy + 31, 0);
                } else {
                    drawRichText(g, new StringBuffer().append("Game #").append(game + 1).append(": ").append(stringAt(131126 + rival)).toString(), sx + 49, sy + 31, 0);
                }
                break;
            case 3:
                fillRoundedPanel(g, sx, sy, 156, 59, 0, 0x7F7F7F);
                drawRichText(g, stringAt(59), sx + 49, sy + 31, 0);
                break;
            case 4:
                fillRoundedPanel(g, sx, sy, 156, 59, 0, 0x7F7F7F);
                drawRichText(g, stringAt(60), sx + 49, sy + 31, 0);
                break;
            default:
                break;
        }

        // Slot detail
        portraitSprites[careerSlots[slot][1]].setFlag(false, (byte) 1);
        // drawingActive is true only while the slot's sprite draws into the 44x52 portrait box.
        drawingActive = true;
        g.setClip(sx + 3, sy + 3, 44, 52);
        portraitSprites[careerSlots[slot][1]].drawParts(0, sx + 3, sy + 3 + 52, g);
        drawingActive = false;
        g.setColor(0x333399);
        g.setClip(sx + 3, sy + 3, 44, 52);
        g.drawRect(sx + 3, sy + 3, 43, 51);

        drawRichText(g, slotNames[slot][0].toString(), sx + 49, sy + 5, 0);
        drawRichText(g, stringAt(15 + careerSlots[slot][2]), sx + 49, sy + 18, 0);
        drawRichText(g, replaceIntToken(stringAt(131136), careerSlots[slot][3]), sx + 49, sy + 44, 0);
        drawRichText(g, foe + "%", sx + 123, sy + 44, 0);

        // Side column holding vertical text.
        fillRoundedPanel(g, sx + 156, sy + 0, 15, 59, 0, 0xFFFFFF);
        drawPlainText(g, stringAt(57), sx + 156 + 3, sy + 5, 0);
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
            if (i >= slotNames[slot][0].length() || (i == selectedChoice && (frameCounter & 7) == 0)) {
                continue;
            }
            drawCentered(g, "" + slotNames[slot][0].charAt(i), sx + 4, sy + 5, 0);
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
        g.setColor(((frameCounter & 1) != 0) ? 0x333399 : (255 << 16));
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
            setRepaint(true);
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
                h = scaleColor(0 | (255 << 16), 255 - ((frameCounter & 15) << 4));
                backGraphics.setColor(h);
                backGraphics.setClip(1, y, 176, 89);
                backGraphics.drawRect(1, y, 173, 88);
                first = true;
            }
        }
        // When anything was drawn, paints the background again over the 17-px strip from y = 203
        // to y = 220, through clipRect, while useClipRect is set.
        if (first) {
            useClipRect = true;
            clipRect[0] = 0;
            clipRect[1] = 203;
            clipRect[2] = 176;
            clipRect[3] = 17;
            setRepaint(true);
            useClipRect = false;
        }
    }

    private final void drawCarouselItem(Graphics g, int x, int y, int w, int h, int slot) {
        // Text lines are (h - 4) / 4 apart, which is 21 px for an 88-px row.
        int ln = (h - 4) / 4;
        Sprite blk;
        String s;

        // Only the low 16 bits of column 0 choose the sprite.
        portraitSprites[rankingScores[slot][0] & 0xFFFF].setFlag(false, (byte) 1);
        blk = portraitSprites[rankingScores[slot][0] & 0xFFFF];
        x += 10;
        y += h - 4;
        blk.drawParts(0, x, y, g);
        s = replaceIntToken(new StringBuffer().append(stringAt(121).trim()).append(" ").toString(), rankingScores[slot][2]);
        x += 50;
        // Text starts above the sprite's base line, raised by a byte read from asset entry 35, and
        // each later line is drawn ln pixels higher.
        y -= FontTable.cache[35].cellSizes[2] & 0xFF;
        Launcher.canvas.drawRichText(g, s, x, y, 0);

        Launcher.canvas.drawRichText(g, new StringBuffer().append(stringAt(119).trim()).append(" ").append(replaceIntToken(stringAt(131136), rankingScores[slot][1])).toString(), x, y -= ln, 0);
        Launcher.canvas.drawRichText(g, new StringBuffer().append(stringAt(55).trim()).append(" ").append(rankingNames[slot]).toString(), x, y -= ln, 0);
        Launcher.canvas.drawRichText(g, new StringBuffer().append(stringAt(120).trim()).append(" ").append(stringAt(122 + slot)).toString(), x, y -= ln, 0);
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
        if (careerSlots[currentSlot][3] < thresholdScore) {
            sy -= 20;
            sx += 12;
        }
        fillPanel(g, 0, sx, 176, sy, 0);
        drawAllSegments(g, stringAt(131080), 88, sx + 5, 0);
        int id = careerSlots[currentSlot][4] >> 1;
        // The lines below are drawn only when the score reaches the first value in rankTable for
        // this game.
        if (careerSlots[currentSlot][3] < rankTable[id][0]) {
            return;
        }
        drawAllSegments(g, new StringBuffer().append(stringAt(131081)).append(replaceIntToken(stringAt(131136), rankTable[id][0])).toString(), 88, sx + 38, 0);
        drawAllSegments(g, new StringBuffer().append(stringAt(131082)).append(replaceIntToken(stringAt(131136), rankTable[id][1])).toString(), 88, sx + 50, 0);
        drawAllSegments(g, new StringBuffer().append(stringAt(131083)).append(replaceIntToken(stringAt(131136), careerSlots[currentSlot][3])).toString(), 88, sx + 74, 0);
    }

    private static final void addPotBonus(int count) {
        // The step size depends on potBonus before adding: 450 plus a count of 2 adds 50, giving
        // 500.
        if (potBonus < 100) {
            potBonus += count * 10;
        } else if (potBonus < 500) {
            potBonus += count * 25;
        } else if (potBonus < 1000) {
            potBonus += count * 50;
        } else {
            potBonus += count * 100;
        }
    }

    private final void drawBoardFrame() {
        int top;

        if (playMode == 1) {
            if (behindHeadString) {
                top = 147 + tableY;
                backGraphics.setClip(15 + tableX, top, 86, 191 - top + 1);
                backGraphics.drawLine(43 + tableX, top, 73 + tableX, top);
                backGraphics.drawArc(43 + tableX, top - 13, 30, 30, 180, 360);
            } else {
                top = (212992 >> 14) + tableY;
                backGraphics.setClip(15 + tableX, top, 86, (3129344 >> 14) + tableY - top + 1);
                backGraphics.drawRect(15 + tableX, top, 85, (3129344 >> 14) + tableY - top);
            }
        } else {
            // Outside mode 1, the rectangle's bottom stays at 191 and its top is 147 or 13, moved
            // down by tableY.
            top = (behindHeadString) ? 147 : 13;
            backGraphics.setClip(15 + tableX, top + tableY, 86, 191 - top + 1);
            backGraphics.drawRect(15 + tableX, top + tableY, 85, 191 - top);
        }
    }

    private final void stepColor() {
        int[] oldRGB = new int[3], newRGB = new int[3];
        // Once colorNow has reached colorTarget, the target switches between colorA and colorB.
        if (colorTarget == colorNow) {
            colorTarget = (colorTarget == colorA) ? colorB : colorA;
        } else {
            oldRGB[0] = (colorTarget & 0xFF0000) >> 16;
            oldRGB[1] = (colorTarget & 0x00FF00) >> 8;
            oldRGB[2] = colorTarget & 0x0000FF;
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

/*
 * Draws a game screen's board panel and backgrounds into a shared back buffer, and builds menus
 * and message boxes from a fixed pool of label sprites. refreshState looks at the screen id on top
 * of screenStack to decide what to redraw into backGraphics. setMenu builds a menu by calling
 * layoutPanel first, to size and place layoutBar, and then layoutLabels, layoutRegion or
 * setLabelRange, which read layoutBar's position. advanceChoice moves the selection from key
 * deltas, and clearLabels returns the labels to the pool. A four-slot ring of queued texts feeds
 * addLabel's scrollable message box. Almost all state is static and shared between these methods.
 */
    /**
     * Draws a straight line and then a full 30x30 circle whose bounding box starts at (arcX,
     * arcY), both in one colour.
     */
    private static final void drawMarker(Graphics graphics, int x1, int y1,
                                         int x2, int y2, int arcX, int arcY, int color) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawArc(arcX, arcY, 30, 30, 180, 360);
    }

    /**
     * Draws a 116x204 panel whose left edge is tableX. Only a quarter image is supplied; the
     * other three quarters are drawn from it with MIDP transforms. Transform 2 mirrors it
     * horizontally, 1 flips it vertically and 3 rotates it 180 degrees. Each copy sits 58 pixels
     * (half of 116) to the right of the first, or lower on the panel, or both.
     */
    private static final void drawPanel(Graphics graphics, Image panelImage) {
        graphics.setClip(tableX, tableY, 101 + tableX + 15, 220 + tableY);

        // Corner markers
        graphics.setColor(7345408);
        // Each corner of the 116x204 panel gets its own 4x4 square in a fixed colour. The offsets
        // 116 - 4 and 204 - 4 place the squares flush inside the far edges.
        graphics.fillRect(tableX, tableY, 4, 4);

        graphics.setColor(8932246);
        graphics.fillRect(tableX + 116 - 4, tableY, 4, 4);

        graphics.setColor(10166528);
        graphics.fillRect(tableX, tableY + 204 - 4, 4, 4);

        graphics.setColor(3539840);
        graphics.fillRect(tableX + 116 - 4, tableY + 204 - 4, 4, 4);

        // One quarter image mirrored into the four quadrants
        graphics.drawImage(panelImage, tableX, tableY, 4 | 16);
        graphics.drawRegion(panelImage, 0, 0, panelImage.getWidth(),
                panelImage.getHeight(), 2, tableX + 58, tableY, 4 | 16);
        graphics.drawRegion(panelImage, 0, 0, panelImage.getWidth(),
                panelImage.getHeight(), 1, tableX, 110,
                4 | 16);
        graphics.drawRegion(panelImage, 0, 0, panelImage.getWidth(),
                panelImage.getHeight(), 3, tableX + 58, 110,
                4 | 16);

        graphics.drawImage(getImage(107), tableX + 25, 110 + tableY - 16, 4 | 16);

        int markerY = 147 + tableY;
        // The clip starts at markerY, so the circle drawn from markerY - 13 loses its upper part
        // and only the line and the lower arc show. The clip extends down to y = 191.
        graphics.setClip(15 + tableX, markerY, 86, 191 - markerY + 1);

        drawMarker(graphics, 15 + tableX, markerY, 101 + tableX,
                markerY, 43 + tableX, markerY - 13, 12381900);

        // The clip is widened again before the centre marks are drawn, because otherwise they
        // would be cut off by the marker band's clip.
        graphics.setClip(tableX, 0, 101 + tableX + 15, 220);

        drawCrosshair(graphics, 58 + tableX, 90);
        drawCrosshair(graphics, 58 + tableX, 123);
    }

    /**
     * Redraws the header and then the whole panel into the back buffer, using the shared
     * background quarter image.
     */
    private final void drawBoard() {
        Sprite.drawBackdrop();
        drawPanel(backGraphics, background);
    }

    /**
     * Draws image 60 onto both the given Graphics and backGraphics. When refreshState passes
     * backGraphics, the image is therefore drawn there twice. Scan lines go only onto the given
     * Graphics.
     */
    private final void drawBackground(Graphics graphics) {
        graphics.drawImage(getImage(60), 0, 0, 4 | 16);
        graphics.setColor(4350852);
        backGraphics.drawImage(getImage(60), 0, 0, 4 | 16);

        // On screen 66 the lines cover only y = 60..158. Elsewhere they cover 0..219, every second
        // row (for example 0, 2, 4, ...).
        int startY = screenStack[stackTop] == 66 ? 60 : 0;
        int endY = screenStack[stackTop] == 66 ? 159 : 220;

        // Scan lines over the background
        for (int y = startY; y < endY; y += 2) {
            graphics.drawLine(0, y, 176, y);
        }
    }

    /**
     * Sets the flag and repaints at once. refreshState clears repaintNeeded whenever it redraws,
     * so a true flag is used up by this call for the screens that check it.
     */
    private final void setRepaint(boolean flag) {
        repaintNeeded = flag;
        refreshState();
    }

    /**
     * Repaints the back buffer according to the screen id on top of screenStack. clipDirty becomes
     * true only when a full redraw happened in this call, and it starts each call as false.
     */
    private final void refreshState() {
        clipDirty = false;

        switch (screenStack[stackTop]) {
            case 52:
            case 32:
            case 34:
            case 73:
            case 66:
            case 53:
            case 67:
            case 68:
            case 33:
            case 69:
            case 64:
                // For this group nothing is drawn unless a repaint was requested. When it is, the
                // clip is either the stored clipRect (x, y, w, h) or the whole 176x220 screen.
                if (repaintNeeded) {
                    clipDirty = true;
                    repaintNeeded = false;
                    if (useClipRect)
                        backGraphics.setClip(clipRect[0], clipRect[1], clipRect[2],
                                clipRect[3]);
                    else
                        backGraphics.setClip(0, 0, 176, 220);
                    drawBackground(backGraphics);
                }
                break;
            case 70:
            case 38:
            case 28:
            case 29:
            case 36:
                // Screen 38 gets the plain background unless both bonusEnabled and lastState are 5.
                // The other screens in this group show the board, unless this is the bottom of the
                // stack, the screen below is 53, or hasBackground is set.
                if (bonusEnabled != 5
                        && screenStack[stackTop] == 38
                        && lastState != 5) {
                    clipDirty = true;
                    repaintNeeded = false;
                    backGraphics.setClip(0, 0, 176, 220);
                    drawBackground(backGraphics);
                } else if (stackTop == 0
                        || (screenStack[stackTop - 1] == 53 && (bonusEnabled == 1 || bonusEnabled == 2))
                        || hasBackground || screenStack[stackTop - 1] == 53) {
                    clipDirty = true;
                    repaintNeeded = false;
                    backGraphics.setClip(0, 0, 176, 220);
                    drawBackground(backGraphics);
                } else {
                    clipDirty = true;
                    repaintNeeded = false;
                    drawBoard();
                }
                break;
            case 74:
            case 37:
                // Screens 74 and 37 always redraw image 60, even without a pending repaint, with
                // no scan lines. clipDirty stays false for them.
                repaintNeeded = false;
                if (useClipRect)
                    backGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                else
                    backGraphics.setClip(0, 0, 176, 220);
                backGraphics.drawImage(getImage(60), 0, 0, 4 | 16);
                break;
            default:
                if (repaintNeeded) {
                    clipDirty = true;
                    repaintNeeded = false;
                    drawBoard();
                }
                break;
        }
    }

    /**
     * Fills a band from y = 64 to y = 155 in 10-pixel columns across the 176-pixel width, which
     * gives 18 columns at x = 0..170. Each column draws the tile's top half normally. It then
     * draws the bottom half rotated 180 degrees (transform 3) 46 pixels lower, with the clip
     * confined to that column cell.
     */
    private static final void drawGrid(Graphics graphics) {
        Image tileImage = getImage(67);

        for (int x = 0; x < 176; x += 10) {
            graphics.setClip(x, 64, 10, 46);
            graphics.drawImage(tileImage, x, 64, 0x14);
            graphics.setClip(x, 64 + 46, 10, 46);
            graphics.drawRegion(tileImage, 0, 0, 10, 46, 3, x, 64 + 46, 0x14);
        }
    }

    /**
     * Draws a framed black box of 162x71 at the given origin. A picture is centred on the box, and
     * a 5-pixel dot plus the cursor sprite are offset from the centre by spinOffset. The title and
     * status texts are drawn on top.
     */
    static final void drawInfoPanel(Graphics graphics, int originX,
                                    int originY) {
        graphics.setClip(originX, originY, 163, 72);
        drawFrameBorder(graphics, originX, originY, 162, 71);

        graphics.setColor(0);
        graphics.setClip(originX + 2, originY + 2, 159, 68);
        // The fill is larger than the box, but the inner clip set just before limits it to 159x68
        // inside the frame.
        graphics.fillRect(originX + 2, originY + 2, 162, 71);

        int centerX = 81 + originX;
        int centerY = 36 + originY;
        graphics.drawImage(getImage(spriteIndices[0]), centerX, centerY,
                Graphics.HCENTER | Graphics.VCENTER);
        drawMarker(graphics, centerX, centerY);

        // spinOffset holds fixed-point values with 14 fraction bits. Shifting right by 14 gives
        // whole pixels; for example 32768 >> 14 = 2.
        int indicatorOffsetX = spinOffset[0] >> 0xE;
        int indicatorOffsetY = spinOffset[1] >> 0xE;

        graphics.setColor(31886);
        graphics.fillArc(centerX - 2 + indicatorOffsetX, centerY - 2 + indicatorOffsetY,
                5, 5, 0, 360);

        cursorItem.setAnim(cueRaised ? 1 : 0);
        // drawingActive stays true only while cursorItem draws its parts, and it is reset straight
        // after.
        drawingActive = true;

        // The frame table entry is a byte, so & 0xff reads it as 0..255. Index 0 of each animation
        // row is skipped, and frames start at index 1.
        int frameId = FontTable.cache[cursorItem.kind].frames[cursorItem.anim][1 + cursorItem.frame] & 0xff;
        cursorItem.drawParts(frameId, centerX + indicatorOffsetX, centerY + indicatorOffsetY, graphics);

        drawingActive = false;

        drawRichText(graphics, stringAt(131113), 25 + originX, 10 + originY, 0x00);
        // The status text id depends on cueRaised, the same flag that chose the cursor's
        // animation above.
        drawRichText(graphics, stringAt(cueRaised ? 131115 : 131114),
                103 + originX, 10 + originY, 0x00);
        drawCentered(graphics, stringAt(131116), 87, 59 + originY, 0x00);
    }

    /**
     * Walks the singly linked Body list from headerBody and puts every body that is not done onto
     * its layer. Kind-0 sprites are given order 1 first.
     */
    private static final void runTasks() {
        for (Body body = headerBody; body != null; body = body.next) {
            if (body.removed) {
                continue;
            }
            if (body.sprite.kind == 0) {
                body.sprite.order = 1;
            }

            body.sprite.addToLayer();
        }
    }

    /**
     * Removes every body's sprite from its layer, including bodies marked done, which runTasks
     * skipped.
     */
    private static final void releaseResources() {
        for (Body body = headerBody; body != null; body = body.next) {
            body.sprite.removeFromLayer();
        }
    }

    // Takes a free label sprite from the pool; a free one has kind -1.
    private static final Sprite allocItem(String label) {
        for (int i = 0; i < 40; i++) {
            if (items[i].kind == -1) {
                labels[i] = label;
                items[i].kind = -2;
                items[i].anim = i;
                items[i].nextAnim = 0;

                return items[i];
            }
        }

        return items[40];
    }

    /**
     * Replaces the text of an already allocated sprite through its pool index. A null sprite is
     * ignored.
     */
    private static final void setItemLabel(Sprite sprite, String label) {
        if (sprite != null) {
            labels[sprite.anim] = label;
        }
    }

    /**
     * Returns a sprite to the pool: it is taken off its layer, its text is dropped, and kind -1
     * marks it free for allocItem.
     */
    private static final void releaseItem(Sprite sprite) {
        sprite.removeFromLayer();

        labels[sprite.anim] = null;
        sprite.kind = -1;
        sprite.nextAnim = 0;
        sprite.frame = 0;
    }

    /**
     * Hides the message box's scroll buttons and background and gives messageLabel back to the
     * pool. The messageLabel field still points at that pooled sprite afterwards.
     */
    private static final void hideButtons() {
        scrollUpArrow.removeFromLayer();
        scrollDownArrow.removeFromLayer();

        releaseItem(messageLabel);
        infoBox.removeFromLayer();
    }

    /**
     * Builds the message box text by filling %a and %p in the template and wrapping it at width
     * 120. The box shows four lines, and the lower scroll button appears only when there are more
     * than four.
     */
    private final void addLabel(String template, int labelY) {
        String[] args = new String[2];

        // bankIndex picks which of the two playerNames names fills %a. When bonusEnabled is 1, the
        // current entry's text takes the place of the label on the bankIndex 0 side.
        if (bankIndex == 0) {
            args[0] = (bonusEnabled == 1 ? slotNames[currentSlot][0].toString() : playerNames[bankIndex]);
            args[1] = playerNames[1 - bankIndex];
        } else {
            args[0] = playerNames[bankIndex];
            args[1] = (bonusEnabled == 1 ? slotNames[currentSlot][0].toString() : playerNames[1 - bankIndex]);
        }

        String text = wrapText(
                replaceTokens(template, placeholders, args), 30 + 90);

        messageLabel = allocItem(text);

        messageLabel.kind = 79;
        messageLabel.nextAnim = 0;
        messageLabel.layer = 2;
        messageLabel.order = 1;
        messageLabel.locked = true;

        // slotCount is the number of wrapped lines. scrollForward and scrollBack compare nextAnim,
        // the first visible line, against it.
        slotCount = countSegments(text);
        messageLabel.addToLayer();

        infoBox.frame = 130;
        infoBox.anim = 60;
        infoBox.looping = false;
        infoBox.locked = true;
        infoBox.addToLayer();

        if (slotCount > 4) {
            scrollDownArrow.addToLayer();
        }

        // commandIndex is the ring slot being shown. Its type decides how the box is drawn.
        if (commandIndex >= 0) {
            switch (commandTypes[commandIndex]) {
                case 0: {
                    messageLabel.frame = 0;
                    infoBox.looping = true;
                    // For type 0 the box height is min(lines, 4) times (cellSizes byte 2 + 6), plus 6.
                    // For example, 3 lines with a cellSizes value of 10 gives 3 * 16 + 6 = 54.
                    infoBox.anim = ((slotCount < 4) ? slotCount : 4)
                            * ((FontTable.cache[35].cellSizes[2] & 0xff) + 6) + 6;
                }
                break;

                default:
                    messageLabel.frame = 1;
            }
        }
    }

    private static final void queueText(int stringId, int infoType) {
        enqueueText(stringAt(stringId), infoType);
    }

    // Four-slot ring buffer of pending messages
    private static final void enqueueText(String text, int infoType) {
        commands[commandHead] = text;
        commandTypes[commandHead] = infoType;

        if (++commandHead >= 4) {
            commandHead = 0;
        }
    }

    /**
     * Returns the index of the oldest pending entry and moves commandTail past it, wrapping at 4.
     * It returns -1 when the queue is empty.
     */
    private static final int nextSlot() {
        if (isQueueEmpty()) {
            return -1;
        }

        int i = commandTail;

        if (++commandTail >= 4) {
            commandTail = 0;
        }

        return i;
    }

    private static final boolean isQueueEmpty() {
        return commandHead == commandTail;
    }

    /**
     * Drops every pending entry by making the head equal to the tail, which is the empty
     * condition.
     */
    private static final void syncQueue() {
        commandHead = commandTail;
    }

    /**
     * Scrolls the message box down by one page of 4 lines while lines remain below it. For
     * example, with slotCount 10, nextAnim goes 0 to 4, which shows the up button, and then 4 to
     * 8, which is at least 6 and so hides the down button and stays.
     */
    private static final void scrollForward() {
        if (messageLabel.nextAnim < slotCount - 4) {
            messageLabel.nextAnim += 4;

            if (messageLabel.nextAnim == 4) {
                scrollUpArrow.addToLayer();
            }

            if (messageLabel.nextAnim >= slotCount - 4) {
                scrollDownArrow.removeFromLayer();
            }
        }

        redrawScroll();
    }

    /**
     * Scrolls back by one page of 4 lines. At 0 the up button is hidden, and the down button is
     * shown again once more than four lines remain below.
     */
    private static final void scrollBack() {
        if (messageLabel.nextAnim > 0) {
            messageLabel.nextAnim -= 4;

            if (messageLabel.nextAnim == 0) {
                scrollUpArrow.removeFromLayer();
            }

            if (messageLabel.nextAnim <= slotCount - 4) {
                scrollDownArrow.addToLayer();
            }
        }

        redrawScroll();
    }

    /**
     * Sizes and places layoutBar, the menu background. Its height is 12 + rows * 14 + 12, plus
     * (title lines + 1) * 6 for a title. For example, 4 rows with a 2-line title gives 98, plus 14
     * in menuState 0, for 112. Centred on y = 105, that puts its top at 105 - 56 = 49.
     */
    private static final void layoutPanel(
            Graphics graphics,
            int contentRows,
            int titleRes,
            boolean hasTitle,
            boolean useScroller,
            boolean enableHighlighter) {

        int highlightHeight = 0;
        int titleTextWidth;
        int panelHeight = 12;
        int contentHeight = contentRows * 14;
        int contentPadding = 12;

        int y = panelHeight + contentHeight + contentPadding;

        if (hasTitle) {
            // The title text id is the last id of the run, titleRes + rows - 1. This matches
            // layoutLabels, which treats the last entry as the title.
            String title = wrapText(stringAt(titleRes + contentRows - 1), 30 + 100);
            titleTextWidth = countSegments(title);
            y += (titleTextWidth + 1) * 6;
        }

        layoutBar.x = 0;

        if (menuState == 3) {
            layoutBar.x = 25;
        } else if (menuState == 0) {
            if (menuId == 43) {
                y += 7;
            } else {
                y += 14;
            }

            if (menuId == 30 || menuId == 31 || menuId == 41 || menuId == 42) {
                y += 14;
            }
        }

        if (!enableHighlighter) {
            layoutBar.y = 50;
        } else {
            layoutBar.y = 105 - (y >> 1);
        }

        // layoutBar keeps its width in frame (176, the full screen width) and its height in anim.
        layoutBar.frame = 176;
        layoutBar.anim = y;
        layoutBar.looping = false;
        layoutBar.layer = 2;
        layoutBar.addToLayer();
    }

    private static final void layoutRegion(
            int lineCount,
            int firstTextId,
            boolean monospaced,
            boolean dynamicWrap,
            int offsetY) {
        layoutLabels(lineCount, firstTextId, monospaced,
                dynamicWrap, offsetY, false);
    }

    /**
     * Allocates elementCount label sprites from the pool and stacks them 14 pixels apart.
     * layoutPanel must already have set layoutBar, because the first row's position is taken from
     * it unless baseY is given.
     */
    private static final void layoutLabels(
            int elementCount,
            int startIndex,
            boolean increment,
            boolean append,
            int baseY,
            boolean centeredDraw) {

        int paddingTop = 12;
        int lineHeight = 14;
        int highlightWidth = 6;

        int maxLineWidth = 0;

        // The widest line is measured over all but the last text, because the last one is the
        // title. The list is then centred around x = 88, half the screen width, less layoutBar.x.
        for (int i = 0; i < (elementCount - 1); i++) {
            int lineLength = measureWidth(
                    stringAt(startIndex + i));

            if (lineLength > maxLineWidth) {
                maxLineWidth = lineLength;
            }
        }

        int startX = 88 - layoutBar.x - (maxLineWidth >> 1);

        int currentY;

        if (baseY == -1) {
            if (increment) {
                // With a title, the list starts 20 pixels lower to leave room for it. For example,
                // layoutBar.y 49 puts the first row at 49 + 12 + 20 = 81.
                currentY = layoutBar.y + paddingTop + 20;
            } else {
                currentY = layoutBar.y + paddingTop;
            }
        } else {
            if (increment) {
                currentY = baseY + paddingTop + 20;
            } else {
                currentY = baseY + paddingTop;
            }
        }

        for (int i = 0; i < elementCount; i++) {

            if (append) {
                labelButtons[i] = allocItem(
                        wrapText(stringAt(startIndex + i), 130));
            } else {
                labelButtons[i] = allocItem(null);
            }

            if (centeredDraw) {
                labelButtons[i].setState(39,
                        88,
                        currentY + i * lineHeight,
                        -99, -99, 1, highlightWidth, 2, true);
            } else {
                labelButtons[i].setState(39,
                        startX,
                        currentY + i * lineHeight,
                        -99, -99, 0, highlightWidth, 2, true);
            }

            labelButtons[i].addToLayer();
        }

        // The last entry holds the title, placed above the list
        if (increment) {
            labelButtons[elementCount - 1].x = 88;
            labelButtons[elementCount - 1].y = layoutBar.y + paddingTop;
            labelButtons[elementCount - 1].nextAnim |= 1;
        }

        visibleCount = elementCount;

        // The cursor sits highlightWidth + 2 = 8 pixels left of the first label. No cursor is
        // shown for text id 24.
        if (startIndex != 24) {
            cursorButton.x = labelButtons[0].x - highlightWidth - 2;
            cursorButton.y = labelButtons[0].y + 1;
            cursorButton.addToLayer();
        }

        cursorButton.locked = true;
        scrollable = true;
    }

    /**
     * Creates elementCount labels all at (88, 165) but shows only the first. advanceChoice's
     * non-scrollable branch then swaps which one is on the layer.
     */
    private static final void setLabelRange(
            int elementCount, int offsetId, boolean append) {

        int currentY = 165;

        for (int i = 0; i < elementCount; i++) {
            if (append) {
                labelButtons[i] = allocItem(stringAt(offsetId + i));
            } else {
                labelButtons[i] = allocItem(null);
            }

            labelButtons[i].setState(39,
                    88,
                    currentY,
                    -99, -99, 1, 6, 2, false);
        }

        labelButtons[0].addToLayer();

        visibleCount = elementCount;
        scrollable = false;
    }

    /**
     * Builds menu newMenu. It resets the selection to 0, lays out layoutBar and the labels, and
     * sets choiceCount, the number of entries the selection cycles through. menuState is set first
     * because layoutPanel reads it.
     */
    private final void setMenu(int newMenu) {
        selectedChoice = 0;
        menuState = newMenu;

        infoBox.locked = true;

        switch (newMenu) {
            case 0: {
                int rowCount = 1;

                switch (menuId) {
                    case 22: {
                        // Id 22 shows a single line whose text is template 22 filled with
                        // triesLeft.
                        String text = fillTemplate(stringAt(22), formatValue(triesLeft));
                        layoutPanel(backGraphics, 1, 22, true, false, true);
                        layoutRegion(1, 22, false, false, -1);

                        choiceCount = 0;
                        setItemLabel(labelButtons[0], wrapText(text, 130));

                        infoBox.anim += 15;
                    }
                    break;

                    case 24: {
                        layoutPanel(backGraphics, 1, 24, true, false, true);
                        layoutRegion(1, 24, false, false, -1);
                        choiceCount = 0;

                        // In this case both the panel and the label rows are laid out twice. The
                        // second layoutPanel call adds layoutBar to the layer again, and the first
                        // row's label goes back to the pool before the rows are laid out anew.
                        if (bonusEnabled == 1
                                && difficulty != 3
                                && gameLevel != 4
                                && gameLevel != 5) {
                            rowCount = 3;
                            releaseItem(labelButtons[0]);
                            layoutPanel(backGraphics, rowCount, 24, false, false, true);
                            layoutRegion(rowCount, 24, false, false, -1);
                            setItemLabel(labelButtons[0], wrapText(stringAt(24), 130));
                            setItemLabel(labelButtons[2], (Integer
                                    .toString(careerSlots[currentSlot][5]) + stringAt(25)));
                        } else if (gameLevel == 4 && bonusEnabled == 1) {
                            String msg = wrapText(
                                    fillTemplate(stringAt(23), formatValue(triesLeft - 1)), 130);

                            int n = countSegments(msg);
                            if (n > 3) {
                                // When the wrapped message has more than 3 lines, the panel is
                                // given one extra row per extra line. For example, 5 lines gives 3
                                // rows.
                                rowCount = 1 + (n - 3);
                                layoutPanel(backGraphics, rowCount, 24, true, false, true);
                                choiceCount = 0;
                            }

                            setItemLabel(labelButtons[0], msg);
                        } else {
                            setItemLabel(labelButtons[0], wrapText(stringAt(24), 130));
                        }

                        infoBox.anim += 15;
                    }
                    break;

                    default: {
                        layoutPanel(backGraphics, 1, menuId, true, false, true);
                        layoutRegion(1, menuId, false, false, -1);
                        choiceCount = 0;
                        setItemLabel(labelButtons[0], wrapText(
                                stringAt(menuId), 130));
                    }
                }

                // Only the first rowCount labels are centred on x = 88 and marked with nextAnim
                // 1.
                for (int i = 0; i < rowCount; i++) {
                    labelButtons[i].nextAnim = 1;
                    labelButtons[i].x = 88;
                    labelButtons[i].locked = true;
                }

                infoBox.looping = true;
            }
            break;

            case 1:
                layoutPanel(backGraphics, 7, 33, true, true, true);
                layoutLabels(7, 33, true, true, -1, true);

                choiceCount = 6;
                levelDone = false;

                for (int i = 0; i < 8; i++) {
                    labelButtons[i].locked = true;
                }
                break;

            case 3:
                layoutPanel(backGraphics, 4, 0, true, false, true);
                layoutRegion(8, 0, true, false, -1);

                choiceCount = 3;

                for (int i = 0; i < 8; i++) {
                    if (i < 3) {
                        setItemLabel(labelButtons[i], stringAt(0 + i));
                    }

                    labelButtons[i].locked = true;
                }

                // Playback is switched off whenever aimOverlay exists and is not looping, and the
                // toggle shown below follows that.
                if (aimOverlay != null && !aimOverlay.looping) {
                    canPlay = false;
                }

                // Rows 3 and 4 show the state of the muted and canPlay toggles. The loop below
                // aligns labels 3 to 5 with rows 0 to 2 at x = 117, and then labels 3 and 4 are
                // moved to x = 124.
                setItemLabel(labelButtons[3], stringAt(muted ? 0x20002 : 0x20003));
                setItemLabel(labelButtons[4], stringAt(canPlay ? 0x20002 : 0x20003));

                for (int i = 0; i < 3; i++) {
                    labelButtons[3 + i].x = 117;
                    labelButtons[3 + i].y = labelButtons[i].y;
                }

                labelButtons[3].kind = 90;
                labelButtons[4].kind = 90;

                labelButtons[3].x = 124;
                labelButtons[4].x = 124;

                labelButtons[3].nextAnim |= 1;
                labelButtons[4].nextAnim |= 1;

                labelButtons[5].kind = 81;

                setItemLabel(labelButtons[7], stringAt(4));
                layoutBar.x = 0;
                layoutBar.dirty = true;

                labelButtons[4].looping = false;
                break;

            case 4:
                layoutPanel(backGraphics, 4, 45, true, true, true);
                layoutLabels(4, 45, true, true, -1, true);

                choiceCount = 3;
                layoutBar.dirty = true;
                break;

            case 6:
                // Ten labels share one spot, and advanceChoice shows one at a time. choiceCount 10
                // lets the selection cycle through all of them.
                setLabelRange(10, 5, true);
                choiceCount = 10;

                backGraphics.setClip(0, 0, 176, 220);
                backGraphics.drawImage(getImage(60), 0, 0, 4 | 16);

                carouselCleared = false;

                if (muted) {
                    infoBox.locked = false;
                }
                break;

            case 7:
                layoutPanel(backGraphics, 4, 15, true, true, true);
                layoutLabels(4, 15, true, true, -1, true);
                choiceCount = 3;
                break;

            case 8: {
                layoutPanel(backGraphics, 6, 64, true, true, true);
                layoutLabels(6, 64, true, true, -1, true);

                for (int i = 0; i < 7; i++) {
                    labelButtons[i].locked = true;
                }

                choiceCount = 5;
            }
            break;

            case 9: {
                layoutPanel(backGraphics, 3, 19, true, true, true);
                layoutRegion(3, 19, true, true, -1);
                choiceCount = 2;
            }
            break;

            case 10: {
                layoutPanel(backGraphics, 7, 70, true, true, true);
                layoutLabels(7, 70, true, false, -1, true);

                // This menu shifts the bar and every label 6 pixels left and widens the bar by 12.
                // The cursor is placed again with the same 8-pixel gap.
                layoutBar.x -= 6;
                layoutBar.frame += 12;

                for (int i = 0; i < 7; i++) {
                    labelButtons[i].locked = true;

                    if (i < 6) {
                        setItemLabel(labelButtons[i], stringAt(70 + i));
                    }

                    labelButtons[i].x -= 6;
                }

                cursorButton.x = labelButtons[0].x - 6 - 2;
                setItemLabel(labelButtons[6], stringAt(85));

                choiceCount = 6;
            }
            break;

            default:
                break;
        }
    }

    /**
     * Frees every label the current menu allocated and hides the bar and the cursor. Leaving menu
     * 1 sets levelDone, and leaving menu 6 sets carouselCleared.
     */
    private static final void clearLabels() {
        if (menuState == 1) {
            levelDone = true;
        } else if (menuState == 6) {
            carouselCleared = true;
        }

        for (int i = 0; i < visibleCount; i++) {
            labelButtons[i].locked = false;
            releaseItem(labelButtons[i]);
        }

        // layoutBar is removed only for list menus. setLabelRange clears scrollable and never
        // places the bar.
        if (scrollable) {
            layoutBar.removeFromLayer();
        }

        if (menuState != 0) {
            cursorButton.removeFromLayer();
        }
    }

    /**
     * Reads a key delta from the first pair of clipValues, and also from the second pair unless
     * touch is set. It then moves selectedChoice with wraparound and returns the delta. With a
     * zero delta it returns early, unless an error text is still showing.
     */
    private final int advanceChoice(boolean limited, boolean touch) {
        int step = 1;

        if (screenStack[stackTop] == 37) {
            int INPUT_ENABLED = 0;
        }

        int delta = axis(clipValues[2], clipValues[3]);

        if (!touch) {
            delta += axis(clipValues[4], clipValues[5]);
        }

        if (delta == 0 && !errorShown) {
            return delta;
        }

        // Moving away restores a label that was showing an error text
        if (delta != 0) {
            errorShown = false;

            if (errorText != null && errorIndex >= 0) {
                setItemLabel(labelButtons[errorIndex], errorText);
            }

            errorText = null;
            errorIndex = -1;
        }

        if (scrollable) {
            cursorButton.drawHighlight(backGraphics, 0, 0);
            labelButtons[selectedChoice].dirty = true;
            // Adding choiceCount keeps the result non-negative for a step of -1. For example, (0 -
            // 1 + 3) % 3 = 2 wraps from the first entry to the last.
            selectedChoice = (selectedChoice + delta + choiceCount) % choiceCount;

            cursorButton.x = labelButtons[selectedChoice].x - 6 - 2;

            cursorButton.y = labelButtons[selectedChoice].y + 1;

            cursorButton.dirty = true;
            labelButtons[selectedChoice].dirty = true;
        } else {
            if (delta != 0) {
                if (!limited) {
                    labelButtons[selectedChoice].removeFromLayer();
                    selectedChoice = (selectedChoice + delta + choiceCount) % choiceCount;
                    labelButtons[selectedChoice].addToLayer();
                } else {
                    // The limited mode shows the label two steps ahead in the direction of
                    // movement. It records a 14-pixel scroll, one row height, with the sign of the
                    // movement.
                    if (delta < 0) {
                        scrollDelta = -14;
                        labelButtons[(selectedChoice + -2 + choiceCount) % choiceCount].addToLayer();
                        selectedChoice = (selectedChoice - 1 + choiceCount) % choiceCount;
                    } else {
                        scrollDelta = 14;
                        labelButtons[(selectedChoice + 2 + choiceCount) % choiceCount].addToLayer();
                        selectedChoice = (selectedChoice + 1 + choiceCount) % choiceCount;
                    }
                }
            }
        }

        return delta;
    }

    // Shifts every label text up by one and puts a new text in the last slot.
    private static final void fillLabels(int firstTextId) {
        for (int i = 0; i < choiceCount - 1; i++) {
            setItemLabel(labelButtons[i], labels[labelButtons[i + 1].anim]);
        }

        setItemLabel(labelButtons[choiceCount - 1], stringAt(firstTextId));
    }

/*
 * Runs a two-sided selection and results flow on a canvas: it builds segment tables from packed
 * resource records, steps through loading their parts, positions and shows or hides icon, arrow,
 * label and panel sprites, keeps unlock bitmasks, and draws result tallies and unlock notices.
 * Almost all state is static and shared by these methods. initSegments must run before
 * beginSegment and loadSegmentPart read the tables. selectIcon and unlock write characters,
 * bankPalettes and the unlock masks that the layout and drawing methods later read. Timeouts compare
 * deadline with the static now.
 */
    // Gives each node of the lower layers its image from the segment data.
    private static final void applyLayerImages()
    {
        // Numbering starts at 1, so the first node reads the record at byte 9 * 1 + 4 = 13;
        // records sit 9 bytes apart with the image id at offset 4.
        int index = 1;
        for(Body node = cueBall.next; node != null && node.number <= 15; node = node.next)
        {
            node.sprite.sheetImage = getImage(readIntBE(packedData, 9 * (0 + index) + 4));
            index++;
        }
        // Layers 0, 1, 4 and 5 all get the same colour; setting openTable afterwards makes
        // showSprites hide the arrows.
        playerMasks[1] = 65278;
        playerMasks[5] = 65278;
        playerMasks[0] = 65278;
        playerMasks[4] = 65278;
        openTable = true;
    }

    /**
     * Visits entry 0 first, then calls visit on queue[ruleTop] until that slot holds -1;
     * nothing in this loop changes ruleTop or the queue, so it ends only through what visit
     * writes.
     */
    private final void walkQueue()
    {
        ruleTop = 0;
        ruleStack[0] = 0;
        handleEvent(0, 0, false);
        while(ruleStack[ruleTop] != -1)
            handleEvent(ruleStack[ruleTop], 1, true);
    }

    // Lowest number (at most 15) among the balls still on the table.
    private static final byte lowestBall()
    {
        // Starts at 15, so 15 is returned when every ball is potted or none qualifies; the walk
        // stops at the first body numbered above 15, so later bodies are never looked at.
        byte lowest = 15;
        for(Body node = cueBall.next; node != null && node.number <= 15; node = node.next)
            if(node.number <= lowest && !node.removed)
                lowest = (byte)node.number;

        return lowest;
    }

    /**
     * Draws a small plus at (x, y) and four short T marks 6 pixels out in each direction, each
     * with a one-pixel stub pointing toward the centre.
     */
    private static final void drawCrosshair(Graphics graphics, int x, int y)
    {
        graphics.setColor(16711680);
        graphics.drawLine(x - 1, y, x + 1, y);
        graphics.drawLine(x, y - 1, x, y + 1);
        graphics.drawLine(x - 1, y - 6, x + 1, y - 6);
        graphics.drawLine(x, y - 6, x, y - 6 + 1);
        graphics.drawLine(x - 1, y + 6, x + 1, y + 6);
        graphics.drawLine(x, y + 6, x, y + 6 - 1);
        graphics.drawLine(x - 6, y, x - 6 + 1, y);
        graphics.drawLine(x - 6, y - 1, x - 6, y + 1);
        graphics.drawLine(x + 6, y, x + 6 - 1, y);
        graphics.drawLine(x + 6, y - 1, x + 6, y + 1);
    }

    private static final void layoutSprites()
    {
        // With offsetX at 60 the left icon lands at x 5 and the right icon at x 232; moving
        // offsetX shifts both by the same amount.
        portraitSprites[characters[0]].setPosition(tableX + 5 - 60, 171);
        portraitSprites[characters[1]].setPosition(tableX + 172, 171);
        boolean flipped = true;
        // Flag 1 is cleared on the first side's icon and set on the second, so only the right icon
        // carries it.
        portraitSprites[characters[0]].setFlag(false, (byte)1);
        portraitSprites[characters[1]].setFlag(flipped, (byte)1);
        actionButtons[0].setPosition(50, 40);
        actionButtons[1].setPosition(120, 40);
        navButtons[0].setPosition(tableX - 60 + 6, 186);
        navButtons[1].setPosition(tableX + 157, 186);
        nameLabels[0].setPosition(tableX + 5 - 60, 174);
        nameLabels[1].setPosition(tableX + 131, 174);
        // The menu node is refreshed after all positions change so it picks up the new layout.
        cueStick.refresh();
    }

    private static final void showSprites()
    {
        portraitSprites[characters[0]].addToLayer();
        portraitSprites[characters[1]].addToLayer();
        // The marker for the current side appears only while the current screen id is 17.
        if(Launcher.canvas.screenStack[Launcher.canvas.stackTop] == 17)
            actionButtons[bankIndex].addToLayer();
        // Arrows appear only before applyLayerImages has run and while showArrows is set; their
        // blinking is turned off so they show steadily.
        if(!openTable && showArrows)
        {
            navButtons[0].looping = false;
            navButtons[1].looping = false;
            navButtons[0].addToLayer();
            navButtons[1].addToLayer();
        } else
        {
            // In screen mode 4 the first arrow is left as it is instead of being hidden.
            if(gameLevel != 4)
                navButtons[0].removeFromLayer();
            navButtons[1].removeFromLayer();
        }
        nameLabels[0].addToLayer();
        nameLabels[1].addToLayer();
        // Every show ends by re-applying the fixed positions, so moving a sprite elsewhere lasts
        // only until the next show.
        layoutSprites();
    }

    private final void hideSprites()
    {
        // The icon sprites are hidden without a null check, so portraitSprites must hold entries at
        // both characters' indexes; the other arrays are checked first.
        portraitSprites[characters[0]].removeFromLayer();
        portraitSprites[characters[1]].removeFromLayer();
        if(actionButtons != null)
        {
            actionButtons[0].removeFromLayer();
            actionButtons[1].removeFromLayer();
        }
        if(navButtons != null)
        {
            // The first arrow stays visible in screen mode 4 or while isBlocked is true.
            if(gameLevel != 4 && !isBlocked())
                navButtons[0].removeFromLayer();
            navButtons[1].removeFromLayer();
        }
        if(nameLabels != null)
        {
            nameLabels[0].removeFromLayer();
            nameLabels[1].removeFromLayer();
        }
    }

    // Places the panel, its list and the scroll markers for the current layout.
    private static final void layoutPanel()
    {
        // A negative commandIndex means no panel, and nothing is moved.
        if(commandIndex >= 0)
        {
            // Shows at most 4 rows: with slotCount 6, scroll 2 gives 4 rows, while scroll 3 gives 6
            // - 3 = 3.
            int rows = messageLabel.nextAnim <= slotCount - 4 ? 4 : slotCount - messageLabel.nextAnim;
            // Row height comes from the low byte of item 35's third info value; rows are separated
            // by 3-pixel gaps.
            int rowsHeight = rows * (FontTable.cache[35].cellSizes[2] & 0xff);
            int gaps = (rows - 1) * 3;
            switch(commandTypes[commandIndex])
            {
            case 0:
                infoBox.setPosition(23, 110 - infoBox.anim / 2);
                // Subtraction binds before the shift, so the list is centred in the panel: height
                // 60 with 4 rows of 10 gives (60 - 49) >> 1 = 5 pixels from the top.
                messageLabel.setPosition(88, infoBox.y + (infoBox.anim - (rowsHeight + gaps) >> 1));
                scrollUpArrow.setPosition(88, infoBox.y + 1);
                scrollDownArrow.setPosition(88, infoBox.y + infoBox.anim - 1);
                break;

            case 1:
                // Layouts 1 and 2 follow offsetX and offsetY and put the scroll-down marker 59
                // pixels below the panel top instead of using the panel height.
                infoBox.setPosition(10 + tableX, 110 + tableY);
                messageLabel.setPosition(75 + tableX, infoBox.y + (infoBox.anim - (rowsHeight + gaps) >> 1));
                scrollUpArrow.setPosition(75 + tableX, infoBox.y + 1);
                scrollDownArrow.setPosition(75 + tableX, infoBox.y + 60 - 1);
                break;

            case 2:
                infoBox.setPosition(-20 + tableX, 110 + tableY);
                messageLabel.setPosition(45 + tableX, infoBox.y + (infoBox.anim - (rowsHeight + gaps) >> 1));
                scrollUpArrow.setPosition(45 + tableX, infoBox.y + 1);
                scrollDownArrow.setPosition(45 + tableX, infoBox.y + 60 - 1);
                break;

            default:
                break;
            }
        }
    }

    private static final void selectIcon(int icon)
    {
        // A side a player plays (-1) reuses side 0's set; otherwise the set is icon + 1, so
        // icon 2 loads set 3.
        characters[bankIndex] = icon;
        bankPalettes[bankIndex] = controllers[bankIndex] == -1 ? bankPalettes[0] : icon + 1;
        Sprite.loadPalette(bankPalettes[bankIndex]);
        // The label text id is a base plus the icon, so each icon has its own name string.
        playerNames[bankIndex] = stringAt(131126 + icon);
        // In entry mode 1 the first side shows the stored name for the current slot instead of the
        // icon name.
        if(bonusEnabled == 1 && bankIndex == 0)
            setItemLabel(nameLabels[bankIndex], slotNames[currentSlot][0].toString());
        else
            setItemLabel(nameLabels[bankIndex], playerNames[bankIndex]);
    }

    // The second side may not take the icon the first side already chose.
    private static final boolean isSelectable(int item)
    {
        if(bankIndex == 0)
            return isItemUnlocked(item);
        return isItemUnlocked(item) && item != characters[0];
    }

    private static final boolean isItemUnlocked(int item)
    {
        // Bit test on the item mask; with the starting value 7, items 0 to 2 pass and item 3
        // fails.
        return (fMask & 1 << item) != 0;
    }

    private static final void setTimeout(long delay)
    {
        // The deadline is measured from the current now, so now must be up to date before this is
        // called.
        pauseElapsed = lastFrameTime + delay;
    }

    private static final boolean hasTimedOut()
    {
        // Strictly after the deadline; after clearTimeout the deadline is 0, so any positive now
        // counts as timed out.
        return pauseElapsed < lastFrameTime;
    }

    private static final void clearTimeout()
    {
        pauseElapsed = 0L;
    }

    // Rows in the data are ended by -1 markers, one entry every 4 bytes.
    private static final int countRows(byte[] data)
    {
        // Counts -1 markers at 4-byte steps; values after the last marker do not form a counted
        // row, so [5, -1, 7, 8, -1] gives 2 rows.
        int rows = 0;
        int entries = 0;
        for(int offset = 0; offset < data.length - 1; offset += 4)
        {
            if(readIntBE(data, offset) == -1)
                rows++;
            entries++;
        }

        return rows;
    }

    private static final int rowLength(byte[] data, int row)
    {
        // Counts non-marker values and resets at each marker until the marker for row + 1 ends the
        // loop; for [5, -1, 7, 8, -1], row 1 gives 2.
        int rowIndex = 0;
        int length = 0;
        int entries = 0;
        for(int offset = 0; offset < data.length - 1 && rowIndex <= row; offset += 4)
        {
            if(readIntBE(data, offset) == -1)
            {
                if(++rowIndex <= row)
                    length = 0;
            } else
            {
                length++;
            }
            entries++;
        }

        return length;
    }

    // Byte offset at which the given row starts.
    private static final int rowOffset(byte[] data, int row)
    {
        int rowIndex = 0;
        int total = 0;
        int length = 0;
        int ended = 0;
        int entries = 0;
        for(int offset = 0; offset < data.length - 1 && rowIndex <= row; offset += 4)
        {
            if(readIntBE(data, offset) == -1)
            {
                if(++rowIndex <= row)
                    length = 0;
                else
                    ended = 1;
            } else
            if(ended == 0)
            {
                length++;
                total++;
            }
            entries++;
        }

        // total counts values up to the end of the row and length those in the row itself, and
        // adding row accounts for the markers before it; for [5, -1, 7, 8, -1], row 1 gives (3 - 2
        // + 1) * 4 = 8, the offset of 7.
        return (total - length + row) * 4;
    }

    // Builds the segment table of the given kind from an index resource that points into a node resource.
    private static final byte[] loadIndexedSegments(int kind, int nodeResource, int indexResource, boolean release)
    {
        Object unusedFirst = null;
        Object unusedSecond = null;
        // Both resources are opened and the cache trimmed before their bytes are read.
        requestResource(nodeResource);
        requestResource(indexResource);
        updateResources(-1);
        byte[] nodes = loadBytes(nodeResource);
        byte[] index = loadBytes(indexResource);
        // The table is built only once per kind; a later call only updates groupCount and the
        // release handling.
        if(segmentTables[kind] == null && segmentTables[kind] == null)
        {
            segmentTables[kind] = new int[countRows(index)][];
            int base = 0;
            int column = 0;
            int entryCount = 0;
            int pairCount = 0;
            int total = 0;
            for(int row = 0; row < segmentTables[kind].length; row++)
            {
                int count = 0;
                int length = rowLength(index, row);
                int start = rowOffset(index, row);
                for(int offset = start; offset < length * 4 + start; offset += 4)
                {
                    // Each index value names a node record 9 bytes long; the fields at offsets 4
                    // and 0 each add a slot unless they hold -1.
                    int node = 9 * readIntBE(index, offset);
                    int second = readIntBE(nodes, node + 4);
                    int first = readIntBE(nodes, node + 0);
                    if(second != -1)
                        count++;
                    if(first != -1)
                        count++;
                }

                // A row whose nodes hold only -1 values stays null.
                if(segmentTables[kind][row] == null && count > 0)
                    segmentTables[kind][row] = new int[count];
            }

            // The second pass repeats the walk and writes the offset-4 value before the offset-0
            // value; an index row [2] whose node has 40 at offset 4 and -1 at offset 0 becomes
            // {40}.
            for(int row = 0; row < segmentTables[kind].length; row++)
            {
                int count = 0;
                int length = rowLength(index, row);
                int start = rowOffset(index, row);
                for(int offset = start; offset < length * 4 + start; offset += 4)
                {
                    int node = 9 * readIntBE(index, offset);
                    int second = readIntBE(nodes, node + 4);
                    int first = readIntBE(nodes, node + 0);
                    if(second != -1)
                        segmentTables[kind][row][count++] = second;
                    if(first != -1)
                        segmentTables[kind][row][count++] = first;
                }

            }

        }
        if(groupCount < segmentTables[kind].length)
            groupCount = segmentTables[kind].length;
        // When released, the node resource is closed and null is returned; otherwise its bytes are
        // returned, which is how initSegments keeps packedData.
        if(release)
        {
            releaseResource(nodeResource);
            updateResources(-1);
            nodes = null;
        }
        Object unusedThird = null;
        return nodes;
    }

    private static final byte[] loadSegments(int kind, int resource, boolean release)
    {
        Object unused = null;
        requestResource(resource);
        updateResources(-1);
        byte[] data = loadBytes(resource);
        if(segmentTables[kind] == null)
        {
            if(segmentTables[kind] == null)
            {
                // Rows of length zero are left null.
                segmentTables[kind] = new int[countRows(data)][];
                for(int row = 0; row < segmentTables[kind].length; row++)
                    if(rowLength(data, row) != 0)
                        segmentTables[kind][row] = new int[rowLength(data, row)];

            }
            int row = 0;
            int column = 0;
            int entries = 0;
            // Copies values row by row in file order; each marker moves to the next row and resets
            // the column.
            for(int offset = 0; offset < data.length - 1; offset += 4)
            {
                if(readIntBE(data, offset) == -1)
                {
                    row++;
                    column = 0;
                } else
                {
                    segmentTables[kind][row][column] = readIntBE(data, offset);
                    column++;
                }
                entries++;
            }

            // Only updated when the table is first built.
            if(groupCount < segmentTables[kind].length)
                groupCount = segmentTables[kind].length;
        }
        if(release)
        {
            releaseResource(resource);
            updateResources(-1);
            data = null;
        }
        return data;
    }

    private static final int countSegmentSteps(int row)
    {
        // Only kinds 3 and 4 count; each row adds its entry count minus one.
        if(segmentTables == null)
            return 0;
        int steps = 0;
        for(int kind = 3; kind < segmentTables.length; kind++)
            if(segmentTables[kind] != null && row < segmentTables[kind].length && segmentTables[kind][row] != null)
            {
                steps += segmentTables[kind][row].length - 1;
                if(kind == 3)
                {
                    for(int entry = 0; entry < segmentTables[kind][row].length; entry++)
                    {
                        // Kind 3 entries also add their part counts, so a row {a, b} with 3 and 2
                        // parts plus a single kind 4 entry gives 1 + 3 + 2 + 0 = 6.
                        requestResource(segmentTables[kind][row][entry]);
                        updateResources(-1);
                        steps += partCount(segmentTables[kind][row][entry]);
                    }

                }
            }

        return steps;
    }

    private static final void beginSegment(int row)
    {
        // All progress counters restart at zero for the new row.
        loadKind = 0;
        phaseCounter = 0;
        loadTotal = 0;
        loadDone = 0;
        positionInEntry = 0;
        entryLength = 0;
        // Steps are counted only when entryIndex is not yet marked loaded, while the count
        // itself uses row.
        if(!isSegmentLoaded(entryIndex))
            loadTotal = countSegmentSteps(row);
        // Kinds 0 to 2 only have their resources opened here and add no steps.
        for(int kind = 0; kind < 3; kind++)
            if(hasSegmentEntry(kind, row, 0))
            {
                for(int entry = 0; entry < segmentTables[kind][row].length; entry++)
                    requestResource(segmentTables[kind][row][entry]);

            }

        if(!isSegmentLoaded(entryIndex))
            loadTotal += extraSteps();
    }

    // Loads one step of the entry; an entry may take several steps.
    private static final void loadSegmentPart(int kind, int row, int entry)
    {
        if(!hasSegmentEntry(kind, row, entry))
            return;
        // positionInEntry 0 marks the start of an entry, when its resource id and part count are read.
        if(positionInEntry == 0)
        {
            currentEntry = segmentTables[kind][row][entry];
            entryLength = partCount(currentEntry);
        }
        loadPart(currentEntry, positionInEntry);
        positionInEntry++;
        // With 3 parts, the first two calls each lower loadEntry and the third adds 3 to
        // phaseCounter; positionInEntry then returns to 0, so the next call starts an entry's parts
        // from the first again.
        if(positionInEntry >= entryLength)
        {
            phaseCounter += positionInEntry;
            positionInEntry = 0;
        } else
        {
            loadEntry--;
        }
    }

    private final void prepareSegmentEntry(int kind, int row, int entry)
    {
        if(!hasSegmentEntry(kind, row, entry))
            return;
        requestResource(segmentTables[kind][row][entry]);
        // Trims the cache every loadTotal / 4 entries, e.g. every 5th entry when loadTotal is
        // 20; for any nonzero entry loadTotal must be at least 4, or the modulo divides by zero.
        if(entry != 0 && entry % (loadTotal / 4) == 0)
            updateResources(-1);
    }

    private static final void initSegments()
    {
        // Builds the tables only once; later calls do nothing.
        if(segmentTables == null)
        {
            Object unused = null;
            segmentTables = new int[5][][];
            // Kind 1 pairs node resource 130 with index resource 18 and keeps the node bytes for
            // applyLayerImages; kind 4 reads resource 18 again as a plain list.
            packedData = loadIndexedSegments(1, 130, 18, false);
            loadSegments(0, 20, true);
            loadSegments(2, 23, true);
            loadSegments(3, 25, true);
            loadSegments(4, 18, true);
            // Allocated after all tables exist, so it covers the longest one.
            availability = new boolean[groupCount];
            Object unusedSecond = null;
        }
    }

    private static final void idle()
    {
    }

    /**
     * True only when the kind, row and entry all exist and the row is not null.
     */
    private static final boolean hasSegmentEntry(int kind, int row, int entry)
    {
        if(segmentTables != null && kind < segmentTables.length)
        {
            if(segmentTables[kind] != null && row < segmentTables[kind].length)
            {
                if(segmentTables[kind][row] != null && entry < segmentTables[kind][row].length)
                    return true;
                return false;
            }
            return false;
        }
        return false;
    }

    private static final boolean isSegmentLoaded(int row)
    {
        // Returns false only for an existing, in-range flag that is false; before initSegments, or
        // past the array, every row counts as loaded.
        if(availability != null && row < availability.length && !availability[row])
            return false;
        return true;
    }

    private static final void loadBackground(int value)
    {
        background = getImage(99);
        baseColor = scaleColor(value, 128);
    }

    private static final int maxTallyWidth()
    {
        // Widest of the four label strings built from side 0's tally counts, used to line up the
        // value column in drawResults.
        int widest = 0;
        int unused = 0;
        for(int i = 0; i < 4; i++)
        {
            int width = measureWidth(new StringBuffer().append(stringAt(131103 + i)).append(" x").append(tallies[0][i])
                    .toString());
            if(width > widest)
                widest = width;
        }

        return widest;
    }

    private static final int maxLabelWidth()
    {
        // Widest of the six fixed labels of the lower results block.
        int widest = measureWidth(stringAt(131107));
        int width = measureWidth(stringAt(131085));
        if(width > widest)
            widest = width;
        for(int i = 0; i < 4; i++)
        {
            int labelWidth = measureWidth(stringAt(131108 + i));
            if(labelWidth > widest)
                widest = labelWidth;
        }

        return widest;
    }

    private static final void drawResults(Graphics graphics, int record, int screen)
    {
        int tallyWidth = maxTallyWidth();
        // Centres label plus values on x 88: with tallyWidth 60, labelX is 88 - (94 >> 1) = 41 and
        // valueX is 105.
        int labelX = 88 - (tallyWidth + 4 + 26 >> 1);
        int valueX = labelX + tallyWidth + 4;
        int y = 36;
        int total = 0;
        drawCentered(graphics, stringAt(47), 88, y - 20, 0);
        for(int i = 0; i < 4; i++)
        {
            drawRichText(graphics, new StringBuffer().append(stringAt(131103 + i)).append(" x").append(tallies[0][i]).toString(), labelX, y,
                    0);
            drawRichText(graphics, new StringBuffer().append(": ").append(replaceIntToken(stringAt(131136), tallies[1][i])).toString(), valueX, y, 0);
            // The tally total is the sum of the second row of tally, drawn later as its own line.
            total += tallies[1][i];
            y += 10;
        }

        // The final record value sets the value column width, and resultX right-aligns every value
        // to the block's edge.
        int resultWidth = measureWidth(replaceIntToken(new StringBuffer().append(": ").append(stringAt(131136)).toString(),
                careerSlots[record][3]));
        int blockWidth = maxLabelWidth() + 4 + resultWidth;
        int blockX = 88 - (blockWidth >> 1);
        int resultX = blockX + blockWidth - resultWidth;
        y += 20;
        drawCentered(graphics, stringAt(131108), 88, y, 0);
        y += 10;
        // y is advanced twice after the heading, leaving a blank line before the first value.
        String timeLabel = stringAt(131109);
        y += 10;
        drawRichText(graphics, timeLabel, blockX, y, 0);
        drawRichText(graphics, new StringBuffer().append(": ").append(replaceIntToken(stringAt(131136), playSeconds)).toString(), resultX, y, 0);
        String bonusLabel = stringAt(131110);
        y += 10;
        drawRichText(graphics, bonusLabel, blockX, y, 0);
        drawRichText(graphics, new StringBuffer().append(": ").append(replaceIntToken(stringAt(131136), potBonus)).toString(), resultX, y, 0);
        String tallyLabel = stringAt(131107);
        y += 10;
        drawRichText(graphics, tallyLabel, blockX, y, 0);
        drawRichText(graphics, new StringBuffer().append(": ").append(replaceIntToken(stringAt(131136), total)).toString(), resultX, y, 0);
        // Screen 4 takes the score from levelScore; otherwise record column 4 halved picks the
        // levelTable row, so 5 reads row 2, column 2.
        int score = screen == 4 ? levelScore(levelIndex) : rankTable[careerSlots[record][4] >> 1][2];
        String scoreLabel = stringAt(131111);
        y += 10;
        drawRichText(graphics, scoreLabel, blockX, y, 0);
        drawRichText(graphics, new StringBuffer().append(": ").append(replaceIntToken(stringAt(131136), score)).toString(), resultX, y, 0);
        y += 20;
        drawRichText(graphics, stringAt(131085), blockX, y, 0);
        drawRichText(graphics, new StringBuffer().append(": ").append(replaceIntToken(stringAt(131136), careerSlots[record][3])).toString(), resultX, y, 0);
    }

    private static final void drawBonusNote(Graphics graphics)
    {
        int y = 88;
        int x = 88;
        // The note appears only when the slot's column 4 equals 15, wrapped at 120 pixels.
        if(careerSlots[currentSlot][4] == 15)
            drawAllSegments(graphics,
                    wrapText(new StringBuffer().append(stringAt(131112)).append(replaceIntToken(stringAt(131136), 5000)).toString(),
                    120), x, y, 0);
    }

    // Unlocks the set, mode and item that follow the choice; returns whether anything new was unlocked.
    private static final boolean unlock(int choice, boolean adjust)
    {
        changeFlags = 0;
        // With adjust, a choice below the first side's icon keeps its index and others move up
        // one; with characters[0] at 2, choice 3 gives 4, and choice 1 gives 1 before the next
        // check raises it to 2.
        int index = choice < characters[0] ? choice : choice + 1;
        if(characters[0] == 2 && choice == 1)
            index++;
        if(!adjust)
            index = choice;
        int previousSets = dcValue;
        bankPalettes[0] = index + 1;
        // Shift binds after the addition, so index 2 sets bit 3 (value 8); the set is loaded only
        // when that bit is new.
        dcValue |= 1 << index + 1;
        if(dcValue != previousSets)
        {
            Sprite.loadPalette(index + 1);
            changeFlags |= 1;
        }
        int previousModes = jMask;
        // Mode bits begin at 6, so index 2 stores 256 in finished for drawUnlocks.
        finished = 1 << 6 + index;
        jMask |= 1 << 6 + index;
        if(jMask != previousModes)
            changeFlags |= 8;
        int previousItems = fMask;
        // Items are unlocked only for index below 8, at bit index + 1.
        if(index < 8)
            fMask |= 1 << index + 1;
        if(fMask != previousItems)
            changeFlags |= 4;
        return changeFlags != 0;
    }

    private static final void drawUnlocks(Graphics graphics, int x, int y)
    {
        // Unlocks are recorded every time this draws.
        recordUnlocks(changeFlags);
        y += 4;
        drawCentered(graphics, stringAt(131120), x + 77, y, 0);
        y += 20;
        if((changeFlags & 8) != 0)
        {
            highestBitIndex(jMask);
            // The mode name comes from the position of finished, so 256 gives mode 8 and text
            // 70 + 8.
            int modeIndex = lowestBit(finished);
            String label = stringAt(131121);
            measureWidth(label);
            drawRichText(graphics, label, x, y, 0);
            y += 11;
            drawRichText(graphics, stringAt(70 + modeIndex), x + 12, y, 0);
            y += 16;
        }
        if((changeFlags & 1) != 0)
        {
            // The swatch shown is from column 5 of Sprite.paletteColors for the set after characters[1].
            int set = characters[1] + 1;
            String label = stringAt(131122);
            int width = measureWidth(label);
            drawRichText(graphics, label, x, y + 1, 0);
            drawSwatch(graphics, x + width + 4, y, Sprite.paletteColors[set][5]);
            y += 16;
        }
        if((changeFlags & 4) != 0)
        {
            // The named item is the highest unlocked one, read from the mask.
            int item = highestBitIndex(fMask);
            String label = stringAt(131124);
            int width = measureWidth(label);
            drawRichText(graphics, label, x, y, 0);
            drawRichText(graphics, stringAt(131126 + item), x + width + 4, y, 0);
            y += 16;
        }
        y += 16;
        drawRichText(graphics, wrapText(stringAt(131125), 171), x, y, 0);
    }

    // Index of the lowest set bit; 0 once more than 16 bits were passed.
    private static final int lowestBit(int bits)
    {
        // For 256 the loop shifts eight times and returns 8; for 0 it returns 0 at once.
        int bit = 0;
        for(; bits != 0; bits >>= 1)
        {
            if(bit > 16)
                return 0;
            if((bits & 1) != 0)
                return bit;
            bit++;
        }

        return bit;
    }

    private final void hideAll()
    {
        // Effects stop before any sprite is hidden.
        stopEffects();
        hideSprites();
        if(dialogNode != null)
        {
            // An active popup is hidden on its own; otherwise the cursor and menu are hidden.
            if(dialogNode.sprite.isLinked())
            {
                dialogNode.sprite.removeFromLayer();
            } else
            {
                rzSprite.removeFromLayer();
                cueStick.sprite.removeFromLayer();
            }
        }
    }

    private final void showAll()
    {
        // The timer is reset before anything is shown.
        clearTimeout();
        showSprites();
        // A popup takes over: it is shown and the cursor and menu are hidden.
        if(inputLocked)
        {
            dialogNode.sprite.addToLayer();
            rzSprite.removeFromLayer();
            cueStick.sprite.removeFromLayer();
        } else
        if(!soundOn && !cFlag)
        {
            // A side a player plays (-1) gets a locked cursor and menu.
            if(controllers[fdValue] == -1)
            {
                rzSprite.locked = true;
                cueStick.sprite.locked = true;
            }
            rzSprite.anim = 0;
            if(!zFlag)
                rzSprite.addToLayer();
            // The root node's lock mirrors the cursor's, so both stay locked or free together.
            cueBall.sprite.locked = rzSprite.locked;
            cueStick.sprite.addToLayer();
        }
    }

/*
 * Drives a Canvas-based game's front end and in-game helpers from shared static state. Key
 * bitmasks in heldKeys and prevKeys feed cue ball movement, list cursor movement and a scrolling
 * carousel menu, while a small state machine slides a tip panel in and out. Most positions use
 * 14-bit fixed point, where 16384 is one unit, and the cue ball is clamped either to a rectangle or
 * to a circle of radius 15 units around (59, -147). Loaders fill integer tables from numbered
 * resources, and setup methods place Sprite objects before each screen is shown. Each menu
 * and tip call advances its animation by one fixed step.
 */
/**
 * Nearly all state is static, so every instance shares the same menu, cue ball, item and profile
 * data.
 */
	/**
	 * Moves the cue ball one cueBallStep for the first held direction in the order clipValues[11],
	 * [10], [8], [9], so two directions never combine in one call. Returns true when any of them
	 * moved it. Behind the head string in mode 1 (behindHeadString) three directions clamp to a
	 * circle; otherwise each direction clamps to a fixed edge.
	 */
	private static final boolean moveCueBall() {
		boolean result = false;

		if (hasKeyEvent(clipValues[11])) {
			result = true;
			cueBall.move(cueBallStep, 0);
			if (behindHeadString && playMode == 1) {
				int[] position = new int[2];
				// Get position relative to the arena centre
				position[0] = cueBall.x - 966656;
				position[1] = cueBall.y + 2408448;

				// Keep the cue ball within the circular boundary
				int length = vectorLength(position);
				// 245760 is 15 units. The factor is (245760 << 28) / length >> 14, i.e. radius
				// over length scaled by 16384. For length 491520 it is 134217728 >> 14 = 8192, a
				// half, which pulls the offset back onto the circle before the centre is added
				// again.
				if (length > 245760) {
					scaleVector(position, (int) (65970697666560L / length >> 14));
					cueBall.x = position[0] + 966656;
					cueBall.y = position[1] - 2408448;
				}
			} else if (cueBall.x > 1601536) {
				cueBall.x = 1601536;
			}
		} else if (hasKeyEvent(clipValues[10])) {
			result = true;
			cueBall.move(-cueBallStep, 0);
			if (behindHeadString && playMode == 1) {
				int[] position = new int[2];
				position[0] = cueBall.x - 966656;
				position[1] = cueBall.y + 2408448;
				int length = vectorLength(position);
				if (length > 245760) {
					scaleVector(position, (int) (65970697666560L / length >> 14));
					cueBall.x = position[0] + 966656;
					cueBall.y = position[1] - 2408448;
				}
			} else if (cueBall.x < 299008) {
				cueBall.x = 299008;
			}
		} else if (hasKeyEvent(clipValues[8])) {
			result = true;
			cueBall.move(0, cueBallStep);
			// For this direction, race view clamps y at -2424832 whatever gameMode is; the
			// circular test is not applied.
			if (behindHeadString) {
				if (cueBall.y > -2424832) {
					cueBall.y = -2424832;
				}
			} else if (cueBall.y > -266240) {
				cueBall.y = -266240;
			}
		} else if (hasKeyEvent(clipValues[9])) {
			result = true;
			cueBall.move(0, -cueBallStep);
			// Only arena race view gets the circle test here; every other case clamps y from below
			// at -3076096.
			if (behindHeadString && playMode == 1) {
				if (playMode == 1) {
					int[] position = new int[2];
					position[0] = cueBall.x - 966656;
					position[1] = cueBall.y + 2408448;
					int length = vectorLength(position);
					if (length > 245760) {
						scaleVector(position, (int) (65970697666560L / length >> 14));
						cueBall.x = position[0] + 966656;
						cueBall.y = position[1] - 2408448;
					}
				}
			} else if (cueBall.y < -3076096) {
				cueBall.y = -3076096;
			}
		}
		return result;
	}

	/**
	 * Acts on selectedChoice, not on the action argument. Item 0 flips muted and
	 * introToggle together, stops sound when it turns off, and shows the label text for the new
	 * setting. Items 1 and 2 mark themselves as locked.
	 */
	private final void activateMenuItem(int action) {
		switch (selectedChoice) {
		case 0:
			muted = !muted;
			introToggle = !introToggle;
			if (!introToggle) {
				stopAll();
			}
			setItemLabel(labelButtons[3], stringAt(muted ? 131074 : 131075));
			setRepaint(true);
			break;
		case 1:
			// Only the first locked item is recorded: errorText keeps its label text before it is
			// replaced by the lock message. Later presses while errorIndex is set change nothing.
			if (errorIndex == -1) {
				scrollable = true;
				errorIndex = selectedChoice;
				errorShown = true;
				errorText = labels[labelButtons[errorIndex].anim];
				setItemLabel(labelButtons[errorIndex], "Bloqu\u00e9 dans la d\u00e9mo");
			}
			setRepaint(true);
			break;
		case 2:
			if (errorIndex == -1) {
				scrollable = true;
				errorIndex = selectedChoice;
				errorShown = true;
				errorText = labels[labelButtons[errorIndex].anim];
				setItemLabel(labelButtons[errorIndex], "Bloqu\u00e9 dans la d\u00e9mo");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Gives the two players mirrored values: slots 0 and 1 of the first get 254 and of the second
	 * 65024, which is 254 << 8. Frames 3 and 11 are used, or 1 and 3 in gameMode 1, and both
	 * player items are shown without animating. first and second must be 0 or 1, since playerMasks
	 * has room for only two players.
	 */
	private final void setupVersus(int first, int second) {
		openTable = false;
		showArrows = true;
		pressedFlags[0] = true;
		pressedFlags[1] = true;
		playerMasks[(first << 2) + 0] = 254;
		playerMasks[(second << 2) + 0] = 65024;
		playerMasks[(first << 2) + 1] = 254;
		playerMasks[(second << 2) + 1] = 65024;
		navButtons[first].frame = 3;
		navButtons[second].frame = 11;
		if (playMode == 1) {
			navButtons[first].frame = 1;
			navButtons[second].frame = 3;
		}
		navButtons[0].looping = false;
		navButtons[1].looping = false;
		navButtons[0].addToLayer();
		navButtons[1].addToLayer();
	}

	/**
	 * Resets all 40 pool entries to blank items with kind -1, then builds the text items for
	 * the two names, the scores and the times.
	 */
	private final void createItems() {
		for (int i = 0; i < 40; i++) {
			items[i] = new Sprite();
			items[i].kind = -1;
		}
		if (nameLabels == null) {
			nameLabels = new Sprite[2];
		}
		if (nameLabels == null) {
			nameLabels = new Sprite[2];
		}
		for (int i = 0; i < 2; i++) {
			nameLabels[i] = allocItem("");
			nameLabels[i].setState(39, 0, 0, -99, -99, -99, 1, 1, true);
		}
		for (int i = 0; i < 2; i++) {
			buttons[i] = allocItem("");
			buttons[i].setState(39, 0, 209, -99, -99, 0, 8, 2, false);
			choiceButtons[i] = allocItem("");
			choiceButtons[i].setState(39, choiceButtons[i].x, 209, -99, -99, 0, 8, 2, choiceButtons[i].locked);
			choiceButtons[i] = allocItem("");
		}
		choiceButtons[2] = allocItem("");
		choiceButtons[2].setState(39, 86, 209, -99, -99, 0, 8, 2, choiceButtons[0].locked);
	}

	/**
	 * Writes a point near (59, -147) in 14-bit fixed point. The shift binds loosest, so each whole
	 * sum is shifted. With offset 3, the positive branch and a drop of 5, x = 62 << 14 = 1015808
	 * and y = -152 << 14 = -2490368. A larger sideways offset leaves less room for the drop, since
	 * that range is 15 - offset.
	 */
	private static final void randomStartPosition(int[] position) {
		int offset = randomBelow(15);
		int y = -randomBelow(15 - offset);
		setVector(position, (randomBelow(2) < 1 ? -offset : offset) + 58 + 1 << 14, y - 147 << 14);
	}

	/**
	 * Loads only when table is null; otherwise it returns the table unchanged. The resource is
	 * opened, read whole and closed, with updateResources(-1) after both opening and closing. Each 4
	 * bytes become one int through readIntBE, so a 20-byte resource gives five ints, and any bytes
	 * past a multiple of four are dropped.
	 */
	private static final int[] loadIntTable(int[] table, int resourceId) {
		if (table == null) {
			requestResource(resourceId);
			updateResources(-1);
			byte[] data = loadBytes(resourceId);
			table = new int[data.length >> 2];
			int offset = 0;
			for (int i = 0; i < table.length; i++) {
				table[i] = readIntBE(data, offset);
				offset += 4;
			}
			releaseResource(resourceId);
			updateResources(-1);
		}
		return table;
	}

	/**
	 * levelTable is replaced with a fresh array first, so all five track tables are read again on
	 * every call. trickShots, openTricks and rankTable load only the first time, and openTricks gets
	 * one byte per trickShots entry.
	 */
	private static final void loadTracks() {
		levelTable = new int[5][];
		levelTable[0] = loadIntTable(levelTable[0], 33);
		levelTable[1] = loadIntTable(levelTable[1], 31);
		levelTable[2] = loadIntTable(levelTable[2], 27);
		levelTable[3] = loadIntTable(levelTable[3], 32);
		levelTable[4] = loadIntTable(levelTable[4], 28);
		baseColor = 49216;
		trickShots = loadIntTable(trickShots, 34);
		if (openTricks == null) {
			openTricks = new byte[trickShots.length];
		}
		// Eight rows of four ints, read row by row, consume 128 bytes of resource 22.
		if (rankTable == null) {
			requestResource(22);
			updateResources(-1);
			byte[] data = loadBytes(22);
			rankTable = new int[8][4];
			int offset = 0;
			for (int row = 0; row < 8; row++) {
				for (int col = 0; col < 4; col++) {
					rankTable[row][col] = readIntBE(data, offset);
					offset += 4;
				}
			}
			releaseResource(22);
			updateResources(-1);
		}
	}

	/**
	 * Starts a tip only when tips are enabled, none is running (panelState 0) and pendingTip() is
	 * nonzero. The panel is placed at y 220, the bottom edge of the 176x220 clip used in
	 * drawSelectionRing, so updateTip slides it up from below. The two lines sit 3 and 14 pixels
	 * below the panel's top. New text items are created each time, and hideTip releases them.
	 */
	private final void showTip() {
		if (muted && panelState == 0 && pendingTip() != 0) {
			infoBox.setState(-99, 0, 220, 119, 26, -99, -99, -99, false);
			infoBox.addToLayer();
			panelButtons[0] = allocItem(stringAt(131078));
			panelButtons[0].setState(39, infoBox.x + 3, infoBox.y + 3, 0, -99, 0, 8, 2, false);
			panelButtons[0].addToLayer();
			panelButtons[1] = allocItem(stringAt(131079));
			panelButtons[1].setState(39, infoBox.x + 3, infoBox.y + 14, 0, -99, 0, 8, 2, false);
			panelButtons[1].addToLayer();
			panelState = 1;
			return;
		}
	}

	/**
	 * State 1 slides everything up 2 pixels per call, so going from 220 to 194 takes 13 calls and
	 * exposes the 26-pixel panel. State 2 waits for the 4000 ms timer or a key press. State 3
	 * slides down until the panel is below 220, then hideTip returns it to state 0.
	 */
	private final void updateTip() {
		if (!muted) {
			return;
		}
		switch (panelState) {
		case 1:
			// Slide the tip panel in
			panelButtons[0].y -= 2;
			panelButtons[1].y -= 2;
			infoBox.y -= 2;
			if (infoBox.y <= 194) {
				setTimeout(4000L);
				panelState = 2;
			}
			return;
		case 2:
			// heldKeys & ~prevKeys keeps only keys that are down now and were up last frame, so a
			// key held from before does not dismiss the tip.
			if (hasTimedOut() || (heldKeys & ~prevKeys) != 0) {
				panelState = 3;
			}
			return;
		case 3:
			// Slide the tip panel out
			panelButtons[0].y += 2;
			panelButtons[1].y += 2;
			infoBox.y += 2;
			if (infoBox.y > 220) {
				hideTip();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns at once when no tip is showing, so repeated calls release the text items only once;
	 * afterwards nextTip advances to the next tip.
	 */
	private final void hideTip() {
		if (panelState == 0) {
			return;
		}
		panelState = 0;
		panelButtons[0].removeFromLayer();
		panelButtons[1].removeFromLayer();
		infoBox.removeFromLayer();
		releaseItem(panelButtons[0]);
		releaseItem(panelButtons[1]);
		nextTip();
	}

	/**
	 * selectedChoice is the visible row from 0 to 5, and levelCursor is the position in the whole list
	 * of openTrickCount entries. Down (clipValues[3] or [5]) and up ([2] or [4]) step both values first,
	 * scroll the list when the row leaves the six visible rows, then step back whichever went out
	 * of range.
	 */
	private final void moveCursor() {
		lastCursor = levelCursor;

		if (hasKeyEvent(clipValues[3] | clipValues[5])) {
			selectedChoice++;
			levelCursor++;
			// Scrolls only when the cursor was already on the last row and levelCursor is still
			// inside the list. Row 5 at index 7 of 10 becomes row 6, index 8, so onScrollDown gets
			// 70 + openTricks[8] and the row is pulled back to 5.
			if (levelCursor != lastCursor && selectedChoice > 5 && levelCursor >= 6 && levelCursor < openTrickCount) {
				onScrollDown(70 + openTricks[levelCursor]);
				setRepaint(true);
			}
			if (selectedChoice >= 6) {
				selectedChoice--;
			}
			if (levelCursor >= openTrickCount) {
				levelCursor--;
			}
			// The up arrow appears once entries lie above the window, and the down arrow goes when
			// the last entry is reached.
			if (levelCursor >= 6 && !scrollUpArrow.isLinked()) {
				scrollUpArrow.addToLayer();
			}
			if (levelCursor >= openTrickCount - 1 && scrollDownArrow.isLinked()) {
				scrollDownArrow.removeFromLayer();
			}
			// The cursor sits 8 pixels left of the row label and 1 pixel lower.
			cursorButton.x = labelButtons[selectedChoice].x - 6 - 2;
			cursorButton.y = labelButtons[selectedChoice].y + 1;
			cursorMoved = true;
		} else if (hasKeyEvent(clipValues[2] | clipValues[4])) {
			selectedChoice--;
			levelCursor--;
			if (levelCursor != lastCursor && selectedChoice < 0 && levelCursor >= 0) {
				onScrollUp(70 + openTricks[levelCursor]);
				setRepaint(true);
			}
			if (selectedChoice < 0) {
				selectedChoice++;
			}
			if (levelCursor < 0) {
				levelCursor++;
			}
			if (levelCursor <= 0 && scrollUpArrow.isLinked()) {
				scrollUpArrow.removeFromLayer();
			}
			// The down arrow comes back when more than six entries remain from levelCursor onward.
			if (levelCursor < openTrickCount - 6 && !scrollDownArrow.isLinked()) {
				scrollDownArrow.addToLayer();
			}
			cursorButton.x = labelButtons[selectedChoice].x - 6 - 2;
			cursorButton.y = labelButtons[selectedChoice].y + 1;
			cursorMoved = true;
		}
	}

	/**
	 * Runs the carousel menu for one frame. menuState 0 is idle and 1 is scrolling. State 3 moves
	 * the highlight to the chosen label, 4 slides that label off to the right, and 5 ends the
	 * sequence. scrollOffset eases back to zero by 7 pixels per frame, and every label moves with
	 * it. The highlight oscillates while menuState is 2 or less.
	 */
	private final void updateCarousel() {
		// ** Initialise **//
		if (listDirty || carouselCleared) {
			if (listDirty) {}
			setMenu(6);
			selectedChoice = bonusEnabled;
			labelButtons[0].removeFromLayer();
			// Centres a line whose height comes from glyph 35's metrics[2] inside the 40-pixel
			// band that starts at y 140.
			listTop = 140 + (40 - (FontTable.cache[35].cellSizes[2] & 0xff) >> 1);
			int y = listTop;
			int maxWidth = 0;
			int count = 0;
			int item = selectedChoice;
			// Labels are placed from the selected one downward in 14-pixel steps. After half of
			// them, y jumps above the centre so the rest fill in above. With 6 items and selection
			// 4, items 4, 5 and 0 get centre, +14 and +28, then items 1, 2 and 3 get centre -42,
			// -28 and -14.
			while (count < visibleCount) {
				// Wrap-around
				if (item >= visibleCount) {
					item = 0;
				}
				labelButtons[item].y = y;
				labelButtons[item].locked = true;
				if (count == (visibleCount >> 1) - 1) {
					y = listTop - (visibleCount >> 1) * 14;
				} else {
					y += 14;
				}
				// Find largest label width
				int width = measureWidth(labels[labelButtons[count].anim]);
				if (width > maxWidth) {
					maxWidth = width;
				}
				count++;
				item++;
			}
			// The lock message can replace a label, so its width counts toward the widest. The
			// highlight is placed 15 pixels left of that width when centred on x 88.
			int width = measureWidth("Bloqu\u00e9 dans la d\u00e9mo");
			if (width > maxWidth) {
				maxWidth = width;
			}
			carouselHighlight.x = 88 - (maxWidth >> 1) - 15;
			carouselHighlight.y = 159;
			scrollBase = carouselHighlight.x;
		}
		// Adding choiceCount before the modulo keeps the neighbour index non-negative: with 10
		// entries and selection 0, the one above is (0 - 1 + 10) % 10 = 9.
		labelButtons[(selectedChoice + 1 + choiceCount) % choiceCount].addToLayer();
		labelButtons[selectedChoice].addToLayer();
		labelButtons[(selectedChoice - 1 + choiceCount) % choiceCount].addToLayer();
		if (listDirty) {
			scrollState = 0;
			Sprite.resetRegion(0);
			clipRect[0] = 0;
			clipRect[1] = 140;
			clipRect[2] = 176;
			clipRect[3] = 40;
			listDirty = false;
			scrollOffset = 0;
			carouselHighlight.addToLayer();
			scrollUpArrow.setPosition(88, clipRect[1] - 2);
			scrollUpArrow.addToLayer();
			scrollDownArrow.setPosition(88, clipRect[1] + clipRect[3] + 0);
			scrollDownArrow.addToLayer();
			setButtonLabels(-1, 131090);
		} else {
			useClipRect = true;
		}
		int deltay = 0;
		int firePressed = 0;
		if ((heldKeys & ~prevKeys & clipValues[6]) != 0) {
			firePressed = 1;
		}
		// When nothing scrolls and fire is not newly pressed, the items two away are hidden, so
		// only the selection and its neighbours stay drawn.
		if (scrollDelta == 0 && scrollState < 2 && firePressed == 0) {
			footerSprite.dirty = true;
			labelButtons[(selectedChoice + 2 + choiceCount) % choiceCount].removeFromLayer();
			labelButtons[(selectedChoice - 2 + choiceCount) % choiceCount].removeFromLayer();
			refreshMenu(true, false);
		} else if (scrollDelta < 0 && scrollState < 2) {
			deltay = 7;
		} else if (scrollDelta > 0 && scrollState < 2) {
			deltay = -7;
		}
		scrollDelta += deltay;

		// Start any new scroll action
		if (deltay != 0 || errorShown) {
			if (!errorShown) {
				scrollState = 1;
			}
			footerSprite.dirty = true;
			// Labels passing bottom wrap up by bottom - top, which is (visibleCount >> 1) * 28
			// pixels, and the reverse for the top, keeping them on a loop. When errorShown is set,
			// positions stay still, everything is redrawn once, and the flag is cleared.
			int top = listTop - (visibleCount >> 1) * 14;
			int bottom = listTop + (visibleCount >> 1) * 14;
			for (int i = 0; i < visibleCount; i++) {
				if (!errorShown) {
					labelButtons[i].y += deltay;
					if (labelButtons[i].y >= bottom) {
						labelButtons[i].y -= bottom - top;
					} else if (labelButtons[i].y < top) {
						labelButtons[i].y += bottom - top;
					}
				}
				labelButtons[i].dirty = true;
			}
			setRepaint(true);
			errorShown = false;
		}

		// End scroll action
		if (scrollDelta == 0 && scrollState == 1) {
			scrollState = 0;
		}

		// If no scroll is running, allow the user to select
		if (scrollDelta == 0 && scrollState == 0 && (heldKeys & ~prevKeys & clipValues[6]) != 0) {
			if (selectedChoice == 0) {
				stopAll();
				try {
					Thread.sleep(50L);
				} catch (Exception e) {
				}
				queuePlay(5, true, 1);
			} else {
				startSound(-1);
			}
			if (selectedChoice == 1 || selectedChoice == 2 || selectedChoice == 3 || selectedChoice == 4 || selectedChoice == 9) {
				errorIndex = selectedChoice;
				errorShown = true;
				if (errorText == null) {
					errorText = labels[labelButtons[errorIndex].anim];
					setItemLabel(labelButtons[errorIndex], "Bloqu\u00e9 dans la d\u00e9mo");
				}
			}
			if (selectedChoice != errorIndex) {
				scrollState = 3;
			}
		}
		if (scrollState != 0 && scrollState != 1) {
			if (scrollState == 2) {
				scrollOffset += 12;
				int phase = scrollOffset;
				if (scrollOffset >= 184 && scrollOffset <= 200) {
					startSound(-1);
					scrollState = 3;
					scrollOffset = carouselHighlight.x;
				}
				carouselHighlight.dirty = true;
			} else if (scrollState == 3) {
				// Move the highlight to the selected label
				carouselHighlight.x += 12;
				// The highlight moves right 12 pixels per frame and stops at the selected label's
				// x minus half its text width, treating the label's x as its centre.
				if (carouselHighlight.x >= labelButtons[selectedChoice].x - (measureWidth(labels[labelButtons[selectedChoice].anim]) >> 1)) {
					carouselHighlight.x = labelButtons[selectedChoice].x - (measureWidth(labels[labelButtons[selectedChoice].anim]) >> 1);
					scrollState = 4;
				}
				labelButtons[(selectedChoice + 1 + choiceCount) % choiceCount].dirty = true;
				labelButtons[selectedChoice].dirty = true;
				labelButtons[(selectedChoice - 1 + choiceCount) % choiceCount].dirty = true;
				setRepaint(true);
			} else if (scrollState == 4) {
				// Slide the selected label off screen
				labelButtons[selectedChoice].x += 16;
				// Ends once the label's x exceeds 264, that is 176 beyond 88.
				if (labelButtons[selectedChoice].x - 88 > 176) {
					scrollState = 5;
				}
				labelButtons[(selectedChoice + 1 + choiceCount) % choiceCount].dirty = true;
				labelButtons[selectedChoice].dirty = true;
				labelButtons[(selectedChoice - 1 + choiceCount) % choiceCount].dirty = true;
				cursorButton.x += 16;
				setRepaint(true);
			}
		} else {
			scrollOffset += 6;
		}

		// Make the highlight oscillate
		if (scrollState <= 2) {
			if (scrollOffset > 256) {
				scrollOffset -= 256;
			}
			// The offset is fixedCos of the phase times 10, shifted down 14 bits, so a cosine of
			// 16384 gives +10 pixels and -16384 gives -10 around scrollBase. Idle frames add 6
			// to the phase, which wraps at 256.
			int amount = fixedCos(scrollOffset) * 10 >> 14;
			carouselHighlight.x = scrollBase + amount;
		}
	}

	/**
	 * Copies chosenMode into playMode and loads the stage: modes 0 and 1 use stage 37, mode 1
	 * also sets up the arena, and mode 2 uses stage 44. It then resets players and timers, clears
	 * rematch and finished, builds the HUD and marks the game started.
	 */
	private final void initGameMode() {
		playMode = chosenMode;
		difficulty = 4;
		if (playMode == 0) {
			createBalls();
			loadStage(37);
		} else if (playMode == 1) {
			createBalls();
			loadStage(37);
			setupArena();
		} else if (playMode == 2) {
			createBalls();
			loadStage(44);
		}
		resetPlayers();
		inPlay = false;
		bonusFlag = false;
		resetTimers();
		// For bonusEnabled 1, the profile's counter in column 5 drops by one and never goes below
		// zero.
		if (bonusEnabled == 1) {
			if (careerSlots[currentSlot][5] > 0) {
				careerSlots[currentSlot][5]--;
			} else {
				careerSlots[currentSlot][5] = 0;
			}
		}
		// Mode 2 starts both players at speed level 1: slot 1 of each player gets 1 << 1 = 2, and
		// both items show frame 1.
		if (playMode == 2) {
			showArrows = true;
			openTable = false;
			targetBall = 1;
			playerMasks[(bankIndex << 2) + 1] = 1 << targetBall;
			playerMasks[(1 - bankIndex << 2) + 1] = 1 << targetBall;
			navButtons[0].frame = targetBall;
			navButtons[1].frame = targetBall;
			queueText(65566, 0);
		} else {
			targetBall = 0;
		}
		initHud();
		levelComplete = true;
		setRepaint(true);
		if (bonusEnabled == 0) {
			queueText(917504 + offsetTable[characters[1]], 1);
			stopAll();
			queuePlay(4, true, 1);
		}
	}

	/**
	 * Splits the credit text into lines only once, then fills up to six items with the first
	 * lines, 20 pixels apart starting at y 159.
	 */
	private final void loadMenuItems() {
		if (menuLabels == null) {
			String text = wrapText(messageText, 132);
			menuLabelCount = countSegments(text);
			menuLabels = new String[menuLabelCount];

			int ptr = 0;
			int previous = -1;
			for (int i = 0; i < menuLabelCount; i++) {
				// Lines end at '|' or at character 127
				int bar = text.indexOf(124, ptr);
				int mark = text.indexOf(127, ptr);
				int end;
				if (bar != -1 && mark != -1) {
					end = Math.min(bar, mark);
				} else {
					end = Math.max(bar, mark);
				}
				if (end == -1) {
					end = text.length();
				}
				menuLabels[i] = text.substring(ptr, end);
				ptr = end + 1;
			}
		}

		// Determine max visible items that can be shown
		visibleMenuItems = Math.min(menuLabelCount, 6);
		menuLabelIndex = 0;

		int yc = 159;
		for (int i = 0; i < visibleMenuItems; i++) {
			labelButtons[i] = allocItem(menuLabels[menuLabelIndex]);
			labelButtons[i].setState(39, 88, yc, -99, -99, 1, 8, 1, false);
			labelButtons[i].addToLayer();
			yc += 20;
			menuLabelIndex++;
		}
	}

	/**
	 * Moves every credit item up 1 pixel. An item above y 40 takes the next line and jumps down
	 * 120 pixels, six rows of 20, reusing the item. With no lines left it is released and counted
	 * off instead. The count restarts from visibleMenuItems each call, and a released item stays
	 * above 40, so the result reaches zero once every item has passed the top with no lines left.
	 */
	private final int scrollMenuItems() {
		int step = 1;
		int remaining = visibleMenuItems;
		for (int i = 0; i < visibleMenuItems; i++) {
			// Step up menu items
			labelButtons[i].y -= step;
			if (labelButtons[i].y < 40) {
				if (menuLabelIndex < menuLabelCount) {
					setItemLabel(labelButtons[i], menuLabels[menuLabelIndex++]);
					labelButtons[i].y += 120;
				} else {
					releaseItem(labelButtons[i]);
					remaining--;
				}
			}
		}
		return remaining;
	}

	/**
	 * Bounces pulse between 0 and 16384. The step grows with pulse, from 491 at 0 to 491 + 819 =
	 * 1310 at 16384, so it moves faster near the top. Any overshoot is clamped and reverses
	 * direction.
	 */
	private final void pulseValue() {
		int rate = (int) (lastSpeed * 819L >> 14) + 491;
		if (fadingIn) {
			lastSpeed += rate;
			if (lastSpeed > 16384) {
				lastSpeed = 16384;
				fadingIn = false;
			}
		} else {
			lastSpeed -= rate;
			if (lastSpeed < 0) {
				lastSpeed = 0;
				fadingIn = true;
			}
		}
	}

	/**
	 * Eases colorNow toward colorTarget channel by channel; once they match, the target swaps
	 * between colorA and colorB. It then draws a 6-pixel circle centred on
	 * objects[index].view under a full 176x220 clip.
	 */
	static final void drawSelectionRing(Graphics graphics, int index) {
		if (colorTarget == colorNow) {
			colorTarget = colorTarget == colorA ? colorB : colorA;
		} else {
			// Move each colour channel halfway towards the target
			int[] target = { (colorTarget & 0xff0000) >> 16, (colorTarget & 0xff00) >> 8, colorTarget & 0xff };
			int[] current = { (colorNow & 0xff0000) >> 16, (colorNow & 0xff00) >> 8, colorNow & 0xff };
			for (int i = 0; i < 3; i++) {
				if (current[i] < target[i]) {
					// Adding half the gap plus one never overshoots and always closes the gap: 0
					// toward 255 goes 128, 192, 224, 240, 248, 252, 254, 255.
					current[i] += (target[i] - current[i] >> 1) + 1;
				} else if (current[i] > target[i]) {
					current[i] -= (current[i] - target[i] >> 1) + 1;
				}
			}
			colorNow = current[0] << 16 | current[1] << 8 | current[2];
		}
		graphics.setColor(colorNow);
		graphics.setClip(0, 0, 176, 220);
		int size = 6;
		graphics.drawArc(balls[index].sprite.x - 3, balls[index].sprite.y - 3, size, size, 0, 360);
	}

	/**
	 * ndIndex becomes 1 with countdown 0 when a second player id exists (controllers[1] is not
	 * -1); otherwise ndIndex is 0 and countdown is 60. bankIndex is 0 either way. Right-side
	 * texts end at 176 - 45. Both chosen characters start just off screen at x -40 and 216, and
	 * the second is flipped.
	 */
	private final void setupVersusScreen() {
		if (controllers[1] != -1) {
			ndIndex = 1;
			bankIndex = 0;
			tableX = 0;
		} else {
			ndIndex = 0;
			bankIndex = 0;
			tableX = 60;
		}
		nameLabels[0].setState(39, 45, 144, -99, -99, -99, -99, 2, false);
		nameLabels[0].addToLayer();
		nameLabels[1].setState(39, 176 - measureWidth(playerNames[1]) - 5 - 40, 144, -99, -99, -99, -99, 2, false);
		nameLabels[1].addToLayer();
		String leftText = stringAt(131117);
		labelButtons[0] = allocItem(leftText);
		labelButtons[0].setState(39, 45, 68, -99, -99, -99, -99, 2, false);
		labelButtons[0].addToLayer();
		String rightText = stringAt(controllers[1] == -1 ? 131118 : 131119);
		labelButtons[1] = allocItem(rightText);
		labelButtons[1].setState(39, 176 - measureWidth(rightText) - 5 - 40, 68, -99, -99, -99, -99, 2, false);
		labelButtons[1].addToLayer();
		clearButton.frame = 0;
		clearButton.tick = 0;
		clearButton.addToLayer();
		int first = characters[0];
		portraitSprites[first].setState(portraitSprites[first].kind, -40, 140, -99, 0, -99, -99, 2, false);
		portraitSprites[first].setFlag(false, (byte) 1);
		portraitSprites[first].addToLayer();
		int second = characters[1];
		portraitSprites[second].setState(portraitSprites[second].kind, 216, 140, -99, 0, -99, -99, 2, false);
		portraitSprites[second].setFlag(true, (byte) 1);
		portraitSprites[second].addToLayer();
	}

	/**
	 * Sets the same clip band that updateCarousel uses: the full 176-pixel width, 40 pixels tall
	 * from y 140.
	 */
	private static final void createMenuBackground() {
		footerSprite = new Sprite();
		footerSprite.setState(82, 0, 0, -99, -99, -99, 7, 2, true);
		clipRect[0] = 0;
		clipRect[1] = 140;
		clipRect[2] = 176;
		clipRect[3] = 40;
		footerSprite.addToLayer();
	}

/*
 * Menu, dialog, loading and round-setup logic for a MIDP Canvas, kept mostly in static fields
 * shared by every routine. Menu routines place Sprite buttons (choiceButtons, labelButtons,
 * portraitSprites, balls) and add them to a layer. Navigation reads newly pressed keys as
 * heldKeys & ~prevKeys, masked by entries of clipValues, and moves selectedChoice, marking
 * the affected sprites dirty so they are redrawn. Round routines reset bodies, prefetch slots,
 * refresh layers and queue cues in a fixed order. initTileTable must run before any key test,
 * because every key mask comes from clipValues.
 */
    /**
     * Creates a new title sprite on every call, replacing any earlier one, and sets its fixed
     * layout values; it is not added to a layer here.
     */
    private static final void initTitleSprite() {
        carouselHighlight = new Sprite();
        carouselHighlight.setState(24, 40, 159, -99, -99, 0, 0, 2, false);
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
        int choice1Label, choice0Label;
        if (menuId == 41) {
            choice1Label = 131099;
            choice0Label = 131100;
        } else if (menuId == 43) {
            // Menu 43 locks the buttons of both banks' selected slots before it shows its own
            // label pair.
            if (portraitSprites[characters[1]] != null)
                portraitSprites[characters[1]].locked = true;
            if (portraitSprites[characters[0]] != null)
                portraitSprites[characters[0]].locked = true;
            choice1Label = 131101;
            choice0Label = 131102;
        } else {
            choice1Label = 131092;
            choice0Label = 131091;
        }
        int lift = 0;
        // A third choice sits at the bottom, and lift moves the other two up by one row of 11
        // pixels to make room for it.
        if (menuId == 30 || menuId == 31 || menuId == 41 || menuId == 42) {
            choiceCount = 3;
            setItemLabel(choiceButtons[2], stringAt(44));
            choiceButtons[2].setState(39, 86, layoutBar.y + layoutBar.anim - 11 - 3 + 0, -99, -99, 1, 8, 2, true);
            choiceButtons[2].addToLayer();
            lift = 11;
        }
        setItemLabel(choiceButtons[1], stringAt(choice1Label));
        choiceButtons[1].setState(39, 86, layoutBar.y + layoutBar.anim - 11 - 3 - lift + 0, -99, -99, 1, 8, 2, true);
        choiceButtons[1].addToLayer();
        setItemLabel(choiceButtons[0], stringAt(choice0Label));
        // With bar bottom 160, three choices give y 146 for [2], 135 for [1] and 124 for [0]; two
        // choices give 146 for [1] and 135 for [0].
        choiceButtons[0].setState(39, 86, layoutBar.y + layoutBar.anim - 11 * 2 - 3 - lift + 0 + 0, -99, -99, 1, 8,
                2, true);
        choiceButtons[0].addToLayer();
        // The cursor sits one pixel below the chosen button, and handleNavigation keeps that same
        // offset.
        cursorButton.y = choiceButtons[selectedChoice].y + 1;
        cursorButton.locked = true;
        cursorButton.addToLayer();
    }

    private final void handleNavigation() {
        int choice1Label, choice0Label;
        if (menuId == 41) {
            choice1Label = 131099;
            choice0Label = 131100;
        } else if (menuId == 43) {
            choice1Label = 131101;
            choice0Label = 131102;
        } else {
            choice1Label = 131092;
            choice0Label = 131091;
        }
        int move = 0;
        // The keys count only on the call where they are pressed and not released, so holding a
        // key moves the cursor once; masks 5 and 3 move down and masks 4 and 2 move up.
        if ((heldKeys & ~prevKeys & (clipValues[5] | clipValues[3])) != 0) {
            move = 1;
        } else if ((heldKeys & ~prevKeys & (clipValues[4] | clipValues[2])) != 0) {
            move = -1;
        }
        // A set reshown flag forces one step forward unless choice 1 is already selected, and the
        // flag is cleared on every call whether it was used or not.
        if (reshown && selectedChoice != 1) {
            move = 1;
        }
        reshown = false;
        if (move != 0) {
            // The old cursor area is redrawn from backGraphics, and both the old and the new
            // button are marked dirty so neither keeps stale highlight pixels.
            cursorButton.drawHighlight(backGraphics, 0, 0);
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
        if (balls != null) {
            for (int idx = 0; idx < 16; idx++) {
                balls[idx].state = 0;
                setVector(balls[idx].offsetA, 0, 0);
                setVector(balls[idx].offsetB, 0, 0);
                balls[idx].moveCount = 0;
                balls[idx].tileX = 0;
                balls[idx].tileY = 0;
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
        // The selection starts on the first character isSelectable allows.
        while (!isSelectable(selectedChoice) && selectedChoice < 9)
            selectedChoice++;
        headerButton.setPosition(12, 64);
        headerButton.addToLayer();
        for (int idx = 8; idx >= 0; idx--) {
            portraitSprites[idx].setPosition(108, 118);
            portraitSprites[idx].setAnim(isSelectable(idx) ? 0 : 0);
            // Flag 32 is set on closed slots and cleared on open ones, and flag 1 is always
            // cleared.
            portraitSprites[idx].setFlag(!isSelectable(idx), (byte) 32);
            portraitSprites[idx].setFlag(false, (byte) 1);
        }
        portraitSprites[selectedChoice].addToLayer();
        // Label 1 changes text depending on whether this bank's controllers is -1. In level 2 it
        // joins two texts with "|" and sits 10 pixels higher to fit the second line.
        if (controllers[bankIndex] == -1) {
            if (gameLevel == 2) {
                labelButtons[1] = allocItem(
                        new StringBuffer().append(stringAt(bankIndex == 0 ? 131117 : 131118)).append("|")
                                .append(stringAt(50)).toString());
                labelButtons[1].setPosition(88, 5);
            } else {
                labelButtons[1] = allocItem(stringAt(50));
                labelButtons[1].setPosition(88, 15);
            }
        } else {
            labelButtons[1] = allocItem(stringAt(51));
            labelButtons[1].setPosition(88, 15);
        }
        labelButtons[1].nextAnim = 1;
        // Labels 0 and 5 take text ids offset by selectedChoice, so they describe the slot first
        // shown.
        labelButtons[0] = allocItem(stringAt(262144 + selectedChoice));
        labelButtons[0].setPosition(23, 110);
        labelButtons[2] = allocItem(stringAt(52));
        labelButtons[2].setPosition(15, 50);
        labelButtons[3] = allocItem(stringAt(53));
        labelButtons[3].setPosition(15, 158);
        String firstText = stringAt(262154);
        String secondText = stringAt(262155 + selectedChoice);
        labelButtons[4] = allocItem(firstText);
        // Labels 4 and 5 end at x 152, measured with measureWidth; label 4 has a further 5-pixel
        // margin, and label 5 sits tabWidth pixels below it.
        labelButtons[4].setPosition(152 - measureWidth(firstText) - 5, 120);
        labelButtons[5] = allocItem(secondText);
        labelButtons[5].setPosition(152 - measureWidth(secondText), 120 + tabWidth);
        for (int idx = 0; idx < 6; idx++) {
            labelButtons[idx].kind = 39;
            labelButtons[idx].locked = true;
            labelButtons[idx].addToLayer();
        }
    }

    /**
     * Puts the cue ball back to its idle look (animation and variant 2, direction 3, no target,
     * stopped) and restores the dialog sprite and colours.
     */
    private final void resetGameState() {
        isFinished = false;
        dialogNode.sprite.addToLayer();
        dialogNode.sprite.locked = false;
        setButtonLabels(-1, 131094);
        cueStick.sprite.anim = 0;
        cueBall.active = false;
        cueBall.target = null;
        cueBall.moving = false;
        cueBall.tileX = 0;
        cueBall.tileY = 0;
        cueBall.sprite.setAnim(2);
        cueBall.sprite.setVariant(2);
        cueBall.sprite.addToLayer();
        cueBall.direction = 3;
        // A finished run outside play goes to the game-over state; otherwise the cue ball goes back
        // to its fixed start unless eFlag keeps its current position.
        if (levelComplete && !inPlay) {
            cueStick.sprite.removeFromLayer();
            behindHeadString = true;
            refreshLayers(true);
        } else if (!eFlag) {
            cueBall.x = 950272;
            cueBall.y = -2408448;
        }
        colorA = baseColor;
        colorB = 16777215;
    }

    /**
     * Each non-null combo text becomes a locked label, with rows 20 pixels apart from y 137, so
     * entry 2 lands at y 177. Null entries leave gaps and do not touch their labelButtons slot.
     */
    private final void drawMenuItems() {
        for (int idx = 0; idx < entryText.length; idx++) {
            if (entryText[idx] != null) {
                labelButtons[idx] = allocItem(entryText[idx]);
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
                portraitSprites[characters[bankIndex]].anim = 0;
                queuePlay(11, true, 1);
                break;
            case 2:
            case 3:
            case 4:
                portraitSprites[characters[bankIndex]].anim = 0;
                queuePlay(11, true, 1);
                break;
            case 5:
                portraitSprites[characters[1 - bankIndex]].anim = 0;
                portraitSprites[characters[1 - bankIndex]].locked = false;
                queuePlay(13, true, 1);
                break;
        }
        // Runs after the switch, so the active bank's slot ends unlocked for every tier.
        portraitSprites[characters[bankIndex]].locked = false;
    }

    private static final void openSpinPanel() {
        setLength(0, 0);
        spinPanel.addToLayer();
        cueStick.sprite.locked = true;
        spinPanelOpen = true;
        runningFlag = true;
        // The outer if governs the whole layoutType chain, so a cue plays only at difficulty 56
        // when not continuing. Its second argument is 2 if spinPanel is already linked, else 1.
        if (difficulty == 56 && !needsFlush)
            if (layoutType == 1) {
                queueText(65547, spinPanel.isLinked() ? 2 : 1);
            } else if (layoutType == 2) {
                queueText(65552, spinPanel.isLinked() ? 2 : 1);
            }
    }

    private final void startLevel() {
        setButtonLabels(-1, 131094);
        dFlag = false;
        repaintNeeded = true;
        cueStick.sprite.anim = 9;
        // The spawn offset grows by 138 per unit of lastSpeed from 49152, so lastSpeed 2 gives
        // 49428.
        spawnOffset = lastSpeed * 138 + 49152;
        // Bodies are cleared before the impulse is applied to the cue ball velocity; font and reset
        // timer are reset only outside play.
        Body.clearAll();
        collisionCount = 0;
        applyImpulse(cueBall.physics, false);
        if (!inPlay) {
            resetMetrics();
            recordedFrames = 0;
        }
    }

    private final void showLoadingScreen() {
        prepareLevel(currentSlot, gameLevel);
        clearDisplay();
        releaseResources();
        cueStick.sprite.removeFromLayer();
        startFlag = false;
        // Runs after the display is cleared and resources are released, and before the exit button
        // is shown with height 2.
        setTimeout(3000L);
        exitButton.addToLayer();
        exitButton.anim = 2;
    }

    private final void showPauseScreen() {
        clearDisplay();
        releaseResources();
        cueStick.sprite.removeFromLayer();
        continueFlag = false;
        setTimeout(3000L);
        // The pause screen shows the exit button with height 0, and not at all in level 4.
        if (gameLevel != 4) {
            exitButton.addToLayer();
            exitButton.anim = 0;
        }
    }

    /**
     * Resets a match for replay: sets difficulty 3, prefetches slot 59, zeroes the cue ball position
     * and speed counters, and puts the cueStick sprite back at height 1.
     */
    private final void restartMatch() {
        loadedFlag = true;
        aimOverlay.removeFromLayer();
        actionButtons[activePlayer].removeFromLayer();
        difficulty = 3;
        prefetchSlot(59);
        updateTimers();
        clearDisplay();
        setVector(spinOffset, 0, 0);
        needsFlush = false;
        canMove = false;
        inPlay = true;
        lagBall.setPosition(0, 0);
        refreshLayers(true);
        cueStick.sprite.addToLayer();
        cueStick.sprite.anim = 1;
        cueStick.reset();
        collisionCount = 0;
        setButtonLabels(-1, 131094);
        lastSpeed = 0;
        subTickCounter = 0;
        portraitSprites[characters[bankIndex]].setAnim(0);
        // Bank 1's cue plays only when its controllers is not -1. The id is 917504 plus the
        // offsetTable entry, so characters[1] = 2 gives 655360.
        if (controllers[1] != -1)
            queueText(917504 + offsetTable[characters[1]], 1);
    }

    private final void beginRound() {
        bankIndex = 0;
        // bankIndex is set before each selectSlot call. Bank 0 gets slot 0 in bonus mode 9 or when
        // its ref is 4, otherwise its own ref; bank 1 always gets slot 4, and bankIndex is still 1
        // when this returns.
        if (bonusEnabled == 9 || characters[0] == 4)
            selectIcon(0);
        else
            selectIcon(characters[0]);
        bankIndex = 1;
        selectIcon(4);
        rebuildLayers();
        // Row layoutType of levelTable gives the slot to prefetch in column 0 and the final cue in
        // column 1.
        prefetchSlot(levelTable[layoutType][0]);
        advanceCounter();
        updateTimers();
        clearDisplay();
        refreshLayers(true);
        queueText(64 + layoutType, 0);
        if (bonusEnabled == 9) {
            setButtonLabels(131089, 131094);
        } else {
            setButtonLabels(-1, 131094);
            if (layoutType == 0)
                queueText(65539, 1);
        }
        queueText(levelTable[layoutType][1], 1);
    }

    /**
     * Starts a wave round with fixed mode 3, level 4 and difficulty 5, spends one of triesLeft, and
     * picks its flags and cues from levelIndex and the new triesLeft.
     */
    private final void advanceRound() {
        playMode = 3;
        gameLevel = 4;
        difficulty = 5;
        bankIndex = 0;
        activePlayer = 1;
        rebuildLayers();
        prefetchSlot(trickShots[levelIndex]);
        updateTimers();
        triesLeft--;
        // The decremented value is saved to column 5 of the current entry's stats only when
        // bonusEnabled is 1.
        if (bonusEnabled == 1)
            careerSlots[currentSlot][5] = triesLeft;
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
        Sprite.loadPalette(bankPalettes[0]);
        refreshLayers(true);
        // pendingRepaint lasts for one call: when it is false, realizing finishes and
        // ruleFlags is replaced by exactly 0x2000; it is cleared either way.
        if (!pendingRepaint) {
            finishRealize();
            ruleFlags = 0;
            ruleFlags |= 0x2000;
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
            queueText(116, 0);
        }
        // At triesLeft 2 a cue plays only for levelIndex up to 14, plus an extra one in bonus
        // mode 3. Otherwise multiples of 3, including 0, play 101 + levelIndex, so triesLeft 6 at
        // level 3 plays cue 104.
        if (triesLeft == 2) {
            if (levelIndex <= 14) {
                if (bonusEnabled == 3)
                    queueText(70 + levelIndex, 0);
                queueText(86 + levelIndex, 1);
            }
        } else if (triesLeft % 3 == 0)
            queueText(101 + levelIndex, 1);
    }

    /**
     * Runs one loading step per call, chosen by loadStep, and loadDone counts progress for the
     * bar drawn below.
     */
    private final void updateProgressBar() {
        switch (loadStep) {
            case 0:
                // updateResources returning -1 ends this stage, as in stage 3.
                int loaded = updateResources(500);
                if (loaded == -1)
                    loadStep++;
                else
                    loadDone += loaded;
                break;
            case 1:
                initSegments();
                loadStep++;
                break;
            case 2:
                beginSegment(entryIndex);
                loadStep++;
                break;
            case 3:
                // updateResources returning -1 ends this stage: pending count is added to loadDone and
                // entry processing starts at level 3, step 0.
                int step = updateResources(500);
                if (step == -1) {
                    loadDone += getLoadedCount();
                    loadKind = 3;
                    loadEntry = 0;
                    loadStep++;
                } else {
                    loadDone += step;
                }
                break;
            case 4:
                // Each call handles one step of the entry: level 3 steps the entry, level 4
                // creates its object only if the step exists, and other levels use prepareSegmentEntry.
                if (!isSegmentLoaded(entryIndex)) {
                    switch (loadKind) {
                        case 3:
                            loadSegmentPart(loadKind, entryIndex, loadEntry);
                            break;
                        case 4:
                            if (hasSegmentEntry(loadKind, entryIndex, loadEntry))
                                initSprite(segmentTables[loadKind][entryIndex][loadEntry]);
                            break;
                        default:
                            prepareSegmentEntry(loadKind, entryIndex, loadEntry);
                            break;
                    }
                    loadEntry++;
                    loadDone++;
                    // When no step exists at the new index, processing moves to the next level,
                    // and phaseCounter gains the number of steps done minus one.
                    if (!hasSegmentEntry(loadKind, entryIndex, loadEntry)) {
                        loadKind++;
                        phaseCounter += loadEntry - 1;
                        loadEntry = 0;
                    }
                    if (!isSegmentLoaded(entryIndex)) {
                        // Reaching level 5 marks the entry available and leaves this state; an
                        // entry reported done also leaves it.
                        if (loadKind == 5) {
                            loadStep++;
                            availability[entryIndex] = true;
                        }
                        break;
                    }
                    loadStep++;
                }
                break;
        }
        // progress bar, drawn once loading has started
        if (loadStep >= 3) {
            // Width grows linearly with progress and is capped at 69 so it stays inside the
            // 70-wide frame; loadDone 46 and loadTotal 100 give 68 * 50 / 100 = 34. loadTotal
            // must not be zero.
            int width = 68 * (loadDone + 4) / loadTotal;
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
     * Cycles among the three save slots with wrap-around and keeps eraseSelected, the slot's side
     * column (erase), then redraws the current slot's outline; the earlier one is cleared only if
     * the selection or focus changed.
     */
    private final void moveSelection() {
        int previous = selectedChoice;
        boolean lastHeld = eraseSelected;
        // Masks 2 and 3 move up and down through 0 to 2 and drop focus; a new press of mask 4
        // drops focus, and a new press of mask 5 gains it on a slot that is not empty.
        if (hasKeyEvent(clipValues[2])) {
            if (--selectedChoice < 0)
                selectedChoice = 2;
            eraseSelected = false;
        } else if (hasKeyEvent(clipValues[3])) {
            if (++selectedChoice > 2)
                selectedChoice = 0;
            eraseSelected = false;
        } else if ((heldKeys & ~prevKeys & clipValues[4]) != 0 && eraseSelected) {
            eraseSelected = false;
        } else if ((heldKeys & ~prevKeys & clipValues[5]) != 0 && !isEmptySlot(selectedChoice) && !eraseSelected) {
            eraseSelected = true;
        }
        // These checks run after key handling and override it: a finished slot (state 3 or 4)
        // forces focus on, and an empty slot forces it off, with the last check winning.
        if ((isTextSlot(selectedChoice) || isErrorSlot(selectedChoice)) && !eraseSelected) {
            eraseSelected = true;
        }
        if (eraseSelected && isEmptySlot(selectedChoice))
            eraseSelected = false;
        if (selectedChoice != previous || eraseSelected != lastHeld)
            clearChoice(backGraphics, previous);
        drawPlayerFrame(backGraphics, selectedChoice, eraseSelected, true);
    }

    private final void updateLabels() {
        int offset = iCounter * 24;
        // bufferData holds 24-byte records, so iCounter 2 reads the int at byte 48.
        int value = readIntBE(bufferData, offset);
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
        // Label 5 loops when bit iCounter of dcValue is clear; with the initial mask of 1, only
        // entry 0 stays still.
        labelButtons[5].looping = (1 << iCounter & dcValue) == 0;
    }

    private final void playTurnSound() {
        // && binds tighter than ||, so the sound plays when level 2 has this bank's flag set, or
        // when bank 0's flag is set. The flag is used up before the cue is chosen from the nav
        // button frame.
        if (gameLevel == 2 && pressedFlags[bankIndex] || bankIndex == 0 && pressedFlags[0]) {
            pressedFlags[bankIndex] = false;
            switch (navButtons[bankIndex].frame) {
                case 1:
                    queueText(65603, 0);
                    break;
                case 3:
                    // Frame 3 picks one of two cues depending on whether mode is 1.
                    queueText(playMode == 1 ? 65602 : 65605, 0);
                    break;
                case 11:
                    queueText(65604, 0);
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
        switch (phaseFlag) {
            case 0:
                pendingSound = true;
                introFlag = true;
                selectIcon(characters[0]);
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
                    queueText(65609, 0);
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
        // Each phase sets messageText from a fetched text with argument 5000. Phase 1 also ticks a
        // sound and queues a removal.
        switch (phaseFlag) {
            case 0:
                messageText = replaceIntToken(stringAt(65536), 5000);
                break;
            case 1:
                messageText = replaceIntToken(stringAt(65537), 5000);
                tickSound();
                queuePlay(1, true, 1);
                break;
            case 2:
                requestResource(5);
                updateResources(-1);
                // MIDlet-Version is a standard attribute of the application descriptor, and its
                // value replaces "%s" in the message.
                appVersion = ((MIDlet) Launcher.instance).getAppProperty("MIDlet-Version");
                messageText = replaceAll(stringAt(327680), "%s", appVersion);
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
        int length = text.length();
        // Without a "|", lastIndexOf gives -1 and indexOf treats a negative start as 0, so the
        // whole string is searched. "a%t|b%t%t" finds tokens at 5 and 7 and returns "%t%t".
        for (int found = text.indexOf(token, text.lastIndexOf('|', length)); found != -1
                && found <= length; found = text.indexOf(token, found + 1)) {
            result = new StringBuffer().append(result).append(token).toString();
        }

        return result;

    }

    private static final void setButtonsEnabled(boolean enabled, boolean includeFirst, boolean flag, boolean apply) {
        // Starting at 1 when includeFirst is false skips the first page body. For each body,
        // locked is set from enabled, dirty from flag, and apply also removes its sprite from the
        // layer.
        for (int idx = includeFirst ? 0 : 1; idx < 16; idx++) {
            balls[idx].sprite.locked = enabled;
            balls[idx].sprite.dirty = flag;
            if (apply)
                balls[idx].sprite.removeFromLayer();
        }
    }

    private final void queueCreateImage(int index) {
        // Queues the create only while pendingCount is non-zero, and queueDelete below does the
        // same for removals.
        if (pendingCount() != 0)
            queuePlay(index, true, 1);
    }

    private final void queueDelete(int index) {
        if (pendingCount() != 0)
            queuePlay(index, true, 1);
    }

    // shakes the board offsets while shakeTicks runs down, then snaps them back
    private final void updateScrollOffset() {
        int offsetX = tableX;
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
        tableX = offsetX;
        drawX = offsetY;

    }

/*
 * A full-screen 176x220 MIDP canvas that runs the game loop. The constructor starts a thread whose
 * run loop keeps calling repaint and serviceRepaints. Each paint composes a frame in an offscreen
 * image through render, which paces frames, ticks, runs the top screen's state handler and layers
 * overlays around the back buffer. Screens sit on a stack of ids, and runState is called with
 * phase 0 when a screen is entered, 1 on every frame and 2 when it is left. hideNotify and
 * showNotify stop or restart sound and clear key state.
 */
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
    * ruleTop is not moved; the state replaces the current slot.
    */
   private void setRuleState(int state) {
      ruleStack[ruleTop] = state;
      handleEvent(state, 0, false);
   }

   public GameCanvas2() {
      random = new Random();
      setFullScreenMode(true);
      Display.getDisplay(Launcher.instance).setCurrent(this);
      new Thread(this).start();
   }

   /**
    * Only the first call, while backBuffer is still null, creates the buffer, loads resources and
    * enters screen 0. Later calls only show the canvas again and repaint.
    */
   public final void activate() {
      // The constructor has just made a new canvas current; setting it again would hide it once
      // more after it is shown.
      if (Launcher.hidden && backBuffer != null) {
         Display.getDisplay(Launcher.instance).setCurrent(this);
      }
      if (backBuffer == null) {
         backBuffer = Image.createImage(176, 220);
         backGraphics = backBuffer.getGraphics();
         loadResources();
         stackTop = 0;
         screenStack[0] = 0;
         runState(0, 0, false);
      }
      Launcher.hidden = false;
      shown = true;
      repaint();
   }

   /**
    * The measured time covers repaint, serviceRepaints and the yield, so it includes the pacing in
    * waitForFrame.
    */
   public final void run() {
      while (running && Launcher.instance != null) {
         if (painting) {
            continue;
         }
         long start = 0L;
         if (!Launcher.hidden) {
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
      if (Launcher.instance != null) {
         shutdown();
         Launcher.exit(true);
      }
   }

   public final void paint(Graphics graphics) {
      if (!painting && !Launcher.hidden) {
         painting = true;
         render(offscreen.getGraphics());
         if (!Launcher.resumed && !Launcher.hidden && graphics != null) {
            graphics.drawImage(offscreen, 0, 0, 0);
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
      if (Launcher.resumed) {
         if (screenStack[stackTop] == 26) {
            onResume();
         }
         Launcher.resumed = false;
         Thread.yield();
         return;
      }
      waitForFrame();
      updateRing(true);
      runState(screenStack[stackTop], 1, true);
      // Sprite.updateAndDraw is called with a null Graphics and then with a real one, using true before
      // the back buffer is drawn and false after it.
      Sprite.updateAndDraw(null, true);
      Sprite.updateAndDraw(backGraphics, true);
      if (comboCompleted) {
         // With tableY 8, the clip starts at y 16 and x 10+tableX, with a size of
         // 96x212. It stays in force for the later drawing unless screen 2 resets it.
         graphics.setClip(10 + tableX, 8 + tableY, 96, 212);
      }
      graphics.drawImage(backBuffer, drawX, drawY, 20);
      Sprite.updateAndDraw(null, false);
      Sprite.updateAndDraw(graphics, false);
      hasBackground = false;
      if (screenStack[stackTop] == 2) {
         graphics.setClip(0, 0, 176, 220);
         graphics.setColor(16777215);
         graphics.setFont(Font.getFont(0, 0, 8));
         graphics.drawString("Chargement", 88, 176, 17);
      }
      // The requested overlay is drawn last, on top of everything, then cleared, so one request
      // draws it for one frame.
      if (repaintNeeded) {
         paintOverlay(graphics);
         repaintNeeded = false;
      }
   }

   // Attend au moins 62 ms entre deux images
   private final void waitForFrame() {
      // Example: if the last frame was at 1000 ms and it is now 1030 ms, frameDelta is 30, so the
      // loop yields until 1062 ms. Setting abortFrame ends the wait early.
      frameCounter++;
      prevFrameTime = lastFrameTime;
      lastFrameTime = System.currentTimeMillis();
      frameDelta = (int) (lastFrameTime - prevFrameTime);
      while (frameDelta < 62 && !abortFrame) {
         Thread.yield();
         lastFrameTime = System.currentTimeMillis();
         frameDelta = (int) (lastFrameTime - prevFrameTime);
      }
   }

   public final void hideNotify() {
      Launcher.resumed = false;
      Launcher.hidden = true;
      resumeTrack = -1;
      // Retient la piste en cours de lecture pour la relancer au retour
      if (players != null && currentPlayer >= 0 && currentPlayer < players.length
            && players[currentPlayer].getState() == Player.STARTED) {
         resumeTrack = currentPlayer;
      }
      stopAll();
      // pauseRequested is raised only when isPaused is set.
      if (isPaused) {
         pauseRequested = true;
      }
      ringRead = ringWrite;
      heldKeys = 0;
      prevKeys = 0;
      digitKey = 0;
      repeatTimer = 0;
      heldKeys ^= heldKeys;
   }

   public final void showNotify() {
      if (shown) {
         Launcher.resumed = true;
         Launcher.hidden = false;
         ringRead = ringWrite;
         heldKeys = 0;
         prevKeys = 0;
         digitKey = 0;
         repeatTimer = 0;
         heldKeys ^= heldKeys;
         // The pause timestamp is moved forward by the time since the last frame, so hidden time
         // is not counted. Example: 5000 - 10000 + 13000 = 8000.
         if (pauseElapsed != 0L) {
            pauseElapsed = pauseElapsed - lastFrameTime + System.currentTimeMillis();
         }
      }
      // This restarts the track that hideNotify found playing.
      if (resumeTrack != -1) {
         startSound(resumeTrack);
      }
      if (screenStack[stackTop] == 28) {
         reshown = true;
      }
   }

   protected final void keyPressed(int keyCode) {
      pushEntry(keyToFlag(keyCode), 1);
      // lastFrameTime is the time of the last frame, not the current clock, so the stamp is at most
      // one frame old.
      lastKeyTime = lastFrameTime;
   }

   protected final void keyReleased(int keyCode) {
      pushEntry(keyToFlag(keyCode), 0);
   }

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
    // Scrolls the message lines up by one and puts the given text in the first line.
    private static final void pushMessage(int textId) {
        // Works from the bottom line upward so each line reads its predecessor before that
        // predecessor is overwritten; the text index comes from the predecessor sprite's state,
        // and the old bottom line is lost.
        for (int line = visibleCount - 1; line > 0; line--) {
            setItemLabel(labelButtons[line], labels[labelButtons[line - 1].anim]);
        }
        // Runs even when visibleCount is 0 or 1, so the first line always gets the new text.
        setItemLabel(labelButtons[0], stringAt(textId));
    }

    /**
     * Returns -1 when the negative key is down, otherwise 1 when the positive key is down,
     * otherwise 0; if both keys are held, the negative key wins.
     */
    private final int axis(int negativeKey, int positiveKey) {
        if (hasKeyEvent(negativeKey)) {
            return -1;
        }
        if (hasKeyEvent(positiveKey)) {
            return 1;
        }
        return 0;
    }

    // Draws a line pixel by pixel; the pattern holds pairs of (segment length, color).
    public static final void drawPatternLine(Graphics graphics, int x1, int y1, int x2, int y2, int[] pattern, boolean scaled) {
        // Unit direction of the whole line in 14-bit fixed point. In scaled mode it is rescaled to
        // each segment's length to find where that segment ends.
        int[] direction = cloneVector(newVector(x2 - x1 << 14, y2 - y1 << 14));
        normalizeVector(direction);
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
        int[] step = cloneVector(direction);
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
        targetKind = collisionPairList[collisionIndex][1].kind;
        hitterKind = collisionPairList[collisionIndex][0].kind;
        hitterNumber = collisionPairList[collisionIndex][0].number;
        targetNumber = collisionPairList[collisionIndex][1].number;
        currentCollision = collisionPairList[collisionIndex++];
    }

    /**
     * Moves to the other of the two players and stores the one just left in activePlayer. For
     * players 0 and 1 this gives the same result as previousPlayer: 0 becomes 1 and 1 becomes 0.
     */
    private static final void nextPlayer() {
        activePlayer = bankIndex;
        if (++bankIndex > 1) {
            bankIndex = 0;
        }
    }

    private static final void previousPlayer() {
        activePlayer = bankIndex;
        if (--bankIndex < 0) {
            bankIndex = 1;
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
                    int bit = cushionMask >> first & 1;
                    if (bit != 0) {
                        cushionMask |= bit << second;
                    } else {
                        int otherBit = cushionMask >> second & 1;
                        if (otherBit != 0) {
                            cushionMask |= otherBit << first;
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
                    // Outside playMode 2, only balls whose bit is in slot 0 of the current
                    // player's mask count as potted.
                    if (playMode != 2 && (playerMasks[(bankIndex << 2) + 0] & 1 << number) == 0) {
                        break;
                    }
                    pottedCount++;
                    // bankPotted and comboPotted record whether a potted nonzero ball had
                    // been touched, or had taken part in a contact, during this shot.
                    if (number != 0 && (cushionMask & 1 << number) != 0) {
                        bankPotted = true;
                    }
                    if (number != 0 && (contactMask & 1 << number) != 0) {
                        comboPotted = true;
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
                    cushionMask |= 1 << number;
                    break;
                }
            default:
                break;
        }
        // Sounds are chosen in a separate switch so the mask updates above always run, whether
        // sound is on or off.
        if (!debugOverlay) {
            return;
        }
        switch (target.kind) {
            case 1:
                Launcher.canvas.queuePlay(9, false, 1);
                break;
            case 2:
                Launcher.canvas.queuePlay(6, true, 1);
                break;
            case 128:
                Launcher.canvas.queuePlay(8, true, 1);
                break;
            case 256:
                Launcher.canvas.queuePlay(8, true, 1);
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
        if (collisionCount > 0 && hitter == collisionPairList[collisionCount - 1][0] && target == collisionPairList[collisionCount - 1][1]) {
            return;
        }
        collisionPairList[collisionCount][0] = hitter;
        collisionPairList[collisionCount][1] = target;
        collisionCount++;
    }

    /**
     * The masks are only ever ORed into, so this must run before each shot or marks carry over
     * from the previous one.
     */
    private static final void resetShotStats() {
        targetKey = 0;
        bankPotted = false;
        comboPotted = false;
        contactMask = 0;
        cushionMask = 0;
        pottedCount = 0;
    }

    /**
     * Prepares the table for a new frame.
     */
    private static final void startFrame() {
        // hasSelection is used once: when set, the bodies, round, player and table offset are kept,
        // and the flag is cleared so the next call resets them.
        if (!hasSelection) {
            fdValue = 1;
            bankIndex = 0;
            tableX = 0;
            for (Body body = headerBody; body != null; body = body.next) {
                body.reset();
            }
        } else {
            hasSelection = false;
        }
        clearFrame();
        pressedFlags[0] = false;
        pressedFlags[1] = false;
        showArrows = false;
        realizeBuf[0] = 0;
        realizeBuf[1] = 0;
        pendingFlag4 = false;
        canMove = false;
        pendingFlag1 = false;
        // difficulty 56 is set by startTraining; in that phase the aids and hint counters it chose
        // survive into the frame.
        if (difficulty != 56) {
            hasLeft = false;
            hasUp = false;
            hasRight = false;
            isNearest = false;
            activeIndex = 0;
            dropStreak = 0;
        }
        for (int i = 0; i < 4; i++) {
            tallies[0][i] = 0;
            tallies[1][i] = 0;
        }
        rackBalls();
        portraitSprites[characters[0]].setAnim(0);
        portraitSprites[characters[1]].setAnim(0);
        stageLimit = 131072;
        setVector(startPoint, 0, 16384);
        resetCue(0);
        resetRound();
        targetBall = 0;
        resetShotStats();
        // The score sprites are placed from tableX; with tableX 0 they land at x -54 and 157.
        navButtons[0].setPosition(tableX - 60 + 6, 186);
        navButtons[1].setPosition(tableX + 157, 186);
        actionButtons[0].setPosition(50, 40);
        actionButtons[1].setPosition(120, 40);
        navButtons[0].frame = 0;
        navButtons[1].frame = 0;
        portraitSprites[characters[0]].visible = true;
        portraitSprites[characters[1]].visible = true;
        toggleFlag = false;
        pendingRepaint = false;
        lastSpeed = 0;
        subTickCounter = 0;
        updateHud(true, true, true, false);
    }

    /**
     * Sets up a training session whose aids depend on difficulty.
     */
    private static final void startTraining() {
        clearFrame();
        // Difficulty 0 shows both the aim line and the ghost ball, difficulty 1 shows only the
        // ghost ball, and 2 or higher shows neither.
        hasLeft = layoutType < 1;
        hasRight = layoutType < 2;
        // Difficulties 0–1 give 3 hints, 2–3 give 9 and 4 gives 2; any other value leaves
        // activeIndex as it was.
        switch (layoutType) {
            case 0:
            case 1:
                activeIndex = 3;
                break;
            case 2:
            case 3:
                activeIndex = 9;
                break;
            case 4:
                activeIndex = 2;
                break;
            default:
                break;
        }
        frameSlot = 0;
        cameraX = 0;
        inPlay = true;
        playMode = 21;
        gameLevel = 5;
        // Phase 56 tells a later startFrame to keep these aid and hint settings.
        difficulty = 56;
        controllers[0] = -1;
        controllers[1] = 0;
        bankIndex = 0;
        activePlayer = 1;
        soundOn2 = false;
        gameOver4 = false;
        toggleFlag = false;
        lastSpeed = 0;
        subTickCounter = 0;
    }

    /**
     * Sets up a quick match and loads characters.
     */
    private static final void startMatch(boolean randomOpponent) {
        clearFrame();
        gameLevel = 0;
        playMode = 0;
        if (bonusEnabled != 2) {
            rMode = 0;
        }
        isFocused = true;
        // bankIndex is 1 while the first character is loaded and 0 for the random one;
        // afterwards both paths end with player 0 to move and player 1 as the other.
        bankIndex = 1;
        int character = bitCount(fMask) - 1;
        controllers[1] = 0;
        selectIcon(character);
        int count = bitCount(fMask);
        if (randomOpponent) {
            bankIndex = 0;
            // any character other than the one just loaded
            int opponent = (character + randomBelow(count - 1) + 1) % count;
            controllers[0] = -1;
            selectIcon(opponent);
        } else {
            int opponent = characters[0];
        }
        bankIndex = 0;
        activePlayer = 1;
        messageDelay = 4;
        toggleFlag = false;
        lastSpeed = 0;
        subTickCounter = 0;
    }

    /**
     * Sets up the next level and its opponent.
     */
    private static final void startChallenge() {
        if (!hasSelection) {
            fdValue = 1;
            bankIndex = 0;
            tableX = 0;
            for (Body body = headerBody; body != null; body = body.next) {
                body.reset();
            }
        } else {
            hasSelection = false;
        }
        clearFrame();
        // Unpacks the level's packed value. For example, 5 means an intro (bit 0 set) and opponent
        // index 2.
        int withIntro = (careerSlots[currentSlot][4] & 1) != 0 ? 1 : 0;
        int opponent = careerSlots[currentSlot][4] >> 1;
        // The previous opponent's portrait is stopped before characters[1] is replaced.
        if (portraitSprites[characters[1]] != null) {
            portraitSprites[characters[1]].stop();
        }
        characters[1] = opponent;
        // The opponent index skips the player's own character. With characters[0] = 2, an index of
        // 2 becomes 3, while an index of 1 stays 1.
        if (opponent >= characters[0]) {
            characters[1]++;
        }
        bankIndex = 1;
        activePlayer = 0;
        selectIcon(characters[1]);
        // With an intro, play enters playMode 3 with a speech chosen by character. Without one,
        // it goes straight to the level's own playMode and clears the round scores.
        if (withIntro != 0) {
            bankIndex = 0;
            activePlayer = 1;
            changeFlags = 6 + characters[1];
            playMode = 3;
            introFlag = true;
            messageDelay = 63;
        } else {
            gameLevel = 1;
            playMode = careerSlots[currentSlot][2];
            realizeBuf[0] = 0;
            realizeBuf[1] = 0;
            messageDelay = 60;
        }
        toggleFlag = false;
        lastSpeed = 0;
        subTickCounter = 0;
    }

    /**
     * Every sprite group is null-checked, so this can run even when only part of the assets were
     * created.
     */
    private static final void releaseGame() {
        Launcher.canvas.stopAll();
        if (navButtons != null) {
            if (navButtons[0] != null) {
                navButtons[0].stop();
            }
            if (navButtons[1] != null) {
                navButtons[1].stop();
            }
        }
        if (cueStick != null && cueStick.sprite != null) {
            cueStick.sprite.stop();
            // Cue sprites are hidden only while the overlay is shown; otherwise they are only
            // stopped.
            if (spinPanelOpen) {
                cueStick.sprite.visible = false;
            }
        }
        if (rzSprite != null) {
            rzSprite.stop();
            if (spinPanelOpen) {
                rzSprite.visible = false;
            }
        }
        releaseTexts();
        if (nameLabels != null) {
            if (nameLabels[0] != null) {
                nameLabels[0].stop();
            }
            if (nameLabels[1] != null) {
                nameLabels[1].stop();
            }
        }
        if (portraitSprites != null) {
            for (int i = 0; i < portraitSprites.length; i++) {
                if (portraitSprites[i] != null) {
                    portraitSprites[i].stop();
                }
            }
        }
        if (spinPanelOpen) {
            if (spinPanel != null) {
                spinPanel.stop();
            }
            spinPanelOpen = false;
        }
        // Images are released only after every sprite has been stopped.
        releaseImages();
        stageLimit = 131072;
        cleanupFlag = false;
        lastSpeed = 0;
        subTickCounter = 0;
    }

    // Runs the simulation ahead; predictBatches becomes -1 unless the first contact is of kind 1.
    private static final void predictShot() {
        predictBatches = 0;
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
                predictBatches++;
            }
        } while (cueBall.physics.isMoving());
        // The result is the number of full batches before the first kind-1 contact, or -1 if the
        // table stopped without one.
        if (Body.lastHit != null && Body.lastHit.kind != 1 || found == 0) {
            predictBatches = -1;
        }
    }

    private static final void drawBallNumbers(Graphics graphics) {
        // Bodies after the table are walked until the first one numbered above 15; removed balls
        // are skipped.
        for (Body ball = cueBall.next; ball != null && ball.number <= 15; ball = ball.next) {
            if (!ball.removed) {
                GameCanvas2 canvas = Launcher.canvas;
                // Each number is drawn 3 pixels above the ball sprite's position.
                drawPlainText(graphics, Integer.toString(ball.number), ball.sprite.x, ball.sprite.y - 3, 0);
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
        // Frame n starts at byte (n mod 5) * 32, the five frames of deltaBytes used in turn; each
        // ball writes an x delta and then a y delta, in ball index order.
        int offset = recordedFrames++ % (deltaBytes.length >> 5) << 5;
        int index = 0;
        for (int ballIndex = 0; ballIndex < 16; ballIndex++) {
            Body ball = balls[ballIndex];
            short x = (short) (ball.physics.x >> 14);
            // Physics y is negated so stored y grows downward, the same direction as screen y.
            short y = (short) -(ball.physics.y >> 14);
            // Each delta is relative to the position stored for the previous frame, so beginReplay
            // must seed recordPositions first. A change outside -128..127 does not fit the byte
            // cast.
            deltaBytes[offset++] = (byte) (x - recordPositions[index]);
            deltaBytes[offset++] = (byte) (y - recordPositions[index + 1]);
            recordPositions[index++] = x;
            recordPositions[index++] = y;
        }
    }

    private static final void playReplay() {
        // Reads frames in the same 32-byte layout recordReplay writes, rebuilding each position by
        // adding the delta to its own running value, playPositions, which beginReplay seeds as it does
        // the recorder's; play may follow recording by up to five frames.
        int offset = playedFrames++ % (deltaBytes.length >> 5) << 5;
        int index = 0;
        for (int ballIndex = 0; ballIndex < 16; ballIndex++) {
            Body ball = balls[ballIndex];
            byte dx = deltaBytes[offset++];
            byte dy = deltaBytes[offset++];
            short x = playPositions[index++] += dx;
            short y = playPositions[index++] += dy;
            // Replay coordinates are table-relative; the table offset turns them into screen
            // positions.
            ball.sprite.setPosition(x + tableX, y + tableY);
            // A ball is checked when it did not move this frame or its sprite is in state 0.
            // Moving balls are switched to state 0.
            if (dx == 0 && dy == 0 || ball.sprite.anim == 0) {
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
                    } else if (ball.sprite.anim == 0) {
                        ball.sprite.setAnim(ball.number > 8 ? (random.nextInt() & 3) + 2 : 2);
                    }
                }
            } else {
                ball.sprite.setAnim(0);
            }
        }
    }

    /**
     * recordPositions is the running position that recordReplay updates and playPositions the one
     * playReplay updates, both from the starting snapshot.
     */
    private static final void beginReplay() {
        int index = 0;
        for (int ballIndex = 0; ballIndex < 16; ballIndex++) {
            PhysicsBody body = balls[ballIndex].physics;
            short x = (short) (body.x >> 14);
            short y = (short) -(body.y >> 14);
            playPositions[index] = x;
            recordPositions[index++] = x;
            playPositions[index] = y;
            recordPositions[index++] = y;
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
    private static final void resetPlayers() {
        for (Body ball = cueBall.next; ball != null && ball.number <= 15; ball = ball.next) {
            if (ball.number != 8) {
                if (ball.number >= 1 && ball.number < 8) {
                    ball.sprite.sheetImage = getImage(69);
                } else {
                    ball.sprite.sheetImage = getImage(68);
                }
            }
        }
        // The same mask goes into slots 0 and 1 of both players, at indices 0, 1, 4 and 5;
        // openTable records that this has been done.
        playerMasks[1] = 65278;
        playerMasks[5] = 65278;
        playerMasks[0] = 65278;
        playerMasks[4] = 65278;
        openTable = true;
    }

	/*
	 * The screens the canvas's loop runs, and the helpers they call that no fragment held. Screen
	 * ids: 0 entry, 2 loading, 17 play, 26 pause, 32 save slots, 33 game modes, 34 tips and
	 * credits, 37 main menu, 38 options, 53 character choice, 64 results, 66 versus, 74 ranking.
	 * Keys: clipValues[6] chooses, clipValues[7] (right soft key) goes back, clipValues[1] (left
	 * soft key) pauses play.
	 */

	// runs phase 0 (enter), 1 (each frame) or 2 (leave) of a screen
	private final void runState(int screen, int phase, boolean ready) {
		// keys that went down in this frame
		int pressed = heldKeys & ~prevKeys;
		switch (screen) {
		case 0:
			// Entry: the key masks, the label pool, the tables and the settings, then the menus'
			// segment (row 0) loads on a black screen; once it is in, the main menu follows.
			if (phase == 0) {
				backGraphics.setColor(0);
				backGraphics.fillRect(0, 0, 176, 220);
				initTileTable();
				createItems();
				loadTracks();
				loadState();
				initTitleSprite();
				entryIndex = 0;
				pushScreen(2);
			} else if (phase == 1) {
				replaceScreen(37);
			}
			return;
		case 2:
			// Loading: one step of segment entryIndex a frame under its progress bar; the screen
			// that pushed it is back on top once the segment is in. The loader is emptied first,
			// so step 0 finds it idle.
			if (phase == 0) {
				updateResources(-1);
				loadStep = 0;
				loadDone = 0;
			} else if (phase == 1) {
				updateProgressBar();
				if (loadStep == 5) {
					popScreen();
				}
			}
			return;
		case 37:
			// Main menu: the carousel of texts 5 to 14. Choice 0 is a quick match, 1 the career's
			// save slots, 2 and 9 training, 3 the trick shots, 4 two players, 5 the options, 6 the
			// ranking, 7 the tips and 8 the credits; the carousel keeps 1 to 4 and 9 locked. The
			// right soft key leaves the game.
			if (phase == 0) {
				useClipRect = false;
				setRepaint(true);
				createMenuBackground();
				listDirty = true;
			} else if (phase == 1) {
				if (scrollDelta == 0 && scrollState == 0 && !listDirty) {
					if ((pressed & clipValues[7]) != 0) {
						// run() then calls shutdown() and hands back to the launcher
						running = false;
						return;
					}
					advanceChoice(true, false);
				}
				updateCarousel();
				if (scrollState == 5) {
					bonusEnabled = selectedChoice;
					switch (selectedChoice) {
					case 0:
					case 2:
					case 9:
						// a quick match, or training with the player's character or with character 0
						// (both locked in the demo), chosen in the game modes
						replaceScreen(33);
						break;
					case 1:
						replaceScreen(32);
						break;
					case 3:
						// the trick shots (locked in the demo)
						replaceScreen(70);
						break;
					case 4:
						// two players (locked in the demo): both sides human, each picks a character
						gameLevel = 2;
						controllers[0] = -1;
						controllers[1] = -1;
						bankIndex = 0;
						replaceScreen(53);
						break;
					case 5:
						replaceScreen(38);
						break;
					case 6:
						replaceScreen(74);
						break;
					default:
						// 7 tips and 8 credits: the texts of loadMessage's phases 0 and 2
						phaseFlag = (byte) (selectedChoice == 7 ? 0 : 2);
						replaceScreen(34);
						break;
					}
				}
			} else {
				clearLabels();
				carouselHighlight.removeFromLayer();
				footerSprite.removeFromLayer();
				scrollUpArrow.removeFromLayer();
				scrollDownArrow.removeFromLayer();
				setButtonLabels(-1, -1);
				useClipRect = false;
				scrollState = 0;
				scrollDelta = 0;
				errorText = null;
				errorIndex = -1;
				errorShown = false;
			}
			return;
		case 38:
			// Options (menu 3): the sound toggle; the two other rows stay locked in the demo. The
			// settings are saved to record 6 on the way back, to the pause or the main menu.
			if (phase == 0) {
				setRepaint(true);
				setMenu(3);
				setButtonLabels(131093, 131090);
			} else if (phase == 1) {
				advanceChoice(false, true);
				if ((pressed & clipValues[6]) != 0) {
					activateMenuItem(selectedChoice);
				} else if ((pressed & clipValues[7]) != 0) {
					saveState();
					replaceScreen(stackTop > 0 ? 26 : 37);
				}
			} else {
				clearLabels();
				setButtonLabels(-1, -1);
			}
			return;
		case 74:
			// Ranking: the top five rows scroll in, the row just entered outlined.
			if (phase == 0) {
				loadNames();
				xOffset = 0;
				setButtonLabels(131093, -1);
			} else if (phase == 1) {
				renderCarousel(true);
				if ((pressed & (clipValues[6] | clipValues[7])) != 0) {
					replaceScreen(37);
				}
			} else {
				yIndex = -1;
				useClipRect = false;
				setButtonLabels(-1, -1);
			}
			return;
		case 34:
			// Tips or credits: the text of loadMessage's phase, rolled up line by line until it
			// has passed or a key ends it.
			if (phase == 0) {
				setRepaint(true);
				menuLabels = null;
				loadMessage();
				loadMenuItems();
				setButtonLabels(131093, -1);
			} else if (phase == 1) {
				if (scrollMenuItems() == 0 || (pressed & (clipValues[6] | clipValues[7])) != 0) {
					replaceScreen(37);
				}
			} else {
				for (int i = 0; i < visibleMenuItems; i++) {
					if (labelButtons[i].kind != -1) {
						releaseItem(labelButtons[i]);
					}
				}
				setButtonLabels(-1, -1);
			}
			return;
		case 32:
			// Save slots, records 1 to 3, listed as they are stored. An empty slot takes a name
			// (then a character and a mode, after which it is written), a slot in progress is
			// loaded and played on, and the side column erases a slot.
			if (phase == 0) {
				for (int slot = 0; slot < 3; slot++) {
					if (!loadSlot(slot)) {
						resetSlot(slot);
					}
				}
				currentSlot = 0;
				selectedChoice = 0;
				eraseSelected = false;
				setButtonLabels(131093, 131090);
				setRepaint(true);
				drawEntryList(backGraphics);
			} else if (phase == 1) {
				if (careerSlots[currentSlot][0] == 1) {
					enterName(pressed);
				} else {
					moveSelection();
					int slot = selectedChoice;
					if ((pressed & clipValues[6]) != 0) {
						if (eraseSelected) {
							resetSlot(slot);
							saveSlot(slot);
							setRepaint(true);
							drawEntryList(backGraphics);
						} else if (isEmptySlot(slot)) {
							currentSlot = slot;
							careerSlots[slot][0] = 1;
							clearEntryText(slot, 0);
							slotNames[slot][0].append('A');
							selectedChoice = 0;
							setRepaint(true);
							drawEntryList(backGraphics);
						} else if (careerSlots[slot][0] == 2) {
							bankIndex = 0;
							selectSlot(slot);
							startChallenge();
							replaceScreen(66);
						}
					} else if ((pressed & clipValues[7]) != 0) {
						replaceScreen(37);
					}
				}
			} else {
				setButtonLabels(-1, -1);
			}
			return;
		case 53:
			// Character choice for the career's new slot, or for each of two players in turn
			// (gameLevel 2): left and right step through the characters fMask has opened.
			if (phase == 0) {
				if (bonusEnabled != 4) {
					bankIndex = 0;
				}
				setRepaint(true);
				drawMainMenu();
				setButtonLabels(131093, 131090);
			} else if (phase == 1) {
				int step = axis(clipValues[4], clipValues[5]);
				if (step != 0) {
					int choice = selectedChoice;
					do {
						choice = (choice + step + 9) % 9;
					} while (!isSelectable(choice));
					portraitSprites[selectedChoice].removeFromLayer();
					selectedChoice = choice;
					portraitSprites[selectedChoice].addToLayer();
					String text = stringAt(262155 + selectedChoice);
					setItemLabel(labelButtons[0], stringAt(262144 + selectedChoice));
					setItemLabel(labelButtons[5], text);
					labelButtons[5].x = 152 - measureWidth(text);
					setRepaint(true);
				}
				if ((pressed & clipValues[6]) != 0 && bonusEnabled == 4) {
					selectIcon(selectedChoice);
					if (bankIndex == 0) {
						bankIndex = 1;
						replaceScreen(53);
					} else {
						replaceScreen(33);
					}
				} else if ((pressed & clipValues[6]) != 0) {
					careerSlots[currentSlot][1] = selectedChoice;
					replaceScreen(33);
				} else if ((pressed & clipValues[7]) != 0) {
					replaceScreen(bonusEnabled == 4 ? 37 : 32);
				}
			} else {
				for (int i = 0; i < 6; i++) {
					releaseItem(labelButtons[i]);
				}
				headerButton.removeFromLayer();
				portraitSprites[selectedChoice].removeFromLayer();
				setButtonLabels(-1, -1);
			}
			return;
		case 33:
			// Game modes (menu 7). A quick match meets a random character; a career slot is
			// written with its mode and its ladder starts. Training lists its five exercises
			// (menu 8, levelTable's rows) and plays the chosen one on the 8-ball table.
			if (phase == 0) {
				setRepaint(true);
				setMenu(bonusEnabled == 2 || bonusEnabled == 9 ? 8 : 7);
				setButtonLabels(131093, 131090);
			} else if (phase == 1) {
				advanceChoice(false, true);
				if ((pressed & clipValues[6]) != 0) {
					chosenMode = selectedChoice;
					if (bonusEnabled == 2 || bonusEnabled == 9) {
						layoutType = selectedChoice;
						chosenMode = 0;
					}
					if (bonusEnabled == 1) {
						careerSlots[currentSlot][0] = 2;
						careerSlots[currentSlot][2] = selectedChoice;
						saveSlot(currentSlot);
						bankIndex = 0;
						selectSlot(currentSlot);
						startChallenge();
					} else if (bonusEnabled == 4) {
						// the two players' characters are chosen; player 1 breaks
						bankIndex = 0;
						activePlayer = 1;
					} else {
						startMatch(true);
					}
					replaceScreen(66);
				} else if ((pressed & clipValues[7]) != 0) {
					replaceScreen(bonusEnabled == 1 ? 53 : 37);
				}
			} else {
				clearLabels();
				setButtonLabels(-1, -1);
			}
			return;
		case 66:
			// Versus: both characters slide in from the sides. After three seconds, or a key,
			// the table's segment (row 1) loads under them and play starts.
			if (phase == 0) {
				setRepaint(true);
				setupVersusScreen();
				setTimeout(3000L);
			} else if (phase == 1) {
				if (portraitSprites[characters[0]].x < 0) {
					portraitSprites[characters[0]].x += 4;
					portraitSprites[characters[1]].x -= 4;
				}
				if (hasTimedOut() || (pressed & clipValues[6]) != 0) {
					entryIndex = 1;
					if (isSegmentLoaded(1)) {
						replaceScreen(17);
					} else {
						pushScreen(2);
					}
				}
			} else {
				releaseItem(labelButtons[0]);
				releaseItem(labelButtons[1]);
				nameLabels[0].removeFromLayer();
				nameLabels[1].removeFromLayer();
				clearButton.removeFromLayer();
				portraitSprites[characters[0]].removeFromLayer();
				portraitSprites[characters[1]].removeFromLayer();
			}
			return;
		case 17:
			// Play: the chosen mode's table, racked, with the cue ball on its spot and the HUD
			// shown, then a turn at a time (playFrame). The left soft key, or a hidden canvas
			// (pauseRequested), pauses.
			if (phase == 0) {
				boolean lag = difficulty == 3;
				// a career stage with an intro (startChallenge's playMode 3): after the speech a
				// trick shot, levelIndex's, on the slot's tries, judged as the career's frame
				boolean challenge = bonusEnabled == 1 && playMode == 3;
				if (challenge) {
					triesLeft = careerSlots[currentSlot][5];
				}
				initGameMode();
				// the training entries (choices 2 and 9 of the main menu) play exercise layoutType, its
				// layout and cues set by beginRound; the player is bank 0
				if (bonusEnabled == 2 || bonusEnabled == 9) {
					startTraining();
				}
				startFrame();
				if (difficulty == 56) {
					beginRound();
					bankIndex = 0;
				} else if (bonusEnabled == 3 || challenge) {
					// a trick shot: a try spent on levelIndex's layout
					advanceRound();
				}
				if (challenge) {
					// the referee's mode-3 branch of difficulty 4 (states 18/19); a miss loses
					// the frame
					difficulty = 4;
				}
				runTasks();
				showSprites();
				isPaused = true;
				setRepaint(true);
				ballInHand = false;
				shotState = 0;
				clearDisplay();
				// a career's new opponent speaks first
				if (introFlag) {
					queueText(changeFlags << 16, 1);
					shotState = 6;
				}
				// a match played on begins with the lag, whose greeting stands for initGameMode's
				if (lag) {
					syncQueue();
					restartMatch();
				}
			} else if (phase == 1) {
				if ((pressed & clipValues[1]) != 0 || pauseRequested) {
					pauseRequested = false;
					pushScreen(26);
					return;
				}
				playFrame(pressed);
			} else {
				isPaused = false;
				releaseResources();
				hideSprites();
				// the aim line too: a sprite left linked would go on drawing, and aiming, over the
				// next table; so would the cue ball in hand's popup, which keeps the aim line off
				aimOverlay.removeFromLayer();
				dialogNode.sprite.removeFromLayer();
				releaseGame();
			}
			return;
		case 26:
			// Pause over the table (menu 4): resume, options, or back to the main menu.
			if (phase == 0) {
				showPauseScreen();
				setMenu(4);
				setButtonLabels(131093, 131090);
			} else if (phase == 1) {
				advanceChoice(false, true);
				if ((pressed & clipValues[6]) != 0 && selectedChoice != 0) {
					if (selectedChoice == 1) {
						// the options cover the table, so the HUD goes until play resumes
						hideSprites();
						replaceScreen(38);
					} else {
						resetScreens(37);
					}
				} else if ((pressed & (clipValues[6] | clipValues[7])) != 0) {
					popScreen();
					// the table below is not entered again, so its sprites come back here
					runTasks();
					showSprites();
					setButtonLabels(-1, 131094);
					setRepaint(true);
				}
			} else {
				clearLabels();
				exitButton.removeFromLayer();
				setButtonLabels(-1, -1);
			}
			return;
		case 64:
			// Results of a frame, for the current slot; a career result goes into the ranking,
			// which follows when it took a row.
			if (phase == 0) {
				setRepaint(true);
				drawResults(backGraphics, currentSlot, gameLevel);
				yIndex = -1;
				if (bonusEnabled == 1) {
					saveSlot(currentSlot);
					insertScoreEntry();
				}
				setButtonLabels(-1, 131090);
			} else if (phase == 1) {
				if ((pressed & clipValues[6]) != 0) {
					if (changeFlags != 0) {
						// what a career's win unlocked, on a page of its own
						setRepaint(true);
						drawUnlocks(backGraphics, 5, 30);
						changeFlags = 0;
					} else if (bonusEnabled == 0 || bonusEnabled == 4 || bonusEnabled == 1 && careerSlots[currentSlot][0] == 2) {
						// a match or a career still running asks whether to play on
						menuId = 24;
						replaceScreen(29);
					} else {
						resetScreens(yIndex != -1 ? 74 : 37);
					}
				}
			} else {
				setButtonLabels(-1, -1);
			}
			return;
		case 70:
			// The trick shots (menu 10): the trickShots list, six rows at a time; the chosen one is
			// played with three tries (triesLeft).
			if (phase == 0) {
				setRepaint(true);
				setMenu(10);
				levelCursor = 0;
				// the unlocked tricks (jMask's bits), in order: row n shows text 70 + openTricks[n]
				openTrickCount = 0;
				for (int i = 0; i < openTricks.length; i++) {
					if ((jMask & 1 << i) != 0) {
						openTricks[openTrickCount++] = (byte) i;
					}
				}
				if (openTrickCount > 6) {
					scrollDownArrow.addToLayer();
				}
				setButtonLabels(131093, 131090);
			} else if (phase == 1) {
				moveCursor();
				// the rows and the cursor drawn again where the cursor moved
				if (cursorMoved) {
					cursorMoved = false;
					for (int i = 0; i < 7; i++) {
						labelButtons[i].dirty = true;
					}
					cursorButton.dirty = true;
					setRepaint(true);
				}
				if ((pressed & clipValues[6]) != 0) {
					levelIndex = openTricks[levelCursor];
					triesLeft = 3;
					// the versus screen's characters, picked as the game modes' page picks them
					startMatch(true);
					chosenMode = 0;
					replaceScreen(66);
				} else if ((pressed & clipValues[7]) != 0) {
					replaceScreen(37);
				}
			} else {
				clearLabels();
				scrollUpArrow.removeFromLayer();
				scrollDownArrow.removeFromLayer();
				setButtonLabels(-1, -1);
			}
			return;
		case 29:
			// A yes/no dialog (menu 0) on text menuId, choice 0 yes. 24 after a frame: a match
			// plays on from the lag, a career (its tries shown) against its current opponent, a
			// missed exercise is tried again.
			if (phase == 0) {
				setRepaint(true);
				setMenu(0);
				layoutMenuButtons();
				setButtonLabels(131093, -1);
			} else if (phase == 1) {
				handleNavigation();
				if ((pressed & clipValues[6]) != 0) {
					if (selectedChoice != 0) {
						resetScreens(yIndex != -1 ? 74 : 37);
					} else if (bonusEnabled == 1) {
						bankIndex = 0;
						selectSlot(currentSlot);
						startChallenge();
						replaceScreen(66);
					} else if (difficulty == 56 || bonusEnabled == 3 && triesLeft > 0) {
						replaceScreen(66);
					} else if (bonusEnabled == 3) {
						resetScreens(70);
					} else {
						// the versus screen again, then the table from the lag
						difficulty = 3;
						replaceScreen(66);
					}
				}
			} else {
				clearLabels();
				for (int i = 0; i < 3; i++) {
					choiceButtons[i].removeFromLayer();
				}
				cursorButton.removeFromLayer();
				setButtonLabels(-1, -1);
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Name entry of the save slot being created, five letters at most: up and down change the
	 * letter under the cursor (selectedChoice), left and right move it, the choose key keeps the
	 * name and goes on to the character, and the back key gives the slot up.
	 */
	private final void enterName(int pressed) {
		int slot = currentSlot;
		StringBuffer name = slotNames[slot][0];
		int change = axis(clipValues[2], clipValues[3]);
		if (change != 0) {
			name.setCharAt(selectedChoice, (char) ('A' + (name.charAt(selectedChoice) - 'A' + 26 - change) % 26));
		}
		int move = axis(clipValues[4], clipValues[5]);
		if (move < 0 && selectedChoice > 0) {
			selectedChoice--;
		} else if (move > 0 && selectedChoice < 4) {
			if (++selectedChoice == name.length()) {
				name.append('A');
			}
		}
		if ((pressed & clipValues[6]) != 0) {
			replaceScreen(53);
			return;
		}
		if ((pressed & clipValues[7]) != 0) {
			resetSlot(slot);
			selectedChoice = slot;
			setRepaint(true);
			drawEntryList(backGraphics);
			return;
		}
		drawEntry(backGraphics, slot);
		drawEntryText(backGraphics, slot);
		drawCursorMarks(backGraphics, slot, selectedChoice);
	}

	/**
	 * Ends the game for the launcher: the table, its sprites and sounds are released, and the
	 * statics a later start builds again (back buffer, layers, segment tables) are cleared.
	 */
	private final void shutdown() {
		releaseGame();
		Sprite.layerHeads = new Sprite[3];
		backBuffer = null;
		segmentTables = null;
		availability = null;
	}

	// back from a hidden canvas while paused: the pause it asked for is there, and the paused
	// frame is drawn again in full
	private final void onResume() {
		pauseRequested = false;
		setRepaint(true);
	}

	/**
	 * A repaint asked for after the screen's own drawing in this frame: the back buffer is
	 * rebuilt with its locked sprites and the whole frame drawn again on top.
	 */
	private final void paintOverlay(Graphics graphics) {
		refreshState();
		Sprite.updateAndDraw(backGraphics, true);
		graphics.setClip(0, 0, 176, 220);
		graphics.drawImage(backBuffer, drawX, drawY, 20);
		Sprite.updateAndDraw(graphics, false);
	}

	// number of set bits in the referee's per-shot mask
	private static final int countBits() {
		return bitCount(matchCount);
	}

	/**
	 * The 8 ball potted on the break comes back to the foot spot; judging goes on with the next
	 * contact.
	 */
	private static final void applyPending() {
		Body ball = balls[8];
		placeBall(ball, 950272, -917504);
		ball.sprite.addToLayer();
	}

	private static final void updateClip() {
	}

	// a ball that has not been potted
	private static final boolean isActive(Body body) {
		return !body.removed;
	}

	// 14-bit fixed point, like vectorLengthSquared: two unit vectors give the cosine between them
	static final int dotProduct(int[] a, int[] b) {
		return (int) ((long) a[0] * (long) b[0] >> 14)
				+ (int) ((long) a[1] * (long) b[1] >> 14);
	}

	// turns the vector a quarter turn clockwise, (x, y) to (y, -x), with y growing upward
	static final void perpendicular(int[] x) {
		int x0 = x[0];
		x[0] = x[1];
		x[1] = -x0;
	}

	/**
	 * Turns the vector by an angle of 256 steps a turn with 14 more fraction bits (16384 is one
	 * step), in the direction fixedAtan2 counts; the AI's aim jitter is a few of these fractions.
	 */
	static final void rotateVector(int[] x, int angle) {
		// the tables' sine is fixedAtan2's cosine, and the other way round (see sineTable)
		int cos = interpolatedSin(angle);
		int sin = interpolatedCos(angle);
		int x0 = x[0];
		x[0] = (int) ((long) x0 * (long) cos - (long) x[1] * (long) sin >> 14);
		x[1] = (int) ((long) x0 * (long) sin + (long) x[1] * (long) cos >> 14);
	}

	// divides by a 14-bit fixed-point factor, the inverse of scaleVector
	static final void divideVector(int[] x, int y) {
		x[0] = (int) (((long) x[0] << 28) / (long) y >> 14);
		x[1] = (int) (((long) x[1] << 28) / (long) y >> 14);
	}

	// a contact of the AI's route, laid down for the referee as the shot would make it
	private static final void linkBodies(Body anchor, Body body) {
		addCollision(anchor, body);
	}

	// the referee's verdict (ruleFlags) on the contacts linkBodies laid down
	private static final void refreshFlags() {
		byte timer = delayTimer;
		delayTimer = 2;
		Launcher.canvas.walkQueue();
		delayTimer = timer;
	}

	// the AI's roots again: one per body of the list, where it stands now
	private static final void refreshScene() {
		Body.rebuildList();
		rebuildNodes();
	}

	private static final void resetMenuState() {
	}

	private static final void rebuildMenu() {
	}

	private static final void prepareGame() {
	}

	private static final Graphics getSplashGraphics() {
		return Launcher.instance.getSplashGraphics();
	}

	// the message box's page drawn again: its panel, its lines and the arrows still shown
	private static final void redrawScroll() {
		infoBox.dirty = true;
		messageLabel.dirty = true;
		scrollUpArrow.dirty = true;
		scrollDownArrow.dirty = true;
	}

	private static final String formatValue(int value) {
		return Integer.toString(value);
	}

	private static final String fillTemplate(String text, String value) {
		return replaceAll(text, "%i", value);
	}

	private static final boolean isBlocked() {
		return false;
	}

	// parts of a segment's multi-part entry: entry 21 holds one 24-byte palette set a part, any
	// other entry is one sheet table
	private static final int partCount(int id) {
		return id == 21 ? loadBytes(id).length / 24 : 1;
	}

	// steps a segment adds to its progress beyond its parts: the entries still to be read
	private static final int extraSteps() {
		return getLoadedCount();
	}

	private static final void loadPart(int id, int part) {
		if (id == 21) {
			Sprite.loadPalette(part);
		} else {
			FontTable.load(loadBytes(id));
		}
	}

	// a trick shot's score: a hundred a trick of the list up to this one, and a hundred a try left
	private static final int levelScore(int level) {
		return 100 * (level + 1 + triesLeft);
	}

	// unlocks shown on a results page are kept in the settings record
	private static final void recordUnlocks(int flags) {
		if (flags != 0) {
			Launcher.canvas.saveState();
		}
	}

	private static final void stopEffects() {
	}

	// the in-game tip, shown once a run at the human's first aim
	private static int tipsLeft = 1;

	private static final int pendingTip() {
		return tipsLeft;
	}

	private static final void nextTip() {
		if (tipsLeft > 0) {
			tipsLeft--;
		}
	}

	// the list's rows move up one, the row scrolled in at the bottom showing textId
	private static final void onScrollDown(int textId) {
		for (int i = 0; i < 5; i++) {
			setItemLabel(labelButtons[i], labels[labelButtons[i + 1].anim]);
		}
		setItemLabel(labelButtons[5], stringAt(textId));
	}

	// the list's rows move down one, the row scrolled in at the top showing textId
	private static final void onScrollUp(int textId) {
		for (int i = 5; i > 0; i--) {
			setItemLabel(labelButtons[i], labels[labelButtons[i - 1].anim]);
		}
		setItemLabel(labelButtons[0], stringAt(textId));
	}

	/**
	 * An idle carousel frame: labels marks the three labels around the selection to be drawn
	 * again, background repaints the menu's band behind them.
	 */
	private final void refreshMenu(boolean labels, boolean background) {
		if (labels) {
			labelButtons[(selectedChoice + 1) % choiceCount].dirty = true;
			labelButtons[selectedChoice].dirty = true;
			labelButtons[(selectedChoice - 1 + choiceCount) % choiceCount].dirty = true;
		}
		if (background) {
			setRepaint(true);
		}
	}

	/**
	 * Makes the sixteen balls once, ball 0 the cue ball, each from the sheet, image and style of
	 * its record in packedData, and links them in number order from cueBall, the head of the body
	 * list. Also loads the ball colours.
	 */
	private static final void createBalls() {
		colorTable = loadIntTable(colorTable, 26);
		if (balls[0] == null) {
			for (int i = 0; i < 16; i++) {
				int offset = 9 * i;
				Sprite sprite = new Sprite(readIntBE(packedData, offset), readIntBE(packedData, offset + 4), -1, 0, false,
						packedData[offset + 8]);
				balls[i] = new Body(1, sprite);
				balls[i].number = i;
				balls[i].physics = new PhysicsBody();
				balls[i].physics.category = i;
				balls[i].physics.sprite = sprite;
				if (i > 0) {
					balls[i - 1].next = balls[i];
				}
			}
		}
		cueBall = balls[0];
		headerBody = cueBall;
		// the lag's first ball stays on the table as the last ball of the set
		lagBall = balls[15];
	}

	/**
	 * Reads table id's bodies, rows of kind, x and y (14-bit fixed point, y growing upward), and
	 * links them before the balls, numbered from 16 on, so that the list (headerBody) holds the
	 * table's bodies first and ends with the balls from cueBall on; the six pockets (kind 2) are
	 * also kept in pockets. Loads the felt image, with the ghost ball in half the cue ball's
	 * colour.
	 */
	private static final void loadStage(int id) {
		int[] rows = loadIntTable(null, id);
		Body last = null;
		int pocket = 0;
		balls[15].next = null;
		for (int i = 0; i + 2 < rows.length; i += 3) {
			Body body = new Body(rows[i], new Sprite());
			body.sprite.kind = -1;
			body.number = 16 + i / 3;
			body.setPosition(rows[i + 1], rows[i + 2]);
			if (rows[i] == 2 && pocket < 6) {
				pockets[pocket++] = body;
			}
			if (last == null) {
				headerBody = body;
			} else {
				last.next = body;
			}
			last = body;
		}
		last.next = cueBall;
		loadBackground(colorTable[0]);
	}

	private static final void setupArena() {
	}

	// the timers of a new game: the shared timeout and the dialog timer
	private static final void resetTimers() {
		clearTimeout();
		dialogTimer = 0;
	}

	// the HUD of a game: the score toggles' icon images and the soft key that pauses
	private final void initHud() {
		spriteIndices = loadIntTable(spriteIndices, 29);
		setButtonLabels(-1, 131094);
	}

	// the balls' sprites follow the table, on it in play and off it once potted; all draws the
	// table again
	private static final void refreshLayers(boolean all) {
		for (Body ball = cueBall; ball != null && ball.number <= 15; ball = ball.next) {
			if (ball.removed) {
				ball.sprite.removeFromLayer();
			} else {
				ball.sprite.addToLayer();
			}
		}
		if (all) {
			repaintNeeded = true;
		}
	}

	// the cue tip's offset on the spin panel
	private static final void setLength(int x, int y) {
		setVector(spinOffset, x, y);
	}

	private static final void prepareLevel(int entry, int level) {
	}

	// takes the message box off the screen (its label, kind 79, not one that took its slot since);
	// the queued texts stay
	private static final void clearDisplay() {
		if (messageLabel != null && messageLabel.isLinked() && messageLabel.kind == 79) {
			hideButtons();
		}
		commandIndex = -1;
	}

	// a layout, entry slot's rows of ball number, x and y: its balls on the table, the others off
	private static final void prefetchSlot(int slot) {
		int[] rows = loadIntTable(null, slot);
		for (Body ball = cueBall; ball != null && ball.number <= 15; ball = ball.next) {
			ball.removed = true;
			ball.physics.removed = true;
		}
		for (int i = 0; i + 2 < rows.length; i += 3) {
			placeBall(balls[rows[i]], rows[i + 1], rows[i + 2]);
		}
	}

	// the timers and the shot's records start again with a new layout; a trick shot (gameLevel 4)
	// has one shot (countdown) to pot every ball its layout put on the table (activeMask), with no
	// contact barred (excludeMask 15)
	private static final void updateTimers() {
		resetTimers();
		clearFrame();
		if (gameLevel == 4) {
			countdown = 1;
			activeMask = 0;
			for (Body ball = cueBall.next; ball != null && ball.number <= 15; ball = ball.next) {
				if (!ball.removed) {
					activeMask |= 1 << ball.number;
				}
			}
			excludeMask = 15;
		}
	}

	// the HUD drawn again for the players just chosen
	private static final void rebuildLayers() {
		updateHud(true, true, true, false);
	}

	private static final void advanceCounter() {
	}

	private static final void finishRealize() {
	}

	private static final boolean hasPendingSound() {
		return false;
	}

	/**
	 * Erases both outlines of a save slot, the slot's own and its side column's, in black.
	 */
	private static final void clearChoice(Graphics graphics, int choice) {
		drawPlayerFrame(graphics, choice, false, false);
		drawPlayerFrame(graphics, choice, true, false);
	}

	private static final void flushLog() {
	}

	private static final boolean canAdvance() {
		return false;
	}

	private static final void finishLoad() {
	}

	private static final void tickSound() {
	}

	private static final int pendingCount() {
		return 0;
	}

	// empties the records of the last shot: the collision list and the replay frames
	private static final void clearFrame() {
		collisionCount = 0;
		collisionIndex = 0;
		recordedFrames = 0;
		playedFrames = 0;
	}

	/**
	 * Puts balls 1 to 15 back on the table in a triangle whose apex is the foot spot (58, 56):
	 * row r holds r + 1 balls one diameter (6.5 pixels) apart, rows stacked upward, and ball 8
	 * sits in the middle of the third row.
	 */
	private static final void rackBalls() {
		for (Body ball = cueBall.next; ball != null && ball.number <= 15; ball = ball.next) {
			int spot = ball.number == 8 ? 4 : ball.number == 5 ? 7 : ball.number - 1;
			int row = 0;
			while ((row + 1) * (row + 2) / 2 <= spot) {
				row++;
			}
			int column = spot - row * (row + 1) / 2;
			// 53248 is half a diameter (Body.RADIUS), 92222 the height of a row, 6.5 * sqrt(3) / 2
			// pixels
			placeBall(ball, 950272 + (2 * column - row) * 53248, -917504 + row * 92222);
		}
	}

	// the cue ball back on its spot in the kitchen, (58, 147), for player's shot
	private static final void resetCue(int player) {
		placeBall(cueBall, 950272, -2408448);
	}

	// a ball at rest at (x, y), in play, its sprite on the table at the same place
	private static final void placeBall(Body ball, int x, int y) {
		ball.removed = false;
		ball.settled = true;
		ball.setPosition(x, y);
		ball.physics.setPosition(x, y);
		ball.physics.removed = false;
		ball.physics.settled = true;
		ball.physics.speed = 0;
		ball.sprite.setPosition(tableX + (x >> 14), tableY - (y >> 14));
	}

	/**
	 * Marks the HUD parts to be drawn again: the players' names, their portraits, their ball
	 * groups and their power bars.
	 */
	private static final void updateHud(boolean names, boolean portraits, boolean groups, boolean bars) {
		for (int i = 0; i < 2; i++) {
			if (names) {
				nameLabels[i].dirty = true;
			}
			if (portraits) {
				portraitSprites[characters[i]].dirty = true;
			}
			if (groups) {
				navButtons[i].dirty = true;
			}
			if (bars) {
				actionButtons[i].dirty = true;
			}
		}
	}

	// the message box and the queued texts go
	private static final void releaseTexts() {
		clearDisplay();
		syncQueue();
	}

	/**
	 * Frees the images, sheets and tables of the table's segment (row 1); the next game loads
	 * them again.
	 */
	private static final void releaseImages() {
		if (availability == null || availability.length < 2 || !availability[1]) {
			return;
		}
		for (int kind = 0; kind < 3; kind++) {
			for (int entry = 0; hasSegmentEntry(kind, 1, entry); entry++) {
				releaseResource(segmentTables[kind][1][entry]);
			}
		}
		availability[1] = false;
		updateResources(-1);
	}

/*
 * The game on screen 17, a turn at a time (shotState). A turn begins with the aim, the spin and the
 * shot records reset; the human then places the cue ball when it is in hand, aims (the cue stick
 * and the aim line follow startPoint), sets the spin (spinOffset), swings the power and shoots,
 * while the AI runs its search (transition) and shoots what it found. The shot runs through the
 * physics, 16 steps a frame, each frame recorded into the replay frames and played back from
 * them; once all balls rest the referee (walkQueue) judges the contacts: ruleFlags tells who
 * plays on, a foul (the cue ball in hand for the other player), the group the potter takes, and a
 * frame won or lost, after which the results follow. The texts the referee names (refereeText,
 * followUpText) and the opponent's intro speech go through the message box, one at a time.
 */
	/**
	 * 0 a turn begins, 1 the human aims, 2 the power swings, 3 the cue ball is placed by hand, 4
	 * the AI searches, 5 the balls roll, 6 the opponent's intro speech is read.
	 */
	static int shotState;
	// the power meter's change a frame, rising while positive
	static int powerStep;
	// the cue ball is in hand for the player whose turn begins
	static boolean ballInHand;

	// one frame of play, with the keys pressed in it
	private final void playFrame(int pressed) {
		// the tip's panel takes the keys while it shows; the table is drawn again once it has gone
		boolean tip = panelState != 0;
		updateTip();
		if (tip && panelState == 0) {
			setRepaint(true);
		}
		boolean reading = panelState != 0 || showMessage(pressed);
		switch (shotState) {
		case 0:
			beginTurn();
			return;
		case 1:
			if (!reading) {
				// the tip, when one is due, comes before the aim
				showTip();
				if (panelState == 0) {
					aimShot(pressed);
				}
			}
			return;
		case 2:
			swingPower(pressed);
			return;
		case 3:
			if (!reading) {
				placeCueBall(pressed);
			}
			return;
		case 4:
			transition(this.aiStates[this.aiTop], 1, true);
			if (this.aiStates[this.aiTop] == -1) {
				// the AI may have moved the cue ball in hand
				abortFrame = false;
				bonusFlag = false;
				dialogNode.sprite.removeFromLayer();
				placeBall(cueBall, cueBall.x, cueBall.y);
				shoot();
			}
			return;
		case 5:
			int budget = 16;
			do {
				budget = Body.simulate(Body.world, budget, false);
			} while (budget >= 0 && Body.again != 0);
			recordReplay();
			playReplay();
			if (Body.again == 0) {
				judgeShot();
			}
			return;
		case 6:
			// the speech has been read once the box has gone
			if (!reading) {
				introFlag = false;
				careerSlots[currentSlot][4] &= ~1;
				shotState = 0;
			}
			return;
		}
	}

	/**
	 * The next queued text in the message box, which the choose key or two seconds take away; true
	 * while a text is shown, and in the frame its key took it away.
	 */
	private final boolean showMessage(int pressed) {
		if (commandIndex >= 0) {
			// a text longer than its box pages with down and up
			if (slotCount > 4 && (pressed & (clipValues[2] | clipValues[3])) != 0) {
				if ((pressed & clipValues[3]) != 0) {
					scrollForward();
				} else {
					scrollBack();
				}
				setTimeout(2000L);
			}
			if ((pressed & clipValues[6]) == 0 && !hasTimedOut()) {
				return true;
			}
			clearDisplay();
			setRepaint(true);
			if ((pressed & clipValues[6]) != 0) {
				return true;
			}
		}
		if (isQueueEmpty()) {
			return false;
		}
		commandIndex = nextSlot();
		addLabel(commands[commandIndex], 0);
		layoutPanel();
		setTimeout(2000L);
		return true;
	}

	private final void beginTurn() {
		clearFrame();
		playTurnSound();
		resetShotStats();
		canMove = true;
		if (playMode == 2) {
			// the lowest ball on the table is the one both players must hit first
			targetBall = lowestBall();
			playerMasks[1] = 1 << targetBall;
			playerMasks[5] = 1 << targetBall;
			navButtons[0].frame = targetBall;
			navButtons[1].frame = targetBall;
		}
		resetRound();
		buildPlayerOrder();
		// the cue ball in hand starts stopped on its spot, under the popup that keeps the aim line
		// off until it is put down, the outline's colours set
		if (ballInHand) {
			resetGameState();
			placeBall(cueBall, cueBall.x, cueBall.y);
		}
		trajectoryDirty = true;
		actionButtons[bankIndex].frame = 0;
		showSprites();
		// bank 1 is the AI's unless a second player has it (controllers -1)
		if (bankIndex == 1 && controllers[1] != -1 && difficulty == 3) {
			// the AI's lag: straight up the table, hard enough to come back
			setVector(startPoint, 0, 16384);
			lastSpeed = 9000 + randomBelow(2000);
			shoot();
		} else if (bankIndex == 1 && controllers[1] != -1 && difficulty != 56) {
			bonusFlag = ballInHand;
			ballInHand = false;
			this.aiTop = 0;
			this.aiStates[this.aiTop] = 0;
			transition(0, 0, false);
			shotState = 4;
		} else if (ballInHand) {
			shotState = 3;
		} else {
			showCue();
			shotState = 1;
		}
	}

	/**
	 * The cue stick behind the cue ball along the aim (drawOrbit turns it by startPoint's angle),
	 * and the aim line, which training shows only at its easiest (hasLeft).
	 */
	private static final void showCue() {
		cueStick.sprite.setPosition(cueBall.sprite.x, cueBall.sprite.y);
		cueStick.sprite.addToLayer();
		if (difficulty != 56 || hasLeft) {
			aimOverlay.addToLayer();
		}
	}

	/**
	 * Left and right turn the aim, a quarter step at a press and half a step a frame while held; #
	 * and * jump to the next ball by angle; 1, 3, 7 and 9 open the spin panel and move the cue tip
	 * on it; 0 raises or lowers the cue (cueRaised: a lifted or swerved shot); the choose key
	 * closes the panel, else starts the power.
	 */
	private final void aimShot(int pressed) {
		int[] aim = cloneVector(startPoint);
		if (hasKeyEvent(clipValues[12])) {
			rotateAim((pressed & clipValues[12]) != 0 ? 4096 : 8192);
		} else if (hasKeyEvent(clipValues[13])) {
			rotateAim((pressed & clipValues[13]) != 0 ? -4096 : -8192);
		} else if ((pressed & clipValues[14]) != 0) {
			cycleCursor(1);
		} else if ((pressed & clipValues[23]) != 0) {
			cycleCursor(-1);
		}
		if (aim[0] != startPoint[0] || aim[1] != startPoint[1]) {
			trajectoryDirty = true;
		}
		// the spin panel opens with the first of these keys; 49152 is three pixels of the nine the
		// tip can move
		if ((pressed & (clipValues[24] | clipValues[25] | clipValues[26] | clipValues[27])) != 0 && !spinPanelOpen) {
			openSpinPanel();
		}
		// the panel is drawn again over the table each frame it shows
		spinPanel.dirty = spinPanelOpen;
		if ((pressed & clipValues[24]) != 0) {
			addSpin(-49152, -49152);
		} else if ((pressed & clipValues[27]) != 0) {
			addSpin(49152, -49152);
		} else if ((pressed & clipValues[26]) != 0) {
			addSpin(-49152, 49152);
		} else if ((pressed & clipValues[25]) != 0) {
			addSpin(49152, 49152);
		}
		if ((pressed & clipValues[17]) != 0) {
			cueRaised = !cueRaised;
		}
		showCue();
		if ((pressed & clipValues[6]) != 0 && spinPanelOpen) {
			// the choose key closes the spin panel over the table
			spinPanel.removeFromLayer();
			cueStick.sprite.locked = false;
			spinPanelOpen = false;
			setRepaint(true);
		} else if ((pressed & clipValues[6]) != 0) {
			lastSpeed = 0;
			powerStep = 1024;
			shotState = 2;
		}
	}

	// The power rises to full and falls back, shown on the player's bar; the choose key shoots.
	private final void swingPower(int pressed) {
		lastSpeed += powerStep;
		if (lastSpeed >= 16384 || lastSpeed <= 0) {
			lastSpeed = lastSpeed <= 0 ? 0 : 16384;
			powerStep = -powerStep;
		}
		// the bar image is 138 pixels high
		actionButtons[bankIndex].frame = (short) (lastSpeed * 138 >> 14);
		actionButtons[bankIndex].dirty = true;
		if ((pressed & clipValues[6]) != 0) {
			shoot();
		} else if ((pressed & clipValues[7]) != 0) {
			lastSpeed = 0;
			actionButtons[bankIndex].frame = 0;
			shotState = 1;
		}
	}

	// The arrows move the cue ball in hand; the choose key puts it down where it touches no ball.
	private final void placeCueBall(int pressed) {
		if (moveCueBall()) {
			cueBall.refresh();
		}
		// the outline of where the cue ball may go, pulsing
		stepColor();
		if ((pressed & clipValues[6]) != 0 && !Body.stepBody(cueBall)) {
			placeBall(cueBall, cueBall.x, cueBall.y);
			dialogNode.sprite.removeFromLayer();
			ballInHand = false;
			behindHeadString = false;
			setRepaint(true);
			buildPlayerOrder();
			showCue();
			trajectoryDirty = true;
			shotState = 1;
		}
	}

	/**
	 * The cue ball is struck (startLevel) and every ball in play starts to roll; levelComplete
	 * tells the referee whether this shot is lifted, which applyImpulse decides.
	 */
	private final void shoot() {
		cueStick.sprite.removeFromLayer();
		aimOverlay.removeFromLayer();
		delayTimer = 2;
		levelComplete = false;
		refereeText = 0;
		followUpText = 0;
		startLevel();
		beginReplay();
		shotState = 5;
	}

	/**
	 * Every ball rests: the potted ones leave the table, the referee judges the contacts and the
	 * turn, the frame or the results follow.
	 */
	private final void judgeShot() {
		boolean scratch = cueBall.physics.removed;
		for (Body ball = cueBall.next; ball != null && ball.number <= 15; ball = ball.next) {
			if (!ball.removed && ball.physics.removed) {
				ball.removed = true;
				ball.sprite.removeFromLayer();
			}
		}
		walkQueue();
		int flags = ruleFlags;
		if (bankIndex == 0) {
			countShot();
		}
		if (refereeText != 0) {
			queueText(refereeText, 1);
		}
		if (followUpText != 0) {
			queueText(followUpText, 1);
		}
		if (difficulty == 3) {
			judgeLag(flags);
			return;
		}
		if ((flags & 128) != 0) {
			// the first ball potted on the open table gives the potter its group, 256 the stripes
			if ((flags & 256) != 0) {
				setupVersus(1 - bankIndex, bankIndex);
			} else {
				setupVersus(bankIndex, 1 - bankIndex);
			}
		}
		if (!openTable && playMode != 2) {
			// a player whose group has gone plays the 8 ball
			for (int player = 0; player < 2; player++) {
				boolean left = false;
				for (int i = 1; i < 16; i++) {
					left |= i != 8 && !balls[i].removed && (playerMasks[player << 2] & 1 << i) != 0;
				}
				if (!left) {
					playerMasks[player << 2] |= 256;
					playerMasks[(player << 2) + 1] |= 256;
				}
			}
		}
		boolean foul = scratch || (flags & (512 | 262144)) != 0;
		// after a foul on the break the cue ball is in hand behind the head string
		behindHeadString = foul && !inPlay;
		if ((flags & 8) != 0) {
			endFrame(bankIndex);
			return;
		}
		if ((flags & 16) != 0) {
			endFrame(1 - bankIndex);
			return;
		}
		inPlay = true;
		if (foul || (flags & 2) != 0) {
			actionButtons[bankIndex].removeFromLayer();
			nextPlayer();
		}
		ballInHand = foul;
		shotState = 0;
	}

	/**
	 * The lag (referee state 22), a shot each up the table and back: 2048 the lag goes on, the
	 * first player's ball (lagBall) left where it stopped and the cue ball back on its spot, 32
	 * a tie begins it again; 8 it is decided, and the player whose turn it then is breaks. 2 passes
	 * the turn.
	 */
	private final void judgeLag(int flags) {
		if ((flags & 2048) != 0) {
			int x = cueBall.physics.removed ? 0 : cueBall.x;
			int y = cueBall.y;
			prefetchSlot(59);
			isDualMode = (flags & 32) == 0;
			if (isDualMode && x != 0) {
				placeBall(lagBall, x, y);
			}
		}
		if ((flags & 2) != 0) {
			nextPlayer();
		}
		if ((flags & 8) != 0) {
			difficulty = 4;
			isDualMode = false;
			inPlay = false;
			for (Body ball = cueBall; ball != null && ball.number <= 15; ball = ball.next) {
				ball.reset();
			}
			rackBalls();
			resetCue(bankIndex);
		}
		refreshLayers(true);
		ballInHand = false;
		shotState = 0;
	}

	/**
	 * The human's shot in the results' tallies: balls potted, more than one in a shot, potted off
	 * a cushion and potted from another ball's contact, a hundred points each; the bonus grows with
	 * the balls potted.
	 */
	private static final void countShot() {
		if (pottedCount == 0) {
			return;
		}
		tallies[0][0] += pottedCount;
		tallies[1][0] += pottedCount * 100;
		if (pottedCount > 1) {
			tallies[0][1]++;
			tallies[1][1] += 100;
		}
		if (bankPotted) {
			tallies[0][2]++;
			tallies[1][2] += 100;
		}
		if (comboPotted) {
			tallies[0][3]++;
			tallies[1][3] += 100;
		}
		addPotBonus(pottedCount);
	}

	/**
	 * The frame is over, won by player 0 (the human) or 1. A career's win adds the score, moves the
	 * ladder on to the next opponent, whose speech comes first, and unlocks what that opponent
	 * held; all eight beaten, or no tries left after a loss, ends the career.
	 */
	private final void endFrame(int winner) {
		// the play time, in seconds
		playSeconds = (int) (playTimeMs / 1000L);
		changeFlags = 0;
		if ((difficulty == 56 || difficulty == 5) && winner != 0) {
			// a missed exercise is offered again, a missed trick shot while tries are left
			menuId = difficulty == 5 ? 22 : 24;
			resetScreens(29);
			return;
		}
		if (bonusEnabled == 1) {
			int slot = currentSlot;
			int rank = careerSlots[slot][4] >> 1;
			if (winner == 0) {
				// a trick stage (gameLevel 4) pays its bonus from the tries left, a frame kind 1
				applyBonus(slot, gameLevel == 4 ? 4 : 1);
				unlock(rank, true);
				careerSlots[slot][4] = rank + 1 << 1 | 1;
				if (rank + 1 >= 8) {
					careerSlots[slot][0] = 3;
				}
			} else if (careerSlots[slot][5] == 0) {
				careerSlots[slot][0] = 4;
			}
		}
		resetScreens(64);
	}
}
