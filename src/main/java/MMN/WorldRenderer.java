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
    static byte loadedLevel;
    static int selectedSlot = -1;

    // Map.
    static int mapWidth;
    static int[] collision;
    static int[] vecX = { 4096, 2048 };
    static int[] vecY = { -4096, 2048 };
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
    static SpriteNode[] propNodes;
    static int selectedIndex;
    static SpriteSheet[] spriteSets;
    /** Each level's props' palettes of the world sheet, as paid for on the canvas's stage 49. */
    static byte[][] propPalettes;
    static int subChoice;
    /** The home's walls and floor, the style of subChoice paid for on the canvas's stages 53, 54. */
    static int homeStyle;

    // Speech and caches.
    static Vector speechQueue;
    /** How long the bubble at the head of speechQueue has shown, in ms. */
    private static long speechTime;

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

    /** The first script after from whose entries carry this number (head byte 5); from if none. */
    static final int findScript(int action, int from) {
        for (int k = from + 1; k < (Villager.scriptTable[0] & 0xff); k++) {
            if (readAction(Villager.skipScript(k, 0), 5) == action) {
                return k;
            }
        }
        return from;
    }

    /** A byte of the 10-byte head of the script entry at offset slot of Villager.scriptTable. */
    static final int readAction(int slot, int field) {
        return Villager.scriptTable[slot + field] & 0xff;
    }

    /**
     * The clock runs clockRate percent of the frame's time: at 100 a game minute (1,000 units)
     * lasts a second. Each new minute counts the player's cooldowns down (applyThresholds acts on
     * those at 0). vars[2] is the hour; from 20:00 to 07:00 it is night (timeOfDay 1).
     */
    static final void advanceClock() {
        clock += (GameCanvas2.frameDelta > 200 ? 200 : GameCanvas2.frameDelta) * clockRate / 100;
        int minute = (int) (clock / 1000L);
        if (minute != lastMinute) {
            if (lastMinute != -1) {
                for (int k = 0; k < Villager.cooldowns.length; k++) {
                    if (Villager.cooldowns[k] > 0L) {
                        Villager.cooldowns[k]--;
                    }
                }
                GameCanvas2.villagers[0].applyThresholds();
            }
            lastMinute = minute;
        }
        vars[2] = (byte) (clock / 60000L % 24);
        timeOfDay = (vars[2] >= 7) && (vars[2] < 20) ? 0 : 1;
    }

    /**
     * Level level of /MMN/8 (entry 1 + level; entry 0 is the world sheet, spriteSets[0]): width
     * and height in cells, a terrain byte a cell (0 grass, 1 wall, 2 path), then entries of nine
     * shorts: 'z' a zone the camera shows at scroll [1], [2]; 'a' path node [3] at cell [1], [2]
     * going on to node [4] (-2 leaves, -3 stops); 'v' villager [6] of template [3] at cell [1], [2]
     * doing action [5] from node [8]; 'p' the player's start; 'o' a prop, sequence [5], on a wall.
     * Everyone's look is built again, the player's first, so the palette slots follow it. Villagers
     * of other levels leave the map; a journey or a new game puts everyone at the start, a loaded
     * game keeps the places it saved.
     */
    static final void loadLevel(int level) {
        Villager player = GameCanvas2.villagers[0];
        boolean placed = (entries != null) || ((player.position[0] == 0) && (player.position[1] == 0));
        SoundPlayer.openResource("/MMN/8");
        if (spriteSets == null) {
            spriteSets = new SpriteSheet[1];
            GameCanvas2.loadSheetAt(0, spriteSets, 0, false, false, -1, true);
        }
        byte[] data = SoundPlayer.readEntry(1 + level);
        SoundPlayer.closeStream();
        mapWidth = data[0];
        collision = new int[mapWidth * data[1]];
        for (int k = 0; k < collision.length; k++) {
            collision[k] = data[2 + k];
        }
        int at = 2 + collision.length;
        entries = new short[data[at++] & 0xff][9];
        int props = 0;
        for (int k = 0; k < entries.length; k++) {
            for (int j = 0; j < 9; j++, at += 2) {
                entries[k][j] = (short) (data[at] & 0xff | data[at + 1] << 8);
            }
            if (entries[k][0] == 111) {
                props++;
            }
        }
        propNodes = new SpriteNode[props];
        selectedIndex = 0;
        if (propPalettes[level] == null) {
            propPalettes[level] = new byte[props];
        }
        for (int k = 0; k < Villager.levelIds.length; k++) {
            Villager.levelIds[k] = 0;
        }
        player.placeOnMap(player.flags[0], 0, true);
        for (int k = 1; k < GameCanvas2.villagers.length; k++) {
            if (GameCanvas2.villagers[k] != null) {
                GameCanvas2.villagers[k].flags[20] = 0;
                GameCanvas2.villagers[k].inactive = true;
            }
        }
        props = 0;
        for (int k = 0; k < entries.length; k++) {
            short[] e = entries[k];
            if (e[0] == 118) {
                Villager villager = GameCanvas2.villagers[e[6]];
                boolean fresh = villager == null;
                if (fresh) {
                    villager = GameCanvas2.villagers[e[6]] = new Villager(7, e[6], e[3], false, false);
                }
                villager.flags[14] = (byte) k;
                villager.flags[20] = 1;
                villager.inactive = false;
                if (fresh || placed) {
                    entryToMap(k, villager.position);
                    villager.flags[18] = -1;
                    villager.assignSlot(e[5], -1, -1);
                } else if ((villager.flags[18] != -1) && (villager.pathTarget == null)) {
                    // A loaded walker goes on along its path.
                    villager.pathTarget = new int[2];
                }
                if (villager.position[0] != -255) {
                    villager.setPosition(villager.position[0], villager.position[1]);
                }
                villager.placeOnMap(villager.flags[0], e[6], true);
            } else if ((e[0] == 112) && placed) {
                entryToMap(k, player.position);
            } else if (e[0] == 111) {
                propNodes[props] = new SpriteNode(spriteSets[0], 0, 0, null);
                propNodes[props++].setSequence(e[5]);
            }
        }
        // The camera starts on the player's zone (GameCanvas2.updateTarget), the level's villagers
        // told something here (Villager.initCarried) stay in it.
        scrollX = 0;
        scrollY = 0;
        tapConfirmed = true;
        loadedLevel = (byte) level;
        hoverIdx = -1;
        nearestIdx = -1;
        highlightX = -10000;
        highlightY = -10000;
        Villager.selected = null;
    }

    /** The terrain kind at an 8.8 map point, the low byte of its cell's word; 1 is a wall, as is all outside the map. */
    static final int cellAt(int x, int y) {
        if ((x < 0) || (y < 0) || (x >> 8 >= mapWidth) || (y >> 8 >= collision.length / mapWidth)) {
            return 1;
        }
        return collision[(x >> 8) + (y >> 8) * mapWidth] & 0xff;
    }

    /**
     * Whether a walker has to pass round the point: a wall, or a cell that another villager than id
     * stands on (its occupant bits). Villager.stepToward walks where cellAt is not 1 and this is
     * false.
     */
    static final boolean isPassable(int cell, int x, int y, byte id, boolean isPlayer) {
        if (cell == 1) {
            return true;
        }
        int occupant = collision[(x >> 8) + (y >> 8) * mapWidth] >> 9 & 31;
        return (occupant != 0) && (occupant != id);
    }

    /** Whether a corner of the square of half-side radius round the point is on a wall or a villager's cell. */
    static final boolean isAreaBlocked(int x, int y, int radius) {
        for (int k = 0; k < 4; k++) {
            int px = x + ((k & 1) == 0 ? -radius : radius);
            int py = y + ((k & 2) == 0 ? -radius : radius);
            if ((cellAt(px, py) == 1) || ((collision[(px >> 8) + (py >> 8) * mapWidth] & 0x3e00) != 0)) {
                return true;
            }
        }
        return false;
    }

    static final int distanceSq(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    /** Scales the vector to length 256; a zero vector stays. */
    static final void normalize(int[] vector) {
        int length = SoundPlayer.isqrt((long) vector[0] * vector[0] + (long) vector[1] * vector[1]);
        if (length > 0) {
            vector[0] = (vector[0] << 8) / length;
            vector[1] = (vector[1] << 8) / length;
        }
    }

    /**
     * An 8.8 map point in view pixels (the view is 176 x 176 from y 12): a cell is a 32 x 16
     * diamond, x going down right and y down left, less the camera's scroll.
     */
    static final void cellToScreen(int x, int y, int[] out) {
        out[0] = (x * vecX[0] + y * vecY[0] >> 16) - scrollX;
        out[1] = (x * vecX[1] + y * vecY[1] >> 16) - scrollY;
    }

    static final boolean rectOverlaps(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        return (left1 < right2) && (left2 < right1) && (top1 < bottom2) && (top2 < bottom1);
    }

    /** The edge of the view a point is within 8 px of, or past: 0 left, 1 top, 2 right, 3 bottom; -1 none. */
    static final int edgeOfScreen(int[] point) {
        if (point[0] < 8) {
            return 0;
        }
        if (point[1] < 8) {
            return 1;
        }
        if (point[0] >= 168) {
            return 2;
        }
        return point[1] >= 168 ? 3 : -1;
    }

    /** The zone entry whose screen holds the view point, -1 none (outside all zones nobody walks). */
    static final int pickActor(int[] point) {
        int x = point[0] + scrollX;
        int y = point[1] + scrollY;
        for (int k = 0; k < entries.length; k++) {
            short[] e = entries[k];
            if ((e[0] == 122) && (x >= e[1]) && (x < e[1] + 176) && (y >= e[2]) && (y < e[2] + 176)) {
                return k;
            }
        }
        return -1;
    }

    /** The 8.8 map point at the middle of the entry's cell. */
    static final void entryToMap(int entry, int[] out) {
        out[0] = (entries[entry][1] << 8) + 128;
        out[1] = (entries[entry][2] << 8) + 128;
    }

    /** The entry of this type ([0]) and id ([3]), -1 none. */
    static final int findEntry(int type, int id) {
        for (int k = 0; k < entries.length; k++) {
            if ((entries[k][0] == type) && (entries[k][3] == id)) {
                return k;
            }
        }
        return -1;
    }

    /**
     * nodeData: a template count, u16 offsets, the attribute list (a count, then the attribute
     * ids), then each template: its scripted character (-1 none), its body type, one operand an
     * attribute (a header byte whose low bits say 0 one value, 1 a range of two, 2 a run of
     * header >> 2), and three subsets. Section 0 is the template, 1 its operands, -1 its subsets.
     */
    static final int skipEntry(int template, int section) {
        int at = nodeData[1 + template * 2] & 0xff | (nodeData[2 + template * 2] & 0xff) << 8;
        if (section == 0) {
            return at;
        }
        at += 2;
        if (section == 1) {
            return at;
        }
        int groups = nodeData[0] & 0xff;
        int count = nodeData[1 + groups * 2] & 0xff;
        for (int j = 1; j < count; j++) {
            int header = nodeData[at++] & 0xff;
            at += (header & 3) == 0 ? 1 : (header & 3) == 1 ? 2 : header >> 2;
        }
        return at;
    }

    /** The template's scripted character (0 to 22), or -1 for an ordinary villager. */
    static final int getCharacter(int templateId) {
        if (templateId < 0) {
            return -1;
        }
        return nodeData[skipEntry(templateId, 0)];
    }

    /**
     * scriptData, the dialog tree: a topic count, then each topic (kind 'A', 'B' or 'C', u16 text,
     * script, subject count) followed by its subjects (kind 'M' or 'N', u16 text, script, answer
     * count). The topic first, or (second 0 and on) one of its subjects; no topic gives the count.
     */
    static final int findTableEntry(int first, int second) {
        if (first < 0) {
            return 0;
        }
        int at = 1;
        for (int k = 0; k < first; k++) {
            at += 5 + 5 * scriptData[at + 4];
        }
        return second < 0 ? at : at + 5 + 5 * second;
    }

    /**
     * Runs (or with skipOnly steps over) one script entry's commands on the villager context and
     * returns the offset after them, where the next entry's head starts. A command is three bytes,
     * 0 ends: 1 stat delta changes the villager's stat, 2 stat delta the player's, 3 u16 queues a
     * message, 4 var value sets a story variable, 5 screen stage opens a screen of the village
     * (Villager.updateScreen: 18 40 the clothes shop, 18 62 the hairdresser), 6 u16 pays that much
     * of the player's money into the bank and shows the balance (Villager.showMoney). The last
     * flag is not read.
     */
    static final int parseScript(Object context, byte[] data, int at, boolean skipOnly, boolean nested) {
        while (data[at] != 0) {
            int op = data[at];
            int a = data[at + 1];
            int b = data[at + 2];
            at += 3;
            if (skipOnly) {
                continue;
            }
            if (op == 1) {
                ((Villager) context).changeStat(a & 0xff, b);
            } else if (op == 2) {
                GameCanvas2.villagers[0].changeStat(a & 0xff, b);
            } else if (op == 3) {
                Villager.queueMessageId(a & 0xff | (b & 0xff) << 8);
            } else if (op == 4) {
                Villager.setVar(a, b);
            } else if (op == 5) {
                Villager.pendingScreen = a;
                Villager.pendingMode = (byte) b;
            } else {
                int amount = a & 0xff | (b & 0xff) << 8;
                if (GameCanvas2.villagers[0].stats[35] >= amount) {
                    GameCanvas2.villagers[0].changeStat(35, -amount);
                    bankBalance += amount;
                    Villager.showMoney();
                } else {
                    Villager.queueMessageId(434);
                }
            }
        }
        return at + 1;
    }

    /**
     * The world a frame: the ground (the world sheet's first palette), the props (each in its own),
     * then the villagers (the player too) from back to front in both of Villager.render's passes,
     * the bodies animating after the first. Also finds the villager nearest the player within two
     * cells (nearDistSq, as the reactions measure it).
     */
    static final void drawWorld(Graphics g) {
        Villager player = GameCanvas2.villagers[0];
        int[] at = new int[2];
        g.setClip(0, 12, 176, 176);
        spriteSets[0].setPalette(0);
        g.setColor(2109472);
        g.fillRect(0, 12, 176, 176);
        for (int cell = 0; cell < collision.length; cell++) {
            int x = cell % mapWidth;
            int y = cell / mapWidth;
            cellToScreen((x << 8) + 128, (y << 8) + 128, at);
            if ((at[0] > -16) && (at[0] < 192) && (at[1] > -8) && (at[1] < 184)) {
                int kind = collision[cell] & 0xff;
                spriteSets[0].drawFrameAt(g, kind == 0 ? x + y & 1 : kind + 1, 0, at[0], at[1] + 12, 0, 0, 0);
            }
        }
        if (highlightX != -10000) {
            spriteSets[0].drawFrameAt(g, 6, 0, highlightX, highlightY + 12, 0, 0, 0);
        }
        int prop = 0;
        for (int k = 0; k < entries.length; k++) {
            if (entries[k][0] == 111) {
                cellToScreen((entries[k][1] << 8) + 128, (entries[k][2] << 8) + 128, at);
                propNodes[prop].x = at[0] << 8;
                propNodes[prop].y = at[1] + 12 << 8;
                paintProp(g, prop++);
            }
        }
        Villager[] order = new Villager[GameCanvas2.villagers.length];
        int count = 0;
        nearestIdx = -1;
        int nearest = 1025;
        for (int k = 0; k < GameCanvas2.villagers.length; k++) {
            Villager villager = GameCanvas2.villagers[k];
            if (villager == null) {
                continue;
            }
            // Only those drawn this frame are visible.
            villager.visible = false;
            if (villager.inactive || !villager.isActive()) {
                continue;
            }
            int depth = villager.position[0] + villager.position[1];
            int m = count++;
            for (; (m > 0) && (order[m - 1].position[0] + order[m - 1].position[1] > depth); m--) {
                order[m] = order[m - 1];
            }
            order[m] = villager;
            if (k > 0) {
                villager.nearDistSq = distanceSq(player.position[0], player.position[1], villager.position[0],
                        villager.position[1]) >> 8;
                if (villager.nearDistSq < nearest) {
                    nearest = villager.nearDistSq;
                    nearestIdx = k;
                }
            }
        }
        for (int k = 0; k < count; k++) {
            order[k].render(g, false);
            GameCanvas2.sprites[order[k].flags[5]].advance();
        }
        for (int k = 0; k < count; k++) {
            order[k].render(g, true);
        }
        g.setClip(0, 0, 176, 203);
    }

    /** Paints again the props in front of the villager that cover its body. */
    static final void drawActorsFor(Graphics g, Villager villager) {
        int prop = 0;
        for (int k = 0; k < entries.length; k++) {
            short[] e = entries[k];
            if (e[0] == 111) {
                int[] box = propNodes[prop].getBox();
                if (((e[1] + e[2] << 8) + 256 > villager.position[0] + villager.position[1])
                        && rectOverlaps(box[0] >> 8, box[1] >> 8, box[2] >> 8, box[3] >> 8, villager.frameBounds[0],
                                villager.frameBounds[1], villager.frameBounds[2], villager.frameBounds[3])) {
                    paintProp(g, prop);
                }
                prop++;
            }
        }
    }

    /** Paints the level's prop in its own palette of the world sheet. */
    private static final void paintProp(Graphics g, int prop) {
        spriteSets[0].setPalette(propPalettes[GameCanvas2.currentLevel][prop] & 0xff);
        propNodes[prop].paint(g);
    }

    /** Puts the cursor (animations[18], whose frames stand above the feet) on the body, turned its way. */
    static final void placeCursor(SpriteNode node, boolean facingRight) {
        SpriteNode pose = GameCanvas2.animations[18];
        pose.x = node.x + (facingRight ? 1024 : -1024);
        pose.y = node.y;
        pose.transform = facingRight ? 0 : 1;
    }

    /** Turns the actor's body toward the target, by their places across the screen. */
    static final void steerActor(Villager actor, Villager target) {
        GameCanvas2.sprites[actor.flags[5]].transform = target.position[0] - target.position[1] < actor.position[0]
                - actor.position[1] ? 1 : 0;
    }

    /** Faces a walker along its heading: seqA going up the screen, seqB down, mirrored going left. */
    static final void alignActor(Villager actor, int dx, int dy, int seqA, int seqB) {
        SpriteNode node = GameCanvas2.sprites[actor.flags[5]];
        node.setSequence(dx * vecX[1] + dy * vecY[1] < 0 ? seqA : seqB);
        node.transform = dx * vecX[0] + dy * vecY[0] < 0 ? 1 : 0;
    }

    /** Marks the villager's cell as taken again, as its action changes back. */
    static final void markCell(int id) {
        Villager villager = GameCanvas2.villagers[id];
        if (villager.position[0] != -255) {
            villager.setPosition(villager.position[0], villager.position[1]);
        }
    }

    /**
     * The hovered villager is the player's goal, marked by the highlight, its name and mood shown
     * at the top. With confirm the talk opens (stage 19), the two facing each other, no choice made
     * yet (talkChoices, the newest at newestChoice).
     */
    static final void updateMoveGoal(Graphics g, boolean confirm) {
        Villager target = GameCanvas2.villagers[hoverIdx];
        int[] at = new int[2];
        cellToScreen(target.position[0], target.position[1], at);
        highlightX = at[0];
        highlightY = at[1];
        if (confirm) {
            Villager.selected = target;
            Villager.tickerTime = 0L;
            steerActor(GameCanvas2.villagers[0], target);
            steerActor(target, GameCanvas2.villagers[0]);
            GameCanvas2.talkChoices = new byte[] { -1, -1, -1 };
            GameCanvas2.newestChoice = 2;
            GameCanvas2.eventCount = 0;
            GameCanvas2.nextScreen = 19;
        }
        Villager.drawInfo(g, false, 0, true);
    }

    /** Queues what villager kind (its id; 0 the player) says in a bubble. */
    static final void showSpeech(String text, int kind) {
        speechQueue.addElement(new Object[] { text, new Integer(kind) });
    }

    /**
     * Above a villager's body: with named its name, with mood its mood bar, and its bubble while
     * the head of speechQueue is its own, for two seconds. The second flag is not read.
     */
    static final void drawSpeech(Graphics g, SpriteNode node, boolean named, boolean second, boolean mood, Villager speaker) {
        int x = node.x >> 8;
        int y = (node.y >> 8) - 40;
        if (named) {
            GameCanvas2.font.drawText(g, SoundPlayer.getString(speaker.stats[1]), x, y - 22, 17, 0);
        }
        if (mood) {
            Villager.drawMoodBar(g, speaker, x - 27, y - 12);
        }
        if ((speechQueue.size() > 0) && (((Integer) ((Object[]) speechQueue.elementAt(0))[1]).intValue() == speaker.flags[6])) {
            String text = (String) ((Object[]) speechQueue.elementAt(0))[0];
            GameCanvas2.font.measureText(text);
            Villager.drawPanel(g, x - SpriteSheet.textWidth / 2 - 3, y - 2, SpriteSheet.textWidth + 6, 13, 16777215, 0, 0);
            GameCanvas2.font.drawText(g, text, x, y, 17, 1);
            speechTime += GameCanvas2.frameDelta;
            if (speechTime >= 2000L) {
                dropMessage();
            }
        }
    }

    static final void dropMessage() {
        if (speechQueue.size() > 0) {
            speechQueue.removeElementAt(0);
        }
        speechTime = 0L;
    }

    /** The top bar: with clockShown the time of day, with moneyShown the player's money. */
    static final void drawHUD(Graphics g, boolean clockShown, boolean moneyShown) {
        g.setClip(0, 0, 176, 12);
        g.setColor(3172472);
        g.fillRect(0, 0, 176, 12);
        if (clockShown) {
            int minutes = (int) (clock / 1000L % 1440L);
            GameCanvas2.font.drawText(g, (minutes < 600 ? "0" : "") + minutes / 60 + (minutes % 60 < 10 ? ":0" : ":")
                    + minutes % 60, 3, 2, 20, 0);
        }
        if (moneyShown) {
            GameCanvas2.font.drawText(g, formatMoney(GameCanvas2.villagers[0].stats[35]), 173, 2, 24, 0);
        }
        g.setClip(0, 0, 176, 203);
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
        int width = 11 * count * (GameCanvas2.villagers[0].stats[stat] - low) / (high - low);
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
