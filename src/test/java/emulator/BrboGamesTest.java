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
 * timer runs out and the result is kept.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrboGamesTest {
    static Class<?> canvas;
    static Class<?> games;
    /** The screen the games return to. */
    static int home;

    @BeforeClass
    public static void startBrbo() throws Exception {
        toMenu("src/main/jad/SellaNia.jad");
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

    /** A method of the canvas, through a method handle: Method.invoke fails under the MIDlet's class loader after some calls. */
    static void invoke(String name, Object... args) {
        try {
            for (Method m : canvas.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                    return;
                }
            }
        } catch (Throwable e) {
            throw new IllegalStateException(name, e);
        }
        throw new IllegalStateException("no method " + name);
    }

    static int answer() {
        return (Integer) get(games, "answer");
    }

    static void waitQuestion() throws Exception {
        waitFor("a question", 8000, () -> num("pendingView") == 3 && num("tickState") >= 0 && (num("cursorPos") >= 0 || state() == 17 || state() == 18));
    }

    /** Answers the question shown, rightly or not, with the keys the game takes. */
    static void answer(int state, boolean right) throws Exception {
        if (state == 17) {
            int n = answer();
            for (char c : ("" + (right ? n : n / 10 * 10 + (n % 10 ^ 1))).toCharArray()) press(c);
        } else if (state == 18) {
            press(right == (answer() == 0) ? LEFT : RIGHT);
        } else {
            int step = state == 22 ? DOWN : RIGHT;
            if (!right && num("cursorPos") == answer()) press(step);
            for (int i = 0; right && i < 20 && num("cursorPos") != answer(); i++) press(step);
            press(SELECT);
        }
    }

    /** Queues the game from the home screen, plays it and checks the round and its result. */
    static void play(final int state) throws Exception {
        final int world = (state - 14) / 3;
        interrupt(() -> {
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
