package emulator;

import static emulator.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The racing game on one running launcher: a race from page 1 to its end and back, each mode's
 * set-up, pause and resume, then the rules the race rests on.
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
        call(midlet(), "showOptions");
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

    /** Once the race is over and its short lock has run out, a key goes back. */
    static void leave() throws Exception {
        waitFor("the lock", 2000, () -> (Integer) game("introTimer") <= 0);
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
        startGame(1);
        waitFor("the mode list", 3000, () -> launcher() == null && state() == 0 && (Boolean) game("running"));
        press(UP);
        assertEquals(4, game("gameMode"));
        press(DOWN);
        Object player = race(0);
        // onto the last lap's last tiles
        set(player, "lap", game("levelThreshold"));
        set(player, "tileIndex", (Integer) game("laneCount") - 3);
        waitFor("the finish", 5000, () -> (Boolean) game("ready"));
        waitFor("the race over", 5000, () -> state() == 2);
        leave();
        // a second launch runs a new race, which the player leaves
        launch();
        assertNotSame(player, race(0));
        press(SOFT2);
        backToLauncher();
    }

    @Test
    public void b_eachModeSetsUpItsRivalAndAWreckEndsTheRace() throws Exception {
        for (int mode = 0; mode < 5; mode++) {
            launch();
            Object player = race(mode);
            Object rival = game("bossAlarm");
            int[][] fuel = (int[][]) get(type("ASP3.Car"), "fuel");
            // the rival starts ahead in the last slot: mode 1 has one slot of 130 fuel, mode 3
            // gives slot 0 20 fuel
            assertTrue((Boolean) get(rival, "active"));
            assertEquals(mode == 1 ? 0 : 4, num(rival, "slot"));
            assertTrue((Integer) call(rival, "gapTo", player) > 4000);
            assertEquals(mode == 1 ? 130 : mode == 3 ? 20 : 30, fuel[0][0]);
            assertEquals(mode == 1 ? 1 : 5, game("cellCount"));
            if (mode < 4) {
                press(SOFT2);
                backToLauncher();
            } else {
                // a wreck that has come to rest: state 44, then any key goes back
                set(player, "attached", true);
                set(player, "ghost", true);
                waitFor("the wreck", 5000, () -> state() == 44);
                leave();
            }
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
    }
}
