/*
 * Draws the battle HUD on a 176x220 screen and picks the active unit and its target. renderScene
 * runs once per frame and reads shared static state: the turn clock, both players' health, the
 * banner and the redrawFlags and pendingCount bitmasks. It repaints only the dirty HUD regions and
 * clears each redrawFlags bit once that region is repainted. selectTarget picks activeUnit,
 * attackTarget and cursorStartX, using findFirstBlocker, findBestTarget and setFocusIndex to
 * search the entities listed in orderIndices. screenGraphics must be set before any drawing method
 * runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore
extends Canvas
implements Runnable {
    public static final byte[] byteTable;
    public static final int[] blinkColors;
    /**
     * Rows are indexed by getPlayerAnimState's result; columns 0 and 1 are the two colours passed
     * to fillGradientRect for a health bar.
     */
    public static final int[][] frameSizes;
    /**
     * Dirty bits checked by renderScene: 1 full status bar, 2 left and 4 right health area, 0x10
     * side panels, 0x40 timer digits, 0x400 and 0x800 soft-key labels.
     */
    public static int redrawFlags;
    public static Sprite[] sprites;
    public static Sprite buttonSprite;
    public static Sprite altTileSet;
    public static GameData gameData;
    public static int gameStep;
    public static String statusText;
    public static int keyCode;
    public static int animFrame2;
    public static int selectedItem;
    public static int roundNumber;
    public static int phase;
    public static int currentAction;
    public static boolean paused;
    public static boolean[] optionFlags;
    public static byte[] levelData;
    public static short packedValue;
    public static Sprite2[] spritePool;
    public static byte[] saveData;
    public static int[][] distanceTable;
    public static Sprite2[] entities;
    public static int unitCount;
    public static int scrollX;
    public static int currentIndex;
    public static int scrollY;
    public static int scrollStep;
    public static int actionsDone;
    public static int actionsAllowed;
    public static int columnCount;
    public static final int[] buttonIds;
    public static int currentStage;
    public static boolean autoMove;
    public static boolean fastMode;
    public static boolean multiplayer;
    public static boolean endingTurn;
    public static int countdownValue;
    public static int viewHeight;
    public static int buttonMask;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int[] savedX;
    public static int[] defaultLevels;
    public static int[] currentHp;
    public static int[] apLeft;
    public static int currentPlayer;
    /**
     * Turn time in milliseconds, compared against 45000; at or past that value the timer shows 0
     * and the expiry text is drawn.
     */
    public static long startTime;
    public static int commandLimit;
    public static boolean allowMulti;
    public static boolean attackMode;
    public static int aiTimer;
    public static boolean ballFree;
    public static boolean canAct;
    public static Sprite2 cursorSprite3;
    public static Sprite2 bubbleSprite;
    public static int hpChangeTimer;
    /**
     * A negative value hides the banner; renderScene sets it to -1 once the banner text y in
     * defense reaches 122 after time runs out.
     */
    public static int bannerY;
    public static byte[] iconData;
    /**
     * Used as the y coordinate of the banner text and pushed down when it would overlap the timer
     * message line.
     */
    public static int defense;
    public static int bannerColor;
    public static int iconFrame;
    public static Sprite currentSound;
    public static boolean blinkEnabled;
    public static boolean heatFull;
    /**
     * Shifted right by 8 to give the x offset of the hint bubble.
     */
    public static int coinTotal;
    /**
     * Bitmask of HUD regions to outline at the end of renderScene, one bit per region.
     */
    public static int pendingCount;
    public static int leftButtonId;
    public static int pressX;
    public static int combo;
    public static int pickupCount;
    public static final int[] slotColors;
    public static Sprite2 activeUnit;
    public static Sprite2 attackTarget;
    public static int cursorStartX;
    /**
     * Its first coinCount entries are the entity indices searched for targets; entry 0 is the
     * fallback target.
     */
    public static int[] orderIndices;
    public static int coinCount;
    /**
     * A negative value means no forced target; otherwise it names a sprite id that overrides
     * target choice.
     */
    public static int forcedIndex;
    public static int mapHeight4;
    public static boolean flagAI;
    public static int menuTimer2;
    public static Sprite2[] allSprites3;
    /**
     * Null until assigned; every draw call here dereferences it.
     */
    public static Graphics screenGraphics = null;

    private static void renderScene() {
        // The full-screen clip is set before setGraphics and the palette reset, then narrowed to
        // the view area.
        GameCore.screenGraphics.setClip(0, 0, 176, 220);
        Sprite.setGraphics(GameCore.screenGraphics);
        GameCore.altTileSet.setPalette(0);
        GameCore.screenGraphics.setClip(GameCore.clipX, GameCore.clipY, GameCore.clipWidth, GameCore.viewHeight);
        if (GameCore.columnCount == 0) {
            GameCore.drawOffscreenMarkers();
        }
        // remaining turn time in whole seconds (turn lasts 45 s)
        int secondsLeft;
        // Example: startTime 32500 gives 12500 / 1000 = 12. Integer division truncates toward
        // zero, so 45500 gives 0 and only 46000 or more goes negative before the clamp.
        if ((secondsLeft = (int)((45000L - GameCore.startTime) / 1000L)) < 0) {
            secondsLeft = 0;
        }
        // The timer flag is set only when the whole second changes, so the digits are not
        // repainted every frame.
        if (GameCore.commandLimit != secondsLeft) {
            GameCore.commandLimit = secondsLeft;
            GameCore.redrawFlags |= 0x40;
        }
        if (GameCore.canAct) {
            GameCore.altTileSet.setPalette(1);
            // Once time is up, expiry text 3 is drawn at y 122 unless menuTimer2 is 60; if the
            // banner has reached that line it is hidden so the two do not collide.
            if (GameCore.startTime >= 45000L && GameCore.menuTimer2 != 60) {
                GameCore.altTileSet.drawText(GameCore.extractSprite(3), 88, 122, 3);
                if (GameCore.defense >= 122) {
                    GameCore.bannerY = -1;
                }
            }
        }
        GameCore.drawFloatingTexts();
        GameCore.drawCameraTarget();
        if (GameCore.bannerY >= 0) {
            // A bannerColor of 1 means the band behind the banner is not filled.
            if (GameCore.bannerColor != 1) {
                GameCore.screenGraphics.setColor(GameCore.bannerColor);
                // The band is centred on y 45 and is two text lines tall.
                GameCore.screenGraphics.fillRect(0, 45 - GameCore.altTileSet.getLineHeight(), 176, GameCore.altTileSet.getLineHeight() << 1);
            }
            // keep the banner text clear of the timer message line
            if ((GameCore.startTime >= 45000L || secondsLeft < 10) && (GameCore.defense >= 39 && GameCore.defense <= 39 + GameCore.altTileSet.getLineHeight() || GameCore.defense + GameCore.currentSound.getLineHeight() >= 39 && GameCore.defense + GameCore.currentSound.getLineHeight() <= 39 + GameCore.altTileSet.getLineHeight())) {
                // Example: with a line height of 12, the banner moves to y 61.
                GameCore.defense = 39 + GameCore.altTileSet.getLineHeight() + 10;
            }
            // With blinking on, the banner shows on 5 of every 10 frames.
            if (!GameCore.blinkEnabled || GameCore.animFrame2 % 10 < 5) {
                if (GameCore.defense < 122 || GameCore.startTime < 45000L) {
                    GameCore.currentSound.setPalette(GameCore.iconFrame);
                    GameCore.currentSound.drawText(GameCore.iconData, 88, GameCore.defense, 3);
                }
            }
        }
        GameCore.screenGraphics.setClip(0, 0, 176, 220);
        // Widths and colour indices are computed once here and reused by both the full and the
        // partial bar repaints below.
        int stage0width = GameCore.getHealthPercent(0);
        int stage1width = GameCore.getHealthPercent(1);
        int color0 = GameCore.getPlayerAnimState(stage0width, 0);
        int color1 = GameCore.getPlayerAnimState(stage1width, 1);
        if ((GameCore.redrawFlags & 1) != 0) {
            GameCore.drawStatusBar(true);
            if (GameCore.currentPlayer == 1 || GameCore.phase != 1 || GameCore.flagAI) {
                GameCore.paintLayer(49, 36, 1, 1, 0);
            }
            if (GameCore.currentPlayer == 0 || GameCore.phase != 1 || GameCore.flagAI) {
                GameCore.paintLayer(49, 36, 155, 1, 0);
            }
            // The current player's portrait uses palette 0 and the other uses palette 1.
            GameCore.sprites[55 + GameCore.savedX[0]].setPalette(GameCore.currentPlayer == 0 ? 0 : 1);
            GameCore.paintLayer(55 + GameCore.savedX[0], 0, 1, 1, 0);
            GameCore.sprites[55 + GameCore.savedX[1]].setPalette(GameCore.currentPlayer == 1 ? 0 : 1);
            GameCore.paintLayer(55 + GameCore.savedX[1], 0, 155, 1, 0);
            GameCore.screenGraphics.setClip(21, 7, stage0width, 7);
            GameCore.fillGradientRect(21, 7, stage0width, 7, GameCore.frameSizes[color0][0], GameCore.frameSizes[color0][1], 1, 2);
            // The right bar is anchored at x 155 and grows leftward, so its left edge is 155 minus
            // its width.
            GameCore.screenGraphics.setClip(155 - stage1width, 7, stage1width, 7);
            GameCore.fillGradientRect(155 - stage1width, 7, stage1width, 7, GameCore.frameSizes[color1][0], GameCore.frameSizes[color1][1], 1, 2);
            // Clearing bit 1 also sets 0x40, because the full repaint draws over the timer area,
            // which must then be redrawn.
            GameCore.redrawFlags &= -2;
            GameCore.redrawFlags |= 0x40;
        }
        if (GameCore.phase == 1 && !GameCore.flagAI) {
            // The highlight colour cycles through blinkColors entries 0 to 3; for example,
            // selectedItem 4 gives (5 % 8) / 2 = 2.
            GameCore.screenGraphics.setColor(GameCore.blinkColors[(GameCore.selectedItem + 1) % 8 / 2]);
            if (GameCore.currentPlayer == 0) {
                GameCore.screenGraphics.drawRect(1, 1, 19, 19);
            } else {
                GameCore.screenGraphics.drawRect(155, 1, 19, 19);
            }
        }
        if ((GameCore.redrawFlags & 2) != 0 || (GameCore.redrawFlags & 4) != 0) {
            int height = GameCore.altTileSet.getLineHeight();
            // Example: a line height of 12 gives top 3 and a clip 14 pixels tall around the name
            // row at y 10.
            int top = 10 - height / 2 - 1;
            if ((GameCore.redrawFlags & 2) != 0) {
                GameCore.screenGraphics.setClip(21, top, 50, height + 2);
                GameCore.drawStatusBar(false);
                GameCore.screenGraphics.setClip(21, 7, stage0width, 7);
                GameCore.fillGradientRect(21, 7, stage0width, 7, GameCore.frameSizes[color0][0], GameCore.frameSizes[color0][1], 1, 2);
                GameCore.redrawFlags &= -3;
            }
            if ((GameCore.redrawFlags & 4) != 0) {
                GameCore.screenGraphics.setClip(105, top, 50, height + 2);
                GameCore.drawStatusBar(false);
                GameCore.screenGraphics.setClip(155 - stage1width, 7, stage1width, 7);
                GameCore.fillGradientRect(155 - stage1width, 7, stage1width, 7, GameCore.frameSizes[color1][0], GameCore.frameSizes[color1][1], 1, 2);
                GameCore.redrawFlags &= -5;
            }
        }
        GameCore.screenGraphics.setClip(0, 0, 176, 220);
        if (GameCore.hpChangeTimer > 0) {
            int diff;
            // Shows the change as defaultLevels minus currentHp, for example 80 - 100 printed as
            // "-20", with "+" added for gains. It also sets the partial-repaint bit so the text
            // area is redrawn.
            if (GameCore.currentHp[0] != GameCore.defaultLevels[0]) {
                diff = GameCore.defaultLevels[0] - GameCore.currentHp[0];
                GameCore.redrawFlags |= 2;
                GameCore.altTileSet.setPalette(2);
                GameCore.altTileSet.drawString(diff > 0 ? new StringBuffer().append("+").append(diff).toString() : new StringBuffer().append("").append(diff).toString(), 46, 10, 3);
            }
            if (GameCore.currentHp[1] != GameCore.defaultLevels[1]) {
                diff = GameCore.defaultLevels[1] - GameCore.currentHp[1];
                GameCore.redrawFlags |= 4;
                GameCore.altTileSet.setPalette(2);
                GameCore.altTileSet.drawString(diff > 0 ? new StringBuffer().append("+").append(diff).toString() : new StringBuffer().append("").append(diff).toString(), 130, 10, 3);
            }
        }
        GameCore.paintLayer(49, 38, 88, 0, 0);
        // Without an action available, the timer slot shows cursorSprite3 instead of digits.
        if (!GameCore.canAct) {
            GameCore.paintLayer(49, 37, 88, 0, 0);
            GameCore.cursorSprite3.drawAt(88, 10);
        }
        if (GameCore.canAct) {
            // Under ten seconds the slot is repainted every frame to show the warning text and
            // cursor; otherwise the digits are redrawn only when the 0x40 flag is set.
            if (secondsLeft < 10 && secondsLeft >= 0) {
                GameCore.altTileSet.setPalette(1);
                if (!GameCore.autoMove && GameCore.startTime < 45000L) {
                    GameCore.altTileSet.drawText(GameCore.extractSprite(2), 88, 39, 3);
                }
                GameCore.paintLayer(49, 37, 88, 0, 0);
                GameCore.cursorSprite3.drawAt(88, 10);
            } else if ((GameCore.redrawFlags & 0x40) != 0) {
                GameCore.paintLayer(49, 37, 88, 0, 0);
                GameCore.altTileSet.setPalette(0);
                GameCore.altTileSet.drawString(new StringBuffer().append("").append(secondsLeft).toString(), 88, 10, 3);
            }
            // -65 clears only bit 0x40.
            GameCore.redrawFlags &= -65;
        }
        if ((GameCore.redrawFlags & 0x10) != 0) {
            GameCore.screenGraphics.setClip(0, 0, 176, 220);
            // Each panel frame is drawn at x 0 and again at x 176 with the last argument 1 for the
            // right side, and turn pips follow for both players.
            GameCore.paintLayer(49, 40, 0, 22, 0);
            GameCore.paintLayer(49, 40, 176, 22, 1);
            GameCore.paintLayer(49, 39, 0, 22, 0);
            GameCore.paintLayer(49, 39, 176, 22, 1);
            GameCore.drawTurnPips(0, 1, 23);
            GameCore.drawTurnPips(1, 169, 23);
            GameCore.redrawFlags &= -17;
        }
        // The bubble and text 8 are drawn only when every condition holds; the x position follows
        // coinTotal.
        if (GameCore.apLeft[GameCore.currentPlayer] >= GameCore.buttonMask && GameCore.canAct && !GameCore.heatFull && GameCore.coinTotal <= -28416) {
            GameCore.bubbleSprite.setFrame(8);
            GameCore.bubbleSprite.drawAt((GameCore.coinTotal >> 8) + 111, 73);
            GameCore.altTileSet.setPalette(0);
            GameCore.altTileSet.drawText(GameCore.extractSprite(8), (GameCore.coinTotal >> 8) + 128 - 10, 71, 33);
        }
        // Soft keys are skipped in state 6, and in state 4 when columnCount is 1; a columnCount of
        // 110 selects a separate soft-key layout.
        if (GameCore.getState() != 6 && (GameCore.getState() != 4 || GameCore.columnCount != 1)) {
            boolean bl;
            if (columnCount != 110) {
                GameCore.setDirtyPos(GameCore.isIdleState() ? 541 : 22, 5, true);
            } else {
                GameCore.setDirtyPos(22, 5, true);
            }
            // When neither the mode-110 case nor the phase/turn case holds, setDirtyPos is called
            // with (22, 5, false). Otherwise the coordinates depend on bl, menuTimer2 and aiTimer.
            if (!(columnCount == 110 && GameCore.currentAction > 0 && GameCore.currentStage != GameCore.buttonIds[3] && (!GameCore.endingTurn || GameCore.flagAI) || columnCount != 110 && (GameCore.phase == 1 && GameCore.flagAI || GameCore.canAct && !GameCore.fastMode && (GameCore.isHost() && !GameCore.isConnectionOk() || !GameCore.isHost()) && !GameCore.attackMode && GameCore.allowMulti && !GameCore.endingTurn))) {
                GameCore.setDirtyPos(22, 5, false);
            } else {
                bl = GameCore.phase == 1 && GameCore.flagAI || columnCount == 110;
                GameCore.setDirtyPos(!bl ? (GameCore.menuTimer2 == 60 ? 169 : 542) : 10, !bl ? (GameCore.aiTimer <= 0 ? 8 : 5) : 5, false);
            }
            if (columnCount == 110 && GameCore.currentAction > 0) {
                // In this layout the labels are redrawn only while bit 0x400 or 0x800 is set;
                // otherwise drawSpriteFrame paints both keys every pass.
                if ((GameCore.redrawFlags & 3072) != 0) {
                    GameCore.buttonSprite.setPalette(5);
                    if (columnCount == 110) {
                        GameCore.buttonSprite.drawText(GameCore.extractSprite(21), 88, 218, 33);
                    } else {
                        GameCore.buttonSprite.drawText(GameCore.extractSprite(GameCore.leftButtonId), 2, 218, 36);
                    }
                    GameCore.buttonSprite.drawText(GameCore.extractSprite(GameCore.pressX), 174, 218, 40);
                }
            } else {
                GameCore.drawSpriteFrame(GameCore.leftButtonId, 2, 218, 36, GameCore.combo);
                GameCore.drawSpriteFrame(GameCore.pressX, 174, 218, 40, GameCore.pickupCount);
            }
            // -3073 clears both soft-key bits, 0x400 and 0x800.
            GameCore.redrawFlags &= -3073;
        }
        GameCore.drawCountdown();
        // The AI text is hidden on every sixth value of selectedItem + 1, which makes it blink.
        if (GameCore.flagAI && (GameCore.selectedItem + 1) % 6 != 0) {
            GameCore.altTileSet.setPalette(1);
            GameCore.altTileSet.drawText(GameCore.extractSprite(76), 10, 40, 0);
        }
        // Each pendingCount bit outlines a fixed region: 1 left bar, 2 right bar, 4 timer, 8 and
        // 16 the side panels, 32 the right soft key, and 64 a box on the left edge.
        if ((GameCore.pendingCount & 1) != 0) {
            GameCore.drawOutline(21, 7, 49, 6);
        }
        if ((GameCore.pendingCount & 2) != 0) {
            GameCore.drawOutline(105, 7, 49, 6);
        }
        if ((GameCore.pendingCount & 4) != 0) {
            GameCore.drawOutline(76, 2, 24, 21);
        }
        if ((GameCore.pendingCount & 64) != 0) {
            GameCore.drawOutline(2, 59, 14, 16);
        }
        if ((GameCore.pendingCount & 8) != 0) {
            GameCore.drawOutline(2, 22, 42, 7);
        }
        if ((GameCore.pendingCount & 16) != 0) {
            GameCore.drawOutline(167, 22, 42, 8);
        }
        if ((GameCore.pendingCount & 32) != 0) {
            GameCore.drawOutline(111, 205, 65, 15);
        }
    }

    /**
     * Draws three rectangles with level 2, 1 and 0, each grown outward by level pixels on every
     * side, using slotColors[level]. Example: x 21, w 49 at level 2 gives x 19, w 53.
     */
    private static void drawOutline(int x, int y, int w, int h) {
        int level = 3;
        while (--level >= 0) {
            GameCore.screenGraphics.setColor(slotColors[level]);
            GameCore.screenGraphics.drawRect(x - level, y - level, w + (level << 1), h + (level << 1));
        }
    }

    /**
     * Repeats one frame in a grid, from the top-left corner, until the destination area is
     * covered. A negative width or height defaults to the frame's own size, and a non-positive
     * step defaults to the frame's size. The last column or row can overhang the area and is
     * trimmed only when setClip is true; the caller's clip is restored afterwards.
     */
    private static void drawTiled(int spriteIndex, int id, int dstX, int dstY, int dstWidth, int dstHeight, int xStep, int yStep, boolean setClip) {
        int oldClipX = GameCore.screenGraphics.getClipX();
        int oldClipY = GameCore.screenGraphics.getClipY();
        int oldClipW = GameCore.screenGraphics.getClipWidth();
        int oldClipH = GameCore.screenGraphics.getClipHeight();
        int spriteWidth = GameCore.sprites[spriteIndex].getFrameWidth(id);
        int spriteHeight = GameCore.sprites[spriteIndex].getFrameHeight(id);
        if (dstHeight < 0) {
            dstHeight = spriteHeight;
        }
        if (dstWidth < 0) {
            dstWidth = spriteWidth;
        }
        if (xStep <= 0) {
            xStep = spriteWidth;
        }
        if (yStep <= 0) {
            yStep = spriteHeight;
        }
        if (setClip) {
            GameCore.screenGraphics.setClip(dstX, dstY, dstWidth, dstHeight);
        }
        int ly = dstY;
        while (ly < dstY + dstHeight) {
            int lx = dstX;
            while (lx < dstX + dstWidth) {
                GameCore.paintLayer(spriteIndex, id, lx, ly, 0);
                lx += xStep;
            }
            ly += yStep;
        }
        if (setClip) {
            GameCore.screenGraphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    /**
     * In multiplayer the search starts at entity 0 and runs unitCount passes; otherwise it makes
     * one pass at currentIndex. Inactive entities are skipped, wrapping back to 0. If that single
     * entity is inactive, activeUnit stays null unless a fallback applies below.
     */
    private static Sprite2 selectTarget() {
        int count = 0;
        int id = GameCore.multiplayer ? 0 : GameCore.currentIndex;
        int bestAttackCandidate = -1;
        GameCore.activeUnit = null;
        GameCore.attackTarget = null;
        if (id < 0) {
            return null;
        }
        int loop = 0;
        while (loop < (GameCore.multiplayer ? GameCore.unitCount : 1)) {
            int target;
            if (!GameCore.isActiveTarget(GameCore.entities[id])) {
                if (++id >= GameCore.unitCount) {
                    id = 0;
                }
            } else {
                if (GameCore.multiplayer) {
                    GameCore.activeUnit = GameCore.entities[id];
                    GameCore.cursorStartX = GameCore.orderIndices[0];
                    GameCore.attackTarget = GameCore.entities[GameCore.cursorStartX];
                    // The effect is queued only when the unit's y, shifted right by 8, is at or
                    // below mapHeight4 and actionsDone equals actionsAllowed. Its target y is
                    // mapHeight4 - 8 shifted back left by 8.
                    if (GameCore.activeUnit.y >> 8 >= GameCore.mapHeight4 && GameCore.actionsAllowed == GameCore.actionsDone) {
                        GameCore.enqueueEffect(3, GameCore.activeUnit, GameCore.activeUnit.x, GameCore.mapHeight4 - 8 << 8, 0, GameCore.activeUnit.stats[12]);
                    }
                    break;
                }
                // A busy unit stops the whole search and returns null without setting a unit.
                if (GameCore.entities[id].isBusy()) {
                    return null;
                }
                // A unit with stats[4] == 1 takes the first reachable entity and is remembered as
                // a fallback even when nothing is reachable.
                if (GameCore.entities[id].stats[4] == 1) {
                    target = GameCore.findFirstBlocker(GameCore.entities[id]);
                    if (bestAttackCandidate < 0) {
                        bestAttackCandidate = id;
                    }
                    if (target >= 0) {
                        GameCore.setFocusIndex(target);
                        GameCore.currentIndex = id;
                        GameCore.activeUnit = GameCore.entities[id];
                        break;
                    }
                }
                if (GameCore.entities[id].stats[4] != 1) {
                    if ((target = GameCore.findBestTarget(GameCore.entities[id])) >= 0) {
                        GameCore.currentIndex = id;
                        GameCore.activeUnit = GameCore.entities[id];
                        GameCore.setFocusIndex(target);
                        break;
                    }
                    // If nothing is targetable, the unit is still selected, aimed at the first
                    // entry of orderIndices.
                    if (GameCore.activeUnit == null) {
                        GameCore.activeUnit = GameCore.entities[id];
                        GameCore.cursorStartX = GameCore.orderIndices[0];
                        GameCore.attackTarget = GameCore.entities[GameCore.cursorStartX];
                    }
                }
                if (++id >= GameCore.unitCount) {
                    id = 0;
                }
            }
            ++loop;
        }
        // A live forced target overrides whatever was chosen above and clears ballFree.
        if (GameCore.forcedIndex >= 0) {
            if (GameCore.allSprites3[GameCore.indexOfSpriteId(GameCore.forcedIndex)].isAlive()) {
                GameCore.cursorStartX = GameCore.forcedIndex;
                GameCore.attackTarget = GameCore.allSprites3[GameCore.indexOfSpriteId(GameCore.forcedIndex)];
                GameCore.ballFree = false;
            }
        }
        // Used when no unit was chosen but a stats[4] == 1 unit was seen; cursorStartX then holds
        // the unit's own index.
        if (GameCore.activeUnit == null && bestAttackCandidate >= 0) {
            GameCore.currentIndex = GameCore.cursorStartX = bestAttackCandidate;
            GameCore.activeUnit = GameCore.entities[GameCore.cursorStartX];
        }
        return GameCore.activeUnit;
    }

    /**
     * Among the first coinCount entries of orderIndices that the unit can both target and reach,
     * picks the lowest stats[8], breaking ties by the shorter distance. Example: p 2 at distance
     * 50 against p 1 at distance 90 chooses the second. Returns -1 when none qualifies.
     */
    private static int findBestTarget(Sprite2 unit) {
        int res = -1;
        int di = 999999;
        int dp = 999999;
        int i = 0;
        while (i < GameCore.coinCount) {
            int idx = GameCore.orderIndices[i];
            int targetDist = GameCore.distance(unit.x, unit.y, GameCore.entities[idx].x, GameCore.entities[idx].y);
            int p = GameCore.entities[idx].stats[8];
            if ((res < 0 || p < dp || p == dp && targetDist < di) && (unit.canTarget(GameCore.entities[idx]) && unit.canReach(GameCore.entities[idx]))) {
                res = idx;
                di = targetDist;
                dp = p;
            }
            ++i;
        }
        return res;
    }

    /**
     * Returns the first entity in orderIndices order that the unit can reach, without checking
     * canTarget, or -1 if none.
     */
    private static int findFirstBlocker(Sprite2 unit) {
        int i = 0;
        while (i < GameCore.coinCount) {
            int idx = GameCore.orderIndices[i];
            if (unit.canReach(GameCore.entities[idx])) {
                return idx;
            }
            ++i;
        }
        return -1;
    }

    private static void setFocusIndex(int idx) {
        // Has no effect for a negative index or while forcedIndex is set, so a forced target is
        // never replaced here.
        if (idx >= 0 && GameCore.forcedIndex < 0) {
            GameCore.cursorStartX = idx;
            GameCore.attackTarget = GameCore.entities[idx];
            return;
        }
    }

    /**
     * Both y values are doubled, so vertical offsets weigh twice in the distance. The range comes
     * from distanceTable[a.stats[1]][3] and the comparison is strict, so a distance equal to the
     * range is out. A null argument returns true.
     */
    private static boolean isWithinRange(Sprite2 a, Sprite2 b) {
        if (a != null && b != null) {
            if (GameCore.distance(a.x, a.y << 1, b.x, b.y << 1) < GameCore.distanceTable[a.stats[1]][3]) return true;
            {
                return false;
            }
        }
        return true;
    }
}
