import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runs the real GameMidlet in MicroEmulator's headless host, in this JVM (one game per JVM: the game
 * keeps its state in statics), presses its keys and reads what it shows or stores.
 */
public final class GameHost {
    /**
     * Key codes as the host delivers them to keyPressed; the soft keys and arrows are negative.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final long TIMEOUT = 30000;

    /**
     * Insertion order decides the order in which PresetMidlet creates the stores.
     */
    private static final Map<Integer, byte[]> presets = new LinkedHashMap<>();
    private static final Map<Integer, Long> lastPress = new java.util.HashMap<>();
    private static boolean started;

    private GameHost() {
    }

    /** Puts a record into RECSTR<store> (null: none) before the game starts, as a previous run would have left it. */
    public static void preset(int store, byte[] record) {
        // Presets are written only by PresetMidlet's class initialiser, which runs once at start.
        if (started) throw new IllegalStateException("the game is already running");
        presets.put(store, record);
    }

    /** Starts the game (once per JVM) the way the README's headless host does, with the manifest's properties. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        // Without presets, the plain GameMidlet is started.
        final String midlet = presets.isEmpty() ? "GameMidlet" : "GameHost$PresetMidlet";
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", midlet, "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF"}), "host");
        // Daemon thread, so the JVM can exit while the emulator is still running.
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet is created", () -> GameMidlet.screen != null);
    }

    /** Starts the game and answers the sound question (yes or no), or goes back to the main menu if it is done. */
    public static void toMainMenu(boolean sound) {
        start();
        // State 4 means the game is past the sound question, so only the way back to the main menu
        // is needed.
        if (GameScreen.state != 4) {
            waitFor("the sound question", () -> menu(5));
            // Yes is the first row; DOWN selects no.
            if (!sound) press(DOWN);
            press(FIRE);
        }
        backToMainMenu();
    }

    /** Back with the right soft key until the main menu shows. */
    public static void backToMainMenu() {
        for (int i = 0; i < 10 && GameScreen.state == 4 && !menu(0); i++) press(RIGHT_SOFT);
        waitFor("the main menu", () -> menu(0) && GameScreen.state == 4, 5000);
    }

    /** True when menu id is on the screen. */
    public static boolean menu(int id) {
        return GameMidlet.inMenu && GameMidlet.menuId == id;
    }

    /** Presses and releases each key on the display's event thread, as the host delivers keys, and lets the game see it. */
    public static void press(int... codes) {
        for (final int code : codes) {
            Long last = lastPress.get(code);
            if (last != null) pause(last + 260 - System.currentTimeMillis()); // within 250 ms it is a double press
            final int[] frame = new int[1];
            between(() -> {
                GameMidlet.screen.keyPressed(code);
                GameMidlet.screen.keyReleased(code);
                // The frame count is read in the same event-thread call that delivers the key, so
                // the wait below counts frames from the moment the key arrived.
                frame[0] = GameScreen.frameCount;
            });
            lastPress.put(code, System.currentTimeMillis());
            long end = System.currentTimeMillis() + 2000;
            while (GameScreen.frameCount <= frame[0] && System.currentTimeMillis() < end) pause(5);
            between(() -> { }); // runs once the frame that saw the key is done
        }
    }

    /** Pause-screen codes of GameScreen.run, as the keys typed after the 0 that pauses. */
    public static final String FINISH_LEVEL = "2532753835", INVULNERABLE = "4636633", ALL_SLOTS = "27833228",
            UNLOCK_MODE3 = "373376", UNLOCK_CAMPAIGN3 = "534363", MAX_UPGRADES = "7545563", DAMAGE = "545563",
            DESTROY = "24825667747", ALL_LEVELS = "586737";

    /** Holds each key of the phone keypad named in keys (digits, * and #) down for a frame, as a finger does. */
    public static void type(String keys) {
        for (final char c : keys.toCharArray()) {
            Long last = lastPress.get((int) c);
            if (last != null) pause(last + 260 - System.currentTimeMillis()); // not a double press
            final int[] frame = new int[1];
            between(() -> {
                GameMidlet.screen.keyPressed(c);
                frame[0] = GameScreen.frameCount;
            });
            // Waits two frames, so at least one whole frame runs with the key held down.
            waitFor("a frame", () -> GameScreen.frameCount > frame[0] + 1, 2000);
            between(() -> {
                GameMidlet.screen.keyReleased(c);
                frame[0] = GameScreen.frameCount;
            });
            lastPress.put((int) c, System.currentTimeMillis());
            waitFor("a frame", () -> GameScreen.frameCount > frame[0], 2000);
            between(() -> { });
        }
    }

    /** Pauses with 0, types a pause-screen code (the 0 is its first key) and resumes with 0; true when the code blinked. */
    public static boolean pauseCode(String code) {
        type("0");
        if (!(Boolean) get(GameScreen.class, "pauseScreen")) throw new AssertionError("0 shows the pause screen");
        type(code);
        // The blink is read before the closing 0 resumes the game.
        boolean taken = (Integer) get(GameScreen.class, "blinkCounter") > 0;
        type("0");
        return taken;
    }

    /** Builds a record from shorts (Short), bytes (Byte) and ints (Integer), as DataOutputStream writes them. */
    public static byte[] record(Object... values) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        try {
            for (Object v : values) {
                if (v instanceof Short) out.writeShort((Short) v);
                else if (v instanceof Byte) out.writeByte((Byte) v);
                else out.writeInt((Integer) v);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return bytes.toByteArray();
    }

    /** A campaign save as GameScreen.saveGame writes it to RECSTR2. */
    public static byte[] save(int stage, int level, int score, int gold, int kills, int campaign, int... upgrades) {
        // Six ints, a short count, then one int per upgrade. Eight upgrades give 24 + 2 + 32 = 58
        // bytes.
        Object[] v = new Object[7 + upgrades.length];
        Object[] head = {stage, level, score, gold, kills, campaign, (short) upgrades.length};
        System.arraycopy(head, 0, v, 0, 7);
        for (int i = 0; i < upgrades.length; i++) v[7 + i] = upgrades[i];
        return record(v);
    }

    /** From the main menu: Play, then the campaign item (menu 8, or menu 7 when a save exists). */
    public static void campaignMenu() {
        choose(1);
        choose(2);
    }

    /**
     * Plays into the level being loaded: with skip, the right soft key ends its intro; without, its message is
     * waited for and closed with the left soft key. Then waits for the fortress to arrive (state 13) on the map.
     */
    public static void playLevel(boolean skip) {
        waitFor("the level's intro", () -> GameScreen.state == 11);
        if (skip) {
            pause(700); // the intro takes keys after 500 ms
            press(RIGHT_SOFT);
        } else {
            waitFor("the intro message", () -> GameScreen.messageActive);
            press(LEFT_SOFT);
        }
        waitFor("the fortress in the level", () -> GameScreen.state == 13 && !GameMidlet.inMenu);
        if ((Integer) field(GameScreen.world, "state") != 0) throw new AssertionError("the map is shown");
    }

    /** Moves the fortress under the nearest attacker in view and fires, as a player would, while the level is played. */
    public static void aimAndFire() {
        final Fortress player = GameScreen.player;
        final int[] dx = {Integer.MAX_VALUE};
        between(() -> {
            for (Object o : GameScreen.entities) {
                // Only attackers in view that still have hit points are aimed at.
                if (o instanceof Sprite && ((Sprite) o).isInView() && (Integer) field(o, "hitPoints") > 0) {
                    int d = ((Sprite) o).posX - player.posX;
                    if (Math.abs(d) < Math.abs(dx[0])) dx[0] = d;
                }
            }
        });
        // Within a quarter of the fortress width, it fires without moving.
        if (dx[0] != Integer.MAX_VALUE && Math.abs(dx[0]) > player.width / 4) pressInLevel(dx[0] < 0 ? LEFT : RIGHT);
        pressInLevel(FIRE);
    }

    /** Presses a key only if the level is being played when the key arrives (not its results or a menu). */
    private static void pressInLevel(final int code) {
        Long last = lastPress.get(code);
        if (last != null) pause(last + 260 - System.currentTimeMillis());
        final int[] frame = {-1};
        // The state check and the key delivery run in one event-thread call, so the state cannot
        // change between them. An undelivered key leads to a 100 ms sleep instead of a frame wait.
        between(() -> {
            if (GameScreen.state == 13 && !GameMidlet.inMenu && !(Boolean) get(GameScreen.class, "pauseScreen")) {
                GameMidlet.screen.keyPressed(code);
                GameMidlet.screen.keyReleased(code);
                frame[0] = GameScreen.frameCount;
            }
        });
        lastPress.put(code, System.currentTimeMillis());
        if (frame[0] >= 0) waitFor("a frame", () -> GameScreen.frameCount > frame[0], 2000);
        else pause(100);
        between(() -> { });
    }

    /** Fires at the attackers until the level's results show (menu 14, after state 15). */
    public static void fightToTheResults() {
        try {
            // The condition also acts: every poll fires once, for up to 60 s.
            waitFor("the results of the level", () -> {
                aimAndFire();
                return menu(14);
            }, 60000);
        } catch (AssertionError e) {
            // On timeout, the state and each attacker's offset from the fortress are added to the
            // failure message.
            final StringBuilder b = new StringBuilder(e.getMessage() + "; state " + GameScreen.state + ", menu " + GameMidlet.menuId
                    + ", level complete " + GameScreen.world.isComplete() + ", attackers counted: " + Sprite.liveCount);
            between(() -> {
                for (Object o : GameScreen.entities) {
                    if (o instanceof Sprite) b.append(" [x ").append(((Sprite) o).posX - GameScreen.player.posX)
                            .append(" in view ").append(((Sprite) o).isInView()).append(" hp ").append(field(o, "hitPoints")).append(']');
                }
            });
            throw new AssertionError(b.toString());
        }
    }

    /** In a level: the pause menu (right soft key), quit, yes. */
    public static void quitLevel() {
        press(RIGHT_SOFT);
        if (!menu(4)) throw new AssertionError("the right soft key shows the pause menu");
        choose(2);
        if (!menu(19)) throw new AssertionError("quit asks first");
        press(LEFT_SOFT);
        waitFor("the main menu", () -> menu(0));
    }

    /** Moves the selection with the down key to row. */
    public static void select(int row) {
        // A row above the current one is reached only if DOWN wraps round; after 20 presses the
        // call fails.
        for (int i = 0; i < 20 && selected() != row; i++) press(DOWN);
        if (selected() != row) throw new AssertionError("row " + row + " cannot be selected in menu " + GameMidlet.menuId);
    }

    /** Selects row and fires. */
    public static void choose(int row) {
        select(row);
        press(FIRE);
    }

    /** The selected row of the menu on the screen. */
    public static int selected() {
        return (Integer) get(GameMidlet.class, "itemIndex");
    }

    /** The text the game draws in one paint of its screen. */
    public static String screenText() {
        final StringBuilder text = new StringBuilder();
        // The real drawing goes to an off-screen image of screen size; the text is kept in draw
        // order.
        final Graphics real = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics();
        between(() -> GameMidlet.screen.paint(new TextGraphics(real, text)));
        return text.toString();
    }

    /** The record of RECSTR<store>, or null when the store does not exist. */
    public static byte[] record(int store) {
        try {
            // false means a missing store is not created. A missing store, or a store without
            // record 1, throws and gives null.
            RecordStore rs = RecordStore.openRecordStore("RECSTR" + store, false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, TIMEOUT);
    }

    public static void waitFor(String what, BooleanSupplier condition, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            // The condition is always checked at least once and then polled every 50 ms.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            pause(50);
        }
    }

    /** Reads a private static field of a game class. */
    public static Object get(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field of a game object, private or inherited. */
    public static Object field(Object o, String name) {
        // Searches from the object's own class upward, so a subclass field hides a superclass
        // field of the same name.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    public static void pause(long ms) {
        // The key waits can compute zero or negative times; those return at once.
        if (ms <= 0) return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** Runs r on the display's event thread, between two frames of the game. */
    public static void between(final Runnable r) {
        final boolean[] done = {false};
        // MIDP runs callSerially after pending repaints, so r runs between frames on the event
        // thread.
        Display.getDisplay(GameMidlet.midlet).callSerially(() -> {
            try {
                r.run();
            } finally {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            // After 5 s, this returns without failing, and r may still run later.
            long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The game MIDlet itself; its class initialiser stores the presets before the game's constructor reads them. */
    public static class PresetMidlet extends GameMidlet {
        static {
            try {
                for (Map.Entry<Integer, byte[]> e : presets.entrySet()) {
                    // true creates the store, so a null preset leaves an empty store.
                    RecordStore rs = RecordStore.openRecordStore("RECSTR" + e.getKey(), true);
                    // The first record added to a store gets ID 1, which record(int) reads.
                    if (e.getValue() != null) rs.addRecord(e.getValue(), 0, e.getValue().length);
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Draws on an image like the screen and keeps the text drawn. */
    private static final class TextGraphics extends Graphics {
        private final Graphics g;
        private final StringBuilder text;

        TextGraphics(Graphics g, StringBuilder text) {
            this.g = g;
            this.text = text;
        }

        public void drawString(String s, int x, int y, int a) { text.append(s).append('\n'); g.drawString(s, x, y, a); }
        public void drawSubstring(String s, int o, int l, int x, int y, int a) { text.append(s, o, o + l).append('\n'); g.drawSubstring(s, o, l, x, y, a); }
        public void drawChars(char[] c, int o, int l, int x, int y, int a) { text.append(c, o, l).append('\n'); g.drawChars(c, o, l, x, y, a); }
        public void drawChar(char c, int x, int y, int a) { text.append(c); g.drawChar(c, x, y, a); }
        public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipHeight() { return g.getClipHeight(); }
        public void translate(int x, int y) { g.translate(x, y); }
        public int getTranslateX() { return g.getTranslateX(); }
        public int getTranslateY() { return g.getTranslateY(); }
        public void setColor(int c) { g.setColor(c); }
        public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
        public int getColor() { return g.getColor(); }
        public void setFont(javax.microedition.lcdui.Font f) { g.setFont(f); }
        public javax.microedition.lcdui.Font getFont() { return g.getFont(); }
        public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
        public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { g.drawRegion(i, sx, sy, w, h, t, x, y, a); }
        public void drawRGB(int[] d, int o, int s, int x, int y, int w, int h, boolean p) { g.drawRGB(d, o, s, x, y, w, h, p); }
        public void drawLine(int a, int b, int c, int d) { g.drawLine(a, b, c, d); }
        public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
        public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
        public void drawRoundRect(int x, int y, int w, int h, int a, int b) { g.drawRoundRect(x, y, w, h, a, b); }
        public void fillRoundRect(int x, int y, int w, int h, int a, int b) { g.fillRoundRect(x, y, w, h, a, b); }
        public void drawArc(int x, int y, int w, int h, int s, int a) { g.drawArc(x, y, w, h, s, a); }
        public void fillArc(int x, int y, int w, int h, int s, int a) { g.fillArc(x, y, w, h, s, a); }
        public void fillTriangle(int a, int b, int c, int d, int e, int f) { g.fillTriangle(a, b, c, d, e, f); }
    }
}
