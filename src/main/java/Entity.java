/*
 * Base class for game objects that live in fixed-point map coordinates. Y grows upward, and 1024
 * map units equal 24 screen pixels. Subclasses override the empty hooks, while the final helpers
 * place an entity at a spawn spot and move it. Movement is either a free heading or following a
 * target. The helpers also convert positions to pixel boxes and test those boxes against the view
 * and against other entities in GameScreen.entities. All of them read GameScreen camera state, and
 * move() also uses GameMidlet's shared scratch vectors.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Entity {
    /**
     * Map coordinates of the entity's centre; a larger posY is higher on screen, because
     * updateScreenPos flips y.
     */
    protected int posX, posY;
    public int depth;
    /**
     * mode 0 moves along angle in move(), mode 1 follows target; setAngle returns to 0, the attach
     * methods set 1.
     */
    protected int height, width, mode;
    /**
     * Offsets from target in map units; offsetY set to Integer.MAX_VALUE means the vertical
     * position is not pulled toward the target.
     */
    private int offsetX, offsetY;
    protected int speed;
    /**
     * Degrees as move() uses them: 0 moves up, 90 right, 180 down, 270 left.
     */
    protected int angle, drawAngle;

    protected int screenX, screenY;
    public int animTimer;
    public boolean active = true, visible, teamFlag;

    protected Entity target;
    public int flags;

    /**
     * wobbleX/wobbleY are added only to the drawn position, not to bounds or collisions; the
     * phases are degrees.
     */
    protected int wobbleY, wobbleX, wobblePhaseY, wobblePhaseX;
    /**
     * Pixel-space box filled by updateBounds and read by isInView and checkCollisions.
     */
    protected int boundRight, boundTop, boundBottom, boundLeft,
            contactDamage, spriteIndex;
    protected SpriteAnimation currentStep, nextStep;
    
    /**
     * Empty hooks that subclasses override; the base versions do nothing.
     */
    public void paint(Graphics g) {
    }

    public void update() {
    }

    public void tick() {
    }

    public void onHide() {
    }

    public void onEvent(int event, int value) {
    }

    public void attack() {
    }

    /**
     * Both base tests return false, so checkCollisions on a plain Entity never reports a hit.
     */
    protected boolean checkOverlap(Entity sprite) {
        return false;
    }

    protected boolean checkContact(Entity sprite) {
        return false;
    }

    // Places the sprite at one of the spawn spots selected by the set bits, chosen at random.
    protected final void positionBy(int state) {
        // bit counts set spawn bits in the fixed order 0x4, 0x1, 0x2, 0x8, 0x10 and onward, and
        // the idx-th one wins. With state 0x5, idx 1 picks the left edge (0x4) and idx 2 picks the
        // top-left spot (0x1). Once bit passes idx, no later branch can match.
        int bit = 0;
        int spotCount = GameMidlet.bitCount(state);
        int idx = GameMidlet.randomInt(spotCount) + 1;

        int bands = 24;

        // View size in map units; for a 240-pixel-wide screen, 240 << 10 / 24 = 10240.
        int screenWidthShifted = (GameScreen.screenWidth << 10) / bands;
        int screenHeightShifted = (GameScreen.screenHeight << 10) / bands;
        int partialScreenHeightShifted = screenHeightShifted * 3 >> 2;

        // Just off the left edge, in the top quarter of the view, heading right and slightly down.
        if ((state & 0x4) == 0x4) {
            bit++;
            if (1 == idx) {
                posX = GameScreen.cameraX - width;
                posY = GameScreen.cameraY + GameMidlet.randomRange(partialScreenHeightShifted + height, screenHeightShifted);
                angle = GameMidlet.randomRange(90, 160);
                drawAngle = angle;
                return;
            }
        }

        if ((state & 0x1) == 0x1 && ++bit == idx) {
            // Shift binds looser than minus, so this is (view width - width) / 2: above the top
            // edge, in the left half.
            posX = GameScreen.cameraX + GameMidlet.randomRange(0, screenWidthShifted - width >> 1);
            posY = GameScreen.cameraY + screenHeightShifted + height;
            angle = GameMidlet.randomRange(160, 180);
            drawAngle = angle;
        }

        if ((state & 0x2) == 0x2 && ++bit == idx) {
            posX = GameScreen.cameraX + GameMidlet.randomRange(width + screenWidthShifted >> 1, screenWidthShifted);
            posY = GameScreen.cameraY + screenHeightShifted + height;
            angle = GameMidlet.randomRange(180, 200);
            drawAngle = angle;
        }

        if ((state & 0x8) == 0x8 && ++bit == idx) {
            posX = GameScreen.cameraX + screenWidthShifted + width;
            posY = GameScreen.cameraY + GameMidlet.randomRange(partialScreenHeightShifted + height, screenHeightShifted);
            angle = GameMidlet.randomRange(200, 270);
            drawAngle = angle;
        }

        if ((state & 0x10) == 0x10 && ++bit == idx) {
            posX = GameScreen.cameraX + GameMidlet.randomRange(0, screenWidthShifted - width >> 1);
            posY = GameScreen.cameraY - height;
            angle = GameMidlet.randomRange(0, 20);
            drawAngle = angle;
        }

        if ((state & 0x20) == 0x20 && ++bit == idx) {
            posX = GameScreen.cameraX + GameMidlet.randomRange(width + screenWidthShifted >> 1, screenWidthShifted);
            posY = GameScreen.cameraY - height;
            angle = GameMidlet.randomRange(340, 360);
            drawAngle = angle;
        }

        if ((state & 0x40) == 0x40 && ++bit == idx) {
            posX = GameScreen.cameraX - width;
            posY = GameScreen.cameraY + GameMidlet.randomRange(height, screenHeightShifted >> 1);
            angle = GameMidlet.randomRange(20, 90);
            drawAngle = angle;
        }

        if ((state & 0x80) == 0x80 && ++bit == idx) {
            posX = GameScreen.cameraX + screenWidthShifted + width;
            posY = GameScreen.cameraY + GameMidlet.randomRange(height, screenHeightShifted >> 1);
            angle = GameMidlet.randomRange(270, 340);
            drawAngle = angle;
        }

        if ((state & 0x100) == 0x100 && ++bit == idx) {
            if (GameScreen.player.posX < 0) {
                posX = GameScreen.cameraX + (screenWidthShifted >> 1);
            } else {
                posX = GameScreen.player.posX;
            }

            posY = GameScreen.cameraY + screenHeightShifted + GameScreen.player.height;
            angle = GameMidlet.randomRange(160, 200);
            drawAngle = angle;
        }

        if ((state & 0x200) == 0x200 && ++bit == idx) {
            if (GameScreen.player.posX < 0) {
                posX = GameScreen.cameraX + (screenWidthShifted >> 1);
            } else {
                posX = GameScreen.player.posX;
            }

            posY = GameScreen.cameraY - height;
            angle = GameMidlet.randomRange(-20, 20);
            if (angle < 0) {
                angle += 360;
            }
            drawAngle = angle;
        }

        if ((state & 0x400) == 0x400 && ++bit == idx) {
            posX = GameScreen.cameraX - width;
            posY = GameScreen.cameraY + (screenHeightShifted >> 1) + height;
            angle = GameMidlet.randomRange(70, 110);
            drawAngle = angle;
        }

        if ((state & 0x800) == 0x800 && ++bit == idx) {
            posX = GameScreen.cameraX + screenWidthShifted + width;
            posY = GameScreen.cameraY + (screenHeightShifted >> 1) + height;
            angle = GameMidlet.randomRange(250, 290);
            drawAngle = angle;
        }

        // If GameScreen.enemy is null, the position and angle stay unchanged even though this spot
        // was chosen.
        if ((state & 0x1000) == 0x1000 && ++bit == idx && GameScreen.enemy != null) {
            Entity sprite = GameScreen.enemy;
            posX = sprite.posX;
            posY = sprite.posY;
            angle = sprite.angle;
            drawAngle = angle;
        }

        if ((state & 0x2000) == 0x2000 && ++bit == idx) {
            // Picks a pixel position inside the screen, then converts it to map units the same way
            // as the view size.
            posX = GameScreen.cameraX + (GameMidlet.randomRange(width, GameScreen.screenWidth - width) << 10) / bands;
            posY = GameScreen.cameraY + (GameMidlet.randomRange(height, GameScreen.screenHeight - height) << 10) / bands;
            angle = 180;
            drawAngle = 180;
        }
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Setting a heading always drops follow mode, so a later move() travels straight.
     */
    public final void setAngle(int angle) {
        this.angle = angle;
        mode = 0;
    }

    public final void addFlags(int mask) {
        flags |= mask;
    }

    public final void removeFlags(int mask) {
        // Bits are cleared only if every bit of mask is set; flags 0b101 with mask 0b011 stays
        // 0b101. Subtraction equals clearing only in that case.
        if ((flags & mask) == mask) {
            flags -= mask;
        }
    }

    /**
     * Adds flag 256, switches to free motion and, if the camera was following this entity,
     * releases the camera.
     */
    public final void setMotion(int angle, int speed) {
        addFlags(256);
        setAngle(angle);
        this.speed = speed;
        if (GameScreen.cameraTarget == this) {
            GameScreen.setCameraTarget(null, false);
        }
    }

    protected void drawEffect(int delta) {
        // While flag 1 is set, each call plays track 23. When randomInt(100) is below 20, it also
        // spawns a GameObject at a random point in the entity's box, three depth units above it.
        if ((flags & 1) == 1) {
            if (GameMidlet.randomInt(100) < 20) {
                GameObject.spawn(GameMidlet.randomRange(posX - (width >> 1), posX + (width >> 1)), GameMidlet.randomRange(posY - (height >> 1), posY + (height >> 1)), GameScreen.constants[6], null, drawAngle, 1, 0, -2, depth + 3, null, true, null);
            }

            GameMidlet.playTrack(23);
        }
    }

    protected final void updateScreenPos() {
        // Map-to-pixel conversion: subtract the camera, scale by 24/1024, then flip y so that map
        // up is screen up.
        screenX = (posX + wobbleX - GameScreen.cameraX) * 24 >> 10;
        screenY = GameScreen.screenHeight - (((posY + wobbleY - GameScreen.cameraY) * 24) >> 10);
    }

    protected void updateBounds() {
        boundLeft = (posX - GameScreen.cameraX - (width >> 1)) * 24 >> 10;
        // boundTop comes from the top edge (posY + height/2), and boundBottom lies below it in
        // screen pixels.
        boundTop = GameScreen.screenHeight - (((posY - GameScreen.cameraY + (height >> 1)) * 24) >> 10);
        boundRight = boundLeft + (width * 24 >> 10);
        boundBottom = boundTop + (height * 24 >> 10);
    }

    protected boolean isNearView() {
        // speedToStep(140) is 199, so the margin is (2048 + 199) * 5 = 11235 map units. It applies
        // only below the view; above the view the exact top edge is used.
        int margin = (2048 + speedToStep(140)) * 5;

        // left and right in map coordinates
        int left;
        int right = (left = posX - (width >> 1)) + width;

        // bottom and top in map coordinates
        int bottom;
        int top = (bottom = posY - (height >> 1)) + height;

        // gone below the view while heading down, or above it while heading up
        if ((bottom < GameScreen.cameraY - margin && angle >= 90 && angle <= 270)
                || (top > GameScreen.cameraY + (GameScreen.screenHeight << 10) / 24 && (angle < 90 || angle > 270))) {
            return false;
        }

        // left the map to the left or right while heading further out
        if (((right < 0 && angle >= 180) || (left > GameScreen.world.getMapWidth() << 10 && angle <= 180))) {
            return false;
        }

        return true;
    }

    public final boolean isInView() {
        updateBounds();

        // Strict comparisons: a box that only touches a screen edge is not in view.
        if (boundRight > 0 && boundLeft < GameScreen.screenWidth && boundBottom > 0 && boundTop < GameScreen.screenHeight) {
            return true;
        }
        return false;
    }

    protected final boolean checkCollisions(boolean contact) {
        Vector entities = GameScreen.entities;

        int size = entities.size();
        // Only entities in the same depth band collide; depths 20 to 39 share band 1.
        int catA = depth / 20;
        boolean teamA = teamFlag;

        updateBounds();
        int collisionFlag = 0;

        for (int i = 0; i < size; ++i) {
            Entity sprB;
            // Skips inactive, hidden and same-team entities, including this one; updateBounds is
            // also refreshed on each candidate.
            if ((sprB = (Entity) entities.elementAt(i)).active && sprB.visible && sprB != this) {
                if (sprB.teamFlag == teamA) {
                    continue;
                }

                sprB.updateBounds();

                // Inclusive box test. Each overlapping candidate gets its hook called, so hook
                // side effects run for all of them, not just the first hit.
                if (catA == sprB.depth / 20 && boundLeft <= sprB.boundRight && boundTop <= sprB.boundBottom && boundRight >= sprB.boundLeft && boundBottom >= sprB.boundTop) {
                    if (!contact) {
                        if (checkOverlap(sprB)) {
                            ++collisionFlag;
                        }
                    } else {
                        if (checkContact(sprB)) {
                            ++collisionFlag;
                        }
                    }
                }
            }
        }

        if (collisionFlag > 0) {
            return true;
        }

        return false;
    }

    /**
     * Follow target exactly; the entity closes in at speed units per move() distance supplied by
     * the caller.
     */
    public void attachTo(Entity target, int speed) {
        this.target = target;
        mode = 1;
        offsetX = 0;
        offsetY = 0;
        this.speed = speed;
    }

    public final void attachWithOffset(Entity target, int dx, int dy, int speed) {
        this.target = target;
        mode = 1;
        // dx and dy are in twentieths of 1024 map units; dx 10 gives 10240 / 20 = 512.
        offsetX = (dx << 10) / 20;
        // -50 keeps the current vertical position
        if (dy == -50) {
            offsetY = Integer.MAX_VALUE;
        } else {
            // offsetY is subtracted from target.posY, so a positive dy places this entity below
            // the target.
            offsetY = (dy << 10) / 20;
        }
        this.speed = speed;
    }

    public final boolean move(int distance) {
        int targetX;
        int targetY;

        switch (mode) {
            case 0:
                // Mode 0 never returns true; a non-positive distance leaves the position
                // unchanged.
                if (distance > 0) {
                    posX += distance * GameMidlet.sin(angle) / 255;
                    posY += distance * GameMidlet.cos(angle) / 255;
                }
                break;
            case 1:
                // With no target, or an inactive one, nothing moves and false is returned.
                if (target != null && target.active) {
                    targetX = target.posX + offsetX;
                    targetY = posY;

                    if (offsetY != Integer.MAX_VALUE) {
                        targetY = target.posY - offsetY;
                    }

                    // vecA, vecB and vecC are shared statics, so nothing else may use them between
                    // here and the end of this branch.
                    GameMidlet.vecB[0] = posX;
                    GameMidlet.vecB[1] = posY;
                    GameMidlet.vecA[0] = targetX;
                    GameMidlet.vecA[1] = targetY;

                    GameMidlet.subtract(GameMidlet.vecA, GameMidlet.vecB, GameMidlet.vecC);

                    // Steps distance units toward the target. If the target is no farther than
                    // that, the entity snaps onto it so the equality test below reports arrival.
                    if (GameMidlet.vectorLength(GameMidlet.vecC) > distance) {
                        GameMidlet.scaleVector(GameMidlet.vecC, distance, GameMidlet.vecA);
                        posX += GameMidlet.vecA[0];
                        posY += GameMidlet.vecA[1];
                    } else {
                        posX = targetX;
                        posY = targetY;
                    }

                    if (posX == targetX && posY == targetY) {
                        return true;
                    }

                    // Heading is measured against the upward reference vector (0, 5000), so it
                    // matches the degree convention of mode 0.
                    angle = GameMidlet.angle(0, 5000, targetX - posX, targetY - posY);
                }
                break;
        }

        return false;
    }

    protected static int pickAngle(int block) {
        // spriteData holds 15-short records per block: [2] is the count of directions, [9] the
        // first angle and [10] the step between them.
        short count = GameMidlet.spriteData[block * 15 + 2];

        int angle = GameMidlet.spriteData[block * 15 + 9];
        short inc = GameMidlet.spriteData[block * 15 + 10];
        int index0 = -1;
        int index180 = -1;
        int index270 = -1;
        int index90 = -1;
        int updateAngle = angle;

        // Only exact matches count, so an angle written as 450 does not match 90.
        for (int i = 0; i < count; ++i) {
            if (angle == 0) {
                index0 = i;
            } else if (angle == 90) {
                index90 = i;
            } else if (angle == 180) {
                index180 = i;
            } else if (angle == 270) {
                index270 = i;
            }

            angle += inc;
        }

        // Preference order is 0, 180, 90, 270. Start 90, step 90, count 3 yields 90, 180, 270 and
        // returns 180. With no match, the first angle is kept.
        if (index0 >= 0) {
            updateAngle = 0;
        } else if (index180 >= 0) {
            updateAngle = 180;
        } else if (index90 >= 0) {
            updateAngle = 90;
        } else if (index270 >= 0) {
            updateAngle = 270;
        }

        return updateAngle;
    }

    protected static int speedToStep(int speed) {
        // Integer steps truncate at each division; speed 140 goes 143360, 1433600, 39822, 3982,
        // 199.
        return (speed << 10) * 10 / 36 / 10 / 20;
    }

    public void deactivate() {
        active = false;
    }

    protected final void advanceStep() {
        // When the current step reports completion, nextStep takes over; nextStep is not cleared,
        // and if it is null, stepping stops.
        if (currentStep != null && currentStep.advance()) {
            currentStep = nextStep;
        }

    }

    protected final void updateWobble() {
        // The phase keeps within 0 to 359 as long as it starts there and each increment is under
        // 360.
        wobbleY = GameMidlet.sin(wobblePhaseY) >> 3;
        wobblePhaseY += GameMidlet.randomRange(2, 8);

        if (wobblePhaseY >= 360) {
            wobblePhaseY -= 360;
        }

        wobbleX = GameMidlet.cos(wobblePhaseX) >> 3;
        wobblePhaseX += GameMidlet.randomRange(2, 8);

        if (wobblePhaseX >= 360) {
            wobblePhaseX -= 360;
        }

    }
}
