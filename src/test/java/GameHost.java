import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as its host does: MicroEmulator without a window, the MIDlet's classes loaded by
 * MicroEmulator's MIDlet class loader from target/classes (so the data packs load), then reads and
 * writes the canvas's static state and sends keys to the canvas.
 */
final class GameHost {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final MIDlet midlet;
    final Class<?> canvasClass;
    final Object canvas;

    private GameHost(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        Field game = midlet.getClass().getDeclaredField("game");
        game.setAccessible(true);
        canvas = game.get(null);
    }

    static GameHost start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--propertiesjad", "src/main/jad/GloftPZSF.jad", "--appclasspath", "target/classes", "GloftPZSF"});
        return new GameHost(MIDletBridge.getCurrentMIDlet());
    }

    Object get(String field) throws Exception {
        Field f = canvasClass.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    void set(String field, Object value) throws Exception {
        Field f = canvasClass.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    Object call(String method, Object... args) throws Exception {
        for (Method m : canvasClass.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    int state() throws Exception {
        return getInt("gameState");
    }

    /** Presses and releases a key through the host's display, then lets a few frames run. */
    void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(40);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Waits until the game is in the state, or fails after the timeout. */
    void waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + state + ", error " + get("lastError") + " " + get("lastErrorMessage"));
            }
            Thread.sleep(20);
        }
    }
}
