/*
 * Runs the game world on a canvas. Static state holds the map grid, the active unit list and the
 * save data, and these methods keep them in step. Units are indexed in a grid of 32 by 16 pixel
 * cells whose per-cell lists are linked nodes from one shared pool, which also backs each unit's
 * overlap and part lists. Adding or removing a unit widens a dirty cell rectangle that updateWorld
 * redraws after it steps every active unit. Settings and progress are packed into a byte array and
 * written as one record in a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameEngine extends Canvas implements Runnable {

	private static int[][] valueTable;

	static Screen[] screens;

	private static Screen activeScreen;

	private static BluetoothLink bluetoothLink;

	private static boolean running;

	static int currentLevel;

	private static boolean initialized;

	private static boolean soundEnabled;

	private static int scrollX;

	private static int scrollY;

	private static int scrollStep;

	private static int gameMode;

	private static boolean unitNearby;

	public static int selectionIndex;

	private static Unit selectionUnit;

	private static int frameCounter;

	static int tickCount;

	private static byte[] mapBytes;

	private static int[] palette;

	private static byte[] levelBytes;

	private static int[] resourceVariants;

	static int[][][] tileLayers;

	static boolean mapReady;

	static boolean redrawPending;

	private static byte[] progressFlags;

	private static int[] intersection;

	static int[][] pathCosts;

	static int[][] spawnPoints;

	static int[][][] animationFrames;

	private static byte[] terrainWalkable;

	public static Unit[] troops;

	public static int troopCount;

	public static Unit targetUnit;

	private static int currentStep;

	private static int targetStep;

	private static int expiringCount;

	private static Unit[] expiringUnits;

	private static boolean tutorialEnabled;

	private static boolean[] slotUnlocked;

	private static boolean[] slotCompleted;

	private static boolean[] slotBonus;

	private static int[] slotValues;

	private static int[] slotDefaults;

	static int campaignProgress;

	private static Unit player;

	private static Unit camera;

	private static int moveMode;

	static int screenOffsetY;

	public static boolean inputLocked;

	private static boolean objectsPaused;

	private static int[] scores;

	public static boolean followTarget;

	private static int bonusCount;

	private static int medalCount;

	static byte[] tileAttributes;

	static int gridColumns;

	static int gridRows;

	private static int languageIndex;

	private static int[] resourceFrameMasks;

	private static boolean updateAll;

	private static boolean musicEnabled;

	/**
	 * Index of the first free pool node, or -1 when none is free; allocNode grows the pool in that
	 * case.
	 */
	private static short freeNodeHead;

	/**
	 * Unit held by each pool node, null while the node is free; indexed in parallel with nextNode.
	 */
	static Unit[] nodeUnits;

	/**
	 * Next node of the same list or -1 at its end; free nodes are chained through it as well.
	 */
	static short[] nextNode;

	/**
	 * First node of each cell's unit list, indexed as column + row * gridColumns, or -1 for an
	 * empty cell.
	 */
	static short[] cellHeads;

	/**
	 * Scratch array reused by every updateOverlaps call, so its contents are only meaningful
	 * during that call.
	 */
	private static Unit[] overlapBuffer;

	/**
	 * Bumped on each updateOverlaps pass so that a unit listed in several covered cells is tested
	 * only once.
	 */
	private static int collisionStamp;

	static int refreshStamp;

	/**
	 * Dirty rectangle in grid cells, widened by grid changes and emptied by resetDirtyRect before
	 * each world step.
	 */
	private static int dirtyLeft;

	private static int dirtyRight;

	private static int dirtyTop;

	private static int dirtyBottom;

	/**
	 * Units stepped each frame, kept in ascending army order and capped at 150 entries.
	 */
	private static Unit[] activeUnits;

	private static int activeCount;

	private static Unit[] effects;

	private static int effectCount;

	/**
	 * 180 slots giving units a stable index, searched linearly by slotOf and slotOfId.
	 */
	static Unit[] unitSlots;

	private static int[] drawOrder;

	static int nearbyCount;

	static Unit[] nearbyUnits;

	private static byte[] armyOrder;

	private static Unit[] recycleRing;

	private static byte recycleIndex;

	static byte[] saveData;

	private static DirectGraphics directGraphics = null;

	static int renderMode;

	private static Display display;

	private static RecordStore recordStore;

	// Takes a node from the free list (growing the pool when it is empty) and links it in front of next
	private static short allocNode(Unit unit, short next) {
		// An empty free list either creates the first pool of 64 nodes or grows the existing pool.
		if (freeNodeHead == -1) {
			if (nodeUnits == null) {
				nodeUnits = new Unit[64];
				nextNode = new short[64];
				// Nodes 0 to 62 link to their successors, and node 63 ends the free list.
				for (int i = 0; i < 63; i++) {
					nodeUnits[i] = null;
					nextNode[i] = (short)(i + 1);
				}
				freeNodeHead = 0;
				nextNode[63] = -1;
			} else {
				// grow the pool to one and a half times its size
				int size = nodeUnits.length * 384 >> 8;
				// For example, a pool of 64 grows to 64 * 384 >> 8 = 96 nodes and then to 144;
				// only the new nodes, from the old length onward, form the free list.
				Unit[] units = new Unit[size];
				short[] links = new short[size];
				System.arraycopy(nodeUnits, 0, units, 0, nodeUnits.length);
				System.arraycopy(nextNode, 0, links, 0, nextNode.length);
				for (int i = nodeUnits.length; i < size - 1; i++) {
					units[i] = null;
					links[i] = (short)(i + 1);
				}
				freeNodeHead = (short)nodeUnits.length;
				links[size - 1] = -1;
				nodeUnits = units;
				nextNode = links;
			}
		}
		// Pops the head of the free list and points it at next, so the caller stores the returned
		// index as its new list head.
		short node = freeNodeHead;
		freeNodeHead = nextNode[freeNodeHead];
		nodeUnits[node] = unit;
		nextNode[node] = next;
		return node;
	}

	/**
	 * Pushes a node back on the free list; the caller must already have unlinked it from the list
	 * that held it.
	 */
	static void freeNode(short node) {
		nodeUnits[node] = null;
		nextNode[node] = freeNodeHead;
		freeNodeHead = node;
	}

	/**
	 * Returns every node to the free list without shrinking the arrays; any list head still
	 * pointing into the pool is left referring to a free node.
	 */
	private static void resetNodePool() {
		if (nodeUnits == null)
			return;
		for (int i = 0; i < nodeUnits.length - 1; i++) {
			nodeUnits[i] = null;
			nextNode[i] = (short)(i + 1);
		}
		freeNodeHead = 0;
		nextNode[nodeUnits.length - 1] = -1;
	}

	/**
	 * Builds the unit's parts and places each in the grid, linked to owner's part list. Kind 1, id
	 * 12000, and kind 14 when flag 0x10 is set are skipped.
	 */
	static void registerParts(Unit unit, int flags, int param, Unit owner, boolean immediate) {
		if (unit != null && unit.kind != 1 && unit.id != 12000) {
			if (unit.kind == 14 && (flags & 0x10) != 0) {
				return;
			}
			// partCount is shared static state, so it is zeroed before buildParts fills
			// Unit.parts.
			Unit.partCount = 0;
			unit.buildParts(flags, param, true);
			for (int i = 0; i < Unit.partCount; i++) {
				registerInGrid(Unit.parts[i], owner, false);
			}
		}
	}

	// Adds the unit to every grid cell (32x16) its bounds cover
	private static void registerInGrid(Unit unit, Unit owner, boolean redrawNow) {
		if (!unit.hasBounds()) {
			return;
		}
		unit.layer = (byte)screens[unit.screenIndex].getLayer();
		boolean placed = false;
		unit.updateBounds();
		// Bounds carry 8 fractional bits: shifting by 8 gives pixels, and dividing by the cell
		// size gives the cell, clamped to the grid. For example, a left of 20480 is pixel 80,
		// which is column 2.
		int left = (unit.left >> 8) / 32 > 0 ? (unit.left >> 8) / 32 : 0;
		int top = (unit.top >> 8) / 16 > 0 ? (unit.top >> 8) / 16 : 0;
		int right = (unit.right >> 8) / 32 < gridColumns - 1 ? (unit.right >> 8) / 32 : gridColumns - 1;
		int bottom = (unit.bottom >> 8) / 16 < gridRows - 1 ? (unit.bottom >> 8) / 16 : gridRows - 1;
		// The cell index walks along each row, then skips ahead to the left column of the next
		// row.
		int cell = left + top * gridColumns;
		for (int row = top; row <= bottom; row++) {
			for (int column = left; column <= right; column++) {
				placed = true;
				cellHeads[cell] = allocNode(unit, cellHeads[cell]);
				cell++;
			}
			cell += gridColumns - (right - left + 1);
		}
		if (owner != null && placed)
			owner.partNodes = allocNode(unit, owner.partNodes);
		unit.inGrid = placed;
		// The covered range is stored so that unregisterFromGrid revisits exactly these cells,
		// even after the unit moves.
		unit.cellX = (short)left;
		unit.cellY = (short)top;
		unit.cellSpanX = (byte)(right - left);
		unit.cellSpanY = (byte)(bottom - top);
		unit.refreshStamp = -1;
		clearOverlaps(unit);
		// In render mode 4 the caller may request an immediate tile redraw; otherwise the cells
		// join the dirty rectangle.
		if (renderMode == 4 && redrawNow) {
			redrawTiles(left, top, right - left + 1, bottom - top + 1);
		} else {
			dirtyLeft = (dirtyLeft < left) ? dirtyLeft : left;
			dirtyRight = (dirtyRight > right) ? dirtyRight : right;
			dirtyTop = (dirtyTop < top) ? dirtyTop : top;
			dirtyBottom = (dirtyBottom > bottom) ? dirtyBottom : bottom;
		}
		refreshStamp++;
		// A unit still in the pending kind 3 that spawnUnit sets is initialized on its first
		// placement.
		if (unit.kind == 3) {
			unit.kind = 0;
			Unit.initialize(unit);
		}
	}

	static void unregisterFromGrid(Unit unit, boolean redrawNow) {
		short left = unit.cellX;
		short top = unit.cellY;
		int right = unit.cellX + unit.cellSpanX;
		int bottom = unit.cellY + unit.cellSpanY;
		int cell = left + top * gridColumns;
		for (int row = top; row <= bottom; row++) {
			for (int column = left; column <= right; column++) {
				if (cellHeads[cell] != -1) {
					// When the unit's node heads the cell, the head advances; otherwise its
					// predecessor is found and the node is spliced out. A cell that lacks the unit
					// is left unchanged.
					if (nodeUnits[cellHeads[cell]] == unit) {
						short node = cellHeads[cell];
						cellHeads[cell] = nextNode[cellHeads[cell]];
						freeNode(node);
					} else {
						short prev;
						// find the node that precedes the unit's node in this cell
						for (prev = cellHeads[cell]; nextNode[prev] != -1 && nodeUnits[nextNode[prev]] != unit; prev = nextNode[prev]) {
						}
						if (nextNode[prev] != -1) {
							short node = nextNode[prev];
							nextNode[prev] = nextNode[nextNode[prev]];
							freeNode(node);
						}
					}
				}
				cell++;
			}
			cell += gridColumns - (right - left + 1);
		}
		clearOverlaps(unit);
		unit.inGrid = false;
		if (renderMode == 4 && redrawNow) {
			redrawTiles(left, top, right - left + 1, bottom - top + 1);
			return;
		}
		dirtyLeft = (dirtyLeft < left) ? dirtyLeft : (int)left;
		dirtyRight = (dirtyRight > right) ? dirtyRight : right;
		dirtyTop = (dirtyTop < top) ? dirtyTop : (int)top;
		dirtyBottom = (dirtyBottom > bottom) ? dirtyBottom : bottom;
	}

	static void clearOverlaps(Unit unit) {
		if (unit != null && unit.overlapNodes != -1) {
			short next;
			for (short now = unit.overlapNodes; now != -1; now = next) {
				// next is read before freeNode because freeing rewrites the node's link.
				next = nextNode[now];
				nodeUnits[now].removeOverlap(unit);
				freeNode(now);
			}
			unit.overlapNodes = -1;
		}
	}

	/**
	 * Recomputes which grid units this unit overlaps and links both sides. Units already in the
	 * grid, kind 1, and ids 12000 and 3333 are skipped.
	 */
	static void updateOverlaps(Unit unit) {
		if (unit.kind != 1 && unit.id != 12000) {
			if (unit.id == 3333) {
				return;
			}
			if (unit.inGrid) {
				return;
			}
			clearOverlaps(unit);
			collisionStamp++;
			int[] rect = unit.getBounds();
			int left = (rect[0] >> 8) / 32 > 0 ? (rect[0] >> 8) / 32 : 0;
			int top = (rect[1] >> 8) / 16 > 0 ? (rect[1] >> 8) / 16 : 0;
			int right = (rect[2] >> 8) / 32 < gridColumns - 1 ? (rect[2] >> 8) / 32 : gridColumns - 1;
			int bottom = (rect[3] >> 8) / 16 < gridRows - 1 ? (rect[3] >> 8) / 16 : gridRows - 1;
			int count = 0;
			int cell = left + top * gridColumns;
			for (int row = top; row <= bottom; row++) {
				for (int column = left; column <= right; column++) {
					for (short now = cellHeads[cell]; now != -1; now = nextNode[now]) {
						Unit other = nodeUnits[now];
						// skip units already checked in this pass
						if (other.collisionStamp != collisionStamp) {
							other.collisionStamp = collisionStamp;
							// A candidate counts when it sorts after the unit by sortKey or meets
							// the kind 14 solidity rules; for id 12400, only certain kinds and
							// flag states qualify.
							if ((sortKey(unit) < sortKey(other)
									|| unit.kind == 14 && other.kind == 14 && !unit.isSolid()
									&& (!unit.isAir() || !unit.hasFlags(4160)) && other.isSolid())
									&& (unit.id != 12400
									|| other.kind == 16 && (other.params[15] & 4) != 0 && !other.hasFlags(4)
									|| other.kind == 14 && !other.hasFlags(4096)
									|| other.kind == 15 && !other.hasFlags(4096))) {
								other.updateBounds();
								intersection[0] = other.left > rect[0] ? other.left : rect[0];
								intersection[1] = other.top > rect[1] ? other.top : rect[1];
								intersection[2] = other.right < rect[2] ? other.right : rect[2];
								intersection[3] = other.bottom < rect[3] ? other.bottom : rect[3];
								// Only an intersection of positive area counts, so rectangles that
								// merely touch at an edge are ignored.
								if (intersection[0] < intersection[2] && intersection[1] < intersection[3]) {
									overlapBuffer[count++] = other;
								}
							}
						}
					}
					cell++;
				}
				cell += gridColumns - (right - left + 1);
			}
			// Pushing the sorted overlaps in reverse leaves the unit's list in sorted order. Each
			// overlap is linked on both units so that it can be removed from either side.
			sortUnits(overlapBuffer, count);
			for (int i = count - 1; i >= 0; i--) {
				unit.overlapNodes = allocNode(overlapBuffer[i], unit.overlapNodes);
				overlapBuffer[i].overlapNodes = allocNode(unit, overlapBuffer[i].overlapNodes);
			}
		}
	}

	/**
	 * Orders units by army first and then by y plus depth, since army << 18 outweighs any sum
	 * below 262144. For example, army 1 at y 1000 with depth 0 gives 263144, which is above any
	 * army 0 unit with a smaller sum.
	 */
	private static int sortKey(Unit unit) {
		return unit.y + unit.depth + (unit.army << 18);
	}

	/**
	 * Stamps the children of the unit and of its two attachments with the current refreshStamp and
	 * recomputes their overlaps; null entries are skipped.
	 */
	static void refreshParts(Unit unit) {
		if (unit == null)
			return;

		for (int i = 0; i < unit.children.length; i++)
			if (unit.children[i] != null) {
				unit.children[i].refreshStamp = refreshStamp;
				updateOverlaps(unit.children[i]);
			}

		for (int i = 0; i < 2; i++) {
			Unit attached = unit.attachment(i);
			if (attached != null) {
				for (int j = 0; j < attached.children.length; j++)
					if (attached.children[j] != null) {
						attached.children[j].refreshStamp = refreshStamp;
						updateOverlaps(attached.children[j]);
					}
			}
		}
	}

	/**
	 * Inverted bounds make the rectangle empty, so the first min/max widening adopts the real cell
	 * coordinates.
	 */
	private static void resetDirtyRect() {
		dirtyLeft = 1000;
		dirtyRight = -1000;
		dirtyTop = 1000;
		dirtyBottom = -1000;
	}

	/**
	 * Walks one cell's node list looking for this exact unit instance.
	 */
	static boolean cellContains(int cell, Unit unit) {
		for (short now = cellHeads[cell]; now != -1; now = nextNode[now]) {
			if (nodeUnits[now] == unit)
				return true;
		}
		return false;
	}

	/**
	 * Both lookups scan all 180 slots and return -1 when there is no match.
	 */
	static int slotOf(Unit unit) {
		for (int i = 0; i < 180; i++) {
			if (unitSlots[i] == unit)
				return i;
		}
		return -1;
	}

	static int slotOfId(int id) {
		for (int i = 0; i < 180; i++) {
			if (unitSlots[i] != null && unitSlots[i].id == id)
				return i;
		}
		return -1;
	}

	// Stores the unit in a free slot and inserts it into the active list, kept sorted by army
	private static void addActive(Unit unit, byte army) {
		// Kind 14 units also join troops, even when the active list is already full.
		if (unit.kind == 14)
			troops[troopCount++] = unit;

		unit.army = army;

		// At 150 active units the unit gets neither a slot nor a place in the list, although its
		// army is still set.
		if (activeCount == 150)
			return;
		for (int i = 0; i < 180; i++) {
			if (unitSlots[i] == null) {
				unitSlots[i] = unit;
				break;
			}
		}
		int index;
		// The insertion point follows every unit with an equal or lower army, so a team keeps its
		// arrival order. For example, with armies [0,1,1,2], army 1 is inserted at index 3.
		for (index = activeCount; index > 0 && activeUnits[index - 1].army > army; index--) {
		}

		for (int i = activeCount; i > index; i--)
			activeUnits[i] = activeUnits[i - 1];
		activeUnits[index] = unit;

		activeCount++;
		for (int i = 0; i < activeCount; i++)
			drawOrder[i] = i;
	}

	/**
	 * Runs one world step: releases expired units, advances timers and the camera, and steps
	 * active units. It then redraws dirty tiles, animates objects, handles player input, compacts
	 * the active list and steps effects.
	 */
	private static void updateWorld() {
		if (selectionIndex < 0 && selectionUnit != null) {
			selectionUnit.kind = 0;
			Unit.release(selectionUnit);
		}

		for (int i = 0; i < expiringCount; i++) {
			if (expiringUnits[i].isExpired()) {
				expiringUnits[i].kind = 0;
				Unit.release(expiringUnits[i]);
				for (int j = i; j < expiringCount - 1; j++)
					expiringUnits[j] = expiringUnits[j + 1];
				expiringCount--;
				i--;
			}
		}

		int deadCount = 0;
		updateTimers();
		updateCamera();
		resetDirtyRect();
		for (int i = 0; i < activeCount; i++) {
			Unit unit = activeUnits[i];
			if (unit == player || unit == null)
				continue;
			// Kind 0 marks a dead unit. Its slot is freed and its entry nulled, and compaction
			// after the loop keeps indices stable during iteration.
			if (unit.kind == 0) {
				for (int j = 0; j < 180; j++) {
					if (unitSlots[j] == unit) {
						unitSlots[j] = null;
						break;
					}
				}
				activeUnits[i] = null;
				deadCount++;
				continue;
			}

			// A kind 14 unit wakes when either of its attachments is awake.
			if (unit.kind == 14) {
				for (int j = 0; j < 2; j++) {
					Unit attached = unit.attachment(j);
					if (attached != null && attached.awake) {
						unit.awake = true;
						break;
					}
				}
			}

			if (updateAll || unit.awake || (unit.flags & 0x200000) != 0 || unit.kind == 10 && !objectsPaused
					|| unit.kind == 16 && unit.hasFlags(1088)
					|| unit.kind == 14 && (unit.params[34] > 0 || unit.hasFlags(1112))) {
				unit.update();
			}
		}
		if (renderMode == 4) {
			redrawTiles(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft + 1, dirtyBottom - dirtyTop + 1);
		}
		for (int i = 0; i < Unit.objectCount; i++) {
			Unit.objects[i].animate();
		}
		// Input runs only when player flags 0x40000 and 0x80000 are clear and input is unlocked.
		// In mode 1 with followTarget the camera tracks the target; otherwise input waits until
		// currentStep reaches targetStep.
		if ((player.flags & 0x40000) == 0 && (player.flags & 0x80000) == 0 && !inputLocked) {
			if (gameMode == 1 && followTarget) {
				trackUnit(targetUnit);
			} else if (currentStep == targetStep) {
				player.handleInput();

				if (gameMode == 0 || gameMode == 4) {
					followUnit(Unit.focus);
				}

				Unit.nearbyIndex = -1;
				if (gameMode != 1 && gameMode != 2) {
					for (int i = 0; i < nearbyCount; i++) {
						Unit unit = nearbyUnits[i];
						if ((unit.kind == 14 || (unit.kind == 16 && unit.params[1] == 7)) && !unit.hasFlags(4100)) {
							int dx = player.x - unit.x;
							int dy = player.y - unit.y;
							// The limits 8192 and 4096 are 32 and 16 pixels in fixed point,
							// exactly one grid cell in each direction.
							if ((dx >= 0 ? dx : -dx) < 8192 && (dy >= 0 ? dy : -dy) < 4096) {
								Unit.nearbyIndex = i;
								break;
							}
						}
					}
				}

				unitNearby = false;

				if (gameMode == 0 || gameMode == 4) {

					if (gameMode == 4) {
						int index = tileIndexAt(player.x, player.y);

						// choose the walk action from the tile under the player
						player.setAction(moveMode != 4 && moveMode != 1
								|| !isBlockedTile(index) && terrainWalkable[(tileAttributes[index] & 0xff) >> 4] > 0 ? 2 : 1);
					} else
						player.setAction(0);

					if (Unit.nearbyIndex >= 0) {
						unitNearby = true;
					}
				}
			}
		}
		if (deadCount > 0) {
			// compact the active list, moving later units into the freed places
			int source = 0;
			for (int i = 0; i < activeCount; i++) {
				if (activeUnits[i] == null) {
					if (source <= i)
						source = i + 1;
					for (; source < activeCount && activeUnits[source] == null; source++) {
					}
					if (source == activeCount)
						break;
					activeUnits[i] = activeUnits[source];
					activeUnits[source] = null;
				}
			}
			activeCount -= deadCount;
			for (int i = 0; i < activeCount; i++) {
				drawOrder[i] = i;
			}
		}
		for (int i = 0; i < effectCount; i++) {
			effects[i].update();
		}
	}

	/**
	 * Empties the nearby, active, effect and slot tables and resets drawOrder; the grid and the
	 * node pool are left as they are.
	 */
	private static void clearWorld() {
		for (int i = 0; i < nearbyUnits.length; i++)
			nearbyUnits[i] = null;
		nearbyCount = 0;

		for (int i = 0; i < activeCount; i++)
			activeUnits[i] = null;

		for (int i = 0; i < 150; i++)
			drawOrder[i] = i;
		for (int i = 0; i < effectCount; i++)
			effects[i] = null;

		for (int i = 0; i < 180; i++)
			unitSlots[i] = null;

		activeCount = 0;
		effectCount = 0;
	}

	/**
	 * Creates a pending kind 3 unit with no target and adds it to the active list. Armies 0 to 2
	 * map through armyOrder, larger values are used as given, and id 36 always joins team 1.
	 */
	private static Unit spawnUnit(int army, int id, int weaponNum, int x, int y, int z) {
		Unit unit = new Unit(id, x, y, z);
		unit.kind = 3;
		unit.target = -1;
		unit.weapon = (short)weaponNum;
		byte team = (byte)(army <= 2 ? (int)armyOrder[army] : army);
		if (id == 36) {
			team = 1;
		}
		addActive(unit, team);
		return unit;
	}

	/**
	 * tileData[0] selects the army through armyOrder, [1] and [2] feed the constructor, [3]
	 * becomes params[0], and a zero in [4] adds flag 0x40000. The object also goes into
	 * Unit.objects so that updateWorld animates it.
	 */
	private static Unit spawnObject(int x, int y, int pieceId, int[] tileData) {
		Unit unit = new Unit(4, new int[]{tileData[2]}, tileData[1], x, y, pieceId);
		unit.flags |= 0x10000;
		if (tileData[4] == 0)
			unit.flags |= 0x40000;
		addActive(unit, armyOrder[tileData[0]]);
		unit.objectIndex = (byte)Unit.objectCount;
		Unit.objects[Unit.objectCount++] = unit;
		unit.flags &= ~0x200000;
		unit.flags |= 0x400000;

		unit.params = new int[1];
		unit.params[0] = tileData[3];

		return unit;
	}

	// Keeps the last 40 units in a ring, taking the oldest one off the grid when its place is reused
	private static void recycle(Unit unit) {
		if (recycleRing[recycleIndex] != null) {
			unregisterFromGrid(recycleRing[recycleIndex], true);
			Unit.dispose(recycleRing[recycleIndex]);
		}

		recycleRing[recycleIndex] = unit;
		// The index wraps modulo 40, so 39 is followed by 0 and the oldest entry is replaced next.
		recycleIndex = (byte)((recycleIndex + 1) % 40);
	}

	/**
	 * Packs state into saveData: settings in bytes 0 to 8, progress flags in 90 to 102, and 24
	 * four-byte scores in 103 to 198. Four bytes per slot fill 343 to 362, and 363 holds a name
	 * length with the name from 364. The data is written as record 1, or added when the store is
	 * empty.
	 */
	static void saveSettings() {
		byte[] data = saveData;
		try {
			putByte(data, 0, (byte)8);
			putByte(data, 2, toByte(soundEnabled));
			putByte(data, 3, toByte(musicEnabled));
			putByte(data, 4, toByte(tutorialEnabled));
			putByte(data, 7, (byte)currentLevel);
			putByte(data, 5, (byte)medalCount);
			// Byte 6 is written back unchanged, keeping the state that resetProgress stored there.
			putByte(data, 6, saveData[6]);
			putByte(data, 8, (byte)languageIndex);
			System.arraycopy(progressFlags, 0, data, 90, 13);
			for (int i = 0; i < 24; i++) {
				putInt(data, 103 + (i << 2), scores[i]);
			}
			int offset = 0;
			for (int i = 0; i < 5; i++) {
				putByte(data, 343 + offset++, toByte(slotUnlocked[i]));
				putByte(data, 343 + offset++, (byte)slotValues[i]);
				putByte(data, 343 + offset++, toByte(slotCompleted[i]));
				putByte(data, 343 + offset++, toByte(slotBonus[i]));
			}
			if (bluetoothLink != null) {
				if (bluetoothLink.deviceName != null) {
					String name = bluetoothLink.deviceName;
					byte[] nameBytes = name.getBytes();
					int length = Math.min(nameBytes.length, data.length - 364);
					data[363] = (byte)length;
					System.arraycopy(nameBytes, 0, data, 364, length);
				} else {
					putByte(data, 363, (byte)0);
				}
			} else {
				putByte(data, 363, (byte)0);
			}
			// Record store errors, and any other exception, are caught and ignored.
			try {
				openRecordStore("PanzerGeneral");
				if (recordStore.getNumRecords() > 0) {
					recordStore.setRecord(1, data, 0, data.length);
				} else {
					recordStore.addRecord(data, 0, data.length);
				}
			} catch (RecordStoreException e) {
			}
			closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Restores defaults in a fresh 463-byte buffer that keeps only the language and whether byte 6
	 * was nonzero. It sets level 1, unlocks every slot except 1 and 2 with value 1, takes slot 4's
	 * value from slotDefaults, clears scores and counts, and saves when asked.
	 */
	private static void resetProgress(boolean save) {
		boolean keepFlag = saveData != null && saveData[6] != 0;
		tutorialEnabled = true;
		saveData = new byte[463];
		putByte(saveData, 8, (byte)languageIndex);
		currentLevel = 1;
		putByte(saveData, 6, toByte(keepFlag));
		for (int i = 0; i < 5; i++) {
			slotUnlocked[i] = true;
			slotValues[i] = 1;
			slotCompleted[i] = false;
			slotBonus[i] = false;
		}
		campaignProgress = 0;
		slotUnlocked[1] = false;
		slotUnlocked[2] = false;
		slotValues[4] = slotDefaults[4];
		scores = new int[24];
		progressFlags = new byte[13];
		bonusCount = 0;
		medalCount = 0;
		if (bluetoothLink != null) {
			bluetoothLink.deviceName = null;
		}
		if (save) {
			saveSettings();
		}
	}

	static void markResourceFrame(int resource, int frame) {
		// A mask with all 28 low bits set (268435455) is cleared first, so it is replaced by just
		// the frames marked afterwards.
		if (resourceFrameMasks[resource] == 268435455) {
			resourceFrameMasks[resource] = 0;
		}
		resourceFrameMasks[resource] |= 1 << frame;
	}

	private static void configureScreen(int index, int x, int y, int width, int height) {
		screens[index].setRegion(x, y, width, height);
	}

	/**
	 * Loads the screen once. With a frame mask, each marked frame is set to the selected variant;
	 * variant 0 releases the screen, and otherwise data past that variant's offset is trimmed.
	 */
	private static void loadScreen(int index, int resourceId) {
		if (screens[index] == null) {
			screens[index] = new Screen();
			screens[index].load(readResource(resourceId), 0);
		}
		if (hasFrameMask(index)) {
			for (int frame = 0; frame < screens[index].frameCount; frame++) {
				if ((resourceFrameMasks[index] & 1 << frame) != 0) {
					screens[index].setFrame(frame, resourceVariants[index], -1, -1);
				}
			}
			if (resourceVariants[index] == 0) {
				screens[index].release();
				return;
			}
			// drop the data that lies past the selected variant
			if (resourceVariants[index] < screens[index].frameOffsets.length) {
				byte[] trimmed = new byte[screens[index].frameOffsets[resourceVariants[index]]];
				System.arraycopy(screens[index].data, 0, trimmed, 0, screens[index].frameOffsets[resourceVariants[index]]);
				screens[index].data = trimmed;
			}
		}
	}

	/**
	 * The camera offset is added before the 8 fractional bits are dropped, because + binds tighter
	 * than >>. For example, 2560 with camera.x 0 gives 10.
	 */
	static final int toScreenX(int value) {
		return value + camera.x >> 8;
	}

	/**
	 * Works like toScreenX, then adds screenOffsetY in pixels.
	 */
	static final int toScreenY(int value) {
		return (value + camera.y >> 8) + screenOffsetY;
	}

}
