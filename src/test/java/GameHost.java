import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;

/**
 * Starts the game as its host does: MicroEmulator without a window, the MIDlet's classes loaded by
 * its MIDlet class loader from target/classes (so the data packs load), the record store in files
 * under target/test-home. Reads and writes the canvas's static state and sends keys through the
 * host's display, as the device's keys arrive.
 */
final class GameHost {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, POUND = 35;
    static final File HOME = new File("target/test-home");
    /**
     * How long a wait goes on before it fails: far more than any step takes on a busy machine (a level
     * took 17 s to load on two cores shared with three builds and four other busy processes).
     */
    static final long TIMEOUT = 180000;

    static {
        System.setProperty("user.home", HOME.getAbsolutePath());
        System.setProperty("java.awt.headless", "true");
    }

    final MIDlet midlet;
    final ClassLoader loader;
    final Class<?> canvasClass;
    final Object canvas;
    final DisplayAccess display;

    private GameHost(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        loader = midlet.getClass().getClassLoader();
        canvasClass = loader.loadClass("GameCanvas");
        Field game = midlet.getClass().getDeclaredField("game");
        game.setAccessible(true);
        canvas = game.get(null);
    }

    /** Erases the saved records, so the game starts as it does the first time. */
    static void clearRecords() {
        delete(new File(HOME, ".microemulator"));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Starts the MIDlet; frames run every 20 ms instead of 71 to keep the tests short. */
    static GameHost start() throws Exception {
        Headless.main(new String[] {"--rms", "file", "--propertiesjad", "src/main/jad/GloftPZSF.jad",
            "--appclasspath", "target/classes", "GloftPZSF"});
        GameHost host = new GameHost(MIDletBridge.getCurrentMIDlet());
        host.set("frameDelayMs", 20);
        return host;
    }

    /**
     * Ends the MIDlet as the host does, then waits until the game has ended, so that the next start
     * is not taken over by the host's launcher.
     */
    void stop() throws Exception {
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        waitEnded();
    }

    /**
     * Waits until the game's frame thread has ended. Its last step ends the MIDlet, and the host then
     * puts its launcher in the MIDlet's place; an end that came later would take the next game down.
     */
    static void waitEnded() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MIDletThread) {
                thread.join(TIMEOUT);
                if (thread.isAlive()) {
                    throw new AssertionError("the game's frame thread did not end");
                }
            }
        }
    }

    Object get(String field) throws Exception {
        return field(canvasClass, field).get(null);
    }

    int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    void set(String field, Object value) throws Exception {
        field(canvasClass, field).set(null, value);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of an object of the game, for example a unit's attributes. */
    static Object get(Object o, String field) throws Exception {
        return field(o.getClass(), field).get(o);
    }

    /** Calls a method of the canvas with int, boolean or object arguments. */
    Object call(String method, Object... args) throws Exception {
        for (Method m : canvasClass.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    int state() throws Exception {
        return getInt("gameState");
    }

    /**
     * Presses and releases a key through the host's display, as a quick tap on the device: once the
     * game takes keys, and then until a frame has read the key and ended.
     */
    void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            // The frame that showed what the caller waited for ends first: it may lock the keys.
            waitFrames(1);
            waitUntil("the keys unlocked", () -> getInt("keyDelay") == 0);
            display.keyPressed(keyCode);
            display.keyReleased(keyCode);
            // Key and frame events run in turn on the display's thread; a frame running now and
            // one already queued come before the key's.
            waitFrames(4);
        }
    }

    /** Moves the cursor a cell with a direction key, once the game's clock lets it move again. */
    void step(int keyCode) throws Exception {
        waitUntil("the cursor free to move", () -> (Long) get("currentTime") - (Long) get("lastCursorMoveTime") >= 120);
        press(keyCode);
    }

    /** Waits until the game has begun the number of frames more, or has ended. */
    void waitFrames(int frames) throws Exception {
        int end = getInt("fps") + frames;
        waitUntil(frames + " frames", () -> getInt("fps") >= end || state() < 0);
    }

    /** Waits until the game shows what is named, or fails after the timeout. */
    void waitUntil(String what, Callable<Boolean> shown) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!shown.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " in state " + state() + ", error " + get("lastError") + " "
                    + get("lastErrorMessage"));
            }
            Thread.sleep(5);
        }
    }

    /** Waits until the game is in the state. */
    void waitState(int state) throws Exception {
        waitUntil("state " + state, () -> state() == state);
    }

    /** Waits until a field of the canvas holds the value. */
    void waitField(String field, Object value) throws Exception {
        waitUntil(field + " = " + value, () -> value.equals(get(field)));
    }

    /** From the start to the main menu: yes to the sound prompt, then a key on the title. */
    void toMainMenu() throws Exception {
        waitState(5);
        press(FIRE);
        waitState(17);
        // The title takes keys from its fourth frame.
        waitUntil("the title's fourth frame", () -> getInt("stateTick") > 3);
        press(FIRE);
        waitState(12);
    }

    /** From the main menu into the first level of the first campaign, in the player's turn. */
    void startLevel() throws Exception {
        press(DOWN, FIRE);
        waitState(33);
        press(FIRE);
        waitState(25);
        press(FIRE);
        waitState(24);
        press(FIRE);
        waitState(4);
        waitField("humanControl", true);
    }

    /** The five keys that open the cheat menu in play, then its item win (537) or lose (538). */
    void cheat(boolean win) throws Exception {
        press(STAR, 49, 57, 55, 51);
        waitState(35);
        choose(7, win ? 537 : 538);
        waitField("phase", 11);
    }

    /** Moves the cursor of the menu down to the item and chooses it. */
    void choose(int menu, int item) throws Exception {
        for (int i = 0; i < 10 && chosen(menu) != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The ids of the items the menu shows, hidden ones left out. */
    int[] items(int menu) throws Exception {
        int[] row = ((int[][]) get("menus"))[menu];
        int n = 0;
        int[] ids = new int[row.length - 4 >> 1];
        for (int i = 4; i < row.length; i += 2) {
            if ((row[i + 1] & 2) == 0) {
                ids[n++] = row[i];
            }
        }
        return java.util.Arrays.copyOf(ids, n);
    }

    /** The text id of the item the cursor of the menu is on. */
    int chosen(int menu) throws Exception {
        return ((int[][]) get("menus"))[menu][4 + 2 * ((int[]) get("menuCursor"))[menu]];
    }

    UnitView unit(int i) throws Exception {
        return new UnitView(((Object[]) get("units"))[i]);
    }

    /** A unit of the game, read through its fields. */
    static final class UnitView {
        final Object unit;

        UnitView(Object unit) {
            this.unit = unit;
        }

        int x() throws Exception {
            return (Integer) get(unit, "posX") >> 8;
        }

        int y() throws Exception {
            return (Integer) get(unit, "posY") >> 8;
        }

        int attribute(int i) throws Exception {
            return ((int[]) get(unit, "attributes"))[i];
        }
    }
}
