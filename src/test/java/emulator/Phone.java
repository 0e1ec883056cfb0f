package emulator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the launcher in MicroEmulator inside the test JVM (one MIDlet a JVM) and reaches it the way
 * a phone would: keys through the display, and the program's fields by reflection through the
 * MIDlet's own class loader.
 */
public final class Phone {
    public static final int SOFT1 = -6, SOFT2 = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Everything the emulator printed, platform requests among it. */
    public static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private static Object program;

    private Phone() {
    }

    public static synchronized void start(final String jad) throws Exception {
        if (MIDletBridge.getCurrentMIDlet() != null) return;
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
        Thread t = new Thread() {
            public void run() {
                Headless.main(new String[] {"SellaNia.cMIDlet", "--propertiesjad", jad});
            }
        };
        t.setDaemon(true);
        t.start();
        waitFor("the MIDlet", 20000, () -> MIDletBridge.getCurrentMIDlet() != null);
        program = MIDletBridge.getCurrentMIDlet();
    }

    public static String printed() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    public static void press(int code) throws Exception {
        // The launcher ignores keys for a few frames after a screen change.
        if (launcher() != null) waitFor("keys", 2000, () -> launcher() == null || (Integer) get(launcher(), "inputLockFrames") == 0);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }

    /** The launcher MIDlet, as it was started. */
    public static Object midlet() {
        return program;
    }

    /** Whether the launcher MIDlet has ended (the emulator runs another one, or none). */
    public static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != program;
    }

    /** The class of that name as the running program sees it. */
    public static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, program.getClass().getClassLoader());
    }

    /** A field of an object (or a static one of a Class), by name, through its superclasses. */
    public static Object get(Object owner, String name) {
        try {
            Field f = field(owner, name);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object call(Object owner, String name, Object... args) {
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(owner instanceof Class ? null : owner, args);
                    } catch (Exception e) {
                        throw new IllegalStateException(name, e);
                    }
                }
            }
        }
        throw new IllegalStateException("no method " + name);
    }

    /** The launcher's canvas, or null while a game runs. */
    public static Object launcher() {
        return get(midlet(), "gameCanvas");
    }

    /** The screen the phone shows. */
    public static Object current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Another screen takes the display for a moment (hideNotify), then the program's comes back (showNotify). */
    public static void interrupt(Runnable whileAway) throws Exception {
        javax.microedition.lcdui.Displayable screen = (javax.microedition.lcdui.Displayable) current();
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new javax.microedition.lcdui.Form("call"));
        waitFor("another screen", 2000, () -> current() != screen);
        Thread.sleep(300);
        whileAway.run();
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(screen);
        waitFor("the screen back", 2000, () -> current() == screen);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, long ms, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** From the start through intro, title (sound off) and loading to the carousel. */
    public static void toMenu(String jad) throws Exception {
        start(jad);
        waitState(0, 15000);
        press(SOFT2);
        waitState(9, 5000);
        press(SELECT);
        waitState(2, 2000);
    }

    /** From the carousel, a game's page, its detail page and the countdown, until the game runs. */
    public static void startGame(int page) throws Exception {
        for (int i = 0; i < 7 && (Integer) get(launcher(), "menuPage") != page; i++) press(RIGHT);
        press(SELECT);
        waitState(7, 2000);
        press(SELECT);
        waitFor("the game", 10000, () -> launcher() == null || (Integer) get(launcher(), "state") == 3);
    }

    /** Waits for the launcher's state (1 intro, 0 title, ...). */
    public static void waitState(int state, long ms) throws Exception {
        waitFor("launcher state " + state, ms, () -> launcher() != null && ((Integer) get(launcher(), "state")) == state);
    }
}
