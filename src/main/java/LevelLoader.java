public final class LevelLoader extends Thread {

    private GameScreen owner;
    private int actionId = -1;
    int levelId = -1;
    static int loadCount = 0;

    public LevelLoader(GameScreen gs, int levelId, int actionId) {
        GameScreen.setState(6);
        GameScreen.loadingScreen = this;
        this.owner = gs;
        this.levelId = levelId;
        this.actionId = actionId;
        LevelLoader.loadCount = 0;
        this.start();
    }

    @Override
    public final void run() {
        synchronized (this) {
            GameScreen.runLoader(this.levelId);
            GameScreen.loadingScreen = null;
            if (this.actionId != -1) {
                GameMidlet.doAction(this.actionId);
            }
        }
    }
}
