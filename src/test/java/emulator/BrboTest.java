package emulator;

import static emulator.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The brain-training game from the launcher's page 2, its jobs in the order a player meets them
 * on one running program, then the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrboTest {

    static Class<?> canvas;
    static Class<?> actions;

    @BeforeClass
    public static void launch() throws Exception {
        toMenu("src/main/jad/SellaNia.jad");
        startGame(2);
        canvas = type("BRBO.BrainCanvas");
        actions = type("BRBO.LevelActions");
    }

    /** The state the game runs. */
    static int state() {
        Object queue = get(canvas, "queue");
        return queue == null ? -1 : ((int[]) queue)[(Integer) get(canvas, "queueHead")];
    }

    static void waitGame(int state, long ms) throws Exception {
        waitFor("game state " + state, ms, () -> state() == state);
    }

    static void waitView(int view) throws Exception {
        waitFor("view " + view, 3000, () -> (Integer) get(actions, "currentView") == view);
    }

    static byte[] save() {
        return (byte[]) get(canvas, "saveData");
    }

    static Object run(String method, Object... args) {
        return call(canvas, method, args);
    }

    /** Moves the main menu's cursor to a row and picks it. */
    static void pick(int row) throws Exception {
        for (int i = 0; i < 10 && (Integer) get(canvas, "cursor") > row; i++) press(UP);
        for (int i = 0; i < 10 && (Integer) get(canvas, "cursor") < row; i++) press(DOWN);
        assertEquals(row, get(canvas, "cursor"));
        press(SELECT);
    }

    @Test
    public void a_splashLoadingNoticeThenTheFirstRunProfileIsSaved() throws Exception {
        waitFor("the game's screen", 10000, () -> current().getClass().getName().equals("BRBO.BrainCanvas"));
        assertNull(launcher());
        waitGame(3, 5000);
        waitGame(50, 15000);
        waitGame(4, 10000);
        // the launcher was answered with sound off
        assertEquals(false, get(canvas, "soundOn"));
        press(SELECT);
        waitGame(30, 5000);
        waitView(1);
        // name "AB": a letter, the next column, a letter, confirm
        press(SELECT);
        press(RIGHT);
        press(SELECT);
        press(SOFT1);
        waitView(3);
        press(DOWN);
        press(SOFT1);
        waitView(5);
        // month, day, year: 02 29 2000 stays; 2000 is a leap year
        for (int key : new int[] {48, 50, 50, 57, 50, 48, 48, 48}) press(key);
        press(SOFT1);
        waitGame(5, 5000);
        RecordStore store = RecordStore.openRecordStore("/brain.sav", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(488, record.length);
        assertEquals("[33, 34, 0, 0, 0, 0, 1, -48, 7, 29, 2]", Arrays.toString(Arrays.copyOfRange(record, 7, 18)));
        // the greeting once, then the menu
        waitView(8);
        press(SELECT);
        waitView(1);
    }

    @Test
    public void b_menuRowsSettingsAboutDescriptionsAndLockedRows() throws Exception {
        pick(4);
        waitGame(11, 3000);
        waitView(1);
        boolean sound = (Boolean) get(canvas, "soundOn");
        press(SELECT);
        assertEquals(!sound, get(canvas, "soundOn"));
        press(SELECT);
        assertEquals(sound, get(canvas, "soundOn"));
        press(SOFT2);
        waitGame(5, 3000);

        pick(5);
        waitGame(10, 3000);
        assertEquals("144 1.0.0|", ((String[]) get(canvas, "menuText"))[0]);
        press(SOFT2);
        waitGame(5, 3000);

        pick(6);
        waitGame(9, 3000);
        press(RIGHT);
        assertEquals(1, ((int[]) get(actions, "menuState"))[0]);
        press(SOFT2);
        waitGame(5, 3000);

        waitView(1);
        for (int row = 1; row <= 3; row++) {
            pick(row);
            assertEquals(row, get(actions, "selectedItem"));
        }
    }

    @Test
    public void c_dailyTestPlaysTheFourWorldsThroughTheHandlersThenTheResults() throws Exception {
        // tips off
        save()[443] = 1;
        pick(0);
        for (int world = 0; world < 4; world++) {
            final int w = world;
            waitFor("world " + w, 8000, () -> state() >= 14 && state() <= 25 && (Integer) get(canvas, "worldIndex") == w);
            assertEquals(14 + w * 3 + (Integer) get(canvas, "lastMode"), state());
            waitFor("the countdown", 3000, () -> (Boolean) get(canvas, "timerFrozen"));
            waitFor("the timer", 8000, () -> !(Boolean) get(canvas, "timerFrozen"));
            // the round's last second
            set(canvas, "phaseElapsed", 59500);
            for (int i = 0; i < 20 && state() >= 14; i++) {
                Thread.sleep(500);
                press(SELECT);
            }
            assertTrue(state() < 14);
        }
        waitGame(13, 8000);
        // the first history record
        waitFor("the record", 3000, () -> save()[436] == 1);
        assertTrue((Integer) get(canvas, "elapsedMs") < 60000);
    }

    @Test
    public void d_exitAsksThenReturnsToTheLauncher() throws Exception {
        // the results, their chart, then the menu
        for (int i = 0; i < 30 && (state() != 5 || (Integer) get(actions, "currentView") != 1); i++) {
            press(SOFT1);
            Thread.sleep(300);
        }
        waitView(1);
        pick(7);
        waitGame(27, 3000);
        press(SOFT2);
        waitGame(5, 3000);
        pick(7);
        waitGame(27, 3000);
        press(SOFT1);
        waitState(3, 10000);
    }

    @Test
    public void e_theNextLaunchReadsTheProfileBack() throws Exception {
        Arrays.fill(save(), (byte) 0);
        call(midlet(), "showBrbo");
        waitGame(4, 30000);
        press(SELECT);
        waitGame(5, 5000);
        // the profile is set, so the menu shows without the profile screen
        waitView(1);
        assertEquals(-1, run("nextQueued"));
        assertEquals("AB", run("readName", 7));
        assertEquals("[29, 2]", Arrays.toString(Arrays.copyOfRange(save(), 16, 18)));
    }

    // The rules below run while another screen hides the game, so its loop leaves the data alone.

    static String date(int... digits) {
        int[] vars = new int[13];
        System.arraycopy(digits, 0, vars, 3, 8);
        set(canvas, "vars", vars);
        run("clampDate", digits[8]);
        return Arrays.toString(Arrays.copyOfRange(vars, 3, 11));
    }

    @Test
    public void f_saveLayout() throws Exception {
        interrupt(() -> {
            run("writeName", 7, "ABCDEFG");
            assertEquals("ABCDEF", run("readName", 7));
            run("setShort", 14, 2001);
            assertEquals("[-47, 7]", Arrays.toString(Arrays.copyOfRange(save(), 14, 16)));
            run("setByte", 20, 3);
            run("setByte", 436, 2);
            // a partial reset keeps bytes 0..20; the mode bits start with each world's first mode
            run("resetSave", false);
            assertEquals("ABCDEF", run("readName", 7));
            assertEquals((byte) 3, run("readByte", 20));
            assertEquals((byte) 0, run("readByte", 436));
            assertEquals((short) 585, run("readShortLE", 441));
            // a full one also clears the profile: no name, choice 2, 1 Jan 1900
            run("resetSave", true);
            assertEquals("", run("readName", 7));
            assertEquals("[2, 108, 7, 1, 1]", Arrays.toString(Arrays.copyOfRange(save(), 13, 18)));
        });
    }

    @Test
    public void g_dateChecks() throws Exception {
        interrupt(() -> {
            // month MM, day DD, year YYYY, then the digit edited
            assertEquals("[1, 2, 0, 5, 2, 0, 0, 0]", date(1, 3, 0, 5, 2, 0, 0, 0, 1));
            assertEquals("[0, 1, 0, 5, 2, 0, 0, 0]", date(0, 0, 0, 5, 2, 0, 0, 0, 1));
            assertEquals("[0, 2, 2, 9, 2, 0, 0, 0]", date(0, 2, 3, 0, 2, 0, 0, 0, 3));
            assertEquals("[0, 2, 2, 8, 1, 9, 0, 1]", date(0, 2, 3, 0, 1, 9, 0, 1, 3));
            assertEquals("[0, 4, 3, 0, 2, 0, 0, 1]", date(0, 4, 3, 1, 2, 0, 0, 1, 3));
            assertEquals("[0, 4, 0, 1, 2, 0, 0, 1]", date(0, 4, 0, 0, 2, 0, 0, 1, 3));
            assertEquals("[0, 2, 2, 8, 2, 0, 1, 9]", date(0, 2, 2, 9, 2, 0, 1, 9, 7));
            assertEquals("[0, 1, 0, 1, 2, 0, 2, 0]", date(0, 1, 0, 1, 2, 0, 3, 1, 7));
            assertEquals("[0, 1, 0, 1, 1, 9, 0, 1]", date(0, 1, 0, 1, 1, 8, 0, 0, 4));
            // the greeting on the stored birthday: day at 16, month (from 1) at 17, name at 7
            run("writeName", 7, "AB");
            run("setByte", 16, 29);
            run("setByte", 17, 2);
            set(canvas, "dayOfMonth", 29);
            set(canvas, "month", 1);
            set(canvas, "random", new java.util.Random(5));
            assertEquals("220AB222", run("pickGreeting"));
        });
    }

    @Test
    public void h_gradesAndAwards() throws Exception {
        interrupt(() -> {
            int[] points = {1000, 999, 800, 600, 400, 200, 199, 0};
            int[] grades = {0, 1, 1, 2, 3, 4, 5, 5};
            for (int i = 0; i < points.length; i++) assertEquals(grades[i], run("gradeFor", points[i]));
            // the daily test counts a play for each world; the 5th and 10th unlock its next modes
            set(canvas, "gameMode", 0);
            run("resetSave", true);
            for (int world = 0; world < 4; world++) save()[444 + world] = (byte) (world == 3 ? 15 : 4);
            assertEquals(true, run("updateAwards"));
            assertEquals("[5, 5, 5, 15]", Arrays.toString(Arrays.copyOfRange(save(), 444, 448)));
            assertEquals((short) (585 | 2 | 16 | 128), run("readShortLE", 441));
            for (int world = 0; world < 3; world++) save()[444 + world] = (byte) 9;
            assertEquals(true, run("updateAwards"));
            assertEquals((short) (585 | 2 | 16 | 128 | 4 | 32 | 256), run("readShortLE", 441));
            assertEquals(false, run("updateAwards"));
        });
    }

    /** The colours of a drawn image's pixels, row by row: r red, b blue, w the white ground. */
    static String pixels(javax.microedition.lcdui.Image image) {
        int[] rgb = new int[9];
        image.getRGB(rgb, 0, 3, 0, 0, 3, 3);
        StringBuilder text = new StringBuilder();
        for (int c : rgb) text.append((c & 0xFFFFFF) == 0xFF0000 ? 'r' : (c & 0xFFFFFF) == 0xFF ? 'b' : 'w');
        return text.toString();
    }

    @Test
    public void i_spriteRunsOf16ColoursAndTurnedModules() throws Exception {
        // one 3x1 module in runs (0x64F0) over 16 colours, 1 red and 2 blue: 0x11 is red twice
        java.nio.ByteBuffer data = java.nio.ByteBuffer.allocate(120).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        data.putShort((short) 0x03DF).putInt(0x1000).putShort((short) 1).put((byte) 3).put((byte) 1);
        data.putShort((short) 1).putInt(0).putShort((short) 1).putInt(1).putInt(0);
        data.putShort((short) 0x8888).put((byte) 1).put((byte) 16);
        for (int i = 0; i < 16; i++) data.putInt(i == 1 ? 0xFFFF0000 : i == 2 ? 0xFF0000FF : 0xFF000000);
        data.putShort((short) 0x64F0).putShort((short) 3).put(new byte[] {0x11, 2, 3});
        java.lang.reflect.Constructor<?> make = type("BRBO.Sprite").getDeclaredConstructor(byte[].class, int.class);
        make.setAccessible(true);
        Object sprite = make.newInstance(data.array(), 0);
        call(sprite, "setCaching", 0, true);
        interrupt(() -> {
            String[] drawn = new String[3];
            int[] flags = {0, 5, 6};
            for (int i = 0; i < 3; i++) {
                javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(3, 3);
                call(sprite, "drawCachedModule", image.getGraphics(), 0, 0, 0, flags[i]);
                drawn[i] = pixels(image);
            }
            assertEquals("rrbwwwwww", drawn[0]);
            // flipped, then turned a quarter: flipped left to right it reads down reversed, top to bottom as it is
            assertEquals("bwwrwwrww", drawn[1]);
            assertEquals("rwwrwwbww", drawn[2]);
        });
    }
}
