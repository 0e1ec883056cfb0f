/*
 * Lays out and draws text with a bitmap font, turns key events into a held-key bitmask, and
 * supplies fixed-point trigonometry, square roots and 2D vector maths, all through static state.
 * Text strings carry inline codes: '|' and 0x7f break lines, '_' plus a character selects a font
 * image, "%t" adds a tab and '^' plus u, l, d or r picks a fixed glyph. Glyph advance widths come
 * from SpriteSheet.cache[35].palette at index id*3+1, so that sheet and glyphMap must be loaded
 * before any text is measured or drawn. The segment walkers share the segmentPos and frameCount
 * cursor, so each walk starts by setting segmentPos to 0. Key events go into a 16-slot ring
 * through pushEntry and are folded into keys and prevKeys by updateRing.
 */
package app.game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas2 extends Canvas implements Runnable, PlayerListener {

    private static Object[] pool;


    /**
     * Maps every byte value 0..255 to a glyph id; a negative id has no glyph and advances by
     * spaceWidth instead.
     */
    public static byte[] glyphMap = null;
    /**
     * Sprite that draws every glyph; setCurrentImage swaps the image it draws from.
     */
    private static Sprite renderer = null;
    /**
     * Slot 0 holds the loaded font image and slot 1 the recoloured copy built by selectVariant.
     */
    private  static Image[] images = { null, null };
    /**
     * Starts at -1 so the first setCurrentImage call always hands an image to the renderer.
     */
    private static int currentImage = -1;

    /**
     * Text metrics are kept as bytes; resetMetrics gives the defaults and setMetrics truncates
     * whatever it is given.
     */
    private static byte charSpacing;
    private static byte spaceWidth;
    private static byte tabWidth;
    private static byte lineHeight;

    /**
     * Cursor for nextSegment: a value of 0 tells nextSegment to restart at the beginning of the
     * text.
     */
    private static int segmentPos = 0;
    /**
     * Start index of the next segment for nextSegment, or -1 once the last segment has been
     * returned.
     */
    private static int frameCount = 0;
    /**
     * Variant last applied by selectVariant; -1 makes the first call always recolour.
     */
    private static int colorVariant = -1;

    /** Key mask from the previous update. */
    static int prevKeys;
    /** Bitmask of currently held keys. */
    static int keys;
    /** Read and write positions of the key event ring. */
    static int ringTail;
    static int ringHead;
    /**
     * Set by keyToFlag to the key code minus 48, so '0'..'9' give 0..9; a release in pushEntry
     * sets it to -1.
     */
    static int lastKey;
    /**
     * Grows by frameDelta, capped at 127 per update, while any key is held; reaching 400 fires a
     * repeat in updateRing.
     */
    static int repeatTimer;
    static boolean repeatEnabled;
    /**
     * Sixteen slots indexed with & 0xf; each entry packs the press flag in bit 31 and the key mask
     * in the lower bits.
     */
    static int[] ringBuffer = new int[16];
    /**
     * Quarter-wave table read by fixedCos and fixedSin; index 64 is read, so it needs at least 65
     * entries.
     */
    static int[] sineTable;
    /**
     * The shifts in fixedSqrt treat entry n as sixteen times the square root of n.
     */
    static int[] sqrtTable;
    static Body heldBody = null;
    static Sprite pendingSprite;
    static Body pendingBody;
    static Body activeBody = null;
    static int spinCount = 0;
    static int nextIndex;
    static int insertPos;
    static int[] scratchBuffer = null;
    static int lengthCount;
    static Body[] bodies;
    static int bestSlot;
    static int activeState;
    static int[] actions = new int[24];
    /**
     * Elapsed-time value that updateRing adds to repeatTimer.
     */
    static int frameDelta;

    /**
     * Shifts the value left until its top bit is set, counting down from 31; 0x10 gives 4, any
     * negative value gives 31 and 0 gives -1.
     */
    private static final int highestBitIndex(int value) {
        int bit = 31;
        for (; value != 0; value <<= 1) {
            if ((value & 0x80000000) != 0) {
                return bit;
            }
            bit--;
        }
        return -1;
    }

    private static final String replaceTokens(String text, String[] tokens,
                                              String[] replacements) {
        // scan the input text for any of the given substrings,
        // substituting them with the corresponding substitution
        int copyFrom = 0;
        int textLength = text.length();
        int[] tokenLengths = new int[tokens.length];
        StringBuffer result = new StringBuffer(textLength);

        // store the length of each substring for quick access
        for ( int t = 0 ; t < tokens.length ; t++ )
            tokenLengths[ t ] = tokens[ t ].length();

        // At each position the tokens are tried in array order and the first match wins, so
        // earlier tokens take priority over later ones that share a prefix.
        for ( int pos = 0 ; pos < textLength ; pos++ )
            for ( int t = 0 ; t < tokens.length ; t++ )
                if (  ( pos + tokenLengths[ t ] < textLength )
                        && text.regionMatches(
                        false, pos, tokens[ t ], 0, tokenLengths[ t ] ) )
                {
                    // Unmatched text since the previous match is copied first, keeping the output
                    // in input order.
                    if ( copyFrom < pos )
                        result.append( text.substring( copyFrom, pos ) );

                    result.append( replacements[ t ] );
                    // copyFrom moves past the matched token so its text is never copied through.
                    pos = copyFrom = pos + tokenLengths[ t ];
                    break;
                }

        // Copies the tail after the last match; with no match at all the whole text is copied.
        if ( copyFrom < textLength )
            result.append( text.substring( copyFrom, textLength ) );

        return result.toString();
    }

    private static final String replaceAll(String text, String target,
                                           String replacement) {
        // replaces all occurrences of the target substring in the text.
        int found = text.indexOf(target);

        // Each hit rebuilds the string, then searches on from just past the inserted text;
        // replacing "!" with " !" at index f resumes at f - 1 + 2 + 1 = f + 2, so the "!" just
        // inserted is not matched again.
        while (found >= 0) {
            StringBuffer buffer = new StringBuffer(text);
            buffer.delete(found, found + target.length());
            buffer.insert(found, replacement);
            text = buffer.toString();
            found = text.indexOf(target,
                    found - target.length() + replacement.length() + 1);
        }
        return text;
    }

    private static final String replaceIntToken(String text, int value) {
        // replace %i with int value
        return replaceAll(text, "%i", Integer.toString(value));
    }

    static final void drawSegments(Graphics g, String text, int x, int y,
                                   int imageIndex, int skip, int count) {
        // Restarts the segment cursor so skipping always counts from the first segment.
        segmentPos = 0;

        int s;
        // If the text has fewer than skip segments nothing is drawn.
        for ( s = 0 ; s < skip ; s++ )
            if ( nextSegment( text ) == null )
                return;

        for ( int n = 0 ; n < count ; n++ )
        {
            String segment = nextSegment(text);
            if ( segment == null )
                return;

            drawCentered( g, segment, x, y, imageIndex );
            // Carries a colour chosen by a '_' code on one line into the next line.
            imageIndex=currentImage;
            // Lines are spaced 1.25 line heights apart; with the default lineHeight of 11 that is
            // 55 >> 2 = 13 pixels.
            y += 5 * lineHeight >> 2;
        }
    }

    private static final String wrapText(String text, int maxWidth) {
        // marks wrap points with 0x7f line breaks so the text fits the given width
        byte[] bytes = text.getBytes();
        int id;

        int wordWidth = 0;
        // Starts one space negative so the first word on a line is not charged for a leading
        // space.
        int lineWidth = -spaceWidth;
        int tabAdd = 0;

        int lastSpace = -1;

        if ( text.length() == 0 )
            return text;

        for (int idx = 0; idx < bytes.length; idx++) {
            // Space, '|', 0x7f and '-' end a word; when the word just ended would overflow, the
            // previous break byte is turned into 0x7f.
            if (bytes[idx] == ' ' || bytes[idx] == '|'
                    || bytes[idx] == '\u007f' || bytes[idx] == '-') {
                // With maxWidth 40 and spaceWidth 3, a first 20-pixel word gives 0 + -3 + 20 + 3 =
                // 20, which fits, so lineWidth becomes 20.
                if (tabAdd + lineWidth + wordWidth + spaceWidth > maxWidth) {
                    bytes[lastSpace] = '\u007f';
                    // The overflowing word starts the new line, so the line width restarts at its
                    // own width.
                    lineWidth = wordWidth;
                } else
                    lineWidth += wordWidth + spaceWidth;

                // A hard break '|' also drops the tab indent, while an existing 0x7f break keeps
                // it.
                if (bytes[idx] == '|') {
                    lineWidth = -spaceWidth;
                    tabAdd = 0;
                } else if (bytes[idx] == '\u007f')
                    lineWidth = -spaceWidth;

                wordWidth = 0;
                // Remembers where this word ended, which is where a later overflow will break the
                // line.
                lastSpace = idx;
            } else if (bytes[idx] == '%' && idx + 1 < bytes.length
                    && bytes[idx + 1] == 't') {
                tabAdd += tabWidth;
            } else if (bytes[idx] == '_') {
                // color marker takes no width
            } else {
                // Widths match measureWidth and drawRichText: the glyph's palette width byte plus
                // charSpacing.
                id = glyphMap[bytes[idx] & 0xFF];
                if (id >= 0) {
                    wordWidth += (SpriteSheet.cache[35].palette[id * 3 + 1] & 0xFF)
                            + charSpacing;
                } else { // space
                    wordWidth += spaceWidth;
                }
            }
        }

        // The last word has no break byte after it, so it is checked here; continuing the example,
        // a second 20-pixel word gives 20 + 20 + 3 = 43 > 40 and the space between them becomes
        // 0x7f.
        if (lineWidth + wordWidth + spaceWidth > maxWidth) {
            bytes[lastSpace] = '\u007f';
        }

        // put a space before each !, ? and : character
        return replaceAll(
                replaceAll(replaceAll(new String(bytes), "!", " !"), "?",
                        " ?"), ":", " :");
    }


    private Image recolorImage(int colorA, int colorB) {
        // Works on a full ARGB copy of images[0], so the source image is left unchanged.
        int[] pixels = new int[ images[ 0 ].getWidth() * images[ 0 ].getHeight() ];
        Image image = null;
        images[ 0 ].getRGB(
                pixels, 0, images[ 0 ].getWidth(),
                0, 0, images[ 0 ].getWidth(), images[ 0 ].getHeight() );

        // some raw RGB tweaking. hard coded for the current images
        for ( int p = pixels.length - 1 ; p >= 0 ; p-- )
            if ( pixels[ p ] == 0xFFF8F8E8 )
                pixels[ p ] = colorA;
            else if ( pixels[ p ] == 0xFF401098 )
                pixels [ p ] = colorB;

        // The final true keeps the alpha channel of each pixel in the new image.
        image = Image.createRGBImage(
                pixels, images[ 0 ].getWidth(),
                images[ 0 ].getHeight(), true );

        pixels = null;
        System.gc();

        return image;
    }

    private static int countSegments(String text)
    {
        // Counts one more segment than there are '|' and 0x7f breaks, so "a|b" gives 2; empty text
        // gives 0.
        int count = 1;
        byte[] bytes = text.getBytes();

        for (int idx = 0; idx < bytes.length; idx++) {
            if ( bytes[ idx ] == '|' || bytes[ idx ] == '\u007f' )
                count++;
        }

        if ( bytes.length == 0 )
            return 0;

        return count;
    }

    private static String nextSegment( String text )
    {
        String segment;
        boolean delim = false;
        byte[] bytes = text.getBytes();

        // A zero cursor marks a new walk, so the next segment start is reset to the beginning.
        if ( segmentPos == 0 )
            frameCount = 0;

        // Once the last segment has been returned, every call gives null until a caller sets
        // segmentPos back to 0.
        if ( frameCount == -1 )
            return null;

        // Scans from the current segment start to the next '|' or 0x7f; for "ab|c" the first call
        // stops at index 2 and returns "ab", the next returns "c", the third null.
        for ( segmentPos = frameCount;
              segmentPos < (int) bytes.length;
              segmentPos++ )
        {
            if ( bytes[ segmentPos ] == '|' || bytes[ segmentPos ] == '\u007f' )
            {
                delim = true;
                break;
            }
        }

        if ( delim )
        {
            // Two adjacent breaks, or a break at the very start, give an empty segment.
            if ( segmentPos - frameCount == 0 )
            {
                segment = "";
                frameCount = segmentPos + 1;
                // Without this step a break at index 0 would leave segmentPos at 0, and the next
                // call would restart the walk instead of moving on.
                segmentPos++;
            }
            else
            {
                segment = text.substring( frameCount, segmentPos );
                frameCount = segmentPos + 1;
            }
        }
        else
        {
            // No break remains, so the rest of the text is the last segment; empty text yields a
            // single empty segment.
            segment = text.substring( frameCount, bytes.length );
            frameCount = -1;
        }

        return segment;
    }


    private static int maxSegmentWidth( String text )
    {
        String segment;
        int width;
        int maxWidth = 0;

        if ( text.length() == 0 )
            return 0;

        // Resets the shared cursor, so this must not run in the middle of another walk over
        // segments.
        segmentPos = 0;
        while ( ( segment = nextSegment( text ) ) != null )
            if ( ( width = measureWidth( segment ) ) > maxWidth )
                maxWidth = width;

        return maxWidth;
    }


    /**
     * Draws each segment as its own centred line, one lineHeight apart, and returns how many lines
     * were drawn.
     */
    public static final int drawAllSegments(
            Graphics g, String text, int x, int y, int imageIndex ) // x is the centre of each line
    {
        String segment;
        int count = 0;
        segmentPos = 0;
        while ( ( segment = nextSegment( text ) ) != null )
        {
            drawCentered( g, segment, x, y, imageIndex );
            imageIndex=currentImage;
            y += lineHeight;
            count++;
        }
        return count;
    }

    public static final int drawCentered(
            Graphics g, String text, int x, int y, int imageIndex )
    {
        // The left edge is half the measured width left of x; a width of 41 puts it at x - 20.
        int width = measureWidth( text );
        drawRichText( g, text, x - ( width >> 1 ), y, imageIndex );


        return width;
    }

    private static void setCurrentImage( int index ) {
        // Skips the image swap when the requested image is already current.
        if ( currentImage == index ) return;

        currentImage = index;
        renderer.setImage( images[ currentImage ] );
    }

    public static final void drawRichText(
            Graphics g, String str, int x, int y, int imageIndex )
    {
        int idx = 0;
        byte id;

        int tabs = 0;
        int mapLen = 0;

        setCurrentImage( imageIndex );
        byte[] bytes = str.getBytes();

        // The clip read on entry is restored before every character, so each glyph is drawn
        // against the caller's clip rather than one left by an earlier draw.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        idx = 0;
        while ( idx < bytes.length )
        {
            g.setClip( clipX, clipY, clipWidth, clipHeight );

            if ( bytes[ idx ] == '_' ) // color code ahead
            {

                // The code character is consumed with the '_'; '1' and '2' pick those image slots
                // and any other character picks slot 0, while a trailing '_' ends the text.
                if ( ++idx >= bytes.length ) break;
                switch ( bytes[ idx ] )
                {
                    case '1':
                        setCurrentImage( 1 );
                        break;

                    case '2':
                        setCurrentImage( 2 );
                        break;

                    default:
                        setCurrentImage( 0 );
                        break;
                }
            }
            else if ( bytes[ idx ] == '%' && idx + 1 < bytes.length
                    && bytes[ idx + 1 ] == 't')
            {
                // Skips the 't' so it is not drawn; the tab offset stays in effect until a '|'
                // break.
                idx++;
                tabs += tabWidth;
            }
            else if ( bytes[ idx ] == '|' )
            {
                mapLen = 0;
                // A '|' break returns to the left edge and clears the tab offset.
                y += lineHeight;
                tabs = 0;
            }
            else if ( bytes[ idx ] == '\u007f' )
            {
                // A 0x7f break returns to the left edge but keeps the tab offset, so lines wrapped
                // by wrapText stay indented.
                mapLen = 0;
                y += lineHeight;
            }
            else
            {
                id = glyphMap[ bytes[ idx ] & 0xFF ];

                if ( bytes[ idx ] == '^' )
                {
                    // The letter after '^' is consumed and swapped for a fixed glyph id ('I', 'K',
                    // 'J' or 'L' as byte values); any other letter keeps the glyph mapped for '^'.
                    if ( ++idx >= bytes.length ) break;
                    switch ( bytes[ idx ] )
                    {
                        case 'u':   // up
                            id = 'I';
                            break;

                        case 'l':   // left
                            id = 'K';
                            break;

                        case 'd':   // down
                            id = 'J';
                            break;

                        case 'r':   // right
                            id = 'L';
                            break;
                    }
                }

                if ( id >= 0 ) {
                    int yDelta = ( id >= 56 && id != 0x40 && id != 0x48 ) ? -3 : 0;
                    // glyphs from 56 on, except 64 and 72, sit 3 pixels higher
                    renderer.spriteInfo.draw( renderer, id, x + mapLen + tabs, y + yDelta, 0, g );
                    // Advance is the width byte plus charSpacing; a 5-pixel glyph with the default
                    // spacing of -1 moves on 4 pixels.
                    mapLen += ( SpriteSheet.cache[35].palette[ id * 3 + 1 ] & 0xFF )
                            + charSpacing;
                }
                else
                {
                    mapLen += spaceWidth;
                }
            }

            idx++;
        }
    }

    public static final void drawPlainText(
            Graphics g, String str, int x, int y, int imageIndex )
    {
        int idx = 0;
        byte id;

        // mapLen never changes here, so every glyph is drawn at x.
        int mapLen = 0;
        int lines = 0;

        setCurrentImage( imageIndex );

        byte[] bytes = str.getBytes();
        idx = 0;
        while ( idx < bytes.length )
        {
            if ( bytes[ idx ] == '_' ) // color code ahead
            {

                if ( ++idx >= bytes.length ) break;
                switch ( bytes[ idx ] )
                {
                    case '1':
                        setCurrentImage( 1 );
                        break;

                    case '2':
                        setCurrentImage( 2 );
                        break;

                    default:
                        setCurrentImage( 0 );
                        break;
                }
            }
            else
            {
                // Unlike drawRichText, '|', 0x7f and "%t" get no special handling and are looked
                // up in glyphMap like other bytes.
                id = glyphMap[ bytes[ idx ] & 0xFF ];

                if ( bytes[ idx ] == '^' )
                {
                    if ( ++idx >= bytes.length ) break;
                    switch ( bytes[ idx ] )
                    {
                        case 'u':   // up
                            id = 'I';
                            break;

                        case 'l':   // left
                            id = 'K';
                            break;

                        case 'd':   // down
                            id = 'J';
                            break;

                        case 'r':   // right
                            id = 'L';
                            break;
                    }
                }

                // Glyphs advance downward: y grows by spaceWidth for an unmapped byte, or by the
                // palette byte at id*3+2 plus charSpacing.
                if ( id < 0 )
                    lines += spaceWidth;
                else
                {
                    renderer.spriteInfo.draw( renderer, id, x + mapLen, y + lines, 0, g );
                    lines += ( SpriteSheet.cache[35].palette[ id * 3 + 2 ] & 0xFF )
                            + charSpacing;
                }
            }

            idx++;
        }
    }

    public static final int measureWidth(String str) {
        // measures the pixel width of the given string if it were rendered
        // by drawRichText()
        int mapLen = 0;
        int id;

        byte[] bytes = str.getBytes();
        // Only '_' codes are skipped, two bytes at a time; every other byte, including '|', '%'
        // and the letter after '^', is measured by its own glyphMap entry.
        for (int idx = 0; idx < bytes.length; idx++) {
            if (bytes[idx] == '_') // skip color code
                idx++;
            else {
                id = glyphMap[bytes[idx] & 0xFF];
                if (id >= 0) {
                    mapLen += (SpriteSheet.cache[35].palette[id * 3 + 1] & 0xFF)
                            + charSpacing;
                } else { // space, tab
                    mapLen += spaceWidth;
                }
            }
        }


        return mapLen;
    }

    private static void setMetrics(
            int spacing, int spaceWidth, int tabWidth, int lineHeight )
    {
        // Values are cast to byte, so anything outside -128..127 wraps.
        charSpacing = (byte) spacing;
        GameCanvas2.spaceWidth = (byte) spaceWidth;
        GameCanvas2.tabWidth = (byte) tabWidth;
        GameCanvas2.lineHeight = (byte) lineHeight;
    }

    private static void resetMetrics()
    {
        // Defaults: glyphs one pixel tighter than their width byte, 3-pixel spaces, 12-pixel tabs
        // and 11-pixel lines.
        charSpacing = -1;
        spaceWidth = 3;
        tabWidth = 12;
        lineHeight = 11;
    }

    private void selectVariant(int index) {
        // Skips the recolour, and the new image it allocates, when the variant is already in
        // place.
        if ( colorVariant == index ) return;
        colorVariant = index;
        // An index other than 0, 1 or 2 leaves both colours 0, so the two swapped pixel colours
        // become fully transparent.
        int color1 = 0, color2 = 0;
        // hard coded for the current images
        switch ( colorVariant )
        {
            case 0: color1 = 0xFF3F00CB; color2 = 0xFFFFFFFF; break;
            case 1: color1 = 0xFFFFFFFF; color2 = 0xFF800505; break;
            case 2: color1 = 0xFF0000FF; color2 = 0xFFFFFFFF; break;
        }
        images[ 1 ] = recolorImage( color1, color2 );
        System.gc();
    }

    private void initResources() {
        markUsed(15);
        loadPending(-1);
        // The glyph map is reloaded on every call; the image, renderer, variant and metrics are
        // set up only while images[0] is still null.
        glyphMap = loadBytes(15);

        if (images[0] == null) {
            markUsed(128 + 3);
            markUsed(110 + 6);
            loadPending(-1);
            images[0] = loadImage(110 + 6);

            renderer = new Sprite(128 + 3, -1);
            renderer.image = images[0];
            markUnused(110 + 6);
            markUnused(128 + 3);
            loadPending(-1);
            // Must follow the loading of images[0], since the recoloured slot 1 is built from it.
            selectVariant(0);
            resetMetrics();
        }
    }


    // queues a key event in the ring; flag is 1 for a press, 0 for a release
    private static final void pushEntry(int value, int flag) {
        // Any key event restarts the repeat countdown.
        repeatTimer = 0;
        if (flag == 0) {
            lastKey = -1;
        }
        // When the ring is full the whole queue is dropped and all key state is cleared rather
        // than overwriting the oldest entry.
        if (((ringHead + 1) & 0xf) == ringTail) {
            ringTail = ringHead;
            prevKeys = 0;
            keys = 0;
            lastKey = 0;

            repeatTimer = 0;
            return;
        }
        // Masks outside 1..8388607 are not queued, which drops the 0 that keyToFlag returns for
        // unmapped keys.
        if (value <= 0 || value >= 8388608) {
            return;
        }
        // The press flag goes into bit 31, which updateRing reads back with >>> 31.
        ringBuffer[ringHead] = flag << 31 | value;
        ringHead = (ringHead + 1) & 0xf;
    }

    private static final void updateRing(boolean applyAll) {
        int changed = 0;
        int blocked = 0;
        int repeatFired = 0;
        int mask;
        if (GameCanvas2.keys != 0) {
            // With a frameDelta of 100 the timer reaches 400 after four updates while keys stay
            // held.
            GameCanvas2.repeatTimer += Math.min(GameCanvas2.frameDelta, 127);
            if (GameCanvas2.repeatTimer >= 400) {
                if (GameCanvas2.repeatEnabled) {
                    GameCanvas2.repeatTimer = 0;
                    repeatFired = 1;
                }
            }
        }
        // changed collects the bits toggled in this update; keys is only updated after the queue
        // has been drained.
        while (GameCanvas2.ringTail != GameCanvas2.ringHead && blocked == 0) {
            final int pressed = GameCanvas2.ringBuffer[GameCanvas2.ringTail] >>> 31;
            mask = (GameCanvas2.ringBuffer[GameCanvas2.ringTail] & 0x7fffffff);
            // Unless applyAll is set, a second event for a key already toggled in this update
            // takes this branch, so a key pressed and released between two updates still shows as
            // pressed in this one.
            if ((changed & mask) != 0 && !applyAll) {
                if (pressed == 1) {
                    if (((GameCanvas2.keys ^ changed) & mask) == 0x0) {
                        changed ^= mask;
                    }
                    GameCanvas2.ringTail = (GameCanvas2.ringTail + 1 & 0xF);
                } else {
                    int scan;
                    for (scan = GameCanvas2.ringTail; scan != GameCanvas2.ringHead;
                         scan = (scan + 1 & 0xF)) {
                        if (GameCanvas2.ringBuffer[scan]
                                == GameCanvas2.ringBuffer[GameCanvas2.ringTail]) {
                            break;
                        }
                    }
                    if (scan != GameCanvas2.ringHead) {
                        GameCanvas2.ringTail = (GameCanvas2.ringTail + 1 & 0xF);
                    } else {
                        blocked = 1;
                    }
                }
            } else {
                // Toggles the bit only when its pending state differs from the state the event
                // asks for, so a repeated press or release changes nothing.
                if (((GameCanvas2.keys ^ changed) & mask)
                        != ((pressed == 1) ? mask : 0x0)) {
                    changed ^= mask;
                }
                GameCanvas2.ringTail = (GameCanvas2.ringTail + 1 & 0xF);
            }
        }
        GameCanvas2.prevKeys = GameCanvas2.keys;
        // A bit set in keys and clear in prevKeys marks a key that went down in this update.
        GameCanvas2.keys ^= changed;
        if (repeatFired != 0) {
            // After a repeat every held key looks newly pressed for this one update.
            GameCanvas2.prevKeys = ~GameCanvas2.keys;
        }
    }

    // maps a key code to its bit in the key mask and keeps the code relative to '0'
    private static final int keyToFlag(int keyCode) {
        // Digits give 0..9 here; any other code gives a value outside that range.
        GameCanvas2.lastKey = keyCode - 48;
        switch (keyCode) {
            // '0' through '9' map to bits 0 through 9, that is 1 through 512.
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            // '#' and '*'
            case 35: {
                return 1024;
            }
            case 42: {
                return 2048;
            }
            // Some codes share a bit: -8 and -7 both give 16384, and -5 and 8 both give 2097152.
            case -8: {
                return 16384;
            }
            case -7: {
                return 16384;
            }
            case -5: {
                return 2097152;
            }
            case 8: {
                return 2097152;
            }
            case -1: {
                return 131072;
            }
            case -4: {
                return 524288;
            }
            case -3: {
                return 262144;
            }
            case -6: {
                return 32768;
            }
            case -2: {
                return 1048576;
            }
            // Unmapped keys give 0, which pushEntry refuses to queue.
            default: {
                return 0;
            }
        }
    }


    /**
     * Input and result are 14-bit fixed point, where 16384 is 1.0, so the integer square root is
     * shifted left by 7; a negative input gives the negated root.
     */
    static final int fixedSqrt( int x )
    {
        // gives the square root of the number given using fixed point maths
        int absValue = Math.abs( x );
        if ( absValue == 0 )
            return 1;

        // The range tests pick a table index from the top bits of the input and a shift that
        // undoes the scaling.
        if ( absValue >= ( 1 << 16 ) )
        {
            int root;

            if ( absValue >= ( 1 << 24 ) )
            {
                if ( absValue >= ( 1 << 28 ) )
                {
                    if ( absValue >= ( 1 << 30 ) )
                        if ( absValue >= 0x7FFFFFFF )
                            return 1023;
                        else
                            root = sqrtTable[ absValue >> 24 ] << 8;
                    else
                        root = sqrtTable[ absValue >> 22 ] << 7;
                }
                else
                {
                    if ( absValue >= ( 1 << 26 ) )
                        root = sqrtTable[ absValue >> 20 ] << 6;
                    else
                        root = sqrtTable[ absValue >> 18 ] << 5;
                }
            }
            else
            {
                if ( absValue >= ( 1 << 20 ) )
                {
                    if ( absValue >= ( 1 << 22 ) )
                        root = sqrtTable[ absValue >> 16 ] << 4;
                    else
                        root = sqrtTable[ absValue >> 14 ] << 3;
                }
                else
                {
                    if ( absValue >= ( 1 << 18 ) )
                        root = sqrtTable[ absValue >> 12 ] << 2;
                    else
                        root = sqrtTable[ absValue >> 10 ] << 1;
                }
            }

            // One Newton step refines the estimate, then a single decrement keeps the root from
            // exceeding the true value; 65536 (4.0) starts at 256, stays 256 and returns 256 << 7
            // = 32768 (2.0).
            root = ( root + 1 + absValue / root ) / 2;

            if ( root * root > absValue )
                root--;

            root <<= 7;
            return x > 0 ? root : -root;
        }
        else
        {
            int root;

            if ( absValue >= ( 1 << 8 ) )
            {
                if ( absValue >= ( 1 << 12 ) )
                {
                    if ( absValue >= ( 1 << 14 ) )
                        root = ( sqrtTable[ absValue >> 8 ] >> 0 ) + 1;
                    else
                        root = ( sqrtTable[ absValue >> 6 ] >> 1 ) + 1;
                }
                else
                {
                    if ( absValue >= ( 1 << 10 ) )
                        root = ( sqrtTable[ absValue >> 4 ] >> 2 ) + 1;
                    else
                        root = ( sqrtTable[ absValue >> 2 ] >> 3 ) + 1;
                }
            }
            else
            {
                // Below 256 the table is read directly, with no refinement.
                root = sqrtTable[ absValue ] >> 4 << 7;
                return x > 0 ? root : -root;
            }

            if ( root * root > absValue )
                root--;

            root <<= 7;
            return x > 0 ? root : -root;
        }
    }

    static final int fixedCos(int angle) {
        // quarter-wave table lookup, 256 steps per turn
        int index = angle & 0xFF;
        if (index < 64)
            return sineTable[index];
        if (index < 128)
            return sineTable[128 - index];
        if (index < 192)
            return -sineTable[index - 128];
        return -sineTable[256 - index];
    }

    static final int fixedSin(int angle) {
        // quarter-wave table lookup, a quarter turn apart from fixedCos()
        int index = angle & 0xFF;
        if (index < 64)
            return sineTable[64 - index];
        if (index < 128)
            return -sineTable[index - 64];
        if (index < 192)
            return -sineTable[192 - index];
        return sineTable[index - 192];
    }

    private static final int interpolatedCos(int i) {
        // 1048576 is 64 << 14, a quarter turn in this finer angle unit.
        return interpolatedSin(1048576 - i);
    }

    private static final int interpolatedSin(int i) {
        // The angle carries 14 fraction bits below the 256-step index; i = 3 << 14 | 8192 lies
        // halfway between fixedSin(3) and fixedSin(4).
        int fraction = i & 0x3fff;
        // Step 255 reads fixedSin(256), which wraps to step 0 through the mask in fixedSin.
        int step = i >> 14 & 0xff;
        int base = fixedSin(step);
        return (base + (int) ((long) fraction * (long) (fixedSin(step + 1) - base)
                >> 14));
    }

    private static final void loadTables() {
        byte[] data = null;
        int i = 0;
        // Each table is read only while it is still null, so repeated calls reuse the loaded
        // tables.
        if (sineTable == null) {
            markUsed(24);
            markUsed(19);
            loadPending(-1);

            data = loadBytes(24);
            // Each table entry takes four bytes, so length / 4 entries are read and any trailing
            // bytes are ignored.
            i = data.length >> 2;
            sineTable = new int[i];
            int pos = 0;
            for (int idx = 0; idx < i; idx++) {
                sineTable[idx] = readInt32(data, pos);
                pos += 4;
            }
        }

        if (sqrtTable == null) {
            data = loadBytes(19);
            i = data.length >> 2;
            sqrtTable = new int[i];
            int pos = 0;
            for (int idx = 0; idx < i; idx++) {
                sqrtTable[idx] = readInt32(data, pos);
                pos += 4;
            }
            markUnused(19);
            markUnused(24);
        }
    }

    /**
     * Takes a tangent in 14-bit fixed point and returns a 256-step angle.
     */
    private static final int angleOctant(int i) {
        // Beyond 1.0 the reciprocal is used: 2^42 / i >> 14 is 1/t in the same format, and the
        // angle is taken from the quarter-turn complement.
        if (i > 16384) {
            return 64 - angleOctant((int) (4398046511104L / (long) i
                    >> 14));
        }
        if (i < -16384) {
            return 192 - angleOctant((int) (4398046511104L / (long) i
                    >> 14));
        }
        // For |t| <= 1 a polynomial in t squared gives the angle, which the final step masks to
        // 0..255.
        i <<= 2;
        long l = (long) i * (long) i >> 16;
        long poly = (((((1365L * l >> 16) - 5579L) * l >> 16)
                + 11805L) * l >> 16);
        poly = ((poly - 21646L) * l >> 16) + 65527L;
        return (int) ((poly * (long) i >> 16 << 8) / 411775L & 0xffL);
    }

    /**
     * Gives the 256-step angle of the vector (x, y); x = 0 gives a quarter turn (64), or three
     * quarters (192) when y is negative, and (0, 0) gives 64.
     */
    static final int fixedAtan2(int y, int x) {
        if (x == 0) {
            if (y < 0) {
                return 192;
            }
            return 64;
        }
        if (x < 0) {
            // For negative x the angle is mirrored about the half turn, so it falls between 64 and
            // 192.
            return (128
                    - angleOctant((int) (((long) y << 28) / -x >> 14))) & 0xff;
        }
        // (y << 28) / x >> 14 is y / x in 14-bit fixed point, so y = x passes 16384, that is 1.0.
        return angleOctant((int) (((long) y << 28) / x >> 14)) & 0xff;
    }

    private boolean isReady( int timeout )
    {
        return false;
    }

    private static boolean loadChunk(int id, byte[] data, int size) {
        return false;
    }

    private static byte[] takeBuffer( int size )
    {
        return null;
    }


    /**
     * Vectors are two-element int arrays, x then y, normally in 14-bit fixed point.
     */
    static final int[] newVector(int x, int y) {
        return new int[]{x, y};
    }

    static final int[] cloneVector(int[] vec) {
        return new int[]{vec[0], vec[1]};
    }

    private static final void copyVector(int[] a, int[] b) {
        a[0] = b[0];
        a[1] = b[1];
    }

    static final void setVector(int[] vec, int x, int y) {
        vec[0] = x;
        vec[1] = y;
    }

    static final int vectorLength(int[] x) {
        // An axis-aligned vector returns its component's magnitude exactly, avoiding the rounding
        // in fixedSqrt.
        if (x[0] == 0)
            return Math.abs(x[1]);
        if (x[1] == 0)
            return Math.abs(x[0]);
        // Squares are formed in 64 bits and shifted by 14 to stay in fixed point; (3.0, 4.0) =
        // (49152, 65536) gives 409600, the form of 25.0, whose root is 81920, that is 5.0.
        return fixedSqrt((int) ((long) x[0] * (long) x[0] >> 14)
                + (int) ((long) x[1] * (long) x[1] >> 14));
    }

    /**
     * Same sum as vectorLength without the root, so it is cheaper when only comparing lengths.
     */
    static final int vectorLengthSquared(int[] x) {
        return (int) ((long) x[0] * (long) x[0] >> 14)
                + (int) ((long) x[1] * (long) x[1] >> 14);
    }

    static final void normalizeVector(int[] x) {
        int length = vectorLength(x);
        if (length != 0) {
            // Each component is divided by the length in fixed point; (49152, 65536) with length
            // 81920 becomes (9830, 13107), about (0.6, 0.8).
            x[0] = (int) (((long) x[0] << 28) / (long) length >> 14);
            x[1] = (int) (((long) x[1] << 28) / (long) length >> 14);
        } else {
            // A zero-length vector stays zero rather than being divided by zero.
            x[0] = 0;
            x[1] = 0;
        }
    }

    static final void addVector(int[] a, int[] b) {
        a[0] += b[0];
        a[1] += b[1];
    }

    static final void subtractVector(int[] a, int[] b) {
        a[0] -= b[0];
        a[1] -= b[1];
    }

    static final void scaleVector(int[] x, int y) {
        // The factor is 14-bit fixed point, so 16384 leaves the vector unchanged and 8192 halves
        // it.
        x[0] = (int) ((long) x[0] * (long) y >> 14);
        x[1] = (int) ((long) x[1] * (long) y >> 14);
    }
}
