// LevelLoader.java — async level loading in a thread
public final class LevelLoader extends Thread {

    private GameScreen owner;
    private int soundId = -1;
    int levelId = -1;
    static int loadCount = 0;

    public LevelLoader(GameScreen gs, int levelId, int soundId) {
        GameScreen.setState(6);
        GameScreen.loadingScreen = this;
        this.owner = gs;
        this.levelId = levelId;
        this.soundId = soundId;
        LevelLoader.loadCount = 0;
        this.start();
    }

    @Override
    public final void run() {
        synchronized (this) {
            GameScreen.runLoader(this.levelId);
            GameScreen.loadingScreen = null;
            if (this.soundId != -1) {
                GameMidlet.doAction(this.soundId);
            }
        }
    }
}
