/*
 * Runs the player's fortress. Stage and upgrade tables are read from a stream first, and spawn
 * then builds or resets an instance from them, so it must run after loadStages and loadUpgrades.
 * Each frame, update or tick runs an idle-or-maneuver state machine, fires bursts limited by a
 * pressure meter, and counts down the timed abilities and the event of the selected slot; most
 * timers drop by 100 per call. The input methods set control flags and move the body. Positions
 * are in world units, where one screen pixel is 1024/24 units. Minions ordered by slot are kept in
 * a queue, and one more can be held apart.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Extends Entity, whose position, speed, flags, animation steps and collision hooks the methods
 * below read and write.
 */
public final class Fortress extends Entity {
    /**
     * One row per stage, filled by loadStages. Column 0 is the distance at which advance moves to
     * the stage, 1 is a 24-bit value, 2 is the type id used for attribute lookups, and 3 is the
     * budget goal.
     */
    public static int[][] stageTable = null;
    /**
     * One row per upgrade. Column 0 is the text id shown by offerUpgrade, 2 is the percent or
     * amount added per level, 3 is the maximum level, and 4 is the stage level at which isUnlocked
     * reports it available.
     */
    public static int[][] upgradeTable = null;
    private int typeId;
    private int health;
    private int bonusCount;
    /**
     * Up to four HUD marker positions. Each packs a screen x in the low 16 bits and y in the high
     * 16 bits, and pointCount says how many are valid.
     */
    private int[] pointPositions;
    private int pointCount;
    public boolean notifyEvents;
    private int variant;
    /**
     * -1 while idle; 0 to 3 while one of the four maneuvers runs. subState tracks the phase inside
     * the maneuver.
     */
    private int state;
    private int subState;
    /**
     * Remaining time of the current maneuver phase. It starts at the animation's duration and
     * drops by 100 per call.
     */
    private int progress;
    private int attackTimer;
    private int fireTimer;
    private int cooldown;
    /**
     * Set by requestAction and cleared at the end of every tick, so a request only counts in the
     * tick it precedes.
     */
    private boolean actionPending;
    /**
     * Bit set of allowed controls, tested by hasFlag; -1 enables every bit.
     */
    private int controlFlags;
    /**
     * Firing heat from 0 to 1000. Each burst adds to it and decayPressure drains it.
     */
    private int pressure = 0;
    private int pressureLimit;
    /**
     * Points spent to start maneuvers. It refills toward the stage goal while idle.
     */
    private int budget;
    private int budgetTimer;
    /**
     * Set when pressure reaches its limit during firing. It blocks tryFire and bursts until
     * pressure has drained to 0.
     */
    private boolean overloaded;
    public int killCount = 0;
    public int stunTimer = 0;
    public boolean arrived;
    private int rounds;
    private int frame;
    private int effectId;
    private int effectFrame;
    /**
     * Minions kept sorted by ascending slot; see enqueue.
     */
    private Vector queue;
    private Minion heldUnit;
    private int rallyTimer;
    private int spawnCounter;
    private int bonusTimer;
    private int bonusStacks;
    private int shieldTimer;
    private int auraId;
    private int auraFrame;
    private int auraFrameTimer;
    private int stormTimer;
    private int stormPhaseTimer;
    private int shockRadius;
    private int alertTimer;
    private boolean stormActive;
    private boolean locked;
    /**
     * Bit n set means slot n, from 0 to 5, has been unlocked.
     */
    public int slotMask;
    /**
     * Rotation offset added on each slot change and eased back to 0 by updateEvent.
     */
    private int spin;
    /**
     * Selected slot, or -1 until the first unlockSlot. It decides which timed event updateEvent
     * runs.
     */
    public int slot;
    private int eventTimer;
    private boolean eventActive;
    private int pulseCount;
    private int burstTimer;
    private GameObject[] turrets;
    private int[] turretAngles;
    private int warmupTimer;
    public int level;
    public int mapIndex;
    private int capacity;
    public boolean levelUp;
    public int distance;
    public int gold;
    public int checkpoint;
    public int[] upgradeLevels;

    /**
     * Reads a count byte, then for each stage: a short, a byte and a short forming a 24-bit value,
     * a byte, and a short, in that order. A count byte above 127 reads as negative and the array
     * allocation fails.
     */
    public static void loadStages(DataInputStream stream) throws IOException {
        byte count;
        stageTable = new int[count = stream.readByte()][4];
        for (int i = 0; i < count; i++) {
            stageTable[i][0] = stream.readShort();
            byte high = stream.readByte();
            // Masking low with 65535 drops its sign while the shift keeps the high byte's sign.
            // For example, high 1 with low -1 gives 65536 + 65535 = 131071, and high -1 with low
            // -1 gives -1.
            short low = stream.readShort();
            // 24-bit value: high byte above a 16-bit low word
            stageTable[i][1] = low & 65535 | (high << 16) & (-65536);
            stageTable[i][2] = stream.readByte();
            stageTable[i][3] = stream.readShort();
        }
    }

    /**
     * Reads a count, then for each upgrade a 24-bit value built from a byte and a short, followed
     * by four single bytes. Per-level values, maxima and unlock levels are therefore limited to
     * -128..127.
     */
    public static void loadUpgrades(DataInputStream stream) throws IOException {
        byte count;
        upgradeTable = new int[count = stream.readByte()][5];
        for (int i = 0; i < count; i++) {
            byte high = stream.readByte();
            short low = stream.readShort();
            upgradeTable[i][0] = low & 65535 | (high << 16) & (-65536);
            upgradeTable[i][1] = stream.readByte();
            upgradeTable[i][2] = stream.readByte();
            upgradeTable[i][3] = stream.readByte();
            upgradeTable[i][4] = stream.readByte();
        }
    }

    /**
     * One frame of the fortress: state machine, firing, recall, collisions, damage trail,
     * animation and timers. It has none of tick's death check, level-type firing gate, action
     * cooldown, budget refill or pressure decay between bursts.
     */
    public final void update() {
        // Stun counts down only while flag bit 512 is clear, so that flag freezes it.
        if (this.stunTimer > 0 && (this.flags & 512) == 0) {
            this.stunTimer--;
        }
        boolean infiniteMode = false;
        int levelType;
        // Level types 8 and 10 force the damage trail below, whatever the health.
        if ((levelType = GameScreen.world.getLevelType()) == 8 || levelType == 10) {
            infiniteMode = true;
        }
        // Idle state -1 falls to the default branch and runs free movement. The start branches of
        // the four maneuver updates run only when those methods are called directly, since this
        // switch reaches them only once state is already 0 to 3.
        switch (this.state) {
            case 0:
                updateStateA();
                break;
            case 1:
                updateStateB();
                break;
            case 2:
                updateStateC();
                break;
            case 3:
                updateStateD();
                break;
            default:
                updateMovement();
                break;
        }
        // attackTimer gates spawnBurst and drops by 100 per frame like the other timers.
        if (this.attackTimer > 0) {
            this.attackTimer -= 100;
        }
        // While fireTimer is positive the fortress keeps trying to fire. Otherwise sound 15 is
        // stopped when its status reads 0.
        if (this.fireTimer > 0) {
            spawnBurst();
        } else if (GameMidlet.getStatus(15) == 0) {
            GameMidlet.stopSound(15);
        }
        // A fortress flagged 256 that has left the view is parked far left at -5120, loses the
        // flag and stops. Signal 100 then tells the script it has gone.
        if (!isInView() && (this.flags & 256) == 256) {
            this.posX = -5120;
            this.flags -= 256;
            this.speed = 0;
            ScriptRunner.signal(100, this);
        }
        if (this.visible) {
            checkCollisions(true);
        }
        // Below half health (for example at 49%), a trail object from attribute 106 spawns each
        // frame one depth behind the body, aimed at 160 to 200 degrees.
        if (infiniteMode || getHealthPercent() < 50) {
            int trailRecord = Sprite.readAttribute(this.typeId, 106);
            int trailAngle = GameMidlet.randomRange(160, 200);
            GameObject.spawn(this.posX, this.posY, trailRecord, null, trailAngle, 1, 0, 90, this.depth - 1, this, false, null);
        }
        // When the current animation reports it has finished, playback returns to nextStep, the
        // idle animation set in spawn. Maneuver animations thus fall back on their own.
        if (this.currentStep != null && this.currentStep.advance()) {
            this.currentStep = this.nextStep;
        }
        updateTimers();
        updateEvent();
    }

    /**
     * Per-frame step that differs from update in four ways: it ends the game when health runs out
     * in screen state 13, it skips firing in level types 8 and 10, it runs the special action
     * cooldown, and it refills the budget.
     */
    public final void tick() {
        // In screen state 13, health at or below 0 hides the fortress, stops firing, ends the
        // timed abilities and sends the game to the result screen with false.
        if (GameScreen.state == 13 && this.health <= 0) {
            this.visible = false;
            this.fireTimer = 0;
            resetTimers();
            GameScreen.goToResult(false);
        }
        if (this.stunTimer > 0 && (this.flags & 512) == 0) {
            this.stunTimer--;
        }
        switch (this.state) {
            case 0:
                updateStateA();
                break;
            case 1:
                updateStateB();
                break;
            case 2:
                updateStateC();
                break;
            case 3:
                updateStateD();
                break;
            default:
                updateMovement();
                break;
        }
        int levelType = GameScreen.world.getLevelType();
        boolean allowCombat = true;
        boolean infiniteMode = false;
        if (levelType == 8 || levelType == 10) {
            allowCombat = false;
            infiniteMode = true;
        }
        if (allowCombat) {
            if (this.attackTimer > 0) {
                this.attackTimer -= 100;
            }
            if (this.fireTimer > 0) {
                spawnBurst();
            } else {
                if (GameMidlet.getStatus(15) == 0) {
                    GameMidlet.stopSound(15);
                }
                // Pressure drains only on frames without an active fire timer, so steady firing
                // builds it toward the overload limit.
                decayPressure();
            }
        }
        // The action cooldown drops 100 per tick, or 175 in slot 4, where the slot event shows as
        // active while cooldown remains. For example, 1500 clears after 15 ticks normally and
        // after 9 in slot 4.
        int decay = 100;
        if (this.slot == 4) {
            decay = 100 + 75;
            if (this.cooldown > 0) {
                this.eventActive = true;
            } else {
                this.eventActive = false;
            }
        }
        this.cooldown -= decay;
        // A pending request fires only once cooldown has run out. The effect record comes from the
        // level type; type 5 and any unlisted type share constants[3].
        if (this.actionPending && this.cooldown <= 0) {
            int effectRecord;
            switch (GameScreen.world.getLevelType()) {
                case 5:
                    effectRecord = GameScreen.constants[3];
                    break;
                case 6:
                    effectRecord = GameScreen.constants[4];
                    break;
                case 7:
                    effectRecord = GameScreen.constants[5];
                    break;
                default:
                    effectRecord = GameScreen.constants[3];
                    break;
            }
            if (this.notifyEvents) {
                ScriptRunner.signal(205, null);
            }
            GameObject.spawn(this.posX, this.posY, effectRecord, null, 180, 1, 0, -1, 10, this, false, null);
            GameMidlet.playTrack(25);
            // Restarting at 1500, the divisor used in getCooldownPercent, makes the meter read 0%
            // right after use.
            this.cooldown = 1500;
        }
        // Cleared every tick, so requestAction has to be repeated each tick for the action to
        // trigger as soon as the cooldown ends.
        this.actionPending = false;
        if (this.visible) {
            checkCollisions(false);
        }
        if (infiniteMode || getHealthPercent() < 50) {
            int trailRecord = Sprite.readAttribute(this.typeId, 106);
            int trailAngle = GameMidlet.randomRange(160, 200);
            GameObject.spawn(this.posX, this.posY, trailRecord, null, trailAngle, 1, 0, 90, this.depth - 1, this, false, null);
        }
        // While idle and below the stage goal, the budget gains 1 point per 500 timer units (every
        // fifth tick) and never refills past the goal.
        if (this.state == -1 && this.budget < this.getLevelGoal()) {
            this.budgetTimer -= 100;
            if (this.budgetTimer <= 0) {
                this.budgetTimer = 500;
                this.budget++;
            }
        }
        updateTimers();
        updateEvent();
        // Unlike update, tick advances the animation after the timers and event have run.
        if (this.currentStep != null && this.currentStep.advance()) {
            this.currentStep = this.nextStep;
        }
    }

    /**
     * Handles touching another entity. It takes contact damage unless shielded, adds a damage
     * marker as health falls, stuns and vibrates on hostile contact, and forwards the overlap back
     * to game objects so both sides react. Always returns true.
     */
    protected final boolean checkOverlap(Entity other) {
        if (this.shieldTimer <= 0) {
            this.health -= computeDamage(other.contactDamage, other);
        }
        // Each 10% of health lost below 90% calls for one more marker. At 55%, need is (90 - 55) /
        // 10 = 3, so with 2 markers shown one more is added; above 90%, need is negative and none
        // are added.
        int total = this.bonusCount + this.pointCount;
        int need;
        if ((need = (90 - this.getHealthPercent()) / 10) > total) {
            // While both kinds have room the type is a coin flip; when one kind is full the other
            // is used. Bonus markers are capped by sprite data index 3062 and point markers by the
            // four packed positions.
            if (this.bonusCount < GameMidlet.spriteData[3062] && this.pointCount < 4) {
                if (GameMidlet.randomInt(2) == 0) {
                    this.incrementBonus();
                } else {
                    this.addPoint();
                }
            } else if (this.bonusCount < GameMidlet.spriteData[3062]) {
                this.incrementBonus();
            } else if (this.pointCount < 4) {
                this.addPoint();
            }
        }
        // Reads as Enemy, or Sprite with positive contact damage. Either one stuns for 10 frames,
        // plays sound 22 and, with option 1 on, vibrates for 1000 ms.
        if (other instanceof Enemy || other instanceof Sprite && other.contactDamage > 0) {
            this.stunTimer = 10;
            GameMidlet.playTrack(22);
            if (GameMidlet.isOptionOn(1)) {
                Display.getDisplay(GameScreen.midlet).vibrate(1000);
            }
        }
        if (other instanceof GameObject) {
            other.checkOverlap(this);
        }
        return true;
    }

    /**
     * Applies damage with no source, so the slot 2 reduction in computeDamage, which needs a
     * GameObject source, does not apply.
     */
    public final void takeDamage(int amount) {
        this.health -= computeDamage(amount, null);
    }

    /**
     * Forwards the contact to game objects and raises script signal 102 for this fortress. Always
     * returns true.
     */
    protected final boolean checkContact(Entity other) {
        if (other instanceof GameObject) {
            other.checkContact(this);
        }
        ScriptRunner.signal(102, this);
        return true;
    }

    /**
     * Draws, in this order: the effect sprite offset by half the depth, the storm rings, the body
     * animation or static sprite, the shield aura, and the dive overlay. Later draws cover earlier
     * ones.
     */
    public final void paint(Graphics graphics) {
        updateScreenPos();
        if (this.effectId >= 0) {
            // effectFrame -1 means the frame comes from drawAngle: the closest angle index,
            // shifted left 4, forms the frame argument.
            if (this.effectFrame == -1) {
                GameMidlet.drawSprite(graphics, this.screenX + (this.depth >> 1), this.screenY + (this.depth >> 1), this.effectId, 0, GameScreen.findClosestAngleIndex(this.drawAngle, this.effectId) << 4);
            } else {
                GameMidlet.drawSprite(graphics, this.screenX + (this.depth >> 1), this.screenY + (this.depth >> 1), this.effectId, 0, this.effectFrame);
            }
        }
        // The shock rings are drawn while their radius is still smaller than the larger screen
        // side; updateTimers grows the radius each tick during the storm.
        if (this.stormActive) {
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            int color = 14540287;
            graphics.setColor(color);
            if (this.shockRadius < Math.max(GameScreen.screenWidth, GameScreen.screenHeight)) {
                int radius = this.shockRadius;
                // Three rings, each drawn at x offsets +1, 0 and -1 to thicken it sideways. The
                // color is lowered and the radius reduced by 1 per ring.
                for (int ring = 0; ring < 3; ring++) {
                    graphics.setColor(color);
                    graphics.drawArc((this.screenX + 1) - radius, this.screenY - radius, radius << 1, radius << 1, 0, 360);
                    graphics.drawArc(this.screenX - radius, this.screenY - radius, radius << 1, radius << 1, 0, 360);
                    graphics.drawArc((this.screenX - 1) - radius, this.screenY - radius, radius << 1, radius << 1, 0, 360);
                    color -= 2236928;
                    radius--;
                }
            }
        }
        if (this.currentStep != null) {
            this.currentStep.draw(graphics, this.screenX, this.screenY);
        } else {
            GameMidlet.drawSprite(graphics, this.screenX, this.screenY, this.spriteIndex, this.variant, 0);
        }
        if (this.shieldTimer > 0) {
            int auraSprite = GameObject.getRecordValue(this.auraId, 2);
            GameMidlet.drawSprite(graphics, this.screenX, this.screenY, auraSprite, 0, this.auraFrame);
        }
        // During the dive, extra sprite 117 advances one frame every 20 game frames, wraps at the
        // frame count from sprite data, and sits half the body height above the body.
        if (this.state == 3) {
            if (GameScreen.frameCount % 20 == 0) {
                this.frame++;
            }
            if (this.frame >= GameMidlet.spriteData[1756]) {
                this.frame = 0;
            }
            GameMidlet.drawSprite(graphics, this.screenX, this.screenY - (GameMidlet.spriteData[(this.spriteIndex * 15) + 5] >> 1), 117, 0, this.frame);
        }
    }

    /**
     * Returns a bare instance. Unlike spawn, it sets up no tables, upgrade array or position.
     */
    public static Fortress create() {
        return new Fortress();
    }

    /**
     * When output is null, builds a fresh fortress with an upgrade array sized to upgradeTable,
     * the start map and no slot. Otherwise it resets the given one, keeping its level, upgrades,
     * slots, distance, gold and checkpoint. Either way it then loads stats for the current stage's
     * type and marks the frames and records it will need.
     */
    public static Fortress spawn(Fortress output) {
        if (output == null) {
            output = new Fortress();
            output.upgradeLevels = new int[upgradeTable.length];
            output.mapIndex = GameMidlet.startMapIndex;
            output.slot = -1;
        }
        Fortress fortress = output;
        // The type id comes from the row of the current level, so level must be within stageTable.
        output.typeId = stageTable[fortress.level][2];
        fortress.stunTimer = 0;
        fortress.spriteIndex = Sprite.readAttribute(fortress.typeId, 0);
        fortress.effectId = Sprite.readAttribute(fortress.typeId, 19);
        fortress.effectFrame = -1;
        fortress.variant = Sprite.readAttribute(fortress.typeId, 18);
        // Starts at the horizontal screen center in world units, one body height above the
        // camera's y. A 240 pixel wide screen gives (120 << 10) / 24 = 5120 units right of the
        // camera.
        fortress.posX = ((GameScreen.screenWidth >> 1) << 10) / 24 + GameScreen.cameraX;
        fortress.posY = GameScreen.cameraY - fortress.height;
        fortress.depth = 50;
        fortress.speed = 0;
        // maxHealth already includes the health upgrade, so a reused fortress starts at its
        // upgraded full health.
        fortress.health = fortress.maxHealth();
        fortress.contactDamage = Sprite.readAttribute(fortress.typeId, 17);
        fortress.angle = 0;
        fortress.drawAngle = 0;
        fortress.nextStep = SpriteAnimation.createWithMode(Sprite.readAttribute(fortress.typeId, 100), fortress.variant);
        fortress.currentStep = fortress.nextStep;
        fortress.overloaded = false;
        fortress.controlFlags = 0;
        fortress.state = -1;
        fortress.subState = -1;
        fortress.progress = 0;
        fortress.cooldown = 0;
        fortress.attackTimer = 0;
        fortress.fireTimer = 0;
        fortress.actionPending = false;
        fortress.teamFlag = false;
        fortress.visible = true;
        fortress.notifyEvents = false;
        fortress.queue = new Vector(4);
        fortress.heldUnit = null;
        fortress.arrived = false;
        // capacity caches getCapacity and decides which emitters fire in spawnBurst. resetUpgrades
        // and the capacity upgrade refresh it.
        fortress.capacity = fortress.getCapacity();
        fortress.killCount = 0;
        fortress.mode = 0;
        fortress.target = null;
        fortress.flags = 0;
        // The budget starts full at the stage goal and refills back toward it only while idle.
        fortress.budget = fortress.getLevelGoal();
        fortress.budgetTimer = 500;
        fortress.pressure = 0;
        // 1000 matches the cap applied in spawnBurst and the divisor in getFatiguePercent.
        fortress.pressureLimit = 1000;
        // On its first call resetEvent also allocates the turret arrays that the slot 2 event
        // writes into.
        fortress.resetTimers();
        fortress.resetEvent();
        fortress.resetPoints();
        GameScreen.setupType(fortress.typeId);
        GameMidlet.setRequiredFrames(91, 1);
        GameMidlet.setRequiredFrames(121, 1);
        int shotRecord;
        // Flags the current shot record and the upgradeTable[3][3] records after it, since
        // getShotRecord adds the upgrade 3 level to a base record.
        GameObject.setCellFlag(shotRecord = fortress.getShotRecord());
        int count = upgradeTable[3][3];
        for (int step = 1; step <= count; step++) {
            GameObject.setCellFlag(shotRecord + step);
        }
        GameMidlet.setRequiredFrames(116, 1);
        GameMidlet.setRequiredFrames(76, 1);
        GameMidlet.setRequiredFrames(117, 1);
        // These three records are the objects spawned by the slot events in updateEvent: the slot
        // 0 shots, the slot 1 rain and the slot 2 turrets.
        GameObject.setCellFlag(GameScreen.constants[26]);
        GameObject.setCellFlag(GameScreen.constants[24]);
        GameObject.setCellFlag(GameScreen.constants[25]);
        return output;
    }

    /**
     * Recomputes width and height by converting the sprite's pixel size to world units and puts
     * the body one height above the camera again. Game modes 2 and 3 grant the maximum of upgrade
     * 2, and mode 3 also unlocks all six slots, selecting slot 0 if none was selected.
     */
    public final void refresh() {
        this.width = (GameMidlet.spriteData[(this.spriteIndex * 15) + 4] << 10) / 24;
        this.height = (GameMidlet.spriteData[(this.spriteIndex * 15) + 5] << 10) / 24;
        this.posY = GameScreen.cameraY - this.height;
        if (GameScreen.gameMode == 2) {
            int limit = upgradeTable[2][3];
            this.upgradeLevels[2] = limit;
        }
        if (GameScreen.gameMode == 3) {
            int limit = upgradeTable[2][3];
            this.upgradeLevels[2] = limit;
            unlockSlot(0);
            unlockSlot(1);
            unlockSlot(2);
            unlockSlot(3);
            unlockSlot(4);
            unlockSlot(5);
        }
    }

    private Fortress() {
    }

    /**
     * Sets the movement mode used by updateMovement. A stopped fortress given a mode above 0 picks
     * up its base speed from attribute 5, and mode 2 also clears both facing angles.
     */
    public final void setPhase(int mode) {
        this.mode = mode;
        if (this.speed == 0 && this.mode > 0) {
            this.speed = Sprite.readAttribute(this.typeId, 5);
        }
        if (this.mode == 2) {
            this.angle = 0;
            this.drawAngle = 0;
        }
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Script hook. Event 0 sets health to a percent of maximum (50 of a 200 maximum gives 100), 1
     * sets speed, 4 sets every control flag, and 8 sets the budget to a percent of the stage goal.
     * Other events are ignored.
     */
    public final void onEvent(int event, int value) {
        switch (event) {
            case 0:
                this.health = (maxHealth() * value) / 100;
                return;
            case 1:
                this.speed = value;
                return;
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            default:
                return;
            case 4:
                this.controlFlags = -1;
                return;
            case 8:
                this.budget = (getLevelGoal() * value) / 100;
                return;
        }
    }

    /**
     * Raises one upgrade level if it is below its table maximum and reports whether it did.
     * Derived values such as capacity or health are not refreshed here, so callers handle that as
     * offerUpgrade does.
     */
    public final boolean tryUpgrade(int index) {
        int max = upgradeTable[index][3];
        if (this.upgradeLevels[index] < max) {
            this.upgradeLevels[index]++;
            return true;
        }
        return false;
    }

    /**
     * Sets every upgrade to its table maximum and recomputes the cached capacity.
     */
    public final void resetUpgrades() {
        for (int index = 0; index < this.upgradeLevels.length; index++) {
            int max = upgradeTable[index][3];
            this.upgradeLevels[index] = max;
        }
        this.capacity = getCapacity();
    }

    /**
     * Counts how many of upgrades 5, 3, 0 and 1 are below their maximum and draws a random number
     * below that count; the number selects a case by position. The chosen upgrade's name plus its
     * new level is shown as a choice banner for 2500 and as layout text.
     */
    public final void offerUpgrade() {
        int options = 0;
        int max5 = upgradeTable[5][3];
        if (this.upgradeLevels[5] < max5) {
            options++;
        }
        int max3 = upgradeTable[3][3];
        if (this.upgradeLevels[3] < max3) {
            options++;
        }
        int max0 = upgradeTable[0][3];
        if (this.upgradeLevels[0] < max0) {
            options++;
        }
        int max1 = upgradeTable[1][3];
        if (this.upgradeLevels[1] < max1) {
            options++;
        }
        if (options > 0) {
            switch (GameMidlet.randomInt(options)) {
                case 0:
                    tryUpgrade(5);
                    String text = new StringBuffer(String.valueOf(GameMidlet.getText(upgradeTable[5][0]))).append(" x ").append(this.upgradeLevels[5] + 1).toString();
                    GameScreen.choices = GameMidlet.wrapText(text, GameScreen.fonts[3], GameScreen.screenWidth - 30, null);
                    GameScreen.showChoices(-1, 0, 2500);
                    GameMidlet.setLayoutText(text, 6, GameScreen.screenWidth - 30, -1, 3, 164);
                    return;
                case 1:
                    tryUpgrade(3);
                    String text2 = new StringBuffer(String.valueOf(GameMidlet.getText(upgradeTable[3][0]))).append(" x ").append(this.upgradeLevels[3] + 1).toString();
                    GameScreen.choices = GameMidlet.wrapText(text2, GameScreen.fonts[3], GameScreen.screenWidth - 30, null);
                    GameScreen.showChoices(-1, 0, 2500);
                    GameMidlet.setLayoutText(text2, 6, GameScreen.screenWidth - 30, -1, 3, 164);
                    return;
                case 2:
                    // Health grows by the same amount as the maximum, keeping damage already
                    // taken. A maximum rising from 100 to 110 with 60 health gives 70.
                    int maxBefore = maxHealth();
                    tryUpgrade(0);
                    this.health += maxHealth() - maxBefore;
                    String text3 = new StringBuffer(String.valueOf(GameMidlet.getText(upgradeTable[0][0]))).append(" x ").append(this.upgradeLevels[0] + 1).toString();
                    GameScreen.choices = GameMidlet.wrapText(text3, GameScreen.fonts[3], GameScreen.screenWidth - 30, null);
                    GameScreen.showChoices(-1, 0, 2500);
                    GameMidlet.setLayoutText(text3, 6, GameScreen.screenWidth - 30, -1, 3, 164);
                    return;
                case 3:
                    tryUpgrade(1);
                    // Capacity is cached, so it must be recomputed after this upgrade for
                    // spawnBurst to see it.
                    this.capacity = getCapacity();
                    String text4 = new StringBuffer(String.valueOf(GameMidlet.getText(upgradeTable[1][0]))).append(" x ").append(this.upgradeLevels[1] + 1).toString();
                    GameScreen.choices = GameMidlet.wrapText(text4, GameScreen.fonts[3], GameScreen.screenWidth - 30, null);
                    GameScreen.showChoices(-1, 0, 2500);
                    GameMidlet.setLayoutText(text4, 6, GameScreen.screenWidth - 30, -1, 3, 164);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Adds the kills of the run to the total distance and moves up through stages whose column 0
     * threshold has been reached. Game mode 1 climbs at most one stage and sets levelUp; other
     * modes climb as far as the distance allows. For example, thresholds 0, 50 and 120 with
     * distance 130 go from stage 0 to stage 2 in one call.
     */
    public final void advance() {
        this.distance += this.killCount;
        this.levelUp = false;
        if (GameScreen.gameMode == 1) {
            if (this.level + 1 < stageTable.length && stageTable[this.level + 1][0] <= this.distance) {
                this.levelUp = true;
                this.level++;
            }
        } else {
            while (this.level + 1 < stageTable.length && stageTable[this.level + 1][0] <= this.distance) {
                this.level++;
            }
        }
        GameScreen.updateHighScores();
    }

    /**
     * Any flag added also sets bit 1, which the four move methods need while idle.
     */
    public final void addFlag(int flag) {
        this.controlFlags |= 1;
        this.controlFlags |= flag;
    }

    public final void clearFlags() {
        this.controlFlags = 0;
    }

    public final void resetFireTimer() {
        this.fireTimer = 0;
    }

    /**
     * Needs flag 256, pressure under the limit and no overload. The fire timer then takes
     * attribute 3 and counts down by one per shot cycle in spawnBurst.
     */
    public final void tryFire() {
        if (hasFlag(256) && this.pressure < this.pressureLimit && !this.overloaded) {
            this.fireTimer = Sprite.readAttribute(this.typeId, 3);
        }
    }

    /**
     * Registers only with flag 32, and tick consumes the request within the same tick.
     */
    public final void requestAction() {
        if (hasFlag(32)) {
            this.actionPending = true;
        }
    }

    /**
     * Moves left by the upgraded step. During the left dash (state 0) the step gets 100 extra.
     * While idle with flag 1, it also switches to animation attribute 102 and signals 200 when
     * notifying. In any other state it does nothing.
     */
    public final void moveLeft() {
        int step = Sprite.readAttribute(this.typeId, 5);
        if (this.state == 0) {
            step += 100;
        } else if (hasFlag(1) && this.state == -1) {
            this.currentStep = SpriteAnimation.createWithMode(Sprite.readAttribute(this.typeId, 102), this.variant);
            if (this.notifyEvents) {
                ScriptRunner.signal(200, null);
            }
        } else {
            return;
        }
        int delta = scaledStep(step);
        // Right of screen center, the body moves toward the center but never past it, snapping
        // back if the step overshoots. The camera does not scroll left here.
        if ((((this.posX - GameScreen.cameraX) * 24) >> 10) > GameScreen.screenWidth >> 1) {
            this.posX -= delta;
            int screenOffset = ((this.posX - GameScreen.cameraX) * 24) >> 10;
            if (screenOffset < GameScreen.screenWidth >> 1) {
                this.posX += (((GameScreen.screenWidth >> 1) - screenOffset) << 10) / 24;
                return;
            }
            return;
        }
        // At or left of center, the body moves freely down to a left margin of half the width from
        // sprite data index 94, converted to world units.
        this.posX -= delta;
        if (this.posX < ((GameMidlet.spriteData[94] >> 1) << 10) / 24) {
            this.posX = ((GameMidlet.spriteData[94] >> 1) << 10) / 24;
        }
    }

    /**
     * Mirrors moveLeft, using dash state 1 and animation attribute 102 plus 1. Once the body is at
     * or right of screen center, the camera scrolls along with it.
     */
    public final void moveRight() {
        int step = Sprite.readAttribute(this.typeId, 5);
        if (this.state == 1) {
            step += 100;
        } else if (hasFlag(1) && this.state == -1) {
            this.currentStep = SpriteAnimation.createWithMode(Sprite.readAttribute(this.typeId, 102) + 1, this.variant);
            if (this.notifyEvents) {
                ScriptRunner.signal(200, null);
            }
        } else {
            return;
        }
        int delta = scaledStep(step);
        if ((((this.posX - GameScreen.cameraX) * 24) >> 10) < GameScreen.screenWidth >> 1) {
            this.posX += delta;
            int screenOffset = ((this.posX - GameScreen.cameraX) * 24) >> 10;
            if (screenOffset > GameScreen.screenWidth >> 1) {
                this.posX -= ((screenOffset - (GameScreen.screenWidth >> 1)) << 10) / 24;
                return;
            }
            return;
        }
        // Camera and body move together so the body keeps its screen position. Both are then
        // clamped to the last camera position and a right margin of half the width from index 94.
        GameScreen.cameraX += delta;
        this.posX += delta;
        int maxCamX = GameScreen.getMaxCameraX();
        int maxPos = (((GameScreen.screenWidth - (GameMidlet.spriteData[94] >> 1)) << 10) / 24) + maxCamX;
        if (this.posX > maxPos) {
            this.posX = maxPos;
        }
        if (GameScreen.cameraX > maxCamX) {
            GameScreen.cameraX = maxCamX;
        }
    }

    /**
     * Works only while idle with flag 1. Moves down until the body's bottom, plus a sixteenth of
     * its height, reaches the screen bottom, and snaps there once at or past it.
     */
    public final void moveDown() {
        if (!hasFlag(1) || this.state != -1) {
            return;
        }
        int limitY = GameScreen.cameraY + ((GameScreen.screenHeight << 10) / 24) - this.height - (this.height >> 4);
        if (this.posY < limitY) {
            this.posY += scaledStep(Sprite.readAttribute(this.typeId, 5));
        } else {
            this.posY = limitY;
        }
        if (this.notifyEvents) {
            ScriptRunner.signal(200, null);
        }
    }

    /**
     * Measures from the body's screen y to the screen bottom. The body may rise only while that
     * distance is below the screen height minus a band from sprite data indices 2855 and 95, so it
     * stays below that band.
     */
    public final void moveUp() {
        if (!hasFlag(1) || this.state != -1) {
            return;
        }
        int limitY = GameScreen.screenHeight - (((this.posY - GameScreen.cameraY) * 24) >> 10);
        if (limitY < GameScreen.screenHeight - (GameMidlet.spriteData[2855] + (GameMidlet.spriteData[95] >> 1))) {
            this.posY -= scaledStep(Sprite.readAttribute(this.typeId, 5));
        }
        if (this.notifyEvents) {
            ScriptRunner.signal(200, null);
        }
    }

    /**
     * Left dash. From idle, with flag 2 and enough budget, it pays getCost(0), starts animation
     * attribute 103 and sets progress to that animation's duration. Each later call moves left
     * with the dash bonus and counts progress down by 100. When progress runs out it restores the
     * default effect and signals 201.
     */
    public final void updateStateA() {
        if (this.state != -1 && this.state != 0) {
            return;
        }
        switch (this.subState) {
            case -1:
                if (!hasFlag(2)) {
                    return;
                }
                int cost = getCost(0);
                // With too little budget the fortress stays idle and nothing is charged.
                if (cost > this.budget) {
                    this.state = -1;
                    this.subState = -1;
                    return;
                }
                this.budget -= cost;
                this.currentStep = SpriteAnimation.createWithMode(Sprite.readAttribute(this.typeId, 103), this.variant);
                this.state = 0;
                this.subState = 0;
                this.progress = this.currentStep.getDuration();
                GameMidlet.playTrack(28);
                return;
            case 0:
                // Progress as a percent of duration picks the frame of effect 91: above 70 frame
                // 2, 11 to 50 frame 0, and otherwise (51 to 70, or 10 and below) frame 1. For
                // example, progress 600 of 1000 gives 60 and frame 1.
                int percent = (this.progress * 100) / this.currentStep.getDuration();
                if (percent > 70) {
                    this.effectId = 91;
                    this.effectFrame = 2;
                } else if (percent <= 50 && percent > 10) {
                    this.effectId = 91;
                    this.effectFrame = 0;
                } else {
                    this.effectId = 91;
                    this.effectFrame = 1;
                }
                moveLeft();
                this.progress -= 100;
                if (this.progress <= 0) {
                    this.state = -1;
                    this.subState = -1;
                    this.effectId = Sprite.readAttribute(this.typeId, 19);
                    this.effectFrame = -1;
                    if (this.notifyEvents) {
                        ScriptRunner.signal(201, null);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Right dash, mirroring updateStateA with flag 4, getCost(1), animation attribute 103 plus 1,
     * frames 0 and 2 swapped, and signal 202 at the end. It moves before computing the frame.
     */
    public final void updateStateB() {
        if (this.state != -1 && this.state != 1) {
            return;
        }
        switch (this.subState) {
            case -1:
                if (!hasFlag(4)) {
                    return;
                }
                int cost = getCost(1);
                if (cost > this.budget) {
                    this.state = -1;
                    this.subState = -1;
                    return;
                }
                this.budget -= cost;
                this.currentStep = SpriteAnimation.createWithMode(Sprite.readAttribute(this.typeId, 103) + 1, this.variant);
                this.state = 1;
                this.subState = 0;
                this.progress = this.currentStep.getDuration();
                GameMidlet.playTrack(28);
                return;
            case 0:
                moveRight();
                int percent = (this.progress * 100) / this.currentStep.getDuration();
                if (percent > 70) {
                    this.effectId = 91;
                    this.effectFrame = 0;
                } else if (percent <= 50 && percent > 10) {
                    this.effectId = 91;
                    this.effectFrame = 2;
                } else {
                    this.effectId = 91;
                    this.effectFrame = 1;
                }
                this.progress -= 100;
                if (this.progress <= 0) {
                    this.state = -1;
                    this.subState = -1;
                    this.effectId = Sprite.readAttribute(this.typeId, 19);
                    this.effectFrame = -1;
                    if (this.notifyEvents) {
                        ScriptRunner.signal(202, null);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Three-phase jump costing getCost(2), started by flag 8. The fortress hides, stops firing and
     * tells queued minions to hide. Phase 0 sinks then rises, phase 1 climbs with the camera, and
     * phase 2 settles, each lasting its own animation. At the end it shows again, puts queued
     * minions in state 3 and signals 203.
     */
    public final void updateStateC() {
        if (this.state != -1 && this.state != 2) {
            return;
        }
        switch (this.subState) {
            case -1:
                if (!hasFlag(8)) {
                    return;
                }
                int cost = getCost(2);
                if (cost > this.budget) {
                    this.state = -1;
                    this.subState = -1;
                    return;
                }
                this.visible = false;
                this.budget -= cost;
                this.currentStep = SpriteAnimation.createWithMode(Sprite.readAttribute(this.typeId, 104), this.variant);
                this.state = 2;
                this.subState = 0;
                this.progress = this.currentStep.getDuration();
                this.fireTimer = 0;
                notifyUnits(true);
                GameMidlet.playTrack(29);
                return;
            case 0:
                this.fireTimer = 0;
                int percent = (this.progress * 100) / this.currentStep.getDuration();
                // Effect 121 shows strictly between 30% and 80%. Below 30% the default effect
                // shows with frame 64. At exactly 30%, or 80% and above, the previous effect
                // stays.
                if (percent < 80 && percent > 30) {
                    this.effectId = 121;
                    this.effectFrame = 0;
                } else if (percent < 30) {
                    this.effectId = Sprite.readAttribute(this.typeId, 19);
                    this.effectFrame = 64;
                }
                int shift = Sprite.readAttribute(this.typeId, 5);
                // At 70% and above, the body sinks by the step less 100. At 30% and below, it
                // rises by the full step. In between it holds.
                if (percent >= 70) {
                    shift -= 100;
                    this.posY += scaledStep(shift);
                } else if (percent <= 30) {
                    this.posY -= scaledStep(shift);
                }
                this.progress -= 100;
                if (this.progress <= 0) {
                    this.currentStep = SpriteAnimation.createWithMode(Sprite.readAttribute(this.typeId, 104) + 1, this.variant);
                    this.subState = 1;
                    this.progress = this.currentStep.getDuration();
                    // The camera follows the fortress only during phase 1 and is released when
                    // phase 2 starts.
                    GameScreen.setCameraTarget(this, false);
                    return;
                }
                return;
            case 1:
                this.fireTimer = 0;
                int shift3 = Sprite.readAttribute(this.typeId, 5) * 2;
                // Camera and body rise by the same doubled step, so the body holds its place on
                // screen while the view climbs.
                GameScreen.cameraY -= scaledStep(shift3);
                this.posY -= scaledStep(shift3);
                this.progress -= 100;
                if (this.progress <= 0) {
                    this.currentStep = SpriteAnimation.createWithMode(Sprite.readAttribute(this.typeId, 104) + 2, this.variant);
                    this.subState = 2;
                    this.progress = this.currentStep.getDuration();
                    GameScreen.setCameraTarget(null, false);
                    return;
                }
                return;
            case 2:
                this.fireTimer = 0;
                int percent2 = (this.progress * 100) / this.currentStep.getDuration();
                // From 40% down, the facing is reset and the default effect returns with
                // angle-picked frames.
                if (percent2 < 90 && percent2 > 40) {
                    this.effectId = 121;
                    this.effectFrame = 0;
                } else if (percent2 <= 40) {
                    this.drawAngle = 0;
                    this.effectId = Sprite.readAttribute(this.typeId, 19);
                    this.effectFrame = -1;
                }
                int shift4 = Sprite.readAttribute(this.typeId, 5);
                if (percent2 >= 70) {
                    this.posY -= scaledStep(shift4);
                } else if (percent2 <= 30) {
                    this.posY += scaledStep(shift4 - 100);
                }
                this.progress -= 100;
                if (this.progress <= 0) {
                    this.visible = true;
                    this.progress = 0;
                    this.state = -1;
                    this.subState = -1;
                    int queueSize = this.queue.size();
                    for (int index = 0; index < queueSize; index++) {
                        ((Minion) this.queue.elementAt(index)).setState(3, 0);
                    }
                    if (this.notifyEvents) {
                        ScriptRunner.signal(203, null);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Dive costing getCost(3), started by flag 16. It raises the world's scroll target by 40, sets
     * a fixed speed from the base step plus 300, and plays animation attribute 107 twice, moving
     * posY by that speed each tick. At the end it stops, lowers the scroll target by the same 40
     * and signals 204. computeDamage returns 0 throughout.
     */
    public final void updateStateD() {
        if (this.state != -1 && this.state != 3) {
            return;
        }
        switch (this.subState) {
            case -1:
                if (!hasFlag(16)) {
                    return;
                }
                int cost = getCost(3);
                if (cost > this.budget) {
                    this.state = -1;
                    this.subState = -1;
                    return;
                }
                this.budget -= cost;
                this.currentStep = SpriteAnimation.createWithMode(Sprite.readAttribute(this.typeId, 107), this.variant);
                this.state = 3;
                this.subState = 0;
                this.progress = this.currentStep.getDuration();
                this.rounds = 2;
                int scrollTarget = GameScreen.world.getScrollTarget();
                GameScreen.world.setScrollTarget(scrollTarget + 40);
                this.speed = scaledStep(Sprite.readAttribute(this.typeId, 5) + 300);
                GameMidlet.playTrack(27);
                return;
            case 0:
                int percent = (this.progress * 100) / this.currentStep.getDuration();
                if (percent > 70) {
                    this.effectId = 91;
                    this.effectFrame = 0;
                } else if (percent <= 50 && percent > 10) {
                    this.effectId = 91;
                    this.effectFrame = 2;
                } else {
                    this.effectId = 91;
                    this.effectFrame = 1;
                }
                this.progress -= 100;
                // speed was already scaled when the dive started, so it is added here without
                // scaledStep.
                this.posY += this.speed;
                if (this.progress <= 0) {
                    this.rounds--;
                    if (this.rounds == 0) {
                        this.state = -1;
                        this.subState = -1;
                        this.effectId = Sprite.readAttribute(this.typeId, 19);
                        this.effectFrame = -1;
                        this.speed = 0;
                        int scrollTarget2 = GameScreen.world.getScrollTarget();
                        GameScreen.world.setScrollTarget(scrollTarget2 - 40);
                        if (this.notifyEvents) {
                            ScriptRunner.signal(204, null);
                            return;
                        }
                        return;
                    }
                    this.currentStep = SpriteAnimation.createWithMode(Sprite.readAttribute(this.typeId, 107), this.variant);
                    this.progress = this.currentStep.getDuration();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * One shot cycle, run while fireTimer is positive, and only once attackTimer has run out.
     * Below the pressure limit it fires the emitters allowed by the stack count and adds pressure.
     * At the limit it stops firing, drains pressure and sets the overload.
     */
    private void spawnBurst() {
        if (this.attackTimer <= 0) {
            int type = this.typeId;
            int shotRecord = getShotRecord();
            // Stacks are the upgrade-based capacity plus the temporary bonus stacks from
            // performAction.
            int totalStacks = this.capacity + this.bonusStacks;
            if (this.pressure < this.pressureLimit) {
                if (!this.overloaded) {
                    if (this.notifyEvents) {
                        ScriptRunner.signal(208, null);
                    }
                    int count = Sprite.getTableValue(type, 0, 5);
                    for (int index = 0; index < count; index++) {
                        // Emitter i fires when the stack count equals the emitter count, or when
                        // bit (stacks - 1) of its mask is set. With 2 stacks, only emitters whose
                        // mask has bit 1 fire.
                        if (totalStacks == count || ((Sprite.getTableValue(type, index, 2) >> (totalStacks - 1)) & 1) == 1) {
                            int sx = this.posX + ((Sprite.getTableValue(type, index, 0) << 10) / 24);
                            int sy = this.posY - ((Sprite.getTableValue(type, index, 1) << 10) / 24);
                            // Spread narrows as stacks grow: 1 stack aims within 4 degrees either
                            // side, and 5 or more fire straight along the angle.
                            int spread = Math.max(0, 5 - totalStacks);
                            GameObject.spawn(sx, sy, shotRecord, this, GameMidlet.randomRange(this.angle - spread, this.angle + spread), 1, 0, -1, this.depth - 1, this, false, null);
                        }
                    }
                    // Each burst adds 15 heat less the upgrade 2 percent. Level 2 at 20% gives 15
                    // - (40 * 15 / 100) = 9.
                    this.pressure += 15 - (((this.upgradeLevels[2] * upgradeTable[2][2]) * 15) / 100);
                    if (this.pressure > 1000) {
                        this.pressure = 1000;
                    }
                    // spawnCounter feeds the rally ring and pulseCount feeds the slot 0 event.
                    // While rally is active, the 15th counted burst fires 36 shots in a ring, one
                    // every 10 degrees, and resets the counter.
                    this.spawnCounter++;
                    this.pulseCount++;
                    if (this.spawnCounter == 15) {
                        if (this.rallyTimer > 0) {
                            int rallySprite = GameScreen.constants[28];
                            this.spawnCounter = 0;
                            for (int rallyAngle = 0; rallyAngle < 360; rallyAngle += 10) {
                                GameObject.spawn(this.posX, this.posY, rallySprite, this, rallyAngle, 1, 0, -1, this.depth - 1, this, false, null);
                            }
                        }
                    }
                    if (GameMidlet.getStatus(15) != 0) {
                        GameMidlet.playTrack(15);
                    }
                }
            } else {
                // Overload: firing stops and the overload flag holds until decayPressure empties
                // the meter.
                this.fireTimer = 0;
                decayPressure();
                this.overloaded = true;
                if (GameMidlet.getStatus(15) == 0) {
                    GameMidlet.stopSound(15);
                }
            }
            // After the overload branch this takes fireTimer from 0 to -1, which isFiring reads as
            // not firing.
            this.fireTimer--;
            this.attackTimer = GameMidlet.randomRange(Sprite.readAttribute(this.typeId, 6), Sprite.readAttribute(this.typeId, 6));
        }
    }

    /**
     * True only if every bit of flag is set in controlFlags.
     */
    private boolean hasFlag(int flag) {
        if ((this.controlFlags & flag) == flag) {
            return true;
        }
        return false;
    }

    /**
     * Inserts before the first minion with a larger slot, keeping the queue sorted by slot; a
     * minion whose slot equals existing ones goes after them. Slots 0, 2, 3 plus a new 1 give 0,
     * 1, 2, 3.
     */
    public final void enqueue(Minion minion) {
        int incomingSlot = minion.getSlot();
        int size = this.queue.size();
        for (int index = 0; index < size; index++) {
            if (((Minion) this.queue.elementAt(index)).getSlot() > incomingSlot) {
                this.queue.insertElementAt(minion, index);
                return;
            }
        }
        this.queue.addElement(minion);
    }

    /**
     * Returns the lowest slot number missing from the sorted queue, found where a slot exceeds its
     * position. Slots 0, 1, 3 give 2, slots 1, 2 give 0, and slots 0, 1 give 2. The gap is only
     * correct when slots are distinct.
     */
    public final int findSlot() {
        int size;
        if ((size = this.queue.size()) == 0) {
            return 0;
        }
        int index = 0;
        for (int pos = 0; pos < size; pos++) {
            if (((Minion) this.queue.elementAt(pos)).getSlot() > index) {
                return index;
            }
            index++;
        }
        return index;
    }

    /**
     * Puts every queued minion in state 6 with flag 256, plus flag 1024 when fullHide is set.
     * updateStateC calls it with true when the jump starts.
     */
    public final void notifyUnits(boolean fullHide) {
        int size = this.queue.size();
        for (int index = 0; index < size; index++) {
            Minion minion = (Minion) this.queue.elementAt(index);
            minion.setState(6, -1);
            minion.addFlags(256);
            if (fullHide) {
                minion.addFlags(1024);
            }
        }
    }

    public final void dequeue(Minion minion) {
        this.queue.removeElement(minion);
    }

    /**
     * Moves a minion out of the queue into the single held place and hides it. A minion already
     * held is replaced without being deactivated.
     */
    public final void holdUnit(Minion unit) {
        this.queue.removeElement(unit);
        unit.hide();
        this.heldUnit = unit;
    }

    /**
     * Requires a held minion; heldUnit is null before holdUnit runs and after clearQueue.
     */
    public final int getHeldHealthPercent() {
        return this.heldUnit.getHpPercent();
    }

    public final Minion getHeld() {
        return this.heldUnit;
    }

    /**
     * Deactivates every queued minion and the held one, then empties both.
     */
    public final void clearQueue() {
        int size = this.queue.size();
        for (int index = 0; index < size; index++) {
            ((Minion) this.queue.elementAt(index)).active = false;
        }
        this.queue.removeAllElements();
        if (this.heldUnit != null) {
            this.heldUnit.active = false;
            this.heldUnit = null;
        }
    }

    /**
     * Builds a bit mask of the abilities usable now and picks one at random, returning its bit
     * index, which matches the cases in performAction. Outside combat: heal (0, when hurt), rally
     * (1) and a bonus stack (2). In combat: storm (3), a new minion (4) and shield (5). Returns -1
     * when locked unless ignoreLock is set.
     */
    public final int chooseAction(boolean combat, boolean ignoreLock) {
        if (this.locked && !ignoreLock) {
            return -1;
        }
        int mask = 0;
        int count = 0;
        if (!combat && this.health < maxHealth()) {
            mask = 1;
            count = 1;
        }
        if (!combat && this.rallyTimer <= 0) {
            mask |= 2;
            count++;
        }
        // A bonus stack is offered only while capacity plus stacks is under 5 (where the
        // spawnBurst spread would already be 0), and not in level type 8.
        if (!combat && this.capacity + this.bonusStacks < 5 && GameScreen.world.getLevelType() != 8) {
            mask |= 4;
            count++;
        }
        if (combat && this.stormTimer <= 0) {
            mask |= 8;
            count++;
        }
        if (combat && this.shieldTimer <= 0) {
            mask |= 32;
            count++;
        }
        // A minion is offered while fewer than 4 are queued and fewer than 2 of them fly. With
        // under 2 queued the flying count is skipped, since it cannot reach 2.
        if (combat && this.queue.size() < 4) {
            int size = this.queue.size();
            int flying = 0;
            if (size >= 2) {
                for (int pos = 0; pos < size; pos++) {
                    if (((Minion) this.queue.elementAt(pos)).isFlying()) {
                        flying++;
                    }
                }
            }
            if (flying < 2) {
                mask |= 16;
                count++;
            }
        }
        // pick selects the pick-th set bit counting from the lowest. In combat with mask 8|16|32
        // and pick 1, the result is bit 4, a minion.
        int pick = GameMidlet.randomInt(count);
        int matched = 0;
        for (int bit = 0; bit < 6; bit++) {
            if ((mask & (1 << bit)) > 0) {
                if (matched == pick) {
                    return bit;
                }
                matched++;
            }
        }
        return -1;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Runs the ability from chooseAction, ignoring the lock, and shows its banner for 1500. Heal
     * adds 30% of maximum, capped, starts a 5000 alert and clears the markers; for example 150 of
     * 200 becomes 200. Rally lasts 15000, and so does one bonus stack. Storm lasts 15000 and
     * starts with a 5000 quiet phase. The minion ability queues a new minion, and shield lasts
     * 20000 with its aura animation restarted.
     */
    public final void performAction(boolean combat) {
        switch (chooseAction(combat, true)) {
            case 0:
                GameScreen.showChoices(144, 0, 1500);
                int max = maxHealth();
                this.health += (max * 30) / 100;
                if (this.health > max) {
                    this.health = max;
                }
                this.alertTimer = 5000;
                resetPoints();
                return;
            case 1:
                GameScreen.showChoices(141, 0, 1500);
                this.rallyTimer = 15000;
                // 14 makes the next burst the 15th, so the rally ring fires as soon as firing
                // resumes.
                this.spawnCounter = 14;
                return;
            case 2:
                GameScreen.showChoices(143, 0, 1500);
                this.bonusTimer = 15000;
                // Stacks add up while bonusTimer restarts at 15000, and they are all lost together
                // when it runs out.
                this.bonusStacks++;
                return;
            case 3:
                GameScreen.showChoices(147, 0, 1500);
                this.stormTimer = 15000;
                this.stormPhaseTimer = 5000;
                this.stormActive = false;
                return;
            case 4:
                GameScreen.showChoices(142, 0, 1500);
                enqueue(Minion.create(GameScreen.constants[2], false));
                return;
            case 5:
                GameScreen.showChoices(145, 0, 1500);
                this.shieldTimer = 20000;
                this.auraId = GameScreen.constants[23];
                this.auraFrame = 0;
                this.auraFrameTimer = GameObject.getRecordValue(this.auraId, 5);
                return;
            default:
                return;
        }
    }

    /**
     * True only during the active phase of a running storm.
     */
    public final boolean isStormOn() {
        if (this.stormTimer > 0 && this.stormActive) {
            return true;
        }
        return false;
    }

    /**
     * Counts the ability timers down by 100 per tick. Alert and rally drop below zero freely, so
     * readers only check whether they are positive.
     */
    private void updateTimers() {
        this.alertTimer -= 100;
        this.rallyTimer -= 100;
        if (this.bonusStacks > 0) {
            this.bonusTimer -= 100;
            if (this.bonusTimer <= 0) {
                this.bonusStacks = 0;
            }
        }
        if (this.shieldTimer > 0) {
            this.shieldTimer -= 100;
            // The aura advances one frame each time its record's frame delay runs out, wrapping at
            // the aura sprite's frame count.
            this.auraFrameTimer -= 100;
            if (this.auraFrameTimer <= 0) {
                this.auraFrameTimer = GameObject.getRecordValue(this.auraId, 5);
                this.auraFrame++;
                int auraSprite = GameObject.getRecordValue(this.auraId, 2);
                if (this.auraFrame >= GameMidlet.spriteData[(auraSprite * 15) + 1]) {
                    this.auraFrame = 0;
                }
            }
        }
        if (this.stormTimer > 0) {
            this.stormTimer -= 100;
            this.stormPhaseTimer -= 100;
            // The shock radius grows by an eighth of the screen height each tick and resets to
            // half the body's pixel width whenever the storm turns active. Phases alternate 2000
            // active and 5000 quiet, so 15000 runs quiet 5000, active 2000, quiet 5000, active
            // 2000, then 1000 quiet.
            this.shockRadius += GameScreen.screenHeight >> 3;
            if (this.stormPhaseTimer <= 0) {
                this.stormActive = !this.stormActive;
                if (this.stormActive) {
                    this.stormPhaseTimer = 2000;
                    this.shockRadius = GameMidlet.spriteData[(this.spriteIndex * 15) + 4] >> 1;
                    GameMidlet.playTrack(26);
                } else {
                    this.stormPhaseTimer = 5000;
                }
            }
        }
    }

    /**
     * Ends rally, bonus, shield and storm and clears the action lock; alertTimer is left to run
     * out on its own.
     */
    private void resetTimers() {
        this.rallyTimer = 0;
        this.bonusTimer = 0;
        this.shieldTimer = 0;
        this.stormTimer = 0;
        this.stormActive = false;
        this.locked = false;
    }

    /**
     * Marks a slot from 0 to 5 as available. The first slot unlocked while none are set also
     * becomes the selected one.
     */
    public final void unlockSlot(int slot) {
        if (!hasSlots()) {
            this.slot = slot;
        }
        this.slotMask |= 1 << slot;
    }

    /**
     * With flag 64 and at least one slot, selects the next unlocked slot, wrapping from 5 to 0. An
     * actual change adds 60 to spin, cancels the old slot's event and plays sound 16. Signal 206
     * goes out even if nothing changed.
     */
    public final void nextSlot() {
        if (hasFlag(64) && hasSlots()) {
            int next = nextAvailable(this.slot);
            if (this.slot != next) {
                this.slot = next;
                this.spin += 60;
                resetEvent();
                GameMidlet.playTrack(16);
            }
            if (this.notifyEvents) {
                ScriptRunner.signal(206, null);
            }
        }
    }

    public final void prevSlot() {
        if (hasFlag(64) && hasSlots()) {
            int prev = prevAvailable(this.slot);
            if (this.slot != prev) {
                this.slot = prev;
                this.spin -= 60;
                resetEvent();
                GameMidlet.playTrack(16);
            }
            if (this.notifyEvents) {
                ScriptRunner.signal(206, null);
            }
        }
    }

    /**
     * Steps backward, wrapping from 0 to 5, until it reaches an unlocked slot. With slots 0, 2 and
     * 5 unlocked, from 2 it returns 0 and from 0 it returns 5. slotMask must have a bit set in 0
     * to 5, which callers check with hasSlots.
     */
    public final int prevAvailable(int from) {
        if (--from < 0) {
            from = 5;
        }
        if ((this.slotMask & (1 << from)) == 0) {
            return prevAvailable(from);
        }
        return from;
    }

    /**
     * Steps forward, wrapping from 5 to 0, until it reaches an unlocked slot. With slots 0, 2 and
     * 5 unlocked, from 2 it returns 5 and from 5 it returns 0. If only from itself is unlocked, it
     * comes back to from after a full turn.
     */
    public final int nextAvailable(int from) {
        if (++from >= 6) {
            from = 0;
        }
        if ((this.slotMask & (1 << from)) == 0) {
            return nextAvailable(from);
        }
        return from;
    }

    public final boolean hasSlots() {
        if (this.slotMask > 0) {
            return true;
        }
        return false;
    }

    public final int getSlot() {
        return this.slot;
    }

    public final int getSpin() {
        return this.spin;
    }

    public final boolean isEventActive() {
        return this.eventActive;
    }

    /**
     * Integer percent of the upgraded maximum, rounded down: 99 of 200 gives 49.
     */
    public final int getHealthPercent() {
        return (this.health * 100) / maxHealth();
    }

    public final int getBudgetPercent() {
        return (this.budget * 100) / getLevelGoal();
    }

    /**
     * Pressure in tenths of the 1000 limit. Level types 8 and 10 pin it at 94, and an overload at
     * 95.
     */
    public final int getFatiguePercent() {
        int levelType;
        if ((levelType = GameScreen.world.getLevelType()) == 8 || levelType == 10) {
            return 94;
        }
        if (this.overloaded) {
            return 95;
        }
        return (this.pressure * 100) / 1000;
    }

    /**
     * Share of the 1500 action cooldown already elapsed: cooldown 750 gives 50. A negative
     * cooldown counts as 0 and gives 100.
     */
    public final int getCooldownPercent() {
        return 100 - ((Math.max(0, this.cooldown) * 100) / 1500);
    }

    /**
     * Slot types 3 and up use icon sprite 209, lower ones 208.
     */
    public static int slotIconSprite(int type) {
        if (type >= 3) {
            return 209;
        }
        return 208;
    }

    /**
     * Runs the selected slot's timed event. It eases spin toward 0, toggles the event on and off
     * with eventTimer, checks a start rule when turning on, and applies the slot's effect while
     * on. Nothing runs until a slot is selected.
     */
    private void updateEvent() {
        if (this.slot >= 0) {
            if (this.spin > 0) {
                // Spin shrinks by a fifth plus 1 per tick (for example 60, 47, 37) and is clamped
                // so it never crosses 0. Negative spin uses the mirrored formula.
                this.spin -= ((this.spin << 1) / 10) + 1;
                if (this.spin < 0) {
                    this.spin = 0;
                }
            } else if (this.spin < 0) {
                this.spin -= ((this.spin << 1) / 10) - 1;
                if (this.spin > 0) {
                    this.spin = 0;
                }
            }
            this.eventTimer -= 100;
            if (this.eventTimer <= 0) {
                this.eventActive = !this.eventActive;
                // Turning off waits 2000 before the next attempt. Turning on checks the slot's
                // start rule, and a failed check turns the event straight back off for another
                // 2000.
                if (!this.eventActive) {
                    this.eventTimer = 2000;
                } else {
                    int slotNow = this.slot;
                    switch (slotNow) {
                        case 0:
                            // Slot 0 starts on a roll of at most 20, then lasts 10000 with the
                            // burst count reset to 0.
                            if (GameMidlet.randomInt(100) <= 20) {
                                this.pulseCount = 0;
                                this.eventTimer = 10000;
                                break;
                            } else {
                                this.eventTimer = 2000;
                                this.eventActive = false;
                                break;
                            }
                        case 1:
                            if (GameMidlet.randomInt(100) <= 20) {
                                this.eventTimer = 5000;
                                this.burstTimer = 300;
                                break;
                            } else {
                                this.eventTimer = 2000;
                                this.eventActive = false;
                                break;
                            }
                        case 2:
                            if (GameMidlet.randomInt(100) <= 20) {
                                // Integer.MAX_VALUE keeps the turret event running until all three
                                // turrets are gone; the active branch then zeroes the timer.
                                this.eventTimer = Integer.MAX_VALUE;
                                int turretSprite = GameScreen.constants[26];
                                int radius = this.width >> 1;
                                for (int t = 0; t < 3; t++) {
                                    // Turrets start at 0, 120 and 240 degrees on a circle of half
                                    // the body width.
                                    int[] offset = GameMidlet.rotate(0, radius, t * 120);
                                    this.turrets[t] = GameObject.spawn(this.posX + offset[0], this.posY + offset[1], turretSprite, null, 0, 1, 0, -2, this.depth + 1, this, false, null);
                                    this.turrets[t].addFlags(8);
                                    this.turretAngles[t] = t * 120;
                                }
                                GameMidlet.playTrack(19);
                                break;
                            } else {
                                this.eventTimer = 2000;
                                this.eventActive = false;
                                break;
                            }
                        case 3:
                            // Slot 3 starts only below 49% health and then runs until health is
                            // back to 50%.
                            if (this.getHealthPercent() < 49) {
                                this.eventTimer = Integer.MAX_VALUE;
                                this.warmupTimer = 2000;
                                break;
                            } else {
                                this.eventTimer = 2000;
                                this.eventActive = false;
                                break;
                            }
                        // Slots 4 and 5 stay on here; tick and decayPressure set eventActive for
                        // them directly, from cooldown and overload.
                        case 4:
                        case 5:
                            this.eventTimer = Integer.MAX_VALUE;
                            break;
                    }
                }
            }
            if (this.eventActive) {
                int slotNow2 = this.slot;
                switch (slotNow2) {
                    case 0:
                        // Every 10 bursts while slot 0 is on, three extra shots fire at -20, 0 and
                        // 20 degrees.
                        if (this.pulseCount >= 10) {
                            this.pulseCount = 0;
                            int sprite = GameScreen.constants[24];
                            GameObject.spawn(this.posX, this.posY, sprite, null, -20, 1, 0, -1, this.depth - 1, this, false, null);
                            GameObject.spawn(this.posX, this.posY, sprite, null, 0, 1, 0, -1, this.depth - 1, this, false, null);
                            GameObject.spawn(this.posX, this.posY, sprite, null, 20, 1, 0, -1, this.depth - 1, this, false, null);
                            return;
                        }
                        return;
                    case 1:
                        // Every 300 to 1000, 1 to 8 objects appear at a random x across the whole
                        // map width and a random y from the camera top to 2048 units below the
                        // screen bottom. The seventh spawn argument steps by 300 / count per
                        // object.
                        this.burstTimer -= 100;
                        if (this.burstTimer <= 0) {
                            this.burstTimer = GameMidlet.randomRange(300, 1000);
                            int count = GameMidlet.randomInt(8) + 1;
                            int spriteId = GameScreen.constants[25];
                            int rangeX = GameScreen.world.getMapWidth() << 10;
                            int minY = GameScreen.cameraY;
                            int maxY = GameScreen.cameraY + ((GameScreen.screenHeight << 10) / 24) + 2048;
                            for (int shot = 0; shot < count; shot++) {
                                GameObject.spawn(GameMidlet.randomRange(0, rangeX), GameMidlet.randomRange(minY, maxY), spriteId, null, 180, 1, shot * (300 / count), 0, this.depth - 1, this, false, null);
                            }
                            return;
                        }
                        return;
                    case 2:
                        int alive = 0;
                        // Live turrets orbit 24 degrees per tick at two thirds of the body width,
                        // wider than their starting circle.
                        int radius = (this.width << 1) / 3;
                        for (int t2 = 0; t2 < 3; t2++) {
                            if (this.turrets[t2].active) {
                                alive++;
                                this.turretAngles[t2] += 24;
                                if (this.turretAngles[t2] >= 360) {
                                    this.turretAngles[t2] -= 360;
                                }
                                int[] offset2 = GameMidlet.rotate(0, radius, this.turretAngles[t2]);
                                this.turrets[t2].posX = this.posX + offset2[0];
                                this.turrets[t2].posY = this.posY + offset2[1];
                            }
                        }
                        if (alive == 0) {
                            this.eventTimer = 0;
                            return;
                        }
                        return;
                    case 3:
                        // Repair runs only in screen state 13: 5 health every 2000, ending once
                        // health reaches 50%.
                        if (GameScreen.state == 13) {
                            this.warmupTimer -= 100;
                            if (this.warmupTimer <= 0) {
                                this.warmupTimer = 2000;
                                this.health += 5;
                                int percent2 = this.getHealthPercent();
                                if (percent2 >= 50) {
                                    this.eventTimer = 0;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Turns the event off with a zero timer, so the next updateEvent immediately tries to start
     * the slot's event. The first call allocates the three turret places; later calls deactivate
     * any spawned turrets.
     */
    private void resetEvent() {
        this.eventTimer = 0;
        this.eventActive = false;
        if (this.turrets == null) {
            this.turrets = new GameObject[3];
            this.turretAngles = new int[3];
            return;
        }
        for (int index = 0; index < this.turrets.length; index++) {
            if (this.turrets[index] != null) {
                this.turrets[index].active = false;
            }
        }
    }

    public final boolean hasSlotBit(int bit) {
        if ((this.slotMask & (1 << bit)) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Base health from attribute 8 plus upgrade 0's percent per level: base 100 at level 2 with
     * 10% gives 120.
     */
    private int maxHealth() {
        int base = Sprite.readAttribute(this.typeId, 8);
        return base + base * (this.upgradeLevels[0] * upgradeTable[0][2]) / 100;
    }

    /**
     * The stage goal from column 3 caps budget refill and is the divisor of getBudgetPercent.
     */
    private int getLevelGoal() {
        return stageTable[this.level][3];
    }

    /**
     * 1 stack plus upgrade 1's amount per level: level 2 with amount 1 gives 3.
     */
    private int getCapacity() {
        return 1 + (this.upgradeLevels[1] * upgradeTable[1][2]);
    }

    /**
     * Level as a percent of the upgrade's maximum: 3 of 5 gives 60.
     */
    public final int getUpgradePercent(int index, int extra) {
        return (this.upgradeLevels[index] * 100) / upgradeTable[index][3];
    }

    public final int getMoveStep() {
        return scaledStep(Sprite.readAttribute(this.typeId, 5));
    }

    /**
     * An upgrade becomes available once the current stage reaches its column 4 level.
     */
    public final boolean isUnlocked(int index) {
        if (upgradeTable[index][4] <= this.level) {
            return true;
        }
        return false;
    }

    /**
     * True while any maneuver (states 0 to 3) is running.
     */
    public final boolean isBuilding() {
        if (this.state >= 0) {
            return true;
        }
        return false;
    }

    public final boolean isFiring() {
        if (this.fireTimer > 0) {
            return true;
        }
        return false;
    }

    /**
     * Flag 256, which update clears when it parks the fortress out of view.
     */
    public final boolean isRecalled() {
        if ((this.flags & 256) == 256) {
            return true;
        }
        return false;
    }

    /**
     * Base cost is 10 for each dash, 30 for the jump and 40 for the dive, reduced by upgrade 4's
     * percent per level; any other type costs 0. Level 3 at 10% makes the jump 30 - 9 = 21.
     */
    private int getCost(int type) {
        int upgrade = this.upgradeLevels[4] * upgradeTable[4][2];
        int baseCost = 0;
        switch (type) {
            case 0:
            case 1:
                baseCost = 10;
                break;
            case 2:
                baseCost = 30;
                break;
            case 3:
                baseCost = 40;
                break;
        }
        return baseCost - ((baseCost * upgrade) / 100);
    }

    /**
     * Idle movement. It applies wobble and moves along the heading by the upgraded speed; when
     * move reports arrival, it stops and signals 104. After that, mode 2 glides vertically to a
     * target point and mode 3 flies to the map center.
     */
    private void updateMovement() {
        updateWobble();
        int delta = scaledStep(this.speed);
        if (move(delta)) {
            this.mode = 0;
            this.target = null;
            this.speed = 0;
            ScriptRunner.signal(104, this);
        }
        switch (this.mode) {
            case 2:
                // Mode 2 snaps x to screen center and eases y toward a target: just below the top
                // band in screen states 12 and 13, mid-screen otherwise. Each tick covers 5% of
                // the gap but at least the scaled step of 40; a gap of 10000 with a minimum of 300
                // moves 500.
                int targetX = GameScreen.cameraX + (((GameScreen.screenWidth >> 1) << 10) / 24);
                int targetY;
                if (GameScreen.state == 13 || GameScreen.state == 12) {
                    targetY = GameScreen.cameraY + (((GameMidlet.spriteData[2855] + (GameMidlet.spriteData[95] >> 1)) << 10) / 24);
                } else {
                    targetY = GameScreen.cameraY + (((GameScreen.screenHeight >> 1) << 10) / 24);
                }
                this.posX = targetX;
                int stepY = ((targetY - this.posY) * 5) / 100;
                int distY = Math.abs(targetY - this.posY);
                int maxStep = scaledStep(40);
                int max = Math.max(maxStep, Math.abs(stepY));
                // It lands when the gap is under the step or the 5% rounds to 0. It then either
                // hands over control, with every flag set and arrived true, or signals 7 to the
                // script.
                if (distY < max || stepY == 0) {
                    this.speed = 0;
                    this.posY = targetY;
                    this.mode = 0;
                    if (GameScreen.state == 13 || GameScreen.state == 12) {
                        this.controlFlags = -1;
                        this.arrived = true;
                        return;
                    } else {
                        ScriptRunner.signal(7, null);
                        return;
                    }
                }
                if (stepY < 0) {
                    max = -max;
                }
                this.posY += max;
                return;
            case 3:
                // Mode 3 moves straight toward the map's horizontal center and the screen's
                // vertical middle by delta per tick, using the shared vector buffers. It snaps to
                // the target when closer than one step, then signals 104.
                GameMidlet.vecB[0] = this.posX;
                GameMidlet.vecB[1] = this.posY;
                int targetX2 = (GameScreen.world.getMapWidth() << 10) >> 1;
                int targetY2 = GameScreen.cameraY + (((GameScreen.screenHeight >> 1) << 10) / 24);
                GameMidlet.vecA[0] = targetX2;
                GameMidlet.vecA[1] = targetY2;
                GameMidlet.subtract(GameMidlet.vecA, GameMidlet.vecB, GameMidlet.vecC);
                if (GameMidlet.vectorLength(GameMidlet.vecC) > delta) {
                    GameMidlet.scaleVector(GameMidlet.vecC, delta, GameMidlet.vecA);
                    this.posX += GameMidlet.vecA[0];
                    this.posY += GameMidlet.vecA[1];
                } else {
                    this.posX = targetX2;
                    this.posY = targetY2;
                }
                if (this.posX == targetX2 && this.posY == targetY2) {
                    ScriptRunner.signal(104, this);
                    this.mode = 0;
                    this.speed = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Raises a speed by upgrade 6's percent per level before converting it with
     * Entity.speedToStep. Moves, maneuvers and idle movement pass through it, so the upgrade
     * speeds them up.
     */
    private int scaledStep(int value) {
        return Entity.speedToStep(value + value * (this.upgradeLevels[6] * upgradeTable[6][2]) / 100);
    }

    /**
     * The shot record is the base from attribute 101 offset by upgrade 3's level, so each level
     * fires the next record.
     */
    private int getShotRecord() {
        return Sprite.readAttribute(this.typeId, 101) + this.upgradeLevels[3];
    }

    /**
     * Zero during the dive or in god mode. Otherwise the amount less upgrade 5's percent per
     * level, plus 50% in campaigns 1 and 2, then halved while the slot 2 event is on for
     * GameObject sources whose record bit is set in constants[33]. For example, 40 at level 2 with
     * 10% gives 32, 48 in campaign 1, and 24 if halved.
     */
    private int computeDamage(int amount, Entity source) {
        if (this.state != 3 && !GameMidlet.godMode) {
            int damage = amount - amount * (this.upgradeLevels[5] * upgradeTable[5][2]) / 100;
            if (GameScreen.campaignIndex == 1) {
                damage += (damage * 50) / 100;
            } else if (GameScreen.campaignIndex == 2) {
                damage += (damage * 50) / 100;
            }
            if (this.eventActive && this.slot == 2 && (source instanceof GameObject)) {
                int recordIndex = ((GameObject) source).recordIndex;
                if ((GameScreen.constants[33] & (1 << recordIndex)) > 0) {
                    damage -= (damage * 50) / 100;
                }
            }
            return damage;
        }
        return 0;
    }

    /**
     * Drains 2.5% of the current pressure plus 1 per call: 400 loses 11. In slot 5, an overload
     * raises the rate to 52.5% and shows the slot event as active, so the meter empties within a
     * few ticks. The overload clears once pressure reaches 0.
     */
    private void decayPressure() {
        int decayRate = 25;
        if (this.slot == 5) {
            if (this.overloaded) {
                decayRate += 500;
                this.eventActive = true;
            } else {
                this.eventActive = false;
            }
        }
        int decay = ((this.pressure * decayRate) / 1000) + 1;
        this.pressure -= decay;
        if (this.pressure < 0) {
            this.pressure = 0;
        }
        if (this.pressure <= 0 && this.overloaded) {
            this.overloaded = false;
        }
    }

    /**
     * HUD damage markers. Bonus markers stack upward from the bottom center using the last frames
     * of sprite 204. Point markers are drawn at their packed positions, with the sign-extended
     * 16-bit halves as x and y.
     */
    public final void draw(Graphics graphics) {
        short count = GameMidlet.spriteData[3062];
        int first = count - this.bonusCount;
        int centerX = GameScreen.screenWidth >> 1;
        int y = GameScreen.screenHeight;
        // Frames run from count - 1 down to count - bonusCount: count 5 with 2 markers draws
        // frames 4 and 3.
        for (int step = count - 1; step >= first; step--) {
            GameMidlet.drawSprite(graphics, centerX, y, 204, 0, step << 4);
            y -= GameMidlet.spriteData[3065];
        }
        for (int index = 0; index < this.pointCount; index++) {
            GameMidlet.drawSprite(graphics, (short) this.pointPositions[index], (short) (this.pointPositions[index] >> 16), 205, 0, 0);
        }
    }

    /**
     * Places the next point marker in its own quadrant: top right first, then top left, bottom
     * right and bottom left. Each is inset by half the size at sprite data index 3079, within the
     * screen height less index 2855. checkOverlap calls it only while fewer than four exist.
     */
    private void addPoint() {
        int minX = GameMidlet.spriteData[3079] >> 1;
        int minY = GameMidlet.spriteData[3079] >> 1;
        int maxX = GameScreen.screenWidth >> 1;
        int maxY = (GameScreen.screenHeight - GameMidlet.spriteData[2855]) >> 1;
        int px = GameMidlet.randomRange(minX, maxX - minX);
        int py = GameMidlet.randomRange(minY, maxY - minY);
        if (this.pointCount % 2 == 0) {
            px += maxX;
        }
        if (this.pointCount > 1) {
            py += maxY;
        }
        // x in the low 16 bits, y in the high 16 bits
        this.pointPositions[this.pointCount] = (((short) px) & 65535) | ((((short) py) << 16) & (-65536));
        this.pointCount++;
    }

    private void incrementBonus() {
        this.bonusCount++;
    }

    /**
     * Clears both marker kinds and allocates a fresh position array; spawn and the heal in
     * performAction call it.
     */
    public final void resetPoints() {
        this.pointPositions = new int[4];
        this.bonusCount = 0;
        this.pointCount = 0;
    }

    /**
     * In screen state 13, draws one icon per running ability, left to right: alert, rally, bonus,
     * shield, storm. Under 5000 remaining an icon blinks with blinkState, but its place is kept so
     * the others do not shift.
     */
    public final void drawStatusIcons(Graphics graphics) {
        if (GameScreen.state == 13) {
            int offsetX = 0;
            short step = GameMidlet.spriteData[3169];
            if (this.alertTimer > 0) {
                if (this.alertTimer > 5000 || GameScreen.blinkState) {
                    GameMidlet.drawSprite(graphics, 0, 0, 211, 0, 2);
                }
                offsetX = step;
            }
            if (this.rallyTimer > 0) {
                if (this.rallyTimer > 5000 || GameScreen.blinkState) {
                    GameMidlet.drawSprite(graphics, offsetX, 0, 211, 0, 3);
                }
                offsetX += step;
            }
            if (this.bonusTimer > 0) {
                if (this.bonusTimer > 5000 || GameScreen.blinkState) {
                    GameMidlet.drawSprite(graphics, offsetX, 0, 211, 0, 5);
                }
                offsetX += step;
            }
            if (this.shieldTimer > 0) {
                if (this.shieldTimer > 5000 || GameScreen.blinkState) {
                    GameMidlet.drawSprite(graphics, offsetX, 0, 211, 0, 0);
                }
                offsetX += step;
            }
            if (this.stormTimer > 0 && (this.stormTimer > 5000 || GameScreen.blinkState)) {
                GameMidlet.drawSprite(graphics, offsetX, 0, 211, 0, 1);
            }
        }
    }
}
