/*
 * Draws a game screen's board panel and backgrounds into a shared back buffer, and builds menus
 * and message boxes from a fixed pool of label sprites. refreshState looks at the screen id on top
 * of screenStack to decide what to redraw into backGraphics. setMenu builds a menu by calling
 * layoutPanel first, to size and place layoutBar, and then layoutLabels, layoutRegion or
 * setLabelRange, which read layoutBar's position. advanceChoice moves the selection from key
 * deltas, and clearLabels returns the labels to the pool. A four-slot ring of queued texts feeds
 * addLabel's scrollable message box. Almost all state is static and shared between these methods.
 */
package app.game2;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas2 extends Canvas implements Runnable, PlayerListener {

    private static int playerIndex = 0;
    private static int appendIndex = 0;
    static int byteTally;
    static int clipTally;
    private static Object[] pool;
    private static int[] scratch;
    private static int copyIndex = 0;
    private static DataInputStream dataStream = null;
    private static int closeTally = 0;
    private static int imageTally = 0;
    public static int frameIndex;

    private VolumeControl[] volumeControls = new VolumeControl[14];
    private boolean pendingDelete = false;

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
     * Draws a 116x204 panel whose left edge is boardOffset. Only a quarter image is supplied; the
     * other three quarters are drawn from it with MIDP transforms. Transform 2 mirrors it
     * horizontally, 1 flips it vertically and 3 rotates it 180 degrees. Each copy sits 58 pixels
     * (half of 116) to the right of the first, or lower on the panel, or both.
     */
    private static final void drawPanel(Graphics graphics, Image panelImage) {
        graphics.setClip(boardOffset, clipOffsetY, 101 + boardOffset + 15, 220 + clipOffsetY);

        // Corner markers
        graphics.setColor(7345408);
        // Each corner of the 116x204 panel gets its own 4x4 square in a fixed colour. The offsets
        // 116 - 4 and 204 - 4 place the squares flush inside the far edges.
        graphics.fillRect(boardOffset, clipOffsetY, 4, 4);

        graphics.setColor(8932246);
        graphics.fillRect(boardOffset + 116 - 4, clipOffsetY, 4, 4);

        graphics.setColor(10166528);
        graphics.fillRect(boardOffset, clipOffsetY + 204 - 4, 4, 4);

        graphics.setColor(3539840);
        graphics.fillRect(boardOffset + 116 - 4, clipOffsetY + 204 - 4, 4, 4);

        // One quarter image mirrored into the four quadrants
        graphics.drawImage(panelImage, boardOffset, clipOffsetY, 4 | 16);
        graphics.drawRegion(panelImage, 0, 0, panelImage.getWidth(),
                panelImage.getHeight(), 2, boardOffset + 58, clipOffsetY, 4 | 16);
        graphics.drawRegion(panelImage, 0, 0, panelImage.getWidth(),
                panelImage.getHeight(), 1, boardOffset, 110,
                4 | 16);
        graphics.drawRegion(panelImage, 0, 0, panelImage.getWidth(),
                panelImage.getHeight(), 3, boardOffset + 58, 110,
                4 | 16);

        graphics.drawImage(loadImage(107), boardOffset + 25, 110 + clipOffsetY - 16, 4 | 16);

        int markerY = 147 + clipOffsetY;
        // The clip starts at markerY, so the circle drawn from markerY - 13 loses its upper part
        // and only the line and the lower arc show. The clip extends down to y = 191.
        graphics.setClip(15 + boardOffset, markerY, 86, 191 - markerY + 1);

        drawMarker(graphics, 15 + boardOffset, markerY, 101 + boardOffset,
                markerY, 43 + boardOffset, markerY - 13, 12381900);

        // The clip is widened again before the centre marks are drawn, because otherwise they
        // would be cut off by the marker band's clip.
        graphics.setClip(boardOffset, 0, 101 + boardOffset + 15, 220);

        drawCenterMark(graphics, 58 + boardOffset, 90);
        drawCenterMark(graphics, 58 + boardOffset, 123);
    }

    /**
     * Redraws the header and then the whole panel into the back buffer, using the shared
     * background quarter image.
     */
    private final void drawBoard() {
        Sprite.drawHeader();
        drawPanel(backGraphics, background);
    }

    /**
     * Draws image 60 onto both the given Graphics and backGraphics. When refreshState passes
     * backGraphics, the image is therefore drawn there twice. Scan lines go only onto the given
     * Graphics.
     */
    private final void drawBackground(Graphics graphics) {
        graphics.drawImage(loadImage(60), 0, 0, 4 | 16);
        graphics.setColor(4350852);
        backGraphics.drawImage(loadImage(60), 0, 0, 4 | 16);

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
                    if (clipEnabled2)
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
                // Screen 38 gets the plain background unless both game2Type and lastState are 5.
                // The other screens in this group show the board, unless this is the bottom of the
                // stack, the screen below is 53, or hasBackground is set.
                if (game2Type != 5
                        && screenStack[stackTop] == 38
                        && lastState != 5) {
                    clipDirty = true;
                    repaintNeeded = false;
                    backGraphics.setClip(0, 0, 176, 220);
                    drawBackground(backGraphics);
                } else if (stackTop == 0
                        || (screenStack[stackTop - 1] == 53 && (game2Type == 1 || game2Type == 2))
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
                if (clipEnabled2)
                    backGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                else
                    backGraphics.setClip(0, 0, 176, 220);
                backGraphics.drawImage(loadImage(60), 0, 0, 4 | 16);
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
        Image tileImage = loadImage(67);

        for (int x = 0; x < 176; x += 10) {
            graphics.setClip(x, 64, 10, 46);
            graphics.drawImage(tileImage, x, 64, 0x14);
            graphics.setClip(x, 64 + 46, 10, 46);
            graphics.drawRegion(tileImage, 0, 0, 10, 46, 3, x, 64 + 46, 0x14);
        }
    }

    /**
     * Draws a framed black box of 162x71 at the given origin. A picture is centred on the box, and
     * a 5-pixel dot plus the cursor sprite are offset from the centre by cameraPos. The title and
     * status texts are drawn on top.
     */
    static final void drawInfoPanel(Graphics graphics, int originX,
                                    int originY) {
        graphics.setClip(originX, originY, 163, 72);
        drawFrame(graphics, originX, originY, 162, 71);

        graphics.setColor(0);
        graphics.setClip(originX + 2, originY + 2, 159, 68);
        // The fill is larger than the box, but the inner clip set just before limits it to 159x68
        // inside the frame.
        graphics.fillRect(originX + 2, originY + 2, 162, 71);

        int centerX = 81 + originX;
        int centerY = 36 + originY;
        graphics.drawImage(loadImage(spriteIndices[0]), centerX, centerY,
                Graphics.HCENTER | Graphics.VCENTER);
        drawHelp(graphics, centerX, centerY);

        // cameraPos holds fixed-point values with 14 fraction bits. Shifting right by 14 gives
        // whole pixels; for example 32768 >> 14 = 2.
        int indicatorOffsetX = cameraPos[0] >> 0xE;
        int indicatorOffsetY = cameraPos[1] >> 0xE;

        graphics.setColor(31886);
        graphics.fillArc(centerX - 2 + indicatorOffsetX, centerY - 2 + indicatorOffsetY,
                5, 5, 0, 360);

        cursorItem.setAnim(finishedFlag ? 1 : 0);
        // drawingActive stays true only while cursorItem draws its parts, and it is reset straight
        // after.
        drawingActive = true;

        // The frame table entry is a byte, so & 0xff reads it as 0..255. Index 0 of each animation
        // row is skipped, and frames start at index 1.
        int frameId = SpriteSheet.cache[cursorItem.kind].frames[cursorItem.anim][1 + cursorItem.frame] & 0xff;
        cursorItem.drawParts(frameId, centerX + indicatorOffsetX, centerY + indicatorOffsetY, graphics);

        drawingActive = false;

        drawRichText(graphics, getText(131113), 25 + originX, 10 + originY, 0x00);
        // The status text id depends on finishedFlag, the same flag that chose the cursor's
        // animation above.
        drawRichText(graphics, getText(finishedFlag ? 131115 : 131114),
                103 + originX, 10 + originY, 0x00);
        drawCentered(graphics, getText(131116), 87, 59 + originY, 0x00);
    }

    /**
     * Walks the singly linked Body list from bodyHead and puts every body that is not done onto
     * its layer. Kind-0 sprites are given order 1 first.
     */
    private static final void runTasks() {
        for (Body body = bodyHead; body != null; body = body.next) {
            if (body.done) {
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
        for (Body body = bodyHead; body != null; body = body.next) {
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
        scrollUpButton.removeFromLayer();
        boardButton.removeFromLayer();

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

        // bankIndex picks which of the two labels2 names fills %a. When game2Type is 1, the
        // current entry's text takes the place of the label on the bankIndex 0 side.
        if (bankIndex == 0) {
            args[0] = (game2Type == 1 ? entryText[currentEntry2][0].toString() : labels2[bankIndex]);
            args[1] = labels2[1 - bankIndex];
        } else {
            args[0] = labels2[bankIndex];
            args[1] = (game2Type == 1 ? entryText[currentEntry2][0].toString() : labels2[1 - bankIndex]);
        }

        String modifiedTemplate = wrapText(
                replacePlaceholders(template, placeholders, args), 30 + 90);
        String text2 = modifiedTemplate;

        messageLabel = allocItem(text2);

        messageLabel.kind = 79;
        messageLabel.nextAnim = 0;
        messageLabel.layer = 2;
        messageLabel.order = 1;
        messageLabel.locked = true;

        // slotCount is the number of wrapped lines. scrollForward and scrollBack compare nextAnim,
        // the first visible line, against it.
        slotCount = countSegments(text2);
        messageLabel.addToLayer();

        infoBox.frame = 130;
        infoBox.anim = 60;
        infoBox.looping = false;
        infoBox.locked = true;
        infoBox.addToLayer();

        if (slotCount > 4) {
            boardButton.addToLayer();
        }

        // commandIndex is the ring slot being shown. Its type decides how the box is drawn.
        if (commandIndex >= 0) {
            switch (commandTypes[commandIndex]) {
                case 0: {
                    messageLabel.frame = 0;
                    infoBox.looping = true;
                    // For type 0 the box height is min(lines, 4) times (palette byte + 6), plus 6.
                    // For example, 3 lines with a palette value of 10 gives 3 * 16 + 6 = 54.
                    infoBox.anim = ((slotCount < 4) ? slotCount : 4)
                            * ((SpriteSheet.cache[35].palette[2] & 0xff) + 6) + 6;
                }
                break;

                default:
                    messageLabel.frame = 1;
            }
        }
    }

    private static final void queueText(int stringId, int infoType) {
        enqueueText(getText(stringId), infoType);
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
     * Scrolls the message box down by one page of 4 lines. For example, with slotCount 10,
     * nextAnim goes 0 to 4, which shows the up button, and then 4 to 8, which is at least 6 and so
     * hides the down button.
     */
    private static final void scrollForward() {
        if (messageLabel.nextAnim < slotCount - 1) {
            messageLabel.nextAnim += 4;

            if (messageLabel.nextAnim == 4) {
                scrollUpButton.addToLayer();
            }

            if (messageLabel.nextAnim >= slotCount - 4) {
                boardButton.removeFromLayer();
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
                scrollUpButton.removeFromLayer();
            }

            if (messageLabel.nextAnim <= slotCount - 4) {
                boardButton.addToLayer();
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
            String title = wrapText(getText(titleRes + contentRows - 1), 30 + 100);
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
            int lineLength = textWidth(
                    getText(startIndex + i));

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
                        wrapText(getText(startIndex + i), 130));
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
                labelButtons[i] = allocItem(getText(offsetId + i));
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
                int aN_BUTTONS = 1;

                switch (menuId) {
                    case 22: {
                        // Id 22 shows a single line whose text is template 22 filled with
                        // bonusValue.
                        String text = fillTemplate(getText(22), formatValue(bonusValue));
                        layoutPanel(backGraphics, 1, 22, true, false, true);
                        layoutRegion(1, 22, false, false, -1);

                        choiceCount = 0;
                        setItemLabel(labelButtons[0], wrapText(text, 130));

                        Object tm = null;

                        infoBox.anim += 15;
                    }
                    break;

                    case 24: {
                        layoutPanel(backGraphics, 1, 24, true, false, true);
                        layoutRegion(1, 24, false, false, -1);
                        choiceCount = 0;

                        // In this case both the panel and the label rows are laid out twice. The
                        // second layoutPanel call adds layoutBar to the layer again.
                        if (game2Type == 1
                                && difficulty != 3
                                && gameLevel != 4
                                && gameLevel != 5) {
                            aN_BUTTONS = 3;
                            layoutPanel(backGraphics, aN_BUTTONS, 24, false, false, true);
                            layoutRegion(aN_BUTTONS, 24, false, false, -1);
                            setItemLabel(labelButtons[0], wrapText(getText(24), 130));
                            setItemLabel(labelButtons[2], (Integer
                                    .toString(statTable[currentEntry2][5]) + getText(25)));
                        } else if (gameLevel == 4 && game2Type == 1) {
                            String msg = wrapText(
                                    fillTemplate(getText(23), formatValue(bonusValue - 1)), 130);

                            int n = countSegments(msg);
                            if (n > 3) {
                                // When the wrapped message has more than 3 lines, the panel is
                                // given one extra row per extra line. For example, 5 lines gives 3
                                // rows.
                                aN_BUTTONS = 1 + (n - 3);
                                layoutPanel(backGraphics, aN_BUTTONS, 24, true, false, true);
                                choiceCount = 0;
                            }

                            setItemLabel(labelButtons[0], msg);
                            Object tm = null;
                            Object homNay = null;
                        } else {
                            setItemLabel(labelButtons[0], wrapText(getText(24), 130));
                        }

                        infoBox.anim += 15;
                    }
                    break;

                    default: {
                        layoutPanel(backGraphics, 1, menuId, true, false, true);
                        layoutRegion(1, menuId, false, false, -1);
                        choiceCount = 0;
                        setItemLabel(labelButtons[0], wrapText(
                                getText(menuId), 130));
                    }
                }

                // Only the first aN_BUTTONS labels are centred on x = 88 and marked with nextAnim
                // 1.
                for (int i = 0; i < aN_BUTTONS; i++) {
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
                        setItemLabel(labelButtons[i], getText(0 + i));
                    }

                    labelButtons[i].locked = true;
                }

                // Playback is switched off whenever helpButton exists and is not looping, and the
                // toggle shown below follows that.
                if (helpButton != null && !helpButton.looping) {
                    canPlay = false;
                }

                // Rows 3 and 4 show the state of the muted and canPlay toggles. The loop below
                // aligns labels 3 to 5 with rows 0 to 2 at x = 117, and then labels 3 and 4 are
                // moved to x = 124.
                setItemLabel(labelButtons[3], getText(muted ? 0x20002 : 0x20003));
                setItemLabel(labelButtons[4], getText(canPlay ? 0x20002 : 0x20003));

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

                setItemLabel(labelButtons[7], getText(4));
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
                backGraphics.drawImage(loadImage(60), 0, 0, 4 | 16);

                gameOver2 = false;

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
                        setItemLabel(labelButtons[i], getText(70 + i));
                    }

                    labelButtons[i].x -= 6;
                }

                cursorButton.x = labelButtons[0].x - 6 - 2;
                setItemLabel(labelButtons[6], getText(85));

                choiceCount = 6;
            }
            break;

            default:
                break;
        }
    }

    /**
     * Frees every label the current menu allocated and hides the bar and the cursor. Leaving menu
     * 1 sets levelDone, and leaving menu 6 sets gameOver2.
     */
    private static final void clearLabels() {
        if (menuState == 1) {
            levelDone = true;
        } else if (menuState == 6) {
            gameOver2 = true;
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

        int delta = keyDelta(clipValues[2], clipValues[3]);

        if (!touch) {
            delta += keyDelta(clipValues[4], clipValues[5]);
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

        setItemLabel(labelButtons[choiceCount - 1], getText(firstTextId));
    }


    /**
     * errorIndex, errorText and errorShown describe a label that is showing an error.
     * advanceChoice puts errorText back on that label and resets these fields on the next
     * movement.
     */
    public static int errorIndex = -1;
    public static boolean errorShown = false;
    public static String errorText = null;
    public static byte[] rawBytes;
    private static Sprite lineSprite;
    private static Image[] rectImages = new Image[]{null, null};
    private static byte regionKind = 0;
    private static int roundRectIndex = -1;
    private static byte stringKind;
    private static byte arcKind;
    private static byte rectKind;
    private static int frameCount = 0;
    private static int pendingIndex = -1;
    static int groupTally;
    static Body bodyHead = null;
    static Body[] bodies;
    static int colorCode;
    int sleepTicks;
    static int startTick;
    static int stopTick;
    static int textStart;
    static int[] packedData;
    static int[][] pairTable = new int[5][2];
    static boolean dirtyFlag;
    static Body bodyCursor;
    static int yieldCount;
    static int phase;
    static int offsetX;
    static int offsetY;
    static int cursorIndex;
    static int repeatCount;
    static byte modeByte;
    static int levelCount;
    static boolean gameOver2;
    static boolean levelDone;
    static byte difficulty;
    static int gameLevel;
    static int game2Type;
    static int menuId;
    static int lastState;
    static int currentEntry2;
    static boolean finishedFlag;
    /**
     * cameraPos is in fixed point with 14 fraction bits; see drawInfoPanel.
     */
    static int[] cameraPos = newVector(0, 0);
    /**
     * labels and items form the 40-slot label pool. labels[i] is the text of items[i], and a free
     * sprite has kind -1.
     */
    static String[] labels = new String[40];
    static Sprite[] items = new Sprite[40];
    static Sprite cursorItem;
    static Sprite helpButton;
    static Sprite[] labelButtons = new Sprite[12];
    static int menuState;
    static int visibleCount;
    static int choiceCount;
    static boolean scrollable;
    static int selectedChoice;
    static Sprite cursorButton;
    static boolean drawingActive;
    static boolean clipEnabled2;
    static int[] clipRect = new int[4];
    static int scrollDelta;
    static Sprite messageLabel;
    static int slotCount;
    static Sprite boardButton;
    static Sprite scrollUpButton;
    /**
     * These are the placeholders that addLabel fills from labels2 and entryText.
     */
    static String[] placeholders = new String[]{"%a", "%p"};
    static int bonusValue;
    static String[] labels2 = new String[2];
    static int bankIndex;
    static boolean canPlay = true;
    static Sprite infoBox;
    static Sprite layoutBar;
    static boolean repaintNeeded;
    static boolean hasBackground;
    static int[] spriteIndices;
    static boolean clipDirty;
    /**
     * This is evaluated once when the class is initialised. bankIndex is still 0 then, so the
     * value is 60 and later changes to bankIndex do not update it.
     */
    static int boardOffset = 60 - bankIndex * 60;
    static int clipOffsetY = 8;
    static Image background;
    /**
     * advanceChoice reads indices 2 to 5 as two pairs for keyDelta.
     */
    static int[] clipValues = new int[8 * 4];
    static int[][] statTable = new int[3][7];
    static StringBuffer[][] entryText = new StringBuffer[3][1];
    /**
     * commandHead is the next slot to write and commandTail the next to read in the four-slot text
     * ring. Equal values mean the ring is empty.
     */
    static int commandHead;
    static int commandTail;
    static int commandIndex;
    static String[] commands;
    static int[] commandTypes;
    /**
     * These hold the stack of screen ids, with stackTop indexing the current one. refreshState and
     * drawBackground decide what to draw from the top entry.
     */
    int[] screenStack = new int[8];
    int stackTop;
    static boolean muted;
    /**
     * This is the back buffer that drawBoard, refreshState and the menu layouts draw into.
     */
    static Graphics backGraphics;
}
