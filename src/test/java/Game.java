import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Boots GameMidlet headless in MicroEmulator and presses keys as a player would. */
final class Game {

    /**
     * Key codes as the emulated device sends them: negative codes for the soft, fire and direction
     * keys, and 42 and 35 for the star and pound keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            STAR = 42, POUND = 35;

    static MahjongCanvas canvas;

    static MahjongCanvas boot() throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "320", "240", "GameMidlet",
                "--propertiesjad", "mahjong.jad" });
        // One 20-second budget covers both waits: first for the MIDlet and its canvas, then for
        // the overlay.
        long end = System.currentTimeMillis() + 20000;
        while ((GameMidlet.mid == null || GameMidlet.mid.canvas == null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        canvas = GameMidlet.mid.canvas;
        while (get(canvas, "overlay") == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        return canvas;
    }

    /** Answers the opening screen and leaves the title page: the main menu, page 0. */
    static void toMainMenu() throws Exception {
        press(LEFT_SOFT, FIRE);
        waitState(4);
    }

    /** Each key goes through the host's event queue, as a pressed key does in the window. */
    static void press(int... keys) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int key : keys) {
            display.keyPressed(key);
            // The pause after each press and each release lets the game react to one event before
            // the next arrives, so a key sequence is handled in order.
            Thread.sleep(120);
            display.keyReleased(key);
            Thread.sleep(120);
        }
    }

    static void waitState(int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms for up to 15 s; the assert then reports the state that was actually
        // reached.
        while (DialogueLoader.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(state, DialogueLoader.state);
    }

    /**
     * At the table on the player's turn: the opponent is down to 100, the player's 14 tiles win,
     * up claims the hu, and the settlement counts to its end.
     */
    static void winTheMatch() throws Exception {
        MahjongTable table = canvas.gameTable;
        canvas.opponentMoney = 100;
        int[] hand = { 0, 1, 2, 10, 11, 12, 20, 21, 22, 3, 4, 5, 30, 30 };
        // Only column 0, the player's tiles, is rewritten. Row 13 holds the fourteenth tile.
        for (int i = 0; i < 14; i++) {
            table.tileGrid[i][0] = hand[i];
        }
        // canHu comes from the table's own check, so UP claims only a hand the table accepts as a
        // win.
        table.canHu = (Boolean) call(table, "canWinWithDrawn");
        press(UP);
        waitState(13);
        long end = System.currentTimeMillis() + 15000;
        while (!table.settlementDone && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    static Object get(Object target, String name) throws Exception {
        // A Class target reads a static field; any other target reads its own field.
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Methods are matched by name and argument count only, and the first match wins. Primitive
        // parameters take boxed arguments, which invoke unboxes.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
