/*
 * Parses a sprite from a byte array and draws its parts, animations and bitmap-font text through
 * MIDP Graphics. load reads module sizes, frame entry lists, animation entries, palettes converted
 * to ARGB, and per-module packed pixel indexes. Drawing goes from drawAnimFrame to drawFrame, then
 * drawModule (which recurses for nested frames), then drawCachedModule, which decodes via
 * decodeModule into shared tempPixels and keeps the Image in moduleImages, evicting through
 * cacheRing. The uncached path writes into cacheRing, so setCaching(..., true) has to run first.
 * Text methods treat frames as glyphs and share the static fields textStart, textEnd, textWidth,
 * textHeight and lineBreaks.
 */
package BRBO;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//------------------------------------------------------------------------------
class Sprite
{
	/**
	 * A count of zero makes load return before palettes and pixel data are read.
	 */
	int moduleCount;
	/**
	 * Read back with &0xff, so sizes run from 0 to 255.
	 */
	byte[] moduleWidth, moduleHeight;
	/**
	 * moduleData holds 4 bytes per frame entry: id, signed x offset, signed y offset, flags; flag
	 * 0x10 makes the id a frame id.
	 */
	byte[] frameModuleCounts, moduleFlipData, moduleAlpha, moduleData;
	/**
	 * Entry index, not byte index; callers shift it left by 2.
	 */
	short[] frameFirstEntry;
	/**
	 * animData holds 5 bytes per entry: frame, tick count, x offset, y offset, flip flags.
	 */
	byte[] animData, animSeqLengths;
	short[] animSeqOffsets;
	int[][] palettes;
	int paletteCount;
	/**
	 * Chooses the palette for decoding, the moduleImages row, and whether the spacing helpers
	 * adjust spacing (values below 3).
	 */
	private int paletteIndex;
	/**
	 * Set by load if any palette entry is not fully opaque; drawCachedModule passes it to
	 * createRGBImage.
	 */
	boolean hasAlpha;
	/**
	 * One 160*64 buffer shared by every sprite; decodeModule returns it, so its contents last only
	 * until the next decode.
	 */
	static int[] tempPixels;
	short formatCode;
	/**
	 * Only set for formatCode 0x64F0.
	 */
	int colorMask, colorShift;
	byte[] pixelData;
	/**
	 * Stored as short and read with &0xffff, giving offsets up to 65535.
	 */
	short[] moduleOffsets;
	/**
	 * Indexed as paletteIndex*moduleCount+moduleId.
	 */
	Image[] moduleImages;
	/**
	 * Per-slot playback state for up to 10 slots.
	 */
	int[] animSequence=new int[10], animFrame=new int[10], animTicks=new int[10];
	boolean[] animLoop=new boolean[10];
	/**
	 * Holds moduleImages index plus one, so 0 marks an empty position.
	 */
	int[] cacheRing;
	int cacheNext, cacheSize;
	static int textWidth, textHeight;
	public int lineSpacing=1, charSpacing=0;
	/**
	 * -1 means the whole string; drawTextBox sets them to one line's character range.
	 */
	static int textStart=-1, textEnd=-1;
	/**
	 * Character index ending each line, filled by breakLines.
	 */
	static int[] lineBreaks=new int[100];
	static int lineCount;
	static boolean linesCached=false;


	Sprite() { }
	/**
	 * Parses immediately; a failure is reported from inside load and leaves the fields partly set.
	 */
	Sprite(byte[] data, int pos) { load(data, pos); }


	//--------------------------------------------------------------------------
	private final void load(byte[] data, int pos)
	{
		// A truncated array raises an index exception here, which the catch reports, keeping
		// whatever was read so far.
		try
		{
			collectGarbage();
			// Multi-byte values are little-endian; a wrong version is only printed and parsing
			// goes on.
			if((short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8))!=0x03DF) System.out.println("ERROR: Invalid BSprite version !");
			// Bit 0x1000 clear means per-frame flip bytes follow; bit 0x2000 set means alpha bytes
			// follow.
			int flags=(data[pos++]&0xff)+((data[pos++]&0xff)<<8)+((data[pos++]&0xff)<<16)+((data[pos++]&0xff)<<24);

			moduleCount=(data[pos++]&0xff)+((data[pos++]&0xff)<<8);
			if(moduleCount>0)
			{
			  moduleWidth=new byte[moduleCount];
			  moduleHeight=new byte[moduleCount];
			  for(int m=0; m<moduleCount; m++) { moduleWidth[m]=data[pos++]; moduleHeight[m]=data[pos++]; }
			}

			int dataCount=(data[pos++]&0xff)+((data[pos++]&0xff)<<8);
			if(dataCount>0)
			{
			  // Four bytes per entry, so 3 entries copy 12 bytes.
			  moduleData=new byte[dataCount<<2];
			  System.arraycopy(data, pos, moduleData, 0, moduleData.length);
			  pos+=moduleData.length;
			}

			int frameCount=(data[pos++]&0xff)+((data[pos++]&0xff)<<8);
			if(frameCount>0)
			{
			  frameModuleCounts=new byte[frameCount];
			  frameFirstEntry=new short[frameCount];
			  // Each record is 4 bytes: entry count, one skipped byte, 16-bit first entry index.
			  for(int f=0; f<frameCount; f++) { frameModuleCounts[f]=data[pos++]; pos++; frameFirstEntry[f]=(short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8)); }
			  if((flags&0x1000)!=0x1000) { moduleFlipData=new byte[frameCount<<2]; for(int k=0; k<(frameCount<<2); k++) moduleFlipData[k]=data[pos++]; }
			  if((flags&0x2000)==0x2000) { moduleAlpha=new byte[frameCount<<2]; for(int k=0; k<(frameCount<<2); k++) moduleAlpha[k]=data[pos++]; }
			}

			int animCount=(data[pos++]&0xff)+((data[pos++]&0xff)<<8);
			if(animCount>0)
			{
			  animData=new byte[animCount*5];
			  System.arraycopy(data, pos, animData, 0, animData.length);
			  pos+=animData.length;
			}

			int animSeqCount=(data[pos++]&0xff)+((data[pos++]&0xff)<<8);
			if(animSeqCount>0)
			{
			  animSeqLengths=new byte[animSeqCount];
			  animSeqOffsets=new short[animSeqCount];
			  // Same 4-byte record layout as frames.
			  for(int a=0; a<animSeqCount; a++) { animSeqLengths[a]=data[pos++]; pos++; animSeqOffsets[a]=(short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8)); }
			}

			// Sprites without modules stop here, leaving palettes, formatCode and pixelData unset.
			if(moduleCount<=0) { System.out.println("WARNING: sprite with num modules = "+moduleCount); collectGarbage(); return; }

			short format=(short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8));
			paletteCount=data[pos++]&0xff;
			// A width byte of 0 stands for 256 entries.
			int paletteWidth=data[pos++]&0xff; if(paletteWidth==0) paletteWidth=256;
			// Sixteen slots whatever paletteCount is; unfilled slots stay null, which decodeModule
			// checks.
			palettes=new int[16][];
			for(int p=0; p<paletteCount; p++)
			{
				palettes[p]=new int[paletteWidth];
				// Each branch converts entries to 0xAARRGGBB; any other format leaves them 0.
				if(format==(short)0x8888)
				{
					for(int e=0; e<paletteWidth; e++)
					{
						int color=(data[pos++]&0xff)+((data[pos++]&0xff)<<8)+((data[pos++]&0xff)<<16)+((data[pos++]&0xff)<<24);
						if((color&0xff000000)!=0xff000000) hasAlpha=true;
						palettes[p][e]=color;
					}
				}
				else if(format==0x4444)
				{
					for(int e=0; e<paletteWidth; e++)
					{
						int color=(data[pos++]&0xff)+((data[pos++]&0xff)<<8);
						if((color&0xF000)!=0xF000) hasAlpha=true;
						// Each nibble is doubled into a byte, so 0xF84C becomes 0xFF8844CC.
						palettes[p][e]=((color&0xF000)<<16)|((color&0xF000)<<12)|((color&0xF00)<<12)|((color&0xF00)<<8)|((color&0xF0)<<8)|((color&0xF0)<<4)|((color&0xF)<<4)|(color&0xF);
					}
				}
				else if(format==0x5515)
				{
					for(int e=0; e<paletteWidth; e++)
					{
						int color=(data[pos++]&0xff)+((data[pos++]&0xff)<<8);
						int alpha=0xFF000000; if((color&0x8000)!=0x8000) { hasAlpha=true; alpha=0; }
						// The top bit marks opacity and 5-bit channels move to the top of each
						// byte, so 0x801F becomes 0xFF0000F8.
						palettes[p][e]=alpha | ((color&0x7C00)<<9) | ((color&0x3E0)<<6) | ((color&0x1F)<<3);
					}
				}
				else if(format==0x6505)
				{
					for(int e=0; e<paletteWidth; e++)
					{
						int color=(data[pos++]&0xff)+((data[pos++]&0xff)<<8);
						// Only 0xF81F is transparent (becoming 0x00F800F8); every other entry is
						// opaque.
						int alpha=0xFF000000; if(color==0xF81F) { hasAlpha=true; alpha=0; }
						palettes[p][e]=alpha | ((color&0xF800)<<8) | ((color&0x7E0)<<5) | ((color&0x1F)<<3);
					}
				}
			}

			formatCode=(short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8));
			if(formatCode==0x64F0)
			{
				// Derives the index mask and repeat shift from the palette width; 16 entries give
				// colorMask 15 and colorShift 4.
				int bits=paletteWidth-1; colorMask=1; colorShift=0;
				while(bits!=0) { bits>>=1; colorMask<<=1; colorShift++; }
				colorMask--;
			}

			// The first pass scans sizes to place offsets and size pixelData; the second copies.
			// Sizes 10 and 6 give offsets 0 and 10 and a total of 16.
			if(moduleCount>0)
			{
				moduleOffsets=new short[moduleCount];
				int total=0, scan=pos;
				for(int m=0; m<moduleCount; m++)
				{
					int size=(data[scan++]&0xff)+((data[scan++]&0xff)<<8);
					moduleOffsets[m]=(short)total;
					scan+=size; total+=size;
				}
				pixelData=new byte[total];
				for(int m=0; m<moduleCount; m++)
				{
					int size=(data[pos++]&0xff)+((data[pos++]&0xff)<<8);
					System.arraycopy(data, pos, pixelData, moduleOffsets[m]&0xffff, size);
					pos+=size;
				}
			}

			collectGarbage();
		}
		catch(Exception e)
		{
			// Any exception during parsing ends here instead of reaching the caller.
			ErrorReporter.report(e, "ASprite.Load()");
		}
	}


	//--------------------------------------------------------------------------
	final void clearPixelData() { pixelData=null; moduleOffsets=null; collectGarbage(); }
	/**
	 * Drops the shared decode buffer; the next decode allocates a new one.
	 */
	static final void flushCache() { tempPixels=null; collectGarbage(); }


	//--------------------------------------------------------------------------
	private final void cacheModules(int paletteNo, int from, int to, int source)
	{
		if(moduleCount==0) return;
		// -1 means up to the last module; the range is inclusive.
		if(to==-1) to=moduleCount-1;
		if(moduleImages==null) { moduleImages=new Image[paletteCount*moduleCount]; }
		if(tempPixels==null) tempPixels=new int[160*64];

		// With a source palette, Image references are shared from that row without decoding.
		if(source>=0)
		{
			for(int m=from; m<=to; m++) moduleImages[paletteNo*moduleCount+m]=moduleImages[source*moduleCount+m];
		}
		else
		{
			// decodeModule reads paletteIndex, so it is switched for the loop and restored at the
			// end.
			int savedPalette=paletteIndex; paletteIndex=paletteNo;
			int total=0, bytes=0;
			collectGarbage(); Runtime.getRuntime().freeMemory();

			for(int m=from; m<=to; m++)
			{
				int w=moduleWidth[m]&0xff, h=moduleHeight[m]&0xff;
				if(w>0&&h>0)
				{
					int[] pixels=decodeModule(m, 0);
					if(pixels!=null)
					{
						boolean alpha=false; int size=w*h; total+=size;
						// Scans for the first non-opaque pixel so this module's image gets its own
						// alpha setting, unlike drawCachedModule.
						for(int k=0; k<size; k++) { if((pixels[k]&0xff000000)!=0xff000000) { alpha=true; break; } }
						bytes+=(alpha&&false) ? size*3 : size*2;
						moduleImages[paletteNo*moduleCount+m]=Image.createRGBImage(pixels, w, h, alpha); pixels=null;
					}
				}
			}

			collectGarbage();
			paletteIndex=savedPalette;
		}
		collectGarbage();
	}


	//--------------------------------------------------------------------------
	final void setCaching(int mask, boolean enable)
	{
		int bit=1;
		if(enable==false)
		{
			// Bit p of mask selects palette p, so mask 5 decodes palettes 0 and 2; afterward
			// clearPixelData leaves only these images drawable.
			for(int p=0; p<16; p++) { if((mask&bit)!=0) { cacheModules(p, 0, -1, -1); } bit<<=1; }
			clearPixelData();
		}
		else
		{
			// Creates a fresh 100-slot ring and an empty image table, dropping images cached
			// before.
			cacheSize=100;
			cacheRing=new int[cacheSize];
			moduleImages=new Image[paletteCount*moduleCount];
		}
	}


	//--------------------------------------------------------------------------
	final void playSequence(int index, boolean loop)
	{
		// Slot 0 is the slot drawAnim plays.
		setAnimSlot(0, index, loop);
	}


	//--------------------------------------------------------------------------
	final void setAnimSlot(int slot, int sequence, boolean loop)
	{
		animSequence[slot]=sequence;
		// Restarts the sequence at its first entry with the tick count cleared.
		animFrame[slot]=0; animTicks[slot]=0; animLoop[slot]=loop;
	}


	//--------------------------------------------------------------------------
	final int drawAnim(Graphics graphics, int x, int y, int flags, int anchorX, int anchorY)
	{
		return drawAnimFrame(graphics, 0, x, y, flags, anchorX, anchorY);
	}


	//--------------------------------------------------------------------------
	final int drawAnimFrame(Graphics graphics, int slot, int x, int y, int flags, int anchorX, int anchorY)
	{
		// Byte index of the current entry: offset 4 and frame 2 give entry 6, byte 30.
		int seq=(animSeqOffsets[animSequence[slot]]+animFrame[slot])*5;
		int module=animData[seq]&0xff, dx, dy;
		// A set flip bit reverses the sign of the entry's offset; the result is both subtracted
		// from the position and passed down as the anchor.
		if((flags&1)!=0) dx=anchorX+animData[seq+2]; else dx=anchorX-animData[seq+2];
		if((flags&2)!=0) dy=anchorY+animData[seq+3]; else dy=anchorY-animData[seq+3];
		// XOR lets the entry's flips combine with the caller's.
		drawFrame(graphics, module, x-dx, y-dy, flags^(animData[seq+4]&0xf), dx, dy);

		// The frame advances after drawing, so a tick count of 3 shows it for 3 calls. Without
		// looping the last frame is held and ticks keep rising.
		if((++animTicks[slot])>=(animData[seq+1]&0xff))
		{
			if((++animFrame[slot])>=(animSeqLengths[animSequence[slot]]&0xff))
			{ if(animLoop[slot]) { animTicks[slot]=0; animFrame[slot]=0; } else { animFrame[slot]--; } } else { animTicks[slot]=0; }
		}
		// Returns the frame index after any advance.
		return animFrame[slot];
	}


	//--------------------------------------------------------------------------
	final void drawFrame(Graphics graphics, int frame, int x, int y, int flags, int anchorX, int anchorY)
	{
		// Read unsigned; a count of 0 draws nothing.
		int count=frameModuleCounts[frame]&0xff;
		for(int k=0; k<count; k++) { drawModule(graphics, frame, k, x, y, flags, anchorX, anchorY); }
	}


	//--------------------------------------------------------------------------
	private final void drawModule(Graphics graphics, int frame, int k, int x, int y, int flags, int anchorX, int anchorY)
	{
		// frameFirstEntry[frame] is the index of the frame's first 4-byte entry (module id, x, y,
		// flags) in moduleData.
		int idx=(frameFirstEntry[frame]+k)<<2;
		int mflags=moduleData[idx+3]&0xff, mx, my;
		int moduleId=moduleData[idx]&0xff;

		// Flipping mirrors the entry's offset around x.
		if((flags&1)!=0) mx=x-moduleData[idx+1]; else mx=x+moduleData[idx+1];
		if((flags&2)!=0) my=y-moduleData[idx+2]; else my=y+moduleData[idx+2];

		// Flag 0x10 draws a whole frame at this offset instead of one module.
		if((mflags&0x10)!=0)
		{
			drawFrame(graphics, moduleId, mx, my, flags^(mflags&0xf), anchorX, anchorY);
		}
		else
		{
			// Under a flip the left edge also moves by the width: offset 4 and width 10 give x-14,
			// covering x-14 to x-4, the mirror of x+4 to x+14.
			if((flags&1)!=0) mx-=moduleWidth[moduleId]&0xff;
			if((flags&2)!=0) my-=moduleHeight[moduleId]&0xff;
			drawCachedModule(graphics, moduleId, mx, my, flags^(mflags&0xf));
		}
	}


	//--------------------------------------------------------------------------
	final void drawCachedModule(Graphics graphics, int moduleId, int x, int y, int flags)
	{
		// Zero-sized modules are skipped before any lookup.
		int w=moduleWidth[moduleId]&0xff, h=moduleHeight[moduleId]&0xff;
		if(w<=0||h<=0) return;
		Image image=null; int[] pixels;
		if(moduleImages!=null) image=moduleImages[paletteIndex*moduleCount+moduleId];

		if(image==null) // not cached: evict the oldest ring entry and decode into its place
		{
			int slot=paletteIndex*moduleCount+moduleId;

			// Evicts the image stored cacheSize insertions ago, if any.
			if(cacheRing[cacheNext]>0) moduleImages[cacheRing[cacheNext]-1]=null;
			cacheRing[cacheNext]=slot+1;
			cacheNext=(cacheNext+1)%cacheSize;

			pixels=decodeModule(moduleId, flags);
			if(pixels==null) { System.out.println("DecodeImage() FAILED !"); return; }
			// Uses the sprite-wide hasAlpha, not a per-module scan.
			image=Image.createRGBImage(pixels, w, h, hasAlpha);
			pixels=null;
			moduleImages[slot]=image;
		}

		int width=image.getWidth(), height=image.getHeight();
		try
		{
			// Bits 1, 2 and 4 choose the lcdui.game.Sprite transform: 2 is MIRROR, 1 is
			// MIRROR_ROT180, 3 is ROT180, and bit 4 adds a rotation. Anchor 0 means top-left, and
			// exceptions from drawRegion are swallowed.
			if((flags&1)!=0)
			{
				if((flags&2)!=0) { if((flags&4)!=0) graphics.drawRegion(image, 0, 0, width, height, 6, x, y, 0); else graphics.drawRegion(image, 0, 0, width, height, 3, x, y, 0); }
				else { if((flags&4)!=0) graphics.drawRegion(image, 0, 0, width, height, 7, x, y, 0); else graphics.drawRegion(image, 0, 0, width, height, 2, x, y, 0); }
			}
			else
			{
				if((flags&2)!=0) { if((flags&4)!=0) graphics.drawRegion(image, 0, 0, width, height, 4, x, y, 0); else graphics.drawRegion(image, 0, 0, width, height, 1, x, y, 0); }
				else { if((flags&4)!=0) graphics.drawRegion(image, 0, 0, width, height, 5, x, y, 0); else graphics.drawRegion(image, 0, 0, width, height, 0, x, y, 0); }
			}
		} catch(Exception e) { }
	}


	//--------------------------------------------------------------------------
	private final int[] decodeModule(int moduleId, int flags)
	{
		// After clearPixelData (for example via setCaching(mask, false)) this always returns null,
		// so only modules already in moduleImages can still be drawn.
		if(pixelData==null||moduleOffsets==null) return null;
		int w=moduleWidth[moduleId]&0xff, h=moduleHeight[moduleId]&0xff;

		if(tempPixels==null) tempPixels=new int[160*64];

		// Modules over 10240 pixels are refused; 128x96 is 12288 and fails.
		if(w*h > tempPixels.length)
		{
			System.out.println("ERROR: sizeX x sizeY > temp.length ("+w+" x "+h+" = "+(w*h)+" > "+tempPixels.length+") !!!");
			return null;
		}

		// The returned array is the shared buffer, longer than w*h.
		int[] pixels=tempPixels, palette=palettes[paletteIndex]; if(palette==null) return null;
		byte[] bytes=pixelData;
		int src=(moduleOffsets[moduleId]&0xffff), dst=0, count;
		int end=w*h, data, loop, color;

		if(formatCode==0x64F0)
		{
			// color index in the low bits, extra repeat count in the high bits
			while(dst<end)
			{
				data=bytes[src++]&0xff;
				color=palette[data&colorMask];
				loop=data>>>colorShift;
				// The do-while writes loop+1 pixels; with colorMask 15 and colorShift 4, byte 0x43
				// writes palette[3] five times.
				do { pixels[dst++]=color; } while(loop--!=0);
			}
		}
		else if(formatCode==0x27F1)
		{
			// values above 0x7F repeat the following color index (value-0x80) times
			while(dst<end)
			{
				// Bytes 0x83 0x05 give palette[5] three times; a byte 0x12 gives one pixel of
				// palette[18].
				data=bytes[src++]&0xff;
				if(data>0x7F)
				{
					color=palette[bytes[src++]&0xff];
					count=data-0x80;
					while(count-->0) pixels[dst++]=color;
				}
				else pixels[dst++]=palette[data];
			}
		}
		else if(formatCode==0x56F2)
		{
			// values above 0x7F copy (value-0x80) literal indexes, others repeat the next index
			while(dst<end)
			{
				// Bytes 0x82 a b give two literal pixels; bytes 0x04 c give palette[c] four times.
				data=bytes[src++]&0xff;
				if(data>0x7F)
				{
					count=data-0x80;
					while(count-->0) pixels[dst++]=palette[bytes[src++]&0xff];
				}
				else
				{
					color=palette[bytes[src++]&0xff];
					count=data;
					while(count-->0) pixels[dst++]=color;
				}
			}
		}
		else if(formatCode==0x1600)
		{
			// Two 4-bit indexes per byte, high nibble first: 0x3A gives palette[3] then
			// palette[10].
			while(dst<end)
			{
				pixels[dst++]=palette[bytes[src]>>4&0x0F];
				pixels[dst++]=palette[bytes[src]&0x0F];
				src++;
			}
		}
		else if(formatCode==0x0400)
		{
			// Four 2-bit indexes per byte, most significant pair first.
			while(dst<end)
			{
				pixels[dst++]=palette[bytes[src]>>6&0x03];
				pixels[dst++]=palette[bytes[src]>>4&0x03];
				pixels[dst++]=palette[bytes[src]>>2&0x03];
				pixels[dst++]=palette[bytes[src]&0x03];
				src++;
			}
		}
		else if(formatCode==0x0200)
		{
			// Eight 1-bit indexes per byte, most significant bit first.
			while(dst<end)
			{
				pixels[dst++]=palette[bytes[src]>>7&0x01];
				pixels[dst++]=palette[bytes[src]>>6&0x01];
				pixels[dst++]=palette[bytes[src]>>5&0x01];
				pixels[dst++]=palette[bytes[src]>>4&0x01];
				pixels[dst++]=palette[bytes[src]>>3&0x01];
				pixels[dst++]=palette[bytes[src]>>2&0x01];
				pixels[dst++]=palette[bytes[src]>>1&0x01];
				pixels[dst++]=palette[bytes[src]&0x01];
				src++;
			}
		}
		else if(formatCode==0x5602)
		{
			// One unsigned index byte per pixel.
			while(dst<end)
			{
				pixels[dst++]=palette[bytes[src++]&0xff];
			}
		}

		return pixels;
	}


	//--------------------------------------------------------------------------
	final void setPalette(int palette)
	{
		// Also changes spacing behaviour, since the spacing helpers compare paletteIndex with 3.
		paletteIndex=palette;
	}


	//--------------------------------------------------------------------------
	private final void measureNumber(int value)
	{
		// Narrow and widen calls are paired so charSpacing and lineSpacing end where they started.
		narrowSpacing();
		textWidth=0; textHeight=moduleHeight[0]&0xff;
		int total=0, d, m;

		if(value<0)
		{
		  value*=-1;
		  // The minus sign uses entry 13 (byte 0x34) and its x offset at 0x35, the same entry
		  // drawNumber draws.
		  m=0xff&moduleData[0x34];
		  total+=charSpacing+(moduleWidth[m]&0xff)-moduleData[0x35]+moduleData[1];
		}
		// Runs at least once, so 0 measures one digit.
		while(value>=0)
		{
			// Digit '7' (55) becomes entry 23; the advance is spacing plus module width minus the
			// entry's x offset plus entry 0's x byte, removed once at the end.
			d=(value%10+48)-32; value/=10;
			m=0xff&moduleData[d<<2];
			total+=charSpacing+(moduleWidth[m]&0xff)-moduleData[(d<<2)+1]+moduleData[1];
			if(value==0) break;
		}
		if(total>textWidth) textWidth=total;
		if(textWidth>0) textWidth-=moduleData[1];
		widenSpacing();
	}


	//--------------------------------------------------------------------------
	final void measureString(String text)
	{
		narrowSpacing();
		textWidth=0; textHeight=moduleHeight[0]&0xff;
		int c, w=0, m, savedPalette=paletteIndex;
		// Honours the range drawTextBox sets.
		int from=textStart>=0 ? textStart : 0, to=textEnd>=0 ? textEnd : text.length();
		for(int i=from; i<to; i++)
		{
			// Only the low byte of each char counts.
			if((c=text.charAt(i)&0xff)==' ')
			{
				w+=charSpacing+(moduleWidth[0]&0xff)+moduleData[1];
			}

			else if(c=='|')
			{
				if(w>textWidth) textWidth=w;
				w=0;
				// Spacing is widened before the palette changes and narrowed after, so the paired
				// adjustments match.
				widenSpacing(); paletteIndex=savedPalette; narrowSpacing();
				textHeight+=lineSpacing+(moduleHeight[0]&0xFF);
			}
			else if(c=='^')
			{
				// The next char picks the palette: "^2" selects palette 2.
				widenSpacing(); paletteIndex=text.charAt(++i)-48; narrowSpacing();
			}

			else
			{
				// 'a' and 'A' both map to frame 33; 0xC0 and 0xE0 both map to 0x41. '{' is set to
				// 95 and used as that frame directly.
				if(c=='{') c='_';
				else if(c>=0xBF) { if(c>=0xE0) c-=(0xE0-0xC0); c=(c-0xBF)+0x40; }
				else if(c==0xBA) c=0x60;
				else if(c==0xA1) c='?';
				else if(c>='a') c=(c-'a')+33;
				else if(c>' ') c-=32;

				m=0xff&moduleData[frameFirstEntry[c]<<2];
				w+=charSpacing+(moduleWidth[m]&0xff)-moduleData[(frameFirstEntry[c]<<2)+1]+moduleData[1];
			}
		}
		if(w>textWidth) textWidth=w;
		// Removes the trailing spacing the last advance added.
		if(textWidth>0) { textWidth-=moduleData[1]; textWidth-=charSpacing; }


		// Restoring paletteIndex keeps '^' changes from outlasting the call.
		widenSpacing(); paletteIndex=savedPalette;
	}


	//--------------------------------------------------------------------------
	final void drawNumber(Graphics graphics, int value, int x, int y, int flags)
	{
		// Lifts the top by entry 0's y byte.
		int negative=0, baseY=y-moduleData[0x02];
		// Measured before the sign is stripped so the minus width is included.
		measureNumber(value);
		if(value<0) { value*=-1; negative=1; }
		narrowSpacing();

		// Flag 8 right-aligns and 1 centres; 32 bottom-aligns and 2 centres vertically. Width 30
		// with flag 1 shifts x by 15.
		if((flags&(1|2|8|32))!=0) // alignment
		{
			if((flags&8)!=0) x=x-textWidth;
			else if((flags&1)!=0) x=x-(textWidth>>1);
			if((flags&32)!=0) baseY=baseY-textHeight;
			else if((flags&2)!=0) baseY=baseY-(textHeight>>1);
		}

		// Digits are drawn right to left from the right edge, least significant first.
		int px=x+textWidth, py=baseY, d, m;
		while(value>=0)
		{
			d=(value%10+48)-32; value/=10;
			m=0xff&moduleData[d<<2];
			px-=charSpacing+(moduleWidth[m]&0xff)-moduleData[(d<<2)+1]+moduleData[1];
			drawModule(graphics, 0, d, px, py, 0, 0, 0);
			if(value==0) break;
		}
		if(negative!=0)
		{
		  m=0xff&moduleData[0x34];
		  px-=charSpacing+(moduleWidth[m]&0xff)-moduleData[0x35]+moduleData[1];
		  drawModule(graphics, 0, 13, px, py, 0, 0, 0);
		}

		widenSpacing();
	}


	//--------------------------------------------------------------------------
	final void drawString(Graphics graphics, String text, int x, int y, int flags)
	{
		int baseY=y-moduleData[0x02];
		// Only measures when an alignment flag is set; measureString balances its own spacing
		// changes.
		if((flags&(1|2|8|32))!=0) // alignment
		{
			measureString(text);
			if((flags&8)!=0) x=x-textWidth;
			else if((flags&1)!=0) x=x-(textWidth>>1);
			if((flags&32)!=0) baseY=baseY-textHeight;
			else if((flags&2)!=0) baseY=baseY-(textHeight>>1);
		}

		narrowSpacing();

		int c, px=x, py=baseY, m, savedPalette=paletteIndex;
		int from=textStart>=0 ? textStart : 0, to=textEnd>=0 ? textEnd : text.length();
		for(int i=from; i<to; i++)
		{
			if((c=text.charAt(i)&0xff)==' ')
			{
				px+=charSpacing+(moduleWidth[0]&0xff)+moduleData[1];
			}

			else if(c=='|')
			{
				// A new line returns to the starting x and keeps alignment offsets applied.
				px=x;
				py+=lineSpacing+(moduleHeight[0]&0xFF);
				widenSpacing(); paletteIndex=savedPalette; narrowSpacing();
			}
			else if(c=='^')
			{
				widenSpacing(); paletteIndex=text.charAt(++i)-48; narrowSpacing();
			}

			else
			{
				if(c=='{') c='_';
				else if(c>=0xBF) { if(c>=0xE0) c-=(0xE0-0xC0); c=(c-0xBF)+0x40; }
				else if(c==0xBA) c=0x60;
				else if(c==0xA1) c='?';
				else if(c>='a') c=(c-'a')+33;
				else if(c>' ') c-=32;

				m=0xff&moduleData[frameFirstEntry[c]<<2];
				// The glyph is entry 0 of frame c.
				drawModule(graphics, c, 0, px, py, 0, 0, 0);
				px+=charSpacing+(moduleWidth[m]&0xff)-moduleData[(frameFirstEntry[c]<<2)+1]+moduleData[1];
			}
		}

		widenSpacing(); paletteIndex=savedPalette;
	}


	//--------------------------------------------------------------------------
	private final void breakLines(String text, int maxWidth)
	{
		// Fills lineBreaks with the index ending each line, using the latest space as the wrap
		// point.
		int lineNo=0;

		int c, width=0, lastSpace=0, m, lineHeight=0, length=text.length(), i;
		int[] breaks=lineBreaks;
		for(i=0; i<length; i++)
		{
			if((c=text.charAt(i)&0xff)==' ')
			{
				lastSpace=width;
				// Overwritten by each later space, so a wrap uses the last space before overflow.
				breaks[lineNo]=i;
				width+=charSpacing+(moduleWidth[0]&0xff)+moduleData[1];
			}

			else if(c=='|')
			{
				width=0; lastSpace=0;
				breaks[lineNo++]=i;
				lineHeight+=lineSpacing+(moduleHeight[0]&0xFF);
			}
			else if(c=='^')
			{
				// Skips the palette digit without measuring it.
				i++;
			}

			else
			{
				if(c=='{') c='_';
				else if(c>=0xBF) { if(c>=0xE0) c-=(0xE0-0xC0); c=(c-0xBF)+0x40; }
				else if(c==0xBA) c=0x60;
				else if(c==0xA1) c='?';
				else if(c>='a') c=(c-'a')+33;
				else if(c>' ') c-=32;

				m=0xff&moduleData[frameFirstEntry[c]<<2];
				width+=charSpacing+(moduleWidth[m]&0xff)-moduleData[(frameFirstEntry[c]<<2)+1]+moduleData[1];
				if(width>maxWidth && lastSpace!=0)
				{
					// What follows the last space becomes the new line's starting width.
					width=width-lastSpace-charSpacing-moduleData[1]; lastSpace=0;
					lineNo++;
					lineHeight+=lineSpacing+(moduleHeight[0]&0xFF);
				}
			}
		}
		// The last line ends at the string length.
		breaks[lineNo++]=length;
		lineCount=lineNo;
	}

	final int drawTextBox(Graphics graphics, String text, int x, int y, int width, int height, int scroll, boolean cached)
	{
		if(!linesCached) breakLines(text, width);

		// Cached mode adds a 20-pixel dead zone at each end of the scroll range.
		int deadZone=cached ? 20 : 0;

		// x and y are the box centre.
		x-=width>>1; y-=height>>1;
		int lines=lineCount, breaks[]=lineBreaks, lineY, lineH, line=0, lastBreak=0;
		int clipX=graphics.getClipX(), clipY=graphics.getClipY();
		int clipW=graphics.getClipWidth(), clipH=graphics.getClipHeight();
		graphics.setClip(x, y, width, height);
		lineH=lineSpacing+(moduleHeight[0]&0xFF);
		int totalH=lineH*lines-lineSpacing; // we don't want to add the space for the last line
		if(totalH>=height) lineY=y; else lineY=y+((height>>1)-(totalH>>1));
		if(totalH>=height)
		{
			// Total 200, height 100, dead zone 20: scroll 50 shifts 30; scroll 120 or more shifts
			// the full 100.
			if(scroll>=totalH-height+deadZone) lineY-=totalH-height;
			else if(scroll>=deadZone) lineY-=scroll-deadZone;
		}

		for(line=0; line<lines; line++)
		{
			// The +1 skips the break character.
			textStart=line>0 ? breaks[line-1]+1 : 0;
			textEnd=breaks[line];
			// Only lines overlapping the box are drawn, centred on the box's x.
			if(lineY>=y-lineH && lineY<y+height) drawString(graphics, text, x+(width>>1), lineY, 1|16); // horizontally centered
			lineY+=lineH;
		}
		// Reset so later drawString calls see whole strings.
		textStart=textEnd=-1;
		graphics.setClip(clipX, clipY, clipW, clipH);

		// Cached, total 200, height 100, scroll 50 returns 200-100-50+40=90.
		return cached ? ((totalH>=height && scroll>=deadZone) ? totalH-height-scroll + (deadZone<<1) : totalH-height) : totalH-scroll;
	}

	//--------------------------------------------------------------------------
	private void narrowSpacing() { if(paletteIndex<3) { charSpacing--; lineSpacing--; } }
	/**
	 * Reverses narrowSpacing; since both test paletteIndex, it must be the same at each paired
	 * call.
	 */
	private void widenSpacing()  { if(paletteIndex<3) { charSpacing++; lineSpacing++; } }

	//--------------------------------------------------------------------------
	static final void collectGarbage()
	{
		// Requests collection, then yields up to 10 times, stopping once free memory is below the
		// reading taken first.
		long memLeft=Runtime.getRuntime().freeMemory();
		System.gc();
		for(int i=0; i<10; i++)
		{
			Thread.currentThread().yield();
			if(Runtime.getRuntime().freeMemory()<memLeft) break;
		}
	}

}
