/*
 * Loads a shared table of eight-int records once from a data stream, then builds short-lived
 * sprite objects whose lifetime, speed, sprite, spawn delay, contact damage, frame duration and
 * removal behaviour all come from one record. The factories set a position, and init copies the
 * record into fields and queues the object with GameScreen. Each tick, in 100-unit steps, first
 * counts down the spawn delay and then advances the animation and the lifetime, and drifts the
 * object. When the lifetime runs out, or a collision callback fires, onHide runs the kind-specific
 * follow-up, such as spawning more objects or changing player state. Most paths through onHide
 * then clear active.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameObject
extends Entity {

    /**
     * Flat record table, eight slots per record: 0 lifetime, 1 speed, 2 sprite index, 3 delay
     * multiplier, 4 contact damage, 5 frame duration, 6 kind, 7 converted cell bit; null until the
     * first load.
     */
    private static int[] records = null;
    /**
     * Row in records this object was initialised from; read again by paint for slot 7.
     */
    public int recordIndex;
    private Entity parent;         // parent sprite (null = free)
    private Entity source;         // sprite that spawned this one
    private int lifetime;           // remaining lifetime (decrements by 100/tick)
    private int delay;              // spawn delay before activation
    private int frame;              // current animation frame
    private int frameTimer;         // current animation timer
    private int frameDuration;      // animation frame duration
    private int kind;               // behaviour on removal, see onHide()

    static void load(DataInputStream dis) throws IOException {
        // The size is always read so that a repeated load can skip the whole chunk, so only the
        // first chunk ever fills the table.
        short chunkSize = dis.readShort();
        if (records == null) {
            short numRecords = dis.readShort();
            // 8 ints per record
            records = new int[numRecords * 8];
            for (int i = 0; i < records.length; i += 8) {
                // Stream order differs from slot order: the sprite index comes first, because the
                // cell conversion below needs it.
                records[i + 2] = dis.readShort();
                records[i] = dis.readShort();
                records[i + 1] = dis.readShort();
                records[i + 3] = dis.readShort();
                records[i + 4] = dis.readByte();
                records[i + 5] = dis.readShort();
                records[i + 6] = dis.readByte();
                int cellFlag = dis.readByte();
                if (cellFlag > 0) {
                    // turn the 1-based bit number into its position among the set bits of the sprite's mask
                    int type = records[i + 2];
                    short flags = GameMidlet.spriteData[type * 15 + 11];
                    int mask = 1 << cellFlag - 1;
                    int bitCount = 0;
                    // Example: mask bits 0, 2 and 3 set and cellFlag 3 gives mask 4; bit 0 counts
                    // 1, bit 2 counts 2 and matches, so slot 7 becomes 2. A value above 16 never
                    // matches and is stored unchanged.
                    for (int j = 0; j < 16; ++j) {
                        if ((flags & 1 << j) > 0) {
                            ++bitCount;
                        }
                        if ((1 << j & mask) != mask) continue;
                        cellFlag = bitCount;
                        break;
                    }
                } else {
                    cellFlag = 0;
                }
                records[i + 7] = cellFlag;
            }
            return;
        }
        dis.skipBytes(chunkSize);
    }

    /**
     * index << 3 is index * 8; field must be 0..7 or it reads into the next record.
     */
    static int getRecordValue(int index, int field) {
        return records[(index << 3) + field];
    }

    // --- Factory methods ---

    public static GameObject create(int recordIdx, int edgeMask, int angle, int depth) {
        GameObject obj = new GameObject();
        obj.positionBy(edgeMask);
        // No parent, delay scale and base both 0 so the object is live at once, and -1 takes the
        // speed from the record.
        obj.init(recordIdx, null, angle, 0, 0, -1, depth, null, true, null);
        return obj;
    }

    public static GameObject spawn(int x, int y, int recordIdx, Entity parent, int angle, int delayScale, int delayBase, int paramOverride, int depth, Entity source, boolean visible, Entity move) {
        GameObject obj = null;
        // Runs exactly once, so obj is never null on return.
        for (int i = 0; i < 1; ++i) {
            GameObject go = new GameObject();
            // With a delay and a parent, the position is kept as an offset from the parent with Y
            // reversed; tick turns it back into world space when the delay ends, relative to where
            // the parent is then.
            if (delayBase != 0 && parent != null) {
                go.posX = x - parent.posX;
                go.posY = parent.posY - y;
            } else {
                go.posX = x;
                go.posY = y;
            }
            // delayScale is not forwarded; 0 is passed, so the record's delay multiplier is
            // ignored and the delay equals delayBase.
            go.init(recordIdx, parent, angle, 0, delayBase, paramOverride, depth, source, visible, move);
            obj = go;
        }
        return obj;
    }

    private void init(int recordIdx, Entity parentSprite, int angle, int delayScale, int delayBase, int paramOverride, int subType, Entity source, boolean visible, Entity move) {
        this.depth = subType;
        this.angle = angle;
        drawAngle = angle;
        this.source = source;
        this.recordIndex = recordIdx;
        this.parent = parentSprite;
        this.kind = GameObject.getRecordValue(this.recordIndex, 6);
        this.frame = 0;
        this.frameTimer = GameObject.getRecordValue(this.recordIndex, 5);
        this.frameDuration = GameObject.getRecordValue(this.recordIndex, 5);
        this.lifetime = GameObject.getRecordValue(this.recordIndex, 0);
        this.spriteIndex = GameObject.getRecordValue(this.recordIndex, 2);
        this.delay = GameObject.getRecordValue(this.recordIndex, 3) * delayScale + delayBase;
        if (paramOverride == -1) {
            this.speed = GameObject.getRecordValue(this.recordIndex, 1);
        } else {
            this.speed = paramOverride;
        }
        short frameCount = GameMidlet.spriteData[this.spriteIndex * 15 + 1];
        // A negative record lifetime means one pass of the animation, (frames - 1) * duration;
        // e.g. 4 frames of 200 gives 600. With one frame, or -2, 9999 marks no countdown.
        if (this.lifetime < 0) {
            if (frameCount > 1 && this.lifetime != -2) {
                this.lifetime = frameCount * this.frameTimer - this.frameTimer;
            } else {
                this.lifetime = 9999;
            }
        }
        this.contactDamage = GameObject.getRecordValue(this.recordIndex, 4);
        // Only objects with non-zero contact damage start visible; the visible argument sets
        // teamFlag instead.
        this.visible = this.contactDamage != 0;
        this.teamFlag = visible;
        // Pixel sizes become world units at 1024 per 24 px, e.g. 12 px gives 512; updateBounds
        // applies the inverse.
        this.width = GameMidlet.spriteData[this.spriteIndex * 15 + 4] * 1024 / 24;
        this.height = GameMidlet.spriteData[this.spriteIndex * 15 + 5] * 1024 / 24;
        this.target = move;
        if (this.target != null) {
            // A move target switches the entity into mode 1; drift clears both when move reports
            // arrival.
            this.mode = 1;
        }
        // Queued last, so the screen only ever receives a fully initialised object.
        GameScreen.queueEntity(this);
    }

    public static void setCellFlag(int recordIdx) {
        if (recordIdx >= 0) {
            int type = GameObject.getRecordValue(recordIdx, 2);
            int bitIndex = GameObject.getRecordValue(recordIdx, 7);
            // ORs the record's slot-7 bit into the sprite's required-frames word; a negative index
            // is ignored.
            GameMidlet.setRequiredFrames(type, GameMidlet.spriteData[type * 15 + 13] | 1 << bitIndex);
        }
    }

    @Override
    public final void update() {
        this.tick();
        // Signal 101 is raised every tick while in view; signal 100 fires once on leaving view,
        // because the 256 flag is cleared as it fires.
        boolean isVisible = this.isInView();
        if (isVisible) {
            ScriptRunner.signal(101, this);
        }
        if (!isVisible && (this.flags & 256) == 256) {
            this.flags -= 256;
            ScriptRunner.signal(100, this);
        }
    }

    @Override
    public final void tick() {
        // A parent that has gone inactive is dropped, so the object then drifts freely.
        if (this.parent != null && !this.parent.active) {
            this.parent = null;
        }
        // While the storm is on, objects spawned by anything other than a Fortress or Minion
        // freeze completely: no delay, animation or lifetime countdown.
        if (GameScreen.player.isStormOn() && this.source != null && !(this.source instanceof Fortress) && !(this.source instanceof Minion)) {
            return;
        }
        // The delay counts down in steps of 100; only free objects drift meanwhile, and the tick
        // that ends the delay still returns, so animation starts next tick.
        if (this.delay > 0) {
            this.delay -= 100;
            if (this.parent == null) {
                this.drift();
            }
            if (this.delay <= 0 && this.parent != null && this.parent.active) {
                this.posX += this.parent.posX;
                // Reverses the offset stored by spawn; e.g. offset (20, 10) with the parent now at
                // (200, 80) gives (220, 70).
                this.posY = this.parent.posY - this.posY;
            }
            return;
        }
        if (GameMidlet.spriteData[this.spriteIndex * 15 + 1] > 1) {
            this.frameTimer -= 100;
            if (this.frameTimer <= 0) {
                ++this.frame;
                this.frameTimer = this.frameDuration;
                if (this.frame >= GameMidlet.spriteData[this.spriteIndex * 15 + 1]) {
                    // Flag 4 holds the last frame; otherwise the animation loops to frame 0.
                    if ((this.flags & 4) == 4) {
                        --this.frame;
                    } else {
                        this.frame = 0;
                    }
                }
            }
        }
        // 9999 never counts down; such objects stay only while flag 8 is set or they are near the
        // view, otherwise they are removed this tick.
        if (this.lifetime != 9999) {
            this.lifetime -= 100;
        } else {
            boolean keepAlive = (this.flags & 8) != 0 || this.isNearView();
            if (!keepAlive) {
                this.lifetime = 0;
            }
        }
        this.drift();
        if (this.lifetime <= 0) {
            this.onHide();
        }
    }

    @Override
    public final void paint(Graphics g) {
        // Nothing is drawn until the spawn delay has run out.
        if (this.delay <= 0) {
            this.updateScreenPos();
            int sub = GameObject.getRecordValue(this.recordIndex, 7);
            // Packs the frame into the low four bits and the nearest angle index above them, so
            // frames beyond 15 would spill into the angle bits.
            int flags = this.frame | GameScreen.findClosestAngleIndex(this.angle, this.spriteIndex) << 4;
            GameMidlet.drawSprite(g, this.screenX, this.screenY, this.spriteIndex, sub, flags);
        }
    }

    @Override
    protected final boolean checkOverlap(Entity entity) {
        boolean contact = true;
        if (entity instanceof Actor) {
            // Actors that are not in play are ignored entirely: no removal, no contact.
            if (!((Actor)entity).inPlay) {
                return false;
            }
            contact = entity.checkOverlap(this);
        }
        // Kinds 8 and 9 hitting a Fortress stun the player for 10 and vibrate when option 1 is on.
        if ((this.kind == 8 || this.kind == 9) && entity instanceof Fortress) {
            GameScreen.player.stunTimer = 10;
            if (GameMidlet.isOptionOn(1)) {
                Display.getDisplay(GameScreen.midlet).vibrate(1000);
            }
        }
        // Kinds 1 and 2 become -1 so onHide only deactivates, without their spawn or collision
        // logic.
        if (this.kind == 1 || this.kind == 2) {
            this.kind = -1;
        }
        // Any qualifying overlap removes this object, whatever the other entity's result.
        this.onHide();
        return contact;
    }

    @Override
    protected final boolean checkContact(Entity entity) {
        boolean result = true;
        if (entity instanceof Actor) {
            if (!((Actor)entity).inPlay) {
                return false;
            }
            result = entity.checkContact(this);
        }
        if ((this.kind == 8 || this.kind == 9) && entity instanceof Fortress) {
            GameScreen.player.stunTimer = 10;
            if (GameMidlet.isOptionOn(1)) {
                Display.getDisplay(GameScreen.midlet).vibrate(1000);
            }
        }
        // Differs from checkOverlap by raising signal 102 and resetting only kind 1; kind 2 still
        // runs its collision check in onHide.
        ScriptRunner.signal(102, this);
        if (this.kind == 1) {
            this.kind = -1;
        }
        this.onHide();
        return result;
    }

    @Override
    public final void onEvent(int code, int data) {
        // Code 1 sets the speed, 2 sets teamFlag from data == 1, 7 replaces the removal kind;
        // other codes are ignored.
        switch (code) {
            case 1: {
                this.speed = data;
                break;
            }
            case 2: {
                this.teamFlag = data == 1;
                break;
            }
            case 7: {
                this.kind = data;
            }
        }
    }

    private GameObject() {}

    // --- Helper methods ---

    private void drift() {
        // During the storm, objects without a source do not move.
        if (GameScreen.player.isStormOn() && this.source == null) {
            return;
        }
        if (this.speed == 0 || this.speed == -1) {
            // scroll with the world, then snap to the pixel grid
            this.posY -= GameScreen.world.scrollDelta * 42;
            // Snaps to the pixel grid and back: e.g. posY 1000 gives 23 px, 23552 >> then / 24
            // gives 981, and the increment gives 982.
            this.posY = this.posY * 24 >> 10 << 10;
            this.posY = this.posY / 24;
            ++this.posY;
        } else if (this.speed > 0) {
            // When move reports true, the target and mode are cleared and signal 104 is raised.
            if (this.move(Entity.speedToStep(this.speed))) {
                this.target = null;
                this.mode = 0;
                ScriptRunner.signal(104, this);
            }
        }
    }

    public final void onHide() {
        switch (this.kind) {
            default: {
                break;
            }
            // Called early while lifetime remains (a collision), the object stays active but
            // harmless and hidden; once the lifetime has expired it is deactivated.
            case 0: {
                if (this.lifetime <= 0) break;
                this.contactDamage = 0;
                this.visible = false;
                return;
            }
            case 1: {
                // checkCollisions returning true skips the two spawns; the argument is false only
                // in screen state 13.
                if (this.checkCollisions(GameScreen.state != 13)) break;
                int minionType = GameScreen.constants[9];
                GameObject.spawn(this.posX, this.posY, minionType, null, 180, 1, 0, -1, 3, this.source, false, null);
                int breachType = GameScreen.constants[30];
                GameObject.spawn(this.posX, this.posY, breachType, null, 180, 1, 0, -1, 2, this.source, false, null);
                break;
            }
            case 2: {
                if (this.checkCollisions(GameScreen.state != 13)) break;
                // Stays active one more tick: the next tick takes lifetime to -99 and onHide runs
                // again.
                this.lifetime = 1;
                return;
            }
            case 3: {
                // Set to -1 first, so a second onHide call only deactivates.
                this.kind = -1;
                if (this.checkCollisions(GameScreen.state != 13)) break;
                int explosionType = GameScreen.constants[8];
                if (GameScreen.world.isSolidAt(this.posX, this.posY)) {
                    explosionType = GameScreen.constants[9];
                }
                GameObject.spawn(this.posX, this.posY, explosionType, null, 180, 1, 0, -1, 2, this.source, false, null);
                break;
            }
            case 4: {
                this.kind = -1;
                // The hit box is enlarged to 85 x 85 units before the collision test.
                this.width = 85;
                this.height = 85;
                if (!this.checkCollisions(GameScreen.state != 13)) {
                    int hitEffect = GameScreen.constants[12];
                    GameObject.spawn(this.posX, this.posY, hitEffect, null, 180, 1, 0, -1, 2, this.source, false, null);
                    GameScreen.world.onCollect();
                    break;
                }
                int sparkType = GameScreen.constants[32];
                // On a hit, the spark spawns 298 world units lower.
                GameObject.spawn(this.posX, this.posY - 298, sparkType, null, 180, 1, 0, -1, 2, this.source, false, null);
                break;
            }
            case 5: {
                int spriteIdx = GameScreen.constants[21];
                // Keeps this object's depth and forces the spawned object visible regardless of
                // its damage.
                GameObject go = GameObject.spawn(this.posX, this.posY, spriteIdx, null, 180, 1, 0, -1, this.depth, this.source, true, null);
                go.visible = true;
                break;
            }
            case 6: {
                // Kinds 6 and 7 trigger the player action only when removed early, but always
                // unlock the player.
                if (this.lifetime > 0) {
                    GameScreen.player.performAction(false);
                }
                GameScreen.player.setLocked(false);
                break;
            }
            case 7: {
                if (this.lifetime > 0) {
                    GameScreen.player.performAction(true);
                }
                GameScreen.player.setLocked(false);
                break;
            }
            case 8: {
                if (this.lifetime > 0) {
                    // Removed early, kinds 8 and 9 spawn a stationary object (speed -2) at depth
                    // 51 and play track 23.
                    GameObject.spawn(this.posX, this.posY, GameScreen.constants[6], null, this.angle, 1, 0, -2, 51, null, false, null);
                    GameMidlet.playTrack(23);
                }
                break;
            }
            case 9: {
                if (this.lifetime > 0) {
                    GameObject.spawn(this.posX, this.posY, GameScreen.constants[29], null, this.angle, 1, 0, -2, 51, null, false, null);
                    GameMidlet.playTrack(23);
                }
                break;
            }
            case 10: {
                // Kind 10 always spawns, carrying half of this object's speed.
                GameObject.spawn(this.posX, this.posY, GameScreen.constants[6], null, this.angle, 1, 0, this.speed >> 1, 51, null, false, null);
                GameMidlet.playTrack(23);
            }
        }
        // Reached by every kind except the early returns of kinds 0 and 2.
        this.active = false;
    }

    protected final void updateBounds() {
        // A one-pixel box at the screen position; Y is flipped because world Y grows upward while
        // screen Y grows downward.
        this.boundLeft = ((this.posX - GameScreen.cameraX) * 24 >> 10) - 1;
        this.boundTop = GameScreen.screenHeight - ((this.posY - GameScreen.cameraY) * 24 >> 10) + 1;
        this.boundRight = this.boundLeft + 1;
        this.boundBottom = this.boundTop + 1;
    }
}
