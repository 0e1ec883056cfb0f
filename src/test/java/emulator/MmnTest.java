package emulator;

import static emulator.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The village game from the launcher's page 4 to a new game, its screens, a saved game and the way
 * back, on one running game: each job, then the rules it rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MmnTest {

    static Class<?> canvas() throws Exception {
        return type("MMN.GameCanvas2");
    }

    static Class<?> villager() throws Exception {
        return type("MMN.Villager");
    }

    static int screen() throws Exception {
        return (Integer) get(canvas(), "screenId");
    }

    static int stage() throws Exception {
        return (Byte) get(canvas(), "stage");
    }

    static void waitScreen(int screen, int stage) throws Exception {
        waitFor("screen " + screen + "/" + stage, 5000, () -> screen() == screen && (stage < 0 || stage() == stage));
        // The screen's first frame sets it up.
        Thread.sleep(200);
    }

    static Object player() throws Exception {
        return ((Object[]) get(canvas(), "cells"))[0];
    }

    static int[] stats() throws Exception {
        return (int[]) get(player(), "stats");
    }

    static int row() throws Exception {
        return ((int[]) get(canvas(), "menuState"))[0];
    }

    /** Moves a menu's highlight to the row and chooses it. */
    static void choose(int row) throws Exception {
        while (row() != row) press(DOWN);
        press(SELECT);
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        toMenu("src/main/jad/SellaNia.jad");
        startGame(4);
    }

    @Test
    public void a_loadingRunsToTheSoundQuestion() throws Exception {
        assertEquals("MMN.GameCanvas2", current().getClass().getName());
        assertNull(launcher());
        waitScreen(6, -1);
        assertNotNull(get(get(canvas(), "font"), "charMap"));
        assertEquals(45, get(villager(), "statCount"));
        assertEquals(2, ((Object[]) get(canvas(), "frameGroups")).length);
        assertNotNull(get(type("MMN.SoundPlayer"), "random"));
        assertEquals("835", call(type("MMN.SoundPlayer"), "getString", 835));
    }

    @Test
    public void b_optionsMenuWithTheDemoLocks() throws Exception {
        press(SELECT);
        waitScreen(5, 32);
        assertEquals(Boolean.TRUE, get(type("MMN.SoundPlayer"), "enabled"));
        // Without a saved game, continue stays on the title, marked BLOQUE.
        choose(1);
        assertEquals(1, get(canvas(), "selectedRow"));
        assertEquals(5, screen());
        choose(2);
        waitScreen(19, -1);
        press(SELECT);
        assertEquals(Boolean.FALSE, get(type("MMN.SoundPlayer"), "enabled"));
        // The automatic save and the difficulty are locked in the demo.
        choose(1);
        assertEquals(1, get(canvas(), "selectedRow"));
        choose(2);
        assertEquals(2, get(canvas(), "selectedRow"));
        assertEquals((byte) 0, get(canvas(), "menuMode"));
        assertEquals((byte) 2, get(canvas(), "difficulty"));
        choose(3);
        waitScreen(5, 32);
    }

    @Test
    public void c_newGameGoesThroughCharacterCreationIntoTheVillage() throws Exception {
        choose(0);
        waitScreen(17, -1);
        assertEquals(50, stats()[35]);
        press(RIGHT);
        assertEquals(1, stats()[0]);
        assertTrue(stats()[1] >= 417 && stats()[1] < 429);
        assertSame(((Object[]) get(canvas(), "fonts"))[1], get(((Object[]) get(canvas(), "sprites"))[0], "sheet"));
        for (int i = 0; i < 4; i++) press(SELECT);
        assertEquals(4, get(canvas(), "cursor"));
        press(RIGHT);
        assertEquals(1, stats()[7]);
        press(SELECT);
        press(SELECT);
        press(SELECT);
        assertEquals(63, get(canvas(), "cursor"));
        press(SELECT);
        waitScreen(7, -1);
        for (int i = 0; i < 4; i++) press(SELECT);
        waitScreen(8, 0);
        // What is worn at the start is owned, with its colour.
        assertEquals(1, call(villager(), "getTileData", stats()[6], -1));
        assertEquals(0, get(canvas(), "currentLevel"));
    }

    @Test
    public void d_statusMapAndShopScreensOpenAndWork() throws Exception {
        press(SOFT1);
        waitScreen(8, 21);
        choose(0);
        waitScreen(16, 26);
        press(RIGHT);
        waitScreen(16, 27);
        press(SOFT2);
        waitScreen(8, 0);

        // The map: a journey from place 0 to place 1 costs 60.
        ((byte[]) get(villager(), "eventFlags"))[24] = 1;
        stats()[35] = 100;
        press(SOFT1);
        waitScreen(8, 21);
        choose(1);
        waitScreen(15, 0);
        press(RIGHT);
        assertEquals(1, get(canvas(), "cursor"));
        press(SELECT);
        waitScreen(15, 77);
        press(SELECT);
        waitScreen(8, -1);
        waitFor("the new level", 3000, () -> stage() == 0 && (Integer) get(canvas(), "currentLevel") == 24);
        assertEquals(40, stats()[35]);

        // A shop the village opens: the second top, in the third colour, costs 35 for this body.
        set(villager(), "pendingMode", (byte) 40);
        set(villager(), "pendingScreen", 18);
        waitScreen(18, 40);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        waitScreen(18, 42);
        press(RIGHT);
        press(SELECT);
        waitScreen(18, 40);
        assertEquals(5, stats()[35]);
        assertEquals(1, stats()[6]);
        assertEquals(2, stats()[7]);
        assertEquals(2, call(villager(), "getTileData", 1, -1));
        press(SOFT2);
        waitScreen(8, 0);

        // The wardrobe lists the owned tops and puts one on.
        press(SOFT1);
        waitScreen(8, 21);
        choose(2);
        waitScreen(18, 59);
        assertEquals(2, get(canvas(), "maxIndex"));
        press(DOWN);
        press(SELECT);
        assertEquals(0, stats()[6]);
        assertEquals(1, stats()[7]);
        press(SOFT2);
        waitScreen(8, 0);
    }

    @Test
    public void e_aSavedGameLoadsBack() throws Exception {
        press(SOFT1);
        waitScreen(8, 21);
        choose(3);
        assertEquals(50, ((int[]) get(canvas(), "menuState"))[3]);
        int name = stats()[1];
        int money = stats()[35];
        stats()[35] = money + 7;
        choose(5);
        press(LEFT);
        press(SELECT);
        waitScreen(5, 32);
        choose(1);
        waitScreen(8, -1);
        assertEquals(money, stats()[35]);
        assertEquals(name, stats()[1]);
        assertEquals(24, get(canvas(), "currentLevel"));
        assertEquals(2, call(villager(), "getTileData", 1, -1));
        waitScreen(8, 0);
    }

    @Test
    public void f_theDemoEndsAfter90sInTheVillage() throws Exception {
        set(canvas(), "elapsedMillis", 89500L);
        waitScreen(8, 82);
        // Back to the game for the last job.
        set(canvas(), "elapsedMillis", 0L);
        set(canvas(), "nextScreen", (byte) 0);
        waitScreen(8, 0);
    }

    @Test
    public void g_exitHandsBackToTheLauncher() throws Exception {
        press(SOFT1);
        waitScreen(8, 21);
        choose(5);
        press(LEFT);
        press(SELECT);
        waitScreen(5, 32);
        choose(4);
        waitState(3, 5000);
        assertEquals(-1, screen());
    }
}
