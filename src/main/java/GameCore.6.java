/*
 * Runs the game's scripted unit actions from a circular queue and keeps all game state in static
 * fields, so every method reads and writes the same globals. Each queue entry is a slot shared by
 * the parallel action arrays, and updateUnits walks the slots from actionHead to actionTail on
 * every call. It dispatches on each entry's type to turn a unit, fire and fly a shot, spawn units,
 * drop a unit from a carrier, grant a reward, mount or leave a vehicle, or wait for a transition.
 * Types 2 and 3 then fall through to a shared block that walks the sprite towards its target in
 * fixed-point steps. Most entries call completeAction once done; the rest stay queued and run
 * again on the next pass.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so the canvas instance and the static update code share one copy of the
 * game state.
 */
public final class GameCore extends Canvas implements Runnable {
    public static final byte[] byteTable;
    public static final byte[] codeBytes;
    public static final int[] valueTable;
    public static final int[][] valueGrid;
    public static final byte[][] byteGrid;
    public static int statusFlags;
    public static FrameSet[] frameSets;
    public static FrameSet mainFrameSet;
    public static FrameSet uiFrameSet;
    public static FrameSet fontFrameSet;
    public static Resources resources;
    public static String titleText;
    public static String messageText;
    public static boolean optionEnabled;
    public static int displayMode;
    public static boolean paused;
    public static boolean fullRedraw;
    public static long currentTime;
    public static int tickDelta;
    public static int viewX;
    public static int viewY;
    public static boolean repaintPending;
    public static Image bufferImage;
    public static String statusText;
    public static String hintText;
    public static Image backImage;
    public static Graphics bufferGraphics;
    public static Graphics backGraphics;
    public static short[] shortTable;
    public static int keyState;
    public static int keyPressed;
    public static boolean keyRepeat;
    public static int tickCount;
    public static int lastTick;
    public static int frameCounter;
    public static int stateTimer;
    public static int levelPos;
    public static int levelPosFixed;
    public static int gameState;
    /**
     * Negative means no shot is in flight: a shot may only be fired while this is below zero, and
     * it is set to -1 whenever the shot is resolved.
     */
    public static int flightTime;
    /**
     * flightDx and flightDy are added to the projectile's fixed-point position on each flight
     * tick.
     */
    public static int flightDx;
    public static int flightDy;
    public static Sprite2 projectile;
    public static Sprite2[] spritePool;
    public static long modeStartTime;
    public static int playMode;
    public static boolean soundOn;
    public static int messageId;
    public static boolean messageShown;
    public static boolean inputLocked;
    public static byte[] saveData;
    public static short[] shortBuffer;
    public static short[] shortValues;
    public static Sprite2[] reinforcements;
    public static int stageNumber;
    public static int[][] unitTypeData;
    public static int[][][] levelMaps;
    public static boolean hudDirty;
    public static int shotsTeamOne;
    public static int shotsTeamTwo;
    public static boolean demoMode;
    public static byte[] hintFlags;
    public static int[][] soundTable;
    public static int[] eventParams;
    public static byte[] terrainCosts;
    public static int attackMode;
    public static Sprite2 selectedUnit;
    public static Sprite2 targetUnit;
    /**
     * The action arrays from here to actionParams are parallel: one queue slot index selects an
     * entry's type, sprite, effect, target, tick count, flags and parameter together.
     */
    public static int[] actionTypes;
    public static Sprite2[] actionSprites;
    public static Sprite2[] actionEffects;
    public static int[] actionTargetX;
    public static int[] actionTargetY;
    public static int[] actionTicks;
    public static int[] actionFlags;
    public static int[] actionParams;
    /**
     * updateUnits processes slots from actionHead until the index reaches actionTail, wrapping
     * from 49 back to 0.
     */
    public static int actionTail;
    public static int actionHead;
    public static boolean projectileLanded;
    public static int restartIndex;
    public static boolean trackProjectile;
    public static boolean altImpact;
    public static Sprite2 droppedUnit;
    public static Sprite2 dropShadow;
    public static Sprite2 dropCarrier;
    public static Sprite2 fallingObject;
    public static int projectileDirection;
    public static boolean processingActions;
    public static int trailCount;
    /**
     * One trail sprite is spawned per flight tick at the projectile's position, with trailCount
     * counting them.
     */
    public static Sprite2[] trail;
    public static int pendingMoves;
    public static boolean projectileOffscreen;
    public static boolean cameraMoved;
    public static int cameraSpeed;
    public static int hoverIndex;
    public static int screenId;
    public static int levelNumber;
    public static boolean skipRedraw;
    public static Sprite2 objectiveSprite;
    public static int rewardType;
    public static int spawnRemaining;
    public static long lastSpawnTick;
    public static long lastStepTime;
    public static boolean instantCamera;
    public static boolean gameEnded;
    public static boolean cutsceneMode;
    public static boolean eventActive;
    public static int turnPhase;
    public static Sprite2 impactEffect;
    public static int[] teamBonus;
    public static int[] teamAlerts;
    public static int[] teamPoints;
    public static int[] teamScore;
    public static int[] teamTally;
    public static int[] teamStreak;
    public static int currentTeam;
    public static boolean turnOver;
    public static int stepsTaken;
    public static int currentCell;
    public static int otherCell;
    public static boolean countSteps;
    public static boolean hintShown;
    public static int shotsLeft;
    public static boolean rewardGiven;
    public static boolean noAutoCheck;
    public static boolean battleMode;
    public static int[] teamRewards;
    public static boolean hitInside;
    public static int aimIndex;
    /**
     * impactX and impactY hold a fixed-point border impact point; a negative impactY is read as no
     * border impact so far in this flight.
     */
    public static int impactX;
    public static int impactY;
    public static Sprite2 leaderUnit;
    public static Sprite2 destinationUnit;
    public static boolean stopDisabled;
    public static int pendingX;
    public static int pendingY;
    public static int hudState;
    /**
     * Per-cell flag bytes: bit 4 is set when a sprite settles on the cell, and the high nibble
     * selects an entry of terrainCosts.
     */
    public static byte[] cellFlags;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] eventScript;
    public static boolean messageSeen;
    public static boolean replayMode;
    /**
     * dirtyLeft to dirtyBottom are inclusive bounds, so the repaint width is right minus left plus
     * one; left 10 and right 29 give a width of 20.
     */
    public static int dirtyLeft;
    public static int dirtyRight;
    public static int dirtyTop;
    public static int dirtyBottom;
    public static Sprite2[] allSprites;
    public static Sprite2[] vehicles;
    public static byte[] statistics;

    // Runs the queued actions from actionHead up to actionTail; the queue wraps after 50 entries.
    // Coordinates are fixed-point with 8 fractional bits.
    private static void updateUnits() {
        int reserved = 0;
        // Counts the entries handled in this pass; an entry flagged 2 only runs when it is the
        // first one handled.
        int processedCount = 0;
        // Used as a boolean so the end-of-pass turn checks only run after at least one entry was
        // handled.
        int anyProcessed = 0;
        // Raised for the whole pass and cleared on every exit path, including both early returns.
        processingActions = true;
        // actionTail is read again on every iteration, so the bound follows any change made while
        // entries run; after slot 49 the index wraps to 0.
        for (int index = actionHead; index != actionTail; index = index + 1 < 50 ? index + 1 : 0) {
            int entryFlags = actionFlags[index];
            int type = actionTypes[index];
            int targetX = actionTargetX[index];
            int targetY = actionTargetY[index];
            Sprite2 sprite = actionSprites[index];
            // If a call made while handling this entry sets restartIndex to this slot,
            // processedCount is reset and the flag-1 stop below is skipped.
            restartIndex = -1;
            if (processedCount > 0 && (entryFlags & 2) != 0) {
                break;
            }
            // In waiting mode, an entry flagged 8 that has never run needs waitForInput(false) to
            // be true before it starts. Otherwise the whole pass ends without touching the queue,
            // and because actionTicks stays 0 the same check repeats on the next call.
            if (isWaitingMode() && (entryFlags & 8) != 0 && actionTicks[index] == 0 && !waitForInput(false)) {
                processingActions = false;
                return;
            }
            anyProcessed = 1;
            // actionTicks counts the passes this entry has run, so the first pass sees 1; case 5
            // relies on this for its one-time camera focus.
            actionTicks[index]++;
            processedCount++;
            // A break move skips the shared movement code after the switch. The plain break in
            // cases 2 and 3 only leaves the switch, so those types go on to move the sprite.
            move: {
                switch (type) {
                    case 1:
                        {
                            int kind = sprite.attributes[1];
                            // Without flag 4, a kind-13 sprite finishes the turn at once when the
                            // selected unit already has a target.
                            if ((entryFlags & 4) == 0 && kind == 13 && selectedUnit.target() != null) {
                                completeAction(index);
                                break move;
                            }
                            int direction;
                            // For this type targetX holds the wanted direction, not a coordinate.
                            // stepDirection gets the tick count, that direction, the current
                            // direction in attributes[36], the entry parameter, and 16 for kind 13
                            // or 8 otherwise; a negative result means no change this tick.
                            if ((direction = stepDirection(actionTicks[index], targetX, sprite.attributes[36], actionParams[index], kind == 13 ? 16 : 8)) < 0) {
                                break move;
                            }
                            if (direction != sprite.attributes[36]) {
                                sprite.dirty = true;
                            }
                            sprite.attributes[36] = direction;
                            // When turnTo reports true, the tick count restarts at zero so
                            // stepDirection's timing starts over from the new facing.
                            if (sprite.turnTo(direction)) {
                                actionTicks[index] = 0;
                            }
                            if (targetX == direction) {
                                completeAction(index);
                            }
                            break move;
                        }
                    case 2:
                        {
                            Sprite2 aimTarget;
                            // The turret is aimed only when attributes[31] is not negative, the
                            // sprite has a target and screenId is not 110; the sprite then still
                            // moves, because this case leaves only the switch.
                            if (sprite.attributes[31] >= 0 && (aimTarget = sprite.target()) != null && screenId != 110) {
                                Sprite2 turret = sprite.getChild(0);
                                int direction;
                                // The tick argument 999 and parameter 1 are passed so the turret's
                                // direction is computed from the cell of the target's position as
                                // seen from the turret.
                                if ((direction = stepDirection(999, turret.cellIndexAt(aimTarget.x, aimTarget.y), turret.attributes[36], 1, 16)) >= 0) {
                                    if (turret.attributes[36] != direction) {
                                        turret.dirty = true;
                                    }
                                    turret.attributes[36] = direction;
                                    turret.turnTo(direction);
                                }
                            }
                            break;
                        }
                    case 3:
                        break;
                    case 4:
                        {
                            // Muzzle coordinates are fixed-point, like sprite positions, and the
                            // landing test below compares against them on every tick.
                            int muzzleX = sprite.muzzleX();
                            int muzzleY = sprite.muzzleY();
                            // Firing happens once per entry: afterwards the sprite carries flag 8
                            // or 256 and flightTime is no longer negative, so later passes only
                            // advance the shot.
                            if (!sprite.hasFlag(8) && !sprite.hasFlag(256) && flightTime < 0) {
                                trackProjectile = true;
                                projectileDirection = directionTo(targetX, targetY, sprite.x, sprite.y);
                                // Shot counts per team are kept only in battle mode outside
                                // replays.
                                if (battleMode && !replayMode) {
                                    if (currentTeam == 0) {
                                        shotsTeamOne++;
                                    } else {
                                        shotsTeamTwo++;
                                    }
                                }
                                playSound(3);
                                // 1152 is 1024 plus 128. On completion, removeFlags(65928) clears
                                // 0x10000 plus 256, 128 and 8, which covers the flags set on the
                                // next line.
                                sprite.removeFlags(1152);
                                sprite.addFlags((attackMode == 0 ? 8 : 256) | 0x10000);
                                sprite.attributes[42] = levelPos;
                                actionEffects[index] = null;
                                projectileLanded = false;
                                // The shot's lifetime is 16 ticks plus the sprite's own time
                                // estimate to the target.
                                flightTime = 16 + sprite.timeTo(targetX, targetY, 16);
                                setFlightVector(targetX - muzzleX, targetY - muzzleY);
                                // spawnSprite takes whole pixels, so the position is overwritten
                                // below with the exact fixed-point muzzle point to keep the
                                // sub-pixel fraction.
                                projectile = spawnSprite(muzzleX >> 8, muzzleY >> 8, 12400, new int[]{0, 118, flightTime, 0, 1});
                                // Depth is 6 minus the terrain height under the sprite; the same
                                // rule is used for trails and landed units.
                                projectile.depth = (byte) (6 - heightAt(projectile.x, projectile.y));
                                projectile.dirty = true;
                                projectile.x = muzzleX;
                                projectile.y = muzzleY;
                                hudDirty = true;
                                shotsLeft--;
                            }
                            // Each flight tick leaves a trail sprite at the current point before
                            // moving, so the trail covers every position the shot passed through.
                            if (flightTime >= 0) {
                                projectile.frameTimer = 0;
                                projectile.frozen = false;
                                trail[trailCount] = spawnSprite(projectile.x >> 8, projectile.y >> 8, 12400, new int[]{0, 118, 32, 0, 1});
                                trail[trailCount].depth = (byte) (6 - heightAt(projectile.x, projectile.y));
                                trailCount++;
                                projectile.x += flightDx;
                                projectile.y += flightDy;
                                projectile.depth = (byte) (6 - heightAt(projectile.x, projectile.y));
                                // The shot left the map: it lands on the border.
                                if (impactY < 0 && (projectile.x <= 0 || projectile.y <= 0 || projectile.x >= mapWidth << 8 || projectile.y >= mapHeight << 8)) {
                                    // The impact point is clamped to the map in fixed-point. With
                                    // mapWidth 20 the limit is 5120, so an x of 5200 becomes 5120
                                    // and an x of -300 becomes 0.
                                    impactX = projectile.x > 0 ? projectile.x : 0;
                                    impactX = impactX < mapWidth << 8 ? impactX : mapWidth << 8;
                                    impactY = projectile.y > 0 ? projectile.y : 0;
                                    impactY = impactY < mapHeight << 8 ? impactY : mapHeight << 8;
                                    byte tileType;
                                    // A crater is left unless the tile type is 4 or 7.
                                    if ((tileType = tileTypeAt(cellIndex(impactX, impactY))) != 4 && tileType != 7) {
                                        Sprite2 crater = createEffect(2, 15, 0, impactX >> 8, impactY >> 8, -1);
                                        crater.depth = 1;
                                        initSprite(crater, null, true);
                                        registerEffect(crater);
                                    }
                                    // hitInside is false for a border landing and true for a
                                    // landing at the target.
                                    hitInside = false;
                                    markImpact(impactX, impactY);
                                    // -1000 in actionParams marks the shot as resolved; the
                                    // keep-alive test further down checks for it.
                                    actionParams[index] = -1000;
                                    actionEffects[index] = null;
                                    targetUnit = null;
                                    flightTime = -1;
                                }
                                // The camera follows the shot while tracking is on and either the
                                // camera has not moved yet, this is battle mode, or event 19200 is
                                // not pending.
                                if (trackProjectile && (!cameraMoved || battleMode || !isEventPending(19200))) {
                                    centerOn(projectile);
                                    cameraSpeed = 5;
                                    projectileOffscreen = !isEventPending(19200);
                                }
                            }
                            // The shot has passed or reached its target.
                            if (!projectileLanded && (!altImpact && (muzzleX < projectile.x && targetX < projectile.x || muzzleX > projectile.x && targetX > projectile.x
                                    || muzzleY < projectile.y && targetY < projectile.y || muzzleY > projectile.y && targetY > projectile.y) || (targetX - projectile.x
                                    >= 0 ? targetX - projectile.x : -(targetX - projectile.x)) < 3584
                                    && (targetY - projectile.y >= 0 ? targetY - projectile.y : -(targetY - projectile.y)) < 3584)) {
                                projectileLanded = true;
                                // With no target unit the shot splashes at the target point. A
                                // crater and impact mark are made only if the flight is still
                                // running and no border impact was recorded.
                                if (targetUnit == null) {
                                    Sprite2 splash = spawnEffect(62, 7, targetX, targetY, 23);
                                    actionEffects[index] = splash;
                                    if (flightTime >= 0 && impactY < 0) {
                                        byte tileType;
                                        if ((tileType = tileTypeAt(cellIndex(targetX, targetY))) != 4 && tileType != 7) {
                                            Sprite2 crater = createEffect(2, 15, 0, targetX >> 8, targetY >> 8, -1);
                                            crater.depth = 1;
                                            initSprite(crater, null, true);
                                            registerEffect(crater);
                                        }
                                        hitInside = true;
                                        markImpact(targetX, targetY);
                                    }
                                    actionParams[index] = -1000;
                                    flightTime = -1;
                                } else {
                                    Sprite2 victim = targetUnit;
                                    int hitX = targetX;
                                    int hitY = targetY;
                                    int hitDirection = directionTo(hitX, hitY, victim.x, victim.y);
                                    // Damage comes from the attacker's attackPower against the
                                    // victim, both positions and this slot index; the side hit is
                                    // worked out separately and passed to applyHit.
                                    int damage = victim.computeDamage(sprite.attackPower(victim), sprite.x, sprite.y, hitX, hitY, index);
                                    int side = victim.hitDirection(hitX, hitY, sprite.x, sprite.y);
                                    if (victim.kind == 14 && victim.hasOccupiedTile()) {
                                        victim.attributes[34] = -1;
                                    }
                                    victim.applyHit(hitDirection, damage, -1, 0, side);
                                    // Outside battle mode the shot is resolved here. In battle
                                    // mode actionParams and flightTime keep their values, so the
                                    // keep-alive test decides when the entry ends.
                                    if (!battleMode) {
                                        actionParams[index] = -1000;
                                        flightTime = -1;
                                    }
                                    aimIndex = -1;
                                    actionEffects[index] = null;
                                    if (targetUnit != null && targetUnit.isPlayerOwned()) {
                                        targetUnit.faceCell(sprite.cellIndexAt(targetX, targetY));
                                    }
                                    // An impact effect is shown only when the victim has a path; a
                                    // kind-16 victim shows it at its own position instead of the
                                    // target point.
                                    if (victim.getPathLength() > 0) {
                                        if (victim.kind == 16) {
                                            hitX = victim.x;
                                            hitY = victim.y;
                                        }
                                        int effectSet;
                                        int effectFrame;
                                        if (altImpact) {
                                            effectSet = 118;
                                            effectFrame = 33;
                                        } else {
                                            effectSet = 62;
                                            effectFrame = 1;
                                        }
                                        impactEffect = spawnEffect(effectSet, effectFrame, hitX, hitY, 23);
                                    }
                                }
                                // cameraMoved is raised on landing, which changes the camera test
                                // above and stops the midpoint scroll in the movement code.
                                cameraMoved = true;
                                if (altImpact) {
                                    trackProjectile = false;
                                }
                            }
                            // The entry stays queued while its effect is still playing, while the
                            // shot is not marked -1000, while a target or effect remains and the
                            // target still carries flag 64 or 32, or while flight time is left.
                            if (actionEffects[index] != null && !actionEffects[index].isIdle() || actionParams[index] != -1000 || (actionEffects[index] != null
                                    || targetUnit != null) && (actionEffects[index] == null || !actionEffects[index].isIdle())
                                    && (targetUnit == null || targetUnit.hasFlag(64) || targetUnit.hasFlag(32)) || flightTime > 0) {
                                break move;
                            }
                            // Finishing the shot clears the firing flags, returns to mode 2 in
                            // battle, works out whether the turn is over, hides the shooter and
                            // repaints the dirty rectangle.
                            completeAction(index);
                            sprite.removeFlags(65928);
                            if (battleMode) {
                                setMode(2);
                            }
                            turnOver = !canContinueTurn();
                            refreshHud();
                            sprite.hide();
                            repaintArea(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft + 1, dirtyBottom - dirtyTop + 1);
                            break move;
                        }
                    case 5:
                        {
                            // Only on the first pass of this entry: clear the hover index and
                            // focus the camera on the spawn point.
                            if (actionTicks[index] == 1) {
                                hoverIndex = -1;
                                focusOn(targetX, targetY, false, screenId == 110);
                            }
                            // The first spawn waits until the point is within 35 of the screen.
                            // Every spawn also waits until eventParams[1] ticks have passed since
                            // lastSpawnTick.
                            if (lastSpawnTick <= 0L && !isOnScreen(targetX, targetY, 35) || tickCount - lastSpawnTick < eventParams[1]) {
                                break move;
                            }
                            int[] spawnAttributes = new int[5];
                            spawnAttributes[1] = eventParams[2];
                            spawnAttributes[2] = 0;
                            spawnAttributes[3] = 0;
                            // With eventParams[3] = 40, spread is 20 and halfSpread is 10; the
                            // random offset is shifted back by halfSpread.
                            int spread = eventParams[3] >> 1;
                            int halfSpread = spread >> 1;
                            int spawnX = (targetX >> 8) + random(14, spread) - halfSpread;
                            int spawnY = (targetY >> 8) + random(15, spread) - halfSpread;
                            // The low two bits of spawnRemaining pick the corner. A count of 3
                            // gives (-half, -half), 2 gives (+half, -half), 1 gives (-half, +half)
                            // and 0 gives (+half, +half), so consecutive spawns spread out.
                            int offsetX = spawnX + ((spawnRemaining & 1) == 0 ? halfSpread : -halfSpread);
                            int offsetY = (spawnRemaining & 2) == 0 ? halfSpread : -halfSpread;
                            Sprite2 unit = new Sprite2(16, spawnAttributes, 48, offsetX, spawnY + offsetY, 12000);
                            // The owner index is read from column 4 of the unit type's row in
                            // unitTypeData.
                            unit.setOwnerIndex(unitTypeData[eventParams[2]][4]);
                            unit.depth = 7;
                            if (eventParams[2] == 37) {
                                unit.attributes[6] = 6;
                            }
                            addSprite(unit);
                            spawnRemaining--;
                            lastSpawnTick = tickCount;
                            // After the last spawn the entry ends, and a type-12 entry is queued
                            // to wait for the transition and resume the turn.
                            if (spawnRemaining <= 0) {
                                completeAction(index);
                                queueAction(12, null, 0, 0, 1, 0);
                            }
                            break move;
                        }
                    case 6:
                        // targetX carries a fixed-point level position, and levelPos is its whole
                        // part; 0x0A80 gives 10.
                        levelPosFixed = targetX;
                        levelPos = levelPosFixed >> 8;
                        applyLevelShift(sprite);
                        completeAction(index);
                        selectedUnit.refreshStatus();
                        break move;
                    case 7:
                        {
                            droppedUnit.frozen = false;
                            // The carrier descends 12 units per tickDelta each pass until it
                            // reaches targetY.
                            dropCarrier.y += 12 * tickDelta;
                            droppedUnit.flags |= 0x200000;
                            if (dropCarrier.y >= targetY) {
                                statusFlags = -1;
                                droppedUnit.x = targetX;
                                droppedUnit.y = targetY;
                                int cell = cellIndex(droppedUnit.x, droppedUnit.y);
                                // The value and team are read before the carrier and shadow are
                                // removed. The value is then added to the team's score, points and
                                // tally.
                                int value = droppedUnit.attributes[8];
                                int team = droppedUnit.attributes[3];
                                removeSprite(dropCarrier);
                                removeSprite(dropShadow);
                                completeAction(index);
                                // The follow-up type-12 entry is queued only when the dropped unit
                                // belongs to the team whose turn it is.
                                if (team == currentTeam) {
                                    queueAction(12, null, 0, 0, 1, 0);
                                }
                                cellFlags[cell] |= 4;
                                droppedUnit.depth = (byte) (6 - heightAt(droppedUnit.x, droppedUnit.y));
                                // Both child parts are unfrozen and take the landed unit's new
                                // depth, so they draw at the same level.
                                for (int child = 0; child < 2; child++) {
                                    Sprite2 part;
                                    if ((part = droppedUnit.getChild(child)) != null) {
                                        part.frozen = false;
                                        part.depth = droppedUnit.depth;
                                    }
                                }
                                droppedUnit.attributes[4] = 0;
                                droppedUnit.dirty = true;
                                teamScore[team] += value;
                                teamPoints[team] += value;
                                teamTally[team] += value;
                                occupyCell(droppedUnit, cell);
                                setMode(2);
                                break move;
                            }
                            // The dropped unit hangs from the carrier's current frame.
                            FrameSet frames = frameSets[dropCarrier.spriteIndex];
                            // The hanging offset comes from part 0 of the carrier's current frame
                            // and is negated when flip bit 1 is set, so the unit stays under the
                            // carrier as its animation turns.
                            byte frameCell = frames.frameCells[dropCarrier.frameIndex];
                            int offset = frames.partX(frameCell, 0) << 8;
                            droppedUnit.x = dropCarrier.x + ((frames.flipFlags[dropCarrier.frameIndex] & 1) != 0 ? -offset : offset);
                            droppedUnit.y = dropCarrier.y + (frames.partY(frameCell, 0) << 8);
                            break move;
                        }
                    case 8:
                        // In state 6 the reward is granted. The entry is not completed here, so it
                        // runs again next pass, and the objective is completed in state 7.
                        if (gameState == 6) {
                            rewardGiven = true;
                            setMode(7);
                            // Reinforcements are read as pairs: slot s uses eventParams[4+2s] as
                            // its type and eventParams[5+2s] plus the team bonus as its health, so
                            // slot 2 reads indices 8 and 9. A negative type leaves that slot
                            // empty.
                            for (int slot = 0; slot < 4; slot++) {
                                if (eventParams[4 + (slot << 1)] >= 0) {
                                    reinforcements[slot] = new Sprite2(0, null, eventParams[4 + (slot << 1)], 0, 0, 3000);
                                    reinforcements[slot].setMaxHealth(eventParams[5 + (slot << 1)] + teamBonus[currentTeam]);
                                }
                            }
                            playSound(eventParams[12]);
                            setPhase(12);
                        } else if (gameState == 7) {
                            completeObjective(currentTeam, rewardType, objectiveSprite.x, objectiveSprite.y);
                            completeAction(index);
                        }
                        // In any state other than 5, 6 or 7 the reward sequence starts. That sets
                        // mode 6 and marks an event as active.
                        if (gameState != 6 && gameState != 5 && gameState != 7) {
                            teamStreak[currentTeam] = 0;
                            statusFlags |= 0x10;
                            rewardType = actionParams[index];
                            if (playMode == 0 && battleMode && !cutsceneMode) {
                                // The statistics index is 21 + levelNumber + 3 × rewardType; level
                                // 2 with reward type 1 gives index 26.
                                statistics[21 + levelNumber + rewardType * 3]++;
                            }
                            if (!replayMode) {
                                teamRewards[currentTeam]++;
                            }
                            spawnReward(targetX, targetY);
                            playSound(4);
                            // The dialog numbered 555 plus the reward type is shown unless this is
                            // a replay or a hint is both enabled and available.
                            if (!replayMode && (!isHintEnabled() || !isHintAvailable())) {
                                showDialog(555 + rewardType, 1, levelNumber * 2, true, false, false);
                            }
                            setMode(6);
                            eventActive = true;
                            eventScript = null;
                        }
                        break move;
                    case 9:
                        // The object falls 12 units per tickDelta. On landing it is replaced by a
                        // new sprite at the same position, read from the removed sprite.
                        fallingObject.y += 12 * tickDelta;
                        if (fallingObject.y >= targetY) {
                            removeSprite(fallingObject);
                            fallingObject = spawnSprite(fallingObject.x >> 8, fallingObject.y >> 8, 3000, new int[]{3, 125, 1, 0, 1});
                            completeAction(index);
                            queueAction(12, null, 0, 0, 1, 0);
                        }
                        break move;
                    case 10:
                        {
                            // actionParams holds the vehicle's index here. Both sprites point at
                            // each other as partners, and the old cell is marked before the rider
                            // moves onto the mount point.
                            Sprite2 vehicle = vehicles[actionParams[index]];
                            sprite.partner = vehicle;
                            vehicle.partner = sprite;
                            sprite.attached = true;
                            sprite.dirty = true;
                            markCell(cellIndex(sprite.x, sprite.y));
                            // The mount offset comes from the vehicle's frame set for the
                            // vehicle's attributes[3] and is shifted into fixed-point.
                            sprite.x = vehicle.x + (frameSets[vehicle.spriteIndex].mountX(vehicle.attributes[3]) << 8);
                            sprite.y = vehicle.y + (frameSets[vehicle.spriteIndex].mountY(vehicle.attributes[3]) << 8);
                            sprite.frozen = false;
                            stepsTaken++;
                            if (!battleMode) {
                                updateIndicator(countMoves(leaderUnit));
                            }
                            completeAction(index);
                            break move;
                        }
                    case 11:
                        // targetX and targetY are grid column and row, and cells are 32 by 16
                        // pixels. Column 3, row 2 gives the cell centre x = 112 << 8 = 28672 and y
                        // = 40 << 8 = 10240.
                        sprite.x = targetX * 32 + 16 << 8;
                        sprite.y = targetY * 16 + 8 << 8;
                        sprite.frozen = false;
                        cellFlags[cellIndex(sprite.x, sprite.y)] |= 4;
                        sprite.attached = false;
                        sprite.dirty = true;
                        // The vehicle's link is cleared before the rider's, because the vehicle is
                        // reached through sprite.partner.
                        sprite.partner.partner = null;
                        sprite.partner = null;
                        // The damage passed to applyHit is taken from this entry's parameter.
                        sprite.applyHit(0, actionParams[index], -1, 1, 0);
                        if (sprite == selectedUnit) {
                            stepsTaken++;
                        }
                        completeAction(index);
                        // The turn state is recomputed only when the sprite now has no
                        // attributes[8] left and belongs to another team.
                        if (sprite.attributes[8] <= 0 && sprite.attributes[3] != currentTeam) {
                            turnOver = !canContinueTurn();
                        }
                        break move;
                    case 12:
                        // The entry stays queued until isTransitionDone reports true; after that
                        // the turn resumes in mode 2.
                        if (!isTransitionDone()) {
                            break move;
                        }
                        completeAction(index);
                        eventActive = false;
                        resumeTurn();
                        setMode(2);
                        // skipRedraw suppresses the HUD refresh and turn check for one completion
                        // only, because it is cleared below every time.
                        if (!skipRedraw) {
                            hudDirty = true;
                            turnOver = !canContinueTurn();
                        }
                        // In a cutscene, message 838 is shown once the transition ends, unless it
                        // was already seen.
                        if (cutsceneMode && !messageSeen) {
                            showMessage(838);
                            hintShown = true;
                        }
                        skipRedraw = false;
                        break move;
                    default:
                        break move;
                }
                // Move the sprite towards its target.
                if (sprite.hasFlag(16)) {
                    sprite.addFlags(128);
                }
                // The deltas are pixel distances from the target, because the shift applies to the
                // fixed-point difference.
                int deltaX = sprite.x - targetX >> 8;
                int deltaY = sprite.y - targetY >> 8;
                int speed = actionParams[index];
                // On the first movement tick the start cell is recorded and marked. The selected
                // unit plays its step sound if no step was recorded within the last 3000 of
                // currentTime.
                if (!sprite.hasFlag(16)) {
                    currentCell = cellIndex(sprite.x, sprite.y);
                    markCell(cellIndex(sprite.x, sprite.y));
                    sprite.addFlags(16);
                    if (selectedUnit == sprite && (lastStepTime == 0L || currentTime - lastStepTime > 3000L)) {
                        selectedUnit.playStepSound();
                    }
                }
                int distance;
                // Any failure in isqrt gives a distance of 0, and a zero distance leaves the
                // sprite where it is this tick.
                try {
                    distance = isqrt(deltaX * deltaX + deltaY * deltaY);
                } catch (Throwable ignored) {
                    distance = 0;
                }
                // Slow down when closing in on the target unit.
                if (sprite == targetUnit) {
                    // The caps only lower the speed. At a distance of 8 the cap is 3, so a speed
                    // of 6 drops to 3 while a speed of 2 stays 2.
                    if (distance < 5) {
                        speed = speed < 1 ? speed : 1;
                    } else if (distance < 7) {
                        speed = speed < 2 ? speed : 2;
                    } else if (distance < 10) {
                        speed = speed < 3 ? speed : 3;
                    } else if (distance < 15) {
                        speed = speed < 5 ? speed : 5;
                    } else if (distance < 20) {
                        speed = speed < 7 ? speed : 7;
                    }
                }
                // The step is speed pixels along the direction to the target. With deltas of 30
                // and 40 the distance is 50, so a speed of 5 moves x by (30 << 8) × 5 / 50 = 768,
                // which is 3 pixels, and y by 4 pixels.
                if (distance != 0) {
                    sprite.frozen = false;
                    sprite.x -= (deltaX << 8) * speed / distance;
                    sprite.y -= (deltaY << 8) * speed / distance;
                }
                int newDeltaX = sprite.x - targetX >> 8;
                int newDeltaY = sprite.y - targetY >> 8;
                // Entered a new cell (battle: crossed or reached the target).
                if (battleMode && (!sameSign(deltaX, newDeltaX) || !sameSign(deltaY, newDeltaY) || newDeltaX == 0 && newDeltaY == 0) || !battleMode
                        && ((sprite.x >> 8) % 32 - 16 >= 0 ? (sprite.x >> 8) % 32 - 16 : -((sprite.x >> 8) % 32 - 16)) < 6
                        && ((sprite.y >> 8) % 16 - 8 >= 0 ? (sprite.y >> 8) % 16 - 8 : -((sprite.y >> 8) % 16 - 8)) < 6
                        && currentCell != cellIndex(sprite.x, sprite.y)) {
                    if (countSteps && selectedUnit == sprite) {
                        // The step cost is read from the high nibble of the target cell's flags;
                        // flags 0x35 select terrainCosts[3].
                        stepsTaken += terrainCosts[(cellFlags[cellIndex(targetX, targetY)] & 0xff) >> 4];
                        if (selectedUnit.isPlayerOwned() && lastStepTime != 0L && currentTime - lastStepTime <= 3000L) {
                            playSound(2);
                        }
                        lastStepTime = currentTime;
                    }
                    // The selected unit moves from currentCell and any other sprite from
                    // otherCell, and currentCell is then updated to the new cell.
                    moveSprite(sprite, sprite == selectedUnit ? currentCell : otherCell, cellIndex(sprite.x, sprite.y));
                    currentCell = cellIndex(sprite.x, sprite.y);
                    if (random(16, 100) <= 40 && !Sprite2.isTargeted() && sprite.isPlayerOwned() && sprite.attributes[1] != 9) {
                        // The dust frame is offset by the sprite's direction in attributes[36], so
                        // the dust follows its heading.
                        Sprite2 dust = createEffect(2, 119, 0 + sprite.attributes[36], sprite.x >> 8, sprite.y >> 8, -1);
                        dust.depth = 1;
                        initSprite(dust, null, true);
                        registerEffect(dust);
                    }
                    if (!battleMode && !cutsceneMode) {
                        updateIndicator(countRemaining(leaderUnit));
                    }
                    occupyCell(sprite, currentCell);
                    // On every cell entry, each kind-10 sprite among the 180 slots gets one
                    // tickAction call.
                    for (int slot = 0; slot < 180; slot++) {
                        Sprite2 other;
                        if ((other = allSprites[slot]) != null && other.kind == 10) {
                            other.tickAction();
                        }
                    }
                    // An alerted team's move stops when the leader is adjacent to and can reach
                    // the destination. The queue is emptied by resetting head and tail to 0,
                    // without completeAction for the current or later entries.
                    if (!stopDisabled && !cutsceneMode && !battleMode && teamAlerts[sprite.attributes[3]] != 0 && leaderUnit.attributes[4] != 3 && isAdjacent(leaderUnit, destinationUnit) && leaderUnit.canReach(destinationUnit)) {
                        actionTail = 0;
                        actionHead = 0;
                        sprite.removeFlags(16);
                        cellFlags[cellIndex(sprite.x, sprite.y)] |= 4;
                        processingActions = false;
                        return;
                    }
                }
                if (!instantCamera) {
                    followSprite(sprite);
                } else {
                    centerOn(sprite);
                }
                // When the selected unit is within 38144 (149 pixels) horizontally and 43008 (168
                // pixels) vertically of the destination, the camera scrolls once to the midpoint
                // between them.
                if (!cutsceneMode && !battleMode && destinationUnit != null && (selectedUnit.x - destinationUnit.x >= 0 ? selectedUnit.x - destinationUnit.x : -(selectedUnit.x - destinationUnit.x)) < 38144
                        && (selectedUnit.y - destinationUnit.y >= 0 ? selectedUnit.y - destinationUnit.y : -(selectedUnit.y - destinationUnit.y)) < 43008 && !cameraMoved) {
                    scrollTo(selectedUnit.x + (destinationUnit.x - selectedUnit.x >> 1), selectedUnit.y + (destinationUnit.y - selectedUnit.y >> 1));
                    cameraMoved = true;
                }
                // Target reached or overshot: snap onto it and finish the action.
                if (!sameSign(deltaX, newDeltaX) && deltaX != 0 && newDeltaX != 0 || !sameSign(deltaY, newDeltaY) && deltaY != 0 && newDeltaY != 0 || newDeltaX == 0 && newDeltaY == 0) {
                    sprite.x = targetX;
                    sprite.y = targetY;
                    completeAction(index);
                    // A cutscene sprite that left through the top reappears 48 pixels below the
                    // map and gets a type-3 move up to mapHeight - 8.
                    if (cutsceneMode && sprite.y < 0) {
                        sprite.y = mapHeight + 48 << 8;
                        queueAction(3, sprite, sprite.x, mapHeight - 8 << 8, 0, sprite.attributes[12]);
                    }
                    // When the queue has emptied with one pending move, the pending point is
                    // handed to the leader outside battle.
                    if (!battleMode && pendingX >= 0 && actionHead == actionTail && pendingMoves == 1) {
                        leaderUnit.setPendingTarget(pendingX, pendingY);
                    }
                    sprite.removeFlags(16);
                    if (sprite.hasOccupiedTile()) {
                        cellFlags[cellIndex(sprite.x, sprite.y)] |= 4;
                    }
                    if (!battleMode && actionHead == actionTail && stopDisabled) {
                        turnOver = !canContinueTurn();
                    }
                }
            }
            // When restartIndex matches this slot, processedCount is reset, so a later entry
            // flagged 2 may still run in this pass.
            if (restartIndex == index) {
                processedCount = 0;
            }
            // Flag 1 ends the pass after this entry unless a restart was requested.
            if (restartIndex < 0 && (entryFlags & 1) != 0) {
                break;
            }
        }
        processingActions = false;
        // These checks run only after at least one entry ran and the queue is now empty.
        if (anyProcessed != 0 && actionHead == actionTail) {
            // In battle, the turn check runs once the selected unit's attributes[7] has been used
            // up by stepsTaken and no shots are left, unless the game has ended.
            if (selectedUnit != null && selectedUnit.attributes[7] - stepsTaken <= 0 && battleMode && !gameEnded && shotsLeft <= 0) {
                turnOver = !canContinueTurn();
                return;
            }
            // In a cutscene outside battle, whether to continue is decided by canContinueCutscene
            // unless noAutoCheck is set.
            if (cutsceneMode && !battleMode && !noAutoCheck) {
                turnOver = !canContinueCutscene();
            }
        }
    }
}
