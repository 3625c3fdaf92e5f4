import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainApp headless in MicroEmulator, the way the phone does (splash first), and reaches the
 * game's classes through the MIDlet's own class loader. Tests extend it so that each ends the
 * MIDlet's loop.
 */
public class GameHost {

    static ClassLoader loader;
    static DisplayAccess display;
    static MIDlet midlet;

    /** Starts the MIDlet and waits for the title stage; extra are MicroEmulator options. */
    static Displayable start(String... extra) throws Exception {
        // Options come first and the MIDlet class last. For example, start("--rms", "file") gives
        // {"--rms", "file", "MainApp"}.
        String[] args = new String[extra.length + 1];
        System.arraycopy(extra, 0, args, 0, extra.length);
        args[extra.length] = "MainApp";
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Game classes are loaded through the MIDlet's own loader, so reflection reads the statics
        // of the running game.
        loader = midlet.getClass().getClassLoader();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable first = null;
        long end = System.currentTimeMillis() + 15000;
        // setCurrent is asynchronous; keys reach the game once its canvas is the current one.
        while (display.getCurrent() == null || display.getCurrent().getClass().getName() != "GameCanvas") {
            // This keeps the first displayable seen; StartTest expects it to be the splash.
            if (first == null) {
                first = display.getCurrent();
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game canvas was never shown");
            }
            sleep(20);
        }
        // Stage 17 is the title.
        waitFor("GameCanvas.stage", 17, 1000);
        return first;
    }

    /** Enters the gameplay stage from the title. */
    static void play() throws Exception {
        tap(-5);
        // Stage 18 is gameplay; this is reached from the title by tapping key -5.
        waitFor("GameCanvas.stage", 18, 5000);
        sleep(200);
    }

    /**
     * Each tap is a press and a release with 120 ms after each, about 240 ms in all.
     */
    static void tap(int key) throws Exception {
        display.keyPressed(key);
        sleep(120);
        display.keyReleased(key);
        sleep(120);
    }

    static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /**
     * The first name is a class and the last is the field returned; names between are followed
     * from static to instance fields. "GameCanvas.stage" gives a null owner. "Game.player.worldX"
     * gives the Game.player object. A null middle field throws.
     */
    private static Object[] resolve(String path) throws Exception {
        String[] names = path.split("\\.");
        Object owner = null;
        Class<?> type = loader.loadClass(names[0]);
        for (int i = 1; i < names.length - 1; i++) {
            owner = type.getField(names[i]).get(owner);
            type = owner.getClass();
        }
        return new Object[] {owner, type.getField(names[names.length - 1])};
    }

    /** Reads a public field: "Game.player.worldX" or "GameCanvas.stage". */
    static int get(String path) throws Exception {
        Object[] r = resolve(path);
        // Going through Number lets byte, short and int fields all read as int.
        return ((Number) ((Field) r[1]).get(r[0])).intValue();
    }

    static Object object(String path) throws Exception {
        Object[] r = resolve(path);
        return ((Field) r[1]).get(r[0]);
    }

    static void set(String path, Object value) throws Exception {
        Object[] r = resolve(path);
        ((Field) r[1]).set(r[0], value);
    }

    static int element(String path, int index) throws Exception {
        // Array.get boxes the element, so byte arrays keep their sign: a stored 200 reads as -56.
        return ((Number) Array.get(object(path), index)).intValue();
    }

    /** Calls a public method on a class (static) or on the object a path names. */
    static Object call(String path, String name, Object... args) throws Exception {
        // A path with no dot calls a static method. Only the name and argument count are matched;
        // the first match in getMethods order is invoked.
        Object target = path.indexOf('.') < 0 ? null : object(path);
        Class<?> type = target == null ? loader.loadClass(path) : target.getClass();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void waitFor(String path, int value, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (get(path) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(path + " = " + get(path) + ", expected " + value);
            }
            sleep(20);
        }
    }

    /** Moves the player to the centre of a map cell. */
    static void place(int column, int row) throws Exception {
        set("Game.player.worldX", (column * 16 + 8) << 8);
        set("Game.player.worldY", (row * 16 + 8) << 8);
    }

    /** Starts an actor through Game.spawnFx at a pixel offset from the player; returns its slot. */
    static int spawn(int dx, int dy, int mode, int arg5) throws Exception {
        // dx and dy are pixels; << 8 turns them into world units. The last three arguments are
        // always -1, 0 and -1.
        return (Integer) call("Game", "spawnFx", get("Game.player.worldX") + (dx << 8), get("Game.player.worldY") + (dy << 8),
                mode, arg5, -1, 0, -1);
    }

    /** Sets bits in the actorFlags of the actor in slot (2 freezes it). */
    static void addFlags(int slot, int bits) throws Exception {
        Object actor = Array.get(object("Game.actors"), slot);
        Field flags = actor.getClass().getField("actorFlags");
        // OR keeps the flags already set.
        flags.setInt(actor, flags.getInt(actor) | bits);
    }

    /** Reads a public int field of the actor in slot. */
    static int actor(int slot, String field) throws Exception {
        Object actor = Array.get(object("Game.actors"), slot);
        return actor.getClass().getField(field).getInt(actor);
    }

    static int stat(int offset) throws Exception {
        return (Integer) call("Game", "getShortStat", offset);
    }

    static int intStat(int offset) throws Exception {
        return (Integer) call("Game", "getIntStat", offset);
    }

    /** The tile layer's viewport x (GameCore's TileMap dimensions[4]). */
    static int viewportX() throws Exception {
        Object layer = Array.get(object("Game.layers"), 0);
        return ((int[]) layer.getClass().getField("dimensions").get(layer))[4];
    }

    /** Ends the MIDlet's loop so the next start runs alone. */
    @After
    public void stop() throws Exception {
        set("GameCanvas.gameThread", null);
        // This gives the loop time to see its thread field cleared before the next start.
        sleep(100);
    }
}
