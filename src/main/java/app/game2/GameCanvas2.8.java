/*
 * Runs a two-sided selection and results flow on a canvas: it builds segment tables from packed
 * resource records, steps through loading their parts, positions and shows or hides icon, arrow,
 * label and panel sprites, keeps unlock bitmasks, and draws result tallies and unlock notices.
 * Almost all state is static and shared by these methods. initSegments must run before
 * beginSegment and loadSegmentPart read the tables. selectIcon and unlock write chosenIcons,
 * loadedSets and the unlock masks that the layout and drawing methods later read. Timeouts compare
 * deadline with the static now.
 */
package app.game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas2
    extends Canvas implements Runnable, PlayerListener
{
    public static int status;
    private static Object[] objects;
    private static int[] table;
    private static int counter = 0;
    private static Image[] images = {null, null};
    private static byte mode = 0;
    private static int selection = -1;
    private static byte option;
    private static byte stage;
    private static byte phase;
    private static byte step;
    private static int tick = 0;
    private static int timer = 0;
    private static int pending = -1;
    static int loadedCount;
    static int viewHeight;
    static int viewWidth;
    static int viewX;
    static boolean viewLocked;
    static int[] keyStates = new int[16];
    static int[] fontData;
    static int[] palette;
    static SpriteNode currentNode = null;
    static int totalLength;
    static int minimum;
    static int nextIndex;
    static int prefetchCount;
    static boolean layersReady;
    static int[] layerColors = new int[8];
    static int colorValue;
    int[] queue = new int[8];
    int queueIndex;
    static int[][] pairs = new int[5][2];
    static int frameCount;
    static int cursor;
    static int anchor;
    int[] marks = new int[8];
    static boolean paused;
    static boolean popupActive;
    static boolean frozen;
    static boolean busy;
    /**
     * Indexed as [kind][row][entry]; initSegments fills five kinds, and a row with no values stays
     * null, which hasSegmentEntry guards against.
     */
    static int[][][] segments;
    /**
     * One flag per row, sized to the longest segment table so any row of any kind has a slot.
     */
    static boolean[] segmentLoaded;
    static int segmentIndex;
    /**
     * Largest row count seen across all segment kinds; only ever raised.
     */
    static int maxSegmentRows;
    static int totalSteps;
    static int loadedSteps;
    static int progress;
    static int completedSteps;
    static int remainingSteps;
    static int currentPart;
    static int partStep;
    static int partSize;
    static byte[] segmentData;
    static int screenMode;
    static int entryMode;
    static int slot;
    static SpriteNode menuNode;
    static SpriteNode rootNode;
    static Sprite cursorSprite;
    static Sprite[] markerSprites;
    static Sprite[] arrowSprites;
    static Sprite[] iconSprites = new Sprite[9];
    static Sprite[] labelSprites;
    static Sprite listSprite;
    static int listSize;
    static Sprite scrollDownSprite;
    static Sprite scrollUpSprite;
    /**
     * Bitmask of sets; bit 0 starts set, and unlock sets bit index + 1.
     */
    static int unlockedSets = 1;
    /**
     * Bitmask of items; 7 means items 0, 1 and 2 start unlocked.
     */
    static int unlockedItems = 7;
    /**
     * Bitmask of modes; 63 sets bits 0 to 5, and unlock adds bit 6 + index.
     */
    static int unlockedModes = 63;
    /**
     * Flags from the last unlock call: 1 for a new set, 4 for a new item, 8 for a new mode.
     */
    static int newUnlocks;
    static int currentLevel;
    /**
     * An entry of -1 means that side has not chosen; selectIcon then reuses side 0's set and
     * showAll locks the cursor and menu.
     */
    static int[] playerSelections = new int[2];
    static String[] labelTexts = new String[2];
    static int side;
    static int bonus;
    static int[][] tally = new int[2][4];
    static int[][] levelTable;
    static int[] chosenIcons = new int[2];
    static SpriteNode popupNode;
    static Sprite panelSprite;
    static int[] loadedSets = new int[2];
    static int scaledValue;
    static int activeSide;
    /**
     * Computed once when the class loads, while side is still 0, so it starts at 60.
     */
    static int offsetX = 60 - side * 60;
    static int offsetY = 8;
    static Image backgroundImage;
    static boolean arrowsVisible;
    /**
     * Only columns 3 and 4 are read here: column 3 is the final value drawn by drawResults and
     * column 4 picks the score row or triggers the bonus note at 15.
     */
    static int[][] records = new int[3][7];
    static int timeBonus;
    static StringBuffer[][] entryNames = new StringBuffer[3][1];
    static int panelIndex;
    static int[] panelLayouts;
    static long deadline;
    static int lastModeBit;
    static long now;

    // Gives each node of the lower layers its image from the segment data.
    private static final void applyLayerImages()
    {
        // Numbering starts at 1, so the first node reads the record at byte 9 * 1 + 4 = 13;
        // records sit 9 bytes apart with the image id at offset 4.
        int index = 1;
        for(SpriteNode node = rootNode.next; node != null && node.layer <= 15; node = node.next)
        {
            node.sprite.image = loadImage(readValue(segmentData, 9 * (0 + index) + 4));
            index++;
        }
        // Layers 0, 1, 4 and 5 all get the same colour; setting layersReady afterwards makes
        // showSprites hide the arrows.
        layerColors[1] = 65278;
        layerColors[5] = 65278;
        layerColors[0] = 65278;
        layerColors[4] = 65278;
        layersReady = true;
    }

    /**
     * Visits entry 0 first, then calls visit on queue[queueIndex] until that slot holds -1;
     * nothing in this loop changes queueIndex or the queue, so it ends only through what visit
     * writes.
     */
    private final void walkQueue()
    {
        queueIndex = 0;
        queue[0] = 0;
        visit(0, 0, false);
        while(queue[queueIndex] != -1)
            visit(queue[queueIndex], 1, true);
    }

    // Lowest layer (at most 15) among the nodes not yet done.
    private static final byte lowestOpenLayer()
    {
        // Starts at 15, so 15 is returned when every node is done or no node qualifies; the walk
        // stops at the first node above layer 15, so later nodes are never looked at.
        byte lowest = 15;
        for(SpriteNode node = rootNode.next; node != null && node.layer <= 15; node = node.next)
            if(node.layer <= lowest && !node.done)
                lowest = (byte)node.layer;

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
        iconSprites[chosenIcons[0]].setPosition(offsetX + 5 - 60, 171);
        iconSprites[chosenIcons[1]].setPosition(offsetX + 172, 171);
        boolean flipped = true;
        // Flag 1 is cleared on the first side's icon and set on the second, so only the right icon
        // carries it.
        iconSprites[chosenIcons[0]].setFlag(false, (byte)1);
        iconSprites[chosenIcons[1]].setFlag(flipped, (byte)1);
        markerSprites[0].setPosition(50, 40);
        markerSprites[1].setPosition(120, 40);
        arrowSprites[0].setPosition(offsetX - 60 + 6, 186);
        arrowSprites[1].setPosition(offsetX + 157, 186);
        labelSprites[0].setPosition(offsetX + 5 - 60, 174);
        labelSprites[1].setPosition(offsetX + 131, 174);
        // The menu node is refreshed after all positions change so it picks up the new layout.
        menuNode.refresh();
    }

    private static final void showSprites()
    {
        iconSprites[chosenIcons[0]].show();
        iconSprites[chosenIcons[1]].show();
        // The marker for the current side appears only while the current screen id is 17.
        if(Game.current.screens[Game.current.screenIndex] == 17)
            markerSprites[side].show();
        // Arrows appear only before applyLayerImages has run and while arrowsVisible is set; their
        // blinking is turned off so they show steadily.
        if(!layersReady && arrowsVisible)
        {
            arrowSprites[0].blinking = false;
            arrowSprites[1].blinking = false;
            arrowSprites[0].show();
            arrowSprites[1].show();
        } else
        {
            // In screen mode 4 the first arrow is left as it is instead of being hidden.
            if(screenMode != 4)
                arrowSprites[0].hide();
            arrowSprites[1].hide();
        }
        labelSprites[0].show();
        labelSprites[1].show();
        // Every show ends by re-applying the fixed positions, so moving a sprite elsewhere lasts
        // only until the next show.
        layoutSprites();
    }

    private final void hideSprites()
    {
        // The icon sprites are hidden without a null check, so iconSprites must hold entries at
        // both chosenIcons indexes; the other arrays are checked first.
        iconSprites[chosenIcons[0]].hide();
        iconSprites[chosenIcons[1]].hide();
        if(markerSprites != null)
        {
            markerSprites[0].hide();
            markerSprites[1].hide();
        }
        if(arrowSprites != null)
        {
            // The first arrow stays visible in screen mode 4 or while isBlocked is true.
            if(screenMode != 4 && !isBlocked())
                arrowSprites[0].hide();
            arrowSprites[1].hide();
        }
        if(labelSprites != null)
        {
            labelSprites[0].hide();
            labelSprites[1].hide();
        }
    }

    // Places the panel, its list and the scroll markers for the current layout.
    private static final void layoutPanel()
    {
        // A negative panelIndex means no panel, and nothing is moved.
        if(panelIndex >= 0)
        {
            // Shows at most 4 rows: with listSize 6, scroll 2 gives 4 rows, while scroll 3 gives 6
            // - 3 = 3.
            int rows = listSprite.scroll <= listSize - 4 ? 4 : listSize - listSprite.scroll;
            // Row height comes from the low byte of item 35's third info value; rows are separated
            // by 3-pixel gaps.
            int rowsHeight = rows * (Resources.items[35].info[2] & 0xff);
            int gaps = (rows - 1) * 3;
            switch(panelLayouts[panelIndex])
            {
            case 0:
                panelSprite.setPosition(23, 110 - panelSprite.height / 2);
                // Subtraction binds before the shift, so the list is centred in the panel: height
                // 60 with 4 rows of 10 gives (60 - 49) >> 1 = 5 pixels from the top.
                listSprite.setPosition(88, panelSprite.y + (panelSprite.height - (rowsHeight + gaps) >> 1));
                scrollUpSprite.setPosition(88, panelSprite.y + 1);
                scrollDownSprite.setPosition(88, panelSprite.y + panelSprite.height - 1);
                break;

            case 1:
                // Layouts 1 and 2 follow offsetX and offsetY and put the scroll-down marker 59
                // pixels below the panel top instead of using the panel height.
                panelSprite.setPosition(10 + offsetX, 110 + offsetY);
                listSprite.setPosition(75 + offsetX, panelSprite.y + (panelSprite.height - (rowsHeight + gaps) >> 1));
                scrollUpSprite.setPosition(75 + offsetX, panelSprite.y + 1);
                scrollDownSprite.setPosition(75 + offsetX, panelSprite.y + 60 - 1);
                break;

            case 2:
                panelSprite.setPosition(-20 + offsetX, 110 + offsetY);
                listSprite.setPosition(45 + offsetX, panelSprite.y + (panelSprite.height - (rowsHeight + gaps) >> 1));
                scrollUpSprite.setPosition(45 + offsetX, panelSprite.y + 1);
                scrollDownSprite.setPosition(45 + offsetX, panelSprite.y + 60 - 1);
                break;

            default:
                break;
            }
        }
    }

    private static final void selectIcon(int icon)
    {
        // A side with no selection (-1) reuses side 0's set; otherwise the set is icon + 1, so
        // icon 2 loads set 3.
        chosenIcons[side] = icon;
        loadedSets[side] = playerSelections[side] == -1 ? loadedSets[0] : icon + 1;
        Sprite.loadSet(loadedSets[side]);
        // The label text id is a base plus the icon, so each icon has its own name string.
        labelTexts[side] = getText(131126 + icon);
        // In entry mode 1 the first side shows the stored name for the current slot instead of the
        // icon name.
        if(entryMode == 1 && side == 0)
            setLabel(labelSprites[side], entryNames[slot][0].toString());
        else
            setLabel(labelSprites[side], labelTexts[side]);
    }

    // The second side may not take the icon the first side already chose.
    private static final boolean isSelectable(int item)
    {
        if(side == 0)
            return isItemUnlocked(item);
        return isItemUnlocked(item) && item != chosenIcons[0];
    }

    private static final boolean isItemUnlocked(int item)
    {
        // Bit test on the item mask; with the starting value 7, items 0 to 2 pass and item 3
        // fails.
        return (unlockedItems & 1 << item) != 0;
    }

    private static final void setTimeout(long delay)
    {
        // The deadline is measured from the current now, so now must be up to date before this is
        // called.
        deadline = now + delay;
    }

    private static final boolean hasTimedOut()
    {
        // Strictly after the deadline; after clearTimeout the deadline is 0, so any positive now
        // counts as timed out.
        return deadline < now;
    }

    private static final void clearTimeout()
    {
        deadline = 0L;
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
            if(readValue(data, offset) == -1)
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
            if(readValue(data, offset) == -1)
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
            if(readValue(data, offset) == -1)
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
        openResource(nodeResource);
        openResource(indexResource);
        releaseCache(-1);
        byte[] nodes = readResource(nodeResource);
        byte[] index = readResource(indexResource);
        // The table is built only once per kind; a later call only updates maxSegmentRows and the
        // release handling.
        if(segments[kind] == null && segments[kind] == null)
        {
            segments[kind] = new int[countRows(index)][];
            int base = 0;
            int column = 0;
            int entryCount = 0;
            int pairCount = 0;
            int total = 0;
            for(int row = 0; row < segments[kind].length; row++)
            {
                int count = 0;
                int length = rowLength(index, row);
                int start = rowOffset(index, row);
                for(int offset = start; offset < length * 4 + start; offset += 4)
                {
                    // Each index value names a node record 9 bytes long; the fields at offsets 4
                    // and 0 each add a slot unless they hold -1.
                    int node = 9 * readValue(index, offset);
                    int second = readValue(nodes, node + 4);
                    int first = readValue(nodes, node + 0);
                    if(second != -1)
                        count++;
                    if(first != -1)
                        count++;
                }

                // A row whose nodes hold only -1 values stays null.
                if(segments[kind][row] == null && count > 0)
                    segments[kind][row] = new int[count];
            }

            // The second pass repeats the walk and writes the offset-4 value before the offset-0
            // value; an index row [2] whose node has 40 at offset 4 and -1 at offset 0 becomes
            // {40}.
            for(int row = 0; row < segments[kind].length; row++)
            {
                int count = 0;
                int length = rowLength(index, row);
                int start = rowOffset(index, row);
                for(int offset = start; offset < length * 4 + start; offset += 4)
                {
                    int node = 9 * readValue(index, offset);
                    int second = readValue(nodes, node + 4);
                    int first = readValue(nodes, node + 0);
                    if(second != -1)
                        segments[kind][row][count++] = second;
                    if(first != -1)
                        segments[kind][row][count++] = first;
                }

            }

        }
        if(maxSegmentRows < segments[kind].length)
            maxSegmentRows = segments[kind].length;
        // When released, the node resource is closed and null is returned; otherwise its bytes are
        // returned, which is how initSegments keeps segmentData.
        if(release)
        {
            closeResource(nodeResource);
            releaseCache(-1);
            nodes = null;
        }
        Object unusedThird = null;
        return nodes;
    }

    private static final byte[] loadSegments(int kind, int resource, boolean release)
    {
        Object unused = null;
        openResource(resource);
        releaseCache(-1);
        byte[] data = readResource(resource);
        if(segments[kind] == null)
        {
            if(segments[kind] == null)
            {
                // Rows of length zero are left null.
                segments[kind] = new int[countRows(data)][];
                for(int row = 0; row < segments[kind].length; row++)
                    if(rowLength(data, row) != 0)
                        segments[kind][row] = new int[rowLength(data, row)];

            }
            int row = 0;
            int column = 0;
            int entries = 0;
            // Copies values row by row in file order; each marker moves to the next row and resets
            // the column.
            for(int offset = 0; offset < data.length - 1; offset += 4)
            {
                if(readValue(data, offset) == -1)
                {
                    row++;
                    column = 0;
                } else
                {
                    segments[kind][row][column] = readValue(data, offset);
                    column++;
                }
                entries++;
            }

            // Only updated when the table is first built.
            if(maxSegmentRows < segments[kind].length)
                maxSegmentRows = segments[kind].length;
        }
        if(release)
        {
            closeResource(resource);
            releaseCache(-1);
            data = null;
        }
        return data;
    }

    private static final int countSegmentSteps(int row)
    {
        // Only kinds 3 and 4 count; each row adds its entry count minus one.
        if(segments == null)
            return 0;
        int steps = 0;
        for(int kind = 3; kind < segments.length; kind++)
            if(segments[kind] != null && row < segments[kind].length && segments[kind][row] != null)
            {
                steps += segments[kind][row].length - 1;
                if(kind == 3)
                {
                    for(int entry = 0; entry < segments[kind][row].length; entry++)
                    {
                        // Kind 3 entries also add their part counts, so a row {a, b} with 3 and 2
                        // parts plus a single kind 4 entry gives 1 + 3 + 2 + 0 = 6.
                        openResource(segments[kind][row][entry]);
                        releaseCache(-1);
                        steps += partCount(segments[kind][row][entry]);
                    }

                }
            }

        return steps;
    }

    private static final void beginSegment(int row)
    {
        // All progress counters restart at zero for the new row.
        progress = 0;
        completedSteps = 0;
        totalSteps = 0;
        loadedSteps = 0;
        partStep = 0;
        partSize = 0;
        // Steps are counted only when segmentIndex is not yet marked loaded, while the count
        // itself uses row.
        if(!isSegmentLoaded(segmentIndex))
            totalSteps = countSegmentSteps(row);
        // Kinds 0 to 2 only have their resources opened here and add no steps.
        for(int kind = 0; kind < 3; kind++)
            if(hasSegmentEntry(kind, row, 0))
            {
                for(int entry = 0; entry < segments[kind][row].length; entry++)
                    openResource(segments[kind][row][entry]);

            }

        if(!isSegmentLoaded(segmentIndex))
            totalSteps += extraSteps();
    }

    // Loads one step of the entry; an entry may take several steps.
    private static final void loadSegmentPart(int kind, int row, int entry)
    {
        if(!hasSegmentEntry(kind, row, entry))
            return;
        // partStep 0 marks the start of an entry, when its resource id and part count are read.
        if(partStep == 0)
        {
            currentPart = segments[kind][row][entry];
            partSize = partCount(currentPart);
        }
        loadPart(currentPart, partStep);
        partStep++;
        // With 3 parts, the first two calls each lower remainingSteps and the third adds 3 to
        // completedSteps; partStep then returns to 0, so the next call starts an entry's parts
        // from the first again.
        if(partStep >= partSize)
        {
            completedSteps += partStep;
            partStep = 0;
        } else
        {
            remainingSteps--;
        }
    }

    private final void prepareSegmentEntry(int kind, int row, int entry)
    {
        if(!hasSegmentEntry(kind, row, entry))
            return;
        openResource(segments[kind][row][entry]);
        // Trims the cache every totalSteps / 4 entries, e.g. every 5th entry when totalSteps is
        // 20; for any nonzero entry totalSteps must be at least 4, or the modulo divides by zero.
        if(entry != 0 && entry % (totalSteps / 4) == 0)
            releaseCache(-1);
    }

    private static final void initSegments()
    {
        // Builds the tables only once; later calls do nothing.
        if(segments == null)
        {
            Object unused = null;
            segments = new int[5][][];
            // Kind 1 pairs node resource 130 with index resource 18 and keeps the node bytes for
            // applyLayerImages; kind 4 reads resource 18 again as a plain list.
            segmentData = loadIndexedSegments(1, 130, 18, false);
            loadSegments(0, 20, true);
            loadSegments(2, 23, true);
            loadSegments(3, 25, true);
            loadSegments(4, 18, true);
            // Allocated after all tables exist, so it covers the longest one.
            segmentLoaded = new boolean[maxSegmentRows];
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
        if(segments != null && kind < segments.length)
        {
            if(segments[kind] != null && row < segments[kind].length)
            {
                if(segments[kind][row] != null && entry < segments[kind][row].length)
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
        if(segmentLoaded != null && row < segmentLoaded.length && !segmentLoaded[row])
            return false;
        return true;
    }

    private static final void loadBackground(int value)
    {
        backgroundImage = loadImage(99);
        scaledValue = scale(value, 128);
    }

    private static final int maxTallyWidth()
    {
        // Widest of the four label strings built from side 0's tally counts, used to line up the
        // value column in drawResults.
        int widest = 0;
        int unused = 0;
        for(int i = 0; i < 4; i++)
        {
            int width = textWidth(new StringBuffer().append(getText(131103 + i)).append(" x").append(tally[0][i])
                    .toString());
            if(width > widest)
                widest = width;
        }

        return widest;
    }

    private static final int maxLabelWidth()
    {
        // Widest of the six fixed labels of the lower results block.
        int widest = textWidth(getText(131107));
        int width = textWidth(getText(131085));
        if(width > widest)
            widest = width;
        for(int i = 0; i < 4; i++)
        {
            int labelWidth = textWidth(getText(131108 + i));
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
        drawCentered(graphics, getText(47), 88, y - 20, 0);
        for(int i = 0; i < 4; i++)
        {
            drawText(graphics, new StringBuffer().append(getText(131103 + i)).append(" x").append(tally[0][i]).toString(), labelX, y,
                    0);
            drawText(graphics, new StringBuffer().append(": ").append(format(getText(131136), tally[1][i])).toString(), valueX, y, 0);
            // The tally total is the sum of the second row of tally, drawn later as its own line.
            total += tally[1][i];
            y += 10;
        }

        // The final record value sets the value column width, and resultX right-aligns every value
        // to the block's edge.
        int resultWidth = textWidth(format(new StringBuffer().append(": ").append(getText(131136)).toString(),
                records[record][3]));
        int blockWidth = maxLabelWidth() + 4 + resultWidth;
        int blockX = 88 - (blockWidth >> 1);
        int resultX = blockX + blockWidth - resultWidth;
        y += 20;
        drawCentered(graphics, getText(131108), 88, y, 0);
        y += 10;
        // y is advanced twice after the heading, leaving a blank line before the first value.
        String timeLabel = getText(131109);
        y += 10;
        drawText(graphics, timeLabel, blockX, y, 0);
        drawText(graphics, new StringBuffer().append(": ").append(format(getText(131136), timeBonus)).toString(), resultX, y, 0);
        String bonusLabel = getText(131110);
        y += 10;
        drawText(graphics, bonusLabel, blockX, y, 0);
        drawText(graphics, new StringBuffer().append(": ").append(format(getText(131136), bonus)).toString(), resultX, y, 0);
        String tallyLabel = getText(131107);
        y += 10;
        drawText(graphics, tallyLabel, blockX, y, 0);
        drawText(graphics, new StringBuffer().append(": ").append(format(getText(131136), total)).toString(), resultX, y, 0);
        // Screen 4 takes the score from levelScore; otherwise record column 4 halved picks the
        // levelTable row, so 5 reads row 2, column 2.
        int score = screen == 4 ? levelScore(currentLevel) : levelTable[records[record][4] >> 1][2];
        String scoreLabel = getText(131111);
        y += 10;
        drawText(graphics, scoreLabel, blockX, y, 0);
        drawText(graphics, new StringBuffer().append(": ").append(format(getText(131136), score)).toString(), resultX, y, 0);
        y += 20;
        drawText(graphics, getText(131085), blockX, y, 0);
        drawText(graphics, new StringBuffer().append(": ").append(format(getText(131136), records[record][3])).toString(), resultX, y, 0);
    }

    private static final void drawBonusNote(Graphics graphics)
    {
        int y = 88;
        int x = 88;
        // The note appears only when the slot's column 4 equals 15, wrapped at 120 pixels.
        if(records[slot][4] == 15)
            drawWrapped(graphics,
                    wrap(new StringBuffer().append(getText(131112)).append(format(getText(131136), 5000)).toString(),
                    120), x, y, 0);
    }

    // Unlocks the set, mode and item that follow the choice; returns whether anything new was unlocked.
    private static final boolean unlock(int choice, boolean adjust)
    {
        newUnlocks = 0;
        // With adjust, a choice below the first side's icon keeps its index and others move up
        // one; with chosenIcons[0] at 2, choice 3 gives 4, and choice 1 gives 1 before the next
        // check raises it to 2.
        int index = choice < chosenIcons[0] ? choice : choice + 1;
        if(chosenIcons[0] == 2 && choice == 1)
            index++;
        if(!adjust)
            index = choice;
        int previousSets = unlockedSets;
        loadedSets[0] = index + 1;
        // Shift binds after the addition, so index 2 sets bit 3 (value 8); the set is loaded only
        // when that bit is new.
        unlockedSets |= 1 << index + 1;
        if(unlockedSets != previousSets)
        {
            Sprite.loadSet(index + 1);
            newUnlocks |= 1;
        }
        int previousModes = unlockedModes;
        // Mode bits begin at 6, so index 2 stores 256 in lastModeBit for drawUnlocks.
        lastModeBit = 1 << 6 + index;
        unlockedModes |= 1 << 6 + index;
        if(unlockedModes != previousModes)
            newUnlocks |= 8;
        int previousItems = unlockedItems;
        // Items are unlocked only for index below 8, at bit index + 1.
        if(index < 8)
            unlockedItems |= 1 << index + 1;
        if(unlockedItems != previousItems)
            newUnlocks |= 4;
        return newUnlocks != 0;
    }

    private static final void drawUnlocks(Graphics graphics, int x, int y)
    {
        // Unlocks are recorded every time this draws.
        recordUnlocks(newUnlocks);
        y += 4;
        drawCentered(graphics, getText(131120), x + 77, y, 0);
        y += 20;
        if((newUnlocks & 8) != 0)
        {
            highestBit(unlockedModes);
            // The mode name comes from the position of lastModeBit, so 256 gives mode 8 and text
            // 70 + 8.
            int modeIndex = lowestBit(lastModeBit);
            String label = getText(131121);
            textWidth(label);
            drawText(graphics, label, x, y, 0);
            y += 11;
            drawText(graphics, getText(70 + modeIndex), x + 12, y, 0);
            y += 16;
        }
        if((newUnlocks & 1) != 0)
        {
            // The icon shown is from column 5 of Sprite.setData for the set after chosenIcons[1].
            int set = chosenIcons[1] + 1;
            String label = getText(131122);
            int width = textWidth(label);
            drawText(graphics, label, x, y + 1, 0);
            drawIcon(graphics, x + width + 4, y, Sprite.setData[set][5]);
            y += 16;
        }
        if((newUnlocks & 4) != 0)
        {
            // The named item is the highest unlocked one, read from the mask.
            int item = highestBit(unlockedItems);
            String label = getText(131124);
            int width = textWidth(label);
            drawText(graphics, label, x, y, 0);
            drawText(graphics, getText(131126 + item), x + width + 4, y, 0);
            y += 16;
        }
        y += 16;
        drawText(graphics, wrap(getText(131125), 171), x, y, 0);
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
        if(popupNode != null)
        {
            // An active popup is hidden on its own; otherwise the cursor and menu are hidden.
            if(popupNode.sprite.isActive())
            {
                popupNode.sprite.hide();
            } else
            {
                cursorSprite.hide();
                menuNode.sprite.hide();
            }
        }
    }

    private final void showAll()
    {
        // The timer is reset before anything is shown.
        resetTimer();
        showSprites();
        // A popup takes over: it is shown and the cursor and menu are hidden.
        if(popupActive)
        {
            popupNode.sprite.show();
            cursorSprite.hide();
            menuNode.sprite.hide();
        } else
        if(!paused && !busy)
        {
            // A side with no selection (-1) gets a locked cursor and menu.
            if(playerSelections[activeSide] == -1)
            {
                cursorSprite.locked = true;
                menuNode.sprite.locked = true;
            }
            cursorSprite.height = 0;
            if(!frozen)
                cursorSprite.show();
            // The root node's lock mirrors the cursor's, so both stay locked or free together.
            rootNode.sprite.locked = cursorSprite.locked;
            menuNode.sprite.show();
        }
    }

}
