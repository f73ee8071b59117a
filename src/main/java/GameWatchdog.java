/**
 * Watchdog beside the game thread: while the game loop is meant to run, it starts the game
 * thread again if that thread has ended.
 */
final class GameWatchdog implements Runnable {

    private final GameMain game;

    GameWatchdog(GameMain game) {
        this.game = game;
    }

    public void run() {
        while (GameMain.getLoopState(game) != 0) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
            Thread thread = GameMain.getGameThread();
            if (thread != null && !thread.isAlive() && GameMain.getLoopState(game) != 0) {
                game.restartThread();
            }
        }
    }
}
