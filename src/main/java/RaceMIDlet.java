import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts: it creates the game canvas once and hands the phone's calls on. */
public final class RaceMIDlet extends MIDlet {

    static RaceMIDlet instance = null;

    private GameMain game = null;

    /** The state set while a race's pause menu is open, and the one it replaced. */
    private int state = 0;
    private int savedState = 0;

    static RaceMIDlet getInstance() {
        return instance;
    }

    protected void startApp() {
        instance = this;
        if (game == null) {
            game = new GameMain();
        } else {
            game.resumeGame();
            game.showNotify();
        }
    }

    /** A paused MIDlet's canvas is out of sight, as a hidden one is. */
    protected void pauseApp() {
        game.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    final void changeState(int newState) {
        savedState = state;
        state = newState;
    }

    final void restoreState() {
        state = savedState;
    }
}
