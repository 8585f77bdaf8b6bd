/**
 * Loads a level on a background thread started by its own constructor, which first puts
 * `GameScreen` into state 6 and registers itself as the loader. `run` loads the level, clears the
 * loader and then performs the given action unless it is -1.
 */
public final class LevelLoader extends Thread {

    private GameScreen owner;
    private int actionId = -1;
    int levelId = -1;
    static int loadProgress = 0;

    public LevelLoader(GameScreen gs, int levelId, int actionId) {
        GameScreen.setState(6);
        GameScreen.loader = this;
        this.owner = gs;
        this.levelId = levelId;
        this.actionId = actionId;
        LevelLoader.loadProgress = 0;
        this.start();
    }

    @Override
    public final void run() {
        synchronized (this) {
            GameScreen.runLoader(this.levelId);
            GameScreen.loader = null;
            if (this.actionId != -1) {
                GameMidlet.doAction(this.actionId);
            }
        }
    }
}
