/*
 * Walks through the opening screen, the title page and the main menu with real key presses on one
 * booted emulator. The tests run in name order and share that state: each starts where the
 * previous one left the menu in state 4. f_ ends by destroying the MIDlet, so it has to stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1, 2 and 14: the opening screen, the title page and the main menu's five entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static MahjongCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = Game.boot();
    }

    /**
     * From state 0 the left soft key clears the overlay and reaches state 4 on the title page,
     * menuPage -1; the first DOWN lands on page 0.
     */
    @Test
    public void a_openingScreenHandsOverToTitleAndMenu() throws Exception {
        assertEquals(0, DialogueLoader.state);
        assertNotNull(Game.get(canvas, "overlay"));
        // losing the display in state 0 stops the opening sound, it does not pause
        canvas.hideNotify();
        assertFalse(canvas.isPaused);
        Game.press(Game.LEFT_SOFT);
        Game.waitState(4);
        assertNull(Game.get(canvas, "overlay"));
        assertEquals(-1, canvas.menuPage);
        Game.press(Game.DOWN);
        assertEquals(0, canvas.menuPage);
    }

    @Test
    public void b_helpScrollsAndReturns() throws Exception {
        // From page 0, two DOWNs and FIRE open help in state 8. DOWN and UP each move scrollup by
        // one, and the right soft key goes back to the menu.
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitState(8);
        Game.press(Game.DOWN, Game.DOWN);
        assertEquals(2, Game.get(canvas, "scrollup"));
        Game.press(Game.UP);
        assertEquals(1, Game.get(canvas, "scrollup"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(4);
    }

    @Test
    public void c_aboutReturns() throws Exception {
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitState(9);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(4);
    }

    @Test
    public void d_moreGamesPausesUntilRightSoftKey() throws Exception {
        // This entry pauses the canvas. FIRE leaves it paused; only the right soft key resumes,
        // and the state stays 4.
        Game.press(Game.UP, Game.UP, Game.FIRE);
        assertTrue(canvas.isPaused);
        Game.press(Game.FIRE);
        assertTrue(canvas.isPaused);
        Game.press(Game.RIGHT_SOFT);
        assertFalse(canvas.isPaused);
        assertEquals(4, DialogueLoader.state);
    }

    @Test
    public void e_losingTheDisplayPausesTheMenu() throws Exception {
        // Unlike in state 0, hideNotify in the menu does pause.
        canvas.hideNotify();
        assertTrue(canvas.isPaused);
        Game.press(Game.RIGHT_SOFT);
        assertFalse(canvas.isPaused);
    }

    @Test
    public void f_exitAsksThenDestroysTheMidlet() throws Exception {
        // Exit first asks in state 49, and the right soft key cancels back to 4. The cursor is
        // still on exit, so FIRE asks again. The left soft key moves on to 50, and the right soft
        // key there destroys the MIDlet; the loop then polls until the emulator's current MIDlet
        // is a different one.
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitState(49);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(4);
        Game.press(Game.FIRE);
        Game.waitState(49);
        Game.press(Game.LEFT_SOFT);
        Game.waitState(50);
        Game.press(Game.RIGHT_SOFT);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == GameMidlet.mid && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotSame(GameMidlet.mid, MIDletBridge.getCurrentMIDlet());
    }
}
