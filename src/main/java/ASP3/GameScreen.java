package ASP3;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends Canvas implements Runnable {
    // lifecycle
    static boolean running;
    static boolean paused;
    static boolean pauseRequested;
    // 0 the mode list, 1 the race, 2 the race over, 44 wrecked; nextState follows after
    // stateDelay frames
    static int state;
    static int nextState;
    static int stateDelay;
    // keys are ignored until it runs out once the race is over
    static int resultTimer;
    static int gameMode;
    // set once the race is over
    static boolean raceOver;
    static boolean dotFlag;
    static boolean bossActive;
    static long flagBits;
    static int blinkCounter;
    // the start's lock, set by Car.initIntro: the player's keys do nothing until it runs out
    static int lockTimer;
    static int fadeTimer;
    // input: 1 in the press frame, positive while held, negative in the release frame
    static byte[] keyState = new byte[6];
    // bit k stands for keyState[k] and bit 6 for the soft keys; the key events set them and
    // each frame reads them
    static int keysDown;
    static int keysHit;
    // units
    static Car player;
    static Car rival;
    static Car traffic;
    static Car chaser;
    static Car roadblock;
    static Car fourthPanel;
    static Car[] pickups;
    // the units drawn on the road, the player last
    static Car[] units;
    // the camera's place on the track, 640 behind the player
    static Car camera = new Car(5);
    // track
    static int tileCount;
    static byte laneCount;
    static int laneWidth;
    static int firstLaneOffset;
    static int forwardLaneMask;
    static int forwardLaneCount;
    static int roadHalfWidth;
    static int roadMargin;
    static int lastLap;
    static short[] tileTags;
    static byte[] segmentTypes;
    static byte[] objectFlags;
    static byte[] tileCurves;
    static byte[] tileSlopes;
    static short[][] wallPatterns;
    static short[] itemOffsets;
    static byte[] itemTypes;
    static int[] barWidths;
    static int[][] breakEffects;
    static int[][] pickupEffects;
    static int[] pickupHeights;
    static int chaserFuelFactor;
    static int[] eventCoins;
    static int slotCount;
    // race and traffic
    static boolean trafficOn;
    static boolean trafficZone;
    static int trafficInterval;
    static int spawnTimer;
    static int raceClock;
    static int carHeadingBase;
    static int carPosBase;
    // rendering: the board arrays hold, for each visible tile from the camera's, where it starts
    // (depth, x, y) and 4 times how far it runs
    static Graphics graphics;
    static int cameraDistance = 80;
    static int horizonY = 80;
    static int[] boardDz = new int[25];
    static int[] boardZ = new int[25];
    static int[] boardDx = new int[25];
    static int[] boardX = new int[25];
    static int[] boardDy = new int[25];
    static int[] boardY = new int[25];
    static SpriteSheet[] sprites;
    static SpriteSheet font;
    static int darkness;
    static int lightD;
    static int colorPanelEdge;
    // the fourth panel hovers between the middles of entries 2 and 3, nearer 3 as the light fades
    static int[] pathSteps = { 0, 0, 68, 108 };
    static int[] pathLengths = new int[4];
    static int roadWidthOffset;
    // the level that darkness eases toward, and the camera shake
    static int fadeTarget;
    static int shakeTimer;
    static int shakeX;
    static int shakeY;
    // HUD and events
    static int dirtyFlags;
    static int energy;
    static int coins;
    static int[] scoreBuckets;
    static int progress;
    static int barLimit;
    static byte[][] hud = new byte[5][];
    static int[] effectIds = new int[4];
    static int[] effectTimers = new int[4];
    static int effectCursor;

    GameScreen() {
        setFullScreenMode(true);
        // Keys still down when the last race ended were let go on the launcher.
        keysDown = 0;
        state = 0;
        nextState = -1;
        loadSprites();
    }

    /**
     * One frame every 50 ms. dt is the time since the last frame in seconds x 4096, kept between
     * 1 and 409 (a tenth of a second), so a stall does not throw the units far.
     */
    public final void run() {
        running = true;
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            int dt = (int) (((now - last) << 12) / 1000);
            last = now;
            if (dt < 1) {
                dt = 1;
            } else if (dt > 409) {
                dt = 409;
            }
            // A pause drops the keys held, so nothing stays pressed after it.
            if (pauseRequested) {
                pauseRequested = false;
                keysDown = 0;
                keysHit = 0;
            }
            if (!paused) {
                tick(dt);
            }
            repaint();
            serviceRepaints();
            long wait = 50 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        // While paused, a key only resumes.
        if (paused) {
            paused = false;
            return;
        }
        int bit = 1 << keyIndex(keyCode);
        keysDown |= bit;
        keysHit |= bit;
    }

    protected final void keyReleased(int keyCode) {
        keysDown &= ~(1 << keyIndex(keyCode));
    }

    // 1 (2, up) and 5 (5, select) boost, 2 (8, down) brakes, 3 (4, left) and 4 (6, right) steer,
    // 6 the soft keys, 0 any other key.
    private final int keyIndex(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 3;
            case KEY_NUM6:
                return 4;
            case KEY_NUM5:
                return 5;
            case -6:
            case -7:
                return 6;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Turns the key events since the last frame into keyState and returns the keys hit. A key hit
     * and let go between two frames still shows 1 for a frame.
     */
    static final int pollKeys() {
        int hit = keysHit;
        keysHit = 0;
        for (int k = 0; k < 6; k++) {
            if ((((keysDown | hit) >> k) & 1) != 0) {
                keyState[k] = (byte) (keyState[k] > 0 ? 2 : 1);
            } else {
                keyState[k] = (byte) (keyState[k] > 0 ? -1 : 0);
            }
        }
        return hit;
    }

    static final void tick(int dt) {
        int hit = pollKeys();
        if (nextState >= 0 && --stateDelay <= 0) {
            state = nextState;
            nextState = -1;
        }
        if (state == 0) {
            // The mode list: up and down move, select starts the race, a soft key leaves.
            if ((hit & 0x40) != 0) {
                ScreenManager.setPaused(false);
            } else if ((hit & 0x20) != 0) {
                initLevel();
            } else if ((hit & 2) != 0) {
                gameMode = (gameMode + 4) % 5;
            } else if ((hit & 4) != 0) {
                gameMode = (gameMode + 1) % 5;
            }
        } else if (state == 1) {
            if ((hit & 0x40) != 0) {
                ScreenManager.setPaused(false);
            } else {
                step(dt);
            }
        } else {
            // The race is over: once resultTimer runs out, any key goes back.
            resultTimer -= dt;
            if (resultTimer <= 0 && hit != 0) {
                ScreenManager.setPaused(false);
            }
        }
    }

    /**
     * A frame of the race in Car's order: the units move, then the track events and the
     * collisions with the player, then the recoveries.
     */
    static final void step(int dt) {
        if (lockTimer > 0) {
            lockTimer -= dt;
            for (int k = 0; k < 6; k++) {
                keyState[k] = 0;
            }
        }
        player.updatePlayer(dt);
        rival.updateRival(dt);
        chaser.updateChaser(dt);
        traffic.updateTraffic(dt);
        pickups[0].updatePickup(dt);
        pickups[1].updatePickup(dt);
        roadblock.updateRoadblock(dt);
        fourthPanel.updatePanel(dt);
        // The chase brings roadblocks: one ahead at a time while the chaser is after the player.
        if (chaser.active && !raceOver) {
            Car.spawnRoadblock();
        }
        player.processTrackEvents();
        if (rival.active) {
            rival.processTrackEvents();
        }
        if (chaser.active) {
            chaser.processTrackEvents();
        }
        // units[2] is the roadblock, which updateRoadblock tests itself. A wrecked player meets no
        // one until it has come to rest, as a wrecked unit is met by no one (the chaser draws up
        // beside it).
        for (int i = 0; i < 6 && !player.ghost; i++) {
            if (i != 2 && units[i].active) {
                units[i].tryCollide();
            }
        }
        player.updateRecovery(dt);
        for (int i = 3; i < 6; i++) {
            if (units[i].active) {
                units[i].updateRecovery(dt);
            }
        }
        // The race is over after the last lap; mode 2 ends early once every rival is out, mode 3
        // once the rival of its last slot (slot 0) is wrecked.
        boolean won = (gameMode == 2 && slotCount == 0) || (gameMode == 3 && rival.slot == 0 && rival.ghost);
        if (!raceOver && (player.lap > lastLap || won)) {
            raceOver = true;
            resultTimer = 819;
            setStateWithDelay(2, 60);
        }
        blinkCounter++;
        shakeTimer -= dt;
        for (int i = 0; i < 4; i++) {
            effectTimers[i] -= dt;
        }
        // The light moves 1024 a second toward fadeTarget.
        int fade = fadeTarget - darkness;
        darkness += Math.min(Math.max(fade, -(dt >> 2)), dt >> 2);
    }

    static final void stop() {
        running = false;
    }

    /**
     * (Re)starts the race in gameMode: reads the track and the player's tuning from
     * /ASP3/level.bin, makes every unit anew with that tuning and sets up the rivals.
     */
    static final void initLevel() {
        player = new Car(0);
        try {
            DataInputStream in = new DataInputStream(GameScreen.class.getResourceAsStream("/ASP3/level.bin"));
            tileCount = in.readShort();
            laneCount = (byte) in.readShort();
            laneWidth = in.readShort();
            firstLaneOffset = in.readShort();
            forwardLaneMask = in.readShort();
            forwardLaneCount = in.readShort();
            roadHalfWidth = in.readShort();
            roadMargin = in.readShort();
            lastLap = in.readShort();
            chaserFuelFactor = in.readShort();
            slotCount = in.readShort();
            tileTags = readShorts(in);
            segmentTypes = readBytes(in);
            objectFlags = readBytes(in);
            tileCurves = readBytes(in);
            tileSlopes = readBytes(in);
            wallPatterns = new short[in.readShort()][];
            for (int i = 0; i < wallPatterns.length; i++) {
                wallPatterns[i] = readShorts(in);
            }
            itemOffsets = readShorts(in);
            itemTypes = readBytes(in);
            barWidths = readInts(in);
            breakEffects = readTable(in);
            pickupEffects = readTable(in);
            pickupHeights = readInts(in);
            eventCoins = readInts(in);
            Car.fuel = readTable(in);
            Car.spriteData = new byte[in.readShort()][];
            for (int i = 0; i < Car.spriteData.length; i++) {
                Car.spriteData[i] = readBytes(in);
            }
            player.shape = readShorts(in);
            player.speeds = readInts(in);
            player.thresholds = readInts(in);
            player.accel = in.readInt();
            player.drag = in.readInt();
            player.steer = in.readInt();
            in.close();
        } catch (IOException e) {
        }
        rival = new Car(1);
        traffic = new Car(2);
        chaser = new Car(3);
        roadblock = new Car(6);
        fourthPanel = new Car(7);
        pickups = new Car[] { new Car(4), new Car(4) };
        units = new Car[] { pickups[0], pickups[1], roadblock, traffic, chaser, rival, player };
        for (int i = 0; i < 6; i++) {
            units[i].copyFrom(player);
        }
        player.reset(0, 0, 0, 0);
        Car.setupSlots();
        if (gameMode == 1) {
            // Mode 1's single slot starts ahead, as the rival of the other modes does.
            rival.reset(player.lap, player.tileIndex, player.tileFrac, 4608);
            rival.slot = 0;
            rival.offset = 0;
            rival.active = true;
        }
        Car.clearQueue();
        Car.pendingSprite = -1;
        Car.hopTimer = 0;
        Car.hitFlash = 0;
        raceOver = false;
        trafficOn = false;
        trafficZone = false;
        spawnTimer = 0;
        raceClock = 0;
        carHeadingBase = 0;
        carPosBase = 0;
        energy = 4096;
        coins = 0;
        progress = 0;
        scoreBuckets = new int[14];
        dirtyFlags = 2 | 8 | 0x40 | 0x10000 | 0x80000;
        darkness = 0;
        fadeTarget = 0;
        shakeTimer = 0;
        effectTimers = new int[4];
        Car.initIntro();
        state = 1;
        nextState = -1;
    }

    // Each array is a count and its values.
    static final short[] readShorts(DataInputStream in) throws IOException {
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    static final byte[] readBytes(DataInputStream in) throws IOException {
        byte[] values = new byte[in.readShort()];
        in.readFully(values);
        return values;
    }

    static final int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    // An empty row stands for null.
    static final int[][] readTable(DataInputStream in) throws IOException {
        int[][] rows = new int[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = readInts(in);
            if (rows[i].length == 0) {
                rows[i] = null;
            }
        }
        return rows;
    }

    /**
     * /ASP3/sprites.bin holds Car's ten sheets, then sprites[0] to sprites[15], then the font,
     * each a length and SpriteSheet.load's bytes.
     */
    static final void loadSprites() {
        SpriteSheet.sharedPixels = new int[4096];
        try {
            DataInputStream in = new DataInputStream(GameScreen.class.getResourceAsStream("/ASP3/sprites.bin"));
            SpriteSheet[] sheets = new SpriteSheet[in.readShort()];
            for (int i = 0; i < sheets.length; i++) {
                sheets[i] = new SpriteSheet();
                sheets[i].load(readBytes(in), 0, 0, -1);
                sheets[i].buildPaletteImages(0, 0, -1, -1);
            }
            in.close();
            Car.badgeSprites = sheets[0];
            Car.carSprites = sheets[1];
            Car.flagSprites = sheets[2];
            Car.chaserSprites = sheets[3];
            Car.shadowSprites = sheets[4];
            Car.effectSprites = sheets[5];
            Car.exhaustSprites = sheets[6];
            Car.skidSprites = sheets[7];
            Car.dustSprites = sheets[8];
            Car.panelSprites = sheets[9];
            sprites = new SpriteSheet[16];
            System.arraycopy(sheets, 10, sprites, 0, 16);
            font = sheets[26];
        } catch (IOException e) {
        }
        // The font's animation 0 holds the digits.
        font.charMap = new byte[256];
        for (int c = '0'; c <= '9'; c++) {
            font.charMap[c] = (byte) (c - '0');
        }
        font.spacing = new short[] { 1, 2, 7, 4 };
    }

    static final void setStateWithDelay(int newState, int delay) {
        // Asking again for the state already on its way changes nothing.
        if (nextState != newState) {
            nextState = newState;
            stateDelay = delay;
        }
    }

    protected final void paint(Graphics g) {
        graphics = g;
        if (state == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            for (int i = 0; i < 5; i++) {
                if (i == gameMode) {
                    g.setColor(0xFF6300);
                    g.fillRect(38, 58 + i * 20, 100, 13);
                }
                font.drawText(g, text(i), 88, 61 + i * 20, 1);
            }
            return;
        }
        if (shakeTimer > 0) {
            int side = (blinkCounter & 1) == 0 ? 1 : -1;
            g.translate(side * shakeX, side * shakeY);
        }
        project();
        drawRoad();
        // The units, far tiles first.
        for (int i = 23; i >= 0; i--) {
            for (int k = 0; k < units.length; k++) {
                Car unit = units[k];
                if ((unit.active || unit == player) && (unit.lap - camera.lap) * tileCount + unit.tileIndex - camera.tileIndex == i && unit.projectOnScreen(i)) {
                    unit.renderGround();
                    unit.render();
                }
            }
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        if (fourthPanel.active) {
            fourthPanel.drawPanel();
        }
        drawHud(g);
        if (state != 1) {
            drawResults(g);
        }
    }

    /**
     * Fills the board arrays for 24 tiles from the camera's (and where the 25th starts). Curves
     * (tileCurves) bend the road's direction, slopes (tileSlopes, 2048 a turn) its height; the
     * camera follows half the player's offset, 560 above the road.
     */
    static final void project() {
        camera.copyStateFrom(player, -640);
        int x = -(player.offset * 3 >> 2);
        int dx = 0;
        int y = -560 - (DataReader.sinTable[tileSlopes[camera.tileIndex] & 2047] * camera.tileFrac >> 12);
        for (int i = 0; i < 25; i++) {
            int tile = (camera.tileIndex + i) % tileCount;
            int rise = DataReader.sinTable[tileSlopes[tile] & 2047] >> 2;
            boardZ[i] = (i << 10) - camera.tileFrac;
            boardDz[i] = 4096;
            boardX[i] = x;
            boardDx[i] = dx << 2;
            boardY[i] = y;
            boardDy[i] = rise << 2;
            x += dx;
            dx -= tileCurves[tile] << 3;
            y += rise;
        }
    }

    // Sky, ground and the road's tiles, far ones first, in two shades so the movement shows.
    static final void drawRoad() {
        Graphics g = graphics;
        g.setColor(shade(0x6080C0));
        g.fillRect(0, 0, 176, horizonY);
        g.setColor(shade(0x308030));
        g.fillRect(0, horizonY, 176, 220 - horizonY);
        for (int i = 23; i >= 0; i--) {
            int z0 = boardZ[i];
            int z1 = boardZ[i + 1];
            if (z1 <= 64) {
                continue;
            }
            int x0 = boardX[i];
            int y0 = boardY[i];
            int x1 = boardX[i + 1];
            int y1 = boardY[i + 1];
            // A tile that starts behind the camera is cut where its depth is 64.
            if (z0 < 64) {
                x0 += (x1 - x0) * (64 - z0) / (z1 - z0);
                y0 += (y1 - y0) * (64 - z0) / (z1 - z0);
                z0 = 64;
            }
            int tile = (camera.tileIndex + i) % tileCount;
            int sy0 = horizonY - y0 * cameraDistance / z0;
            int sy1 = horizonY - y1 * cameraDistance / z1;
            if (sy0 <= sy1) {
                continue;
            }
            g.setColor(shade((tile & 1) == 0 ? 0x308030 : 0x287028));
            g.fillRect(0, sy1, 176, sy0 - sy1);
            // Shut lanes move the edges in.
            int left = -roadHalfWidth + laneWidth * ((objectFlags[tile] >> 2) & 3);
            int right = roadHalfWidth - laneWidth * ((objectFlags[tile] >> 4) & 3);
            int l0 = 88 + (x0 + left) * cameraDistance / z0;
            int r0 = 88 + (x0 + right) * cameraDistance / z0;
            int l1 = 88 + (x1 + left) * cameraDistance / z1;
            int r1 = 88 + (x1 + right) * cameraDistance / z1;
            g.setColor(shade((tile & 1) == 0 ? 0x707070 : 0x606060));
            fillTriangle(l0, sy0, r0, sy0, r1, sy1);
            fillTriangle(l0, sy0, r1, sy1, l1, sy1);
        }
    }

    // Darkens a colour by up to three quarters as darkness goes to 1024.
    static final int shade(int color) {
        int light = 1024 - (darkness * 3 >> 2);
        return (((color >> 16) & 255) * light >> 10) << 16 | (((color >> 8) & 255) * light >> 10) << 8 | ((color & 255) * light >> 10);
    }

    // Speed (km/h), lap, coins, energy and progress, each remade when its dirtyFlags bit is set.
    static final void drawHud(Graphics g) {
        if ((dirtyFlags & 0x10000) != 0) {
            hud[0] = text(player.speed * 9 / 10240);
        }
        if ((dirtyFlags & 8) != 0) {
            hud[1] = text(Math.min(player.lap, lastLap) + 1);
        }
        if ((dirtyFlags & 0x40) != 0) {
            hud[2] = text(coins);
        }
        if ((dirtyFlags & 0x80000) != 0) {
            hud[3] = text(energy >> 10);
        }
        if ((dirtyFlags & 2) != 0) {
            hud[4] = text(progress);
        }
        dirtyFlags = 0;
        font.drawText(g, hud[0], 2, 2, 0);
        font.drawText(g, hud[1], 88, 2, 1);
        font.drawText(g, hud[2], 174, 2, 8);
        font.drawText(g, hud[3], 2, 12, 0);
        font.drawText(g, hud[4], 174, 12, 8);
    }

    // The race's result: each bucket that scored (its number and its coins), then all the coins.
    static final void drawResults(Graphics g) {
        g.setColor(0);
        g.fillRect(28, 40, 120, 140);
        int y = 50;
        for (int i = 0; i < scoreBuckets.length; i++) {
            if (scoreBuckets[i] != 0) {
                font.drawText(g, text(i), 40, y, 0);
                font.drawText(g, text(scoreBuckets[i]), 136, y, 8);
                y += 8;
            }
        }
        g.setColor(0xFF6300);
        g.fillRect(36, 164, 104, 1);
        font.drawText(g, text(coins), 136, 174, 8);
    }

    static final byte[] text(int value) {
        return Integer.toString(value).getBytes();
    }

    /**
     * Draws sheet sprites[sprite] at the size nearest scale: entry k of its animation 0 is the
     * sprite at 4096 >> k. Mirror bit 1 flips it sideways, bit 2 upside down.
     */
    static final void drawScaled(int sprite, int scale, int x, int y, int mirror) {
        SpriteSheet sheet = sprites[sprite];
        int frame = 0;
        for (int s = scale; s < 3072 && frame < sheet.getEntryCount(0) - 1; s <<= 1) {
            frame++;
        }
        sheet.drawEntry(graphics, 0, frame, x, y, mirror);
    }

    // Fills a triangle in the current colour.
    static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final void getImagePixels(Image image, int[] rgb, int offset, int scan, int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scan, x, y, width, height);
    }

    // Shakes the race's picture by dx, dy times strength pixels, the side swapping each frame,
    // for duration.
    static final void startShake(int duration, int dx, int dy, int strength) {
        shakeTimer = duration;
        shakeX = dx * strength;
        shakeY = dy * strength;
    }

    // The light eases toward fade (0 full, 1024 darkest).
    static final void startFade(int fade) {
        fadeTarget = Math.min(fade, 1024);
    }

    // The effects queued last second rise above the player, each as its text.
    static final void drawEffects(int x, int y) {
        for (int i = 0; i < 4; i++) {
            if (effectTimers[i] > 0) {
                font.drawText(graphics, text(effectIds[i]), x, y - ((4096 - effectTimers[i]) >> 7), 1 | 32);
            }
        }
    }

    // Queues effect id for a second in the oldest of four slots.
    static final void queueEffect(int id, boolean flag) {
        effectCursor = (effectCursor + 1) & 3;
        effectIds[effectCursor] = id;
        effectTimers[effectCursor] = 4096;
    }

    /**
     * Like a pickup, an event pays eventCoins[event] coins into its own bucket and shows its
     * effect: 0 and 1 high speed, 2 the oncoming lanes, 3 a landing, 4 a long lean, 5 the lap-2
     * tag, 6 an item broken, 7 a unit wrecked.
     */
    static final void triggerEvent(int event) {
        // High speed (events 0 and 1) brings the chaser.
        if (event < 2) {
            Car.startChaser();
        }
        coins += eventCoins[event];
        scoreBuckets[event] += eventCoins[event];
        dirtyFlags |= 0x40;
        queueEffect(event, false);
    }

    static final void onUnitHit(Car unit, int action) {
        if (action == 0) {
            triggerEvent(7);
        }
    }

    // A wrecked unit gives the player 1024 energy.
    static final void gainWreckEnergy() {
        if (energy < 4096) {
            energy = Math.min(energy + 1024, 4096);
            dirtyFlags |= 0x80000;
        }
    }
}
