/*
 * Runs the game on one full-screen MIDP canvas. run loops while screenId is zero or more, and each
 * pass repaints synchronously, so paint and renderFrame draw exactly one frame before the loop
 * holds it to at least 66 ms. renderFrame hands its Graphics to drawCurrentScreen, which first
 * applies any stage asked for through nextScreen and then dispatches on screenId to one drawer per
 * screen; the village, shop, status and map drawers branch again on stage. Key events only touch
 * keyStates, and advanceKeys copies them into prevKeys once per frame, so every drawer in a frame
 * sees the same press and release edges. drawEntry fills the numbered elements of the current
 * layout from shared static state such as contextData, menuState and cursor. saveGame and loadGame
 * write and read one big-endian record whose field order must match.
 */
package MMN;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's full-screen canvas: runs the frame loop, renders each frame
 * and tracks the state of the keys.
 * UI, menu entry rendering and selection logic.
 */
public final class GameCanvas2 extends Canvas implements Runnable {

    /**
     * One table per body type (stats[0]); drawShop counts the tops a body can buy as this table's
     * length divided by three.
     */
    static byte[][] dataTables = null;
    /**
     * Prices indexed [body][column][row], as drawShop and drawEntry read them: column 0 tops and 1
     * bottoms, row 0 the keep row, whose price drawEntry shows as 0.
     */
    static byte[][][] costTable = null;
    /**
     * Byte 0 is a counter and the bytes after it are sequence ids. Each time the player preview's
     * sequence ends, drawCursor and the creation screen advance the counter modulo length - 1 and
     * play the id stored after it.
     */
    static byte[] sequence;
    static int[] menuLayout = {0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
    /**
     * Filled with -1 by newGame and written to the save raw, with no length prefix; loadGame fills
     * it back by its own length, so its 252 bytes must match between a save and a load.
     */
    static byte[] buffer = new byte[252];
    static byte[] itemTypes = {22, 16, 0, 0, 7, 2, 1, 3, 1, 0, 2, 5, -1, -1, -1, -1, -1, -1, -1, 0, 0, 4, 0, 6, 3, -1, -1, -1, -1, 18, 24, 6, 0, 8, 16, 4, 4, 1, 2, 5, 2, 1, 7, 1, 7, 7, 7, 1, -1, 0, 1, 5, 6, 5, 7, 6, 4, 4, 4, -1, -1, -1, -1, -1};
    static short[] recordTable = null;
    /** Current gameplay phase. */
    static int screenId;
    static int lastAlertIndex = 0;
    static int lastPrevIndex = 0;
    /**
     * Shared choice index whose meaning depends on the screen: in drawOptions 1 is the left answer
     * and 0 the right, in creation it is the step (0 to 6, or 63 for the summary), in the intro
     * the page, on the map the place 0 to 6.
     */
    static int cursor = 0;
    /**
     * Set by showNotify and on every handleMenu call; renderFrame clears it after each drawn
     * frame, so it lasts one frame unless set again.
     */
    static boolean needsRedraw;
    /**
     * True only on the first frame drawn after showNotify, then cleared by renderFrame:
     * drawOptions forces cursor to 0 on that frame and drawEntry skips the player preview.
     */
    static boolean resumed = false;
    static byte lastKey = -1;
    static byte[][] imageData = null;
    /**
     * Sprite nodes of the villagers; loadGame places each at the villager's flags[5]. [0] is the
     * player's node, and the previews in drawCursor, creation and status all draw through it.
     */
    static SpriteNode[] sprites = null;
    /**
     * One sheet per body type, indexed by stats[0] (0 or 1), each loaded with a palette count of
     * 24.
     */
    static SpriteSheet[] bodySheets = null;
    /**
     * Part sheets indexed [body][group]. The code reads group 2 for the colours of tops, 4 for
     * bottoms and 5 for hair, each colour count being that sheet's paletteCount; refreshPlayer
     * drops all their images before a rebuild.
     */
    static SpriteSheet[][] frameGroups = null;
    static byte[][] frameKinds;
    /**
     * framesPerItem[body][4] is how many frames one bottom takes, so the bottoms sheet's
     * frameCount divided by it counts the bottoms.
     */
    static byte[][] framesPerItem;
    /** All actor instances; [0] is the player. */
    static Villager[] villagers;
    /**
     * One node on the player's body sheet; drawCreation swaps its sheet whenever the body type
     * changes.
     */
    static SpriteNode[] effects = null;
    /**
     * Six slots of which 0, 1 and 5 are loaded: 0 holds the map's place frames, 1 the menu and
     * element icons, 5 the weather frames.
     */
    static SpriteSheet[] icons = null;
    /**
     * 19 nodes, all created at the centre 88,101: 7 carries the main layouts, 13 and 14 the shop's
     * page and list layouts, 2 the map marker, and 5, 10, 17 and 18 share the button sheet.
     */
    static SpriteNode[] animations = null;
    static byte rowIndex = 0;
    /**
     * Stage before the last change, set by drawCurrentScreen and enter; drawShop reads it to keep
     * the row and page when coming back from a colour page.
     */
    static byte prevStage = 0;
    /**
     * Sub-state of the current screen; its meaning depends on screenId, for example 18 the level
     * change, 21 the game menu and 77 the map's level list.
     */
    static byte stage = 0;
    /**
     * -1 means no request. Any other value becomes stage at the start of the next frame's
     * drawCurrentScreen and zeroes blinkTick, so a request takes effect one frame later, while
     * enter changes the stage at once.
     */
    static byte nextScreen = 0;
    /** Action remembered when a move toward the target starts; -1 when none. */
    static byte savedAction = -1;
    static byte cursorIndex = 0;
    static int frameCounter = 0;
    static int newestChoice;
    /**
     * Topic, subject and answer indexes chosen in the talk, -1 while unset; drawTalk derives the
     * current depth from the first -1 it finds.
     */
    static byte[] talkChoices = {-1, -1, -1};
    /** Target world coordinate X, -1 when no target is set. */
    static int targetX = -1;
    /** Target world coordinate Y, -1 when no target is set. */
    static int targetY = -1;
    /**
     * Level shown in the village, loaded by stage 18 and written first in the save record;
     * Villager.itemKinds maps it to one of the seven map places.
     */
    static int currentLevel = 0;
    static int pressIndex = -1;
    static boolean firstRun = true;
    /**
     * Frames since the screen or its stage last changed. Drawers test it for 0 to initialise, and
     * drawLoading uses it directly as its loading step.
     */
    static int blinkTick = 0;
    static int animTimer = 0;
    static boolean fillFlag = false;
    /**
     * Text sheet; measureText leaves its result in SpriteSheet.textWidth, which drawMenu reads
     * right after each call.
     */
    static SpriteSheet font;
    static int[] inputState = {-1, -1, 1, 0, 0, 0, 0};
    static boolean pendingExit = false;
    static boolean pendingAlert = false;
    /** Image drawn centred behind the menu. */
    static Image overlayImage = null;
    /**
     * Per menu row: the string id passed to SoundPlayer.getString and the icons[1] frame, -1 for
     * none. With 16 entries a menu holds at most 15 rows plus its extra last row.
     */
    static int[] itemIds = new int[16];
    static int[] iconIds = new int[16];
    /** Value strings shown beside the menu entries. */
    static String[] suffixes = new String[16];
    /**
     * Menu state shared by initMenu, updateCursor and drawMenu: [0] selected row, [1] row count,
     * [2] title string id, [3] subtitle string id, [4] and [5] set to -1 by initMenu; updateCursor
     * may take [5] as the next stage when [4] is -1.
     */
    static int[] menuState = new int[6];
    /**
     * Copy of Villager.trackedStats taken on the status screen's first frame; each entry is a stat
     * index, shown four at a time on page 26.
     */
    static int[] shownStats = null;
    /**
     * Eight RGB values chosen by the player's stats[12] in creation; the index wraps by
     * palette.length.
     */
    static int[] palette = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
    static int lastPressed;
    static boolean timeoutFired;
    static boolean gameOver = false;
    static boolean cursorMoved = false;
    /**
     * Item indexes the player owns in the shop's current column, in index order, filled up to
     * maxIndex by drawShop; room for 32.
     */
    static int[] ownedItems = new int[32];
    /**
     * Number of filled ownedItems entries; the wardrobe shows maxIndex + 1 rows, row 0 keeping the
     * worn item.
     */
    static int maxIndex = 0;
    /**
     * Levels listed by the map's stage 77 menu, one per row in the order found; a row's label is
     * string 435 plus its level.
     */
    static int[] slotLevels = new int[64];
    static int[] pairFlags = new int[2];
    /**
     * Name text of the player's stats[1]; refreshed whenever stats[1] changes and after loading a
     * game.
     */
    static String playerName = null;
    static String statusText = null;
    /**
     * Shown on the options menu as string baseIdx + 7 + difficulty, so the default 2 reads baseIdx
     * + 9.
     */
    static byte difficulty = 2;
    /**
     * While set, drawEntry hides event 3's button and event 4's label on status page 27.
     */
    static boolean locked = false;
    static byte[] levelData = { 12, 11, 1,
            18, 11, 1,
            11, 10, 1,
            11, 11, 1,
            11, 9, 1,
            11, 6, 5,
            11, 7, 5,
            11, 8, 4,
            28, 9, 1,
            28, 6, 5,
            28, 7, 5,
            28, 8, 4,
            30, 9, 1,
            30, 10, 1,
            30, 6, 5,
            30, 7, 5,
            30, 8, 4,
            31, 9, 1,
            31, 6, 5,
            31, 7, 5,
            31, 8, 4,
            6, 11, 1,
            25, 1, 1,
            25, 2, 1,
            23, 3, 4,
            23, 5, 4,
            14, 4, 1,
            14, 9, 1,
            19, 4, 1
    };
    static boolean showHint = false;
    static boolean showPanel = false;
    static boolean inMenu = false;
    /** Set to 1 or 2 when the matching menu entry is chosen. */
    public static int selectedRow = -1;
    static byte[] cachedData = null;
    /**
     * Row 1 of the options menu shows string baseIdx + 5 when this is 1 and baseIdx + 6 for any
     * other value.
     */
    static byte menuMode = 0;
    /**
     * The Graphics of the paint in progress, stored by renderFrame just before drawCurrentScreen;
     * updateTarget, handleMenu and drawTransition draw through it instead of taking a parameter.
     */
    static Graphics screenGraphics = null;
    /**
     * Time the current loop pass began; run spins until 66 ms have passed since it.
     */
    private long frameStart;
    /**
     * Key slots from keyToSlot, 15 of each. keyStates counts frames held (positive), a release
     * stores the count negated, and advanceKeys copies it into prevKeys once per frame. Drawers
     * read prevKeys: above 0 means held, below 0 means released in the last frame.
     */
    static byte[] prevKeys;
    static byte[] keyStates;
    /**
     * Raw code of the most recent keyPressed call, before mapping to a slot.
     */
    static int lastKeyCode = -9999;
    /**
     * Set by hideNotify and cleared by showNotify; while set, run skips repainting and renderFrame
     * draws nothing but the top bar.
     */
    static boolean paused = false;
    static long now;
    /**
     * Set once run starts; renderFrame draws a game frame only while this is true and paused is
     * false.
     */
    private boolean running = false;
    /**
     * Counts drawn frames; enterVillage resets it so stage 18's transition starts from 0, and
     * several blinks use it modulo 12.
     */
    static long animTime = 0L;
    /**
     * Milliseconds between the last two drawn frames; drawPlay adds it to Villager.frameTime while
     * the village is active.
     */
    static long frameDelta = 0L;
    /**
     * Reset by showNotify so the first frameDelta after a pause or a slow pass leaves that time
     * out.
     */
    private static long lastFrameTime = 0L;
    /**
     * Set when hideNotify paused a playing sound, so showNotify resumes it once and clears the
     * flag.
     */
    public static boolean needsResume = false;
    /**
     * Start of the span being added to elapsedMillis; run resets it when it is 0 or at least 2000
     * ms old, so a gap that long adds nothing.
     */
    public static long deadline = 0L;
    /**
     * Time spent on screen 8 in stages 0 to 17; once it reaches 90000 ms, that is 90 s, run asks
     * for stage 82.
     */
    public static long elapsedMillis = 0L;
    /**
     * Slot of the last key released while its count was still 1, that is before any frame had
     * advanced it.
     */
    static int lastPressedKey;
    /**
     * True for one frame after select (slot 5) was pressed: advanceKeys sets it when the slot
     * holds 1 or -1 at copy time and clears it otherwise.
     */
    static boolean autoAdvance;
    /**
     * Set by keyToSlot for codes matched by absolute value 1 to 5 and cleared on every other call.
     */
    static boolean navigationKey;
    /**
     * Scratch for status and shop: [0] the row or villager being drawn (-1 outside list rows), [1]
     * shop row, [2] column (0 tops, 1 bottoms), [3] page of nine rows, [4] row count, [5] frames
     * since the row changed, [6] and [7] the chosen row's x and y, [9] the hair style on entry,
     * [10] the colour being picked, [11] to [14] the look refreshPlayer last built, [16] and [19]
     * the two purchase prices.
     */
    static int[] contextData = new int[21];
    /**
     * Copies of the player sheet's part images for one frame, made by drawEntry's first player
     * preview and put back into the sheet on each later preview.
     */
    public static Image[] frameImages = null;
    /**
     * Slot in the sheet's images[0] for each saved copy, parallel to frameImages.
     */
    private static int[] partFrames;
    /**
     * Length of the sheet's images[0] when the copies were taken, so the rebuilt array has room
     * for every partFrames slot.
     */
    private static int imageCount;
    /**
     * Four bytes per home style, read at style * 4: [0] the upper frame, [1] its palette, [2] the
     * lower frame, [3] its palette. drawPurchase cycles subChoice over four styles, which uses all
     * 16 bytes.
     */
    static byte[] equipTable = {67, 10, 16, 66, 47, 70, 2, 0, 69, -56, 19, 66, 47, -56, 2, 70};
    static int[] levelOffsets = {41, 10, 71, 13, 64, 71, 80, 98, 130, 148, 160, 194, 201, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            43, 10, 128, 9, 13, 64, 80, 85, 97, 101, 128, 136, 137, 146, 160, 192, 194, 195, 200, 201, -1, -1, -1,
            45, 10, 97, 9, 13, 64, 80, 97, 101, 136, 137, 146, 160, 192, 194, 195, 200, 201, -1, -1, -1, -1, -1,
            47, 10, 1, 1, 10, 12, 13, 64, 70, 71, 80, 82, 85, 98, 101, 132, 200, -1, -1, -1, -1, -1, -1,
            49, 10, 86, 10, 70, 81, 85, 86, 98, 101, 128, 136, 137, 147, 163, 194, 196, 197, 200, 201, -1, -1, -1,
            51, 10, 13, 13, 64, 80, 97, 101, 137, 146, 192, 194, 196, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            53, 10, 13, 13, 64, 80, 97, 131, 136, 146, 160, 192, 194, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            55, 10, 9, 9, 13, 64, 81, 96, 101, 131, 136, 137, 146, 160, 192, 194, 196, 201, -1, -1, -1, -1, -1,
            57, 10, 13, 13, 8, 64, 81, 98, 101, 136, 137, 147, 160, 192, 194, 196, 201, -1, -1, -1, -1, -1, -1,
            61, 10, 13, 4, 13, 64, 71, 81, 97, 101, 135, 136, 137, 145, 146, 193, 194, 196, 197, 201, -1, -1, -1,
            65, 10, 199, 12, 13, 64, 80, 97, 136, 137, 146, 160, 192, 194, 196, 199, 201, -1, -1, -1, -1, -1, -1,
            67, 10, 10, 10, 4, 13, 64, 71, 81, 82, 97, 147, 160, 192, 194, 196, 200, -1, -1, -1, -1, -1, -1,
            69, 10, 200, 1, 10, 64, 81, 82, 85, 98, 128, 136, 137, 146, 160, 194, 196, 197, 200, 201, -1, -1, -1
    };
    static int[] tileOffsetsB = {2, 0, 0, 13, 70, 80, 82, 86, 97, 100, 101, 136, 144, 145, 148, 162, 163, 192, 196, -1, -1, -1,
            6, 6, 5, 6, 10, 64, 70, 71, 80, 82, 98, 101, 148, 194, 201, -1, -1, -1, -1, -1, -1, -1,
            9, 81, 6, 9, 13, 81, 97, 100, 101, 148, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            14, 100, 13, 98, 100, 148, 194, 197, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            16, 66, 5, 9, 13, 66, 72, 80, 83, 97, 100, 101, 136, 144, 148, 160, 192, 194, 197, -1, -1, -1,
            19, 66, 5, 9, 13, 66, 72, 80, 83, 97, 100, 101, 136, 144, 148, 160, 192, 194, 197, -1, -1, -1,
            29, 132, 4, 13, 64, 81, 101, 132, 134, 136, 137, 148, 162, 194, 196, 197, -1, -1, -1, -1, -1, -1,
            30, 81, 4, 13, 64, 81, 101, 132, 134, 136, 137, 148, 162, 194, 196, 197, -1, -1, -1, -1, -1, -1,
            32, 136, 4, 9, 13, 64, 80, 97, 100, 136, 148, 160, 194, 198, 201, -1, -1, -1, -1, -1, -1, -1,
            33, 101, 1, 13, 12, 12, 80, 97, 100, 101, 135, 136, 148, 162, 194, -1, -1, -1, -1, -1, -1, -1
    };
    /**
     * Level the map's list asked for, -1 for none; newGame resets it.
     */
    static int nextLevel = -1;
    /**
     * Tested at the top of drawVillage, which clears it and saves once.
     */
    static boolean savePending;
    /**
     * Talk scripts run, counting one for each committed answer that found a matching entry.
     */
    static int eventCount;
    static int menuIndex;
    /** Read position in a saved game's record. */
    private static int readAt;

    static {
        menuLayout = new int[]{0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
        buffer = new byte[252];
        lastKey = -1;
        targetX = -1;
        currentLevel = 0;
        fillFlag = false;
        itemIds = new int[16];
        suffixes = new String[16];
        shownStats = null;
        palette = new int[]{16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
        ownedItems = new int[32];
        screenGraphics = null;
        animTime = 0L;
        frameDelta = 0L;
        lastFrameTime = 0L;
        deadline = 0L;
        contextData = new int[21];
        equipTable = new byte[]{67, 10, 16, 66, 47, 70, 2, 0, 69, -56, 19, 66, 47, -56, 2, 70};
    }

    /**
     * Screen ids as drawCurrentScreen dispatches them: 0 loading, 5 title, 6 sound question, 7
     * intro, 8 village, 15 map, 16 status, 17 creation, 18 shop, 19 options, 20 about; a negative
     * value ends run's loop. Only the screen changes here, unlike enter, which also sets the
     * stage.
     */
    static final void setScreen(int screen) {
        screenId = screen;
    }

    /**
     * Reads entry resId from the resource stream the caller opened with SoundPlayer.openResource,
     * so calls sit between openResource and closeStream, and stores a freshly loaded sheet in
     * sheets[index].
     */
    static final void loadSheetAt(int resId, SpriteSheet[] sheets, int index, boolean build, boolean clearAfter, int paletteCount, boolean compressed) {
        byte[] data = SoundPlayer.readEntry(resId);
        sheets[index] = new SpriteSheet();
        sheets[index].load(data, 0, paletteCount, compressed);

        if (build) {
            sheets[index].buildImages(0, 0, -1, -1, 0);
        }

        // Pixels are dropped only after images were built from them; clearAfter alone does
        // nothing.
        if (build && clearAfter) {
            sheets[index].clearPixels();
        }

        // A positive paletteCount overrides paletteCount after loading. Zero or a negative value leaves
        // whatever the load set.
        if (paletteCount > 0) {
            sheets[index].paletteCount = paletteCount;
        }

    }

    /**
     * Covers part of the 176 by 203 game area in black in proportion to progress, clamped to 500,
     * and reports true from 500 on so the caller can act once the screen is covered.
     */
    private static final boolean drawTransition(int progress, int direction) {
        screenGraphics.setClip(0, 0, 176, 203);
        screenGraphics.setColor(0);

        if (progress > 500) {
            progress = 500;
        }

        // scale is progress in 256ths of 500: 500 gives 256, the full width, and 250 gives 128,
        // which covers 176 * 128 >> 8 = 88 px.
        int scale = (progress << 8) / 500;
        // Every direction except 1 covers the left scale/256 of the width, so the black grows from
        // the left edge as progress rises.
        if (direction != 1) screenGraphics.fillRect(0, 0, 176 * scale >> 8, 203);

        if (direction == 0) {
            screenGraphics.fillRect(0, 0, 176 * scale >> 8, 203);
        } else if (direction == 1) {
            // For direction 1, only the strip from the filled width to the right edge is painted, so
            // the screen opens from the left. At progress 250 this is x 88 to 176.
            int remaining = 176 - (176 * scale >> 8);
            screenGraphics.fillRect(176 - remaining, 0, remaining, 203);
        }

        if (progress >= 500) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Resets the menu to count rows, plus one extra last row when addHeader is set, with the
     * cursor on selected. Every row gets string 226, no icon and no suffix until the caller fills
     * in its own ids.
     */
    private static final void initMenu(int count, int selected, boolean addHeader) {
        if (addHeader) {
            count++;
        }

        menuState[1] = count;
        menuState[0] = selected;

        for (int index = 0; index < count; index++) {
            itemIds[index] = 226;
            iconIds[index] = -1;
            suffixes[index] = null;
        }

        // The extra row sits last with string 0 and icon 21; the callers here treat choosing the
        // last row as leaving the menu.
        if (addHeader) {
            itemIds[count - 1] = 0;
            iconIds[count - 1] = 21;
        }

        menuState[4] = -1;
        menuState[5] = -1;
    }

    /**
     * Sizes a box to the widest of the row labels, the title and, unless compact, the subtitle;
     * then draws the frame, title band, subtitle band, the blinking highlight and each row.
     * compact draws only the title band and stops. anchored places the box beside the anchor of
     * animations[7] instead of centring it.
     */
    private static final void drawMenu(Graphics graphics, boolean compact, boolean anchored) {
        graphics.setClip(0, 0, 176, 203);
        int maxWidth = 0;

        // Labels are measured with their suffixes, exactly as they are drawn, so a long value such
        // as a setting widens the whole box.
        for (int index = 0; index < menuState[1]; index++) {
            // Rows with a negative string id are left out of the measuring.
            if (itemIds[index] >= 0) {
                String label = SoundPlayer.getString(itemIds[index]);

                if (suffixes[index] != null) {
                    label = new StringBuffer().append(label).append(suffixes[index]).toString();
                }

                font.measureText(label);

                if (SpriteSheet.textWidth > maxWidth) {
                    maxWidth = SpriteSheet.textWidth;
                }
            }
        }

        if (!compact) {
            font.measureText(SoundPlayer.getString(menuState[3]));

            if (SpriteSheet.textWidth > maxWidth) {
                maxWidth = SpriteSheet.textWidth;
            }
        }

        font.measureText(SoundPlayer.getString(menuState[2]));

        if (SpriteSheet.textWidth > maxWidth) {
            maxWidth = SpriteSheet.textWidth;
        }

        // With a textHeight of 12, rows are 12 * 7 / 4 = 21 px; a 5-row menu is then 5 * 21 + 27 =
        // 132 px high and centred at y (203 - 132) / 2 = 35.
        int rowHeight = SpriteSheet.textHeight * 7 / 4;
        int boxHeight = menuState[1] * rowHeight + 13 + 13 + 1;
        // 38 px of margin around the widest text: labels start 19 px in from the box's left edge,
        // leaving room for the icons.
        maxWidth += 38;
        int boxX = (176 - maxWidth) / 2;
        int boxY = (203 - boxHeight) / 2;

        // An anchored box ignores the centring and takes its position from the first two values
        // returned by animations[7].getAnchor(10). Its right edge then sits 2 px past the anchor x.
        if (anchored) {
            int[] anchor = animations[7].getAnchor(10);
            boxY = anchor[1];
            boxX = anchor[0] - maxWidth + 2;
        }

        if (!compact) {
            Villager.drawPanel(graphics, boxX, boxY, maxWidth, boxHeight, 16758678, 16777215, 0);
        }

        // The inner bands are 2 px narrower than the frame so 1 px of the frame shows on each
        // side.
        maxWidth -= 2;
        graphics.setColor(16777215);

        if (compact) {
            Villager.drawPanel(graphics, boxX, boxY, maxWidth + 1, 13, 16777215, 16777215, 0);
        } else {
            graphics.fillRect(boxX + 1, boxY + 1, maxWidth, 13);
        }

        font.drawText(graphics, SoundPlayer.getString(menuState[2]), boxX + maxWidth / 2, boxY + 1, 17, 1);

        if (compact) {
            return;
        }

        graphics.setColor(13083291);
        graphics.fillRect(boxX + 1, boxY + 13, maxWidth, 13);
        font.drawText(graphics, SoundPlayer.getString(menuState[3]), boxX + 1 + 18, boxY + 13 + 1, 20, 0);
        graphics.setColor(16768665);

        // The highlight uses one colour for 6 frames of every 8 and the other for 2, which makes
        // the selected row pulse.
        if (blinkTick % 8 < 6) {
            graphics.setColor(16775323);
        }

        // Rows start 26 px below the box top, after the two 13 px bands, so row n's bar begins at
        // boxY + 26 + n * rowHeight.
        graphics.fillRect(boxX + 1, boxY + 13 + 13 + menuState[0] * rowHeight, maxWidth, rowHeight);

        for (int row = 0; row < menuState[1]; row++) {
            int rowY = boxY + 13 + 13 + row * rowHeight;
            String label = SoundPlayer.getString(itemIds[row]);

            if (suffixes[row] != null) {
                label = new StringBuffer().append(label).append(suffixes[row]).toString();
            }

            // The replacement applies only to the row that is both drawn and equal to selectedRow,
            // so it disappears as soon as a cursor move clears selectedRow.
            if (row == selectedRow) {
                if (stage == 32 && menuState[0] == 1 && row == 1) {
                    label = "BLOQUE";
                }

                if ((screenId == 19 || stage == 73)
                        && (menuState[0] == 1 && row == 1 || menuState[0] == 2 && row == 2)) {
                    label = "BLOQUE DANS LA DEMO";
                }
            }

            font.drawText(graphics, label, boxX + 1 + 18, rowY + 1, 20, 1);

            // Icons sit 1 px left of the box and 3 px above the row's text, in the left margin.
            if (iconIds[row] != -1) {
                icons[1].drawFrameAt(graphics, iconIds[row], 0, boxX - 1, rowY - 3, 0, 0, 0);
            }
        }

    }

    /**
     * Moves menuState[0] one row on an up or down release, wrapping at both ends, and clears
     * selectedRow on any move. Up and down released in the same frame cancel out: from row 0, up
     * wraps to the last row and down wraps back to 0.
     */
    private static final void updateCursor(boolean commit) {
        // With commit set, select with menuState[4] still -1 asks for the stage held in
        // menuState[5].
        if (commit && autoAdvance && menuState[4] == -1) {
            nextScreen = (byte) menuState[5];
        }

        if (prevKeys[1] < 0) {
            selectedRow = -1;

            if (menuState[0] > 0) {
                menuState[0]--;
            } else {
                menuState[0] = menuState[1] - 1;
            }
        }

        if (prevKeys[2] < 0) {
            selectedRow = -1;

            if (menuState[0] < menuState[1] - 1) {
                menuState[0]++;
            } else {
                menuState[0] = 0;
            }
        }

    }

    /**
     * Big-endian, the order DataOutputStream writes: bytes 0, 0, 1, 2 give 258. Masking each byte
     * with 0xff keeps a byte such as -1 from spreading its sign into the higher bits.
     */
    static final int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    /**
     * Big-endian 64-bit counterpart of readInt; loadGame uses it for the clock, the event timers
     * and the cooldowns.
     */
    static final long readLong(byte[] data, int offset) {
        return (long) (data[offset + 0] & 0xff) << 56 | (long) (data[offset + 1] & 0xff) << 48 | (long) (data[offset + 2] & 0xff) << 40 | (long) (data[offset + 3] & 0xff) << 32 | (long) (data[offset + 4] & 0xff) << 24 | (long) (data[offset + 5] & 0xff) << 16 | (long) (data[offset + 6] & 0xff) << 8 | (long) data[offset + 7] & 0xff;
    }

    private static final boolean checkFlags(boolean first, boolean second, boolean third) {
        return false;
    }

    /**
     * Draws the yes/no box over the current screen: a title, Villager.dialogText wrapped to 157
     * px, two answer boxes and a blinking arrow by the chosen answer. Left and right releases
     * change the answer, and select commits it except on screen 6, whose caller handles select
     * itself.
     */
    private static final void drawOptions(Graphics graphics) {
        // On the status screen a black strip from y 189 is painted first, under the box.
        if (screenId == 16) {
            graphics.setColor(0);
            graphics.fillRect(0, 189, 176, 16);
        }

        Villager.drawPanel(graphics, 2, 66, 171, 66, 16777215, 0, 0);
        graphics.setColor(296700);
        graphics.fillRect(3, 67, 169, 13);
        graphics.setColor(16777215);

        // While resumed is set, the cursor is forced to 0 on every frame, so left and right
        // input below lasts only until the next draw.
        if (resumed) {
            cursor = 0;
        }

        // The answer boxes are 84 by 15 at x 3 and x 88; the chosen one gets fill colour 296700
        // and the other 16777215.
        if (cursor == 1) {
            graphics.setColor(296700);
        }

        graphics.fillRect(3, 116, 84, 15);

        if (cursor == 0) {
            graphics.setColor(296700);
        } else {
            graphics.setColor(16777215);
        }

        graphics.fillRect(88, 116, 84, 15);
        graphics.setColor(0);
        graphics.fillRect(2, 80, 171, 1);
        // String ids of the box title and the left and right answers; screen 6, the sound
        // question, has its own three.
        int labelId = 835;
        int leftId = 276;
        int rightId = 275;

        if (6 == screenId) {
            labelId = 41;
            leftId = 13;
            rightId = 14;
        }

        font.drawText(graphics, SoundPlayer.getString(labelId), 88, 67, 17, 0);

        if (Villager.dialogText != null) {
            String text = Villager.wrapText(Villager.dialogText, 157);
            font.drawText(graphics, text, 88, 81, 17, 1);
        }

        // drawText's last argument is 0 for the chosen answer and 1 for the other one.
        font.drawText(graphics, SoundPlayer.getString(leftId), 12, 117, 20, 1 - cursor);
        font.drawText(graphics, SoundPlayer.getString(rightId), 163, 117, 24, cursor);
        int arrowX = 7;

        // The arrow sits at x 7 by the left answer when cursor is 1 and at x 167 by the right
        // answer when cursor is 0, visible 8 frames of every 12.
        if (cursor == 0) {
            arrowX = 167;
        }

        if (animTime % 12L < 8L) {
            animations[5].sheet.drawFrameAt(graphics, 31, 0, arrowX, 113, 0, 0, 0);
        }

        // Left chooses 1 and right 0, both on release; since the boxes are already drawn, the new
        // choice shows from the next frame.
        if (prevKeys[3] < 0) {
            cursor = 1;
        }

        if (prevKeys[4] < 0) {
            cursor = 0;
        }

        // The commit passes the low 8 bits of Villager.dialogType and whether cursor is 1. It then clears
        // Villager.dialogText, which also hides the text at y 81 from the next frame on. Screen 6 never
        // commits here.
        if (autoAdvance && 6 != screenId) {
            Villager.onDialogChoice(Villager.dialogType & 255, cursor == 1);
            Villager.dialogText = null;
        }

    }

    /**
     * Applies the chosen slot to the player's stats, rebuilds the player's level
     * data with the sprite caches cleared, then restores the previous values of
     * stats 6 to 9.
     */
    private static final void refreshPlayer(int slot) {
        Villager player = villagers[0];
        // Body 0 gives level 7 and index 0; body 1 gives level 9 and index 1.
        int lvl = 7 + player.stats[0] * 2;
        int lvlIdx = (lvl - 7) / 2;

        // The worn items and colours are saved first so the rebuild below can show a preview
        // without changing what is worn.
        int savedFirstItem = player.stats[6];
        int savedSecondItem = player.stats[8];
        int savedFirstColour = player.stats[7] & 0xFF;
        int savedSecondColour = player.stats[9] & 0xFF;

        // slot is the item or style index plus 1; slot 0 changes nothing and only rebuilds the
        // current look.
        if (slot > 0) {
            // Stages 62 to 64 are the hairdresser's: slot - 1 becomes the hair style, and unlike
            // stats 6 to 9 it is not restored afterwards.
            if (stage >= 62 && stage <= 64) {
                player.stats[4] = slot - 1;
            } else if (contextData[2] == 0) {
                // On the colour page the preview uses the colour being picked; elsewhere it uses
                // the colour the item is owned in, and an unowned item keeps the worn colour.
                if (stage == 42) {
                    player.stats[7] = contextData[10];
                } else {
                    int colour = Villager.getOwnedColour(slot - 1, -1);
                    if (colour != -1) player.stats[7] = colour;
                }
                player.stats[6] = slot - 1;
            } else {
                if (stage == 42) {
                    player.stats[9] = contextData[10];
                } else {
                    int colour = Villager.getOwnedColour(-1, slot - 1);
                    if (colour != -1) player.stats[9] = colour;
                }
                player.stats[8] = slot - 1;
            }
        }

        // Records the look about to be built: [11] and [12] the bottom and its colour, [13] and
        // [14] the top and its colour.
        contextData[11] = player.stats[8];
        contextData[12] = player.stats[9] & 0xFF;
        contextData[13] = player.stats[6];
        contextData[14] = player.stats[7] & 0xFF;

        // The level id, the sprite cache and every part image of both bodies are cleared before
        // placeOnMap rebuilds the player; System.gc lets the old images go before new ones are
        // made.
        Villager.levelIds[lvlIdx] = 0;
        WorldRenderer.clearSpriteCache(0);

        for (int i = 0; i < frameGroups.length; i++) {
            if (frameGroups[i] == null) continue;
            for (int j = 0; j < frameGroups[i].length; j++) {
                if (frameGroups[i][j] != null && frameGroups[i][j].images != null) {
                    frameGroups[i][j].images = null;
                }
            }
        }
        System.gc();

        player.placeOnMap(lvl, 0, true);
        // Restoring after placeOnMap leaves the picture showing the preview while the worn values
        // stay unchanged; restoring before it would rebuild the worn look instead.
        player.stats[6] = savedFirstItem;
        player.stats[8] = savedSecondItem;
        player.stats[7] = savedFirstColour;
        player.stats[9] = savedSecondColour;
    }

    /**
     * While moving ({@code stage == 1}) the view scrolls toward the target in
     * steps of 16; otherwise a picked entry becomes the new target.
     */
    private static final void updateTarget(Villager villager)
    {
        int[] result = new int[2];
        // result receives the player's screen position, which edgeOfScreen and pickActor both
        // take.
        WorldRenderer.cellToScreen(villager.position[0], villager.position[1], result);
        short[] entry = null;

        // Stage 1 is the scroll toward targetX, targetY; the shop screen never scrolls, and stages
        // 20 and 67 neither scroll nor pick.
        if (screenId != 18 && stage == 1)
        {
            int dx = targetX - WorldRenderer.scrollX;
            int dy = targetY - WorldRenderer.scrollY;

            // dist is the integer square root of the squared offset, the straight-line distance in
            // pixels.
            int dist = SoundPlayer.isqrt(dx * dx + dy * dy);

            // Within 16 px the view snaps onto the target, ending the move, and the remembered
            // stage resumes on the next frame.
            if (dist < 16)
            {
                WorldRenderer.scrollX = targetX;
                WorldRenderer.scrollY = targetY;

                if (savedAction == -1) nextScreen = 0;
                else nextScreen = savedAction;

                savedAction = -1;
            }
            else
            {
                // The step is the unit direction in 8.8 fixed point times 16: an offset of 30, 40
                // gives dist 50, unit 153, 204, and steps of 2448 >> 8 = 9 and 3264 >> 8 = 12,
                // about 15 px a frame.
                int dxP = dx << 8;
                int dyP = dy << 8;

                int nx = dxP / dist;
                int ny = dyP / dist;

                int dxS = nx * 16;
                int dyS = ny * 16;

                WorldRenderer.scrollX += dxS >> 8;
                WorldRenderer.scrollY += dyS >> 8;
            }
        }
        else if (stage != 20 && stage != 67)
        {
            int edge = WorldRenderer.edgeOfScreen(result);

            // A tap, or edgeOfScreen not returning -1, looks for an entry near the player; a
            // different entry becomes the target, the current stage is remembered and stage 1
            // starts.
            if (WorldRenderer.tapConfirmed || edge != -1)
            {
                int found = WorldRenderer.pickActor(result);
                if (found != -1)
                {
                    entry = WorldRenderer.entries[found];

                    if (entry[1] != targetX || entry[2] != targetY)
                    {
                        targetX = entry[1];
                        targetY = entry[2];
                        savedAction = stage;
                        nextScreen = 1;
                    }
                }

                // A tap jumps at once: the view is set onto the target, so the next frame's stage
                // 1 finds dist 0 and returns straight to the remembered stage. A tap with no entry
                // clears the target.
                if (WorldRenderer.tapConfirmed)
                {
                    WorldRenderer.highlightX = -10000;
                    WorldRenderer.highlightY = -10000;

                    if (entry != null)
                    {
                        targetX = entry[1];
                        targetY = entry[2];

                        WorldRenderer.scrollX = targetX;
                        WorldRenderer.scrollY = targetY;
                    }
                    else
                    {
                        targetX = -1;
                        targetY = -1;
                    }

                    // In stage 0 the top bar is drawn again on the same frame so it shows the
                    // jumped view.
                    if (stage == 0)
                    {
                        WorldRenderer.drawHUD(screenGraphics, true, true);
                    }
                }
            }
        }
    }

    /**
     * Runs the options menu whose strings start at baseIdx: it builds the rows when firstFrame is
     * 1, acts on select, refreshes the value suffixes and draws. It returns true only when the
     * last row is chosen, and then skips drawing for that frame.
     */
    private static final boolean handleMenu(int baseIdx, int firstFrame)
    {
        screenGraphics.setClip(0, 0, 176, 203);

        // Set on every call, so the overlay test below passes each frame while overlayImage is
        // loaded.
        needsRedraw = true;

        if (firstFrame == 1)
        {
            // Three option rows plus the extra last row, cursor on row 0.
            initMenu(3, 0, true);

            // baseIdx + 0 is the title, + 1 the subtitle, + 2 to + 4 the rows and + 10 the last
            // row, replacing initMenu's 0; with baseIdx 28 that is 28, 29, 30 to 32 and 38.
            menuState[2] = baseIdx + 0;
            menuState[3] = baseIdx + 1;
            for (int i = 0; i < 3; ++i)
            {
                itemIds[i] = baseIdx + i + 2;
            }
            itemIds[3] = baseIdx + 10;

            menuState[5] = -1;
        }

        // Entry 0 toggles sound, entries 1 and 2 set selectedRow, and entry 3 makes the method
        // return true.
        int item = menuState[0];

        // The first frame only builds; select acts from the second frame on, on the row
        // highlighted in the previous frame.
        if (firstFrame != 1 && autoAdvance)
        {
            if (screenId == 19)
            {
                screenGraphics.drawImage(overlayImage, 88, 101, 3);
            }

            if (item == 0)
            {
                SoundPlayer.enabled = !SoundPlayer.enabled;
                // Turning sound on plays sound 5 only from the title's options (baseIdx 28); every
                // other toggle, including turning it on from the game's options, queues a stop of
                // all sounds.
                if (SoundPlayer.enabled && baseIdx == 28)
                    SoundPlayer.playOnce(5);
                else
                    SoundPlayer.queueStopAll();
            }
            else if (item == 1)
            {
                selectedRow = 1;
            }
            else if (item == 2)
            {
                selectedRow = 2;
            }
            else if (item == 3)
            {
                return true;
            }
        }

        // Row values: baseIdx + 5 for on and + 6 for off, and the difficulty at baseIdx + 7 +
        // difficulty, so baseIdx 53 with sound on shows string 58.
        int soundLabel = 6;
        if (SoundPlayer.enabled) soundLabel = 5;
        suffixes[0] = ": " + SoundPlayer.getString(baseIdx + soundLabel);

        int autoSaveLabel = 6;
        if (menuMode == 1) autoSaveLabel = 5;

        suffixes[1] = ": " + SoundPlayer.getString(baseIdx + autoSaveLabel);

        suffixes[2] = ": " + SoundPlayer.getString(baseIdx + 7 + difficulty);

        if ((firstFrame == 1 || needsRedraw) && overlayImage != null)
        {
            screenGraphics.drawImage(overlayImage, 88, 101, 3);
        }

        // The cursor moves after select was handled, so a select and a move in one frame act on
        // the old row.
        updateCursor(false);

        drawMenu(screenGraphics, false, false);

        return false;

    }

    private static final void checkSequence(int i) {
        if(menuMode == 1) {
            ;
        }
    }


    /**
     * Allocates the 15 key slots and starts at the loading screen; the alert and previous indexes
     * start at -1.
     */
    GameCanvas2() {

        this.prevKeys = new byte[15];
        this.keyStates = new byte[15];
        setScreen(0);
        lastAlertIndex = -1;
        lastPrevIndex = -1;
    }


    /**
     * Called when the canvas is hidden: frames stop, all keys are cleared so none stays held, and
     * a sound on player 0 in state 400 is paused and flagged so showNotify can resume it.
     */
    public final void hideNotify() {


        this.paused = true;


        this.clearKeys();


        // The queue is processed here because frames, which otherwise process it, stop while
        // paused.
        if(SoundPlayer.players != null && SoundPlayer.players[0] != null && SoundPlayer.players[0].getState() == 400) {
            this.needsResume = true;
            SoundPlayer.queuePause(0);
            SoundPlayer.processQueue();
        }
    }


    /**
     * Called when the canvas shows again and by run after a slow pass: it asks for a redraw, marks
     * the next frame as resumed and restarts the frame timing.
     */
    public final void showNotify() {


        needsRedraw = true;
        this.paused = false;
        resumed = true;
        this.lastFrameTime = System.currentTimeMillis();

        if(this.needsResume) {
            SoundPlayer.queueResume(0);
            SoundPlayer.processQueue();
            this.needsResume = false;
        }
    }


    /**
     * A negative screen makes run's loop end after the pass in progress, after which all sound
     * stops.
     */
    final void stop() {
        screenId = -1;
    }


    /**
     * The game thread: one pass per frame until screenId goes negative, each pass drawing,
     * counting the demo time and pacing the frame.
     */
    public final void run() {
        this.setCommandListener(null);
        this.setFullScreenMode(true);

        running = true;
        while(screenId >= 0) {
            long time = System.currentTimeMillis();
            frameStart = System.currentTimeMillis();

            if(!this.paused) {
                // serviceRepaints waits for paint to finish, so the frame is fully drawn before
                // the timing below is taken.
                this.repaint();
                this.serviceRepaints();

                // An unset deadline, or one at least 2000 ms old, restarts the count, so time
                // spent away from the game adds nothing.
                if(deadline == 0L || System.currentTimeMillis() - deadline >= 2000L) {
                    deadline = System.currentTimeMillis();
                }

                // Only the village's stages 0 to 17 count toward the demo limit.
                if(screenId == 8 && stage >= 0 && stage <= 17) {
                    elapsedMillis += System.currentTimeMillis() - deadline;
                    if(elapsedMillis >= 90000L) {
                        timeoutFired = false;
                        nextScreen = 82;
                    }

                    deadline = System.currentTimeMillis();
                }
            }

            // hold each frame for at least 66 ms
            long frameTime;
            // A pass shorter than 1000 ms, and not negative, waits until 66 ms have passed, about
            // 15 frames a second; a longer pass, or a clock that went back, does not wait.
            if((frameTime = System.currentTimeMillis() - frameStart) < 1000L && frameTime >= 0L) {
                while(System.currentTimeMillis() - frameStart < 66L) {
                    Thread.yield();
                }
            }

            // A pass that took over 500 ms on these screens, outside stage 20, is treated as a
            // return from elsewhere: showNotify redraws and restarts the timing.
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


    /**
     * Draws one frame on the 176 by 220 display: 8 px black bars at top and bottom and the 176 by
     * 203 game area between them, then advances keys and processes sound.
     */
    private final void renderFrame(Graphics g) {
        Graphics g2 = g;

        g2.setColor(0);
        g2.fillRect(0, 0, 176, 8);
        // Translating by 8 lets every drawer use y 0 to 203 for the game area.
        g2.translate(0, 8);

        // Nothing but the top bar is drawn while paused or before run has started.
        if(this.running && !this.paused) {
            now = System.currentTimeMillis();
            // frameDelta is measured from the previous drawn frame; showNotify resets
            // lastFrameTime so a pause does not show up as one huge step.
            frameDelta = now - lastFrameTime;
            lastFrameTime = now;
            ++animTime;

            try {
                screenGraphics = g;
                drawCurrentScreen();
            } catch(Exception e) {

                e.printStackTrace();
                // turn any drawing error into a crash
                int fail = 1 / 0;
            }

            // Keys advance after drawing, so a frame reads the states copied at the end of the
            // previous one and every edge lasts exactly one frame.
            this.advanceKeys();
            SoundPlayer.processQueue();

            // Both flags last one frame: needsRedraw unless set again, resumed until the next
            // showNotify.
            needsRedraw = false;
            resumed = false;


            // The translation is undone before the bars; the bottom bar covers y 211 to 220, just
            // below the game area.
            g2.translate(0, -8);
            g2.setClip(0, 0, 176, 220);
            g2.setColor(0);
            g2.fillRect(0, 0, 176, 8);

            g.setColor(0);
            g.fillRect(0, 211, 176, 9);

        }
    }


    /**
     * Runs one frame of the current screen. A stage asked for through nextScreen starts here, and
     * blinkTick counts the frames since the screen or its stage last changed, so it is 0 on the
     * first frame of each.
     */
    static final void drawCurrentScreen() {
        Graphics g = screenGraphics;

        // A request made during the previous frame takes effect before anything is drawn, and the
        // stage it replaced is kept.
        if (nextScreen != -1) {
            prevStage = stage;
            stage = nextScreen;
            nextScreen = -1;
            blinkTick = 0;
        }

        // Remembered so that a change made while drawing this frame, through enter or setScreen,
        // also zeroes blinkTick.
        int shownScreen = screenId;
        byte shownStage = stage;
        g.setClip(0, 0, 176, 203);

        switch (screenId) {
            case 0:
                drawLoading(g);
                break;
            case 5:
                drawTitle(g);
                break;
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, 176, 203);
                drawOptions(g);

                // The sound question does not commit in drawOptions: the left answer turns the
                // sound on.
                if (autoAdvance) {
                    // cursor 1, the left answer, turns sound on and plays sound 5; either answer
                    // then goes to the title menu.
                    SoundPlayer.enabled = cursor == 1;
                    if (SoundPlayer.enabled) {
                        SoundPlayer.playOnce(5);
                    }
                    enter(5, 32);
                }
                break;
            case 7:
                drawIntro(g);
                break;
            case 8:
                drawVillage(g);
                break;
            case 15:
                drawMap(g);
                break;
            case 16:
                drawStatus(g);
                break;
            case 17:
                drawCreation(g);
                break;
            case 18:
                drawShop(g);
                break;
            case 19:
                g.setColor(0);
                g.fillRect(0, 0, 176, 203);

                // handleMenu builds its rows on the first frame; choosing its last row returns to
                // the title menu.
                if (handleMenu(28, blinkTick == 0 ? 1 : 0)) {
                    enter(5, 32);
                }
                break;
            case 20:
                g.setColor(0);
                g.fillRect(0, 0, 176, 203);
                font.drawText(g, SoundPlayer.getString(40), 88, 40, 17, 0);

                // Select or either soft key leaves the about text for the title menu.
                if (autoAdvance || prevKeys[13] < 0 || prevKeys[14] < 0) {
                    enter(5, 32);
                }
                break;
            default:
                break;
        }

        // blinkTick is 0 on the first frame of every screen or stage, whether the change came from
        // a request at the top or from this frame's drawing.
        if (screenId != shownScreen || stage != shownStage) {
            blinkTick = 0;
        } else {
            blinkTick++;
        }
    }

    /**
     * Changes screen and stage together at once and drops any pending request; the previous stage
     * is kept in prevStage.
     */
    private static final void enter(int screen, int next) {
        setScreen(screen);
        prevStage = stage;
        stage = (byte) next;
        nextScreen = -1;
    }

    /**
     * Selects a layout sequence on the node and paints it; drawEntry then chooses what to draw by
     * the node's sequence field.
     */
    private static final void paintLayout(Graphics g, SpriteNode node, int layout) {
        node.setSequence(layout);
        node.paint(g);
    }

    /**
     * One step a frame: strings and sounds, the interface sheets, the tables, the body sheets and
     * the part sheets, then the sound question.
     */
    private static final void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 203);

        switch (blinkTick) {
            case 0:
                // Step 0: a random source, the strings of /MMN/0 and sound entries 2, 4 and 5 of
                // /MMN/1.
                SoundPlayer.random = new Random();
                SoundPlayer.loadStrings("/MMN/0", 0);
                SoundPlayer.reset();
                SoundPlayer.openResource("/MMN/1");
                SoundPlayer.addEntry(2);
                SoundPlayer.addEntry(4);
                SoundPlayer.addEntry(5);
                SoundPlayer.closeStream();
                break;
            case 1: {
                // The font, the layouts (animations 7, 13 and 14 and the rest) and the buttons
                // (animations 5, 10, 17 and 18); animation 2 is the map's marker.
                SpriteSheet[] sheets = new SpriteSheet[3];
                SoundPlayer.openResource("/MMN/2");
                loadSheetAt(0, sheets, 0, true, false, -1, false);
                font = sheets[0];
                font.buildImages(1, 0, -1, -1, 1);
                font.charMap = SoundPlayer.readByteArray(1);
                icons = new SpriteSheet[6];
                loadSheetAt(2, icons, 0, false, false, -1, true);
                loadSheetAt(3, icons, 1, false, false, -1, true);
                loadSheetAt(4, icons, 5, false, false, -1, true);
                loadSheetAt(5, sheets, 1, false, false, -1, true);
                loadSheetAt(6, sheets, 2, false, false, -1, true);
                animations = new SpriteNode[19];

                // Every node starts on the layout sheet at the centre 88,101; the map marker and
                // the four button nodes get their own sheets.
                for (int i = 0; i < animations.length; i++) {
                    SpriteSheet sheet = sheets[1];

                    if (i == 2) {
                        sheet = icons[0];
                    } else if (i == 5 || i == 10 || i == 17 || i == 18) {
                        sheet = sheets[2];
                    }

                    animations[i] = new SpriteNode(sheet, 88, 101, null);
                }

                byte[] data = SoundPlayer.readEntry(7);
                // Entry 7 becomes the image drawn behind the menus, and entries 8 to 11 the four
                // portraits.
                overlayImage = Image.createImage(data, 0, data.length);

                for (int i = 0; i < 4; i++) {
                    data = SoundPlayer.readEntry(8 + i);
                    Villager.portraits[i] = Image.createImage(data, 0, data.length);
                }

                SoundPlayer.closeStream();
                break;
            }
            case 2:
                Villager.loadTables();
                Villager.loadConditions();
                Villager.loadScripts();
                WorldRenderer.nodeData = SoundPlayer.readEntry(1);
                WorldRenderer.actionData = SoundPlayer.readEntry(2);
                WorldRenderer.scriptData = SoundPlayer.readEntry(3);
                SoundPlayer.closeStream();
                break;
            case 3:
                // Entry 8 holds the places known at the start; newGame reads it.
                SoundPlayer.openResource("/MMN/3");
                bodySheets = new SpriteSheet[2];
                loadSheetAt(0, bodySheets, 0, false, false, 24, false);
                loadSheetAt(1, bodySheets, 1, false, false, 24, false);
                frameKinds = SoundPlayer.readByteArrays(2);
                framesPerItem = SoundPlayer.readByteArrays(3);
                dataTables = SoundPlayer.readByteArrays(4);
                costTable = new byte[2][][];
                costTable[0] = SoundPlayer.readByteArrays(5);
                costTable[1] = SoundPlayer.readByteArrays(6);
                sequence = SoundPlayer.readByteArray(7);
                SoundPlayer.closeStream();
                break;
            case 4:
                Villager.loadSprites(false);
                break;
            // Step 5 ends loading: cursor 1 pre-selects the left answer of the sound question.
            default:
                cursor = 1;
                enter(6, 0);
                break;
        }

        g.setColor(16777215);
        g.drawRect(37, 150, 101, 5);
        // The bar grows 20 px a step inside its 101 px frame; it is drawn after the step runs, so
        // the last frame, step 5, fills 100 px.
        g.fillRect(38, 151, blinkTick * 20, 4);
    }

    /** Stage 32: new game, continue (BLOQUE without a saved game), options, about, exit. */
    private static final void drawTitle(Graphics g) {
        // Five rows, strings 3 to 7, title 1 and subtitle 2, and no extra row.
        if (blinkTick == 0) {
            initMenu(5, 0, false);
            menuState[2] = 1;
            menuState[3] = 2;

            for (int i = 0; i < 5; i++) {
                itemIds[i] = 3 + i;
            }

            selectedRow = -1;
        }

        g.setColor(0);
        g.fillRect(0, 0, 176, 203);
        g.drawImage(overlayImage, 88, 101, 3);
        updateCursor(false);
        drawMenu(g, false, false);

        if (autoAdvance) {
            switch (menuState[0]) {
                case 0:
                    SoundPlayer.stopAll();
                    newGame();
                    enter(17, 0);
                    break;
                case 1:
                    // Continue loads the saved game; with none, selectedRow 1 makes drawMenu show
                    // BLOQUE on that row until the cursor moves.
                    if (loadGame()) {
                        enterVillage();
                    } else {
                        selectedRow = 1;
                    }
                    break;
                case 2:
                    enter(19, 0);
                    break;
                case 3:
                    enter(20, 0);
                    break;
                default:
                    // The last row ends run's loop.
                    setScreen(-1);
                    break;
            }
        }
    }

    /**
     * A fresh game: the world's state, the places known at the start, no clothes owned, and the
     * player with the stat table's defaults and a name of its body type.
     */
    private static final void newGame() {
        villagers = new Villager[32];
        sprites = new SpriteNode[32];
        effects = new SpriteNode[1];
        Villager.levelIds = new byte[bodySheets.length];

        // All 252 buffer bytes start at -1.
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = -1;
        }

        WorldRenderer.vars = new byte[32];
        // vars[25] of -1 keeps drawEntry from reading vars[24] on the map.
        WorldRenderer.vars[25] = -1;
        WorldRenderer.flags = new byte[16];
        WorldRenderer.statSnapshot = new int[72];
        WorldRenderer.speechQueue = new Vector();
        WorldRenderer.bankBalance = 0;
        WorldRenderer.subChoice = 0;
        WorldRenderer.homeStyle = 0;
        WorldRenderer.selectedSlot = -1;
        WorldRenderer.hoverIdx = -1;
        WorldRenderer.entries = null;
        // One timer per script, the count coming from scriptTable[0].
        WorldRenderer.timers = new long[Villager.scriptTable[0]];
        SoundPlayer.openResource("/MMN/3");
        Villager.stateTable = SoundPlayer.readByteArray(8);
        SoundPlayer.closeStream();
        // One slot per entry of stateTable for the props' colours, each left null here.
        WorldRenderer.propPalettes = new byte[Villager.stateTable.length][];
        Villager.eventTimers = new long[16];
        Villager.enrolledIds = new int[25];
        Villager.messages.removeAllElements();
        Villager.markedLocation = -1;
        Villager.dialogText = null;
        Villager.currentText = null;
        WorldRenderer.clock = 0L;
        currentLevel = 0;
        nextLevel = -1;

        // The player takes slot 0 with a random name of body 0; drawCreation may change both.
        villagers[0] = new Villager(7, 0, 0, false, true);
        villagers[0].stats[1] = SoundPlayer.randomInt(402, 417);
        playerName = SoundPlayer.getString(villagers[0].stats[1]);
        Villager.resetState();
    }

    /**
     * Screen 17, one step a cursor value: 0 body type, 1 name, 2 hair style, 3 hair colour, 4 and
     * 5 the colours of the clothes, 6 the colour of stat 12, 63 the summary. Left and right change
     * the step's value, select (or the left soft key) goes on, and on the summary the right soft
     * key goes back to the first step.
     */
    private static final void drawCreation(Graphics g) {
        Villager player = villagers[0];
        int body = player.stats[0];
        SpriteNode layout = animations[7];

        // Each visit to creation starts at the body type step.
        if (blinkTick == 0) {
            cursor = 0;
        }

        Villager.drawPanel(g, 0, 0, 176, 203, 4891536, 0, 0);
        // Layout 41 is the background; 35, 44, 45 or 33 adds the step's panel, and step 2 adds
        // none of them.
        paintLayout(g, layout, 41);

        if (cursor <= 1) {
            paintLayout(g, layout, 35);
        } else if (cursor >= 3 && cursor <= 5) {
            paintLayout(g, layout, 44);
        } else if (cursor == 6) {
            paintLayout(g, layout, 45);
        } else if (cursor == 63) {
            paintLayout(g, layout, 33);
        }

        paintLayout(g, layout, 25);
        int step = 0;

        // Right adds 1 and left subtracts 1, both on release; the summary ignores them.
        if (prevKeys[4] < 0) {
            step = 1;
        } else if (prevKeys[3] < 0) {
            step = -1;
        }

        if (step != 0 && cursor != 63) {
            // The names of each body type, as Villager.loadAttributes draws them: 402 to 416, 417
            // to 428.
            int names = body == 0 ? 402 : 417;
            // With body 0 and 15 names, name 402 and step -1 give 402 + (0 - 1 + 15) % 15 = 416;
            // adding nameCount before the modulo keeps it positive.
            int nameCount = body == 0 ? 15 : 12;

            switch (cursor) {
                case 0:
                    // A body change picks a name in the new range, resets the hair style to 0,
                    // sets the level id to 7 or 9 and swaps both player nodes' sheets.
                    body = 1 - body;
                    player.stats[0] = body;
                    player.stats[1] = body == 0 ? SoundPlayer.randomInt(402, 417) : SoundPlayer.randomInt(417, 429);
                    player.stats[4] = 0;
                    player.flags[0] = (byte) (7 + body * 2);
                    sprites[0].sheet = bodySheets[body];
                    effects[0].sheet = bodySheets[body];
                    break;
                case 1:
                    player.stats[1] = names + (player.stats[1] - names + step + nameCount) % nameCount;
                    break;
                case 2:
                    // The hair style count is flags[1]: style 0 with step -1 and 4 styles gives (0
                    // - 1 + 4) % 4 = 3. The colours below wrap by each group's paletteCount the
                    // same way.
                    player.stats[4] = (player.stats[4] + step + player.flags[1]) % player.flags[1];
                    break;
                case 3:
                    player.stats[5] = (player.stats[5] + step + frameGroups[body][5].paletteCount) % frameGroups[body][5].paletteCount;
                    break;
                case 4:
                    player.stats[7] = (player.stats[7] + step + frameGroups[body][2].paletteCount) % frameGroups[body][2].paletteCount;
                    break;
                case 5:
                    player.stats[9] = (player.stats[9] + step + frameGroups[body][4].paletteCount) % frameGroups[body][4].paletteCount;
                    break;
                default:
                    // Step 6 picks one of palette's eight colours.
                    player.stats[12] = (player.stats[12] + step + palette.length) % palette.length;
                    break;
            }

            playerName = SoundPlayer.getString(player.stats[1]);
            // The level id is cleared before placeOnMap rebuilds the player from the changed
            // stats.
            Villager.levelIds[body] = 0;
            player.placeOnMap(player.flags[0], 0, true);
        }

        // Select or the left soft key goes to the next step; from step 6 it jumps to the summary,
        // 63.
        if (autoAdvance || prevKeys[14] < 0) {
            if (cursor == 63) {
                // The clothes worn at the start are the first ones owned.
                Villager.setOwnedColour(player.stats[6], -1, player.stats[7]);
                Villager.setOwnedColour(-1, player.stats[8], player.stats[9]);
                enter(7, 0);
            } else if (cursor == 6) {
                cursor = 63;
            } else {
                cursor++;
            }
        } else if (prevKeys[13] < 0 && cursor == 63) {
            // Only on the summary does the right soft key go back, to the body type step.
            cursor = 0;
        }
    }

    /** Screen 7, the pages after character creation: the story (two pages), then two texts. */
    private static final void drawIntro(Graphics g) {
        SpriteNode layout = animations[7];

        if (blinkTick == 0) {
            cursor = 0;
        }

        // The story's text is light, the other two pages' dark.
        Villager.drawPanel(g, 0, 0, 176, 203, cursor < 2 ? 3168272 : 16777215, 0, 0);
        paintLayout(g, layout, 50);
        // Pages 0 and 1 are frames 0 and 1 of sequence 49; page 2 is sequence 48 and page 3
        // sequence 51, both at frame 0.
        layout.setSequence(cursor < 2 ? 49 : cursor == 2 ? 48 : 51);
        layout.frame = cursor < 2 ? cursor : 0;
        layout.paint(g);

        if (autoAdvance || prevKeys[14] < 0) {
            cursor++;

            // Select on page 3 makes cursor 4 and enters the village.
            if (cursor > 3) {
                enterVillage();
            }
        }
    }

    /** The hand-over into the village: a level change to currentLevel (stage 18). */
    private static final void enterVillage() {
        // Sound stops and animTime restarts, so stage 18's transition covers the screen over its
        // first 10 frames at 50 per frame.
        SoundPlayer.stopAll();
        animTime = 0;
        enter(8, 18);
    }

    /**
     * Screen 8: the level change (18: the level loads, and entering it may make other places
     * known, Villager.unlockEvent), the menu (21), the options (73), the end of the demo (82), the
     * village's own stages (drawPlay), and the yes/no dialogs the village opens.
     */
    private static final void drawVillage(Graphics g) {
        // A story step asks for a save while the automatic save (menuMode) is on.
        if (savePending) {
            savePending = false;
            saveGame();
        }

        switch (stage) {
            case 18:
                g.setColor(3168272);
                g.fillRect(0, 0, 176, 203);

                // animTime rises by one each frame, so progress reaches 500 on the tenth frame
                // after enterVillage; the level then loads once and the village starts at stage 0.
                if (drawTransition((int) animTime * 50, 0)) {
                    WorldRenderer.loadLevel(currentLevel);
                    Villager.unlockEvent(currentLevel);
                    Villager.onLevelEntered(currentLevel);
                    nextScreen = 0;
                }
                break;
            case 21:
                drawGameMenu(g);
                break;
            case 73:
                g.setColor(0);
                g.fillRect(0, 0, 176, 203);

                // The game's own options, strings from 53; its last row goes back to the game
                // menu.
                if (handleMenu(53, blinkTick == 0 ? 1 : 0)) {
                    nextScreen = 21;
                }
                break;
            case 82:
                g.setColor(0);
                g.fillRect(0, 0, 176, 203);
                Villager.drawPanel(g, 8, 70, 160, 60, 16777215, 0, 0);
                font.drawText(g, Villager.wrapText(SoundPlayer.getString(64), 150), 88, 80, 17, 1);

                // Select or either soft key ends the game loop after the end-of-demo message.
                if (autoAdvance || prevKeys[13] < 0 || prevKeys[14] < 0) {
                    setScreen(-1);
                }
                break;
            default:
                drawPlay(g);
                break;
        }

        // A pending question draws over every stage except the game menu, which draws its own.
        if (Villager.dialogText != null && stage != 21) {
            drawOptions(g);
        }
    }

    /**
     * The village's own stages over the world and its top bar: 0 the player walks (arrows), talks
     * to the nearest villager (select) or opens the menu (left soft key); 1 the camera moves to the
     * next zone (updateTarget); 17 the queued messages, one a key; 8 and 68 a marked message
     * before it shows; 19 the talk. While the village is active (Villager.isActiveState) the clock
     * runs and the villagers walk and react.
     */
    private static final void drawPlay(Graphics g) {
        Villager player = villagers[0];
        WorldRenderer.drawWorld(g);
        WorldRenderer.drawHUD(g, true, true);

        // The clock, the movement of every villager but the player (slot 0) and their reactions
        // run only while the village is active; events update either way, told whether it is
        // paused.
        if (Villager.isActiveState()) {
            WorldRenderer.advanceClock();
            Villager.frameTime += frameDelta;

            for (int k = 1; k < villagers.length; k++) {
                if (villagers[k] != null && villagers[k].isActive()) {
                    villagers[k].updateMovement();
                }
            }

            Villager.updateReactions();
        }

        Villager.updateEvents(!Villager.isActiveState());
        updateTarget(player);
        // A tap counts only for the frame it arrived in.
        WorldRenderer.tapConfirmed = false;

        if (stage == 0) {
            Villager.drawStatusCue(g);
            paintLayout(g, animations[7], 25);

            if (Villager.dialogText == null) {
                // The arrows walk along the map's axes: up and left go up the screen (the back,
                // sequence 6), left and down go left (mirrored).
                int dx = prevKeys[4] > 0 ? 640 : prevKeys[3] > 0 ? -640 : 0;
                // Held arrows (above 0) walk 640 units a frame on each axis; right wins over left
                // and down over up.
                int dy = prevKeys[2] > 0 ? 640 : prevKeys[1] > 0 ? -640 : 0;

                // Up alone gives dx + dy = -640, sequence 6, and dx - dy = 640, not mirrored; left
                // alone gives sequence 6 mirrored; right gives 4; down gives 4 mirrored.
                if (dx != 0 || dy != 0) {
                    player.moveBy(dx, dy, dx + dy < 0 ? 6 : 4, dx - dy < 0 ? 1 : 0);
                } else {
                    sprites[0].setSequence(0);
                }

                if (autoAdvance && WorldRenderer.nearestIdx > 0 && WorldRenderer.hoverIdx == -1) {
                    // The key is used up here, so a question the villager asks waits for its own.
                    autoAdvance = false;
                    cursor = 0;
                    WorldRenderer.hoverIdx = WorldRenderer.nearestIdx;
                    Villager.handleInteraction(WorldRenderer.hoverIdx);
                } else if (prevKeys[14] < 0) {
                    nextScreen = 21;
                }

                // Messages, a level asked for (as the map does), the talk with the hovered
                // villager and the screens the village opens (a shop: pendingScreen 18) start
                // from here.
                Villager.updateScreen(g);
            }
        } else if (stage == 17) {
            if (Villager.messages.size() == 0) {
                nextScreen = 0;
            } else {
                Villager.drawMessage(g);

                // A key removes the front message only when drawMessage asked for no other stage
                // in this frame.
                if (stage == 17 && nextScreen == -1 && (autoAdvance || prevKeys[14] < 0)) {
                    Villager.messages.removeElementAt(0);
                    Villager.scrollOffset = 0;

                    // A villager that had its say ends the action; otherwise the talk follows.
                    if (Villager.messages.size() == 0) {
                        nextScreen = 0;

                        if (Villager.speechPending) {
                            WorldRenderer.hoverIdx = -1;
                        }
                    }
                }
            }
        } else if (stage == 19) {
            drawTalk(g);
        } else if (stage == 8 || stage == 68) {
            // A closing message ('!') or a reward ('%', Villager.drawMessage) loses its mark and
            // shows as any other; clothes given (68) are put on first.
            if (stage == 68) {
                refreshPlayer(0);
            }

            // The first character is the mark; the rest shows as an ordinary message on stage 17.
            Villager.messages.setElementAt(((String) Villager.messages.elementAt(0)).substring(1), 0);
            nextScreen = 17;
        }
    }

    /**
     * Stage 19, the talk: up to three choices down the dialog tree (WorldRenderer.scriptData), a
     * topic, one of its subjects and one of the subject's answers, kept in talkChoices. The last
     * one runs its script on the villager (the first entry that takes the answer and whose
     * condition holds; eventCount counts it), then the talk's rules (checkTriggers, and the quest's
     * checkQuestProgress) and the end of the action (resetGame). The last row or the right soft key
     * leaves.
     */
    private static final void drawTalk(Graphics g) {
        Villager other = villagers[WorldRenderer.hoverIdx];
        byte[] tree = WorldRenderer.scriptData;
        // talkChoices fills in order, so the first -1 tells how many choices were made: none gives
        // 0, a topic gives 1, a topic and subject give 2.
        int depth = talkChoices[0] == -1 ? 0 : talkChoices[1] == -1 ? 1 : 2;

        if (blinkTick == 0) {
            openChoices(0);
        }

        WorldRenderer.updateMoveGoal(g, false);
        updateCursor(false);
        drawMenu(g, false, false);

        // The villager's question (drawOptions) takes the keys while it shows; an answer that has
        // the villager say its piece (speechPending) ends the talk.
        if (Villager.dialogText != null) {
            return;
        }

        if (Villager.speechPending) {
            endTalk();
        } else if (autoAdvance && menuState[0] < menuState[1] - 1) {
            // Select on any row but the last records that row at the current depth.
            talkChoices[depth] = (byte) menuState[0];
            // findTableEntry locates the node of the choices so far; a node's bytes are +1 and +2
            // its string id, +3 its script and +4 its child count.
            int node = WorldRenderer.findTableEntry(talkChoices[0], talkChoices[1]);

            // A node with children opens the next depth instead of running anything.
            if (depth < 2 && tree[node + 4] > 0) {
                openChoices(depth + 1);
                return;
            }

            int script = tree[node + 3];
            int count = Villager.scriptTable[Villager.scriptOffset(script)];

            for (int k = 0; k < count; k++) {
                int at = Villager.skipScript(script, k);
                // The condition is two bytes, low first; 65535 means no condition, and an answer
                // of -1 matches whatever answer was chosen.
                int condition = WorldRenderer.readAction(at, 0) | WorldRenderer.readAction(at, 1) << 8;
                int answer = Villager.scriptTable[at + 2];

                if ((answer == -1 || answer == talkChoices[2])
                        && (condition == 65535 || Villager.evalCondition(condition, other, false))) {
                    WorldRenderer.selectedSlot = at;
                    // The script body starts 10 bytes into the entry; the loop stops at the first
                    // entry that runs.
                    WorldRenderer.parseScript(other, Villager.scriptTable, at + 10, false, false);
                    eventCount++;
                    break;
                }
            }

            Villager.checkTriggers(other);
            Villager.checkQuestProgress();
            endTalk();
        } else if (autoAdvance || prevKeys[13] < 0) {
            endTalk();
        }
    }

    /** The choices at a depth of the talk: the topics, the chosen topic's subjects, or the subject's answers. */
    private static final void openChoices(int depth) {
        byte[] tree = WorldRenderer.scriptData;
        // Depth 0 reads the topic count from tree[0]; deeper levels use the node's child count.
        int node = WorldRenderer.findTableEntry(depth == 0 ? -1 : talkChoices[0], depth == 2 ? talkChoices[1] : -1);
        int count = depth == 0 ? tree[0] : tree[node + 4];
        initMenu(count, 0, true);
        // The title is the villager's name string and the subtitle string 65.
        menuState[2] = villagers[WorldRenderer.hoverIdx].stats[1];
        menuState[3] = 65;

        for (int i = 0; i < count; i++) {
            int at = depth == 2 ? node : WorldRenderer.findTableEntry(depth == 0 ? i : talkChoices[0], depth == 0 ? -1 : i);
            // The string id is two bytes, low first: bytes 44 and 1 give 300. At depth 2 the
            // answers share the subject node, so answer i uses its id plus 1 + i.
            itemIds[i] = (tree[at + 1] & 0xff | (tree[at + 2] & 0xff) << 8) + (depth == 2 ? 1 + i : 0);
        }
    }

    /** The talk ends: the action's end (resetGame, back to stage 0), nobody hovered. */
    private static final void endTalk() {
        Villager.resetGame();
        WorldRenderer.hoverIdx = -1;
        // -10000 puts the highlight off screen, the same value updateTarget uses on a tap.
        WorldRenderer.highlightX = -10000;
        WorldRenderer.highlightY = -10000;
        Villager.selected = null;
    }

    /** Stage 21: status, map, wardrobe, save, options, quit (asked first), and back. */
    private static final void drawGameMenu(Graphics g) {
        if (blinkTick == 0) {
            initMenu(6, 0, true);
            menuState[2] = 42;
            menuState[3] = 43;

            for (int i = 0; i < 6; i++) {
                itemIds[i] = 44 + i;
            }
        }

        g.setColor(3168272);
        g.fillRect(0, 0, 176, 203);

        // While the quit question shows, the menu is drawn without moving and drawOptions takes
        // the keys and commits.
        if (Villager.dialogText != null) {
            drawMenu(g, false, false);
            drawOptions(g);

            // The question closed with yes: back to the title.
            if (Villager.dialogText == null && cursor == 1) {
                enter(5, 32);
            }
            return;
        }

        updateCursor(false);
        drawMenu(g, false, false);

        if (autoAdvance) {
            switch (menuState[0]) {
                case 0:
                    enter(16, 26);
                    break;
                case 1:
                    enter(15, 0);
                    break;
                case 2:
                    enter(18, 59);
                    break;
                case 3:
                    // The subtitle becomes string 50 after a successful save or 51 after a
                    // failure.
                    menuState[3] = saveGame() ? 50 : 51;
                    break;
                case 4:
                    nextScreen = 73;
                    break;
                case 5:
                    // cursor 0 pre-selects the right answer before the question opens.
                    cursor = 0;
                    Villager.setDialog(SoundPlayer.getString(52), 0);
                    break;
                default:
                    nextScreen = 0;
                    break;
            }
        } else if (prevKeys[13] < 0) {
            // The right soft key returns to walking.
            nextScreen = 0;
        }
    }

    /**
     * Screen 15: the cursor picks one of the seven places; select lists (stage 77) the open and
     * known levels there, in itemOrder's order, and choosing one pays the journey (pairCosts,
     * from the current place) and asks the village for that level.
     */
    private static final void drawMap(Graphics g) {
        int here = Villager.itemKinds[currentLevel];

        // The cursor starts on the current place; the marker's sequence restarts here and on every
        // move.
        if (blinkTick == 0 && stage != 77) {
            cursor = here;
            animations[2].setSequence(2);
        }

        Villager.drawPanel(g, 0, 0, 176, 203, 3168272, 0, 0);
        paintLayout(g, animations[7], 52);
        paintLayout(g, animations[7], 25);

        if (stage == 77) {
            updateCursor(false);
            drawMenu(g, false, false);

            if (autoAdvance || prevKeys[14] < 0) {
                if (menuState[0] == menuState[1] - 1) {
                    nextScreen = 0;
                } else {
                    Villager player = villagers[0];
                    int level = slotLevels[menuState[0]];
                    // pairCosts is a 7 by 7 table by place: going from place 2 to place 5 reads
                    // entry 2 * 7 + 5 = 19.
                    int cost = Villager.pairCosts[here * 7 + Villager.itemKinds[level]];

                    // Stat 35 holds the money; without enough, message 434 is queued and nextLevel
                    // stays as it was.
                    if (player.stats[35] >= cost) {
                        player.changeStat(35, -cost);
                        nextLevel = level;
                    } else {
                        Villager.queueMessageId(434);
                    }

                    // Either way the village resumes at stage 0.
                    enter(8, 0);
                }
            } else if (prevKeys[13] < 0) {
                nextScreen = 0;
            }
            return;
        }

        // Left or up goes back and right or down forward around the seven places: going back from
        // 0 gives (0 + 6) % 7 = 6.
        if (prevKeys[3] < 0 || prevKeys[1] < 0) {
            cursor = (cursor + 6) % 7;
            animations[2].setSequence(2);
        } else if (prevKeys[4] < 0 || prevKeys[2] < 0) {
            cursor = (cursor + 1) % 7;
            animations[2].setSequence(2);
        }

        if (autoAdvance || prevKeys[14] < 0) {
            int count = 0;

            for (int i = 0; i < Villager.itemOrder.length; i++) {
                int level = Villager.itemOrder[i];

                // Listed are the levels at the chosen place, other than the current one, whose
                // event flag and state are both 1.
                if (level != currentLevel && Villager.itemKinds[level] == cursor && Villager.eventFlags[level] == 1
                        && Villager.stateTable[level] == 1) {
                    slotLevels[count++] = level;
                }
            }

            // A place with no such level opens nothing and the cursor stays.
            if (count > 0) {
                initMenu(count, 0, true);
                menuState[2] = 862;
                menuState[3] = 401;

                for (int i = 0; i < count; i++) {
                    itemIds[i] = 435 + slotLevels[i];
                    iconIds[i] = Villager.itemIcons[slotLevels[i]];
                }

                nextScreen = 77;
            }
        } else if (prevKeys[13] < 0) {
            enter(8, 0);
        }
    }

    /**
     * Screen 16, pages by stage, left and right go round them: 26 the player (up and down scroll
     * the stats four at a time), 27 the enrolled villagers, 24 the current task, 25 the three
     * villagers of the portraits (up and down pick one).
     */
    private static final void drawStatus(Graphics g) {
        SpriteNode layout = animations[7];

        // Fresh scratch and a copy of the tracked stat indexes on entering the status screen.
        if (blinkTick == 0) {
            for (int i = 0; i < contextData.length; i++) {
                contextData[i] = 0;
            }

            shownStats = new int[Villager.trackedStats.length];

            for (int i = 0; i < shownStats.length; i++) {
                shownStats[i] = Villager.trackedStats[i];
            }
        }

        Villager.drawPanel(g, 0, 0, 176, 203, 13083291, 0, 0);

        if (stage == 27) {
            paintLayout(g, layout, 20);
            int row = 0;

            for (int i = 0; i < Villager.enrolledIds.length; i++) {
                if (Villager.enrolledIds[i] > 0) {
                    contextData[0] = i;
                    // One row per enrolled villager, 18 px apart; y is in 8.8 fixed point and +
                    // binds before <<, so row 2 is (101 + 36) << 8. contextData[0] holds the
                    // enrolled index while the row paints.
                    layout.y = 101 + row * 18 << 8;
                    paintLayout(g, layout, 21);
                    row++;
                }
            }

            // The node returns to the centre for the layouts drawn after.
            layout.y = 101 << 8;
        } else {
            paintLayout(g, layout, stage == 24 ? 13 : stage == 25 ? 15 : 53);
        }

        paintLayout(g, layout, 25);
        byte[] pages = {26, 27, 24, 25};
        int page = 0;

        // page becomes the index of stage in pages, or 3 if not found.
        while (pages[page] != stage && page < 3) {
            page++;
        }

        if (prevKeys[4] < 0 || prevKeys[3] < 0) {
            contextData[0] = 0;
            // Right goes to the next page and left to the previous: from 24, page 2, left gives (2
            // + 3) % 4 = 1, page 27. The scroll restarts at 0.
            nextScreen = pages[(page + (prevKeys[4] < 0 ? 1 : 3)) % 4];
        } else if (prevKeys[2] < 0 || prevKeys[1] < 0) {
            // Up and down move within 0 to last: stats scroll so four remain shown, the portrait
            // page picks 0 to 2, other pages stay at 0.
            int last = stage == 26 ? shownStats.length - 4 : stage == 25 ? 2 : 0;
            contextData[0] += prevKeys[2] < 0 ? 1 : -1;

            if (contextData[0] < 0) {
                contextData[0] = 0;
            } else if (contextData[0] > last) {
                contextData[0] = last;
            }
        }

        if (prevKeys[13] < 0) {
            enter(8, 0);
        }
    }

    /**
     * Screen 18. Lists (contextData[1] the row, [3] its page of nine, [2] the column: 0 tops,
     * 1 bottoms): 40 and 41 the shop, 59 and 60 the wardrobe (the owned items, in ownedItems),
     * 62 the hairdresser; 42 picks the colour of a shop item before it is paid, 63 the hair
     * colour (10 $). Row 0 keeps what is worn. The player is shown with the row's look
     * (refreshPlayer, two frames after the row changed); the right soft key leaves.
     */
    private static final void drawShop(Graphics g) {
        Villager player = villagers[0];
        int body = player.stats[0];
        SpriteNode layout = animations[13];

        // [0] of -1 marks that no list row is being drawn; [5] counts frames since the row
        // changed.
        if (blinkTick == 0) {
            contextData[0] = -1;
            contextData[5] = 0;

            if (stage == 42) {
                // The colour pages keep their colour in [10]: the column's worn colour on 42, the
                // hair colour on 63, so cancelling on 63 can restore it.
                contextData[10] = player.stats[contextData[2] == 0 ? 7 : 9];
            } else if (stage == 63) {
                contextData[10] = player.stats[5];
            } else if (prevStage != 42 && prevStage != 63) {
                contextData[1] = 0;
                contextData[3] = 0;
                contextData[9] = player.stats[4];
            }

            if (stage == 40 || stage == 41 || stage == 59 || stage == 60) {
                contextData[2] = stage == 41 || stage == 60 ? 1 : 0;
                // Tops are counted as dataTables[body].length / 3, bottoms as the bottoms sheet's
                // frame count over its frames per item.
                int items = dataTables[body].length / 3;

                if (contextData[2] == 1) {
                    items = frameGroups[body][4].frameCount / framesPerItem[body][4];
                }

                // Plus row 0, which keeps what is worn.
                contextData[4] = items + 1;
                maxIndex = 0;

                // Collects the column's owned items in index order for the wardrobe rows.
                for (int i = 0; i < items; i++) {
                    if (Villager.getOwnedColour(contextData[2] == 0 ? i : -1, contextData[2] == 0 ? -1 : i) != -1) {
                        ownedItems[maxIndex++] = i;
                    }
                }
            }
        }

        Villager.drawPanel(g, 0, 0, 176, 203, 13083291, 0, 0);

        if (stage == 48 || stage == 49 || stage == 53 || stage == 54) {
            drawPurchase(g, layout);
            return;
        }

        int list = 0;
        int rows = contextData[4];

        // Hair lists flags[1] styles; the wardrobe lists owned items plus row 0.
        if (stage == 62 || stage == 63) {
            list = 1;
            rows = player.flags[1];
        } else if (stage == 59 || stage == 60) {
            list = 2;
            rows = maxIndex + 1;
        }

        paintLayout(g, layout, list);
        paintLayout(g, layout, 3);

        if (list != 1) {
            Villager.drawPanel(g, contextData[2] == 0 ? 14 : 84, 2, 52, 13, 16777215, 0, 0);
            paintLayout(g, layout, 4);
        }

        paintLayout(g, layout, 25);
        // drawEntry rebuilds the preview when this count reaches 2.
        contextData[5]++;
        int selected = contextData[1];
        int step = 0;

        if (prevKeys[4] < 0) {
            step = 1;
        } else if (prevKeys[3] < 0) {
            step = -1;
        }

        if (stage == 42 || stage == 63) {
            if (step != 0) {
                contextData[5] = 0;

                if (stage == 42) {
                    int colours = frameGroups[body][contextData[2] == 0 ? 2 : 4].paletteCount;
                    contextData[10] = (contextData[10] + step + colours) % colours;
                } else {
                    int colours = frameGroups[body][5].paletteCount;
                    player.stats[5] = (player.stats[5] + step + colours) % colours;
                }
            }

            // Hair colour always costs 10; a shop colour costs its row's price for the body and
            // column.
            int cost = stage == 42 ? costTable[body][contextData[2]][selected] : 10;

            if (autoAdvance || prevKeys[14] < 0) {
                if (player.stats[35] >= cost) {
                    player.changeStat(35, -cost);

                    if (stage == 42) {
                        Villager.setOwnedColour(contextData[2] == 0 ? selected - 1 : -1, contextData[2] == 0 ? -1 : selected - 1, contextData[10]);
                        wear(selected - 1, contextData[10]);
                    } else {
                        player.stats[4] = selected - 1;
                        contextData[9] = selected - 1;
                    }
                } else {
                    Villager.queueMessageId(434);

                    if (stage == 63) {
                        player.stats[5] = contextData[10];
                    }
                }

                // Paid or not, a colour page returns to its list, 40 or 41 by column, or 62 for
                // hair.
                nextScreen = stage == 42 ? (byte) (40 + contextData[2]) : 62;
            } else if (prevKeys[13] < 0) {
                if (stage == 63) {
                    player.stats[5] = contextData[10];
                }

                nextScreen = stage == 42 ? (byte) (40 + contextData[2]) : 62;
            }
            return;
        }

        // Up and down move one row without wrapping; the page follows, so row 10 is on page 1.
        if (prevKeys[2] < 0 || prevKeys[1] < 0) {
            selected += prevKeys[2] < 0 ? 1 : -1;

            if (selected >= 0 && selected < rows) {
                contextData[1] = selected;
                contextData[3] = selected / 9;
                contextData[5] = 0;
            }
        } else if (step != 0 && list != 1) {
            // Left and right switch columns: 40 with 41, 59 with 60; the hair list has one column.
            nextScreen = (byte) (stage == 40 || stage == 59 ? stage + 1 : stage - 1);
        } else if ((autoAdvance || prevKeys[14] < 0) && selected > 0) {
            // Row 0 takes no action on select, since it only keeps what is worn.
            if (list == 1) {
                nextScreen = 63;
            } else if (list == 2) {
                // Wardrobe rows list owned items, so row n wears ownedItems[n - 1] in the colour
                // it is owned in.
                int item = ownedItems[selected - 1];
                wear(item, Villager.getOwnedColour(contextData[2] == 0 ? item : -1, contextData[2] == 0 ? -1 : item));
            } else {
                // A shop item already owned is worn at once; otherwise the colour page opens to
                // buy it.
                int owned = Villager.getOwnedColour(contextData[2] == 0 ? selected - 1 : -1, contextData[2] == 0 ? -1 : selected - 1);

                if (owned != -1) {
                    wear(selected - 1, owned);
                } else {
                    nextScreen = 42;
                }
            }
        } else if (prevKeys[13] < 0) {
            // The last preview goes; the player is rebuilt as dressed.
            player.stats[4] = contextData[9];
            refreshPlayer(0);
            enter(8, 0);
        }
    }

    /**
     * Screen 18, the other purchases (layouts 16 and 19): 48 one of the place's props
     * (WorldRenderer.propNodes, up and down pick it, shown in its colour), 49 its colour (the world
     * sheet's palette, left and right), at the price of its level entry (contextData[19]); 53 and
     * 54 the walls and the floor of its inside in one of equipTable's four styles
     * (WorldRenderer.subChoice, up and down; left and right go between the two), at the entry's
     * other price (contextData[16]). Select goes on from 48 to 49 and pays on the others: the
     * colour stays the prop's (WorldRenderer.propPalettes), the style the home's
     * (WorldRenderer.homeStyle, back in subChoice when the page is left); the right soft key goes
     * back.
     */
    private static final void drawPurchase(Graphics g, SpriteNode layout) {
        SpriteSheet sheet = WorldRenderer.spriteSets[0];
        byte[] colours = WorldRenderer.propPalettes[currentLevel];
        // step comes from left and right, move from up and down, both on release.
        int step = prevKeys[4] < 0 ? 1 : prevKeys[3] < 0 ? -1 : 0;
        int move = prevKeys[2] < 0 ? 1 : prevKeys[1] < 0 ? -1 : 0;

        if (stage < 53) {
            // Up and down go round the props, wrapping at both ends.
            WorldRenderer.selectedIndex = (WorldRenderer.selectedIndex + move + WorldRenderer.propNodes.length) % WorldRenderer.propNodes.length;

            // Page 48 shows the prop in its saved colour; page 49 cycles the sheet's palette
            // instead.
            if (stage == 48) {
                sheet.setPalette(colours[WorldRenderer.selectedIndex] & 0xff);
            } else {
                sheet.setPalette((sheet.getPalette() + step + sheet.paletteCount) % sheet.paletteCount);
            }
        } else {
            WorldRenderer.subChoice = (WorldRenderer.subChoice + move + 4) % 4;

            if (step != 0) {
                // 107 - stage switches between 53 and 54.
                nextScreen = (byte) (107 - stage);
            }
        }

        // Entries of kind 111 are counted in order; the selectedIndex-th one gives the prop's
        // price at [6] and the home price at [7].
        for (int k = 0, prop = 0; k < WorldRenderer.entries.length; k++) {
            if (WorldRenderer.entries[k][0] == 111 && prop++ == WorldRenderer.selectedIndex) {
                contextData[19] = WorldRenderer.entries[k][6];
                contextData[16] = WorldRenderer.entries[k][7];
            }
        }

        paintLayout(g, layout, 16);
        paintLayout(g, layout, 19);
        paintLayout(g, layout, 25);
        int price = stage < 53 ? contextData[19] : contextData[16];

        // Select moves 48 on to 49; on the other pages it pays and keeps the colour or style, or
        // queues message 434 when money is short.
        if (autoAdvance || prevKeys[14] < 0) {
            if (stage == 48) {
                nextScreen = 49;
            } else if (villagers[0].stats[35] >= price) {
                villagers[0].changeStat(35, -price);

                if (stage == 49) {
                    colours[WorldRenderer.selectedIndex] = (byte) sheet.getPalette();
                } else {
                    WorldRenderer.homeStyle = WorldRenderer.subChoice;
                }
            } else {
                Villager.queueMessageId(434);
            }
        } else if (prevKeys[13] < 0) {
            // Cancel on 49 returns to 48, which reapplies the saved colour and so drops the
            // preview; elsewhere the style preview reverts and the village resumes.
            if (stage == 49) {
                nextScreen = 48;
            } else {
                WorldRenderer.subChoice = WorldRenderer.homeStyle;
                enter(8, 0);
            }
        }
    }

    /** Puts on an item of the shop's column in a colour. */
    private static final void wear(int item, int colour) {
        Villager player = villagers[0];

        if (contextData[2] == 0) {
            player.stats[6] = item;
            player.stats[7] = colour;
        } else {
            player.stats[8] = item;
            player.stats[9] = colour;
        }

        // Restarts the frame count so drawEntry rebuilds the preview two frames later.
        contextData[5] = 0;
    }

    /**
     * One record, big-endian (readInt and readLong read it back): the level, clock, bank, the
     * home's style, each level's prop colours, owned clothes, the story variables and flags, the
     * places, the events, the enrolled villagers, the stat snapshot, the timers, the player's
     * cooldowns, then each villager (player first) by its index: stats, flags, dialog flags,
     * position and its optional byte tables.
     */
    private static final boolean saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(currentLevel);
            out.writeLong(WorldRenderer.clock);
            out.writeInt(WorldRenderer.bankBalance);
            out.writeInt(WorldRenderer.homeStyle);

            for (int i = 0; i < WorldRenderer.propPalettes.length; i++) {
                writeTable(out, WorldRenderer.propPalettes[i]);
            }

            // These five tables are written raw; loadGame reads each back by its current length,
            // so their sizes must match between save and load.
            out.write(buffer);
            out.write(WorldRenderer.vars);
            out.write(WorldRenderer.flags);
            out.write(Villager.stateTable);
            out.write(Villager.eventFlags);

            for (int i = 0; i < Villager.eventInit.length; i++) {
                out.writeBoolean(Villager.eventInit[i]);
            }

            for (int i = 0; i < Villager.enrolledIds.length; i++) {
                out.writeInt(Villager.enrolledIds[i]);
            }

            for (int i = 0; i < WorldRenderer.statSnapshot.length; i++) {
                out.writeInt(WorldRenderer.statSnapshot[i]);
            }

            for (int i = 0; i < Villager.eventTimers.length; i++) {
                out.writeLong(Villager.eventTimers[i]);
            }

            // loadGame reads Villager.statCount longs here, so this array must hold exactly that
            // many.
            for (int i = 0; i < Villager.cooldowns.length; i++) {
                out.writeLong(Villager.cooldowns[i]);
            }

            // Each villager is written as its slot index and then its data; empty slots are
            // skipped, and loadGame reads villagers until the record ends, so nothing may follow
            // them.
            for (int k = 0; k < villagers.length; k++) {
                Villager villager = villagers[k];

                if (villager != null) {
                    out.writeInt(k);

                    for (int i = 0; i < villager.stats.length; i++) {
                        out.writeInt(villager.stats[i]);
                    }

                    out.write(villager.flags);
                    out.write(villager.dialogFlags);
                    out.writeInt(villager.position[0]);
                    out.writeInt(villager.position[1]);
                    writeTable(out, villager.statusSlots);
                    writeTable(out, villager.targetIds);
                    writeTable(out, villager.targetTmp);
                    writeTable(out, villager.orderTargets);
                    writeTable(out, villager.carriedItem);
                }
            }

            byte[] data = bytes.toByteArray();
            // The store is created if missing; record 1 is the only record, added once and
            // replaced on later saves.
            RecordStore store = RecordStore.openRecordStore("MMN", true);

            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes a length and the bytes, or -1 alone for null, for readTable to read back with a null
     * target.
     */
    private static final void writeTable(DataOutputStream out, byte[] table) throws IOException {
        out.writeInt(table == null ? -1 : table.length);

        if (table != null) {
            out.write(table);
        }
    }

    /** The saved game over a new one; false when there is none. */
    private static final boolean loadGame() {
        byte[] data;

        // Without a store or a record 1 the method returns false before anything is reset.
        try {
            RecordStore store = RecordStore.openRecordStore("MMN", false);
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
            return false;
        }

        // newGame allocates fresh tables, which the record then overwrites field by field.
        newGame();
        currentLevel = readInt(data, 0);
        WorldRenderer.clock = readLong(data, 4);
        WorldRenderer.bankBalance = readInt(data, 12);
        WorldRenderer.homeStyle = readInt(data, 16);
        WorldRenderer.subChoice = WorldRenderer.homeStyle;
        // The header is int, long, int, int: 4 + 8 + 4 + 4 = 20 bytes.
        readAt = 20;

        for (int i = 0; i < WorldRenderer.propPalettes.length; i++) {
            WorldRenderer.propPalettes[i] = readTable(data, null);
        }

        readTable(data, buffer);
        readTable(data, WorldRenderer.vars);
        readTable(data, WorldRenderer.flags);
        readTable(data, Villager.stateTable);
        readTable(data, Villager.eventFlags);

        for (int i = 0; i < Villager.eventInit.length; i++) {
            // writeBoolean stored one byte each; any non-zero byte reads as true.
            Villager.eventInit[i] = data[readAt++] != 0;
        }

        for (int i = 0; i < Villager.enrolledIds.length; i++, readAt += 4) {
            Villager.enrolledIds[i] = readInt(data, readAt);
        }

        for (int i = 0; i < WorldRenderer.statSnapshot.length; i++, readAt += 4) {
            WorldRenderer.statSnapshot[i] = readInt(data, readAt);
        }

        for (int i = 0; i < Villager.eventTimers.length; i++, readAt += 8) {
            Villager.eventTimers[i] = readLong(data, readAt);
        }

        // Read into a new array and assigned only at the end.
        long[] cooldowns = new long[Villager.statCount];

        for (int i = 0; i < cooldowns.length; i++, readAt += 8) {
            cooldowns[i] = readLong(data, readAt);
        }

        // Fresh arrays of the same length drop the player newGame made; slots without a record
        // stay null.
        villagers = new Villager[villagers.length];
        sprites = new SpriteNode[sprites.length];
        Villager.levelIds = new byte[bodySheets.length];

        while (readAt < data.length) {
            // Each villager record starts with its slot index, then the stats in the order
            // saveGame wrote them.
            int k = readInt(data, readAt);
            readAt += 4;
            // Restoring: the flags come from the record, the look and sprite are made here.
            Villager villager = new Villager(7, k, 0, true, false);

            for (int i = 0; i < villager.stats.length; i++, readAt += 4) {
                villager.stats[i] = readInt(data, readAt);
            }

            readTable(data, villager.flags);
            readTable(data, villager.dialogFlags);
            villager.position[0] = readInt(data, readAt);
            villager.position[1] = readInt(data, readAt + 4);
            readAt += 8;
            villager.statusSlots = readTable(data, null);
            villager.targetIds = readTable(data, null);
            villager.targetTmp = readTable(data, null);
            villager.orderTargets = readTable(data, null);
            villager.carriedItem = readTable(data, null);
            // Stored before refreshPlayer, which reads villagers[0].
            villagers[k] = villager;
            // The player, saved first, is rebuilt as the wardrobe does: the part images cached before
            // are dropped, so the player and the villagers after it are built in their loaded looks.
            if (k == 0) {
                refreshPlayer(0);
            } else {
                villager.placeOnMap(villager.flags[0], k, true);
            }
            // The sprite goes to the slot in flags[5] and uses the body sheet of stats[0].
            sprites[villager.flags[5]] = new SpriteNode(bodySheets[villager.stats[0]], 0, 0, null);

            if (k == 0) {
                effects[0] = new SpriteNode(bodySheets[villager.stats[0]], 0, 0, null);
            }
        }

        Villager.cooldowns = cooldowns;
        playerName = SoundPlayer.getString(villagers[0].stats[1]);
        return true;
    }

    /**
     * Reads at readAt into table, or (table null) a length-prefixed table, null for length -1.
     */
    private static final byte[] readTable(byte[] data, byte[] table) {
        // Example: a prefix 0, 0, 0, 3 makes a 3-byte table and moves readAt by 7.
        if (table == null) {
            int length = readInt(data, readAt);
            readAt += 4;

            if (length < 0) {
                return null;
            }

            table = new byte[length];
        }

        // A given table is filled to its own length with no prefix read, matching a raw write.
        System.arraycopy(data, readAt, table, 0, table.length);
        readAt += table.length;
        return table;
    }


    /**
     * Starts a press in the key's slot: a state at or below 0 becomes 1; a held key is left
     * counting.
     */
    protected final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        byte slot = this.keyToSlot(keyCode);

        if(this.keyStates[slot] <= 0) {

            // A release that advanceKeys has not yet copied is replaced by the new press.
            if(this.keyStates[slot] < 0) {
                this.keyStates[slot] = 0;
            }

            if(this.keyStates[slot] < 126) {
                ++this.keyStates[slot];
                return;
            }
        }
    }

    /**
     * Turns a held count negative so the next advanceKeys copies a release edge into prevKeys; a
     * release with no held count is ignored.
     */
    protected final void keyReleased(int keyCode) {
        byte slot = this.keyToSlot(keyCode);

        if(this.keyStates[slot] > 0) {

            // A count still at 1 means no frame passed while the key was down.
            if(this.keyStates[slot] == 1) {
                this.lastPressedKey = slot;
            }

            this.keyStates[slot] *= -1;
        }
    }

    /**
     * Returns a slot in 0..14; unmapped codes share slot 0. Codes 1..5 are matched by absolute
     * value and also set navigationKey.
     */
    private final byte keyToSlot(int keyCode) {
        navigationKey = false;

        // The soft keys -7 and -6 and the centre digit 53 are matched exactly, before the
        // absolute-value switch.
        if(keyCode == -7) {
            return 13;
        } else if(keyCode == -6) {
            return 14;
        } else if(keyCode == 53) {
            return 5;
        } else {
            // Digits follow the MIDP KEY_NUM codes: 2 up (slot 1), 8 down (2), 4 left (3), 6 right
            // (4), and 0, 1, 3, 7, 9, star and pound to slots 6 to 12; unmapped codes fall to slot
            // 0.
            switch(Math.abs(keyCode)) {
                case 1:
                    navigationKey = true;
                    return 1;
                case 2:
                    navigationKey = true;
                    return 2;
                case 3:
                    navigationKey = true;
                    return 3;
                case 4:
                    navigationKey = true;
                    return 4;
                case 5:
                    navigationKey = true;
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


    /**
     * Once per frame: prevKeys gets the states, select sets autoAdvance, a release turns to 0, and
     * a held count climbs until 126, which keeps it within a byte.
     */
    private final void advanceKeys() {

        for(int i = 0; i < 15; ++i) {
            this.prevKeys[i] = this.keyStates[i];
            if(i == 5) {
                autoAdvance = false;
                // 1 is a press seen for the first time and -1 a press and release within one
                // frame; either fires select exactly once.
                if(this.keyStates[i] == 1 || this.keyStates[i] == -1) {
                    autoAdvance = true;
                }
            }

            if(this.keyStates[i] != 0) {
                if(this.keyStates[i] < 0) {
                    this.keyStates[i] = 0;
                } else if(this.keyStates[i] < 126) {
                    ++this.keyStates[i];
                    // Soft keys turn negative the frame after their press, so prevKeys shows a
                    // release one frame later even while held, and the real release finds 0 and
                    // does nothing.
                    if(i >= 13) {
                        this.keyStates[i] *= -1;
                    }
                }
            }
        }

    }

    /**
     * Zeroes every slot so no key stays held or fires after the canvas returns.
     */
    private final void clearKeys() {
        for(int i = 0; i < 15; ++i) {
            this.prevKeys[i] = 0;
            this.keyStates[i] = 0;
        }
    }


    /**
     * Draws frame 86 at the position, then the player's sprite there in the player's palette,
     * advancing its animation and moving to the next sequence from the table when one ends.
     */
    private static final void drawCursor(Graphics g, int x, int y) {
        animations[17].sheet.drawFrameAt(g, 86, 0, x, y, 0, 0, 0);
        SpriteNode node;
        (node = sprites[0]).x = x << 8;
        node.y = y << 8;
        node.sheet.setPalette(villagers[0].flags[15]);
        node.paint(g);
        node.advance();
        if(node.isFinished()) {
            sequence[0] = (byte)(sequence[0] + 1);
            // The counter wraps at sequence.length - 1: with 5 bytes it runs 0 to 3 and plays ids
            // from bytes 1 to 4.
            sequence[0] = (byte)(sequence[0] % (sequence.length - 1));
            node.setSequence(sequence[sequence[0] + 1]);
        }

    }

    /**
     * Draws element {@code event} of the current menu layout at the given position.
     */
    static final void drawEntry(Graphics graphics, int event, int left, int spare, int right, int x, int y) {
        Graphics g = graphics;
        int icon = -1;
        int stringId = -1;
        String text = null;

        // behaviour is the layout's sequence: on the shop, list node 14 while a row is drawn
        // (contextData[0] not -1) and page node 13 otherwise; elsewhere animations[7].
        int behaviour;
        if (screenId == 18) {
            if (contextData[0] == -1) {
                behaviour = animations[13].sequence;
            } else {
                behaviour = animations[14].sequence;
            }
        } else {
            behaviour = animations[7].sequence;
        }

        int wrapped = 0;
        int anchor;
        // anchor uses the Graphics bits: TOP 16 with HCENTER 1 when left is 255, RIGHT 8 when
        // right is 255, otherwise LEFT 4.
        if (left == 255) {
            anchor = 16 | 1;
        } else if (right == 255) {
            anchor = 16 | 8;
        } else {
            anchor = 16 | 4;
        }

        g.setClip(0, 0, 176, 203);

        if (behaviour != 24) {
            // Layout 25 is the soft key bar, drawn mirrored: x becomes 176 - x and the left and
            // right anchors swap.
            if (behaviour == 25) {
                SpriteNode button = animations[5];
                if (left == 255) {
                    anchor = 16 | 1;
                } else if (right == 255) {
                    anchor = 16 | 4;
                } else {
                    anchor = 16 | 8;
                }
                x = 176 - x;
                // confirmStep marks the creation summary; noNextScreen is 1 when nextScreen is 0
                // or 21 or stage is 0.
                int confirmStep = screenId == 17 && cursor == 63 ? 1 : 0;
                int noNextScreen = nextScreen != 0 && stage != 0 && nextScreen != 21 ? 0 : 1;

                // On the portrait page, stage 25, this bar draws nothing.
                if (stage != 25) {
                    switch (event) {
                        // Event 1 is a label: string 908 on the summary, string 0 on status and
                        // map outside stage 77.
                        case 1:
                            if (confirmStep != 0) {
                                stringId = 908;
                            } else {
                                if ((screenId == 16 || screenId == 15) && stage != 77) {
                                    stringId = 0;
                                }
                            }
                            break;
                        case 2:
                            // On status, the summary and the map, event 2 draws button frame 31,
                            // except on the map's stage 77.
                            if (screenId == 16 || confirmStep != 0 || screenId == 15) {
                                if (stage != 77) {
                                    button.sheet.drawFrameAt(g, 31, 0, x, y, 0, 0, 0);
                                }
                                break;
                            }

                            // Elsewhere, outside creation and stage 67, the strip from x 136 to
                            // 176 at y 189 is cleared for the button.
                            if (screenId != 17 && stage != 67) {
                                g.setColor(0);
                                g.setClip(136, 189, 40, 13);
                                g.fillRect(136, 189, 40, 13);
                                animations[10].setSequence(3);
                                animations[10].x = x << 8;
                                animations[10].y = y << 8;
                                animations[10].paint(g);
                                // The shop and stages 3, 4, 34 and 16 show string 0 beside frame
                                // 31; the rest play the button's sequence 0.
                                if (screenId == 18 || stage == 3 || stage == 4 || stage == 34 || stage == 16) {
                                    font.drawText(g, SoundPlayer.getString(0), 174, 198, 40, 0);
                                    button.sheet.drawFrameAt(g, 31, 0, x, y, 0, 0, 0);
                                } else {
                                    button.sequence = -1;
                                    button.setSequence(0);
                                    button.x = x << 8;
                                    button.y = y << 8;
                                    button.paint(g);
                                }
                            }
                            break;
                        case 3:
                            // Event 3 shows frame 31 unless hidden: on screen 8 when stage is not
                            // 67 and noNextScreen is 0; on screen 16 except on page 27 when
                            // unlocked, vars[31] is 0, and flag 14 is 1 without its init flag, or
                            // flag 7 or 28 is 1.
                            if (stage != 67 && noNextScreen != 1 && screenId == 8
                                    || (stage != 27 || locked || WorldRenderer.vars[31] != 0
                                            || (Villager.eventFlags[14] != 1 || Villager.eventInit[14])
                                                    && Villager.eventFlags[7] != 1 && Villager.eventFlags[28] != 1)
                                            && stage != 77 && screenId == 16) {
                                break;
                            }
                            button.sheet.drawFrameAt(g, 31, 0, x, y, 0, 0, 0);
                            break;
                        case 4:
                            if (screenId == 15) {
                                stringId = 401;
                            } else if (screenId == 17 && cursor == 63) {
                                stringId = 849;
                            } else if (screenId == 17) {
                                stringId = 848;
                            } else {
                                // On page 27 with vars[31] 0, label 874 shows when unlocked and
                                // event flag 14, 7 or 28 is 1; otherwise nothing shows.
                                if (stage == 27 && WorldRenderer.vars[31] == 0) {
                                    if (((Villager.eventFlags[14] != 1 && Villager.eventFlags[7] != 1 && Villager.eventFlags[28] != 1) || locked)) {
                                        break;
                                    }

                                    stringId = 874;
                                    break;
                                }

                                // The map's list and stage 67 show 849; outside status, 796 shows
                                // when noNextScreen is 1.
                                if (stage == 77) {
                                    stringId = 849;
                                } else if (stage == 67) {
                                    stringId = 849;
                                } else if (screenId != 16 && noNextScreen != 0) {
                                    stringId = 796;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (behaviour == 27 && event == 1) {
                icon = 39;
            } else if (behaviour == 29 && event == 2) {
                icon = 40;
            } else if (behaviour == 26 && event == 2) {
                // The icon frame is the low 8 bits of the last event type.
                icon = Villager.lastEventType & 0xff;
            } else if (behaviour == 47) {
                switch (event) {
                    case 2:
                        g.drawImage(overlayImage, x, y, 20);
                        break;
                    case 3:
                        // Skipped in the intro and on the frame right after showNotify.
                        if (screenId != 7 && !resumed) {
                            SpriteNode sprite = sprites[0];

                            // Put the saved copies of the frame's part images back into the sheet.
                            if (frameImages != null) {
                                // The image array is rebuilt at its recorded length, imageCount.
                                // Only the slots listed in partFrames are refilled, from fresh
                                // copies of the images saved on the first call. All other slots of
                                // the new array stay null.
                                sprite.sheet.images[0] = new Image[imageCount];
                                for (int i = 0; i < partFrames.length; ++i) {
                                    if (frameImages[i] != null) {
                                        sprite.sheet.images[0][partFrames[i]] = Image.createImage(frameImages[i],
                                                0,
                                                0,
                                                frameImages[i].getWidth(),
                                                frameImages[i].getHeight(),
                                                0);
                                    }
                                }
                            }

                            if (sprite.sheet.images != null && sprite.sheet.images[0] != null) {
                                // First time: save copies of the images used by the current frame's parts.
                                if (frameImages == null) {
                                    // seqData holds five bytes per frame, and the first byte is
                                    // the frame id. For example, if seqStarts[sequence] is 3
                                    // and frame is 2, then step is (3 + 2) * 5 = 25, and the frame
                                    // id is read from seqData[25].
                                    int step = (sprite.sheet.seqStarts[sprite.sequence] + sprite.frame) * 5;
                                    int frameId = sprite.sheet.seqData[step] & 0xff;
                                    int partCount = sprite.sheet.partCounts[frameId] & 0xff;
                                    frameImages = new Image[partCount];
                                    partFrames = new int[partCount];

                                    for (int part = 0; part < partCount; ++part) {
                                        // partData also holds five bytes per part, and the first
                                        // byte is the slot in images[0]. partFrames[part] keeps
                                        // that slot so the restore above can put each copy back in
                                        // the same place.
                                        int offset = (sprite.sheet.partStarts[frameId] + part) * 5;
                                        partFrames[part] = sprite.sheet.partData[offset] & 0xff;
                                    }
                                    // This records the length of the sheet's image array. The
                                    // restore can then rebuild an array of the same size, so that
                                    // every partFrames slot is in range.
                                    imageCount = sprite.sheet.images[0].length;

                                    for (int part = 0; part < partFrames.length; ++part) {
                                        if (sprite.sheet.images[0][partFrames[part]] != null) {
                                            frameImages[part] = Image.createImage(sprite.sheet.images[0][partFrames[part]],
                                                    0,
                                                    0,
                                                    sprite.sheet.images[0][partFrames[part]].getWidth(),
                                                    sprite.sheet.images[0][partFrames[part]].getHeight(),
                                                    0);
                                        }
                                    }
                                }

                                // Frame 86 goes under the sprite, which restarts at sequence 0
                                // with x and y in 8.8 fixed point.
                                animations[17].sheet.drawFrameAt(g, 86, 0, x, y, 0, 0, 0);
                                sprite.setSequence(0);

                                sprite.x = x << 8;
                                sprite.y = y << 8;
                                // The sprite is drawn with the player's palette, taken from
                                // villagers[0].flags[15].
                                sprite.sheet.setPalette(villagers[0].flags[15]);
                                sprite.paint(g);
                            }
                        }
                        break;
                    case 4:
                        if (Villager.currentText != null) {
                            // The current text shows, centred at x 88 and wrapped to 158 px,
                            // unless textFlags has bit 256 and lastPressed is 0, when string 913
                            // shows instead.
                            if ((Villager.textFlags & 256) != 256 || lastPressed != 0) {
                                text = Villager.wrapText(Villager.currentText, 158);
                            } else {
                                text = Villager.wrapText(SoundPlayer.getString(913), 158);
                            }

                            anchor = 17;
                            x = 88;
                        }
                        break;
                    default:
                        break;
                }
            } else if (behaviour == 48) {
                if (event == 5) {
                    wrapped = 1;
                    text = Villager.wrapText(SoundPlayer.getString(820), 168);
                }
            } else if (behaviour == 49) {
                if (event > 0) {
                    if (villagers[0].stats[0] == 0) {
                        // Event 1 maps to 822 or 925, and each later event maps to the next id.
                        // Which range is used depends on whether villagers[0].stats[0] is 0.
                        stringId = 822 + (event - 1);
                    } else {
                        stringId = 925 + (event - 1);
                    }
                } else {
                    stringId = 821;
                }
            } else if (behaviour == 50) {
                if (event == 1) {
                    // The preview sits 15 px above the element's position.
                    drawCursor(g, x, y - 15);
                }
            } else if (behaviour == 51) {
                if (event == 2) {
                    text = Villager.wrapText(SoundPlayer.getString(828), 168);
                }
            } else {
                switch (screenId) {
                    case 15:
                        wrapped = 0;
                        switch (event) {
                            case 1:
                                stringId = 862;
                                break;
                            case 2: {
                                // Weather is tested rain, snow, storm in that order; none of them
                                // gives frame 1.
                                int weatherFrame = 1;
                                if (WorldRenderer.isRainy()) {
                                    weatherFrame = 0;
                                } else if (WorldRenderer.isSnowy()) {
                                    weatherFrame = 3;
                                } else if (WorldRenderer.isStormy()) {
                                    weatherFrame = 2;
                                }
                                icons[5].drawFrameAt(g, weatherFrame, 0, x, y, 0, 0, 0);
                                break;
                            }
                            case 10:
                                break;
                            default: {
                                // Events 3 to 9 are places 0 to 6.
                                int location = event - 3;
                                int frame = 22;
                                int blinkFrame = 0;
                                int present = 0;
                                // This counts villagers among the first 39 whose location matches
                                // and whose eventFlags and stateTable are both 1. A count of 0
                                // gives frame 96 below unless a higher rule applies.
                                for (int i = 0; i < Villager.TOTAL_FLAGS; i++) {
                                    if (Villager.itemKinds[i] == location && Villager.eventFlags[i] == 1 && Villager.stateTable[i] == 1) {
                                        present++;
                                    }
                                }
                                // Frame priority: the cursor's place 23, then the marked place 24
                                // blinking 6 frames in 12, then a place with nothing open 96 from
                                // icons[1], else 22.
                                if (cursor == location) {
                                    frame = 23;
                                } else if (Villager.markedLocation == location) {
                                    blinkFrame = blinkTick % 12 < 6 ? 0 : 1;
                                    frame = 24;
                                } else if (present == 0) {
                                    frame = 96;
                                }
                                if (frame == 96) {
                                    icons[1].drawFrameAt(g, 96, 0, x, y, 0, 0, 0);
                                } else {
                                    icons[0].drawFrameAt(g, frame, blinkFrame, x, y, 0, 0, 0);
                                }
                                if (frame == 24) {
                                    icons[1].drawFrameAt(g, 88, blinkFrame, x, y, 0, 0, 0);
                                }
                                if (frame == 23) {
                                    int[] bounds = {0, 0, 0, 0};
                                    // measureFrame fills the box in 8.8 fixed point; the marker's
                                    // x is the box's middle and its y the box's top.
                                    icons[0].measureFrame(bounds, frame, 0, x << 8, y << 8, 0, 0, 0);
                                    SpriteNode marker = animations[2];
                                    marker.x = (bounds[0] + bounds[2]) / 2;
                                    marker.y = bounds[1];
                                    marker.paint(g);
                                    marker.advance();
                                    // The marker plays sequence 2 once, then stays on 3; drawMap
                                    // restarts 2 on every move.
                                    if (marker.sequence == 2 && marker.isFinished()) {
                                        marker.setSequence(3);
                                    }
                                }
                                // The current place gets frame 26 for 8 frames of every 12.
                                if (location == Villager.itemKinds[currentLevel] && animTime % 12L < 8L) {
                                    icons[0].drawFrameAt(g, 26, 0, x, y, 0, 0, 0);
                                }
                                // Frame 25 sits on place 2 once vars[0] reaches 30, and on place 0
                                // before that.
                                if ((WorldRenderer.vars[0] >= 30 ? 1 : 0) == 1 && location == 2
                                        || (WorldRenderer.vars[0] >= 30 ? 1 : 0) == 0 && location == 0) {
                                    icons[0].drawFrameAt(g, 25, 0, x, y, 0, 0, 0);
                                }
                                // vars[24] is used only when vars[25] is not -1. It is an index
                                // into Villager.itemKinds, so it must be 0..38.
                                if (WorldRenderer.vars[25] != -1) {
                                    byte target = WorldRenderer.vars[24];
                                    if (location == Villager.itemKinds[target]) {
                                        icons[1].drawFrameAt(g, 94, 0, x, y, 0, 0, 0);
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    case 16: {
                        Villager player = villagers[0];

                        switch (stage) {
                            case 24:
                                if (behaviour == 13) {
                                    switch (event) {
                                        case 12:
                                            stringId = 859;
                                            break;
                                        case 13:
                                            wrapped = 1;
                                            // villagers[4].stats[1] is used directly as a string id.
                                            text = SoundPlayer.getString(860) + " " + SoundPlayer.getString(villagers[4].stats[1]);
                                            break;
                                        case 14:
                                            wrapped = 1;
                                            Villager.wrapText(Villager.currentText, 176 - x * 2);
                                            anchor = 17;
                                            x = 82;
                                            text = Villager.wrapText(Villager.currentText, 156);
                                            break;
                                        case 15: {
                                            Image image = Villager.portraits[3];
                                            // The portrait is centred on x, y using a top-left
                                            // anchor (20).
                                            g.drawImage(image, x - image.getWidth() / 2, y - image.getHeight() / 2, 20);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 25:
                                if (behaviour == 15) {
                                    // villagers[0] is the player, so contextData[0] counts from the
                                    // first cell after it.
                                    Villager other = villagers[1 + contextData[0]];
                                    wrapped = 1;
                                    switch (event) {
                                        case 14:
                                            wrapped = 0;
                                            stringId = 856;
                                            break;
                                        case 15:
                                            stringId = other.stats[1];
                                            break;
                                        case 16:
                                            // String 857 when contextData 2, 3 and 4 add up to 3,
                                            // else 858.
                                            stringId = contextData[2] + contextData[3] + contextData[4] == 3 ? 857 : 858;
                                            break;
                                        case 17: {
                                            Image image = Villager.portraits[contextData[0]];
                                            g.drawImage(image, x - image.getWidth() / 2, y - image.getHeight() / 2, 20);
                                            break;
                                        }
                                        case 18:
                                            // Every second string from 806 belongs to one
                                            // portrait: contextData[0] 1 reads 808. It is wrapped
                                            // to 176 - 2x, the width between x and the same right
                                            // margin.
                                            text = Villager.wrapText(SoundPlayer.getString(806 + contextData[0] * 2), 176 - x * 2);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 26: {
                                // slot is the element's offset plus the scroll: with scroll 2,
                                // event 21 gives 23, minus 20 is 3, so shownStats[3].
                                int slot = event + contextData[0];
                                if (event >= 20 && event <= 23) {
                                    slot -= 20;
                                    // shownStats holds a stat index for each slot. The label id is
                                    // 180 plus that index.
                                    stringId = 180 + shownStats[slot];
                                    break;
                                }
                                if (event >= 24 && event <= 27) {
                                    slot -= 24;
                                    WorldRenderer.drawStatBars(g, shownStats[slot], x, y, 5);
                                    break;
                                }
                                if (event >= 33 && event <= 36) {
                                    slot -= 33;
                                    wrapped = 1;
                                    // The value is the player's stat at the index the slot holds.
                                    text = Integer.toString(player.stats[shownStats[slot]]);
                                    break;
                                }
                                switch (event) {
                                    case 19:
                                        text = playerName;
                                        break;
                                    case 28:
                                        icon = 84 + player.stats[0];
                                        break;
                                    case 29:
                                        icon = 79;
                                        break;
                                    case 30:
                                        icon = 92;
                                        break;
                                    case 31:
                                        icon = 62;
                                        break;
                                    case 32:
                                        icon = 95;
                                        break;
                                    case 37:
                                        wrapped = 1;
                                        // Stat 35, the money, formatted by WorldRenderer.
                                        text = WorldRenderer.formatMoney(player.stats[35]);
                                        break;
                                    case 38:
                                        stringId = 886;
                                        break;
                                    case 39:
                                        text = Integer.toString(player.stats[36]);
                                        break;
                                    case 40:
                                        text = Integer.toString(player.stats[37]);
                                        break;
                                    case 41:
                                        text = Integer.toString(player.stats[38]);
                                        break;
                                    case 42:
                                        // Frame 0 of the player's sheet in the player's palette.
                                        sprites[0].sheet.setPalette(player.flags[15]);
                                        sprites[0].sheet.drawFrameAt(g, 0, 0, x, y, 0, 0, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 27: {
                                // Layout 20 is the page heading; the rows come from layout 21.
                                if (behaviour == 20) {
                                    wrapped = 1;
                                    switch (event) {
                                        case 8:
                                            wrapped = 0;
                                            stringId = 802;
                                            break;
                                        case 9:
                                            stringId = 873;
                                            break;
                                        case 10:
                                            stringId = 803;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                // contextData[0] is the enrolled index drawStatus set just before
                                // painting this row.
                                Villager member = villagers[Villager.enrolledIds[contextData[0]]];
                                switch (event) {
                                    case 3:
                                        icon = 84 + member.stats[0];
                                        break;
                                    case 4:
                                        if (behaviour == 21) {
                                            wrapped = 1;
                                        }
                                        stringId = member.stats[1];
                                        break;
                                    case 5:
                                        Villager.drawMoodBar(g, member, x, y);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 17: {
                        Villager player = villagers[0];
                        // group is the body type: (7 + 2b - 7) / 2 = b.
                        int group = (7 + player.stats[0] * 2 - 7) / 2;
                        int selected = contextData[0];
                        int option = contextData[1];
                        if (behaviour == 33) {
                            switch (event) {
                                case 25:
                                    stringId = 814;
                                    break;
                                case 27:
                                    stringId = 180;
                                    break;
                                case 29:
                                    stringId = 181;
                                    break;
                                case 30:
                                    icon = 84 + player.stats[0];
                                    break;
                                case 31:
                                    text = playerName;
                                    break;
                                case 33:
                                    stringId = 884;
                                    break;
                                case 35:
                                    // Numbers show from 1: hair style and top plus 1, bottom plus
                                    // 2.
                                    text = "" + (player.stats[4] + 1);
                                    break;
                                case 36:
                                    text = "" + (player.stats[6] + 1);
                                    break;
                                case 37:
                                    text = "" + (player.stats[8] + 2);
                                    break;
                                case 38:
                                    // Swatches are 17 by 9: the hair colour from entry 2 of its
                                    // palette, top and bottom colours from entry 5.
                                    g.setColor(frameGroups[group][5].palettes[player.stats[5]][2]);
                                    g.fillRect(x, y, 17, 9);
                                    break;
                                case 39:
                                    g.setColor(frameGroups[group][2].palettes[player.stats[7]][5]);
                                    g.fillRect(x, y, 17, 9);
                                    break;
                                case 40:
                                    g.setColor(frameGroups[group][4].palettes[player.stats[9]][5]);
                                    g.fillRect(x, y, 17, 9);
                                    break;
                                case 42:
                                    stringId = 192;
                                    break;
                                case 43:
                                    g.setColor(palette[player.stats[12]]);
                                    g.fillRect(x, y, 17, 9);
                                    break;
                                default:
                                    break;
                            }
                        } else if ((behaviour == 34 && event == 1)
                                || (behaviour == 41 && event == 2)) {
                            SpriteNode spr = sprites[0];
                            spr.x = x << 8;
                            spr.y = y << 8;
                            spr.sheet.setPalette(player.flags[15]);
                            spr.paint(g);
                            spr.advance();
                            // Same sequence cycling as drawCursor, without its base frame.
                            if (spr.isFinished()) {
                                sequence[0]++;
                                sequence[0] %= (sequence.length - 1);
                                spr.setSequence(sequence[sequence[0] + 1]);
                            }
                        } else if (cursor == 0) {
                            wrapped = 1;
                            if (event == 2) {
                                stringId = 180;
                            } else if (event == 3) {
                                icon = 84 + player.stats[0];
                            }
                        } else if (cursor == 1 || cursor == 63) {
                            wrapped = 1;
                            if (event == 2) {
                                stringId = 181;
                            } else if (event == 3) {
                                text = playerName;
                            }
                        } else if (cursor == 2) {
                            wrapped = 1;
                            stringId = 884;
                        } else {
                            if (behaviour == 44) {
                                if (event == 5) {
                                    g.setColor(frameGroups[group][5].palettes[player.stats[5]][2]);
                                    g.fillRect(x, y, 17, 9);
                                } else if (event == 6) {
                                    g.setColor(frameGroups[group][2].palettes[player.stats[7]][5]);
                                    g.fillRect(x, y, 17, 9);
                                } else if (event == 7) {
                                    g.setColor(frameGroups[group][4].palettes[player.stats[9]][5]);
                                    g.fillRect(x, y, 17, 9);
                                }
                            } else if (behaviour == 45) {
                                if (event == 3) {
                                    g.setColor(palette[player.stats[12]]);
                                    g.fillRect(x, y, 17, 9);
                                } else if (event == 4) {
                                    wrapped = 1;
                                    stringId = 192;
                                }
                            }
                        }
                        break;
                    }
                    case 18: {
                        Villager player = villagers[0];
                        int group = (7 + player.stats[0] * 2 - 7) / 2;
                        SpriteNode listNode = animations[14];
                        int selected = contextData[1];

                        switch (stage) {
                            case 40:
                            case 41:
                            case 42:
                            case 56:
                            case 59:
                            case 60:
                            case 62:
                            case 63:
                            case 64: {
                                // firstColumn is 1 when contextData[2] is 0. It selects the first
                                // argument of getOwnedColour.
                                int firstColumn = contextData[2] == 0 ? 1 : 0;
                                // While contextData[0] is -1 the page's fixed elements draw; the
                                // list loops set it to the row being painted, which the row branch
                                // below handles, and put -1 back after.
                                if (contextData[0] == -1) {
                                    if (behaviour == 2) {
                                        switch (event) {
                                            case 10:
                                                // Nine rows a page: page 1, row 2 is index 11. The
                                                // chosen row uses sequence 11 and records its
                                                // position in [6] and [7].
                                                for (int row = 0; row < 9; row++) {
                                                    int seq = 9;
                                                    int index = row + contextData[3] * 9;
                                                    if (index == contextData[1]) {
                                                        seq = 11;
                                                        contextData[6] = x;
                                                        contextData[7] = y + row * 16;
                                                    }
                                                    // The wardrobe shows indexes 0 to maxIndex, its
                                                    // owned items plus row 0.
                                                    if (index <= maxIndex) {
                                                        SpriteNode node = animations[14];
                                                        node.setSequence(seq);
                                                        node.x = x << 8;
                                                        node.y = y + row * 16 << 8;
                                                        contextData[0] = row;
                                                        node.paint(g);
                                                    }
                                                }
                                                contextData[0] = -1;
                                                // At 2 frames since the row changed the preview
                                                // rebuilds: row 0 the worn look, row n item
                                                // ownedItems[n - 1] passed as slot plus 1.
                                                if (contextData[5] >= 2 && contextData[5] == 2) {
                                                    if (selected == 0) {
                                                        // Entry 0 has no element in ownedItems, so it maps
                                                        // to 0. Entry n maps to ownedItems[n - 1] + 1; for
                                                        // example, selected 3 gives ownedItems[2] + 1.
                                                        refreshPlayer(0);
                                                    } else {
                                                        refreshPlayer(ownedItems[selected - 1] + 1);
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (behaviour == 1) {
                                        switch (event) {
                                            case 12:
                                                for (int row = 0; row < 9; row++) {
                                                    int index = row + contextData[3] * 9;
                                                    int seq;
                                                    if (index == contextData[1]) {
                                                        seq = 11;
                                                        contextData[6] = x;
                                                        contextData[7] = y + row * 16;
                                                    } else {
                                                        seq = 10;
                                                    }
                                                    // Here the row count comes from villagers[0].flags[1].
                                                    // Rows with index flags[1] or higher stay hidden.
                                                    if (index <= villagers[0].flags[1] - 1) {
                                                        SpriteNode node = animations[14];
                                                        node.setSequence(seq);
                                                        node.x = x << 8;
                                                        node.y = y + row * 16 << 8;
                                                        contextData[0] = row;
                                                        node.paint(g);
                                                    }
                                                }
                                                contextData[0] = -1;
                                                break;
                                            case 13:
                                                // Hair preview: refreshPlayer takes the row as its
                                                // slot, so row n shows style n - 1.
                                                if (contextData[5] >= 2 && contextData[5] == 2) {
                                                    refreshPlayer(selected);
                                                }
                                                break;
                                            case 14:
                                                // The colour row draws only on page 63, with
                                                // contextData[0] 1 so its element reaches the row
                                                // branch.
                                                if (stage == 63) {
                                                    contextData[0] = 1;
                                                    SpriteNode node = animations[14];
                                                    node.setSequence(14);
                                                    node.x = x << 8;
                                                    node.y = y << 8;
                                                    node.paint(g);
                                                    contextData[0] = -1;
                                                }
                                                break;
                                            case 15:
                                                if (stage != 63) {
                                                    int shade = player.stats[5];
                                                    g.setColor(frameGroups[group][5].palettes[shade][2]);
                                                    g.fillRect(x, y, 17, 9);
                                                }
                                                break;
                                            case 16:
                                                wrapped = 1;
                                                stringId = 850;
                                                break;
                                            case 17:
                                                icon = 79;
                                                break;
                                            case 18:
                                                wrapped = 1;
                                                // The hair colour's price, the same 10 drawShop
                                                // charges.
                                                text = WorldRenderer.formatMoney(10);
                                                break;
                                            case 20:
                                                wrapped = 1;
                                                stringId = 170;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (behaviour == 0) {
                                        switch (event) {
                                            case 12:
                                                for (int row = 0; row < 9; row++) {
                                                    // Row 0 and owned items use sequence 10, the others
                                                    // 9, and the chosen row 11.
                                                    int seq = 9;
                                                    int index = row + contextData[3] * 9;
                                                    if (index == contextData[1]) {
                                                        seq = 11;
                                                        contextData[6] = x;
                                                        contextData[7] = y + row * 16;
                                                    } else if (index == 0 || firstColumn == 1 && Villager.getOwnedColour(index - 1, -1) != -1
                                                            || firstColumn == 0 && Villager.getOwnedColour(-1, index - 1) != -1) {
                                                        seq = 10;
                                                    }
                                                    // Only rows below the item count plus one draw.
                                                    if (index < contextData[4]) {
                                                        SpriteNode node = animations[14];
                                                        node.setSequence(seq);
                                                        node.x = x << 8;
                                                        node.y = y + row * 16 << 8;
                                                        contextData[0] = row;
                                                        node.paint(g);
                                                    }
                                                }
                                                contextData[0] = -1;
                                                break;
                                            case 13:
                                                if (contextData[5] >= 2 && contextData[5] == 2) {
                                                    refreshPlayer(selected);
                                                }
                                                break;
                                            case 14:
                                                if (stage == 42) {
                                                    contextData[0] = 1;
                                                    SpriteNode node = animations[14];
                                                    node.setSequence(14);
                                                    node.x = x << 8;
                                                    node.y = y << 8;
                                                    node.paint(g);
                                                    contextData[0] = -1;
                                                }
                                                break;
                                            case 15:
                                                if (stage != 42) {
                                                    int tile;
                                                    if (contextData[2] == 0) {
                                                        tile = Villager.getOwnedColour(selected - 1, -1);
                                                    } else {
                                                        tile = Villager.getOwnedColour(-1, selected - 1);
                                                    }
                                                    // When getOwnedColour returns -1, the colour falls back
                                                    // to the player's own stat: 7 for contextData[2] ==
                                                    // 0, and 9 otherwise.
                                                    if (tile == -1) {
                                                        if (contextData[2] == 0) {
                                                            tile = player.stats[7];
                                                        } else {
                                                            tile = player.stats[9];
                                                        }
                                                    }
                                                    // The swatch reads entry 5 of group 2's palette for
                                                    // either column.
                                                    g.setColor(frameGroups[group][2].palettes[tile & 0xff][5]);
                                                    g.fillRect(x, y, 17, 9);
                                                }
                                                break;
                                            case 16:
                                                wrapped = 1;
                                                stringId = 850;
                                                break;
                                            case 17:
                                                icon = 79;
                                                break;
                                            case 18:
                                                wrapped = 1;
                                                // Row 0 costs 0; other rows show costTable's price
                                                // for body, column and row.
                                                if (contextData[1] != 0) {
                                                    text = WorldRenderer.formatMoney(costTable[villagers[0].stats[0]][contextData[2]][contextData[1]]);
                                                    break;
                                                }
                                                text = WorldRenderer.formatMoney(0);
                                                break;
                                            case 19: {
                                                int choice = contextData[1];
                                                // String 851 marks an item already owned.
                                                if (choice > 0) {
                                                    int tile;
                                                    if (contextData[2] == 0) {
                                                        tile = Villager.getOwnedColour(choice - 1, -1);
                                                    } else {
                                                        tile = Villager.getOwnedColour(-1, choice - 1);
                                                    }
                                                    if (tile != -1) {
                                                        stringId = 851;
                                                    }
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (behaviour == 3) {
                                        if (event == 1) {
                                            drawCursor(g, x, y);
                                        }
                                        break;
                                    }
                                    if (behaviour != 4 && behaviour != 6) {
                                        break;
                                    }
                                    wrapped = 1;
                                    // Layouts 4 and 6 take strings 852 onward: event 1 is 852,
                                    // event 3 is 854.
                                    stringId = 852 + (event - 1);
                                    break;
                                }
                                // The colour row: the colour being picked on page 42 or the hair
                                // colour on 63.
                                if (behaviour == 14) {
                                    if (event == 3) {
                                        if (stage == 42) {
                                            g.setColor(frameGroups[group][2].palettes[contextData[10]][5]);
                                        } else if (stage == 63) {
                                            g.setColor(frameGroups[group][5].palettes[player.stats[5]][2]);
                                        }
                                        g.fillRect(x, y, 17, 9);
                                    }
                                    break;
                                }
                                // The row's index on the whole list: page 1, row 2 is 11.
                                int row = contextData[0];
                                int index = contextData[3] * 9 + row;
                                wrapped = 1;
                                // Wardrobe rows name the owned item index; row 0 is string 854.
                                if (stage == 59 || stage == 60) {
                                    if (index == 0) {
                                        stringId = 854;
                                    } else {
                                        text = SoundPlayer.getString(855) + " " + ownedItems[index - 1];
                                    }
                                    break;
                                }
                                if (stage != 62 && stage != 64 && stage != 63) {
                                    if (index == 0) {
                                        stringId = 854;
                                        break;
                                    }
                                    // Shop rows name item index - 1: row 11 shows 10.
                                    text = SoundPlayer.getString(855) + " " + (index - 1);
                                    break;
                                }
                                if (index == 0) {
                                    stringId = 854;
                                    break;
                                }
                                // Hair rows use string 184 with style index - 1.
                                text = SoundPlayer.getString(184) + " " + (index - 1);
                                break;
                            }
                            case 48:
                            case 49:
                                if (behaviour == 16) {
                                    switch (event) {
                                        case 6: {
                                            animations[17].sheet.drawFrameAt(g, 86, 0, x, y, 0, 0, 0);
                                            SpriteNode actor = WorldRenderer.propNodes[WorldRenderer.selectedIndex];
                                            actor.x = x << 8;
                                            actor.y = y << 8;
                                            // getBox is in 8.8 fixed point: the prop moves so its
                                            // box's left and top meet x and y, then left by half
                                            // its width and up by its height, putting its bottom
                                            // centre at x, y; 40 * 64 = 2560 then lowers it 10 px.
                                            int[] bounds = actor.getBox();
                                            actor.x -= bounds[0] - (x << 8);
                                            actor.y -= bounds[1] - (y << 8);
                                            actor.x -= (bounds[2] - bounds[0]) / 2;
                                            actor.y -= bounds[3] - bounds[1];
                                            actor.y += 40 * 64;
                                            actor.paint(g);
                                            break;
                                        }
                                        case 8:
                                            wrapped = 1;
                                            stringId = 850;
                                            break;
                                        case 9:
                                            icon = 79;
                                            break;
                                        case 10:
                                            wrapped = 1;
                                            text = WorldRenderer.formatMoney(contextData[19]);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                if (behaviour == 19) {
                                    switch (event) {
                                        case 3: {
                                            SpriteNode actor = WorldRenderer.propNodes[WorldRenderer.selectedIndex];
                                            int paletteIndex = actor.sheet.getPalette();
                                            // The swatch is entry 1 of the prop sheet's current
                                            // palette.
                                            g.setColor(actor.sheet.palettes[paletteIndex][1]);
                                            g.fillRect(x, y, 17, 9);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 53:
                            case 54: {
                                SpriteSheet sheet = WorldRenderer.spriteSets[0];
                                if (behaviour == 16) {
                                    switch (event) {
                                        case 6: {
                                            // Style s reads equipTable at s * 4 to s * 4 + 3: the
                                            // lower frame is tiled at four offsets in its palette,
                                            // then the upper frame and frame + 1 twice each in
                                            // theirs.
                                            int lowerFrame = equipTable[WorldRenderer.subChoice * 4 + 2] & 0xff;
                                            sheet.setPalette(equipTable[WorldRenderer.subChoice * 4 + 3] & 0xff);
                                            int[] offsets = {-16, 0, -16, 16, -32, 8, 0, 8};
                                            for (int i = 0; i < 4; i++) {
                                                sheet.drawAllParts(g, lowerFrame, x + offsets[i * 2 + 0],
                                                        y + offsets[i * 2 + 1], 0, 0, 0);
                                            }
                                            int upperFrame = equipTable[WorldRenderer.subChoice * 4 + 0] & 0xff;
                                            sheet.setPalette(equipTable[WorldRenderer.subChoice * 4 + 1] & 0xff);
                                            sheet.drawAllParts(g, upperFrame, x - 16, y - 8, 0, 0, 0);
                                            sheet.drawAllParts(g, upperFrame, x - 32, y - 8 + 8, 0, 0, 0);
                                            sheet.drawAllParts(g, upperFrame + 1, x, y - 8, 0, 0, 0);
                                            sheet.drawAllParts(g, upperFrame + 1, x + 16, y - 8 + 8, 0, 0, 0);
                                            break;
                                        }
                                        case 8:
                                            wrapped = 1;
                                            stringId = 850;
                                            break;
                                        case 9:
                                            icon = 79;
                                            break;
                                        case 10:
                                            wrapped = 1;
                                            text = WorldRenderer.formatMoney(contextData[16]);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                if (behaviour == 19) {
                                    switch (event) {
                                        case 3: {
                                            // Page 53 shows the palette of entry 1 and page 54
                                            // that of entry 3, each at colour 2.
                                            int column = 1;
                                            if (stage == 54) {
                                                column = 3;
                                            }
                                            g.setColor(sheet.palettes[equipTable[WorldRenderer.subChoice * 4 + column] & 0xff][2]);
                                            g.fillRect(x, y, 17, 9);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // Resolving the string id here means any stringId set above replaces a text value set in the
        // same branch.
        if (stringId >= 0) {
            text = SoundPlayer.getString(stringId);
        }

        // Text draws with the element's anchor and wrap flag; the font's scroll and the clip are
        // reset afterwards.
        if (text != null) {
            font.drawText(g, text, x, y, anchor, wrapped);
            font.resetScroll();
            g.setClip(0, 0, 176, 203);
        }

        // Icons come from icons[1] at the element's x, y.
        if (icon >= 0) {
            icons[1].drawFrameAt(g, icon, 0, x, y, 0, 0, 0);
        }
    }
}
