import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plays the frame animations of one image.
 *
 * Data format (big-endian, as DataInputStream reads it):
 *   [short]  number of animations
 *   for each animation:
 *     [short]  number of frames
 *     for each frame:
 *       [short] x, y, width, height   the frame's cell in the image
 *       [short] dx, dy                where the cell is drawn, relative to the play point
 *       [short] ticks                 how many plays the frame stays
 */
public final class SpriteSheet {

    private Image image;

    // 7 values a frame, as in the data
    private short[][] frames;

    /**
     * frame and tick are shared by all animations, so switching animation needs setFrame to start
     * from a known frame.
     */
    private int frame = 0;

    private int tick = 0;

    public SpriteSheet(String binPath, String pngPath) {
        try {
            image = Image.createImage(pngPath);
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(binPath));
            frames = new short[in.readShort()][];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new short[in.readShort() * 7];
                for (int j = 0; j < frames[i].length; j++) {
                    frames[i][j] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the current frame of animation anim at (x, y) and steps it. Returns the frame to come,
     * or -1 once the animation has played to its end; a looped animation starts again instead.
     */
    public int play(Graphics g, int anim, int x, int y, boolean mirror, boolean loop) {
        short[] data = frames[anim];
        // A frame index past the end restarts a looped animation; otherwise nothing is drawn.
        if (frame * 7 >= data.length) {
            if (!loop) {
                return -1;
            }
            frame = 0;
        }
        int i = frame * 7;
        if (mirror) {
            g.drawRegion(image, data[i], data[i + 1], data[i + 2], data[i + 3], Sprite.TRANS_MIRROR,
                    x - data[i + 4] - data[i + 2], y + data[i + 5], Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(x + data[i + 4], y + data[i + 5], data[i + 2], data[i + 3]);
            // The clip is kept within a 176 x 220 screen and reset to the full screen after the
            // draw.
            g.clipRect(0, 0, 176, 220);
            g.drawImage(image, x + data[i + 4] - data[i], y + data[i + 5] - data[i + 1], Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 176, 220);
        }
        // A frame with ticks of 0 or 1 stays for one play.
        if (++tick >= data[i + 6]) {
            tick = 0;
            frame++;
        }
        return frame * 7 >= data.length && !loop ? -1 : frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
        tick = 0;
    }
}
