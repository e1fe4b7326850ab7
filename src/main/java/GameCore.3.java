/*
 * Draws the map overlay above units (name, team icon, health bar and an action-point gauge), moves
 * a grid cursor from held keys, runs two staged loaders that show a progress bar, shows a paged
 * text box with wrapping and scrolling, and indexes a binary entry table. Everything is static and
 * shared: screenGraphics is the target of every draw, the sprites array holds all loaded art by
 * slot number, and selectedItem picks the loading step. parseEntries must run before loadEntry or
 * unloadEntry, because it allocates the per-cell arrays. openPage must run before updatePage and
 * drawPage, because layoutPage fills in the line counts they use.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCore extends Canvas implements Runnable {

    /**
     * isIncluded reads only the first excludedCount ids here; a negative count makes every id
     * count as excluded.
     */
    public static final int[] excludedIds;
    public static final byte[] packedData;
    public static final int excludedCount;
    public static final int[][] frameSizes;
    public static final byte[][] frameData;

    /**
     * Bit mask of pending redraws: updatePage sets 3200 (128+1024+2048), drawPage clears 128 after
     * repainting the text panel and sets 3072, and closePage sets 24576.
     */
    public static int redrawFlags;

    /**
     * Allocated with 159 slots in loading step 1. Slots 0-2 are the fonts, 3 and 11-127 are freed
     * by unloadSprites, 134 and above are portraits, 144-151 are freed by unloadMenuSprites, and
     * 152-158 are filled by advanceLoad.
     */
    public static Sprite[] sprites;
    public static Sprite buttonSprite;
    public static Sprite altTileSet;
    public static Sprite boldFont;
    public static BluetoothLink soundPlayer;

    public static String statusText;
    public static String appPropertyKey;

    public static int gameState;
    public static long currentTime;
    public static int frameDelta;
    public static int scrollX;
    public static int scrollY;
    public static Graphics backGraphics;
    public static int stateTimer;
    public static int frame;
    /**
     * Step index for runStage, advanceLoad and drawTitle; each case does one slice of loading per
     * call.
     */
    public static int selectedItem;
    public static int mode;
    public static int modeTimer;
    public static int phase;
    public static int subMode;
    public static int focusIndex;
    public static int animPhase;
    public static int animPhase2;

    public static Sprite2[] entities;

    /**
     * Grid cell of the map cursor, kept within 0..mapCols-1 and 0..mapRows-1 by updateCursor.
     */
    public static int cursorX;
    public static int cursorY;
    public static long lastCursorMoveTime;
    public static int waitTimer;
    public static long elapsedMillis;
    public static Sprite2 activeEntity;
    public static int activeIndex;
    /**
     * Besides its name, advanceLoad uses this as the walking sprite slot index, from 152 upward.
     */
    public static int bonus;

    /**
     * Number of text lines that fit on one page of the text box, computed by layoutPage.
     */
    public static int lowStage;
    public static int barWidth;
    public static int barHeight;
    /**
     * Pixel height of one page of lines: lowStage rows plus the spacing between them, but not
     * after the last row.
     */
    public static int cameraTop;
    /**
     * Total wrapped line count of the current text, as returned by wrapText.
     */
    public static int cameraRight;
    /**
     * Base text id of the open page, or -1 when no page is shown; drawPage draws nothing while it
     * is negative.
     */
    public static int currentAction;
    /**
     * Number of pages in the text sequence; energy is the index of the current page, and the text
     * id shown is currentAction + energy.
     */
    public static int bonusTimer2;
    public static int energy;
    public static int pageWidth;
    /**
     * Index of the first visible line of the current page; it moves in steps of lowStage.
     */
    public static int hintLevel;
    /**
     * endTurnFlag asks drawPage for the upward arrow; moveFlag means drawPage found text left
     * below the visible lines.
     */
    public static boolean endTurnFlag;
    public static boolean moveFlag;
    public static boolean hasPortrait;
    /**
     * When true, 12 px of the box are kept for the scroll arrows; layoutPage also forces it on
     * when the text does not fit.
     */
    public static boolean autoPlay4;
    public static int lastEvent;

    public static int entryTotal;
    /**
     * The parallel arrays below are sized and filled by parseEntries. entryIds and commandLengths
     * are indexed by entry; the rest are indexed by cell, across all entries.
     */
    public static short[] entryIds;
    public static byte[] commandLengths;
    public static int layerCount;
    /**
     * Offset into animData at which each cell starts, plus one extra slot at index layerCount that
     * holds the end offset. This lets loadEntry read cell i's end as cellCache[i + 1].
     */
    public static short[] cellCache;
    public static byte[] animData;
    public static boolean[] entryLoaded;
    public static int[] entryRefs;
    public static byte[] terrainData;
    public static byte[] entryFlags;
    public static int[] entryIndexA;
    public static int[] colorMap;
    public static int[] entryEnd;
    public static Sprite2[] entryObjects;
    public static Sprite2[] entryObjects2;
    /**
     * Read cursor into animData; readShort advances it by two.
     */
    public static int lastMiss;
    public static short currentActionArg;

    public static byte[] saveData;
    public static int[][] cameraPath;
    public static final int[][] gridTable;

    public static Sprite2[] actors;
    public static int unitCount;
    public static Sprite2 selectedUnit;
    public static int flagIndex;
    public static int[] slotStates;
    public static Sprite2[] slotUnits;
    public static int currentSlot;
    public static int targetSlot;
    public static boolean cursorDetached;
    public static int roundCount;
    public static int columnCount;
    public static final int[] colorPalette;
    public static int currentChar;

    /**
     * baseUnit is the cursor sprite; camera's position is added to unit positions to get screen
     * coordinates.
     */
    public static Sprite2 baseUnit;
    public static Sprite2 camera;

    public static int linkState;
    /**
     * Height of the visible map area: 141 while a text page is open and 195 after closePage.
     */
    public static int viewHeight;
    public static boolean canRetreat;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;

    /**
     * These three tables are indexed by a unit's team, stats[3].
     */
    public static int[] teamIconOffsets;
    public static int[] teamControllers;
    public static int[] teamSides;

    public static boolean cursorActive;
    public static boolean unitSelected;
    public static boolean blinkSelected;
    public static int blinkTimer;
    public static boolean menuOpen;
    public static boolean blinkIdle;
    public static int highlightFlags;

    public static int mapCols;
    public static int mapRows;
    /**
     * Compared against pixel positions (posX >> 8), so it is in pixels, not cells.
     */
    public static int mapWidth;
    public static int mapHeight;

    public static int gameSlot;
    public static int cacheSize;
    public static int[] flagBits;
    public static int streamOffset;
    public static short[] codeBytes;
    public static int[] codeTable;
    public static int[] mapSizes;
    public static int[] opcodeSizes;
    public static int[] animTable;
    public static long[] longTable;

    public static int transitionCounter;
    /**
     * Key bit masks: heldKeys is used for cursor motion, pressedKeys for text paging.
     */
    public static int heldKeys;
    public static int pressedKeys;

    public static Graphics screenGraphics = null;

    public static int clipMode;

    /**
     * Positions are fixed point with 8 fraction bits. The screen point comes from adding the
     * camera offset, shifting right by 8 and adding the clip origin. Null units, hidden units and
     * units outside the map bounds draw nothing. For example, a posX of 0x1400 (20 px) with
     * camera.posX 0 and clipX 0 gives baseX 20.
     */
    private static void drawUnitStatus(Sprite2 unit) {
        // mapWidth << 8 puts the pixel bound in the same fixed-point scale as posX.
        if (unit != null && unit.isVisible() && unit.posX >= 0 && unit.posY >= 0 && unit.posX <= mapWidth << 8 && unit.posY <= mapHeight << 8) {
            int baseX = (unit.posX + camera.posX >> 8) + clipX;
            int baseY = (unit.posY + camera.posY >> 8) + clipY;
            // The side bar shows the linked unit's stats[11] as a vertical fill of up to 32 px.
            if (unit.showLinkedBar) {
                int tileX = unit.posX >> 8;
                int barX = baseX + 32;
                int linkedValue;
                // If the linked value is zero or less, the whole overlay is skipped, including the
                // name and the health bar.
                if ((linkedValue = unit.linked.stats[11]) <= 0) {
                    return;
                }
                // Scales to 32 px; for example, 16 of a maximum of 64 gives an 8 px fill.
                int fill = linkedValue * 32 / unit.linked.getMaxHealth();
                // keep the side bar inside the map
                if (tileX + 32 + 25 >= mapWidth) {
                    // Near the right edge, the overlay moves left by the overshoot and the bar
                    // goes 32 px to its left. For example, with mapWidth 176 and tileX 150: 150+57
                    // >= 176, so baseX drops by 150+32-176 = 6. Near the left edge, the overlay
                    // moves right and the bar goes 32 px to its right.
                    barX = (baseX -= tileX + 32 - mapWidth) - 32;
                } else if (tileX - 32 - 25 < 0) {
                    barX = (baseX += 32 - tileX - 5) + 32;
                }
                // A unit less than 54 px from the top pushes the overlay down by the shortfall, so
                // its top stays on the map.
                int topOverflow = (unit.posY >> 8) - 42 - 12;
                if (topOverflow < 0) {
                    baseY -= topOverflow;
                }
                paintLayer(52, 17, barX, baseY - 23, 0);
                // Integer division can round a small positive value down to 0, so at least 1 px is
                // drawn.
                if (fill <= 0) {
                    fill = 1;
                }
                screenGraphics.setColor(65280);
                screenGraphics.fillRect(barX, baseY - 23 + 32 - fill, 3, fill);
            }
            // While the selected unit blinks, the name switches between colour 8 and colour 5
            // every 600 blinkTimer units (blinkTimer / 600 even gives 8); otherwise it is always
            // 5.
            buttonSprite.setColor(unitSelected && unit == selectedUnit && blinkSelected && (unit.linked != null || blinkIdle && blinkTimer > 0) && blinkTimer / 600 % 2 == 0 ? 8 : 5);
            buttonSprite.drawText(unit.getName(), baseX - 25, baseY - 42, 36);
            if (unit.icon != null) {
                // The team's offset picks the icon frame, so each side has its own icon.
                unit.icon.update(6 + teamIconOffsets[unit.stats[3]]);
                unit.icon.draw(baseX - 9, baseY - 35);
            } else {
                paintLayer(52, 8 + teamIconOffsets[unit.stats[3]], baseX - 9, baseY - 35, 0);
            }
            paintLayer(52, 11, baseX - 9, baseY - 40, 0);
            int health;
            // While stats[34] is positive, the bar moves from stats[8] toward stats[33] in 32
            // steps. For example, 40 + (20-40)*16/32 = 30.
            if (unit.stats[34] > 0) {
                health = unit.stats[8] + (unit.stats[33] - unit.stats[8]) * unit.stats[34] / 32;
            } else {
                health = unit.stats[33];
            }
            int healthWidth;
            // The bar is 30 px wide at full health and never less than 1 px.
            if ((healthWidth = health * 30 / unit.getMaxHealth()) <= 0) {
                healthWidth = 1;
            }
            screenGraphics.setColor(teamSides[unit.stats[3]] == 1 ? 3179736 : 16711680);
            screenGraphics.fillRect(baseX - 7, baseY - 38, healthWidth, 3);
            // Only units of controller-0 teams whose stats[4] is not 3 get the action gauge; all
            // others get just layer frame 13 below.
            if (teamControllers[unit.stats[3]] == 0 && unit.stats[4] != 3) {
                paintLayer(52, 14, baseX - 9, baseY - 33, 0);
                // The clip is narrowed to stats[7]*3 px, so frames 15 and 12 show only stats[7]
                // segments of 3 px each. The view clip is restored right after, and the frame 13
                // end cap goes at the end of the gauge.
                screenGraphics.setClip(baseX - 7, screenGraphics.getClipY(), unit.stats[7] * 3, screenGraphics.getClipHeight());
                paintLayer(52, 15, baseX - 7, baseY - 32, 0);
                paintLayer(52, 12, baseX - 7, baseY - 33, 0);
                screenGraphics.setClip(clipX, clipY, clipWidth, viewHeight);
                paintLayer(52, 13, baseX - 7 + unit.stats[7] * 3, baseY - 33, 0);
                // The fill flashes while the cursor points at another slot that the selected unit
                // holds in state 2 or 3. It switches on frame bit 1, that is, every two frames.
                if (cursorActive && columnCount == 0 && unit == selectedUnit && currentSlot != targetSlot
                        && (slotStates[targetSlot] == 3 || slotStates[targetSlot] == 2) && selectedUnit == slotUnits[targetSlot]
                        && (frame & 2) == 0) {
                    screenGraphics.setColor(14548957);
                } else {
                    screenGraphics.setColor(44800);
                }
                // Each action point fills 3 px.
                screenGraphics.fillRect(baseX - 7, baseY - 32, unit.getActionPoints() * 3, 3);
                // Bit 0x80 outlines the health bar; bit 0x100 outlines the action gauge at its
                // full stats[7]-segment width.
                if ((highlightFlags & 0x80) != 0) {
                    drawHighlight(baseX - 3 + 1 - 7, baseY - 3 + 1 - 38, 33, 6);
                }
                if ((highlightFlags & 0x100) != 0) {
                    drawHighlight(baseX - 3 + 1 - 7, baseY - 3 + 1 - 32, unit.stats[7] * 3 + 3, 6);
                }
                // Returning here keeps frame 13 from being drawn a second time at the fallback
                // position below.
                return;
            }
            paintLayer(52, 13, baseX - 9, baseY - 33, 0);
        }
    }

    /**
     * The selected unit is drawn first, except in subMode 1 while modeTimer is between 235 and
     * 305. After that, every other actor is drawn if it belongs to a different team from the
     * selected unit, shows a linked bar, or has stats[9] == 1. The selectedUnit.stats read happens
     * only when unitSelected is true.
     */
    private static void drawUnitStatuses() {
        if (unitSelected && (subMode != 1 || subMode == 1 && (modeTimer < 235 || modeTimer > 305))) {
            drawUnitStatus(selectedUnit);
        }
        for (int i = 0; i < unitCount; i++) {
            if ((actors[i] != selectedUnit || !unitSelected)
                    && (unitSelected && selectedUnit.stats[3] != actors[i].stats[3] || actors[i].showLinkedBar || actors[i].stats[9] == 1)) {
                drawUnitStatus(actors[i]);
            }
        }
    }

    /**
     * Each of the first five entities owns a marker in slot i + 5. Kinds 14 and 16 get one only
     * while they are visible. The marker is placed at the owner's x, 35 position units higher,
     * then refreshed and stepped in its current animation.
     */
    private static void updateMarkers() {
        for (int i = 0; i < 5; i++) {
            if (entities[i] != null && (entities[i].kind != 14 && entities[i].kind != 16 || entities[i].isVisible())) {
                // the marker for entity i sits in slot i + 5, above its owner
                Sprite2 marker = entities[i + 5];
                marker.posX = entities[i].posX;
                marker.posY = entities[i].posY - 35;
                marker.refresh();
                marker.update(marker.animation);
            }
        }
    }

    /**
     * Moves the cursor at most one cell per call, and only while the cursor is active, no column
     * or menu is open, and subMode is not 5. It also stays still at transition step 60 of subMode
     * 2.
     */
    private static void updateCursor() {
        if (cursorActive && columnCount == 0 && !menuOpen && subMode != 5 && (transitionCounter != 60 || subMode != 2)) {
            // In subMode 2, or when a direction key is held with a focus set, the cursor snaps
            // back onto the selected unit. moveCursorTo is called only if the cursor sprite is not
            // already there.
            if (columnCount == 0 && subMode == 2 || focusIndex >= 0 && (heldKeys & 0x3fde) != 0) {
                cursorDetached = false;
                if (baseUnit.posX != selectedUnit.posX || baseUnit.posY != selectedUnit.posY) {
                    moveCursorTo(selectedUnit.posX, selectedUnit.posY);
                }
            }
            // key repeat delay
            if (currentTime - lastCursorMoveTime < 120L) {
                return;
            }
            // The timestamp is refreshed only while a direction key is held, so the next move must
            // wait 120 time units from this one.
            if ((heldKeys & 0x3fde) != 0) {
                lastCursorMoveTime = currentTime;
            }
            // Only the first matching branch runs: straight moves are checked before diagonals, so
            // holding two directions moves one way only.
            if ((heldKeys & 0x404) != 0) {
                cursorY--;
            } else if ((heldKeys & 0x900) != 0) {
                cursorY++;
            } else if ((heldKeys & 0x1010) != 0) {
                cursorX--;
            } else if ((heldKeys & 0x2040) != 0) {
                cursorX++;
            } else if ((heldKeys & 2) != 0) {
                cursorY--;
                cursorX--;
            } else if ((heldKeys & 8) != 0) {
                cursorY--;
                cursorX++;
            } else if ((heldKeys & 0x80) != 0) {
                cursorY++;
                cursorX--;
            } else if ((heldKeys & 0x200) != 0) {
                cursorY++;
                cursorX++;
            }
            // Clamps to the grid. With mapCols 0, cursorX is first set to 0 and then to -1.
            if (cursorX < 0) {
                cursorX = 0;
            }
            if (cursorX >= mapCols) {
                cursorX = mapCols - 1;
            }
            if (cursorY < 0) {
                cursorY = 0;
            }
            if (cursorY >= mapRows) {
                cursorY = mapRows - 1;
            }
            // Converts the cell to the fixed-point centre of a 32x16 px cell: 8192 is 32<<8 and
            // 4096 is half of that. Cell (2,3) becomes (20480, 14336), which is pixel (80, 56).
            baseUnit.posX = cursorX * 8192 + 4096;
            baseUnit.posY = cursorY * 4096 + 2048;
        }
    }

    /**
     * Records the cell and places the cursor sprite at its fixed-point centre, as the free cursor
     * does; for example, cell (2,3) gives (20480, 14336), which is pixel (80, 56).
     */
    private static void setCursor(int x1, int y1) {
        baseUnit.posX = x1 * 8192 + 4096;
        baseUnit.posY = y1 * 4096 + 2048;
        cursorX = x1;
        cursorY = y1;
    }

    /**
     * Each call runs one step chosen by selectedItem. Steps 1-10 set up tables and fonts. The
     * default case waits until the loading animation in activeEntity has finished, then unpacks
     * "/10", frees slot 157 and moves to state 80. Every call steps the animation, and from step 4
     * on, frameDelta is added to elapsedMillis.
     */
    private static void runStage() throws Exception {
        switch (selectedItem) {
            default:
                if (activeEntity == null) {
                    activeIndex = -1;
                    loadResource("/10");
                    unpackSprites(readBytes(0), readBytes(1), new int[] {0, 1});
                    closeStream();
                    activeEntity = null;
                    if (sprites[157] != null) {
                        sprites[157].release();
                        sprites[157] = null;
                    }
                    setState(80);
                }
                break;
            case 10:
                activeIndex++;
                closeStream();
                break;
            case 9:
                activeIndex++;
                loadResourceParts("/2", 4, 5);
                break;
            case 8:
                activeIndex++;
                // Part 3 of the resource opened in step 5 becomes one palette shared by all three
                // fonts.
                altTileSet.palette = readBytes(3);
                buttonSprite.palette = altTileSet.palette;
                boldFont.palette = altTileSet.palette;
                break;
            case 7:
                activeIndex++;
                // Steps 6 and 7 read parts 1 and 2 from the stream opened in step 5, so they must
                // run after it and before step 10 closes it.
                sprites[2] = new Sprite();
                boldFont = sprites[2];
                boldFont.load(readBytes(2), 0);
                if (isIncluded(2)) {
                    for (int i = 0; i < frameData[2].length; i++) {
                        boldFont.addPart(frameData[2][i], 0, -1, -1);
                    }
                }
                boldFont.spacing = 5;
                break;
            case 6:
                activeIndex++;
                sprites[1] = new Sprite();
                buttonSprite = sprites[1];
                buttonSprite.load(readBytes(1), 0);
                if (isIncluded(1)) {
                    for (int i = 0; i < frameData[1].length; i++) {
                        buttonSprite.addPart(frameData[1][i], 0, -1, -1);
                    }
                }
                buttonSprite.finish();
                break;
            case 5:
                activeIndex++;
                loadResource("/2");
                sprites[0] = new Sprite();
                altTileSet = sprites[0];
                altTileSet.load(readBytes(0), 0);
                if (isIncluded(0)) {
                    for (int i = 0; i < frameData[0].length; i++) {
                        altTileSet.addPart(frameData[0][i], 0, -1, -1);
                    }
                }
                altTileSet.finish();
                break;
            case 4:
                activeIndex++;
                break;
            case 3:
                // The garbage collector is run before the tables and save data are loaded.
                // activeIndex restarts at 0 for the font steps.
                System.gc();
                activeIndex = 0;
                loadTables();
                resetSaveData(false);
                loadGame();
                break;
            case 2:
                initBluetooth();
                break;
            case 1:
                // Sets up the sprite table shared with Sprite2 and builds the loading animation
                // from "/7". Its sprite 157 drives activeEntity, which drawLoading shows.
                animTable = new int[123];
                sprites = new Sprite[159];
                Sprite2.spriteTable = sprites;
                loadResource("/7");
                prepareLayer(154, 2);
                flagBits[157] = 268435455;
                prepareLayer(157, 5);
                flagBits[158] = 268435455;
                prepareLayer(158, 6);
                flagBits[156] = 268435455;
                prepareLayer(156, 4);
                sprites[156].addPart(0, 0, -1, -1);
                activeEntity = new Sprite2(0, null, 157, 0, 0, 3000);
                closeStream();
                initFlagTable();
                break;
        }
        if (activeEntity != null) {
            activeEntity.update(0);
            if (activeEntity.isDone()) activeEntity = null;
        }
        if (selectedItem > 3) {
            elapsedMillis += frameDelta;
        }
    }

    private static void drawLoading() {
        // Clears the whole 176x220 screen and draws the loading animation at its centre.
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 220);
        if (activeEntity != null) {
            activeEntity.draw(88, 110);
        }
    }

    /**
     * A second staged loader keyed on selectedItem. Steps 3 and 5 walk the bonus slot index and
     * decrement selectedItem, so each call handles a single sprite.
     */
    private static void advanceLoad() {
        ++activeIndex;
        if (selectedItem == 0) {
            backGraphics = screenGraphics;
            statusText = ((MIDlet)GloftPZSF.instance).getAppProperty(appPropertyKey);
            clearCaches();
            return;
        } else if (selectedItem == 1) {
            return;
        }
        else if (selectedItem == 2) {
            // Opens "/7" and marks slots 152-155 to load. Slot 157's flags are cleared, so step 3
            // skips it.
            loadResource("/7");
            bonus=152;
            flagBits[152]=268435455;
            flagBits[153]=268435455;
            flagBits[154]=268435455;
            flagBits[155]=268435455;
            flagBits[157]=0;
            return;
        } else {
            if (selectedItem == 3) {
                // one sprite per call; the step counter is held back until all are loaded
                if ( bonus < 158) {
                    // Only empty slots with non-zero flags are loaded. Part bonus-152 goes into
                    // slot bonus, so slots 152..157 read parts 0..5.
                    if (sprites[bonus] == null && flagBits[bonus] != 0) {
                        sprites[bonus] = new Sprite();
                        sprites[bonus].load(readBytes(bonus-152), 0);
                    }
                    ++bonus;
                    selectedItem--;
                    return;
                } else {
                    // Once slot 158 is reached, the stream is closed and bonus is reset to 152 for
                    // step 5.
                    closeStream();
                    bonus = 152;
                    return;
                }
            } else {
                if (selectedItem == 4) {
                    animRound();
                    return;
                } else {
                    if (selectedItem == 5) {
                        // Adds every frame of each loaded, included sprite in slots 152..158 and
                        // builds it. Past 159 this step does nothing.
                        if (bonus < 159) {
                            Sprite loadedSprite;
                            if (((loadedSprite = sprites[bonus]) != null)
                                    && isIncluded(bonus)) {
                                for (int i = 0; i < loadedSprite.frameCount; ++i) {
                                    loadedSprite.addPart(i, 0, -1, -1);
                                }
                                loadedSprite.build();
                            }
                            ++bonus;
                            selectedItem--;
                            return;
                        }
                    }
                    else if (selectedItem == 6) {
                        // Creates the camera and cursor sprites and registers them as the statics
                        // Sprite2 uses.
                        camera = new Sprite2();
                        Sprite2.cameraSprite = camera;
                        baseUnit = new Sprite2(1, new int[] { 0 }, 52, 0, 0, -1);
                        Sprite2.baseSprite = baseUnit;
                        activeIndex = -3;
                        return;
                    }
                    else if (selectedItem == 7) {
                        activeIndex = -3;
                        requestAction(11);
                        return;
                    }
                    else if (selectedItem == 8) {
                        setState(17);
                    }
                }
            }
        }
    }

    /**
     * Reads the tables from "/11". Part 5 holds little-endian 16-bit values; for example, bytes
     * 0x34, 0x12 become 0x1234. With an odd byte length, size = length >> 1 leaves out the last
     * byte.
     */
    private static void loadTables() {
        loadResource("/11");
        codeTable = (int[]) loadData(6, 1);
        int size, transNum = 0;
        byte[] temp2 = readBytes(5);
        size = temp2.length >> 1;
        codeBytes = new short[size];
        for (int i = 0; i < size; i++) {
            codeBytes[i] = (short) ((temp2[transNum++] & 0xFF) + ((temp2[transNum++] & 0xFF) << 8));
        }
        mapSizes = (int[]) loadData(7, 1);
        opcodeSizes = (int[]) loadData(8, 1);
        closeStream();
    }

    /**
     * Each slot is released and then set to null, so the null checks elsewhere see it as not
     * loaded.
     */
    private static void unloadSprites() {
        for (int i = 11; i < 128; i++) {
            if (sprites[i] != null) {
                sprites[i].release();
                sprites[i] = null;
            }
        }
        if (sprites[3] != null) {
            sprites[3].release();
            sprites[3] = null;
        }
    }

    private static void unloadMenuSprites() {
        for (int i = 144; i < 152; i++) {
            if (sprites[i] != null) {
                sprites[i].release();
                sprites[i] = null;
            }
        }
    }

    /**
     * The fill is 176*n/total px, capped at 176; for example, 3 of 7 gives 75 px. A total of 0
     * throws ArithmeticException. The fill uses a palette colour when clipMode is 10, and slot 154
     * draws a marker at the fill's end.
     */
    private static void drawProgressBar(int n, int total) {
        screenGraphics.setColor(0xFFFFFFFF);
        screenGraphics.drawRect(-1, 184, 177, 15);
        screenGraphics.setColor(0xFF000000);
        screenGraphics.drawRect(-1, 185, 177, 13);
        screenGraphics.setColor(0xFF000000);
        screenGraphics.fillRect(-1, 186, 177, 12);
        int count = 176 * n / total;
        if (count > 176) count = 176;
        int color = -44800;
        if (clipMode == 10) {
            color = colorPalette[currentChar];
        }
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, 186, count, 12);
        if (sprites[154] != null) {
            paintLayer(154, 0, count, 184, 0);
        }
    }

    /**
     * Skipped while the step is negative. Draws text entries 167 and 168 joined, centred, with
     * progress counted out of 7 steps.
     */
    private static void drawTitle() {
        if (selectedItem < 0) return;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 220);
        Sprite.paintStatic(screenGraphics);
        altTileSet.setColor(0);
        altTileSet.drawText(new StringBuffer().append(new String(extractSprite(167))).append(new String(extractSprite(168))).toString(), 88, 168, 3);
        drawProgressBar(selectedItem, 7);
    }

    /**
     * Linear scan of the first excludedCount ids; a negative count makes every id excluded.
     */
    private static boolean isIncluded(int resId) {
        if (excludedCount < 0) return false;
        for (int i = 0; i < excludedCount; i++) {
            if (resId == excludedIds[i]) return false;
        }
        return true;
    }

    /**
     * With closeFirst, a host whose connection check fails sends the pair (4,1) before the state
     * change. p2 is the page count. p3 is stored both as pageWidth and, cast to short, as the
     * portrait index. The map view shrinks to 141 px and the box top is set to 166 before
     * layoutPage runs.
     */
    private static void openPage(int action, int p2, int p3, boolean closeFirst, boolean portrait, boolean autoScroll) {
        if (closeFirst) {
            if (isHost() && !isConnectionOk()) {
                soundPlayer.sendPair((byte) 4, (byte) 1);
            }
            setState2(1);
        }
        currentAction = action;
        bonusTimer2 = p2;
        energy = 0;
        pageWidth = p3;
        currentActionArg = (short) p3;
        hasPortrait = portrait;
        autoPlay4 = autoScroll;
        lastEvent = 166;
        viewHeight = 141;
        layoutPage();
        resetKeyCounters(3);
    }

    /**
     * Setting currentAction to -1 turns drawPage off; the full view height comes back and redraw
     * bits are raised.
     */
    private static void closePage() {
        currentAction = -1;
        viewHeight = 195;
        redrawFlags |= 24576;
    }

    /**
     * The text width is 170 px minus the portrait width. The height is 56 px minus 8, and minus
     * one more row plus 4 px when there is no portrait. For example, a barHeight of 48 with rows
     * of 10 and spacing of 2 gives (48+2)/12 = 4 lines and a cameraTop of 4*12-2 = 46.
     */
    private static void layoutPage() {
        hintLevel = 0;
        endTurnFlag = false;
        moveFlag = false;
        int i = 0;
        if (hasPortrait && currentActionArg != -1) {
            i = sprites[134 + currentActionArg].measure(0);
        }
        barWidth = 170 - i;
        barHeight = 56 - (hasPortrait ? 0 : 4 + buttonSprite.getRowHeight()) - 2 - 6;
        buttonSprite.setOffset(0);
        byte[] buffer = extractSprite(currentAction);
        cameraRight = buttonSprite.wrapText(buffer, 6, barWidth, barHeight);
        // A trial layout checks the fit; if the text is incomplete or taller than the box, scroll
        // arrows are turned on and 12 px are reserved for them.
        if (!autoPlay4) {
            buttonSprite.layoutText(buffer, 0, buffer.length, 6, barWidth, barHeight);
            if (!buttonSprite.complete) {
                autoPlay4 = true;
            } else if (Sprite.height > barHeight) {
                autoPlay4 = true;
            }
        }
        if (autoPlay4) {
            barHeight -= 12;
        }
        lowStage = (barHeight + buttonSprite.spacing) / (buttonSprite.getRowHeight() + buttonSprite.spacing);
        cameraTop = lowStage * (buttonSprite.getRowHeight() + buttonSprite.spacing) - buttonSprite.spacing;
    }

    private static void updatePage() {
        // Nothing happens on a host whose connection check succeeds.
        if (isHost() && isConnectionOk()) return;
        redrawFlags |= 3200;
        // A confirm key moves to the next page and resets scrolling. After the last page, a host
        // whose check fails sends (4,0), then the page closes and setState2(0) runs.
        if ((pressedKeys & 81952) != 0) {
            energy++;
            hintLevel = 0;
            endTurnFlag = false;
            moveFlag = false;
            if (energy >= bonusTimer2) {
                if (isHost() && !isConnectionOk()) {
                    soundPlayer.sendPair((byte) 4, (byte) 0);
                }
                closePage();
                setState2(0);
                resetKeyCounters(3);
                return;
            }
        }
        // Scrolls back one page. An offset that is not a multiple of lowStage, left by the step at
        // the bottom, is first rounded up; for example, with lowStage 4, 7 becomes 8 and then 4.
        if ((pressedKeys & 1028) != 0 && hintLevel > 0) {
            if (hintLevel % lowStage != 0) {
                hintLevel++;
            }
            hintLevel -= lowStage;
            if (hintLevel == 0) endTurnFlag = false;
        }
        // Scrolls forward only when drawPage found more text. If exactly one line would be left,
        // the offset moves back by one so the last page shows two lines; for example, with
        // cameraRight 9, offset 8 becomes 7.
        if ((pressedKeys & 2304) != 0 && moveFlag) {
            endTurnFlag = true;
            moveFlag = false;
            hintLevel += lowStage;
            if (cameraRight - hintLevel == 1) {
                hintLevel--;
            }
        }
    }

    /**
     * Does nothing when no page is open or the page count is zero or less. The panel is repainted
     * only while bit 128 is set, and the bit is cleared afterwards. The portrait is redrawn on
     * every call, unless its slot is empty.
     */
    private static void drawPage() {
        if (currentAction < 0 || bonusTimer2 <= 0) return;
        canRetreat = true;
        screenGraphics.setClip(0, 0, 176, 220);
        if ((redrawFlags & 128) != 0) {
            drawPanel(-5, lastEvent, 186, 56);
            if (columnCount == 1) {
                buttonSprite.setColor(5);
                buttonSprite.drawText(extractSprite(162), 3 + (barWidth >> 1), lastEvent + 56 - 4, 33);
            }
            if (endTurnFlag && autoPlay4) {
                paintLayer(152, 12, 88, lastEvent + 3 + 6, 0);
            }
            buttonSprite.setColor(5);
            buttonSprite.setOffset(hintLevel);
            // Draws page currentAction + energy starting at line hintLevel. If drawLines reports
            // the text incomplete, moveFlag is set, which enables the down arrow and the forward
            // scroll in updatePage.
            buttonSprite.drawLines(extractSprite(currentAction + energy), 3, lastEvent + 3 + 1 + (autoPlay4 ? 6 : 0) + (barHeight >> 1), 6, barWidth, cameraTop);
            if (!buttonSprite.complete) {
                moveFlag = true;
            }
            if (moveFlag && autoPlay4) {
                paintLayer(152, 11, 88, lastEvent + 56 - 3 - (hasPortrait ? 0 : 4 + buttonSprite.getRowHeight()) - 6, 0);
            }
            redrawFlags &= -129;
            redrawFlags |= 3072;
        }
        if (currentActionArg != -1) {
            screenGraphics.setClip(0, 0, 176, 220);
            if (sprites[134 + currentActionArg] == null) return;
            paintLayer(134 + currentActionArg, 0, 176, lastEvent + (hasPortrait ? 53 : 0), 0);
        }
    }

    private static void drawPanel(int x, int y, int w, int h) {
        drawBox(x, y, w, h, false);
    }

    /**
     * When not transparent, fills the box, then draws three outlines, each 1 px further inside.
     */
    private static void drawBox(int x, int y, int w, int h, boolean trans) {
        if (!trans) {
            screenGraphics.setColor(3878678);
            screenGraphics.fillRect(x, y, w, h);
        }
        screenGraphics.setColor(5920295);
        screenGraphics.drawRect(x, y, w, h);
        screenGraphics.setColor(13158798);
        screenGraphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        screenGraphics.setColor(9079629);
        screenGraphics.drawRect(x + 2, y + 2, w - 4, h - 4);
    }

    /**
     * Little-endian read that advances lastMiss by 2. The short cast keeps the sign, so 0xFF, 0xFF
     * gives -1.
     */
    private static short readShort() {
        return (short) ((animData[lastMiss++] & 0xFF) | ((animData[lastMiss++] & 0xFF) << 8));
    }

    /**
     * Layout: byte 0 is the entry count, which is signed, so a value above 127 is negative and the
     * array allocation throws. Each entry then has a 2-byte id and a cell-count byte. Each cell
     * has a terrain byte, a flags byte, a 2-byte group count, and groups made of 2 bytes, a
     * command-count byte and commands. offset is a short, so positions past 32767 wrap to negative
     * values.
     */
    private static void parseEntries(byte[] data) {
        int cellIndex = 0;
        layerCount = 0;
        short offset = 1;
        entryTotal = data[0];
        entryIds = new short[entryTotal];
        commandLengths = new byte[entryTotal];
        for (int i = 0; i < entryTotal; i++) {
            entryIds[i] = shortAt(data, offset);
            offset += 2;
            commandLengths[i] = data[offset++];
            layerCount += commandLengths[i];
        }
        cellCache = new short[layerCount + 1];
        entryLoaded = new boolean[layerCount];
        entryRefs = new int[layerCount];
        terrainData = new byte[layerCount];
        entryFlags = new byte[layerCount];
        entryIndexA = new int[layerCount];
        colorMap = new int[layerCount];
        entryEnd = new int[layerCount];
        entryObjects = new Sprite2[layerCount];
        entryObjects2 = new Sprite2[layerCount];
        animData = data;
        for (int i = 0; i < entryTotal; i++) {
            for (int j = 0; j < commandLengths[i]; j++) {
                cellCache[cellIndex] = offset;
                byte terrain = data[offset];
                offset += 1;
                terrainData[cellIndex] = terrain;
                entryFlags[cellIndex] = data[offset];
                offset += 1;
                int cmdCount = shortAt(data, offset);
                offset += 2;
                for (int k = 0; k < cmdCount; k++) {
                    offset += 2;
                    byte count = data[offset];
                    offset += 1;
                    for (int m = 0; m < count; m++) {
                        int cmd = data[offset];
                        offset += 1;
                        // skip the command's operand bytes
                        switch (cmd) {
                            case 11:
                            case 34:
                            case 38:
                            case 105:
                            case 107:
                            case 111:
                                offset += 4;
                                break;
                            case 35:
                            case 39:
                            case 106:
                                offset += 6;
                                break;
                            case 36:
                                offset += 8;
                                break;
                            case 14:
                            case 15:
                            case 37:
                            case 101:
                            case 102:
                            case 110:
                            case 112:
                                offset += 2;
                                break;
                            case 22:
                            case 42:
                                offset += 1;
                                break;
                            case 100:
                                offset += 3;
                                break;
                            case 109:
                                offset += 5;
                                break;
                        }
                    }
                }
                cellIndex++;
            }
        }
        cellCache[layerCount] = offset;
    }

    /**
     * entryIndex is a cell index. Any previous state is cleared first. The end is the next cell's
     * start, and colorMap is the start plus 4, which skips the terrain, flags and group-count
     * fields. The flag argument sets or clears bit 2 (-3 is ~2).
     */
    private static void loadEntry(int entryIndex, boolean flag) {
        unloadEntry(entryIndex);
        entryLoaded[entryIndex] = true;
        entryRefs[entryIndex] = -1;
        entryIndexA[entryIndex] = -1;
        entryEnd[entryIndex] = cellCache[entryIndex + 1];
        int pos = cellCache[entryIndex] + 2;
        pos += 2;
        colorMap[entryIndex] = pos;
        if (flag) {
            entryFlags[entryIndex] |= 2;
        } else {
            entryFlags[entryIndex] &= -3;
        }
    }

    /**
     * Resets the cell's object, if it has one, with reset(23, -1, -1), then clears both object
     * slots.
     */
    private static void unloadEntry(int entryIndex) {
        entryLoaded[entryIndex] = false;
        Sprite2 s;
        if ((s = entryObjects[entryIndex]) != null) {
            s.reset(23, -1, -1);
        }
        entryObjects[entryIndex] = null;
        entryObjects2[entryIndex] = null;
    }

    /**
     * Linear search by id; on a match, loadLevel gets the entry index (not a cell index). If ids
     * repeat, the first match wins; with no match, it returns false and nothing changes.
     */
    public static boolean releaseEntry(int entryId) {
        for (int i = 0; i < entryTotal; i++) {
            if (entryIds[i] == entryId) {
                loadLevel(i);
                return true;
            }
        }
        return false;
    }

}
