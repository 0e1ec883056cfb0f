package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sheet of frames and animations, drawn in one of its palettes, which also draws text when
 * glyphData maps characters to frames.
 *
 * Bytes read by load (from the given offset):
 * u8 frame count F; F x (u8 width, u8 height, s8 x offset, s8 y offset);
 * u8 animation count A; A x (u8 length L, L x u8 frame);
 * u8 palette count P, u8 colour count C, P x C x u24 RGB (big-endian);
 * then each frame's pixels, one colour index a byte, row by row. Index 0 is transparent.
 */
class ImageSheet {

    // Character code -> frame index, 0xFF for none
    byte[] glyphData;
    // Pixel bytes of the loaded sheet, and where each frame's pixels start in it
    byte[] dataCache;
    int[] frameTable;
    // Scratch buffer for turning a frame into an image
    int[] imageCache;
    int[] frameWidths;
    int[] frameHeights;
    int[] offsetX;
    int[] offsetY;
    byte[][] animations;
    int[][] palettes;
    // Frames rendered per palette
    Image[][] images;
    int palette;
    int spacing;

    ImageSheet() {
    }

    final void load(byte[] data, int offset) {
        if (data == null) {
            frameWidths = new int[0];
            return;
        }
        int pos = offset;
        int count = data[pos++] & 0xff;
        frameWidths = new int[count];
        frameHeights = new int[count];
        offsetX = new int[count];
        offsetY = new int[count];
        for (int i = 0; i < count; i++) {
            frameWidths[i] = data[pos++] & 0xff;
            frameHeights[i] = data[pos++] & 0xff;
            offsetX[i] = data[pos++];
            offsetY[i] = data[pos++];
        }
        animations = new byte[data[pos++] & 0xff][];
        for (int i = 0; i < animations.length; i++) {
            animations[i] = new byte[data[pos++] & 0xff];
            for (int j = 0; j < animations[i].length; j++) animations[i][j] = data[pos++];
        }
        int paletteCount = data[pos++] & 0xff;
        int colours = data[pos++] & 0xff;
        palettes = new int[paletteCount][colours];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colours; c++) {
                palettes[p][c] = 0xFF000000 | ((data[pos] & 0xff) << 16) | ((data[pos + 1] & 0xff) << 8) | (data[pos + 2] & 0xff);
                pos += 3;
            }
        }
        frameTable = new int[count];
        for (int i = 0; i < count; i++) {
            frameTable[i] = pos;
            pos += frameWidths[i] * frameHeights[i];
        }
        dataCache = data;
        images = new Image[paletteCount][count];
    }

    final void setSpacing(int value) {
        spacing = value;
    }

    final void setStyle(int style) {
        palette = style;
    }

    /** Renders frames first to last (-1: to the end) in the given palette ahead of drawing. */
    final void renderFrames(int paletteIndex, int first, int last, int flags) {
        if (last < 0) last = frameWidths.length - 1;
        for (int i = first; i <= last; i++) getImage(paletteIndex, i);
    }

    private final Image getImage(int paletteIndex, int index) {
        if (images == null || paletteIndex >= images.length || index < 0 || index >= frameWidths.length) return null;
        if (images[paletteIndex][index] == null && dataCache != null && frameTable != null) {
            int size = frameWidths[index] * frameHeights[index];
            if (size == 0) return null;
            if (imageCache == null || imageCache.length < size) imageCache = new int[size];
            int pos = frameTable[index];
            for (int i = 0; i < size; i++) {
                int colour = dataCache[pos + i] & 0xff;
                imageCache[i] = colour == 0 ? 0 : palettes[paletteIndex][colour];
            }
            images[paletteIndex][index] = Image.createRGBImage(imageCache, frameWidths[index], frameHeights[index], true);
        }
        return images[paletteIndex][index];
    }

    /** Draws a whole frame with its offset, moved by (ox, oy); flags 1 mirrors, 2 flips. */
    final void drawFrame(Graphics g, int index, int x, int y, int flags, int ox, int oy) {
        Image image = getImage(palette, index);
        if (image == null) return;
        int transform = Sprite.TRANS_NONE;
        if ((flags & 3) == 1) transform = Sprite.TRANS_MIRROR;
        else if ((flags & 3) == 2) transform = Sprite.TRANS_MIRROR_ROT180;
        else if ((flags & 3) == 3) transform = Sprite.TRANS_ROT180;
        int dx = (flags & 1) != 0 ? -offsetX[index] - frameWidths[index] : offsetX[index];
        int dy = (flags & 2) != 0 ? -offsetY[index] - frameHeights[index] : offsetY[index];
        g.drawRegion(image, 0, 0, frameWidths[index], frameHeights[index], transform, x + dx + ox, y + dy + oy, Graphics.TOP | Graphics.LEFT);
    }

    final void drawFrame(Graphics g, int animation, int animFrame, int x, int y, int flags, int ox, int oy) {
        if (animations == null || animation < 0 || animation >= animations.length || animFrame >= animations[animation].length) return;
        drawFrame(g, animations[animation][animFrame] & 0xff, x, y, flags, ox, oy);
    }

    /** Draws the first frame of an animation. */
    final void drawFrame(Graphics g, int animation, int x, int y, int flags) {
        drawFrame(g, animation, 0, x, y, flags, 0, 0);
    }

    private final int advance(char c) {
        if (spacing > 0) return spacing;
        int index = glyphData == null || c > 255 ? -1 : glyphData[c] & 0xff;
        return index >= 0 && index < frameWidths.length ? frameWidths[index] : 0;
    }

    final int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) width += advance(text.charAt(i));
        return width;
    }

    /** One line of text at a MIDP anchor point. */
    final void drawString(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) x -= stringWidth(text) >> 1;
        else if ((anchor & Graphics.RIGHT) != 0) x -= stringWidth(text);
        int height = frameHeights == null || frameHeights.length == 0 ? 0 : frameHeights[0];
        if ((anchor & Graphics.VCENTER) != 0) y -= height >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0) y -= height;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (glyphData != null && c < 256 && (glyphData[c] & 0xff) != 0xff) {
                int index = glyphData[c] & 0xff;
                drawFrame(g, index, x - offsetX[index], y - offsetY[index], 0, 0, 0);
            }
            x += advance(c);
        }
    }

    /** Text that may hold line breaks, each line placed by the anchor. */
    final void drawText(Graphics g, String text, int x, int y, int anchor) {
        int height = frameHeights == null || frameHeights.length == 0 ? 0 : frameHeights[0] + 2;
        int start = 0;
        for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
            drawString(g, text.substring(start, end), x, y, anchor);
            y += height;
            start = end + 1;
        }
        drawString(g, text.substring(start), x, y, anchor);
    }
}
