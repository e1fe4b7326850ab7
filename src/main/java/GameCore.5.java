/*
 * A touch-screen game's shared static state and helper routines. Per-match tables are allocated by
 * initTables and dropped by releaseTables. Between those two calls, units are selected through
 * slot indices, headings are turned with an accelerating fixed-point step, and actions are written
 * into a 50-slot circular queue held in parallel arrays. In that queue actionsDone is the write
 * position and actionsAllowed the oldest live entry; removeEntry consumes entries from that end.
 * Randomness comes from one seeded generator whose seed is currentFrame. The queue, enqueue and
 * selection methods need initTables to have run first.
 */
import javax.microedition.lcdui.Canvas;

/**
 * All members are static, so every method reads and writes the same global state.
 */
public final class GameCore extends Canvas implements Runnable {

    public static final byte[] packedData;
    public static Resource biosTable;
    public static BluetoothLink soundPlayer;
    public static int currentFrame;
    public static boolean showDebug;
    public static String placeholderMarker;
    public static String statusText;
    public static String appPropertyKey;
    public static int gameState;
    public static int score;
    public static int scrollX;
    public static boolean gameOver;
    public static String message;
    public static short[] heatMap;
    public static int animFrame2;
    public static int selectedItem;
    public static int lives3;
    public static int heading;
    public static int angleFixed;
    public static int frame;
    public static int mode;
    public static int aimOffset;
    public static int aimDx;
    public static int waitTimer;
    public static Sprite cursor;
    public static long lastTickTime2;
    public static int phase;
    public static boolean btConnected;
    public static int commandBase;
    public static int cursorOffsetX;
    public static int cursorOffsetY;
    public static int lastMiss;
    public static int comboCount;
    public static int bestCombo;
    public static Sprite[] enemies;
    public static int[][] buildQueue;
    public static int buildQueueSize;
    public static boolean fireHeld2;
    public static byte[] saveData;
    public static int activeIndex2;
    public static int bonusCoins;
    public static int[] rectScratch;
    public static final byte[] buttonNormal;
    public static final byte[] buttonPressed;
    public static int[] activeRow;
    public static int[][] collisionMap;
    public static short[] pathStack;
    public static short[] nodeCost;
    public static short[] auxShorts;
    public static byte[] activeButtonSkin;
    public static Sprite[] entities;
    public static int unitCount;
    public static int attackCooldown;
    public static int currentIndex;
    public static Sprite cursorUnit;
    public static Sprite targetUnit;
    public static Sprite[] effectSprites;
    public static int itemCount;
    public static long lastSelectTick;
    public static int[] damageLog;
    public static Sprite[] effectSources;
    public static Sprite[] effectTargets;
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectTimers;
    public static int[] effectFlags2;
    public static int[] effectParams;
    public static int actionsDone;
    public static int actionsAllowed;
    public static boolean moveDone;
    public static int bossHealth;
    public static boolean pathBlocked;
    public static boolean aimAssisted;
    public static boolean hasMoved;
    public static int aimWindow;
    public static int hitFlash;
    public static boolean uiLocked;
    public static boolean menuOpen;
    public static int effectScan;
    public static Sprite bestTarget;
    public static int currentChar;
    public static Sprite baseUnit;
    public static int backdrop;
    public static int levelBonus;
    public static boolean multiplayer;
    public static int[] slotOrder;
    public static int currentPlayer;
    public static boolean canAdvance;
    public static int aiTimer;
    public static boolean actionPending;
    public static boolean ballFree;
    public static boolean canAct;
    public static Sprite activeUnit;
    public static boolean passPending;
    public static boolean deployed;
    public static int cycleIndex;
    public static boolean flagAI;
    public static Sprite[] allSprites3;
    public static int entityCount2;
    public static Sprite[] activeEntities;
    public static byte[] saveData2;


    /**
     * A record byte holds a band in bits 2 and up and a set flag in bit 0. The byte for a unit and
     * character sits at 36 + unit*3 + currentChar; for unit 2 and character 1 that is 43. The byte
     * is only rewritten when the new band is strictly higher, and each rewrite bumps activeIndex2.
     */
    private static void bumpScore(int unit, int value) {
        int band;
        if ((band = getBand(unit, value)) > (saveData2[36 + unit * 3 + currentChar] >> 2)) {
            activeIndex2++;
            saveData2[36 + unit * 3 + currentChar] = (byte) (band << 2 | 1);
        }
    }


    /**
     * bonusCoins is counted only when both low bits were clear. Both bits are then set, so a
     * repeat call for the same index adds nothing.
     */
    private static void markVisited(int index) {
        if ((saveData[index] & 3) == 0) {
            bonusCoins++;
        }
        saveData[index] |= 3;
    }


    /**
     * The fractional 8 bits are dropped and y is doubled, which undoes the half-height vertical
     * scale used elsewhere. computeTargetHeading multiplies the result by 360 and shifts right by
     * 8, so the result is taken as 256ths of a turn.
     */
    public static final int scaledLookup(int x, int y) {
        return atan2(x >> 8, y >> 8 << 1);
    }


    /**
     * The squared length is taken in whole units after dropping 8 fractional bits. Any throwable
     * from logScale yields 0.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = (x1 - x2) >> 8;
        int dy = (y1 - y2) >> 8;
        try {
            return logScale(dx * dx + dy * dy);
        } catch (Throwable ex) {
            return 0;
        }
    }


    // Linear congruential generator
    private static int nextRandom(int max) {
        // currentFrame is the seed and advances on every draw, so the call order decides the
        // sequence. From a seed of 0 the new seed is 1013904223; its top 16 bits are 15470, which
        // gives 70 for max 100.
        currentFrame = 1664525 * currentFrame + 1013904223;
        // The unsigned shift keeps the value non-negative before the modulo, so the result lies in
        // 0..max-1. max must be positive.
        return (currentFrame >>> 16) % max;
    }


    public static final int randomRange(int min, int max) {
        int value;
        // Only the host, or any player in phase 1, draws from the shared seed. Every other case
        // goes to randomRange2 with 0 as its lower bound. In both branches min is not passed on.
        if (!isHost() && phase != 1) {
            return randomRange2(0, max);
        }
        value = nextRandom(max);
        return value;
    }


    private static boolean rectOverlaps(int ax1, int ay1, int ax2, int ay2,
                                        int bx1, int by1, int bx2, int by2) {
        // The intersection rectangle is left in rectScratch for callers to read, and it is
        // overwritten on every call.
        rectScratch[0] = ax1 > bx1 ? ax1 : bx1;
        rectScratch[1] = ay1 > by1 ? ay1 : by1;
        rectScratch[2] = ax2 < bx2 ? ax2 : bx2;
        rectScratch[3] = ay2 < by2 ? ay2 : by2;
        // Strict comparisons mean rectangles that only touch do not count. For example,
        // (0,0,10,10) and (10,0,20,10) give left 10 and right 10, so the result is false.
        if (rectScratch[0] < rectScratch[2] && rectScratch[1] < rectScratch[3]) {
            return true;
        }
        return false;
    }


    /**
     * bounds is read as {x1, y1, x2, y2}.
     */
    private static boolean rectOverlapsArray(int x1, int y1, int x2, int y2, int[] bounds) {
        return rectOverlaps(x1, y1, x2, y2, bounds[0], bounds[1], bounds[2], bounds[3]);
    }


    private static void initTables() {
        // actionsDone and actionsAllowed both start at 0, which marks the 50-slot queue as empty.
        // lastSelectTick of -1 means nothing has been selected yet.
        unitCount = 0;
        itemCount = 0;
        entities = new Sprite[30];
        effectSprites = new Sprite[60];
        cursorUnit = null;
        currentIndex = -1;
        targetUnit = null;
        damageLog = new int[50];
        effectSources = new Sprite[50];
        effectTargets = new Sprite[50];
        effectX = new int[50];
        effectY = new int[50];
        effectTimers = new int[50];
        effectFlags2 = new int[50];
        effectParams = new int[50];
        actionsDone = 0;
        actionsAllowed = 0;
        attackCooldown = 0;
        lastSelectTick = -1L;
        pathBlocked = false;
        aimAssisted = false;
    }


    /**
     * The counters and indices are left as they are, and initTables resets them. Any queue or
     * selection call made after this throws a NullPointerException.
     */
    private static void releaseTables() {
        entities = null;
        effectSprites = null;
        cursorUnit = null;
        damageLog = null;
        effectSources = null;
        effectTargets = null;
        effectX = null;
        effectY = null;
        effectTimers = null;
        effectFlags2 = null;
        effectParams = null;
    }


    public static final void clearAllTargets() {
        for (int idx = 0; idx < entityCount2; idx++) {
            // attrs[39] is reset to -1 only on type-14 entities, while counter is zeroed on every
            // entity.
            if (activeEntities[idx].type == 14) {
                activeEntities[idx].attrs[39] = -1;
            }
            activeEntities[idx].counter = 0;
        }
    }


    // Steps value (mod size) one unit toward target along the shorter way round
    private static int wrapIndex(int step, int target, int value, int limit, int size) {
        // Returns target once value modulo size reaches it. Until step reaches limit it returns
        // -1, meaning no move this time.
        int rem = value % size;
        if (target == rem) {
            return target;
        }
        if (step < limit) {
            return -1;
        }

        int dir = (target - rem) > 0 ? 1 : -1;
        // When the direct gap is more than half of size, the direction is reversed so the move
        // wraps. With size 8, value 7 and target 1, the gap is -6, so the next value is 8 % 8 = 0.
        // With value 2 and target 5, the gap is 3 and the next value is 3. A gap of exactly size/2
        // steps the direct way.
        int next = rem + dir * (((target - rem) >= 0 ? (target - rem) : -(target - rem)) > (size / 2) ? -1 : 1);
        if (next < 0) {
            next += size;
        }
        return next % size;
    }


    private static boolean isActiveTarget(Sprite unit) {
        // A valid target is a type-14 sprite that is active and whose owner in attrs[3] is
        // currentPlayer.
        if (unit.type != 14) {
            return false;
        }
        if (!unit.isActive() || unit.attrs[3] != currentPlayer) {
            return false;
        }
        return true;
    }


    private static void setAimVector(int x, int y) {
        int len;
        try {
            // A zero vector, or any throwable from logScale, returns early and leaves the previous
            // aimDx and waitTimer in place.
            len = logScale((x >> 8) * (x >> 8) + (y >> 8) * (y >> 8));
        } catch (Throwable ex) {
            return;
        }
        if (len <= 0) {
            return;
        }
        // Both components are scaled so the vector has length 18 on the same scale as len.
        // waitTimer holds the y component.
        aimDx = x * 18 / len;
        waitTimer = y * 18 / len;
    }


    private static void applyAreaEffect(Sprite source, int tile) {
        // buildQueue[i][2] holds a sprite id, which is mapped to an index into allSprites3. An
        // entry is affected only if the sprite is active and the source lies within that sprite's
        // own range.
        for (int i = 0; i < buildQueueSize; i++) {
            Sprite other;
            if ((other = allSprites3[indexOfSpriteId(buildQueue[i][2])]).isActive()
                    && distance(other.x, other.y, source.x, source.y) < other.getRange()) {
                other.clearFlags(3);
                other.addFlags(4);
                if (source.isActive()) {
                    other.addFlags(1024);
                    other.state = 7;
                    other.x = source.x;
                    other.y = source.y;
                    // When the source is active, the sprite is pulled to the source position and
                    // given state 7. Its timer is offset by its link position, and attrs[6] stores
                    // the source owner as a negative number: owner 0 becomes -1 and owner 1
                    // becomes -2. attrs[11] is cleared whether or not the source is active.
                    other.timers[5] = 3 + source.getLinkOffset(i);
                    other.attrs[6] = -source.attrs[3] - 1;
                }
                other.attrs[11] = 0;
            }
        }

        for (int i = 0; i < entityCount2; i++) {
            Sprite other;
            int tileOfOther;
            // The second pass hits every other entity standing on the same tile, skipping those
            // already flagged 4 or 4096. It also skips non-mobile ones, except type 16 with bit 2
            // of attrs[15].
            if ((other = activeEntities[i]) != source
                    && (tileOfOther = tileIndexAt(other.x, other.y)) == tile
                    && !other.hasFlag(4) && !other.hasFlag(4096)) {
                if (other.isMobile()
                        || (other.type == 16 && (other.attrs[15] & 2) != 0)) {
                    if (!source.isMobile()) {
                        source.addFlags(1024);
                    }
                    other.addFlags(1024);
                    other.clearFlags(3);
                    other.applyEffect(0, 10000, -1, 2, 0);
                }
            }
        }
    }


    private static void setSelected(Sprite unit) {
        // Reselecting the same unit returns early, so neither redraw flags nor aiTimer change.
        if (cursorUnit == unit) {
            return;
        }
        if (cursorUnit != null) {
            cursorUnit.needsRedraw = true;
        }
        if (unit != null) {
            unit.needsRedraw = true;
        }
        cursorUnit = unit;
        // aiTimer is set to 2 for mobile units and 1 otherwise. setMode refuses mode 1 when
        // aiTimer is 0 or less, and uses the value 1 to choose a heading source.
        aiTimer = cursorUnit.isMobile() ? 2 : 1;
    }


    private static void selectSlot(int slot) {
        attackCooldown = 0;
        currentIndex = slot;
        setSelected(entities[slot]);
        activeButtonSkin = cursorUnit.isMobile() ? buttonPressed : buttonNormal;
        // The slot is remembered per player so reselectSlot can restore it on that player's next
        // turn.
        slotOrder[currentPlayer] = currentIndex;
        if (canAct) {
            centerOnSprite(cursorUnit);
        } else {
            deployed = false;
        }
    }


    private static void reselectSlot() {
        // A negative saved slot is normalised to -1. That makes the scan below start at index 0.
        currentIndex = slotOrder[currentPlayer];
        if (currentIndex < 0) {
            currentIndex = -1;
        } else {
            selectSlot(currentIndex);
        }
        // The scan starts at the slot after currentIndex and wraps. Because i reaches unitCount,
        // the current slot is checked last. With 5 units and currentIndex 3 the order is 4, 0, 1,
        // 2, 3. With no units the loop does not run.
        for (int i = 1; i <= unitCount; i++) {
            int idx = (currentIndex + i) % unitCount;
            if (isActiveTarget(entities[idx])) {
                selectSlot(idx);
                // If the chosen unit has attrs[4] equal to 3 while canAct holds, it becomes
                // activeUnit and a pass is left pending.
                if (canAct && cursorUnit.attrs[4] == 3) {
                    activeUnit = cursorUnit;
                    canAct = false;
                    ballFree = false;
                    passPending = true;
                }
                return;
            }
        }
    }


    /**
     * Inputs are degrees in 0..359, and the result is the unsigned gap in 0..180. For a=10 and
     * b=350 the raw difference is -340, which becomes 20; a=350 and b=10 gives 340, which also
     * folds to 20.
     */
    public static int angleDifference(int a, int b) {
        int diff;
        if ((diff = a - b) < 0) {
            diff = 360 + diff;
        }
        if (diff > 180) {
            diff = 360 - diff;
        }
        return diff;
    }


    private static int stepSpeed() {
        // Each call adds 256, which is one degree in the 8-bit angle format, and the total is
        // clamped to 1..10 degrees. Holding a turn therefore speeds up. setMode zeroes frame, so
        // the first turn after a mode change moves exactly one degree.
        frame += 256;
        if (frame > 2560) {
            frame = 2560;
        }
        if (frame < 256) {
            frame = 256;
        }
        return frame;
    }


    // Angles are kept in 8-bit fixed point; 92160 is 360 << 8
    private static void turnRight() {
        actionPending = true;
        angleFixed += stepSpeed();
        if (angleFixed >= 92160) {
            angleFixed -= 92160;
        }
        // heading keeps only whole degrees, while angleFixed keeps the fraction between calls.
        heading = angleFixed >> 8;
    }


    private static void turnLeft() {
        actionPending = true;
        angleFixed -= stepSpeed();
        if (angleFixed < 0) {
            angleFixed += 92160;
        }
        heading = angleFixed >> 8;
    }


    private static void resetHeading() {
        // In mode 1, a unit with a link (attrs[31] of 0 or more) takes the heading of its first
        // linked sprite.
        if (mode == 1 && cursorUnit.attrs[31] >= 0) {
            heading = cursorUnit.getLinked(0).getAngle();
        } else {
            heading = cursorUnit.getAngle();
        }
        angleFixed = heading << 8;
    }


    public static void setMode(int newMode) {
        // Mode 1 is refused when aiTimer is used up, when the unit can act but may not advance, or
        // when the selected unit is locked. In each case the current mode is kept unchanged.
        if (newMode == 1 && (aiTimer <= 0 || (!canAdvance && canAct))) {
            return;
        }
        if (newMode == 1 && cursorUnit.isLocked()) {
            return;
        }
        // In multiplayer, reloadPendingTrack runs only when leaving the 4/9 pair for a mode
        // outside it.
        if (multiplayer && (mode == 4 || mode == 9) && newMode != 4 && newMode != 9) {
            reloadPendingTrack();
        }
        mode = newMode;
        if (mode == 1) {
            baseUnit.flags &= ~0x40000;
            levelBonus = 0;
            // A mobile unit with aiTimer 1 starts from its stored attrs[42] heading instead of its
            // current angle.
            if (cursorUnit.isMobile() && aiTimer == 1) {
                heading = cursorUnit.attrs[42];
                angleFixed = heading << 8;
            } else {
                resetHeading();
            }
        } else if (mode == 6) {
            activeRow = collisionMap[backdrop];
        } else if (mode != 2 && mode != 0 && mode != 4 && mode != 9) {
            if (mode == 3 || mode == 5) {
                baseUnit.flags |= 0x40000;
            }
        } else {
            baseUnit.flags &= ~0x40000;
        }
        frame = 0;
    }


    public static int computeTargetHeading(Sprite unit, int power, int toX, int toY,
                                           int fromX, int fromY, int slot) {
        // attrs[36] is in eighths of a turn, so 3 becomes 135 degrees.
        int unitHeading = unit.attrs[36] * 360 / 8;
        int targetAngle = Sprite.angleBetween(fromX, fromY, toX, toY, 360);

        int diff;
        // The gap is folded into 0..90, so a target nearly behind counts as near the axis: 170
        // becomes 10.
        if ((diff = angleDifference(unitHeading, targetAngle)) > 90) {
            diff = 180 - diff;
        }
        int relAngle;
        boolean obstructed = false;
        int offsetA = 0;
        int aimAngle = 0;
        int quadrant = 1;

        // Assist is tried at most once until aimAssisted is cleared. It needs an aim window of at
        // least 50 and a 5 to 15 degree gap. randomRange(10, 100) draws from 0..99, so the roll
        // passes for 21 values out of 100.
        if (!aimAssisted && aimWindow >= 50 && diff >= 5 && diff <= 15
                && randomRange(10, 100) <= 20 && unit.canAim()) {
            if ((relAngle = targetAngle - unitHeading) < 0) {
                relAngle += 360;
            }
            // The quadrant is 1 plus the number of 90-degree bounds that relAngle exceeds. A
            // relAngle of 100 exceeds only 90, which gives quadrant 2.
            for (int bound = 90; bound <= 360; bound += 90) {
                if (relAngle > bound) {
                    quadrant++;
                }
            }
            if (quadrant == 1) {
                aimAngle = unitHeading - 180 - 45;
            } else if (quadrant == 2) {
                aimAngle = unitHeading + 45;
            } else if (quadrant == 3) {
                aimAngle = unitHeading - 45;
            } else if (quadrant == 4) {
                aimAngle = unitHeading - 180 + 45;
            }
            obstructed = true;
        }

        // aimOffset is nudged by 16 in each direction at most once.
        if (obstructed && aimOffset < 16) {
            aimOffset += 16;
        }
        if (obstructed && aimOffset >= 32) {
            aimOffset -= 16;
        }

        if (obstructed) {
            if (aimAngle < 0) {
                aimAngle += 360;
            }
            // The aim angle is turned back by 90 degrees and then wrapped again into 0..359.
            aimAngle -= 90;
            if (aimAngle < 0) {
                aimAngle += 360;
            }
            Sprite near = unit.findTarget(false, true);
            int savedX = cursorUnit.x;
            int savedY = cursorUnit.y;
            int savedHeading = heading;
            // Temporarily move the selected unit to the cursor to search from there
            cursorUnit.x = cursor.x;
            cursorUnit.y = cursor.y;
            Sprite.pendingTarget = targetUnit;

            // A nearby sprite is used only if it is within 100 units and lies more than 90 degrees
            // away from the original target direction. The heading is then pointed at it in
            // degrees.
            if (near != null && distance(unit.x, unit.y, near.x, near.y) < 100
                    && angleDifference(Sprite.angleBetween(fromX, fromY, near.x, near.y, 360),
                            targetAngle) > 90) {
                heading = scaledLookup(near.x - fromX, near.y - fromY) * 360 >> 8;
                angleFixed = heading << 8;
                if (cursorUnit.getTarget() == near) {
                    targetUnit = near;
                }
            }
            // heading is set to aimAngle only for the duration of the getTarget call and is then
            // restored. The unit position and pendingTarget are restored after this, with no
            // return in between.
            if (targetUnit != near) {
                heading = aimAngle;
                targetUnit = cursorUnit.getTarget();
                heading = savedHeading;
                angleFixed = savedHeading << 8;
            }
            Sprite.pendingTarget = null;
            cursorUnit.x = savedX;
            cursorUnit.y = savedY;
        }

        if (obstructed) {
            if (targetUnit == null || unit.isBlocked(targetUnit, false)) {
                // With no usable target, a point 180 units along aimAngle from the cursor is used.
                // Its y offset is halved to match the half-height vertical scale.
                int dx = 180 * sin(angleToIndex(aimAngle));
                int dy = 180 * cos(angleToIndex(aimAngle)) / 2;
                targetUnit = null;
                effectX[slot] = cursor.x + dx;
                effectY[slot] = cursor.y + dy;
                setAimVector(dx, dy);
            } else {
                effectX[slot] = targetUnit.x;
                effectY[slot] = targetUnit.y;
                setAimVector(targetUnit.x - cursor.x, targetUnit.y - cursor.y);
            }
            aimOffset = 16 + cursor.stepToward(effectX[slot], effectY[slot], 16);
            moveDone = false;
            aimAssisted = true;
            // An assisted shot keeps 80 percent of its power: 50 becomes 40.
            return power * 80 / 100;
        }
        // -1000 in effectParams and -1 in aimOffset mark the slot as unassisted.
        effectParams[slot] = -1000;
        aimOffset = -1;
        return power;
    }


    public static void enqueueEffect(int type, Sprite unit, int x, int y, int flags, int param) {
        int slot;

        // A slot reserved in hitFlash is used once and then cleared. While locked or in a menu
        // during a phase-1 multiplayer AI turn, the first free slot at or after effectScan is
        // taken; a type of 0 marks a free slot. Otherwise the event is appended at actionsDone.
        if (hitFlash >= 0) {
            slot = hitFlash;
            hitFlash = -1;
        } else if ((uiLocked || menuOpen) && isMultiplayer() && phase == 1 && flagAI) {
            for (slot = effectScan; damageLog[slot] != 0; slot++) {}
        } else {
            slot = actionsDone;
        }

        // actionsDone is kept one past the highest slot written, wrapping at 50.
        if (actionsDone <= slot) {
            actionsDone = (slot + 1) % 50;
        }
        // Flag 8 is added only to events raised outside locked or menu states.
        if (!uiLocked && !menuOpen) {
            flags |= 8;
        }

        if (!uiLocked && !menuOpen && isMultiplayer()) {
            // These events get flag 2 and are sent to the peer before being written locally.
            // Phase-1 AI turns are not sent.
            if (phase != 1 || (phase == 1 && !flagAI)) {
                flags |= 2;
                sendEvent(slot, type, unit, x, y, flags, param);
                setSlot(slot, type, unit, x, y, flags, param);
            }
        }

        damageLog[slot] = type;
        effectSources[slot] = unit;
        effectX[slot] = x;
        effectY[slot] = y;
        effectFlags2[slot] = flags;
        effectTimers[slot] = 0;
        effectParams[slot] = param;
        // Every parallel field is overwritten, so nothing from an earlier use of the slot carries
        // over.
        effectTargets[slot] = null;
    }


    private static void enqueueEffect(int type, Sprite unit, int x, int y) {
        enqueueEffect(type, unit, x, y, 0, 0);
    }


    private static void enqueueEffect(int type, Sprite unit, int x, int y, int flags) {
        enqueueEffect(type, unit, x, y, flags, 0);
    }


    // Converts tile coordinates to the centre of the tile in fixed-point world units
    public static void enqueueScaledEffect(int type, Sprite unit, int x, int y, int flags, int param) {
        // Tile 3 on both axes becomes x = 896 * 32 = 28672 and y = 896 * 16 = 14336, so a tile is
        // 32 units wide and 16 tall.
        enqueueEffect(type, unit, ((x << 8) + 128) * 32, ((y << 8) + 128) * 16, flags, param);
    }


    public static void enqueueGroup(int type, Sprite unit, int x, int y, int flags, int param) {
        int groupFlag = canAct ? 0 : 2;
        int fromX;
        int fromY;
        // While the queue holds entries and the unit has not moved, the new facing is measured
        // from the last queued point. Slot 0 wraps back to slot 49.
        if (actionsDone != actionsAllowed && !hasMoved) {
            int last;
            if ((last = actionsDone - 1) < 0) {
                last = 49;
            }
            fromX = effectX[last];
            fromY = effectY[last];
        } else {
            fromX = unit.x;
            fromY = unit.y;
        }
        hasMoved = false;
        // The unit's own facing uses attrs[37] directions, while its linked sprites use 16.
        int angleFull = Sprite.angleBetween(fromX, fromY, x, y, unit.attrs[37]);
        int angleSmall = Sprite.angleBetween(fromX, fromY, x, y, 16);
        if (type == 4) {
            flags |= 4;
        }
        // Turn events for linked sprites 0 and 1 and then the unit itself are queued before the
        // main event, so they come first in the queue. A type-4 event queues no turn for the unit
        // itself.
        for (int i = 0; i <= 2; i++) {
            Sprite member;
            if ((member = (i == 2 ? unit : unit.getLinked(i))) != null) {
                if (i == 2) {
                    if (type != 4) {
                        enqueueEffect(1, unit, angleFull, 0, flags, unit.attrs[10]);
                    }
                } else {
                    enqueueEffect(1, member, angleSmall, 0, flags | groupFlag | 1, unit.attrs[11]);
                }
            }
        }
        // Types 2 and 3 carry flag 1 on the main event only.
        if (type == 3 || type == 2) {
            flags |= 1;
        }
        enqueueEffect(type, unit, x, y, flags, param);
    }


    /**
     * Same tile-centre conversion as enqueueScaledEffect, routed through enqueueGroup.
     */
    private static void enqueueScaledGroup(int type, Sprite unit, int x, int y, int flags, int param) {
        enqueueGroup(type, unit, ((x << 8) + 128) * 32, ((y << 8) + 128) * 16, flags, param);
    }


    // Removes an entry from the 50-slot ring buffer by shifting older entries forward
    private static void removeEntry(int index) {
        int prev = index;
        // Entries from index back to the oldest slot each shift one step forward, which moves the
        // gap to actionsAllowed. With actionsAllowed 2 and index 4, slot 3 is copied into 4 and
        // slot 2 into 3, and the gap ends at 2. With actionsAllowed 48 and index 1, slots 0, 49
        // and 48 shift, wrapping past 0.
        if (index != actionsAllowed) {
            do {
                if (--prev < 0) {
                    prev = 49;
                }
                damageLog[index] = damageLog[prev];
                effectSources[index] = effectSources[prev];
                effectTargets[index] = effectTargets[prev];
                effectX[index] = effectX[prev];
                effectY[index] = effectY[prev];
                effectTimers[index] = effectTimers[prev];
                effectFlags2[index] = effectFlags2[prev];
                effectParams[index] = effectParams[prev];
                index = prev;
            } while (prev != actionsAllowed);
        }
        // bossHealth records the slot that was freed, which is the old actionsAllowed.
        // actionsAllowed then moves forward, wrapping at 50.
        bossHealth = index;
        actionsAllowed++;
        if (actionsAllowed >= 50) {
            actionsAllowed = 0;
        }
    }
}
