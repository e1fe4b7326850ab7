/*
 * Runs scripted sequences, turn and action queues, tile-grid movement checks, a pool of
 * short-lived effect entities, and per-round scoring for a canvas-based game, with all state held
 * in static fields. startScript picks a sequence's command range from commandLengths and loads
 * each entry. updateScripts and stepScript then advance those entries frame by frame, decoding
 * byte opcodes from animData into calls such as execCommand and dispatchEvent, and finishLevel
 * unloads them once every entry reports done. execCommand fills queueActions and queueArgs, which
 * stepTurn and advanceQueue drain one action at a time. Positions are 8.8 fixed point over cells
 * 32 pixels wide and 16 high, and round statistics feed saveData2 and chance-based banner
 * messages.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable {
	public static final byte[] packedData;
	public static final int excludedCount;
	public static final int[] blinkColors;
	public static final byte[][] frameData;
	public static int redrawFlags;
	public static Sprite[] sprites;
	public static Sprite primarySprite;
	public static Sprite secondarySprite;
	public static String statusText;
	public static int gameState;
	public static boolean paused;
	public static int scrollX;
	public static int scrollY;
	public static boolean gameOver;
	public static boolean levelComplete;
	public static int cursorX;
	public static int cursorY;
	public static int menuIndex;
	public static int menuCount;
	public static int menuOffset;
	public static int menuScroll;
	public static Sprite2[] actors;
	public static boolean refreshNeeded;
	public static int bonus;
	public static int cameraTop;
	public static int cameraRight;
	public static int currentAction;
	public static int bonusTimer2;
	public static int energy;
	public static int pageWidth;
	public static int hintLevel;
	public static boolean endTurnFlag;
	public static boolean moveFlag;
	public static boolean hasPortrait;
	public static boolean autoPlay4;
	public static int lastEvent;
	public static int eventTimer;
	public static byte[] commandLengths;
	public static boolean inMenu;
	public static int argValue;
	public static int modeValue;
	public static int layerCount;
	public static byte[] animData;
	public static int[] entryRefs;
	public static int[] entryIndexA;
	public static int[] colorMap;
	public static int[] entryEnd;
	public static Sprite2[] entryObjects;
	public static Sprite2[] entryObjects2;
	public static int currentSequence;
	public static int commandCount;
	public static int commandBase;
	public static boolean levelFound;
	public static Sprite2 cursorSprite;
	public static int cursorOffsetX;
	public static int cursorOffsetY;
	public static boolean redrawNeeded;
	public static boolean playingMusic;
	/**
	 * Holds up to 128 sequence keys; the first 0 ends the list, so startScript adds 1 to every key
	 * to keep it nonzero.
	 */
	public static short[] levelIds;
	public static int lastMiss;
	public static int comboCount;
	public static int bestCombo;
	/**
	 * Both queues have 20 slots; comboCount is the fill level and bestCombo is the entry currently
	 * being shown.
	 */
	public static short[] queueArgs;
	public static short[] queueActions;
	public static short currentActionArg;
	public static Sprite2[] teamUnits;
	/**
	 * Filled by addTrigger at index animFrame; applyTriggers reads the entries as consecutive
	 * pairs.
	 */
	public static int[][] triggerTable;
	public static int animFrame;
	/**
	 * Holds 80 pooled entities; the matching effectFlags bits mean 1 tickable, 2 updated every
	 * frame, and 4 freed once the animation finishes.
	 */
	public static Sprite2[] actorList;
	public static int[] effectFlags;
	public static int effectCursor;
	public static int[][][] mapLayers;
	public static int[] timers;
	public static int[][] buildQueue;
	public static int buildQueueSize;
	public static boolean actionDone3;
	public static int hitCount;
	public static int currentScore;
	public static int comboCount2;
	public static int currentValue;
	public static int damage;
	public static int mapHeight;
	public static boolean canSave2;
	public static boolean roundStarted;
	public static boolean roundWon;
	public static boolean roundLost;
	public static boolean fireHeld2;
	public static boolean awaitingInput;
	public static int goldA;
	public static int consecutiveHits;
	public static int levelCleared;
	public static int roundCounter;
	public static byte[] saveData;
	public static int activeIndex2;
	public static int bonusCoins;
	public static byte[][] levelData;
	public static final int[][] offsetTable;
	public static int[][] collisionMap;
	public static byte[] activeButtonSkin;
	public static Sprite2 cursorUnit;
	public static int actionsDone;
	public static int actionsAllowed;
	public static boolean aimAssisted;
	public static int actionIndex;
	public static Sprite2 bestTarget;
	public static int animRound;
	public static int columnCount;
	public static int currentStage;
	public static int currentChar;
	public static boolean newLevel;
	public static Sprite2 baseUnit;
	public static Sprite2 camera;
	public static boolean attackMode;
	public static boolean multiplayer;
	public static boolean endingTurn;
	public static int viewHeight;
	public static Sprite2 effectUnit;
	public static int clipY;
	public static int clipHeight;
	public static int[] apLeft;
	public static int currentPlayer;
	public static int actionCounter;
	public static boolean canSave;
	public static boolean allowMulti;
	public static boolean fastMode;
	public static boolean canAdvance;
	public static int aiTimer;
	public static boolean canAct;
	public static int bannerY;
	public static byte[] iconData;
	public static int attackPower;
	public static int defense;
	public static int bannerColor;
	public static int iconFrame;
	public static Sprite currentSound;
	public static boolean blinkEnabled;
	public static boolean bonusGiven;
	public static int pendingCount;
	public static byte[] spriteIndex;
	public static byte[] tileFlags;
	public static int mapCols;
	public static int mapHeight3;
	public static byte[] cachedBitmap;
	public static int comboCount4;
	public static boolean replayMode;
	public static boolean needsRedraw;
	public static Sprite2[] allSprites;
	/**
	 * Per-cell linked lists of allSprites indices: cellHeads gives the first sprite in a cell,
	 * cellNext the following one, and -1 ends a list.
	 */
	public static short[] cellNext;
	public static short[] cellHeads;
	public static Sprite2[] allSprites2;
	public static int allCount;
	public static Sprite2[] effectList;
	public static int effectCount;
	public static Sprite2[] allSprites3;
	public static byte[] saveData2;
	public static int cursorRow;
	/**
	 * Must be set before fillGradientRect runs, since that method draws through it without a null
	 * check.
	 */
	public static Graphics screenGraphics = null;

	private static void startScript(int level) {
		setState2(110);
		setSubState(-1);
		levelFound = false;
		// Packs stage and sequence into one key. For example, stage 2 and level 3 give 512 + 4 =
		// 516. The +1 keeps stage 0, level 0 from producing the 0 terminator.
		int key = (currentStage << 8) + level + 1;
		for (int i = 0; i < 128 && levelIds[i] != 0 && !levelFound; i++) {
			if (key == levelIds[i]) {
				levelFound = true;
			}
		}
		// An unseen key goes into the first empty slot. When all 128 slots are used the key is not
		// recorded, and levelFound stays false on later visits too.
		if (!levelFound) {
			int i;
			for (i = 0; i < 128 && levelIds[i] != 0; i++) {
			}
			if (i < 128) {
				levelIds[i] = (short) key;
			}
		}
		clipY = 25;
		clipHeight = 195;
		currentActionArg = -1;
		bestTarget = null;
		cursorSprite = null;
		closePage();
		comboCount = 0;
		for (int i = 0; i < 20; i++) {
			queueArgs[i] = -1;
		}
		currentSequence = level;
		int offset = 0;
		// Sequences are stored back to back, so the start is the sum of earlier lengths. With
		// lengths {3, 4, 5} and level 2, commandBase is 7 and commandCount is 5.
		for (int i = 0; i < level; i++) {
			offset += commandLengths[i];
		}
		commandBase = offset;
		commandCount = commandLengths[level];
		for (int i = 0; i < commandCount; i++) {
			loadEntry(commandBase + i, false);
		}
	}

	private static void finishLevel() {
		if (multiplayer && currentSequence == 0) {
			canSave = true;
		}
		pendingCount = 0;
		inMenu = false;
		currentSequence =  -1;
		currentActionArg =  -1;
		closePage();
		comboCount = 0;
		// Entries are unloaded over the same commandBase range that startScript loaded, so both
		// fields must still hold that sequence's values here.
		baseUnit.handleEvent(23, -1, -1);
		for (int i = 0; i < commandCount; i++) {
			unloadEntry(commandBase + i);
		}
		for (int i = 0; i < 5; i++) {
			// Slots 0 to 4 pair with companions in slots 5 to 9, created by opcode 109; a pair is
			// dropped when its companion is in state 3, which is what opcode argument 0 sets.
			if (actors[i] != null && actors[i + 5].state == 3) {
				actors[i] = null;
			}
		}
		setState2(111);
	}

	private static void advanceQueue() {
		if (bestCombo >= comboCount) {
			return;
		}
		currentAction = queueActions[bestCombo];
		currentActionArg = queueArgs[bestCombo];
		layoutPage();
		viewHeight = 141;
		pageWidth =  -1;
		// pageWidth ends up 0 only when the queued argument is the base unit's id; every other
		// argument leaves it at -1.
		if (currentActionArg == baseUnit.id) {
			pageWidth = 0;
		}
		if (pageWidth > 6) {
			pageWidth =  -1;
		}
		bonusTimer2 = 1;
		energy = 0;
	}

	// Advances one script entry; once its frame counter reaches the stored step, runs that step's opcodes.
	private static boolean stepScript(int index) {
		int scriptStart = colorMap[index];
		if (entryObjects[index] != null) {
			entryObjects[index].update();
			entryObjects[index].sync();
		}
		if (entryObjects2[index] != null) {
			entryObjects2[index].update();
			entryObjects2[index].sync();
		}
		// A colorMap value of -1 marks an entry whose steps are all used up; only this case
		// reports the entry as done.
		if (colorMap[index] ==  -1) {
			return true;
		}
		entryRefs[index]++;
		// Each step begins with a 2-byte frame target and a 1-byte opcode count, followed by the
		// opcodes. The step runs on the frame where the incremented counter equals the target.
		short length = shortAt(animData, colorMap[index]);
		if (entryRefs[index] != length) {
			return false;
		}
		// lastMiss serves as the shared read cursor, so every operand must be consumed in the
		// exact order the byte layout stores it.
		lastMiss = colorMap[index] + 2;
		int opCount = animData[lastMiss++] & 0xff;
		for (int opIndex = 0, opcode; opIndex < opCount; opIndex++) {
			switch (opcode = animData[lastMiss++] & 0xff) {
				case 11:
					{
						short x = readShort();
						short y = readShort();
						// Script coordinates are whole pixels shifted into 8.8 and negated for the
						// camera. For example, x = 10 gives camera.x = -2560. The move is skipped
						// unless columnCount is 110.
						if (columnCount == 110) {
							camera.x =  - (x << 8);
							camera.y =  - (y << 8);
							cursorSprite = null;
						}
						break;
					}
				case 14:
					{
						short id = readShort();
						Sprite2 sprite;
						scrollTo((sprite = allSprites3[indexOfSpriteId(id)]).x, sprite.y, false, true);
						animRound = argValue;
						break;
					}
				case 15:
					argValue = readShort();
					break;
				case 37:
					{
						short value = readShort();
						execCommand(value,  -1,  -1);
						break;
					}
				case 38:
					execCommand(readShort(), readShort(),  -1);
					break;
				case 39:
					execCommand(readShort(), readShort(), readShort());
					break;
				case 42:
					{
						int arg = animData[lastMiss++] & 0xff;
						entryObjects2[index].setAnimation(arg);
						break;
					}
				case 100:
					{
						short value = readShort();
						int arg = animData[lastMiss++] & 0xff;
						// A negative value holds the script. playingMusic is set, and undoing the
						// counter increment makes this same step run again from its first opcode
						// on the next call, while updateScripts stops walking entries. On the
						// rerun, with redrawNeeded and playingMusic both set, execution falls
						// through and clears both flags.
						if (value < 0 && (!redrawNeeded || !playingMusic && redrawNeeded)) {
							playingMusic = true;
							colorMap[index] = scriptStart;
							entryRefs[index]--;
							return false;
						}
						if (playingMusic) {
							playingMusic = false;
							redrawNeeded = false;
						}
						execCommand(2, value, arg);
						break;
					}
				case 101:
					execCommand(0, readShort(),  -1);
					break;
				case 102:
					execCommand(31, readShort(),  -1);
					break;
				case 108:
					if (allowMulti) {
						fastMode = true;
						cachedBitmap = null;
					}
					ensureMenuPage();
					break;
				case 110:
					{
						// Toggles one bit of pendingCount. For example, an operand of 3 flips the
						// bit with value 8, and a second identical opcode clears it again.
						int flag = 1 << readShort();
						if ((pendingCount & flag) == 0) {
							pendingCount |= flag;
						} else {
							pendingCount &= ~flag;
						}
						redrawFlags =  -1;
						break;
					}
				case 111:
					// Unlike the other operands, this one is 4 bytes wide, so the cursor moves by
					// 4 by hand.
					cursorRow = intAt(animData, lastMiss);
					lastMiss += 4;
					applyCursorRow();
					break;
				case 22:
					{
						int arg = animData[lastMiss++] & 0xff;
						entryObjects[index].setAnimation(arg);
						break;
					}
				case 34:
					dispatchEvent(readShort(), readShort(),  -1,  -1);
					break;
				case 35:
					dispatchEvent(readShort(), readShort(), readShort(),  -1);
					break;
				case 36:
					dispatchEvent(readShort(), readShort(), readShort(), readShort());
					break;
				case 105:
					addMenuItem(readShort(), readShort());
					break;
				case 106:
					{
						short x = readShort();
						short y = readShort();
						short z = readShort();
						setTileAttribute(tileIndexAt(x << 8, y << 8), z);
						break;
					}
				case 107:
					setMenuItemFlag(readShort(), readShort());
					break;
				case 109:
					{
						short slot = readShort();
						short id = readShort();
						int arg = animData[lastMiss++] & 0xff;
						// An id of 0 or less empties the actor slot, but a fresh companion is
						// still placed in slot + 5 with state 3 + arg.
						actors[slot] = (id <= 0 ? null : allSprites3[indexOfSpriteId(id)]);
						actors[slot + 5] = new Sprite2(1, null, 52, 0, 0, 12000);
						actors[slot + 5].setState(3 + arg);
						break;
					}
				case 112:
					{
						short x = readShort();
						comboCount4 = x;
						// Any positive id loads its resource, except the special id 809, which
						// loads only while the cursor unit's values[7] is still above
						// actionCounter or the other listed conditions hold. Otherwise the cached
						// bitmap is dropped.
						if (x > 0 && (x != 809 || cursorUnit == null || cursorUnit.values[7] - actionCounter > 0 || !canAct || attackMode || aiTimer > 0)) {
							loadResource(x);
						} else {
							cachedBitmap = null;
						}
						needsRedraw = true;
						break;
					}
				default:
					break;
			}
		}
		// Remembers where the step just run began, then moves colorMap to the next step, or to -1
		// once the cursor reaches the entry's end.
		entryIndexA[index] = colorMap[index];
		if (lastMiss >= entryEnd[index]) {
			colorMap[index] =  -1;
		} else {
			colorMap[index] = lastMiss;
		}
		return false;
	}

	public static boolean updateScripts() {
		boolean done;
		do
		{
			done = true;
			// When a redraw is requested outside a new level or multiplayer, pending actions are
			// played to completion before any script advances.
			if (redrawNeeded && !newLevel && !multiplayer) {
				while (actionsDone != actionsAllowed) {
					redrawFlags =  -1;
					stepAction();
				}
				finishActions();
			}
			for (int i = 0; i < commandCount; i++) {
				// done stays true only if every entry reports finished. The loop repeats within
				// one call only while redrawNeeded is still set, which case 100 clears.
				done &= stepScript(commandBase + i);
				if (playingMusic) {
					break;
				}
			}
		}
		while (redrawNeeded && !done);
		redrawNeeded = false;
		// Each frame the camera tracks the followed sprite plus its offset, overriding any camera
		// position set by opcode 11.
		if (cursorSprite != null) {
			camera.x =  - cursorSprite.x - cursorOffsetX;
			camera.y =  - cursorSprite.y - cursorOffsetY;
		}
		for (int i = 0; i < allCount; i++) {
			allSprites2[i].sync();
		}
		return done;
	}

	private static void stepTurn() {
		if (bestCombo < comboCount) {
			if (currentAction ==  -1) {
				advanceQueue();
			}
			updatePage();
			// Once the page has moved away from state 110, the shown action is treated as finished
			// and the next queued one is laid out.
			if (columnCount != 110) {
				closePage();
				bestCombo++;
				setState2(110);
				advanceQueue();
			}
		}
		comboCount = 0;
		if (updateScripts()) {
			finishLevel();
		}
	}

	// Paints the lower layers first, then the upper ones.
	private static void drawEntries() {
		for (int i = 0; i < layerCount; i++) {
			Sprite2 sprite;
			if ((sprite = entryObjects2[i]) != null && sprite.layer < 6) {
				sprite.paint();
			}
		}
		for (int i = 0; i < layerCount; i++) {
			Sprite2 sprite;
			if ((sprite = entryObjects2[i]) != null && sprite.layer >= 6) {
				sprite.paint();
			}
		}
	}

	private static void execCommand(int command, int arg1, int arg2) {
		// Codes 38 to 47 set up scene index 0 to 9, with both arguments shifted into 8.8. There is
		// no return, but none of the later codes match this range.
		if (command >= 38 && command <= 47) {
			setupScene( -1, command - 38, arg1 << 8, arg2 << 8);
		}
		if (command == 54) {
			canAdvance = true;
			return;
		}
		if (command == 53) {
			canAdvance = false;
			return;
		}
		if (command == 55) {
			// Chooses arg1 when the first apLeft entry is at least 6, otherwise arg2.
			modeValue = (apLeft[0] >= 6 ? arg1 : arg2);
			return;
		}
		if (command == 50) {
			// The byte cast sign-extends the argument, so 255 becomes direction -1.
			allSprites2[indexOfId(arg1)].direction = (short) (byte) arg2;
			return;
		}
		if (command == 36) {
			onLevelEnd(true, 0);
			return;
		}
		if (command == 56) {
			onLevelEnd(true, arg1);
			return;
		}
		if (command == 37) {
			onLevelEnd(false, 0);
			return;
		}
		if (command == 0) {
			// Fills only the slots after the queued entries, giving each later action the same
			// default argument.
			for (int i = comboCount; i < 20; i++) {
				queueArgs[i] = (short) arg1;
			}
		} else if (command == 2) {
			// A negative action clears the whole queue instead of appending to it.
			if (arg1 < 0) {
				closePage();
				comboCount = 0;
				redrawFlags |= 3072;
				return;
			}
			queueActions[comboCount] = (short) arg1;
			queueArgs[comboCount] = (short) arg2;
			hasPortrait = false;
			autoPlay4 = false;
			comboCount++;
			// Every append restarts display from the first queued entry and resets the hint and
			// movement flags.
			bestCombo = 0;
			lastEvent = 166;
			hintLevel = 0;
			endTurnFlag = false;
			moveFlag = false;
			resetKeyCounters(3);
		}
	}

	private static void resetState() {
		clipY = 25;
		clipHeight = 195;
		setState2(0);
	}

	// Returns false once a sprite with the given id has taken the event.
	private static boolean sendToSprites(Sprite2[] sprites, int count, int typeId, int arg1, int arg2, int arg3) {
		for (int i = 0; i < count; i++) {
			if (sprites[i] != null && sprites[i].id == typeId) {
				sprites[i].handleEvent(arg1, arg2, arg3);
				return false;
			}
		}
		return true;
	}

	public static void dispatchEvent(int type, int arg1, int arg2, int arg3) {
		// The effect list is consulted only when no sprite in allSprites2 carries the id, and only
		// the first match in either list gets the event.
		if (sendToSprites(allSprites2, allCount, type, arg1, arg2, arg3)) {
			sendToSprites(effectList, effectCount, type, arg1, arg2, arg3);
		}
	}

	private static void fillGradientRect(int x, int y, int w, int h, int fromColor, int toColor, int stepSize, int stepFactor) {
		int rFrom = fromColor >> 16;
		int gFrom = fromColor >> 8 & 255;
		int bFrom = fromColor & 255;
		int rTo = toColor >> 16;
		int gTo = toColor >> 8 & 255;
		int bTo = toColor & 255;
		// Clips the rectangle to a 176 by 220 area.
		if (x + w > 176) {
			w = 176 - x;
		}
		if (y + h > 220) {
			h = 220 - y;
		}
		int dr = rTo - rFrom;
		int dg = gTo - gFrom;
		int db = bTo - bFrom;
		int unusedCounter = 0;
		int stripStart = stepSize;
		for (int row = y; row < y + h; row += stepSize) {
			int offset = row - y;
			// Each strip's colour is interpolated linearly by its distance from the top. For
			// example, red going from 0 to 200 over h = 100 is 100 at offset 50.
			screenGraphics.setColor(rFrom + dr * offset / h, gFrom + dg * offset / h, bFrom + db * offset / h);
			screenGraphics.fillRect(x, row - (stepSize - stripStart), w, stepSize);
			// With a factor of 1 all strips have the same height; a larger factor makes each strip
			// taller than the one before.
			stepSize *= stepFactor;
		}
	}

	private static void addTrigger(int x, int y, int[] data) {
		triggerTable[animFrame][0] = x;
		triggerTable[animFrame][1] = y;
		// Only the first element of data is kept, as the entry's type.
		triggerTable[animFrame][2] = data[0];
		animFrame++;
	}

	// Trigger entries come in pairs forming a segment; the second entry holds the trigger type.
	private static void applyTriggers(Sprite2 sprite, int fromCell, int toCell) {
		// Converts cell indices to the pixel centre of each cell. For example, with mapCols 10,
		// cell 23 is column 3, row 2, which gives (112, 40).
		int x1 = fromCell % mapCols * 32 + 16;
		int y1 = fromCell / mapCols * 16 + 8;
		int x2 = toCell % mapCols * 32 + 16;
		int y2 = toCell / mapCols * 16 + 8;
		for (int t = 0; t < animFrame; t++) {
			int hit = segmentIntersect(x1, y1, x2, y2, triggerTable[t][0], triggerTable[t][1], triggerTable[t + 1][0], triggerTable[t + 1][1]);
			// The extra increment skips the second entry of the pair, whose type decides whether
			// the sprite is triggered.
			t++;
			int type;
			if (hit != 0 && (type = triggerTable[t][2]) == 3) {
				sprite.trigger();
			}
		}
	}

	private static int getCollisionBit(int x, int y) {
		// Drops the 8 fraction bits, then divides by the cell size. Points outside the map read as
		// bit 0 instead of being clamped.
		int cellX = (x >> 8) / 32;
		int cellY = (y >> 8) / 16;
		if (cellX >= 0 && cellX < mapCols) {
			if (cellY >= 0 && cellY < mapHeight3) {
				return (spriteIndex[cellX + cellY * mapCols] & 128) >> 7;
			}
			return 0;
		} else {
			return 0;
		}
	}

	public static final boolean isFlagged(int index) {
		// Tests the bit with value 4 of the tile's flags; clearFlag below clears the same bit.
		if ((tileFlags[index] & 4) != 0) {
			return true;
		}
		return false;
	}

	public static final void clearFlag(int index) {
		tileFlags[index] &= ~4;
	}

	public static boolean canMoveTo(Sprite2 sprite, int baseX, int baseY, int x, int y) {
		return canMoveToChecked(sprite, baseX, baseY, x, y, true);
	}

	public static boolean canMoveToChecked(Sprite2 sprite, int baseX, int baseY, int x, int y, boolean checkBlock) {
		int index = y * mapCols + x;
		// Off-map cells are never reachable, and in multiplayer while canAct is set the top two
		// rows are closed as well.
		if (x < 0 || canAct && multiplayer && y < 2 || x >= mapCols || y < 0 || y >= mapHeight3) {
			return false;
		}
		byte srcTile = getTileAttribute(baseX + y * mapCols);
		byte dstTile = getTileAttribute(x + baseY * mapCols);
		// When checking is on, the move is refused if both tiles map to a negative entry, unless
		// both are tile 4.
		if (checkBlock && activeButtonSkin[srcTile] < 0 && activeButtonSkin[dstTile] < 0 && (srcTile != 4 || dstTile != 4)) {
			return false;
		}
		// Walk the sprites standing in the target cell.
		for (short cell = cellHeads[index]; cell !=  - 1; cell = cellNext[cell]) {
			// A cell is blocked by any other sprite of kind 14 unless its flags, the yielding and
			// blocker roles, or canPass let this sprite through.
			if (allSprites[cell].kind == 14 && allSprites[cell] != sprite && (!allSprites[cell].hasFlag(4) || allSprites[cell].isBlocker() && sprite.isYielding()) && !allSprites[cell].hasFlag(4096) && (!sprite.isBlocker() || !allSprites[cell].isYielding() || !sprite.canPass(allSprites[cell]))) {
				return false;
			}
		}
		// The passability class is the upper nibble of the tile flags. For example, 0x35 gives
		// class 3, and the move succeeds only if activeButtonSkin holds a positive value there.
		int band = (tileFlags[index] & 255) >> 4;
		if (activeButtonSkin[band] > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike getCollisionBit, out-of-map points are clamped to the nearest edge cell, so the
	 * result is always a valid index.
	 */
	public static int tileIndexAt(int x, int y) {
		int cx = (x >> 8) / 32;
		int cy = (y >> 8) / 16;
		if (cx < 0) {
			cx = 0;
		}
		if (cx >= mapCols) {
			cx = mapCols - 1;
		}
		if (cy < 0) {
			cy = 0;
		}
		if (cy >= mapHeight3) {
			cy = mapHeight3 - 1;
		}
		return cx + cy * mapCols;
	}

	public static final int pixelToTileX(int px) {
		return (px >> 8) / 32;
	}

	public static final int pixelToTileY(int py) {
		return (py >> 8) / 16;
	}

	private static boolean isInRange(Sprite2 first, Sprite2 second) {
		// The limits are 32 and 16 pixels in 8.8 units, one cell width and height; both distances
		// must be strictly smaller.
		if ((first.x - second.x >= 0 ? first.x - second.x :  - (first.x - second.x)) < 8192 && (first.y - second.y >= 0 ? first.y - second.y :  - (first.y - second.y)) < 4096) {
			return true;
		}
		return false;
	}

	private static void initEntityPool() {
		actorList = new Sprite2[80];
		effectFlags = new int[80];
		// Starting at -1 makes the first forced reuse take slot 0.
		effectCursor =  - 1;
	}

	// Returns a free slot, or recycles slots round-robin when the pool is full.
	private static int allocEntitySlot() {
		for (int i = 0; i < 80; i++) {
			if (actorList[i] == null) {
				return i;
			}
		}
		// When the pool is full, the slot's current occupant is overwritten without a call to
		// freeEntitySlot, so its effectFlags are simply replaced.
		effectCursor++;
		if (effectCursor >= 80) {
			effectCursor = 0;
		}
		return effectCursor;
	}

	private static void freeEntitySlot(int slot) {
		// Drops the effectUnit reference so it never points at a freed entity.
		if (effectUnit == actorList[slot]) {
			effectUnit = null;
		}
		actorList[slot] = null;
	}

	private static void removeEntity(Sprite2 sprite) {
		for (int i = 0; i < 80; i++) {
			if (actorList[i] == sprite) {
				freeEntitySlot(i);
				return;
			}
		}
	}

	private static Sprite2 createEntity(int type, int arg, int x, int y, int flags) {
		// New entities take layer 7, the upper group of layers.
		Sprite2 sprite = new Sprite2(0, null, type, 0, 0, 3333);
		int slot = allocEntitySlot();
		sprite.setAnimation(arg);
		actorList[slot] = sprite;
		effectFlags[slot] = flags;
		sprite.x = x;
		sprite.y = y;
		sprite.layer = 7;
		return sprite;
	}

	private static void updateEntityPool() {
		for (int i = 0; i < 80; i++) {
			if (actorList[i] != null) {
				// Bit 4 takes priority, so a finished entity carrying both bits is freed instead
				// of updated.
				if ((effectFlags[i] & 4) != 0 && actorList[i].isFinished()) {
					freeEntitySlot(i);
				} else if ((effectFlags[i] & 2) != 0) {
					actorList[i].update();
				}
			}
		}
	}

	private static void tickEntities(int mask) {
		// Bit 1 is always required, so an entity whose flags lack the bit with value 1 is never
		// ticked, whatever mask is passed.
		int bits = mask | 1;
		for (int i = 0; i < 80; i++) {
			if (actorList[i] != null && (effectFlags[i] & bits) == bits) {
				actorList[i].tick();
			}
		}
	}

	private static int countEntities() {
		int count = 0;
		for (int i = 0; i < 80; i++) {
			if (actorList[i] != null) {
				count++;
			}
		}
		return count;
	}

	private static int countValidIndices(int n) {
		int count;
		count = n;
		// Counts the first n timers that are not -1.
		for (int i = n - 1; i >= 0; i--) {
			if (timers[i] ==  - 1) {
				count--;
			}
		}
		return count;
	}

	private static void addTrack(int from, int to, int spriteId) {
		int track[];
		(track = new int[3])[0] = from;
		track[1] = to;
		track[2] = spriteId;
		// The sprite's values[6] records its position in buildQueue.
		allSprites3[indexOfSpriteId(spriteId)].values[6] = buildQueueSize;
		buildQueue[buildQueueSize] = track;
		buildQueueSize++;
	}

	// Moves the last queued track into the removed slot.
	public static void removeTrack(int index) {
		if (buildQueueSize < 1) {
			buildQueueSize--;
			return;
		} else {
			buildQueue[index] = buildQueue[buildQueueSize-- - 1];
			return;
		}
	}

	private static void resetCounters() {
		hitCount = 0;
		currentScore = 0;
		comboCount2 = 0;
		currentValue = 0;
		damage = 0;
		mapHeight = 0;
		activeIndex2 = 0;
		roundWon = false;
		roundLost = false;
		bonusCoins = 0;
		roundStarted = false;
		canSave2 = false;
		levelCleared = 0;
		endTurnStats();
		roundCounter = 0;
	}

	private static void endTurnStats() {
		awaitingInput = false;
		fireHeld2 = false;
		actionDone3 = false;
		// Outside multiplayer, the per-character best gold is kept at saveData2[15 + currentChar]
		// before gold resets. The byte cast means values above 127 wrap.
		if (!multiplayer && !isMultiplayer() && goldA > saveData2[15 + currentChar]) {
			saveData2[15 + currentChar] = (byte) goldA;
		}
		goldA = 0;
		consecutiveHits = 0;
	}

	public static void recordHit(int amount, int kind) {
		// Kind 0 always counts, kind 1 counts only once per turn and not while the turn is ending,
		// and any other kind is ignored.
		if (amount <= 0) {
			return;
		}
		if (kind != 0 && (endingTurn || fireHeld2 || kind != 1)) {
			return;
		}
		// The once-per-turn flag is set even in replay mode, where no counter changes.
		fireHeld2 = true;
		if (replayMode) {
			return;
		}
		// While canAct is set, hits go to the current player's score in multiplayer, and a first
		// hit with zero damage allows saving in single player. Otherwise the hit counts as damage.
		if (canAct) {
			if (isMultiplayer()) {
				if (currentPlayer == 0) {
					currentScore++;
					return;
				}
				currentValue++;
				return;
			} else {
				currentScore++;
				if (damage == 0) {
					canSave2 = true;
					return;
				}
				return;
			}
		} else {
			damage++;
			return;
		}
	}

	private static void requestSound(int priority, int attack) {
		if (playSound(priority, attack, 2, 0, 1, 45)) {
			awaitingInput = true;
		}
	}

	// A priority below 100 plays only with that chance in percent.
	private static boolean playSound(int priority, int attack, int slot, int frame, int color, int defenseValue) {
		// A priority of exactly 100 skips the random roll and always succeeds.
		if (priority != 100 && randomRange(12, 100) > priority) {
			return false;
		}
		attackPower = attack;
		bannerY = 3000;
		iconData = extractSprite(attack);
		iconFrame = frame;
		currentSound = sprites[slot];
		bannerColor = color;
		defense = defenseValue;
		blinkEnabled = false;
		bonusGiven = false;
		return true;
	}

	private static void updateSoundQueue() {
		if (actionDone3 && (!attackMode || isHost())) {
			if (!canAct && !awaitingInput) {
				if (fireHeld2) {
					requestSound(100, 674 + randomRange(13, 4));
					// Priority 100 always succeeds, so the shorter banner time always applies to
					// this message.
					bannerY = 1500;
				}
			} else if (!awaitingInput) {
				// Each successful request overwrites the previous banner fields, so the last
				// request that passes its roll is the one shown.
				if (fireHeld2) {
					requestSound(75, 665);
					requestSound(30, 671);
				}
				if (consecutiveHits > 1 && consecutiveHits < 5) {
					requestSound(90, 669);
					requestSound(10, 671);
				}
				if (roundCounter == 2 && goldA > 0) {
					requestSound(100, 672);
				}
				if (!isHost() && fireHeld2 && roundCounter < saveData2[12 + currentChar]) {
					requestSound(70, 667);
					requestSound(30, 668);
				}
				if (consecutiveHits > 5) {
					requestSound(90, 670);
					requestSound(10, 671);
				}
				if (aimAssisted) {
					requestSound(100, 673);
				}
			}
			// The flag is cleared on both paths, so messages are evaluated at most once per
			// completed action.
			actionDone3 = false;
			return;
		} else {
			actionDone3 = false;
			return;
		}
	}

	private static void unlockBadge(int index, boolean unlock) {
		if (!unlock) {
			return;
		}
		// Badges are stored in strides of three per index, offset by character. For example, index
		// 2 and character 1 use byte 43. Only the first unlock raises activeIndex2.
		if ((saveData2[36 + index * 3 + currentChar] & 1) == 0) {
			activeIndex2++;
		}
		saveData2[36 + index * 3 + currentChar] |= 1;
	}

	private static int getBand(int index, int value) {
		// Thresholds must be ascending. For example, with thresholds {3, 8, 12}, value 5 falls in
		// band 1, and anything of 12 or more falls in band 3.
		if (value < levelData[index][0]) {
			return 0;
		}
		if (value < levelData[index][1]) {
			return 1;
		}
		if (value < levelData[index][2]) {
			return 2;
		}
		return 3;
	}

}
