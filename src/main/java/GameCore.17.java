/*
 * Keeps the game's world in static state and manages its sprites through several structures. These
 * are a drawn list kept sorted by layer (allSprites2) with a depth-sorted index permutation
 * (drawOrder), a 180-slot lookup table, a transient effect list, and a grid of 32x16-pixel cells.
 * Each grid cell holds a singly linked chain drawn from one shared node pool. The same pool also
 * links each sprite to the sprites drawn over it. updateAll disposes expired sprites, updates the
 * rest, repaints the accumulated dirty cell rectangle and compacts the list, and renderAll then
 * depth-sorts and draws. Positions are fixed point with 8 fractional bits, so ">> 8" yields
 * pixels. A small menu with a wrapping selection marker is drawn from the same state.
 */
import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that is also Runnable; every member shown here is static and shares the fields below.
 */
public final class GameCore extends Canvas implements Runnable {

    public static final byte[] packedData;
    public static int redrawFlags;
    public static Sprite[] sprites;
    public static int gameState;
    public static int frameDelta;
    public static long frameStartTime;
    public static int scrollX;
    public static int scrollY;
    public static short[] heatMap;
    public static int cursorX;
    public static int cameraY2;
    public static int animFrame2;
    public static int mode;
    public static boolean hasTarget;
    public static int aimOffset;
    public static Sprite2 cursor;
    public static int modeValue;
    public static short[] cellCache;
    public static boolean redrawNeeded;
    public static short[] levelIds;
    public static Sprite2[] enemies;
    public static int animFrame;
    public static byte[] charMap;
    public static short[] nodeCost;
    public static byte[] activeButtonSkin;
    public static Sprite2[] entities;
    public static int unitCount;
    public static Sprite2 cursorUnit;
    public static int actionsDone;
    public static int actionsAllowed;
    public static int activeSpriteCount;
    public static Sprite2[] activeSprites;
    public static boolean[] characterDead;
    public static int[] columnWidths;
    public static final int[] buttonIds;
    public static int currentChar;
    public static Sprite2 baseUnit;
    public static int backdrop;
    public static boolean actionDone;
    public static boolean allowMulti;
    public static boolean canAct;
    public static int cursorStartX;
    public static int coinCount;
    public static int battleTick;
    public static int cursorEndY;
    public static int bestScore;
    public static int bestLevel;
    public static int forcedIndex;
    public static int cbCount;
    public static byte[] tileFlags;
    public static int mapCols;
    public static int mapHeight3;
    public static int mapWidth;
    public static int mapHeight4;
    public static int tileCount;
    public static boolean cacheDirty;
    public static int[] animTable;
    public static boolean needsRedraw;
    public static int menuTimer2;
    public static int drawMode;
    public static boolean bossFight;
    public static boolean gameWon;
    public static int timeLeft;
    public static int nextSpawnTick;
    /**
     * Head of the free-node list in the cell pool, or -1 when every node is in use.
     */
    public static short bonusCount;
    /**
     * Cell pool payload: allSprites[id] is the sprite held by node id, and cellNext[id] is the
     * next node of the same chain, or -1 at its end.
     */
    public static Sprite2[] allSprites;
    public static short[] cellNext;
    /**
     * Head node of each grid cell's chain, indexed x + y * mapCols, with -1 for an empty cell.
     */
    public static short[] cellHeads;
    /**
     * Scratch buffer that collectNearby fills with overlapping sprites before sorting them.
     */
    public static Sprite2[] effects;
    /**
     * Visit stamp raised once per collectNearby call, so a sprite that spans several cells is
     * examined once.
     */
    public static int drawPass2;
    /**
     * Counts grid placements; updateChildren copies it into gridStamp.
     */
    public static int startY;
    /**
     * Dirty area in cell units, widened by placeInGrid and removeFromGrid and repainted by
     * updateAll when clipMode is 4.
     */
    public static int dirtyMinX;
    public static int dirtyMaxX;
    public static int dirtyMinY;
    public static int dirtyMaxY;
    /**
     * Drawn sprites, allCount of them (at most 150), kept ordered by layer.
     */
    public static Sprite2[] allSprites2;
    public static int allCount;
    public static Sprite2[] effectList;
    public static int effectCount;
    /**
     * Fixed 180-slot table in which free slots are null; used for index and id lookups.
     */
    public static Sprite2[] allSprites3;
    /**
     * Permutation of indices into allSprites2 that sortDrawOrder orders by depth.
     */
    public static int[] drawOrder;
    public static int lastDrawCount;
    public static int entityCount2;
    public static Sprite2[] activeEntities;
    public static final byte[] layerByType;
    /**
     * Ring buffer of 40 sprites written at index flagByte.
     */
    public static Sprite2[] effectList2;
    public static byte flagByte;
    public static int pressedKeys;
    /**
     * When 4, tiles are repainted as soon as a sprite is placed or removed rather than only
     * through the dirty rectangle.
     */
    public static int clipMode;

    /**
     * animTable[69] holds the selected entry; pressed bits 0x1010 step back and 0x2040 step
     * forward.
     */
    private static void moveMenuCursor() {
        int d = animTable[69];
        if ((pressedKeys & 0x1010) != 0) d--;
        else if ((pressedKeys & 0x2040) != 0) d++;
        // wrap around inside the current character's entries
        if (d < buttonIds[currentChar]) d = buttonIds[currentChar] + columnWidths[currentChar] - 1;
        else if (d > buttonIds[currentChar] + columnWidths[currentChar] - 1) d = buttonIds[currentChar];
        // Redraw flags are set only when the selection actually changed. For example, with
        // buttonIds 5 and width 3 the range is 5..7, so stepping back from 5 gives 4, which wraps
        // to 7.
        if (animTable[69] != d) {
            needsRedraw = true;
            animTable[69] = d;
            drawMode = 1;
            redrawFlags = -1;
        }
    }


    private static void drawMenuList() {
        int i = buttonIds[currentChar];
        int j = buttonIds[currentChar] + columnWidths[currentChar];
        int k = animTable[69];
        int z = currentChar == 0 ? 1 : 2;
        int h = currentChar == 0 ? 3 : 4;
        int indexDrawX;
        int indexDrawY;
        // Offsets are relative to buttonIds[0], so characters after the first continue the frame
        // numbering.
        int dd = 0 + k - buttonIds[0],
                d = dd;
        int e = dd;
        // The marker slides from the previous entry (k - 1) only when k is past the first entry
        // and the current character is not dead; otherwise the start and end match and it is drawn
        // in place.
        int userAssignedNum = dd - (k > i &&
                !characterDead[currentChar] ? 1 : 0);
        int x = 88 + sprites[133].frameX(d);
        int y = 110 + sprites[133].frameY(d);
        int x2 = 88 + sprites[133].frameX(userAssignedNum);
        int y2 = 110 + sprites[133].frameY(userAssignedNum);
        // slide the marker from the previous entry over six frames
        if (scrollY > 6 || userAssignedNum == d) {
            indexDrawX = x;
            indexDrawY = y;
        } else {
            // The step is divided before multiplying: from x2 = 88 to x = 100 the step is 2, so at
            // scrollY 3 the marker is at 94. Once scrollY passes 6 it snaps to the target.
            indexDrawX = x2 + (x - x2) / 6 * scrollY;
            indexDrawY = y2 + (y - y2) / 6 * scrollY;
            scrollY++;
        }
        sprites[132].setPalette(0);
        // Unselected entries use palette z. While the character is alive, the last entry blinks on
        // bit 2 of animFrame2 during the first 13 calls (scrollX up to 12), except when menuTimer2
        // is 109.
        for (int n = i; n < j; n++) {
            if (k == n) continue;
            sprites[132].setPalette(z);
            if (!(n >= j - 1 && !characterDead[currentChar] &&
                    (animFrame2 & 2) != 0 && scrollX <= 12 && menuTimer2 != 109))
                paintLayer(132, 2 + n - buttonIds[0], 88, 110, 0);
        }
        // The selected entry is drawn last, with highlight palette h and the same blink rule.
        sprites[132].setPalette(h);
        if (!(k >= j - 1 && !characterDead[currentChar] && (animFrame2 & 2) != 0 &&
                scrollX <= 12 && menuTimer2 != 109))
            paintLayer(132, 2 + k - buttonIds[0], 88, 110, 0);
        // Second layer of entry frames, numbered from 24; the last entry is skipped while the
        // character is alive.
        for (; i < j; i++) {
            if (k == i) continue;
            if (i >= j - 1 && !characterDead[currentChar]) continue;
            paintLayer(133, 24 + i -
                    buttonIds[0], 88, 110, 0);
        }
        // Frame 49 is the sliding marker.
        paintLayer(133, 49,
                indexDrawX, indexDrawY, 0);
        // scrollX counts drawn frames and ends the blink window above.
        scrollX++;
    }

    private static boolean isActiveState() {
        // False during a boss fight that is not yet won, or when menuTimer2 is neither 108 nor
        // 109.
        if (bossFight && !gameWon || menuTimer2 != 108 && menuTimer2 != 109) return false;
        return true;
    }

    private static void updateSpecialTimer() {
        if (menuTimer2 == 96) {
            // Runs only when menuTimer2 is 96. When at most five entities remain and the spawn
            // tick is reached, one kind-63 entity is created at a random pixel position shifted to
            // fixed point, and the next spawn is scheduled randomRange2(0, 10) ticks later.
            timeLeft = countEntities();
            if (timeLeft <= 5 && nextSpawnTick <= animFrame2) {
                createEntity(63, 0, randomRange2(0, 176) << 8, randomRange2(0, 220) << 8, 23);
                nextSpawnTick = animFrame2 + randomRange2(0, 10);
            }
            updateEntityPool();
        }
    }

    private static void updateKeyTimer() {
        if (menuTimer2 == 96) tickEntities(16);
    }

    // creates the node pool, or grows it by half and chains the new nodes into the free list
    private static void growCellPool() {
        if (allSprites == null) {
            allSprites = new Sprite2[64];
            cellNext = new short[64];
            // The first allocation chains nodes 0 to 63 into the free list, ending with -1.
            for (int i = 0; i < 63; i++) {
                allSprites[i] = null;
                cellNext[i] = (short) (i + 1);
            }
            bonusCount = 0;
            cellNext[63] = -1;
            return;
        }
        // 384 >> 8 is a factor of 1.5, so the pool grows from 64 to 96 nodes.
        Sprite2[] sprites = new Sprite2[allSprites.length * 384 >> 8];
        short[] nextSaved = new short[sprites.length];
        System.arraycopy(allSprites, 0, sprites, 0, allSprites.length);
        System.arraycopy(cellNext, 0, nextSaved, 0, cellNext.length);
        for (int i = allSprites.length; i < sprites.length - 1; i++) {
            sprites[i] = null;
            nextSaved[i] = (short) (i + 1);
        }
        // Only the new nodes are free; this is correct because allocCellNode grows the pool only
        // when the free list is empty.
        bonusCount = (short) allSprites.length;
        nextSaved[sprites.length - 1] = -1;
        allSprites = sprites;
        cellNext = nextSaved;
    }

    private static short allocCellNode(Sprite2 s, short next) {
        // Pops the free-list head and links it before next, so cellHeads[h] = allocCellNode(s,
        // cellHeads[h]) pushes s onto the front of a chain.
        if (bonusCount == -1) growCellPool();
        short id = bonusCount;
        bonusCount = cellNext[bonusCount];
        allSprites[id] = s;
        cellNext[id] = next;
        return id;
    }

    public static void freeCellNode(short id) {
        // Pushes the node back onto the free list; the caller must already have unlinked it,
        // because cellNext[id] is overwritten here.
        allSprites[id] = null;
        cellNext[id] = bonusCount;
        bonusCount = id;
    }

    private static void resetCellPool() {
        // Returns every node to the free list without shrinking the pool; it does nothing before
        // the first allocation.
        if (allSprites == null) return;
        for (int i = 0; i < allSprites.length - 1; i++) {
            allSprites[i] = null;
            cellNext[i] = (short) (i + 1);
        }
        bonusCount = 0;
        cellNext[allSprites.length - 1] = -1;
    }

    private static void resetGrid() {
        // Rebuilds the grid from scratch: it empties the pool, resets both stamps, allocates
        // tileCount cell heads and reinserts every listed sprite.
        for (int i = 0; i < allCount; i++)
            if (allSprites2[i] != null) allSprites2[i].overlapNodes = -1;
        resetCellPool();
        drawPass2 = 0;
        startY = 0;
        cellHeads = new short[tileCount];
        for (int i = 0; i < tileCount; i++) cellHeads[i] = -1;
        for (int i = 0; i < allCount; i++) insertIntoGrid(allSprites2[i]);
    }

    private static void insertIntoGrid(Sprite2 s) {
        if (s == null) return;
        // Types 3 and 4 are placed whole, and type 16 is split into parts with itself as the
        // owner; other types never enter the grid here.
        if (s.spriteType == 3 || s.spriteType == 4) placeInGrid(s, null, true);
        else if (s.spriteType == 16) moveEntity(s, s.getMoveFlags(), 0, s);
    }

    public static void moveEntity(Sprite2 s, int movePixels, int angle,
                                  Sprite2 collisionFilter) {
        // Types 1 and objectId 12000 are never placed, and type 14 is skipped when bit 16 of
        // movePixels is set.
        if (s == null || s.spriteType == 1 || s.objectId == 12000) return;
        if (s.spriteType == 14 && (movePixels & 16) != 0) return;
        // Sprite2.parts is a shared static buffer, so its count must be reset before collectParts
        // refills it.
        Sprite2.partCount = 0;
        s.collectParts(movePixels, angle, true);
        for (int i = 0; i < Sprite2.partCount; i++) placeInGrid(Sprite2.parts[i], collisionFilter, false);
    }

    // links the sprite into every grid cell (32x16) its bounds cover
    private static void placeInGrid(Sprite2 s, Sprite2 filter, boolean moved) {
        // The layer flags are copied from the sprite's sheet before the bounds are refreshed.
        if (!s.isPlaceable()) return;
        s.spriteFlags = (byte) sprites[s.spriteIndex].layerFlags;
        boolean inAnyCell = false;
        s.updateBounds();
        // Cell ranges are clamped to the map. For example, left 70 px gives column 2, and bottom
        // 40 px gives row 2; negative coordinates clamp to 0.
        int x0 = (s.left >> 8) / 32 > 0 ? (s.left >> 8) / 32 : 0;
        int y0 = (s.top >> 8) / 16 > 0 ? (s.top >> 8) / 16 : 0;
        int x1 = (s.right >> 8) / 32 < mapCols - 1 ? (s.right >> 8) / 32 : mapCols - 1;
        int y1 = (s.bottom >> 8) / 16 < mapHeight3 - 1 ? (s.bottom >> 8) / 16 : mapHeight3 - 1;
        int h = x0 + y0 * mapCols;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++, h++) {
                inAnyCell = true;
                cellHeads[h] = allocCellNode(s, cellHeads[h]);
            }
            // Moves h from one past the last covered column to the first covered column of the
            // next row.
            h += mapCols - (x1 - x0 + 1);
        }
        // The owner also gets a node in its attachedNodes chain for each placed part, so it can
        // reach its parts.
        if (filter != null && inAnyCell) filter.attachedNodes = allocCellNode(s, filter.attachedNodes);
        s.inGrid = inAnyCell;
        s.cellX = (short) x0;
        s.cellY = (short) y0;
        s.cellSpanX = (byte) (x1 - x0);
        s.cellSpanY = (byte) (y1 - y0);
        // Placement drops all overlap links via unlinkFromCells, and gridStamp -1 marks them as
        // stale until collectNearby runs again.
        s.gridStamp = -1;
        unlinkFromCells(s);
        // A moved sprite is repainted now in clipMode 4; otherwise only the dirty rectangle grows.
        if (clipMode == 4 && moved) paintTiles(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
        else {
            dirtyMinX = dirtyMinX < x0 ? dirtyMinX : x0;
            dirtyMaxX = dirtyMaxX > x1 ? dirtyMaxX : x1;
            dirtyMinY = dirtyMinY < y0 ? dirtyMinY : y0;
            dirtyMaxY = dirtyMaxY > y1 ? dirtyMaxY : y1;
        }
        startY++;
        // A type-3 sprite lives only in the grid: it becomes type 0 here, and updateAll then drops
        // it from the drawn list.
        if (s.spriteType == 3) {
            s.spriteType = 0;
            Sprite2.recycle(s);
        }
    }

    public static void removeFromGrid(Sprite2 s, boolean ignoreClip) {
        // Uses the cells recorded at the last placement, not the current bounds, so the sprite
        // must not have been re-placed in between.
        short x0 = s.cellX;
        short y0 = s.cellY;
        int x1 = s.cellX + s.cellSpanX;
        int y1 = s.cellY + s.cellSpanY;
        int h = x0 + y0 * mapCols;
        for (int y = y0; y <= y1; y++, h += mapCols - (x1 - x0 + 1))
            for (int x = x0; x <= x1; x++, h++) {
                // The head case unlinks directly; otherwise the chain is walked to the node before
                // s. Only the first match in each cell is removed, and a cell without s is left
                // unchanged.
                if (cellHeads[h] != -1) {
                    if (allSprites[cellHeads[h]] == s) {
                        short id = cellHeads[h];
                        cellHeads[h] = cellNext[cellHeads[h]];
                        freeCellNode(id);
                    } else {
                        short id = cellHeads[h];
                        while (cellNext[id] != -1 && allSprites[cellNext[id]] != s)
                            id = cellNext[id];
                        if (cellNext[id] != -1) {
                            short id2 = cellNext[id];
                            cellNext[id] = cellNext[cellNext[id]];
                            freeCellNode(id2);
                        }
                    }
                }
            }
        unlinkFromCells(s);
        s.inGrid = false;
        // With clipMode 4 and ignoreClip set, the cleared cells are repainted immediately instead
        // of widening the dirty rectangle.
        if (clipMode == 4 && ignoreClip) {
            paintTiles(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
            return;
        }
        dirtyMinX = dirtyMinX < x0 ? dirtyMinX : x0;
        dirtyMaxX = dirtyMaxX > x1 ? dirtyMaxX : x1;
        dirtyMinY = dirtyMinY < y0 ? dirtyMinY : y0;
        dirtyMaxY = dirtyMaxY > y1 ? dirtyMaxY : y1;
    }

    public static void unlinkFromCells(Sprite2 s) {
        if (s != null && s.overlapNodes != -1) {
            // Each node names another sprite that is told to drop its own link back to s. nextId
            // is read first because freeing the node overwrites cellNext[id].
            for (short id = s.overlapNodes; id != -1; ) {
                short nextId = cellNext[id];
                allSprites[id].removeOverlap(s);
                freeCellNode(id);
                id = nextId;
            }
            s.overlapNodes = -1;
        }
    }

    // collects the sprites drawn over this one and links both ways
    public static void collectNearby(Sprite2 s) {
        if (s.spriteType == 1 || s.objectId == 12000) return;
        if (s.objectId == 3333) return;
        // Sprites already placed in the grid are skipped; only sprites outside it collect
        // overlaps.
        if (s.inGrid) return;
        unlinkFromCells(s);
        drawPass2++;
        int[] bbox = s.getBounds();
        int x0 = (bbox[0] >> 8) / 32 > 0 ? (bbox[0] >> 8) / 32 : 0;
        int y0 = (bbox[1] >> 8) / 16 > 0 ? (bbox[1] >> 8) / 16 : 0;
        int x1 = (bbox[2] >> 8) / 32 < mapCols - 1 ? (bbox[2] >> 8) / 32 : mapCols - 1;
        int y1 = (bbox[3] >> 8) / 16 < mapHeight3 - 1 ? (bbox[3] >> 8) / 16 : mapHeight3 - 1;
        int count = 0;
        int h = x0 + y0 * mapCols;
        for (int y = y0; y <= y1; y++, h += mapCols - (x1 - x0 + 1)) {
            for (int x = x0; x <= x1; x++, h++) {
                short id = cellHeads[h];
                while (id != -1) {
                    Sprite2 t = allSprites[id];
                    if (t.visitMark != drawPass2) {
                        t.visitMark = drawPass2;
                        // t counts as drawn over s when its sortKey is larger, or when both are
                        // type 14, s is not raised, s is either not grounded or lacks flags 4160,
                        // and t is raised.
                        boolean isDepthEntity = sortKey(s) < sortKey(t) ||
                                (s.spriteType == 14 && t.spriteType == 14 && !s.isRaised() &&
                                        (!s.isGrounded() || !s.hasFlags(4160)) && t.isRaised());
                        // For objectId 12400 only certain kinds of t qualify: type 16 with bit 4
                        // of props[15] set and without flags 4, or types 14 and 15 without flags
                        // 4096.
                        if (isDepthEntity &&
                                (s.objectId != 12400 ||
                                        t.spriteType == 16 && (t.props[15] & 4) != 0 &&
                                                !t.hasFlags(4) ||
                                        t.spriteType == 14 && !t.hasFlags(4096) ||
                                        t.spriteType == 15 && !t.hasFlags(4096))) {
                            t.updateBounds();
                            if (rectOverlapsArray(t.left, t.top, t.right, t.bottom, bbox))
                                effects[count++] = t;
                        }
                    }
                    id = cellNext[id];
                }
            }
        }
        sortEntities(effects, count);
        // Pushing onto the front in reverse order leaves effects[0] at the head, so each chain
        // keeps the sorted order. Links go both ways so that unlinkFromCells on either sprite can
        // clear them.
        for (int i = count - 1; i >= 0; i--) {
            s.overlapNodes = allocCellNode(effects[i], s.overlapNodes);
            effects[i].overlapNodes = allocCellNode(s, effects[i].overlapNodes);
        }
    }

    private static int sortKey(Sprite2 a) {
        // Layer is shifted 18 bits, so it outranks y + depth while that sum stays within
        // 0..262143; for example, layer 1 with y 100 and depth 0 gives 262244.
        return a.y +
                a.depth +
                (a.layer << 18);
    }

    public static void updateChildren(Sprite2 s) {
        if (s == null) return;
        // Stamps the children of s, and of up to two linked sprites, with the current placement
        // count, then recomputes their overlaps.
        for (int k = 0; k < s.children.length; k++) {
            if (s.children[k] == null) continue;
            s.children[k].gridStamp = startY;
            collectNearby(s.children[k]);
        }
        for (int j = 0; j < 2; j++) {
            Sprite2 b2 = s.getLinked(j);
            if (b2 == null) continue;
            for (int k = 0; k < b2.children.length; k++) {
                if (b2.children[k] == null) continue;
                b2.children[k].gridStamp = startY;
                collectNearby(b2.children[k]);
            }
        }
    }

    private static void resetDirtyRect() {
        // Sentinels that the first real cell overrides in every min and max comparison.
        dirtyMinX = 1000;
        dirtyMaxX = -1000;
        dirtyMinY = 1000;
        dirtyMaxY = -1000;
    }

    public static boolean cellContains(int cell, Sprite2 sprite) {
        short j2 = cellHeads[cell];
        while (j2 != -1)
            if (allSprites[j2] == sprite) return true;
            else j2 = cellNext[j2];
        return false;
    }

    public static int indexOfSprite(Sprite2 s) {
        // Linear scan of all 180 slots; -1 means the sprite is not present.
        for (int i = 0; i < 180; i++)
            if (allSprites3[i] == s) return i;
        return -1;
    }

    public static int indexOfSpriteId(int id) {
        for (int i = 0; i < 180; i++)
            if (allSprites3[i] != null && allSprites3[i].objectId == id)
                return i;
        return -1;
    }

    private static void addDefault(Sprite2 sp) {
        // Layer 6 is used when no layer is given.
        addSprite(sp, (byte) 6);
    }

    // inserts the sprite into the list kept sorted by layer
    private static void addSprite(Sprite2 sp, byte layer) {
        // A type-14 sprite is recorded in entities before the capacity check, so this happens even
        // when the drawn list is full.
        if (sp.spriteType == 14) entities[unitCount++] = sp;
        sp.layer = layer;
        if (allCount == 150) return;
        // Takes the first null slot; if all 180 are full the sprite gets no slot but is still
        // listed.
        for (int i = 0; i < 180; i++) {
            if (allSprites3[i] == null) {
                allSprites3[i] = sp;
                break;
            }
        }
        int insertIdx;
        // The scan stops at the first layer that is not greater, so equal layers keep insertion
        // order. For example, layers [1,3,6] plus a layer-3 sprite become [1,3,3,6].
        for (insertIdx = allCount;
             insertIdx > 0 && allSprites2[insertIdx - 1].layer > layer;
             insertIdx--) ;
        for (int j = allCount; j > insertIdx; j--) allSprites2[j] = allSprites2[j - 1];
        allSprites2[insertIdx] = sp;
        allCount++;
        // Indices have shifted, so the draw order restarts as the identity.
        for (int i = 0; i < allCount; i++) drawOrder[i] = i;
    }

    private static void addTransient(Sprite2 sp) {
        // Capped at 30. The 0x200000 bit also forces updates in updateAll's check for listed
        // sprites.
        if (effectCount == 30) {
            return;
        }
        for (int i = 0; i < 180; i++) {
            if (allSprites3[i] == null) {
                allSprites3[i] = sp;
                break;
            }
        }
        effectList[effectCount] = sp;
        effectCount++;
        sp.stateFlags |= 0x200000;
    }

    private static void updateAll() {
        // A negative aimOffset disposes the cursor sprite each pass; the field itself is left set.
        if (aimOffset < 0 && cursor != null) {
            cursor.spriteType = 0;
            Sprite2.dispose(cursor);
        }
        for (int i = 0; i < activeSpriteCount; i++) {
            if (activeSprites[i].isExpired()) {
                activeSprites[i].spriteType = 0;
                Sprite2.dispose(activeSprites[i]);
                for (int j = i; j < activeSpriteCount - 1; j++)
                    activeSprites[j] = activeSprites[j + 1];
                activeSpriteCount--;
                i--;
            }
        }
        int removeBunchCount = 0;
        updateEntityPool();
        updateUnits();
        resetDirtyRect();
        for (int i = 0; i < allCount; i++) {
            Sprite2 sp;
            // baseUnit is never updated or removed by this loop.
            if ((sp = allSprites2[i]) == baseUnit || sp == null) {
                continue;
            }
            // Removed sprites are nulled in place rather than shifted, so indices stay valid
            // during the loop; the compaction below closes the gaps.
            if (sp.spriteType == 0) {
                for (int j = 0; j < 180; j++)
                    if (allSprites3[j] == sp) {
                        allSprites3[j] = null;
                        break;
                    }
                allSprites2[i] = null;
                removeBunchCount++;
                continue;
            } else if (sp.spriteType == 14) {
                // A unit counts as dirty when either of its linked sprites is dirty.
                for (int j = 0; j < 2; j++) {
                    Sprite2 child;
                    if ((child = sp.getLinked(j)) != null && child.dirty) {
                        sp.dirty = true;
                        break;
                    }
                }
            }
            if (cacheDirty || sp.dirty ||
                    (sp.stateFlags & 0x200000) != 0 ||
                    (sp.spriteType == 10 &&
                            !allowMulti) ||
                    (sp.spriteType == 16 &&
                            sp.hasFlags(1088)) ||
                    (sp.spriteType == 14 &&
                            (sp.props[34] > 0 ||
                                    sp.hasFlags(1112)))) {
                sp.update();
            }
        }

        // Repaints the union of every cell touched during this pass.
        if (clipMode == 4) {
            paintTiles(dirtyMinX, dirtyMinY,
                    dirtyMaxX - dirtyMinX + 1, dirtyMaxY - dirtyMinY + 1);
        }
        for (int i = 0; i < Sprite2.cachedCount; i++) {
            Sprite2.cachedSprites[i].refresh();
        }
        // The turn logic runs only while baseUnit has neither state bit 0x40000 nor 0x80000 set
        // and no action is pending. Mode 1 with canAct follows cursorUnit; otherwise it waits
        // until all allowed actions are used.
        if ((baseUnit.stateFlags & 0x40000) == 0 && (baseUnit.stateFlags & 0x80000) == 0
                && !actionDone) {
            if (mode == 1 && canAct) {
                updateView(cursorUnit);
            } else if (actionsDone == actionsAllowed) {
                baseUnit.resetAction();
                if (mode == 0 || mode == 4)
                    centerOnSprite(Sprite2.focusSprite);
                Sprite2.targetIndex = -1;
                // Modes 1 and 2 skip the target search. Other modes take the first type-14 unit,
                // or type-16 unit with props[1] equal to 7, that lacks flags 4100 and is in range
                // of baseUnit.
                if (mode == 1 || mode == 2) {
                } else
                    for (int i = 0; i < entityCount2; i++) {
                        Sprite2 unit;
                        if ((unit = activeEntities[i]).spriteType == 14 ||
                                (unit.spriteType == 16
                                        && unit.props[1]
                                        == 7)) {
                            if (!unit.hasFlags(4100) &&
                                    isInRange(baseUnit, unit)) {
                                Sprite2.targetIndex = i;
                                break;
                            }
                        }
                    }
                hasTarget = false;
                if (mode == 0 || mode == 4) {
                    if (mode == 4) {
                        // In mode 4, aim mode 2 is chosen when the backdrop is neither 4 nor 1, or
                        // when the tile under baseUnit is not flagged and the skin entry for the
                        // high nibble of its tile flags is positive; otherwise 1.
                        int length1 = tileIndexAt(baseUnit.x, baseUnit.y);
                        baseUnit.setAimMode(
                                ((backdrop != 4 && backdrop != 1)
                                        || !isFlagged(length1)
                                        && activeButtonSkin[
                                        (tileFlags[length1] & 255) >> 4] > 0)
                                        ? 2 : 1);
                    } else
                        baseUnit.setAimMode(0);
                    if (Sprite2.targetIndex >= 0)
                        hasTarget = true;
                }
            }
        }

        // close the gaps left by removed sprites
        if (removeBunchCount > 0) {
            int readIndex = 0;
            for (int writeIndex = 0; writeIndex < allCount; writeIndex++) {
                if (allSprites2[writeIndex] == null) {
                    // readIndex is a read cursor kept ahead of the write index writeIndex. For example,
                    // [A,null,null,B,C] becomes [A,B,C,null,null], and allCount drops from 5 to 3.
                    if (readIndex <= writeIndex) readIndex = writeIndex + 1;
                    for (; readIndex < allCount && allSprites2[readIndex] == null;
                         readIndex++) ;
                    if (readIndex == allCount) break;
                    allSprites2[writeIndex] = allSprites2[readIndex];
                    allSprites2[readIndex] = null;
                }
            }
            allCount -= removeBunchCount;
            // Compaction shifted indices, so the draw order restarts as the identity.
            for (int i = 0; i < allCount; i++) drawOrder[i] = i;
        }
        for (int i = 0; i < effectCount; i++)
            effectList[i].update();
    }


    private static void renderAll() {
        int unused = 0;
        int j2;
        // The draw order is reset only when the count changed; otherwise last frame's order seeds
        // the insertion sort, which is then nearly sorted.
        if (lastDrawCount != allCount) {
            lastDrawCount = allCount;
            for (int i = 0; i < allCount; i++)
                drawOrder[i] = i;
        }
        sortDrawOrder();
        Sprite2 t;
        for (int i = 0; i < allCount; i++) {
            j2 = drawOrder[i];
            // Only sprites with bit 1 of renderFlags set are drawn.
            if (((t = allSprites2[j2]).renderFlags & 1) != 0)
                t.draw();
        }
    }

    private static void clearAll() {
        // Empties every list and resets the draw order for all 150 positions; the grid and the
        // entities array are not touched.
        for (int i = 0; i < activeEntities.length; i++)
            activeEntities[i] = null;
        entityCount2 = 0;
        for (int i = 0; i < allCount; i++)
            allSprites2[i] = null;
        for (int i = 0; i < 150; i++)
            drawOrder[i] = i;
        for (int i = 0; i < effectCount; i++)
            effectList[i] = null;
        for (int i = 0; i < 180; i++)
            allSprites3[i] = null;
        allCount = effectCount = 0;
    }

    // insertion sort of the draw order by depth
    private static void sortDrawOrder() {
        int j = 0;
        for (int i = 1; i < allCount; i++) {
            j = i - 1;
            int i1 = drawOrder[i];
            // Stable insertion sort: an earlier entry moves back when its key is larger, or under
            // the same raised-unit exception used by collectNearby, seen from the other side.
            while (j >= 0 &&
                    (sortKey(allSprites2[drawOrder[j]]) > sortKey(allSprites2[i1]) ||
                            (allSprites2[drawOrder[j]].spriteType == 14 &&
                                    allSprites2[i1].spriteType == 14 &&
                                    allSprites2[drawOrder[j]].isRaised() &&
                                    !allSprites2[i1].isRaised() &&
                                    (!allSprites2[i1].isGrounded() ||
                                            !allSprites2[i1].hasFlags(4160))))) {
                drawOrder[j + 1] = drawOrder[j];
                j--;
            }
            drawOrder[j + 1] = i1;
        }
    }

    private static Sprite2 createSprite(int kind, int id, int type, int x, int y, int speed) {
        Sprite2 sp = new Sprite2(id, x, y, speed);
        // Type 3 means the sprite is placed once into the grid and then leaves the drawn list.
        sp.spriteType = 3;
        sp.parentIndex = -1;
        sp.subType = (short) type;
        // Kinds 0 to 2 map through layerByType, and any larger kind is itself the layer; id 36 is
        // always forced to layer 1.
        byte layer = (byte) (kind <= 2 ? (int) layerByType[kind] : kind);
        if (id == 36)
            layer = 1;
        addSprite(sp, layer);
        return sp;
    }

    private static int indexOfId(int id) {
        // Relies on the first allCount entries being non-null, which the compaction in updateAll
        // keeps true.
        for (int i = 0; i < allCount; i++)
            if (allSprites2[i].objectId == id)
                return i;
        return -1;
    }

    private static Sprite2 createSpriteFromData(int horChage, int startX, int startY, int[] spriteData) {
        // spriteData[0] selects the layer, [1] and [2] go to the constructor, [3] becomes
        // props[0], and a zero in [4] sets bit 0x40000.
        Sprite2 sp = new Sprite2(4, new int[]{spriteData[2]}, spriteData[1], horChage, startX, startY);
        sp.stateFlags |= 0x10000;
        if (spriteData[4] == 0)
            sp.stateFlags |= 0x40000;
        addSprite(sp, layerByType[spriteData[0]]);
        // Registered in the cached list so updateAll refreshes it every pass; cacheIndex records
        // its position there.
        sp.cacheIndex = (byte) Sprite2.cachedCount;
        Sprite2.cachedSprites[Sprite2.cachedCount++] = sp;
        sp.stateFlags &= ~0x200000;
        sp.stateFlags |= 0x400000;
        sp.props = new int[1];
        sp.props[0] = spriteData[3];
        return sp;
    }

    // ring buffer of the last 40 sprites; the oldest leaves the grid
    private static void addRecentSprite(Sprite2 s) {
        // An occupied slot's previous sprite is taken out of the grid, with clipMode 4 repainting
        // its cells at once.
        if (effectList2[flagByte] != null) {
            removeFromGrid(effectList2[flagByte], true);
            Sprite2.discard(effectList2[flagByte]);
        }
        effectList2[flagByte] = s;
        // flagByte cycles through 0..39, which fits in a byte.
        flagByte++;
        flagByte %= 40;
    }
}
