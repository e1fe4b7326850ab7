/*
 * Handles unit selection, action queuing, grid path search and camera scrolling for a turn-based
 * map game, with all state kept in static fields that the methods share. Choosing a unit
 * (setCurrentUnit, cycleToNextUnit) picks its terrain cost table and centres the camera on it.
 * planPath runs findPath over the map cells, walks back the parent chain to the farthest node the
 * unit can afford, and turns each change of direction into a queued move. Events live in parallel
 * arrays that form a ring of 50 slots, filled by queueEvent and shifted by compactEvents. Camera
 * requests go through setViewTarget, which clamps them to the world and records a scroll target.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private static int dirtyFlags;
    private static BitmapFont[] sprites;
    private static BitmapFont activeBank;
    private static boolean levelLoaded;
    private static String statusText;
    private static long lastTickTime;
    private static int frameDelta;
    private static long frameStart;
    private static Image backgroundImage;
    private static Exception lastError;
    private static String errorMessage;
    private static Image backBuffer;
    private static Graphics mainGraphics;
    private static Graphics offscreenGraphics;
    private static boolean dirty2;
    public static int currentLevel;
    public static int headingFixed;
    private static int speedLevel;
    public static int controlMode;
    private static boolean needsRedraw;
    public static int cursorSlot;
    private static int cursorTileX;
    private static int cursorTileY;
    private static long elapsedTime;
    private static int menuY;
    private static int msgIndex;
    private static int menuBottom;
    private static int[] cellMinX;
    static int[][] actorTemplates;
    private static int[] cellFlags;
    private static boolean attacking;
    static boolean bossAlive;
    static int activeSlot3;
    static int coinsCollected;
    private static byte[] sinTable;
    static int[][] animFrames2;
    private static byte[] footFrames;
    private static byte[] cachedResource;
    private static int[] activeSequence;
    private static int[][] dialogueTable;
    /**
     * Scratch buffer for planPath, which writes the found path backwards from index 199 downwards.
     */
    private static short[] frameIndices;
    /**
     * Holds the cell X of each search node; levelBytes holds the cell Y, nodeParent the parent
     * node index and nodeCost the accumulated cost.
     */
    private static byte[] fontBytes;
    private static byte[] levelBytes;
    private static short[] nodeParent;
    private static short[] nodeCost;
    /**
     * Terrain cost indexed by tile type (upper nibble of tileFlags); a negative entry makes that
     * tile impassable. It points at cachedResource for mounted units and footFrames otherwise.
     */
    public static byte[] frameMap;
    /**
     * Open nodes fill the search arrays upwards from index 0, which is a sentinel; closed nodes
     * fill them downwards from nodeCapacity - 1, and closedCount counts those.
     */
    private static int openCount;
    private static int closedCount;
    public static Sprite[] units;
    public static int unitCount2;
    private static int currentUnit;
    public static Sprite selectedUnit;
    /**
     * Parallel event arrays indexed by slot 0..49: this one holds the event type, attackPower and
     * defensePower the target X and Y, enemyFrames the flags and costTable the delay.
     */
    private static int[] enemyHealth;
    private static Sprite[] eventActors;
    private static Sprite[] doors;
    private static int[] attackPower;
    private static int[] defensePower;
    private static int[] enemyDirs;
    private static int[] enemyFrames;
    public static int[] costTable;
    private static int eventCount;
    private static int eventTail;
    private static int activeSlot2;
    private static boolean spotted;
    /**
     * A single slot queueEvent may reuse before appending; -1 when there is none.
     */
    private static int freeSlot;
    private static boolean fogEnabled;
    static boolean revealAll;
    /**
     * Index of the node tryAddNode last accepted, or -1 after a rejection; findPath may also set
     * it to the node being expanded.
     */
    private static int pathTarget;
    private static int actionResult;
    private static int scrollX;
    private static int scrollY;
    private static int lastViewX;
    private static int lastViewY;
    private static boolean fireHeld;
    static boolean cameraCentered;
    private static int pauseTimer;
    private static boolean inBattle;
    static int lastInputKey;
    static int phase;
    private static Sprite backdrop;
    private static Sprite camera;
    private static int frameIndex;
    private static int pendingAction2;
    static boolean compact;
    private static int animSpeed;
    private static int[] pendingDamage;
    public static int activeSlot;
    public static int heroKills;
    private static long elapsedFrames;
    private static long bestTime;
    private static boolean dirty;
    private static boolean isNetworkGame;
    public static boolean autoMode;
    private static boolean allowPause;
    private static int cursor;
    public static boolean isPlayerTurn;
    private static Sprite pathValidator;
    public static Sprite pathGoal;
    private static boolean endingFlag;
    /**
     * Per-cell byte: bit 8 marks a cell already reached in the current search, bit 4 blocks it,
     * and the upper nibble is the tile type.
     */
    static byte[] tileFlags;
    static int mapWidth;
    static int mapHeight;
    static int worldWidth;
    static int worldHeight;
    private static int nodeCapacity;
    static Sprite[] cacheScreens;
    /**
     * Per-cell object lists: cellHeads gives the first index into cacheScreens for a cell and
     * nextLinks the following one, ending at -1.
     */
    static short[] nextLinks;
    private static short[] cellHeads;
    static int objectCount;
    static Sprite[] allUnits2;
    static int gameState;
    private static MIDlet midlet;
    private static int sinResolution = 256;
    private static int angle90 = degreesToIndex(90);
    private static int angle180 = degreesToIndex(180);
    private static int angle270 = degreesToIndex(270);
    private static int angle360 = degreesToIndex(360);

    /**
     * Puts every object up to objectCount back into state 0 and sets attribute 39 to -1 on kind-14
     * objects.
     */
    public static final void resetUnitStates() {
        for (int i = 0; i < objectCount; ++i) {
            if (allUnits2[i].kind == 14) {
                allUnits2[i].attributes[39] = -1;
            }
            allUnits2[i].state = 0;
        }
    }

    /**
     * Steps currentDir by one of eight directions toward targetDir, going the shorter way round;
     * returns -1 when budget is below minBudget. Example: current 7, target 1 gives a difference
     * of -6, so dir is -1 and speed is -1, the step is +1, and 8 wraps to 0.
     */
    private static int turnToward(int budget, int targetDir, int currentDir, int minBudget, int extra) {
        int curDir8 = currentDir % 8;
        if (targetDir == curDir8) {
            return targetDir;
        }
        if (budget < minBudget) {
            return -1;
        }
        byte dir = (byte)(targetDir - curDir8 > 0 ? 1 : -1);
        // speed becomes -1 when the two directions are more than four steps apart, which reverses
        // the step so it crosses the 7/0 boundary.
        byte speed = (byte)((targetDir - curDir8 >= 0 ? targetDir - curDir8 : -(targetDir - curDir8)) > 4 ? -1 : 1);
        curDir8 += dir * speed;
        if (curDir8 < 0) {
            curDir8 += 8;
        }
        return curDir8 % 8;
    }

    private static boolean isPlayerUnit(Sprite s) {
        return s.kind == 14 && s.isActive() && s.attributes[3] == activeSlot;
    }

    /**
     * Marks both the old and the new selection dirty so each is redrawn, then sets speedLevel to 2
     * for a mounted unit and 1 otherwise.
     */
    private static void selectUnit(Sprite u) {
        if (selectedUnit == u) {
            return;
        }
        if (selectedUnit != null) {
            selectedUnit.dirty = true;
        }
        if (u != null) {
            u.dirty = true;
        }
        selectedUnit = u;
        speedLevel = u.isMounted() ? 2 : 1;
    }

    /**
     * selectUnit must run before frameMap is chosen, because the choice reads selectedUnit. The
     * index is also stored in pendingDamage for the active side so that cycleToNextUnit can resume
     * from it.
     */
    private static void setCurrentUnit(int n) {
        currentUnit = n;
        GameCanvas.selectUnit(units[n]);
        frameMap = selectedUnit.isMounted() ? cachedResource : footFrames;
        pendingDamage[activeSlot] = currentUnit;
        if (isPlayerTurn) {
            GameCanvas.centerOnUnit(selectedUnit);
        } else {
            endingFlag = false;
        }
    }

    /**
     * Restores the side's stored unit, then scans forward with wrap-around for the next player
     * unit. Example: with 5 units and stored index 3, it checks 4, 0, 1, 2, 3. A negative stored
     * index makes the scan start at 0. If no unit matches, the stored selection stays.
     */
    private static void cycleToNextUnit() {
        if ((currentUnit = pendingDamage[activeSlot]) < 0) {
            currentUnit = -1;
        } else {
            GameCanvas.setCurrentUnit(currentUnit);
        }
        for (int i = 1; i <= unitCount2; ++i) {
            int n = (currentUnit + i) % unitCount2;
            if (!GameCanvas.isPlayerUnit(units[n])) continue;
            GameCanvas.setCurrentUnit(n);
            return;
        }
    }

    /**
     * Smallest difference between two degree angles, in 0..180, assuming inputs in 0..359.
     * Example: 10 and 350 give -340, then 20.
     */
    static int angleDiff(int angle1, int angle2) {
        int n = angle1 - angle2;
        if (n < 0) {
            n = 360 + n;
        }
        if (n > 180) {
            n = 360 - n;
        }
        return n;
    }

    // Raises the speed level by one step, kept within 256..2560.
    private static int nextSpeedLevel() {
        // setViewMode resets the level to 0, so the first call then yields 256 and the tenth or
        // any later call 2560. After selectUnit sets 1 or 2, the first call yields 257 or 258.
        if ((speedLevel += 256) > 2560) {
            speedLevel = 2560;
        }
        if (speedLevel < 256) {
            speedLevel = 256;
        }
        return speedLevel;
    }

    /**
     * In control mode 1, when attribute 31 is non-negative, takes the heading of child 0 instead
     * of the unit. headingFixed is that heading shifted left by 8.
     */
    private static void updateHeading() {
        if (controlMode == 1 && selectedUnit.attributes[31] >= 0) {
            currentLevel = selectedUnit.getChild(0).getHeading();
        } else {
            currentLevel = selectedUnit.getHeading();
        }
        headingFixed = currentLevel << 8;
    }

    static void setViewMode(int viewMode) {
        // Mode 1 is accepted only when cursor is positive and pausing is allowed or it is not the
        // player's turn; every other mode is always accepted, and a refused request changes
        // nothing.
        if (cursor > 0 && (allowPause || !isPlayerTurn) || viewMode != 1) {
            // Leaving mode 4 restores the msgIndex and animSpeed that mode 4 overrode.
            if (controlMode == 4) {
                msgIndex = -1;
                animSpeed = 128;
            }
            controlMode = viewMode;
            switch (controlMode) {
                case 1: {
                    // Bit 0x40000 of backdrop.flags is set only in modes 3 and 5; modes 0, 1, 2, 4
                    // and 9 clear it, and mode 6 leaves it as it is.
                    backdrop.flags &= 0xFFFBFFFF;
                    pendingAction2 = 0;
                    if (selectedUnit.isMounted() && cursor == 1) {
                        currentLevel = selectedUnit.attributes[42];
                        headingFixed = currentLevel << 8;
                        break;
                    }
                    updateHeading();
                    break;
                }
                case 0: 
                case 2: 
                case 9: {
                    backdrop.flags &= 0xFFFBFFFF;
                    break;
                }
                case 4: {
                    backdrop.flags &= 0xFFFBFFFF;
                    msgIndex = 492;
                    dirtyFlags |= 0x80;
                    // menuY 118 gives menuBottom 140 - 118 = 22 and animSpeed 118 - 12 = 106.
                    menuY = 118;
                    menuBottom = 140 - GameCanvas.menuY;
                    animSpeed = GameCanvas.menuY - 12;
                    break;
                }
                case 3: 
                case 5: {
                    backdrop.flags |= 0x40000;
                    break;
                }
                case 6: {
                    activeSequence = dialogueTable[frameIndex];
                }
            }
            speedLevel = 0;
            return;
        }
    }

    /**
     * Takes freeSlot once if one is set, otherwise appends at eventCount, and raises eventCount so
     * it covers the chosen slot. Flag 8 is added whenever neither fog nor revealAll is on.
     * enemyDirs and doors are reset for the new entry.
     */
    public static void queueEvent(int type, Sprite unit, int target, int damage, int flags, int delay) {
        int index;
        if (freeSlot >= 0) {
            index = freeSlot;
            freeSlot = -1;
        } else {
            index = eventCount++;
        }
        if (eventCount <= index) {
            eventCount = index + 1;
        }
        if (!fogEnabled && !revealAll) {
            flags |= 8;
        }
        enemyHealth[index] = type;
        eventActors[index] = unit;
        attackPower[index] = target;
        defensePower[index] = damage;
        enemyFrames[index] = flags;
        enemyDirs[index] = 0;
        costTable[index] = delay;
        doors[index] = null;
    }

    /**
     * Always queues a type-6 event carrying only the unit and the target.
     */
    private static void queueDefaultEvent(int type, Sprite unit, int target, int damage) {
        GameCanvas.queueEvent(6, unit, target, 0, 0, 0);
    }

    /**
     * Queues an event with no actor and with flags and delay forced to 0.
     */
    private static void queueEventNoUnit(int type, Sprite unit, int target, int damage, int flags) {
        GameCanvas.queueEvent(type, null, target, damage, 0, 0);
    }

    /**
     * Converts cell coordinates to the 8.8 fixed-point pixel centre of a 16x8 cell: ((cx << 8) +
     * 128) << 4 equals (cx * 16 + 8) << 8. Example: cell (2, 3) becomes X 40 << 8 = 10240 and Y 28
     * << 8 = 7168.
     */
    public static void queueMoveEvent(int type, Sprite unit, int srcPosX, int srcPosY, int flags, int delay) {
        GameCanvas.queueEvent(3, unit, (srcPosX << 8) + 128 << 4, (srcPosY << 8) + 128 << 3, 0, delay);
    }

    public static void queueAttackEvent(int type, Sprite unit, int dstPosX, int dstPosY, int flags, int delay) {
        // Before the main event it queues type-1 events for children 0 and 1, using a cost
        // computed with 8 and the flags plus childFlags plus 1, and then one for the unit itself
        // unless type is 4. These all come ahead of the main event in the queue.
        int childFlags = isPlayerTurn ? 0 : 2;
        // Start from the target of the last queued event, or from the unit itself.
        int srcPosX = eventCount == eventTail || spotted ? unit.posX : attackPower[(eventCount - 1 < 0 ? 49 : eventCount - 1)];
        int srcPosY = eventCount == eventTail || spotted ? unit.posY : defensePower[(eventCount - 1 < 0 ? 49 : eventCount - 1)];
        // spotted only forces one start from the unit's own position and is then cleared.
        spotted = false;
        int tmpDmgReal = Sprite.estimateCost(srcPosX, srcPosY, dstPosX, dstPosY, unit.attributes[37]);
        int tmpDmgSim = Sprite.estimateCost(srcPosX, srcPosY, dstPosX, dstPosY, 8);
        if (type == 4) {
            flags = 4;
        }
        for (int i = 0; i <= 2; ++i) {
            Sprite child = i == 2 ? unit : unit.getChild(i);
            if (child == null) continue;
            if (i == 2) {
                if (type == 4) continue;
                GameCanvas.queueEvent(1, unit, tmpDmgReal, 0, flags, unit.attributes[10]);
                continue;
            }
            GameCanvas.queueEvent(1, child, tmpDmgSim, 0, flags | childFlags | 1, unit.attributes[11]);
        }
        // Types 2 and 3 set flag 1 on the main event only, after the helper events have been
        // queued.
        if (type == 3 || type == 2) {
            flags |= 1;
        }
        GameCanvas.queueEvent(type, unit, dstPosX, dstPosY, flags, delay);
    }

    /**
     * Always queues a type-2 event through queueAttackEvent, after the same cell-centre conversion
     * as queueMoveEvent.
     */
    private static void queueEventAt(int type, Sprite unit, int dstCellX, int dstCellY, int flags, int delay) {
        GameCanvas.queueAttackEvent(2, unit, (dstCellX << 8) + 128 << 4, (dstCellY << 8) + 128 << 3, 0, delay);
    }

    /**
     * Removes the entry at offset by shifting each older entry one slot forward, wrapping from 0
     * to 49, until eventTail is reached, then advances eventTail. Example: tail 3, offset 5 copies
     * slot 4 into 5 and slot 3 into 4, leaves activeSlot2 at 3 and moves the tail to 4.
     */
    private static void compactEvents(int offset) {
        for (int i = offset; i != eventTail; i = offset) {
            offset = i - 1 < 0 ? 49 : i - 1;
            enemyHealth[i] = enemyHealth[offset];
            eventActors[i] = eventActors[offset];
            doors[i] = doors[offset];
            attackPower[i] = attackPower[offset];
            defensePower[i] = defensePower[offset];
            enemyDirs[i] = enemyDirs[offset];
            enemyFrames[i] = enemyFrames[offset];
            costTable[i] = costTable[offset];
        }
        activeSlot2 = offset;
        if (++eventTail >= 50) {
            eventTail = 0;
        }
    }

    private static void planPath(Sprite unit, int tileX, int tileY, boolean cachePath, int maxCost, boolean limitMode2) {
        // Positions are 8.8 fixed-point pixels; dividing by 16 and 8 gives the cell.
        int startX = unit.posX >> 8;
        int startY = unit.posY >> 8;
        int srcCellX = (startX /= 16);
        int srcCellY = (startY /= 8);
        // No search takes place once attribute 7 minus heroKills is zero or less, and actionResult
        // is then 0.
        if (unit.attributes[7] - GameCanvas.heroKills <= 0) {
            actionResult = 0;
            return;
        }
        // This mode runs only 3 expansions per call and returns while the search is unfinished
        // (result 2), keeping openCount so that the next call continues the search. The other mode
        // resets openCount and searches without a limit.
        if (limitMode2) {
            actionResult = GameCanvas.findPath(srcCellX, srcCellY, tileX, tileY, 10000, 3);
            if (actionResult == 2) {
                return;
            }
        } else {
            openCount = 0;
            actionResult = GameCanvas.findPath(srcCellX, srcCellY, tileX, tileY, 10000, Integer.MAX_VALUE);
        }
        // Closes the last open node, adding its tile cost, before the backtrack.
        if (openCount > 1) {
            GameCanvas.extractBestNode(openCount - 1);
        }
        int changeX = 0;
        int changeY = 0;
        byte prevCellX = -1;
        byte prevCellY = -1;
        int prevDeltaX = 0;
        int prevDeltaY = 0;
        // Walk back along the found path until the unit can afford the cost.
        short curIdx = (short) pathTarget;
        // Clears actionResult to 0 whenever trimming starts from any node other than the most
        // recently closed one, at index nodeCapacity - closedCount.
        while (curIdx > 0 && nodeCost[curIdx] > unit.getCost()) {
            if (curIdx != nodeCapacity - closedCount) {
                actionResult = 0;
            }
            curIdx = nodeParent[curIdx];
        }
        // Only reached when tryAddNode rejected the last candidate and left pathTarget at -1.
        if (curIdx < 0) {
            openCount = 0;
            return;
        }
        // The cost of the reached node is charged to heroKills, except in phase 110, for units
        // other than the selection, or when attribute 4 is 3.
        if (phase != 110 && selectedUnit == unit && unit.attributes[4] != 3) {
            heroKills += nodeCost[curIdx];
        }
        // Node 0 is the sentinel, so the chain stops before it but includes the start cell at node
        // 1. Storing from 199 downwards leaves the path start-first in frameIndices[200 - changeX
        // .. 199].
        while (curIdx > 0) {
            frameIndices[199 - changeX++] = curIdx;
            curIdx = nodeParent[curIdx];
        }
        if (changeX > 0) {
            short pathFirst = frameIndices[200 - changeX];
            short pathLast = frameIndices[200 - (changeX - 1)];
            prevCellX = fontBytes[pathFirst];
            prevCellY = levelBytes[pathFirst];
            prevDeltaX = fontBytes[pathFirst] - fontBytes[pathLast];
            prevDeltaY = levelBytes[pathFirst] - levelBytes[pathLast];
        }
        changeX--;
        short bestIdx = frameIndices[200 - changeX];
        // Queue a move at every point where the path changes direction.
        while (changeX > 0) {
            short best = frameIndices[200 - changeX--];
            changeY = 1;
            bestIdx = best;
            // Example: path (5,5) start, (6,5), (7,5), (7,6). The delta stays (-1,0) until (7,6),
            // so a move to the turn point (7,5) is queued; the final block then queues (7,6).
            if (prevCellX - fontBytes[best] != prevDeltaX || prevCellY - levelBytes[best] != prevDeltaY) {
                prevDeltaX = prevCellX - fontBytes[best];
                prevDeltaY = prevCellY - levelBytes[best];
                if (prevCellX != srcCellX || prevCellY != srcCellY) {
                    GameCanvas.queueEventAt(2, unit, prevCellX, prevCellY, 0, unit.attributes[12]);
                    // changeY becomes 0 when the queued turn point is already the destination, so
                    // the final move is not queued twice.
                    changeY = prevCellX == tileX && prevCellY == tileY ? 0 : 1;
                }
            }
            prevCellX = fontBytes[best];
            prevCellY = levelBytes[best];
        }
        if (changeY != 0 && (fontBytes[bestIdx] != srcCellX || levelBytes[bestIdx] != srcCellY)) {
            GameCanvas.queueEventAt(2, unit, fontBytes[bestIdx], levelBytes[bestIdx], 0, unit.attributes[12]);
        }
        // Resets the open list so the next findPath starts a fresh search.
        openCount = 0;
    }

    /**
     * Records the node and marks its cell with bit 8 when the cell is on the map; off-map
     * coordinates are stored but mark nothing.
     */
    private static void setNode(int idx, int cellX, int cellY, int parent, int cost) {
        fontBytes[idx] = (byte)cellX;
        levelBytes[idx] = (byte)cellY;
        nodeParent[idx] = (short)parent;
        nodeCost[idx] = (short)cost;
        if (0 <= cellX && cellX < mapWidth && 0 <= cellY && cellY < mapHeight) {
            int offset = cellX + cellY * mapWidth;
            tileFlags[offset] = (byte)(tileFlags[offset] | 8);
        } else {
            return;
        }
    }

    /**
     * Rejects cells already reached, cells with bit 4, tile type 8, tiles with a negative cost,
     * and cells holding a kind-14 object other than the selection that lacks flag 4100. The
     * coordinates must already be on the map.
     */
    private static boolean tryAddNode(int cellX, int cellY, int parent, int cost) {
        int i = cellX + cellY * mapWidth;
        pathTarget = -1;
        if ((tileFlags[i] & 8) != 0) {
            return false;
        }
        int tile = (tileFlags[i] & 0xFF) >> 4;
        if ((tileFlags[i] & 4) != 0 || tile == 8 || frameMap[tile] < 0) {
            return false;
        }
        // Walks the object list of the cell until the -1 terminator.
        int m = cellHeads[i];
        while (m != -1) {
            if (cacheScreens[m].kind == 14 && cacheScreens[m] != selectedUnit && !cacheScreens[m].hasFlag(4100)) {
                return false;
            }
            m = nextLinks[m];
        }
        pathTarget = openCount;
        GameCanvas.setNode(openCount, cellX, cellY, parent, cost);
        ++openCount;
        return true;
    }

    /**
     * Goes through setNode, so the cell of the copied node is marked again.
     */
    private static void copyNode(int dstIdx, int srcIdx) {
        GameCanvas.setNode(dstIdx, fontBytes[srcIdx], levelBytes[srcIdx], nodeParent[srcIdx], nodeCost[srcIdx]);
    }

    /**
     * Moves a node to the top of the closed area, adding the cost of its own tile, and fills the
     * hole with the last open node, so the open order is not kept. Example: capacity 200 and
     * closedCount 0 store it at 199. Neighbours then use this closed index as their parent.
     */
    private static int extractBestNode(int bestIdx) {
        int nodeIdx = nodeCapacity - closedCount++ - 1;
        nodeCost[bestIdx] = (short)(nodeCost[bestIdx] + frameMap[(tileFlags[fontBytes[bestIdx] + levelBytes[bestIdx] * mapWidth] & 0xFF) >> 4]);
        GameCanvas.copyNode(nodeIdx, bestIdx);
        GameCanvas.copyNode(bestIdx, --openCount);
        return nodeIdx;
    }

    // Grid path search; returns 1 when the goal is reached, 0 when no nodes are left, 2 when the step limit ran out.
    private static int findPath(int srcCellX, int srcCellY, int dstCellX, int dstCellY, int maxCost, int opLimit) {
        if (openCount == 0) {
            // Clears bit 8 on the first nodeCapacity cells and reallocates the node arrays for a
            // fresh search.
            for (int k = 0; k < nodeCapacity; ++k) {
                int n = k;
                tileFlags[n] = (byte)(tileFlags[n] & 0xFFFFFFF7);
            }
            fontBytes = new byte[nodeCapacity];
            levelBytes = new byte[nodeCapacity];
            nodeParent = new short[nodeCapacity];
            nodeCost = new short[nodeCapacity];
            frameIndices = new short[nodeCapacity];
            closedCount = 0;
        }
        int halfwayIdx = srcCellX + srcCellY * mapWidth;
        // The sentinel node sits one cell from the source, on the side away from the destination,
        // so the source's first moves count as going straight toward the destination in the
        // tie-break below.
        int dirX = srcCellX - dstCellX;
        int dirY = srcCellY - dstCellY;
        if (dirX > 1) {
            dirX = 1;
        }
        if (dirX < -1) {
            dirX = -1;
        }
        if (dirY > 1) {
            dirY = 1;
        }
        if (dirY < -1) {
            dirY = -1;
        }
        if (openCount == 0) {
            GameCanvas.setNode(openCount++, srcCellX + dirX, srcCellY + dirY, -1, 0);
            int tmpIdx = halfwayIdx;
            if (GameCanvas.isBlocked(halfwayIdx)) {
                GameCanvas.clearBlockedFlag(tmpIdx);
                tileFlags[tmpIdx] = (byte)(tileFlags[tmpIdx] | 4);
            }
            GameCanvas.tryAddNode(srcCellX, srcCellY, 0, 0);
        }
        // Each pass expands one node; opLimit counts passes, and the search stops when only the
        // sentinel remains open.
        while (openCount > 1 && opLimit-- > 0) {
            int bestIdx = 1;
            int i = 2;
            while (i < openCount) {
                // Among nodes of equal cost, a node that continues its parent's direction wins,
                // which favours straight runs; otherwise the lowest cost wins. Index 0 is never
                // picked.
                if (nodeCost[i] == nodeCost[bestIdx]) {
                    int p = nodeParent[i];
                    if (fontBytes[i] - fontBytes[p] == fontBytes[p] - fontBytes[nodeParent[p]] && levelBytes[i] - levelBytes[p] == levelBytes[p] - levelBytes[nodeParent[p]]) {
                        bestIdx = i++;
                        continue;
                    }
                }
                if (nodeCost[i] < nodeCost[bestIdx]) {
                    bestIdx = i;
                }
                ++i;
            }
            bestIdx = GameCanvas.extractBestNode(bestIdx);
            int accCost = nodeCost[bestIdx];
            // The goal is met when the cell matches, the cost is within 10000, and
            // pathValidator.reachable accepts the cell centre, given in 8.8 fixed-point pixels.
            if (fontBytes[bestIdx] == dstCellX && levelBytes[bestIdx] == dstCellY && accCost <= 10000 && pathValidator.reachable((fontBytes[bestIdx] << 4) + 8 << 8, (levelBytes[bestIdx] << 3) + 4 << 8, pathGoal)) {
                return 1;
            }
            for (int y = -1; y <= 1; ++y) {
                for (int x = -1; x <= 1; ++x) {
                    int nx = fontBytes[bestIdx] + x;
                    int ny = levelBytes[bestIdx] + y;
                    // Skips the centre cell and cells off the map, and stops expanding once the
                    // cost exceeds 10000.
                    if (!(accCost <= 10000 && nx >= 0 && ny >= 0) || x == 0 && y == 0 || nx >= mapWidth || ny >= mapHeight) continue;
                    // Succeeds as soon as an added neighbour is the destination or passes
                    // reachable, and pathTarget then points at that neighbour.
                    if (GameCanvas.tryAddNode(nx, ny, bestIdx, accCost) && (nx == dstCellX && ny == dstCellY || pathValidator.reachable((nx << 4) + 8 << 8, (ny << 3) + 4 << 8, pathGoal))) {
                        return 1;
                    }
                    // When the destination itself was rejected, for example because it is
                    // occupied, the path may end at the current node instead.
                    if (nx != dstCellX || ny != dstCellY || !pathValidator.reachable((fontBytes[bestIdx] << 4) + 8 << 8, (levelBytes[bestIdx] << 3) + 4 << 8, pathGoal)) continue;
                    pathTarget = bestIdx;
                    return 1;
                }
            }
        }
        // 0 means only the sentinel was left; 2 means nodes remain after the limit ran out, so a
        // later call can continue without resetting openCount.
        if (openCount <= 1) {
            return 0;
        }
        return 2;
    }

    /**
     * Whole units of the absolute distance divided by pauseTimer. Example: 3072 gives 12, and with
     * pauseTimer 6 the result is 2.
     */
    private static int scaleDistance(int n) {
        return ((n >= 0 ? n : -n) >> 8) / pauseTimer;
    }

    /**
     * Cursor cells follow the 16x8 cell size.
     */
    private static void setCameraPos(int x, int y) {
        backdrop.posX = x;
        backdrop.posY = y;
        GameCanvas.cursorTileX = (backdrop.posX >> 8) / 16;
        GameCanvas.cursorTileY = (backdrop.posY >> 8) / 8;
    }

    private static boolean isInView(int targetDepth) {
        return GameCanvas.isOnScreen(scrollX, scrollY, 19200);
    }

    /**
     * Tests whether a point lies in a 32768-wide square starting at minus the camera position,
     * inset by margin on every side.
     */
    static final boolean isOnScreen(int x, int y, int margin) {
        if (x >= -camera.posX + margin && x <= -camera.posX + 32768 - margin && y >= -camera.posY + margin && y <= -camera.posY + 32768 - margin) {
            return true;
        }
        return false;
    }

    private static void setViewTarget(int x, int y, boolean snap, boolean battle) {
        // While a battle view is active in phase 110, only battle requests can move the view; any
        // request is ignored while lastInputKey is non-negative.
        if (phase == 110 && inBattle && !battle) {
            return;
        }
        if (lastInputKey >= 0) {
            return;
        }
        inBattle = battle;
        // The raw request is remembered before clamping, so repeating it does nothing even when it
        // was clamped.
        if (GameCanvas.lastViewX == x && GameCanvas.lastViewY == y) {
            return;
        }
        lastViewX = x;
        lastViewY = y;
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        // Past the world edge the target moves back from that edge. Example: worldWidth 100 gives
        // a limit of 25600, and X 30000 becomes 92 << 8 = 23552.
        if (x > worldWidth << 8) {
            x = worldWidth - 8 << 8;
        }
        if (y > worldHeight << 8) {
            y = worldHeight - 4 << 8;
        }
        if (scrollX == x && scrollY == y) {
            return;
        }
        // With snap the camera jumps at once; either way the scroll target is recorded, and
        // pauseTimer 6 is the divisor scaleDistance uses.
        if (snap) {
            GameCanvas.setCameraPos(x, y);
        }
        scrollX = x;
        scrollY = y;
        fireHeld = true;
        cameraCentered = false;
        pauseTimer = 6;
    }

    /**
     * Always forwards without snapping and outside battle.
     */
    static final void setViewTargetSnap(int x, int y, boolean snapFlag) {
        GameCanvas.setViewTarget(x, y, false, false);
    }

    /**
     * Snaps the view to the unit; null is ignored.
     */
    static final void centerOnUnit(Sprite focus) {
        if (focus == null) {
            return;
        }
        GameCanvas.setViewTarget(focus.posX, focus.posY, true, false);
    }

    /**
     * True only in game state 4 and phase 0 while autoMode is off.
     */
    private static boolean isAutoModeActive() {
        if (gameState != 4) {
            return false;
        }
        if (phase != 1 && phase != 111 && phase != 11 && !autoMode) {
            if (phase == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void scrollToUnit(Sprite u) {
        // Looks ahead by attribute 13 of u, capped at 0 in compact mode, 55 otherwise, or
        // pendingAction2 in control mode 1; the look-ahead point is taken from selectedUnit.
        int depth = u.attributes[13];
        int limitY = compact ? 0 : 55;
        limitY = controlMode == 1 ? pendingAction2 : limitY;
        if (controlMode != 1) {
            GameCanvas.updateHeading();
        }
        if (depth > limitY) {
            depth = limitY;
        }
        GameCanvas.setViewTarget(selectedUnit.pointX(depth), selectedUnit.pointY(depth), false, false);
        // Outside mode 1 the heading is set again after the view target, from child 0 or else the
        // unit itself.
        if (controlMode != 1) {
            Sprite lead = selectedUnit.getChild(0);
            if (lead == null) {
                lead = selectedUnit;
            }
            currentLevel = lead.getHeading();
            headingFixed = currentLevel << 8;
        }
    }

    /**
     * Counts only in a network game outside phase 110.
     */
    private static void advanceTimer() {
        if (!(isNetworkGame && phase != 110)) {
            return;
        }
        // bestTime gains every frame until elapsedFrames passes 45000; elapsedFrames advances only
        // while dirty. On the crossing frame the overshoot is taken back: from 44990 with a delta
        // of 30, bestTime gains 30 and then loses 20.
        if (elapsedFrames < 45000L) {
            bestTime += (long)frameDelta;
            if (dirty && (elapsedFrames += (long)frameDelta) > 45000L) {
                bestTime -= elapsedFrames - 45000L;
            }
        } else if (dirty) {
            elapsedFrames += (long)frameDelta;
        }
    }

    /**
     * Stable insertion sort by ascending getSortKey. It also moves an inactive kind-14 unit ahead
     * of active kind-14 units, unless it is mounted and has flag 4160.
     */
    private static void sortUnitsByCost(Sprite[] units2, int count) {
        for (int j = 1; j < count; ++j) {
            Sprite iTerm = units2[j];
            int i2 = j - 1;
            while (i2 >= 0 && (GameCanvas.getSortKey(units2[i2]) > GameCanvas.getSortKey(iTerm) || units2[i2].kind == 14 && iTerm.kind == 14 && units2[i2].isActive() && !iTerm.isActive() && (!iTerm.isMounted() || !iTerm.hasFlag(4160)))) {
                units2[i2 + 1] = units2[i2];
                --i2;
            }
            units2[i2 + 1] = iTerm;
        }
    }

    // Angle of the vector (x, y), looked up in a lazily built table.
    private static int computeAngle(int x, int y) {
        // The table has sinResolution + 1 entries and is built on the first call. Because
        // sinResolution is positive, only the first branch applies: entry 0 is 0 and each entry i
        // comes from findIndexForRatio(0, angle90, i).
        if (sinTable == null) {
            sinTable = new byte[sinResolution + 1];
            for (int i = 0; i < sinResolution + 1; ++i) {
                sinTable[i] = sinResolution > 0 ? (byte)(i > 0 ? GameCanvas.findIndexForRatio(0, angle90, i * sinResolution / sinResolution) : (i == 0 ? 0 : GameCanvas.findIndexForRatio(angle270, angle360, i * sinResolution / sinResolution))) : (byte)(sinResolution == 0 ? (i > 0 ? angle90 : (i == 0 ? 0 : angle270)) : (i > 0 ? GameCanvas.findIndexForRatio(angle90, angle180, i * sinResolution / sinResolution) : (i == 0 ? angle180 : GameCanvas.findIndexForRatio(angle180, angle270, i * sinResolution / sinResolution))));
            }
        }
        // On an axis the angle comes from the constants; the zero vector gives 0.
        if (x == 0) {
            if (y > 0) {
                return angle90;
            }
            if (y == 0) {
                return 0;
            }
            return angle270;
        }
        // Each of the eight octants divides the smaller component magnitude by the larger one,
        // which is never zero here, and scales by sinResolution to index 0..256, then offsets from
        // the nearest axis. Example: (10, 5) reads sinTable[128], and (-10, 5) gives angle180
        // minus that value.
        if (x > 0) {
            if (y >= 0) {
                if (x >= y) {
                    return GameCanvas.sinTable[y * sinResolution / x];
                }
                return angle90 - sinTable[x * sinResolution / y];
            }
            if (x >= -y) {
                return angle360 - sinTable[-y * sinResolution / x];
            }
            return angle270 + sinTable[x * sinResolution / -y];
        }
        if (y >= 0) {
            if (-x >= y) {
                return angle180 - sinTable[y * sinResolution / -x];
            }
            return angle90 + sinTable[-x * sinResolution / y];
        }
        if (-x >= -y) {
            return angle180 + sinTable[-y * sinResolution / -x];
        }
        return angle270 - sinTable[-x * sinResolution / -y];
    }
}
