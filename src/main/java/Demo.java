import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The opening screen of state 0: the logo and the sound question over the opening sound. The
 * canvas hands it the raw key codes; either soft key answers, and the game goes on to the menu.
 */
public final class Demo {

    /**
     * Started in the constructor and stopped and dropped by release; null when the sound could not
     * be made.
     */
    public Player player;

    private MahjongCanvas canvas;

    private int leftKey;

    private int rightKey;

    private int width;

    private int height;

    private Image logo;

    public Demo(MahjongCanvas canvas, int leftKey, int rightKey, int width, int height, int loops) {
        this.canvas = canvas;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.width = width;
        this.height = height;
        try {
            // A logo that cannot be loaded leaves the screen with the text and soft keys only.
            logo = Image.createImage("/logo/logo.png");
        } catch (Exception e) {
            logo = null;
        }
        // A sound that the machine cannot play leaves the screen silent.
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/sound/open.mid"), "audio/midi");
            // The loop count comes from the caller, so this class decides nothing about how long
            // the sound repeats.
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (logo != null) {
            g.drawImage(logo, width / 2, height / 2 - 20, Graphics.HCENTER | Graphics.VCENTER);
        }
        MahjongCanvas.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", width / 2, height / 2 + 40, 0xffffff, 0,
                Graphics.HCENTER | Graphics.TOP);
        // Drawn last so the soft key labels sit over the black fill.
        canvas.drawSoftKeys(6, 7);
    }

    /**
     * The left soft key answers through state 31, the right one through state 33; both release
     * this screen before the menu (state 4) opens.
     */
    public void handleKey(int keyCode) {
        // Keys other than the two soft keys leave the state untouched.
        if (keyCode == leftKey) {
            canvas.setState((byte) 31);
        } else if (keyCode == rightKey) {
            canvas.setState((byte) 33);
        } else {
            return;
        }
        // Runs after either answer, so the answer state is always set before the menu state.
        canvas.setState((byte) 4);
    }

    public void release() {
        if (player != null) {
            try {
                // A failed stop is only printed, so close and the reset to null still run.
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player.close();
            player = null;
        }
    }
}
