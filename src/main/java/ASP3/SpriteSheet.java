/*
 * Reads a packed little-endian description of a sprite sheet into frame sizes, part records, entry
 * records, palettes and palette-indexed pixel data, then draws it. Drawing is layered: an entry of
 * an animation adds an offset and names a group, the group draws each of its parts, and each part
 * places one frame, XOR-ing its own flip bits into the caller's. load must run first; buildImages
 * or buildPaletteImages can then cache Images, which drawFrame prefers over decoding, so release
 * can drop the raw pixels afterwards. Text treats animation 0 as a font, and its layout results
 * and line range live in static fields shared by every instance, so only one text layout is held
 * at a time.
 */
package ASP3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Spritesheet mit den Frames, Teilen, Gruppen, Paletten und Schriftzeichen
class SpriteSheet {

	/**
	 * Turns the flip bits (1 horizontal, 2 vertical, 3 both) into the Sprite transform constants
	 * drawRegion takes: mirror, mirrored 180-degree rotation, and 180-degree rotation.
	 */
	static int[] transformMap={0,2,1,3};
	/**
	 * Never allocated in this class; decodePixels and buildImages write into it, so it must hold
	 * the largest frame.
	 */
	static int[] sharedPixels;	// gemeinsamer Pixelpuffer

	int frameCount;			// number of frames for this sprite sheet
	byte[] frameOffsetX;		// X-offset of frames
	byte[] frameOffsetY;		// Y-offset of frames
	byte[] frameWidth;		// Bildbreiten der einzelnen Frames
	byte[] frameHeight;	//  Bildhöhen der einzelnen Frames

	byte[] partCount;			//  Anzahl enthaltener Teile
	short[] partOffset;		// Startindex der Teile in partData

	/**
	 * Four bytes per part: frame index, signed dx, signed dy and flip flags.
	 */
	byte[] partData;
	byte[] entryCounts;
	short[] entryStart;
	/**
	 * Five bytes per entry: group index, one byte not read here, signed dx, signed dy, and flip
	 * flags in the low four bits.
	 */
	byte[] entryData;

	int[][] palettes;			// Farbpaletten
	int paletteCount;			// Anzahl der Farbpaletten
	int currentPalette;			// derzeit selektierte Farbpalette
	boolean hasAlpha;			// hat Alphakanal

	short pixelFormat;		// PixelFormat der Frames

	byte[] pixelData;			// Pixeldaten der Frames
	short[] pixelOffset;		// Offsets für PixelDaten

	Image[][] images;			// Bilder

	int currentIndex;

	SpriteSheet() {
		this.currentIndex = -1;
	}

	// Bild aus ByteArray erzeugen, nur die Pixeldaten der Frames firstFrame..lastFrame werden behalten
	final void load(byte[] data, int start, int firstFrame, int lastFrame) {

		// Any exception, such as reading past the end of data, ends loading silently and
		// keeps the fields filled so far.
		try {
			int pos = start;
			System.gc();
			// Each value is assembled low byte first, so bytes 0x34, 0x12 give 0x1234;
			// imageAttributes only moves pos past its two bytes.
			short imageAttributes = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
			int imageFlags = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
			this.frameCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			
			// -1 keeps pixel data for every frame from firstFrame on.
			if ( lastFrame == -1 )
				lastFrame = frameCount - 1;
			
			if (frameCount > 0) {
				// Flag bit 2 means every frame record starts with X and Y offset bytes; without it
				// both offset arrays stay null.
				if ((imageFlags & 2) != 0) {
					frameOffsetX = new byte[frameCount];
					frameOffsetY = new byte[frameCount];
				}

				frameWidth = new byte[frameCount];
				frameHeight = new byte[frameCount];
				for (int i = 0; i < frameCount; i++) {

					if ((imageFlags & 0x2) != 0) {
						frameOffsetX[i] = data[pos++];
						frameOffsetY[i] = data[pos++];
					}

					frameWidth[i] = data[pos++];
					// A width byte of 0xFF marks a frame with no size of its own; six more bytes
					// of its record are skipped and its height stays 0.
					if (frameWidth[i] == -1)
						pos += 6;
					else
						frameHeight[i] = data[pos++];
				}
			}

			// Length packet
			int length = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			if (length > 0) {
				// length counts 4-byte part records, so 3 parts copy 12 bytes.
				this.partData = new byte[length << 2];
				// Copy the part records from data at pos
				System.arraycopy(data, pos, partData, 0, partData.length);
				pos += partData.length;
			}
			length = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			if (length > 0) {
				partCount = new byte[length];
				partOffset = new short[length];

				// Each group record is a part count, one skipped byte and a 16-bit index of its
				// first part record.
				for (int i = 0; i < length; i++) {
					partCount[i] = data[pos++];
					pos++;
					partOffset[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
				}

				// Another block of four bytes per group follows and is skipped unread.
				pos += length << 2;
			}
			length = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			if (length > 0) {
				entryData = new byte[length * 5];
				System.arraycopy(data, pos, entryData, 0, entryData.length);
				pos += entryData.length;
			}
			length = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			if (length > 0) {
				entryCounts = new byte[length];
				entryStart = new short[length];

				// Animation records share the group record layout, but no block follows them.
				for (int i = 0; i < length; i++) {
					entryCounts[i] = data[pos++];
					pos++;
					entryStart[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
				}
			}

			if (frameCount <= 0) {
				System.gc();
				return;
			}

			// Without flag 0x1000000 no palettes or pixel data follow; pixelData stays null and
			// decodePixels then returns null.
			if ((imageFlags & 0x1000000) == 0)
				return;

			short format = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
			paletteCount = data[pos++] & 255;
			int numColours = data[pos++] & 255;
			if (numColours == 0)
				numColours = 256;

			// Room for 16 palettes whatever paletteCount says; a larger count throws here and ends
			// loading through the catch.
			palettes = new int[16][];

			for (int k = 0; k < paletteCount; k++) {
				palettes[k] = new int[numColours];
				// 16-Bit-Farben (1 Bit Alpha, je 5 Bit R, G, B)
				if (format == 0x5515) {
					for (int l = 0; l < numColours; l++) {
						int col = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
						int alpha = 0xFF000000;

						// A clear top bit makes the colour fully transparent and marks the sheet
						// as having alpha.
						if ((col & 0x8000) != 0x8000) {
							alpha = 0;
							hasAlpha = true;
						}

						// Each 5-bit channel moves to the top of its byte, so 0xFFFF becomes
						// 0xFFF8F8F8; formats other than this one leave the palette zero-filled.
						palettes[k][l] = alpha | ((col & 0x7C00) << 9) | ((col & 0x3E0) << 6) | ((col & 0x1F) << 3);
					}
				}
			}

			pixelFormat = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
			if (pixelFormat == 0x64F0)
				;
			if (frameCount > 0) {
				pixelOffset = new short[frameCount];
				int dataSize = 0;
				// Two passes over the size-prefixed frame blocks: scan gives each kept frame a
				// compact offset (others -1) and sums the sizes, then pos copies only kept blocks.
				// Sizes 10, 20, 30, 40 with frames 1..2 give offsets -1, 0, 20, -1 and 50 bytes.
				int scan = pos;
				int frame = 0;
				while (frame < firstFrame) {
					int size = (data[scan] & 255) + ((data[scan + 1] & 255) << 8);
					scan += 2;
					scan += size;
					pixelOffset[frame++] = -1;
				}
				while (frame <= lastFrame) {
					int size = (data[scan] & 255) + ((data[scan + 1] & 255) << 8);
					scan += 2;
					pixelOffset[frame++] = (short) dataSize;
					scan += size;
					dataSize += size;
				}
				while (frame < frameCount)
					pixelOffset[frame++] = -1;
				pixelData = new byte[dataSize];

				for (int k = 0; k < frameCount; k++) {
					int dataLength = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
					pos += 2;
					if (pixelOffset[k] != -1)
						System.arraycopy(data, pos, pixelData, pixelOffset[k] & 0xFFFF, dataLength);
					pos += dataLength;
				}
			}
			System.gc();
		} catch (Exception ex) {
			return;
		}
	}

	// Build Images
	final void buildImages(Image spriteSheet) {
		// One palette row only; each frame's rectangle, located by its X and Y offset bytes, is
		// fetched into sharedPixels and turned into an RGB image with alpha processing on, so the
		// offsets from flag bit 2 must have been loaded.
		images = new Image[1][frameCount]; // Auf 1 Palette begrenzt
		for (int frameCounter = 0; frameCounter < frameCount; frameCounter++) {
			// A frame without its own size (width -1) has no image.
			if (frameWidth[frameCounter] == -1)
				continue;
			GameScreen.getImagePixels(spriteSheet, sharedPixels, 0,
					frameWidth[frameCounter] & 0xFF,
					frameOffsetX[frameCounter] & 0xFF,
					frameOffsetY[frameCounter] & 0xFF,
					frameWidth[frameCounter] & 0xFF,
					frameHeight[frameCounter] & 0xFF);
			images[0][frameCounter] = Image.createRGBImage(sharedPixels, frameWidth[frameCounter] & 0xFF, frameHeight[frameCounter] & 0xFF, true);
		}
	}

	/**
	 * With sourceSet of 0 or more, the Image references of that palette row are shared for the
	 * range without decoding; otherwise each frame is decoded with targetPalette selected for the
	 * moment, and the previous palette is restored afterwards.
	 */
	final void buildPaletteImages(int targetPalette, int firstFrame, int lastFrame, int sourceSet) {
		if (frameCount == 0)
			return;

		if (lastFrame == -1)
			lastFrame = frameCount - 1;

		// Rows are sized by paletteCount, so targetPalette must be below it; after buildImages the
		// array has only one row.
		if (images == null)
			images = new Image[paletteCount][];

		if (images[targetPalette] == null)
			images[targetPalette] = new Image[frameCount];

		if (sourceSet >= 0) {
			for (int i = firstFrame; i <= lastFrame; i++)
				images[targetPalette][i] = images[sourceSet][i];

		} else {
			int oldPalette = currentPalette;
			currentPalette = targetPalette;
			System.gc();
			for (int i = firstFrame; i <= lastFrame; i++) {

				if (frameWidth[i] != -1) {

					int spriteWidth = frameWidth[i] & 0xFF;
					int spriteHeight = frameHeight[i] & 0xFF;
					if ((spriteWidth != 0) && (spriteHeight != 0)) {
						int[] rgbBuffer = decodePixels(i, 0);

						if (rgbBuffer != null) {
							// Alpha processing is turned on only when some pixel is not fully
							// opaque.
							boolean alpha = false;
							int count = spriteWidth * spriteHeight;
							for (int k = 0; k < count; k++) {
								int rgb = rgbBuffer[k] & 0xFF000000;
								if (rgb != 0xFF000000) {
									alpha = true;
									break;
								}
							}

							images[targetPalette][i] = Image.createRGBImage(rgbBuffer, spriteWidth, spriteHeight, alpha);
							rgbBuffer = null;
						}
					}
				}
			}
			System.gc();
			currentPalette = oldPalette;
		}
		System.gc();
			}

	final void release() {
		// Once these are gone decodePixels returns null, so only frames with cached Images still
		// draw.
		palettes = null;
		pixelData = null;
		pixelOffset = null;
		System.gc();
	}

	final int getEntryCount(int animation) {
		return entryCounts[animation] & 0xFF;
	}

	final int getPartCount(int group) {
		return partCount[group] & 0xFF;
	}

	final int getPartFrame(int group, int part) {
		// The shift binds looser than +, so the index is (partOffset + part) * 4, one 4-byte
		// record per part.
		int partIndex = partOffset[group] + part << 2;
		return partData[partIndex];
	}

	final int getPartDx(int group, int part) {
		int partIndex = partOffset[group] + part << 2;
		return partData[partIndex + 1];
	}

	final int getPartDy(int group, int part) {
		int partIndex = partOffset[group] + part << 2;
		return partData[partIndex + 2];
	}

	final int getPartFlags(int group, int part) {
		int partIndex = partOffset[group] + part << 2;
		return partData[partIndex + 3];
	}

	final int getPartWidth(int group, int part) {
		int partIndex = partOffset[group] + part << 2;
		int frame = partData[partIndex] & 0xFF;
		return frameWidth[frame] & 0xFF;
	}

	final int getPartHeight(int group, int part) {
		int partIndex = partOffset[group] + part << 2;
		int frame = partData[partIndex] & 0xFF;
		return frameHeight[frame] & 0xFF;
	}

	final int getEntryGroup(int animation, int entry) {
		int entryIndex = (entryStart[animation] + entry) * 5;
		return entryData[entryIndex] & 0xFF;
	}

	/**
	 * Offsets the entry only when flip bit 0x20 is set, then measures its group with the entry's
	 * flip bits XOR-ed in; bounds ends as left, top, right, bottom.
	 */
	private final void layoutEntry(int[] bounds, int animation, int entry, int posX, int posY, int flip) {
		int entryIndex = (entryStart[animation] + entry) * 5;
		int group = entryData[entryIndex] & 0xFF;
		if ((flip & 0x20) != 0) {
			if ((flip & 1) != 0)
				posX += entryData[entryIndex + 2];
			else
				posX -= entryData[entryIndex + 2];
			if ((flip & 2) != 0)
				posY += entryData[entryIndex + 3];
			else
				posY -= entryData[entryIndex + 3];
		}
		computeBounds(bounds, group, posX, posY, (flip ^ (entryData[entryIndex + 4] & 0xF)));
	}

	/**
	 * Unions the part boxes in unflipped group space before placing them. Parts spanning x -4..2
	 * and 0..6 give left -4 and width 10.
	 */
	final void computeBounds(int[] bounds, int group, int posX, int posY, int flip) {

		getPartBounds(bounds, group, 0, posX, posY, flip);
		int parts = partCount[group] & 0xFF;
		int left = bounds[0];
		int top = bounds[1];
		int newWidth = bounds[2] - bounds[0];
		int newHeight = bounds[3] - bounds[1];
		for (int f = 1; f < parts; f++ ) {
			getPartBounds(bounds, group, f, posX, posY, flip);
			if (bounds[0] < left) {
				newWidth += left - bounds[0];
				left = bounds[0];
			}
			if (bounds[1] < top) {
				newHeight += top - bounds[1];
				top = bounds[1];
			}
			if (bounds[2] > left + newWidth)
				newWidth = bounds[2] - left;
			if (bounds[3] > top + newHeight)
				newHeight = bounds[3] - top;
		}
		int adjLeft;
		// Mirroring moves the box to the other side of posX. With left -4, width 10 and posX
		// 100 the left edge is 96, or 94 when flipped.
		if ((flip & 1) != 0)
			adjLeft = posX - (left + newWidth);
		else
			adjLeft = posX + left;

		int adjTop;
		if ((flip & 2) != 0)
			adjTop = posY - (top + newHeight);
		else
			adjTop = posY + top;

		bounds[0] = adjLeft;
		bounds[1] = adjTop;
		bounds[2] = bounds[0] + newWidth;
		bounds[3] = bounds[1] + newHeight;
	}

	/**
	 * Reads only the part's own offset and frame size; position and flip are applied later by
	 * computeBounds.
	 */
	private final void getPartBounds(int[] bounds, int group, int part, int posX, int posY, int flip) {
		bounds[0] = getPartDx(group, part);
		bounds[1] = getPartDy(group, part);
		bounds[2] = bounds[0] + getPartWidth(group, part);
		bounds[3] = bounds[1] + getPartHeight(group, part);
	}

	final void drawGroup(Graphics g, int group, int posX, int posY, int orientation) {
		int parts = partCount[group] & 0xFF;

		for (int i = 0; i < parts; i++ ) {
			drawPart(g, group, i, posX, posY, orientation);
		}

	}

	/**
	 * A mirrored part is measured from the other side: dx 3, frame width 8 and posX 50 give x 53,
	 * or 39 when flipped.
	 */
	private final void drawPart(Graphics g, int group, int part, int posX, int posY, int orientation) {
		int partIndex = partOffset[group] + part << 2;
		int partFlags = partData[partIndex + 3] & 0xFF;
		int frame = partData[partIndex] & 0xFF;
		int adjX, adjY;
		if ((orientation & 1) != 0)
			adjX = posX - ((frameWidth[frame] & 0xFF) + partData[partIndex + 1]);
		else
			adjX = posX + partData[partIndex + 1];
		if ((orientation & 2) != 0)
			adjY = posY - ((frameHeight[frame] & 0xFF) + partData[partIndex + 2]);
		else
			adjY = posY + partData[partIndex + 2];
		// & binds tighter than ^, so the part's low four flag bits flip the caller's orientation.
		drawFrame(g, frame, adjX, adjY, (orientation ^ partFlags & 0xF));
	}

	private final void drawFrame(Graphics g, int frame, int posX, int posY, int flip) {
		int width = frameWidth[frame] & 0xFF;
		int height = frameHeight[frame] & 0xFF;
		// 255 is the no-size marker set up in load.
		if (width == 255)
			return;

		Image img = null;
		if (images != null && images[currentPalette] != null)
			img = images[currentPalette][frame];

		// Without a cached image the frame is decoded and flipped in software, using the
		// sheet-wide hasAlpha flag.
		if (img == null) {
			int[] rgbBuffer = decodePixels(frame, 0);
			if (rgbBuffer == null)
				return;
			drawTransformed(g, rgbBuffer, posX, posY, width, height, flip, hasAlpha);
		} else
			g.drawRegion(img, 0, 0, width, height, transformMap[flip], posX, posY, 0);
	}

	// Pixel eines Frames mit der aktuellen Palette nach sharedPixels dekodieren
	final int[] decodePixels(int frame, int offsetX) {

		if (pixelData == null || pixelOffset == null)
			return null;

		int width = frameWidth[frame] & 0xFF;
		int height = frameHeight[frame] & 0xFF;
		// The result is the shared static buffer, overwritten by the next decode, so callers must
		// use it before decoding again; offsetX is the index of the first pixel written.
		int[] pixels = sharedPixels;
		int[] palette = palettes[currentPalette];
		if (palette == null)
			return null;
		byte[] data = pixelData;
		int src = pixelOffset[frame] & 0xFFFF;
		int dest = offsetX;
		int count = dest + width * height;

		if (pixelFormat == 0x64F0)
			;

		// lauflängenkodiert: Wert > 127 = Wiederholung des folgenden Paletteneintrags
		if (pixelFormat == 0x27F1) {

			int code;
			while (dest < count ) {
				code = data[src++] & 0xFF;
				// A byte above 127 repeats the next byte's colour: 0x83, 0x05 writes palette[5]
				// three times, while 0x05 alone writes it once.
				if (code > 127) {
					int col = palette[data[src++] & 0xFF];
					for (code -= 128; code-- > 0;)
						pixels[dest++] = col;
				} else
					pixels[dest++] = palette[code];
			}
		}

		else if (pixelFormat == 0x56F2)
			;

		// 4 Bit pro Pixel
		if (pixelFormat == 0x1600) {
			while (dest < count) {
				// High nibble first, two pixels per byte.
				pixels[dest++] = palette[(data[src] >> 4) & 0xF];
				pixels[dest++] = palette[data[src] & 0xF];
				src++;
			}
		// 2 Bit pro Pixel
		} else if (pixelFormat == 0x400) {
			while (dest < count ) {
				pixels[dest++] = palette[(data[src] >> 6) & 3];
				pixels[dest++] = palette[(data[src] >> 4) & 3];
				pixels[dest++] = palette[(data[src] >> 2) & 3];
				pixels[dest++] = palette[data[src] & 3];
				src++;
			}
		// 1 Bit pro Pixel
		} else if (pixelFormat == 0x200) {

			while (dest < count ) {
				pixels[dest++] = palette[(data[src] >> 7) & 1];
				pixels[dest++] = palette[(data[src] >> 6) & 1];
				pixels[dest++] = palette[(data[src] >> 5) & 1];
				pixels[dest++] = palette[(data[src] >> 4) & 1];
				pixels[dest++] = palette[(data[src] >> 3) & 1];
				pixels[dest++] = palette[(data[src] >> 2) & 1];
				pixels[dest++] = palette[(data[src] >> 1) & 1];
				pixels[dest++] = palette[data[src] & 1];
				src++;
			}
		} else if (pixelFormat == 0x5602) { // 8 Bit pro Pixel
			while (dest < count)
				pixels[dest++] = palette[data[src++] & 0xFF];
		}
		// A format matched by no branch returns the buffer unchanged.
		return pixels;
	}

	/**
	 * Flips rgbBuffer in place before drawing it, so the caller's pixels end up flipped.
	 */
	public static final void drawTransformed(Graphics g, int[] rgbBuffer, int x, int y, int w, int h, int flip, boolean processAlpha) {
		
		if ((flip & 2) != 0) {
			// Row m and row h - 1 - m swap through the row past the frame, at w * h.
			int i = 0;
			int j = w * h;
			int k = h / 2;
			for (int m = 0; m < k; m++) {
				System.arraycopy(rgbBuffer, i, rgbBuffer, j, w);
				System.arraycopy(rgbBuffer, j - (m + 1) * w, rgbBuffer, i, w);
				System.arraycopy(rgbBuffer, j, rgbBuffer, j - (m + 1) * w, w);
				i += w;
			}
		}
		// Each row swaps pixel pairs from both ends toward the middle; with odd w the middle pixel
		// stays.
		if ((flip & 1) != 0) {
			int i = 0;
			int j = w - 1;
			int k = w;
			k /= 2;
			for (int m = 0; m < h; m++ ) {
				for (int i1 = 0; i1 < k; i1++) {
					int col = rgbBuffer[i];
					rgbBuffer[i] = rgbBuffer[j];
					rgbBuffer[j] = col;
					i++;
					j--;
				}

				// After k swaps i sits at column k; adding w - k moves to the next row, so w 5
				// takes i from 2 to 5.
				i += w - k;
				j = i + w - 1;
			}
		}
		g.drawRGB(rgbBuffer, 0, w, x, y, w, h, processAlpha);
	}

	final void setPalette(int idx) {
		currentPalette = idx;
	}

	/**
	 * Results of the last layoutText; the per-glyph arrays hold at most 50 glyphs.
	 */
	static int textWidth;
	static int textHeight;
	static int charCount;
	static int[] charX = new int[50];
	static int[] charY = new int[50];
	static byte[] charFrame = new byte[50];

	/**
	 * Maps a character code to an entry index of animation 0.
	 */
	byte[] charMap;
	/**
	 * Index 0 is the gap after each glyph, 1 the gap between lines, 2 the line height and 3 the
	 * width of a space.
	 */
	short[] spacing;
	/**
	 * When 0 or more, these limit drawText to a slice of the string; drawMultilineText sets them
	 * per line and resets both to -1.
	 */
	static int rangeStart = -1;
	static int rangeEnd = -1;

	/**
	 * Codes above 32 become glyphs, a space adds its width, '\n' starts a line, and other control
	 * codes are ignored.
	 */
	final void layoutText(byte[] string, int start, int end) {
		textWidth = 0;
		textHeight = 0;
		int lineWidth = 0;
		int[] bounds = new int[4];
		int j = 0;
		for (int k = start; k < end; k++) {
			int ch = string[k] & 0xFF;

			if (ch > 32) {
				int frame = charMap[ch] & 0xFF;

				charX[j] = lineWidth;
				charY[j] = textHeight;
				charFrame[j++] = (byte) frame;
				layoutEntry(bounds, 0, frame, 0, 0, 0);

				lineWidth += bounds[2] - bounds[0] + spacing[0];
			} else if (ch == 32)
				lineWidth += spacing[3];

			else if (ch == '\n') {
				if (lineWidth > textWidth)
					textWidth = lineWidth;
				lineWidth = 0;
				textHeight += spacing[1] + spacing[2];
			}
		}

		if (lineWidth > textWidth) {
			textWidth = lineWidth;
		}

		if (textWidth > 0) {
				textWidth -= spacing[0];
			}

		// Every newline adds gap plus height and the last line adds its height, so two lines of
		// height 8 with gap 2 give 18.
		textHeight += spacing[2];

		bounds = null;
		charCount = j;
	}

	/**
	 * Bit 8 right-aligns and bit 1 centres horizontally; bit 32 anchors at the bottom and bit 2 at
	 * the middle. Glyphs themselves are drawn unflipped.
	 */
	final void drawText(Graphics g, byte[] string, int posX, int posY, int orientation) {
		layoutText(string, rangeStart >= 0 ? rangeStart : 0, rangeEnd >= 0 ? rangeEnd : string.length);

		if ((orientation & 8) != 0)
			posX -= textWidth;
		else if ((orientation & 1) != 0)
			posX -= textWidth >> 1;

		if ((orientation & 32) != 0)
			posY -= textHeight;
		else if ((orientation & 2) != 0)
			posY -= textHeight >> 1;

		for (int i = 0; i < charCount; i++)
			drawEntry(g, 0, charFrame[i] & 0xFF, posX + charX[i], posY + charY[i], 0);
	}

	/**
	 * Unlike layoutEntry, the entry offset always applies and is subtracted on the mirrored axis.
	 */
	final void drawEntry(Graphics g, int animation, int entry, int posX, int posY, int orientation) {
		int entryIndex = (entryStart[animation] + entry) * 5;
		int group = entryData[entryIndex] & 0xFF;
		int adjX, adjY;
		if ((orientation & 1) != 0)
			adjX = posX - entryData[entryIndex + 2];
		else
			adjX = posX + entryData[entryIndex + 2];
		if ((orientation & 2) != 0)
			adjY = posY - entryData[entryIndex + 3];
		else
			adjY = posY + entryData[entryIndex + 3];

		drawGroup(g, group, adjX, adjY, (orientation ^ entryData[entryIndex + 4] & 0xF));
	}

	/**
	 * Splits at '\n' into at most 100 lines and anchors the whole block vertically here, so each
	 * line is drawn with the vertical bits masked out and only horizontal alignment left to
	 * drawText.
	 */
	final void drawMultilineText(Graphics g, byte[] string, int posX, int posY, int orientation) {
		int numLines = 0;
		int len = string.length;
		int[] lines = new int[100]; // max 100 Zeilen
		for (int i = 0; i < len; i++) {
			if (string[i] == '\n')
				lines[numLines++] = i;
		}

		lines[numLines++] = len;
		short lineHeight = spacing[2];
		short lineGap = spacing[1];
		// Three lines of height 8 with gap 2 give 28.
		int totalHeight = lineHeight * numLines + lineGap * (numLines - 1);

		if ((orientation & 32) != 0)
			posY -= totalHeight;
		else if ((orientation & 2) != 0)
			posY -= totalHeight >> 1;
		for (int j = 0; j < numLines; j++ ) {
			rangeStart = j > 0 ? lines[j - 1] + 1 : 0;
			rangeEnd = lines[j];
			drawText(g, string, posX, posY + j * (lineHeight + lineGap), (orientation & 0xD) | 16);
		}

		rangeEnd = rangeStart = -1;
	}
}
