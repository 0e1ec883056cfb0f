package MMN;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The village world: clock and weather, story variables, map, path and script tables, actors,
 * speech and HUD. Only the members the other classes use are declared here.
 */
final class WorldRenderer {

    // Clock and weather.
    static long clock;
    static long clockRate;
    static int lastMinute;
    static int timeOfDay;
    static long[] timers;

    // Story state.
    static byte[] vars;
    static byte[] flags;
    static int[] statSnapshot;
    static int bankBalance;
    static byte actionCode;
    static int selectedSlot = -1;

    // Map.
    static int tileX;
    static int[] collision;
    static int[] vecX;
    static int[] vecY;
    static int scrollX;
    static int scrollY;
    static int highlightX;
    static int highlightY;
    static boolean tapConfirmed;

    // Tables.
    static short[][] entries;
    static byte[] nodeData;
    static byte[] actionData;
    static byte[] scriptData;

    // Actors.
    static int hoverIdx = -1;
    static int nearestIdx;
    static SpriteNode[] actors;
    static int selectedIndex;
    static SpriteSheet[] spriteSets;
    static int subChoice;

    // Speech and caches.
    static Vector speechQueue;
    static boolean resumed;

    /** Days since the game began: a game hour is 60,000 clock units, so a day is 1,440,000. */
    private static final int day() {
        return (int) (clock / 1440000L);
    }

    /** One day in four is wet; it snows on those days in the last of four 28-day seasons. */
    static final boolean isRainy() {
        return day() % 4 == 2 && !isSnowy();
    }

    static final boolean isSnowy() {
        return day() % 4 == 2 && day() / 28 % 4 == 3;
    }

    static final boolean isStormy() {
        return day() % 7 == 5;
    }

    static final int findScript(int action, int from) {
        return 0;
    }

    static final int readAction(int slot, int field) {
        return 0;
    }

    static final int cellAt(int x, int y) {
        return 0;
    }

    static final boolean isPassable(int cell, int x, int y, byte id, boolean isPlayer) {
        return false;
    }

    static final boolean isAreaBlocked(int x, int y, int radius) {
        return false;
    }

    static final int distanceSq(int x1, int y1, int x2, int y2) {
        return 0;
    }

    static final void normalize(int[] vector) {
    }

    static final void cellToScreen(int x, int y, int[] out) {
    }

    static final boolean rectOverlaps(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        return false;
    }

    static final int edgeOfScreen(int[] point) {
        return -1;
    }

    static final int pickActor(int[] point) {
        return -1;
    }

    static final void entryToScreen(int entry, int[] out) {
    }

    static final int findEntry(int type, int id) {
        return 0;
    }

    static final int skipEntry(int template, int section) {
        return 0;
    }

    static final int getEntryOffset(int templateId) {
        return -1;
    }

    static final int findTableEntry(int first, int second) {
        return 0;
    }

    static final int parseScript(Object context, byte[] data, int at, boolean skipOnly, boolean nested) {
        return at;
    }

    static final void drawActorsFor(Graphics g, Villager villager) {
    }

    static final void placeCursor(SpriteNode node, boolean facingRight) {
    }

    static final void steerActor(Villager actor, Villager target) {
    }

    static final void alignActor(Villager actor, int dx, int dy, int seqA, int seqB) {
    }

    static final void resolveCollisions(int id) {
    }

    static final void updateMoveGoal(Graphics g, boolean confirm) {
    }

    static final void showSpeech(String text, int kind) {
    }

    static final void drawSpeech(Graphics g, SpriteNode node, boolean first, boolean second, boolean third, Villager speaker) {
    }

    static final void dropMessage() {
    }

    static final void drawHUD(Graphics g, boolean first, boolean second) {
    }

    /**
     * The player's stat as count icons 11 px apart, filled in proportion to where the value lies
     * between the stat's low and high bounds, like Villager.drawMoodBar.
     */
    static final void drawStatBars(Graphics g, int stat, int x, int y, int count) {
        int low = Villager.readAttribute(stat, 2);
        int high = Villager.readAttribute(stat, 3);
        for (int k = 0; k < count; k++) {
            GameCanvas2.icons[1].drawFrameAt(g, 65, 0, x + 11 * k, y, 0, 0, 0);
        }
        // For example, 50 in 0..100 over five icons fills 27 px.
        int width = 11 * count * (GameCanvas2.cells[0].stats[stat] - low) / (high - low);
        g.setClip(x, 0, width, 203);
        for (int k = 0; k < count; k++) {
            GameCanvas2.icons[1].drawFrameAt(g, 66, 0, x + 11 * k, y, 0, 0, 0);
        }
        g.setClip(0, 0, 176, 203);
    }

    static final String formatMoney(int amount) {
        return amount + " $";
    }

    static final void resetCaches() {
        clearSpriteCache(0);
    }

    /**
     * Only the player's sprite (index 0) keeps copies of its images, the ones the canvas's notice
     * layout puts back; they are dropped when the player's look changes.
     */
    static final void clearSpriteCache(int index) {
        if (index == 0) {
            GameCanvas2.frameImages = null;
        }
    }

    /** As SpriteSheet.load: 0x7FFF gives 0xFFF8F8F8. */
    static final int rgb555ToArgb(int color) {
        return 255 << 24 | (color & 31744) << 9 | (color & 992) << 6 | (color & 31) << 3;
    }
}
