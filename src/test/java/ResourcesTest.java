/*
 * Checks data read from the packaged resources: every table preset, the wall removal that presets
 * rely on, the talk text files and the sprite animation player. Each test builds its own table or
 * sheet on one booted canvas, so they do not depend on their order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The presets of /map.bin, the pre-match talk files and the animation player. */
public class ResourcesTest {

    static MahjongCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = Game.boot();
    }

    @Test
    public void everyPresetIsAReadyHandAndItsLastValueWinsIt() throws Exception {
        MahjongTable table = new MahjongTable(canvas);
        // Presets 0 to 171 are loaded as load(preset / 100, preset % 100); for example, 171
        // becomes load(1, 71). Tiles 0 to 12 of each preset must be waiting, and tile 13 must
        // complete them. load(-1, 71) is then expected to give the same tiles as the last one
        // loaded.
        for (int preset = 0; preset <= 171; preset++) {
            table.presetLoader.load(preset / 100, preset % 100);
            for (int i = 0; i < 13; i++) {
                table.tileGrid[i][0] = table.presetLoader.presetTiles[i];
            }
            assertTrue("preset " + preset, (Boolean) Game.call(table, "canWinWith", 0, (int) table.presetLoader.presetTiles[13]));
        }
        byte[] last = table.presetLoader.presetTiles;
        table.presetLoader.load(-1, 71);
        assertArrayEquals(last, table.presetLoader.presetTiles);
    }

    @Test
    public void aPresetTileInTheLastWallSlotsLeavesTheWall() throws Exception {
        MahjongTable table = new MahjongTable(canvas);
        // wall[0] is the count, and slots 1 to 3 hold 1, 36 and 2. Taking 36 out moves the last
        // tile, 2, into its slot and drops the count to 2.
        table.wall[0] = 3;
        table.wall[1] = 1;
        table.wall[2] = 36;
        table.wall[3] = 2;
        Game.call(table, "removeFromWall", 36);
        assertEquals(2, table.wall[0]);
        assertEquals(2, table.wall[2]);
    }

    @Test
    public void everyTalkFileReadsWithItsHeadMarks() throws Exception {
        // Each of the seven talk files has four lines, and every line must set headAnimId to a
        // value from 0 to 3.
        for (int level = 1; level <= 7; level++) {
            String[] lines = (String[]) Game.call(canvas, "readLines", "/talk/talk_" + level + ".txt");
            assertEquals(4, lines.length);
            for (int i = 0; i < lines.length; i++) {
                canvas.headAnimId = -1;
                Game.call(canvas, "parseTalkMarks", lines[i]);
                assertTrue(lines[i], canvas.headAnimId >= 0 && canvas.headAnimId <= 3);
            }
        }
    }

    @Test
    public void playEndsWithMinusOneUntilSetFrameRestartsIt() throws Exception {
        Graphics g = Image.createImage(176, 220).getGraphics();
        SpriteSheet sheet = new SpriteSheet("/actzi.bin", "/actzi.png");
        // Each tip animation from sevenPairsTip to plainWinTip returns a frame 23 times and -1 on
        // the 24th call. It keeps returning -1 until setFrame(0) restarts it.
        for (int anim = DialogueLoader.sevenPairsTip; anim <= DialogueLoader.plainWinTip; anim++) {
            int plays = 1;
            while (sheet.play(g, anim, 87, 100, false, false) != -1) {
                plays++;
            }
            assertEquals(24, plays);
            assertEquals(-1, sheet.play(g, anim, 87, 100, false, false));
            sheet.setFrame(0);
        }
        // After setFrame(0), animation 0 starts again at frame 0.
        assertEquals(0, sheet.play(g, 0, 87, 100, false, false));
        assertTrue(sheet.play(g, 0, 87, 100, false, true) >= 0);
    }
}
