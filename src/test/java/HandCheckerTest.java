/*
 * Checks HandChecker's fan predicates against hands set up in code rather than dealt. The helper
 * win lays exposed rows and concealed tiles into player 0's tileGrid column of a fresh
 * MahjongTable. It then sets up either a drawn tile or an opponent's discard, asserts that the
 * table accepts the win, and calls declareWin. Each test reads predicates or counts off
 * table.handChecker. Some tests change the wall, the discard piles or the claim fields after the
 * win and query again, and the answers change, so the checker reads the table's current fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fan rules, each family with a hand that holds the fan and one that just misses it. Every
 * hand wins through the table's own path: tiles into tileGrid, canWinWith or canWinWithDrawn, then
 * declareWin, which builds winningHand.
 */
public class HandCheckerTest {

    /**
     * Shared canvas from one MicroEmulator boot; every table in this class is built on it.
     */
    static MahjongCanvas canvas;

    /**
     * Passed as exposed when the whole hand is concealed, so columnCount[0] stays 0.
     */
    static final int[] NONE = {};

    /**
     * Runs once for the class; MahjongTable takes the canvas, so the emulator must be up before
     * any hand is built.
     */
    @BeforeClass
    public static void boot() throws Exception {
        canvas = Game.boot();
    }

    /** exposed: tileGrid rows of the exposed melds; hand: the concealed tiles, the winning tile last. */
    static MahjongTable win(boolean selfDrawn, int[] exposed, int... hand) throws Exception {
        // A new table per hand keeps flags such as sevenPairs or knittedHand from one check out of
        // the next.
        MahjongTable table = new MahjongTable(canvas);
        // A wall count of 100 stays clear of the count of 10 at which isLastTileDraw holds, as
        // tested below.
        table.wall[0] = 100;
        // All fans switched on, so no predicate is switched off by the table's settings.
        Arrays.fill(table.fanEnabled, true);
        // The first exposed.length rows count as exposed melds. Exposed tiles plus hand tiles must
        // total 14: for example, 9 exposed rows and a 5-tile hand fill rows 0 to 12 and leave the
        // fifth hand tile as the winner.
        table.columnCount[0] = exposed.length;
        for (int i = 0; i < exposed.length; i++) {
            table.tileGrid[i][0] = exposed[i];
        }
        // Concealed tiles follow straight after the exposed rows; the last hand tile is held back
        // as the winning tile.
        for (int i = 0; i < hand.length - 1; i++) {
            table.tileGrid[exposed.length + i][0] = hand[i];
        }
        int tile = hand[hand.length - 1];
        boolean wins;
        // Self-drawn: the winning tile sits in slot 13 as the drawn tile, on player 0's turn with
        // a draw already made, which is what canWinWithDrawn reads.
        if (selfDrawn) {
            table.tileGrid[13][0] = tile;
            table.curPlayer = 0;
            table.hasDrawn = 1;
            wins = (Boolean) Game.call(table, "canWinWithDrawn");
        } else {
            // From a discard: the opponent's pile count is set to 1 and its row 1 holds the tile,
            // as if player 1 had just thrown it, so the wait and last-tile checks find it there.
            table.discardGrid[0][1] = 1;
            table.discardGrid[1][1] = tile;
            table.curPlayer = 1;
            table.hasDrawn = 0;
            wins = (Boolean) Game.call(table, "canWinWith", 0, tile);
        }
        // A test hand that does not win fails here, before any fan is checked, so it shows as this
        // message rather than as a wrong fan.
        assertTrue("not a winning hand", wins);
        // declareWin builds winningHand and the handChecker that the tests read.
        Game.call(table, "declareWin", 0);
        return table;
    }

    /**
     * Shorthands for a fully concealed hand won by a draw or by a discard.
     */
    static HandChecker drawn(int... hand) throws Exception {
        return win(true, NONE, hand).handChecker;
    }

    static HandChecker discard(int... hand) throws Exception {
        return win(false, NONE, hand).handChecker;
    }

    /**
     * In these hands 30 to 33 act as the winds and 34 to 36 as the dragons. Each positive case is
     * paired with the neighbouring fan it must exclude; for example, four wind pongs are big four
     * winds, not little.
     */
    @Test
    public void windsAndDragons() throws Exception {
        HandChecker hand = drawn(30, 30, 30, 31, 31, 31, 32, 32, 32, 33, 33, 33, 5, 5);
        assertTrue(hand.isBigFourWinds());
        assertFalse(hand.isLittleFourWinds());
        hand = drawn(30, 30, 30, 31, 31, 31, 32, 32, 32, 0, 1, 2, 33, 33);
        assertTrue(hand.isLittleFourWinds());
        assertTrue(hand.isBigThreeWinds());
        assertFalse(hand.isBigFourWinds());
        hand = drawn(34, 34, 34, 35, 35, 35, 36, 36, 36, 0, 1, 2, 5, 5);
        assertTrue(hand.isBigThreeDragons());
        assertFalse(hand.isLittleThreeDragons());
        // Two dragon pongs with the third dragon as the pair make little three dragons. The test
        // expects this to count as two dragon pongs as well, but not as a single dragon pong.
        hand = drawn(34, 34, 34, 35, 35, 35, 0, 1, 2, 10, 11, 12, 36, 36);
        assertTrue(hand.isLittleThreeDragons());
        assertTrue(hand.isTwoDragonPongs());
        assertFalse(hand.isDragonPong());
        hand = drawn(34, 34, 34, 3, 4, 5, 0, 1, 2, 10, 11, 12, 36, 36);
        assertTrue(hand.isDragonPong());
        assertFalse(hand.isTwoDragonPongs());
    }

    @Test
    public void suitsAndColours() throws Exception {
        // Tiles from 0 to 8 alone make a full flush; putting the wind pong 30 in place of a chow
        // turns it into a half flush.
        HandChecker hand = drawn(0, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 5, 5);
        assertTrue(hand.isFullFlush());
        assertFalse(hand.isHalfFlush());
        assertFalse(hand.isNineGates());
        hand = drawn(0, 1, 2, 3, 4, 5, 6, 7, 8, 30, 30, 30, 5, 5);
        assertTrue(hand.isHalfFlush());
        assertFalse(hand.isFullFlush());
        // Nine gates: 0,0,0, then 1 through 7, then 8,8,8, with the drawn 4 completing it.
        assertTrue(drawn(0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 8, 8, 4).isNineGates());
        assertTrue(drawn(30, 30, 30, 31, 31, 31, 34, 34, 34, 35, 35, 35, 36, 36).isAllHonors());
        // All green accepts 11, 12, 13, 15, 17 and the dragon 35; swapping in a 14 through the
        // chow 12,13,14 breaks it.
        hand = drawn(11, 12, 13, 11, 12, 13, 15, 15, 15, 17, 17, 17, 35, 35);
        assertTrue(hand.isAllGreen());
        assertFalse(drawn(12, 13, 14, 11, 12, 13, 15, 15, 15, 17, 17, 17, 35, 35).isAllGreen());
        hand = drawn(0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 30, 30, 34, 34);
        assertTrue(hand.isAllTypes());
        assertFalse(hand.isNoHonors());
        // Chows in two suits plus honours with the third suit missing: one voided suit, and
        // therefore not all types.
        hand = drawn(0, 1, 2, 10, 11, 12, 3, 4, 5, 30, 30, 30, 34, 34);
        assertTrue(hand.isOneVoidedSuit());
        assertFalse(hand.isAllTypes());
    }

    @Test
    public void chows() throws Exception {
        // 0 to 8 in one suit is a pure straight; its 0,1,2 and 6,7,8 chows give a
        // two-terminal-chows count of 1, and the test expects a short straight too.
        HandChecker hand = drawn(0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 30, 30);
        assertTrue(hand.isPureStraight());
        assertFalse(hand.isMixedStraight());
        assertEquals(1, hand.twoTerminalChowsCount());
        assertTrue(hand.isShortStraight());
        // The runs 0,1,2, then 13,14,15, then 26,27,28 continue one another across three suits: a
        // mixed straight.
        hand = drawn(0, 1, 2, 13, 14, 15, 26, 27, 28, 30, 30, 30, 5, 5);
        assertTrue(hand.isMixedStraight());
        assertFalse(hand.isPureStraight());
        // The same run 0,1,2 in all three suits is a mixed triple chow and counts no mixed double
        // chow; moving one suit off that run leaves exactly one mixed double chow.
        hand = drawn(0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 30, 30, 5, 5);
        assertTrue(hand.isMixedTripleChow());
        assertEquals(0, hand.mixedDoubleChowCount());
        hand = drawn(0, 1, 2, 10, 11, 12, 23, 24, 25, 30, 30, 30, 5, 5);
        assertFalse(hand.isMixedTripleChow());
        assertEquals(1, hand.mixedDoubleChowCount());
        // three equal concealed chows are read as three pongs; exposed, they stay chows
        hand = win(true, new int[] { 1, 2, 3, 1, 2, 3, 1, 2, 3 }, 30, 30, 30, 5, 5).handChecker;
        assertTrue(hand.isPureTripleChow());
        assertEquals(0, hand.pureDoubleChowCount());
        // Two identical concealed chows 1,2,3 give one pure double chow and no triple.
        hand = drawn(1, 2, 3, 1, 2, 3, 11, 12, 13, 30, 30, 30, 5, 5);
        assertEquals(1, hand.pureDoubleChowCount());
        assertFalse(hand.isPureTripleChow());
        // Three exposed 1,2,3 chows plus the same chow concealed: four identical chows.
        assertTrue(win(true, new int[] { 1, 2, 3, 1, 2, 3, 1, 2, 3 }, 1, 2, 3, 5, 5).handChecker.isQuadrupleChow());
        // Chows stepping by one (0,1,2 / 1,2,3 / 2,3,4) are pure shifted chows; four chows
        // stepping by two are four pure shifted chows.
        assertTrue(drawn(0, 1, 2, 1, 2, 3, 2, 3, 4, 30, 30, 30, 15, 15).isPureShiftedChows());
        assertTrue(drawn(0, 1, 2, 2, 3, 4, 4, 5, 6, 6, 7, 8, 15, 15).isFourPureShiftedChows());
        // The same step spread across suits: 0,1,2, then 11,12,13, then 22,23,24.
        hand = drawn(0, 1, 2, 11, 12, 13, 22, 23, 24, 30, 30, 30, 5, 5);
        assertTrue(hand.isMixedShiftedChows());
        assertFalse(hand.isPureShiftedChows());
        // Pure terminal chows here are two 0,1,2 chows and two 6,7,8 chows with a 4,4 pair, all in
        // one suit.
        hand = drawn(0, 1, 2, 0, 1, 2, 6, 7, 8, 6, 7, 8, 4, 4);
        assertTrue(hand.isPureTerminalChows());
        // Two suits each hold 0,1,2 and 6,7,8, with the pair 24,24 from the third suit:
        // three-suited terminal chows. With no pong it is also all chows, and a wind pair in place
        // of 24,24 breaks that.
        hand = drawn(0, 1, 2, 6, 7, 8, 10, 11, 12, 16, 17, 18, 24, 24);
        assertTrue(hand.isThreeSuitedTerminalChows());
        assertTrue(hand.isAllChows());
        assertFalse(drawn(0, 1, 2, 6, 7, 8, 10, 11, 12, 16, 17, 18, 30, 30).isAllChows());
    }

    @Test
    public void pongs() throws Exception {
        // A pong of 3 in each suit plus a wind pong gives triple triplet and all pongs, but not
        // double pong. The next hand, with only 3 and 13 matching, is a double pong.
        HandChecker hand = drawn(3, 3, 3, 13, 13, 13, 23, 23, 23, 30, 30, 30, 5, 5);
        assertTrue(hand.isTripleTriplet());
        assertTrue(hand.isAllPongs());
        assertFalse(hand.isDoublePong());
        hand = drawn(3, 3, 3, 13, 13, 13, 24, 24, 24, 0, 1, 2, 5, 5);
        assertTrue(hand.isDoublePong());
        assertFalse(hand.isTripleTriplet());
        assertFalse(hand.isAllPongs());
        // Pongs 2, 3, 4 in one suit with an honour pong are pure shifted pongs, and 2, 3, 4, 5
        // make the four-pong fan. The pongs 2, 13, 24 step across the suits instead.
        assertTrue(drawn(2, 2, 2, 3, 3, 3, 4, 4, 4, 30, 30, 30, 15, 15).isPureShiftedPongs());
        assertTrue(drawn(2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 15, 15).isFourPureShiftedPongs());
        assertTrue(drawn(2, 2, 2, 13, 13, 13, 24, 24, 24, 30, 30, 30, 15, 15).isMixedShiftedPongs());
        // Taken mod 10, the pongs and pair are 1, 3, 5, 7 and 1 and pass. A 22 pair, 2 mod 10,
        // makes the same hand fail.
        assertTrue(drawn(1, 1, 1, 3, 3, 3, 15, 15, 15, 27, 27, 27, 21, 21).isAllEvenPongs());
        assertFalse(drawn(1, 1, 1, 3, 3, 3, 15, 15, 15, 27, 27, 27, 22, 22).isAllEvenPongs());
        // The pongs of 0, 18 and 31 make the count 3; the pong of 4 is not counted.
        assertEquals(3, drawn(0, 0, 0, 18, 18, 18, 31, 31, 31, 4, 4, 4, 5, 5).terminalPongCount());
        // All four 5s are used, three in a pong and one inside the 3,4,5 chow, with no kong: a
        // tile hog.
        assertTrue(drawn(5, 5, 5, 3, 4, 5, 0, 1, 2, 10, 11, 12, 30, 30).isTileHog());
    }

    @Test
    public void concealedPongsCountTheDiscardAsOpen() throws Exception {
        // The winning 30 completes the 30 pong. Won by a draw, all four pongs stay concealed. Won
        // from a discard, that pong counts as open and leaves three concealed pongs; with one pong
        // swapped for a chow, two are left.
        HandChecker hand = drawn(3, 3, 3, 13, 13, 13, 24, 24, 24, 30, 30, 5, 5, 30);
        assertTrue(hand.isFourConcealedPongs());
        hand = discard(3, 3, 3, 13, 13, 13, 24, 24, 24, 30, 30, 5, 5, 30);
        assertFalse(hand.isFourConcealedPongs());
        assertTrue(hand.isThreeConcealedPongs());
        hand = discard(3, 3, 3, 13, 13, 13, 0, 1, 2, 30, 30, 5, 5, 30);
        assertTrue(hand.isTwoConcealedPongs());
    }

    @Test
    public void kongs() throws Exception {
        // The exposed rows 7,-10,7 are expected to read as a melded kong, and -1,7,-11 as a
        // concealed one. A hand whose only exposed set is that concealed kong still counts as
        // fully concealed.
        MahjongTable table = win(true, new int[] { 7, -10, 7 }, 0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 30);
        assertEquals(1, table.handChecker.meldedKongCount());
        assertFalse(table.handChecker.isConcealedKong());
        table = win(true, new int[] { -1, 7, -11 }, 0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 30);
        assertTrue(table.handChecker.isConcealedKong());
        assertEquals(0, table.handChecker.meldedKongCount());
        assertTrue(table.handChecker.isFullyConcealed());
        // Two melded kongs are not three kongs. One melded and two concealed kongs make three
        // kongs, with two of them concealed.
        table = win(true, new int[] { 7, -10, 7, 15, -10, 15 }, 0, 1, 2, 20, 21, 22, 30, 30);
        assertTrue(table.handChecker.isTwoMeldedKongs());
        assertFalse(table.handChecker.isThreeKongs(0));
        table = win(true, new int[] { 7, -10, 7, -1, 15, -11, -1, 25, -11 }, 20, 21, 22, 30, 30);
        assertTrue(table.handChecker.isThreeKongs(0));
        assertTrue(table.handChecker.isTwoConcealedKongs());
        // Four kongs with only the 30 pair concealed: isFourKongs holds with argument 0 and not
        // with 1.
        table = win(true, new int[] { 7, -10, 7, -1, 15, -11, -1, 25, -11, 33, -10, 33 }, 30, 30);
        assertTrue(table.handChecker.isFourKongs(0));
        assertFalse(table.handChecker.isFourKongs(1));
        // the drawn 5 added to the exposed pong marks that pong, not the chow that holds a 5 too
        table = new MahjongTable(canvas);
        // Rows 0 to 5 are the exposed chow 3,4,5 and the pong 5,5,5, and slot 13 holds the drawn
        // fourth 5 that declareKong adds to the pong. Slot 13 is then given a 30, which pairs with
        // the 30 in slot 12 to win.
        int[] rows = { 3, 4, 5, 5, 5, 5, 10, 11, 12, 20, 21, 22, 30, 5 };
        table.columnCount[0] = 6;
        for (int i = 0; i < 14; i++) {
            table.tileGrid[i][0] = rows[i];
        }
        Game.call(table, "declareKong", 0);
        table.tileGrid[13][0] = 30;
        table.hasDrawn = 1;
        assertTrue((Boolean) Game.call(table, "canWinWithDrawn"));
        Game.call(table, "declareWin", 0);
        assertEquals(1, table.handChecker.meldedKongCount());
    }

    @Test
    public void tileRanges() throws Exception {
        // Every tile is at position 1 to 7 of its suit: all simples. In the outside hand below
        // every set and the pair hold a terminal or an honour: 0,1,2, then 16,17,18, 20,20,20, the
        // wind pong and the 8 pair.
        HandChecker hand = drawn(1, 2, 3, 13, 14, 15, 25, 26, 27, 4, 4, 4, 17, 17);
        assertTrue(hand.isAllSimples());
        assertFalse(hand.isOutsideHand());
        hand = drawn(0, 1, 2, 16, 17, 18, 20, 20, 20, 30, 30, 30, 8, 8);
        assertTrue(hand.isOutsideHand());
        assertFalse(hand.isAllSimples());
        // Upper, middle and lower tiles keep to suit positions 6 to 8, 3 to 5 and 0 to 2. The
        // wider bands 5 to 8 and 0 to 3 give upper four and lower four, which exclude the narrower
        // fans.
        assertTrue(drawn(6, 7, 8, 16, 17, 18, 26, 27, 28, 7, 7, 7, 8, 8).isUpperTiles());
        assertTrue(drawn(3, 4, 5, 13, 14, 15, 23, 24, 25, 4, 4, 4, 5, 5).isMiddleTiles());
        assertTrue(drawn(0, 1, 2, 10, 11, 12, 20, 21, 22, 1, 1, 1, 2, 2).isLowerTiles());
        hand = drawn(5, 6, 7, 15, 16, 17, 26, 27, 28, 5, 5, 5, 8, 8);
        assertTrue(hand.isUpperFour());
        assertFalse(hand.isUpperTiles());
        hand = drawn(0, 1, 2, 11, 12, 13, 21, 22, 23, 3, 3, 3, 2, 2);
        assertTrue(hand.isLowerFour());
        assertFalse(hand.isLowerTiles());
        // Every set and the pair hold a position-4 tile (4, 14, 24): all fives. A 5,5 pair breaks
        // it.
        hand = drawn(3, 4, 5, 12, 13, 14, 24, 25, 26, 14, 14, 14, 4, 4);
        assertTrue(hand.isAllFives());
        assertFalse(drawn(3, 4, 5, 12, 13, 14, 24, 25, 26, 14, 14, 14, 5, 5).isAllFives());
        // Reversible tiles, checked with a dragon pong at 36 and the listed suit tiles.
        assertTrue(drawn(20, 21, 22, 22, 23, 24, 13, 14, 15, 36, 36, 36, 28, 28).isReversibleTiles());
        // Pongs and pair only at suit positions 0 and 8 make all terminals. Putting honour pongs
        // among them makes all terminals and honours instead.
        assertTrue(drawn(0, 0, 0, 8, 8, 8, 10, 10, 10, 18, 18, 18, 20, 20).isAllTerminals());
        hand = drawn(0, 0, 0, 8, 8, 8, 30, 30, 30, 34, 34, 34, 18, 18);
        assertTrue(hand.isAllTerminalsAndHonors());
        assertFalse(hand.isAllTerminals());
    }

    @Test
    public void waits() throws Exception {
        // Winning on the lone 5 to pair it is a single wait, not a closed one.
        HandChecker hand = discard(0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 30, 30, 5, 5);
        assertTrue(hand.isSingleWait());
        assertFalse(hand.isClosedWait());
        // 20 and 22 waiting on 21 is a closed wait. 21,22 waiting on 23 can also take 20, so it
        // scores as neither.
        hand = discard(0, 1, 2, 10, 11, 12, 20, 22, 30, 30, 30, 5, 5, 21);
        assertTrue(hand.isClosedWait());
        assertFalse(hand.isSingleWait());
        hand = discard(0, 1, 2, 10, 11, 12, 21, 22, 30, 30, 30, 5, 5, 23);
        assertFalse(hand.isClosedWait());
        assertFalse(hand.isSingleWait());
        // only a wait on that one tile alone counts
        assertFalse(discard(0, 1, 2, 10, 11, 12, 30, 30, 30, 23, 25, 25, 25, 24).isClosedWait());
        // 3,4,4,5 can be completed only by a 4; the test expects this to score as a closed wait,
        // not a single wait.
        hand = discard(10, 11, 12, 20, 21, 22, 30, 30, 30, 3, 4, 4, 5, 4);
        assertTrue(hand.isClosedWait());
        assertFalse(hand.isSingleWait());
        // 0,1,2,3 is completed by either 0 or 3, so pairing the 3 is not a single wait.
        assertFalse(discard(0, 1, 2, 3, 10, 11, 12, 20, 21, 22, 30, 30, 30, 3).isSingleWait());
        // 0,1,2,2 is completed only by 2, so pairing it is a single wait.
        assertTrue(discard(10, 11, 12, 20, 21, 22, 30, 30, 30, 0, 1, 2, 2, 2).isSingleWait());
    }

    @Test
    public void howTheHandWasMadeAndWon() throws Exception {
        // All four sets exposed and the pair won off a discard: a melded hand. The same hand won
        // by a draw is not melded.
        MahjongTable table = win(false, new int[] { 0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 30, 30 }, 5, 5);
        assertTrue(table.handChecker.isMeldedHand());
        assertFalse(table.handChecker.isConcealedHand());
        table = win(true, new int[] { 0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 30, 30 }, 5, 5);
        assertFalse(table.handChecker.isMeldedHand());
        // Nothing exposed but won on a discard: a concealed hand, yet not a fully concealed one.
        HandChecker hand = discard(0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 30, 30, 5, 5);
        assertTrue(hand.isConcealedHand());
        assertFalse(hand.isFullyConcealed());
        table = win(true, NONE, 0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 30, 30, 5, 5);
        assertFalse(table.handChecker.isLastTileDraw());
        // The checker is queried again after declareWin. Both discard counts at 27, or the wall
        // count down to 10, each make isLastTileDraw true.
        table.discardGrid[0][0] = table.discardGrid[0][1] = 27;
        assertTrue(table.handChecker.isLastTileDraw());
        table.discardGrid[0][0] = table.discardGrid[0][1] = 0;
        table.wall[0] = 10;
        assertTrue(table.handChecker.isLastTileDraw());
        // self-drawn scores on its own, so the hand is no chicken hand
        table = win(true, new int[] { 0, 1, 2, 15, 16, 17, 25, 25, 25 }, 30, 30, 11, 12, 13);
        assertFalse(table.handChecker.isChickenHand());
        // The win is on the opponent's 21. With the player's pile holding 21,21 it is not the last
        // tile. A third 21 in that pile leaves the winning tile as the fourth copy, and isLastTile
        // holds.
        table = win(false, NONE, 0, 1, 2, 10, 11, 12, 20, 22, 30, 30, 30, 5, 5, 21);
        table.discardGrid[0][0] = 2;
        table.discardGrid[1][0] = 21;
        table.discardGrid[2][0] = 21;
        assertFalse(table.handChecker.isLastTile());
        table.discardGrid[0][0] = 3;
        table.discardGrid[3][0] = 21;
        assertTrue(table.handChecker.isLastTile());
        // Robbing the kong is read from the claim fields: it holds once pendingClaim is 3,
        // claimant is 1 and claimTile is the winning 21.
        assertFalse(table.handChecker.isRobbingKong());
        table.pendingClaim = 3;
        table.claimant = 1;
        table.claimTile = 21;
        assertTrue(table.handChecker.isRobbingKong());
    }

    @Test
    public void sevenPairsAndKnittedHands() throws Exception {
        // Pairs 0 through 6 in one suit are linked seven pairs; a gap at 7 keeps seven pairs but
        // loses the link.
        MahjongTable table = win(true, NONE, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6);
        assertTrue(table.sevenPairs);
        assertTrue(table.handChecker.isLinkedSevenPairs());
        table = win(true, NONE, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 7, 7);
        assertTrue(table.sevenPairs);
        assertFalse(table.handChecker.isLinkedSevenPairs());
        // 0,3,6, 11,14,17 and 22,25,28 with five honours make a knitted hand. All seven honours
        // with fewer suited tiles are expected to read as seven stars not connected instead.
        table = win(true, NONE, 0, 3, 6, 11, 14, 17, 22, 25, 28, 30, 31, 32, 33, 34);
        assertTrue(table.knittedHand);
        assertFalse(table.handChecker.isSevenStarsNotConnected());
        table = win(true, NONE, 0, 3, 6, 11, 14, 22, 25, 30, 31, 32, 33, 34, 35, 36);
        assertTrue(table.handChecker.isSevenStarsNotConnected());
        table = new MahjongTable(canvas);
        // 0,3,6 and 10,13 repeat the same suit positions, so isSpecialHand(0) rejects the hand and
        // leaves knittedHand unset.
        int[] sameGroup = { 0, 3, 6, 10, 13, 22, 25, 30, 31, 32, 33, 34, 35, 36 };
        for (int i = 0; i < 14; i++) {
            table.tileGrid[i][0] = sameGroup[i];
        }
        assertFalse(table.handChecker.isSpecialHand(0));
        assertFalse(table.knittedHand);
        // A thirteen-orphans win puts its entry first in fanList.
        table = win(true, NONE, 0, 8, 10, 18, 20, 28, 30, 31, 32, 33, 34, 35, 36, 36);
        assertTrue(table.thirteenOrphans);
        Game.call(table, "countFan");
        assertEquals("13\u4e48 13\u756a", table.fanList.firstElement());
        // a special hand tested for player 0 is not what player 1's plain win scores
        int[][] tested = { { 0, 3, 6, 11, 14, 17, 22, 25, 28, 30, 31, 32, 33, 34 },
                { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6 },
                { 0, 8, 10, 18, 20, 28, 30, 31, 32, 33, 34, 35, 3, 36 } };
        String[] entries = { "\u5168\u4e0d\u9760 6\u756a", "\u4e03\u5c0f\u5bf9 3\u756a", "13\u4e48 13\u756a" };
        int[] plain = { 0, 1, 2, 10, 11, 12, 20, 21, 22, 3, 4, 5, 30, 30 };
        // Player 0 holds 13 special tiles with slot 13 empty at -1, and player 1 holds a plain
        // 14-tile win. canWinWith must accept the 14th tile for the first two cases and reject it
        // for the third, where a 3 sits among the orphans. Player 1 then wins by a draw, and its
        // fan list must not carry the entry of the hand tested for player 0.
        for (int k = 0; k < tested.length; k++) {
            table = new MahjongTable(canvas);
            for (int i = 0; i < 14; i++) {
                table.tileGrid[i][0] = i < 13 ? tested[k][i] : -1;
                table.tileGrid[i][1] = plain[i];
            }
            assertEquals(k < 2, Game.call(table, "canWinWith", 0, tested[k][13]));
            table.curPlayer = 1;
            table.hasDrawn = 1;
            assertTrue((Boolean) Game.call(table, "canWinWithDrawn"));
            Game.call(table, "declareWin", 1);
            Game.call(table, "countFan");
            assertFalse(entries[k], table.fanList.contains(entries[k]));
        }
    }

    @Test
    public void theSettlementListsTheFans() throws Exception {
        // countFan returns the total fan. The last fanList entry is the total line with fan times
        // 100, so a 5-fan hand ends in 500. The test expects entries for the pure straight and for
        // the self-draw among the others.
        MahjongTable table = win(true, NONE, 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 30, 30);
        int fan = (Integer) Game.call(table, "countFan");
        assertTrue(table.fanList.contains("\u6e05\u9f99 3\u756a"));
        assertTrue(table.fanList.contains("\u81ea\u6478 1\u756a"));
        assertEquals("\u70b9\u548c\uff1a" + fan + "\u756a\u00d7100 = " + fan * 100, table.fanList.lastElement());
        // Won from a discard with nothing else scoring: isChickenHand holds and its entry leads
        // fanList. The concealed discard win in the last line is not a chicken hand.
        table = win(false, new int[] { 0, 1, 2, 15, 16, 17, 25, 25, 25 }, 30, 30, 11, 12, 13);
        assertTrue(table.handChecker.isChickenHand());
        Game.call(table, "countFan");
        assertEquals("\u65e0\u756a\u548c 1\u756a", table.fanList.firstElement());
        assertFalse(discard(0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 30, 30, 5, 5).isChickenHand());
    }
}
