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

    static final boolean isRainy() {
        return false;
    }

    static final boolean isSnowy() {
        return false;
    }

    static final boolean isStormy() {
        return false;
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

    static final void drawStatBars(Graphics g, int stat, int x, int y, int count) {
    }

    static final String formatMoney(int amount) {
        return null;
    }

    static final void resetCaches() {
    }

    static final void clearSpriteCache(int index) {
    }

    static final int rgb555ToArgb(int color) {
        return 0;
    }
}
