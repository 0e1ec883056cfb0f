/*
 * Holds each sprite's position, animation state and sheet data, and keeps three static singly
 * linked layer lists sorted by ascending order. updateAndDraw walks those lists in two ways. With
 * null Graphics it advances animations. With a Graphics it draws each sprite through drawByType,
 * which picks a purpose-built routine by kind or falls back to drawParts for sheet-based sprites.
 * A partial pass covers only locked sprites and a full pass covers the rest, with dirty flags
 * deciding partial redraws. Static helpers also paint the backdrop, simulate and draw the aim
 * trajectory, and build the per-palette pattern arrays that drawOrbit uses.
 */
package MDPL;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {

    /**
     * Null for the tail of a list and for an unlinked sprite; unlinkFromLayer always clears it, so
     * a sprite can sit in only one list at a time.
     */
    private Sprite next;            // Layer linking pointer 
    /**
     * linkIntoLayer inserts a sprite before the first one whose order is equal or greater. Lists
     * therefore run in ascending order, a newcomer goes ahead of equal orders, and lower orders
     * are drawn first.
     */
    int      order;                 // Z order within a layer
    /**
     * Index into layerHeads (0 to 2); isLinked and addToLayer use it, while removeFromLayer
     * ignores it and searches every layer.
     */
    int      layer;                 // Current layer number for the sprite

    FontTable     spriteInfo;             // Sprite sheet data
    /**
     * Selects the drawing routine in drawByType and the animation rule in updateAndDraw; -1 draws
     * and animates nothing, and any value not listed there animates by advanceFrame and draws by
     * drawParts.
     */
    int      kind;                  // Kind of Sprite Module
    int     x, y;                   // Location of Sprite
    Image     sheetImage;  // Image loaded from the bank resource
    /**
     * Counts calls to advanceFrame since the last frame change and resets to 0 when it reaches
     * frameDelay.
     */
    byte     tick;                  // General animation tick;
    int    anim;                  // Animation number
    /**
     * -1 means no pending switch. Some kinds reuse it: drawCheckbox uses it as the fill colour,
     * drawText compares it with 1, and drawTextLabel passes it on.
     */
    int     nextAnim = -1;          // Animation to switch to on the next tick

    /**
     * Index into the current animation's frame list; kind 27 overwrites it from subTickCounter,
     * and other custom kinds read it as a label argument or a width.
     */
    short    frame;     // Current frame number in the current animation
    /**
     * Bit 1 mirrors horizontally and bit 2 vertically in drawParts; bit 0x20 is passed straight
     * through to the part draw flags.
     */
    byte     flags;                 // Mirror and draw flags
    /**
     * Reloaded by every advanceFrame call from the low 7 bits of the shown cell's header, so it
     * stays within 0 to 127 and fits the byte.
     */
    byte     frameDelay = 1;        // Number of ticks to hold the current frame
    /**
     * Besides animation wrap, several custom kinds read it as a mode switch: drawToggle,
     * drawPanel, drawCheckbox, drawLabel and drawAction.
     */
    boolean  looping = true;        // Restart the animation after its last frame
    
    	/**
    	 * The partial pass of updateAndDraw and drawTargets handles only locked sprites, and the
    	 * full pass skips them.
    	 */
    	boolean locked;  // Drawn only in the partial redraw pass
	/**
	 * Set by linkIntoLayer for locked sprites and by drawToggle while looping; only
	 * updateAndDraw's partial drawing pass clears it after drawing.
	 */
	boolean dirty;  // Does this sprite need to be drawn
    boolean  visible;               // Set by the game screens; the layer code does not read it
    
    /**
     * Filled by loadPalette alongside cacheB; its colour slots take palette colours 5, 1, 5, 3, 5
     * where cacheB takes 4, 0, 4, 2, 4.
     */
    static int[][] 	 cacheA  = new int[ 10 ][]; 
	/**
	 * Line patterns per palette index, passed by drawOrbit to drawPatternLine; an entry stays null
	 * until loadPalette builds it.
	 */
	static int[][] 	 cacheB   = new int[ 10 ][];  
    /**
     * Pattern passed to drawPatternLine for the two shadow lines in drawOrbit.
     */
    static int[]     pairOffsets = { 110, 0 };
    static int         alphaMax     = 255;
    /**
     * One list head per layer; null means the layer is empty, and drawTargets reads layer 1's head
     * only to decide whether to draw at all.
     */
    static Sprite[] layerHeads   = new Sprite[ 3 ];
    /**
     * The six colours of each palette set as loadPalette reads them; the results screen shows
     * column 5 as the set's swatch.
     */
    static int[][]   paletteColors      = new int[ 10 ][ 6 ];

    /**
     * Leaves every field at its default, with no sheet loaded; spriteInfo stays null, so only
     * kinds that never read it can be drawn.
     */
    Sprite() {}
    /**
     * Loads the header and the image bank with no part resource, then releases both again.
     */
    Sprite(int animHeader, int bankData) 
    {
        // The reload argument true releases the requested resources once the header and image are
        // loaded.
        init(animHeader, bankData, -1, 0, true, 0);
    }
    
    /**
     * load is passed on as init's reload flag, which decides whether the three resources are
     * released after loading.
     */
    Sprite(int animHeader, int bankData, int partData, int anim, boolean load, int init) {
        init(animHeader, bankData, partData, anim, load, init);        
    }

    /**
     * Passing -99 leaves kind, frame, anim, nextAnim, order or layer unchanged, but x, y and
     * locked are always overwritten. Changing layer or order does not move a sprite already
     * linked; linkIntoLayer only checks the target layer for duplicates, so unlink it first.
     */
    final void setState(int kind, int x, int y, int frame, int anim, int nextAnim, int order, int layer, boolean locked) 
    {
        if (kind != -99) this.kind = (short)kind;
        this.x =  x;
        this.y =  y;
        if (frame != -99) this.frame = (short)frame;
        if (anim != -99) this.anim = anim;
        if (nextAnim != -99) this.nextAnim = nextAnim;
        if (order != -99) this.order = order;
		if (layer != -99) this.layer = layer;
		this.locked = locked;
    }

    /**
     * Requests each resource id that is not -1, and updateResources(-1) then brings them in. Next
     * the header bytes are parsed into a FontTable, whose index becomes kind, and the image is
     * fetched from the bank. With reload set, the resources are released in reverse order and
     * updated again.
     */
    private final void init(int animHeader, int bankData, int partData, int pos, boolean reload, int anim)
    {
        if (animHeader != -1) GameCanvas2.requestResource(animHeader   );
        if (bankData    != -1)  GameCanvas2.requestResource(bankData       );
        if (partData  != -1)  GameCanvas2.requestResource(partData    );
        GameCanvas2.updateResources(-1);
        spriteInfo = FontTable.load( GameCanvas2.loadBytes(animHeader) );
        kind = spriteInfo.index;
        if (bankData != -1) 
			sheetImage = GameCanvas2.getImage(bankData);
       	if (reload) {
            if (partData != -1)  GameCanvas2.releaseResource(partData   );
            if (bankData    != -1)  GameCanvas2.releaseResource(bankData       );
            if (animHeader != -1) GameCanvas2.releaseResource(animHeader   );
            GameCanvas2.updateResources(-1);
        } 
    }

    /**
     * Called once per animation tick from updateAndDraw. For example, with frameDelay 3 the frame
     * advances on every third call. With a four-frame animation that does not loop, frame 3 steps
     * to 4 and back to 3, so it holds on the last frame.
     */
    private void advanceFrame() {
        // tick is incremented before the pending-switch check, but the switch resets it to 0
        // anyway.
        tick++;

        // A pending nextAnim takes effect at once on this tick, starting at frame 0, whatever the
        // current delay.
        if (nextAnim != -1)
		{
            anim =     nextAnim;
			frame  = 0;
            tick  = 0;
            nextAnim = -1;
        } 
		else if (tick >= frameDelay) 
		{
            tick = 0;
            frame++;

			// Byte 0 of an animation's frame list is its unsigned frame count; bytes 1 onward are
			// the cell ids shown on each frame.
			if (frame >= (FontTable.cache[spriteInfo.index].frames[anim][0] & 0xFF ))
			{
                if (looping) frame = 0;
                else            frame--;
            }
		}

		// The delay for the frame now showing is stored at twice its cell id in animHeaders (the
		// part count sits at the next byte). A delay of 0 makes tick >= frameDelay true on every
		// call, so the frame advances each tick.
		frameDelay = (byte) (FontTable.cache[spriteInfo.index].animHeaders
                    [(FontTable.cache[spriteInfo.index].frames[ anim ][ 1 + frame ] & 0xFF) <<  1  ] & 0x7F);
    }

    /**
     * Restarts the given animation at once from frame 0 and turns looping back on; set nextAnim
     * instead to switch on the next advanceFrame call.
     */
    final void setAnim(int anim){
    	
        this.anim = (short)anim;
        this.frame =0;
        this.tick=0;
        this.nextAnim    = -1;
        this.looping = true;
    } 

    final void setLooping(boolean looping){
        this.looping = looping;
    }

    /**
     * The short casts wrap coordinates outside -32768 to 32767; for example, 40000 is stored as
     * -25536.
     */
    final void setPosition(int x,int y){
        this.x = (short)x;
        this.y = (short)y;
    }

    final Image getImage() {
        return sheetImage;    
    }

    final void setImage(Image image) 
    {
        sheetImage = image;    
    }

    // Members the game screens call; their behaviour comes with those screens.
    final void setVariant(int variant) {
    }

    final void stop() {
    }

    final void start() {
    }

    /**
     * Empties one layer: every sprite on it is unlinked, as removeFromLayer would do one by one.
     */
    static final void resetRegion(int layerIndex) {
        // Each unlinkFromLayer call finds the current head and removes it, so the loop stops once
        // the layer's head is null.
        while (layerHeads[layerIndex] != null) {
            unlinkFromLayer(layerHeads[layerIndex]);
        }
    }

    /**
     * Checks only the list named by the layer field, so a sprite linked into another layer reports
     * false.
     */
    final boolean isLinked(){
        return containsInLayer(this,layer);
    }

    /**
     * Does nothing if the sprite is already in the list for its layer field.
     */
    final void addToLayer(){
        linkIntoLayer(this,layer);
    }

    /**
     * Returns the layer the sprite was found in, or -1 if it was in no list.
     */
    final int removeFromLayer(){
        return unlinkFromLayer(this);
    }

    /**
     * For example, setFlag(true, (byte)1) turns on horizontal mirroring for drawParts, and
     * setFlag(false, (byte)1) turns it off again.
     */
    final void setFlag(boolean flag,byte bitMask) 
	{
        if (flag) flags |= bitMask;
        else         flags &= ~bitMask;
    }

    /**
     * The argument is stored in order, not layer. The sprite is unlinked and then relinked into
     * the list for its current layer field, so it is re-sorted by the new order.
     */
    final void moveToLayer(int targetLayerIndex){
        removeFromLayer();
        order = targetLayerIndex;
        addToLayer();
    }

    /**
     * Compares frame with the count minus 1; a one-frame animation is on its last frame at frame
     * 0.
     */
    final boolean isLastFrame() {
        return frame == (FontTable.cache[spriteInfo.index].frames[ anim ][ 0 ] & 0xFF) - 1;
    }

    /**
     * size indexes colorTable; dx, dy is the top-left corner.
     */
    static final void drawOrb(Graphics g,int size,int dx,int dy, int diameter){
        // Every fill below stays inside this diameter-sized square.
        g.setClip(dx,dy,diameter,diameter);
        // inverse is the colour's distance to white in each channel.
        final int inverse = 0xFFFFFF - GameCanvas2.colorTable[size];
        final int shift = size > 8 ? 2 : 3;
        // Each channel of inverse is shifted on its own and masked, so no bits spill into the next
        // channel. Adding shade or twice shade to the base keeps every channel at 255 or below.
        // For example, channel 0x40 gives inverse 0xBF, and a shift of 3 gives 0x17; the two
        // highlight fills then use 0x57 and 0x6E.
        final int shade = 0xFF0000 & (0xFF0000 & inverse) >> shift | 0xFF00 & (0xFF00 & inverse) >> shift | 0xFF & (0xFF & inverse) >> shift;

        // Indices above 8 get a base fill first
        if (size > 8) g.setColor( GameCanvas2.colorTable[ 0 ] );
        else             g.setColor( GameCanvas2.colorTable[ size ] );
        // For indices above 8 this is a full disc in colorTable[0] that the band then partly
        // covers.
        g.fillArc( dx, dy, diameter, diameter, 0, 360 );
        
        // ...then a horizontal band in the index color
        if (size > 8) {
            // Clips to a 7-pixel band centred vertically, from diameter/2 - 3 to diameter/2 + 3,
            // so the second disc fill shows only there.
            g.setClip(dx  ,dy + (diameter>>1) - 3,diameter,7);
            g.setColor( GameCanvas2.colorTable[ size ] );
            g.fillArc( dx, dy, diameter, diameter, 0, 360 );
        }
        
        g.setColor( GameCanvas2.colorTable[ size ] + shade);
        // Two lighter discs, offset by 1 and 2 pixels and shrunk by 6 and 10, sit toward the
        // top-left as a highlight.
        g.fillArc( dx+1, dy+1, diameter-6, diameter-6, 0, 360 );
        g.setColor( GameCanvas2.colorTable[ size ] + (shade<<1));
        g.fillArc( dx+2, dy+2, diameter-10, diameter-10, 0, 360 );
    }

    /**
     * Anchor 20 is Graphics.TOP | LEFT, as in every drawImage call here. Without looping, frame
     * indexes spriteIndices to choose the image to draw.
     */
    private final void drawToggle(int frameNo,int dx,int dy,Graphics g) {
        g.setClip(dx ,dy ,13,13);
        if (looping) {
			// Keeps a locked toggle dirty, so the partial pass redraws it every frame while the
			// ring pulses.
			dirty = true;
            // Ring pulse: (frameCounter&0xF)<<4 is 0..240, so the mix amount falls from 255 to 15
            // and restarts every 16 frames.
            int ringColor = GameCanvas2.scaleColor(0xFF0000, 255 - ((GameCanvas2.frameCounter & 0xF) << 4));
            // Widened to the full 176x220 screen, because the 15-pixel ring at dx-1, dy-1
            // overhangs the 13x13 box.
            g.setClip(0,0,176,220);
            g.setColor(ringColor);
            g.drawArc( dx -1 , dy - 1 , 15,15,0,360);
            GameCanvas2.drawCentered(g,Integer.toString(frame), dx + 6, dy + 2, 0);
        } else {
            final int spriteIndex = GameCanvas2.spriteIndices[ frame ];
            g.drawImage( GameCanvas2.getImage( spriteIndex ), dx , dy, 20 );
        }
    } 

  /**
   * Paints rows 0 to 59 and rows 159 to 219 black (0x9F + 61 = 220), leaving the band between
   * untouched.
   */
  private final void clearBackground(Graphics g){
      g.setColor (0);
      g.setClip(0,0,176,220);
      g.fillRect(0, 0, 176, 60);
      g.fillRect(0, 0x9F ,176, 61);
  }

    /**
     * frameNo comes from GameCanvas2.elapsed, which updateAndDraw increments on every draw of a
     * kind 77 sprite.
     */
    private final void drawIcon(int frameNo,int dx,int dy,Graphics g){
        
        g.setColor(0xFFFFFF);
        g.setClip(0,0,176,220);

        // Large ellipse with two smaller trailing circles
        if (anim == 0){
            // Cases 2 and 3 fall through into case 1, so they draw the large ellipse and the
            // middle circle. Case 1 draws only the middle circle. Case 0 and these cases all reach
            // the small circle after the switch. Frames above 3 return and draw nothing.
            switch (frameNo) {
                case 0:
                    break;
                case 2:
                case 3:
                    g.fillArc(dx - 90,dy - 30, 55,40, 0, 360 );
                case 1:
                    g.fillArc( dx - 45,dy +5, 10, 8, 0, 360 );
                    break;
                default:
                    return;
            }
            g.fillArc( dx-30,dy + 10, 5, 4, 0, 360 );
        } 
        else if (anim == 1){
	            g.setColor(0xFFFFFF);
	            g.fillArc( dx - 90,dy - 30, 55,40, 0, 360 );
	            g.fillArc( dx - 45,dy + 5, 10, 8, 0, 360 );
	            g.fillArc( dx - 30,dy + 10, 5, 4, 0, 360 );
	        	g.setColor(0);
	            // Draws frameNo % 3 + 1 black dots 8 pixels apart; for example, frameNo 5 gives
	            // three dots.
	            for (int i = 0; i <= frameNo%3; ++i) {
	                g.fillArc( dx - 71 + i*8,dy - 10, 4, 4, 0, 360 );
	            }
        }
        else if (anim == 2){
            g.setColor(0xFFFFFF);
            g.fillArc( dx - 90,dy - 30, 55,40, 0, 360 );
        	
            g.fillArc( dx - 45,dy +5, 10, 8, 0, 360 );
            g.fillArc( dx-30,dy + 10, 5, 4, 0, 360 );
            
            g.setColor( 0xFFFFFF );
            g.drawImage( GameCanvas2.getImage( 66 ), dx-70,dy-20 , 20 );
        }
    }

    /**
     * The panel is 151x91 (0x97 by 0x5B) with rounded corners, and image 61 is drawn over it from
     * the top-left.
     */
    private final static void drawCard(int ani,int dx,int dy,Graphics g) {

        g.setClip(dx,dy, 0x97,0x5B);
        g.setColor( 0x23006C );
        g.fillRoundRect( dx, dy, 0x97,0x5B,12,12);
        g.drawImage(GameCanvas2.getImage( 61 ), dx , dy, 20 );

        // Bordered white box 
            GameCanvas2.clipRect[ 0 ] = dx + 0x60;
            // The box rectangle is left in GameCanvas2.clipRect, where drawByType's kind 82 reads
            // it to draw image 60 in 15-pixel strips above and below. A kind 82 sprite therefore
            // depends on a card having been drawn earlier.
            GameCanvas2.clipRect[ 1 ] = dy + 0x08;
            GameCanvas2.clipRect[ 2 ] = 0x24;
            GameCanvas2.clipRect[ 3 ] = 0x2D;
            g.setColor(0);
            // The black fill is 2 pixels larger on every side, which leaves a 2-pixel border
            // around the white box.
            g.fillRect(GameCanvas2.clipRect[ 0 ]-2, GameCanvas2.clipRect[ 1 ]-2, GameCanvas2.clipRect[ 2 ]+4, GameCanvas2.clipRect[ 3 ]+4);
            g.setColor(0xFFFFFF);
            g.fillRect(GameCanvas2.clipRect[ 0 ], GameCanvas2.clipRect[ 1 ], GameCanvas2.clipRect[ 2 ], GameCanvas2.clipRect[ 3 ]);

        // Strip with tick marks
            g.setColor(0xFFFFFF);
            g.fillRect( dx+0x5F ,dy+0x4D ,0x28, 0xA );

            g.setColor(0);

        // h runs from 1 to 18, drawing 18 one-pixel ticks 8 pixels tall every 2 pixels inside the
        // 40-pixel strip.
        for(int h=1;h<0x13;h++){
                g.fillRect(dx+0x5F+(h*2) ,dy+0x4D+1, 1,8 );
        }   
    }

    private final void drawBar(int frameNo,int dx,int dy,Graphics g) {
	 	// frameNo is the filled height, from 0 to 0x8A (138). The clip shows only the bottom
	 	// frameNo rows of image 101, so the bar grows upward. For example, frameNo 38 hides the
	 	// top 100 rows.
	 	int hidden =  0x8A - frameNo;
	 	g.setClip(dx,dy+ hidden,6,0x8A -  hidden);
	 	g.drawImage(GameCanvas2.getImage( 101 ) ,dx,dy , 20);
    }

    /**
     * targetAngle comes from fixedAtan2 on startPoint in updateAndDraw.
     */
    private final void drawOrbit(int targetAngle,int dx,int dy,Graphics g) {
        
        // Draws unless a dialog node exists, its sprite is linked, and popupBlocksAim is set, all
        // three at once.
        if ((( GameCanvas2.dialogNode == null ) || (!GameCanvas2.dialogNode.sprite.isLinked())) || (!GameCanvas2.popupBlocksAim))
        {
			int edgeDx = 0;
			int edgeDy = 0;
			int extraDx = 0;
			int extraDy = 0;
			int reservedDx1 = 0;
			int reservedDy1 = 0;
			int reservedDx2 = 0;
			int reservedDy2 = 0;
			int hasExtra = 0;
			int shadowDx1;
			int shadowDy1;
			int shadowDx2;
			int shadowDy2;
			
			// Line offsets depend on the direction sector
			if ((targetAngle >= 10) && (targetAngle <= 245))
			{
				// Angles from 10 to 245 are split at 52, 74, 117, 138, 181 and 202, and angles
				// outside that range take the else branch. Each band picks 1-pixel offsets for an
				// edge line, an optional extra line and two shadow lines, so the aim line gets
				// drawn thicker.
				if (targetAngle < 52)
				{
					hasExtra = 1;
					edgeDx = 1;
					edgeDy = 1;
					extraDx = 1;
					shadowDx1 = 0;
					shadowDy1 = -1;
					shadowDx2 = 2;
					shadowDy2 = 1;
				}
				else
				{
					if (targetAngle < 74)
					{
						edgeDx = 1;
						shadowDx1 = -1;
						shadowDy1 = 0;
						shadowDx2 = 2;
						shadowDy2 = 0;
					}
					else
					{
						if (targetAngle < 117)
						{
							hasExtra = 1;
							edgeDx = 1;
							edgeDy = -1;
							extraDy = -1;
							shadowDx1 = -1;
							shadowDy1 = 0;
							shadowDx2 = 1;
							shadowDy2 = -2;
						}
						else
						{
							if (targetAngle < 138)
							{
								edgeDy = -1;
								shadowDx1 = 0;
								shadowDy1 = 1;
								shadowDx2 = 0;
								shadowDy2 = -2;
							}
							else
							{
								if (targetAngle < 181)
								{
									hasExtra = 1;
									edgeDx = -1;
									edgeDy = -1;
									extraDx = -1;
									shadowDx1 = 0;
									shadowDy1 = 1;
									shadowDx2 = -2;
									shadowDy2 = -1;
								}
								else
								{
									if (targetAngle < 202)
									{
										edgeDx = -1;
										shadowDx1 = 1;
										shadowDy1 = 0;
										shadowDx2 = -2;
										shadowDy2 = 0;
									}
									else
									{
										hasExtra = 1;
										edgeDx = -1;
										edgeDy = 1;
										extraDy = 1;
										shadowDx1 = 1;
										shadowDy1 = 0;
										shadowDx2 = -1;
										shadowDy2 = 2;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				edgeDy = 1;
				shadowDx1 = 0;
				shadowDy1 = -1;
				shadowDx2 = 0;
				shadowDy2 = 2;
			}
			// arcStart is 0 here, so angles 1 to 127 give side 1, angles 0 and 128 give side 2
			// (arcEnd is 128, not 256), and every other angle gives side 0.
			int arcStart = 0;
			int side = 0;
			if (arcStart < 0)
			{
				arcStart *= -1;
				side = 1;
			}
			int arcEnd = arcStart + 128;
			if ((targetAngle > arcStart) && (targetAngle < arcEnd))
			{
				side = 1;
			}
			else if (arcEnd == 256)
			{
				if ((targetAngle == arcStart) || (targetAngle == 0)) side = 2;
			}
			else if ((targetAngle == arcStart) || (targetAngle == arcEnd))
			{
				side = 2;
			}
			// The end point lies 110 pixels out along targetAngle + 128. The >> 14 drops the
			// 14-bit fixed-point scale of the sine and cosine, and y is subtracted because screen
			// y grows downward.
			int dirAngle = targetAngle + 128;
			int endX = dx + ((GameCanvas2.fixedSin(dirAngle) * 110) >> 14);
			int endY = dy - ((GameCanvas2.fixedCos(dirAngle) * 110) >> 14);
			g.setClip(0,0,176,220);
			if (side == 1)
			{
				// Shadow lines go first so the coloured lines land on top. The colour pattern
				// comes from cacheB for the current bank's palette, which loadPalette must already
				// have built.
				GameCanvas2.drawPatternLine(g,dx+shadowDx1, dy+shadowDy1,endX+shadowDx1, endY+shadowDy1, pairOffsets,true);
				GameCanvas2.drawPatternLine(g,dx+shadowDx2, dy+shadowDy2,endX+shadowDx2, endY+shadowDy2, pairOffsets,true);
				GameCanvas2.drawPatternLine(g,dx+edgeDx, dy+edgeDy,endX+edgeDx, endY+edgeDy, cacheB[ GameCanvas2.bankPalettes[ GameCanvas2.bankIndex ] ],true);
				if (hasExtra != 0) {
					GameCanvas2.drawPatternLine(g,dx+extraDx, dy+extraDy,endX+extraDx, endY+extraDy, cacheB[ GameCanvas2.bankPalettes[ GameCanvas2.bankIndex ] ],true );
				}
				GameCanvas2.drawPatternLine(g, dx, dy, endX, endY, cacheB[GameCanvas2.bankPalettes[GameCanvas2.bankIndex]], true );
			}
			else if (side == 2)
			{
				GameCanvas2.drawPatternLine(g,dx+shadowDx1, dy+shadowDy1,endX+shadowDx1, endY+shadowDy1, pairOffsets,true);
				GameCanvas2.drawPatternLine(g,dx+shadowDx2, dy+shadowDy2,endX+shadowDx2, endY+shadowDy2, pairOffsets,true);
				GameCanvas2.drawPatternLine(g,dx+edgeDx, dy+edgeDy,endX+edgeDx, endY+edgeDy, cacheB[ GameCanvas2.bankPalettes[ GameCanvas2.bankIndex ] ],true);
				if (hasExtra != 0) {
					GameCanvas2.drawPatternLine(g,dx+extraDx, dy+extraDy,endX+extraDx, endY+extraDy, cacheB[ GameCanvas2.bankPalettes[ GameCanvas2.bankIndex ] ],true );
				}
				GameCanvas2.drawPatternLine(g, dx, dy, endX, endY, cacheB[GameCanvas2.bankPalettes[GameCanvas2.bankIndex]], true );
			}
			else
			{
				// Side 0 negates every offset, placing the thickening and shadow on the opposite
				// side of the line.
				GameCanvas2.drawPatternLine(g,dx-shadowDx1, dy-shadowDy1,endX-shadowDx1, endY-shadowDy1, pairOffsets,true);
				GameCanvas2.drawPatternLine(g,dx-shadowDx2, dy-shadowDy2,endX-shadowDx2, endY-shadowDy2, pairOffsets,true);
				GameCanvas2.drawPatternLine(g,dx-edgeDx, dy-edgeDy,endX-edgeDx, endY-edgeDy, cacheB[ GameCanvas2.bankPalettes[ GameCanvas2.bankIndex ] ],true);
				if (hasExtra != 0) GameCanvas2.drawPatternLine(g,dx-extraDx, dy-extraDy,endX-extraDx, endY-extraDy,cacheB[ GameCanvas2.bankPalettes[ GameCanvas2.bankIndex ] ],true);
				GameCanvas2.drawPatternLine(g,dx, dy,endX, endY, cacheB[ GameCanvas2.bankPalettes[ GameCanvas2.bankIndex ] ],true);
			}
        }

    } 

    /**
     * The text is looked up by anim, and a null or empty label draws nothing. When nextAnim is 1
     * every segment is drawn; otherwise the rich-text routine is used. Both receive frame.
     */
    private final void drawText(int frameNo,int dx,int dy,Graphics g) {
        String text = "";

        if ((GameCanvas2.labels[ anim ] != null) && ((GameCanvas2.labels[ anim ].length()) > 0)) 
		{
            text = new StringBuffer().append(text).append(GameCanvas2.labels[ anim ]).toString();
			if (nextAnim == 1) GameCanvas2.drawAllSegments(g, text, dx, dy, frame);
			else GameCanvas2.drawRichText(g, text, dx, dy, frame);
        }
    }

    /**
     * Here anim picks the label, and frame and nextAnim are passed to drawSegments with 4 as the
     * last argument.
     */
    private final void drawTextLabel(int frameNo,int dx,int dy,Graphics g) {
		if ((GameCanvas2.labels[ anim ] != null) && ((GameCanvas2.labels[ anim ].length()) > 0))
		{
			GameCanvas2.drawSegments(g,GameCanvas2.labels[ anim ], dx, dy, frame, nextAnim, 4);
		}
    }

    private final static void drawFrame(int frameNo,int dx,int dy,Graphics g) {
        g.setClip(0,0,176,220);
        GameCanvas2.drawInfoPanel(g, dx, dy);
    }

    /**
     * In this kind, frame holds the width and anim the height of both the clip and the panel.
     */
    private final void drawScaled(int width,int dx,int dy,Graphics g) {
        g.setClip( dx, dy,frame, anim );
        GameCanvas2.fillPanel( g,dx,dy,frame, anim, 0 ); 
    }
    /**
     * With looping set, a full-width 176-pixel band is filled at dy, though the clip still limits
     * it to frame by anim at dx. Without looping, a rounded white-edged panel is filled instead.
     */
    private final void drawPanel(int width,int dx,int dy,Graphics g) {
		g.setClip( dx, dy,frame, anim );
		if (looping) 
		{
			GameCanvas2.fillPanel( g, 0, dy, 176, anim, 0 );
		} 
		else
		{
			GameCanvas2.fillRoundedPanel( g, dx, dy, frame, anim, 0xFFFFFF, 0 );
		}
    } 
    /**
     * Fills a 14x10 box at x, y-1 in the colour held in nextAnim and outlines it in 0x333399.
     */
    private final void drawCheckbox(Graphics g){
        g.setClip(x, y -1,15,0xB);
        g.setColor(nextAnim);
        g.fillRect(x,y -1,0xE,0xA);
        g.setColor(0x333399);
        g.drawRect(x ,y - 1,0xE,0xA);
        
        // When frame is 1 the arrow colour alternates every frame on bit 0 of frameCounter;
        // otherwise the arrows stay in the outline colour just set.
        if (frame == 1) {
            g.setColor( ((GameCanvas2.frameCounter & 1) != 0) ? 0x333399 : 0xFF0000 );
        }
        drawArrows(g, x, y-1);
		// With looping set, a white rectangle and a small arc are drawn inside the box.
		if (looping) {
			g.setClip(0,0,176,220);
			g.setColor(0xFFFFFF);
			g.fillRect( x + 4, y + 4, 7, 4);
			g.drawArc( x +5, y + 1, 4,3,0,360);
		}
    }

	/**
	 * Draws small marks centred on y + 5, one at x-7 to x-5 and one at x+19 to x+21, in whatever
	 * colour is current.
	 */
	private final void drawArrows(Graphics g, int x, int y) {
		g.setClip(x - 5 - 2, y + 5 - 2, x - 7, y + 5);
		g.drawLine(x - 5, y + 5 - 2, x - 5, y + 5 + 2);
		g.drawLine(x - 5 - 1, y + 5 - 1, x - 6, y + 5 + 1);
		g.drawLine(x - 5 - 2, y + 5, x - 7, y + 5);
		g.setClip(x + 14 + 5, y + 5 - 2, x + 14 + 7, y + 5);
		g.drawLine(x + 14 + 5, y + 5 - 2, x + 14 + 5, y + 5 + 2);
		g.drawLine(x + 14 + 6, y + 5 - 1, x + 14 + 6, y + 5 + 1);
		g.drawLine(x + 14 + 7, y + 5, x + 14 + 7, y + 5);
	}
    private final void drawAction(Graphics g){
    	// Runs only with no visible popup and when play is allowed. It sets anim to 1 and passes
    	// looping as drawScene's partialPass.
    	if (((GameCanvas2.dialogNode == null) || (!GameCanvas2.dialogNode.sprite.isLinked()))) {
	    	if (GameCanvas2.canPlay){
				// Prepares the bodies and applies the cue ball impulse before drawScene simulates,
				// so the trajectory starts from the new shot.
				Body.prepare();
		    	GameCanvas2.applyImpulse(GameCanvas2.cueBall.physics ,true);
		    	anim = 1;
		    	drawScene(g ,looping);
	    	}
        }
    }

    /**
     * Draws a full-width band behind a row at y. A scrollable view fills 14 rows from y-4,
     * otherwise 13 rows from y-3, and both add lines at y-3 and y+9 in the second colour.
     */
    final void drawHighlight(Graphics g ,int first,int second){
        if (GameCanvas2.scrollable){
            g.setClip(0,y -4,176,0xE);
            g.setColor(first);
        	g.fillRect(0, y - 4,176,0xE);
        }
        else {
            g.setClip( 0, y - 4,176, 0xE );
            g.setColor( first );
            g.fillRect( 0,y - 3,176,0xD);
        }

        g.setColor( second );
        g.drawLine(0,y - 3,176,y - 3);
        g.drawLine(0,y + 9,176,y + 9);
    }

	private final void drawLabel(Graphics g, int frameNo) {
		drawText(frameNo, x, y, g);
		// With looping, the arrow color toggles every 4 frames (bit 2 of frameCounter).
		if (looping) g.setColor(((GameCanvas2.frameCounter & 4) != 0) ? 0x333399 : 0xFF0000);
		else
			g.setColor(0x333399);
		// The arrows sit 7 pixels left of the label and 1 pixel above it.
		drawArrows(g, x - 7, y - 1 + 0);
	}


    /**
     * animIndex is a cell id, which updateAndDraw takes from the current frame's entry. Byte
     * 2*id+1 of animHeaders gives the part count. Each part uses 4 bytes of animFrames[id]: x, y,
     * an unsigned cell index and orientation bits. spriteInfo.draw renders each part in list
     * order.
     */
    final void drawParts(int animIndex,int dx,int dy,Graphics g) {
        int currentX, currentY, currentC, currentO;
        
        int partCount = FontTable.cache[spriteInfo.index].animHeaders[(animIndex << 1) + 1] & 0xFF;
       
        int offset = 0;
        int bankIndex = kind;
        
        for (int i = 0; i < partCount; i++) 
		{
            currentX = FontTable.cache[spriteInfo.index].animFrames[ animIndex ][ offset + 0 ];
            currentY = FontTable.cache[spriteInfo.index].animFrames[ animIndex ][ offset + 1 ];
            currentC = FontTable.cache[spriteInfo.index].animFrames[ animIndex ][ offset + 2 ] & 0xFF;
            currentO = FontTable.cache[spriteInfo.index].animFrames[ animIndex ][ offset + 3 ];

            int partX;
            int partY;
         	int drawFlags = 0;


            // Horizontal mirror places the part left of dx and subtracts the cell width (cellSizes
            // byte 1), and the part's own flip bit is inverted. For example, dx 50, x 4 and width
            // 10 give 36.
            if ((flags & 1)!=0) {
                partX = dx - currentX - ((FontTable.cache[spriteInfo.index].cellSizes[ currentC * 3 + 1]) & 0xFF );
                // A mirrored sprite flips each part that was not already flipped and unflips one
                // that was, so mirroring is applied on top of the part's own orientation.
                if (( currentO & 1) == 0) drawFlags |= 1;
            } else {
                partX = dx + currentX;
                if ((currentO&1)!=0) drawFlags = 1;
            }
            if ((flags & 2)!=0) {
                // Vertical mirror works the same way using the cell height at cellSizes byte 2.
                partY = dy - currentY - ((FontTable.cache[spriteInfo.index].cellSizes[ currentC * 3 + 2 ] ) & 0xFF );
                if ((currentO&2) == 0) drawFlags |= 2;
            } else {
                partY = dy + currentY;
                if ((currentO&2)!=0) drawFlags |= 2;
            }
            
            // Bit 0x20 is copied unchanged from the sprite flags into the part draw flags.
            if ((flags & 0x20)!= 0) {
                drawFlags |= 0x20;
            }

	        spriteInfo.draw( this, currentC, partX, partY, drawFlags,g );
            offset += 4;
		}
    }

    /**
     * frameNo is worked out per kind in updateAndDraw: an angle for 24, a bar height for 27, a
     * counter for 77, a cell id for sheet sprites, and 0 otherwise.
     */
    private final void drawByType(int frameNo,Graphics g) 
	{
        switch (kind) {
            case -1:
                break;

            case 16:
                drawCard(frameNo, x, y,g);
                break;

            case 24:
                drawOrbit(frameNo, x, y,g);
                break;

            case 27:
                drawBar(frameNo, x, y,g);
                break;

            case 39:
                drawText(frameNo, x, y,g);
                break;

            case 0x29:
                drawHighlight(g, 0x444466, 0x9999CC);
                break;

            case 43:
                drawFrame(frameNo, x, y,g);
                break;

            case 55:
                drawPanel(frameNo, x, y,g);
                break;
            case 60:
                drawScaled(frameNo, x, y,g);
                break;

            case 61:
                drawToggle(frameNo, x, y,g);
                break;

            case 77:
                drawIcon(frameNo, x, y,g);
                break;
            case 78:
                clearBackground(g);
                break;

            case 79:
                drawTextLabel(frameNo, x, y,g);
                break;

            case 81:
                drawCheckbox(g);
                break;

            case 82:
                // Draws image 60 in a 15-pixel strip above and below the box that drawCard last
                // stored in clipRect.
                g.setClip(GameCanvas2.clipRect[ 0 ],GameCanvas2.clipRect[1 ] - 0xF, GameCanvas2.clipRect[ 2 ], 0xF );
                g.drawImage(GameCanvas2.getImage( 60 ), 0 , 0 , 20);
                g.setClip(GameCanvas2.clipRect[ 0 ],GameCanvas2.clipRect[1 ] + GameCanvas2.clipRect[ 3 ], GameCanvas2.clipRect[ 2 ], 0xF );
                g.drawImage(GameCanvas2.getImage( 60 ), 0 , 0 , 20);
                break;

            case 83:
                drawAction(g);
                break;

            case 89:
                GameCanvas2.drawSelectionRing(g,frame);
                break;
            case 90:
                drawLabel(g,frameNo);
                break;

            default:
                drawParts(frameNo, x, y, g);
                break;
        }

    }

    ////////////////////////////////////////////
    /// Static Sprite Interface 

    private final static boolean containsInLayer( Sprite sprite,int layerIndex ) {
        // Walks the whole list, so the cost grows with the layer's length.
        if ( sprite == null ) return false;
        Sprite s = layerHeads[ layerIndex ];
        while (s != null) {
            if ( sprite == s) return true;
            s = s.next;
        }
        return false;
    }

    private final static void linkIntoLayer( Sprite sprite,int layerIndex ) {
        // A null sprite, or one already in this layer, is ignored, which keeps a sprite from being
        // linked twice into the same list.
        if ( sprite == null ) return;

        Sprite current = layerHeads[ layerIndex ];
        while (current != null) {
            if (sprite == current) return;
            current = current.next;
        }

        // A locked sprite needs the partial pass, so it is marked dirty to be drawn on the next
        // one.
        if (sprite.locked)  sprite.dirty = true;
        if ( layerHeads[ layerIndex ] == null ) {
            sprite.next = null;
            layerHeads[ layerIndex ] = sprite;
        } else if ( layerHeads[ layerIndex ].next == null ) {
            // With orders 1, 3, 5, inserting order 3 gives 1, 3 (new), 3, 5; ties go before the
            // existing sprite.
            if ( sprite.order <= layerHeads[ layerIndex ].order ) {
                sprite.next = layerHeads[ layerIndex ];
                layerHeads[ layerIndex ] = sprite;
            } else {
                layerHeads[ layerIndex ].next = sprite;
                sprite.next = null;
            }
        } else {
            if (sprite.order <= layerHeads[layerIndex].order) {
                sprite.next = layerHeads[ layerIndex ];
                layerHeads[ layerIndex ] = sprite;
            } else {
                Sprite prev = layerHeads[ layerIndex ];
                Sprite s = layerHeads[ layerIndex ].next;
                while (s != null) {
                    if ( sprite.order <= s.order) {
                        prev.next = sprite;
                        sprite.next = s;
                        return;
                    }

                    prev = s;
                    s = s.next;
                }

                // Reached when every order is smaller, so the sprite becomes the tail and s is
                // null.
                prev.next = sprite;
                sprite.next = s;
            }
        }
    }

    /**
     * Searches layers 0, 1 and 2 in turn, checking each head and then each next link. It returns
     * the layer index where the sprite was found, or -1.
     */
    private final static int unlinkFromLayer( Sprite sprite ) {
        int i = 0;
        while ( i < 3 ) {
            Sprite s = layerHeads[ i ];
            if (s == sprite) {
                layerHeads[ i ] = sprite.next;
                sprite.next = null;
                return i;
            }

            while (s != null) {
                if (s.next == sprite) {
                    s.next = sprite.next;
                    sprite.next = null;
                    return i;
                }

                s = s.next;
            }

            i++;
        }

        return -1;
    }

    // With no Graphics the sprites are animated, otherwise drawn
    static final void updateAndDraw(Graphics g,boolean partialPass) {
   	
    	
    	// Target markers go first, so sprites on the layers draw over them.
    	drawTargets(g,partialPass);
        
        for (int i = 0; i < 3; i++) 
		{
            Sprite s = layerHeads[ i ];
            while (s != null) 
			{
                boolean updateSprite = true;
                if (partialPass) 
				{
                    // The partial pass (partialPass true) handles only locked sprites. When
                    // drawing, it skips them unless the whole clip or the sprite is dirty, and
                    // clears dirty once drawn. The full pass skips locked sprites.
                    if (!s.locked) updateSprite = false;
					else if (g != null) 
					{
						// clipDirty forces every locked sprite to redraw; otherwise only the dirty
						// ones are redrawn, and each is cleared as it is drawn.
						if (!(GameCanvas2.clipDirty ) && (!s.dirty)) updateSprite = false;
						else s.dirty = false;
					}
                } 
                else 
				if (s.locked) updateSprite = false;
                
                if (updateSprite) {
                    // Animating pass: every kind listed here keeps its frame untouched, except 27,
                    // and any other kind steps through advanceFrame.
                    if (g == null) {
                        switch (s.kind) {
                            default:
                                s.advanceFrame();
                                break;
                            case -1:
                                break;
                            case 39:
                                break;
                            case 24:
                                break;
                            case 27:
                            	// Maps subTickCounter onto 0 to 138; for example, 8192 gives 69
                            	// and 16384 gives 138.
                            	s.frame = (short)(((GameCanvas2.subTickCounter * 0x8A) >> 14));
                                break;
                            case 78:
                                break;
                            case 16:
                                break;
                            case 79:
                                break;
                            case 0x29:
                                break;
                            case 61:
                                break;
                            case 43:
                                break;
                            case 82:
                                break;
                            case 81:
                                break;
                            case 77:
                            	break;
                            case 55:
                                break;
                            case 60:
                                break;
                            case 84:
                                break;
                            case 89:
                                break;
                            case 90:
                                break;
                            case 83:
                                break;
                        }
                    } else {
                        // A local frame that shadows the field and carries the per-kind value into
                        // drawByType.
                        int frame = 0;

                        switch (s.kind) {
                            default:
                                // Sheet sprites pass the cell id shown on their current frame, not
                                // the frame number.
                                frame = (FontTable.cache[ s.spriteInfo.index ].frames[ s.anim ][ 1 + s.frame ] & 0xFF );
                                break;

                            case -1:
                                break;

                            case 39:
                                break;

                            case 24:
                                frame = GameCanvas2.fixedAtan2( GameCanvas2.startPoint[ 1 ], GameCanvas2.startPoint[ 0 ] );
                                break;

                            case 27:
                                frame = (GameCanvas2.subTickCounter * 0x8A) >> 14;
                                break;

                            case 78:
                                break;
                            case 16:
                                break;
                            case 79:
                                break;
                            case 0x29:
                                break;
                            case 61:
                                break;
                            case 43:
                                break;
                            case 82:
                                break;
                            case 81:
                                break;
                            case 77:
                            	// Each draw of a kind 77 sprite hands out the current elapsed
                            	// value and increments it.
                            	frame = GameCanvas2.elapsed++;
                                break;
                            case 55:
                                break;
                            case 60:
                                break;
                            case 84:
                                break;
                            case 89:
                                break;
                            case 90:
                                break;
                            case 83:
                                break;
                        }

                        s.drawByType(frame,g);
                    }
                }
                s = s.next;
            }
        }

    }

	/**
	 * Draws target markers for sprites in layer 0 with order 1 or 2, and only while layer 1 is not
	 * empty. It applies the same locked and dirty rules as updateAndDraw but leaves dirty set.
	 */
	private final static void drawTargets(Graphics g, boolean partialPass) {
		
		if (g == null) return;
		
		if ((layerHeads == null) ) {
			return;
		}
        if ( layerHeads[1] == null) return;
		

        Sprite current = layerHeads[0];
		
        while ( current != null ) {
            if ((current.order == 1 || (current.order == 2))){
                boolean updateSprite = true;
                if (partialPass) {
                	if (current.locked) {
	                	updateSprite = (GameCanvas2.clipDirty) || (current.dirty);
                	}else updateSprite=false;
                } else if (current.locked) updateSprite = false;
                if (updateSprite) {
                	g.setClip(GameCanvas2.tableX+0xF,GameCanvas2.tableY+0xD,GameCanvas2.tableX+0x56,GameCanvas2.tableY+0xB3);
	                g.setColor( GameCanvas2.colorTarget );
	                // A 6x6 disc in colorTarget, offset one pixel up and left of the sprite
	                // position.
	                g.fillArc(current.x-1, current.y-1,6,6,0,360);
	                for ( int i = 0; i < 6; i++ ) {
	                	
	                    // Pocket positions are 14-bit fixed point with y negated for the screen. A
	                    // marker within 10 pixels of a pocket on both axes gets the black pocket
	                    // disc painted over it, clipped to the marker.
	                    if ((Math.abs(current.x-(GameCanvas2.tableX+(GameCanvas2.pockets[ i ].x >> 14)))) < 0xB  
	                    		&& Math.abs(current.y-(GameCanvas2.tableY+(-GameCanvas2.pockets[ i ].y  >> 14)))< 0xB ){
	                    	g.setClip(current.x-1, current.y-1,6,6);
	                    	g.setColor(0);
	                    	
	                        g.fillArc(GameCanvas2.tableX+(GameCanvas2.pockets[ i ].x >> 14) - 5+1, GameCanvas2.tableY +(-GameCanvas2.pockets[ i ].y  >> 14) - 5+1, 10, 10, 0, 360);
	                    }
	                }
	                
                }
            }
            current = current.next;
        }
    }

    /**
     * Side images are placed relative to tableX. The top strip falls back to a white fill
     * when its image is missing, and the bottom strip is then left undrawn.
     */
    static final void drawBackdrop() {
        // Draws into GameCanvas2.backGraphics rather than a passed Graphics.
        GameCanvas2.backGraphics.setClip(0,0,176,220);

        final Image leftImage = GameCanvas2.getImage( 159 );
        final Image rightImage = GameCanvas2.getImage( 162);
        final Image stripImage = GameCanvas2.getImage( 160 );

        // The side images sit 60 pixels left of the table and 116 pixels (0x74) right of it.
        GameCanvas2.backGraphics.drawImage(leftImage,GameCanvas2.tableX-0x3C,0,20);
        GameCanvas2.backGraphics.drawImage(rightImage,GameCanvas2.tableX+0x74,0,20);

        GameCanvas2.backGraphics.setClip(GameCanvas2.tableX,0,0x74,8);

        if (stripImage != null) GameCanvas2.backGraphics.drawImage(stripImage,GameCanvas2.tableX,0,20);
        else {
			GameCanvas2.backGraphics.setColor(0xFFFFFF);
			// The white fallback covers only the first 58 pixels (0x3A) of the 116-pixel strip.
			GameCanvas2.backGraphics.fillRect(GameCanvas2.tableX, 0, 0x3A, 8);
		}

        GameCanvas2.backGraphics.setClip(GameCanvas2.tableX,GameCanvas2.tableY + 0xCC,0x74,8);
        if (stripImage != null) GameCanvas2.backGraphics.drawImage(stripImage,GameCanvas2.tableX,204,20);
    }

    private final static void resetLayerState(){
        // Zeroes the cue ball body's forces and spin before a trajectory recompute; a moving body is
        // given a fixed speed.
        GameCanvas2.collisionCount  =  0;
        GameCanvas2.cueBall.physics.forceX     =  0;
        GameCanvas2.cueBall.physics.forceY     =  0;
        // Clears the body's state vector to 0, 0 along with the force components.
        GameCanvas2.setVector( GameCanvas2.cueBall.physics.state  , 0, 0 );
        GameCanvas2.cueBall.physics.spin     =  0;

        if (GameCanvas2.cueBall.physics.speed != 0) 
			GameCanvas2.cueBall.physics.speed = 0x12C000;
    }

    /**
     * Recomputes the trajectory only when trajectoryDirty is set; the overlay is drawn only when
     * partialPass is true.
     */
    private final static void drawScene(Graphics g, boolean partialPass) {
        if (GameCanvas2.trajectoryDirty) {
            int passes    =    0;
            // Step budget passed to simulate and reset to 1000 (0x3E8) whenever simulate returns a
            // negative value.
            int budget       =    0x3E8;
            GameCanvas2.paused = false;
            resetLayerState();
            g.setClip( 0, 0, 176,220 );
            // Set to 1 so the while condition lets the loop run the first time.
            Body.again = 1;

            // A negative budget restarts the step with a fresh budget without counting a pass, so
            // the loop repeats until simulate returns a non-negative budget. Any completed step
            // ends the loop: passes becomes 2 for other contacts, or 1 with paused set for
            // contacts 1, 8 and 16.
            while ((Body.again != 0) && (passes < 1)) 
			{
                Body.again    =    0;
                budget = Body.simulate( Body.world, budget, true);
            	
                if (budget < 0) {
                    budget = 0x3E8;
                    continue;
                } else {
                    if (Body.lastHit.kind == 1) {
                        GameCanvas2.aimBody      = Body.hitBody;
                        // When the first contact is with a ball, the aim point is that ball's
                        // position plus 14 times its velocity. It is converted from 14-bit fixed
                        // point, with y negated for the screen.
                        GameCanvas2.aimX     = (GameCanvas2.aimBody.x  + GameCanvas2.aimBody.velocity[ 0 ] * 0xE) >> 14;
                        GameCanvas2.aimY    = (-(GameCanvas2.aimBody.y  + GameCanvas2.aimBody.velocity[ 1 ] * 0xE)) >> 14;
                    } else GameCanvas2.aimBody = null;

                    if ((Body.lastHit.kind != 1) && (Body.lastHit.kind != 8) && (Body.lastHit.kind != 16)) passes = 1;
                    else GameCanvas2.paused = true;
                    passes++;
                    continue;
                }
            }

            GameCanvas2.trajectoryDirty               =    false;
            // The cue ball's final simulated position becomes the ghost-ball point.
            GameCanvas2.sceneX      =    GameCanvas2.cueBall.physics.x >> 14;
            GameCanvas2.sceneY      =    -GameCanvas2.cueBall.physics.y >> 14;
            PhysicsBody body        =  GameCanvas2.cueBall.physics;

            // Above 0x4000, one unit in 14-bit fixed point, the look point is projected 14
            // velocity steps ahead; otherwise it matches the ghost-ball point.
            if (body.speed > 0x4000) {
                GameCanvas2.lookX = (body.x + body.velocity[ 0 ] * 0xE) >> 14;
                GameCanvas2.lookY = (-(body.y + body.velocity[ 1 ] * 0xE)) >> 14;
            } else {
                GameCanvas2.lookX = GameCanvas2.sceneX;
                GameCanvas2.lookY = GameCanvas2.sceneY;
            }
        }

        if (partialPass) {
        	g.setClip( 0, 0, 176,220 );
        	final int orbX = (GameCanvas2.sceneX - 3) +  GameCanvas2.tableX;
        	final int orbY = (GameCanvas2.sceneY - 3) +  GameCanvas2.tableY;
			
			g.setColor(GameCanvas2.colorTable[ 0 ] );
			// Line from the cue ball sprite to the ghost-ball point, offset by the table origin.
			g.drawLine(GameCanvas2.cueBall.sprite.x,GameCanvas2.cueBall.sprite.y,GameCanvas2.sceneX +  GameCanvas2.tableX,GameCanvas2.sceneY +  GameCanvas2.tableY);

			if (GameCanvas2.paused) {
				g.setColor(GameCanvas2.colorTable[0]);
				g.drawLine((GameCanvas2.lookX)+GameCanvas2.tableX , (GameCanvas2.lookY)+ GameCanvas2.tableY , GameCanvas2.sceneX + GameCanvas2.tableX,
						GameCanvas2.sceneY +  GameCanvas2.tableY);
				if (GameCanvas2.aimBody != null) {
					int displayIndex = GameCanvas2.aimBody.category;
					// In play mode 1, categories below 8 show as colour 1 and above 8 as colour 3,
					// while 8 keeps its own colour.
					if (GameCanvas2.playMode == 1) {
						if ( displayIndex != 8 ) {
							if ( displayIndex < 8 ) displayIndex = 1;
							else 		 displayIndex = 3;
						}
					}

					// Categories up to 8 get a solid line from the aim point to the hit ball.
					// Higher categories, possible only outside play mode 1, get a pattern
					// alternating colorTable[0] and the category colour, 3 pixels each.
					if ( (displayIndex <= 8)&&partialPass) {
						g.setColor( GameCanvas2.colorTable[ displayIndex ] );

						g.drawLine(GameCanvas2.aimX+ GameCanvas2.tableX,
								GameCanvas2.aimY+ GameCanvas2.tableY,
								GameCanvas2.aimBody.sprite.x ,
								GameCanvas2.aimBody.sprite.y);

					} else if (partialPass) {
						int[] pattern = { 3, GameCanvas2.colorTable[ 0 ],
								3, GameCanvas2.colorTable[ displayIndex ]};
						GameCanvas2.drawPatternLine(g,
								GameCanvas2.aimX+ GameCanvas2.tableX,
								GameCanvas2.aimY+ GameCanvas2.tableY,
								GameCanvas2.aimBody.sprite.x,
								GameCanvas2.aimBody.sprite.y,
								pattern,
								false);
						pattern = null;
					}
				}
				g.setClip( 0, 0, 176, 220 );
				g.setColor( GameCanvas2. baseColor );
				g.fillArc(orbX+1,orbY+2,GameCanvas2.orbSize-1,GameCanvas2.orbSize-1,0,360);
				g.setColor( 0xFFFFFF );
				// The white outline shifts one pixel right when orbX is 152 (0x98) or more.
				g.drawArc(orbX + ((orbX>=0x98)?1:0) ,orbY+1,GameCanvas2.orbSize,GameCanvas2.orbSize,0,360);

			}
        }

        // Runs on every call, whether or not the trajectory was recomputed, so the cue ball speed
        // is always left at 0.
        GameCanvas2.cueBall.physics.speed = 0;
    }



    static final void loadPalette(final int index) 
	{
        
        // Returns at once when both patterns for this index already exist; index must be below 10,
        // the size of the caches.
        if ((cacheB [ index ] != null) &&  (cacheA [ index ] != null)) return;
        
		
		// Resource 21 is loaded once into the shared bufferData and kept for later palettes.
		if (GameCanvas2.bufferData == null) 
		{
	    	GameCanvas2.requestResource( 21 ); 
	    	GameCanvas2.updateResources( -1 );
	    	GameCanvas2.bufferData = GameCanvas2.loadBytes( 21 );
		}

		// Each palette is six big-endian ints, 24 bytes; for example, index 3 starts at byte 72.
		int offset = index * 0x18; 
		int[] colorChunk = new int[0x6]; 

		for (int k = 0; k < 6; k++) 
		{
	    	colorChunk[ k ] = GameCanvas2.readIntBE( GameCanvas2.bufferData,offset);
	    	offset +=4;
		}
		paletteColors[ index ] = colorChunk;
		// Both patterns are 14 ints and identical except slots 3, 5, 7, 9 and 11, where cacheB
		// holds colours 4, 0, 4, 2, 4 and cacheA holds 5, 1, 5, 3, 5.
		cacheB[index] = new int[14];
		cacheA [ index ] = new int[ 14 ];

		int current = 1;
		int k = 0;

		
		current = 1;
		k = 0;
		cacheB[ index ][ k ] = current;
		cacheA [ index ][ k ] = current;
		k++;

		current = 0;
		cacheB[ index ][ k ] = current;
		cacheA [ index ][ k ] = current;
		k++;

		current = 1;
		cacheB[ index ][ k ] = current;
		cacheA [ index ][ k ] = current;
		k++;

		current = colorChunk[ 4 ];
		cacheB[ index ][ k ] = current;
		cacheA [ index ][ k ] = colorChunk[ 5 ]; 
		k++;

		current = 0x47;
		cacheB[ index ][ k ] = current;
		cacheA [ index ][ k ] = current;
		k++;

		current = colorChunk[ 0 ];
		cacheB[ index ][ k ] = current;
		cacheA [ index ][ k ] = colorChunk[ 1 ];
		k++;

		current = 1;
		cacheB[ index ][ k ] = current;
		cacheA [ index ][ k ] = current;
		k++;

		current = colorChunk[ 4 ];
		cacheB[ index ][ k ] = current;
		cacheA [ index ][ k ] = colorChunk[ 5 ];
		k++;

		current = 0x22;
		cacheB[ index ][ k ] = current;
		cacheA [ index ][ k ] = current;
		k++;

		current = colorChunk[ 2 ];
		cacheB[ index ][ k ] = current;
		cacheA [ index ][ k ] = colorChunk[ 3 ];
		k++;

		current = 1;
		cacheB[ index ][ k ] = current;
		cacheA [ index ][ k ] = current;
		k++;

		current = colorChunk[ 4 ];
		cacheB[ index ][ k ] = current;
		cacheA [ index ][ k ] = colorChunk[ 5 ];
		k++;

		current = 1;
		cacheB[ index ][ k ] = current;
		cacheA [ index ][ k ] = current;
		k++;

		current = 0;
		cacheB[ index ][ k ] = current;
		cacheA [ index ][ k ] = current;
		
		colorChunk = null;

	}

}
