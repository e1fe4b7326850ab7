/*
 * Runs the turn cycle and heads-up display of a turn-based J2ME canvas game, keeping all state in
 * static fields. tickGame sends each tick either to updateFrame, which checks whether the current
 * turn should go on, or to processTurn, which hands control to the other player. processTurn has
 * many early exits that return false: pending actions, busy sprites, the AI budget, and one-shot
 * intro and outro pages. Only after all of them does it reset per-turn state and switch
 * currentPlayer. Per-frame helpers move timers, the meter and the health bars forward by
 * frameDelta, and the draw helpers paint through screenGraphics, altTileSet and boldFont, which
 * must be set first.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable {
    public static final byte[] byteTable;
    public static final byte[] flagTable;
    public static final int[] colorTable;
    public static final int[][] levelTable;
    /**
     * Bit set of pending repaint areas: bit 1 is set when a turn ends, 2 and 4 by
     * getPlayerAnimState for each player, and 0x400 and 0x800 by setDirtyPos.
     */
    public static int redrawFlags;
    public static Sprite[] spriteSets;
    public static Sprite boldFont;
    public static Sprite altTileSet;
    public static Sprite smallFont;
    public static BluetoothLink soundPlayer;
    public static int currentFrame;
    public static String statusText;
    public static String messageText;
    public static int bonusTimer;
    public static boolean featureEnabled;
    public static int gameState;
    public static boolean paused;
    /**
     * Time elapsed since the last update, in the same units the timers use. It is subtracted from
     * markerTimer, secondaryTimer and turnBudget, and it scales the meter step.
     */
    public static int frameDelta;
    public static int lastFrameTime;
    public static Graphics offscreenGraphics;
    public static short[] heatMap;
    public static int turnFrame;
    public static boolean screenDirty;
    public static int animFrame2;
    public static int mode;
    public static boolean inputLocked;
    public static int menuSelection;
    public static int waitTimer;
    public static int scrollY;
    public static long frameStartTime;
    public static int phase;
    public static boolean menuOpen;
    public static boolean isHovered;
    public static boolean showExtras;
    public static byte[] mapTiles;
    public static boolean[] entryLoaded;
    public static byte[] miniOverview;
    public static byte[] saveData;
    public static int[] colorMap;
    public static int savedProgress;
    public static int totalCost;
    public static int currentCost;
    public static int[] defaultLevels;
    public static int[][] buildQueue;
    public static boolean meterDisabled;
    public static boolean fireHeld2;
    public static int pendingBonus;
    public static byte[] paletteData;
    public static int mapFlags;
    public static int lastModeChange;
    public static int[][] distanceTable;
    public static int[][] frameSizes;
    public static final byte[] charWidths;
    public static int activeIndex2;
    public static int availableCount;
    public static Sprite2[] entities;
    public static int unitCount;
    public static int spawnCount;
    public static int currentIndex;
    public static Sprite2 currentUnit;
    public static Sprite2 targetUnit;
    public static int offset;
    public static int[] turnLog;
    /**
     * The turn can only end once actionsDone has caught up with actionsAllowed. Both are reset to
     * zero when a new turn starts.
     */
    public static int actionsDone;
    public static int actionsAllowed;
    public static boolean overlayHidden;
    public static Sprite2 cursorUnit2;
    public static boolean movedThisTurn;
    public static int columnCount;
    public static final int[] slotW;
    public static final int[] slotX;
    public static int currentChar;
    public static Sprite2 baseUnit;
    public static int backdrop;
    public static int counterB;
    public static long lastActionTime;
    public static boolean autoMove;
    public static int levelBonus;
    public static boolean waitingForActions;
    public static boolean multiplayer;
    public static boolean endingTurn;
    public static int bonusTier;
    public static int lastRow;
    public static int loadFlags;
    public static int[] queueTimers;
    public static int bulletCount;
    public static int frameDepth;
    public static Sprite2 focusUnit;
    public static int buttonMask;
    public static int[] playerControl;
    public static int[] healthTarget;
    public static int[] healthShown;
    public static int[] healthMax;
    public static int[] turnPoints;
    public static int[] equipped;
    /**
     * Alternates between 0 and 1 and indexes the per-player arrays such as turnPoints,
     * playerControl and equipped.
     */
    public static int currentPlayer;
    public static boolean needsRedraw2;
    public static int actionCounter;
    /**
     * Elapsed turn time, compared against 45000 (0xAFC8L). tickGame stops calling updateFrame once
     * it reaches that value, and updateTimers shows the remaining whole seconds.
     */
    public static long startTime;
    public static boolean fastMode;
    public static int movesLeft;
    public static boolean introShown;
    public static boolean outroShown;
    public static boolean actionPending;
    public static boolean ballFree;
    public static boolean canAct;
    public static int bonusTotal;
    public static boolean isDone;
    public static int turnStepCount;
    public static Sprite2 countdownSprite;
    public static Sprite2 meterSprite;
    public static int healthAnimTicks;
    public static boolean cameraSnap;
    public static int markerTimer;
    public static int markerX;
    public static int markerY;
    public static int secondaryTimer;
    public static boolean meterRaised;
    /**
     * Kept in 8.8 fixed point: targets are whole values shifted left by 8. The value -32768 is
     * -128 << 8, which is the resting target used when the meter is unavailable.
     */
    public static int meterPos;
    public static int meterTipShown;
    public static int panelState;
    public static int leftButtonId;
    public static int pressX;
    public static int combo;
    public static int pickupCount;
    public static Sprite2 activeUnit;
    public static Sprite2 attackTarget;
    public static boolean lastFire;
    public static int battleTick;
    public static boolean attackPending;
    public static boolean actionDone3;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] cachedBitmap;
    public static int comboCount4;
    public static boolean flagAI;
    public static int turnBudget;
    public static boolean hasNextLevel;
    public static int savedLevel;
    public static int[] slotIds;
    public static Sprite2[] slotObjects;
    public static int[] slotArgsA;
    public static int[] slotArgsB;
    public static int[] slotArgsC;
    public static int[] slotArgsD;
    public static int slotTop;
    public static int topFrame;
    /**
     * Fixed table of 180 object slots. Every loop here scans all 180 and skips null entries.
     */
    public static Sprite2[] allSprites3;
    public static byte[] saveData2;
    public static int cursorRow;
    public static Graphics screenGraphics = null;

    /**
     * Tries to finish the current turn. It returns false whenever some condition says to wait, and
     * tickGame calls it again on a later tick. It returns true only after the full hand-over, or
     * when busy sprites are animating and needsRedraw2 has been cleared by the calls made earlier
     * in the method.
     */
    private static boolean processTurn() {
        // While needsRedraw2 is true, tickGame keeps choosing processTurn on later ticks, so an
        // interrupted turn end is retried rather than returning to updateFrame.
        needsRedraw2 = true;
        computeTeamCounts();
        checkSyncNeeded();
        // Queued actions must all be finished first. The same test is repeated after the unfreeze
        // loop, so nothing after it runs while actions are outstanding.
        if(actionsAllowed != actionsDone)
            return false;
        for(int i = 0; i < unitCount; i++)
            if(entities[i].hasFlag(512) && entities[i].waitTurns == 0)
            {
                entities[i].setFrozen(false);
                centerOnSprite(entities[i]);
            }

        if(actionsAllowed != actionsDone)
            return false;
        if(!canAdvance())
            return false;
        // Advances turn-based behavior on type 9 objects and timers on type 19 objects. Unlike
        // updateFrame, type 19 is stepped here regardless of stats[4].
        for(int i = 0; i < 180; i++)
        {
            Sprite2 sprite;
            if((sprite = allSprites3[i]) != null)
            {
                if(sprite.type == 9)
                    sprite.stepTurn();
                if(sprite.type == 19)
                    sprite.stepTimer();
            }
        }

        if(columnCount != 0)
            return false;
        if(Sprite2.isAnyBusy())
        {
            if(!needsRedraw2)
                return true;
            return false;
        }
        if(!isReadyToStart())
            return false;
        if(phase == 1 && flagAI && turnBudget > 0)
        {
            turnBudget -= frameDelta;
            return false;
        }
        int team;
        // A negative result other than -2 means the match is undecided, giving teamCount 0. A team
        // index of 0 or more, or -2, gives 1. For example, -1 gives 0, while 0 or -2 gives 1.
        int teamCount = (team = getSoleTeam()) < 0 && team != -2 ? 0 : 1;
        if(teamCount == 0)
        {
            // While the match is undecided, each type 11 object gets an idle step. If any of them
            // sets columnCount, the turn end waits for the next tick.
            for(int i = 0; i < 180; i++)
            {
                Sprite2 sprite;
                if((sprite = allSprites3[i]) != null && sprite.type == 11)
                {
                    sprite.stepIdle();
                    if(columnCount != 0)
                        return false;
                }
            }

        }
        turnStepCount = 0;
        // In phase 1, page 63 is shown once per turn (state 6) before anything else continues.
        // introShown is cleared again during the hand-over below.
        if(phase == 1 && teamCount == 0 && !introShown)
        {
            pushFrame(63);
            setState(6);
            introShown = true;
            return false;
        }
        focusUnit = null;
        if(phase == 1 && teamCount == 0 && !flagAI)
        {
            // Starts the AI part of the turn without changing currentPlayer. It restores
            // currentFrame from savedLevel, clears the action counters, replays the stored effect
            // slots, gives the AI a budget of 1600 and returns false so play continues.
            if(hasNextLevel)
            {
                cacheObjectsAll(true, true);
                flagAI = true;
                needsRedraw2 = false;
                currentFrame = savedLevel;
                actionsAllowed = 0;
                actionsDone = 0;
                waitingForActions = false;
                overlayHidden = false;
                turnLog = new int[50];
                // slotTop is the index of the last filled slot, so the loop is inclusive.
                for(int i = 0; i <= slotTop; i++)
                    enqueueEffect(slotIds[i], slotObjects[i], slotArgsA[i], slotArgsB[i], slotArgsC[i], slotArgsD[i]);

                setMode(2);
                turnBudget = 1600;
                startTime = 0L;
                actionCounter = 0;
                markerY = -1;
                movesLeft = currentUnit.hasExtraMove() ? 2 : 1;
                turnFrame = 0;
                computeTeamCounts();
                copyPrevCounts();
                refreshScreen();
                return false;
            }
            cacheObjectsAll(true, false);
        }
        // Once the AI part has run (flagAI set), page 64 is shown once before the real hand-over
        // happens on a later call.
        if(phase == 1 && teamCount == 0 && flagAI && !outroShown)
        {
            cacheObjectsAll(false, true);
            pushFrame(64);
            setState(6);
            outroShown = true;
            menuSelection = -1;
            return false;
        }
        // canAct still belongs to the player whose turn is ending. battleTick counts 0, 1, 2, 3
        // and wraps to 0; for example, 3 becomes 4 and then 0. It drops to 0 early when it is
        // nonzero and fireHeld2 differs from the value seen at the previous turn end.
        if(!canAct)
        {
            if(battleTick > 0 && lastFire != fireHeld2)
                battleTick = 0;
            else
            {
                battleTick++;
                if(battleTick >= 4)
                    battleTick = 0;
            }
            lastFire = fireHeld2;
        }
        // Clears bit 0x8000 on every type 9, 10 and 11 object so the new turn starts without it.
        for(int i = 0; i < 180; i++)
        {
            byte type;
            if(allSprites3[i] != null && ((type = allSprites3[i].type) == 9 || type == 10 || type == 11))
                allSprites3[i].flags &= 0xFFFF7FFF;

        }

        // Toggles between players 0 and 1.
        currentPlayer++;
        if(currentPlayer >= 2)
            currentPlayer = 0;
        // Still uses the outgoing player's canAct, because canAct is only recomputed for the new
        // player further down.
        if(canAct)
            baseUnit.flags &= 0xFFFBFFFF;
        else
        {
            baseUnit.flags |= 0x40000;
            countdownSprite.setAnimation(0);
        }
        startTime = 0L;
        for(int i = 0; i < unitCount; i++)
        {
            // Each unit's stats[17] is reloaded from column 7 of distanceTable, chosen by the
            // unit's stats[1]. stats[43] is cleared only on the turn stats[44] reaches exactly
            // zero, so later negative values leave it untouched.
            entities[i].stats[17] = distanceTable[entities[i].stats[1]][7];
            entities[i].waitTurns--;
            entities[i].stats[44]--;
            if(entities[i].stats[44] == 0)
                entities[i].stats[43] = 0;
        }

        actionCounter = 0;
        currentUnit.clearFlag(16384);
        currentUnit.clearFlag(8192);
        setSelected(currentUnit);
        currentIndex = -1;
        attackTarget = null;
        targetUnit = null;
        activeUnit = null;
        movedThisTurn = false;
        counterB = 0;
        lastActionTime = 0L;
        backdrop = -1;
        autoMove = false;
        levelBonus = 0;
        overlayHidden = false;
        waitingForActions = false;
        isDone = false;
        actionPending = false;
        ballFree = true;
        introShown = false;
        outroShown = false;
        endingTurn = false;
        // The new player can act directly only when its playerControl entry is 0.
        canAct = playerControl[currentPlayer] == 0;
        actionsAllowed = 0;
        actionsDone = 0;
        attackPending = false;
        activeIndex2 = 0;
        if(multiplayer && comboCount4 == 809)
        {
            cachedBitmap = null;
            comboCount4 = -1;
        }
        // bonusTier counts down only on turns of a player who can act. When it reaches zero,
        // buttonMask becomes 3 and cursorUnit2.type is reset to 0.
        if(bonusTier > 0 && canAct)
        {
            bonusTier--;
            if(bonusTier == 0)
            {
                buttonMask = 3;
                cursorUnit2.type = 0;
            }
        }
        // Runs only while the two ring positions differ. Type 16 objects with stats[1] equal to 37
        // lose one from stats[6] and are removed when it reaches zero.
        if(lastRow != loadFlags)
        {
            for(int i = 0; i < 180; i++)
            {
                Sprite2 sprite;
                if((sprite = allSprites3[i]) != null && sprite.type == 16 && sprite.stats[1] == 37)
                {
                    sprite.stats[6]--;
                    if(sprite.stats[6] == 0)
                        sprite.remove();
                }
            }

            // Count down the queued timers between the two ring positions
            for(int i = loadFlags; i != lastRow; i = i + 1 >= 7 ? 0 : i + 1)
            {
                queueTimers[i]--;
                if(queueTimers[i] == 0)
                {
                    // Each timer that expires pushes loadFlags forward by one, wrapping to 0 after
                    // it passes 6.
                    loadFlags++;
                    if(loadFlags > 6)
                        loadFlags = 0;
                }
            }

        }
        redrawFlags |= 1;
        for(int i = 0; i < 180; i++)
            if(allSprites3[i] != null && allSprites3[i].type == 9)
                allSprites3[i].flags &= 0xFFFFBFFF;

        clearAllTargets();
        reselectSlot();
        setMode(2);
        copyPrevCounts();
        refreshScreen();
        turnLog = new int[50];
        // In phase 1 the new turn gets fresh slots and flagAI cleared, so the AI part of the next
        // turn can start again.
        if(phase == 1)
        {
            turnFrame = 0;
            allocateSlots();
            flagAI = false;
        }
        int team2;
        // A decided match ends the level. On the isHost path, the local side wins with team 0 when
        // hosting and with team 1 otherwise. On the other path, it wins when the winning team's
        // playerControl entry is 0, and a result of -2 never counts as a win.
        if((team2 = getSoleTeam()) >= 0 || team2 == -2)
            if(isHost())
            {
                onLevelEnd(!soundPlayer.isHosting() && team2 == 1 || soundPlayer.isHosting() && team2 == 0, team2);
            } else
            {
                onLevelEnd(team2 != -2 && playerControl[team2] == 0, team2);
            }
        // Records the frame so the AI part of the next turn can restore it.
        if(phase == 1)
            savedLevel = currentFrame;
        return true;
    }

    /**
     * Per-tick check while a turn is in progress. It calls processTurn when the turn should end.
     * Otherwise it clears the per-action flags and returns true, or returns false while canEndTurn
     * holds things back.
     */
    public static final boolean updateFrame() {
        needsRedraw2 = false;
        computeTeamCounts();
        checkSyncNeeded();
        // Runs once when the moves run out, because movesLeft is then set to -1. Shifting binds
        // more loosely than addition, so startTime moves halfway toward 45000: 10000 becomes
        // 27500. Outside multiplayer with bonusTimer set, actionCounter is averaged with the
        // unit's stats[7]: with 8 and 3, (8 + 3 + 1) >> 1 gives 6.
        if(movesLeft == 0)
        {
            movesLeft = -1;
            startTime = 45000L + startTime >> 1;
            if(bonusTimer != 0 && !isMultiplayer())
                actionCounter = currentUnit.stats[7] + actionCounter + 1 >> 1;
            if(!canAct)
                setMode(2);
        }
        if(!canEndTurn(false))
            return false;
        updateSoundQueue();
        for(int i = 0; i < 180; i++)
        {
            Sprite2 sprite;
            if((sprite = allSprites3[i]) != null)
            {
                if(sprite.type == 9)
                    sprite.stepTurn();
                // Here timer objects advance only while their stats[4] is nonzero.
                if(sprite.type == 19 && sprite.stats[4] != 0)
                    sprite.stepTimer();
            }
        }

        int team = getSoleTeam();
        // The turn ends when any of these holds: the AI part has no outstanding actions, no moves
        // remain, the current unit is dead, it has no action points and is disabled, or a single
        // team is decided (team is not -1).
        if(phase == 1 && flagAI && actionsAllowed == actionsDone || movesLeft <= 0 || !currentUnit.isAlive() || currentUnit.getActionPoints() <= 0 && currentUnit.isDisabled() || team != -1)
        {
            // During the AI part, only the outstanding-action count decides, and the turn is never
            // handed back to the player here.
            if(phase == 1 && flagAI)
            {
                if(actionsAllowed == actionsDone)
                    return processTurn();
                else
                    return false;
            }
            // A human player whose unit still has action points on an undecided map gets control
            // back, with the view recentered, instead of having the turn ended. This does not
            // apply when fastMode is set, or when the player was waiting and every action has
            // completed.
            if(currentUnit.getActionPoints() > 0 && canAct && team < 0 && team != -2 && !fastMode && currentUnit.isAlive() && (!waitingForActions || actionsAllowed != actionsDone))
            {
                setMode(2);
                setViewPosition(currentUnit.posX, currentUnit.posY);
                return true;
            }
            return processTurn();
        } else
        {
            // The turn continues, so the per-action flags are cleared for the next action.
            actionDone3 = false;
            ballFree = false;
            attackPending = false;
            setMode(2);
            refreshScreen();
            return true;
        }
    }

    /**
     * Uses updateFrame while the turn is running, the elapsed time is under 45000, and the AI part
     * is not waiting to finish. Otherwise it goes to processTurn, which keeps being chosen while
     * needsRedraw2 stays set.
     */
    private static boolean tickGame() {
        if(!needsRedraw2 && startTime < 0xAFC8L && (phase != 1 || !flagAI || actionsAllowed != actionsDone))
            return updateFrame();
        else
            return processTurn();
    }

    /**
     * Maps bonusTotal to a tier from 0 to 6 by descending thresholds. For example, 450000 gives 3
     * and 84999 gives 0.
     */
    private static int getDifficultyTier() {
        if(bonusTotal >= 1000000)
            return 6;
        if(bonusTotal >= 800000)
            return 5;
        if(bonusTotal >= 530000)
            return 4;
        if(bonusTotal >= 400000)
            return 3;
        if(bonusTotal >= 170000)
            return 2;
        if(bonusTotal >= 85000)
            return 1;
        else
            return 0;
    }

    /**
     * Adds up slotW[currentChar] four-byte values from saveData2 starting at byte 247, stepping by
     * slot. With slotX 2 and slotW 3, it reads offsets 255, 259 and 263.
     */
    private static void recalcScore() {
        bonusTotal = 0;
        for(int i = 0; i < slotW[currentChar]; i++)
            bonusTotal += intAt(saveData2, 247 + (i + slotX[currentChar]) * 4);

    }

    /**
     * meterPos starts at -128 << 8, which equals the hidden target, so updateHeatMeter does not
     * animate it on the first frame. The -1 values mark the marker and secondary timers as
     * inactive.
     */
    private static void initPlayers() {
        countdownSprite = new Sprite2(0, null, 49, 0, 0, 3000);
        meterSprite = new Sprite2(0, null, 49, 8, 0, 3000);
        countdownSprite.setAnimation(0);
        secondaryTimer = -1;
        meterPos = -32768;
        markerTimer = -1;
        markerY = -1;
        panelState = 0;
    }

    private static void releasePlayers() {
        countdownSprite = null;
        meterSprite = null;
    }

    /**
     * Draws an icon from set 49, then the text 9 pixels to the right and 1 pixel up, with anchor
     * 6.
     */
    private static void drawLabel(int index, int x, int y, String text) {
        paintLayer(49, index, x, y, 0);
        altTileSet.drawString(text, x + 9, y - 1, 6);
    }

    /**
     * A translucent box is filled through the DirectGraphics ARGB color and then outlined in
     * white. Type 16 objects show an icon and a count from their buildQueue entry. All other units
     * show three values: stats[8], power and range.
     */
    private static void drawUnitCard(int x, int y, Sprite2 unit) {
        DirectGraphics directGraphics;
        (directGraphics = DirectUtils.getDirectGraphics(screenGraphics)).setARGBColor(-1609760692);
        screenGraphics.fillRect(x, y, 86, 33);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(x, y, 86, 33);
        if(unit.type == 16)
        {
            x += 3;
            y += 3;
            altTileSet.setPalette(0);
            int[] entry = buildQueue[unit.stats[6]];
            drawLabel(0 + entry[0], x + 23, y + 14, (new StringBuffer()).append("").append(entry[1]).toString());
            return;
        }
        x += 3;
        y += 3;
        altTileSet.setPalette(0);
        drawLabel(0, x + 5, y + 6, (new StringBuffer()).append("").append(unit.stats[8]).toString());
        drawLabel(2, x + 5, y + 21, (new StringBuffer()).append("").append(unit.getPower(null)).toString());
        drawLabel(1, x + 45, y + 6, (new StringBuffer()).append("").append(unit.getRange(0)).toString());
    }

    /**
     * Returns a bar length from 0 to 50 and needs a nonzero healthMax. While healthAnimTicks is
     * positive, the shown value moves toward the target by healthMax * 2 / 50 per call, and it is
     * clamped so it never passes the target. For example, a maximum of 200 gives a step of 8.
     */
    private static int getHealthPercent(int index) {
        int percent;
        if(healthAnimTicks > 0)
        {
            int step;
            if((step = (healthMax[index] * 2) / 50) == 0)
                if(healthShown[index] != healthTarget[index])
                    step = 1;
            if(healthShown[index] > healthTarget[index])
            {
                healthShown[index] -= step;
                if(healthShown[index] < healthTarget[index])
                    healthShown[index] = healthTarget[index];
            } else
            {
                healthShown[index] += step;
                if(healthShown[index] > healthTarget[index])
                    healthShown[index] = healthTarget[index];
            }
            percent = (healthShown[index] * 50) / healthMax[index];
        } else
        {
            percent = (healthShown[index] * 50) / healthMax[index];
        }
        // Any remaining health still shows one unit. For example, shown 3 of 200 gives 150 / 200 =
        // 0, which is returned as 1.
        if(percent <= 0 && healthShown[index] > 0)
            return 1;
        else
            return percent;
    }

    /**
     * healthAnimTicks drops on every call, so health bars animate only for a limited number of
     * frames after it is raised.
     */
    private static void updateTimers() {
        if(!canAct)
        {
            countdownSprite.spriteSetId = 49;
            countdownSprite.setFrame(0);
        }
        if(markerTimer >= 0)
            markerTimer -= frameDelta;
        healthAnimTicks--;
        if(secondaryTimer >= 0)
            secondaryTimer -= frameDelta;
        if(canAct)
        {
            int remaining;
            // The countdown shows digits from set 51 in the last ten seconds. For example,
            // startTime 38500 gives (45000 - 38500) / 1000 = 6, which is shown as frame 6.
            if((remaining = (int)((0xAFC8L - startTime) / 1000L)) < 0)
                remaining = 0;
            if(remaining < 10 && remaining >= 0 && !autoMove)
            {
                countdownSprite.spriteSetId = 51;
                countdownSprite.setFrame(remaining);
            }
        }
        updateHeatMeter();
    }

    /**
     * The meter is offered only when the player can act, has enough turn points, has a move
     * available and is not blocked by mode or multiplayer state. Its target is 0 when raised, -111
     * when lowered and -128 when hidden. meterPos moves toward target << 8 by 51 * frameDelta per
     * call; a delta of 50 moves it 2550, about 10 whole units.
     */
    private static void updateHeatMeter() {
        int target;
        if(!meterDisabled && turnPoints[currentPlayer] >= buttonMask && canAct && (movesLeft > 0 && currentUnit.canMove() || movesLeft > 1) && !currentUnit.isDisabled()
                && (!multiplayer || (cursorRow & 0x40000) != 262144) && mode != 4 && mode != 6)
        {
            // -28416 is -111 << 8, the lowered resting position. The one-time tip page is opened
            // and saved only in single-player phase 0 with no outstanding actions.
            if(!multiplayer && meterPos == -28416 && meterTipShown == 0 && phase == 0 && actionsDone == actionsAllowed)
            {
                openPage(554, 1, currentChar * 2, true, false, false);
                meterTipShown = 1;
                saveGame();
            }
            target = meterRaised ? 0 : -111;
        } else
        {
            target = -128;
        }
        int scaled;
        if((scaled = target << 8) != meterPos)
        {
            int step = 51 * frameDelta;
            if(meterPos > scaled)
            {
                meterPos -= step;
                // On arrival at a lower target, with the meter no longer raised or points too low,
                // frame 60 is popped if it is on top and the meter animation is reset.
                if(meterPos <= scaled)
                {
                    meterPos = scaled;
                    if(turnPoints[currentPlayer] < buttonMask || !meterRaised)
                    {
                        if(topFrame == 60)
                        {
                            popFrame();
                            meterSprite.setAnimation(meterSprite.baseAnimation);
                        }
                        meterRaised = false;
                        return;
                    }
                }
            } else
            {
                meterPos += step;
                if(meterPos > scaled)
                    meterPos = scaled;
            }
        }
    }

    /**
     * For each enemy unit that is alive, inside the map and outside the view (margin -30), this
     * draws an edge arrow in the owner's palette. Nothing is drawn when the current player cannot
     * act.
     */
    private static void drawOffscreenMarkers() {
        if(!canAct)
            return;
        for(int i = 0; i < unitCount; i++)
            if(entities[i].getTeam() != currentPlayer && entities[i].isAlive() && !isInView(entities[i].posX, entities[i].posY, -30) && entities[i].posX >= 0 && entities[i].posY >= 0 && entities[i].posX <= mapWidth << 8 && entities[i].posY <= mapHeight << 8)
            {
                spriteSets[53].setPalette(equipped[entities[i].stats[3]]);
                int screenX = toScreenX(entities[i].posX);
                int screenY = toScreenY(entities[i].posY);
                int offsetX = 0;
                int offsetY = 0;
                int phase;
                int inset;
                // The inset pulses with the low three bits of animFrame2: phases 0 to 2 give 5 to
                // 7, and phases 3 to 7 give 9 down to 5. Phase 4, for example, gives 8.
                if((phase = animFrame2 & 7) < 3)
                    inset = 5 + phase;
                else
                    inset = 5 + (7 - phase);
                // Pick the arrow direction and clamp it to the screen edge
                int edge;
                if(screenX < 0 && screenY < 25)
                {
                    edge = 8;
                    screenX = 0 + inset;
                    screenY = 25 + inset;
                } else
                if(screenX > 176 && screenY < 25)
                {
                    edge = 2;
                    screenX = 176 - inset;
                    screenY = 25 + inset;
                } else
                if(screenX >= 0 && screenX < 176 && screenY < 25)
                {
                    edge = 1;
                    screenY = 25 + inset;
                } else
                if(screenX < 0 && screenY > 220)
                {
                    edge = 6;
                    screenX = 0 + inset;
                    screenY = 220 - inset;
                } else
                if(screenX < 0)
                {
                    edge = 7;
                    screenX = 0 + inset;
                } else
                if(screenX > 176 && screenY > 220)
                {
                    edge = 4;
                    screenX = 176 - inset;
                    screenY = 220 - inset;
                } else
                if(screenX > 176)
                {
                    edge = 3;
                    screenX = 176 - inset;
                } else
                {
                    edge = 5;
                    screenY = 220 - inset;
                }
                // The arrow frame number matches the chosen edge. The screen band used is x from 0
                // to 176 and y from 25 to 220.
                paintLayer(53, edge, screenX, screenY, 0);
            }

    }

    /**
     * Units with a positive stats[34] show the difference stats[8] - stats[33], with a + sign when
     * positive, and an optional label from stats[39] under it. The text is as wide as the wider of
     * the two.
     */
    private static void drawFloatingTexts() {
        for(int i = 0; i < unitCount; i++)
        {
            Sprite2 sprite;
            if((sprite = entities[i]).stats[34] > 0)
            {
                String text = (new StringBuffer()).append("").append(sprite.stats[8] - sprite.stats[33]).toString();
                if(sprite.stats[8] - sprite.stats[33] > 0)
                    text = (new StringBuffer()).append("+").append(text).toString();
                int width = altTileSet.stringWidth(text.getBytes());
                int width2;
                if(sprite.stats[39] > 0 && (width2 = boldFont.stringWidth(extractSprite(sprite.stats[39]))) > width)
                    width = width2;
                int half = (width << 8) / 2;
                int shiftX = 0;
                // Positions are in 8.8 fixed point. These shifts keep the text's left edge at
                // least 5 units (1280) inside the map and its right edge 6 units (1536) inside.
                if(sprite.posX - half < 0)
                    shiftX = -(sprite.posX - half - 1280);
                if(sprite.posX + half >= mapWidth << 8)
                    shiftX = (mapWidth << 8) - (sprite.posX + half + 1536);
                int screenX = toScreenX(sprite.posX + shiftX);
                int dir = sprite.hasFlag(32768) ? -1 : 1;
                // The vertical offset is -75 + 45 * stats[34] / 32; for example, stats[34] = 32
                // gives -30. Flag 32768 mirrors the direction.
                int screenY = toScreenY(sprite.posY) + dir * (-75 + (45 * sprite.stats[34]) / 32);
                altTileSet.setPalette(2);
                altTileSet.drawString(text, screenX, screenY, 3);
                if(sprite.stats[39] > 0)
                {
                    boldFont.setPalette(6);
                    boldFont.drawText(extractSprite(sprite.stats[39]), screenX, screenY + altTileSet.getLineHeight() + altTileSet.lineSpacing, 3);
                }
            }
        }

    }

    /**
     * Clamps the marker so its text stays inside the map: x between 1280 + halfW and ((mapWidth -
     * 6) << 8) - halfW, and y between 3584 and (mapHeight - 19) << 8. The marker is then shown for
     * 1000 time units.
     */
    private static void focusCamera(int x, int y) {
        int halfW = (altTileSet.stringWidth(extractSprite(4)) / 2) << 8;
        markerX = x > 1280 + halfW ? x : 1280 + halfW;
        markerX = markerX < ((mapWidth - 6) << 8) - halfW ? markerX : ((mapWidth - 6) << 8) - halfW;
        markerY = y > 3584 ? y : 3584;
        markerY = markerY < mapHeight - 19 << 8 ? markerY : mapHeight - 19 << 8;
        if(cameraSnap && y < 19200)
            cameraSnap = false;
        markerTimer = 1000;
        requestAction(3);
    }

    private static void drawCameraTarget() {
        if(markerTimer < 0 || overlayHidden)
            return;
        altTileSet.setPalette(1);
        int screenX = toScreenX(markerX);
        int screenY = toScreenY(markerY);
        // With cameraSnap on, the text moves from -30 at a timer of 1000 to -75 as the timer
        // drains to 0.
        if(cameraSnap)
            screenY += -75 + (45 * markerTimer) / 1000;
        altTileSet.drawText(extractSprite(4), screenX, screenY, 3);
    }

    /**
     * Draws six 6 by 6 pips, 7 pixels apart. Player 1's row runs leftward from x. The current
     * player's filled pips blink to the empty color when the low animFrame2 bits allow it and the
     * player has at least buttonMask points.
     */
    private static void drawTurnPips(int player, int x, int y) {
        int color;
        if(currentPlayer == player)
        {
            color = equipped[player] == 0 ? 16711680 : 3179736;
            if((animFrame2 & 2) == 0 && turnPoints[player] >= buttonMask && columnCount != 1)
                color = 3877904;
        } else
        {
            color = 12632240;
        }
        for(int i = 0; i < 6; i++)
        {
            screenGraphics.setColor(i >= turnPoints[player] ? 3877904 : color);
            screenGraphics.fillRect(x + 7 * (player != 1 ? 1 : -1) * i, y, 6, 6);
        }

    }

    /**
     * Returns an animation state from 0 to 5. A value under 10 while the player can act marks that
     * player's repaint bit and blinks between two states. Otherwise the state depends on equipped
     * and on whether the player is inactive during phase 1.
     */
    private static int getPlayerAnimState(int value, int player) {
        if(value < 10 && canAct)
        {
            redrawFlags |= player != 0 ? 4 : 2;
            if((animFrame2 & 3) == 0)
            {
                if((currentPlayer != player || flagAI) && phase == 1)
                    return 5;
                else
                    return 2;
            }
            if((currentPlayer != player || flagAI) && phase == 1)
                return 3;
            else
                return 0;
        }
        if(equipped[player] == 0)
        {
            if((currentPlayer != player || flagAI) && phase == 1)
                return 3;
            else
                return 0;
        }
        if((currentPlayer != player || flagAI) && phase == 1)
            return 4;
        else
            return 1;
    }

    /**
     * Draws the fixed top bar: a tiled background, mirrored corner pieces at both ends, and the
     * framed empty track.
     */
    private static void drawStatusBar(boolean flag) {
        drawTiled(49, 7, 0, 0, 176, -1, 0, 0, flag);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(21, 6, 154, 9);
        paintLayer(49, 35, 0, 0, 0);
        paintLayer(49, 35, 176, 0, 1);
        paintLayer(49, 39, 0, 22, 0);
        paintLayer(49, 39, 176, 22, 1);
        screenGraphics.setColor(13158536);
        screenGraphics.drawLine(21, 4, 154, 4);
        screenGraphics.setColor(8947784);
        screenGraphics.drawRect(21, 5, 133, 10);
        screenGraphics.setColor(3877904);
        screenGraphics.fillRect(21, 6, 134, 9);
        screenGraphics.setColor(11052144);
        screenGraphics.drawLine(21, 16, 154, 16);
    }

    /**
     * Marks the repaint bit only when a position actually changes, so repeated calls with the same
     * coordinates cost nothing. The flag chooses which of the two stored positions and which bit
     * is used.
     */
    private static void setDirtyPos(int x, int y, boolean flag) {
        if(flag)
        {
            if(x != leftButtonId || y != combo)
            {
                leftButtonId = x;
                combo = y;
                redrawFlags |= 0x400;
            }
        } else
        if(x != pressX || y != pickupCount)
        {
            pressX = x;
            pickupCount = y;
            redrawFlags |= 0x800;
        }
    }

    private static void drawSpriteFrame(int frame, int x, int y, int anchor, int palette) {
        // Frame 22 is never drawn.
        if(frame == 22)
            return;
        boldFont.setPalette(palette);
        boldFont.drawText(extractSprite(frame), x, y, anchor);
    }
}
