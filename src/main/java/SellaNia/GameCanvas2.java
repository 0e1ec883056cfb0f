/*
 * Runs a full-screen MIDP canvas as a frame-driven state machine: an intro animation, a title
 * prompt for sound, staged asset loading, a seven-page menu with detail pages, a progress
 * countdown that hands off to the MIDlet, and small popup menus. Its own thread calls repaint and
 * serviceRepaints no faster than once per frameDelay milliseconds. Each paint calls updateState,
 * which turns held key bits into pressed and released edges and dispatches on state to one
 * draw-and-input method; that method draws into the back buffer, which is then blitted. Packed
 * resources /d1 and /d2 are read through loadResource and readAsset, and strings through
 * parseOffsets and getText. Sounds are queued during paint in pendingAction and started by the
 * thread after the repaint returns.
 */
package SellaNia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class GameCanvas2 extends Canvas implements Runnable {

    public static String saveStoreName = "GMHSave";

    int timeoutMs = 60000;
    boolean exitRequested;
    Image menuImage = null;
    Image overlayImage = null;
    /**
     * In the exit prompt, true highlights the row of text 48, and confirming then ends the
     * application; false returns to returnState.
     */
    boolean quitSelected = false;
    /**
     * Highlighted row, 0 to 2, in the three-row popup menus; up and down wrap, so moving down from
     * 2 gives 0.
     */
    int selection = 0;
    /**
     * Set once a screen has drawn its static part; screens redraw that part only while it is
     * false. updateState clears it before states 3, 7 and 9 on every frame, and hideNotify clears
     * it when the canvas is hidden.
     */
    boolean screenEntered = false;
    /**
     * When true, the info screen skips straight to the list page of the main menu.
     */
    boolean loaded = false;
    /**
     * Picks the blink timing of the after-game prompt box: true shows it on frame 0 of a 0 to 1
     * cycle, false on frames 0 to 5 of a 0 to 10 cycle.
     */
    boolean showHint = true;
    GameCanvas2 instance;
    /**
     * Set when the canvas is hidden; refresh makes the canvas current again before repainting.
     */
    boolean surfaceLost;
    /**
     * Ends the run loop; the thread then closes the player and may exit the MIDlet.
     */
    boolean finished = false;
    /**
     * Graphics of the MIDlet's splash image; every draw method paints here, not on the Graphics
     * passed to paint.
     */
    Graphics canvas;
    /**
     * Image blitted to the screen at the end of each paint; null until initAssets runs.
     */
    Image backBuffer;
    long lastLoopTime = System.currentTimeMillis();
    cMIDlet midlet;
    /**
     * Screen number dispatched by updateState, starting with 1 for the intro animation.
     */
    int state = 1;
    Random random = new Random();
    /**
     * Shared per-screen counter: a first-frame flag in the intro, the loading step, the countdown
     * bar position and, on menu screens, a blink cycle that wraps from 10 back to 0.
     */
    int frame = 0;
    ImageSheet titleSprite = null;
    ImageSheet font = null;
    ImageSheet loadingSprite = null;
    ImageSheet menuSprite = null;
    ImageSheet iconSprite = null;
    ImageSheet modeSprite;
    Layer leftArrow = null;
    Layer leftArrowHi = null;
    Layer rightArrow = null;
    Layer rightArrowHi = null;
    Player player = null;
    /**
     * WAV data from entries 2 to 4 of /d2; playActionSound plays index action minus one after
     * rewinding it.
     */
    ByteArrayInputStream soundStreams[] = new ByteArrayInputStream[3];
    /**
     * Key code replayed as a release after every paint; starts at 7.
     */
    int lastKey = 7;
    // State to go back to when the exit prompt is cancelled
    int returnState;
    int drawStage = 1;
    boolean paused = false;
    long startTime = System.currentTimeMillis();
    boolean leftHighlight = false;
    boolean rightHighlight = false;
    boolean exitOnFinish = false;
    public static long savedTime = 0L;
    /**
     * Row icons loaded from /i1.png to /i5.png for the list page; a failed load leaves that slot
     * null.
     */
    public static Image[] iconImages = new Image[5];
    /**
     * Highlighted row, 0 to 4, on the list page (menu page 6).
     */
    public static int selectedIndex = 0;
    /**
     * When set, the next showNotify locks input for 2 frames instead of 10 and then clears it.
     */
    public static boolean wasPaused = false;
    // Minimum duration of one frame in milliseconds
    public static long frameDelay = 60L;
    boolean paintStarted = false;
    /**
     * Starts at -1 so the first stepIntro call counts tick 0.
     */
    int introTick = -1;
    /**
     * One colour per particle column; drawParticles indexes it by column, so it covers the largest
     * count of 8.
     */
    int[] particlePalette = {0x333300, 0x663300, 0xCC6600, 0xFF6633, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
    /**
     * Pairs of left and right insets, 2 per row, 20 rows per column, 8 columns: 320 values filled
     * by initParticles.
     */
    int[] fxCache = new int[8 * 20 * 2];
    String resourceName;
    /**
     * Number of offsets in the loaded resource; usable entries run from 0 to entryCount - 2, since
     * each entry ends where the next offset begins.
     */
    int entryCount;
    /**
     * Index of the next unread entry when the resource is streamed rather than preloaded.
     */
    int nextEntry;
    /**
     * Entry positions, measured so that entry 0 begins right after the offset table.
     */
    int[] entryOffsets;
    /**
     * Entry bytes when preloaded, else null; a zero-size entry keeps a null slot.
     */
    byte[][] entryData;
    /**
     * Open stream in streaming mode; closed and nulled once a preload finishes.
     */
    InputStream resourceStream;
    /**
     * Bytes of the zero-terminated string table.
     */
    private byte[] textData;
    /**
     * End position of each string, one past its terminator, which is also where the next string
     * begins.
     */
    private short[] textOffsets;
    /**
     * Key bits seen by the previous updateState, used to find edges.
     */
    int previousKeys;
    /**
     * Bits that became held since the previous frame; the screens read only this.
     */
    int pressedKeys;
    /**
     * Bits that stopped being held since the previous frame.
     */
    int releasedKeys;
    /**
     * Bits currently down, as set by keyPressed, keyRepeated and keyReleased; a press replaces the
     * value, so it holds one key at a time.
     */
    int heldKeys;
    /**
     * Collects release bits for keys that updateState had not yet seen held.
     */
    int releaseFlags;
    /**
     * While above zero, keyPressed and keyRepeated ignore keys; paint counts it down once per
     * frame.
     */
    int inputLockFrames;
    /**
     * Menu page 0 to 6: pages 0 to 4 each show a sprite page, 5 a link page, 6 a list of five
     * rows.
     */
    int menuPage = 0;
    /**
     * Forces the next drawMenu to repaint the whole screen instead of only the arrow band.
     */
    boolean needsRedraw = true;
    int tickCount;
    /**
     * Milliseconds summed by the run loop; drawTitle resets it when leaving the title.
     */
    int elapsedTime;
    /**
     * Frames left before the menu turns one page back or forward; a value of 1 turns the page on
     * the next drawMenu(true).
     */
    int prevPageTicks;
    int nextPageTicks;
    /**
     * Per-row scroll state for list rows wider than 92 pixels: whether a row has reached its end,
     * its horizontal offset, its text width and frames of pause.
     */
    public static boolean[] scrollAtEnd = new boolean[5];
    public static int[] scrollOffset = new int[5];
    public static int[] textWidths = new int[5];
    public static int[] scrollPause = new int[5];
    /**
     * Direction and position, 0 to 5, of the bobbing arrows.
     */
    public static boolean sliderDirection = true;
    public static int sliderPos = 0;
    int[] itemWidths = {155, 155, 160, 160, 150};
    /**
     * When true, drawBackground keeps the caller's clip, so only the arrow band gets repainted.
     */
    public static boolean skipClear = false;
    /**
     * Gradient colours: gradientFrom at the top and bottom edges, gradientTo at the middle row.
     */
    public static int gradientFrom = 0;
    public static int gradientTo = 0xFF6300;
    /**
     * Action number of the sound now playing, or -1.
     */
    int playingSound = -1;
    /**
     * Action whose sound the run loop plays after the current repaint, or -1.
     */
    public static int pendingAction = -1;
    int menuHeight = 54;
    /**
     * Top of the popup panel: (220 - 54) >> 1 = 83, since subtraction binds tighter than the
     * shift; the panel spans rows 83 to 137.
     */
    int menuTop = 220 - menuHeight >> 1;
    /**
     * Frames spent on the countdown screen; the bar starts moving after 70.
     */
    public static int countdownTicks = 0;
    /**
     * Link chosen by openUrl, or an empty string when the application property is absent; rawUrl
     * keeps the value as read.
     */
    public static String urlText = "";
    public static String rawUrl;

    GameCanvas2(cMIDlet midlet) {
        super();
        setFullScreenMode(true);

        this.midlet = midlet;
        instance = this;
        canvas = midlet.getSplashGraphics();
        Display.getDisplay(midlet).setCurrent(this);
        // The thread starts before initAssets, so the first paints can run while backBuffer is
        // still null; paint skips the blit then, and stepIntro draws the title only once
        // titleSprite exists.
        new Thread(this).start();

        initAssets();

        // The scroll arrays are static, so each new canvas resets them; a pause of 5 makes every
        // row wait before it starts scrolling.
        for (int i = 0; i < 5; i++) {
            scrollAtEnd[i] = false;
            scrollOffset[i] = 0;
            scrollPause[i] = 5;
        }
    }

    /**
     * Re-shows the canvas if it was hidden, then repaints and waits until paint has run.
     */
    public final void refresh() {

        if (surfaceLost) {
            surfaceLost = false;
            Display.getDisplay(midlet).setCurrent(this);
        }

        repaint();
        serviceRepaints();

    }

    /**
     * When hidden, keys are dropped and input is locked for 10 frames, except on the after-game
     * screen. The main menu turns into its popup (10) and the detail page into its popup (12), so
     * the user comes back to a menu; screenEntered is cleared so static parts are redrawn.
     */
    protected final void hideNotify() {

        clearKeys();
        if (state != 3) lockInput(10);
        selection = 0;
        if (state == 2) {
            state = 10;
            quitSelected = false;
            selection = 0;
        } else if (state == 7) {
            state = 12;
            selection = 0;
        } else if (state == 10) {
            quitSelected = false;
        } else if (state == 12) {
            selection = 0;
        } else if (state == 14) {
            quitSelected = false;
        }
        surfaceLost = true;
        screenEntered = false;
    }

    /**
     * A return after a pause locks input for only 2 frames, otherwise 10; the after-game screen is
     * never locked.
     */
    protected final void showNotify() {

        clearKeys();
        surfaceLost = false;

        if (wasPaused) {
            if (state != 3) lockInput(2);
            wasPaused = false;
        } else {
            if (state != 3) lockInput(10);
        }

    }

    public final void markDisplayLost() {
        surfaceLost = true;
    }

    /**
     * Stops any sound and ends the run loop; the loop calls this again after closing the player,
     * when stopPlayer returns at once.
     */
    public final void requestExit() {
        stopPlayer(playingSound);
        finished = true;

    }

    /**
     * Preloads every entry of /d1 and keeps it loaded, because initSprites later reads entries 1
     * to 6 from it and only then releases it; entry 0 becomes the title sheet.
     */
    private void initAssets() {

        // Draw the splash on the MIDlet's shared back buffer while loading
        backBuffer = midlet.getSplashImage();
        canvas = midlet.getSplashGraphics();

        loadResource("/d1", true);

        if (titleSprite == null) {
            titleSprite = new ImageSheet();
            titleSprite.load(readAsset(0, false), 0);

        }

    }

    /**
     * Must run while /d1 is the loaded resource. Entry 3 is the string table and entry 4 its
     * offsets; readAsset is called without copying, so textData shares entry 3's array and
     * releasing the slots only drops the table's references. Entries 1 and 2 build the font, 5 the
     * icon sheet and 6 the mode sheet, and the resource is released at the end.
     */
    private void initSprites() {
        // Text table and its offsets
        parseOffsets(readAsset(3, false), readAsset(4, false));
        releaseEntry(3);
        releaseEntry(4);

        //Font
        if (font == null) {

            font = new ImageSheet();
            font.glyphData = readAsset(1, false);
            font.load(readAsset(2, false), 0);
            font.setSpacing(6);

            // Widths of texts 9 to 13, the list page rows; drawMenu scrolls any row wider than 92
            // pixels.
            for (int i = 0; i < 5; i++) textWidths[i] = font.stringWidth(getText(9 + i));

        }

        if (iconSprite == null) {
            iconSprite = new ImageSheet();
            iconSprite.load(readAsset(5, false), 0);

        }

        if (modeSprite == null) {
            modeSprite = new ImageSheet();
            modeSprite.load(readAsset(6, false), 0);

        }
        releaseActiveResources();

    }

    /**
     * Drops the sprite sheets and arrow layers before the countdown; font is kept because
     * drawProgress still draws text with it.
     */
    private final void releaseSprites() {

        titleSprite = null;
        loadingSprite = null;
        leftArrow = null;
        rightArrow = null;
        leftArrowHi = null;
        rightArrowHi = null;
        menuSprite = null;
        iconSprite = null;
        modeSprite = null;
        System.gc();

    }

    /**
     * Each frame, paint runs synchronously through serviceRepaints, then a queued sound is played
     * outside paint, then the thread sleeps 10 ms and yields until frameDelay has passed since the
     * frame began. With frameDelay at 60 that gives at most about 16 frames a second.
     */
    public final void run() {
        try {
            while (!finished) {
                long frameStart = System.currentTimeMillis();

                repaint();
                serviceRepaints();

                // Process pending actions after repaint completes
                if (pendingAction != -1) {
                    playActionSound(pendingAction);
                    pendingAction = -1;
                }

                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
                // elapsedTime accumulates wall time in milliseconds, with lastLoopTime holding the
                // previous timestamp.
                elapsedTime = (int) (elapsedTime + (System.currentTimeMillis() - lastLoopTime));
                lastLoopTime = System.currentTimeMillis();

                // Wait until next frame
                while ((System.currentTimeMillis() > frameStart) && (System.currentTimeMillis() - frameStart < frameDelay)) {
                    Thread.yield();
                }
            }
            // After the loop ends, the player is stopped and closed, and the thread waits until it
            // reports CLOSED before the MIDlet may exit.
            try {
                if (player != null) {
                    try {
                        if (player.getState() == Player.STARTED) player.stop();
                        player.close();
                        while (player.getState() != Player.CLOSED) Thread.yield();
                    } catch (Exception e) {
                    }
                }
                playingSound = -1;
                player = null;
            } catch (Exception e) {
            }
            requestExit();
            // exitOnFinish is set only by the exit choices on the after-game screen and in the
            // exit prompt.
            if (exitOnFinish)
                midlet.exitApp();
        } catch (Exception e) {
        }
    }

    /**
     * Runs the current screen's logic into the back buffer, then blits it; an exception from a
     * screen is swallowed so the blit and key bookkeeping still happen.
     */
    public final void paint(Graphics graphics) {
        paintStarted = true;

        try {
            updateState();
        } catch (Exception e) {
        }

        if (backBuffer != null && graphics != null) {
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Replays a release of the last released key. A tap pressed and released between two
        // frames left its bit held, because keyReleased only clears bits updateState has seen;
        // this call clears it one frame after updateState has counted it as pressed.
        keyReleased(lastKey);
        System.gc();

        paintStarted = false;
        // The input lock counts down one per painted frame.
        if (inputLockFrames > 0) inputLockFrames--;
    }

    public final void updateState() {
        // Edges come from the held bits: with previous 0x20 and held 0x4020, pressed is 0x4000 and
        // released is 0.
        pressedKeys = ~previousKeys & heldKeys;
        releasedKeys = previousKeys & ~heldKeys;
        previousKeys = heldKeys;

        if (font != null) font.setSpacing(6);
        // States 4 and 5 are transient: 4 moves to 7 on the next frame and 5 runs one loading step
        // per frame. A state with no case draws nothing.
        switch (state) {
            case 0:
                this.drawTitle();
                break;
            case 1:
                if (this.stepIntro()) {
                    state = 0;
                    this.frame = 0;
                }
                break;
            case 2:
                this.handleMainMenu();
                break;
            case 3:
                showHint = true;
                this.screenEntered = false;
                this.drawAfterGameScreen();
                break;
            case 4:
                this.openDetailPage();
                break;
            case 5:
                this.loadAssets();
                break;
            case 7:
                this.screenEntered = false;
                this.drawDetailPage();
                break;
            case 8:
                this.drawCountdown();
                break;
            case 9:
                this.screenEntered = false;
                this.drawInfoScreen();
                break;
            case 10:
                this.drawCarouselMenu();
                break;
            case 11:
                this.drawAfterGameMenu();
                break;
            case 12:
                this.drawDetailMenu();
                break;
            case 13:
                this.drawAboutScreen();
                break;
            case 14:
                this.drawExitMenu();
                break;
            default:
                break;
        }

    }

    /**
     * Each row's inset is a random 0 to 49, plus 20 per column, plus the square of the row's
     * distance from row 10. For column 0, row 10 gets 0 to 49 and row 0 gets 100 to 149, so bands
     * are widest in the middle rows and each later column is narrower.
     */
    private void initParticles() {
        int index = 0;
        int particleCore = 10;
        for (int column = 0; column < 8; column++) {
            for (int row = 0; row < 20; row++) {
                int x = row - particleCore;

                if (x < 0) x = -x;
                x *= x;
                fxCache[index++] = (Math.abs(random.nextInt() % 50) + column * 20 + x);
                fxCache[index++] = (Math.abs(random.nextInt() % 50) + column * 20 + x);
            }
        }
    }

    /**
     * Draws the first count columns as horizontal lines on rows 110 to 129, later columns over
     * earlier ones. Each shift step widens both ends by 10 pixels; a row is skipped once its ends
     * meet or cross, so large insets with small shifts draw nothing.
     */
    private void drawParticles(int count, int shift) {
        int index = 0;
        int midY = 90 + 20;
        for (int column = 0; column < count; column++) {
            canvas.setColor(particlePalette[column]);
            for (int row = 0; row < 20; row++) {
                int x1 = fxCache[index++] - (shift * 10);
                int x2 = ((176) - fxCache[index++]) + (shift * 10);

                if (x1 < x2) canvas.drawLine(x1, midY + row, x2, midY + row);
            }
        }
    }

    /**
     * Returns true when the intro is over. Tick 0 clears the screen, tick 10 clears it again and
     * seeds the particles, ticks 11 to 14 draw 2, 4, 6 and 8 columns with shifts 14, 10, 6 and 2,
     * ticks 15 to 18 draw 2 to 8 columns with shift equal to the count, tick 19 draws the title,
     * tick 32 loads the sprites and tick 133 ends it.
     */
    private boolean stepIntro() {

        int skip = 10;

        introTick++;

        if ((introTick == skip) || (frame == 0)) {
            canvas.setColor(0);
            canvas.fillRect(0, 0, 176, 220);
            frame++;
        }

        if (introTick == skip) {
            initParticles();
        }

        // Ticks 11 to 19 wipe the band at rows 90 to 159 before drawing, so each particle frame
        // replaces the last.
        if (introTick >= (skip + 1) && introTick <= (skip + 9)) {
            canvas.setColor(0);
            canvas.fillRect(0, 90, 176, 70);

        }

        if (introTick >= (skip + 1) && introTick <= (skip + 4)) {
            int r = (introTick - skip) * 2;
            drawParticles(r, (2 * ((skip - 1) - r)));
        }

        if (introTick >= (skip + 5) && introTick <= (skip + 8)) {
            int r = (introTick - (skip + 4)) * 2;
            drawParticles(r, r);
        }

        if (introTick == (skip + 9) && titleSprite != null) {
            titleSprite.drawFrame(canvas, 0, (176 / 2), (220 / 2), 0, 0, 0);
        }

        if (introTick == ((skip + 22))) {
            initSprites();
        }

        if (introTick == (skip + 123)) {

            return true;
        }

        return false;

    }

    // Reads the entry offset table of a packed resource, optionally loading all entries into memory
    private final void loadResource(String name, boolean preload) {
        releaseActiveResources();
        resourceName = name;
        try {
            // Layout: a 2-byte little-endian entry count, then that many 4-byte little-endian
            // offsets, then the entry bytes in order. A missing resource throws inside the try and
            // leaves entryCount at 0 after the release above.
            resourceStream = "a".getClass().getResourceAsStream(name);
            entryCount = resourceStream.read() & 0xff;
            entryCount += ((resourceStream.read() & 0xff) << 8);
            entryOffsets = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = resourceStream.read() & 0xff;
                entryOffsets[i] += ((resourceStream.read() & 0xff) << 8);
                entryOffsets[i] += ((resourceStream.read() & 0xff) << 16);
                entryOffsets[i] += ((resourceStream.read() & 0xff) << 24);
            }
            if (preload) {
                entryData = new byte[entryCount][];
                // Preloading reads entries back to back straight after the table, so entry i is
                // offsets[i+1] - offsets[i] bytes; the last offset only marks the end.
                for (int i = 0; i < (entryCount - 1); i++) {
                    int size = entryOffsets[i + 1] - entryOffsets[i];
                    if (size > 0) {
                        entryData[i] = new byte[size];
                        new DataInputStream(resourceStream).readFully(entryData[i]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else {
                // Streaming keeps the stream open, positioned at entry 0, for readAsset.
                nextEntry = 0;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Closes any open stream and forgets the table; later readAsset calls return null until
     * another loadResource.
     */
    final void releaseActiveResources() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {
            }
        }
        resourceName = null;
        entryOffsets = null;
        entryData = null;
        entryCount = 0;
        System.gc();
    }

    /**
     * Drops one preloaded entry; out-of-range indices and streaming mode are ignored.
     */
    private final void releaseEntry(int index) {
        if ((index < 0) || (index >= (entryCount - 1)) || (entryData == null)) return;
        entryData[index] = null;
    }

    /**
     * Returns null for an index outside 0 to entryCount - 2 or for an empty entry. Preloaded
     * entries come back shared unless copy is true.
     */
    private final byte[] readAsset(int index, boolean copy) {
        if ((index < 0) || (index >= (entryCount - 1))) return null;
        int length = entryOffsets[index + 1] - entryOffsets[index];
        if (length == 0) return null;
        if (entryData != null) {
            if (copy) {
                byte bytes[] = new byte[length];
                System.arraycopy(entryData[index], 0, bytes, 0, length);
                return bytes;
            } else {
                return entryData[index];
            }
        } else {
            // Streaming mode: entries can only be read in ascending order
            byte bytes[] = null;
            try {
                if (index < nextEntry) return null;
                // Skips from the current position to the wanted entry. With offsets {0, 100, 250}
                // and nextEntry 0, asking for entry 1 skips 100 bytes, reads 150 and sets
                // nextEntry to 2; asking for entry 0 afterwards returns null.
                int gap = entryOffsets[index] - entryOffsets[nextEntry];
                if (gap > 0) new DataInputStream(resourceStream).skipBytes(gap);
                bytes = new byte[length];
                new DataInputStream(resourceStream).readFully(bytes);
                nextEntry = index + 1;
            } catch (Exception e) {
            }
            System.gc();
            return bytes;
        }
    }

    // Builds the string end offsets either from a given table or from the zero terminators in the text
    private final void parseOffsets(byte[] text, byte[] offsets) {
        textData = text;
        if (offsets != null) {
            // The table form is a 2-byte little-endian count followed by that many 2-byte
            // little-endian end positions.
            int length = (offsets[0] & 0xff) | ((offsets[1] & 0xff) << 8);
            textOffsets = new short[length];
            int pos = 2;
            for (int i = 0; i < length; i++) {
                textOffsets[i] = (short) ((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));
            }
        } else {
            // Without a table, each zero byte ends a string: the bytes A, B, zero, C, zero give
            // end positions {3, 5}.
            int count = 0;
            for (int i = 0; i < textData.length; i++) {
                if (textData[i] == 0) count++;
            }
            textOffsets = new short[count];
            int pos = 0;
            for (int i = 0; i < textData.length; i++) {
                if (textData[i] == 0) textOffsets[pos++] = (short) (i + 1);
            }
        }
    }

    /**
     * Returns the bytes between the previous string's end and this one's, minus the terminator:
     * with ends {3, 5}, index 1 starts at 3 and has length 5 - 3 - 1 = 1. Offsets are read as
     * unsigned 16-bit values, out-of-range indices give an empty string, and bytes are decoded
     * with the platform's default encoding.
     */
    private final String getText(int index) {
        if ((index < 0) || (index >= textOffsets.length)) return "";
        int start = index == 0 ? 0 : textOffsets[index - 1] & 0xffff;
        int length = (textOffsets[index] & 0xffff) - start - 1;
        if (length == 0) return "";
        return new String(textData, start, length);
    }

    private final void lockInput(int duration) {

        // Ignores key presses for the given number of frames
        inputLockFrames = duration;
        // Held and edge bits are dropped too, so a key down at the moment of locking never reports
        // as pressed; a duration of 0 just clears them.
        previousKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;

    }


    /**
     * A press replaces all held bits with this key's bit, so only the latest key counts as held.
     */
    protected final void keyPressed(int keyCode) {
        if (inputLockFrames > 0) return;
        heldKeys = keyToMask(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        if (inputLockFrames > 0) return;
        heldKeys = keyToMask(keyCode);
    }

    /**
     * A key updateState has already seen is released at once; a key pressed and released between
     * frames keeps its held bit so the press still registers, and the release is noted in
     * releaseFlags.
     */
    protected final void keyReleased(int keyCode) {
        int event = keyToMask(keyCode);
        lastKey = keyCode;
        if ((previousKeys & event) != 0) {
            heldKeys &= ~event;
        } else {
            releaseFlags |= event;
        }
    }

    // Maps direction, soft key and digit key codes to bit masks
    private int keyToMask(int keyCode) {

        // Negative and positive codes map alike. Codes 1 to 7 give 0x400, 0x800, 0x1000, 0x2000,
        // 0x4000, 0x10000 and 0x8000; digit codes 48 to 57 give bits 0 to 9, so 0x4020 means code
        // 5 or 53.
        switch (Math.abs(keyCode)) {
            case 1:
                return 1024;
            case 2:
                return 2048;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 16384;
            case 6:
                return 65536;
            case 7:
                return 32768;
            case 23:
                return 131072;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;

        }

    }

    /**
     * Unlike lockInput, this also clears releasedKeys and leaves the frame lock alone.
     */
    private void clearKeys() {
        previousKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Draws the menu for menuPage. Page turns are delayed by prevPageTicks and nextPageTicks, wrap
     * over 7 pages, and entering page 6 resets its highlighted row.
     */
    private void drawMenu(boolean updateAnim) {
        if (updateAnim) {
            // Switch page once the arrow highlight delay has run out
            if (prevPageTicks > 0) {
                prevPageTicks--;
                if (prevPageTicks == 0) {
                    menuPage--;
                    if (menuPage < 0) menuPage = 6;
                    if (menuPage == 6) selectedIndex = 0;
                    needsRedraw = true;
                }
            }
            if (nextPageTicks > 0) {
                nextPageTicks--;
                if (nextPageTicks == 0) {
                    menuPage++;
                    if (menuPage >= 7) menuPage = 0;
                    if (menuPage == 6) selectedIndex = 0;
                    needsRedraw = true;
                }
            }
        }

        // Arrow bobbing
        if (sliderDirection) sliderPos++;
        else sliderPos--;
        // The arrows move one pixel per frame from 0 to 5 and back, so a full bob takes 10 frames.
        if (sliderPos == 5) sliderDirection = false;
        if (sliderPos == 0) sliderDirection = true;
        leftArrow.setPosition(sliderPos, 110);
        rightArrow.setPosition(176 - sliderPos, 110);
        leftArrowHi.setPosition(sliderPos, 110);
        rightArrowHi.setPosition(176 - sliderPos, 110);

        // Only redraw the arrow band unless a full redraw is needed
        if (!needsRedraw) {
            // The band is 27 pixels tall, starting 13 above the arrow row read as y >> 8.
            int bandTop = (leftArrow.y >> 8) - 13;
            canvas.setClip(0, bandTop, 176, 27);
            canvas.clipRect(0, bandTop, 176, 27);
            skipClear = true;
            drawBackground();
            skipClear = false;
        }

        // Pages 5 and 6 repaint the whole background every frame, since drawBackground resets the
        // clip when skipClear is false.
        if (menuPage >= 5) {
            drawBackground();
            font.setStyle(0);
        }
        canvas.setClip(0, 0, 176, 220);
        canvas.clipRect(0, 0, 176, 220);

        if (needsRedraw) drawBackground();

        // On a full redraw, pages 0 to 4 draw sprite frame 2 × page and icon frame page + 1;
        // otherwise only frame 2 × page + 1 is drawn over the band.
        if (menuPage < 5) {
            if (needsRedraw) {
                menuSprite.drawFrame(canvas, menuPage << 1, 88, 110, 0, 0, 0);
                iconSprite.drawFrame(canvas, menuPage + 1, 88, 111, 0, 0, 0);
            } else {
                menuSprite.drawFrame(canvas, (menuPage << 1) + 1, 88, 110, 0, 0, 0);
            }
        }

        if (menuPage == 6) {
            for (int i = 0; i < 5; i++) {
                canvas.drawImage(iconImages[i], 34, 110 + i * 20 - 12, Graphics.TOP | Graphics.LEFT);
                if (textWidths[i] > 92) {
                    // Scroll text that does not fit the row
                    canvas.setClip(54, 110 + i * 20 - 8, 90, 17);
                    font.drawText(canvas, getText(9 + i), 54 + scrollOffset[i], 110 + i * 20 - 8, Graphics.TOP | Graphics.LEFT);
                    // The selected row scrolls one step every third frame: it moves left one pixel
                    // while the offset is at least 92 - width - 2, then pauses 5 steps, jumps back
                    // to 0 and pauses 5 more. A 120-pixel row stops at -31 before jumping back.
                    if (frame % 3 == 0 && i == selectedIndex) {
                        if (scrollPause[i] > 0) {
                            scrollPause[i]--;
                            if (scrollPause[i] == 0 && scrollAtEnd[i]) {
                                scrollOffset[i] = 0;
                                scrollAtEnd[i] = !scrollAtEnd[i];
                                scrollPause[i] = 5;
                            }
                        } else if (scrollOffset[i] >= 92 - textWidths[i] - 2) {
                            scrollOffset[i]--;
                        } else {
                            scrollPause[i] = 5;
                            scrollAtEnd[i] = !scrollAtEnd[i];
                        }
                    }
                    // The full clip is restored before the next row.
                    canvas.setClip(0, 0, 176, 220);
                    canvas.clipRect(0, 0, 176, 220);
                } else {
                    font.drawText(canvas, getText(9 + i), 54, 110 + i * 20 - 8, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Two offset rectangles give the selected row a 2-pixel frame.
            canvas.setColor(0xFFFFFF);
            canvas.drawRect(32, 110 + selectedIndex * 20 - 14, 112, 17);
            canvas.drawRect(33, 110 + selectedIndex * 20 - 13, 112, 17);
        }

        // Arrows
        if (leftHighlight) {
            leftArrowHi.paint(canvas);
            // A highlighted arrow shows for a single frame.
            leftHighlight = false;
        } else leftArrow.paint(canvas);
        if (rightHighlight) {
            rightArrowHi.paint(canvas);
            rightHighlight = false;
        } else rightArrow.paint(canvas);

        if (menuPage >= 5) {
            font.setStyle(0);
        } else {
            font.setStyle(0);
        }
        // Pages 0 to 4 are captioned with texts 23 to 27; page 5 shows icon frame 0 and text 28;
        // page 6 the title sprite and text 7.
        switch (menuPage) {
            case 0:
                font.drawText(canvas, getText(23), 88, 190, Graphics.HCENTER);
                break;
            case 1:
                font.drawText(canvas, getText(24), 88, 190, Graphics.HCENTER);
                break;
            case 2:
                font.drawText(canvas, getText(25), 88, 190, Graphics.HCENTER);
                break;
            case 3:
                font.drawText(canvas, getText(26), 88, 190, Graphics.HCENTER);
                break;
            case 4:
                font.drawText(canvas, getText(27), 88, 190, Graphics.HCENTER);
                break;
            case 5:
                iconSprite.drawFrame(canvas, 0, 88, 80, 0, 0, 0);
                font.drawText(canvas, getText(28), 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 6:
                titleSprite.drawFrame(canvas, 0, 88, 40, 0, 0, 0);
                font.drawText(canvas, getText(7), 88, 75, Graphics.HCENTER | Graphics.VCENTER);
                break;
            default:
                break;
        }

        needsRedraw = false;
    }

    /**
     * Handles main menu input, then draws the frame and its overlays. On the list page, code 1 or
     * digit 2 and code 2 or digit 8 move the row, resetting the scroll of the row being left; on
     * other pages those keys fall through to the page-turn tests, whose masks 0x1414 and 0x2940
     * also include codes 3 and 4 and digits 4 and 6.
     */
    private void handleMainMenu() {
        if (((pressedKeys & 0x400) != 0 || (pressedKeys & 4) != 0) && menuPage == 6) {
            scrollOffset[selectedIndex] = 0;
            scrollPause[selectedIndex] = 5;

            selectedIndex--;
            if (selectedIndex < 0) selectedIndex = 4;

            requestAction(1);
        } else if (((pressedKeys & 0x800) != 0 || (pressedKeys & 0x100) != 0) && menuPage == 6) {
            scrollOffset[selectedIndex] = 0;
            scrollPause[selectedIndex] = 5;

            selectedIndex++;
            if (selectedIndex >= 5) selectedIndex = 0;

            requestAction(1);
        } else if ((pressedKeys & 0x1414) != 0) {
            // Left arrow pressed
            prevPageTicks = 1;
            nextPageTicks = 0;
            leftHighlight = true;
            requestAction(1);
        } else if ((pressedKeys & 0x2940) != 0) {
            // Right arrow pressed
            prevPageTicks = 0;
            nextPageTicks = 1;
            rightHighlight = true;
            requestAction(1);
        }
        drawMenu(true);
        // frame cycles from 0 to 10; the hint box below shows on frames 5 to 10 and the link
        // banner on frames 0 to 5.
        if (frame >= 10) frame = -1;
        frame++;

        // menu.png is loaded once, on first use, and shared with the detail page.
        if (menuImage == null) {
            try {
                menuImage = Image.createImage("/menu.png");
            } catch (Exception e) {
            }
        }
        canvas.drawImage(menuImage, 161, 216, Graphics.BOTTOM | Graphics.LEFT);

        // Blinking hint box
        if (menuPage < 5 && frame >= 5) {
            canvas.setColor(0xFF6300);
            int textLen1 = getText(2).length();
            int textLen2 = getText(8).length();
            // Box width assumes 6 pixels per character: with texts of 10 and 14 characters it is 8
            // + 84 = 92 wide, at x (176 - 92) >> 1 = 42 and y ((220 - 36) >> 1) + 5 = 97.
            int boxW = 8 + 6 * (textLen1 > textLen2 ? textLen1 : textLen2);
            int boxH = 36;
            int boxX = 176 - boxW >> 1;
            int boxY = (220 - boxH >> 1) + 5;
            canvas.fillRect(boxX, boxY, boxW, boxH);
            canvas.setColor(0xFFFFFF);
            canvas.drawRect(boxX - 1, boxY - 1, boxW, boxH + 1);
            canvas.setColor(0xFFFFFF);
            font.setStyle(1);
            // If text 8 has a colon, the part after the colon goes on the second line and the
            // first line gets text 2 followed by a colon.
            if (getText(8).indexOf(':') != -1) {
                font.drawString(canvas, getText(2) + " :", 88, boxY + 7, Graphics.HCENTER | Graphics.TOP);
                font.drawString(canvas, getText(8).substring(getText(8).indexOf(':') + 1), 88, boxY + 20, Graphics.HCENTER | Graphics.TOP);
            } else {
                font.drawString(canvas, getText(2), 88, boxY + 7, Graphics.HCENTER | Graphics.TOP);
                font.drawString(canvas, getText(8), 88, boxY + 20, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (menuPage == 5 && frame <= 5) {
            int textWidth = 5 + 6 * getText(5).length();
            canvas.setColor(0xFFFFFF);
            // A banner of 29 or more characters would leave under 2 pixels, so a fixed full-width
            // box is drawn instead of a centred one.
            if (176 - textWidth < 2) {
                canvas.drawRect(1, 166, 173, 17);
                canvas.setColor(0xFF6300);
                canvas.fillRect(2, 167, 172, 16);
            } else {
                canvas.drawRect(176 - textWidth >> 1, 166, textWidth, 16);
                canvas.setColor(0xFF6300);
                canvas.fillRect(177 - textWidth >> 1, 167, 4 + 6 * getText(5).length(), 15);
            }
            font.setStyle(0);
            font.drawString(canvas, getText(5), 88, 170, Graphics.HCENTER | Graphics.TOP);
        }
        // Code 5 or digit 5 selects; lockInput(0) drops the held key so it does not register again
        // on the next screen.
        if ((pressedKeys & 0x4020) != 0) {
            requestAction(2);
            lockInput(0);
            // Page 5 opens its link at once. Page 6 turns into the selected page. Other pages go
            // through state 4 to the detail page.
            if (menuPage != 5) {

                if (menuPage != 6) {
                    if (((menuPage == 0) && ((midlet.score == 0) || (midlet.score == 11111))) || ((menuPage == 1) && ((midlet.level == 0) || (midlet.level == 11111))) || ((menuPage == 2) && ((midlet.lives == 0) || (midlet.lives == 11111))) || ((menuPage == 3) && ((midlet.speed == 0) || (midlet.speed == 11111))) || (menuPage != 4) || (midlet.ticks == 0) || (midlet.ticks == 11111)) {
                    }

                    showHint = true;
                    state = 4;
                    this.frame = 0;

                } else {

                    // Selecting a list row jumps to that row's page with a full redraw.
                    needsRedraw = true;
                    menuPage = selectedIndex;

                }

            } else {
                openUrl(menuPage);
                return;
            }
        }
        // Code 7 opens the main menu's popup.
        if ((pressedKeys & 0x8000) != 0) {
            state = 10;
            exitRequested = true;
            selection = 0;
        }

    }

    // Draws a vertical gradient from both edges towards the middle, or clears to black
    private void drawBackground() {
        if (!skipClear) {
            canvas.setClip(0, 0, 176, 220);
        }
        int fromRed = (gradientFrom >> 16 & 0xff) << 16;
        int fromGreen = (gradientFrom >> 8 & 0xff) << 16;
        int fromBlue = (gradientFrom >> 0 & 0xff) << 16;
        int toRed = (gradientTo >> 16 & 0xff) << 16;
        int toGreen = (gradientTo >> 8 & 0xff) << 16;
        int toBlue = (gradientTo >> 0 & 0xff) << 16;

        int stepRed = (toRed - fromRed) * 2 / 220;
        int stepGreen = (toGreen - fromGreen) * 2 / 220;
        int stepBlue = (toBlue - fromBlue) * 2 / 220;
        // Reads as (menuPage != 5 and state 2) or state 8: the gradient shows on the main menu
        // except the link page, and on the countdown; every other case is plain black.
        if (menuPage != 5 && state == 2 || state == 8) {
            // Each step paints the mirrored rows i and 220 - i, so the two edges meet at row 110.
            for (int i = 0; i <= 110; i++) {
                canvas.setColor((fromRed + i * stepRed >> 0 & 0xff0000) + (fromGreen + i * stepGreen >> 8 & 0xff00) + (fromBlue + i * stepBlue >> 16 & 0xff));
                canvas.drawLine(0, i, 176, i);
                canvas.drawLine(0, 220 - i, 176, 220 - i);
            }
        } else {
            canvas.setColor(0);
            canvas.fillRect(0, 0, 176, 220);
        }
    }

    /**
     * After-game screen. updateState sets showHint and clears screenEntered before each call, so
     * the static block redraws every frame and the prompt box shows on frame 0 of a 0, 1 cycle.
     * Select opens the link for menuPage; code 7 ends the application.
     */
    private void drawAfterGameScreen() {
        if (!screenEntered) {
            canvas.setClip(0, 0, 176, 220);
            screenEntered = true;
            if (font == null) initSprites();
            drawBackground();
            iconSprite.drawFrame(canvas, 0, 88, 65, 0, 0, 0);
            if (menuPage >= 0) {
                iconSprite.drawFrame(canvas, menuPage + 1, 88, 170, 0, 0, 0);
            }
            font.setStyle(0);
            font.drawText(canvas, getText(44), 88, 155, Graphics.HCENTER | Graphics.VCENTER);
            // Sound data comes from entries 2 to 4 of /d2 whenever soundStreams is still empty.
            if (soundStreams[0] == null) {
                loadResource("/d2", true);
                for (int i = 0; i < 3; i++) {
                    soundStreams[i] = new ByteArrayInputStream(readAsset(2 + i, false));
                }
                releaseActiveResources();
            }
        }
        screenEntered = true;
        font.drawString(canvas, getText(47), 174, 215, Graphics.BOTTOM | Graphics.RIGHT);
        int blinkLimit;
        int visibleUntil;
        if (!showHint) {
            blinkLimit = 10;
            visibleUntil = 5;
        } else {
            blinkLimit = 1;
            visibleUntil = 0;
        }
        if (frame <= visibleUntil) {
            font.setStyle(0);
            canvas.setColor(0xFFFFFF);
            // Same banner sizing as the link page: centred at 5 pixels plus 6 per character, or
            // full width once that leaves under 2 pixels.
            if (176 - (5 + 6 * getText(4).length()) < 2) {
                canvas.drawRect(1, 187, 173, 17);
                canvas.setColor(0xFF6600);
                canvas.fillRect(2, 188, 172, 16);
            } else {
                canvas.drawRect(176 - (5 + 6 * getText(4).length()) >> 1, 187, 5 + 6 * getText(4).length(), 16);
                canvas.setColor(0xFF6600);
                canvas.fillRect(177 - (5 + 6 * getText(4).length()) >> 1, 188, 4 + 6 * getText(4).length(), 15);
            }
            font.drawString(canvas, getText(4), 88, 191, Graphics.HCENTER | Graphics.TOP);
        }
        if (frame >= blinkLimit) frame = -1;
        frame++;
        if ((pressedKeys & 0x4020) != 0) {
            requestAction(2);
            openUrl(menuPage);
        } else if ((pressedKeys & 0x8000) != 0) {
            finished = true;
            exitOnFinish = true;
        }
    }

    /**
     * Title screen asking whether to play sound. Code 7 or digit 0 turns it off and is tested
     * first; code 6 or digit 5 turns it on; either way loading begins in state 5 at step 0.
     */
    private final void drawTitle() {
        canvas.setColor(0);
        canvas.fillRect(0, 0, 176, 220);
        font.setStyle(0);
        font.drawString(canvas, getText(1), 88, 107, Graphics.HCENTER | Graphics.TOP);
        font.setStyle(0);
        font.drawString(canvas, getText(48), 2, 215, Graphics.BOTTOM | Graphics.LEFT);
        font.drawString(canvas, getText(49), 174, 215, Graphics.BOTTOM | Graphics.RIGHT);
        // The streams wrap the arrays readAsset returns, which stay reachable after the resource
        // is released.
        if (soundStreams[0] == null) {
            loadResource("/d2", true);
            for (int i = 0; i < 3; i++) {
                soundStreams[i] = new ByteArrayInputStream(readAsset(2 + i, false));
            }
            releaseActiveResources();
        }
        if ((pressedKeys & 0x8000) == 0 && (pressedKeys & 1) == 0) {
            if ((pressedKeys & 0x10000) != 0 || (pressedKeys & 0x20) != 0) {
                cMIDlet.soundOn = true;
                tickCount = 0;
                elapsedTime = 0;
                state = 5;
                frame = 0;
            }
        } else {
            cMIDlet.soundOn = false;
            tickCount = 0;
            elapsedTime = 0;
            state = 5;
            frame = 0;
        }
    }

    /**
     * Draws a bar 82 pixels wide starting at x 47 on row 110; step 10 fills all of it and step 5
     * fills 41 pixels.
     */
    private final void drawProgress(int step) {
        drawBackground();
        font.setStyle(0);
        font.drawText(canvas, getText(42), 88, 90, Graphics.HCENTER | Graphics.VCENTER);
        font.drawText(canvas, getText(43), 88, 140, Graphics.HCENTER | Graphics.VCENTER);
        int barWidth = 82;
        int barX = 176 - barWidth >> 1;
        int barY = 110;
        canvas.setColor(-16756002);
        canvas.drawRect(barX - 1, barY - 1, barWidth + 2, 2);
        canvas.setColor(-1);
        canvas.drawLine(barX, barY, barX + barWidth * step / 10, barY);
    }

    /**
     * Loading screen. Each frame runs one step and advances frame: step 0 preloads /d2, 1 loads
     * the row icons, 2 and 3 build the loading and menu sheets from /d2 entries 0 and 1, 4
     * prepares the font, 5 and 6 build the arrow layers, 7 releases /d2, 8 collects garbage, 9
     * does nothing, and 10 moves to the info screen.
     */
    private void loadAssets() {

        // Drawing starts once the loading sheet exists, the frame after step 2; the inner fill is
        // frame × 46 / 10 - 3 wide, 10 pixels at frame 3 and 43 at frame 10.
        if (loadingSprite != null) {
            loadingSprite.drawFrame(canvas, 0, 0, 0, 0, 0, 0);
            loadingSprite.drawFrame(canvas, 1, 0, 66, 0, 0, 0);
            loadingSprite.drawFrame(canvas, 2, 0, 132, 0, 0, 0);

            canvas.setColor(0x000000);
            canvas.fillRect(0, 220 - 11, 176, 11);

            if (font != null) {

                font.setStyle(0);
                font.drawString(canvas, getText(15), 88, 180, Graphics.HCENTER | Graphics.TOP);

                int barWidth = 46;
                int barHeight = 5;

                canvas.setColor(-16753410);
                canvas.fillRect(88 - (barWidth >> 1), 191, barWidth, barHeight);

                canvas.setColor(-1);
                canvas.fillRect(88 - (barWidth >> 1) + 1, 192, frame * barWidth / 10 - 3, barHeight - 2);

            }

        }

        // One loading step per frame
        switch (frame++) {

            case 0:
                loadResource("/d2", true);
                break;

            case 1:

                for (int i = 0; i < 5; i++) {
                    try {
                        iconImages[i] = Image.createImage("/i" + (i + 1) + ".png");
                    } catch (Exception ex) {
                    }
                }
                break;

            case 2:

                loadingSprite = new ImageSheet();
                loadingSprite.load(readAsset(0, false), 0);
                break;

            case 3:

                menuSprite = new ImageSheet();
                menuSprite.load(readAsset(1, false), 0);
                break;

            case 4:

                // Calls renderFrames for font frames 0 to 3, then drops the sheet's imageCache,
                // dataCache and frameTable so they can be collected.
                font.renderFrames(0, 0, -1, -1);
                font.renderFrames(1, 0, -1, -1);
                font.renderFrames(2, 0, -1, -1);
                font.renderFrames(3, 0, -1, -1);
                font.imageCache = null;
                font.dataCache = null;
                font.frameTable = null;
                System.gc();
                break;

            case 5:

                // Arrow layers use animations 0 and 4 on the left and 1 and 5 on the right of the
                // menu sheet, the second of each pair being the highlight.
                leftArrow = new Layer(menuSprite, null);
                leftArrow.setAnimation(0);
                leftArrowHi = new Layer(menuSprite, null);
                leftArrowHi.setAnimation(4);
                break;

            case 6:

                rightArrow = new Layer(menuSprite, null);
                rightArrow.setAnimation(1);
                rightArrowHi = new Layer(menuSprite, null);
                rightArrowHi.setAnimation(5);
                break;

            case 7:

                releaseActiveResources();

                break;

            case 8:

                System.gc();
                break;

            case 10:

                needsRedraw = true;
                frame = 0;
                prevPageTicks = 0;
                nextPageTicks = 0;
                state = 9;
                break;

            default:
                break;

        }

    }

    /**
     * Stops, deallocates and closes the current player; returns at once when no sound is recorded
     * as playing.
     */
    public final void stopPlayer(int sound) {

        if (playingSound < 0) return;

        try {

            player.stop();
            player.deallocate();
            playingSound = -1;
            player.close();
            player = null;


        } catch (Exception e) {
        }

    }

    /**
     * Only the latest request in a frame survives, since the run loop plays it after the repaint.
     */
    private final void requestAction(int action) {
        pendingAction = action;
    }

    // Plays the menu sound of the action (1 move, 2 select) from /d2's sound entries.
    private final void playActionSound(int action) {
        // Only one player exists at a time; reset rewinds the in-memory stream so the same sound
        // can play again.
        if (!cMIDlet.soundOn || soundStreams[action - 1] == null) return;
        stopPlayer(playingSound);
        try {
            soundStreams[action - 1].reset();
            player = Manager.createPlayer(soundStreams[action - 1], "audio/x-wav");
            player.start();
            playingSound = action;
        } catch (Exception e) {
        }
    }

    /**
     * Transient state 4: the next frame shows the detail page.
     */
    private final void openDetailPage() {
        state = 7;
    }

    /**
     * Detail page for menuPage. updateState clears screenEntered before each call, so the static
     * block runs every frame, and on page 5 it moves straight to the countdown. The text is texts
     * 30 + page and 36 + page joined, and the prompt box blinks on frames 5 to 10. Select frees
     * the sprites and starts the countdown at frame 0; code 7 opens the detail popup.
     */
    private final void drawDetailPage() {
        if (!screenEntered) {

            screenEntered = true;
            if (menuPage == 5) {
                countdownTicks = 0;
                state = 8;
            }

            if (font == null) this.initSprites();

            drawBackground();
            iconSprite.drawFrame(canvas, 0, 88, 75, 0, 0, 0);
            // Mode label
            if (menuPage == 2) {
                iconSprite.drawFrame(canvas, menuPage + 1, 88, 195, 0, 0, 0);
            } else {
                iconSprite.drawFrame(canvas, menuPage + 1, 88, 188, 0, 0, 0);
            }

            if (menuImage == null) {
                try {
                    menuImage = Image.createImage("/menu.png");
                } catch (Exception e) {

                }
            }
            canvas.drawImage(menuImage, 161, 216, Graphics.BOTTOM | Graphics.LEFT);

            font.setStyle(0);
            font.drawText(canvas, getText(29 + menuPage + 1) + getText(35 + menuPage + 1), 88, 160, Graphics.HCENTER | Graphics.VCENTER);

        }

        if (frame >= 5) {

            font.setStyle(0);
            canvas.setColor(0xFFFFFF);
            canvas.drawRect(176 - (5 + 6 * getText(2).length()) >> 1, 156, (5 + 6 * getText(2).length()), 16);
            canvas.setColor(0xFF6300);
            canvas.fillRect(177 - (5 + 6 * getText(2).length()) >> 1, 157, (4 + 6 * getText(2).length()), 15);
            font.drawString(canvas, getText(2), 88, 160, Graphics.HCENTER | Graphics.TOP);
        }

        if (frame >= 10) frame = -1;
        frame++;
        if ((pressedKeys & 0x4020) != 0) {
            frame = 0;
            requestAction(2);
            releaseSprites();
            state = 8;
            countdownTicks = 0;
        } else if ((pressedKeys & 0x8000) != 0) {
            state = 12;
            exitRequested = true;
        }
    }

    /**
     * Info screen after loading; on select, or at once when loaded is set, it goes to the list
     * page of the main menu.
     */
    private final void drawInfoScreen() {
        if (loaded) {
            menuPage = 6;
            state = 2;

        } else {
            if (!screenEntered) {
                screenEntered = true;
                if (font == null) this.initSprites();
                drawBackground();
                iconSprite.drawFrame(canvas, 0, 88, 95, 0, 0, 0);
                font.setStyle(0);
                font.drawText(canvas, getText(41), 88, 141, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (frame >= 5) {
                font.setStyle(0);
                canvas.setColor(0xFFFFFF);
                canvas.drawRect(176 - (5 + 6 * getText(2).length()) >> 1, 186, (5 + 6 * getText(2).length()), 16);
                canvas.setColor(0xFF6300);
                canvas.fillRect(177 - (5 + 6 * getText(2).length()) >> 1, 187, (4 + 6 * getText(2).length()), 15);
                font.drawString(canvas, getText(2), 88, 190, Graphics.HCENTER | Graphics.TOP);
            }

            if (frame >= 10) frame = -1;
            frame++;

            if ((pressedKeys & 0x4020) != 0) {
                requestAction(2);
                menuPage = 6;
                state = 2;

            }

        }
    }

    /**
     * Only the 54-pixel band is painted, so the rest of the previous screen stays visible around
     * the popup.
     */
    private final void drawPanel() {
        // Solid black background for the menu
        canvas.setColor(0, 0, 0);
        canvas.fillRect(0, menuTop, 176, menuHeight);
        // Top and bottom borders
        canvas.setColor(255, 255, 255);
        canvas.drawLine(0, menuTop, 176, menuTop);
        canvas.drawLine(0, menuTop + menuHeight, 176, menuTop + menuHeight);
    }

    /**
     * Popup of the main menu (state 10) with rows at y 92, 106 and 120. Code 2 or digit 8 moves
     * down and code 1 or digit 2 up, wrapping over three rows; code 5, code 6 or digit 5 chooses.
     * Row 2 opens the exit prompt with returnState 2, row 1 the about screen, and row 0 goes back
     * with a full redraw.
     */
    private final void drawCarouselMenu() {
        drawPanel();
        int firstRow = menuTop + 9;
        int secondRow = firstRow + 14;
        int thirdRow = secondRow + 14;

        // Highlight bar
        if (selection == 0) {
            canvas.setColor(0xFF6300);
            canvas.fillRect(38, firstRow - 2, 100, 13);
        } else if (selection == 1) {
            canvas.setColor(0xFF6300);
            canvas.fillRect(38, secondRow - 2, 100, 13);
        } else if (selection == 2) {
            canvas.setColor(0xFF6300);
            canvas.fillRect(38, thirdRow - 2, 100, 13);
        }

        // Draw rows
        font.setStyle(0);
        font.drawString(canvas, getText(59), 88, firstRow, Graphics.HCENTER | Graphics.TOP);
        font.drawString(canvas, getText(51), 88, secondRow, Graphics.HCENTER | Graphics.TOP);
        font.drawString(canvas, getText(47), 88, thirdRow, Graphics.HCENTER | Graphics.TOP);

        // Navigation
        if ((pressedKeys & 0x900) != 0) {
            requestAction(1);
            if (selection == 2) selection = 0;
            else selection++;
        }
        if ((pressedKeys & 0x404) != 0) {
            requestAction(1);
            if (selection == 0) selection = 2;
            else selection--;
        }
        if ((pressedKeys & 0x14020) != 0) {
            requestAction(2);
            if (selection == 2) {
                state = 14;
                returnState = 2;
            } else if (selection == 1) {
                // returnState is left as it was; drawAboutScreen returns to the after-game screen
                // only when it is 11.
                state = 13;
            } else {
                needsRedraw = true;
                state = 2;
            }
        }
    }

    /**
     * Same popup over the after-game screen (state 11); its choices record returnState 3 or 11, so
     * both the exit prompt and the about screen go back to the after-game screen.
     */
    private final void drawAfterGameMenu() {

        drawPanel();

        int firstRow = menuTop + 9;
        int secondRow = firstRow + 14;
        int thirdRow = secondRow + 14;

        // Highlight bar
        if (selection == 0) {
            canvas.setColor(0xFF6300);
            canvas.fillRect(38, firstRow - 2, 100, 13);
        } else if (selection == 1) {
            canvas.setColor(0xFF6300);
            canvas.fillRect(38, secondRow - 2, 100, 13);
        } else if (selection == 2) {
            canvas.setColor(0xFF6300);
            canvas.fillRect(38, thirdRow - 2, 100, 13);
        }

        // Draw rows
        font.setStyle(0);
        font.drawString(canvas, getText(59), 88, firstRow, Graphics.HCENTER | Graphics.TOP);
        font.drawString(canvas, getText(51), 88, secondRow, Graphics.HCENTER | Graphics.TOP);
        font.drawString(canvas, getText(47), 88, thirdRow, Graphics.HCENTER | Graphics.TOP);

        // Navigation
        if ((pressedKeys & 0x900) != 0) {
            requestAction(1);
            if (selection == 2) selection = 0;
            else selection++;
        }
        if ((pressedKeys & 0x404) != 0) {
            requestAction(1);
            if (selection == 0) selection = 2;
            else selection--;
        }
        if ((pressedKeys & 0x14020) != 0) {
            requestAction(2);
            if (selection == 2) {
                state = 14;
                returnState = 3;
            } else if (selection == 1) {
                returnState = 11;
                state = 13;
            } else {
                needsRedraw = true;
                state = 3;
                selection = 0;
            }
        }
    }

    /**
     * Popup over the detail page (state 12): row 0 returns to the detail page, row 1 goes to the
     * list page of the main menu, and row 2 opens the exit prompt, which comes back to the detail
     * page.
     */
    private final void drawDetailMenu() {

        drawPanel();

        int firstRow = menuTop + 9;
        int secondRow = firstRow + 14;
        int thirdRow = secondRow + 14;
        if (selection == 0) {
            canvas.setColor(0xFF6300);
            canvas.fillRect(38, firstRow - 2, 100, 13);
        } else if (selection == 1) {
            canvas.setColor(0xFF6300);
            canvas.fillRect(38, secondRow - 2, 100, 13);
        } else if (selection == 2) {
            canvas.setColor(0xFF6300);
            canvas.fillRect(38, thirdRow - 2, 100, 13);
        }
        // Draw rows
        font.setStyle(0);
        font.drawString(canvas, getText(6), 88, secondRow, Graphics.HCENTER | Graphics.TOP);
        font.drawString(canvas, getText(59), 88, firstRow, Graphics.HCENTER | Graphics.TOP);
        font.drawString(canvas, getText(47), 88, thirdRow, Graphics.HCENTER | Graphics.TOP);
        // Navigation
        if ((pressedKeys & 0x900) != 0) {
            requestAction(1);
            if (selection == 2) selection = 0;
            else selection++;
        }
        if ((pressedKeys & 0x404) != 0) {
            requestAction(1);
            if (selection == 0) selection = 2;
            else selection--;
        }
        if ((pressedKeys & 0x14020) != 0) {
            requestAction(2);
            if (selection == 2) {
                state = 14;
                returnState = 7;
            } else if (selection == 1) {
                needsRedraw = true;
                state = 2;
                menuPage = 6;
            } else {
                state = 7;
            }

        } else if ((pressedKeys & 0x10000) != 0) {
            // Key code 6 alone also returns to the detail page.
            state = 7;
        }
    }

    /**
     * Countdown: the bar stays empty while countdownTicks climbs to 70, then grows one tenth per
     * frame; once frame passes 9 it is drawn full and the page's MIDlet method runs, or for pages
     * 5 and 6 the operator link opens. Starting from frame 0 that is 71 idle frames plus 10, at
     * least about 5 seconds at 60 ms per frame.
     */
    private final void drawCountdown() {
        drawProgress(frame);
        if (countdownTicks > 70) frame++;
        countdownTicks++;
        if (frame > 9) {
            drawProgress(10);
            switch (menuPage) {
                case 0:
                    midlet.showBbd();
                    return;
                case 1:
                    midlet.showAsp3();
                    return;
                case 2:
                    midlet.showBrbo();
                    return;
                case 3:
                    midlet.showMdpl();
                    return;
                case 4:
                    midlet.showMmn();
                    return;
                default:
                    openUrl(menuPage);
                    return;

            }


        }


    }

    // Reads the link for the given page from the application properties and opens it on a separate thread
    private final void openUrl(int page) {
        // Pages 0 to 4 read their own property; any other page reads URL-OPERATOR. A missing
        // property leaves urlText empty.
        switch (page) {
            case 0:
                try {
                    rawUrl = cMIDlet.instance.getAppProperty("URL-BBRK");
                    if (rawUrl != null) {
                        urlText = rawUrl;
                    } else {
                        urlText = "";
                        System.out.println("null url");
                    }
                } catch (Exception e) {
                }
                break;
            case 1:
                try {
                    rawUrl = cMIDlet.instance.getAppProperty("URL-ASP3");
                    if (rawUrl != null) {
                        urlText = rawUrl;
                    } else {
                        urlText = "";
                    }
                } catch (Exception e) {
                }
                break;
            case 2:
                try {
                    rawUrl = cMIDlet.instance.getAppProperty("URL-BRBO");
                    if (rawUrl != null) {
                        urlText = rawUrl;
                    } else {
                        urlText = "";
                        System.out.println("null url");
                    }
                } catch (Exception e) {
                }
                break;
            case 3:
                try {
                    rawUrl = cMIDlet.instance.getAppProperty("URL-MDPL");
                    if (rawUrl != null) {
                        urlText = rawUrl;
                    } else {
                        urlText = "";
                    }
                } catch (Exception e) {
                }
                break;

            case 4:
                try {
                    rawUrl = cMIDlet.instance.getAppProperty("URL-MMN");
                    if (rawUrl != null) {
                        urlText = rawUrl;
                    } else {
                        urlText = "";
                    }
                } catch (Exception e) {
                }
                break;

            default:
                try {
                    rawUrl = cMIDlet.instance.getAppProperty("URL-OPERATOR");
                    if (rawUrl != null) {
                        urlText = rawUrl;
                    } else {
                        urlText = "";
                    }
                } catch (Exception e) {
                }
                break;

        }

        // The PlatformRequestThread is given this canvas and runs on its own thread, so apart from
        // a 10 ms sleep the paint that chose the link does not wait for it.
        try {
            Thread.sleep(10L);
            new PlatformRequestThread(this).start();
        } catch (Exception e) {
        }
    }


    /**
     * About screen (state 13): texts 0, 52 with the MIDlet-Version property, and 53 to 56. Code 7
     * goes back to the after-game screen when returnState is 11, else to the list page of the main
     * menu.
     */
    private final void drawAboutScreen() {
        canvas.setColor(0, 0, 0);
        canvas.fillRect(0, 0, 176, 220);
        canvas.setColor(255, 255, 255);
        font.setStyle(0);
        font.drawString(canvas, getText(0), 88, 71, Graphics.HCENTER | Graphics.TOP);
        font.drawString(canvas, getText(52) + cMIDlet.instance.getAppProperty("MIDlet-Version"), 88, 81, Graphics.HCENTER | Graphics.TOP);
        font.drawText(canvas, " " + getText(53), 88, 126, Graphics.HCENTER | Graphics.TOP);
        font.drawText(canvas, " " + getText(54), 88, 136, Graphics.HCENTER | Graphics.TOP);
        font.drawText(canvas, " " + getText(55), 88, 146, Graphics.HCENTER | Graphics.TOP);
        font.drawText(canvas, " " + getText(56), 88, 166, Graphics.HCENTER | Graphics.TOP);

        font.drawText(canvas, getText(58), 156, 213, Graphics.HCENTER | Graphics.VCENTER);

        if ((pressedKeys & 0x8000) != 0) {
            requestAction(2);
            needsRedraw = true;
            if (returnState != 11) {
                menuPage = 6;
                state = 2;
            } else {
                state = 3;
            }
        }
    }

    /**
     * Exit prompt (state 14): title text 50 at row 94, text 48 at 108 and text 49 at 122, with the
     * highlight on text 48 when quitSelected. Code 1, code 2, digit 2 or digit 8 toggles; choosing
     * text 48 ends the application, and text 49 returns to returnState with a full redraw.
     */
    private final void drawExitMenu() {
        drawPanel();
        int firstRow = menuTop + 25;
        int secondRow = firstRow + 14;
        if (quitSelected) {
            canvas.setColor(0xFF6300);
            canvas.fillRect(38, firstRow - 2, 100, 13);
        } else {
            canvas.setColor(0xFF6300);
            canvas.fillRect(38, secondRow - 2, 100, 13);
        }
        if (font == null) {
            initSprites();
        }
        font.setStyle(0);
        font.drawString(canvas, getText(50), 88, firstRow - 14, Graphics.HCENTER | Graphics.TOP);
        font.drawString(canvas, getText(49), 88, secondRow, Graphics.HCENTER | Graphics.TOP);
        font.drawString(canvas, getText(48), 88, firstRow, Graphics.HCENTER | Graphics.TOP);
        if ((pressedKeys & 0xd04) != 0) {
            requestAction(1);
            quitSelected = !quitSelected;
        }
        if ((pressedKeys & 0x14020) != 0) {
            requestAction(2);
            if (quitSelected) {
                finished = true;
                exitOnFinish = true;
            } else {
                needsRedraw = true;
                state = returnState;
            }
        }
    }
}
