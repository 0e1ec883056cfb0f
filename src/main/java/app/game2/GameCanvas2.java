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
package app.game2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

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
	public static byte[] dataBuffer;
	private static Sprite lineSprite;
	private static Image[] images = { null, null };
	private static byte regionFlag = 0;
	private static int pendingId = -1;
	private static byte stringFlag;
	private static byte errFlag;
	private static byte arcFlag;
	private static byte rectFlag;
	private static int roundCount = 0;
	private static int gcCounter = 0;
	private static int propertyId = -1;
	static int byteTotal;
	static int charTotal;
	static int classTotal;
	static int clipHeight;
	static int clipWidth;
	static int clipX;
	static boolean clipActive;
	static int[] displayBuf = new int[16];
	static int[] fontBuf;
	static int[] graphicsBuf;
	static DefineBody headerBody = null;
	static Sprite rgbSprite;
	static DefineBody resourceBody;
	static DefineBody stateBody = null;
	static int widthValue = 0;
	static int indexCount;
	static int insertCount;
	static int[] lastIndexBuf = null;
	static int lengthValue;
	static int maxValue;
	static int minValue;
	static int nextIndex;
	static int prefetchCount;
	static int printCount;
	static int readCount;
	static boolean readFlag;
	static int[] unsignedBuf = new int[8];
	static int[] realizeBuf = new int[2];
	static int matchCount;
	static int repaintCount;
	static boolean serviceFlag;
	static boolean setFlag;
	static DefineBody[] clipBodies;
	static int colorValue;
	static int currentValue;
	static int fontValue;
	static int fullScreenValue;
	int[] skipBuf = new int[8];
	int sleepValue;
	static int startValue;
	static int stopValue;
	static int substringValue;
	static int[] byteArrayBuf;
	static int[][] toStringBuf = new int[5][2];
	static boolean trimFlag;
	static boolean valueFlag;
	static DefineBody writeBody;
	static int yieldCount;
	static int bestSleep;
	static int bestSlot;
	static Object[][] levelData = new Object[60][5];
	static int itemX;
	static int activeState;
	static int[] actions = new int[24];
	static int actionCount;
	static int eventCode;
	static byte gameMode;
	static boolean forceUpdate;
	static int levelCount;
	static int depth = 0;
	int[] mTable = new int[8];
	int frameCounter;
	boolean isPaused = false;
	static boolean soundOn;
	boolean wasPressed;
	byte phaseFlag;
	static int[] slotTable = null;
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
	static DefineBody wBody;
	static byte speedLevel;
	static int elapsed;
	static int[] initialPoint = newVector(0, 0);
	static boolean endingFlag;
	static boolean completed;
	static int biValue;
	static int diValue;
	static int fiValue;
	static int jiValue;
	static int[][][] levelData2;
	static boolean[] availability;
	static int entryIndex;
	static int groupCount;
	static int heightCost;
	static int keyCost;
	static int levelCount2;
	static int phaseCounter;
	static int remainingSteps;
	static int currentEntry;
	static int positionInEntry;
	static int entryLength;
	static int stateIndex;
	static boolean tiFlag;
	static int uiValue;
	static int leftMargin = 40;
	static int menuShift = -68;
	public static int errorIndex = -1;
	public static long playTimeMs = 0L;
	public static long frameTimeMs = 0L;
	public static boolean errorShown = false;
	public static String errorText = null;
	static boolean gameOver2;
	static boolean levelDone;
	static byte[] packedData;
	static byte[] bufferData;
	static byte difficulty;
	static int gameLevel;
	static int bonusEnabled;
	static int modeValue;
	static int menuId;
	static int lastState;
	static boolean focusFlag;
	static int currentEntry2;
	static String[] stringTable;
	static int[][] numberTable;
	static int[] offsetTable = { 0, -327680, -262144, -196608, -393216, -524288, -65536, -458752, -131072 };
	static byte delayTimer;
	static boolean resumeFlag;
	static boolean levelComplete;
	static boolean toggleFlag;
	static byte moveSpeed;
	static byte turnSpeed;
	static boolean bonusFlag;
	static boolean needsFlush;
	static boolean cleanupFlag;
	static boolean finishedFlag;
	static int[] cameraPos = newVector(0, 0);
	static boolean hasLeft;
	static boolean hasRight;
	static boolean hasUp;
	static int lastSpeed;
	static int subTickCounter;
	static boolean fadingIn = true;
	static boolean debugOverlay;
	static int[] startPoint = newVector(0, 0);
	static int stageLimit = 131072;
	static DefineBody kNode;
	static DefineBody camera;
	static DefineBody bulletSprite;
	static DefineBody nzBody;
	static String[] labels = new String[40];
	static Sprite[] items = new Sprite[40];
	Sprite titleImage;
	static Sprite rzSprite;
	static Sprite tzSprite;
	static Sprite uzSprite;
	static Sprite cursorItem;
	static Sprite helpButton;
	static Sprite[] actionButtons;
	static Sprite[] navButtons;
	static Sprite[] buttonSlots = new Sprite[9];
	static Sprite clearButton;
	static Sprite undoButton;
	static Sprite[] bWidgets;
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
	static Sprite tzButton;
	static Sprite footerSprite;
	static boolean listDirty;
	static boolean drawingActive;
	static boolean clipEnabled2;
	static int[] clipRect = new int[4];
	static int[] boundsRect = new int[4];
	static int scrollState;
	static int scrollOffset;
	static int listTop;
	static int scrollDelta;
	static int scrollBase;
	static Sprite boardButton;
	static int slotCount;
	static int iconId;
	static int pendingFlagB;
	static Sprite boardButton2;
	static Sprite hWidget;
	static String[] placeholders = { "%a", "%p" };
	static int levelLength;
	static int colorNow;
	static int colorA;
	static int colorB;
	static DefineBody[][] collisionPairList = new DefineBody[75][2];
	static int qcValue;
	static int resetCount;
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
	static int dcValue = 1;
	static int fMask = 7;
	static int jMask = 63;
	static int changeFlags;
	static int activeMask;
	static int excludeMask;
	static int levelIndex;
	static int countdown;
	static boolean pendingRepaint;
	static int limitCount;
	static int levelCursor;
	static int lastCursor;
	static int[] wavesTable;
	static byte[] pathBuffer;
	static int bonusValue;
	static int[] lastFrameDir = new int[2];
	static String[] labels2 = new String[2];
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
	static int cameraStep = 16384;
	static int mbValue;
	static int nbValue;
	static int thresholdScore;
	static boolean introFlag;
	static int[][] padding = new int[2][4];
	static int[][] rbTable;
	static int targetKey;
	static boolean hasBonusA;
	static boolean hasBonusB;
	static int maskA;
	static int maskB;
	static int dropStreak;
	static int chainCount;
	static int[] layerRefs = new int[2];
	static short[] snapshotX = new short[32];
	static short[] snapshotY = new short[32];
	static byte[] deltaBytes = new byte[160];
	static int searchResult;
	static int resetTimer;
	static int stopIndex;
	static int searchOffset;
	static int ebValue;
	static DefineBody dialogNode;
	static DefineBody[] blockSprites = new DefineBody[6];
	static DefineBody[] pageMenus = new DefineBody[16];
	static int[][] orderedPlayers = new int[15][2];
	static int playerCount;
	static int cursor;
	static int spawnOffset;
	static boolean canPlay = true;
	static int qbValue;
	static boolean rbFlag;
	static Sprite scoreBar2;
	static Sprite infoBox;
	static Sprite layoutBar;
	static boolean readyFlag;
	static boolean runningFlag;
	static long lastKeyTime;
	static boolean repaintNeeded;
	static boolean hasBackground;
	static boolean redrawFlag;
	static int[] bdValues = new int[2];
	static int baseColor;
	static int fdValue;
	static int[] jdValues;
	static int[] spriteIndices;
	static boolean adFlag;
	static int edValue = 750;
	static boolean gdFlag;
	static boolean hdFlag;
	static boolean clipDirty;
	static boolean ldFlag;
	static boolean mdFlag;
	static int ndIndex;
	/**
	 * bankIndex is static, so reading it through a null reference does not dereference anything;
	 * it is still 0 at this point, so boardOffset starts at 60.
	 */
	static int boardOffset = (60 - ((GameCanvas2) null).bankIndex * 60);
	static int clipOffsetY = 8;
	static Sprite[] iconButtons = new Sprite[6];
	static Sprite selectedIcon;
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
	static String errorText2;
	static String kdText;
	static int menuLabelCount;
	static int menuLabelIndex;
	static int visibleMenuItems;
	static boolean odFlag;
	static boolean pFlag;
	static boolean[] pressedFlags = new boolean[2];
	static boolean resetFlag;
	static int[] clipValues = new int[32];
	static boolean[] udFlag = new boolean[2];
	static int[][] statTable = new int[3][7];
	static int wValue;
	static StringBuffer[][] numberBuffers = new StringBuffer[3][1];
	static int commandHead;
	static int commandTail;
	static int commandIndex;
	static String[] commands;
	static int[] bfTable;
	static SpriteSheet[] dfSheets;
	static long pauseElapsed;
	static int finished;
	int panelState;
	Sprite[] panelButtons = new Sprite[2];
	int[] screenStack = new int[8];
	int stackTop;
	static int drawX;
	static int drawY;
	static boolean abortFrame;
	boolean running = true;
	boolean shown;
	boolean ofFlag;
	static boolean muted;
	static boolean introToggle;
	static boolean rfFlag;
	static Image backBuffer;
	static Graphics backGraphics;
	volatile boolean painting;
	static long lastFrameTime;
	long prevFrameTime;
	static int frameDelta;
	static int frameCounter2;
	static boolean zfFlag;
	static boolean cfFlag;
	static Random random;
	Image offscreen = Image.createImage(176, 220);
	public static int fCount;
	public static boolean finishedFlag2;
	static {
		// Gives each of the three number buffers room for five characters.
		for (int i1 = 0; i1 < 3; i1++) {
			for (int i2 = 0; i2 < 1; i2++) {
				numberBuffers[i1][i2] = new StringBuffer(5);
			}
		}
		commands = new String[4];
		bfTable = new int[4];
		dfSheets = new SpriteSheet[16];
		finished = 0;
		muted = true;
		introToggle = true;
		rfFlag = true;
		lastFrameTime = System.currentTimeMillis();
		zfFlag = true;
		cfFlag = true;
		fCount = -1;
		finishedFlag2 = false;
	}

	public static final byte[] loadBytes(int i1) {
		// Yields null until the entry is loaded; the entry must be a raw data block, not a string
		// table or image.
		return (byte[]) pool[i1];
	}

	public static final Image getImage(int i1) {
		// Yields null until the entry is loaded; only type-4 entries hold an Image.
		return (Image) pool[i1];
	}

	// the high 16 bits select the string table, the low 16 bits the entry
	public static final String stringAt(int i1) {
		// For example 0x00050002 reads string 2 of the table held in pool entry 5.
		return ((String[]) pool[i1 >>> 16])[i1 & 0xffff];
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
		} catch (Exception e1) {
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
											fileStream.read(bs);
											strings[s] = new String(bs);
										}
										pool[entry] = strings;
										break;
									}
									// The payload is image file bytes passed to Image.createImage.
									case 4: {
										byte[] bs = new byte[size];
										fileStream.read(bs);
										pool[entry] = Image.createImage(bs, 0, size);
										break;
									}
									default: {
										byte[] bs = new byte[size];
										fileStream.read(bs);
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
											} catch (Exception e1) {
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
									fileStream.skip(entryLength);
								}
								entry++;
								remaining--;
								entryRemaining = remaining;
							}
							fileStream.close();
							fileStream = null;
							System.gc();
						} catch (Exception e1) {
						}
					}
					// Steps past entries of this file that were not visited, which is the whole
					// file when it had no pending loads.
					entry += remaining;
					entryCursor = entry;
					entryRemaining = remaining;
				}
				// Reached only when every file has been passed, so the loader is idle again.
				frameIndex = 1;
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
		} catch (Exception e1) {
		}
		return loaded;
	}

	public final void playerUpdate(Player player, String event, Object data) {
		// Events are compared by reference with the PlayerListener constants; a stop or end of
		// media clears the current track and closes players through stopPlayers.
		if (event != PlayerListener.STOPPED && event != PlayerListener.END_OF_MEDIA) {
			if (event == PlayerListener.STARTED) {
				currentPlayer = currentPlayer;
			}
		} else {
			currentPlayer = -1;
			stopPlayers();
		}
	}

	private void resetState() {
		playing = false;
		activeCount = 0;
		currentPlayer = -1;
	}

	private Player createPlayerFor(int i1, String type) {
		Player player = null;
		// Returns null when creation fails; the caller then hits an exception that its own catch
		// absorbs.
		ByteArrayInputStream stream = new ByteArrayInputStream(loadBytes(i1));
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

	private void prepareTrack(int i1) {
		// Tracks without an entry just stop all playback.
		int resource1 = trackResource(i1);
		if (resource1 != -1) {
			// Loads every track entry at once if this one has not been read.
			if (pool[resource1] == null) {
				registerTracks();
			}
			if (players[i1] == null) {
				try {
					// Creating a new player first stops every player and closes most of them, so
					// only a few stay open at once.
					stopPlayers();
					if (players[i1] == null) {
						// Realizing and prefetching now lets the following start begin without
						// extra delay.
						players[i1] = createPlayerFor(resource1, "audio/midi");
						players[i1].realize();
						players[i1].prefetch();
						activeCount++;
						players[i1].addPlayerListener(this);
					}
				} catch (Exception e1) {
				}
			} else {
				try {
					// An existing player is stopped before play starts it again.
					players[i1].stop();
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
			for (int i1 = 0; i1 < 14; i1++)
				if (players[i1] != null)
					players[i1].stop();
			playing = false;
			currentPlayer = -1;
		} catch (Exception e1) {
		}
	}

	private void startSound(int i1) {
		try {
			// Plays only while muted is true, always forcing the track over any other.
			if (!muted)
				return;
			play(i1, true, 0);
		} catch (Exception exception) {
		}
	}

	private void stopPlayers() {
		try {
			for (int i1 = 0; i1 < 14; i1++) {
				if (players[i1] != null) {
					players[i1].stop();
					// Track 13 stays open unless six or more players are open; every other player
					// is closed and dropped.
					if (activeCount >= 6 || i1 <= 12) {
						players[i1].close();
						players[i1] = null;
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

	public final void queuePlay(int i1, boolean z1, int i2) {
		// A second gate on introToggle; the play itself still checks muted.
		if (introToggle && i1 != -1)
			play(i1, z1, i2);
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
		// Shifts right one bit at a time and counts ones: 0b1011 gives 3.
		int count = 0;
		for (; value != 0; value >>= 1) {
			if ((value & 1) != 0) {
				count++;
			}
		}
		return count;
	}

}
