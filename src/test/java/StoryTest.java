/*
 * Drives one shared game instance through story mode with key presses and checks the game's fields
 * at each stop. The static canvas and table are set once in boot, and the tests run in name order,
 * each starting on the screen where the previous one stopped, so none can run alone or reordered.
 * Helpers poll for up to two seconds for sprite frames and wrapped text before asserting, and two
 * more replay the talk and story screens with fixed key sequences.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3, 4, 5, 8, 9 and 10: story mode from a new start to the next level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    /**
     * Shared by every test and set only in boot.
     */
    static MahjongCanvas canvas;

    static MahjongTable table;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = Game.boot();
        // Tests later write this table's fields directly to set up hands and flags.
        table = canvas.gameTable;
        Game.toMainMenu();
    }

    @Test
    public void a_newStartLeadsThroughTheIntroToTheMap() throws Exception {
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        Game.waitState(17);
        assertTrue(DialogueLoader.storyMode);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(16);
        // LEFT puts the map cursor on index 1, where FIRE only raises the locked warning and the
        // state stays 16.
        Game.press(Game.LEFT);
        assertEquals(1, canvas.mapIndex);
        Game.press(Game.FIRE);
        assertTrue(canvas.lockedWarning);
        assertEquals(16, DialogueLoader.state);
        // RIGHT moves back and FIRE enters, reaching state 18 with story level 1.
        Game.press(Game.RIGHT, Game.FIRE);
        Game.waitState(18);
        assertEquals(1, MahjongCanvas.storyLevel);
    }

    @Test
    public void b_preMatchTalkPlaysTheHeadsAndLoadsTheTable() throws Exception {
        // The first of the four talk lines must show as its words alone, with the head id taken
        // from its last mark.
        assertEquals(4, canvas.talkLines.length);
        showsTheWordsOnly(canvas.talkLines[0]);
        assertEquals("\u5b8b\u831c\u96ef:", DialogueLoader.speakerNames[0]);
        // Head id 3 for the first line and 0 after one FIRE; each head's sprite sheet must be
        // moving.
        assertEquals(3, canvas.headAnimId);
        assertTrue(plays(canvas.headAnimB));
        Game.press(Game.FIRE);
        assertEquals(0, canvas.headAnimId);
        assertTrue(plays(canvas.headAnimA));
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        Game.waitState(25);
        assertNotNull(canvas.actAnim);
        Vector<String> lines = new Vector<>();
        // At width 150 "one two" fits one entry, and every word gets a trailing space, so the
        // expected entry ends with a space.
        DialogueLoader.wordWrap(lines, "one two", 150, 1);
        assertEquals(Arrays.asList("one two "), lines);
        Game.press(Game.FIRE);
        Game.waitState(26);
    }

    /**
     * Polls the sheet's frame field through Game.get every 10 ms until it leaves 0 or two seconds
     * pass, then returns whether it moved, so a sheet stuck on frame 0 fails after the wait
     * instead of hanging.
     */
    static boolean plays(SpriteSheet head) throws Exception {
        long end = System.currentTimeMillis() + 2000;
        while ((Integer) Game.get(head, "frame") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return (Integer) Game.get(head, "frame") > 0;
    }

    /** The wrapped text of the line on screen leaves out its /NN marks; the last mark is the head. */
    static void showsTheWordsOnly(String line) throws Exception {
        long end = System.currentTimeMillis() + 2000;
        // Waits for needWrap to clear so showList holds the current line's parts; after two
        // seconds it asserts anyway.
        while (canvas.needWrap && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        StringBuilder shown = new StringBuilder();
        for (Object part : canvas.showList) {
            shown.append(part);
        }
        // Example: for "Hi/03 there/05" the expected text is "Hi there" and the expected head id
        // is 5.
        assertEquals(line.replaceAll("/\\d\\d", ""), shown.toString());
        // parseInt needs only digits after the last slash, so the line must end with its mark.
        assertEquals(Integer.parseInt(line.substring(line.lastIndexOf('/') + 1)), canvas.headAnimId);
    }

    @Test
    public void c_tianTingSellsAPresetReadyHand() throws Exception {
        Game.press(Game.LEFT_SOFT);
        Game.waitState(11);
        assertEquals(1500, canvas.roleMoney);
        // Column 0's first 13 tiles must equal the preset in ascending order, so the copied preset
        // is sorted before comparing.
        int[] dealt = new int[13];
        int[] preset = new int[13];
        for (int i = 0; i < 13; i++) {
            dealt[i] = table.tileGrid[i][0];
            preset[i] = table.presetLoader.presetTiles[i];
        }
        Arrays.sort(preset);
        assertArrayEquals(preset, dealt);
    }

    @Test
    public void d_saveBetweenRoundsIsReadBackByLoadStorySave() throws Exception {
        // Both flags are cleared first so the key sequence below runs with neither set.
        table.canHu = table.canKong = false;
        Game.press(Game.LEFT_SOFT);
        Game.waitState(21);
        Game.press(Game.DOWN, Game.FIRE, Game.LEFT_SOFT);
        assertTrue(canvas.saveShown);
        assertFalse(canvas.saveFailed);
        // 1400 is 100 below the 1500 seen right after the ready hand.
        assertEquals(1400, canvas.roleMoney);
        assertNotNull(Storage.load("save"));
        Game.press(Game.RIGHT_SOFT, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.LEFT_SOFT);
        Game.waitState(4);
        // With money and the save flag zeroed, the values asserted after loading can only come
        // from the stored save.
        canvas.roleMoney = 0;
        canvas.hasStorySave = 0;
        Game.press(Game.FIRE, Game.FIRE, Game.DOWN, Game.FIRE);
        Game.waitState(19);
        assertEquals(1, canvas.hasStorySave);
        assertEquals(1400, canvas.roleMoney);
        Game.press(Game.FIRE);
        Game.waitState(25);
        Game.press(Game.FIRE);
        Game.waitState(26);
    }

    @Test
    public void e_aWonMatchTellsItsStoryAndOpensTheNextLevel() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(11);
        Game.winTheMatch();
        // After the win the fan list must hold more than one entry.
        assertTrue(table.fanList.size() > 1);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(28);
        showsTheWordsOnly(DialogueLoader.storyLines[0]);
        // Winning level 1 raises maxLevel and level1 to 2 and sets the second unlocked flag.
        assertEquals(2, MahjongCanvas.maxLevel);
        assertEquals(2, canvas.level1);
        assertTrue(DialogueLoader.unlocked[1]);
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        Game.waitState(16);
        Game.press(Game.LEFT, Game.FIRE);
        Game.waitState(18);
        assertEquals(2, MahjongCanvas.storyLevel);
        assertEquals("\u53f8\u5f92\u6d69:", DialogueLoader.speakerNames[0]);
    }

    @Test
    public void f_aLevelPlayedBeforeKeepsItsStoryAfterALostMatch() throws Exception {
        talkToTheTable();
        canvas.roleMoney = 100;
        // The wall's first entry is set to 10.
        table.wall[0] = 10;
        // The discard is an honour that the opponent's concealed tiles neither hold nor can win on.
        for (int i = table.columnCount[1]; i < 13; i++) {
            table.tileGrid[i][1] = i % 9;
        }
        // Player 0's slot 13 holds tile 30, the tile selected below.
        table.tileGrid[13][0] = 30;
        table.curPlayer = 0;
        table.hasDrawn = 1;
        table.selectTile = 13;
        // With curPlayer 0, hasDrawn 1, selectTile 13 and phase 4, FIRE acts on slot 13; the loop
        // then polls every 20 ms for up to ten seconds until phase 100.
        table.phase = 4;
        Game.press(Game.FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (table.phase != 100 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(28);
        // After the lost match level2 must be 1.
        assertEquals(1, canvas.level2);
        toTheMapAndLevel(Game.RIGHT);
        Game.waitState(28);
        Thread.sleep(300);
        // Re-entering must keep level1 at 2 and a story of four lines.
        assertEquals(2, canvas.level1);
        assertEquals(4, DialogueLoader.storyLines.length);
    }

    @Test
    public void g_aWonSixthLevelOpensTheSeventh() throws Exception {
        // Raising maxLevel to 6 by hand skips levels 3 to 5, and 2000 money is set before the
        // match.
        MahjongCanvas.maxLevel = 6;
        canvas.roleMoney = 2000;
        toTheMapAndLevel(Game.LEFT, Game.UP);
        Game.waitState(18);
        talkToTheTable();
        Game.winTheMatch();
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(28);
        assertEquals(7, MahjongCanvas.maxLevel);
        // Index 6 is the seventh level, as index 1 was unlocked for the second.
        assertTrue(DialogueLoader.unlocked[6]);
    }

    /** Reads the four lines of the pre-match talk and declines the tian-ting: the table. */
    static void talkToTheTable() throws Exception {
        // Four FIREs read the talk lines from state 18 to state 25.
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        Game.waitState(25);
        Game.press(Game.FIRE);
        Game.waitState(26);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(11);
    }

    /** Reads the story on screen to its end, walks the map with these keys and enters the place. */
    static void toTheMapAndLevel(int... keys) throws Exception {
        // FIRE is pressed at most 20 times while the state stays 28, so an overlong story cannot
        // loop forever.
        for (int i = 0; i < 20 && DialogueLoader.state == 28; i++) {
            Game.press(Game.FIRE);
        }
        Game.waitState(16);
        Game.press(keys);
        Game.press(Game.FIRE);
    }
}
