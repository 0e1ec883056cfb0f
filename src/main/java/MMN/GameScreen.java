package MMN;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

    static byte[] sequence;

    /** Current gameplay phase. */
    static int screenId;

    static int currentLevel;

    static int unlockedLevel;

    static int cursor;

    static boolean needsRedraw;

    static GlyphRenderer[][] frameGroups;

    /** All actor instances; [0] is the player. */
    static Villager[] cells;

    static byte actionId;

    static byte nextScreen;

    /** Action remembered when a move toward the target starts; -1 when none. */
    static byte savedAction = -1;

    /** Target world coordinate X, -1 when no target is set. */
    static int targetX = -1;

    /** Target world coordinate Y, -1 when no target is set. */
    static int targetY = -1;

    /** Image drawn centred behind the menu. */
    static Image overlayImage;

    static int[] itemIds = new int[16];

    /** Value strings shown beside the menu entries. */
    static String[] labels = new String[16];

    static int[] menuState = new int[6];

    static int[] menuSlots = null;

    static byte difficulty = 2;

    /** Set to 1 or 2 when the matching menu entry is chosen. */
    public static int menuResult = -1;

    static byte menuMode = 0;

    static Graphics screenGraphics = null;

    static boolean autoAdvance;

    static int[] contextData = new int[21];

    /**
     * Applies the chosen slot to the player's stats, rebuilds the player's level
     * data with the sprite caches cleared, then restores the previous values of
     * stats 6 to 9.
     */
    private static final void refreshCell(int slot) {
        // Level number and cache index both derive from stats[0]; for stats[0] = 3, lvl = 13 and
        // lvlIdx = 3.
        Villager p = cells[0];
        int lvl = 7 + p.stats[0] * 2;
        int lvlIdx = (lvl - 7) / 2;

        int savedBonus = p.stats[6];
        int savedAtk = p.stats[8];
        int savedDef = p.stats[7] & 0xFF;
        int savedWeapon = p.stats[9] & 0xFF;

        // A slot of 0 changes no stat; otherwise slot - 1 is the chosen index.
        if (slot > 0) {
            if (actionId >= 62 && actionId <= 64) {
                p.stats[4] = slot - 1;
            } else if (contextData[2] == 0) {
                if (actionId == 42) {
                    p.stats[7] = contextData[10];
                } else {
                    // A result of -1 leaves the current stat 7 in place.
                    int d = Villager.getTileData(slot - 1, -1);
                    if (d != -1) p.stats[7] = d;
                }
                p.stats[6] = slot - 1;
            } else {
                if (actionId == 42) {
                    p.stats[9] = contextData[10];
                } else {
                    int d = Villager.getTileData(-1, slot - 1);
                    if (d != -1) p.stats[9] = d;
                }
                p.stats[8] = slot - 1;
            }
        }

        // contextData 11 to 14 keep the newly chosen values, while the player's stats get their
        // old values back after the rebuild.
        contextData[11] = p.stats[8];
        // Stats 9 and 7 are masked to 0..255.
        contextData[12] = p.stats[9] & 0xFF;
        contextData[13] = p.stats[6];
        contextData[14] = p.stats[7] & 0xFF;

        // Zeroing the loaded marker and dropping the cached glyph images before the GC request
        // lets the level data be loaded again.
        Villager.loadedLevels[lvlIdx] = 0;
        WorldRenderer.clearSpriteCache(0);

        for (int i = 0; i < frameGroups.length; i++) {
            if (frameGroups[i] == null) continue;
            for (int j = 0; j < frameGroups[i].length; j++) {
                if (frameGroups[i][j] != null && frameGroups[i][j].glyphImages != null) {
                    frameGroups[i][j].glyphImages = null;
                }
            }
        }
        System.gc();

        // The saved stats are restored only after the rebuild, so the rebuild uses the chosen
        // values.
        p.placeOnMap(lvl, 0, true);
        p.stats[6] = savedBonus;
        p.stats[8] = savedAtk;
        p.stats[7] = savedDef;
        p.stats[9] = savedWeapon;
    }

    /**
     * While moving ({@code actionId == 1}) the view scrolls toward the target in
     * steps of 16; otherwise a picked entry becomes the new target.
     */
    private static final void updateTarget(Villager obj)
    {
        int[] result = new int[2];
        WorldRenderer.cellToScreen(obj.position[0], obj.position[1], result);
        short[] entry = null;

        if (screenId != 18 && actionId == 1)
        {
            int dx = targetX - WorldRenderer.scrollX;
            int dy = targetY - WorldRenderer.scrollY;

            // A distance of 16 or more is needed to reach the divisions below, so dist is never 0
            // there.
            int dist = SoundPlayer.isqrt((long) (dx * dx + dy * dy));

            // Within one step the view snaps onto the target and resumes the action saved when the
            // move began, or phase 0 if none was saved.
            if (dist < 16)
            {
                WorldRenderer.scrollX = targetX;
                WorldRenderer.scrollY = targetY;

                if (savedAction == -1) nextScreen = 0;
                else nextScreen = savedAction;

                savedAction = -1;
            }
            else
            {
                // The unit direction uses 8 fractional bits. For dx = 48, dy = 64 and dist = 80,
                // nx = 153 and ny = 204, and the step is 9 and 12 pixels.
                int dxP = dx << 8;
                int dyP = dy << 8;

                int nx = dxP / dist;
                int ny = dyP / dist;

                int dxS = nx * 16;
                int dyS = ny * 16;

                WorldRenderer.scrollX += dxS >> 8;
                WorldRenderer.scrollY += dyS >> 8;
            }
        }
        else if (actionId != 20 && actionId != 67)
        {
            int edge = WorldRenderer.edgeOfScreen(result);

            if (WorldRenderer.tapConfirmed || edge != -1)
            {
                int found = WorldRenderer.pickActor(result);
                if (found != -1)
                {
                    entry = WorldRenderer.entries[found];

                    // Only a different target restarts the move. The current action is saved so it
                    // resumes on arrival.
                    if (entry[1] != targetX || entry[2] != targetY)
                    {
                        targetX = entry[1];
                        targetY = entry[2];
                        savedAction = actionId;
                        nextScreen = 1;
                    }
                }

                if (WorldRenderer.tapConfirmed)
                {
                    // Moves the highlight far off screen to hide it.
                    WorldRenderer.highlightX = -10000;
                    WorldRenderer.highlightY = -10000;

                    if (entry != null)
                    {
                        targetX = entry[1];
                        targetY = entry[2];

                        WorldRenderer.scrollX = targetX;
                        WorldRenderer.scrollY = targetY;
                    }
                    else
                    {
                        targetX = -1;
                        targetY = -1;
                    }

                    if (actionId == 0)
                    {
                        WorldRenderer.drawHUD(screenGraphics, true, true);
                    }
                }
            }
        }
    }

    private static final boolean handleMenu(int baseIdx, int menu_mode)
    {
        // The clip covers the whole 176-wide menu area.
        screenGraphics.setClip(0, 0, 176, 203);

        needsRedraw = true;

        if (menu_mode == 1)
        {
            initMenu(3, 0, true);

            menuState[2] = baseIdx + 0;
            menuState[3] = baseIdx + 1;
            for (int i = 0; i < 3; ++i)
            {
                itemIds[i] = baseIdx + i + 2;
            }
            itemIds[3] = baseIdx + 10;

            menuState[5] = -1;
        }

        // Entry 0 toggles sound, entries 1 and 2 set menuResult, and entry 3 makes the method
        // return true.
        int item = menuState[0];

        if (menu_mode != 1 && autoAdvance)
        {
            if (screenId == 19)
            {
                // Anchor 3 is HCENTER | VCENTER, so the image is centred on (88, 101).
                screenGraphics.drawImage(overlayImage, 88, 101, 3);
            }

            if (item == 0)
            {
                SoundPlayer.enabled = !SoundPlayer.enabled;
                if (SoundPlayer.enabled && baseIdx == 28)
                    SoundPlayer.playOnce(5);
                else
                    SoundPlayer.queuePauseAll();
            }
            else if (item == 1)
            {
                menuResult = 1;
            }
            else if (item == 2)
            {
                menuResult = 2;
            }
            else if (item == 3)
            {
                return true;
            }
        }

        int som = 6;
        if (SoundPlayer.enabled) som = 5;
        // Strings baseIdx + 5 and + 6 are the on and off labels.
        labels[0] = ": " + SoundPlayer.getString(baseIdx + som);

        int swi = 6;
        if (menuMode == 1) swi = 5;

        labels[1] = ": " + SoundPlayer.getString(baseIdx + swi);

        // With difficulty 2 this shows string baseIdx + 9.
        labels[2] = ": " + SoundPlayer.getString(baseIdx + 7 + difficulty);

        if ((menu_mode == 1 || needsRedraw) && overlayImage != null)
        {
            screenGraphics.drawImage(overlayImage, 88, 101, 3);
        }

        drawMenuItems(false);

        drawFrame(screenGraphics, false, false);

        return false;

    }
}
