/*
 * Advances the game's scripted event queue by one tick per call. updateWorld walks a 50-slot
 * circular queue, stored in parallel static arrays, from eventTail up to eventHead and runs each
 * entry by its type. The types turn a unit, move it (optionally while its first sub-unit tracks
 * the nearest enemy), fire and resolve a projectile, spawn a timed burst of units, drop a carried
 * unit, load and unload transports, and wait for a turn hand-off. Movement types then share one
 * stepping routine that walks the unit toward the entry's target point, with positions scaled by
 * 256 (eight fractional bits), and reacts to every cell it enters. An entry leaves the queue
 * through shiftQueue once finished, and when the queue drains the method checks whether the turn
 * is over.
 */
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that also runs as a Runnable. All state below is static, so the queue and the units it
 * drives are shared by every caller of updateWorld.
 */
public final class GameEngine extends Canvas implements Runnable {
    private static int[] indexTable;
    private static byte[] dataBuf;
    private static int[] valueTable;
    private static int[][] gridTable;
    /**
     * Bit set of pending redraw work: a finished drop sets every bit (-1), and a type-8 start ORs
     * in 0x10.
     */
    private static int dirtyFlags;
    static Screen[] sprites;
    private static Screen activeSprite;
    private static Screen cursorSprite;
    private static BluetoothLink engine;
    static int currentStage;
    private static String statusText;
    static String appName;
    static int difficulty;
    private static long clockMillis;
    /**
     * Scales the per-tick fall of dropped and falling units, which move 12 * frameDelta scaled
     * units per tick.
     */
    private static int frameDelta;
    private static long frameTime;
    private static boolean dirty;
    private static Image backBuffer;
    private static Exception lastError;
    static Image spriteSheet;
    static Graphics graphics;
    private static Graphics screenGraphics;
    private static short[] particles;
    static int difficulty2;
    private static int tickCount;
    private static int animFrame;
    public static int heading;
    /**
     * Holds the full heading value from a type-6 entry; heading keeps only its part above the low
     * 8 bits.
     */
    public static int headingFixed;
    private static int mode;
    /**
     * Negative while no projectile is in flight. A launch sets it to angleToward's result plus 16,
     * and a landing sets it back to -1.
     */
    public static int aimTimer;
    /**
     * Per-tick displacement added to the flying projectile's posX; animLimit below is the matching
     * posY step.
     */
    private static int animStep;
    private static int animLimit;
    /**
     * The projectile unit currently in flight for a type-4 entry.
     */
    private static Unit player;
    static int gameState2;
    static boolean autoPlay;
    static int stageNumber;
    private static int[] scoreTable;
    private static byte[] animFrames;
    private static short lastKey;
    private static Unit[] trainees;
    private static byte[] activeFrames;
    private static int[][] segments;
    private static int segmentCount;
    private static Unit[] allEntities;
    private static int[] counters;
    static int[][] blockedTiles2;
    static int[][][] levelData;
    static int[][] spawnTable;
    private static boolean alertPending;
    public static int battleTurn;
    private static int keyHold;
    public static int nextTile;
    static boolean paused;
    static int menuIndex;
    private static byte[] tileFlags2;
    private static byte[] flagBytes;
    private static int[] currentRoute;
    static int[][] tileMap;
    private static byte[] terrainCosts;
    public static Unit cursorUnit;
    public static Unit target;
    public static int lastDistance;
    public static long frameStartMillis;
    /**
     * Event type of each queue slot, which picks the switch case.
     */
    private static int[] itemCounts;
    /**
     * Acting unit of each queue slot.
     */
    private static Unit[] projectiles;
    /**
     * Marker effect spawned for a slot's projectile; the slot's exit test waits until it finishes
     * animating.
     */
    private static Unit[] effects;
    /**
     * Target X of each slot, scaled by 256 except in type 11, where it is a cell column.
     */
    private static int[] hpValues;
    /**
     * Target Y of each slot, scaled by 256 except in type 11, where it is a cell row.
     */
    private static int[] eventY;
    /**
     * Number of ticks each slot has been processed, raised before its case runs.
     */
    private static int[] atkValues;
    /**
     * Flag bits of each slot: 1 stops the call after the slot, 2 runs it only as the first slot of
     * a call, 4 keeps type 1 from being dropped, 8 gates its first tick.
     */
    private static int[] defValues;
    /**
     * Per-slot argument whose meaning depends on the type. It is the speed for movement, the turn
     * rate for type 1, the action type for type 8, an allObjects index for type 10, and it is set
     * to -1000 once a type-4 projectile is done.
     */
    public static int[] cooldowns;
    /**
     * One past the last filled slot; the loop runs until the index reaches it.
     */
    private static int eventHead;
    /**
     * First slot still queued.
     */
    private static int eventTail;
    private static boolean autoMove;
    /**
     * Reset to -1 for every slot; compared with the slot index after the slot runs.
     */
    private static int lastIndex;
    private static boolean aimed;
    public static boolean alarmActive;
    private static Unit pendingUnit;
    private static Unit leftCursor;
    private static Unit attackUnit;
    private static Unit projectileD;
    private static Unit impactEffect;
    private static int aimTicks;
    /**
     * True only while updateWorld is processing the queue.
     */
    private static boolean musicPlaying;
    /**
     * Next free slot in activeUnits for projectile trail units.
     */
    private static int effectCount;
    private static Unit[] activeUnits;
    private static int eventBase;
    private static boolean animating;
    static boolean airAllowed;
    private static int cooldown;
    static int lastTarget;
    static int gameState3;
    private static boolean[] unitAttacked;
    static int activeIndex;
    private static boolean delayed;
    private static Unit hero;
    private static int actionType;
    private static int actionFrame;
    private static long actionStart;
    private static long lastStepMs;
    private static boolean bossMode;
    static boolean debugFlag;
    static boolean enemyTurnActive;
    private static Unit cursorSprite2;
    public static int[] buttonIcons;
    public static int[] teamFlags;
    private static int[] teamCharge;
    private static int[] teamScore;
    private static int[] teamChargeTotal;
    private static int[] chargeLevels;
    public static int activeTeam;
    public static boolean battleReady;
    public static int movesUsed;
    /**
     * Cell the moving unit last entered, used to detect entry into a new cell.
     */
    private static int lastCell;
    public static int startCell;
    private static boolean trackMoves;
    private static boolean autoSave;
    /**
     * Shots left this turn; each type-4 launch spends one.
     */
    private static int actionPoints;
    private static boolean flagB;
    private static boolean skipTurn;
    public static boolean autoTarget;
    private static int[] enemyCounts;
    private static boolean landedOnTarget;
    private static int hoverTile;
    /**
     * X of the point where the projectile left the map, clamped into the map.
     */
    private static int cameraMinX;
    /**
     * Y of that point; a negative value means no such point is recorded yet.
     */
    static int cameraMinY;
    private static Unit focusUnit;
    public static Unit goalUnit;
    private static boolean goalMode;
    private static int pendingCol;
    private static int pendingRow;
    /**
     * Per-cell flag bytes. Bit value 4 is set where a unit settles, and the high nibble indexes
     * terrainCosts.
     */
    static byte[] tileFlags;
    /**
     * Cells per map row, used to split a cell index into column and row.
     */
    static int mapWidth;
    /**
     * Map width in pixels; compared with positions after shifting left by 8.
     */
    static int mapColumns;
    /**
     * Map height in pixels, used the same way as mapColumns.
     */
    static int mapHeight2;
    private static byte[] dialogBytes;
    static boolean busy;
    static boolean gameRunning;
    static int currentScene;
    /**
     * Inclusive redraw bounds; the width passed to drawRegion is clipRight - clipX + 1.
     */
    private static int clipX;
    private static int clipRight;
    private static int clipY;
    private static int clipBottom;
    static Unit[] allUnits;
    static Unit[] allObjects;
    static byte[] byteFlags;
    private static Display display;
    private static Hashtable resources;
    private static InputStream resourceStream;

    /**
     * Runs one tick of the event queue. Each entry keeps its own tick count in atkValues, so an
     * entry may stay at the head for many calls until its case calls shiftQueue. The method
     * returns early when a gated entry cannot start yet or when focusUnit reaches goalUnit.
     */
    private static void updateWorld() {
        int tick = 0;
        // Counts the entries run in this call; flag bit 2 refuses to run an entry once any earlier
        // entry has run.
        int updates = 0;
        boolean processed = false;
        // Raised for the whole call and lowered on every return path below.
        musicPlaying = true;

        // --- Queue processing loop ---
        for (int i = eventTail; i != eventHead; i = i + 1 < 50 ? i + 1 : 0) {
            int flags = defValues[i];
            int delay = itemCounts[i];
            int param = hpValues[i];
            int buttons = eventY[i];
            Unit unit = projectiles[i];
            // The checks at the bottom of the loop read lastIndex to decide whether to keep going
            // after this entry.
            lastIndex = -1;

            // A flag-2 entry runs only as the first entry of a call; if another entry already ran,
            // processing stops here and resumes next call.
            if (updates > 0 && (flags & 2) != 0) {
                break;
            }

            // Flag bit 8 gates an entry's first tick, while its count is still 0. While
            // hasPendingState() holds and canStartWave(false) refuses, the whole call ends and
            // this entry and later ones stay queued.
            if (hasPendingState() && (flags & 8) != 0 && atkValues[i] == 0 && !canStartWave(false)) {
                musicPlaying = false;
                return;
            }

            processed = true;

            // Count the ticks spent on this event
            atkValues[i]++;
            updates++;

            // Types 2 and 3 leave the switch with a plain break, so they fall into the shared
            // stepping code below. Every other type uses break movement and skips it.
            movement:
            {
            switch (delay) {
                case 1:
                    // A unit whose stats[1] is 13 turns in steps of 16 instead of 8. Without flag
                    // bit 4, such a unit drops the turn entirely when cursorUnit finds a nearest
                    // enemy.
                    int maxSteps = unit.stats[1];
                    if ((flags & 4) == 0 && maxSteps == 13 && cursorUnit.findNearestEnemy() != null) {
                        shiftQueue(i);
                        break movement;
                    }
                    // wrapAngle returns a negative value when the angle should not change this
                    // tick. Otherwise it returns the new angle toward param, which becomes
                    // stats[36] and marks the unit for redraw if it differs. The entry ends once
                    // the angle equals param.
                    int stepResult;
                    if ((stepResult = wrapAngle(atkValues[i],
                            param,
                            unit.stats[36],
                            cooldowns[i],
                            maxSteps == 13 ? 16 : 8)) < 0) break movement;
                    if (stepResult != unit.stats[36]) {
                        unit.needsRefresh = true;
                    }
                    unit.stats[36] = stepResult;
                    // A successful action change restarts the tick count that wrapAngle receives
                    // as its first argument.
                    if (unit.trySetAction(stepResult)) {
                        atkValues[i] = 0;
                    }
                    if (param == stepResult) {
                        shiftQueue(i);
                    }
                    break movement;

                case 2:
                    Unit nearest;
                    Unit child;
                    // Moves the unit as type 3 does while its first sub-unit turns toward the
                    // nearest enemy. The turn is skipped when stats[31] is negative, when no enemy
                    // is found, or when gameState3 is 110.
                    if (unit.stats[31] >= 0
                            && (nearest = unit.findNearestEnemy()) != null
                            && gameState3 != 110) {
                        child = unit.getSubUnit(0);
                        // A negative result skips only the turn; the plain break still leads into
                        // the stepping code.
                        if ((stepResult = wrapAngle(999, child.getAngleTo(nearest.posX, nearest.posY),
                                child.stats[36], 1, 16)) < 0) break;
                        if (child.stats[36] != stepResult) {
                            child.needsRefresh = true;
                        }
                        child.stats[36] = stepResult;
                        child.trySetAction(stepResult);
                    }
                    break;

                // Pure movement, with nothing to do before the stepping code.
                case 3:
                    break;

                case 4:
                    // originX/Y is the shooter's position and param/buttons the aim point, both
                    // scaled by 256.
                    int originX = unit.getWorldX();
                    int originY = unit.getWorldY();
                    Unit proj;

                    // Launch the projectile if it is not on its way yet
                    if (!unit.hasOrderFlag(8) && !unit.hasOrderFlag(256) && aimTimer < 0) {
                        aimed = true;
                        aimTicks = pixelDistance(param, buttons, unit.posX, unit.posY);
                        // In auto-target play outside gameRunning, each shot is counted for the
                        // active team: team 0 in battleTurn, the other team in keyHold.
                        if (autoTarget && !gameRunning) {
                            if (activeTeam == 0) {
                                battleTurn++;
                            } else {
                                keyHold++;
                            }
                        }
                        triggerAction(3);
                        unit.clearOrderFlag(1152);
                        // Order flag 8 marks the shot as fired; flags 8 and 0x10000 are both
                        // cleared when the entry finishes.
                        unit.addOrderFlag(8 | 0x10000);
                        unit.stats[42] = heading;
                        effects[i] = null;
                        autoMove = false;
                        // aimTimer takes the direction from angleToward plus 16, so it stays
                        // non-negative during flight. The new projectile is stored in player and
                        // is placed exactly on the shooter's position.
                        aimTimer = unit.angleToward(param, buttons, 16) + 16;
                        setOffset(param - originX, buttons - originY);
                        proj = player = createUnitFromSpec(originX >> 8, originY >> 8, 12400,
                                new int[]{0, 118, aimTimer, 0, 1});
                        proj.palette = (byte) (6 - collisionAt(player.posX, player.posY));
                        proj.needsRefresh = true;
                        proj.posX = originX;
                        proj.posY = originY;
                        alertPending = true;
                        // Each shot spends one action point; the turn-end check after the loop
                        // requires actionPoints to be at most 0.
                        actionPoints--;
                    }

                    // Handle projectile movement
                    if (aimTimer >= 0) {
                        player.lastActionTick = 0;
                        player.dirty = false;
                        activeUnits[effectCount] = createUnitFromSpec(player.posX >> 8, player.posY >> 8, 12400,
                                new int[]{0, 118, 32, 0, 1});
                        activeUnits[effectCount].palette = (byte) (6 - collisionAt(player.posX, player.posY));
                        effectCount++;
                        player.posX += animStep;
                        player.posY += animLimit;
                        player.palette = (byte) (6 - collisionAt(player.posX, player.posY));

                        // Projectile left the map: stop it at the border
                        if (cameraMinY < 0
                                && (player.posX <= 0 || player.posY <= 0
                                || player.posX >= (mapColumns << 8) || player.posY >= (mapHeight2 << 8))) {
                            cameraMinX = player.posX > 0 ? player.posX : 0;
                            cameraMinX = cameraMinX < (mapColumns << 8) ? cameraMinX : mapColumns << 8;
                            cameraMinY = player.posY > 0 ? player.posY : 0;
                            cameraMinY = cameraMinY < (mapHeight2 << 8) ? cameraMinY : mapHeight2 << 8;
                            // Cells whose layer value is 4 or 7 get no impact effect, but the
                            // landing still happens.
                            byte tile = getCellLayer(clampTileIndex(cameraMinX, cameraMinY));
                            if (tile != 4 && tile != 7) {
                                Unit fx = createEffectUnit(2, 15, 0, cameraMinX >> 8, cameraMinY >> 8, -1);
                                fx.palette = 1;
                                insertUnitIntoCells(fx, null, true);
                                queueRecentUnit(fx);
                            }
                            landedOnTarget = false;
                            clampCamera(cameraMinX, cameraMinY);
                            // -1000 in cooldowns marks this entry's projectile as finished; the
                            // exit test below waits for it.
                            cooldowns[i] = -1000;
                            effects[i] = null;
                            target = null;
                            aimTimer = -1;
                        }

                        // The camera follows the projectile unless airAllowed is set in manual
                        // play and the focus area is visible; animating records whether it was not
                        // visible.
                        if (aimed && (!airAllowed || autoTarget || !isFocusVisible(19200))) {
                            centerCameraOn(player);
                            cooldown = 5;
                            animating = !isFocusVisible(19200);
                        }
                    }

                    // Check whether the projectile has reached or passed its target
                    if (!autoMove) {
                        // Arrival means either overshoot, where the projectile is past both its
                        // origin and the aim point on one axis (ignored while alarmActive), or
                        // closeness within 3584 on both axes, which is 14 pixels once the 256
                        // scale is removed.
                        if ((!alarmActive && (originX < player.posX && param < player.posX
                                || originX > player.posX && param > player.posX
                                || originY < player.posY && buttons < player.posY
                                || originY > player.posY && buttons > player.posY))
                                || ((param - player.posX >= 0 ? param - player.posX : -(param - player.posX)) < 3584
                                && (buttons - player.posY >= 0 ? buttons - player.posY : -(buttons - player.posY)) < 3584)) {
                            autoMove = true;
                            // Without a target, the shot lands at the aim point and leaves a
                            // marker effect, which the exit test waits on.
                            if (target == null) {
                                Unit fx = spawnMarker(62, 7, param, buttons, 23);
                                effects[i] = fx;
                                if (aimTimer >= 0 && cameraMinY < 0) {
                                    byte tile = getCellLayer(clampTileIndex(param, buttons));
                                    if (tile != 4 && tile != 7) {
                                        Unit fx2 = createEffectUnit(2, 15, 0, param >> 8, buttons >> 8, -1);
                                        fx2.palette = 1;
                                        insertUnitIntoCells(fx2, null, true);
                                        queueRecentUnit(fx2);
                                    }
                                    landedOnTarget = true;
                                    clampCamera(param, buttons);
                                }
                                cooldowns[i] = -1000;
                                aimTimer = -1;
                            } else {
                                // With a target, damage uses the target's distance to the aim
                                // point, the hit angle from computeHit and the sub-part from
                                // scanForTarget. In auto-target play, cooldowns and aimTimer are
                                // not reset here.
                                Unit tgt = target;
                                int finalX = param;
                                int finalY = buttons;
                                int distance = pixelDistance(finalX, finalY, tgt.posX, tgt.posY);
                                int angle = tgt.computeHit(unit.attackArea(tgt),
                                        unit.posX, unit.posY, finalX, finalY, i);
                                int subIdx = tgt.scanForTarget(finalX, finalY, unit.posX, unit.posY);
                                if (tgt.kind == 14 && tgt.isAttackCapable()) {
                                    tgt.stats[34] = -1;
                                }
                                tgt.applyDamage(distance, angle, -1, 0, subIdx);
                                if (!autoTarget) {
                                    cooldowns[i] = -1000;
                                    aimTimer = -1;
                                }
                                hoverTile = -1;
                                effects[i] = null;
                                if (target != null && target.isConstructing()) {
                                    target.findAttackable(unit.getAngleTo(param, buttons));
                                }
                                // A surviving target gets a marker at the aim point, or at its own
                                // position for kind 16; alarmActive selects the other marker kind.
                                if (tgt.getHealth() > 0) {
                                    if (tgt.kind == 16) {
                                        finalX = tgt.posX;
                                        finalY = tgt.posY;
                                    }
                                    int kindId, subType;
                                    if (alarmActive) {
                                        kindId = 118;
                                        subType = 33;
                                    } else {
                                        kindId = 62;
                                        subType = 1;
                                    }
                                    cursorSprite2 = spawnMarker(kindId, subType, finalX, finalY, 23);
                                }
                            }
                            airAllowed = true;
                            if (alarmActive) {
                                aimed = false;
                            }
                        }
                    }

                    // Finish only once the projectile and its effects are done
                    if (effects[i] != null && !effects[i].isAnimationDone()
                            || cooldowns[i] != -1000
                            || (effects[i] != null || target != null)
                            && (effects[i] == null || !effects[i].isAnimationDone())
                            && (target == null || target.hasOrderFlag(64) || target.hasOrderFlag(32))
                            || aimTimer > 0) {
                        break movement;
                    }
                    shiftQueue(i);
                    // 65928 is 0x10000 + 256 + 128 + 8, so this clears the launch flags 8 and
                    // 0x10000 together with 128 and 256.
                    unit.clearOrderFlag(65928);
                    if (autoTarget) {
                        setMode(2);
                    }
                    // tickFrame is called for its effect, and its inverted result is stored in
                    // battleReady. The same pattern is used at each turn boundary below.
                    battleReady = !tickFrame();
                    resetDirtyRect();
                    unit.moveUnit();
                    // The clip bounds are inclusive, so width and height add 1: clipX 10 to
                    // clipRight 19 gives a width of 10.
                    drawRegion(clipX, clipY, clipRight - clipX + 1, clipBottom - clipY + 1);
                    break movement;

                case 5:
                    // Runs once, on the first tick: it clears lastTarget and scrolls toward the
                    // burst centre.
                    if (atkValues[i] == 1) {
                        lastTarget = -1;
                        setScrollTarget(param, buttons, false, gameState3 == 110);
                    }
                    // Spawning starts once the centre is within 48 of the viewport. After that,
                    // actionStart is positive, so the viewport test no longer matters. Spawns are
                    // spaced currentRoute[1] ticks apart, counted in tickCount.
                    if ((actionStart > 0L || isInViewport(param, buttons, 48))
                            && tickCount - actionStart >= currentRoute[1]) {
                        int[] params = new int[5];
                        params[1] = currentRoute[2];
                        params[2] = 0;
                        params[3] = 0;
                        // Each spawn lands in a random cluster around the centre, pushed by a
                        // quarter of currentRoute[3] into one of four quadrants chosen by the low
                        // two bits of actionFrame. For currentRoute[3] = 40, spread is 20 and
                        // quarter is 10, and actionFrame 3 makes both offsets -10.
                        int spread = currentRoute[3] >> 1;
                        int quarter = spread >> 1;
                        int clusterX = (param >> 8) + randomInt(14, spread) - quarter;
                        int clusterY = (buttons >> 8) + randomInt(15, spread) - quarter;
                        int particleX = clusterX + ((actionFrame & 1) == 0 ? quarter : -quarter);
                        int particleY = clusterY + ((actionFrame & 2) == 0 ? quarter : -quarter);
                        // A kind-16 unit whose type is currentRoute[2]; its slots come from row
                        // currentRoute[2] of blockedTiles2.
                        Unit part = new Unit(16, params, 48, particleX, particleY, 12000);
                        part.initSlots(blockedTiles2[currentRoute[2]][4]);
                        part.palette = 7;
                        if (currentRoute[2] == 37) {
                            part.stats[6] = 6;
                        }
                        Object spawned = null;
                        addActiveUnit(part, (byte) 6);
                        // actionFrame counts the spawns left. At 0 the entry ends and a type-12
                        // entry is queued to wait for the hand-off.
                        actionFrame--;
                        actionStart = tickCount;
                        if (actionFrame <= 0) {
                            shiftQueue(i);
                            enqueue(12, null, 0, 0, 1, 0);
                        }
                    }
                    break movement;

                case 6:
                    // headingFixed keeps param whole, while heading drops its low 8 bits: param
                    // 1280 gives heading 5. The entry finishes in a single tick.
                    headingFixed = param;
                    heading = param >> 8;
                    selectUnit(unit);
                    shiftQueue(i);
                    cursorUnit.triggerAction2();
                    break movement;

                case 7:
                    // attackUnit descends by 12 * frameDelta per tick, carrying pendingUnit.
                    // pendingUnit is pinned to the anchor module of attackUnit's current sprite
                    // frame and mirrored horizontally when bit value 1 of frameFlags is set.
                    pendingUnit.dirty = false;
                    attackUnit.posY += 12 * frameDelta;
                    pendingUnit.flags |= 0x200000;
                    if (attackUnit.posY < buttons) {
                        Screen cFrame = sprites[attackUnit.frame];
                        byte anchor = cFrame.frameModules[attackUnit.frameStep];
                        int dx = cFrame.getModuleX(anchor, 0) << 8;
                        pendingUnit.posX = attackUnit.posX + ((cFrame.frameFlags[attackUnit.frameStep] & 1) != 0 ? -dx : dx);
                        pendingUnit.posY = attackUnit.posY + (cFrame.getModuleY(anchor, 0) << 8);
                    } else {
                        // On reaching the target Y, every dirty flag is set, both helpers are
                        // removed, and pendingUnit settles on the target point with tile flag 4
                        // set on its cell.
                        dirtyFlags = -1;
                        pendingUnit.posX = param;
                        pendingUnit.posY = buttons;
                        int tileIdx = clampTileIndex(pendingUnit.posX, pendingUnit.posY);
                        // charge (stats[8]) and side (stats[3]) are read before the unit's stats
                        // change; the charge is added to all three per-team totals of that side.
                        int charge = pendingUnit.stats[8];
                        int side = pendingUnit.stats[3];
                        removeEffectOf(attackUnit);
                        removeEffectOf(leftCursor);
                        shiftQueue(i);
                        // Only a drop for the active team queues the type-12 hand-off.
                        if (side == activeTeam) {
                            enqueue(12, null, 0, 0, 1, 0);
                        }
                        tileFlags[tileIdx] |= 4;
                        pendingUnit.palette = (byte) (6 - collisionAt(pendingUnit.posX, pendingUnit.posY));
                        for (int s = 0; s < 2; s++) {
                            Unit sub = pendingUnit.getSubUnit(s);
                            if (sub != null) {
                                sub.dirty = false;
                                sub.palette = pendingUnit.palette;
                            }
                        }
                        pendingUnit.stats[4] = 0;
                        pendingUnit.needsRefresh = true;
                        teamScore[side] += charge;
                        teamCharge[side] += charge;
                        teamChargeTotal[side] += charge;
                        disturbNearby(pendingUnit, tileIdx);
                        pendingUnit.attachments[0].palette = pendingUnit.palette;
                        setMode(2);
                    }
                    break movement;

                case 8:
                    // Type 8 is a sequence driven by mode. When mode is not 5, 6 or 7, it records
                    // cooldowns[i] as actionType, counts it, points the camera at the target and
                    // calls setMode(6). In mode 6 it builds the trainee units and calls
                    // setMode(7), and in mode 7 it starts the action at the hero's position and
                    // ends the entry.
                    if (mode == 6) {
                        flagB = true;
                        setMode(7);
                        for (int s = 0; s < 4; s++) {
                            // currentRoute holds up to four trainee pairs from index 4. Element 4
                            // + 2s is the sprite id, where a negative id leaves the slot empty,
                            // and element 5 + 2s is the action, offset by the active team's button
                            // icon.
                            if (currentRoute[4 + (s << 1)] >= 0) {
                                trainees[s] = new Unit(0, null, currentRoute[4 + (s << 1)], 0, 0, 3000);
                                trainees[s].setAction(currentRoute[5 + (s << 1)] + buttonIcons[activeTeam]);
                            }
                        }
                        triggerAction(currentRoute[12]);
                        setGameState2(12);
                    } else if (mode == 7) {
                        startAction(activeTeam, actionType, hero.posX, hero.posY);
                        shiftQueue(i);
                    }
                    if (mode != 6 && mode != 5 && mode != 7) {
                        chargeLevels[activeTeam] = 0;
                        dirtyFlags |= 0x10;
                        actionType = cooldowns[i];
                        if (gameState2 == 0 && autoTarget && !debugFlag) {
                            // byteFlags keeps three counters per action type from index 21, picked
                            // by activeIndex; actionType 2 with activeIndex 1 increments
                            // byteFlags[28].
                            byteFlags[21 + activeIndex + actionType * 3]++;
                        }
                        if (!gameRunning) {
                            enemyCounts[activeTeam]++;
                        }
                        setCameraPosition(param, buttons);
                        triggerAction(4);
                        if (!gameRunning && (!isModeTwo() || !checkDifficulty())) {
                            addActiveUnit2(598 + actionType, 1, activeIndex << 1, true, false, false);
                        }
                        setMode(6);
                        enemyTurnActive = true;
                        dialogBytes = null;
                    }
                    break movement;

                case 9:
                    // projectileD falls 12 * frameDelta per tick. At the target Y it is replaced
                    // by a landed unit and an impact unit at the same spot, and a type-12 entry is
                    // queued.
                    projectileD.posY += 12 * frameDelta;
                    if (projectileD.posY >= buttons) {
                        removeEffectOf(projectileD);
                        projectileD = createUnitFromSpec(projectileD.posX >> 8, projectileD.posY >> 8,
                                3000, new int[]{3, 125, 1, 0, 1});
                        impactEffect = createUnitFromSpec(projectileD.posX >> 8, projectileD.posY >> 8,
                                3000, new int[]{2, 120, 1, 0, 1});
                        shiftQueue(i);
                        enqueue(12, null, 0, 0, 1, 0);
                    }
                    break movement;

                case 10:
                    // cooldowns[i] indexes allObjects for the transport. The two units point at
                    // each other through carrier, and the passenger is placed at the transport's
                    // anchor for the passenger's side, finishing in one tick.
                    Unit transport = allObjects[cooldowns[i]];
                    unit.carrier = transport;
                    transport.carrier = unit;
                    unit.loaded = true;
                    unit.needsRefresh = true;
                    markBoth(clampTileIndex(unit.posX, unit.posY));
                    unit.posX = transport.posX + (sprites[transport.frame].getAnchorX(transport.stats[3]) << 8);
                    unit.posY = transport.posY + (sprites[transport.frame].getAnchorY(transport.stats[3]) << 8);
                    unit.dirty = false;
                    movesUsed++;
                    if (!autoTarget) {
                        // The camera focus moves to focusUnit's cell only in manual play.
                        focusOnCell(getUnitCell(focusUnit));
                    }
                    shiftQueue(i);
                    break movement;

                case 11:
                    // Here param and buttons are a cell column and row. Because + binds tighter
                    // than <<, column 3 gives (96 + 16) << 8 = 28672, the centre of a
                    // 32-pixel-wide cell, and row 2 gives (32 + 8) << 8 = 10240 in 16-pixel rows.
                    unit.posX = (param << 5) + 16 << 8;
                    unit.posY = (buttons << 4) + 8 << 8;
                    unit.dirty = false;
                    tileFlags[clampTileIndex(unit.posX, unit.posY)] |= 4;
                    unit.loaded = false;
                    unit.needsRefresh = true;
                    // unit.carrier must be non-null here, because both carrier links are cleared
                    // through it.
                    unit.carrier.carrier = null;
                    unit.carrier = null;
                    unit.applyDamage(0, cooldowns[i], -1, 1, 0);
                    if (unit == cursorUnit) {
                        movesUsed++;
                    }
                    shiftQueue(i);
                    // An enemy unit unloaded with stats[8] at or below 0 triggers a turn-boundary
                    // check.
                    if (unit.stats[8] <= 0 && unit.stats[3] != activeTeam) {
                        battleReady = !tickFrame();
                    }
                    break movement;

                case 12:
                    // Waits, possibly over many ticks, until shouldAdvance() allows the hand-off,
                    // then ends the enemy turn, drops the scenes and returns to mode 2.
                    if (shouldAdvance()) {
                        shiftQueue(i);
                        enemyTurnActive = false;
                        discardScenes();
                        currentScene = -1;
                        setMode(2);
                        // delayed suppresses the alert and the turn check for one hand-off and is
                        // cleared either way.
                        if (!delayed) {
                            alertPending = true;
                            battleReady = !tickFrame();
                        }
                        if (debugFlag && !busy) {
                            loadMusic(881);
                            autoSave = true;
                        }
                        delayed = false;
                    }
                    break movement;

                default:
                    break movement;
            }

            // Step the unit along its route towards (param, buttons)
            if (unit.hasOrderFlag(16)) {
                unit.addOrderFlag(128);
            }
            // Offsets from the target in pixels, with the subtraction done before the shift.
            // Arrival detection watches the sign of each offset.
            int stepX = unit.posX - param >> 8;
            int stepY = unit.posY - buttons >> 8;
            // For movement entries, cooldowns[i] is the speed in pixels per tick.
            int speed = cooldowns[i];
            if (!unit.hasOrderFlag(16)) {
                lastCell = clampTileIndex(unit.posX, unit.posY);
                markBoth(clampTileIndex(unit.posX, unit.posY));
                unit.addOrderFlag(16);
            }
            int dist;
            // If isqrt throws, a distance of 0 means no step is taken this tick.
            try {
                dist = isqrt(stepX * stepX + stepY * stepY);
            } catch (Throwable ex) {
                dist = 0;
            }
            // Slow down when closing in on the target
            if (unit == target) {
                if (dist < 5) {
                    speed = speed < 1 ? speed : 1;
                } else if (dist < 7) {
                    speed = speed < 2 ? speed : 2;
                } else if (dist < 10) {
                    speed = speed < 3 ? speed : 3;
                } else if (dist < 15) {
                    speed = speed < 5 ? speed : 5;
                } else if (dist < 20) {
                    speed = speed < 7 ? speed : 7;
                }
            }
            if (dist != 0) {
                unit.dirty = false;
                // Steps speed pixels along the straight line. With offsets 30 and 40, dist 50 and
                // speed 5, posX drops by 30*256*5/50 = 768 (3 pixels) and posY by 1024 (4 pixels).
                unit.posX -= (stepX << 8) * speed / dist;
                unit.posY -= (stepY << 8) * speed / dist;
            }
            int newStepX = unit.posX - param >> 8;
            int newStepY = unit.posY - buttons >> 8;
            // The unit has entered a new cell
            if (autoTarget && (!sameDirection(stepX, newStepX) || !sameDirection(stepY, newStepY)
                    || newStepX == 0 && newStepY == 0) || !autoTarget
                    && ((unit.posX >> 8) % 32 - 16 >= 0 ? (unit.posX >> 8) % 32 - 16 : -((unit.posX >> 8) % 32 - 16)) < 6
                    && ((unit.posY >> 8) % 16 - 8 >= 0 ? (unit.posY >> 8) % 16 - 8 : -((unit.posY >> 8) % 16 - 8)) < 6
                    && lastCell != clampTileIndex(unit.posX, unit.posY)) {
                if (trackMoves && cursorUnit == unit) {
                    // The move cost comes from the high nibble of the destination cell's tile
                    // flags, looked up in terrainCosts.
                    movesUsed += terrainCosts[(tileFlags[clampTileIndex(param, buttons)] & 0xff) >> 4];
                    if (autoTarget) {
                        // In auto-target play, a step taken within 3000 ms of the previous one
                        // continues a chain, and a longer gap resets it.
                        if (lastStepMs != 0L && clockMillis - lastStepMs <= 3000L) {
                            if (cursorUnit.isConstructing()) {
                                triggerAction(2);
                            }
                        } else {
                            cursorUnit.resetMoveChain();
                        }
                        lastStepMs = clockMillis;
                    }
                }
                // The crossing test uses a line from the previous cell's centre (lastCell for
                // cursorUnit, startCell otherwise) to the current cell's centre, each cell index
                // split by mapWidth into column and row.
                int fromCell = unit == cursorUnit ? lastCell : startCell;
                int toCell = clampTileIndex(unit.posX, unit.posY);
                int fromX = (fromCell % mapWidth << 5) + 16;
                int fromY = (fromCell / mapWidth << 4) + 8;
                int toX = (toCell % mapWidth << 5) + 16;
                int toY = (toCell / mapWidth << 4) + 8;
                // Segments are stored as pairs of points
                for (int s = 0; s < segmentCount; s++) {
                    int crossed = segmentsIntersect(fromX, fromY, toX, toY, segments[s][0], segments[s][1],
                            segments[s + 1][0], segments[s + 1][1]);
                    s++;
                    if (crossed != 0 && segments[s][2] == 3) {
                        unit.onLineCrossed();
                    }
                }
                lastCell = clampTileIndex(unit.posX, unit.posY);
                // A constructing unit whose stats[1] is not 9 may leave a trail effect facing
                // stats[36], when randomInt(16, 100) is at most 40.
                if (randomInt(16, 100) <= 40 && unit.isConstructing() && unit.stats[1] != 9) {
                    Unit trail = createEffectUnit(2, 119, 0 + unit.stats[36], unit.posX >> 8, unit.posY >> 8, -1);
                    trail.palette = 1;
                    insertUnitIntoCells(trail, null, true);
                    queueRecentUnit(trail);
                }
                if (!autoTarget && !debugFlag) {
                    focusOnCell(getUnitTargetCell(focusUnit));
                }
                disturbNearby(unit, lastCell);
                // allUnits is scanned over 180 slots, and each kind-10 unit is told that a unit
                // moved.
                for (int n = 0; n < 180; n++) {
                    Unit other = allUnits[n];
                    if (other != null && other.kind == 10) {
                        other.onUnitMoved();
                    }
                }
                // In manual play, once focusUnit can reach goalUnit and is near it, the whole
                // queue is discarded by resetting head and tail to 0, and the call ends.
                if (!goalMode && !debugFlag && !autoTarget && teamFlags[unit.stats[3]] != 0
                        && focusUnit.stats[4] != 3 && canReach(focusUnit, goalUnit) && focusUnit.isNear(goalUnit)) {
                    eventHead = 0;
                    eventTail = 0;
                    unit.clearOrderFlag(16);
                    tileFlags[clampTileIndex(unit.posX, unit.posY)] |= 4;
                    musicPlaying = false;
                    return;
                }
            }
            updateUnitCell(unit);
            // When cursorUnit comes within 51200 (200 pixels) horizontally and 65280 (255 pixels)
            // vertically of goalUnit, the view scrolls once to their midpoint; setting airAllowed
            // stops this from repeating.
            if (!debugFlag && !autoTarget && goalUnit != null
                    && (cursorUnit.posX - goalUnit.posX >= 0 ? cursorUnit.posX - goalUnit.posX : -(cursorUnit.posX - goalUnit.posX)) < 51200
                    && (cursorUnit.posY - goalUnit.posY >= 0 ? cursorUnit.posY - goalUnit.posY : -(cursorUnit.posY - goalUnit.posY)) < 65280
                    && !airAllowed) {
                int midX = cursorUnit.posX + (goalUnit.posX - cursorUnit.posX >> 1);
                int midY = cursorUnit.posY + (goalUnit.posY - cursorUnit.posY >> 1);
                setScrollTarget(midX, midY, true, false);
                airAllowed = true;
            }
            // Arrived, or overshot the destination
            if (!sameDirection(stepX, newStepX) && stepX != 0 && newStepX != 0
                    || !sameDirection(stepY, newStepY) && stepY != 0 && newStepY != 0
                    || newStepX == 0 && newStepY == 0) {
                unit.posX = param;
                unit.posY = buttons;
                shiftQueue(i);
                // In debug mode, a unit that ended above the map is moved below it and queued to
                // walk back up to mapHeight2 - 8.
                if (debugFlag && unit.posY < 0) {
                    unit.posY = mapHeight2 + 48 << 8;
                    enqueue(3, unit, unit.posX, mapHeight2 - 8 << 8, 0, unit.stats[12]);
                }
                // The pending target is handed to focusUnit only when this was the last queued
                // entry and eventBase is 1.
                if (!autoTarget && pendingCol >= 0 && eventTail == eventHead && eventBase == 1) {
                    focusUnit.setPendingTarget(pendingCol, pendingRow);
                }
                unit.clearOrderFlag(16);
                // Only attack-capable units set tile flag 4 on the cell where they stop.
                if (unit.isAttackCapable()) {
                    tileFlags[clampTileIndex(unit.posX, unit.posY)] |= 4;
                }
                if (!autoTarget && eventTail == eventHead && goalMode) {
                    battleReady = !tickFrame();
                }
            }
            }

            // Check if we should stop processing more events
            if (lastIndex == i) {
                updates = 0;
            }
            // Flag bit 1 makes this entry the last one run in the call, unless lastIndex was set.
            if (lastIndex < 0 && (flags & 1) != 0) {
                break;
            }
        }

        musicPlaying = false;

        // Queue drained: check whether the turn is over
        if (processed && eventTail == eventHead) {
            // In auto-target play outside boss mode, the turn ends when movesUsed has used up
            // cursorUnit's move budget in stats[7] and no action points remain.
            if (cursorUnit != null && cursorUnit.stats[7] - movesUsed <= 0 && autoTarget && !bossMode
                    && actionPoints <= 0) {
                battleReady = !tickFrame();
                return;
            }
            // In debug manual play, runTurn drives the next turn unless skipTurn is set.
            if (debugFlag && !autoTarget && !skipTurn) {
                battleReady = !runTurn();
            }
        }
    }

}
