package emulator;

import static emulator.Phone.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.MethodSorters;
import org.junit.runners.model.Statement;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The racing game on one running launcher: a race from page 1 to its end and back, with the
 * start's lock, the fourth panel and the track's rules met on the way, each mode's set-up, the
 * wrecks on a solid bar and on the shoulder, pause and resume, the rules the race rests on, the chaser and
 * its roadblocks, the early ends of modes 2 and 3 and the result, a rival passed in slot 0, and a
 * sheet's frames drawn upside down and cut from an image.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Asp3Test {

    static Object game(String name) throws Exception {
        return get(type("ASP3.GameScreen"), name);
    }

    static int state() throws Exception {
        return (Integer) game("state");
    }

    static int num(Object owner, String name) {
        return (Integer) get(owner, name);
    }

    /** Launches the game again (as the countdown does) and waits for its mode list. */
    static void launch() throws Exception {
        call(midlet(), "showAsp3");
        waitFor("the mode list", 3000, () -> launcher() == null && state() == 0 && (Boolean) game("running"));
    }

    /** Picks a mode in the list (it keeps the last one) and waits for the player to move. */
    static Object race(int mode) throws Exception {
        for (int i = 0; i < 5 && (Integer) game("gameMode") != mode; i++) press(DOWN);
        assertEquals(mode, game("gameMode"));
        press(SELECT);
        waitFor("the race", 3000, () -> state() == 1 && num(game("player"), "speed") > 0);
        return game("player");
    }

    /** A key held down until release. */
    static void hold(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** The colour of a pixel of the phone's screen; -1 off the screen. */
    static int pixel(int x, int y) {
        EmulatorContext c = (EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) c.getDisplayComponent().getDisplayImage()).getImage();
        if (x < 0 || y < 0 || x >= 176 || y >= 220) return -1;
        return screen.getRGB(x, y) & 0xFFFFFF;
    }

    /** Whether a unit's placeholder box shows in that colour just above its foot on the screen. */
    static boolean drawn(Object unit, int color) {
        return pixel(num(unit, "screenX"), num(unit, "screenY") - 2) == color;
    }

    /** Whether a pixel of that colour lies in the box. */
    static boolean shows(int color, int x0, int y0, int x1, int y1) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                if (pixel(x, y) == color) return true;
            }
        }
        return false;
    }

    static final int WHITE = 0xF8F8F8;

    /** Car.gapTo read off the fields (called often through reflection, it fails). */
    static int gap(Object unit, Object player) throws Exception {
        return ((num(unit, "lap") - num(player, "lap")) * (Integer) game("tileCount") + num(unit, "tileIndex") - num(player, "tileIndex")) * 1024
                + num(unit, "tileFrac") - num(player, "tileFrac");
    }

    /** After the start's lock, boost held until the chaser comes; returns it. */
    static Object chase() throws Exception {
        waitFor("the start's lock to run out", 6000, () -> (Integer) game("lockTimer") <= 0);
        hold(UP);
        waitFor("the chaser", 6000, () -> (Boolean) get(game("chaser"), "active"));
        release(UP);
        return game("chaser");
    }

    /** Thrown when tile 0's hazard has ghosted the player in a race. */
    static class Grounded extends RuntimeException {
    }

    /**
     * A race crosses tile 0's hazard in the air off the crest of tile 47, lifted by the tile's
     * fraction it has run into tile 0: one that crosses exactly at the tile's start (about 1 in
     * 300) is grounded, and the hazard ghosts it where it stands. That race is over: the test
     * checks what follows and runs again.
     */
    @Rule
    public TestRule grounded = (base, description) -> new Statement() {
        @Override
        public void evaluate() throws Throwable {
            try {
                base.evaluate();
            } catch (Grounded e) {
                release(UP);
                release(LEFT);
                release(RIGHT);
                Object player = game("player");
                assertEquals(0, num(player, "airHeight"));
                assertTrue(num(player, "actionTimer") > 8192);
                // at rest it is the wreck's state, or a new race if the chaser was after it
                waitFor("the wreck", 8000, () -> state() == 44 || game("player") != player);
                if (state() == 44) {
                    leave();
                } else {
                    press(SOFT2);
                    backToLauncher();
                }
                base.evaluate();
            }
        }
    };

    /** Steers the player onto the line the target gives until the condition holds (60 s at most). */
    static void steerTo(IntSupplier target, Object player, Condition until) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !until.holds();) {
            if ((Boolean) get(player, "ghost") && num(player, "lap") > 0 && num(player, "tileIndex") < 2 && !(Boolean) game("raceOver")) {
                throw new Grounded();
            }
            int d = target.getAsInt() - num(player, "offset");
            release(LEFT);
            release(RIGHT);
            if (Math.abs(d) > 40) hold(d > 0 ? RIGHT : LEFT);
            Thread.sleep(40);
        }
        release(LEFT);
        release(RIGHT);
        assertTrue(until.holds());
    }

    /** Steers the player onto the unit's line until the condition holds. */
    static void steerInto(Object unit, Object player, Condition until) throws Exception {
        steerTo(() -> num(unit, "offset"), player, until);
    }

    /**
     * Drives the race out in the right lane, which meets no oncoming traffic, until the finish;
     * watch looks at each step.
     */
    static void finish(Object player, Condition watch) throws Exception {
        steerTo(() -> 650, player, () -> watch.holds() && (Boolean) game("raceOver"));
        assertEquals((Integer) game("lastLap") + 1, num(player, "lap"));
    }

    /** Once the race is over and its short lock has run out, a key goes back. */
    static void leave() throws Exception {
        waitFor("the lock", 2000, () -> (Integer) game("resultTimer") <= 0);
        press(SELECT);
        backToLauncher();
    }

    static void backToLauncher() throws Exception {
        waitFor("the launcher", 5000, () -> launcher() != null && (Integer) get(launcher(), "state") == 3);
        assertEquals(1, get(launcher(), "menuPage"));
        assertFalse((Boolean) game("running"));
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        toMenu("src/main/jad/SellaNia.jad");
    }

    @Test
    public void a_raceFromPage1ThroughItsEndAndBackThenANewOne() throws Exception {
        // (run again after the hazard, it starts from the launcher's countdown instead)
        if ((Integer) get(launcher(), "state") == 3) launch(); else startGame(1);
        waitFor("the mode list", 3000, () -> launcher() == null && state() == 0 && (Boolean) game("running"));
        press(UP);
        assertEquals(4, game("gameMode"));
        press(DOWN);
        Object player = race(0);
        // the fourth panel flies in from the top left corner and hovers
        Object panel = game("fourthPanel");
        assertTrue((Boolean) get(panel, "active"));
        waitFor("the panel drawn", 2000, () -> num(panel, "phase") == 0 && pixel(num(panel, "offset"), num(panel, "tileFrac") - 8) == 0x00F8F8);
        // the keys do nothing until the start's lock runs out
        assertTrue((Integer) game("lockTimer") > 4096);
        hold(RIGHT);
        Thread.sleep(400);
        assertEquals(0, num(player, "lateralSpeed"));
        release(RIGHT);
        waitFor("the start's lock to run out", 6000, () -> (Integer) game("lockTimer") <= 0);
        hold(RIGHT);
        waitFor("the player steering", 2000, () -> num(player, "lateralSpeed") > 0);
        release(RIGHT);
        // the three laps, and what the track's rules do where they pass them
        Object traffic = game("traffic");
        Object[] pickups = (Object[]) game("pickups");
        int[] buckets = (int[]) game("scoreBuckets");
        int[] seen = new int[8];
        boolean[] taken = new boolean[2];
        int[] bucket = { buckets[13] };
        finish(player, () -> {
            int tile = num(player, "tileIndex");
            // tile 36's segment type 208 has bits 6 and 7: from 7 tiles short of it the panel
            // moves aside into the corner, and it comes back past it
            if (tile >= 30 && tile <= 36 && num(panel, "phase") == 3 && num(panel, "offset") == -20) seen[0]++;
            if (seen[0] > 0 && tile > 37 && num(panel, "phase") == 0) seen[1]++;
            // and the car's two-frame sprite 8 starts again there, on no eighth tile
            if (tile == 36 && num(player, "slot") < 2) seen[2]++;
            // traffic 5 tiles short of tile 0's hazard leaves the road: it stops, away from its lane
            if ((Boolean) get(traffic, "active") && num(traffic, "phase") == 2 && num(traffic, "tileIndex") >= 43
                    && num(traffic, "targetSpeed") == 0 && Math.abs(num(traffic, "offset") - num(traffic, "itemKind")) > 300) seen[3]++;
            for (int i = 0; i < 2; i++) {
                Object p = pickups[i];
                boolean now = (Boolean) get(p, "active") && (Boolean) get(p, "attached");
                // a pickup taken: effect 4 pays eventCoins[8] into bucket 13, effect 3
                // eventCoins[11], effects 1 and 2 (the energy is full) and 0 nothing
                if (now && !taken[i]) {
                    int kind = num(p, "itemKind");
                    assertEquals(kind == 4 ? 10 : kind == 3 ? 30 : 0, buckets[13] - bucket[0]);
                    seen[4] |= 1 << kind;
                }
                taken[i] = now;
                // effect 4's kind is raised by pickupHeights: drawn above its foot
                if (!now && (Boolean) get(p, "active") && num(p, "itemKind") == 4 && num(p, "screenY") < num(p, "screenBaseY") && drawn(p, 0x00C800)) seen[5]++;
                // further down the road it is drawn at its size there, as its shadow is: narrower
                // than the 32 of scale 4096
                int x = num(p, "screenX"), y = num(p, "screenY") - 2;
                if (!now && (Boolean) get(p, "active") && num(p, "scale") < 3072 && x > 16 && x < 160 && drawn(p, 0x00C800)
                        && pixel(x - 12, y) != 0x00C800 && pixel(x + 12, y) != 0x00C800) seen[6]++;
                // item 6's kind 5 (lap 0) is drawn from sprites[15]
                if (!now && (Boolean) get(p, "active") && num(p, "lane") == 15 && drawn(p, 0x00C800)) seen[7]++;
            }
            bucket[0] = buckets[13];
            return true;
        });
        assertTrue(seen[0] > 0 && seen[1] > 0 && seen[2] > 0 && seen[3] > 0 && seen[5] > 0);
        assertEquals(0b11111, seen[4]);
        // the race's end sends the panel away
        waitFor("the panel gone", 3000, () -> !(Boolean) get(panel, "active"));
        waitFor("the race over", 5000, () -> state() == 2);
        leave();
        // a second launch runs a new race, which the player leaves
        launch();
        assertNotSame(player, race(0));
        press(SOFT2);
        backToLauncher();
        assertTrue(seen[7] > 0);
        assertTrue(seen[6] > 0);
    }

    @Test
    public void b_eachModeSetsUpItsRivalAndAWreckEndsTheRace() throws Exception {
        // modes 0 and 2 set up as mode 4 does
        for (int mode : new int[] { 1, 3, 4 }) {
            launch();
            Object player = race(mode);
            Object rival = game("rival");
            int[][] fuel = (int[][]) get(type("ASP3.Car"), "fuel");
            // the rival starts ahead in the last slot: mode 1 has one slot of 130 fuel, mode 3
            // gives slot 0 20 fuel
            assertTrue((Boolean) get(rival, "active"));
            assertEquals(mode == 1 ? 0 : 1, num(rival, "slot"));
            assertTrue((Integer) call(rival, "gapTo", player) > 4000);
            assertEquals(mode == 1 ? 130 : mode == 3 ? 20 : 18, fuel[0][0]);
            assertEquals(mode == 1 ? 1 : 2, game("slotCount"));
            waitFor("the rival drawn", 2000, () -> drawn(rival, 0xF80000));
            if (mode == 3) {
                press(SOFT2);
                backToLauncher();
                continue;
            }
            if (mode == 1) {
                // steered onto the line of the solid bar across the left edge of tile 27 (-1000,
                // 230 wide): it reaches 100 or more into the player on both sides, which it puts
                // back to the tile's start and wrecks
                steerTo(() -> -1000, player, () -> (Boolean) get(player, "ghost"));
                assertEquals(0, num(player, "lap"));
                assertEquals(27, num(player, "tileIndex"));
            } else {
                // held left, off the road to its margin (-1300), past tile 27's bar: the solid bar
                // on tile 32's shoulder (no break effect) reaches less than 100 into the player,
                // which it bounces back; tile 36's segment type 208 wrecks a player past the edge
                boolean[] bounced = new boolean[1];
                steerTo(() -> -2000, player, () -> {
                    bounced[0] |= num(player, "tileIndex") == 32 && (Boolean) get(player, "attached") && num(player, "offset") > -1300;
                    return (Boolean) get(player, "ghost");
                });
                assertTrue(bounced[0]);
                assertEquals(36, num(player, "tileIndex"));
                assertEquals(2, num(player, "edgeFlag"));
            }
            // a wreck that has come to rest is state 44, then any key goes back
            waitFor("the wreck", 8000, () -> state() == 44);
            waitFor("the result", 2000, () -> pixel(30, 42) == 0);
            leave();
        }
    }

    @Test
    public void c_pauseHoldsTheRaceUntilAKey() throws Exception {
        launch();
        Object player = race(0);
        call(midlet(), "pauseApp");
        Thread.sleep(200);
        int frac = num(player, "tileFrac");
        Thread.sleep(500);
        assertEquals(frac, num(player, "tileFrac"));
        press(SELECT);
        assertFalse((Boolean) game("paused"));
        waitFor("the race going on", 2000, () -> num(player, "tileFrac") != frac);
    }

    @Test
    public void d_keysAsCarReadsThem() throws Exception {
        // paused, so only these calls poll the keys: 1 in the press frame, positive while held,
        // negative in the release frame; a tap between frames still shows for a frame
        call(midlet(), "pauseApp");
        Thread.sleep(200);
        Class<?> screen = type("ASP3.GameScreen");
        byte[] keys = (byte[]) game("keyState");
        set(screen, "keysDown", 0);
        call(screen, "pollKeys");
        call(screen, "pollKeys");
        set(screen, "keysDown", 1 << 5);
        set(screen, "keysHit", 1 << 5);
        call(screen, "pollKeys");
        assertEquals(1, keys[5]);
        call(screen, "pollKeys");
        assertTrue(keys[5] > 1);
        set(screen, "keysDown", 0);
        call(screen, "pollKeys");
        assertTrue(keys[5] < 0);
        call(screen, "pollKeys");
        assertEquals(0, keys[5]);
        set(screen, "keysHit", 1 << 3);
        call(screen, "pollKeys");
        assertEquals(1, keys[3]);
        call(screen, "pollKeys");
        assertTrue(keys[3] < 0);
        press(SELECT);
    }

    @Test
    public void e_thePlayerSitsFullSizeOnTheRoad() throws Exception {
        // the camera is 640 behind, where Car's scale is 4096, and the player is under the horizon
        Object player = game("player");
        assertEquals(4096, num(player, "scale"));
        assertTrue(num(player, "screenY") > (Integer) game("horizonY"));
        int x = num(player, "screenX");
        assertTrue(x > 0 && x < 176);
        // its placeholder is an opaque white box
        waitFor("the car drawn", 1000, () -> pixel(num(player, "screenX"), num(player, "screenY") - 20) == WHITE);
        press(SOFT2);
        backToLauncher();
    }

    @Test
    public void g_highSpeedBringsTheChaserWhoCatchesASlowPlayer() throws Exception {
        launch();
        Object player = race(0);
        Object chaser = chase();
        // 1500 behind, with fuel row 7 (50 at chaserFuelFactor 128), and no traffic meanwhile
        int gap = (Integer) call(chaser, "gapTo", player);
        assertTrue(gap < 0 && gap > -1600);
        assertEquals(50, ((int[][]) get(type("ASP3.Car"), "fuel"))[7][0]);
        assertFalse((Boolean) game("trafficOn"));
        waitFor("the chaser drawn", 5000, () -> drawn(chaser, 0x0000F8));
        // braking: caught, the race starts again (its units made anew, the chaser last)
        hold(DOWN);
        waitFor("the restart", 10000, () -> game("player") != player && game("chaser") != chaser);
        release(DOWN);
        assertFalse((Boolean) get(game("chaser"), "active"));
        press(SOFT2);
        backToLauncher();
    }

    @Test
    public void h_theChaseSetsARoadblockAheadThatWrecksAPlayerBelowStage3() throws Exception {
        launch();
        Object player = race(0);
        chase();
        Object block = game("roadblock");
        assertTrue((Boolean) get(block, "active"));
        assertTrue((Integer) call(block, "gapTo", player) > 19 * 1024);
        int x = num(block, "offset");
        assertTrue(x == -750 || x == 750 || x == -250);
        // steered into it at stage 2 or below, from no further out than 600 (well inside the edge
        // that wrecks on tile 36, which it may stand just past); it shows when near
        boolean[] seen = new boolean[1];
        steerTo(() -> Math.max(-600, Math.min(600, x)), player, () -> {
            seen[0] |= drawn(block, 0xF8A000);
            return (Integer) get(block, "phase") != 0 || !(Boolean) get(block, "active");
        });
        assertTrue(seen[0]);
        assertTrue(num(player, "stage") < 3);
        assertEquals(1, get(block, "phase"));
        assertTrue((Boolean) get(player, "ghost"));
        waitFor("the restart", 10000, () -> game("player") != player);
        press(SOFT2);
        backToLauncher();
    }

    @Test
    public void i_modes2And3EndWhenTheirLastRivalIsWrecked() throws Exception {
        for (int mode = 2; mode < 4; mode++) {
            launch();
            Object player = race(mode);
            Object rival = game("rival");
            int[][] fuel = (int[][]) get(type("ASP3.Car"), "fuel");
            waitFor("the start's lock to run out", 6000, () -> (Integer) game("lockTimer") <= 0);
            hold(UP);
            if (mode == 3) {
                // the pickup of effect 1 on tile 22 gives back 1024 of the energy the boost has
                // spent, shown as effect 16; the energy before the pickup of effect 2 is taken and
                // as it is taken
                Object[] pickups = (Object[]) game("pickups");
                int[] energy = { 0, 0 };
                boolean[] added = new boolean[1];
                Condition taking = () -> {
                    for (Object p : pickups) {
                        boolean taken = (Boolean) get(p, "active") && (Boolean) get(p, "attached");
                        if (taken && num(p, "itemKind") == 1) {
                            int[] ids = (int[]) game("effectIds");
                            int[] timers = (int[]) game("effectTimers");
                            for (int i = 0; i < 4; i++) added[0] |= ids[i] == 16 && timers[i] > 0;
                        }
                        if (taken && num(p, "itemKind") == 2) {
                            energy[1] = (Integer) game("energy");
                            return true;
                        }
                    }
                    if (energy[1] == 0) energy[0] = (Integer) game("energy");
                    return true;
                };
                // passed on the far side, it drops back to slot 0 (20 fuel), 9216 ahead of the
                // player's last frame
                steerTo(() -> 780, player, () -> taking.holds() && num(rival, "slot") == 0);
                assertEquals(20, fuel[0][0]);
                assertTrue((Integer) call(rival, "gapTo", player) > 4096);
                // then back to 650, in reach of tile 30's pickup of effect 2, which fills the
                // energy that the boost has spent, and well inside the edge that wrecks on tile 36
                steerTo(() -> 650, player, () -> taking.holds() && (num(player, "tileIndex") > 36 || num(player, "lap") > 0));
                assertTrue(added[0]);
                assertTrue(energy[0] < 4096);
                assertEquals(4096, energy[1]);
            }
            // bumped at boost (9 fuel a bump) until it is wrecked; in mode 2 that is both rivals,
            // the first dropping its slot and coming back ahead in slot 0
            steerInto(rival, player, () -> (Boolean) game("raceOver"));
            release(UP);
            assertTrue(num(player, "lap") <= (Integer) game("lastLap"));
            assertEquals(mode == 2 ? 0 : 2, game("slotCount"));
            assertEquals(0, fuel[0][0]);
            assertTrue((Boolean) get(rival, "ghost") || !(Boolean) get(rival, "active"));
            waitFor("the race over", 5000, () -> state() == 2);
            if (mode == 2) leave();
        }
    }

    @Test
    public void j_theResultShowsEachBucketThatScoredAndTheCoins() throws Exception {
        // the mode 3 race just over: a row for each bucket that scored, then the coins
        int[] buckets = (int[]) game("scoreBuckets");
        int scored = 0;
        for (int b : buckets) {
            if (b != 0) scored++;
        }
        assertTrue(scored >= 2);
        int rows = scored;
        waitFor("the result", 3000, () -> {
            for (int row = 0; row < 14; row++) {
                int y = 50 + row * 8;
                if (shows(WHITE, 30, y - 7, 60, y - 1) != row < rows) return false;
            }
            return pixel(30, 42) == 0 && shows(WHITE, 100, 167, 136, 173);
        });
        leave();
    }

    @Test
    public void k_aRivalPassedInSlot0KeepsUpWithThePlayer() throws Exception {
        for (int mode : new int[] { 0, 3 }) {
            launch();
            Object player = race(mode);
            Object rival = game("rival");
            waitFor("the start's lock to run out", 6000, () -> (Integer) game("lockTimer") <= 0);
            hold(UP);
            // passed on the far side, it drops back to slot 0, 9216 ahead, and is passed again
            steerTo(() -> 780, player, () -> num(rival, "slot") == 0 && gap(rival, player) < 0);
            if (mode == 0) {
                // more than 1500 behind, it takes the player's speed, not slot 0's cruise (189155)
                steerTo(() -> 780, player, () -> !(Boolean) game("raceOver") && num(rival, "slot") == 0
                        && gap(rival, player) < -1600 && num(rival, "targetSpeed") > 250000);
                release(UP);
                press(SOFT2);
                backToLauncher();
                continue;
            }
            // in mode 3 it rides where the player was a frame before, to the end: never a tile
            // behind, nor a lap ahead (two looks in a row, as the fields are read while it moves)
            int[] rode = { 0, 0, 0 };
            steerTo(() -> 780, player, () -> {
                if (num(rival, "slot") == 0 && (Boolean) get(rival, "active") && !(Boolean) get(rival, "attached")) {
                    boolean off = Math.abs(gap(rival, player)) >= 1024;
                    rode[off ? 1 : 0] += off ? rode[2] : 1;
                    rode[2] = off ? 1 : 0;
                }
                return (Boolean) game("raceOver");
            });
            release(UP);
            assertTrue(rode[0] > 50);
            assertEquals(0, rode[1]);
            waitFor("the race over", 5000, () -> state() == 2);
            leave();
        }
    }

    @Test
    public void l_aSheetFlipsAFrameItDrawsFromItsPixelsAndCutsWideFrames() throws Exception {
        Class<?> sheet = type("ASP3.SpriteSheet");
        // three rows of two, drawn upside down: the bottom row on top
        Image image = Image.createImage(2, 3);
        int[] rows = new int[16];
        for (int i = 0; i < 6; i++) rows[i] = 0xFF000000 | 0x50 << (i / 2 * 8);
        call(sheet, "drawTransformed", image.getGraphics(), rows, 0, 0, 2, 3, 2, false);
        int[] shown = new int[6];
        image.getRGB(shown, 0, 2, 0, 0, 2, 3);
        for (int i = 0; i < 6; i++) assertEquals(0x50 << ((5 - i) / 2 * 8), shown[i] & 0xFFFFFF);
        // frames cut from an image: one 200 wide, one with no size of its own (width 0xFF)
        java.lang.reflect.Constructor<?> made = sheet.getDeclaredConstructor();
        made.setAccessible(true);
        Object frames = made.newInstance();
        byte[] bytes = { 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, (byte) 200, 1, 0, 0, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        call(frames, "load", bytes, 0, 0, -1);
        call(frames, "buildImages", Image.createImage(200, 1));
        Image[] images = ((Image[][]) get(frames, "images"))[0];
        assertEquals(200, images[0].getWidth());
        assertNull(images[1]);
    }
}
