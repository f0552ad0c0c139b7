/*
 * Plays versus mode on one shared game instance, with tests run in name order and each continuing
 * from the screen the previous one left. It checks the starting money and locks without records,
 * the unlock and stored level after a win, the reload of that record after the fields are zeroed,
 * and the key handling of the opponent and skill views. toTable repeats the steps from state 25 to
 * state 11 after each opponent is chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9, 11, 12 and 13: versus mode, its records, and the opponent and skill views. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VersusTest {

    static MahjongCanvas canvas;

    static MahjongTable table;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = Game.boot();
        table = canvas.gameTable;
        Game.toMainMenu();
    }

    /**
     * One FIRE moves state 25 to 26 and RIGHT_SOFT then leads to state 11.
     */
    static void toTable() throws Exception {
        Game.waitState(25);
        Game.press(Game.FIRE);
        Game.waitState(26);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(11);
    }

    @Test
    public void a_withoutRecordsVersusStartsAt2000AndLocksTheOthers() throws Exception {
        // From the main menu FIRE, DOWN, FIRE enters versus at state 7.
        Game.press(Game.FIRE, Game.DOWN, Game.FIRE);
        Game.waitState(7);
        assertEquals(2000, canvas.roleMoney);
        assertFalse(DialogueLoader.unlocked[1]);
        // FIRE on the locked opponent to the right leaves the state at 7; LEFT goes back before
        // entering.
        Game.press(Game.RIGHT, Game.FIRE);
        assertEquals(7, DialogueLoader.state);
        Game.press(Game.LEFT, Game.FIRE);
        toTable();
        assertEquals(1, MahjongCanvas.versusLevel);
    }

    @Test
    public void b_aWonMatchUnlocksTheNextOpponentAndSavesIt() throws Exception {
        Game.winTheMatch();
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(7);
        assertEquals(2, MahjongCanvas.versusLevel);
        assertTrue(DialogueLoader.unlocked[1]);
        // The first value stored under "saveleve" is the level reached, 2.
        assertEquals(2, Storage.load("saveleve")[0]);
        Game.press(Game.RIGHT, Game.FIRE);
        toTable();
        assertEquals(2, MahjongCanvas.versusLevel);
        assertEquals(3000, canvas.opponentMoney);
    }

    @Test
    public void c_theVersusRecordIsReadBackOnTheNextVisit() throws Exception {
        table.canHu = table.canKong = false;
        Game.press(Game.LEFT_SOFT);
        Game.waitState(21);
        Game.press(Game.DOWN, Game.FIRE, Game.LEFT_SOFT);
        // Money is read after saving so the reload below can be compared against it.
        int money = canvas.roleMoney;
        assertEquals(1, canvas.hasVersusSave);
        Game.press(Game.RIGHT_SOFT, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.LEFT_SOFT);
        Game.waitState(4);
        // Zeroing money and the level means the values after re-entering versus must come from the
        // record.
        canvas.roleMoney = 0;
        MahjongCanvas.versusLevel = 1;
        Game.press(Game.FIRE, Game.DOWN, Game.FIRE);
        Game.waitState(7);
        assertEquals(money, canvas.roleMoney);
        assertEquals(2, MahjongCanvas.versusLevel);
        assertTrue(DialogueLoader.unlocked[1]);
    }

    @Test
    public void d_theOpponentViewScrollsAndShowsTheLocks() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(4);
        assertEquals(1, canvas.menuPage);
        Game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitState(15);
        Game.press(Game.DOWN);
        // descScroll is read through Game.get; one DOWN scrolls it to 1 and moving two opponents
        // right resets it to 0.
        assertEquals(1, Game.get(canvas, "descScroll"));
        Game.press(Game.RIGHT, Game.RIGHT);
        assertEquals(2, canvas.roleCursor);
        assertEquals(0, Game.get(canvas, "descScroll"));
        // Opponent 2 is still locked, as only index 1 was unlocked.
        assertFalse(DialogueLoader.unlocked[canvas.roleCursor]);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(4);
        assertEquals(2, canvas.menuPage);
    }

    @Test
    public void e_ownSkillsListTheirExplanations() throws Exception {
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitState(22);
        // The cursor wraps over two skills: DOWN gives 1, a second DOWN returns to 0.
        assertEquals(0, canvas.skillCursor);
        Game.press(Game.DOWN);
        assertEquals(1, canvas.skillCursor);
        Game.press(Game.DOWN);
        assertEquals(0, canvas.skillCursor);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(4);
        assertEquals(2, canvas.menuPage);
    }
}
