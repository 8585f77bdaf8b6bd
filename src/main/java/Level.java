/*
 * Loads one level from a binary stream and then runs it frame by frame. The stream holds tile-map
 * layers (raw or run-length encoded), sprites, title text, goal and script ids, a spawn table and
 * packed spawn-script ranges. `readLevel` fills these fields and `buildLayers` turns the cell data
 * into 24-pixel `TiledLayer`s; tile drawing in `render` uses the `LayerManager` that `buildLayers`
 * creates, so `buildLayers` must run first. Each `update` checks the win or lose rule chosen by
 * `levelType`, scrolls the map and starts random scripts and sprite spawns. `render` draws
 * according to `state`, and scripts move the level on through `play`, `goNext`, `onFail`, `finish`
 * and `onScriptEnd`.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class Level {
	private int levelType;
	private int goal;
    private int mapWidth, mapHeight, layerCount;
    private int[] layerTiles;
    private int[][] cellData;
    public int scrollDelta = 0;
    private TiledLayer[] layers;
    private LayerManager layerManager;
    public Vector sprites;
    /**
     * Creates a layer only when the first frame of that layer's tile image is loaded. The loop
     * runs from the last layer down, and `LayerManager` paints the first-appended layer on top, so
     * the highest-index layer is frontmost.
     */
    public void buildLayers () {
        layers = new TiledLayer[layerCount];
        layerManager = new LayerManager();
        System.gc();
        for (int i = layerCount - 1; i >= 0; i--) {
            if (GameMidlet.spriteImages[layerTiles[i]][0] != null) {
                layers[i] = new TiledLayer(mapWidth, mapHeight, GameMidlet.spriteImages[layerTiles[i]][0], 24, 24);
                for (int cx = 0; cx < mapWidth; cx++)
                    for (int cy = 0; cy < mapHeight; cy++)
                        layers[i].setCell(cx, cy, cellData[i][cx + (mapHeight - cy - 1) * mapWidth] + 1);
                layerManager.append(layers[i]);
            }
        }
    }
	private int stageCount;
	public int unitId;
	private int startScript, nextScript, retryScript, altScript, exitScript;
    private int scrollSpeed = 0, scrollTarget = 0;
	public int difficulty;
	private String titleText, subtitle;
	private int musicTrack;
	private int scrollY, state;
	private int fadeAlpha, fadeSpeed;
    private int letterboxHeight;
	private int spawnChance, spawnInterval, spawnTimer;
	private int[][] spawnTable;  // {type, rangeMin, rangeMax}
	private int[] spawnPoints; // packed {min,max} pairs
	private int triggerId, randMax, randMin, triggerTimer;
	private int progress, collected;
	private int bonusTimer;      // countdown between entity spawns
	private int wave;            // wave counter for level type 16
	private int[] waveCounts;    // per-type spawn counts for level type 16
	private boolean scrolling;   // whether background scroll is active
	private int scrollOffsetX, scrollOffsetY;
	private boolean introDone;
	private boolean complete, exiting;
	
	/**
	 * Builds a level whose fields are filled from the stream by `readLevel`.
	 */
	public static Level fromStream(DataInputStream s) {
		Level l = new Level();
		l.readLevel(s);
		return l;
	}

	/**
	 * Types 2, 4, 8, 9 and 10 have `progress` grow by 100 per `update`, so their goal is scaled to
	 * match; for example, a goal of 30 becomes 30000 and is reached after 300 updates. Type 16
	 * starts wave counting with only spawn type 0 allowed, at one count.
	 */
	public final int init() {
		switch (levelType) {
			case 2: case 4: case 8: case 9: case 10:
				goal *= 1000; break;
			case 16:
				wave = 0;
				waveCounts = new int[14];
				waveCounts[0] = 1; break;
		}
		return 11;
	}

	private Level() {}

    /**
     * Resets all runtime state before reading, so a level object starts at black screen `state` 1
     * with no trigger or background scroll. Any read error, including an unknown layer encoding,
     * is caught and gives false.
     */
    private boolean readLevel(DataInputStream in) {
        try {
            ScriptRunner.clearAll();
            state = 1;
            scrollY = 0;
            introDone = false;
            fadeAlpha = 0;
            fadeSpeed = 0;
            letterboxHeight = 0;
            progress = 0;
            collected = 0;
            complete = false;
            bonusTimer = 0;
            triggerId = -1;
            scrolling = false;
            mapWidth = in.readShort();
            mapHeight = in.readShort();
            layerCount = in.readByte();
            cellData = new int[layerCount][mapWidth * mapHeight];
            layerTiles = new int[layerCount];
            for (int l = 0; l < layerCount; l++) {
                layerTiles[l] = in.readByte();
                // Encoding byte 0 means one byte per cell, and 1 means run-length encoded. Any
                // other value throws, which ends the read through the catch below.
                switch (in.readByte()) {
                    case 0:
                        for (int y = 0; y < mapHeight; y++)
                            for (int x = 0; x < mapWidth; x++) {
                                byte tile = in.readByte();
                                // File rows are top first, but storage is bottom first: file row
                                // `y` goes to stored row `mapHeight - y - 1`.
                                cellData[l][x + (mapHeight - y - 1) * mapWidth] = tile;
                            }
                        break;
                    case 1:
                        // run-length encoded: negative count = empty cells, otherwise that many literal tiles follow
                        int px = 0, py = 0;
                        while (py < mapHeight) {
                            int rawByte = in.readByte();
                            if (rawByte < 0) {
                                // Fills `-rawByte` empty cells, wrapping to the next row whenever
                                // `px` reaches `mapWidth`. With `mapWidth` 10, a run of -3
                                // starting at `px` 9 fills one cell in this row and two in the
                                // next.
                                for (int run = -rawByte; run-- != 0;) {
                                    cellData[l][px + (mapHeight - py - 1) * mapWidth] = -1;
                                    px++;
                                    if (px >= mapWidth) {
                                        px = 0;
                                        py++;
                                    }
                                }
                                continue;
                            }
                            // A count of 0 reads no tiles, and the outer loop just reads the next
                            // control byte.
                            for (int run = rawByte; run-- != 0;) {
                                byte tile = in.readByte();
                                cellData[l][px + (mapHeight - py - 1) * mapWidth] = tile;
                                px++;
                                if (px >= mapWidth) {
                                    px = 0;
                                    py++;
                                }
                            }
                        }
                        break;
                    default:
                        throw new IOException();
                }
            }
            GameScreen.pendingEntities.removeAllElements();
            sprites = GameScreen.readSprites(in, mapHeight);
            byte titleHigh = in.readByte();
            // Joins the high byte, shifted into bits 16 and up, with the short read as unsigned. A
            // high byte of 1 and a short of -1 give 65536 | 65535 = 131071.
            int titleId = in.readShort() & 65535 | titleHigh << 16 & -65536;
            titleText = GameMidlet.getText(titleId);
            int subtitleHigh = in.readByte();
            // A negative high byte means no subtitle, and then no short follows in the stream.
            if (subtitleHigh >= 0)
                subtitle = GameMidlet.getText((subtitleHigh << 16 & -65536) | (in.readShort() & 65535));
            else
                subtitle = null;
            levelType = in.readByte();
            goal = in.readShort();
            stageCount = in.readByte();
            unitId = in.readByte();
            startScript = in.readShort();
            nextScript = in.readShort();
            retryScript = in.readShort();
            altScript = in.readShort();
            exitScript = in.readShort();
            spawnChance = in.readByte();
            spawnInterval = in.readShort();
            // The spawn countdown starts full, and the scroll target equals the speed, so no
            // easing happens at start.
            spawnTimer = spawnInterval;
            scrollSpeed = in.readShort();
            scrollTarget = scrollSpeed;
            difficulty = in.readByte();
            musicTrack = in.readByte();
            int entryCount = in.readByte();
            spawnTable = new int[entryCount][3];
            for (int entry = 0; entry < entryCount; entry++) {
                spawnTable[entry][0] = in.readByte();
                spawnTable[entry][1] = in.readByte();
                spawnTable[entry][2] = in.readByte();
                // Each spawn type listed in the table is set up as it is read.
                GameScreen.setupType(spawnTable[entry][0]);
            }
            int pointCount = in.readByte();
            spawnPoints = new int[pointCount];
            for (int point = 0; point < pointCount; point++) {
                int min = in.readShort() - 1;
                int max = in.readShort() - 1;
                // Stores `min - 1` in the low 16 bits and `max - 1` in the high 16 bits. Both are
                // read back later as signed shorts, so stored values 5 and 9 pack as 0x00080004,
                // meaning 4 to 8.
                spawnPoints[point] = (short)min & '\uffff' | (short)max << 16 & -65536;
            }
            // Game mode 2 overrides the level's own type with the type-16 wave rules and sets up
            // spawn types 0 to 14. Game mode 3 switches to the type-15 rotation. Both use the
            // alternate script as the next script.
            if (GameScreen.gameMode == 2) {
                for (int id = 0; id <= 14; id++)
                    GameScreen.setupType(id);
                levelType = 16;
                nextScript = altScript;
            }
            if (GameScreen.gameMode == 3) {
                GameScreen.setupType(15);
                GameMidlet.setRequiredFrames(79, 1);
                levelType = 15;
                nextScript = altScript;
            }
            // Must come after the spawn points are read, since `loadAssets` walks their ranges.
            loadAssets();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

	/**
	 * The guard below covers only the switch statement. Camera movement, scroll easing, script
	 * spawns and the completion check after it run on every call. Each call counts as 100 time
	 * units on every timer.
	 */
	public final void update() {
		if (!complete && GameScreen.state == 13)
			switch (levelType) {
				case 0:
					if (GameScreen.player.killCount >= goal) complete = true;
					break;
				case 12:
					if (!GameScreen.enemy.alive) GameScreen.goToResult(true);
					break;
				case 13: case 11:
					complete = true;
					break;
				case 5: case 6: case 7:
					// `progress` comes from `onKill` and `collected` from `onCollect`. If
					// `collected` reaches the goal before `progress` does, the level is lost.
					if (progress >= goal) complete = true;
					else if (collected >= goal) GameScreen.goToResult(false);
					break;
				case 2: case 4:
					progress += 100;
					if (progress >= goal) complete = true;
					else if (GameScreen.player.getHeldHealthPercent() <= 0) GameScreen.goToResult(false);
					break;
				case 8: case 9: case 10:
					progress += 100;
					if (progress >= goal) complete = true;
					break;
				// Cycles through enemy units after each defeat. Phase 0 hides the dead unit and
				// waits 5000 units. Phase 1 counts that down, then deactivates the unit and offers
				// the player an upgrade. The next update, in phase 2, moves to the following unit,
				// wrapping to the first, and spawns it at (256, 180).
				case 15:
					if (!GameScreen.enemy.alive) {
						if (phase == 0) {
							phase = 1;
							phaseTimer = 5000;
							GameScreen.enemy.onHide();
						} else if (phase == 1) {
							phaseTimer -= 100;
							if (phaseTimer <= 0) {
								phase = 2;
								phaseTimer = 1000;
								GameScreen.enemy.deactivate();
								GameScreen.player.offerUpgrade();
							}
						} else {
							phase = 0;
							if (++Enemy.currentUnit >= Enemy.units.length)
								Enemy.currentUnit = 0;
							Enemy.units[Enemy.currentUnit].resetState();
							(GameScreen.enemy = Enemy.units[Enemy.currentUnit]).spawn(256, 180);
						}
					}
					break;
			}

			updateCamera();
			easeScroll();
			spawnTimer -= 100;
			// Every `spawnInterval` units, with a `spawnChance` percent chance, starts a script
			// whose id comes from the packed range of a randomly picked spawn point. The timer
			// refills whether or not a script started.
			if (spawnTimer <= 0 && spawnPoints != null) {
				if (GameMidlet.randomInt(100) < spawnChance) {
					int slot = GameMidlet.randomInt(spawnPoints.length);
					ScriptRunner.start(GameMidlet.randomRange(
						(short) spawnPoints[slot], 
						(short) (spawnPoints[slot] >> 16)
					), false);
				}
				spawnTimer = spawnInterval;
			}

			// A completed level shows its result only once no live sprites remain.
			if (complete) {
                if (Sprite.liveCount == 0)
                    GameScreen.goToResult(true);
			} else {
				switch (levelType) {
					case 0: case 2: case 4: case 5: case 6: 
					case 7: case 8: case 9: case 10:
						// Spawns from a random spawn-table row either when no sprites are alive or
						// every 5000 units, whichever comes first.
						bonusTimer -= 100;
						if (Sprite.liveCount <= 0 || bonusTimer <= 0) {
							if (spawnTable.length > 0) {
								int row = GameMidlet.randomInt(spawnTable.length);
								Sprite.spawn(271, spawnTable[row][0], Integer.MIN_VALUE,
									GameMidlet.randomRange(spawnTable[row][1], spawnTable[row][2]), 45);
							}
							bonusTimer = 5000;
						}
						break;
					case 16:
						// A new wave comes every 8 kills, and one more spawn type unlocks every 30
						// kills, up to type 13. For example, 64 kills give `maxGroup` 8 and
						// `maxMode` 2. If `wave` is 7, it becomes 8 and counts 0 to 2 each rise by
						// one, capped at 11. Only one wave is added per update.
						int maxGroup = GameScreen.player.killCount / 8;
						int maxMode = GameScreen.player.killCount / 30;
						if (maxMode > 13) maxMode = 13;
						if (maxGroup > wave) {
							wave++;
							for (int i = 0; i <= maxMode; i++)
								if (waveCounts[i] < 11)
									waveCounts[i]++;
						}
						bonusTimer -= 100;
						if (Sprite.liveCount <= 0 || bonusTimer <= 0) {
							bonusTimer = 5000;
							int mode = GameMidlet.randomInt(maxMode + 1);
							Sprite.spawn(271, mode, Integer.MIN_VALUE, 
								GameMidlet.randomInt(waveCounts[mode]), 45);
						}
						break;
					case 11:  case 13:
						break;
					default:
						break;
				}
			}
	}

    /**
     * Moves the camera and eases the scroll without checking level rules or spawning anything.
     */
    public final void tick() {
        updateCamera();
        easeScroll();
    }

	private void updateCamera() {
		GameScreen.updateCamera();

		// Positions are fixed-point with 1024 units per 24-pixel tile, so pixels = units × 24 >>
		// 10; 1024 units give 24 pixels. `scrollDelta` is the pixel distance scrolled during this
		// call.
		int prevPixelY = (scrollY + GameScreen.cameraY) * 24 >> 10;
		scrollY += Entity.speedToStep(getSpeed());
		int pixelY = (scrollY + GameScreen.cameraY) * 24 >> 10;
		scrollDelta = pixelY - prevPixelY;

		switch (state) {
			// State 4 grows the letterbox one pixel per call up to the height in
			// `spriteData[2855]`, then signals 2. State 5 shrinks it to 0, then signals 3. Both
			// return to state 0.
			case 4:
                letterboxHeight++;
                if (letterboxHeight >= GameMidlet.spriteData[2855]) {
                    setState(0);
                    ScriptRunner.signal(2, null);
                }
                break;
			case 5:
                letterboxHeight--;
                if (letterboxHeight <= 0) {
                    setState(0);
                    ScriptRunner.signal(3, null);
                }
                break;
		}

		// While the storm is on, the trigger timer and the background drift pause; `getSpeed` also
		// returns 0 then.
		if (GameScreen.player.isStormOn()) return;

		// Creates the trigger object each time its countdown expires, and draws a new interval
		// from the range given to `setTrigger`.
		if (triggerId >= 0) {
			triggerTimer -= 100;
			if (triggerTimer <= 0) {
				GameObject.create(triggerId, 0x2000, 180, 51);
				triggerTimer = GameMidlet.randomRange(randMax, randMin);
			}
		}

		// The background moves against the map scroll and also drifts by a fixed step in the
		// direction given by `sin(200)` and `cos(200)`. The offsets wrap by the image size
		// converted to fixed units, so the tiled image keeps covering the screen.
		if (scrolling) {
			scrollOffsetY -= Entity.speedToStep(getSpeed());
			int wrapX = (GameMidlet.spriteData[1804] << 10) / 24;
			int wrapY = (GameMidlet.spriteData[1805] << 10) / 24;
			int drift = Entity.speedToStep(25);
			scrollOffsetX += drift * GameMidlet.sin(200) / 255;
			scrollOffsetY += drift * GameMidlet.cos(200) / 255;
			if (scrollOffsetX < -wrapX) scrollOffsetX += wrapX;
			while (scrollOffsetY > GameScreen.cameraY) scrollOffsetY -= wrapY;
			if (scrollOffsetY < GameScreen.cameraY - wrapY) scrollOffsetY += wrapY;
		}
	}

	/**
	 * Moves the speed toward the target by 5% of the remaining gap, at least 1 per call. From 0
	 * toward 100 the steps are 5, then 4 (95 × 5 / 100), and so on. Signal 5 fires on the call
	 * that reaches the target.
	 */
	private void easeScroll() {
		if (scrollTarget != scrollSpeed) {
			int step = Math.max(1, Math.abs(scrollTarget - scrollSpeed) * 5 / 100);
			if (scrollTarget < scrollSpeed) scrollSpeed -= step;
			else scrollSpeed += step;
			if (scrollTarget == scrollSpeed)
				ScriptRunner.signal(5, null);
		}
	}

	private int phase = 0;
	private int phaseTimer = 0;

    /**
     * States 0, 4 and 5 draw the map normally, state 1 is a black screen and state 2 is the title
     * card. State 3 draws one normal frame, then signals 1 and drops to state 0.
     */
    public final void render(Graphics g) {
        switch (state) {
            case 0: case 4: case 5:
                renderTiles(g);
                GameScreen.drawEntities(g);
                if (scrolling)
                    renderBackground(g);
                break;
            case 1:
                g.setColor(0);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                break;
            case 2: {
                // The grey level is taken before the alpha advances, so this frame draws the
                // previous alpha.
                int col = fadeAlpha << 16 | fadeAlpha << 8 | fadeAlpha;
                fadeAlpha += fadeSpeed;
                // With a subtitle, the first fade-in shows the subtitle. Reaching 255 resets the
                // alpha and sets `introDone`, and a second fade-in shows the title under a white
                // subtitle. Both then fade out at -5 per frame. Without a subtitle there is a
                // single fade in and out. An alpha at or below 0 signals 0 and switches to the
                // black screen.
                if (fadeAlpha >= 255) {
                    if (!introDone && subtitle != null) {
                        introDone = true;
                        fadeAlpha = 0;
                        // The title starts from black on the frame it first appears.
                        col = 0;
                    } else {
                        fadeAlpha = 255;
                        fadeSpeed = -5;
                    }
                } else if (fadeAlpha <= 0) {
                    ScriptRunner.signal(0, null);
                    setState(1);
                }
                GameMidlet.resetClip(g);
                g.setColor(0);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                int c = col;
                if (subtitle != null) {
                    if (introDone && fadeSpeed > 0)
                        c = 0xFFFFFF;
                    GameMidlet.setLayoutText(subtitle, 9, GameScreen.screenWidth, GameScreen.screenHeight >> 1, 1, 44);
                    GameMidlet.drawLayoutText(9, 0, 0, c, c, g);
                    if (introDone) {
                        GameMidlet.setLayoutText(titleText, 8, GameScreen.screenWidth, GameScreen.screenHeight >> 1, 1, 44);
                        GameMidlet.drawLayoutText(8, 0, GameScreen.screenHeight >> 1, col, col, g);
                    }
                } else {
                    GameMidlet.setLayoutText(titleText, 8, GameScreen.screenWidth, GameScreen.screenHeight, 1, 44);
                    GameMidlet.drawLayoutText(8, 0, 0, col, col, g);
                }
                break;
            }
            case 3:
                renderTiles(g);
                GameScreen.drawEntities(g);
                if (scrolling) renderBackground(g);
                ScriptRunner.signal(1, null);
                setState(0);
        }
    }

    /**
     * Draws black bars `letterboxHeight` pixels tall across the top and bottom of the screen.
     */
    public final void renderLetterbox(Graphics g) {
        if (letterboxHeight > 0) {
            g.setColor(0);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.fillRect(0, 0, GameScreen.screenWidth, letterboxHeight);
            g.fillRect(0, GameScreen.screenHeight - letterboxHeight, GameScreen.screenWidth, letterboxHeight);
        }
    }

	/**
	 * The map repeats vertically. The view top is converted to pixels modulo the map's pixel
	 * height, measured up from the map's bottom edge.
	 */
	private void renderTiles(Graphics g) {
		int viewTop = scrollY + GameScreen.cameraY;
        int viewHeight = 24 * mapHeight;
        int viewX = GameScreen.cameraX * 24 >> 10;
        int viewY = (viewTop * 24 >> 10) % viewHeight + GameScreen.screenHeight;
        int clamp;
        // `viewHeight - (viewHeight - viewY)` equals `viewY`, capped to the screen height. With a
        // 20-row map (480 px), a 320 px screen and 300 px scrolled, `viewY` is 620. The first
        // paint shows map rows from -140, and the second paints the 140 px that wrap to the map's
        // end at the top of the screen.
        if ((clamp = viewHeight - (viewHeight - viewY)) > GameScreen.screenHeight) clamp = GameScreen.screenHeight;
        layerManager.setViewWindow(viewX, viewHeight - viewY, GameScreen.screenWidth, clamp);
        layerManager.paint(g, 0, 0);
        // the map wraps vertically: paint the part that runs past its top
        if (viewY > viewHeight) {
            clamp = viewY - viewHeight;
            layerManager.setViewWindow(viewX, viewHeight - clamp, GameScreen.screenWidth, clamp);
            layerManager.paint(g, 0, 0);
        }
	}

	private void renderBackground(Graphics g) {
		int x = (scrollOffsetX - GameScreen.cameraX) * 24 >> 10;
		int y = GameScreen.screenHeight - ((scrollOffsetY - GameScreen.cameraY) * 24 >> 10);
		int imgW = GameMidlet.spriteData[1804];
		int imgH = GameMidlet.spriteData[1805];
		// A height of 0 or less would keep `y` from ever dropping, so the tiling loop below would
		// not end.
		if (imgH <= 0) return;

		// Tiles the background image from the starting position upward, row by row, until it
		// passes the top of the screen, and across each row until the right edge.
		while (y + imgH > 0) {
			int px = x;
			while (px < GameScreen.screenWidth) {
				GameMidlet.drawSprite(g, px, y, 120, 0, 0);
				px += imgW;
			}
			y -= imgH;
		}
	}

	/**
	 * Types 11 and 13 never count as active, and `isFinished` always reports them as finished.
	 */
	public final boolean isActive() {
		return GameScreen.state == 11 
			&& levelType != 11 && levelType != 13;
	}

	public final boolean isFinished() {
		return exiting || levelType == 11 || levelType == 13;
	}

	/**
	 * Marks the frames and scripts this level needs: each layer's tile image, all five script ids
	 * and every script id inside each spawn range, inclusive. Then it marks a frame set chosen by
	 * whether the level type is 6, 7 or another type.
	 */
	private void loadAssets() {
		for (int i = 0; i < layerCount; i++)
			GameMidlet.setRequiredFrames(layerTiles[i], 1);
		ScriptRunner.prepare(startScript);
		ScriptRunner.prepare(nextScript);
		ScriptRunner.prepare(retryScript);
		ScriptRunner.prepare(altScript);
		ScriptRunner.prepare(exitScript);
		for (int i = 0; i < spawnPoints.length; i++) {
			for (int j = (short) spawnPoints[i]; j <= (short) (spawnPoints[i] >> 16); j++)
				ScriptRunner.prepare(j);
		}
		if (levelType == 6) {
			GameMidlet.setRequiredFrames(94, 1);
			GameMidlet.setRequiredFrames(95, 1);
			GameMidlet.setRequiredFrames(107, 1);
			GameMidlet.setRequiredFrames(106, 1);
		} else if (levelType == 7) {
			GameMidlet.setRequiredFrames(110, 1);
			GameMidlet.setRequiredFrames(111, 1);
			GameMidlet.setRequiredFrames(112, 1);
		} else {
			GameMidlet.setRequiredFrames(108, 1);
			GameMidlet.setRequiredFrames(109, 1);
			GameMidlet.setRequiredFrames(104, 1);
			GameMidlet.setRequiredFrames(105, 1);
			GameMidlet.setRequiredFrames(106, 1);
		}
	}

	/**
	 * With no start script, the player is placed centred horizontally and one player height above
	 * the camera top, then the level is left at once. A 240 px screen gives (240 << 10) / 24 >> 1
	 * = 5120 units, half a screen width.
	 */
	public final void play() {
		if (startScript >= 0) {
			ScriptRunner.start(startScript, false);
		} else {
            Fortress p = GameScreen.player;
            p.posX = GameScreen.cameraX + ((GameScreen.screenWidth << 10) / 24 >> 1);
            p.posY = -p.height + GameScreen.cameraY;
            p.setPhase(2);
            setState(0);
            leaveLevel();
		}
	}

	/**
	 * With no next script, the level goes straight to the game-over menu.
	 */
	public final void goNext() {
		if (nextScript >= 0) ScriptRunner.start(nextScript, false);
		else showGameOver();
	}

	/**
	 * The alternate script replaces the retry script only when the player's health is 0 and an
	 * alternate exists. With neither, the level goes straight to the results menu.
	 */
	public final void onFail() {
		int target = retryScript;
		if (GameScreen.player.getHealthPercent() <= 0 && altScript >= 0)
			target = altScript;
		if (target >= 0) ScriptRunner.start(target, false);
		else showResults();
	}

	/**
	 * `exiting` makes teardown run once. Types 11 and 13 set it first, so they skip teardown
	 * entirely. Otherwise the start script is stopped, the letterbox and HUD are reset, the screen
	 * goes black and a spawned enemy is respawned. The exit script then runs, or the level is left
	 * directly.
	 */
	public final void finish() {
		if (levelType == 11 || levelType == 13)
			exiting = true;
		if (!exiting) {
			exiting = true;
			ScriptRunner.stopScript(startScript);
			letterboxHeight = 0;
			Hud.restoreOffset();
			setState(1);
			Hud.clearIconFlags();
			if (GameScreen.enemy != null && GameScreen.enemy.spawned) {
				GameScreen.enemy.pauseTimer = 0;
				GameScreen.enemy.spawn(256, 180);
			}
			if (exitScript >= 0)
				ScriptRunner.start(exitScript, true);
			else
				leaveLevel();
		}
	}

	/**
	 * Routes a finished script to the next step: start or exit leads to leaving the level, next to
	 * game over, retry or alternate to results. Any other script returns `GameScreen` from state
	 * 14 to 13.
	 */
	public final void onScriptEnd(int scriptId) {
		if (scriptId == startScript || scriptId == exitScript) leaveLevel();
		else if (scriptId == nextScript) showGameOver();
		else if (scriptId == retryScript || scriptId == altScript) showResults();
		else if (GameScreen.state == 14) GameScreen.setState(13);
	}

	/**
	 * Acts only while `GameScreen` is in state 11. Types 11 and 13 hand off elsewhere, and the
	 * other types move to state 12 with the camera target cleared and the player in phase 2.
	 */
	private void leaveLevel() {
		if (GameScreen.state == 11) {
			if (levelType == 11) {
				GameScreen.continueGame();
			} else if (levelType == 13) {
				GameMidlet.doAction(35);
			} else if (levelType == 15) {
				GameScreen.setState(12);
				GameScreen.setCameraTarget(null, false);
				GameScreen.enemy.spawn(256, 180);
				GameScreen.player.setPhase(2);
			} else {
				GameScreen.setState(12);
				GameScreen.setCameraTarget(null, false);
				GameScreen.player.setPhase(2);
			}
		}
	}

	/**
	 * Runs only in `GameScreen` state 15, and clears the screen stack so the menu becomes the only
	 * screen.
	 */
	private static void showGameOver() {
		if (GameScreen.state == 15) {
			GameScreen.setState(10);
			GameMidlet.openMenu(14);
			GameMidlet.screenStack.removeAllElements();
			GameMidlet.inMenu = true;
		}
	}

	/**
	 * Runs only in state 16. Campaign index 2 opens a different menu and deletes the save.
	 */
	private static void showResults() {
		if (GameScreen.state == 16) {
			GameScreen.setState(10);
			if (GameScreen.campaignIndex == 2) {
				GameMidlet.openMenu(17);
				GameScreen.deleteSave();
			} else {
				GameMidlet.openMenu(16);
			}
			GameMidlet.screenStack.removeAllElements();
			GameMidlet.inMenu = true;
		}
	}

	/**
	 * Changes speed at once, without easing and without signal 5.
	 */
	public final void setScrollSpeed(int target) {
		scrollTarget = scrollSpeed = target;
	}

	/**
	 * Sets only the target, which `easeScroll` then approaches gradually.
	 */
	public final void setScrollTarget(int target) {
		scrollTarget = target;
	}

	/**
	 * The map scrolls only in states 0, 3, 4 and 5 and never while the storm is on.
	 */
	private int getSpeed() {
		if (GameScreen.player.isStormOn()) return 0;
		switch (state) {
			case 0: case 3: case 4: case 5:
				return scrollSpeed;
			default: return 0;
		}
	}

	public final int getScrollTarget() {
		return scrollTarget;
	}

	/**
	 * Shows the text for the level type for 2500 units, when the type has one, and then plays the
	 * level's track.
	 */
	public final void playModeMusic() {
		int textId = -1;
		switch (levelType) {
			case 0: textId = 42; break;
			case 2: textId = 41; break;
			case 4: textId = 44; break;
			case 5: case 6: textId = 45; break;
			case 7: textId = 46; break;
			case 12: textId = 40; break;
			case 8: case 10: textId = 47; break;
			case 9: textId = 43; break;
		}
		if (textId >= 0)
			GameScreen.showChoices(textId, 0, 2500);
		GameMidlet.playTrack(musicTrack);
	}

	/**
	 * Entering state 2 restarts the title fade from black, rising at +5 per frame.
	 */
	public final void setState(int s) {
		state = s;
		switch (state) {
			case 2: fadeAlpha = 0; fadeSpeed = 5; break;
		}
	}

	public final void markComplete() { complete = true; }
	public final boolean isComplete() { return complete; }
	public final int getLevelType() { return levelType; }
	/**
	 * Maps level types to mode indices, with types 11, 13 and any unlisted type giving -1.
	 */
	public final int getTypeIndex() {
		switch (levelType) {
			case 0: case 16: return 0;
			case 2: case 4: return 1;
			case 12: case 15: return 2;
			case 5: return 3;
			case 7: return 4;
			case 6: return 5;
			case 8: case 10: return 6;
			case 9: return 7;
			case 11: case 13: return -1;
			default: return -1;
		}
	}

	/**
	 * Gives a percent toward the goal. For types 12 and 15 it is the damage dealt to the enemy.
	 * For timed types, `progress` and `goal` were both scaled by 100 and 1000, so the ratio still
	 * comes out as a percent.
	 */
	public final int getProgress() {
		if (complete) return 100;
		switch (levelType) {
			case 12: case 15: return 100 - GameScreen.enemy.getHealthPercent();
			case 0: return GameScreen.player.killCount * 100 / goal;
			case 5: case 6: case 7:
			case 2: case 4:
			case 8: case 9: case 10: return progress * 100 / goal;
			default: return 0;
		}
	}

	/**
	 * Counts collected items against `stageCount - 1`. With `stageCount` 5 and 2 collected, this
	 * gives 50, and a `stageCount` of 1 or less gives 100.
	 */
	public final int getCollectRatio() {
		switch (levelType) {
			case 5: case 6: case 7:
				return stageCount > 1 ? collected * 100 / (stageCount - 1) : 100;
			default: return 0;
		}
	}

	/**
	 * A `min` of 0 or less turns the trigger off. Otherwise the first object appears after a
	 * random interval drawn from the same range used for later ones.
	 */
	public final void setTrigger(int i, int max, int min) {
		if (min <= 0) { triggerId = -1; return; }
		randMax = max;
		randMin = min;
		triggerId = i;
		triggerTimer = GameMidlet.randomRange(max, min);
	}

	/**
	 * Kills count toward `progress` only during `GameScreen` state 13 and only in types 5, 6 and
	 * 7.
	 */
	public final void onKill() {
        if (GameScreen.state == 13) {
            switch (levelType) {
                case 5: case 6:
                    progress++;
                    break;
                case 7:
                    progress++;
                    return;
            }
        }
    }
	public final void onCollect() {
		if (GameScreen.state == 13) {
			switch (levelType) {
				case 5: case 6: case 7:
					collected++;
			}
		}
	}

	/**
	 * Tests layer 0 only, where tile 29 counts as solid. The row index adds the scroll and wraps
	 * modulo `mapHeight`, matching the map's vertical repetition. An index outside the layer gives
	 * false.
	 */
	public final boolean isSolidAt(int x, int y) {
		int tx = x >> 10;
		int ty = (y + scrollY >> 10) % mapHeight;
		int idx = tx + mapWidth * ty;
		if (idx >= 0 && idx < cellData[0].length)
			if (cellData[0][idx] == 29) return true;
		return false;
	}

	/**
	 * `resetOffset` restarts the background tiling from the origin; false keeps its current
	 * offset.
	 */
	public final void startScroll(boolean resetOffset) {
		scrolling = true;
		if (resetOffset) { scrollOffsetX = 0; scrollOffsetY = 0; }
	}

	/**
	 * Sets the letterbox to full height immediately, the same height at which state 4's growth
	 * stops.
	 */
	public final void setLetterbox(boolean enabled) {
		if (enabled) letterboxHeight = GameMidlet.spriteData[2855];
		else letterboxHeight = 0;
	}

	public final int getMapWidth() { return mapWidth; }
	public final int getMapHeight() { return mapHeight; }
}
