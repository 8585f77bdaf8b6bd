/*
 * Loads one destructible part of an enemy from the level stream, links parts into groups, and
 * draws and updates each part according to its type byte. Call load once per part, then linkGroups
 * once with the complete vector, because group links are indices into that vector; linkGroups also
 * queues every part and adds the owner's depth, which respawn later takes back off. Each part
 * places itself relative to its owner Enemy, using the owner's world position and drawAngle. A
 * part with linked members only runs its own collision checks once every member has hp 0, and it
 * takes damage through checkOverlap.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Building extends Entity {
    /**
     * Enemy this part belongs to; its position, drawAngle, depth and alerted flag drive drawing,
     * bounds, spawning and damage.
     */
    private Enemy owner;
    /**
     * Parts decoded from groupMask in linkGroups; tick removes the ones whose hp has reached 0.
     */
    private Vector group;
    // up to three group indices in the low bytes, their count in the top byte
    private int groupMask;
    public int hp;
    public int maxHp;
    private int drawOffsetX;
    public int drawOffsetY;
    public int type;
    /**
     * Set to 60 on each hit and lowered by 100 per update or tick, so it stays non-negative, and
     * the hit frame shows, only until the next decrement.
     */
    private int hitFlash;
    /**
     * Animation frame for type 4, wrapped at the sprite's frame count.
     */
    private int frame;

    /**
     * Reads the fields in a fixed order, so the stream must match it byte for byte. Each
     * coordinate byte is scaled to 75 percent with truncation toward zero: 40 becomes 30 and -40
     * becomes -30.
     */
    public static Building load(DataInputStream stream, Enemy owner) throws IOException {
        Building building = new Building();
        building.owner = owner;
        building.posX = stream.readByte() * 75 / 100;
        building.posY = stream.readByte() * 75 / 100;
        building.width = stream.readByte() * 75 / 100;
        building.height = stream.readByte() * 75 / 100;
        building.maxHp = stream.readShort();
        // In campaigns 1 and 2 the part gets 125 percent extra hp, 2.25 times in all: 200 becomes
        // 200 + 250 = 450.
        if(GameScreen.campaignIndex == 1) {
            building.maxHp += (building.maxHp * 125) / 100;
        }
        else if(GameScreen.campaignIndex == 2) {
            building.maxHp += (building.maxHp * 125) / 100;
        }

        building.hp = building.maxHp;
        byte linkCount = 0;
        // A negative link byte means there is no link in that position; non-negative bytes are
        // counted.
        byte link0 = stream.readByte();
        if(link0 >= 0) {
            linkCount = 1;
        }

        byte link1 = stream.readByte();
        if(link1 >= 0) {
            ++linkCount;
        }

        byte link2 = stream.readByte();
        if(link2 >= 0) {
            ++linkCount;
        }

        // Each link is masked to its own byte, so a negative link is stored as 0xFF and reads back
        // as -1 when cast to byte in linkGroups. For example, links 2, -1 and -1 give a count of
        // 1, bytes FF and FF above, and 02 in the low byte.
        building.groupMask = (linkCount << 24) | (link2 << 16 & 16711680) | (link1 << 8 & 65280) | link0 & 255;
        building.drawOffsetX = stream.readByte() * 75 / 100;
        building.drawOffsetY = stream.readByte() * 75 / 100;
        building.spriteIndex = stream.readShort();
        building.type = stream.readByte();
        // This byte is read only to keep the stream aligned.
        stream.readByte();
        if(stream.readByte() == 1) {
            building.depth = -1;
        }
        else {
            building.depth = 1;
        }

        // Position and draw offset are rotated once, here, by the angle chosen for this sprite;
        // paint and updateBounds then rotate them again by the owner's current drawAngle.
        int rotation = Entity.pickAngle(building.spriteIndex);
        int[] rotated = GameMidlet.rotate(building.posX, building.posY, rotation);
        building.posX = rotated[0];
        building.posY = rotated[1];
        rotated = GameMidlet.rotate(building.drawOffsetX, building.drawOffsetY, rotation);
        building.drawOffsetX = rotated[0];
        building.drawOffsetY = rotated[1];
        building.teamFlag = true;
        building.visible = false;
        building.hitFlash = 0;
        // Type 6 also needs sprite 57, which paint draws in place of the part once its hp reaches
        // 0.
        GameMidlet.setRequiredFrames(building.spriteIndex, 1);
        if(building.type == 6) {
            GameMidlet.setRequiredFrames(57, 1);
        }

        return building;
    }

    /**
     * Each non-negative index must be a valid position in buildings, since it is looked up
     * directly with elementAt.
     */
    public static void linkGroups(Enemy owner, Vector buildings) {
        int count = buildings.size();
        int i;
        for(i = 0; i < count; ++i) {
            Building building = (Building)buildings.elementAt(i);
            building.group = new Vector(4);
            int shift;
            for(shift = 0; shift <= 16; shift += 8) {
                // Shifts 0, 8 and 16 read link0, link1 and link2; the count in the top byte is not
                // read here.
                byte index = (byte)(building.groupMask >> shift);
                if(index >= 0) {
                    building.group.addElement(buildings.elementAt(index));
                }
            }

            // Layers the part relative to its owner; respawn subtracts the same owner depth.
            building.depth += owner.depth;
            GameScreen.queueEntity(building);
        }
    }

    public final void respawn() {
        // Undoes the owner-depth offset added by linkGroups before hp is refilled.
        this.depth -= this.owner.depth;
        this.hp = this.maxHp;
        this.active = true;
    }

    public final void paint(Graphics graphics) {
        this.owner.updateScreenPos();
        // The draw point is the owner's screen position plus the draw offset turned by the owner's
        // current angle.
        int[] rotated = GameMidlet.rotate(this.drawOffsetX, this.drawOffsetY, this.owner.drawAngle);
        int x = this.owner.screenX + rotated[0];
        int y = this.owner.screenY + rotated[1];
        switch(this.type) {
            case 2: {
                if(this.currentStep != null) {
                    this.currentStep.draw(graphics, x, y);
                    return;
                }

                GameMidlet.drawSprite(graphics, x, y, this.spriteIndex, 0, 0);
                return;
            }
            case 4: {
                // Frame values pack the animation frame into the low 4 bits and the angle index
                // above them.
                GameMidlet.drawSprite(graphics, x, y, this.spriteIndex, 0, this.frame | (GameScreen.findClosestAngleIndex(this.owner.drawAngle, this.spriteIndex) << 4));
                return;
            }
            case 5: {
                if(this.currentStep != null) {
                    this.currentStep.draw(graphics, x, y);
                    return;
                }

                // A type 5 part with no current animation step draws nothing.
                break;
            }
            case 6: {
                if(this.hp <= 0) {
                    GameMidlet.drawSprite(graphics, x, y, 57, 0, 0);
                    return;
                }

                int angleIndex = GameScreen.findClosestAngleIndex(this.owner.drawAngle, this.spriteIndex);
                int hitFrame = 0;
                // Frame 1 is the hit flash, drawn while hitFlash is still non-negative.
                if(this.hitFlash >= 0) {
                    ++hitFrame;
                }

                GameMidlet.drawSprite(graphics, x, y, this.spriteIndex, 0, hitFrame | (angleIndex << 4));
                return;
            }
            default: {
                if(this.hp <= 0) {
                    return;
                }

                int angleIndex = GameScreen.findClosestAngleIndex(this.owner.drawAngle, this.spriteIndex);
                int hitFrame = 0;
                if(this.hitFlash >= 0) {
                    ++hitFrame;
                }

                // Wobble is in world units and is converted to pixels by multiplying by 24 and
                // shifting right by 10: a wobbleX of 128 moves the sprite 3 pixels.
                GameMidlet.drawSprite(graphics, x + ((this.wobbleX * 24) >> 10), y + ((this.wobbleY * 24) >> 10), this.spriteIndex, 0, hitFrame | (angleIndex << 4));
                break;
            }
        }
    }

    public final void update() {
        // Type 6, 7 and default parts lower hitFlash again inside tick; for types 2, 4 and 5 tick
        // runs from here as well.
        this.hitFlash -= 100;
        switch(this.type) {
            case 2: 
            case 4: 
            case 5: {
                this.tick();
                return;
            }
            case 6: {
                return;
            }
            case 7: {
                if(this.hp > 0) {
                    this.updateWobble();
                    return;
                }

                break;
            }
            default: {
                if(this.hp <= 0) {
                    // A destroyed default-type part gives off an effect every fourth frame, with a
                    // random spread of plus or minus 20 degrees.
                    if(GameScreen.frameCount % 4 == 0) {
                        int effectType = Sprite.readAttribute(0, 106);
                        int spawnAngle = GameMidlet.randomRange(-20, 20);
                        int[] rotated = GameMidlet.rotate(this.drawOffsetX, this.drawOffsetY, this.owner.drawAngle);
                        // Pixel offsets are converted back to world units with a left shift by 10
                        // and division by 24, so 6 pixels becomes 256 units.
                        GameObject.spawn((rotated[0] << 10) / 24 + this.owner.posX, (rotated[1] << 10) / 24 + this.owner.posY, effectType, null, spawnAngle, 1, 0, 90, this.depth, this, false, null);
                    }
                }

                return;
            }
        }
    }

    public final void tick() {
        int count = this.group.size();
        int i;
        for(i = 0; i < count; ++i) {
            Building member = (Building)this.group.elementAt(i);
            if(member.hp <= 0) {
                // Stepping i back after a removal makes sure the element that shifted into this
                // index is still checked.
                this.group.removeElementAt(i);
                count = this.group.size();
                --i;
            }
        }

        switch(this.type) {
            case 2: 
            case 5: {

                this.advanceStep();
                return;
            }
            case 4: {
                // With a reload of 150 and steps of 100, the frame advances on every second tick:
                // 150, 50, -50.
                this.animTimer -= 100;
                if(this.animTimer <= 0) {
                    ++this.frame;
                    // Sprite records are 15 ints long; entry 1 is used as the frame count.
                    if(this.frame >= GameMidlet.spriteData[(this.spriteIndex * 15) + 1]) {
                        this.frame = 0;
                    }

                    this.animTimer = 150;
                }

                return;
            }
            case 6: {
                if(this.hp <= 0) {
                    return;
                }

                this.hitFlash -= 100;
                // A part with living group members does not look for collisions, so linked parts
                // must all be destroyed first.
                if(this.group.size() == 0) {
                    this.checkCollisions(false);
                }

                return;
            }
            case 7: {
                if(this.hp > 0) {
                    this.updateWobble();
                    this.hitFlash -= 100;
                    if(this.group.size() == 0) {
                        this.checkCollisions(false);
                    }
                }

                return;
            }
            default: {
                if(this.hp <= 0) {
                    if(GameScreen.frameCount % 4 == 0) {
                        int effectType = Sprite.readAttribute(0, 106);
                        int spawnAngle = GameMidlet.randomRange(-20, 20);
                        int[] rotated = GameMidlet.rotate(this.drawOffsetX, this.drawOffsetY, this.owner.drawAngle);
                        GameObject.spawn((rotated[0] << 10) / 24 + this.owner.posX, (rotated[1] << 10) / 24 + this.owner.posY, effectType, null, spawnAngle, 1, 0, 90, this.depth, this, false, null);
                    }

                    return;
                }

                this.hitFlash -= 100;
                if(this.group.size() == 0) {
                    this.checkCollisions(false);
                }
                break;
            }
        }     }

    public final void setAnimation(SpriteAnimation animation) {
        this.currentStep = animation;
    }

    public final boolean checkOverlap(Entity other) {
        // Contact with the player Fortress or a Minion is ignored and reported as no overlap.
        if(!(other instanceof Fortress) && !(other instanceof Minion)) {
            this.hitFlash = 60;
            // While the owner is alerted, hits still trigger the flash but cost no hp; hp is
            // clamped at 0.
            if(!this.owner.alerted) {
                this.hp -= other.contactDamage;
                if(this.hp < 0) {
                    this.hp = 0;
                }
            }

            if((other instanceof GameObject)) {
                // Passes the hit back to the GameObject so it can run its own overlap handling.
                other.checkOverlap(this);
            }

            return true;
        }

        return false;
    }

    private Building() {
        super();
    }

    protected final void updateBounds() {
        int[] rotated = GameMidlet.rotate(this.posX, this.posY, this.owner.drawAngle);
        int offsetX = rotated[0];
        int offsetY = rotated[1];
        // Produces screen-space bounds. The owner's world offset from the camera is converted to
        // pixels, and Y is flipped against screenHeight, so a larger world Y appears higher on the
        // screen.
        this.boundLeft = offsetX + (((this.owner.posX - GameScreen.cameraX) * 24) >> 10);
        this.boundTop = GameScreen.screenHeight - (((this.owner.posY - GameScreen.cameraY) * 24) >> 10) + offsetY;
        this.boundRight = this.boundLeft + this.width;
        this.boundBottom = this.boundTop + this.height;
    }
}
