/*
 * Drives a Canvas-based game's front end and in-game helpers from shared static state. Key
 * bitmasks in keysDown and keysPrev feed camera panning, list cursor movement and a scrolling
 * carousel menu, while a small state machine slides a tip panel in and out. Most positions use
 * 14-bit fixed point, where 16384 is one unit, and the camera is clamped either to a rectangle or
 * to a circle of radius 15 units around (59, -147). Loaders fill integer tables from numbered
 * resources, and setup methods place DisplayItem objects before each screen is shown. Each menu
 * and tip call advances its animation by one fixed step.
 */
package app.game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Nearly all state is static, so every instance shares the same menu, camera, item and profile
 * data.
 */
public class GameCanvas2 extends Canvas implements Runnable, PlayerListener {

	// Variables
	public static int sharedState;
	private static Object[] resourceCache;
	private static int[] lookupTable;
	private static int pendingCount = 0;
	private static int imageCount = 0;
	private byte fadeStep;
	private boolean deleted = false;
	private int arcSize;
	private static Image[] images = { null, null };
	private static byte regionState = 0;
	private static byte textMode;
	private static byte fillMode;
	private static int gcCounter = 0;
	static int keysPrev; // Key state
	static int keysDown; // Keys pressed on this frame
	static int classIndex;
	static int clipHeight;
	static boolean clipFlag;
	static int[] fontData;
	static int itemLength;
	static int minValue;
	static int keyState;
	static int prefetchId;
	static int readValue;
	static boolean readyFlag;
	/**
	 * Holds four ints per player, indexed (player << 2) + slot, so eight entries cover two
	 * players.
	 */
	static int[] playerFlags = new int[8];
	static int[][] positions = new int[5][2];
	static GameObject activeObject;
	static int frameCount;
	static int frameIndex;
	static int[] animationState = new int[24];
	static int timerTicks;
	static int elapsed;
	static byte subState;
	static boolean paused;
	static int tickCount;
	static int loopCount = 0;
	int[] menuTable = new int[8];
	int frameCounter;
	boolean isPaused = false;
	static boolean resultFlag;
	boolean pausePending;
	static int selectedMode;
	public static int errorIndex = -1;
	public static boolean errorShown = false;
	public static String errorText = null;
	static boolean menuRefresh;
	static byte screenState;
	static int menuSelection;
	static int gameMode;
	static int profileIndex;
	/**
	 * Added to a base message id in initGameMode, chosen by selectedCharacters[1]; every entry is
	 * a multiple of 65536.
	 */
	static int[] trackOffsets = { 0, -327680, -262144, -196608, -393216, -524288, -65536, -458752, -131072 };
	static boolean raceView;
	static boolean gameStarted;
	static byte speedLevel;
	static boolean finished;
	static int pulse;
	static boolean pulseRising = true;
	static GameObject camera;
	static String[] labels = new String[40];
	static DisplayItem[] itemPool = new DisplayItem[40];
	static DisplayItem[] playerItems;
	static DisplayItem[] characterItems = new DisplayItem[9];
	static DisplayItem vsItem;
	static DisplayItem[] nameItems;
	static DisplayItem[] scoreItems = new DisplayItem[2];
	static DisplayItem[] timeItems = new DisplayItem[3];
	static DisplayItem[] menuItems = new DisplayItem[12];
	static int menuItemCount;
	static int menuWrapCount;
	static boolean lockedShown;
	static int selectedItem;
	static DisplayItem cursor;
	static DisplayItem highlight;
	static DisplayItem menuBackground;
	static boolean menuInit;
	static boolean menuActive;
	static int[] menuClip = new int[4];
	static int menuState;
	static int highlightPhase;
	static int menuCenterY;
	static int scrollOffset;
	static int highlightBaseX;
	static DisplayItem downArrow;
	static DisplayItem upArrow;
	static int targetColor;
	static int currentColor;
	static int pulseColor1;
	static int pulseColor2;
	static int[][] trackData;
	static int listLength;
	static int listIndex;
	static int previousListIndex;
	static int[] listData;
	static byte[] listIcons;
	static int[] playerIds = new int[2];
	static String[] playerNames = new String[2];
	static int localPlayer;
	static boolean rematch;
	/**
	 * Camera move per key press: 16384 is one whole unit in the 14-bit fixed point used for camera
	 * coordinates.
	 */
	static int cameraStep = 16384;
	static int[][] boundsTable;
	static int[] selectedCharacters = new int[2];
	static GameObject[] objects = new GameObject[16];
	static DisplayItem tipPanel;
	static int trackScale;
	static boolean selectionChanged;
	static int versusMode;
	/**
	 * Evaluated during static initialisation while localPlayer is still 0, so it starts at 60;
	 * setupVersusScreen later sets it to 0 or 60.
	 */
	static int countdown = 60 - localPlayer * 60;
	static String[] creditLines;
	static String creditText;
	static int creditLineCount;
	static int nextCreditLine;
	static int visibleCreditLines;
	static boolean inputEnabled;
	static boolean[] playerReady = new boolean[2];
	static int[] keyMasks = new int[32];
	static int[][] profileStats = new int[3][7];
	int tipState;
	DisplayItem[] tipLines = new DisplayItem[2];
	static boolean settingEnabled;
	static boolean soundEnabled;

	/**
	 * Moves the camera one cameraStep for the first held direction in the order keyMasks[11],
	 * [10], [8], [9], so two directions never combine in one call. Returns true when any of them
	 * moved it. In arena race view (raceView with gameMode 1) three directions clamp to a circle;
	 * otherwise each direction clamps to a fixed edge.
	 */
	private static final boolean updateCamera() {
		boolean result = false;

		if (isKeyPressed(keyMasks[11])) {
			result = true;
			camera.move(cameraStep, 0);
			if (raceView && gameMode == 1) {
				int[] position = new int[2];
				// Get position relative to the arena centre
				position[0] = camera.x - 966656;
				position[1] = camera.y + 2408448;

				// Keep the camera within the circular boundary
				int length = vectorLength(position);
				// 245760 is 15 units. The factor is (245760 << 28) / length >> 14, i.e. radius
				// over length scaled by 16384. For length 491520 it is 134217728 >> 14 = 8192, a
				// half, which pulls the offset back onto the circle before the centre is added
				// again.
				if (length > 245760) {
					scaleVector(position, (int) (65970697666560L / length >> 14));
					camera.x = position[0] + 966656;
					camera.y = position[1] - 2408448;
				}
			} else if (camera.x > 1601536) {
				camera.x = 1601536;
			}
		} else if (isKeyPressed(keyMasks[10])) {
			result = true;
			camera.move(-cameraStep, 0);
			if (raceView && gameMode == 1) {
				int[] position = new int[2];
				position[0] = camera.x - 966656;
				position[1] = camera.y + 2408448;
				int length = vectorLength(position);
				if (length > 245760) {
					scaleVector(position, (int) (65970697666560L / length >> 14));
					camera.x = position[0] + 966656;
					camera.y = position[1] - 2408448;
				}
			} else if (camera.x < 299008) {
				camera.x = 299008;
			}
		} else if (isKeyPressed(keyMasks[8])) {
			result = true;
			camera.move(0, cameraStep);
			// For this direction, race view clamps y at -2424832 whatever gameMode is; the
			// circular test is not applied.
			if (raceView) {
				if (camera.y > -2424832) {
					camera.y = -2424832;
				}
			} else if (camera.y > -266240) {
				camera.y = -266240;
			}
		} else if (isKeyPressed(keyMasks[9])) {
			result = true;
			camera.move(0, -cameraStep);
			// Only arena race view gets the circle test here; every other case clamps y from below
			// at -3076096.
			if (raceView && gameMode == 1) {
				if (gameMode == 1) {
					int[] position = new int[2];
					position[0] = camera.x - 966656;
					position[1] = camera.y + 2408448;
					int length = vectorLength(position);
					if (length > 245760) {
						scaleVector(position, (int) (65970697666560L / length >> 14));
						camera.x = position[0] + 966656;
						camera.y = position[1] - 2408448;
					}
				}
			} else if (camera.y < -3076096) {
				camera.y = -3076096;
			}
		}
		return result;
	}

	/**
	 * Acts on selectedItem, not on the action argument. Item 0 flips settingEnabled and
	 * soundEnabled together, stops sound when it turns off, and shows the label text for the new
	 * setting. Items 1 and 2 mark themselves as locked.
	 */
	private final void activateMenuItem(int action) {
		switch (selectedItem) {
		case 0:
			settingEnabled = !settingEnabled;
			soundEnabled = !soundEnabled;
			if (!soundEnabled) {
				stopSound();
			}
			setItemText(menuItems[3], getText(settingEnabled ? 131074 : 131075));
			requestRepaint(true);
			break;
		case 1:
			// Only the first locked item is recorded: errorText keeps its label text before it is
			// replaced by the lock message. Later presses while errorIndex is set change nothing.
			if (errorIndex == -1) {
				lockedShown = true;
				errorIndex = selectedItem;
				errorShown = true;
				errorText = labels[menuItems[errorIndex].textIndex];
				setItemText(menuItems[errorIndex], "Bloqu\u00e9 dans la d\u00e9mo");
			}
			requestRepaint(true);
			break;
		case 2:
			if (errorIndex == -1) {
				lockedShown = true;
				errorIndex = selectedItem;
				errorShown = true;
				errorText = labels[menuItems[errorIndex].textIndex];
				setItemText(menuItems[errorIndex], "Bloqu\u00e9 dans la d\u00e9mo");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Gives the two players mirrored values: slots 0 and 1 of the first get 254 and of the second
	 * 65024, which is 254 << 8. Frames 3 and 11 are used, or 1 and 3 in gameMode 1, and both
	 * player items are shown without animating. first and second must be 0 or 1, since playerFlags
	 * has room for only two players.
	 */
	private final void setupVersus(int first, int second) {
		readyFlag = false;
		inputEnabled = true;
		playerReady[0] = true;
		playerReady[1] = true;
		playerFlags[(first << 2) + 0] = 254;
		playerFlags[(second << 2) + 0] = 65024;
		playerFlags[(first << 2) + 1] = 254;
		playerFlags[(second << 2) + 1] = 65024;
		playerItems[first].frame = 3;
		playerItems[second].frame = 11;
		if (gameMode == 1) {
			playerItems[first].frame = 1;
			playerItems[second].frame = 3;
		}
		playerItems[0].animating = false;
		playerItems[1].animating = false;
		playerItems[0].show();
		playerItems[1].show();
	}

	/**
	 * Resets all 40 pool entries to blank items with imageId -1, then builds the text items for
	 * the two names, the scores and the times.
	 */
	private final void createItems() {
		for (int i = 0; i < 40; i++) {
			itemPool[i] = new DisplayItem();
			itemPool[i].imageId = -1;
		}
		if (nameItems == null) {
			nameItems = new DisplayItem[2];
		}
		if (nameItems == null) {
			nameItems = new DisplayItem[2];
		}
		for (int i = 0; i < 2; i++) {
			nameItems[i] = createTextItem("");
			nameItems[i].setup(39, 0, 0, -99, -99, -99, 1, 1, true);
		}
		for (int i = 0; i < 2; i++) {
			scoreItems[i] = createTextItem("");
			scoreItems[i].setup(39, 0, 209, -99, -99, 0, 8, 2, false);
			timeItems[i] = createTextItem("");
			timeItems[i].setup(39, timeItems[i].x, 209, -99, -99, 0, 8, 2, timeItems[i].enabled);
			timeItems[i] = createTextItem("");
		}
		timeItems[2] = createTextItem("");
		timeItems[2].setup(39, 86, 209, -99, -99, 0, 8, 2, timeItems[0].enabled);
	}

	/**
	 * Writes a point near (59, -147) in 14-bit fixed point. The shift binds loosest, so each whole
	 * sum is shifted. With offset 3, the positive branch and a drop of 5, x = 62 << 14 = 1015808
	 * and y = -152 << 14 = -2490368. A larger sideways offset leaves less room for the drop, since
	 * that range is 15 - offset.
	 */
	private static final void randomStartPosition(int[] position) {
		int offset = random(15);
		int y = -random(15 - offset);
		setVector(position, (random(2) < 1 ? -offset : offset) + 58 + 1 << 14, y - 147 << 14);
	}

	/**
	 * Loads only when table is null; otherwise it returns the table unchanged. The resource is
	 * opened, read whole and closed, with checkMemory(-1) after both opening and closing. Each 4
	 * bytes become one int through readInt, so a 20-byte resource gives five ints, and any bytes
	 * past a multiple of four are dropped.
	 */
	private static final int[] loadIntTable(int[] table, int resourceId) {
		if (table == null) {
			openResource(resourceId);
			checkMemory(-1);
			byte[] data = loadResource(resourceId);
			table = new int[data.length >> 2];
			int offset = 0;
			for (int i = 0; i < table.length; i++) {
				table[i] = readInt(data, offset);
				offset += 4;
			}
			closeResource(resourceId);
			checkMemory(-1);
		}
		return table;
	}

	/**
	 * trackData is replaced with a fresh array first, so all five track tables are read again on
	 * every call. listData, listIcons and boundsTable load only the first time, and listIcons gets
	 * one byte per listData entry.
	 */
	private static final void loadTracks() {
		trackData = new int[5][];
		trackData[0] = loadIntTable(trackData[0], 33);
		trackData[1] = loadIntTable(trackData[1], 31);
		trackData[2] = loadIntTable(trackData[2], 27);
		trackData[3] = loadIntTable(trackData[3], 32);
		trackData[4] = loadIntTable(trackData[4], 28);
		trackScale = 49216;
		listData = loadIntTable(listData, 34);
		if (listIcons == null) {
			listIcons = new byte[listData.length];
		}
		// Eight rows of four ints, read row by row, consume 128 bytes of resource 22.
		if (boundsTable == null) {
			openResource(22);
			checkMemory(-1);
			byte[] data = loadResource(22);
			boundsTable = new int[8][4];
			int offset = 0;
			for (int row = 0; row < 8; row++) {
				for (int col = 0; col < 4; col++) {
					boundsTable[row][col] = readInt(data, offset);
					offset += 4;
				}
			}
			closeResource(22);
			checkMemory(-1);
		}
	}

	/**
	 * Starts a tip only when tips are enabled, none is running (tipState 0) and pendingTip() is
	 * nonzero. The panel is placed at y 220, the bottom edge of the 176x220 clip used in
	 * drawSelectionRing, so updateTip slides it up from below. The two lines sit 3 and 14 pixels
	 * below the panel's top. New text items are created each time, and hideTip releases them.
	 */
	private final void showTip() {
		if (settingEnabled && tipState == 0 && pendingTip() != 0) {
			tipPanel.setup(-99, 0, 220, 119, 26, -99, -99, -99, false);
			tipPanel.show();
			tipLines[0] = createTextItem(getText(131078));
			tipLines[0].setup(39, tipPanel.x + 3, tipPanel.y + 3, 0, -99, 0, 8, 2, false);
			tipLines[0].show();
			tipLines[1] = createTextItem(getText(131079));
			tipLines[1].setup(39, tipPanel.x + 3, tipPanel.y + 14, 0, -99, 0, 8, 2, false);
			tipLines[1].show();
			tipState = 1;
			return;
		}
	}

	/**
	 * State 1 slides everything up 2 pixels per call, so going from 220 to 194 takes 13 calls and
	 * exposes the 26-pixel panel. State 2 waits for the 4000 ms timer or a key press. State 3
	 * slides down until the panel is below 220, then hideTip returns it to state 0.
	 */
	private final void updateTip() {
		if (!settingEnabled) {
			return;
		}
		switch (tipState) {
		case 1:
			// Slide the tip panel in
			tipLines[0].y -= 2;
			tipLines[1].y -= 2;
			tipPanel.y -= 2;
			if (tipPanel.y <= 194) {
				startTimer(4000L);
				tipState = 2;
			}
			return;
		case 2:
			// keysDown & ~keysPrev keeps only keys that are down now and were up last frame, so a
			// key held from before does not dismiss the tip.
			if (timerExpired() || (keysDown & ~keysPrev) != 0) {
				tipState = 3;
			}
			return;
		case 3:
			// Slide the tip panel out
			tipLines[0].y += 2;
			tipLines[1].y += 2;
			tipPanel.y += 2;
			if (tipPanel.y > 220) {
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
		if (tipState == 0) {
			return;
		}
		tipState = 0;
		tipLines[0].hide();
		tipLines[1].hide();
		tipPanel.hide();
		releaseItem(tipLines[0]);
		releaseItem(tipLines[1]);
		nextTip();
	}

	/**
	 * selectedItem is the visible row from 0 to 5, and listIndex is the position in the whole list
	 * of listLength entries. Down (keyMasks[3] or [5]) and up ([2] or [4]) step both values first,
	 * scroll the list when the row leaves the six visible rows, then step back whichever went out
	 * of range.
	 */
	private final void moveCursor() {
		previousListIndex = listIndex;

		if (isKeyPressed(keyMasks[3] | keyMasks[5])) {
			selectedItem++;
			listIndex++;
			// Scrolls only when the cursor was already on the last row and listIndex is still
			// inside the list. Row 5 at index 7 of 10 becomes row 6, index 8, so onScrollDown gets
			// 70 + listIcons[8] and the row is pulled back to 5.
			if (listIndex != previousListIndex && selectedItem > 5 && listIndex >= 6 && listIndex < listLength) {
				onScrollDown(70 + listIcons[listIndex]);
				requestRepaint(true);
			}
			if (selectedItem >= 6) {
				selectedItem--;
			}
			if (listIndex >= listLength) {
				listIndex--;
			}
			// The up arrow appears once entries lie above the window, and the down arrow goes when
			// the last entry is reached.
			if (listIndex >= 6 && !upArrow.isShown()) {
				upArrow.show();
			}
			if (listIndex >= listLength - 1 && downArrow.isShown()) {
				downArrow.hide();
			}
			// The cursor sits 8 pixels left of the row label and 1 pixel lower.
			cursor.x = menuItems[selectedItem].x - 6 - 2;
			cursor.y = menuItems[selectedItem].y + 1;
			selectionChanged = true;
		} else if (isKeyPressed(keyMasks[2] | keyMasks[4])) {
			selectedItem--;
			listIndex--;
			if (listIndex != previousListIndex && selectedItem < 0 && listIndex >= 0) {
				onScrollUp(70 + listIcons[listIndex]);
				requestRepaint(true);
			}
			if (selectedItem < 0) {
				selectedItem++;
			}
			if (listIndex < 0) {
				listIndex++;
			}
			if (listIndex <= 0 && upArrow.isShown()) {
				upArrow.hide();
			}
			// The down arrow comes back when more than six entries remain from listIndex onward.
			if (listIndex < listLength - 6 && !downArrow.isShown()) {
				downArrow.show();
			}
			cursor.x = menuItems[selectedItem].x - 6 - 2;
			cursor.y = menuItems[selectedItem].y + 1;
			selectionChanged = true;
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
		if (menuInit || menuRefresh) {
			if (menuInit) {}
			setScreenMode(6);
			selectedItem = menuSelection;
			menuItems[0].hide();
			// Centres a line whose height comes from glyph 35's metrics[2] inside the 40-pixel
			// band that starts at y 140.
			menuCenterY = 140 + (40 - (FontTable.glyphs[35].metrics[2] & 0xff) >> 1);
			int y = menuCenterY;
			int maxWidth = 0;
			int count = 0;
			int item = selectedItem;
			// Labels are placed from the selected one downward in 14-pixel steps. After half of
			// them, y jumps above the centre so the rest fill in above. With 6 items and selection
			// 4, items 4, 5 and 0 get centre, +14 and +28, then items 1, 2 and 3 get centre -42,
			// -28 and -14.
			while (count < menuItemCount) {
				// Wrap-around
				if (item >= menuItemCount) {
					item = 0;
				}
				menuItems[item].y = y;
				menuItems[item].enabled = true;
				if (count == (menuItemCount >> 1) - 1) {
					y = menuCenterY - (menuItemCount >> 1) * 14;
				} else {
					y += 14;
				}
				// Find largest label width
				int width = textWidth(labels[menuItems[count].textIndex]);
				if (width > maxWidth) {
					maxWidth = width;
				}
				count++;
				item++;
			}
			// The lock message can replace a label, so its width counts toward the widest. The
			// highlight is placed 15 pixels left of that width when centred on x 88.
			int width = textWidth("Bloqu\u00e9 dans la d\u00e9mo");
			if (width > maxWidth) {
				maxWidth = width;
			}
			highlight.x = 88 - (maxWidth >> 1) - 15;
			highlight.y = 159;
			highlightBaseX = highlight.x;
		}
		// Adding menuWrapCount before the modulo keeps the neighbour index non-negative: with 10
		// entries and selection 0, the one above is (0 - 1 + 10) % 10 = 9.
		menuItems[(selectedItem + 1 + menuWrapCount) % menuWrapCount].show();
		menuItems[selectedItem].show();
		menuItems[(selectedItem - 1 + menuWrapCount) % menuWrapCount].show();
		if (menuInit) {
			menuState = 0;
			DisplayItem.resetRegion(0);
			menuClip[0] = 0;
			menuClip[1] = 140;
			menuClip[2] = 176;
			menuClip[3] = 40;
			menuInit = false;
			highlightPhase = 0;
			highlight.show();
			upArrow.setPosition(88, menuClip[1] - 2);
			upArrow.show();
			downArrow.setPosition(88, menuClip[1] + menuClip[3] + 0);
			downArrow.show();
			setSoftKeys(-1, 131090);
		} else {
			menuActive = true;
		}
		int deltay = 0;
		int firePressed = 0;
		if ((keysDown & ~keysPrev & keyMasks[6]) != 0) {
			firePressed = 1;
		}
		// When nothing scrolls and fire is not newly pressed, the items two away are hidden, so
		// only the selection and its neighbours stay drawn.
		if (scrollOffset == 0 && menuState < 2 && firePressed == 0) {
			menuBackground.dirty = true;
			menuItems[(selectedItem + 2 + menuWrapCount) % menuWrapCount].hide();
			menuItems[(selectedItem - 2 + menuWrapCount) % menuWrapCount].hide();
			refreshMenu(true, false);
		} else if (scrollOffset < 0 && menuState < 2) {
			deltay = 7;
		} else if (scrollOffset > 0 && menuState < 2) {
			deltay = -7;
		}
		scrollOffset += deltay;

		// Start any new scroll action
		if (deltay != 0 || errorShown) {
			if (!errorShown) {
				menuState = 1;
			}
			menuBackground.dirty = true;
			// Labels passing bottom wrap up by bottom - top, which is (menuItemCount >> 1) * 28
			// pixels, and the reverse for the top, keeping them on a loop. When errorShown is set,
			// positions stay still, everything is redrawn once, and the flag is cleared.
			int top = menuCenterY - (menuItemCount >> 1) * 14;
			int bottom = menuCenterY + (menuItemCount >> 1) * 14;
			for (int i = 0; i < menuItemCount; i++) {
				if (!errorShown) {
					menuItems[i].y += deltay;
					if (menuItems[i].y >= bottom) {
						menuItems[i].y -= bottom - top;
					} else if (menuItems[i].y < top) {
						menuItems[i].y += bottom - top;
					}
				}
				menuItems[i].dirty = true;
			}
			requestRepaint(true);
			errorShown = false;
		}

		// End scroll action
		if (scrollOffset == 0 && menuState == 1) {
			menuState = 0;
		}

		// If no scroll is running, allow the user to select
		if (scrollOffset == 0 && menuState == 0 && (keysDown & ~keysPrev & keyMasks[6]) != 0) {
			if (selectedItem == 0) {
				stopSound();
				try {
					Thread.sleep(50L);
				} catch (Exception e) {
				}
				playSound(5, true, 1);
			} else {
				startTransition(-1);
			}
			if (selectedItem == 1 || selectedItem == 2 || selectedItem == 3 || selectedItem == 4 || selectedItem == 9) {
				errorIndex = selectedItem;
				errorShown = true;
				if (errorText == null) {
					errorText = labels[menuItems[errorIndex].textIndex];
					setItemText(menuItems[errorIndex], "Bloqu\u00e9 dans la d\u00e9mo");
				}
			}
			if (selectedItem != errorIndex) {
				menuState = 3;
			}
		}
		if (menuState != 0 && menuState != 1) {
			if (menuState == 2) {
				highlightPhase += 12;
				int phase = highlightPhase;
				if (highlightPhase >= 184 && highlightPhase <= 200) {
					startTransition(-1);
					menuState = 3;
					highlightPhase = highlight.x;
				}
				highlight.dirty = true;
			} else if (menuState == 3) {
				// Move the highlight to the selected label
				highlight.x += 12;
				// The highlight moves right 12 pixels per frame and stops at the selected label's
				// x minus half its text width, treating the label's x as its centre.
				if (highlight.x >= menuItems[selectedItem].x - (textWidth(labels[menuItems[selectedItem].textIndex]) >> 1)) {
					highlight.x = menuItems[selectedItem].x - (textWidth(labels[menuItems[selectedItem].textIndex]) >> 1);
					menuState = 4;
				}
				menuItems[(selectedItem + 1 + menuWrapCount) % menuWrapCount].dirty = true;
				menuItems[selectedItem].dirty = true;
				menuItems[(selectedItem - 1 + menuWrapCount) % menuWrapCount].dirty = true;
				requestRepaint(true);
			} else if (menuState == 4) {
				// Slide the selected label off screen
				menuItems[selectedItem].x += 16;
				// Ends once the label's x exceeds 264, that is 176 beyond 88.
				if (menuItems[selectedItem].x - 88 > 176) {
					menuState = 5;
				}
				menuItems[(selectedItem + 1 + menuWrapCount) % menuWrapCount].dirty = true;
				menuItems[selectedItem].dirty = true;
				menuItems[(selectedItem - 1 + menuWrapCount) % menuWrapCount].dirty = true;
				cursor.x += 16;
				requestRepaint(true);
			}
		} else {
			highlightPhase += 6;
		}

		// Make the highlight oscillate
		if (menuState <= 2) {
			if (highlightPhase > 256) {
				highlightPhase -= 256;
			}
			// The offset is fixedCos of the phase times 10, shifted down 14 bits, so a cosine of
			// 16384 gives +10 pixels and -16384 gives -10 around highlightBaseX. Idle frames add 6
			// to the phase, which wraps at 256.
			int amount = fixedCos(highlightPhase) * 10 >> 14;
			highlight.x = highlightBaseX + amount;
		}
	}

	/**
	 * Copies selectedMode into gameMode and loads the stage: modes 0 and 1 use stage 37, mode 1
	 * also sets up the arena, and mode 2 uses stage 44. It then resets players and timers, clears
	 * rematch and finished, builds the HUD and marks the game started.
	 */
	private final void initGameMode() {
		gameMode = selectedMode;
		screenState = 4;
		if (gameMode == 0) {
			prepareRace();
			loadStage(37);
		} else if (gameMode == 1) {
			prepareRace();
			loadStage(37);
			setupArena();
		} else if (gameMode == 2) {
			prepareRace();
			loadStage(44);
		}
		resetPlayers();
		rematch = false;
		finished = false;
		resetTimers();
		// For menuSelection 1, the profile's counter in column 5 drops by one and never goes below
		// zero.
		if (menuSelection == 1) {
			if (profileStats[profileIndex][5] > 0) {
				profileStats[profileIndex][5]--;
			} else {
				profileStats[profileIndex][5] = 0;
			}
		}
		// Mode 2 starts both players at speed level 1: slot 1 of each player gets 1 << 1 = 2, and
		// both items show frame 1.
		if (gameMode == 2) {
			inputEnabled = true;
			readyFlag = false;
			speedLevel = 1;
			playerFlags[(localPlayer << 2) + 1] = 1 << speedLevel;
			playerFlags[(1 - localPlayer << 2) + 1] = 1 << speedLevel;
			playerItems[0].frame = (short) speedLevel;
			playerItems[1].frame = (short) speedLevel;
			queueMessage(65566, 0);
		} else {
			speedLevel = 0;
		}
		initHud();
		gameStarted = true;
		requestRepaint(true);
		if (menuSelection == 0) {
			queueMessage(917504 + trackOffsets[selectedCharacters[1]], 1);
			stopSound();
			playMusic(4, true, 1);
		}
	}

	/**
	 * Splits the credit text into lines only once, then fills up to six items with the first
	 * lines, 20 pixels apart starting at y 159.
	 */
	private final void loadMenuItems() {
		if (creditLines == null) {
			String text = wrapText(creditText, 132);
			creditLineCount = countLines(text);
			creditLines = new String[creditLineCount];

			int ptr = 0;
			int previous = -1;
			for (int i = 0; i < creditLineCount; i++) {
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
				creditLines[i] = text.substring(ptr, end);
				ptr = end + 1;
			}
		}

		// Determine max visible items that can be shown
		visibleCreditLines = Math.min(creditLineCount, 6);
		nextCreditLine = 0;

		int yc = 159;
		for (int i = 0; i < visibleCreditLines; i++) {
			menuItems[i] = createTextItem(creditLines[nextCreditLine]);
			menuItems[i].setup(39, 88, yc, -99, -99, 1, 8, 1, false);
			menuItems[i].show();
			yc += 20;
			nextCreditLine++;
		}
	}

	/**
	 * Moves every credit item up 1 pixel. An item above y 40 takes the next line and jumps down
	 * 120 pixels, six rows of 20, reusing the item. With no lines left it is released and counted
	 * off instead. The count restarts from visibleCreditLines each call, and a released item stays
	 * above 40, so the result reaches zero once every item has passed the top with no lines left.
	 */
	private final int scrollMenuItems() {
		int step = 1;
		int remaining = visibleCreditLines;
		for (int i = 0; i < visibleCreditLines; i++) {
			// Step up menu items
			menuItems[i].y -= step;
			if (menuItems[i].y < 40) {
				if (nextCreditLine < creditLineCount) {
					setItemText(menuItems[i], creditLines[nextCreditLine++]);
					menuItems[i].y += 120;
				} else {
					releaseItem(menuItems[i]);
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
		int rate = (int) (pulse * 819L >> 14) + 491;
		if (pulseRising) {
			pulse += rate;
			if (pulse > 16384) {
				pulse = 16384;
				pulseRising = false;
			}
		} else {
			pulse -= rate;
			if (pulse < 0) {
				pulse = 0;
				pulseRising = true;
			}
		}
	}

	/**
	 * Eases currentColor toward targetColor channel by channel; once they match, the target swaps
	 * between pulseColor1 and pulseColor2. It then draws a 6-pixel circle centred on
	 * objects[index].view under a full 176x220 clip.
	 */
	static final void drawSelectionRing(Graphics graphics, int index) {
		if (targetColor == currentColor) {
			targetColor = targetColor == pulseColor1 ? pulseColor2 : pulseColor1;
		} else {
			// Move each colour channel halfway towards the target
			int[] target = { (targetColor & 0xff0000) >> 16, (targetColor & 0xff00) >> 8, targetColor & 0xff };
			int[] current = { (currentColor & 0xff0000) >> 16, (currentColor & 0xff00) >> 8, currentColor & 0xff };
			for (int i = 0; i < 3; i++) {
				if (current[i] < target[i]) {
					// Adding half the gap plus one never overshoots and always closes the gap: 0
					// toward 255 goes 128, 192, 224, 240, 248, 252, 254, 255.
					current[i] += (target[i] - current[i] >> 1) + 1;
				} else if (current[i] > target[i]) {
					current[i] -= (current[i] - target[i] >> 1) + 1;
				}
			}
			currentColor = current[0] << 16 | current[1] << 8 | current[2];
		}
		graphics.setColor(currentColor);
		graphics.setClip(0, 0, 176, 220);
		int size = 6;
		graphics.drawArc(objects[index].view.x - 3, objects[index].view.y - 3, size, size, 0, 360);
	}

	/**
	 * versusMode becomes 1 with countdown 0 when a second player id exists (playerIds[1] is not
	 * -1); otherwise versusMode is 0 and countdown is 60. localPlayer is 0 either way. Right-side
	 * texts end at 176 - 45. Both chosen characters start just off screen at x -40 and 216, and
	 * the second is flipped.
	 */
	private final void setupVersusScreen() {
		if (playerIds[1] != -1) {
			versusMode = 1;
			localPlayer = 0;
			countdown = 0;
		} else {
			versusMode = 0;
			localPlayer = 0;
			countdown = 60;
		}
		nameItems[0].setup(39, 45, 144, -99, -99, -99, -99, 2, false);
		nameItems[0].show();
		nameItems[1].setup(39, 176 - labelWidth(playerNames[1]) - 5 - 40, 144, -99, -99, -99, -99, 2, false);
		nameItems[1].show();
		String leftText = getText(131117);
		menuItems[0] = createTextItem(leftText);
		menuItems[0].setup(39, 45, 68, -99, -99, -99, -99, 2, false);
		menuItems[0].show();
		String rightText = getText(playerIds[1] == -1 ? 131118 : 131119);
		menuItems[1] = createTextItem(rightText);
		menuItems[1].setup(39, 176 - labelWidth(rightText) - 5 - 40, 68, -99, -99, -99, -99, 2, false);
		menuItems[1].show();
		vsItem.frame = 0;
		vsItem.animationTick = 0;
		vsItem.show();
		int first = selectedCharacters[0];
		characterItems[first].setup(characterItems[first].imageId, -40, 140, -99, 0, -99, -99, 2, false);
		characterItems[first].setFlip(false, (byte) 1);
		characterItems[first].show();
		int second = selectedCharacters[1];
		characterItems[second].setup(characterItems[second].imageId, 216, 140, -99, 0, -99, -99, 2, false);
		characterItems[second].setFlip(true, (byte) 1);
		characterItems[second].show();
	}

	/**
	 * Sets the same clip band that updateCarousel uses: the full 176-pixel width, 40 pixels tall
	 * from y 140.
	 */
	private static final void createMenuBackground() {
		menuBackground = new DisplayItem();
		menuBackground.setup(82, 0, 0, -99, -99, -99, 7, 2, true);
		menuClip[0] = 0;
		menuClip[1] = 140;
		menuClip[2] = 176;
		menuClip[3] = 40;
		menuBackground.show();
	}
}
