/*
 * Loads a shared table of actor types from a stream, then creates, updates and draws actors that
 * read their parameters from that table by type index. Actors come from spawnAt or spawnClone and
 * are queued on the game screen, then set up lazily on their first tick. Each tick an actor may
 * return to its spawn point when it leaves range, decides once per appearance whether it is in
 * play, moves, and runs a timed attack cycle that spawns objects near the player. It also advances
 * its animations and reports progress to scripts through numbered ScriptRunner signals. Collisions
 * lower its health and can pass it to onHide for its death handling; positions are fixed point
 * with 1024 units per tile.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor extends Entity {
	/**
	 * The leading short is the block length: when the table already exists it is used to skip the
	 * whole block so the stream stays aligned. Each type takes 16 int slots, filled in the
	 * stream's field order rather than slot order, followed by a byte count of sub-animation
	 * events.
	 */
	public static void loadActorTable(DataInputStream in) throws IOException {
		int size = in.readShort();
		if (actorTable == null) {
			actorEvents = new int[(actorTable = new int[(in.readShort()) << 4]).length][];
			for (int type = 0; type < actorTable.length >> 4; type++) {
				int base = type << 4;

				actorTable[base] = in.readShort();
				actorTable[base + 2] = in.readByte();
				actorTable[base + 3] = in.readByte();
				actorTable[base + 4] = in.readByte();
				actorTable[base + 6] = in.readByte();
				actorTable[base + 14] = in.readByte();
				actorTable[base + 15] = in.readByte();
				actorTable[base + 7] = in.readByte();
				actorTable[base + 8] = in.readByte();
				actorTable[base + 10] = in.readShort();
				actorTable[base + 11] = in.readShort();
				actorTable[base + 9] = in.readByte();
				actorTable[base + 12] = in.readByte();
				actorTable[base + 13] = in.readShort();
				actorTable[base + 5] = in.readShort();
				actorTable[base + 1] = in.readByte();

				int eventCount = in.readByte();
				actorEvents[type] = new int[eventCount];

				// Example: animation 5 of kind 2 packs to 0x00020005; an animation index of -1
				// fills the low half with 0xffff, which reads back as -1 through a short cast.
				for (int event = 0; event < eventCount; event++) {
					int animIndex = in.readByte();
					int kind = in.readByte();

					// high half: event kind, low half: animation index
					actorEvents[type][event] = (short) animIndex & 0xffff | ((short) kind << 16) & 0xffff0000;
				}
			}
		} else {
			in.skipBytes(size);
		}
	}

	// Helper method to get Actor type data
	private static int getTypeField(int typeIndex, int field) {
		// Type t owns slots t*16 to t*16+15, so type 3, field 5 reads slot 53.
		return actorTable[(typeIndex << 4) + field];
	}

	/**
	 * Marks what a type will draw as needed before play: its sprite sheet, every frame tile of its
	 * three main animations and of each sub-animation (markFlags skips negative sequences), and
	 * the cell flag of the object type it spawns when attacking.
	 */
	public static void setupType(int type) {
		GameMidlet.setRequiredFrames(getTypeField(type, 0), 1);

		SpriteAnimation.markFlags(getTypeField(type, 2), 0);
		SpriteAnimation.markFlags(getTypeField(type, 3), 0);
		SpriteAnimation.markFlags(getTypeField(type, 4), 0);

		for (int event = 0; event < actorEvents[type].length; event++) {
			SpriteAnimation.markFlags((short) actorEvents[type][event], 0);
		}
		GameObject.setCellFlag(getTypeField(type, 6));
	}

	/**
	 * Creates an actor of another type at the source's position, angle and team, marked as an
	 * effect so that leaving range deactivates it instead of sending it to a spawn point. It skips
	 * initialize when the source is already initialized, and flag 2 puts it in play on first sight
	 * whenever the state is not 13.
	 */
	public static Actor spawnClone(int type, Actor source) {
		Actor actor;
		(actor = new Actor()).posX = source.posX;
		actor.posY = source.posY;
		actor.depth = 5;
		actor.typeIndex = type;
		actor.aggression = 100;
		actor.triggerId = -1;
		actor.speed = -1;
		actor.startSpeed = -1;
		actor.angle = source.angle;
		actor.initialized = source.initialized;
		actor.visible = false;
		actor.teamFlag = source.teamFlag;
		actor.attackUsed = false;
		actor.isEffect = true;
		actor.inPlay = true;
		actor.spriteIndex = getTypeField(type, 0);
		actor.behaviorType = getTypeField(type, 14);
		actor.nextStep = SpriteAnimation.create(getTypeField(type, 2));
		actor.currentStep = actor.nextStep;
		actor.alertAnim = SpriteAnimation.create(getTypeField(type, 3));
		actor.attackAnim = SpriteAnimation.create(getTypeField(type, 4));
		if (actor.behaviorType == 2) {
			actor.attackAnim.requestStop(1);
		}
		actor.health = getTypeField(type, 5);
		// The first attack gap is half the minimum delay in slot 10, the same start value
		// initialize uses.
		actor.actionTimer = getTypeField(type, 10) >> 1;
		actor.addFlags(2);
		actor.createSubAnims();
		GameScreen.queueEntity(actor);
		return actor;
	}

	/**
	 * The tile coordinate becomes fixed point at 1024 per tile and the offset is in 1/24-tile
	 * steps, added to x and subtracted from y; tileX 3 with offsetX 12 gives 3072 + 512 = 3584.
	 * Size, animations and health are filled in by initialize on the first tick.
	 */
	public static Actor spawnAt(int tileX, int tileY, int type, int offsetX, int offsetY, int aggression, int trigger, int initialAngle, int initialSpeed, int flags) {
		Actor actor;
		(actor = new Actor()).posX = (tileX << 10) + (offsetX << 10) / 24;
		actor.posY = (tileY << 10) - (offsetY << 10) / 24;
		actor.depth = 0;
		actor.typeIndex = type;
		actor.aggression = aggression;
		// Stored one lower, so trigger 0 becomes -1, which tick treats as no script to start.
		actor.triggerId = (trigger - 1);
		actor.speed = -1;
		actor.startSpeed = -1;
		actor.angle = 180;
		actor.initialized = false;
		actor.isEffect = false;
		actor.visible = true;
		actor.teamFlag = true;
		actor.attackUsed = false;
		actor.flags = flags;
		GameScreen.queueEntity(actor);
		return actor;
	}

	/**
	 * Every world sprite is cast to Actor, and only kind 1 types are considered. The first whose y
	 * exceeds minY is returned at once; otherwise the one with the smallest y, or null if there is
	 * none.
	 */
	public static Actor findNearestActor(int minY) {
		Vector sprites;
		int count = (sprites = GameScreen.world.sprites).size();

		int bestY = Integer.MAX_VALUE;
		Actor best = null;

		for (int index = 0; index < count; index++) {
			Actor actor;

			if (getTypeField((actor = (Actor) sprites.elementAt(index)).typeIndex, 1) == 1) {
				if (actor.posY > minY) {
					return actor;
				}
				if (actor.posY < bestY) {
					bestY = actor.posY;
					best = actor;
				}
			}
		}
		if (bestY < Integer.MAX_VALUE) {
			return best;
		}
		return null;
	}

	private static int[] actorTable = null;

	private static int[][] actorEvents = null;

	private int typeIndex;

	private int startSpeed;

	public int health;

	private int spawnX;

	private int spawnY;

	public int aggression;
	private int triggerId;

	private SpriteAnimation alertAnim;
	private SpriteAnimation attackAnim;
	private int attackRemaining;

	private int actionTimer;
	private int volleyCount;
	private int behaviorType;
	private SpriteAnimation[] subAnims;
	private int deathTimer;

	private boolean initialized;
	public boolean inPlay;
	private boolean hasAppeared;
	public boolean isEffect;
	public boolean isTriggered;
	private boolean attackUsed;
	private boolean wasInactive;

	private boolean isSpawning;

	/**
	 * Kind 1 gets a fixed 768 by 1024 box; other kinds convert entries 4 and 5 of the sprite's
	 * 15-int record from 1/24-tile steps, so 48 becomes 48*1024/24 = 2048.
	 */
	public void updateSize() {
		if (getTypeField(typeIndex, 1) == 1) {
			width = 768;
			height = 1024;
		} else {
			width = GameMidlet.spriteData[(spriteIndex * 15) + 4] << 10;
			width = width / 24;
			height = GameMidlet.spriteData[(spriteIndex * 15) + 5] << 10;
			height = height / 24;
		}
	}

	@Override
	public void update() {
		tick();
	}

	public void tick() {
		// Deferred to the first tick so spawnAt's raw position is adjusted and saved as the spawn
		// point only once.
		if (!initialized) {
			initialize();
		}

		// Out of range: ordinary actors return to their spawn point, which first moves one map
		// height further, and get animations and combat state restored; effects instead go
		// inactive and release any script waiting on them.
		if (!isNearView()) {
			if (!isEffect) {
				spawnY += GameScreen.world.getMapHeight() << 10;

				posX = spawnX;
				posY = spawnY;

				int kind = getTypeField(typeIndex, 1);
				for (int index = 0, length = actorEvents[typeIndex].length; index < length; index++) {
					subAnims[index].reset();
				}

				if (attackAnim != null) {
					attackAnim.reset();
				}
				if (behaviorType == 2) {
					attackAnim.requestStop(1);
				}
				if (kind == 5) {
					if (inPlay) {
						GameScreen.enemy.release();
					}
				} else {
					int levelType = GameScreen.world.getLevelType();

					// A kind 3 actor outside level type 7, or kind 4 inside it, that leaves alive
					// and in play counts through onCollect, unless its last setup or reset
					// happened while the state was not 13.
					if (!wasInactive && inPlay && health > 0 && ((kind == 3 && levelType != 7) || (kind == 4 && levelType == 7))) {
						GameScreen.world.onCollect();
					}
					health = getTypeField(typeIndex, 5);
					actionTimer = getTypeField(typeIndex, 10) >> 1;
					speed = startSpeed;
					hasAppeared = false;
					attackUsed = false;
					removeFlags(1);
					wasInactive = GameScreen.state != 13;
				}
			} else {
				active = false;
				ScriptRunner.resumeWaiting(this);
			}
		}
		// Once per appearance: in state 13, inPlay is rolled with aggression as the chance out of
		// 100; otherwise flag bit 2 alone decides. A trigger script starts only for actors put in
		// play in state 13.
		if (!hasAppeared && isInView()) {
			hasAppeared = true;
			if (GameScreen.state == 13) {
				inPlay = false;

				if (GameMidlet.randomInt(100) <= aggression) {
					inPlay = true;
				}
			} else {
				inPlay = ((flags & 2) == 2);
			}
			if (triggerId >= 0 && inPlay && GameScreen.state == 13) {
				ScriptRunner.start(triggerId, false);
			}
		}
		// While the player's storm is on the actor freezes: no scrolling, movement, attacks or
		// animation.
		if (GameScreen.player.isStormOn()) {
			return;
		}
		if (GameScreen.world.scrollDelta != 0) {
			posY -= GameScreen.world.scrollDelta * 42;
			spawnY -= GameScreen.world.scrollDelta * 42;
			// The snap floors to a multiple of 1024/24 and adds 1 so repeating it is stable: 1000
			// snaps to 982 and 982 stays 982, whereas 981 would fall to 938.
			spawnY = (((spawnY * 24) >> 10) << 10) / 24 + 1;
		}
		// Stationary actors keep y on the grid; when move returns true the movement is cleared and
		// signal 104 is sent.
		if (speed <= 0) {
			posY = (((posY * 24) >> 10) << 10) / 24 + 1;
		} else if (move((speedToStep(speed)))) {
			target = null;
			mode = 0;
			speed = 0;
			ScriptRunner.signal(104, this);
		}
		if (inPlay) {
			if (isInView()) {
				ScriptRunner.signal(101, this);

				// An attack is running; attackRemaining falls by 100 per tick, the unit animations
				// also use.
				if (attackRemaining > 0) {
					attackRemaining -= 100;

					if (attackAnim != null) {
						currentStep = attackAnim;
					}
					int spawnType;
					int targetX;
					Entity player;
					long range;
					int count, spread, targetY, delay;
					switch (behaviorType) {
						case 2:
							break;
						case 0:
						case 1:
							actionTimer -= 100;
							// One volley is attempted when the gap timer runs out and fewer than
							// slot-12 volleys have fired. Objects spawn only in state 13 with a
							// positive slot-9 range and the player inside it, yet the volley
							// counts either way.
							if (actionTimer <= 0 && volleyCount < getTypeField(typeIndex, 12)) {
								if ((spawnType = getTypeField(typeIndex, 6)) >= 0) {
									isSpawning = true;

									player = GameScreen.player;

									// Range is slot 9 in twentieths of a tile; it is a long, so
									// range*range is computed in 64 bits.
									if ((range = (getTypeField(typeIndex, 9) << 10) / 20) > 0 && GameScreen.state == 13) {
										if (GameMidlet.distanceSq(posX, posY, player.posX, player.posY) <= range * range) {
											count = getTypeField(typeIndex, 7);

											spread = (getTypeField(typeIndex, 8) << 10) / 10;
											delay = getTypeField(typeIndex, 13);

											targetX = GameScreen.player.posX;
											targetY = GameScreen.player.posY;

											int minX = targetX - spread, maxX = targetX + spread, minY = targetY - spread, maxY = targetY + spread;
											// Each object lands at a random point within spread of
											// the player, delayed by slot 13 plus a staggered
											// extra. Delay 600 with count 3 gives step 100, so
											// delays are 600, 600 plus 20..100, and 600 plus twice
											// a value in 20..100.
											int step = delay / (count + 3);

											for (int index = 0; index < count; index++) {
												GameObject.spawn(GameMidlet.randomRange(minX, maxX), GameMidlet.randomRange(minY, maxY), spawnType, null, 180, 1, delay + (index * GameMidlet.randomRange(20, step)), -1, GameScreen.player.depth + 1, this, true, null);
											}
											GameMidlet.playTrack(20);
										} else {
											isSpawning = false;
										}
									}
								}
								volleyCount++;
								actionTimer = getTypeField(typeIndex, 13);
							}
							break;
					}
					// At the end, behavior 0 clears its trigger and signals 103; behavior 2 does
					// the same and is marked used so it never repeats; behavior 1 chains into a
					// new attack; other values only signal 103.
					if (attackRemaining <= 0) {
						switch (behaviorType) {
							case 0:
								isTriggered = false;
								ScriptRunner.signal(103, this);
								break;
							case 1:
								// This random gap only lasts if beginAttack returns early for an
								// out-of-range player, since its behavior-1 case sets actionTimer
								// to slot 13.
								actionTimer = GameMidlet.randomRange(getTypeField(typeIndex, 10), getTypeField(typeIndex, 11));
								beginAttack();
								break;
							case 2:
								attackUsed = true;
								isTriggered = false;
								ScriptRunner.signal(103, this);
								break;
							default:
								ScriptRunner.signal(103, this);
								break;
						}
					}
				} else if ((GameScreen.state == 13 || isTriggered) && !attackUsed && !(behaviorType == 2 && GameScreen.state == 13 && !isTriggered) && health > 0) {
					beginAttack();
				}
			}
			// Plays out the dying phase set by onHide case 3.
			drawEffect(20);

			advanceStep();

			for (int index = 0, length = subAnims.length; index < length; index++) {
				// Kinds 0 and 1 just loop; kind 2 also stops at its sequence end once the enemy's
				// health ratio reaches 100.
				switch ((short) (actorEvents[typeIndex][index] >> 16)) {
					case 0:
						subAnims[index].advance();
						break;
					case 1:
						subAnims[index].advance();
						break;
					case 2:
						subAnims[index].advance();

						Enemy enemy;
						if ((enemy = GameScreen.enemy) != null) {
							if (enemy.getHealthRatio() >= 100) {
								subAnims[index].requestStop(1);
							}
						}
						break;
				}
			}
		}
	}

	@Override
	public void paint(Graphics g) {
		// Out-of-play and kind 1 actors are not drawn; without a current animation the static
		// sprite frame nearest the angle is used.
		if (!inPlay || getTypeField(typeIndex, 1) == 1) {
			return;
		}
		updateScreenPos();

		if (currentStep != null) {
			currentStep.draw(g, screenX, screenY);
		} else {
			GameMidlet.drawSprite(g, screenX, screenY, spriteIndex, 0, GameScreen.findClosestAngleIndex(angle, spriteIndex) << 4);
		}
		for (int index = 0, length = subAnims.length; index < length; index++) {
			switch ((short) (actorEvents[typeIndex][index] >> 16)) {
				case 0:
				case 2:
					subAnims[index].draw(g, screenX, screenY);
					break;
				// Kind 1 sub-animations show only during an attack whose last volley check found
				// the player in range.
				case 1:
					if (attackRemaining > 0 && isSpawning) {
						subAnims[index].draw(g, screenX, screenY);
					}
					break;
			}
		}
	}

	/**
	 * Mode 1 follows the target; attachToPoint uses mode 0 along a fixed angle. Both switch to the
	 * alert animation, and tick clears movement when move reports completion.
	 */
	@Override
	public void attachTo(Entity target, int speed) {
		this.target = target;
		mode = 1;
		this.speed = speed;
		currentStep = alertAnim;
	}

	public void attachToPoint(int angle, int speed) {
		this.angle = angle;
		mode = 0;
		this.speed = speed;
		currentStep = alertAnim;
	}

	/**
	 * Chosen by slot 15: 0 leaves play; 1 and 2 spawn an effect and leave a remnant actor of a
	 * constant type here; 3 starts a 1500-unit dying phase, 15 ticks at 100 each, run by
	 * drawEffect. Other values change nothing.
	 */
	public void onHide() {
		Actor remnant;
		switch (getTypeField(typeIndex, 15)) {
			default:
				break;
			case 0:
				health = 0;
				inPlay = false;
				break;
			case 1:
				int destroyEffect = GameScreen.constants[8];
				GameObject.spawn(posX, posY, destroyEffect, null, 180, 1, 0, -1, depth + 1, null, false, null);
				GameMidlet.playTrack(23);
				(remnant = Actor.spawnAt(0, 0, GameScreen.constants[10], 0, 0, 100, -1, 180, -1, 0)).initialize();
				remnant.posX = posX;
				remnant.posY = posY;
				remnant.spawnX = remnant.posX;
				remnant.spawnY = remnant.posY;
				remnant.isEffect = true;
				remnant.visible = false;
				health = 0;
				inPlay = false;
				break;
			case 2:
				int hitEffect = GameScreen.constants[7];
				GameObject.spawn(posX, posY, hitEffect, null, 180, 1, 0, -1, depth + 1, null, false, null);
				GameMidlet.playTrack(23);
				(remnant = Actor.spawnAt(0, 0, GameScreen.constants[11], 0, 0, 100, -1, 180, -1, 0)).initialize();
				remnant.posX = posX;
				remnant.posY = posY;
				remnant.spawnX = remnant.posX;
				remnant.spawnY = remnant.posY;
				remnant.isEffect = true;
				remnant.visible = false;
				health = 0;
				inPlay = false;
				break;
			case 3:
				GameMidlet.playTrack(23);
				addFlags(1);
				health = 0;
				deathTimer = 1500;
				break;
		}
	}

	public void onEvent(int event, int value) {
		switch (event) {
			default:
				break;
			case 0:
				// Percentage of the type maximum: maximum 40 with value 50 gives 20.
				health = getTypeField(typeIndex, 5) * value / 100;
				break;
			case 1:
				speed = value;
				break;
			case 2:
				teamFlag = value == 1;
				break;
			case 6:
				behaviorType = value;
				break;
		}
	}

	public void attack() {
		isTriggered = true;
	}

	/**
	 * Any living actor reports at least 1: health 1 of 200 rounds to 0 and returns 1. Slot 5 must
	 * be nonzero.
	 */
	public int getHealthPercent() {
		int current = health, percent;

		if ((percent = (current * 100) / getTypeField(typeIndex, 5)) == 0 && current > 0) {
			return 1;
		}
		return percent;
	}

	private Actor() {}

	@Override
	protected boolean checkOverlap(Entity other) {
		int kind = getTypeField(typeIndex, 1);
		int levelType = GameScreen.world.getLevelType();

		if (inPlay) {
			if (kind == 4 && levelType == 7) {
				health = 0;
				onHide();
				GameScreen.world.onKill();
				return true;
			}
			if ((kind == 3 || kind == 2) && levelType != 7) {
				if (health > 0) {
					health -= other.contactDamage;

					if (health <= 0) {
						onHide();
						if (kind == 3) {
							GameScreen.world.onKill();
							GameScreen.player.killCount++;
						}
					} else {
						int hitEffect = GameScreen.constants[7];
						GameObject.spawn(other.posX, other.posY, hitEffect, null, 180, 1, 250, -1, depth + 1, null, false, null);
						GameMidlet.playTrack(23);
					}
				}
				return true;
			}
			if (kind == 5) {
				GameScreen.enemy.onHitBy(other);
				return false;
			}
		}
		return false;
	}

	@Override
	protected boolean checkContact(Entity other) {
		ScriptRunner.signal(102, this);
		return true;
	}

	/**
	 * Behavior 2 lasts one pass of the attack animation, which must exist. Behaviors 0 and 1
	 * refuse, in state 13, a player outside a positive range, then last count gaps plus a random
	 * slot 10..11 pause, behavior 1 adding one gap: gap 300, 4 volleys, pause 500..1000 give 1700
	 * to 2200.
	 */
	private void beginAttack() {
		Entity player;
		long range;
		int delay, count, minDelay, maxDelay;

		switch (behaviorType) {
			default:
				break;
			case 2:
				volleyCount = 0;
				attackRemaining = attackAnim.getDuration();
				break;
			case 0:
				player = GameScreen.player;

				if ((range = (getTypeField(typeIndex, 9) << 10) / 20) > 0 && GameScreen.state == 13) {
					if (GameMidlet.distanceSq(posX, posY, player.posX, player.posY) > range * range) {
						return;
					}
				}
				delay = getTypeField(typeIndex, 13);
				count = getTypeField(typeIndex, 12);
				actionTimer = delay;
				volleyCount = 0;
				attackRemaining = (delay * count) + GameMidlet.randomRange(getTypeField(typeIndex, 10), getTypeField(typeIndex, 11));
				break;
			case 1:
				player = GameScreen.player;

				if ((range = (getTypeField(typeIndex, 9) << 10) / 20) > 0 && GameScreen.state == 13) {
					if (GameMidlet.distanceSq(posX, posY, player.posX, player.posY) > range * range) {
						return;
					}
				}
				actionTimer = getTypeField(typeIndex, 13);
				delay = getTypeField(typeIndex, 13);
				count = getTypeField(typeIndex, 12);
				minDelay = getTypeField(typeIndex, 10);
				maxDelay = getTypeField(typeIndex, 11);

				attackRemaining = actionTimer + (delay * count) + GameMidlet.randomRange(minDelay, maxDelay);
				volleyCount = 0;
				break;
		}
	}

	/**
	 * x moves 512 to the tile centre; y moves by half the height, less one tile, plus 43, then
	 * snaps to the grid. The result becomes the spawn point tick returns to.
	 */
	private void initialize() {
		spriteIndex = getTypeField(typeIndex, 0);
		updateSize();
		posX += 512;
		posY += (height >> 1) - 1024 + 42 + 1;
		posY = (((posY * 24) >> 10) << 10) / 24 + 1;

		spawnX = posX;
		spawnY = posY;

		nextStep = SpriteAnimation.create(getTypeField(typeIndex, 2));
		alertAnim = SpriteAnimation.create(getTypeField(typeIndex, 3));
		attackAnim = SpriteAnimation.create(getTypeField(typeIndex, 4));
		currentStep = nextStep;

		createSubAnims();

		actionTimer = getTypeField(typeIndex, 10) >> 1;
		health = getTypeField(typeIndex, 5);
		behaviorType = getTypeField(typeIndex, 14);

		if (behaviorType == 2) {
			attackAnim.requestStop(1);
		}
		initialized = true;
		wasInactive = GameScreen.state != 13;
	}

	/**
	 * One animation per event, from the sign-extended low half of its packed entry.
	 */
	private void createSubAnims() {
		subAnims = new SpriteAnimation[actorEvents[typeIndex].length];
		for (int index = 0, length = actorEvents[typeIndex].length; index < length; index++) {
			short animIndex = (short) actorEvents[typeIndex][index];
			subAnims[index] = SpriteAnimation.create(animIndex);
		}
	}

	/**
	 * Out of range when the top is more than five times (2048 plus the step at speed 140) above
	 * cameraY, or the actor is wholly past the left edge with angle at least 180, or past the
	 * map's right edge with angle at most 180.
	 */
	protected boolean isNearView() {
		int margin = (2048 + speedToStep(140)) * 5, left;
		int right = (left = posX - (width >> 1)) + width;
		int top = posY - (height >> 1);

		if (top < (GameScreen.cameraY - margin)) {
			return false;
		}
		if ((right < 0 && angle >= 180) || (left > (GameScreen.world.getMapWidth() << 10) && angle <= 180)) {
			return false;
		}
		return true;
	}

	/**
	 * Only the dying state (flag bit 1) acts: the timer falls 100 per tick, the actor leaves play
	 * at zero, and when randomInt(100) is below 20 a hit effect spawns within a quarter width and
	 * half height of the centre.
	 */
	protected void drawEffect(int elapsed) {
			if ((flags & 1) == 1) {
				deathTimer -= 100;

				if (deathTimer <= 0) {
					inPlay = false;
				}
				if (GameMidlet.randomInt(100) < 20) {
					GameObject.spawn(GameMidlet.randomRange(posX - (width >> 2), posX + (width >> 2)), GameMidlet.randomRange(posY - (height >> 1), posY + (height >> 1)), GameScreen.constants[7], null, 180, 1, 0, -1, depth + 3, null, true, null);
				}
				return;
			}
	}
}
