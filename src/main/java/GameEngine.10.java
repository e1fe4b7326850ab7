/*
 * Runs a two-team turn cycle and a tile-and-unit renderer over shared static state. tickFrame is
 * the per-frame entry: it re-sums each team's strength into animTargets, flags units whose stats
 * changed through checkTeamChanges, and once canStartWave allows, either ends the current step or
 * calls runTurn, which flips activeTeam, resets per-turn fields and may show a battle result.
 * drawRegion collects units from per-tile linked lists, orders them with sortUnits, then repaints
 * tiles into a wrapping 9x20 grid of 32x16 cells and draws units over them through
 * drawUnitsInRect. Everything reads static fields, so units, allEntities (180 slots) and the cell
 * lists must be filled before these methods run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: turn flow, team bookkeeping, unit ordering and tile drawing.
public final class GameEngine extends Canvas implements Runnable {

	private static int[][] valueGrid;
	private static int dirtyFlags;
	static Screen[] sprites;
	private static Screen activeSprite;
	private static BluetoothLink engine;
	static int currentStage;
	static String statusText;
	private static String captionText;
	static int difficulty;
	private static boolean toggled;
	private static boolean refreshNeeded;
	private static long lastTime;
	private static int frameDelta;
	private static Image backBuffer;
	static Image spriteSheet;
	static Graphics graphics;
	private static Graphics previousGraphics;
	private static short[] shortBuffer;
	static int cameraX;
	private static int mode;
	private static boolean featureEnabled;
	public static int aimTimer;
	static int gameState2;
	private static boolean flagged;
	private static long startTime;
	static int stateValue;
	private static short[] shortTable;
	private static int[] intBuffer;
	static int[][][] mapLayers;
	static int[][] intMatrix;
	private static boolean alertPending;
	private static boolean hasPendingAttack;
	private static boolean suppressAlerts;
	static int mapWidth2;
	static int columnCount;
	static int lowHealthCount;
	static int[][] cellCounts;
	public static final int[] colorTable;
	private static int openCount;
	public static Unit[] units;
	public static int unitCount;
	private static int selectedIndex;
	public static Unit cursorUnit;
	public static Unit target;
	private static int[] itemCounts;
	/**
	 * eventHead and eventTail are compared for equality; runTurn and tickFrame wait while they
	 * differ, and both are reset to 0 when a turn is handed over.
	 */
	private static int eventHead;
	private static int eventTail;
	public static boolean alarmActive;
	private static Unit projectileC;
	private static Unit projectileD;
	private static boolean animating;
	static boolean autoMove2;
	static int gameState3;
	private static int[] barSizes;
	private static int[] barOffsets;
	static int activeIndex;
	private static Unit hero;
	private static int actionType;
	private static int actionFrame;
	private static long lastClickMs;
	private static int extraTimer;
	private static boolean turnStarted;
	private static boolean demoMode;
	static boolean debugFlag;
	static boolean enemyTurnActive;
	private static int flashCount;
	/**
	 * runTurn decrements every cycleTimers entry from cycleTail up to cycleHead, stepping around
	 * the ring, and moves cycleTail forward each time one reaches zero.
	 */
	static int cycleHead;
	static int cycleTail;
	static int[] cycleTimers;
	/**
	 * tileX and tileY are the top-left visible map tile; tileOffX and tileOffY are where that tile
	 * sits in the wrapping buffer, so map column c is drawn at buffer column (c + tileOffX -
	 * tileX) mod 9.
	 */
	private static int tileX;
	private static int tileY;
	private static int tileOffX;
	private static int tileOffY;
	private static Unit cursorSprite2;
	private static int endPhase;
	static int hudOffset;
	/**
	 * autoTarget is recomputed from costs[activeTeam] == 0 on every hand-over, and getMenuIndex
	 * returns the first team whose entry is zero.
	 */
	public static int[] costs;
	/**
	 * animTargets holds each team's live sum of stats[8] over attack-capable units; animCurrents
	 * is the copy taken by saveTeamCounts, and checkTeamChanges compares the two.
	 */
	private static int[] animTargets;
	private static int[] animCurrents;
	private static int[] chargeLevels;
	public static int activeTeam;
	private static boolean goalReached;
	public static int battleTurn;
	private static long elapsedMs2;
	public static boolean cameraLocked;
	private static boolean blocked;
	private static int actionPoints;
	private static boolean introShown;
	private static boolean outroShown;
	private static boolean turnFlag;
	private static boolean attackMode;
	public static boolean autoTarget;
	private static int lastScore;
	private static boolean pauseRequested;
	private static int idleTicks;
	private static Unit buttonA;
	private static int animSteps;
	private static int hintTimer;
	static int cameraMinY;
	private static int alertTimer;
	private static Unit activeUnit;
	public static Unit dragUnit;
	public static boolean lastThreat;
	public static int blinkCounter;
	private static boolean fastForward;
	private static boolean attackDone;
	private static byte[] collisionMap;
	static byte[] tileFlags;
	static int mapWidth;
	static int mapHeight;
	private static int tileCount;
	private static byte[] dialogBytes;
	private static int currentLevelId;
	static boolean resumeRequested;
	private static boolean hasHelp;
	static boolean gameRunning;
	private static int aiStep;
	private static boolean canContinue;
	private static int savedPhase;
	private static int[] hpCaps;
	private static Unit[] queueUnits;
	private static int[] queueScreenX;
	private static int[] queueScreenY;
	private static int[] queueFlagsEx;
	private static int[] queueParam;
	private static int queueMax;
	/**
	 * Per-tile singly linked lists: cellHead[tile] is the first entry index, cellNext chains
	 * entries, and -1 ends a chain; cellEntries holds the unit for each index.
	 */
	static Unit[] cellEntries;
	static short[] cellNext;
	static short[] cellHead;
	/**
	 * Scratch list that drawRegion fills, with visibleCount entries valid after the fill.
	 */
	private static Unit[] objects;
	private static int visibleCount;
	/**
	 * Incremented on each drawRegion; a unit whose targetId already equals it has been collected,
	 * so a unit listed under several tiles is drawn once.
	 */
	private static int drawStamp;
	private static Unit[] buildings2;
	private static int spriteCount;
	static Unit[] allEntities;
	static int enemyCount;
	static Unit[] allObjects;
	static byte[] byteFlags;
	private static Graphics currentGraphics = null;

	// Insertion sort by draw depth; among kind-14 units the non-attack-capable ones move ahead
	private static void sortUnits(Unit[] list, int count) {
		// Only a strictly greater depth shifts an entry right, so units of equal depth keep their
		// order.
		for (int i = 1; i < count; i++) {
			int j = i - 1;
			Unit u = list[i];
			// The kind-14 rule puts a non-attack-capable unit ahead of an attack-capable one,
			// except when the moving unit is an air unit with hasOrderFlag(4160) true.
			for (; j >= 0 && (getSortDepth(list[j]) > getSortDepth(u)
					|| list[j].kind == 14 && u.kind == 14 && list[j].isAttackCapable() && !u.isAttackCapable()
					&& (!u.isAirUnit() || !u.hasOrderFlag(4160))); j--) {
				list[j + 1] = list[j];
			}
			list[j + 1] = u;
		}
	}

	// Redraws the map tiles of a tile rectangle into the wrapping buffer, then the units over them
	private static void drawRegion(int x, int y, int w, int h) {
        // An empty rectangle draws nothing.
        if (w <= 0 || h <= 0)
            return;
        // The rectangle is clamped first to the map origin, then to the visible window of 9
        // columns by 20 rows starting at tileX, tileY; screenX2 and screenY2 are exclusive ends.
        int screenX = x > 0 ? x : 0;
        int screenY = y > 0 ? y : 0;
        int screenX2 = screenX + w;
        int screenY2 = screenY + h;
        if (screenX < tileX)
            screenX = tileX;
        if (screenX2 > tileX + 9)
            screenX2 = tileX + 9;
        if (screenY < tileY)
            screenY = tileY;
        if (screenY2 > tileY + 20)
            screenY2 = tileY + 20;
        if (screenX >= screenX2 || screenY >= screenY2)
            return;
        // Keeps the gathering walk below inside the map's width and height.
        if (screenX + w > mapWidth)
            w = mapWidth - screenX;
        if (screenY + h > mapHeight)
            h = mapHeight - screenY;
        visibleCount = 0;
        drawStamp++;
        // Walks the rectangle row by row; after w tiles, adding mapWidth - w jumps to the same
        // column on the next row, e.g. mapWidth 30 and w 4 adds 26.
        int tile = screenX + screenY * mapWidth;
        for (int tileY2 = 0; tileY2 < h; tileY2++) {
            for (int tileX2 = 0; tileX2 < w; tileX2++) {
                for (short cell = cellHead[tile]; cell != -1; cell = cellNext[cell])
                    if (cellEntries[cell].targetId != drawStamp) {
                        cellEntries[cell].targetId = drawStamp;
                        objects[visibleCount++] = cellEntries[cell];
                    }
                tile++;
            }
            tile += mapWidth - w;
        }
        sortUnits(objects, visibleCount);
        // 288 by 320 is the whole buffer, 9 cells of 32 pixels by 20 cells of 16.
        graphics.setClip(0, 0, 288, 320);
        // Output goes to graphics only while spriteSheet is loaded; the previous target is saved
        // here and restored at the end.
        if (spriteSheet != null) {
            previousGraphics = currentGraphics;
            Screen.setGraphics(currentGraphics = graphics);
        }
        currentGraphics.setClip(0, 0, 288, 320);
        int base = screenY * mapWidth;
        // Buffer pixel origin of the first cell: e.g. screenX 12, tileX 10, tileOffX 3 gives (12 -
        // 7) % 9 = 5, shifted by 5 to x = 160.
        int screenX3 = (screenX + (tileOffX - tileX)) % 9 << 5;
        int screenY3 = (screenY + (tileOffY - tileY)) % 20 << 4;
        // A single column or row has its own loop; every loop wraps the buffer coordinate by
        // subtracting 320 or 288 once it passes the edge.
        if (w == 1) {
            int screenY4 = screenY3;
            for (int tileY2 = screenY; tileY2 < screenY2; tileY2++) {
                if (screenY4 >= 320)
                    screenY4 -= 320;
                drawTile(screenX + base, screenX3, screenY4);
                base += mapWidth;
                screenY4 += 16;
            }
        } else if (h == 1) {
            int screenX4 = screenX3;
            for (int tileX2 = screenX; tileX2 < screenX2; tileX2++) {
                if (screenX4 >= 288)
                    screenX4 -= 288;
                drawTile(tileX2 + base, screenX4, screenY3);
                screenX4 += 32;
            }
        } else {
            int screenX4 = screenX3;
            for (int tileX2 = screenX; tileX2 < screenX2; tileX2++) {
                if (screenX4 >= 288)
                    screenX4 -= 288;
                int mapIdx = base;
                int screenY4 = screenY3;
                for (int tileY2 = screenY; tileY2 < screenY2; tileY2++) {
                    if (screenY4 >= 320)
                        screenY4 -= 320;
                    drawTile(tileX2 + mapIdx, screenX4, screenY4);
                    mapIdx += mapWidth;
                    screenY4 += 16;
                }
                screenX4 += 32;
            }
        }
        // Cell range in buffer columns and rows; the end is (last % 9) + 1 so that a range ending
        // on column 8 gives 9 rather than 0.
        int screenX5 = (screenX + tileOffX - tileX) % 9;
        int screenX6 = (screenX2 - 1 + tileOffX - tileX) % 9 + 1;
        int screenY5 = (screenY + tileOffY - tileY) % 20;
        int screenY8 = (screenY2 - 1 + tileOffY - tileY) % 20 + 1;
        // When start is not below end the range wraps around the buffer edge, so it is split: e.g.
        // columns 7 to 2 are drawn as 7..8 and 0..1, giving up to four rectangles.
        if (screenX5 < screenX6) {
            if (screenY5 < screenY8)
                drawUnitsInRect(screenX5, screenY5, screenX6 - screenX5, screenY8 - screenY5);
            else {
                drawUnitsInRect(screenX5, screenY5, screenX6 - screenX5, 20 - screenY5);
                drawUnitsInRect(screenX5, 0, screenX6 - screenX5, screenY8);
            }
        } else if (screenY5 < screenY8) {
            drawUnitsInRect(screenX5, screenY5, 9 - screenX5, screenY8 - screenY5);
            drawUnitsInRect(0, screenY5, screenX6, screenY8 - screenY5);
        } else {
            drawUnitsInRect(screenX5, screenY5, 9 - screenX5, 20 - screenY5);
            drawUnitsInRect(screenX5, 0, 9 - screenX5, screenY8);
            drawUnitsInRect(0, screenY5, screenX6, 20 - screenY5);
            drawUnitsInRect(0, 0, screenX6, screenY8);
        }
        Screen.setGraphics(currentGraphics = previousGraphics);
    }

    private static void drawUnitsInRect(int x, int y, int w, int h) {
        // A buffer cell left of or above the wrap origin shows map tiles one full buffer width (9
        // columns) or height (20 rows) further on, so the map-to-buffer offset is reduced by that
        // amount.
        int x2 = tileOffX - tileX;
        if (x < tileOffX)
            x2 -= 9;
        int y2 = tileOffY - tileY;
        if (y < tileOffY)
            y2 -= 20;
        // Clipping to the cell rectangle lets every visible unit be drawn in each call while only
        // the part inside this rectangle appears.
        graphics.setClip(x << 5, y << 4, w << 5, h << 4);
        // The shifts by 8 cancel, so j is x2 * 32; 6400 is 25 << 8, so k works out to y2 * 16.
        int j = x2 << 5 << 8 >> 8;
        int k = ((y2 << 4 << 8) - 6400 >> 8) + 25;
        for (int i = 0; i < visibleCount; i++) {
            sprites[objects[i].spriteIndex].setFrame(objects[i].startFrame);
            // Unit positions carry 8 fractional bits, so the difference with the offset is shifted
            // right by 8 to get pixels.
            objects[i].placeSprite(j + (objects[i].posX - objects[i].offsetX >> 8), k + (objects[i].posY - objects[i].offsetY >> 8));
        }
    }

    private static void drawTile(int index, int x, int y) {
        // Indexes outside the map are skipped, which also covers cells past the map edge.
        if (index < 0 || index >= tileCount)
            return;
        // The low 7 bits choose the tile frame.
        int numFrame = collisionMap[index] & 0x7F;
        graphics.setClip(x, y, 32, 16);
        int i2 = tileFlags[index] & 3;
        // bit 0 mirrors horizontally, bit 1 vertically
        if ((i2 & 1) != 0)
            x += 32;
        if ((i2 & 2) != 0)
            y += 16;
        drawSpriteFrame(3, numFrame, x, y, i2);
    }

    private static void drawOverlay(int clipX, int clipY, int clipW, int clipH, int imageX, int imageY) {
        currentGraphics.setClip(clipX, clipY, clipW, clipH);
        // Anchor 20 is Graphics.TOP | LEFT, so the sheet's top-left corner lands at imageX,
        // imageY.
        currentGraphics.drawImage(spriteSheet, imageX, imageY, 20);
    }

	private static int getMenuIndex() {
		// Over a link the server side takes index 0 and the client 1; otherwise the first team
		// with costs 0 is used, and 0 if there is none.
		if (isModeTwo() && engine != null) {
			if (engine.serverMode)
				return 0;
			else
				return 1;
		}
		for (int i = 0; i < 2; i++)
			if (costs[i] == 0)
				return i;
		return 0;
	}

	public static int getTierDelay(int costIndex) {
		// Indexes 10 to 12 map the same as 0 to 2, e.g. 11 returns 648; any other index returns
		// -1.
		int idx = costIndex >= 10 ? costIndex - 10 : costIndex;
		if (idx == 0) {
			return 618;
		} else if (idx == 1) {
			return 648;
		} else if (idx == 2) {
			return 678;
		}
		return -1;
	}

	public static void addUpgrade(int index, int costIndex) {
		// At most two upgrades are accepted until runTurn resets idleTicks to 0.
		if (idleTicks >= 2)
			return;
		if (demoMode || (mode >= 4 && mode <= 8))
			return;
		// Applies only when autoTarget is set or difficulty is 3; sets dirty bit 16 and caps the
		// level at 6.
		if (autoTarget || difficulty == 3) {
			chargeLevels[index]++;
			idleTicks++;
			dirtyFlags |= 16;
			if (chargeLevels[index] > 6)
				chargeLevels[index] = 6;
		}
	}

	private static void saveTeamCounts() {
		// Takes the baseline that checkTeamChanges compares against: team totals, each unit's
		// stats[8] copied into stats[33], and the stats[34] counter cleared.
		System.arraycopy(animTargets, 0, animCurrents, 0, 2);
		for (int i = 0; i < unitCount; i++) {
			units[i].stats[33] = units[i].stats[8];
			units[i].stats[34] = 0;
		}
	}

	public static final void countTeamUnits() {
		for (int i = 0; i < 2; i++)
			animTargets[i] = 0;
		for (int i = 0; i < unitCount; i++)
			if (units[i].isAttackCapable())
				animTargets[units[i].stats[3]] += units[i].stats[8];
	}

    public static boolean hasPendingState() {
        if (gameState2 != 0)
            return true;
        return false;
    }

	public static final void checkTeamChanges() {
		blocked = false;
		for (int i = 0; i < unitCount; i++) {
			// A unit is marked with 32 in stats[34] when that counter is negative, or when it is
			// zero and stats[8] differs from the snapshot in stats[33].
			if (units[i].stats[34] < 0 || (units[i].stats[34] == 0 && units[i].stats[8] != units[i].stats[33])) {
				units[i].stats[34] = 32;
				// Order flag 0x8000 is set when the unit's screen y minus 75 and hudOffset falls
				// above the top edge, and cleared otherwise.
				if (toScreenY(units[i].posY) - 30 - 45 - hudOffset < 0)
					units[i].addOrderFlag(0x8000);
				else
					units[i].clearOrderFlag(0x8000);
			}
			// blocked stays true while any unit still has a nonzero stats[34].
			if (units[i].stats[34] != 0)
				blocked = true;
		}
		// animSteps stays -1 unless a team total differs from its snapshot; the first such team
		// sets dirty bit 2 for team 0 or 4 for team 1, and animSteps becomes 130. When turnStarted
		// is set the snapshot is synced first, so nothing differs.
		animSteps = -1;
		if (!blocked) {
			for (int i = 0; i < 2; i++) {
				if (turnStarted)
					animCurrents[i] = animTargets[i];
				if (animTargets[i] != animCurrents[i]) {
					dirtyFlags |= i == 0 ? 2 : 4;
					animSteps = 130;
					break;
				}
			}
		}
	}

	public static final int countUnitsOfTeam(int team, boolean attackCapableOnly) {
		int count = 0;
		for (int i = 0; i < unitCount; i++)
			if (units[i].stats[3] == team && units[i].isAttackCapable() == attackCapableOnly && units[i].stats[4] != 2)
				count++;
		return count;
	}

	// -2: no attack-capable unit, -1: several teams left, otherwise the only team left
	public static final int getSoleTeam() {
		// Example: attack-capable units on teams 0 and 0 return 0; teams 0 and 1 return -1 as soon
		// as the second team is seen.
		int team = -2;
		for (int i = 0; i < unitCount; i++) {
			if (units[i].isAttackCapable()) {
				if (team >= 0 && units[i].stats[3] != team)
					return -1;
				team = units[i].stats[3];
			}
		}
		return team;
	}

	private static boolean canStartWave(boolean allowDuringInput) {
        // Any one of these conditions blocks the start: camera offset, a pending cursorSprite2, a
        // marked kind-14 object, order flags 1384, or a kind-16 building with stats[1] of 35 or
        // more while an action is pending.
        if (cameraX > 0) return false;
        if (cursorSprite2 != null) return false;
        for (int i = 0; i < enemyCount; i++) {
            if (allObjects[i].kind == 14 && allObjects[i].stats[34] > 0) return false;
            if (allObjects[i].hasOrderFlag(1384)) return false;
        }
        if (actionType != -1) {
            for (int i = 0; i < spriteCount; i++) {
                if (buildings2[i].kind == 16 && buildings2[i].stats[1] >= 35
                        && (buildings2[i].stats[1] != 37 || !buildings2[i].hasOrderFlag(64)))
                    return false;
            }
        }
        // With no pending state and turnStarted set, the remaining checks on blocked, animSteps,
        // hintTimer and animating are skipped.
        if (!hasPendingState() && turnStarted) return true;
        // animating blocks only when allowDuringInput is true; tickFrame passes false.
        return blocked || animSteps > 0 || hintTimer >= 0
                || (allowDuringInput && animating) ? false : true;
    }

    private static boolean shouldAdvance() {
        // A running turn skips every timing check.
        if (turnStarted && gameRunning)
            return true;
		if (turnStarted && !hasPendingState())
            return canStartWave(true);
        if (alertTimer >= 0)
            return false;
		// Holds between 45 and 48 seconds; a side with autoTarget off also waits for its first 3
		// seconds unless debugFlag is set.
		if (elapsedMs2 >= 45000L && elapsedMs2 <= 48000L)
            return false;
        if (!autoTarget && elapsedMs2 < 3000L && !debugFlag)
            return false;
        return canStartWave(true);
    }

	private static boolean runTurn() {
		// goalReached starts true, so the wake-queue branch returns true only if the calls below
		// clear it.
		goalReached = true;
		countTeamUnits();
		checkTeamChanges();
		// Nothing happens while events are still queued.
		if (eventTail != eventHead)
			return false;
		// Units with order flag 512 and waitState 0 are updated and followed by the camera before
		// advancing.
		for (int a = 0; a < unitCount; a++) {
			if (units[a].hasOrderFlag(512) && units[a].waitState == 0) {
				units[a].updateIdle(false);
				centerCameraOn(units[a]);
			}
		}
		if (eventTail != eventHead || !shouldAdvance())
			return false;
		for (int a = 0; a < 180; a++) {
			Unit u;
			if ((u = allEntities[a]) == null)
				continue;
			if (u.kind == 9)
				u.validateTarget();
			if (u.kind == 19)
				u.queueForWake();
		}
		if (gameState3 != 0)
			return false;
		if (Unit.processWakeQueue()) {
			if (!goalReached)
				return true;
			return false;
		}
		boolean canAdvance = true;
		// Over a link the hand-over message is sent once, and hasHelp records that; the turn then
		// waits until resumeRequested is set, and both flags are cleared when it arrives.
		if (isModeTwo()) {
			if (!hasHelp) {
				engine.sendPair((byte) 8, (byte) 0);
				hasHelp = true;
			}
			if (!resumeRequested) {
				canAdvance = false;
			} else {
				resumeRequested = false;
				hasHelp = false;
				canAdvance = true;
			}
		}
		if (!canAdvance)
			return false;
		// aiStep counts down by frameDelta, so a running phase holds for about 1600 ms after it
		// starts.
		if (gameState2 == 1 && gameRunning && aiStep > 0) {
			aiStep -= frameDelta;
			return false;
		}
		int soleTeam = getSoleTeam();
		// Ally scanning and the intro and outro scenes are skipped once one team or none remains.
		boolean skipScanning = soleTeam >= 0 || soleTeam == -2;
		if (!skipScanning) {
			for (int a = 0; a < 180; a++) {
				Unit u;
				if ((u = allEntities[a]) == null)
					continue;
				if (u.kind == 11) {
					u.scanForAllies();
					if (gameState3 != 0)
						return false;
				}
			}
		}
		idleTicks = 0;
		// introShown and outroShown stop each scene from repeating; both are cleared at hand-over.
		if (gameState2 == 1 && !skipScanning && !introShown) {
			pushScene(60);
			setGameState(6);
			introShown = true;
			return false;
		}
		cursorSprite2 = null;
		if (gameState2 == 1 && !skipScanning && !gameRunning) {
			// Starts a running phase: queued entries 0 to queueMax inclusive are re-enqueued,
			// counters reset, and a fresh baseline is taken; returns false so the new phase begins
			// on a later frame.
			if (canContinue) {
				snapshotState(true, true);
				gameRunning = true;
				goalReached = false;
				currentStage = savedPhase;
				eventTail = 0;
				eventHead = 0;
				turnStarted = false;
				alarmActive = false;
				itemCounts = new int[50];
				for (int a = 0; a <= queueMax; a++)
					enqueue(hpCaps[a], queueUnits[a], queueScreenX[a], queueScreenY[a], queueFlagsEx[a], queueParam[a]);
				setMode(2);
				aiStep = 1600;
				elapsedMs2 = 0L;
				battleTurn = 0;
				cameraMinY = -1;
				actionPoints = cursorUnit.isAirUnit() ? 2 : 1;
				cameraX = 0;
				countTeamUnits();
				saveTeamCounts();
				resetFrameStats();
				return false;
			}
			snapshotState(true, false);
		}
		if (gameState2 == 1 && !skipScanning && gameRunning && !outroShown) {
			snapshotState(false, true);
			pushScene(61);
			setGameState(6);
			outroShown = true;
			aimTimer = -1;
			return false;
		}
		if (!autoTarget) {
			// blinkCounter cycles 0 to 3 and restarts at 0 whenever hasPendingAttack changes while
			// it is counting.
			if (blinkCounter > 0 && lastThreat != hasPendingAttack)
				blinkCounter = 0;
			else if (++blinkCounter >= 4)
				blinkCounter = 0;
			lastThreat = hasPendingAttack;
		}
		for (int a = 0; a < 180; a++) {
			if (allEntities[a] == null)
				continue;
			byte kind = allEntities[a].kind;
			if (kind == 9 || kind == 10 || kind == 11)
				allEntities[a].flags &= ~0x8000;
		}
		// activeTeam alternates 0, 1, 0.
		if (++activeTeam >= 2)
			activeTeam = 0;
		if (autoTarget) {
			hero.flags &= ~0x40000;
		} else {
			hero.flags |= 0x40000;
			buttonA.setAction(0);
		}
		elapsedMs2 = 0L;
		for (int a = 0; a < unitCount; a++) {
			// Each unit's stats[17] is refilled from column 7 of its cellCounts row; stats[43] is
			// cleared on the turn its stats[44] countdown reaches 0.
			units[a].stats[17] = cellCounts[units[a].stats[1]][7];
			units[a].waitState--;
			units[a].stats[44]--;
			if (units[a].stats[44] == 0)
				units[a].stats[43] = 0;
		}
		battleTurn = 0;
		cursorUnit.clearOrderFlag(16384);
		cursorUnit.clearOrderFlag(8192);
		selectUnit(cursorUnit);
		selectedIndex = -1;
		dragUnit = null;
		target = null;
		activeUnit = null;
		autoMove2 = false;
		actionFrame = 0;
		lastClickMs = 0L;
		actionType = -1;
		extraTimer = 0;
		alarmActive = false;
		turnStarted = false;
		pauseRequested = false;
		turnFlag = false;
		attackMode = true;
		introShown = false;
		outroShown = false;
		enemyTurnActive = false;
		// Recomputed for the new active team.
		autoTarget = costs[activeTeam] == 0;
		eventTail = 0;
		eventHead = 0;
		fastForward = false;
		openCount = 0;
		if (debugFlag && currentLevelId == 852) {
			dialogBytes = null;
			currentLevelId = -1;
		}
		// flashCount counts down only on turns with autoTarget set; at zero both projectiles get
		// kind 0 and endPhase becomes 3.
		if (flashCount > 0 && autoTarget) {
			flashCount--;
			if (flashCount == 0) {
				endPhase = 3;
				projectileC.kind = 0;
				projectileD.kind = 0;
			}
		}
		if (cycleHead != cycleTail) {
			for (int a = 0; a < 180; a++) {
				Unit u;
				if ((u = allEntities[a]) == null)
					continue;
				if (u.kind != 16)
					continue;
				if (u.stats[1] != 37)
					continue;
				u.stats[6]--;
				if (u.stats[6] == 0)
					u.destroySubUnits();
			}
			for (int a = cycleTail; a != cycleHead; a = a + 1 < 7 ? a + 1 : 0) {
				cycleTimers[a]--;
				if (cycleTimers[a] == 0) {
					cycleTail++;
					if (cycleTail > 6)
						cycleTail = 0;
				}
			}
		}
		dirtyFlags |= 1;
		for (int a = 0; a < 180; a++) {
			if (allEntities[a] == null)
				continue;
			if (allEntities[a].kind == 9)
				allEntities[a].flags &= ~0x4000;
		}
		resetObjectState();
		restoreSelection();
		setMode(2);
		saveTeamCounts();
		resetFrameStats();
		itemCounts = new int[50];
		if (gameState2 == 1) {
			cameraX = 0;
			initArrays();
			gameRunning = false;
		}
		// Checked again after the resets; over a link the server wins when team 0 remains and the
		// client when team 1 remains, otherwise the result is a win when the remaining team has
		// costs 0.
		soleTeam = getSoleTeam();
		if (soleTeam >= 0 || soleTeam == -2) {
			if (isModeTwo())
				showBattleResult((!engine.serverMode && soleTeam == 1) || (engine.serverMode && soleTeam == 0), soleTeam);
			else
				showBattleResult(soleTeam != -2 && costs[soleTeam] == 0, soleTeam);
		}
		if (gameState2 == 1)
			savedPhase = currentStage;
		return true;
	}

	/**
	 * Returns true when the frame ended the current step or handed the turn over, false while
	 * still waiting.
	 */
	public static final boolean tickFrame() {
		goalReached = false;
		countTeamUnits();
		checkTeamChanges();
		// Setting actionPoints to -1 makes this run once; elapsedMs2 moves halfway toward 45000,
		// e.g. 10000 becomes 27500, and battleTurn is averaged with cursorUnit.stats[7] + 1.
		if (actionPoints == 0) {
			actionPoints = -1;
			elapsedMs2 = (45000L + elapsedMs2 >> 1);
			if (difficulty != 0 && !hasPendingState())
				battleTurn = (cursorUnit.stats[7] + battleTurn + 1 >> 1);
			if (!autoTarget)
				setMode(2);
		}
		if (canStartWave(false)) {
			// Alerts are queued once per pending alert and only outside a started turn, unless
			// linked; alertPending is cleared on both paths.
			if (alertPending && (!turnStarted || isModeTwo())) {

				if (autoTarget || suppressAlerts) {
					if (!suppressAlerts) {
						if (hasPendingAttack) {
							queueMove(75, 708);
							queueMove(30, 714);
						}
						if (columnCount > 1 && columnCount < 5) {
							queueMove(90, 712);
							queueMove(10, 714);
						}
						if (lowHealthCount == 2 && mapWidth2 > 0)
							queueMove(100, 715);
						if (!isModeTwo()) {
							if (hasPendingAttack && lowHealthCount < byteFlags[12 + activeIndex]) {
								queueMove(70, 710);
								queueMove(30, 711);
							}
						}
						if (columnCount > 5) {
							queueMove(90, 713);
							queueMove(10, 714);
						}
						if (alarmActive)
							queueMove(100, 716);
					}
				} else {
					// Without autoTarget a single pending attack queues one entry, and alertTimer
					// 1500 makes shouldAdvance hold until it drops below zero.
					if (hasPendingAttack) {
						queueMove(100, 717 + randomInt(13, 4));
						alertTimer = 1500;
					}
				}
				alertPending = false;
			} else {
				alertPending = false;
			}

			for (int i = 0; i < 180; i++) {

				Unit u;
				if ((u = allEntities[i]) == null)
					continue;
				if (u.kind == 9)
					u.validateTarget();
				if (u.kind == 19 && u.stats[4] != 0)
					u.queueForWake();
			}
			int i = getSoleTeam();
			// Ends the step when a running phase has no queued events, action points are used up,
			// the cursor unit cannot attack or is threatened at the left edge, or several teams
			// remain.
			if (gameState2 == 1 && gameRunning && eventTail == eventHead || actionPoints <= 0 || !cursorUnit.isAttackCapable() || cursorUnit.getDisplayX() <= 0 && cursorUnit.hasNearbyThreat() || i == -1) {
				if (gameState2 == 1 && gameRunning) {
					if (eventTail != eventHead) {
						return false;

					}
				} else {
					// An auto-controlled, unlocked cursor unit still able to attack re-centres the
					// camera and returns true instead of handing the turn over.
					if (cursorUnit.getDisplayX() > 0 && autoTarget && i < 0 && i != -2 && !cameraLocked && cursorUnit.isAttackCapable() && (!turnStarted || eventTail != eventHead)) {
						setMode(2);
						setCameraPosition(cursorUnit.posX, cursorUnit.posY);
						return true;
					}
				}
				return runTurn();

			}
			// Otherwise only the attack flags and frame stats are reset and the turn stays with
			// the active team.
			attackDone = false;
			attackMode = false;
			fastForward = false;
			setMode(2);
			resetFrameStats();
			return true;
		}
		return false;
	}

    private static int getPopulationTier() {
        // Example: a lastScore of 450000 passes the 400000 check and returns 3.
        if (lastScore >= 1000000) return 6;
        if (lastScore >= 800000) return 5;
        if (lastScore >= 530000) return 4;
        if (lastScore >= 400000) return 3;
        if (lastScore >= 170000) return 2;
        if (lastScore >= 85000)  return 1;
        return 0;
    }

    private static void recalcPopulation() {
        lastScore = 0;
        // Sums barSizes[activeIndex] 4-byte values; + binds tighter than <<, so entry i reads from
        // byte 247 + 4 * (i + barOffsets[activeIndex]), e.g. offset 2 and i 0 read from byte 255.
        for (int i = 0; i < barSizes[activeIndex]; i++)
            lastScore += readIntAt(byteFlags, 247 + (
                    i + barOffsets[activeIndex] << 2));
    }
}
