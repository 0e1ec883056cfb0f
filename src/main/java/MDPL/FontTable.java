package MDPL;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Parsed tables are kept in a static array indexed by the id stored in the first byte of their
 * data.
 */
final class FontTable {
  static FontTable[] cache = new FontTable[95];
  byte[] animHeaders;
  byte[][] animFrames;
  byte[][] frames;
  byte[] cellSizes;
  byte[] cellOffsets;
  int index;
  short animCount;
  short frameCount;
  short cellCount;

  private FontTable() {
  }

  // Returns the cached table for the id in the first byte, parsing it on first use.
  static final FontTable load(byte[] data) {
    int id = data[0] & 0xff;
    if (id >= cache.length) {
      // The cache doubles, or grows to exactly id + 1 when doubling is not enough: length 95 and
      // id 200 give 201.
      int newLength = cache.length << 1;
      if (id >= newLength) {
        newLength = id + 1;
      }

      FontTable[] grown = new FontTable[newLength];
      System.arraycopy(cache, 0, grown, 0, cache.length);
      cache = grown;
    }

    // Each id is parsed once. Later calls with different data for the same id still return the
    // first table.
    if (cache[id] == null) {
      cache[id] = new FontTable();
      cache[id].parse(data);
    }

    return cache[id];
  }

  /**
   * Draws only the width by height area at (x, y), taken from the image at source offset (srcX,
   * srcY). Anchor bit 0x1 mirrors horizontally, 0x2 vertically, and 0x20 draws a silhouette.
   */
  private final void drawPart(Sprite sprite, int x, int y, int srcX, int srcY, int width, int height, int anchor, Graphics g) {
    if (x < 0) {
      width += x;
      // The area lies wholly left of the screen, so nothing is drawn.
      if (width <= 0) {
        return;
      }

      if ((anchor & 0x1) == 0) {
        srcX -= x;
      }

      x = 0;
    }

    if (y < 0) {
      height += y;
      if (height <= 0) {
        return;
      }

      if ((anchor & 0x2) == 0) {
        srcY -= y;
      }

      y = 0;
    }

    if (GameCanvas2.drawingActive) {
      // Intersect the requested area with the current clip.
      GameCanvas2.clipRect[0] = g.getClipX();
      GameCanvas2.clipRect[1] = g.getClipY();
      GameCanvas2.clipRect[2] = g.getClipWidth();
      GameCanvas2.clipRect[3] = g.getClipHeight();
      int right = x + width;
      int bottom = y + height;
      int clipRight = GameCanvas2.clipRect[0] + GameCanvas2.clipRect[2];
      int clipBottom = GameCanvas2.clipRect[1] + GameCanvas2.clipRect[3];
      int left = x > GameCanvas2.clipRect[0] ? x : GameCanvas2.clipRect[0];
      int top = y > GameCanvas2.clipRect[1] ? y : GameCanvas2.clipRect[1];
      // The right edge is the smaller of x + width and the clip's right edge. With clip
      // 0,0,240,320, x 230 and width 20, the visible width is 10; an area wholly outside is not drawn.
      g.setClip(left, top, right < clipRight ? right - left : clipRight - left, bottom < clipBottom ? bottom - top : clipBottom - top);
      if (g.getClipWidth() <= 0 || g.getClipHeight() <= 0) {
        return;
      }
    } else {
      g.setClip(x, y, width, height);
    }

    Image image = sprite.getImage();
    if ((anchor & 0x20) == 0) {
      int transform = 0;
      if ((anchor & 0x1) != 0) {
        // A mirrored source offset is measured from the opposite edge: image width 64, srcX 8 and
        // width 16 give 40.
        srcX = image.getWidth() - srcX - width;
        transform |= 2;
      }

      if ((anchor & 0x2) != 0) {
        srcY = image.getHeight() - srcY - height;
        transform |= 1;
      }

      // The whole image is drawn shifted so the wanted area lands at (x, y), and the clip hides
      // the rest. 20 is TOP | LEFT.
      g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x - srcX, y - srcY, 20);
    } else {
      // Silhouette: keep only the alpha channel of every pixel.
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

      int i;
      for (i = image.getWidth() * image.getHeight() - 1; i >= 0; --i) {
        // Masks each pixel with 0xFF000000, keeping alpha and zeroing colour. This path does not
        // apply the mirror bits.
        pixels[i] &= -16777216;
      }

      image = Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
      g.drawImage(image, x - srcX, y - srcY, 20);
    }

  }

  /**
   * Entry index uses 4 bytes of cellOffsets (two shorts, the source x and y) and 3 bytes of
   * cellSizes, whose bytes 1 and 2 are the width and height. Index 3 uses cellOffsets 12..15 and
   * cellSizes 9..11.
   */
  final void draw(Sprite sprite, int index, int x, int y, int anchor, Graphics g) {
    FontTable table = null;
    table = cache[this.index];
    int srcX = GameCanvas2.readShortLE(table.cellOffsets, index << 2);
    int srcY = GameCanvas2.readShortLE(table.cellOffsets, (index << 2) + 2);
    int width = table.cellSizes[(index * 3) + 1] & 255;
    table = cache[this.index];
    int height = table.cellSizes[(index * 3) + 2] & 255;
    this.drawPart(sprite, x, y, srcX, srcY, width, height, anchor, g);
  }

  /**
   * Layout: byte 0 is the id, bytes 2 to 4 hold the entry, animation and frame counts, and byte 1
   * is not read. Then come 7 bytes per entry, the animations, and the length-prefixed frames.
   */
  private final void parse(byte[] dataArray) {
    int index = 0;
    this.index = dataArray[index + 0] & 255;
    this.cellCount = (short) (dataArray[index + 2] & 255);
    this.animCount = (short) (dataArray[index + 3] & 255);
    this.frameCount = (short) (dataArray[index + 4] & 255);
    this.cellSizes = new byte[this.cellCount * 3];
    this.cellOffsets = new byte[this.cellCount << 2];
    index = 5;

    int k;
    for (k = 0; k < this.cellCount; ++k) {
      int base = k * 3;
      this.cellSizes[base] = dataArray[index++];
      this.cellSizes[base + 1] = dataArray[index++];
      this.cellSizes[base + 2] = dataArray[index++];
      System.arraycopy(dataArray, index, this.cellOffsets, k << 2, 4);
      index += 4;
    }

    k = index;
    this.animFrames = new byte[this.animCount][];
    this.animHeaders = new byte[this.animCount << 1];

    int i;
    int n;
    for (i = 0; i < this.animCount; ++i) {
      byte flags = dataArray[k];
      n = i << 1;
      this.animHeaders[n] = dataArray[k++];
      this.animHeaders[n + 1] = dataArray[k++];
      // When the high bit of the first header byte is set, 4 extra bytes are skipped.
      if ((flags & -128) != 0) {
        k += 4;
      }

      // load stores this object in the cache before calling parse, so this reads this table's own
      // header.
      FontTable table = cache[this.index];
      this.animFrames[i] = new byte[(table.animHeaders[(i << 1) + 1] & 255) << 2];
      n = this.animHeaders[n + 1] & 255;

      for (int j = 0; j < n; ++j) {
        System.arraycopy(dataArray, k, this.animFrames[i], j << 2, 4);
        k += 4;
      }
    }

    i = k;
    this.frames = new byte[this.frameCount][];

    for (k = 0; k < this.frameCount; ++k) {
      // The length byte counts the bytes after it and is copied too, so 0x05 yields a 6-byte
      // frame.
      int length = (dataArray[i] & 255) + 1;
      this.frames[k] = new byte[length];
      System.arraycopy(dataArray, i, this.frames[k], 0, length);
      i += length;
    }
  }
}
