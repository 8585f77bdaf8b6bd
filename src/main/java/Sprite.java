/*
 * Game entity with hit points that moves, fires and takes damage. load reads a per-type attribute
 * table and per-type offset table once, and every other method reads from those tables. spawn
 * builds a leader, adds up to four followers in a formation, and queues each one with GameScreen.
 * update and tick drive movement, attacks on a cooldown, collisions and script signals. Once hit
 * points reach zero, updateState either ends the sprite at once or puts it through a turning,
 * accelerating phase before it is hidden.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Sprite extends Entity {

	/**
	 * Incremented in tick by each sprite that passes the visibility checks.
	 */
	public static int liveCount = 0;
	
	// Index of this sprite's record in the attribute table
	private int typeId;
	
	/**
	 * Phase used by updateState after hit points run out. 0 picks the next phase, 1 ends on the
	 * following call, and 2 and 3 turn and speed up.
	 */
	private int state;
	private int hitPoints;
	/**
	 * Lowered by 100 per tick. After an attack it is refilled with a random value between
	 * attributes 6 and 7.
	 */
	private int cooldown;
	/**
	 * Counts up in phase 1 and counts down the animation duration in phases 2 and 3.
	 */
	private int phaseTimer;
	/**
	 * Used in movement mode 2: the step is added to the angle each update, and the travel sums its
	 * absolute value until it reaches the limit.
	 */
	private int angleStep;
	private int angleTravel;
	private int angleLimit;
	/**
	 * Shake cycle for types whose attribute 1 is 1: the timer switches between a calm spell and a
	 * shaking spell, and the offsets are the current random displacement.
	 */
	private int shakeTimer;
	private int shakeAmount;
	private int shakeOffsetX;
	private int shakeOffsetY;
	private int frame;
	
	// Per-type records (20 values each) and per-type offset tables, loaded once
	private static int[] attributes = null;
	private static int[][] offsetTable = null;
	
	// Methods
	public static void load(DataInputStream stream) throws IOException {
		
		// Byte length of the block, used only to skip it once the tables are already loaded.
		int bytesRead = stream.readShort();
			
		if (attributes == null) {
			int total = stream.readShort();
			
			// Each type gets 20 int slots. Slots 12, 13 and 14 hold packed bytes that
			// readAttribute unpacks for indices 100 to 107.
			attributes = new int[total * 20];
			offsetTable = new int[total][];

			for (int i = 0; i < total; i++) {
				int offset = (i * 20);
				
				attributes[offset] = stream.readShort();
				attributes[offset + 19] = stream.readShort();
			
				int frame = stream.readByte();

				// A nonzero byte is a 1-based bit position in the sprite's flags word. It becomes
				// the count of set flag bits up to and including that position. With flags 0b1011
				// and byte 4, bits 0, 1 and 3 are counted, so the frame becomes 3.
				if (frame > 0) {
					int object = attributes[offset];
					int flags = GameMidlet.spriteData[(object * 15) + 11];
					int mask = 1 << (frame - 1);
					int counter = 0;

					for (int j = 0; j < 16; j++) {
						if ((flags & (1 << j)) > 0) {
							counter++;
						}
						
						if ((1 << j & mask) == mask) {
							frame = counter;
							break;
						}
					}
				}

				attributes[offset + 18] = frame;
				
				for (int j = 1; j < 5; j++) {
					attributes[offset + j] = stream.readByte();
				}

				attributes[offset + 5] = stream.readShort();
				attributes[offset + 8] = stream.readShort();
				attributes[offset + 17] = stream.readShort();
				attributes[offset + 6] = stream.readShort();
				attributes[offset + 7] = stream.readShort();
				attributes[offset + 15] = stream.readByte();
				attributes[offset + 12]	= stream.readInt();
				attributes[offset + 13] = stream.readShort();
				attributes[offset + 14] = stream.readShort();

				int ratio = pickAngle((short) attributes[offset]);
				int limit = stream.readByte();

				// Each offset row holds 5 ints: rotated x, rotated y, and a raw byte at column 2.
				offsetTable[i] = new int[limit * 5];

				for (int j = 0; j < limit; j++) {
					int offset2 = j * 5;
					// Offsets are scaled to 75 percent with truncating division: 10 gives 7 and
					// -10 gives -7. They are then rotated by the angle taken from the sprite
					// index.
					int xOffset = stream.readByte() * 75/100;
					int yOffset = stream.readByte() * 75/100;
					
					offsetTable[i][offset2 + 2] = stream.readByte();

					int[] dest = GameMidlet.rotate(xOffset, yOffset, ratio);

					offsetTable[i][offset2] = dest[0];
					offsetTable[i][offset2 + 1] = dest[1];
				}
			}
		}
		else {
			// Any later call only skips the block, so the first stream loaded defines every type.
			stream.skipBytes(bytesRead);
		}
	}
	
	/**
	 * Indices below 20 read a slot directly. Indices 100 to 107 return one sign-extended byte:
	 * 100, 102, 103 and 104 are bytes 0 to 3 of slot 12; 105 and 107 are bytes 0 and 1 of slot 13;
	 * 101 and 106 are bytes 0 and 1 of slot 14. If slot 12 is 0xFF05, index 100 gives 5 and index
	 * 102 gives -1.
	 */
	public static int readAttribute(int type, int index) {
		int offset = (type * 20);
		
		switch (index) {
		case 100:
			return (byte) attributes[offset + 12];
		case 101:
			return (byte) attributes[offset + 14];
		case 102:
			return (byte) (attributes[offset + 12] >> 8);
		case 103:
			return (byte) (attributes[offset + 12] >> 16);
		case 104:
			return (byte) (attributes[offset + 12] >>> 24);
		case 105:
			return (byte) attributes[offset + 13];
		case 106:
			return (byte) (attributes[offset + 14] >> 8);
		case 107:
			return (byte) (attributes[offset + 13] >> 8);
		}
		
		return attributes[offset + index];
	}
	
	public static int getTableValue(int index, int row, int column) {
	
		int offset = row * 5;
		
		// Column 5 is not stored. It returns the number of rows for the type, and the row argument
		// is ignored.
		switch (column) {
		case 5:
			return offsetTable[index].length / 5;
		}

		return offsetTable[index][offset + column];
	}
	
	public static Sprite spawn(int edgeMask, int type, int angle, int formation, int depth) {	
		// Only the leader is returned; followers are just queued. Passing Integer.MIN_VALUE as
		// angle keeps the default angle.
		Sprite leader = new Sprite();
		
		leader.typeId = type;
		leader.spriteIndex = readAttribute(type, 0);
		
		// Pixel size is turned into world units by shifting left 10 and dividing by 24, so 48
		// pixels become 2048.
		leader.width = (GameMidlet.spriteData[leader.spriteIndex * 15 + 4] << 10) / 24;
		leader.height = (GameMidlet.spriteData[leader.spriteIndex * 15 + 5] << 10) / 24;
		
		// Flags 4 and 8 are kept only if the sprite has a frame at 90 or 270 degrees
		int firstAngle;
		int angleInc = 0;
		firstAngle = GameMidlet.spriteData[leader.spriteIndex * 15 + 9];
		angleInc = GameMidlet.spriteData[leader.spriteIndex * 15 + 10];
		short angleCount = GameMidlet.spriteData[leader.spriteIndex * 15 + 2];
		
		// Bit 4 is cleared, then set again only if stepping from firstAngle by angleInc hits
		// exactly 90 within angleCount values. With first 0 and step 45, 90 is the third value, so
		// angleCount must be at least 3.
		if ((edgeMask & 4) == 4) {
			edgeMask ^= 4;
			
			for (int i = 0, k = firstAngle; i < angleCount; i++) {
				if (k == 90) {
					edgeMask |= 4;
					
					break;
				}
				else if (k > 90) {
					break;
				}
				
				k += angleInc;
			}
		}
		
		// Same test as above for bit 8 and 270 degrees.
		if ((edgeMask & 8) == 8) {
			edgeMask ^= 8;
			
			for (int i = 0, k = firstAngle; i < angleCount; i++) {
				if (k == 270) {
					edgeMask |= 8;
					
					break;
				}
				else if (k > 270) {
					break;
				}
				
				k += angleInc;
			}
		}
		
		leader.positionBy(edgeMask);
		leader.depth = depth;
		leader.speed = readAttribute(type, 5);
		
		if (angle != Integer.MIN_VALUE) {
			leader.angle = angle;
			leader.drawAngle = angle;
		}
		
		// Runs after typeId is set, because it reads this type's attributes.
		leader.initialize(null);
		GameScreen.queueEntity(leader);
		
		if (readAttribute(leader.typeId, 1) == 1) {
			GameMidlet.playTrack(17);
		}
		
		int x = 0;
		int y = 0;
		Sprite follower = null;
		
		// Spacing is the leader's size plus spriteData[94] shifted right by 3 pixels. A value of
		// 80 adds 10 pixels, which is 426 world units.
		x = leader.width + (((GameMidlet.spriteData[94] >> 1) >> 2) << 10) / 24;
		y = leader.height + (((GameMidlet.spriteData[94] >> 1) >> 2) << 10) / 24;
		
		// Extra sprites placed around the first one according to the formation
		switch (formation) {
		case 0:
            break;
		case 1:
			follower = new Sprite();
			follower.posX = -x;
			follower.posY = 0;
			positionRelative(follower, leader);
           
            break;
		case 2:
			follower = new Sprite();
			follower.posX = 0;
			follower.posY = -y;
			positionRelative(follower, leader);
            
            break;
		case 3:
			for (int i = 1; i < 3; i++) {
				follower = new Sprite();
				follower.posX = -(i * x);
				follower.posY = 0;
				positionRelative(follower, leader);
			}
			
            break;
		case 4:
			for (int i = 1; i < 3; i++) {
				follower = new Sprite();
				follower.posX = 0;
				follower.posY = -(i * y);
				positionRelative(follower, leader);
			}
				
            break;
		case 5:
			follower = new Sprite();
			follower.posX = x >> 1;
			follower.posY = -y;
			positionRelative(follower, leader);

			follower = new Sprite();
			follower.posX = -x >> 1;
			follower.posY = -y;
			positionRelative(follower, leader);
				
            break;
		case 6:
			for (int i = 1; i < 4; i++) {
				follower = new Sprite();
				follower.posX = -(i * x);
				follower.posY = 0;
				positionRelative(follower, leader);
			}
			
            break;
		case 7:
			for (int i = 1; i < 4; i++) {
				follower = new Sprite();
				follower.posX = 0;
				follower.posY = -(i * y);
				positionRelative(follower, leader);
			}
				
            break;
		case 8:
			follower = new Sprite();
			follower.posX = -x;
			follower.posY = 0;
			positionRelative(follower, leader);

			follower = new Sprite();
			follower.posX = -x;
			follower.posY = -y;
			positionRelative(follower, leader);
				
			follower = new Sprite();
			follower.posX = 0;
			follower.posY = -y;
			positionRelative(follower, leader);
				
            break;
		case 9:
			follower = new Sprite();
			follower.posX = -x;
			follower.posY = 0;
			positionRelative(follower, leader);

			follower = new Sprite();
			follower.posX = -(x + (x >> 1));
			follower.posY = -y;
			positionRelative(follower, leader);
				
			follower = new Sprite();
			follower.posX = (x >> 1);
			follower.posY = -y;
			positionRelative(follower, leader);
				
            break;
		case 10:
			follower = new Sprite();
			follower.posX = -x;
			follower.posY = -y;
			positionRelative(follower, leader);

			follower = new Sprite();
			follower.posX = -(x >> 1);
			follower.posY = -(y * 2);
			positionRelative(follower, leader);
				
			follower = new Sprite();
			follower.posX = (x >> 1);
			follower.posY = -(y * 2);
			positionRelative(follower, leader);
				
			follower = new Sprite();
			follower.posX = x;
			follower.posY = -y;
			positionRelative(follower, leader);
				
            break;
		case 11:
			follower = new Sprite();
			follower.posX = -x;
			follower.posY = 0;
			positionRelative(follower, leader);

			follower = new Sprite();
			follower.posX = -(x + (x >> 1));
			follower.posY = -y;
			positionRelative(follower, leader);
				
			follower = new Sprite();
			follower.posX = -(x >> 1);
			follower.posY = -y;
			positionRelative(follower, leader);
				
			follower = new Sprite();
			follower.posX = x >> 1;
			follower.posY = -y;
			positionRelative(follower, leader);
				
            break;
		default:
			return leader;
        }
		
		
		return leader;
	}
	
	// Methods
	public final void update() {
		// Once hit points are gone, a true result from updateState hides the sprite and raises
		// script signal 100.
		if (hitPoints <= 0) {
			if (updateState()) {
				visible = false;
				ScriptRunner.signal(100, this);
				
				return;
			}
			
			updateMovement();
			advanceStep();

			return;
		}
		
		updateMovement();
		advanceStep();

		boolean inView = false;
		
		// inView is assigned before the && test, so it is always set. Flag 256 is cleared the
		// first time the sprite is out of view, so signal 100 fires only once there. Signal 101
		// fires on every call while in view.
		if (!(inView = isInView()) && (flags & 256) == 256) {
			flags -= 256;
			ScriptRunner.signal(100, this);
		}
		
		if (inView) {
			ScriptRunner.signal(101, this);
		}
		
		checkCollisions(true);
	}
	
	public final void tick() {
		boolean inView = false;
		
		// Sprites outside both the view and the near area are hidden. After the world is complete,
		// only sprites fully in view stay.
		if (!(inView = isInView()) && !isNearView()) {
			visible = false;
			return;
		}
		
		if (GameScreen.world.isComplete() && !inView) {
			visible = false;
			return;
		}
		
		liveCount++;

		if (hitPoints <= 0) {
			// With hit points gone, the sprite deals no contact damage.
			contactDamage = 0;

			if (updateState()) {
				visible = false;
				return;
			}

			if (GameScreen.player.isStormOn()) {
				return;
			}
			
			updateMovement();
			advanceStep();

			return;
		}
		
		// While the player's storm is on, living sprites only check collisions and do not move or
		// fire.
		if (GameScreen.player.isStormOn()) {
			checkCollisions(false);
			return;
		}
		
		// The cooldown keeps falling while GameScreen.state is not 13, so it can go below zero. An
		// attack fires only when the cooldown is at or below zero, the state is 13 and the sprite
		// is in view.
		if (cooldown > 0 || GameScreen.state != 13) {
			cooldown -= 100;
		}
		else {
			if (inView) {
				attack();
				cooldown = GameMidlet.randomRange(readAttribute(typeId, 6), readAttribute(typeId, 7));
			}
		}
		
		updateMovement();
		advanceStep();
		checkCollisions(false);
	}
		
	public final void paint(Graphics graphics) {
		updateScreenPos();

		int shadowSprite;
		int rotation = GameScreen.findClosestAngleIndex(drawAngle, spriteIndex);

		// A shadow exists when attribute 19 is not negative. It is drawn offset by half the depth
		// on both axes.
		if ((shadowSprite = readAttribute(typeId, 19)) >= 0) {
			GameMidlet.drawSprite(graphics, (screenX + (depth >> 1)), (screenY + (depth >> 1)), shadowSprite, 0, GameScreen.findClosestAngleIndex(drawAngle, shadowSprite) << 4);
		}

		if (currentStep != null) {
			currentStep.draw(graphics, screenX, screenY);		
		}
		else {
			// Shaking types stay calm for 750 and then shake for 250, with an amount from 5 to 15.
			// New offsets are rolled on even frames, and the shaken copy is drawn under the normal
			// one.
			if (readAttribute(typeId, 1) == 1) {	
				shakeTimer -= 100;
				
				if (shakeTimer <= 0) {
					if (shakeAmount > 0) {
						shakeAmount = 0;
						shakeTimer = 750;
					}
					else {
						shakeAmount = GameMidlet.randomRange(5, 15);
						shakeTimer = 250;
					}
				}
				
				if (shakeAmount > 0) {
					if (GameScreen.frameCount % 2 == 0) {
						shakeOffsetX = GameMidlet.randomRange(-shakeAmount, shakeAmount);
						shakeOffsetY = GameMidlet.randomRange(-shakeAmount, shakeAmount);
					}
				
					GameMidlet.drawSprite(graphics, screenX + shakeOffsetX, screenY + shakeOffsetY, spriteIndex, frame, rotation << 4);
				}
			}
			
			GameMidlet.drawSprite(graphics, screenX, screenY, spriteIndex, frame, rotation << 4);
		}
	}
	
	public final void onHide() {
		// Zero hit points send the next update or tick down the death path.
		hitPoints = 0;
	}
	
	public final void onEvent(int type, int data) {
		switch (type) {
		case 0:
			// Sets hit points to a percentage of attribute 8: data 50 with attribute 40 gives 20.
			hitPoints = (readAttribute(typeId, 8) * data / 100);
			
			break;
		case 1:
			speed = data;
			
			break;
		case 2:
			teamFlag = (data == 1);
			
			break;
		}
	}
		
	// Constructors
	private Sprite() {

	}
	
	// Methods
	private void initialize(Sprite source) {
		nextStep = SpriteAnimation.create(readAttribute(typeId, 100));
		hitPoints = readAttribute(typeId, 8);
			
		// Campaigns 1 and 2 both add 125 percent, so 40 hit points become 90.
		if (GameScreen.campaignIndex == 1) {
			hitPoints += (hitPoints * 125 / 100);
		}
		else if (GameScreen.campaignIndex == 2) {
			hitPoints += (hitPoints * 125 / 100);
		}
		
		contactDamage = readAttribute(typeId, 17);
	
		state = 0;
		currentStep = nextStep;
		frame = readAttribute(typeId, 18);
		
		wobbleX = 0; wobblePhaseX = 0;
		wobbleY = 0; wobblePhaseY = 0;
		
		active = true;
		teamFlag = true;
		
		if (readAttribute(typeId, 1) == 1) {
			// Each shaking type starts its shake cycle at a random point.
			shakeTimer = GameMidlet.randomInt(750);
		}
	}
	
	private static void positionRelative(Sprite sprite, Sprite parent) {
		// Each branch comes to 360 minus the parent's angle, so a parent at 90 rotates the offset
		// by 270.
		int theta = 180 + (180 - parent.angle);
		
		if (parent.posX < GameScreen.cameraX) {
			theta = 270 + (90 - parent.angle);
		}
		else if (parent.posX > GameScreen.cameraX + (GameScreen.screenWidth << 10) / 24) {
			theta = 90 + (270 - parent.angle);
		}
	
		int[] dest = GameMidlet.rotate(sprite.posX, sprite.posY, theta);
				
		sprite.posX = parent.posX + dest[0];
		sprite.posY = parent.posY + dest[1];
		sprite.speed = parent.speed;
		sprite.typeId = parent.typeId;
		sprite.spriteIndex = parent.spriteIndex;
		sprite.width = parent.width;
		sprite.height = parent.height;
		sprite.depth = parent.depth;
		sprite.angle = parent.angle;
		sprite.drawAngle = parent.drawAngle;
			
		// Fields are copied from the parent before initialize, because initialize reads typeId.
		sprite.initialize(parent);
		GameScreen.queueEntity(sprite);
	}
	
	private void updateMovement() {
		updateWobble();
		
		int velocity = speedToStep(speed);
		int levelType = GameScreen.world.getLevelType();
		
		// Level types 9 and 10 move 75 percent faster, so 40 becomes 70.
		if (levelType == 9 || levelType == 10) {
			velocity = velocity * 175 / 100;
		}
		
		// A true result from move ends any special mode, drops the target and raises signal 104.
		if (move(velocity)) {
			mode = 0;
			target = null;
			ScriptRunner.signal(104, this);
		}
		
		switch (mode) {
		case 2:
			// Turning stops once total travel reaches the limit, but the step that reaches it is
			// still applied.
			angleTravel += Math.abs(angleStep);

			if (angleTravel >= angleLimit) {
				angleTravel = 0;
				mode = 0;
			}

			angle += angleStep;
			drawAngle += angleStep;

			int theta = angle;

			if (velocity > 0) {
				// Mode 2 adds velocity times sine and cosine of the angle, divided by 255, on top
				// of move.
				posX += ((velocity * GameMidlet.sin(theta)) / 255);
				posY += ((velocity * GameMidlet.cos(theta)) / 255);
			}

			break;
		}
	}
	
	public final void attack() {
		// Each volley aims within 5 degrees of the current angle.
		int orientation = GameMidlet.randomRange(angle - 5, angle + 5);
		int type = typeId;
		
		if (offsetTable[type] != null) {
			int count = getTableValue(type, 0, 5);
			int amount;

			if ((amount = readAttribute(typeId, 3)) > 0) {
				for (int i = 0; i < count; i++) {
					// Each offset row is rotated by the volley angle and converted to world units;
					// y is subtracted.
					int[] dest = GameMidlet.rotate(getTableValue(type, i, 0), getTableValue(type, i, 1), orientation);
					
					int posX = this.posX + (((dest[0]) << 10) / 24);
					int posY = this.posY - (((dest[1]) << 10) / 24);
					
					int object = readAttribute(typeId, 101);
					int speed = GameObject.getRecordValue(object, 1);
					
					// A projectile slower than this sprite takes the sprite's speed plus 10
					// instead.
					if (this.speed > speed) {
						speed = this.speed + 10;
					}

					int levelType = GameScreen.world.getLevelType();
					
					if (levelType == 9 || levelType == 10) {
						speed = speed * 180 / 100;
					}
					
					int total = readAttribute(typeId, 6);
					// Attribute 3 shots per row are spaced by gap: attribute 6 of 600 with 3 shots
					// gives 100, so the shots use 0, 100 and 200.
					int gap = total / (amount << 1);

					for (int j = 0; j < amount; j++) {
						GameObject.spawn(posX, posY, object, this, orientation, 1, j * gap, speed, depth - 1, this, true, null);
					}
				}
			}
		}
	}
	
	protected final boolean checkOverlap(Entity compareTo) {
		if (compareTo instanceof GameObject) {
			// A GameObject applies its own side of the overlap, and damage here still follows. For
			// types whose attribute 1 is 1, other entities cause no damage and return false.
			compareTo.checkOverlap(this);
		}
		else if (readAttribute(typeId, 1) == 1) {
			return false;
		}
		
		// A Fortress or Minion destroys the sprite outright, whatever its contact damage.
		if (compareTo instanceof Fortress || compareTo instanceof Minion) {
			hitPoints = 0;
		}
		
		hitPoints -= compareTo.contactDamage;

		// A kill is credited only when the other entity's teamFlag is false.
		if (hitPoints <= 0 && !compareTo.teamFlag) {
			GameScreen.player.killCount++;
		}
			
		return true;
	}
	
	protected final boolean checkContact(Entity compareTo) {
		if (compareTo instanceof GameObject) {
			compareTo.checkContact(this);
		}
		
		ScriptRunner.signal(102, this);
		
		return true;
	}
	
	private boolean updateState() {
		switch (state) {
		case 0:
			boolean flag = false;
			int rate = 0;
	
			// The first call sets the phase. Phases 2 and 3 are possible only when attribute 105
			// is not negative, the angle is between 165 and 205, the sprite is moving and there is
			// no storm.
			state = 1;
			
			if ((rate = readAttribute(typeId, 105)) >= 0 && angle >= 165 && angle <= 205 && speed > 0) {
				flag = true;
			}
			
			if (GameScreen.player.isStormOn()) {
				flag = false;
			}
			
			if (flag) {
				state = GameMidlet.randomRange(1, 3);
			}
					
			// Phases 2 and 3 stop contact damage, start the attribute 105 animation, turn by up to
			// 2 per step for 30 degrees, and spawn constants[15].
			if (state == 2 || state == 3) {	
				contactDamage = 0;
				currentStep = SpriteAnimation.createWithMode(rate, frame);
				phaseTimer = currentStep.getDuration();

				this.mode = 2;
				this.angleLimit = 30;
				this.angleStep = GameMidlet.randomRange(-2, 2);
					
				int constant = GameScreen.constants[15];

				GameObject.spawn(posX, posY, constant, null, GameMidlet.randomRange(190, 200), 1, 0, -1, depth - 1, this, false, null);
	
				GameMidlet.playTrack(24);
			}
			else if (state == 1) {
				GameMidlet.playTrack(23);
				
				rate = GameScreen.constants[6];
				
				if (readAttribute(typeId, 1) == 1) {
					rate = GameScreen.constants[29];
				}
				
				// Phase 1 spawns constants[6], or constants[29] for attribute 1 types, moving at
				// two thirds of the sprite's speed.
				GameObject.spawn(posX, posY, rate, null, angle, 1, 0, (speed << 1) / 3, depth + 1, null, false, null);

				spawnMinion();
				
				phaseTimer = 0;
				
				if (readAttribute(typeId, 1) != 1) {
					// 2 to 6 objects are spread over equal sectors: with 4, each gets a random
					// angle within its own 90-degree sector.
					int minionAmount = GameMidlet.randomRange(2, 6);

					int value = 360 / minionAmount;
					int angleRange = 0;
						
					int r1 = GameScreen.constants[13];
					int r2 = GameScreen.constants[14];
					
					for (int i = 0; i < minionAmount; i++) {
						GameObject.spawn(posX, posY, GameMidlet.randomRange(r1, r2), null, GameMidlet.randomRange(angleRange, angleRange + value), 1, 0, -1, depth + 1, this, false, null);
						angleRange += value;
					}
				}
			}	
			
			break;
		case 1:
			// phaseTimer was set to 0, so the call after phase 1 begins returns true and the
			// sprite is hidden.
			phaseTimer++;
			
			if (phaseTimer == 1) {
				return true;
			}
	
			break;
		case 2:
			if (!isInView()) {
				return true;
			}
				
			// A stopped sprite goes back to phase 0, which now fails the speed test and picks
			// phase 1.
			if (speed == 0) {
				state = 0;
	
				return false;
			}
				
			phaseTimer -= 100;
			// Speed moves a fifth of the way toward 180, plus 1: 100 becomes 117.
			speed += (((180 - speed) * 20 / 100) + 1);
				
			if (phaseTimer <= 0) {
				currentStep = SpriteAnimation.createWithMode(readAttribute(typeId, 105), frame);
				phaseTimer = currentStep.getDuration();
			}
	
			break;
		case 3:
			if (speed == 0) {
				state = 0;
	
				return false;
			}
				
			phaseTimer -= 100;
			speed += (((180 - speed) * 20 / 100) + 1);
				
			if (phaseTimer <= 0) {
				// When the timer runs out, there is a 30 percent chance to end as in phase 0;
				// otherwise the sprite switches to phase 2.
				if (GameMidlet.randomInt(100) < 30 ) {
					state = 1;
		
					rate = GameScreen.constants[6];
					
					if (readAttribute(typeId, 1) == 1) {
						rate = GameScreen.constants[29];
					}
					
					GameObject.spawn(posX, posY, rate, null, angle, 1, 0, (speed << 1) / 3, depth + 1, null, false, null);
					GameMidlet.playTrack(23);

					spawnMinion();

					phaseTimer = 0;
		
					if (readAttribute(typeId, 1) != 1) {
						int minionAmount = GameMidlet.randomRange(2, 6);
		
						int value2 = 360 / minionAmount;
						int angleRange = 0;
						
						int r1 = GameScreen.constants[13];
						int r2 = GameScreen.constants[14];

						for (int j = 0; j < minionAmount; j++) {
							GameObject.spawn(posX, posY, GameMidlet.randomRange(r1, r2), null, GameMidlet.randomRange(angleRange, angleRange + value2), 1, 0, -1, depth + 1, null, false, null);
								
							angleRange += value2;
						}
					}
				}
				else {
					state = 2;
					currentStep = SpriteAnimation.createWithMode(readAttribute(typeId, 105), frame);
					phaseTimer = currentStep.getDuration();
				}
			}
	
			break;
		default:
			return true;
		}
	
		return false;	
	}
	
	private void spawnMinion() {
		boolean rider = (readAttribute(typeId, 1) == 1) ? true : false;
		int probability = GameScreen.world.difficulty;
		int rate = 0;
		int object = 0;

		if (rider) {
			rate = GameScreen.player.chooseAction(true, false);
			object = GameScreen.constants[22];
		}
		else {
			rate = GameScreen.player.chooseAction(false, false);
			object = GameScreen.constants[20];
		}

		// A negative chooseAction result cancels the spawn. Otherwise it happens only when
		// randomInt(100) is at most the world difficulty.
		if (rate < 0 || GameMidlet.randomInt(100) > probability) {
			return;
		}

		// The value passed on is record value 5 of constants[6] times that object's spriteData
		// slot 1 minus 2.
		int begin = GameObject.getRecordValue(GameScreen.constants[6], 5);
		int end = (GameMidlet.spriteData[GameObject.getRecordValue(GameScreen.constants[6], 2) * 15 + 1] - 2);

		begin = begin * end;

		Entity lp = GameObject.spawn(posX, posY, object, null, 180, 1, begin, -1, depth - 1, this, true, null);

		// The player is locked after the object spawns, and the spawned entity is marked active.
		GameScreen.player.setLocked(true);
			
		lp.active = true;
	}
}
