/*
 * Runs a turn-based tile map from shared static state: a grid path search, unit movement along the
 * found path, camera scroll targets, action start-up and a frame-time counter. findPath keeps its
 * nodes in parallel arrays, with open nodes packed from index 1 upward and closed nodes stacked
 * from tileCount-1 downward, and index 0 reserved as a sentinel parent. moveTowards runs the
 * search, walks parent links back from pathGoalNode, and queues one move per change of direction.
 * setScrollTarget is the single gate for camera targets; centerCameraOn, scrollTo and updateCamera
 * all go through it. startAction picks an animation route and spawns effects and queued steps for
 * the chosen action.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: shared game state, tile path search, camera scrolling,
 * action start-up and the per-frame timer.
 */
public final class GameEngine extends Canvas implements Runnable {
    private static final int STATE_INTRO = 0;

    private static final int STATE_BATTLE = 1;

    private static final int STATE_PAUSE = 4;

    private static final int STATE_MAP_MENU = 6;

    private static final int STATE_GAME_OVER = 11;

    private static final int STATE_CAMERA_TOUR = 110;

    private static final int STATE_CAMERA_TOUR_SKIP = 111;

    private static final int MODE_FREE_CURSOR = 0;

    private static final int MODE_MOVE_SELECT = 1;

    private static final int ACTION_ANIM = 1;

    private static final int ACTION_USE_ITEM = 3;

    private static final int ACTION_HEAL = 4;

    private static final int ACTION_ATTACK = 5;

    private static final int ACTION_MOVE_FORWARD = 7;

    private static final int EFFECT_PROJECTILE = 19;

    private static int scanRows[];

    private static byte tileFlags2[];

    private static int colorPalette[];

    private static int tileMap[][];

    private static int dirtyFlags;

    private static Screen activeSprite;

    static int currentStage;

    private static String statusText;

    static String appName;

    private static boolean inBattle;

    private static int frameDelta;

    private static long frameTime;

    private static Image backBuffer;

    private static boolean soundOn;

    private static Graphics screenGraphics;

    public static int heading;

    public static int cameraPixelX;

    private static int mode;

    private static Unit player;

    private static int cursorX;

    private static int cursorY;

    static int gameState2;

    static boolean autoPlay;

    static int difficulty2;

    private static boolean blockedTiles[];

    private static int colorTableAlt[];

    private static short lastKey;

    private static byte animFrames[];

    static int blockedTiles2[][];

    static int mapLayers[][][];

    private static byte flagBytes[];

    private static byte dirX[];

    private static byte altFrames[];

    private static int currentRoute[];

    static int animSequences[][];

    /**
     * Path buffer filled backwards from slot 199 by moveTowards, which also reads slots 200 and
     * 201, so it needs at least 202 slots; it is reallocated at tileCount, but never below 202
     * slots, whenever a search starts fresh.
     */
    private static short delays[];

    /**
     * Parallel node store for findPath; setNode narrows into byte and short slots, so tile
     * coordinates must fit a byte and costs a short.
     */
    private static byte nodeX[];

    private static byte nodeY[];

    private static short nodeParent[];

    private static short nodeCost[];

    /**
     * Step cost per terrain id, indexed by the high nibble of a tileFlags byte; a negative entry
     * makes that terrain impassable to addOpenNode.
     */
    private static byte activeFrames[];

    /**
     * Number of used open slots including sentinel slot 0, so the open set is empty when this is 1
     * or less; zero means the next findPath starts a new search.
     */
    private static int openCount;

    /**
     * Closed nodes occupy indices tileCount-closedCount up to tileCount-1, so the newest closed
     * node is at tileCount-closedCount.
     */
    private static int closedCount;

    public static Unit units[];

    public static int unitCount;

    public static Unit cursorUnit;

    private static Unit pendingUnit;

    private static Unit leftCursor;

    private static Unit attackUnit;

    private static Unit projectileC;

    /**
     * Node index left by the last addOpenNode or goal hit; -1 when the last probed tile had no
     * node.
     */
    private static int pathGoalNode;

    private static int moveResult;

    /**
     * Current scroll target in 8-bit fixed-point pixels, after clamping.
     */
    private static int camX;

    private static int camY;

    /**
     * Last requested target before clamping, used to drop repeated identical requests.
     */
    private static int lastTargetX;

    private static int lastTargetY;

    private static boolean animating;

    static boolean autoMove2;

    /**
     * Divisor for scaleByZoom; setScrollTarget sets it to 6 whenever a new target is accepted.
     */
    private static int cooldown;

    private static boolean canSave;

    static int lastTarget;

    static int gameState3;

    private static int stepIndex;

    private static boolean delayed;

    private static Unit hero;

    private static Unit blankEntity;

    private static int actionType;

    private static int actionFrame;

    private static long actionStart;

    private static int extraTimer;

    static boolean debugFlag;

    private static int flashCount;

    private static int flashColor;

    /**
     * Capacity of the ring buffer held in cycleTimers, effectX, effectY and effectTime, which
     * share cycleHead as the next write slot.
     */
    private static final int cycleSize = 7;

    static int cycleHead;

    static int cycleTimers[];

    static int effectX[];

    static int effectY[];

    static int effectTime[];

    private static int endPhase;

    public static int buttonIcons[];

    public static int activeTeam;

    public static boolean battleReady;

    private static boolean goalReached;

    public static int battleTurn;

    private static long elapsedMs2;

    private static long bonusMs;

    private static boolean allowCheats;

    private static boolean airAllowed;

    public static boolean cameraLocked;

    private static int actionPoints;

    private static Unit activeUnit;

    public static Unit dragUnit;

    private static boolean fastForward;

    private static int magnetX;

    /**
     * Per-tile byte indexed x + y * mapWidth; the high nibble is the terrain id and bit value 4
     * blocks path search.
     */
    static byte tileFlags[];

    static int mapWidth;

    static int mapHeight;

    static int mapColumns;

    static int mapHeight2;

    private static int tileCount;

    static int gameState;

    /**
     * Needs turn budget left: stats[7] minus battleTurn must be positive. With isShortestPath the
     * search resumes across calls in slices of 15 iterations and returns while still unfinished
     * (2); otherwise openCount is cleared first so a new unbounded search runs. target_cost is how
     * many tiles short of the goal the unit stops.
     */
    public static final void moveTowards(Unit p_unit, int targetX, int targetY, boolean stopIfBlocked, int target_cost, boolean isShortestPath) {
        // Positions are 8-bit fixed-point pixels; tiles are 32 by 16 pixels, so posX 28672 gives
        // 112 pixels and tile column 3.
        int selfPathX = (p_unit.posX >> 8) / 32;
        int selfPathY = (p_unit.posY >> 8) / 16;
        int s = 0;
        int pathLen = p_unit.stats[7];
        if (pathLen - battleTurn <= 0) {
            moveResult = 0;
            return;
        }
        if (isShortestPath) {
            if ((moveResult = findPath(selfPathX, selfPathY, targetX, targetY, 10000, 15)) == 2) return;
        } else {
            openCount = 0;
            moveResult = findPath(selfPathX, selfPathY, targetX, targetY, 10000, Integer.MAX_VALUE);
        }
        // Closes the last open node so it gets a closed slot and its own terrain cost.
        if (openCount > 1) popBestNode(openCount - 1);
        int nodeIdx = 0;
        byte lastX = -1;
        byte lastY = -1;
        int dirX = 0;
        int dirY = 0;
        int pathLength = 0;
        boolean p_extraCheck = false;
        short node;
        // walk back from the goal until the node is within the unit's reach
        for (node = (short) pathGoalNode; node > 0 && nodeCost[node] > p_unit.getDisplayX(); node = nodeParent[node]) {
            // When the reachable node is not the most recently closed one, the unit stops short:
            // it walks the whole truncated path and reports moveResult 0.
            if (node != tileCount - closedCount) {
                target_cost = 0;
                moveResult = 0;
            }
        }
        // pathGoalNode of -1 means the goal was never given a node; nothing is queued.
        if (node < 0) {
            openCount = 0;
            return;
        }
        // Only the player's cursor unit, outside the camera tour and with stats[4] not 3, spends
        // the cost of the reached node from the shared turn budget.
        if (gameState3 != STATE_CAMERA_TOUR && cursorUnit == p_unit && p_unit.stats[4] != 3)
            battleTurn += nodeCost[node];
        // Stores nodes from goal toward start, so delays[200 - pathLength] ends up as the
        // start-most node and delays[199] as the goal end; sentinel 0 is excluded by node > 0.
        for (; node > 0; node = nodeParent[node]) {
            delays[199 - pathLength++] = node;
        }
        if (pathLength > 0) {
            short first = delays[200 - pathLength];
            short second = delays[200 - (pathLength - 1)];
            lastX = nodeX[first];
            lastY = nodeY[first];
            dirX = nodeX[first] - nodeX[second];
            dirY = nodeY[first] - nodeY[second];
        }
        // Worked case: start (5,5), then (6,5), (7,5), (7,6), target_cost 0. The first direction
        // is (-1,0), stays the same through (7,5), and changes at (7,6), so (7,5) is queued;
        // afterwards the final tile (7,6) is queued below.
        pathLength--;
        short current = delays[200 - pathLength];
        // queue a move at every change of direction along the path
        while (pathLength > target_cost) {
            short next = delays[200 - pathLength--];
            p_extraCheck = true;
            current = next;
            if (lastX - nodeX[next] != dirX || lastY - nodeY[next] != dirY) {
                dirX = lastX - nodeX[next];
                dirY = lastY - nodeY[next];
                if (lastX != selfPathX || lastY != selfPathY) {
                    queueMove(2, p_unit, lastX, lastY, 0, p_unit.stats[12]);
                    p_extraCheck = (lastX != targetX || lastY != targetY);
                }
            }
            lastX = nodeX[next];
            lastY = nodeY[next];
        }
        // Queues the last tile walked unless the last corner queued was already the target or the
        // unit never left its tile.
        if (p_extraCheck && (nodeX[current] != selfPathX || nodeY[current] != selfPathY)) {
            queueMove(2, p_unit, nodeX[current], nodeY[current], 0, p_unit.stats[12]);
        }
        openCount = 0;
    }

    /**
     * Overwrites every field of a slot; used both to create nodes and to move them between the
     * open and closed regions.
     */
    private static void setNode(int p_idx, int nodeX2, int nodeY2, int p_parent, int p_steps) {
        nodeX[p_idx] = (byte) nodeX2;
        nodeY[p_idx] = (byte) nodeY2;
        nodeParent[p_idx] = (short) p_parent;
        nodeCost[p_idx] = (short) p_steps;
    }

    /**
     * Looks for an existing node at the tile across all slots, open and closed. The tile is
     * rejected when it has bit 4, terrain id 8, or negative terrain cost; otherwise a new node is
     * appended or an existing one is rewritten only if p_cost is lower. Returns true only when a
     * node was written.
     */
    private static boolean addOpenNode(int p_x, int p_y, int p_parent, int p_cost) {
        boolean flag = false;
        int p_idx = -1;
        int xy;
        for (xy = 1; xy < tileCount; xy++) {
            if (xy >= openCount && xy < tileCount - closedCount) continue;
            if (nodeX[xy] == p_x && nodeY[xy] == p_y) {
                p_idx = xy;
                break;
            }
        }

        xy = p_x + p_y * mapWidth;
        int terrainId = (tileFlags[xy] & 0xff) >> 4;
        pathGoalNode = p_idx;
        // Example: a flag byte 0xA3 gives terrain id 10 and has bit 4 clear.
        if ((tileFlags[xy] & 4) != 0 || terrainId == 8 || activeFrames[terrainId] < 0) {
            flag = false;
        } else if (p_idx < 0 || nodeCost[p_idx] > p_cost) {
            if (p_idx < 0) p_idx = openCount++;
            pathGoalNode = p_idx;
            setNode(p_idx, p_x, p_y, p_parent, p_cost);
            flag = true;
        }

        return flag;
    }

    private static void copyNode(int idx0, int idx1) {
        setNode(idx0, nodeX[idx1], nodeY[idx1], nodeParent[idx1], nodeCost[idx1]);
    }

    /**
     * Adds the terrain cost of the node's own tile to its cost, copies it to the next closed slot,
     * and fills the hole with the last open node, so open slots stay packed. Returns the new
     * closed index.
     */
    private static int popBestNode(int p_idx) {
        int half = tileCount - closedCount++ - 1;
        nodeCost[p_idx] += activeFrames[(tileFlags[nodeX[p_idx] + nodeY[p_idx] * mapWidth] & 0xff) >> 4];

        copyNode(half, p_idx);
        copyNode(p_idx, --openCount);
        return half;
    }

    /**
     * Searches a tile path towards the goal. Returns 1 when the goal is reached,
     * 2 when the iteration budget ran out and 0 when no open node is left.
     */
    private static int findPath(int startX, int startY, int goalX, int goalY, int maxFoundPathLength, int maxIter) {
        // A zero openCount means a fresh search: arrays are reallocated and the closed region is
        // emptied; otherwise the previous search continues.
        if (openCount == 0) {
            nodeX = new byte[tileCount];
            nodeY = new byte[tileCount];
            nodeParent = new short[tileCount];
            nodeCost = new short[tileCount];
            delays = new short[Math.max(tileCount, 202)];
            closedCount = 0;
        }

        int startTile = mapWidth * startY + startX;
        // The step toward the goal is clamped to -1..1 per axis to place sentinel node 0 one tile
        // behind the start, so the start's first step has a direction for the straightness
        // tie-break.
        int stepX = startX - goalX;
        int stepY = startY - goalY;
        if (stepX > 1) {
            stepX = 1;
        }
        if (stepX < -1) {
            stepX = -1;
        }
        if (stepY > 1) {
            stepY = 1;
        }
        if (stepY < -1) {
            stepY = -1;
        }
        int cost = 0;

        if (openCount == 0) {
            setNode(openCount++, startX + stepX, startY + stepY, -1, 0);
            // The walker's own tile is unflagged only while it is added as the first node.
            boolean startFlagged = isTileFlagged(startTile);
            if (startFlagged) {
                clearTileFlag(startTile);
            }
            // The start always takes slot 1 with parent 0 and cost 0 when it is accepted.
            addOpenNode(startX, startY, 0, 0);
            if (startFlagged) {
                tileFlags[startTile] = (byte) ((tileFlags[startTile]) | 4);
            }
        }

        while (openCount > 1 && maxIter-- > 0) {
            // Linear scan for the cheapest open node from slot 1; on a tie, a node whose step
            // repeats its parent's step replaces the current best.
            int best = 1;
            for (int i = 2; i < openCount; i++) {
                if (nodeCost[i] == nodeCost[best]) {
                    int s4 = nodeParent[i];
                    // on equal cost prefer a node that keeps going straight
                    if ((nodeX[i] - nodeX[s4]) == (nodeX[s4] - nodeX[nodeParent[s4]]) && nodeY[i] - nodeY[s4] == nodeY[s4] - nodeY[nodeParent[s4]]) {
                        best = i;
                        continue;
                    }
                }
                if (nodeCost[i] < nodeCost[best]) {
                    best = i;
                }
            }

            int ex = popBestNode(best);
            cost = nodeCost[ex];

            if (nodeX[ex] == goalX && nodeY[ex] == goalY && cost <= 10000) {
                return 1;
            }

            for (int i = -1; i <= 1; i++) {
                for (int i2 = -1; i2 <= 1; i2++) {
                    int s5 = nodeX[ex] + i2;
                    int s6 = nodeY[ex] + i;
                    // Skips the node itself, off-map neighbours, and all expansion once the cost
                    // passes 10000.
                    if (cost > 10000 || s5 < 0 || s6 < 0 || (i2 == 0 && i == 0) || s5 >= mapWidth || s6 >= mapHeight) {
                        continue;
                    }

                    if (addOpenNode(s5, s6, ex, cost)) {
                        if (s5 == goalX && s6 == goalY) {
                            return 1;
                        }

                        // Under these flags the search also stops as soon as the active unit can
                        // reach dragUnit from the new tile's center.
                        if (airAllowed && !debugFlag && magnetX < 0 && !fastForward && activeUnit.stats[4] != 3
                                && activeUnit.canReachFrom((s5 << 5) + 16 << 8, (s6 << 4) + 8 << 8, dragUnit)) {
                            return 1;
                        }
                    }

                    // The goal counts as found even when its tile was rejected; pathGoalNode then
                    // points at the neighbour next to it.
                    if (s5 == goalX && s6 == goalY) {
                        pathGoalNode = ex;
                        return 1;
                    }
                }
            }
        }

        if (openCount <= 1) {
            return 0;
        }
        return 2;
    }

    /**
     * Absolute value in whole pixels divided by cooldown: -3840 gives 15 pixels and, with cooldown
     * 6, 2.
     */
    private static int scaleByZoom(int p_coord) {
        return (((p_coord >= 0) ? p_coord : -p_coord) >> 8) / cooldown;
    }

    /**
     * Moves hero to a fixed-point pixel position and derives the cursor tile from it, e.g. posY
     * 10240 gives 40 pixels and row 2.
     */
    static void setCameraPosition(int p_pixelX, int p_pixelY) {
        hero.posX = p_pixelX;
        hero.posY = p_pixelY;

        cursorX = (hero.posX >> 8) / 32;
        cursorY = (hero.posY >> 8) / 16;
    }

    private static boolean isFocusVisible(int p_margin) {
        return isInViewport(camX, camY, 19200);
    }

    /**
     * blankEntity holds the negated scroll offset; the window spans 61440 by 75520 fixed-point
     * units (240 by 295 pixels), shrunk on every side by p_margin.
     */
    static final boolean isInViewport(int p_pixelX, int p_pixelY, int p_margin) {
        if (p_pixelX >= -(blankEntity.posX) + p_margin && p_pixelX <= -(blankEntity.posX) + 61440 - p_margin && p_pixelY >= -(blankEntity.posY) + p_margin && p_pixelY <= -(blankEntity.posY) + 75520 - p_margin) {
            return true;
        }
        return false;
    }

    private static void setScrollTarget(int p_targX, int p_targY, boolean p_force, boolean isScrollInstant) {
        // Requests are ignored while lastTarget is set, and during the camera tour after an
        // instant request until another instant one arrives.
        if ((gameState3 == STATE_CAMERA_TOUR && canSave && !isScrollInstant) || lastTarget >= 0) {
            return;
        }
        canSave = isScrollInstant;
        if (lastTargetX == p_targX && lastTargetY == p_targY) {
            return;
        }

        lastTargetX = p_targX;
        lastTargetY = p_targY;

        if (p_targX < 0) p_targX = 0;
        if (p_targY < 0) p_targY = 0;

        // A target past the map edge is pulled back to 16 columns (or 8 rows) inside it.
        if (p_targX > mapColumns << 8) p_targX = mapColumns - 16 << 8;
        if (p_targY > mapHeight2 << 8) p_targY = mapHeight2 - 8 << 8;

        if (camX == p_targX && camY == p_targY) {
            return;
        }

        // Forced requests also jump hero to the target at once; either way camX and camY become
        // the new scroll goal.
        if (p_force) {
            setCameraPosition(p_targX, p_targY);
        }

        camX = p_targX;
        camY = p_targY;
        animating = true;
        autoMove2 = false;
        cooldown = 6;
    }

    static final void scrollTo(int p_x, int p_y, boolean p_noS) {
        setScrollTarget(p_x, p_y, false, false);
    }

    static final void centerCameraOn(Unit p_unit) {
        if (p_unit == null) return;

        setScrollTarget(p_unit.posX, p_unit.posY, true, false);
    }

    /**
     * Leaving battle calls resetLevelState while gameState3 still holds the battle state; entering
     * the intro marks every dirty bit by setting -1.
     */
    private static void setGameState2(int p_state) {
        if (gameState3 == STATE_BATTLE && p_state != STATE_BATTLE) {
            resetLevelState();
        }

        if (p_state == STATE_INTRO) dirtyFlags = -1;

        gameState3 = p_state;
    }

    /**
     * Alternates 16 and 17 with the parity of stepIndex.
     */
    private static int getBlinkOffset() {
        return 16 + stepIndex % 2;
    }

    /**
     * Returns true only when gameState is pause, gameState3 is intro and the camera is not locked;
     * the other checks refine cases that end in false.
     */
    private static boolean isMenuAllowed() {
        if (gameState != STATE_PAUSE) {
            return false;
        }

        if (gameState3 == STATE_BATTLE || gameState3 == STATE_CAMERA_TOUR_SKIP || gameState3 == STATE_GAME_OVER || cameraLocked) {
            return false;
        }

        if (gameState3 == STATE_INTRO) {
            return true;
        }

        return false;
    }

    private static boolean tryOpenMenu() {
        if (!isMenuAllowed()) {
            return false;
        }

        pushScene(MODE_FREE_CURSOR);
        setGameState(STATE_MAP_MENU);
        return true;
    }

    /**
     * Returns the first unit with stats[4] of 2 whose stats[3] equals p_target, or, for a negative
     * p_target, whose stats[3] is at least 10; -1 when none.
     */
    private static int findNpcIndex(int p_target) {
        for (int i = 0; i < unitCount; i++) {
            if (units[i].stats[4] != 2 || (p_target < 0 || p_target != units[i].stats[3]) && (p_target >= 0 || units[i].stats[3] < 10)) {
                continue;
            }
            return i;
        }

        return -1;
    }

    private static void startAction(int p_participant, int p_action, int p_x, int p_y) {
        int instant = hasPendingState() ? 1 : 0;
        actionType = p_action;

        // A participant of -1 marks the action as delayed; any other participant clears
        // actionPoints.
        if (!(delayed = (p_participant == -1))) {
            actionPoints = 0;
        }
        // Types above ACTION_ATTACK fold back onto the same routes, so type 8 uses route 3 and
        // then runs as ACTION_USE_ITEM.
        if (actionType > ACTION_ATTACK) {
            currentRoute = animSequences[actionType - ACTION_ATTACK];
            actionType -= ACTION_ATTACK;
        } else {
            currentRoute = animSequences[actionType];
        }

        actionFrame = currentRoute[0];
        actionStart = 0L;

        if (actionType != ACTION_ANIM && actionType != ACTION_HEAL && actionType != -1)
            triggerAction(ACTION_MOVE_FORWARD);

        if (actionType == ACTION_ANIM) {
            // Three flashes, doubled to six when gameState2 is non-zero; the target is snapped to
            // its tile center and the projectile starts 55040 units (215 pixels) above it.
            flashCount = 3;
            flashColor = activeTeam;

            if (gameState2 != 0) {
                flashCount <<= 1;
            }

            int targetX = (((p_x >> 8) / 32 << 5) + 16) << 8;
            int targetY = (((p_y >> 8) / 16 << 4) + 8) << 8;
            projectileC = addEffect(125, 0, targetX, targetY - 55040, EFFECT_PROJECTILE);
            queueWithFlags(9, null, targetX, targetY, instant);
        } else if (actionType == ACTION_HEAL) {
            int npcX = (p_x >> 8) / 32;
            int npcY = (p_y >> 8) / 16;

            cameraLocked = false;

            // step aside when the target tile is taken
            if (isTileFlagged(npcY * mapWidth + npcX)) {
                npcX++;

                if (isTileFlagged(npcY * mapWidth + npcX)) {
                    npcX -= 2;
                }
            }

            int targetX = (((npcX << 5) + 16) << 8);
            int targetY = (((npcY << 4) + 8) << 8);
            int npcIndex;
            if ((npcIndex = findNpcIndex(p_participant)) >= 0) {
                pendingUnit = units[npcIndex];
                pendingUnit.clearOrderFlag(ACTION_HEAL);
                pendingUnit.palette = 7;
                // Clears bit value 262144 of flags.
                pendingUnit.flags &= -262145;
                pendingUnit.posX = targetX;
                pendingUnit.posY = targetY - toScreenY(targetY);
                leftCursor = addEffect(127, 1, targetX, targetY, EFFECT_PROJECTILE);
                attackUnit = addEffect(127, 0, targetX, targetY - 55040, EFFECT_PROJECTILE);
                pendingUnit.needsRefresh = true;

                // A stats[3] of 10 or more is reduced by 10 and then turned into 0 when it equals
                // buttonIcons[0], otherwise 1.
                if (pendingUnit.stats[3] >= 10) {
                    pendingUnit.stats[3] = pendingUnit.stats[3] - 10;
                    pendingUnit.stats[3] = pendingUnit.stats[3] == buttonIcons[0] ? 0 : 1;
                    battleReady = false;
                    goalReached = false;
                    setMode(2);
                }
            }

            queueWithFlags(7, null, targetX, targetY, instant);
        } else {
            if (actionType == ACTION_USE_ITEM) {
                // Writes one ring entry with timer 6 at the hit position and current team;
                // cycleHead wraps after slot 6.
                cycleTimers[cycleHead] = 6;
                effectX[cycleHead] = p_x;
                effectY[cycleHead] = p_y;
                effectTime[cycleHead] = activeTeam;

                if (++cycleHead >= cycleSize) {
                    cycleHead = 0;
                }
            }

            queueWithFlags(5, null, p_x, p_y, instant);
        }
        // Runs for every action type, after any setMode(2) from the heal branch.
        setMode(5);

        if (actionType == ACTION_ANIM && p_participant >= 0) {
            endPhase = 6;
        }
    }

    /**
     * The look-ahead distance is stats[13] of the given unit, capped at 104 (0 in debug) or at 100
     * plus extraTimer during move selection, but the projection and heading use cursorUnit.
     */
    private static void updateCamera(Unit p_cameraUnit) {
        int s0 = p_cameraUnit.stats[13];
        int s1 = debugFlag ? 0 : 104;
        s1 = mode == MODE_MOVE_SELECT ? 100 + extraTimer : s1;

        if (mode != MODE_MOVE_SELECT) {
            updateHeading();
        }

        s0 = s0 > s1 ? s1 : s0;

        int p_speed = cursorUnit.projectX(s0);
        int p_speed_method_parama = s0;
        setScrollTarget(p_speed, cursorUnit.projectY(p_speed_method_parama), false, false);

        if (mode != MODE_MOVE_SELECT) {
            Unit unit;
            if ((unit = cursorUnit.getSubUnit(0)) == null) {
                unit = cursorUnit;
            }
            // The heading comes from sub-unit 0 when present; cameraPixelX keeps it in 8-bit fixed
            // point.
            cameraPixelX = (heading = unit.getFacingAngle()) << 8;
        }
    }

    // Adds the frame time towards the 45 second limit.
    private static void updateElapsedTimer() {
        if (!airAllowed || gameState3 == STATE_CAMERA_TOUR) return;

        // bonusMs grows every frame below the limit; with allowCheats elapsedMs2 grows too, and
        // overshoot is taken back from bonusMs: at 44980 with a 50 ms frame, elapsed becomes 45030
        // and bonusMs loses 30.
        if (elapsedMs2 < 45000L) {
            bonusMs += frameDelta;

            if (allowCheats && (elapsedMs2 += frameDelta) > 45000L) {
                bonusMs -= elapsedMs2 - 45000L;
            }
        } else if (allowCheats) {
            elapsedMs2 += frameDelta;
        }
    }

}
