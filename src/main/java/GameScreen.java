/*
 * Runs the game as a full-screen canvas driven by a state machine in the static field state. run()
 * does one logic tick, spaced at least 100 ms from the last, and then schedules itself again
 * through Display.callSerially. Each tick turns raw key states into per-action states through the
 * actionMasks table and sends those actions to the open menu, the pause screen or gameplay. It
 * then advances the world and entities and asks for a repaint, and paint() draws whatever the
 * current state calls for. Static fields hold the world, player, entity lists, camera, message box
 * and choice overlay, and GameMidlet and the other classes share them. runLoader builds resources
 * in two phases, and progress and high scores are kept in record stores through GameMidlet
 * helpers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable
{
    /**
     * Set by the constructor; run() uses it to reach the Display and schedule the next tick.
     */
    static GameMidlet midlet;
    private static Image splashImage = null;
    /**
     * Time of the last splash step. In state 128, run() moves to the next splash step once 3000 ms
     * have passed since this time.
     */
    private long splashTime = 0L;
    /**
     * Splash sequence position: step 0 loads the second splash image, and step 1 starts the
     * first-phase LevelLoader and drops the image. Higher steps do nothing.
     */
    private int splashStep = 0;
    /**
     * Gates all per-tick logic in run(). The repaint and the rescheduling at the end of run()
     * happen whether it is set or not.
     */
    private static boolean running = true;
    /**
     * When true, paint() shows only the pause text, and run() feeds keys into the cheat buffer
     * instead of menus or gameplay.
     */
    private static boolean pauseScreen = false;
    /**
     * Remembers that a menu was open when pause() hid it, so that unpause() can set inMenu back to
     * true.
     */
    private static boolean pendingResume = false;
    static Thread thread = null;
    /**
     * Countdown in milliseconds that setState sets to 500 for states 11, 15 and 16. run() takes
     * 100 from it each tick and ignores input in those states until it reaches zero, which is
     * about five ticks.
     */
    private static int actionTimer = 0;
    /**
     * Set when a pause is asked for during a loader whose levelId is not 0. run() applies the
     * pause once state is no longer 6, and runLoader clears the flag at the start of each load.
     */
    private static boolean deferredPause = false;
    /**
     * Rolling buffer of the keys pressed on the pause screen: each key index is added after
     * shifting left by four bits. It is cleared on a match and on unpause.
     */
    private static long cheatCode = 0L;
    /**
     * Counts logic ticks. Every tenth tick flips blinkState, so at the 100 ms tick spacing it
     * flips about once a second.
     */
    static int frameCount = 0;
    static boolean gameStarted = false;
    static int gameMode = 0;
    static boolean loadPending = false;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int[] palette;
    static Font[] fonts;
    /**
     * Start time of the current slide in state 2, and the start time of the phase-0 load, which
     * must last at least 3000 ms. keyPressed sets it to 0 in states 1 and 2, which makes state 2
     * move to the next slide on the next tick.
     */
    private static long lastLoadTime = 0L;
    /**
     * Starts at -1. In state 1 it is set to now + 1000 ms the first tick the loader reports 100%,
     * and the menu opens once that time has passed.
     */
    private static long transitionDeadline = -1L;
    /**
     * Image shown in state 2 (the current slide) and in the levelId 0 loading screen of state 6,
     * where "/s00.png" is loaded lazily on the first paint.
     */
    private static Image loadingImage = null;
    /**
     * Number of the next slide to load. File names are zero-padded to two digits below 10, so 9
     * gives "/s09.png" and 10 gives "/s10.png".
     */
    private static int slideIndex = 1;
    /**
     * Set to 10 when a cheat matches. paint() decrements it each pause-screen frame and draws the
     * highlight when the new value is odd (9, 7, 5, 3, 1), so the text flashes five times.
     */
    private static int blinkCounter = 0;
    static LevelLoader loader;
    /**
     * Per-instance time stamp of the previous tick, used to space ticks at least 100 ms apart.
     */
    private long lastRunTime = 0L;
    static int pauseFrames = 0;
    static boolean inputLocked = false;
    static boolean blinkState = false;
    static int campaignIndex;
    /**
     * -1 until the constructor moves to 128. The values used here are 1, 2, 3, 4, 6, 7, 8 and 11
     * to 16.
     */
    static int state = -1;
    /**
     * Cleared while setState switches states and set again when it finishes. While it is false,
     * paint() draws nothing and run() skips the state update step.
     */
    private static boolean canvasReady = false;
    /**
     * One row per action. Byte 0 holds behaviour flags (0x2 active while held, 0x4 active on
     * double tap, 0x8 latched press), byte 1 holds the latch bit, and the remaining bytes are the
     * key indices bound to the action.
     */
    private static byte[][] actionMasks;
    private static int actionCount;
    /**
     * Per-action result of the current tick: 0 idle, 1 fresh press, 2 double tap, 3 held.
     * isActionActive decides from this value and the row's flags.
     */
    private static byte[] actionState;
    /**
     * Per-key state: 1 idle (after a reset), 2 pressed since the last tick, 3 pressed again within
     * 250 ms of the previous press, 4 still down after its first tick. The first 0 before any
     * reset is treated like idle.
     */
    private static byte[] keyState;
    /**
     * A 1 here marks a release that keyReleased recorded. run() handles it only at the end of a
     * tick, so a press and release that both fall between two ticks are still seen as a press.
     */
    private static byte[] keyReleasedState;
    /**
     * Time of the last single press of each key. A press within 250 ms of it counts as a double
     * tap, and run() sets it to 0 once a double tap is used, so a third quick press starts a new
     * pair.
     */
    private static long[] keyPressTime;
    static Level world;
    static Enemy enemy;
    static Fortress player;
    /**
     * Thirty-four tuning values read once from the "d" resource in runLoader phase 1. Later loads
     * skip that block.
     */
    static int[] constants;
    /**
     * Live entities in ascending depth order, kept by flushPendingEntities. Drawing walks it front
     * to back, so deeper values are painted later. runLoader rebuilds it with the player as its
     * only element.
     */
    static Vector entities;
    /**
     * Entities added through queueEntity wait here and are merged into entities before each update
     * pass, so the list being walked is never changed by insertion in the middle of the walk.
     */
    static Vector pendingEntities;
    /**
     * When non-null, updateCamera eases toward this entity. When null, the camera follows the
     * player horizontally.
     */
    static Entity cameraTarget;
    /**
     * Camera offsets from the previous tick. updateCamera compares their signs with the new
     * offsets to snap straight to the target when the direction reverses.
     */
    private static int lastDx;
    private static int lastDy;
    /**
     * Shake offset added at the end of the last updateCamera call. It is taken off again at the
     * start of the next call, so shake never adds up in cameraX and cameraY.
     */
    private static int shakeX;
    private static int shakeY;
    /**
     * Camera position in world units. Screen pixels are converted to these units as (px << 10) /
     * 24.
     */
    static int cameraX;
    static int cameraY;
    private static Vector messageLines;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textHeight;
    /**
     * Portrait sprite shown with the message, or negative for none. messageType 0 puts it on the
     * left and 1 on the right.
     */
    private static int messageSprite;
    private static int messageType;
    /**
     * Height in pixels of the scrollbar thumb, worked out in showMessage from the share of the
     * text that is visible.
     */
    private static int scrollThumb;
    /**
     * Set to 60 ms per character of the message. drawMessage takes 100 from it per call, and while
     * it is positive the portrait switches to its next sprite at random intervals.
     */
    private static int messageTimeLeft;
    private static int blinkTimer;
    private static boolean blinkOn;
    /**
     * Scroll step in pixels per tick for the message box. Holding a scroll action raises it by 1
     * per tick up to a size of 4, and it drops to 0 when no scroll action is active.
     */
    private static int scrollSpeed;
    private static boolean scrollable;
    static boolean messageActive;
    /**
     * Wrapped lines of the choice overlay. Non-null means the overlay is drawn, and state 12
     * checks it before moving to state 13.
     */
    static Vector choices;
    /**
     * 0 draws the overlay centred on the line at a quarter of the screen height in palette colour
     * 14. Any other value centres it vertically in colour 15.
     */
    private static int choiceMode;
    private static int choiceTextId;
    /**
     * Milliseconds left before the overlay hides itself. A value of 0 or less, including the
     * starting -1, keeps it until hideChoices.
     */
    private static int choiceTimer;
    /**
     * Best distance and the player level at which it was reached, for campaign 0 in mode 1. The
     * fields down to unlockFlags1 are written to record store 0 in declaration order.
     */
    static int topScore0;
    static int topSlot0;
    static int topScore1;
    static int topSlot1;
    static int topScore2;
    static int topSlot2;
    static int topScoreMode2;
    static int topSlotMode2;
    static int topScoreMode3;
    static int unlockFlags0;
    static int unlockFlags1;
    
    /**
     * Switches to full-screen mode before reading the size, so width and height are those of the
     * full-screen canvas. It then enters splash state 128, which loads the first image and allows
     * painting.
     */
    public GameScreen(final GameMidlet midlet) {
        GameScreen.midlet = midlet;
        this.setFullScreenMode(true);
        GameScreen.screenWidth = this.getWidth();
        GameScreen.screenHeight = this.getHeight();
        setState(128);
        this.splashTime = System.currentTimeMillis();
    }
    
    /**
     * Draws one frame for the current state. Nothing is drawn until setState has finished. The
     * pause screen comes first, then any open menu, and only after that the state's own view.
     */
    public final void paint(final Graphics graphics) {
        if (GameScreen.canvasReady) {
            graphics.setColor(GameScreen.palette[3]);
            graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if (GameScreen.pauseScreen) {
                GameMidlet.resetClip(graphics);
                graphics.setColor(GameScreen.palette[3]);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // The pause text is built from three localised strings, with a line break after
                // the first. Layout slot 3 wraps it to the whole screen.
                final String pauseText = GameMidlet.getText(139) + "\n" + GameMidlet.getText(140) + " " + GameMidlet.getText(22);
                graphics.setColor(GameScreen.palette[0]);
                GameMidlet.setLayoutText(pauseText, 3, GameScreen.screenWidth, GameScreen.screenHeight, 1, 44);
                GameMidlet.drawLayoutText(3, 0, 0, GameScreen.palette[0], 0, graphics);
                // The decrement happens only while the counter is positive. The highlight colour
                // is drawn over the normal text on odd remaining counts.
                if (GameScreen.blinkCounter > 0 && --GameScreen.blinkCounter % 2 == 1) {
                    GameMidlet.drawLayoutText(3, 0, 0, GameScreen.palette[4], 0, graphics);
                }
                return;
            }
            // A menu that is open replaces the state's own view completely, soft keys included.
            if (GameMidlet.inMenu && GameMidlet.menuId >= 0) {
                GameMidlet.drawMenu(graphics);
                GameMidlet.drawSoftKeys(graphics);
                return;
            }
            switch (GameScreen.state) {
                case 2: {
                    GameMidlet.resetClip(graphics);
                    try {
                        graphics.setColor(GameScreen.palette[0]);
                    }
                    catch (Exception ex) {
                        graphics.setColor(GameScreen.palette[0]);
                    }
                    graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    if (GameScreen.loadingImage != null) {
                        graphics.drawImage(GameScreen.loadingImage, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 3);
                        return;
                    }
                    break;
                }
                // Splash screen: colour -1 gives white in the low 24 bits. Anchor 3 (HCENTER |
                // VCENTER) centres the image on the screen.
                case 128: {
                    graphics.setColor(-1);
                    graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    graphics.drawImage(GameScreen.splashImage, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 3);
                    return;
                }
                // Loading screen. Both layouts read the shared LevelLoader.loadProgress, which the
                // loader thread raises as it goes. The needle uses a copy capped at 100.
                case 6: {
                    if (GameScreen.loader != null) {
                        final int centerX = GameScreen.screenWidth >> 1;
                        final int centerY = GameScreen.screenHeight >> 1;
                        int progress = LevelLoader.loadProgress;
                        if (progress > 100) {
                            progress = 100;
                        }
                        switch (GameScreen.loader.levelId) {
                            case 0: {
                                graphics.setColor(GameScreen.palette[0]);
                                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                                try {
                                    if (GameScreen.loadingImage == null) {
                                        GameScreen.loadingImage = Image.createImage("/s00.png");
                                    }
                                }
                                catch (Exception ex2) {}
                                if (GameScreen.loadingImage != null) {
                                    graphics.drawImage(GameScreen.loadingImage, centerX, centerY, 3);
                                }
                                // Bar geometry: a frame half the screen wide, centred, at 90% of
                                // the height and a sixteenth of the height tall. On 240x320 the
                                // frame is x 60 to 180 at y 288, 20 px tall, and at 50% the fill
                                // is (120 - 3) * 50 / 100 = 58 px wide.
                                final int barX = GameScreen.screenWidth >> 1;
                                final int barY = GameScreen.screenHeight * 90 / 100;
                                graphics.setColor(GameScreen.palette[18]);
                                graphics.drawRect(barX - (GameScreen.screenWidth >> 1) / 2, barY, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 4);
                                graphics.fillRect(barX + 2 - (GameScreen.screenWidth >> 1) / 2, barY + 2, ((GameScreen.screenWidth >> 1) - 3) * LevelLoader.loadProgress / 100, (GameScreen.screenHeight >> 4) - 3);
                                try {
                                    final int labelY = barY - (GameScreen.fonts[1].getHeight() + 4);
                                    final String label = GameMidlet.getText(107);
                                    graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                                    graphics.setColor(GameScreen.palette[19]);
                                    graphics.drawString(label, GameScreen.screenWidth / 2, labelY, 17);
                                    break;
                                }
                                catch (Exception ex3) {
                                    break;
                                }
                            }
                            case 1: {
                                // spriteData[3469] and [3470] are entries 4 and 5 of sprite 231's
                                // 15-value record (231 * 15 + 4 and + 5), the slots drawMessage
                                // uses as width and height. The sprite, a 10 px gap and one text
                                // line are centred vertically.
                                final int contentHeight = GameScreen.fonts[3].getHeight() + 10 + GameMidlet.spriteData[3470];
                                final int top = GameScreen.screenHeight - contentHeight >> 1;
                                final int left = centerX - (GameMidlet.spriteData[3469] >> 1);
                                GameMidlet.drawSprite(graphics, left, top, 231, 0, 0);
                                // The needle angle grows from 0 to 195 with progress, so 50% gives
                                // 50 * 195 / 100 = 97.
                                GameMidlet.drawNeedle(graphics, left + 17, top + 17, -14, 2, GameScreen.palette[4], progress * 195 / 100);
                                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                                graphics.setColor(GameScreen.palette[0]);
                                graphics.setFont(GameScreen.fonts[3]);
                                graphics.drawString(GameMidlet.getText(107), GameScreen.screenWidth >> 1, top + GameMidlet.spriteData[3470] + 10, 17);
                                break;
                            }
                        }
                    }
                    return;
                }
                // States 11 to 16 fall through to one gameplay view: the world, then the HUD, then
                // the message box if one is open, then the choice overlay on top.
                case 11: {}
                case 12: {}
                case 13: {}
                case 14: {}
                case 15: {}
                case 16: {
                    GameScreen.world.render(graphics);
                    Hud.draw(graphics);
                    if (GameScreen.messageActive) {
                        drawMessage(graphics);
                    }
                    drawChoices(graphics);
                    return;
                }
            }
            return;
        }
    }
    
    /**
     * Called when the canvas stops being visible. Nothing resumes in showNotify, so the game stays
     * paused until action 14 is pressed.
     */
    public final void hideNotify() {
        pause();
    }
    
    public final void showNotify() {
    }
    
    /**
     * Leaves the pause screen. It resumes sound, reopens the menu if pause hid one, clears the
     * cheat buffer and resets the keys so that a key still held does not act at once.
     */
    static void unpause() {
        GameScreen.pauseScreen = false;
        GameMidlet.resumeSound();
        if (GameScreen.pendingResume) {
            GameMidlet.inMenu = true;
        }
        else {
            GameMidlet.inMenu = false;
        }
        GameScreen.pendingResume = false;
        GameScreen.cheatCode = 0L;
        resetKeys();
    }
    
    /**
     * During a load (a loader exists or state is 2), no pause screen is shown and all tracks stop.
     * For a load other than levelId 0, the pause is deferred until run() sees the load has ended.
     * Otherwise the pause screen is shown, any open menu is hidden and remembered, and sound
     * pauses only when option 0 is on.
     */
    static void pause() {
        if (GameScreen.loader != null || GameScreen.state == 2) {
            if (GameScreen.loader != null && GameScreen.loader.levelId != 0) {
                GameScreen.deferredPause = true;
            }
            GameMidlet.stopAllTracks();
        }
        else {
            GameScreen.pauseScreen = true;
            if (GameMidlet.inMenu) {
                GameMidlet.inMenu = false;
                GameScreen.pendingResume = true;
            }
            if (GameMidlet.isOptionOn(0)) {
                GameMidlet.pauseSound();
            }
        }
    }
    
    /**
     * One logic tick: apply any deferred pause, turn keys into action states, handle input for
     * menu, pause or gameplay, advance the current state, then repaint and schedule itself again
     * with callSerially.
     */
    public final void run() {
        // Sleeps out the rest of 100 ms since the last tick. If the last tick ended 30 ms ago it
        // sleeps 70 ms. The 100-per-tick countdowns (actionTimer, messageTimeLeft, choiceTimer)
        // assume this spacing.
        final long elapsed = System.currentTimeMillis() - this.lastRunTime;
        if (elapsed < 100L) {
            try {
                Thread.sleep(100L - elapsed);
            }
            catch (Exception ex) {}
        }
        this.lastRunTime = System.currentTimeMillis();
        if (GameScreen.running) {
            if (GameScreen.deferredPause && GameScreen.state != 6 && !GameScreen.pauseScreen) {
                pause();
                GameScreen.deferredPause = false;
            }
            if (++GameScreen.frameCount % 10 == 0) {
                GameScreen.blinkState = !GameScreen.blinkState;
            }
            // For each action, the bound keys are read in table order. A double tap outranks a
            // fresh press, which outranks a held key, which outranks a latched press whose 250 ms
            // window has run out. If none applies and no latch is pending the state goes to 0, and
            // a pending latch keeps the previous state.
            for (int i = 0; i < GameScreen.actionCount; ++i) {
                final byte[] mask = GameScreen.actionMasks[i];
                boolean pressed = false;
                boolean released = false;
                boolean doubleTapped = false;
                boolean heldOver = false;
                final long currentTimeMillis = System.currentTimeMillis();
                for (int j = 2; j < mask.length; ++j) {
                    final byte key = mask[j];
                    // Latched actions (flag 0x8): a single press less than 250 ms old sets the
                    // latch and reports nothing this tick, to wait for a possible second tap. Once
                    // the window has passed with the latch set, the action fires once as a press.
                    if ((mask[0] & 0x8) == 0x8) {
                        if (currentTimeMillis - GameScreen.keyPressTime[mask[j]] < 250L) {
                            if (GameScreen.keyState[key] != 3) {
                                mask[1] |= 0x1;
                                released = (pressed = (heldOver = false));
                                break;
                            }
                        }
                        else if ((mask[1] & 0x1) == 0x1) {
                            heldOver = true;
                        }
                    }
                    // A double tap clears the key's press time, so it cannot pair with the next
                    // press.
                    if (GameScreen.keyState[key] == 3) {
                        doubleTapped = true;
                        GameScreen.keyPressTime[mask[j]] = 0L;
                    }
                    else if (GameScreen.keyState[key] == 2) {
                        pressed = true;
                    }
                    else if (GameScreen.keyState[key] == 4) {
                        released = true;
                    }
                }
                if (doubleTapped) {
                    GameScreen.actionState[i] = 2;
                    mask[1] = 0;
                }
                else if (pressed) {
                    GameScreen.actionState[i] = 1;
                }
                else if (released) {
                    GameScreen.actionState[i] = 3;
                }
                else if (heldOver) {
                    GameScreen.actionState[i] = 1;
                    mask[1] = 0;
                }
                else if ((mask[1] & 0x1) == 0x0) {
                    GameScreen.actionState[i] = 0;
                }
            }
            // Key states age only after the actions are worked out. A press seen this tick becomes
            // held (4), and a recorded release returns the key to idle. This order lets a press
            // that was released before the tick still count once.
            for (int k = 0; k < GameScreen.keyState.length; ++k) {
                if (GameScreen.keyState[k] == 2 || GameScreen.keyState[k] == 3 ) {
                    GameScreen.keyState[k] = 4;
                }
                if (GameScreen.keyReleasedState[k] == 1 || GameScreen.keyReleasedState[k] == 5) {
                    GameScreen.keyState[k] = 1;
                    GameScreen.keyReleasedState[k] = 0;
                }
            }
            // Action 14 toggles pause. It is checked before the menu and gameplay handling, so it
            // works in both.
            if (isActionActive(14)) {
                if (GameScreen.pauseScreen) {
                    unpause();
                }
                else {
                    pause();
                }
            }
            if (GameMidlet.inMenu) {
                // A quick menu closes on action 17, or on action 12 when no screens are stacked
                // under it.
                if (GameMidlet.quickMenu && (isActionActive(17) || (isActionActive(12) && GameMidlet.screenStack.size() == 0))) {
                    GameMidlet.quickMenu = false;
                    GameMidlet.inMenu = false;
                }
                // Menu 15 is a grid: actions 7 to 10 move the row or column, and actions 11 and 13
                // buy the selected entry. While inputLocked is set, movement is ignored and a buy
                // press resets pauseFrames instead.
                if (GameMidlet.menuId == 15) {
                    if (!GameScreen.inputLocked) {
                        if (isActionActive(8)) {
                            GameMidlet.nextUpgradeRow();
                        }
                        if (isActionActive(7)) {
                            GameMidlet.previousUpgradeRow();
                        }
                        if (isActionActive(9)) {
                            GameMidlet.previousUpgradeColumn();
                        }
                        if (isActionActive(10)) {
                            GameMidlet.nextUpgradeColumn();
                        }
                    }
                    if (isActionActive(11) || isActionActive(13)) {
                        if (!GameScreen.inputLocked) {
                            GameMidlet.buySelectedUpgrade();
                        }
                        else {
                            GameScreen.pauseFrames = 0;
                        }
                    }
                }
                else if (GameMidlet.menuId == 9 || GameMidlet.menuId == 14 || GameMidlet.menuId == 16 || GameMidlet.menuId == 17) {
                    if (isActionActive(8)) {
                        GameMidlet.scrollY -= 40;
                    }
                    if (isActionActive(7)) {
                        GameMidlet.scrollY += 40;
                    }
                    if (isActionActive(13)) {
                        // A soft-key action set by the menu (index 0 or more) takes priority.
                        // Otherwise the key activates the selected item, or for action 12 goes
                        // back one menu.
                        if (GameMidlet.leftAction >= 0) {
                            GameMidlet.doAction(GameMidlet.leftAction);
                        }
                        else {
                            GameMidlet.activateItem();
                        }
                    }
                    if (isActionActive(11)) {
                        GameMidlet.activateItem();
                    }
                    if (isActionActive(12)) {
                        if (GameMidlet.rightAction >= 0) {
                            GameMidlet.doAction(GameMidlet.rightAction);
                        }
                        else {
                            GameMidlet.popMenu();
                        }
                    }
                }
                else {
                    if (isActionActive(8)) {
                        GameMidlet.selectNext();
                    }
                    if (isActionActive(7)) {
                        GameMidlet.selectPrevious();
                    }
                    if (isActionActive(13)) {
                        if (GameMidlet.leftAction >= 0) {
                            GameMidlet.doAction(GameMidlet.leftAction);
                        }
                        else {
                            GameMidlet.activateItem();
                        }
                    }
                    if (isActionActive(11)) {
                        GameMidlet.activateItem();
                    }
                    if (isActionActive(12)) {
                        if (GameMidlet.rightAction >= 0) {
                            GameMidlet.doAction(GameMidlet.rightAction);
                        }
                        else {
                            GameMidlet.popMenu();
                        }
                    }
                }
            }
            else if (GameScreen.pauseScreen) {
                // Keys typed on the pause screen are collected into a cheat code, four bits per key.
                for (int l = 0; l < GameScreen.keyState.length; ++l) {
                    // Each key reaches held (4) in the same tick it is pressed. Putting it back to
                    // idle here means a key held down adds to the buffer only once.
                    if (GameScreen.keyState[l] == 4) {
                        GameScreen.keyState[l] = 1;
                        GameScreen.keyReleasedState[l] = 0;
                        boolean matched = false;
                        // The buffer is compared with fixed values after every key. A match clears
                        // it and starts the five-flash highlight, and no match keeps collecting.
                        GameScreen.cheatCode = (GameScreen.cheatCode << 4) + l;
                        if (GameScreen.cheatCode == 6023822347658L) {
                            if (GameScreen.world != null) {
                                // This match clears Sprite.liveCount and marks the world complete,
                                // only when a world is loaded.
                                Sprite.liveCount = 0;
                                GameScreen.world.markComplete();
                            }
                            matched = true;
                        }
                        else if (GameScreen.cheatCode == 1505278856L) {
                            GameMidlet.godMode = !GameMidlet.godMode;
                            matched = true;
                        }
                        else if (GameScreen.cheatCode == 23569401725L) {
                            // This match unlocks player slots 0 to 5.
                            if (GameScreen.player != null) {
                                GameScreen.player.unlockSlot(0);
                                GameScreen.player.unlockSlot(1);
                                GameScreen.player.unlockSlot(2);
                                GameScreen.player.unlockSlot(3);
                                GameScreen.player.unlockSlot(4);
                                GameScreen.player.unlockSlot(5);
                            }
                            matched = true;
                        }
                        else if (GameScreen.cheatCode == 93096139L) {
                            // The unlock flags set by this match and the next one are stored only
                            // the next time saveHighScores runs.
                            unlockFlags0 = 1;
                            matched = true;
                        }
                        else if (GameScreen.cheatCode == 94935224L) {
                            unlockFlags1 = 1;
                            matched = true;
                        }
                        else if (GameScreen.cheatCode == 1554623160L) {
                            if (GameScreen.player != null) {
                                GameScreen.player.resetUpgrades();
                            }
                            matched = true;
                        }
                        else if (GameScreen.cheatCode == 95005368L) {
                            if (GameScreen.player != null) {
                                GameScreen.player.takeDamage(999999);
                            }
                            matched = true;
                        }
                        else if (GameScreen.cheatCode == 96333880609948L) {
                            // takeDamage runs with godMode cleared, and godMode is then restored
                            // to its earlier value.
                            final boolean previousCheatMode = GameMidlet.godMode;
                            GameMidlet.godMode = false;
                            if (GameScreen.player != null) {
                                GameScreen.player.takeDamage(9999999);
                            }
                            GameMidlet.godMode = previousCheatMode;
                            matched = true;
                        }
                        else if (GameScreen.cheatCode == 95272076L) {
                            GameMidlet.unlockedAll = true;
                            matched = true;
                        }
                        if (matched) {
                            GameScreen.cheatCode = 0L;
                            GameScreen.blinkCounter = 10;
                        }
                    }
                }
            }
            else {
                switch (GameScreen.state) {
                    // State 13 gameplay. Action 17 opens the quick menu (42) only if the player
                    // has slots, and action 5 opens menu 4 on an empty screen stack. While a
                    // message is open, input goes only to scrollMessage and the player gets none.
                    case 13: {
                        if (isActionActive(17) && GameScreen.player.hasSlots()) {
                            GameMidlet.quickMenu = true;
                            GameMidlet.screenStack.removeAllElements();
                            GameMidlet.openMenu(42);
                            GameMidlet.inMenu = true;
                        }
                        if (isActionActive(5)) {
                            GameMidlet.screenStack.removeAllElements();
                            GameMidlet.openMenu(4);
                            GameMidlet.inMenu = true;
                            break;
                        }
                        if (GameScreen.messageActive) {
                            scrollMessage();
                            break;
                        }
                        if (isActionActive(6)) {
                            GameScreen.player.requestAction();
                        }
                        if (isActionActive(4)) {
                            GameScreen.player.tryFire();
                        }
                        // For each direction, a double tap calls the matching updateState method
                        // and any other active state moves the player. Directions have flags 6, so
                        // holding keeps moving the player each tick.
                        if (isActionActive(2)) {
                            if (GameScreen.actionState[2] == 2) {
                                GameScreen.player.updateStateA();
                            } else {
                                GameScreen.player.moveLeft();
                            }
                        }
                        if (isActionActive(3)) {
                            if (GameScreen.actionState[3] == 2) {
                                GameScreen.player.updateStateB();
                            } else {
                                GameScreen.player.moveRight();
                            }
                        }
                        if (isActionActive(0)) {
                            if (GameScreen.actionState[0] == 2) {
                                GameScreen.player.updateStateD();
                            } else {
                                GameScreen.player.moveDown();
                            }
                        }
                        if (isActionActive(1)) {
                            if (GameScreen.actionState[1] == 2) {
                                GameScreen.player.updateStateC();
                            }
                            else {
                                GameScreen.player.moveUp();
                            }
                        }
                        if (isActionActive(15)) {
                            GameScreen.player.nextSlot();
                        }
                        if (isActionActive(16)) {
                            GameScreen.player.prevSlot();
                            break;
                        }
                        break;
                    }
                    // State 11 waits for actionTimer first. Unlike state 13, an open message does
                    // not block movement here.
                    case 11: {
                        if ((GameScreen.actionTimer -= 100) <= 0) {
                            if (GameScreen.messageActive) {
                                if (isActionActive(6)) {
                                    // closeMessage clears every action state, so the same press of
                                    // action 6 does not also reach requestAction further down.
                                    closeMessage();
                                }
                                else {
                                    scrollMessage();
                                }
                            }
                            // Action 5 opens menu 4 if the world reports it is finished, and
                            // otherwise calls finish() on it.
                            if (isActionActive(5)) {
                                if (GameScreen.world.isFinished()) {
                                    GameMidlet.screenStack.removeAllElements();
                                    GameMidlet.openMenu(4);
                                    GameMidlet.inMenu = true;
                                }
                                else {
                                    GameScreen.world.finish();
                                }
                            }
                            if (isActionActive(6)) {
                                GameScreen.player.requestAction();
                            }
                            if (isActionActive(4)) {
                                GameScreen.player.tryFire();
                            }
                            if (isActionActive(2)) {
                                if (GameScreen.actionState[2] == 2) {
                                    GameScreen.player.updateStateA();
                                } else {
                                    GameScreen.player.moveLeft();
                                }
                            }
                            if (isActionActive(3)) {
                                if (GameScreen.actionState[3] == 2) {
                                    GameScreen.player.updateStateB();
                                } else {
                                    GameScreen.player.moveRight();
                                }
                            }
                            if (isActionActive(0)) {
                                if (GameScreen.actionState[0] == 2) {
                                    GameScreen.player.updateStateD();
                                } else {
                                    GameScreen.player.moveDown();
                                }
                            }
                            if (!isActionActive(1)) {
                                break;
                            }
                            if (GameScreen.actionState[1] == 2) {
                                GameScreen.player.updateStateC();
                            }
                            else {
                                GameScreen.player.moveUp();
                            }
                            break;
                        }
                        break;
                    }
                    case 14:
                    case 15:
                    case 16: {
                        // States 14 to 16 accept only message input once the timer has run down:
                        // action 6 closes the message and anything else goes to scrolling.
                        if ((GameScreen.actionTimer -= 100) <= 0 && GameScreen.messageActive) {
                            if (isActionActive(6)) {
                                closeMessage();
                                break;
                            }
                            scrollMessage();
                            break;
                        }
                        break;
                    }
                }
            }
            // The state update step runs only when the game is not paused and no setState is in
            // progress.
            if (!GameScreen.pauseScreen && GameScreen.canvasReady) {
                switch (GameScreen.state) {
                    // Splash steps run 3000 ms apart. Step 1 starts the first-phase loader, whose
                    // progress then drives the state-6 screen.
                    case 128: {
                        if (System.currentTimeMillis() - this.splashTime >= 3000L) {
                            this.splashTime = System.currentTimeMillis();
                            try {
                                if (this.splashStep == 0) {
                                    GameScreen.splashImage = Image.createImage("/bbx.png");
                                }
                                else if (this.splashStep == 1) {
                                    new LevelLoader(GameMidlet.screen, 0, 1291);
                                    GameScreen.splashImage = null;
                                }
                            }
                            catch (IOException ex2) {
                                ex2.printStackTrace();
                            }
                            ++this.splashStep;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // Each slide stays at least 3000 ms, unless keyPressed has set
                        // lastLoadTime to 0. If the next slide cannot be loaded, the slideshow
                        // ends in state 4 with menu 0 open.
                        if (System.currentTimeMillis() < GameScreen.lastLoadTime + 3000L && GameScreen.lastLoadTime != 0L) {
                            break;
                        }
                        GameScreen.lastLoadTime = System.currentTimeMillis();
                        try {
                            if (GameScreen.slideIndex < 10) {
                                GameScreen.loadingImage = Image.createImage("/s0" + GameScreen.slideIndex + "." + "png");
                            }
                            else {
                                GameScreen.loadingImage = Image.createImage("/s" + GameScreen.slideIndex + "." + "png");
                            }
                            ++GameScreen.slideIndex;
                        }
                        catch (Exception ex3) {
                            GameScreen.loadingImage = null;
                            setState(4);
                            GameMidlet.openMenu(0);
                            GameMidlet.inMenu = true;
                        }
                        break;
                    }
                    case 1: {
                        // One second after the load reaches 100%, this resets the slide counter so
                        // the next slideshow starts at "/s00.png" and opens menu 5 in state 4.
                        if (GameScreen.loader != null && LevelLoader.loadProgress >= 100) {
                            if (GameScreen.transitionDeadline < 0L) {
                                GameScreen.transitionDeadline = System.currentTimeMillis() + 1000L;
                            }
                            if (GameScreen.transitionDeadline < System.currentTimeMillis()) {
                                GameScreen.slideIndex = 0;
                                setState(4);
                                GameMidlet.inMenu = true;
                                GameMidlet.openMenu(5);
                            }
                            break;
                        }
                        break;
                    }
                    case 3: {
                        GameMidlet.midlet.destroyApp(false);
                        break;
                    }
                    // State 13 calls world.update() and entity.tick(), where the other play states
                    // call tick() and update(). Sprite.liveCount is cleared just before the entity
                    // pass.
                    case 13: {
                        if (!GameMidlet.inMenu) {
                            ScriptRunner.tickAll();
                            GameScreen.world.update();
                            flushPendingEntities();
                            Sprite.liveCount = 0;
                            // Inactive entities are removed in place. The index is stepped back
                            // and the size read again so the next element is not skipped.
                            for (int size = GameScreen.entities.size(), index = 0; index < size; ++index) {
                                final Entity entity = (Entity) GameScreen.entities.elementAt(index);
                                if (!entity.active) {
                                    GameScreen.entities.removeElement(entity);
                                    size = GameScreen.entities.size();
                                    --index;
                                }
                                else {
                                    entity.tick();
                                }
                            }
                            Hud.update();
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (!GameMidlet.inMenu) {
                            ScriptRunner.tickAll();
                            GameScreen.world.tick();
                            updateEntities();
                            Hud.update();
                            // When the player has arrived and no overlay is showing (modes 2 and 3
                            // skip that check), this shows text 39 for 2500 ms and moves to state
                            // 13.
                            if (GameScreen.player.arrived && (GameScreen.choices == null || GameScreen.gameMode == 2 || GameScreen.gameMode == 3)) {
                                showChoices(39, 0, 2500);
                                setState(13);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    // States 11 and 14 to 16 share one update path, which needs a player before it
                    // ticks the world and entities.
                    case 14: {}
                    case 15: {}
                    case 16: {}
                    case 11: {
                        if (!GameMidlet.inMenu) {
                            ScriptRunner.tickAll();
                            if (GameScreen.player != null) {
                                GameScreen.world.tick();
                                updateEntities();
                                Hud.update();
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
            }
            GameMidlet.playPending();
            Thread.yield();
        }
        // Repaint and rescheduling sit outside the running check, so the loop keeps running even
        // when no logic happens.
        this.repaint();
        Display.getDisplay(GameScreen.midlet).callSerially(this);
    }
    
    public final void sizeChanged(final int width, final int height) {
        GameScreen.screenWidth = width;
        GameScreen.screenHeight = height;
    }
    
    /**
     * Switches state and runs its entry actions. canvasReady stays false throughout, so neither
     * paint() nor the run() update step sees a half-set state. Entry actions may call setState
     * again, as state 7 does with 8.
     */
    public static void setState(final int state) {
        GameScreen.canvasReady = false;
        GameScreen.state = state;
        switch (state) {
            // State 4 opens menu 0 and, if option 0 is on, starts track 8 in place of whatever was
            // playing.
            case 4: {
                GameMidlet.openMenu(0);
                if (GameMidlet.isOptionOn(0)) {
                    GameMidlet.stopAllTracks();
                    GameMidlet.playTrack(8);
                    break;
                }
                break;
            }
            case 2: {
                GameScreen.loadingImage = null;
                GameMidlet.inMenu = false;
                break;
            }
            // State 7 starts a game. Modes 2 and 3 force start maps 32 and 33, a pending load
            // restores the saved player first, and the state then moves straight on to 8.
            case 7: {
                GameMidlet.stopAllTracks();
                GameScreen.gameStarted = true;
                System.gc();
                GameScreen.pauseScreen = false;
                if (GameScreen.gameMode == 2) {
                    GameMidlet.startMapIndex = 32;
                }
                if (GameScreen.gameMode == 3) {
                    GameMidlet.startMapIndex = 33;
                }
                if (GameScreen.loadPending) {
                    loadGame(2);
                    GameScreen.loadPending = false;
                }
                setState(8);
                break;
            }
            // Entering states 12, 11, 16 or 15 sets up the world and HUD. The last three also give
            // input a 500 ms lock through actionTimer.
            case 12: {
                Hud.startSlide(1);
                GameScreen.world.playModeMusic();
                break;
            }
            case 11: {
                GameScreen.world.play();
                GameScreen.actionTimer = 500;
                break;
            }
            case 16: {
                GameScreen.actionTimer = 500;
                Hud.startSlide(-1);
                GameScreen.player.resetFireTimer();
                GameScreen.player.clearFlags();
                GameScreen.world.onFail();
                GameMidlet.playTrack(7);
                break;
            }
            case 15: {
                GameScreen.actionTimer = 500;
                Hud.startSlide(-1);
                GameScreen.player.resetFireTimer();
                GameScreen.player.clearFlags();
                GameScreen.world.goNext();
                break;
            }
            // Starts the second-phase LevelLoader, which runs runLoader case 1 and shows the
            // state-6 screen meanwhile.
            case 8: {
                new LevelLoader(GameMidlet.screen, 1, 2828);
                break;
            }
            case 128: {
                try {
                    GameScreen.splashImage = Image.createImage("/mo.png");
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
        // Entering state 13 switches music to track 13 when option 0 is on.
        if (state == 13 && GameMidlet.isOptionOn(0)) {
            GameMidlet.stopAllTracks();
            GameMidlet.playTrack(13);
        }
        GameScreen.canvasReady = true;
    }
    
    /**
     * Maps key codes to key indices 0 to 18. 35 and 42 are the '#' and '*' keys and 48 to 57 are
     * '0' to '9', while the negative codes are device keys. Keys are ignored while a loader
     * exists, and in states 1 and 2 a key only speeds up the slideshow.
     */
    protected final void keyPressed(final int keyCode) {
        int key = -1;
        switch (keyCode) {
            case -7: {
                key = 17;
                break;
            }
            case -6: {
                key = 18;
                break;
            }
            case -5: {
                key = 4;
                break;
            }
            case -4: {
                key = 2;
                break;
            }
            case -3: {
                key = 1;
                break;
            }
            case -2: {
                key = 3;
                break;
            }
            case -1: {
                key = 0;
                break;
            }
            case 35: {
                key = 15;
                break;
            }
            case 42: {
                key = 16;
                break;
            }
            case 48: {
                key = 5;
                break;
            }
            case 49: {
                key = 6;
                break;
            }
            case 50: {
                key = 7;
                break;
            }
            case 51: {
                key = 8;
                break;
            }
            case 52: {
                key = 9;
                break;
            }
            case 53: {
                key = 10;
                break;
            }
            case 54: {
                key = 11;
                break;
            }
            case 55: {
                key = 12;
                break;
            }
            case 56: {
                key = 13;
                break;
            }
            case 57: {
                key = 14;
                break;
            }
        }
        if (key >= 0) {
            if (GameScreen.loader == null) {
                if (GameScreen.state == 2 || GameScreen.state == 1) {
                    GameScreen.lastLoadTime = 0L;
                    return;
                }
                final long currentTimeMillis = System.currentTimeMillis();
                // A press within 250 ms of the last recorded single press becomes a double tap (3)
                // and leaves the press time as it was. Presses at 1000 and 1200 ms give 2 and then
                // 3.
                if (currentTimeMillis - GameScreen.keyPressTime[key] <= 250L) {
                    GameScreen.keyState[key] = 3;
                }
                else {
                    GameScreen.keyState[key] = 2;
                    GameScreen.keyPressTime[key] = currentTimeMillis;
                }
                // A new press cancels any release not yet handled, so a quick release and re-press
                // between ticks still reads as down.
                GameScreen.keyReleasedState[key] = 0;
            }
        }
    }
    
    protected final void keyRepeated(final int n) {
    }
    
    /**
     * Only records that the key was released. run() applies it at the end of the next tick, after
     * that tick's actions are worked out.
     */
    protected final void keyReleased(final int keyCode) {
        switch (keyCode) {
            case -7: {
                GameScreen.keyReleasedState[17] = 1;
                return;
            }
            case -6: {
                GameScreen.keyReleasedState[18] = 1;
                break;
            }
            case -5: {
                GameScreen.keyReleasedState[4] = 1;
                return;
            }
            case -4: {
                GameScreen.keyReleasedState[2] = 1;
                return;
            }
            case -3: {
                GameScreen.keyReleasedState[1] = 1;
                return;
            }
            case -2: {
                GameScreen.keyReleasedState[3] = 1;
                return;
            }
            case -1: {
                GameScreen.keyReleasedState[0] = 1;
                return;
            }
            case 35: {
                GameScreen.keyReleasedState[15] = 1;
                return;
            }
            case 42: {
                GameScreen.keyReleasedState[16] = 1;
                return;
            }
            case 48: {
                GameScreen.keyReleasedState[5] = 1;
                return;
            }
            case 49: {
                GameScreen.keyReleasedState[6] = 1;
                return;
            }
            case 50: {
                GameScreen.keyReleasedState[7] = 1;
                return;
            }
            case 51: {
                GameScreen.keyReleasedState[8] = 1;
                return;
            }
            case 52: {
                GameScreen.keyReleasedState[9] = 1;
                return;
            }
            case 53: {
                GameScreen.keyReleasedState[10] = 1;
                return;
            }
            case 54: {
                GameScreen.keyReleasedState[11] = 1;
                return;
            }
            case 55: {
                GameScreen.keyReleasedState[12] = 1;
                return;
            }
            case 56: {
                GameScreen.keyReleasedState[13] = 1;
                return;
            }
            case 57: {
                GameScreen.keyReleasedState[14] = 1;
                return;
            }
            default: {
            }
        }
    }
    
    /**
     * Returns every key to idle and drops pending releases. Press times are kept.
     */
    private static void resetKeys() {
        for (int i = 0; i < GameScreen.keyState.length; ++i) {
            GameScreen.keyState[i] = 1;
            GameScreen.keyReleasedState[i] = 0;
        }
    }
    
    /**
     * A fresh press (1) is always active. A double tap (2) counts only with flag 0x4 or 0x8, and a
     * held key (3) only with flag 0x2. Action 4 (flags 2) is active on the press tick and every
     * tick it is held, and action 7 (flags 1) only on the press tick.
     */
    static boolean isActionActive(final int action) {
        boolean active = false;
        if (action >= 0) {
            final byte[] mask = GameScreen.actionMasks[action];
            if (!(active = (GameScreen.actionState[action] == 1))) {
                if (GameScreen.actionState[action] == 2) {
                    active = ((mask[0] & 0x4) == 0x4);
                    if (!active) {
                        active = ((mask[0] & 0x8) == 0x8);
                    }
                }
                if (!active && GameScreen.actionState[action] == 3) {
                    active = ((mask[0] & 0x2) == 0x2);
                }
            }
        }
        return active;
    }
    
    private static void clearActionStates() {
        for (int length = GameScreen.actionState.length, i = 0; i < length; ++i) {
            GameScreen.actionState[i] = 0;
        }
    }
    
    /**
     * Stream layout: a short that is ignored, an entry count, then entries each preceded by a
     * short length. Only the entry at index is parsed, so Level.fromStream must read exactly that
     * entry's bytes for the rest of the stream to line up. If index is not below the count, world
     * is left unchanged.
     */
    private static void loadWorld(final DataInputStream dataInputStream, final int index) throws IOException {
        dataInputStream.readShort();
        for (short count = dataInputStream.readShort(), i = 0; i < count; ++i) {
            final short length = dataInputStream.readShort();
            if (i == index) {
                GameScreen.world = Level.fromStream(dataInputStream);
            }
            else {
                dataInputStream.skipBytes(length);
            }
        }
    }
    
    /**
     * Reads a count and then records of type, column, row (stored from the bottom, so it becomes
     * mapHeight minus the byte), two offsets scaled to 75%, aggression, a trigger short and a flag
     * byte. An x byte of 10 gives offset 7, and a y byte of 10 gives (10 - 2) * 75 / 100 = 6.
     */
    public static Vector readSprites(final DataInputStream dataInputStream, final int mapHeight) {
        try {
            final short count = dataInputStream.readShort();
            final Vector sprites = new Vector();
            for (int i = 0; i < count; ++i) {
                final byte actorType = dataInputStream.readByte();
                final byte tileX = dataInputStream.readByte();
                final int tileY = mapHeight - dataInputStream.readByte();
                final int offsetX = dataInputStream.readByte() * 75 / 100;
                final int offsetY = (dataInputStream.readByte() - 2) * 75 / 100;
                final byte aggression = dataInputStream.readByte();
                final short trigger = dataInputStream.readShort();
                // Only bit 0 of the flag byte is read, and it becomes flag value 2 for the spawned
                // actor.
                final int flags = ((dataInputStream.readByte() & 0x1) == 0x1) ? (1 << 1) : 0;
                Actor.setupType(actorType);
                sprites.addElement(Actor.spawnAt(tileX, tileY, actorType, offsetX, offsetY, aggression, trigger, 180, -1, flags));
            }
            return sprites;
        }
        catch (Throwable t) {
            // rethrow throws whatever was caught unchanged, including a checked IOException,
            // without a throws clause here.
            throw rethrow(t);
        }
    }
    
    // Inserts queued entities into the entity list, which is kept sorted by depth.
    private static void flushPendingEntities() {
        // Each queued entity is placed after the last entity whose depth is less than or equal to
        // its own, searching from the end. Entities with equal depth keep the order they arrived
        // in. With depths [1, 3, 5], a new 3 goes to index 2, giving [1, 3, 3, 5].
        for (int size = GameScreen.pendingEntities.size(), i = 0; i < size; ++i) {
            int last = GameScreen.entities.size() - 1;
            final Entity pending = (Entity) GameScreen.pendingEntities.elementAt(i);
            final int depth = pending.depth;
            for (int j = last; j >= 0; --j) {
                final Entity existing = (Entity) GameScreen.entities.elementAt(j);
                if (existing.depth <= depth) {
                    if (j < last) {
                        GameScreen.entities.insertElementAt(pending, j + 1);
                        break;
                    }
                    GameScreen.entities.addElement(pending);
                    break;
                }
                else {
                    if (j == 0) {
                        GameScreen.entities.insertElementAt(pending, 0);
                        break;
                    }
                    continue;
                }
            }
        }
        GameScreen.pendingEntities.removeAllElements();
    }
    
    static void queueEntity(final Entity entity) {
        GameScreen.pendingEntities.addElement(entity);
    }
    
    /**
     * Merges queued entities first, then updates the active ones and removes inactive ones in one
     * pass. Entities queued during this pass wait for the next flush.
     */
    private static void updateEntities() {
        flushPendingEntities();
        int size = GameScreen.entities.size();
        Entity entity = null;
        for (int i = 0; i < size; ++i) {
            entity = (Entity) GameScreen.entities.elementAt(i);
            if (!entity.active) {
                GameScreen.entities.removeElement(entity);
                size = GameScreen.entities.size();
                --i;
            }
            else {
                entity.update();
            }
        }
    }
    
    /**
     * Draws in list order, so entities with larger depth are painted over smaller ones.
     */
    static void drawEntities(final Graphics graphics) {
        int size = GameScreen.entities.size();
        Entity entity = null;
        for (int i = 0; i < size; ++i) {
            entity = (Entity) GameScreen.entities.elementAt(i);
            entity.paint(graphics);
        }
    }
    
    /**
     * Works out a target position, eases or jumps the camera toward it, and then adds shake. Only
     * the horizontal position is kept inside 0 to getMaxCameraX.
     */
    static void updateCamera() {
        GameScreen.cameraX -= GameScreen.shakeX;
        GameScreen.cameraY -= GameScreen.shakeY;
        // Half the screen width in world units: at 240 px wide this is (120 << 10) / 24 = 5120.
        final int halfWidth = (GameScreen.screenWidth >> 1 << 10) / 24;
        final int maxCameraX = getMaxCameraX();
        int targetX = 0;
        int targetY = 0;
        if (GameScreen.cameraTarget != null) {
            targetX = GameScreen.cameraTarget.posX - halfWidth;
            targetY = GameScreen.cameraTarget.posY - ((GameScreen.screenHeight << 10) / 24 >> 1);
        }
        else {
            // Without a target, the camera follows the player's x unless posX is negative or the
            // player is recalled, in which case it stays put. Vertically it moves only down, and
            // only in state 13 or when notifyEvents is set: it just keeps the player's bottom
            // inside the view.
            if (GameScreen.player.posX >= 0 && !GameScreen.player.isRecalled()) {
                targetX = GameScreen.player.posX - halfWidth;
            }
            else {
                targetX = GameScreen.cameraX;
            }
            targetY = GameScreen.cameraY;
            if (GameScreen.state == 13 || GameScreen.player.notifyEvents) {
                final int bottomEdge = GameScreen.cameraY + (GameScreen.screenHeight << 10) / 24 - GameScreen.player.height;
                if (GameScreen.player.posY > bottomEdge) {
                    targetY = GameScreen.cameraY + (GameScreen.player.posY - bottomEdge);
                }
            }
        }
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetX > maxCameraX) {
            targetX = maxCameraX;
        }
        final int dx = GameScreen.cameraX - targetX;
        final int dy = GameScreen.cameraY - targetY;
        // Following a target, each tick covers 40% of the remaining distance, bounded by a minimum
        // of at least the target's own step and a maximum that grows when the target is faster. If
        // the bounds were 100 and 600, a distance of 1000 gives a step of 400.
        if (GameScreen.cameraTarget != null) {
            final int baseStep = Entity.speedToStep(40);
            int maxStep = Entity.speedToStep(240);
            final int targetStep = Entity.speedToStep(GameScreen.cameraTarget.speed);
            if (maxStep < targetStep) {
                maxStep = targetStep + baseStep;
            }
            int minStep = baseStep;
            if (baseStep < targetStep) {
                minStep = targetStep;
            }
            int stepX = 0;
            int stepY = 0;
            if (dx < 0) {
                stepX = clamp(dx * 40 / 100, -maxStep, -minStep);
            }
            else if (dx > 0) {
                stepX = clamp(dx * 40 / 100, minStep, maxStep);
            }
            if (dy < 0) {
                stepY = clamp(dy * 40 / 100, -maxStep, -minStep);
            }
            else if (dy > 0) {
                stepY = clamp(dy * 40 / 100, minStep, maxStep);
            }
            // When the offset changes sign, the camera overshot last tick, so it snaps to the
            // target on that axis.
            if ((GameScreen.lastDx > 0 && dx < 0) || (GameScreen.lastDx < 0 && dx > 0)) {
                GameScreen.cameraX = targetX;
            }
            if ((GameScreen.lastDy > 0 && dy < 0) || (GameScreen.lastDy < 0 && dy > 0)) {
                GameScreen.cameraY = targetY;
            }
            GameScreen.lastDx = dx;
            GameScreen.lastDy = dy;
            // A step larger than the remaining distance snaps to the target instead of passing it.
            if (Math.abs(stepX) > Math.abs(dx)) {
                GameScreen.cameraX = targetX;
            }
            else {
                GameScreen.cameraX -= stepX;
            }
            if (Math.abs(stepY) > Math.abs(dy)) {
                GameScreen.cameraY = targetY;
            }
            else {
                GameScreen.cameraY -= stepY;
            }
            // Signals the scripts (signal 4) once the camera has reached the target. Without a
            // target the camera jumps each tick and signals every time.
            if (GameScreen.cameraY == targetY && GameScreen.cameraX == targetX) {
                ScriptRunner.signal(4, null);
            }
        }
        else {
            GameScreen.cameraX -= dx;
            GameScreen.cameraY = targetY;
            ScriptRunner.signal(4, null);
        }
        int shakeX = 0;
        int shakeY = 0;
        // While the player's stunTimer is positive, a random offset of up to stunTimer pixels on
        // each axis, converted to world units, is added. It is remembered so the next call can
        // take it off.
        if (GameScreen.player.stunTimer > 0) {
            shakeX = (GameMidlet.randomRange(-GameScreen.player.stunTimer, GameScreen.player.stunTimer) << 10) / 24;
            shakeY = (GameMidlet.randomRange(-GameScreen.player.stunTimer, GameScreen.player.stunTimer) << 10) / 24;
            GameScreen.cameraX += shakeX;
            GameScreen.cameraY += shakeY;
        }
        GameScreen.shakeX = shakeX;
        GameScreen.shakeY = shakeY;
        if (GameScreen.cameraX < 0) {
            GameScreen.cameraX = 0;
            return;
        }
        if (GameScreen.cameraX > maxCameraX) {
            GameScreen.cameraX = maxCameraX;
        }
    }
    
    /**
     * Keeps value within [min, max]. When min is not below max it returns min, so clamp(-50, -600,
     * -100) gives -100 and clamp(5, 9, 9) gives 9.
     */
    private static int clamp(final int value, final int min, final int max) {
        if (min < max) {
            if (value < min) {
                return min;
            }
            if (value > max) {
                return max;
            }
            return value;
        }
        else {
            return min;
        }
    }
    
    /**
     * With snap set, the camera jumps straight to the target's centred position, x clamped the
     * same way as in updateCamera. This reads cameraTarget, so snap needs a non-null target.
     */
    static void setCameraTarget(final Entity cameraTarget, final boolean snap) {
        GameScreen.cameraTarget = cameraTarget;
        if (snap) {
            final int halfWidth = (GameScreen.screenWidth >> 1 << 10) / 24;
            final int maxCameraX = getMaxCameraX();
            int targetX = GameScreen.cameraTarget.posX - halfWidth;
            final int targetY = GameScreen.cameraTarget.posY - ((GameScreen.screenHeight << 10) / 24 >> 1);
            if (targetX < 0) {
                targetX = 0;
            }
            if (targetX > maxCameraX) {
                targetX = maxCameraX;
            }
            GameScreen.cameraX = targetX;
            GameScreen.cameraY = targetY;
        }
    }
    
    /**
     * When the map is no wider than the view, this returns minus half the difference, which
     * centres the map. Otherwise it returns the map width less the view computed from screenWidth
     * + 1. A 20480-unit map on a 240 px screen gives 20480 - 246784 / 24 = 10198.
     */
    public static int getMaxCameraX() {
        final int mapWidth = GameScreen.world.getMapWidth() << 10;
        final int viewWidth = (GameScreen.screenWidth << 10) / 24;
        if (mapWidth <= viewWidth) {
            return mapWidth - viewWidth >> 1;
        }
        return mapWidth - (GameScreen.screenWidth + 1 << 10) / 24;
    }
    
    /**
     * Lays out a message box across the bottom of the screen. The portrait's width is reserved on
     * its side, the text is wrapped to the inner width, and the height is bounded between twice
     * the corner height and about a quarter of the screen. Too much text makes the box scrollable.
     */
    static void showMessage(final int spriteId, final int textId, final int type) {
        GameScreen.messageActive = true;
        GameScreen.scrollable = false;
        GameScreen.messageType = type;
        GameScreen.messageSprite = spriteId;
        GameScreen.scrollSpeed = 0;
        int leftMargin = 2;
        int rightMargin = 2;
        if (GameScreen.messageSprite >= 0) {
            if (GameScreen.messageType == 0) {
                leftMargin = 2 + GameMidlet.spriteData[GameScreen.messageSprite * 15 + 4];
                rightMargin = 2;
            }
            else if (GameScreen.messageType == 1) {
                rightMargin = 2 + GameMidlet.spriteData[GameScreen.messageSprite * 15 + 4];
            }
        }
        GameScreen.boxX = leftMargin;
        GameScreen.boxWidth = GameScreen.screenWidth - GameScreen.boxX - rightMargin;
        final String text = GameMidlet.getText(textId);
        // Portrait blinking lasts 60 ms per character, so a 50-character text gives 3000 ms, or 30
        // draw calls.
        GameScreen.messageTimeLeft = text.length() * 60;
        GameScreen.blinkTimer = GameMidlet.randomRange(30, 150);
        GameScreen.blinkOn = false;
        GameScreen.messageLines = GameMidlet.wrapText(text, GameScreen.fonts[3], GameScreen.boxWidth - 12, null);
        GameScreen.textHeight = GameScreen.fonts[3].getHeight() * GameScreen.messageLines.size();
        GameScreen.boxHeight = GameScreen.textHeight + 9 + 9;
        // Lines that fit in a quarter of the screen minus 18 px padding, with one more when the
        // leftover is over half a line. At height 320 with a 14 px font, 62 px gives 4 lines,
        // since the remainder 6 is not over 7, so the box is at most 74 px.
        final int visibleLines = ((GameScreen.screenHeight >> 2) - 9 - 9) / GameScreen.fonts[3].getHeight() + ((((GameScreen.screenHeight >> 2) - 9 - 9) % GameScreen.fonts[3].getHeight() > (GameScreen.fonts[3].getHeight() >> 1)) ? 1 : 0);
        final int maxHeight = visibleLines * GameScreen.fonts[3].getHeight() + 9 + 9;
        int minHeight = GameMidlet.spriteData[3515] << 1;
        if (maxHeight < minHeight) {
            minHeight = maxHeight;
        }
        if (GameScreen.boxHeight > maxHeight) {
            GameScreen.boxHeight = maxHeight;
            GameScreen.scrollable = true;
        }
        // The minimum height wins over the maximum and switches scrolling off, so a box pushed
        // down to the minimum is never scrollable.
        if (GameScreen.boxHeight < minHeight) {
            GameScreen.boxHeight = minHeight;
            GameScreen.scrollable = false;
        }
        final short bottomHeight = GameMidlet.spriteData[3380];
        GameScreen.boxY = GameScreen.screenHeight - GameScreen.boxHeight - 5 - bottomHeight;
        if (GameScreen.scrollable) {
            // The thumb gets the visible share of the track: a 56 px track over 112 px of text
            // gives 50%, so a 28 px thumb, never smaller than 2.
            final int trackHeight = GameScreen.boxHeight - 18;
            GameScreen.scrollThumb = trackHeight * 100 / GameScreen.textHeight;
            GameScreen.scrollThumb = trackHeight * GameScreen.scrollThumb / 100;
            if (GameScreen.scrollThumb < 2) {
                GameScreen.scrollThumb = 2;
            }
        }
        // layoutState[17] holds the vertical scroll offset of the text, which is 0 or negative. It
        // is reset before the text is laid out in slot 5.
        GameMidlet.layoutState[17] = 0;
        GameMidlet.setLayoutText(text, 5, GameScreen.boxWidth - 12, GameScreen.boxHeight - 18, 3, 33);
    }
    
    /**
     * Tells the scripts the message was closed (signal 6) and clears keys and actions, so the
     * closing press does not act again in the same or next tick.
     */
    private static void closeMessage() {
        GameScreen.messageActive = false;
        ScriptRunner.signal(6, null);
        resetKeys();
        clearActionStates();
    }
    
    /**
     * Draws the portrait and its alternate frame, the bottom strip, and the box body, borders and
     * corners. It then draws the scrollbar and the text from layout slot 5. Record entries 4 and 5
     * of a sprite are used as its width and height.
     */
    private static void drawMessage(final Graphics graphics) {
        final short cornerWidth = GameMidlet.spriteData[3514];
        final short cornerHeight = GameMidlet.spriteData[3515];
        if (GameScreen.messageSprite >= 0) {
            final short bottomHeight = GameMidlet.spriteData[3380];
            final short alignFlags = GameMidlet.spriteData[GameScreen.messageSprite * 15 + 3];
            int offsetX = 0;
            int offsetY = -bottomHeight;
            final int backgroundSprite = GameMidlet.spriteData[GameScreen.messageSprite * 15 + 9] + 198;
            if (GameScreen.messageType == 0) {
                GameMidlet.drawSprite(graphics, 0, GameScreen.screenHeight - bottomHeight, backgroundSprite, 0, 0);
                // On the left side, bit 0x8 of the align entry moves the portrait right by its
                // full width and 0x1 by half. Bit 0x10 raises it by its full height and 0x2 by
                // half.
                if ((alignFlags & 0x8) > 0) {
                    offsetX += GameMidlet.spriteData[GameScreen.messageSprite * 15 + 4];
                }
                else if ((alignFlags & 0x1) > 0) {
                    offsetX += (GameMidlet.spriteData[GameScreen.messageSprite * 15 + 4] >> 1);
                }
                if ((alignFlags & 0x10) > 0) {
                    offsetY -= GameMidlet.spriteData[GameScreen.messageSprite * 15 + 5];
                }
                else if ((alignFlags & 0x2) > 0) {
                    offsetY -= (GameMidlet.spriteData[GameScreen.messageSprite * 15 + 5] >> 1);
                }
                GameMidlet.drawSprite(graphics, offsetX, GameScreen.screenHeight + offsetY, GameScreen.messageSprite, 0, 0);
                // The blink countdown runs per draw call, not per tick. Once messageTimeLeft
                // reaches zero the alternate sprite is no longer drawn.
                GameScreen.messageTimeLeft -= 100;
                if (GameScreen.messageTimeLeft > 0) {
                    GameScreen.blinkTimer -= 100;
                    if (GameScreen.blinkTimer <= 0) {
                        GameScreen.blinkOn = !GameScreen.blinkOn;
                        GameScreen.blinkTimer = GameMidlet.randomRange(30, 150);
                    }
                    if (GameScreen.blinkOn) {
                        GameMidlet.drawSprite(graphics, offsetX - GameMidlet.spriteData[GameScreen.messageSprite * 15 + 4], GameScreen.screenHeight + offsetY - GameMidlet.spriteData[GameScreen.messageSprite * 15 + 5], GameScreen.messageSprite + 1, 0, 0);
                    }
                }
            }
            else {
                GameMidlet.drawSprite(graphics, GameScreen.screenWidth, GameScreen.screenHeight - bottomHeight, backgroundSprite, 0, 0);
                if ((alignFlags & 0x4) > 0) {
                    offsetX -= GameMidlet.spriteData[GameScreen.messageSprite * 15 + 4];
                }
                else if ((alignFlags & 0x1) > 0) {
                    offsetX -= (GameMidlet.spriteData[GameScreen.messageSprite * 15 + 4] >> 1);
                }
                if ((alignFlags & 0x10) > 0) {
                    offsetY -= GameMidlet.spriteData[GameScreen.messageSprite * 15 + 5];
                }
                else if ((alignFlags & 0x2) > 0) {
                    offsetY -= (GameMidlet.spriteData[GameScreen.messageSprite * 15 + 5] >> 1);
                }
                GameMidlet.drawSprite(graphics, GameScreen.screenWidth + offsetX, GameScreen.screenHeight + offsetY, GameScreen.messageSprite, 0, 0);
                GameScreen.messageTimeLeft -= 100;
                if (GameScreen.messageTimeLeft > 0) {
                    GameScreen.blinkTimer -= 100;
                    if (GameScreen.blinkTimer <= 0) {
                        GameScreen.blinkOn = !GameScreen.blinkOn;
                        GameScreen.blinkTimer = GameMidlet.randomRange(30, 150);
                    }
                    if (GameScreen.blinkOn) {
                        GameMidlet.drawSprite(graphics, GameScreen.screenWidth + offsetX - GameMidlet.spriteData[GameScreen.messageSprite * 15 + 4], GameScreen.screenHeight + offsetY - GameMidlet.spriteData[GameScreen.messageSprite * 15 + 5], GameScreen.messageSprite + 1, 0, 0);
                    }
                }
            }
        }
        GameMidlet.drawSprite(graphics, 0, GameScreen.screenHeight, 225, 0, 0);
        // The strip starts at the width of sprite 225 (entry 3379) and repeats sprite 226 at that
        // same spacing to the right edge.
        for (short start = GameMidlet.spriteData[3379], x = start; x < GameScreen.screenWidth; x += GameMidlet.spriteData[3379]) {
            GameMidlet.drawSprite(graphics, x, GameScreen.screenHeight, 226, 0, 0);
        }
        // The right end of the strip depends on world.isActive(): either sprite 227 with sprite
        // 223, or one more strip piece placed at the screen width minus the width of sprite 226.
        if (GameScreen.world.isActive()) {
            GameMidlet.drawSprite(graphics, GameScreen.screenWidth, GameScreen.screenHeight, 227, 0, 0);
            GameMidlet.drawSprite(graphics, GameScreen.screenWidth - (GameMidlet.spriteData[3349] >> 1) - 9, GameScreen.screenHeight, 223, 0, 10);
        }
        else {
            GameMidlet.drawSprite(graphics, GameScreen.screenWidth - GameMidlet.spriteData[3394], GameScreen.screenHeight, 226, 0, 0);
        }
        GameMidlet.drawSprite(graphics, (GameMidlet.spriteData[3349] >> 1) + 9, GameScreen.screenHeight, 223, 0, 9);
        GameMidlet.resetClip(graphics);
        graphics.setColor(GameScreen.palette[7]);
        // Two overlapping rectangles fill the body, one narrowed by the corner width and one
        // shortened by the corner height, leaving the corners for sprite 234.
        graphics.fillRect(GameScreen.boxX + cornerWidth, GameScreen.boxY, GameScreen.boxWidth - (cornerWidth << 1), GameScreen.boxHeight);
        graphics.fillRect(GameScreen.boxX + 2, GameScreen.boxY + cornerHeight, GameScreen.boxWidth - 4, GameScreen.boxHeight - (cornerHeight << 1));
        graphics.setColor(GameScreen.palette[3]);
        graphics.drawLine(GameScreen.boxX + cornerWidth, GameScreen.boxY, GameScreen.boxX + GameScreen.boxWidth - cornerWidth, GameScreen.boxY);
        graphics.drawLine(GameScreen.boxX + cornerWidth, GameScreen.boxY + 3 + 2, GameScreen.boxX + GameScreen.boxWidth - cornerWidth, GameScreen.boxY + 3 + 2);
        graphics.drawLine(GameScreen.boxX + cornerWidth, GameScreen.boxY + 1, GameScreen.boxX + GameScreen.boxWidth - cornerWidth, GameScreen.boxY + 1);
        graphics.setColor(GameScreen.palette[22]);
        graphics.fillRect(GameScreen.boxX + cornerWidth, GameScreen.boxY + 2, GameScreen.boxWidth - cornerWidth * 2, 3);
        final int bottomY = GameScreen.boxY + GameScreen.boxHeight - 3 - 3;
        graphics.setColor(GameScreen.palette[3]);
        graphics.drawLine(GameScreen.boxX + cornerWidth, bottomY, GameScreen.boxX + GameScreen.boxWidth - cornerWidth, bottomY);
        graphics.drawLine(GameScreen.boxX + cornerWidth, bottomY + 3 + 2, GameScreen.boxX + GameScreen.boxWidth - cornerWidth, bottomY + 3 + 2);
        graphics.setColor(GameScreen.palette[22]);
        graphics.drawLine(GameScreen.boxX + cornerWidth, bottomY + 1, GameScreen.boxX + GameScreen.boxWidth - cornerWidth, bottomY + 1);
        graphics.setColor(GameScreen.palette[22]);
        graphics.fillRect(GameScreen.boxX + cornerWidth, bottomY + 2, GameScreen.boxWidth - cornerWidth * 2, 3);
        graphics.setColor(GameScreen.palette[3]);
        graphics.drawLine(GameScreen.boxX + 1, GameScreen.boxY + cornerHeight, GameScreen.boxX + 1, GameScreen.boxY + GameScreen.boxHeight - cornerHeight);
        graphics.drawLine(GameScreen.boxX + GameScreen.boxWidth - 2, GameScreen.boxY + cornerHeight, GameScreen.boxX + GameScreen.boxWidth - 2, GameScreen.boxY + GameScreen.boxHeight - cornerHeight);
        GameMidlet.drawSprite(graphics, GameScreen.boxX, GameScreen.boxY, 234, 0, 0);
        GameMidlet.drawSprite(graphics, GameScreen.boxX, GameScreen.boxY + GameScreen.boxHeight - cornerHeight, 234, 0, 16);
        GameMidlet.drawSprite(graphics, GameScreen.boxX + GameScreen.boxWidth - cornerWidth, GameScreen.boxY, 234, 0, 1);
        GameMidlet.drawSprite(graphics, GameScreen.boxX + GameScreen.boxWidth - cornerWidth, GameScreen.boxY + GameScreen.boxHeight - cornerHeight, 234, 0, 17);
        if (GameScreen.scrollable) {
            GameMidlet.resetClip(graphics);
            graphics.setColor(GameScreen.palette[6]);
            final int barX = GameScreen.boxX + GameScreen.boxWidth - 8;
            final int barY = GameScreen.boxY + 9;
            final int barHeight = GameScreen.boxHeight - 18;
            graphics.fillRect(barX + 2, barY, 2, barHeight);
            graphics.setColor(GameScreen.palette[5]);
            // The scrolled distance as a percentage of the largest scroll. Halfway down a 38 px
            // range gives 50%, which places a 28 px thumb 14 px into a 56 px track.
            final int percent = (-GameMidlet.layoutState[17]) * 100 / (GameScreen.textHeight - GameScreen.boxHeight + 18);
            final int thumbOffset = (barHeight - GameScreen.scrollThumb) * percent / 100;
            graphics.fillRect(barX + 2, GameScreen.boxY + 9 + thumbOffset, 2, GameScreen.scrollThumb);
        }
        GameMidlet.drawLayoutText(5, GameScreen.boxX + 4, GameScreen.boxY + 9, GameScreen.palette[8], GameScreen.palette[4], graphics);
    }
    
    /**
     * Action 11 closes the message, and the scroll handling below still runs. Action 0 raises the
     * speed and action 1 lowers it, each by 1 per tick up to a size of 4. Holding action 1 from 0
     * moves the offset to -1, -3, -6, -10, -14.
     */
    private static void scrollMessage() {
        if (isActionActive(11)) {
            closeMessage();
        }
        if (GameScreen.scrollable) {
            int moved = 0;
            if (isActionActive(0)) {
                ++GameScreen.scrollSpeed;
                moved = 1;
            }
            if (isActionActive(1)) {
                --GameScreen.scrollSpeed;
                moved = 1;
            }
            if (moved == 0) {
                GameScreen.scrollSpeed = 0;
            }
            if (moved != 0) {
                if (GameScreen.scrollSpeed > 4) {
                    GameScreen.scrollSpeed = 4;
                }
                else if (GameScreen.scrollSpeed < -4) {
                    GameScreen.scrollSpeed = -4;
                }
                GameMidlet.layoutState[17] += (short)GameScreen.scrollSpeed;
                // The offset stays between -(textHeight - boxHeight + 18) and 0, and the speed
                // resets at either end so the next press starts slowly.
                if (GameMidlet.layoutState[17] > 0) {
                    GameMidlet.layoutState[17] = 0;
                    GameScreen.scrollSpeed = 0;
                    return;
                }
                if (GameMidlet.layoutState[17] < -(GameScreen.textHeight - GameScreen.boxHeight + 18)) {
                    GameMidlet.layoutState[17] = (short)(-(GameScreen.textHeight - GameScreen.boxHeight + 18));
                    GameScreen.scrollSpeed = 0;
                }
            }
        }
    }
    
    /**
     * Shows localised text as an overlay for duration ms, or until hideChoices if duration is 0 or
     * less. A textId of -1 leaves the current lines in place, though the layout in slot 6 is still
     * replaced.
     */
    static void showChoices(final int textId, final int mode, final int duration) {
        GameScreen.choiceMode = mode;
        GameScreen.choiceTextId = textId;
        GameScreen.choiceTimer = duration;
        if (textId != -1) {
            GameScreen.choices = GameMidlet.wrapText(GameMidlet.getText(GameScreen.choiceTextId), GameScreen.fonts[3], GameScreen.screenWidth - 30, null);
        }
        GameMidlet.setLayoutText(GameMidlet.getText(textId), 6, GameScreen.screenWidth - 30, -1, 3, 164);
    }
    
    static void hideChoices() {
        GameScreen.choices = null;
    }
    
    private static void drawChoices(final Graphics graphics) {
        if (GameScreen.choices != null) {
            int color = GameScreen.palette[15];
            if (GameScreen.choiceMode == 0) {
                color = GameScreen.palette[14];
            }
            final int height = GameScreen.choices.size() * GameScreen.fonts[3].getHeight();
            int top;
            // Mode 0 centres the text on the line at a quarter of the screen height, and other
            // modes centre it on the screen. The top never goes above 15 px.
            if (GameScreen.choiceMode == 0) {
                top = (GameScreen.screenHeight >> 2) - (height >> 1);
            }
            else {
                top = GameScreen.screenHeight - height >> 1;
            }
            if (top < 15) {
                top = 15;
            }
            GameMidlet.drawLayoutText(6, 15, top, color, GameScreen.palette[3], graphics);
            // Counts down 100 per draw, so a 2500 ms overlay lasts 25 frames.
            if (GameScreen.choiceTimer > 0) {
                GameScreen.choiceTimer -= 100;
                if (GameScreen.choiceTimer <= 0) {
                    GameScreen.choices = null;
                }
            }
        }
    }
    
    /**
     * Marks the images, animation frames and cells that an actor type needs, before loadImages
     * runs. Attribute 0 is the image and 18 the variant bit. Attribute 1 equal to 1 selects
     * constant 29 and image 115, and otherwise constant 6 and images 113 and 114.
     */
    static void setupType(final int type) {
        final int imageId = Sprite.readAttribute(type, 0);
        final int variant = Sprite.readAttribute(type, 18);
        GameMidlet.setRequiredFrames(imageId, GameMidlet.spriteData[imageId * 15 + 13] | 1 << variant);
        SpriteAnimation.markFlags(Sprite.readAttribute(type, 100), variant);
        SpriteAnimation.markFlags(Sprite.readAttribute(type, 102), variant);
        SpriteAnimation.markFlags(Sprite.readAttribute(type, 103), variant);
        SpriteAnimation.markFlags(Sprite.readAttribute(type, 104), variant);
        SpriteAnimation.markFlags(Sprite.readAttribute(type, 105), variant);
        SpriteAnimation.markFlags(Sprite.readAttribute(type, 107), variant);
        final int extraImage = Sprite.readAttribute(type, 19);
        if (extraImage >= 0) {
            GameMidlet.setRequiredFrames(extraImage, 1);
        }
        GameObject.setCellFlag(Sprite.readAttribute(type, 101));
        GameObject.setCellFlag(Sprite.readAttribute(type, 106));
        if (Sprite.readAttribute(type, 1) == 1) {
            GameObject.setCellFlag(GameScreen.constants[29]);
            GameMidlet.setRequiredFrames(115, 1);
        }
        else {
            GameObject.setCellFlag(GameScreen.constants[6]);
            GameMidlet.setRequiredFrames(113, 1);
            GameMidlet.setRequiredFrames(114, 1);
        }
        GameMidlet.setRequiredFrames(98, 1);
        GameMidlet.setRequiredFrames(99, 1);
        GameMidlet.setRequiredFrames(100, 1);
        GameMidlet.setRequiredFrames(101, 1);
        GameMidlet.setRequiredFrames(102, 1);
        GameMidlet.setRequiredFrames(103, 1);
    }
    
    /**
     * Frame i of the sprite faces startAngle + i * angleStep degrees, with start and sum wrapped
     * into 0 to 359. The frame with the smallest circular difference wins, and the first wins a
     * tie. With start -90 (270), step 90, four frames and an angle of 30, the differences are 120,
     * 30, 60 and 150, giving index 1.
     */
    static int findClosestAngleIndex(final int angle, final int sprite) {
        final int frameCount = GameMidlet.spriteData[sprite * 15 + 2];
        final int startAngle = GameMidlet.spriteData[sprite * 15 + 9];
        final int angleStep = GameMidlet.spriteData[sprite * 15 + 10];
        int current = startAngle;
        if (startAngle < 0) {
            current += 360;
        }
        int best = 0;
        int bestDiff = Integer.MAX_VALUE;
        for (int i = 0; i < frameCount; ++i) {
            int abs = Math.abs(angle - current);
            if (abs > 180) {
                abs = 360 - abs;
            }
            if (abs < bestDiff) {
                bestDiff = abs;
                best = i;
            }
            current += angleStep;
            if (current >= 360) {
                current -= 360;
            }
        }
        return best;
    }
    
    /**
     * Modes 2 and 3 always take the state-15 path, whatever won is.
     */
    static void goToResult(final boolean won) {
        boolean result = won;
        if (GameScreen.gameMode == 2 || GameScreen.gameMode == 3) {
            result = true;
        }
        if (result) {
            setState(15);
            return;
        }
        setState(16);
    }
    
    /**
     * The checkpoint packs a total in its high 16 bits and a current count in its low 16.
     * Continuing adds current into total and clears current: 0x00050003 becomes 0x00080000. The
     * game is then saved and the next map is loaded through state 8.
     */
    static void continueGame() {
        ++GameScreen.player.mapIndex;
        final short total = (short)(GameScreen.player.checkpoint >> 16);
        final short current = (short)GameScreen.player.checkpoint;
        GameScreen.player.checkpoint = (total + current) << 16 & 0xFFFF0000;
        saveGame(2);
        GameMidlet.inMenu = false;
        setState(8);
    }
    
    /**
     * Clears the current count and keeps the total, then reloads the same map through state 8.
     */
    static void restartCheckpoint() {
        GameScreen.player.checkpoint &= 0xFFFF0000;
        GameMidlet.inMenu = false;
        setState(8);
    }
    
    /**
     * Replaces record store 2 with six ints and the upgrade array. The order must match loadGame.
     * The shared record helpers are cleared whether the save worked or not.
     */
    private static boolean saveGame(final int n) {
        boolean result;
        try {
            GameMidlet.deleteRecordStore(2);
            GameMidlet.resetOutput();
            final Fortress player = GameScreen.player;
            GameMidlet.recordOut.writeInt(player.level);
            GameMidlet.recordOut.writeInt(player.mapIndex);
            GameMidlet.recordOut.writeInt(player.distance);
            GameMidlet.recordOut.writeInt(player.gold);
            GameMidlet.recordOut.writeInt(player.killCount);
            GameMidlet.recordOut.writeInt(GameScreen.campaignIndex);
            GameMidlet.writeIntArray(player.upgradeLevels);
            GameMidlet.saveOutput(2);
            result = true;
        }
        catch (Exception ex) {
            result = false;
            GameMidlet.recordOut = null;
            GameMidlet.recordIn = null;
            GameMidlet.recordDataIn = null;
            GameMidlet.recordBuffer = null;
        }
        GameMidlet.recordOut = null;
        GameMidlet.recordIn = null;
        GameMidlet.recordDataIn = null;
        GameMidlet.recordBuffer = null;
        return result;
    }
    
    /**
     * Reads into a new Fortress and replaces player only after every field has been read. It
     * returns false when store 2 does not exist.
     */
    private static boolean loadGame(final int n) {
        boolean result = false;
        if (GameMidlet.recordStoreExists(2)) {
            try {
                GameMidlet.openInput(2);
                final Fortress loaded = Fortress.create();
                loaded.level = GameMidlet.recordDataIn.readInt();
                loaded.mapIndex = GameMidlet.recordDataIn.readInt();
                loaded.distance = GameMidlet.recordDataIn.readInt();
                loaded.gold = GameMidlet.recordDataIn.readInt();
                loaded.killCount = GameMidlet.recordDataIn.readInt();
                GameScreen.campaignIndex = GameMidlet.recordDataIn.readInt();
                loaded.upgradeLevels = GameMidlet.readIntArray();
                GameScreen.player = loaded;
                result = true;
            }
            catch (Exception ex) {
                result = false;
                ex.printStackTrace();
            }
            GameMidlet.recordOut = null;
            GameMidlet.recordIn = null;
            GameMidlet.recordDataIn = null;
            GameMidlet.recordBuffer = null;
        }
        return result;
    }
    
    public static void deleteSave() {
        GameMidlet.deleteRecordStore(2);
    }
    
    /**
     * Keeps the best distance per campaign in mode 1 and per mode in modes 2 and 3. Mode 3 keeps
     * no level. The scores are saved even when none improved.
     */
    public static void updateHighScores() {
        if (GameScreen.gameMode == 1) {
            if (GameScreen.campaignIndex == 0) {
                if (GameScreen.player.distance > GameScreen.topScore0) {
                    GameScreen.topScore0 = GameScreen.player.distance;
                    GameScreen.topSlot0 = GameScreen.player.level;
                }
            }
            else if (GameScreen.campaignIndex == 1) {
                if (GameScreen.player.distance > GameScreen.topScore1) {
                    GameScreen.topScore1 = GameScreen.player.distance;
                    GameScreen.topSlot1 = GameScreen.player.level;
                }
            }
            else if (GameScreen.campaignIndex == 2 && GameScreen.player.distance > GameScreen.topScore2) {
                GameScreen.topScore2 = GameScreen.player.distance;
                GameScreen.topSlot2 = GameScreen.player.level;
            }
        }
        else if (GameScreen.gameMode == 2) {
            if (GameScreen.player.distance > GameScreen.topScoreMode2) {
                GameScreen.topScoreMode2 = GameScreen.player.distance;
                GameScreen.topSlotMode2 = GameScreen.player.level;
            }
        }
        else if (GameScreen.gameMode == 3 && GameScreen.player.distance > GameScreen.topScoreMode3) {
            GameScreen.topScoreMode3 = GameScreen.player.distance;
        }
        saveHighScores(0);
    }
    
    /**
     * Scores are written as 16-bit and levels and flags as 8-bit values, so only the low bits are
     * kept, and loadHighScores reads them back sign-extended. The field order must match
     * loadHighScores.
     */
    public static boolean saveHighScores(final int n) {
        boolean result;
        try {
            GameMidlet.deleteRecordStore(0);
            GameMidlet.resetOutput();
            GameMidlet.recordOut.writeShort(GameScreen.topScore0);
            GameMidlet.recordOut.writeByte(GameScreen.topSlot0);
            GameMidlet.recordOut.writeShort(GameScreen.topScore1);
            GameMidlet.recordOut.writeByte(GameScreen.topSlot1);
            GameMidlet.recordOut.writeShort(GameScreen.topScore2);
            GameMidlet.recordOut.writeByte(GameScreen.topSlot2);
            GameMidlet.recordOut.writeShort(GameScreen.topScoreMode2);
            GameMidlet.recordOut.writeByte(GameScreen.topSlotMode2);
            GameMidlet.recordOut.writeShort(GameScreen.topScoreMode3);
            GameMidlet.recordOut.writeByte(GameScreen.unlockFlags0);
            GameMidlet.recordOut.writeByte(GameScreen.unlockFlags1);
            GameMidlet.saveOutput(0);
            result = true;
        }
        catch (Exception ex) {
            result = false;
            GameMidlet.recordOut = null;
            GameMidlet.recordIn = null;
            GameMidlet.recordDataIn = null;
            GameMidlet.recordBuffer = null;
            return result;
        }
        GameMidlet.recordOut = null;
        GameMidlet.recordIn = null;
        GameMidlet.recordDataIn = null;
        GameMidlet.recordBuffer = null;
        return result;
    }
    
    public static boolean loadHighScores(final int n) {
        final boolean exists = GameMidlet.recordStoreExists(0);
        boolean result = false;
        if (exists) {
            try {
                GameMidlet.openInput(0);
                GameScreen.topScore0 = GameMidlet.recordDataIn.readShort();
                GameScreen.topSlot0 = GameMidlet.recordDataIn.readByte();
                GameScreen.topScore1 = GameMidlet.recordDataIn.readShort();
                GameScreen.topSlot1 = GameMidlet.recordDataIn.readByte();
                GameScreen.topScore2 = GameMidlet.recordDataIn.readShort();
                GameScreen.topSlot2 = GameMidlet.recordDataIn.readByte();
                GameScreen.topScoreMode2 = GameMidlet.recordDataIn.readShort();
                GameScreen.topSlotMode2 = GameMidlet.recordDataIn.readByte();
                GameScreen.topScoreMode3 = GameMidlet.recordDataIn.readShort();
                GameScreen.unlockFlags0 = GameMidlet.recordDataIn.readByte();
                GameScreen.unlockFlags1 = GameMidlet.recordDataIn.readByte();
                result = true;
            }
            catch (Exception ex) {
                result = false;
            }
            GameMidlet.recordOut = null;
            GameMidlet.recordIn = null;
            GameMidlet.recordDataIn = null;
            GameMidlet.recordBuffer = null;
        }
        return result;
    }
    
    /**
     * Zeroes the scores and levels but leaves both unlock flags as they are before saving.
     */
    static void resetHighScores() {
        GameScreen.topScore0 = 0;
        GameScreen.topSlot0 = 0;
        GameScreen.topScore1 = 0;
        GameScreen.topSlot1 = 0;
        GameScreen.topScore2 = 0;
        GameScreen.topSlot2 = 0;
        GameScreen.topScoreMode2 = 0;
        GameScreen.topSlotMode2 = 0;
        GameScreen.topScoreMode3 = 0;
        saveHighScores(0);
    }
    
    /**
     * Phase 0 loads languages, sound, sprite data and the base images, and keeps its screen up at
     * least 3000 ms. Phase 1 loads the resource "d" and the chosen level, then rebuilds the
     * player, camera and entity list. loadProgress is raised at fixed points for the loading
     * screen, and errors are printed and not thrown.
     */
    public static void runLoader(final int n) {
        try {
            GameScreen.deferredPause = false;
            switch (n) {
                case 0: {
                    GameScreen.lastLoadTime = System.currentTimeMillis();
                    GameMidlet.loadLanguageInfo();
                    GameMidlet.initSound();
                    String property;
                    // The locale is upper-cased when present. When the property is missing,
                    // selectLanguage gets null.
                    if ((property = System.getProperty("microedition.locale")) != null) {
                        property = property.toUpperCase();
                    }
                    GameMidlet.selectLanguage(property);
                    GameMidlet.langLoaded[0] = true;
                    GameMidlet.langLoaded[1] = true;
                    GameMidlet.loadLanguageFiles();
                    LevelLoader.loadProgress = 5;
                    Thread.yield();
                    LevelLoader.loadProgress = 10;
                    Thread.yield();
                    GameMidlet.loadSpriteData();
                    // Clears the required mark on every image, then marks the images whose group
                    // entry (record entry 8) is 8, 9 or 10, and loads them.
                    for (int i = GameMidlet.spriteImages.length; --i >= 0; ) {
                        GameMidlet.setRequiredFrames(i, 0);
                    }
                    for (int j = GameMidlet.spriteImages.length; --j >= 0; ) {
                        if (GameMidlet.spriteData[j * 15 + 8] == 8) {
                            GameMidlet.setRequiredFrames(j, 1);
                        }
                    }
                    for (int k = GameMidlet.spriteImages.length; --k >= 0; ) {
                        if (GameMidlet.spriteData[k * 15 + 8] == 9) {
                            GameMidlet.setRequiredFrames(k, 1);
                        }
                    }
                    for (int l = GameMidlet.spriteImages.length; --l >= 0; ) {
                        if (GameMidlet.spriteData[l * 15 + 8] == 10) {
                            GameMidlet.setRequiredFrames(l, 1);
                        }
                    }
                    LevelLoader.loadProgress = 45;
                    Thread.yield();
                    GameMidlet.loadImages(75);
                    LevelLoader.loadProgress = 100;
                    Thread.yield();
                    try {
                        Thread.sleep(500L);
                    }
                    catch (Exception ex) {}
                    // Sleeps out whatever remains of 3000 ms from the start of this phase.
                    final long wait = GameScreen.lastLoadTime + 3000L - System.currentTimeMillis();
                    if (wait > 0L) {
                        try {
                            Thread.sleep(wait);
                        }
                        catch (Exception ex2) {}
                        break;
                    }
                    break;
                }
                case 1: {
                    // Clears the required mark on images in groups 1 to 7 and frees those not
                    // needed before the level's own images are marked.
                    for (int i = GameMidlet.spriteImages.length; --i >= 0; ) {
                        if (GameMidlet.spriteData[i * 15 + 8] == 1) {
                            GameMidlet.setRequiredFrames(i, 0);
                        }
                    }
                    for (int i = GameMidlet.spriteImages.length; --i >= 0; ) {
                        if (GameMidlet.spriteData[i * 15 + 8] == 2) {
                            GameMidlet.setRequiredFrames(i, 0);
                        }
                    }
                    for (int i = GameMidlet.spriteImages.length; --i >= 0; ) {
                        if (GameMidlet.spriteData[i * 15 + 8] == 3) {
                            GameMidlet.setRequiredFrames(i, 0);
                        }
                    }
                    for (int i = GameMidlet.spriteImages.length; --i >= 0; ) {
                        if (GameMidlet.spriteData[i * 15 + 8] == 4) {
                            GameMidlet.setRequiredFrames(i, 0);
                        }
                    }
                    for (int i = GameMidlet.spriteImages.length; --i >= 0; ) {
                        if (GameMidlet.spriteData[i * 15 + 8] == 6) {
                            GameMidlet.setRequiredFrames(i, 0);
                        }
                    }
                    for (int i = GameMidlet.spriteImages.length; --i >= 0; ) {
                        if (GameMidlet.spriteData[i * 15 + 8] == 5) {
                            GameMidlet.setRequiredFrames(i, 0);
                        }
                    }
                    for (int i = GameMidlet.spriteImages.length; --i >= 0; ) {
                        if (GameMidlet.spriteData[i * 15 + 8] == 7) {
                            GameMidlet.setRequiredFrames(i, 0);
                        }
                    }
                    GameMidlet.releaseUnusedImages();
                    GameScreen.choices = null;
                    // The saved or current player's mapIndex picks the level, and startMapIndex is
                    // used only when there is no player yet.
                    int level = GameMidlet.startMapIndex;
                    if (GameScreen.player != null) {
                        level = GameScreen.player.mapIndex;
                    }
                    DataInputStream dataInputStream = null;
                    try {
                        dataInputStream = new DataInputStream(GameMidlet.midlet.getClass().getResourceAsStream("d"));
                        SpriteAnimation.load(dataInputStream);
                        Sprite.load(dataInputStream);
                        LevelLoader.loadProgress = 10;
                        Thread.yield();
                        Actor.loadActorTable(dataInputStream);
                        GameObject.load(dataInputStream);
                        ScriptRunner.load(dataInputStream);
                        // The block length counts the short read next. When constants are already
                        // loaded, skipping blockLength - 2 bytes passes over the rest of the
                        // block.
                        final short blockLength = dataInputStream.readShort();
                        dataInputStream.readShort();
                        if (GameScreen.constants == null) {
                            GameScreen.constants = new int[34];
                            GameScreen.constants[0] = dataInputStream.readShort();
                            GameScreen.constants[1] = dataInputStream.readShort();
                            GameScreen.constants[2] = dataInputStream.readByte();
                            GameScreen.constants[23] = dataInputStream.readByte();
                            GameScreen.constants[28] = dataInputStream.readByte();
                            GameScreen.constants[3] = dataInputStream.readByte();
                            GameScreen.constants[4] = dataInputStream.readByte();
                            GameScreen.constants[30] = dataInputStream.readByte();
                            GameScreen.constants[5] = dataInputStream.readByte();
                            GameScreen.constants[6] = dataInputStream.readByte();
                            GameScreen.constants[29] = dataInputStream.readByte();
                            GameScreen.constants[7] = dataInputStream.readByte();
                            GameScreen.constants[8] = dataInputStream.readByte();
                            GameScreen.constants[9] = dataInputStream.readByte();
                            GameScreen.constants[11] = dataInputStream.readByte();
                            GameScreen.constants[10] = dataInputStream.readByte();
                            GameScreen.constants[12] = dataInputStream.readByte();
                            GameScreen.constants[32] = dataInputStream.readByte();
                            GameScreen.constants[13] = dataInputStream.readByte();
                            GameScreen.constants[14] = dataInputStream.readByte();
                            GameScreen.constants[15] = dataInputStream.readByte();
                            GameScreen.constants[16] = dataInputStream.readByte();
                            GameScreen.constants[17] = dataInputStream.readByte();
                            GameScreen.constants[18] = dataInputStream.readByte();
                            GameScreen.constants[19] = dataInputStream.readByte();
                            GameScreen.constants[20] = dataInputStream.readByte();
                            GameScreen.constants[21] = dataInputStream.readByte();
                            GameScreen.constants[22] = dataInputStream.readByte();
                            GameScreen.constants[24] = dataInputStream.readByte();
                            GameScreen.constants[25] = dataInputStream.readByte();
                            GameScreen.constants[26] = dataInputStream.readByte();
                            GameScreen.constants[27] = dataInputStream.readByte();
                            GameScreen.constants[31] = dataInputStream.readByte();
                            GameScreen.constants[33] = dataInputStream.readInt();
                            Fortress.loadStages(dataInputStream);
                            Fortress.loadUpgrades(dataInputStream);
                        }
                        else {
                            dataInputStream.skipBytes(blockLength - 2);
                        }
                        loadWorld(dataInputStream, level);
                        LevelLoader.loadProgress = 20;
                        Thread.yield();
                        // Mode 3 loads all units and uses the first. Otherwise a level with a
                        // unitId of 0 or more builds one enemy, and a level without one skips the
                        // length-prefixed enemy data.
                        if (GameScreen.gameMode == 3) {
                            Enemy.loadUnits(dataInputStream);
                            GameScreen.enemy = Enemy.units[0];
                        }
                        else if (GameScreen.world.unitId >= 0) {
                            GameScreen.enemy = new Enemy(dataInputStream, GameScreen.world.unitId);
                        }
                        else {
                            GameScreen.enemy = null;
                            dataInputStream.skipBytes(dataInputStream.readShort());
                        }
                        LevelLoader.loadProgress = 25;
                        Thread.yield();
                        LevelLoader.loadProgress = 35;
                        Thread.yield();
                    }
                    catch (Exception ex3) {
                        ex3.printStackTrace();
                    }
                    finally {
                        try {
                            dataInputStream.close();
                        }
                        catch (Exception ex4) {
                            ex4.printStackTrace();
                        }
                    }
                    LevelLoader.loadProgress = 35;
                    Thread.yield();
                    // Fortress.spawn gets the existing player, which is null on a fresh game, and
                    // returns the one to use. The HUD images marked next are loaded with it.
                    GameScreen.player = Fortress.spawn(GameScreen.player);
                    GameMidlet.setRequiredFrames(190, 1);
                    GameMidlet.setRequiredFrames(191, 1);
                    GameMidlet.setRequiredFrames(192, 1);
                    GameMidlet.setRequiredFrames(193, 1);
                    GameMidlet.setRequiredFrames(194, 1);
                    GameMidlet.setRequiredFrames(196, 1);
                    GameMidlet.setRequiredFrames(197, 1);
                    GameMidlet.setRequiredFrames(204, 1);
                    GameMidlet.setRequiredFrames(205, 1);
                    GameMidlet.setRequiredFrames(206, 1);
                    GameMidlet.setRequiredFrames(207, 1);
                    GameMidlet.setRequiredFrames(208, 1);
                    GameMidlet.setRequiredFrames(209, 1);
                    GameMidlet.setRequiredFrames(210, 1);
                    GameMidlet.setRequiredFrames(211, 1);
                    GameMidlet.setRequiredFrames(195, 1);
                    GameMidlet.loadImages(70);
                    GameScreen.world.buildLayers();
                    GameScreen.player.refresh();
                    // Starts the camera centred horizontally on the map, the same value
                    // getMaxCameraX gives for a narrow map, with no target and no shake.
                    GameScreen.cameraX = (GameScreen.world.getMapWidth() << 10) - (GameScreen.screenWidth << 10) / 24 >> 1;
                    GameScreen.cameraY = (GameScreen.world.getMapHeight() << 10) * 30;
                    GameScreen.cameraTarget = null;
                    GameScreen.shakeY = GameScreen.shakeX = 0;
                    final Fortress player = GameScreen.player;
                    (GameScreen.entities = new Vector<Object>(100, 20)).addElement(player);
                    LevelLoader.loadProgress = 85;
                    Thread.yield();
                    // Keys and actions are reset last, so input made during loading has no effect
                    // once play begins.
                    GameScreen.world.init();
                    Hud.reset();
                    resetKeys();
                    clearActionStates();
                    LevelLoader.loadProgress = 100;
                    Thread.yield();
                    try {
                        Thread.sleep(500L);
                        break;
                    }
                    catch (Exception ex5) {
                        break;
                    }
                }
            }
        }
        catch (Exception ex6) {
            ex6.printStackTrace();
        }
    }
    
    /**
     * Throws any Throwable without declaring it. The cast to T is unchecked, so a checked
     * exception passes through as it is.
     */
    private static <T extends Throwable> RuntimeException rethrow(
            final Throwable t) throws T {
        throw (T) t;
    }
    
    static {
        // Each row: behaviour flags, latch bits, then the key indices bound to the action.
        GameScreen.actionMasks = new byte[][] { { 6, 0, 0, 7 }, { 6, 0, 3, 13 }, { 6, 0, 1, 9 }, { 6, 0, 2, 11 }, { 2, 0, 4, 10 }, { 1, 0, 17 }, { 1, 0, 18, 12, 14 }, { 1, 0, 0, 7 }, { 1, 0, 3, 13 }, { 1, 0, 1, 9 }, { 1, 0, 2, 11 }, { 1, 0, 4, 10 }, { 1, 0, 17 }, { 1, 0, 18 }, { 1, 0, 5 }, { 1, 0, 8 }, { 1, 0, 6 }, { 1, 0, 15, 16 }, { 1, 0, 14 }, { 1, 0, 12 } };
        // Twenty actions and twenty key slots. The largest key index in the table is 18, which
        // fits in the 20-entry key arrays.
        GameScreen.actionCount = GameScreen.actionMasks.length;
        GameScreen.actionState = new byte[GameScreen.actionCount];
        GameScreen.keyState = new byte[20];
        GameScreen.keyReleasedState = new byte[20];
        GameScreen.keyPressTime = new long[20];
        GameScreen.world = null;
        GameScreen.enemy = null;
        GameScreen.player = null;
        GameScreen.constants = null;
        GameScreen.entities = null;
        // The entity list itself stays null until runLoader phase 1, while the queue exists from
        // the start.
        GameScreen.pendingEntities = new Vector(50, 5);
        GameScreen.messageLines = null;
        GameScreen.choices = null;
        // -1 means an overlay shown before any timed call stays until hidden.
        GameScreen.choiceTimer = -1;
    }
}
