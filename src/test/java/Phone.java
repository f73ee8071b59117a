/*
 * Runs RaceMIDlet inside a headless MicroEmulator whose own class loader reads the game's classes,
 * drives it by pushing the device's buttons through the emulator's input method, and reads or
 * writes the game's fields and methods by reflection. start builds the emulator and calls launch,
 * which must finish before anything else because every reader goes through the midlet field it
 * sets. Waits are polls that count a thrown RuntimeException as "not yet", so a field read while
 * the game is still building only delays the test. restart and stop both set exitRequested and
 * wait for the MIDlet's destroyed flag; restart then launches again on the same in-memory store.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet as the phone does: MicroEmulator headless, its own class loader over
 * target/classes and an in-memory record store that outlives a restart of the MIDlet. The game's
 * objects come from that loader, so tests reach them through reflection.
 */
public final class Phone {
    /**
     * Key codes as the emulator's buttons report them; button() matches these exact values, and
     * tests pass digit keys as chars, so '1' arrives as 49.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /**
     * The emulator instance from start, kept so launch can start the MIDlet again after a restart.
     */
    private final Common emulator;
    /**
     * The current MIDlet; launch replaces it, so game(), type() and the rest follow the latest
     * run.
     */
    private Object midlet;

    private Phone(Common emulator) {
        this.emulator = emulator;
    }

    /** Starts the MIDlet with an empty record store. */
    public static Phone start() {
        // Set before any emulator class is built, so AWT never asks for a display.
        System.setProperty("java.awt.headless", "true");
        try {
            Headless headless = new Headless();
            // Headless keeps its Common in a private field; it is read here so initParams can be
            // called with the test's own parameters.
            Common emulator = (Common) field(Headless.class, "emulator").get(headless);
            // Memory record store, the app classpath from the phone.app system property
            // (target/classes if unset), then the MIDlet class to run.
            List<String> params = new ArrayList<>(List.of("--rms", "memory", "--appclasspath", System.getProperty("phone.app", "target/classes"), "RaceMIDlet"));
            emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            Phone phone = new Phone(emulator);
            phone.launch();
            return phone;
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked, so callers declare nothing.
            throw new IllegalStateException(e);
        }
    }

    /** An English first run up to the main menu, the sound prompt answered. */
    public static Phone toMainMenu(boolean sound) {
        Locale.setDefault(Locale.ENGLISH);
        Phone phone = start();
        // FIRE answers the sound prompt with yes, SOFT2 with no; press repeats the key until the
        // screen actually changes.
        phone.waitScreen(69, 20000);
        phone.press(sound ? FIRE : SOFT2);
        phone.waitScreen(1, 5000);
        return phone;
    }

    private void launch() {
        emulator.initMIDlet(true);
        // The name check and the non-null game make the wait last until the new MIDlet has built
        // its game; get throws while the field is unreadable and poll treats that as false.
        waitUntil(() -> {
            Object m = MIDletBridge.getCurrentMIDlet();
            return m != null && m.getClass().getName().equals("RaceMIDlet") && get(m, "game") != null;
        }, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        // screen() throws until the game exists, so this waits for its first screen state.
        waitUntil(() -> screen() >= 0, 10000);
    }

    /** Ends the game through its own exit path, then starts the MIDlet again on the same record store. */
    public void restart() {
        set(game(), "exitRequested", true);
        // The record store outlives this exit, so saved settings reach the next launch.
        waitUntil(this::destroyed, 10000);
        launch();
    }

    public boolean destroyed() {
        return (Boolean) get(midlet, "destroyed");
    }

    public Object midlet() {
        return midlet;
    }

    public Object game() {
        return get(midlet, "game");
    }

    public Object race() {
        return get(game(), "race");
    }

    public int screen() {
        // Read as Number so the field's primitive width does not matter.
        return ((Number) get(game(), "screenState")).intValue();
    }

    /** A class of the game, as the MIDlet's loader has it. */
    public Class<?> type(String name) {
        try {
            // The MIDlet's loader must be used: a class of the same name from the test's loader is
            // a different class with its own static fields. Passing true runs static initialisers
            // if they have not run.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object getStatic(String className, String name) {
        try {
            // A null target reads the static field.
            return field(type(className), name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setStatic(String className, String name, Object value) {
        try {
            field(type(className), name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object get(Object target, String name) {
        try {
            // Looks the field up on the object's runtime class and then its superclasses, so
            // inherited fields are found too.
            return field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int num(Object target, String name) {
        // Throws ClassCastException if the field is not numeric; byte, short and int all widen to
        // int.
        return ((Number) get(target, name)).intValue();
    }

    /** Calls the method of that name whose parameter count matches. */
    public static Object call(Object target, String name, Object... args) {
        // The first method found with the right name and parameter count wins, searching the
        // runtime class before its superclasses; among overloads of equal count the choice follows
        // getDeclaredMethods, whose order is unspecified.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        // Boxed arguments are unboxed by invoke, so an int argument can reach a
                        // byte parameter only if the method takes int.
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        // No method of that name and arity anywhere in the hierarchy.
        throw new IllegalArgumentException(name);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Made accessible so private and package fields can be read and written.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static J2SEButton button(int keyCode) {
        // Walks every button of the current device; an unmatched code fails at once rather than
        // sending nothing.
        for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getKeyCode() == keyCode) {
                return b;
            }
        }
        throw new IllegalArgumentException("no button " + keyCode);
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    public void hold(int keyCode) {
        // No character accompanies the press; the 150 ms pause lets the game loop see the key held
        // for several frames.
        input().buttonPressed(button(keyCode), '\0');
        pause(150);
    }

    public void release(int keyCode) {
        input().buttonReleased(button(keyCode), '\0');
        // The longer wait after release gives the game time to act before the next key.
        pause(200);
    }

    /** Presses and releases a key through the emulator's input, as a thumb does. */
    public void key(int keyCode) {
        hold(keyCode);
        release(keyCode);
    }

    public void keys(int... keyCodes) {
        for (int k : keyCodes) {
            key(k);
        }
    }

    /** Presses the key until the screen changes: a key pressed while a screen loads is dropped. */
    public void press(int keyCode) {
        int from = screen();
        // Up to 5 taps, each followed by up to 1.5 s of polling, so a tap dropped while a screen
        // loads is retried; at worst about 9 s pass. It never fails by itself: a following
        // waitScreen reports a screen that did not change.
        for (int i = 0; i < 5 && screen() == from; i++) {
            key(keyCode);
            poll(() -> screen() != from, 1500);
        }
        // Lets the new screen's key lock pass before the next key.
        pause(300);
    }

    /** Moves the menu's cursor down to the row. */
    public void cursorTo(int row) {
        // Moves only downward and gives up after 8 presses without failing, so a row the cursor
        // cannot reach going down is left unreached.
        for (int i = 0; i < 8 && num(game(), "menuCursor") != row; i++) {
            key(DOWN);
        }
    }

    public void waitScreen(int screen, long ms) {
        if (!poll(() -> screen() == screen, ms)) {
            // The failure names the screen reached and where each MIDlet thread stands, to tell a
            // hung loader from a wrong path.
            throw new AssertionError("screen " + screen + " not reached, at " + screen() + gameThreads());
        }
        pause(300); // a new screen locks the keys for a few frames
    }

    /** Where the game's threads stand, for a failure's message. */
    private static String gameThreads() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            // Only threads named with this prefix, and at most the top 12 frames of each.
            if (e.getKey().getName().startsWith("MIDletThread")) {
                b.append("\n").append(e.getKey().getName());
                for (int i = 0; i < Math.min(12, e.getValue().length); i++) {
                    b.append("\n    at ").append(e.getValue()[i]);
                }
            }
        }
        return b.toString();
    }

    public void waitUntil(BooleanSupplier condition, long ms) {
        if (!poll(condition, ms)) {
            throw new AssertionError("condition not met in " + ms + " ms");
        }
    }

    public static boolean poll(BooleanSupplier condition, long ms) {
        // With ms of 0 or less the condition is never checked and false is returned. Otherwise it
        // is checked every 20 ms.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            pause(20);
        }
        return false;
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption is not lost.
            Thread.currentThread().interrupt();
        }
    }

    public void stop() {
        set(game(), "exitRequested", true);
        // Unlike restart this does not fail if the MIDlet is still running after 5 s, so a test's
        // @After cleanup cannot turn into a failure of its own.
        poll(this::destroyed, 5000);
    }
}
