/*
 * Runs escort units that fly into numbered slots around the player's Fortress, follow it, fire
 * whenever the player fires, take damage and fly away when killed or sent off. create sizes a unit
 * from its kind's attributes, claims a slot through placeInSlot and queues the unit. After that,
 * each tick or update runs updateMovement, which is a mode state machine, followed by collision
 * checks, smoke when damaged, and animation. The modes form pairs: 3 rises vertically to the slot
 * and docks as 2, 8 moves on both axes and holds as 9, and 6 flies off along angle and is parked
 * off screen as 7. Mode 0 follows the end of a scripted move.
 */
import javax.microedition.lcdui.Graphics;

public final class Minion extends Entity {
    /**
     * Key into the Sprite attribute table; sprite, hp, damage, animation, style, fire delays and
     * muzzle table all come from it.
     */
    private int kind;
    private int targetX;
    private int targetY;
    /**
     * Slot index around the player, 0 to 4; -1 makes placeInSlot ask the player for a free slot.
     */
    private int slot;
    private int slotOffsetX;
    private int slotOffsetY;
    private int hp;
    /**
     * Retargeting countdown. It is reset to 80 and lowered by 100, so the slot target is
     * recomputed on every movement update.
     */
    private int moveTimer;
    /**
     * Time remaining until the next shot; attack sets it and tick lowers it by 100.
     */
    private int delay;
    /**
     * Used only by style 1 kinds to alternate bursts of shaking with pauses.
     */
    private int shakeTimer;
    private int shakeAmount;
    private int shakeX;
    private int shakeY;
    private boolean canFire;

    public static Minion create(int kind, boolean docked) {
        Minion minion = new Minion();
        minion.kind = kind;
        minion.depth = 49;
        minion.spriteIndex = Sprite.readAttribute(minion.kind, 0);
        // Sprite record entries 4 and 5 give the size in pixels, converted to world units: 12
        // pixels becomes 12288 / 24 = 512.
        minion.width = (GameMidlet.spriteData[(minion.spriteIndex * 15) + 4] << 10) / 24;
        minion.height = (GameMidlet.spriteData[(minion.spriteIndex * 15) + 5] << 10) / 24;
        minion.speed = GameScreen.player.getMoveStep();
        minion.hp = Sprite.readAttribute(minion.kind, 8);
        minion.contactDamage = Sprite.readAttribute(minion.kind, 17);
        minion.angle = 0;
        minion.drawAngle = 0;
        minion.nextStep  = SpriteAnimation.create(Sprite.readAttribute(minion.kind, 100));
        minion.currentStep= minion.nextStep;
        minion.setState(3, 0);
        // Cleared after setState so that the placeInSlot call below claims a slot from the player.
        minion.slot = -1;
        minion.teamFlag= false;
        minion.visible = true;
        minion.canFire = true;
        minion.wobbleX = 0;
        minion.wobblePhaseX = 0;
        minion.wobbleY = 0;
        minion.wobblePhaseY = 0;
        // Without movement, the unit starts at its slot X, player.height below cameraY, and mode 3
        // then brings it up to the slot.
        minion.placeInSlot(false);
        // A docked unit starts exactly on its slot in mode 2, and its target fields are cleared to
        // -1.
        if(docked) {
            minion.posX = minion.targetX;
            minion.posY = minion.targetY;
            minion.targetX = -1;
            minion.targetY = -1;
            minion.mode = 2;
        }

        GameScreen.queueEntity(minion);
        return minion;
    }

    public final void update() {
        this.updateMovement();
        if(!this.isInView()) {
            // Flag 256 is a one-shot: it is cleared, signal 100 is raised, and the unit is removed
            // from the player and deactivated.
            if((this.flags & 256) == 256) {
                this.flags -= 256;
                ScriptRunner.signal(100, this);
                GameScreen.player.dequeue(this);
                this.active = false;
            }
        }

        this.checkCollisions(true);
        // Below half health, each call spawns the kind's smoke effect heading between 160 and 200
        // degrees, one layer beneath the unit.
        if(this.getHpPercent() < 50) {
            int effectType = Sprite.readAttribute(this.kind, 106);
            int spawnAngle = GameMidlet.randomRange(160, 200);
            GameObject.spawn(this.posX, this.posY, effectType, null, spawnAngle, 1, 0, 90, this.depth - 1, this, false, null);
        }

        this.advanceStep();
    }

    public final void tick() {
        Fortress player = GameScreen.player;
        // A unit that has just died switches to mode 6 with angle 180, so it flies off instead of
        // holding its slot.
        if(this.hp <= 0 && this.mode != 6 && this.active) {
            this.mode = 6;
            this.angle = 180;
        }

        this.updateMovement();
        if(!this.isInView()) {
            if((this.flags & 256) == 256) {
                this.flags -= 256;
                ScriptRunner.signal(100, this);
                // With flag 1024 the unit is moved far off to the left but stays attached to the
                // player and active.
                if((this.flags & 1024) == 1024) {
                    this.posX = -10240;
                }
                else {
                    GameScreen.player.dequeue(this);
                    this.active = false;
                }
            }
        }

        if(this.delay > 0) {
            this.delay -= 100;
        }

        // Fires only while the player is firing, the unit is allowed to fire, and its reload delay
        // has run out.
        if(player.isFiring()) {
            if(this.canFire) {
                if(this.delay <= 0) {
                    this.attack();
                }
            }
        }

        this.checkCollisions(false);
        if(this.getHpPercent() < 50) {
            int effectType = Sprite.readAttribute(this.kind, 106);
            int spawnAngle = GameMidlet.randomRange(160, 200);
            GameObject.spawn(this.posX, this.posY, effectType, null, spawnAngle, 1, 0, 90, this.depth - 1, this, false, null);
        }

        this.advanceStep();
    }

    public final void paint(Graphics graphics) {
        this.updateScreenPos();
        int shadowSprite = Sprite.readAttribute(this.kind, 19);
        if(shadowSprite >= 0) {
            // The shadow is offset by half the depth on both axes, which is 24 pixels at the
            // default depth of 49.
            GameMidlet.drawSprite(graphics, this.screenX + (this.depth >> 1), this.screenY + (this.depth >> 1), shadowSprite, 0, GameScreen.findClosestAngleIndex(this.drawAngle, shadowSprite) << 4);
        }

        if(this.currentStep != null) {
            this.currentStep.draw(graphics, this.screenX, this.screenY);
            return;
        }

        int angleIndex = GameScreen.findClosestAngleIndex(this.drawAngle, this.spriteIndex);
        int style = Sprite.readAttribute(this.kind, 1);
        if(style == 1) {
            // Each paint takes 100 off the timer. A burst of 5 to 15 pixels lasts while the timer
            // falls from 250, then a rest lasts while it falls from 750.
            this.shakeTimer -= 100;
            if(this.shakeTimer <= 0) {
                if(this.shakeAmount > 0) {
                    this.shakeAmount = 0;
                    this.shakeTimer = 750;
                }
                else {
                    this.shakeAmount = GameMidlet.randomRange(5, 15);
                    this.shakeTimer = 250;
                }
            }

            if(this.shakeAmount > 0) {
                // The jitter offset is re-rolled only on even frames, so each offset is held for
                // two frames.
                if(GameScreen.frameCount % 2 == 0) {
                    this.shakeX = GameMidlet.randomRange(-this.shakeAmount, this.shakeAmount);
                    this.shakeY = GameMidlet.randomRange(-this.shakeAmount, this.shakeAmount);
                }

                GameMidlet.drawSprite(graphics, this.screenX + this.shakeX, this.screenY + this.shakeY, this.spriteIndex, 0, angleIndex << 4);
                return;
            }
        }
        else if(style == 2) {
            Entity player = GameScreen.player;
            // draws the tether to the player while flying to or holding its slot
            if(this.posY < player.posY && (this.mode == 8 || this.mode == 9)) {
                player.updateScreenPos();
                int lineX = Sprite.getTableValue(this.kind, 0, 0);
                int lineY = Sprite.getTableValue(this.kind, 0, 1);
                // The clip is reset to the whole screen so the tether line cannot be cut off by an
                // earlier sprite clip.
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                graphics.setColor(GameScreen.palette[32]);
                // The anchor point comes from row 0 of the kind's table. One line in palette
                // colour 32 is flanked by two lines in colour 33, one pixel to each side.
                graphics.drawLine(player.screenX, player.screenY, this.screenX + lineX, this.screenY + lineY);
                graphics.setColor(GameScreen.palette[33]);
                graphics.drawLine(player.screenX + 1, player.screenY, this.screenX + lineX + 1, this.screenY + lineY);
                graphics.drawLine(player.screenX - 1, player.screenY, this.screenX + lineX - 1, this.screenY + lineY);
            }
        }

        GameMidlet.drawSprite(graphics, this.screenX, this.screenY, this.spriteIndex, 0, angleIndex << 4);
    }

    public final int getSlot() {
        return this.slot;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Mode 6 uses the given angle, or, for a negative angle, an exit direction chosen by slot.
     * Modes 3 and 8 recompute the slot target, and a non-zero angle makes the unit travel instead
     * of being placed.
     */
    public final void setState(int mode, int angle) {
        this.mode = mode;
        if(mode == 6) {
            if(angle >= 0) {
                this.angle = angle;
                return;
            }

            switch(this.slot) {
                case 0: {
                    this.angle = 270;
                    break;
                }
                case 1: {
                    this.angle = 90;
                    break;
                }
                case 2: {
                    this.angle = 245;
                    break;
                }
                case 3: {
                    this.angle = 155;
                    break;
                }
                // A slot outside 0 to 3 leaves the previous angle unchanged.
                default: 
                    break; 
            }

            return;
        }

        if(this.mode != 3) {
            if(this.mode != 8) {
                return;
            }
        }

        this.placeInSlot(angle != 0);
        this.moveTimer = 80;
    }

    public final void hide() {
        // Slot 4 is the centred slot above the player; the unit travels there in mode 8 and stops
        // firing.
        this.slot = 4;
        this.setState(8, 1);
        this.canFire = false;
    }

    public final boolean isFlying() {
        // Style attribute 1 marks the kind that shakes in paint and that ignores non-projectile
        // contacts.
        if(Sprite.readAttribute(this.kind, 1) == 1) {
            return true;
        }

        return false;
    }

    private Minion() {
        super();
    }

    private void placeInSlot(boolean moving) {
        Fortress player = GameScreen.player;
        // The gap is a quarter of the player's width. For example, with a player width of 1024, a
        // unit width of 512 and a gap of 256, slot 0 gets slotOffsetX = -768 - 256 = -1024.
        int gap = player.width >> 2;
        if(this.slot == -1) {
            this.slot = player.findSlot();
        }

        switch(this.slot) {
            case 0: {
                // Slots 0 and 1 sit to the left and right of the player, a quarter of its height
                // off centre.
                this.slotOffsetX = -((player.width + this.width) >> 1) - gap;
                this.slotOffsetY = -(player.height >> 2);
                this.targetX = player.posX + this.slotOffsetX;
                this.targetY = player.posY + this.slotOffsetY;
                if(!moving) {
                    this.posX = this.targetX;
                    this.posY = GameScreen.cameraY - player.height;
                    return;
                }

                break;
            }
            case 1: {
                this.slotOffsetX = ((player.width + this.width) >> 1) + gap;
                this.slotOffsetY = -(player.height >> 2);
                this.targetX = player.posX + this.slotOffsetX;
                this.targetY = player.posY + this.slotOffsetY;
                if(!moving) {
                    this.posX = this.targetX;
                    this.posY = GameScreen.cameraY - player.height;
                    return;
                }

                break;
            }
            case 2: {
                // Slots 2 and 3 are closer in on X and set further off on Y by half the combined
                // heights plus the gap.
                this.slotOffsetX = -((player.width + this.width) >> 2) - gap;
                this.slotOffsetY = -((player.height + this.height) >> 1) - gap;
                this.targetX = player.posX + this.slotOffsetX;
                this.targetY = player.posY + this.slotOffsetY;
                if(!moving) {
                    this.posX = this.targetX;
                    this.posY = GameScreen.cameraY - player.height;
                    return;
                }

                break;
            }
            case 3: {
                this.slotOffsetX = ((player.width + this.width) >> 2) + gap;
                this.slotOffsetY = -((player.height + this.height) >> 1) - gap;
                this.targetX = player.posX + this.slotOffsetX;
                this.targetY = player.posY + this.slotOffsetY;
                if(!moving) {
                    this.posX = this.targetX;
                    this.posY = GameScreen.cameraY - player.height;
                    return;
                }

                break;
            }
            case 4: {
                this.slotOffsetX = 0;
                this.slotOffsetY = -((player.height + this.height) >> 1) - gap;
                this.targetX = player.posX + this.slotOffsetX;
                this.targetY = player.posY + this.slotOffsetY;
                if(!moving) {
                    this.posX = this.targetX;
                    this.posY = GameScreen.cameraY - player.height;
                }

                break;
            }
            // For other slot values the offsets and target are left as they were.
            default: 
                break; 
        }
    }

    private void updateMovement() {
        this.updateWobble();
        Fortress player = GameScreen.player;
        int speed = this.speed;
        // move returns true when a scripted target is reached; the unit then stops and raises
        // signal 104.
        if(this.move(speed)) {
            this.mode = 0;
            this.target = null;
            this.speed = 0;
            ScriptRunner.signal(104, this);
        }

        switch(this.mode) {
            case 2: {
                this.posX = player.posX + this.slotOffsetX;
                // A docked unit follows the player's X, but leaves docking through mode 3 when its
                // Y no longer matches while the player is not building.
                if(!player.isBuilding() && player.posY + this.slotOffsetY != this.posY) {
                    this.setState(3, -1);
                    return;
                }

                break;
            }
            case 3: {
                this.moveTimer -= 100;
                if(this.moveTimer <= 0) {
                    this.placeInSlot(true);
                    this.moveTimer = 80;
                }

                this.posX = GameScreen.player.posX + this.slotOffsetX;
                // Each step covers 10 percent of the remaining gap, capped at speed: a gap of 1000
                // with speed 40 moves 40. When the gap is below 10 units the step truncates to 0,
                // so the unit snaps to the target and docks.
                int deltaY = ((this.targetY - this.posY) * 10) / 100;
                int distanceY = Math.abs(deltaY);
                int stepY = Math.min(distanceY, speed);
                // Since stepY never exceeds distanceY, only deltaY != 0 decides whether the unit
                // keeps easing.
                if(distanceY >= stepY && deltaY != 0) {
                    if(deltaY < 0) {
                        stepY = -stepY;
                    }

                    this.posY += stepY;
                    return;
                }

                this.posY = this.targetY;
                this.mode = 2;
                this.speed = GameScreen.player.getMoveStep();
                return;
            }
            case 6: {
                int direction = this.angle;
                if(this.speed > 0) {
                    // The sin and cos values are divided by 255, so a full step moves speed units
                    // along angle.
                    this.posX += (speed * GameMidlet.sin(direction)) / 255;
                    this.posY += (speed * GameMidlet.cos(direction)) / 255;
                }

                // Once the unit leaves the view it is parked off screen in mode 7; a dead unit is
                // also detached from the player and deactivated.
                if(!this.isInView()) {
                    this.posX = -5120;
                    this.mode = 7;
                    if(this.hp <= 0) {
                        GameScreen.player.dequeue(this);
                        this.active = false;
                        return;
                    }
                }

                break;
            }
            case 7: {
                this.posX = -5120;
                break;
            }
            case 8: {
                this.moveTimer -= 100;
                if(this.moveTimer <= 0) {
                    this.placeInSlot(true);
                    this.moveTimer = 80;
                }

                // X and Y ease independently with the same 10 percent rule as mode 3, so one axis
                // can arrive before the other.
                int deltaX = ((this.targetX - this.posX) * 10) / 100;
                int distanceX = Math.abs(deltaX);
                int stepX = Math.min(distanceX, speed);
                if(distanceX >= stepX && deltaX != 0) {
                    if(deltaX < 0) {
                        stepX = -stepX;
                    }

                    this.posX += stepX;
                }
                else {
                    this.posX = this.targetX;
                }

                int deltaY = ((this.targetY - this.posY) * 10) / 100;
                int distanceY = Math.abs(deltaY);
                int stepY = Math.min(distanceY, speed);
                if(distanceY >= stepY && deltaY != 0) {
                    if(deltaY < 0) {
                        stepY = -stepY;
                    }

                    this.posY += stepY;
                }
                else {
                    this.posY = this.targetY;
                }

                // Mode 9 starts only when both axes sit exactly on the target.
                if(this.posX == this.targetX && this.posY == this.targetY) {
                    this.mode = 9;
                    this.speed = GameScreen.player.getMoveStep();
                    return;
                }

                break;
            }
            case 9: {
                // A holding unit restarts the mode 8 approach when the player moves off its slot
                // while not building.
                if(!player.isBuilding()) {
                    int slotY = player.posY + this.slotOffsetY;
                    int slotX = player.posX + this.slotOffsetX;
                    if(slotY == this.posY && slotX == this.posX) {
                        break;
                    }

                    this.setState(8, -1);
                    return;
                }

                break;
            }
            default:
                break;
        }
    }

    // fires projectile
    public final void attack() {
        int kind = this.kind;
        // The number of muzzles is read from column 5 of table row 0; row i columns 0 and 1 give
        // each muzzle's pixel offset, converted to world units, with Y subtracted.
        int count = Sprite.getTableValue(kind, 0, 5);
        int projectileType = Sprite.readAttribute(kind, 101);
        int i;
        for(i = 0; i < count; ++i) {
            GameObject.spawn(this.posX + ((Sprite.getTableValue(kind, i, 0) << 10) / 24), this.posY - ((Sprite.getTableValue(kind, i, 1) << 10) / 24), projectileType, this, this.drawAngle, 1, 0, -1, this.depth - 1, this, false, null);
        }

        // The next shot waits a random time between attributes 6 and 7.
        this.delay = GameMidlet.randomRange(Sprite.readAttribute(kind, 6), Sprite.readAttribute(kind, 7));
    }

    public final void onEvent(int event, int value) {
        switch(event) {
            case 0: {
                // Event 0 sets hp to a percentage of the kind's maximum: a maximum of 40 and a
                // value of 50 give 20.
                this.hp = (Sprite.readAttribute(this.kind, 8) * value) / 100;
                return;
            }
            case 1: {
                this.speed = value;
                break;
            }
            default:
                break;
        }
    }

    protected final boolean checkOverlap(Entity other) {
        if(!(other instanceof GameObject)) {
            // Style 1 kinds ignore everything except GameObject instances, which are told about
            // the hit first.
            if((Sprite.readAttribute(this.kind, 1)) == 1) {
                return false;
            }
        }
        else {
            other.checkOverlap(this);
        }

        // Track 22 plays for any Enemy, and for a Sprite only when it deals positive damage.
        if(other instanceof Enemy || other instanceof Sprite && other.contactDamage > 0) {
            GameMidlet.playTrack(22);
        }

        int hp = this.hp;
        int damage = other.contactDamage;
        // In campaigns 1 and 2 incoming damage is raised by half, so 10 becomes 15. hp may go
        // below 0; tick treats any hp of 0 or less as death.
        if(GameScreen.campaignIndex == 1) {
            damage += (damage * 50) / 100;
        }
        else if(GameScreen.campaignIndex == 2) {
            damage += (damage * 50) / 100;
        }

        this.hp = hp - damage;
        return true;
    }

    protected final boolean checkContact(Entity other) {
        if(!(other instanceof GameObject)) {
            if((Sprite.readAttribute(this.kind, 1)) == 1) {
                return false;
            }
        }
        else {
            other.checkContact(this);
        }

        // Any contact that gets past the filter raises signal 102.
        ScriptRunner.signal(102, this);
        return true;
    }

    public final int getHpPercent() {
        // Integer percentage of the kind's maximum hp: 15 of 40 gives 37, which is below 50 and so
        // makes the unit smoke.
        return (this.hp * 100) / Sprite.readAttribute(this.kind, 8);
    }
}
