/**
 * The fan rules of the winner's hand, read from the table's own state.
 *
 * Tile codes are suit * 10 + rank, rank 0..8 for the numbers 1..9. Suit 0 is read as characters,
 * suit 1 as bamboo (10..18) and suit 2 as dots (20..28). Honours 30..33 are the winds (east,
 * south, west, north) and 34..36 the dragons (red, green, white).
 *
 * The melds come from winningHand as buildWinningHand and arrangeMelds leave it: four melds of
 * three in 0..11 and the pair in 12..13. Whether a meld is exposed or a kong is read from the
 * winner's tileGrid rows below columnCount.
 */
public final class HandChecker {

    public MahjongTable table;

    public HandChecker(MahjongTable table) {
        this.table = table;
    }

    // =========================================================
    // The hand
    // =========================================================

    private int winner() {
        // Any winner value but 1 is read as player 0.
        return table.winner == 1 ? 1 : 0;
    }

    private int winTile() {
        return table.selfDrawn ? table.lastDrawnTile : table.lastClaimTile;
    }

    private int waitType() {
        return table.selfDrawn ? table.drawWaitType : table.claimWaitType;
    }

    /** The winner's 14 tiles, kong markers replaced by the kong's tile. */
    private int[] tiles() {
        int[] tiles = new int[14];
        int player = winner();
        for (int i = 0; i < 14; i++) {
            int tile = table.tileGrid[i][player];
            // A -1 row takes the tile from the row below it, and a -10 or -11 row takes it from
            // the row above, so each kong marker counts as a copy of the kong's tile.
            if (tile == -1) {
                tile = table.tileGrid[i + 1][player];
            } else if (tile == -10 || tile == -11) {
                tile = table.tileGrid[i - 1][player];
            }
            tiles[i] = tile;
        }
        return tiles;
    }

    private int meld(int k) {
        return table.winningHand[k * 3];
    }

    private int pair() {
        return table.winningHand[12];
    }

    private boolean isPong(int k) {
        int[] hand = table.winningHand;
        return hand[k * 3] == hand[k * 3 + 1] && hand[k * 3 + 1] == hand[k * 3 + 2];
    }

    private boolean isChow(int k) {
        int[] hand = table.winningHand;
        return hand[k * 3] < 30 && hand[k * 3] + 1 == hand[k * 3 + 1] && hand[k * 3 + 1] + 1 == hand[k * 3 + 2];
    }

    private boolean isExposed(int k) {
        // Exposed melds fill the first rows of the grid, so meld k is exposed when its first row
        // lies below columnCount; for example, columnCount 6 marks melds 0 and 1.
        return k * 3 < table.columnCount[winner()];
    }

    private boolean isKong(int k) {
        int[][] grid = table.tileGrid;
        int player = winner();
        // A kong keeps its marker in the second (-10) or third (-11) row of its meld; -11 in the
        // third row alone marks the concealed one.
        return isExposed(k) && (grid[k * 3 + 1][player] == -10 || grid[k * 3 + 2][player] == -11);
    }

    private boolean isConcealedKongAt(int k) {
        return isExposed(k) && table.tileGrid[k * 3 + 2][winner()] == -11;
    }

    /**
     * A pong made in the hand, or a concealed kong. A pong that the winning discard completed
     * (wait type 3) is open.
     */
    private boolean isConcealedPong(int k) {
        if (!isPong(k)) {
            return false;
        }
        if (isExposed(k)) {
            return isConcealedKongAt(k);
        }
        // A pong held in the hand is concealed unless the winning discard completed it.
        return table.selfDrawn || waitType() != 3 || meld(k) != winTile();
    }

    private static boolean isHonor(int tile) {
        return tile >= 30;
    }

    private static boolean isTerminal(int tile) {
        // Rank 0 or 8 gives the numbers 1 and 9; honours are never terminals.
        return tile < 30 && (tile % 10 == 0 || tile % 10 == 8);
    }

    private static boolean isWind(int tile) {
        return tile >= 30 && tile <= 33;
    }

    private static boolean isDragon(int tile) {
        return tile >= 34 && tile <= 36;
    }

    private int pongCount() {
        int count = 0;
        for (int k = 0; k < 4; k++) {
            if (isPong(k)) {
                count++;
            }
        }
        return count;
    }

    private int chowCount() {
        // Every meld is read as a pong or a chow, so the melds that are not pongs count as chows.
        return 4 - pongCount();
    }

    private int kongCount() {
        int count = 0;
        for (int k = 0; k < 4; k++) {
            if (isKong(k)) {
                count++;
            }
        }
        return count;
    }

    private int concealedKongCount() {
        int count = 0;
        for (int k = 0; k < 4; k++) {
            if (isConcealedKongAt(k)) {
                count++;
            }
        }
        return count;
    }

    private int concealedPongCount() {
        int count = 0;
        for (int k = 0; k < 4; k++) {
            if (isConcealedPong(k)) {
                count++;
            }
        }
        return count;
    }

    private boolean hasExposedMeld() {
        for (int k = 0; k < 4; k++) {
            if (isExposed(k) && !isConcealedKongAt(k)) {
                return true;
            }
        }
        return false;
    }

    private int pongCount(int from, int to) {
        int count = 0;
        for (int k = 0; k < 4; k++) {
            if (isPong(k) && meld(k) >= from && meld(k) <= to) {
                count++;
            }
        }
        return count;
    }

    private boolean hasPong(int tile) {
        for (int k = 0; k < 4; k++) {
            if (isPong(k) && meld(k) == tile) {
                return true;
            }
        }
        return false;
    }

    private int chowCount(int first) {
        int count = 0;
        for (int k = 0; k < 4; k++) {
            if (isChow(k) && meld(k) == first) {
                count++;
            }
        }
        return count;
    }

    /** True when every tile of the hand passes the test named by kind. */
    private boolean all(int kind) {
        int[] tiles = tiles();
        for (int i = 0; i < tiles.length; i++) {
            int tile = tiles[i];
            // Only tiles below 30 use rank, since every branch that reads it first rules out
            // honours.
            int rank = tile % 10;
            boolean ok;
            switch (kind) {
            case 0: // all green
                ok = tile == 11 || tile == 12 || tile == 13 || tile == 15 || tile == 17 || tile == 35;
                break;
            case 1: // terminals
                ok = isTerminal(tile);
                break;
            case 2: // honours
                ok = isHonor(tile);
                break;
            case 3: // terminals and honours
                ok = isTerminal(tile) || isHonor(tile);
                break;
            case 4: // upper tiles 7..9
                ok = !isHonor(tile) && rank >= 6;
                break;
            case 5: // middle tiles 4..6
                ok = !isHonor(tile) && rank >= 3 && rank <= 5;
                break;
            case 6: // lower tiles 1..3
                ok = !isHonor(tile) && rank <= 2;
                break;
            case 7: // upper four 6..9
                ok = !isHonor(tile) && rank >= 5;
                break;
            case 8: // lower four 1..4
                ok = !isHonor(tile) && rank <= 3;
                break;
            case 9: // reversible: dots 1234589, bamboo 245689, white dragon
                ok = tile == 20 || tile == 21 || tile == 22 || tile == 23 || tile == 24 || tile == 27 || tile == 28
                        || tile == 11 || tile == 13 || tile == 14 || tile == 15 || tile == 17 || tile == 18
                        || tile == 36;
                break;
            case 10: // simples
                ok = !isHonor(tile) && !isTerminal(tile);
                break;
            case 11: // even ranks 2, 4, 6, 8
                // Rank is the number minus one, so odd ranks hold the even numbers: rank 1 is the
                // 2.
                ok = !isHonor(tile) && rank % 2 == 1;
                break;
            default: // no honours
                ok = !isHonor(tile);
                break;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Bit 0..2 for each suit held, bit 3 for winds, bit 4 for dragons. */
    private int kinds() {
        int[] tiles = tiles();
        int kinds = 0;
        for (int i = 0; i < tiles.length; i++) {
            if (isWind(tiles[i])) {
                kinds |= 8;
            } else if (isDragon(tiles[i])) {
                kinds |= 16;
            } else {
                // Suit 0, 1 or 2 sets bit 0, 1 or 2; for example, bamboo and a red dragon give 2 |
                // 16 = 18.
                kinds |= 1 << (tiles[i] / 10);
            }
        }
        return kinds;
    }

    private static int suitCount(int kinds) {
        return (kinds & 1) + (kinds >> 1 & 1) + (kinds >> 2 & 1);
    }

    /** Three melds of the given type (pong or chow) in three suits, ranks first + shift * n. */
    private boolean threeSuits(boolean pongs, int shift) {
        for (int first = 0; first + 2 * shift <= 8; first++) {
            for (int a = 0; a < 3; a++) {
                for (int b = 0; b < 3; b++) {
                    // a, b and c run through the six orders of suits 0, 1 and 2; for example, a =
                    // 1 and b = 0 give c = 2, testing 10 + first, 0 + first + shift and 20 + first
                    // + 2 * shift.
                    int c = 3 - a - b;
                    if (a == b || c < 0 || c > 2 || c == a || c == b) {
                        continue;
                    }
                    if (has(pongs, a * 10 + first) && has(pongs, b * 10 + first + shift)
                            && has(pongs, c * 10 + first + 2 * shift)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Melds of the given type in one suit, count of them, ranks first + shift * n. */
    private boolean oneSuit(boolean pongs, int count, int shift) {
        for (int suit = 0; suit < 3; suit++) {
            // The last meld must start within rank 8; for a pure straight (count 3, shift 3) only
            // first = 0 fits, testing 123, 456 and 789.
            for (int first = 0; first + (count - 1) * shift <= 8; first++) {
                int found = 0;
                while (found < count && has(pongs, suit * 10 + first + found * shift)) {
                    found++;
                }
                if (found == count) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean has(boolean pongs, int first) {
        return pongs ? hasPong(first) : chowCount(first) > 0;
    }

    // =========================================================
    // Knitted hands
    // =========================================================

    /**
     * The knitted hands: 14 different concealed tiles, honours and suited tiles of 147, 258 and
     * 369, each run in its own suit. Sets the table's knittedHand to the result for the hand tested.
     */
    public boolean isSpecialHand(int player) {
        // Cleared first, so a failed test never leaves an earlier true behind.
        table.knittedHand = false;
        if (table.columnCount[player] > 0) {
            return false;
        }
        int[] groupOfSuit = {-1, -1, -1};
        boolean[] groupUsed = new boolean[3];
        for (int i = 0; i < 14; i++) {
            int tile = table.tileGrid[i][player];
            // Every tile must appear exactly once in the hand, which also makes the hand fully
            // concealed.
            if (table.countTile(player, tile, 0, 13) != 1 || tile < 0 || tile > 36 || tile % 10 > 8) {
                return false;
            }
            if (tile < 30) {
                int suit = tile / 10;
                // Ranks 0, 3 and 6 (the 1, 4 and 7) form group 0, and so on; each suit must keep
                // to one group, and no two suits may share one.
                int group = tile % 10 % 3;
                if (groupOfSuit[suit] == -1) {
                    if (groupUsed[group]) {
                        return false;
                    }
                    groupOfSuit[suit] = group;
                    groupUsed[group] = true;
                } else if (groupOfSuit[suit] != group) {
                    return false;
                }
            }
        }
        table.knittedHand = true;
        return true;
    }

    /** The knitted hand that holds all seven honours. */
    public boolean isSevenStarsNotConnected() {
        int[] tiles = tiles();
        int honors = 0;
        for (int i = 0; i < tiles.length; i++) {
            if (isHonor(tiles[i])) {
                honors++;
            }
        }
        // Seven honours and seven suited tiles make the 14 tiles.
        return table.knittedHand && honors == 7;
    }

    /** Seven pairs of seven consecutive ranks in one suit. */
    public boolean isLinkedSevenPairs() {
        int[] tiles = tiles();
        int low = 99;
        for (int i = 0; i < tiles.length; i++) {
            low = Math.min(low, tiles[i]);
        }
        // Seven pairs in a row need the lowest rank to be 2 or less, so that the run ends within
        // rank 8 of the same suit.
        if (low >= 30 || low % 10 > 2) {
            return false;
        }
        for (int i = 0; i < 7; i++) {
            if (table.countTile(winner(), low + i, 0, 13) != 2) {
                return false;
            }
        }
        return true;
    }

    // =========================================================
    // Fan rules
    // =========================================================

    public boolean isBigFourWinds() {
        return pongCount(30, 33) == 4;
    }

    public boolean isBigThreeDragons() {
        return pongCount(34, 36) == 3;
    }

    public boolean isAllGreen() {
        return all(0);
    }

    /** One suit, concealed, and the hand before the winning tile is 1112345678999. */
    public boolean isNineGates() {
        if (table.columnCount[winner()] > 0 || suitCount(kinds()) != 1 || (kinds() & 24) != 0) {
            return false;
        }
        int[] tiles = tiles();
        int[] counts = new int[9];
        for (int i = 0; i < tiles.length; i++) {
            // Only one suit and no honours passed the test above, so rank alone tells the tiles
            // apart.
            counts[tiles[i] % 10]++;
        }
        // The winning tile is taken out, so the 13 tiles left must count 3, 1, 1, 1, 1, 1, 1, 1
        // and 3.
        counts[winTile() % 10]--;
        for (int rank = 0; rank < 9; rank++) {
            if (counts[rank] != (rank == 0 || rank == 8 ? 3 : 1)) {
                return false;
            }
        }
        return true;
    }

    public boolean isFourKongs(int player) {
        return player == winner() && kongCount() == 4;
    }

    public boolean isAllTerminals() {
        return all(1);
    }

    public boolean isLittleFourWinds() {
        return pongCount(30, 33) == 3 && isWind(pair());
    }

    public boolean isLittleThreeDragons() {
        return pongCount(34, 36) == 2 && isDragon(pair());
    }

    public boolean isAllHonors() {
        return all(2);
    }

    public boolean isFourConcealedPongs() {
        return concealedPongCount() == 4;
    }

    /** 123 and 789 twice each in one suit, with a pair of 5 of that suit. */
    public boolean isPureTerminalChows() {
        // The pair's suit base; for example, a pair of 24 makes the chows tested start at 20 and
        // 26.
        int suit = pair() / 10 * 10;
        return pair() < 30 && pair() % 10 == 4 && chowCount(suit) == 2 && chowCount(suit + 6) == 2;
    }

    public boolean isQuadrupleChow() {
        return isChow(0) && chowCount(meld(0)) == 4;
    }

    public boolean isFourPureShiftedPongs() {
        return oneSuit(true, 4, 1);
    }

    public boolean isFourPureShiftedChows() {
        return oneSuit(false, 4, 1) || oneSuit(false, 4, 2);
    }

    public boolean isThreeKongs(int player) {
        return player == winner() && kongCount() == 3;
    }

    public boolean isAllTerminalsAndHonors() {
        int kinds = kinds();
        // Needs at least one honour and one suited tile, so a hand of only terminals or only
        // honours does not match.
        return all(3) && (kinds & 24) != 0 && (kinds & 7) != 0;
    }

    public boolean isAllEvenPongs() {
        return pongCount() == 4 && all(11);
    }

    public boolean isFullFlush() {
        return suitCount(kinds()) == 1 && (kinds() & 24) == 0;
    }

    public boolean isPureTripleChow() {
        for (int k = 0; k < 4; k++) {
            if (isChow(k) && chowCount(meld(k)) == 3) {
                return true;
            }
        }
        return false;
    }

    public boolean isPureShiftedPongs() {
        return oneSuit(true, 3, 1);
    }

    public boolean isUpperTiles() {
        return all(4);
    }

    public boolean isMiddleTiles() {
        return all(5);
    }

    public boolean isLowerTiles() {
        return all(6);
    }

    public boolean isPureStraight() {
        return oneSuit(false, 3, 3);
    }

    /** 123 and 789 in two suits, with a pair of 5 in the third. */
    public boolean isThreeSuitedTerminalChows() {
        if (pair() >= 30 || pair() % 10 != 4) {
            return false;
        }
        for (int suit = 0; suit < 3; suit++) {
            if (suit != pair() / 10 && (chowCount(suit * 10) != 1 || chowCount(suit * 10 + 6) != 1)) {
                return false;
            }
        }
        return true;
    }

    public boolean isPureShiftedChows() {
        return oneSuit(false, 3, 1) || oneSuit(false, 3, 2);
    }

    /** A 5 in every meld and in the pair. */
    public boolean isAllFives() {
        if (pair() >= 30 || pair() % 10 != 4) {
            return false;
        }
        for (int k = 0; k < 4; k++) {
            int rank = meld(k) % 10;
            // A chow holds a 5 when it starts at rank 2, 3 or 4.
            if (meld(k) >= 30 || (isPong(k) ? rank != 4 : rank < 2 || rank > 4)) {
                return false;
            }
        }
        return true;
    }

    public boolean isTripleTriplet() {
        return threeSuits(true, 0);
    }

    public boolean isThreeConcealedPongs() {
        return concealedPongCount() == 3;
    }

    public boolean isUpperFour() {
        return all(7);
    }

    public boolean isLowerFour() {
        return all(8);
    }

    public boolean isBigThreeWinds() {
        return pongCount(30, 33) == 3;
    }

    public boolean isMixedStraight() {
        return threeSuits(false, 3);
    }

    public boolean isReversibleTiles() {
        return all(9);
    }

    public boolean isMixedTripleChow() {
        return threeSuits(false, 0);
    }

    public boolean isMixedShiftedPongs() {
        return threeSuits(true, 1);
    }

    /** No other rule of this class holds for the hand. */
    public boolean isChickenHand() {
        // Every rule is checked, including the minor fans and a self-drawn win, so this is the
        // costliest test of the class.
        return !(isBigFourWinds() || isBigThreeDragons() || isAllGreen() || isNineGates() || isFourKongs(winner())
                || isAllTerminals() || isLittleFourWinds() || isLittleThreeDragons() || isAllHonors()
                || isFourConcealedPongs() || isPureTerminalChows() || isQuadrupleChow() || isFourPureShiftedPongs()
                || isFourPureShiftedChows() || isThreeKongs(winner()) || isAllTerminalsAndHonors()
                || isAllEvenPongs() || isFullFlush() || isPureTripleChow() || isPureShiftedPongs() || isUpperTiles()
                || isMiddleTiles() || isLowerTiles() || isPureStraight() || isThreeSuitedTerminalChows()
                || isPureShiftedChows() || isAllFives() || isTripleTriplet() || isThreeConcealedPongs()
                || isUpperFour() || isLowerFour() || isBigThreeWinds() || isMixedStraight() || isReversibleTiles()
                || isMixedTripleChow() || isMixedShiftedPongs() || isLastTileDraw() || isRobbingKong()
                || isAllPongs() || isHalfFlush() || isMixedShiftedChows() || isAllTypes() || isMeldedHand()
                || isTwoConcealedKongs() || isTwoDragonPongs() || isOutsideHand() || isFullyConcealed()
                || isTwoMeldedKongs() || isLastTile() || isDragonPong() || isConcealedHand() || isAllChows()
                || isTileHog() || isDoublePong() || isTwoConcealedPongs() || isConcealedKong() || isAllSimples()
                || pureDoubleChowCount() > 0 || mixedDoubleChowCount() > 0 || isShortStraight()
                || twoTerminalChowsCount() > 0 || terminalPongCount() > 0 || meldedKongCount() > 0
                || isOneVoidedSuit() || isNoHonors() || isClosedWait() || isSingleWait() || table.selfDrawn);
    }

    /**
     * Self-drawn on the last tile that drawFromWall gives out: the wall is down to its last 10
     * tiles, or the winner's discard, the 28th, ends the round.
     */
    public boolean isLastTileDraw() {
        return table.selfDrawn && (table.wall[0] <= 10 || table.discardGrid[0][winner()] >= 27);
    }

    /**
     * The table keeps no record of a robbed kong. It is read from the kong that the table still
     * has pending: a win on a discard of the tile that the other player is adding as a kong.
     */
    public boolean isRobbingKong() {
        return !table.selfDrawn && table.pendingClaim == 3 && table.claimant != winner()
                && table.claimTile == winTile();
    }

    public boolean isAllPongs() {
        return pongCount() == 4;
    }

    public boolean isHalfFlush() {
        return suitCount(kinds()) == 1 && (kinds() & 24) != 0;
    }

    public boolean isMixedShiftedChows() {
        return threeSuits(false, 1);
    }

    public boolean isAllTypes() {
        return kinds() == 31;
    }

    /** Four exposed melds and a win on a discard. */
    public boolean isMeldedHand() {
        // Twelve exposed rows are four melds of three; a concealed kong among them rules the hand
        // out.
        return !table.selfDrawn && table.columnCount[winner()] == 12 && concealedKongCount() == 0;
    }

    public boolean isTwoConcealedKongs() {
        return concealedKongCount() == 2;
    }

    public boolean isTwoDragonPongs() {
        return pongCount(34, 36) == 2;
    }

    /** A terminal or honour in every meld and in the pair. */
    public boolean isOutsideHand() {
        if (!isTerminal(pair()) && !isHonor(pair())) {
            return false;
        }
        for (int k = 0; k < 4; k++) {
            int tile = meld(k);
            // A chow starting at rank 6 (789) ends on a terminal; one starting at rank 0 already
            // passes isTerminal.
            boolean outside = isHonor(tile) || isTerminal(tile) || isChow(k) && tile % 10 == 6;
            if (!outside) {
                return false;
            }
        }
        return true;
    }

    public boolean isFullyConcealed() {
        return table.selfDrawn && !hasExposedMeld();
    }

    public boolean isTwoMeldedKongs() {
        return meldedKongCount() == 2;
    }

    /** The other three copies of the winning tile lie in the discards or in exposed melds. */
    public boolean isLastTile() {
        int tile = winTile();
        // A win on a discard starts one lower, so it needs four copies counted here instead of
        // three.
        int seen = table.selfDrawn ? 0 : -1;
        for (int player = 0; player < 2; player++) {
            // Row 0 of discardGrid holds the count, and the discards fill rows 1 to that count.
            for (int i = 1; i <= table.discardGrid[0][player]; i++) {
                if (table.discardGrid[i][player] == tile) {
                    seen++;
                }
            }
            for (int i = 0; i < table.columnCount[player]; i++) {
                int row = table.tileGrid[i][player];
                // A -10 row is a kong copy of the tile in the row above.
                if (row == tile || row == -10 && table.tileGrid[i - 1][player] == tile) {
                    seen++;
                }
            }
        }
        return seen >= 3;
    }

    public boolean isDragonPong() {
        return pongCount(34, 36) == 1;
    }

    /** No exposed meld and a win on a discard. */
    public boolean isConcealedHand() {
        return !table.selfDrawn && !hasExposedMeld();
    }

    public boolean isAllChows() {
        return chowCount() == 4 && !isHonor(pair());
    }

    /** Four copies of one tile in the hand, none of them a kong. */
    public boolean isTileHog() {
        for (int i = 0; i < 14; i++) {
            if (table.countTile(5, table.winningHand[i], 0, 13) == 4) {
                return true;
            }
        }
        return false;
    }

    /** Two pongs of one rank in two suits. */
    public boolean isDoublePong() {
        for (int rank = 0; rank <= 8; rank++) {
            int suits = 0;
            for (int suit = 0; suit < 3; suit++) {
                if (hasPong(suit * 10 + rank)) {
                    suits++;
                }
            }
            if (suits == 2) {
                return true;
            }
        }
        return false;
    }

    public boolean isTwoConcealedPongs() {
        return concealedPongCount() == 2;
    }

    public boolean isConcealedKong() {
        return concealedKongCount() == 1;
    }

    public boolean isAllSimples() {
        return all(10);
    }

    /** Pairs of identical chows. */
    public int pureDoubleChowCount() {
        int count = 0;
        for (int k = 0; k < 4; k++) {
            if (isChow(k) && chowCount(meld(k)) == 2) {
                count++;
            }
        }
        // Each chow of a pair counts itself, so the total is halved; two 123 chows count 2 and
        // give 1. Three alike count none here, since each one has a count of 3.
        return count / 2;
    }

    /** Ranks whose chow stands in exactly two suits. */
    public int mixedDoubleChowCount() {
        int count = 0;
        // Chows start at rank 0 to 6.
        for (int rank = 0; rank <= 6; rank++) {
            int suits = 0;
            for (int suit = 0; suit < 3; suit++) {
                if (chowCount(suit * 10 + rank) > 0) {
                    suits++;
                }
            }
            if (suits == 2) {
                count++;
            }
        }
        return count;
    }

    /** Two chows of one suit that make six straight tiles. */
    public boolean isShortStraight() {
        for (int k = 0; k < 4; k++) {
            // Starting rank 3 or lower keeps the second chow's start within rank 6.
            if (isChow(k) && meld(k) % 10 <= 3 && chowCount(meld(k) + 3) > 0) {
                return true;
            }
        }
        return false;
    }

    /** Suits holding both 123 and 789. */
    public int twoTerminalChowsCount() {
        int count = 0;
        for (int suit = 0; suit < 3; suit++) {
            // Two 123 and two 789 in one suit count twice.
            count += Math.min(chowCount(suit * 10), chowCount(suit * 10 + 6));
        }
        return count;
    }

    /** Pongs of terminals or winds. */
    public int terminalPongCount() {
        int count = 0;
        for (int k = 0; k < 4; k++) {
            if (isPong(k) && (isTerminal(meld(k)) || isWind(meld(k)))) {
                count++;
            }
        }
        return count;
    }

    public int meldedKongCount() {
        return kongCount() - concealedKongCount();
    }

    public boolean isOneVoidedSuit() {
        return suitCount(kinds()) == 2;
    }

    public boolean isNoHonors() {
        return all(12);
    }

    /** Won on the middle tile of a concealed chow, and on no end of another; no other tile wins. */
    public boolean isClosedWait() {
        if (!isOnlyWait()) {
            return false;
        }
        int tile = winTile();
        boolean middle = false;
        for (int k = 0; k < 4; k++) {
            if (isChow(k) && !isExposed(k)) {
                if (meld(k) + 1 == tile) {
                    middle = true;
                } else if (meld(k) == tile || meld(k) + 2 == tile) {
                    return false;
                }
            }
        }
        return middle;
    }

    /** Won on the second tile of the pair, and no other tile wins; a closed wait on it counts instead. */
    public boolean isSingleWait() {
        // The closed wait is tested first, so a win that is both counts only as closed.
        return pair() == winTile() && !isClosedWait() && isOnlyWait();
    }

    /** No tile but the one won on completes the winner's other 13 tiles as melds and a pair. */
    private boolean isOnlyWait() {
        int player = winner();
        // arrangeMelds is run on the live table, so the grid and winningHand are saved here and
        // put back; without that, the caller would see the last trial hand instead of the winning
        // one.
        int[] saved = new int[14];
        int[] hand = new int[14];
        for (int i = 0; i < 14; i++) {
            saved[i] = table.tileGrid[i][player];
        }
        System.arraycopy(table.winningHand, 0, hand, 0, 14);
        boolean only = true;
        for (int tile = 0; tile <= 36 && only; tile++) {
            // Codes with rank 9 (9, 19, 29) are no tiles and are skipped; every other code up to
            // 36 replaces the winning tile in row 13.
            if (tile != winTile() && tile % 10 <= 8) {
                table.tileGrid[13][player] = tile;
                only = !table.arrangeMelds(player, table.columnCount[player], false);
                for (int i = 0; i < 14; i++) {
                    table.tileGrid[i][player] = saved[i];
                }
            }
        }
        System.arraycopy(hand, 0, table.winningHand, 0, 14);
        return only;
    }
}
