/*
 * Plays a round at the table by key presses on one booted game, which boot reaches from the menu.
 * The tests run in name order and share the table and canvas, each relying on the state the
 * previous one left. hand, opponentDiscards and playerTurn write table fields directly to set up a
 * situation, and real key presses then drive the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 6, 7 and 8: the tian-ting dialog, a round at the table, the skills and the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {

    static MahjongCanvas canvas;

    static MahjongTable table;

    @BeforeClass
    public static void boot() throws Exception {
        // From the menu, FIRE, DOWN, FIRE reach state 7; two more FIREs pass through 25 to 26,
        // where the left soft key opens the start dialog.
        canvas = Game.boot();
        table = canvas.gameTable;
        Game.toMainMenu();
        Game.press(Game.FIRE, Game.DOWN, Game.FIRE);
        Game.waitState(7);
        Game.press(Game.FIRE);
        Game.waitState(25);
        Game.press(Game.FIRE);
        Game.waitState(26);
    }

    /** Holds the table still (the claim phase) and gives the player these concealed tiles. */
    static void hand(int... tiles) {
        table.phase = 10;
        // Clears every claim flag so that no leftover claim option answers a key.
        table.canChi = table.canPeng = table.canKong = table.canHu = false;
        table.columnCount[0] = 0;
        for (int i = 0; i < 14; i++) {
            // Slots beyond the given tiles are filled with 36.
            table.tileGrid[i][0] = i < tiles.length ? tiles[i] : 36;
        }
    }

    /** The opponent has just discarded tile. */
    static void opponentDiscards(int tile) {
        // Row 0 of the pile column holds its count: the count goes up by one and the tile is
        // stored at that new row, so a count of 0 becomes 1 with the tile in row 1.
        table.discardGrid[0][1]++;
        table.discardGrid[table.discardGrid[0][1]][1] = tile;
        table.curPlayer = 1;
        table.hasDrawn = 0;
    }

    /** The player's turn, holding 14 tiles. */
    static void playerTurn() {
        table.curPlayer = 0;
        table.hasDrawn = 1;
        // Slot 13 is the drawn tile, so FIRE without moving the cursor discards it.
        table.selectTile = 13;
        table.phase = 4;
    }

    @Test
    public void a_shortMoneyShowsTheMessageAndAWinStreakDealsTheReadyHandFree() throws Exception {
        // With 300 the dialog stays shut and the state stays 26. With a streak of 3 and the
        // opponent as dealer, the next start charges nothing. Player 0's slot 13 stays 99 while
        // the dealer's slot 13 is dealt, the money stays 300, the streak resets and a preset is
        // loaded.
        canvas.roleMoney = 300;
        Game.press(Game.LEFT_SOFT);
        assertFalse(canvas.startDialogOpen);
        assertEquals(26, DialogueLoader.state);
        DialogueLoader.winStreak = 3;
        table.dealer = 1;
        table.curPlayer = 0;
        table.tileGrid[13][0] = table.tileGrid[13][1] = 99;
        Game.press(Game.LEFT_SOFT);
        assertEquals(99, table.tileGrid[13][0]);
        assertTrue(table.tileGrid[13][1] != 99);
        Game.waitState(11);
        assertEquals(300, canvas.roleMoney);
        assertEquals(0, DialogueLoader.winStreak);
        assertTrue(table.presetLoader.presetTiles != null);
    }

    @Test
    public void b_fireDiscardsAndTheOpponentPlays() throws Exception {
        hand(0, 1, 2, 10, 11, 12, 20, 21, 22, 3, 5, 30, 31, 34);
        playerTurn();
        table.discardGrid[0][0] = 0;
        table.discardGrid[0][1] = 0;
        // LEFT then RIGHT puts the cursor back on 13, so FIRE discards the 34: the player's pile
        // count becomes 1, with 34 in row 1. The wait ends once the opponent discards or melds.
        Game.press(Game.LEFT, Game.RIGHT);
        assertEquals(13, table.selectTile);
        Game.press(Game.FIRE);
        assertEquals(1, table.discardGrid[0][0]);
        assertEquals(34, table.discardGrid[1][0]);
        long end = System.currentTimeMillis() + 10000;
        while (table.discardGrid[0][1] == 0 && table.columnCount[1] == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(table.discardGrid[0][1] > 0 || table.columnCount[1] > 0);
    }

    @Test
    public void c_theOpponentClaimsAPengWithItsChat() throws Exception {
        hand(0, 1, 2, 10, 11, 12, 20, 21, 22, 3, 5, 30, 31, 33);
        // The opponent's first two tiles are 33 and the rest are 4 + i % 3 * 10 (24, 4, 14, ...).
        // The 33 the player discards is therefore ponged into the opponent's first three rows,
        // with a chat reply shown.
        for (int i = 0; i < 13; i++) {
            table.tileGrid[i][1] = i < 2 ? 33 : 4 + i % 3 * 10;
        }
        table.columnCount[1] = 0;
        playerTurn();
        Game.press(Game.FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (table.columnCount[1] == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(3, table.columnCount[1]);
        assertEquals(33, table.tileGrid[0][1]);
        assertTrue(table.replyChatVisible);
    }

    @Test
    public void d_thePlayerClaimsPengKongChiAndHuAndPasses() throws Exception {
        hand(5, 5, 0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 31);
        opponentDiscards(5);
        // RIGHT_SOFT passes on the peng and leaves no meld. In the same situation RIGHT takes it,
        // with the claimed 5 in row 2.
        assertTrue((Boolean) Game.call(table, "checkPengOnDiscard", -1));
        Game.press(Game.RIGHT_SOFT);
        assertFalse(table.canPeng);
        assertEquals(0, table.columnCount[0]);

        hand(5, 5, 0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 31);
        opponentDiscards(5);
        Game.call(table, "checkPengOnDiscard", -1);
        Game.press(Game.RIGHT);
        assertEquals(3, table.columnCount[0]);
        assertEquals(5, table.tileGrid[2][0]);

        hand(7, 7, 7, 0, 1, 2, 10, 11, 12, 20, 21, 22, 30);
        opponentDiscards(7);
        Game.call(table, "checkKongOnDiscard", -1);
        assertTrue(table.canKong);
        // DOWN takes the kong: the meld uses three rows with -10 in the middle, the form the
        // HandChecker tests read as a melded kong.
        Game.press(Game.DOWN);
        assertEquals(3, table.columnCount[0]);
        assertEquals(-10, table.tileGrid[1][0]);

        hand(11, 12, 14, 0, 1, 2, 20, 21, 22, 30, 30, 33, 34);
        // The pile count is saved before the discard, so that after the chi it can be checked to
        // be back where it was, with the claimed 13 gone from the pile. The keys then pick the
        // 12,13,14 chow.
        int pile = table.discardGrid[0][1];
        opponentDiscards(13);
        Game.call(table, "checkChiOnDiscard");
        Game.press(Game.LEFT);
        assertEquals(1, table.chiChoice);
        Game.press(Game.RIGHT, Game.FIRE);
        assertEquals(3, table.columnCount[0]);
        assertEquals(12, table.tileGrid[0][0]);
        assertEquals(14, table.tileGrid[2][0]);
        assertEquals(pile, table.discardGrid[0][1]);

        hand(0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 30, 5, 6);
        opponentDiscards(7);
        // 7 completes 5,6 for the win. UP claims it, player 0 wins off a discard, and the
        // settlement state 13 follows.
        assertEquals(0, Game.call(table, "checkWinOnDiscard"));
        Game.press(Game.UP);
        assertEquals(0, table.winner);
        assertFalse(table.selfDrawn);
        Game.waitState(13);
    }

    @Test
    public void e_aReadyDeclarationStandsAfterTheDiscard() throws Exception {
        // Setting settlementDone lets the right soft key leave the settlement; the dialog's right
        // soft key then returns to the table.
        table.settlementDone = true;
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(26);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(11);
        // Discarding the 36 that LEFT selects leaves a hand waiting on nothing, so POUND does not
        // make it ready. In the second hand, discarding the 33 leaves 5,6 waiting, so POUND starts
        // the declaration and the FIRE discard confirms it.
        hand(0, 0, 1, 1, 2, 2, 3, 3, 30, 30, 31, 33, 36, 5);
        playerTurn();
        Game.press(Game.LEFT, Game.POUND, Game.FIRE);
        assertFalse(table.readyHand);
        hand(0, 1, 2, 5, 6, 10, 11, 12, 20, 21, 22, 30, 30, 33);
        playerTurn();
        Game.press(Game.POUND);
        assertTrue(table.declaringReady);
        Game.press(Game.FIRE);
        assertTrue(table.readyHand);
    }

    @Test
    public void f_skillsSwapTilesAndRevealTheOpponent() throws Exception {
        hand(0, 1, 2, 5, 6, 10, 11, 12, 20, 21, 22, 30, 30, 33);
        playerTurn();
        // Clears the ready declaration left by the previous test before the skills are used.
        table.readyHand = table.declaringReady = false;
        int money = canvas.roleMoney;
        int wallCount = table.wall[0];
        // STAR opens the skills in state 20, and FIRE takes the first one, a swap costing 200. UP
        // marks the tile in slot 0, and FIRE swaps it, clearing the marks and leaving the wall
        // count unchanged.
        Game.press(Game.STAR);
        Game.waitState(20);
        Game.press(Game.FIRE);
        Game.waitState(11);
        assertTrue(table.swapMode);
        assertEquals(money - 200, canvas.roleMoney);
        Game.press(Game.UP);
        assertTrue(table.swapMarks[0]);
        Game.press(Game.FIRE);
        assertFalse(table.swapMode);
        assertFalse(table.swapMarks[0]);
        assertEquals(wallCount, table.wall[0]);

        // The second skill, sky eye, costs 100 more, 300 in total.
        Game.press(Game.STAR, Game.DOWN, Game.FIRE);
        Game.waitState(11);
        assertTrue(table.skyEye);
        assertEquals(money - 300, canvas.roleMoney);

        // In pick mode, LEFT moves the drawn tile from 34 to 35 when tileStock holds a 35.
        table.pickMode = true;
        table.tileGrid[13][0] = 34;
        table.tileStock[35] = 1;
        Game.press(Game.LEFT);
        assertEquals(35, table.tileGrid[13][0]);
        table.pickMode = false;

        // With 50 the skill is refused: noMoneyTip shows and nothing is charged. The money is then
        // put back for the later tests.
        canvas.roleMoney = 50;
        Game.press(Game.STAR, Game.FIRE);
        Game.waitState(11);
        assertTrue(canvas.noMoneyTip);
        assertEquals(50, canvas.roleMoney);
        canvas.roleMoney = money;
    }

    @Test
    public void g_rightSoftKeyAsksToQuitAndTheDrawnGameCosts100() throws Exception {
        hand(0, 1, 2, 5, 6, 10, 11, 12, 20, 21, 22, 30, 30, 33);
        playerTurn();
        // RIGHT_SOFT at the table opens the pause state 21 on screen 6, and RIGHT_SOFT there goes
        // back.
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(21);
        assertEquals(6, canvas.pauseScreen);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(11);

        int money = canvas.roleMoney;
        // A wall count of 10 ends the wall, so the discard ends the round in phase 100 as a drawn
        // game, and leaving it costs 100.
        table.wall[0] = 10;
        Game.press(Game.FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (table.phase != 100 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(table.drawnGame);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(26);
        assertEquals(money - 100, canvas.roleMoney);
    }

    @Test
    public void h_withNoMoneyTheDialogReturnsToTheMenu() throws Exception {
        // With no money the left soft key opens nothing, and the right soft key returns to the
        // menu, after which startDialogOpen reads true.
        canvas.roleMoney = 0;
        Game.press(Game.LEFT_SOFT);
        assertFalse(canvas.startDialogOpen);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(4);
        assertTrue(canvas.startDialogOpen);
    }
}
