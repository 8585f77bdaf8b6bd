/*
 * Runs a multi-part enemy unit whose hit points are held by a list of Building followers.
 * loadUnits or the public constructor parses unit records from a length-prefixed stream. spawn
 * places the unit and links its followers, and tick runs a health-staged behaviour machine on each
 * call. Each frameData record is a stage, entered when health drops to its threshold; it sets
 * movement-state chances, attack chances, volley cooldowns, contact damage, an optional mount
 * Actor and an optional script. tick picks a movement state (stateId/subState), may interrupt it
 * with a timed attack (attackType/attackPhase), then moves and fires volleys; every timer it
 * touches loses 100 per call, so a value of 1000 lasts ten calls.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Entity {

    /**
     * Table of parsed unit templates filled by loadUnits; it always has seven slots, and slots
     * past the stream's record count stay null.
     */
    public static Enemy[] units;

    public static int currentUnit;

    /**
     * Row of the sprite table for the body, which holds 15 ints per sprite with the pixel width at
     * index 4 and the pixel height at index 5; it is -1 until readUnit sets it.
     */
    private int spriteId;

    /**
     * Second sprite, which paint draws shifted by half the depth on both axes; a negative id means
     * there is none.
     */
    private int overlaySpriteId;

    /**
     * Base movement speed; states 1, 2 and 3 run at double this value.
     */
    private int moveSpeed;

    /**
     * Percentage of bodyHeight the unit must rise above the bottom screen edge before states 0 and
     * 4 end their entry run; e.g. bodyHeight 80 with a value of 150 needs 120 pixels.
     */
    private int rangePercent;

    /**
     * Stage table with 17 ints per stage: 0 health threshold, 1 shots per volley, 2 and 3 minimum
     * and maximum volley cooldown, 5 to 10 chances of movement states 0 to 5, 11 to 13 chances of
     * attacks 7 to 9, 14 contact damage flag, 15 mount flag, 16 script id or -1.
     */
    private int[] frameData;

    /**
     * Building parts that carry the unit's hit points and play its attack animations; their summed
     * hp gives the health percentages.
     */
    private Vector followers;

    /**
     * Spawn points with 5 ints each: x and y pixel offsets (already scaled and rotated to the
     * sprite angle), object type, fire mode (-2 marks the points used by attack), and spread in
     * degrees.
     */
    private int[] spawnPoints;

    /**
     * Countdown to the next volley from attack; attacks 7 and 9 set it to Integer.MAX_VALUE so it
     * cannot run out while they play.
     */
    private int cooldown;

    /**
     * Separates the first spawn, which measures bodyHeight and queues the unit, from later calls
     * that only reposition it.
     */
    public boolean spawned;

    /**
     * Set on the first spawn and cleared on death, so the player's kill count rises only once per
     * unit.
     */
    public boolean alive;

    /**
     * Current stage in frameData; at -1 no stage has been entered yet, and tick then always treats
     * the behaviour as finished.
     */
    private int frameIndex;

    /**
     * Set when health reaches the next stage's threshold; the stage switch waits until the running
     * movement state reports that it is done.
     */
    private boolean advancePending;

    /**
     * Set and cleared together with advancePending; while it is set, onHitBy does not damage the
     * mount.
     */
    public boolean alerted;

    public int pauseTimer;

    /**
     * Movement state 0 to 6, chosen from the stage chances; -1 means none is chosen, which makes
     * tick choose again.
     */
    private int stateId;

    /**
     * Step inside the movement state: -1 runs the state's setup, and values of 100 and above are
     * the cruising steps in which attacks may start.
     */
    private int subState;

    /**
     * Countdown for the current movement step; in state 6 it instead counts the release calls
     * still needed before the state ends.
     */
    private int stateTimer;

    /**
     * True when the current stage gives at least one of attacks 7 to 9 a non-zero chance.
     */
    private boolean hasAttack;

    /**
     * Running attack, 7 to 9, or -1 for none; while an attack is set it replaces the movement
     * state in tick.
     */
    private int attackType;

    /**
     * Step inside the running attack; -1 runs the attack's setup.
     */
    private int attackPhase;

    /**
     * Countdown for the current attack step.
     */
    private int phaseTimer;

    /**
     * Countdown between attack rolls: after a roll picks an attack it is reset to
     * GameScreen.constants[0], and after a roll that picks none it is reset to constants[1].
     */
    private int attackTimer;

    /**
     * Contact-damage countdown; it is 0 while the player is out of reach, so the first touch hurts
     * at once.
     */
    private int bumpTimer;

    /**
     * Countdown of 500 between heading checks while the unit cruises in state 0.
     */
    private int turnTimer;

    /**
     * Gap between fan volleys in attack 7, reloaded from the bullet type's record.
     */
    private int shotTimer;

    /**
     * Circle sweep of state 5: targetAngle is where the sweep stops and angleProgress is the
     * current angle, while sweepSide gives the direction (1 counts up from 0, any other value
     * counts down from 360); sweepRadius is in world units, originX/originY is the centre,
     * burstCount is the number of sweeps left and sweepSpeed is the degrees added per call.
     */
    private int targetAngle;

    private int angleProgress;

    private int sweepSide;

    private int sweepStep;

    private int sweepRadius;

    private int originX;

    private int originY;

    private int burstCount;

    private int sweepSpeed;

    /**
     * Actor cloned when a stage has its mount flag; while it exists it supplies getHealthPercent
     * and is steered by state 6.
     */
    private Actor mount;

    /**
     * Set to 250 by onHitBy and counted down in state 6.
     */
    private int hitFlashTimer;

    /**
     * Counts mount releases and mount losses; state 6 is chosen again only while the count stays
     * below 2.
     */
    private int ignoreCount;

    /**
     * Countdown of 1000 between heal or speed-up pulses in state 6.
     */
    private int spawnTimer;

    /**
     * Set by the setup of state 6 and cleared on a stage change or when the choice skips state 6;
     * while it is set, the choice keeps returning to state 6.
     */
    private boolean spawnPending;

    private SpriteAnimation primaryAttack;

    private SpriteAnimation secondaryAttack;

    private SpriteAnimation deathAttack;

    /**
     * Set through onEvent 3; while it is set, the cruise timer of state 0 step 102 does not run
     * down.
     */
    private boolean locked;

    /**
     * Pixel distance from the topmost follower's top edge down to the body's screen position,
     * measured on the first spawn and used with rangePercent.
     */
    private int bodyHeight;

    /**
     * Reads a stream that holds a discarded short, a record count, and then records that each
     * start with a short byte length. Only the first seven records are parsed; later ones are
     * skipped by their length, so readUnit must consume exactly that length or every following
     * record is read from the wrong offset. Example: a count of 9 parses records 0 to 6 and skips
     * 7 and 8. Any exception is printed and swallowed, which leaves the remaining slots null.
     */
    public static void loadUnits(DataInputStream in) {
        try {
            in.readShort();
            short count = in.readShort();
            Enemy.units = new Enemy[7];
            Enemy.currentUnit = 0;

            for (int i = 0; i < count; i++) {
                int len = in.readShort();
                if (i < 7) {
                    Enemy.units[i] = new Enemy();
                    Enemy.units[i].readUnit(in, i);
                } else {
                    in.skipBytes(len);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the defaults every unit starts from: no sprite, no stage (frameIndex -1), no state or
     * attack, and neither spawned nor alive.
     */
    private Enemy() {
        this.spriteId = -1;
        this.moveSpeed = 0;
        this.frameData = null;
        this.followers = null;
        this.spawnPoints = null;
        this.cooldown = 0;
        this.spawned = false;
        this.alive = false;
        this.frameIndex = -1;
        this.advancePending = false;
        this.alerted = false;
        this.stateId = -1;
        this.subState = -1;
        this.stateTimer = 0;
        this.hasAttack = false;
        this.attackType = -1;
        this.attackPhase = -1;
        this.phaseTimer = 0;
        this.attackTimer = 0;
        this.bumpTimer = 0;
        this.turnTimer = 0;
        this.shotTimer = 0;
        this.locked = false;

    }

    /**
     * Parses only record i of the same length-prefixed container that loadUnits reads, skipping
     * the other records by their byte length; an exception is printed and leaves whatever had been
     * read by then.
     */
    public Enemy(DataInputStream in, int i) {
        this();
        try {
            in.readShort();
            short count = in.readShort();
            for (int j = 0; j < count; j++) {
                int len = in.readShort();
                if (j == i) {
                    readUnit(in, i);
                } else {
                    in.skipBytes(len);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On the first call it measures the unit, queues it for drawing, marks it visible, alive and
     * spawned, and links the followers to it; later calls only move it by dist and set its
     * heading. In both paths drawAngle is fixed at 180, whatever angle is passed in.
     */
    public final void spawn(int dist, int angle) {
        int count;
        if (this.spawned) {
            this.positionBy(dist);
            this.angle = angle;
            this.drawAngle = 180;
        } else {
            this.depth = 45;
            // Pixel sizes become world units by scaling with 1024/24; e.g. a sprite 48 pixels wide
            // gives a width of 2048.
            this.width = (GameMidlet.spriteData[this.spriteId * 15 + 4] << 10) / 24;
            this.height = (GameMidlet.spriteData[this.spriteId * 15 + 5] << 10) / 24;
            count = this.followers.size();
            this.updateScreenPos();
            // Keeps the smallest top edge found over the body and all followers. Example: screenY
            // 100 with a 40-pixel body gives 80, and a follower with drawOffsetY 30 and a 20-pixel
            // sprite gives 100 - 30 - 10 = 60, so bodyHeight becomes 100 - 60 = 40.
            int chainTop = this.screenY - (GameMidlet.spriteData[this.spriteId * 15 + 5] >> 1);
            int headY = this.screenY;
            for (int i = 0; i < count; i++) {
                Building next = (Building) this.followers.elementAt(i);
                next.updateScreenPos();
                // Each follower's top is measured from the unit's own screenY, shifted by that
                // follower's drawOffsetY.
                int nextTop = this.screenY - next.drawOffsetY - (GameMidlet.spriteData[next.spriteIndex * 15 + 5] >> 1);
                if (nextTop < chainTop) {
                    chainTop = nextTop;
                }
            }
            this.bodyHeight = headY - chainTop;
            this.positionBy(dist);
            this.angle = angle;
            this.drawAngle = 180;
            GameScreen.queueEntity(this);
            this.visible = true;
            this.teamFlag = true;
            this.spawned = true;
            this.alive = true;

            Building.linkGroups(this, this.followers);
        }
    }

    /**
     * Parses one unit record in stream order: a discarded byte and short, the body and overlay
     * sprite ids, four animation ids, speed and range, and then three counted sections (stages,
     * followers, spawn points). While reading, it asks other classes to prepare the object types
     * that the stages will spawn. An exception is printed and swallowed, which leaves the fields
     * not yet read at their defaults.
     */
    private void readUnit(DataInputStream in, int type) {
        try {
            in.readByte();
            int count = 0;
            in.readShort();
            this.spriteId = in.readShort();
            this.overlaySpriteId = in.readShort();
            byte walkId = in.readByte();
            byte attack1Id = in.readByte();
            byte attack2Id = in.readByte();
            byte deathId = in.readByte();
            // The walk animation becomes both the current and the next step; the other three are
            // used by attacks 7 and 9 and by attack().
            this.nextStep = SpriteAnimation.create(walkId);
            this.currentStep = this.nextStep;
            this.primaryAttack = SpriteAnimation.create(attack1Id);
            this.secondaryAttack = SpriteAnimation.create(attack2Id);
            this.deathAttack = SpriteAnimation.create(deathId);
            this.moveSpeed = in.readShort();
            this.rangePercent = in.readShort();
            this.speed = 0;
            // The angle used to rotate every spawn point once at load, so that offsets match the
            // sprite's drawn orientation.
            int spriteAngle = Entity.pickAngle(this.spriteId);
            byte dataLen = in.readByte();
            // A negative count byte makes the array size negative; the resulting exception ends
            // parsing through the catch.
            this.frameData = new int[dataLen * 17];

            for (int i = 0; i < dataLen; i++) {
                count = i * 17;
                // Health threshold for entering this stage, compared with getHealthPercent in
                // tick.
                this.frameData[count] = in.readByte();
                this.frameData[count + 1] = in.readByte();
                this.frameData[count + 2] = in.readShort();
                this.frameData[count + 3] = in.readShort();

                for (int i1 = 4; i1 < 16; i1++) {
                    this.frameData[count + i1] = in.readByte();
                }

                // Stored minus one, so a 0 in the stream means no script (-1).
                this.frameData[count + 16] = in.readShort() - 1;
                // Stages that use a mount, attack 8 or state 4 prepare the types those features
                // later spawn: constants[27] for the mount, constants[17] for the attack-8 shot,
                // and type 15 for the state-4 volley.
                if (this.frameData[count + 15] > 0) {
                    Actor.setupType(GameScreen.constants[27]);
                }

                if (this.frameData[count + 12] > 0) {
                    GameObject.setCellFlag(GameScreen.constants[17]);
                }

                if (this.frameData[count + 9] > 0) {
                    GameScreen.setupType(15);
                }
            }

            dataLen = in.readByte();
            this.followers = new Vector(dataLen);

            for (int i = 0; i < dataLen; i++) {
                this.followers.addElement(Building.load(in, this));
            }

            dataLen = in.readByte();
            this.spawnPoints = new int[dataLen * 5];

            for (int i = 0; i < dataLen; i++) {
                count = i * 5;
                // Offsets are scaled to 75 percent, truncating toward zero; e.g. 40 becomes 30 and
                // -3 becomes -2.
                this.spawnPoints[count] = in.readByte() * 75 / 100;
                this.spawnPoints[count + 1] = in.readByte() * 75 / 100;
                this.spawnPoints[count + 2] = in.readByte();//type
                this.spawnPoints[count + 3] = in.readByte();
                this.spawnPoints[count + 4] = in.readByte();//angle offset
                int[] rotated = GameMidlet.rotate(this.spawnPoints[count], this.spawnPoints[count + 1], spriteAngle);
                this.spawnPoints[count] = rotated[0];
                this.spawnPoints[count + 1] = rotated[1];
                GameObject.setCellFlag(this.spawnPoints[count + 2]);

            }

            GameMidlet.setRequiredFrames(this.spriteId, 1);
            if (this.overlaySpriteId >= 0) {
                GameMidlet.setRequiredFrames(this.overlaySpriteId, 1);
            }

            SpriteAnimation.markFlags(walkId, 0);
            SpriteAnimation.markFlags(attack1Id, 0);
            SpriteAnimation.markFlags(attack2Id, 0);
            SpriteAnimation.markFlags(deathId, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Moves the unit outside the behaviour machine. With flag 256 set it moves at its current
     * speed; on arrival it stops and signals 104, and on leaving the view it is parked off-map at
     * x -5120, the flag is cleared and signal 100 is sent. Without the flag it still moves while
     * speed is positive, and signal 101 goes out on every call while the unit is in view.
     */
    public final void update() {
        boolean inZone = this.isInView();
        this.updateWobble();
        if ((this.flags & 256) == 256) {
            if (this.move(Entity.speedToStep(this.speed))) {
                this.mode = 0;
                this.target = null;
                this.speed = 0;
                ScriptRunner.signal(104, this);
            }

            if (!inZone) {
                this.posX = -5120;
                // Subtraction clears the bit only because the branch has just confirmed that it is
                // set.
                this.flags -= 256;
                ScriptRunner.signal(100, this);
            }
        } else if (this.speed > 0 && this.move(Entity.speedToStep(this.speed))) {
            this.mode = 0;
            this.target = null;
            this.speed = 0;
            ScriptRunner.signal(104, this);
        }

        if (inZone) {
            ScriptRunner.signal(101, this);
        }

        this.drawEffect(20);
        this.advanceStep();
    }

    /**
     * One behaviour step, whose order matters: death check, stage-threshold check, storm pause,
     * then either an attack step or the movement state, then a stage change or a new state choice
     * when the state reports done, and finally movement and the volley timer. The storm check
     * returns before any movement or firing, so the unit freezes while it lasts, but death and
     * thresholds are still tracked.
     */
    public final void tick() {
        // non-zero: advance to the next frame or pick a new behaviour
        int stateDone = 0;
        int healthPercent = this.getHealthPercent();
        // Without a mount getHealthRatio is Integer.MIN_VALUE, so death depends on follower health
        // alone; with a mount, both the mount and the followers must be at zero.
        if (healthPercent <= 0 && this.getHealthRatio() <= 0) {
            // The kill is counted only on the first call that finds the unit dead.
            if (this.alive) {
                GameScreen.player.killCount++;
            }

            this.alive = false;
            this.drawEffect(20);
            return;
        }

        int frameCount = this.frameData.length / 17;
        // Flags a stage change when a next stage exists and health is at or below its threshold.
        // Example: with thresholds 100, 60 and 30 and frameIndex -1, stage 0 is flagged at once,
        // and stage 1 is flagged when health falls to 60.
        if (this.frameIndex + 1 < frameCount && healthPercent <= this.frameData[(this.frameIndex + 1) * 17]) {
            this.advancePending = true;
            this.alerted = true;
        }

        if (GameScreen.player.isStormOn()) {
            return;
        }

        behaviour:
        if (this.frameIndex != -1) {
            if (this.frameData[this.frameIndex * 17 + 14] > 0) {
                // Reach is the mean of the two sprite widths in world units; e.g. 48 and 24 pixels
                // give 36, which is 1536 units, and it is compared squared against the squared
                // distance.
                long reach = (GameMidlet.spriteData[this.spriteId * 15 + 4] + GameMidlet.spriteData[GameScreen.player.spriteIndex * 15 + 4] >> 1 << 10) / 24;
                long r2 = reach * reach;
                GameMidlet.vecA[0] = GameScreen.player.posX;
                GameMidlet.vecA[1] = GameScreen.player.posY;
                GameMidlet.vecB[0] = this.posX;
                GameMidlet.vecB[1] = this.posY;

                if (GameMidlet.distanceSq(GameMidlet.vecA, GameMidlet.vecB) <= r2) {
                    // Deals 10 damage on first contact, then on every fourth call while contact
                    // lasts.
                    this.bumpTimer -= 100;
                    if (this.bumpTimer <= 0) {
                        this.bumpTimer = 400;
                        GameScreen.player.takeDamage(10);
                    }
                } else {
                    this.bumpTimer = 0;
                }
            }

            if (this.hasAttack) {
                if (this.attackType == -1) {
                    this.attackTimer -= 100;
                    // Attacks start only during cruising steps (100 and above) and only after
                    // attackTimer runs out. The roll of 1 to 100 is checked against the running
                    // sum of slots 11 to 13; e.g. chances 20, 30 and 0 give attack 7 for rolls
                    // 1-20, attack 8 for 21-50 and none for 51-100.
                    if (this.subState >= 100 && this.attackTimer < 0) {
                        int atk = GameMidlet.randomInt(100) + 1;
                        int chanceSum = 0;
                        int baseIdx = this.frameIndex * 17;
                        boolean picked = false;

                        for (int slot = 11; slot <= 13; slot++) {
                            chanceSum += this.frameData[baseIdx + slot];
                            if (chanceSum >= atk) {
                                this.attackType = 7 + slot - 11;
                                picked = true;
                                break;
                            }
                        }

                        if (picked) {
                            this.attackTimer = GameScreen.constants[0];
                        } else {
                            this.attackTimer = GameScreen.constants[1];
                        }
                    }
                }

                // A picked attack runs its setup on the same call. While it runs, each branch
                // leaves the behaviour block with stateDone 0, so the movement state is paused and
                // no stage change happens.
                if (this.attackType != -1) {
                    switch (this.attackType) {
                        case 7:
                            switch (this.attackPhase) {
                                // Plays the primary animation on followers whose sprite matches
                                // its start tile and waits its duration, or 250 to 400 when there
                                // is no animation; the unit stops and the volley cooldown is held
                                // at its maximum.
                                case -1:
                                    this.attackType = 7;
                                    this.attackPhase = 0;
                                    if (this.primaryAttack != null) {
                                        this.phaseTimer = this.primaryAttack.getDuration();
                                        int startTile = this.primaryAttack.getStartTile();
                                        int followerCount = this.followers.size();

                                        for (int n = 0; n < followerCount; n++) {
                                            Building follower = (Building) this.followers.elementAt(n);
                                            if (follower.spriteIndex == startTile) {
                                                follower.setAnimation(this.primaryAttack);
                                            }
                                        }
                                    } else {
                                        this.phaseTimer = GameMidlet.randomRange(250, 400);
                                    }

                                    this.cooldown = Integer.MAX_VALUE;
                                    this.speed = 0;
                                    break;
                                case 0:
                                    this.phaseTimer -= 100;
                                    if (this.phaseTimer <= 0) {
                                        this.attackPhase = 1;
                                        this.phaseTimer = GameMidlet.randomRange(750, 1000);
                                        GameMidlet.playTrack(19);
                                    }
                                    break;
                                case 1:
                                    this.phaseTimer -= 100;
                                    if (this.phaseTimer <= 0) {
                                        this.attackType = -1;
                                        this.attackPhase = -1;
                                        this.phaseTimer = 0;
                                        // Ends the attack and restarts the volley cooldown at the
                                        // stage maximum, slot 3.
                                        this.cooldown = this.frameData[this.frameIndex * 17 + 3];
                                    } else {
                                        this.shotTimer -= 100;
                                        // shotTimer may already be 0 or below, so the first fan
                                        // can fire on the first firing call.
                                        if (this.shotTimer <= 0) {
                                            int bulletType = GameScreen.constants[16];
                                            int bulletAngle = this.drawAngle;
                                            //spawn bullets
                                            int bulletDepth = this.depth + 1;
                                            int pointCount = this.spawnPoints.length / 5;
                                            for (int i = 0; i < pointCount; i++) {
                                                int idx = i * 5;
                                                if (bulletType == this.spawnPoints[idx + 2]) {
                                                    int[] rotated = GameMidlet.rotate(this.spawnPoints[idx], this.spawnPoints[idx + 1], this.drawAngle);
                                                    int cellX = this.posX + (rotated[0] << 10) / 24;
                                                    int cellY = this.posY - (rotated[1] << 10) / 24;
                                                    // Five bullets per matching point, each in its own
                                                    // band around drawAngle: -40 to -25, -25 to -10, -10
                                                    // to 10, 10 to 25 and 25 to 40 degrees.
                                                    GameObject.spawn(cellX, cellY, bulletType, this, GameMidlet.randomRange(bulletAngle - 40, bulletAngle - 25), 1, 0, -1, bulletDepth, this, true, null);
                                                    GameObject.spawn(cellX, cellY, bulletType, this, GameMidlet.randomRange(bulletAngle - 25, bulletAngle - 10), 1, 0, -1, bulletDepth, this, true, null);
                                                    GameObject.spawn(cellX, cellY, bulletType, this, GameMidlet.randomRange(bulletAngle - 10, bulletAngle + 10), 1, 0, -1, bulletDepth, this, true, null);
                                                    GameObject.spawn(cellX, cellY, bulletType, this, GameMidlet.randomRange(bulletAngle + 10, bulletAngle + 25), 1, 0, -1, bulletDepth, this, true, null);
                                                    GameObject.spawn(cellX, cellY, bulletType, this, GameMidlet.randomRange(bulletAngle + 25, bulletAngle + 40), 1, 0, -1, bulletDepth, this, true, null);
                                                }
                                            }

                                            // Reload time read from field 3 of the bullet type's
                                            // record.
                                            this.shotTimer = GameObject.getRecordValue(bulletType, 3);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }

                            stateDone = 0;
                            break behaviour;
                        case 8:
                            switch (this.attackPhase) {
                                // Waits 1000 to 2000, plays track 21, spawns one constants[17]
                                // object at the body with drawAngle and the player as its last
                                // argument, then waits again; this attack leaves the volley
                                // cooldown untouched.
                                case -1:
                                    this.attackType = 8;
                                    this.attackPhase = 0;
                                    this.phaseTimer = GameMidlet.randomRange(1000, 2000);
                                    this.speed = 0;
                                    break;
                                case 0:
                                    this.phaseTimer -= 100;
                                    if (this.phaseTimer <= 0) {
                                        this.attackPhase = 1;
                                        GameMidlet.playTrack(21);
                                    }
                                    break;
                                case 1:
                                    GameObject.spawn(this.posX, this.posY, GameScreen.constants[17], this, this.drawAngle, 1, 0, -1, this.depth - 1, this, true, GameScreen.player);
                                    this.phaseTimer = GameMidlet.randomRange(1000, 2000);
                                    this.attackPhase = 2;
                                    break;
                                case 2:
                                    this.phaseTimer -= 100;
                                    if (this.phaseTimer <= 0) {
                                        this.attackType = -1;
                                        this.attackPhase = -1;
                                        this.phaseTimer = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            stateDone = 0;
                            break behaviour;
                        case 9:
                            switch (this.attackPhase) {
                                // Same setup as attack 7 but with the secondary animation,
                                // followed by two rings from fireAt, the second turned 5 degrees
                                // from the first.
                                case -1:
                                    this.attackType = 9;
                                    this.attackPhase = 0;
                                    if (this.secondaryAttack != null) {
                                        this.phaseTimer = this.secondaryAttack.getDuration();
                                        //set current animation
                                        int startTile = this.secondaryAttack.getStartTile();
                                        int followerCount = this.followers.size();

                                        for (int n = 0; n < followerCount; n++) {
                                            Building follower = (Building) this.followers.elementAt(n);
                                            if (follower.spriteIndex == startTile) {
                                                follower.setAnimation(this.secondaryAttack);
                                            }
                                        }
                                    } else {
                                        this.phaseTimer = GameMidlet.randomRange(750, 1000);
                                    }

                                    this.cooldown = Integer.MAX_VALUE;
                                    this.speed = 0;
                                    break;
                                case 0:
                                    this.phaseTimer -= 100;
                                    if (this.phaseTimer <= 0) {
                                        this.attackPhase = 1;
                                        this.phaseTimer = GameMidlet.randomRange(750, 1000);
                                    }
                                    break;
                                case 1:
                                    this.fireAt(GameScreen.constants[18], 0);

                                    this.phaseTimer = GameMidlet.randomRange(750, 1000);
                                    this.attackPhase = 2;
                                    break;
                                case 2:
                                    this.phaseTimer -= 100;
                                    if (this.phaseTimer <= 0) {
                                        this.fireAt(GameScreen.constants[18], 5);
                                        this.attackPhase = 3;
                                        this.phaseTimer = GameMidlet.randomRange(750, 1000);
                                    }
                                    break;
                                case 3:
                                    this.phaseTimer -= 100;
                                    if (this.phaseTimer <= 0) {
                                        this.attackType = -1;
                                        this.attackPhase = -1;
                                        this.phaseTimer = 0;
                                        this.cooldown = this.frameData[this.frameIndex * 17 + 3];
                                    }
                                    break;
                                default:
                                    break;
                            }

                            stateDone = 0;
                            break behaviour;
                        default:
                            break;
                    }
                }
            }
            //after attacks
            switch (this.stateId) {
                case 0:
                    switch (this.subState) {
                        case -1:
                            //create
                            this.stateId = 0;
                            this.subState = 0;
                            this.stateTimer = GameMidlet.randomRange(1000, 2000);
                            this.posX = -5120;
                            stateDone = 0;
                            break;
                        case 0:
                            this.stateTimer -= 100;
                            if (this.stateTimer <= 0) {
                                this.positionBy(256);
                                this.drawAngle = 180;
                                this.angle = 180;
                                this.speed = this.moveSpeed;
                                this.subState = 1;
                            }
                            stateDone = 0;
                            break;
                        case 1:
                            this.speed = this.moveSpeed;
                            // visibility is the body's screen y in pixels minus the screen height,
                            // so -visibility is how far the body sits above the bottom edge.
                            // Example: screen height 320 and screen y 200 give 120, which is
                            // exactly enough to stop with bodyHeight 80 and rangePercent 150.
                            int visibility = ((this.posY - GameScreen.cameraY) * 24 >> 10) - GameScreen.screenHeight;
                            if (-visibility >= this.bodyHeight * this.rangePercent / 100) {
                                this.subState = 102;
                                this.stateTimer = GameMidlet.randomRange(2000, 4000);
                                this.turnTimer = 500;

                                // The cruise starts with a random sideways heading of 90 or 270.
                                if (GameMidlet.randomInt(2) == 0) {
                                    this.angle = 90;
                                } else {
                                    this.angle = 270;
                                }

                            }
                            stateDone = 0;
                            break;
                        case 3:
                            this.speed = this.moveSpeed;
                            // The exit threshold is the screen bottom plus one body sprite height,
                            // converted to world units; e.g. 320 + 48 pixels gives 368 * 1024 / 24
                            // = 15701.
                            if (this.posY > GameScreen.cameraY + (GameScreen.screenHeight + GameMidlet.spriteData[this.spriteId * 15 + 5] << 10) / 24) {
                                this.stateTimer = 0;
                                this.subState = -1;
                                this.stateId = -1;
                                this.speed = 0;
                                stateDone = 1;
                            } else {
                                stateDone = 0;
                            }
                            break;
                        case 102:
                            this.speed = this.moveSpeed;
                            // While locked through onEvent 3, the cruise lasts until a stage
                            // change or the bottom threshold ends it.
                            if (!this.locked) {
                                this.stateTimer -= 100;
                            }

                            if (this.stateTimer > 0 && !this.advancePending && this.posY <= GameScreen.cameraY + (GameScreen.screenHeight + GameMidlet.spriteData[this.spriteId * 15 + 5] << 10) / 24) {
                                int xPos = this.posX >> 10;
                                this.turnTimer -= 100;
                                // Every 500, or whenever x leaves the map, it heads 90 from the
                                // left half and 270 from the right half, so the unit swings back
                                // and forth across the map centre; posX >> 10 puts x in map units.
                                if (this.turnTimer <= 0 || xPos < 0 || xPos > GameScreen.world.getMapWidth()) {
                                    if (xPos < GameScreen.world.getMapWidth() >> 1) {
                                        this.angle = 90;
                                    } else {
                                        this.angle = 270;
                                    }
                                    this.turnTimer = 500;
                                }
                            } else {
                                // Leaves with a heading within 20 degrees of 0, wrapped into the
                                // 0-360 range; e.g. -15 becomes 345.
                                int newAngle = GameMidlet.randomRange(-20, 20);
                                if (newAngle < 0) {
                                    newAngle += 360;
                                }

                                this.angle = newAngle;
                                this.subState = 3;
                            }
                            stateDone = 0;
                            break;
                        default:
                            stateDone = 1;
                    }
                    break;
                // State 1 enters like state 0 but at double speed, and runs until it is above the
                // camera and out of view.
                case 1:
                    switch (this.subState) {
                        case -1:
                            //create
                            this.stateTimer = GameMidlet.randomRange(1000, 2000);
                            this.stateId = 1;
                            this.subState = 0;
                            this.posX = -5120;
                            stateDone = 0;
                            break;
                        case 0:
                            this.stateTimer -= 100;
                            if (this.stateTimer <= 0) {
                                this.positionBy(256);
                                this.drawAngle = 180;
                                this.angle = 180;
                                this.speed = this.moveSpeed << 1;
                                this.subState = 1;
                            }
                            stateDone = 0;
                            break;
                        case 1:
                            this.speed = this.moveSpeed << 1;
                            if (this.posY < GameScreen.cameraY && !this.isInView()) {
                                this.stateTimer = 0;
                                this.subState = -1;
                                this.stateId = -1;
                                this.speed = 0;
                                stateDone = 1;
                            } else {
                                stateDone = 0;
                            }
                            break;
                        default:
                            stateDone = 1;
                    }
                    break;
                // State 2 enters through positionBy(3) and crosses diagonally at double speed:
                // heading 140-160 when it starts on the left half of the screen, 200-220 when it
                // starts on the right.
                case 2:
                    switch (this.subState) {
                        case -1:
                            //create
                            this.stateTimer = GameMidlet.randomRange(1000, 2000);
                            this.stateId = 2;
                            this.subState = 0;
                            this.posX = -5120;
                            stateDone = 0;
                            break;
                        case 0:
                            this.stateTimer -= 100;
                            if (this.stateTimer <= 0) {
                                this.positionBy(3);
                                // cameraX plus half the screen width in world units marks the
                                // screen's middle.
                                if (this.posX < GameScreen.cameraX + (GameScreen.screenWidth >> 1 << 10) / 24) {
                                    this.angle = GameMidlet.randomRange(140, 160);
                                } else {
                                    this.angle = GameMidlet.randomRange(200, 220);
                                }

                                this.drawAngle = 180;
                                this.speed = this.moveSpeed << 1;
                                this.subState = 1;
                            }
                            stateDone = 0;
                            break;
                        case 1:
                            this.speed = this.moveSpeed << 1;
                            if (this.posY < GameScreen.cameraY && !this.isInView()) {
                                this.stateTimer = 0;
                                this.subState = -1;
                                this.stateId = -1;
                                this.speed = 0;
                                stateDone = 1;
                            } else {
                                stateDone = 0;
                            }
                            break;
                        default:
                            stateDone = 1;
                    }
                    break;
                // State 3 enters through positionBy(512) with heading 0 at double speed, and ends
                // once it is below the screen bottom, with no sprite-height margin.
                case 3:
                    switch (this.subState) {
                        case -1:
                            //create
                            this.stateTimer = GameMidlet.randomRange(1000, 2000);
                            this.stateId = 3;
                            this.subState = 0;
                            this.posX = -5120;
                            stateDone = 0;
                            break;
                        case 0:
                            this.stateTimer -= 100;
                            if (this.stateTimer <= 0) {
                                this.positionBy(512);
                                this.angle = 0;
                                this.drawAngle = 180;
                                this.speed = this.moveSpeed << 1;
                                this.subState = 1;
                            }
                            stateDone = 0;
                            break;
                        case 1:
                            this.speed = this.moveSpeed << 1;
                            if (this.posY > GameScreen.cameraY + (GameScreen.screenHeight << 10) / 24) {
                                this.stateTimer = 0;
                                this.subState = -1;
                                this.stateId = -1;
                                this.speed = 0;
                                stateDone = 1;
                            } else {
                                stateDone = 0;
                            }
                            break;
                        default:
                            stateDone = 1;
                    }
                    break;
                // State 4 enters like state 0 but halts at range, fires one three-shot volley of
                // type 15, waits, and then leaves with a heading near 0 until it is below the
                // screen. Unlike states 0 to 3, its setup does not park the unit off-map.
                case 4:
                    switch (this.subState) {
                        case -1:
                            //create
                            this.stateTimer = GameMidlet.randomRange(1000, 2000);
                            this.stateId = 4;
                            this.subState = 0;
                            stateDone = 0;
                            break;
                        case 0:
                            this.stateTimer -= 100;
                            if (this.stateTimer <= 0) {
                                this.positionBy(256);
                                this.drawAngle = 180;
                                this.angle = 180;
                                this.speed = this.moveSpeed;
                                this.subState = 1;
                            }
                            stateDone = 0;
                            break;
                        case 1:
                            this.speed = this.moveSpeed;
                            int visibility = ((this.posY - GameScreen.cameraY) * 24 >> 10) - GameScreen.screenHeight;
                            if (-visibility >= this.bodyHeight * this.rangePercent / 100) {
                                this.speed = 0;
                                this.subState = 2;
                            }
                            stateDone = 0;
                            break;
                        case 2:
                            //fire
                            Sprite.spawn(4096, 15, this.drawAngle - GameMidlet.randomRange(10, 30), 0, this.depth - 1);
                            Sprite.spawn(4096, 15, this.drawAngle, 0, this.depth - 1);
                            Sprite.spawn(4096, 15, this.drawAngle + GameMidlet.randomRange(10, 30), 0, this.depth - 1);
                            this.stateTimer = GameMidlet.randomRange(1000, 2000);
                            this.subState = 103;
                            stateDone = 0;
                            break;
                        case 4:
                            //fly out
                            this.speed = this.moveSpeed;
                            if (this.posY > GameScreen.cameraY + (GameScreen.screenHeight + GameMidlet.spriteData[this.spriteId * 15 + 5] << 10) / 24) {
                                this.stateTimer = 0;
                                this.subState = -1;
                                this.stateId = -1;
                                this.speed = 0;
                                stateDone = 1;
                            } else {
                                stateDone = 0;
                            }
                            break;
                        case 103:
                            //new angle
                            this.stateTimer -= 100;
                            if (this.stateTimer <= 0) {
                                int newAngle = GameMidlet.randomRange(-20, 20);
                                if (newAngle < 0) {
                                    newAngle += 360;
                                }

                                this.angle = newAngle;
                                this.subState = 4;
                            }
                            stateDone = 0;
                            break;
                        default:
                            stateDone = 1;
                    }
                    break;
                // State 5 enters at the map's horizontal centre, halts near the middle of the
                // screen, flies 1 to 3 circular sweeps and then leaves upward.
                case 5:
                    switch (this.subState) {
                        case -1:
                            //create
                            this.stateTimer = GameMidlet.randomRange(1000, 2000);
                            this.stateId = 5;
                            this.subState = 0;
                            stateDone = 0;
                            break;
                        case 0:
                            this.stateTimer -= 100;
                            if (this.stateTimer <= 0) {
                                this.positionBy(256);
                                // Map width is in cells: shifting left by 10 gives world units,
                                // and shifting right by 1 takes the centre.
                                this.posX = GameScreen.world.getMapWidth() << 10 >> 1;
                                this.drawAngle = 180;
                                this.angle = 180;
                                this.speed = this.moveSpeed;
                                this.subState = 1;
                            }
                            stateDone = 0;
                            break;
                        case 1:
                            // Screen y minus an offset taken from two fixed sprite-table entries;
                            // the descent halts once this reaches half the screen height.
                            int yPos = ((this.posY - GameScreen.cameraY) * 24 >> 10) - (GameMidlet.spriteData[2855] + (GameMidlet.spriteData[95] >> 1));
                            this.speed = this.moveSpeed;
                            if (yPos <= GameScreen.screenHeight >> 1) {
                                this.speed = 0;
                                this.subState = 2;
                                this.burstCount = GameMidlet.randomInt(3) + 1;
                            }
                            stateDone = 0;
                            break;
                        case 2:
                            //create target angle
                            this.sweepSide = GameMidlet.randomInt(2);
                            if (this.sweepSide == 1) {
                                this.targetAngle = GameMidlet.randomRange(320, 350);
                                this.angleProgress = 0;
                            } else {
                                this.targetAngle = GameMidlet.randomRange(0, 40);
                                this.angleProgress = 360;
                            }
                            this.sweepStep = 0;
                            this.sweepRadius = GameMidlet.randomRange(1024, 2048);
                            this.originX = this.posX;
                            // The centre sits one radius away on y, so an unrotated offset of (0,
                            // radius) lands back on the point where the unit stopped.
                            this.originY = this.posY - this.sweepRadius;
                            this.subState = 103;

                            // Degrees per call fall as the radius grows, which keeps the speed
                            // along the path near constant: radius 1024 gives 1400 / 100 = 14, and
                            // radius 2048 gives 7.
                            this.sweepSpeed = 1400 / (this.sweepRadius * 100 / 1024);
                            stateDone = 0;
                            break;
                        case 4:
                            //fly out
                            this.speed = this.moveSpeed;
                            if (this.posY < GameScreen.cameraY && !this.isInView()) {
                                this.stateTimer = 0;
                                this.subState = -1;
                                this.stateId = -1;
                                this.speed = 0;
                                stateDone = 1;
                            } else {
                                stateDone = 0;
                            }
                            break;
                        case 103:
                            //turn
                            if (this.posY > GameScreen.cameraY + (GameScreen.screenHeight + GameMidlet.spriteData[this.spriteId * 15 + 5] << 10) / 24) {
                                this.stateTimer = 0;
                                this.subState = -1;
                                this.stateId = -1;
                                this.speed = 0;
                                stateDone = 1;
                            } else {
                                // A pending stage change cuts the sweep short: the unit switches
                                // to fly-out and reports done, so the stage advances on this same
                                // call.
                                if (this.advancePending) {
                                    this.subState = 4;
                                    stateDone = 1;
                                } else {
                                    if (this.sweepSide == 1) {
                                        this.angleProgress += this.sweepSpeed;
                                        if (this.angleProgress >= this.targetAngle) {
                                            // Each finished circle uses up one burst, and the next
                                            // circle starts with a fresh side, radius and centre.
                                            this.burstCount--;
                                            if (this.burstCount > 0) {
                                                this.subState = 2;
                                            } else {
                                                this.subState = 4;
                                            }
                                            stateDone = 0;
                                            break;
                                        }
                                    } else {
                                        this.angleProgress -= this.sweepSpeed;
                                        if (this.angleProgress <= this.targetAngle) {
                                            this.burstCount--;
                                            if (this.burstCount > 0) {
                                                this.subState = 2;
                                            } else {
                                                this.subState = 4;
                                            }
                                            stateDone = 0;
                                            break;
                                        }
                                    }

                                    // The position is set directly on the circle instead of being
                                    // reached by moving.
                                    int[] rotated = GameMidlet.rotate(0, this.sweepRadius, this.angleProgress);
                                    this.posX = this.originX + rotated[0];
                                    this.posY = this.originY + rotated[1];
                                    stateDone = 0;
                                }
                            }
                            break;
                        default:
                            stateDone = 1;
                    }
                    break;
                case 6:
                    switch (this.subState) {
                        case -1:
                            this.posX = -10240;
                            this.speed = 0;
                            this.stateId = 6;
                            this.subState = 0;
                            this.stateTimer = 1;
                            this.spawnTimer = 1000;
                            this.spawnPending = true;
                            int belowScreenY = GameScreen.cameraY + (GameScreen.screenHeight << 10) / 24 + 1024;
                            Entity holder = Actor.findNearestActor(belowScreenY);
                            this.mount.posX = holder.posX;
                            this.mount.posY = holder.posY;
                            this.mount.aggression = 100;
                            this.mount.angle = 180;
                            this.mount.speed = 0;
                            if (holder.posY < belowScreenY) {
                                this.mount.inPlay = false;
                                this.stateTimer++;
                                this.ignoreCount--;
                            } else {
                                this.mount.inPlay = true;
                            }

                            stateDone = 0;
                            break;
                        case 0:
                            this.spawnTimer -= 100;
                            // Every 1000: if the followers are damaged and the mount is in view,
                            // each follower heals 8 up to its maxHp; at full follower health the
                            // mount speeds up by 10 instead.
                            if (this.spawnTimer <= 0) {
                                this.spawnTimer = 1000;
                                if (this.getHealthRatio() < 100) {
                                    if (this.mount.isInView()) {
                                        int followerCount = this.followers.size();
                                        for (int i = 0; i < followerCount; i++) {
                                            Building building = (Building) this.followers.elementAt(i);
                                            building.hp += 8;
                                            if (building.hp > building.maxHp) {
                                                building.hp = building.maxHp;
                                            }
                                        }
                                    }
                                } else {
                                    this.mount.speed += 10;
                                }
                            }

                            this.hitFlashTimer -= 100;
                            // stateTimer falls only through release, so this state ends once
                            // release has been called enough times.
                            if (this.stateTimer <= 0) {
                                this.mount.inPlay = false;
                                this.mount.aggression = 0;
                                this.stateTimer = 0;
                                this.subState = -1;
                                this.stateId = -1;
                                this.speed = 0;
                                stateDone = 1;
                            } else {
                                stateDone = 0;
                            }
                            break;
                        default:
                            stateDone = 1;
                    }
                    break;
                default:
                    stateDone = 1;
            }
        } else {
            // With no stage yet, the block reports done so that the stage switch below can enter
            // stage 0.
            stateDone = 1;
        }

        // Once a state is done, a pending stage change takes priority over choosing a new state.
        if (stateDone != 0) {
            if (this.advancePending) {
                ++this.frameIndex;
                int baseIdx = this.frameIndex * 17;
                // A stage script starts only outside game mode 3, and it switches the screen to
                // state 14.
                int scriptId = this.frameData[baseIdx + 16];
                if (scriptId >= 0 && GameScreen.gameMode != 3) {
                    ScriptRunner.start(scriptId, false);
                    GameScreen.setState(14);
                }

                this.hasAttack = false;

                // Any non-zero chance in slots 11 to 13 enables attack rolls, and the first roll
                // waits constants[1].
                for (int slot = 11; slot <= 13; slot++) {
                    if (this.frameData[baseIdx + slot] > 0) {
                        this.hasAttack = true;
                        this.attackTimer = GameScreen.constants[1];
                        break;
                    }
                }

                // The mount flag creates the mount only once, cloned from the first world sprite
                // as type constants[27] and parked off-map out of play; a stage without the flag
                // deactivates and drops an existing mount.
                if (this.frameData[baseIdx + 15] > 0) {
                    if (this.mount == null) {
                        this.mount = Actor.spawnClone(GameScreen.constants[27], (Actor) GameScreen.world.sprites.elementAt(0));
                        this.mount.posX = -5120;
                        this.mount.isEffect = false;
                        this.mount.inPlay = false;
                        this.mount.visible = true;
                        this.mount.aggression = 0;
                        this.mount.updateSize();
                    }
                } else if (this.mount != null) {
                    this.mount.active = false;
                    this.mount = null;
                }

                // Clearing these lets the next threshold check set them again for the following
                // stage; speed is zeroed so the unit stands still until a state step sets it.
                this.advancePending = false;
                this.alerted = false;
                this.spawnPending = false;
                this.speed = 0;
            } else {
                // The unit's wobble is cleared before a new state is chosen.
                this.wobbleX = 0;
                this.wobbleY = 0;
                choose:
                {
                    if (this.mount != null) {
                        int healthRatio = this.getHealthRatio();
                        // With a mount, state 6 is chosen when either of two cases holds: a
                        // previous state-6 round left spawnPending set and fewer than two releases
                        // or losses have been counted, or the followers' health is gone. In both
                        // cases the mount must still be active and the followers below full
                        // health.
                        if ((this.spawnPending && this.ignoreCount < 2 || healthRatio <= 0) && this.mount.active && healthRatio < 100) {
                            this.stateId = 6;
                            break choose;
                        }

                        // Otherwise the mount counters are cleared, so a later round starts fresh.
                        this.spawnPending = false;
                        this.ignoreCount = 0;
                    }
                    //choose random state
                    int atk = GameMidlet.randomInt(100) + 1;
                    int chanceSum = 0;
                    int baseIdx = this.frameIndex * 17;

                    for (int slot = 5; slot <= 10; slot++) {
                        chanceSum += this.frameData[baseIdx + slot];
                        if (chanceSum >= atk) {
                            this.stateId = slot - 5;
                            break;
                        }
                    }
                }
            }
        }

        // Unlike in update, arrival here leaves speed to the state steps.
        if (this.move(Entity.speedToStep(this.speed))) {
            this.mode = 0;
            this.target = null;
            ScriptRunner.signal(104, this);
        }

        // Volleys fire only while the unit is in view; after each one, the cooldown is drawn again
        // between the stage's slots 2 and 3.
        if (this.isInView()) {
            this.cooldown -= 100;
            if (this.cooldown <= 0) {
                this.attack();
                int idx = this.frameIndex * 17;
                this.cooldown = GameMidlet.randomRange(this.frameData[idx + 2], this.frameData[idx + 3]);
            }
        }

        this.advanceStep();
    }

    /**
     * Draws the overlay sprite shifted by half the depth on both axes, then a three-line tether
     * for each living follower tied to a tether point, then either the current animation step or
     * the body sprite for the angle nearest drawAngle.
     */
    public final void paint(Graphics gg) {
        this.updateScreenPos();
        if (this.overlaySpriteId >= 0) {
            GameMidlet.drawSprite(gg, this.screenX + (this.depth >> 1), this.screenY + (this.depth >> 1), this.overlaySpriteId, 0, GameScreen.findClosestAngleIndex(this.drawAngle, this.overlaySpriteId) << 4);
        }

        // The clip is reset to the full screen before the tether lines are drawn.
        gg.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int i = 0;
        for (int pointIdx = 0; pointIdx < this.spawnPoints.length; pointIdx += 5) {

            // Each spawn point of type constants[31] pairs with the next follower in list order,
            // and the point after it gives the line's far end; the extra 5 added below skips that
            // end point.
            if (this.spawnPoints[pointIdx + 2] == GameScreen.constants[31]) {
                Building b = (Building) this.followers.elementAt(i++);
                if (b.hp > 0) {
                    int[] result = GameMidlet.rotate(this.spawnPoints[pointIdx], this.spawnPoints[pointIdx + 1], this.drawAngle);
                    // Follower wobble is in world units and is converted to pixels by * 24 >> 10.
                    int wallX = result[0] + (b.wobbleX * 24 >> 10);
                    int wallY = result[1] + (b.wobbleY * 24 >> 10);
                    result = GameMidlet.rotate(this.spawnPoints[pointIdx + 5], this.spawnPoints[pointIdx + 5 + 1], this.drawAngle);
                    int endX = result[0];
                    int endY = result[1];
                    // One line in palette colour 32 is flanked by two lines in colour 33, one
                    // pixel to either side.
                    gg.setColor(GameScreen.palette[32]);
                    gg.drawLine(this.screenX + wallX, this.screenY + wallY, this.screenX + endX, this.screenY + endY);
                    gg.setColor(GameScreen.palette[33]);
                    gg.drawLine(this.screenX + wallX + 1, this.screenY + wallY, this.screenX + endX + 1, this.screenY + endY);
                    gg.drawLine(this.screenX + wallX - 1, this.screenY + wallY, this.screenX + endX - 1, this.screenY + endY);
                }
                pointIdx += 5;
            }
        }

        // When an animation step is present, it replaces the static body sprite.
        if (this.currentStep != null) {
            this.currentStep.draw(gg, this.screenX, this.screenY);
            return;
        }

        int angleIdx = GameScreen.findClosestAngleIndex(this.drawAngle, this.spriteId);
        GameMidlet.drawSprite(gg, this.screenX, this.screenY, this.spriteId, 0, angleIdx << 4);
    }

    public final void onHide() {
        this.addFlags(1);
    }

    /**
     * Sets values from events: id 1 sets speed, id 2 sets teamFlag when value is 1, and id 3 sets
     * locked when value is 1; other ids are ignored.
     */
    public final void onEvent(int eventId, int value) {
        switch (eventId) {
            case 1:
                this.speed = value;
                break;
            case 2:
                this.teamFlag = value == 1;
                break;
            case 3:
                this.locked = value == 1;
        }

    }

    /**
     * With a mount, the mount's own percentage is used; otherwise it is current over maximum
     * follower hp, raised to 1 while any hp remains so that a nearly destroyed unit is not treated
     * as dead. Example: 1 of 150 hp computes 0 and is reported as 1.
     */
    public final int getHealthPercent() {
        int currentHp;
        if (this.mount != null) {
            return this.mount.getHealthPercent();
        } else {
            currentHp = this.sumHp(false);
            int result = currentHp * 100 / this.sumHp(true);
            if (result == 0 && currentHp > 0) {
                result = 1;
            }

            return result;
        }
    }

    /**
     * Gives the follower health percentage, but only when a mount exists; without one it returns
     * Integer.MIN_VALUE, so every "<= 0" and "< 100" test on the result passes.
     */
    public final int getHealthRatio() {
        int currentHp;
        int percent;
        if (this.mount != null) {
            currentHp = this.sumHp(false);
            percent = currentHp * 100 / this.sumHp(true);
            if (percent == 0 && currentHp > 0) {
                percent = 1;
            }

            return percent;
        } else {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Counts one release, takes the mount out of play and brings state 6 one step closer to
     * ending; it requires a mount to exist.
     */
    public final void release() {
        ++this.ignoreCount;
        this.mount.inPlay = false;
        --this.stateTimer;
    }

    /**
     * Damages the mount unless a stage change is pending; a mount brought to zero sets ignoreCount
     * to 2, which stops state 6 from being chosen again. It then scatters three constants[7]
     * effects inside the hitter's bounds with random delays up to 750, 500 and 250, and plays
     * track 23. It requires a mount to exist.
     */
    public final void onHitBy(Entity by) {
        if (!this.alerted) {
            this.mount.health -= by.contactDamage;
            if (this.mount.health <= 0) {
                this.ignoreCount = 2;
                this.mount.isEffect = false;
            }
        }

        this.hitFlashTimer = 250;
        int left = by.posX - by.width;
        int right = by.posX + by.width;
        int top = by.posY - by.height;
        int bottom = by.posY + by.height;

        for (int n = 2; n >= 0; n--) {
            GameObject.spawn(GameMidlet.randomRange(left, right), GameMidlet.randomRange(top, bottom), GameScreen.constants[7], null, 180, 1, GameMidlet.randomInt(250 + n * 250), -1, this.mount.depth + 1, null, false, null);
        }

        GameMidlet.playTrack(23);
    }

    public final boolean hasMount() {
        return this.mount != null;
    }

    /**
     * Deactivates the unit and then each follower in turn.
     */
    public final void deactivate() {
        this.active = false;
        int count = this.followers.size();
        for (int i = 0; i < count; i++) {
            Building b = (Building) this.followers.elementAt(i);

            b.deactivate();
        }
    }

    /**
     * Fires a volley: every spawn point with mode -2 fires the stage's shot count, staggered so
     * the volley spans half of the minimum cooldown. Example: a minimum cooldown of 1200 with 3
     * shots gives delays 0, 200 and 400.
     */
    public final void attack() {
        int fi = this.frameIndex;
        // Before the first stage is entered, stage 0's values are used.
        if (fi < 0) {
            fi = 0;
        }

        int idx = fi * 17;
        int shotCount = this.frameData[idx + 1];
        int shotDelay = this.frameData[idx + 2] / (shotCount << 1);
        boolean fired = false;

        for (int i = 0; i < this.spawnPoints.length; i += 5) {
            if (this.spawnPoints[i + 3] == -2) {
                int x = this.spawnPoints[i];
                int y = this.spawnPoints[i + 1];
                int spawnType = this.spawnPoints[i + 2];
                int[] result = GameMidlet.rotate(x, y, this.drawAngle);
                int spawnX = this.posX + (result[0] << 10) / 24;
                int spawnY = this.posY - (result[1] << 10) / 24;
                //check speed
                int life = GameObject.getRecordValue(spawnType, 1);
                // A positive life value (field 1) smaller than the unit's speed is replaced by 1.5
                // times the speed; e.g. speed 40 and life 30 give 60.
                if (this.speed > life && life > 0) {
                    life = this.speed + (this.speed >> 1);
                }

                // One random offset within the point's spread is shared by every shot from that
                // point, so its shots follow a single line.
                int angleOffset = GameMidlet.randomRange(-this.spawnPoints[i + 4], this.spawnPoints[i + 4]);

                for (int shotI = 0; shotI < shotCount; ++shotI) {
                    GameObject.spawn(spawnX, spawnY, spawnType, this, this.drawAngle + angleOffset, 1, shotI * shotDelay, life, this.depth - 1, this, true, null);
                }

                fired = true;
            }
        }

        // After any shot, followers of type 2 play the fourth animation read by readUnit.
        if (fired && this.deathAttack != null) {
            int fc = this.followers.size();
            for (int i = 0; i < fc; i++) {
                Building b = (Building) this.followers.elementAt(i);
                if (b.type == 2) {
                    b.setAnimation(this.deathAttack);
                }
            }
        }

    }

    /**
     * Fires a ring from every spawn point of the given type, one shot every 25 degrees from
     * spawnStartAngle up to below 360, which gives 15 shots for a start of 0 or 5.
     */
    private void fireAt(int spawnType, int spawnStartAngle) {
        int depth = this.depth + 1;
        int count = this.spawnPoints.length / 5;
        int idx;

        for (int point = 0; point < count; point++) {
            idx = point * 5;
            if (spawnType == this.spawnPoints[idx + 2]) {
                int[] result = GameMidlet.rotate(this.spawnPoints[idx], this.spawnPoints[idx + 1], this.drawAngle);
                int spawnX = this.posX + (result[0] << 10) / 24;
                int spawnY = this.posY - (result[1] << 10) / 24;

                for (int i = spawnStartAngle; i < 360; i += 25) {
                    GameObject.spawn(spawnX, spawnY, spawnType, this, i, 1, 0, -1, depth, this, true, null);
                }
            }
        }
    }

    /**
     * Sums the maxHp of all followers when the argument is true, and their current hp otherwise.
     */
    private int sumHp(boolean maxHp) {
        int num = this.followers.size();
        int sum = 0;

        for (int n = 0; n < num; n++) {
            if (maxHp) {
                sum += ((Building) this.followers.elementAt(n)).maxHp;
            } else {
                sum += ((Building) this.followers.elementAt(n)).hp;
            }
        }

        return sum;
    }

    /**
     * Returns the unit to its unspawned state so that the next spawn measures and queues it again,
     * and respawns each follower; the mount reference is dropped without being deactivated.
     */
    public final void resetState() {
        this.spawned = false;
        this.active = true;
        this.speed = 0;
        // With frameIndex at -1, the next tick's threshold check starts again from stage 0.
        this.frameIndex = -1;
        this.flags = 0;
        this.stateTimer = 0;
        this.subState = -1;
        this.stateId = -1;
        this.attackType = -1;
        this.attackPhase = -1;
        this.phaseTimer = 0;
        this.mount = null;
        int followerCount = this.followers.size();
        for (int i = 0; i < followerCount; i++) {
            ((Building) this.followers.elementAt(i)).respawn();
        }
    }
}
