package MMN;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable {

    static byte[][] dataTables = null;
    static byte[][][] costTable = null;
    static byte[] sequence;
    static int[] menuLayout = {0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
    static byte[] buffer = new byte[252];
    static byte[] itemTypes = {22, 16, 0, 0, 7, 2, 1, 3, 1, 0, 2, 5, -1, -1, -1, -1, -1, -1, -1, 0, 0, 4, 0, 6, 3, -1, -1, -1, -1, 18, 24, 6, 0, 8, 16, 4, 4, 1, 2, 5, 2, 1, 7, 1, 7, 7, 7, 1, -1, 0, 1, 5, 6, 5, 7, 6, 4, 4, 4, -1, -1, -1, -1, -1};
    static short[] recordTable = null;
    static int screenId;
    static int absValue = 0;
    static int appendCount = 0;
    static int cursor = 0;
    static boolean needsRedraw;
    static boolean resetCursor = false;
    static byte lastKey = -1;
    static byte[][] imageData = null;
    static SpriteNode[] sprites = null;
    static SpriteSheet[] fonts = null;
    static SpriteSheet[][] frameGroups = null;
    static byte[][] rawEntries;
    static byte[][] counts;
    static GameUtil[] cells;
    static SpriteNode[] effects = null;
    static SpriteSheet[] icons = null;
    static SpriteNode[] animations = null;
    static byte rowIndex = 0;
    static byte prevStage = 0;
    static byte stage = 0;
    static byte nextScreen = 0;
    static byte focusDir = -1;
    static byte cursorIndex = 0;
    static int frameCounter = 0;
    static int scrollY;
    static byte[] slotStates = {-1, -1, -1};
    static int hoverIndex = -1;
    static int lastIndex = -1;
    static int tickCounter = 0;
    static int pressIndex = -1;
    static boolean firstRun = true;
    static int blinkTick = 0;
    static int animTimer = 0;
    static boolean fillFlag = false;
    static SpriteSheet font;
    static int[] inputState = {-1, -1, 1, 0, 0, 0, 0};
    static boolean pendingExit = false;
    static boolean pendingAlert = false;
    static Image overlayImage = null;
    static int[] itemIds = new int[16];
    static int[] iconIds = new int[16];
    static String[] suffixes = new String[16];
    static int[] menuState = new int[6];
    static int[] menuFlags = null;
    static int[] palette = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
    static int lastPressed;
    static boolean wasPressed;
    static boolean gameOver = false;
    static boolean cursorMoved = false;
    static int[] slotItems = new int[32];
    static int menuCursor = 0;
    static int[] slotLevels = new int[64];
    static int[] pairFlags = new int[2];
    static String playerName = null;
    static String statusText = null;
    static byte difficulty = 2;
    static boolean hintShown = false;
    /**
     * Entries come in rows of three bytes, 29 rows in all.
     */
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
    public static int selectedRow = -1;
    static byte[] cachedData = null;
    static byte menuMode = 0;
    static Graphics screenGraphics = null;
    private long deadline;
    static byte[] keyStates;
    static byte[] prevKeyStates;
    static int menuPosition = -9999;
    static boolean dirty = false;
    static long totalTime;
    private boolean inputLocked = false;
    static long animTime = 0L;
    static long frameDelta = 0L;
    private static long startTime = 0L;
    public static boolean paused = false;
    public static long idleTime = 0L;
    public static long elapsed = 0L;
    static int levelIndex;
    static boolean autoAdvance;
    static boolean hasItem;
    static int[] tileOffsets = new int[21];
    public static Image[] frameImages = null;
    private static int[] colorTable;
    private static int colorIndex;
    static byte[] equipTable = {67, 10, 16, 66, 47, 70, 2, 0, 69, -56, 19, 66, 47, -56, 2, 70};
    /**
     * Rows are 23 entries long, and unused tail slots are padded with -1.
     */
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
    /**
     * Rows are 22 entries long, and unused tail slots are padded with -1.
     */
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

    static final void setScreen(int screen) {
        screenId = screen;
    }

    static final void loadFontAt(int resId, SpriteSheet[] fonts, int index, boolean build, boolean clearAfter, int paletteCount, boolean compressed) {
        byte[] data = Car.H(resId);
        fonts[index] = new SpriteSheet();
        fonts[index].I(data, 0, paletteCount, compressed);

        // clearAfter has an effect only together with build.
        if (build) {
            fonts[index].I(0, 0, -1, -1, 0);
        }

        if (build && clearAfter) {
            fonts[index].Z();
        }

        // A positive paletteCount overrides G after loading. Zero or a negative value leaves
        // whatever the load set.
        if (paletteCount > 0) {
            fonts[index].G = paletteCount;
        }

    }

    private static final boolean drawTransition(int progress, int direction) {
        screenGraphics.setClip(0, 0, 176, 203);
        screenGraphics.setColor(0);

        if (progress > 500) {
            progress = 500;
        }

        // Scale runs 0 to 256 over a progress of 0 to 500. For example, progress 250 gives scale
        // 128, and 176 * 128 >> 8 fills 88 px.
        int scale = (progress << 8) / 500;
        screenGraphics.fillRect(0, 0, 176 * scale >> 8, 203);

        if (direction == 0) {
            screenGraphics.fillRect(0, 0, 176 * scale >> 8, 203);
        } else if (direction == 1) {
            // For direction 1, the strip from the filled width to the right edge is also painted.
            // At progress 250 this is x 88 to 176.
            int remaining = 176 - (176 * scale >> 8);
            screenGraphics.fillRect(176 - remaining, 0, remaining, 203);
        }

        // This only reports true once progress reaches 500, so callers can use it to tell that the
        // transition has finished.
        if (progress >= 500) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * The item arrays hold 16 entries, so the count must stay at or below 16 after the header is
     * added. The header takes the last slot.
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

        if (addHeader) {
            itemIds[count - 1] = 0;
            iconIds[count - 1] = 21;
        }

        // The -1 in slot 5 flows into nextScreen when updateCursor commits with autoAdvance. It
        // stays there unless a caller sets slot 5 after this.
        menuState[4] = -1;
        menuState[5] = -1;
    }

    private static final void drawMenu(Graphics graphics, boolean compact, boolean anchored) {
        graphics.setClip(0, 0, 176, 203);
        int maxWidth = 0;

        for (int index = 0; index < menuState[1]; index++) {
            if (itemIds[index] >= 0) {
                String label = Car.K(itemIds[index]);

                if (suffixes[index] != null) {
                    label = new StringBuffer().append(label).append(suffixes[index]).toString();
                }

                font.I(label);

                if (font.L > maxWidth) {
                    maxWidth = font.L;
                }
            }
        }

        if (!compact) {
            font.I(Car.K(menuState[3]));

            if (font.L > maxWidth) {
                maxWidth = font.L;
            }
        }

        font.I(Car.K(menuState[2]));

        if (font.L > maxWidth) {
            maxWidth = font.L;
        }

        // For example, with four rows and a rowHeight of 14, the box is 4 * 14 + 13 + 13 + 1 = 83
        // px tall, and boxY is (203 - 83) / 2 = 60.
        int rowHeight = font.M * 7 / 4;
        int boxHeight = menuState[1] * rowHeight + 13 + 13 + 1;
        maxWidth += 38;
        int boxX = (176 - maxWidth) / 2;
        int boxY = (203 - boxHeight) / 2;

        // An anchored box ignores the centring and takes its position from the first two values
        // returned by animations[7].C(10). Its right edge then sits 2 px past the anchor x.
        if (anchored) {
            int[] anchor = animations[7].C(10);
            boxY = anchor[1];
            boxX = anchor[0] - maxWidth + 2;
        }

        if (!compact) {
            GameUtil.I(graphics, boxX, boxY, maxWidth, boxHeight, 16758678, 16777215, 0);
        }

        // This narrows the width so the fills below stay inside the 1 px frame drawn around the
        // box.
        maxWidth -= 2;
        graphics.setColor(16777215);

        if (compact) {
            GameUtil.I(graphics, boxX, boxY, maxWidth + 1, 13, 16777215, 16777215, 0);
        } else {
            graphics.fillRect(boxX + 1, boxY + 1, maxWidth, 13);
        }

        font.I(graphics, Car.K(menuState[2]), boxX + maxWidth / 2, boxY + 1, 17, 1);

        // A compact menu shows only the title bar, with no subtitle, rows or highlight.
        if (compact) {
            return;
        }

        graphics.setColor(13083291);
        graphics.fillRect(boxX + 1, boxY + 13, maxWidth, 13);
        font.I(graphics, Car.K(menuState[3]), boxX + 1 + 18, boxY + 13 + 1, 20, 0);
        graphics.setColor(16768665);

        // The highlight uses the brighter colour for 6 of every 8 blink ticks.
        if (blinkTick % 8 < 6) {
            graphics.setColor(16775323);
        }

        graphics.fillRect(boxX + 1, boxY + 13 + 13 + menuState[0] * rowHeight, maxWidth, rowHeight);

        for (int row = 0; row < menuState[1]; row++) {
            int rowY = boxY + 13 + 13 + row * rowHeight;
            String label = Car.K(itemIds[row]);

            if (suffixes[row] != null) {
                label = new StringBuffer().append(label).append(suffixes[row]).toString();
            }

            // A replacement label only appears on the row that equals selectedRow and also matches
            // the current selection.
            if (row == selectedRow) {
                if (stage == 32 && menuState[0] == 1 && row == 1) {
                    label = "BLOQUE";
                }

                if ((screenId == 19 || stage == 73)
                        && (menuState[0] == 1 && row == 1 || menuState[0] == 2 && row == 2)) {
                    label = "BLOQUE DANS LA DEMO";
                }
            }

            font.I(graphics, label, boxX + 1 + 18, rowY + 1, 20, 1);

            if (iconIds[row] != -1) {
                icons[1].I(graphics, iconIds[row], 0, boxX - 1, rowY - 3, 0, 0, 0);
            }
        }

    }

    private static final void updateCursor(boolean commit) {
        if (commit && autoAdvance && menuState[4] == -1) {
            nextScreen = (byte) menuState[5];
        }

        // Index 1 steps the selection back and index 2 steps it forward, and both wrap around. Any
        // move clears selectedRow, which removes the per-row label override in drawMenu. With zero
        // rows, stepping back leaves the selection at -1.
        if (keyStates[1] < 0) {
            selectedRow = -1;

            if (menuState[0] > 0) {
                menuState[0]--;
            } else {
                menuState[0] = menuState[1] - 1;
            }
        }

        if (keyStates[2] < 0) {
            selectedRow = -1;

            if (menuState[0] < menuState[1] - 1) {
                menuState[0]++;
            } else {
                menuState[0] = 0;
            }
        }

    }

    /**
     * This reads four bytes big-endian. The masks stop negative bytes from sign-extending over
     * higher bytes, so 01 02 03 04 gives 16909060. The offset must leave four bytes in the array.
     */
    static final int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    static final long readLong(byte[] data, int offset) {
        // Each byte is widened to long before shifting. An int shift by 56 or 48 would wrap the
        // distance modulo 32 and corrupt the high bytes. The last byte is masked after the cast,
        // so its sign bits are dropped.
        return (long) (data[offset + 0] & 0xff) << 56 | (long) (data[offset + 1] & 0xff) << 48 | (long) (data[offset + 2] & 0xff) << 40 | (long) (data[offset + 3] & 0xff) << 32 | (long) (data[offset + 4] & 0xff) << 24 | (long) (data[offset + 5] & 0xff) << 16 | (long) (data[offset + 6] & 0xff) << 8 | (long) data[offset + 7] & 0xff;
    }

    private static final boolean checkFlags(boolean first, boolean second, boolean third) {
        return false;
    }

    private static final void drawOptions(Graphics graphics) {
        if (screenId == 16) {
            graphics.setColor(0);
            graphics.fillRect(0, 189, 176, 16);
        }

        GameUtil.I(graphics, 2, 66, 171, 66, 16777215, 0, 0);
        graphics.setColor(296700);
        graphics.fillRect(3, 67, 169, 13);
        graphics.setColor(16777215);

        // While resetCursor is set, the cursor is forced to 0 on every frame, so left and right
        // input below lasts only until the next draw.
        if (resetCursor) {
            cursor = 0;
        }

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
        int labelId = 835;
        int leftId = 276;
        int rightId = 275;

        // Screen 6 uses its own title and button text ids. Every other screen uses the defaults
        // above.
        if (6 == screenId) {
            labelId = 41;
            leftId = 13;
            rightId = 14;
        }

        font.I(graphics, Car.K(labelId), 88, 67, 17, 0);

        if (GameUtil.BI != null) {
            String text = GameUtil.C(GameUtil.BI, 157);
            font.I(graphics, text, 88, 81, 17, 1);
        }

        // The side that is not selected gets the other style value, so the two labels always
        // contrast.
        font.I(graphics, Car.K(leftId), 12, 117, 20, 1 - cursor);
        font.I(graphics, Car.K(rightId), 163, 117, 24, cursor);
        int arrowX = 7;

        // The arrow sits at x 167 when cursor is 0 and at x 7 otherwise. It blinks, visible for 8
        // of every 12 animTime steps.
        if (cursor == 0) {
            arrowX = 167;
        }

        if (animTime % 12L < 8L) {
            animations[5].B.I(graphics, 31, 0, arrowX, 113, 0, 0, 0);
        }

        // Input is read after drawing, so a new choice shows on the next frame. Index 3 selects 1
        // and index 4 selects 0.
        if (keyStates[3] < 0) {
            cursor = 1;
        }

        if (keyStates[4] < 0) {
            cursor = 0;
        }

        // The commit passes the low 8 bits of GameUtil.DI and whether cursor is 1. It then clears
        // GameUtil.BI, which also hides the text at y 81 from the next frame on. Screen 6 never
        // commits here.
        if (autoAdvance && 6 != screenId) {
            GameUtil.I(GameUtil.DI & 255, cursor == 1);
            GameUtil.BI = null;
        }

    }
}
