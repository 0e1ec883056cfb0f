/*
 * Draws one image-sheet frame at a fixed-point position offset by the positions of all its
 * ancestor layers. The values of frameLimit, animation and frame decide which of three drawFrame
 * overloads is used.
 */
package SellaNia;

import javax.microedition.lcdui.Graphics;

class Layer
{
  int x;
  int y;
  int elapsed;
  int elapsedSteps;
  int flags;
  ImageSheet sheet;
  int animation;
  int frame;
  int frameLimit;
  int[] bounds;
  Layer parent;
  
  Layer(ImageSheet imageSheet, Layer parentLayer)
  {
    sheet = imageSheet;
    bounds = new int[4];
    parent = parentLayer;
  }
  
  // Positions are kept in fixed point with 8 fractional bits.
  final void setPosition(int px, int py)
  {
    x = px << 8;
    y = py << 8;
  }
  
  final void setAnimation(int idx)
  {
    // Frame and timing counters reset only when the index really changes, so repeating the same
    // index keeps playback going.
    if (idx != animation) {
      animation = idx;
      frame = 0;
      frameLimit = 0;
      elapsed = 0;
      elapsedSteps = 0;
    }
  }
  
  final void paint(Graphics g)
  {
    if (sheet == null) return;
    int px = x;
    int py = y;
    // Ancestor offsets are added while still in fixed point, before the shift; for example, x 640
    // plus a parent at 256 gives 896, which is drawn at column 3.
    for (Layer l = parent; l != null; l = l.parent) {
      px += l.x;
      py += l.y;
    }
    int mx = toScreenX(px);
    int my = toScreenY(py);
    if (frameLimit >= 0) {
      sheet.drawFrame(g, animation, frame, mx, my, flags, 0, 0);
    } else if (animation >= 0) {
      sheet.drawFrame(g, animation, mx, my, flags);
    } else if (frame >= 0) {
      sheet.drawFrame(g, frame, mx, my, flags, 0, 0);
    }
  }
  
  private static final int toScreenX(int n)
  {
    // The arithmetic shift rounds toward negative infinity, so -1 maps to -1 and not 0.
    return n >> 8;
  }
  
  private static final int toScreenY(int n)
  {
    return n >> 8;
  }
}
