import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

    static CMIDlet instance;
    static GameCanvas canvas;

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // The host calls startApp again after a pause: the game is started only once.
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.startGame();
        }
    }

    protected void pauseApp() {
    }

    /**
     * notifyDestroyed tells the host the MIDlet has ended, whatever unconditional says.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
