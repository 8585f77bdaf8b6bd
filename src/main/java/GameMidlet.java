/*
 * Serves as the MIDlet entry point and as a static toolkit shared by the game: the constructor
 * builds the screen, loads the palette, fonts, saved options and high scores, and starts the
 * screen thread. Sprite sheets described by /gt sit in one flat short array, are loaded by the
 * frames marked as needed, and are drawn one clipped cell at a time. Language tables, record
 * stores, integer math and an MMAPI sound manager keep their state in static fields, so initSound
 * must run before tracks can play and resetOutput before writes. Menus are menuTable rows that
 * openMenu prepares and drawMenu lays out, with screenStack as history.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements PlayerListener only for end-of-track handling: loadTrack registers this instance on a
 * player when useDuration is false, and playerUpdate returns at once while useDuration is true, in
 * which case track ends are judged from trackTimes instead.
 */
public class GameMidlet extends MIDlet implements PlayerListener {

    /**
     * Assigned in the constructor. The static helpers reach resources through midlet.getClass(),
     * so loadSpriteData, openResource, loadLanguageInfo, loadLanguage, loadTrack and initSound
     * need the constructor to have run first.
     */
    static GameScreen screen = null;
    static GameMidlet midlet = null;

    /**
     * Fifteen shorts per sprite, read at spriteId*15 + k: k=0 is the sheet that owns the image (-1
     * for no image, the sprite's own id for its own file), 1 and 2 the column and row counts that
     * divide the image into cells, 3 anchor flags, 4 and 5 the computed cell width and height, 6
     * and 7 drawing offsets, 11 a mask of extra frames and 13 the mask of frames required for
     * loading. Fixed indexes elsewhere follow this layout: 3514 is 234*15 + 4, sprite 234's cell
     * width.
     */
    public static short[] spriteData = null;
    /**
     * One row per sprite with six image slots: slot 0 holds the sheet loaded from its numbered
     * PNG, and slots 1 to 5 match bits 1 to 5 of the required-frame mask. drawSprite reads the row
     * of the owning sheet, not of the sprite itself.
     */
    public static Image[][] spriteImages = null;

    /**
     * These and punctuationChars end a word in wrapText: the word moves into the row together with
     * the character, so a long row can break right after a space, tab, hyphen, full stop, comma or
     * slash. A row that overflows exactly on a whitespace character is closed and that character
     * is dropped.
     */
    private static char[] whitespaceChars = {' ', ' ', '\t'};
    private static char[] punctuationChars = {'-', '.', ',', '/'};

    /**
     * Shared scratch vectors. angle overwrites vecA and vecB, and rotate returns vecA itself, so a
     * caller must copy the pair before the next call to either method.
     */
    static int[] vecA = new int[2];
    static int[] vecB = new int[2];
    static int[] vecC = new int[2];

    // square root seeds for the integer square root, scaled by 16
    private static final int[] sqrtTable = {
        0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61,
        64, 65, 67, 69, 71, 73, 75, 76, 78, 80, 81, 83, 84, 86, 87, 89,
        90, 91, 93, 94, 96, 97, 98, 99, 101, 102, 103, 104, 106, 107, 108, 109,
        110, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126,
        128, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142,
        143, 144, 144, 145, 146, 147, 148, 149, 150, 150, 151, 152, 153, 154, 155, 155,
        156, 157, 158, 159, 160, 160, 161, 162, 163, 163, 164, 165, 166, 167, 167, 168,
        169, 170, 170, 171, 172, 173, 173, 174, 175, 176, 176, 177, 178, 178, 179, 180,
        181, 181, 182, 183, 183, 184, 185, 185, 186, 187, 187, 188, 189, 189, 190, 191,
        192, 192, 193, 193, 194, 195, 195, 196, 197, 197, 198, 199, 199, 200, 201, 201,
        202, 203, 203, 204, 204, 205, 206, 206, 207, 208, 208, 209, 209, 210, 211, 211,
        212, 212, 213, 214, 214, 215, 215, 216, 217, 217, 218, 218, 219, 219, 220, 221,
        221, 222, 222, 223, 224, 224, 225, 225, 226, 226, 227, 227, 228, 229, 229, 230,
        230, 231, 231, 232, 232, 233, 234, 234, 235, 235, 236, 236, 237, 237, 238, 238,
        239, 240, 240, 241, 241, 242, 242, 243, 243, 244, 244, 245, 245, 246, 246, 247,
        247, 248, 248, 249, 249, 250, 250, 251, 251, 252, 252, 253, 253, 254, 254, 255
    };

    // sine of 0..179 degrees scaled to 255, read as unsigned bytes
    private static byte[] sinTable = {
        0, 4, 9, 13, 18, 22, 27, 31, 35, 40,
        44, 49, 53, 57, 62, 66, 70, 75, 79, 83,
        87, 91, 96, 100, 104, 108, 112, 116, 120, 124,
        -128, -125, -121, -117, -113, -110, -106, -103, -99, -96,
        -92, -89, -85, -82, -79, -76, -73, -70, -66, -64,
        -61, -58, -55, -52, -50, -47, -45, -42, -40, -37,
        -35, -33, -31, -29, -27, -25, -23, -21, -20, -18,
        -16, -15, -13, -12, -11, -10, -9, -8, -7, -6,
        -5, -4, -3, -3, -2, -2, -2, -1, -1, -1,
        -1, -1, -1, -1, -2, -2, -2, -3, -3, -4,
        -5, -6, -7, -8, -9, -10, -11, -12, -13, -15,
        -16, -18, -20, -21, -23, -25, -27, -29, -31, -33,
        -35, -37, -40, -42, -45, -47, -50, -52, -55, -58,
        -61, -64, -66, -70, -73, -76, -79, -82, -85, -89,
        -92, -96, -99, -103, -106, -110, -113, -117, -121, -125,
        -128, 124, 120, 116, 112, 108, 104, 100, 96, 91,
        87, 83, 79, 75, 70, 66, 62, 57, 53, 49,
        44, 40, 35, 31, 27, 22, 18, 13, 9, 4
    };

    /**
     * Degrees between neighbouring angleSteps entries; angle multiplies a table index by it, so
     * its answers come in multiples of five.
     */
    private static int sinStep = 5;

    // cosine * 1000 in steps of sinStep degrees
    private static short[] angleSteps = {
        1000, 996, 984, 965, 939, 906, 866, 819, 766, 707, 642, 573, 500, 422, 342, 258, 173, 87, 0
    };

    /**
     * One generator shared by randomRange and randomInt, and through them by the track shuffling
     * in playTrack and onTrackEnd and by the menu sparks.
     */
    private static Random random = new Random();
    /**
     * Result of the last readRecord or writeRecord: 0 for success, -1 for a failed read or a
     * general write failure, -2 when the store has too little free space or could not be found.
     */
    private static int recordStatus = 0;

    /**
     * Shared serialisation buffers: resetOutput prepares recordBuffer and recordOut for
     * writeIntArray, saveOutput stores the collected bytes, and openInput fills recordIn and
     * recordDataIn for readIntArray.
     */
    static ByteArrayOutputStream recordBuffer;
    static DataOutputStream recordOut;
    static ByteArrayInputStream recordIn;
    static DataInputStream recordDataIn;

    /**
     * Three string tables chosen by bits 16 to 23 of a text id; each name also forms part of the
     * resource path in loadLanguage. langFlags decides loading in loadLanguageFiles: 1 always
     * loads, 0 never loads there, other nonzero values load only while the matching langLoaded
     * entry is true, and 4 also lets getText load the table on first use.
     */
    private static String[] langNames = {"MAIN", "CAMPAIGN", "POINTER"};
    private static byte[] langFlags = {1, 2, 0};
    static boolean[] langLoaded = new boolean[langNames.length];
    private static String[][] langStrings = new String[langNames.length][];
    private static byte[] langData;
    /**
     * Taken from the second byte of /ldf: 0 means no language, so selectLanguage fails and
     * readString answers a placeholder; 1 uses langDefault; 2 takes the name given to
     * selectLanguage; 3 maps that name through langPairs.
     */
    private static byte langMode = 0;
    private static String langDefault = "";
    private static String[][] langPairs = null;
    private static String langCurrent = "";

    /**
     * Rows copied by initSound from the tracks whose file exists, so slot indexes shift when a
     * file is absent. trackInfo per slot holds the id assigned, the file number and the slot whose
     * player serves it, each -1 when none; trackStatus is -1 unloaded or released, 0 started, 1
     * stopped, 2 ended, 3 held by pauseSound, 4 requested.
     */
    private static int[][] trackTable = null;
    private static Object[] players;
    public static int[][] trackInfo;
    public static byte[] trackStatus;
    private static int[] trackVolumes;
    private static int[] trackPausedPos;
    /**
     * Absolute millisecond times at which a started track should end, set by startTrack when
     * useDuration is true and pushed later by resumeSound by the length of a pause; -1 when unset.
     */
    public static long[] trackTimes;
    public static int trackCount = 0;
    /**
     * Id waiting for playPending while queueMode is on; requestTrack replaces it only with a track
     * of strictly higher priority, and -1 means nothing waits.
     */
    private static int pendingTrack = -1;
    /**
     * Levels on VolumeControl's 0 to 100 scale; startTrack gives sfxVolume to tracks flagged 0x20
     * or 0x8 and musicVolume to all others.
     */
    private static short musicVolume = 60;
    private static short sfxVolume = 60;
    public static boolean paused = false;
    private static long pauseStart = 0L;

    /**
     * Indexed by the format column of a track row: the extension builds the resource name and the
     * MIME type at the same index goes to Manager.createPlayer, so the two arrays must stay in
     * step. Every row in initSound uses format 0.
     */
    private static String[] mediaExtensions = {".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf", ".wav", ".aac", ".mp4", ".amr"};
    private static String[] mediaMimeTypes = {"audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", "", "audio/x-wav",
            "audio/aac", "audio/mp4", "audio/amr-wb"};

    private static SoundThread soundThread;
    private static boolean autoStop = false;
    /**
     * skipSame keeps playTrack and startTrack from restarting an id that is already started;
     * queueMode makes requestTrack defer to playPending and makes startTrack stop every track, not
     * just one, when it preempts; useDuration chooses timed ends over player events.
     */
    private static boolean skipSame = true;
    private static boolean fadeIn = false;
    private static boolean fadeOut = false;
    private static boolean muted = false;
    private static boolean queueMode = true;
    static boolean useDuration = true;
    private static boolean menuLocked = false;
    /**
     * retryCount limits loadTrack's reload attempts and counts across all calls; stateRetries
     * counts startTrack's attempts to reach the prefetched state and is reset after each call.
     */
    private static int retryCount = 0;
    private static int stateRetries = 0;

    /**
     * Phases in degrees for the bobbing menu sprites, kept in 0 to 359 by drawMenu; sparks holds
     * one packed spark per entry, with 0 meaning the entry is free.
     */
    private static int angleA = 0;
    private static int angleB = 0;
    private static int angleC = 90;
    private static int angleD = 0;
    private static int[] sparks = new int[20];

    /**
     * startMapIndex is set by actions 22, 23 and 34 before doAction(1) starts a game. scrollY is
     * the y at which the first menu row is drawn: it equals viewTop when the menu is scrolled to
     * the top and becomes smaller as the content moves up.
     */
    static int startMapIndex = 0;
    static int scrollY = 0;
    /**
     * totalHeight is the summed height of all rows from measureMenu and bounds scrolling in
     * selectNext; listHeight sums only the text-list rows. viewX, viewTop, viewWidth and
     * viewHeight form the visible menu rectangle set by openMenu.
     */
    private static int totalHeight = 0;
    private static int listHeight = 0;
    private static int viewX = 0;
    private static int viewTop = 0;
    private static int viewWidth = 0;
    private static int viewHeight = 0;
    static boolean menuDirty;
    static boolean unlockedAll = false;
    static boolean menuReset = false;
    static boolean godMode = false;
    static boolean quickMenu = false;
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    /**
     * Results-screen animation (row type 107): lockState -1 waits for alertTimer and then slides
     * sprite 228 up, 1 slides it back down, 0 rests. slideOffset is kept in tenths of a pixel,
     * since the sprite is drawn at slideOffset / 10.
     */
    private static int alertTimer = 2500;
    private static int levelIcon = 0;
    private static int lockState = -1;
    private static int slideOffset = 0;
    /**
     * Position of the selection in the upgrade grid, whose rows hold two, three and two cells.
     */
    private static int upgradeRow;
    private static int upgradeColumn;

    // menu rows of four: label text, action or target, item type, extra value
    private static int[][] menuTable = {
        {-1, -1, 1, -1, 117, 1, 100, -1, -1, -1, 202, -1, 93, 9, 100, -1, 106, 2, 100, -1, 63, 20, 100, -1, 95, 3, 100, -1, 108, 18, 100, -1},
        {-1, -1, 1, -1, 74, 1, 50, -1, 3, 14, 101, -1, 2, 17, 101, -1, 4, 27, 101, -1, 3, 51, 202, -1},
        {-1, -1, 1, -1, 106, -1, 50, -1, 116, 0, 102, 1, -1, 6, 3, 1, -1, 7, 2, 2},
        {-1, -1, 1, -1, 95, -1, 50, -1, -1, 1, 104, -1},
        {-1, -1, 1, -1, 109, 3, 101, -1, 61, 19, 100, -1, 106, 2, 100, -1, 63, 20, 100, -1, -1, 3, 2, 0},
        {-1, -1, 1, -1, 49, -1, 50, -1, 122, 8, 101, -1, 102, 9, 101, -1},
        {-1, -1, 1, -1, 101, -1, 50, -1, 65625, -1, 103, -1, -1, 22, 3, 1, -1, 23, 2, 2},
        {-1, -1, 1, -1, 117, -1, 50, -1, 109, 15, 101, -1, 101, 13, 100, -1},
        {-1, -1, 1, -1, 5, -1, 50, -1, 8, 19, 101, -1, 6, 20, 101, -1, 7, 28, 101, -1, -1, 30, 2, 0},
        {-1, -1, 108, -1, -1, 25, 3, 4},
        {93, -1, 50, -1, 59, -1, 103, -1, -1, 26, 3, 1, -1, 5, 2, 2},
        {-1, -1, 1, -1, 4, -1, 50, -1, 70, -1, 103, -1},
        {-1, -1, 1, -1, 7, -1, 50, -1, 66, -1, 103, -1},
        {-1, -1, 1, -1, 101, -1, 50, -1, 58, -1, 103, -1, -1, 29, 3, 1, -1, 5, 2, 2},
        {-1, 31, 107, -1, -1, 31, 3, 1, -1, 24, 2, -1},
        {-1, -1, 200, -1, -1, -1, 106, 0, -1, -1, 106, 2, -1, -1, 106, 4, -1, -1, 106, 5, -1, -1, 106, 6, -1, -1, 106, 3,
                -1, -1, 106, 1, -1, 32, 3, 1, -1, 24, 2, -1},
        {-1, -1, 201, -1, -1, 16, 3, 1, -1, 4, 2, 2},
        {-1, -1, 201, -1, -1, 4, 3, 1},
        {-1, -1, 1, -1, 108, -1, 50, -1, 62, -1, 103, -1, 104, 2, 3, 1, 53, 5, 2, 2},
        {-1, -1, 1, -1, 61, -1, 50, -1, 54, -1, 103, -1, 104, 4, 3, 1, 53, 5, 2, 2},
        {-1, -1, 1, -1, 63, -1, 50, -1, 75, 21, 100, -1, 73, 22, 100, -1, 74, 23, 100, -1, 5, 27, 100, -1, 94, 31, 100,
                -1, 78, 36, 100, -1, 81, 40, 100, -1, 72, 41, 100, -1, 77, 49, 100, -1, 83, 50, 100, -1},
        {75, -1, 50, -1, 85, -1, 103, -1, 100, -1, 103, -1},
        {73, -1, 50, -1, -1, 5, 104, -1},
        {-1, -1, 1, -1, 74, -1, 50, -1, 3, 24, 100, -1, 4, 25, 100, -1, 2, 26, 100, -1},
        {3, -1, 50, -1, 69, -1, 103, -1},
        {4, -1, 50, -1, 71, -1, 103, -1},
        {2, -1, 50, -1, 68, -1, 103, -1},
        {-1, -1, 1, -1, 5, -1, 50, -1, 8, 28, 100, -1, 6, 29, 100, -1, 7, 30, 100, -1},
        {8, -1, 50, -1, 67, -1, 103, -1},
        {6, -1, 50, -1, 64, -1, 103, -1},
        {7, -1, 50, -1, 65, -1, 103, -1},
        {-1, -1, 1, -1, 94, -1, 50, -1, 76, 32, 100, -1, 82, 33, 100, -1, 80, 34, 100, -1, 79, 35, 100, -1},
        {76, -1, 50, -1, 86, -1, 103, -1},
        {82, -1, 50, -1, 89, -1, 103, -1},
        {80, -1, 50, -1, 90, -1, 103, -1},
        {79, -1, 50, -1, 88, -1, 103, -1},
        {-1, -1, 1, -1, 78, -1, 50, -1, 52, 37, 100, -1, 111, 38, 100, -1, 97, 39, 100, -1},
        {52, -1, 50, -1, 118, -1, 103, -1},
        {111, -1, 50, -1, 120, -1, 103, -1},
        {97, -1, 50, -1, 119, -1, 103, -1},
        {81, -1, 50, -1, 91, -1, 103, -1},
        {72, -1, 50, -1, 84, -1, 103, -1},
        {-1, -1, 1, -1, 51, -1, 50, -1, 126, 43, 100, 4, 128, 44, 100, 3, 130, 45, 100, 5, 132, 46, 100, 0, 134, 47, 100,
                2, 136, 48, 100, 1, -1, 3, 2, 0},
        {126, -1, 50, -1, 125, -1, 103, -1, -1, 5, 2, 0},
        {128, -1, 50, -1, 127, -1, 103, -1, -1, 5, 2, 0},
        {130, -1, 50, -1, 129, -1, 103, -1, -1, 5, 2, 0},
        {132, -1, 50, -1, 131, -1, 103, -1, -1, 5, 2, 0},
        {134, -1, 50, -1, 133, -1, 103, -1, -1, 5, 2, 0},
        {136, -1, 50, -1, 135, -1, 103, -1, -1, 5, 2, 0},
        {77, -1, 50, -1, 87, -1, 103, -1},
        {83, -1, 50, -1, 92, -1, 103, -1},
        {3, -1, 50, -1, 65839, 34, 101, -1, 65840, 34, 101, -1, 65841, 34, 101, -1, 65842, 34, 101, -1, 65843, 34, 101,
                -1, 65844, 34, 101, -1, 65845, 34, 101, -1, 65846, 34, 101, -1, 65847, 34, 101, -1, 65848, 34, 101, -1,
                65849, 34, 101, -1, 65850, 34, 101, -1, 65851, 34, 101, -1, 65852, 34, 101, -1, 65853, 34, 101, -1,
                65854, 34, 101, -1, 65855, 34, 101, -1, 65856, 34, 101, -1, 65857, 34, 101, -1, 65858, 34, 101, -1,
                65859, 34, 101, -1, 65860, 34, 101, -1, 65861, 34, 101, -1, 65862, 34, 101, -1, 65863, 34, 101, -1,
                65864, 34, 101, -1, 65865, 34, 101, -1, 65866, 34, 101, -1, 65867, 34, 101, -1, 65868, 34, 101, -1,
                65869, 34, 101, -1, 65870, 34, 101, -1},
        {}
    };

    /**
     * menuId is -1 while no menu is built, which makes drawMenu return at once; itemIndex is the
     * selected row's index within menuTable[menuId].
     */
    static boolean inMenu = false;
    static int menuId = -1;
    private static int itemIndex = 0;
    /**
     * History for popMenu: each entry is three Integers pushed as menu id, item index and scroll
     * and popped in reverse order, so every push and pop goes in threes.
     */
    static Stack screenStack = new Stack();
    /**
     * itemLabels is indexed by row and filled for titles, headers, buttons and checkboxes;
     * itemLists holds the wrapped lines of each text-list row in menu order, and drawMenu and
     * measureMenu walk it with their own counter.
     */
    private static String[] itemLabels = null;
    private static Vector[] itemLists = null;
    private static int itemCount = 0;
    private static byte[] checkboxStates;
    /**
     * leftAction and rightAction come from rows of type 3 and 2 in openMenu, and leftIcon and
     * rightIcon from the same rows' extra column; -1 means none and leaves drawSoftKeys to decide
     * from the selection and the history.
     */
    static int leftAction = -1;
    static int rightAction = -1;
    private static int leftIcon = -1;
    private static int rightIcon = -1;
    private static int listTop = 0;
    private static byte[] optionBytes = new byte[2];
    /**
     * Eight shorts per text slot, 15 slots: text width, box height, style flags, font id, then the
     * clip rectangle x, y, width and height used with style bit 0x100. Slot 13's height and font
     * therefore sit at 105 and 107.
     */
    private static short[] layoutData = new short[120];
    /**
     * Three shorts per text slot: a scroll step (0 for still, -2 for two pixels per frame), a
     * middle value that setLayoutState zeroes, and the current scroll offset. Slot 13 starts at
     * 39, and slot 14's offset is entry 44.
     */
    static short[] layoutState = new short[45];
    /**
     * Lines of text per slot as built by setLayoutText: slots 0 and 1 hold the unselected and
     * selected item label, 10 onward the headers, and 11 to 14 the panel screens' title, blinking
     * line, body text and upgrade description.
     */
    private static Vector[] layoutText = new Vector[15];

    /**
     * The screen == null guard means a second construction does no setup. Palette and fonts are
     * loaded before the screen thread starts because drawing reads GameScreen.palette and
     * GameScreen.fonts. Record store 1 holds the two option bytes: a missing store gets defaults
     * written at once, while a record that cannot be read or has the wrong length is replaced in
     * memory by zeros, which reads as option 0 off.
     */
    public GameMidlet() {

        midlet = this;
        if (screen == null) {
            screen = new GameScreen(this);
            GameScreen.palette = loadPalette();
            GameScreen.fonts = loadFonts();

            //load options
            if (recordStoreExists(1)) {
                optionBytes = readRecord(1);
                if (optionBytes == null || optionBytes.length!=2) optionBytes = new byte[2];
            } else {
                // Byte 0 is option 0, which isOptionOn reads to decide whether playTrack plays
                // anything and whether menu actions restart track 8.
                optionBytes[0] = 1; //on
                optionBytes[1] = 0; //off
                saveSettings(); //save
            }
            GameScreen.loadHighScores(0);
            
            Display.getDisplay(this).setCurrent(screen);
            GameScreen.thread = new java.lang.Thread(screen);
            GameScreen.thread.start();
        }
    }

    /**
     * Only signals the platform; no settings, scores or sound state are written or stopped in this
     * method.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Passes the platform's pause on to GameScreen.pause once the screen exists.
     */
    public void pauseApp() {
        if (screen != null) {
            GameScreen.pause();
        }
    }

    /**
     * All start-up work happens in the constructor, so a resume after pauseApp does nothing here.
     */
    protected void startApp() {
    }

    private static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Restores a full-screen clip, needed after drawSprite because it leaves the clip on one cell.
     */
    public static void resetClip(Graphics g) {
        setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    private static int fontHeight(int fontId) {
        return GameScreen.fonts[fontId].getHeight();
    }

    /**
     * Drops every image slot whose bit in the sprite's required-frame mask (entry 13) is clear,
     * bit j standing for slot j, so a later loadImages reloads only what setRequiredFrames marked.
     * Example: mask 0b000011 keeps slots 0 and 1 and nulls slots 2 to 5.
     */
    public static void releaseUnusedImages() {
        for (int i = 0; i < spriteImages.length; i++) {
            for (int j = 0; j < 6; j++) {
                if ((spriteData[((i * 15) + 13)] & (1 << j)) == 0) {
                    spriteImages[i][j] = null;
                }
            }
        }
    }

    /**
     * Replaces the sprite's required-frame mask rather than adding to it, then ORs the same bits
     * into the owning sheet's mask so loadImages loads the shared image. Example: sprite 40 owned
     * by sheet 12 with frame 1 sets entry 40*15+13 to 1 and adds bit 0 to entry 12*15+13; a sprite
     * that owns itself or has no image (-1) changes only its own mask.
     */
    public static void setRequiredFrames(int spriteId, int frame) {
        spriteData[((spriteId * 15) + 13)] = (short) frame;

        int parentId;
        if (((parentId = spriteData[(spriteId * 15)]) != spriteId) && (parentId >= 0)) {
            spriteData[((parentId * 15) + 13)] |= frame;
        }
    }

    /**
     * Walks every sprite with a nonzero required mask and loads what is absent, moving
     * LevelLoader.loadProgress from its starting value toward loadBase and yielding after each
     * sprite that is not a shared copy so the screen thread can draw. Example: starting at 20 with
     * loadBase 60 and 100 sprites, sprite 50 sets progress to 20 + 40*50/100 = 40.
     */
    public static void loadImages(int loadBase) {
        int startProgress = LevelLoader.loadProgress;
        String imageFile = null;
        for (int spriteId = 0; spriteId < spriteImages.length; spriteId++) {
            short requiredFrames;
            if ((requiredFrames = spriteData[((spriteId * 15) + 13)]) >= 1) {
                short missingFrames = requiredFrames;
                boolean allLoaded = true;

                // A sprite counts as loaded when bit 0 is clear or slot 0 already holds an image,
                // and each extra frame it needs is present. Extra frames follow the set bits of
                // entry 11 in order: the first set bit maps to slot 1, the second to slot 2, and a
                // slot is checked only when its bit in the required mask is set.
                if (((missingFrames & 1) <= 0) || (spriteImages[spriteId][0] != null)) {
                    short frameMaskA;
                    if ((frameMaskA = spriteData[((spriteId * 15) + 11)]) > 0) {
                        int frameSlot = 0;
                        for (int bit = 0; bit < 16; bit++) {
                            if ((frameMaskA & (1 << bit)) > 0) {
                                if (((missingFrames & (1 << ++frameSlot)) > 0) && (spriteImages[spriteId][frameSlot] == null)) {
                                    allLoaded = false;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    allLoaded = false;
                }

                int parentId;
                if ((!allLoaded) && ((parentId = spriteData[(spriteId * 15)]) != -1)) {
                    try {
                        // A sprite that borrows a sheet copies the owner's image references and
                        // cell size instead of loading a file; it sees only the images the owner
                        // holds at this point of the loop, so an owner with a lower index has
                        // already been handled in this pass.
                        if (spriteId != parentId) {
                            // shares the parent's images, progress is not advanced here
                            for (int j = 0; j < spriteImages[parentId].length; j++) {
                                spriteImages[spriteId][j] = spriteImages[parentId][j];

                                if (spriteImages[parentId][j] != null) {
                                    spriteData[((spriteId * 15) + 4)] = spriteData[((parentId * 15) + 4)];
                                    spriteData[((spriteId * 15) + 5)] = spriteData[((parentId * 15) + 5)];
                                }
                            }
                            continue;
                        }

                        imageFile = null;

                        // File names are the owner id padded to three digits: 7 gives /007.png, 42
                        // gives /042.png and 123 gives /123.png.
                        if (parentId < 10) {
                            imageFile = new StringBuffer().append("00").append(parentId).append(".png").toString();
                        } else if (parentId < 100) {
                            imageFile = new StringBuffer().append("0").append(parentId).append(".png").toString();
                        } else {
                            imageFile = new StringBuffer().append(parentId).append(".png").toString();
                        }

                        // System.gc on both sides of createImage asks the VM to free memory before
                        // and after the decode.
                        System.gc();
                        Image img;
                        img = Image.createImage(new StringBuffer().append("/").append(imageFile).toString());

                        img.getWidth();
                        img.getHeight();

                        spriteImages[spriteId][0] = img;

                        System.gc();

                        if (img != null) {
                            // Cell size is the sheet size divided by the column and row counts: a
                            // 96 by 32 image with 6 columns and 2 rows gives 16 by 16 cells, which
                            // drawSprite uses to locate a cell.
                            spriteData[((spriteId * 15) + 4)] = (short) (img.getWidth() / spriteData[((spriteId * 15) + 1)]);
                            spriteData[((spriteId * 15) + 5)] = (short) (img.getHeight() / spriteData[((spriteId * 15) + 2)]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            LevelLoader.loadProgress = startProgress + ((loadBase - startProgress) * spriteId / spriteImages.length);
            java.lang.Thread.yield();
        }
    }

    /**
     * Draws one cell of a sheet by clipping the graphics to the cell and drawing the whole sheet
     * shifted so that cell lands on the target, using anchor 20 (TOP|LEFT). The clip is left on
     * the cell, so callers reset it before other drawing. Nothing is drawn for a sprite without an
     * image, an unloaded sheet or cellIndex -1; an unloaded extra frame falls back to slot 0.
     */
    public static void drawSprite(Graphics g, int screenX, int screenY, int spriteId, int animIndex, int cellIndex) {
        int parentId;
        if ((parentId = spriteData[(spriteId * 15)]) == -1) {
            return;
        }

        Image img;
        if (((img = spriteImages[parentId][animIndex]) == null) && (animIndex > 0)) {
            img = spriteImages[parentId][0];
        }

        if ((img == null) || (cellIndex == -1)) {
            return;
        }

        int dataOffset = parentId * 15;
        short anchorFlags = spriteData[(dataOffset + 3)];

        // cellIndex packs the column in bits 0 to 3 and the row in bits 4 to 7: 17 (0x11) is
        // column 1, row 1, so with 16 by 16 cells the source corner is (16, 16). A sheet can
        // therefore address at most 16 by 16 cells.
        int cellX = cellIndex & 0xF;
        int cellY = cellIndex >> 4 & 0xF;
        int cellW = spriteData[(dataOffset + 4)];
        int cellH = spriteData[(dataOffset + 5)];
        int sourceX = cellW * cellX;
        int sourceY = cellH * cellY;

        // Anchor flags move the target away from the top-left corner: 0x1 centres and 0x8
        // right-aligns horizontally, 0x2 centres and 0x20 bottom-aligns vertically, and centring
        // wins when both bits of a pair are set. Example: a 16 by 16 cell with flags 0x21 drawn at
        // (100, 50) starts at (92, 34).
        if (anchorFlags != 0) {
            if ((anchorFlags & 0x1) != 0) {
                screenX -= (cellW >> 1);
            } else if ((anchorFlags & 0x8) != 0) {
                screenX -= cellW;
            }

            if ((anchorFlags & 0x2) != 0) {
                screenY -= (cellH >> 1);
            } else if ((anchorFlags & 0x20) != 0) {
                screenY -= cellH;
            }
        }

        // Entries 6 and 7 of the owning sheet add a fixed offset after anchoring.
        int drawX = screenX + spriteData[(dataOffset + 6)];
        int drawY = screenY + spriteData[(dataOffset + 7)];

        setClip(g, drawX, drawY, cellW, cellH);

        g.drawImage(img, drawX - sourceX, drawY - sourceY, 20);
    }

    /**
     * Reads /gt: a short sprite count, then per sprite a short owner id and, unless it is -1,
     * entries 1, 2, 3, 6 to 12 in file order, unsigned bytes and signed shorts as read here.
     * Entries 4, 5 and 13 start at zero and are filled later by loadImages and setRequiredFrames.
     * A read error is printed and leaves the arrays partly filled.
     */
    public static void loadSpriteData() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(midlet.getClass().getResourceAsStream("/gt"));
            int spriteCount = in.readShort();
            spriteImages = new Image[spriteCount][6];
            spriteData = new short[spriteCount * 15];
            for (int i = 0; i < spriteCount; i++) {
                int off = i * 15;
                short parentId = 0;
                parentId = in.readShort();
                spriteData[off] = parentId;

                if (parentId != -1) {
                    spriteData[(off + 1)] = (short) in.readUnsignedByte();
                    spriteData[(off + 2)] = (short) in.readUnsignedByte();
                    spriteData[(off + 3)] = (short) in.readUnsignedByte();
                    spriteData[(off + 6)] = in.readShort();
                    spriteData[(off + 7)] = in.readShort();
                    spriteData[(off + 8)] = (short) in.readUnsignedByte();
                    spriteData[(off + 9)] = in.readShort();
                    spriteData[(off + 10)] = (short) in.readUnsignedByte();
                    spriteData[(off + 11)] = in.readShort();
                    spriteData[(off + 12)] = (short) in.readUnsignedByte();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns an absent resource into a NullPointerException so loadPalette and loadFonts fall into
     * their catch blocks and keep their defaults. The names "c" and "f" have no leading slash, so
     * getResourceAsStream resolves them against the class's package, which for a class in the
     * default package is the archive root.
     */
    private static DataInputStream openResource(String path) {
        DataInputStream in = null;

        try {
            InputStream stream = midlet.getClass().getResourceAsStream(path);
            if (stream != null) {
                in = new DataInputStream(stream);
            }
        } catch (Exception e) {
        }
        if (in == null) {
            throw new NullPointerException();
        }
        return in;
    }

    /**
     * Splits source into rows no wider than maxWidth in font pixels and returns them as Strings in
     * a Vector; an empty source gives an empty Vector. Text builds up in word (the unfinished
     * word) and out (the current row). A newline forces a row, a backslash makes the next
     * character literal, and | marks a point where a long word may be split with a hyphen.
     */
    public static Vector wrapText(String source, Font font, int maxWidth, int[] rowWidths) {
        char[] chars = source.toCharArray();

        int i = 0;
        int wordWidth = 0;
        int rowWidth = 0;

        // With a null table lineWidth returns maxWidth, so this and every later row limit equal
        // maxWidth.
        int currentWidthLimit = lineWidth(0, maxWidth, null);

        boolean skipNextChar = false;

        boolean isSpace = false;
        boolean isPunctuation = false;
        boolean splitAfterHyphen = false;

        Vector rows = new Vector();

        StringBuffer out = new StringBuffer();
        StringBuffer word = new StringBuffer();

        // Example with 6-pixel characters and maxWidth 30: in "ab cde" the space moves "ab " into
        // the row (18 px) and "cd" becomes the word; 'e' would reach 36, so the row "ab " is
        // closed, the word carries over and the rows are "ab " and "cde".
        while (i < chars.length) {
            charDone: {
                if (skipNextChar) {
                    // escaped character is taken as it is
                    skipNextChar = false;
                } else {
                    switch (chars[i]) {
                        // A newline closes the row with the pending word even when both are empty,
                        // so two newlines in a row give an empty row; the newline itself is not
                        // added.
                        case '\n':
                            out.append(word);
                            rows.addElement(out.toString());
                            currentWidthLimit = lineWidth(rows.size(), maxWidth, null);

                            out = out.delete(0, out.length());
                            word = word.delete(0, word.length());

                            rowWidth = 0;
                            wordWidth = 0;
                            isSpace = false;
                            isPunctuation = false;
                            splitAfterHyphen = false;
                            break charDone;
                        // The backslash itself is dropped: break charDone skips the width check
                        // and the append, and the next pass takes the following character without
                        // the switch, so an escaped | or newline is printed as text and an escaped
                        // space does not end a word.
                        case '\\':
                            skipNextChar = true;
                            break charDone;
                        case '|':
                            // optional hyphenation point
                            int dashWidth = font.charWidth('-');

                            // When the word plus a dash fits, the word is committed and
                            // splitAfterHyphen records that the row may later end with '-'. When
                            // it does not fit but an earlier | was accepted, the row is closed
                            // with '-' and the loop continues without advancing i, so this | is
                            // examined again on the new row. With an empty word the | is simply
                            // skipped; it is never drawn.
                            if (word.length() > 0) {
                                if (rowWidth + wordWidth + dashWidth <= currentWidthLimit) {
                                    out = out.append(word);
                                    rowWidth += wordWidth;

                                    word = word.delete(0, word.length());

                                    wordWidth = 0;
                                    splitAfterHyphen = true;
                                } else if (splitAfterHyphen) {
                                    out = out.append('-');
                                    rows.addElement(out.toString());
                                    currentWidthLimit = lineWidth(rows.size(), maxWidth, null);

                                    out.delete(0, out.length());

                                    rowWidth = 0;
                                    splitAfterHyphen = false;
                                    continue;
                                }
                            }
                            i++;
                            continue;
                        default:
                            // Only flags are set here; the character is still measured and added
                            // below, and the flags are cleared when the word is committed.
                            for (int j = 0; j < whitespaceChars.length; j++) {
                                if (chars[i] == whitespaceChars[j]) {
                                    isSpace = true;
                                    break;
                                }
                            }

                            for (int j = 0; j < punctuationChars.length; j++) {
                                if (chars[i] == punctuationChars[j]) {
                                    isPunctuation = true;
                                    break;
                                }
                            }
                            break;
                    }
                }

                int charWidth = font.charWidth(chars[i]);
                // On overflow the cases are tried in order: a space closes the row and is dropped;
                // an accepted hyphen point closes the row with '-' and retries this character; a
                // word that fits on a fresh row moves there whole; a word longer than a row is
                // emitted as its own row, after any earlier row text, and this character starts a
                // new word.
                if (rowWidth + wordWidth + charWidth > currentWidthLimit) {
                    if (isSpace) {
                        out = out.append(word);
                        rows.addElement(out.toString());
                        currentWidthLimit = lineWidth(rows.size(), maxWidth, null);

                        out.delete(0, out.length());
                        word.delete(0, word.length());

                        wordWidth = 0;
                        rowWidth = 0;

                        isSpace = false;
                        isPunctuation = false;
                        splitAfterHyphen = false;
                        break charDone;
                    }

                    // Punctuation arriving right after an accepted | has an empty word, so it
                    // skips the dash; the next branch then closes the row without '-'.
                    if ((splitAfterHyphen) && ((!isPunctuation) || (word.length() > 0))) {
                        out = out.append('-');
                        rows.addElement(out.toString());
                        currentWidthLimit = lineWidth(rows.size(), maxWidth, null);

                        out.delete(0, out.length());
                        rowWidth = 0;
                        splitAfterHyphen = false;
                        continue;
                    }

                    if (wordWidth + charWidth <= currentWidthLimit) {
                        rows.addElement(out.toString());
                        currentWidthLimit = lineWidth(rows.size(), maxWidth, null);

                        out.delete(0, out.length());
                        rowWidth = 0;
                    } else {
                        if (out.length() > 0) {
                            rows.addElement(out.toString());
                            currentWidthLimit = lineWidth(rows.size(), maxWidth, null);

                            out.delete(0, out.length());
                            rowWidth = 0;
                        }

                        if (word.length() > 0) {
                            out = out.append(word);
                            rows.addElement(out.toString());
                            currentWidthLimit = lineWidth(rows.size(), maxWidth, null);

                            out.delete(0, out.length());
                            word.delete(0, word.length());

                            rowWidth = 0;
                            wordWidth = 0;
                        }
                    }
                }

                // The character joins the word; a break character commits the word with itself to
                // the row at once, which keeps rowWidth equal to the width of out.
                word = word.append(chars[i]);
                wordWidth += font.charWidth(chars[i]);
                if ((isPunctuation) || (isSpace)) {
                    out = out.append(word);
                    rowWidth += wordWidth;

                    word.delete(0, word.length());

                    wordWidth = 0;
                    isSpace = false;
                    isPunctuation = false;
                    splitAfterHyphen = false;
                }
            }
            i++;
        }

        // Whatever remains in the row and the word becomes the last row.
        if (out.length() + word.length() > 0) {
            rows.addElement(out.append(word).toString());
            rows.size();
        }
        return rows;
    }

    /**
     * Returns rowWidths[lineIndex] when a table is given and long enough, otherwise fallbackLimit.
     */
    private static int lineWidth(int lineIndex, int fallbackLimit, int[] rowWidths) {
        if ((rowWidths != null) && (lineIndex < rowWidths.length)) {
            return rowWidths[lineIndex];
        }
        return fallbackLimit;
    }

    /**
     * Returns a value in [min, max] inclusive, swapping the bounds when given in reverse. Masking
     * off the sign bit keeps the remainder non-negative. Example: randomRange(2, 4) is 2 plus a
     * remainder mod 3, so 2, 3 or 4, which drawMenu adds to angleA each frame.
     */
    public static final int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int i = min;
            min = max;
            max = i;
        }
        return min + ((random.nextInt() & 0x7FFFFFFF) % (max - min + 1));
    }

    /**
     * Returns 0 to max-1, and 0 for a max of zero or less. drawMenu's test randomInt(100) <= 5
     * therefore passes for 6 of the 100 values.
     */
    public static final int randomInt(int max) {
        if (max <= 0) {
            return 0;
        }
        return (random.nextInt() & 0x7FFFFFFF) % max;
    }

    /**
     * Writes first minus second per component for as many components as first has; result may be
     * the same array as either input, since each component is read before it is written.
     */
    public static final void subtract(int[] first, int[] second, int[] result) {
        int i = first.length;
        while (i > 0) {
            i--;
            result[i] = (first[i] - second[i]);
        }
    }

    /**
     * Integer square root of x*x + y*y. The sum is formed in a long; when it does not fit an int
     * it is rounded down to a 256th and the root is multiplied by 16 at the end, trading precision
     * for range. Example: (50000, 50000) sums to 5,000,000,000, which becomes 19,531,250, whose
     * root of about 4419 comes back times 16 as about 70700, against the exact 70711.
     */
    public static final int vectorLength(int[] vector) {
        long x;
        
        int n;
        int r;
        int x2 = n = r = (int) (x = (long) vector[0] * vector[0] + (long) vector[1] * vector[1]);
        boolean hasFraction = false;

        if (x2 != x) {
            x = x + 128L >> 8;
            hasFraction = true;
            n = (int) x;
            r = n;
        }

        // Each range takes a seed from the table using the top eight significant bits of n,
        // shifted back to scale, then refines it with one or two Newton steps (x + n/x) / 2 and
        // lowers the result by one when its square overshoots. Example: n = 300,000 lies in
        // 262,144 to 1,048,575, so the seed is sqrtTable[300000 >> 12], entry 73, shifted left by
        // 2, followed by one Newton step.
        if (n >= 65536) {
            if (n >= 16777216) {
                if (n >= 268435456) {
                    if (n >= 1073741824) {
                        x2 = sqrtTable[(n >> 24)] << 8;
                    } else {
                        x2 = sqrtTable[(n >> 22)] << 7;
                    }
                } else if (n >= 67108864) {
                    x2 = sqrtTable[(n >> 20)] << 6;
                } else {
                    x2 = sqrtTable[(n >> 18)] << 5;
                }

                x2 = (x2 + 1 + n / x2 >> 1);
                x2 = (x2 + 1 + n / x2 >> 1);

                if (x2 * x2 > n) {
                    x2--;
                }

                r = x2;
            } else {
                if (n >= 1048576) {
                    if (n >= 4194304) {
                        x2 = sqrtTable[(n >> 16)] << 4;
                    } else {
                        x2 = sqrtTable[(n >> 14)] << 3;
                    }
                } else if (n >= 262144) {
                    x2 = sqrtTable[(n >> 12)] << 2;
                } else {
                    x2 = sqrtTable[(n >> 10)] << 1;
                }

                x2 = (x2 + 1 + n / x2 >> 1);
                if (x2 * x2 > n) {
                    x2--;
                }
                r = x2;
            }
        } else if (n >= 256) {
            if (n >= 4096) {
                if (n >= 16384) {
                    x2 = sqrtTable[(n >> 8)] + 1;
                } else {
                    x2 = (sqrtTable[(n >> 6)] >> 1) + 1;
                }
            } else if (n >= 1024) {
                x2 = (sqrtTable[(n >> 4)] >> 2) + 1;
            } else {
                x2 = (sqrtTable[(n >> 2)] >> 3) + 1;
            }
            if (x2 * x2 > n) {
                x2--;
            }
            r = x2;
        } else if (n >= 0) {
            r = sqrtTable[n] >> 4;
        } else {
            r = -1;
        }

        int result = r;
        if (hasFraction) {
            result <<= 4;
        }
        return result;
    }

    /**
     * Rescales a vector to a length of about mag: each component is divided by the length into a
     * 256-based unit vector, then multiplied by mag and shifted back. Truncation at both steps
     * shortens the result: (3, 4) with mag 10 gives (153, 204) and then (5, 7), not (6, 8). A
     * zero-length input gives a zero vector, and result may be vecV itself.
     */
    public static final void scaleVector(int[] vecV, int mag, int[] result) {
        int[] v = result;
        int[] in = vecV;

        int l;
        if ((l = vectorLength(vecV)) != 0) {
            int i = 0;
            while (i < in.length) {
                v[i] = ((in[i] << 8) / l);
                i++;
            }
        } else {
            int i = 0;
            while (i < in.length) {
                v[i] = 0;
                i++;
            }
        }

        int i = 0;
        while (i < result.length) {
            result[i] = ((result[i] * mag) >> 8);
            i++;
        }
    }

    /**
     * Returns the direction of the vector (p2x, p2y) in degrees, measured from the positive y
     * axis: vectors with x >= 0 give 0 to 180 and vectors with x < 0 give 180 to 360, in steps of
     * sinStep. The cosine against the reference (0, 5000), scaled to thousandths, is matched
     * against angleSteps; exactly 1000, -1000 and 0 return 0, 180 and 90 or 270 directly.
     */
    static int angle(int p1x, int p1y, int p2x, int p2y) {
        vecA[0] = 0;
        vecA[1] = 5000;
        vecB[0] = p2x;
        vecB[1] = p2y;

        int cross = 0;

        if (vecA[0] > vecB[0]) {
            cross = 180;
        }

        long d;
        // Worked example: (5, -5) has dot product -25000 and lengths 5000 and 7, so d = -714; with
        // x >= 0 the answer is 90 + (18 - angleStep(714)) * 5, and angleStep(714) is 8 because 714
        // first exceeds the entry 707, giving 140 where the exact angle is 135.
        if ((d = 1000L * (vecA[0] * vecB[0] + vecA[1] * vecB[1]) / (vectorLength(vecA) * vectorLength(vecB))) == 1000L) {
            return 0;
        }

        if (d == -1000L) {
            return 180;
        }

        if (cross == 0) {
            if (d >= 0L) {
                if (d == 0L) {
                    return 90;
                }
                return sinStep * angleStep((int) d);
            }
            return 90 + (angleSteps.length - 1 - angleStep((int) -d)) * sinStep;
        }

        if (d <= 0L) {
            if (d == 0L) {
                return 270;
            }
            return 180 + sinStep * angleStep((int) -d);
        }

        return 270 + (angleSteps.length - 1 - angleStep((int) d)) * sinStep;
    }

    /**
     * Returns the index just before the first angleSteps entry that cosine exceeds, so a cosine
     * between two entries rounds to the smaller angle: 990 lies between 996 and 984 and gives step
     * 1, five degrees. A cosine of zero or below matches nothing and gives 0; angle passes only
     * positive values.
     */
    private static int angleStep(int cosine) {
        for (int i = 1; i < angleSteps.length; i++) {
            if (cosine > angleSteps[i]) {
                return i - 1;
            }
        }
        return 0;
    }

    /**
     * Cosine is the sine a quarter turn ahead, on the same -255 to 255 scale.
     */
    public static final int cos(int degrees) {
        return sin(degrees + 90);
    }

    /**
     * Reduces any int angle into 0 to 359, negatives included: -30 leaves remainder -30 and
     * becomes 330. The table covers 0 to 179 and is read as unsigned bytes so values up to 255
     * fit; the second half of the turn reuses it negated, so sin(90) is 255 and sin(270) is -255.
     */
    public static final int sin(int degrees) {
        if ((degrees -= (degrees / 360) * 360) < 0) {
            degrees += 360;
        }

        if (degrees < 180) {
            return sinTable[degrees] & 0xFF;
        }
        return -(sinTable[(degrees - 180)] & 0xFF);
    }

    /**
     * Counts set bits over all 32 positions, so a negative number counts its sign bit:
     * bitCount(-1) is 32 and bitCount(0x41) is 2.
     */
    public static int bitCount(int n) {
        int i = 0;
        for (int j = 31; j >= 0; j--) {
            if ((n >> j & 0x1) == 1) {
                i++;
            }
        }
        return i;
    }

    /**
     * The squares are taken in long so large coordinate differences do not overflow the product;
     * the differences themselves are int subtractions widened afterwards.
     */
    public static final long distanceSq(int p1x, int p1y, int p2x, int p2y) {
        long dx = p1x - p2x;
        long dy = p1y - p2y;
        return dx * dx + dy * dy;
    }

    public static final long distanceSq(int[] p1, int[] p2) {
        long dx = p1[0] - p2[0];
        long dy = p1[1] - p2[1];
        return dx * dx + dy * dy;
    }

    /**
     * Rotates (x, y) by degrees with the 255-scaled tables and returns the shared vecA, which the
     * next rotate or angle call overwrites. Example: rotate(10, 0, 90) gives (0, 10), since
     * cos(90) is 0 and sin(90) is 255. Each product is divided separately, so small vectors lose
     * precision.
     */
    public static int[] rotate(int x, int y, int degrees) {
        vecA[0] = (x * cos(degrees) / 255 + y * -sin(degrees) / 255);
        vecA[1] = (x * sin(degrees) / 255 + y * cos(degrees) / 255);
        return vecA;
    }

    /**
     * Reads the "c" resource as an int count followed by that many int colours. Any failure
     * returns null, or a partly filled array when reading stops part way, and drawing code indexes
     * GameScreen.palette directly.
     */
    private static int[] loadPalette() {
        int[] p = null;
        try {
            DataInputStream in = openResource("c");
            int i = 0;
            int n = in.readInt();
            p = new int[n];
            for (i = 0; i < n; i++) {
                p[i] = in.readInt();
            }
            in.close();
        } catch (Exception e) {
        }
        return p;
    }

    /**
     * Starts with four default fonts and overwrites the first ones from the "f" resource: a short
     * count, then one short of attribute bits per font. Bit 0 selects FACE_MONOSPACE (32) and bit
     * 2 FACE_PROPORTIONAL (64), else FACE_SYSTEM; bit 4 SIZE_SMALL (8), bit 5 SIZE_LARGE (16),
     * else SIZE_MEDIUM; bits 6, 7 and 8 add bold, italic and underlined. Example: 0x51 gives a
     * small bold monospace font. A count above four throws at index 4 and keeps the fonts read so
     * far.
     */
    private static Font[] loadFonts() {
        DataInputStream in = null;
        Font[] fonts = new Font[4];
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = Font.getDefaultFont();
        }
        try {
            in = openResource("f");
            int fontCount = in.readShort();
            for (int i = 0; i < fontCount; i++) {
                int attributes = in.readShort();
                int face = 0;
                int size = 0;
                int style = 0;
                if ((attributes & 0x1) == 1) {
                    face = 32;
                } else if (((attributes >> 2 & 0x1) == 1)) {
                    face = 64;
                }
                if ((attributes >> 4 & 0x1) == 1) {
                    size = 8;
                } else if (((attributes >> 5 & 0x1) == 1)) {
                    size = 16;
                }
                if ((attributes >> 6 & 0x1) == 1) {
                    style = 1;
                }
                if ((attributes >> 7 & 0x1) == 1) {
                    style |= 2;
                }
                if ((attributes >> 8 & 0x1) == 1) {
                    style |= 4;
                }
                fonts[i] = Font.getFont(face, style, size);
            }
            in.close();
        } catch (Exception localException1) {
        }
        return fonts;
    }

    /**
     * Reads the layout writeIntArray produces, a short length then that many ints, from
     * recordDataIn, so openInput must have succeeded first; a negative stored length throws.
     */
    public static final int[] readIntArray() throws IOException {
        int[] v = new int[recordDataIn.readShort()];
        for (int i = 0; i < v.length; i++) {
            v[i] = recordDataIn.readInt();
        }
        return v;
    }

    /**
     * Writes a short length and the ints to recordOut, which resetOutput must have created; since
     * the length is a short, only arrays up to 32767 entries read back correctly.
     */
    public static final void writeIntArray(int[] v) throws IOException {
        recordOut.writeShort(v.length);
        for (int i = 0; i < v.length; i++) {
            recordOut.writeInt(v[i]);
        }
    }

    /**
     * Store names are RECSTR followed by the id, e.g. RECSTR1 for the options. Opening without
     * creating throws when the store is absent, which gives false; an existing store is closed
     * again before returning true.
     */
    public static final boolean recordStoreExists(int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(new StringBuffer().append("RECSTR").append(id).toString(), false);
        } catch (Exception e) {
            return false;
        }

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception localException1) {
            }
        }

        return true;
    }

    /**
     * Deletes the single record first when the store holds exactly one, then the whole store;
     * every failure is ignored, so the caller gets no sign of it.
     */
    public static final void deleteRecordStore(int id) {
        if (!recordStoreExists(id)) {
            return;
        }

        try {
            RecordStore rs = RecordStore.openRecordStore(new StringBuffer().append("RECSTR").append(id).toString(), false);
            if (rs.getNumRecords() == 1) {
                rs.deleteRecord(1);
            }

            rs.closeRecordStore();

            RecordStore.deleteRecordStore(new StringBuffer().append("RECSTR").append(id).toString());
        } catch (Exception e) {
        }
    }

    /**
     * Reads record 1, the single record each store keeps, returning null with recordStatus -1 when
     * the store or record is absent; the store is closed either way.
     */
    private static byte[] readRecord(int id) {
        byte[] b = null;
        RecordStore rs = null;
        recordStatus = -1;
        try {
            rs = RecordStore.openRecordStore(new StringBuffer().append("RECSTR").append(id).toString(), false);
            b = rs.getRecord(1);
            recordStatus = 0;
        } catch (Exception e) {
            b = null;
            recordStatus = -1;
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception localException1) {
            }
        }
        return b;
    }

    /**
     * Keeps each store to one record with id 1. A new store first gets a one-byte placeholder
     * taken from data so setRecord has a record 1 to overwrite; the write then needs twice the
     * data length free, otherwise recordStatus becomes -2 and the old contents stay. Example: the
     * 2-byte options array needs 4 bytes available.
     */
    private static int writeRecord(int id, byte[] data) {
        recordStatus = 0;
        RecordStore rs = null;
        boolean insert = false;
        try {
            rs = RecordStore.openRecordStore(new StringBuffer().append("RECSTR").append(id).toString(), true);
            if (rs.getNumRecords() < 1) {
                // An empty data array makes this placeholder write throw, which lands in the
                // general catch with status -1.
                rs.addRecord(data, 0, 1);
                insert = true;
            }

            if (rs.getSizeAvailable() < data.length << 1) {
                recordStatus = -2;
            } else {
                rs.setRecord(1, data, 0, data.length);
                insert = false;
            }
        } catch (RecordStoreNotFoundException e) {
            recordStatus = -2;
        } catch (Exception e) {
            recordStatus = -1;
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
                // a freshly created store that could not be written is removed again
                if (insert) {
                    deleteRecordStore(id);
                }
            } catch (Exception localException1) {
            }
        }
        return recordStatus;
    }

    /**
     * Empties the shared output buffer, creating it and its DataOutputStream on first use; the
     * stream keeps writing into the same buffer, so the buffer is reset in place rather than
     * replaced.
     */
    public static void resetOutput() {
        if (recordBuffer == null) {
            recordBuffer = new ByteArrayOutputStream();
        } else {
            recordBuffer.reset();
        }
        if (recordOut == null) {
            recordOut = new DataOutputStream(recordBuffer);
        }
    }

    /**
     * Stores what resetOutput and the write calls collected as record 1 of store id; an empty
     * buffer writes nothing and leaves any stored record as it was.
     */
    public static void saveOutput(int id) {
        if (recordBuffer == null) {
            return;
        }

        byte[] b = recordBuffer.toByteArray();
        int size = b.length;
        if (size > 0) {
            writeRecord(id, b);
        }
    }

    /**
     * Also clears the output buffer, discarding any unsaved output. When readRecord fails,
     * recordIn and recordDataIn keep their earlier values and recordStatus is -1 for the caller to
     * check.
     */
    public static void openInput(int id) {
        resetOutput();
        byte[] b = null;
        if ((b = readRecord(id)) != null) {
            recordIn = new ByteArrayInputStream(b);
            recordDataIn = new DataInputStream(recordIn);
        }
    }

    /**
     * Reads /ldf: one ignored byte, the mode byte, a length byte and that many bytes naming the
     * default language, then for mode 3 a pair count and that many pairs of length-prefixed key
     * and mapped name. Lengths are read as signed bytes, so a length above 127 turns negative and
     * the method returns -1. Single bytes come from is and blocks from in; DataInputStream does
     * not buffer, so both advance the same position. Must run before selectLanguage.
     */
    public static int loadLanguageInfo() {
        byte[] keys = null;

        InputStream is = null;
        try {
            is = midlet.getClass().getResourceAsStream("/ldf");
        } catch (Exception e) {
            return -1;
        }

        if (is == null) {
            return -1;
        }
        DataInputStream in = new DataInputStream(is);

        try {
            is.read();
            langMode = (byte) is.read();

            keys = new byte[(byte) is.read()];
            in.readFully(keys);
            langDefault = new String(keys);

            if (langMode == 3) {
                langPairs = new String[(byte) is.read()][2];

                byte[] b = null;
                for (int i = 0; i < langPairs.length; i++) {
                    b = new byte[(byte) is.read()];
                    in.readFully(b);
                    langPairs[i][0] = new String(b);

                    b = new byte[(byte) is.read()];
                    in.readFully(b);
                    langPairs[i][1] = new String(b);
                }
            }
        } catch (Exception e) {
            try {
                is.close();
            } catch (Exception localException1) {
            }
            return -1;
        }

        try {
            is.close();
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * Chooses langCurrent by langMode and then loads the tables; mode 0 returns -1 without
     * loading. In mode 3 the first pair whose key equals language wins, and an unknown language
     * leaves langCurrent as it was.
     */
    public static int selectLanguage(String language) {
        int r = 0;

        boolean searching = true;
        switch (langMode) {
            case 0:
                r = -1;
                break;
            case 1:
                langCurrent = langDefault;
                break;
            case 2:
                langCurrent = language;
                break;
            case 3:
                for (int i = 0; (i < langPairs.length) && (searching); i++) {
                    if (langPairs[i][0].compareTo(language) == 0) {
                        langCurrent = langPairs[i][1];
                        searching = false;
                    }
                }
                break;
        }

        if (r != -1) {
            r = loadLanguageFiles();
        }
        return r;
    }

    /**
     * Brings the loaded tables in line with langFlags and langLoaded: an unloaded table is loaded
     * when its flag is 1, or nonzero with langLoaded set, and a loaded one is dropped when its
     * flag is not 1 and langLoaded is false. With the flags {1, 2, 0}, MAIN is always kept,
     * CAMPAIGN follows langLoaded[1] and POINTER is never loaded here. The first failing load
     * returns -1 and leaves later tables untouched.
     */
    public static int loadLanguageFiles() {
        for (int i = 0; i < langNames.length; i++) {
            if (langStrings[i] == null) {
                if (((langFlags[i] == 1) || ((langFlags[i] != 0) && (langLoaded[i]))) && (loadLanguage(i) == -1)) {
                    return -1;
                }
            } else if ((langFlags[i] != 1) && (!langLoaded[i])) {
                langStrings[i] = null;
            }
        }
        return 0;
    }

    /**
     * Loads table index from /<langCurrent>.<name>.lng, e.g. /en.MAIN.lng for language en and
     * table 0. The file starts with its total length as a little-endian 16-bit value that counts
     * those two bytes, so the rest is read into a buffer of length minus 2. In that buffer byte 0
     * selects the encoding and bytes 1 and 2 hold the string count, little-endian. langData holds
     * the buffer only while the strings are decoded and is cleared in finally.
     */
    private static int loadLanguage(int index) { 
        java.io.InputStream is = null;
        try {
            if (langCurrent == null) {
                langCurrent = langDefault;
            }
            
            String path = new StringBuffer().append("/").append(langCurrent).append(".").append(langNames[index]).append(".").append("lng").toString();
            if ((is = midlet.getClass().getResourceAsStream(path))==null) return -1;
            
            byte[] buffer = new byte[2];
            new DataInputStream(is).readFully(buffer,0,2);
            
            int length = ((buffer[1]&0xFF) << 8 | (buffer[0]&0xFF))-2;
            if (length >= 0) {
                buffer = new byte[length];
                int read = 0, n;
                // InputStream.read may return fewer bytes than asked, so the loop keeps reading
                // until length bytes arrive or the stream ends; a short file leaves an empty table
                // and the method ends with -1.
                while (read < length && (n = is.read(buffer, read, length - read)) > 0) {
                    read += n;
                }
                if (read == length) {
                    int count = ((buffer[2]&0xFF) << 8 | (buffer[1]&0xFF));
                    
                    langData = buffer;
                    langStrings[index] = new String[count];
                    
                    for (int i=0; i<count; i++) {
                        langStrings[index][i] = readString(i);
                    }
                    return 0;
                }
                langStrings[index] = new String[0];
            }
        } catch(Exception e) {
            return 0;
        } finally {       
            try {
                is.close();
            } catch (Exception localException1) {
            }
            langData = null;
        }

        return -1;
    } 
    
    /**
     * Decodes string stringId from langData. The offset table starts at byte 3 with one
     * little-endian 16-bit entry per boundary: string i runs from the value at bytes 2i+3 and 2i+4
     * to the value at bytes 2i+5 and 2i+6, both offsets into langData. Encoding 0 maps one byte to
     * one character, 1 reads UTF-16 little-endian, 2 reads modified UTF-8 as readUTF expects; 1
     * and 2 turn carriage returns into newlines, and other encodings give an empty string.
     */
    private static String readString(int stringId) {   
        String s = "";
        if (langMode == 0) return "null_3";
                
        stringId++;
        int offset = stringId*2;
        if ((offset < 0) || (offset >= langData.length)) return "";
        
        int addressEnd = ((langData[offset+4]&0xFF) << 8 | (langData[offset+3]&0xFF));
        int addressStart = ((langData[offset+2]&0xFF) << 8 | (langData[offset+1]&0xFF));
        
        if (addressStart < langData.length) {
            byte[] temp = new byte[addressEnd-addressStart];
            System.arraycopy(langData, addressStart, temp, 0, temp.length);

            switch(langData[0]) {                
                case 0:
                    int length = temp.length;
                    StringBuffer strBuffer = null;
                    
                    int index= -1;
                    strBuffer = new StringBuffer(length);
                    while(++index<length) strBuffer.append((char)(temp[index]&0xFF));
                    
                    s = strBuffer.toString();
                    break;
                case 1:
                    strBuffer = new StringBuffer(temp.length/2);
                    for(int i=0; i<temp.length-1; i+=2) {
                        strBuffer.append((char)((temp[i+1]&0xFF)<<8|(temp[i]&0xFF)));
                    }        
                    s = strBuffer.toString().replace('\r', '\n');            
                    break;
                case 2:
                    // readUTF expects a big-endian two-byte length first, so one is built from
                    // temp.length; a decode error leaves the empty string.
                    byte bufTemp[] = new byte[temp.length+2];
                    bufTemp[0] = (byte) (temp.length >>> 8);
                    bufTemp[1] = (byte) (temp.length);
                    System.arraycopy(temp, 0, bufTemp, 2, temp.length);
                    try {
                        s = new DataInputStream(new ByteArrayInputStream(bufTemp)).readUTF().replace('\r', '\n');
                    } catch(Exception e) {
                    }
                    break;
            }
            return s;
        }
        
        return "";
    }
    
    /**
     * Text ids carry the string index in the low 16 bits and the table in bits 16 to 23: 65570 is
     * 0x10022, table 1, string 34. Returns an empty string when the table is not loaded, the index
     * is outside it or the entry is null; a table flagged 4 is loaded here on first use and the
     * lookup repeated.
     */
    public static String getText(int id) {
        String text = "";
        int stringId = id & 0xFFFF;
        int languageId = id >> 16 & 0xFF;
        
        if (langStrings != null && languageId >= 0 && languageId < langStrings.length) {
            if (langStrings[languageId] == null) {
                if (langFlags[languageId]==4) {   
                    loadLanguage(languageId);
                    if (langStrings[languageId]!=null) text = getText(id);
                } 
            } else if (stringId >= 0 && stringId < langStrings[languageId].length && langStrings[languageId][stringId]!=null) {
                text = langStrings[languageId][stringId];
            }
        }
        return text;
    }

    /**
     * Makes sure slot has a prefetched player. A slot already holding a file number needs no
     * loading; otherwise a slot with the same file number lends its player through
     * trackInfo[slot][2]; otherwise a player is created from the file number padded to two digits,
     * e.g. file 8 with format 0 as /08.mid of type audio/midi. realize and prefetch run at load
     * time, so startTrack can start the player without waiting for them.
     */
    private static void loadTrack(int slot) {
        if ((slot >= 0)) {
            int id = trackTable[slot][0];
            int track = trackTable[slot][1];
            int format = trackTable[slot][2];

            boolean loadNeeded = true;
            if (trackInfo[slot][1] != -1) {
                loadNeeded = false;
            }

            if (loadNeeded) {
                // reuse a player that already holds the same file
                for (int i = 0; i < trackCount; i++) {
                    if (trackInfo[i][1] == track) {
                        loadNeeded = false;
                        trackInfo[slot][0] = id;
                        trackInfo[slot][1] = trackInfo[i][1];
                        trackInfo[slot][2] = i;
                        break;
                    }
                }
            }

            if (loadNeeded) {
                String extraPath = "";
                if (track < 10) {
                    extraPath = "0";
                }

                String path = new StringBuffer().append("/").append(extraPath).append(track).append(mediaExtensions[format]).toString();
                String type = mediaMimeTypes[format];

                InputStream is = null;
                try {
                    is = midlet.getClass().getResourceAsStream(path);
                } catch (Exception localException) {
                }          
                try {
                    is.available();    
                    players[slot] = Manager.createPlayer(is, type);
                } catch (Exception localException3) {
                }
                Player player = (Player) players[slot];
                try {
                    player.realize();
                } catch (Exception localException1) {
                }
                try {
                    player.prefetch();
                } catch (Exception localException2) {                
                } 
                // A listener is attached only when useDuration is false; with useDuration, ends
                // are judged by time and playerUpdate ignores the events.
                if (!useDuration) {
                    try {
                        player.addPlayerListener(midlet);
                    } catch (Exception localException) {
                    }
                }
                players[slot] = player;

                trackInfo[slot][0] = id;
                trackInfo[slot][2] = slot;
                trackInfo[slot][1] = track;

                try {
                    is.close();
                } catch (Exception localException) {
                }
            }

            // When no player could be created, every slot pointing at that file is cleared and
            // loading is tried again while retryCount, which counts across all calls, is at most
            // 2.
            if (players[trackInfo[slot][2]] == null) {
                for (int i = 0; i < trackCount; i++) {
                    if (trackInfo[i][1] == trackInfo[slot][1]) {
                        trackInfo[i][2] = -1;
                        trackInfo[i][1] = -1;
                        trackInfo[i][0] = -1;
                    }
                }

                if (++retryCount <= 2) {
                    loadTrack(slot);
                }
            }
        }
    }

    /**
     * Starts track id at once only if its priority is strictly above every track currently started
     * (status 0); with nothing started the bar is Integer.MIN_VALUE, so any track starts, and an
     * equal priority never interrupts. Before starting it stops lower-priority tracks that are
     * started or requested, and any ended track, under the flag rules below.
     */
    private static void startTrack(int id) {
        Player player = null;
        int index = findSlot(id);
        int maxPrio = Integer.MIN_VALUE;
        if (index >= 0) {
            for (int i = 0; i < trackCount; i++) {
                if (trackStatus[i] == 0) {
                    int prio = trackTable[i][3];
                    if (maxPrio < prio) {
                        maxPrio = prio;
                    }
                }
            }
            boolean preempt = false;
            if (index >= 0) {
                preempt = trackTable[index][3] > maxPrio;
            }
            if (preempt) {
                int newId = id;
                int newSlot;
                if ((newSlot = findSlot(id)) >= 0) {
                    int newPrio = trackTable[newSlot][3];
                    int newFlags = trackTable[newSlot][4];
                    boolean newIsSFX = (newFlags & 0x20) == 32;

                    // A candidate without flag 0x10 is always stopped; one with 0x10 is stopped
                    // only when its 0x8 flag matches the new track's 0x20 flag, both set or both
                    // clear. The same id is spared while skipSame holds and it is started or
                    // requested. In queueMode a single stop becomes stopAllTracks.
                    for (int i = 0; i < trackCount; i++) {
                        boolean kill = trackTable[i][3] < newPrio;

                        if ((trackStatus[i] != 0) && (trackStatus[i] != 4)) {
                            kill = false;
                        }

                        if (trackStatus[i] == 2) {
                            kill = true;
                        }

                        if (kill) {
                            int statusId = trackInfo[i][0];
                            int statusFlags = trackTable[i][4];

                            boolean statusIsMusic = (statusFlags & 0x8) == 8;
                            boolean statusIsSFX = (statusFlags & 0x10) == 16;

                            boolean canStop = false;

                            if (statusIsSFX) {
                                if (((statusIsMusic) && (newIsSFX)) || ((!statusIsMusic) && (!newIsSFX))) {
                                    canStop = true;
                                }
                            } else {
                                canStop = true;
                            }

                            if (canStop) {
                                boolean okToKill = true;
                                int statusSlot;

                                if ((statusSlot = findSlot(statusId)) >= 0) {
                                    if ((skipSame) && (statusId == newId)
                                            && ((trackStatus[statusSlot] == 0) || (trackStatus[statusSlot] == 4))) {
                                        okToKill = false;
                                    }
                                    if (okToKill) {
                                        if (queueMode) {
                                            stopAllTracks();
                                        } else {
                                            trackStatus[statusSlot] = 1;
                                            stopSound(statusId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                int slot = trackInfo[index][2];

                boolean canPlay = false;
                // Up to three attempts load the player when needed and require MMAPI state 300
                // (PREFETCHED); a player in another state triggers stopAllTracks before the next
                // attempt. stateRetries is reset afterwards so each call gets its own three tries.
                while ((!canPlay) && (stateRetries < 3)) {
                    if (slot < 0) {
                        loadTrack(index);
                        slot = trackInfo[index][2];
                    }

                    if ((slot >= 0) && (players[slot] != null)) {
                        player = (Player) players[slot];
                        canPlay = player.getState() == 300;
                        if (!canPlay) {
                            stopAllTracks();
                        }
                    }
                    stateRetries++;
                }
                stateRetries = 0;

                if (canPlay) {
                    try {
                        int currentState = player.getState();
                        if ((currentState != 300) && (currentState != 0)) {
                            player.prefetch();
                        }
                    } catch (Exception e) {
                        return;
                    }

                    try {
                        // Status 0 is set just before start and stays set even if start throws,
                        // since the exception is swallowed.
                        player.setLoopCount(1);
                        trackStatus[index] = 0;
                        player.start();
                    } catch (Exception localException) {
                    }

                    try {
                        // Tracks flagged 0x20 or 0x8 get sfxVolume and the rest musicVolume; the
                        // level is also kept in trackVolumes.
                        VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                        if (((trackTable[index][4] & 0x20) == 32)
                                || (((trackTable[index][4] & 0x8) == 8))) {
                            vc.setLevel(sfxVolume);
                            trackVolumes[index] = sfxVolume;
                        } else {
                            vc.setLevel(musicVolume);
                            trackVolumes[index] = musicVolume;
                        }
                    } catch (Exception localException2) {
                    }

                    // The end time uses the table's duration in milliseconds when positive, else
                    // the player's own duration, which MMAPI reports in microseconds, hence the
                    // division by 1000. Example: the row with id 8 lists 50798, so it ends about
                    // 50.8 seconds after start.
                    if (useDuration) {
                        int duration;
                        if ((duration = trackTable[index][7]) > 0) {
                            trackTimes[index] = (System.currentTimeMillis() + duration);
                        } else {
                            trackTimes[index] = (System.currentTimeMillis() + player.getDuration() / 1000L);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops the player serving id. Without flag 0x2 the player is also released: deallocate takes
     * a PREFETCHED (300) player back to REALIZED (200), a REALIZED or UNREALIZED (100) player is
     * closed, and the slot's entries return to -1 so the next play loads the file again. With flag
     * 0x2 the stopped player stays prefetched and the status stays 1.
     */
    public static void stopTrack(int id) {
        Player player = null;
        if (id >= 0) {
            int index = findSlot(id);
            int slot;
            if ((slot = trackInfo[index][2]) >= 0) {
                player = (Player) players[slot];
                try {
                    if (player.getState() != 0) {
                        player.stop();
                    }
                } catch (Exception localException3) {
                }

                trackStatus[index] = 1;
                int trackFlags = trackTable[index][4];
                if ((trackFlags & 0x2) == 0) {
                    try {
                        if (player.getState() == 300) {
                            player.deallocate();
                        }
                        if ((player.getState() == 200)
                                || (player.getState() == 100)) {
                            player.close();
                        }
                    } catch (Exception localException2) {
                    }

                    players[index] = null;

                    trackInfo[index][0] = -1;
                    trackInfo[index][1] = -1;
                    trackInfo[index][2] = -1;
                    trackStatus[index] = -1;
                }
            }
        }
    }

    /**
     * Maps a player event back to a track: first the slot owning the player object, then the first
     * track that uses that slot and is started. STOPPED marks that track held (3) with its id kept
     * in trackPausedPos for resumeSound; END_OF_MEDIA stops it, marks it ended (2) and lets
     * onTrackEnd chain or repeat. Events are ignored while useDuration is set or sound is paused.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (useDuration) {
            return;
        }

        if (paused) {
            return;
        }

        int slot = -1;
        for (int i = 0; i < trackCount; i++) {
            if (player == players[i]) {
                slot = i;
                break;
            }
        }

        int orgSlot = -1;
        int orgId = -1;
        for (int i = 0; i < trackCount; i++) {
            if ((slot == trackInfo[i][2]) && (trackStatus[i] == 0)) {
                orgId = trackInfo[i][0];
                orgSlot = findSlot(orgId);
                break;
            }
        }
        if (orgSlot >= 0) {
            if (event == PlayerListener.STOPPED) {
                if ((trackStatus[orgSlot] == 0) || (trackStatus[orgSlot] == 4)) {
                    int id = trackInfo[orgSlot][0];
                    trackPausedPos[orgSlot] = id;
                    trackStatus[orgSlot] = 3;
                }
            } else if (event == PlayerListener.END_OF_MEDIA) {
                stopSound(orgId);
                trackStatus[orgSlot] = 2;
                onTrackEnd(orgSlot);
            }
        }
    }

    /**
     * Builds trackTable from the rows whose file exists, keeping their order, and resets every
     * slot to unloaded. The per-slot arrays are allocated only on the first call. Rows flagged 0x1
     * are loaded now; the SoundThread starts when any row loops or useDuration is set, which with
     * the default useDuration means whenever at least one file exists.
     */
    public static void initSound() {
        // id, file number, format, priority, flags, random group, next track, duration, channel
        int[][] tracks = {
            {
                0, 1, 0, 10, 0, -1, -1, 3574, 0
            },
            {
                1, 2, 0, 10, 0, -1, -1, 3233, 0
            },
            {
                2, 3, 0, 10, 0, -1, -1, 2496, 0
            },
            {
                3, 4, 0, 10, 0, -1, -1, 2453, 0
            },
            {
                4, 5, 0, 10, 0, -1, -1, 3952, 0
            },
            {
                5, 6, 0, 10, 0, -1, -1, 8011, 0
            },
            {
                6, 7, 0, 10, 0, -1, -1, 2366, 0
            },
            {
                7, 8, 0, 10, 0, -1, -1, 9181, 0
            },
            {
                8, 10, 0, 9, 8, -1, -1, 50798, 0
            },
            {
                9, 11, 0, 9, 8, -1, -1, 48762, 0
            },
            {
                10, 12, 0, 9, 8, -1, -1, 46315, 0
            },
            {
                11, 13, 0, 9, 8, -1, -1, 62786, 0
            },
            {
                12, 14, 0, 9, 8, -1, -1, 69110, 0
            },
            {
                13, 15, 0, 9, 8, -1, -1, 50434, 0
            },
            {
                14, 16, 0, 9, 8, -1, -1, 43083, 0
            },
            {
                15, 20, 0, 1, 0, -1, -1, 5877, 0
            },
            {
                16, 30, 0, 2, 0, -1, -1, 607, 1
            },
            {
                17, 31, 0, 1, 0, 1, -1, 530, 1
            },
            {
                18, 32, 0, 1, 0, 1, -1, 615, 1
            },
            {
                19, 33, 0, 2, 0, -1, -1, 1919, 1
            },
            {
                20, 34, 0, 2, 0, -1, -1, 2142, 1
            },
            {
                21, 35, 0, 2, 0, -1, -1, 1486, 1
            },
            {
                22, 36, 0, 6, 0, -1, -1, 800, 1
            },
            {
                23, 37, 0, 4, 0, -1, -1, 1791, 1
            },
            {
                24, 38, 0, 5, 0, -1, -1, 1200, 1
            },
            {
                25, 39, 0, 3, 0, -1, -1, 345, 1
            },
            {
                26, 40, 0, 8, 0, -1, -1, 8470, 1
            },
            {
                27, 41, 0, 7, 0, -1, -1, 3157, 1
            },
            {
                28, 42, 0, 7, 0, -1, -1, 797, 1
            },
            {
                29, 43, 0, 7, 0, -1, -1, 1263, 1
            }
        };

        int validCount = 0;
        int[] validTracks = new int[tracks.length];
        String path;
        InputStream is = null;
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i][1] < 10) {
                path = new StringBuffer().append("/0").append(tracks[i][1]).append(mediaExtensions[tracks[i][2]]).toString();
            } else {
                path = new StringBuffer().append("/").append(tracks[i][1]).append(mediaExtensions[tracks[i][2]]).toString();
            }

            // Each probe opens and closes the stream only to learn whether the file exists; an
            // absent file drops its row, so slot numbers shift down from there.
            if ((is = midlet.getClass().getResourceAsStream(path)) == null) { 
                validTracks[i] = 0;
            } else {
                validTracks[i] = 1;
                validCount++;
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }

        trackTable = new int[validCount][9];
        int n = 0;

        for (int i = 0; i < tracks.length; i++) {
            if (validTracks[i] == 1) {
                System.arraycopy(tracks[i], 0, trackTable[n], 0, tracks[i].length);
                n++;
            }
        }
        trackCount = trackTable.length;

        if (players == null) {
            players = new Object[trackCount];
            trackInfo = new int[trackCount][4];
            trackStatus = new byte[trackCount];
            trackPausedPos = new int[trackCount];
            trackTimes = new long[trackCount];
            trackVolumes = new int[trackCount];
        }

        for (int i = 0; i < trackCount; i++) {
            trackInfo[i][0] = -1;
            trackInfo[i][1] = -1;
            trackInfo[i][2] = -1;
            trackStatus[i] = -1;
            trackVolumes[i] = -1;
            trackPausedPos[i] = -1;
            trackTimes[i] = -1L;
            players[i] = null;
        }

        System.gc();

        boolean sequenceDone = false;
        for (int i = 0; i < trackCount; i++) {
            int trackFlags = trackTable[i][4];
            boolean loop = (trackFlags & 0x4) == 4;
            boolean preload;
            if (((preload = (trackFlags & 0x1) == 1)) && (players[i] == null)) {
                loadTrack(i);
            }
            if ((loop) || (useDuration)) {
                sequenceDone = true;
            }
        }
        if ((sequenceDone) && (soundThread == null)) {
            soundThread = new SoundThread();
            soundThread.start();
        }
    }

    /**
     * Plays id when option 0 is on. A row with a group (column 5 of 0 or more) plays a random
     * member of that group instead: ids 17 and 18 share group 1, so playTrack(17) plays either.
     * Looping or timed tracks (flag 0x4, or any track while useDuration holds) go through
     * SoundThread.enqueue, restarting the thread when it is not running; the rest go through
     * requestTrack.
     */
    public static void playTrack(int id) {
        if (id >= 0) {
            int index;
            if ((index = findSlot(id)) < 0) {
                return;
            }
            int trackFlags = trackTable[index][4];

            boolean musicOn = isOptionOn(0);

            if (!musicOn) {
                return;
            }

            boolean playloop = ((trackFlags & 0x4) == 4) || (useDuration);

            int newId = id;
            if (trackTable[index][5] >= 0) {
                // pick a random track of the same group
                Vector v = new Vector(1, 1);
                int tag = trackTable[index][5];
                int size = 0;

                for (int i = 0; i < trackCount; i++) {
                    if (trackTable[index][5] >= 0) {
                        int t = trackTable[i][5];
                        if (t == tag) {
                            v.addElement(new Integer(trackTable[i][0]));
                        }
                    }
                }

                if ((size = v.size()) > 1) {
                    newId = ((Integer) v.elementAt(randomInt(size))).intValue();
                }
            }

            boolean canPlay = true;
            if ((skipSame) && (trackStatus[index] == 0)) {
                canPlay = false;
            }
            if (canPlay) {
                if (playloop) {
                    if (!SoundThread.running) {
                        soundThread = new SoundThread();
                        soundThread.start();
                    }
                    SoundThread.enqueue(newId);
                } else {
                    requestTrack(newId);
                }
                if (trackStatus[index] != 0) {
                    trackStatus[index] = 4;
                }
            }
        }
    }

    /**
     * Stops id by the same route playTrack used: SoundThread.stopTrack for looping or timed
     * tracks, stopTrack otherwise. Negative or unknown ids are ignored, which lets stopAllTracks
     * pass -1 for unused slots.
     */
    public static void stopSound(int id) {
        int index;
        if (id >= 0) {
            if ((index = findSlot(id)) < 0) {
                return;
            }
            int trackFlags = trackTable[index][4];
            boolean playloop = ((trackFlags & 0x4) == 4) || (useDuration);
            if (playloop) {
                SoundThread.stopTrack(id);
            } else {
                stopTrack(id);
            }
        }
    }

    /**
     * Decides what follows an ended track. A positive next-track column plays that id. Otherwise a
     * music track (flag 0x8) marked ended plays again, or a random other member of its group when
     * the group has more than one other member. In the initSound table the music rows have group
     * -1, so the same id repeats. Returns true when something was played.
     */
    public static boolean onTrackEnd(int index) {
        boolean ended = false;

        int endId = trackInfo[index][0];
        if (index >= 0) {
            int trackFlags = trackTable[index][4];
            boolean isMusic = (trackFlags & 0x8) == 8;
            boolean finished = trackStatus[index] == 2;

            if (trackTable[index][6] > 0) {
                trackStatus[index] = 2;

                playTrack(trackTable[index][6]);

                return true;
            }

            if ((isMusic) && (finished)) {
                int newId = endId;
                if (trackTable[index][5] >= 0) {
                    int tag = trackTable[index][5];
                    Vector v = new Vector(1, 1);

                    for (int i = 0; i < trackCount; i++) {
                        if (trackTable[index][5] >= 0) {
                            int t = trackTable[i][5];
                            if ((t == tag) && (endId != trackTable[i][0])) {
                                v.addElement(new Integer(trackTable[i][0]));
                            }
                        }
                    }
                    int size;
                    if ((size = v.size()) > 1) {
                        while (newId == endId) {
                            newId = ((Integer) v.elementAt(randomInt(size))).intValue();
                        }
                    }
                }

                if (newId < 0) {
                    newId = trackTable[index][0];
                }
                trackStatus[index] = 2;
                playTrack(newId);
                ended = true;
            }
        }

        return ended;
    }

    /**
     * Stops every slot by its assigned id; unassigned slots hold -1, which stopSound ignores.
     */
    public static void stopAllTracks() {
        int sId = -1;
        for (int i = 0; i < trackCount; i++) {
            sId = trackInfo[i][0];
            stopSound(sId);
        }
    }

    /**
     * Stops every track whose channel column (8) matches id's; in the initSound table channel 1
     * holds ids 16 to 29 and channel 0 ids 0 to 15.
     */
    public static void stopGroup(int id) {
        int index;
        if (id >= 0) {
            if ((index = findSlot(id)) < 0) {
                return;
            }
            int endId = -1;
            int groupId = trackTable[index][8];
            for (int i = 0; i < trackCount; i++) {
                if (trackTable[i][8] == groupId) {
                    endId = trackInfo[i][0];
                    stopSound(endId);
                }
            }
        }
    }

    /**
     * Ignored while paused. In queueMode only one id waits in pendingTrack and a new request
     * replaces it only with strictly higher priority, so of several requests before playPending
     * runs, the first with the highest priority wins. Otherwise the track starts at once.
     */
    public static void requestTrack(int id) {
        if (paused) {
            return;
        }
        if (queueMode) {
            boolean canQueue = true;
            if (pendingTrack >= 0) {
                int pIndex = findSlot(pendingTrack);
                int qIndex = findSlot(id);

                int pPrio = trackTable[pIndex][3];
                int qPrio = trackTable[qIndex][3];

                canQueue = (qPrio > pPrio);
            }

            if (canQueue) {
                pendingTrack = id;
            }
            return;
        }
        startTrack(id);
    }

    /**
     * Starts the waiting id and clears it; startTrack may still refuse it on priority.
     */
    public static void playPending() {
        if (pendingTrack >= 0) {
            startTrack(pendingTrack);
            pendingTrack = -1;
        }
    }

    /**
     * Unpauses and, when useDuration is set, moves each held track's end time later by the pause
     * length: a track due at 10,000 ms that was paused for 2,000 ms now ends at 12,000. Only one
     * track restarts, the held track with the highest slot index, through playTrack.
     */
    public static void resumeSound() {
        paused = false;

        int playId = -1;
        for (int i = 0; i < trackCount; i++) {
            if (trackStatus[i] == 3) {
                int fromId = trackPausedPos[i];

                if (useDuration) {
                    long now = 0L;
                    long dif = 0L;
                    dif = (now = System.currentTimeMillis()) - pauseStart;
                    if (trackTimes[i] > 0L) {
                        trackTimes[i] += dif;
                    }
                }

                if (fromId > -1) {
                    playId = fromId;
                }
            }
        }

        if (playId > -1) {
            playTrack(playId);
        }
    }

    /**
     * pauseStart is taken only on the first call, so repeated pauses measure from the first. Every
     * started or requested track is stopped; music (0x8) and 0x20 tracks are then held as status 3
     * with their id kept for resumeSound, while others are not marked.
     */
    public static void pauseSound() {
        if (!paused) {
            pauseStart = System.currentTimeMillis();
        }

        paused = true;

        for (int i = 0; i < trackCount; i++) {
            if ((trackStatus[i] == 0) || (trackStatus[i] == 4)) {
                int id = -1;
                id = trackInfo[i][0];

                stopSound(id);

                int trackFlags = trackTable[findSlot(id)][4];
                boolean isMusic = (trackFlags & 0x8) == 8;
                boolean resumable = (trackFlags & 0x20) == 32;

                if ((isMusic) || (resumable)) {
                    trackPausedPos[i] = id;
                    trackStatus[i] = 3;
                }
            }
        }
    }

    /**
     * Looks first for a slot whose assigned id (trackInfo[i][0]) is track, then for a table row
     * with that id, else returns -1. Ids equal slot indexes only when every file listed in
     * initSound exists.
     */
    public static int findSlot(int track) {
        int slot = -1;

        for (int i = 0; i < trackCount; i++) {
            if (trackInfo[i][0] == track) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            for (int i = 0; i < trackCount; i++) {
                if (trackTable[i][0] == track) {
                    return i;
                }
            }
        }
        return slot;
    }

    public static int getStatus(int id) {
        int slot = findSlot(id);
        byte s = (byte) -1;
        if (slot >= 0) {
            s = trackStatus[slot];
        }
        return s;
    }

    /**
     * Draws a framed box from the four corner cells of sprite 234 (cells 0, 1, 16 and 17: columns
     * 0 and 1 of rows 0 and 1). Entries 3514 and 3515 are 234*15 + 4 and + 5, its cell width and
     * height. Two overlapping fills cover the area between the corners, and bands of lines run
     * across the top and bottom edges.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        short cornerW = spriteData[3514];
        short cornerH = spriteData[3515];

        drawSprite(g, x, y, 234, 0, 0);
        drawSprite(g, x + w - cornerW, y, 234, 0, 1);
        drawSprite(g, x, y + h - cornerH, 234, 0, 16);
        drawSprite(g, x + w - cornerW, y + h - cornerH, 234, 0, 17);
        setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(GameScreen.palette[7]);
        g.fillRect(x + cornerW, y, w - cornerW * 2, h);
        g.fillRect(x + 1, y + cornerH, w - 2, h - cornerH * 2);
        g.setColor(GameScreen.palette[3]);
        g.drawLine(x + 1, y + cornerH, x + 1, y + h - cornerH);
        g.drawLine(x + w - 2, y + cornerH, x + w - 2, y + h - cornerH);

        g.setColor(GameScreen.palette[3]);
        g.drawLine(x + cornerW, y, x + w - cornerW, y);
        g.drawLine(x + cornerW, y + 3 + 2, x + w - cornerW, y + 3 + 2);
        g.setColor(GameScreen.palette[22]);
        g.drawLine(x + cornerW, y + 1, x + w - cornerW, y + 1);
        g.setColor(GameScreen.palette[22]);
        g.fillRect(x + cornerW, y + 2, w - cornerW * 2, 3);

        setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(GameScreen.palette[3]);
        g.drawLine(x + cornerW, y + h - 6, x + w - cornerW, y + h - 6);
        g.drawLine(x + cornerW, y + h - 6 + 3 + 2, x + w - cornerW, y + h - 6 + 3 + 2);
        g.setColor(GameScreen.palette[22]);
        g.drawLine(x + cornerW, y + h - 6 + 1, x + w - cornerW, y + h - 6 + 1);
        g.setColor(GameScreen.palette[22]);
        g.fillRect(x + cornerW, y + h - 6 + 2, w - cornerW * 2, 3);
    }

    /**
     * Draws one upgrade gauge, only for an unlocked upgrade and, while a purchase locks input,
     * only for the selected one. The needle turns 195 degrees for 100 percent, so 60 percent gives
     * 117 degrees. The icon is the cell named by column 1 of the upgrade's Fortress.upgradeTable
     * row, centred on the gauge using sprite 231's cell size at entries 3469 and 3470.
     */
    private static void drawUpgrade(Graphics g, int x, int y, int upgradeId, boolean selected) {
        if (GameScreen.player.isUnlocked(upgradeId)) {
            if ((!GameScreen.inputLocked) || (selected)) {
                drawSprite(g, x, y, 231, 0, selected ? 1 : 0);

                int percent = GameScreen.player.getUpgradePercent(upgradeId, 0);
                int increase = 0;

                if ((GameScreen.inputLocked) && (selected)) {
                    increase = 33;
                    percent -= 33;
                }

                int needleAngle = percent * 195 / 100;

                if ((GameScreen.inputLocked) && (selected)) {
                    // the needle moves to the new value while the purchase animation runs
                    int progress = 100 - (GameScreen.pauseFrames - 1000) * 100 / 1500;
                    if (progress < 0) {
                        progress = 0;
                    }
                    if (progress > 100) {
                        progress = 100;
                    }

                    int gained = increase * progress / 100;
                    percent += gained;

                    needleAngle = percent * 195 / 100;
                }

                drawNeedle(g, x + 17, y + 17, -14, 2, GameScreen.palette[4], needleAngle);
                drawSprite(g, x + (spriteData[3469] >> 1), y + (spriteData[3470] >> 1), 233, 0, Fortress.upgradeTable[upgradeId][1]);
            }
        }
    }

    /**
     * Draws a needle from (x, y) to the point (-14, 2) rotated by degree, so degree 0 points left;
     * four lines one pixel apart make it two pixels thick. The clip is widened to the screen first
     * because drawSprite leaves it on a cell.
     */
    public static void drawNeedle(Graphics g, int x, int y, int a, int b, int color, int degree) {
        int[] v = rotate(-14, 2, degree);
        int x2 = x + v[0];
        int y2 = y + v[1];

        g.setColor(color);
        setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.drawLine(x, y, x2, y2);
        g.drawLine(x + 1, y, x2, y2);
        g.drawLine(x, y + 1, x2, y2);
        g.drawLine(x + 1, y + 1, x2, y2);
    }

    /**
     * Returns the row height, font 3's height plus 5, and with a null Graphics or text only
     * measures. The label goes into layout slot 1 when selected and slot 0 otherwise, narrowed by
     * sprite 224's cell width (entry 3364). Style 1172 is 0x494: 0x400 draws within the caller's
     * clip, 0x10 scrolls text wider than its box sideways, 0x4 centres it. The box shows cell 0 of
     * sprite 224 when the option is on, else cell 1.
     */
    private static int drawCheckboxItem(Graphics g, String text, int a, boolean selected, int optionId) {
        int ty = fontHeight(3);
        int spacing = ty + 5;
        int boxH = spriteData[3365];
        int b = 5 + viewX;
        int c = a + (ty - boxH >> 1);

        if ((g == null) || (text == null)) {
            return spacing;
        }

        if (selected) {
            g.setColor(GameScreen.palette[0]);
            setLayoutText(text, 1, viewWidth - spriteData[3364], ty + 2, 3, 1172);
            drawLayoutText(1, b + spriteData[3364], a, GameScreen.palette[10], GameScreen.palette[3], g);
            scrollToItem(a, spacing, itemIndex);
        } else {
            g.setColor(GameScreen.palette[0]);
            setLayoutText(text, 0, viewWidth - spriteData[3364], ty + 2, 3, 1172);
            drawLayoutText(0, b + spriteData[3364], a, GameScreen.palette[0], GameScreen.palette[3], g);
        }

        // The box is drawn only when the row's top lies between one row above the screen and the
        // screen's bottom.
        if (!((a <= -spacing) || (a > GameScreen.screenHeight))) {
            setClip(g, viewX, viewTop, viewWidth, viewHeight);
            if (getOptionState(optionId) == 1) {
                drawSprite(g, b, c, 224, 0, 0);
            } else {
                drawSprite(g, b, c, 224, 0, 1);
            }
        }

        return spacing;
    }

    /**
     * Same measuring rule as drawCheckboxItem. Selected labels use slot 1 with style 404 (0x194:
     * clip to the slot's stored rectangle, sideways scroll, centred) and call scrollToItem;
     * unselected ones use slot 0 with style 388 (0x184), which centres without scrolling.
     */
    private static int drawButton(Graphics g, String text, int a, boolean selected) {
        int ty = fontHeight(3);
        int spacing = ty + 5;

        if ((g == null) || (text == null)) {
            return spacing;
        }

        setClip(g, viewX, viewTop, viewWidth, viewHeight);
        if (selected) {
            setLayoutText(text, 1, viewWidth, ty + 2, 3, 404);
            drawLayoutText(1, viewX, a, GameScreen.palette[10], GameScreen.palette[3], g);
            scrollToItem(a, spacing, itemIndex);
        } else {
            setLayoutText(text, 0, viewWidth, ty + 2, 3, 388);
            drawLayoutText(0, viewX, a, GameScreen.palette[36], GameScreen.palette[3], g);
        }

        return spacing;
    }

    /**
     * Differs from drawButton only in the two label colours, palette entries 17 and 16.
     */
    private static int drawRedButton(Graphics g, String text, int a, boolean selected) {
        int ty = fontHeight(3);
        int spacing = ty + 5;

        if ((g == null) || (text == null)) {
            return spacing;
        }

        setClip(g, viewX, viewTop, viewWidth, viewHeight);
        if (selected) {
            setLayoutText(text, 1, viewWidth, ty + 2, 3, 404);
            drawLayoutText(1, viewX, a, GameScreen.palette[17], GameScreen.palette[3], g);
            scrollToItem(a, spacing, itemIndex);
        } else {
            setLayoutText(text, 0, viewWidth, ty + 2, 3, 388);
            drawLayoutText(0, viewX, a, GameScreen.palette[16], GameScreen.palette[3], g);
        }

        return spacing;
    }

    /**
     * A list is its line count times font 3's height plus 18 tall, and 10 more is returned as
     * spacing: five lines of 12 pixels give 78 and a return of 88. With a Graphics it clips from 9
     * below listTop to 9 above the soft-key bar (entry 3380, sprite 225's cell height) and draws
     * only lines reaching into that band. A null list measures 0.
     */
    private static int drawTextList(Graphics g, Vector v, int a) {
        int height = 0;

        if (v == null) {
            return height;
        }

        Font font = GameScreen.fonts[3];
        int ty = fontHeight(3);
        int totalLines = v.size();
        height = ty * totalLines + 18;

        if (g == null) {
            return height + 10;
        }

        int clipTop = listTop + 9;
        int clipHeight = GameScreen.screenHeight - clipTop - spriteData[3380] - 9;
        setClip(g, viewX, clipTop, viewWidth, clipHeight);
        g.setFont(font);
        g.setColor(GameScreen.palette[0]);

        int y = a + 9;
        for (int i = 0; i < totalLines; i++) {
            if ((y + ty > clipTop) && (y < clipTop + clipHeight)) {
                g.drawString((String) v.elementAt(i), viewX, y, 20);
            }
            y += ty;
        }
        return height + 10;
    }

    /**
     * A header is max(sprite 219's cell height, font 1's height) plus 5 tall. The left clip shows
     * the sheet's first cell at viewX; drawing the sheet at viewX + viewWidth - 2b under a clip of
     * the last b pixels shows its second cell at the right edge. When the header starts above
     * viewTop the caps are clipped from viewTop. The text goes to layout slot 10 plus headerIndex.
     */
    private static int drawHeader(Graphics g, String text, int a, int headerIndex) {
        int ty = fontHeight(1);
        int appTitleHeight = Math.max(spriteData[3290], ty);

        if (g == null) {
            return appTitleHeight + 5;
        }

        int b = spriteData[3289];
        int y = a;

        if (a < viewTop) {
            y = viewTop;
        }

        setClip(g, viewX, y, b, spriteData[3290]);
        g.drawImage(spriteImages[219][0], viewX, a, 20);

        setClip(g, viewX + viewWidth - b, y, b, spriteData[3290]);
        g.drawImage(spriteImages[219][0], viewX + viewWidth - b * 2, a, 20);

        setClip(g, viewX, viewTop, viewWidth, viewHeight);

        g.setColor(GameScreen.palette[34]);
        g.fillRect(viewX + b, a + 1, viewWidth - b * 2, spriteData[3290] - 2);

        g.setColor(GameScreen.palette[3]);
        g.drawLine(viewX + b, a + 1, viewX + viewWidth - b, a + 1);
        g.drawLine(viewX + b, a + spriteData[3290] - 2, viewX + viewWidth - b, a + spriteData[3290] - 2);

        setLayoutText(text, headerIndex + 10, viewWidth - (b + 2 << 1), appTitleHeight, 1, 1052);
        drawLayoutText(headerIndex + 10, viewX + b + 2, a, GameScreen.palette[0], GameScreen.palette[0], g);

        return appTitleHeight + 5;
    }

    /**
     * Draws the bottom bar and returns its height, sprite 225's cell height at entry 3380, or only
     * returns it when g is null. The left key shows when the selected row's type is 100 to 199
     * other than the text lists 103 and 104, the right key when screenStack holds history; both
     * are hidden outside menus unless openMenu set an icon from a type 3 or type 2 row, which
     * forces that key on.
     */
    public static int drawSoftKeys(Graphics g) {
        int barHeight = spriteData[3380];
        if (g == null) {
            return barHeight;
        }
        setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        int selected = GameMidlet.itemIndex;
        int[] rows = menuTable[GameMidlet.menuId];
        int buttonType = 0;

        boolean left = false;
        boolean right = false;

        if (selected >= 0) {
            buttonType = rows[(selected * 4 + 2)];
            if (((buttonType > 99) && (buttonType < 200))
                    && (buttonType != 103)
                    && (buttonType != 104)) {
                left = true;
            }
        }

        int states = 0;
        if ((states = screenStack.size()) > 0) {
            right = true;
        } else {
            right = false;
        }

        int aImage = 1;
        int bImage = 0;

        if (!inMenu) {
            left = false;
            right = false;
        }

        if (leftIcon >= 0) {
            aImage = leftIcon;
            left = true;
        }
        if (rightIcon >= 0) {
            bImage = rightIcon;
            right = true;
        }

        int startPos = 0;
        int segW = spriteData[3379];

        // Bar tiles of sprite 226 are laid from one segment width in to the right edge; the end
        // segments are then drawn as key caps (225, 227) or plain tiles.
        for (startPos = spriteData[3379]; startPos < GameScreen.screenWidth; startPos += segW) {
            drawSprite(g, startPos, GameScreen.screenHeight, 226, 0, 0);
        }

        if (left) {
            drawSprite(g, 0, GameScreen.screenHeight, 225, 0, 0);
            drawSprite(g, 9 + (spriteData[3349] >> 1), GameScreen.screenHeight, 223, 0, aImage);
        } else {
            drawSprite(g, 0, GameScreen.screenHeight, 226, 0, 0);
        }

        if (right) {
            drawSprite(g, GameScreen.screenWidth, GameScreen.screenHeight, 227, 0, 0);
            drawSprite(g, GameScreen.screenWidth - (spriteData[3349] >> 1) - 9, GameScreen.screenHeight, 223, 0, bImage);
        } else {
            drawSprite(g, GameScreen.screenWidth - spriteData[3394], GameScreen.screenHeight, 226, 0, 0);
        }

        if (canScrollUp) {
            // Shift binds looser than subtraction, so this x is (screenWidth - iconWidth) / 2 and
            // the down arrow's is (screenWidth + iconWidth) / 2, placing the two arrows side by
            // side around the centre.
            drawSprite(g, GameScreen.screenWidth - spriteData[3349] >> 1, GameScreen.screenHeight, 223, 0, 7);
        }
        if (canScrollDown) {
            drawSprite(g, GameScreen.screenWidth + spriteData[3349] >> 1, GameScreen.screenHeight, 223, 0, 8);
        }
        return barHeight;
    }

    /**
     * Example: 778 (0x30A) is action 10 with argument 3, which builds a LevelLoader for state 3.
     * Actions 1 and 15 fall out of the switch into the shared tail that stops sound and starts a
     * game in mode 1; actions 22, 23 and 34 set startMapIndex and reach that tail through
     * doAction(1). Unknown values do nothing.
     */
    static void doAction(int action) {
        // the low byte selects the action, the next byte is its argument
        switch (action & 255) {
            case 1:
                break;
            case 2:
                GameScreen.setState(3);
                midlet.destroyApp(false);
                return;
            case 3:
                GameScreen.unpause();
                return;
            // Back to the main menu: stops sound, saves scores in modes 2 and 3, clears the
            // history and restarts track 8 when option 0 is on.
            case 4:
                stopAllTracks();
                if ((GameScreen.gameMode == 3) || (GameScreen.gameMode == 2)) {
                    GameScreen.saveHighScores(0);
                }
                GameScreen.hideChoices();
                screenStack.removeAllElements();

                openMenu(0);
                GameScreen.setState(17);

                paused = false;
                if (isOptionOn(0)) {
                    paused = false;
                    playTrack(8);
                }
                return;
            case 5:
                popMenu();
                return;
            case 6:
                activateItem();
                return;
            // Stores the options, then makes the sound follow option 0 before returning to the
            // previous menu.
            case 7:
                saveSettings();
                if (!isOptionOn(0)) {
                    stopAllTracks();
                } else {
                    playTrack(8);
                }
                popMenu();

                return;
            case 8:
                setOption(0, 1);
                saveSettings();
                GameScreen.setState(2);
                return;
            case 9:
                setOption(0, 0);
                saveSettings();
                GameScreen.setState(2);
                return;
            case 10:
                int state = (action >> 8) & 255;
                new LevelLoader(screen, state, -1);
                inMenu = false;
                return;
            // Opening a menu from outside the menus starts a fresh history; from inside, the
            // current menu, item and scroll are pushed so popMenu can come back.
            case 11:
                if (!inMenu) {                   
                    screenStack.removeAllElements();
                    inMenu = true;
                } else {
                    screenStack.push(new Integer(GameMidlet.menuId));
                    screenStack.push(new Integer(itemIndex));
                    screenStack.push(new Integer(scrollY));
                }
                int menuId = (action >> 8) & 255;
                openMenu(menuId);               
                return;
            case 12:
                inMenu = false;
                GameScreen.setState((action >> 8) & 255);
                return;
            // Outside modes 2 and 3 the game continues only while the player's mapIndex is below
            // 32, and nothing else happens; modes 2 and 3 return to the main menu.
            case 13:
                stopAllTracks();
                if ((GameScreen.gameMode != 2) && (GameScreen.gameMode != 3)) {
                    if (GameScreen.player.mapIndex < 32) {
                        GameScreen.continueGame();
                    }
                    return;
                }
                screenStack.removeAllElements();
                openMenu(0);
                if (isOptionOn(0)) {
                    paused = false;
                    playTrack(8);
                }
                return;
            // Both branches push history; the menu opened depends on whether record store 2
            // exists, menu 7 if it does and menu 8 if not.
            case 14:
                if (recordStoreExists(2)) {
                    screenStack.push(new Integer(GameMidlet.menuId));
                    screenStack.push(new Integer(itemIndex));
                    screenStack.push(new Integer(scrollY));

                    openMenu(7);
                } else {                
                    screenStack.push(new Integer(GameMidlet.menuId));
                    screenStack.push(new Integer(itemIndex));
                    screenStack.push(new Integer(scrollY));

                    openMenu(8);  
                }
                return;
            case 15:
                GameScreen.loadPending = true;
                break;
            case 16:
                stopAllTracks();
                GameScreen.restartCheckpoint();
                return;
            case 17:
                stopAllTracks();
                GameScreen.gameMode = 2;
                inMenu = false;
                GameScreen.setState(7);
                return;
            case 18:
                GameScreen.gameMode = 3;
                inMenu = false;
                GameScreen.setState(7);
                return;
            case 19:
                GameScreen.campaignIndex = 0;

                screenStack.push(new Integer(GameMidlet.menuId));
                screenStack.push(new Integer(itemIndex));
                screenStack.push(new Integer(scrollY));

                openMenu(6);

                return;
            case 20:
                GameScreen.campaignIndex = 1;

                screenStack.push(new Integer(GameMidlet.menuId));
                screenStack.push(new Integer(itemIndex));
                screenStack.push(new Integer(scrollY));

                openMenu(6);

                return;
            case 21:
                GameScreen.campaignIndex = 2;

                screenStack.push(new Integer(GameMidlet.menuId));
                screenStack.push(new Integer(itemIndex));
                screenStack.push(new Integer(scrollY));

                openMenu(6);

                return;
            case 22:
                startMapIndex = 0;
                doAction(1);
                return;
            case 23:
                startMapIndex = 1;
                doAction(1);
                return;
            case 25:
                screenStack.push(new Integer(GameMidlet.menuId));
                screenStack.push(new Integer(itemIndex));
                screenStack.push(new Integer(scrollY));

                openMenu(10);
                return;
            case 26:
                GameScreen.resetHighScores();

                popMenu();
                return;
            // Once unlockFlags0 is set the choice screen is skipped by running action 18 directly;
            // action 28 does the same with unlockFlags1 and action 21.
            case 27:
                if (GameScreen.unlockFlags0 > 0) {
                    doAction(18);
                    return;
                }
                screenStack.push(new Integer(GameMidlet.menuId));
                screenStack.push(new Integer(itemIndex));
                screenStack.push(new Integer(scrollY));

                openMenu(11);

                return;
            case 28:
                if (GameScreen.unlockFlags1 > 0) {
                    doAction(21);
                    return;
                }
                screenStack.push(new Integer(GameMidlet.menuId));
                screenStack.push(new Integer(itemIndex));
                screenStack.push(new Integer(scrollY));

                openMenu(12);

                return;
            case 29:
                GameScreen.deleteSave();
                screenStack.push(new Integer(GameMidlet.menuId));
                screenStack.push(new Integer(itemIndex));
                screenStack.push(new Integer(scrollY));

                openMenu(8);
                return;
            // Replaces the history with one entry, main menu 0 at item 1 and scroll 0, so going
            // back from menu 1 lands on the main menu.
            case 30:
                screenStack.removeAllElements();
                screenStack.push(new Integer(0));
                screenStack.push(new Integer(1));
                screenStack.push(new Integer(0));

                openMenu(1);

                return;
            // After a level-up in mode 1 the upgrade grid (menu 15) opens without a history entry;
            // otherwise this behaves as action 13.
            case 31:
                if ((GameScreen.player.levelUp) && (GameScreen.gameMode == 1)) {
                    openMenu(15);
                    return;
                }
                doAction(13);
                return;
            case 32:
                doAction(13);
                return;
            // Map numbers follow row positions: the map list has a header in row 0, so selecting
            // row 1 starts map 0.
            case 34:
                startMapIndex = (itemIndex - 1);
                doAction(1);
                return;
            // Ends a run: in mode 1 it sets the unlock flags (the second only for campaign 1),
            // saves scores, deletes the save and returns to the main menu with track 8 when option
            // 0 is on.
            case 35:
                stopAllTracks();
                if (GameScreen.gameMode == 1) {                   
                    GameScreen.unlockFlags0 = 1;
                    if (GameScreen.campaignIndex == 1) {
                        GameScreen.unlockFlags1 = 1;
                    }
                }

                GameScreen.saveHighScores(0);
                GameScreen.hideChoices();
                GameScreen.deleteSave();

                GameScreen.setState(17);

                screenStack.removeAllElements();

                openMenu(0);

                inMenu = true;
                if (isOptionOn(0)) {
                    paused = false;
                    playTrack(8);
                }
                return;
            default:
                return;
        }

        // Tail shared by actions 1 and 15.
        stopAllTracks();
        GameScreen.gameMode = 1;
        inMenu = false;
        GameScreen.setState(7);
    }

    /**
     * Adds up row heights by calling the drawing helpers with a null Graphics, which only measure.
     * Text-list rows take itemLists in order, so openMenu must fill itemLists first; their heights
     * also go into listHeight. Rows of other types add nothing.
     */
    private static int measureMenu(int id) {
        int height = 0;
        int listCount = 0;
        listHeight = 0;

        int menuId = id;
        int[] rows = menuTable[menuId];

        itemCount = countItems(menuId, true);

        for (int i = 0; i < itemCount; i++) {
            int optionType = rows[(i * 4 + 2)];
            switch (optionType) {
                case 50:
                    height += drawHeader(null, null, 0, 0);
                    break;
                case 100:
                case 101:
                    height += drawButton(null, null, 0, false);
                    break;
                case 102:
                    height += drawCheckboxItem(null, null, 0, false, 0);
                    break;
                case 103:
                case 104:
                    int listH = drawTextList(null, itemLists[(listCount++)], 0);

                    listHeight += listH;
                    height += listH;
                    break;
                case 105:
                    height += drawRedButton(null, null, 0, false);
                    break;
            }

        }
        return height;
    }

    /**
     * Sets slot 0's step to 0 and slots 1 and 2 to scroll two pixels per frame from offset 0, and
     * when asked, slots 10 to 14 as well; the selection moves pass false so only item labels
     * restart.
     */
    private static void resetLayoutStates(boolean useStateDefaults) {
        setLayoutState(0, 0, 0);
        setLayoutState(1, -2, 0);
        setLayoutState(2, -2, 0);

        if (useStateDefaults) {
            for (int i = 0; i < 5; i++) {
                setLayoutState(i + 10, -2, 0);
            }
        }
    }

    /**
     * Shifts scrollY by the amount a selected row sticks out of the view, then pins the scroll to
     * the top when the row is the first selectable one. Example: viewTop 40 and viewHeight 200
     * with a 17-pixel row at y 230 put its bottom at 247, so scrollY drops by 7.
     */
    private static void scrollToItem(int a, int h, int id) {
        int bottomEdge = a + h;
        int bottomLimit = viewTop + viewHeight;

        if (bottomEdge > bottomLimit) {
            scrollY -= bottomEdge - bottomLimit;
        } else if (a < viewTop) {
            int topOverflow = viewTop - a;
            scrollY += topOverflow;
        }

        if (id == firstSelectable(menuId)) {
            scrollY = viewTop;
        }
    }

    /**
     * Option states as the menu uses them: 1 for on and 2 for off; only option 0 is handled, so
     * any other id reads as off.
     */
    private static byte getOptionState(int id) {
        int optionState = 2;
        switch (id) {
            case 0:
                if (isOptionOn(0)) {
                    optionState = 1;
                }
                break;
        }
        return (byte) optionState;
    }

    /**
     * Writes a menu state back: 1 turns option 0 on and anything else turns it off; other ids are
     * ignored.
     */
    private static void setOptionState(int id, int s) {
        switch (id) {
            case 0:
                if (s == 1) {
                    setOption(0, 1);
                    return;
                }
                setOption(0, 0);
                break;
        }
    }

    /**
     * With visibleOnly true this counts every four-value row; with false only the selectable rows,
     * types 100 to 199. Example: menu 3 has three rows, one of type 104, so it gives 3 and 1.
     */
    private static int countItems(int menuId, boolean visibleOnly) {
        int c = 0;
        int[] rows = menuTable[menuId];
        int rowCount = rows.length / 4;
        int offset = 0;
        for (int i = 0; i < rowCount; i++) {
            int optionType = rows[(offset + 2)];
            offset += 4;
            if ((visibleOnly) || ((optionType > 99) && (optionType < 200))) {
                c++;
            }
        }
        return c;
    }

    /**
     * Returns the text for a row's label column, or an empty string when the column is negative.
     */
    private static String getItemLabel(int menuId, int a) {
        String m = "";
        int[] rows = menuTable[menuId];
        int labelIndex = rows[(a * 4)];
        if (labelIndex >= 0) {
            m = getText(labelIndex);
        }
        return m;
    }

    /**
     * Scans rows from the top for the first type from 100 to 199 and returns its index, or -1 when
     * none is found before the end of the row data.
     */
    private static int firstSelectable(int menuId) {
        int a = -1;
        int[] rows = menuTable[menuId];
        boolean found = false;
        int i = 0;
        while (!found) {
            int n = (i * 4) + 2;
            if (n > rows.length) {
                found = true;
            } else {
                int optionType = rows[n];
                if ((optionType > 99) && (optionType < 200)) {
                    a = i;
                    found = true;
                }
            }
            i++;
        }
        return a;
    }

    /**
     * Same scan from the bottom, giving the last selectable row or -1.
     */
    private static int lastSelectable(int menuId) {
        int a = -1;
        int[] rows = menuTable[menuId];
        int rowCount = rows.length / 4;

        for (int i = rowCount - 1; i >= 0; i--) {
            int optionType = rows[(i * 4 + 2)];
            if ((optionType > 99) && (optionType < 200)) {
                a = i;
                break;
            }
        }
        return a;
    }

    /**
     * Moves down one grid row, wrapping after row 2, and to column 0; locked cells are skipped by
     * recursing. Resetting layoutState[44], slot 14's scroll offset (14*3 + 2), restarts the
     * description's sideways scroll. The column moves below do the same within a row of two (even
     * rows) or three (the odd row).
     */
    public static void nextUpgradeRow() {
        upgradeRow++;
        upgradeColumn = 0;

        if (upgradeRow >= 3) {
            upgradeRow = 0;
        }
        if (!isSelectedUnlocked()) {
            nextUpgradeRow();
        }
        updateUpgradeSelection();
        layoutState[44] = 0;
    }

    public static void previousUpgradeRow() {
        upgradeRow -= 1;
        upgradeColumn = 0;
        if (upgradeRow < 0) {
            upgradeRow = 2;
        }
        if (!isSelectedUnlocked()) {
            previousUpgradeRow();
        }
        updateUpgradeSelection();
        layoutState[44] = 0;
    }

    public static void previousUpgradeColumn() {
        upgradeColumn -= 1;
        if (upgradeColumn < 0) {
            if ((upgradeRow % 2) == 0) {
                upgradeColumn = 1;
            } else {
                upgradeColumn = 2;
            }
        }

        if (!isSelectedUnlocked()) {
            previousUpgradeColumn();
        }
        updateUpgradeSelection();
        layoutState[44] = 0;
    }

    public static void nextUpgradeColumn() {
        upgradeColumn += 1;
        int maxUpgradeColumn = 2;
        if ((upgradeRow % 2) == 0) {
            maxUpgradeColumn = 1;
        }
        if (upgradeColumn > maxUpgradeColumn) {
            upgradeColumn = 0;
        }

        if (!isSelectedUnlocked()) {
            nextUpgradeColumn();
        }
        updateUpgradeSelection();
        layoutState[44] = 0;
    }

    /**
     * On a successful purchase input locks and pauseFrames is set to 2500; drawMenu's grid case
     * takes 100 per frame and runs action 13 after 25 frames, while drawUpgrade animates the
     * needle.
     */
    public static void buySelectedUpgrade() {
        int u = menuTable[15][(itemIndex * 4 + 3)];
        if (GameScreen.player.tryUpgrade(u)) {
            GameScreen.inputLocked = true;
            GameScreen.pauseFrames = 2500;
        }
    }

    private static boolean isSelectedUnlocked() {
        int s = updateUpgradeSelection();
        return GameScreen.player.isUnlocked(s);
    }

    /**
     * Turns the grid position into the menu row and the upgrade id: rows 0, 1 and 2 start at items
     * 1, 3 and 6, so row 2 column 1 is item 1 + 2 + 3 + 1 = 7. The id comes from the extra column
     * of menu 15's row, which for item 7 is 1. itemIndex is changed as a side effect.
     */
    private static int updateUpgradeSelection() {
        // rows alternate between two and three upgrades
        int fortressSelection = upgradeColumn;
        int upgradeSelection = 0;

        for (int i = 0; i < upgradeRow; i++) {
            if ((i % 2) == 0) {
                fortressSelection = fortressSelection + 2;
            } else {
                fortressSelection = fortressSelection + 3;
            }
        }

        itemIndex = fortressSelection + 1;
        upgradeSelection = menuTable[15][((itemIndex * 4) + 3)];
        return upgradeSelection;
    }

    /**
     * Moves to the next selectable row, wrapping to the top and resetting the scroll. On a
     * text-list row it scrolls by 40 pixels instead, down to maxScroll = totalHeight - viewTop -
     * viewHeight: with totalHeight 300, viewTop 40 and viewHeight 200 the scroll goes 40, 0, -40,
     * then stops at -60. Nothing moves when the menu has no selectable row.
     */
    static void selectNext() {
        boolean found = false;
        if (countItems(menuId, false) > 0) {
            found = true;
        }
        if (found) {
            int optionType = 0;
            int[] rows = menuTable[menuId];
            int rowCount = rows.length / 4;

            optionType = rows[((itemIndex * 4) + 2)];
            if ((optionType == 103) || (optionType == 104)) {
                // text lists scroll instead of moving the selection
                int maxScroll = totalHeight - viewTop - viewHeight;

                if ((-scrollY < maxScroll) && (-(scrollY -= 40) > maxScroll)) {
                    scrollY = -maxScroll;
                }
                return;
            }
            itemIndex += 1;
            if (itemIndex >= rowCount) {
                itemIndex = 0;
                scrollY = viewTop;
            }
            optionType = rows[((itemIndex * 4) + 2)];
            if ((optionType <= 99) || (optionType >= 200)) {
                selectNext();
            }
        }
        resetLayoutStates(false);
    }

    /**
     * On a text-list row it scrolls back 40 pixels until the top (scrollY equals viewTop) and only
     * then moves the selection; elsewhere it moves up one row, wrapping to the last selectable row
     * and recursing past rows that cannot be selected.
     */
    static void selectPrevious() {
        boolean found = false;
        int optionType = 0;

        if (countItems(menuId, false) > 0) {
            found = true;
        }
        if (found) {
            int[] rows = menuTable[menuId];

            optionType = rows[((itemIndex * 4) + 2)];
            if ((optionType == 103) || (optionType == 104)) {
                if (scrollY < viewTop) {
                    scrollY += 40;
                    if (scrollY > viewTop) {
                        scrollY = viewTop;
                    }
                } else {
                    itemIndex -= 1;
                }
            } else {
                itemIndex -= 1;
            }
            int minIndex = firstSelectable(menuId);
            int maxIndex = lastSelectable(menuId);

            if (itemIndex < minIndex) {
                itemIndex = maxIndex;
            }
            optionType = rows[((itemIndex * 4) + 2)];
            if ((optionType <= 99) || (optionType >= 200)) {
                selectPrevious();
            }
        }
        resetLayoutStates(false);
    }

    /**
     * Acts on the selected row: type 100 opens the menu in its action column and records history,
     * 101 and 107 run doAction with that column, 102 flips the option between on (1) and off (2),
     * and other types do nothing.
     */
    static void activateItem() {
        int optionType = 0;
        int actionId = 0;

        int[] rows = menuTable[menuId];
        int rowCount = rows.length / 4;
        if ((itemIndex >= 0) && (itemIndex < rowCount)) {
            actionId = rows[((itemIndex * 4) + 1)];
            optionType = rows[((itemIndex * 4) + 2)];

            switch (optionType) {
                case 100:
                    screenStack.push(new Integer(GameMidlet.menuId));
                    screenStack.push(new Integer(itemIndex));
                    screenStack.push(new Integer(scrollY));

                    openMenu(actionId);
                    return;
                case 101:
                case 107:
                    doAction(actionId);
                    return;
                case 102:
                    if (getOptionState(actionId) == 1) {
                        setOptionState(actionId, 2);
                        return;
                    }
                    setOptionState(actionId, 1);
                    break;
                case 105:
                    return;
            }
        }
    }

    /**
     * Draws the whole menu each frame: background, animated decoration and sparks, then each row
     * at a running y that starts at scrollY. Selectable rows are measured first and drawn when
     * they overlap the view or are selected, so the selected row's scrollToItem always runs.
     * Headers are pinned to viewTop when the menu holds a text list, and types 107, 108, 200 and
     * 201 draw full panel screens of their own.
     */
    static void drawMenu(Graphics g) {
        if (menuId == -1) {
            return;
        }

        setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(GameScreen.palette[31]);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        // angleB, angleC and angleD turn 2 degrees per frame and angleA by 2 to 4 further down,
        // each kept below 360.
        angleB += 2;
        angleC += 2;
        angleD += 2;
        if (angleA >= 360) {
            angleA -= 360;
        }
        if (angleB >= 360) {
            angleB -= 360;
        }
        if (angleC >= 360) {
            angleC -= 360;
        }
        if (angleD >= 360) {
            angleD -= 360;
        }

        int wave = sin(angleA);
        int y = wave * 5 / 255 + 5;
        int bottomY = GameScreen.screenHeight + wave * 10 / 255;

        drawSprite(g, 0, 0, 216, 0, 0);
        drawSprite(g, 0, GameScreen.screenHeight + y, 217, 0, 0);
        drawSprite(g, GameScreen.screenWidth, bottomY, 218, 0, 0);

        setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(GameScreen.palette[35]);

        int sceneX = 0 + (GameScreen.screenWidth >> 1);
        int sceneY = -10 + (GameScreen.screenHeight >> 1);
        int flameHeight = (GameScreen.screenHeight >> 1);
        int angleStep = 360 / sparks.length;

        // sparks are packed as height << 20 | y << 10 | x
        for (int i = 0; i < sparks.length; i++) {
            // A free spark is spawned only on frames where frameCount is a multiple of i + 1, and
            // then with a chance of 6 in 100, within 5 pixels of the centre at an angle in the
            // first half of its 18-degree sector; it starts at height screenHeight/2 + 40. Each
            // packed field has 10 bits, so values must stay within 0 to 1023.
            if (sparks[i] <= 0) {
                if ((GameScreen.frameCount % (i + 1) == 0) && (randomInt(100) <= 5)) {
                    int angle = i * angleStep + randomInt(angleStep >> 1);

                    int setX = (GameScreen.screenWidth >> 1) + 5 * sin(angle) / 255;
                    int setY = (GameScreen.screenHeight >> 1) + 5 * cos(angle) / 255 - 10;
                    int setH = (GameScreen.screenHeight >> 1) + 40;

                    sparks[i] = setH << 20 | setY << 10 | setX;
                }
            } else {
                int x = sparks[i] & 0x3FF;
                int y2 = sparks[i] >> 10 & 0x3FF;
                int h = sparks[i] >> 20 & 0x3FF;

                // l1 and l2 are negative and shrink toward -1 as the height drops to flameHeight,
                // so the offset from the scene centre is flipped and magnified more each frame:
                // with flameHeight 120, height 160 scales it by -3 and height 122 by -60, flinging
                // the spark outward. The spark is freed after 40 frames, when its height reaches
                // flameHeight.
                int l1 = Math.min(flameHeight - h, -1);
                int l2 = Math.min(flameHeight - h + 2, -1);

                int x1 = (x - sceneX) * flameHeight / l1 + sceneX;
                int y1 = (y2 - sceneY) * flameHeight / l1 + sceneY;
                int x2 = (x - sceneX) * flameHeight / l2 + sceneX;
                int y2_ = (y2 - sceneY) * flameHeight / l2 + sceneY;

                if (h <= flameHeight) {
                    sparks[i] = 0;
                } else {
                    h--;
                    sparks[i] = h << 20 | y2 << 10 | x;

                    g.drawLine(x1, y1, x2, y2_);
                    g.drawLine(x1 + 1, y1, x2 + 1, y2_);
                    g.drawLine(x1, y1 + 1, x2, y2_ + 1);
                    g.drawLine(x1 - 1, y1, x2 - 1, y2_);
                    g.drawLine(x1, y1 - 1, x2, y2_ - 1);
                }
            }
        }

        angleA += randomRange(2, 4);

        int offsetD = cos(angleD) * 3 / 255 + 3;
        int offsetC = cos(angleC) * 5 / 255 + 5;
        int offsetB = sin(angleB) * 10 / 255 + 10;

        drawSprite(g, 0, GameScreen.screenHeight / 8 * 3 + offsetD, 220, 0, 0);
        drawSprite(g, GameScreen.screenWidth, (GameScreen.screenHeight >> 1) + offsetC, 221, 0, 0);
        drawSprite(g, -(spriteData[3334] / 3), (GameScreen.screenHeight >> 1) + offsetB, 222, 0, 0);

        // hasList is true when any row is a text list (103 or 104); headers are then pinned to
        // viewTop.
        boolean withList = false;
        int menuId = GameMidlet.menuId;
        int[] rows = menuTable[menuId];
        int optionCount = rows.length / 4;

        int i = 0;
        int offset = 0;
        while (i < optionCount) {
            int optionType = rows[(offset + 2)];
            offset += 4;
            if ((optionType == 103) || (optionType == 104)) {
                withList = true;
                break;
            }

            i++;
        }

        boolean hasList = withList;

        rows = menuTable[GameMidlet.menuId];
        int itemY = GameMidlet.scrollY;
        int listIndex = 0;
        int checkboxIndex = 0;
        int headerIndex = 0;

        int first = firstSelectable(GameMidlet.menuId);
        int last = lastSelectable(GameMidlet.menuId);

        canScrollUp = false;
        canScrollDown = false;

        for (i = 0; i < itemCount; i++) {            
            int optionType = rows[(i * 4 + 2)];

            if (optionType < 0) {
                continue;
            }
            setClip(g, viewX, viewTop, viewWidth, viewHeight);

            switch (optionType) {                
                case 1:
                    resetClip(g);
                    drawSprite(g, GameScreen.screenWidth >> 1, 10, 235, 0, 0);
                    break;
                case 50: {
                    int headerY = itemY;
                    if (hasList) {
                        headerY = viewTop;
                    }
                    itemY += drawHeader(g, itemLabels[i], headerY, headerIndex);
                    headerIndex++;
                    break;
                }
                case 100:
                case 101:
                case 102:
                case 105: {
                    // Arrows show when the selected row has selectable rows above or below it;
                    // drawLayoutText and the text-list case may set them as well.
                    boolean isSelected = i == itemIndex;

                    if ((i > first) && (isSelected)) {
                        canScrollUp = true;
                    }

                    if ((i < last) && (isSelected)) {
                        canScrollDown = true;
                    }

                    int h = 0;

                    // The nth checkbox row shows option n, so checkboxIndex advances even when the
                    // row is off screen.
                    if (optionType == 102) {
                        h = drawCheckboxItem(null, itemLabels[i], itemY, isSelected, checkboxIndex);
                    } else if (optionType == 105) {
                        h = drawRedButton(null, null, 0, isSelected);
                    } else {
                        h = drawButton(null, itemLabels[i], itemY, isSelected);
                    }

                    int rv = itemY + h;
                    int bv = viewTop + viewHeight;

                    if (((rv > viewTop) && (itemY < bv)) || (isSelected)) {
                        if (optionType == 102) {
                            drawCheckboxItem(g, itemLabels[i], itemY, isSelected, checkboxIndex);
                            checkboxIndex++;
                        } else if (optionType == 105) {
                            drawRedButton(g, null, itemY, isSelected);
                        } else {
                            drawButton(g, itemLabels[i], itemY, isSelected);
                        }
                    } else if (optionType == 102) {
                        checkboxIndex++;
                    }
                    itemY += h;
                    break;
                }
                case 103:
                case 104: {
                    // The first text list draws a panel from listTop to the soft-key bar; listTop
                    // is the list's y without the scroll, so the panel stays put while the text
                    // scrolls inside it.
                    if (listIndex == 0) {
                        listTop = viewTop + itemY - GameMidlet.scrollY;
                        drawPanel(g, 0, listTop, GameScreen.screenWidth, GameScreen.screenHeight - listTop - spriteData[3380]);
                    }

                    Vector v2 = itemLists[listIndex];
                    listIndex++;

                    int h = drawTextList(null, v2, itemY);

                    int rv = itemY + h;
                    int bv = viewTop + viewHeight;

                    if (itemY < listTop) {
                        canScrollUp = true;
                    }
                    if (rv > viewTop + viewHeight) {
                        canScrollDown = true;
                    }

                    if ((rv > viewTop) && (itemY < bv)) {
                        drawTextList(g, v2, itemY);
                    }
                    itemY += h;
                    break;
                }
                case 107: {
                    setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    g.setColor(GameScreen.palette[31]);
                    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                    short statusBarHeight = spriteData[3380];

                    drawPanel(g, 2, 2, GameScreen.screenWidth - 4, 32);
                    drawPanel(g, 2, 34, GameScreen.screenWidth - 4, GameScreen.screenHeight - 32 - 4 - statusBarHeight);

                    // Results screen: sprite 228 sits near the right edge at y = slideOffset / 10
                    // with the level icon 21 pixels left and 27 lower; the title in slot 11, or
                    // the blinking line in slot 12, is drawn in the top panel and the stats in
                    // slot 13 below.
                    int checkboxX = GameScreen.screenWidth - GameScreen.screenWidth * 5 / 100;
                    drawSprite(g, checkboxX, slideOffset / 10, 228, 0, 0);

                    if (levelIcon >= 0) {
                        drawSprite(g, checkboxX - 21, 27 + slideOffset / 10, 229, 0, levelIcon);
                    }

                    drawSprite(g, 0, GameScreen.screenHeight - statusBarHeight, 230, 0, 0);

                    int leftMargin10Percent = GameScreen.screenWidth * 10 / 100;

                    if (lockState < 0) {
                        if (GameScreen.blinkState) {
                            drawLayoutText(12, leftMargin10Percent, 2, 16777215, 0, g);
                        }

                        // After alertTimer runs out (25 frames at 100 per frame), the sprite
                        // slides up by a tenth of the remaining distance plus one each frame until
                        // slideOffset reaches -540, 54 pixels; then lockState 1 brings it back and
                        // levelIcon moves to the next cell.
                        if ((alertTimer -= 100) <= 0) {
                            int distance = 540 + slideOffset;
                            if ((slideOffset -= distance * 10 / 100 + 1) <= -540) {
                                lockState = 1;
                                levelIcon++;
                            }
                        }
                    } else if (lockState > 0) {
                        if (GameScreen.blinkState) {
                            drawLayoutText(11, leftMargin10Percent, 2, 16777215, 0, g);
                        }

                        // distance reduces to slideOffset itself, so each frame removes a tenth of
                        // the remaining negative offset, less one: -540 becomes -540 - (-54 - 1) =
                        // -485. Once it reaches 0 it is held there, and lockState returns to 0 on
                        // a frame where blinkState is set.
                        int distance = 540 - (540 - slideOffset);
                        if ((slideOffset -= distance * 10 / 100 - 1) >= 0) {
                            if (GameScreen.blinkState) {
                                lockState = 0;
                            }
                            slideOffset = 0;
                        }
                    } else {
                        drawLayoutText(11, leftMargin10Percent, 2, 16777215, 0, g);
                    }

                    // Vertical scrolling of slot 13: scrollY - viewTop is the text offset, kept at
                    // or below 0 and, for text taller than the box (layoutData[105]), no lower
                    // than box height minus text height; shorter text is pinned at 0. Example: 20
                    // lines of 12 pixels in a 160-pixel box allow offsets down to -80. The offset
                    // goes to layoutState[41]; layoutState[39] = 0 keeps the slot from moving
                    // sideways.
                    int levelUpY;
                    if ((levelUpY = scrollY - viewTop) > 0) {
                        levelUpY = 0;
                        scrollY = 0 + viewTop;
                    }

                    Vector vLevelUp = layoutText[13];
                    short levelUpFont = layoutData[107];
                    int levelUpLineH = GameScreen.fonts[levelUpFont].getHeight();
                    int levelUpMinY = -(vLevelUp.size() * levelUpLineH - layoutData[105]);

                    if (vLevelUp.size() * levelUpLineH > layoutData[105]) {
                        if (levelUpY < levelUpMinY) {
                            levelUpY = levelUpMinY;
                            scrollY = levelUpMinY + viewTop;
                        }
                    } else {
                        scrollY = viewTop;
                        levelUpY = 0;
                    }

                    layoutState[39] = 0;
                    layoutState[40] = 1;
                    layoutState[41] = ((short) levelUpY);
                    drawLayoutText(13, leftMargin10Percent, 54, 16777215, 0, g);

                    break;
                }
                case 108: {
                    setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    g.setColor(GameScreen.palette[31]);
                    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                    short statusBarHeight = spriteData[3380];
                    int leftMargin10Percent = GameScreen.screenWidth * 10 / 100;

                    int menuBodyH = GameScreen.screenHeight - 32 - 4 - statusBarHeight;

                    drawPanel(g, 2, 2, GameScreen.screenWidth - 4, 32);
                    drawPanel(g, 2, 34, GameScreen.screenWidth - 4, menuBodyH);

                    drawSprite(g, 0, GameScreen.screenHeight - statusBarHeight, 230, 0, 0);
                    drawLayoutText(11, leftMargin10Percent, 2, 16777215, 0, g);

                    int menuY;
                    if ((menuY = scrollY - viewTop) > 0) {
                        menuY = 0;
                        scrollY = 0 + viewTop;
                    }

                    Vector vMenu = layoutText[13];
                    short menuFont = layoutData[107];
                    int menuLineH = GameScreen.fonts[menuFont].getHeight();
                    int menuMinY = -(vMenu.size() * menuLineH - layoutData[105]);

                    if (vMenu.size() * menuLineH > layoutData[105]) {
                        if (menuY < menuMinY) {
                            menuY = menuMinY;
                            scrollY = menuMinY + viewTop;
                        }
                    } else {
                        scrollY = viewTop;
                        menuY = 0;
                    }

                    layoutState[39] = 0;
                    layoutState[40] = 1;
                    layoutState[41] = ((short) menuY);

                    drawLayoutText(13, leftMargin10Percent, 54, 16777215, 0, g);
                    break;
                }
                case 200: {
                    setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    g.setColor(GameScreen.palette[31]);
                    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                    short statusBarHeight = spriteData[3380];

                    int leftMargin10Percent = GameScreen.screenWidth * 10 / 100;

                    int menuBodyH = GameScreen.screenHeight - 32 - 4 - statusBarHeight;
                    drawPanel(g, 2, 2, GameScreen.screenWidth - 4, 32);
                    drawPanel(g, 2, 34, GameScreen.screenWidth - 4, menuBodyH);

                    // upgrade grid: rows of two, three and two
                    int cellW = spriteData[3469];
                    int cellH = spriteData[3470];
                    // Rows of two start at (screenWidth + 5) / 2 - cellW so the pair and its
                    // 5-pixel gap are centred; the row of three starts one cell and gap left of a
                    // centred cell. gridTop centres the three rows, their gaps and the info bar
                    // (sprite 232's cell height at 3485) in the body and is never negative. Cell
                    // sizes are sprite 231's, entries 3469 and 3470.
                    int rowX = (GameScreen.screenWidth + 5 >> 1) - cellW;
                    int gridTop;
                    if ((gridTop = menuBodyH - 3 * cellH - 25 - spriteData[3485] >> 1) < 0) {
                        gridTop = 0;
                    }
                    int rowY = gridTop + 32;

                    int[] upgradeRows = menuTable[GameMidlet.menuId];
                    int selectedUpgrade = upgradeRows[(itemIndex * 4 + 3)];

                    // Each gauge's upgrade id is the extra column of rows 1 to 7 (entries 7, 11,
                    // ..., 31), and itemIndex 1 to 7 marks the selected one.
                    drawUpgrade(g, rowX, rowY, upgradeRows[7], itemIndex == 1);
                    drawUpgrade(g, rowX + (cellW + 5), rowY, upgradeRows[11], itemIndex == 2);

                    rowY = rowY + (cellH + 5);
                    rowX = (GameScreen.screenWidth - cellW >> 1) - cellW - 5;
                    drawUpgrade(g, rowX, rowY, upgradeRows[15], itemIndex == 3);
                    rowX = rowX + (cellW + 5);
                    drawUpgrade(g, rowX, rowY, upgradeRows[19], itemIndex == 4);
                    drawUpgrade(g, rowX + (cellW + 5), rowY, upgradeRows[23], itemIndex == 5);

                    rowY = rowY + (cellH + 5);
                    rowX = (GameScreen.screenWidth + 5 >> 1) - cellW;
                    drawUpgrade(g, rowX, rowY, upgradeRows[27], itemIndex == 6);
                    drawUpgrade(g, rowX + (cellW + 5), rowY, upgradeRows[31], itemIndex == 7);

                    int infoX = GameScreen.screenWidth * 5 / 100;
                    int infoY = menuBodyH + 32 - spriteData[3485] - 5 - 3;
                    int upgradeId = menuTable[15][(itemIndex * 4 + 3)];
                    int maxLevel = Fortress.upgradeTable[upgradeId][3];
                    // The info bar shows cell 1 of sprite 232 while the selected upgrade is below
                    // its maximum level (column 3 of its upgradeTable row) and cell 0 once maxed;
                    // the upgrade's text from column 0 goes into slot 14 with style 17,
                    // left-aligned with sideways scroll.
                    drawSprite(g, infoX, infoY, 232, 0, GameScreen.player.upgradeLevels[upgradeId] < maxLevel ? 1 : 0);
                    drawLayoutText(11, leftMargin10Percent, 2, 16777215, 0, g);

                    int textOffsetY = spriteData[3485] - fontHeight(3) >> 1;
                    setLayoutText(getText(Fortress.upgradeTable[selectedUpgrade][0]), 14,
                            GameScreen.screenWidth - infoX * 2 - spriteData[3484] - 5, -1, 3, 17);
                    drawLayoutText(14, infoX + spriteData[3484] + 5, infoY + textOffsetY, 16777215, 0, g);

                    // The purchase countdown from buySelectedUpgrade runs here, 100 per drawn
                    // frame; when it ends, action 13 leaves the grid.
                    if (((GameScreen.pauseFrames -= 100) <= 0) && (GameScreen.inputLocked)) {
                        doAction(13);
                    }
                    break;
                }
                case 201: {
                    setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    g.setColor(GameScreen.palette[31]);
                    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                    short statusBarHeight = spriteData[3380];

                    int leftMargin10Percent = GameScreen.screenWidth * 10 / 100;

                    int menuBodyH = GameScreen.screenHeight - 32 - 4 - statusBarHeight;
                    drawPanel(g, 2, 2, GameScreen.screenWidth - 4, 32);
                    drawPanel(g, 2, 34, GameScreen.screenWidth - 4, menuBodyH);

                    drawSprite(g, 0, GameScreen.screenHeight - statusBarHeight, 230, 0, 0);
                    drawLayoutText(11, leftMargin10Percent, 2, 16777215, 0, g);

                    int endY;
                    if ((endY = scrollY - viewTop) > 0) {
                        endY = 0;
                        scrollY = 0 + viewTop;
                    }

                    Vector vText = layoutText[13];
                    short textFont = layoutData[107];
                    int textSize = GameScreen.fonts[textFont].getHeight();
                    int minY = -(vText.size() * textSize - layoutData[105]);

                    if (vText.size() * textSize > layoutData[105]) {
                        if (endY < minY) {
                            endY = minY;
                            scrollY = minY + viewTop;
                        }
                    } else {
                        scrollY = viewTop;
                        endY = 0;
                    }

                    layoutState[39] = 0;
                    layoutState[40] = 1;
                    layoutState[41] = ((short) endY);
                    drawLayoutText(13, leftMargin10Percent, 54, GameScreen.palette[0], GameScreen.palette[3], g);
                    break;
                }
            }
        }
    }

    /**
     * Restores the last history entry, popping scroll, item and menu in the reverse of their push
     * order. openMenu resets the selection and scroll, so the saved values are applied after it.
     * An empty history does nothing.
     */
    static void popMenu() {
        if (!screenStack.empty()) {
            int savedScroll = ((Integer) screenStack.pop()).intValue();
            int savedItem = ((Integer) screenStack.pop()).intValue();
            int menuId = ((Integer) screenStack.pop()).intValue();

            openMenu(menuId);

            itemIndex = savedItem;
            scrollY = savedScroll;
        }
    }

    /**
     * Builds everything drawMenu needs for menuId. menuId is set to -1 first and to the real id
     * last, so drawMenu returns early until the state is complete. The view sits 10 pixels in from
     * each side; its top is 10, or below a title row (type 1) by sprite 235's cell height plus 20,
     * and its height leaves room for the soft-key icons (entry 3350) and sprite 234's cell height
     * (3515).
     */
    static void openMenu(int menuId) {
        GameMidlet.menuId = -1;
        itemLabels = null;
        itemLists = null;

        itemCount = 0;

        GameMidlet.viewX = 10;
        viewWidth = GameScreen.screenWidth - viewX - 10;

        int[] rows = menuTable[menuId];
        int rowCount = rows.length / 4;
        int i = 0;
        boolean hasTitle = false;
        int offset = 0;
        while (i < rowCount) {
            int optionType = rows[(offset + 2)];
            if (optionType == 1) {
                hasTitle = true;
                break;
            }
            offset += 4;
            i++;
        }
        if (!hasTitle) {
            viewTop = 10;
        } else {
            int title1Height = spriteData[3530];
            viewTop = (title1Height + 10 + 10);
        }

        viewHeight = (GameScreen.screenHeight - viewTop - spriteData[3350] - spriteData[3515]);

        // Menu-specific preparation: menu 0 drops the player; menu 1 turns its first type 202 row
        // into an openable one once unlockedAll is set, changing menuTable for the rest of the
        // run; menu 4 pauses sound when option 0 is on and otherwise stops it; menu 42 makes each
        // of its six rows from row 2 openable only when the player has the slot bit in the row's
        // extra column, else type 202.
        switch (menuId) {
            case 0:
                GameScreen.player = null;
                GameScreen.gameStarted = false;

                break;
            case 1:
                if (unlockedAll) {
                    for (i = 0; i < menuTable[menuId].length; i += 4) {
                        if (menuTable[menuId][(i + 2)] == 202) {
                            menuTable[menuId][(i + 2)] = 100;
                            break;
                        }
                    }
                }
                break;
            case 4:
                if (isOptionOn(0)) {
                    pauseSound();
                } else {
                    stopAllTracks();
                }
                break;
            case 42: {
                Fortress gamePlayer = GameScreen.player;
                int[] upgradeRows = menuTable[42];
                int rowOffset = 8;
                for (i = 0; i < 6; i++) {
                    if (gamePlayer.hasSlotBit(upgradeRows[rowOffset + 3])) {
                        upgradeRows[rowOffset + 2] = 100;
                    } else {
                        upgradeRows[rowOffset + 2] = 202;
                    }
                    rowOffset += 4;
                }
                break;
            }
        }
        resetLayoutStates(true);
        setLayoutClip(0, viewX, viewTop, viewWidth, viewHeight);
        setLayoutClip(1, viewX, viewTop, viewWidth, viewHeight);
        scrollY = viewTop;

        int[] row = menuTable[menuId];

        itemCount = countItems(menuId, true);
        if ((itemLabels == null) || (itemLabels.length != itemCount)) {
            itemLabels = new String[itemCount];
        }
        int vectorCount = 0;
        int listTextCount = 0;

        leftAction = -1;
        rightAction = -1;

        leftIcon = -1;
        rightIcon = -1;

        // Row types read here: 1 title and 50 header labels; 2 and 3 set the right and left soft
        // keys from the action and extra columns; 100, 101 and 102 take labels, 102 also counting
        // checkboxes; 103 and 104 count text lists; 107, 108, 200 and 201 fill the panel text
        // slots.
        for (i = 0; i < itemCount; i++) {
            int option = row[((i * 4) + 2)];
            switch (option) {
                case 1:
                    itemLabels[i] = getItemLabel(menuId, i);                  
                    break;
                case 2:
                    rightAction = row[((i * 4) + 1)];
                    rightIcon = row[((i * 4) + 3)];
                    break;
                case 3:
                    leftAction = row[((i * 4) + 1)];
                    leftIcon = row[((i * 4) + 3)];
                    break;
                case 50:
                    itemLabels[i] = getItemLabel(menuId, i);
                    break;
                case 100:
                case 101:
                    itemLabels[i] = getItemLabel(menuId, i);
                    break;
                case 102:
                    listTextCount++;
                    itemLabels[i] = getItemLabel(menuId, i);
                    break;
                case 103:
                case 104:
                    vectorCount++;
                    break;
                case 107: {
                    // levelIcon holds the level before gamePlayer.advance() in mode 1 and after it
                    // in other modes; lockState -1 after a level-up starts the slide animation.
                    Fortress gamePlayer = GameScreen.player;
                    levelIcon = gamePlayer.level - 1;
                    gamePlayer.advance();
                    if (GameScreen.gameMode != 1) {
                        levelIcon = gamePlayer.level - 1;
                    }

                    alertTimer = 2500;
                    lockState = 0;
                    slideOffset = 0;

                    int n = Fortress.stageTable[gamePlayer.level][1];
                    int maxDistance = gamePlayer.distance;
                    int kills = gamePlayer.killCount;

                    if (gamePlayer.levelUp) {
                        lockState = -1;
                    }

                    int leftMargin10Percent = GameScreen.screenWidth * 10 / 100;

                    int listMaxWidth = GameScreen.screenWidth - 42 - leftMargin10Percent * 2;

                    setLayoutText(getText(n), 11, listMaxWidth, 32, 1, 28);
                    setLayoutText(getText(124), 12, listMaxWidth, 32, 1, 28);

                    int statusBarHeight = spriteData[3380];
                    int menuWidth = GameScreen.screenWidth - leftMargin10Percent * 2;

                    // Body height leaves 54 pixels at the top, sprite 230's cell height (entry
                    // 3455) and the soft-key bar; 11 more are removed when that sprite has no
                    // height.
                    int menuHeight = GameScreen.screenHeight - 54 - spriteData[3455] - statusBarHeight;
                    if (spriteData[3455] == 0) {
                        menuHeight -= 11;
                    }

                    String buffer = getText(12) + "\n\n" + getText(11) + ":" + "\n" + maxDistance + "\n" + getText(10) + ":" + "\n" + kills;
                    setLayoutText(buffer, 13, menuWidth, menuHeight, 3, 36);
                    break;
                }
                case 108: {
                    int leftMargin10Percent = GameScreen.screenWidth * 10 / 100;

                    int listMaxWidth = GameScreen.screenWidth - leftMargin10Percent * 2;

                    setLayoutText(getText(93), 11, listMaxWidth, 32, 1, 28);

                    int statusBarHeight = spriteData[3380];
                    int menuWidth = GameScreen.screenWidth - leftMargin10Percent * 2;

                    int menuHeight = GameScreen.screenHeight - 54 - spriteData[3455] - statusBarHeight;
                    if (spriteData[3455] == 0) {
                        menuHeight -= 11;
                    }

                    String buffer = "";

                    buffer = buffer + getText(3);
                    buffer = buffer + "\n";
                    buffer = buffer + getText(8);
                    // Each best score names its holder with text 147 plus the stored slot, or text
                    // 148 when the slot is 0 or less.
                    buffer = buffer + "\n" + getText(12) + ": " + GameScreen.topScore0;
                    if (GameScreen.topScore0 > 0) {
                        int bestNameIndex = GameScreen.topSlot0 - 1;
                        if (bestNameIndex < 0) {
                            bestNameIndex = 0;
                        }
                        buffer = buffer + "\n" + getText(162) + " " + getText(bestNameIndex + 148);
                    }

                    buffer = buffer + "\n\n" + getText(6);
                    buffer = buffer + "\n" + getText(12) + ": " + GameScreen.topScore1;
                    if (GameScreen.topScore1 > 0) {
                        int bestNameIndex = GameScreen.topSlot1 - 1;
                        if (bestNameIndex < 0) {
                            bestNameIndex = 0;
                        }
                        buffer = buffer + "\n" + getText(162) + " " + getText(bestNameIndex + 148);
                    }

                    buffer = buffer + "\n\n" + getText(7);
                    buffer = buffer + "\n" + getText(12) + ": " + GameScreen.topScore2;
                    if (GameScreen.topScore2 > 0) {
                        int bestNameIndex = GameScreen.topSlot2 - 1;
                        if (bestNameIndex < 0) {
                            bestNameIndex = 0;
                        }
                        buffer = buffer + "\n" + getText(162) + " " + getText(bestNameIndex + 148);
                    }

                    buffer = buffer + "\n\n" + "\n";

                    buffer = buffer + getText(2);
                    buffer = buffer + "\n" + getText(12) + ": " + GameScreen.topScoreMode2;
                    if (GameScreen.topScoreMode2 > 0) {
                        int bestNameIndex = GameScreen.topSlotMode2 - 1;
                        if (bestNameIndex < 0) {
                            bestNameIndex = 0;
                        }
                        buffer = buffer + "\n" + getText(162) + " " + getText(bestNameIndex + 148);
                    }

                    buffer = buffer + "\n\n" + "\n";

                    buffer = buffer + getText(4);
                    buffer = buffer + "\n" + getText(12) + ": " + GameScreen.topScoreMode3;
                    setLayoutText(buffer, 13, menuWidth, menuHeight, 3, 36);
                    break;
                }
                case 200: {
                    upgradeRow = 0;
                    upgradeColumn = 0;
                    GameScreen.inputLocked = false;
                    GameScreen.pauseFrames = 0;

                    int leftMargin10Percent = GameScreen.screenWidth * 10 / 100;

                    int listWidth = GameScreen.screenWidth - leftMargin10Percent * 2;

                    setLayoutText(getText(65570), 11, listWidth, 32, 1, 28);
                    break;
                }
                case 201: {
                    // Menu 17 shows a single text; any other menu with a type 201 row shows two
                    // texts joined by a blank line.
                    boolean isImmortality = menuId == 17;

                    int boxMaxWidth = GameScreen.screenWidth * 10 / 100;

                    int listWidth = GameScreen.screenWidth - boxMaxWidth * 2;

                    setLayoutText(getText(9), 11, listWidth, 32, 1, 28);

                    int statusBarHeight = spriteData[3380];
                    int boxMenuWidth = GameScreen.screenWidth - boxMaxWidth * 2;

                    int boxMenuHeight = GameScreen.screenHeight - 54 - spriteData[3455] - statusBarHeight;
                    if (spriteData[3455] == 0) {
                        boxMenuHeight -= 11;
                    }

                    String buffer = null;

                    if (isImmortality) {
                        buffer = getText(37);
                    } else {
                        buffer = getText(36) + "\n\n" + getText(110);
                    }

                    setLayoutText(buffer, 13, boxMenuWidth, boxMenuHeight, 3, 36);
                    break;
                }
            }
        }
        // checkboxStates takes each checkbox row's current state from its action column; the array
        // is reallocated only when the checkbox count changes.
        if (listTextCount > 0) {
            if ((checkboxStates == null) || (checkboxStates.length != listTextCount)) {
                checkboxStates = new byte[listTextCount];
            }

            int checkboxCount = 0;

            for (i = 0; i < itemCount; i++) {
                int optionType = row[((i * 4) + 2)];

                if (optionType == 102) {
                    int ind = row[((i * 4) + 1)];
                    checkboxStates[(checkboxCount++)] = getOptionState(ind);
                } 
            }
        }
        if (vectorCount > 0) {
            itemLists = new Vector[vectorCount];

            int n = 0;
            for (i = 0; i < itemCount; i++) {
                int optionType = row[((i * 4) + 2)];

                // Type 103 wraps the row's label, at the full view width for menu 10 and 12 pixels
                // less elsewhere. Type 104 composes its text from the action column: 1 gives texts
                // 165 and 0 plus the MIDlet-Version application property, 5 a long text assembled
                // from many strings, and other values leave a null list that measures 0.
                if (optionType == 103) {
                    int wrapWidth = 0;  
                    if (menuId == 10) {
                        wrapWidth = viewWidth;
                    } else {
                        wrapWidth = viewWidth - 12;
                    }
                    itemLists[n] = wrapText(getItemLabel(menuId, i), GameScreen.fonts[3], wrapWidth, null);
                    n++;
                } else if (optionType == 104) {
                    int textToParseIndex = row[((i * 4) + 1)];
                    Font font = GameScreen.fonts[3];
                    int width = viewWidth;
                    Vector vector = null;
                    switch (textToParseIndex) {
                        case 1:
                            width -= 12;
                            vector = wrapText(new StringBuffer(String.valueOf(getText(165))).append("\n").append(getText(0))
                                    .append("\n").append(midlet.getAppProperty("MIDlet-Version")).toString(),
                                    font, width, null);
                            break;
                        case 5:
                            width -= 12;
                            vector = wrapText(new StringBuffer(String.valueOf(getText(96))).append(": \n\n").append(getText(24))
                                    .append(", ").append(getText(26)).append(", ").append(getText(28)).append(", ").append(getText(30))
                                    .append(" / ").append(getText(19)).append(", ").append(getText(20)).append(", ").append(getText(21))
                                    .append(", ").append(getText(18)).append(":\n").append(getText(55)).append("\n\n").append(getText(27))
                                    .append(" / ").append(getText(17)).append(":\n").append(getText(113)).append("\n\n")
                                    .append(getText(164)).append(" ").append(getText(26)).append(", ").append(getText(164)).append(" ")
                                    .append(getText(19)).append(" / ").append(getText(164)).append(" ").append(getText(28)).append(", ")
                                    .append(getText(164)).append(" ").append(getText(20)).append(":\n").append(getText(111))
                                    .append("\n\n").append(getText(164)).append(" ").append(getText(30)).append(", ").append(getText(164))
                                    .append(" ").append(getText(18)).append(":\n").append(getText(97)).append("\n\n").append(getText(164))
                                    .append(" ").append(getText(24)).append(", ").append(getText(164)).append(" ").append(getText(21))
                                    .append(":\n").append(getText(52)).append("\n\n").append(getText(34)).append(": ").append(getText(60))
                                    .append(", ").append(getText(57)).append(", ").append(getText(115)).append("\n\n").append(getText(35))
                                    .append(": ").append(getText(114)).append(", ").append(getText(1)).append("\n\n").append(getText(29))
                                    .append(", ").append(getText(31)).append(":\n").append(getText(60)).append("\n\n").append(getText(23))
                                    .append(", ").append(getText(25)).append(":\n").append(getText(50)).append("\n\n").append(getText(33))
                                    .append(", ").append(getText(32)).append(":\n").append(getText(51)).append("\n\n\n")
                                    .append(getText(98)).append(":\n\n").append(getText(24)).append(", ").append(getText(30))
                                    .append(" / ").append(getText(21)).append(", ").append(getText(18)).append(":\n").append(getText(112))
                                    .append("\n\n").append(getText(27)).append(", ").append(getText(17)).append(", ").append(getText(34))
                                    .append(":\n").append(getText(57)).append("\n\n").append(getText(35)).append(": ").append(getText(61))
                                    .append(", ").append(getText(53)).append(", ").append(getText(56)).append("\n\n\n")
                                    .append(getText(139)).append(":\n").append(getText(22)).toString(), font, width, null);
                            break;
                    }
                    itemLists[n] = vector;
                    n++;
                } 
            }
        }

        // Measuring needs itemLists, so it comes after them; the selection starts on the first
        // selectable row.
        totalHeight = measureMenu(menuId);
        itemIndex = firstSelectable(menuId);

        GameMidlet.menuId = menuId;
    }
    
    /**
     * Writes both option bytes as record 1 of store 1; the write status is not checked.
     */
    private static void saveSettings() {
        writeRecord(1, optionBytes);
    }

    /**
     * Stores s in optionBytes[0] when it is 0 or 1; other values change nothing.
     */
    private static void setOption(int id, int s) {
        if ((0 < optionBytes.length) && ((s == 0) || (s == 1))) {
            optionBytes[0] = ((byte) s);
        }
    }

    /**
     * True only when the byte for id is exactly 1; ids at or beyond the array length read as off.
     */
    public static boolean isOptionOn(int id) {
        if ((id < -1) || (id >= optionBytes.length)) {
            return false;
        }
        if (optionBytes[id] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Draws one line inside its slot's box, which starts at (clipBaseX, clipBaseY - 2) with the
     * slot's width and height. Style 0x100 trims the box to the rectangle from setLayoutClip,
     * 0x400 trims it to the current clip and restores that clip afterwards, and the final clip
     * adds 2 pixels on each side. Example: a 100-wide box at x 20 under a stored rectangle ending
     * at x 90 is cut to width 70 and clipped at x 18 with width 74.
     */
    private static void drawClippedString(String text, int x, int y, int clipBaseX, int clipBaseY, int slot, int color, int bgColor, Graphics g) {
        short style = layoutData[(slot * 8 + 2)];

        int w = layoutData[((slot << 3))];
        int h = layoutData[(slot << 3) + 1];

        int savedX = 0;
        int savedY = 0;
        int savedW = 0;
        int savedH = 0;

        int top = clipBaseY - 2;

        boolean fixedSize = (style & 0x100) == 256;
        boolean selectable = (style & 0x80) == 128;
        boolean inputMode = (style & 0x200) == 512;
        boolean restoreClip = (style & 0x400) == 1024;

        if ((fixedSize) || (restoreClip)) {
            int clipLeft;
            int clipTop;
            int clipRight;
            int clipBottom;
            if (fixedSize) {
                clipLeft = layoutData[(slot * 8 + 4)];
                clipTop = layoutData[(slot * 8 + 5)];
                clipRight = clipLeft + layoutData[(slot * 8 + 6)];
                clipBottom = clipTop + layoutData[(slot * 8 + 7)];
            } else {
                clipLeft = savedX = g.getClipX();
                clipTop = savedY = g.getClipY();
                savedW = g.getClipWidth();
                savedH = g.getClipHeight();

                clipRight = clipLeft + savedW;
                clipBottom = clipTop + savedH;
            }
            int right = clipBaseX + w;
            int bottom = top + h;

            if (clipBaseX < clipLeft) {
                clipBaseX = clipLeft;
            }
            if (top < clipTop) {
                top = clipTop;
            }

            if (right > clipRight) {
                w -= right - clipRight;
            }
            if (bottom > clipBottom) {
                h -= bottom - clipBottom;
            }
        }

        if ((w > 0) && (h > 0)) {
            g.setClip(clipBaseX - 2, top, w + 4, h + 4);
            g.setColor(color);
            g.drawString(text, x, y, 20);

            if (restoreClip) {
                g.setClip(savedX, savedY, savedW, savedH);
            }
        }
    }

    /**
     * Stores the clip rectangle a slot uses with style bit 0x100; openMenu sets slots 0 and 1 to
     * the menu view.
     */
    private static void setLayoutClip(int slot, int x, int y, int w, int h) {
        layoutData[(slot * 8 + 4)] = ((short) x);
        layoutData[(slot * 8 + 5)] = ((short) y);
        layoutData[(slot * 8 + 6)] = ((short) w);
        layoutData[(slot * 8 + 7)] = ((short) h);
    }

    /**
     * Prepares a slot: stores width, height, style and font and builds its lines. Style 0x20 wraps
     * the text to textW, otherwise it stays one line; 0x10 sets the scroll step to -2 on every
     * call while leaving the offset alone. A boxH of -1 becomes the lines' height, so three lines
     * of a 14-pixel font give 42. A null text leaves the slot without lines.
     */
    static void setLayoutText(String text, int slot, int textW, int boxH, int fontId, int style) {
        layoutText[slot] = null;
        layoutData[(slot << 3)] = ((short) textW);
        layoutData[((slot << 3) + 1)] = ((short) boxH);
        layoutData[((slot << 3) + 2)] = ((short) style);
        layoutData[((slot << 3) + 3)] = ((short) fontId);

        if ((style & 0x10) == 16) {
            layoutState[(slot * 3)] = -2;
        }

        if (text != null) {
            boolean wrap = (style & 0x20) == 32;

            if (wrap) {
                layoutText[slot] = wrapText(text, GameScreen.fonts[fontId], textW, null);
            } else {
                layoutText[slot] = new Vector(1);
                layoutText[slot].addElement(text);
            }
            if (boxH == -1) {
                int height = layoutText[slot].size() * GameScreen.fonts[fontId].getHeight();
                layoutData[((slot << 3) + 1)] = ((short) height);
            }
        }
    }

    /**
     * Sets a slot's scroll step and zeroes its other two entries, restarting any scroll.
     */
    private static void setLayoutState(int slot, int state, int optionValue) {
        layoutState[(slot * 3)] = ((short) state);
        layoutState[(slot * 3 + 1)] = 0;
        layoutState[(slot * 3 + 2)] = 0;
    }

    /**
     * Draws a slot's lines at (x, y): style 0x8 centres the block vertically in the box, 0x1
     * left-aligns one pixel in, 0x2 right-aligns, 0x4 centres but never left of x. Without 0x10
     * the slot's offset shifts the lines vertically and sets canScrollUp or canScrollDown for
     * drawSoftKeys. The slot must hold at least one line, since the first line's width is read.
     */
    static void drawLayoutText(int slot, int x, int y, int fontColor, int bgColor, Graphics g) {
        Vector v = layoutText[slot];

        short fontId = layoutData[((slot << 3) + 3)];
        int lineHeight = GameScreen.fonts[fontId].getHeight();

        Font font = GameScreen.fonts[fontId];

        int baseX = x;
        int baseY = y;

        short flags = layoutData[((slot << 3) + 2)];
        short boxW = layoutData[(slot << 3)];
        short boxH = layoutData[((slot << 3) + 1)];
        int textHeight = v.size() * lineHeight;

        if ((flags & 8) == 8) {
            baseY += (boxH - textHeight) / 2;
        }

        int firstX = font.stringWidth((String) v.elementAt(0));

        boolean leftAlign = (flags & 1) == 1;
        boolean rightAlign = (flags & 2) == 2;
        boolean centerLike = (flags & 4) == 4;
        boolean marquee = (flags & 0x10) == 16;

        int startX = 0;
        int startY = baseY;
        short scrollState = layoutState[(slot * 3)];

        boolean scrollable = false;
        int scrollAt = -1;

        if (marquee) {
            // single line wider than its box scrolls sideways and wraps around
            int spaceX = firstX - boxW + 20;
            int scrollPos = layoutState[(slot * 3 + 2)];
            if (scrollPos < 0) {
                scrollPos = -scrollPos;
            }

            if (firstX > boxW) {
                scrollable = true;
                if (scrollPos >= spaceX) {
                    scrollAt = firstX + 20;
                }
            }
        } else {
            int h = -(textHeight - boxH);
            startY += layoutState[(slot * 3 + 2)];
            if (layoutState[(slot * 3 + 2)] < 0) {
                canScrollUp = true;
            } else if ((textHeight > boxH) && (startY - baseY > h)) {
                canScrollDown = true;
            }
        }

        g.setFont(font);
        for (int i = 0; i < v.size(); i++) {
            int strW = font.stringWidth((String) v.elementAt(i));

            if (leftAlign) {
                startX = baseX + 1;
            } else if (rightAlign) {
                startX = baseX + (boxW - strW);
            } else if ((centerLike) && ((startX = baseX + (boxW - strW >> 1)) < x)) {
                startX = x;
            }

            // The step, not the marquee flag, decides whether the offset shifts lines sideways.
            if (scrollState != 0) {
                startX -= layoutState[(slot * 3 + 2)];

                if ((strW > boxW) && (startX + scrollAt <= x) && (scrollAt != -1)) {
                    layoutState[(slot * 3 + 2)] = 0;
                }
            }
            drawClippedString((String) v.elementAt(i), startX, startY + i * lineHeight, x, y, slot, fontColor, bgColor, g);
            if (scrollAt > 0) {
                drawClippedString((String) v.elementAt(i), startX + scrollAt, startY + i * lineHeight, x, y, slot, fontColor, bgColor, g);
            }
        }

        // The offset advances only for a slot whose first line is wider than its box and whose
        // step is nonzero.
        if ((scrollable) && (scrollState != 0)) {
            layoutState[(slot * 3 + 2)] -= scrollState;
        }
    }
}
