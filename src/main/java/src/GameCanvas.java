/*
 * Runs a game canvas whose frame thread repaints at a fixed rate while the key callbacks fill a
 * bit mask and a 32-entry queue. Static state holds the sprites, a map grid, sounds, packed
 * resources and save data. Sprites sit in a draw list sorted by layer and in a grid of 16×8-pixel
 * cells. Each cell and each sprite's neighbour list is a chain of slots in the shared
 * cacheScreens/nextLinks arrays, and all chains draw on one free list, so a slot must be unlinked
 * before freeSlot takes it back. unpackSprites must run before getResource, and startGame must run
 * before the frame loop.
 */
import com.samsung.util.AudioClip;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private static int[][] intTables;
    private static BitmapFont[] animations;
    private static boolean paused;
    private static String statusText;
    static int missionIndex;
    private static boolean muted;
    private static long lastTickTime;
    private static long frameStart;
    private static long endTimeMs;
    private static Exception lastError;
    private static boolean musicEnabled;
    /**
     * Public cursor state, readable by other classes without accessors.
     */
    public static int cursorX;
    public static int cursorY;
    public static int cursorMode;
    private static Sprite cursorSprite;
    private static long lastUpdateTime;
    private static long pauseTime;
    private static Sprite selectedSprite;
    private static byte[] levelData;
    private static int[][] levelTables;
    /**
     * Sprite coordinates are fixed point with 8 fractional bits, so the grid code shifts them
     * right by 8 to get pixels.
     */
    private static int[] tileIndices;
    private static int[] tileTypes;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    private static boolean loading;
    static boolean gameOver;
    static boolean victory;
    private static boolean redrawAll;
    static int turn;
    private static byte[] missionStates;
    private static byte[][] stringTables;
    public static int selectedIndex;
    private static int[] clipRect;
    static int[][] unitStats;
    private static int[] unitCosts;
    private static short[] pathX;
    private static short[] pathY;
    public static Sprite[] armyUnits;
    public static int armyCount;
    public static Sprite focusSprite;
    public static int focusIndex;
    static int subState;
    private static boolean tutorialEnabled;
    private static boolean[] campaignUnlocked;
    private static boolean[] campaignStarted;
    private static boolean[] campaignCompleted;
    private static int[] campaignProgress;
    private static int[] campaignLength;
    private static Sprite camera;
    static int viewOffsetY;
    public static int[] teamPalettes;
    private static boolean showGrid;
    private static boolean showHud;
    private static boolean showMenu;
    private static boolean showHelp;
    private static boolean mapVisible;
    private static int[] missionScores;
    private static int gold;
    private static int rank;
    static int mapWidth;
    static int mapHeight;
    private static int[] animationFlags;
    private static boolean vibrationEnabled;
    private static byte difficulty;
    /**
     * Head of the free list of link slots, chained through nextLinks.
     */
    private static short freeSlotHead;
    /**
     * Sprite held by each link slot; nextLinks at the same index gives the next slot in that
     * chain, with -1 ending it.
     */
    static Sprite[] cacheScreens;
    static short[] nextLinks;
    /**
     * Head slot of each map cell's sprite chain, indexed by column plus row times mapWidth; -1
     * marks an empty cell.
     */
    private static short[] cellHeads;
    private static Sprite[] overlapUnits;
    /**
     * Raised once per collectNearby call so that a sprite reached through several cells is tested
     * only once.
     */
    private static int visitCounter;
    static int placeCounter;
    /**
     * Cell rectangle that still needs redrawing, widened by every grid insert and removal.
     */
    private static int dirtyMinX;
    private static int dirtyMaxX;
    private static int dirtyMinY;
    private static int dirtyMaxY;
    private static Sprite[] allSprites;
    private static int spriteCount;
    private static Sprite[] templateActors;
    static int unitCount;
    static Sprite[] units;
    private static byte[] typeLayers;
    static byte[] saveData;
    private static boolean soundEnabled;
    private static long lastSoundTime;
    private static AudioClip[] sounds;
    private static long longSoundStart;
    private static int inputLockFrames;
    private static int keyState;
    private static int keysJustPressed;
    private static int keysJustReleased;
    private static int keyHoldTime;
    private static int keysDown;
    private static int keysReleased;
    /**
     * Ring buffer of pressed-key bits, 32 entries long; keyQueueTail is the next write slot.
     */
    private static int[] keyQueue;
    private static int keyQueueTail;
    private static int keyQueueSize;
    /**
     * Start of each resource group's range of index entries; group g covers entries packOffsets[g]
     * through packOffsets[g+1].
     */
    private static int[] packOffsets;
    private static byte[] packedBlob;
    private static short[] offsets;
    /**
     * A negative value means stopped or stopping; startGame runs only while it is negative, and
     * the frame loop runs while it is zero or more.
     */
    static int gameState;
    private static Display display;
    private static boolean exitRequested;
    private static MIDlet midlet;
    /**
     * Target frame length in milliseconds, used by run to pace the frame loop.
     */
    private static int frameDelayMs = 71;
    private long lastFrameTime;
    private Image backBuffer = null;
    private Graphics backGraphics = null;
    private static Random random;
    private static RecordStore recordStore;

    // Returns a link slot to the free list.
    static void freeSlot(short slot) {
        // Dropping the sprite reference lets it be collected; the freed slot becomes the new head
        // and links to the former head.
        cacheScreens[slot] = null;
        nextLinks[slot] = freeSlotHead;
        freeSlotHead = slot;
    }

    static void processUnit(Sprite unit, int flags, int range, Sprite other, boolean immediate) {
        // Ignores null sprites, type 1 sprites and the sprite with id 12000.
        if (unit != null && unit.type != 1 && unit.id != 12000) {
            // When flags has bit 0x10 set, type 14 sprites are left alone.
            if (unit.type == 14 && (flags & 0x10) != 0x0) {
                return;
            }
            // Resetting the shared counter before collectHits means hitList holds only this call's
            // hits.
            Sprite.hitCount = 0;
            unit.collectHits(flags, range, true);
            for (int i = 0x0; i < Sprite.hitCount; ++i) {
                // Each hit is reinserted into the grid and added to other's near list, with the
                // redraw deferred to the dirty rectangle.
                updateGridCell(Sprite.hitList[i], other, false);
            }
        }
    }

    // Links the sprite into every map cell its bounds cover and marks the area for redraw.
    private static void updateGridCell(Sprite unit, Sprite other, boolean redrawNow) {
        if (!unit.isVisible()) {
            return;
        }
        // Type 12 sprites take their palette from their team (stats[3]); the rest take it from
        // their animation.
        if (unit.type == 12) {
            unit.paletteIndex = (byte) teamPalettes[unit.stats[3]];
        } else {
            unit.paletteIndex = (byte) animations[unit.animIndex].getPaletteIndex();
        }
        boolean placed = false;
        unit.computeBounds();
        // Pixel bounds become cell bounds clamped to the map. For example, x1 = 0x2800 is 40 px,
        // which is column 2.
        int left = (unit.x1 >> 8) / 16 > 0 ? (unit.x1 >> 8) / 16 : 0;
        int top = (unit.y1 >> 8) / 8 > 0 ? (unit.y1 >> 8) / 8 : 0;
        int right = (unit.x2 >> 8) / 16 < mapWidth - 1 ? (unit.x2 >> 8) / 16 : mapWidth - 1;
        int bottom = (unit.y2 >> 8) / 8 < mapHeight - 1 ? (unit.y2 >> 8) / 8 : mapHeight - 1;
        int cell = left + top * mapWidth;
        for (int row = top; row <= bottom; ++row) {
            for (int col = left; col <= right; ++col, ++cell) {
                placed = true;
                cellHeads[cell] = insertIntoCell(unit, cellHeads[cell]);
            }
            // Skips from one past the right column to the left column of the next row. With
            // mapWidth 20 and columns 2–4, the cell index moves 3 plus 17, which is one full row.
            cell += mapWidth - (right - left + 1);
        }
        if (other != null && placed) {
            other.nearHead = insertIntoCell(unit, other.nearHead);
        }
        // Storing the covered span lets removeFromGrid revisit exactly these cells later without
        // recomputing bounds.
        unit.inGrid = placed;
        unit.gridX0 = (short) left;
        unit.gridY0 = (short) top;
        unit.gridSpanX = (byte) (right - left);
        unit.gridSpanY = (byte) (bottom - top);
        unit.placeStamp = -1;
        // The old neighbour list no longer matches the new position, so it is dropped here and
        // rebuilt later by collectNearby.
        unlinkUnit(unit);
        // In state 4 an immediate redraw is allowed; otherwise the area is merged into the dirty
        // rectangle.
        if (gameState == 4 && redrawNow) {
            invalidateTiles(left, top, right - left + 1, bottom - top + 1);
        } else {
            dirtyMinX = dirtyMinX < left ? dirtyMinX : left;
            dirtyMaxX = dirtyMaxX > right ? dirtyMaxX : right;
            dirtyMinY = dirtyMinY < top ? dirtyMinY : top;
            dirtyMaxY = dirtyMaxY > bottom ? dirtyMaxY : bottom;
        }
        placeCounter++;
        // createStaticSprite marks new static sprites as type 3, and they become type 0 on their
        // first placement.
        if (unit.type == 3) {
            unit.type = 0;
        }
    }

    /**
     * Walks the cells recorded by the last placement and takes out this sprite's first link in
     * each cell, then drops its neighbour list and widens the dirty rectangle.
     */
    static void removeFromGrid(final Sprite c8, final boolean b3) {
        final short n8 = c8.gridX0;
        final short n9 = c8.gridY0;
        final int n10 = c8.gridX0 + c8.gridSpanX;
        final int n11 = c8.gridY0 + c8.gridSpanY;
        int n12 = n8 + n9 * GameCanvas.mapWidth;
        for (int i = n9; i <= n11; ++i) {
            for (int j = n8; j <= n10; ++j) {
                // If the sprite heads the chain, the head moves on; otherwise the loop finds the
                // predecessor and splices the link out.
                if (GameCanvas.cellHeads[n12] != -1) {
                    if (GameCanvas.cacheScreens[GameCanvas.cellHeads[n12]] == c8) {
                        final short n13 = GameCanvas.cellHeads[n12];
                        GameCanvas.cellHeads[n12] = GameCanvas.nextLinks[GameCanvas.cellHeads[n12]];
                        freeSlot(n13);
                    }
                    else {
                        short cellHeads2 = GameCanvas.cellHeads[n12];
                        while (GameCanvas.nextLinks[cellHeads2] != -1 && GameCanvas.cacheScreens[GameCanvas.nextLinks[cellHeads2]] != c8) {
                            cellHeads2 = GameCanvas.nextLinks[cellHeads2];
                        }
                        if (GameCanvas.nextLinks[cellHeads2] != -1) {
                            final short n14 = GameCanvas.nextLinks[cellHeads2];
                            GameCanvas.nextLinks[cellHeads2] = GameCanvas.nextLinks[GameCanvas.nextLinks[cellHeads2]];
                            freeSlot(n14);
                        }
                    }
                }
                ++n12;
            }
            n12 += GameCanvas.mapWidth - (n10 - n8 + 1);
        }
        unlinkUnit(c8);
        c8.inGrid = false;
        dirtyMinX = ((dirtyMinX < n8) ? dirtyMinX : n8);
        dirtyMaxX = ((dirtyMaxX > n10) ? dirtyMaxX : n10);
        dirtyMinY = ((dirtyMinY < n9) ? dirtyMinY : n9);
        dirtyMaxY = ((dirtyMaxY > n11) ? dirtyMaxY : n11);
    }

    /**
     * Tells every sprite in this sprite's neighbour list to forget it, then frees each link slot.
     */
    static void unlinkUnit(final Sprite c8) {
        if (c8 != null && c8.cellListHead != -1) {
            short next;
            for (short slot = c8.cellListHead; slot != -1; slot = next) {
                // The successor is read first because freeSlot overwrites nextLinks[slot].
                next = GameCanvas.nextLinks[slot];
                GameCanvas.cacheScreens[slot].removeNeighbour(c8);
                freeSlot(slot);
            }
            c8.cellListHead = -1;
        }
    }

    // Finds the sprites overlapping this one and links both ways, in sorted order.
    static void collectNearby(final Sprite sprite1) {
        if (sprite1.type != 1 && sprite1.id != 12000) {
            if (sprite1.id == 3333) {
                return;
            }
            // Sprites already in the grid are skipped; only sprites not yet placed collect
            // neighbours here.
            if (sprite1.inGrid) {
                return;
            }
            unlinkUnit(sprite1);
            visitCounter++;
            // The bounds become a clamped cell rectangle, the same way updateGridCell computes it.
            int[] bounds = sprite1.getBounds();
            int topLeftX = (bounds[0] >> 8) / 16 > 0 ? (bounds[0] >> 8) / 16 : 0;
            int topLeftY = (bounds[1] >> 8) / 8 > 0 ? (bounds[1] >> 8) / 8 : 0;
            int bottomRightX = (bounds[2] >> 8) / 16 < GameCanvas.mapWidth - 1 ? (bounds[2] >> 8) / 16 : GameCanvas.mapWidth - 1;
            int bottomRightY = (bounds[3] >> 8) / 8 < GameCanvas.mapHeight - 1 ? (bounds[3] >> 8) / 8 : GameCanvas.mapHeight - 1;
            int found = 0;
            int tileX = topLeftX + topLeftY * GameCanvas.mapWidth;
            while (topLeftY <= bottomRightY) {
                for (int i = topLeftX; i <= bottomRightX; ++i, ++tileX) {
                    for (short n8 = GameCanvas.cellHeads[tileX]; n8 != -1; n8 = GameCanvas.nextLinks[n8]) {
                        Sprite sprite2 = GameCanvas.cacheScreens[n8];
                        // The stamp comparison stops a sprite that spans several cells from being
                        // tested, or linked, more than once.
                        if (sprite2.visitStamp != visitCounter) {
                            sprite2.visitStamp = visitCounter;
                            // A candidate needs a larger sort key, or must meet the special case
                            // for two type 14 sprites. When this sprite's id is 12400, only some
                            // flagged sprites of types 14, 15 and 16 qualify.
                            if ((getSortKey(sprite1) < getSortKey(sprite2) || (sprite1.type == 14 && sprite2.type == 14 && !sprite1.isMobile() && (!sprite1.isSuppressed() || !sprite1.hasFlag(4160)) && sprite2.isMobile())) && ((sprite1.id != 12400) || (sprite2.type == 16 && (sprite2.stats[15] & 0x4) != 0x0 && !sprite2.hasFlag(4)) || (sprite2.type == 14 && !sprite2.hasFlag(4096)) || (sprite2.type == 15 && !sprite2.hasFlag(4096)))) {
                                sprite2.computeBounds();
                                // intersection of both bounding boxes
                                clipRect[0] = sprite2.x1 > bounds[0] ? sprite2.x1 : bounds[0];
                                clipRect[1] = sprite2.y1 > bounds[1] ? sprite2.y1 : bounds[1];
                                clipRect[2] = sprite2.x2 < bounds[2] ? sprite2.x2 : bounds[2];
                                clipRect[3] = sprite2.y2 < bounds[3] ? sprite2.y2 : bounds[3];
                                // Sprites that touch only along an edge have a zero-area
                                // intersection, so they are not counted.
                                if (clipRect[0] < clipRect[2] && clipRect[1] < clipRect[3]) {
                                    GameCanvas.overlapUnits[found++] = sprite2;
                                }
                            }
                        }
                    }
                }
                ++topLeftY;
                tileX += GameCanvas.mapWidth - (bottomRightX - topLeftX + 1);
            }
            sortUnitsByCost(GameCanvas.overlapUnits, found);
            // The overlapping sprites are inserted in reverse of their sorted order, and each pair
            // is linked both ways so either side can later remove the other through unlinkUnit.
            for (int i = found - 1; i >= 0; --i) {
                sprite1.cellListHead = insertIntoCell(GameCanvas.overlapUnits[i], sprite1.cellListHead);
                GameCanvas.overlapUnits[i].cellListHead = insertIntoCell(sprite1, GameCanvas.overlapUnits[i].cellListHead);
            }
        }
    }

    /**
     * Layer is shifted left 18 bits, so it outweighs any posY plus depth difference below 262144.
     * For layer 1, posY 1000 and depth 20 the key is 263164.
     */
    private static int getSortKey(final Sprite c8) {
        // Type 14 sprites with stats[35] bit 4 set get a key 10 lower, so they sort just before
        // equal peers.
        if (c8.type == 14 && (c8.stats[35] & 0x4) != 0x0) {
            return c8.posY + c8.depth + (c8.layer << 18) - 10;
        }
        return c8.posY + c8.depth + (c8.layer << 18);
    }

    /**
     * Stamps with the current placeCounter, then gathers neighbours for the sprite's children and
     * for the children of its first two childAt entries.
     */
    static void markNeighbours(final Sprite sprite) {
        if (sprite == null) {
            return;
        }
        for (int i = 0; i < sprite.children.length; ++i) {
            if (sprite.children[i] != null) {
                sprite.children[i].placeStamp = GameCanvas.placeCounter;
                collectNearby(sprite.children[i]);
            }
        }
        for (int j = 0; j < 2; ++j) {
            final Sprite unit2 = sprite.childAt(j);
            if (unit2 != null) {
                for (int k = 0; k < unit2.children.length; ++k) {
                    if (unit2.children[k] != null) {
                        unit2.children[k].placeStamp = GameCanvas.placeCounter;
                        collectNearby(unit2.children[k]);
                    }
                }
            }
        }
    }

    /**
     * Linear scan of cell n's chain; returns true if any link holds the given sprite.
     */
    static boolean containsUnit(final int n, final Sprite sprite) {
        for (short first = GameCanvas.cellHeads[n]; first != -1; first = GameCanvas.nextLinks[first]) {
            if (GameCanvas.cacheScreens[first] == sprite) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the template slot holding the given id, or -1 when none of the 165 slots match.
     */
    private static int findUnitIndex(final int n) {
        for (int i = 0; i < 165; ++i) {
            if (GameCanvas.templateActors[i] != null && GameCanvas.templateActors[i].id == n) {
                return i;
            }
        }
        return -1;
    }

    // Registers the sprite and inserts it into the draw list ordered by layer.
    private static void addUnit(final Sprite unit, final byte layer) {
        // Type 14 sprites are also added to the army list, even when the draw list is full.
        if (unit.type == 14) {
            armyUnits[armyCount++] = unit;
        }
        unit.layer = layer;
        // When the draw list holds 150 sprites the new one gets a layer but is not registered or
        // drawn.
        if (spriteCount == 150) {
            return;
        }
        for (int i = 0; i < 165; ++i) {
            if (templateActors[i] == null) {
                templateActors[i] = unit;
                break;
            }
        }
        int pos;
        // Moves back only past entries with a higher layer, so equal layers keep their insertion
        // order. Adding layer 1 to layers [0,1,1,2] puts it at index 3 and shifts the 2 to index
        // 4.
        for (pos = spriteCount; pos > 0 && allSprites[pos - 1].layer > layer; --pos) {}
        for (int i = spriteCount; i > pos; --i) {
            allSprites[i] = allSprites[i - 1];
        }
        allSprites[pos] = unit;
        spriteCount++;
    }

    /**
     * Empties the unit array, the draw list and the template slots. The grid chains and the army
     * list are not touched.
     */
    private static void clearSprites() {
        for (int i = 0; i < units.length; ++i) {
            units[i] = null;
        }
        unitCount = 0;
        for (int i = 0; i < spriteCount; ++i) {
            GameCanvas.allSprites[i] = null;
        }
        for (int i = 0; i < 165; ++i) {
            GameCanvas.templateActors[i] = null;
        }
        spriteCount = 0;
    }

    private static Sprite createStaticSprite(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final Sprite sprite = new Sprite(n2, n4, n5, n6);
        sprite.type = 3;
        sprite.linkedIndex = -1;
        sprite.id2 = (short)n3;
        // Kinds 0–2 take their layer from typeLayers; larger values are used directly as the
        // layer. Image 36 is always drawn on layer 1.
        byte layer = (byte) (n <= 2 ? GameCanvas.typeLayers[n] : n);
        if (n2 == 36) {
            layer = 1;
        }
        addUnit(sprite, layer);
        return sprite;
    }

    /**
     * Packs settings into saveData: a marker at byte 0, option flags at bytes 2–7, mission states
     * at 58–69, scores as four-byte values at 70–117, and four bytes per campaign at 190–209. The
     * record is then written to record 1, or added as a new record when the store is empty.
     */
    private static void saveGame() {
        final byte[] data = GameCanvas.saveData;
        try {
            writeByte(data, 0, (byte)8);
            writeByte(data, 2, boolToByte(musicEnabled));
            writeByte(data, 3, boolToByte(vibrationEnabled));
            writeByte(data, 4, boolToByte(tutorialEnabled));
            writeByte(data, 7, (byte)missionIndex);
            writeByte(data, 5, (byte)rank);
            // Byte 6 is written back unchanged, so its value survives every save.
            writeByte(data, 6, saveData[6]);
            System.arraycopy(missionStates, 0, data, 58, 12);
            for (int n = 0; n < 12; ++n) {
                writeInt(data, 58 + 12 + (n << 2), missionScores[n]);
            }
            int n2 = 0;
            for (int n3 = 0; n3 < 5; ++n3) {
                writeByte(data, 190 + n2++, boolToByte(campaignUnlocked[n3]));
                writeByte(data, 190 + n2++, (byte)campaignProgress[n3]);
                writeByte(data, 190 + n2++, boolToByte(campaignStarted[n3]));
                writeByte(data, 190 + n2++, boolToByte(campaignCompleted[n3]));
            }
            final byte[] array = data;
            final String s = "PanzerGeneral";
            try {
                openRecordStore(s);
                if (GameCanvas.recordStore.getNumRecords() > 0) {
                    GameCanvas.recordStore.setRecord(1, array, 0, array.length);
                }
                else {
                    GameCanvas.recordStore.addRecord(array, 0, array.length);
                }
            }
            catch (RecordStoreException ex) {}
            closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Restores the starting progress; when the argument is true it also saves it at once.
     */
    private static void resetGameData(final boolean b) {
        boolean b2;
        // The byte 6 flag is read before saveData is replaced, so a reset keeps it.
        if (GameCanvas.saveData != null && GameCanvas.saveData[6] != 0) {
            b2 = true;
        }
        else {
            b2 = false;
        }
        GameCanvas.tutorialEnabled = true;
        GameCanvas.saveData = new byte[210];
        GameCanvas.missionIndex = 0;
        writeByte(GameCanvas.saveData, 6, boolToByte(b2));
        for (int i = 0; i < 5; ++i) {
            // All five campaigns start unlocked at step 1; campaign 2 is then locked again, and
            // campaign 4 starts at its full length.
            GameCanvas.campaignUnlocked[i] = true;
            GameCanvas.campaignProgress[i] = 1;
            GameCanvas.campaignStarted[i] = false;
            GameCanvas.campaignCompleted[i] = false;
        }
        GameCanvas.campaignUnlocked[1] = true;
        GameCanvas.campaignUnlocked[2] = false;
        GameCanvas.campaignProgress[4] = GameCanvas.campaignLength[4];
        GameCanvas.missionScores = new int[12];
        GameCanvas.missionStates = new byte[12];
        GameCanvas.gold = 0;
        GameCanvas.rank = 0;
        if (b) {
            saveGame();
        }
    }

    private static void playAnimation(final int n, final int drawX, final int drawY, final int animState, final int drawState) {
        GameCanvas.animations[n].setDrawState(drawX, drawY, animState, 0);
    }

    /**
     * Addition binds tighter than the shift, so the sum is shifted: 0x1000 plus a camera posX of
     * 0x0500 gives 0x1500 >> 8 = 21.
     */
    static final int toScreenX(final int n) {
        return n + GameCanvas.camera.posX >> 8;
    }

    /**
     * viewOffsetY is added after the shift, so it is counted in whole pixels.
     */
    static final int toScreenY(final int n) {
        return (n + GameCanvas.camera.posY >> 8) + GameCanvas.viewOffsetY;
    }

    private static void loadAnimation(final int n, final int n2) {
        final byte[] bytes = readBytes(n2);
        // Data of 20 bytes or fewer leaves the slot unchanged; only the low byte of the
        // animation's flags goes to the loader.
        if (bytes.length > 20) {
            GameCanvas.animations[n] = new BitmapFont();
            GameCanvas.animations[n].loadFrom(bytes, 0, GameCanvas.animationFlags[n] & 0xff, 1);
        }
    }

    private static int toCameraX(final int n) {
        return (n << 8) - GameCanvas.camera.posX;
    }

    private static int toCameraY(final int n) {
        // Derives the value from row 126 less viewOffsetY, shifted to fixed point, and then
        // subtracts the camera's posY.
        return (126 - GameCanvas.viewOffsetY << 8) - GameCanvas.camera.posY;
    }

    static void setFlag(final int n, final int n2) {
        // -1 means no flags set and is turned into 0 before the OR; otherwise setting bit 3 would
        // leave -1 instead of 8.
        if (GameCanvas.animationFlags[n] == -1) {
            GameCanvas.animationFlags[n] = 0;
        }
        GameCanvas.animationFlags[n] |= 1 << n2;
    }

    static void playSound(final int index) {
        // Index -2 and out-of-range indices do nothing, and so does any index while muted, when
        // sound is off, or when no clip is loaded.
        if (!muted && index != -2) {
            if (index >= 0 && index < sounds.length && soundEnabled && sounds[index] != null) {
                lastSoundTime = System.currentTimeMillis();
                sounds[index].play(1, 5);
                // Start of sound 12 is remembered separately; stopSounds clears it.
                if (index == 12) {
                    longSoundStart = lastSoundTime;
                }
            }
        }
    }

    private static void stopSounds() {
        longSoundStart = 0L;
        for (int i = 0; i < sounds.length; ++i) {
            if (sounds[i] != null) {
                sounds[i].stop();
            }
        }
    }

    // Blocks key input for the given time and clears all pending key state.
    private static void lockInput(final int frames) {
        // The lock only grows, so a shorter request never cuts short a longer lock already
        // running.
        if (frames > inputLockFrames) {
            inputLockFrames = frames;
        }
        keyState = 0;
        keysJustPressed = 0;
        keysJustReleased = 0;
        keysDown = 0;
        keysReleased = 0;
        keyQueueTail = 0;
        keyQueueSize = 0;
    }

    /**
     * Ignored while input is locked. Otherwise the key's bit is added to the held mask and to the
     * ring buffer.
     */
    protected final void keyPressed(final int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }
        final int bit = mapKey(keyCode);
        if (gameState == 4 && subState == 0 && (0 & bit) != 0) {
            return;
        }
        keysDown |= bit;
        keyQueue[keyQueueTail] = bit;
        // The tail wraps with & 0x1f, so 31 goes to 0. Once the size reaches 32 it stays there and
        // each new key overwrites the oldest one.
        keyQueueTail = keyQueueTail + 1 & 0x1f;
        if (keyQueueSize < 32) {
            keyQueueSize++;
        }
    }

    /**
     * Repeats only refresh the held mask and never reach the queue, so holding a key adds a single
     * queue entry.
     */
    protected final void keyRepeated(final int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }
        final int bit = mapKey(keyCode);
        if (gameState == 4 && subState == 0 && (0 & bit) != 0) {
            return;
        }
        keysDown |= bit;
    }

    /**
     * Releases are recorded even while input is locked, and they restart the hold timer.
     */
    protected final void keyReleased(final int keyCode) {
        keysReleased |= mapKey(keyCode);
        keyHoldTime = 0;
    }

    // Maps a key code to its input bit.
    private static int mapKey(final int n) {
        // Negative codes are made positive before the switch.
        int n2 = n;
        if (n2 < 0) {
            n2 = -n2;
        }
        switch (n2) {
            case -11: {
                return 1 << 22;
            }
            case -8: {
                return 8388608;
            }
            case 1: {
                return 1024;
            }
            case 2: {
                return 2048;
            }
            case 3: {
                return 4096;
            }
            case 4: {
                return 8192;
            }
            case 5: {
                return 16384;
            }
            case 6: {
                return 65536;
            }
            case 7: {
                return 32768;
            }
            case 10: {
                return 1048576;
            }
            case 11: {
                return 1 << 21;
            }
            case 35: {
                return 524288;
            }
            case 42: {
                return 262144;
            }
            // The digit keys '0' to '9' (codes 48–57) map to bits 0 through 9. The '#' and '*'
            // codes, 35 and 42, get bits 19 and 18.
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 255: {
                return 131072;
            }
            // Unknown codes give 0, which adds nothing when ORed into the masks.
            default: {
                return 0;
            }
        }
    }

    // Copies the selected resource groups out of the packed data and rebuilds the offset table.
    private static void unpackSprites(final byte[] data, final byte[] array, final int[] array2) {
        // The first pass adds up the byte length of each chosen group so the blob can be allocated
        // once. Group 19 is always skipped.
        int n = 0;
        for (int i = 0; i < array2.length; ++i) {
            int n2;
            if ((n2 = array2[i]) == 19) {
                continue;
            }
            // Each index entry is a 16-bit value at byte position index×2, masked to unsigned. A
            // group's length is its end offset minus its start offset.
            n += (readShort(array, GameCanvas.packOffsets[n2 + 1] << 1) & 0xFFFF) - (readShort(array, GameCanvas.packOffsets[n2] << 1) & 0xFFFF);
        }
        final byte[] data2 = new byte[n];
        final short[] offsets = new short[688];
        int arrayOffset = 0;
        for (int j = 0; j < array2.length; ++j) {
            int n3;
            if ((n3 = array2[j]) == 19) {
                continue;
            }
            final int n4 = readShort(array, GameCanvas.packOffsets[n3] << 1) & 0xFFFF;
            final int n5 = (readShort(array, GameCanvas.packOffsets[n3 + 1] << 1) & 0xFFFF) - n4;
            System.arraycopy(data, n4, data2, arrayOffset, n5);
            for (int k = GameCanvas.packOffsets[n3]; k <= GameCanvas.packOffsets[n3 + 1]; ++k) {
                // Rebases every offset in the group to its new place. A group starting at 5000 and
                // copied to 1200 turns entry 5100 into 1300.
                offsets[k] = (short)((readShort(array, k << 1) & 0xFFFF) - (n4 - arrayOffset));
            }
            arrayOffset += n5;
        }
        GameCanvas.packedBlob = data2;
        GameCanvas.offsets = offsets;
    }

    /**
     * Returns a copy of resource n, bounded by its own offset and the next one; unpackSprites must
     * have filled offsets and packedBlob first.
     */
    private static byte[] getResource(final int n) {
        final short n3 = GameCanvas.offsets[n];
        final short n4 = GameCanvas.offsets[n + 1];
        final byte[] array = new byte[n4 - n3];
        System.arraycopy(GameCanvas.packedBlob, n3, array, 0, n4 - n3);
        return array;
    }

    private static String bytesToString(final byte[] bytes) {
        try {
            // Uses the platform's default encoding; any failure gives null.
            return new String(bytes);
        }
        catch (Exception ex) {
            return null;
        }
    }

    protected final void startGame() {
        // A non-negative state means the game is already running, so a second call does nothing.
        if (gameState >= 0) {
            return;
        }
        backBuffer = Image.createImage(getWidth(), getHeight());
        backGraphics = backBuffer.getGraphics();
        final long currentTimeMillis = System.currentTimeMillis();
        if (random == null) {
            // Seeding from the clock gives a different random sequence each run.
            random = new Random(currentTimeMillis);
        }
        else {
            random.setSeed(currentTimeMillis);
        }
        // The state is set before the thread starts; otherwise run would see a negative state and
        // exit at once.
        gameState = 0;
        new Thread(this).start();
    }

    public final void sizeChanged(final int n, final int n2) {
    }

    private void showCanvas() {
        if (GameCanvas.display.getCurrent() != this) {
            GameCanvas.display.setCurrent(this);
        }
    }

    protected final void requestExit() {
        // The frame loop sees this at its next check, then frees the back buffer and destroys the
        // MIDlet.
        gameState = -1;
    }

    public final void run() {
        try {
            this.showCanvas();
            GameCanvas.exitRequested = false;
            while (gameState >= 0) {
                this.repaint();
                this.serviceRepaints();
                // Clamping to the present stops a clock that jumped backwards from producing a
                // negative elapsed time and an oversized sleep.
                this.lastFrameTime = Math.min(this.lastFrameTime, System.currentTimeMillis());
                try {
                    // Sleeps for whatever is left of the frame, at least 1 ms: a 30 ms frame
                    // sleeps 41 ms, and a 100 ms frame sleeps 1 ms.
                    Thread.sleep(Math.max(1L, GameCanvas.frameDelayMs - (System.currentTimeMillis() - this.lastFrameTime)));
                }
                catch (Exception ex) {}
                this.lastFrameTime = System.currentTimeMillis();
            }
        }
        catch (Exception ex2){
            // Any error in the loop ends the game rather than leaving the thread stuck.
            gameState = -1;
        }
        backBuffer = null;
        backGraphics = null;
        System.gc();
        // Cleanup runs after both a normal exit and an error, then asks the platform to end the
        // MIDlet.
        midlet.notifyDestroyed();
    }
}
