package emulator;

import static emulator.Phone.*;
import static org.junit.Assert.*;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The brain-training game's twelve mini-games, each queued as the daily test queues it (state 14 +
 * world * 3 + mode) on one started game: tips, countdown, a wrong and a right answer, then the
 * timer runs out and the result is kept. The right answer is worked out from what the question
 * shows, the values its drawing reads. The launcher is answered with sound on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrboGamesTest {
    static Class<?> canvas;
    static Class<?> games;
    /** The screen the games return to. */
    static int home;

    @BeforeClass
    public static void startBrbo() throws Exception {
        start("src/main/jad/SellaNia.jad");
        waitState(0, 15000);
        press(SOFT1);
        waitState(9, 5000);
        press(SELECT);
        waitState(2, 2000);
        startGame(2);
        canvas = type("BRBO.BrainCanvas");
        games = type("BRBO.ScreenActions");
        waitFor("the title", 20000, () -> get(canvas, "levelData") != null && (state() == 4 || state() == 5));
        home = state();
    }

    static int state() {
        int[] queue = (int[]) get(canvas, "queue");
        return queue == null ? -1 : queue[(Integer) get(canvas, "queueHead")];
    }

    static int num(String name) {
        return ((Number) get(canvas, name)).intValue();
    }

    /** A method of the game, through a method handle: Method.invoke fails under the MIDlet's class loader after some calls. */
    static Object invoke(Class<?> owner, String name, Object... args) {
        try {
            for (Method m : owner.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                }
            }
        } catch (Throwable e) {
            throw new IllegalStateException(name, e);
        }
        throw new IllegalStateException("no method " + name);
    }

    static void invoke(String name, Object... args) {
        invoke(canvas, name, args);
    }

    /** The value of a sum as the game writes it, "a + b", "a - b" or "a x b". */
    static int sum(int base) {
        String[] text = ((String) invoke(games, "sumText", base)).split(" ");
        int a = Integer.parseInt(text[0]), b = Integer.parseInt(text[2]);
        return text[1].equals("+") ? a + b : text[1].equals("-") ? a - b : a * b;
    }

    /** The tiles of an order row as drawn from left to right (12 is a gap), turned by shift columns. */
    static String row(int[] tiles, int base, int shift) {
        int[] columns = new int[8];
        for (int slot = 0; slot < 8; slot++) columns[7 - (slot - shift + 8) % 8] = tiles[base + slot];
        return java.util.Arrays.toString(columns);
    }

    /** The only index from 0 below count that holds, or a failure. */
    static int only(int count, java.util.function.IntPredicate holds) {
        int found = -1;
        for (int i = 0; i < count; i++) {
            if (holds.test(i)) {
                assertEquals("a second right choice", -1, found);
                found = i;
            }
        }
        assertTrue("no right choice", found >= 0);
        return found;
    }

    /**
     * The right answer to the question on screen, worked out as a player would from what it shows
     * (the values its drawing reads), not from the game's own answer.
     */
    static int expected(int state) {
        final int[] v = (int[]) get(canvas, "vars");
        final int[] grid = (int[]) get(canvas, "rawInts");
        switch (state) {
        case 14: {
            // The pan that sits high on each balance shows lighter kinds; the heaviest is on none.
            final boolean[] lighter = new boolean[8];
            for (int b = 0; b < v[10] - 1; b++) {
                for (int i = 0; i < v[40 + b]; i++) lighter[(v[30 + b] >> 6 - 3 * i & 7) - 1] = true;
            }
            return only(v[10], k -> !lighter[k]);
        }
        case 15:
            // The choice with the picture's frame and palette.
            return only(3, i -> v[2 + i] == v[5] && v[6 + i] == v[9]);
        case 16:
            // A stamp prints its mirror image: the print drawn flipped left to right only.
            return only(v[10], i -> v[2 + i] == 1);
        case 17:
            return sum(2);
        case 18:
            return sum(6) > sum(2) ? 1 : 0;
        case 19: {
            // The time whose hour and minute the hands show.
            final int[] times = (int[]) get(games, "clockChoices");
            return only(3, i -> times[2 * i] == v[1] && times[2 * i + 1] == v[2]);
        }
        case 20: {
            // The arrows as the menus draw them: frame 0 up, 1 down, 2 right, 3 left.
            int cell = v[2];
            for (int s = 0; s < v[3]; s++) {
                int row = cell / v[4] + (v[10 + s] == 0 ? -1 : v[10 + s] == 1 ? 1 : 0);
                int column = cell % v[4] + (v[10 + s] == 2 ? 1 : v[10 + s] == 3 ? -1 : 0);
                assertTrue("a step off the grid", row >= 0 && row < v[4] && column >= 0 && column < v[4]);
                cell = row * v[4] + column;
            }
            return cell;
        }
        case 21: {
            // The ball follows its cup through the swaps.
            int place = v[2];
            for (int s = 0; s < v[3]; s++) {
                place = place == v[10 + 2 * s] ? v[11 + 2 * s] : place == v[11 + 2 * s] ? v[10 + 2 * s] : place;
            }
            return place;
        }
        case 22: {
            // The row in the same order as the one shown, wherever along the row it starts.
            final String shown = row(grid, 0, 0);
            return only(3, r -> {
                for (int turn = 0; turn < 8; turn++) {
                    if (row(grid, v[40 + r], turn).equals(shown)) return true;
                }
                return false;
            });
        }
        case 23:
            // Sign 0 asks for the least number, 1 for the greatest.
            return only(v[10], i -> {
                for (int j = 0; j < v[10]; j++) {
                    if (v[1] == 0 ? v[12 + j] < v[12 + i] : v[12 + j] > v[12 + i]) return false;
                }
                return true;
            });
        case 24:
            // The tile of the right grid that differs from the left one.
            return only(v[102] * v[102], c -> grid[c] != grid[16 + c]);
        default: {
            // The grid that is the top one seen in a mirror: columns reversed, and the shapes
            // that point left and right (1 and 2, 3 and 4) turned round.
            final int[] turned = {0, 2, 1, 4, 3, 5};
            final int side = v[102];
            return only(2, i -> {
                for (int c = 0; c < side * side; c++) {
                    int tile = grid[c / side * side + side - 1 - c % side];
                    if (grid[v[40 + i] + c] != (tile & 0xf0 | turned[tile & 0xf])) return false;
                }
                return true;
            });
        }
        }
    }

    static void waitQuestion() throws Exception {
        waitFor("a question", 8000, () -> num("pendingView") == 3 && num("answerTime") >= 0 && (num("cursorPos") >= 0 || state() == 17 || state() == 18));
    }

    /** Answers the question shown, rightly or not, with the keys the game takes. */
    static void answer(int state, boolean right) throws Exception {
        int n = expected(state);
        if (state == 17) {
            for (char c : ("" + (right ? n : n / 10 * 10 + (n % 10 ^ 1))).toCharArray()) press(c);
        } else if (state == 18) {
            press(right == (n == 0) ? LEFT : RIGHT);
        } else {
            int step = state == 22 ? DOWN : RIGHT;
            if (!right && num("cursorPos") == n) press(step);
            for (int i = 0; right && i < 20 && num("cursorPos") != n; i++) press(step);
            press(SELECT);
        }
    }

    /** Queues the game from the home screen, plays it and checks the round and its result. */
    static void play(final int state) throws Exception {
        final int world = (state - 14) / 3;
        interrupt(() -> {
            // The last daily test's record left this world at 70: the round starts at 65, where
            // the pans mix kinds and the order rows are turned.
            byte[] save = (byte[]) get(canvas, "saveData");
            save[436] = 1;
            save[396 + world] = 70;
            set(canvas, "gameMode", 0);
            set(canvas, "worldIndex", world);
            set(canvas, "lastMode", (state - 14) % 3);
            set(canvas, "pendingView", -1);
            invoke("startPhase", 1, 60);
            invoke("resetQueue");
            invoke("queueAction", state, true);
            invoke("queueAction", home, true);
            invoke("hasPending");
        });
        waitFor("the game", 10000, () -> state() == state && num("pendingView") >= 0);
        if (num("pendingView") == 0) {
            press(SELECT);
        }
        waitFor("the countdown", 2000, () -> num("pendingView") == 1);
        assertTrue((Boolean) get(canvas, "timerFrozen"));
        waitQuestion();
        assertFalse((Boolean) get(canvas, "timerFrozen"));
        answer(state, false);
        waitFor("the feedback", 2000, () -> num("pendingView") == 4);
        assertEquals(1, num("wrongCount"));
        waitQuestion();
        answer(state, true);
        waitFor("the feedback", 2000, () -> num("pendingView") == 4);
        assertEquals(1, num("correctCount"));
        final int score = num("score");
        assertTrue(score > 0);
        // The round's minute runs out.
        waitFor("time up", 3000, () -> {
            set(canvas, "phaseElapsed", 61000);
            return num("pendingView") == 5;
        });
        waitFor("the next screen", 3000, () -> state() == home);
        assertEquals(score, ((int[]) get(canvas, "savedScores"))[world]);
        assertEquals(num("fillLevel"), ((byte[]) get(canvas, "saveData"))[391 + world]);
    }

    @Test
    public void a_theLaunchersSoundAnswerReachesTheGame() throws Exception {
        assertEquals(true, get(type("SellaNia.cMIDlet"), "soundOn"));
        assertEquals(true, get(canvas, "soundOn"));
    }

    @Test
    public void game14Balance() throws Exception {
        play(14);
    }

    @Test
    public void game15Mystery() throws Exception {
        play(15);
    }

    @Test
    public void game16PrintPress() throws Exception {
        play(16);
    }

    @Test
    public void game17Sum() throws Exception {
        play(17);
    }

    @Test
    public void game18Greater() throws Exception {
        play(18);
    }

    @Test
    public void game19Clock() throws Exception {
        play(19);
    }

    @Test
    public void game20Travelling() throws Exception {
        play(20);
    }

    @Test
    public void game21HocusPocus() throws Exception {
        play(21);
    }

    @Test
    public void game22Order() throws Exception {
        play(22);
    }

    @Test
    public void game23LeastGreatest() throws Exception {
        play(23);
    }

    @Test
    public void game24Tiles() throws Exception {
        play(24);
    }

    @Test
    public void game25ShapeReflection() throws Exception {
        play(25);
    }
}
