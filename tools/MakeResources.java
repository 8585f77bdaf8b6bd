import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

/*
 * Writes the data files and placeholder art of the game into src/main/resources/
 * (the game data d and its texts come from GameData). Run from the repository root:
 *   javac -d target/tools tools/*.java && java -cp target/tools MakeResources
 * The output is the same byte for byte on every run.
 *
 *   c                 palette: s32 count, then s32 0x00RRGGBB per entry
 *   f                 fonts: s16 count, then s16 attributes per slot
 *                     (bit0 mono, bit2 proportional, bit4 small, bit5 large, bit6 bold)
 *   gt                sprite table: s16 count, then per sprite s16 parentId (-1 = none) and, if
 *                     defined, u8 cols, u8 rows, u8 anchor, s16 offX, s16 offY, u8 loadGroup,
 *                     s16 startAngle, u8 angleStep, s16 variantMask, u8 unused
 *   ldf               language info: byte 0, byte mode (1 = always the default), byte len, name
 *   EN.MAIN.lng       string tables, little endian: u16 total, u8 encoding (0 = Latin-1),
 *   EN.CAMPAIGN.lng   u16 count, count+1 u16 offsets (from file position 2), string bytes
 *   NNN.png           blank art for every sprite that owns its image (parentId == id)
 *   mo.png, bbx.png   splash screens, s00.png loading screen (screen size)
 *   NN.mid            silent music/effect tracks named in GameMidlet.initSound
 *   d                 game data (GameData), its texts are CAMPAIGN 400 and up
 */
public class MakeResources {

    static final Path OUT = Paths.get("src/main/resources");

    // MicroEmulator's default device: full-screen canvas 176x220
    static final int SCREEN_W = 176;
    static final int SCREEN_H = 220;

    // palette entries, index = position
    static final int[] PALETTE = {
        0xFFFFFF, // 0  text on panels, headers and the pause screen
        0xC0C0C0, // 1
        0x808080, // 2
        0x000000, // 3  screen clear, outlines
        0xFFD040, // 4  needles, pause highlight
        0x40E040, // 5  HUD gauge, scroll thumb
        0x305830, // 6  scroll track
        0x283850, // 7  panel and message box fill
        0xFFFFFF, // 8  message text
        0xA0A0A0, // 9
        0xFFD040, // 10 selected menu item
        0x909090, // 11
        0x707070, // 12
        0x505050, // 13
        0xFFF0A0, // 14 mission text over the battle
        0xFFFFFF, // 15 other pop-up text
        0xE04040, // 16 red button
        0xFF9090, // 17 red button selected
        0xE08000, // 18 loading bar
        0xFFFFFF, // 19 loading label
        0x404040, // 20
        0x303030, // 21
        0x6080B0, // 22 panel stripes
        0x202020, // 23
        0x202020, // 24
        0x202020, // 25
        0x202020, // 26
        0x202020, // 27
        0x202020, // 28
        0x202020, // 29
        0x202020, // 30
        0x101828, // 31 menu background
        0xE0E0FF, // 32 tether line centre
        0x6070A0, // 33 tether line sides
        0x802020, // 34 header fill
        0xFFA030, // 35 menu sparks
        0xC8C8C8, // 36 menu item
        0x808080, // 37
        0x808080, // 38
        0x808080  // 39
    };

    // font slots 0..3: 1 = titles, 3 = body text
    static final short[] FONTS = {0x04, 0x44, 0x64, 0x14};

    // sprite ranges: first, last, cols, rows, cellW, cellH, anchor, offX, offY, group,
    // startAngle, angleStep, fill ARGB, line ARGB
    // anchor bits: 1 centre x, 8 right, 2 centre y, 0x20 bottom
    static final int[][] SPRITES = {
        {0, 5, 8, 4, 24, 24, 0x00, 0, 0, 1, 0, 0, 0xFF4A5A3A, 0xFF303828},      // map tilesets
        {6, 6, 1, 1, 48, 48, 0x03, 0, 0, 1, 0, 0, 0x00000000, 0xFF40C0FF},      // fortress size
        {7, 15, 8, 4, 24, 24, 0x00, 0, 0, 1, 0, 0, 0xFF5A4A3A, 0xFF383028},     // map tilesets
        {16, 63, 4, 8, 24, 24, 0x03, 0, 0, 1, 0, 45, 0x00000000, 0xFFFF40C0},   // units, 8 angles
        {64, 119, 4, 1, 16, 16, 0x03, 0, 0, 1, 0, 0, 0x00000000, 0xFFFFFF40},   // shots, effects
        {120, 120, 1, 1, 48, 48, 0x00, 0, 0, 1, 0, 0, 0xFF203040, 0xFF304050},  // scrolling ground
        {121, 179, 4, 1, 24, 24, 0x03, 0, 0, 1, 0, 0, 0x00000000, 0xFF40FF80},  // misc objects
        {180, 189, 1, 1, 48, 48, 0x20, 0, 0, 1, 0, 0, 0x80405060, 0xFFC0C0C0},  // message portraits
        {190, 190, 1, 1, 60, 56, 0x20, 0, 0, 8, 0, 0, 0xC0303040, 0xFFA0A0C0},  // HUD left
        {191, 191, 1, 1, 72, 56, 0x28, 0, 0, 8, 0, 0, 0xC0303040, 0xFFA0A0C0},  // HUD right
        {192, 192, 1, 1, 24, 20, 0x20, 0, 0, 8, 0, 0, 0xC0303040, 0xFFA0A0C0},  // HUD middle tile
        {193, 193, 1, 1, 48, 28, 0x21, 0, 0, 8, 0, 0, 0xC0303040, 0xFFA0A0C0},  // HUD centre
        {194, 194, 1, 1, 64, 40, 0x21, 0, 0, 8, 0, 0, 0xC0303040, 0xFFA0A0C0},  // HUD unit wheel
        {195, 195, 1, 1, 22, 6, 0x00, 0, 0, 8, 0, 0, 0x00000000, 0xFFFFFFFF},   // charge bar frame
        {196, 196, 1, 1, 16, 16, 0x03, 0, 0, 8, 0, 0, 0x80000000, 0xFFFFFFFF},  // wheel marker
        {197, 197, 1, 1, 10, 10, 0x03, 0, 0, 8, 0, 0, 0xFFFF4040, 0xFFFFFFFF},  // warning light
        {198, 198, 1, 1, 56, 56, 0x20, 0, 0, 8, 0, 0, 0xC0283850, 0xFFFFFFFF},  // message bg, left
        {199, 199, 1, 1, 56, 56, 0x28, 0, 0, 8, 0, 0, 0xC0283850, 0xFFFFFFFF},  // message bg, right
        {200, 203, 1, 1, 56, 56, 0x20, 0, 0, 8, 0, 0, 0xC0283850, 0xFFFFFFFF},  // message bg, spare
        {204, 204, 1, 5, 20, 8, 0x21, 0, 0, 8, 0, 0, 0xFF806020, 0xFFFFD040},   // bonus stack
        {205, 206, 1, 1, 16, 16, 0x03, 0, 0, 8, 0, 0, 0x00000000, 0xFFFFD040},  // bonus points
        {207, 207, 6, 1, 12, 12, 0x03, 0, 0, 8, 0, 0, 0x00000000, 0xFF80FFFF},  // wheel slot icons
        {208, 209, 1, 1, 16, 16, 0x03, 0, 0, 8, 0, 0, 0x00000000, 0xFF80FFFF},  // spare HUD
        {210, 210, 8, 1, 12, 12, 0x03, 0, 0, 8, 0, 0, 0x00000000, 0xFF80FFFF},  // mission type icons
        {211, 211, 6, 1, 16, 16, 0x00, 0, 0, 8, 0, 0, 0x80000000, 0xFFFFD040},  // blessing icons
        {212, 212, 4, 1, 12, 12, 0x03, 0, 0, 8, 0, 0, 0x00000000, 0xFFFF8040},  // pointer frames
        {213, 215, 1, 1, 16, 16, 0x03, 0, 0, 8, 0, 0, 0x00000000, 0xFF808080},  // spare
        {216, 216, 1, 1, 64, 40, 0x00, 0, 0, 8, 0, 0, 0x40406080, 0xFF405070},  // menu deco top
        {217, 217, 1, 1, 64, 40, 0x20, 0, 0, 8, 0, 0, 0x40406080, 0xFF405070},  // menu deco bottom left
        {218, 218, 1, 1, 64, 40, 0x28, 0, 0, 8, 0, 0, 0x40406080, 0xFF405070},  // menu deco bottom right
        {219, 219, 2, 1, 8, 20, 0x00, 0, 0, 8, 0, 0, 0xFF802020, 0xFFFFFFFF},   // header caps
        {220, 220, 1, 1, 40, 56, 0x02, 0, 0, 8, 0, 0, 0x40406080, 0xFF405070},  // menu deco left
        {221, 221, 1, 1, 40, 56, 0x0A, 0, 0, 8, 0, 0, 0x40406080, 0xFF405070},  // menu deco right
        {222, 222, 1, 1, 60, 60, 0x02, 0, 0, 8, 0, 0, 0x40406080, 0xFF405070},  // menu deco middle
        {223, 223, 11, 1, 16, 16, 0x21, 0, -2, 8, 0, 0, 0xFF303040, 0xFFFFD040}, // soft key icons
        {224, 224, 2, 1, 12, 12, 0x00, 0, 0, 8, 0, 0, 0xFF202020, 0xFFFFFFFF},  // check box
        {225, 225, 1, 1, 24, 20, 0x20, 0, 0, 8, 0, 0, 0xFF283850, 0xFFA0A0C0},  // soft key bar left
        {226, 226, 1, 1, 24, 20, 0x20, 0, 0, 8, 0, 0, 0xFF283850, 0xFF6080B0},  // soft key bar tile
        {227, 227, 1, 1, 24, 20, 0x28, 0, 0, 8, 0, 0, 0xFF283850, 0xFFA0A0C0},  // soft key bar right
        {228, 228, 1, 1, 32, 32, 0x08, 0, 0, 8, 0, 0, 0xFF404860, 0xFFFFD040},  // rank badge
        {229, 229, 16, 3, 16, 16, 0x03, 0, 0, 8, 0, 0, 0x00000000, 0xFFFFD040}, // rank stripes
        {230, 230, 1, 1, 64, 16, 0x20, 0, 0, 8, 0, 0, 0xFF283850, 0xFFA0A0C0},  // result screen foot
        {231, 231, 2, 1, 40, 40, 0x00, 0, 0, 8, 0, 0, 0xFF303848, 0xFFC0C0C0},  // upgrade cell / loading box
        {232, 232, 2, 1, 24, 24, 0x00, 0, 0, 8, 0, 0, 0xFF303848, 0xFFC0C0C0},  // upgrade info
        {233, 233, 8, 1, 16, 16, 0x03, 0, 0, 8, 0, 0, 0x00000000, 0xFF80FF80},  // upgrade icons
        {234, 234, 2, 2, 8, 8, 0x00, 0, 0, 8, 0, 0, 0xFF283850, 0xFF000000},    // panel corners
        {235, 235, 1, 1, 150, 28, 0x01, 0, 0, 8, 0, 0, 0xFF802020, 0xFFFFD040}, // menu title
    };

    // silent tracks: the file numbers of GameMidlet.initSound (track ids 0..29)
    static final int[] TRACKS = {1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 20,
        30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43};

    // MAIN strings: id, text (ids not listed are empty)
    static final Object[] MAIN = {
        0, "Placeholder art and text.\nVersion:",
        1, "Skip scene",
        2, "Survival",
        3, "Campaign",
        4, "Boss Rush",
        5, "Difficulty",
        6, "Veteran",
        7, "Elite",
        8, "Recruit",
        9, "Defeat",
        10, "Enemies defeated",
        11, "Experience",
        12, "Score",
        16, "2/4/6/8",
        17, "5",
        18, "8",
        19, "4",
        20, "6",
        21, "2",
        22, "0",
        23, "1",
        24, "Up",
        25, "3",
        26, "Left",
        27, "Fire",
        28, "Right",
        29, "7",
        30, "Down",
        31, "9",
        32, "#",
        33, "*",
        34, "Left soft key",
        35, "Right soft key",
        36, "Your fortress has fallen.",
        37, "Your fortress has fallen. On Elite there is no second chance: this campaign is over.",
        39, "The battle begins!",
        40, "Destroy the enemy war machine!",
        41, "Hold out until the time is up. Keep your troops alive!",
        42, "Defeat the enemy forces!",
        43, "Hold the line until the time is up!",
        44, "Survive the siege until the time is up!",
        45, "Fill the goal gauge before the enemy fills theirs!",
        46, "Reach the goal before the enemy does!",
        47, "Survive until the time is up!",
        49, "Play with sound?",
        50, "Turn the unit wheel",
        51, "Upgrades",
        52, "Dash forward",
        53, "No",
        54, "Leave this battle and go back to the main menu?",
        55, "Move",
        56, "Back",
        57, "Select",
        58, "A new game deletes your saved game. Go on?",
        59, "Delete all high scores?",
        60, "Special action",
        61, "Quit",
        62, "Exit the game?",
        63, "Help",
        64, "Veteran: enemies hit half again as hard. For players who know the basics.",
        65, "Elite: enemies hit hard and a lost battle ends the campaign.",
        66, "Elite is locked. Finish the campaign on Veteran to unlock it.",
        67, "Recruit: enemies deal normal damage. Best for your first campaign.",
        68, "Survival: endless waves that grow stronger the more enemies you defeat. How long can you last?",
        69, "Campaign: lead your fortress through 32 battles. Earn experience and pick upgrades between battles. Your progress is saved.",
        70, "Boss Rush is locked. Finish the campaign to unlock it.",
        71, "Boss Rush: fight the enemy war machines one after another and pick an upgrade after each one.",
        72, "Unit wheel",
        73, "Controls",
        74, "Game modes",
        75, "The game",
        76, "Gold gauge",
        77, "Blessings",
        78, "Dashes",
        79, "Warning lights",
        80, "Goal gauge",
        81, "Upgrading",
        82, "Health gauge",
        83, "Hints",
        84, "The wheel at the bottom of the screen holds your unit slots. Press 1 or 3 to turn it. "
            + "When the chosen slot lights up, use the special action: left soft key, 7 or 9.",
        85, "Enemy armies march on the kingdom. Steer your moving fortress, shoot down the attackers "
            + "and keep your troops alive.",
        86, "The first needle on the left shows your gold for this battle.",
        87, "Now and then your fortress is blessed: repairs, reinforcements, more room for troops, "
            + "a lightning storm, a hero or a magic shield. Icons at the top left show the active ones.",
        88, "The light on the left blinks when your cannons overheat. The light on the right blinks "
            + "when the enemy comes close to its goal.",
        89, "The second needle on the left shows the health of your fortress. When it runs out, "
            + "the battle is lost.",
        90, "The needle on the right shows how close you are to the goal of the battle. "
            + "The icon next to it shows the kind of mission.",
        91, "Won battles give experience. New ranks open upgrades: pick one on the upgrade screen "
            + "to make your fortress stronger.",
        92, "Keep moving to dodge enemy shots. Do not fire all the time: the cannons overheat. "
            + "Double press a direction to dash out of danger.",
        93, "High scores",
        94, "The display",
        95, "About",
        96, "In battle",
        97, "Dash back",
        98, "In menus",
        100, "Every battle has its own goal, shown when it starts. Win to earn experience. "
            + "Lose, and you can try again from the last checkpoint.",
        101, "New game",
        102, "No sound",
        106, "Options",
        107, "Loading...",
        108, "Exit",
        109, "Continue",
        110, "Left soft key: try again from the last checkpoint.\nRight soft key: main menu.",
        111, "Dash sideways",
        112, "Move the selection",
        113, "Shoot",
        114, "Pause menu",
        115, "Close messages",
        116, "Sound",
        117, "Play",
        118, "Double press Up or 2 for a quick dash forward.",
        119, "Double press Down or 8 for a quick dash back.",
        120, "Double press Left or 4, or Right or 6, for a quick dash to the side.",
        122, "Sound on",
        124, "Promotion!",
        125, "Economy: units cost less gold.",
        126, "Economy",
        127, "Firepower: your cannons fire stronger shots.",
        128, "Firepower",
        129, "Armour: your fortress takes less damage.",
        130, "Armour",
        131, "Walls: your fortress gets more health.",
        132, "Walls",
        133, "Cooling: your cannons heat up more slowly.",
        134, "Cooling",
        135, "Barracks: room for more troops.",
        136, "Barracks",
        139, "Pause",
        140, "Resume with",
        141, "Reinforcements!",
        142, "A hero joins you!",
        143, "More room for troops!",
        144, "Repairs! +30% health",
        145, "Magic shield!",
        147, "Lightning storm!",
        148, "Private",
        149, "Corporal",
        150, "Sergeant",
        151, "Staff Sergeant",
        152, "Lieutenant",
        153, "Captain",
        154, "Major",
        155, "Lieutenant Colonel",
        156, "Colonel",
        157, "Brigadier",
        158, "Major General",
        159, "Lieutenant General",
        160, "General",
        161, "Field Marshal",
        162, "Rank:",
        163, "or",
        164, "double",
        165, "Fortress Defence",
    };

    // CAMPAIGN strings (getText(65536 + id)); the texts of the game data follow from 400 on
    static final Object[] CAMPAIGN = {
        34, "Choose an upgrade",
        71, "Dash forward:",
        79, "Special action:",
        80, "Move your fortress:",
        82, "Dash back:",
        85, "Dash left:",
        86, "Dash right:",
        87, "Shoot:",
        89, "Start with the training battle?\nLeft soft key: yes.\nRight soft key: skip it.",
        303, "Training Ground",
        304, "The Border Road",
        305, "Riverside Camp",
        306, "Old Mill Bridge",
        307, "Foggy Marsh",
        308, "Stone Ford",
        309, "Burning Fields",
        310, "Hill Fort",
        311, "Night Raid",
        312, "The Long Siege",
        313, "Forest Pass",
        314, "Iron Gate",
        315, "Frozen Lake",
        316, "Mountain Road",
        317, "Eagle Peak",
        318, "The Deep Mine",
        319, "Ash Valley",
        320, "Twin Towers",
        321, "Broken Wall",
        322, "Desert Outpost",
        323, "Sandstorm",
        324, "The Oasis",
        325, "Dry Canyon",
        326, "Enemy Harbour",
        327, "Sea Wall",
        328, "Black Fleet",
        329, "Storm Coast",
        330, "The Capital Road",
        331, "Outer Walls",
        332, "Inner Keep",
        333, "The War Machine",
        334, "Final Stand",
        346, "Turn the unit wheel:",
        347, "Open the upgrade list:",
    };

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(OUT);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(PALETTE.length);
        for (int colour : PALETTE) {
            out.writeInt(colour);
        }
        write("c", bytes);

        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.writeShort(FONTS.length);
        for (short attributes : FONTS) {
            out.writeShort(attributes);
        }
        write("f", bytes);

        writeSprites();

        bytes = new ByteArrayOutputStream();
        bytes.write(0);
        bytes.write(1);
        bytes.write(2);
        bytes.writeBytes("EN".getBytes(StandardCharsets.US_ASCII));
        write("ldf", bytes);

        writeStrings("EN.MAIN.lng", MAIN, 166);
        Object[] campaign = java.util.Arrays.copyOf(CAMPAIGN, CAMPAIGN.length + 2 * GameData.TEXTS.length);
        for (int i = 0; i < GameData.TEXTS.length; i++) {
            campaign[CAMPAIGN.length + 2 * i] = 400 + i;
            campaign[CAMPAIGN.length + 2 * i + 1] = GameData.TEXTS[i];
        }
        writeStrings("EN.CAMPAIGN.lng", campaign, 348);
        GameData.write(OUT.toFile());

        writeScreen("mo.png", 0xFF203060, 0xFFFFD040);
        writeScreen("bbx.png", 0xFF602020, 0xFFFFFFFF);
        writeScreen("s00.png", 0xFF101828, 0xFF6080B0);

        for (int n : TRACKS) {
            bytes = new ByteArrayOutputStream();
            bytes.writeBytes(silentMidi());
            write((n < 10 ? "0" : "") + n + ".mid", bytes);
        }
    }

    static void writeSprites() throws IOException {
        int count = SPRITES[SPRITES.length - 1][1] + 1;
        int[][] byId = new int[count][];
        for (int[] range : SPRITES) {
            for (int id = range[0]; id <= range[1]; id++) {
                byId[id] = range;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(count);
        for (int id = 0; id < count; id++) {
            int[] s = byId[id];
            if (s == null) {
                out.writeShort(-1);
                continue;
            }
            out.writeShort(id);      // parentId: every sprite owns its image
            out.writeByte(s[2]);     // cols
            out.writeByte(s[3]);     // rows
            out.writeByte(s[6]);     // anchor
            out.writeShort(s[7]);    // offsetX
            out.writeShort(s[8]);    // offsetY
            out.writeByte(s[9]);     // loadGroup
            out.writeShort(s[10]);   // startAngle
            out.writeByte(s[11]);    // angleStep
            out.writeShort(0);       // variantMask
            out.writeByte(0);        // unused
            writeSpriteImage(id, s);
        }
        write("gt", bytes);
    }

    // one outlined box per cell
    static void writeSpriteImage(int id, int[] s) throws IOException {
        int cols = s[2];
        int rows = s[3];
        int w = s[4];
        int h = s[5];
        BufferedImage img = new BufferedImage(cols * w, rows * h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                g.setColor(new Color(s[12], true));
                g.fillRect(c * w, r * h, w, h);
                g.setColor(new Color(s[13], true));
                g.drawRect(c * w, r * h, w - 1, h - 1);
            }
        }
        g.dispose();
        writePng(String.format("%03d.png", id), img);
    }

    static void writeScreen(String name, int fill, int line) throws IOException {
        BufferedImage img = new BufferedImage(SCREEN_W, SCREEN_H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(fill));
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        g.setColor(new Color(line));
        g.drawRect(0, 0, SCREEN_W - 1, SCREEN_H - 1);
        g.drawRect(SCREEN_W / 4, SCREEN_H / 4, SCREEN_W / 2, SCREEN_H / 2);
        g.dispose();
        writePng(name, img);
    }

    static void writePng(String name, BufferedImage img) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        write(name, bytes);
    }

    // little-endian table, Latin-1 text, offsets counted from file position 2
    static void writeStrings(String name, Object[] pairs, int minCount) throws IOException {
        int count = minCount;
        for (int i = 0; i < pairs.length; i += 2) {
            count = Math.max(count, (Integer) pairs[i] + 1);
        }
        String[] texts = new String[count];
        for (int i = 0; i < pairs.length; i += 2) {
            texts[(Integer) pairs[i]] = (String) pairs[i + 1];
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[count + 1];
        int start = 2 * count + 5;
        for (int i = 0; i < count; i++) {
            offsets[i] = start + data.size();
            if (texts[i] != null) {
                data.writeBytes(texts[i].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        offsets[count] = start + data.size();
        int total = 2 + start + data.size();
        if (total > 0xFFFF) {
            throw new IOException(name + " is larger than 65535 bytes");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        le16(bytes, total);
        bytes.write(0);
        le16(bytes, count);
        for (int offset : offsets) {
            le16(bytes, offset);
        }
        data.writeTo(bytes);
        write(name, bytes);
    }

    static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write(v >> 8 & 0xFF);
    }

    // format 0, one track: tempo, a note-off after one beat, end of track
    static byte[] silentMidi() {
        int[] b = {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 15,
            0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20,
            0x60, 0x80, 0x3C, 0x00,
            0x00, 0xFF, 0x2F, 0x00
        };
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = (byte) b[i];
        }
        return r;
    }

    static void write(String name, ByteArrayOutputStream bytes) throws IOException {
        Files.write(OUT.resolve(name), bytes.toByteArray());
    }
}
