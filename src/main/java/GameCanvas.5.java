/*
 * Renders the level sprite list and switches the active plane group, all through shared static
 * state that must be set up before either method runs. drawSprites clips the main graphics to a
 * rectangle given in tiles (16 px wide, 8 px tall) and draws each sprite from 8-bit fixed-point
 * positions. setScreen picks the group's sequence from dialogueTable and starts its timer. For
 * group 4 it snaps a position to a free tile, places a matching unit there and queues events; all
 * other groups queue one event.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private static int ModeMask;
    private static BitmapFont[] Sprites;
    private static String statusText;
    private static long endTimeMs;
    private static Image backgroundImage;
    private static Exception lastError;
    private static Image backBuffer;
    private static Graphics mainGraphics;
    private static Sprite cursor2;
    private static byte[] byteBuffer;
    private static int[] activeSequence;
    private static int[][] dialogueTable;
    public static Sprite[] units;
    public static int unitCount2;
    private static Sprite currentSprite;
    private static boolean isDragging;
    private static int PlaneGroup;
    private static int actionTimer;
    private static long lastSpawnTime;
    private static int offsetX;
    private static int offsetY;
    private static int viewOffsetX;
    private static int viewHeight;
    public static int[] choiceIndex;
    private static int[] dirtyFlags2;
    public static boolean paused;
    private static boolean busy;
    public static boolean autoMode;
    private static int dragCounter;
    private static boolean finished;
    static int mapWidth;
    private static Sprite[] levelScreens;
    private static int spriteCount;

    private static void drawSprites(int xStart, int yStart, int xspace, int yspace) {
        // Regions left of viewOffsetX use a base 9 tiles further back; for example, viewOffsetX
        // 20, offsetX 5 and xStart 25 give (20-5)<<4 = 240 px.
        int xTileBase = ((xStart < viewOffsetX) ? (viewOffsetX - offsetX - 9) : (viewOffsetX - offsetX)) << 4;
        int yTileBase = ((yStart < viewHeight) ? (viewHeight - offsetY - 17) : (viewHeight - offsetY)) << 3;
        // Clip is converted from tiles to pixels, so drawing stays inside the requested region.
        mainGraphics.setClip(xStart << 4, yStart << 3, xspace << 4, yspace << 3);
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = levelScreens[i];
            // Sprites entries are shared by index, so the frame is set immediately before each
            // draw.
            Sprites[s.spriteIndex].setFrame(s.frame);
            // Positions carry 8 fraction bits; x 0x1800 with originX 0 lands 24 px right of the
            // base.
            s.draw(xTileBase + ((s.x - s.originX) >> 8), yTileBase + ((s.y - s.originY) >> 8));
        }
    }

    private static void setScreen(int PlaneSetID, int PlaneGroup, int x, int y) {
        finished = true;
        GameCanvas.PlaneGroup = PlaneGroup;
        // A plane set of -1 means dragging; any real set resets dragCounter.
        isDragging = PlaneSetID == -1;
        if (!isDragging) {
            dragCounter = 0;
        }
        // Groups above 5 fold down by 5, so group 7 uses row 2 and is then handled as group 2.
        if (GameCanvas.PlaneGroup > 5) {
            activeSequence = dialogueTable[GameCanvas.PlaneGroup - 5];
            GameCanvas.PlaneGroup = GameCanvas.PlaneGroup - 5;
        } else {
            activeSequence = dialogueTable[GameCanvas.PlaneGroup];
        }
        actionTimer = activeSequence[0];
        lastSpawnTime = 0L;
        if ((GameCanvas.PlaneGroup != 1) && (GameCanvas.PlaneGroup != 4) && (GameCanvas.PlaneGroup != -1)) playSound(-2);
        switch (GameCanvas.PlaneGroup) {
            default:
                queueEventNoUnit(5, null, x, y, 0);
                break;
            case 4:
                // Fixed point to pixels (>>8), then pixels to tile column (/16) and row (/8).
                int x2 = (x >> 8) / 16;
                int y2 = (y >> 8) / 8;
                autoMode = false;
                // A blocked tile falls back to its right neighbour, then to the left neighbour,
                // which is not tested.
                if (isBlocked(y2 * mapWidth + x2)) {
                    x2++;
                    if (isBlocked(y2 * mapWidth + x2)) {
                        x2 -= 2;
                    }
                }
                // Tile centre in fixed point; x2 3 gives (48+8)<<8 = 14336.
                int x3 = (x2 << 4) + 8 << 8;
                int y3 = (y2 << 3) + 4 << 8;
                // first waiting unit of this plane set, or any pending one when no set is given
                int matchIndex = -1;
                for (int i = 0; i < unitCount2; i++) {
                    if ((units[i].stats[4] == 2) && (((PlaneSetID >= 0) && (PlaneSetID == units[i].stats[3])) || ((PlaneSetID < 0) && (units[i].stats[3] >= 10)))) {
                        matchIndex = i;
                        break;
                    }
                }
                if (matchIndex >= 0) {
                    currentSprite = units[matchIndex];
                    currentSprite.setState(4);
                    currentSprite.layer = 7;
                    // Clears bit 0x40000 of flags.
                    currentSprite.flags &= -262145;
                    currentSprite.x = x3;
                    currentSprite.y = y3 - toScreenY(y3);
                    addActor(130, 1, x3, y3, 19);
                    // Second actor sits 23808/256 = 93 px above the first.
                    addActor(130, 0, x3, y3 - (23808), 19);
                    currentSprite.dirty = true;
                    if (currentSprite.stats[3] >= 10) {
                        // A pending set code minus 10 becomes 0 when it equals choiceIndex[0],
                        // else 1; 12 with choiceIndex[0] 2 gives 0.
                        currentSprite.stats[3] -= 10;
                        currentSprite.stats[3] = (currentSprite.stats[3] == choiceIndex[0]) ? 0 : 1;
                        paused = false;
                        busy = false;
                        setViewMode(2);
                    }
                }
                queueEventNoUnit(7, null, x3, y3, 0);
                break;
        }
        // Runs even after setViewMode(2) above, so mode 5 is the one left in place.
        setViewMode(5);
        if (PlaneSetID >= 0) {
            // Only a real plane set clears its dirty entry and raises bit 16 of ModeMask.
            dirtyFlags2[PlaneSetID] = 0;
            ModeMask = ModeMask | 16;
        }
    }
}
