/*
 * A static, single-screen game engine for a 240x320 MIDP canvas, and all of its state lives in
 * shared static fields. It draws the HUD on screenGraphics: the top bar, charge pips, floating
 * stat changes, edge arrows for enemies off screen, frame boxes and tiled sprites. It also eases
 * animated values, picks targets from a candidate list, and moves between new game, level start
 * and menu scenes through setGameState and the scene stack. Each drawing helper dereferences
 * screenGraphics, so that field must be set before any of them is called. Changes are signalled
 * through dirtyFlags bits rather than by redrawing at once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends Canvas implements Runnable {
    private static int[] lookupTable;
    private static int[] indexTable;
    private static int[][] gridTable;
    /**
     * Bit mask of screen parts needing a redraw: setCursor sets 1024 or 2048, selectSpriteState
     * sets 2 or 4, and startNewGame stores -1 so that every bit is set.
     */
    private static int dirtyFlags;
    static Screen[] sprites;
    private static Screen currentSound;
    private static Screen activeSprite;
    private static BluetoothLink engine;
    private static String statusText;
    static String appName;
    static int frameIndex;
    private static int frameDelta;
    private static long frameTime;
    private static int tickCount;
    static Image spriteSheet;
    private static int menuIndex;
    private static int animFrame;
    private static int animationPhase;
    public static int score;
    private static int mode;
    private static int subMode;
    private static Unit[] actors;
    static int gameState2;
    private static boolean inputLocked;
    static boolean autoPlay;
    private static int pendingScene;
    static int hudState;
    private static boolean cursorRight;
    private static boolean flashOn;
    private static boolean crouching;
    private static boolean cityOwned;
    private static byte[] saveBuffer;
    private static boolean bossAlerted;
    private static int[] tileIndex;
    private static byte[] dataBlob;
    private static int[] colorTable;
    private static Unit[] enemies;
    private static boolean initialized;
    private static boolean buttonHeld;
    private static boolean delayed;
    static int[][] blockedTiles;
    static int[][][] mapLayers;
    private static boolean gameRunning;
    public static int offsetX;
    public static int offsetY;
    private static boolean chargeBoost;
    static int mapWidth;
    static int mapHeight;
    static int[][] cellCounts;
    static int[][] unitTable;
    public static Unit[] units;
    public static int unitCount;
    public static Unit currentUnit;
    public static long frameStartMillis;
    private static int eventHead;
    private static int eventTail;
    private static boolean alertPending;
    static int turnPhase;
    private static boolean interrupted;
    private static boolean[] unitAlive;
    private static boolean[] teamActive;
    private static int[] barWidth;
    private static int[] barOffsets;
    private static int levelIndex;
    static int activeIndex;
    private static boolean canSpawn;
    private static Unit hero;
    static boolean debugFlag;
    private static int endPhase;
    /**
     * animTargets, animCurrents and animSpeeds are parallel arrays sharing one index, read and
     * advanced by stepAnimation.
     */
    private static int[] animTargets;
    private static int[] animCurrents;
    private static int[] animSpeeds;
    private static int[] chargeLevels;
    public static int[] difficultyTable;
    public static int activeTeam;
    private static int actionPoints;
    public static boolean autoTarget;
    private static Unit cursorUnit;
    private static int stepIndex;
    private static boolean dragging;
    private static int hintTimer;
    private static int cameraMinX;
    static int cameraMinY;
    private static boolean autoMove;
    /**
     * Fixed-point value with 8 fractional bits that updateShift slides toward a target level
     * shifted left by 8.
     */
    private static int clipTop;
    private static int cursorX2;
    private static int cursorX3;
    private static int cursorHome;
    private static int cursorY2;
    private static int lastCursorY;
    private static int[] frameColors;
    public static Unit dragUnit;
    private static int selectedIndex2;
    /**
     * Only the first candidateCount entries are read, and each is an index into units.
     */
    private static int[] candidateIndices;
    private static int candidateCount;
    private static int fallbackIndex;
    /**
     * The low four bits of each entry belong to other data and the high four hold the layer, as
     * getCellLayer and setCellLayer read and write them.
     */
    static byte[] tileFlags;
    static int mapColumns;
    static int mapHeight2;
    private static int[] actionFlags;
    private static int campaignIndex;
    private static boolean isLoading2;
    private static int hudCount;
    private static int[] commandCodes;
    private static int caseState;
    private static boolean canReturn;
    static boolean remoteTurn;
    private static String[] statusLines;
    private static int[][] anchorPoints;
    static int currentScene;
    private static int firedFrames;
    private static int flashTimer;
    private static Graphics screenGraphics = null;
    static int gameState;
    private static MIDlet midlet;

    private static void drawLabel(int x, int y, int z, String text) {
        drawSpriteFrame(49, x, y, z, 0);
        // The frame is drawn first and the text then goes 9 pixels right of and 1 pixel above the
        // frame's position, so the label sits on the frame; the first argument chooses the frame
        // of sprite 49.
        activeSprite.drawString(text, y + 9, z - 1, 6);
    }

    // Moves the current value towards its target and returns it scaled to 0..67
    private static int stepAnimation(int index) {
        int result;
        // The value moves only while stepIndex is positive; otherwise the current value is only
        // scaled and returned.
        if (stepIndex > 0) {
            int step;
            // The step is twice the speed divided by 67, so speed 100 gives 2. If integer division
            // yields 0 while the value differs from its target, a step of magnitude 1 is used
            // instead.
            if ((step = (animSpeeds[index] << 1) / 67) == 0 && animCurrents[index] != animTargets[index]) {
                step = 1;
            }
            // Each branch clamps at the target so a large step cannot overshoot it. The division
            // below needs animSpeeds[index] to be nonzero.
            if (animCurrents[index] > animTargets[index]) {
                if ((animCurrents[index] -= step) < animTargets[index]) {
                    animCurrents[index] = animTargets[index];
                }
            } else if ((animCurrents[index] += step) > animTargets[index]) {
                animCurrents[index] = animTargets[index];
            }
            result = animCurrents[index] * 67 / animSpeeds[index];
        } else {
            result = animCurrents[index] * 67 / animSpeeds[index];
        }
        // A positive value that scales to 0 is reported as 1, so a small nonzero amount never
        // shows as empty. For example, current 1 with speed 100 gives 67/100 = 0 and returns 1,
        // while current 50 gives 33.
        return result > 0 ? result : (animCurrents[index] > 0 ? 1 : result);
    }

    private static void updateShift() {
        int targetLevel;
        // Only when every condition holds is the panel aimed at level 0 (autoMove) or -139;
        // otherwise it aims at -161.
        if (!gameRunning && chargeLevels[activeTeam] >= endPhase && autoTarget && (actionPoints > 0 && currentUnit.canAct() || actionPoints > 1) && !currentUnit.isBusy() && (!debugFlag || (flashTimer & 262144) != 262144) && mode != 4 && mode != 6) {
            // -35584 is -139 shifted left by 8, so this fires once the panel has settled at the
            // -139 level; setting cursorX2 to 1 keeps it from firing again on later calls.
            if (!debugFlag && clipTop == -35584 && cursorX2 == 0 && gameState2 == 0 && eventHead == eventTail) {
                queueSoundEvent(597, 1, activeIndex << 1, true, false, false);
                cursorX2 = 1;
                saveGame();
            }
            targetLevel = autoMove ? 0 : -139;
        } else {
            targetLevel = -161;
        }
        int targetShift;
        if ((targetShift = targetLevel << 8) != clipTop) {
            // The step is scaled by frameDelta. With frameDelta 2 each call moves 102, so going
            // from -161<<8 (-41216) to -35584 takes about 56 calls.
            int step = 51 * frameDelta;
            if (clipTop > targetShift) {
                if ((clipTop -= step) <= targetShift) {
                    clipTop = targetShift;
                    // Only on reaching the target while moving down: if the charge has fallen
                    // below endPhase or autoMove is off, scene 57 is popped when it is on top, the
                    // cursor unit's action is restored, and autoMove is cleared.
                    if (chargeLevels[activeTeam] < endPhase || !autoMove) {
                        if (currentScene == 57) {
                            popScene();
                            cursorUnit.setAction(cursorUnit.animId);
                        }
                        autoMove = false;
                    }
                }
            } else if ((clipTop += step) > targetShift) {
                clipTop = targetShift;
            }
        }
    }

    private static void drawOffscreenMarkers() {
        if (!autoTarget) {
            return;
        }
        for (int i = 0; i < unitCount; i++) {
            // Markers go only to units of other teams that can attack, lie more than the -30
            // margin outside the viewport, and have non-negative coordinates within mapColumns<<8
            // horizontally and mapHeight2<<8 vertically.
            if (units[i].getOwnerId() != activeTeam && units[i].isAttackCapable() && !isInViewport(units[i].posX, units[i].posY, -30) && units[i].posX >= 0 && units[i].posY >= 0 && units[i].posX <= mapColumns << 8 && units[i].posY <= mapHeight2 << 8) {
                sprites[53].setPalette(difficultyTable[units[i].stats[3]]);
                int screenX = toScreenX(units[i].posX);
                int screenY = toScreenY(units[i].posY);
                int unusedA = 0;
                int unusedB = 0;
                int offset;
                int pulse;
                // The offset pulses with animFrame: pulse 0..2 gives 5..7, and pulse 3..7 gives 9
                // down to 5, so the arrow bobs between 5 and 9 pixels from the edge.
                if ((pulse = animFrame & 7) < 3) {
                    offset = 5 + pulse;
                } else {
                    offset = 5 + (7 - pulse);
                }
                int edge;
                // Corners are tested before the plain edges. Edge numbers run clockwise from 1 at
                // the top to 8 at the top-left and are used as the frame of sprite 53. The top
                // limit is 25, below the 25-pixel band at the top of the screen.
                if (screenX < 0 && screenY < 25) {
                    edge = 8;
                    screenX = 0 + offset;
                    screenY = 25 + offset;
                } else if (screenX > 240 && screenY < 25) {
                    edge = 2;
                    screenX = 240 - offset;
                    screenY = 25 + offset;
                } else if (screenX >= 0 && screenX < 240 && screenY < 25) {
                    edge = 1;
                    screenY = 25 + offset;
                } else if (screenX < 0 && screenY > 320) {
                    edge = 6;
                    screenX = 0 + offset;
                    screenY = 320 - offset;
                } else if (screenX < 0) {
                    edge = 7;
                    screenX = 0 + offset;
                } else if (screenX > 240 && screenY > 320) {
                    edge = 4;
                    screenX = 240 - offset;
                    screenY = 320 - offset;
                } else if (screenX > 240) {
                    edge = 3;
                    screenX = 240 - offset;
                } else {
                    edge = 5;
                    screenY = 320 - offset;
                }
                drawSpriteFrame(53, edge, screenX, screenY, 0);
            }
        }
    }

    private static void drawDamageNumbers() {
        for (int i = 0; i < unitCount; i++) {
            Unit unit;
            // stats[34] positive means a change label is showing. The text is stats[8] minus
            // stats[33]: 20 and 15 give "+5", while 12 and 15 give "-3", whose sign comes from the
            // number.
            if ((unit = units[i]).stats[34] > 0) {
                String text = new StringBuffer().append("").append(unit.stats[8] - unit.stats[33]).toString();
                if (unit.stats[8] - unit.stats[33] > 0) {
                    text = new StringBuffer().append("+").append(text).toString();
                }
                int width = activeSprite.stringWidth(text.getBytes());
                int iconWidth;
                // A second line from loadFrameData(stats[39]) widens the label if it is wider, so
                // the clamping below covers both lines.
                if (unit.stats[39] > 0 && (iconWidth = currentSound.stringWidth(loadFrameData(unit.stats[39]))) > width) {
                    width = iconWidth;
                }
                // Positions are fixed point with 8 fractional bits, so the half width is shifted
                // left by 8 before it is compared with posX.
                int halfWidth = (width << 8) / 2;
                int shift = 0;
                // A label that would cross the left map edge is pushed right, past the edge plus 5
                // pixels (1280); one crossing the right edge is pushed left with a 6-pixel (1536)
                // margin.
                if (unit.posX - halfWidth < 0) {
                    shift = -(unit.posX - halfWidth - 1280);
                }
                if (unit.posX + halfWidth >= mapColumns << 8) {
                    shift = (mapColumns << 8) - (unit.posX + halfWidth + 1536);
                }
                int screenX = toScreenX(unit.posX + shift);
                int dir = unit.hasOrderFlag(32768) ? -1 : 1;
                // The rise is -75 + 45*stats[34]/32: 32 gives -30 and 1 gives -74, so the label
                // sits higher as the value falls; order flag 32768 mirrors it downward.
                int screenY = toScreenY(unit.posY) + dir * (-75 + 45 * unit.stats[34] / 32);
                activeSprite.setPalette(2);
                activeSprite.drawString(text, screenX, screenY, 3);
                if (unit.stats[39] > 0) {
                    currentSound.setPalette(6);
                    currentSound.drawText(loadFrameData(unit.stats[39]), screenX, screenY + activeSprite.getHeight() + activeSprite.getSpacing(), 3);
                }
            }
        }
    }

    private static void clampCamera(int x, int y) {
        // The half width of string 4 is taken in pixels and then shifted to fixed point: a
        // 40-pixel string gives 20<<8 = 5120.
        int halfWidth = activeSprite.stringWidth(loadFrameData(4)) / 2 << 8;
        // x is clamped between halfWidth+1280 and (mapColumns-6)<<8 minus halfWidth; with the
        // 40-pixel string the lower bound is 6400. The y clamp lies between 3584 and
        // (mapHeight2-19)<<8, since minus binds tighter than the shift.
        cameraMinX = (cameraMinX = x > halfWidth + 1280 ? x : halfWidth + 1280) < (mapColumns - 6 << 8) - halfWidth ? cameraMinX : (mapColumns - 6 << 8) - halfWidth;
        cameraMinY = (cameraMinY = y > 3584 ? y : 3584) < mapHeight2 - 19 << 8 ? cameraMinY : mapHeight2 - 19 << 8;
        // Dragging ends when the clamped y is below 19200 (75<<8). After every call hintTimer is
        // reset to 1000 and action 3 is triggered.
        if (dragging && y < 19200) {
            dragging = false;
        }
        hintTimer = 1000;
        triggerAction(3);
    }

    private static void drawPips(int unit, int x, int y) {
        int color;
        if (activeTeam == unit) {
            // The first argument is a team index. The active team's colour depends on whether its
            // difficultyTable entry is 0, and it blinks on frames with animFrame bit 2 clear once
            // the charge reaches endPhase and turnPhase is not 1.
            color = difficultyTable[unit] == 0 ? 16711680 : 3179736;
            if ((animFrame & 2) == 0 && chargeLevels[unit] >= endPhase && turnPhase != 1) {
                color = 3877904;
            }
        } else {
            color = 12632240;
        }
        // Six 6x6 pips sit 7 pixels apart at y 23, running left for team 1 and right for others.
        // Pips at or above the charge level get the empty colour.
        for (int i = 0; i < 6; i++) {
            screenGraphics.setColor(i >= chargeLevels[unit] ? 3877904 : color);
            screenGraphics.fillRect(x + 7 * (unit == 1 ? -1 : 1) * i, 23, 6, 6);
        }
    }

    private static int selectSpriteState(int state, int index) {
        // The result is 0..5. Values 0..2 are used when the side is the local active team, or
        // whenever gameState2 is not 1, since && binds tighter than ||; values 3..5 are used
        // otherwise.
        if (state < 13 && autoTarget) {
            // Marks dirty bit 2 for index 0 and bit 4 for others, then alternates to the 2/5
            // variants on one frame in four.
            dirtyFlags |= index == 0 ? 2 : 4;
            if ((animFrame & 3) == 0) {
                if (activeTeam == index && !remoteTurn || gameState2 != 1) {
                    return 2;
                }
                return 5;
            } else if (activeTeam == index && !remoteTurn || gameState2 != 1) {
                return 0;
            } else {
                return 3;
            }
        } else if (difficultyTable[index] == 0) {
            if (activeTeam == index && !remoteTurn || gameState2 != 1) {
                return 0;
            } else {
                return 3;
            }
        } else if (activeTeam == index && !remoteTurn || gameState2 != 1) {
            return 1;
        } else {
            return 4;
        }
    }

    private static void drawTopBar(boolean visible) {
        // The strip is made of frame 7 of sprite 49 tiled across the full 240-pixel width at the
        // frame's own height. The corner pieces follow, with the right-hand copies drawn at x 240
        // and a final argument of 1.
        drawTiledSprite(49, 7, 0, 0, 240, -1, 0, 0, visible);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(36, 6, 203, 9);
        drawSpriteFrame(49, 35, 0, 0, 0);
        drawSpriteFrame(49, 35, 240, 0, 1);
        drawSpriteFrame(49, 39, 0, 22, 0);
        drawSpriteFrame(49, 39, 240, 22, 1);
        // The bar's outline and fill are drawn in order after the black fill, so the later colours
        // cover the earlier ones where they overlap.
        screenGraphics.setColor(13158536);
        screenGraphics.drawLine(36, 4, 203, 4);
        screenGraphics.setColor(8947784);
        screenGraphics.drawRect(36, 5, 167, 10);
        screenGraphics.setColor(3877904);
        screenGraphics.fillRect(36, 6, 168, 9);
        screenGraphics.setColor(11052144);
        screenGraphics.drawLine(36, 16, 203, 16);
    }

    private static void setCursor(int x, int y, boolean main) {
        // Only a real change updates the stored pair and sets dirty bit 1024 (main) or 2048 (the
        // other pair), so repeated calls with the same position cause no redraw.
        if (main) {
            if (x != cursorX3 || y != cursorY2) {
                cursorX3 = x;
                cursorY2 = y;
                dirtyFlags |= 1024;
                return;
            }
        } else if (x != cursorHome || y != lastCursorY) {
            cursorHome = x;
            lastCursorY = y;
            dirtyFlags |= 2048;
        }
    }

    private static void drawIcon(int iconId, int x, int unused, int y, int fontId) {
        // Id 22 draws nothing. The argument named y is passed in the anchor position, while the
        // vertical position is always 318.
        if (iconId != 22) {
            currentSound.setPalette(fontId);
            currentSound.drawText(loadFrameData(iconId), x, 318, y);
        }
    }

    private static void drawFrameBox(int x, int y, int width, int height) {
        // Draws three nested rectangles with i = 2, 1, 0, each one pixel further out per step, so
        // frameColors needs at least three entries and frameColors[2] is the outermost.
        int i = 3;
        while (--i >= 0) {
            screenGraphics.setColor(frameColors[i]);
            screenGraphics.drawRect(x - i, y - i, width + (i << 1), height + (i << 1));
        }
    }

    private static void drawTiledSprite(int spriteId, int frame, int x, int y, int width, int height, int stepX, int stepY, boolean clip) {
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        int frameWidth = sprites[spriteId].getFrameWidth(frame);
        int frameHeight = sprites[spriteId].getFrameHeight(frame);
        // A negative width or height falls back to the frame size, and a non-positive step falls
        // back to the frame dimension, so passing -1 and 0 tiles one frame's worth edge to edge.
        if (height < 0) {
            height = frameHeight;
        }
        if (width < 0) {
            width = frameWidth;
        }
        if (stepX <= 0) {
            stepX = frameWidth;
        }
        if (stepY <= 0) {
            stepY = frameHeight;
        }
        // The caller's clip is saved first and restored after the loop. Without the clip flag, the
        // last tile in a row or column may draw past width or height.
        if (clip) {
            screenGraphics.setClip(x, y, width, height);
        }
        for (int py = y; py < y + height; py += stepY) {
            for (int px = x; px < x + width; px += stepX) {
                drawSpriteFrame(spriteId, frame, px, py, 0);
            }
        }
        if (clip) {
            screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    // Weakest reachable candidate, the nearest one on ties
    private static int findTarget(Unit unit) {
        int best = -1;
        int bestDist = 999999;
        int bestHealth = 999999;
        for (int i = 0; i < candidateCount; i++) {
            int index = candidateIndices[i];
            int dist = pixelDistance(unit.posX, unit.posY, units[index].posX, units[index].posY);
            int health = units[index].stats[8];
            // The first candidate that passes canTarget and canSee is always taken, since best is
            // still -1. Later ones replace it only on lower stats[8] or equal health at a shorter
            // distance. The result is -1 if none qualifies.
            if ((best < 0 || health < bestHealth || health == bestHealth && dist < bestDist) && unit.canTarget(units[index]) && unit.canSee(units[index])) {
                best = index;
                bestDist = dist;
                bestHealth = health;
            }
        }
        return best;
    }

    private static int findAttackable(Unit unit) {
        // Returns the first visible candidate in list order, without weighing health or distance
        // and without calling canTarget.
        for (int i = 0; i < candidateCount; i++) {
            int index = candidateIndices[i];
            if (unit.canSee(units[index])) {
                return index;
            }
        }
        return -1;
    }

    private static void selectUnit(int index) {
        // Nothing changes when the index is negative or fallbackIndex is already set.
        if (index >= 0 && fallbackIndex < 0) {
            selectedIndex2 = index;
            dragUnit = units[index];
            return;
        }
    }

    private static boolean isInRange(Unit first, Unit second) {
        if (first != null && second != null) {
            // y is doubled before measuring, so vertical gaps count twice as much as horizontal
            // ones. The limit is column 3 of cellCounts for the first unit's stats[1], compared
            // strictly. A null unit on either side counts as in range.
            if (pixelDistance(first.posX, first.posY << 1, second.posX, second.posY << 1) < cellCounts[first.stats[1]][3]) {
                return true;
            }
            return false;
        }
        return true;
    }

    // The layer is kept in the upper four bits of the tile flags
    static byte getCellLayer(int index) {
        return (byte) (tileFlags[index] >> 4 & 15);
    }

    private static void setCellLayer(int index, int layer) {
        // The low nibble is kept and the layer is masked to four bits: flags 0x25 with layer 7
        // become 0x75, and layer 18 is stored as 2.
        tileFlags[index] = (byte) (tileFlags[index] & 15 | (layer & 15) << 4);
    }

    private static String toText(byte[] bytes) {
        try {
            // ISO-8859-1 maps each byte to one character, so text from loadFrameData keeps its
            // byte values. If decoding throws, the result is null.
            return new String(bytes, "ISO-8859-1");
        } catch (Exception e) {
            return null;
        }
    }

    private static void handleKeyInput()
    {
        int index = 0;
        // When several action flags match, the highest index wins because later matches overwrite
        // index; with no match index stays 0.
        for (int i = 0; i != actionFlags.length; i++) {
            if ((firedFrames & actionFlags[i]) != 0) {
                index = i;
            }
        }
        // These two masks override any table match, giving 25 or 26, with the first mask checked
        // first.
        if ((firedFrames & 16416) != 0) {
            index = 25;
        } else if ((firedFrames & 4227072) != 0) {
            index = 26;
        }
        MessageBox.setGraphics(screenGraphics);
        // When the message box reports completion, the selection is cleared and the game moves to
        // state 11 with caseState 12.
        if (MessageBox.handleKey(index)) {
            clearSelection();
            setGameState(11);
            caseState = 12;
        }
    }

    private static void startNewGame() {
        isLoading2 = true;
        cancelPending();
        resetGame();
        // commandCodes must hold at least 159 entries.
        for (int i = 0; i < 159; i++) {
            commandCodes[i] = 0;
        }
        resetProgress();
        // Level and menu sprites are unloaded before loading "/5". Sprite 142 is then ensured,
        // because drawLoadingScreen draws it.
        unloadLevelSprites();
        unloadMenuSprites();
        loadLevel("/5");
        setTileFlag(142, 1);
        ensureSprite(142, 14);
        releaseResources();
        resetInput();
        setGameState(91);
        // -1 sets every dirty bit so the whole screen redraws after the new game starts.
        // campaignIndex is set before saving so the save holds it.
        dirtyFlags = -1;
        campaignIndex = 1;
        saveGame();
        MessageBox.show(new StringBuffer().append(toText(loadFrameData(168))).append(new String(loadFrameData(169))).toString(), 0);
    }

    private static void pickStartingLevel() {
        int[] slots = new int[50];
        int[] kinds = new int[50];
        int count = 0;
        // Each living team among 0..2 adds barWidth[team] consecutive slots from barOffsets[team].
        // Offsets 0 and 10 with widths 3 and 2 give slots 0, 1, 2, 10 and 11. The pick fills
        // levelIndex and activeIndex from the same position. At most 50 slots fit.
        for (int team = 0; team <= 2; team++) {
            if (unitAlive[team]) {
                for (int i = 0; i < barWidth[team]; i++) {
                    slots[count] = barOffsets[team] + i;
                    kinds[count++] = team;
                }
            }
        }
        int pick = randomInRange(0, count);
        levelIndex = slots[pick];
        activeIndex = kinds[pick];
        startLevel();
    }

    private static void startLevel() {
        // debugFlag holds only for the level at barOffsets[3], and canReturn survives only when it
        // was already set and debugFlag holds.
        debugFlag = levelIndex == barOffsets[3];
        canReturn = canReturn && debugFlag;
        if (isModeTwo()) {
            inputLocked = false;
            autoPlay = false;
            BluetoothLink bluetooth = engine;
            int index = 0;
            Object placeholder = null;
            bluetooth.extendedTimeout = false;
        }
        recalcPopulation();
        discardScenes();
        centerCameraOn(hero);
        setGameState(10);
        byte[] zero;
        (zero = new byte[1])[0] = 0;
        byte[] two;
        (two = new byte[1])[0] = 2;
        statusLines[0] = new StringBuffer().append(new String(zero)).append(new String(loadFrameData(168))).append(new String(two)).append(" ").append(new String(loadFrameData(levelIndex + 180))).toString();
        pushScene(90);
        hudCount = 0;
        flashTimer = 0;
    }

    private static void showMainMenu() {
        // The check keeps repeated calls from pushing scene 58 twice.
        if (currentScene != 58) {
            pushScene(58);
            setGameState(6);
        }
    }

    private static void setUnitMoveRange(int index, int range) {
        // Column 2 stores the range plus 2: range 3 is stored as 5.
        anchorPoints[index][2] = 2 + range;
    }

    private static void drawStatusPanel() {
        updateFrame();
        // In mode two while in state 20, the bar gets 23 in place of animationPhase.
        if (isModeTwo() && gameState == 20) {
            drawProgressBar(23, 23);
        } else {
            drawProgressBar(animationPhase, 23);
        }
    }

    private static void drawLoadingScreen(int progress) {
        // A negative animationPhase skips the whole screen. Otherwise the clip is reset to the
        // full 240x320 screen before sprite 142 is drawn at its centre (120, 160), with the title
        // from strings 168 and 169 at y 245.
        if (animationPhase < 0) {
            return;
        }
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, 240, 320);
        sprites[142].setPalette(1);
        drawSpriteFrame(142, 0, 120, 160, 0);
        activeSprite.setPalette(0);
        activeSprite.drawString(new StringBuffer().append(new String(loadFrameData(168))).append(new String(loadFrameData(169))).toString(), 120, 245, 3);
        drawProgressBar(animationPhase, progress);
    }

}
