package MMN;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UI, menu entry rendering and selection logic.
 */
public final class GameCanvas2 extends Canvas implements Runnable {
    static byte[][] dataTables;
    static byte[][][] costTable;
    static byte[] sequence;
    static int[] menuLayout;
    static byte[] buffer;
    static int screenId;
    static int menuStep;
    static int cursor;
    static boolean needsRedraw;
    static byte lastKey;
    static byte[][] frameBytes;
    static SpriteNode[] sprites;
    static SpriteSheet[] fonts;
    static SpriteSheet[][] frameGroups;
    static Villager[] cells;
    static SpriteSheet[] icons;
    static SpriteNode[] animations;
    static byte stage;
    static byte nextScreen;
    static int imageIndex;
    static int currentLevel;
    static int blinkTick;
    static int animTimer;
    static boolean fillEnabled;
    static SpriteSheet font;
    static Image overlayImage;
    static int[] graphicIds;
    static String[] labels;
    static int[] widthTable;
    static int[] palette;
    static int lastPressed;
    static boolean paused;
    static int[] stepValues;
    static int maxIndex;
    static String playerName;
    static String statusText;
    static boolean locked;
    static Graphics screenGraphics;
    private long startTime;
    static byte[] savedBytes;
    static long animTime;
    static long frameDelta;
    private static long lastFrameTime;
    public static long flags;
    static boolean hasItem;
    static int[] contextData;
    public static Image[] frameImages;
    private static int[] colorTable;
    private static int colorIndex;
    static byte[] equipTable;
    static {
        menuLayout = new int[]{0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
        buffer = new byte[252];
        lastKey = -1;
        imageIndex = -1;
        currentLevel = 0;
        fillEnabled = false;
        graphicIds = new int[16];
        labels = new String[16];
        widthTable = null;
        // Eight RGB colours indexed by player.stats[12].
        palette = new int[]{16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
        stepValues = new int[32];
        screenGraphics = null;
        animTime = 0L;
        frameDelta = 0L;
        lastFrameTime = 0L;
        flags = 0L;
        // contextData indices up to 19 are read in drawEntry.
        contextData = new int[21];
        // Four bytes per subChoice, read as upper frame, upper palette, lower frame and lower
        // palette.
        equipTable = new byte[]{67, 10, 16, 66, 47, 70, 2, 0, 69, -56, 19, 66, 47, -56, 2, 70};
    }

    /**
     * Draws element {@code event} of the current menu layout at the given position.
     */
    static final void drawEntry(Graphics graphics, int event, int left, int spare, int right, int x, int y) {
        Graphics g = graphics;
        int icon = -1;
        int t_str = -1;
        String text = null;

        int behaviour;
        // The layout is chosen from the current sequence of a fixed animation node. Screen 18 uses
        // node 13 while contextData[0] is -1 and node 14 while a row is being painted; every other
        // screen uses node 7.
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
        // A value of 255 in left means centred, and 255 in right means right-aligned; otherwise
        // the entry is left-aligned. All three are top-anchored.
        if (left == 255) {
            anchor = 16 | 1;
        } else if (right == 255) {
            anchor = 16 | 8;
        } else {
            anchor = 16 | 4;
        }

        // Every call starts with a full-screen clip. Case 2 of behaviour 25 narrows the clip, and
        // the end of this method restores it only when text is drawn.
        g.setClip(0, 0, 176, 203);

        // Behaviour 24 sets no text, string id or icon, so entries on that layout draw nothing.
        if (behaviour != 24) {
            if (behaviour == 25) {
                SpriteNode button = animations[5];
                // For behaviour 25 the left and right anchors swap, and x is mirrored below.
                if (left == 255) {
                    anchor = 16 | 1;
                } else if (right == 255) {
                    anchor = 16 | 4;
                } else {
                    anchor = 16 | 8;
                }
                // For example, x = 20 becomes 156 on the 176-pixel-wide screen.
                x = 176 - x;
                // The confirm step is screen 17 with cursor 63. It changes the labels chosen
                // below.
                int confirmStep = screenId == 17 && cursor == 63 ? 1 : 0;
                // This is 1 when nextScreen is 0 or 21, or when stage is 0.
                int noNextScreen = nextScreen != 0 && stage != 0 && nextScreen != 21 ? 0 : 1;

                // At stage 25 nothing is drawn for this layout.
                if (stage != 25) {
                    switch (event) {
                        case 1:
                            if (confirmStep != 0) {
                                t_str = 908;
                            } else {
                                if ((screenId == 16 || screenId == 15) && stage != 77) {
                                    t_str = 0;
                                }
                            }
                            break;
                        case 2:
                            if (screenId == 16 || confirmStep != 0 || screenId == 15) {
                                if (stage != 77) {
                                    button.sheet.drawFrameAt(g, 31, 0, x, y, 0, 0, 0);
                                }
                                break;
                            }

                            if (screenId != 17 && stage != 67) {
                                g.setColor(0);
                                // This clears a 40 by 13 strip in the bottom-right corner (x from
                                // 136 to 176, y from 189 to 202) before drawing into it. The clip
                                // stays narrowed until the next call or a text draw.
                                g.setClip(136, 189, 40, 13);
                                g.fillRect(136, 189, 40, 13);
                                animations[10].setSequence(3);
                                animations[10].x = x << 8;
                                animations[10].y = y << 8;
                                animations[10].paint(g);
                                if (screenId == 18 || stage == 3 || stage == 4 || stage == 34 || stage == 16) {
                                    // The anchor value 40 is BOTTOM | RIGHT, which places the
                                    // text's lower-right corner at (174, 198).
                                    font.drawText(g, Texts.getString(0), 174, 198, 40, 0);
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
                            // The button frame is drawn only when neither of these conditions
                            // holds.
                            if (stage != 67 && noNextScreen != 1 && screenId == 8
                                    || (stage != 27 || locked || WorldRenderer.vars[31] != 0
                                            || (Villager.eventFlags[14] != 1 || Villager.flagSet[14])
                                                    && Villager.eventFlags[7] != 1 && Villager.eventFlags[28] != 1)
                                            && stage != 77 && screenId == 16) {
                                break;
                            }
                            button.sheet.drawFrameAt(g, 31, 0, x, y, 0, 0, 0);
                            break;
                        case 4:
                            if (screenId == 15) {
                                t_str = 401;
                            } else if (screenId == 17 && cursor == 63) {
                                t_str = 849;
                            } else if (screenId == 17) {
                                t_str = 848;
                            } else {
                                if (stage == 27 && WorldRenderer.vars[31] == 0) {
                                    if (((Villager.eventFlags[14] != 1 && Villager.eventFlags[7] != 1 && Villager.eventFlags[28] != 1) || locked)) {
                                        break;
                                    }

                                    t_str = 874;
                                    break;
                                }

                                if (stage == 77) {
                                    t_str = 849;
                                } else if (stage == 67) {
                                    t_str = 849;
                                } else if (screenId != 16 && noNextScreen != 0) {
                                    t_str = 796;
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
                // The mask turns negative event types into 128..255 instead of a negative icon
                // index.
                icon = Villager.lastEventType & 0xff;
            } else if (behaviour == 47) {
                switch (event) {
                    case 2:
                        g.drawImage(overlayImage, x, y, 20);
                        break;
                    case 3:
                        if (screenId != 7 && !WorldRenderer.resumed) {
                            SpriteNode sprite = sprites[0];

                            // Put the saved copies of the frame's part images back into the sheet.
                            if (frameImages != null) {
                                // The image array is rebuilt at its recorded length, colorIndex.
                                // Only the slots listed in colorTable are refilled, from fresh
                                // copies of the images saved on the first call. All other slots of
                                // the new array stay null.
                                sprite.sheet.images[0] = new Image[colorIndex];
                                for (int i = 0; i < colorTable.length; ++i) {
                                    if (frameImages[i] != null) {
                                        sprite.sheet.images[0][colorTable[i]] = Image.createImage(frameImages[i],
                                                0,
                                                0,
                                                frameImages[i].getWidth(),
                                                frameImages[i].getHeight(),
                                                0);
                                    }
                                }
                            }

                            // On the first call frameImages is null, so the restore above is
                            // skipped and the copies are taken here. While frameImages stays
                            // non-null, the snapshot is never taken again.
                            if (sprite.sheet.images != null && sprite.sheet.images[0] != null) {
                                // First time: save copies of the images used by the current frame's parts.
                                if (frameImages == null) {
                                    // seqData holds five bytes per frame, and the first byte is
                                    // the frame id. For example, if sequenceStarts[sequence] is 3
                                    // and frame is 2, then step is (3 + 2) * 5 = 25, and the frame
                                    // id is read from seqData[25].
                                    int step = (sprite.sheet.sequenceStarts[sprite.sequence] + sprite.frame) * 5;
                                    int frameId = sprite.sheet.seqData[step] & 0xff;
                                    int partCount = sprite.sheet.partCounts[frameId] & 0xff;
                                    frameImages = new Image[partCount];
                                    colorTable = new int[partCount];

                                    for (int part = 0; part < partCount; ++part) {
                                        // partData also holds five bytes per part, and the first
                                        // byte is the slot in images[0]. colorTable[part] keeps
                                        // that slot so the restore above can put each copy back in
                                        // the same place.
                                        int offset = (sprite.sheet.partStarts[frameId] + part) * 5;
                                        colorTable[part] = sprite.sheet.partData[offset] & 0xff;
                                    }
                                    // This records the length of the sheet's image array. The
                                    // restore can then rebuild an array of the same size, so that
                                    // every colorTable slot is in range.
                                    colorIndex = sprite.sheet.images[0].length;

                                    // A part whose image slot was null at snapshot time keeps a
                                    // null entry. The restore loop then leaves that slot empty.
                                    for (int part = 0; part < colorTable.length; ++part) {
                                        if (sprite.sheet.images[0][colorTable[part]] != null) {
                                            frameImages[part] = Image.createImage(sprite.sheet.images[0][colorTable[part]],
                                                    0,
                                                    0,
                                                    sprite.sheet.images[0][colorTable[part]].getWidth(),
                                                    sprite.sheet.images[0][colorTable[part]].getHeight(),
                                                    0);
                                        }
                                    }
                                }

                                animations[17].sheet.drawFrameAt(g, 86, 0, x, y, 0, 0, 0);
                                sprite.setSequence(0);

                                sprite.x = x << 8;
                                sprite.y = y << 8;
                                // The sprite is drawn with the player's palette, taken from
                                // cells[0].flags[15].
                                sprite.sheet.setPalette(cells[0].flags[15]);
                                sprite.paint(g);
                            }
                        }
                        break;
                    case 4:
                        if (Villager.currentText != null) {
                            // When bit 256 of textFlags is set and lastPressed is 0, string 913 is
                            // shown instead of the current text.
                            if ((Villager.textFlags & 256) != 256 || lastPressed != 0) {
                                text = Villager.wrapText(Villager.currentText, 158);
                            } else {
                                text = Villager.wrapText(Texts.getString(913), 158);
                            }

                            // This centres the text horizontally on the 176-pixel screen (TOP |
                            // HCENTER at x = 88).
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
                    text = Villager.wrapText(Texts.getString(820), 168);
                }
            } else if (behaviour == 49) {
                if (event > 0) {
                    if (cells[0].stats[0] == 0) {
                        // Event 1 maps to 822 or 925, and each later event maps to the next id.
                        // Which range is used depends on whether cells[0].stats[0] is 0.
                        t_str = 822 + (event - 1);
                    } else {
                        t_str = 925 + (event - 1);
                    }
                } else {
                    t_str = 821;
                }
            } else if (behaviour == 50) {
                if (event == 1) {
                    drawGraphic(g, x, y - 15);
                }
            } else if (behaviour == 51) {
                if (event == 2) {
                    text = Villager.wrapText(Texts.getString(828), 168);
                }
            } else {
                switch (screenId) {
                    case 15:
                        wrapped = 0;
                        switch (event) {
                            case 1:
                                t_str = 862;
                                break;
                            case 2: {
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
                                // Layout entries from 3 upward stand for locations, so event 3 is
                                // location 0.
                                int location = event - 3;
                                int frame = 22;
                                int blinkFrame = 0;
                                int present = 0;
                                // This counts villagers among the first 39 whose location matches
                                // and whose eventFlags and presentFlags are both 1. A count of 0
                                // gives frame 96 below unless a higher rule applies.
                                for (int i = 0; i < 39; i++) {
                                    if (Villager.locations[i] == location && Villager.eventFlags[i] == 1 && Villager.presentFlags[i] == 1) {
                                        present++;
                                    }
                                }
                                // The rules are checked in priority order: cursor (23), then
                                // marked location (24), then empty (96), and otherwise frame 22.
                                if (cursor == location) {
                                    frame = 23;
                                } else if (Villager.markedLocation == location) {
                                    // blinkFrame is 0 for six ticks and 1 for the next six, giving
                                    // a 12-tick cycle.
                                    blinkFrame = blinkTick % 12 < 6 ? 0 : 1;
                                    frame = 24;
                                } else if (present == 0) {
                                    frame = 96;
                                }
                                // Frame 96 comes from icons[1]. Frames 22 to 24 come from
                                // icons[0].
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
                                    // Positions go in as 8-bit fixed point, and the bounds come
                                    // back in the same units (left, top, right, bottom). The
                                    // marker is placed at the horizontal centre of the frame, on
                                    // its top edge.
                                    icons[0].measureFrame(bounds, frame, 0, x << 8, y << 8, 0, 0, 0);
                                    SpriteNode marker = animations[2];
                                    marker.x = (bounds[0] + bounds[2]) / 2;
                                    marker.y = bounds[1];
                                    marker.paint(g);
                                    // Once sequence 2 finishes, the marker switches to sequence 3,
                                    // and this check does not switch it again.
                                    marker.advance();
                                    if (marker.sequence == 2 && marker.isFinished()) {
                                        marker.setSequence(3);
                                    }
                                }
                                // This overlay is shown for 8 of every 12 animTime ticks.
                                if (location == Villager.locations[currentLevel] && animTime % 12L < 8L) {
                                    icons[0].drawFrameAt(g, 26, 0, x, y, 0, 0, 0);
                                }
                                // When vars[0] is 30 or more, frame 25 marks location 2. Below 30,
                                // it marks location 0.
                                if ((WorldRenderer.vars[0] >= 30 ? 1 : 0) == 1 && location == 2
                                        || (WorldRenderer.vars[0] >= 30 ? 1 : 0) == 0 && location == 0) {
                                    icons[0].drawFrameAt(g, 25, 0, x, y, 0, 0, 0);
                                }
                                // vars[24] is used only when vars[25] is not -1. It is an index
                                // into Villager.locations, so it must be 0..38.
                                if (WorldRenderer.vars[25] != -1) {
                                    byte target = WorldRenderer.vars[24];
                                    if (location == Villager.locations[target]) {
                                        icons[1].drawFrameAt(g, 94, 0, x, y, 0, 0, 0);
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    case 16: {
                        Villager player = cells[0];

                        switch (stage) {
                            case 24:
                                if (behaviour == 13) {
                                    switch (event) {
                                        case 12:
                                            t_str = 859;
                                            break;
                                        case 13:
                                            wrapped = 1;
                                            // cells[4].stats[1] is used directly as a string id.
                                            text = Texts.getString(860) + " " + Texts.getString(cells[4].stats[1]);
                                            break;
                                        case 14:
                                            wrapped = 1;
                                            Villager.wrapText(Villager.currentText, 176 - x * 2);
                                            anchor = 17;
                                            x = 82;
                                            text = Villager.wrapText(Villager.currentText, 156);
                                            break;
                                        case 15: {
                                            Image image = Villager.images[3];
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
                                    // cells[0] is the player, so contextData[0] counts from the
                                    // first cell after it.
                                    Villager other = cells[1 + contextData[0]];
                                    wrapped = 1;
                                    switch (event) {
                                        case 14:
                                            wrapped = 0;
                                            t_str = 856;
                                            break;
                                        case 15:
                                            t_str = other.stats[1];
                                            break;
                                        case 16:
                                            // String 857 is used only when contextData[2],
                                            // contextData[3] and contextData[4] add up to exactly
                                            // 3.
                                            t_str = contextData[2] + contextData[3] + contextData[4] == 3 ? 857 : 858;
                                            break;
                                        case 17: {
                                            Image image = Villager.images[contextData[0]];
                                            g.drawImage(image, x - image.getWidth() / 2, y - image.getHeight() / 2, 20);
                                            break;
                                        }
                                        case 18:
                                            // String ids step by two per contextData[0]. The wrap
                                            // width leaves the same margin on both sides; for
                                            // example, x = 20 gives 136.
                                            text = Villager.wrapText(Texts.getString(806 + contextData[0] * 2), 176 - x * 2);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 26: {
                                // contextData[0] offsets each block of four rows. For example,
                                // event 21 with contextData[0] = 1 gives slot 21 + 1 - 20 = 2.
                                int slot = event + contextData[0];
                                if (event >= 20 && event <= 23) {
                                    slot -= 20;
                                    // widthTable holds a stat index for each slot. The label id is
                                    // 180 plus that index.
                                    t_str = 180 + widthTable[slot];
                                    break;
                                }
                                if (event >= 24 && event <= 27) {
                                    slot -= 24;
                                    WorldRenderer.drawStatBars(g, widthTable[slot], x, y, 5);
                                    break;
                                }
                                if (event >= 33 && event <= 36) {
                                    slot -= 33;
                                    wrapped = 1;
                                    text = Integer.toString(player.stats[widthTable[slot]]);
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
                                        text = WorldRenderer.formatMoney(player.stats[35]);
                                        break;
                                    case 38:
                                        t_str = 886;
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
                                        sprites[0].sheet.setPalette(player.flags[15]);
                                        sprites[0].sheet.drawFrameAt(g, 0, 0, x, y, 0, 0, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 27: {
                                if (behaviour == 20) {
                                    wrapped = 1;
                                    switch (event) {
                                        case 8:
                                            wrapped = 0;
                                            t_str = 802;
                                            break;
                                        case 9:
                                            t_str = 873;
                                            break;
                                        case 10:
                                            t_str = 803;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                Villager member = cells[Villager.enrolledIds[contextData[0]]];
                                switch (event) {
                                    case 3:
                                        icon = 84 + member.stats[0];
                                        break;
                                    case 4:
                                        if (behaviour == 21) {
                                            wrapped = 1;
                                        }
                                        t_str = member.stats[1];
                                        break;
                                    case 5:
                                        Villager.drawMeter(g, member, x, y);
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
                        Villager player = cells[0];
                        // This always equals player.stats[0]; for example, stats[0] = 1 gives (7 +
                        // 2 - 7) / 2 = 1.
                        int group = (7 + player.stats[0] * 2 - 7) / 2;
                        int selected = contextData[0];
                        int option = contextData[1];
                        if (behaviour == 33) {
                            switch (event) {
                                case 25:
                                    t_str = 814;
                                    break;
                                case 27:
                                    t_str = 180;
                                    break;
                                case 29:
                                    t_str = 181;
                                    break;
                                case 30:
                                    icon = 84 + player.stats[0];
                                    break;
                                case 31:
                                    text = playerName;
                                    break;
                                case 33:
                                    t_str = 884;
                                    break;
                                case 35:
                                    // The stats are shown with fixed offsets: +1 for stats 4 and
                                    // 6, and +2 for stat 8.
                                    text = "" + (player.stats[4] + 1);
                                    break;
                                case 36:
                                    text = "" + (player.stats[6] + 1);
                                    break;
                                case 37:
                                    text = "" + (player.stats[8] + 2);
                                    break;
                                case 38:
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
                                    t_str = 192;
                                    break;
                                case 43:
                                    // stats[12] indexes the eight-entry palette, so it must be
                                    // 0..7.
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
                            // The sprite advances after painting. The next sequence is chosen only
                            // once the current one reports finished.
                            spr.advance();
                            if (spr.isFinished()) {
                                // sequence[0] is a cursor, and the sequence ids to play start at
                                // sequence[1]. Because of the modulus, the cursor stays in 0 ..
                                // length - 2. For example, with length 4 it cycles 0, 1, 2 and
                                // plays sequence[1], sequence[2] and sequence[3] in turn.
                                sequence[0]++;
                                sequence[0] %= (sequence.length - 1);
                                spr.setSequence(sequence[sequence[0] + 1]);
                            }
                        } else if (cursor == 0) {
                            wrapped = 1;
                            if (event == 2) {
                                t_str = 180;
                            } else if (event == 3) {
                                icon = 84 + player.stats[0];
                            }
                        } else if (cursor == 1 || cursor == 63) {
                            wrapped = 1;
                            if (event == 2) {
                                t_str = 181;
                            } else if (event == 3) {
                                text = playerName;
                            }
                        } else if (cursor == 2) {
                            wrapped = 1;
                            t_str = 884;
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
                                    t_str = 192;
                                }
                            }
                        }
                        break;
                    }
                    case 18: {
                        Villager player = cells[0];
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
                                // argument of getTileData.
                                int firstColumn = contextData[2] == 0 ? 1 : 0;
                                if (contextData[0] == -1) {
                                    if (behaviour == 2) {
                                        switch (event) {
                                            case 10:
                                                for (int row = 0; row < 9; row++) {
                                                    int seq = 9;
                                                    // Pages hold nine rows that are 16 pixels apart.
                                                    // contextData[3] is the page number, so page 2, row
                                                    // 4 gives index 22.
                                                    int index = row + contextData[3] * 9;
                                                    if (index == contextData[1]) {
                                                        seq = 11;
                                                        // contextData[6] and contextData[7] keep the screen
                                                        // position of the highlighted row, which is the last
                                                        // one found on this page.
                                                        contextData[6] = x;
                                                        contextData[7] = y + row * 16;
                                                    }
                                                    // Rows whose index is past maxIndex are not painted,
                                                    // so the last page may show fewer than nine rows.
                                                    if (index <= maxIndex) {
                                                        SpriteNode node = animations[14];
                                                        node.setSequence(seq);
                                                        node.x = x << 8;
                                                        node.y = y + row * 16 << 8;
                                                        // contextData[0] holds the row being painted only
                                                        // while node.paint runs. The check above sends any
                                                        // drawEntry call made with a row value to the
                                                        // per-row branch below, so the value must go back to
                                                        // -1 afterwards.
                                                        contextData[0] = row;
                                                        node.paint(g);
                                                    }
                                                }
                                                // This resets contextData[0] to -1 so that later
                                                // entries take the list-building branches again
                                                // instead of the per-row branch.
                                                contextData[0] = -1;
                                                // This branch applies only when contextData[5] is
                                                // exactly 2.
                                                if (contextData[5] >= 2 && contextData[5] == 2) {
                                                    if (selected == 0) {
                                                        // Entry 0 has no element in stepValues, so it maps
                                                        // to 0. Entry n maps to stepValues[n - 1] + 1; for
                                                        // example, selected 3 gives stepValues[2] + 1.
                                                        applyHeight(0);
                                                    } else {
                                                        applyHeight(stepValues[selected - 1] + 1);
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
                                                    // Here the row count comes from cells[0].flags[1].
                                                    // Rows with index flags[1] or higher stay hidden.
                                                    if (index <= cells[0].flags[1] - 1) {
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
                                                    applyHeight(selected);
                                                }
                                                break;
                                            case 14:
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
                                                t_str = 850;
                                                break;
                                            case 17:
                                                icon = 79;
                                                break;
                                            case 18:
                                                wrapped = 1;
                                                text = WorldRenderer.formatMoney(10);
                                                break;
                                            case 20:
                                                wrapped = 1;
                                                t_str = 170;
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
                                                    int seq = 9;
                                                    int index = row + contextData[3] * 9;
                                                    if (index == contextData[1]) {
                                                        seq = 11;
                                                        contextData[6] = x;
                                                        contextData[7] = y + row * 16;
                                                    } else if (index == 0 || firstColumn == 1 && Villager.getTileData(index - 1, -1) != -1
                                                            || firstColumn == 0 && Villager.getTileData(-1, index - 1) != -1) {
                                                        seq = 10;
                                                    }
                                                    // In this list only indices below contextData[4] are
                                                    // painted.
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
                                                    applyHeight(selected);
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
                                                        tile = Villager.getTileData(selected - 1, -1);
                                                    } else {
                                                        tile = Villager.getTileData(-1, selected - 1);
                                                    }
                                                    // When getTileData returns -1, the colour falls back
                                                    // to the player's own stat: 7 for contextData[2] ==
                                                    // 0, and 9 otherwise.
                                                    if (tile == -1) {
                                                        if (contextData[2] == 0) {
                                                            tile = player.stats[7];
                                                        } else {
                                                            tile = player.stats[9];
                                                        }
                                                    }
                                                    // The mask turns negative values into 128..255
                                                    // before they are used as a palette index.
                                                    g.setColor(frameGroups[group][2].palettes[tile & 0xff][5]);
                                                    g.fillRect(x, y, 17, 9);
                                                }
                                                break;
                                            case 16:
                                                wrapped = 1;
                                                t_str = 850;
                                                break;
                                            case 17:
                                                icon = 79;
                                                break;
                                            case 18:
                                                wrapped = 1;
                                                // Entry 0 is shown with a cost of 0. Every other
                                                // entry reads costTable by the player's stats[0],
                                                // then contextData[2], then contextData[1].
                                                if (contextData[1] != 0) {
                                                    text = WorldRenderer.formatMoney(costTable[cells[0].stats[0]][contextData[2]][contextData[1]]);
                                                    break;
                                                }
                                                text = WorldRenderer.formatMoney(0);
                                                break;
                                            case 19: {
                                                int choice = contextData[1];
                                                if (choice > 0) {
                                                    int tile;
                                                    if (contextData[2] == 0) {
                                                        tile = Villager.getTileData(choice - 1, -1);
                                                    } else {
                                                        tile = Villager.getTileData(-1, choice - 1);
                                                    }
                                                    if (tile != -1) {
                                                        t_str = 851;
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
                                            drawGraphic(g, x, y);
                                        }
                                        break;
                                    }
                                    if (behaviour != 4 && behaviour != 6) {
                                        break;
                                    }
                                    wrapped = 1;
                                    t_str = 852 + (event - 1);
                                    break;
                                }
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
                                int row = contextData[0];
                                // In the per-row branch, row comes from contextData[0], which is
                                // set while the list node paints. The same index rule applies:
                                // page * 9 + row.
                                int index = contextData[3] * 9 + row;
                                wrapped = 1;
                                if (stage == 59 || stage == 60) {
                                    if (index == 0) {
                                        t_str = 854;
                                    } else {
                                        text = Texts.getString(855) + " " + stepValues[index - 1];
                                    }
                                }
                                if (stage != 62 && stage != 64 && stage != 63) {
                                    if (index == 0) {
                                        t_str = 854;
                                        break;
                                    }
                                    text = Texts.getString(855) + " " + (index - 1);
                                    break;
                                }
                                // Row index 0 is labelled with string 854. Other rows show their
                                // index minus one after the label text.
                                if (index == 0) {
                                    t_str = 854;
                                    break;
                                }
                                text = Texts.getString(184) + " " + (index - 1);
                                break;
                            }
                            case 48:
                            case 49:
                                if (behaviour == 16) {
                                    switch (event) {
                                        case 6: {
                                            animations[17].sheet.drawFrameAt(g, 86, 0, x, y, 0, 0, 0);
                                            SpriteNode actor = WorldRenderer.actors[WorldRenderer.selectedIndex];
                                            actor.x = x << 8;
                                            actor.y = y << 8;
                                            int[] bounds = actor.getOutput();
                                            // After this step and the next one, the actor's output
                                            // box starts exactly at (x, y). These lines shift the
                                            // actor by the gap between the box's top-left corner
                                            // and the entry position.
                                            actor.x -= bounds[0] - (x << 8);
                                            actor.y -= bounds[1] - (y << 8);
                                            // This centres the box horizontally on x and lifts it
                                            // by its full height so that its bottom edge sits on
                                            // y. It then moves down 40 * 64 = 2560 units, which is
                                            // 10 pixels in the 8-bit fixed-point coordinates.
                                            actor.x -= (bounds[2] - bounds[0]) / 2;
                                            actor.y -= bounds[3] - bounds[1];
                                            actor.y += 40 * 64;
                                            actor.paint(g);
                                            break;
                                        }
                                        case 8:
                                            wrapped = 1;
                                            t_str = 850;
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
                                            SpriteNode actor = WorldRenderer.actors[WorldRenderer.selectedIndex];
                                            int paletteIndex = actor.sheet.getPalette();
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
                                            // equipTable holds four bytes per subChoice: upper
                                            // frame, upper palette, lower frame and lower palette.
                                            // Its 16 bytes cover subChoice 0 to 3. The & 0xff mask
                                            // reads negative bytes as 128..255.
                                            int lowerFrame = equipTable[WorldRenderer.subChoice * 4 + 2] & 0xff;
                                            sheet.setPalette(equipTable[WorldRenderer.subChoice * 4 + 3] & 0xff);
                                            // These are four (dx, dy) pairs for the lower frame:
                                            // (-16, 0), (-16, 16), (-32, 8) and (0, 8).
                                            int[] offsets = {-16, 0, -16, 16, -32, 8, 0, 8};
                                            for (int i = 0; i < 4; i++) {
                                                sheet.drawFrame(g, lowerFrame, x + offsets[i * 2 + 0],
                                                        y + offsets[i * 2 + 1], 0, 0, 0);
                                            }
                                            int upperFrame = equipTable[WorldRenderer.subChoice * 4 + 0] & 0xff;
                                            sheet.setPalette(equipTable[WorldRenderer.subChoice * 4 + 1] & 0xff);
                                            // The upper frame goes on the left two positions, and
                                            // upperFrame + 1 goes on the right two, at the same
                                            // rows as the lower pairs minus 8.
                                            sheet.drawFrame(g, upperFrame, x - 16, y - 8, 0, 0, 0);
                                            sheet.drawFrame(g, upperFrame, x - 32, y - 8 + 8, 0, 0, 0);
                                            sheet.drawFrame(g, upperFrame + 1, x, y - 8, 0, 0, 0);
                                            sheet.drawFrame(g, upperFrame + 1, x + 16, y - 8 + 8, 0, 0, 0);
                                            break;
                                        }
                                        case 8:
                                            wrapped = 1;
                                            t_str = 850;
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
                                            int column = 1;
                                            // Stage 53 reads the upper palette byte (column 1),
                                            // and stage 54 reads the lower palette byte (column
                                            // 3).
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

        // Resolving the string id here means any t_str set above replaces a text value set in the
        // same branch.
        if (t_str >= 0) {
            text = Texts.getString(t_str);
        }

        // The full-screen clip is restored after text so that later drawing on this Graphics is
        // not confined to a clip left by drawText.
        if (text != null) {
            font.drawText(g, text, x, y, anchor, wrapped);
            font.resetScale();
            g.setClip(0, 0, 176, 203);
        }

        // The icon is drawn after the text, always from icons[1], at the same x and y that the
        // text used.
        if (icon >= 0) {
            icons[1].drawFrameAt(g, icon, 0, x, y, 0, 0, 0);
        }
    }
}
