package MMN;

import javax.microedition.lcdui.Graphics;

/**
 * A positioned sprite instance. Wraps a SpriteSheet with a screen position,
 * current sequence/frame, parent node for hierarchical positioning, flip/rotation
 * transform flags, and animation timing.
 */
class SpriteNode {

    /**
     * Position is in 8-bit fixed point: 5 px is stored as 1280.
     */
    int x;
    int y;
    int transform;       // flip flags
    SpriteSheet sheet;      // sprite sheet
    int sequence;        // current sequence (-1 = no sequence)
    int frame;           // current frame within sequence
    int tick;            // frame timer (ticks accumulated); -1 means frame-only
    int[] box;           // bounding box [x1, y1, x2, y2]
    SpriteNode parent;   // parent node for coordinate inheritance

    SpriteNode() {}

    SpriteNode(SpriteSheet sheet, int x, int y, SpriteNode parent) {
        this.x = x << 8;  // store as 8-bit fixed-point
        this.y = y << 8;
        this.sheet = sheet;
        this.box = new int[4];
        this.parent = parent;
    }

    final void setSequence(int seq) {
        // Setting the running sequence again keeps its frame and tick, so this can be called every
        // tick.
        if (seq != this.sequence) {
            this.sequence = seq;
            this.frame = 0;
            this.tick = 0;
        }
    }

    /** Returns true if the current sequence has finished its last frame. */
    final boolean isFinished() {
        if (this.sequence < 0) {
            return true;
        }
        if (this.frame != (this.sheet.seqLengths[this.sequence] & 255) - 1) {
            return false;
        }
        int frameTime = this.sheet.getFrameTime(this.sequence, this.frame);
        // A zero-duration frame never advances, so a sequence ending in one counts as finished as
        // soon as it gets there.
        return frameTime == 0 || this.tick == frameTime - 1;
    }

    /** Returns the total animation duration (ticks) of a sequence. */
    final int getSequenceDuration(int seq) {
        // Zero-duration frames add nothing to the total.
        int total = 0;
        int frames = this.sheet.seqLengths[seq] & 255;
        for (int f = 0; f < frames; f++) {
            total += this.sheet.getFrameTime(seq, f);
        }
        return total;
    }

    /** Draws this sprite node. Handles three render modes based on state:
     *  - tick &gt;= 0: draws current sequence frame with animation
     *  - sequence &gt;= 0: draws a single image (fallback)
     *  - frame &gt;= 0: draws all parts individually (fallback)
     */
    final void paint(Graphics g) {
        if (this.sheet == null) {
            return;
        }
        int rawX = this.x;
        int rawY = this.y;
        // Parent offsets are added in fixed point before the shift, so sub-pixel parts add up: two
        // half-pixel offsets give one pixel.
        for (SpriteNode origin = this.parent; origin != null; origin = origin.parent) {
            rawX += origin.x;
            rawY += origin.y;
        }
        int drawX = toPixelX(rawX);
        int drawY = toPixelY(rawY);
        if (this.tick >= 0) {
            this.sheet.drawFrameAt(g, this.sequence, this.frame, drawX, drawY, this.transform, 0, 0);
        } else if (this.sequence >= 0) {
            // With tick below 0, sequence is used as a frame id and drawn as one image; otherwise
            // frame is used as a part-set index.
            this.sheet.drawPart(g, this.sequence, drawX, drawY, this.transform);
        } else if (this.frame >= 0) {
            this.sheet.drawAllParts(g, this.frame, drawX, drawY, this.transform, 0, 0);
        }
    }

    /** Resolves a special anchor position by index. Returns [x, y] screen position. */
    final int[] getAnchor(int anchorId) {
        // This uses the node's own position only, without parents, and returns null when the frame
        // has no such anchor.
        int[] pos = new int[2];
        pos[0] = this.x >> 8;  // 8-bit -> pixel
        pos[1] = this.y >> 8;
        return this.sheet.resolveAnchor(this.sequence, this.frame, pos, this.transform, anchorId);
    }

    /** Advances the animation frame timer. */
    final void advance() {
        if (this.sheet == null) {
            return;
        }
        if (this.tick < 0) {
            return;
        }
        int frameTime = this.sheet.getFrameTime(this.sequence, this.frame);
        // A zero-duration frame holds, and the sequence never leaves it.
        if (frameTime == 0) {
            return;
        }
        this.tick++;
        if (frameTime > this.tick) {
            return;
        }
        this.tick = 0;
        this.frame++;
        // Sequences loop back to frame 0.
        if (this.frame >= (this.sheet.seqLengths[this.sequence] & 255)) {
            this.frame = 0;
        }
    }

    final int[] getBox() {
        if (this.box == null) {
            this.box = new int[4];
        }
        // The box is in fixed point and uses the node's own position only, without parents.
        if (this.sheet != null) {
            if (this.tick >= 0) {
                this.sheet.measureFrame(this.box, this.sequence, this.frame, this.x, this.y, this.transform, 0, 0);
            } else if (this.sequence >= 0) {
                this.sheet.fillBox(this.box, this.sequence, this.x, this.y, this.transform);
            } else if (this.frame >= 0) {
                this.sheet.calculatePartBox(this.box, this.frame, this.x, this.y, this.transform, 0, 0);
            }
        }
        return this.box;
    }

    /** Converts 8-bit fixed-point coordinate to pixel space. */
    private static final int toPixelX(int v) {
        // The arithmetic shift rounds toward negative infinity: -1 in fixed point gives -1 px.
        return v >> 8;
    }

    private static final int toPixelY(int v) {
        return v >> 8;
    }
}
