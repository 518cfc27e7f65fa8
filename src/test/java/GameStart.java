/*
 * Runs the game headless in MicroEmulator and gives the tests their only access to it. start
 * launches BeachMIDlet once and caches the MIDlet and its canvas in static fields. press delivers
 * keys on the display's event thread. get, getInt, set and waitFor read and write BeachCanvas's
 * private fields by name through reflection. Every other test class relies on these statics, so
 * the game's state carries over from one test to the next within a JVM; toTitle, toMiniGame and
 * toPlay chain these steps to reach a menu or a round.
 */
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts BeachMIDlet in MicroEmulator without a window, on the 240x320 device, once a JVM,
 * and plays it by keys through BeachCanvas's own keyPressed.
 */
class GameStart {

    /**
     * Negative key codes handed straight to keyPressed for the arrows, fire and the two soft keys;
     * digit keys are passed as characters instead, which widen to their char codes, as in
     * press('5').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static BeachMIDlet midlet;

    static BeachCanvas canvas;

    /** The game as the emulator starts it. */
    static synchronized BeachCanvas start() throws Exception {
        // Only the first call launches the emulator; later calls return the cached canvas, so one
        // emulator serves every test in the JVM.
        if (canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system",
                    "--device", "org/microemu/device/large/device.xml", "BeachMIDlet"});
            // Polls up to 100 times 50 ms, 5 s, for the emulator to create the MIDlet, then as
            // long again for the MIDlet to create its canvas.
            for (int i = 0; i < 100 && midlet == null; i++) {
                midlet = (BeachMIDlet) MIDletBridge.getCurrentMIDlet();
                Thread.sleep(50);
            }
            for (int i = 0; i < 100 && (canvas = midlet.canvas) == null; i++) {
                Thread.sleep(50);
            }
        }
        return canvas;
    }

    /**
     * Quits BeachMIDlet as the emulator does (destroyApp) and starts a new one in the same
     * emulator, which keeps its record stores.
     */
    static synchronized BeachCanvas restart() throws Exception {
        BeachMIDlet old = midlet;
        // The old MIDlet is destroyed first; initMIDlet then creates a fresh one, which the loop
        // below picks up once getCurrentMIDlet returns a BeachMIDlet other than the old one.
        MIDletBridge.getMIDletAccess(old).destroyApp(true);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        for (int i = 0; i < 100 && midlet == old; i++) {
            Object current = MIDletBridge.getCurrentMIDlet();
            if (current instanceof BeachMIDlet) {
                midlet = (BeachMIDlet) current;
            }
            Thread.sleep(50);
        }
        // Cleared so the wait below reads the new MIDlet's canvas rather than returning the old
        // one.
        canvas = null;
        for (int i = 0; i < 100 && (canvas = midlet.canvas) == null; i++) {
            Thread.sleep(50);
        }
        return canvas;
    }

    /** Starts the game and answers the music question, leaving it at the title menu. */
    static BeachCanvas toTitle(boolean music) throws Exception {
        start();
        waitFor("scene", 3, 15000);
        // The left soft key answers yes to the music question, the right soft key no.
        press(music ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("scene", 5, 15000);
        return canvas;
    }

    /**
     * From the title menu, opens mini-game mode with every game unlocked and starts the game on
     * the list's row (rows 1 and 2 with girl 0), leaving it at its intro text.
     */
    static void toMiniGame(int row) throws Exception {
        // Keys are sent only once the title's animFrame reaches 44.
        waitFor("animFrame", 44, 15000);
        press(DOWN);
        press(FIRE);
        // Filled in the canvas's own array, so every list row is unlocked for this run.
        java.util.Arrays.fill((byte[]) get("clearedFlags"), (byte) 1);
        press(DOWN, row);
        press(FIRE);
        // Rows 1 and 2 open a girl choice first, and the extra fire takes its default girl, 0.
        if (row == 1 || row == 2) {
            press(FIRE);
        }
        waitFor("scene", 60 + row, 15000);
    }

    /** In a mini-game's scene, plays through its intro text and tutorial up to play. */
    static void toPlay() throws Exception {
        // gameState 0 is the intro text and -1 the tutorial; fire is pressed until each is left,
        // then play is awaited as gameState 2.
        while (getInt("gameState") == 0) {
            press(FIRE);
            frames(1);
        }
        while (getInt("gameState") == -1) {
            frames(1);
            press(FIRE);
        }
        waitFor("gameState", 2, 15000);
    }

    /** Presses a key on the emulator's event thread, as the phone delivers it: never during a paint. */
    static void press(final int key) {
        // callSerially queues the key behind any paint, and the latch makes press return only
        // after keyPressed and keyReleased have both run, or after 5 s.
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    canvas.keyPressed(key);
                    // Press and release come together, so a key is never held; holding a key takes
                    // direct canvas calls, as shootTargets makes.
                    canvas.keyReleased(key);
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static int getInt(String name) throws Exception {
        // Works for any numeric field, byte and short included; a boolean field throws
        // ClassCastException.
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    /** Waits, frame by frame, until the int field has the value; returns whether it did. */
    static boolean waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (getInt(name) != value) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    static void frames(int n) throws InterruptedException {
        // Sleeps 100 ms per frame plus a 50 ms margin, so frames(0) is a 50 ms pause.
        Thread.sleep(100L * n + 50);
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField finds only fields declared in BeachCanvas itself, and setAccessible
        // opens its private ones.
        Field f = BeachCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
