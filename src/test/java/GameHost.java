import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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
     * Ends the MIDlet as the host does, then waits until its frame thread has ended it and the host
     * has put its launcher in its place, so that the next start is not taken over by that launcher.
     */
    void stop() throws Exception {
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        waitEnded(10000);
        Thread.sleep(100);
    }

    /** Waits until the host has put another MIDlet, its launcher, in place of the game, or the time is up. */
    void waitEnded(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(20);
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

    /** Presses and releases a key through the host's display, then lets a few frames run. */
    void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            display.keyPressed(keyCode);
            Thread.sleep(40);
            display.keyReleased(keyCode);
            Thread.sleep(120);
        }
    }

    /** Waits until the game is in the state, or fails after the timeout. */
    void waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + state + ", error " + get("lastError") + " "
                    + get("lastErrorMessage"));
            }
            Thread.sleep(10);
        }
    }

    /** Waits until a field of the canvas holds the value. */
    void waitField(String field, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!value.equals(get(field))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + get(field) + " instead of " + value + ", state " + state());
            }
            Thread.sleep(10);
        }
    }

    /** From the start to the main menu: yes to the sound prompt, then a key on the title. */
    void toMainMenu() throws Exception {
        waitState(5, 20000);
        press(FIRE);
        waitState(17, 20000);
        Thread.sleep(200);
        press(FIRE);
        waitState(12, 5000);
    }

    /** From the main menu into the first level of the first campaign, in the player's turn. */
    void startLevel() throws Exception {
        press(DOWN, FIRE);
        waitState(33, 2000);
        press(FIRE);
        waitState(25, 2000);
        press(FIRE);
        waitState(24, 2000);
        press(FIRE);
        waitState(4, 20000);
        waitField("humanControl", true, 5000);
        // The level's last step locks the keys for two frames.
        Thread.sleep(300);
    }

    /** The five keys that open the cheat menu in play, then its item win (537) or lose (538). */
    void cheat(boolean win) throws Exception {
        press(STAR, 49, 57, 55, 51);
        waitState(35, 2000);
        choose(7, win ? 537 : 538);
        waitField("phase", 11, 3000);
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
