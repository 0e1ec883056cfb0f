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
    }

    public static String printed() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    public static void press(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }

    public static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The class of that name as the running program sees it. */
    public static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet().getClass().getClassLoader());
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

    /** Starts the launcher and waits for its state (1 intro, 0 title, ...). */
    public static void waitState(int state, long ms) throws Exception {
        waitFor("launcher state " + state, ms, () -> launcher() != null && ((Integer) get(launcher(), "state")) == state);
    }
}
