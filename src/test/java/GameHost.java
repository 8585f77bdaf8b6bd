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
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final long TIMEOUT = 30000;

    private static final Map<Integer, byte[]> presets = new LinkedHashMap<>();
    private static final Map<Integer, Long> lastPress = new java.util.HashMap<>();
    private static boolean started;

    private GameHost() {
    }

    /** Puts a record into RECSTR<store> before the game starts, as a previous run would have left it. */
    public static void preset(int store, byte[] record) {
        if (started) throw new IllegalStateException("the game is already running");
        presets.put(store, record);
    }

    /** Starts the game (once per JVM) the way the README's headless host does, with the manifest's properties. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        final String midlet = presets.isEmpty() ? "GameMidlet" : "GameHost$PresetMidlet";
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", midlet, "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF"}), "host");
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet is created", () -> GameMidlet.screen != null);
    }

    /** Starts the game and answers the sound question (yes or no), or goes back to the main menu if it is done. */
    public static void toMainMenu(boolean sound) {
        start();
        if (GameScreen.state != 4) {
            waitFor("the sound question", () -> menu(5));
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
            onEventThread(() -> {
                GameMidlet.screen.keyPressed(code);
                GameMidlet.screen.keyReleased(code);
                frame[0] = GameScreen.frameCount;
            });
            lastPress.put(code, System.currentTimeMillis());
            long end = System.currentTimeMillis() + 2000;
            while (GameScreen.frameCount <= frame[0] && System.currentTimeMillis() < end) pause(5);
            onEventThread(() -> { }); // runs once the frame that saw the key is done
        }
    }

    /** Moves the selection with the down key to row. */
    public static void select(int row) {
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
        final Graphics real = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics();
        onEventThread(() -> GameMidlet.screen.paint(new TextGraphics(real, text)));
        return text.toString();
    }

    /** The record of RECSTR<store>, or null when the store does not exist. */
    public static byte[] record(int store) {
        try {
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

    public static void pause(long ms) {
        if (ms <= 0) return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void onEventThread(final Runnable r) {
        final boolean[] done = {false};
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
                    RecordStore rs = RecordStore.openRecordStore("RECSTR" + e.getKey(), true);
                    rs.addRecord(e.getValue(), 0, e.getValue().length);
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
