/*
 * Draws one frame onto clipGraphics, with the layout chosen by screenState. State 12 draws a
 * letterboxed scene, state 11 a backdrop followed by updateFrame, and states 0, 1, 110 and 111 the
 * scrolling map with sorted sprites, overlays, countdown, banner, top and side bars and bottom
 * labels. Nearly all input comes from static fields set elsewhere. dirtyFlags bits carry work
 * across frames: some regions are painted only while their bit is set and the bit is then cleared,
 * and drawing a change marker sets a bit so the next frame paints over it. While inBattle is set,
 * a centred text panel is drawn last, over any state.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Shared game state and the main frame-drawing routine, which paints the map, sprites,
// overlays and the top and bottom bars.
public final class GameEngine extends Canvas implements Runnable {
    private static byte[] levelData;
    /**
     * Colours cycled for the active team's blinking outline; renderFrame reads only entries 0 to
     * 3.
     */
    private static int[] scanCols;
    /**
     * Rows of at least two colours; renderFrame picks a row through selectSpriteState and uses
     * entries 0 and 1 as the gradient ends of a top-bar meter.
     */
    private static int[][] tileMap;
    /**
     * Bit set of pending repaints: bit 0 the whole top bar, bits 1 and 2 the left and right meter
     * strips, bit 4 the side bars, bit 6 the countdown number, bits 10 and 11 the bottom labels;
     * the value -1 forces a full tile-buffer rebuild.
     */
    private static int dirtyFlags;
    static Screen[] sprites;
    private static Screen currentSound;
    private static Screen activeSprite;
    private static Screen auxFont;
    /**
     * Read only while inBattle is set: the panel shows a seconds count while it reports connected
     * with state 2.
     */
    private static Session engine;
    private static String statusText;
    static String infoText;
    static int selectedOption;
    private static boolean inBattle;
    private static long clockMillis;
    private static long frameTime;
    private static Image backBuffer;
    private static boolean soundOn;
    static Image spriteSheet;
    static Graphics graphics;
    /**
     * Five shorts per particle for 80 particles: x, y, x extent, y extent, and a field whose zero
     * value enlarges the dot.
     */
    private static short[] particles;
    private static boolean particlesActive;
    private static int fadeTarget;
    private static boolean pauseRequested;
    private static int animFrame;
    private static int animationPhase;
    public static int heading;
    public static int elevation;
    private static int mode;
    private static boolean gameOver;
    private static int animStep;
    /**
     * Slots 0 to 4 hold tracked units and slots 5 to 9 the marker that follows each of them, so
     * the array needs at least ten entries.
     */
    private static Unit[] actors;
    static int gameState2;
    static boolean settingEnabled;
    static int phaseCounter;
    private static boolean hudVisible;
    private static boolean inputLocked;
    private static boolean[] unlockedLevels;
    private static int[] scores;
    private static int[] highScores;
    private static short[] pathX;
    private static short[] pathY;
    private static Unit[] units2;
    private static byte[] mapLayers;
    private static int[] counters;
    static int[][] allyTable;
    static boolean redrawNeeded;
    static int stageNumber;
    public static final int[] presetValues;
    private static int[] currentRoute;
    private static short[] delays;
    public static Unit[] units;
    public static int unitCount;
    public static Unit cursorUnit;
    public static long frameStartMillis;
    /**
     * When eventHead equals eventTail no event is queued, and only then does renderFrame draw the
     * aiming line or the info box.
     */
    private static int eventHead;
    private static int eventTail;
    public static boolean alarmActive;
    static int screenState;
    private static int[] stepTargets;
    private static int stepIndex;
    private static Unit hero;
    /**
     * Its posX and posY hold the negated camera offset in 8.8 fixed point, clamped each map frame
     * to the map's scroll range.
     */
    private static Unit blankEntity;
    private static int actionType;
    private static boolean bossMode;
    static boolean enemyTurnActive;
    private static boolean hasPortrait;
    private static int flashCount;
    private static int flashTeam;
    private static int scrollX;
    private static int scrollY;
    /**
     * World column and row of the tile at the buffer's logical top-left; tileOffX (0 to 8) and
     * tileOffY (0 to 19) give the slot where that tile sits in the 9 by 20 ring buffer.
     */
    private static int tileColumn;
    private static int tileRow;
    private static int tileOffX;
    private static int tileOffY;
    /**
     * When set, the next map frame rebuilds the whole tile buffer and then clears the flag.
     */
    private static boolean isLoading;
    private static int clipHeight;
    private static int endPhase;
    static int hudOffset;
    static int screenWidth;
    static int hudY;
    public static int[] buttonIcons;
    /**
     * While animSteps is positive, a difference between these per-team values is shown as a signed
     * number beside that team's meter.
     */
    private static int[] animTargets;
    private static int[] animCurrents;
    private static int[] chargeLevels;
    public static int[] chosenIndex;
    public static int activeTeam;
    public static boolean battleReady;
    /**
     * Milliseconds counted against the fixed 45000 ms limit that drives the countdown and the
     * time-up texts.
     */
    private static long elapsedMs2;
    /**
     * Last countdown value drawn; when it changes, dirtyFlags bit 6 is set so the number is
     * repainted.
     */
    private static int secondsLeft;
    private static boolean airAllowed;
    public static boolean cameraLocked;
    private static int actionPoints;
    public static boolean autoTarget;
    private static Unit buttonA;
    private static Unit buttonB;
    private static int animSteps;
    private static boolean dragging;
    private static int hintTimer;
    private static int cameraMinX;
    static int cameraMinY;
    private static int alertTimer;
    private static byte[] bannerText;
    private static int bannerY;
    private static int bannerColor;
    private static int bannerFrame;
    private static Screen bannerFont;
    private static boolean bossAlerted;
    private static int clipTop;
    /**
     * Bits that choose which fixed top-bar or edge regions get a frame box drawn around them.
     */
    private static int fadeStep;
    private static int cursorX3;
    private static int cursorHome;
    private static int cursorY2;
    private static int lastCursorY;
    private static int pendingSelect;
    static int mapColumns;
    static int mapHeight2;
    static int mapPixelWidth;
    static int mapPixelHeight;
    private static byte[] dialogBytes;
    static int btTimeout;
    static boolean gameRunning;
    private static boolean dialogShown;
    static int currentScene;
    private static boolean halted;
    private static Unit[] buildings2;
    private static int spriteCount;
    /**
     * Indices into buildings2, kept between frames and re-sorted by insertion sort, so an order
     * that has barely changed costs close to one pass.
     */
    private static int[] drawOrder;
    /**
     * spriteCount at the last reset of drawOrder; any other count resets drawOrder to the identity
     * order.
     */
    private static int lastMoverCount;
    static Unit[] allObjects;
    private static int cellX;
    private static int cellY;
    /**
     * Target of almost all drawing in renderFrame; it starts null, so it must be set before the
     * first frame.
     */
    private static Graphics clipGraphics = null;
    static int currentView;
    private static MIDlet midlet;

    /**
     * Any screenState other than 12, 11, 0, 1, 110 and 111 draws nothing here except the optional
     * inBattle panel. Exceptions from the tile-buffer step are caught and recorded, and any thrown
     * in the other steps propagate to the caller.
     */
    private static void renderFrame() {
        Screen.drawCount = 0;
        if (screenState != 1 && screenState != 111 && screenState != 110 && screenState != 0) {
            if (screenState == 12) {
                // Four particular frames of units2[1] switch to a flat layout: a full-screen fill
                // with currentRoute[13] and a plain white band over rows 90 to 229, with no
                // sprites placed.
                if (actionType == 1
                        && (units2[1].frame == 27 || units2[1].frame == 28
                        || units2[1].frame == 31 || units2[1].frame == 32)) {
                    clipGraphics.setColor(currentRoute[13]);
                    clipGraphics.fillRect(0, 0, 240, 320);
                    clipGraphics.setColor(0xffffff);
                    clipGraphics.fillRect(0, 90, 240, 140);
                } else {
                    // Default gradient ends, kept whenever no branch below overrides them.
                    int topColor1 = 4961023, topColor2 = 8707583;
                    // Letterbox: rows 0 to 89 and 230 to 319 are filled, and drawing is then
                    // clipped to the 140-row band between them so the sprites placed below cannot
                    // spill into the bars.
                    clipGraphics.setColor(currentRoute[13]);
                    clipGraphics.fillRect(0, 0, 240, 90);
                    clipGraphics.fillRect(0, 230, 240, 90);
                    clipGraphics.setClip(0, 90, 240, 140);

                    // actionType 1 before frame 25 of units2[1] uses a different pair of gradient
                    // ends over the whole band.
                    if (actionType == 2 || actionType == 1) {
                        if (actionType == 1 && units2[1].frame < 25) {
                            topColor1 = 2964575;
                            topColor2 = 3824292;
                        }
                        fillGradientRect(0, 90, 240, 140, topColor1, topColor2, 5, 1);
                    } else if (actionType == 0 || actionType == 3) {
                        // actionType 0 and 3 split the band into a fixed gradient over its first
                        // 101 rows and a 39-row strip from row 191 whose colours depend on
                        // pendingSelect; values other than 0, 2, 4 and 6 keep the defaults.
                        fillGradientRect(0, 90, 240, 101, 5026815, 10287103, 5, 1);
                        if (pendingSelect == 0) {
                            topColor1 = 16177581;
                            topColor2 = 11767657;
                        } else if (pendingSelect == 2) {
                            topColor1 = 16777215;
                            topColor2 = 14148857;
                        } else if (pendingSelect == 6) {
                            topColor1 = 16177581;
                            topColor2 = 11767657;
                        } else if (pendingSelect == 4) {
                            topColor1 = 16577473;
                            topColor2 = 16112540;
                        }
                        fillGradientRect(0, 191, 240, 39, topColor1, topColor2, 5, 1);
                    } else {
                        // Any other actionType fills the band flat with currentRoute[14].
                        clipGraphics.setColor(currentRoute[14]);
                        clipGraphics.fillRect(0, 90, 240, 140);
                    }
                    int i;
                    // Places up to four units2 entries relative to the screen centre 120,160; null
                    // slots are skipped, but the array must have at least four entries.
                    for (i = 0; i < 4; i++) {
                        if (units2[i] != null) {
                            units2[i].placeSprite(120, 160);
                        }
                    }
                }
            } else if (screenState == 11) {
                // These scenes skip the backdrop, so whatever is already in the buffer stays under
                // updateFrame's output.
                if (currentScene == 22 || currentScene == 20 || currentScene == 68
                        || currentScene == 52 || currentScene == 7 || currentScene == 21
                        || currentScene == 70 || currentScene == 50) {
                } else {
                    clipGraphics.setClip(0, 0, 240, 320);
                    // Screen is pointed at graphics while the backdrop is blitted and then back at
                    // clipGraphics, so later Screen drawing lands on clipGraphics.
                    Screen.setGraphics(graphics);
                    clipGraphics.drawImage(spriteSheet, 0, 0, 0);
                    Screen.setGraphics(clipGraphics);
                }
                updateFrame();
                // The card fade runs only in scene 7, and only while halted is clear.
                if (!halted && (currentScene == 7)) {
                    fadeCardImages();
                }
            }
        } else {
            // Clearing the low 8 bits snaps the camera to a whole pixel; for negative values this
            // rounds down, e.g. -1000 becomes -1024, which is -4 pixels.
            blankEntity.posX &= -256;
            blankEntity.posY &= -256;
            // Shift binds looser than minus, so this is (mapPixelWidth - screenWidth) << 8; with a
            // 640-pixel map and a 240-pixel screen, posX is kept in -102400..0, putting the view's
            // left edge in 0..400.
            int minX = -(mapPixelWidth - screenWidth << 8);
            int minY = -(mapPixelHeight - hudY << 8);
            if (blankEntity.posX > 0)
                blankEntity.posX = 0;
            if (blankEntity.posX < minX)
                blankEntity.posX = minX;
            if (blankEntity.posY > 0)
                blankEntity.posY = 0;
            if (blankEntity.posY < minY)
                blankEntity.posY = minY;

            // Camera pixel position in the map; it is non-negative when the map is at least as
            // large as the view.
            int cameraX = -(blankEntity.posX >> 8);
            int cameraY = -(blankEntity.posY >> 8);
            int cameraCol = cameraX / 64;
            int cameraRow = cameraY / 64;
            // Tracks the 64-pixel cell that holds the camera's top-left corner.
            if (cameraCol != cellX || cameraRow != cellY) {
                cellX = cameraCol;
                cellY = cameraRow;
            }

            // Every buildings2 entry recomputes its visibility before drawing; bit 0 of that value
            // decides further down whether the entry is drawn.
            for (int j = 0; j < spriteCount; j++)
                buildings2[j].updateVisibility();
            try {
                // a full redraw is needed after loading, on a forced refresh or when the view jumped too far
                boolean redrawAll = isLoading || dirtyFlags == -1;
                if (!redrawAll) {
                    // The buffer holds 9 columns of 32 pixels (288) and 20 rows of 16 pixels
                    // (320). deltaX is how far the camera sits right of the buffer's first column,
                    // and a 240-wide view fits while it stays within 0..48.
                    int deltaX = cameraX - (tileColumn << 5);
                    int count;
                    if (deltaX < 0) {
                        // Scrolling left: count is the number of columns needed, rounded up.
                        // Example: cameraX 100 with tileColumn 4 gives deltaX -28 and count 1, so
                        // column 3 is drawn into the slot just before the old start. Nine or more
                        // columns would replace the whole buffer, so a full rebuild is used
                        // instead.
                        if ((count = (-deltaX + 31) / 32) >= 9) {
                            redrawAll = true;
                        } else {
                            tileColumn -= count;
                            if ((tileOffX -= count) < 0)
                                tileOffX += 9;
                            drawRegion(tileColumn, tileRow, count, 20);
                        }
                    } else if (deltaX > 48) {
                        // Scrolling right: count is (deltaX-1)/32, which brings deltaX back to 48
                        // or less; deltaX 60 gives count 1 and a new deltaX of 28. The new columns
                        // are the last count of the nine, starting at tileColumn+9-count.
                        if ((count = (deltaX - 1) / 32) >= 9) {
                            redrawAll = true;
                        } else {
                            tileColumn += count;
                            if ((tileOffX += count) >= 9)
                                tileOffX -= 9;
                            drawRegion(tileColumn + 9 - count, tileRow, count, 20);
                        }
                    }
                }
                if (!redrawAll) {
                    // Same scheme vertically, with 16-pixel rows and a slack of 25 pixels; deltaY
                    // 40 gives count 2, so the first row moves down by 2 and the last two rows are
                    // drawn.
                    int deltaY = cameraY - (tileRow << 4);
                    int count;
                    if (deltaY < 0) {
                        if ((count = (-deltaY + 15) / 16) >= 20) {
                            redrawAll = true;
                        } else {
                            tileRow -= count;
                            if ((tileOffY -= count) < 0)
                                tileOffY += 20;
                            drawRegion(tileColumn, tileRow, 9, count);
                        }
                    } else if (deltaY > 25) {
                        if ((count = (deltaY - 1) / 16) >= 20) {
                            redrawAll = true;
                        } else {
                            tileRow += count;
                            if ((tileOffY += count) >= 20)
                                tileOffY -= 20;
                            drawRegion(tileColumn, tileRow + 20 - count, 9, count);
                        }
                    }
                }
                if (redrawAll) {
                    // Full rebuild: each unit goes through markNeighbours first, then the buffer
                    // is realigned so the camera's tile sits at slot 0.
                    for (int i = 0; i < unitCount; i++)
                        markNeighbours(units[i]);
                    tileColumn = cameraX / 32;
                    tileRow = cameraY / 16;
                    tileOffX = 0;
                    tileOffY = 0;
                    // The buffer may not start past the last 9 columns or 20 rows of the map, so
                    // the excess moves into the ring offset instead. Example: 20 map columns and
                    // cameraX 400 give column 12, so tileColumn becomes 11 and tileOffX becomes 1.
                    if (tileColumn > mapColumns - 9) {
                        tileOffX = tileColumn - (mapColumns - 9);
                        tileColumn = mapColumns - 9;
                    }
                    if (tileRow > mapHeight2 - 20) {
                        tileOffY = tileRow - (mapHeight2 - 20);
                        tileRow = mapHeight2 - 20;
                    }
                    drawRegion(tileColumn, tileRow, 9, 20);
                }
                // Clearing isLoading here means only the first map frame after it is set is forced
                // to rebuild.
                isLoading = false;
                scrollX = cameraX;
                scrollY = cameraY;
                // layerX and layerY are the view's top-left inside the ring buffer: the slot
                // offset of the first tile plus how far the camera is past that tile, wrapped once
                // by the buffer size. Continuing the example above, (1-11)*32+400 gives 80.
                int layerMinX = tileOffX << 5;
                int layerMinY = tileOffY << 4;
                int layerX = (tileOffX - tileColumn << 5) + scrollX;
                int layerY = (tileOffY - tileRow << 4) + scrollY;
                if (layerX > 288)
                    layerX -= 288;
                if (layerY > 320)
                    layerY -= 320;
                // the tile buffer wraps around; split the blit where the view crosses its edge
                boolean singleX = !(layerX >= layerMinX && layerX > 48);
                boolean singleY = !(layerY >= layerMinY && layerY > 320 - clipHeight);
                if (singleX) {
                    if (singleY) {
                        drawOverlay(0, 25, 240, clipHeight, 0 - layerX, 25 - layerY);
                    } else {
                        // Vertical split: the first 320-layerY rows come from the buffer's bottom,
                        // and the rest of clipHeight from its top.
                        int draw1length = 320 - layerY;
                        drawOverlay(0, 25, 240, draw1length, 0 - layerX, 25 - layerY);
                        drawOverlay(0, 25 + draw1length, 240, clipHeight - draw1length, 0 - layerX,
                                25 + draw1length);
                    }
                } else if (singleY) {
                    int draw0length = 288 - layerX;
                    drawOverlay(0, 25, draw0length, clipHeight, 0 - layerX, 25 - layerY);
                    drawOverlay(0 + draw0length, 25, 240 - draw0length, clipHeight, 0 + draw0length,
                            25 - layerY);
                } else {
                    // When both axes wrap, the view is assembled from four quadrants using the
                    // same two split lengths.
                    int draw0length = 288 - layerX;
                    int draw1length = 320 - layerY;
                    drawOverlay(0, 25, draw0length, draw1length, 0 - layerX, 25 - layerY);
                    drawOverlay(0 + draw0length, 25, 240 - draw0length, draw1length, 0 + draw0length,
                            25 - layerY);
                    drawOverlay(0, 25 + draw1length, draw0length, clipHeight - draw1length, 0 - layerX,
                            25 + draw1length);
                    drawOverlay(0 + draw0length, 25 + draw1length, 240 - draw0length,
                            clipHeight - draw1length, 0 + draw0length, 25 + draw1length);
                }
            } catch (Exception e) {
                // A failure while updating or blitting the buffer is recorded under this tag, and
                // the rest of the frame is still drawn.
                recordException(e, "PaintLevel(BB)");
            }
            // The clip is set to the map area both before and after triggerEffects(8), so the
            // sprites below are clipped the same way whatever triggerEffects leaves behind.
            clipGraphics.setClip(0, 25, 240, clipHeight);
            triggerEffects(8);
            clipGraphics.setClip(0, 25, 240, clipHeight);
            // drawOrder is reset to the identity order only when the sprite count changes;
            // otherwise last frame's order is the starting point of the sort.
            if (lastMoverCount != spriteCount) {
                lastMoverCount = spriteCount;
                for (int k = 0; k < spriteCount; k++)
                    drawOrder[k] = k;
            }
            // Insertion sort by unitPriority, stable for equal priorities. An extra rule moves a
            // kind-14 unit that cannot attack ahead of a kind-14 unit that can, whatever their
            // priorities, unless it is an air unit with order flag 4160; being drawn first, it
            // lies underneath.
            for (int k = 1; k < spriteCount; k++) {
                int l = k - 1;
                int current = drawOrder[k];
                for (; l >= 0 && (unitPriority(buildings2[drawOrder[l]]) > unitPriority(buildings2[current])
                        || (buildings2[drawOrder[l]].kind == 14 && buildings2[current].kind == 14
                        && buildings2[drawOrder[l]].isAttackCapable()
                        && !buildings2[current].isAttackCapable()
                        && (!buildings2[current].isAirUnit()
                        || !buildings2[current].hasOrderFlag(4160))));
                     l--)
                    drawOrder[l + 1] = drawOrder[l];
                drawOrder[l + 1] = current;
            }

            // Earlier entries in drawOrder are drawn first, so later ones appear on top; entries
            // with visibility bit 0 clear are skipped.
            for (int k = 0; k < spriteCount; k++) {
                int newframe = drawOrder[k];
                Unit sprite;
                if (((sprite = buildings2[newframe]).visibility & 1) != 0)
                    sprite.drawFrame();
            }
            // This second effect pass runs after the sprites, so anything it draws lies over them.
            triggerEffects(16);
            if (particlesActive) {
                short[] puff = particles;
                int offset = 0;
                if (fadeTarget == 0)
                    clipGraphics.setColor(16777215);
                else if (fadeTarget == 1)
                    clipGraphics.setColor(10395294);
                // All 80 records are drawn every frame, so particles needs at least 400 shorts.
                // With fadeTarget 0 each record is a 2-pixel square (3 pixels when its fifth field
                // is 0), with 1 a line from (x,y) to (x+dx,y+dy), and with any other value
                // nothing.
                for (int i = 0; i < 16 * 5; i++) {
                    if (fadeTarget == 0) {
                        int size = 2;
                        if (puff[offset + 4] == 0)
                            size = 3;
                        clipGraphics.fillRect(puff[offset + 0], puff[offset + 1], size, size);
                    } else if (fadeTarget == 1)
                        clipGraphics.drawLine(puff[offset + 0], puff[offset + 1],
                                puff[offset + 0] + puff[offset + 2], puff[offset + 1] + puff[offset + 3]);
                    offset += 5;
                }
            }
            // Overlay while hasPortrait is set and flashCount is 0: with soundOn the backBuffer
            // image is tiled over the map area, otherwise a translucent ARGB fill is drawn.
            if (hasPortrait && flashCount == 0) {
                if (soundOn) {
                    if (backBuffer != null) {
                        // Ceiling division, so partly used tiles still cover the edge: hudY 295
                        // with a 64-pixel image gives 4 plus 1, so 5 rows.
                        int rows = hudY
                                / backBuffer.getHeight()
                                + ((hudY % backBuffer.getHeight()) != 0 ? 1 : 0);
                        int cols = screenWidth
                                / backBuffer.getWidth()
                                + ((screenWidth % backBuffer.getWidth()) != 0 ? 1 : 0);
                        for (int j = 0; j < rows; j++) {
                            for (int i = 0; i < cols; i++) {
                                clipGraphics.drawImage(backBuffer, 0 + (i
                                        * backBuffer.getWidth()), hudOffset
                                        + (j * backBuffer.getHeight()), 0);
                            }
                        }
                    }
                } else {
                    // DirectGraphics is needed for a colour with alpha, since Graphics.setColor
                    // ignores the alpha byte.
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(clipGraphics);
                    directGraphics.setARGBColor(1611464780);
                    clipGraphics.fillRect(0, hudOffset, screenWidth, hudY);
                }
            }
            clipGraphics.setClip(0, hudOffset, screenWidth, clipHeight);
            // In this branch screenState is 0, 1, 110 or 111, so this test leaves out only state
            // 1.
            if (screenState != 1) {
                for (int i = 0; i < 5; i++) {
                    // Each tracked actor gets its marker, except kind 14 and 16 actors that cannot
                    // attack. The marker is moved 35 units above its actor and given its own
                    // animId through trySetAction every frame.
                    if ((actors[i] != null) && ((actors[i].kind != 14 && actors[i].kind != 16)
                            || actors[i].isAttackCapable())) {
                        Unit ripple = actors[i + 5];
                        ripple.posX = actors[i].posX;
                        ripple.posY = (actors[i].posY - 35);
                        ripple.redraw();
                        ripple.trySetAction(ripple.animId);
                    }
                }
            }
            // With battleReady set and gameRunning clear, only the units are drawn, with no aiming
            // aid or info box.
            if ((battleReady && !gameRunning)) {
                drawUnits();
            } else {
                // Aiming aids are drawn only outside mode 2, when hero lacks flag 0x40000 and no
                // event is queued; in every other case only the units are drawn.
                if (mode != 2 && (hero.flags & 0x40000) == 0
                        && eventHead == eventTail) {
                    if (mode == 1 && cursorUnit != null) {
                        drawUnits();
                        if (autoTarget) {
                            // Aim line of 6 dots (7 for an air unit), two fewer while the overlay
                            // is up for this team unless the cursor cell's layer is 11. Dots start
                            // at the unit's screen point in 8.8 fixed point and step 12 sine or
                            // cosine units along heading, with the vertical step halved.
                            int count = cursorUnit.isAirUnit() ? 7 : 6;
                            if (hasPortrait && (flashCount == 0 || flashTeam != activeTeam)
                                    && getCellLayer(clampTileIndex(cursorUnit.posX, cursorUnit.posY)) != 11)
                                count -= 2;
                            int xx = cursorUnit.getWorldX() + blankEntity.posX;
                            int yy = cursorUnit.getWorldY() + blankEntity.posY + (hudOffset << 8);
                            int tx = sine(scaleAngle(heading)) * 12;
                            int ty = cosine(scaleAngle(heading)) * 12 / 2;
                            for (int j = 0; j < count; j++) {
                                // One dot is highlighted and moves outward each frame: with count
                                // 6, animFrame 8 lights dot 2 and animFrame 9 lights dot 3.
                                if ((animFrame - j) % count == 0) {
                                    drawSpriteFrame(54, 1, xx >> 8, yy >> 8, 0);
                                } else {
                                    drawSpriteFrame(54, 0, xx >> 8, yy >> 8, 0);
                                }
                                xx += tx;
                                yy += ty;
                            }
                            // Range ring of 36 dots every 10 degrees at radius stats[13], with the
                            // vertical offset halved so the ring is drawn as an ellipse.
                            int range = cursorUnit.stats[13];
                            for (int i = 0; i < 360; i += 10) {
                                drawSpriteFrame(
                                        54,
                                        0,
                                        toScreenX(cursorUnit.posX) + (sine(scaleAngle(i)) * range >> 8),
                                        toScreenY(cursorUnit.posY)
                                                + (cosine(scaleAngle(i)) * range >> 8) / 2,
                                        0);
                            }
                        }
                    } else {
                        if (mode == 0)
                            drawUnits();
                        if (mode == 0 || mode == 4) {
                            // us is null when Unit.selectedIndex is negative, and that suppresses
                            // the info box.
                            Unit us = Unit.selectedIndex >= 0 ? allObjects[Unit.selectedIndex]
                                    : null;
                            hero.clampPosition();
                            if (gameOver && us != null
                                    && (us.kind == 14 || (us.kind == 16 && us.stats[1] == 7))) {
                                // Info box of 86 by 33 pixels just below the hero's sprite. If it
                                // would pass the right edge it moves to x 152, and if it would
                                // pass the bottom it goes above the hero instead.
                                int xx = toScreenX(hero.posX - hero.offsetX);
                                int yy = toScreenY(hero.posY - hero.offsetY)
                                        + Unit.spriteSets[52].getFrameHeight(0) + 1;
                                if (xx + 86 >= 240)
                                    xx = 152;
                                if (yy + 33 + 1 >= 320)
                                    yy = toScreenY(hero.posY - hero.offsetY) - 33 - 22 - 1;
                                Unit yt = allObjects[Unit.selectedIndex];
                                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(clipGraphics);
                                directGraphics.setARGBColor(-1609760692);
                                clipGraphics.fillRect(xx, yy, 86, 33);
                                clipGraphics.setColor(16777215);
                                clipGraphics.drawRect(xx, yy, 86, 33);
                                // Kind 16 shows one label from allyTable[stats[6]], where entry 0
                                // offsets the label index and entry 1 is the printed value; other
                                // kinds show stats[8], getLinkedValue(null) and
                                // getSpareCapacity(0).
                                if (yt.kind == 16) {
                                    xx += 3;
                                    yy += 3;
                                    activeSprite.setPalette(0);
                                    int[] info = allyTable[yt.stats[6]];
                                    drawLabel(
                                            0 + info[0], xx + 23, yy + 14, "" + info[1]);
                                } else {
                                    xx += 3;
                                    yy += 3;
                                    activeSprite.setPalette(0);
                                    drawLabel(0, xx + 5, yy + 6, "" + yt.stats[8]);
                                    drawLabel(2, xx + 5, yy + 21,
                                            "" + yt.getLinkedValue(null));
                                    drawLabel(1, xx + 45, yy + 6,
                                            "" + yt.getSpareCapacity(0));
                                }
                            }
                        }
                    }
                } else
                    drawUnits();
            }
            // Actors are ticked with true only in states 110 and 111, since this branch otherwise
            // covers states 0 and 1.
            if (screenState != 0 && screenState != 1)
                tickActors(true);
            // The scrolling dialog is drawn only while phaseCounter is negative and the view is
            // not 6, and dialogShown is cleared each time it is drawn.
            if (dialogBytes != null && phaseCounter < 0 && currentView != 6) {
                dirtyFlags |= 0x6000;
                drawScrollingText(dialogBytes, 0, 240, 282, 20, -42);
                dialogShown = false;
            }
            paintScreen();
            // Bit 4 is set on every map frame, so the side bars and pips further down are
            // repainted every frame, and the bit is cleared again there.
            dirtyFlags |= 16;
            clipGraphics.setClip(0, 0, 240, 320);
            Screen.setGraphics(clipGraphics);
            activeSprite.setPalette(0);
            clipGraphics.setClip(0, hudOffset, screenWidth, clipHeight);
            if (screenState == 0)
                drawOffscreenMarkers();
            int remaining;
            // Seconds left of the 45-second limit, truncated toward zero: elapsed 12300 gives 32
            // and 45500 gives 0, so the clamp acts only from 46000 on.
            if ((remaining = (int) ((45000L - elapsedMs2) / 1000L)) < 0)
                remaining = 0;
            // A changed value sets bit 6 so the centre number is repainted below.
            if (secondsLeft != remaining) {
                secondsLeft = remaining;
                dirtyFlags |= (1 << 6);
            }
            if (autoTarget) {
                activeSprite.setPalette(1);
                // After time is up, except in scene 57, a message is drawn at y 172, and a banner
                // at or below that line is hidden by setting alertTimer to -1.
                if (elapsedMs2 >= 45000L
                        && currentScene != 57) {
                    activeSprite.drawText(loadFrameData(3), 120, 172, 3);
                    if (bannerY >= 172)
                        alertTimer = -1;
                }
            }
            drawDamageNumbers();
            if (hintTimer >= 0 && !alarmActive) {
                activeSprite.setPalette(1);
                int x = toScreenX(cameraMinX), y = toScreenY(cameraMinY);
                if (dragging) {
                    // While dragging, the hint starts 75 pixels higher and settles as hintTimer
                    // grows: 0 gives -75, 500 gives -53 and 1000 gives -30.
                    y += -75 + 45 * hintTimer / 1000;
                }
                activeSprite.drawText(loadFrameData(4), x, y, 3);
            }
            if (alertTimer >= 0) {
                // bannerColor 1 means no background strip; any other value is filled as a strip
                // two lines tall centred on y 45.
                if (bannerColor != 1) {
                    clipGraphics.setColor(bannerColor);
                    clipGraphics.fillRect(0, 45 - activeSprite.getLineHeight(), 240,
                            activeSprite.getLineHeight() << 1);
                }
                // When the countdown or time-up text occupies the line at y 39 and the banner's
                // top or bottom falls inside that line, the banner moves below it, to 39 plus a
                // line height plus 10.
                if ((elapsedMs2 >= 45000L || remaining < 10)
                        && (bannerY >= 39 && bannerY <= 39 + activeSprite.getLineHeight()
                        || bannerY + bannerFont.getLineHeight() >= 39
                        && bannerY + bannerFont.getLineHeight() <= 39 + activeSprite.getLineHeight())) {
                    bannerY = 39 + activeSprite.getLineHeight() + 10;
                }
                // Once time is up the banner is drawn only above y 172, which leaves that line to
                // the time-up message.
                if (bannerY < 172 || elapsedMs2 < 45000L) {
                    bannerFont.setPalette(bannerFrame);
                    bannerFont.drawText(bannerText, 120, bannerY, 3);
                }
            }
            clipGraphics.setClip(0, 0, 240, 320);
            // stepAnimation gives each team's meter width in pixels, and selectSpriteState the
            // tileMap row holding that meter's gradient colours.
            int currentHP = stepAnimation(0);
            int currentHP2 = stepAnimation(1);
            int index = selectSpriteState(currentHP, 0);
            int index2 = selectSpriteState(currentHP2, 1);
            // Bit 0 repaints the whole top bar: the background, team frames, team icons (palette 0
            // for the active team, 1 for the other) and both meters. The left meter grows right
            // from x 36 and the right one grows left to x 204, so width 50 covers 154 to 203.
            if ((dirtyFlags & 1) != 0) {
                drawTopBar(true);
                if (activeTeam == 1 || gameState2 != 1 || gameRunning) {
                    // A team's frame is skipped only during a non-running gameState2 1 turn in
                    // which that team is active, when the blinking outline below takes its place.
                    drawSpriteFrame(49, 36, 1, 1, 0);
                }
                if (activeTeam == 0 || gameState2 != 1 || gameRunning) {
                    drawSpriteFrame(49, 36, 204, 1, 0);
                }
                sprites[55 + buttonIcons[0]].setPalette((activeTeam == 0) ? 0 : 1);
                drawSpriteFrame(55 + buttonIcons[0], 0, 1, 1, 0);

                sprites[55 + buttonIcons[1]].setPalette((activeTeam == 1) ? 0 : 1);
                drawSpriteFrame(55 + buttonIcons[1], 0, 204, 1, 0);

                clipGraphics.setClip(36, 7, currentHP, 7);
                fillGradientRect(36, 7, currentHP, 7, tileMap[index][0],
                        tileMap[index][1], 1, 2);
                clipGraphics.setClip(204 - currentHP2, 7, currentHP2, 7);
                fillGradientRect(204 - currentHP2, 7, currentHP2, 7,
                        tileMap[index2][0], tileMap[index2][1], 1, 2);
                // Clears bit 0 and sets bit 6 in one step, so the countdown number is redrawn over
                // the freshly painted bar.
                dirtyFlags = (dirtyFlags &= ~1) | (1 << 6);
            }
            if (gameState2 == 1 && !gameRunning) {
                // Blinking outline around the active team's icon: (animationPhase+1)%8/2 runs from
                // 0 to 3, each value held for two phases, so phase 5 gives 3.
                clipGraphics.setColor(scanCols[(animationPhase + 1) % 8 / 2]);
                if (activeTeam == 0) {
                    clipGraphics.drawRect(1, 1, 34, 19);
                } else {
                    clipGraphics.drawRect(204, 1, 34, 19);
                }
            }
            // Bits 1 and 2 repaint only the text strip and meter of the left or right half, which
            // erases a change marker drawn in the frame before.
            if ((dirtyFlags & 2) != 0 || (dirtyFlags & 4) != 0) {
                int hh = activeSprite.getLineHeight();
                int dy = 10 - hh / 2 - 1;
                if ((dirtyFlags & 2) != 0) {
                    clipGraphics.setClip(36, dy, 67, hh + 2);
                    drawTopBar(false);
                    clipGraphics.setClip(36, 7, currentHP, 7);
                    fillGradientRect(36, 7, currentHP, 7,
                            tileMap[index][0], tileMap[index][1], 1, 2);
                    dirtyFlags &= ~2;
                }
                if ((dirtyFlags & 4) != 0) {
                    clipGraphics.setClip(137, dy, 67, hh + 2);
                    drawTopBar(false);
                    clipGraphics.setClip(204 - currentHP2, 7, currentHP2, 7);
                    fillGradientRect(204 - currentHP2, 7, currentHP2, 7,
                            tileMap[index2][0], tileMap[index2][1], 1, 2);
                    dirtyFlags &= ~4;
                }
            }
            clipGraphics.setClip(0, 0, 240, 320);
            // While animSteps is positive, each team whose current and target values differ gets a
            // signed difference; target 120 with current 100 shows +20. Setting bit 1 or 2 makes
            // the next frame paint over it.
            if (animSteps > 0) {
                if (animCurrents[0] != animTargets[0]) {
                    int delta = (animTargets[0] - animCurrents[0]);
                    dirtyFlags |= 2;
                    activeSprite.setPalette(2);
                    activeSprite.drawString(
                            (delta > 0 ? "+" + delta : "" + delta), 69, 10,
                            3);
                }
                if (animCurrents[1] != animTargets[1]) {
                    int delta = (animTargets[1] - animCurrents[1]);
                    dirtyFlags |= 4;
                    activeSprite.setPalette(2);
                    activeSprite.drawString(
                            (delta > 0 ? "+" + delta : "" + delta), 171, 10,
                            3);
                }
            }
            // Without autoTarget the centre shows buttonA instead of a countdown.
            drawSpriteFrame(49, 38, 120, 0, 0);
            if (!autoTarget) {
                drawSpriteFrame(49, 37, 120, 0, 0);
                buttonA.placeSprite(120, 10);
            }
            if (autoTarget) {
                // Under 10 seconds the warning text and buttonA are drawn every frame; otherwise
                // the number is redrawn only when bit 6 shows a change, and bit 6 is cleared in
                // both cases.
                if (remaining < 10 && remaining >= 0) {
                    activeSprite.setPalette(1);
                    if (elapsedMs2 < 45000L) {
                        activeSprite.drawText(loadFrameData(2), 120, 39, 3);
                    }
                    drawSpriteFrame(49, 37, 120, 0, 0);
                    buttonA.placeSprite(120, 10);
                } else {
                    if ((dirtyFlags & (1 << 6)) != 0) {
                        drawSpriteFrame(49, 37, 120, 0, 0);
                        activeSprite.setPalette(0);
                        activeSprite.drawString("" + remaining, 120, 10, 3);
                    }
                }
                dirtyFlags &= ~(1 << 6);
            }
            if ((dirtyFlags & (1 << 4)) != 0) {
                clipGraphics.setClip(0, 0, 240, 320);
                drawSpriteFrame(49, 40, 0, 22, 0);
                drawSpriteFrame(49, 40, 240, 22, 1);
                drawSpriteFrame(49, 39, 0, 22, 0);
                drawSpriteFrame(49, 39, 240, 22, 1);
                drawPips(0, 1, 23);
                drawPips(1, 233, 23);
                dirtyFlags &= ~(1 << 4);
            }
            // Shown once the active team's charge reaches endPhase, with autoTarget set and no
            // boss alert, while clipTop is at or below the threshold. clipTop is used in 8.8 fixed
            // point, so at the threshold the button sits at x 0 and it moves further left as
            // clipTop falls.
            if (chargeLevels[activeTeam] >= endPhase
                    && autoTarget
                    && !bossAlerted && clipTop <= -35584) {
                buttonB.trySetAction(8);
                buttonB.placeSprite((clipTop >> 8) + 139, 73);
                activeSprite.setPalette(0);
                activeSprite.drawText(loadFrameData(8), (clipTop >> 8) + 161 - 13, 71, 33);
            }
            if (currentView != 6 && (currentView != 4 || screenState != 1)) {
                if (screenState != 110) {
                    setCursor(isMenuAllowed() ? 584 : 22, 5, true);
                } else {
                    setCursor(22, 5, true);
                }
                // The second setCursor call gets 10 in screen 110 or during a running gameState2 1
                // turn, otherwise 170 in scene 57 or 585 elsewhere, with a second argument of 8
                // when actionPoints is 0 or less; when the conditions fail it gets 22.
                if ((screenState == 110 && phaseCounter > 0
                        && stepIndex != stepTargets[3] && (!enemyTurnActive || gameRunning))
                        || screenState != 110
                        && (gameState2 == 1
                        && gameRunning
                        || autoTarget
                        && !bossMode
                        && ((isModeTwo() && !checkDifficulty()) || !isModeTwo())
                        && !cameraLocked
                        && airAllowed
                        && !enemyTurnActive)) {
                    if ((gameState2 == 1 && gameRunning) || screenState == 110) {
                        setCursor(10, 5, false);
                    } else
                        setCursor(
                                (currentScene == 57 ? 170 : 585),
                                actionPoints <= 0 ? 8 : 5, false);
                } else {
                    setCursor(22, 5, false);
                }
                // In screen 110 with phaseCounter positive the bottom labels are text and are
                // repainted only while bit 10 or 11 is set; otherwise both corner icons are drawn
                // every frame.
                if (screenState == 110 && phaseCounter > 0) {
                    if ((dirtyFlags & 0xc00) != 0) {
                        currentSound.setPalette(5);
                        if (screenState == 110)
                            currentSound.drawText(loadFrameData(21), 120, 318, 33);
                        else
                            currentSound.drawText(loadFrameData(cursorX3), 2, 318, 36);
                        currentSound.drawText(loadFrameData(cursorHome), 238, 318, 40);
                    }
                } else {
                    drawIcon(cursorX3, 2, 318, 36, cursorY2);
                    drawIcon(cursorHome, 238, 318, 40, lastCursorY);
                }
                dirtyFlags &= ~0xc00;
            }
            // The difficulty label sits at y 63 by default, moves below the countdown line only
            // when that line reaches past 63, and then moves below the banner if the two overlap.
            if (isModeTwo() && checkDifficulty()) {
                int remainingT;
                if ((remainingT = (int) ((45000L - elapsedMs2) / 1000L)) < 0)
                    remainingT = 0;
                int y = 63;
                if (elapsedMs2 >= 45000L || remainingT < 10) {
                    if (63 > 39 + activeSprite.getLineHeight()) {
                        if (63 + activeSprite.getLineHeight() >= 39) {
                        }
                    } else
                        y = 39 + activeSprite.getLineHeight() + 10;
                }
                if (alertTimer >= 0
                        && ((y >= bannerY && y <= bannerY + bannerFont.getLineHeight())
                        || (y + activeSprite.getLineHeight() >= bannerY
                        && y + activeSprite.getLineHeight() <= bannerY + bannerFont.getLineHeight()))) {
                    y = bannerY + bannerFont.getLineHeight() + 10;
                }
                // The text index is 77 plus the active team's chosenIndex; choice 0 is drawn with
                // palette 1 and any other with palette 4.
                byte[] stxt = loadFrameData(77 + chosenIndex[activeTeam]);
                activeSprite
                        .setPalette(chosenIndex[activeTeam] == 0 ? 1 : 4);
                activeSprite.drawText(stxt, 120, y, 3);
            }
            // While gameRunning is set, text 76 blinks off for one phase in every six.
            if (gameRunning && (animationPhase + 1) % 6 != 0) {
                activeSprite.setPalette(1);
                activeSprite.drawText(loadFrameData(76), 10, 40, 0);
            }
            // Each fadeStep bit frames one region: bit 0 the left meter, bit 1 the right meter,
            // bit 2 the centre counter, and the other bits fixed side and bottom areas.
            if ((fadeStep & 1) != 0)
                drawFrameBox(36, 7, 66, 6);
            if ((fadeStep & 2) != 0)
                drawFrameBox(137, 7, 66, 6);
            if ((fadeStep & 4) != 0)
                drawFrameBox(108, 2, 24, 21);
            if ((fadeStep & 64) != 0)
                drawFrameBox(2, 53, 19, 22);
            if ((fadeStep & 8) != 0)
                drawFrameBox(2, 22, 42, 7);
            if ((fadeStep & 16) != 0)
                drawFrameBox(231, 22, 42, 8);
            if ((fadeStep & 32) != 0)
                drawFrameBox(175, 305, 65, 15);
            // Map states finish with updateFrame unless the view is 6.
            if (currentView != 6)
                updateFrame();
        }
        // Drawn after every screen state, on top of everything else. While engine is connected
        // with state 2 the text is message 60 followed by btTimeout in whole seconds; otherwise it
        // is message 75.
        if (inBattle) {
            byte[] bytes;
            if (engine.connected && engine.state == 2) {
                bytes = new StringBuffer().append(
                        new String(loadFrameData(60))).append(" ").append(
                        (btTimeout / 1000)).toString().getBytes();
            } else {
                bytes = loadFrameData(75);
            }
            // Panel height is the wrapped text height at 180 pixels plus one line, centred on y
            // 150, so a height of 60 spans rows 120 to 180.
            int size = activeSprite.measureWrapped(bytes, 180, -1)
                    + currentSound.getLineHeight();
            drawPanelFrame(-5, 150 - (size >> 1), 250, size);
            activeSprite.setPalette(1);
            activeSprite.drawWrapped(new String(bytes), 120, 150, 3, 180, -1);
        }
    }
}
