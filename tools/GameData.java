import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * Writes the game data file d (read by GameScreen.runLoader(1) on every level load);
 * MakeResources calls it.
 *
 * Blocks, in file order (all big-endian):
 *   1 animation sequences   s16 size, s16 count, sequences
 *   2 sprite types          s16 size, s16 count, 29 + 3 * offsets bytes each
 *   3 actor types           s16 size, s16 count, 22 + 2 * events bytes each
 *   4 object records        s16 size, s16 count, 13 bytes each
 *   5 scripts               s16 scriptCount, s16 size, s16 groupCount, groups
 *   6 constants, stages, upgrades   s16 size (counts the next s16), s16 0, ...
 *   7 levels                s16 size, s16 count, (s16 length, level) each
 *   8 enemy units           s16 size, s16 count, (s16 length, unit) each
 *
 * Texts: TEXTS[i] is CAMPAIGN string 400 + i (id (1 << 16) | (400 + i)).
 */
public class GameData {

    static final int LEVELS = 34;
    static final int STAGES = 34;

    // ---- texts ----

    static final int T_TITLE = 0;        // 2 titles (levels 32, 33)
    static final int T_INTRO = 2;        // 34 intro messages
    static final int T_GOAL = 36;        // 4 subtitles: kill, survive, boss, end
    static final int T_UPGRADE = 40;     // 7 upgrade names

    // titles of the mode 2 and 3 levels; the campaign levels use CAMPAIGN 303-334, the level-select labels
    static final String[] TITLES = {"Survival", "Boss Rush"};

    // first sentence of each intro message; the goal sentence is added after it
    static final String[] INTROS = {
        "Training. Move with the arrows, fire with 5.",
        "Enemy scouts on the border road.",
        "They attack the camp by the river.",
        "Hold the old mill bridge.",
        "Something moves in the fog.",
        "Guard the stone ford.",
        "The fields are burning.",
        "The hill fort calls for help.",
        "A raid in the night.",
        "The siege goes on.",
        "Clear the forest pass.",
        "Break through at the iron gate.",
        "The lake is frozen. Watch the sky.",
        "On the mountain road.",
        "Eagle Peak is under attack.",
        "A war machine leaves the deep mine.",
        "Ash Valley burns.",
        "Between the twin towers.",
        "The wall is broken.",
        "The desert outpost is alone.",
        "A sandstorm hides the enemy.",
        "Hold the oasis.",
        "Through the dry canyon.",
        "Strike at the enemy harbour.",
        "Along the sea wall.",
        "The black fleet sails.",
        "Storm on the coast.",
        "The road to the capital is open.",
        "At the outer walls.",
        "The inner keep stands.",
        "The great war machine comes.",
        "The enemy is beaten. The kingdom is safe.",
        "Survival. The waves never stop.",
        "Boss Rush. The war machines come one after another.",
    };

    static final String[] GOALS = {
        "Shoot down the attackers", "Hold out until the time is up",
        "Destroy the war machine", "Victory",
    };


    static final String[] UPGRADES = {
        "Walls", "Barracks", "Cooling", "Firepower", "Economy", "Armour", "Engines",
    };

    static final String[] TEXTS = buildTexts();

    static String[] buildTexts() {
        String[] t = new String[T_UPGRADE + UPGRADES.length];
        System.arraycopy(TITLES, 0, t, T_TITLE, TITLES.length);
        for (int i = 0; i < LEVELS; i++) {
            String goal;
            switch (levelType(i)) {
                case 0: goal = " Shoot down " + levelGoal(i) + " attackers."; break;
                case 9: goal = " Hold out for " + levelGoal(i) + " seconds."; break;
                case 12: goal = " Destroy it."; break;
                default: goal = ""; break;
            }
            t[T_INTRO + i] = INTROS[i] + goal;
        }
        System.arraycopy(GOALS, 0, t, T_GOAL, GOALS.length);
        System.arraycopy(UPGRADES, 0, t, T_UPGRADE, UPGRADES.length);
        return t;
    }

    static int text(int i) {
        return 1 << 16 | 400 + i;
    }

    // ---- levels ----

    // tileset sprites (8 x 4 tiles of 24 x 24 in gt); tile 29 is solid for Level.isSolidAt
    static final int[] TILESETS = {0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    static final int MAP_W = 10;
    static final int MAP_H = 12;

    // level types: 0 kill goal, 9 timed, 12 boss, 13 ends the campaign, 16 mode 2, 15 mode 3
    static int levelType(int i) {
        if (i == 31) return 13;
        if (i == 15 || i == 30) return 12;
        if (i == 32) return 16;
        if (i == 33) return 15;
        return i % 3 == 2 ? 9 : 0;
    }

    // kills for type 0, seconds for type 9
    static int levelGoal(int i) {
        switch (levelType(i)) {
            case 0: return 5 + i / 3;
            case 9: return 30 + i;
            default: return 1;
        }
    }

    // boss unit of type 12 levels (block 8 index), else -1
    static int levelUnit(int i) {
        if (i == 15) return 1;
        if (i == 30) return 6;
        return -1;
    }

    static int levelSubtitle(int i) {
        switch (levelType(i)) {
            case 0: case 16: return T_GOAL;
            case 9: return T_GOAL + 1;
            case 12: case 15: return T_GOAL + 2;
            default: return T_GOAL + 3;
        }
    }

    // ---- sprite types ----

    static final int ENEMY_TYPES = 15;   // types 0..14: attackers (game mode 2 uses all of them)
    static final int BOSS_PLANE = 15;    // type 15: launched by the war machines (Enemy state 4)
    static final int PLAYER = 16;        // type 16: the player's fortress (all stages)
    static final int HERO = 17;          // type 17: the hero unit of the blessing (constants[2])

    // animation sequences (block 1); the player type uses 100, 102(+1), 103(+1), 104(+1,+2), 107
    static final int[][] SEQUENCES = {
        // direction, ms per frame, frames, tile sprite
        {1, 200, 1, 6},   // 0 player idle
        {1, 100, 1, 6},   // 1 player turns left
        {1, 100, 1, 6},   // 2 player turns right
        {1, 100, 5, 6},   // 3 dash left
        {1, 100, 5, 6},   // 4 dash right
        {1, 100, 5, 6},   // 5 dash back: down
        {1, 100, 5, 6},   // 6 dash back: under
        {1, 100, 5, 6},   // 7 dash back: up again
        {1, 100, 4, 6},   // 8 dash forward
    };

    // object records (block 4): sprite, lifetime, speed, delay, damage, ms per frame, kind
    static final int R_SHOT = 0;         // 0..3 player shots by firepower level
    static final int R_ENEMY_SHOT = 4;
    static final int R_DEBRIS = 5;
    static final int R_SMOKE = 6;
    static final int R_EFFECT = 7;
    static final int R_BONUS = 8;
    static final int R_BONUS2 = 9;
    static final int R_VOLLEY = 10;
    static final int R_BOMB = 11;
    static final int R_TURRET = 12;
    static final int R_AURA = 13;
    static final int R_TETHER = 14;
    static final int R_MISSILE = 15;
    static final int R_RING = 16;
    static final int R_BLAST = 17;
    static final int[][] RECORDS = {
        {64, -2, 320, 0, 10, 100, 0},    // 0 player shot
        {64, -2, 320, 0, 13, 100, 0},    // 1 player shot, firepower 1
        {64, -2, 340, 0, 16, 100, 0},    // 2 player shot, firepower 2
        {64, -2, 360, 0, 20, 100, 0},    // 3 player shot, firepower 3
        {65, -2, 150, 300, 6, 100, 0},   // 4 enemy shot (constants[16])
        {66, -1, 0, 0, 0, 100, 0},       // 5 debris of a shot-down attacker
        {67, -1, 0, 0, 0, 100, 0},       // 6 smoke
        {68, -1, 0, 0, 0, 100, 0},       // 7 hit and explosion effects
        {121, 8000, 0, 0, 1, 200, 6},    // 8 blessing pick-up
        {121, 8000, 0, 0, 1, 200, 7},    // 9 blessing pick-up (riders)
        {69, -2, 300, 0, 20, 100, 0},    // 10 volley of slot 0
        {70, -1, 0, 0, 30, 100, 0},      // 11 bomb of slot 1
        {122, -2, 0, 0, 10, 100, 0},     // 12 turret of slot 2
        {123, -2, 0, 0, 0, 100, 0},      // 13 shield aura
        {71, -1, 0, 0, 0, 100, 0},       // 14 tether (constants[31], used by no spawn point)
        {72, 4000, 110, 0, 10, 100, 0},  // 15 homing missile (constants[17])
        {73, -2, 140, 0, 6, 100, 0},     // 16 ring shot (constants[18])
        {124, -1, 0, 0, 20, 100, 0},     // 17 special action blast
    };

    // ---- stages and upgrades ----

    // text, icon (cell of sprite 233), percent per level, max level, stage that unlocks it
    static final int[][] UPGRADE_TABLE = {
        {T_UPGRADE + 0, 0, 20, 3, 0},    // 0 walls: health +20%
        {T_UPGRADE + 1, 1, 1, 3, 1},     // 1 barracks: +1 gun row (capacity)
        {T_UPGRADE + 2, 2, 20, 3, 1},    // 2 cooling: less heat per shot
        {T_UPGRADE + 3, 3, 25, 3, 2},    // 3 firepower: next shot record (records 0..3)
        {T_UPGRADE + 4, 4, 20, 3, 2},    // 4 economy: cheaper dashes
        {T_UPGRADE + 5, 5, 15, 3, 3},    // 5 armour: less damage
        {T_UPGRADE + 6, 6, 20, 3, 4},    // 6 engines: faster
    };

    // ---- writing ----

    static void write(File resourcesDir) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        writeBlock(out, sequences());
        writeBlock(out, spriteTypes());
        writeBlock(out, actorTypes());
        writeBlock(out, records());
        writeScripts(out);
        writeBlock(out, tables());
        writeBlock(out, list(LEVELS, true));
        writeBlock(out, list(7, false));
        out.flush();
        try (FileOutputStream f = new FileOutputStream(new File(resourcesDir, "d"))) {
            file.writeTo(f);
        }
    }

    static ByteArrayOutputStream buf;
    static DataOutputStream o;

    static void begin() {
        buf = new ByteArrayOutputStream();
        o = new DataOutputStream(buf);
    }

    static byte[] end() throws IOException {
        o.flush();
        return buf.toByteArray();
    }

    static void s8(int v) throws IOException {
        o.writeByte(v);
    }

    static void s16(int v) throws IOException {
        o.writeShort(v);
    }

    static void s32(int v) throws IOException {
        o.writeInt(v);
    }

    static void m24(int v) throws IOException {
        o.writeByte(v >> 16);
        o.writeShort(v);
    }

    // s16 length of the bytes, then the bytes
    static void writeBlock(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    static byte[] sequences() throws IOException {
        begin();
        s16(SEQUENCES.length);
        for (int[] q : SEQUENCES) {
            s8(q[0]);
            s16(q[1]);
            s8(q[2]);
            s8(0);                       // options: one tile, no offsets
            s16(q[3]);
            for (int f = 0; f < q[2]; f++) {
                s8(0);                   // col
                s8(0);                   // row
            }
        }
        return end();
    }

    // one sprite type: sprite, speed, hp, damage, shots, cooldown, anims, records, gun offsets
    static void spriteType(int sprite, int speed, int hp, int damage, int fireCount, int cdMin,
            int cdMax, int anims, int anims2, int shot, int[][] guns) throws IOException {
        s16(sprite);
        s16(-1);                         // no secondary sprite
        s8(0);                           // variant 0
        s8(0);                           // kind: plain
        s8(0);
        s8(fireCount);
        s8(0);
        s16(speed);
        s16(hp);
        s16(damage);
        s16(cdMin);
        s16(cdMax);
        s8(0);
        s32(anims);
        s16(anims2);
        s16(R_SMOKE << 8 | shot & 0xFF);  // high byte: smoke record (106), low: shot record (101)
        s8(guns.length);
        for (int[] g : guns) {
            s8(g[0]);
            s8(g[1]);
            s8(g[2]);
        }
    }

    static byte[] spriteTypes() throws IOException {
        begin();
        s16(HERO + 1);
        int[][] nose = {{0, 12, 1}};
        for (int t = 0; t < ENEMY_TYPES; t++) {
            spriteType(16 + t, 70 + 4 * t, 10 + 3 * t, 15, t == 0 ? 0 : 1,
                    3000 - 80 * t, 4500 - 100 * t, -1, -1, R_ENEMY_SHOT, nose);
        }
        spriteType(31, 140, 10, 15, 1, 2000, 3000, -1, -1, R_ENEMY_SHOT, nose);
        // player: anims 100 = 0, 102 = 1 (+1), 103 = 3 (+1), 104 = 5 (+1, +2); 105 none, 107 = 8
        int[][] guns = {{0, -20, 0x1F}, {-16, -16, 0x1E}, {16, -16, 0x1C}, {-28, -8, 0x18}, {28, -8, 0x10}};
        spriteType(6, 200, 100, 50, 3, 150, 150, 5 << 24 | 3 << 16 | 1 << 8 | 0, 8 << 8 | 0xFF, R_SHOT, guns);
        spriteType(39, 200, 60, 20, 1, 600, 900, -1, -1, R_SHOT, new int[][] {{0, -12, 1}});
        return end();
    }

    static byte[] actorTypes() throws IOException {
        begin();
        s16(1);
        s16(121);                        // sprite
        s8(-1);                          // idle, alert, attack animations
        s8(-1);
        s8(-1);
        s8(-1);                          // shot record
        s8(0);                           // behaviour
        s8(0);                           // on destroy
        s8(0);                           // shots
        s8(0);                           // spread
        s16(1000);                       // delay min
        s16(2000);                       // delay max
        s8(0);                           // range
        s8(0);                           // hit count
        s16(0);                          // delay
        s16(10);                         // health
        s8(0);                           // kind
        s8(0);                           // events
        return end();
    }

    static byte[] records() throws IOException {
        begin();
        s16(RECORDS.length);
        for (int[] r : RECORDS) {
            s16(r[0]);
            s16(r[1]);
            s16(r[2]);
            s16(r[3]);
            s8(r[4]);
            s16(r[5]);
            s8(r[6]);
            s8(0);                       // variant 0
        }
        return end();
    }

    // script i is the start script of level i: title card, map, intro message, then the
    // level hands the fortress over (Level.leaveLevel -> state 12 -> Fortress arrives -> 13)
    static byte[] script(int level) throws IOException {
        begin();
        s8(10);                          // SET_STATE 2: title card fades in and out
        s8(2);
        s8(48);                          // WAIT_CUSTOM 0: end of the title card
        s8(0);
        showMap(levelType(level) == 12);
        s8(35);                          // SHOW_VCARD: intro message, waits until closed
        m24(text(T_INTRO + level));
        return end();
    }

    // scripts EXIT and EXIT + 1 (boss levels) are the exit scripts, run when the intro is skipped
    // (Level.finish): what the play needs of the start script, then the level hands the fortress over
    static final int EXIT = LEVELS;

    static byte[] exitScript(boolean boss) throws IOException {
        begin();
        showMap(boss);
        return end();
    }

    static void showMap(boolean boss) throws IOException {
        s8(2);                           // world state 3: show the map (then state 0)
        if (boss) {
            s8(16);                      // CREATE_OBJECT: the war machine enters (bit 8 = 256)
            s8(8);
            s16(180);
        }
    }

    static void writeScripts(DataOutputStream out) throws IOException {
        byte[][] codes = new byte[EXIT + 2][];
        for (int i = 0; i < LEVELS; i++) {
            codes[i] = script(i);
        }
        codes[EXIT] = exitScript(false);
        codes[EXIT + 1] = exitScript(true);
        begin();
        s16(1);                          // one group
        s8(codes.length);
        for (byte[] code : codes) {
            s16(code.length);
            o.write(code);
        }
        byte[] data = end();
        out.writeShort(codes.length);
        writeBlock(out, data);
    }

    static byte[] tables() throws IOException {
        begin();
        s16(0);                          // ignored
        s16(2500);                       // constants[0]: after a boss attack
        s16(1500);                       // constants[1]: between boss attacks
        int[] c = new int[34];
        c[2] = HERO;
        c[3] = R_BLAST;
        c[4] = R_BLAST;
        c[5] = R_BLAST;
        c[6] = R_DEBRIS;
        c[29] = R_DEBRIS;
        c[7] = R_EFFECT;
        c[8] = R_EFFECT;
        c[9] = R_EFFECT;
        c[12] = R_EFFECT;
        c[15] = R_EFFECT;
        c[21] = R_EFFECT;
        c[30] = R_EFFECT;
        c[32] = R_EFFECT;
        c[28] = R_SHOT;
        c[10] = 0;
        c[11] = 0;
        c[27] = 0;
        c[13] = R_DEBRIS;
        c[14] = R_EFFECT;
        c[16] = R_ENEMY_SHOT;
        c[17] = R_MISSILE;
        c[18] = R_RING;
        c[31] = R_TETHER;
        c[20] = R_BONUS;
        c[22] = R_BONUS2;
        c[23] = R_AURA;
        c[24] = R_VOLLEY;
        c[25] = R_BOMB;
        c[26] = R_TURRET;
        int[] order = {2, 23, 28, 3, 4, 30, 5, 6, 29, 7, 8, 9, 11, 10, 12, 32,
            13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 24, 25, 26, 27, 31};
        for (int k : order) {
            s8(c[k]);
        }
        s32(1 << R_ENEMY_SHOT | 1 << R_RING);   // constants[33]: shots the turret slot halves
        s8(STAGES);
        for (int i = 0; i < STAGES; i++) {
            int late = Math.max(0, i - 3);
            s16(5 * i + 5 * late * late); // kills in total to reach stage i: a stage-up per level at first,
                                          // then rarer, so that the shop always has an upgrade to sell
            m24(148 + i * 14 / STAGES);       // MAIN rank names 148-161
            s8(PLAYER);
            s16(50 + 2 * i);             // dash budget ceiling
        }
        s8(UPGRADE_TABLE.length);
        for (int[] u : UPGRADE_TABLE) {
            m24(text(u[0]));
            s8(u[1]);
            s8(u[2]);
            s8(u[3]);
            s8(u[4]);
        }
        return end();
    }

    // s16 count, then (s16 length, entry) for levels or units
    static byte[] list(int count, boolean levels) throws IOException {
        byte[][] entries = new byte[count][];
        for (int i = 0; i < count; i++) {
            entries[i] = levels ? level(i) : unit(i);
        }
        begin();
        s16(count);
        for (byte[] e : entries) {
            s16(e.length);
            o.write(e);
        }
        return end();
    }

    static byte[] level(int i) throws IOException {
        begin();
        s16(MAP_W);
        s16(MAP_H);
        s8(1);                           // one layer
        s8(TILESETS[i % TILESETS.length]);
        s8(0);                           // raw tiles, top row first
        for (int y = 0; y < MAP_H; y++) {
            for (int x = 0; x < MAP_W; x++) {
                int tile = (x * 7 + y * 5 + i) % 9 == 0 ? 1 + (x + y) % 3 : 0;
                if (x == 0 || x == MAP_W - 1) {
                    tile = 8 + y % 2;    // border
                }
                s8(tile);
            }
        }
        s16(0);                          // no actors
        m24(i < 32 ? 1 << 16 | 303 + i : text(T_TITLE + i - 32));
        s8(1);                           // subtitle
        s16(400 + levelSubtitle(i));
        int type = levelType(i);
        s8(type);
        s16(levelGoal(i));
        s8(0);                           // collectibles
        s8(levelUnit(i));                // enemy unit, -1 none
        s16(i);                          // start script
        s16(-1);                         // next (after a win): results menu
        s16(-1);                         // retry (after a loss): menu 16/17
        s16(-1);                         // alt
        s16(type == 12 ? EXIT + 1 : EXIT); // exit: after a skipped intro
        s8(0);                           // spawn-point chance
        s16(1000);                       // spawn-point interval
        s16(40);                         // scroll speed
        s8(20);                          // chance of a blessing pick-up
        s8(9 + i % 5);                   // music track
        if (type == 0 || type == 9) {
            int max = Math.min(1 + i / 4, 8);
            s8(2);
            s8(i % ENEMY_TYPES);
            s8(0);
            s8(max);
            s8((i * 2 + 5) % ENEMY_TYPES);
            s8(0);
            s8(Math.max(0, max - 2));
        } else {
            s8(0);
        }
        s8(0);                           // no spawn points
        return end();
    }

    // a war machine: body plus three parts (Building) that take the hits
    static byte[] unit(int u) throws IOException {
        begin();
        s8(0);
        s16(0);
        s16(32 + u);                     // body sprite
        s16(-1);                         // no overlay
        s8(-1);                          // walk, attack 1, attack 2, death animations
        s8(-1);
        s8(-1);
        s8(-1);
        s16(40 + 8 * u);                 // move speed
        s16(60);                         // range percent
        s8(2);                           // phases
        phase(100, 1, 0, u);
        phase(50, 2, 1, u);
        int[][] parts = {{-15, 0}, {15, 0}, {0, -15}};  // screen offsets of the parts
        s8(parts.length);
        for (int[] p : parts) {
            s8(raw(12 - p[0]));          // hit box, rotated by 180 degrees when drawn
            s8(raw(12 - p[1]));
            s8(raw(24));
            s8(raw(24));
            s16(80 + 20 * u);            // hit points
            s8(-1);                      // no links
            s8(-1);
            s8(-1);
            s8(raw(-p[0]));              // drawing offset, rotated by 180 degrees
            s8(raw(-p[1]));
            s16(40 + u);                 // part sprite (cols >= 2: hit frame)
            s8(0);                       // type: plain part
            s8(0);
            s8(0);                       // drawn in front
        }
        s8(2);                           // spawn points
        s8(0);
        s8(0);
        s8(R_ENEMY_SHOT);
        s8(-2);                          // fires in onHit
        s8(15);
        s8(0);
        s8(0);
        s8(R_RING);
        s8(0);
        s8(0);
        return end();
    }

    // pixel value v scaled by 75/100 when read
    static int raw(int v) {
        return v * 4 / 3;
    }

    static void phase(int hp, int shots, int n, int u) throws IOException {
        s8(hp);                          // starts at this health percent
        s8(shots);
        s16(1500 - 300 * n);             // cooldown min
        s16(2500 - 500 * n);             // cooldown max
        s8(0);
        // chances of the movement states 0..5 (percent)
        s8(40);
        s8(0);
        s8(20);
        s8(0);
        s8(u % 2 == 1 ? 20 : 0);         // state 4 launches attackers of type 15
        s8(u % 2 == 1 ? 20 : 40);
        // chances of the attacks 7, 8, 9
        s8(30);
        s8(n == 1 ? 20 : 0);
        s8(20);
        s8(1);                           // contact damage
        s8(0);                           // no mount
        s16(0);                          // no phase script
    }
}
