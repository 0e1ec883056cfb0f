/*
 * Loads a packed sprite or font resource from a byte array into flat tables and renders it with
 * MIDP Graphics. load must run first: it fills image entry sizes, part records, part lists with
 * anchor boxes, sequence entries, palettes and pixel bytes. buildImages then decodes pixels
 * through the current palette into Image objects kept per palette, after which clearPixels and
 * releasePalettes can drop the raw data. Drawing goes from a sequence entry (drawFrameAt) to a
 * part list (drawAllParts, drawPartAt) to one image or colour rectangle (drawPart), with flip bits
 * XORed at each level, and measureFrame, calculatePartBox and resolveAnchor walk the same records
 * for boxes and marker points. Part list 0 doubles as a glyph set for measureText and drawText,
 * which share static size results with scrollText.
 */
package MMN;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Sprite sheet data: frames, parts, assembly order, palettes, and pixel data.
 * Handles loading, decoding, and rendering of the visual elements.
 */
class SpriteSheet {

    /**
     * Also gates the whole palette and pixel section of load and sizes pixelOffsets.
     */
    int frameCount;          // number of frames
    byte[] widths;           // width per frame
    byte[] heights;          // height per frame
    byte[] partCounts;       // number of parts per frame
    /**
     * Counted in part records, so the byte position is the record index times 4 or 5.
     */
    short[] partStarts;      // start index in part data for each frame
    byte[] anchors;          // [dx, dy, width, height] per part
    /**
     * Byte 0 holds the low 8 bits of an image id, bytes 1 and 2 signed x and y offsets, and the
     * flag byte (3, or 4 in extended records) carries flip bits in its low 4 bits and two more
     * image-id bits in its top 2.
     */
    byte[] partData;         // part data: [frameId, x_off, y_off, flags]
    byte[] seqLengths;       // number of frames per sequence
    short[] seqStarts;       // start index in sequence data
    /**
     * Five bytes per entry: part list index, duration in ticks, signed x and y offsets, and flip
     * bits in the low 4 bits.
     */
    byte[] seqData;          // sequence data
    int[][] palettes;        // color palettes
    int paletteCount;        // palettes count
    /**
     * Selects both the images row drawPart reads and the palette decodePixels uses.
     */
    public int currentPalette; // current palette index
    short pixelFormat;       // pixel format code
    byte[] pixelData;        // all pixel data
    /**
     * Holds frameCount + 1 entries, the last being the total size; read back with & 0xFFFF so
     * offsets up to 65535 survive the short cast.
     */
    short[] pixelOffsets;    // pixel offset per frame
    /**
     * Six bytes per entry: bytes 0 to 2 are blue, green and red, bytes 4 and 5 the rectangle width
     * and height.
     */
    byte[] fillColors;      // colors for empty frames (used as rectangles)
    boolean extendedEntries; // extended entries flag
    /**
     * Set by drawAllParts before each part and passed on by drawPart's 1×1 rectangle path.
     */
    int currentPart;         // index of the part currently being drawn

    private int lineHeight = 0;  // extra spacing between lines
    /**
     * Per-step deltas in 8-bit fixed point, set by setScroll; drawText multiplies them by
     * visibleLength.
     */
    private int scrollX;         // speed of horizontal scroll
    private int scrollY;         // speed of vertical scroll
    /**
     * Clamped by setScroll to the range 0 to the step total.
     */
    private int visibleLength;   // number of elapsed scroll steps

    /**
     * Shared by all sheets; every decodePixels call overwrites it, so each image's pixels must be
     * turned into an Image before the next decode.
     */
    static int[] decodeBuffer = new int[4096];  // reusable RGB decode buffer
    Image[][] images;        // decoded images per palette per frame
    /**
     * Bit p set means some part record pairs that image entry with palette p; buildImages skips
     * other combinations.
     */
    short[] paletteMask = null; // bit set of the palettes each frame is used with
    /**
     * Static, so every sheet shares them and each measureText call overwrites the last result;
     * scrollText reads textHeight from here.
     */
    static int textWidth;    // last measured text width
    static int textHeight;   // last measured text height
    /**
     * Indexed by the character code (the low byte only in drawText); the value picks a record of
     * part list 0 used as a glyph.
     */
    byte[] charMap;          // character to glyph index

    /** Parses all sprite data from raw bytes at `data` starting at index `pos`. */
    final void load(byte[] data, int pos, int paletteLimit, boolean extendedEntries) {
        // Any exception, such as reading past the end of truncated data, ends parsing silently and
        // leaves the fields filled so far.
        try {
            // header
            short magic = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            // A 4-byte little-endian value; bit 0x4000 selects the 5-byte part record layout that
            // buildImages and drawPartAt follow.
            int flags = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16)
                    + ((data[pos++] & 255) << 24);
            if ((flags & 0x4000) != 0) {
                this.extendedEntries = true;
            } else {
                this.extendedEntries = false;
            }

            // frame metadata
            this.frameCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            if (this.frameCount > 0) {
                this.widths = new byte[this.frameCount];
                this.heights = new byte[this.frameCount];
                // Tests the extendedEntries argument, not the field set from the header, so
                // fillColors exist only when the caller asks for them.
                if (extendedEntries) {
                    this.fillColors = new byte[this.frameCount * 6];
                }
                for (int f = 0; f < this.frameCount; f++) {
                    this.widths[f] = data[pos++];
                    // A negative width byte (128 to 255 unsigned) marks a colour rectangle entry:
                    // six colour bytes follow instead of a height, and the size is zeroed so
                    // buildImages skips it and drawPart takes its rectangle path.
                    if (this.widths[f] < 0) {
                        if (extendedEntries) {
                            this.fillColors[f * 6 + 0] = data[pos++];
                            this.fillColors[f * 6 + 1] = data[pos++];
                            this.fillColors[f * 6 + 2] = data[pos++];
                            this.fillColors[f * 6 + 3] = data[pos++];
                            this.fillColors[f * 6 + 4] = data[pos++];
                            this.fillColors[f * 6 + 5] = data[pos++];
                        } else {
                            // Skipping the six bytes keeps the next entry aligned when colours are
                            // not kept.
                            pos += 6;
                        }
                        this.widths[f] = 0;
                        this.heights[f] = 0;
                    } else {
                        this.heights[f] = data[pos++];
                    }
                }
            }

            // part data
            int partTotal = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            int bytesToCopy;
            if (partTotal > 0) {
                // Record size follows the header flag: partTotal 10 gives 50 bytes with extended
                // records, 40 otherwise.
                if (this.extendedEntries) {
                    this.partData = new byte[partTotal * 5];
                } else {
                    this.partData = new byte[partTotal << 2];
                }
                System.arraycopy(data, pos, this.partData, 0, this.partData.length);
                pos += this.partData.length;
            }

            // part section
            int sectionLen = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            // Each part list record is 4 bytes: part count, one skipped byte, and a 16-bit start
            // record index.
            if (sectionLen > 0) {
                this.partCounts = new byte[sectionLen];
                this.partStarts = new short[sectionLen];
                for (int i = 0; i < sectionLen; i++) {
                    this.partCounts[i] = data[pos++];
                    pos++;
                    this.partStarts[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
                // copy anchors
                bytesToCopy = sectionLen << 2;
                this.anchors = new byte[bytesToCopy];
                for (int i = 0; i < bytesToCopy; i++) {
                    this.anchors[i] = data[pos++];
                }
            }

            // sequence data
            int seqTotal = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            if (seqTotal > 0) {
                // Five bytes per sequence entry, matching the stride getFrameTime, measureFrame
                // and drawFrameAt use.
                this.seqData = new byte[seqTotal * 5];
                System.arraycopy(data, pos, this.seqData, 0, this.seqData.length);
                pos += this.seqData.length;
            }

            // sequence list
            int seqCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            // Same 4-byte layout as part lists: frame count, a skipped byte, 16-bit start entry.
            if (seqCount > 0) {
                this.seqLengths = new byte[seqCount];
                this.seqStarts = new short[seqCount];
                for (int i = 0; i < seqCount; i++) {
                    this.seqLengths[i] = data[pos++];
                    pos++;
                    this.seqStarts[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
            }

            // pixel data - only if frames exist
            if (this.frameCount <= 0) {
                return;
            }

            short pixelFormatVal = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            this.paletteCount = data[pos++] & 255;
            int colorDepth = data[pos++] & 255;
            // A stored depth of 0 stands for 256 colours, which one byte cannot hold.
            if (colorDepth == 0) {
                colorDepth = 256;
            }
            // -1 sizes the array to the stored count; any other value sizes it to the caller's
            // limit, while the loop fills paletteCount slots.
            if (paletteLimit == -1) {
                this.palettes = new int[this.paletteCount][];
            } else {
                this.palettes = new int[paletteLimit][];
            }
            for (int p = 0; p < this.paletteCount; p++) {
                this.palettes[p] = new int[colorDepth];
                if (pixelFormatVal == 17476) {
                    // raw 16-bit color values
                    this.palettes[p][0] = 0;
                    // Entry 0 is fixed at 0, fully transparent in ARGB, so its two stored bytes
                    // are skipped.
                    pos += 2;
                    for (int c = 1; c < colorDepth; c++) {
                        int color = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                        // The short cast sign-extends, so stored values from 0x8000 up become
                        // negative ints.
                        this.palettes[p][c] = (short) color;
                    }
                } else if (pixelFormatVal == 21781) {
                    // RGB555
                    this.palettes[p][0] = 0;
                    pos += 2;
                    for (int c = 1; c < colorDepth; c++) {
                        int color = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                        // Each 5-bit channel moves to the top of an 8-bit channel with alpha 255:
                        // 0x7FFF gives 0xFFF8F8F8.
                        this.palettes[p][c] = 255 << 24 | (color & 31744) << 9
                                | (color & 992) << 6 | (color & 31) << 3;
                    }
                }
            }
            // Read by decodePixels to choose how pixel bytes are unpacked.
            this.pixelFormat = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if (this.frameCount > 0) {
                this.pixelOffsets = new short[this.frameCount + 1];
                int totalSize = 0;
                // first pass - calculate offsets
                int scanPos = pos;
                for (int i = 0; i < this.frameCount; i++) {
                    int size = (data[scanPos++] & 255) + ((data[scanPos++] & 255) << 8);
                    this.pixelOffsets[i] = (short) totalSize;
                    scanPos += size;
                    totalSize += size;
                }
                this.pixelOffsets[this.frameCount] = (short) totalSize;
                this.pixelData = new byte[totalSize];
                // second pass - copy pixel data
                for (int i = 0; i < this.frameCount; i++) {
                    int size = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                    // The second pass re-reads each size and copies the bytes to the offset found
                    // in the first pass.
                    System.arraycopy(data, pos,
                            this.pixelData, this.pixelOffsets[i] & '\uffff', size);
                    pos += size;
                }
            }
        } catch (Exception e) {}
    }

    /** Creates images from raw pixel data for a range of frames and palettes. */
    final void buildImages(int paletteBase, int frameFrom, int frameTo, int fromPal, int toPal) {
        // Nothing to build for sheets without image entries.
        if (this.frameCount == 0) {
            return;
        }
        // -1 means through the last image entry; both bounds are inclusive.
        if (frameTo == -1) {
            frameTo = this.frameCount - 1;
        }
        if (decodeBuffer == null) {
            decodeBuffer = new int[4096];
        }
        // One row per stored palette, created on the first call only; releaseImages resets it.
        if (this.images == null) {
            this.images = new Image[this.paletteCount][];
        }
        // Built once from 5-byte part records: byte 0 is the image index and byte 3 the palette,
        // so a record with 7 and 2 there sets bit 2 of paletteMask[7].
        if (this.extendedEntries && this.partData != null) {
            int len = this.partData.length;
            if (this.paletteMask == null) {
                this.paletteMask = new short[this.frameCount];
                for (int i = 0; i < len; i += 5) {
                    int frameIdx = this.partData[i] & 255;
                    byte palIdx = this.partData[i + 3];
                    this.paletteMask[frameIdx] = (short) (this.paletteMask[frameIdx] | 1 << palIdx);
                }
            }
        }
        // In 4-byte mode the target row is created here; in extended mode the decode loop creates
        // it.
        if (!this.extendedEntries && this.images[toPal] == null) {
            this.images[toPal] = new Image[this.frameCount];
        }
        // A non-negative fromPal copies Image references from another row instead of decoding, so
        // both rows share the same objects.
        if (fromPal >= 0) {
            for (int i = frameFrom; i <= frameTo; i++) {
                this.images[toPal][i] = this.images[fromPal][i];
            }
        } else {
            // Non-extended sheets decode one palette, paletteBase; extended sheets walk every
            // stored palette, all written into row toPal.
            int endPal = paletteBase + 1;
            if (this.extendedEntries) {
                paletteBase = 0;
                endPal = this.paletteCount;
            }
            // decodePixels reads currentPalette, so it is switched for each pass and restored
            // afterwards.
            int savedPal = this.currentPalette;
            for (int p = paletteBase; p < endPal; p++) {
                if (this.extendedEntries && this.images[toPal] == null) {
                    this.images[toPal] = new Image[this.frameCount];
                }
                if (this.extendedEntries) {
                    this.currentPalette = p;
                } else {
                    this.currentPalette = paletteBase;
                }
                for (int i = frameFrom; i <= frameTo; i++) {
                    // Skips images that no part record pairs with palette p.
                    if (this.paletteMask != null && (this.paletteMask[i] >> p & 1) == 0) {
                        continue;
                    }
                    int width = this.widths[i] & 255;
                    int height = this.heights[i] & 255;
                    // Colour rectangle entries were given zero size by load, so they get no Image.
                    if (width <= 0 || height <= 0) {
                        continue;
                    }
                    // rgb is the shared decodeBuffer, which the next iteration overwrites.
                    int[] rgb = decodePixels(i, 0);
                    if (rgb == null) {
                        continue;
                    }
                    if (this.extendedEntries) {
                        this.images[toPal][i] = Image.createRGBImage(rgb, width, height, true);
                    } else {
                        this.images[toPal][i] = Image.createRGBImage(rgb, width, height, true);
                    }
                    rgb = null;
                }
            }
            this.currentPalette = savedPal;
        }
    }

    /** Draws a single part (by frame index) at a screen position. */
    final void drawPart(Graphics g, int frameId, int x, int y, int flags) {
        // frameId here is an image entry index, not a part list index.
        int w = this.widths[frameId] & 255;
        int h = this.heights[frameId] & 255;
        Image img = null;
        // Zero width marks a colour rectangle entry; without fillColors nothing is drawn.
        if (w <= 0) {
            if (this.fillColors == null) {
                return;
            }
            int idx = frameId * 6;
            int cw = this.fillColors[idx + 4] & 255;
            int ch = this.fillColors[idx + 5] & 255;
            // A 1×1 entry goes to GameCanvas2.drawEntry with the index of the part being drawn and
            // the colour as red, green, blue; any exception from it is dropped.
            if (cw == 1 && ch == 1) {
                try {
                    GameCanvas2.drawEntry(g, this.currentPart,
                            this.fillColors[idx + 2] & 255, this.fillColors[idx + 1] & 255,
                            this.fillColors[idx + 0] & 255, x, y);
                } catch (Exception e) {}
            } else {
                // setColor takes red, green, blue, so the stored byte order is blue, green, red.
                g.setColor(this.fillColors[idx + 2] & 255, this.fillColors[idx + 1] & 255, this.fillColors[idx + 0] & 255);
                g.fillRect(x, y, cw, ch);
            }
            return;
        }
        // Reads the row of the current palette, so buildImages must have filled it for this image.
        if (this.images != null && this.images[this.currentPalette] != null) {
            img = this.images[this.currentPalette][frameId];
        }
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        // Bit 1 flips horizontally and bit 2 vertically: both give TRANS_ROT180, bit 1 alone
        // TRANS_MIRROR, bit 2 alone TRANS_MIRROR_ROT180, which is a vertical flip; anchor 0 means
        // top-left.
        if ((flags & 1) != 0) {
            if ((flags & 2) != 0) {
                g.drawRegion(img, 0, 0, imgW, imgH, Sprite.TRANS_ROT180, x, y, 0);
            } else {
                g.drawRegion(img, 0, 0, imgW, imgH, Sprite.TRANS_MIRROR, x, y, 0);
            }
        } else if ((flags & 2) != 0) {
            g.drawRegion(img, 0, 0, imgW, imgH, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
        } else {
            g.drawRegion(img, 0, 0, imgW, imgH, Sprite.TRANS_NONE, x, y, 0);
        }
    }

    /** Decodes pixel data for a frame into an ARGB int array. */
    private final int[] decodePixels(int frameId, int flags) {
        // Writes w*h ARGB values into the shared decodeBuffer from the current palette and returns
        // that buffer, or null when the palette slot is empty.
        int w = this.widths[frameId] & 255;
        int h = this.heights[frameId] & 255;
        int[] rgb = decodeBuffer;
        int[] palette = this.palettes[this.currentPalette];
        if (palette == null) {
            return null;
        }

        byte[] src = this.pixelData;
        int srcIdx = this.pixelOffsets[frameId] & 0xffff;
        int dstIdx = 0;
        int count = w * h;
        // Two pixels per byte, high nibble first: byte 0x3A gives palette[3] then palette[10], so
        // a 4×2 image reads 4 bytes from its offset.
        if (this.pixelFormat == 5632) {
            // two 4-bit palette indices per byte
            while (dstIdx < count) {
                rgb[dstIdx++] = palette[src[srcIdx] >> 4 & 0xf];
                rgb[dstIdx++] = palette[src[srcIdx] & 15];
                srcIdx++;
            }
        }
        return rgb;
    }

    /**
     * Drops all decoded rows; buildImages rebuilds the table on its next call, which needs
     * pixelData and palettes still present.
     */
    final void releaseImages() {
        this.images = null;
    }

    /** Returns the duration (ticks) of the frame in this sequence. */
    final int getFrameTime(int seq, int frame) {
        // Entry index is start plus frame, times the 5-byte stride: start 3 and frame 2 read byte
        // 26. A duration of 0 keeps SpriteNode.advance from moving on.
        return this.seqData[(this.seqStarts[seq] + frame) * 5 + 1] & 255;
    }

    final int getPartX(int part, int index) {
        // Shift binds looser than +, so this computes (start + index) * 4 and assumes the 4-byte
        // part layout.
        int idx = this.partStarts[part] + index << 2;
        return this.partData[idx + 1];
    }

    /**
     * Byte 2 of a 4-byte part record is the signed y offset.
     */
    final int getPartY(int part, int index) {
        int idx = this.partStarts[part] + index << 2;
        return this.partData[idx + 2];
    }

    /** Computes the bounding box of a sequence frame. */
    final void measureFrame(int[] out, int seq, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        // Entry byte 0 picks the part list and bytes 2 and 3 its offset; the offset sign follows
        // flip bits 1 and 2 so a mirrored sprite mirrors its offset too.
        int idx = (this.seqStarts[seq] + frame) * 5;
        int part = this.seqData[idx] & 255;
        int offX;
        int offY;
        if ((flags & 1) != 0) {
            offX = offsetX + this.seqData[idx + 2];
        } else {
            offX = offsetX - this.seqData[idx + 2];
        }
        if ((flags & 2) != 0) {
            offY = offsetY + this.seqData[idx + 3];
        } else {
            offY = offsetY - this.seqData[idx + 3];
        }
        // & binds tighter than ^, so this is flags ^ (entry bits & 15): a flip stored in the entry
        // toggles the caller's flip.
        calculatePartBox(out, part, x, y, flags ^ this.seqData[idx + 4] & 15, offX, offY);
    }

    /** Computes the bounding box of a single part. */
    final void calculatePartBox(int[] out, int part, int originX, int originY, int flags, int offsetX, int offsetY) {
        // The box is returned in 8-bit fixed point around an origin in the same units, while
        // anchor values are whole pixels and are shifted to match.
        int idx = part << 2;
        byte dx = this.anchors[idx++];
        byte dy = this.anchors[idx++];
        int aw = this.anchors[idx++] & 255;
        int ah = this.anchors[idx++] & 255;
        int left = 0, top = 0;
        // Flipping mirrors the box about the origin: with dx -3 and width 10 it spans origin-3 to
        // origin+7 unflipped and origin-7 to origin+3 flipped.
        if ((flags & 1) != 0) {
            left = offsetX + (dx + aw);
        } else {
            left = offsetX - dx;
        }
        if ((flags & 2) != 0) {
            top = offsetY + (dy + ah);
        } else {
            top = offsetY - dy;
        }
        out[0] = originX - (left << 8);
        out[1] = originY - (top << 8);
        out[2] = out[0] + (aw << 8);
        out[3] = out[1] + (ah << 8);
    }

    /** Computes a filled rectangle bounding box. */
    final void fillBox(int[] out, int part, int x, int y, int flags) {
        // Origin is fixed point, so the image size is scaled by 256 to match.
        out[0] = x;
        out[1] = y;
        out[2] = x + ((this.widths[part] & 255) << 8);
        out[3] = y + ((this.heights[part] & 255) << 8);
    }

    /** Resolves the screen position of a special anchor point on a sprite frame. */
    final int[] resolveAnchor(int seq, int frame, int[] pos, int flags, int targetId) {
        // Without a horizontal flip pos[0] gains the entry's x byte, with one it loses it; pos[1]
        // follows bit 2 the same way.
        int idx = (this.seqStarts[seq] + frame) * 5;
        int part = this.seqData[idx] & 255;
        if ((flags & 1) != 0) {
            pos[0] += -this.seqData[idx + 2];
        } else {
            pos[0] -= -this.seqData[idx + 2];
        }
        if ((flags & 2) != 0) {
            pos[1] += -this.seqData[idx + 3];
        } else {
            pos[1] -= -this.seqData[idx + 3];
        }
        // Marker points are parts whose image entry has zero width or height; targetId counts them
        // in part order from 0, the match's offsets are applied with the same flip rule and pos
        // returned, else null.
        int count = this.partCounts[part] & 255;
        for (int p = 0; p < count; p++) {
            // Uses the 4-byte record stride and reads flags from byte 3.
            int pidx = this.partStarts[part] + p << 2;
            int partFlags = this.partData[pidx + 3] & 255;
            // The top two flag bits extend the image index: byte 5 with flags 0x40 gives 5 | 0x100
            // = 261.
            int sub = this.partData[pidx] & 255 | (partFlags & 192) << 2;
            int aw = this.widths[sub] & 255;
            int ah = this.heights[sub] & 255;
            if (aw <= 0 || ah <= 0) {
                if (targetId == 0) {
                    if ((flags & 1) != 0) {
                        pos[0] -= this.partData[pidx + 1];
                    } else {
                        pos[0] += this.partData[pidx + 1];
                    }
                    if ((flags & 2) != 0) {
                        pos[1] -= this.partData[pidx + 2];
                    } else {
                        pos[1] += this.partData[pidx + 2];
                    }
                    return pos;
                }
                targetId--;
            }
        }
        return null;
    }

    // After resolveAnchor:
    //   pos[0] = resolved screen X
    //   pos[1] = resolved screen Y

    /** Draws the given frame of a sequence at the given position. */
    final void drawFrameAt(Graphics g, int seq, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        // Same entry lookup and offset as measureFrame; parts are then drawn from x - offX, y -
        // offY.
        int idx = (this.seqStarts[seq] + frame) * 5;
        int part = this.seqData[idx] & 255;
        int offX;
        int offY;
        if ((flags & 1) != 0) {
            offX = offsetX + this.seqData[idx + 2];
        } else {
            offX = offsetX - this.seqData[idx + 2];
        }
        if ((flags & 2) != 0) {
            offY = offsetY + this.seqData[idx + 3];
        } else {
            offY = offsetY - this.seqData[idx + 3];
        }
        drawAllParts(g, part, x - offX, y - offY, flags ^ this.seqData[idx + 4] & 15, offX, offY);
    }

    /** Draws all parts of a frame individually. */
    final void drawAllParts(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        // currentPart is set before each part so drawPart's 1×1 path can pass the part index on.
        int count = this.partCounts[frame] & 255;
        for (int p = 0; p < count; p++) {
            this.currentPart = p;
            drawPartAt(g, frame, p, x, y, flags, offsetX, offsetY);
        }
    }

    /** Draws a single part at position, applying direction flags and offsets. */
    private final void drawPartAt(Graphics g, int frame, int partIdx, int x, int y, int flags, int offsetX, int offsetY) {
        int idx;
        // Stride follows extendedEntries: 5 bytes with flags in byte 4, else 4 bytes with flags in
        // byte 3.
        if (this.extendedEntries) {
            idx = (this.partStarts[frame] + partIdx) * 5;
        } else {
            idx = this.partStarts[frame] + partIdx << 2;
        }
        int dirFlags = this.partData[idx + (this.extendedEntries ? 4 : 3)] & 255;
        int imageId = this.partData[idx] & 255 | (dirFlags & 192) << 2;
        int drawX;
        int drawY;
        if ((flags & 1) != 0) {
            drawX = x - this.partData[idx + 1];
        } else {
            drawX = x + this.partData[idx + 1];
        }
        if ((flags & 2) != 0) {
            drawY = y - this.partData[idx + 2];
        } else {
            drawY = y + this.partData[idx + 2];
        }
        // After a flip the image size is also subtracted so it lands mirrored: x 100, offset 10,
        // width 16 draws at 74, covering 74 to 90 instead of 110 to 126.
        if ((flags & 1) != 0) {
            drawX -= this.widths[imageId] & 255;
        }
        if ((flags & 2) != 0) {
            drawY -= this.heights[imageId] & 255;
        }
        // The part's own low flag bits toggle the inherited flip before drawing.
        drawPart(g, imageId, drawX, drawY, flags ^ dirFlags & 15);
    }

    /**
     * decodePixels reads pixelData and pixelOffsets, so buildImages must have run for every needed
     * image before this; System.gc only requests a collection.
     */
    final void clearPixels() {
        this.pixelData = null;
        this.pixelOffsets = null;
        System.gc();
    }

    /**
     * Palettes feed decodePixels, so the same order applies: build images first, then release.
     */
    final void releasePalettes() {
        if (this.palettes != null) {
            for (int p = 0; p < this.palettes.length; p++) {
                if (this.palettes[p] != null) {
                    this.palettes[p] = null;
                }
            }
            this.palettes = null;
        }
        System.gc();
    }

    /**
     * Changes which images row drawPart uses and which palette the next decode reads.
     */
    final void setPalette(int idx) {
        this.currentPalette = idx;
    }

    final int getPalette() {
        return this.currentPalette;
    }

    private final int getLineHeight() {
        return this.lineHeight;
    }

    /**
     * Extra pixels added between lines by measureText and drawText.
     */
    final void setLineHeight(int height) {
        this.lineHeight = height;
    }

    /** Measures the bounding box of a text string. Results stored in textWidth/textHeight. */
    final void measureText(String text) {
        // Height starts at one line, the height of image entry 0; width ends as the widest line.
        textWidth = 0;
        textHeight = this.heights[0] & 255;
        int w = 0;
        boolean doubled = false;
        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);
            // Braces toggle doubled mode and take no width; each glyph inside adds one more
            // spacing unit.
            if (ch == 123) {  // '{'
                doubled = true;
                ch = -1;
            } else if (ch == 125) {  // '}'
                doubled = false;
                ch = -1;
            } else if (ch > 32) {
                ch = this.charMap[ch] & 255;
            } else if (ch == 32) {
                // partData[1], the x offset of the first record, serves as letter spacing; a space
                // advances the width of image entry 0 plus that spacing.
                w += (this.widths[0] & 255) + this.partData[1];
                continue;
            } else if (ch == 10) {
                if (w > textWidth) {
                    textWidth = w;
                }
                w = 0;
                textHeight += this.lineHeight + (this.heights[0] & 255);
                continue;
            }
            if (ch >= 0) {
                // A glyph advances its image width minus its x offset, plus spacing unless it is
                // last. With spacing 1, widths 6 and 5 and offsets 0, "AB" gives 7 + 5 = 12, then
                // 11 after the final subtraction.
                int part = this.partData[ch << 2] & 255;
                if (i == text.length() - 1) {
                    w += (this.widths[part] & 255) - this.partData[(ch << 2) + 1];
                } else {
                    w += (this.widths[part] & 255) - this.partData[(ch << 2) + 1] + this.partData[1];
                }
            }
            if (doubled && ch >= 0) {
                w += this.partData[1];
            }
        }
        if (w > textWidth) {
            textWidth = w;
        }
        // One spacing unit is taken off any non-zero width.
        if (textWidth > 0) {
            textWidth -= this.partData[1];
        }
    }

    /** Computes pixel-space scrolling for a visible text region. */
    final boolean scrollText(Graphics g, int x, int y, int w, int h, int stepsPerLine, int stepCount) {
        // Clips to the box, then sets a scroll that slides hidden lines up over stepsPerLine steps
        // each; returns true while stepCount lies within 0 to totalTime.
        g.setClip(x, y, w, h);
        // lineCount comes from Villager.lineCount, not from this sheet.
        byte lineCount = Villager.lineCount;
        // textHeight is the static result of the last measureText call on any sheet.
        int lineStep = GameCanvas2.font.getLineHeight() + textHeight;
        // These are the lines that do not fit in h. With 10 lines, h = 60 and a step of 12, 5
        // lines do not fit. With stepsPerLine 20, the scroll then lasts 100 steps and moves 60 px
        // up.
        int hiddenLines = lineCount - h / lineStep;
        // When everything fits, totalTime stays 1 and the distance 0, so the text does not move.
        int totalTime = 1;
        int totalScroll;
        if (hiddenLines <= 0) {
            totalScroll = 0;
        } else {
            totalTime = hiddenLines * stepsPerLine;
            totalScroll = hiddenLines * -lineStep;
        }
        setScroll(0, totalScroll, totalTime, stepCount);
        if (stepCount <= totalTime && stepCount >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Turns a total distance into a per-step fixed-point speed and clamps the step count. Distance
     * -60 over 100 steps gives scrollY -153 (division truncates); at step 50 drawText shifts by
     * (-153 * 50) >> 8 = -30.
     */
    private final void setScroll(int sx, int sy, int divisor, int scrollAmount) {
        this.scrollX = sx << 8;
        this.scrollX /= divisor;
        this.scrollY = sy << 8;
        this.scrollY /= divisor;
        this.visibleLength = divisor;
        if (scrollAmount <= this.visibleLength) {
            this.visibleLength = scrollAmount;
        }
        this.visibleLength = this.visibleLength < 0 ? 0 : this.visibleLength;
    }

    /**
     * Zero speed makes drawText's scroll offset 0 whatever visibleLength holds.
     */
    final void resetScroll() {
        this.scrollY = 0;
        this.scrollX = 0;
    }

    /** Draws text using this sprite sheet's font. On screen 20 a '%' is replaced by the MIDlet version. */
    final void drawText(Graphics g, String text, int x, int y, int align, int palette) {
        // palette selects the palette used for the glyphs.
        setPalette(palette);
        // Subtracts the first record's y offset so glyph offsets measure from y.
        y -= this.partData[2];
        if (GameCanvas2.screenId == 20) {
            int pos = text.indexOf('%');
            if (pos != -1) {
                text = text.substring(0, pos)
                        + ((MIDlet) SoundPlayer.midlet).getAppProperty("MIDlet-Version")
                        + text.substring(pos + 1, text.length());
            }
        }
        boolean measured = false;
        // 42 is 2 | 8 | 32, the Graphics VCENTER, RIGHT and BOTTOM values; only these need the
        // whole text measured first.
        if ((align & 42) != 0) {
            measureText(text);
            if ((align & 8) != 0) {
                x -= textWidth;
            }
            if ((align & 32) != 0) {
                // BOTTOM puts the text's bottom one pixel above y; VCENTER moves it up half the
                // height.
                y -= textHeight + 1;
            } else if ((align & 2) != 0) {
                y -= textHeight >> 1;
            }
        }
        int col = x;
        int row = y;
        boolean doubled = false;
        // Offset is speed times elapsed steps, back from fixed point.
        int scrollOffX = col + ((this.scrollX * this.visibleLength) >> 8);
        int scrollOffY = row + ((this.scrollY * this.visibleLength) >> 8);
        for (int i = 0; i < text.length(); i++) {
            // HCENTER centres each line on its own: the line is measured, half its width removed,
            // and measured resets at each newline, overwriting the static sizes.
            if (!measured && (align & 1) != 0) {
                int lineEnd = text.indexOf('\n', i);
                if (lineEnd != -1) {
                    measureText(text.substring(i, lineEnd));
                } else {
                    measureText(text.substring(i, text.length()));
                }
                scrollOffX -= textWidth >> 1;
                measured = true;
            }
            // Only the low byte of a character selects its glyph.
            int ch = text.charAt(i) & 255;
            if (ch == 32) {
                scrollOffX += (this.widths[0] & 255) + this.partData[1];
            } else if (ch == 10) {
                measured = false;
                scrollOffX = col;
                scrollOffY += this.lineHeight + (this.heights[0] & 255);
            } else {
                int part = 0;
                if (ch == 123) {  // '{'
                    part = -1;
                    doubled = true;
                } else if (ch == 125) {  // '}'
                    part = -1;
                    doubled = false;
                } else {
                    part = this.charMap[ch] & 255;
                }
                // Glyph index 0 draws nothing and takes no width; braces use -1 for the same
                // effect.
                if (part > 0) {
                    int glyphW = this.widths[this.partData[part << 2] & 255] & 255;
                    // Glyphs are records of part list 0 drawn unflipped; doubled mode redraws one
                    // pixel to the right and adds a spacing unit.
                    drawPartAt(g, 0, part, scrollOffX, scrollOffY, 0, 0, 0);
                    if (doubled) {
                        drawPartAt(g, 0, part, scrollOffX + 1, scrollOffY, 0, 0, 0);
                        scrollOffX += this.partData[1];
                    }
                    // The advance matches measureText but always includes spacing, also after the
                    // last glyph.
                    scrollOffX += (this.widths[this.partData[part << 2] & 255] & 255) - this.partData[(part << 2) + 1] + this.partData[1];
                }
            }
        }
    }
}
