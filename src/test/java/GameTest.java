/*
 * Before each test the game MIDlet is booted fresh, and after it the canvas timer is stopped and
 * the MIDlet quit. Subclasses then read and write the canvas's private fields, and call its
 * private methods, by name through reflection, so they can check and set game state directly. Menu
 * keys act inside keyPressed on the test thread, so their effect can be asserted at once. Keys
 * meant for play are held or queued until the game's timer tick takes them, and polling waits
 * bridge the test thread and that tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts COD in MicroEmulator's Headless host with the stand-in phone from stubs/, as the README's
 * start command does in the window, and drives the canvas with the key codes the game reads.
 */
public abstract class GameTest {

    static final int FIRE_KEY = -1, BACK_KEY = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62;
    static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;
    /**
     * Values of the canvas's state field, matched with num("state"), so they must keep the
     * canvas's own numbering; help pages sit outside this list at 100 plus the topic index.
     */
    static final int LOGO = 0, MAIN_MENU = 1, PLAYING = 2, HELP = 3, OPTIONS = 4, PAUSE = 5,
        BRIEFING = 6, MISSION_INFO = 7, MISSION_END = 8, ORDERS = 9, SQUAD_CONFIRM = 10,
        MISSION_OVER = 11, LOSE = 12, RESET_CONFIRM = 13, CONTINUE = 14;
    /**
     * An entity can change type in place: a spark, for example, becomes an explosion when it
     * bursts.
     */
    static final int FX_SPARK = 0, FX_SMALL_BLAST = 1, FX_FIRE = 2, FX_EXPLOSION = 10;

    /**
     * Both are set afresh for each test, and every reflection helper reads canvas, so a test that
     * builds a second canvas must assign it here.
     */
    COD midlet;
    MissionCanvas canvas;

    @Before
    public void startGame() throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "-d", "x65/device.xml", "COD" });
        midlet = (COD) MIDletBridge.getCurrentMIDlet();
        // The canvas is built after the host starts the MIDlet, so it is polled for rather than
        // read at once.
        waitFor("the canvas", () -> midlet.canvas != null);
        canvas = midlet.canvas;
    }

    /**
     * Stopping the timer ends the ticks of this test's canvas; quitting is skipped when a test has
     * already ended the MIDlet.
     */
    @After
    public void stopGame() throws Exception {
        ((Timer) get("timer")).cancel();
        if (running())
            midlet.quit();
    }

    boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    // Reflection on the canvas

    static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) throws Exception {
        return field(canvas, name).get(canvas);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    boolean flag(String name) throws Exception {
        return (Boolean) get(name);
    }

    int at(String name, int i) throws Exception {
        return ((Number) Array.get(get(name), i)).intValue();
    }

    /**
     * Field.set unboxes and only widens, so a byte field needs a Byte, which is why tests write
     * (byte) 2, while an Integer suits an int field.
     */
    void set(String name, Object value) throws Exception {
        field(canvas, name).set(canvas, value);
    }

    void setAt(String name, int i, Object value) throws Exception {
        Array.set(get(name), i, value);
    }

    /**
     * Takes the first declared method with this name, with no overload choice. Method.invoke
     * unboxes without narrowing, so byte parameters need Byte arguments, hence the casts in the
     * tests.
     */
    Object call(String name, Object... args) throws Exception {
        for (Method m : MissionCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Whether an entity of this type is on the active list; held as the tick holds it. */
    boolean entity(int type) throws Exception {
        synchronized (canvas) {
            for (int e = num("entityHead"); e >= 0; e = at("entityNext", e))
                if (at("entityType", e) == type)
                    return true;
            return false;
        }
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("cod", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    // Waiting and keys

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, condition, 15000);
    }

    /**
     * Polls every 5 ms; the deadline is checked only after a false result, and an exception from
     * the condition ends the wait at once.
     */
    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    void waitState(int state) throws Exception {
        waitFor("state " + state, () -> num("state") == state);
    }

    void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    void pressTo(int key, int state) throws Exception {
        press(key);
        assertEquals(state, num("state"));
    }

    /** During play: holds a key until the condition holds. */
    void hold(int key, String what, Callable<Boolean> until) throws Exception {
        canvas.keyPressed(key);
        try {
            waitFor(what, until);
        } finally {
            canvas.keyReleased(key);
        }
    }

    /** During play: presses a one-shot key and waits for the tick to take it. */
    void act(int key) throws Exception {
        canvas.keyPressed(key);
        // pendingKey reading 0 is taken as the tick having consumed the key; only then is it
        // released.
        waitFor("the tick to take key " + key, () -> num("pendingKey") == 0);
        canvas.keyReleased(key);
    }

    void skipIntro() throws Exception {
        press(FIRE_KEY);
        waitState(MAIN_MENU);
    }

    /** From the intro with only the first mission open: picks the squad and starts mission 1. */
    void startPlaying(int... classes) throws Exception {
        skipIntro();
        // With only mission 1 open, FIRE on the main menu opens its info screen and FIRE again
        // opens squad picking; after the picks, BACK reaches SQUAD_CONFIRM and FIRE there starts
        // play.
        press(FIRE_KEY);
        press(FIRE_KEY);
        for (int c : classes) {
            // Each pick fills the next free slot, so the order of classes here is the squad order,
            // and the first one picked leads.
            while (num("selectedType") != c)
                press(RIGHT);
            press(FIRE_KEY);
        }
        press(BACK_KEY);
        press(FIRE_KEY);
        waitFor("the first tick", () -> num("tick") > 0);
    }
}
