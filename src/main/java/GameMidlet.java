import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. The canvas shows itself and runs the game loop, which calls
 * destroyApp once it ends.
 */
public final class GameMidlet extends MIDlet {

    public static GameMidlet mid;

    public MahjongCanvas canvas;

    protected void startApp() {
        // Set on every start, so the static reference always points at the running MIDlet.
        mid = this;
        // The host may call startApp again after a pause; the canvas is made only once, so the
        // game keeps its state.
        if (canvas == null) {
            canvas = new MahjongCanvas();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /** Opens the more-games page that the suite's More-Games-URL attribute names. */
    public void showWap() {
        String url = getAppProperty("More-Games-URL");
        // A suite without the attribute makes the call do nothing.
        if (url == null) {
            return;
        }
        try {
            platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
