/*
 * Game canvas whose static fields hold the whole play state, with a tile pathfinder, camera easing
 * and scene setup built on those fields. Positions are 8.8 fixed-point pixels and tiles are 32 by
 * 16 pixels, so a coordinate becomes a tile by shifting right 8 and dividing. searchPath runs
 * findPath, which grows an open list from the low end of the node arrays and parks closed nodes at
 * the high end, then walks parent links back and issues a move order at each turn. scrollTo
 * records a target that updateCameraAndScroll eases the camera toward each frame until the camera
 * stops moving.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏主画布
public final class GameCore extends Canvas
  implements Runnable
{

  public static final byte[] byteTable;
  public static final int[] intTable;
  public static int redrawFlags;
  public static Asset[] assets;
  public static Asset currentAsset;
  public static String statusText;
  public static int tickCount;
  public static long lastTickTime;
  public static int frameDelta;
  public static int frameIndex;
  public static Image backBuffer;
  public static Exception lastError;
  public static String errorText;
  public static Graphics bufferGraphics;
  public static short[] shortTable;
  public static boolean stateFlag;
  public static int viewWidth;
  public static int viewHeight;
  public static int render_switch;
  public static int animationTimer;
  public static int getControl;
  public static int scrollX;
  public static int scrollY;
  public static int x;
  public static int y;
  public static long gameTime;
  public static int exchangeCoh;
  public static int frameCounter;
  public static boolean soundOn;
  public static boolean vibrateOn;
  public static boolean paused;
  public static byte[] saveData;
  public static int keyState;
  public static int keyPressed;
  public static int keyReleased;
  public static int lastKey;
  public static int keyRepeat;
  public static int[][] levelData;
  public static int[] currentScore;
  public static int[][] scoreTable;
  public static short[] fBullet;
  /**
   * Node tile x; charMap, los and nodeCost hold the same node's tile y, parent index and
   * accumulated cost. Open nodes fill indices 0 to openCount-1, with index 0 a sentinel, and
   * closed nodes fill downward from tileCount-1.
   */
  public static byte[] nodeX;
  public static byte[] charMap;
  public static short[] los;
  public static short[] nodeCost;
  /**
   * Entry cost per terrain type (the high nibble of tileFlags); a negative entry makes that
   * terrain impassable to addOpenNode.
   */
  public static byte[] momTiles;
  public static int openCount;
  public static int closedCount;
  public static Sprite2[] entities;
  public static int unitCount;
  public static int p_powerup;
  public static Sprite2 cursorUnit;
  public static boolean pathBlocked;
  public static Sprite2 mainFont;
  public static Sprite2 attackRange;
  public static Sprite2 cursorSprite2;
  public static Sprite2 cursorUnit2;
  public static int currentNode;
  public static int actionResult;
  public static Sprite2 bestTarget;
  public static int cursorOffset;
  public static int dialogIndex;
  public static int dialogLength;
  public static int dialogLineMax;
  public static boolean autoPlay;
  public static boolean movedThisTurn;
  public static int camDeltaX;
  public static int camDeltaY;
  public static int camTargetDX;
  public static int buildProgress;
  public static Sprite2 followTarget;
  public static int animRound;
  public static boolean isMapOnly;
  public static int scrollLock;
  public static int gameState;
  public static int sk;
  public static int currentStage;
  public static boolean endTurnFlag;
  public static Sprite2 cursor;
  public static Sprite2 camera;
  public static int worldlvl;
  public static int hitCount;
  public static long lastSavedLevel;
  public static int timeLimit;
  public static boolean multiplayer;
  public static int attackOnAI;
  public static int bonusTier;
  public static int unlockRemaining;
  public static int[] queueTimers;
  public static int[] spawnX;
  public static int[] spawnY;
  public static int[] spawnTime;
  public static int battleNeigbourTile;
  public static int[] levelUpAction;
  public static int curUI;
  public static boolean deployPending;
  public static boolean deployConfirmed;
  public static int actionCounter;
  public static long startTime;
  public static long totalK;
  public static boolean canSave;
  public static boolean allowMulti;
  public static boolean choiceIdley;
  public static int aiTimer;
  public static Sprite2 activeUnit;
  public static Sprite2 attackTarget;
  public static boolean attackPending;
  public static int cursorEndY;
  public static byte[] tileFlags;
  public static int mapCols;
  public static int mapRows;
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  public static int tileCount;
  public static int phase;

  /**
   * Computes a path from the unit's tile to tile (tx, ty) and turns it into move orders;
   * actionResult ends as findPath's 0, 1 or 2, or 0 when the path had to be cut short. i5 is how
   * many nodes at the path's end get no orders.
   */
  public static final void searchPath(Sprite2 unit, int tx, int ty, boolean authorizeFreeze, int i5, boolean canShoot)
  {
    int fx = (unit.posX >> 8) / 32;
    int fy = (unit.posY >> 8) / 16;
    // authorizeFreeze lifts the move-point cap to 10000 and also keeps going with a failed search,
    // so the unit still moves toward the nearest node found.
    int maxPlayCost = authorizeFreeze ? 10000 : unit.attributes[7] - actionCounter;
    pathBlocked = false;
    if (unit.attributes[7] - actionCounter <= 0)
    {
      actionResult = 0;
      return;
    }
    if (canShoot)
    {
      // A 15-step budget; on result 2 openCount stays nonzero, so the next call resumes the same
      // search instead of reallocating the arrays.
      actionResult = findPath(fx, fy, tx, ty, maxPlayCost, 15);
      if (actionResult == 2)
        return;
    }
    else
    {
      // Zeroing openCount makes findPath allocate fresh arrays and start a new, unbounded search.
      openCount = 0;
      actionResult = findPath(fx, fy, tx, ty, maxPlayCost, Integer.MAX_VALUE);
    }
    if ((actionResult == 0) && (!authorizeFreeze))
    {
      openCount = 0;
      return;
    }
    // A node just added by addOpenNode sits last in the open list; closing it adds its own tile's
    // terrain cost, and since the swap-remove copies that slot onto itself, currentNode still
    // points at valid data.
    if (openCount > 1)
      closeNode(openCount - 1);
    int cost = 0;
    int lx = 0;
    byte px = -1;
    byte py = -1;
    int dx = 0;
    int dy = 0;
    int count = 0;
    int slotD = 0;
    short k5;
    // 沿父节点回溯，跳过超出移动力的节点
    for (k5 = (short)currentNode; (k5 > 0) && (nodeCost[k5] > unit.getMoveCost()); k5 = los[k5])
    {
      // tileCount - closedCount is the most recently closed slot; stepping past any other node
      // means the endpoint was trimmed, so the target counts as not reached and the whole trimmed
      // path is used.
      if (k5 != tileCount - closedCount)
      {
        i5 = 0;
        actionResult = 0;
      }
    }
    // Only reached when currentNode was -1, i.e. no node was ever recorded.
    if (k5 < 0)
    {
      openCount = 0;
      return;
    }
    // Only the player's selected unit spends the trimmed path's cost from its move points.
    if ((gameState != 110) && (cursorUnit == unit) && (unit.attributes[4] != 3))
      actionCounter += nodeCost[k5];
    // Stores the path end-first from fBullet[199] downward, so fBullet[200 - count] is the start
    // tile; the stop at index 0 halts on the sentinel, whose parent is -1.
    for (; k5 > 0; k5 = los[k5])
      fBullet[(199 - count++)] = k5;

    if (count > 0)
    {
      short first = fBullet[(200 - count)];
      short second = fBullet[(200 - (count - 1))];
      px = nodeX[first];
      py = charMap[first];
      // dx and dy start as the first step's direction negated, which is the form the loop compares
      // against (previous minus next).
      dx = nodeX[first] - nodeX[second];
      dy = charMap[first] - charMap[second];
    }
    count--;
    short k2 = fBullet[(200 - count)];
    // 只在路径方向改变处下达移动指令
    while (count > i5)
    {
      // Example: start (2,2), path (3,2), (4,2), (4,3). The steps keep dx = -1 until (4,3), where
      // the difference becomes (0,-1), so an order goes to the turn tile (4,2); the final check
      // then sends one to (4,3).
      short k3 = fBullet[(200 - count--)];
      slotD = 1;
      k2 = k3;
      if ((px - nodeX[k3] != dx) || (py - charMap[k3] != dy))
      {
        dx = px - nodeX[k3];
        dy = py - charMap[k3];
        // No order is ever issued for the unit's own starting tile.
        if ((px != fx) || (py != fy))
        {
          assignSlots(2, unit, px, py, 0, unit.attributes[12]);
          slotD = ((px == tx) && (py == ty)) ? 0 : 1;
        }
      }
      px = nodeX[k3];
      py = charMap[k3];
    }

    // Sends the last order unless the final turn order already landed on the target or the path
    // never left the start tile.
    if ((slotD != 0) && ((nodeX[k2] != fx) || (charMap[k2] != fy)))
      assignSlots(2, unit, nodeX[k2], charMap[k2], 0, unit.attributes[12]);
    openCount = 0;
  }

  /**
   * Writes all four parallel arrays at one index; coordinates are narrowed to byte and parent and
   * cost to short.
   */
  private static void setNode(int idx, int x, int y, int distFromRoot, int cost)
  {    nodeX[idx] = ((byte)x);
    charMap[idx] = ((byte)y);
    los[idx] = ((short)distFromRoot);
    nodeCost[idx] = ((short)cost);
  }

  /**
   * Scans both the open and the closed region (index 0, the sentinel, is skipped) and returns the
   * first match or -1.
   */
  private static int findNode(int x, int y)
  {
    for (int j = 1; j < tileCount; j++) {
      if (((j < openCount) || (j >= tileCount - closedCount)) && (nodeX[j] == x) && (charMap[j] == y))
        return j;
    }
    return -1;
  }

  private static boolean addOpenNode(int x, int y, int parent, int cost)
  {
    int j = findNode(x, y);
    int k = x + y * mapCols;
    // Tile bit 4 blocks the tile outright, and terrain type 8 is also never entered.
    int i2 = (tileFlags[k] & 0xF0) >> 4;
    currentNode = j;
    if (((tileFlags[k] & 4) == 0) && (i2 != 8))
    {
      // An existing node is overwritten only when the new route is cheaper; its cost here is the
      // parent's cost, and the tile's own terrain cost is added later by closeNode.
      if ((momTiles[i2] >= 0) && ((j < 0) || (nodeCost[j] > cost)))
      {
        if (j < 0)
          j = openCount++;
        currentNode = j;
        setNode(j, x, y, parent, cost);
        return true;
      }
      return false;
    }
    return false;
  }

  private static void copyNode(int to, int from)
  {    setNode(to, nodeX[from], charMap[from], los[from], nodeCost[from]);
  }

  /**
   * Moves an open node into the next closed slot, charging its terrain cost, and fills the hole
   * with the last open node; closed slots never move, so parent links into them stay valid.
   */
  private static int closeNode(int index)
  {
    int j = tileCount - (closedCount++) - 1;
    nodeCost[index] = ((short)(nodeCost[index] + momTiles[((tileFlags[(nodeX[index] + charMap[index] * mapCols)] & 0xF0) >> 4)]));

    copyNode(j, index);

    copyNode(index, --openCount);
    return j;
  }

  // 取代价最小的开放节点；代价相同时优先沿直线继续的节点
  private static int findLowestNode()
  {
    // For the start's children the grandparent is the sentinel, which findPath places one tile
    // beyond the start on the side away from the goal, so the tie-break first favours stepping
    // straight toward the goal.
    int i2 = 1;

    for (int i6 = 2; i6 < openCount; i6++)
    {
      if (nodeCost[i6] == nodeCost[i2])
      {
        short parent = los[i6];
        if ((nodeX[i6] - nodeX[parent] == nodeX[parent] - nodeX[los[parent]]) && (charMap[i6] - charMap[parent] == charMap[parent] - charMap[los[parent]]))
        {
          i2 = i6;
          continue;
        }
      }
      if (nodeCost[i6] < nodeCost[i2])
        i2 = i6;
    }

    return i2;
  }

  // 在地图格子上寻路：返回1表示到达目标，0表示无路可走，2表示步数用尽
  private static int findPath(int sx, int sy, int gx, int gy, int limit, int steps)
  {
    // An empty open list means a fresh search: node arrays are reallocated at tileCount entries
    // and the closed region is emptied.
    if (openCount == 0)
    {
      nodeX = new byte[tileCount];
      charMap = new byte[tileCount];
      los = new short[tileCount];
      nodeCost = new short[tileCount];
      fBullet = new short[Math.max(tileCount, 202)];
      closedCount = 0;
    }

    int k = mapCols * sy + sx;
    // Sign of the start-to-goal offset, clamped to -1..1; e.g. start (5,3), goal (9,3) gives
    // (-1,0), so the sentinel sits at (4,3).
    int stepX = sx - gx;
    int stepY = sy - gy;

    if (stepX > 1) stepX = 1;
    if (stepX < -1) stepX = -1;
    if (stepY > 1) stepY = 1;
    if (stepY < -1) stepY = -1;

    if (openCount == 0)
    {
      // The sentinel has parent -1 and is never chosen, because findLowestNode starts from index
      // 1.
      setNode(openCount++, sx + stepX, sy + stepY, -1, 0);

      // The walker's own tile is unflagged only while it is added as the first node.
      boolean startFlagged = isFlagged(k);
      if (startFlagged)
      {
        clearFlag(k);
      }

      addOpenNode(sx, sy, 0, 0);

      if (startFlagged)
      {
        tileFlags[k] = ((byte)(tileFlags[k] | 4));
      }
    }

    while (openCount > 1)
    {
      // Running out of steps leaves the open and closed sets in place and yields 2 below.
      if (steps-- <= 0)
        break;
      int nodeIdx = closeNode(findLowestNode());

      short z1 = nodeCost[nodeIdx];
      // The goal is accepted on close only when it lies within limit and pathBlocked is not set.
      if ((!pathBlocked) && (nodeX[nodeIdx] == gx) && (charMap[nodeIdx] == gy) && (z1 <= limit))
        return 1;

      for (int q2 = -1; q2 <= 1; q2++)
      {
        for (int m2 = -1; m2 <= 1; m2++)
        {
          int lcd_x2 = nodeX[nodeIdx] + m2;
          int lcd_y2 = charMap[nodeIdx] + q2;
          // Neighbours of a node whose cost already exceeds limit are not expanded at all; the
          // eight surrounding tiles are tried inside the map bounds.
          if ((z1 <= limit) && (lcd_x2 >= 0) && (lcd_y2 >= 0) && ((m2 != 0) || (q2 != 0)) && (lcd_x2 < mapCols) && (lcd_y2 < mapRows))
          {
            if (addOpenNode(lcd_x2, lcd_y2, nodeIdx, z1))
            {
              if ((!pathBlocked) && (lcd_x2 == gx) && (lcd_y2 == gy))
                return 1;
              // In single-player move-and-attack mode the search also stops at the first tile from
              // which activeUnit can reach attackTarget, using that tile's centre in 8.8
              // coordinates.
              if ((allowMulti) && (!multiplayer) && (cursorEndY < 0) && (!attackPending) && (activeUnit.attributes[4] != 3)
                  && (activeUnit.canReach(lcd_x2 * 32 + 16 << 8, lcd_y2 * 16 + 8 << 8, attackTarget)))
                return 1;
            }
            // When the goal tile cannot be entered (blocked or not cheaper), the path ends on the
            // adjacent node instead.
            if ((lcd_x2 == gx) && (lcd_y2 == gy))
            {
              currentNode = nodeIdx;
              return 1;
            }
          }
        }
      }
    }

    // Only the sentinel left means every reachable tile was closed without success.
    if (openCount <= 1) return 0;
    return 2;
  }

  /**
   * Absolute distance in whole pixels divided by animRound, so each call covers that fraction of
   * the gap; with animRound 6 a 60-pixel gap gives a 10-pixel step. animRound must be nonzero.
   */
  private static int scaledDistance(int v)
  {
    int neg = v >= 0 ? 0 : 1;
    return ((neg == 0 ? v : -v) >> 8) / animRound;
  }

  // 摄像机坐标为8.8定点数，22528与24832为半屏偏移(88、97像素)
  private static void updateCamera()
  {
    if (followTarget != null)
    {
      camera.posX = (-followTarget.posX + 22528);
      camera.posY = (-followTarget.posY + 24832);
      followTarget = null;
      return;
    }
    // cursorOffset below zero means there is no scroll target.
    if ((bestTarget == null) && (cursorOffset < 0))
      return;
    if (!autoPlay)
      return;
    if (bestTarget != null)
    {
      cursorOffset = bestTarget.posX;
      dialogIndex = bestTarget.posY;
      bestTarget = null;
    }
    // Distance from the target to the current screen centre, turned into this frame's step.
    int stepX = scaledDistance(cursorOffset - (-camera.posX + 22528));
    int stepY = scaledDistance(dialogIndex - (-camera.posY + 24832));
    // camDeltaX/Y is the target's pixel offset from screen centre; it moves toward camTargetDX and
    // buildProgress by one step without overshooting. E.g. target 60 px right of centre with
    // camTargetDX 0 goes from -60 to -50.
    camDeltaX = 88 - (camera.posX + cursorOffset >> 8);
    camDeltaY = 97 - (camera.posY + dialogIndex >> 8);
    if (camDeltaX < camTargetDX)
    {
      camDeltaX += stepX;
      if (camDeltaX > camTargetDX)
        camDeltaX = camTargetDX;
    }
    else if (camDeltaX > camTargetDX) {
      camDeltaX -= stepX;
      if (camDeltaX < camTargetDX)
        camDeltaX = camTargetDX;
    }
    if (camDeltaY < buildProgress)
    {
      camDeltaY += stepY;
      if (camDeltaY > buildProgress)
        camDeltaY = buildProgress;
    }
    else if (camDeltaY > buildProgress) {
      camDeltaY -= stepY;
      if (camDeltaY < buildProgress)
        camDeltaY = buildProgress;

    }

    // Rebuilds the camera so the target sits camDelta pixels from the centre.
    camera.posX = (-cursorOffset + ((88 - camDeltaX << 8)));
    camera.posY = (-dialogIndex + ((97 - camDeltaY << 8)));
  }

  private static void updateCameraAndScroll()
  {
    if (!autoPlay)
    {
      applyScrollDrag();
      return;
    }
    int oldAX = camera.posX;
    int oldBY = camera.posY;
    updateCamera();
    applyScrollDrag();
    // Easing continues only while the camera still changes by at least one whole pixel; once it
    // stops, the target is cleared.
    autoPlay = ((autoPlay) && ((oldAX >> 8 != camera.posX >> 8) || (oldBY >> 8 != camera.posY >> 8)));
    if (!autoPlay)
    {
      cursorOffset = -1;
      bestTarget = null;
    }
  }

  public static void setViewPosition(int paramInt1, int paramInt2)
  {
    cursor.posX = paramInt1;
    cursor.posY = paramInt2;
    // Also stores the cursor's tile column and row.
    x = (paramInt1 >> 8) / 32;
    y = (paramInt2 >> 8) / 16;
  }

  private static boolean isTargetVisible(int margin)
  {
    if (bestTarget != null)
    {
      cursorOffset = bestTarget.posX;
      dialogIndex = bestTarget.posY;
      bestTarget = null;
    }
    return isInView(cursorOffset, dialogIndex, margin);
  }

  public static final boolean isInView(int x, int y, int margin)
  {
    // The visible area is 45056 by 49920 in 8.8 units (176 by 195 pixels), shrunk by margin on
    // every side.
    if ((x >= -camera.posX + margin) && (x <= -camera.posX + 45056 - margin) && (y >= -camera.posY + margin) && (y <= -camera.posY + 49920 - margin))
    {
      return true;
    }

    return false;
  }

  private static void scrollTo(int paramInt1, int paramInt2, boolean paramBoolean1, boolean paramBoolean2)
  {
    // Map-only scrolling in state 110 can be overridden only by another map-only request, and
    // nothing scrolls while scrollLock is zero or more.
    if (((gameState != 110) || (!isMapOnly) || (paramBoolean2)) && (scrollLock < 0))
    {
      isMapOnly = paramBoolean2;
      // dialogLength and dialogLineMax keep the last raw request, so repeating it does nothing
      // even if it was clamped.
      if ((dialogLength != paramInt1) || (dialogLineMax != paramInt2))
      {
        dialogLength = paramInt1;
        dialogLineMax = paramInt2;

        if (paramInt1 < 0)
          paramInt1 = 0;

        if (paramInt2 < 0)
          paramInt2 = 0;

        // A target past the map edge is pulled to 16 pixels inside it; e.g. width 640 and x = 700
        // px gives 624 px.
        if (paramInt1 > mapPixelWidth << 8)
          paramInt1 = mapPixelWidth - 16 << 8;

        if (paramInt2 > mapPixelHeight << 8)
          paramInt2 = mapPixelHeight - 8 << 8;

        if ((cursorOffset != paramInt1) || (dialogIndex != paramInt2))
        {
          if (paramBoolean1) {
            setViewPosition(paramInt1, paramInt2);
          }
          cursorOffset = paramInt1;
          dialogIndex = paramInt2;
          // Starts easing from a fresh sixth-per-frame rate.
          autoPlay = true;
          movedThisTurn = false;
          animRound = 6;
        }
      }
    }
  }

  public static final void requestScroll(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    scrollTo(paramInt1, paramInt2, paramBoolean, false);
  }

  private static void scrollWithCursor(int paramInt1, int paramInt2)
  {
    scrollTo(paramInt1, paramInt2, true, false);
  }

  public static final void scrollToSprite(Sprite2 paramSprite2)
  {
    if (paramSprite2 == null)
      return;
    int i = paramSprite2.posX;
    int j = paramSprite2.posY;
    scrollTo(i, j, true, false);
  }

  private static void setGameState(int paramInt)
  {
    // Leaving state 1 closes its page; entering state 0 sets every redraw flag.
    if ((gameState == 1) && (paramInt != 1))
      closePage();

    if (paramInt == 0)
      redrawFlags = -1;

    gameState = paramInt;
  }

  private static void setSubState(int paramInt)
  {
    sk = paramInt;
  }

  private static int getFrameOffset()
  {
    return 16 + currentStage % 2;
  }

  private static boolean isIdleState()
  {
    // Idle means phase 4, game state 0 and no pending choice.
    if (phase != 4)
      return false;

    int j = gameState;

    if ((j == 1) || (j == 111) || (j == 11) || (choiceIdley)) {
      return false;
    }

    if (j == 0) {
      return true;
    }

    return false;
  }

  private static boolean tryAction()
  {
    if (!isIdleState())
      return false;
    pushFrame(0);
    setState(6);
    return true;
  }

  private static void issueCommand()
  {
    pushFrame(74);
    setState(6);
  }

  private static int findSpriteByType(int paramInt)
  {
    for (int i = 0; i < unitCount; i++)
    {
      if (entities[i].attributes[4] != 2)
        continue;
      // A nonnegative type must equal attributes[3] exactly; a negative type matches any candidate
      // with attributes[3] of 10 or more. Only entities with attributes[4] == 2 count.
      if (((paramInt < 0) || (paramInt != entities[i].attributes[3])) && ((paramInt >= 0) || (entities[i].attributes[3] < 10)))
        continue;
      return i;
    }

    return -1;
  }

  private static void setupScene(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // Passed to every effect queued below as its last argument.
    int type = isEffectEnabled() ? 1 : 0;

    worldlvl = paramInt2;
    // A kind of -1 marks an end-of-turn scene; any other kind resets aiTimer.
    endTurnFlag = (paramInt1 == -1);
    if (!endTurnFlag)
      aiTimer = 0;

    // Kinds above 5 use scoreTable[kind - 5] and then behave as that smaller kind; e.g. 6 acts as
    // kind 1.
    if (worldlvl > 5)
    {
      currentScore = scoreTable[(worldlvl - 5)];
      worldlvl -= 5;
    }
    else
    {
      currentScore = scoreTable[worldlvl];
    }
    hitCount = currentScore[0];
    lastSavedLevel = 0L;

    if ((worldlvl != 1) && (worldlvl != 4) && (worldlvl != -1))
      requestAction(7);

    if (worldlvl == 1)
    {
      attackOnAI = 3;
      bonusTier = curUI;
      // Gives 6 instead of 3 when exchangeCoh is set.
      if (exchangeCoh != 0)
        attackOnAI <<= 1;
      // Snaps to the tile centre: x = 75 px lies in tile 2, giving 80 px.
      int cx = (paramInt3 >> 8) / 32 * 32 + 16 << 8;
      int cy = (paramInt4 >> 8) / 16 * 16 + 8 << 8;

      cursorUnit2 = createEntity(125, 0, cx, cy - 35840, 19);

      enqueueEffect(9, null, cx, cy, type);
    }
    else if (worldlvl == 4)
    {
      int tx = (paramInt3 >> 8) / 32;
      int ty = (paramInt4 >> 8) / 16;
      choiceIdley = false;
      // 目标格被占用时先试右边一格，再试左边一格
      if (isFlagged(ty * mapCols + tx))
      {
        tx++;
        // The left tile (tx - 1) is used without checking whether it is free.
        if (isFlagged(ty * mapCols + tx))
          tx -= 2;
      }

      int px = tx * 32 + 16 << 8;
      int py = ty * 16 + 8 << 8;
      int r = findSpriteByType(paramInt1);
      if (r >= 0)
      {
        mainFont = entities[r];
        mainFont.changeState(4);
        mainFont.animation = 7;
        mainFont.flags &= ~0x40000;
        mainFont.posX = px;
        mainFont.posY = (py - toScreenY(py));

        attackRange = createEntity(127, 1, px, py, 19);

        cursorSprite2 = createEntity(127, 0, px, py - 35840, 19);

        mainFont.placed = true;
        // Values of 10 or more first drop by 10, then collapse to 0 if equal to levelUpAction[0]
        // and to 1 otherwise, and the deploy flags are reset.
        if (mainFont.attributes[3] >= 10)
        {
          mainFont.attributes[3] -= 10;
          mainFont.attributes[3] = (mainFont.attributes[3] == levelUpAction[0] ? 0 : 1);
          deployPending = false;
          deployConfirmed = false;
          setMode(2);
        }
      }

      enqueueEffect(7, null, px, py, type);
    }
    else
    {
      if (worldlvl == 3)
      {
        // Records a timed spawn in a 7-entry ring; the write index wraps to 0 after slot 6.
        queueTimers[unlockRemaining] = 6;
        spawnX[unlockRemaining] = paramInt3;
        spawnY[unlockRemaining] = paramInt4;
        spawnTime[unlockRemaining] = curUI;
        unlockRemaining += 1;
        if (unlockRemaining >= 7)
          unlockRemaining = 0;
      }
      enqueueEffect(5, null, paramInt3, paramInt4, type);
    }

    setMode(5);
    if ((worldlvl == 1) && (paramInt1 >= 0))
    {
      battleNeigbourTile = 6;
    }
  }

  private static void updateView(Sprite2 paramSprite2)
  {
    // The focus amount is capped at 100 + timeLimit in control mode 1, otherwise at 76, or 0 in
    // multiplayer.
    int i = paramSprite2.attributes[13 + p_powerup];
    int j = multiplayer ? 0 : 76;
    int k = getControl == 1 ? 100 + timeLimit : j;
    if (getControl != 1)
      PointSystem();
    if (i > k)
      i = k;
    int m = cursorUnit.getFocusX(i);
    int n = cursorUnit.getFocusY(i);
    // Scrolls without moving the cursor.
    scrollTo(m, n, false, false);

    if (getControl != 1)
    {
      Sprite2 localSprite2;
      if ((localSprite2 = cursorUnit.getAttached(0)) == null) {
        localSprite2 = cursorUnit;
      }
      // Takes the layer from the first attached sprite, or from the unit when nothing is attached,
      // and keeps it also in 8.8 form.
      render_switch = localSprite2.getLayer();
      animationTimer = (render_switch << 8);
    }
  }

  private static void updateTimer()
  {
    if ((allowMulti) && (gameState != 110))
    {
      // totalK grows by frameDelta while startTime is below 45000; when canSave lets startTime
      // cross 45000, the overshoot is taken back out of totalK.
      if (startTime < 45000L)
      {
        totalK += frameDelta;

        if (canSave)
        {
          startTime += frameDelta;
          // E.g. startTime 44990 with frameDelta 30: totalK gains 30, startTime becomes 45020, and
          // 20 is removed, a net gain of 10.
          if (startTime > 45000L)
            totalK -= startTime - 45000L;
        }
      }
      else if (canSave)
      {
        startTime += frameDelta;
      }
    }
  }

}
